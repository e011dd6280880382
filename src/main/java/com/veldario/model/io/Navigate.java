package com.veldario.model.io;

import java.io.File;

/**
 * A path given with a foreign separator, made usable on this system.
 */
public class Navigate {
	private File file;

	public Navigate(String path, String wrongSeparator) {
		// String.replace swaps every literal occurrence, not a regex; "a\b" with "\" becomes "a/b"
		// where the separator is "/".
		file = new File(path.replace(wrongSeparator, File.separator));
	}

	public String getAbsolutePath() {
		return file.getAbsolutePath();
	}

	/**
	 * The file name, without its folder.
	 */
	public String getFile() {
		return file.getName();
	}
}
