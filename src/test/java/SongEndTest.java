/*
 * Plays the whole chart by autoplay until state 8, where the results show, then checks each note's
 * tally, the drain of leftover energy into bonus points and the time the results stay up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A whole song played note by note: results with energy and bonus. */
public class SongEndTest
{
    @Test
    public void playedSongTurnsTheEnergyLeftIntoBonusPoints() throws Exception
    {
        Game game = Game.play();
        game.autoplay(true);
        game.waitForState(8, 300000);
        long results = System.currentTimeMillis();
        game.stopPlaying();
        int[] end = game.stable("correctCount", "missCount", "energyResult", "score", "bonusMultiplier");
        // Every one of the chart's 447 notes must count as either correct or missed.
        assertEquals(447, end[0] + end[1]);
        assertTrue("energy left " + end[2], end[2] > 0);

        // After 4 s each point of energy left becomes 375 x bonus multiplier points.
        Game.waitFor("the energy is drained", 12000, () -> game.i("energy") == 0);
        assertTrue(System.currentTimeMillis() - results > 3900);
        int bonus = game.i("bonusPoints");
        assertEquals(end[2] * 375 * end[4], bonus);
        assertEquals(end[3] + bonus, game.i("score"));

        Game.waitFor("the results end", 12000, () -> game.state() != 8);
        // State 8 must hold at least 8.9 s after it was first seen.
        assertTrue(System.currentTimeMillis() - results >= 8900);
        game.waitForState(10, 5000);
        // By state 10 the final score, bonus included, has become the high score.
        assertEquals(game.i("score"), game.i("hiScore"));
        game.exit();
    }
}
