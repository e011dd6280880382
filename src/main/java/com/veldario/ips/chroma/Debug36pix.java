package com.veldario.ips.chroma;

import java.io.File;

/**
 * Debug settings shared by the chroma classes: log levels and which intermediate images are
 * saved. Debug file names are built as ChromaKey.path + "_NAME" + settings + "." + format.
 * By default no debug image is saved.
 */
public class Debug36pix
{
	/** Folder of the debug output. */
	public String debugDir = System.getProperty("java.io.tmpdir");
	/** Name of the source image being processed. */
	public String srcImageName = "";
	/** Tag appended to debug file names (e.g. the settings in use). */
	public String settings = "";
	/** File format (extension) of the debug images. */
	public String format = "bmp";

	/**
	 * These are created after debugDir is set, so ChromaKey.path takes debugDir's value at
	 * construction. Assigning debugDir later does not change ChromaKey.path.
	 */
	public ChromaKeyDebug ChromaKey = new ChromaKeyDebug();
	public ChromaDebug Chroma = new ChromaDebug();

	/**
	 * Settings of ChromaKey and of its key-map algorithms.
	 */
	public class ChromaKeyDebug
	{
		public int logLevel = Log.LOG_DEFAULT;
		/** Path and file-name prefix of the debug images. */
		public String path = debugDir + File.separator + "ChromaKey";
		/** Master switch; each image is saved only when its own flag is set too. */
		public boolean saveDebugImages = false;
		public boolean save_src = false;
		public boolean save_mask = false;
		public boolean save_maskbefore = false;
		public boolean save_chroma = false;
		public boolean save_green_fgd = false;
		public boolean save_bgd_fgd = false;
		public boolean save_robust_bgd = false;
		public boolean save_firstregion = false;
		public boolean save_texture = false;
		public boolean save_alphamask = false;
	}

	/**
	 * Settings of Chroma.
	 */
	public class ChromaDebug
	{
		/**
		 * Chroma has its own log level, separate from ChromaKey's and starting at the same
		 * default.
		 */
		public int logLevel = Log.LOG_DEFAULT;
	}
}
