package evvazo;

import com.veldario.ips.image.pxImage;

//----------------------------------------------------------------------------
// Memory stuff
//----------------------------------------------------------------------------

public class pxMalloc
{
    //
    // load shared library (if possible)
    //
    static
    {
        // The pool and memory calls below all depend on the shared evvazoJNI library being loaded.
        try
        {
            System.loadLibrary("evvazoJNI");
        }
        catch(Exception ex)
        {
        }
    }
    /**
     * Allocation sizes are Java ints, so a single request is limited to Integer.MAX_VALUE bytes.
     */
    public static native byte[] malloc(int nSize);
    public static native byte[] realloc(byte[] mem, int newSize);
    public static native void free(byte[] mem);
    public static native int sizeofPtr();
    public static native int dumpHeapInfoToFile(String filename);
    public static native void instrumentation(int logFlag);

    public static native int checkMemory(byte[] pmem);

    /**
     * Takes a buffer size in bytes and returns a pxImage.
     */
    public static native pxImage getImageFromPool(int nSize);
    /**
     * Returns a boolean result for each image passed back to the pool.
     */
    public static native boolean releaseImageToPool(pxImage image);

    public static native void dumpImagePoolInfo(String filename);

}
