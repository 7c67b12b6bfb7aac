/*
 * Wraps one MIDI Player loaded from a classpath resource. The constructor creates, realizes and
 * prefetches it with a loop count; start plays it, stop halts and rewinds it, and setVolume
 * adjusts its level. close releases the player and clears the field.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MusicPlayer {
    public Player player;

    public MusicPlayer(String path, int loopCount) {
        try {
            // The stream is looked up relative to the String class. Any failure here or in the
            // following steps is only printed, and if createPlayer throws, player stays null.
            player = Manager.createPlayer("0".getClass().getResourceAsStream(path), "audio/midi");
            player.realize();
            player.setLoopCount(loopCount);
            player.prefetch();
        } catch (Exception e) {
            System.out.println("Music(String FileName, int loop)");
        }
    }

    public void start() {
        try {
            player.start();
        } catch (Exception e) {
            System.out.println("startMusic()");
        }
    }

    public void stop() {
        try {
            // 400 = Player.STARTED
            if (player.getState() == Player.STARTED) {
                player.stop();
            }
            // The rewind to zero runs even when the player was not playing, so the next start
            // always begins from the top.
            player.setMediaTime(0L);
        } catch (Exception e) {
            System.out.println("stopMusic()");
        }
    }

    public void setVolume(int level) {
        if (player != null) {
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(level);
        }
    }

    public void close() {
        try {
            if (player.getState() == Player.STARTED) {
                player.stop();
            }
            player.deallocate();
            player.close();
            // Once the field is null, setVolume does nothing, and start and stop fall into their
            // catch blocks.
            player = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
