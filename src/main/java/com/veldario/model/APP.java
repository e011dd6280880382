package com.veldario.model;

import java.io.File;

/**
 * Application-wide names and settings.
 */
public class APP {
	/**
	 * Names of the chroma-key map algorithms, indexed by their number (ChromaKey's segmOption).
	 * Numbers without an algorithm of their own (0, 5) use the average constant background.
	 */
	public static final String[] CHROMA_KEY_MAP = {
		"average",			// 0
		"scanline",			// 1
		"local limits",		// 2
		"robust fitting",	// 3
		"hybrid",			// 4
		"average",			// 5
		"first region",		// 6
		"star chroma"		// 7
	};

	/**
	 * The mask PNG of a source photo: beside it, with "_mask.png" in place of its extension.
	 */
	public static String getMaskPath(String sourcePath) {
		int dot = sourcePath.lastIndexOf('.');
		// A dot before the last separator belongs to a folder, so "a.b/photo" gives
		// "a.b/photo_mask.png" rather than "a_mask.png".
		if (dot < sourcePath.lastIndexOf(File.separatorChar)) dot = -1;
		return (dot < 0 ? sourcePath : sourcePath.substring(0, dot)) + "_mask.png";
	}

	/**
	 * The mask of a source photo, or null when it has none.
	 */
	public static String getExistingMaskPath(String sourcePath) {
		String path = getMaskPath(sourcePath);
		// isFile is false for a folder or a missing path, so both give null.
		return new File(path).isFile() ? path : null;
	}
}
