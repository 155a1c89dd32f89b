/*
 * Drives the main menu's fourth row into state 11 and opens each of its three rows in turn (states
 * 14, 12, 15), checking that state 15's index starts at 1 and wraps from 1 to 16.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest extends GameHarness {

    @Test
    public void helpMenuOpensHowToPlayAboutAndRecordsPerLevel() throws Exception {
        bootToMainMenu();
        press(DOWN, 3);
        press(FIRE);
        waitState(11, 2000);
        press(FIRE);
        waitState(14, 2000);
        press(SOFT_RIGHT);
        waitState(11, 2000);
        press(DOWN);
        press(FIRE);
        waitState(12, 2000);
        press(SOFT_RIGHT);
        press(DOWN);
        press(FIRE);
        waitState(15, 2000);
        assertEquals(1, BaseCanvas.selectedIndex);
        press(RIGHT);
        assertEquals(2, BaseCanvas.selectedIndex);
        // From 2, the first press reaches 1 and the second wraps to 16.
        press(LEFT, 2);
        assertEquals("records wrap from level 1 to level 16", 16, BaseCanvas.selectedIndex);
        press(SOFT_RIGHT);
        waitState(11, 2000);
    }
}
