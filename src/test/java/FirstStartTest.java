import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FirstStartTest
{

    @Test
    public void firstStartLeadsToTheMainMenu() throws Exception
    {
        Phone phone = new Phone().start();
        phone.until("loading", () -> phone.state() == 3);
        phone.menu(0);
        assertEquals("[English, Deutsch]", phone.rows().toString());
        assertEquals("Select", phone.softKey(0));
        phone.toMainMenu();
        assertEquals("Select", phone.softKey(0));
        assertEquals("Exit", phone.softKey(1));
    }
}
