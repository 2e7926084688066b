/*
 * Runs one dart round from static fields that start resets and that update, draw and winnings
 * read, so start must come before update. Each update turns held-key bits into fresh presses,
 * moves the row, then steps whichever phase is live: a dart rising or the closing countdown.
 * Balloon positions come only from drift through balloonX, so the hit test and the drawing agree.
 * Sprites are made and freed apart from rounds, and draw paints plain shapes whether they exist or
 * not.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Balloon Darts: five balloons drift across in a row, wrapping round; '5' throws a dart straight
 * up from the middle and the balloon over the middle pops. Three darts a round.
 */
public class BalloonDarts
{

    /** The top win: three pops. */
    public static int topWin = 15;
    private static final int COST = 5;
    private static final int BALLOONS = 5;
    private static final int DARTS = 3;
    private static final int POP_COINS = 5;
    private static final int BALLOON_SPRITE = 196608;
    private static Sprite balloons[];
    private static boolean popped[] = new boolean[BALLOONS];
    /** How far the row has drifted, in thousandths of a pixel. */
    private static int drift;
    private static int dartsLeft;
    /** The dart's height above the bottom, or -1 when none flies. */
    private static int dartY;
    /** The balloon the dart in flight will pop, or -1. */
    private static int target;
    /** Ms left before the round ends, or -1. */
    private static int endTimer;
    private static int won;
    private static int lastKeys;

    /**
     * Makes the balloon sprites once past progress 50.
     */
    public static void load(int progress)
    {
        // The null check makes repeated calls past 50 build the sprites only once.
        if(progress > 50 && balloons == null)
        {
            balloons = new Sprite[BALLOONS];
            for(int n = 0; n < BALLOONS; n++)
                balloons[n] = new Sprite(Sprite.definition(BALLOON_SPRITE), true);

        }
    }

    /**
     * Pays 5 coins and starts a round with three darts and every balloon whole.
     */
    public static void start()
    {
        DCCarnival.spend(COST);
        popped = new boolean[BALLOONS];
        dartsLeft = DARTS;
        dartY = -1;
        endTimer = -1;
        won = 0;
        // Taking the current keys as the baseline stops a key already held at the start from
        // throwing a dart at once; drift is not reset, so the row carries on from the last round.
        lastKeys = DCCarnival.heldKeys;
    }

    private static int balloonX(int n)
    {
        // drift / 1000 gives whole pixels, n * width / 5 spaces the balloons evenly and % width
        // wraps them. For example, width 240 and drift 250000: balloon 0 sits at 250 % 240 = 10,
        // balloon 4 at 442 % 240 = 202.
        return (drift / 1000 + n * MainCanvas.width() / BALLOONS) % MainCanvas.width();
    }

    private static int balloonsY()
    {
        return MainCanvas.height() / 3;
    }

    /**
     * The whole balloon whose middle lies within a quarter of the spacing of x, or -1.
     */
    private static int balloonAt(int x)
    {
        for(int n = 0; n < BALLOONS; n++)
            if(!popped[n] && Math.abs(balloonX(n) - x) <= MainCanvas.width() / BALLOONS / 4)
                return n;

        return -1;
    }

    /**
     * Updates the round by dt ms: 0 while it runs, -1 once, half a second after the third dart.
     */
    public static int update(int dt)
    {
        int keys = DCCarnival.heldKeys;
        // Only bits set now but not last frame count, so holding the key throws one dart.
        int pressed = keys & ~lastKeys;
        lastKeys = keys;
        // The row moves width / 6 thousandths per ms, crossing the screen in about six seconds; at
        // width 240 a 40 ms frame adds 1600, or 1.6 px. The modulo keeps drift under one screen
        // width.
        drift = (drift + dt * MainCanvas.width() / 6) % (MainCanvas.width() * 1000);
        // A dart leaves only on a fresh 0x10 press with none in flight; its target is fixed here,
        // so that balloon pops even if it drifts off the middle before the dart arrives, and -1
        // means a miss.
        if(dartY == -1 && dartsLeft > 0 && (pressed & 0x10) != 0)
        {
            dartsLeft--;
            dartY = 0;
            target = balloonAt(MainCanvas.width() / 2);
        } else
        if(dartY >= 0)
        {
            // The dart climbs height / 400 px per ms; at height 320 a 40 ms frame adds 32 px, and
            // it reaches the row 214 px up after about 270 ms.
            dartY += dt * MainCanvas.height() / 400;
            if(dartY >= MainCanvas.height() - balloonsY())
            {
                dartY = -1;
                if(target >= 0)
                {
                    popped[target] = true;
                    won += POP_COINS;
                }
                // The countdown starts only when the last dart lands.
                if(dartsLeft == 0)
                    endTimer = 500;
            }
        } else
        if(endTimer >= 0)
        {
            endTimer -= dt;
            // endTimer is negative after this, so -1 comes back on one call only and later calls
            // give 0.
            if(endTimer < 0)
                return -1;
        }
        return 0;
    }

    /**
     * Coins won: 5 a pop.
     */
    public static int winnings()
    {
        return won;
    }

    /**
     * Draws the booth: the balloons, the dart in flight and the darts left.
     */
    public static void draw(Graphics g)
    {
        int w = MainCanvas.width();
        int h = MainCanvas.height();
        Panel.fill(g, 0, 0, w, h, 0x10405a);
        int colors[] = {
            0xe03030, 0xe0c020, 0x30a040, 0x3070e0, 0xc040c0
        };
        for(int n = 0; n < BALLOONS; n++)
            if(!popped[n])
            {
                g.setColor(colors[n]);
                // Each balloon is a 16 by 20 ellipse centred on its position, with a string
                // hanging below.
                g.fillArc(balloonX(n) - 8, balloonsY() - 10, 16, 20, 0, 360);
                g.drawLine(balloonX(n), balloonsY() + 10, balloonX(n), balloonsY() + 24);
                if(balloons != null)
                    balloons[n].draw(g, balloonX(n), balloonsY());
            }

        g.setColor(0xffffff);
        if(dartY >= 0)
            g.drawLine(w / 2, h - dartY, w / 2, h - dartY - 12);
        // The remaining darts stand as ticks 6 px apart, leftwards from the right edge.
        for(int n = 0; n < dartsLeft; n++)
            g.drawLine(w - 8 - n * 6, h / 2, w - 8 - n * 6, h / 2 + 12);

    }

    /**
     * Frees the sprites; the next load makes them again.
     */
    public static void release()
    {
        // The null test in the loop condition makes release before any load do nothing.
        for(int n = 0; balloons != null && n < BALLOONS; n++)
            balloons[n].release();

        balloons = null;
    }
}
