package com.veldario.ips.geom;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.veldario.ips.TestImages;
import com.veldario.ips.image.pxImage;

public class CanvasToolsTest {
	@TempDir
	File dir;

	/** a decoded 200 x 100 photo, left half red, right half blue */
	private pxImage photo() throws Exception {
		return TestImages.decode(TestImages.halves(200, 100), dir, "photo.png");
	}

	private static boolean red(pxImage img, int x, int y) {
		// A tolerance of 40 per channel allows for blending where the resampled halves meet.
		return TestImages.near(TestImages.rgb(img, x, y), 255, 0, 0, 40);
	}

	private static boolean blue(pxImage img, int x, int y) {
		return TestImages.near(TestImages.rgb(img, x, y), 0, 0, 255, 40);
	}

	private static void assertSize(int w, int h, pxImage img) {
		assertEquals(w, img.getWidth(), "width");
		assertEquals(h, img.getHeight(), "height");
	}

	@Test
	public void cropScaleAndTurnAPhoto() throws Exception {
		// cover 100 x 100: the middle of the photo, red on the left, blue on the right
		pxImage img = CanvasTools.applyCrop(photo(), 100, 100, 0);
		assertSize(100, 100, img);
		assertTrue(red(img, 20, 50) && blue(img, 80, 50));
		img.flush();

		// a quarter turn by angle: 100 degrees is one clockwise quarter, red goes to the top;
		// the crop before the turn takes the swapped sides
		img = CanvasTools.applyCrop(photo(), 50, 100, 100f);
		assertSize(50, 100, img);
		assertTrue(red(img, 25, 10) && blue(img, 25, 90));
		img.flush();

		// Here 90f gives the same clockwise quarter as applyCrop's 100 degrees, and the result is
		// 50 x 100.
		img = CanvasTools.rscrop(photo(), 90f, 0.5f, 100, 50);
		assertSize(50, 100, img);
		assertTrue(red(img, 25, 10) && blue(img, 25, 90));
		img.flush();

		// The int 2 gives a half turn: blue comes to the left.
		img = CanvasTools.rscrop(photo(), 2, 0.5f, 100, 50);
		assertSize(100, 50, img);
		assertTrue(blue(img, 10, 25) && red(img, 90, 25));
		img.flush();

		img = CanvasTools.fillIn(photo(), 40, 40);
		assertSize(40, 40, img);
		img.flush();

		img = CanvasTools.scale(photo(), 0.3f);
		// 0.3 of 200 x 100 is 60 x 30.
		assertSize(60, 30, img);
		assertTrue(red(img, 5, 15) && blue(img, 55, 15));
		img.flush();

		// distorting scale: 4x down in width, 2x in height
		img = CanvasTools.scale(photo(), 50, 50);
		assertSize(50, 50, img);
		assertTrue(red(img, 5, 25) && blue(img, 45, 25));
		img.flush();

		// twice the width and half the height is a resize too
		img = CanvasTools.scale(photo(), 400, 50);
		assertSize(400, 50, img);
		assertTrue(red(img, 10, 25) && blue(img, 390, 25));
		img.flush();

		img = CanvasTools.scrop(photo(), 2f, 100, 100);
		assertSize(100, 100, img);
		img.flush();

		// scale by 1 then cut to the right and bottom bounds, which are exclusive
		img = CanvasTools.scrop(photo(), 1f, 90, 10, 130, 50);
		// The bounds 90..130 by 10..50 give 40 x 40. Column 5 is x 95, which is red, and column 35
		// is x 125, which is blue.
		assertSize(40, 40, img);
		assertTrue(red(img, 5, 20) && blue(img, 35, 20));
		img.flush();

		// 30 degrees counter-clockwise onto the rounded rotated sides: the left goes down
		img = CanvasTools.rotate(photo(), 30f);
		// The bounds of the turned photo are 200 cos 30 + 100 sin 30 = 223.2 by 200 sin 30 + 100
		// cos 30 = 186.6, rounded to 223 x 187.
		assertSize(223, 187, img);
		assertTrue(red(img, 59, 123) && blue(img, 163, 63));
		// Corners outside the turned photo are filled with black.
		assertArrayEquals(new int[] {0, 0, 0}, TestImages.rgb(img, 0, 0));
		img.flush();

		// right angles are exact quarter turns
		for (int q = 1; q < 4; q++) {
			img = CanvasTools.rotate(photo(), q * 90f);
			// A counter-clockwise turn of q quarters in degrees matches 4 - q clockwise quarter
			// turns, byte for byte.
			pxImage turned = CanvasTools.transpose(photo(), 4 - q);
			assertSize(turned.getWidth(), turned.getHeight(), img);
			assertArrayEquals(evvazo.pxImageIO.getImageBuffer(turned), evvazo.pxImageIO.getImageBuffer(img));
			img.flush();
			turned.flush();
		}
	}

	@Test
	public void cropClampsToTheImage() throws Exception {
		pxImage src = photo();
		// Bounds are x1, y1, x2, y2 and are clamped to 200 x 100, which leaves 150..200 by
		// 50..100. false keeps the source.
		pxImage img = CanvasTools.crop(src, 150, 50, 300, 300, false);
		assertSize(50, 50, img);
		assertTrue(blue(img, 10, 10));
		assertEquals(200, src.getWidth(), "source kept without flush");
		img.flush();

		// bounds over the whole image: without flush a copy, with flush the source itself
		img = CanvasTools.crop(src, -10, -10, 400, 400, false);
		assertNotSame(src, img);
		assertSize(200, 100, img);
		img.flush();
		// Without the flag the source is flushed, and bounds covering the whole image hand back
		// the source itself.
		assertSame(src, CanvasTools.crop(src, 0, 0, 200, 100));

		img = CanvasTools.crop(src, 0, 0, 100, 100);
		assertSize(100, 100, img);
		assertEquals(0, src.getWidth(), "source flushed");
		img.flush();
	}

	@Test
	public void quarterTurnsGoClockwise() throws Exception {
		pxImage img = CanvasTools.transpose(photo(), CanvasTools.ROTATE_90);
		assertSize(100, 200, img);
		assertTrue(red(img, 50, 10) && blue(img, 50, 190));
		img.flush();

		img = CanvasTools.transpose(photo(), CanvasTools.ROTATE_270);
		assertTrue(blue(img, 50, 10) && red(img, 50, 190));
		img.flush();

		img = CanvasTools.transpose(photo(), CanvasTools.ROTATE_180);
		assertSize(200, 100, img);
		assertTrue(blue(img, 10, 50) && red(img, 190, 50));
		img.flush();

		// negative quarters wrap round; positive degrees turn counter-clockwise
		img = CanvasTools.transpose(photo(), -1);
		assertTrue(blue(img, 50, 10));
		img.flush();
		// A double angle in degrees turns counter-clockwise, so 90.0 matches -1.
		img = CanvasTools.transpose(photo(), 90.0);
		assertTrue(blue(img, 50, 10));
		img.flush();

		// r = 0 without flush: a copy holding the same picture
		pxImage src = photo();
		img = CanvasTools.transpose(src, 0, false);
		assertNotSame(src, img);
		assertSize(200, 100, img);
		assertTrue(red(img, 10, 50) && blue(img, 190, 50));
		// r = 0 with the default flush returns the source object itself.
		assertSame(src, CanvasTools.transpose(src, 0));
		img.flush();
		src.flush();
	}
}
