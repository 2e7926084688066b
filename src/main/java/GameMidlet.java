/*
 * Subclasses supply the game through the abstract methods while this base owns the timing. running
 * holds the last MIDlet constructed, so static code reaches it through instance() and MainCanvas
 * locks on it. frameTime and idleFrame are written by the loop thread and read by the update it
 * calls.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet base and its frame loop. The first startApp makes the canvas, sends the start event
 * and runs one thread that updates and repaints about 25 times a second. Updates, key events and
 * paint all hold this MIDlet's lock, so they never overlap.
 */
public abstract class GameMidlet extends MIDlet
    implements Runnable
{

    private static GameMidlet running;
    /**
     * Set to leave the game: the loop ends and the MIDlet calls notifyDestroyed().
     */
    public boolean quitRequested;
    private MainCanvas canvas;
    private boolean destroyed;
    private boolean idleFrame;
    private long frameStart;
    private int frameTime;

    public GameMidlet()
    {
        // instance() gives null until a MIDlet has been constructed.
        running = this;
    }

    /**
     * The running MIDlet.
     */
    public static GameMidlet instance()
    {
        return running;
    }

    /**
     * The first call makes the canvas and sends event 2 (start) before anything is drawn or
     * updated; later calls leave the rest to the canvas's showNotify.
     */
    protected void startApp()
    {
        // startApp runs again after a pause; this guard keeps one canvas and one loop thread.
        if(canvas != null)
            return;
        canvas = new MainCanvas();
        synchronized(this)
        {
            handleEvent(2);
        }
        Display.getDisplay(this).setCurrent(canvas);
        // Without this, frameStart would still be 0 and the first frame would get the whole clock
        // time as its dt.
        restartFrameClock();
        new Thread(this).start();
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        // The loop sees this at its next check and stops without calling notifyDestroyed.
        destroyed = true;
        MainCanvas.closeSound();
    }

    /**
     * Each frame: update(ms since the last frame) under the lock, a repaint, then a sleep of about
     * 40 ms, or about 100 ms after a frame that called markIdleFrame().
     */
    public void run()
    {
        while(!quitRequested && !destroyed)
        {
            long now = System.currentTimeMillis();
            frameTime = (int)(now - frameStart);
            frameStart = now;
            // Cleared before update, so only a markIdleFrame call in this frame lengthens the
            // sleep.
            idleFrame = false;
            synchronized(this)
            {
                update(frameTime);
            }
            // The repaint is asked for outside the lock because paint takes the lock itself.
            canvas.repaint();
            try
            {
                Thread.sleep(idleFrame ? 100L : 40L);
            }
            catch(InterruptedException ignored) { }
        }
        if(quitRequested)
        {
            // destroyApp sets destroyed and closes the sound before the MIDlet says it is done.
            destroyApp(true);
            notifyDestroyed();
        }
    }

    /**
     * The ms of the frame being run, the value update(int) got.
     */
    public int frameTime()
    {
        return frameTime;
    }

    /**
     * Restarts the frame clock, so the next frame counts from now.
     */
    public void restartFrameClock()
    {
        frameStart = System.currentTimeMillis();
    }

    /**
     * Marks the frame being run as idle (a menu-type screen): the loop sleeps longer after it.
     */
    public void markIdleFrame()
    {
        idleFrame = true;
    }

    /**
     * A key event: action 0 pressed, 1 released, 3 a soft-key button with keyCode its id.
     */
    public abstract void handleKey(int keyCode, int action);

    /**
     * An event: 0 canvas hidden, 1 shown again, 2 start (once), 4 screen size changed.
     */
    public abstract void handleEvent(int event);

    /**
     * The names of the high-score tables, a row per table with the name first.
     */
    public abstract String[][] scoreTableNames();

    /**
     * A score as text.
     */
    public abstract String scoreText(int n);

    /**
     * Updates the game by dt ms.
     */
    public abstract void update(int dt);

    /**
     * Draws the whole screen.
     */
    public abstract void draw(Graphics g);

    /**
     * A new Panel.
     */
    public abstract Object newPanel();
}
