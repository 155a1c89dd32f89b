/*
 * Wraps one MIDI Player: load creates and realizes it from a resource, and play restarts it from
 * the beginning, looping endlessly when looping is set. Every media and vibration call catches
 * Throwable, so if load fails the player is null and later calls do nothing.
 */
import java.io.InputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * One MIDI track played through javax.microedition.media, and vibration. A sound that cannot be
 * played is skipped without stopping the game.
 */
public class SoundPlayer {

    public boolean looping = false;

    private Player player = null;

    public void load(String path) {
        try {
            InputStream in = getClass().getResourceAsStream(path);
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
        } catch (Throwable ex) {
            player = null;
        }
    }

    public void play() {
        try {
            // Stopping and rewinding first makes each call restart the track from the beginning.
            player.stop();
            player.setMediaTime(0);
            // In MMAPI a loop count of -1 repeats without end.
            player.setLoopCount(looping ? -1 : 1);
            player.start();
        } catch (Throwable ex) {
        }
    }

    public void stop() {
        try {
            player.stop();
        } catch (Throwable ex) {
        }
    }

    public static void vibrate(int ms) {
        try {
            Display.getDisplay(JTF.instance).vibrate(ms);
        } catch (Throwable ex) {
        }
    }
}
