/*
 * Checks the prompts that hand URLs to the phone. prompt waits for a Yes/No screen in the given
 * state and reads its first row, from MoreGames in state 9 and from DCCarnival's link prompt
 * otherwise. Yes is LEFT_SOFT and No is RIGHT_SOFT, and the URLs handed on land in Phone.links.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class LinksTest
{

    /** Waits for the link prompt in that state and gives its text. */
    static String prompt(Phone phone, int state) throws Exception
    {
        phone.until("the prompt", () -> phone.state() == state && "Yes".equals(phone.softKey(0)) && "No".equals(phone.softKey(1)));
        Object prompt = state == 9 ? phone.get("MoreGames", "prompt") : phone.get("DCCarnival", "linkPrompt");
        return ((String[])Phone.field(Phone.field(prompt, "panel"), "rowText"))[0];
    }

    @Test
    public void feature4ItemAsksAndYesHandsTheUrlToThePhone() throws Exception
    {
        Phone phone = new Phone().start().toMainMenu().choose(0);
        assertEquals("Open http://localhost/?", prompt(phone, 15));
        phone.press(Phone.RIGHT_SOFT).menu(2).choose(0);
        prompt(phone, 15);
        // Only Yes adds the URL; the earlier No added nothing, so the list holds just this one.
        phone.press(Phone.LEFT_SOFT).menu(2).until("the URL shown", () -> phone.links.equals(Arrays.asList("http://localhost/")));
        // Without the Feature-4 attribute in the JAD, the main menu's first row is never set and
        // reads as "".
        assertEquals("", new Phone(Arrays.asList("Feature-4")).start().toMainMenu().rows().get(0));
    }

    @Test
    public void feature2AsksAtTheFirstStartBeforeTheSoundPrompt() throws Exception
    {
        // The extra JAD line gives the URL; the prompt comes after the language list and before
        // the sound prompt, panel 1.
        Phone phone = new Phone(Arrays.asList(), "Feature-2: http://localhost/new").start().menu(0).press(Phone.LEFT_SOFT);
        assertEquals("Open http://localhost/new?", prompt(phone, 15));
        phone.press(Phone.RIGHT_SOFT).menu(1);
    }

    @Test
    public void moreGamesHandsItsUrlOnAndEndsTheGameWhereThePhoneMustCloseItFirst() throws Exception
    {
        Phone phone = new Phone().start().toMainMenu().choose(5);
        assertEquals("Open http://localhost/games?", prompt(phone, 9));
        phone.press(Phone.LEFT_SOFT).menu(2).until("the URL shown", () -> phone.links.equals(Arrays.asList("http://localhost/games")));
        // With platformRequest answering true, the MIDlet must exit before the request is served,
        // so the game ends instead of going back to the menu.
        Phone closing = new Phone().closingOnLinks().start().toMainMenu().choose(5);
        prompt(closing, 9);
        closing.press(Phone.LEFT_SOFT).until("the MIDlet to end", () -> !closing.running());
    }

    @Test
    public void creditsShowTheirTextAndBackReturns() throws Exception
    {
        Phone phone = new Phone().start().toMainMenu().choose(6);
        phone.until("the credits", () -> phone.state() == 7 && "Back".equals(phone.softKey(0)));
        assertEquals(phone.text(155), ((String[])Phone.field(phone.get("Credits", "page"), "rowText"))[0]);
        phone.press(Phone.LEFT_SOFT).menu(2);
    }
}
