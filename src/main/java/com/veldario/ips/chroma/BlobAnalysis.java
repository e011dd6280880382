package com.veldario.ips.chroma;

/**
 * Connected-component labelling of binary images indexed [x][y]. Regions are 8-connected; the
 * holes of a region are the 4-connected background parts its bounding box encloses.
 */
public class BlobAnalysis
{
	/**
	 * One connected region.
	 */
	public static class Region
	{
		/** number of pixels */
		public int size = 0;
		/** bounding box {x, y, width, height}; x indexes the first array dimension */
		public int[] ImageROI = new int[4];
		/** [width][height] over the bounding box, 1 on the region's pixels, 0 elsewhere */
		public byte[][] Image = new byte[0][0];
		/** as Image, with the holes of the region set to 1 too */
		public byte[][] FilledImage = new byte[0][0];
	}

	/**
	 * Labels the 8-connected regions of the non-zero pixels.
	 * 
	 * @param image   binary image [x][y], non-zero is foreground
	 * @param labels  [out] same size; 1..count for the kept regions, 0 for background and
	 *                dropped regions
	 * @param count   [out] count[0] is the number of kept regions
	 * @param minSize regions with fewer pixels are dropped (0 or 1 keeps all)
	 * @return regions indexed by label, length count + 1; entry 0 is an empty region
	 */
	public static Region[] FindRegions(byte[][] image, int[][] labels, int[] count, int minSize)
	{
		int w = image.length;
		int h = image[0].length;
		for( int x = 0; x < w; x++ )
			for( int y = 0; y < h; y++ )
				labels[x][y] = 0;

		// Each pixel enters the stack at most once, so w * h entries suffice.
		int[] stack = new int[w * h];
		int[] sizes = new int[w * h + 1];
		int[][] box = new int[w * h + 1][];
		int nb = 0;
		for( int x0 = 0; x0 < w; x0++ )
		{
			for( int y0 = 0; y0 < h; y0++ )
			{
				if( image[x0][y0] == 0 || labels[x0][y0] != 0 )
					continue;
				// Flood fill of one region with provisional label nb.
				nb++;
				int[] b = { x0, y0, x0, y0 };
				int top = 0;
				// A pixel is encoded as x * h + y and decoded with / and %.
				stack[top++] = x0 * h + y0;
				// Pixels are labelled when pushed, not when popped, so none is pushed twice.
				labels[x0][y0] = nb;
				int size = 0;
				while( top > 0 )
				{
					int p = stack[--top];
					int x = p / h;
					int y = p % h;
					size++;
					b[0] = Math.min(b[0], x);
					b[1] = Math.min(b[1], y);
					b[2] = Math.max(b[2], x);
					b[3] = Math.max(b[3], y);
					// The 3x3 loop includes the pixel itself, which is skipped because it is
					// already labelled.
					for( int xx = x - 1; xx <= x + 1; xx++ )
					{
						for( int yy = y - 1; yy <= y + 1; yy++ )
						{
							if( xx >= 0 && xx < w && yy >= 0 && yy < h
									&& image[xx][yy] != 0 && labels[xx][yy] == 0 )
							{
								labels[xx][yy] = nb;
								stack[top++] = xx * h + yy;
							}
						}
					}
				}
				sizes[nb] = size;
				box[nb] = b;
			}
		}

		// Final labels: the kept regions are renumbered from 1 in the order found.
		int[] newLabel = new int[nb + 1];
		int kept = 0;
		for( int i = 1; i <= nb; i++ )
			newLabel[i] = ( sizes[i] >= minSize ) ? ++kept : 0;

		Region[] regions = new Region[kept + 1];
		// The empty entry 0 lets regions be indexed directly by label, with 0 meaning background.
		regions[0] = new Region();
		for( int i = 1; i <= nb; i++ )
		{
			if( newLabel[i] == 0 )
				continue;
			Region r = new Region();
			r.size = sizes[i];
			r.ImageROI[0] = box[i][0];
			r.ImageROI[1] = box[i][1];
			r.ImageROI[2] = box[i][2] - box[i][0] + 1;
			r.ImageROI[3] = box[i][3] - box[i][1] + 1;
			r.Image = new byte[r.ImageROI[2]][r.ImageROI[3]];
			regions[newLabel[i]] = r;
		}
		for( int x = 0; x < w; x++ )
		{
			for( int y = 0; y < h; y++ )
			{
				// newLabel[0] is 0, so background stays 0; dropped regions also become 0 here.
				int l = newLabel[labels[x][y]];
				labels[x][y] = l;
				if( l > 0 )
					regions[l].Image[x - regions[l].ImageROI[0]][y - regions[l].ImageROI[1]] = 1;
			}
		}
		for( int i = 1; i <= kept; i++ )
			regions[i].FilledImage = FillHoles(regions[i].Image, stack);
		count[0] = kept;
		return regions;
	}

	/**
	 * @return the label of the region with the most pixels (the first one on ties), -1 when there
	 *         is no region
	 */
	public static int FindLargestRegion(Region[] regions)
	{
		int best = -1;
		for( int i = 1; i < regions.length; i++ )
		{
			// The comparison is strict, so the first of equal regions is kept. Entries of size 0,
			// such as entry 0, are skipped.
			if( regions[i].size > 0 && ( best < 0 || regions[i].size > regions[best].size ) )
				best = i;
		}
		return best;
	}

	private static final int[] DX4 = { -1, 1, 0, 0 };
	private static final int[] DY4 = { 0, 0, -1, 1 };

	/**
	 * Copy of a region image with the 0-pixels that are not 4-connected to the box border set
	 * to 1. stack is a work buffer of at least the image's pixel count.
	 */
	private static byte[][] FillHoles(byte[][] im, int[] stack)
	{
		int w = im.length;
		int h = im[0].length;
		byte[][] filled = new byte[w][h];
		for( int x = 0; x < w; x++ )
			for( int y = 0; y < h; y++ )
				filled[x][y] = 1;
		// Mark as outside (0 in filled) every background pixel reachable from the border.
		int top = 0;
		// Every background pixel on the box border seeds the flood. Holes are traced with
		// 4-connectivity against 8-connected regions, so a diagonal gap in a region's outline does
		// not leak.
		for( int x = 0; x < w; x++ )
		{
			for( int y = 0; y < h; y++ )
			{
				if( ( x == 0 || y == 0 || x == w - 1 || y == h - 1 ) && im[x][y] == 0 && filled[x][y] == 1 )
				{
					filled[x][y] = 0;
					stack[top++] = x * h + y;
				}
			}
		}
		while( top > 0 )
		{
			int p = stack[--top];
			int x = p / h;
			int y = p % h;
			for( int d = 0; d < 4; d++ )
			{
				int xx = x + DX4[d];
				int yy = y + DY4[d];
				if( xx >= 0 && xx < w && yy >= 0 && yy < h && im[xx][yy] == 0 && filled[xx][yy] == 1 )
				{
					// A pixel is marked when pushed, so it enters the stack at most once and the
					// stack stays within w * h.
					filled[xx][yy] = 0;
					stack[top++] = xx * h + yy;
				}
			}
		}
		return filled;
	}
}
