/*
 * Drives RaceCanvas by hand through its sound question, splash, menus and key handling, checking
 * the screen reached, the static sound level and the music player's state. Each test makes its own
 * canvas, which ends the frame loop of the one before, so only its frames calls step it. Static
 * fields carry over between tests in one JVM. Screens are read as Game.screen gives them: 1 sound
 * question, 2 splash, 3 main menu.
 */
package app.racing;

import static app.racing.Game.*;
import static org.junit.Assert.*;

import engine.core.device.Launcher;
import engine.media.AudioPlayer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;

public class MenuTest {

	/**
	 * Read through the class, since Game.field passes null as the owner for a Class.
	 */
	static int soundLevel() throws Exception {
		return get(RaceCanvas.class, "soundLevel");
	}

	/**
	 * True only while AudioPlayer's private player is in the STARTED state.
	 */
	static boolean musicPlaying() throws Exception {
		return ((Player) field(AudioPlayer.class, "player")).getState() == Player.STARTED;
	}

	@Test
	public void soundQuestionOkPlaysMusicAtVolume50ThenSplashGoesToMenu() throws Exception {
		RaceCanvas canvas = canvas();
		// soundLevel is static: other tests in this JVM change it from its start value of 3.
		java.lang.reflect.Field level = RaceCanvas.class.getDeclaredField("soundLevel");
		level.setAccessible(true);
		level.setInt(null, 3);
		assertEquals(1, screen(canvas));
		press(canvas, OK);
		assertTrue(AudioPlayer.enabled);
		assertEquals(3, soundLevel());
		assertTrue(musicPlaying());
		assertEquals(2, screen(canvas));
		// Twenty frames with no key must not leave the splash.
		frames(canvas, 20);
		assertEquals("the splash waits for a key", 2, screen(canvas));
		press(canvas, '0');
		assertEquals(3, screen(canvas));
	}

	@Test
	public void soundQuestionBackPlaysSilentAtLevel1() throws Exception {
		RaceCanvas canvas = canvas();
		press(canvas, BACK);
		assertFalse(AudioPlayer.enabled);
		assertEquals(1, soundLevel());
		assertEquals(2, screen(canvas));
	}

	@Test
	public void mainMenuItemsOpenTheirScreensAndIntroAndContactGoBack() throws Exception {
		// Screens opened by main menu items 0 to 4 in order; item 4, the exit question, opens 11.
		int[] screens = { 19, 6, 9, 10, 11 };
		for (int item = 0; item < screens.length; item++) {
			RaceCanvas canvas = mainMenu(BACK);
			for (int i = 0; i < item; i++) {
				press(canvas, DOWN);
			}
			press(canvas, OK);
			assertEquals("item " + item, screens[item], screen(canvas));
			if (screens[item] == 9) {
				final int[] lowest = { 0 };
				// Records, through drawString, the bottom edge of the lowest text line, measured
				// with Font.getFont(0, 1, 0).
				canvas.render(new Graphics() {
					public void drawString(String text, int x, int y, int anchor) {
						lowest[0] = Math.max(lowest[0], y + Font.getFont(0, 1, 0).getHeight());
					}
				});
				int softKeys = ((Image) field(canvas, "menuBottom")).getHeight();
				// On the 320 px screen, a menuBottom image 40 px high leaves text room down to y
				// 280.
				assertTrue("the last intro line ends above the soft keys", lowest[0] <= 320 - softKeys);
			}
			if (screens[item] == 9 || screens[item] == 10) {
				press(canvas, BACK);
				assertEquals(3, screen(canvas));
			}
		}
		RaceCanvas canvas = mainMenu(BACK);
		press(canvas, UP);
		// Menu indexes run 0..4, so UP from 0 gives 4 and DOWN from 4 returns to 0.
		assertEquals("up from the first item wraps to the last", 4, get(canvas, "menuIndex"));
		press(canvas, DOWN);
		assertEquals(0, get(canvas, "menuIndex"));
	}

	@Test
	public void volumeLevelsRunFrom1To5AndLevel1Mutes() throws Exception {
		RaceCanvas canvas = mainMenu(OK);
		press(canvas, DOWN);
		press(canvas, OK);
		assertEquals(6, screen(canvas));
		// Four RIGHT presses reach 5 from any start level, so the level earlier tests left does
		// not matter.
		for (int i = 0; i < 4; i++) {
			press(canvas, RIGHT);
		}
		assertEquals(5, soundLevel());
		for (int i = 0; i < 4; i++) {
			press(canvas, LEFT);
		}
		assertEquals(1, soundLevel());
		assertFalse(AudioPlayer.enabled);
		assertFalse(musicPlaying());
		press(canvas, RIGHT);
		assertEquals(2, soundLevel());
		assertTrue(AudioPlayer.enabled);
		assertTrue(musicPlaying());
		press(canvas, BACK);
		assertEquals("back to the screen that opened it", 3, screen(canvas));
	}

	@Test
	public void hiddenGameShowsOverlayUntilAKeyThenGoesOn() throws Exception {
		RaceCanvas canvas = mainMenu(OK);
		canvas.hideNotify();
		frames(canvas, 5);
		assertEquals(96, get(canvas, "gameState"));
		assertFalse(musicPlaying());
		press(canvas, '9');
		assertEquals(3, screen(canvas));
		assertTrue(musicPlaying());
	}

	@Test
	public void exitConfirmationBackReturnsToMenuAndOkEndsTheMidlet() throws Exception {
		RaceCanvas canvas = mainMenu(BACK);
		for (int round = 0; round < 2; round++) {
			for (int i = 0; i < 4; i++) {
				press(canvas, DOWN);
			}
			press(canvas, OK);
			assertEquals(11, screen(canvas));
			if (round == 0) {
				press(canvas, BACK);
				assertEquals(3, screen(canvas));
			}
		}
		press(canvas, OK);
		// OK there ends the game: releaseAll sets the blocked flag, and this MIDlet is no longer
		// the emulator's current one.
		assertTrue(Launcher.isBlocked());
		assertNotSame(midlet(), org.microemu.MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void keyStatesFollowPressAndRelease() throws Exception {
		RaceCanvas canvas = canvas();
		canvas.keyPressed(LEFT);
		canvas.keyPressed('8');
		// '8' sets the same 0x2000 bit as DOWN, LEFT sets 0x4000, and both stay set while held.
		assertEquals(0x4000 | 0x2000, canvas.getKeyStates());
		canvas.keyReleased(LEFT);
		assertEquals(0x2000, canvas.getKeyStates());
		BaseCanvas.clearKeys();
		assertEquals(0, canvas.getKeyStates());
		for (int key : new int[] { FIRE, '5' }) {
			canvas.keyPressed(key);
			// FIRE and '5' both set 0x20000, which lies outside the OK and back masks.
			assertTrue((canvas.getKeyStates() & ~(0x410000 | 0xa00000)) != 0);
			assertEquals("nitro is neither OK nor back", 0, canvas.getKeyStates() & (0x410000 | 0xa00000));
			BaseCanvas.clearKeys();
		}
	}

	@Test
	public void noScreenStartsAfterReleaseAll() throws Exception {
		RaceCanvas canvas = canvas();
		press(canvas, BACK);
		// After releaseAll the blocked flag keeps the splash from opening the next screen.
		BaseCanvas.releaseAll();
		press(canvas, '0');
		assertEquals("the splash stays", 2, screen(canvas));
	}

	@Test
	public void carSwitchWaitsForTheAnimationAndLockedLevelsIgnoreOk() throws Exception {
		RaceCanvas canvas = mainMenu(BACK);
		// OK is held across two frames; RIGHT just after is refused while the car animates, and
		// five more frames let it finish.
		canvas.keyPressed(OK);
		frames(canvas, 2);
		canvas.keyReleased(OK);
		assertEquals(19, screen(canvas));
		press(canvas, RIGHT);
		assertEquals("refused while the car animates", 0, get(canvas, "carIndex"));
		frames(canvas, 5);
		press(canvas, RIGHT);
		assertEquals(1, get(canvas, "carIndex"));

		press(canvas, OK);
		assertEquals(12, screen(canvas));
		// Three RIGHT presses reach level 4, which OK refuses; one LEFT back gives a level OK
		// accepts, read as selectedLevel 2.
		for (int i = 0; i < 3; i++) {
			press(canvas, RIGHT);
		}
		press(canvas, OK);
		assertEquals("level 4 is locked", 12, screen(canvas));
		press(canvas, LEFT);
		press(canvas, OK);
		assertEquals(2, get(canvas, "gameState"));
		assertEquals(2, get(canvas, "selectedLevel"));
	}
}
