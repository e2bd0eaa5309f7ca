/*
 * Builds a MIDlet suite jar from the compiled classes with one art file left out, starts it in the
 * headless host and checks that GameScreen reaches its error screen and quits on a key. The
 * manifest carries the MIDlet attributes the host reads, and every other regular file goes into
 * the jar under a slash-separated path.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.junit.Test;

/** A suite that lacks one art file shows the unknown-error screen. */
public class ErrorScreenTest
{
    @Test
    public void missingArtShowsTheErrorScreenAndAnyKeyQuits() throws Exception
    {
        // The directory SongData was loaded from is the root of the compiled classes and resources
        // copied below.
        Path classes = new File(SongData.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toPath();
        File jar = File.createTempFile("broken", ".jar");
        Manifest manifest = new Manifest();
        Attributes main = manifest.getMainAttributes();
        main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        main.putValue("MIDlet-1", "PirateDiamonds,,PirateDiamonds");
        main.putValue("MIDlet-Name", "PirateDiamonds");
        main.putValue("MIDlet-Vendor", "test");
        main.putValue("MIDlet-Version", "1.0.0");
        main.putValue("MicroEdition-Profile", "MIDP-2.0");
        main.putValue("MicroEdition-Configuration", "CLDC-1.1");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest);
             Stream<Path> files = Files.walk(classes))
        {
            for (Path f : (Iterable<Path>)files.filter(Files::isRegularFile)::iterator)
            {
                String name = classes.relativize(f).toString().replace(File.separatorChar, '/');
                // Leaving out only this entry makes the art load fail while the code and song
                // still load.
                if (!name.equals("800/sprites.png"))
                {
                    out.putNextEntry(new JarEntry(name));
                    out.write(Files.readAllBytes(f));
                }
            }
        }

        Game game = Game.start(jar.getPath());
        // State 7 is where the failed load leads; errorState 1 and a non-empty message are read
        // from it.
        game.waitForState(7, 20000);
        assertEquals(1, game.i("errorState"));
        assertTrue(game.get("errorMessage").toString().length() > 0);
        // Key code 53 is the digit 5; awaitEnd then waits until the host has left the MIDlet.
        game.call("keyPressed", 53);
        game.awaitEnd();
    }
}
