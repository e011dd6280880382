/*
 * End-to-end tests of Chroma. A 300 x 400 green-screen photo, saved as PNG and decoded through
 * pxImageIO, is keyed onto a flat blue background, and fixed points of the result are sampled.
 * Each Chroma comes from chroma() with a target on the screen; setters or setParameters then
 * choose desaturation, key map, merge algorithm, foreground-mask mode and altered-image output
 * before merge. Other tests check that the cube resource and face classifier load from a folder
 * with a space and from a jar, and that a missing cube falls back to single-chroma merging. The
 * last test drives MergeWithDesat directly. Every pxImage is released with flush once its checks
 * are done.
 */
package com.veldario.ips.chroma;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.veldario.ips.TestImages;
import com.veldario.ips.geom.Rectangle;
import com.veldario.ips.image.pxImage;

import evvazo.pxImageIO;
import evvazo.pxImageTools;

public class ChromaTest {
	static final int[] BLUE = {20, 60, 200};
	// points of the 300 x 400 photo: background, body, green patch, head, spill patch
	static final int[] BG = {20, 200}, BODY = {100, 350}, PATCH = {150, 280}, HEAD = {150, 120}, SPILL = {190, 190};

	@TempDir
	File dir;

	pxImage photo(boolean wearsGreen) throws Exception {
		return photo(wearsGreen, false);
	}

	/**
	 * the green-screen photo, with a pale green-tinted patch (150, 170, 140) on the body; when
	 * spotted, a dark spot (23, 79, 32) 13 pixels wide on the screen
	 */
	pxImage photo(boolean wearsGreen, boolean spotted) throws Exception {
		// The pale patch is always drawn; the dark spot, near the top-left corner and clear of BG
		// at (20, 200), only when spotted.
		BufferedImage bi = TestImages.greenScreen(300, 400, wearsGreen);
		Graphics2D g = bi.createGraphics();
		g.setColor(new Color(150, 170, 140));
		g.fillRect(180, 180, 20, 20);
		g.setColor(new Color(23, 79, 32));
		if (spotted) g.fillOval(4, 4, 13, 13);
		g.dispose();
		return TestImages.decode(bi, dir, "src.png");
	}

	pxImage background() throws Exception {
		BufferedImage b = new BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = b.createGraphics();
		g.setColor(new Color(BLUE[0], BLUE[1], BLUE[2]));
		g.fillRect(0, 0, 300, 400);
		g.dispose();
		// PNG is lossless, so the background decodes as exactly BLUE, and isBlue allows only 2 per
		// channel.
		return TestImages.decode(b, dir, "bgd.png");
	}

	static Chroma chroma() {
		Chroma c = new Chroma();
		c.setTarget(new Rectangle(30, 30, 20, 20));
		return c;
	}

	static int[] at(pxImage img, int[] p) {
		return TestImages.rgb(img, p[0], p[1]);
	}

	static boolean isBlue(pxImage img, int[] p) {
		return TestImages.near(at(img, p), BLUE[0], BLUE[1], BLUE[2], 2);
	}

	@Test
	public void mergeKeysTheSubjectOntoTheBackground() throws Exception {
		pxImage src = photo(true), bgd = background();
		int[] greens = new int[4];
		// Every algorithm id from 0 to 3 is accepted. The green at the pale patch shows each one's
		// effect: 0 leaves 170, 1 gives about 150, 2 about 145, and 3 lies between 0 and 1.
		for (int desat = 0; desat < 4; desat++) {
			Chroma c = chroma();
			assertTrue(c.setDesaturationAlgo(desat));
			pxImage mix = c.merge(src, bgd, null);
			assertEquals(300, mix.getWidth());
			assertTrue(isBlue(mix, BG));
			// The green patch (45, 175, 65) is close to the key, so without a mask it is replaced
			// like the screen.
			assertTrue(isBlue(mix, PATCH), "green clothes go without a mask");
			assertTrue(TestImages.near(at(mix, BODY), 200, 40, 40, 3));
			assertTrue(TestImages.near(at(mix, HEAD), 225, 180, 150, 3));
			greens[desat] = at(mix, SPILL)[1];
			mix.flush();
		}
		assertEquals(170, greens[0], 3);
		assertEquals(150, greens[1], 3);
		assertEquals(145, greens[2], 3);
		assertTrue(greens[3] < greens[0] && greens[3] > greens[1], "desaturation 3: " + greens[3]);
		// Algorithm 4 is out of range and is refused.
		assertFalse(chroma().setDesaturationAlgo(4));
		src.flush();
		bgd.flush();
	}

	@Test
	public void foregroundMasks() throws Exception {
		pxImage src = photo(true), bgd = background();

		// the caller's mask: alpha 255 over the body keeps the green patch
		pxImage mask = new pxImage(300, 400, 4, pxImage.ORIGIN_TOP_LEFT);
		pxImageTools.fill(mask, new com.veldario.ips.color.pxColor(0, 0, 0, 0));
		pxImageTools.fill(mask, new com.veldario.ips.color.pxColor(0, 0, 0, 255), 90, 180, 120, 220);
		pxImage mix = chroma().merge(src, bgd, mask);
		assertTrue(TestImages.near(at(mix, PATCH), 45, 175, 65, 2), "kept whole, the patch keeps its green");
		assertTrue(isBlue(mix, BG));
		// merge leaves the caller's mask as it is; a released image reads width 0, as checked
		// further down.
		assertEquals(300, mask.getWidth(), "the caller's mask is kept");
		mix.flush();

		// a one-channel caller mask has no alpha to keep: merge's own error path gives null
		pxImage grey = new pxImage(300, 400, 1, pxImage.ORIGIN_TOP_LEFT);
		assertNull(chroma().merge(src, bgd, grey));
		grey.flush();

		// mode 5 makes a mask and uses it: the patch stays, and a dark spot on the screen leaves
		// the subject whole
		Chroma c = chroma();
		c.setForegroundMask(5);
		c.setChromaKeyMap(4);
		pxImage spotted = photo(true, true);
		mix = c.merge(spotted, bgd, null);
		assertFalse(isBlue(mix, PATCH) || isBlue(mix, BODY) || isBlue(mix, HEAD));
		assertTrue(isBlue(mix, BG));
		mix.flush();
		spotted.flush();
		pxImage created = c.getMask();
		assertEquals(4, created.getNChannels());
		// The created mask may differ in size from the photo, so PATCH is scaled by the mask's
		// width / 300 and height / 400 before reading its alpha.
		assertEquals(255, created.getPixel(PATCH[0] * created.getWidth() / 300, PATCH[1] * created.getHeight() / 400,
				new com.veldario.ips.color.pxColor()).getAlpha());

		// once handed over the mask stays valid; otherwise the next merge releases it
		c.merge(src, bgd, null).flush();
		assertEquals(4, created.getNChannels());
		pxImage kept = c._options.greenClotheMask;
		c.merge(src, bgd, null).flush();
		assertEquals(0, kept.getWidth(), "released by the next merge");
		created.flush();

		// modes 1 and 4 make a mask without using it; mode 2 only for green clothes
		for (int mode : new int[] {1, 4}) {
			c = chroma();
			c.setForegroundMask(mode);
			mix = c.merge(src, bgd, null);
			assertTrue(isBlue(mix, PATCH));
			assertNotNull(c.getMask(), "mode " + mode);
			mix.flush();
		}
		// Mode 2 creates a mask only when the photo has green clothes: photo(true) gets one,
		// photo(false) gets null.
		c = chroma();
		c.setForegroundMask(2);
		c.setChromaKeyMap(4);
		c.merge(src, bgd, null).flush();
		assertNotNull(c.getMask());
		pxImage plain = photo(false);
		c = chroma();
		c.setForegroundMask(2);
		c.setChromaKeyMap(4);
		c.merge(plain, bgd, null).flush();
		assertNull(c.getMask());
		plain.flush();
		src.flush();
		bgd.flush();
	}

	@Test
	public void starChromaMerge() throws Exception {
		pxImage src = photo(true), bgd = background();
		Chroma c = chroma();
		// Choosing merge algorithm 1 also switches the key map to 3.
		assertTrue(c.setMergeAlgo(1));
		assertEquals(1, c.getMergeAlgo());
		assertEquals(3, c.getChromaKeyMap());
		c.setForegroundMask(4);
		c.setCreateAlteredImage(true);
		pxImage mix = c.merge(src, bgd, null);
		assertTrue(isBlue(mix, BG));
		assertTrue(TestImages.near(at(mix, BODY), 200, 40, 40, 3));
		// This mask has one byte per pixel. 255 marks green inside the subject, as at the patch;
		// plain body and screen are 0.
		pxImage mask = c.getMask();
		assertEquals(1, mask.getNChannels());
		assertEquals(255, maskValue(mask, PATCH), "green inside the subject");
		assertEquals(0, maskValue(mask, BG));
		assertEquals(0, maskValue(mask, BODY));
		// another Chroma ending leaves the shared engine to this one
		new Chroma().destroy();
		pxImage altered = c.getAlteredGreenImage();
		// The altered green image is half the source width, 150 of 300.
		assertEquals(150, altered.getWidth());
		altered.flush();

		// given as the caller's mask, it keeps the patch whole, with its green
		c.setCreateAlteredImage(false);
		// Handed back as the caller's mask, the one-channel result keeps the patch's own green.
		// With altered output off, no altered image remains.
		pxImage kept = c.merge(src, bgd, mask);
		assertTrue(TestImages.near(at(kept, PATCH), 45, 175, 65, 2));
		assertNull(c.getAlteredGreenImage());
		kept.flush();
		mix.flush();
		mask.flush();
		src.flush();
		bgd.flush();
	}

	static int maskValue(pxImage mask, int[] p) {
		// Reads the byte at y * width + x, one channel per pixel.
		return pxImageIO.getImageBuffer(mask)[p[1] * mask.getWidth() + p[0]] & 0xff;
	}

	/** the cube and the face classifier are read from classes in a folder with a space, and from a jar */
	@Test
	public void cubeAndClassifierAreFoundWhereverTheClassesLie() throws Exception {
		// The compiled classes are copied into a folder whose path holds a space, and packed into
		// a jar with the JDK jar tool. Check.java is then launched as a single source file against
		// each class path.
		Path classes = Path.of(Chroma.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Path spaced = dir.toPath().resolve("my install/classes");
		Files.createDirectories(spaced.getParent());
		try (Stream<Path> files = Files.walk(classes)) {
			for (Path f : (Iterable<Path>) files::iterator)
				Files.copy(f, spaced.resolve(classes.relativize(f).toString()));
		}
		String bin = System.getProperty("java.home") + "/bin/";
		Path jar = spaced.resolveSibling("ips.jar");
		assertEquals(0, new ProcessBuilder(bin + "jar", "cf", jar.toString(), "-C", classes.toString(), ".").start().waitFor());
		Path check = dir.toPath().resolve("Check.java");
		Files.writeString(check, "public class Check { public static void main(String[] a) {"
				+ " com.veldario.ips.chroma.Chroma c = new com.veldario.ips.chroma.Chroma(); c.setMergeAlgo(1);"
				+ " System.out.println(\"algo \" + c.getMergeAlgo() + \" faces \" + new com.veldario.ips.featureDetection.FaceDetection()"
				+ ".detect(evvazo.pxImageIO.decode(a[0])).length); } }");
		String img = TestImages.write(TestImages.halves(60, 40), dir, "p.png").getPath();
		for (Path cp : new Path[] {spaced, jar}) {
			String out = ChromaKeyTest.run(new String[] {bin + "java", "-Djava.library.path=" + System.getProperty("java.library.path"),
					"-cp", cp.toString(), check.toString(), img});
			// algo 1 shows the cube was found, since without it getMergeAlgo gives 0 as the next
			// test shows. faces 0 shows the classifier loaded and ran on the two-colour picture.
			assertTrue(out.contains("algo 1 faces 0"), out);
		}
	}

	@Test
	public void missingCubeFallsBackToSingleChroma() throws Exception {
		// The cube is moved aside on disk, which needs the classes to lie in a folder; finally
		// moves it back so later tests still find it.
		File cube = new File(Chroma.class.getResource("greenProbability.cube").toURI());
		File moved = new File(cube.getPath() + ".moved");
		assertTrue(cube.renameTo(moved));
		try {
			Chroma c = chroma();
			// The call still reports success, but the merge algorithm stays 0 and the key map
			// becomes 2.
			assertTrue(c.setMergeAlgo(1));
			assertEquals(0, c.getMergeAlgo());
			assertEquals(2, c.getChromaKeyMap());
		} finally {
			assertTrue(moved.renameTo(cube));
		}
	}

	@Test
	public void setParametersReadsItsKeys() {
		Hashtable<String, String> h = new Hashtable<String, String>();
		h.put("adaptive_factor", "0.25");
		// x3 is not a number: its parse error is printed, and that key alone is skipped.
		h.put("desaturate", "x3");
		h.put("chroma_key_map", "6");
		h.put("merge_algo", "1");
		// Keys given with an empty value switch their flags on.
		h.put("show_target", "");
		h.put("smooth_background", "");
		h.put("foreground_mask", "5");
		h.put("altered_green_image", "");
		Chroma c = chroma();
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out));
		try {
			c.setParameters(h);
		} finally {
			System.setOut(old);
		}
		assertTrue(out.toString().contains("For input string: \"x3\""), out.toString());
		// 1 is the value desaturationAlgo keeps when the bad key is skipped.
		assertEquals(1, c._options.desaturationAlgo, "bad number skipped");
		assertEquals(0.25f, c._options.fAdaptiveFactor);
		assertEquals(1, c.getMergeAlgo());
		// merge_algo 1 overrides chroma_key_map 6 with its own map 3.
		assertEquals(3, c.getChromaKeyMap(), "merge algorithm 1 sets its key map");
		assertTrue(c._options.bShowTarget && c._options.useSmoothBgd && c._options.srcKoDiffImageGen);
		assertFalse(c._options.useReduceAlphaOnGrey);
		assertEquals(5, c.getForegroundMask());
		// foreground_mask 5 also turns on the use of the created mask.
		assertTrue(c._options.useCreatedMask);
	}

	@Test
	public void alphaRampsWithTheDistanceToTheKey() {
		// Options is an inner class, so it needs an enclosing Chroma instance.
		Chroma.Options o = new Chroma().new Options();
		// a row of colours from the key green to red over a blue background
		int n = 64;
		BufferedImage src = new BufferedImage(n, 1, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < n; x++) {
			// Red rises by 3 and green falls by 2 per pixel, from the key (40, 180, 60) at x 0 to
			// (229, 54, 60) at x 63.
			int r = 40 + x * 3, g = 180 - x * 2;
			src.setRGB(x, 0, (r << 16) | (g << 8) | 60);
		}
		BufferedImage bgd = new BufferedImage(n, 1, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < n; x++) bgd.setRGB(x, 0, 0x0000ff);
		// The key is a single 1 x 1 pixel in [channel][x][y] planes, converted to LAB.
		float[][][] key = ChromaKey.ConvertRGBtoLAB(new float[][][] {{{40}}, {{180}}, {{60}}}, false);
		o.desaturationAlgo = 0;
		BufferedImage out = new MergeWithDesat(new Debug36pix()).merge(src, bgd, null, key, 0f, o);
		assertEquals(0x0000ff, out.getRGB(0, 0) & 0xffffff, "the key itself is background");
		assertEquals(src.getRGB(n - 1, 0), out.getRGB(n - 1, 0), "far from the key: the source");
		int last = -1;
		boolean partial = false;
		for (int x = 0; x < n; x++) {
			// The background is pure blue 255 and the source blue is 60, so a blue strictly
			// between them means a partial alpha.
			int blue = out.getRGB(x, 0) & 0xff;
			partial |= blue > 60 && blue < 255;
			// Source red rises along the row and so does alpha, so output red must never fall.
			int red = (out.getRGB(x, 0) >> 16) & 0xff;
			assertTrue(red >= last, "alpha grows with the distance");
			last = red;
		}
		assertTrue(partial, "a ramp between");

		// a mask keeps the key-coloured pixel
		float[][] mask = new float[n][1];
		mask[0][0] = 255;
		out = new MergeWithDesat(new Debug36pix()).merge(src, bgd, mask, key, 0f, o);
		assertEquals(src.getRGB(0, 0), out.getRGB(0, 0));
	}
}
