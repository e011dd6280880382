/*
 * Tests ChromaKey on the synthetic green-screen picture. One test runs its main in a child JVM on
 * a folder and checks the printed log. Another checks that every key-map algorithm gives a map
 * whose cells under the subject still lie near the background green in LAB. The rest check the
 * background map, alpha mask, green-clothes flag and debug images. getBgdMap and hasGreenClothes
 * only give results after getMap, so the tests call getMap first. The run helper is also used by
 * ChromaTest for its child processes.
 */
package com.veldario.ips.chroma;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.veldario.ips.TestImages;
import com.veldario.ips.color.ColorSpaceFloat;
import com.veldario.ips.geom.Rectangle;

public class ChromaKeyTest {
	/**
	 * With greenScreen's fractions, this 160 x 200 picture has the body at x 48..111, y 90..199
	 * and the head oval in x 64..95, y 30..93. So (10, 100) is screen, (80, 150) is body and (80,
	 * 60) is head.
	 */
	static final BufferedImage PHOTO = TestImages.greenScreen(160, 200, false);
	/**
	 * The target starts at (20, 20), a point of the noisy screen well left of and above the
	 * subject.
	 */
	static final Rectangle TARGET = new Rectangle(20, 20, 10, 10);

	@TempDir
	File dir;

	/** LAB distance of a map cell to the background green (40, 180, 60) */
	static float distanceToGreen(float[][][] lab, int x, int y) {
		// A fresh converter is made and initialized on every call, before toLAB gives the LAB of
		// the key green. The map is read as [channel][x][y].
		ColorSpaceFloat cs = new ColorSpaceFloat();
		cs.initialize();
		cs.toLAB(40, 180, 60);
		float dl = lab[0][x][y] - cs.getLlab(), da = lab[1][x][y] - cs.getAlab(), db = lab[2][x][y] - cs.getBlab();
		return (float) Math.sqrt(dl * dl + da * da + db * db);
	}

	@Test
	public void programMapsEveryJpgOfAFolder() throws Exception {
		TestImages.write(TestImages.greenScreen(300, 400, false), dir, "one.jpg");
		TestImages.write(TestImages.greenScreen(400, 300, true), dir, "two.JPG");
		TestImages.write(PHOTO, dir, "skipped.png");
		// The child JVM gets the same library path and class path, so the native code and classes
		// load as in this test; its single argument is the folder.
		String java = System.getProperty("java.home") + "/bin/java";
		String[] cmd = {java, "-Djava.library.path=" + System.getProperty("java.library.path"),
				"-cp", System.getProperty("java.class.path"), ChromaKey.class.getName(), dir.getPath()};
		String out = run(cmd);
		assertTrue(out.contains("Doing image 'one.jpg'") && out.contains("Doing image 'two.JPG'"), out);
		assertFalse(out.contains("skipped.png"), out);
		// Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts the
		// occurrences: one per JPG, two in all.
		assertEquals(2, out.split("using HYBRID", -1).length - 1, out);

		// The same command without the folder argument must print the usage line and still exit
		// with 0, since run asserts a zero exit.
		out = run(new String[] {cmd[0], cmd[1], cmd[2], cmd[3], cmd[4]});
		assertTrue(out.contains("Please specify directory name."), out);
	}

	static String run(String[] cmd) throws Exception {
		// Merging stderr into stdout puts every message in the checked text. All output is read
		// before waitFor, so the child cannot stall on a full pipe.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue(), out);
		return out;
	}

	@Test
	public void everyAlgorithmMapsTheBackgroundUnderTheSubject() {
		// Each algorithm id gets a fresh ChromaKey with factor 1.0 and its own Debug36pix.
		for (int algo : new int[] {1, 2, 3, 4, 6, 0}) {
			float[][][] map = new ChromaKey(PHOTO, 1.0f, algo, TARGET, new Debug36pix()).getMap();
			assertEquals(160, map[0].length);
			assertEquals(200, map[0][0].length);
			// The map estimates the background colour everywhere, so cells under the body and head
			// must still be within 6 LAB units of the key green.
			assertTrue(distanceToGreen(map, 10, 100) < 6, "background, algo " + algo);
			assertTrue(distanceToGreen(map, 80, 150) < 6, "under the body, algo " + algo);
			assertTrue(distanceToGreen(map, 80, 60) < 6, "under the head, algo " + algo);
		}
	}

	@Test
	public void backgroundMapAlphaMaskAndGreenClothes() throws Exception {
		ChromaKey ck = new ChromaKey(PHOTO, 1.0f, 4, TARGET, new Debug36pix());
		// No background map exists until getMap has run.
		assertNull(ck.getBgdMap());
		ck.getMap();
		byte[][] bgd = ck.getBgdMap();
		// The background map is indexed [x][y] and holds 1 for screen and 0 for subject.
		assertEquals(1, bgd[10][100]);
		assertEquals(0, bgd[80][150]);
		assertEquals(0, bgd[80][60]);
		// getSubSrc keeps the source planes; plane 0 at a body cell is the red 200 of the body
		// colour (200, 40, 40).
		assertEquals(200f, ck.getSubSrc()[0][80][150]);
		assertFalse(ck.hasGreenClothes());

		// Plane 3 is alpha: 255 on body and head, 0 on the screen, including the top-right cell
		// (150, 20). Plane 1 keeps the body's green of 40.
		float[][][] alpha = ck.getAlphaMask();
		assertEquals(4, alpha.length);
		assertEquals(255f, alpha[3][80][150]);
		assertEquals(255f, alpha[3][80][60]);
		assertEquals(0f, alpha[3][10][100]);
		assertEquals(0f, alpha[3][150][20]);
		assertEquals(40f, alpha[1][80][150]);

		ChromaKey green = new ChromaKey(TestImages.greenScreen(160, 200, true), 1.0f, 4, TARGET, new Debug36pix());
		// Calling hasGreenClothes before getMap prints a message and returns false. Stdout is
		// captured to check that message and restored in finally, even if the assertion fails.
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out));
		try {
			assertFalse(green.hasGreenClothes());
		} finally {
			System.setOut(old);
		}
		assertTrue(out.toString().contains("should only be called after the segmentation has been done"));
		green.getMap();
		assertTrue(green.hasGreenClothes());
		// The green patch spans x 67..91, y 120..159 at this size, so (80, 140) lies on it and
		// must still be opaque.
		assertEquals(255f, green.getAlphaMask()[3][80][140], "the green patch belongs to the subject");
	}

	@Test
	public void debugImagesAreWritten() throws Exception {
		Debug36pix debug = new Debug36pix();
		// Each save flag is switched on. The path gives the prefix from which the file names _SRC,
		// _ALPHA and the bare one are built.
		debug.ChromaKey.saveDebugImages = true;
		debug.ChromaKey.save_src = true;
		debug.ChromaKey.save_mask = true;
		debug.ChromaKey.save_chroma = true;
		debug.ChromaKey.save_alphamask = true;
		debug.ChromaKey.path = new File(dir, "ck").getPath();
		ChromaKey ck = new ChromaKey(PHOTO, 1.0f, 4, TARGET, debug);
		ck.getMap();
		ck.getAlphaMask();
		File[] files = dir.listFiles();
		// Every file written into the temp folder must be an image ImageIO can read, at the source
		// width of 160.
		assertTrue(files.length >= 3);
		for (File f : files) {
			BufferedImage bi = ImageIO.read(f);
			assertNotNull(bi, f.getName());
			assertEquals(160, bi.getWidth(), f.getName());
		}
		assertTrue(new File(dir, "ck_SRC.BMP").isFile());
		assertTrue(new File(dir, "ck_ALPHA.BMP").isFile());
		assertTrue(new File(dir, "ck.BMP").isFile());
	}
}
