/*
 * Runs a falling-object rhythm game on a full-screen GameCanvas. One worker thread does the
 * loading, timing, simulation and drawing, while the UI callbacks only change shared static
 * fields. run calls initGame, which loads images, scales them to a cell size derived from the
 * screen, reads the saved hi score and starts the music. The loop then turns wall time into song
 * ticks, spawns an object when the tick count reaches the next note, moves objects one pixel per
 * msPerPixel milliseconds, settles score, energy and specials when an object passes a side target,
 * and redraws. Key and pointer handlers write playerOnRight, held flags and nextState, which the
 * loop adopts after each frame. showNotify starts the thread, hideNotify during play clears
 * running and waits for stopped, and quit releases the effect player and destroys the midlet.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.TempoControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener 
    {
    /**
     * The owning midlet, set by the constructor and used for vibration, the ad call,
     * platformRequest and destroyApp.
     */
    private static PirateDiamonds midlet = null;
    /**
     * Player for the song, and after a game over for the game-over tune; replaced by initGame and
     * onGameOver and released by stopMusic.
     */
    private static Player musicPlayer = null;
    /**
     * Tempo control of musicPlayer, fetched in initGame; setTempo does nothing while it is null.
     */
    private static TempoControl tempoControl = null;
    /**
     * exitKeyA and exitKeyB are raw key codes that stop the game from any state in keyPressed;
     * vibrateKey toggles vibration during play. Negative values lie outside the standard KEY_NUM
     * constants.
     */
    private static int exitKeyA = -11;
    private static int exitKeyB = -6;
    private static int vibrateKey = -7;
    /**
     * Extra codes for choosing a side in keyPressed, set to the numeric 4 and 6 keys.
     */
    private static int leftKey = KEY_NUM4;
    private static int rightKey = KEY_NUM6;
    /**
     * Folder name in every image resource path, so the value 800 set by the constructor loads
     * images from /800/.
     */
    private static int resolution;
    /**
     * Prefetched sound effect started by playPowerup when a special is caught; it is created once,
     * kept across restarts and closed by quit.
     */
    private static Player powerupPlayer = null;
    private static VolumeControl volumeControl = null;
    /**
     * 0 means muted, and the pound key switches between 0 and 100. Besides the volume, it decides
     * whether the powerup sound and the game-over tune play at all.
     */
    private static int musicVolume = 100;
    /**
     * Milliseconds the loop sleeps after each pass, which also leaves the UI thread time to
     * deliver key and pointer events.
     */
    private static int frameDelay = 4;
    /**
     * Text of the last caught exception. It is drawn only for errorState 1, but the music and
     * share steps also write it without stopping the game.
     */
    private String errorMessage = "";
    /**
     * When true, initGame requires a network connection, and the results screen passes through
     * state 1 to show an ad before the menu.
     */
    private boolean adsEnabled = true;
    /**
     * Time of the last state change. The results screen times the reveal of its lines and the
     * start of the energy conversion from it.
     */
    private static long lastChangeTime = 0;
    /**
     * 0 while loading succeeds. initGame sets 1 for an exception, 2 for running out of memory and
     * 4 when ads are on but the network check fails. Any nonzero value moves to state 7, ends the
     * loop and selects the error text.
     */
    private static int errorState = 0;
    /**
     * The seven special types are vertical pixel offsets of sprite rows, one cell apart, set in
     * initGame. Any objectType below pointsType is a regular object, which is how the scoring and
     * animation branches tell the two kinds apart.
     */
    private static int pointsType;
    private static int slowDownType;
    private static int allWhiteType;
    private static int autoRampType;
    private static int energyGainType;
    private static int energyGainSmallType;
    private static int bonusType;
    /**
     * Canvas size, read in initGame after switching to full screen.
     */
    private static int screenWidth = 0;
    private static int screenHeight = 0;
    /**
     * Left x of the centre column, where objects fall and the player stands.
     */
    private static int playerStartX = 0;
    /**
     * A third of the screen width. Pointer presses left of it or right of screenWidth - edgeZone
     * pick a side, and presses in the middle toggle it.
     */
    private static int edgeZone = 0;
    /**
     * Current state, volatile because the UI thread reads it in callbacks and hideNotify spins on
     * it. 3 plays, 8 shows results, 10 is the menu, 7 shows an error, 1 shows an ad, 4 restarts, 5
     * reloads images, and 9 is requested when the screen is hidden at the menu.
     */
    private static volatile int gameState = 0;
    /**
     * State requested by callbacks and game logic. The loop copies it into gameState at the end of
     * a pass, so a request takes effect only after the current frame is drawn.
     */
    private static int nextState = 0;
    /**
     * Canvas graphics obtained once in initGame and reused by every drawing method and by
     * flushGraphics.
     */
    private static Graphics graphics = null;
    /**
     * previousFrameTime and frameTime bound the last frame; frameTime carries the clock lead added
     * in run.
     */
    private static long previousFrameTime = 0;
    private static long frameTime = 0;
    /**
     * Wall-clock milliseconds between the last two frames. It is the single time step that every
     * timer and accumulator in the loop consumes.
     */
    private static int frameElapsed;
    /**
     * spriteSheet holds falling objects and specials. spriteSheet2 holds the player, targets, bar
     * frames, icons, arrows and menu buttons. Both are scaled by the same factor so their cells
     * match.
     */
    private static Image spriteSheet = null;
    private static Image spriteSheet2 = null;
    /**
     * Single-row font strip laid out in the order of the character string used by drawText;
     * glyphWidth and glyphHeight give one character after scaling.
     */
    private static Image fontImage = null;
    private static int glyphWidth = 0;
    private static int glyphHeight = 0;
    /**
     * TOP|LEFT, set in initGame and passed to every drawImage.
     */
    private static int anchor;
    /**
     * Background image and its top-left corner; backgroundY places the image's bottom on the
     * screen bottom.
     */
    private static Image backgroundImage = null;
    /**
     * Splash drawn behind the loading bar, scaled to the screen width.
     */
    private static Image splashImage = null;
    private static int backgroundX = 0;
    private static int backgroundY = 0;
    /**
     * Y below which a falling object turns to one side.
     */
    private static int hitLineY = 0;
    /**
     * Text rows: the score sits near the screen bottom, the hi score near the background top, and
     * the timer and messages at mid-screen.
     */
    private static int scoreRowY = 0;
    private static int hiScoreRowY = 0;
    private static int timerRowY = 0;
    private static int messageRowY = 0;
    private static int bottomRowY = 0;
    /**
     * X of the bonus icon box on the left and the event icon box on the right, inset from the
     * background or screen edge.
     */
    private static int leftButtonX = 0;
    private static int rightButtonX = 0;
    /**
     * Message text rises one pixel per scrollPeriod ms. initGame sets this to 2000 / cellSize, so
     * a message climbs one cell in about two seconds; a 16-pixel cell gives 125 ms per pixel.
     */
    private static int scrollPeriod = 0;
    private static int scrollAccum = 0;
    /**
     * Side of one sprite cell after scaling, kept even. The fields below are its fractions and
     * multiples, computed once so that drawing and layout use the same units.
     */
    private static int cellSize = 0;
    private static int halfCell = 0;
    private static int quarterCell = 0;
    private static int eighthCell = 0;
    private static int particleSize = 0;
    private static int threeHalfCell = 0;
    private static int doubleCell = 0;
    private static int tripleCell = 0;
    private static int quadCell = 0;
    private static int quintCell = 0;
    private static int fiveHalfCell = 0;
    private static int sixCell = 0;
    private static int sevenCell = 0;
    /**
     * Set to 7000 * cellSize * ticksPerBeat; run turns it into the fixed millisecond lead added to
     * frameTime.
     */
    private static int clockLead = 0;
    /**
     * leftBarX and rightBarX are the x positions of the progress and energy fills; barLeftX and
     * barRightX are the edges the bar frames are clipped to.
     */
    private static int leftBarX = 0;
    private static int rightBarX = 0;
    private static int barLeftX = 0;
    private static int barRightX = 0;
    /**
     * running keeps the loop going; stopRequested makes run call quit after the loop; stopped
     * tells hideNotify and the exit keys that the loop has ended.
     */
    private static boolean running = false;
    private static boolean stopRequested = false;
    private static boolean stopped = false;
    /**
     * Set at every 45th settled object once more than 10 spawns have passed since the last forced
     * special; the next spawn then becomes a special.
     */
    private static boolean forceSpecial = false;
    private static boolean vibrateEnabled =true;
    /**
     * Animation frames of a regular object, a multiple of 8 because the sheet holds 8 frames per
     * row.
     */
    private static int spriteFrameCount = 0;
    /**
     * Milliseconds of game time per pixel of movement, microsPerBeat / beatBase. The result is
     * that objects move two cells per beat at any tempo.
     */
    private static double msPerPixel = 0.0;
    /**
     * Milliseconds not yet spent on whole pixel steps, carried between frames so movement speed
     * does not depend on the frame rate.
     */
    private static double pixelRemainder = 0.0;
    private static double beatBase = 0.0;
    /**
     * Regular-object lane, 0, 1 or 2, taken in turn; it picks which group of sprite rows a new
     * regular object uses.
     */
    private static int nextLane = 0;
    /**
     * Spawns since the last forced special; it must exceed 10 before another special is forced.
     */
    private static int spawnCount = 0;
    /**
     * Type of the last forced special. The chooser swaps a repeat of slow down, auto ramp or all
     * white for the small energy gain.
     */
    private static int lastObjectType = 0;
    /**
     * Next slot in the 30-slot object ring; it wraps to 0 and reuses the slot whatever that slot's
     * state.
     */
    private static int spawnIndex = 0;
    /**
     * Parallel arrays over 30 object slots. objectColor is an x offset into spriteSheet, 0 or 8 *
     * cellSize, and it decides the correct side: 0 scores on the left, nonzero on the right.
     * objectType is a y offset selecting sprite rows.
     */
    private static int[] objectColor = new int[30];
    private static int[] objectType = new int[30];
    /**
     * Per-object animation: objectTimer gathers ms, and each objectPeriod ms the frame steps
     * forward, or backward when objectFlipped is set.
     */
    private static int[] objectPeriod = new int[30];
    private static int[] objectTimer = new int[30];
    private static boolean[] objectFlipped = new boolean[30];
    private static int[] objectFrame = new int[30];
    private static int[] objectX = new int[30];
    private static int[] objectY = new int[30];
    /**
     * 0 free, 1 falling, 2 moving left towards leftTargetX, 3 moving right towards rightTargetX.
     */
    private static int[] objectState = new int[30];
    /**
     * Side choice read when an object crosses hitLineY: true sends it into state 2, leftwards, and
     * false into state 3. It also picks the player's sprite row.
     */
    private static boolean playerOnRight = true;
    private static int playerX = 0;
    private static int playerY = 0;
    /**
     * Target cells two cells left and right of the column; an object settles once it passes its
     * target's x.
     */
    private static int leftTargetX = 0;
    private static int leftTargetY = 0;
    private static int rightTargetX = 0;
    private static int rightTargetY = 0;
    /**
     * Size the background is fitted to in initGame; it fixes scaleFactor and where the side bars
     * go.
     */
    private static int backgroundDrawH = 0;
    private static int backgroundDrawW = 0;
    /**
     * Song note data, loaded once and kept across restarts.
     */
    private static SongData songData = null;
    /**
     * playStartTime marks the music start. songStartTime is the base the song clock counts from,
     * and it moves to frameTime at each spawn.
     */
    private static long playStartTime = 0;
    private static long songStartTime = 0;
    /**
     * tempo rises by one every tempoIntervalMs ms of frames and falls by 15 on a slow down.
     * currentTempo copies it at each spawn, and the music and msPerPixel follow currentTempo.
     */
    private static int tempo = 0;
    private static int tempoIntervalMs = 0;
    private static int tempoAccum = 0;
    /**
     * correctCount and missCount count settled objects, and their sum reaching 447 ends the song.
     * totalNotes scales the progress bar.
     */
    private static int correctCount = 0;
    private static int missCount = 0;
    private static int totalNotes = 0;
    /**
     * Misses since the last special was settled; zero makes the next forced special a reward.
     */
    private static int missesSinceSpecial = 0;
    private static int score = 0;
    private static int hiScore = 0;
    /**
     * multiplier grows by one per correct object and loses a quarter, at least one, per miss.
     * bonusMultiplier runs from 1 to 8, is raised by bonus specials, and scales every award.
     */
    private static int multiplier;
    private static int bonusMultiplier;
    /**
     * energy runs from 0 to 100 and drops by 3 for each missed regular object. energyResult keeps
     * its value at song end. bonusPoints totals the end-of-song conversion, which energyAccum
     * paces against energyInterval ms.
     */
    private static int energy = 0;
    private static int energyResult = 0;
    private static int bonusPoints = 0;
    private static int energyAccum = 0;
    private static int energyInterval = 0;
    /**
     * Seven-digit score, and HI followed by seven digits, both rebuilt by updateScoreText.
     */
    private static StringBuffer scoreText = null;
    private static StringBuffer hiScoreText = null;
    /**
     * Message stack with slot 0 on screen. Only slot 0's timer counts down, and messageCount is at
     * most 19.
     */
    private static StringBuffer[] messageQueue = new StringBuffer[20];
    private static int[] messageTimers = new int[20];
    private static int messageCount = 0;
    /**
     * Ring of 200 particles allocated in initGame. A particle's life is both its alive flag and
     * its square side, and its colour index walks through particlePalette until it reaches the
     * end.
     */
    private static int[] particleX = null;
    private static int[] particleY = null;
    private static int[] particleLife = null;
    private static int[] particleColorIndex = null;
    /**
     * Particle colours in fade order; a particle dies when its index reaches the array length.
     */
    private static int[] particlePalette = new int[]{0xFFFFFF, 0xFFFF00, 0xCCCC00, 0xFFFFFF, 0xFFCC00, 0xCC9900, 0xCCCC00,
                                                     0x999900, 0x996600, 0xFFFF00, 0xCCCC00, 0x999900, 0x777700};
    /**
     * Next particle slot; the ring overwrites the oldest particle.
     */
    private static int particleIndex = 0;
    private static int pixelStep = 0;
    /**
     * Fixed table read backwards by randomInt and mixed with the clock.
     */
    private static final int[] randomTable = new int[]
    {
        65, 26, 20, 78, 33, 72, 52, 26, 22, 15,
        94, 86, 99, 41, 12, 62, 33, 96, 40, 81,
        24, 21, 74, 3, 44, 79, 79, 32, 14, 26,
        69, 93, 60, 98, 11, 67, 55, 15, 95, 8,
        39, 67, 49, 15, 37, 55, 11, 95, 6, 21,
        14, 55, 66, 85, 74, 56, 46, 9, 51, 33,
        93, 62, 48, 31, 39, 91, 96, 12, 28, 76,
        34, 86, 95, 27, 86, 93, 33, 59, 42, 62,
        5, 28, 45, 11, 16, 30, 88, 71, 43, 86,
        8, 16, 44, 27, 95, 7, 69, 33, 37, 52
    };
    private static int randomIndex = randomTable.length - 1;
    /**
     * Type and remaining ms of the last collected special, and the colour an all-white event
     * forces on new objects.
     */
    private static int activeEventType = 0;
    private static int eventTimer = 0;
    private static int eventColor = 0;
    /**
     * Y of the event icon drawn in the right box, set by onSpecial for each special.
     */
    private static int bottomIconY = 0;
    /**
     * Makes the event icon blink in its final 2 s; set by all white and auto ramp.
     */
    private static boolean rampActive = false;
    /**
     * Ms left to show the side and centre touch arrows; pointer input, and initGame on
     * pointer-capable screens, set them to 7000.
     */
    private static int sideArrowsTimer = 0;
    private static int centerArrowTimer = 0;
    /**
     * Arrow x positions: left and right are centred in the outer thirds, and centre sits over the
     * object column.
     */
    private static int rightArrowX = 0;
    private static int leftArrowX = 0;
    private static int centerArrowX = 0;
    /**
     * Top y of the arrow row; a press outside the row moves it under the finger.
     */
    private static int buttonRowY = 0;
    /**
     * Row offsets into spriteSheet2 for each arrow. Presses set the pressed row, and releases
     * restore 0, doubleCell and quadCell.
     */
    private static int leftArrowOffset = 0;
    private static int centerArrowOffset = 0;
    private static int rightArrowOffset = 0;
    /**
     * Button background colours, stepped backwards once per 17 pixel steps.
     */
    private static int[] palette = new int[]{0x999999, 0xCC9999, 0xFF9999, 0xFFCC99, 0xFFFF99, 0xFFFFFF, 0xCCFFFF, 0x99FFFF,
                                             0x99CCFF, 0x9999FF, 0x9999CC, 0x999999, 0x99CC99, 0x99FF99, 0x99FFCC, 0x99FFFF, 0x99CCFF, 0x9999FF, 0x9999CC};
    private static int paletteIndex = 0;
    /**
     * Song clock. songTicks is ticks since the last spawn plus carried lateness, songOffset is
     * that lateness, songPosIndex is the next note, and tempoPenalty is ticks added by slow downs.
     * songTimeBase and songTimeAccum hold running totals that cancel out of songTicks.
     */
    private static int songTicks = 0;
    private static int songOffset = 0;
    private static int songPosIndex = 0;
    private static int currentTempo = 0;
    private static int tempoPenalty = 0;
    private static long songTimeBase = 0;
    private static long songTimeAccum = 0;
    /**
     * Frames and ms within the current one-second window.
     */
    private static int frameCounter = 0;
    private static int frameCounterMs = 0;
    /**
     * hiding marks a hideNotify in progress, and loading marks initGame running. shown makes
     * hideNotify act once until showNotify clears it. drawLoadingBar draws only while neither
     * shown nor hiding is set.
     */
    private static boolean hiding = false;
    private static boolean loading = false;
    private static boolean shown = false;
    /**
     * Worker that runs run(); showNotify creates it once per instance.
     */
    private Thread gameThread = null;
    /**
     * Held flags that give the replay and share buttons their pressed look; any key or pointer
     * release clears them.
     */
    private static boolean replayHeld = false;
    private static boolean shareHeld = false;
    private static boolean keyCenterHeld = false;
    /**
     * Set by a play-state key press. On pointer devices, the menu's extra button images are drawn
     * only once it is true.
     */
    private static boolean pointerDown = false;


    /**
     * Keeps the midlet and starts in state 3 with no error; loading waits until showNotify starts
     * the thread. super(false) keeps key events delivered to keyPressed.
     */
    public GameScreen(PirateDiamonds parent) 
    {
        super(false);
        midlet = parent;
        resolution = 800;
        stopped = false;
        errorState = 0;
        gameState = 3;
        stopRequested = false;
    }

    /**
     * Stores hiScore as a single 4-byte record. Deleting the store first leaves exactly one
     * record, which initGame reads back as the record just below getNextRecordID. Every failure is
     * ignored.
     */
    private static void saveHiScore()
    {
        try
        {
            // Throws when no store exists yet; the exception is ignored and the store is created
            // below.
            RecordStore.deleteRecordStore("hiscoredata");
        }
        catch (Exception ex)
        {
        }

        try
        {
            RecordStore rs = RecordStore.openRecordStore("hiscoredata", true);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream daos = new DataOutputStream(baos);

            daos.writeInt(hiScore);

            byte[] data = baos.toByteArray();

            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();

            daos.close();
            baos.close();
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Blocks the game thread for as long as the open takes; initGame calls it on every load while
     * ads are on.
     */
    private static boolean isOnline()
    {
        boolean online = false;

        try
        {
            // Reachability is judged only by whether opening the connection throws. The connection
            // is closed unread.
            Connector.open("http://www.gamesite.example").close();
            online = true;
        }
        catch (Exception ex)
        {
        }

        return (online);
    }

    /**
     * Sound for a collected special, skipped while muted; start errors are ignored.
     */
    private static void playPowerup()
    {
        if (powerupPlayer != null)
        {
            if (musicVolume == 0)
            {
                return;
            }

            try
            {
                powerupPlayer.start();
            } 
            catch (Exception ex)
            {
            }
        }
    }

    /**
     * Stops, deallocates and closes the effect player, then ends the midlet through
     * destroyApp(false). The music player is released separately by stopMusic.
     */
    private static void quit()
    {
        if (powerupPlayer != null)
        {
            try
            {
                powerupPlayer.stop();
            } 
            catch (Exception ex)
            {
            }

            try
            {
                powerupPlayer.deallocate();
            } 
            catch (Exception ex)
            {
            }

            powerupPlayer.close();
            powerupPlayer = null;
        }

        midlet.destroyApp(false);
    }

    /**
     * Resets both clocks when the song actually starts, so timing counts from real playback rather
     * than from the moment start was called. Other events are ignored.
     */
    public final void playerUpdate(Player player, String event, Object eventData)
    {
        if (event.equals(PlayerListener.STARTED))
        {
            playStartTime = System.currentTimeMillis();
            songStartTime = playStartTime;
        }
    }

    /**
     * TempoControl counts in milli-beats per minute, so 125 becomes 125000.
     */
    private static void setTempo(int newTempo)
    {
        if (tempoControl != null)
        {
            tempoControl.setTempo(newTempo * 1000);
        }
    }

    /**
     * Each step has its own try, so one failure still lets the rest run. The field is cleared so
     * later calls skip the work, and gc frees the player's memory.
     */
    private void stopMusic()
    {
        if (musicPlayer != null)
        {
            try
            {
                musicPlayer.stop();
            }
            catch (Exception ex)
            {
            }

            try
            {
                musicPlayer.removePlayerListener(this);
            }
            catch (Exception ex)
            {
            }

            try
            {
                musicPlayer.close();
            }
            catch (Exception ex)
            {
            }

            musicPlayer = null;
        }

        System.gc();
    }

    // Nearest-neighbour image scaling
    private static Image resizeImage(Image img, int widthTo, int heightTo)
    {
        // Copies the source pixels once; sampling then moves a single offset through this array.
        int origPixels[] = new int[img.getHeight() * img.getWidth()];
        img.getRGB(origPixels, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());

        int newPixels[] = new int[widthTo * heightTo];
        // modulo and sum for x = xScale*xTarg
        // modulo and sum for y = yScale*yTarg
        int xSumInc = img.getWidth() % widthTo;
        int ySumInc = img.getHeight() % heightTo;

        // Whole source pixels per output pixel across. Leftover fractions gather in xSum and add
        // one pixel when they reach widthTo. Over a row the carries total exactly the width
        // remainder, so each output row advances origOff by the full source width: scaling 100 to
        // 60 gives xScale 1, 40 per step and 40 carries, and 60 + 40 = 100.
        int xScale = img.getWidth() / widthTo;
        // A row has already advanced one source row, so this adds the remaining whole rows to
        // skip, (H / h - 1) source rows. The y remainder adds one more row whenever ySum reaches
        // heightTo. Halving 200 rows to 100 skips exactly one extra row each time.
        int yScale = (img.getHeight() / heightTo) * img.getWidth() - img.getWidth();

        int destOff = 0;
        int origOff = 0;
        // When enlarging, xScale is 0 and all x movement comes from carries. yScale is then minus
        // one source row, which undoes the row just walked, so the same source row repeats until
        // ySum carries.
        int ySum = 0;
        for (int y = heightTo; y>0 ; y--)
        {
            int xSum = 0;
            for (int x = widthTo; x>0 ; x--)
            {
                newPixels[destOff++] = origPixels[origOff];

                origOff += xScale;
                xSum += xSumInc;
                if ( xSum >= widthTo )
                {
                    xSum -= widthTo;
                    origOff++;
                }
            }
            origOff += yScale;
            ySum += ySumInc;
            if ( ySum >= heightTo )
            {
                ySum -= heightTo;
                origOff += img.getWidth();
            }
        }

        // Alpha is kept, so transparent sprite cells stay transparent.
        return (Image.createRGBImage(newPixels, widthTo, heightTo, true));
    }

    /**
     * Both sides are truncated, so a factor of 0.4 on a 641-pixel width gives 256.
     */
    private static Image scaleImage(Image img, double factor)
    {
        return (resizeImage(img, (int)(img.getWidth() * factor), (int)(img.getHeight() * factor)));
    }

    /**
     * Called after each missed regular object. Vibration fires on every call. The game-over work
     * runs only once energy is 0: the hi score is saved, the song is swapped for the game-over
     * tune unless muted, and state 8 is requested. Each step of the tune ignores its own failure.
     */
    private void onGameOver(boolean isFinal)
    {
        if (energy <= 0)
        {
            if (score > hiScore)
            {
                hiScore = score;
                saveHiScore();
            }

            stopMusic();

            if (musicVolume > 0)
            {
                try
                {
                    musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("gameover.mid"), "audio/midi"); 
                }
                catch (Exception ex)
                {
                }

                try
                {
                    musicPlayer.realize();
                }
                catch (Exception ex)
                {
                }

                try
                {
                    musicPlayer.prefetch();
                }
                catch (Exception ex)
                {
                }

                try
                {
                    musicPlayer.start();
                }
                catch (Exception ex)
                {
                }
            }

            nextState = 8;
        }

        if (vibrateEnabled)
        {
            Display.getDisplay(midlet).vibrate(100);
        }
    }

    /**
     * Clears shown so the next hideNotify is handled, and starts the worker if it is not alive.
     * From the ad state 1 or state 9 it returns to the menu.
     */
    public final void showNotify()
    {
        shown = false;
        replayHeld = false;
        shareHeld = false;
        keyCenterHeld = false;

        if (gameThread == null)
        {
            gameThread = new Thread(this);
        }

        if (!gameThread.isAlive())
        {
            running = true;
            gameThread.start();
        }
        if(gameState==1){
            nextState=10;
        }
        else
        {
            if (gameState == 9)
            {
                nextState = 10;
            }
        }

    }

    /**
     * Handles a hide once until showNotify clears shown. In any other state than those named
     * below, such as play or results, it stops the music, clears running, sets stopRequested and
     * sleeps until run sets stopped. run then calls quit, so hiding in mid-game ends the midlet.
     */
    public final void hideNotify()
    {
        if (!hiding && !shown)
        {
            // While ads show, at the menu, or while loading, a hide does not stop the thread. At
            // the menu it requests state 9 and spins until the running loop adopts it.
            if (gameState == 1 || gameState == 10 || loading)
            {
                if (gameState == 10)
                {
                    while (gameState != 9 && running)
                    {
                        nextState = 9;
                    }
                }
            }
            else
            {
                hiding = true;

                stopMusic();

                running = false;
                stopRequested = true;

                // Polls every 20 ms until run leaves its loop.
                while (!stopped)
                {
                    try
                    {
                        Thread.sleep(20);
                    }
                    catch (Exception ex)
                    {
                    }
                }
            }
        }

        shown = true;
        hiding = false;
    }

    /**
     * During play or results this requests state 5, which drops every image and reruns initGame
     * for the new size. The menu, ad and hidden-menu states keep the old layout.
     */
    public final void sizeChanged(int newWidth, int newHeight)
    {
        if (gameState != 10 && gameState != 1 && gameState !=9)
        {
            nextState = 5;
        }
    }

    /**
     * Loads and lays out everything for a new game and resets all play state. Images, song data
     * and the effect player load only when missing, so a restart through state 4 keeps them, while
     * state 5 nulls the images first and reloads everything. Each load stage runs only while
     * errorState is 0, and the bar advances in steps of ten.
     */
    private void initGame()
    {
        // The flag blocks a second run and lets hideNotify see that a load is underway.
        if (!loading)
        {
            loading = true;
            pointerDown = false;
            stopped = false;

            setFullScreenMode(true);

            if (graphics == null)
            {
                graphics = getGraphics();
            }

            // Sizes are read after switching to full screen so the layout uses the whole display.
            screenWidth = getWidth();
            screenHeight = getHeight();
            edgeZone = screenWidth / 3;

            // Ratio from the original art to the screen; the background fit sets it and the sprite
            // stage refines it.
            double scaleFactor = 1.0;
            // Messages from a previous game are dropped.
            messageQueue = new StringBuffer[20];
            messageTimers = new int[20];
            messageCount = 0;

            if (splashImage == null)
            {
                try
                {
                    splashImage = Image.createImage("/" + resolution + "/splash.png");

                    if (splashImage.getWidth() != screenWidth)
                    {
                        try
                        {
                            // Fits the splash to the screen width while keeping its proportions.
                            splashImage = scaleImage(splashImage, ((double)screenWidth / (double)splashImage.getWidth()));
                        } 
                        catch (OutOfMemoryError ex)
                        {
                            errorState = 2;
                        }
                    }
                }
                catch (Exception ex)
                {
                    errorState = 1;
                    errorMessage = ex.toString();
                }
                catch (OutOfMemoryError ex)
                {
                    errorState = 2;
                }
            }

            // The bar is drawn from 0 only on a full load; a restart with the background still
            // loaded shows no bar.
            if (backgroundImage == null)
            {
                drawLoadingBar(0);
            }

            // With ads on, a failed network check sets error 4, which skips every remaining stage
            // and ends on the error screen.
            if (adsEnabled && !isOnline())
            {
                errorState = 4;
            }

            if (errorState == 0 && backgroundImage == null)
            {
                try
                {
                    backgroundImage = Image.createImage("/" + resolution + "/background.png");

                    // Fits the background to the screen height, with the width at full screen
                    // width deciding the branch. For 480x800 art on a 240x320 screen, the
                    // full-width height is 400 >= 320, so the art is drawn 192x320 and scaleFactor
                    // becomes 0.4. Wide art on a tall screen also keeps the screen height, and its
                    // width then overflows the screen.
                    backgroundDrawH = (screenWidth * backgroundImage.getHeight()) / backgroundImage.getWidth();

                    if (backgroundDrawH >= screenHeight)
                    {
                        backgroundDrawH = screenHeight;
                        backgroundDrawW = (screenHeight * backgroundImage.getWidth()) / backgroundImage.getHeight();
                    }
                    else
                    {
                        backgroundDrawW = (screenHeight * backgroundImage.getWidth()) / backgroundImage.getHeight();

                        if (backgroundDrawW >= screenWidth)
                        {
                            backgroundDrawH = screenHeight;
                        }
                        else
                        {
                            backgroundDrawH = (screenWidth * backgroundImage.getHeight()) / backgroundImage.getWidth();
                            backgroundDrawW = screenWidth;
                        }
                    }

                    scaleFactor = ((double)backgroundDrawH / (double)backgroundImage.getHeight());

                    // Centres by the unscaled width and bottom-aligns by the drawn height; both
                    // are recomputed once the image has actually been scaled.
                    backgroundX = (screenWidth - backgroundImage.getWidth()) >> 1;
                    backgroundY = (screenHeight - backgroundDrawH);
                } 
                catch (Exception ex)
                {
                    errorState = 2;
                    errorMessage = ex.toString();
                }

                drawLoadingBar(10);
            }

            if (errorState == 0 && (spriteSheet == null || spriteSheet2 == null))
            {
                try
                {
                    spriteSheet = Image.createImage("/" + resolution + "/sprites.png");
                    drawLoadingBar(20);
                    spriteSheet2 = Image.createImage("/" + resolution + "/sprites2.png");
                    drawLoadingBar(30);
                    // The sheet is 16 cells wide. Below 7 cells of other rows, the rest splits
                    // into 3 lanes, and each lane row holds 8 frames. A 640x520 sheet gives cell
                    // 40 and (520 - 280) / 3 / 40 = 2 rows, so 16 frames.
                    cellSize = spriteSheet.getWidth() / 16;

                    double remainder = spriteSheet.getHeight();

                    remainder -= (cellSize * 7);
                    remainder /= 3.0;
                    remainder /= cellSize;

                    spriteFrameCount = (((int)remainder) << 3);

                    // Scales the cell and forces it even, then recomputes the factor from the even
                    // cell so the scaled sheet is exactly 16 cells wide. A cell of 40 at 0.425
                    // gives 17, trimmed to 16, so the factor becomes 256 / 640 = 0.4.
                    cellSize = (int)(cellSize * scaleFactor);

                    if (cellSize % 2 == 1)
                    {
                        cellSize--;
                    }

                    scaleFactor = (double)(cellSize << 4) / (double)spriteSheet.getWidth();

                    // Each scale is followed by gc, because the old and new pixel arrays coexist
                    // during scaling. Running out of memory on any image sets error 2.
                    if (scaleFactor != 1.0)
                    {
                        try
                        {
                            spriteSheet = scaleImage(spriteSheet, scaleFactor);
                        } 
                        catch (OutOfMemoryError ex)
                        {
                            errorState = 2;
                        }

                        System.gc();
                        drawLoadingBar(40);

                        try
                        {
                            spriteSheet2 = scaleImage(spriteSheet2, scaleFactor);
                        } 
                        catch (OutOfMemoryError ex)
                        {
                            errorState = 2;
                        }

                        System.gc();
                        drawLoadingBar(50);

                        try
                        {
                            // Rescaled by the sprite factor rather than the fit, so background and
                            // sprites share one scale. Its position is then taken from the real
                            // scaled size.
                            backgroundImage = scaleImage(backgroundImage, scaleFactor);
                        } 
                        catch (OutOfMemoryError ex)
                        {
                            errorState = 2;
                        }

                        backgroundX = (screenWidth - backgroundImage.getWidth()) >> 1;
                        backgroundY = (screenHeight - backgroundImage.getHeight());

                        System.gc();
                    }

                    halfCell = cellSize >> 1;
                    quarterCell = cellSize >> 2;
                    eighthCell = cellSize >> 3;
                    // The particle side is 1/32 of a cell, at least 1 pixel.
                    particleSize = cellSize >> 5;

                    if (particleSize == 0)
                    {
                        particleSize = 1;
                    }

                    threeHalfCell = cellSize + (cellSize >> 1);
                    doubleCell = cellSize << 1;
                    tripleCell = cellSize * 3;
                    quadCell = cellSize << 2;
                    quintCell = cellSize * 5;
                    fiveHalfCell = (cellSize * 5) + (cellSize >> 1);
                    sixCell = cellSize * 6;
                    sevenCell = cellSize * 7;

                    // The bars hug the screen edges when the background is wider than the screen,
                    // and the background's edges otherwise.
                    if (backgroundDrawW > screenWidth)
                    {
                        barLeftX = 0;
                        barRightX = screenWidth;
                    }
                    else
                    {
                        barLeftX = backgroundX;
                        barRightX = backgroundX + backgroundDrawW;
                    }

                    // Fills sit half a cell in from their edge, shifted left by an eighth of a
                    // cell.
                    leftBarX = (barLeftX + halfCell) - eighthCell;
                    rightBarX = (barRightX - halfCell) - eighthCell;

                    // The object column is the cell centred on the background.
                    playerStartX = backgroundX + ((backgroundImage.getWidth() >> 1) - halfCell);

                    // Objects turn once they are below this line, which equals the player's row.
                    hitLineY = backgroundY + sixCell + halfCell;
                    // A pixel-per-beat conversion base. msPerPixel = microsPerBeat / (2000 *
                    // cellSize), so larger cells give faster pixel steps for the same tempo.
                    beatBase = 2000f * cellSize;

                } 
                catch (Exception ex)
                {
                    errorState = 1;
                    errorMessage = ex.toString();
                }
                catch (OutOfMemoryError ex)
                {
                    errorState = 2;
                }

                drawLoadingBar(60);
            }

            if (errorState == 0 && fontImage == null)
            {
                try
                {
                    fontImage = Image.createImage("/" + resolution + "/font.png");
                    drawLoadingBar(70);
                    // The font strip holds one glyph for each character of this 41-character
                    // string, so its width divided by 41 is one glyph's width.
                    glyphWidth = fontImage.getWidth() / "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!*%.=".length();
                    glyphHeight = fontImage.getHeight();

                    if (scaleFactor != 1.0)
                    {

                        // Glyph width is scaled and rounded up to even. The strip is resized to 41
                        // such glyphs with its height kept in proportion, and the width is read
                        // back from the result.
                        glyphWidth = (int)(glyphWidth * scaleFactor);

                        if (glyphWidth % 2 == 1)
                        {
                            glyphWidth++;
                        }

                        glyphHeight = (glyphWidth * "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!*%.=".length()) * fontImage.getHeight() / fontImage.getWidth();
                        fontImage = resizeImage(fontImage, glyphWidth * "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!*%.=".length(), glyphHeight);
                        glyphWidth = fontImage.getWidth() / "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!*%.=".length();
                        System.gc();
                    }
                } 
                catch (Exception ex)
                {
                    errorState = 1;
                    errorMessage = ex.toString();
                }
                catch (OutOfMemoryError ex)
                {
                    errorState = 2;
                }

                drawLoadingBar(80);
            }

            if (errorState == 0)
            {
                // The player and both targets share the row 6.5 cells below the background top,
                // which is hitLineY.
                playerX = playerStartX;
                playerY = backgroundY + sixCell + halfCell;
                leftTargetX = playerStartX - doubleCell;
                leftTargetY = playerY;
                rightTargetX = playerStartX + doubleCell;
                rightTargetY = playerY;
                // The score is centred on the half cell above the screen bottom, and the hi score
                // on the quarter cell below the background top.
                scoreRowY = screenHeight - halfCell - (glyphHeight >> 1);
                hiScoreRowY = backgroundY + quarterCell - (glyphHeight >> 1);
                timerRowY = screenHeight / 2;

                // A background that overflows the screen on the left puts the icon boxes at the
                // screen edges instead.
                if (backgroundX < 0)
                {
                    leftButtonX = quarterCell + 1;
                    rightButtonX = (screenWidth - halfCell) - quarterCell;
                }
                else
                {
                    leftButtonX = (backgroundX + quarterCell) + 1;
                    rightButtonX = ((backgroundX + backgroundDrawW) - halfCell) - quarterCell;
                }

                bottomRowY = screenHeight - halfCell - quarterCell;

                // Lane order restarts at 0 for each game.
                nextLane = 0;
                spawnCount = 0;

                centerArrowX = playerStartX;
                // Arrows centre in the outer thirds: at width 240, edgeZone is 80, so the left
                // arrow sits at 40 - halfCell and the right one at 200 - halfCell.
                leftArrowX = (edgeZone >> 1) - halfCell;
                rightArrowX = (edgeZone << 1) + (edgeZone >> 1) - halfCell;
                buttonRowY = screenHeight - doubleCell;
                // Resting sprite rows: the left arrow uses row 0, the centre arrow two cells down
                // and the right arrow four. A press moves each one cell further.
                leftArrowOffset = 0;
                centerArrowOffset = doubleCell;
                rightArrowOffset = quadCell;
                // Each game starts at full energy.
                energy = 100;

                particleX = new int[200];
                particleY = new int[200];
                particleLife = new int[200];
                particleColorIndex = new int[200];
                particleIndex = 0;

                for (int p = 199; p >= 0; p--)
                {
                    particleX[p] = 0;
                    particleY[p] = 0;
                    particleLife[p] = 0;
                    particleColorIndex[p] = 0;
                }

                // Special object types are row offsets into the sprite sheet, below the regular rows
                pointsType = 3 * (spriteFrameCount / 8) * cellSize;
                slowDownType = pointsType + cellSize;
                allWhiteType = slowDownType + cellSize;
                autoRampType = allWhiteType + cellSize;
                energyGainType = autoRampType + cellSize;
                energyGainSmallType = energyGainType + cellSize;
                bonusType = energyGainSmallType + cellSize;
                anchor = Graphics.TOP | Graphics.LEFT;

                // Song data is read once per run of the app, and restarts reuse it; the bar
                // reaches 100 only on that first load.
                if (songData == null)
                {
                    drawLoadingBar(90);
                    songData = new SongData("pirate");
                    drawLoadingBar(100);
                }

                // run multiplies this by msPerPixel and divides by microsPerBeat, which reduces to
                // 3.5 ms per tick, independent of tempo and cell size.
                clockLead = (7000 * cellSize) * SongData.ticksPerBeat;
                pixelRemainder = 0;
                
                spawnIndex = 0;
                
                // Clears all 30 slots. Type 1 is below pointsType, so an unused slot reads as
                // regular.
                for (int i = 29; i >= 0; i--) 
                {
                    objectColor[i] = 0;
                    objectType[i] = 1;
                    objectPeriod[i] = 50;
                    objectTimer[i] = 0;
                    objectFlipped[i] = false;
                    objectFrame[i] = 0;
                    objectX[i] = playerStartX;
                    objectY[i] = 0;
                    objectState[i] = 0;
                    
                }

                // For 480000 microseconds per beat and a 16-pixel cell, beatBase is 32000, giving
                // 15 ms per pixel.
                msPerPixel = SongData.microsPerBeat / beatBase;
                scrollPeriod = 2000 / cellSize;
                // Messages start at mid-screen.
                messageRowY = timerRowY;
                correctCount = 0;
                missCount = 0;
                missesSinceSpecial = 0;
                score = 0;
                bonusPoints = 0;
                forceSpecial = false;
                // Multipliers start at 1, so the first correct regular object is worth 1 point.
                multiplier = 1;
                bonusMultiplier = 1;
                totalNotes = SongData.noteCount;
                updateScoreText();
                frameElapsed = 0;
                eventTimer = 0;
                rampActive = false;
                sideArrowsTimer = 0;
                centerArrowTimer = 0;

                // On touch screens the arrows show for the first 7 s.
                if (hasPointerEvents())
                {
                    sideArrowsTimer = 7000;
                    centerArrowTimer = 7000;
                }

                // Sets both values so that a state request made before the restart is dropped.
                gameState = 3;
                nextState = 3;

                replayHeld = false;
                shareHeld = false;
                keyCenterHeld = false;

                try
                {
                    RecordStore rs = RecordStore.openRecordStore("hiscoredata", true);

                    // An empty store gets a 0 record written. Otherwise the last record id, one
                    // below getNextRecordID, holds the saved int.
                    if (rs.getNumRecords() == 0)
                    {
                        hiScore = 0;
                        saveHiScore();
                    }
                    else
                    {
                        int recid = rs.getNextRecordID();
                        if (recid > 0) recid--;

                        byte[] recdata = rs.getRecord(recid);

                        ByteArrayInputStream bais = new ByteArrayInputStream(recdata);
                        DataInputStream dais = new DataInputStream(bais);

                        hiScore = dais.readInt();

                        dais.close();
                        bais.close();
                    }

                    rs.closeRecordStore();
                }
                catch (Exception ex)
                {
                }

                // Pads to seven digits: 123 becomes 0000000123, the first three characters are
                // removed, and the text becomes HI 0000123. Longer scores keep their last seven
                // digits.
                hiScoreText = new StringBuffer ("0000000" + hiScore);
                hiScoreText.delete(0, hiScoreText.length() - 7);
                hiScoreText = new StringBuffer("HI " + hiScoreText); //always 7 digits

                System.gc();

                // Music failures are recorded in errorMessage but not in errorState, so the game
                // runs silent when the song cannot play.
                try
                {
                    musicPlayer = Manager.createPlayer(getClass().getResourceAsStream(SongData.midiName), "audio/midi"); //MIDI
                }
                catch (Exception ex)
                {
                    errorMessage = ex.toString();
                }

                try
                {
                    musicPlayer.addPlayerListener(this);
                }
                catch (Exception ex)
                {
                    errorMessage = ex.toString();
                }

                try
                {
                    musicPlayer.realize();
                }
                catch (Exception ex)
                {
                    errorMessage = ex.toString();
                }

                try
                {
                    tempoControl = (TempoControl)musicPlayer.getControl("javax.microedition.media.control.TempoControl");
                }
                catch (Exception ex)
                {
                    errorMessage = ex.toString();
                }

                try
                {
                    volumeControl = (VolumeControl)musicPlayer.getControl("javax.microedition.media.control.VolumeControl");
                    // Applies the current mute setting to the new player.
                    volumeControl.setLevel(musicVolume);
                }
                catch (Exception ex)
                {
                    errorMessage = ex.toString();
                }

                // playStartTime is set whether or not start succeeds, and playerUpdate resets it
                // when playback really begins.
                try
                {
                    musicPlayer.start();
                    playStartTime = System.currentTimeMillis();
                } 
                catch (Exception ex)
                {
                    errorMessage = "start: " + ex.toString();
                    playStartTime = System.currentTimeMillis();
                }

                // The effect player is made once; the second MIME type is tried when the first
                // throws.
                if (powerupPlayer == null)
                {
                    try
                    {
                        powerupPlayer = Manager.createPlayer(getClass().getResourceAsStream("powerup.wav"), "audio/wav"); 
                    }
                    catch (Exception ex)
                    {

                        try
                        {
                            powerupPlayer = Manager.createPlayer(getClass().getResourceAsStream("powerup.wav"), "audio/x-wav");
                        }
                        catch (Exception ex2)
                        {

                        }
                    }

                    try
                    {
                        powerupPlayer.realize();
                    }
                    catch (Exception ex)
                    {
                    }

                    try
                    {
                        powerupPlayer.prefetch();
                    }
                    catch (Exception ex)
                    {
                    }
                }

                // The song clock starts from zero at tempo 125 with no penalty, and tempo then
                // climbs one step every 3000 ms.
                frameTime = System.currentTimeMillis();

                songTimeBase = 0;
                songTimeAccum = 0;
                songTicks = 0;
                songOffset = 0;
                songPosIndex = 0;
                tempoPenalty = 0;
                currentTempo = 125;
                tempo = 125;
                tempoIntervalMs = 3000;
                tempoAccum = 0;
                energyResult = 0;
                energyAccum = 0;
                energyInterval = 50;
                // The song clock counts from the music start.
                songStartTime = playStartTime;
            }
        }

        // loading is true only while initGame runs. hideNotify uses it to avoid stopping the
        // thread mid-load.
        loading = false;

        // Any error makes the loop condition fail at once and leads to the error screen.
        if (errorState > 0)
        {
            gameState = 7;
            nextState = 7;
        }
    }

    /**
     * Wraps words to the screen. Each entry is one word and is followed by a space's width. An
     * entry that would reach the right edge starts a new line, and a newline entry breaks the line
     * without drawing anything. Lines are 1.5 font heights apart and start at the top.
     */
    private static void drawTextBlock(String[] text)
    {
        // Uses a system monospace font rather than the bitmap font, so error text can hold any
        // character.
        Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        graphics.setFont(font);
        int x = 0;
        int y = 0;

        for (int i = 0; i < text.length; i++) 
        {
            if (text[i].equals("\n"))
            {
                x = 0;
                y += font.getHeight() + (font.getHeight() >> 1);
            }
            else
            {
                if ((x + font.stringWidth(text[i])) < screenWidth)
                {
                    graphics.drawString(text[i], x, y, 0);
                    x += font.stringWidth(text[i]) + font.charWidth(' ');
                }
                else
                {
                    y += font.getHeight() + (font.getHeight() >> 1);
                    graphics.drawString(text[i], 0, y, 0);
                    x = font.stringWidth(text[i]) + font.charWidth(' ');
                }
            }
        }
    }

    /**
     * Draws only while the screen is showing and not being hidden. The bar is half the screen wide
     * and starts a quarter of the way in; at width 240 and 50% it fills 60 of 120 pixels.
     */
    private void drawLoadingBar(int percentComplete)
    {
        if(!shown && !hiding) {
        graphics.setColor(0x1166DD);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        int barY = (screenHeight >> 1) - 15;
        int barHeight = 30;

        if (splashImage != null)
        {
            // The splash is centred, and the bar, splash width / 32 tall, sits one bar height
            // below it.
            graphics.drawImage(splashImage, (screenWidth >> 1) - (splashImage.getWidth() >> 1), (screenHeight >> 1) - (splashImage.getHeight() >> 1), anchor);
            barHeight = splashImage.getWidth() >> 5;
            barY = (screenHeight >> 1) + (splashImage.getHeight() >> 1) + barHeight;
        }

        graphics.setColor(0xB2C5F0);
        graphics.drawRect(screenWidth >> 2, barY, screenWidth >> 1, barHeight);
        graphics.fillRect(screenWidth >> 2, barY, ((screenWidth >> 1) * percentComplete) / 100, barHeight);
        flushGraphics();
        }
    }

    /**
     * Nulls every image so the first initGame loads them fresh, then loops until running is
     * cleared or the error state is reached. After the loop it either quits or draws the error
     * text.
     */
    public final void run()
    {
        spriteSheet = null;
        spriteSheet2 = null;
        fontImage = null;
        backgroundImage = null;
        splashImage = null;

        initGame();

        while(running && gameState !=7)
        {
            // Timing, simulation and drawing run only in the play, results and menu states; the
            // other states just sleep and check nextState.
            if(gameState == 3 || gameState == 8 || gameState == 10)
            {
                setTempo(currentTempo);
                // Tempo 125 gives 480000 microseconds per beat. Recomputing on each pass lets a
                // tempo change made at a spawn reach the music and the movement speed at once.
                SongData.microsPerBeat = 60000000 / currentTempo;
                msPerPixel = SongData.microsPerBeat / beatBase;
                previousFrameTime = frameTime;
                frameTime = System.currentTimeMillis();
                // frameTime runs a fixed lead ahead of the wall clock, 1680 ms at 480 ticks per
                // beat. The lead drops out of frameElapsed and puts the song clock ahead of the
                // music.
                frameTime += (int)(clockLead * msPerPixel / SongData.microsPerBeat);
                frameElapsed = (int)(frameTime - previousFrameTime);
                // Turns milliseconds since songStartTime into ticks: 500 ms at 480 ticks per beat
                // and 480000 microseconds per beat gives 500 ticks. songTimeAccum is added and
                // then taken away again, so songTicks is ticks since the last spawn plus
                // songOffset.
                songTimeBase = songTimeAccum + (int)(((((frameTime - songStartTime) * SongData.ticksPerBeat) * 1000) / SongData.microsPerBeat));
                songTicks = (((int)(songTimeBase - songTimeAccum)) + songOffset);
                frameCounter++;
                frameCounterMs += frameElapsed;

                // frameCounter resets each time 1000 ms of frames accumulate, and the excess is
                // kept.
                if (frameCounterMs > 1000)
                {
                    frameCounter = 0;
                    frameCounterMs -= 1000;
                }

                // These timers go negative once they run out; every check treats them as active
                // only while above 0.
                eventTimer -= frameElapsed;
                sideArrowsTimer -= frameElapsed;
                centerArrowTimer -= frameElapsed;
                tempoAccum += frameElapsed;

                // tempo gains one per 3000 ms of frames, and the new value reaches the music at
                // the next spawn through currentTempo.
                while (tempoAccum > tempoIntervalMs)
                {
                    tempoAccum -= tempoIntervalMs;
                    tempo++;
                }

                // Only the top message's timer counts down. When it expires, each older message
                // moves up a slot with the time it was given.
                messageTimers[0] -= frameElapsed;

                if (messageTimers[0] < 0 && messageCount > 0)
                {
                    for (int i = 0; i < messageCount; i++)
                    {
                        messageQueue[i] = messageQueue[i + 1];
                        messageTimers[i] = messageTimers[i + 1];
                    }

                    messageCount--;
                }

                // Spends elapsed ms in msPerPixel steps, each of which moves every active object
                // one pixel. With 15 ms per pixel and a 40 ms frame, two steps run and 10 ms
                // carries over.
                for (pixelRemainder += frameElapsed; pixelRemainder > msPerPixel; pixelRemainder -= msPerPixel)
                {
                    pixelStep++;

                    // pixelStep cycles 0..16. Slow effects (particle fade, palette cycling) advance
                    // only on step 16.
                    if (pixelStep > 16)
                    {
                        pixelStep =0;
                    }

                    if (pixelStep == 16)
                    {
                        // On each slow step, particles drift 3 pixels down and move one colour
                        // darker, dying after the last colour.
                        for (int p = 199; p >= 0; p--)
                        {
                            if (particleLife[p] > 0)
                            {
                                particleColorIndex[p]++;
                                particleY[p] += 3;

                                if (particleColorIndex[p] == particlePalette.length)
                                {
                                    particleLife[p] = 0;
                                }
                            }
                        }

                        // paletteIndex steps from 18 down to 0 and then wraps back to 18.
                        if (paletteIndex == 0)
                        {
                            paletteIndex = palette.length;
                        }

                        paletteIndex--;
                    }

                    // Movement and settling happen only during play; in the results and menu
                    // states only the particles and the palette keep changing.
                    if (gameState == 3)
                    {
                        for (int obj = 29; obj >= 0; obj--) 
                        {
                            if (pixelStep ==16 && objectState[obj] > 0 && objectType[obj] >= pointsType)
                            {
                                // Specials shed eighthCell / 2 particles per slow step, placed in
                                // the middle half of their cell, which is one particle at a
                                // 16-pixel cell. The ring overwrites the oldest.
                                for (int p = eighthCell >> 1; p > 0; p--) 
                                {
                                    particleX[particleIndex] = objectX[obj] + (randomInt(halfCell)) + quarterCell;
                                    particleY[particleIndex] = objectY[obj] + (randomInt(halfCell)) + quarterCell;
                                    particleColorIndex[particleIndex] = randomInt(5);
                                    particleLife[particleIndex] = particleSize;
                                    particleIndex++;

                                    if (particleIndex == 200)
                                    {
                                        particleIndex = 0;
                                    }
                                }
                            }
                            if (objectState[obj] == 1) 
                            {
                                objectY[obj] = objectY[obj] + 1;
                                
                                // Crossing the hit line picks a side from playerOnRight at that
                                // moment. During auto ramp the choice is first forced to the
                                // object's correct side: colour 0 sets playerOnRight to true,
                                // which sends the object into state 2.
                                if (objectY[obj] > hitLineY) 
                                {
                                    if (eventTimer > 0 && activeEventType == autoRampType)
                                    {
                                        if (objectColor[obj] ==0)
                                        {
                                            playerOnRight = true;
                                        }
                                        else
                                        {
                                            playerOnRight = false;
                                        }
                                    }

                                    // Regular objects reverse their animation when they turn;
                                    // specials keep theirs.
                                    objectState[obj] = playerOnRight ? 2 : 3;

                                    if (objectType[obj] < pointsType)
                                    {
                                        objectFlipped[obj] = !objectFlipped[obj];
                                    }
                                } 
                            } 
                            else 
                            {
                                if (objectState[obj] == 2) 
                                {
                                    objectX[obj] = objectX[obj] - 1;

                                    if (objectX[obj] < leftTargetX) 
                                    {
                                        // Passing the left target settles the object, and colour 0
                                        // is correct here. A correct regular object adds
                                        // multiplier * bonusMultiplier; a correct special plays
                                        // the sound and applies its effect. Both raise the
                                        // multiplier.
                                        objectState[obj] = 0;
                                        
                                        if (objectColor[obj] ==0)
                                        {
                                            correctCount++;

                                            if (objectType[obj] < pointsType) 
                                            {
                                                score += (multiplier * bonusMultiplier);
                                                updateScoreText();
                                            } 
                                            else 
                                            {
                                                playPowerup();
                                                onSpecial(objectType[obj], true, objectColor[obj]);
                                            }

                                            multiplier++;
                                        } 
                                        else 
                                        {
                                            missCount++;
                                            missesSinceSpecial++;
                                            // Loses a quarter, at least one, and never goes below
                                            // 1: 10 becomes 8, 3 becomes 2, and 1 drops to 0 and
                                            // is reset to 1.
                                            multiplier = multiplier - ((multiplier >> 2) == 0 ? 1 : (multiplier >> 2));

                                            if (multiplier <= 0) 
                                            {
                                                multiplier = 1;
                                            }

                                            if (objectType[obj] < pointsType) 
                                            {
                                                
                                                // A missed regular object costs 3 energy, floored at
                                                // 0. onGameOver ends the game only at 0, so 34 such
                                                // misses from full energy end it.
                                                energy = energy - 3;

                                                if (energy < 0)
                                                {
                                                    energy = 0;
                                                }

                                                onGameOver(false);
                                            } 
                                            else 
                                            {
                                                onSpecial(objectType[obj], false, objectColor[obj]);
                                            }
                                        }

                                        // Every 45th settled object forces the next spawn to be a
                                        // special, provided more than 10 spawns have passed since
                                        // the last forced one.
                                        if (((correctCount + missCount) % 45 == 0) && spawnCount > 10) 
                                        {
                                            forceSpecial = true;
                                        }

                                        // Checked after every settle, so the 447th settled object
                                        // requests the results state.
                                        checkLevelEnd();
                                    }
                                } 
                                else 
                                {
                                    if (objectState[obj] == 3) 
                                    {
                                        objectX[obj] = objectX[obj] + 1;

                                        // Mirror of the left branch: passing the right target
                                        // settles the object, and a nonzero colour is correct
                                        // here.
                                        if (objectX[obj] > rightTargetX) 
                                        {
                                            objectState[obj] = 0;

                                            if (objectColor[obj] != 0) 
                                            {
                                                correctCount++;

                                                if (objectType[obj] < pointsType)
                                                {
                                                    score += (multiplier * bonusMultiplier);
                                                    updateScoreText();
                                                } 
                                                else 
                                                {
                                                    playPowerup();
                                                    onSpecial(objectType[obj], true, objectColor[obj]);
                                                }

                                                multiplier++;
                                            } 
                                            else 
                                            {
                                                missCount++;
                                                missesSinceSpecial++;
                                                multiplier = multiplier - ((multiplier >> 2) == 0 ? 1 : (multiplier >> 2));

                                                if (multiplier <= 0) 
                                                {
                                                    multiplier = 1;
                                                }

                                                if (objectType[obj] < pointsType) 
                                                {
                                                    energy = energy - 3;

                                                    if (energy < 0) 
                                                    {
                                                        energy = 0;
                                                    }

                                                    onGameOver(false);
                                                } 
                                                else 
                                                {
                                                    onSpecial(objectType[obj], false, objectColor[obj]);
                                                }
                                            }

                                            if (((correctCount + missCount) % 45 == 0) && spawnCount > 10) 
                                            {
                                                forceSpecial = true;
                                            }

                                            checkLevelEnd();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                if (gameState == 3) 
                {
                    // Advances each active object's animation by whole periods of elapsed time.
                    // Regular frames wrap within spriteFrameCount and special frames within 8, and
                    // flipped objects count down.
                    for (int obj = 29; obj >= 0; obj--)
                    {
                        if (objectState[obj] > 0) 
                        {
                            objectTimer[obj] += frameElapsed;

                            while (objectState[obj] > 0 && objectTimer[obj] > objectPeriod[obj]) 
                            {
                                objectTimer[obj] -= objectPeriod[obj];

                                if (objectFlipped[obj]) 
                                {
                                    objectFrame[obj] = objectFrame[obj] - 1;

                                    if (objectType[obj] < pointsType) 
                                    {
                                        if (objectFrame[obj] < 0) 
                                        {
                                            objectFrame[obj] = objectFrame[obj] + spriteFrameCount;
                                        }
                                    } 
                                    else 
                                    {
                                        if (objectFrame[obj] < 0) 
                                        {
                                            objectFrame[obj] = objectFrame[obj] + 8;
                                        }
                                    }
                                } 
                                else 
                                {
                                    objectFrame[obj] = objectFrame[obj] + 1;

                                    if (objectType[obj] < pointsType) 
                                    {
                                        if (objectFrame[obj] >= spriteFrameCount)
                                        {
                                            objectFrame[obj] -= spriteFrameCount;
                                        }
                                    } 
                                    else 
                                    {
                                        if (objectFrame[obj] >= 8)
                                        {
                                            objectFrame[obj] -= 8;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Message text scrolls up while a message is shown
                scrollAccum += frameElapsed;

                while (scrollAccum > scrollPeriod)
                {
                    scrollAccum -= scrollPeriod;

                    // The row rises only while a message is shown; showMessage puts it back at
                    // mid-screen.
                    if (messageCount > 0 && messageQueue[0] != null)
                    {
                        messageRowY--;
                    }
                }

                // Spawn the next note once the song has reached its tick
                if (songData != null && songPosIndex < SongData.noteTicks.length && gameState == 3 && songTicks + tempoPenalty >= SongData.noteTicks[songPosIndex])
                {
                    // Lateness in ticks is carried: it is passed to spawnObject and added to the
                    // next songTicks, so later notes keep their spacing. tempoPenalty makes each
                    // note's threshold arrive sooner by its amount. At most one note spawns per
                    // frame.
                    songOffset = (int)(songTicks - SongData.noteTicks[songPosIndex]);
                    spawnObject(songOffset);
                    songTimeAccum += SongData.noteTicks[songPosIndex];
                    // songStartTime moves to this frame, so the next entry of noteTicks is
                    // measured from this spawn.
                    songStartTime = frameTime;
                    currentTempo = tempo;
                    songPosIndex++;
                }

                // Remaining energy is converted to bonus points after a completed song
                if (gameState == 8 && System.currentTimeMillis() - lastChangeTime > 4000 && correctCount + missCount == 447)
                {
                    // Every 50 ms one energy point becomes 375 * bonusMultiplier points; 60 energy
                    // at bonus 2 yields 45000 over about three seconds. The conversion ends at
                    // energy 0, which is what lets the results screen move on.
                    energyAccum += frameElapsed;

                    while (energyAccum > energyInterval && energy > 0)
                    {
                        energyAccum -= energyInterval;
                        energy--;
                        bonusPoints += bonusMultiplier * 375;
                        score += bonusMultiplier * 375;
                        updateScoreText();
                    }
                }
            }
        
        // Later items cover earlier ones, so the order is background, player, objects, particles,
        // targets, side bars, icon boxes, text, arrows, then the results or menu overlay.
        if (gameState == 3 || gameState == 8 || gameState == 10)
        {
            // Clears to black first, so areas outside the background stay blank.
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(backgroundImage, backgroundX, backgroundY, anchor);

            // Each sprite is drawn by clipping to the destination cell and offsetting the whole
            // sheet so the wanted cell falls inside the clip. The player's pose row depends on
            // playerOnRight.
            graphics.setClip(playerX, playerY + 1, cellSize, threeHalfCell);
            graphics.drawImage(spriteSheet2, playerX, playerOnRight ? (playerY - doubleCell) : playerY - quadCell, anchor);

            for (int obj = 29; obj >= 0; obj--)
            {
                if (objectState[obj] > 0)
                {
                    graphics.setClip(objectX[obj], objectY[obj], cellSize, cellSize);
                    // The sheet column is objectColor / cellSize plus frame % 8, and the row is
                    // objectType / cellSize plus frame / 8. A colour of 8 cells with frame 11
                    // shows column 11, one row below the type's row.
                    graphics.drawImage(spriteSheet, (objectX[obj] - objectColor[obj]) - ((objectFrame[obj] % 8) * cellSize), (objectY[obj] - objectType[obj]) - ((objectFrame[obj] / 8) * cellSize), anchor);
                }
            }

            graphics.setClip(0, 0, screenWidth, screenHeight);

            for (int p = 199; p >= 0; p--)
            {
                if (particleLife[p] > 0) 
                {
                    graphics.setColor(particlePalette[particleColorIndex[p]]);
                    graphics.fillRect(particleX[p], particleY[p], particleLife[p], particleLife[p]);
                }
            }

            // The left target shows row 0 of spriteSheet2 and the right target row 1, both from
            // column 0.
            graphics.setClip(leftTargetX, leftTargetY, cellSize, cellSize);
            graphics.drawImage(spriteSheet2, leftTargetX, leftTargetY, anchor);
            graphics.setClip(rightTargetX, rightTargetY, cellSize, cellSize);
            graphics.drawImage(spriteSheet2, rightTargetX, rightTargetY - cellSize, anchor);

            // Left bar: green for correct and red above it for misses, each as a share of
            // tripleCell. 100 correct of 447 on a 48-pixel bar gives 10 pixels of green.
            graphics.setClip(barLeftX, 0, cellSize, fiveHalfCell);
            graphics.setColor(0);
            graphics.fillRect(leftBarX, doubleCell, quarterCell, tripleCell);
            graphics.setColor(0x00FF00);
            graphics.fillRect(leftBarX, quintCell - ((tripleCell * correctCount) / totalNotes), quarterCell, ((tripleCell * correctCount) / totalNotes));
            graphics.setColor(0xFF0000);
            graphics.fillRect(leftBarX, (quintCell - ((tripleCell * correctCount) / SongData.noteCount)) - ((tripleCell * missCount) / totalNotes), quarterCell, ((tripleCell * missCount) / totalNotes));
            // The frame sprite is drawn over the fills, and the clip keeps it to the bar's cell.
            graphics.drawImage(spriteSheet2, barLeftX - cellSize, 0, anchor);

            graphics.setClip(barRightX - cellSize, 0, cellSize, fiveHalfCell);
            graphics.setColor(0);
            // Right bar: energy's share of tripleCell, full at 100.
            graphics.fillRect(rightBarX, doubleCell, quarterCell, tripleCell);
            graphics.setColor(0x00FF00);
            graphics.fillRect(rightBarX, quintCell - ((tripleCell * energy) / 100), quarterCell, ((tripleCell * energy) / 100));
            graphics.drawImage(spriteSheet2, barRightX - tripleCell, 0, anchor);

            graphics.setClip(leftButtonX + 1, bottomRowY + eighthCell, halfCell - 2, quarterCell);
            graphics.setColor(palette[paletteIndex]);
            graphics.fillRect(leftButtonX, bottomRowY, halfCell, halfCell);
            // The bonus icon's sprite row moves by half a cell per bonusMultiplier step.
            graphics.drawImage(spriteSheet2, leftButtonX - quadCell, (bottomRowY + halfCell) - (bonusMultiplier * halfCell), anchor);

            graphics.setClip(rightButtonX + 1, bottomRowY + eighthCell, halfCell - 2, quarterCell);

            // The event icon shows while 2 s or more remain. In the last 2 s it stays on unless
            // rampActive is set; then it shows only while eventTimer % 100 exceeds 50, a blink of
            // about 50 ms on and 50 ms off.
            if (eventTimer >= 2000 || (eventTimer > 0 && eventTimer < 2000 && (!rampActive || (rampActive && eventTimer % 100 > 50)))) 
            {
                graphics.setColor(palette[paletteIndex]);
                graphics.fillRect(rightButtonX, bottomRowY, halfCell, halfCell);
                graphics.drawImage(spriteSheet2, (rightButtonX + halfCell) - quintCell, bottomIconY, anchor);
            } 
            else 
            {
                graphics.setColor(0);
                graphics.fillRect(rightButtonX, bottomRowY, halfCell, halfCell);
            }

            // The top message takes priority over the countdown, which shows whole seconds left;
            // 2500 ms left shows 2.
            if (messageCount > 0 && messageQueue[0] != null) 
            {
                drawText(messageQueue[0], -206, messageRowY);
            } 
            else 
            {
                if (eventTimer > 0) 
                {
                    drawText(new StringBuffer("" + (eventTimer / 1000)), -206, timerRowY);
                }
            }

            drawText(scoreText, -206, scoreRowY);
            drawText(hiScoreText, -206, hiScoreRowY);

            if (sideArrowsTimer > 0) 
            {
                graphics.setClip(leftArrowX + 1, buttonRowY + 1, cellSize - 2, cellSize - 2);
                graphics.drawImage(spriteSheet2, leftArrowX - tripleCell, buttonRowY - leftArrowOffset, anchor);
                graphics.setClip(rightArrowX + 1, buttonRowY + 1, cellSize - 2, cellSize - 2);
                graphics.drawImage(spriteSheet2, rightArrowX - tripleCell, buttonRowY - rightArrowOffset, anchor);
            } 

            if (centerArrowTimer > 0) 
            {
                graphics.setClip(centerArrowX + 1, buttonRowY + 1, cellSize - 2, cellSize - 2);
                graphics.drawImage(spriteSheet2, centerArrowX - tripleCell, buttonRowY - centerArrowOffset, anchor);
            }

            // Results appear over time from lastChangeTime: the count at once and the total after
            // 1 s, then, for a completed song, energy after 2 s and bonus after 3 s. Once energy
            // is 0, the screen leaves after 5 s for a lost game or 9 s for a completed one, going
            // to the ad state or straight to the menu.
            if (gameState == 8) 
            {
                drawText(new StringBuffer(correctCount + " CORRECT"), -206, cellSize);

                if (System.currentTimeMillis() - lastChangeTime > 1000)
                {
                    drawText(new StringBuffer("OF " + (correctCount + missCount)), -206, cellSize + glyphHeight);
                }

                if (System.currentTimeMillis() - lastChangeTime > 2000 && correctCount + missCount == 447) 
                {
                    drawText(new StringBuffer(energyResult + "% ENERGY"), -206, doubleCell);
                }

                if (System.currentTimeMillis() - lastChangeTime > 3000 && correctCount + missCount == 447) 
                {
                    drawText(new StringBuffer(bonusPoints + " BONUS"), -206, doubleCell + glyphHeight);
                }

                if ((System.currentTimeMillis() - lastChangeTime > 5000 && energy == 0 && correctCount + missCount < 447) || (System.currentTimeMillis() - lastChangeTime > 9000 && energy == 0 && correctCount + missCount == 447)) 
                {
                    if (adsEnabled)
                    {
                        nextState = 1;
                    }
                    else
                    {
                        nextState=10;
                    }

                    // Saves here too, because the conversion may have raised the score after
                    // checkLevelEnd saved it.
                    if (score > hiScore) 
                    {
                        hiScore = score;
                        saveHiScore();
                    }
                }
            } 
            else 
            {
                // Menu rows: replay, share and exit at four, five and six cells down, matching the
                // pointer hit bands. Held buttons use a different sprite row.
                if (gameState == 10) 
                {
                    drawText(new StringBuffer(correctCount + " CORRECT"), -206, cellSize);
                    drawText(new StringBuffer("OF " + (correctCount + missCount)), -206, cellSize + glyphHeight);
                    drawText(new StringBuffer(energyResult + "% ENERGY"), -206, doubleCell);
                    drawText(new StringBuffer(bonusPoints + " BONUS"), -206, doubleCell + glyphHeight);

                    graphics.setClip((screenWidth>>1) - doubleCell, quadCell, quadCell, cellSize);
                    graphics.drawImage(spriteSheet2, (screenWidth>>1) - doubleCell, replayHeld?-tripleCell:-doubleCell, anchor);

                    // On pointer devices the second image of each button is drawn only after a
                    // play key has set pointerDown.
                    if(!hasPointerEvents() || pointerDown){
                        graphics.drawImage(spriteSheet2,(screenWidth >>1)-sixCell,replayHeld?-tripleCell:-doubleCell,anchor);
                    }

                    graphics.setClip((screenWidth>>1) - doubleCell, quintCell, quadCell, cellSize);
                    graphics.drawImage(spriteSheet2, (screenWidth>>1) - doubleCell, shareHeld?-quadCell:-tripleCell, anchor);

                    if(!hasPointerEvents() || pointerDown){
                        graphics.drawImage(spriteSheet2,(screenWidth >>1)-sixCell,shareHeld?-quadCell:-tripleCell,anchor);
                    }

                    graphics.setClip((screenWidth>>1) - doubleCell, sixCell, quadCell, cellSize);
                    graphics.drawImage(spriteSheet2, (screenWidth>>1) - doubleCell, -quadCell, anchor);

                    if(!hasPointerEvents() || pointerDown){
                        graphics.drawImage(spriteSheet2,(screenWidth >>1)-sixCell,-quadCell,anchor);
                    }
                }
            }

            // Shows the finished frame in one step.
            flushGraphics();
            }

            try 
            {
                Thread.sleep(frameDelay);
            } 
            catch (Exception ex) 
            {
            }

            // State changes take effect between frames. Entering 1 shows an ad and then requests
            // the menu, 4 restarts with loaded assets, and 5 reloads the images as well.
            // lastChangeTime restarts the results timing.
            if (nextState != gameState) 
            {
                gameState = nextState;

                if (gameState == 1)
                {
                    if (adsEnabled)
                    {
                        if (adsEnabled)
                        {
                            Hashtable prop = new Hashtable();
                            prop.put("Key_Age", "24");
                            prop.put("Key_Keywords", "Entertainment,Games");
                            prop.put("Key_interstitial_GO_btn", "Go");
                            prop.put("Key_interstitial_SKIP_btn", "Skip");
                            String adsId="YOUR_AD_SPOT_ID";
                            AdLauncher.show(midlet, adsId, prop);
                        }

                        nextState = 10;
                    }
                }
                else 
                {
                    if (gameState == 4) 
                    {
                        stopMusic();
                        // A restart keeps images, song data and the effect player; stopMusic
                        // clears the song player so initGame creates a new one.
                        initGame();
                    }
                    else 
                    {
                        if (gameState == 5) 
                        {
                            spriteSheet = null;
                            spriteSheet2 = null;
                            fontImage = null;
                            backgroundImage = null;
                            splashImage = null;
                            stopMusic();
                            initGame();
                        }
                    }
                }

                lastChangeTime = System.currentTimeMillis();
            }
        }

        // stopped releases hideNotify's wait. A requested stop quits the midlet. Otherwise a clean
        // exit sets state 2, and an error paints its message until a key or tap quits.
        stopped = true;
        running = false;

        if (stopRequested)
        {
            quit();
        }

        if (errorState == 0)
        {
            nextState = 2;
            gameState = 2;
        }
        else 
        {
            gameState = 7;
            nextState = 7;
            graphics.setColor(0x081828);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(0xFFFF7F);

            // errorState selects one message, and for state 1 the exception text is appended.
            if (errorState == 1) 
            {
                drawTextBlock(new String[]{"Oh", "no!", "\n", "\n", "An", "unknown", "error", "has", "occurred.", "\n", "\n", errorMessage});
            } 
            else if (errorState == 2) 
            {
                if (resolution > 320) 
                {
                    drawTextBlock(new String[]{"Oh", "no!", "\n", "\n", "There's", "not", "enough", "memory", "available", "to", "run", "Pirate", "Diamonds.", "\n", "\n", "Try", "closing", "some", "apps,", "wait", "a", "minute,", "and", "then", "try", "again."});
                } 
                else 
                {
                    drawTextBlock(new String[]{"Oh", "no!", "\n", "\n", "There's", "not", "enough", "memory", "available", "to", "run", "Pirate", "Diamonds.", "\n", "\n", "Try", "closing", "some", "apps,", "wait", "a", "minute,", "and", "then", "try", "again."});
                }
            } 
            else if (errorState == 3) 
            {
                drawTextBlock(new String[]{"Please", "be", "fair!", "\n", "\n", "It", "appears", "you", "have", "an", "ad-blocker", "installed.", "\n", "This", "version", "of", "Pirate", "Diamonds", "is", "free,", "because", "it's", "funded", "by", "ads.", "Please", "disable", "your", "ad-blocker", "to", "play", "-", "or", "buy", "the", "ad-free", "version."});
            } 
            else if (errorState == 4) 
            {
                drawTextBlock(new String[]{"Oh", "no!", "\n", "\n", "There's", "no", "internet", "connection", "available.", "\n", "This", "version", "of", "Pirate", "Diamonds", "is", "free,", "to", "play", "because", "it's", "funded", "by", "ads.", "It", "needs", "a", "working", "internet", "connection", "to", "fetch", "ads.", "\n", "Please", "fix", "your", "connection", "to", "play", "-", "or", "buy", "the", "ad-free", "version."});
            }

            flushGraphics();
        }
    }

    /**
     * Applies a special's effect on a correct catch, or shows a message on a miss. Either way
     * missesSinceSpecial resets, so missing a special does not count against the next reward.
     */
    private void onSpecial(int objectType, boolean correct, int color)
    {
        if (correct)
        {
            // Icon row from the special's index, 0 for points up to 6 for bonus; index 2 gives
            // bottomRowY - cellSize.
            bottomIconY = objectType - pointsType;
            bottomIconY /= cellSize;
            bottomIconY = bottomRowY - (bottomIconY * halfCell);

            if (objectType == pointsType)
            {
                score += (12500 * bonusMultiplier);
                activeEventType = pointsType;
                eventTimer = 3000;
                rampActive = false;
                showMessage("" + (12500 * bonusMultiplier) + " POINTS!", 3000);
            } 
            else if (objectType == slowDownType) 
            {
                // Slows the tempo by 15 and adds twice the drop to tempoPenalty. From currentTempo
                // 130 and tempo 130, tempo becomes 115 and the penalty grows by 30 ticks.
                tempo-=15;
                tempoPenalty += 2 * (currentTempo - tempo);
                activeEventType = slowDownType; 
                eventTimer = 3000;
                rampActive = false;
                showMessage("SLOW DOWN", 3000);
            } 
            else if (objectType == allWhiteType) 
            {
                activeEventType = allWhiteType;
                eventTimer = 6000;
                // For 6 s new objects take the collected object's colour, so all of them belong to
                // one side.
                eventColor = color;
                rampActive = true;

                if(color ==0)
                {
                    showMessage("ALL WHITE!", 3000);
                }else{
                    showMessage("ALL BLACK!", 3000);
                }
            } 
            else if (objectType == autoRampType) 
            {
                activeEventType = autoRampType;
                eventTimer = 8000;
                rampActive = true;
                showMessage("AUTO RAMP!", 3000);
            } 
            else if (objectType == energyGainType) 
            {
                // The large gain adds 20 energy and the small one 10, both capped at 100.
                energy += 20;

                if (energy > 100) 
                {
                    energy = 100;
                }

                activeEventType = energyGainType;
                eventTimer = 3000;
                rampActive = false;

                showMessage("ENERGY GAIN!", 3000);
            }
            else if (objectType == energyGainSmallType) 
            {
                energy += 10;

                if (energy > 100) 
                {
                    energy = 100;
                }

                activeEventType = energyGainSmallType;
                eventTimer = 3000;
                rampActive = false;
                
                showMessage("ENERGY GAIN!", 3000);
            } 
            else if (objectType == bonusType) 
            {
                // The bonus multiplier caps at 8. Beyond that a bonus pays points like the points
                // special, without starting the event icon.
                if (bonusMultiplier < 8) 
                {
                    bonusMultiplier++;
                    activeEventType = bonusType;
                    eventTimer = 3000;
                    rampActive = false;
                    showMessage("BONUS *" + bonusMultiplier + "!", 3000);
                } 
                else 
                {       
                    score += (12500 * bonusMultiplier);
                    rampActive = false;
                    showMessage("" + (12500 * bonusMultiplier) + " POINTS!", 3000);
                }
            }
        }
        else
        {
            // A missed special only shows a message naming the loss.
            if (objectType == pointsType)
            {
                showMessage("NO POINTS!", 3000);
            }
            else
            {
                if (objectType == slowDownType)
                    showMessage("OH NO!", 3000);
                else
                    if (objectType == allWhiteType)
                        showMessage("OH WELL...", 3000);
                    else
                        if (objectType == autoRampType)
                            showMessage("ARGH!", 3000);
                        else
                            if (objectType == energyGainType)
                                showMessage("AWWW!", 3000);
                            else
                                if (objectType == energyGainSmallType)
                                    showMessage("BUMMER!", 3000);
                                else
                                    if (objectType == bonusType)
                                        showMessage("MISSED BONUS!", 3000);
            }
        }

        missesSinceSpecial = 0;
    }

    /**
     * Centres the text on the screen whatever x is passed, drawing right to left with one clip per
     * glyph. Seven glyphs of 10 pixels start at centre + 25 and end at centre - 35, spanning 70
     * pixels around the centre. A character not in the font string, such as a space, gives index
     * -1, which puts the strip to the right of the clip and leaves that cell blank.
     */
    private static void drawText(StringBuffer text, int x, int y)
    {
        x = (screenWidth>>1) + (((text.length() - 2) * glyphWidth) >> 1);

        for (int i = text.length() - 1; i >= 0; i--)
        {
            graphics.setClip(x, y, glyphWidth, glyphHeight);
            graphics.drawImage(fontImage, x - (glyphWidth * "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!*%.=".indexOf(text.charAt(i))), y, anchor);
            x -= glyphWidth;
        }
    }

    /**
     * Any key in the ad state switches to the menu and is then handled by the menu branch. During
     * play, the left, centre and right key groups set or toggle playerOnRight and show the pressed
     * arrow; pound toggles music and vibrateKey toggles vibration. At the menu the keys replay,
     * share or exit. Exit keys stop the game in any state, and any key on the error screen quits.
     */
    public final void keyPressed(int keyCode) 
    {
        if(gameState==1){//showing ads
            nextState=10;
            gameState=10;
        }
        if(gameState==3){

            if (keyCode == KEY_NUM1 || keyCode == KEY_NUM4 || keyCode == KEY_NUM7
                    || keyCode == KEY_STAR || getGameAction(keyCode) == LEFT
                    || getGameAction(keyCode) == DOWN || keyCode == leftKey)
            {
                // The left group sets playerOnRight to true, which makes objects at the hit line
                // move left.
                playerOnRight = true;
                leftArrowOffset = cellSize;
                pointerDown = true;
            }
            else
                if (keyCode == KEY_NUM2 || keyCode == KEY_NUM5 || keyCode == KEY_NUM8
                        || keyCode == KEY_NUM0 || getGameAction(keyCode) == FIRE)
                {
                    // The centre group toggles the side.
                    playerOnRight = !playerOnRight;
                    centerArrowOffset = tripleCell;
                    pointerDown = true;
                }
                else
                    if (keyCode == KEY_NUM3 || keyCode == KEY_NUM6 || keyCode == KEY_NUM9
                            || getGameAction(keyCode) == RIGHT || getGameAction(keyCode) == UP
                            || keyCode == rightKey)
                    {
                        playerOnRight = false;
                        rightArrowOffset = quintCell;
                        pointerDown = true;
                    }
                    else
                        if (keyCode == KEY_POUND)
                        {
                            if (musicVolume == 0)
                            {
                                musicVolume = 100;
                                showMessage("MUSIC ON", 3000);
                            }
                            else
                            {
                                musicVolume = 0;
                                showMessage("MUSIC OFF", 3000);
                            }

                            if (volumeControl != null)
                            {
                                volumeControl.setLevel(musicVolume);
                            }
                        }
                        else
                            if (keyCode == vibrateKey)
                            {
                                vibrateEnabled = !vibrateEnabled;

                                if (vibrateEnabled)
                                    showMessage("VIBRATE ON", 3000);
                                else
                                    showMessage("VIBRATE OFF", 3000);
                            }
        }
        else if(gameState==10)
        {
            // Replay requests state 4; the held flag shows the pressed button until the key is
            // released.
            if (keyCode == KEY_NUM5 || getGameAction(keyCode) == FIRE || keyCode == KEY_NUM1) 
            {
                replayHeld = true;
                nextState=4; 
            } else 
            {
                if (keyCode == KEY_NUM2) 
                {
                    // Builds a share code. The locale selects a code from 0 to 13, and a missing
                    // or unlisted locale gives 0.
                    shareHeld = true;
                    int localeCode = 0;
                    String localeString = System.getProperty("microedition.locale");
                    if (localeString == null) {localeCode = 0;}
                    else {if ((localeString.equals("da"))||(localeString.equals("da-DK")))  {localeCode = 1;}
                    else {if (localeString.equals("de")) {localeCode = 2;}
                    else {if ((localeString.equals("fr"))||(localeString.equals("fr-CA")))  {localeCode = 3;}
                    else {if ((localeString.equals("es"))||(localeString.equals("es-ES"))||(localeString.equals("es-US")))  {localeCode = 4;}
                    else {if ((localeString.equals("no"))||(localeString.equals("no-NO"))||(localeString.equals("nn"))||(localeString.equals("nb"))) {localeCode = 5;}
                    else {if ((localeString.equals("sv")))  {localeCode = 6;}
                    else {if ((localeString.equals("fi"))||(localeString.equals("fi-FI")))  {localeCode = 7;}
                    else {if ((localeString.equals("nl"))||(localeString.equals("nl-NL")))  {localeCode = 8;}
                    else {if ((localeString.equals("is"))||(localeString.equals("is-IS")))  {localeCode = 9;}
                    else {if ((localeString.equals("it")))  {localeCode = 10;}
                    else {if ((localeString.equals("ga")))  {localeCode = 11;}
                    else {if ((localeString.equals("pl"))||(localeString.equals("pl-PL")))  {localeCode = 12;}
                    else {if ((localeString.equals("zh"))||(localeString.equals("zh-CN")))  {localeCode = 13;}
                    else {localeCode = 0;}
                    }
                    }
                    }
                    }
                    }
                    }
                    }
                    }
                    }
                    }
                    }
                    }
                    }
                    // Joins the seven-digit score, the last three digits of the settled count and
                    // of the correct count, and the locale code into one decimal number of at most
                    // 15 digits, which fits a long. It is then written in base 62 with this digit
                    // set. Score 1234, 447 settled, 300 correct and locale 0 give 12344473000.
                    String base ="0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
                    StringBuffer totalDigits = new StringBuffer("000");
                    StringBuffer correctDigits = new StringBuffer("000");

                    totalDigits.append((correctCount + missCount));
                    correctDigits.append(correctCount);
                    while (totalDigits.length() > 3) totalDigits.deleteCharAt(0);
                    while (correctDigits.length() > 3) correctDigits.deleteCharAt(0);

                    long linearNum = Long.parseLong(
                            scoreText.toString()+totalDigits.toString()+correctDigits.toString()+Integer.toString(localeCode));
                    String shareCode = "";

                    // Builds the most significant digit first; a value of 0 gives an empty code.
                    while (linearNum > 0) {
                        long rem = linearNum % base.length();
                        shareCode = base.charAt((int) rem) + shareCode;
                        linearNum = (linearNum - rem) / (base.length());
                    }

                    try 
                    {
                        // Hands the address with the code to the platform; a failure only records
                        // the message.
                        midlet.platformRequest("http://www.facebook.com/sharer.php?u=http://www.gamesite.example/?"+shareCode);
                    } catch (Exception ex) 
                    {
                        errorMessage = ex.toString();
                    }
                } else 
                {
                    // Exit from the menu: if the loop has already ended, quit now; otherwise run
                    // quits after its loop.
                    if (keyCode == KEY_NUM0) 
                    {
                        stopMusic();
                        stopRequested = true;
                        running = false;

                        if (stopped)
                        {
                            quit();
                        }
                    }
                }
            }
        }

        // Exit keys work in every state and use the same stop sequence as the menu exit.
        if (keyCode == exitKeyA || keyCode == exitKeyB)
        {
            stopMusic();
            stopRequested = true;
            running = false;

            if (stopped) 
            {
                quit();
            }
        }

        if (gameState == 7)
        {
            quit();
        }
    }

    /**
     * Any release restores every arrow and button to its resting look, whichever key was pressed.
     */
    public final void keyReleased(int keyCode) 
    {
        leftArrowOffset = 0;
        centerArrowOffset = doubleCell;
        rightArrowOffset = quadCell;
        replayHeld = false;
        shareHeld = false;
        keyCenterHeld = false;
    }

    /**
     * State 9 returns to the menu. During play, a tap outside the arrow row moves the row under
     * the finger; the thirds then pick left, right or toggle and show the arrows for 7 s. At the
     * menu the tap's band maps to keys 1, 2 or 0, and taps exactly on a band edge do nothing. Any
     * tap on the error screen quits.
     */
    public final void pointerPressed(int x, int y)
    {
        if(gameState==9)
        {
            nextState=10;
        }
        if (gameState == 3)
        {
            if (y < buttonRowY || y > buttonRowY + cellSize)
            {
                buttonRowY = y - halfCell;
            }

            if (x <= edgeZone)
            {
                playerOnRight = true;
                leftArrowOffset = cellSize;
                sideArrowsTimer = 7000;
            }
            else
                if (x >= (screenWidth - edgeZone))
                {
                    playerOnRight = false;
                    rightArrowOffset = quintCell;
                    sideArrowsTimer = 7000;
                }
                else
                {
                    playerOnRight = !playerOnRight;
                    centerArrowOffset = tripleCell;
                    centerArrowTimer = 7000;
                }
        } 
        else
            if (gameState == 10)
            {
                if (y > quadCell && y < quintCell)
                {
                    keyPressed(KEY_NUM1);
                } 
                else 
                    if (y > quintCell && y < sixCell)
                    {
                        keyPressed(KEY_NUM2);
                    } 
                    else 
                        if (y > sixCell && y < sevenCell)
                        {
                            keyPressed(KEY_NUM0);
                        }
            } 
            else 
                if(gameState == 7) 
                {
                    quit();
                }
    }

    /**
     * Dragging into an outer third picks that side, and the middle third leaves the choice
     * unchanged. It acts in every state.
     */
    public final void pointerDragged(int x, int y)
    {
        if (x <= edgeZone)
        {
            playerOnRight = true;
        }
        else
        {
            if (x >= (screenWidth - edgeZone))
            {
                playerOnRight = false;
            }
        }
    }

    public final void pointerReleased(int x, int y)
    {
        leftArrowOffset = 0;
        centerArrowOffset = doubleCell;
        rightArrowOffset = quadCell;
        replayHeld = false;
        shareHeld = false;
        keyCenterHeld = false;
    }

    /**
     * Adds the current ms to a table entry and reduces the sum modulo n, giving 0 to n - 1. The
     * index walks down the table and wraps. n must be positive.
     */
    private int randomInt(int n)
    {
        int num = (int)((randomTable[randomIndex] + System.currentTimeMillis()) % n);
        randomIndex--;

        if (randomIndex < 0) 
        {
            randomIndex = randomTable.length - 1;
        }

        return (num);
    }

    /**
     * Starts a new object at the top of the column, a quarter cell above the background, advanced
     * one pixel per msPerPixel of offset; a negative offset leaves it at the top. Regular objects
     * take the next lane, and forced specials are chosen from misses, tempo and energy.
     */
    private void spawnObject(int offset)
    {
        objectX[spawnIndex] = playerStartX;
        objectY[spawnIndex] = backgroundY - quarterCell;

        // Advance the new object by the time it is already late
        while (offset >= msPerPixel)
        {
            offset = (int)(offset - msPerPixel);
            objectY[spawnIndex]++;
        }

        objectState[spawnIndex] = 1;
        // Period of 50 to 90 ms in steps of 10, taken from the clock.
        objectPeriod[spawnIndex] = (int)(System.currentTimeMillis() % 5) * 10 + 50;

        // During all white the colour is forced. Otherwise it is 0 or 8 cells at random, which
        // picks the left or right half of the sheet and the correct side.
        if (eventTimer > 0 && activeEventType == allWhiteType)
        {
            objectColor[spawnIndex] = eventColor;
        }
        else
        {
            objectColor[spawnIndex] = ((randomInt(2) << 3) * cellSize);
        }

        if (forceSpecial)
        {
            forceSpecial = false;
            spawnCount = 0;
            objectPeriod[spawnIndex] = 60;
            // Default taken from the clock: one of the first six special types, which excludes
            // bonus. It stays whenever no branch below assigns a type, as at energy 0.
            objectType[spawnIndex] = (pointsType + ((int)(System.currentTimeMillis() % 6) * cellSize));

            // With no miss since the last special the reward is a bonus step, or points once the
            // multiplier is at its cap of 8.
            if (missesSinceSpecial == 0)
            {
                if (bonusMultiplier < 8)
                {
                    objectType[spawnIndex] = bonusType;
                }
                else
                {
                    objectType[spawnIndex] = pointsType;
                }
            }
            else
            {
                // rand is 0 to 99, taken from the clock. Bands by microsPerBeat: below 400000 is
                // faster than 150 beats per minute, then 444000, then 500000, which is 120. Within
                // each band, higher energy leans to bonus or points and lower energy to energy
                // gains. Slow down, auto ramp and all white become the small energy gain when they
                // would repeat lastObjectType.
                int rand = (int)(System.currentTimeMillis() % 10000) / 100;

                if(SongData.microsPerBeat < 400000)
                {
                    // Fastest band: full energy earns a reward; below that the band hands out slow
                    // downs, events and energy gains.
                    if (energy == 100)
                    {
                        if (bonusMultiplier < 8)
                        {
                            objectType[spawnIndex] = bonusType;
                        }
                        else
                        {
                            objectType[spawnIndex] = pointsType;
                        }
                    }
                    else
                    {
                        if (energy > 75)
                        {
                            if (rand < 50)
                            {
                                if (bonusMultiplier < 8)
                                {
                                    objectType[spawnIndex] = bonusType;
                                }
                                else
                                {
                                    objectType[spawnIndex] = pointsType;
                                }
                            }
                            else
                            {
                                if (lastObjectType == slowDownType)
                                {
                                    objectType[spawnIndex] = energyGainSmallType;
                                }
                                else
                                {
                                    objectType[spawnIndex] = slowDownType;
                                }
                            }
                        }
                        else
                        {
                            if (energy > 50)
                            {
                                if (rand < 25)
                                {
                                    if (lastObjectType == autoRampType)
                                    {
                                        objectType[spawnIndex] = energyGainSmallType;
                                    }
                                    else
                                    {
                                        objectType[spawnIndex] = autoRampType;
                                    }
                                }
                                else
                                {
                                    if (rand < 50)
                                    {
                                        if (lastObjectType == allWhiteType)
                                        {
                                            objectType[spawnIndex] = energyGainSmallType;
                                        }
                                        else
                                        {
                                            objectType[spawnIndex] = allWhiteType;
                                        }
                                    }
                                    else
                                    {
                                        if (rand < 80)
                                        {
                                            if (lastObjectType == slowDownType)
                                            {
                                                objectType[spawnIndex] = energyGainSmallType;
                                            }
                                            else
                                            {
                                                objectType[spawnIndex] = slowDownType;
                                            }
                                        }
                                        else
                                        {
                                            objectType[spawnIndex] = energyGainSmallType;
                                        }
                                    }
                                }
                            }
                            else
                            {
                                if (energy > 25)
                                {
                                    if (rand < 50)
                                    {
                                        objectType[spawnIndex] = energyGainType;
                                    }
                                    else
                                    {
                                        if (rand < 80)
                                        {
                                            if (lastObjectType == slowDownType)
                                            {
                                                objectType[spawnIndex] = energyGainSmallType;
                                            }
                                            else
                                            {
                                                objectType[spawnIndex] = slowDownType;
                                            }
                                        }
                                        else
                                        {
                                            objectType[spawnIndex]= energyGainSmallType;
                                        }
                                    }
                                }
                                else
                                {
                                    if (energy > 0)
                                    {
                                        if (rand < 70)
                                        {
                                            objectType[spawnIndex] = energyGainType;
                                        } else
                                        {
                                            if (lastObjectType == slowDownType)
                                            {
                                                objectType[spawnIndex] = energyGainSmallType;
                                            } 
                                            else
                                            {
                                                objectType[spawnIndex] = slowDownType;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Band down to about 135 beats per minute: above 75 energy, half the picks are
                    // rewards and half are auto ramp or all white.
                    if (SongData.microsPerBeat < 444000)
                    {
                        if (energy == 100)
                        {
                            if (bonusMultiplier < 8)
                            {
                                objectType[spawnIndex] = bonusType;
                            }
                            else
                            {
                                objectType[spawnIndex] = pointsType;
                            }
                        }
                        else
                        {
                            if (energy > 75)
                            {
                                if (rand < 50)
                                {
                                    if (bonusMultiplier < 8)
                                    {
                                        objectType[spawnIndex] = bonusType;
                                    }
                                    else
                                    {
                                        objectType[spawnIndex] = pointsType;
                                    }
                                }
                                else
                                {
                                    if (rand < 75)
                                    {
                                        if (lastObjectType == autoRampType)
                                        {
                                            objectType[spawnIndex] = energyGainSmallType;
                                        }
                                        else
                                        {
                                            objectType[spawnIndex] = autoRampType;
                                        }
                                    }
                                    else
                                    {
                                        if (lastObjectType == allWhiteType)
                                        {
                                            objectType[spawnIndex] = energyGainSmallType;
                                        }
                                        else
                                        {
                                            objectType[spawnIndex] = allWhiteType;
                                        }
                                    }
                                }
                            }
                            else
                            {
                                if (energy > 50)
                                {
                                    if (rand < 25)
                                    {
                                        if (lastObjectType == autoRampType)
                                        {
                                            objectType[spawnIndex] = energyGainSmallType;
                                        }
                                        else
                                        {
                                            objectType[spawnIndex] = autoRampType;
                                        }
                                    }
                                    else
                                    {
                                        if (rand < 50)
                                        {
                                            if (lastObjectType == allWhiteType)
                                            {
                                                objectType[spawnIndex] = energyGainSmallType;
                                            }
                                            else
                                            {
                                                objectType[spawnIndex] = allWhiteType;
                                            }
                                        }
                                        else
                                        {
                                            if (rand < 80)
                                            {
                                                if (bonusMultiplier < 8)
                                                {
                                                    objectType[spawnIndex] = bonusType;
                                                }
                                                else
                                                {
                                                    objectType[spawnIndex] = pointsType;
                                                }
                                            }
                                            else
                                            {
                                                objectType[spawnIndex] = energyGainSmallType;
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    if (energy > 25)
                                    {
                                        if (rand < 25)
                                        {
                                            if (lastObjectType == autoRampType)
                                            {
                                                objectType[spawnIndex] = energyGainSmallType;
                                            }
                                            else
                                            {
                                                objectType[spawnIndex] = autoRampType;
                                            }
                                        }
                                        else
                                        {
                                            if (rand < 50)
                                            {
                                                if (lastObjectType == allWhiteType)
                                                {
                                                    objectType[spawnIndex] = energyGainSmallType;
                                                }
                                                else
                                                {
                                                    objectType[spawnIndex] = allWhiteType;
                                                }
                                            }
                                            else
                                            {
                                                if (rand < 80)
                                                {
                                                    objectType[spawnIndex] = energyGainSmallType;
                                                }
                                                else
                                                {
                                                    objectType[spawnIndex] = energyGainType;
                                                }
                                            }
                                        }
                                    }
                                    else
                                    {
                                        if (energy > 0)
                                        {
                                            if (rand < 50)
                                            {
                                                objectType[spawnIndex] = energyGainType;
                                            }
                                            else
                                            {
                                                if (rand < 80)
                                                {
                                                    objectType[spawnIndex] = energyGainSmallType;
                                                }
                                                else
                                                {
                                                    if (lastObjectType == slowDownType)
                                                    {
                                                        objectType[spawnIndex] = energyGainSmallType;
                                                    }
                                                    else
                                                    {
                                                        objectType[spawnIndex] = slowDownType;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        // Band down to 120 beats per minute: above 75 energy, 80% of the picks are
                        // rewards, and lower energy still favours rewards over help.
                        if (SongData.microsPerBeat < 500000)
                        {
                            if (energy == 100)
                            {
                                if (bonusMultiplier < 8)
                                {
                                    objectType[spawnIndex] = bonusType;
                                }
                                else
                                {
                                    objectType[spawnIndex] = pointsType;
                                }
                            }
                            else
                            {
                                if (energy > 75)
                                {
                                    if (rand < 80)
                                    {
                                        if (bonusMultiplier < 8)
                                        {
                                            objectType[spawnIndex] = bonusType;
                                        }
                                        else
                                        {
                                            objectType[spawnIndex] = pointsType;
                                        }
                                    }
                                    else
                                    {
                                        if (rand < 90)
                                        {
                                            if (lastObjectType == autoRampType)
                                            {
                                                objectType[spawnIndex] = energyGainSmallType;
                                            }
                                            else
                                            {
                                                objectType[spawnIndex] = autoRampType;
                                            }
                                        }
                                        else
                                        {
                                            if (lastObjectType == allWhiteType)
                                            {
                                                objectType[spawnIndex] = energyGainSmallType;
                                            }
                                            else
                                            {
                                                objectType[spawnIndex] = allWhiteType;
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    if (energy > 50)
                                    {
                                        if (rand < 50)
                                        {
                                            if (bonusMultiplier < 8)
                                            {
                                                objectType[spawnIndex] = bonusType;
                                            }
                                            else
                                            {
                                                objectType[spawnIndex] = pointsType;
                                            }
                                        }
                                        else
                                        {
                                            if (rand < 65)
                                            {
                                                if (lastObjectType == autoRampType)
                                                {
                                                    objectType[spawnIndex] = energyGainSmallType;
                                                }
                                                else
                                                {
                                                    objectType[spawnIndex] = autoRampType;
                                                }
                                            }
                                            else
                                            {
                                                if (rand < 80)
                                                {
                                                    if (lastObjectType == allWhiteType)
                                                    {
                                                        objectType[spawnIndex] = energyGainSmallType;
                                                    }
                                                    else
                                                    {
                                                        objectType[spawnIndex] = allWhiteType;
                                                    }
                                                }
                                                else
                                                {
                                                    objectType[spawnIndex] = energyGainSmallType;
                                                }
                                            }
                                        }
                                    }
                                    else
                                    {
                                        if (energy > 25)
                                        {
                                            if (rand < 70)
                                            {
                                                if (bonusMultiplier < 8)
                                                {
                                                    objectType[spawnIndex] = bonusType;
                                                }
                                                else
                                                {
                                                    objectType[spawnIndex] = pointsType;
                                                }
                                            }
                                            else
                                            {
                                                objectType[spawnIndex] = energyGainSmallType;
                                            }
                                        }
                                        else
                                        {
                                            if (energy > 0)
                                            {
                                                if (rand < 50)
                                                {
                                                    objectType[spawnIndex] = energyGainType;
                                                }
                                                else
                                                {
                                                    if (rand < 80)
                                                    {
                                                        if (bonusMultiplier < 8)
                                                        {
                                                            objectType[spawnIndex] = bonusType;
                                                        }
                                                        else
                                                        {
                                                            objectType[spawnIndex] = pointsType;
                                                        }
                                                    }
                                                    else
                                                    {
                                                        objectType[spawnIndex] = energyGainSmallType;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        else
                        {
                            // Slowest band: no slow down or event specials, only rewards and
                            // energy gains.
                            if (energy == 100)
                            {
                                if (bonusMultiplier < 8)
                                {
                                    objectType[spawnIndex] = bonusType;
                                }
                                else
                                {
                                    objectType[spawnIndex] = pointsType;
                                }
                            }
                            else
                            {
                                if (energy > 75)
                                {
                                    if (bonusMultiplier < 8)
                                    {
                                        objectType[spawnIndex] = bonusType;
                                    }
                                    else
                                    {
                                        objectType[spawnIndex] = pointsType;
                                    }
                                }
                                else
                                {
                                    if (energy > 50)
                                    {
                                        if (rand < 80)
                                        {
                                            if (bonusMultiplier < 8)
                                            {
                                                objectType[spawnIndex] = bonusType;
                                            }
                                            else
                                            {
                                                objectType[spawnIndex] = pointsType;
                                            }
                                        }
                                        else
                                        {
                                            objectType[spawnIndex] = energyGainSmallType;
                                        }
                                    }
                                    else
                                    {
                                        if (energy > 25)
                                        {
                                            if (rand < 70)
                                            {
                                                if (bonusMultiplier < 8)
                                                {
                                                    objectType[spawnIndex] = bonusType;
                                                }
                                                else
                                                {
                                                    objectType[spawnIndex] = pointsType;
                                                }
                                            }
                                            else
                                            {
                                                objectType[spawnIndex] = energyGainSmallType;
                                            }
                                        }
                                        else
                                        {
                                            if (energy > 0)
                                            {
                                                if (rand < 50)
                                                {
                                                    objectType[spawnIndex] = energyGainType;
                                                }
                                                else
                                                {
                                                    if (bonusMultiplier < 8)
                                                    {
                                                        objectType[spawnIndex] = bonusType;
                                                    }
                                                    else
                                                    {
                                                        objectType[spawnIndex] = pointsType;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Remembered so the next forced special avoids repeating it. Specials start on a
            // random one of their 8 frames, unflipped, with a 60 ms period.
            lastObjectType = objectType[spawnIndex];
            objectFrame[spawnIndex] = (int)(System.currentTimeMillis() % 8);
            objectFlipped[spawnIndex] = false;
            objectPeriod[spawnIndex] = 60;
        }
        else
        {
            objectPeriod[spawnIndex] = (int)(System.currentTimeMillis() % 5) * 10 + 50;

            // A regular type is the lane's first row, and lanes are spriteFrameCount / 8 rows
            // apart. The frame starts at the clock mod 32 and the direction is picked at random.
            objectType[spawnIndex] = (nextLane * (spriteFrameCount / 8)) * cellSize;
            objectFrame[spawnIndex] = (int)(System.currentTimeMillis() % 32);
            objectFlipped[spawnIndex] = (int)(System.currentTimeMillis() % 2) == 0;

            nextLane++;

            if (nextLane == 3)
            {
                nextLane = 0;
            }
        }

        // spawnCount counts every spawn since the last forced special and gates the next one.
        spawnIndex++;
        spawnCount++;

        if(spawnIndex == 30)
        {
            spawnIndex = 0;
        }
    }

    /**
     * Rebuilds the seven-digit score text, and the hi score text from the live score while it
     * leads, so HI updates during play before anything is saved.
     */
    private static void updateScoreText()
    {
        scoreText = new StringBuffer("0000000" + score);
        scoreText.delete(0, scoreText.length() - 7);

        if (score > hiScore) 
        {
            hiScoreText = new StringBuffer("0000000" + score);
            hiScoreText.delete(0, hiScoreText.length() - 7);
            hiScoreText = new StringBuffer("HI " + hiScoreText);
        }
    }

    private static void showMessage(String text, int duration)
    {
        // The newest message goes to slot 0, and older ones move down a slot. Every new message
        // resets the scroll row to the centre. A full queue drops its oldest; the last slot stays
        // free for the shift.
        for (int i = messageCount; i > 0; i--)
        {
            messageQueue[i] = messageQueue[i - 1];
            messageTimers[i] = messageTimers[i - 1];
        }

        messageQueue[0] = new StringBuffer(text);
        messageTimers[0] = 3000;
        messageCount = Math.min(messageCount + 1, 19);
        messageRowY = timerRowY;
    }

    /**
     * Runs after each settled object. At 447 settled, energy is kept for the results, the hi score
     * is saved and state 8 is requested. The music tempo returns to 125.
     */
    private void checkLevelEnd()
    {
        if (correctCount + missCount == 447) 
        {
            energyResult = energy;

            if (score > hiScore)
            {
                hiScore = score;
                saveHiScore();
            }

            nextState = 8;
            tempo = 125;
            currentTempo = 125;
            setTempo(125);
        }
    }
}
