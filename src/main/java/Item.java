import javax.microedition.lcdui.Image;

/**
 * One page's menu: a label, two soft buttons and a list of entries, filled by Host and run by
 * Navigator. Entry slots follow the record's entry indices; a skipped record leaves its slot
 * empty (kind 0).
 */
public final class Item {

	// Entry kinds.
	static final byte LABEL = 1, LINK = 2, VALUE = 3, CHOICE = 4;

	// Index of the selected entry; Navigator saves it as a byte between visits.
	public int state;

	// Label text, image or sprites, shown for ttl tenths of a second (0 = always).
	String label;
	Image[] labelImages;
	SpriteGroup labelSprites;
	int ttl;
	// Key codes of the left and right soft buttons, -1 for none.
	final int[] keys = { -1, -1 };
	// Wipe directions when arriving and leaving, and the text alignment (0 left, 1 centred).
	int transIn, transOut, align;

	/**
	 * Per entry: kind, text, images or sprites, link index (-1 none), value (the image index of a
	 * value entry, the choice of a choice entry), x offset of a value image, and a choice entry's
	 * titles with their images or sprites.
	 */
	byte[] kinds;
	String[] texts;
	Image[][] images;
	SpriteGroup[] sprites;
	int[] links, values, offsets;
	String[][] choices;
	Image[][] choiceImages;
	SpriteGroup[] choiceSprites;

	// Layout from Host.finishItem: y of the first row and the row height.
	int top, rowHeight;

	// Milliseconds the item has run since start; it stands still while paused.
	int clock;
	private boolean running;

	// The last tap, acted on by the next update.
	private boolean tapped;
	private int tapX, tapY;

	public static long currentTime() {
		return System.currentTimeMillis();
	}

	// Nothing in this program blocks loading.
	public static boolean loadingBlocked() {
		return false;
	}

	// Nothing in this program blocks resetting.
	public static boolean resetBlocked() {
		return false;
	}

	public final void restoreState(int s) {
		state = s;
	}

	public final void start() {
		clock = 0;
		running = true;
	}

	public final void pause() {
		running = false;
	}

	public final void onPointer(int x, int y) {
		tapX = x;
		tapY = y;
		tapped = true;
	}

	/**
	 * Acts once on the last tap: a soft button gives {0, key}; a link, value or choice entry becomes
	 * the selected one, a value or choice steps on, and an entry with a link gives {1, link}. Gives
	 * null when nothing happened.
	 */
	public final int[] update(int dt) {
		if (running)
			clock += dt;
		if (!tapped)
			return null;
		tapped = false;
		if (tapY >= Host.height - Host.barHeight) {
			int key = keys[tapX * 2 / Host.width];
			if (key == -1)
				return null;
			return new int[] { 0, key };
		}
		int i = (tapY - top) / rowHeight;
		if ((tapY < top) || (i >= kinds.length) || (kinds[i] < LINK))
			return null;
		state = i;
		if (kinds[i] == VALUE)
			values[i] = (values[i] + 1) % (sprites[i] != null ? sprites[i].sprites.length : images[i].length);
		else if (kinds[i] == CHOICE)
			values[i] = (values[i] + 1) % choices[i].length;
		if (links[i] == -1)
			return null;
		return new int[] { 1, links[i] };
	}

	// Drops the item's images and sprites.
	public final void release() {
		labelImages = null;
		labelSprites = null;
		images = null;
		sprites = null;
		choiceImages = null;
		choiceSprites = null;
	}
}
