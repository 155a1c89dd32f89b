import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import javax.microedition.lcdui.Canvas;

/**
 * The battlefield as a player sees it: the overview map (state 24) read cell by cell from the back
 * buffer, the map cursor moved with the arrows, orders given with FIRE, turns ended with 0, and a
 * simple player that fights a campaign level. Every wait is bounded.
 */
public class Board extends GameHarness {

    /**
     * These are the keys slotOf maps to previous unit, next unit and end turn.
     */
    static final int PREV_UNIT = Canvas.KEY_NUM1, NEXT_UNIT = Canvas.KEY_NUM3, END_TURN = Canvas.KEY_NUM0;

    /** Cells of the overview map: own unit, enemy, objective or structure, fog, anything else. */
    static final char OWN = 'O', ENEMY = 'E', GOAL = 'G', FOG = '#', GROUND = '.';

    /** The level on the board, its size and its map file. */
    static int level, width, height;

    static byte[] levelFile;

    /** Where the map cursor is, as far as the helpers know (-1: unknown). */
    static int cursorX = -1, cursorY = -1;

    /** Every state the game passed through since {@link #record()}, in order, once per visit. */
    static final List<Integer> seen = new ArrayList<Integer>();

    /** Visits to screens that may move the cursor without the player (banners, pans, drops, strikes). */
    static volatile int cameraMoves = 0;

    /**
     * Value of cameraMoves when the cursor position was last known; if it differs, the cursor may
     * have moved without the player.
     */
    private static int cameraMovesKnown = -1;

    private static Thread recorder;

    // ---- level data and waiting

    /** Reads /campaign/levelN.dat, the map the game loads for level n. */
    static void useLevel(int n) throws IOException {
        useFile("/campaign/level" + n + ".dat");
        level = n;
    }

    /** Reads a level file (campaign, skirmish or time attack) for the helpers that look at the map. */
    static void useFile(String path) throws IOException {
        InputStream in = Board.class.getResourceAsStream(path);
        byte[] buf = new byte[4096];
        int len = 0;
        // Reads at most 4096 bytes; the loop also stops once the buffer is full, because read then
        // returns 0.
        for (int r; (r = in.read(buf, len, buf.length - len)) > 0; ) {
            len += r;
        }
        in.close();
        levelFile = Arrays.copyOf(buf, len);
        // Layout: width, height, then width * height terrain bytes row by row, then as many unit
        // bytes. With width 10 and height 12, cell (3, 2) has terrain at byte 25 and its unit at
        // byte 145.
        width = levelFile[0];
        height = levelFile[1];
        cursorX = -1;
    }

    static int terrain(int x, int y) {
        return levelFile[2 + y * width + x];
    }

    /** Unit type placed on (x, y) by the level file (127: none). */
    static int placedType(int x, int y) {
        return levelFile[2 + width * height + y * width + x];
    }

    /** Waits until the game loop has run n more frames (bounded by n seconds). */
    static void waitTicks(int n) throws InterruptedException {
        int end = screen.tickCount + n;
        // One second per frame, so a stalled game loop cannot hang the test.
        long deadline = System.currentTimeMillis() + 1000L * n;
        while (screen.tickCount < end && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
        }
    }

    /** Waits at most ms for one of the states; returns the state then. */
    static int waitAny(long ms, int... states) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // The states are checked at least once, even when ms is 0.
        do {
            int s = screen.state;
            for (int want : states) {
                if (s == want) {
                    return s;
                }
            }
            Thread.sleep(5);
        } while (System.currentTimeMillis() < end);
        return screen.state;
    }

    /** Starts recording the states the game passes through (sampled every 2 ms). */
    static synchronized void record() {
        if (recorder != null) {
            return;
        }
        recorder = new Thread(new Runnable() {
            public void run() {
                int last = -1;
                while (true) {
                    int s = screen.state;
                    if (s != last) {
                        synchronized (seen) {
                            seen.add(s);
                        }
                        // States that may move the cursor or view without a key press.
                        if (s == 28 || s == 30 || s == 32 || s == 33 || s == 36 || s == 37 || s == 38 || s == 43) {
                            cameraMoves++;
                        }
                        last = s;
                    }
                    try {
                        Thread.sleep(2);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        recorder.setDaemon(true);
        recorder.start();
    }

    /** Position in the recording, to look at what came after it. */
    static int mark() {
        // seen is written by the recorder thread, so every read locks it.
        synchronized (seen) {
            return seen.size();
        }
    }

    static boolean seenSince(int mark, int state) {
        synchronized (seen) {
            return seen.subList(mark, seen.size()).contains(state);
        }
    }

    static String seenSince(int mark) {
        synchronized (seen) {
            return seen.subList(mark, seen.size()).toString();
        }
    }

    /** The game's units: its own list, read to follow each unit through a turn. */
    static Unit[] units() throws Exception {
        // Reads the private field units of GameScreen through reflection.
        Field field = GameScreen.class.getDeclaredField("units");
        field.setAccessible(true);
        return (Unit[]) field.get(screen);
    }

    // ---- menus and levels

    /** Boots the game, or brings a running game back to the main menu (quitting a mission if one is on). */
    static void toMainMenu() throws InterruptedException {
        if (screen == null) {
            bootToMainMenu();
            record();
            return;
        }
        // Each state is left by the keys that lead toward the main menu: board to game menu 25,
        // its row 5 to 26, row 0 of 26 to state 1. Dialogues and screens are dismissed on the way.
        // Gives up after a minute, and the assert reports it.
        long end = System.currentTimeMillis() + 60000;
        while (screen.state != 1 && System.currentTimeMillis() < end) {
            switch (screen.state) {
                case 2:
                    press(SOFT_RIGHT);
                    waitAny(1000, 25);
                    break;
                case 25:
                    chooseRow(5);
                    press(FIRE);
                    waitAny(1000, 26);
                    break;
                case 26:
                    chooseRow(0);
                    press(SOFT_LEFT);
                    waitAny(1000, 1);
                    break;
                case 3:
                case 8:
                case 46:
                case 47:
                    press(SOFT_LEFT);
                    waitAny(1000, 1, 3, 8);
                    break;
                case 27:
                case 35:
                case 74:
                    press(SOFT_RIGHT);
                    Thread.sleep(100);
                    break;
                case 4:
                case 6:
                case 24:
                    press(FIRE);
                    Thread.sleep(100);
                    break;
                default:
                    Thread.sleep(20);
            }
        }
        assertEquals("back in the main menu", 1, screen.state);
    }

    /** Moves the highlight of the current menu to row (DOWN wraps round). */
    static void chooseRow(int row) throws InterruptedException {
        // menuSelection is indexed by the current state; at most 8 DOWN presses, which depends on
        // the menu wrapping round.
        for (int i = 0; i < 8 && BaseCanvas.menuSelection[screen.state] != row; i++) {
            press(DOWN);
        }
        assertEquals("menu row of state " + screen.state, row, BaseCanvas.menuSelection[screen.state]);
    }

    /** Main menu: Campaign, New, Yes, then the loading screen until the board of level 1. */
    static void newCampaign() throws Exception {
        chooseRow(0);
        press(FIRE);
        waitState(19, 2000);
        chooseRow(0);
        press(FIRE);
        waitState(20, 2000);
        press(SOFT_LEFT);
        useLevel(1);
        leaveLoading();
    }

    /** Main menu: Campaign, Continue: the level saved as the one to continue loads. */
    static void continueCampaign() throws Exception {
        chooseRow(0);
        press(FIRE);
        waitState(19, 2000);
        chooseRow(1);
        press(FIRE);
        leaveLoading();
    }

    /** Waits for the loading screen, presses FIRE until "press fire" takes it, and returns on the board. */
    static void leaveLoading() throws InterruptedException {
        waitState(6, 3000);
        long end = System.currentTimeMillis() + 20000;
        while (screen.state == 6 && System.currentTimeMillis() < end) {
            press(FIRE);
            Thread.sleep(100);
        }
        assertTrue("the level starts after the loading screen", screen.state != 6);
    }

    /** From the main menu: saves a record whose campaign stands at level n, with animations on or off, and starts the game again. */
    static void restartWithRecord(int n, boolean animations) throws Exception {
        int[] record = savedRecord();
        record[13] = n;
        record[5] = animations ? 1 : 0;
        restartFrom(record);
    }

    /** Campaign level n on the board, the player's first turn, the own units known from the level file. */
    static void startLevel(int n, boolean animations) throws Exception {
        toMainMenu();
        restartWithRecord(n, animations);
        continueCampaign();
        // Continue does not tell which file loads, so the level file is read here for the map
        // helpers.
        useLevel(n);
        assertEquals("the player's first turn", 2, settle(30000));
        armyFromLevelFile();
    }

    // ---- the overview map

    /** Opens the overview map, reads every cell, closes it again. Cells are [x][y]. */
    static char[][] overview() throws InterruptedException {
        assertEquals("the overview opens from the board", 2, screen.state);
        press(SOFT_LEFT);
        waitState(24, 2000);
        char[][] last = null;
        // The overview is read until two reads agree (at most 20), since it may still be painting;
        // if none agree, the last read is returned.
        for (int i = 0; i < 20; i++) {
            waitTicks(2);
            char[][] cells = readOverview();
            if (last != null && Arrays.deepEquals(last, cells)) {
                break;
            }
            last = cells;
        }
        press(FIRE);
        waitState(2, 2000);
        return last;
    }

    /** Size of a cell of the overview grid in pixels: {width, height}. */
    static int[] cellSize() {
        // With a map 12 wide and 12 high and lines of 16 pixels, a cell is 18 by 22 pixels.
        return new int[] {226 / width, (320 - 3 * BaseCanvas.lineHeight) / height};
    }

    /** The overview grid as painted in the back buffer: the colour at the centre of each cell. */
    static char[][] readOverview() {
        int[] rgb = new int[240 * 320];
        screen.backBuffer.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        int cw = cellSize()[0], ch = cellSize()[1];
        // The grid is centred across the 240-pixel width and starts 7 pixels from the top.
        int startX = (240 - cw * width) / 2;
        char[][] cells = new char[width][height];
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // Samples the centre pixel of each cell with the alpha bits masked off; black
                // counts as fog.
                int c = rgb[(7 + y * ch + ch / 2) * 240 + startX + x * cw + cw / 2] & 0xFFFFFF;
                cells[x][y] = c == 0x5CC109 ? OWN : c == 0xFE0201 ? ENEMY : c == 0x069C99 ? GOAL : c == 0 ? FOG : GROUND;
            }
        }
        return cells;
    }

    /** Cells of the given kinds, as {x, y}, column by column. */
    static List<int[]> cellsOf(char[][] map, char... kinds) {
        List<int[]> list = new ArrayList<int[]>();
        // Column by column, the same order as the game's unit list.
        for (int x = 0; x < map.length; x++) {
            for (int y = 0; y < map[x].length; y++) {
                for (char k : kinds) {
                    if (map[x][y] == k) {
                        list.add(new int[] {x, y});
                    }
                }
            }
        }
        return list;
    }

    /** Enemies and objectives (structures included). */
    static List<int[]> foes(char[][] map) {
        return cellsOf(map, ENEMY, GOAL);
    }

    static String show(char[][] map) {
        StringBuilder b = new StringBuilder("\n");
        for (int y = 0; y < map[0].length; y++) {
            for (int x = 0; x < map.length; x++) {
                b.append(map[x][y]);
            }
            b.append('\n');
        }
        return b.toString();
    }

    // ---- the cursor

    /** Holds LEFT and UP long enough for the cursor to stop at (0, 0). */
    static void homeCursor() throws InterruptedException {
        // Pressed directly and held; 5 frames per cell plus 8 more let the cursor reach the corner
        // from anywhere. Both keys are released so the cursor stops repeating.
        screen.keyPressed(LEFT);
        screen.keyPressed(UP);
        waitTicks(5 * Math.max(width, height) + 8);
        screen.keyReleased(LEFT);
        screen.keyReleased(UP);
        waitTicks(6);
        cursorX = 0;
        cursorY = 0;
        cameraMovesKnown = cameraMoves;
    }

    /** One arrow press, then waits until the view has caught up with the cursor. */
    static void step(int key) throws InterruptedException {
        press(key);
        // Four frames per step, the time the view needs to follow.
        waitTicks(4);
    }

    /** Moves the cursor to (x, y), from where it is known to be (homing it first if that is not known). */
    static void cursorTo(int x, int y) throws InterruptedException {
        // Homes again whenever a banner, pan, drop or strike may have moved the cursor since it
        // was last known.
        if (cursorX < 0 || cameraMovesKnown != cameraMoves) {
            homeCursor();
        }
        // Columns are walked first, then rows; the known position moves one cell per step.
        while (cursorX != x) {
            step(cursorX < x ? RIGHT : LEFT);
            cursorX += cursorX < x ? 1 : -1;
        }
        while (cursorY != y) {
            step(cursorY < y ? DOWN : UP);
            cursorY += cursorY < y ? 1 : -1;
        }
    }

    /** The cursor now stands on (x, y) (the game put it there). */
    static void cursorIsAt(int x, int y) {
        cursorX = x;
        cursorY = y;
        cameraMovesKnown = cameraMoves;
    }

    /** Moves the cursor to (x, y) and presses FIRE there; returns the state two frames later. */
    static int fireAt(int x, int y) throws InterruptedException {
        cursorTo(x, y);
        press(FIRE);
        waitTicks(2);
        return screen.state;
    }

    // ---- waiting for the player's turn

    /**
     * Lets the game run until it waits for the player: dialogues are left with FIRE, close-ups skipped, and it
     * returns once the board (state 2) has stayed for a second, or at once in 3, 27 or 74.
     */
    static int settle(long ms) throws InterruptedException {
        return waitForPlayer(ms, 22);
    }

    /** After an order: as {@link #settle} but the board need only stay for a few frames. */
    static int afterOrder() throws InterruptedException {
        return waitForPlayer(20000, 6);
    }

    private static int waitForPlayer(long ms, int calm) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // The calm period is counted in frames since the state last changed.
        int since = screen.tickCount;
        int last = -1;
        boolean skipped = false;
        while (System.currentTimeMillis() < end) {
            int s = screen.state;
            if (s != last) {
                since = screen.tickCount;
                last = s;
                skipped = false;
            }
            if (s == 3 || s == 27 || s == 74) {
                return s;
            }
            if (s == 2 && screen.tickCount - since > calm) {
                return s;
            }
            if (s == 4 || s == 24) {
                press(FIRE);
                // Resetting last restarts the timing once the dialogue has gone.
                last = -1;
            } else if ((s == 7 || s == 40) && !skipped && screen.tickCount - since > 4) {
                // any key skips the close-up and the floating text; pressed well before they end by themselves
                press(SOFT_LEFT);
                skipped = true;
            }
            Thread.sleep(5);
        }
        return screen.state;
    }

    /** Ends the turn (0, Yes) and waits through the enemy turn for the player's next turn or the level end. */
    static int endTurn() throws InterruptedException {
        // After the last order the game may already show the question (27), so 0 is pressed only
        // when it is not up.
        if (screen.state != 27) {
            press(END_TURN);
            waitState(27, 2000);
        }
        // Row 0 is Yes.
        chooseRow(0);
        press(SOFT_LEFT);
        assertTrue("the enemy turn begins", waitAny(2000, 32, 2) != 27);
        long end = System.currentTimeMillis() + 120000;
        int since = screen.tickCount;
        int last = -1;
        boolean skipped = false;
        // The enemy turn is watched for two minutes at most, until the banner of the next turn
        // (28).
        while (screen.state != 28 && System.currentTimeMillis() < end) {
            int s = screen.state;
            if (s != last) {
                since = screen.tickCount;
                last = s;
                skipped = false;
            }
            if (s == 4 || s == 24) {
                press(FIRE);
                last = -1;
            } else if ((s == 7 || s == 40) && !skipped && screen.tickCount - since > 4) {
                press(SOFT_LEFT);
                skipped = true;
            }
            Thread.sleep(5);
        }
        assertEquals("the turn comes back with a banner", 28, screen.state);
        // After the banner, waits for the board, a dialogue, or state 3 or 74 before settling.
        waitAny(10000, 2, 3, 74, 4);
        return settle(60000);
    }

    // ---- support strike

    /** Calls a bomber (game menu, support, bomber) on (x, y). False if the funds do not allow it. */
    static boolean bomber(int x, int y) throws InterruptedException {
        cursorTo(x, y);
        press(SOFT_RIGHT);
        waitState(25, 2000);
        chooseRow(2);
        press(FIRE);
        waitState(29, 2000);
        // RIGHT moves from the first strike to index 1, the bomber.
        press(RIGHT);
        assertEquals("bomber chosen", 1, BaseCanvas.selectedIndex);
        press(FIRE);
        // State 35 means the funds do not allow it; up to four SOFT_RIGHT presses back out to the
        // board.
        if (waitAny(2000, 61, 35) == 35) {
            for (int i = 0; i < 4 && screen.state != 2; i++) {
                press(SOFT_RIGHT);
                waitAny(1000, 29, 25, 2);
            }
            return false;
        }
        int m = mark();
        press(FIRE);
        waitAny(2000, 38);
        afterOrder();
        // Without a pan or drop in between, the cursor is taken to still stand on the target.
        if (!seenSince(m, 33) && !seenSince(m, 36)) {
            cursorIsAt(x, y);
        }
        return true;
    }

    /** Calls a bomber on the foe farthest from the own units; false if there is none or the funds do not allow it. */
    static boolean bombFarthestFoe() throws InterruptedException {
        char[][] map = overview();
        List<int[]> own = cellsOf(map, OWN);
        int[] far = null;
        for (int[] f : foes(map)) {
            if (far == null || distance(nearest(f, own), f) > distance(nearest(far, own), far)) {
                far = f;
            }
        }
        return far != null && bomber(far[0], far[1]);
    }

    // ---- a simple player

    /** Own units, {x, y, type}, as far as the helpers know. */
    static final List<int[]> army = new ArrayList<int[]>();

    /** Move points and attack range of the own unit types (as the unit catalogue tells the player). */
    static int[] moveAndRange(int type) {
        // Must match the move points and range in Unit.stats for these types.
        switch (type) {
            case 3: case 14: return new int[] {2, 3};
            case 5: case 15: return new int[] {2, 2};
            case 18: case 20: return new int[] {4, 1};
            case 21: case 23: return new int[] {3, 2};
            case 24: case 26: return new int[] {2, 2};
            case 27: case 29: return new int[] {5, 1};
            case 30: case 32: return new int[] {5, 2};
            default: return new int[] {3, 1};
        }
    }

    static boolean isEnemyType(int type) {
        switch (type) {
            case 2: case 4: case 6: case 8: case 11: case 17: case 19: case 22: case 25: case 28: case 31: case 34: case 36:
                return true;
            default:
                return false;
        }
    }

    /** The own units where the level file places them. */
    static void armyFromLevelFile() {
        army.clear();
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                int type = placedType(x, y);
                // 127 marks a cell without a unit; type 16 and the enemy types are not counted as
                // own units.
                if (type != 127 && type != 16 && !isEnemyType(type)) {
                    army.add(new int[] {x, y, type});
                }
            }
        }
    }

    static int distance(int[] a, int[] b) {
        return Math.abs(a[0] - b[0]) + Math.abs(a[1] - b[1]);
    }

    static int[] nearest(int[] from, List<int[]> cells) {
        int[] best = null;
        for (int[] c : cells) {
            if (best == null || distance(from, c) < distance(from, best)) {
                best = c;
            }
        }
        return best;
    }

    /** Terrain a unit can stop on without being slowed or blocked: plain, roads, bridges, cover, rubble. */
    static boolean open(int x, int y) {
        int t = terrain(x, y);
        return t >= 0 && t < 24 || t == 40 || t == 41 || t >= 48 && t <= 52;
    }

    /** Brings the army in line with the overview: units whose cell is empty walked (to the nearest new own cell) or died. */
    static void reconcile(char[][] map) {
        List<int[]> free = cellsOf(map, OWN);
        List<int[]> lost = new ArrayList<int[]>();
        for (int[] u : army) {
            int[] here = null;
            for (int[] c : free) {
                if (c[0] == u[0] && c[1] == u[1]) {
                    here = c;
                }
            }
            if (here != null) {
                free.remove(here);
            } else {
                lost.add(u);
            }
        }
        for (int[] u : lost) {
            int[] c = nearest(u, free);
            if (c != null && distance(u, c) <= moveAndRange(u[2])[0]) {
                u[0] = c[0];
                u[1] = c[1];
                free.remove(c);
            } else {
                army.remove(u);
            }
        }
    }

    /** Orders the selected unit at u to walk toward foe f (up to three tries); returns the overview afterwards. */
    static char[][] walkToward(int[] u, int[] f, char[][] map) throws InterruptedException {
        // Only cells within move points, on empty open ground and strictly nearer the foe are
        // tried. They are tried in order of nearness to the foe, ties going to the cell nearer the
        // start.
        final int[] goal = f, from = u.clone();
        int move = moveAndRange(u[2])[0];
        List<int[]> cells = new ArrayList<int[]>();
        for (int x = Math.max(0, u[0] - move); x <= Math.min(width - 1, u[0] + move); x++) {
            for (int y = Math.max(0, u[1] - move); y <= Math.min(height - 1, u[1] + move); y++) {
                int[] c = {x, y};
                if (distance(u, c) <= move && map[x][y] == GROUND && open(x, y) && distance(c, f) < distance(u, f)) {
                    cells.add(c);
                }
            }
        }
        Collections.sort(cells, new Comparator<int[]>() {
            public int compare(int[] a, int[] b) {
                int d = distance(a, goal) - distance(b, goal);
                return d != 0 ? d : distance(a, from) - distance(b, from);
            }
        });
        for (int k = 0; k < cells.size() && k < 3; k++) {
            fireAt(cells.get(k)[0], cells.get(k)[1]);
            // Any screen other than the board (for example the end of the level) ends the attempt,
            // and the map read before is returned.
            if (afterOrder() != 2) {
                return map;
            }
            char[][] after = overview();
            // The move counts only when the old cell is no longer own. The new position is an own
            // cell that was not own before; if there are several, the last in column order.
            if (after[u[0]][u[1]] != OWN) {
                for (int[] c : cellsOf(after, OWN)) {
                    if (map[c[0]][c[1]] != OWN) {
                        u[0] = c[0];
                        u[1] = c[1];
                    }
                }
                cursorIsAt(u[0], u[1]);
                return after;
            }
        }
        return map;
    }

    /** The simple player's turn ends early once fewer foes than this are left (0: never). */
    static int stopBelow = 0;

    /** The last overview the simple player read. */
    static char[][] lastMap;

    /**
     * One turn of the simple player. All units go for one foe, the one nearest to the army as a whole: a unit
     * attacks it if it is in range (else any foe in range), or walks toward it and attacks if it then can.
     * Returns the state it stops in (2 when every unit had its go).
     */
    static int playTurn() throws InterruptedException {
        char[][] map = overview();
        lastMap = map;
        reconcile(map);
        // Iterates over a copy, and the unit arrays themselves get their positions updated as
        // units walk.
        for (int[] u : new ArrayList<int[]>(army)) {
            List<int[]> foes = foes(map);
            if (screen.state != 2 || foes.isEmpty() || foes.size() < stopBelow) {
                break;
            }
            int[] target = null;
            int best = Integer.MAX_VALUE;
            // The target has the smallest sum of distances to all own units; on a tie the first in
            // column order is kept.
            for (int[] f : foes) {
                int sum = 0;
                for (int[] a : army) {
                    sum += distance(a, f);
                }
                if (sum < best) {
                    best = sum;
                    target = f;
                }
            }
            int range = moveAndRange(u[2])[1];
            int[] f = target;
            // Switches to the nearest foe only when the target is out of range and that foe is in
            // range.
            if (distance(u, f) > range && distance(u, nearest(u, foes)) <= range) {
                f = nearest(u, foes);
            }
            // Fire on the unit's own cell selects it before the order.
            fireAt(u[0], u[1]);
            if (distance(u, f) > range) {
                map = walkToward(u, f, map);
                if (screen.state != 2) {
                    break;
                }
            }
            // Checked again after walking, since u now holds the new position.
            if (distance(u, f) <= range) {
                fireAt(f[0], f[1]);
                if (afterOrder() != 2) {
                    break;
                }
                map = overview();
            }
            lastMap = map;
        }
        return screen.state;
    }
}
