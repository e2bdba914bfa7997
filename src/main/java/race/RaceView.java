package race;

import app.racing.RaceCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * Steps the race and draws it in pseudo 3D: each screen row below the horizon shows the road at
 * a depth of DEPTH / row, and the road's centre bends with the curves ahead.
 */
public class RaceView {

	/** Lap distance covered by one entry of the curve table. */
	public static final int BUCKET = 100;
	/** Row r below the horizon shows the road DEPTH / r ahead. */
	public static final int DEPTH = 24000;
	/* A lateral size s at row r is s * r / CAMERA px wide. */
	private static final int CAMERA = 440;
	private static final int STRIPE = 400;
	private static final int SHAKE_FRAMES = 6;

	public boolean finished = false;
	/** The curve of each BUCKET of the lap, filled by LoadingTask. */
	public int[] curves;
	/** The depth of each row below the horizon, filled by LoadingTask. */
	public int[] depths;
	private int[] centres;
	private TrackModel model;
	private final int horizon;
	private final int sky;
	private final int ground;
	private final int ground2;
	private final int road;
	private final int edge;
	private boolean paused = false;
	private int shake = 0;

	public RaceView(RaceCanvas canvas) {
		model = canvas.trackModel;
		horizon = RaceCanvas.screenHeight / 3;
		curves = new int[(model.lapLength + BUCKET - 1) / BUCKET];
		depths = new int[RaceCanvas.screenHeight - horizon + 1];
		centres = new int[depths.length];
		sky = model.track.getInt("sky");
		ground = model.track.getInt("ground");
		ground2 = model.track.getInt("ground2");
		road = model.track.getInt("road");
		edge = model.track.getInt("edge");
	}

	/** Steps the race one frame unless paused, then draws it. */
	public void update(Graphics g, int keys) {
		if (!paused) {
			model.step(keys);
			if (model.bumped) {
				shake = SHAKE_FRAMES;
			}
			finished = model.finished;
		}
		if (shake > 0) {
			shake--;
		}
		RaceCanvas.shaking = shake > 0 && !finished;
		draw(g);
	}

	public void setPaused(boolean value) {
		paused = value;
	}

	public void release() {
		model = null;
		curves = null;
		depths = null;
		centres = null;
	}

	private void draw(Graphics g) {
		int w = RaceCanvas.screenWidth;
		int rows = depths.length - 1;
		int start = model.distance[0];
		g.setColor(sky);
		g.fillRect(0, 0, w, horizon);
		// Near to far: the bend grows with the curves met on the way.
		long slope = 0;
		long bend = 0;
		int near = 0;
		for (int r = rows; r > 0; r--) {
			int z = depths[r];
			slope += curves[(start + z) % model.lapLength / BUCKET] * (z - near);
			bend += slope * (z - near);
			near = z;
			int centre = w / 2 + (int) ((bend >> 14) - model.lateral[0]) * r / CAMERA;
			centres[r] = centre;
			int half = TrackModel.ROAD_EDGE * r / CAMERA;
			int kerb = half + half / 8 + 1;
			int y = horizon + r - 1;
			boolean light = (start + z) / STRIPE % 2 == 0;
			g.setColor(light ? ground : ground2);
			g.fillRect(0, y, w, 1);
			g.setColor(light ? 0xffffff : edge);
			g.fillRect(centre - kerb, y, 2 * kerb, 1);
			g.setColor(road);
			g.fillRect(centre - half, y, 2 * half, 1);
			if (light) {
				g.setColor(0xffffff);
				g.fillRect(centre - half / 30, y, half / 15 + 1, 1);
			}
		}
		for (int i = 1; i < model.cars; i++) {
			int gap = model.distance[i] - start;
			if (gap > depths[rows] && gap < DEPTH) {
				int r = DEPTH / gap;
				drawCar(g, centres[r] + model.lateral[i] * r / CAMERA, horizon + r - 1, TrackModel.CAR_WIDTH * r / CAMERA,
						model.colours[i]);
			}
		}
		drawCar(g, w / 2, RaceCanvas.screenHeight - 4, TrackModel.CAR_WIDTH * rows / CAMERA, model.colours[0]);

		g.setColor(0xffffff);
		g.drawString("LAP " + Math.min(model.recordCount + 1, model.laps) + "/" + model.laps + "  POS " + model.place()
				+ "/" + model.cars + "  " + clock(model.time), 2, 2, Graphics.TOP | Graphics.LEFT);
		g.setColor(0x00c0ff);
		g.fillRect(2, 20, model.nitro * w / 200, 4);
	}

	/* A car seen from behind, its bottom centre at x, y. */
	private static void drawCar(Graphics g, int x, int y, int width, int colour) {
		int height = width / 2 + 1;
		g.setColor(0);
		g.fillRect(x - width / 2, y - height / 3, width, height / 3);
		g.setColor(colour);
		g.fillRect(x - width / 2, y - height, width, height * 2 / 3);
		g.fillRect(x - width / 3, y - height * 3 / 2, width * 2 / 3, height / 2);
	}

	/* m:ss.hh */
	private static String clock(int ms) {
		int hundredths = ms / 10 % 100;
		int seconds = ms / 1000 % 60;
		return ms / 60000 + (seconds < 10 ? ":0" : ":") + seconds + (hundredths < 10 ? ".0" : ".") + hundredths;
	}
}
