package com.veldario.ips;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Random;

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
		// Blue starts at width / 2 and takes the rest, so odd widths are fully covered: width 5
		// gives 2 red and 3 blue columns.
		g.fillRect(width / 2, 0, width - width / 2, height);
		g.dispose();
		return bi;
	}

	/**
	 * A subject on a noisy green background (40, 180, 60): a skin-coloured head over a red body
	 * standing from 45 % of the height to the bottom, between 30 % and 70 % of the width; when
	 * wearsGreen, a green patch (45, 175, 65) on the body.
	 */
	public static BufferedImage greenScreen(int width, int height, boolean wearsGreen) {
		BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		// A fixed seed makes the noise the same on every run, so the pixel checks are repeatable.
		Random r = new Random(1);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// The same offset in -10..10 goes on all three channels.
				int n = r.nextInt(21) - 10;
				bi.setRGB(x, y, new Color(40 + n, 180 + n, 60 + n).getRGB());
			}
		}
		Graphics2D g = bi.createGraphics();
		g.setColor(new Color(200, 40, 40));
		// The body starts at 45 % of the height and is 55 % tall, so it reaches the bottom edge.
		g.fillRect(width * 3 / 10, height * 45 / 100, width * 4 / 10, height * 55 / 100);
		g.setColor(new Color(225, 180, 150));
		// The head spans 15 % to 47 % of the height, so it overlaps the top of the body.
		g.fillOval(width * 4 / 10, height * 15 / 100, width * 2 / 10, height * 32 / 100);
		if (wearsGreen) {
			g.setColor(new Color(45, 175, 65));
			g.fillRect(width * 42 / 100, height * 60 / 100, width * 16 / 100, height * 20 / 100);
		}
		g.dispose();
		return bi;
	}

	public static File write(BufferedImage bi, File dir, String name) throws Exception {
		File f = new File(dir, name);
		// The format is the text after the last dot, so "two.JPG" is written as "JPG".
		ImageIO.write(bi, name.substring(name.lastIndexOf('.') + 1), f);
		return f;
	}

	public static pxImage decode(BufferedImage bi, File dir, String name) throws Exception {
		return pxImageIO.decode(write(bi, dir, name).getPath());
	}

	/** red, green, blue of a pixel of a byte image. */
	public static int[] rgb(pxImage img, int x, int y) {
		byte[] b = pxImageIO.getImageBuffer(img);
		// The index assumes rows are packed with no padding between them.
		int i = (y * img.getWidth() + x) * img.getNChannels();
		// Bytes are stored blue, green, red; & 0xff reads them unsigned.
		return new int[] {b[i + 2] & 0xff, b[i + 1] & 0xff, b[i] & 0xff};
	}

	public static boolean near(int[] rgb, int r, int g, int b, int tolerance) {
		return Math.abs(rgb[0] - r) <= tolerance && Math.abs(rgb[1] - g) <= tolerance && Math.abs(rgb[2] - b) <= tolerance;
	}
}
