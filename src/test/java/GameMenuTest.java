import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

/** The in-game menu (25) opened from the board with the right soft key, one test per row, and the mission clock. */
public class GameMenuTest extends Board {

    /** Board → game menu → the given row. */
    private static void menuRow(int row) throws InterruptedException {
        press(SOFT_RIGHT);
        waitState(25, 2000);
        chooseRow(row);
        press(FIRE);
    }

    /** The back buffer as a player sees it a couple of frames after the last key. */
    private static int[] pixels(int x, int y, int w, int h) throws InterruptedException {
        waitTicks(2);
        int[] rgb = new int[w * h];
        // The scan length w packs the rectangle row by row into rgb.
        screen.backBuffer.getRGB(rgb, 0, w, x, y, w, h);
        return rgb;
    }

    /** Orders a strike (0 artillery, 1 bomber, 2 jet) with the cursor put on (x, y) after dx, dy arrow presses in the aiming state; returns the state the order led to. */
    private static int strike(int kind, int x, int y, int dx, int dy) throws InterruptedException {
        // The cursor starts dx, dy away from the target, so the arrow presses in the aiming state
        // land it on (x, y).
        cursorTo(x - dx, y - dy);
        menuRow(2);
        waitState(29, 2000);
        // kind presses of RIGHT from the first strike select index kind.
        press(RIGHT, kind);
        assertEquals("strike chosen", kind, BaseCanvas.selectedIndex);
        press(FIRE);
        // 60 + kind is the aiming state of this strike. 35 is the message box.
        int s = waitAny(2000, 60 + kind, 35);
        if (s != 60 + kind) {
            // message box → strikes → game menu → board
            for (int back : new int[] {29, 25, 2}) {
                press(SOFT_RIGHT);
                waitState(back, 2000);
            }
            return s;
        }
        for (int i = 0; i < Math.abs(dx); i++) {
            step(dx > 0 ? RIGHT : LEFT);
        }
        for (int i = 0; i < Math.abs(dy); i++) {
            step(dy > 0 ? DOWN : UP);
        }
        int m = mark();
        press(FIRE);
        assertEquals("back on the board after the strike", 2, afterOrder());
        // Each strike kind has its own run state, checked through the mark.
        int run = kind == 0 ? 30 : kind == 1 ? 38 : 37;
        assertTrue("strike run " + run + " in " + seenSince(m), seenSince(m, run));
        if (!seenSince(m, 33) && !seenSince(m, 36)) {
            // the strike leaves the cursor on its target (as the helpers' bomber() has it)
            cursorIsAt(x, y);
        }
        return s;
    }

    @Test
    public void missionInfoHasThreePagesAndGoesBackToTheBoard() throws Exception {
        startLevel(1, false);
        menuRow(0);
        waitState(5, 2000);
        assertEquals("first page", 0, BaseCanvas.selectedIndex);
        // Whole-screen captures of each page let the asserts below tell the pages apart.
        int[] status = pixels(0, 0, 240, 320);
        press(RIGHT);
        assertEquals("second page", 1, BaseCanvas.selectedIndex);
        int[] briefing = pixels(0, 0, 240, 320);
        press(RIGHT);
        assertEquals("third page", 2, BaseCanvas.selectedIndex);
        int[] objective = pixels(0, 0, 240, 320);
        assertFalse("status and briefing look different", Arrays.equals(status, briefing));
        assertFalse("briefing and objective look different", Arrays.equals(briefing, objective));
        press(RIGHT);
        assertEquals("wraps to the first page", 0, BaseCanvas.selectedIndex);
        press(LEFT);
        assertEquals("and back to the last", 2, BaseCanvas.selectedIndex);
        press(SOFT_LEFT);
        waitState(2, 2000);
    }

    @Test
    public void reinforcementsAreFlownToTheLandingZoneAndPaidFor() throws Exception {
        startLevel(1, false);
        // level 1: 600 funds; the landing zone (terrain 1) is (1, 10)
        assertEquals("landing zone in level1.dat", 1, terrain(1, 10));
        char[][] before = overview();
        assertEquals("zone free" + show(before), GROUND, before[1][10]);
        menuRow(1);
        waitState(34, 2000);
        assertEquals("rifleman, 100", 0, BaseCanvas.selectedIndex);
        int m = mark();
        press(SOFT_LEFT);
        assertEquals(2, settle(20000));
        assertTrue("helicopter drop 36 in " + seenSince(m), seenSince(m, 36));
        char[][] after = overview();
        assertEquals("new unit on the zone" + show(after), OWN, after[1][10]);
        assertEquals("one own unit more" + show(after), cellsOf(before, OWN).size() + 1, cellsOf(after, OWN).size());

        // the zone is taken: the menu row answers with the message box
        menuRow(1);
        waitState(35, 2000);
        press(SOFT_RIGHT);
        waitState(25, 2000);
        press(SOFT_RIGHT);
        waitState(2, 2000);

        // the rifleman walks off the zone; 500 left: the tank (600) is too dear, the type costing 500 is not
        fireAt(1, 10);
        m = mark();
        fireAt(1, 8);
        afterOrder();
        assertTrue("the rifleman walks: " + seenSince(m), seenSince(m, 31));
        assertEquals("zone free again" + show(overview()), GROUND, overview()[1][10]);
        menuRow(1);
        waitState(34, 2000);
        // Index 7 costs 600, above the 500 left, so the order ends in the message box 35.
        press(RIGHT, 7);
        assertEquals(7, BaseCanvas.selectedIndex);
        assertEquals(600, Unit.pricesAndRewards[24][0]);
        press(SOFT_LEFT);
        waitState(35, 2000);
        press(SOFT_RIGHT);
        waitState(34, 2000);
        // Two more presses reach index 9, costing 500, exactly the funds left.
        press(RIGHT, 2);
        assertEquals(500, Unit.pricesAndRewards[30][0]);
        m = mark();
        press(SOFT_LEFT);
        assertEquals(2, settle(20000));
        assertTrue("the 500 unit is flown in: " + seenSince(m), seenSince(m, 36));
        assertEquals(OWN, overview()[1][10]);
    }

    @Test
    public void supportStrikesAreAimedWithTheCursorAndPaidFor() throws Exception {
        startLevel(13, false);
        // level 13: 1200 funds, enemies in rows 1-4, own units in rows 14-16, rows 5-12 empty
        assertEquals(2, placedType(5, 3));
        char[][] start = overview();
        // The rifleman counts as an objective, so its cell may show either mark.
        assertTrue("enemy rifleman (an objective)" + show(start), start[5][3] == ENEMY || start[5][3] == GOAL);
        // artillery (300) on an empty field: 900 left
        assertEquals(60, strike(0, 4, 9, 1, -1));
        // bomber (400) aimed two cells up from below the rifleman at (5, 3): 500 left, +50 for the kill
        assertEquals(61, strike(1, 5, 3, 0, -2));
        char[][] bombed = overview();
        assertEquals("the rifleman is gone" + show(bombed), foes(start).size() - 1, foes(bombed).size());
        assertEquals("gone from its cell" + show(bombed), GROUND, bombed[5][3]);
        // jet (500) over empty cells: 50 left
        assertEquals(62, strike(2, 5, 7, -1, 0));
        // now no strike can be paid
        assertEquals("artillery unaffordable", 35, strike(0, 4, 9, 0, 0));
        assertEquals("own units untouched" + show(overview()), cellsOf(start, OWN).size(), cellsOf(overview(), OWN).size());
    }

    @Test
    public void inGameOptionsAreSavedWhenLeft() throws Exception {
        startLevel(1, true);
        int[] before = savedRecord();
        assertEquals("animations on", 1, before[5]);
        menuRow(4);
        waitState(39, 2000);
        chooseRow(2);
        press(FIRE);
        chooseRow(1);
        press(FIRE);
        press(SOFT_RIGHT);
        waitState(25, 2000);
        int[] record = savedRecord();
        assertEquals("animations off saved", 0, record[5]);
        // This toggle assumes the value is 0 or 1.
        assertEquals("vibration toggled and saved", 1 - before[4], record[4]);
        press(SOFT_RIGHT);
        waitState(2, 2000);
    }

    @Test
    public void quittingAMissionLeavesTheSavedAttritionWarAsItWas() throws Exception {
        toMainMenu();
        int[] record = savedRecord();
        // The pools are set to values the assert can recognise. The test then checks they survive
        // the quit unchanged.
        record[11] = 30;
        record[12] = 20;
        record[13] = 1;
        record[5] = 0;
        restartFrom(record);
        continueCampaign();
        useLevel(1);
        assertEquals(2, settle(30000));
        menuRow(5);
        waitState(26, 2000);
        chooseRow(0);
        press(FIRE);
        waitState(1, 2000);
        record = savedRecord();
        assertEquals("enemy pool", 30, record[11]);
        assertEquals("own pool", 20, record[12]);
    }

    @Test
    public void theMissionIsLostWhenTheClockRunsOut() throws Exception {
        toMainMenu();
        // six stars open the time attack; its stage 3 has the shortest clock, 3 minutes (script: 45 0)
        int[] record = savedRecord();
        // 3 + 3 makes the six stars.
        record[31] = 3;
        record[32] = 3;
        record[5] = 0;
        restartFrom(record);
        chooseRow(4);
        press(FIRE);
        waitState(13, 2000);
        chooseRow(2);
        press(FIRE);
        waitState(16, 2000);
        // Two presses from stage 1 lead to stage 3.
        press(RIGHT, 2);
        assertEquals("stage 3", 3, BaseCanvas.selectedIndex);
        press(SOFT_LEFT);
        leaveLoading();
        assertEquals(2, settle(30000));
        long start = System.currentTimeMillis();
        // the clock, bottom right above the status bar, changes from one second to the next
        int[] clock = pixels(180, 280, 60, 20);
        Thread.sleep(1200);
        assertFalse("the clock counts down", Arrays.equals(clock, pixels(180, 280, 60, 20)));
        // nobody moves: the level ends when the 3 minutes are over, and it is lost
        int m = mark();
        // The 200 s limit leaves room above the 180 s clock.
        assertEquals("level over", 28, waitAny(200000, 28, 3));
        long took = System.currentTimeMillis() - start;
        // 150 000 ms is well below the 180 000 ms clock. An end that early would not come from the
        // clock.
        assertTrue("ends with the clock, after " + took + " ms", took > 150000);
        waitState(3, 10000);
        // the recorder polls the state: give it the time to note the 3 as well
        for (int i = 0; i < 200 && !seenSince(m, 3); i++) {
            Thread.sleep(10);
        }
        // The exact list proves no other state passed between the banner and the result.
        assertEquals("only the board before the end: " + seenSince(m), "[28, 3]", seenSince(m));
        assertEquals("the result says " + texts22or27(), screen.texts[22].toUpperCase(), texts22or27());
    }

    /** Which of the two result titles (Defeat 22 / Victory 27) has the width of the title line drawn on the result screen. */
    private static String texts22or27() throws InterruptedException {
        int h = BaseCanvas.lineHeight;
        int[] rgb = pixels(0, 7, 240, h);
        int min = 240, max = -1;
        for (int i = 0; i < rgb.length; i++) {
            // Only title pixels have this colour. If none is found, drawn is -1 - 240 + 1 = -240.
            if ((rgb[i] & 0xFFFFFF) == 0x95160D) {
                min = Math.min(min, i % 240);
                max = Math.max(max, i % 240);
            }
        }
        int drawn = max - min + 1;
        String defeat = screen.texts[22].toUpperCase(), victory = screen.texts[27].toUpperCase();
        int dw = screen.menuFont.stringWidth(defeat), vw = screen.menuFont.stringWidth(victory);
        // Ties go to victory. The width is appended so a failing assert shows it.
        return Math.abs(drawn - dw) < Math.abs(drawn - vw) ? defeat : victory + " (title " + drawn + " px wide)";
    }
}
