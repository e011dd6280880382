/*
 * Drives the PixImage crop from tables of string parameters, on a 600 x 800 green-screen photo and
 * a 500 x 700 two-coloured background that are written to a temporary directory before each test.
 * The tests check the geometry PixImage derives from a table, the pixels PixImage.applyCrop
 * produces with and without a pooled background, the foreground mask modes, and a separate JVM
 * running the keying example. A photo stored on its side is described as 800 x 600 with srcRotate
 * 1, and lyingPhoto supplies it in that shape so its pixel size agrees with the table.
 */
package com.veldario.ips.image;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.veldario.exceptions.NoCropParamsException;
import com.veldario.exceptions.NoTargetException;
import com.veldario.ips.TestImages;
import com.veldario.ips.chroma.Chroma;
import com.veldario.ips.geom.CanvasTools;
import com.veldario.ips.geom.Rectangle;
import com.veldario.ips.server.ImagePool;

import evvazo.pxImageIO;

public class PixImageTest {
	/**
	 * The 300 x 400 output rectangle most crops are cut to, the same size as canvasWidth and
	 * canvasHeight in params.
	 */
	static final Rectangle CANVAS = new Rectangle(0, 0, 300, 400);

	@TempDir
	File dir;
	/**
	 * Set by pictures before each test; its path is strPathIn in every table, and mask files are
	 * written beside it.
	 */
	File photo;

	@BeforeEach
	public void pictures() throws Exception {
		photo = TestImages.write(TestImages.greenScreen(600, 800, true), dir, "photo.png");
		File backgrounds = new File(dir, "backgrounds");
		backgrounds.mkdir();
		TestImages.write(TestImages.halves(500, 700), backgrounds, "3.png");
		// Points the background pool at this directory; the tests pick its 3.png with
		// background_id 3 and then find the red and blue halves on the canvas.
		System.setProperty(ImagePool.BACKGROUND_DIR_PROPERTY, backgrounds.getPath());
	}

	/**
	 * Every value is a string; srcWidth and srcHeight must equal the pixel size of the image
	 * handed to applyCrop (see the mismatch case). The defaults are zoom 1, no pan, offset 0.5, a
	 * target at 0.1 of each side and an upright 300 x 400 canvas.
	 */
	Hashtable<String, String> params(int width, int height, int rotate) {
		Hashtable<String, String> h = new Hashtable<String, String>();
		h.put("student_id", "7");
		h.put("image_id", "11");
		h.put("srcWidth", Integer.toString(width));
		h.put("srcHeight", Integer.toString(height));
		h.put("srcRotate", Integer.toString(rotate));
		h.put("targetX", "0.1");
		h.put("targetY", "0.1");
		h.put("crpZoom", "1");
		h.put("crpPanX", "0");
		h.put("crpPanY", "0");
		h.put("crpOffset", "0.5");
		h.put("canvasWidth", "300");
		h.put("canvasHeight", "400");
		h.put("perpendicularCanvas", "false");
		h.put("strPathIn", photo.getPath());
		h.put("strPathOut", new File(dir, "out.jpg").getPath());
		return h;
	}

	static boolean isBlue(pxImage img, int x, int y) {
		return TestImages.near(TestImages.rgb(img, x, y), 0, 0, 255, 3);
	}

	/**
	 * Looser than isBlue: it asks only for blue over 180 and green under 40, and does not check
	 * red.
	 */
	static boolean isMostlyBlue(pxImage img, int x, int y) {
		int[] c = TestImages.rgb(img, x, y);
		return c[2] > 180 && c[1] < 40;
	}

	static boolean isRed(pxImage img, int x, int y) {
		return TestImages.near(TestImages.rgb(img, x, y), 255, 0, 0, 3);
	}

	@Test
	public void cropParametersGiveTheGeometry() throws Exception {
		Hashtable<String, String> h = params(600, 800, 0);
		h.put("crpZoom", "2");
		h.put("crpPanX", "0.1");
		PixImage p = new PixImage(h);
		assertEquals(7, p.getStudent_id());
		assertEquals(11, p.getImage_id());
		assertEquals(300, p.getCanvasWidth());
		assertEquals(400, p.getCanvasHeight());
		assertEquals(0.5f, p.getFillinZoom());
		assertEquals(600, p.getImgWidth());
		assertEquals(800, p.getImgHeight());
		assertEquals(-300 + 40, p.getImgTopLeftX(), "centred, then panned by 0.1 of the pan length");
		// The clip spans 300 x 400 source pixels (410 - 110 and 600 - 200), which is the canvas
		// size divided by fillinZoom 0.5 times crpZoom 2; with crpPanY 0 it stays centred
		// vertically at (800 - 400) / 2 = 200.
		assertEquals(110, p.getClipTopLeftX());
		assertEquals(200, p.getClipTopLeftY());
		assertEquals(410, p.getClipBottomRightX());
		assertEquals(600, p.getClipBottomRightY());
		assertEquals(0, p.getCanvasOrientation());
		Rectangle t = p.getImgTarget();
		// The target x and y are targetX and targetY times the source sides: 0.1 * 600 = 60 and
		// 0.1 * 800 = 80.
		assertArrayEquals(new int[] {60, 80, 30, 30}, new int[] {t.getX(), t.getY(), t.getWidth(), t.getHeight()});
		t = p.getCanvasTarget();
		assertArrayEquals(new int[] {0, 0}, new int[] {t.getX(), t.getY()});

		// a quarter turn swaps the sides; a perpendicular canvas lies across the photo
		p = new PixImage(params(800, 600, 1));
		// 800 x 600 with srcRotate 1 stands 600 wide, so the canvas keeps its upright 300 width.
		assertEquals(600, p.getSrcRotatedWidth());
		assertEquals(300, p.getCanvasWidth());
		h = params(600, 800, 0);
		h.put("perpendicularCanvas", "true");
		p = new PixImage(h);
		assertEquals(400, p.getCanvasWidth());
		assertEquals(300, p.getCanvasHeight());
		assertEquals(1, p.getCanvasOrientation());
		assertEquals(400, p.getClipBottomRightX() - p.getClipTopLeftX());

		// A null table is refused with NoCropParamsException.
		assertThrows(NoCropParamsException.class, () -> new PixImage((Hashtable) null));
	}

	@Test
	public void cropWithoutBackground() throws Exception {
		// lyingPhoto is 800 x 600, matching params(800, 600, 1); there is no background_id, so the
		// crop is only cut and scaled onto the canvas.
		pxImage out = PixImage.applyCrop(CANVAS, params(800, 600, 1), new Chroma(), lyingPhoto());
		assertEquals(300, out.getWidth());
		assertEquals(400, out.getHeight());
		assertTrue(TestImages.near(TestImages.rgb(out, 150, 350), 200, 40, 40, 8), "the body stands at the bottom");
		out.flush();

		// built from its values and cut for a smaller canvas, as from the table
		PixImage values = new PixImage(7, 11, photo.getPath(), new File(dir, "out.jpg").getPath(), 0, 1f, 0f, 0f,
				false, false, false, false, false, 800, 600, 1, false, 300, 400, 0.1f, 0.1f, 0.5f);
		// values holds the same settings as params(800, 600, 1) in constructor order, so both
		// paths must give identical bytes on the 150 x 200 canvas.
		Rectangle small = new Rectangle(0, 0, 150, 200);
		out = PixImage.applyCrop(small, values, new Chroma(), lyingPhoto());
		pxImage fromTable = PixImage.applyCrop(small, params(800, 600, 1), new Chroma(), lyingPhoto());
		assertEquals(150, out.getWidth());
		assertArrayEquals(pxImageIO.getImageBuffer(fromTable), pxImageIO.getImageBuffer(out));
		out.flush();
		fromTable.flush();

		// The decoded photo is 600 x 800, so a table that claims 640 x 800 is rejected with the
		// message checked below.
		pxImage wrong = pxImageIO.decode(photo.getPath());
		Exception e = assertThrows(Exception.class, () -> PixImage.applyCrop(CANVAS, params(640, 800, 0), new Chroma(), wrong));
		assertEquals("Source image size does not match database.", e.getMessage());
		// A zero-sized canvas rectangle raises NoCropParamsException even though the table and the
		// image agree.
		assertThrows(NoCropParamsException.class, () -> PixImage.applyCrop(new Rectangle(0, 0, 0, 0), params(600, 800, 0), new Chroma(), wrong));
		wrong.flush();
	}

	@Test
	public void cropKeysOntoThePooledBackground() throws Exception {
		// Both keying engines must pass the same pixel checks.
		for (String engine : new String[] {"0", "1"}) {
			Hashtable<String, String> h = params(600, 800, 0);
			h.put("background_id", "3");
			h.put("gs_engine", engine);
			pxImage out = PixImage.applyCrop(CANVAS, h, new Chroma(), pxImageIO.decode(photo.getPath()));
			assertEquals(300, out.getWidth());
			// The canvas edges at x 10 and 290 show the red and blue halves of 3.png where the
			// green screen was.
			assertTrue(isRed(out, 10, 200) && isBlue(out, 290, 200), "background, engine " + engine);
			assertTrue(TestImages.near(TestImages.rgb(out, 150, 350), 200, 40, 40, 8), "subject, engine " + engine);
			assertTrue(isMostlyBlue(out, 150, 280), "green clothes without a mask, engine " + engine);
			out.flush();
		}
		Hashtable<String, String> h = params(600, 800, 0);
		h.put("background_id", "3");
		h.put("targetX", "0");
		pxImage src = pxImageIO.decode(photo.getPath());
		// With a background set, a targetX of 0 makes the crop throw NoTargetException.
		assertThrows(NoTargetException.class, () -> PixImage.applyCrop(CANVAS, h, new Chroma(), src));
	}

	@Test
	public void foregroundMasksAreWrittenAndRead() throws Exception {
		// the photo is stored lying on its side (srcRotate 1), cropped at zoom 1.5
		Hashtable<String, String> h = params(800, 600, 1);
		h.put("background_id", "3");
		h.put("crpZoom", "1.5");

		// mode 1 without a mask file: the green clothes go
		h.put("foreground_mask", "1");
		pxImage out = PixImage.applyCrop(CANVAS, h, new Chroma(), lyingPhoto());
		assertTrue(isMostlyBlue(out, 150, 280));
		out.flush();

		// mode 4 writes the mask beside the source, at its size, turned back to its orientation
		h.put("foreground_mask", "4");
		pxImage created = PixImage.applyCrop(CANVAS, h, new Chroma(), lyingPhoto());
		assertFalse(isMostlyBlue(created, 150, 280), "the created mask keeps the green clothes");
		// The mask lies beside photo.png, at the stored 800 x 600 size, and it carries the source
		// name and rotation as text.
		File mask = new File(dir, "photo_mask.png");
		BufferedImage png = ImageIO.read(mask);
		assertEquals(800, png.getWidth());
		assertEquals(600, png.getHeight());
		// ISO-8859-1 maps each byte to one char, so the PNG's text can be searched as a string.
		assertTrue(new String(Files.readAllBytes(mask.toPath()), "ISO-8859-1").contains("source=photo.png;rotate=1"));
		// Deleting it first shows that mode 5 writes the file anew.
		assertTrue(mask.delete());
		h.put("foreground_mask", "5");
		PixImage.applyCrop(CANVAS, h, new Chroma(), lyingPhoto()).flush();
		assertTrue(mask.isFile(), "mode 5 writes it too");

		// mode 3 reads it and keys exactly as mode 4 did
		h.put("foreground_mask", "3");
		out = PixImage.applyCrop(CANVAS, h, new Chroma(), lyingPhoto());
		// Reading the mask written above must reproduce the output of mode 4 byte for byte.
		assertArrayEquals(pxImageIO.getImageBuffer(created), pxImageIO.getImageBuffer(out));
		assertTrue(isRed(out, 10, 200) && isBlue(out, 290, 200));
		out.flush();
		created.flush();
	}

	/** the photo lying on its side: a clockwise quarter turn stands it up */
	pxImage lyingPhoto() {
		// ROTATE_270 turns the 600 x 800 photo into 800 x 600, the size that the srcRotate 1
		// tables give.
		return CanvasTools.transpose(pxImageIO.decode(photo.getPath()), CanvasTools.ROTATE_270);
	}

	@Test
	public void readmeExample() throws Exception {
		String java = System.getProperty("java.home") + "/bin/java";
		File result = new File(dir, "result.jpg");
		File backgrounds = new File(dir, "backgrounds");
		TestImages.write(TestImages.halves(500, 700), backgrounds, "1.jpg");
		// Runs the example source file in a new JVM with this test's class path and native library
		// path; stderr is merged so that any failure text reaches the assertion message.
		Process p = new ProcessBuilder(java, "-Djava.library.path=" + System.getProperty("java.library.path"),
				"-cp", System.getProperty("java.class.path"), "examples/KeyingExample.java",
				photo.getPath(), backgrounds.getPath(), result.getPath()).redirectErrorStream(true).start();
		// The output is read to its end before waitFor, so the child cannot stall on a full pipe.
		String out = new String(p.getInputStream().readAllBytes());
		assertTrue(p.waitFor(120, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue(), out);
		assertFalse(out.contains("garbage collector"), out);
		BufferedImage bi = ImageIO.read(result);
		assertEquals(300, bi.getWidth());
		assertEquals(400, bi.getHeight());
		int c = bi.getRGB(10, 200);
		// Red must be over 200, and the low 16 bits under 0x3030 hold green to at most 0x30.
		assertTrue(((c >> 16) & 0xff) > 200 && (c & 0xffff) < 0x3030, "the red half of the background");
	}
}
