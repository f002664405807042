import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The program's side of navigation: draws pages, items, progress and transitions, loads group
 * backgrounds (/g<group>.png) and page pictures (/p<page>.png), reads each item's texts from
 * resource 1 + item, takes taps and holds the program's rules.
 */
public final class Host {

	private static final int BACKGROUND = 0xFFFFFF, TEXT = 0x000000, HIGHLIGHT = 0xC8D8F0,
			WIPE = 0x203040, BAR = 0x3870C0;

	// Family of each group; groups of one family share their assets.
	private static final int[] FAMILIES = { 0, 0, 1 };

	// Canvas size, font and soft button bar height, which finishItem and Item's hit tests use.
	static int width, height, barHeight;
	static Font font;

	// The loaded group background and its group, and the loaded page picture and its page.
	private Image background, picture;
	private int backgroundGroup = -1, picturePage = -1;
	// Texts of the item being read, consumed in the order readItem asks for them.
	private DataInputStream texts;
	// The current page's item, null for a page without one.
	Item item;
	private boolean loading, tapped, followed;

	public Host(int width, int height) {
		Host.width = width;
		Host.height = height;
		font = Font.getDefaultFont();
		barHeight = font.getHeight() + 4;
	}

	public static boolean compatibleGroups(int a, int b) {
		return (a != -1) && (b != -1) && (FAMILIES[a] == FAMILIES[b]);
	}

	public static int groupLoadSteps(int group) {
		return 1;
	}

	// The target item must be read when its group is entered.
	public static boolean shouldPreload(int i) {
		return true;
	}

	// Share of the progress bar, in percent, that the sprite preload phase fills.
	public static int preloadShare() {
		return 20;
	}

	public static boolean keepsHistory(int i) {
		return true;
	}

	public static void setupItem(int id, Item m, int transIn, int count, int transOut) {
		m.transIn = transIn;
		m.transOut = transOut;
		m.kinds = new byte[count];
		m.texts = new String[count];
		m.images = new Image[count][];
		m.sprites = new SpriteGroup[count];
		m.links = new int[count];
		m.values = new int[count];
		m.offsets = new int[count];
		m.choices = new String[count][];
		m.choiceImages = new Image[count][];
		m.choiceSprites = new SpriteGroup[count];
	}

	public static void configureItem(int id, Item m, int config) {
		m.align = config;
	}

	public static void setLabel(Item m, String text, Image img, int ttl) {
		m.label = text;
		m.labelImages = new Image[] { img };
		m.ttl = ttl;
	}

	public final void setAnimatedLabel(int id, Item m, String text, SpriteGroup sprites, int ttl) {
		m.label = text;
		m.labelSprites = sprites;
		m.ttl = ttl;
	}

	public static void setButton(Item m, int key, int index) {
		m.keys[index] = key;
	}

	// Type 0 adds a link entry, type 1 a label.
	public final void addEntry(int id, Item m, int i, int type, String text, SpriteGroup sprites,
			Image[] imgs, int link) {
		m.kinds[i] = (type == 1) ? Item.LABEL : Item.LINK;
		setEntry(m, i, text, sprites, imgs, link);
	}

	public final void addValueEntry(int id, Item m, int i, String text, SpriteGroup sprites,
			Image[] imgs, int value, int offset, int link) {
		m.kinds[i] = Item.VALUE;
		m.values[i] = value;
		m.offsets[i] = offset;
		setEntry(m, i, text, sprites, imgs, link);
	}

	public final void addChoiceEntry(int id, Item m, int i, String text, SpriteGroup sprites,
			Image[] imgs, String[] titles, SpriteGroup choiceSprites, Image[] choiceImgs, int link) {
		m.kinds[i] = Item.CHOICE;
		m.choices[i] = titles;
		m.choiceSprites[i] = choiceSprites;
		m.choiceImages[i] = choiceImgs;
		setEntry(m, i, text, sprites, imgs, link);
	}

	private static void setEntry(Item m, int i, String text, SpriteGroup sprites, Image[] imgs,
			int link) {
		m.texts[i] = text;
		m.sprites[i] = sprites;
		m.images[i] = imgs;
		m.links[i] = link;
	}

	// Lays out the rows under the label: each row fits the font and the tallest entry image.
	public static void finishItem(Item m) {
		m.top = Math.max(font.getHeight(), tallest(m.labelImages)) + 4;
		int row = font.getHeight();
		for (int i = 0; i < m.kinds.length; ++i)
			row = Math.max(row, Math.max(tallest(m.images[i]), tallest(m.choiceImages[i])));
		m.rowHeight = row + 4;
	}

	private static int tallest(Image[] imgs) {
		int h = 0;
		for (int i = 0; (imgs != null) && (i < imgs.length); ++i) {
			if (imgs[i] != null)
				h = Math.max(h, imgs[i].getHeight());
		}
		return h;
	}

	// Phase 0 opens the item's texts, phase 1 lets them go.
	public final void onItemPhase(int id, Item m, int phase) {
		if (phase == 0) {
			try {
				texts = new DataInputStream(new ByteArrayInputStream(Resources.loadData(1 + id)));
			} catch (IOException e) {
				texts = null;
			}
		} else if (phase == 1)
			texts = null;
	}

	// The next len bytes of the item's texts as UTF-8, or null when len is 0 or less.
	public final String getText(int id, int len, int i) {
		if ((len <= 0) || (texts == null))
			return null;
		byte[] b = new byte[len];
		try {
			texts.readFully(b);
			return new String(b, "UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	public final void loadGroupStep(int group, int step) {
		background = Resources.loadImage("/g" + group + ".png");
		backgroundGroup = group;
	}

	public final void unloadGroup(int group) {
		if (group == backgroundGroup) {
			background = null;
			backgroundGroup = -1;
		}
	}

	// One step when the page has a picture, none otherwise.
	public final int pageLoadSteps(int page) {
		InputStream in = getClass().getResourceAsStream("/p" + page + ".png");
		if (in == null)
			return 0;
		try {
			in.close();
		} catch (IOException e) {
		}
		return 1;
	}

	public final void loadPageStep(int page, int step) {
		picture = Resources.loadImage("/p" + page + ".png");
		picturePage = page;
	}

	public final void unloadPage(int page) {
		if (page == picturePage) {
			picture = null;
			picturePage = -1;
		}
	}

	public final void paintPage(int page, Graphics g) {
		g.setColor(BACKGROUND);
		g.fillRect(0, 0, width, height);
		if (background != null)
			g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		if ((picture != null) && (page == picturePage))
			g.drawImage(picture, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Draws the label while its ttl lasts, the entries in rows with the selected one highlighted,
	 * and the soft buttons at the bottom.
	 */
	public final void paintItem(int page, Graphics g, Item m) {
		g.setFont(font);
		int time = m.clock;
		if ((m.ttl == 0) || (time < m.ttl * 100)) {
			int x = 2 + draw(g, m.labelImages, m.labelSprites, 0, 2, 2, time);
			drawText(g, m.label, x, 2, m.align);
		}
		for (int i = 0; i < m.kinds.length; ++i) {
			if (m.kinds[i] == 0)
				continue;
			int y = m.top + i * m.rowHeight;
			if (i == m.state) {
				g.setColor(HIGHLIGHT);
				g.fillRect(0, y, width, m.rowHeight);
			}
			int x = 2;
			if (m.kinds[i] == Item.VALUE)
				draw(g, m.images[i], m.sprites[i], m.values[i], m.offsets[i], y + 2, time);
			else
				x += draw(g, m.images[i], m.sprites[i], 0, x, y + 2, time);
			drawText(g, m.texts[i], x, y + 2, m.align);
			if (m.kinds[i] == Item.CHOICE) {
				int v = m.values[i];
				x = width / 2 + draw(g, m.choiceImages[i], m.choiceSprites[i], v, width / 2, y + 2, time);
				g.setColor(TEXT);
				g.drawString(m.choices[i][v], x + 2, y + 2, Graphics.TOP | Graphics.LEFT);
			}
		}
		for (int b = 0; b < 2; ++b) {
			if (m.keys[b] == -1)
				continue;
			int x = b * width / 2;
			g.setColor(TEXT);
			g.drawRect(x, height - barHeight, width / 2 - 1, barHeight - 1);
			g.drawString((Resources.getLinkType(m.keys[b]) == 2) ? "<" : ">", x + width / 4, height - barHeight + 2,
					Graphics.TOP | Graphics.HCENTER);
		}
	}

	// Draws image index of an image set, or of its sprites when it has them, and gives the width drawn.
	private static int draw(Graphics g, Image[] imgs, SpriteGroup sprites, int index, int x, int y, int time) {
		if (sprites != null)
			return sprites.sprites[index].paint(g, x, y, time);
		if ((imgs == null) || (imgs[index] == null))
			return 0;
		g.drawImage(imgs[index], x, y, Graphics.TOP | Graphics.LEFT);
		return imgs[index].getWidth();
	}

	private static void drawText(Graphics g, String text, int x, int y, int align) {
		if (text == null)
			return;
		g.setColor(TEXT);
		if (align == 1)
			g.drawString(text, width / 2, y, Graphics.TOP | Graphics.HCENTER);
		else
			g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	// Clears the screen and, while loading, draws a bar filled to the given percent.
	public final void paintProgress(Graphics g, int percent) {
		g.setColor(BACKGROUND);
		g.fillRect(0, 0, width, height);
		if (!loading)
			return;
		int w = width - 20;
		g.setColor(BAR);
		g.drawRect(10, height / 2 - 5, w, 10);
		g.fillRect(10, height / 2 - 5, w * percent / 100, 10);
	}

	public final void paintTransition(int transType, int from, int to, int curTime, Graphics g) {
		wipe(g, transType, curTime, transitionTime());
	}

	public final void paintLoadingTransition(int transType, int from, int curTime, Graphics g) {
		wipe(g, transType, curTime, loadingTransitionTime());
	}

	/**
	 * Covers the screen in proportion to time over total for an even transType, and uncovers it for
	 * an odd one; the current item's transOut (covering) or transIn (uncovering) picks the side the
	 * wipe starts from: 0 left, 1 right, 2 top, 3 bottom.
	 */
	private void wipe(Graphics g, int transType, int time, int total) {
		boolean covers = (transType & 1) == 0;
		int dir = (item == null) ? 0 : (covers ? item.transOut : item.transIn);
		if (!covers)
			time = total - time;
		int w = width * time / total, h = height * time / total;
		g.setColor(WIPE);
		switch (dir & 3) {
		case 0:
			g.fillRect(0, 0, w, height);
			break;
		case 1:
			g.fillRect(width - w, 0, w, height);
			break;
		case 2:
			g.fillRect(0, 0, width, h);
			break;
		default:
			g.fillRect(0, height - h, width, h);
		}
	}

	public final int transitionTime() {
		return 300;
	}

	public final int loadingTransitionTime() {
		return 200;
	}

	public final void onPointer(int page, int x, int y) {
		tapped = true;
	}

	// -2 after a tap, so a child page goes on to its first target; -1 otherwise.
	public final int update(int page, int dt) {
		if (!tapped)
			return -1;
		tapped = false;
		return -2;
	}

	// Holds once the user has followed a link, so the opening jump skips the splash on a later pass.
	public final boolean checkCondition(int entry) {
		return followed;
	}

	public final void linkFollowed(int i) {
		followed = true;
	}

	public final void pageChanged(int from, int to, Item item) {
		this.item = item;
	}

	public final void setLoading(boolean on) {
		loading = on;
	}

	public final void pause() {
		tapped = false;
	}

	// Drops the group and page images; the restart that follows reloads them.
	public final void stop() {
		unloadGroup(backgroundGroup);
		unloadPage(picturePage);
	}

	public final void release() {
		stop();
	}
}
