// The sprites of one label or entry, in the order of its image records.
public final class SpriteGroup {

	final Sprite[] sprites;

	public SpriteGroup(Sprite[] sprites) {
		this.sprites = sprites;
	}
}
