package com.veldario.ips.chroma;

// Octree merge: only constructed by Chroma, never run; the class holds its constructor only.
public class MergeWithOctree {
	/**
	 * debug is not stored; the constructor does nothing.
	 */
	public MergeWithOctree(Debug36pix debug) {
	}
}
