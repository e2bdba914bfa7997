package race;

import engine.io.ResourceLoader;
import engine.media.LevelConfig;

/**
 * The race: the track's segments and every car's distance, lateral place and speed, stepped one
 * frame at a time. Car 0 is the player. Distances count from the start line over the whole race,
 * lateral places run from -ROAD_EDGE to ROAD_EDGE across the road.
 */
public class TrackModel {

	/** Race time one step takes, in ms. */
	public static final int FRAME_MS = 50;
	public static final int ROAD_EDGE = 256;
	/** How far beside the road a car can go. */
	private static final int SIDE_LIMIT = 420;
	public static final int CAR_LENGTH = 160;
	public static final int CAR_WIDTH = 100;
	/** Gap on the grid between one opponent slot and the next. */
	private static final int GRID_GAP = 250;
	private static final int BRAKE = 12;
	private static final int NITRO_FULL = 100;
	private static final int NITRO_USE = 4;

	/* RaceCanvas key masks. */
	private static final int KEY_LEFT = 0x4000;
	private static final int KEY_RIGHT = 0x8000;
	private static final int KEY_BRAKE = 0x2000;
	private static final int KEY_NITRO = 0x20000;

	/** Filled when the player ends the last lap: {slot, finish time in ms} by place. */
	public int[][] standings;
	/** The player's lap times in ms. */
	public int[] records;
	public int recordCount = 0;

	public final int laps;
	public final int lapLength;
	public final int cars;
	/** Race time in ms. */
	public int time = 0;
	public boolean finished = false;
	/** True for a step in which the player ran into an opponent. */
	public boolean bumped = false;
	public int nitro = NITRO_FULL;
	public final LevelConfig track;

	public final int[] distance;
	public final int[] lateral;
	public final int[] speed;
	public final int[] colours;
	private final int[] topSpeed;
	/* Race time at which each car passed the finish, 0 before. */
	private final int[] finishTime;
	private int accel;
	private int handling;
	private final int[] segmentEnd;
	private final int[] segmentCurve;
	private int lapStart = 0;

	/**
	 * level holds a segment a line, its length and its curve. carFiles[0] is the player's car.
	 * raceSettings[0] is the lap count, then a triplet per opponent from index 2: slot, speed and a
	 * start value of 0..5 that spreads it on the grid.
	 */
	public TrackModel(byte[] level, LevelConfig cfg, String[] carFiles, int[] raceSettings) {
		track = cfg;
		String[] lines = ResourceLoader.lines(level);
		segmentEnd = new int[lines.length];
		segmentCurve = new int[lines.length];
		int end = 0;
		for (int i = 0; i < lines.length; i++) {
			int[] segment = ResourceLoader.numbers(lines[i]);
			end += segment[0];
			segmentEnd[i] = end;
			segmentCurve[i] = segment[1];
		}
		lapLength = end;
		laps = raceSettings[0];
		records = new int[laps];
		cars = carFiles.length;
		distance = new int[cars];
		lateral = new int[cars];
		speed = new int[cars];
		colours = new int[cars];
		topSpeed = new int[cars];
		finishTime = new int[cars];
		for (int i = 0; i < cars; i++) {
			LevelConfig car = new LevelConfig(ResourceLoader.load(carFiles[i]));
			colours[i] = car.getInt("colour");
			if (i == 0) {
				topSpeed[0] = car.getInt("speed") * 4;
				accel = car.getInt("accel") / 10;
				handling = car.getInt("handling");
			}
		}
		for (int i = 2; i + 2 < raceSettings.length; i += 3) {
			int slot = raceSettings[i];
			topSpeed[slot] = 30 + 18 * raceSettings[i + 1];
			distance[slot] = slot * GRID_GAP;
			lateral[slot] = (raceSettings[i + 2] - 2) * 80;
		}
	}

	/** The curve of the track at a distance from the start. */
	public int curveAt(int at) {
		at %= lapLength;
		int i = 0;
		while (segmentEnd[i] <= at) {
			i++;
		}
		return segmentCurve[i];
	}

	/** One frame of the race, with the player's keys in RaceCanvas's bits. */
	public void step(int keys) {
		if (finished) {
			return;
		}
		time += FRAME_MS;
		drivePlayer(keys);
		bumped = false;
		for (int i = 1; i < cars; i++) {
			int pace = topSpeed[i] - Math.abs(curveAt(distance[i])) * topSpeed[i] / 16;
			speed[i] = Math.min(speed[i] + 5, pace);
			distance[i] += speed[i];
			int gap = distance[i] - distance[0];
			if (gap > -CAR_LENGTH && gap < CAR_LENGTH && Math.abs(lateral[i] - lateral[0]) < CAR_WIDTH
					&& speed[0] > speed[i]) {
				speed[0] = speed[i];
				distance[0] = distance[i] - CAR_LENGTH;
				bumped = true;
			}
		}
		for (int i = 0; i < cars; i++) {
			if (finishTime[i] == 0 && distance[i] >= laps * lapLength) {
				finishTime[i] = time;
			}
		}
		if (recordCount < laps && distance[0] >= (recordCount + 1) * lapLength) {
			records[recordCount++] = time - lapStart;
			lapStart = time;
		}
		if (recordCount == laps) {
			finish();
		}
	}

	private void drivePlayer(int keys) {
		int top = topSpeed[0];
		if ((keys & KEY_NITRO) != 0 && nitro > 0) {
			nitro = Math.max(0, nitro - NITRO_USE);
			top = top * 3 / 2;
		} else if (nitro < NITRO_FULL && (keys & KEY_NITRO) == 0) {
			nitro++;
		}
		if (Math.abs(lateral[0]) > ROAD_EDGE) {
			top /= 2;
		}
		if ((keys & KEY_BRAKE) != 0) {
			speed[0] = Math.max(0, speed[0] - BRAKE);
		} else if (speed[0] < top) {
			speed[0] = Math.min(top, speed[0] + accel);
		} else {
			speed[0] = Math.max(top, speed[0] - 2 * accel);
		}
		int steer = handling * speed[0] / topSpeed[0] / 4;
		if ((keys & KEY_LEFT) != 0) {
			lateral[0] -= steer;
		} else if ((keys & KEY_RIGHT) != 0) {
			lateral[0] += steer;
		}
		// Curves push the car outward.
		lateral[0] -= curveAt(distance[0]) * speed[0] / 48;
		lateral[0] = Math.max(-SIDE_LIMIT, Math.min(SIDE_LIMIT, lateral[0]));
		distance[0] += speed[0];
	}

	/** 1 for the leader. */
	public int place() {
		int place = 1;
		for (int i = 1; i < cars; i++) {
			if (ahead(i, 0)) {
				place++;
			}
		}
		return place;
	}

	/* Cars that finished go by their time, before the others, which go by distance. */
	private boolean ahead(int a, int b) {
		if (finishTime[a] > 0 && finishTime[b] > 0) {
			return finishTime[a] < finishTime[b];
		}
		if (finishTime[a] > 0 || finishTime[b] > 0) {
			return finishTime[a] > 0;
		}
		return distance[a] > distance[b];
	}

	private void finish() {
		finished = true;
		int[] order = new int[cars];
		for (int i = 0; i < cars; i++) {
			order[i] = i;
		}
		for (int i = 0; i < cars; i++) {
			for (int j = i + 1; j < cars; j++) {
				if (ahead(order[j], order[i])) {
					int swap = order[i];
					order[i] = order[j];
					order[j] = swap;
				}
			}
		}
		standings = new int[cars][];
		for (int i = 0; i < cars; i++) {
			standings[i] = new int[] { order[i], finishTime[order[i]] };
		}
	}
}
