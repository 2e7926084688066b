/*
 * Walks the menus: the help pages, the About page, the settings with sound, language and a reset
 * that asks first, the prize shelf, and the cheat's three keys. Each step is a choose or a soft
 * key, followed by a wait for the panel it should lead to.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class MenusTest
{

    @Test
    public void helpHasFourPagesAndAboutAndBackReturns() throws Exception
    {
        Phone phone = new Phone().start().toMainMenu().choose(4).menu(9);
        // Help rows 0, 1, 2 and 4 open pages 11, 12, 13 and 15, whose first row is the text id
        // beside them.
        int rows[] = {0, 1, 2, 4};
        int pages[] = {11, 12, 13, 15};
        int texts[] = {156, 161, 159, 160};
        for(int n = 0; n < 4; n++)
        {
            phone.choose(rows[n]).menu(pages[n]);
            assertEquals(phone.text(texts[n]), phone.rows().get(0));
            phone.press(Phone.LEFT_SOFT).menu(9);
        }
        phone.press(Phone.RIGHT_SOFT).menu(2).choose(7).menu(10);
        // Row 1 has a kind other than -1 but a null text, which rows gives as "null".
        assertEquals(Arrays.asList(phone.text(44), "null", "Thanks for playing!"), phone.rows());
        phone.press(Phone.LEFT_SOFT).menu(2);
    }

    @Test
    public void settingsChangeSoundLevelAndLanguageAndResetAsksFirst() throws Exception
    {
        // The record holds 300 coins, tier 2 and some prizes, so the reset has something to clear;
        // sound starts off and '6' raises it to level 1.
        Phone phone = new Phone().record("sg", Phone.data(300, 2, 0, 7L << 6)).start().toMainMenu().choose(3).menu(6);
        phone.press('6').until("level 1 and the sample", () -> phone.call("MainCanvas", "soundLevel").equals(1) && phone.get("MainCanvas", "playingSound").equals(65537));
        phone.choose(3).menu(7).choose(1).menu(6);
        // Rows 0 and 1 are never set; the labels are now those of language row 1.
        assertEquals("[, , Ton, Sprache, Zurücksetzen]", phone.rows().toString());
        assertEquals(Arrays.asList("Auswählen", "Zurück"), Arrays.asList(phone.softKey(0), phone.softKey(1)));
        phone.choose(4).menu(20).press(Phone.RIGHT_SOFT).menu(6);
        assertEquals(300, phone.number("DCCarnival", "balance"));
        phone.choose(4).menu(20).press(Phone.LEFT_SOFT).menu(6);
        // Yes resets to 25 coins, tier 0 and no prizes, where No kept the 300.
        assertEquals(Arrays.asList(25, 0, 0L), Arrays.asList(phone.get("DCCarnival", "balance"), phone.get("DCCarnival", "tier"), phone.get("DCCarnival", "collectedBits")));
        phone.press(Phone.RIGHT_SOFT).menu(2).play(1, 5).press(Phone.LEFT_SOFT).menu(5).choose(2);
        phone.press('6').until("level 2 from the pause menu", () -> phone.call("MainCanvas", "soundLevel").equals(2) && phone.get("MainCanvas", "playingSound").equals(65537));
    }

    @Test
    public void prizeShelfShowsItsMessageOnceAndBrowsesFourShelves() throws Exception
    {
        Phone phone = new Phone().start().toMainMenu().choose(1).menu(21).choose(4).dismiss(60);
        for(int shelf : new int[] {1, 2, 3, 3, 2})
            phone.press(shelf >= phone.number("DCCarnival", "groupIndex") ? '6' : '4').until("shelf " + shelf, () -> phone.number("DCCarnival", "groupIndex") == shelf);
        phone.press(Phone.LEFT_SOFT).menu(21).choose(4).until("the shelf", () -> phone.state() == 14);
        assertEquals(false, phone.overlay());
    }

    @Test
    public void cheatGivesCoinsPrizesAndTheNextTier() throws Exception
    {
        Phone phone = new Phone().start().toMainMenu().cheat();
        // '0' and then a digit: '1' adds 50 coins (25 to 75), '2' sets all 48 prize bits, and '3'
        // brings the coins to 100 with tier 1.
        phone.press('0').message(73).press('1').until("50 coins", () -> phone.number("DCCarnival", "balance") == 75 && !phone.overlay());
        phone.press('0', '2').until("every prize", () -> phone.get("DCCarnival", "collectedBits").equals(0xffffffffffffL));
        phone.press('0', '3').until("the next tier", () -> phone.number("DCCarnival", "balance") == 100 && phone.number("DCCarnival", "tier") == 1);
    }
}
