package evvazo;

import com.veldario.ips.geom.Size;
import com.veldario.ips.image.pxImage;

import java.awt.image.BufferedImage;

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

    //
    // Java conversion helpers over the buffer calls. Float arrays are indexed [plane][x][y] with
    // planes R, G, B(, A); image buffers hold B, G, R(, A).
    //

    /**
     * The buffer channel of a plane: R, G, B planes go to channels 2, 1, 0, others keep their index.
     */
    private static int channelOfPlane(int plane, int nPlanes) {
        return (nPlanes >= 3 && plane < 3) ? 2 - plane : plane;
    }

    /**
     * Copy a byte image (1, 3 or 4 channels) into a BufferedImage.<p>
     */
    public static BufferedImage getAsBufferedImage(pxImage inp_image) {
        int w = inp_image.getWidth();
        int h = inp_image.getHeight();
        int n = inp_image.getNChannels();
        byte[] buffer = getImageBuffer(inp_image);
        BufferedImage bi = new BufferedImage(w, h, n == 1 ? BufferedImage.TYPE_BYTE_GRAY
                : (n == 4 ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB));
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = (y * w + x) * n;
                if (n == 1) {
                    bi.getRaster().setSample(x, y, 0, buffer[i] & 0xff);
                } else {
                    int a = (n == 4) ? (buffer[i + 3] & 0xff) : 0xff;
                    bi.setRGB(x, y, (a << 24) | ((buffer[i + 2] & 0xff) << 16) | ((buffer[i + 1] & 0xff) << 8) | (buffer[i] & 0xff));
                }
            }
        }
        return bi;
    }

    /**
     * Copy a BufferedImage into a byte image: 4 channels when it has alpha, 3 otherwise.<p>
     */
    public static pxImage getAsPxImage(BufferedImage inp_image, pxImage ret_image, int origin) {
        int w = inp_image.getWidth();
        int h = inp_image.getHeight();
        int n = inp_image.getColorModel().hasAlpha() ? 4 : 3;
        byte[] buffer = new byte[w * h * n];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = inp_image.getRGB(x, y);
                int i = (y * w + x) * n;
                buffer[i] = (byte) c;
                buffer[i + 1] = (byte) (c >> 8);
                buffer[i + 2] = (byte) (c >> 16);
                if (n == 4) buffer[i + 3] = (byte) (c >> 24);
            }
        }
        pxImageTools.setImage(ret_image, w, h, origin, n, pxImage.PXT_BYTE);
        return setImageBuffer(ret_image, buffer, -1);
    }

    /**
     * Copy float planes into a float image with one channel per plane.<p>
     */
    public static pxImage getAsPxImage(float[][][] planes, pxImage ret_image, int origin) {
        int w = planes[0].length;
        int h = planes[0][0].length;
        pxImageTools.setImage(ret_image, w, h, origin, planes.length, pxImage.PXT_FLOAT);
        float[] buffer = new float[w * h];
        for (int p = 0; p < planes.length; p++) {
            for (int x = 0; x < w; x++) {
                for (int y = 0; y < h; y++) {
                    buffer[y * w + x] = planes[p][x][y];
                }
            }
            setImageBuffer(ret_image, buffer, channelOfPlane(p, planes.length));
        }
        return ret_image;
    }

    public static pxImage getAsPxImage(float[][][] planes, int origin) {
        return getAsPxImage(planes, new pxImage(), origin);
    }

    /**
     * The first channel of an image as floats, indexed [x][y].<p>
     */
    public static float[][] getAsSingleChannelFloatArrayImage(pxImage inp_image) {
        int w = inp_image.getWidth();
        int h = inp_image.getHeight();
        int n = inp_image.getNChannels();
        float[] buffer = getImageBufferAsFloat(inp_image);
        float[][] plane = new float[w][h];
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                plane[x][y] = buffer[(y * w + x) * n];
            }
        }
        return plane;
    }
}
