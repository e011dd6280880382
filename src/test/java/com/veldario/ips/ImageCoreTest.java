/*
 * Tests the image core with four JUnit tests: decoding and re-encoding JPEG, PNG and BMP files;
 * pixel layout and access; flush bookkeeping and the buffer pool; and conversions between
 * BufferedImage, float planes and pxImage. Each test builds its own images and flushes them when
 * it is done. Files are written to a JUnit temporary folder. As the assertions show,
 * TestImages.halves gives a red left half and a blue right half.
 */
package com.veldario.ips;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.veldario.ips.color.pxColor;
import com.veldario.ips.image.pxImage;

import evvazo.pxImageIO;
import evvazo.pxImageTools;
import evvazo.pxMalloc;

public class ImageCoreTest {
	@TempDir
	File dir;

	@Test
	public void decodeAndEncodeImageFiles() throws Exception {
		BufferedImage bi = TestImages.halves(40, 20);
		for (String name : new String[] {"a.jpg", "a.png", "a.bmp"}) {
			pxImage img = TestImages.decode(bi, dir, name);
			assertEquals(40, img.getWidth());
			assertEquals(20, img.getHeight());
			assertEquals(3, img.getNChannels());
			// JPEG is lossy, so its colours may differ by up to 12; PNG and BMP must match
			// exactly.
			int tol = name.endsWith("jpg") ? 12 : 0;
			assertTrue(TestImages.near(TestImages.rgb(img, 5, 10), 255, 0, 0, tol), name);
			assertTrue(TestImages.near(TestImages.rgb(img, 35, 10), 0, 0, 255, tol), name);

			File out = new File(dir, "out_" + name);
			// The format comes from the name: "a.jpg".substring(2) gives "jpg", which becomes
			// "JPG". Quality 95 is the last argument.
			assertTrue(pxImageIO.encode(img, out.getPath(), name.substring(2).toUpperCase(), 95));
			pxImage back = pxImageIO.decode(out.getPath());
			assertEquals(40, back.getWidth());
			// A second JPEG pass adds more loss, so the tolerance doubles to 24.
			assertTrue(TestImages.near(TestImages.rgb(back, 5, 10), 255, 0, 0, tol * 2), name);
			assertTrue(TestImages.near(TestImages.rgb(back, 35, 10), 0, 0, 255, tol * 2), name);
			img.flush();
			back.flush();
		}
		// A file that does not exist decodes to null rather than throwing.
		assertNull(pxImageIO.decode(new File(dir, "missing.jpg").getPath()));
	}

	@Test
	public void imagesAreLaidOutAndPixelsRoundTrip() {
		pxImage img = new pxImage(10, 5, 3, pxImage.ORIGIN_TOP_LEFT);
		assertEquals(10, img.getWidth());
		assertEquals(5, img.getHeight());
		assertEquals(3, img.getBpp());
		assertEquals(img.ComputePitch(10, 3), img.getPitch());
		assertTrue(img.getAllocatedSize() >= img.ComputeSize(10, 5, 3, pxImage.PXT_BYTE));

		assertTrue(img.setPixelRGB(2, 3, 10, 20, 30));
		pxColor c = img.getPixel(2, 3, new pxColor());
		assertArrayEquals(new int[] {10, 20, 30}, new int[] {c.getRed(), c.getGreen(), c.getBlue()});
		assertTrue(img.setPixel(4, 1, new pxColor(200, 100, 50)));
		assertArrayEquals(new int[] {200, 100, 50}, TestImages.rgb(img, 4, 1));
		// For width 10, x runs from 0 to 9, so x = 10 is refused with false.
		assertFalse(img.setPixelRGB(10, 0, 1, 2, 3));
		img.flush();
	}

	@Test
	public void flushReleasesOnceAndPoolImagesGoBack() {
		String os = System.getProperty("os.name");
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out));
		try {
			pxImage img = new pxImage(8, 8, 1, pxImage.ORIGIN_TOP_LEFT);
			int id = img.getId();
			img.flush();
			// The first flush of an image prints nothing.
			assertEquals("", out.toString());
			// the caller is named on any system
			System.setProperty("os.name", "Windows 10");
			// Flushing a second time prints a warning with the image id and the caller's file and
			// line.
			img.flush();
			assertTrue(out.toString().contains("multiple flush()"));
			assertTrue(out.toString().contains("Image ID is " + id + ". "), out.toString());
			assertTrue(out.toString().contains("The extra flush happened at ImageCoreTest.java("), out.toString());
		} finally {
			// Restored in finally so that later tests keep the real console and OS name.
			System.setOut(old);
			System.setProperty("os.name", os);
		}

		// an image built at the bottom of a thread's stack, as in a program's main
		Throwable[] failure = new Throwable[1];
		Thread t = new Thread(pxImage::new);
		// An exception in the thread does not reach the test thread, so the handler stores it for
		// the check after join.
		t.setUncaughtExceptionHandler((th, e) -> failure[0] = e);
		t.start();
		assertDoesNotThrow(() -> t.join());
		assertNull(failure[0]);

		// a pool image grows to its layout, and its buffer is served again once released
		pxImage pooled = pxMalloc.getImageFromPool(10);
		assertTrue(pooled.isFromPool());
		pxImageTools.setImage(pooled, 100, 100, pxImage.ORIGIN_TOP_LEFT, 3, pxImage.PXT_BYTE);
		assertTrue(pooled.getAllocatedSize() >= 30000);
		pooled.flush();
		assertFalse(pooled.isFromPool());
		// A request for 29999 bytes gets at least 30000 back, as large as the buffer that was just
		// released.
		pxImage again = pxMalloc.getImageFromPool(29999);
		assertTrue(again.getAllocatedSize() >= 30000);
		again.flush();
	}

	@Test
	public void conversionHelpersKeepSizeOrderAndValues() {
		BufferedImage bi = TestImages.halves(6, 4);
		pxImage img = pxImageIO.getAsPxImage(bi, new pxImage(), pxImage.ORIGIN_TOP_LEFT);
		assertEquals(3, img.getNChannels());
		assertArrayEquals(new int[] {0, 0, 255}, TestImages.rgb(img, 5, 3));
		BufferedImage back = pxImageIO.getAsBufferedImage(img);
		assertEquals(0xff0000, back.getRGB(0, 0) & 0xffffff);
		assertEquals(0x0000ff, back.getRGB(5, 0) & 0xffffff);

		float[][][] planes = new float[4][3][2];
		planes[0][1][0] = 1.5f;
		planes[2][2][1] = 7f;
		planes[3][0][1] = 200f;
		// The planes are indexed [plane][x][y]; four planes give a 4-channel float image of width
		// 4 and height 3.
		pxImage f = pxImageIO.getAsPxImage(planes, pxImage.ORIGIN_BOT_LEFT);
		assertEquals(pxImage.PXT_FLOAT, f.getImageType());
		float[] buf = pxImageIO.getImageBufferAsFloat(f);
		// The buffer index is (y*3 + x)*4 + channel. For planes[0][1][0], that is x=1, y=0,
		// channel 2.
		assertEquals(1.5f, buf[(0 * 3 + 1) * 4 + 2]);   // R plane -> channel 2
		assertEquals(7f, buf[(1 * 3 + 2) * 4]);         // B plane -> channel 0
		assertEquals(200f, buf[(1 * 3 + 0) * 4 + 3]);   // alpha stays channel 3
		pxImage alpha = new pxImage();
		// The mask drops channels 0 to 2 and keeps the alpha channel, so single[0][1] holds
		// planes[3][0][1].
		pxImageTools.discardChannels(f, alpha, new boolean[] {true, true, true, false});
		float[][] single = pxImageIO.getAsSingleChannelFloatArrayImage(alpha);
		assertEquals(200f, single[0][1]);
		assertEquals(0f, single[1][0]);
		img.flush();
		f.flush();
		alpha.flush();
	}
}
