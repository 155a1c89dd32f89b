import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The end of a campaign level: won (ranks, stars, next level) and lost (retry). Animations off for speed. */
public class LevelEndTest extends Board {

    /** Presses SOFT_RIGHT (continue) until the game leaves state s. */
    static void continueFrom(int s) throws InterruptedException {
        // After 4 presses this returns even if the state stays s. The waitState that follows then
        // fails.
        for (int i = 0; i < 4 && screen.state == s; i++) {
            press(SOFT_RIGHT);
            waitTicks(3);
        }
    }

    @Test
    public void winningLevelOneShowsRanksAndStarsThenLoadsLevelTwo() throws Exception {
        startLevel(1, false);
        int m = mark();
        int state = 2;
        // each turn: bombers while the funds allow, then every unit attacks or walks toward the enemy
        boolean funds = true;
        // State 27 keeps the loop going like the board. 12 turns bound the battle.
        for (int turn = 0; turn < 12 && (state == 2 || state == 27); turn++) {
            while (funds && screen.state == 2) {
                // funds stays false once a bomber cannot be paid, so no bomber is tried in later
                // turns.
                funds = bombFarthestFoe();
            }
            state = screen.state == 2 ? playTurn() : screen.state;
            if (state == 2 || state == 27) {
                state = endTurn();
            }
        }
        assertTrue("the level ends with the banner 28: " + seenSince(m), seenSince(m, 28));
        // the first won level crosses the price of the level replay (1 star): its notice comes before the result
        assertEquals("unlock notice", 74, waitAny(10000, 3, 74));
        continueFrom(74);
        waitState(3, 2000);
        press(SOFT_RIGHT);
        waitState(47, 2000);
        continueFrom(47);
        waitState(46, 2000);
        continueFrom(46);
        // level 2 loads; the loading saves the progress on its way
        leaveLoading();
        int[] record = savedRecord();
        assertEquals("level to continue", 2, record[13]);
        assertTrue("stars of level 1", record[31] >= 1);
        assertEquals("levels open for replay", 2, record[1]);
        assertEquals("level replay announced", 1, record[23]);
    }

    @Test
    public void losingAHeroInTheEnemyTurnOffersARetryWhoseTurnsEnd() throws Exception {
        startLevel(4, false);
        // level 4: hero 1, the rifleman at (5, 13), must survive; he walks toward the enemies at the top until
        // they destroy him in their turn (only the enemy attacks: the level is lost while endTurn waits)
        int[] hero = {5, 13, 1};
        int state = 2;
        // The loop stops at the first turn that ends anywhere but the board.
        for (int turn = 0; turn < 8 && state == 2; turn++) {
            fireAt(hero[0], hero[1]);
            walkToward(hero, new int[] {5, 2}, overview());
            state = endTurn();
        }
        assertEquals("the level is lost in the enemy turn", 3, state);
        press(SOFT_RIGHT);
        waitState(6, 2000);
        leaveLoading();
        assertEquals(2, settle(30000));
        assertEquals("hero 1 back on his cell", OWN, overview()[5][13]);
        // A retry keeps the level to continue at 4.
        assertEquals("still level 4", 4, savedRecord()[13]);
        int m = mark();
        assertEquals("the retried level's turn ends and comes back", 2, endTurn());
        assertTrue("enemy turn 32: " + seenSince(m), seenSince(m, 32));
    }
}
