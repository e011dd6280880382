package com.veldario.ips.server;

import com.veldario.ips.geom.CanvasTools;
import com.veldario.ips.image.pxImage;

import evvazo.pxImageTools;
import evvazo.pxMalloc;

/**
 * A background image kept by the ImagePool; callers get scaled copies, the pooled image stays.
 */
public class PooledImage {
	private pxImage image;

	public PooledImage(pxImage image) {
		this.image = image;
	}

	/**
	 * The scale that makes the image cover width x height, as CanvasTools.fillIn computes it.
	 */
	public float getFillInScale(int width, int height) {
		float scalex = (float) width / image.getWidth();
		float scaley = (float) height / image.getHeight();
		return scaley > scalex ? scaley : scalex;
	}

	/**
	 * A scaled copy of the image; the caller flushes it.
	 */
	public pxImage getScaledImage(float scale) {
		pxImage copy = pxImageTools.cloneImage(image, pxMalloc.getImageFromPool(image.getAllocatedSize()));
		return CanvasTools.scale(copy, scale);
	}
}
