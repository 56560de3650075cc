// Stand-in for the phone's audio device (kept out of the MIDlet jar): MicroEmulator's own Manager has no
// player for AMR and no sound line for MIDI here, so every content type gets a silent player instead.
// It is loaded ahead of MicroEmulator's Manager on the emulator's class path.
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

public final class Manager {
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        // A null type stays null; MMAPI detects it.
        if (stream == null)
            throw new IllegalArgumentException("no stream");
        return new SilentPlayer(type);
    }
}
