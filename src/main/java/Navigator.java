/*
 * Drives page navigation over a packed binary resource: load reads the entry tables and the child
 * and jump records, and page items are read later during loading. On each frame, advance either
 * runs a timed state machine or forwards time to the host and the current item. The states are 1
 * for leaving, 2 and 4 around loading, 3 for loading steps, 5 for arriving and 0 for idle. Results
 * from the host and item become links through moveTo, which only records a target and history. The
 * next idle advance resolves jump entries in beginTarget, plans the load in updateQueue and walks
 * the states through advanceState, committing the new page in commitTarget.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Controller for the application - handles navigation, item logic and progress.
public final class Navigator {

	/**
	 * Receives every drawing, loading, unloading and condition callback; load sets it before
	 * anything else runs.
	 */
	private Host host;

	// Raw controller data.
	private byte[] data;

	// Navigation tables: entry offsets into the data, link targets, group of each entry.
	private short[] offsets, linkTargets;
	private byte[] groups;
	/**
	 * Entry indices: current is the page shown (-1 before the first commit) and target is the page
	 * requested but not yet begun, -1 when none; load seeds target so the first idle advance
	 * starts navigation.
	 */
	private int current = -1, target = -1;
	/**
	 * Item of the current entry, or null when the current entry is a child or jump entry or has
	 * been cleared.
	 */
	private Item curItem;

	/**
	 * Per current entry: targets lists a child entry's link indices, of which moveTo(-2) follows
	 * the first; jumps holds a jump entry's two link indices, used when the host condition holds
	 * and when it fails.
	 */
	private int[] targets, jumps;
	/**
	 * Loaded items by entry index; null until readItem builds one, and null again after
	 * releaseItem.
	 */
	private Item[] items;
	/**
	 * Per item, flat pairs of key and link index from its two buttons, searched by advance.
	 */
	private short[][] itemLinks;
	/**
	 * Child target lists and jump pairs, indexed by entry minus childStart and entry minus
	 * jumpStart; both are read once in load.
	 */
	private int[][] childTargets, jumpLinks;

	/**
	 * Entry index layout: items occupy 0 to itemCount-1, child entries start at childStart (equal
	 * to itemCount) and jump entries at jumpStart. Example: 4 items, 2 child and 3 jump entries
	 * give childStart 4, jumpStart 6 and 9 entries.
	 */
	private int itemCount, childCount, childStart, jumpCount, jumpStart;
	/**
	 * forward is true after a forward link, so enterItem restarts the item at state 0, and false
	 * after a return, so its saved state comes back; keepHistory says whether links from
	 * the current page push it onto hist.
	 */
	private boolean forward, keepHistory;
	/**
	 * Back stack of entry indices, sized to the entry count, popped by moveTo(-3) and cut back by
	 * commitTarget.
	 */
	private short[] hist;
	private int histLen;

	/**
	 * steps is the length of the running phase and curStep its position; preludeSteps and
	 * pageSteps split the main phase into group and page steps ahead of the queued item reads, and
	 * preloadShare is the percentage share progressPercent reserves for the asset preload
	 * phase.
	 */
	private int steps, curStep, preludeSteps, pageSteps, preloadShare;
	private boolean preloading;
	/**
	 * Entry indices whose items are read in the last steps of the main phase.
	 */
	private short[] queue;
	/**
	 * Saved item state per item, stored as a byte and read back unsigned.
	 */
	private byte[] states;
	/**
	 * Indexed by group; set when a page of that group is committed, cleared when the group is
	 * unloaded.
	 */
	private boolean[] loadedGroups;
	/**
	 * Set while shouldYield holds back a finished load; progressPercent then reports 100.
	 */
	private boolean timing;
	private long timingStart;
	/**
	 * Shared by id across the readItem calls of one load, so a repeated image or sprite is loaded
	 * once; dropped on commit and restart, and recreated by readItem.
	 */
	private static Hashtable imageCache;
	/**
	 * currentState is the navigation state (0 idle, 1 and 5 page transitions, 2 and 4 loading
	 * transitions, 3 loading steps); curTime runs up to transTime within it.
	 */
	private int transType, curTime, transTime, currentState;
	/**
	 * Endpoints fixed by beginTarget for painting and for checkTransition, because current and
	 * target change during the sequence.
	 */
	private int savedCurrent, nextTarget;
	/**
	 * Set by activate: the next plan reloads every item of the target group, and unloadCurrent
	 * first releases all items and the image cache.
	 */
	private boolean restart;

	private static final int[] EMPTY_INT_ARRAY = new int[0];

	public Navigator(int resId, Host host) {
		try {
			load(resId, host);
		} catch (IOException e) {
		}
	}

	// Animates transitions and updates the current item state.
	public final void advance(int dt) {
		// Every state except 0 keeps the device awake; state 3 advances loading by time slices
		// instead of by the clock, and the other states run their clock up to transTime.
		if (currentState != 0) {
			App.keepAwake();
			if (currentState == 3) {
				loadStep();
				return;
			}
			curTime += dt;
			// Clamping curTime keeps the final paint at the end of the transition before
			// advanceState moves on.
			if (curTime >= transTime) {
				curTime = transTime;
				advanceState();
				return;
			}
			// During state 5 the current item keeps updating.
			if (currentState != 5)
				return;
		} else if (target != -1) {
			// A pending target starts a new sequence on the next idle frame, so several moveTo
			// calls in one frame end with the last target.
			App.keepAwake();
			beginTarget();
			return;
		}

		// Host link results go through moveTo first; -1 means no link.
		moveTo(host.update(current, dt));
		if (curItem != null) {
			// res is null when nothing happened; res[0] of 1 carries a link index to follow, and
			// res[0] of 0 carries a key to look up in this item's button pairs.
			int res[] = curItem.update(dt);
			states[current] = (byte) curItem.state;
			if (res != null) {
				if (res[0] == 1)
					moveTo(res[1]);
				else if (res[0] == 0) {
					boolean f = false;
					short[] l = itemLinks[current];
					if (l != null) {
						// Pairs are stepped two at a time and every matching key is followed, so
						// the last match sets the target. Example: pairs {5,12,7,3} with key 7
						// follow link 3.
						for (int i = 0; i < l.length;) {
							if (l[i++] == res[1]) {
								moveTo(l[i++]);
								f = true;
							} else
								++i;
						}
					}
					// A key with no button link may still be a return link, which maybeReturn
					// checks.
					if (!f)
						maybeReturn(res[1]);
				}
			}
		}
	}

	// Draws the running transition.
	public final void paint(Graphics g) {
		// States 1 and 5 animate between savedCurrent and nextTarget, while 2 and 4 animate only
		// the outgoing page over the loading screen; states 0 and 3 draw nothing here.
		switch (currentState) {
		case 5:
		case 1:
			host.paintTransition(transType, savedCurrent, nextTarget, curTime, g);
			return;
		case 2:
		case 4:
			host.paintLoadingTransition(transType, savedCurrent, curTime, g);
			return;
		}
	}

	// Paints current content or the loading progress.
	public final void paintCurrent(Graphics g) {
		// During states 2 to 4 the page may be half unloaded or half read, so only progress is
		// drawn.
		if (isBusy())
			host.paintProgress(g, progressPercent());
		else {
			host.paintPage(current, g);
			if (curItem != null)
				host.paintItem(current, g, curItem);
		}
	}

	/**
	 * Pointer input is accepted only in state 0 and in state 5, where the arriving item already
	 * runs.
	 */
	private boolean ignoresPointer() {
		switch (currentState) {
		case 5:
		case 0:
			return false;
		default:
			return true;
		}
	}

	public final void onPointer(int x, int y) {
		if (ignoresPointer())
			return;
		if (curItem != null)
			curItem.onPointer(x, y);
		if (host != null)
			host.onPointer(current, x, y);
	}

	/**
	 * Requests a full reload of the current page unless another target is pending. A running
	 * sequence restarts at state 1 at once; when idle, the next advance begins it.
	 */
	private void activate() {
		restart = true;
		if (target == -1)
			target = current;
		if (currentState != 0) {
			currentState = 1;
			beginTarget();
		}
	}

	public final void resume() {
		activate();
	}

	/**
	 * True in states 2, 3 and 4, the span between unloading the old page and committing the new
	 * one.
	 */
	private boolean isBusy() {
		switch (currentState) {
		case 2:
		case 3:
		case 4:
			return true;
		}
		return false;
	}

	public final void pause() {
		if (isBusy())
			return;
		if (curItem != null)
			curItem.pause();
		host.pause();
	}

	public final void stop() {
		activate();
		host.stop();
	}

	public final void release() {
		host.release();
	}

	/**
	 * Record layout: a mapping count byte, one ignored byte, that many link-to-entry shorts, then
	 * the group, item, child and jump counts as unsigned bytes (0 to 255). After those come one
	 * group byte and one data offset short per entry, then the first target.
	 */
	private void load(int resId, Host host) throws IOException {
		this.host = host;
		data = Resources.loadData(resId);
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
		int mappingsCount = dis.read();
		dis.read();
		linkTargets = new short[mappingsCount];
		for (int i = 0; i < mappingsCount; ++i) {
			linkTargets[i] = dis.readShort();
		}

		loadedGroups = new boolean[dis.read()];
		itemCount = dis.read();

		childCount = dis.read();
		childStart = itemCount;
		jumpStart = childStart + childCount;
		jumpCount = dis.read();
		int entryCount = itemCount + childCount + jumpCount;
		groups = new byte[entryCount];
		for (int i = 0; i < entryCount; ++i) {
			groups[i] = dis.readByte();
		}
		offsets = new short[entryCount];
		for (int i = 0; i < entryCount; ++i) {
			offsets[i] = dis.readShort();
		}
		// The first page, reached on the first idle advance.
		target = dis.read();
		items = new Item[itemCount];
		itemLinks = new short[itemCount][];
		childTargets = new int[childCount][];
		jumpLinks = new int[jumpCount][];
		states = new byte[itemCount];
		int entry = itemCount;

		// Child and jump records are small and read here; items wait for loadStep.
		for (int i = 0; i < childCount; ++i) {
			readChildren(entry++);
		}
		for (int i = 0; i < jumpCount; ++i) {
			readJumps(entry++);
		}
		hist = new short[itemCount + jumpCount + childCount];
		histLen = 0;
		keepHistory = false;
	}

	/**
	 * Plans the load for target. Entering a new group, or any group after activate, adds the
	 * host's group steps when the group is not compatible with the previous one. It also queues
	 * every unloaded item of that group the host asks to preload. Otherwise only the target item
	 * is queued, and only if it is not loaded or activate asked for a reload.
	 */
	private void updateQueue() {
		preludeSteps = 0;
		byte group = groups[target];
		byte lastGroup = -1;
		if (!restart && (current != -1)) {
			lastGroup = groups[current];
		}
		if ((group != -1) && (group != lastGroup)) {
			if (!Host.compatibleGroups(group, lastGroup)) {
				preludeSteps = Host.groupLoadSteps(group);
			}
			Vector v = new Vector();
			for (int i = 0; i < groups.length; ++i) {
				if (groups[i] == group) {
					if (isItem(i)) {
						if ((items[i] == null) || (this.restart)) {
							if (Host.shouldPreload(i))
								v.addElement(new Short((short) i));
						}
					}
				}
			}
			int qlen = v.size();
			queue = new short[qlen];
			for (int i = 0; i < qlen; ++i) {
				queue[i] = ((Short) v.elementAt(i)).shortValue();
			}
		} else {
			if ((isItem(target)) && ((items[target] == null) || restart)) {
				queue = new short[] { (short) target };
			} else
				queue = new short[0];
		}
		pageSteps = host.pageLoadSteps(target);
		// Example: 3 group steps, 2 page steps and 4 queued items make 9 steps; loadStep runs
		// steps 0-2 as group loads, 3-4 as page loads and 5-8 as item reads.
		steps = (preludeSteps + pageSteps + queue.length);
		preloadShare = Host.preloadShare();
	}

	/**
	 * Runs when the leaving transition ends. Groups are unloaded only when the old page has a
	 * group and the new page's group differs and is not compatible; then every group marked
	 * loaded, except the target's, is unloaded with its items. A page without a group has only its
	 * own item released.
	 */
	private void unloadCurrent() {
		if (Item.resetBlocked())
			return;
		if (restart) {
			restart = false;
			for (int i = itemCount; --i >= 0;)
				releaseItem(i);
			imageCache = null;
			curItem = null;
		}
		byte newGroup = groups[target];
		byte oldGroup = -1;
		if (current != -1) {
			oldGroup = groups[current];
		}
		if (oldGroup != -1) {
			if ((oldGroup != newGroup) && !Host.compatibleGroups(oldGroup, newGroup)) {
				for (int i = loadedGroups.length; --i >= 0;) {
					if (loadedGroups[i] && (i != newGroup)) {
						host.unloadGroup(i);
						for (int j = groups.length; --j >= 0;) {
							if ((groups[j] == i) && isItem(j)) {
								releaseItem(j);
							}

						}

						loadedGroups[i] = false;
					}
				}
			}
		} else if (isItem(current))
			releaseItem(current);
		host.unloadPage(this.current);
		clearCurrent();
	}

	private void setState(int t) {
		curTime = 0;
		currentState = t;
	}

	// Decides whether the given state is entered and prepares its transition.
	private boolean checkTransition(int state, int from, int to) {
		// State 3 is entered exactly when hasSteps reports work.
		if (state == 3) {
			return hasSteps();
		}
		// Staying on the same page without loading skips every remaining state.
		if ((from == to) && (!hasSteps())) {
			return false;
		}
		switch (state) {
		case 1:
			// The very first page gets no leaving transition.
			if (from == -1)
				return false;
			transType = 0;
			break;
		case 5:
			transType = 1;
			break;
		case 2:
			if ((from == -1) || (!hasSteps())) {
				return false;
			}
			transType = 3;
			transTime = host.loadingTransitionTime();
			return transTime > 0;
		case 4:
			// currentState is still 3 here, so the loading-out transition follows only a load that
			// actually ran.
			if (currentState != 3) {
				return false;
			}
			transType = 2;
			transTime = host.loadingTransitionTime();
			return transTime > 0;
		default:
			return false;
		}
		// The value 2 marks page transitions that surround a load: leaving gives 2 instead of 0,
		// arriving gives 3 instead of 1.
		if (hasSteps())
			transType |= 2;
		transTime = host.transitionTime();
		return transTime > 0;
	}

	private boolean hasSteps() {
		if (Item.loadingBlocked()) {
			return false;
		}
		if (steps > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Finishes currentState (1 unloads the old page, 4 commits the target, 5 returns to idle and
	 * notifies the app) and then steps forward to the first state that checkTransition accepts.
	 */
	private void advanceState() {
		int go = currentState;
		do {
			switch (go) {
			case 1:
				if (current != -1) {
					unloadCurrent();
				}
				break;
			case 4:
				commitTarget();
				break;
			case 5:
				setState(0);
				App.getInstance().transitionFinished();
				return;
			}

			go++;
		} while (!checkTransition(go, savedCurrent, nextTarget));

		// Entering state 3 resets the counter to the main phase and collects garbage first, so
		// unloaded data is freed before reading starts.
		if (go == 3) {
			host.setLoading(true);
			curStep = 0;
			preloading = false;
			Resources.collectGarbage();
		}

		setState(go);
	}

	/**
	 * Each call runs whole steps until about 50 ms of Item.currentTime have passed, always at
	 * least one, and stops at the end of the phase. After the main phase, pending asset steps
	 * start a second preload phase; shouldYield then holds state 3 for 150 ms before advanceState.
	 */
	private void loadStep() {
		if (curStep < steps) {
			long startTime = Item.currentTime();
			int dt = 0;
			do {
				if (preloading) {
					Assets.preloadStep();
				} else {
					if (curStep < preludeSteps) {
						byte group = groups[target];
						host.loadGroupStep(group, curStep);
					} else {
						if (curStep - preludeSteps < pageSteps) {
							host.loadPageStep(this.target, curStep - preludeSteps);
						} else {
							// Item reads follow the group and page steps: with 3 and 2 of them,
							// curStep 6 reads queue[1].
							int id = curStep - (preludeSteps + pageSteps);
							short itemId = queue[id];
							try {
								readItem(itemId);
							} catch (IOException e) {
							}
						}
					}
				}
				++curStep;

				if (curStep >= steps) {
					break;
				}
				dt = (int) (Item.currentTime() - startTime);
			} while (dt < 50);
			return;
		}
		if (!preloading) {
			int preloadSteps = Assets.pendingSteps();
			if (preloadSteps > 0) {
				curStep = 0;
				this.steps = preloadSteps;
				this.preloading = true;
				return;
			}
		}
		if (!shouldYield())
			return;

		advanceState();
	}

	private void commitTarget() {
		// Marks the target's group as loaded, so a later move to an incompatible group unloads it.
		int idx = groups[target];
		if (idx != -1) {
			loadedGroups[idx] = true;
		}
		imageCache = null;
		host.setLoading(false);
		int from = current;
		current = target;
		target = -1;
		int n = histLen;
		// Returning to a page already in hist cuts the stack back to below its last copy. Example:
		// hist 2,5,7 with current 5 leaves only 2.
		while (--n >= 0) {
			if (hist[n] == current) {
				histLen = n;
				break;
			}
		}
		dispatchItem(current);
		host.pageChanged(from, current, curItem);
		// A zero-time update lets the host settle the new page; its link result is ignored here.
		host.update(current, 0);
	}

	private void beginTarget() {
		// Resolves chained jump entries before any state runs. Each jump entry picks one of its
		// two links through host.checkCondition, and moveTo replaces target. current is set to the
		// jump entry while choosing and then restored, so nextTarget is the final non-jump entry.
		savedCurrent = current;
		while (isJump(target)) {
			current = target;
			enterJump(target);
			chooseJump(target);
		}
		current = savedCurrent;
		nextTarget = target;
		updateQueue();
		advanceState();
	}

	private void clearCurrent() {
		if (Item.resetBlocked())
			return;
		curItem = null;
		targets = null;
		jumps = null;
		Resources.collectGarbage();
	}

	private void dispatchItem(int itemIndex) {
		if (isItem(itemIndex))
			enterItem(itemIndex);
		else if (isChildItem(itemIndex))
			enterChild(itemIndex);
		else
			enterJump(itemIndex);
	}

	private boolean isJump(int i) {
		int start = this.childStart + this.childCount;
		if ((i >= start) && (i < start + this.jumpCount)) {
			return true;
		}
		return false;
	}

	private boolean isItem(int i) {
		if (i < itemCount) {
			return true;
		}
		return false;
	}

	private boolean isChildItem(int i) {
		if ((i >= childStart) && (i < childStart + childCount)) {
			return true;
		}
		return false;
	}

	private void enterItem(int i) {
		curItem = items[i];
		if (forward) {
			curItem.restoreState(0);
		} else {
			// commitTarget has already set current to i, so states[current] is this item's saved
			// state; the 0xFF mask reads it unsigned.
			curItem.restoreState(states[current] & 0xFF);
		}
		// The host sees phase 2 before start and phase 3 after it.
		host.onItemPhase(i, curItem, 2);
		curItem.start();
		host.onItemPhase(i, curItem, 3);
		// Decides whether links from this page push it onto hist.
		keepHistory = Host.keepsHistory(i);
	}

	private void enterChild(int i) {
		targets = childTargets[(i - childStart)];
		keepHistory = Host.keepsHistory(i);
	}

	private void enterJump(int i) {
		if (Item.resetBlocked())
			return;
		jumps = jumpLinks[(i - jumpStart)];
		// A jump entry never keeps history.
		keepHistory = false;
	}

	private void chooseJump(int i) {
		// jumps[0] is used when the host condition holds and jumps[1] otherwise; both are link
		// indices that moveTo maps through linkTargets.
		if (host.checkCondition(i)) {
			moveTo(jumps[0]);
		} else {
			moveTo(jumps[1]);
		}
	}

	private void readItem(int itemId) throws IOException {
		// Builds one item from its record at offsets[itemId]: entry count, in and out transition
		// bytes, a config byte, a title text length, one title image record, a duration byte, two
		// buttons, then the typed entries. The host sees phase 0 before setup and phase 1 after
		// all entries.
		if (Item.loadingBlocked())
			return;
		if (imageCache == null) {
			imageCache = new Hashtable();
		}
		int skips = offsets[itemId];

		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data, skips, data.length - skips));
		// Count of this item's typed entries.
		int entryCount = dis.read();
		Vector links = new Vector();

		Image[][] imgs = new Image[1][];
		SpriteGroup[] anims = new SpriteGroup[1];

		int transIn = dis.read();
		int transOut = dis.read();
		Item m = new Item();
		host.onItemPhase(itemId, m, 0);
		Host.setupItem(itemId, m, transIn, entryCount, transOut);

		Host.configureItem(itemId, m, dis.read());
		int len = dis.readInt();
		// Text index -1 asks for the title; entries pass their own index.
		String str = host.getText(itemId, len, -1);
		readImages(dis, 1, imgs, anims);
		Image bk = imgs[0] == null ? null : imgs[0][0];
		SpriteGroup bka = anims[0];

		int ttl = dis.read();
		if (str != null || bka != null || bk != null) {
			if (bka != null)
				host.setAnimatedLabel(itemId, m, str, bka, ttl);
			else {
				Host.setLabel(m, str, bk, ttl);
			}
		}
		byte cursor = dis.readByte();
		int btn = dis.read();
		// Each button is a key byte and a link byte, with 255 meaning no link. Only linked buttons
		// add a key and link pair to itemLinks, while setButton always receives the key.
		if (btn != 255) {
			links.addElement(new Integer(cursor));
			links.addElement(new Integer(btn));
		}

		Host.setButton(m, cursor, 0);
		cursor = dis.readByte();
		btn = dis.read();
		if (btn != 255) {
			links.addElement(new Integer(cursor));
			links.addElement(new Integer(btn));
		}

		Host.setButton(m, cursor, 1);
		for (int i = 0; i < entryCount; ++i) {
			int type = dis.read();
			switch (type) {
			// Entry types differ in image count and extra bytes: 0 has three images and a link; 2
			// has four images, an image index, an offset and a link; 4 has one image and is added
			// as type 1 without a link; 1 has four images, a counted list of titles and images,
			// and a link.
			case 0: {
				len = dis.readInt();
				str = host.getText(itemId, len, i);
				readImages(dis, 3, imgs, anims);
				Image[] imgc = imgs[0];
				bka = anims[0];
				int li = readIndex(dis);

				host.addEntry(itemId, m, i, type, str, bka, imgc, li);
				break;
			}
			case 2: {
				len = dis.readInt();
				str = host.getText(itemId, len, i);
				readImages(dis, 4, imgs, anims);
				Image[] imgc = imgs[0];
				bka = anims[0];
				int imgIdx = dis.read();
				int ofs = dis.read();
				int li = readIndex(dis);

				host.addValueEntry(itemId, m, i, str, bka, imgc,
						imgIdx, ofs, li);
				break;
			}
			case 4: {
				len = dis.readInt();
				str = host.getText(itemId, len, i);
				readImages(dis, 1, imgs, anims);
				Image[] imgc = imgs[0];
				bka = anims[0];

				host.addEntry(itemId, m, i, 1, str, bka, imgc, -1);
				break;
			}
			case 1: {
				len = dis.readInt();
				str = host.getText(itemId, len, i);
				readImages(dis, 4, imgs, anims);
				Image[] imgc = imgs[0];
				bka = anims[0];
				int imgCount = dis.read();
				String[] titles = new String[imgCount];
				for (int j = 0; j < imgCount; ++j) {
					len = dis.readInt();
					titles[j] = host.getText(itemId, len, i);
				}
				readImages(dis, imgCount, imgs, anims);
				Image[] imgs2 = imgs[0];
				SpriteGroup anims2 = anims[0];
				int li = readIndex(dis);

				host.addChoiceEntry(itemId, m, i, str, bka, imgc,
						titles, anims2, imgs2, li);
				break;
			}
			case 3: {
				// Type 3 has a fixed 26-byte body that is skipped.
				dis.skip(26L);
			}
			}
		}

		host.onItemPhase(itemId, m, 1);
		Host.finishItem(m);

		// A newly read item always starts from state 0; enterItem applies the saved state later.
		m.restoreState(0);
		items[itemId] = m;
		if (links.size() > 0) {
			short[] flinks = new short[links.size()];
			for (int i = 0; i < links.size(); ++i) {
				flinks[i] = (short) ((Integer) links.elementAt(i)).intValue();
			}

			this.itemLinks[itemId] = flinks;
		}
	}

	// Reads image references from stream and stores results in caches.
	private static void readImages(DataInputStream dis, int count,
								   Image[][] imgs, SpriteGroup[] anims) throws IOException {
		// Results come back through the single-slot arrays: imgs[0] for plain images or anims[0]
		// for sprites, never both. Both stay null when every id is -1.
		imgs[0] = null;
		anims[0] = null;

		int[] ids = new int[count];
		byte[] types = new byte[count];
		boolean b = false;
		boolean bl = false;
		for (int i = 0; i < count; ++i) {
			ids[i] = dis.readInt();
			types[i] = dis.readByte();
			// A single sprite type (2 or 3) makes the whole set load as sprites in one
			// SpriteGroup.
			if ((types[i] == 2) || (types[i] == 3)) {
				b = true;
			}
			if (ids[i] != -1) {
				bl = true;
			}

		}

		if (!bl)
			return;
		Integer id;
		if (b) {
			Sprite[] anis = new Sprite[count];
			for (int i = 0; i < count; ++i) {
				id = new Integer(ids[i]);
				// Uses the imageCache that readItem created; the cache is keyed by id alone, for
				// sprites and images alike.
				Sprite ani = (Sprite) imageCache.get(id);
				if (ani == null) {
					ani = Assets.loadSprite(ids[i]);
					imageCache.put(id, ani);
				}
				anis[i] = ani;
			}
			anims[0] = new SpriteGroup(anis);
		} else {
			imgs[0] = new Image[count];
			for (int i = 0; i < count; ++i) {
				id = new Integer(ids[i]);
				Image img = (Image) imageCache.get(id);
				if (img == null) {
					// Type 0 loads through Resources and type 1 through Assets; any other type
					// gives a null image, which is not cached.
					if (types[i] == 0) {
						img = Resources.loadImage(ids[i]);
					} else if (types[i] == 1) {
						img = Assets.loadImage(ids[i]);
					}
					if (img != null)
						imageCache.put(id, img);
				}
				imgs[0][i] = img;
			}
		}
	}

	private void readChildren(int entry) throws IOException {
		if (Item.resetBlocked())
			return;
		int[] targets = EMPTY_INT_ARRAY;
		// childStart equals itemCount, so this offset index is entry itself; a zero count
		// stores the shared empty array rather than null.
		int skips = offsets[(itemCount + (entry - childStart))];
		InputStream in = new ByteArrayInputStream(data, skips, data.length - skips);
		DataInputStream dis = new DataInputStream(in);
		int count = dis.read();
		if (count > 0) {
			targets = new int[count];
			for (int i = 0; i < count; ++i) {
				targets[i] = readIndex(dis);
			}
		}
		childTargets[(entry - childStart)] = targets;
	}

	private static int readIndex(DataInputStream dis) throws IOException {
		// 255 marks no link and maps to -1, so stored link indices run 0 to 254; end of stream
		// also yields -1.
		int i = dis.read();
		if (i == 255)
			return -1;
		return i;
	}

	private void readJumps(int jumpIndex) throws IOException {
		if (Item.resetBlocked())
			return;
		int skips = offsets[(itemCount + childCount + (jumpIndex - jumpStart))];
		InputStream is = new ByteArrayInputStream(data, skips, data.length - skips);
		DataInputStream dis = new DataInputStream(is);
		int[] jumps = new int[2];
		jumps[0] = readIndex(dis);
		jumps[1] = readIndex(dis);
		jumpLinks[(jumpIndex - jumpStart)] = jumps;
	}

	private void moveTo(int i) {
		// Records navigation without starting it: -1 does nothing, -2 follows the first child
		// target and -3 goes back to the top of hist. An index of 0 or more is a link that
		// linkTargets maps to an entry, where -1 means no target change. The host is told of
		// every such link index.
		int lastId = -1;
		if (histLen > 0) {
			// Read before any change, so a link to the page on top of hist counts as a return.
			lastId = hist[(histLen - 1)];
		}
		if (i == -1)
			return;
		if (i == -2) {
			if ((targets != null) && (targets.length > 0)) {
				moveTo(targets[0]);
				return;
			}
		} else {
			if (i == -3) {
				// With an empty hist there is nothing to go back to.
				if (histLen == 0)
					return;
				forward = false;
				target = lastId;
				histLen -= 1;
				return;
			}
			if (i >= 0) {
				short id = linkTargets[i];
				if (id != -1) {
					forward = true;
					target = id;
					// The current item's state is saved before leaving, so a later return restores
					// it.
					if (isItem(current))
						states[current] = (byte) curItem.state;
					// A link to the page on top of hist pops it instead of pushing. Example: hist
					// ends with 3 and the link leads to entry 3, so histLen drops by one and
					// forward is false.
					if (lastId == id) {
						forward = false;
						histLen -= 1;
					} else if (keepHistory) {
						hist[(histLen++)] = (short) current;
					}
				}
				host.linkFollowed(i);
			}
		}
	}

	private void maybeReturn(int i) {
		if (i == -1)
			return;

		// Only link type 2 leads back, through moveTo(-3).
		if (Resources.getLinkType(i) == 2)
			moveTo(-3);
	}

	private void releaseItem(int i) {
		if (items[i] != null) {
			items[i].release();
			items[i] = null;
		}
	}

	// Returns the loading progress in percent, or -1 when nothing is loading.
	public final int progressPercent() {
		int percent = -1;
		switch (currentState) {
		case 2:
			return 0;
		case 4:
			return 100;
		case 3:
			break;
		default:
			return percent;
		}

		// While shouldYield holds the finished load, the reported value stays at 100.
		if (timing) {
			return 100;
		}
		// The main phase fills 0 to 100 - preloadShare and the preload phase fills the rest.
		// Example: preloadShare 20, 9 steps and curStep 3 give 3*80/9 = 26; preload step 2 of 5
		// gives 80 + 2*20/5 = 88. State 3 only starts with steps above 0.
		int mainShare = 100 - preloadShare;
		if (preloading) {
			percent = mainShare + (curStep * preloadShare / steps);
		} else {
			percent = curStep * mainShare / steps;
		}
		return percent;
	}

	/**
	 * The first call after loading ends starts a 150 ms timer; the method returns true once that
	 * time has run out and resets timing for the next load.
	 */
	private boolean shouldYield() {
		long dt = 0L;
		long now = Item.currentTime();
		if (!this.timing) {
			this.timing = true;
			this.timingStart = now;
		}
		dt = (int) (now - this.timingStart);
		if (dt < 150)
			return false;

		this.timing = false;
		return true;
	}
}
