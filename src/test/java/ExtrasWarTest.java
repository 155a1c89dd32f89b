import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import org.junit.Test;

/**
 * The attrition war ends when the enemy pool is used up (mended fault A5): with one enemy left in the pool, the
 * battle that destroys it ends in the result screen 3, and continuing from there ends the war (state 75).
 * The battle is fought for real on a random map; what a unit can reach and how far it shoots is read off the
 * overlay the game draws when the unit is selected.
 */
public class ExtrasWarTest extends Board {

    /** Cells next to a selected unit that it could not step on (water, rocks): learned during the battle. */
    private static boolean[][] blocked;

    /** The selected unit attacks f; true if the attack was carried out. */
    private static boolean attack(int[] f) throws InterruptedException {
        // The mark lets the check below look only at states passed after this order.
        int m = mark();
        fireAt(f[0], f[1]);
        waitTicks(2);
        // The attack counts as done if the game left state 2 or passed state 7 or 41 since the
        // mark. Otherwise the fire changed nothing and no follow-up is awaited.
        if (screen.state == 2 && !seenSince(m, 7) && !seenSince(m, 41)) {
            return false;
        }
        afterOrder();
        return true;
    }

    /** Is c the colour of a unit sprite, untouched by any overlay (own 0x143cXX, enemy 0xXX1e14)? */
    private static boolean unitColour(int c) {
        // Own sprites are matched on the two high bytes and enemy sprites on the two low bytes. A
        // tinted pixel fails both masks.
        return (c & 0xFFFF00) == 0x143C00 || (c & 0xFFFF) == 0x1E14;
    }

    /** The colour c under n layers of the selection overlay (crosshair.png: yellow at alpha 0x5a). */
    private static int tint(int c, int n) {
        for (int i = 0; i < n; i++) {
            // This blends with yellow (255, 255, 0) at alpha 90, keeping 165/255 of the colour.
            // For desert ground 0xC8B478, one layer gives r = (200*165 + 22950)/255 = 219, g = 206
            // and b = 77, which is 0xDBCE4D. The division truncates.
            int r = ((c >> 16 & 255) * 165 + 255 * 90) / 255;
            int g = ((c >> 8 & 255) * 165 + 255 * 90) / 255;
            int b = (c & 255) * 165 / 255;
            c = r << 16 | g << 8 | b;
        }
        return c;
    }

    private static boolean near(int a, int b) {
        // Three units per channel absorb the truncation in tint() against the rounding of the real
        // blend.
        return Math.abs((a >> 16 & 255) - (b >> 16 & 255)) <= 3 && Math.abs((a >> 8 & 255) - (b >> 8 & 255)) <= 3
                && Math.abs((a & 255) - (b & 255)) <= 3;
    }

    /** Is c the colour of a health bar (own green, enemy red)? */
    private static boolean bar(int c) {
        return c == 0x5CC109 || c == 0xFE0201;
    }

    /**
     * Where the board view stands, {cameraX, cameraY} (multiples of 8): the offset that puts the most unit
     * sprites seen in the back buffer exactly on cells where the overview has units. A sprite fills its cell
     * under a 2-pixel health bar (green or red) that starts at the cell's left edge.
     */
    private static int[] camera(int[] rgb, char[][] map) {
        int[] best = {0, 0};
        int bestScore = -1;
        // Offsets go in steps of 8. Math.max keeps a map smaller than the view at offset 0.
        for (int cx = 0; cx <= Math.max(0, width * 32 - 232); cx += 8) {
            for (int cy = 0; cy <= Math.max(0, height * 32 - 292); cy += 8) {
                int score = 0;
                for (int x = 0; x < width; x++) {
                    for (int y = 0; y < height; y++) {
                        int sx = x * 32 - cx, sy = y * 32 - cy;
                        // The bounds start at 1 because the test below reads the row above the
                        // cell (sy - 1) and the pixel left of it (sx - 1). The whole cell must lie
                        // inside the 240 x 296 board area.
                        if (map[x][y] != GROUND && map[x][y] != FOG && sx >= 1 && sx + 31 < 240 && sy >= 1 && sy + 31 < 296) {
                            int body = rgb[(sy + 10) * 240 + sx] & 0xFFFFFF;
                            // The bar must be exactly two rows high. The body pixel 10 rows down
                            // must be a unit colour that differs from its left neighbour, so a
                            // sprite running past the cell edge is not counted.
                            if (bar(rgb[sy * 240 + sx] & 0xFFFFFF) && bar(rgb[(sy + 1) * 240 + sx] & 0xFFFFFF)
                                    && !bar(rgb[(sy + 2) * 240 + sx] & 0xFFFFFF) && !bar(rgb[(sy - 1) * 240 + sx] & 0xFFFFFF)
                                    && unitColour(body) && (rgb[(sy + 10) * 240 + sx - 1] & 0xFFFFFF) != body) {
                                score++;
                            }
                        }
                    }
                }
                // Strict > keeps the first, smallest offset on ties. If no sprite matches
                // anywhere, the result is {0, 0}.
                if (score > bestScore) {
                    bestScore = score;
                    best = new int[] {cx, cy};
                }
            }
        }
        return best;
    }

    /** Colour of the open ground: the terrain sheet of the desert, the jungle or the winter. */
    private static int ground(int[] rgb) {
        int[] count = new int[3];
        int[] sheets = {0xC8B478, 0x3C7832, 0xDCE1EB};
        // Sampling every 7th pixel is enough to pick the dominant sheet.
        for (int i = 0; i < 240 * 296; i += 7) {
            for (int k = 0; k < 3; k++) {
                count[k] += (rgb[i] & 0xFFFFFF) == sheets[k] ? 1 : 0;
            }
        }
        // On equal counts, desert wins over jungle and jungle over winter.
        return sheets[count[0] >= count[1] && count[0] >= count[2] ? 0 : count[1] >= count[2] ? 1 : 2];
    }

    /** Per cell of open ground in view: 1 tinted once by the selection overlay, 2 tinted twice, else 0. */
    private static int[][] overlay(int[] rgb, int[] cam, int ground, char[][] map) {
        int[][] overlay = new int[width][height];
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // +16 samples the centre of the cell, away from sprites and bars at its edges.
                int sx = x * 32 - cam[0] + 16, sy = y * 32 - cam[1] + 16;
                if (sx >= 0 && sx < 240 && sy >= 0 && sy < 296 && map[x][y] == GROUND) {
                    int c = rgb[sy * 240 + sx] & 0xFFFFFF;
                    // Only open ground is classified. Every other cell, and any colour matching
                    // neither tint, stays 0.
                    overlay[x][y] = near(c, tint(ground, 2)) ? 2 : near(c, tint(ground, 1)) ? 1 : 0;
                }
            }
        }
        return overlay;
    }

    /**
     * Selects the own unit at u and reads its overlay off the board view (see {@link #overlay}): the cells it
     * can reach and those within its attack range are tinted. Null if it could not be selected. The cursor is
     * homed again for a second try when the first did not select it.
     */
    private static int[][] select(int[] u, char[][] map) throws InterruptedException {
        for (int attempt = 0; attempt < 2; attempt++) {
            if (attempt > 0) {
                // With the position unknown, cursorTo homes the cursor for the second try.
                cursorX = -1;
            }
            cursorTo(u[0], u[1]);
            // a unit is picked only once the view has settled on the cursor
            waitTicks(8);
            int[] plain = ExtrasTest.pixels();
            int[] cam = camera(plain, map);
            int ground = ground(plain);
            // This is the overlay before FIRE. A selection must change it, which tells a real
            // selection from a tint already shown.
            int[][] before = overlay(plain, cam, ground, map);
            int m = mark();
            press(FIRE);
            waitTicks(3);
            if (seenSince(m, 31)) {
                // the cursor was elsewhere and a unit still selected walked there
                afterOrder();
                return null;
            }
            int[][] after = overlay(ExtrasTest.pixels(), cam, ground, map);
            // selected: the tint changed, and the open neighbours of u in view are tinted (two of them at least)
            int open = 0, tinted = 0;
            for (int[] d : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                int x = u[0] + d[0], y = u[1] + d[1];
                if (x >= 0 && x < width && y >= 0 && y < height && map[x][y] == GROUND) {
                    int sx = x * 32 - cam[0] + 16, sy = y * 32 - cam[1] + 16;
                    if (sx >= 0 && sx < 240 && sy >= 0 && sy < 296) {
                        open++;
                        tinted += after[x][y] > 0 ? 1 : 0;
                    }
                }
            }
            // With one open neighbour in view, one tinted cell is enough. tinted > 0 keeps a unit
            // with no open neighbour in view from counting as selected.
            if (tinted >= Math.min(2, open) && tinted > 0 && !Arrays.deepEquals(before, after)) {
                // a neighbour within attack range but not reachable is ground no unit of its kind can enter
                for (int[] d : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                    int x = u[0] + d[0], y = u[1] + d[1];
                    // A neighbour is at distance 1, so it is in range. Tinted only once, it cannot
                    // be reached. blocked keeps this for the rest of the battle.
                    if (x >= 0 && x < width && y >= 0 && y < height && after[x][y] == 1) {
                        blocked[x][y] = true;
                    }
                }
                return after;
            }
        }
        return null;
    }

    /** Attack range of the selected unit: the farthest cell tinted twice (reachable and within range). */
    private static int range(int[] u, int[][] overlay) {
        // The minimum is 1, so a unit with no cell tinted twice still attacks adjacent enemies.
        int r = 1;
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                if (overlay[x][y] == 2) {
                    r = Math.max(r, distance(u, new int[] {x, y}));
                }
            }
        }
        return r;
    }

    /** Steps from every cell to f around the cells known to be blocked (unknown ground counts as open). */
    private static int[][] steps(int[] f) {
        // Integer.MAX_VALUE marks cells not reached. Blocked cells never get a count.
        int[][] steps = new int[width][height];
        for (int[] row : steps) {
            Arrays.fill(row, Integer.MAX_VALUE);
        }
        List<int[]> queue = new ArrayList<int[]>();
        steps[f[0]][f[1]] = 0;
        queue.add(f);
        // The queue grows while it is read. Each cell is added once, so this is a breadth-first
        // search over at most width * height cells.
        for (int i = 0; i < queue.size(); i++) {
            int[] c = queue.get(i);
            for (int[] d : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                int x = c[0] + d[0], y = c[1] + d[1];
                if (x >= 0 && x < width && y >= 0 && y < height && !blocked[x][y] && steps[x][y] == Integer.MAX_VALUE) {
                    steps[x][y] = steps[c[0]][c[1]] + 1;
                    queue.add(new int[] {x, y});
                }
            }
        }
        return steps;
    }

    /**
     * The cell the selected unit should walk to: a reachable one from where f is within range r (the nearest
     * to u), else, if it may, the reachable one with the fewest steps left to f. Null if none brings it closer.
     */
    private static int[] goal(int[] u, int[] f, int r, int[][] overlay, boolean approach) {
        int[][] steps = steps(f);
        int[] shoot = null, close = null;
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                int[] c = {x, y};
                // tinted twice: reachable and within range; tinted once beyond the range: reachable
                boolean reachable = overlay[x][y] == 2 || overlay[x][y] == 1 && distance(u, c) > r;
                // Among cells from which f is in range, this keeps the one nearest u; the first
                // one found wins ties.
                if (reachable && distance(c, f) <= r && (shoot == null || distance(c, u) < distance(shoot, u))) {
                    shoot = c;
                }
                // Only cells strictly nearer to f than u count. If u itself is unreached
                // (MAX_VALUE), any reached cell does.
                if (reachable && steps[x][y] < steps[u[0]][u[1]] && (close == null || steps[x][y] < steps[close[0]][close[1]])) {
                    close = c;
                }
            }
        }
        // Without approach, the unit walks only if it can shoot afterwards.
        return shoot != null ? shoot : approach ? close : null;
    }

    /** The selected unit at u walks to c; u and the map follow it. */
    private static boolean walk(int[] u, int[] c, char[][] map) throws InterruptedException {
        int m = mark();
        fireAt(c[0], c[1]);
        waitTicks(2);
        // The walk counts only if state 31 was seen. Otherwise u and map stay as they were.
        if (!seenSince(m, 31)) {
            return false;
        }
        afterOrder();
        map[u[0]][u[1]] = GROUND;
        map[c[0]][c[1]] = OWN;
        u[0] = c[0];
        u[1] = c[1];
        cursorIsAt(u[0], u[1]);
        return true;
    }

    /**
     * One turn of a random-map battle, seeing what each own unit can do from the overlay shown when it is
     * selected: a unit attacks the nearest enemy if it is within its range, or walks to a cell from where it is
     * and attacks; else the three units nearest to the enemy walk toward it. Returns the state it stops in.
     */
    private static int fightTurn() throws InterruptedException {
        char[][] map = overview();
        List<int[]> foes = foes(map);
        // The comparator needs a final reference. It sorts by the initial enemy list even after
        // foes is reloaded.
        final List<int[]> targets = foes;
        List<int[]> own = cellsOf(map, OWN);
        // Units nearest to an enemy act first, so they get the kills before the walkers are
        // counted.
        Collections.sort(own, new Comparator<int[]>() {
            public int compare(int[] a, int[] b) {
                return distance(a, nearest(a, targets)) - distance(b, nearest(b, targets));
            }
        });
        int walkers = 0;
        for (int[] u : own) {
            if (screen.state != 2 || foes.isEmpty()) {
                break;
            }
            int[] f = nearest(u, foes);
            // units more than 7 cells away do not reach the enemy this turn: only three of them walk
            if (distance(u, f) > 7 && walkers >= 3) {
                continue;
            }
            int m = mark();
            int[][] overlay = select(u, map);
            if (overlay == null) {
                if (seenSince(m, 31)) {
                    // a unit walked somewhere unplanned: look again
                    map = overview();
                    foes = foes(map);
                }
                continue;
            }
            int r = range(u, overlay);
            if (distance(u, f) <= r) {
                attack(f);
            } else {
                int[] c = goal(u, f, r, overlay, walkers < 3);
                if (c != null && distance(c, f) > r) {
                    walkers++;
                }
                // walk() has moved u, so this checks the range from the new cell.
                if (c != null && walk(u, c, map) && distance(u, f) <= r) {
                    attack(f);
                }
            }
            // Seeing state 40 since this unit's mark triggers a fresh look at the board. Other
            // units then aim at enemies still standing.
            if (seenSince(m, 40) && screen.state == 2) {
                // an enemy was destroyed
                map = overview();
                foes = foes(map);
            }
        }
        return screen.state;
    }

    @Test
    public void theAttritionWarIsWonWhenTheEnemyPoolIsUsedUp() throws Exception {
        // one enemy left in the pool; animations off to save time
        ExtrasTest.restartWith(new int[] {3, 3, 3}, 11, 1, 12, 45, 5, 0);
        ExtrasTest.openExtras();
        ExtrasTest.openRow(1, 58);
        ExtrasTest.openRow(1, 52);
        press(SOFT_RIGHT);
        waitState(2, 3000);
        assertEquals(2, settle(20000));
        char[][] map = ExtrasTest.randomMapOverview();
        assertEquals("one enemy" + show(map), 1, foes(map).size());
        // blocked starts empty for this map and is filled as units are selected.
        blocked = new boolean[width][height];
        int state = 2;
        // State 27 also keeps the loop going. Any other state ends the battle loop early.
        for (int turn = 0; turn < 10 && (state == 2 || state == 27); turn++) {
            state = screen.state == 2 ? fightTurn() : screen.state;
            if (state == 2 || state == 27) {
                state = endTurn();
            }
        }
        // destroying it ends the battle won (within 10 turns), and the result screen leads to the end of the war
        assertEquals("the battle ends: " + seen, 3, waitAny(10000, 3));
        press(SOFT_RIGHT);
        waitState(75, 2000);
        press(SOFT_RIGHT);
        waitState(8, 2000);
    }
}
