// Stand-in for the ad service's launcher. It shows no ad and opens no connection: it names the
// spot and the properties it was handed, and returns.
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public final class AdLauncher
{
    public static void show(MIDlet midlet, String adsId, Hashtable prop)
    {
        System.out.println("AdLauncher stand-in: ad spot " + adsId + " " + prop);
    }
}
