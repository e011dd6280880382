package com.veldario.ips.chroma;

/**
 * Local texture measures: a plane is fitted to the values of a winSize x winSize window around
 * each pixel (clipped at the image border) and the spread of the residuals is the texture. A
 * smooth gradient, like the light fall-off on a green screen, has no texture.
 */
public class Texture
{
	private static final int RANGE = 0;
	private static final int NOISE = 1;

	/**
	 * @param image    image [x][y]
	 * @param winSize  window side (odd)
	 * @param extremes [out] {minimum, maximum} of the returned texture
	 * @return per pixel, max - min of the plane-fit residuals over the window
	 */
	public static float[][] PlaneFittingRange(float[][] image, int winSize, float[] extremes)
	{
		return PlaneFitting(image, winSize, extremes, RANGE);
	}

	/**
	 * @param image    image [x][y]
	 * @param winSize  window side (odd)
	 * @param extremes [out] {minimum, maximum} of the returned texture
	 * @return per pixel, the standard deviation of the plane-fit residuals over the window
	 *         (sum of squares over the points minus the 3 plane parameters)
	 */
	public static float[][] PlaneFittingNoise(float[][] image, int winSize, float[] extremes)
	{
		return PlaneFitting(image, winSize, extremes, NOISE);
	}

	private static float[][] PlaneFitting(float[][] image, int winSize, float[] extremes, int measure)
	{
		int w = image.length;
		int h = image[0].length;
		// An even winSize is rounded up: 4 gives r 2 and a side of 5.
		int r = winSize / 2;
		int side = 2 * r + 1;
		float[][] pos = new float[side * side][2];
		float[] z = new float[side * side];
		float[][] texture = new float[w][h];
		float min = Float.MAX_VALUE;
		float max = -Float.MAX_VALUE;
		for( int x = 0; x < w; x++ )
		{
			for( int y = 0; y < h; y++ )
			{
				int n = 0;
				// At the border the window is clipped: a corner pixel with r = 2 fits 3x3 = 9
				// points.
				for( int xx = Math.max(0, x - r); xx <= Math.min(w - 1, x + r); xx++ )
				{
					for( int yy = Math.max(0, y - r); yy <= Math.min(h - 1, y + r); yy++ )
					{
						// Positions are relative to the centre pixel, so the sums stay small and
						// the buffers can be reused for every pixel.
						pos[n][0] = xx - x;
						pos[n][1] = yy - y;
						z[n] = image[xx][yy];
						n++;
					}
				}
				float[] plane = LinearAlgebra.FitPlane(pos, z, n, null);
				float rMin = Float.MAX_VALUE;
				float rMax = -Float.MAX_VALUE;
				double ss = 0;
				for( int k = 0; k < n; k++ )
				{
					float res = z[k] - LinearAlgebra.EvalPlane(plane, pos[k][0], pos[k][1]);
					rMin = Math.min(rMin, res);
					rMax = Math.max(rMax, res);
					ss += res * res;
				}
				float t;
				if( measure == RANGE )
					t = rMax - rMin;
				else
					t = (float)Math.sqrt( ss / Math.max(1, n - 3) );
				texture[x][y] = t;
				min = Math.min(min, t);
				max = Math.max(max, t);
			}
		}
		extremes[0] = min;
		extremes[1] = max;
		return texture;
	}
}
