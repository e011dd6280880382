package com.veldario.ips.chroma;

/**
 * Histogram-based separation of a dominant background level from the rest of an image.
 */
public class Binarization
{
	private static final int NB_BINS = 100;

	/**
	 * Estimates the level below which a pixel belongs to the background, the most frequent
	 * part of the image (e.g. the smooth green screen in a texture image). The histogram peak is
	 * the background level; its spread sigma is the distance from the peak to where the count
	 * falls to exp(-1/2) of the peak (a Gaussian's sigma), on the lower side, or on the upper
	 * side when the peak sits in the lowest bins.
	 * 
	 * @param image    image [x][y]
	 * @param skip     sampling step over the pixels (1 takes every pixel)
	 * @param extremes {minimum, maximum} of the image, as FindImageExtremes gives them
	 * @param nbSigma  how many sigmas above the peak the background may reach
	 * @return peak level + nbSigma * sigma
	 */
	public static float RemoveBackground(float[][] image, int skip, float[] extremes, float nbSigma)
	{
		float[] count = new float[NB_BINS];
		float[] edges = new float[NB_BINS];
		ImageTools.Histogram(image, NB_BINS, 0f, 1f, extremes, skip, count, edges);
		// Assumes the histogram spreads its NB_BINS bins evenly from the minimum to the maximum.
		float binWidth = (extremes[1] - extremes[0]) / NB_BINS;

		int peak = 0;
		// The comparison is strict, so on equal counts the lowest bin stays the peak.
		for( int i = 1; i < NB_BINS; i++ )
			if( count[i] > count[peak] )
				peak = i;
		// exp(-0.5) is about 0.607, the height of a Gaussian at one sigma from its centre.
		float level = count[peak] * (float)Math.exp(-0.5);
		int lo = peak;
		while( lo > 0 && count[lo] > level )
			lo--;
		int width;
		// If the walk stopped at bin 0 with the count still above level, the lower side never
		// fell, and the upper side is measured instead.
		if( count[lo] <= level )
			width = peak - lo;
		else
		{
			int hi = peak;
			while( hi < NB_BINS - 1 && count[hi] > level )
				hi++;
			width = hi - peak;
		}
		// The width is at least one bin, so sigma is never 0. Example with extremes 0 and 1: bins
		// are 0.01 wide, and a width of 3 bins gives sigma 0.03.
		float sigma = Math.max(1, width) * binWidth;
		float background = edges[peak] + 0.5f * binWidth;
		Log.LogScreen( String.format("  Background level %.2f, sigma %.2f\n", background, sigma), Log.LOG_DEBUG );
		return background + nbSigma * sigma;
	}
}
