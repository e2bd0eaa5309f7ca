import java.io.DataInputStream;
import java.util.Vector;

/**
 * Parses a MIDI resource into the note chart. Results go to static fields, so the SongData built
 * last wins.
 */
public final class SongData
{
    // The song's MIDI resource, opened by the music player.
    public static String midiName = null;
    // Ticks per beat: the MIDI file's division.
    public static int ticksPerBeat = 480;
    // Microseconds per beat: the file's first tempo, or the MIDI default of 120 bpm.
    public static int microsPerBeat = 500000;
    public static int noteCount = 0;
    // Ticks from the previous note to each note. The first counts from the start of its track.
    public static int[] noteTicks = new int[0];

    /**
     * The fields are reset first, so a failed load leaves no notes and the default tempo rather
     * than the previous song's. ticksPerBeat is only set once the header is read.
     */
    public SongData(String name)
    {
        midiName = name + ".mid";
        microsPerBeat = 500000;
        noteCount = 0;
        noteTicks = new int[0];

        try
        {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(midiName));

            // Header chunk: "MThd", its length, format, track count and division.
            dis.readInt();
            int headerLength = dis.readInt();
            dis.readUnsignedShort();
            int trackCount = dis.readUnsignedShort();
            ticksPerBeat = dis.readUnsignedShort();
            // Skips any header bytes past the six just read, so a longer header still parses.
            dis.skipBytes(headerLength - 6);

            boolean tempoFound = false;

            for (int t = 0; t < trackCount; t++)
            {
                // Track chunk: "MTrk", its length, then events, each behind a delta time.
                dis.readInt();
                byte[] track = new byte[dis.readInt()];
                dis.readFully(track);

                Vector notes = new Vector();
                int pos = 0;
                int ticks = 0;
                int status = 0;

                while (pos < track.length)
                {
                    // Variable-length numbers hold 7 bits per byte, the high bit set on all but
                    // the last byte.
                    int value = 0;
                    int b;

                    do
                    {
                        // Reading past the end of a track throws, and the catch below ends the
                        // load there. Charts from earlier tracks are kept.
                        b = track[pos++] & 0xFF;
                        value = (value << 7) | (b & 0x7F);
                    }
                    while (b >= 0x80);

                    // Ticks build up over every event, note-offs and meta included, and reset only
                    // when a note is recorded. Example: a note, its note-off 240 ticks later, then
                    // the next note 240 ticks after that gives 480.
                    ticks += value;

                    // Without a status byte the event repeats the last channel event's status
                    // (running status).
                    int command = status;

                    // A byte below 0x80 is data, so the running status stays.
                    if ((track[pos] & 0x80) != 0)
                    {
                        command = track[pos++] & 0xFF;
                    }

                    if (command == 0xFF || command == 0xF0 || command == 0xF7)
                    {
                        // Meta events have a type byte. Meta and sysex then give their length.
                        int type = (command == 0xFF) ? (track[pos++] & 0xFF) : 0;
                        int length = 0;

                        do
                        {
                            b = track[pos++] & 0xFF;
                            length = (length << 7) | (b & 0x7F);
                        }
                        while (b >= 0x80);

                        // Set Tempo: 3 bytes of microseconds per beat. Only the first one counts.
                        if (type == 0x51 && !tempoFound)
                        {
                            microsPerBeat = ((track[pos] & 0xFF) << 16) | ((track[pos + 1] & 0xFF) << 8) | (track[pos + 2] & 0xFF);
                            tempoFound = true;
                        }

                        pos += length;
                    }
                    else
                    {
                        // Only channel events become running status; meta and sysex leave it
                        // unchanged.
                        status = command;

                        // A note-on with velocity 0 is a note-off and is not a note of the chart.
                        if ((status & 0xF0) == 0x90 && track[pos + 1] != 0)
                        {
                            notes.addElement(new Integer(ticks));
                            ticks = 0;
                        }

                        // Program change and channel pressure carry one data byte, the rest two.
                        pos += ((status & 0xF0) == 0xC0 || (status & 0xF0) == 0xD0) ? 1 : 2;
                    }
                }

                // The chart is the first track that has notes.
                if (noteCount == 0 && notes.size() > 0)
                {
                    noteCount = notes.size();
                    noteTicks = new int[noteCount];

                    for (int i = 0; i < noteCount; i++)
                    {
                        noteTicks[i] = ((Integer)notes.elementAt(i)).intValue();
                    }
                }
            }

            dis.close();
        }
        catch (Exception ex)
        {
            // Any failure keeps whatever was parsed up to that point.
            System.out.println("SongData: " + midiName + ": " + ex.toString());
        }
    }
}
