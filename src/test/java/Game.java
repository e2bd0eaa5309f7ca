import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.log.Logger;

/**
 * Starts the game in MicroEmulator headless, in this JVM, as the host starts it, and reaches its
 * GameScreen through the host. GameScreen lives in the emulator's MIDlet class loader, so its
 * handlers and private fields are reached by reflection.
 */
final class Game
{
    /** Every line the host logged, the game's own output included. */
    static final List<String> log = new ArrayList<>();

    static
    {
        // The host's log carries the game's own output. logged() searches these lines.
        Logger.addAppender(event ->
        {
            // Host threads append while tests read, so both sides lock the list.
            synchronized (log)
            {
                log.add(event.getMessage());
            }
        });
    }

    final MIDlet midlet;
    final Canvas screen;
    final Class<?> type;

    private Game(MIDlet midlet, Canvas screen)
    {
        this.midlet = midlet;
        this.screen = screen;
        this.type = screen.getClass();
    }

    /** Starts a MIDlet suite (a jar) or the MIDlet class and waits for its GameScreen. */
    static Game start(String... args) throws Exception
    {
        // The MIDlet from an earlier start, if any. The wait below only accepts a different one.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        List<String> all = new ArrayList<>();
        all.add("--rms");
        // A memory record store by default keeps saved scores apart between tests. HiScoreTest
        // sets "file" to keep them on disk.
        all.add(System.getProperty("test.rms", "memory"));
        for (String a : args)
        {
            all.add(a);
        }
        Headless.main(all.toArray(new String[0]));
        waitFor("the GameScreen shows", 20000, () ->
        {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            // Compared by name because GameScreen comes from the emulator's class loader, not the
            // test's.
            return m != null && m != before && current(m) != null
                    && current(m).getClass().getName().equals("GameScreen");
        });
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        return new Game(m, (Canvas)current(m));
    }

    /** Starts the game from the compiled classes and resources and waits for play. */
    static Game play() throws Exception
    {
        Game game = start("PirateDiamonds");
        // The state is 3 from the start: the chart and the end of loading tell that play began.
        waitFor("loading ends", 20000, () -> game.get("songData") != null && !(Boolean)game.get("loading"));
        assertEquals(3, game.state());
        return game;
    }

    private static Object current(MIDlet m)
    {
        try
        {
            // Throws before the MIDlet has a display. Null then means not ready, and the wait
            // keeps polling.
            return MIDletBridge.getMIDletAccess(m).getDisplayAccess().getCurrent();
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    static void waitFor(String what, long millis, BooleanSupplier condition) throws InterruptedException
    {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean())
        {
            // Fails with the awaited condition's name instead of hanging. It polls every 2 ms.
            assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
            Thread.sleep(2);
        }
    }

    void waitForState(int state, long millis) throws InterruptedException
    {
        waitFor("state " + state, millis, () -> state() == state);
    }

    int state()
    {
        return (Integer)get("gameState");
    }

    int i(String name)
    {
        return (Integer)get(name);
    }

    /** Whether the MIDlet has ended: the host has gone back to its launcher. */
    boolean ended()
    {
        // The host's current MIDlet differs from the one started once it has ended.
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    /** The last line the host logged that holds the text, or null. */
    static String logged(String text)
    {
        synchronized (log)
        {
            // Searches newest first, so a repeated line returns its latest copy.
            for (int n = log.size() - 1; n >= 0; n--)
            {
                if (log.get(n) != null && log.get(n).contains(text))
                {
                    return log.get(n);
                }
            }
        }
        return null;
    }

    private Field field(String name) throws NoSuchFieldException
    {
        Field f = type.getDeclaredField(name);
        // GameScreen's fields are private, so access must be opened on each lookup.
        f.setAccessible(true);
        return f;
    }

    Object get(String name)
    {
        try
        {
            return field(name).get(screen);
        }
        catch (ReflectiveOperationException ex)
        {
            // A renamed or missing field fails the test as an assertion.
            throw new AssertionError(ex);
        }
    }

    void set(String name, Object value)
    {
        try
        {
            field(name).set(screen, value);
        }
        catch (ReflectiveOperationException ex)
        {
            throw new AssertionError(ex);
        }
    }

    /** The head of the message queue, or null. */
    String message()
    {
        // Index 0 is the head. Newer messages go in front of older ones.
        Object head = ((Object[])get("messageQueue"))[0];
        return head == null ? null : head.toString();
    }

    /** Calls one of GameScreen's public handlers. */
    void call(String handler, int... values)
    {
        try
        {
            Class<?>[] types = new Class<?>[values.length];
            Object[] args = new Object[values.length];
            for (int n = 0; n < values.length; n++)
            {
                // Every handler argument is an int, so each value is boxed and matched as
                // int.class.
                types[n] = int.class;
                args[n] = values[n];
            }
            // getMethod finds public methods only, those inherited from Canvas included.
            Method m = type.getMethod(handler, types);
            m.invoke(screen, args);
        }
        catch (ReflectiveOperationException ex)
        {
            throw new AssertionError(ex);
        }
    }

    /** Presses and releases a key. */
    void key(int code)
    {
        call("keyPressed", code);
        call("keyReleased", code);
    }

    /** The key code of a game action (Canvas.LEFT, FIRE, ...) on this device. */
    int action(int gameAction)
    {
        return screen.getKeyCode(gameAction);
    }

    /** Values of int fields read twice alike, so no frame changed them between the reads. */
    int[] stable(String... names) throws InterruptedException
    {
        while (true)
        {
            int[] a = read(names);
            Thread.sleep(1);
            // The 1 ms pause lets a frame run between the two reads. It loops until they match.
            if (java.util.Arrays.equals(a, read(names)))
            {
                return a;
            }
        }
    }

    private int[] read(String... names)
    {
        int[] values = new int[names.length];
        for (int n = 0; n < names.length; n++)
        {
            values[n] = i(names[n]);
        }
        return values;
    }

    private volatile Thread player;

    /**
     * Steers each falling note, as a player reading its colour would: to its own side, or to
     * the other one. Colour 0 leaves left, which the player sends by standing right.
     */
    void autoplay(boolean toItsSide) throws InterruptedException
    {
        stopPlaying();
        // The arrays are fetched once and read live by the loop, which relies on the game keeping
        // these same arrays.
        int[] state = (int[])get("objectState");
        int[] y = (int[])get("objectY");
        int[] colour = (int[])get("objectColor");
        Thread t = new Thread(() ->
        {
            // Runs until stopPlaying clears player, or a newer autoplay replaces it.
            while (player == Thread.currentThread())
            {
                int next = -1;
                for (int n = 0; n < state.length; n++)
                {
                    // State 1 is a falling note. The lowest one (largest y) is steered first.
                    if (state[n] == 1 && (next < 0 || y[n] > y[next]))
                    {
                        next = n;
                    }
                }
                if (next >= 0)
                {
                    // Example: colour 0 with toItsSide stands right, while colour 1 stands left.
                    // With !toItsSide the sides swap.
                    boolean standRight = (colour[next] == 0) == toItsSide;
                    if ((Boolean)get("playerOnRight") != standRight)
                    {
                        // KEY_NUM4 puts the player on the right and KEY_NUM6 on the left, as
                        // PlayTest checks.
                        key(standRight ? Canvas.KEY_NUM4 : Canvas.KEY_NUM6);
                    }
                }
                try
                {
                    Thread.sleep(1);
                }
                catch (InterruptedException ex)
                {
                    return;
                }
            }
        });
        // A daemon so a player left over from a failed test cannot keep the JVM running.
        t.setDaemon(true);
        // Set before start, so the new thread's loop condition holds from its first check.
        player = t;
        t.start();
    }

    void stopPlaying() throws InterruptedException
    {
        Thread t = player;
        // Clearing player ends the loop. The join means no key arrives after this returns.
        player = null;
        if (t != null)
        {
            t.join();
        }
    }

    /** Loses the game quickly: one miss empties the energy. */
    void lose() throws InterruptedException
    {
        set("energy", 3);
        // A miss takes 3 energy, so starting at 3 one miss empties it.
        autoplay(false);
        // State 8 follows the lost game, showing the results.
        waitForState(8, 20000);
        stopPlaying();
    }

    /** Plays until the menu: lost game, results, ad. */
    void toMenu() throws InterruptedException
    {
        lose();
        waitForState(10, 20000);
    }

    void exit() throws InterruptedException
    {
        stopPlaying();
        if (!ended())
        {
            // Key code -6 ends the MIDlet from play and the menu, as MenuTest shows.
            call("keyPressed", -6);
            awaitEnd();
        }
    }

    void awaitEnd() throws InterruptedException
    {
        waitFor("the MIDlet ends", 10000, this::ended);
    }
}
