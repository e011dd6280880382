package evvazo;

/**
Native math functions.<p>
*/

public class pxMath
{
    //
    // load shared library (if possible)
    //
    static
    {
        // Loads the same shared library that the other evvazo classes use.
        try
        {
            System.loadLibrary("evvazoJNI");
        }
        catch(Exception ex)
        {
        }
    }

    /**
     * A native counterpart of Math.pow.
     */
    public static native double pow(double x, double y);
    /**
     * A float version of pow.
     */
    public static native float powf(float x, float y);
    /**
     * A native counterpart of Math.sqrt.
     */
    public static native double sqrt(double x);
    /**
     * A float version of sqrt.
     */
    public static native float sqrtf(float x);
}
