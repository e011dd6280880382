package com.veldario.ips.chroma;

/**
 * Console logging with levels. A message is printed when its level is at or below the threshold:
 * with the default threshold LOG_DEFAULT, errors and default messages show, debug messages do not.
 */
public class Log
{
	public static final int LOG_ERROR   = 0;
	public static final int LOG_DEFAULT = 1;
	public static final int LOG_DEBUG   = 2;

	/**
	 * Threshold of the two-argument LogScreen.
	 */
	private static int _logLevel = LOG_DEFAULT;

	/**
	 * Sets the threshold used by LogScreen(msg, level).
	 * 
	 * @return false (and the level is left as it was) when level is not LOG_ERROR..LOG_DEBUG
	 */
	public static Boolean setLogLevel(int level)
	{
		// The bounds rely on the levels being consecutive from LOG_ERROR to LOG_DEBUG.
		if( level < LOG_ERROR || level > LOG_DEBUG )
			return false;
		_logLevel = level;
		return true;
	}

	/**
	 * Prints msg as it is (callers end it with "\n") when level <= threshold.
	 */
	public static void LogScreen(String msg, int level, int threshold)
	{
		// Lower levels are more important: LOG_ERROR prints at any threshold of 0 or more.
		if( level <= threshold )
			System.out.print(msg);
	}

	/**
	 * Uses the threshold last accepted by setLogLevel.
	 */
	public static void LogScreen(String msg, int level)
	{
		LogScreen(msg, level, _logLevel);
	}
}
