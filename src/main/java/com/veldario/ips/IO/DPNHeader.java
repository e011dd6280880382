package com.veldario.ips.IO;

/**
 * The header stored in a mask PNG: the source file it belongs to and the quarter turns of the
 * source it was made on.
 */
public class DPNHeader {
	public static final String KEYWORD = "DPNHeader";

	private String text;

	private DPNHeader(String text) {
		this.text = text;
	}

	public static DPNHeader getMaskHeader(String fileName, int rotate) {
		// Example: file a.jpg with one quarter turn gives "mask;source=a.jpg;rotate=1".
		return new DPNHeader("mask;source=" + fileName + ";rotate=" + rotate);
	}

	public String toString() {
		return text;
	}
}
