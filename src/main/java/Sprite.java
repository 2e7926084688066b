/*
 * Keeps a table of sprite geometry read from sprites.txt and draws animated sprites from it. Each
 * frame's image is a transparent rectangle of the table's size with a one-pixel grey border.
 * loadTable should run before sprites are defined or sized, since geometry() gives a 16x16 single
 * frame for ids missing from the table. advance steps the current frame by elapsed time using its
 * id's msPerFrame, and draw builds each frame's image on first use and keeps it until release.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated sprite. The art is missing, so each frame is a blank placeholder: a transparent
 * image with a one-pixel grey outline, of the size that sprites.txt gives. A definition is a row
 * per frame, {sprite id, frame of that sprite}.
 */
public class Sprite
{

    /** sprites.txt by id: {width, height, frames, msPerFrame, hotspotX, hotspotY}. */
    private static Hashtable table = new Hashtable();
    /**
     * Kept as passed in; each entry is {sprite id, frame}.
     */
    private int frames[][];
    private boolean loop;
    private int frame;
    private int elapsed;
    /**
     * Built lazily by draw, one slot per frame index; null after release.
     */
    private Image images[];

    /**
     * loop true repeats the animation; false stops on the last frame.
     */
    public Sprite(int def[][], boolean loop)
    {
        frames = def;
        this.loop = loop;
    }

    /**
     * The geometry of sprite id: an id the table lacks is 16x16, one frame, hotspot in the middle;
     * id -1 is empty.
     */
    private static int[] geometry(int id)
    {
        // Zero size makes image() return null, so id -1 draws nothing but still counts as one
        // frame.
        if(id == -1)
            return new int[] {
                0, 0, 1, 0, 0, 0
            };
        // Integer keys compare by value, so this finds the entries loadTable stored with
        // Integer.valueOf.
        int geometry[] = (int[])table.get(new Integer(id));
        return geometry != null ? geometry : new int[] {
            16, 16, 1, 0, 8, 8
        };
    }

    /**
     * The definition of sprite id: all its frames in order.
     */
    public static int[][] definition(int id)
    {
        // One row per frame the table gives; an id missing from the table gets one frame.
        int def[][] = new int[geometry(id)[2]][];
        for(int n = 0; n < def.length; n++)
            def[n] = new int[] {
                id, n
            };
        return def;
    }

    /**
     * One definition whose frame n is sprite ids[n]. For example, {65568, 65592} shows 65592 as
     * frame 1.
     */
    public static int[][] definition(int ids[])
    {
        // Each frame uses frame 0 of its own id, so size, hotspot and timing can differ from frame
        // to frame.
        int def[][] = new int[ids.length][];
        for(int n = 0; n < ids.length; n++)
            def[n] = new int[] {
                ids[n], 0
            };
        return def;
    }

    /**
     * That frame's image at scale times its size, or null for an empty sprite.
     */
    public static Image image(int id, int frame, int scale)
    {
        int geometry[] = geometry(id);
        int w = geometry[0] * scale;
        int h = geometry[1] * scale;
        if(w <= 0 || h <= 0)
            return null;
        // Entries left at 0 are fully transparent in createRGBImage with alpha on; only the border
        // pixels are set.
        int rgb[] = new int[w * h];
        for(int y = 0; y < h; y++)
            for(int x = 0; x < w; x++)
                if(x == 0 || y == 0 || x == w - 1 || y == h - 1)
                    rgb[y * w + x] = 0xff808080;

        return Image.createRGBImage(rgb, w, h, true);
    }

    /**
     * Loads sprites.txt: a line per sprite, "id width height frames msPerFrame hotspotX hotspotY".
     */
    public static void loadTable()
        throws IOException
    {
        InputStream in = Sprite.class.getResourceAsStream("/sprites.txt");
        if(in == null)
            throw new IOException("sprites.txt");
        StringBuffer line = new StringBuffer();
        // Runs to end of file; a last line with no newline is still parsed, because -1 is handled
        // like '\n'. Carriage returns are dropped, so CRLF files parse the same.
        for(int ch = in.read(); ch != -1 || line.length() > 0; ch = in.read())
            if(ch == '\n' || ch == -1)
            {
                String values[] = new String[7];
                int count = 0;
                String rest = line.toString().trim();
                // A '#' stops the fields, so comment lines give none; lines with fewer than 7
                // fields are skipped, and fields after the seventh are ignored.
                while(count < 7 && rest.length() > 0 && !rest.startsWith("#"))
                {
                    int space = rest.indexOf(' ');
                    values[count++] = space < 0 ? rest : rest.substring(0, space);
                    rest = space < 0 ? "" : rest.substring(space).trim();
                }
                if(count == 7)
                {
                    int geometry[] = new int[6];
                    for(int n = 0; n < 6; n++)
                        geometry[n] = Integer.parseInt(values[n + 1]);
                    // A later line for the same id replaces the earlier one; a non-numeric field
                    // throws NumberFormatException out of loadTable.
                    table.put(Integer.valueOf(values[0]), geometry);
                }
                line.setLength(0);
                if(ch == -1)
                    break;
            } else
            if(ch != '\r')
                line.append((char)ch);

        in.close();
    }

    /**
     * Shows that frame from its start.
     */
    public void setFrame(int frame)
    {
        // Clamped to the definition's frames; elapsed restarts so the frame is shown for its full
        // time.
        this.frame = Math.min(Math.max(frame, 0), frames.length - 1);
        elapsed = 0;
    }

    /**
     * Advances the animation by dt ms.
     */
    public void advance(int dt)
    {
        // The frame time is read once, from the id of the frame current at the call's start; a
        // time of 0 or a single frame never changes the frame.
        int ms = geometry(frames[frame][0])[3];
        if(ms <= 0 || frames.length < 2)
            return;
        // For example ms 100, dt 250, three frames from frame 0: 250 moves to frame 1 with 150
        // left, then to frame 2 with 50 left.
        for(elapsed += dt; elapsed >= ms; elapsed -= ms)
            if(frame + 1 < frames.length)
                frame++;
            else
            if(loop)
            {
                frame = 0;
            } else
            {
                // Stopped on the last frame without looping, so leftover time is cleared instead
                // of building up.
                elapsed = 0;
                return;
            }

    }

    /**
     * Draws the frame with its hotspot at x, y.
     */
    public void draw(Graphics g, int x, int y)
    {
        int geometry[] = geometry(frames[frame][0]);
        if(images == null)
            images = new Image[frames.length];
        if(images[frame] == null)
            images[frame] = image(frames[frame][0], frames[frame][1], 1);
        if(images[frame] != null)
            g.drawImage(images[frame], x - geometry[4], y - geometry[5], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The frame's width.
     */
    public int width()
    {
        return geometry(frames[frame][0])[0];
    }

    /**
     * The frame's height.
     */
    public int height()
    {
        return geometry(frames[frame][0])[1];
    }

    /**
     * The height a tile steps by: the height of its one row.
     */
    public int tileStep()
    {
        // Never below 1, so the empty sprite -1, with height 0, still steps by 1.
        return Math.max(height(), 1);
    }

    /**
     * Drops the images; drawing makes them again.
     */
    public void release()
    {
        // The frame images are built again one by one as draw next needs them.
        images = null;
    }
}
