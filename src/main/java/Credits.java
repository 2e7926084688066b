/*
 * Keeps one static Panel page: build makes it from the text, the first update shows it, and later
 * updates report the Back button, while draw and handleKey do nothing until a page exists.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The Credits page.
 */
public class Credits
{

    private static Panel page;
    private static boolean shown;

    /**
     * Builds a text page with that text and button 5 (Back).
     */
    public static void build(String text)
    {
        page = (Panel)GameMidlet.instance().newPanel();
        page.create(1, 1, 0);
        page.setRow(0, 1, text, -1);
        page.setButton(5, 0);
        page.setSize(MainCanvas.width(), MainCanvas.height());
        // Clearing shown makes the next update call show again on the new page.
        shown = false;
    }

    /**
     * 0 while shown, 1 once Back is pressed; the first call shows the page.
     */
    public static int update(int dt)
    {
        if(!shown)
        {
            page.show();
            shown = true;
        }
        int event[] = page.update(dt);
        // Only an event with 0 first and 5, the button set in build, second ends the page.
        return event != null && event[0] == 0 && event[1] == 5 ? 1 : 0;
    }

    public static void draw(Graphics g)
    {
        if(page != null)
            page.draw(g, 0, 0);
    }

    public static void handleKey(int key, int action)
    {
        if(page != null)
            page.handleKey(key, action);
    }
}
