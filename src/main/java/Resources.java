import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

// Reads the program's resources from its jar by numeric id.
public final class Resources {

	// All bytes of resource /<id>.bin.
	public static byte[] loadData(int id) throws IOException {
		InputStream in = Resources.class.getResourceAsStream("/" + id + ".bin");
		if (in == null)
			throw new IOException("no resource " + id);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int n;
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}

	// The image /<id>.png, or null when there is none.
	public static Image loadImage(int id) {
		return loadImage("/" + id + ".png");
	}

	// The image at the given resource path, or null when there is none; every image loads here.
	static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (IOException e) {
			return null;
		}
	}

	public static void collectGarbage() {
		System.gc();
	}

	/**
	 * Link type of a soft key code: the right soft key (-7) is a return key, type 2; any other key
	 * is type 0.
	 */
	public static int getLinkType(int key) {
		if (key == -7)
			return 2;
		return 0;
	}
}
