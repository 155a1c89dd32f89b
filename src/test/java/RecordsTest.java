import org.junit.Test;

public class RecordsTest extends GameHarness {

    @Test
    public void starsOfLevelSixteenAreReadBackAtTheNextStart() throws Exception {
        bootToMainMenu();
        int[] record = savedRecord();
        // Index 46 holds level 16's stars; only a restart makes the game read the edited record.
        record[46] = 1;
        restartFrom(record);
        press(UP);
        press(FIRE);
        waitState(13, 2000);
        press(DOWN, 3);
        press(FIRE);
        // level replay costs one star: it opens only if level 16's star came back
        waitState(17, 2000);
    }
}
