/*
 * Unit checks of the helper routines behind the chroma key. They cover region labelling and hole
 * filling in BlobAnalysis, line and plane fits in LinearAlgebra, and ImageTools filters that must
 * read bytes as unsigned and stay inside their windows. They also cover background growing with no
 * debug object, and, through ChromaKey, an alpha ramp over a blurred edge. Each test builds small
 * arrays with known answers, so each expected value can be traced by hand.
 */
package com.veldario.ips.chroma;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;

import org.junit.jupiter.api.Test;

import com.veldario.ips.TestImages;
import com.veldario.ips.geom.Rectangle;

public class ChromaRulesTest {

	@Test
	public void regionsAreLabelledAndTheirHolesFilled() {
		// The array is indexed [x][y]. The 5 x 5 block at 1..5 loses its centre (3, 3), leaving a
		// ring of 24 pixels.
		byte[][] img = new byte[12][10];
		for (int x = 1; x < 6; x++)
			for (int y = 1; y < 6; y++)
				img[x][y] = (byte) ((x == 3 && y == 3) ? 0 : 1);   // a ring round one hole
		img[9][8] = 1;                                             // a single pixel
		img[10][9] = 1;                                            // touching it diagonally
		int[][] labels = new int[12][10];
		int[] count = new int[1];
		// The last argument is the minimum region size, here 0. count[0] receives the number of
		// regions, and the regions array is indexed by the label written into labels.
		BlobAnalysis.Region[] regions = BlobAnalysis.FindRegions(img, labels, count, 0);
		assertEquals(2, count[0]);
		// The diagonal neighbour shares the label, so diagonal contact joins regions; that is why
		// the count is 2, not 3.
		assertEquals(labels[9][8], labels[10][9]);
		BlobAnalysis.Region ring = regions[labels[1][1]];
		assertEquals(24, ring.size);
		// The ring spans 1 to 5 on both axes. Image and FilledImage are in ROI-local coordinates,
		// so [2][2] is the hole at (3, 3): empty in Image and set in FilledImage.
		assertArrayEquals(new int[] {1, 1, 5, 5}, ring.ImageROI);
		assertEquals(0, ring.Image[2][2]);
		assertEquals(1, ring.FilledImage[2][2]);
		assertEquals(labels[1][1], BlobAnalysis.FindLargestRegion(regions));

		// With a minimum of 3, the two-pixel diagonal region is dropped and its pixels are
		// relabelled 0.
		BlobAnalysis.FindRegions(img, labels, count, 3);
		assertEquals(1, count[0], "regions under the minimum are dropped");
		assertEquals(0, labels[9][8]);
	}

	@Test
	public void lineAndPlaneFits() {
		// The points lie on y = 2x + 1: the fit gives slope 2 then intercept 1, at x = 5 the line
		// gives 11, and an exact fit has an R squared of 1.
		float[] x = {0, 1, 2, 3, 4};
		float[] y = {1, 3, 5, 7, 9};
		float[] line = LinearAlgebra.Fit2DLine(x, y, 5, null);
		assertEquals(2f, line[0], 1e-4);
		assertEquals(1f, line[1], 1e-4);
		assertEquals(11f, LinearAlgebra.Eval2DLine(line, 5), 1e-4);
		assertEquals(1f, LinearAlgebra.RSquare(x, y, 5), 1e-4);

		// A 6 x 5 grid lies exactly on z = 0.5x - 2y + 7. Evaluating at (10, 3), outside the grid,
		// checks the coefficients rather than the samples: 7 + 5 - 6 = 6.
		float[][] pos = new float[30][2];
		float[] z = new float[30];
		for (int i = 0; i < 30; i++) {
			pos[i][0] = i % 6;
			pos[i][1] = i / 6;
			z[i] = 0.5f * pos[i][0] - 2f * pos[i][1] + 7f;
		}
		float[] plane = LinearAlgebra.FitPlane(pos, z, 30, new float[1]);
		assertEquals(7f + 0.5f * 10 - 2f * 3, LinearAlgebra.EvalPlane(plane, 10, 3), 1e-3);

		// a fourth of the window 20 higher: the robust fit follows the rest
		float[][] im = new float[12][12];
		byte[][] inlier = new byte[12][12];
		for (int i = 0; i < 12; i++)
			for (int j = 0; j < 12; j++) {
				// Cells whose flat index i * 12 + j is a multiple of 4 are raised by 20. Cell 0 is
				// raised, so its residual is about 20, while cell 1 lies on the plane.
				im[i][j] = i + 2 * j + ((i * 12 + j) % 4 == 0 ? 20 : 0);
				inlier[i][j] = 1;
			}
		float[] residuals = new float[144];
		float[] sigma = new float[1];
		LinearAlgebra.RobustPlaneFitting(im, inlier, null, new int[] {0, 0, 12, 12}, 0.7f, 30, residuals, sigma);
		assertEquals(20f, residuals[0], 0.5f);
		assertEquals(0f, residuals[1], 0.5f);
	}

	@Test
	public void filtersReadBytesUnsignedAndKeepToTheirWindows() {
		// 200 stored in a byte reads as -56 if signed. The erosion minimum of 100, the dilation
		// maximum of 200 and a threshold at 128 giving 1 then 0 all show the bytes read unsigned.
		byte[][] pair = {{(byte) 200, 100}};
		assertEquals(100, ImageTools.byteToInt(ImageTools.ErodeImage(pair, 3, ImageTools.GRAYMORPH, 0)[0][0]));
		assertEquals(200, ImageTools.byteToInt(ImageTools.DilateImage(pair, 3, ImageTools.GRAYMORPH, 0)[0][1]));
		assertArrayEquals(new byte[] {1, 0}, ImageTools.ThresholdImage(pair, 128)[0]);

		// every value of the window averaged
		byte[][] ramp = {{0, 1, 2}, {3, 4, 5}, {6, 7, 8}};
		// The nine values 0..8 of the 3 x 3 window average to 36 / 9 = 4 at the centre.
		assertEquals(4, ImageTools.NonLinearSmoothing(ramp, 3, 9)[1][1]);

		// a checkerboard leaves too little support: the fallback cuts at the last sorted distance
		byte[][] board = new byte[7][7];
		for (int y = 0; y < 7; y++)
			for (int x = 0; x < 7; x++)
				board[y][x] = (byte) ((x + y) % 2 == 0 ? 0 : 200);
		// The centre (3, 3) has x + y even, so it holds 0 among neighbours of 200.
		assertEquals(7, ImageTools.DeltaSigmaSmooth(board, 3, 10, 30, 9)[3][3]);
		assertEquals(7, ImageTools.DeltaSigmaSmoothWithPrior(board, 3, 10, 30, 9, 0, 255, 100, 0)[3][3]);
		// a negative prior value gates by the median image: the gentle checkerboard is smoothed
		for (int y = 0; y < 7; y++)
			for (int x = 0; x < 7; x++)
				board[y][x] = (byte) (100 + 4 * ((x + y) % 2));
		// The board is now 100 and 104; the centre is 100, so the result of 101 shows it was
		// pulled toward its neighbours.
		assertEquals(101, ImageTools.DeltaSigmaSmoothWithPrior(board, 3, 10, 30, 1, -1, 10, 100, 0)[3][3]);

		// a zero column of a separable mask, and a cross that is not separable
		float[][] image = new float[8][8];
		for (int y = 0; y < 8; y++)
			for (int x = 0; x < 8; x++)
				image[y][x] = (x * 7 + y * y) % 11;
		// The first mask is the outer product of (1, 2, 1) and (1, 2, 0), so it is separable with
		// a zero column. The cross is not separable. Only columns and rows 1..6 are compared,
		// leaving out the one-pixel border.
		for (float[][] mask : new float[][][] {{{1, 2, 0}, {2, 4, 0}, {1, 2, 0}}, {{0, 1, 0}, {1, 1, 1}, {0, 1, 0}}}) {
			float[][] full = ImageTools.ConvolveImage(image, mask, ImageTools.NOTHING);
			float[][] sep = ImageTools.ConvolveImageSeparableMask(image, mask, ImageTools.NOTHING);
			for (int y = 1; y < 7; y++)
				assertArrayEquals(java.util.Arrays.copyOfRange(full[y], 1, 7), java.util.Arrays.copyOfRange(sep[y], 1, 7), 1e-4f);
		}

		// background growing without a debug object
		float[][][] lab = new float[3][20][20];
		for (int x = 0; x < 20; x++) {
			java.util.Arrays.fill(lab[0][x], 60);
			java.util.Arrays.fill(lab[1][x], -50);
			java.util.Arrays.fill(lab[2][x], 40);
		}
		// On a uniform LAB field of (60, -50, 40), with a null debug object, a cell near the
		// target keeps L = 60 in the result.
		float[][][] label = ChromaKeyMapLocalLimits.SegmentBackgroundWithLocalCriteria(lab, new Rectangle(5, 5, 6, 6), 1.0f, 10, 0, true, null);
		assertEquals(60f, label[0][10][10]);
	}

	@Test
	public void alphaRampsOverASoftEdge() {
		BufferedImage photo = TestImages.greenScreen(160, 200, false);
		float[] k = new float[25];
		java.util.Arrays.fill(k, 1 / 25f);
		// A 5 x 5 box blur of weights 1/25 softens every edge. EDGE_NO_OP leaves the two-pixel
		// image border as it was.
		BufferedImage soft = new ConvolveOp(new Kernel(5, 5, k), ConvolveOp.EDGE_NO_OP, null).filter(photo, null);
		ChromaKey ck = new ChromaKey(soft, 1.0f, 4, new Rectangle(20, 20, 10, 10), new Debug36pix());
		ck.getMap();
		float[][] alpha = ck.getAlphaMask()[3];
		// across the body's left edge at x = 48
		int partial = 0;
		// Across the body's left edge at 160 * 3 / 10 = 48, alpha must never fall from x 40 to 56,
		// and at least one cell must be strictly between 0 and 255.
		for (int x = 40; x < 56; x++) {
			assertTrue(alpha[x + 1][150] >= alpha[x][150], "x " + x);
			if (alpha[x][150] > 0 && alpha[x][150] < 255) partial++;
		}
		assertEquals(0f, alpha[40][150]);
		assertEquals(255f, alpha[56][150]);
		assertTrue(partial > 0);
	}
}
