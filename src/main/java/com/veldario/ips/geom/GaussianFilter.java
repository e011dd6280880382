package com.veldario.ips.geom;

import java.awt.image.Kernel;

/**
 * Gaussian smoothing kernels for java.awt.image.ConvolveOp.
 */
public class GaussianFilter {
	/**
	 * A size x size Gaussian kernel whose weights sum to 1. The weights are centred on
	 * ((size - 1) / 2, (size - 1) / 2); sigma = 0.3 * ((size - 1) / 2 - 1) + 0.8 (0.95 for size 4).
	 * ConvolveOp puts the kernel origin at (size - 1) / 2 rounded down, so an even size shifts the
	 * result by half a pixel.
	 */
	public static Kernel makeKernel(int size) {
		// For size 5: sigma = 0.3 * (2 - 1) + 0.8 = 1.1, and the centre is 2.
		float sigma = 0.3f * ((size - 1) * 0.5f - 1) + 0.8f;
		float centre = (size - 1) * 0.5f;
		float[] data = new float[size * size];
		float sum = 0;
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				float dx = x - centre;
				float dy = y - centre;
				data[y * size + x] = (float) Math.exp(-(dx * dx + dy * dy) / (2 * sigma * sigma));
				sum += data[y * size + x];
			}
		}
		// Dividing by the sum makes the weights total 1, so flat areas keep their brightness.
		for (int i = 0; i < data.length; i++)
			data[i] /= sum;
		return new Kernel(size, size, data);
	}
}
