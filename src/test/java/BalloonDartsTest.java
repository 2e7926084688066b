/*
 * Plays Balloon Darts through the Phone test driver, reading fields and calling methods of the
 * game's classes by name. throwAt waits until the chosen balloon, shifted by an offset, is near
 * the screen middle, holds '5' until the dart count drops, then waits for the dart to land, so
 * each throw finishes before the next starts. The tests check which balloons pop, the result
 * panel's rows and the coin balance after winning and after missing.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class BalloonDartsTest
{

    /** Throws a dart once the point offset right of balloon n is within 3 pixels of the middle, and waits for it to land. */
    static void throwAt(final Phone phone, final int balloon, final int offset) throws Exception
    {
        // The dart count before the throw; a lower count shows the throw happened.
        final int darts = phone.number("BalloonDarts", "dartsLeft");
        phone.until("balloon " + balloon + " over the middle", () -> Math.abs((Integer)phone.call("BalloonDarts", "balloonX", balloon) + offset - phone.number("MainCanvas", "screenWidth") / 2) <= 3);
        phone.hold('5');
        phone.until("the throw", () -> phone.number("BalloonDarts", "dartsLeft") < darts);
        phone.release('5');
        phone.until("the dart to land", () -> phone.number("BalloonDarts", "dartY") == -1);
    }

    static Phone start(Phone phone) throws Exception
    {
        phone.toMainMenu().play(0, 6).dismiss(70).dismiss(71);
        // Both tests begin their round with 20 coins.
        assertEquals(20, phone.number("DCCarnival", "balance"));
        return phone;
    }

    @Test
    public void dartsPopTheBalloonOverTheMiddleForFiveCoinsEach() throws Exception
    {
        Phone phone = start(new Phone().start());
        throwAt(phone, 0, 0);
        throwAt(phone, 0, 0);
        throwAt(phone, 2, 0);
        // Balloons 0 and 2 are popped; the second throw at balloon 0 pops nothing new.
        assertEquals("[true, false, true, false, false]", Arrays.toString((boolean[])phone.get("BalloonDarts", "popped")));
        phone.menu(17);
        assertEquals(Arrays.asList("You won!", "null", "null", "You won 10 coins"), phone.rows());
        // Two pops at 5 coins each raise 20 to 30.
        assertEquals(30, phone.number("DCCarnival", "balance"));
        phone.press(Phone.LEFT_SOFT).menu(25).press(Phone.LEFT_SOFT).until("a new round", () -> phone.state() == 6);
        for(int dart = 0; dart < 3; dart++)
            throwAt(phone, 1, phone.number("MainCanvas", "screenWidth") / 10);
        phone.menu(18);
        // The missed round leaves 5 less than the 30 held before it.
        assertEquals(25, phone.number("DCCarnival", "balance"));
    }

    @Test
    public void threePopsWinAPrizeAndItsGroupsValue() throws Exception
    {
        Phone phone = start(new Phone().start());
        for(int balloon = 0; balloon < 3; balloon++)
            throwAt(phone, balloon, 0);
        phone.menu(17);
        int slot = phone.number("DCCarnival", "prizeSlot");
        assertEquals(0, phone.number("DCCarnival", "prizeGroup"));
        // The expected prize text depends on the slot won, read from the game before the check.
        assertEquals(Arrays.asList("You won!", "null", phone.text(new int[] {99, 94, 98, 95, 96, 97, 93}[slot]), "10 coins"), phone.rows());
        // Winning sets the collected bit for the slot: bit 6 + slot.
        assertEquals(Arrays.asList(30, 1L << (6 + slot)), Arrays.asList(phone.get("DCCarnival", "balance"), phone.get("DCCarnival", "collectedBits")));
    }
}
