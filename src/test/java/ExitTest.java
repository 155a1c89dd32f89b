/*
 * Exits from the main menu through state 10, then checks that the save marker was written and the
 * MIDlet is gone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameHarness {

    @Test
    public void exitSavesAndDestroysTheMidlet() throws Exception {
        bootToMainMenu();
        // With the store deleted, the marker can only come from this exit's save.
        RecordStore.deleteRecordStore("jtf");
        press(SOFT_RIGHT);
        waitState(10, 2000);
        press(SOFT_LEFT);
        Thread.sleep(500);
        assertEquals("save marker", 20070213, savedRecord()[0]);
        assertFalse("the phone is back in its launcher", MIDletBridge.getCurrentMIDlet() instanceof JTF);
    }
}
