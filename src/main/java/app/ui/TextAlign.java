package app.ui;

/** Anchors for FontText.draw. Without them x, y is the text's top left. */
public final class TextAlign {

	/** Centres the text on x. */
	public static final int HCENTER = 1;
	/** Centres the text on y. */
	public static final int VCENTER = 1024;
}
