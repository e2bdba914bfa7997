package engine.media;

import engine.io.ResourceLoader;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The looping background music. Where the device can make no player the game stays silent, and
 * every call here does nothing.
 */
public final class AudioPlayer {

	/** Whether the player chose sound. */
	public static boolean enabled = false;
	private static Player player;

	public static void init() {
		if (player != null) {
			return;
		}
		try {
			byte[] music = ResourceLoader.load("/bgm.mid");
			player = Manager.createPlayer(new ByteArrayInputStream(music), "audio/midi");
			player.setLoopCount(-1);
			player.prefetch();
		} catch (Exception e) {
			System.out.println("No music: " + e);
			player = null;
		}
	}

	/** Sets the volume, 0..100. */
	public static void setVolume(int level) {
		if (player != null) {
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			if (control != null) {
				control.setLevel(level);
			}
		}
	}

	/** Starts the music from its beginning. */
	public static void play() {
		rewind();
		start();
	}

	/** Stops the music where it is. */
	public static void pause() {
		try {
			if (player != null) {
				player.stop();
			}
		} catch (Exception e) {
		}
	}

	/** Goes on from where the music stopped, when sound is enabled. */
	public static void resume() {
		if (enabled) {
			start();
		}
	}

	/** Stops the music and rewinds it. */
	public static void stop() {
		pause();
		rewind();
	}

	private static void start() {
		try {
			if (player != null) {
				player.start();
			}
		} catch (Exception e) {
		}
	}

	private static void rewind() {
		try {
			if (player != null) {
				player.setMediaTime(0);
			}
		} catch (Exception e) {
		}
	}
}
