/*
 * Runs the link prompt as one shared object: update makes it and opens it with 5 when none exists,
 * then returns its result each tick. A nonzero result drops it, so the next update opens a new
 * one. draw and handleKey do nothing while none exists.
 */
import javax.microedition.lcdui.Graphics;

/**
 * More games: the link prompt for Feature-5.
 */
public class MoreGames
{

    private static LinkPrompt prompt;

    /**
     * The first call after a finish makes the prompt; gives its result (3: the game must close).
     */
    public static int update(int dt)
    {
        if(prompt == null)
        {
            prompt = MainCanvas.newLinkPrompt();
            prompt.open(5);
        }
        int result = prompt.update(dt);
        if(result != 0)
            prompt = null;
        return result;
    }

    public static void draw(Graphics g)
    {
        if(prompt != null)
            prompt.draw(g);
    }

    public static void handleKey(int key, int action)
    {
        if(prompt != null)
            prompt.handleKey(key, action);
    }
}
