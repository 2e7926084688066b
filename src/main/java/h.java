import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet base and its frame loop. The first startApp makes the canvas, sends the start event
 * and runs one thread that updates and repaints about 25 times a second. Updates, key events and
 * paint all hold this MIDlet's lock, so they never overlap.
 */
public abstract class h extends MIDlet
    implements Runnable
{

    private static h running;
    /**
     * Set to leave the game: the loop ends and the MIDlet calls notifyDestroyed().
     */
    public boolean d_2;
    private i canvas;
    private boolean destroyed;
    private boolean idleFrame;
    private long frameStart;
    private int frameTime;

    public h()
    {
        running = this;
    }

    /**
     * The running MIDlet.
     */
    public static h a()
    {
        return running;
    }

    /**
     * The first call makes the canvas and sends event 2 (start) before anything is drawn or
     * updated; later calls leave the rest to the canvas's showNotify.
     */
    protected void startApp()
    {
        if(canvas != null)
            return;
        canvas = new i();
        synchronized(this)
        {
            c(2);
        }
        Display.getDisplay(this).setCurrent(canvas);
        b();
        new Thread(this).start();
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        destroyed = true;
        i.d_3();
    }

    /**
     * Each frame: d(ms since the last frame) under the lock, a repaint, then a sleep of about 40
     * ms, or about 100 ms after a frame that called c().
     */
    public void run()
    {
        while(!d_2 && !destroyed)
        {
            long now = System.currentTimeMillis();
            frameTime = (int)(now - frameStart);
            frameStart = now;
            idleFrame = false;
            synchronized(this)
            {
                d(frameTime);
            }
            canvas.repaint();
            try
            {
                Thread.sleep(idleFrame ? 100L : 40L);
            }
            catch(InterruptedException ignored) { }
        }
        if(d_2)
        {
            destroyApp(true);
            notifyDestroyed();
        }
    }

    /**
     * The ms of the frame being run, the value d(int) got.
     */
    public int b_3()
    {
        return frameTime;
    }

    /**
     * Restarts the frame clock, so the next frame counts from now.
     */
    public void b()
    {
        frameStart = System.currentTimeMillis();
    }

    /**
     * Marks the frame being run as idle (a menu-type screen): the loop sleeps longer after it.
     */
    public void c()
    {
        idleFrame = true;
    }

    /**
     * A key event: action 0 pressed, 1 released, 3 a soft-key button with keyCode its id.
     */
    public abstract void a(int keyCode, int action);

    /**
     * An event: 0 canvas hidden, 1 shown again, 2 start (once), 4 screen size changed.
     */
    public abstract void c(int event);

    /**
     * The names of the high-score tables, a row per table with the name first.
     */
    public abstract String[][] a_4();

    /**
     * A score as text.
     */
    public abstract String a(int n);

    /**
     * Updates the game by dt ms.
     */
    public abstract void d(int dt);

    /**
     * Draws the whole screen.
     */
    public abstract void a(Graphics g);

    /**
     * A new panel (a j).
     */
    public abstract Object a_3();
}
