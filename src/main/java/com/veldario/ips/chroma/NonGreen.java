package com.veldario.ips.chroma;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;

/**
 * Reads the green probability cube greenProbability.cube (merge algorithm 1). Format: a 4-byte
 * big-endian int N (cells per side, 1..256), then N*N*N bytes in the order r, g, b (b fastest):
 * the probability 0..255 that an RGB cell [r][g][b] (cell size round(255/N)) is green background.
 * The shipped cube (N = 32, cell size 8) holds, at each cell centre, min(255, max(0, 4*(g - max(r, b)))):
 * 0 where green does not exceed red and blue, 255 from an excess of 64 up.
 */
public class NonGreen {
	/**
	 * Returns null when the file is missing, short, too long or N is out of range.
	 */
	public static byte[][][] LoadCube(String file) {
		try (DataInputStream in=new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			int n=in.readInt();
			// N is checked before allocating. The largest cube, 256, takes 16 MiB.
			if (n<1 || n>256) return null;
			byte[][][] cube=new byte[n][n][n];
			// readFully throws on a short file; the catch below then returns null.
			for (int r=0;r<n;r++) for (int g=0;g<n;g++) in.readFully(cube[r][g]);
			// Any byte left after the cube makes the file invalid.
			if (in.read()!=-1) return null;
			return cube;
		} catch (Exception e) {
			System.out.println("NonGreen.LoadCube "+e);
			return null;
		}
	}
}
