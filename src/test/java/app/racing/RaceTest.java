/*
 * Plays the racing game through its menus with key presses and frame steps: race() reaches a
 * loaded race, drive() is a per-frame autopilot, and the tests check a finished race's results and
 * the pause menu.
 */
package app.racing;

import static app.racing.Game.*;
import static org.junit.Assert.*;

import org.junit.Test;

import race.RaceView;
import race.TrackModel;

public class RaceTest {

	/** From the main menu through car and level selection into a loaded race. */
	static RaceCanvas race(int car, int level) throws Exception {
		RaceCanvas canvas = mainMenu(BACK);
		press(canvas, OK);
		for (int i = 0; i < car; i++) {
			frames(canvas, 5);
			press(canvas, RIGHT);
		}
		press(canvas, OK);
		for (int i = 0; i < level; i++) {
			press(canvas, RIGHT);
		}
		press(canvas, OK);
		// Loading is polled for at most 100 frames with 10 ms sleeps, so a load that never
		// completes fails the assert below.
		for (int i = 0; i < 100 && canvas.loadCounter != 110; i++) {
			frames(canvas, 1);
			Thread.sleep(10);
		}
		assertEquals(110, canvas.loadCounter);
		assertEquals(car, RaceCanvas.lastCar);
		return canvas;
	}

	/**
	 * Kept across drive() calls so that a nitro burn, once started, continues.
	 */
	static boolean boost;

	/* Keeps to the lane furthest from the cars ahead, and uses nitro from a full tank until it is empty. */
	static void drive(RaceCanvas canvas, TrackModel model) {
		int target = 0;
		int best = -1;
		// For each of five lanes, room is the smallest lateral gap to any car from 200 behind to
		// 2000 ahead, else 1000; the strict > keeps the leftmost lane on ties.
		for (int lane = -200; lane <= 200; lane += 100) {
			int room = 1000;
			for (int i = 1; i < model.cars; i++) {
				int gap = model.distance[i] - model.distance[0];
				if (gap > -200 && gap < 2000) {
					room = Math.min(room, Math.abs(model.lateral[i] - lane));
				}
			}
			if (room > best) {
				best = room;
				target = lane;
			}
		}
		// Burning starts only at exactly 100 nitro and lasts while any remains.
		boost = model.nitro == 100 || (boost && model.nitro > 0);
		BaseCanvas.clearKeys();
		if (boost) {
			canvas.keyPressed(FIRE);
		}
		// The 20-unit dead band keeps the car from weaving around the target.
		if (model.lateral[0] > target + 20) {
			canvas.keyPressed(LEFT);
		} else if (model.lateral[0] < target - 20) {
			canvas.keyPressed(RIGHT);
		}
		frames(canvas, 1);
	}

	@Test
	public void aRaceDrivenToItsEndShowsPlaceAndTimeAndAWinUnlocksTheNextLevel() throws Exception {
		RaceCanvas canvas = race(2, 2);
		TrackModel model = canvas.trackModel;
		press(canvas, OK);
		press(canvas, BACK);
		assertEquals("the right soft key resumes", 2, get(canvas, "gameState"));
		for (int i = 0; i < 5000 && screen(canvas) == 2; i++) {
			drive(canvas, model);
		}
		BaseCanvas.clearKeys();
		assertEquals(4, screen(canvas));
		assertEquals(3, model.recordCount);
		// Each standings row starts with a car index; the row with index 0 is the player's, its
		// position gives the place, and its second value is the time.
		int place = 0;
		while (model.standings[place][0] != 0) {
			place++;
		}
		assertEquals(place + 1, get(canvas, "bestRank"));
		assertEquals(model.standings[place][1], get(canvas, "bestTime"));
		assertEquals(model.time, get(canvas, "bestTime"));
		assertEquals("the player won", 1, place + 1);
		// The unlock flags are checked only after one more frame.
		frames(canvas, 1);
		assertTrue(((boolean[]) field(canvas, "levelUnlocked"))[3]);
		assertTrue(((boolean[]) field(canvas, "isLevelComplete"))[2]);
		press(canvas, OK);
		assertEquals(12, screen(canvas));
	}

	@Test
	public void pauseMenuResumesTheSameRaceAndLeavesThroughLoading() throws Exception {
		RaceCanvas canvas = race(0, 0);
		RaceView view = canvas.raceView;
		frames(canvas, 20);
		press(canvas, OK);
		assertEquals(13, screen(canvas));
		int time = canvas.trackModel.time;
		frames(canvas, 10);
		assertEquals("no race time passes in the pause menu", time, canvas.trackModel.time);
		press(canvas, OK);
		assertEquals(2, get(canvas, "gameState"));
		assertSame(view, canvas.raceView);
		assertTrue(canvas.trackModel.time > time);

		press(canvas, OK);
		for (int i = 0; i < 3; i++) {
			press(canvas, DOWN);
		}
		press(canvas, OK);
		assertEquals(14, screen(canvas));
		assertNull(canvas.raceView);
		frames(canvas, 40);
		assertEquals(3, screen(canvas));
	}
}
