import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The song chart read from a standard MIDI file. */
public class SongDataTest
{
    @Test
    public void shippedSongHasTheGamesChart()
    {
        // The constructor fills SongData's static fields from <name>.mid, and the asserts read
        // them afterwards.
        new SongData("pirate");
        assertEquals("pirate.mid", SongData.midiName);
        assertEquals(447, SongData.noteCount);
        assertEquals(447, SongData.noteTicks.length);
        assertEquals(480, SongData.ticksPerBeat);
        assertEquals(480000, SongData.microsPerBeat);
        // At 125 bpm a tick is 1 ms: notes come at least 100 ms apart.
        for (int n = 1; n < SongData.noteCount; n++)
        {
            // Each entry counts ticks since the previous note, so this checks spacing rather than
            // position.
            assertTrue("note " + n, SongData.noteTicks[n] >= 100);
        }
    }

    @Test
    public void readsRunningStatusMetaSysexAndNoteOffs() throws Exception
    {
        // The header gives format 1, three tracks and 96 ticks per beat. Each track length must
        // match the bytes that follow it.
        int[] file = {
            'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 1, 0, 3, 0, 96,
            // Tempo track: a name, then 600000 us per beat.
            'M', 'T', 'r', 'k', 0, 0, 0, 19,
            0x00, 0xFF, 0x03, 0x04, 't', 'u', 'n', 'e',
            0x00, 0xFF, 0x51, 0x03, 0x09, 0x27, 0xC0,
            0x00, 0xFF, 0x2F, 0x00,
            // The chart's track.
            'M', 'T', 'r', 'k', 0, 0, 0, 49,
            0x00, 0xC0, 0x05,                         // program change: one data byte
            0x0A, 0x90, 0x3C, 0x64,                   // note at 10
            0x60, 0x3C, 0x00,                         // running status, velocity 0: a note-off
            0x00, 0xFF, 0x51, 0x03, 0x07, 0xA1, 0x20, // a later tempo is not the song's
            0x00, 0xF0, 0x03, 0x7E, 0x7F, 0xF7,       // sysex
            0x81, 0x48, 0x90, 0x3E, 0x64,             // two-byte delta 200: note 96 + 200 later
            0x28, 0x3E, 0x00,                         // note-off
            0x14, 0x40, 0x50,                         // running status note, 40 + 20 later
            0x10, 0xB0, 0x07, 0x64,                   // control change
            0x10, 0x40, 0x00,                         // running status of the control change
            0x08, 0x90, 0x43, 0x64,                   // note, 16 + 16 + 8 later
            0x00, 0xFF, 0x2F, 0x00,
            // A second track's notes are not the chart.
            'M', 'T', 'r', 'k', 0, 0, 0, 11,
            0x00, 0x90, 0x30, 0x64, 0x60, 0x30, 0x00, 0x00, 0xFF, 0x2F, 0x00,
        };
        byte[] bytes = new byte[file.length];
        for (int n = 0; n < file.length; n++)
        {
            // The cast keeps the low eight bits, so 0xFF becomes -1 as a byte.
            bytes[n] = (byte)file[n];
        }
        // The file goes in the folder this test class was loaded from, so the load of "made" below
        // finds it there.
        File dir = new File(SongDataTest.class.getResource("SongDataTest.class").toURI()).getParentFile();
        Files.write(new File(dir, "made.mid").toPath(), bytes);

        new SongData("made");
        assertEquals(96, SongData.ticksPerBeat);
        // 0x0927C0 is 600000 us per beat, or 100 bpm. The 0x07A120 tempo in the chart's track is
        // not taken.
        assertEquals(600000, SongData.microsPerBeat);
        assertEquals(4, SongData.noteCount);
        // These are gaps since the previous note: 10; 96 + 200 = 296 across the note-off; 40 + 20
        // = 60; 16 + 16 + 8 = 40.
        assertArrayEquals(new int[] {10, 296, 60, 40}, SongData.noteTicks);

        // A missing song leaves an empty chart at the default tempo.
        new SongData("missing");
        assertEquals(0, SongData.noteCount);
        assertEquals(0, SongData.noteTicks.length);
        // 500000 us per beat is the MIDI default of 120 bpm.
        assertEquals(500000, SongData.microsPerBeat);
    }
}
