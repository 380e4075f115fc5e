/*
 * Reads MIDI songs from /Sounds into memory and plays them on a looping MMAPI player held in one
 * field. playTrack builds and prefetches the player without starting it. start applies the static
 * volume and then plays, pause stops in place, and stop releases the player. Each of these methods
 * catches its own exceptions.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {

    // Members
    private VolumeControl volumeControl;
    /**
     * This shared level is passed to the volume control on each start, where 0 is silent; the
     * Screen constructor starts playback only if sound is enabled or this is above zero.
     */
    protected static int volume = 0;
    private String[] songNames = {"7s_Background.mid", "ShootOut_test.mid"};
    private Player player = null;

    // Constructor
    protected SoundPlayer() {
    }

    // Music management
    protected final void playTrack(int track) {
        // Tracks 0 and 1 both load the first song and track 2 loads the second; any other number
        // keeps the current player. Each new player is prefetched and set to loop forever but is
        // not started.
        if (track == 0) {
            try {
                // If readResource returns null, the stream constructor throws, the catch swallows
                // it, and the previous player stays.
                this.player = Manager.createPlayer(new ByteArrayInputStream(this.readResource(this.songNames[0])), "audio/MIDI");
                this.player.realize();
                this.player.prefetch();
                this.player.setLoopCount(-1);
            } catch (Exception e) {
            }
        }
        if (track == 1) {
            try {
                this.player = Manager.createPlayer(new ByteArrayInputStream(this.readResource(this.songNames[0])), "audio/MIDI");
                this.player.realize();
                this.player.prefetch();
                this.player.setLoopCount(-1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (track == 2) {
            try {
                this.player = Manager.createPlayer(new ByteArrayInputStream(this.readResource(this.songNames[1])), "audio/MIDI");
                this.player.realize();
                this.player.prefetch();
                this.player.setLoopCount(-1);
            } catch (Exception e) {
            }
        }
        try {
            this.volumeControl = (VolumeControl) this.player.getControl("VolumeControl");
        } catch (Exception e) {
        }
    }

    private byte[] readResource(String fileName) {
        try {
            DataInputStream inputStream = new DataInputStream(this.getClass().getResourceAsStream("/Sounds/" + fileName));
            ByteArrayOutputStream output = new ByteArrayOutputStream();

            int read;
            // Copies the resource one byte at a time into memory, so the player gets a complete
            // stream.
            while ((read = inputStream.read()) != -1) {
                output.write(read);
            }

            inputStream.close();
            return output.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("MISTAKEN");
            return null;
        }
    }

    protected final void stop() {
        try {
            if (this.player == null) {
                return;
            }

            this.player.stop();
            this.player.deallocate();
            // The field still holds the closed player, so playTrack must run again before start
            // can play.
            this.player.close();
        } catch (Exception e) {
        }
    }

    protected final void pause() {
        try {
            if (this.player == null) {
                return;
            }

            // Stopping without deallocating lets a later start resume from the stopped position.
            this.player.stop();
        } catch (Exception e) {
        }
    }

    protected final void start() {
        try {
            if (this.volumeControl != null) {
                // Volume is applied even when no player exists yet, using the control from the
                // last playTrack.
                this.volumeControl.setLevel(volume);
            }
            if (this.player == null) {
                return;
            }
            this.player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
