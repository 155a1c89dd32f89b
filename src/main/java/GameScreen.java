import java.io.InputStream;
import javax.microedition.lcdui.Image;

/**
 * Most game state lives in static fields and is shared by every instance. resetGameState clears
 * part of it between levels.
 */
public final class GameScreen extends BaseCanvas implements Runnable {                                     //GameScreen extends BaseCanvas and implements Runnable.

    private static byte[][] tileTypes = null;

    private static byte[][] cellTypes = null;

    private static byte[][] unitIds = null;

    private static byte[][] mapFlags = null;

    private static short[] cellWeights = null;

    private static boolean[] cellVisited = null;

    private static short[] tileOffsets = null;

    private static byte difficulty = 1;

    private static int bonusCounter = 0;

    private static byte mapWidth2 = 0;

    private static byte mapHeight2 = 0;

    private static byte mode = 0;

    private static byte playerSide = 1;

    private static byte phase = 1;

    private static byte[] counters = {0, 0, 0, 0, 0, 0, 0, 0};

    private static int score = 0;

    private static int score2 = 0;

    private static byte facing = 0;

    private static short frameDelay = 45;

    private static short cursorY = 45;

    private static short bonusTimer = 0;

    private static short offsetY = 0;

    private static boolean paused = false;

    private static byte canSave = 1;

    private static byte cursorIndex = 0;

    private char[] keyCodes = {'a', 'a', 'a', 'a', 'a', 'a', 'a'};

    private static byte animStep = 0;

    private ByteList commandQueue = null;

    private boolean animating = false;

    private Unit[] units = null;

    private boolean dirty = false;

    private static byte charWidth = 0;

    private byte selectedUnit = -1;

    private boolean hasPendingOrder = false;

    private static boolean flagE = false;

    private static boolean dialogOpen = false;

    private static int languageIndex = 0;

    private static boolean soundEnabled = true;

    private static boolean soundEnabled2 = true;

    private static boolean hintsEnabled = true;

    private static boolean allowSpecials = false;

    private static byte blinkCounter = 0;

    private ByteList board = null;

    private static String[] commandLabels = null;

    private ByteList frameTimes = null;

    private ByteList auxQueue = null;

    public static int cameraX = 0;

    public static int cameraY = 0;

    private static byte depth = 0;

    private static byte screenState = 0;

    private static int mapWidth = 0;

    private static int mapHeight = 0;

    private static byte cursorY2 = 0;

    private static byte cursorCol = 0;

    private static byte cursorRow = 0;

    private static int barX = 0;

    private static int anchorY = 0;

    private static int lastX = 0;

    private static int colOffset = 0;

    private static int targetX = 0;

    private static int targetY = 0;

    private static int attackerType = 0;

    private static int defenderType = 0;

    private static byte animFrame2 = 0;

    private static byte cursorIndex2 = 0;

    private static String message = null;

    private static int cursorX = 0;

    private static byte bonusTimer2 = 0;

    private static byte dirKeyA = 0;

    private static byte dirKeyB = 0;

    private static int animTicks = 0;

    private static int animFrame = 0;

    private static byte savedCol = 0;

    private static byte savedRow = 0;

    private static boolean canMove = true;

    private static byte gameMode = 1;

    private static short bestX = 0;

    private static short bestY = 0;

    private static boolean playerTurn = true;

    private static byte chosenDifficulty = 0;

    private static byte bonusTier = 0;

    private static int timeLimit = 500000;

    private static byte[] bestStars = new byte[17];


    private static short[] frameOffsets = {800, 800, 800, 800, 800, 800, 0, 32, 64, 128, 800, 800, 800, 800, 800, 800};
    private static short[] colPenalty = {0, 32, 64, 128};

    private static short[][] passPatternA = {{800, 800, 800, 800, 800, 800, 800, 800, 800, 0, 800, 32,
            800, 0, 800, 32, 800, 32, 800, 800, 800, 800, 800, 800},

            {800, 800, 800, 800, 800, 800, 800, 800, 800, 0, 800, 32,
                    800, 32, 800, 0, 800, 800, 800, 800, 800, 800},

            {800, 800, 800, 800, 800, 800, 800, 800, 800, 32, 800, 32,
                    800, 0, 800, 32, 800, 800, 800, 800, 800, 800},

            {800, 800, 800, 800, 800, 800, 800, 800, 800, 0, 800, 0,
                    800, 32, 800, 0, 800, 32, 800, 800, 800, 800, 800, 800},

            {800, 800, 800, 800, 800, 800, 800, 800, 800, 32, 800, 32,
                    800, 32, 800, 800, 800, 800, 800, 800}};

    private static short[][] passPatternB = {{800, 800, 800, 800, 800, 800, 800, 800, 800, 0, 800, 32,
            800, 0, 800, 32, 800, 800, 800, 800, 800, 800},

            {800, 800, 800, 800, 800, 800, 800, 800, 800, 0, 800, 0,
                    800, 0, 800, 32, 800, 800, 800, 800, 800, 800},

            {800, 800, 800, 800, 800, 800, 800, 800, 800, 0, 800, 32,
                    800, 32, 800, 32, 800, 800, 800, 800, 800, 800},

            {800, 800, 800, 800, 800, 800, 800, 800, 800, 32, 800, 32,
                    800, 0, 800, 0, 800, 32, 800, 800, 800, 800, 800, 800},

            {800, 800, 800, 800, 800, 800, 800, 800, 800, 0, 800, 32,
                    800, 0, 800, 32, 800, 0, 800, 800, 800, 800, 800, 800}};


    private static byte difficultyLevel = 0;

    private static boolean attacking = false;

    private static boolean needRepaint = false;

    private static boolean needsRedraw = true;

    private static String currentLabel = null;

    private static String helpText = null;

    private static String[] labels = null;

    private static byte stageNumber = 0;

    private static int highlightCount = 0;

    private static boolean gameOver = false;

    private static int attackIndex = 0;

    private static SoundPlayer soundPlayer = null;

    private static SoundPlayer failedMusic = null;

    private static SoundPlayer loseSound = null;

    private Image[] tileImages = null;

    private Image crosshairImage = null;

    private Image iconImage = null;

    private Image attackImage = null;

    private Image dustImage = null;

    private Image tileImage = null;

    private Image backgroundImage = null;

    private Image tileImage2 = null;

    private Image titleImage = null;

    private Image buttonImage = null;

    private Image digitImage = null;

    private Image backgroundImage2 = null;

    private Image charactersImage = null;

    private Image borderImage = null;

    private Image artilleryImage = null;

    private Image fogImage = null;

    private Image shadowImage = null;

    public static ByteList pathBuffer = null;

    public static byte[] pathDx = new byte[1000];

    public static byte[] pathDy = new byte[1000];

    public static ByteList actionMenu = null;

    public static int resultCode = 0;

    public static int bannerX = 0;

    public static int bannerScrollX = 0;

    public static int savedOffsetX = 0;

    public static int savedOffsetY = 0;

    private static byte pendingSlot1 = -1;

    private static byte pendingSlot2 = -1;
    private static byte pendingSlot3 = -1;
    private static byte slotHp1 = -1;

    private static byte slotHp2 = -1;
    private static byte slotHp3 = -1;
    private static boolean attackPending = false;

    private static int statCountA = 0;

    private static int statCountB = 0;

    private static int statCountC = 0;

    private static int statCountD = 0;

    private static ByteList currentState = null;

    private static int animLoops = 0;

    private static byte[][] hexOffsetsA = {{0, -2}, {1, -1}, {-2, 0}, {0, 0}, {1, 1}, {0, 2}};

    private static byte[][] hexOffsetsB = {{0, -2}, {-1, -1}, {0, 0}, {-1, 1}, {0, 2}, {-2, 0}};

    private static byte[][] boxDirs = {{-1, -1}, {0, -1}, {-2, 0}, {0, 0}, {1, 1}, {0, 2}};

    private static byte[][] hexOffsetsD = {{0, -2}, {1, -1}, {-1, 0}, {2, 0}, {0, 1}, {0, 2}};

    private static byte[][] goalDirs = {{0, -1}, {-2, 0}, {2, 0}, {1, 0}, {-1, 1}, {1, 1}};

    private static byte[][] evenOffsets = {{-2, 1}, {-1, 0}, {0, 1}, {1, 0}, {2, 1}};

    private static byte[][] downJumpOffsets = {{-2, 0}, {-1, 1}, {0, 0}, {1, 1}, {2, 0}};

    //-------------------------------------------------------------------------------
    private void loadLevel(byte levelNo) {
        int unusedA = 0;
        int unusedB = 0;
        int byteIndex = 0;
        try {
            String path = new StringBuffer().append("/campaign/level").append(levelNo).append(".dat").toString();
            switch (gameMode) {
                case -3:
                    path = new StringBuffer().append("/timeattack/level").append(levelNo).append(".dat").toString();
                    break;
                case 0:
                case 2:
                case 3:
                    path = new StringBuffer().append("/net/level").append(levelNo).append(".dat").toString();
                    break;
            }
            // The path depends on gameMode, so callers must set it before this runs.
            InputStream stream = Runtime.getRuntime().getClass().getResourceAsStream(path);
            byte width = (byte) stream.read();
            byte height = (byte) stream.read();

            // The buffer holds three width*height layers plus one trailing byte, which becomes
            // chosenDifficulty. A 4x3 map needs 37 bytes after the two header bytes. A shorter
            // file leaves the rest zero, and a longer one throws into the catch below.
            byte[] data = new byte[3 * (width * height) + 1];
            int value;
            while ((value = stream.read()) != -1) {
                data[byteIndex++] = (byte) value;
            }
            tick();
            tileTypes = new byte[width][height];
            cellTypes = new byte[width][height];
            unitIds = new byte[width][height];
            tick();
            mapWidth2 = width;
            mapHeight2 = height;
            tick();
            cellWeights = new short[width * height];
            tick();
            tileOffsets = new short[width * height];
            tick();
            cellVisited = new boolean[width * height];
            tick();
            mapFlags = new byte[width][height];
            for (byte row = 0; row < mapWidth2; row++) {
                for (byte col = 0; col < mapHeight2; col++) {
                    mapFlags[row][col] = 0;
                }
            }

            // The file stores three layers, each filled column by column
            byte tileRow = 0;
            byte tileCol = 0;
            // The first index runs fastest. With width 3, bytes 0, 1 and 2 go to [0..2][0], byte 3
            // goes to [0][1] and byte 4 to [1][1]. In general byte i lands at [i % width][i /
            // width].
            for (int idx = 0; idx < width * height; idx++) {
                if (tileRow < mapWidth2) {
                    tileTypes[tileRow][tileCol] = data[idx];
                    tileRow++;
                } else {
                    tileTypes[0][++tileCol] = data[idx];
                    tileRow = 1;
                }
            }
            tick();
            byte rowB = 0;
            byte colB = 0;
            int end = width * height + width * height;
            // The second layer starts right after the first, at offset width*height.
            for (int idx2 = width * height; idx2 < end; idx2++) {
                if (rowB < mapWidth2) {
                    cellTypes[rowB][colB] = data[idx2];
                    rowB++;
                } else {
                    cellTypes[0][++colB] = data[idx2];
                    rowB = 1;
                }
            }
            tick();
            byte unitRow = 0;
            byte unitCol = 0;
            // The third layer stops one byte short of the end, which leaves the last byte for
            // chosenDifficulty.
            for (int idx3 = end; idx3 < data.length - 1; idx3++) {
                if (unitRow < mapWidth2) {
                    unitIds[unitRow][unitCol] = data[idx3];
                    unitRow++;
                } else {
                    unitIds[0][++unitCol] = data[idx3];
                    unitRow = 1;
                }
            }
            chosenDifficulty = data[data.length - 1];
            tick();
            stream.close();
            // executeScript() must return at least the number of cells whose type is not 127,
            // because each such cell fills one slot below.
            units = new Unit[executeScript()];
            int unitIndex = 0;
            for (byte row = 0; row < mapWidth2; row++) {
                for (byte col = 0; col < mapHeight2; col++) {
                    if (cellTypes[row][col] != 127 && cellTypes[row][col] != 17) {
                        // Cells of type 127 get no entry. Type 17 becomes a building in the branch
                        // below.
                        units[unitIndex++] = Unit.create(cellTypes[row][col], unitIds[row][col], row, col);
                        if (gameMode == 1) {
                            // Carry over the rank saved for each side's leading unit
                            if (unitIds[row][col] == 1) {
                                // A pendingSlot1 of -1 means no rank is carried over, so the unit
                                // keeps the rank Unit.create gave it. This lookup runs after the
                                // new unit is already stored in units.
                                if (pendingSlot1 != -1) {
                                    getPlayerUnit((byte) 1).setRank(pendingSlot1);
                                    if (getPlayerUnit((byte) 1).rank >= 1) {
                                        // Only the grid cell changes type here. The Unit itself
                                        // was already created from the old value.
                                        cellTypes[row][col] = 13;
                                        getPlayerUnit((byte) 1).promote();
                                    }
                                }
                                // slotHp1 records the rank whether or not one was carried over.
                                slotHp1 = getPlayerUnit((byte) 1).rank;
                            } else if (unitIds[row][col] == 2) {
                                if (pendingSlot2 != -1) {
                                    getPlayerUnit((byte) 2).setRank(pendingSlot2);
                                    if (getPlayerUnit((byte) 2).rank >= 1) {
                                        cellTypes[row][col] = 20;
                                        getPlayerUnit((byte) 2).promote();
                                    }
                                }
                                slotHp2 = getPlayerUnit((byte) 2).rank;
                            } else if (unitIds[row][col] == 3) {
                                if (pendingSlot3 != -1) {
                                    getPlayerUnit((byte) 3).setRank(pendingSlot3);
                                    if (getPlayerUnit((byte) 3).rank >= 1) {
                                        cellTypes[row][col] = 29;
                                        getPlayerUnit((byte) 3).promote();
                                    }
                                }
                                slotHp3 = getPlayerUnit((byte) 3).rank;
                            }
                        }
                    } else if (cellTypes[row][col] == 17) {
                        // Strength of the structure depends on the tile it stands on
                        byte strength;
                        // Tiles outside 54 to 60 give strength 1.
                        switch (tileTypes[row][col]) {
                            case 54:
                                strength = 25;
                                break;
                            case 55:
                                strength = 35;
                                break;
                            case 56:
                            case 57:
                            case 58:
                            case 59:
                                strength = 30;
                                break;
                            case 60:
                                strength = 45;
                                break;
                            default:
                                strength = 1;
                                break;
                        }
                        units[unitIndex++] = Unit.createBuilding(unitIds[row][col], row, col, strength);
                    }
                }
            }
            tick();
            return;
        } catch (Exception ex) {

            return;
        }
    }

    private void saveProgress() {
        int soundFlag = soundEnabled ? 1 : 0;
        int soundFlag2 = soundEnabled2 ? 1 : 0;
        int hintsFlag = hintsEnabled ? 1 : 0;
        // The record holds 15 header values, then 7 key codes, 8 counters and 17 star entries, 47
        // ints in all. The reading side must use the same order.
        int[] header = {20070213, playerSide, mode, soundFlag, soundFlag2, hintsFlag, languageIndex, pendingSlot1,
                pendingSlot2, pendingSlot3, score, frameDelay, cursorY, phase, difficulty};
        int[] keyValues = new int[keyCodes.length];
        for (int idx = 0; idx < keyCodes.length; idx++) {
            keyValues[idx] = keyCodes[idx];
        }
        int[] counterValues = new int[counters.length];
        for (int idx = 0; idx < counters.length; idx++) {
            counterValues[idx] = counters[idx];
        }
        int[] starValues = new int[bestStars.length];
        // Index 0 is skipped, so the first star slot is always saved as 0.
        for (int idx = 1; idx < bestStars.length; idx++) {
            starValues[idx] = bestStars[idx];
        }
        int pos = 0;
        int[] record = new int[header.length + keyValues.length + counterValues.length + starValues.length];
        for (int idx = 0; idx < header.length; idx++) {
            record[pos++] = header[idx];
        }
        for (int idx = 0; idx < keyValues.length; idx++) {
            record[pos++] = keyValues[idx];
        }
        for (int idx = 0; idx < counterValues.length; idx++) {
            record[pos++] = counterValues[idx];
        }
        for (int idx = 0; idx < starValues.length; idx++) {
            record[pos++] = starValues[idx];
        }
        saveRecords(record);
    }

    private void resetGameState() {
        canSave = 1;
        bonusCounter = 0;
        cursorIndex = 0;
        paused = false;
        dialogOpen = false;
        attackPending = false;
        charWidth = 0;
        bestX = 0;
        bestY = 0;
        resultCode = 0;
        stageNumber = 0;
        score2 = 0;
        animStep = 1;
        blinkCounter = 0;
        allowSpecials = false;
        dirty = false;
        gameOver = false;
        cursorCol = 0;
        cursorRow = 0;
        barX = 0;
        anchorY = 0;
        cameraX = 0;
        cameraY = 0;
        selectedUnit = -1;
        hasPendingOrder = false;
        animating = false;
        currentLabel = null;
        message = null;
        attacking = false;
        needRepaint = false;
        actionMenu = new ByteList();
        pathBuffer = new ByteList();
    }

    private static void updateBestLevel() {
        // score only grows, and only once the level is over.
        if (mode > score && gameOver) {
            score = mode;
        }
    }

    private void updateStars() {
        if (gameOver) {
            // A finished level earns one star, two if no unit was lost, and one more for the
            // bonus, so 1 to 3.
            byte stars = 1;
            if (!hasLostUnits()) {
                stars = 2;
            }
            if (hasBonusStar()) {
                stars++;
            }
            // The stored best only rises. mode must be in 0..16 to index bestStars.
            if (stars > bestStars[mode]) {
                bestStars[mode] = stars;
            }
            if (mode + 1 > playerSide && mode + 1 <= 16) {
                playerSide = mode;
            }
        }
    }

    private void loadBackground() {
        try {
            // chosenDifficulty comes from the last byte of the level file. Values other than 0, 1
            // and 2 fall back to the jungle image, and on failure the previous image stays.
            switch (chosenDifficulty) {
                case 0:
                    backgroundImage = Image.createImage("/sys/samD600/desert.png");
                    return;
                case 1:
                    backgroundImage = Image.createImage("/sys/samD600/jungle.png");
                    return;
                case 2:
                    backgroundImage = Image.createImage("/sys/samD600/winter.png");
                    return;
                default:
                    backgroundImage = Image.createImage("/sys/samD600/jungle.png");
                    break;
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    // Performs one step of level loading and returns the current result code
    private int loadStep(byte levelNo, byte step) {
        // Callers step through 0 to 6, and each finished step sets cursorY2 to the next step
        // number. If a step throws, cursorY2 keeps its old value and resultCode is returned.
        try {
            switch (step) {
                case 0:
                    targetX = random(10) + 208;
                    super.gameState = 6;
                    tick();
                    // Step 0 clears per-level state before anything is loaded.
                    resetGameState();
                    cursorY2 = 1;
                    return resultCode;
                case 1:
                    tick();
                    cursorY2 = 2;
                    return resultCode;
                case 2:
                    // loadLevel reads gameMode, so it must already hold the mode for this level.
                    loadLevel(levelNo);
                    loadBackground();
                    tick();
                    cursorY2 = 3;
                    return resultCode;
                case 3:
                    prepareLevel(levelNo);
                    tick();
                    cursorY2 = 4;
                    return resultCode;
                case 4: {
                    String path = new StringBuffer().append("/dialogs_").append(Unit.languages[languageIndex][1])
                            .append(".txt").toString();
                    // The time-attack dialog file serves gameMode -3, 0 and 3. Every other mode
                    // uses the regular dialog file.
                    switch (gameMode) {
                        case -3:
                        case 0:
                        case 3:
                            path = new StringBuffer().append("/timeattack_").append(Unit.languages[languageIndex][1])
                                    .append(".txt").toString();
                            break;
                        default:
                            break;
                    }
                    labels = extractLevelDialogs(JTF.loadText(path), levelNo);
                    tick();
                    cursorY2 = 5;
                    return resultCode;
                }
                case 5:
                    // Map size in pixels at 32 per cell, so a width of 20 cells gives 640.
                    mapWidth = mapWidth2 * 32;
                    mapHeight = mapHeight2 * 32;
                    tick();
                    board = new ByteList(1);
                    frameTimes = new ByteList(1);
                    auxQueue = new ByteList(1);
                    flagE = isSpecialLevel();
                    tick();
                    saveProgress();
                    tick();
                    cursorY2 = 6;
                    return resultCode;
                case 6:
                    // Only gameMode 1 and -2 take a starting value. Level 1 reads index 0, and
                    // levels past the end of the table get 0.
                    score2 = levelNo - 1 < Unit.levelScores.length && (gameMode == 1 || gameMode == -2)
                            ? Unit.levelScores[levelNo - 1] : 0;
                    startPhase((byte) 2);
                    tick();
                    cursorY2 = 7;
                    return resultCode;
                default:
                    break;
            }
        } catch (Exception ex) {
        }
        return resultCode;
    }

    // Each level owns a block of 15 lines in the dialog file
    private static String[] extractLevelDialogs(String[] lines, int levelNo) {
        String[] result = new String[15];
        // Level 3, for example, uses lines 30 to 44.
        int start = (levelNo - 1) * 15;
        try {
            int pos = 0;
            for (int idx = start; idx < start + 15; idx++) {
                result[pos++] = lines[idx];
            }
            return result;
        } catch (Exception ex) {
            return new String[]{"", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        }
    }

    /**
     * Sets up a level in one call, without the stepwise loader or a dialog file. The only label is
     * texts[142].
     */
    private void startQuickGame(byte levelNo, byte newMode) {
        try {
            resetResources();
            resetGameState();
            // gameMode must be set before loadLevel, which picks the level folder from it.
            gameMode = newMode;
            loadLevel(levelNo);
            loadBackground();
            labels = new String[]{super.texts[142]};
            mapWidth = mapWidth2 * 32;
            mapHeight = mapHeight2 * 32;
            board = new ByteList(1);
            frameTimes = new ByteList(1);
            auxQueue = new ByteList(1);
            flagE = false;
            commandQueue = new ByteList(1);
            commandQueue.add((byte) 28);
            commandQueue.add((byte) 14);
            commandQueue.add((byte) 127);
            commandQueue.add((byte) 10);
            if (soundEnabled && soundPlayer != null) {
                soundPlayer.play();
            }
            super.gameState = 2;
            return;
        } catch (Exception ex) {
            // On failure gameState is left unchanged.
            return;
        }
    }

    private static boolean isSpecialType(byte type) {
        // Returns true only for the 22 type codes listed here.
        if (type != 32 && type != 9 && type != 29 && type != 13 && type != 15 && type != 14 && type != 26 && type != 20
                && type != 23 && type != 12 && type != 2 && type != 4 && type != 6 && type != 8 && type != 11
                && type != 16 && type != 17 && type != 19 && type != 22 && type != 25 && type != 28 && type != 31) {
            return false;
        }
        return true;
    }

}
