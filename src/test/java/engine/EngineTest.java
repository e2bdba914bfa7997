/*
 * Checks the engine's random range, fixed-point sine and cosine, and one-shot sprite playback.
 */
package engine;

import static org.junit.Assert.*;

import engine.math.MathUtil;
import engine.media.Sprite;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class EngineTest {

	@Test
	public void randomCoversZeroToNInclusive() {
		boolean[] seen = new boolean[3];
		// 300 draws from random(2) make missing any of 0, 1 or 2 practically impossible; zero and
		// negative bounds return 0.
		for (int i = 0; i < 300; i++) {
			seen[MathUtil.random(2)] = true;
		}
		assertTrue(seen[0] && seen[1] && seen[2]);
		assertEquals(0, MathUtil.random(0));
		assertEquals(0, MathUtil.random(-3));
	}

	@Test
	public void sinAndCosAtKnownAngles() {
		assertEquals(0, MathUtil.sin(0));
		assertEquals(1 << 20, MathUtil.cos(0));
		// Angles and results are scaled by 1 << 20: 549030 / 2^20 is about 0.5236, or π/6, whose
		// sine is one half.
		assertEquals(1 << 19, MathUtil.sin(549030), 5);
		assertEquals(741455, MathUtil.cos(823545), 5);
		assertEquals(741455, MathUtil.sin(823545), 5);
		assertEquals(-(1 << 20), MathUtil.cos(3294199), 5);
	}

	@Test
	public void spritePlaysOnceToItsLastFrame() throws Exception {
		app.racing.Game.midlet();
		Sprite sprite = new Sprite("/carspel0.sprite", "/carspel0.png");
		Image screen = Image.createImage(240, 320);
		int draws = 0;
		while (!sprite.isAnimationDone()) {
			sprite.draw(screen.getGraphics(), 120, 160);
			draws++;
		}
		assertEquals(3, draws);
		// Drawing again and setAnimation(0) leave a finished sprite done; only setFrame(0)
		// restarts it.
		sprite.draw(screen.getGraphics(), 120, 160);
		sprite.setAnimation(0);
		assertTrue("it stays at the last frame", sprite.isAnimationDone());
		sprite.setFrame(0);
		assertFalse(sprite.isAnimationDone());
	}
}
