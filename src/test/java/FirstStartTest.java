/*
 * Drives the MIDlet from start through the Phone helper and checks the first-run screens,
 * quitting, saved progress and a screen-size change. Records "s" and "sg" are filled with
 * Phone.data before start to stand for saved settings and game progress, and state is read by
 * class and field name after each step. Waits go through until with a condition, since screens
 * change on the game's own ticks.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class FirstStartTest
{

    @Test
    public void firstStartLeadsThroughLanguageSoundSplashAndIntroToTheMainMenu() throws Exception
    {
        Phone phone = new Phone().start();
        // Before the first menu the game shows state 3 with pendingState 16.
        phone.until("the loading bar", () -> phone.state() == 3 && phone.get("DCCarnival", "pendingState").equals(16));
        phone.menu(0);
        assertEquals("[English, Deutsch]", phone.rows().toString());
        assertEquals("Select", phone.softKey(0));
        // '8' moves to Deutsch and the soft key relabels while the menu is still open, so the
        // language follows the selection before it is confirmed.
        phone.press('8').until("German's Select", () -> "Auswählen".equals(phone.softKey(0)));
        phone.press('2').until("English's Select", () -> "Select".equals(phone.softKey(0)));
        phone.press(Phone.LEFT_SOFT).menu(1);
        assertEquals("Enable sound?", phone.rows().get(1));
        assertEquals(Arrays.asList("Yes", "No"), Arrays.asList(phone.softKey(0), phone.softKey(1)));
        // An id missing from the table would give one frame, so two frames show that sprites.txt
        // was read by now.
        assertEquals(2, ((int[][])phone.call("Sprite", "definition", 0x1008c)).length);
        phone.press(Phone.LEFT_SOFT).until("the splash", () -> phone.state() == 1).press('5');
        phone.until("the intro", () -> phone.state() == 2).press('5').menu(2);
        // Answering yes to sound sets level 3.
        assertEquals(3, phone.call("MainCanvas", "soundLevel"));
        assertEquals("[Visit our website, Play, High scores, Settings, Help, More games, Credits, About, ]", phone.rows().toString());
        assertEquals(Arrays.asList("Select", "Exit"), Arrays.asList(phone.softKey(0), phone.softKey(1)));
        // A fresh start begins with 25 coins.
        assertEquals(25, phone.number("DCCarnival", "balance"));
    }

    @Test
    public void exitAsksAndYesEndsTheMidlet() throws Exception
    {
        Phone phone = new Phone().start().toMainMenu();
        phone.press(Phone.RIGHT_SOFT).menu(3);
        assertEquals("[Quit the game?]", phone.rows().toString());
        // No returns to the main menu; the quit prompt opens again and Yes ends the MIDlet.
        phone.press(Phone.RIGHT_SOFT).menu(2).press(Phone.RIGHT_SOFT).menu(3).press(Phone.LEFT_SOFT);
        phone.until("the MIDlet to end", () -> !phone.running());
    }

    @Test
    public void progressIsKeptAcrossARestart() throws Exception
    {
        // "s" holds sound level and language; "sg" holds balance, tier, opened mask and collected
        // bits, in the order the assertion reads them.
        Phone phone = new Phone().record("s", Phone.data(2, 1)).record("sg", Phone.data(120, 1, 0, 1L << 9)).start().menu(1);
        assertEquals(Arrays.asList(2, 1, 120, 1, 1L << 9), Arrays.asList(phone.call("MainCanvas", "soundLevel"), phone.call("MainCanvas", "language"),
            phone.get("DCCarnival", "balance"), phone.get("DCCarnival", "tier"), phone.get("DCCarnival", "collectedBits")));
        phone.press(Phone.LEFT_SOFT).until("the splash", () -> phone.state() == 1).press('5');
        phone.until("the intro", () -> phone.state() == 2).press('5').menu(2);
        // This walk through menu 21 sets openedMask to 2, as the check after restart shows.
        phone.choose(1).menu(21).choose(4).dismiss(60).press(Phone.LEFT_SOFT).menu(21).press(Phone.RIGHT_SOFT).menu(2);
        phone.choose(3).menu(6).press('6').until("level 3", () -> phone.call("MainCanvas", "soundLevel").equals(3));
        // Choosing language 0 changes the saved value from the record's 1.
        phone.choose(3).menu(7).choose(0).menu(6);
        // A second start on the same phone must read back what the first run saved.
        phone.start().menu(1);
        assertEquals(Arrays.asList(3, 0, 120, 1, 2, 1L << 9), Arrays.asList(phone.call("MainCanvas", "soundLevel"), phone.call("MainCanvas", "language"),
            phone.get("DCCarnival", "balance"), phone.get("DCCarnival", "tier"), phone.get("DCCarnival", "openedMask"),
            phone.get("DCCarnival", "collectedBits")));
    }

    @Test
    public void cutShortRecordsLeaveTheDefaultsForWhatTheyLack() throws Exception
    {
        // Records missing fields give language 0, openedMask 0 and no collected bits.
        Phone phone = new Phone().record("s", Phone.data(4)).record("sg", Phone.data(60, 1)).start().menu(1);
        assertEquals(Arrays.asList(4, 0, 60, 1, 0, 0L), Arrays.asList(phone.call("MainCanvas", "soundLevel"), phone.call("MainCanvas", "language"),
            phone.get("DCCarnival", "balance"), phone.get("DCCarnival", "tier"), phone.get("DCCarnival", "openedMask"),
            phone.get("DCCarnival", "collectedBits")));
    }

    @Test
    public void aScreenSizeChangeRebuildsTheScreensAndStays() throws Exception
    {
        Phone phone = new Phone().start().toMainMenu().choose(3).menu(6);
        // sizeChanged is invoked by reflection, since the test cannot call it directly.
        java.lang.reflect.Method sizeChanged = phone.type("MainCanvas").getDeclaredMethod("sizeChanged", int.class, int.class);
        sizeChanged.setAccessible(true);
        sizeChanged.invoke(phone.get("MainCanvas", "canvas"), 200, 260);
        phone.until("the rebuild", () -> phone.get("DCCarnival", "reloading").equals(false)).menu(6);
        // Both the panel and the offscreen image take the new width of 200.
        assertEquals(200, Phone.field(((Object[])phone.get("DCCarnival", "panels"))[6], "width"));
        assertEquals(200, ((javax.microedition.lcdui.Image)phone.get("DCCarnival", "offscreenImage")).getWidth());
    }
}
