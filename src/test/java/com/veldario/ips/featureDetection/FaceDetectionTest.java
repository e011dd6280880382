package com.veldario.ips.featureDetection;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.veldario.ips.geom.Face;
import com.veldario.ips.image.pxImage;

import evvazo.pxImageIO;
import evvazo.pxImageTools;

/**
 * Face detection on Debian's opencv-doc photo (Messi's face is at about 225, 92, 40 x 40), and the
 * head box of a silhouette mask (1 = background, 0 = subject).
 */
public class FaceDetectionTest {
	static final String PHOTO = "/usr/share/doc/opencv-doc/examples/data/messi5.jpg";

	/**
	 * Each call decodes the whole photo again before cropping, and callers flush what it returns.
	 */
	static pxImage photo(int x, int y, int w, int h) {
		return pxImageTools.crop(pxImageIO.decode(PHOTO), new pxImage(), x, y, w, h);
	}

	/** planes R, G, B indexed [plane][x][y] of a byte image. */
	static float[][][] planes(pxImage img) {
		// This assumes at least three channels per pixel.
		int w = img.getWidth(), h = img.getHeight(), n = img.getNChannels();
		byte[] b = pxImageIO.getImageBuffer(img);
		float[][][] p = new float[3][w][h];
		for (int x = 0; x < w; x++)
			for (int y = 0; y < h; y++)
				for (int c = 0; c < 3; c++)
					p[c][x][y] = b[(y * w + x) * n + 2 - c] & 0xff;
		return p;
	}

	static void assertFace(Face f, int x, int y, int size) {
		assertEquals(x, f.getX(), 3);
		assertEquals(y, f.getY(), 3);
		assertEquals(size, f.getWidth(), 3);
		assertEquals(f.getWidth(), f.getHeight());
		// More than three overlapping hits are needed, so a single weak detection does not pass.
		assertTrue(f.getDetectionCount() > 3, "count " + f.getDetectionCount());
	}

	static void assertNear(int[] expected, int[] roi, int tolerance) {
		for (int i = 0; i < 4; i++)
			assertEquals(expected[i], roi[i], tolerance, Arrays.toString(roi));
	}

	/** all background, with the given boxes {x, y, w, h} of subject. */
	static byte[][] mask(int w, int h, int[]... boxes) {
		// The mask is indexed [x][y], the same way as the planes above.
		byte[][] m = new byte[w][h];
		for (byte[] col : m)
			Arrays.fill(col, (byte) 1);
		for (int[] r : boxes)
			for (int x = r[0]; x < r[0] + r[2]; x++)
				for (int y = r[1]; y < r[1] + r[3]; y++)
					m[x][y] = 0;
		return m;
	}

	@Test
	public void detectFindsTheFaceAndNoneOnThePitch() {
		pxImage img = photo(140, 40, 160, 160);
		FaceDetection fd = new FaceDetection();
		Face[] faces = fd.detect(img);
		assertEquals(1, faces.length);
		// The face at 86, 52 in the crop taken at 140, 40 is at about 226, 92 in the whole photo.
		assertFace(faces[0], 86, 52, 39);
		faces = fd.detect(img, true);
		assertEquals(1, faces.length);
		assertFace(faces[0], 86, 52, 39);
		assertFace(fd.detectSingleFace(img), 86, 52, 39);

		// preprocessing a grey image finds the same face and leaves the image as it was
		pxImage grey = pxImageTools.discardChannels(img, new pxImage(), new boolean[] {true, false, true});
		byte[] before = pxImageIO.getImageBuffer(grey);
		faces = fd.detect(grey, true);
		assertEquals(1, faces.length);
		assertFace(faces[0], 86, 52, 39);
		assertArrayEquals(before, pxImageIO.getImageBuffer(grey));
		grey.flush();

		pxImage pitch = photo(0, 250, 200, 92);
		assertEquals(0, fd.detect(pitch).length);
		assertNull(fd.detectSingleFace(pitch));
		img.flush();
		pitch.flush();
	}

	@Test
	public void settingsBoundTheFaceSizeByTheSmallerSide() {
		FaceDetection fd = new FaceDetection();
		// The fifth value is a share of the smaller side. At 0.3 of the 160-px crop the smallest
		// face is 48 px, larger than the 39-px face, so nothing is found.
		fd.settings(1.05f, 0.5f, 1.5f, 3, 0.1f, 0.8f);
		pxImage whole = pxImageIO.decode(PHOTO);
		assertFace(fd.detectSingleFace(whole), 224, 92, 41);
		pxImage img = photo(140, 40, 160, 160);
		fd.settings(1.05f, 0.5f, 1.5f, 3, 0.3f, 0.8f);
		assertEquals(0, fd.detect(img).length);
		whole.flush();
		img.flush();
	}

	@Test
	public void haarRoiFramesTheFace() {
		pxImage img = photo(140, 40, 160, 160);
		int[] roi = new int[4];
		assertTrue(FeaturesDetection.DetectFaceUsingHaar(planes(img), roi));
		// twice the face width around it, from half a face above to three quarters down the face
		assertNear(new int[] {66, 32, 78, 49}, roi, 3);
		img.flush();

		// no face on the pitch: no roi and no success
		pxImage pitch = photo(0, 250, 200, 92);
		assertFalse(FeaturesDetection.DetectFaceUsingHaar(planes(pitch), new int[4]));
		pitch.flush();
	}

	@Test
	public void haarRoiIsClippedAtThePictureEdges() {
		pxImage img = photo(216, 82, 70, 120);
		Face f = new FaceDetection().detect(img)[0];
		int[] roi = new int[4];
		assertTrue(FeaturesDetection.DetectFaceUsingHaar(planes(img), roi));
		// The crop starts about 10 px before the face, so the box's left and top clamp to 0 and
		// its width to the 70-px picture.
		assertArrayEquals(new int[] {0, 0, 70, (int) (f.getY() + (int) (f.getHeight() * 0.75f))}, roi);
		img.flush();
	}

	@Test
	public void backgroundMaskGivesTheHeadBox() {
		byte[][] m = mask(200, 200, new int[] {92, 80, 16, 15}, new int[] {40, 95, 120, 105});
		for (int x = 0; x < 200; x++)
			for (int y = 0; y < 200; y++)
				if ((x - 100) * (x - 100) + (y - 60) * (y - 60) < 400)
					m[x][y] = 0;
		int[] roi = new int[4];
		assertTrue(FeaturesDetection.DetectFaceFromBackgroundMask(m, roi, 0.1f));
		// The head circle spans columns 81 to 119, a width of 38. The 5-row walk stops at depth 20
		// (more than 19), and 20 * 1.8 gives the height 36.
		assertNear(new int[] {81, 41, 38, 36}, roi, 2);
		// A mask that is all background holds no subject, so no box is returned.
		assertFalse(FeaturesDetection.DetectFaceFromBackgroundMask(mask(200, 200), roi, 0.1f));
	}

	@Test
	public void headWalkStopsPastHalfTheWidthThenReachesOnFourFifths() {
		// head 30 x 60 on shoulders, width counted as last minus first column (29): steps of 5 rows
		// stop at depth 15 (> 29 / 2), which then reaches on to 15 * 1.8
		byte[][] m = mask(200, 200, new int[] {85, 40, 30, 60}, new int[] {40, 100, 120, 100});
		int[] roi = new int[4];
		assertTrue(FeaturesDetection.DetectFaceFromBackgroundMask(m, roi, 0.1f));
		assertArrayEquals(new int[] {86, 40, 29, 27}, roi);
	}

	@Test
	public void headWalkIgnoresTheSubjectOutsideTheMargins() {
		// a raised arm at the left edge, higher than the head, lies outside the 10 % margin
		byte[][] m = mask(200, 200, new int[] {85, 40, 30, 60}, new int[] {0, 100, 200, 100}, new int[] {0, 10, 15, 90});
		int[] roi = new int[4];
		assertTrue(FeaturesDetection.DetectFaceFromBackgroundMask(m, roi, 0.1f));
		assertArrayEquals(new int[] {86, 40, 29, 27}, roi);
	}
}
