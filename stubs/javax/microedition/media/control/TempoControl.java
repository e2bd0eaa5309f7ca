// Stand-in for the JSR-135 TempoControl interface, which the emulator's media API lacks and no
// package here serves. Only the member the game calls. The emulator's players answer null for it.
package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * This extends Control directly, unlike JSR-135, where TempoControl extends RateControl and adds
 * getTempo.
 */
public interface TempoControl extends Control
{
    // Tempo in milli-beats per minute.
    int setTempo(int millitempo);
}
