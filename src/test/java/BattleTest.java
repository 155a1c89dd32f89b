/*
 * Plays campaign levels through the Board helpers and checks the visible results. Each test starts
 * a level with startLevel, takes overview snapshots, and compares them or the recorded state
 * sequence between mark() positions. The first test drives the simple player for several turns
 * until an enemy is gone. The second follows the game's own unit objects through one enemy turn.
 * The third uses the next-unit and previous-unit keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;

/** Campaign level 1 with animations on: moves, the enemy's turn, attacks, and the unit keys. */
public class BattleTest extends Board {

    /**
     * Joins the coordinates of every cell of the given kinds into one string, so two snapshots are
     * equal only when the same cells are occupied.
     */
    static String cells(char[][] map, char... kinds) {
        StringBuilder b = new StringBuilder();
        for (int[] c : cellsOf(map, kinds)) {
            b.append(Arrays.toString(c));
        }
        return b.toString();
    }

    @Test
    public void unitsWalkTheEnemyActsInItsTurnAndAttacksDestroyAnEnemy() throws Exception {
        startLevel(1, true);
        char[][] start = overview();
        int foes = foes(start).size();

        // first turn: every unit walks toward the enemy
        int m = mark();
        int state = playTurn();
        // Row 1 of the two-row dialog declines ending the turn, so the board (state 2) returns.
        if (state == 27) {
            // the automatic "end turn?" after the last order: not yet
            chooseRow(1);
            press(SOFT_LEFT);
            waitState(2, 2000);
        }
        char[][] moved = overview();
        assertTrue("units walk (31): " + seenSince(m), seenSince(m, 31));
        assertFalse("own units on new cells" + show(start) + show(moved), cells(start, OWN).equals(cells(moved, OWN)));

        m = mark();
        assertEquals("the player's turn again", 2, endTurn());
        assertTrue("enemy turn 32, then the banner 28: " + seenSince(m), seenSince(m, 32) && seenSince(m, 28));
        char[][] after = overview();
        assertFalse("an enemy moved" + show(moved) + show(after), cells(moved, ENEMY, GOAL).equals(cells(after, ENEMY, GOAL)));

        // then the units attack until an enemy is destroyed
        stopBelow = foes;
        boolean closeUp = false;
        for (int turn = 0; turn < 4; turn++) {
            m = mark();
            state = playTurn();
            closeUp |= seenSince(m, 7);
            // The loop also stops when the level leaves play, for example on a win or loss screen.
            if (foes(lastMap).size() < foes || state != 2 && state != 27) {
                break;
            }
            state = endTurn();
        }
        assertTrue("an own attack opens the close-up 7", closeUp);
        assertTrue("an enemy fewer on the overview" + show(lastMap), foes(lastMap).size() < foes);
    }

    @Test
    public void noEnemyWalksFartherThanItsMovePointsInItsTurn() throws Exception {
        // level 4: the enemy rifleman at (8, 4), with 3 move points, is sent to (5, 3), four cells away
        startLevel(4, false);
        Map<Unit, int[]> start = new HashMap<Unit, int[]>();
        // Only AI-controlled units are tracked; the Unit objects themselves are the keys, so their
        // col and row are read again after the turn.
        for (Unit u : units()) {
            if (u != null && u.aiControlled) {
                start.put(u, new int[] {u.col, u.row});
            }
        }
        assertEquals("the player's turn again", 2, endTurn());
        int moved = 0;
        for (Map.Entry<Unit, int[]> e : start.entrySet()) {
            Unit u = e.getKey();
            // This is the Manhattan distance between the start and end cells, which never exceeds
            // the length of the walked path.
            int steps = distance(e.getValue(), new int[] {u.col, u.row});
            moved += steps > 0 ? 1 : 0;
            assertTrue("an enemy of type " + u.type + " walked " + steps + " cells with " + u.moveRange + " move points", steps <= u.moveRange);
        }
        assertTrue("enemies moved", moved > 0);
    }

    @Test
    public void nextAndPreviousUnitKeysSelectOwnUnits() throws Exception {
        startLevel(1, true);
        // the game's unit list runs column by column: the first own unit is the rocket soldier at (2, 10), the last the hummer at (6, 10)
        press(NEXT_UNIT);
        // Gives the camera about five frames per map row to bring the cursor to the chosen unit
        // before its position is assumed.
        waitTicks(5 * height);
        cursorIsAt(2, 10);
        int m = mark();
        cursorTo(2, 8);
        press(FIRE);
        afterOrder();
        assertTrue("the rocket soldier walks: " + seenSince(m), seenSince(m, 31));
        char[][] map = overview();
        assertEquals("rocket soldier moved up" + show(map), OWN, map[2][8]);

        // From the first unit, going back selects the last one in the list.
        press(PREV_UNIT);
        waitTicks(5 * height);
        cursorIsAt(6, 10);
        m = mark();
        cursorTo(6, 8);
        press(FIRE);
        afterOrder();
        assertTrue("the hummer walks: " + seenSince(m), seenSince(m, 31));
        map = overview();
        assertEquals("hummer moved up" + show(map), OWN, map[6][8]);
        assertTrue("hummer left its cell" + show(map), map[6][10] != OWN);
    }
}
