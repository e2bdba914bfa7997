/*
 * Stand-in, not the real SDK: the launcher menu shown on the first start. A plain lcdui List
 * with two entries; start calls onGS() and exit calls onEx() on the MIDlet, which is the cg.CL.
 */
package launch.ui.menu;

import cg.CL;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public class Launcher implements CommandListener {

	private final MIDlet midlet;
	private final List list = new List("Launcher", List.IMPLICIT);

	public Launcher(MIDlet midlet) {
		this.midlet = midlet;
		list.append("Start game", null);
		list.append("Exit", null);
		list.setCommandListener(this);
	}

	/** Shows the menu. */
	public void _e() {
		Display.getDisplay(midlet).setCurrent(list);
	}

	public void commandAction(Command c, Displayable d) {
		if (list.getSelectedIndex() == 0) {
			((CL) midlet).onGS();
		} else {
			((CL) midlet).onEx();
		}
	}
}
