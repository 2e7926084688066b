import javax.microedition.lcdui.Graphics;

/**
 * The link prompt: asks whether to open the URL of a JAD feature, and hands it to the phone.
 */
public class k
{

    private static final int OPEN_TEXT = 3;
    private static final int LABEL_TEXT = 4;
    private j panel;
    private String url;
    private boolean shown;

    /**
     * Builds the prompt "Open %0?" for the URL i.b_6(place), with buttons 2 Yes and 7 No; false
     * when there is none.
     */
    public boolean a(int place)
    {
        url = i.b_6(place);
        if(url == null)
            return false;
        panel = (j)h.a().a_3();
        panel.a(1, 1, 3);
        panel.a(0, 1, i.a(i.a_10(OPEN_TEXT), new String[] {
            url
        }), -1);
        panel.a(2, 0);
        panel.a(7, 1);
        panel.b(i.e(), i.a());
        shown = false;
        return true;
    }

    /**
     * The main-menu label for the link, or null when Feature-4 is missing.
     */
    public String a_5()
    {
        return i.b_6(4) == null ? null : i.a_10(LABEL_TEXT);
    }

    /**
     * 0 while open; Yes hands the URL to the phone and gives 3 where it answers that the game must
     * close first, else 2; No gives 1. The first call shows the prompt.
     */
    public int a_3(int dt)
    {
        if(!shown)
        {
            panel.b();
            shown = true;
        }
        int event[] = panel.a_3(dt);
        if(event == null || event[0] != 0)
            return 0;
        if(event[1] == 7)
            return 1;
        if(event[1] != 2)
            return 0;
        try
        {
            return h.a().platformRequest(url) ? 3 : 2;
        }
        catch(Exception e)
        {
            return 2;
        }
    }

    public void a(Graphics g)
    {
        if(panel != null)
            panel.a(g, 0, 0);
    }

    public void a(int key, int action)
    {
        if(panel != null)
            panel.d(key, action);
    }
}
