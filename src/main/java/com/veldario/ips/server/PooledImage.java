package com.veldario.ips.server;

import com.veldario.ips.geom.CanvasTools;
import com.veldario.ips.image.pxImage;

import evvazo.pxImageTools;
import evvazo.pxMalloc;

/**
 * A background image kept by the ImagePool, with its last scaled copy; both belong to the pool.
 */
public class PooledImage {
	private pxImage image;
	private pxImage scaled;
	private float scaledScale;

	public PooledImage(pxImage image) {
		this.image = image;
	}

	/**
	 * The scale that makes the image cover width x height, as CanvasTools.fillIn computes it.
	 */
	public float getFillInScale(int width, int height) {
		float scalex = (float) width / image.getWidth();
		float scaley = (float) height / image.getHeight();
		// The larger ratio wins so both sides are covered; a 100x50 image for 200x200 gives scalex
		// 2, scaley 4, so 4 and a 400x200 result.
		return scaley > scalex ? scaley : scalex;
	}

	/**
	 * The image at that scale, owned by the pool: given again for the same scale, flushed when
	 * another scale is asked for. The caller does not flush it.
	 */
	public synchronized pxImage getScaledImage(float scale) {
		// Exact float match only; any other scale drops the kept copy.
		if (scaled != null && scale == scaledScale) return scaled;
		if (scaled != null) scaled.flush();
		// The pool copy is scaled instead of image.
		pxImage copy = pxImageTools.cloneImage(image, pxMalloc.getImageFromPool(image.getAllocatedSize()));
		scaled = CanvasTools.scale(copy, scale);
		scaledScale = scale;
		return scaled;
	}
}
