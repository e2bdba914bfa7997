package app.racing;

import race.RaceView;
import race.TrackModel;

/**
 * Sets up the race view's tables on a worker thread while RaceCanvas draws the spinner:
 * loadCounter runs from 1 to 100 as the work goes on.
 */
public class LoadingTask implements Runnable {

	private final RaceCanvas canvas;

	public LoadingTask(RaceCanvas canvas) {
		this.canvas = canvas;
		// Made on the frame thread: the next frame already sees a load under way.
		canvas.loadCounter = 1;
	}

	public void run() {
		RaceView view = canvas.raceView;
		TrackModel model = canvas.trackModel;
		int steps = view.curves.length + view.depths.length - 1;
		for (int i = 0; i < view.curves.length; i++) {
			view.curves[i] = model.curveAt(i * RaceView.BUCKET);
			canvas.loadCounter = 1 + 99 * i / steps;
		}
		for (int r = 1; r < view.depths.length; r++) {
			view.depths[r] = RaceView.DEPTH / r;
			canvas.loadCounter = 1 + 99 * (view.curves.length + r) / steps;
		}
		canvas.needsInit = false;
	}
}
