/*
 * Small stand-in for the Java Advanced Imaging library (javax.media.jai), which the package
 * registry does not serve. Only the calls this project makes are here.
 */
package javax.media.jai;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

public final class JAI {
	private JAI() {
	}

	/**
	 * Runs the operation opName on param. Only "fileload" (param: the path of an image file) is
	 * known; the file is read with javax.imageio.ImageIO.
	 */
	public static RenderedOp create(String opName, Object param) {
		if (!"fileload".equalsIgnoreCase(opName))
			throw new IllegalArgumentException("Unsupported operation: " + opName);
		try {
			// Reads the file now; real JAI defers reading until first rendering.
			BufferedImage image = ImageIO.read(new File(param.toString()));
			if (image == null)
				throw new IllegalArgumentException("No reader for " + param);
			return new RenderedOp(image);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
