/**
 * One unit or structure on the map, and the static game tables.
 */
public class Unit {

    /** {shown name, file code} of each language. */
    public static String[][] languages = {{"English", "en"}};

    /** Starting money of campaign level L at [L - 1]. */
    public static int[] startingFunds = {600, 600, 700, 700, 800, 800, 900, 900, 1000, 1000, 1100, 1100, 1200, 1200, 1300, 1400};

    /** Total stars needed for each extra: quick battle, replay, time attack, attrition, catalogue 2, catalogue 1, characters, bonus page. */
    public static int[] unlockStarCosts = {3, 1, 6, 9, 12, 4, 8, 15};

    /** Per type: {class, move points, attack range, max health, attack on types 1-16, attack on the others}. */
    public static byte[][] stats = new byte[37][];

    /** Maximum health of promoted heroes: rows 0/1 type 13, 2/3 type 29, 4/5 type 20 at rank 2 / 3. */
    public static byte[][] upgradeTable = {{10, 4, 25}, {11, 5, 30}, {8, 6, 30}, {9, 7, 35}, {10, 8, 35}, {11, 9, 40}};

    /** Per type: {price in the reinforcement shop, reward for destroying it}. */
    public static int[][] pricesAndRewards = new int[37][];

    /** Support strikes artillery, bomber, jet: {price in one-player modes, price in two-player modes}. */
    public static int[][] strikePrices = {{300, 300}, {400, 400}, {500, 500}};

    /** Bonus money of script opcode 26. */
    public static int[] bonusFunds = {100, 200, 300, 500};

    /** Mission time limits of script opcode 45, in frames of 45 ms. */
    public static int[] timeLimits = {22 * 60 * 3, 22 * 60 * 5, 22 * 60 * 8, 22 * 60 * 12};

    /** Types shown in the unit catalogues 53 and 56. */
    public static byte[] friendlyTypeIds = {1, 3, 5, 7, 10, 18, 21, 24, 27, 30};

    public static byte[] enemyTypeIds = {2, 4, 6, 8, 11, 19, 22, 25, 28, 31};

    /** Sprite animation period in frames of each type. */
    public static int[] frameIntervals = new int[37];

    private static int leftFrame = 0;

    private static int rightFrame = 0;

    static {
        // All three members of a family share one stats array, so changing an entry of one type
        // changes the other two as well.
        byte[][] families = {
            // {class, move, range, health, attack on 1-16, attack on others}, price, reward
            {0, 3, 1, 20, 6, 2}, {0, 2, 3, 15, 8, 1}, {0, 2, 2, 18, 3, 9}, {0, 3, 1, 15, 2, 1}, {0, 3, 1, 15, 2, 2},
            {1, 4, 1, 30, 7, 5}, {1, 3, 2, 40, 8, 8}, {1, 2, 2, 50, 10, 11}, {1, 5, 1, 25, 6, 3}, {2, 5, 2, 30, 8, 7},
            {2, 6, 3, 30, 10, 10}, {2, 4, 1, 40, 12, 12}};
        // The reward is half the price, so 150 pays 75; the last two families cost nothing in the
        // shop.
        int[] prices = {100, 150, 200, 120, 120, 300, 450, 600, 250, 500, 0, 0};
        // type codes of each family: friendly, enemy, special
        byte[][] members = {{1, 2, 13}, {3, 4, 14}, {5, 6, 15}, {7, 8, 9}, {10, 11, 12}, {18, 19, 20}, {21, 22, 23},
            {24, 25, 26}, {27, 28, 29}, {30, 31, 32}, {33, 34, 33}, {35, 36, 35}};
        // Types no family covers keep health 10, reward 50 and period 5.
        for (int t = 0; t < 37; t++) {
            stats[t] = new byte[] {0, 0, 0, 10, 0, 0};
            pricesAndRewards[t] = new int[] {0, 50};
            frameIntervals[t] = 5;
        }
        for (int f = 0; f < families.length; f++) {
            for (int m = 0; m < 3; m++) {
                stats[members[f][m]] = families[f];
                pricesAndRewards[members[f][m]] = new int[] {prices[f], prices[f] / 2};
            }
        }
        // Type 17 is built by createBuilding, which then replaces the health with the given
        // strength.
        stats[17] = new byte[] {1, 0, 0, 30, 0, 0};
        pricesAndRewards[17] = new int[] {0, 100};
    }

    public byte id;

    public byte type;

    public byte col;

    public byte row;

    public int pixelX;

    public int pixelY;

    public byte hp;

    public byte rank = 0;

    public byte attackRange;

    public byte moveRange;

    public byte movePoints;

    public byte direction = 2;

    public byte attackVsUnits;

    public byte attackVsOthers;

    public byte status = 0;

    public int frameOffset = 0;

    public boolean aiControlled;

    public boolean hasAttacked = false;

    public boolean hasMoved = false;

    public boolean inactive = false;

    public boolean special;

    public boolean scriptActive = true;

    public boolean busy = false;

    public boolean exhausted = false;

    public boolean showsMessage = false;

    public boolean movable = true;

    private int animationTimer = 0;

    public static Unit create(byte type, byte id, byte col, byte row) {
        Unit unit = new Unit();
        unit.type = type;
        unit.id = id;
        unit.col = col;
        unit.row = row;
        // A cell is 32 pixels, so (3, 2) starts at pixel (96, 64).
        unit.pixelX = col * 32;
        unit.pixelY = row * 32;
        unit.hp = stats[type][3];
        unit.moveRange = stats[type][1];
        unit.movePoints = stats[type][1];
        unit.attackRange = stats[type][2];
        unit.attackVsUnits = stats[type][4];
        unit.attackVsOthers = stats[type][5];
        switch (type) {
            // Board.isEnemyType keeps the same list of computer-controlled types.
            case 2: case 4: case 6: case 8: case 11: case 17: case 19: case 22: case 25: case 28: case 31: case 34: case 36:
                unit.aiControlled = true;
                break;
            case 9: case 12: case 13: case 14: case 15: case 20: case 23: case 26: case 29: case 32:
                unit.special = true;
                break;
            default:
                break;
        }
        return unit;
    }

    public static Unit createBuilding(byte id, byte col, byte row, byte strength) {
        Unit unit = create((byte) 17, id, col, row);
        unit.hp = strength;
        return unit;
    }

    public void setRank(byte r) {
        rank = r;
    }

    public void promote() {
        // Types 1, 18 and 27 become 13, 20 and 29. Other types keep their type but still become
        // special and fully healed.
        if (type == 1 || type == 13) {
            type = 13;
        } else if (type == 18 || type == 20) {
            type = 20;
        } else if (type == 27 || type == 29) {
            type = 29;
        }
        special = true;
        // Health is read after the type changes, so the new type's maximum applies.
        hp = maxHp();
    }

    public void reset() {
        hasMoved = false;
        movePoints = stats[type][1];
    }

    public void setActed(boolean b) {
        hasAttacked = b;
    }

    public void damage(byte n) {
        // There is no lower bound; hp can go below zero.
        hp -= n;
    }

    public void heal(byte n) {
        // Healing never goes past maxHp.
        hp = (byte) Math.min(hp + n, maxHp());
    }

    public byte maxHp() {
        // Only types 13, 29 and 20 grow with rank. Rank 2 uses the row named for the type and any
        // higher rank the row after it, so type 20 at rank 3 reads row 5, which is 40.
        int tableRow = type == 13 ? 0 : type == 29 ? 2 : type == 20 ? 4 : -1;
        if (tableRow < 0 || rank < 2) {
            return stats[type][3];
        }
        return upgradeTable[rank == 2 ? tableRow : tableRow + 1][2];
    }

    public boolean isDamaged() {
        return hp < maxHp();
    }

    public void updateMovement() {
        pixelX += stepToward(col * 32 - pixelX);
        pixelY += stepToward(row * 32 - pixelY);
    }

    private static int stepToward(int distance) {
        // Moves at most 4 pixels per update, so crossing a 32-pixel cell takes 8 updates and the
        // last step is never overshot.
        return distance > 0 ? Math.min(distance, 4) : Math.max(distance, -4);
    }

    public void updateAnimation() {
        animationTimer++;
    }

    public int nextFrame() {
        // Switches between the two frames at 0 and 32 pixels.
        frameOffset = frameOffset == 0 ? 32 : 0;
        return frameOffset;
    }

    public void arriveAtStep() {
        movePoints--;
    }

    public void update() {
        updateMovement();
        updateAnimation();
    }

    public static int nextSpriteOffset(byte type, boolean leftSlot) {
        if (leftSlot) {
            // These frames are shared by every unit of the same side of the screen.
            leftFrame = leftFrame == 0 ? 32 : 0;
        } else {
            rightFrame = rightFrame == 0 ? 32 : 0;
        }
        return spriteOffset(leftSlot);
    }

    public static int spriteOffset(boolean leftSlot) {
        return leftSlot ? leftFrame : rightFrame;
    }
}
