package com.veldario.ips;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import com.veldario.ips.image.pxImage;

import evvazo.pxImageIO;

/**
 * Pictures made for the tests, written with javax.imageio and read back through pxImageIO.
 */
public class TestImages {

	/** width x height, left half red, right half blue. */
	public static BufferedImage halves(int width, int height) {
		BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, width / 2, height);
		g.setColor(Color.BLUE);
		g.fillRect(width / 2, 0, width - width / 2, height);
		g.dispose();
		return bi;
	}

	public static File write(BufferedImage bi, File dir, String name) throws Exception {
		File f = new File(dir, name);
		ImageIO.write(bi, name.substring(name.lastIndexOf('.') + 1), f);
		return f;
	}

	public static pxImage decode(BufferedImage bi, File dir, String name) throws Exception {
		return pxImageIO.decode(write(bi, dir, name).getPath());
	}

	/** red, green, blue of a pixel of a byte image. */
	public static int[] rgb(pxImage img, int x, int y) {
		byte[] b = pxImageIO.getImageBuffer(img);
		int i = (y * img.getWidth() + x) * img.getNChannels();
		return new int[] {b[i + 2] & 0xff, b[i + 1] & 0xff, b[i] & 0xff};
	}

	public static boolean near(int[] rgb, int r, int g, int b, int tolerance) {
		return Math.abs(rgb[0] - r) <= tolerance && Math.abs(rgb[1] - g) <= tolerance && Math.abs(rgb[2] - b) <= tolerance;
	}
}
