package evvazo;

import com.veldario.ips.color.pxColor;
import com.veldario.ips.geom.Face;
import com.veldario.ips.geom.Rectangle;
import com.veldario.ips.image.pxImage;
import com.veldario.ips.tools.pxHistogram;

/**
Native image manipulation tools.<p>
*/

public class pxImageTools
{
    //
    // load shared library (if possible)
    //
    static
    {
        // The block runs once, when the class is first initialized, and before any native method
        // here can be called.
        try
        {
            // Uses the same library name as the other evvazo classes.
            System.loadLibrary("evvazoJNI");
        }
        catch(Exception ex)
        {
        }
    }

    /**
      Resize an image.<p>
      @param inp_image the input image that has a buffer of a defined type.<p>
      @param ratio the size to expand/shrink the image by, where 1.0 = same size.<p>
      @param interpolation the interpolation type.<p>
      @return the interpolated image<p>
    */
    public static native pxImage resize(pxImage inp_image, float ratio, int interpolation);

    /**
     * Same ratio rule as above, where 1.0 keeps the size, but the result goes into ret_image; for
     * example, 0.5 on a 640x480 input aims at 320x240.
     */
    public static native pxImage resize(pxImage inp_image, pxImage ret_image, float ratio, int interpolation);

    /**
     Resize an image.<p>
     @param inp_image the input image that has a buffer of a defined type.<p>
     @param nWidth the output image width goal.<p>
     @param nHeight the output image height goal.<p>
     @param interpolation the interpolation type.<p>
     @return the interpolated image<p>
     */
    public static native pxImage resize(pxImage inp_image, int nWidth, int nHeight, int interpolation);

    /**
     * Same as the width and height overload above, but writes into the given ret_image.
     */
    public static native pxImage resize(pxImage inp_image, pxImage ret_image, int nWidth, int nHeight, int interpolation);



    /**
    Resize an image.<p>
    @param inp_image the input image.<p>
    @param src_roi the source roi.<p>
    @param ret_image the output resized image.<p>
    @param dst_roi the destination roi.<p>
    @param xFactor the x stretch or shrink ratio.<p>
    @param yFactor the y stretch or shrink ratio.<p>
    @param interpolation the value for interpolation of resize algorithm<p>
    @return the resized image, ret_image.<p>
    */
    public static native pxImage ippResize(pxImage inp_image, Rectangle src_roi,
                                                  pxImage ret_image, Rectangle dst_roi,
                                                  double xFactor, double yFactor,
                                                  int interpolation);
    /**
     Shrinks or stretches an image around a center point.<p>
     @param inp_image the input image.<p>
     @param src_roi the source roi.<p>
     @param ret_image the output resized image.<p>
     @param dst_roi the destination roi.<p>
     @param xFactor the x stretch or shrink ratio.<p>
     @param yFactor the y stretch or shrink ratio.<p>
     @param xCenter the x coordinate of the center.<p>
     @param yCenter the y coordinate of the center.<p>
     @param interpolation the value for interpolation of resize algorithm<p>
     @return the resized image, ret_image.<p>
    */
    public static native pxImage ippResizeCenter(pxImage inp_image, Rectangle src_roi,
                                                        pxImage ret_image, Rectangle dst_roi,
                                                        double xFactor, double yFactor,
                                                        double xCenter, double yCenter,
                                                        int interpolation);

    /**
     Resize using a squared pixel algorithm.<p>
     @param inp_image the input image.<p>
     @param src_roi the source roi.<p>
     @param ret_image the output resized image.<p>
     @param dst_roi the destination roi.<p>
     @param xFactor the x stretch or shrink ratio.<p>
     @param yFactor the y stretch or shrink ratio.<p>
     @param xShift the image <b>x</b> shift on the output, for dst_roi.<p>
     @param yShift the image <b>y</b> shift on the output, for dst_roi.<p>
     @param interpolation the value for interpolation of resize algorithm<p>
     @return the resized image, ret_image.<p>
    */

    public static native pxImage ippResizeSqrPixel(pxImage inp_image, Rectangle src_roi,
                                                pxImage ret_image, Rectangle dst_roi,
                                                double xFactor, double yFactor,
                                                double xShift, double yShift,
                                                int interpolation);

    /**
    Transpose an image.<p>
    @param inp_image the input image.<p>
    @param ret_image the output transposed image.<p>
    @param direction the flip direction.
    @return the transposed image, ret_image.<p>
    */
    public static native pxImage transpose(pxImage inp_image, pxImage ret_image, int direction);

    /**
     * Takes no output image, so the returned pxImage is the only reference to the transposed
     * result.
     */
    public static native pxImage transpose(pxImage inp_image, int direction);

    /**
     Paint an image into another image.<p>
     @param inp_image the input image.<p>
     @param inp_ret the source and out image.<p>
     @param xLoc the dst image x location.<p>
     @param yLoc the dst image y location.<p>
     @return the union of the two images, inp_ret.<p>
     */
    public static native pxImage paint(pxImage inp_image, pxImage inp_ret, int xLoc, int yLoc);

    /**
    Crop an image.<p>
    @param inp_image the input image.<p>
    @param ret_image the output cropped image.<p>
    @param x the start x to keep the top left corner of the image.<p>
    @param y the start y to keep the top left corner of the image.<p>
    @param nWidth the final width of the image.<p>
    @param nHeight the final height of the image.<p>
    @return the cropped image, ret_image.<p>
    */

    public static native pxImage crop(pxImage inp_image, pxImage ret_image,
                                      int x, int y,
                                      int nWidth, int nHeight);

    /**
     * Takes no output image; the returned image holds the nWidth x nHeight region that starts at
     * (x, y).
     */
    public static native pxImage crop(pxImage inp_image,
                                      int x, int y,
                                      int nWidth, int nHeight);

    /**
    Fill an image with a given color.<p>
    @param inp_ret the output filled image.<p>
    @param color the fill color.<p>
    @return the filled image, inp_ret.<p>
    */

    public static native pxImage fill(pxImage inp_ret, pxColor color);

    /**
     Fill an image region with a given color.<p>
     @param inp_ret the output filled image.<p>
     @param color the fill color.<p>
     @param x the start x of the region.<p>
     @param y the start y of the region.<p>
     @param nWidth the width of the region.<p>
     @param nHeight the height of the region.<p>
     @return the filled image, inp_ret.<p>
    */
    public static native pxImage fill(pxImage inp_ret, pxColor color,
                                      int x, int y,
                                      int nWidth, int nHeight);

    /**
     Rotate an image.<p>
     @param inp_image the input image.<p>
     @param ret_image the output rotated image.<p>
     @param angle the angle, in degrees.<p>
     @param interpolation the value of interpolation.<p>
     @return the rotated image.
     */
    public static native pxImage rotate(pxImage inp_image, pxImage ret_image,
                                        double angle,
                                        int interpolation);
    /**
     * Takes no output image; the angle is in degrees, as in the overload above.
     */
    public static native pxImage rotate(pxImage inp_image,
                                        double angle,
                                        int interpolation);

    /**
    Insert a mask image channel into the input image's alpha channel.<p>
    @param inp_image the input image.<p>
    @param inp_alpha the input alpha channel image mask.<p>
    @param fgRgbPixel the foreground image <b>rgb</b> pixel value.
    @return the image with a masked alpha.<p>
    */
    public static native pxImage insertAlpha(pxImage inp_image, pxImage inp_alpha, int fgRgbPixel);

    /**
    Lay out an image of a given size, growing its buffer when it is too small.<p>
    @param inp_ret the image to set up.<p>
    @param nWidth the image width.<p>
    @param nHeight the image height.<p>
    @param origin the image origin.<p>
    @param nChannels the number of channels.<p>
    @param imageType the element type (pxImage.PXT_*).<p>
    @return the image, inp_ret.<p>
    */

    public static native pxImage setImage(pxImage inp_ret, int nWidth, int nHeight, int origin, int nChannels, int imageType);

    /**
     Smooth an image with a moving box filter.  The filter is length X length pixels.<p>
     @param inp_image the input image.<p>
     @param ret_image the output filtered image.<p>
     @param filterSize the filter side length in pixels.<p>
     @return the filtered image.
    */
    public static native pxImage filterBox(pxImage inp_image, pxImage ret_image, int filterSize);

    /**
     Discard image channels by marking them with a true in the discard flags array for each channel.<p>
     @param inp_image the input image.<p>
     @param ret_image the output filtered image.<p>
     @param discardFlagsArray the discard flags array.<p>
     @return the discarded image.
     */
    public static native pxImage discardChannels(pxImage inp_image, pxImage ret_image, boolean[] discardFlagsArray);
    /**
     * Takes a single image that serves as both input and output, and the same per-channel flags as
     * discardChannels.
     */
    public static native pxImage discardChannels_inPlace(pxImage inp_ret, boolean[] discardFlagsArray);



    /**
     Convert an image to another image type.<p>
     @param inp_src the input image.<p>
     @param ret_dst the output image (same size as the src).<p>
     @param dstImageType the image type to convert to.<p>
     @param scaleFactorArray the array of float image scaling factors, one per channel.<p>
     @param shiftFactorArray the array of float image shift factors, one per channel.<p>
     @return a <b>dst</b> image of the desired type.
    */
    public static native pxImage convertType(pxImage inp_src, pxImage ret_dst, int dstImageType,
                                             float[] scaleFactorArray, float[] shiftFactorArray);

    /**
     Clone an image.<p>
     @param inp_src the input image.<p>
     @param ret_dst the output clone image.<p>
     User takes responsibility for releasing these images.<p>
     @return the cloned image.<p>
     */
    public static native pxImage cloneImage(pxImage inp_src);

    /**
     * Takes a caller-supplied destination; the caller is responsible for releasing both images.
     */
    public static native pxImage cloneImage(pxImage inp_src, pxImage ret_dst);

    /**
     Merge the channels of two images into one.<p>
     @param inp_image1 the first input image.<p>
     @param inp_image2 the second input image.<p>
     @param ret_image the output image: the channels of inp_image1, then those of inp_image2.<p>
     @return the merged image, ret_image.<p>
     */
    public static native pxImage merge(pxImage inp_image1, pxImage inp_image2, pxImage ret_image);

    /**
     Fill the histogram bins of an image.<p>
     @param inp_image the input image.<p>
     @param ret_hist the histogram to fill.<p>
     @param requested the requested curves (pxHistogram.HIST_*_REQ).<p>
     @param nbBins the number of bins.<p>
     @param binSize the tallest bar once scaled, or 0 for raw counts.<p>
     @param actions the actions.<p>
     @return true if successful, false otherwise.<p>
     */
    public static native boolean buildHistogram(pxImage inp_image, pxHistogram ret_hist, int requested, int nbBins, int binSize, int actions);

    /**
     * Reads the pixel at (x, y) into c.
     */
    public static native pxColor getPixel(pxImage inp_image, int x, int y, pxColor c);

    /**
     * Writes c into the pixel at (x, y).
     */
    public static native boolean setPixel(pxImage inp_ret, int x, int y, pxColor c);

    /**
     * Writes an rgb value into the pixel at (x, y).
     */
    public static native boolean setPixelRGB(pxImage inp_ret, int x, int y, int red, int green, int blue);

    /**
     Load the face classifier.<p>
     @param classifierPath the path of the cascade classifier file.<p>
     Throws an IllegalArgumentException when the file cannot be loaded.<p>
     */
    public static native void faceDetectionInit(String classifierPath);

    /**
     Set the face detection parameters, kept for all the following detections.<p>
     @param scaleFactor the search window growth from one scale to the next (above 1).<p>
     @param minScale the smallest search scale (unused).<p>
     @param maxScale the largest search scale (unused).<p>
     @param minNeighbors the overlapping detections a face needs, beyond the first.<p>
     @param minSize the smallest face side, as a fraction of the image's smaller side (0 = no bound).<p>
     @param maxSize the largest face side, as a fraction of the image's smaller side (0 = no bound).<p>
     */
    public static native void faceDetectionSettings(float scaleFactor, float minScale, float maxScale,
                                                    int minNeighbors, float minSize, float maxSize);

    /**
     Detect the faces of a byte image of 1, 3 or 4 channels.<p>
     @param inp_image the input image.<p>
     @return the faces found (an empty array when none), or null when the image cannot be searched.<p>
     */
    public static native Face[] faceDetection(pxImage inp_image);

    /**
     * Same as above; preprocess equalizes the grey image's histogram before the search.
     */
    public static native Face[] faceDetection(pxImage inp_image, boolean preprocess);

    /**
     * The face found with the most detections, or null when there is none.
     */
    public static native Face faceDetectionSingleFace(pxImage inp_image);
}
