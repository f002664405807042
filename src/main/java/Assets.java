import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Images and sprites by id, kept across loads. A sprite is handed out at once and gets its frames
 * in the preload phase that Navigator runs after its main loading steps.
 */
public final class Assets {

	private static final Hashtable images = new Hashtable();
	private static final Hashtable sprites = new Hashtable();
	// Sprites still waiting for their frames, oldest first.
	private static final Vector pending = new Vector();

	public static Image loadImage(int id) {
		Integer key = new Integer(id);
		Image img = (Image) images.get(key);
		if (img == null) {
			img = Resources.loadImage(id);
			if (img != null)
				images.put(key, img);
		}
		return img;
	}

	// Never null, also for id -1: such a sprite simply never gets frames.
	public static Sprite loadSprite(int id) {
		Integer key = new Integer(id);
		Sprite sprite = (Sprite) sprites.get(key);
		if (sprite == null) {
			sprite = new Sprite(id);
			sprites.put(key, sprite);
			pending.addElement(sprite);
		}
		return sprite;
	}

	public static int pendingSteps() {
		return pending.size();
	}

	// Loads the frames of the next queued sprite.
	public static void preloadStep() {
		Sprite sprite = (Sprite) pending.elementAt(0);
		pending.removeElementAt(0);
		sprite.load();
	}
}
