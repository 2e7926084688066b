/*
 * An instance holds one prompt: open reads the URL for a place, keeps it and builds the Panel, and
 * update turns the panel's button events into result codes for the caller. menuLabel checks
 * Feature-4 on its own, whatever place open was given.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The link prompt: asks whether to open the URL of a JAD feature, and hands it to the phone.
 */
public class LinkPrompt
{

    private static final int OPEN_TEXT = 3;
    private static final int LABEL_TEXT = 4;
    private Panel panel;
    private String url;
    private boolean shown;

    /**
     * Builds the prompt "Open %0?" for the URL MainCanvas.feature(place), with buttons 2 Yes and 7
     * No; false when there is none.
     */
    public boolean open(int place)
    {
        url = MainCanvas.feature(place);
        // Without a URL no panel is built, so update must not be called after a false return.
        if(url == null)
            return false;
        panel = (Panel)GameMidlet.instance().newPanel();
        panel.create(1, 1, 3);
        panel.setRow(0, 1, MainCanvas.format(MainCanvas.text(OPEN_TEXT), new String[] {
            url
        }), -1);
        panel.setButton(2, 0);
        panel.setButton(7, 1);
        panel.setSize(MainCanvas.width(), MainCanvas.height());
        shown = false;
        return true;
    }

    /**
     * The main-menu label for the link, or null when Feature-4 is missing.
     */
    public String menuLabel()
    {
        return MainCanvas.feature(4) == null ? null : MainCanvas.text(LABEL_TEXT);
    }

    /**
     * 0 while open; Yes hands the URL to the phone and gives 3 where it answers that the game must
     * close first, else 2; No gives 1. The first call shows the prompt.
     */
    public int update(int dt)
    {
        if(!shown)
        {
            panel.show();
            shown = true;
        }
        int event[] = panel.update(dt);
        // Null events and those whose first value is not 0 keep the prompt open.
        if(event == null || event[0] != 0)
            return 0;
        if(event[1] == 7)
            return 1;
        // Any other button id is ignored and the prompt stays open.
        if(event[1] != 2)
            return 0;
        try
        {
            return GameMidlet.instance().platformRequest(url) ? 3 : 2;
        }
        catch(Exception e)
        {
            // A thrown exception also gives 2, as for a request handed over without closing.
            return 2;
        }
    }

    public void draw(Graphics g)
    {
        if(panel != null)
            panel.draw(g, 0, 0);
    }

    public void handleKey(int key, int action)
    {
        if(panel != null)
            panel.handleKey(key, action);
    }
}
