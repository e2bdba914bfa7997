package app.racing;

import engine.core.device.Launcher;
import engine.media.AudioPlayer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Full screen canvas with its own frame loop and a key state bit set. The loop runs for as long as
 * this canvas is the current one: a newer canvas or releaseAll ends it.
 */
public abstract class BaseCanvas extends Canvas implements Runnable {

	private static final int FRAME_MS = 50;

	private static BaseCanvas current;
	private static MIDlet midlet;
	/* Bits set by keyPressed and cleared by keyReleased or clearKeys. */
	private static int keyStates;

	public BaseCanvas(MIDlet mid) {
		midlet = mid;
		current = this;
		Launcher.setBlocked(false);
		setFullScreenMode(true);
	}

	public void run() {
		while (current == this) {
			long start = System.currentTimeMillis();
			repaint();
			serviceRepaints();
			long wait = FRAME_MS - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 0 ? wait : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	protected void paint(Graphics g) {
		render(g);
	}

	protected abstract void render(Graphics g);

	public int getKeyStates() {
		return keyStates;
	}

	public static void clearKeys() {
		keyStates = 0;
	}

	protected void keyPressed(int keyCode) {
		keyStates |= keyBit(keyCode);
	}

	protected void keyReleased(int keyCode) {
		keyStates &= ~keyBit(keyCode);
	}

	/**
	 * Soft and clear keys by their codes, digits by key code (they have no game action), the rest
	 * by game action. FIRE and '5' take 0x20000, outside the OK (0x410000) and back (0xa00000) masks.
	 */
	private int keyBit(int keyCode) {
		switch (keyCode) {
		case -6:
			return 0x400000;
		case -7:
			return 0x800000;
		case -8:
			return 0x200000;
		case KEY_NUM2:
			return 0x1000;
		case KEY_NUM8:
			return 0x2000;
		case KEY_NUM4:
			return 0x4000;
		case KEY_NUM6:
			return 0x8000;
		case KEY_NUM5:
			return 0x20000;
		}
		switch (getGameAction(keyCode)) {
		case UP:
			return 0x1000;
		case DOWN:
			return 0x2000;
		case LEFT:
			return 0x4000;
		case RIGHT:
			return 0x8000;
		case FIRE:
			return 0x20000;
		}
		// Any other key, for the screens that go on at any key.
		return 0x100000;
	}

	/** Ends the current canvas's frame loop and stops the music. */
	public static void releaseAll() {
		Launcher.setBlocked(true);
		current = null;
		AudioPlayer.stop();
	}

	public static void exitGame() {
		releaseAll();
		midlet.notifyDestroyed();
	}
}
