import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/**
 * The extras menu (main menu row 4 → state 13) and what it opens: locked screen 50, quick-battle streak 51,
 * attrition war 58/59/52, time attack 16, level replay 17, bonus gallery 18 (53, 56, 54, 55). Each test starts
 * the game again with a saved record holding the stars it needs (prices: Unit.unlockStarCosts).
 */
public class ExtrasTest extends Board {

    // ---- helpers of this class

    /** Back to the main menu from the screens these tests visit (battles are quit through the game menu). */
    static void home() throws InterruptedException {
        // No game screen yet, so there is no state to step back from.
        if (screen == null) {
            toMainMenu();
            return;
        }
        // At most 10 steps, so a screen that never leaves fails at the assertion instead of
        // hanging the test.
        for (int i = 0; i < 10 && screen.state != 1; i++) {
            int s = screen.state;
            // Battle states are left through the game menu, not by a soft key.
            if (s == 2 || s == 3 || s == 4 || s == 6 || s == 8 || s == 24 || s == 25 || s == 26) {
                toMainMenu();
            } else {
                // 52 entered from 58: the left soft key goes back (the right one starts a battle)
                press(s == 52 ? SOFT_LEFT : SOFT_RIGHT);
                waitTicks(3);
            }
        }
        assertEquals("back in the main menu", 1, screen.state);
    }

    /**
     * From anywhere these tests go: saves a record with the given stars per level (levels 1, 2, ...), every
     * extra they pay for already announced, and the other slots as pairs {slot, value}; starts the game
     * again and returns in the main menu.
     */
    static void restartWith(int[] stars, int... slotValues) throws Exception {
        home();
        int[] record = savedRecord();
        int total = 0;
        // Slot 31 holds level 1's stars and slot 30 always gets 0; stars {3, 2} give record[31] =
        // 3, record[32] = 2 and a total of 5.
        for (int i = 30; i <= 46; i++) {
            record[i] = i - 31 >= 0 && i - 31 < stars.length ? stars[i - 31] : 0;
            total += record[i];
        }
        // An extra whose price is within the total is marked as announced, so no announcement
        // interrupts the menus.
        for (int i = 0; i < 8; i++) {
            record[22 + i] = Unit.unlockStarCosts[i] <= total ? 1 : 0;
        }
        // Applied last, so these pairs override the stars and announcements above; an odd count
        // throws.
        for (int i = 0; i < slotValues.length; i += 2) {
            record[slotValues[i]] = slotValues[i + 1];
        }
        restartFrom(record);
    }

    /** Main menu row 4: the extras menu. */
    static void openExtras() throws InterruptedException {
        chooseRow(4);
        press(FIRE);
        waitState(13, 2000);
    }

    /** In a menu: highlights the row, presses FIRE and waits for the state. */
    static void openRow(int row, int state) throws InterruptedException {
        chooseRow(row);
        press(FIRE);
        waitState(state, 2000);
    }

    /** The back buffer, read between two frames (the game draws into it at the start of each 45 ms frame). */
    static int[] pixels() throws InterruptedException {
        int tick = screen.tickCount;
        long end = System.currentTimeMillis() + 1000;
        // Waits up to 1 s for a new frame to begin.
        while (screen.tickCount == tick && System.currentTimeMillis() < end) {
            Thread.sleep(1);
        }
        // The 25 ms falls inside a 45 ms frame, after this frame's drawing and before the next
        // one's.
        Thread.sleep(25);
        int[] rgb = new int[240 * 320];
        screen.backBuffer.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        return rgb;
    }

    /** Pixels of the rows y0 (inclusive) to y1 (exclusive) of the back buffer, after two more frames. */
    private static int[] band(int y0, int y1) throws InterruptedException {
        waitTicks(2);
        // band(0, best) gives best * 240 values, row after row.
        return Arrays.copyOfRange(pixels(), y0 * 240, y1 * 240);
    }

    /** Pixels of a rectangle of the back buffer. */
    private static int[] box(int x0, int y0, int x1, int y1) throws InterruptedException {
        int[] rgb = pixels();
        int[] out = new int[(x1 - x0) * (y1 - y0)];
        for (int y = y0; y < y1; y++) {
            // Bounds are exclusive; each row is packed into out with width x1 - x0.
            System.arraycopy(rgb, y * 240 + x0, out, (y - y0) * (x1 - x0), x1 - x0);
        }
        return out;
    }

    /**
     * The overview of a random map (the board is shown). Its size is read off the overview: a unit's cell is
     * filled in its side's colour one pixel short of the cell width (the last column is its black outline),
     * and the cells are 226 / size pixels wide.
     */
    static char[][] randomMapOverview() throws InterruptedException {
        press(SOFT_LEFT);
        waitState(24, 2000);
        waitTicks(3);
        int[] rgb = pixels();
        // Start value above any real run; the shortest run of 5 or more unit-coloured pixels is
        // taken as one cell fill.
        int run = 999;
        // Skips the top 7 rows and the three text lines at the bottom.
        for (int y = 7; y < 320 - 3 * BaseCanvas.lineHeight; y++) {
            int length = 0;
            for (int x = 0; x < 240; x++) {
                int c = rgb[y * 240 + x] & 0xFFFFFF;
                boolean unit = c == 0x5CC109 || c == 0xFE0201;
                if (unit) {
                    length++;
                }
                // A run also ends at the row's last pixel, so a fill touching the right edge is
                // still counted.
                if (!unit || x == 239) {
                    if (length >= 5 && length < run) {
                        run = length;
                    }
                    length = 0;
                }
            }
        }
        press(FIRE);
        waitState(2, 2000);
        // The fill is one pixel short of the cell: a run of 21 gives 226 / 22 = 10, a run of 14
        // gives 15, a run of 10 gives 20.
        int n = 226 / (run + 1);
        assertTrue("a random map of size 10, 15 or 20: " + n, n == 10 || n == 15 || n == 20);
        width = n;
        height = n;
        // plain ground and no placed units, for the helpers that look at the level file
        levelFile = new byte[2 + 3 * n * n + 1];
        levelFile[0] = (byte) n;
        levelFile[1] = (byte) n;
        // The ground bytes stay 0; the 2 * n * n bytes after them read as 127, so placedType finds
        // no units.
        Arrays.fill(levelFile, 2 + n * n, 2 + 3 * n * n, (byte) 127);
        cursorX = -1;
        return overview();
    }

    /** "x,y " of the cells where the level file places units of one side. */
    private static String placed(boolean enemy) {
        StringBuilder b = new StringBuilder();
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                int type = placedType(x, y);
                if (type != 127 && isEnemyType(type) == enemy) {
                    b.append(x).append(',').append(y).append(' ');
                }
            }
        }
        return b.toString();
    }

    private static String shown(List<int[]> cells) {
        StringBuilder b = new StringBuilder();
        for (int[] c : cells) {
            b.append(c[0]).append(',').append(c[1]).append(' ');
        }
        return b.toString();
    }

    // ---- tests

    @Test
    public void extrasBelowTheirPriceShowTheLockedScreenAndBackReturns() throws Exception {
        // 2 stars: only level replay (1 star) and the bonus menu (free) open
        restartWith(new int[] {2});
        openExtras();
        // At 2 stars rows 0 to 2 are locked (state 50), and the right soft key goes back to the
        // extras menu.
        for (int row = 0; row < 3; row++) {
            openRow(row, 50);
            press(SOFT_RIGHT);
            waitState(13, 2000);
        }
        openRow(3, 17);
        press(SOFT_RIGHT);
        waitState(13, 2000);
        openRow(4, 18);
        // All four gallery pages are locked at 2 stars.
        for (int row = 0; row < 4; row++) {
            openRow(row, 50);
            press(SOFT_RIGHT);
            waitState(18, 2000);
        }
        press(SOFT_RIGHT);
        waitState(13, 2000);
        press(SOFT_RIGHT);
        waitState(1, 2000);
    }

    @Test
    public void quickBattleShowsTheSavedBestStreakAndStartsARandomBattle() throws Exception {
        // The best streak is drawn on the fourth text line.
        int best = BaseCanvas.textTop + 3 * BaseCanvas.lineHeight;
        restartWith(new int[] {3}, 10, 0);
        openExtras();
        openRow(0, 51);
        int[] none = band(best, best + BaseCanvas.lineHeight);
        // Best streak 0 (slot 10) first, so the second visit with 12 must differ only on that
        // line.
        int[] rest = band(0, best);
        home();
        restartWith(new int[] {3}, 10, 12);
        openExtras();
        openRow(0, 51);
        assertArrayEquals("the screen apart from the best streak", rest, band(0, best));
        assertFalse("the best streak of the record is shown", Arrays.equals(none, band(best, best + BaseCanvas.lineHeight)));
        press(SOFT_RIGHT);
        waitState(13, 2000);
        openRow(0, 51);
        press(SOFT_LEFT);
        waitState(2, 3000);
        assertEquals(2, settle(20000));
        char[][] map = randomMapOverview();
        // 5, 10 or 15 units a side on a map of 10, 15 or 20
        int units = width == 10 ? 5 : width == 15 ? 10 : 15;
        assertEquals("own units" + show(map), units, cellsOf(map, OWN).size());
        assertEquals("enemies" + show(map), units, foes(map).size());
    }

    @Test
    public void aNewAttritionWarStartsWithPoolsOf45AndSavesThem() throws Exception {
        // Pools of 7 and 9 are saved first, so reading 45 afterwards shows the new war replaced
        // them.
        restartWith(new int[] {3, 3, 3}, 11, 7, 12, 9);
        openExtras();
        openRow(1, 58);
        openRow(0, 59);
        press(SOFT_LEFT);
        waitState(2, 3000);
        assertEquals(2, settle(20000));
        char[][] map = randomMapOverview();
        int units = width == 10 ? 5 : width == 15 ? 10 : 15;
        assertEquals("own units" + show(map), units, cellsOf(map, OWN).size());
        assertEquals("enemies" + show(map), units, foes(map).size());
        // quitting the battle puts the pools of its start back and saves them
        toMainMenu();
        int[] record = savedRecord();
        assertEquals("enemy pool", 45, record[11]);
        assertEquals("own pool", 45, record[12]);
    }

    @Test
    public void continuingTheAttritionWarFightsWithTheSavedPools() throws Exception {
        restartWith(new int[] {3, 3, 3}, 11, 3, 12, 4);
        openExtras();
        openRow(1, 58);
        // The first visit to 52 goes back with the left soft key; the second starts the battle
        // with the right one.
        openRow(1, 52);
        press(SOFT_LEFT);
        waitState(58, 2000);
        openRow(1, 52);
        press(SOFT_RIGHT);
        waitState(2, 3000);
        assertEquals(2, settle(20000));
        char[][] map = randomMapOverview();
        // at least 5 units a side, so the pools decide: 3 enemies, 4 own units
        assertEquals("enemies" + show(map), 3, foes(map).size());
        assertEquals("own units" + show(map), 4, cellsOf(map, OWN).size());
    }

    @Test
    public void timeAttackStartsTheChosenStageWithItsClock() throws Exception {
        restartWith(new int[] {3, 3});
        openExtras();
        openRow(2, 16);
        assertEquals("stage 1 first", 1, BaseCanvas.selectedIndex);
        press(LEFT);
        // Stages run 1 to 10; LEFT from 1 wraps to 10, and three RIGHTs go 10 → 1 → 2 → 3.
        assertEquals("stages wrap round", 10, BaseCanvas.selectedIndex);
        press(RIGHT, 3);
        assertEquals(3, BaseCanvas.selectedIndex);
        press(SOFT_LEFT);
        leaveLoading();
        // Points the level-file helpers at stage 3, so placed() reads the stage being fought.
        useFile("/timeattack/level3.dat");
        assertEquals(2, settle(30000));
        char[][] map = overview();
        assertEquals("own units of stage 3" + show(map), placed(false), shown(cellsOf(map, OWN)));
        assertEquals("enemies of stage 3" + show(map), placed(true), shown(foes(map)));
        // the clock, top right on the overview, counts down; the map below it stays as it is
        press(SOFT_LEFT);
        waitState(24, 2000);
        waitTicks(3);
        // Taken before and after 30 frames (about 1.35 s at 45 ms each).
        int[] clock = box(120, 0, 240, BaseCanvas.lineHeight + 6);
        int[] grid = box(0, 40, 240, 200);
        waitTicks(30);
        assertFalse("the clock runs", Arrays.equals(clock, box(120, 0, 240, BaseCanvas.lineHeight + 6)));
        assertArrayEquals("the map stays", grid, box(0, 40, 240, 200));
        press(FIRE);
        waitState(2, 2000);
    }

    @Test
    public void levelReplayStartsTheChosenCampaignLevel() throws Exception {
        // one star opens the replay; levels 1 to 3 are offered
        restartWith(new int[] {1}, 1, 3);
        openExtras();
        openRow(3, 17);
        assertEquals("level 1 first", 1, BaseCanvas.selectedIndex);
        press(LEFT);
        // Then two RIGHTs go 3 → 1 → 2.
        assertEquals("wraps to the last level offered", 3, BaseCanvas.selectedIndex);
        press(RIGHT, 2);
        assertEquals(2, BaseCanvas.selectedIndex);
        press(SOFT_LEFT);
        leaveLoading();
        useLevel(2);
        assertEquals(2, settle(30000));
        char[][] map = overview();
        assertEquals("own units of level 2" + show(map), placed(false), shown(cellsOf(map, OWN)));
        assertEquals("enemies and the structure of level 2" + show(map), 5, foes(map).size());
    }

    @Test
    public void bonusGalleryPagesOpenAtTheirPriceAndBrowse() throws Exception {
        // 11 stars: unit catalogue (4) and characters (8) open, second catalogue (12) and bonus page (15) locked
        restartWith(new int[] {3, 3, 3, 2});
        openExtras();
        openRow(4, 18);
        openRow(0, 53);
        assertEquals(0, BaseCanvas.selectedIndex);
        press(RIGHT);
        assertEquals(1, BaseCanvas.selectedIndex);
        // From 1, LEFT twice goes to 0 and then wraps to the last entry.
        press(LEFT, 2);
        assertEquals("the catalogue wraps round", Unit.friendlyTypeIds.length - 1, BaseCanvas.selectedIndex);
        press(SOFT_RIGHT);
        waitState(18, 2000);
        openRow(1, 50);
        press(SOFT_RIGHT);
        waitState(18, 2000);
        openRow(2, 54);
        // name and story of the character (the corner marks beside them change colour all the time)
        int top = BaseCanvas.textTop + BaseCanvas.lineHeight;
        int[] page = box(24, top, 216, 300);
        press(RIGHT);
        waitTicks(2);
        assertFalse("RIGHT turns the character page", Arrays.equals(page, box(24, top, 216, 300)));
        press(LEFT);
        waitTicks(2);
        assertArrayEquals("LEFT turns it back", page, box(24, top, 216, 300));
        press(SOFT_RIGHT);
        waitState(18, 2000);
        openRow(3, 50);
        press(SOFT_RIGHT);
        waitState(18, 2000);

        // 15 stars: the second catalogue and the bonus page open as well
        restartWith(new int[] {3, 3, 3, 3, 3});
        openExtras();
        openRow(4, 18);
        openRow(1, 56);
        assertEquals(0, BaseCanvas.selectedIndex);
        press(LEFT);
        assertEquals("the second catalogue wraps round", Unit.enemyTypeIds.length - 1, BaseCanvas.selectedIndex);
        press(RIGHT);
        assertEquals(0, BaseCanvas.selectedIndex);
        press(SOFT_RIGHT);
        waitState(18, 2000);
        openRow(3, 55);
        press(SOFT_RIGHT);
        waitState(18, 2000);
    }
}
