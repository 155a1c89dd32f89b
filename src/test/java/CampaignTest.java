/*
 * Checks the two campaign entries of the main menu. Each test restarts the game with a saved
 * record, starts or continues the campaign and waits until the game settles in state 2. It then
 * compares the own units on the overview with the level file, cell by cell, and counts the
 * enemies.
 */
import static org.junit.Assert.assertEquals;

import java.util.List;
import org.junit.Test;

public class CampaignTest extends Board {

    /** Own units where the level file puts them, as "x,y" strings, and as the overview shows them. */
    static String placedOwn() {
        StringBuilder b = new StringBuilder();
        // Columns are walked outer and rows inner. The assertions compare whole strings, so they
        // match only if cellsOf lists the cells in this same order.
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                int type = placedType(x, y);
                // 127 marks a cell with no placed unit; any other type that is not an enemy counts
                // as own.
                if (type != 127 && !isEnemyType(type)) {
                    b.append(x).append(',').append(y).append(' ');
                }
            }
        }
        return b.toString();
    }

    static String shown(List<int[]> cells) {
        StringBuilder b = new StringBuilder();
        for (int[] c : cells) {
            b.append(c[0]).append(',').append(c[1]).append(' ');
        }
        return b.toString();
    }

    @Test
    public void newCampaignStartsLevelOneWithItsUnitsAndSavesItAsTheLevelToContinue() throws Exception {
        toMainMenu();
        restartWithRecord(5, true);
        newCampaign();
        assertEquals(2, settle(30000));
        char[][] map = overview();
        assertEquals("own units of level 1" + show(map), placedOwn(), shown(cellsOf(map, OWN)));
        assertEquals("enemies of level 1" + show(map), 3, foes(map).size());
        // Slot 13 of the saved record must hold 1 right after the new campaign starts.
        assertEquals("level to continue", 1, savedRecord()[13]);
    }

    @Test
    public void continueLoadsTheSavedLevel() throws Exception {
        toMainMenu();
        restartWithRecord(2, true);
        continueCampaign();
        // This makes the level-file helpers read level 2 before placedOwn is compared.
        useLevel(2);
        assertEquals(2, settle(30000));
        char[][] map = overview();
        // read on level 2's 11 x 13 grid, the own units stand where level2.dat puts them
        assertEquals("own units of level 2" + show(map), placedOwn(), shown(cellsOf(map, OWN)));
        assertEquals("enemies and the structure of level 2" + show(map), 5, foes(map).size());
    }
}
