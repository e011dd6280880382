/*
 * Small stand-in for the Java Advanced Imaging library (javax.media.jai), which the package
 * registry does not serve. Only the calls this project makes are here.
 */
package javax.media.jai.iterator;

/**
 * Random access to the samples of an image.
 */
public interface RandomIter {
	/** The sample of band b at pixel (x, y), in the image's own coordinates. */
	int getSample(int x, int y, int b);
}
