/*
 * Checks that the first boot saves slot 14 as zero, and that a restart then goes from state 0
 * straight to state 8.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends GameHarness {

    @Test
    public void firstLaunchAsksForSoundThenLaterLaunchesGoStraightToTheTitle() throws Exception {
        bootToMainMenu();
        assertEquals("first-launch flag saved as answered", 0, savedRecord()[14]);
        restart();
        // Polls until the game leaves its boot state 0.
        while (screen.state == 0) {
            Thread.sleep(10);
        }
        assertEquals(8, screen.state);
        press(SOFT_LEFT);
        waitState(1, 2000);
    }
}
