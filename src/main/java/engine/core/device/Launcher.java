package engine.core.device;

/**
 * Tells whether the game is being shut down: from BaseCanvas.releaseAll until the next canvas is
 * made, no new screen may start.
 */
public final class Launcher {

	private static boolean blocked = false;

	public static boolean isBlocked() {
		return blocked;
	}

	public static void setBlocked(boolean value) {
		blocked = value;
	}
}
