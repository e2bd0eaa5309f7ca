/*
 * Plays the game twice in one JVM with the file-backed record store, so the hi-score saved when
 * the first game is lost must be read back by the second start. The second game then beats that
 * score and checks that the hi-score text follows the live score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The hi-score kept in the record store across two starts of the game. */
public class HiScoreTest
{
    @Test
    public void hiScoreIsSavedAtGameOverAndReadAtTheNextStart() throws Exception
    {
        File home = Files.createTempDirectory("home").toFile();
        // A fresh home directory keeps these records apart from other runs; the emulator's folder
        // under it is checked after the first exit.
        System.setProperty("user.home", home.getPath());
        System.setProperty("test.rms", "file");

        Game first = Game.play();
        first.autoplay(true);
        Game.waitFor("some points", 20000, () -> first.i("score") >= 3);
        first.lose();
        int score = first.i("score");
        assertEquals(score, first.i("hiScore"));
        first.exit();
        assertTrue(new File(home, ".microemulator").isDirectory());

        Game second = Game.play();
        assertEquals(String.format("HI %07d", score), second.get("hiScoreText").toString());

        // A live score that beats it shows in its place.
        second.autoplay(true);
        Game.waitFor("a better score", 20000, () -> second.i("score") > score);
        second.stopPlaying();
        // The score is read twice alike, so the text is compared against a score no frame is still
        // changing.
        int now = second.stable("score")[0];
        assertEquals(String.format("HI %07d", now), second.get("hiScoreText").toString());
        second.exit();
    }
}
