import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class PirateDiamonds extends MIDlet
{
    /**
     * Null until the first startApp. Kept across pauses, so a resume keeps the same game state.
     */
    private GameScreen gameScreen = null;

    public void startApp()
    {
        // One screen for the MIDlet's whole life. A resume shows the same screen again.
        if (gameScreen == null)
        {
            gameScreen = new GameScreen(this);
        }

        Display.getDisplay(this).setCurrent(gameScreen);
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
        // GameScreen.quit calls this to leave, so it ends the MIDlet itself.
        notifyDestroyed();
    }
}
