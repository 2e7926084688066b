/*
 * Runs the game in a headless MicroEmulator inside the test's JVM and lets tests drive and read
 * it. A Phone is built with its own JAD, may be seeded with records or made to refuse links, and
 * is then started. After that, hold, release and press send keys to the game, and until polls
 * reflected static fields of the current game classes. Higher steps such as choose, menu, dismiss
 * and toMainMenu are built from these, each waiting for the screen it leads to.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

import static org.junit.Assert.fail;

/**
 * DCCarnival in MicroEmulator, headless in the test's JVM, with records in memory. Each start
 * loads the game's classes afresh (so its static state is new) and keeps the records, as a phone
 * restarting the game does. The game is driven through its canvas's keys.
 */
class Phone
{

    /**
     * Key codes sent for the left and right soft keys.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    private final Common emulator;
    /**
     * The MIDlet launched by the last start; keys go to its display, and running compares against
     * it.
     */
    private MIDlet midlet;
    /** The URLs handed to the phone. */
    final List<String> links = new Vector<String>();

    /** A phone with DCCarnival.jad's attributes, less the features not wanted, plus extra lines. */
    Phone(List<String> without, String... extra) throws Exception
    {
        File jad = File.createTempFile("DCCarnival", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        // A line's key is the text before its first ':', so listing "Feature-4" drops that
        // attribute's line; extra lines are appended as given.
        for(String line : java.nio.file.Files.readAllLines(new File("DCCarnival.jad").toPath()))
            if(!without.contains(line.split(":")[0]))
                out.write(line + "\n");
        for(String line : extra)
            out.write(line + "\n");
        out.close();
        // Headless keeps its Common private, so reflection reads it out.
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        emulator = (Common)field.get(new Headless());
        emulator.initParams(new ArrayList<String>(Arrays.asList("--quiet", "--rms", "memory", "DCCarnival", "--propertiesjad", jad.getPath())),
            new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        // A message containing that phrase is taken as a link; the URL is the text after "URL: ",
        // which is 5 characters long.
        Message.addListener((level, title, text, thrown) -> {
            if(text.contains("handle the following URL: "))
                links.add(text.substring(text.indexOf("URL: ") + 5));
        });
    }

    /** Makes this phone answer a link with "close the game first". */
    Phone closingOnLinks() throws Exception
    {
        Field field = Common.class.getDeclaredField("emulatorContext");
        field.setAccessible(true);
        final Object context = field.get(emulator);
        // Every EmulatorContext call except platformRequest goes on to the original context;
        // platformRequest only records the URL and returns true, which in MIDP means the MIDlet
        // must exit before the request is served.
        field.set(emulator, Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {
            EmulatorContext.class
        }, (proxy, method, args) -> {
            if(!method.getName().equals("platformRequest"))
                return method.invoke(context, args);
            links.add((String)args[0]);
            return true;
        }));
        return this;
    }

    /** A record's bytes: each Integer written as an int, each Long as a long. */
    static byte[] data(Object... values) throws Exception
    {
        // DataOutputStream writes big-endian, 4 bytes per Integer and 8 per Long, so data(95, 0,
        // 0, 0L) is 20 bytes; any other type fails the Integer cast.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for(Object value : values)
            if(value instanceof Long)
                out.writeLong((Long)value);
            else
                out.writeInt((Integer)value);
        return bytes.toByteArray();
    }

    Phone() throws Exception
    {
        this(new ArrayList<String>());
    }

    /** Stores a record as the game would find it. */
    Phone record(String name, byte data[]) throws Exception
    {
        // Creates the store if it is absent; each call adds one more record.
        RecordStore store = RecordStore.openRecordStore(name, true);
        store.addRecord(data, 0, data.length);
        store.closeRecordStore();
        return this;
    }

    /** Starts the game, or starts it again (the MIDlet running is destroyed first). */
    Phone start() throws Exception
    {
        emulator.initMIDlet(true);
        // The current MIDlet is read right after launch; keys and reflection use it until the next
        // start.
        midlet = MIDletBridge.getCurrentMIDlet();
        return this;
    }

    boolean running()
    {
        return MIDletBridge.getCurrentMIDlet() == midlet;
    }

    void hold(int key)
    {
        // A char such as '5' is passed as its MIDP key code, KEY_NUM5.
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
    }

    void release(int key)
    {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
    }

    Phone press(int... keys)
    {
        // Each key is pressed and released before the next one, and nothing waits for the game to
        // handle it.
        for(int key : keys)
        {
            hold(key);
            release(key);
        }
        return this;
    }

    /** Waits, with a generous bound, until the condition holds. */
    Phone until(String what, Callable<Boolean> condition) throws Exception
    {
        // Polls every 5 ms for up to 30 s; a timeout fails the test with the game's state and
        // panel, and an exception from the condition ends the wait.
        long end = System.currentTimeMillis() + 30000;
        while(!condition.call())
        {
            if(System.currentTimeMillis() > end)
                fail("timed out waiting for " + what + " (state " + get("DCCarnival", "state") + ", panel " + get("DCCarnival", "activePanel") + ")");
            Thread.sleep(5);
        }
        return this;
    }

    Class<?> type(String name) throws Exception
    {
        // Loading through the MIDlet's loader gives the classes of the current start, whose
        // statics are fresh, not those of an earlier start.
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    /** A static field of the game's class. */
    Object get(String type, String name) throws Exception
    {
        Field field = type(type).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    int number(String type, String name) throws Exception
    {
        return ((Number)get(type, name)).intValue();
    }

    /** A field of an object of the game's. */
    static Object field(Object of, String name) throws Exception
    {
        Field field = of.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(of);
    }

    /** A static method of the game's class, found by name and the arguments it takes. */
    Object call(String type, String name, Object... args) throws Exception
    {
        // Methods of the same arity are tried in turn; invoke's IllegalArgumentException for
        // arguments of the wrong types moves on to the next one, and when none fits
        // NoSuchMethodException is thrown.
        for(Method method : type(type).getDeclaredMethods())
            if(method.getName().equals(name) && method.getParameterTypes().length == args.length)
                try
                {
                    method.setAccessible(true);
                    return method.invoke(null, args);
                }
                catch(IllegalArgumentException otherOverload) { }
        throw new NoSuchMethodException(name);
    }

    String text(int id) throws Exception
    {
        return (String)call("MainCanvas", "text", id);
    }

    int state() throws Exception
    {
        return number("DCCarnival", "state");
    }

    int panel() throws Exception
    {
        return number("DCCarnival", "activePanel");
    }

    /** The soft key's label on side 0 (left) or 1 (right). */
    String softKey(int side) throws Exception
    {
        return ((String[])get("MainCanvas", "sideLabel"))[side];
    }

    /** The texts of the rows of the panel shown, "" for a row never set. */
    List<String> rows() throws Exception
    {
        Object panel = ((Object[])get("DCCarnival", "panels"))[panel()];
        String texts[] = (String[])field(panel, "rowText");
        int kinds[] = (int[])field(panel, "rowKind");
        List<String> rows = new ArrayList<String>();
        for(int r = 0; r < texts.length; r++)
            rows.add(kinds[r] == -1 ? "" : String.valueOf(texts[r]));
        return rows;
    }

    /** Whether the panel shows (states 0, 12, 13 and 17 show panels), no other screen being on its way. */
    boolean shows(int panel) throws Exception
    {
        // Requiring both to be -1 keeps a key sent right after menu from landing on a screen that
        // is about to be replaced.
        return Arrays.asList(0, 12, 13, 17).contains(state()) && panel() == panel && get("DCCarnival", "nextPanel").equals(-1)
            && get("DCCarnival", "pendingState").equals(-1);
    }

    Phone menu(final int panel) throws Exception
    {
        return until("panel " + panel, () -> shows(panel));
    }

    /** From the start (the language list where there is one, English), with sound off, to the main menu. */
    Phone toMainMenu() throws Exception
    {
        until("the language list or the sound prompt", () -> shows(0) || shows(1));
        if(shows(0))
            press(LEFT_SOFT);
        menu(1).press(RIGHT_SOFT);
        // States 1 and 2 are each waited for before '5' is pressed, so the key reaches them.
        until("the splash", () -> state() == 1).press('5');
        until("the intro", () -> state() == 2).press('5');
        return menu(2);
    }

    /** From the main menu to the game on that row of the game list, until its state runs. */
    Phone play(int row, final int state) throws Exception
    {
        return choose(1).menu(21).choose(row).until("the game", () -> state() == state);
    }

    boolean overlay() throws Exception
    {
        return (Boolean)get("DCCarnival", "overlayShown");
    }

    /** Waits for the message text id over the screen. */
    Phone message(final int id) throws Exception
    {
        // Messages use panel 19, whose row 1 holds the text; overlayShown tells whether the
        // message is drawn.
        final Object panel = ((Object[])get("DCCarnival", "panels"))[19];
        return until("message " + id, () -> overlay() && text(id).equals(((String[])field(panel, "rowText"))[1]));
    }

    /** Waits for the message text id over the screen, and closes it with '5'. */
    Phone dismiss(final int id) throws Exception
    {
        final Object panel = ((Object[])get("DCCarnival", "panels"))[19];
        message(id).press('5');
        // A different text also counts as closed, so a second message queued behind this one can
        // be dismissed next.
        return until("the message to close", () -> !overlay() || !text(id).equals(((String[])field(panel, "rowText"))[1]));
    }

    /** From the main menu, types the cheat code on the About page, closes its message and goes back. */
    Phone cheat() throws Exception
    {
        // Row 7 opens the About page, panel 10, where the keys are typed; message 72 follows the
        // code, and '5' leaves the page.
        choose(7).menu(10).press('4', '2', '3', '2', '7', '3', '2', '6').dismiss(72);
        return press('5').menu(2);
    }

    /** Chooses the menu item on the row given, from the first item. */
    Phone choose(int row) throws Exception
    {
        final Object panel = ((Object[])get("DCCarnival", "panels"))[panel()];
        // At most 20 moves are made; if the row is still not reached, '5' then selects whichever
        // row is current.
        for(int n = 0; n < 20; n++)
        {
            final int selected = ((Number)field(panel, "selectedRow")).intValue();
            if(selected == row)
                break;
            // '8' moves the selection down and '2' moves it up; each move is waited for so the
            // next comparison reads the game's new row.
            press(selected < row ? '8' : '2');
            until("the selection to move", () -> ((Number)field(panel, "selectedRow")).intValue() != selected);
        }
        return press('5');
    }
}
