package evvazo;

import com.veldario.ips.chroma.Chroma;
import com.veldario.ips.chroma.Debug36pix;
import com.veldario.ips.image.pxImage;

/**
Native bindings for the ChromaStar system, which merges user clothing images with Chroma model images.<p>
*/

public class pxChromaStar
{
    //
    // load shared library (if possible)
    //
    static
    {
        // Every class in this package loads the same library in its own static block, so whichever
        // class is used first loads it; later loads by the same class loader do nothing.
        try
        {
            // The JVM maps "evvazoJNI" to a platform file name such as libevvazoJNI.so or
            // evvazoJNI.dll and searches java.library.path for it.
            System.loadLibrary("evvazoJNI");
        }
        catch(Exception ex)
        {
        }
    }

    /**
    Initialize the ChromaStar system.<p>
    @param debug a debug options object.<p>
    @return true if successful, false otherwise.
    */
    public static native boolean init(Debug36pix debug);

    /**
    Merge a user image with a model image's.<p>
    @param ret_user the return and output image, it has the merged pixel with lighting and
                    shape from the user image, and color and texture from the model image.
    @param user_small the user image after scaling it to the size of the model image.
    @param user_crop the user image clothing area after scaling it to the size of the model image.
    @param ret_ghost the model mask image, with pixels changed to transparent where there is matching user clothing area.
    @param user_mask the user clothing mask image.
    @param model_green the green representation of the model image.
    @param threshold the neighborhood similarity threshold.<p>
    @param options the options for the merge() operation.<p>
    */
    public static native pxImage merge(pxImage ret_user, pxImage user_small, pxImage user_crop,
                                       pxImage ret_ghost, pxImage user_mask, pxImage model_green,
                                       float threshold,
                                       Chroma.Options options);
    /**
     Terminate the ChromaStar system.<p>
     @return true if successful, false otherwise.<p>
    */
    public static native boolean terminate();

    /**
    Set the pxChromaStar debug option instance, to turn on/off debug reporting.<p>
    @param debug The debug options instance.<p>
    @return true if successful, false otherwise.
    */
    public static native boolean setDebug(Debug36pix debug);

    /**
     * No arguments, so any state this returns comes from the native side, not from the caller.
     */
    public static native pxImage getAlteredGreenImage();

    /**
     Generate a green mask image for a clothing item.<p>
     @param inp_vivid_clothe the vividnessEnhanced clothing portion image<p>
     @param inp_clothe_mask the texturedMask&&clothingMask image from intelligentChroma<p>
     @param options the options for the generate() operation.<p>
     */
    public static native pxImage generateGreenClotheMask(pxImage inp_vivid_clothe, pxImage inp_clothe_mask, Chroma.Options options);
}
