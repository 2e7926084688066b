import javax.microedition.lcdui.Graphics;

/**
 * More games: the link prompt for Feature-5.
 */
public class e
{

    private static k prompt;

    /**
     * The first call after a finish makes the prompt; gives its result (3: the game must close).
     */
    public static int a(int dt)
    {
        if(prompt == null)
        {
            prompt = MainCanvas.newLinkPrompt();
            prompt.a(5);
        }
        int result = prompt.a_3(dt);
        if(result != 0)
            prompt = null;
        return result;
    }

    public static void a(Graphics g)
    {
        if(prompt != null)
            prompt.a(g);
    }

    public static void a(int key, int action)
    {
        if(prompt != null)
            prompt.a(key, action);
    }
}
