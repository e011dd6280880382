/*
 * Builds histograms of a 10 x 10 three-channel image of 60 red and 40 dark-blue pixels. The tests
 * check the bin counts, the scaling of bins to a bar height, the refusal of bad arguments, the bar
 * image, and the text file written by save.
 */
package com.veldario.ips.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.veldario.ips.color.pxColor;
import com.veldario.ips.image.pxImage;

import evvazo.pxImageIO;
import evvazo.pxImageTools;

public class pxHistogramTest {
	@TempDir
	File dir;

	/** 10 x 10: 60 pixels of rgb (255, 0, 0) and 40 of (0, 0, 128). */
	private pxImage picture() {
		pxImage img = new pxImage(10, 10, 3, pxImage.ORIGIN_TOP_LEFT);
		pxImageTools.fill(img, new pxColor(0, 0, 128));
		// The red fill covers columns 0 to 5 of all 10 rows, 6 x 10 = 60 pixels; the other 40 keep
		// the blue underneath.
		pxImageTools.fill(img, new pxColor(255, 0, 0), 0, 0, 6, 10);
		return img;
	}

	@Test
	public void buildCountsBins() {
		pxImage img = picture();
		pxHistogram h = new pxHistogram();
		// With 256 bins each channel value has its own bin, and bin size 0 leaves the raw counts.
		assertTrue(h.build(img, pxHistogram.HIST_ALL_REQ, 256, 0, 1));
		assertEquals(60, h.getBinVal(pxHistogram.HIST_RED_NDX, 255));
		assertEquals(40, h.getBinVal(pxHistogram.HIST_RED_NDX, 0));
		assertEquals(40, h.getBinVal(pxHistogram.HIST_BLUE_NDX, 128));
		assertEquals(100, h.getBinVal(pxHistogram.HIST_GREEN_NDX, 0));
		// RGB bin 0 sums the zeros of all channels: red is 0 in 40 pixels, green in 100 and blue
		// in 60.
		assertEquals(60 + 40 + 100, h.getBinVal(pxHistogram.HIST_RGB_NDX, 0));
		// Intensity is the channel mean: (255 + 0 + 0) / 3 = 85 for the red pixels.
		assertEquals(60, h.getBinVal(pxHistogram.HIST_INTENSITY_NDX, 85));
		// bin size 0 gives bars of no height: an exception the caller can catch
		assertThrows(IllegalArgumentException.class, () -> h.getImage(0));

		// 16 bins scaled so that the tallest bar is binSize - 1
		assertTrue(h.build(img, pxHistogram.HIST_RED_REQ, 16, 100, 1));
		// Red 255 falls in bin 255 * 16 / 256 = 15, where its 60 counts become 99; bin 0 holds 40,
		// which becomes 40 * 99 / 60 = 66.
		assertEquals(99, h.getBinVal(pxHistogram.HIST_RED_NDX, 15));
		assertEquals(66, h.getBinVal(pxHistogram.HIST_RED_NDX, 0));
		// Only red was requested, so blue bin 8 stays 0.
		assertEquals(0, h.getBinVal(pxHistogram.HIST_BLUE_NDX, 8));
		// Index 16 is past the last bin and gives -1.
		assertEquals(-1, h.getBinVal(pxHistogram.HIST_RED_NDX, 16));

		// Zero bins, a negative bin size or 0 for the last argument make build return false, and
		// the 16-bin histogram from above stays.
		assertFalse(h.build(img, pxHistogram.HIST_ALL_REQ, 0, 100, 1));
		assertFalse(h.build(img, pxHistogram.HIST_ALL_REQ, 16, -1, 1));
		assertFalse(h.build(img, pxHistogram.HIST_ALL_REQ, 16, 100, 0));
		assertEquals(16, h.getNbBins());
		img.flush();
	}

	@Test
	public void imageDrawsBarsAndSaveWritesBins() throws Exception {
		pxImage img = picture();
		pxHistogram h = new pxHistogram();
		h.build(img, pxHistogram.HIST_ALL_REQ, 16, 100, 1);
		pxImage bars = h.getImage(0);
		assertEquals(16, bars.getWidth());
		assertEquals(100, bars.getHeight());
		assertEquals(3, bars.getNChannels());
		// The buffer index is (row * 16 + column) * 3 + channel, with row 0 at the top and the
		// channels in blue, green, red order.
		byte[] b = pxImageIO.getImageBuffer(bars);
		// red curve (channel 2) in column 15 is 99 tall: drawn down to the bottom row, not above row 0
		assertEquals((byte) 0xFF, b[(99 * 16 + 15) * 3 + 2]);
		assertEquals((byte) 0xFF, b[(1 * 16 + 15) * 3 + 2]);
		assertEquals(0, b[(99 * 16 + 14) * 3 + 2]);
		// blue curve (channel 0): column 8 holds 66, the rows above the bar stay empty
		assertEquals((byte) 0xFF, b[(50 * 16 + 8) * 3]);
		assertEquals(0, b[(20 * 16 + 8) * 3]);

		File f = new File(dir, "hist.txt");
		assertTrue(h.save(f.getPath()));
		List<String> lines = Files.readAllLines(f.toPath());
		assertEquals(16, lines.size());
		// There is one line per bin, with the value right-aligned in four characters.
		assertTrue(lines.get(15).startsWith("  99"));
		// A path in a directory that does not exist makes save return false.
		assertFalse(h.save(new File(dir, "no/such/dir/h.txt").getPath()));
		bars.flush();
		img.flush();
	}
}
