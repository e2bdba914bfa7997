/*
 * Draws a string in one colour and font, doing the TextAlign centring by hand and then always
 * drawing from the top left.
 */
package app.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Draws text in one colour and font. */
public class FontText {

	private final int colour;
	private final Font font;

	public FontText(int colour, Font font) {
		this.colour = colour;
		this.font = font;
	}

	public void draw(Graphics g, int x, int y, String text, int anchor) {
		if ((anchor & TextAlign.HCENTER) != 0) {
			// A string 60 px wide drawn at x 100 starts at 70.
			x -= font.stringWidth(text) / 2;
		}
		if ((anchor & TextAlign.VCENTER) != 0) {
			y -= font.getHeight() / 2;
		}
		g.setColor(colour);
		g.setFont(font);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
