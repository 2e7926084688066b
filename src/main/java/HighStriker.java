/*
 * Runs one round from static fields that start resets and that update, draw and winnings read.
 * update has two phases: before the strike the level sweeps between 0 and 100000 thousandths,
 * bouncing at both ends, and a fresh key press freezes strike as a whole level. After it the puck
 * climbs to strike at a fixed speed and falls back to 0, when update gives -1 once and then idles.
 * draw maps level and puckLevel onto the same tower height.
 */
import javax.microedition.lcdui.Graphics;

/**
 * High Striker: a level 0-100 rises and falls, faster at higher tiers; '5' strikes, the puck
 * climbs to the level and drops back. 95 and up rings the bell.
 */
public class HighStriker
{

    /** The top win: the bell. */
    public static int topWin = 25;
    private static final int COST = 5;
    private static final int PUCK_SPRITE = 196609;
    private static Sprite puck;
    /** The level in thousandths. */
    private static int level;
    private static int direction;
    /** The level struck, or -1 before the strike. */
    private static int strike;
    /** The puck's height in thousandths of a level. */
    private static int puckLevel;
    private static boolean falling;
    private static boolean over;
    private static int lastKeys;

    /**
     * Makes the puck sprite once past progress 50.
     */
    public static void load(int progress)
    {
        // The null check makes repeated calls build the sprite only once.
        if(progress > 50 && puck == null)
            puck = new Sprite(Sprite.definition(PUCK_SPRITE), true);
    }

    /**
     * Pays 5 coins and starts a round with the level at 0, rising.
     */
    public static void start()
    {
        DCCarnival.spend(COST);
        level = 0;
        direction = 1;
        strike = -1;
        puckLevel = 0;
        falling = false;
        over = false;
        lastKeys = DCCarnival.heldKeys;
    }

    /**
     * Updates the round by dt ms: 0 while it runs, -1 once when the puck is back down.
     */
    public static int update(int dt)
    {
        int keys = DCCarnival.heldKeys;
        // The presses are worked out before the over check, so lastKeys stays current even after
        // the round ends.
        int pressed = keys & ~lastKeys;
        lastKeys = keys;
        if(over)
            return 0;
        if(strike == -1)
        {
            // The level moves 50 + 25 * tier thousandths per ms: at tier 0 a 40 ms frame adds
            // 2000, two levels, and a full sweep takes two seconds; at tier 2 it takes one.
            level += direction * dt * (50 + 25 * DCCarnival.tier);
            if(level >= 100000 || level <= 0)
            {
                // The overshoot is dropped and the direction flips, so the level stays within 0 to
                // 100000.
                level = Math.max(0, Math.min(level, 100000));
                direction = -direction;
            }
            if((pressed & 0x10) != 0)
                strike = level / 1000;
            return 0;
        }
        // The puck moves 200 thousandths per ms; a strike of 100 takes half a second up and half a
        // second down.
        puckLevel += (falling ? -dt : dt) * 200;
        // Clamping makes the puck peak exactly at the strike; a strike of 0 clamps to 0 and ends
        // the round in the same frame.
        if(!falling && puckLevel >= strike * 1000)
        {
            puckLevel = strike * 1000;
            falling = true;
        }
        if(falling && puckLevel <= 0)
        {
            puckLevel = 0;
            over = true;
            return -1;
        }
        return 0;
    }

    /**
     * Coins won: 25 (topWin) from 95, 10 from 75, 5 from 50, else 0.
     */
    public static int winnings()
    {
        // Before a strike, strike is -1 and every test fails, giving 0.
        if(strike >= 95)
            return topWin;
        if(strike >= 75)
            return 10;
        return strike >= 50 ? 5 : 0;
    }

    /**
     * Draws the tower with its marks and bell, the puck, and the level meter beside it.
     */
    public static void draw(Graphics g)
    {
        int w = MainCanvas.width();
        int h = MainCanvas.height();
        // The tower runs from h / 8 down to four fifths of h; at h 320 that is bottom 256 and
        // height 216.
        int bottom = h * 4 / 5;
        int height = bottom - h / 8;
        Panel.fill(g, 0, 0, w, h, 0x3a2a1a);
        Panel.fill(g, w / 2 - 3, bottom - height, 6, height, 0xc0a060);
        g.setColor(0xffd700);
        g.fillArc(w / 2 - 8, bottom - height - 14, 16, 14, 0, 360);
        int marks[] = {
            50, 75, 95
        };
        for(int n = 0; n < marks.length; n++)
            g.drawLine(w / 2 - 10, bottom - height * marks[n] / 100, w / 2 + 10, bottom - height * marks[n] / 100);

        // puckLevel 50000 with height 216 puts the puck 108 px above the bottom.
        int puckY = bottom - height * puckLevel / 100000;
        Panel.fill(g, w / 2 - 6, puckY - 4, 12, 8, 0xe03030);
        if(puck != null)
            puck.draw(g, w / 2, puckY);
        Panel.fill(g, w - 16, bottom - height, 8, height, 0x202020);
        // The meter shows the live level, which stays frozen once the strike is made.
        Panel.fill(g, w - 16, bottom - height * level / 100000, 8, height * level / 100000, 0x30c030);
    }

    /**
     * Frees the sprite; the next load makes it again.
     */
    public static void release()
    {
        if(puck != null)
            puck.release();
        puck = null;
    }
}
