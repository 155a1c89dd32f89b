/*
 * Drives the game by key presses from the main menu into state 9 and toggles three consecutive
 * rows with FIRE and DOWN. It then leaves with SOFT_RIGHT and checks that slots 3 to 5 of the
 * saved record read zero.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsTest extends GameHarness {

    @Test
    public void toggledOptionsAreSavedAndReadBackOnRestart() throws Exception {
        bootToMainMenu();
        press(DOWN, 2);
        press(FIRE);
        waitState(9, 2000);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        press(SOFT_RIGHT);
        waitState(1, 2000);
        int[] record = savedRecord();
        assertEquals("music", 0, record[3]);
        assertEquals("vibration", 0, record[4]);
        assertEquals("animations", 0, record[5]);
        // music on again, unsaved; the next launch reads the saved "off" back, and leaving the options saves it again
        press(FIRE);
        waitState(9, 2000);
        press(UP, 2);
        press(FIRE);
        restart();
        // After a restart the game stops in state 8, so SOFT_LEFT is needed before the main menu
        // (state 1) appears.
        waitState(8, 20000);
        press(SOFT_LEFT);
        waitState(1, 2000);
        press(FIRE);
        waitState(9, 2000);
        press(SOFT_RIGHT);
        assertEquals("music after the restart", 0, savedRecord()[3]);
    }
}
