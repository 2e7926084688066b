/*
 * Checks the high-score board. board opens it from row 2, reads its panel's rows and goes back,
 * and win plays a Prize Grab round that catches, then returns to the main menu.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ScoresTest
{

    /** High scores from the main menu: the board's rows, then Back. */
    static List<String> board(Phone phone) throws Exception
    {
        phone.choose(2).until("the board", () -> phone.state() == 8 && phone.softKey(0) != null);
        Object panel = Phone.field(phone.get("DCCarnival", "highScores"), "panel");
        List<String> rows = Arrays.asList((String[])Phone.field(panel, "rowText"));
        phone.press(Phone.LEFT_SOFT).menu(2);
        return rows;
    }

    /** A Prize Grab round that catches the middle prize, then back to the main menu. */
    static void win(Phone phone) throws Exception
    {
        phone.play(1, 5);
        PrizeGrabTest.drop(phone);
        // LEFT_SOFT on panel 25 would start another round, so RIGHT_SOFT twice leads back through
        // the game list to the menu.
        phone.menu(17).press(Phone.LEFT_SOFT).menu(25).press(Phone.RIGHT_SOFT).menu(21).press(Phone.RIGHT_SOFT).menu(2);
    }

    @Test
    public void theBoardShowsTheFiveBestBestFirstOrNoScoresYet() throws Exception
    {
        Phone phone = new Phone().start().toMainMenu();
        assertEquals("[No scores yet]", board(phone).toString());
        // The record is read when the board opens, so it can be added after start; 4 and then four
        // scores give four ranked rows.
        phone.record("hs", Phone.data(4, 30, 20, 10, 5));
        assertEquals("[1. 30, 2. 20, 3. 10, 4. 5]", board(phone).toString());
    }

    @Test
    public void eachRewardRecordsTheBalanceButNotWithTheCheatAndTheBoardIsKept() throws Exception
    {
        Phone phone = new Phone().record("hs", Phone.data(5, 90, 70, 50, 30, 10)).start().toMainMenu();
        win(phone);
        phone.cheat();
        win(phone);
        phone.start().toMainMenu();
        // The win before the cheat records 25 and drops the 10; the win after it is not recorded,
        // and the board survives start.
        assertEquals("[1. 90, 2. 70, 3. 50, 4. 30, 5. 25]", board(phone).toString());
    }

    @Test
    public void withFeature3TheItemReadsScoresAndTwentyIsRecordedToo() throws Exception
    {
        Phone phone = new Phone(Arrays.asList(), "Feature-3: yes").start().toMainMenu();
        assertEquals("Scores", phone.rows().get(2));
        win(phone);
        assertEquals("[1. 25, 2. 20]", board(phone).toString());
    }
}
