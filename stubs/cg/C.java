/*
 * Stand-in, not the real SDK: the billing entry point MainMidlet calls. It charges nothing and
 * always answers unpaid: it returns false and calls nothing back.
 */
package cg;

import javax.microedition.midlet.MIDlet;

public final class C {

	public static boolean cg(MIDlet midlet, CL listener, int point, String name, boolean confirm) {
		return false;
	}
}
