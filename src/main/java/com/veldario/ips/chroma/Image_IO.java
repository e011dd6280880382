package com.veldario.ips.chroma;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * Writes the arrays of the chroma classes to image files, for debugging. Arrays are indexed
 * [x][y], colour arrays [plane][x][y] with planes R, G, B (, alpha). Sample values are rounded and
 * clamped to 0..255; bytes are read unsigned. Files are written with javax.imageio (format: an
 * ImageIO format name, "bmp", "png", "jpg", any case), except the BMP with alpha.
 */
public class Image_IO
{
	/**
	 * Copies the resource name that lies beside class c inside an archive into a new temporary
	 * folder, for readers that need a file, and returns the copy's URL; the copy is missing when
	 * the resource is.
	 */
	public static URL copyOut(Class<?> c, String name)
	{
		try {
			// Each call makes a fresh temporary folder, so copies of the same name never collide.
			// The folder is registered for deletion before the file, and deletions run in reverse
			// order, so the file goes first and the folder is empty when its turn comes.
			File dir = Files.createTempDirectory("veldario").toFile();
			dir.deleteOnExit();
			File copy = new File(dir, name);
			try (InputStream in = c.getResourceAsStream(name)) {
				// A missing resource writes nothing, but the URL is still returned; the failure
				// shows up only when the reader opens the file.
				if (in != null) Files.copy(in, copy.toPath());
			}
			copy.deleteOnExit();
			return copy.toURI().toURL();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Saves the first three planes as an RGB image.
	 */
	public static void saveArrayToImage(float[][][] planes, String file, String format)
	{
		int w = planes[0].length;
		// Every plane must be at least w x h, taken from plane 0; an empty array throws here.
		int h = planes[0][0].length;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		WritableRaster raster = img.getRaster();
		for (int x = 0; x < w; x++)
			for (int y = 0; y < h; y++)
				for (int c = 0; c < 3; c++)
					raster.setSample(x, y, c, clamp(planes[c][x][y]));
		write(img, file, format);
	}

	/**
	 * Saves the first three planes as an RGB image.
	 */
	public static void saveArrayToImage(byte[][][] planes, String file, String format)
	{
		int w = planes[0].length;
		int h = planes[0][0].length;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		WritableRaster raster = img.getRaster();
		for (int x = 0; x < w; x++)
			for (int y = 0; y < h; y++)
				for (int c = 0; c < 3; c++)
					raster.setSample(x, y, c, planes[c][x][y] & 0xFF);
		write(img, file, format);
	}

	/**
	 * Saves the array as a grey image.
	 */
	public static void saveArrayToImage(float[][] image, String file, String format)
	{
		int w = image.length;
		int h = image[0].length;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
		WritableRaster raster = img.getRaster();
		for (int x = 0; x < w; x++)
			for (int y = 0; y < h; y++)
				raster.setSample(x, y, 0, clamp(image[x][y]));
		write(img, file, format);
	}

	/**
	 * Saves the array as a grey image (a 0/1 mask therefore comes out nearly black).
	 */
	public static void saveArrayToImage(byte[][] image, String file, String format)
	{
		int w = image.length;
		int h = image[0].length;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
		WritableRaster raster = img.getRaster();
		for (int x = 0; x < w; x++)
			for (int y = 0; y < h; y++)
				raster.setSample(x, y, 0, image[x][y] & 0xFF);
		write(img, file, format);
	}

	/**
	 * Saves four planes R, G, B, alpha as a 32-bit BMP with alpha (BITMAPV4HEADER, BI_BITFIELDS).
	 * It is written here because the ImageIO BMP writer has no alpha.
	 */
	public static void saveArrayToBmp(float[][][] planes, String file)
	{
		int w = planes[0].length;
		int h = planes[0][0].length;
		// 14-byte file header plus 108-byte V4 header gives the 122-byte pixel offset. At 4 bytes
		// per pixel every row is already a multiple of 4, so rows need no padding: a 2x2 image is
		// 122 + 16 = 138 bytes.
		ByteBuffer bmp = ByteBuffer.allocate(122 + 4 * w * h).order(ByteOrder.LITTLE_ENDIAN);
		// file header, then the 108-byte V4 header: size, width, height (bottom-up), planes, bits,
		// compression, image size, resolution x/y, colours, masks R G B A, colour space sRGB
		bmp.put((byte) 'B').put((byte) 'M').putInt(bmp.capacity()).putInt(0).putInt(122);
		// Compression 3 is BI_BITFIELDS, so the masks below apply. A positive height means rows
		// are stored bottom-up.
		bmp.putInt(108).putInt(w).putInt(h).putShort((short) 1).putShort((short) 32).putInt(3).putInt(4 * w * h);
		// 2835 pixels per metre is about 72 dpi.
		bmp.putInt(2835).putInt(2835).putInt(0).putInt(0);
		bmp.putInt(0x00FF0000).putInt(0x0000FF00).putInt(0x000000FF).putInt(0xFF000000).putInt(0x73524742);
		// This skips the V4 endpoint and gamma fields (48 bytes). ByteBuffer.allocate zero-fills,
		// so they stay 0.
		bmp.position(122);
		// Rows run from y = h - 1 down to 0 to match the positive height. Each pixel is written as
		// B, G, R, A because the little-endian masks place blue in the lowest byte.
		for (int y = h - 1; y >= 0; y--)
			for (int x = 0; x < w; x++)
				bmp.put((byte) clamp(planes[2][x][y])).put((byte) clamp(planes[1][x][y]))
					.put((byte) clamp(planes[0][x][y])).put((byte) clamp(planes[3][x][y]));
		try
		{
			File f = new File(file).getAbsoluteFile();
			// getAbsoluteFile makes getParentFile non-null even for a bare file name.
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), bmp.array());
		}
		catch (IOException e)
		{
			System.out.println("IO exception = " + e);
		}
	}

	/**
	 * Saves two BMP images in dir, named after name without its extension: NAME_BGD.BMP holds the
	 * source colours of the background pixels (those of bgdMaskLab not marked
	 * ChromaKey.INVALID_BGD), NAME_FGD.BMP those of the other pixels. The rest is black.
	 * 
	 * @param lab source image in LAB [plane][x][y]
	 * @param bgdMaskLab background mask in LAB, INVALID_BGD outside the background
	 */
	public static void saveBackgroundForegroundImages(float[][][] lab, float[][][] bgdMaskLab, String dir, String name)
	{
		float[][][] rgb = ChromaKey.ConvertLABtoRGB(lab);
		int w = rgb[0].length;
		int h = rgb[0][0].length;
		float[][][] bgd = new float[3][w][h];
		float[][][] fgd = new float[3][w][h];
		for (int x = 0; x < w; x++)
			for (int y = 0; y < h; y++)
			{
				// Only plane 0 (L) of the mask is tested. A pixel goes to the foreground only when
				// its L equals INVALID_BGD.
				float[][][] target = Math.abs(bgdMaskLab[0][x][y] - ChromaKey.INVALID_BGD) < 1e-10 ? fgd : bgd;
				for (int c = 0; c < 3; c++)
					target[c][x][y] = rgb[c][x][y];
			}
		// Only the last extension is removed: "shot.v1.png" gives "shot.v1", and a name without a
		// dot is kept whole.
		String base = name.replaceFirst("\\.[^.]*$", "");
		saveArrayToImage(bgd, new File(dir, base + "_BGD.BMP").getPath(), "bmp");
		saveArrayToImage(fgd, new File(dir, base + "_FGD.BMP").getPath(), "bmp");
	}

	private static int clamp(float v)
	{
		// Values are clamped before rounding, and a NaN comes out as 0. Example: 127.5 gives 128,
		// -3 gives 0 and 300 gives 255.
		return Math.round(Math.max(0f, Math.min(255f, v)));
	}

	/**
	 * Writes img, making the file's folder first. Failures are printed, not thrown.
	 */
	private static void write(BufferedImage img, String file, String format)
	{
		try
		{
			File f = new File(file).getAbsoluteFile();
			f.getParentFile().mkdirs();
			// ImageIO.write returns false, rather than throwing, when no writer takes the format.
			if( !ImageIO.write(img, format, f) )
				System.out.println("No image writer for '" + format + "', not saved: " + file);
		}
		catch (IOException e)
		{
			System.out.println("IO exception = " + e);
		}
	}
}
