package app.racing;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.MainMidlet;

/**
 * Starts MicroEmulator headless once per test JVM and steps RaceCanvas frames by hand. Key codes
 * are MicroEmulator's: -1..-4 arrows, -5 FIRE, -6 and -7 the soft keys, -8 clear.
 */
public final class Game {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, OK = -6, BACK = -7;
	private static MainMidlet midlet;

	public static synchronized MainMidlet midlet() throws Exception {
		if (midlet == null) {
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] { "--resizableDevice", "240", "320", "--appclassloader", "system",
					"unnamed.MainMidlet" });
			midlet = (MainMidlet) MIDletBridge.getCurrentMIDlet();
			for (int i = 0; i < 100 && !(display().getCurrent() instanceof List); i++) {
				Thread.sleep(50);
			}
		}
		return midlet;
	}

	static Display display() {
		return Display.getDisplay(midlet);
	}

	/** Chooses an entry of the launcher list as the player does. */
	static void chooseLauncherEntry(int index) throws Exception {
		List list = (List) display().getCurrent();
		list.setSelectedIndex(index, true);
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(List.SELECT_COMMAND, list);
	}

	/** A new canvas that only the test steps: making it ends the frame loop of the one before. */
	static RaceCanvas canvas() throws Exception {
		RaceCanvas canvas = new RaceCanvas(midlet());
		Thread.sleep(120);
		BaseCanvas.clearKeys();
		frames(canvas, 1);
		return canvas;
	}

	static void frames(RaceCanvas canvas, int count) {
		for (int i = 0; i < count; i++) {
			canvas.render(Image.createImage(240, 320).getGraphics());
		}
	}

	/** Holds a key for one frame, then lets the screen run a few more. */
	static void press(RaceCanvas canvas, int key) {
		canvas.keyPressed(key);
		frames(canvas, 1);
		canvas.keyReleased(key);
		frames(canvas, 3);
	}

	/** From a new canvas through the sound question (OK or BACK) and the splash to the main menu. */
	static RaceCanvas mainMenu(int soundKey) throws Exception {
		RaceCanvas canvas = canvas();
		press(canvas, soundKey);
		press(canvas, '0');
		return canvas;
	}

	/** The screen showing: nextState for the menu screens, else gameState. */
	static int screen(RaceCanvas canvas) throws Exception {
		int state = get(canvas, "gameState");
		return state == 1 ? get(canvas, "nextState") : state;
	}

	static int get(Object owner, String name) throws Exception {
		Object value = field(owner, name);
		return value instanceof Boolean ? (((Boolean) value).booleanValue() ? 1 : 0) : ((Number) value).intValue();
	}

	static Object field(Object owner, String name) throws Exception {
		Class type = owner instanceof Class ? (Class) owner : owner.getClass();
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner instanceof Class ? null : owner);
	}
}
