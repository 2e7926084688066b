/*
 * Plays Prize Grab rounds. drop holds '5' until the claw's phase rises above 0, and tests move the
 * claw with '4' and '6' before dropping. A round costs 10 (25 coins show as 15), a catch pays the
 * prize's coins and a miss pays nothing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

public class PrizeGrabTest
{

    /** Holds the key until the claw leaves the phase it is in. */
    static void drop(Phone phone) throws Exception
    {
        phone.hold('5');
        phone.until("the claw to drop", () -> phone.number("PrizeGrab", "phase") > 0);
        phone.release('5');
    }

    @Test
    public void aCatchWinsThePrizeAndAMissWinsNothing() throws Exception
    {
        Phone phone = new Phone().start().toMainMenu().play(1, 5);
        assertEquals(15, phone.number("DCCarnival", "balance"));
        drop(phone);
        phone.menu(17);
        // Dropped where the round starts, the claw catches the Yo-yo worth 10, which takes 15 to
        // 25.
        assertEquals(Arrays.asList("You won!", "null", "Yo-yo", "10 coins"), phone.rows());
        assertEquals(25, phone.number("DCCarnival", "balance"));
        phone.press(Phone.LEFT_SOFT).menu(25).press(Phone.LEFT_SOFT).until("a new round", () -> phone.state() == 5);
        assertEquals(15, phone.number("DCCarnival", "balance"));
        phone.hold('4');
        phone.until("the claw at the left wall", () -> phone.number("PrizeGrab", "clawX") == 0);
        phone.release('4');
        drop(phone);
        phone.menu(18);
        assertEquals("[No luck. Play again?]", phone.rows().toString());
        assertEquals(15, phone.number("DCCarnival", "balance"));
        // RIGHT_SOFT on the miss panel leads to the game list; the shelf then shows bit 9, from
        // the Yo-yo won earlier.
        phone.press(Phone.RIGHT_SOFT).menu(21).choose(4).dismiss(60);
        assertEquals(1L << 9, phone.get("DCCarnival", "collectedBits"));
    }

    @Test
    public void noCoinsLeftAndNothingWonEndsTheGameWithFreshCoinsAndNoPrizes() throws Exception
    {
        // 10 coins pay for one round and leave nothing; a miss at the right wall then ends the
        // game through panels 23 and 24.
        Phone phone = new Phone().record("sg", Phone.data(10, 0, 0, 1L << 9)).start().toMainMenu().play(1, 5);
        phone.hold('6');
        phone.until("the claw at the right wall", () -> phone.number("PrizeGrab", "clawX") == phone.number("MainCanvas", "screenWidth"));
        phone.release('6');
        drop(phone);
        phone.menu(23).press(Phone.LEFT_SOFT).menu(24).press(Phone.LEFT_SOFT).menu(21);
        // The coins go back to 25, and bit 9, seeded above, is cleared.
        assertEquals(Arrays.asList(25, 0L), Arrays.asList(phone.get("DCCarnival", "balance"), phone.get("DCCarnival", "collectedBits")));
    }

    @Test
    public void pauseAndHidingResumeTheRoundWhereItWas() throws Exception
    {
        Phone phone = new Phone().start().toMainMenu().play(1, 5);
        phone.hold('4');
        phone.until("the claw to move", () -> phone.number("PrizeGrab", "clawX") < 60);
        phone.release('4');
        int clawX = phone.number("PrizeGrab", "clawX");
        phone.press(Phone.LEFT_SOFT).menu(5).choose(0).until("the round", () -> phone.state() == 5);
        // Showing another Displayable hides the canvas, as a call would, and the game turns to its
        // pause panel 5.
        javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay((javax.microedition.midlet.MIDlet)phone.call("GameMidlet", "instance"));
        display.setCurrent(new javax.microedition.lcdui.Form("A call"));
        phone.menu(5);
        display.setCurrent((javax.microedition.lcdui.Displayable)phone.get("MainCanvas", "canvas"));
        phone.choose(0).until("the round", () -> phone.state() == 5);
        // Neither the pause menu nor hiding moved the claw or charged another round.
        assertEquals(Arrays.asList(clawX, 15), Arrays.asList(phone.number("PrizeGrab", "clawX"), phone.number("DCCarnival", "balance")));
    }

    @Test
    public void thePrizeGroupFollowsTheTier() throws Exception
    {
        // tier takes only the values 0 and 3; each record's coins come from the table by tier, 25
        // or 600.
        for(int tier = 0; tier < 4; tier += 3)
        {
            Phone phone = new Phone().record("sg", Phone.data(new int[] {25, 0, 0, 600}[tier], tier, 0, 0L)).start().toMainMenu();
            Set<Object> groups = new TreeSet<Object>();
            // Holding the MIDlet's lock keeps any game code that synchronizes on it waiting while
            // start is called directly.
            synchronized(phone.call("GameMidlet", "instance"))
            {
                for(int round = 0; round < 200; round++)
                {
                    phone.call("PrizeGrab", "start");
                    groups.add(phone.get("PrizeGrab", "group"));
                }
            }
            // The TreeSet sorts the groups seen: over 200 rounds tier 0 drew only group 0, and
            // tier 3 drew all of 0 to 3.
            assertEquals(tier == 0 ? "[0]" : "[0, 1, 2, 3]", groups.toString());
        }
    }
}
