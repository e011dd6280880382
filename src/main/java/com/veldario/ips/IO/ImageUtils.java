/*
 * Reads and writes pxImage files through pxImageIO; the header overload converts the image to a
 * BufferedImage, adds a tEXt entry keyed DPNHeader.KEYWORD to the writer's default metadata and
 * writes both.
 */
package com.veldario.ips.IO;

import com.veldario.ips.image.pxImage;

import evvazo.pxImageIO;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/**
 * Image files for PixImage, through pxImageIO; masks are PNG files that carry a DPNHeader.
 */
public class ImageUtils {

	public static pxImage decode(String path) {
		return pxImageIO.decode(path);
	}

	public static boolean encode(String path, pxImage img, String format, int quality) {
		return pxImageIO.encode(img, path, format, quality);
	}

	/**
	 * Writes the image as a PNG whose text chunk "DPNHeader" holds the header.
	 */
	public static boolean encode(String path, pxImage img, String format, DPNHeader header) throws Exception {
		BufferedImage bi = pxImageIO.getAsBufferedImage(img);
		// With no writer for format, next() throws NoSuchElementException.
		ImageWriter writer = ImageIO.getImageWritersByFormatName(format).next();
		IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(bi), null);
		IIOMetadataNode entry = new IIOMetadataNode("tEXtEntry");
		entry.setAttribute("keyword", DPNHeader.KEYWORD);
		entry.setAttribute("value", header.toString());
		IIOMetadataNode text = new IIOMetadataNode("tEXt");
		text.appendChild(entry);
		// tEXt and tEXtEntry belong to the PNG native metadata tree, so this merge expects a PNG
		// writer.
		IIOMetadataNode root = new IIOMetadataNode(meta.getNativeMetadataFormatName());
		root.appendChild(text);
		meta.mergeTree(meta.getNativeMetadataFormatName(), root);
		File f = new File(path);
		// The output stream writes through a random-access file that is not truncated, so deleting
		// first keeps bytes of a longer old file from trailing the new image.
		f.delete();
		ImageOutputStream out = ImageIO.createImageOutputStream(f);
		try {
			writer.setOutput(out);
			writer.write(new IIOImage(bi, null, meta));
		} finally {
			// Runs even when write throws, releasing both the file and the writer.
			out.close();
			writer.dispose();
		}
		return true;
	}
}
