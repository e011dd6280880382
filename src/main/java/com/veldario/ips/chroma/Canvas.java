package com.veldario.ips.chroma;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;

/**
 * Resampling of the source image for the chroma-key computation.
 */
public class Canvas
{
	/**
	 * Samples image down to a w x h RGB image. Pixel (x, y) takes the source pixel at
	 * ((x + offset) / scale, (y + offset) / scale), clamped to the image: with offset 0.5 that is
	 * the centre of the source cell that (x, y) stands for. Bands 0, 1, 2 are read as R, G, B.
	 * 
	 * @param scale  size ratio of the result to the source (< 1 to shrink)
	 * @param offset position sampled inside each cell, in result pixels (0 = its corner)
	 */
	public static RenderedImage cropForChromaKey(RenderedImage image, float scale, int w, int h, float offset)
	{
		// A BufferedImage's raster is read in place; any other image is first copied whole by
		// getData.
		Raster src = image instanceof BufferedImage ? ((BufferedImage) image).getRaster() : image.getData();
		int maxX = image.getWidth() - 1;
		int maxY = image.getHeight() - 1;
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		WritableRaster raster = out.getRaster();
		for (int y = 0; y < h; y++)
		{
			// Example: scale 0.25 with offset 0.5 reads source row 2 for y 0 and row 6 for y 1.
			int sy = Math.min((int) ((y + offset) / scale), maxY);
			for (int x = 0; x < w; x++)
			{
				// The clamp keeps the last columns inside the source when w is larger than the
				// source width times scale.
				int sx = Math.min((int) ((x + offset) / scale), maxX);
				for (int c = 0; c < 3; c++)
					raster.setSample(x, y, c, src.getSample(sx, sy, c));
			}
		}
		return out;
	}
}
