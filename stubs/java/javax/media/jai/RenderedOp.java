/*
 * Small stand-in for the Java Advanced Imaging library (javax.media.jai), which the package
 * registry does not serve. Only the calls this project makes are here.
 */
package javax.media.jai;

import java.awt.image.BufferedImage;

/**
 * The result of a JAI operation: a RenderedImage over the pixels of the image it was made from
 * (the raster is shared, not copied).
 */
public class RenderedOp extends BufferedImage {
	/**
	 * Real JAI's RenderedOp extends PlanarImage, not BufferedImage.
	 */
	RenderedOp(BufferedImage image) {
		super(image.getColorModel(), image.getRaster(), image.isAlphaPremultiplied(), null);
	}
}
