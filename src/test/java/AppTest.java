import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * What the program does with the sample data, in the order a user meets them: App runs in
 * MicroEmulator's Headless runner and each test taps its canvas from where the one before left it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppTest {

	// Colours of the group 0 and group 2 backgrounds, the page picture, the sprite frames, the wipe.
	static final int G0 = 0xF0F4E0, G2 = 0xF8E8E0, PICTURE = 0xC09060, WIPE = 0x203040;
	static final int[] SPRITE = { 0xE06020, 0x2060E0 };
	static final String MAIN = "Proofs and algorithms";

	static App app;

	static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(2);
		}
	}

	// Paints the canvas as the host does and gives the colour at x, y.
	static int pixel(int x, int y) {
		Image img = Image.createImage(Host.width, Host.height);
		app.screen.paint(img.getGraphics());
		int[] rgb = new int[1];
		img.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	// The background just above the soft button bar, where no entry is drawn.
	static int background() {
		return pixel(Host.width - 1, Host.height - Host.barHeight - 2);
	}

	// Waits until the page with the given label has arrived and its transition is over.
	static Item arrive(String label) throws InterruptedException {
		waitFor(label, () -> (app.host.item != null) && label.equals(app.host.item.label) && (app.host.item.clock > 400));
		return app.host.item;
	}

	static void tapRow(int row) {
		Item m = app.host.item;
		app.screen.pointerPressed(Host.width / 2, m.top + row * m.rowHeight + m.rowHeight / 2);
	}

	// Taps the left (0) or right (1) soft button.
	static void tapButton(int index) {
		app.screen.pointerPressed(index * (Host.width - 2) + 1, Host.height - 1);
	}

	@Test
	public void test1StartLoadsWithProgressShowsSplashAndTapGoesToMainMenu() throws Exception {
		Headless.main(new String[] { "--appclassloader", "system", "App" });
		waitFor("App", () -> (App.getInstance() != null) && (App.getInstance().navigator != null));
		app = App.getInstance();
		Set<Integer> seen = new HashSet<Integer>();
		waitFor("splash", () -> {
			seen.add(new Integer(app.navigator.progressPercent()));
			return pixel(Host.width - 1, Host.height / 2) == G0;
		});
		// The main phase fills 80 percent, the sprite preload phase the rest.
		assertTrue(seen.toString(), seen.contains(new Integer(80)) && seen.contains(new Integer(100)));
		assertEquals(0, Assets.pendingSteps());
		assertNull(app.host.item);
		app.screen.pointerPressed(10, 10);
		arrive(MAIN);
		int frame = pixel(2, 2);
		assertTrue(Integer.toHexString(frame), (frame == SPRITE[0]) || (frame == SPRITE[1]));
	}

	@Test
	public void test2EntryLinkOpensPageWithLeavingAndArrivingTransitions() throws Exception {
		Item main = app.host.item;
		tapRow(1);
		boolean[] wiped = new boolean[2];
		waitFor("Proofs", () -> {
			Item m = app.host.item;
			if (pixel(0, 0) == WIPE)
				wiped[(m == main) ? 0 : 1] = true;
			return (m != main) && (m.clock > 400);
		});
		assertEquals("Proofs", app.host.item.label);
		assertTrue("leaving", wiped[0]);
		assertTrue("arriving", wiped[1]);
	}

	@Test
	public void test3ValueAndChoiceEntriesStepOnTapAndLabelsAndUnmappedLinksDoNothing() throws Exception {
		Item m = app.host.item;
		tapRow(0);
		waitFor("value", () -> m.values[0] == 1);
		tapRow(1);
		waitFor("choice", () -> (m.values[1] == 1) && (m.state == 1));
		tapRow(1);
		// Two choices: the third tap wraps round.
		waitFor("choice wraps", () -> m.values[1] == 0);
		// Lemmas links to a mapping of -1, which leaves the page as it is.
		tapRow(2);
		waitFor("selected", () -> m.state == 2);
		Thread.sleep(500);
		assertSame(m, app.host.item);
		assertEquals(1, m.values[0]);
	}

	@Test
	public void test4ReturnButtonGoesBackAndRestoresSelection() throws Exception {
		tapButton(1);
		assertEquals(1, arrive(MAIN).state);
	}

	@Test
	public void test5GroupsShareOrLoadAndUnload() throws Exception {
		Item main = app.host.item;
		tapRow(1);
		arrive("Proofs");
		// Group 1 shares group 0's assets: nothing is unloaded.
		assertNotNull(main.images);
		assertEquals(G0, background());
		tapButton(1);
		assertSame(main, arrive(MAIN));
		tapRow(2);
		arrive("Algorithms");
		assertNull(main.images);
		assertEquals(G2, background());
		assertEquals(PICTURE, pixel(Host.width / 2, Host.height / 2));
	}

	@Test
	public void test6SoftButtonWithLinkOpensItsPage() throws Exception {
		tapButton(1);
		arrive(MAIN);
		tapButton(0);
		arrive("Settings");
	}

	@Test
	public void test7LinkToPageOnTopOfHistoryPopsItAsAReturn() throws Exception {
		tapRow(1);
		// A return restores the selection that a forward link would reset.
		assertEquals(2, arrive(MAIN).state);
	}

	@Test
	public void test8OpeningJumpOnALaterPassGoesToMainMenu() throws Exception {
		tapButton(0);
		Item settings = arrive("Settings");
		tapRow(0);
		waitFor("leaving", () -> app.host.item != settings);
		arrive(MAIN);
	}

	@Test
	public void test9LifeCycleHidePausesRestartReloadsDestroyReleases() throws Exception {
		Item main = app.host.item;
		app.screen.hideNotify();
		int clock = main.clock;
		Thread.sleep(200);
		assertEquals(clock, main.clock);
		tapButton(0);
		Item settings = arrive("Settings");
		// A page without a group reloads its item too.
		MIDletAccess access = MIDletBridge.getMIDletAccess();
		access.pauseApp();
		access.startApp();
		waitFor("reload", () -> app.host.item != settings);
		arrive("Settings");
		tapRow(1);
		arrive(MAIN);
		assertEquals(G0, background());
		access.destroyApp(true);
		assertEquals(0xFFFFFF, background());
	}
}
