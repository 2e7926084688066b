import javax.microedition.lcdui.Graphics;

/**
 * The Credits page.
 */
public class a
{

    private static j page;
    private static boolean shown;

    /**
     * Builds a text page with that text and button 5 (Back).
     */
    public static void a(String text)
    {
        page = (j)h.a().a_3();
        page.a(1, 1, 0);
        page.a(0, 1, text, -1);
        page.a(5, 0);
        page.b(i.e(), i.a());
        shown = false;
    }

    /**
     * 0 while shown, 1 once Back is pressed; the first call shows the page.
     */
    public static int a(int dt)
    {
        if(!shown)
        {
            page.b();
            shown = true;
        }
        int event[] = page.a_3(dt);
        return event != null && event[0] == 0 && event[1] == 5 ? 1 : 0;
    }

    public static void a(Graphics g)
    {
        if(page != null)
            page.a(g, 0, 0);
    }

    public static void a(int key, int action)
    {
        if(page != null)
            page.d(key, action);
    }
}
