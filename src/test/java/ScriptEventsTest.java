import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Scripted events on the board, seen as the states the game passes through while turns are played. */
public class ScriptEventsTest extends Board {

    /**
     * Passes when every listed state was entered since the mark; order and repeats are not
     * checked, and an empty list always passes.
     */
    static void assertSeen(int since, String what, int... states) {
        for (int s : states) {
            assertTrue(what + " (state " + s + ") in " + seenSince(since), seenSince(since, s));
        }
    }

    @Test
    public void levelOneOpensWithDialoguesAndCameraPansAndPaysABonusForTheTank() throws Exception {
        toMainMenu();
        // The mark is taken before the level starts, so the opening banner counts.
        int m = mark();
        startLevel(1, false);
        assertSeen(m, "level banner, dialogues, camera pans", 28, 4, 33);
        // script of level 1: when the tank (id 8) is destroyed, bonus money floats up (40) and a dialogue follows
        m = mark();
        assertTrue("bomber paid", bomber(4, 1));
        assertSeen(m, "bonus money, dialogue", 40, 4);
    }

    @Test
    public void levelTwoHasABomberRunAHelicopterDropAndAJetRun() throws Exception {
        toMainMenu();
        int m = mark();
        startLevel(2, false);
        // Two ended turns bring the level to turn 3, where the last listed event happens.
        endTurn();
        endTurn();
        // start: enemy bomber (38); turn 2: helicopter drops a rifleman (36); turn 3: another drop and a jet run (37)
        assertSeen(m, "bomber run, drop, jet run", 38, 36, 37);
    }

    @Test
    public void levelThreeHasABarrageAndAnExplosion() throws Exception {
        toMainMenu();
        int m = mark();
        startLevel(3, false);
        endTurn();
        endTurn();
        // turn 2: artillery barrage (30); turn 3: a scripted explosion destroys a unit (43)
        assertSeen(m, "barrage, explosion", 30, 43);
    }
}
