/*
 * Separates a green-screen background from the foreground by fitting planes to small image
 * windows. GreenBackgroundSegmentation first builds a green-dominance map, a chroma-distance map
 * and a brightness-normalised texture map. It then learns fit and residual thresholds from known
 * background and slides a square window over the image. For each window, RobustBackgroundFitting
 * fits planes to luminance and chroma distance over the pixels that pass its inlier tests, and
 * IsFitValid uses percentiles and connected regions to decide which pixels become background.
 * Thresholds, the chroma reference and the debug settings sit in static fields that the learning
 * methods write and the fitting methods read, so learning must precede the window loop and two
 * concurrent calls would overwrite each other's state.
 */
package com.veldario.ips.chroma;

import com.veldario.ips.geom.Rectangle;
import evvazo.pxMath;

import java.util.Arrays;
import java.util.Random;

public class ChromaKeyMapRobustFit {

    public static void main(){

    }

    /**
     * Replaced by the debugParams of each GreenBackgroundSegmentation call. The iterators read it
     * for progress logging, so it must be assigned before they are built.
     */
    static Debug36pix debug = new Debug36pix();

    /**
     * Thresholds shared between learning and testing. thTex bounds window texture, thTexPix
     * per-pixel texture, thFitL and thFitAB the 98th-percentile residuals in IsFitValid, thResL
     * and thResAB per-pixel residuals, and rankTexReg is the texture percentile used per region.
     */
    private static float thTex;
    private static float thTexPix;
    private static float rankTexReg;
    /**
     * Chroma distance read by the inlier test in RobustBackgroundFitting. It holds the distance to
     * the ROI mean, or to bgdInit when that is given, and is set back to null when segmentation
     * ends.
     */
    private static float[][] chromaDist;
    /**
     * When non-null, its first band caps the luminance that an inlier may have.
     */
    private static float[][][] _chromaInit;
    /**
     * Set by AdjustThresholdsByGreenClothes to 1 when much green, textured area is found and to 0
     * otherwise; copied into hasGreenClothes[0].
     */
    private static int _hasGreenClothes;
    private static float thFitL;
    private static float thFitAB;
    private static float thResAB;
    private static float thResL;
    /**
     * Chroma gate for inliers: 20 against the ROI mean, or 10 against a per-pixel initial
     * background.
     */
    private static float thChroma;

    /**
     * Number of trials passed to each robust plane fit.
     */
    private static int robustFittingNbTrials=60;


    /**
     * When 1, IsFitValid writes each region image to disk; it resets the field to 0 at the end of
     * every call, so a dump covers one call only.
     */
    private static int SAVE_REGIONS = 0;

    /**
     * Source of window centres for the current call: a full scan without a mask, or a scan that
     * skips windows with little non-background area when a mask is given.
     */
    private static RobustFitIterator iterator;
    /*
     * Green background segmentation based on robust fitting.
     */
    public static float[][] GreenBackgroundSegmentation(float[][][] rgb,
                                                        float[][][] image, byte[][] mask, float[][][] bgdInit,
                                                        int winSize, float[][] residualL, float[][] residualAB,
                                                        int[] hasGreenClothes, Rectangle roi,
                                                        float sigmaFac,
                                                        Debug36pix debugParams) {
        // rgb feeds only the green-dominance test, while image supplies luminance (band 0) and
        // chroma (bands 1 and 2) for fitting. Pixels of 128 in mask are the background samples
        // used by threshold learning. When residualL and residualAB are both given, each receives
        // the smallest absolute residual of any accepted window covering a pixel.
        int IM_WIDTH, IM_HEIGHT, winSize2;
        float[] texExtremes;
        int nLowTex, nRoiPix;
        int[] ROI, currPos;
        float[][] fitIn_L, fitIn_ab, texture, fg;

        byte[][] inlier, lowTexMap, fitBgMask;
        int px, py;
        int row, col;
        _sigmaFac = sigmaFac;
        debug = debugParams;
        Log.LogScreen(String.format("Robust fitting segmentation...\n"), Log.LOG_DEBUG,
                debug.ChromaKey.logLevel);
        long startMillis = System.currentTimeMillis();
        // Bands are indexed [band][first][second]; IM_HEIGHT is the size of the first dimension
        // and IM_WIDTH of the second.
        IM_HEIGHT = image[0].length;
        IM_WIDTH = image[0][0].length;
        winSize2 = 2 * winSize + 1;

        // Holds 1 where the green band is strictly greater than both red and blue, so a tie counts
        // as 0. It feeds the all-green tile checks and the inlier test of the window loop.
        byte[][] _planeNoGreenMap = new byte[IM_HEIGHT][IM_WIDTH];
        for (py = 0; py < IM_HEIGHT; py++) {
            for (px = 0; px < IM_WIDTH; px++) {
                if ((rgb[1][py][px] > rgb[0][py][px]) &&
                        (rgb[1][py][px] > rgb[2][py][px])) {
                    _planeNoGreenMap[py][px] = 1;
                } else {
                    _planeNoGreenMap[py][px] = 0;
                }
            }
        }

        float[][] dist = new float[IM_HEIGHT][IM_WIDTH];
        thChroma = 20;
        float meanL, meanA, meanB;
        meanL = 0;
        meanA = 0;
        meanB = 0;
        nRoiPix = 0;
        // roi's x runs along the first array dimension and y along the second. At least one window
        // pixel must lie inside the image so that nRoiPix is positive.
        for (int i = roi.getX() - winSize; i <= roi.getX() + winSize; i++) {
            for (int j = roi.getY() - winSize; j <= roi.getY() + winSize; j++) {
                if ((j < 0) || (j >= IM_WIDTH)) continue;
                if ((i < 0) || (i >= IM_HEIGHT)) continue;
                meanL += image[0][i][j];
                meanA += image[1][i][j];
                meanB += image[2][i][j];
                nRoiPix += 1;
            }
        }
        // Averages chroma over the clipped ROI window. For example, with winSize 7 and a ROI
        // centre 3 rows from the top edge, 11 of 15 rows survive, so nRoiPix is 11 × 15 = 165.
        meanL /= nRoiPix;
        meanA /= nRoiPix;
        meanB /= nRoiPix;

        float ax, bx;
        // Euclidean a-b distance to the ROI mean. This map is still used by threshold learning and
        // plane fitting when chromaDist switches to the bgdInit reference below.
        for (py = 0; py < IM_HEIGHT; py++) {
            for (px = 0; px < IM_WIDTH; px++) {
                ax = image[1][py][px] - meanA;
                bx = image[2][py][px] - meanB;
                dist[py][px] = pxMath.sqrtf(ax * ax + bx * bx);
            }
        }

        chromaDist = dist;
        _chromaInit = bgdInit;
        // A per-pixel initial background replaces the single mean and tightens the chroma gate
        // from 20 to 10.
        if (bgdInit != null) {
            thChroma = 10;
            chromaDist = new float[IM_HEIGHT][IM_WIDTH];
            for (py = 0; py < IM_HEIGHT; py++) {
                for (px = 0; px < IM_WIDTH; px++) {
                    ax = image[1][py][px] - bgdInit[1][py][px];
                    bx = image[2][py][px] - bgdInit[2][py][px];
                    chromaDist[py][px] = pxMath.sqrtf(ax * ax + bx * bx);
                }
            }
        }

        if (debug.ChromaKey.saveDebugImages && debug.ChromaKey.save_texture) {
            String filename = debug.ChromaKey.path + "_CHROMADIST" + debug.settings + "." + debug.format;
            Image_IO.saveArrayToImage(chromaDist, filename, "bmp");
        }


        float[] noise = new float[2];
        // Texture is the plane-fitting noise of luminance, divided by the square root of
        // luminance. Pixels with luminance 0 keep the raw value, which avoids a division by zero.
        texture = Texture.PlaneFittingNoise(image[0], 3, noise);
        for (py = 0; py < IM_HEIGHT; py++) {
            for (px = 0; px < IM_WIDTH; px++) {
                if (image[0][py][px] != 0) {
                    texture[py][px] /= pxMath.sqrtf(image[0][py][px]);
                }
            }
        }
        if (debug.ChromaKey.saveDebugImages && debug.ChromaKey.save_texture) {
            texExtremes = new float[2];
            ImageTools.FindImageExtremes(texture, 2, texExtremes);
            Image_IO.saveArrayToImage(ImageTools.ScaleImage(texture,
                    1000.0f / texExtremes[1]),
                    debug.ChromaKey.path + "_TEXTURE" +
                            debug.settings + "." + debug.format, "bmp");
        }

        fg = new float[IM_HEIGHT][IM_WIDTH];
        for (py = 0; py < IM_HEIGHT; py++) {
            for (px = 0; px < IM_WIDTH; px++) {
                fg[py][px] = 255.0f;
                // A mask value of 128 fixes fg at 128, and the window loop never overwrites it.
                if (mask != null && ImageTools.byteToInt(mask[py][px]) == 128) {
                    fg[py][px] = 128.0f;
                }
            }
        }

        // Without a mask, thresholds come from windows around the ROI. With a mask they come from
        // random background windows, and when fewer than 5 of those are accepted the ROI grid runs
        // instead and overwrites every threshold.
        if (mask == null) {
            LearnThresholds(image[0], dist, texture, _planeNoGreenMap,
                    winSize2, winSize, roi);
        } else {
            if (LearnThresholds(image[0], dist, texture,
                    _planeNoGreenMap, winSize2, winSize, roi, mask) < 5) {
                LearnThresholds(image[0], dist, texture, _planeNoGreenMap,
                        winSize2, winSize, roi);
            }
        }
        hasGreenClothes[0] = _hasGreenClothes;

        // Passed below as the labels argument. A non-null labels array switches on the inlier
        // tests in RobustBackgroundFitting, and its values are copied into the fitting mask.
        lowTexMap = new byte[IM_HEIGHT][IM_WIDTH];
        for (py = 0; py < IM_HEIGHT; py++) {
            for (px = 0; px < IM_WIDTH; px++) {
                if (texture[py][px] <= thTex) {
                    lowTexMap[py][px] = 1;
                } else {
                    lowTexMap[py][px] = 0;
                }
            }
        }

        // 30 lies outside the ±20 clamp applied to accepted residuals, so pixels that no accepted
        // window touched can be told apart.
        if (residualAB != null && residualL != null) {
            for (py = 0; py < IM_HEIGHT; py++) {
                for (px = 0; px < IM_WIDTH; px++) {
                    residualAB[py][px] = 30.0f;
                    residualL[py][px] = 30.0f;
                }
            }
        }

        // Integer division already floors. winSize 7 gives winSize2 15 and step 5, so neighbouring
        // windows overlap by 10 pixels.
        int step = (int) Math.floor(winSize2 / 3);

        // Built after debug is set, because the FillFgd constructor can call updateIJ, which logs
        // through debug.
        if (mask == null) {
            iterator = new RobustFitIteratorScan(IM_HEIGHT, IM_WIDTH, winSize, step);
        } else {
            iterator = new RobustFitIteratorFillFgd(IM_HEIGHT, IM_WIDTH, winSize, step, mask);
        }

        // nextI indexes the first array dimension and nextJ the second.
        px = iterator.nextI();
        py = iterator.nextJ();


        ROI = new int[4];
        currPos = new int[4];

        fitIn_L = new float[winSize2][winSize2];
        fitIn_ab = new float[winSize2][winSize2];
        inlier = new byte[winSize2][winSize2];
        fitBgMask = new byte[winSize2][winSize2];

        float[] pFitL = new float[1];
        float[] pFitAB = new float[1];

        int nTrials = 0;

        // The learned thresholds are copied so that the per-window scaling always starts from the
        // learned values instead of compounding.
        float _thFitAB = thFitAB;
        float _thFitL = thFitL;
        float _thResAB = thResAB;
        float _thResL = thResL;
        float _thTex = thTex;
        float _thTexPix = thTexPix;
        int rgbWidth = rgb[0][0].length;

        int a1 = 0;


        while ((px != -1) && (py != -1)) {
            // scaling of the thresholds towards the lower image part; inactive while nTrials stays 0
            if (nTrials != 0) {
                float offset = 1;
                if (py > 0.5f * rgbWidth) {
                    offset = 3;
                    if (py < 0.75f * rgbWidth) {
                        // For example, with rgbWidth 800 and py 500 the offset is (500 − 400) /
                        // 200 × 2 + 1 = 2. The offset rises from 1 at half the width to 3 at three
                        // quarters and stays at 3 beyond.
                        offset = (py - 0.5f * rgbWidth) /
                                (0.25f * rgbWidth) * 2 + 1;
                    }
                }
                thFitAB = offset * _thFitAB;
                thFitL = offset * _thFitL;
                thResAB = offset * _thResAB;
                thResL = offset * _thResL;
                thTex = offset * _thTex;
                thTexPix = offset * _thTexPix;
            }

            if (px == 265 &&
                    py == 495) {
                a1 = 1;
            }

            // The window is [first-dim start, second-dim start, size, size]. Iterator centres keep
            // it inside the image.
            ROI[0] = px - winSize;
            ROI[1] = py - winSize;
            ROI[2] = winSize2;
            ROI[3] = winSize2;
            nLowTex = 0;
            for (int i = ROI[0]; i < ROI[0] + ROI[2]; i++) {

                for (int j = ROI[1]; j < ROI[1] + ROI[3]; j++) {
                    if (texture[i][j] <= thTex) {
                        nLowTex++;
                    }
                }
            }

            // The do-while(false) lets each failed test break straight to the iterator advance.
            do {
                // For example, winSize2 15 gives 225 pixels, so at least 23 of them must be
                // low-texture.
                if (nLowTex <= 0.1 * winSize2 * winSize2) {// window too textured
                    break;
                }

                // More than half of the inliers must agree with both fits.
                if (!(RobustBackgroundFitting(image[0], dist,
                        _planeNoGreenMap, lowTexMap, 0.7f, robustFittingNbTrials,
                        ROI, fitIn_L, fitIn_ab, pFitL, pFitAB, inlier) > 0.5)) {
                    break; // robust fit too weak
                }

                // Besides deciding validity, IsFitValid overwrites the non-inlier residuals in
                // fitIn_L and fitIn_ab with 20, and the residual update below sees those values.
                if (IsFitValid(fitIn_L, fitIn_ab, texture, ROI,
                        inlier, fitBgMask) != 1) {
                    break; //fit is not good enough

                }

                // Pixels masked 128 keep that value. Every other pixel takes the mark of the
                // latest accepted window covering it, so a later window can turn an earlier -128
                // back to 0.
                for (int i = 0; i < winSize2; i++) {
                    for (int j = 0; j < winSize2; j++) {
                        row = ROI[0] + i;
                        col = ROI[1] + j;
                        if (fg[row][col] != 128) {
                            fg[row][col] = ImageTools.byteToInt(fitBgMask[i][j]);
                        }
                    }
                }

                if (residualL == null || residualAB == null) {
                    break; //no need to do residual calculations
                }

                // Overlapping accepted windows keep the smallest absolute residual per pixel.
                // Inliers are clamped to at most 20 in magnitude, and non-inliers carry 20 after
                // IsFitValid.
                currPos[0] = px - winSize;
                currPos[1] = py - winSize;

                for (int i = 0; i < winSize2; i++) {
                    for (int j = 0; j < winSize2; j++) {
                        row = currPos[0] + i;
                        col = currPos[1] + j;
                        residualL[row][col] = Math.min(residualL[row][col], MyAbs(fitIn_L[i][j]));
                        residualAB[row][col] = Math.min(residualAB[row][col], MyAbs(fitIn_ab[i][j]));
                    }
                }
            } while (false);
            // updateIJ must run before the next centre is read; it sets both coordinates to -1
            // when the scan is finished.
            iterator.updateIJ();
            px = iterator.nextI();
            py = iterator.nextJ();
        }

        // From here until the next call sets it, chromaDist stays null.
        chromaDist = null;

        Log.LogScreen(String.format("  Robust fitting segmentation done in : %d ms\n",
                System.currentTimeMillis() - startMillis), Log.LOG_DEBUG,
                debug.ChromaKey.logLevel);

        // fg holds 255 where no accepted window reached, 128 where the mask marked the pixel, and
        // otherwise the byteToInt value of the last fitBgMask mark.
        return fg;
    }

    private static float MyAbs(float val) {
        if (val < 0) {
            return -val;
        } else {
            return val;
        }
    }


    /**
     * Marks the inliers of the window, fits robust planes to inIm and to dist over them, and
     * returns the share of inliers whose two residuals agree relative to the fit values. With
     * labels null, every window pixel is an inlier. Otherwise a pixel needs chromaDist below
     * thChroma, luminance below 95 and a 1 in inPlaneNoGreen; when an initial background exists,
     * its luminance must also be below that background's first band plus 15. fit0 and fit1 receive
     * the fit values of the luminance and chroma-distance planes.
     */
    public static float RobustBackgroundFitting(
            float[][] inIm,
            float[][] dist,
            byte[][] inPlaneNoGreen,
            byte[][] labels,
            float inlierProp,
            int nOfTrials,
            int[] window,//[in] 4-dim vector - defines window in image that will be processed. format [x,y,width,height]
            float[][] fitIn,//[out] per-pixel residuals of the plane fit on inIm
            float[][] fitOut,//[out] per-pixel residuals of the plane fit on dist
            float[] fit0,
            float[] fit1,
            byte[][] inlier//[out]
    ) {
        int wx = window[0]; // window top left x-coord
        int wy = window[1]; // window top left y-coord
        int wWidth = window[2]; // window width in pixels
        int wHeight = window[3]; // window height in pixels
        float res = 0;
        byte[][] newMask;

        newMask = null;
        float a, b;
        int k;
        int xt;
        int yt;
        int N = 0;

        // newMask copies labels at inlier pixels and holds 0 elsewhere; it stays null when labels
        // is null.
        if (labels != null) {
            newMask = new byte[wWidth][wHeight];
        }

        for (int i = wx; i < wx + wWidth; i++) {
            for (int j = wy; j < wy + wHeight; j++) {
                xt = i - wx;
                yt = j - wy;
                if ((i == 92) && (j == 370)) {
                    a = chromaDist[i][j];
                    b = inIm[i][j];
                }
                if ((labels != null) && !((chromaDist[i][j] < thChroma) &&
                        (inIm[i][j] < 95) && (inPlaneNoGreen[i][j] == 1) &&
                        ((_chromaInit == null) ||
                                (_chromaInit[0][i][j] > inIm[i][j] - 15)))) {
                    inlier[xt][yt] = 0;
                    if (labels != null) {
                        newMask[xt][yt] = 0;
                    }
                } else {
                    inlier[xt][yt] = 1;
                    N++;
                    if (labels != null) {
                        newMask[xt][yt] = labels[i][j];
                    }
                }
            }
        }

        // For example, a 15×15 window needs at least 9 inliers (0.04 × 225). On this early return,
        // fitIn, fitOut, fit0 and fit1 keep their previous contents, while inlier has already been
        // rewritten.
        if (N < 0.04 * wWidth * wHeight) {
            return (res);
        }

        k = 0;
        float[] p = new float[N];
        float[] pFit = new float[3];
        // Each residual array holds one value per inlier, and the loop below reads them back in
        // the same row-major order in which the window was scanned.
        LinearAlgebra.RobustPlaneFitting(inIm, inlier, newMask, window, inlierProp,
                nOfTrials, p, fit0);

        float[] pAB = new float[N];
        LinearAlgebra.RobustPlaneFitting(dist, inlier, newMask, window, inlierProp,
                nOfTrials, pAB, fit1);

        // Inlier residuals are clamped to [-20, 20]. Non-inliers get 30, outside that range.
        for (int i = 0; i < wWidth; i++) {
            for (int j = 0; j < wHeight; j++) {
                if (inlier[i][j] == 1) {
                    fitIn[i][j] = Math.min(Math.max(p[k], -20), 20);
                    fitOut[i][j] = Math.min(Math.max(pAB[k], -20), 20);
                    k++;
                } else {
                    fitIn[i][j] = 30;
                    fitOut[i][j] = 30;
                }
            }
        }

        // A pixel counts when both residuals exceed 0.9 times their fit values, or else when both
        // lie below 1.1 times them. With positive fit values, a pixel fails only when its
        // residuals fall on opposite sides. For example, with fit0 10 and fit1 5, the pair p 12
        // and pAB 3 fails: 3 is not above 4.5, and 12 is not below 11.
        float Af = 0;
        for (int i = 0; i < N; i++) {
            if ((pAB[i] > fit1[0] * 0.9) && (p[i] > fit0[0] * 0.9)) {
                Af++;
            } else {
                if ((pAB[i] < fit1[0] * 1.1) && (p[i] < fit0[0] * 1.1)) {
                    Af++;
                }
            }
        }

        res = Af / N;
        return res;
    }


    /**
     * Decides whether a fitted window is background, returning 1 or 0, and writes -128 into out
     * for background pixels and 0 elsewhere. A window that is almost all inliers and whose
     * 98th-percentile residuals stay within thFitL and thFitAB is accepted at once. Otherwise,
     * pixels with both residuals under thResL and thResAB are grouped into regions, and the window
     * is accepted when the largest smooth qualifying region is more than 75% filled.
     * planeFittingNoise is indexed in image coordinates through ROI; the other arrays use window
     * coordinates.
     */
    private static int IsFitValid(float[][] curr_fit_L, float[][] curr_fit_ab,
                                  float[][] planeFittingNoise, int[] ROI, byte[][] inlier, byte[][] out) {
        float noise_th_L1 = thResL;
        float noise_th_ab1 = thResAB;

        int res = 0;

        int R_width = curr_fit_L.length;
        int R_height = curr_fit_L[0].length;
        for (int i = 0; i < R_width; i++) {
            for (int j = 0; j < R_height; j++) {
                out[i][j] = 0;
            }
        }

        float[] temp = new float[R_height * R_width];
        float[] temp2 = new float[R_height * R_width];
        int N = 0;

        double alpha = 0.98;

        float alpha_texture = rankTexReg;

        double alphaRegin = 0.75;

        float threshold_planeFittingNoise = thTex;

        float probably_not_valid = 20;

        // Non-inliers receive 20 in the caller's arrays, so they pass the residual tests only when
        // a threshold exceeds 20.
        for (int i = 0; i < R_width; i++) {
            for (int j = 0; j < R_height; j++) {
                if (inlier[i][j] == 0) {
                    curr_fit_L[i][j] = probably_not_valid;
                    curr_fit_ab[i][j] = probably_not_valid;
                } else {
                    temp[N] = curr_fit_L[i][j];
                    temp2[N] = curr_fit_ab[i][j];
                    N++;
                }
            }
        }

        Arrays.sort(temp, 0, N);
        Arrays.sort(temp2, 0, N);

        // For example, N 225 gives floor(220.5) − 1 = 219, the 98th-percentile slot, while N 0
        // gives index 0. The residuals are signed and are sorted as they are.
        int index = Math.max((int) Math.floor(alpha * N) - 1, 0);
        // The 0.99 share means at least 223 of 225 window pixels must be inliers for the quick
        // path.
        if ((N > 0.99 * R_height * R_width) && (temp[index] <= thFitL) && (temp2[index] <= thFitAB)) {
            for (int i = 0; i < R_width; i++) {
                for (int j = 0; j < R_height; j++) {
                    if ((inlier[i][j] == 1) &&
                            (curr_fit_L[i][j] < noise_th_L1) &&
                            (curr_fit_ab[i][j] < noise_th_ab1)) {
                        out[i][j] = -128;
                    }
                }
            }
            return (1);
        }

        // labels marks pixels with both residuals under the per-pixel thresholds; nGood counts
        // them.
        byte[][] labels = new byte[R_height][R_width];
        int nGood = 0;
        for (int i = 0; i < R_width; i++) {
            for (int j = 0; j < R_height; j++) {
                if ((curr_fit_L[i][j] < noise_th_L1) && (curr_fit_ab[i][j] < noise_th_ab1)) {
                    labels[i][j] = 1;
                    nGood++;
                }
            }
        }

        int[][] labelImage = new int[R_height][R_width];
        int[] numOfRegions = new int[1];
        // Regions are read from index 1 through numOfRegions, as the loop below assumes.
        BlobAnalysis.Region[] regions = BlobAnalysis.FindRegions(labels, labelImage, numOfRegions, 7);

        // Eroding the inliers with size 3 keeps only pixels away from outliers. The regions of
        // that eroded mask, labelled in newLabels, let a small region be matched with the
        // eroded-inlier area it overlaps.
        byte[][] rectMask = ImageTools.ErodeImage(inlier, 3, ImageTools.BINARYMORPH, 0);
        int[][] newLabels = new int[R_height][R_width];
        BlobAnalysis.Region[] newRegions = BlobAnalysis.FindRegions(rectMask, newLabels, new int[1], 1);

        int largestRegionSize = 0;
        float maxCurrAlpha = 0;
        float currMaxAlpha;
        float n;
        int temp_i;
        int temp_j;

        for (int i = 1; i <= numOfRegions[0]; i++) {
            N = 0;
            // Sized to the region's bounding box, which is enough because each box pixel adds at
            // most one sample.
            float[] tempTex = new float[regions[i].ImageROI[2] * regions[i].ImageROI[3]];
            int j = 0;
            if (SAVE_REGIONS == 1) {
                Image_IO.saveArrayToImage(regions[i].Image, "c:/tmp/region.bmp", "BMP");
                Image_IO.saveArrayToImage(regions[i].FilledImage, "c:/tmp/regionFilled.bmp", "BMP");
            }

            // N counts the region's filled pixels, and tempTex gathers texture at region pixels
            // that also survived the erosion.
            for (int m = 0; m < regions[i].ImageROI[2]; m++) {
                for (int l = 0; l < regions[i].ImageROI[3]; l++) {
                    if (regions[i].FilledImage[m][l] == 1) {
                        N++;
                    }
                    temp_i = m + regions[i].ImageROI[0];
                    temp_j = l + regions[i].ImageROI[1];
                    if ((rectMask[temp_i][temp_j] == 1) &&
                            (regions[i].Image[m][l] == 1)) {
                        tempTex[j] = planeFittingNoise[temp_i + ROI[0]][temp_j + ROI[1]];
                        j++;
                    }
                }
            }
            Arrays.sort(tempTex, 0, j);

            // For example, rankTexReg 0.5 with 40 samples gives index 19, the median. Too few
            // samples (under 2 at 0.5, under 3 at 0.35) give index −1 and mark the region rough
            // with 20.
            index = (int) Math.floor(alpha_texture * j) - 1;
            if (index > -1) {
                currMaxAlpha = tempTex[index];
            } else {
                currMaxAlpha = probably_not_valid;
            }
            // n is the ratio of region size to the region's filled pixel count.
            n = (float) regions[i].size / N;

            // A region under a quarter of the window that has too few texture samples or too rough
            // a percentile is judged by the eroded-inlier region it overlaps. labelSum / cnt is
            // integer division, so labels summing to 10 over 4 pixels give 2. The region counts as
            // smooth (0) only when it is larger than that eroded region, and as rough (20)
            // otherwise.
            if (((index < 5) || (tempTex[index] > threshold_planeFittingNoise)) &&
                    (regions[i].size < 0.25 * R_height * R_width)) {
                int cnt = 0;
                int labelSum = 0;
                for (int m = 0; m < regions[i].ImageROI[2]; m++) {
                    for (int l = 0; l < regions[i].ImageROI[3]; l++) {
                        temp_i = m + regions[i].ImageROI[0];
                        temp_j = l + regions[i].ImageROI[1];
                        if ((rectMask[temp_i][temp_j] > 0) && (regions[i].Image[m][l] == 1)) {
                            cnt++;
                            labelSum += newLabels[temp_i][temp_j];
                        }
                    }
                }
                if (cnt > 0) {
                    int newLabel = Math.round(labelSum / cnt);
                    if ((newLabel > 0) && ((float) regions[i].size / newRegions[newLabel].size > 1.0)) {
                        currMaxAlpha = 0;
                    } else {
                        currMaxAlpha = probably_not_valid;
                    }
                } else {
                    currMaxAlpha = probably_not_valid;
                }
            }

            // Regions over 10 pixels, more than 80% filled and smooth enough are marked -128 in
            // out.
            if ((regions[i].size > 10) && (n > 0.8) &&
                    (currMaxAlpha <= threshold_planeFittingNoise)) {
                for (int m = 0; m < regions[i].ImageROI[2]; m++) {
                    for (int l = 0; l < regions[i].ImageROI[3]; l++) {
                        temp_i = m + regions[i].ImageROI[0];
                        temp_j = l + regions[i].ImageROI[1];
                        if (regions[i].Image[m][l] == 1) {
                            out[temp_i][temp_j] = -128;
                        }
                    }
                }
            }

            // maxCurrAlpha records the fill ratio n of the largest qualifying region, not a
            // texture value. A region qualifies when it is smooth and is either over 10% of the
            // window, rescued by the overlap test, or holds over 95% of the good pixels.
            if ((regions[i].size > largestRegionSize) &&
                    ((regions[i].size > 0.1 * R_height * R_width) ||
                            (currMaxAlpha == 0) ||
                            (regions[i].size > 0.95 * nGood)) &&
                    (currMaxAlpha <= threshold_planeFittingNoise)) { //choose a relatively big and smooth region
                largestRegionSize = regions[i].size;
                maxCurrAlpha = n;
            }
        }
        // The window is accepted when that ratio exceeds 0.75. With no qualifying region it stays
        // 0, and the result is 0.
        if (maxCurrAlpha > alphaRegin) {
            res = 1;
        }
        SAVE_REGIONS = 0;
        return res;
    }

    /**
     * Learns every threshold from up to 40 random windows that lie mostly on 128 pixels of bg and
     * are fully green-dominant, and returns how many windows were accepted. Each accepted window
     * raises thFitAB and thFitL to its fit values, thResL and thResAB to its 99th-percentile
     * residuals, and thTex to its median texture. thTexPix is then the 99th-percentile texture
     * over all background pixels. If no window is accepted, the window thresholds stay 0.
     */
    private static int LearnThresholds(float[][] inIm, float[][] dist, float[][] texture, byte[][] inPlaneNoGreen,
                                       int winSize2,
                                       int winSize, Rectangle roi, byte[][] bg) {
        int IM_WIDTH = inIm.length;
        int IM_HEIGHT = inIm[0].length;

        int nOfTrials = robustFittingNbTrials;
        thFitAB = 0;
        thFitL = 0;
        thResAB = 0;
        thResL = 0;
        thTex = 0;
        thTexPix = 0;

        int[] pos = new int[2];
        int[] rectangle_extract = new int[4];
        float[][] fitIn_L_2 = new float[winSize2][winSize2];
        float[][] fitIn_ab_2 = new float[winSize2][winSize2];
        byte[][] inlier2 = new byte[winSize2][winSize2];
        float[][] planeFittingNoise2 = new float[winSize2][winSize2];
        float[] res = new float[1];
        float[] noise2 = new float[1];
        float[] fitSort_L = new float[winSize2 * winSize2];
        float[] fitSort_ab = new float[winSize2 * winSize2];
        float[] fitT = new float[winSize2 * winSize2];

        int tempD;
        int tempE;
        int stepsize;
        int i = 0;
        int m;

        float[][] bgIntegral;
        int limit = 40;

        // The fixed seed 0 makes the sampled positions, and so the thresholds, repeat for the same
        // image size.
        Random rand = new Random(0);
        float xr;
        float yr;

        double alpha1 = 0.99;
        double alpha2 = 0.5;
        double th1 = 0.75d;

        int index;
        byte[][] mask;

        // The 1/128 scale (0.0078125) applies to the integral image, whose window sums are
        // compared below with 0.75 of the window area, for example 168.75 for a 15×15 window.
        bgIntegral = ImageTools.IntegralImage(bg, 0.0078125f);

        stepsize = (int) Math.floor(winSize2 / 3);

        mask = new byte[IM_WIDTH][IM_HEIGHT];
        for (int i1 = 0; i1 < IM_WIDTH; i1++) {
            for (int i2 = 0; i2 < IM_HEIGHT; i2++) {
                if (ImageTools.byteToInt(bg[i1][i2]) == 128) {
                    mask[i1][i2] = 1;
                } else {
                    mask[i1][i2] = 0;
                }
            }
        }

        for (int trial = 0; trial < limit; trial++) {
            xr = rand.nextFloat(); //[0, 1)
            yr = rand.nextFloat(); //[0, 1)
            // floor(r × (W − 2·winSize)) + winSize lies in [winSize, W − winSize − 1], so each
            // window fits inside the image. For example, W 100 and winSize 7 give centres 7 to 92.
            pos[0] = (int) Math.floor(xr * (IM_WIDTH - 2 * winSize)) + winSize;
            pos[1] = (int) Math.floor(yr * (IM_HEIGHT - 2 * winSize)) + winSize;

            if (SumIntegralWindow(bgIntegral, winSize, pos[0], pos[1]) < th1 * winSize2 * winSize2) {
                continue;
            }

            rectangle_extract[0] = pos[0] - winSize;
            rectangle_extract[1] = pos[1] - winSize;
            rectangle_extract[2] = winSize2;
            rectangle_extract[3] = winSize2;


            // Every window pixel must be green-dominant. The fit below then receives mask as both
            // inPlaneNoGreen and labels, so its inliers also need a 128 pixel in bg.
            if (!AllGreenTile(inPlaneNoGreen, rectangle_extract)) {
                continue;
            }


            // A window with too few inliers is not fitted (0) and, like one with a fit value above
            // 19, feeds no threshold.
            if (!(RobustBackgroundFitting(inIm, dist, mask, mask, 1, nOfTrials,
                    rectangle_extract, fitIn_L_2, fitIn_ab_2, res, noise2, inlier2) > 0)) {
                continue;
            }
            if ((noise2[0] > 19) || (res[0] > 19)) {
                continue;
            }

            // i counts the accepted windows and is returned to the caller.
            i = i + 1;
            thFitAB = Math.max(thFitAB, noise2[0]);
            thFitL = Math.max(thFitL, res[0]);

            m = 0;


            // Only inliers feed the percentiles; texture is read at image coordinates.
            for (int j = 0; j < winSize2; j++) {
                for (int jj = 0; jj < winSize2; jj++) {
                    if (inlier2[j][jj] == 1) {
                        fitSort_L[m] = fitIn_L_2[j][jj];
                        fitSort_ab[m] = fitIn_ab_2[j][jj];
                        tempD = rectangle_extract[0] + j;
                        tempE = rectangle_extract[1] + jj;
                        fitT[m] = texture[tempD][tempE];
                        m++;
                    }
                }
            }
            Arrays.sort(fitSort_L, 0, m);
            Arrays.sort(fitSort_ab, 0, m);
            // For example, m 225 gives the 99th-percentile index floor(222.75) − 1 = 221, and the
            // median index below is floor(112.5) − 1 = 111.
            index = Math.max((int) Math.floor(alpha1 * m) - 1, 0);
            thResL = Math.max(thResL, fitSort_L[index]);
            thResAB = Math.max(thResAB, fitSort_ab[index]);

            Arrays.sort(fitT, 0, m);
            index = Math.max((int) Math.floor(alpha2 * m) - 1, 0);
            thTex = Math.max(thTex, fitT[index]);
        }


        // With no 128 pixels, k is 0 and index 0 reads the array's initial 0, so thTexPix becomes
        // 0.
        float[] texForTh = new float[IM_WIDTH * IM_HEIGHT];
        int k = 0;
        for (int i1 = 0; i1 < IM_WIDTH; i1++) {
            for (int i2 = 0; i2 < IM_HEIGHT; i2++) {
                if (ImageTools.byteToInt(bg[i1][i2]) == 128) {
                    texForTh[k] = texture[i1][i2];
                    k = k + 1;
                }
            }
        }

        Arrays.sort(texForTh, 0, k);
        index = Math.max((int) Math.floor(alpha1 * k) - 1, 0);
        thTexPix = texForTh[index];

        // The adjustment reads thTexPix, so it must come after thTexPix is computed.
        AdjustThresholdsByGreenClothes(dist, inPlaneNoGreen, texture, _sigmaFac, 1.1f);

        rankTexReg = 0.5f;


        return i;
    }

    /**
     * Learns the same thresholds from a grid of windows around the ROI centre, spaced by a third
     * of the window size. For example, winSize 7 gives offsets −7, −2 and 3 on each axis, which
     * makes 9 windows. Centres are clamped so each window stays inside the image, so near an edge
     * several grid points can share one window. Here thTexPix is the largest per-window
     * 99th-percentile texture and rankTexReg is 0.35. If no window passes, all thresholds stay 0
     * before the green-clothes scaling.
     */
    private static void LearnThresholds(float[][] inIm, float[][] dist, float[][] texture, byte[][] inPlaneNoGreen,
                                        int winSize2,
                                        int winSize, Rectangle roi) {
        int IM_WIDTH = inIm.length;
        int IM_HEIGHT = inIm[0].length;
        int i;
        int j;
        int x_beg;
        int y_beg;
        int tempD;
        int tempE;
        int M;
        thFitAB = 0;
        thFitL = 0;
        thResAB = 0;
        thResL = 0;
        thTex = 0;
        thTexPix = 0;
        int stepSize = (int) Math.floor(winSize2 / 3);
        int[] rectangle_extract = new int[4];

        float[][] fitIn_L_2 = new float[winSize2][winSize2];
        float[][] fitIn_ab_2 = new float[winSize2][winSize2];
        byte[][] inlier2 = new byte[winSize2][winSize2];
        float[][] planeFittingNoise2 = new float[winSize2][winSize2];
        float[] res = new float[1];
        float[] noise2 = new float[1];
        float[] fitSort_L = new float[winSize2 * winSize2];
        float[] fitSort_ab = new float[winSize2 * winSize2];
        float[] fitT = new float[winSize2 * winSize2];
        double alpha1 = 0.99;
        double alpha2 = 0.5;
        int index;
        int indexPix;


        for (int i1 = roi.getX() - winSize; i1 <= roi.getX() + winSize; i1 += stepSize) {
            for (int i2 = roi.getY() - winSize; i2 <= roi.getY() + winSize; i2 += stepSize) {
                x_beg = Math.min(Math.max(i1, winSize), IM_WIDTH - winSize - 1);
                y_beg = Math.min(Math.max(i2, winSize), IM_HEIGHT - winSize - 1);

                rectangle_extract[0] = x_beg - winSize;
                rectangle_extract[1] = y_beg - winSize;
                rectangle_extract[2] = winSize2;
                rectangle_extract[3] = winSize2;

                if (!AllGreenTile(inPlaneNoGreen, rectangle_extract)) {
                    continue;
                }

                // With labels null, every window pixel is an inlier, so the 4% early return cannot
                // trigger and the full window feeds the percentiles.
                RobustBackgroundFitting(inIm, dist, inPlaneNoGreen, null, 1, robustFittingNbTrials,
                        rectangle_extract, fitIn_L_2, fitIn_ab_2, res, noise2, inlier2);
                if ((noise2[0] > 19) || (res[0] > 19)) {
                    continue;
                }

                thFitAB = Math.max(thFitAB, noise2[0]);
                thFitL = Math.max(thFitL, res[0]);

                M = 0;
                for (i = 0; i < winSize2; i++) {
                    for (j = 0; j < winSize2; j++) {
                        if (inlier2[i][j] == 1) {
                            fitSort_L[M] = fitIn_L_2[i][j];
                            fitSort_ab[M] = fitIn_ab_2[i][j];
                            tempD = rectangle_extract[0] + i;
                            tempE = rectangle_extract[1] + j;
                            fitT[M] = texture[tempD][tempE];
                            M++;
                        }
                    }
                }
                Arrays.sort(fitSort_L, 0, M);
                Arrays.sort(fitSort_ab, 0, M);

                indexPix = Math.max((int) Math.floor(alpha1 * M) - 1, 0);
                thResL = Math.max(thResL, fitSort_L[indexPix]);
                thResAB = Math.max(thResAB, fitSort_ab[indexPix]);

                Arrays.sort(fitT, 0, M);
                index = Math.max((int) Math.floor(alpha2 * M) - 1, 0);
                thTex = Math.max(thTex, fitT[index]);
                // thTexPix reuses the 99th-percentile index, applied here to the sorted texture.
                thTexPix = Math.max(thTexPix, fitT[indexPix]);
            }
        }
        AdjustThresholdsByGreenClothes(dist, inPlaneNoGreen, texture, _sigmaFac, 1.1f);
        rankTexReg = 0.35f;
    }

    /**
     * Scale applied when little green clothing is found. Each segmentation call overwrites it with
     * sigmaFac, so 1.5 holds only before the first call.
     */
    private static float _sigmaFac = 1.5f;

    /**
     * Returns true only when every pixel of the [start, start, size, size] rectangle is 1. The
     * loop conditions and the break stop at the first other value.
     */
    private static boolean AllGreenTile(byte[][] inPlaneNoGreen, int[] rectangle_extract) {
        boolean res = true;
        int IM_WIDTH = inPlaneNoGreen.length;
        int IM_HEIGHT = inPlaneNoGreen.length;

        for (int i = rectangle_extract[0]; (i < rectangle_extract[0] + rectangle_extract[2]) && res; i++) {
            for (int j = rectangle_extract[1]; (j < rectangle_extract[1] + rectangle_extract[3]) && res; j++) {
                {
                    if (inPlaneNoGreen[i][j] != 1) {
                        res = false;
                        break;
                    }
                }
            }
        }
        return res;
    }

    /**
     * Measures how much green, textured area exists and scales the thresholds to match.
     * segmentation marks pixels within chroma distance 30 that are green-dominant yet textured
     * above thTexPix; erosion with size 3 keeps their solid parts. gP is the count of eroded
     * pixels as a percentage of all pixels that are far in chroma, not green-dominant, or
     * textured. Below 15%, every threshold is multiplied by _sigmaFac and the flag is 0. Otherwise
     * only thTex grows by _texTh and the flag is 1; for example, 300 eroded pixels over a total of
     * 1000 give 30%.
     */
    private static void AdjustThresholdsByGreenClothes(float[][] dist,
                                                       byte[][] inPlaneNoGreen, float[][] planeFittingNoise,
                                                       float _sigmaFac, float _texTh) {
        int w = dist.length;
        int h = dist[0].length;
        float[][] segmentation = new float[w][h];
        float[][] segmentationR;
        int total = 0;
        float gP;
        int gT = 0;

        for (int i = 0; i < w; i++) {
            for (int j = 0; j < h; j++) {
                if ((dist[i][j] < 30) && (inPlaneNoGreen[i][j] == 1) &&
                        (planeFittingNoise[i][j] > thTexPix)) {
                    segmentation[i][j] = 1;
                } else {
                    segmentation[i][j] = 0;
                }
                if ((dist[i][j] > 30) || (inPlaneNoGreen[i][j] == 0) ||
                        (planeFittingNoise[i][j] > thTexPix)) {
                    total += 1;
                }
            }
        }
        segmentationR = ImageTools.ErodeImage(segmentation, 3, ImageTools.BINARYMORPH, 0);

        for (int i = 0; i < w; i++) {
            for (int j = 0; j < h; j++) {
                if (segmentationR[i][j] == 1) {
                    gT += 1;
                }
            }
        }
        // A total of 0 yields NaN or infinity, and both fail the < 15 test, so the second branch
        // runs.
        gP = ((float) gT / total) * 100;
        if (gP < 15) {
            thFitAB *= _sigmaFac;
            thFitL *= _sigmaFac;
            thResAB *= _sigmaFac;
            thResL *= _sigmaFac;
            thTex *= _sigmaFac / 1.0f;
            thTexPix *= _sigmaFac / 1.0f;
            _hasGreenClothes = 0;
        } else {
            thFitAB *= 1;
            thFitL *= 1;
            thResAB *= 1;
            thResL *= 1;
            thTex *= _texTh;
            thTexPix *= 1;
            _hasGreenClothes = 1;
        }
    }

    /**
     * Builds a three-band background image from a segmentation result. Pixels equal to 128 copy
     * their three input bands, and all others get ChromaKey.INVALID_BGD in every band.
     */
    public static float[][][] RobustBgdToBgdMask(float[][] res, float[][][] inputBand) {
        int h = res.length;
        int w = res[0].length;
        float[][][] out = new float[3][h][w];
        for (int j = 0; j < w; j++) {
            for (int i = 0; i < h; i++) {
                if (res[i][j] == 128) {
                    out[0][i][j] = inputBand[0][i][j];
                    out[1][i][j] = inputBand[1][i][j];
                    out[2][i][j] = inputBand[2][i][j];
                } else {
                    out[0][i][j] = ChromaKey.INVALID_BGD;
                    out[1][i][j] = ChromaKey.INVALID_BGD;
                    out[2][i][j] = ChromaKey.INVALID_BGD;
                }
            }
        }
        return out;
    }

    /**
     * Reverse mapping that reads the first band only. A pixel equal to INVALID_BGD (the two
     * comparisons together test equality) becomes 0; any other value, NaN included, becomes -128.
     */
    public static byte[][] BgdMaskToRobustBgd(float[][][] bgd) {
        int h = bgd[0].length;
        int w = bgd[0][0].length;
        byte[][] out = new byte[h][w];
        for (int j = 0; j < w; j++) {
            for (int i = 0; i < h; i++) {
                if (bgd[0][i][j] <= ChromaKey.INVALID_BGD && bgd[0][i][j] >= ChromaKey.INVALID_BGD) {
                    out[i][j] = 0;
                } else {
                    out[i][j] = -128;
                }
            }
        }
        return out;
    }

    /**
     * Sums the (2r+1)×(2r+1) window centred at (x, y) from an inclusive integral image using its
     * four corners. A corner at index −1 stands for the zero border and is skipped. For example, r
     * 7 at x 7 gives x_beg −1, so A and C are 0. x + r and y + r must lie inside the array.
     */
    private static float SumIntegralWindow(float[][] intIm, int r, int x, int y) {
        int x_beg = x - r - 1;
        int x_end = x + r;
        int y_beg = y - r - 1;
        int y_end = y + r;
        float A = 0;
        float B = 0;
        float C = 0;
        if ((x_beg >= 0) && (y_beg >= 0)) {
            A = intIm[x_beg][y_beg];
        }
        if (y_beg >= 0) {
            B = intIm[x_end][y_beg];
        }
        if (x_beg >= 0) {
            C = intIm[x_beg][y_end];
        }
        return intIm[x_end][y_end] + A - B - C;
    }

    /**
     * Iterates over possible position for robust fitting.
     * <p/>
     * Provides methods to get next window position, and also
     * to update window position after advancing to next position.
     */
    private static abstract class RobustFitIterator {
        /**
         * _width and _height hold the first- and second-dimension sizes, _currI and _currJ the
         * current centre (−1, −1 once finished), and _step the advance between centres.
         */
        public int _width;
        public int _height;
        public int _currI;
        public int _currJ;
        public int _winSize;
        public int _step;

        /**
         * Advances to the next centre. nextI and nextJ only read the current one, so each step
         * needs exactly one updateIJ call.
         */
        abstract void updateIJ();

        int nextI() {
            return _currI;
        }

        int nextJ() {
            return _currJ;
        }
    }

    /**
     * Classic scan underlying window. Scans all available sub-windows.
     */
    private static class RobustFitIteratorScan extends RobustFitIterator {
        /**
         * Starts at (winSize, winSize). The height argument becomes _width and bounds I; the width
         * argument becomes _height and bounds J.
         */
        public RobustFitIteratorScan(int height, int width, int winSize, int step) {
            _width = height;
            _height = width;
            _winSize = winSize;
            _currI = winSize;
            _currJ = winSize;
            _step = step;
        }

        @Override
        void updateIJ() {
            if (_currJ == _height - _winSize - 1) {
                if (_currI == _width - _winSize - 1) {
                    _currI = -1;
                    _currJ = -1;
                } else {
                    _currI += _step;
                    Log.LogScreen(String.format("  Doing Robust Fitting Segmentation (%d/%d)\n",
                            _currI, _width), Log.LOG_DEBUG, debug.ChromaKey.logLevel);
                    if (_currI >= _width - _winSize - 1) {
                        _currI = _width - _winSize - 1;
                    }
                    _currJ = _winSize;
                }
            } else {
                _currJ += _step;
                if (_currJ >= _height - _winSize - 1) {
                    _currJ = _height - _winSize - 1;
                }
            }
        }

    }

    /**
     * Improved scan based on foreground and background mask.
     * Skips sub-windows whose sum in the inverted initial background mask
     * does not exceed step * step.
     */
    private static class RobustFitIteratorFillFgd extends RobustFitIterator {
        /**
         * Integral image of the inverted initial mask, scaled by 1/128; window sums of it decide
         * which centres are visited.
         */
        private float[][] _bgdInitIntegral;

        public RobustFitIteratorFillFgd(int height, int width, int winSize, int step, byte[][] initBgdMask) {
            _width = height;
            _height = width;
            _winSize = winSize;
            _currI = winSize;
            _currJ = winSize;
            _step = step;
            _bgdInitIntegral = ImageTools.IntegralImage(
                    ImageTools.InvertBinaryImage(initBgdMask, 0, 128), 1.0f / 128.0f);
            // The first centre is checked as well, so the loop never starts on a window that fails
            // the test. A window passes when its sum exceeds step², for example 25 for step 5.
            if (SumIntegralWindow(_bgdInitIntegral, winSize, _currI, _currJ) <= _step * _step * 1) {
                updateIJ();
            }
        }

        @Override
        void updateIJ() {
            // Advances exactly as the plain scan does, repeating until a window passes the sum
            // test or the scan reaches −1.
            Boolean valid = false;
            while (!valid) {
                if (_currJ == _height - _winSize - 1) {
                    if (_currI == _width - _winSize - 1) {
                        _currI = -1;
                        _currJ = -1;
                        valid = true;
                    } else {
                        _currI += _step;
                        Log.LogScreen(String.format("  Doing Robust Fitting Segmentation (%d/%d)\n",
                                _currI, _width), Log.LOG_DEBUG, debug.ChromaKey.logLevel);
                        if (_currI >= _width - _winSize - 1) {
                            _currI = _width - _winSize - 1;
                        }
                        _currJ = _winSize;
                    }
                } else {
                    _currJ += _step;
                    if (_currJ >= _height - _winSize - 1) {
                        _currJ = _height - _winSize - 1;
                    }
                }
                if (SumIntegralWindow(_bgdInitIntegral, _winSize, _currI, _currJ)
                        > _step * _step * 1) {
                    valid = true;
                }
            }
        }

    }

    /**
     * Clears to 0, in place, each large region of 128 in res whose mean bgDist is at least minDist,
     * unless the ring around it is mostly reddish.
     */
    private static float[][] RemoveInnerRegion(float[][][] image, byte[][] bg, float[][] res,
                                               int minSize, int minDist) {
        // bgMask marks the 128 pixels of bg plus the first and last rows of the first dimension,
        // and bgDist is the BWdist map of that mask.
        int IM_WIDTH = bg.length;
        int IM_HEIGHT = bg[0].length;

        byte[][] bg2;
        BlobAnalysis.Region[] regions;
        int k;
        int[][] labelImage;
        int[] numOfRegions;
        int i;
        int j;
        double max_d = 0;
        int max_cnt = 0;

        float max_r;
        int col;
        int row;

        int npix;
        byte[][] bgMask;
        float[][] bgDist;
        float[][] regionDist;
        float[][] reddishMap;
        int npixBg;
        int IM_HEIGHT_roi;
        int IM_WIDTH_roi;

        byte[][] bg3;
        bg2 = new byte[IM_WIDTH][IM_HEIGHT];
        for (i = 0; i < IM_WIDTH; i++) {
            for (j = 0; j < IM_HEIGHT; j++) {
                if (res[i][j] == 128) {
                    bg2[i][j] = 1;
                } else {
                    bg2[i][j] = 0;
                }
            }
        }
        numOfRegions = new int[1];
        labelImage = new int[IM_WIDTH][IM_HEIGHT];
        regions = BlobAnalysis.FindRegions(bg2, labelImage, numOfRegions, 2);

        bgMask = new byte[IM_WIDTH][IM_HEIGHT];
        for (i = 0; i < IM_WIDTH; i++) {
            for (j = 0; j < IM_HEIGHT; j++) {
                k = ImageTools.byteToInt(bg[i][j]);
                if (k == 128) {
                    bgMask[i][j] = 1;
                } else {
                    bgMask[i][j] = 0;
                }

                if ((i == 0) || (i == IM_WIDTH - 1)) {
                    bgMask[i][j] = 1;
                }
            }
        }
        bgDist = ImageTools.BWdist(bgMask, null, null, -1);

        // A region is cleared only when it has at least minSize pixels, its mean bgDist is at
        // least minDist, and at most 25% of its ring pixels are reddish.
        for (k = 1; k <= numOfRegions[0]; k++) {
            if (regions[k].size < minSize) {
                continue;
            }
            max_d = 0.0;
            max_cnt = 0;
            for (i = 0; i < regions[k].ImageROI[2]; i++) {
                for (j = 0; j < regions[k].ImageROI[3]; j++) {
                    if (regions[k].Image[i][j] != 0) {
                        row = i + regions[k].ImageROI[0];
                        col = j + regions[k].ImageROI[1];
                        max_d += bgDist[row][col];
                        max_cnt++;
                    }
                }
            }
            if ((float) max_d / max_cnt < minDist) {
                continue;
            }

            max_cnt = 0;
            // max_d is reused as a ring width of 10 pixels. Padding bg3 by 10 on every side keeps
            // the whole ring inside the array.
            max_d = 10;
            IM_HEIGHT_roi = regions[k].ImageROI[2];
            IM_WIDTH_roi = regions[k].ImageROI[3];

            bg3 = new byte[IM_HEIGHT_roi + 2 * (int) max_d][IM_WIDTH_roi + 2 * (int) max_d];
            for (i = 0; i < IM_HEIGHT_roi; i++) {
                for (j = 0; j < IM_WIDTH_roi; j++) {
                    bg3[i + (int) max_d][j + (int) max_d] = regions[k].Image[i][j];
                }
            }

            regionDist = ImageTools.BWdist(bg3, null, null, -1);

            reddishMap = new float[IM_WIDTH][IM_HEIGHT];
            npixBg = 0;
            npix = 0;
            // Only pixels with 0 < regionDist <= 10 inside the unpadded column range count; positions
            // outside the image are skipped.
            for (i = 0; i < IM_HEIGHT_roi + 2 * (int) max_d; i++) {
                for (j = (int) max_d; j < IM_WIDTH_roi + (int) max_d; j++) {
                    if ((regionDist[i][j] > 0) && (regionDist[i][j] <= (int) max_d)) {
                        row = i + regions[k].ImageROI[0] - (int) max_d;
                        col = j + regions[k].ImageROI[1] - (int) max_d;
                        if ((row < 0) || (row >= IM_WIDTH) || (col < 0) || (col >= IM_HEIGHT)) {
                            continue;
                        }
                        npixBg++;
                        // A pixel counts as reddish when 0.95 times its first band exceeds both
                        // other bands and the first band is above 40. For example, 100, 90 and 94
                        // pass, because 95 exceeds both 90 and 94.
                        max_r = image[0][row][col] * 0.95f;
                        if ((max_r > image[1][row][col]) &&
                                (max_r > image[2][row][col]) && (image[0][row][col] > 40)) {
                            npix++;
                            reddishMap[row][col] = 255;
                        }
                    }
                }
            }
            // With no ring pixel inside the image, 0/0 gives NaN, this test fails, and the region
            // is cleared.
            if ((float) npix / npixBg > 0.25f) {
                continue;
            }
            for (i = 0; i < regions[k].ImageROI[2]; i++) {
                for (j = 0; j < regions[k].ImageROI[3]; j++) {
                    if (regions[k].Image[i][j] != 0) {
                        row = i + regions[k].ImageROI[0];
                        col = j + regions[k].ImageROI[1];
                        res[row][col] = 0;
                    }
                }
            }
        }
        // Returns the same array that was modified in place.
        return (res);
    }
}
