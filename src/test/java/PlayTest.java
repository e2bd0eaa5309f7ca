/*
 * Exercises GameScreen while a song plays: the parsed chart and starting values, scoring and
 * misses under the autoplay helper, every key and touch zone that moves the player, the special
 * notes, the music and vibration toggles with their message queue, and a screen resize. Tests read
 * and write GameScreen's private fields through Game, and some retype a falling note in the shared
 * arrays to force an outcome. Each test starts its own game and GameTest ends it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Play: start, keys, touch, specials, in-play options and a screen size change. */
public class PlayTest extends GameTest
{
    @Test
    public void startsFromTheMidletAndPlaysTheChart() throws Exception
    {
        game = Game.play();
        // The SongData the game filled is the one in GameScreen's class loader, so it is looked up
        // there rather than on the test classpath.
        Class<?> song = game.type.getClassLoader().loadClass("SongData");
        assertEquals(447, song.getField("noteCount").getInt(null));
        assertEquals(447, game.i("totalNotes"));
        // With no saved hi-score the text shows zero in seven digits.
        assertEquals("HI 0000000", game.get("hiScoreText").toString());
        assertEquals(100, game.i("energy"));
        Game.waitFor("notes spawn", 10000, () -> game.i("spawnCount") > 3);
    }

    @Test
    public void keysSteerNotesScoreAndMiss() throws Exception
    {
        game = Game.play();
        game.autoplay(true);
        Game.waitFor("five notes caught", 20000, () -> game.i("correctCount") >= 5);
        // Steering every note to the wrong side forces the first miss.
        game.autoplay(false);
        Game.waitFor("a miss", 10000, () -> game.i("missCount") >= 1);
        // All five values come from one snapshot read twice alike, so they belong to the same
        // frame.
        int[] v = game.stable("correctCount", "missCount", "score", "multiplier", "energy");
        game.stopPlaying();
        int caught = v[0];
        // Each caught note scores multiplier x bonus (1), then the multiplier rises by one.
        assertEquals(1, v[1]);
        // The multipliers run 1, 2, ..., n, so the score is their sum; 5 caught notes give 1 + 2 +
        // 3 + 4 + 5 = 15.
        assertEquals(caught * (caught + 1) / 2, v[2]);
        int before = caught + 1;
        // A miss takes a quarter of the multiplier (at least 1) and 3 energy.
        assertEquals(before - Math.max(1, before >> 2), v[3]);
        // One miss from the starting energy of 100 leaves 97.
        assertEquals(97, v[4]);

        // The left column, star and the LEFT and DOWN actions put the player on the right; the
        // right column with RIGHT and UP put it on the left; the middle column, 0 and FIRE flip
        // it.
        int[] right = {Canvas.KEY_NUM1, Canvas.KEY_NUM4, Canvas.KEY_NUM7, Canvas.KEY_STAR,
            game.action(Canvas.LEFT), game.action(Canvas.DOWN)};
        int[] left = {Canvas.KEY_NUM3, Canvas.KEY_NUM6, Canvas.KEY_NUM9,
            game.action(Canvas.RIGHT), game.action(Canvas.UP)};
        int[] toggle = {Canvas.KEY_NUM2, Canvas.KEY_NUM5, Canvas.KEY_NUM8, Canvas.KEY_NUM0,
            game.action(Canvas.FIRE)};
        for (int code : right)
        {
            // Each key starts from the other side, so a key that did nothing fails.
            game.set("playerOnRight", false);
            game.key(code);
            assertTrue("key " + code, (Boolean)game.get("playerOnRight"));
        }
        for (int code : left)
        {
            game.set("playerOnRight", true);
            game.key(code);
            assertFalse("key " + code, (Boolean)game.get("playerOnRight"));
        }
        for (int code : toggle)
        {
            boolean side = (Boolean)game.get("playerOnRight");
            game.key(code);
            assertEquals("key " + code, !side, game.get("playerOnRight"));
        }
        // None of these keys leaves play.
        assertEquals(3, game.state());
    }

    @Test
    public void touchSetsAndTogglesTheSide() throws Exception
    {
        game = Game.play();
        int width = game.i("screenWidth");
        int edge = game.i("edgeZone");
        int cell = game.i("cellSize");
        int row = game.i("buttonRowY");
        // Touch points come from the screen's own layout fields, so they fit any screen size; y is
        // the middle of the button row.
        int y = row + cell / 2;

        // A press in the left edge zone puts the player on the right, offsets the left arrow by
        // one cell and starts the side arrows' timer above 6000.
        game.call("pointerPressed", edge / 2, y);
        assertTrue((Boolean)game.get("playerOnRight"));
        assertEquals(cell, game.i("leftArrowOffset"));
        assertTrue(game.i("sideArrowsTimer") > 6000);
        game.call("pointerReleased", edge / 2, y);
        // Release puts the arrow back at offset 0.
        assertEquals(0, game.i("leftArrowOffset"));

        // The right third shows the right button pressed; the centre button stays released.
        game.call("pointerPressed", width - edge / 2, y);
        assertFalse((Boolean)game.get("playerOnRight"));
        assertEquals(game.i("quintCell"), game.i("rightArrowOffset"));
        assertEquals(game.i("doubleCell"), game.i("centerArrowOffset"));
        game.call("pointerReleased", width - edge / 2, y);

        // Zeroing the centre timer first makes the check below prove that this press restarted it.
        game.set("centerArrowTimer", 0);
        // A press in the middle flips the side, here from left to right.
        game.call("pointerPressed", width / 2, y);
        assertTrue((Boolean)game.get("playerOnRight"));
        assertEquals(game.i("tripleCell"), game.i("centerArrowOffset"));
        assertTrue(game.i("centerArrowTimer") > 6000);
        game.call("pointerReleased", width / 2, y);

        game.call("pointerDragged", width - 1, y);
        assertFalse((Boolean)game.get("playerOnRight"));
        // A drag only sets a side in the edge zones; in the middle it leaves the side unchanged,
        // unlike a press there.
        game.call("pointerDragged", width / 2, y);
        assertFalse((Boolean)game.get("playerOnRight"));
        game.call("pointerDragged", 0, y);
        assertTrue((Boolean)game.get("playerOnRight"));

        // A tap on the button row leaves it; a tap off the row moves it there.
        assertEquals(row, game.i("buttonRowY"));
        game.call("pointerPressed", width / 2, cell * 3);
        // The row moves so it is centred on the touch: a press at cell * 3 gives a row top of cell
        // * 3 - cell / 2.
        assertEquals(cell * 3 - cell / 2, game.i("buttonRowY"));
    }

    @Test
    public void specialsComeEvery45NotesAndTakeEffect() throws Exception
    {
        game = Game.play();
        int[] type = (int[])game.get("objectType");
        int[] state = (int[])game.get("objectState");
        int points = game.i("pointsType");
        game.autoplay(true);

        // A falling note whose type is pointsType or above is a special; the helper returns the
        // first such slot it sees.
        int slot = waitForSpecial(type, state, points);
        int resolved = game.i("correctCount") + game.i("missCount");
        // 45 to 59 resolved notes when the first special appears allows for notes still falling as
        // it spawns.
        assertTrue("special after " + resolved, resolved >= 45 && resolved < 60);
        // No miss since the start: the special is a bonus step.
        assertEquals(game.i("bonusType"), type[slot]);
        // Catching the bonus lifts bonusMultiplier to 2 and queues its message at the head.
        Game.waitFor("the bonus is caught", 10000, () -> game.i("bonusMultiplier") == 2);
        assertEquals("BONUS *2!", game.message());

        // The next special, made an energy gain while it falls, refills energy up to 100.
        slot = waitForSpecial(type, state, points);
        // Starting from 95, catching the retyped note must leave energy at exactly 100.
        game.set("energy", 95);
        type[slot] = game.i("energyGainType");
        Game.waitFor("the energy gain is caught", 10000, () -> "ENERGY GAIN!".equals(game.message()));
        assertEquals(100, game.i("energy"));
        assertEquals(3, game.state());
    }

    private int waitForSpecial(int[] type, int[] state, int points) throws Exception
    {
        // A one-element array lets the lambda hand the slot out, since locals it captures must be
        // effectively final.
        int[] slot = {-1};
        Game.waitFor("a special spawns", 30000, () ->
        {
            for (int n = 0; n < type.length; n++)
            {
                if (state[n] == 1 && type[n] >= points)
                {
                    slot[0] = n;
                    return true;
                }
            }
            return false;
        });
        return slot[0];
    }

    @Test
    public void poundTogglesMusicAndSoftKeyVibration() throws Exception
    {
        game = Game.play();
        // Pound switches the music volume between 0 and 100, key -7 flips vibration, and each
        // toggle queues its message at the head.
        game.key(Canvas.KEY_POUND);
        assertEquals(0, game.i("musicVolume"));
        assertEquals("MUSIC OFF", game.message());
        game.key(Canvas.KEY_POUND);
        assertEquals(100, game.i("musicVolume"));
        assertEquals("MUSIC ON", game.message());
        game.key(-7);
        assertFalse((Boolean)game.get("vibrateEnabled"));
        assertEquals("VIBRATE OFF", game.message());
        game.key(-7);
        assertTrue((Boolean)game.get("vibrateEnabled"));
        assertEquals("VIBRATE ON", game.message());

        // Newer messages queue in front of the ones still shown.
        Object[] queue = (Object[])game.get("messageQueue");
        // Four toggles gave four messages, the newest at index 0 and the oldest at index 3.
        assertEquals(4, game.i("messageCount"));
        assertEquals("VIBRATE OFF", String.valueOf(queue[1]));
        assertEquals("MUSIC ON", String.valueOf(queue[2]));
        assertEquals("MUSIC OFF", String.valueOf(queue[3]));

        // A full queue drops its oldest message, and its head still times out in play.
        for (int n = 0; n < 20; n++)
        {
            // Twenty more presses overflow the queue; an even count from music on ends on MUSIC ON
            // at the head.
            game.key(Canvas.KEY_POUND);
        }
        assertEquals("MUSIC ON", game.message());
        int full = game.i("messageCount");
        // The head still expires during play, so the count drops below the full size while the
        // state stays 3.
        Game.waitFor("the head times out", 5000, () -> game.i("messageCount") < full);
        assertEquals(3, game.state());
    }

    @Test
    public void sizeChangeDuringPlayReloadsTheArt() throws Exception
    {
        game = Game.play();
        Object sprites = game.get("spriteSheet");
        // A resize during play loads the art again into a new sprite sheet; play then resumes,
        // loading clears and notes spawn again.
        game.call("sizeChanged", 240, 320);
        Game.waitFor("the art reloads", 10000, () -> game.get("spriteSheet") != null && game.get("spriteSheet") != sprites);
        game.waitForState(3, 10000);
        Game.waitFor("loading ends", 10000, () -> !(Boolean)game.get("loading"));
        assertNotSame(sprites, game.get("spriteSheet"));
        Game.waitFor("notes spawn", 10000, () -> game.i("spawnCount") > 0);
    }
}
