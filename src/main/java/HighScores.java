/*
 * read and submit share one record layout: for each table, in scoreTableNames order, an int count
 * followed by that many scores. read decodes it and submit merges one score, then rewrites every
 * table in the same layout. A board instance shows one table, so setTable must come before build
 * and build before update.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The high-score board: the five best scores of each table, best first, kept in record store
 * "hs", and the page that shows one table.
 */
public class HighScores
{

    private static final int BEST = 5;
    private static final int NO_SCORES_TEXT = 2;
    private Panel panel;
    private int table;
    private boolean shown;

    /**
     * Scores of each table, best first; a table has at most five.
     */
    private static int[][] read()
    {
        // Every table starts empty, so a missing record or one that fails partway leaves the
        // tables not yet read with no scores.
        int tables[][] = new int[GameMidlet.instance().scoreTableNames().length][0];
        byte data[] = MainCanvas.readRecord("hs");
        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            for(int t = 0; t < tables.length; t++)
            {
                // A stored count above five is cut to five.
                int scores[] = new int[Math.min(in.readInt(), BEST)];
                for(int n = 0; n < scores.length; n++)
                    scores[n] = in.readInt();

                tables[t] = scores;
            }
        }
        catch(Exception ignored) { }
        return tables;
    }

    /**
     * values[0] joins that table's five best (table -1: every table) and all tables are stored.
     * For example, 30 into {50, 20} gives {50, 30, 20}.
     */
    public void submit(int table, int values[], Object name)
    {
        int tables[][] = read();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try
        {
            for(int t = 0; t < tables.length; t++)
            {
                int scores[] = tables[t];
                if(table == -1 || table == t)
                {
                    // One slot more than before, but never more than five, so with a full table
                    // the lowest score falls off: 55 into {90, 80, 70, 60, 50} gives {90, 80, 70,
                    // 60, 55}.
                    int joined[] = new int[Math.min(scores.length + 1, BEST)];
                    int from = 0;
                    boolean placed = false;
                    for(int n = 0; n < joined.length; n++)
                        if(!placed && (from >= scores.length || values[0] > scores[from]))
                        {
                            joined[n] = values[0];
                            placed = true;
                        } else
                        {
                            joined[n] = scores[from++];
                        }

                    scores = joined;
                }
                // Untouched tables are written back too, keeping the layout read expects.
                out.writeInt(scores.length);
                for(int n = 0; n < scores.length; n++)
                    out.writeInt(scores[n]);

            }
        }
        catch(Exception ignored) { }
        // A write failure above is swallowed, and whatever bytes were written by then are still
        // stored.
        MainCanvas.writeRecord("hs", bytes.toByteArray());
    }

    /**
     * The table to show.
     */
    public void setTable(int table)
    {
        this.table = table;
    }

    /**
     * Reads "hs" and builds the page of the table: its name, then "1. score" and so on, or "No
     * scores yet".
     */
    public void build()
    {
        // table must be an index into scoreTableNames.
        int scores[] = read()[table];
        panel = (Panel)GameMidlet.instance().newPanel();
        // At least one row, so the empty-table message has a place.
        panel.create(1, Math.max(scores.length, 1), 0);
        panel.setTitle(GameMidlet.instance().scoreTableNames()[table][0], (Image)null, 1);
        for(int n = 0; n < scores.length; n++)
            panel.setRow(n, 1, (n + 1) + ". " + GameMidlet.instance().scoreText(scores[n]), -1);

        if(scores.length == 0)
            panel.setRow(0, 1, MainCanvas.text(NO_SCORES_TEXT), -1);
        panel.setButton(5, 0);
        panel.setSize(MainCanvas.width(), MainCanvas.height());
        // Clearing shown makes the next update show the rebuilt page.
        shown = false;
    }

    /**
     * 1 once Back is pressed, else 0; the first call shows the page.
     */
    public int update(int dt)
    {
        if(!shown)
        {
            panel.show();
            shown = true;
        }
        int event[] = panel.update(dt);
        // Only an event with 0 first and 5, the Back button set in build, second counts.
        return event != null && event[0] == 0 && event[1] == 5 ? 1 : 0;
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
