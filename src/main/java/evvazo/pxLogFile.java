package evvazo;

/**
Native log level control. It allows Java apps to
get C diagnostic output. <br>
*/

public class pxLogFile
{
    //
    // load shared library (if possible)
    //
    static
    {
        // The same library is shared across the package, and a repeated load from the same class
        // loader does nothing.
        try
        {
            // Loading a missing library makes setLogLevel fail at its call with
            // UnsatisfiedLinkError.
            System.loadLibrary("evvazoJNI");
        }
        catch(Exception ex)
        {
        }
    }
    /**
     * Sets the level of diagnostic output that the native side produces.
     */
    public static native void setLogLevel(int logLevel);
}
