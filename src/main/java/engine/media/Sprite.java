package engine.media;

import engine.io.ResourceLoader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frame animation from a sheet of equal frames laid out left to right. The .sprite file is plain
 * text: the first line holds the frame width and height, each further line the sheet frames of
 * one animation. A new sprite is visible and plays animation 0 from its first frame.
 */
public class Sprite {

	private Image sheet;
	private int frameWidth;
	private int frameHeight;
	private int[][] animations;
	private int animation = 0;
	private int frame = 0;
	private boolean playing = true;
	private boolean visible = true;

	public Sprite(String spriteFile, String imageFile) {
		String[] lines = ResourceLoader.lines(ResourceLoader.load(spriteFile));
		int[] size = ResourceLoader.numbers(lines[0]);
		frameWidth = size[0];
		frameHeight = size[1];
		animations = new int[lines.length - 1][];
		for (int i = 1; i < lines.length; i++) {
			animations[i - 1] = ResourceLoader.numbers(lines[i]);
		}
		byte[] data = ResourceLoader.load(imageFile);
		sheet = Image.createImage(data, 0, data.length);
	}

	/** Switches to another animation from its first frame. The current one keeps its frame. */
	public void setAnimation(int index) {
		if (index != animation) {
			animation = index;
			frame = 0;
		}
	}

	public void setFrame(int index) {
		frame = index;
	}

	public void setPlaying(boolean value) {
		playing = value;
	}

	public boolean isPlaying() {
		return playing;
	}

	/** True when the current animation stands at its last frame. */
	public boolean isAnimationDone() {
		return frame == animations[animation].length - 1;
	}

	public void setVisible(boolean value) {
		visible = value;
	}

	/** Draws the current frame centred on x, y; while playing, steps to the next, up to the last. */
	public void draw(Graphics g, int x, int y) {
		if (visible && sheet != null) {
			int sx = animations[animation][frame] * frameWidth;
			g.drawRegion(sheet, sx, 0, frameWidth, frameHeight, 0, x, y, Graphics.HCENTER | Graphics.VCENTER);
		}
		if (playing && !isAnimationDone()) {
			frame++;
		}
	}

	public void release() {
		sheet = null;
	}
}
