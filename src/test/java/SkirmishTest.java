import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Skirmish (main menu row 1 → 21): against the phone (49) or two players on one phone (48), on a map or a random map. */
public class SkirmishTest extends Board {

    /** Main menu with animations off (a faster enemy turn), then skirmish row 0 (vs CPU, 49) or 1 (two players, 48). */
    private static void skirmish(int row) throws Exception {
        toMainMenu();
        int[] record = savedRecord();
        // Animations off only take effect through a restart from the edited record.
        record[5] = 0;
        restartFrom(record);
        chooseRow(1);
        press(FIRE);
        waitState(21, 2000);
        chooseRow(row);
        press(FIRE);
        waitState(row == 0 ? 49 : 48, 2000);
    }

    /** In 48/49: map n (1..19) with LEFT/RIGHT, FIRE, the board; the helpers read /net/level n.dat. */
    private static void startMap(int n) throws Exception {
        chooseRow(0);
        // Capped at 19 presses, one per map; a cursor that never reaches n - 1 is caught by the
        // assertion below.
        for (int i = 0; i < 19 && BaseCanvas.subCursor != n - 1; i++) {
            press(RIGHT);
        }
        assertEquals("map " + n, n - 1, BaseCanvas.subCursor);
        press(FIRE);
        waitState(2, 3000);
        // The helpers read the board layout of map n from this file.
        useFile("/net/level" + n + ".dat");
        assertEquals(2, settle(20000));
    }

    /** Own units only in the upper half, enemies only in the lower half, count of each. */
    private static void assertHalves(char[][] map, int count) {
        for (int[] c : cellsOf(map, OWN)) {
            // c[1] is the row: on a 10-row map, own units sit in rows 0..4 and enemies in rows
            // 5..9.
            assertTrue("own unit in the upper half" + show(map), c[1] < height / 2);
        }
        for (int[] c : cellsOf(map, ENEMY)) {
            assertTrue("enemy in the lower half" + show(map), c[1] >= height / 2);
        }
        assertEquals("own units" + show(map), count, cellsOf(map, OWN).size());
        assertEquals("enemies" + show(map), count, cellsOf(map, ENEMY).size());
    }

    private static String cells(char[][] map, char kind) {
        StringBuilder b = new StringBuilder();
        for (int[] c : cellsOf(map, kind)) {
            b.append(c[0]).append(',').append(c[1]).append(' ');
        }
        return b.toString();
    }

    @Test
    public void againstTheCpuOnAMapTheEnemyMovesInItsTurn() throws Exception {
        skirmish(0);
        chooseRow(0);
        press(RIGHT);
        assertEquals("RIGHT: next map", 1, BaseCanvas.subCursor);
        press(LEFT, 2);
        // From map 2 (index 1), one LEFT gives index 0 and the second wraps to 18.
        assertEquals("LEFT wraps to map 19", 18, BaseCanvas.subCursor);
        // map 1: 10 x 10, five units a side
        startMap(1);
        char[][] start = overview();
        assertHalves(start, 5);
        int m = mark();
        assertEquals("the player's turn again", 2, endTurn());
        assertTrue("enemy turn 32 then the banner 28: " + seenSince(m), seenSince(m, 32) && seenSince(m, 28));
        char[][] after = overview();
        // Both strings list cells in cellsOf order, so equal strings mean no enemy changed cell.
        assertFalse("an enemy moved" + show(start) + show(after), cells(start, ENEMY).equals(cells(after, ENEMY)));
    }

    @Test
    public void againstTheCpuOnARandomMapBothSidesHaveUnits() throws Exception {
        skirmish(0);
        chooseRow(1);
        press(FIRE);
        waitState(22, 2000);
        chooseRow(0);
        press(RIGHT);
        assertEquals("size: medium (15)", 1, BaseCanvas.selectedIndex);
        chooseRow(1);
        press(RIGHT);
        assertEquals("terrain: next", 1, BaseCanvas.subCursor);
        press(SOFT_LEFT);
        waitState(2, 3000);
        // A random map has no level file, so the size picked on the screen is set for the helpers
        // by hand.
        width = 15;
        height = 15;
        cursorX = -1;
        assertEquals(2, settle(20000));
        // 15 x 15: ten units a side
        assertHalves(overview(), 10);
    }

    @Test
    public void twoPlayersTakeTurnsWithTheirOwnUnits() throws Exception {
        skirmish(1);
        startMap(1);
        char[][] first = overview();
        assertHalves(first, 5);
        press(END_TURN);
        waitState(27, 2000);
        chooseRow(0);
        int m = mark();
        press(SOFT_LEFT);
        assertEquals(2, settle(10000));
        assertTrue("banner between the turns: " + seenSince(m), seenSince(m, 28));
        char[][] second = overview();
        // player 2 now commands the lower half: the sides are swapped on the overview
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                char was = first[x][y], now = second[x][y];
                // Own and enemy marks trade places, and every other cell must stay the same.
                assertEquals("cell " + x + "," + y + show(first) + show(second), was == OWN ? ENEMY : was == ENEMY ? OWN : was, now);
            }
        }
        // one of player 2's units, picked with the next-unit key, walks two cells up (a one-cell walk ends within the
        // frame it starts); the key goes through the units column by column, as cellsOf lists them
        int index = 0;
        for (int[] u : cellsOf(second, OWN)) {
            int x = u[0], y = u[1];
            // Counted before the check, so index is this unit's place in cellsOf order and the
            // number of next-unit presses needed to reach it.
            index++;
            // y > 1 keeps y - 2 on the map; both cells above must be ground and open for a
            // two-cell walk.
            if (y > 1 && open(x, y) && second[x][y - 1] == GROUND && second[x][y - 2] == GROUND && open(x, y - 1) && open(x, y - 2)) {
                press(NEXT_UNIT, index);
                // Five ticks per map row: 50 on map 1.
                waitTicks(5 * height);
                cursorIsAt(x, y);
                m = mark();
                fireAt(x, y - 2);
                afterOrder();
                assertTrue("player 2's unit walks: " + seenSince(m), seenSince(m, 31));
                char[][] moved = overview();
                assertEquals("it stands on the new cell" + show(moved), OWN, moved[x][y - 2]);
                return;
            }
        }
        throw new AssertionError("no free cells above player 2's units" + show(second));
    }

    @Test
    public void twoPlayersOnARandomMapStart() throws Exception {
        skirmish(1);
        chooseRow(1);
        press(FIRE);
        waitState(23, 2000);
        assertEquals("size: small (10)", 0, BaseCanvas.selectedIndex);
        press(SOFT_LEFT);
        waitState(2, 3000);
        width = 10;
        height = 10;
        cursorX = -1;
        assertEquals(2, settle(20000));
        assertHalves(overview(), 5);
    }

    @Test
    public void againstTheCpuTheMatchEndsWithTheResultScreen() throws Exception {
        skirmish(0);
        startMap(1);
        // the player only ends turns: the enemy destroys the five own units
        int state = 2;
        // Five minutes at most; if time runs out, state is still 2 and the assertion below fails.
        long end = System.currentTimeMillis() + 300000;
        while (state == 2 && System.currentTimeMillis() < end) {
            state = endTurn();
        }
        assertEquals("result screen", 3, state);
        press(SOFT_LEFT);
        waitState(8, 2000);
    }
}
