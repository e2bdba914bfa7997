package unnamed;

import launch.ui.menu.Launcher;

import app.racing.RaceCanvas;
import app.racing.BaseCanvas;

import cg.C;
import cg.CL;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet implements CL
{
	private RaceCanvas canvas;
    private Display display;
	/**
	 * Static, so the count keeps its value across pauses and later startApp calls while the class
	 * stays loaded.
	 */
	public static int startCount=0;
    
    public MainMidlet(int i)
    {
    	display=Display.getDisplay(this);
        canvas=new RaceCanvas(this);
        Thread racethread=new Thread(canvas);
        racethread.start();
    }
    public void showCanvas()
    {
	     display.setCurrent(canvas);
		 canvas.showNotify();
    }
    public void pauseCanvas()
    {
		// canvas is null after destroyCanvas, so pausing then must not touch it.
		if (canvas!=null)
		{
			 canvas.hideNotify();
		}
    }
    public void destroyCanvas(boolean forced)
    {

    	BaseCanvas.releaseAll();
		canvas=null;    	
    }
    public void createCanvas()
    {
       display=Display.getDisplay(this);
    	 canvas=new RaceCanvas(this);
         Thread racethread=new Thread(canvas);
         racethread.start();
    }
    public void startApp() 
    {
    	// the launcher is shown only on the first start
    	if (startCount==0)
        {
            Launcher launcher = new Launcher(this);
            launcher._e();
        startCount++;
        }
        else
        {
        	_d_d();
        }	
    }
    public void pauseApp() 
    {
    	pauseCanvas();
    }
    public void destroyApp(boolean forced) 
    {
    	destroyCanvas(forced);
    	notifyDestroyed();
    }
    public void onGS()
    {
        // createCanvas must run before showCanvas: showCanvas calls showNotify on canvas, which
        // destroyCanvas leaves null, so a fresh canvas and its thread are needed first.
        createCanvas();
    	showCanvas();
    }
    public void onEx()
    {
		destroyApp(false);
		notifyDestroyed();
    }
    public MainMidlet()
    {
    }
	public void _c_c() {
		C.cg(this, this, 8, "shadow", true);
	}
	public void _d_d() {
		
	}
	public void _a_a() {
		
		_c_c();
	}
	public void _b_b() {

		_d_d();
	}
}
