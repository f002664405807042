// Tagged holder for one of several value types.
public final class Variant {

	/**
	 * Identifies the wrapped type: 0 Record, 1 Block, 2 Cell, 3 Node, 5 Link, 6 Group, 7 Track, 8
	 * Marker, 9 Region, 10 Layer, 11 Span.
	 */
	public final int tag;
	private final Object value;

	/**
	 * Private, so only the typed constructors choose the tag, which keeps tag and value type
	 * matched.
	 */
	private Variant(int tag, Object value) {
		this.tag = tag;
		this.value = value;
	}

	public Variant(Record value) {
		this(0, value);
	}

	public Variant(Block value) {
		this(1, value);
	}

	public Variant(Cell value) {
		this(2, value);
	}

	public Variant(Node value) {
		this(3, value);
	}

	public Variant(Link value) {
		this(5, value);
	}

	public Variant(Group value) {
		this(6, value);
	}

	public Variant(Track value) {
		this(7, value);
	}

	public Variant(Marker value) {
		this(8, value);
	}

	public Variant(Region value) {
		this(9, value);
	}

	public Variant(Layer value) {
		this(10, value);
	}

	public Variant(Span value) {
		this(11, value);
	}

	/**
	 * The accessors cast without checking tag, so callers test tag first; a mismatched call throws
	 * ClassCastException, while a null value comes back as null.
	 */
	public final Record asRecord() {
		return (Record) value;
	}

	public final Block asBlock() {
		return (Block) value;
	}

	public final Cell asCell() {
		return (Cell) value;
	}

	public final Node asNode() {
		return (Node) value;
	}

	public final Link asLink() {
		return (Link) value;
	}

	public final Group asGroup() {
		return (Group) value;
	}

	public final Track asTrack() {
		return (Track) value;
	}

	public final Marker asMarker() {
		return (Marker) value;
	}

	public final Region asRegion() {
		return (Region) value;
	}

	public final Layer asLayer() {
		return (Layer) value;
	}

	public final Span asSpan() {
		return (Span) value;
	}
}
