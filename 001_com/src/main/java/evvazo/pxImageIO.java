package evvazo;

import com.veldario.ips.geom.Size;
import com.veldario.ips.image.pxImage;

/**
Native image file input/output and buffer access.<p>
*/

public class pxImageIO
{
    //
    // load shared library (if possible)
    //
    static
    {
        // The same library is shared with the other evvazo classes, so loading it here is enough
        // for every native method in the package.
        try
        {
            // Calling a native method whose library is not loaded throws UnsatisfiedLinkError at
            // the call, not here.
            System.loadLibrary("evvazoJNI");
        }
        catch(Exception ex)
        {
        }
    }

    /**
     * Save an image to disk.<p>
     * @param inp_image
     * @param path
     * @param format the string representation of the image file extension.<p>
     * @param quality a compression value.<p>
     * @return true if successful, false otherwise
     */
    public static native boolean encode(pxImage inp_image, String path, String format, int quality);


    /**
     * Load an image from disk.<p>
     * @param out_image
     * @param path
     * @return out_image
     */
    public static native pxImage decode(pxImage out_image, String path);

    /**
     * This overload takes no output image, so the returned pxImage is the only handle to the
     * result.
     */
    public static native pxImage decode(String path);


    /**
    Load and resize an image from disk.<p>
    @param out_image the output image.<p>
    @param path the image path String.<p>
    @param nWidth  desired width of a rescaled output image.<p>
    @param nHeight desired height of a rescaled output image.<p>
    @param interpolation type of interpolation.
    @param preserve_aspect if nonzero then preserve the
     aspect ratio of the image when resizing, otherwise
     allow image distortion.
    @return the resized image
    */
    public static native pxImage decodeAndResize(pxImage out_image, String path,
                                                       int nWidth, int nHeight, int interpolation,
                                                       int preserve_aspect);

    /**
     * This overload takes no output image and returns the resized result; the same preserve_aspect
     * rule applies, where any nonzero value keeps the aspect ratio.
     */
    public static native pxImage decodeAndResize(String path,
                                           int nWidth, int nHeight, int interpolation,
                                           int preserve_aspect);


    /**
    Get a pxImage buffer for Java, returned as 8bit.<p>
    @param inp_image the input image that has a buffer of a defined type.<p>
    @return the image buffer for that type.<p>
    */
    public static native byte[] getImageBuffer(pxImage inp_image);

    /**
    Get an image buffer for Java, returned as 32bit.<p>
    @param inp_image the input image that has a 32bit buffer.
    @param channel the image channel to use.<p>
    @return the image buffer for that type.<p>
    */
    public static native int[] getImageBufferAsInt(pxImage inp_image);

    /**
     * Takes a caller-supplied array for the result and returns an int array.
     */
    public static native int[] getImageBufferAsInt(pxImage inp_image, int[] ret_buffer);

    /**
     * Takes a channel index to pick one channel of the image.
     */
    public static native int[] getImageBufferAsInt(pxImage inp_image, int channel);

    /**
     * Combines a caller-supplied result array with a single channel index.
     */
    public static native int[] getImageBufferAsInt(pxImage inp_image, int[] ret_buffer, int channel);

    /**
     Get an image buffer for Java, returned as 32bit floating point.<p>
     @param inp_image the input image that has a 32bit buffer.<p>
     @return the image buffer for that type.<p>
     */
    public static native float[] getImageBufferAsFloat(pxImage inp_image);


    /**
     * Set an image buffer from a Java byte array, based on the image type.<p>
     * @param ret_image the output image that has a buffer of type 8u
     * @param buffer the untagged byte array buffer that holds the pixel data.<p>
     * @param channel the image channel.
     * @return the image buffer for that type.<p>
     */
    public static native pxImage setImageBuffer(pxImage ret_image, byte[] buffer, int channel);

    /**
    * Set an image buffer from a Java float array, based on the image type.<p>
    * @param ret_image the output image that has a buffer of type 32f
    * @param buffer the untagged float array buffer that holds the pixel data.<p>
    * @param channel the image channel.
    * @return the image buffer for that type.<p>
    */
    public static native pxImage setImageBuffer(pxImage ret_image, float[] buffer, int channel);

    /**
      Get the image dimensions from an external image file.<p>
      @param filename the image file pathname.<p>
      @param ret_size the returned image dimension.
      @return true if read was successful. false otherwise.<p>
    */
    public static native boolean imageDimensions(String filename, Size ret_size);
}
