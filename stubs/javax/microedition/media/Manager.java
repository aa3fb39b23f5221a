/*
 * Stand-in for the host's javax.microedition.media.Manager (MicroEmulator 2.0.4), whose own
 * answers no content types and a null player. It holds only the two members the game calls and
 * hands MIDI on to the host's own MidiAudioPlayer, as a handset lists and plays "audio/midi".
 * It comes before the host's jars on the class path and is not packed into the MIDlet jar.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

public final class Manager {

    public static String[] getSupportedContentTypes(String protocol) {
        return new String[] {"audio/midi"};
    }

    /** The host's player reports a failure to open by printing it; its return value says nothing. */
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        MidiAudioPlayer player = new MidiAudioPlayer();
        player.open(stream, type);
        return player;
    }
}
