/*
 * Runs a claw game round held in static state. start pays and resets the round, update is called
 * each tick and moves the claw through phases 0 to 3, and draw paints the booth; after update
 * returns -1 the caller reads winnings, caughtGroup, caughtSlot and caughtPrize. Keys come in as a
 * bitmask from DCCarnival.heldKeys, and lastKeys lets the drop fire only on a new press. The prize
 * sprites exist only between load and release; draw skips them when they are absent.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Prize Grab: seven prizes of one group stand in a row; '4' and '6' move the claw, '5' drops it,
 * and it takes the prize whose slot centre lies within a quarter slot of it, if any.
 */
public class PrizeGrab
{

    private static final int COST = 10;
    private static final int SLOTS = 7;
    /** The prize sprites of each group, the ones DCCarnival.collectPrize uses. */
    private static final int PRIZE_IDS[][] = {
        {
            131193, 131146, 131199, 131191, 131201, 131197, 131195
        }, {
            65755, 65757, 65749, 65751, 65745, 65742, 65740
        }, {
            65704, 65709, 65702, 65713, 65711, 65707, 65700
        }, {
            65688, 65690, 65696, 65698, 65694, 65686, 65692
        }
    };
    private static final Random random = new Random();
    private static Sprite prizes[][];
    private static int group;
    private static int clawX;
    private static int clawDepth;
    /** 0 moving, 1 dropping, 2 rising, 3 over. */
    private static int phase;
    /** The slot caught, or -1. */
    private static int caught;
    /**
     * start copies the keys held then, so a key still down from starting the round does not count
     * as a new press.
     */
    private static int lastKeys;

    /**
     * Makes the prize sprites once past progress 50.
     */
    public static void load(int progress)
    {
        // Builds all groups at once, only past progress 50 and only while none are built.
        if(progress > 50 && prizes == null)
        {
            prizes = new Sprite[PRIZE_IDS.length][SLOTS];
            for(int row = 0; row < PRIZE_IDS.length; row++)
                for(int slot = 0; slot < SLOTS; slot++)
                    prizes[row][slot] = new Sprite(Sprite.definition(PRIZE_IDS[row][slot]), true);

        }
    }

    /**
     * Pays 10 coins and starts a round: a random group the tier allows, the claw up in the
     * middle.
     */
    public static void start()
    {
        DCCarnival.spend(COST);
        // nextInt(tier + 1) gives 0..tier, so tier 0 always uses group 0; tier must lie in 0..3
        // for nextInt and PRIZE_IDS.
        group = random.nextInt(DCCarnival.tier + 1);
        clawX = MainCanvas.width() / 2;
        clawDepth = 0;
        phase = 0;
        caught = -1;
        lastKeys = DCCarnival.heldKeys;
    }

    private static int slotWidth()
    {
        // Integer division: a width of 176 gives slots 25 px wide covering x 0..174.
        return MainCanvas.width() / SLOTS;
    }

    private static int floorY()
    {
        return MainCanvas.height() * 2 / 3;
    }

    /**
     * Updates the round by dt ms: 0 while it runs, -1 once when the claw is back up.
     */
    public static int update(int dt)
    {
        int keys = DCCarnival.heldKeys;
        int pressed = keys & ~lastKeys;
        lastKeys = keys;
        // The claw travels from height/6, its top in draw, down to the floor line; for example
        // height 208 gives 138 - 34 = 104.
        int depth = floorY() - MainCanvas.height() / 6;
        // Speed scales with the screen so a full crossing takes about 1.5 s; for example width 176
        // and dt 50 give 5 px.
        int step = dt * MainCanvas.width() / 1500;
        if(phase == 0)
        {
            // Bit 1 held moves the claw left and bit 2 right, kept within 0..width.
            if((keys & 1) != 0)
                clawX = Math.max(0, clawX - step);
            if((keys & 2) != 0)
                clawX = Math.min(MainCanvas.width(), clawX + step);
            // Only a new press of bit 0x10 starts the drop.
            if((pressed & 0x10) != 0)
                phase = 1;
        } else
        if(phase == 1)
        {
            // Clamping lands exactly on depth, so the equality test below is met.
            clawDepth = Math.min(depth, clawDepth + step);
            if(clawDepth == depth)
            {
                // Checked once, at the bottom: a slot is caught when its centre is within a
                // quarter slot of the claw, so a claw between slots catches nothing. For example
                // slot width 25 puts slot 2's centre at 62, so clawX 56..68 catches it.
                for(int slot = 0; slot < SLOTS; slot++)
                    if(Math.abs(slot * slotWidth() + slotWidth() / 2 - clawX) <= slotWidth() / 4)
                        caught = slot;

                phase = 2;
            }
        } else
        if(phase == 2)
        {
            // Returns -1 only on the tick the claw reaches the top; in phase 3 later calls give 0.
            clawDepth = Math.max(0, clawDepth - step);
            if(clawDepth == 0)
            {
                phase = 3;
                return -1;
            }
        }
        return 0;
    }

    /**
     * Coins won: 10 x (group + 1) for a catch, else 0.
     */
    public static int winnings()
    {
        // Group 0 pays 10 and group 3 pays 40, against a cost of 10.
        return caught >= 0 ? 10 * (group + 1) : 0;
    }

    /**
     * The group of the prizes.
     */
    public static int caughtGroup()
    {
        return group;
    }

    /**
     * The slot caught.
     */
    public static int caughtSlot()
    {
        return caught;
    }

    /**
     * A new sprite of the prize caught.
     */
    public static Sprite caughtPrize()
    {
        // Call only after a catch; with caught at -1 the array index throws.
        return new Sprite(Sprite.definition(PRIZE_IDS[group][caught]), true);
    }

    /**
     * Draws the booth: the row of prizes, the claw on its cable, and the prize it holds.
     */
    public static void draw(Graphics graphics)
    {
        int w = MainCanvas.width();
        int top = MainCanvas.height() / 6;
        Panel.fill(graphics, 0, 0, w, MainCanvas.height(), 0x2b1a4a);
        Panel.fill(graphics, 0, floorY() + 10, w, 4, 0x8a6d3b);
        // The caught prize leaves its slot and is drawn under the claw instead.
        for(int slot = 0; slot < SLOTS; slot++)
            if(slot != caught && prizes != null)
                prizes[group][slot].draw(graphics, slot * slotWidth() + slotWidth() / 2, floorY());

        int clawY = top + clawDepth;
        graphics.setColor(0xdddddd);
        graphics.drawLine(clawX, 0, clawX, clawY);
        // The two arms reach 8 px to each side and 10 px below the cable's end, where the held
        // prize is drawn.
        graphics.drawLine(clawX - 8, clawY + 10, clawX, clawY);
        graphics.drawLine(clawX + 8, clawY + 10, clawX, clawY);
        if(caught >= 0 && prizes != null)
            prizes[group][caught].draw(graphics, clawX, clawY + 10);
    }

    /**
     * Frees the sprites; the next load makes them again.
     */
    public static void release()
    {
        // The null test in the loop makes release do nothing before load.
        for(int row = 0; prizes != null && row < prizes.length; row++)
            for(int slot = 0; slot < SLOTS; slot++)
                prizes[row][slot].release();

        prizes = null;
    }
}
