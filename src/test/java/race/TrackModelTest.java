/*
 * Builds small TrackModel races from a one-segment track and shipped config files, steps them with
 * key bit masks, and checks laps, standings, off-road slowing, braking, nitro and collisions.
 * Index 0 of each per-car array is the player.
 */
package race;

import static org.junit.Assert.*;

import engine.io.ResourceLoader;
import engine.media.LevelConfig;

import org.junit.Test;

public class TrackModelTest {

	static final int LEFT = 0x4000, BRAKE = 0x2000, NITRO = 0x20000;

	/* A straight track of one 1000 long segment; opponents 1..3 start at laterals -160, 240, -160. */
	static TrackModel model(int laps, int opponents) {
		// Both arrays are cut from fixed literals, so at most three opponents fit; the AI table
		// starts with the lap count and has three entries per opponent.
		String[] cars = new String[1 + opponents];
		int[] aiRegions = new int[2 + 3 * opponents];
		System.arraycopy(new String[] { "/c1.cfg", "/c2.cfg", "/c2.cfg", "/c2.cfg" }, 0, cars, 0, cars.length);
		System.arraycopy(new int[] { laps, 0, 1, 4, 0, 2, 4, 5, 3, 4, 0 }, 0, aiRegions, 0, aiRegions.length);
		return new TrackModel("1000 0\n".getBytes(), new LevelConfig(ResourceLoader.load("/s1.cfg")), cars, aiRegions);
	}

	@Test
	public void levelConfigReadsTheShippedForm() {
		LevelConfig car = new LevelConfig(ResourceLoader.load("/c3.cfg"));
		assertEquals(45, car.getInt("speed"));
		assertEquals(50, car.getInt("handling"));
		assertEquals(0xe0c020, car.getInt("colour"));
	}

	@Test
	public void lapsAreCountedAndTimedUntilTheLastEndsTheRace() {
		TrackModel model = model(2, 3);
		while (!model.finished) {
			model.step(0);
		}
		assertEquals(2, model.recordCount);
		assertTrue(model.distance[0] >= 2000);
		// The two lap records add up to the total time, so each is one lap's duration.
		assertEquals(model.time, model.records[0] + model.records[1]);
		int time = model.time;
		model.step(0);
		assertEquals("a finished race stands still", time, model.time);
	}

	@Test
	public void standingsPutFinishersByTimeBeforeTheRestByDistance() {
		TrackModel model = model(1, 3);
		model.distance[1] = 999;
		// Opponent 1 finishes on the first step, at time 50, and the player on the second, at 100;
		// the unfinished cars then rank by distance, 900 before 800, with time 0.
		model.step(0);
		model.distance[0] = 995;
		model.distance[2] = 800;
		model.distance[3] = 900;
		model.step(0);
		assertTrue(model.finished);
		int[][] expected = { { 1, 50 }, { 0, 100 }, { 3, 0 }, { 2, 0 } };
		for (int i = 0; i < 4; i++) {
			assertArrayEquals(expected[i], model.standings[i]);
		}
	}

	@Test
	public void leavingTheRoadSlowsTheCar() {
		TrackModel model = model(99, 0);
		model.speed[0] = 140;
		model.lateral[0] = -200;
		model.step(0);
		assertEquals("at top speed on the road", 140, model.speed[0]);
		for (int i = 0; i < 30; i++) {
			// Thirty LEFT steps carry the car past the road edge, where speed is halved.
			model.step(LEFT);
		}
		assertTrue(model.lateral[0] < -TrackModel.ROAD_EDGE);
		assertEquals("half speed beside the road", 70, model.speed[0]);
	}

	@Test
	public void brakingSlowsToAStop() {
		TrackModel model = model(99, 0);
		model.speed[0] = 30;
		model.step(BRAKE);
		// One braking step takes 30 down to 18; the third ends at exactly 0.
		assertEquals(18, model.speed[0]);
		model.step(BRAKE);
		model.step(BRAKE);
		assertEquals(0, model.speed[0]);
	}

	@Test
	public void nitroRunsOutThenRefills() {
		TrackModel model = model(99, 0);
		model.speed[0] = 140;
		model.step(NITRO);
		assertTrue(model.speed[0] > 140);
		for (int i = 0; i < 100; i++) {
			model.step(NITRO);
		}
		assertEquals(0, model.nitro);
		assertEquals("no boost from an empty tank", 140, model.speed[0]);
		// Once empty, a step without NITRO refills the tank by one.
		model.step(0);
		assertEquals(1, model.nitro);
	}

	@Test
	public void runningIntoAnOpponentTakesItsSpeed() {
		TrackModel model = model(99, 1);
		model.lateral[0] = -160;
		model.distance[0] = 100;
		model.speed[0] = 140;
		// The hit leaves the player at opponent 1's speed, one car length behind it, and bumped
		// holds only for that step.
		model.step(0);
		assertTrue(model.bumped);
		assertEquals(model.speed[1], model.speed[0]);
		assertEquals(model.distance[1] - TrackModel.CAR_LENGTH, model.distance[0]);
		model.step(0);
		assertFalse(model.bumped);
	}
}
