/*
 * Keeps all state in static fields: the constructor records the screen size, and the helpers read
 * these fields, so game code needs no canvas reference. Input and lifecycle callbacks convert keys
 * through DCCarnival and then call GameMidlet.instance() under its lock, the lock the frame loop
 * holds for update, so they never run in the middle of an update. Soft keys take two steps:
 * registerButton stores a label and icon under an id, showButton puts one on a side, then paint
 * draws it and keyPressed turns that soft key into its id. Texts load lazily from /textN.txt
 * files, each record store keeps one record, and sound keeps at most one Player.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The one full-screen canvas, and the static services the game calls: screen size, keys, soft
 * keys, texts and languages, records, sound, JAD features and factories.
 */
public class MainCanvas extends Canvas
{

    private static MainCanvas canvas;
    private static int screenWidth;
    private static int screenHeight;
    /** Registered soft-key buttons by id: {label, icon}. */
    private static Hashtable buttons = new Hashtable();
    /** The button id on the left (0) and right (1) soft key, or -1. */
    static int sideButton[] = {
        -1, -1
    };
    static String sideLabel[] = new String[2];
    private static Image sideIcon[] = new Image[2];
    private static String languages[][];
    private static String texts[];
    private static int language;
    private static int soundLevel;
    private static Player player;
    /** The sound playing, or -1. */
    static int playingSound = -1;

    public MainCanvas()
    {
        canvas = this;
        // Full-screen mode is set before the size is read, so the stored size is the full-screen
        // one; later changes arrive through sizeChanged.
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    /**
     * The screen's width.
     */
    public static int width()
    {
        return screenWidth;
    }

    /**
     * The screen's height.
     */
    public static int height()
    {
        return screenHeight;
    }

    /**
     * The game's own drawing, then the soft keys at the bottom left and right.
     */
    protected void paint(Graphics g)
    {
        // The game draws under the lock, so it never paints a frame halfway through an update; the
        // soft keys go on top afterwards, outside it.
        synchronized(GameMidlet.instance())
        {
            GameMidlet.instance().draw(g);
        }
        Font font = Font.getDefaultFont();
        g.setFont(font);
        for(int side = 0; side < 2; side++)
        {
            // Left items anchor 2 px from the left edge, right items 2 px from the right.
            int anchor = side == 0 ? Graphics.LEFT : Graphics.RIGHT;
            int x = side == 0 ? 2 : screenWidth - 2;
            // An icon takes the place of the label on its side.
            if(sideIcon[side] != null)
                g.drawImage(sideIcon[side], x, screenHeight - 2, anchor | Graphics.BOTTOM);
            else
            if(sideLabel[side] != null)
            {
                int w = font.stringWidth(sideLabel[side]) + 4;
                g.setColor(0);
                // A black box four pixels wider than the label sits flush with its edge: a 30 px
                // label gets a 34 px box.
                g.fillRect(side == 0 ? 0 : screenWidth - w, screenHeight - font.getHeight(), w, font.getHeight());
                g.setColor(0xffffff);
                g.drawString(sideLabel[side], x, screenHeight, anchor | Graphics.BOTTOM);
            }
        }
    }

    /**
     * A soft key with a button sends handleKey(button, 3); any other key handleKey(key, 0).
     */
    protected void keyPressed(int keyCode)
    {
        int key = DCCarnival.minisoyoKeyConvert(keyCode);
        synchronized(GameMidlet.instance())
        {
            // -6 and -7 after conversion are matched as the left and right soft keys; with no
            // button on that side the key goes through as a plain press.
            if(key == -6 && sideButton[0] != -1)
                GameMidlet.instance().handleKey(sideButton[0], 3);
            else
            if(key == -7 && sideButton[1] != -1)
                GameMidlet.instance().handleKey(sideButton[1], 3);
            else
                GameMidlet.instance().handleKey(key, 0);
        }
    }

    protected void keyReleased(int keyCode)
    {
        int key = DCCarnival.minisoyoKeyConvert(keyCode);
        synchronized(GameMidlet.instance())
        {
            // Releases always go as plain keys, even for a soft key whose press went as a button.
            GameMidlet.instance().handleKey(key, 1);
        }
    }

    public int getGameAction(int keyCode)
    {
        // Overriding these makes the canvas's own mapping follow DCCarnival's.
        return DCCarnival.minisoyoGameAction(keyCode);
    }

    public int getKeyCode(int gameAction)
    {
        return DCCarnival.minisoyoKeyCode(gameAction);
    }

    protected void hideNotify()
    {
        synchronized(GameMidlet.instance())
        {
            GameMidlet.instance().handleEvent(0);
        }
    }

    protected void showNotify()
    {
        synchronized(GameMidlet.instance())
        {
            GameMidlet.instance().handleEvent(1);
        }
    }

    protected void sizeChanged(int width, int height)
    {
        // The size is stored before the event, so handlers reading width() and height() see the
        // new one.
        screenWidth = width;
        screenHeight = height;
        synchronized(GameMidlet.instance())
        {
            GameMidlet.instance().handleEvent(4);
        }
    }

    /**
     * The digit key for a direction or fire: '2' '8' '4' '6' '5' for up, down, left, right and
     * fire; any other key unchanged. For example, -3 (left) gives '4'.
     */
    public static int keyDigit(int key)
    {
        switch(DCCarnival.minisoyoGameAction(key))
        {
        case UP:
            return 50;

        case DOWN:
            return 56;

        case LEFT:
            return 52;

        case RIGHT:
            return 54;

        case FIRE:
            return 53;
        }
        // A key whose game action is none of the five comes back as given.
        return key;
    }

    /**
     * Registers soft-key button id with the label text textId, read now, and an optional icon.
     * type is the caller's and not needed here.
     */
    public static void registerButton(int id, int textId, Image icon, int type)
    {
        // The label is read now, so a later setLanguage does not change it until the button is
        // registered again.
        buttons.put(new Integer(id), new Object[] {
            text(textId), icon
        });
    }

    /**
     * Shows button id on side 0 (left) or 1 (right).
     */
    public static void showButton(int id, int side)
    {
        // An unregistered id still takes the side, so its soft key sends that id, but no label or
        // icon shows.
        Object button[] = (Object[])buttons.get(new Integer(id));
        sideButton[side] = id;
        sideLabel[side] = button == null ? null : (String)button[0];
        sideIcon[side] = button == null ? null : (Image)button[1];
    }

    /**
     * Shows another label on that side; its button stays.
     */
    public static void showLabel(int side, String label)
    {
        // sideButton is left alone, so the soft key still sends the same id.
        sideLabel[side] = label;
        sideIcon[side] = null;
    }

    /**
     * Clears both soft keys.
     */
    public static void clearSoftKeys()
    {
        for(int side = 0; side < 2; side++)
        {
            sideButton[side] = -1;
            sideLabel[side] = null;
            sideIcon[side] = null;
        }
    }

    /**
     * Text id in the current language, or "" for an id its file lacks.
     */
    public static String text(int id)
    {
        // The first call loads the current language's file.
        if(texts == null)
            setLanguage(language);
        // A negative id or one past the file's last line gives "".
        return id >= 0 && id < texts.length ? texts[id] : "";
    }

    /**
     * A row per language: {its own name, its word for Select}, from lines 0 and 1 of each
     * text file, text0.txt first.
     */
    public static String[][] languages()
    {
        if(languages == null)
        {
            Vector rows = new Vector();
            String lines[];
            // Files are tried from text0.txt upward and the first missing one stops the list, so
            // text0, text1 and text3 give two rows.
            while((lines = readTexts(rows.size())) != null)
                rows.addElement(new String[] {
                    lines[0], lines.length > 1 ? lines[1] : ""
                });
            languages = new String[rows.size()][];
            rows.copyInto(languages);
        }
        return languages;
    }

    /**
     * The current language.
     */
    public static int language()
    {
        return language;
    }

    /**
     * Switches to a language; an index without a text file is ignored.
     */
    public static void setLanguage(int lang)
    {
        String lines[] = readTexts(lang);
        // A missing file leaves both the language and its texts as they were.
        if(lines == null)
            return;
        language = lang;
        texts = lines;
    }

    /**
     * Puts args[n] in place of %n. For example, "Open %0?" with {"x"} gives "Open x?".
     */
    public static String format(String text, String args[])
    {
        StringBuffer sb = new StringBuffer();
        for(int pos = 0; pos < text.length(); pos++)
        {
            char ch = text.charAt(pos);
            // Only one digit after % counts, and only if args has that index: "%5" with two args
            // is kept as written.
            if(ch == '%' && pos + 1 < text.length() && Character.isDigit(text.charAt(pos + 1)) && text.charAt(pos + 1) - '0' < args.length)
                sb.append(args[text.charAt(++pos) - '0']);
            else
                sb.append(ch);
        }
        return sb.toString();
    }

    /**
     * The lines of /text<lang>.txt (UTF-8), or null when there is no such file.
     */
    private static String[] readTexts(int lang)
    {
        byte data[] = readResource("/text" + lang + ".txt");
        if(data == null)
            return null;
        String all;
        try
        {
            all = new String(data, "UTF-8");
        }
        catch(Exception e)
        {
            // If UTF-8 decoding throws, the bytes are decoded with the platform's default
            // encoding.
            all = new String(data);
        }
        Vector lines = new Vector();
        int start = 0;
        // start <= length lets a trailing newline add a final empty line: "a\nb\n" gives {"a",
        // "b", ""}, and an empty file gives {""}.
        for(int end = all.indexOf('\n'); start <= all.length(); end = all.indexOf('\n', start))
        {
            if(end < 0)
                end = all.length();
            String line = all.substring(start, end);
            // Removing the \r makes files with CRLF line ends read like LF ones.
            if(line.endsWith("\r"))
                line = line.substring(0, line.length() - 1);
            lines.addElement(line);
            start = end + 1;
        }
        String result[] = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private static byte[] readResource(String name)
    {
        try
        {
            InputStream in = MainCanvas.class.getResourceAsStream(name);
            if(in == null)
                return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte buffer[] = new byte[1024];
            // Reading stops on the first call that returns 0 or less.
            for(int n; (n = in.read(buffer)) > 0;)
                out.write(buffer, 0, n);
            in.close();
            return out.toByteArray();
        }
        catch(Exception e)
        {
            // Any read failure is treated like a missing resource.
            return null;
        }
    }

    /**
     * Stores data as record store name's one record.
     */
    public static void writeRecord(String name, byte data[])
    {
        try
        {
            // The store is made if absent; the first write adds its record, which in a new store
            // has id 1, and later writes overwrite record 1.
            RecordStore store = RecordStore.openRecordStore(name, true);
            if(store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        }
        catch(Exception ignored) { }
    }

    /**
     * Record store name's one record, or null when there is none.
     */
    public static byte[] readRecord(String name)
    {
        try
        {
            // false means a missing store is not made; the exception that follows gives null.
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte data[] = store.getNumRecords() == 0 ? null : store.getRecord(1);
            store.closeRecordStore();
            return data;
        }
        catch(Exception e)
        {
            return null;
        }
    }

    /**
     * Plays resource /<sound>.mid loops times (-1: until stopped) at the current level; nothing
     * at level 0 or where the phone has no sound.
     */
    public static void playSound(int sound, int loops)
    {
        // Closing first keeps at most one Player alive.
        closeSound();
        if(soundLevel == 0)
            return;
        try
        {
            player = Manager.createPlayer(MainCanvas.class.getResourceAsStream("/" + sound + ".mid"), "audio/midi");
            player.setLoopCount(loops);
            // The player is realized before applySoundLevel asks it for its VolumeControl.
            player.realize();
            applySoundLevel(soundLevel);
            player.start();
            // playingSound is set only after start succeeds; a failure leaves it at -1.
            playingSound = sound;
        }
        catch(Exception e)
        {
            closeSound();
        }
    }

    /**
     * Stops the sound playing.
     */
    public static void stopSound()
    {
        pauseSound(true);
        // The player is kept, so pauseSound(false) can start it again; only closeSound frees it.
        playingSound = -1;
    }

    /**
     * Stops the sound and frees its player.
     */
    public static void closeSound()
    {
        stopSound();
        if(player != null)
            player.close();
        player = null;
    }

    /**
     * Sets the sound level (0 to 5) that soundLevel() gives.
     */
    public static void setSoundLevel(int level)
    {
        // Only the stored level changes; a player already running keeps its volume until
        // applySoundLevel.
        soundLevel = level;
    }

    public static int soundLevel()
    {
        return soundLevel;
    }

    /**
     * Applies a level to what plays; 0 stops it.
     */
    public static void applySoundLevel(int level)
    {
        if(level == 0)
        {
            // Level 0 stops the sound but keeps the player and leaves soundLevel unchanged.
            stopSound();
            return;
        }
        if(player == null)
            return;
        VolumeControl volume = (VolumeControl)player.getControl("VolumeControl");
        if(volume != null)
            volume.setLevel(level * 20);
    }

    /**
     * Pauses (true) or resumes (false) what plays.
     */
    public static void pauseSound(boolean pause)
    {
        if(player == null)
            return;
        try
        {
            if(pause)
                player.stop();
            else
                player.start();
        }
        catch(Exception ignored) { }
    }

    /**
     * The image of sprite id.
     */
    public static Image spriteImage(int id)
    {
        return Sprite.image(id, 0, 1);
    }

    /**
     * A new high-score board.
     */
    public static HighScores newHighScores()
    {
        return new HighScores();
    }

    /**
     * A new link prompt.
     */
    public static LinkPrompt newLinkPrompt()
    {
        return new LinkPrompt();
    }

    /**
     * The MIDlet attribute Feature-n from the JAD, or null.
     */
    public static String feature(int n)
    {
        // For example, feature(4) reads the attribute "Feature-4".
        return GameMidlet.instance().getAppProperty("Feature-" + n);
    }
}
