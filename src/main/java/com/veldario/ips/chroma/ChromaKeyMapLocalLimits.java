package com.veldario.ips.chroma;

import com.veldario.ips.geom.Rectangle;
import evvazo.pxMath;

import java.util.Arrays;

public class ChromaKeyMapLocalLimits
{
public static void main()
{
}

/**
 * Marker for pixels already queued for examination. It must differ from ChromaKey.INVALID_BGD and
 * from any real L value, so listed pixels are neither re-queued nor used as references.
 */
private static int LISTED_BGD = 1001;
private static int MODE_GROW = 0;
private static int MODE_INTERP = 1;
private static int MAX_LAB = 10000;
private static int MIN_LAB = -10000;
/**
 * Shared by all calls. SegmentBackgroundWithLocalCriteria replaces it when a debug object is
 * passed, and FillHolesWithInterpolation always replaces it. SaveTextureImage reads it.
 */
static Debug36pix _debug = new Debug36pix();

/**
 * Grows the background region from the seed rectangle. A pixel is accepted as background
 * when its color, lightness and texture are close to the local background estimate.
 */
public static float[][][] SegmentBackgroundWithLocalCriteria(final float[][][] lab, final Rectangle rectangle,
        final float colorTol, final float lightTol, final float minTexture,
        final Boolean stopAtFirst, final Debug36pix debug36pix)
{
    int ii;
    final int npx = lab[0].length;
    final int npy = lab[0][0].length;
    float[][][] label = new float[3][npx][npy];
    final float[][][] labelBis = new float[3][npx][npy];
    int mode = MODE_GROW;   // initial mode
    // Each list holds one entry per pixel at most, because a pixel is marked LISTED_BGD before it
    // is queued and only INVALID_BGD pixels are queued.
    int[][] listA = new int[npx * npy][2];      // list for pixels to be examined
    int listA_count = 0;
    int[][] listB = new int[npx * npy][2];      // list for pixels to be examined at the next iteration
    int listB_count = 0;
    int[][] listC = new int[npx * npy][2];      // temporary list
    int listC_count = 0;
    if (debug36pix != null)
    {
        _debug = debug36pix;
    }
    float[] fitA = null, fitB = null;
    float[] fitList_L = new float[npx * npy];
    float[] fitList_A = new float[npx * npy];
    float[] fitList_B = new float[npx * npy];
    int fitList_count = 0;
    Boolean computeFit = true;
    int grow_count = 0;
    float texture_max = 0;                  // the maximum of the texture in the
    // detected background window
    Boolean firstRegion = true;

    Log.LogScreen(String.format("Segment background with local criteria:\n"), Log.LOG_DEBUG,
            _debug.ChromaKey.logLevel);
    // With win_dim 5, m is 2, so local means are taken over a 5x5 window.
    int win_dim = 5;
    float dD = colorTol;
    final float dD_Max = 5f;
    float dL = lightTol;
    final float dL_Max = 10f;
    final float dLTolerance = 12f;
    int m = win_dim / 2;
    final float[] list_L = new float[win_dim * win_dim];
    final float[] list_A = new float[win_dim * win_dim];
    final float[] list_B = new float[win_dim * win_dim];
    int list_count = 0;

    final float[][][] avgImage = new float[3][][];
    avgImage[0] = ImageTools.AverageImage(lab[0], 5);
    avgImage[1] = ImageTools.AverageImage(lab[1], 5);
    avgImage[2] = ImageTools.AverageImage(lab[2], 5);
    // Invalidate entire image
    for (int jj = 0; jj < npy; jj++)
    {
        for (ii = 0; ii < npx; ii++)
        {
            labelBis[0][ii][jj] = ChromaKey.INVALID_BGD;
            label[0][ii][jj] = ChromaKey.INVALID_BGD;
            label[1][ii][jj] = ChromaKey.INVALID_BGD;
            label[2][ii][jj] = ChromaKey.INVALID_BGD;
        }
    }

    // Compute the texture in the background
    long millis = System.currentTimeMillis();
    final float[] extremes = new float[2];
    final float[][] texture = Texture.PlaneFittingRange(lab[0], 5, extremes);

    final float texture_BGD = Binarization.RemoveBackground(texture, 2, extremes, 6);
    if (_debug.ChromaKey.saveDebugImages && _debug.ChromaKey.save_texture)
    {
        SaveTextureImage(texture);
    }
    Log.LogScreen(String.format("  Measured texture in : %d msec\n", System.currentTimeMillis() - millis),
            Log.LOG_DEBUG, _debug.ChromaKey.logLevel);
    float texture_max_limit;

    // The seed is a (2*win_dim+1)-pixel square around the rectangle's x and y only. With win_dim 5
    // that is 11x11, clipped to the image. Seed pixels are accepted without any test.
    for (int jj = rectangle.getY() - win_dim; jj <= rectangle.getY() + win_dim; jj++)
    {
        for (ii = rectangle.getX() - win_dim; ii <= rectangle.getX() + win_dim; ii++)
        {
            if ((jj >= 0) && (jj < npy) && (ii >= 0) && (ii < npx))
            {
                // Add it to the label image
                label[0][ii][jj] = lab[0][ii][jj];
                label[1][ii][jj] = lab[1][ii][jj];
                label[2][ii][jj] = lab[2][ii][jj];

                // Use it as a reference for the local color
                labelBis[0][ii][jj] = lab[0][ii][jj];
                labelBis[1][ii][jj] = lab[1][ii][jj];
                labelBis[2][ii][jj] = lab[2][ii][jj];
                texture_max = Math.max(texture_max, texture[ii][jj]);
            }
        }
    }
    // Worked example: a maximum seed texture of 4 gives a limit of 6. A flat seed, where the
    // maximum is near 0, falls back to the measured background texture. minTexture is always the
    // floor.
    texture_max_limit = (float) (texture_max * 1.5);
    if (texture_max_limit < 1E-10)
    {
        texture_max_limit = texture_BGD;
    }
    texture_max_limit = Math.max(minTexture, texture_max_limit);

    // now mark as listed all the points besides the patch
    for (int jj = rectangle.getY() - win_dim - 1; jj <= rectangle.getY() + win_dim + 1; jj++)
    {
        for (ii = rectangle.getX() - win_dim - 1; ii <= rectangle.getX() + win_dim + 1; ii++)
        {
            if ((jj >= 0) && (jj < npy) && (ii >= 0) && (ii < npx) && (labelBis[0][ii][jj] == ChromaKey.INVALID_BGD))
            {
                listA[listA_count][0] = ii;
                listA[listA_count][1] = jj;
                listA_count++;
                labelBis[0][ii][jj] = LISTED_BGD;
            }
        }
    }

    int mask_size = 0;
    int iteration = 0;
    int label_count = 0;
    int discard_count = 0;
    int pass = 1;
    int extension = 0;

    /*******************************************************************************
     * Region growing: every listed pixel is compared with the trimmed mean of the
     * already examined pixels around it. Accepted pixels are copied to the label image,
     * rejected ones keep the local mean in labelBis. The unlisted neighbours of every
     * examined pixel are listed for the next iteration.
     */
    while (listA_count > 0)  // while there are active pixels
    {
        iteration++;
        int passed = 0;
        int pass_Criterias;   // what criterias matched?
        for (int ll = 0; ll < listA_count; ll++)  // all the active pixels
        {
            // Scan the neighbors of a pixel
            final int kk = listA[ll][0];
            final int mm = listA[ll][1];
            mask_size++;
            // Debug hook for a specific pixel
            if ((kk == 192) && (mm == 162))
            {
                int breakpoint = 1;
            }

            // Scan the neighbors without color limits.
            float meanVal_L = 0, meanVal_A = 0, meanVal_B = 0;
            int pix_count = 0;

            // Empty the list of local sampled pixels
            list_count = 0;
            for (int jj = mm - m; jj <= mm + m; jj++)
            {
                for (ii = kk - m; ii <= kk + m; ii++)
                {
                    // Only examined pixels count as references, whether they were accepted or
                    // replaced by a local mean. Pixels that are only listed are skipped.
                    if (jj >= 0 && jj < npy && ii >= 0 && ii < npx
                            && labelBis[0][ii][jj] != ChromaKey.INVALID_BGD
                            && labelBis[0][ii][jj] != LISTED_BGD) // Marked by points around the initial patch
                    {
                        meanVal_L += labelBis[0][ii][jj];
                        meanVal_A += labelBis[1][ii][jj];
                        meanVal_B += labelBis[2][ii][jj];
                        pix_count++;
                        list_L[list_count] = labelBis[0][ii][jj];
                        list_A[list_count] = labelBis[1][ii][jj];
                        list_B[list_count] = labelBis[2][ii][jj];
                        list_count++;
                    }
                }
            }
            // Take the labeled pixels in the neighbors:
            if (pix_count > 0)
            {
                meanVal_L /= pix_count;
                meanVal_A /= pix_count;
                meanVal_B /= pix_count;
            }
            else
            {
                // A queued pixel always touches an examined one, so a zero count stops the whole
                // segmentation and returns what is labelled so far.
                System.out.println("*** Fatal Error in SegmentBackgroundWithLocalCriteria: " +
                        "not enough points to estimate the local color");
                return label;
            }
            float mean_L = meanVal_L, mean_A = meanVal_A, mean_B = meanVal_B;
            if (list_count > 1)
            {
                // Trimmed mean: keep the values between the 30th and the 70th percentile; a single
                // value is its own mean
                Arrays.sort(list_L, 0, list_count);
                Arrays.sort(list_A, 0, list_count);
                Arrays.sort(list_B, 0, list_count);

                // Worked example: 25 samples give indices 7 to 16, so 10 central values are
                // averaged per channel. Each channel is sorted on its own, so the kept L, A and B
                // values need not come from the same pixels.
                final int pix_start = (int) (0.3 * list_count);
                final int pix_end = (int) (0.7 * list_count);

                pix_count = 0;
                float mean_val1 = 0, mean_val2 = 0, mean_val3 = 0;
                // Add the kept values and divide by their number
                for (int jj = pix_start; jj < pix_end; jj++)
                {
                    mean_val1 += list_L[jj];
                    mean_val2 += list_A[jj];
                    mean_val3 += list_B[jj];
                    pix_count++;
                }
                mean_L = mean_val1 / pix_count;
                mean_A = mean_val2 / pix_count;
                mean_B = mean_val3 / pix_count;
            }

            // analyse the criteria to invalidate a point
            pass_Criterias = 1;

            // by default criteria are ok
            float dA = avgImage[1][kk][mm] - mean_A;
            float dB = avgImage[2][kk][mm] - mean_B;
            final float dAB_Measured = pxMath.sqrtf(dA * dA + dB * dB);

            // Stays so large that the interpolated test cannot pass until fitA and fitB exist,
            // which is after the first switch to INTERP.
            float dAB_Interp = 1E20f;
            if ((fitA != null) && (fitB != null))
            {
                final float Al = LinearAlgebra.Eval2DLine(fitA, avgImage[0][kk][mm]);
                final float Bl = LinearAlgebra.Eval2DLine(fitB, avgImage[0][kk][mm]);
                dA = avgImage[1][kk][mm] - Al;
                dB = avgImage[2][kk][mm] - Bl;
                dAB_Interp = pxMath.sqrtf(dA * dA + dB * dB);

            }

            // criterion C: the color consistency. The pixel color must be close to the mean
            if ((!(dAB_Measured < dD) && !(dAB_Interp < dD)) || !(avgImage[0][kk][mm] - 10 < mean_L)
                    || !(avgImage[0][kk][mm] > 8)
                    || !(avgImage[0][kk][mm] < mean_L + dL) || !(avgImage[0][kk][mm] > mean_L - dL))
            {
                pass_Criterias = 0;
            }

            ////   criterion D: the local texture
            if (!(texture[kk][mm] <= texture_max_limit))
            {
                pass_Criterias = 0;
            }
            if (pass_Criterias == 1)    // this pixel is accepted as background
            {
                passed++;
                // From here on the pixel serves as a reference for its neighbours' local means.
                labelBis[0][kk][mm] = lab[0][kk][mm];   // note it for further measurements
                labelBis[1][kk][mm] = lab[1][kk][mm];
                labelBis[2][kk][mm] = lab[2][kk][mm];

                label[0][kk][mm] = lab[0][kk][mm];   // copy the pixel
                label[1][kk][mm] = lab[1][kk][mm];
                label[2][kk][mm] = lab[2][kk][mm];

                // Keep track of the total count
                label_count++;
                // Only pixels accepted before the first INTERP step feed the L-versus-AB fit,
                // because computeFit is cleared there.
                if (computeFit)
                {
                    // Fill in the arrays for fitting an interpolating the background
                    fitList_L[fitList_count] = avgImage[0][kk][mm];
                    fitList_A[fitList_count] = avgImage[1][kk][mm];
                    fitList_B[fitList_count] = avgImage[2][kk][mm];
                    fitList_count++;
                }
            }
            else
            {
                // adjust the local color to avoid this exceptional pixel and avoid
                // bias the mean value
                labelBis[0][kk][mm] = mean_L;
                labelBis[1][kk][mm] = mean_A;
                labelBis[2][kk][mm] = mean_B;
                label[0][kk][mm] = ChromaKey.INVALID_BGD;
                label[1][kk][mm] = ChromaKey.INVALID_BGD;
                label[2][kk][mm] = ChromaKey.INVALID_BGD;
                discard_count++;
            }

            // Search around the pixel for new ones
            for (int nn = mm - 1; nn <= mm + 1; nn++)
            {
                for (int nm = kk - 1; nm <= kk + 1; nm++)
                {
                    if (nn >= 0 && nn < npy
                            && nm >= 0 && nm < npx
                            && labelBis[0][nm][nn] == ChromaKey.INVALID_BGD)
                    {
                        labelBis[0][nm][nn] = LISTED_BGD;
                        listB[listB_count][0] = nm;
                        listB[listB_count][1] = nn;
                        listB_count++;
                    }
                }
            }
        }//for
        // at this point either it will be mode 0 or mode 1 (or none anymore - end it)
        // reuse list A instead of creating a new one
        listA_count = 0;
        listC_count = 0;
        // A queued point goes to listA if any 8-neighbour is already in the label image. Otherwise
        // it goes to listC.
        for (int ll = 0; ll < listB_count; ll++)
        {
            // A listed point with a valid neighbour goes to A, the others to C
            final int kk = listB[ll][0];
            final int mm = listB[ll][1];
            boolean hasNeighbors = false;

            // Scan around the marked points for valid (non-interpolated) data
            for (int nn = mm - 1; nn <= mm + 1; nn++)
            {
                for (int nm = kk - 1; nm <= kk + 1; nm++)
                {
                    // if any point is valid, this must be processed
                    if (nn >= 0 && nn < npy
                            && nm >= 0 && nm < npx
                            && ((label[0][nm][nn] > ChromaKey.INVALID_BGD + 1E-10) || (label[0][nm][nn]
                            < ChromaKey.INVALID_BGD - 1E-10)))
                    {
                        hasNeighbors = true;
                    }
                }
            }

            if (hasNeighbors == true)    // this point's color is already available
            {
                listA[listA_count][0] = kk;
                listA[listA_count][1] = mm;
                listA_count++;
            }
            else
            {
                listC[listC_count][0] = kk;
                listC[listC_count][1] = mm;
                listC_count++;
            }
        }

        // GROW: examine the points next to valid pixels with the initial tolerances
        // INTERP: relax the tolerances and examine the remaining points
        if (listA_count > 0)
        {
            mode = MODE_GROW;

            // The points without valid neighbours wait in listB for the next iteration
            int listSwap[][] = listC;
            listC = listB;
            listB = listSwap;
            listB_count = listC_count;
            extension = 0;
            dD = colorTol;
            dL = lightTol;
            win_dim = 5;
            grow_count++;
        }
        else
        {
            // No listed point touches a valid pixel: relax the tolerances and
            // continue with the remaining points
            mode = MODE_INTERP;

            // Save the first detected region once, for debugging
            if (firstRegion == true)
            {
                // Make sure not to save it again in this run
                firstRegion = false;

                if (_debug.ChromaKey.saveDebugImages && _debug.ChromaKey.save_firstregion)
                {
                    final float[][][] rgb = ChromaKey.ConvertLABtoRGB(label);

                    Image_IO.saveArrayToImage(rgb,
                            _debug.ChromaKey.path + "_" + "FIRSTREGION" + _debug.settings + "."
                                    + _debug.format,
                            "bmp");
                }
            }

            // With stopAtFirst only the first connected region is returned. No fit, second pass or
            // small-region cleanup is applied to it.
            if (stopAtFirst)
            {
                // Stop after the first connected region
                return label;
            }

            if (computeFit)
            {
                // We need to create the interpolated background, a linear
                // relationship between L and (A B), so calculate using data
                // gathered above
                fitA = ChromaKey.FitLightVersusColor(fitList_L, fitList_A, fitList_count);
                fitB = ChromaKey.FitLightVersusColor(fitList_L, fitList_B, fitList_count);

                // The fit is computed only once
                computeFit = false;

                // Print out the residual values of the fit for debugging
                final float rsquareA = LinearAlgebra.RSquare(fitList_L, fitList_A, fitList_count);
                final float rsquareB = LinearAlgebra.RSquare(fitList_L, fitList_B, fitList_count);
                System.out.printf(
                        "  AB VS L : rsquares:  %.2f   %.2f\n",
                        rsquareA, rsquareB);
            }

            // Continue with the points that had no valid neighbour
            int listTemp[][] = listC;
            listC = listA;
            listA = listTemp;
            listA_count = listC_count;
            listB_count = 0;

            extension++;

            // Increase tolerance, up to an empirical maximum
            final int maxTol = 50;
            // Tolerances grow linearly over 50 extensions. Worked example: colorTol 2, dD_Max 5
            // and extension 10 give 2 + 10*3/50 = 2.6. A tolerance that starts above its maximum
            // is clamped down to the maximum. Any GROW step resets extension and the tolerances.
            dD = Math.min(colorTol + (extension * (dD_Max - colorTol)) / maxTol, dD_Max);
            dL = Math.min(lightTol + (extension * (dL_Max - lightTol)) / maxTol, dL_Max);

            // Window size, currently the same in both cases
            if (extension > 5)
            {
                win_dim = 5;
            }
            else
            {
                win_dim = 5;
            }

            grow_count = 0;
        }
        // No points left: on the first pass, list again every invalid pixel next to a valid one
        if (listA_count == 0 && pass == 1)
        {
            pass++;
            win_dim = 5;

            for (int jj = 0; jj < npy; jj++)
            {
                for (ii = 0; ii < npx; ii++)
                {
                    if (!(label[0][ii][jj] > ChromaKey.INVALID_BGD + 1E-10)
                            && !(label[0][ii][jj] < ChromaKey.INVALID_BGD - 1E-10))
                    {
                        boolean neighbor = false;
                        for (int nn = jj - 1; nn <= jj + 1; nn++)
                        {
                            for (int nm = ii - 1; nm <= ii + 1; nm++)
                            {
                                if (nn >= 0 && nn < npy && nm >= 0 && nm < npx
                                        && (label[0][nm][nn] > ChromaKey.INVALID_BGD + 1E-10
                                        || label[0][nm][nn] < ChromaKey.INVALID_BGD - 1E-10))
                                {
                                    neighbor = true;
                                }
                            }
                        }
                        if (neighbor)
                        {
                            labelBis[0][ii][jj] = LISTED_BGD;
                            listA[listA_count][0] = ii;
                            listA[listA_count][1] = jj;
                            listA_count++;
                        }
                        else
                        {
                            labelBis[0][ii][jj] = ChromaKey.INVALID_BGD;
                        }
                    }
                }
            }
        }
        // The window is always 5, so m stays 2.
        m = win_dim / 2;
    } // while ( listA_count>0 )

    System.out.println("  Background segmentation done: " + iteration + " iterations.");

    if (_debug.ChromaKey.saveDebugImages && fitA != null && fitB != null)
    {
        ChromaKey.ConvertLABusingMapping(lab, fitA, fitB, _debug.ChromaKey.path
                + "_" + "MAP_AB_VS_L" + _debug.settings + "." + _debug.format);
    }

    // Before returning, remove the small green foreground regions that are left
    label = ChromaKey.RemoveSmallGreenForegroundRegions(label, labelBis, lab);

    return label;
}

/**
 * The AB channels are stored with an offset of 1000. Chroma magnitudes are taken after subtracting
 * it.
 */
private static float OFFSETAB = 1000;

/*****************************************************************
 Fills the invalid background pixels that touch valid ones, growing
 inwards iteration by iteration. A hole gets the mean of its valid
 neighbours, blended towards the global background mean as the
 iterations increase. During the first maxLoops iterations, a hole
 whose assigned value lies close to the planes fitted to the
 neighbouring assigned pixels gets that assigned value back.
 *****************************************************************/
@SuppressWarnings({"ConstantConditions", "UnusedDeclaration", "UnusedAssignment"})
public static float[][][] FillHolesWithInterpolation(final float[][][] lab, final float[][][] assignedLab,
        final int maxLoops, final Debug36pix dbg)
{
    int ii;
    int neigh_count;
    float meanVal_L = 0, meanVal_A = 0, meanVal_B = 0;
    int erosions;
    int iteration;
    final int npx = lab[0].length;
    final int npy = lab[0][0].length;
    int[][] hole_list = new int[npx * npy][2];
    final float[] hole_list_L = new float[npx * npy], hole_list_A = new float[npx * npy], hole_list_B = new float[npx
            * npy];
    int[][] hole_reserve_list = new int[npx * npy][2];
    final float[][] listPos_temp = new float[npx * npy][2];
    final float[] list_L = new float[npx * npy], list_C = new float[npx * npy];
    int pix_count;
    final float[][][] label = new float[3][npx][npy];
    final float offsetAB = OFFSETAB;

    // BGD noise estimation
    final float[] bgd_noise_coeff_L = new float[1];
    final float[] bgd_noise_coeff_C = new float[1];

    _debug = dbg;

    /*** Settings ****/
    erosions = 0;
    final int plane_fit_range_max = 5;
    final int plane_fit_range_min = 5;
    final float plane_fit_range_inc = 0.1f;
    final int interpolation_blend_iterations = 300;
    final float error_level_L = 4.5f;
    final float error_level_C = 3.50f;

    Log.LogScreen(String.format("Background interpolation  ...\n"), Log.LOG_DEBUG, _debug.ChromaKey.logLevel);
    // Erode the image from the edges for safety, we should have a margin of error
    // on the translation portion we are extracting.
    for (int ei = 0; ei < erosions; ei++)
    {
        lab[0] = ImageTools.ErodeImage(lab[0], 3, ImageTools.BINARYMORPH, ChromaKey.INVALID_BGD);
        lab[1] = ImageTools.ErodeImage(lab[1], 3, ImageTools.BINARYMORPH, ChromaKey.INVALID_BGD);
        lab[2] = ImageTools.ErodeImage(lab[2], 3, ImageTools.BINARYMORPH, ChromaKey.INVALID_BGD);
    }

    Log.LogScreen(String.format("  Erosion done\n"), Log.LOG_DEBUG, _debug.ChromaKey.logLevel);


    int n_hole_count = 0;
    int n_fill_count = 0;
    for (ii = 0; ii < npx; ii++)
    {
        for (int jj = 0; jj < npy; jj++)
        {
            label[0][ii][jj] = lab[0][ii][jj];
            label[1][ii][jj] = lab[1][ii][jj];
            label[2][ii][jj] = lab[2][ii][jj];
            // A hole is a pixel equal to ChromaKey.INVALID_BGD within 1e-10. A valid pixel is one
            // below that value. LISTED_BGD, at 1001, counts as neither.
            if (lab[0][ii][jj] < ChromaKey.INVALID_BGD + 1e-10 && lab[0][ii][jj] > ChromaKey.INVALID_BGD - 1e-10)   // holes are found
            {
                // A hole next to a valid pixel is listed
                boolean nEnclosed = false;
                for (int ni = ii - 1; ni <= ii + 1 && !nEnclosed; ni++)
                {
                    for (int nj = jj - 1; nj <= jj + 1 && !nEnclosed; nj++)
                    {
                        if ((ni >= 0 && ni < npx && nj >= 0 && nj < npy)
                                && lab[0][ni][nj] < ChromaKey.INVALID_BGD - 1e-10)   // at least one valid neighbor
                        {
                            nEnclosed = true;
                        }
                    }
                }
                // Only holes that touch a valid pixel are queued. So when n_hole_count is nonzero,
                // n_fill_count is nonzero too, and the global means below are finite.
                if (nEnclosed)
                {
                    hole_list[n_hole_count][0] = ii;    // add the pixel to the list
                    hole_list[n_hole_count][1] = jj;
                    n_hole_count++;

                    label[0][ii][jj] = LISTED_BGD;   // mark it as already considered
                }
            }
            else                    // assigned point in the background
            {
                meanVal_L += label[0][ii][jj];
                meanVal_A += label[1][ii][jj];
                meanVal_B += label[2][ii][jj];
                n_fill_count++;
            }
        }
    }

    // Called before the empty-hole check, so the noise is estimated around the first ring of
    // holes.
    EstimateBackgroundNoise(lab, hole_list, n_hole_count, plane_fit_range_min, bgd_noise_coeff_L, bgd_noise_coeff_C);


    if (n_hole_count == 0)  // nothing to do
    {
        return label;
    }

    // Global mean of the assigned background
    final float bgd_mean_L = meanVal_L / n_fill_count;
    final float bgd_mean_A = meanVal_A / n_fill_count;
    final float bgd_mean_B = meanVal_B / n_fill_count;

    // now do a loop to solve pixel by pixel
    Log.LogScreen(String.format("  Doing interpolation...\n"), Log.LOG_DEBUG, _debug.ChromaKey.logLevel);
    iteration = 0;
    // The iteration count is capped at the larger image dimension, so holes that a fill front
    // cannot reach stay as they are.
    while (n_hole_count > 0 && iteration < Math.max(npy, npx))
    {
        int hole_reserve_count = 0;
        // With both the minimum and the maximum at 5, the range is always 5, giving an 11x11
        // neighbourhood.
        final int plane_fit_range = Math.min((int) (plane_fit_range_min + (iteration * plane_fit_range_inc)),
                plane_fit_range_max);
        iteration++;

        // use the data in hole list to fill the holes
        for (int n = 0; n < n_hole_count; n++)
        {
            final int kk = hole_list[n][0];           // next pixel to fill
            final int mm = hole_list[n][1];
            float dist_min = (float) 1e20;
            neigh_count = 0;
            pix_count = 0;
            meanVal_L = 0.0f;
            meanVal_A = 0.0f;
            meanVal_B = 0.0f;

            // Build list of neighbors within plane_fit_range
            for (int ii2 = kk - plane_fit_range; ii2 <= kk + plane_fit_range; ii2++)
            {
                for (int jj2 = mm - plane_fit_range; jj2 <= mm + plane_fit_range; jj2++)
                {
                    if ((jj2 >= 0) && (jj2 < npy) && (ii2 >= 0) && (ii2 < npx))
                    {
                        // If this pixel has a value, add it to the reference points, it is encroaching on our hole we are filling
                        if (label[0][ii2][jj2] < ChromaKey.INVALID_BGD - 1e-10)   // points from the neighborhood of the filling
                        {
                            meanVal_L += label[0][ii2][jj2];
                            meanVal_A += label[1][ii2][jj2];
                            meanVal_B += label[2][ii2][jj2];
                            pix_count++;

                            // Unchanged assigned points are used for the plane fit in the first iterations
                            if ((iteration < maxLoops) &&
                                    label[0][ii2][jj2] == assignedLab[0][ii2][jj2] &&
                                    label[1][ii2][jj2] == assignedLab[1][ii2][jj2] &&
                                    label[2][ii2][jj2] == assignedLab[2][ii2][jj2])
                            {
                                listPos_temp[neigh_count][0] = ii2;
                                listPos_temp[neigh_count][1] = jj2;

                                // Fill the X, Y, Z list with the L value
                                list_L[neigh_count] = label[0][ii2][jj2];

                                // Use the magnitude of (A B) as the representative chroma value for plane fitting
                                final float a = label[1][ii2][jj2] - offsetAB;
                                final float b = label[2][ii2][jj2] - offsetAB;
                                list_C[neigh_count] = (float) Math.sqrt((a * a + b * b));
                                neigh_count++;

                                // find the distance for a point to the hole we are filling
                                final float dist = (float) Math.sqrt((ii2 - kk) * (ii2 - kk) +
                                        (jj2 - mm) * (jj2 - mm));
                                dist_min = Math.min(dist_min, dist);
                            }
                        }
                        else if (label[0][ii2][jj2] > ChromaKey.INVALID_BGD - 1e-10 && label[0][ii2][jj2] < ChromaKey.INVALID_BGD + 1e-10
                                && ii2 <= kk + 1 && ii2 >= kk - 1 && jj2 <= mm + 1 && jj2 >= mm - 1)
                        {
                            // Direct neighbours that are still holes are listed for the next iteration
                            label[0][ii2][jj2] = LISTED_BGD;
                            hole_reserve_list[hole_reserve_count][0] = ii2;
                            hole_reserve_list[hole_reserve_count][1] = jj2;
                            hole_reserve_count++;
                        }
                    }
                }
            }

            // Fill the hole if it has valid neighbours
            if (pix_count > 0)
            {
                //fill the hole by combining the neighborhood color with the mean color proportionally to the iteration number
                float pct = (float) Math.min(iteration, interpolation_blend_iterations) /
                        interpolation_blend_iterations;
                hole_list_L[n] =
                        meanVal_L / pix_count;
                hole_list_A[n] = meanVal_A / pix_count;
                hole_list_B[n] = meanVal_B / pix_count;

                // Blend the local mean towards the global background mean
                hole_list_L[n] = (hole_list_L[n]) * (1 - pct) + bgd_mean_L * pct;
                hole_list_A[n] = (hole_list_A[n]) * (1 - pct) + bgd_mean_A * pct;
                hole_list_B[n] = (hole_list_B[n]) * (1 - pct) + bgd_mean_B * pct;

                // With enough close reference points, check whether the assigned value fits the planes
                if (iteration < maxLoops &&
                        neigh_count > 6 &&
                        dist_min < 4
                        )
                {
                    // the points are fitted on a plane to interpolate the background level
                    float coeff[] = LinearAlgebra.FitPlane(listPos_temp, list_L, neigh_count, null);
                    float mean = LinearAlgebra.EvalPlane(coeff, kk, mm);   // and the hole point is estimated as the plane value

                    // Compare the assigned value with the plane estimate
                    float diffl = MyAbs(assignedLab[0][kk][mm] - mean);

                    // Do the same for the chroma magnitude
                    float ABc_mean[] = LinearAlgebra.FitPlane(listPos_temp, list_C, neigh_count, null);
                    float Va = assignedLab[1][kk][mm] - offsetAB;
                    float Vb = assignedLab[2][kk][mm] - offsetAB;
                    float mag = pxMath.sqrtf(Va * Va + Vb * Vb);
                    float mean_c = LinearAlgebra.EvalPlane(ABc_mean, kk, mm);
                    float diffc = MyAbs(mag - mean_c);
                    // Thresholds scale with the estimated noise: 4.5 times the L noise and 3.5
                    // times the chroma noise.
                    if (diffl < error_level_L * bgd_noise_coeff_L[0] && diffc <
                            error_level_C * bgd_noise_coeff_C[0])
                    {
                        hole_list_L[n] = assignedLab[0][kk][mm];
                        hole_list_A[n] = assignedLab[1][kk][mm];
                        hole_list_B[n] = assignedLab[2][kk][mm];

                        // Restore the assigned value in the input as well
                        lab[0][kk][mm] = hole_list_L[n];
                        lab[1][kk][mm] = hole_list_A[n];
                        lab[2][kk][mm] = hole_list_B[n];
                    }
                }
            }
        }//(for n )

        // Store the filled values into the label matrix
        for (int n = 0; n < n_hole_count; n++)    // fill-in the holes
        {
            label[0][hole_list[n][0]][hole_list[n][1]] = hole_list_L[n];
            label[1][hole_list[n][0]][hole_list[n][1]] = hole_list_A[n];
            label[2][hole_list[n][0]][hole_list[n][1]] = hole_list_B[n];
        }


        // The listed neighbours become the holes of the next iteration
        int[][] listSwap = hole_list;
        hole_list = hole_reserve_list;
        hole_reserve_list = listSwap;
        n_hole_count = hole_reserve_count;
    }//while (n_hole_count>0)

    Log.LogScreen(String.format("  Interpolation done, %d iterations.\n", iteration), Log.LOG_DEBUG,
            _debug.ChromaKey.logLevel);

    Log.LogScreen(String.format("  Background interpolation done.\n"), Log.LOG_DEBUG, _debug.ChromaKey.logLevel);

    return label;
}

/**
 * Stores in R_L and R_C the mean of the coefficient that FitPlane returns in its fourth argument,
 * taken over the listed pixels. The plane fit uses every non-hole pixel within the range.
 */
static private void EstimateBackgroundNoise(final float[][][] lab, final int[][] bgd_list, final int bgd_count,
        final int plane_fit_range, final float[] R_L, final float[] R_C)
{
    int ii;
    int jj;
    int n;
    int kk;
    int mm;
    // The buffers hold a full (2r+1)^2 window. With r = 5 that is 121 points.
    final float[][] posList = new float[((2 * plane_fit_range + 1) * (2 * plane_fit_range + 1))][2];
    final float[] dataList_L = new float[((2 * plane_fit_range + 1) * (2 * plane_fit_range + 1))];
    final float[] dataList_C = new float[((2 * plane_fit_range + 1) * (2 * plane_fit_range + 1))];
    int list_count = 0;
    int valid_count;
    final float offsetAB = OFFSETAB;
    final int npx = lab[0].length;
    final int npy = lab[0][0].length;

    // Set to zero to accumulate sum along the loop
    R_L[0] = 0;
    R_C[0] = 0;

    int valid_loops = 0;
    for (n = 0; n < bgd_count; n++)
    {
        kk = bgd_list[n][0];           // next pixel to fill
        mm = bgd_list[n][1];

        valid_count = 0;
        for (ii = kk - plane_fit_range; ii <= kk + plane_fit_range; ii++)
        {
            for (jj = mm - plane_fit_range; jj <= mm + plane_fit_range; jj++)
            {
                if ((jj >= 0) && (jj < npy) && (ii >= 0) && (ii < npx))
                {
                    // Here "valid" means anything not equal to ChromaKey.INVALID_BGD, so
                    // LISTED_BGD pixels are included.
                    if ((lab[0][ii][jj] > ChromaKey.INVALID_BGD + 1E-10) || (lab[0][ii][jj]
                            < ChromaKey.INVALID_BGD - 1E-10))   // points from the neighborhood of the filling
                    {
                        posList[valid_count][0] = ii;
                        posList[valid_count][1] = jj;
                        dataList_L[valid_count] = lab[0][ii][jj];

                        // Chroma magnitude relative to the AB offset
                        final float a = lab[1][ii][jj] - offsetAB;
                        final float b = lab[2][ii][jj] - offsetAB;
                        dataList_C[valid_count] = pxMath.sqrtf(a * a + b * b);
                        valid_count++;
                    }
                }
            }
        }

        // Fit a plane to the background colors in this region
        final float[] coeff_L = new float[1];
        final float[] coeff_C = new float[1];
        LinearAlgebra.FitPlane(posList, dataList_L, valid_count, coeff_L);
        LinearAlgebra.FitPlane(posList, dataList_C, valid_count, coeff_C);
        R_L[0] += coeff_L[0];
        R_C[0] += coeff_C[0];
        valid_loops++;
    }

    // Average the noise estimate over all the listed pixels
    R_L[0] /= valid_loops;
    R_C[0] /= valid_loops;
}

private static float MyAbs(final float a)
{
    return a < 0 ? -a : a;
}


private static void SaveTextureImage(final float[][] ltexture)
{
    int jj;
    int ii;

    final int dimx = ltexture.length;
    final int dimy = ltexture[0].length;
    final byte[][] texture = new byte[dimx][dimy];
    for (jj = 0; jj < dimx; jj++)
    {
        for (ii = 0; ii < dimy; ii++)
        {
            // Worked example: a texture of 10.2 or more saturates at 255. Values from 128 to 255
            // are stored as negative bytes with the same unsigned bit pattern.
            float value = 25 * ltexture[jj][ii];
            if (value > 255)
            {
                value = 255;
            }
            texture[jj][ii] = (byte) value;
        }
    }

    final String file = _debug.ChromaKey.path + "_" + "TEXTURE" + _debug.settings + "." + _debug.format;
    Image_IO.saveArrayToImage(texture, file, _debug.format);
}
}
