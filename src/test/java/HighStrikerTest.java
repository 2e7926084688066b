/*
 * Plays High Striker rounds and checks what each strike wins. strike waits for the rising level
 * inside a window, holds '5' until a strike is recorded, waits for the puck to fall and the round
 * to end, then returns the strike; tests start each next round from the result panel through panel
 * 25.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class HighStrikerTest
{

    /** Strikes once the level, rising, is within low..high, and waits for the round's popup. */
    static int strike(final Phone phone, final int low, final int high) throws Exception
    {
        // The level is scaled by 1000, so a window of 55..70 means 55000..70000; direction 1 is
        // the rising pass.
        phone.until("the level in " + low + ".." + high, () -> phone.number("HighStriker", "direction") == 1
            && phone.number("HighStriker", "level") >= low * 1000 && phone.number("HighStriker", "level") <= high * 1000);
        phone.hold('5');
        // strike stays negative until the game records one.
        phone.until("the strike", () -> phone.number("HighStriker", "strike") >= 0);
        phone.release('5');
        phone.until("the puck at the top", () -> phone.get("HighStriker", "falling").equals(true));
        phone.until("the round's end", () -> phone.state() == 13);
        return phone.number("HighStriker", "strike");
    }

    @Test
    public void theStrikeWinsByTheLevelTheLevelReached() throws Exception
    {
        Phone phone = new Phone().start().toMainMenu().play(3, 11).dismiss(69);
        assertEquals(20, phone.number("DCCarnival", "balance"));
        // Waiting for a fall first means strike's window is met on a fresh rise.
        phone.until("the level to fall", () -> phone.number("HighStriker", "direction") == -1);
        // A round costs 5 (25 coins show as 20); 55..70 pays 5, 78..90 pays 10, and 5..40 gives
        // panel 18 and nothing.
        int struck = strike(phone, 55, 70);
        assertEquals(Arrays.asList(17, 25), Arrays.asList(phone.panel(), phone.number("DCCarnival", "balance")));
        phone.press(Phone.LEFT_SOFT).menu(25).press(Phone.LEFT_SOFT).until("a new round", () -> phone.state() == 11);
        struck = strike(phone, 78, 90);
        assertEquals(Arrays.asList(17, 30), Arrays.asList(phone.panel(), phone.number("DCCarnival", "balance")));
        phone.press(Phone.LEFT_SOFT).menu(25).press(Phone.LEFT_SOFT).until("a new round", () -> phone.state() == 11);
        strike(phone, 5, 40);
        assertEquals(Arrays.asList(18, 25), Arrays.asList(phone.panel(), phone.number("DCCarnival", "balance")));
    }

    @Test
    public void theBellWinsAPrizeAndItsGroupsValue() throws Exception
    {
        Phone phone = new Phone().start().toMainMenu().play(3, 11).dismiss(69);
        // The strike is read after the key, so it can land under 95; such rounds are replayed.
        while(strike(phone, 95, 98) < 95)
            phone.press(Phone.LEFT_SOFT).menu(25).press(Phone.LEFT_SOFT).until("a new round", () -> phone.state() == 11);
        phone.menu(17);
        assertEquals(phone.text(new int[] {99, 94, 98, 95, 96, 97, 93}[phone.number("DCCarnival", "prizeSlot")]), phone.rows().get(2));
        assertEquals(30, phone.number("DCCarnival", "balance"));
    }

    @Test
    public void reachingHundredCoinsRaisesTheTierAndTheNextRoundSaysSo() throws Exception
    {
        // 95 coins, less the round's 5, plus a 78..90 strike's 10, reaches 100.
        Phone phone = new Phone().record("sg", Phone.data(95, 0, 0, 0L)).start().toMainMenu().play(3, 11).dismiss(69);
        strike(phone, 78, 90);
        phone.until("tier 1", () -> phone.number("DCCarnival", "tier") == 1);
        phone.press(Phone.LEFT_SOFT).menu(25).press(Phone.LEFT_SOFT).dismiss(87).dismiss(88);
        assertEquals(11, phone.state());
    }
}
