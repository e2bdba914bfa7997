/*
 * Drives the emulator from the launcher list into the game, then pauses and restarts the MIDlet.
 * It checks that this leaves the overlay state 96 until one OK key, after which the sound
 * question, screen 1, shows again.
 */
package app.racing;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class LauncherTest {

	@Test
	public void launcherStartShowsTheGame() throws Exception {
		Game.midlet();
		Game.chooseLauncherEntry(0);
		// Polls up to 40 times at 50 ms, about 2 s, for the canvas to become current.
		for (int i = 0; i < 40 && !(Game.display().getCurrent() instanceof RaceCanvas); i++) {
			Thread.sleep(50);
		}
		RaceCanvas canvas = (RaceCanvas) Game.display().getCurrent();
		Thread.sleep(300);

		// MicroEmulator pauses the MIDlet when its window is minimised and starts it again when restored.
		MIDletAccess access = MIDletBridge.getMIDletAccess(Game.midlet());
		access.pauseApp();
		access.startApp();
		Thread.sleep(300);
		assertEquals("the overlay waits for a key", 96, Game.get(canvas, "gameState"));
		access.getDisplayAccess().keyPressed(Game.OK);
		Thread.sleep(300);
		access.getDisplayAccess().keyReleased(Game.OK);
		assertEquals(1, Game.screen(canvas));
	}
}
