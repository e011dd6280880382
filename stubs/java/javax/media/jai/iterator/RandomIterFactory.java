/*
 * Small stand-in for the Java Advanced Imaging library (javax.media.jai), which the package
 * registry does not serve. Only the calls this project makes are here.
 */
package javax.media.jai.iterator;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;

public final class RandomIterFactory {
	private RandomIterFactory() {
	}

	/**
	 * An iterator over image, limited to bounds (null = the whole image). Pixels are read at the
	 * time of the call for images that are not BufferedImages.
	 */
	public static RandomIter create(RenderedImage image, Rectangle bounds) {
		final Raster raster = bounds != null ? image.getData(bounds)
				: image instanceof BufferedImage ? ((BufferedImage) image).getRaster() : image.getData();
		return (x, y, b) -> raster.getSample(x, y, b);
	}
}
