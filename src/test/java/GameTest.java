import org.junit.After;

/** Ends the game that each test started, so the next test starts its own. */
public abstract class GameTest
{
    protected Game game;

    @After
    public void end() throws Exception
    {
        // Null when the test failed before its game started.
        if (game != null)
        {
            game.exit();
        }
    }
}
