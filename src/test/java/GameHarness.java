import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import org.microemu.app.Headless;

/** Boots the MIDlet once per test class in MicroEmulator's headless phone and drives its canvas. */
public class GameHarness {

    /**
     * These are the negative key codes the emulated phone sends for arrows, fire and the soft
     * keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static GameScreen screen;

    static GameScreen boot() throws InterruptedException {
        Thread phone = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "JTF.jad", "JTF"});
            }
        });
        // A daemon thread does not keep the JVM alive once the tests are done.
        phone.setDaemon(true);
        phone.start();
        long end = System.currentTimeMillis() + 20000;
        // The loop polls for up to 20 s. If no GameScreen became current, screen stays null.
        while (screen == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            if (JTF.instance != null && Display.getDisplay(JTF.instance).getCurrent() instanceof GameScreen) {
                screen = (GameScreen) Display.getDisplay(JTF.instance).getCurrent();
            }
        }
        return screen;
    }

    /** Boots and answers the first-launch sound prompt: the game stands in the main menu. */
    static void bootToMainMenu() throws InterruptedException {
        boot();
        waitState(76, 20000);
        press(SOFT_LEFT);
        waitState(8, 2000);
        press(SOFT_LEFT);
        waitState(1, 2000);
    }

    /** Starts the MIDlet again, as the phone does on the next launch: a new JTF, GameScreen and game thread. */
    static void restart() throws InterruptedException {
        GameScreen old = screen;
        new JTF().startApp();
        long end = System.currentTimeMillis() + 5000;
        // The loop waits for a different GameScreen. After 5 s, screen may still be the old one,
        // and nothing fails here.
        while (screen == old && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            if (Display.getDisplay(JTF.instance).getCurrent() instanceof GameScreen) {
                screen = (GameScreen) Display.getDisplay(JTF.instance).getCurrent();
            }
        }
    }

    /** Saves this record and starts the game again, back in the main menu after the title. */
    static void restartFrom(int[] record) throws Exception {
        writeRecord(record);
        restart();
        waitState(8, 20000);
        press(SOFT_LEFT);
        waitState(1, 2000);
    }

    /** Replaces the game's saved record with these ints, in the game's own save format. */
    static void writeRecord(int[] record) throws RecordStoreException, IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Each int is written as 4 big-endian bytes; savedRecord reads them back the same way.
        for (int i = 0; i < record.length; i++) {
            out.writeInt(record[i]);
        }
        // With false, a missing store throws instead of being created. Record 1 must already
        // exist.
        RecordStore store = RecordStore.openRecordStore("jtf", false);
        store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
    }

    /** The ints of the game's saved record. */
    static int[] savedRecord() throws RecordStoreException, IOException {
        RecordStore store = RecordStore.openRecordStore("jtf", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        // Trailing bytes that do not make a whole int are ignored.
        int[] record = new int[data.length / 4];
        for (int i = 0; i < record.length; i++) {
            record[i] = in.readInt();
        }
        return record;
    }

    /** Waits until the game is in state s, at most ms milliseconds, and fails otherwise. */
    static void waitState(int s, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (screen.state != s && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(s, screen.state);
    }

    /** Taps a key and waits until the game's loop has handled it. */
    static void press(int keyCode) throws InterruptedException {
        // The key goes down and up at once; the game loop sees only the tap.
        screen.keyPressed(keyCode);
        screen.keyReleased(keyCode);
        long end = System.currentTimeMillis() + 2000;
        // The wait for keyStates[10] to clear is at most 2 s, then 60 ms more so the frame after
        // the key is drawn.
        while (screen.keyStates[10] != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        Thread.sleep(60);
    }

    static void press(int keyCode, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }
}
