/*
 * Declares the native accessors for the image record that a pxImage stands for. Each getter or
 * setter takes the pxImage and reads or writes one field of that record: size, pitch, channel
 * count, origin, bytes per pixel, type, id, pool flag or meta data. The library is loaded by the
 * static initializer, which runs once before the first of these methods is called.
 */
package evvazo;

import com.veldario.ips.image.pxImage;
import com.veldario.ips.image.pxMetaData;

/**
Native bindings for the image record behind pxImage._jniPtr.<p>
*/

public class Image
{
    //
    // load shared library (if possible)
    //
    static
    {
        try
        {
            // The JVM maps this platform-independent name to the system's file name, for example
            // libevvazoJNI.so on Linux, and searches java.library.path for it.
            System.loadLibrary("evvazoJNI");
        }
        catch(Exception ex)
        {
        }
    }

    public static native byte[] newPxImage();
    public static native void deletePxImage(pxImage image);

    public static native int getHeight(pxImage image);
    public static native void setHeight(pxImage image, int height);
    public static native int getWidth(pxImage image);
    public static native void setWidth(pxImage image, int width);
    public static native int getPitch(pxImage image);
    public static native void setPitch(pxImage image, int pitch);
    public static native int getNChannels(pxImage image);
    public static native void setNChannels(pxImage image, int nChannels);
    public static native int getOrigin(pxImage image);
    public static native void setOrigin(pxImage image, int origin);
    public static native int getBpp(pxImage image);
    public static native void setBpp(pxImage image, int bpp);
    public static native int getImageType(pxImage image);
    public static native void setImageType(pxImage image, int type);
    public static native int getId(pxImage image);
    public static native void setId(pxImage image, int id);

    public static native boolean getIsFromPool(pxImage image);
    /**
     * A copy of the pixel buffer.
     */
    public static native byte[] getData(pxImage image);
    public static native int getAllocatedSize(pxImage image);
    public static native pxMetaData getMetaData(pxImage image);
    public static native void setMetaData(pxImage image, pxMetaData metaData);
}
