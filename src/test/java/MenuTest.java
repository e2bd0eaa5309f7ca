/*
 * Drives GameScreen through the end of a game and the menu after it: how long the results show,
 * the share request, replay by key and by tap, the exit routes, and hiding and showing the screen.
 * Each test starts its own game through Game.play and GameTest ends it afterwards. Menu rows are
 * hit by tapping half a cell below y = cell * 4, cell * 5 and cell * 6.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Results, the menu, the exit keys and interruptions. */
public class MenuTest extends GameTest
{
    private static final String SHARE = "MIDlet requests that the device handle the following URL: "
            + "http://www.facebook.com/sharer.php?u=http://www.gamesite.example/?";
    /**
     * The digits in order of value, used below to read the share code most significant digit
     * first.
     */
    private static final String BASE = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    @Test
    public void leftAloneTheGameLosesShowsResultsThenTheAdAndTheMenu() throws Exception
    {
        game = Game.play();
        // With no input every note is missed until energy runs out, which state 8, the results,
        // shows.
        game.waitForState(8, 90000);
        long results = System.currentTimeMillis();
        assertEquals(0, game.i("energy"));
        // 447 is the chart's note count, so the game must be lost before every note has resolved.
        assertTrue(game.i("correctCount") + game.i("missCount") < 447);
        Game.waitFor("the results end", 10000, () -> game.state() != 8);
        long shown = System.currentTimeMillis() - results;
        // The results stay about five seconds; the window allows for the host's timing.
        assertTrue("results shown " + shown + " ms", shown >= 4900 && shown < 7000);
        game.waitForState(10, 5000);
        assertNotNull(Game.logged("AdLauncher stand-in: ad spot YOUR_AD_SPOT_ID"));
    }

    @Test
    public void menuReplaysSharesAndExits() throws Exception
    {
        game = Game.play();
        game.autoplay(true);
        Game.waitFor("a few notes caught", 20000, () -> game.i("correctCount") >= 4);
        // The newest falling note, made a slow-down, is caught: notes then spawn earlier.
        int[] type = (int[])game.get("objectType");
        int[] state = (int[])game.get("objectState");
        int[] y = (int[])game.get("objectY");
        int newest = -1;
        for (int n = 0; n < state.length; n++)
        {
            // The smallest y is highest on screen, so this picks the falling note farthest from
            // being caught, leaving time to retype it.
            if (state[n] == 1 && (newest < 0 || y[n] < y[newest]))
            {
                newest = n;
            }
        }
        // Retyping the note in place while autoplay steers it makes its catch a slow-down; the
        // message and a positive tempoPenalty show it took effect.
        type[newest] = game.i("slowDownType");
        Game.waitFor("the slow-down is caught", 10000, () -> "SLOW DOWN".equals(game.message()));
        assertTrue(game.i("tempoPenalty") > 0);
        game.toMenu();

        // 2 shares the score: a base-62 code of score, total, correct count and locale.
        game.key(Canvas.KEY_NUM2);
        Game.waitFor("the share request", 5000, () -> Game.logged(SHARE) != null);
        String line = Game.logged(SHARE);
        long code = 0;
        for (char c : line.substring(line.lastIndexOf('?') + 1).trim().toCharArray())
        {
            // Each character's place in BASE is its digit value; for the text 1A this gives 1 * 62
            // + 10 = 72.
            code = code * 62 + BASE.indexOf(c);
        }
        int total = game.i("correctCount") + game.i("missCount");
        // Dropping the last digit leaves the score text followed by total and correct count, three
        // digits each modulo 1000; for score text 42, 10 notes and 7 correct the expected number
        // is 42010007.
        String expected = game.get("scoreText").toString() + String.format("%03d%03d", total % 1000, game.i("correctCount") % 1000);
        assertEquals(Long.parseLong(expected), code / 10);
        assertTrue(game.i("score") > 0);

        // The same from a tap on the second row.
        synchronized (Game.log)
        {
            // Clearing the log makes the wait below see only a request made by the tap, which must
            // match the key's line exactly.
            Game.log.clear();
        }
        int cell = game.i("cellSize");
        game.call("pointerPressed", 10, cell * 5 + cell / 2);
        Game.waitFor("the share request", 5000, () -> line.equals(Game.logged(SHARE)));

        // 5 plays the song again with the art kept.
        Object sprites = game.get("spriteSheet");
        game.key(Canvas.KEY_NUM5);
        Game.waitFor("play again", 10000, () -> game.state() == 3 && game.i("score") == 0);
        // assertSame shows the replay reuses the sprite sheet object instead of loading the art
        // again.
        assertSame(sprites, game.get("spriteSheet"));
        // The new game's notes spawn on the chart's ticks again.
        Game.waitFor("loading ends", 10000, () -> !(Boolean)game.get("loading"));
        // The slow-down's penalty does not carry into the new game.
        assertEquals(0, game.i("tempoPenalty"));

        // A tap on the first row does the same.
        game.toMenu();
        game.call("pointerPressed", 10, cell * 4 + cell / 2);
        game.waitForState(3, 10000);

        // 0 ends the MIDlet.
        game.toMenu();
        game.key(Canvas.KEY_NUM0);
        game.awaitEnd();
    }

    @Test
    public void tapOnTheThirdMenuRowExits() throws Exception
    {
        game = Game.play();
        game.toMenu();
        int cell = game.i("cellSize");
        game.call("pointerPressed", 10, cell * 6 + cell / 2);
        game.awaitEnd();
    }

    @Test
    public void softKeyExitsDuringPlay() throws Exception
    {
        game = Game.play();
        game.call("keyPressed", -6);
        game.awaitEnd();
        // Leaving during play also drops the music player and stops the run loop.
        assertNull(game.get("musicPlayer"));
        assertFalse((Boolean)game.get("running"));
    }

    @Test
    public void hideAtTheMenuParksAndShowReturns() throws Exception
    {
        game = Game.play();
        game.toMenu();
        hide();
        // A hide at the menu parks the game in state 9; showNotify returns it to the menu, state
        // 10.
        assertEquals(9, game.state());
        game.call("showNotify");
        game.waitForState(10, 5000);

        hide();
        assertEquals(9, game.state());
        // A tap while parked also brings the menu back, and the MIDlet keeps running.
        game.call("pointerPressed", 10, 10);
        game.waitForState(10, 5000);
        assertFalse(game.ended());
    }

    /** Hides the screen as the host does; at the menu this waits on the run loop. */
    private void hide() throws InterruptedException
    {
        // hideNotify runs on its own thread because at the menu it blocks; the join's timeout
        // turns a hang into a failure instead of a stalled suite.
        Thread hide = new Thread(() -> game.call("hideNotify"));
        hide.setDaemon(true);
        hide.start();
        hide.join(10000);
        assertFalse("hideNotify returns", hide.isAlive());
    }

    @Test
    public void hideDuringPlayEndsTheMidlet() throws Exception
    {
        game = Game.play();
        // During play a hide ends the MIDlet instead of parking it.
        game.call("hideNotify");
        game.awaitEnd();
    }
}
