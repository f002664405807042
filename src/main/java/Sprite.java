import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// An animation whose square frames stand side by side in one image, loaded in the preload phase.
public final class Sprite {

	// Time each frame is shown, in milliseconds.
	private static final int FRAME_TIME = 200;

	private final int id;
	private Image image;
	private int frames;

	public Sprite(int id) {
		this.id = id;
	}

	// Reads the frames through Resources; an id without an image leaves the sprite empty.
	final void load() {
		image = Resources.loadImage(id);
		if (image != null)
			frames = image.getWidth() / image.getHeight();
	}

	/**
	 * Draws the frame for the given time in milliseconds and returns the width drawn; a sprite
	 * without frames draws nothing.
	 */
	final int paint(Graphics g, int x, int y, int time) {
		if (frames == 0)
			return 0;
		int size = image.getHeight();
		int frame = (time / FRAME_TIME) % frames;
		g.drawRegion(image, frame * size, 0, size, size, 0, x, y, Graphics.TOP | Graphics.LEFT);
		return size;
	}
}
