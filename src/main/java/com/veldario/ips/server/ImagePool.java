package com.veldario.ips.server;

import com.veldario.ips.geom.CanvasTools;
import com.veldario.ips.image.pxImage;

import evvazo.pxImageIO;

import java.io.File;
import java.util.Hashtable;

/**
 * Backgrounds by id, read once from the folder that the system property
 * "veldario.backgrounds" names (a file whose name without extension is the id).
 */
public class ImagePool {
	public static final String BACKGROUND_DIR_PROPERTY = "veldario.backgrounds";
	/** the separator that Navigate replaces with the system's own */
	public static final String WRONG_FILE_SEPARATOR = File.separator.equals("/") ? "\\" : "/";

	/**
	 * Keyed by id and canvas orientation, so one file can be cached both upright and turned;
	 * entries are never removed.
	 */
	private static Hashtable<String, PooledImage> backgrounds = new Hashtable<String, PooledImage>();

	/**
	 * @param id the background id
	 * @param canvasOrientation as PixImage.getCanvasOrientation gives it, 1 landscape, 0 portrait:
	 *        the background is turned a quarter when its own orientation differs
	 * @return the background, or null when there is no file for the id
	 */
	public static synchronized PooledImage getBackground(String id, int canvasOrientation) {
		String key = id + "_" + canvasOrientation;
		PooledImage pooled = backgrounds.get(key);
		// Misses are not cached, so an unknown id rescans the folder on every call.
		if (pooled != null) return pooled;

		File[] files = new File(System.getProperty(BACKGROUND_DIR_PROPERTY, ".")).listFiles();
		if (files == null) return null;
		for (File f : files) {
			String name = f.getName();
			// A name with no dot or only a leading dot never matches; "a.b.png" has id "a.b", and
			// the first match in listing order wins.
			if (name.lastIndexOf('.') > 0 && name.substring(0, name.lastIndexOf('.')).equals(id)) {
				pxImage img = pxImageIO.decode(f.getPath());
				// An undecodable file is skipped and later matches are still tried.
				if (img == null) continue;
				// Square images count as portrait.
				int orientation = (img.getHeight() < img.getWidth()) ? 1 : 0;
				if (orientation != canvasOrientation) img = CanvasTools.transpose(img, CanvasTools.ROTATE_90);
				System.out.println("background " + id + " loaded from " + f.getPath());
				pooled = new PooledImage(img);
				backgrounds.put(key, pooled);
				return pooled;
			}
		}
		System.out.println("background " + id + " not found");
		return null;
	}
}
