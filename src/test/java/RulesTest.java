/*
 * Checks the rules navigation rests on without a running program: the 16.16 fixed-point helpers,
 * Vector2 arithmetic, Variant tags, group families and which soft key returns.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The rules navigation and the value types rest on that need no running program.
public class RulesTest {

	/**
	 * 1.0 in 16.16 fixed point, 65536.
	 */
	static final int ONE = 1 << 16;

	@Test
	public void vector2FixedPointArithmetic() {
		Vector2 v = new Vector2();
		v.set(new Vector2(3 * ONE, 4 * ONE));
		assertEquals(5 * ONE, v.length());
		Vector2 n = new Vector2(v);
		n.normalize();
		// A tolerance of one unit allows rounding, since 0.6 * 65536 = 39321.6.
		assertEquals(0.6 * ONE, n.x, 1);
		assertEquals(0.8 * ONE, n.y, 1);
		v.add(new Vector2(ONE, ONE));
		v.subtract(new Vector2(2 * ONE, 2 * ONE));
		v.subtractXY(ONE, ONE);
		// (3, 4) + (1, 1) - (2, 2) - (1, 1) gives (1, 2).
		assertEquals(ONE, v.x);
		assertEquals(2 * ONE, v.y);
		v.multiply(3 * ONE);
		v.divide(2 * ONE);
		// (1, 2) times 3, then divided by 2, gives (1.5, 3).
		assertEquals(3 * ONE / 2, v.x);
		assertEquals(3 * ONE, v.y);
	}

	@Test
	public void fixedKeepsLongIntermediatesAndSqrtIsAFixedRoot() {
		// The raw product, about 2.6e12, would overflow an int, so this passes only because mul
		// widens to long.
		assertEquals(600 * ONE, Fixed.mul(300 * ONE, 2 * ONE));
		assertEquals(-500 * ONE, Fixed.div(-1000 * ONE, 2 * ONE));
		// sqrt(2) = 1.41421 = 92681.9 / 65536.
		assertEquals(92681, IntMath.sqrt(2 * ONE));
		// sqrt gives 0 for any value of 0 or less.
		assertEquals(0, IntMath.sqrt(0));
	}

	@Test
	public void variantGivesBackEachTypeByTag() {
		Record record = new Record();
		Block block = new Block();
		Cell cell = new Cell();
		Node node = new Node();
		Link link = new Link();
		Group group = new Group();
		Track track = new Track();
		Marker marker = new Marker();
		Region region = new Region();
		Layer layer = new Layer();
		Span span = new Span();
		assertSame(record, check(new Variant(record), 0).asRecord());
		assertSame(block, check(new Variant(block), 1).asBlock());
		assertSame(cell, check(new Variant(cell), 2).asCell());
		assertSame(node, check(new Variant(node), 3).asNode());
		assertSame(link, check(new Variant(link), 5).asLink());
		assertSame(group, check(new Variant(group), 6).asGroup());
		assertSame(track, check(new Variant(track), 7).asTrack());
		assertSame(marker, check(new Variant(marker), 8).asMarker());
		assertSame(region, check(new Variant(region), 9).asRegion());
		assertSame(layer, check(new Variant(layer), 10).asLayer());
		assertSame(span, check(new Variant(span), 11).asSpan());
	}

	static Variant check(Variant v, int tag) {
		assertEquals(tag, v.tag);
		return v;
	}

	@Test
	public void groupsOfOneFamilyAreCompatibleBothWaysAndNoneWithoutAGroup() {
		// FAMILIES puts groups 0 and 1 in family 0 and group 2 in family 1.
		assertTrue(Host.compatibleGroups(0, 1) && Host.compatibleGroups(1, 0));
		assertFalse(Host.compatibleGroups(0, 2) || Host.compatibleGroups(2, 1));
		// compatibleGroups rejects -1, meaning no group, before it indexes FAMILIES.
		assertFalse(Host.compatibleGroups(-1, -1) || Host.compatibleGroups(0, -1));
	}

	@Test
	public void onlyTheRightSoftKeyIsAReturn() {
		assertEquals(2, Resources.getLinkType(-7));
		// Only -7 gives type 2; -6 falls through to 0.
		assertEquals(0, Resources.getLinkType(-6));
	}
}
