import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts: shows the navigator over resource 0 on a full-screen canvas and
 * drives it from a frame thread about every 40 ms. Navigation, painting and taps take turns on
 * the navigator's lock.
 */
public final class App extends MIDlet implements Runnable {

	private static App instance;

	Navigator navigator;
	Host host;
	Screen screen;
	// The running frame thread; the thread stops once this no longer names it.
	private Thread thread;

	public App() {
		instance = this;
	}

	public static App getInstance() {
		return instance;
	}

	// Keeps the backlight on while navigation runs.
	static void keepAwake() {
		Display.getDisplay(instance).flashBacklight(Integer.MAX_VALUE);
	}

	// Ends the keep-awake of keepAwake once a transition is over.
	final void transitionFinished() {
		Display.getDisplay(this).flashBacklight(0);
	}

	protected void startApp() {
		if (navigator == null) {
			screen = new Screen();
			host = new Host(screen.getWidth(), screen.getHeight());
			navigator = new Navigator(0, host);
		} else
			navigator.resume();
		Display.getDisplay(this).setCurrent(screen);
		thread = new Thread(this);
		thread.start();
	}

	protected void pauseApp() {
		synchronized (navigator) {
			thread = null;
			navigator.stop();
		}
	}

	protected void destroyApp(boolean unconditional) {
		synchronized (navigator) {
			thread = null;
			navigator.release();
		}
	}

	public void run() {
		long last = System.currentTimeMillis();
		while (true) {
			long now = System.currentTimeMillis();
			synchronized (navigator) {
				if (thread != Thread.currentThread())
					return;
				navigator.advance((int) (now - last));
			}
			last = now;
			screen.repaint();
			try {
				Thread.sleep(40);
			} catch (InterruptedException e) {
			}
		}
	}

	final class Screen extends Canvas {

		Screen() {
			setFullScreenMode(true);
		}

		protected void paint(Graphics g) {
			synchronized (navigator) {
				navigator.paintCurrent(g);
				navigator.paint(g);
			}
		}

		protected void pointerPressed(int x, int y) {
			synchronized (navigator) {
				navigator.onPointer(x, y);
			}
		}

		protected void hideNotify() {
			synchronized (navigator) {
				navigator.pause();
			}
		}
	}
}
