package com.veldario.ips.chroma;

/**
 * Alpha mask of the subject in front of a green screen: 255 on the subject, 0 on the
 * background, and a ramp over a band of PostProcTrimDist pixels along the background border,
 * where subject and screen colours mix. All images are indexed [plane][x][y] or [x][y].
 */
public class AlphaMask
{
	public static class AlphaMaskOptions
	{
		// Settings kept for callers; this implementation does not read them.
		public boolean UseBgdData = false;
		public boolean UseNeighborData = false;
		public boolean UseLocalLABMinMax = false;
		public boolean DataRelToChromakey = false;
		public boolean UseLocalLinearData = false;
		public int LocalLinearFitWinSize = 7;
		public boolean UseHairImage = false;
		public boolean UseLLF_stdA = true;
		public boolean UseLLF_stdB = true;
		public boolean UseLLF_slopeA = true;
		public boolean UseLLF_slopeB = true;
		public boolean UseLLF_offsetA = true;
		public boolean UseLLF_offsetB = true;
		public boolean UseLLF_chromaKeyErrA = true;
		public boolean UseLLF_chromaKeyErrB = true;
		public boolean UseLLF_diffMaxLtoChromaL = true;
		public boolean UseLLF_comHistLpercent = true;

		/** green foreground (e.g. green clothes) is solid subject; otherwise it is see-through */
		public boolean UseClotheModel = true;
		/** ramp the alpha in the border band from the colour distance to the chroma key */
		public boolean UseBgdDist = true;
		/** background holes inside the mask smaller than this (pixels) are filled */
		public int PostProcMinFillRegion = 10;
		/** width in pixels of the soft band along the background border */
		public float PostProcTrimDist = 5.0f;
		/** 3x3 closings (dilate then erode) of the alpha */
		public int PostProcCloseIter = 0;
		/** 3x3 openings (erode then dilate) of the alpha */
		public int PostProcOpenIter = 0;
		/** greenness (0..1) above which a non-background pixel is green foreground */
		public float GreenFgdAlphaTh = 0.7f;
	}

	/**
	 * Finds the green foreground: pixels outside the background that look like the screen.
	 * The key is the mean A/B of the background pixels. A pixel's greenness compares its A/B
	 * vector with the key's: cos(hue difference) * min(1, chroma / key chroma), so a darker or
	 * paler green of the same hue still counts. A pixel is green foreground when it
	 * is not background (bgdMask holds INVALID_BGD), its greenness exceeds
	 * options.GreenFgdAlphaTh, green dominates red and blue, and L is above 18. An opening of
	 * size openSize then drops specks and the thin greenish rim along the subject border, so
	 * that solid green areas (green clothes) remain.
	 * 
	 * @param lab      source LAB image
	 * @param rgb      source RGB image
	 * @param bgdMask  LAB background mask (INVALID_BGD where not background)
	 * @param openSize window side of the opening (as ImageTools.ErodeImage's radius)
	 * @return LAB of the green foreground pixels, INVALID_BGD elsewhere
	 */
	public static float[][][] GenerateAlphaGreenFgdImage(float[][][] lab, float[][][] rgb, float[][][] bgdMask,
			int openSize, AlphaMaskOptions options)
	{
		// LAB planes are indexed [c][x][y], so the width is the second dimension.
		int w = lab[0].length;
		int h = lab[0][0].length;
		double keyA = 0, keyB = 0;
		int n = 0;
		for( int x = 0; x < w; x++ )
		{
			for( int y = 0; y < h; y++ )
			{
				// Background pixels are those whose L plane is not INVALID_BGD; the key is the
				// mean A and B over them.
				if( !IsInvalid(bgdMask[0][x][y]) )
				{
					keyA += bgdMask[1][x][y];
					keyB += bgdMask[2][x][y];
					n++;
				}
			}
		}
		// With no background pixel, n is 0 and the key becomes NaN. No pixel then passes the test,
		// and the result is INVALID_BGD everywhere.
		keyA /= n;
		keyB /= n;
		double keyChroma = Math.hypot( keyA, keyB );

		byte[][] green = new byte[w][h];
		for( int x = 0; x < w; x++ )
		{
			for( int y = 0; y < h; y++ )
			{
				// Only pixels outside the background can be green foreground.
				if( !IsInvalid(bgdMask[0][x][y]) )
					continue;
				double chroma = Math.hypot( lab[1][x][y], lab[2][x][y] );
				// A grey pixel (chroma 0) gives 0/0 = NaN, which fails the comparison, so grey is
				// never marked green.
				double cosHue = ( lab[1][x][y] * keyA + lab[2][x][y] * keyB ) / ( chroma * keyChroma );
				// With the default threshold 0.7, a pixel of the key's hue needs more than 0.7 of
				// the key chroma. One 30 degrees off (cos 0.87) needs more than about 0.81 of it.
				if( cosHue * Math.min( 1, chroma / keyChroma ) > options.GreenFgdAlphaTh
						&& rgb[1][x][y] > rgb[0][x][y] && rgb[1][x][y] > rgb[2][x][y]
						&& lab[0][x][y] > 18 )
					green[x][y] = 1;
			}
		}
		// Erosion must come first. In the reverse order this would be a closing, which keeps the
		// thin rim and specks instead of dropping them.
		green = ImageTools.DilateImage( ImageTools.ErodeImage(green, openSize, ImageTools.BINARYMORPH, 0),
				openSize, ImageTools.BINARYMORPH, 0);

		float[][][] greenFgd = new float[3][w][h];
		for( int x = 0; x < w; x++ )
		{
			for( int y = 0; y < h; y++ )
			{
				for( int c = 0; c < 3; c++ )
					greenFgd[c][x][y] = ( green[x][y] != 0 ) ? lab[c][x][y] : ChromaKey.INVALID_BGD;
			}
		}
		return greenFgd;
	}

	/**
	 * Builds the alpha mask (0..255, stored in bytes, read with & 0xFF).
	 * Background pixels get 0. Subject pixels farther than options.PostProcTrimDist from the
	 * background are opaque (255); so are green-foreground pixels there only with
	 * UseClotheModel. The other subject pixels (the border band) get, with UseBgdDist, the
	 * share of the subject colour in their colour: with C the pixel, K the chroma key at the
	 * pixel and F the nearest opaque pixel, alpha = (C-K).(F-K) / |F-K|^2 in LAB, clamped to
	 * 0..1; without UseBgdDist, or when there is no opaque pixel, they are opaque. Then
	 * PostProcOpenIter openings, PostProcCloseIter closings, and background holes smaller than
	 * PostProcMinFillRegion pixels are filled.
	 * 
	 * @param lab       source LAB image
	 * @param rgb       source RGB image (not needed by this model)
	 * @param bgd       1 on background pixels
	 * @param greenFgd  1 on green foreground pixels
	 * @param chromaLab chroma key map (LAB background colour at every pixel)
	 */
	public static byte[][] BuildAlphaMask(float[][][] lab, float[][][] rgb, byte[][] bgd, byte[][] greenFgd,
			float[][][] chromaLab, AlphaMaskOptions options)
	{
		int w = bgd.length;
		int h = bgd[0].length;
		// Distance of every pixel to the background.
		float[][] bgdDist = ImageTools.BWdist(bgd, null, null, -1);
		byte[][] opaque = new byte[w][h];
		int nbOpaque = 0;
		for( int x = 0; x < w; x++ )
		{
			for( int y = 0; y < h; y++ )
			{
				// The distance must be strictly greater than PostProcTrimDist. With 5.0, a pixel
				// exactly 5 from the background stays in the soft band.
				if( bgd[x][y] == 0 && bgdDist[x][y] > options.PostProcTrimDist
						&& ( options.UseClotheModel || greenFgd[x][y] == 0 ) )
				{
					opaque[x][y] = 1;
					nbOpaque++;
				}
			}
		}
		short[][] nearX = new short[w][h];
		short[][] nearY = new short[w][h];
		// The nearest-opaque coordinates are only needed for the ramp. When there is no opaque
		// pixel they stay 0 and are never read, because the band is then made opaque.
		if( options.UseBgdDist && nbOpaque > 0 )
			ImageTools.BWdist(opaque, nearX, nearY, -1);

		float[][] alpha = new float[w][h];
		for( int x = 0; x < w; x++ )
		{
			for( int y = 0; y < h; y++ )
			{
				if( bgd[x][y] != 0 )
					alpha[x][y] = 0;
				else if( opaque[x][y] != 0 || !options.UseBgdDist || nbOpaque == 0 )
					alpha[x][y] = 255;
				else
				{
					// The nearest opaque pixel F, as BWdist filled nearX and nearY above.
					int fx = nearX[x][y];
					int fy = nearY[x][y];
					double dot = 0, norm = 0;
					for( int c = 0; c < 3; c++ )
					{
						double k = chromaLab[c][x][y];
						dot += ( lab[c][x][y] - k ) * ( lab[c][fx][fy] - k );
						norm += ( lab[c][fx][fy] - k ) * ( lab[c][fx][fy] - k );
					}
					// Projection of C-K on F-K. Example: a pixel halfway between K and F gives
					// 0.5, so alpha is 127.5. When F equals K (norm 0), the pixel is opaque.
					double a = ( norm > 0 ) ? dot / norm : 1;
					// Colours beyond F or on the far side of K are clamped to 255 or 0.
					alpha[x][y] = (float)( 255 * Math.min( 1, Math.max( 0, a ) ) );
				}
			}
		}

		// All openings run before any closing; each step is a 3x3 grey erosion or dilation.
		for( int i = 0; i < options.PostProcOpenIter; i++ )
			alpha = ImageTools.DilateImage( ImageTools.ErodeImage(alpha, 3, ImageTools.GRAYMORPH, 0), 3, ImageTools.GRAYMORPH, 0);
		for( int i = 0; i < options.PostProcCloseIter; i++ )
			alpha = ImageTools.ErodeImage( ImageTools.DilateImage(alpha, 3, ImageTools.GRAYMORPH, 0), 3, ImageTools.GRAYMORPH, 0);

		// Fill the small fully transparent holes.
		byte[][] holes = new byte[w][h];
		for( int x = 0; x < w; x++ )
			for( int y = 0; y < h; y++ )
				holes[x][y] = (byte)( alpha[x][y] < 0.5f ? 1 : 0 );
		int[][] labels = new int[w][h];
		// minSize 0 keeps every hole region, so every hole pixel gets a label.
		BlobAnalysis.Region[] regions = BlobAnalysis.FindRegions(holes, labels, new int[1], 0);

		byte[][] mask = new byte[w][h];
		int nbSmall = 0;
		for( int x = 0; x < w; x++ )
		{
			for( int y = 0; y < h; y++ )
			{
				// Any small zero region is filled, including background regions touching the image
				// edge. The size test is strict: the default 10 fills regions of up to 9 pixels.
				if( labels[x][y] > 0 && regions[labels[x][y]].size < options.PostProcMinFillRegion )
				{
					alpha[x][y] = 255;
					nbSmall++;
				}
				// 255 is stored as the signed byte -1, which is why readers mask with 0xFF.
				mask[x][y] = (byte)Math.round( alpha[x][y] );
			}
		}
		Log.LogScreen( String.format("  Alpha mask: %d opaque core pixels, %d hole pixels filled\n", nbOpaque, nbSmall), Log.LOG_DEBUG );
		return mask;
	}

	/**
	 * @return float planes {R, G, B, alpha}, each [x][y]: the source colours and the alpha
	 *         mask (0..255)
	 */
	public static float[][][] Generate4ChannelsImage(byte[][] alphaMask, float[][][] rgb)
	{
		int w = alphaMask.length;
		int h = alphaMask[0].length;
		float[][][] out = new float[4][w][h];
		for( int x = 0; x < w; x++ )
		{
			for( int y = 0; y < h; y++ )
			{
				out[0][x][y] = rgb[0][x][y];
				out[1][x][y] = rgb[1][x][y];
				out[2][x][y] = rgb[2][x][y];
				// The 0xFF mask turns a stored -1 back into 255.
				out[3][x][y] = alphaMask[x][y] & 0xFF;
			}
		}
		return out;
	}

	/**
	 * Viewable form of the mask: the source colours weighted by alpha, i.e. the subject over
	 * black. Byte planes R, G, B (0..255 in bytes).
	 */
	public static byte[][][] ConvertToRGBAlphaMask(byte[][] alphaMask, float[][][] rgb)
	{
		int w = alphaMask.length;
		int h = alphaMask[0].length;
		byte[][][] out = new byte[3][w][h];
		for( int x = 0; x < w; x++ )
			for( int y = 0; y < h; y++ )
				for( int c = 0; c < 3; c++ )
					out[c][x][y] = (byte)Math.round( rgb[c][x][y] * ( alphaMask[x][y] & 0xFF ) / 255f );
		return out;
	}

	private static boolean IsInvalid(float v)
	{
		return Math.abs( v - ChromaKey.INVALID_BGD ) < 1e-10;
	}
}
