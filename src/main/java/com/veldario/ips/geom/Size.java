package com.veldario.ips.geom;

/**
 * Immutable frame dimensions; the no-argument form gives 0 x 0 with 0 channels, unlike the
 * two-argument form which gives 1 channel.
 */
public class Size {
	/**
	 * creates a new Size object with a given height, width and number of channels
	 *
	 * @param width
	 * @param height
	 * @param nChannels
	 */
	public Size(int width, int height, int nChannels) {
		this.width = width;
		this.height = height;
		this.nChannels = nChannels;
	}

	/**
	 * creates a new Size object with a given height, width and a single channel
	 *
	 * @param width
	 * @param height
	 */
	public Size(int width, int height) {
		this.width = width;
		this.height = height;
		this.nChannels = 1;
	}

	public Size() {
		this.width = 0;
		this.height = 0;
		this.nChannels = 0;
	}

	/**
	 * compares a Size object with the current Size object
	 *
	 * @param size
	 * @return true if they are equivalent, false otherwise
	 */
	public boolean equals(Size size) {
		// Overloads rather than overrides Object.equals, so collections and Object-typed callers
		// still compare by identity; a null argument throws.
		return (this.getWidth() == size.getWidth()) && (this.getHeight() == size.getHeight()) && (this.getNChannels() == size.getNChannels());
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getNChannels() {
		return nChannels;
	}

	/** Height of the frame */
	private int height = 0;
	/** Width of the frame */
	private int width = 0;
	/** Number of Channels */
	private int nChannels = 0;
}
