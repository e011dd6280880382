import com.veldario.ips.chroma.Chroma;
import com.veldario.ips.geom.Rectangle;
import com.veldario.ips.image.PixImage;
import com.veldario.ips.image.pxImage;
import com.veldario.ips.server.ImagePool;

import evvazo.pxImageIO;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Hashtable;

import javax.imageio.ImageIO;

/**
 * Crops a green-screen photo to a 300 x 400 canvas and keys its subject onto background 1.
 * With no arguments it draws a photo and a background in target/example first.
 * Arguments: [photo.jpg background-folder result.jpg]
 */
public class KeyingExample {
	public static void main(String[] args) throws Exception {
		File dir = new File("target/example");
		// The three paths are taken from the arguments only when there are at least three; with
		// fewer, all three default to files under target/example.
		String photo = args.length > 2 ? args[0] : new File(dir, "photo.jpg").getPath();
		String backgrounds = args.length > 2 ? args[1] : new File(dir, "backgrounds").getPath();
		String result = args.length > 2 ? args[2] : new File(dir, "result.jpg").getPath();
		// The default inputs must be drawn before decode reads photo.jpg and before the background
		// folder is used.
		if (args.length <= 2) draw(dir);

		// the background with id 1 is the file 1.jpg of that folder
		System.setProperty(ImagePool.BACKGROUND_DIR_PROPERTY, backgrounds);
		pxImage source = pxImageIO.decode(photo);

		Hashtable<String, String> crop = new Hashtable<String, String>();
		crop.put("srcWidth", Integer.toString(source.getWidth()));
		crop.put("srcHeight", Integer.toString(source.getHeight()));
		crop.put("canvasWidth", "300");
		crop.put("canvasHeight", "400");
		crop.put("targetX", "0.1");			// a point of the green screen
		crop.put("targetY", "0.1");
		crop.put("background_id", "1");
		crop.put("strPathIn", photo);
		crop.put("strPathOut", result);

		pxImage keyed = PixImage.applyCrop(new Rectangle(0, 0, 300, 400), crop, new Chroma(), source);
		pxImageIO.encode(keyed, result, "JPG", 95);
		System.out.println("written " + result + " (" + keyed.getWidth() + "x" + keyed.getHeight() + ")");
		// flush hands the result image back once it has been written.
		keyed.flush();
	}

	/** a subject on a green screen, and a sky-and-grass background */
	static void draw(File dir) throws Exception {
		// mkdirs also creates target/example, since backgrounds lies inside it; ImageIO.write does
		// not create missing folders.
		new File(dir, "backgrounds").mkdirs();
		BufferedImage bi = new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(new Color(40, 180, 60));
		g.fillRect(0, 0, 600, 800);
		g.setColor(new Color(200, 40, 40));
		g.fillRect(180, 360, 240, 440);
		g.setColor(new Color(225, 180, 150));
		g.fillOval(240, 120, 120, 256);
		ImageIO.write(bi, "jpg", new File(dir, "photo.jpg"));
		// photo.jpg is already written, so the same buffer is repainted as the background. The two
		// fills cover all 600 x 800 pixels: sky on rows 0..499, grass on rows 500..799.
		g.setColor(new Color(120, 170, 230));
		g.fillRect(0, 0, 600, 500);
		g.setColor(new Color(90, 140, 40));
		g.fillRect(0, 500, 600, 300);
		// The sub-image spans the whole 600 x 800 buffer.
		ImageIO.write(bi.getSubimage(0, 0, 600, 800), "jpg", new File(dir, "backgrounds/1.jpg"));
		g.dispose();
	}
}
