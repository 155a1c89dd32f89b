import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;


/**
 * Most game state lives in static fields and is shared by every instance. resetGameState clears
 * part of it between levels.
 */
public final class GameScreen extends BaseCanvas implements Runnable {

    private static byte[][] tileTypes = null;

    private static byte[][] unitTypes = null;

    private static byte[][] unitIds = null;

    private static byte[][] fogCells = null;

    private static short[] cellWeights = null;

    private static boolean[] cellVisited = null;

    private static short[] pathParents = null;

    private static byte firstLaunch = 1;

    private static int scriptIndex = 0;

    private static byte mapColumns = 0;

    private static byte mapRows = 0;

    private static byte levelNumber = 0;

    private static byte highestReplayLevel = 1;

    private static byte campaignLevel = 1;

    private static byte[] unlockNoticesShown = {0, 0, 0, 0, 0, 0, 0, 0};

    private static int score = 0;

    private static int funds = 0;

    private static byte strikeSide = 0;

    private static short enemyForces = 45;

    private static short playerForces = 45;

    private static short savedEnemyForces = 0;

    private static short savedPlayerForces = 0;

    private static boolean timeLimitActive = false;

    private static byte strikesAllowed = 1;

    private static byte localSide = 0;

    private char[] keyCodes = {'a', 'a', 'a', 'a', 'a', 'a', 'a'};

    private static byte turnNumber = 0;

    private ByteList commandQueue = null;

    private boolean setupPassDone = false;

    private Unit[] units = null;

    private boolean levelEnded = false;

    private static byte skipKillReward = 0;

    private byte selectedUnit = -1;

    private boolean hasPendingOrder = false;

    private static boolean mapHasLandingZone = false;

    private static boolean turnBannersDisabled = false;

    private static int languageIndex = 0;

    private static boolean soundEnabled = true;

    private static boolean vibrationEnabled = true;

    private static boolean animationsEnabled = true;

    private static boolean weatherEnabled = false;

    private static byte weatherParticleCount = 0;

    private ByteList mustDestroyIds = null;

    private static String[] unlockNoticeTexts = null;

    private ByteList mustSurviveIds = null;

    private ByteList mobileEnemyIds = null;

    public static int cameraX = 0;

    public static int cameraY = 0;

    private static byte visibleColumns = 0;

    private static byte visibleRows = 0;

    private static int mapPixelWidth = 0;

    private static int mapPixelHeight = 0;

    private static byte nextLoadStep = 0;

    private static byte cursorCol = 0;

    private static byte cursorRow = 0;

    private static int cursorScreenX = 0;

    private static int cursorScreenY = 0;

    private static int messageX = 0;

    private static int messageY = 0;

    private static int targetX = 0;

    private static int targetY = 0;

    private static int attackerType = 0;

    private static int defenderType = 0;

    private static byte actingUnitId = 0;

    private static byte targetUnitId = 0;

    private static String message = null;

    private static int pathIndex = 0;

    private static byte walkingUnitId = 0;

    private static byte walkStartCol = 0;

    private static byte walkStartRow = 0;

    private static int aircraftX = 0;

    private static int aircraftY = 0;

    private static byte savedCol = 0;

    private static byte savedRow = 0;

    private static boolean dropAtLandingZone = true;

    private static byte gameMode = 1;

    private static short playerOneFunds = 0;

    private static short playerTwoFunds = 0;

    private static boolean playerTurn = true;

    private static byte environment = 0;

    private static byte mapSizeClass = 0;

    private static int timeLimit = 500000;

    private static byte[] bestStars = new byte[17];

    private final static byte STATE_BATTLEFIELD = 2;

    private static byte clockOnTop = 0;


    private static short[] explosionFrameOffsets = {800, 800, 800, 800, 800, 800, 0, 32, 64, 128, 800, 800, 800, 800, 800, 800};
    private static short[] hitSplatFrameOffsets = {0, 32, 64, 128};

    private static short[][] vehicleShotFrameOffsets = {{800, 800, 800, 800, 800, 800, 800, 800, 800, 0, 800, 32,
            800, 0, 800, 32, 800, 32, 800, 800, 800, 800, 800, 800},

            {800, 800, 800, 800, 800, 800, 800, 800, 800, 0, 800, 32,
                    800, 32, 800, 0, 800, 800, 800, 800, 800, 800},

            {800, 800, 800, 800, 800, 800, 800, 800, 800, 32, 800, 32,
                    800, 0, 800, 32, 800, 800, 800, 800, 800, 800},

            {800, 800, 800, 800, 800, 800, 800, 800, 800, 0, 800, 0,
                    800, 32, 800, 0, 800, 32, 800, 800, 800, 800, 800, 800},

            {800, 800, 800, 800, 800, 800, 800, 800, 800, 32, 800, 32,
                    800, 32, 800, 800, 800, 800, 800, 800}};

    private static short[][] infantryShotFrameOffsets = {{800, 800, 800, 800, 800, 800, 800, 800, 800, 0, 800, 32,
            800, 0, 800, 32, 800, 800, 800, 800, 800, 800},

            {800, 800, 800, 800, 800, 800, 800, 800, 800, 0, 800, 0,
                    800, 0, 800, 32, 800, 800, 800, 800, 800, 800},

            {800, 800, 800, 800, 800, 800, 800, 800, 800, 0, 800, 32,
                    800, 32, 800, 32, 800, 800, 800, 800, 800, 800},

            {800, 800, 800, 800, 800, 800, 800, 800, 800, 32, 800, 32,
                    800, 0, 800, 0, 800, 32, 800, 800, 800, 800, 800, 800},

            {800, 800, 800, 800, 800, 800, 800, 800, 800, 0, 800, 32,
                    800, 0, 800, 32, 800, 0, 800, 800, 800, 800, 800, 800}};


    private static byte effectFrameIndex = 0;

    private static boolean attacking = false;

    private static boolean projectileInFlight = false;

    private static boolean cursorVisible = true;

    private static String currentLabel = null;

    private static String messageBoxText = null;

    private static String[] levelDialogs = null;

    private static byte textScrollOffset = 0;

    private static int textLinesDrawn = 0;

    private static boolean levelWon = false;

    private static int attackIndex = 0;

    private static SoundPlayer inGameMusic = null;

    private static SoundPlayer failedMusic = null;

    private static SoundPlayer successMusic = null;

    private Image[] unitImages = null;

    private Image crosshairImage = null;

    private Image iconImage = null;

    private Image attackImage = null;

    private Image dustImage = null;

    private Image explosionImage = null;

    private Image terrainImage = null;

    private Image menuBackgroundImage = null;

    private Image titleImage = null;

    private Image firstLogoImage = null;

    private Image secondLogoImage = null;

    private Image filmImage = null;

    private Image charactersImage = null;

    private Image borderImage = null;

    private Image artilleryImage = null;

    private Image fogImage = null;

    private Image shadowImage = null;

    public static ByteList pathBuffer = null;

    public static byte[] pathDx = new byte[1000];

    public static byte[] pathDy = new byte[1000];

    public static ByteList moveRangeCells = null;

    public static int loadProgress = 0;

    public static int titleTopLineX = 0;

    public static int titleBottomLineX = 0;

    public static int savedOffsetX = 0;

    public static int savedOffsetY = 0;

    private static byte carriedHeroRank1 = -1;

    private static byte carriedHeroRank2 = -1;
    private static byte carriedHeroRank3 = -1;
    private static byte startHeroRank1 = -1;

    private static byte startHeroRank2 = -1;
    private static byte startHeroRank3 = -1;
    private static boolean endTurnDeclined = false;

    private static int portraitOrStarsNeeded = 0;

    private static int animationCounter = 0;

    private static int animationStartTick = 0;

    private static int effectStartTick = 0;

    private static ByteList artilleryBlastCells = null;

    private static int animationStep = 0;

    private static byte[][] artilleryPattern0 = {{0, -2}, {1, -1}, {-2, 0}, {0, 0}, {1, 1}, {0, 2}};

    private static byte[][] artilleryPattern1 = {{0, -2}, {-1, -1}, {0, 0}, {-1, 1}, {0, 2}, {-2, 0}};

    private static byte[][] artilleryPattern2 = {{-1, -1}, {0, -1}, {-2, 0}, {0, 0}, {1, 1}, {0, 2}};

    private static byte[][] artilleryPattern3 = {{0, -2}, {1, -1}, {-1, 0}, {2, 0}, {0, 1}, {0, 2}};

    private static byte[][] artilleryPattern4 = {{0, -1}, {-2, 0}, {2, 0}, {1, 0}, {-1, 1}, {1, 1}};

    private static byte[][] jetStrikePattern0 = {{-2, 1}, {-1, 0}, {0, 1}, {1, 0}, {2, 1}};

    private static byte[][] jetStrikePattern1 = {{-2, 0}, {-1, 1}, {0, 0}, {1, 1}, {2, 0}};

    private void loadLevel(byte levelNo) {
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
            InputStream stream = getClass().getResourceAsStream(path);
            byte width = (byte) stream.read();
            byte height = (byte) stream.read();

            // The buffer holds three width*height layers plus one trailing byte, which becomes
            // environment. A 4x3 map needs 37 bytes after the two header bytes. A shorter
            // file leaves the rest zero, and a longer one throws into the catch below.
            byte[] data = new byte[3 * (width * height) + 1];
            int value;
            while ((value = stream.read()) != -1) {
                data[byteIndex++] = (byte) value;
            }
            advanceLoadProgress();
            tileTypes = new byte[width][height];
            unitTypes = new byte[width][height];
            unitIds = new byte[width][height];
            advanceLoadProgress();
            mapColumns = width;
            mapRows = height;
            advanceLoadProgress();
            cellWeights = new short[width * height];
            advanceLoadProgress();
            pathParents = new short[width * height];
            advanceLoadProgress();
            cellVisited = new boolean[width * height];
            advanceLoadProgress();
            fogCells = new byte[width][height];
            for (byte x = 0; x < mapColumns; x++) {
                for (byte y = 0; y < mapRows; y++) {
                    fogCells[x][y] = 0;
                }
            }

            // The file stores three layers, each filled column by column
            byte tileX = 0;
            byte tileY = 0;
            // The first index runs fastest. With width 3, bytes 0, 1 and 2 go to [0..2][0], byte 3
            // goes to [0][1] and byte 4 to [1][1]. In general byte i lands at [i % width][i /
            // width].
            for (int tileByteIndex = 0; tileByteIndex < width * height; tileByteIndex++) {
                if (tileX < mapColumns) {
                    tileTypes[tileX][tileY] = data[tileByteIndex];
                    tileX++;
                } else {
                    tileTypes[0][++tileY] = data[tileByteIndex];
                    tileX = 1;
                }
            }
            advanceLoadProgress();
            byte typeX = 0;
            byte typeY = 0;
            int end = width * height + width * height;
            // The second layer starts right after the first, at offset width*height.
            for (int typeByteIndex = width * height; typeByteIndex < end; typeByteIndex++) {
                if (typeX < mapColumns) {
                    unitTypes[typeX][typeY] = data[typeByteIndex];
                    typeX++;
                } else {
                    unitTypes[0][++typeY] = data[typeByteIndex];
                    typeX = 1;
                }
            }
            advanceLoadProgress();
            byte idX = 0;
            byte idY = 0;
            // The third layer stops one byte short of the end, which leaves the last byte for
            // environment.
            for (int idByteIndex = end; idByteIndex < data.length - 1; idByteIndex++) {
                if (idX < mapColumns) {
                    unitIds[idX][idY] = data[idByteIndex];
                    idX++;
                } else {
                    unitIds[0][++idY] = data[idByteIndex];
                    idX = 1;
                }
            }
            environment = data[data.length - 1];
            advanceLoadProgress();
            stream.close();
            // countUnitCells() must return at least the number of cells whose type is not 127,
            // because each such cell fills one slot below.
            units = new Unit[countUnitCells()];
            int unitIndex = 0;
            for (byte x = 0; x < mapColumns; x++) {
                for (byte y = 0; y < mapRows; y++) {
                    if (unitTypes[x][y] != 127 && unitTypes[x][y] != 17) {
                        // Cells of type 127 get no entry. Type 17 becomes a building in the branch
                        // below.
                        units[unitIndex++] = Unit.create(unitTypes[x][y], unitIds[x][y], x, y);
                        if (gameMode == 1) {
                            // Carry over the rank saved for each side's leading unit
                            if (unitIds[x][y] == 1) {
                                // A carriedHeroRank1 of -1 means no rank is carried over, so the unit
                                // keeps the rank Unit.create gave it. This lookup runs after the
                                // new unit is already stored in units.
                                if (carriedHeroRank1 != -1) {
                                    getUnit((byte) 1).setRank(carriedHeroRank1);
                                    if (getUnit((byte) 1).rank >= 1) {
                                        // Only the grid cell changes type here. The Unit itself
                                        // was already created from the old value.
                                        unitTypes[x][y] = 13;
                                        getUnit((byte) 1).promote();
                                    }
                                }
                                // startHeroRank1 records the rank whether or not one was carried over.
                                startHeroRank1 = getUnit((byte) 1).rank;
                            } else if (unitIds[x][y] == 2) {
                                if (carriedHeroRank2 != -1) {
                                    getUnit((byte) 2).setRank(carriedHeroRank2);
                                    if (getUnit((byte) 2).rank >= 1) {
                                        unitTypes[x][y] = 20;
                                        getUnit((byte) 2).promote();
                                    }
                                }
                                startHeroRank2 = getUnit((byte) 2).rank;
                            } else if (unitIds[x][y] == 3) {
                                if (carriedHeroRank3 != -1) {
                                    getUnit((byte) 3).setRank(carriedHeroRank3);
                                    if (getUnit((byte) 3).rank >= 1) {
                                        unitTypes[x][y] = 29;
                                        getUnit((byte) 3).promote();
                                    }
                                }
                                startHeroRank3 = getUnit((byte) 3).rank;
                            }
                        }
                    } else if (unitTypes[x][y] == 17) {
                        // Strength of the structure depends on the tile it stands on
                        byte strength;
                        // Tiles outside 54 to 60 give strength 1.
                        switch (tileTypes[x][y]) {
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
                        units[unitIndex++] = Unit.createBuilding(unitIds[x][y], x, y, strength);
                    }
                }
            }
            advanceLoadProgress();
            return;
        } catch (Exception ex) {

            return;
        }
    }

    private void saveProgress() {
        int soundFlag = soundEnabled ? 1 : 0;
        int vibrationFlag = vibrationEnabled ? 1 : 0;
        int hintsFlag = animationsEnabled ? 1 : 0;
        // The record holds 15 header values, then 7 key codes, 8 unlockNoticesShown flags and 17 star entries, 47
        // ints in all. The reading side must use the same order.
        int[] header = {20070213, highestReplayLevel, levelNumber, soundFlag, vibrationFlag, hintsFlag, languageIndex, carriedHeroRank1,
                carriedHeroRank2, carriedHeroRank3, score, enemyForces, playerForces, campaignLevel, firstLaunch};
        int[] keyValues = new int[keyCodes.length];
        for (int idx = 0; idx < keyCodes.length; idx++) {
            keyValues[idx] = keyCodes[idx];
        }
        int[] counterValues = new int[unlockNoticesShown.length];
        for (int idx = 0; idx < unlockNoticesShown.length; idx++) {
            counterValues[idx] = unlockNoticesShown[idx];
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
        strikesAllowed = 1;
        playerTurn = true;
        scriptIndex = 0;
        localSide = 0;
        timeLimitActive = false;
        turnBannersDisabled = false;
        endTurnDeclined = false;
        skipKillReward = 0;
        playerOneFunds = 0;
        playerTwoFunds = 0;
        loadProgress = 0;
        textScrollOffset = 0;
        funds = 0;
        turnNumber = 1;
        weatherParticleCount = 0;
        weatherEnabled = false;
        levelEnded = false;
        levelWon = false;
        cursorCol = 0;
        cursorRow = 0;
        cursorScreenX = 0;
        cursorScreenY = 0;
        cameraX = 0;
        cameraY = 0;
        selectedUnit = -1;
        hasPendingOrder = false;
        setupPassDone = false;
        currentLabel = null;
        message = null;
        attacking = false;
        projectileInFlight = false;
        moveRangeCells = new ByteList();
        pathBuffer = new ByteList();
    }

    private static void updateBestLevel() {
        // score only grows, and only once the level is over.
        if (levelNumber > score && levelWon) {
            score = levelNumber;
        }
    }

    private void updateStars() {
        if (levelWon) {
            // A finished level earns one star, two if no unit was lost, and one more for the
            // bonus, so 1 to 3.
            byte stars = 1;
            if (!hasAiControlledUnit()) {
                stars = 2;
            }
            if (areHeroesAlive()) {
                stars++;
            }
            // The stored best only rises. levelNumber must be in 0..16 to index bestStars.
            if (stars > bestStars[levelNumber]) {
                bestStars[levelNumber] = stars;
            }
            if (levelNumber + 1 > highestReplayLevel && levelNumber + 1 <= 16) {
                highestReplayLevel = (byte) (levelNumber + 1);
            }
        }
    }

    private void loadBackground() {
        try {
            // environment comes from the last byte of the level file. Values other than 0, 1
            // and 2 fall back to the jungle image, and on failure the previous image stays.
            switch (environment) {
                case 0:
                    terrainImage = Image.createImage("/sys/samD600/desert.png");
                    return;
                case 1:
                    terrainImage = Image.createImage("/sys/samD600/jungle.png");
                    return;
                case 2:
                    terrainImage = Image.createImage("/sys/samD600/winter.png");
                    return;
                default:
                    terrainImage = Image.createImage("/sys/samD600/jungle.png");
                    break;
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    // Performs one step of level loading and returns the current result code
    private int loadStep(byte levelNo, byte step) {
        // Callers step through 0 to 6, and each finished step sets nextLoadStep to the next step
        // number. If a step throws, nextLoadStep keeps its old value and loadProgress is returned.
        try {
            switch (step) {
                case 0:
                    targetX = nextRandom(10) + 208;
                    super.state = 6;
                    advanceLoadProgress();
                    // Step 0 clears per-level state before anything is loaded.
                    resetGameState();
                    nextLoadStep = 1;
                    return loadProgress;
                case 1:
                    advanceLoadProgress();
                    nextLoadStep = 2;
                    return loadProgress;
                case 2:
                    // loadLevel reads gameMode, so it must already hold the mode for this level.
                    loadLevel(levelNo);
                    loadBackground();
                    advanceLoadProgress();
                    nextLoadStep = 3;
                    return loadProgress;
                case 3:
                    loadLevelScript(levelNo);
                    advanceLoadProgress();
                    nextLoadStep = 4;
                    return loadProgress;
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
                    levelDialogs = extractLevelDialogs(JTF.loadText(path), levelNo);
                    advanceLoadProgress();
                    nextLoadStep = 5;
                    return loadProgress;
                }
                case 5:
                    // Map size in pixels at 32 per cell, so a width of 20 cells gives 640.
                    mapPixelWidth = mapColumns * 32;
                    mapPixelHeight = mapRows * 32;
                    advanceLoadProgress();
                    mustDestroyIds = new ByteList(1);
                    mustSurviveIds = new ByteList(1);
                    mobileEnemyIds = new ByteList(1);
                    mapHasLandingZone = hasLandingZone();
                    advanceLoadProgress();
                    saveProgress();
                    advanceLoadProgress();
                    nextLoadStep = 6;
                    return loadProgress;
                case 6:
                    // Only gameMode 1 and -2 take a starting value. Level 1 reads index 0, and
                    // levels past the end of the table get 0.
                    funds = levelNo - 1 < Unit.startingFunds.length && (gameMode == 1 || gameMode == -2)
                            ? Unit.startingFunds[levelNo - 1] : 0;
                    runScript((byte) 2);
                    advanceLoadProgress();
                    nextLoadStep = 7;
                    return loadProgress;
                default:
                    break;
            }
        } catch (Exception ex) {
        }
        return loadProgress;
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
    private void startSkirmishMap(byte levelNo, byte newMode) {
        try {
            clearLevelData();
            resetGameState();
            // gameMode must be set before loadLevel, which picks the level folder from it.
            gameMode = newMode;
            loadLevel(levelNo);
            loadBackground();
            levelDialogs = new String[]{super.texts[142]};
            mapPixelWidth = mapColumns * 32;
            mapPixelHeight = mapRows * 32;
            mustDestroyIds = new ByteList(1);
            mustSurviveIds = new ByteList(1);
            mobileEnemyIds = new ByteList(1);
            mapHasLandingZone = false;
            commandQueue = new ByteList(1);
            commandQueue.add((byte) 28);
            commandQueue.add((byte) 14);
            commandQueue.add((byte) 127);
            commandQueue.add((byte) 10);
            if (soundEnabled && inGameMusic != null) {
                inGameMusic.play();
            }
            super.state = 2;
            return;
        } catch (Exception ex) {
            // On failure state is left unchanged.
            return;
        }
    }

    private static boolean isSpecialOrEnemyType(byte type) {
        // Returns true only for the 22 type codes listed here.
        if (type != 32 && type != 9 && type != 29 && type != 13 && type != 15 && type != 14 && type != 26 && type != 20
                && type != 23 && type != 12 && type != 2 && type != 4 && type != 6 && type != 8 && type != 11
                && type != 16 && type != 17 && type != 19 && type != 22 && type != 25 && type != 28 && type != 31) {
            return false;
        }
        return true;
    }

    // Places count random pieces on the player's half, then mirrors them on the other half
    private void placeRandomUnits(int count) {
        random = new Random(System.currentTimeMillis());
        int placed = 1;
        short nextId = 1;
        short piece7Count = 0;
        short piece10Count = 0;
        ByteList placedPieces = new ByteList(count);
        // This sweep repeats until count pieces are placed, with each free cell taking a piece
        // about 2 times in 50. It only uses rows 0 to mapRows/2-3 with terrain 0..39, so those rows
        // must hold at least count such cells. For size 10 that is rows 0..2.
        do {
            for (int x = 0; x < mapColumns; x++) {
                for (int y = 0; y < mapRows / 2 - 2; y++) {
                    byte piece = (byte) (nextRandom(30) + 1);
                    // 127 marks an empty cell
                    if (nextRandom(50) < 2 && placed <= count && unitTypes[x][y] == 127 && !isSpecialOrEnemyType(piece)
                            && inRange(tileTypes[x][y], 0, 39)
                            && (piece7Count < 1 && piece10Count < 1 || piece != 7 && piece != 10)) {
                        if (piece == 7) {
                            piece7Count++;
                        }
                        if (piece == 10) {
                            piece10Count++;
                        }
                        unitTypes[x][y] = piece;
                        unitIds[x][y] = (byte) nextId++;
                        placedPieces.add(piece);
                        placed++;
                    }
                }
            }
        } while (placed <= count);

        // The opposing side gets the same pieces, each as the following piece id
        int mirrored = 0;
        do {
            for (int x = 0; x < mapColumns; x++) {
                // These rows mirror the player's rows with the same gap: for size 10 they are rows
                // 7..9, leaving rows 3..6 empty.
                for (int y = mapRows / 2 + 2; y < mapRows; y++) {
                    if (unitTypes[x][y] == 127 && mirrored < placedPieces.size && inRange(tileTypes[x][y], 0, 39)
                            && nextRandom(50) < 2) {
                        unitTypes[x][y] = (byte) (placedPieces.get(mirrored) + 1);
                        // nextId keeps counting from the player side, so ids stay unique across
                        // both halves, 1..2*count.
                        unitIds[x][y] = (byte) nextId++;
                        mirrored++;
                    }
                }
            }
        } while (mirrored < placedPieces.size);

        units = new Unit[countUnitCells()];
        short unitIndex = 0;
        for (byte x = 0; x < mapColumns; x = (byte) (x + 1)) {
            for (byte y = 0; y < mapRows; y = (byte) (y + 1)) {
                // 127 is an empty cell and 17 gets no Unit. Units are created column by column,
                // with x outer.
                if (unitTypes[x][y] != 127 && unitTypes[x][y] != 17) {
                    units[unitIndex++] = Unit.create(unitTypes[x][y], unitIds[x][y], x, y);
                }
            }
        }
    }

    // Places random pieces on both halves, each side limited by its own maximum
    private void placeAttritionUnits(byte count) {
        int placed = 1;
        short nextId = 1;
        short piece7Count = 0;
        short piece10Count = 0;
        byte limit = count;
        ByteList placedPieces = new ByteList(limit);
        // Each side is capped separately, by playerForces here and enemyForces for the other
        // side. Both start at 45, so with the default values the 5, 10 or 15 requested are not
        // reduced.
        if (count > playerForces) {
            limit = (byte) playerForces;
        }
        do {
            for (int x = 0; x < mapColumns; x++) {
                for (int y = 0; y < mapRows / 2 - 2; y++) {
                    byte piece = (byte) (nextRandom(31) + 1);
                    if (nextRandom(50) < 2 && placed <= limit && unitTypes[x][y] == 127 && !isSpecialOrEnemyType(piece)
                            && inRange(tileTypes[x][y], 0, 39)
                            && (piece7Count < 1 && piece10Count < 1 || piece != 7 && piece != 10)) {
                        if (piece == 7) {
                            piece7Count++;
                        }
                        if (piece == 10) {
                            piece10Count++;
                        }
                        unitTypes[x][y] = piece;
                        unitIds[x][y] = (byte) nextId++;
                        placedPieces.add(piece);
                        placed++;
                    }
                }
            }
        } while (placed <= limit);

        int enemyPlaced = 1;
        short piece8Count = 0;
        short piece11Count = 0;
        byte enemyLimit = count;
        if (count > enemyForces) {
            enemyLimit = (byte) enemyForces;
        }
        do {
            for (int x = 0; x < mapColumns; x++) {
                for (int y = mapRows / 2 + 2; y < mapRows; y++) {
                    byte piece = (byte) (nextRandom(31) + 1);
                    if (nextRandom(50) < 2 && enemyPlaced <= enemyLimit && unitTypes[x][y] == 127 && isEnemyUnitType(piece)
                            && piece != 17 && inRange(tileTypes[x][y], 0, 39)
                            && (piece8Count < 1 && piece11Count < 1 || piece != 8 && piece != 11)) {
                        if (piece == 8) {
                            piece8Count++;
                        }
                        if (piece == 11) {
                            piece11Count++;
                        }
                        unitTypes[x][y] = piece;
                        unitIds[x][y] = (byte) nextId++;
                        placedPieces.add(piece);
                        enemyPlaced++;
                    }
                }
            }
        } while (enemyPlaced <= enemyLimit);

        units = new Unit[countUnitCells()];
        short unitIndex = 0;
        for (byte x = 0; x < mapColumns; x = (byte) (x + 1)) {
            for (byte y = 0; y < mapRows; y = (byte) (y + 1)) {
                if (unitTypes[x][y] != 127 && unitTypes[x][y] != 17) {
                    units[unitIndex++] = Unit.create(unitTypes[x][y], unitIds[x][y], x, y);
                }
            }
        }
    }

    private void startQuickBattle() {
        random = new Random(System.currentTimeMillis());
        environment = (byte) nextRandom(3);
        int mapSize = nextRandom(3);
        int unitCount = 0;
        // Size 10, 15 or 20, with 5, 10 or 15 pieces per side.
        switch (mapSize) {
            case 0:
                mapSize = 10;
                unitCount = 5;
                break;
            case 1:
                mapSize = 15;
                unitCount = 10;
                break;
            case 2:
                mapSize = 20;
                unitCount = 15;
                break;
            default:
                break;
        }
        gameMode = -1;
        // gameMode is set before the board is built. Pieces are placed afterwards because placement
        // needs the boards allocated and filled with 127.
        generateMap((byte) mapSize, (byte) 0);
        placeRandomUnits(unitCount);
        setupPassDone = false;
        queueEnemiesAsObjectives();
        queueEnemiesFreeToMove();
        runScript((byte) 2);
        if (soundEnabled) {
            inGameMusic.play();
        }
        state = 2;
    }

    private void clearLevelData() {
        // Drops level references so their memory can be reclaimed before the next level is built.
        commandQueue = null;
        mustDestroyIds = null;
        mustSurviveIds = null;
        terrainImage = null;
        tileTypes = null;
        unitTypes = null;
        unitIds = null;
        cellWeights = null;
        pathParents = null;
        cellVisited = null;
        mobileEnemyIds = null;
        pathBuffer = null;
        moveRangeCells = null;
    }

    private void startAttritionBattle() {
        clearLevelData();
        random = new Random(System.currentTimeMillis());
        environment = (byte) nextRandom(3);
        int mapSize = nextRandom(3);
        int unitCount = 0;
        switch (mapSize) {
            case 0:
                mapSize = 10;
                unitCount = 5;
                break;
            case 1:
                mapSize = 15;
                unitCount = 10;
                break;
            case 2:
                mapSize = 20;
                unitCount = 15;
                break;
            default:
                break;
        }
        gameMode = -4;
        // funds is saved around board generation and placement, so the battle keeps the
        // value it had before.
        int savedFunds = funds;
        generateMap((byte) mapSize, (byte) 0);
        placeAttritionUnits((byte) unitCount);
        funds = savedFunds;
        setupPassDone = false;
        queueEnemiesAsObjectives();
        queueEnemiesFreeToMove();
        runScript((byte) 2);
        if (soundEnabled && inGameMusic != null) {
            inGameMusic.play();
        }
        state = 2;
    }

    // Builds a random square board of the given size
    private void generateMap(byte size, byte sizeClass) {
        try {
            // Old level data is released before the new boards are allocated.
            resetGameState();
            clearLevelData();
            mapSizeClass = sizeClass;
            loadBackground();
            tileTypes = new byte[size][size];
            unitTypes = new byte[size][size];
            unitIds = new byte[size][size];
            mapColumns = size;
            mapRows = size;
            // These flat arrays hold one entry per cell: 400 for a 20x20 board.
            cellWeights = new short[size * size];
            pathParents = new short[size * size];
            cellVisited = new boolean[size * size];
            fogCells = new byte[size][size];
            for (byte x = 0; x < mapColumns; x = (byte) (x + 1)) {
                for (byte y = 0; y < mapRows; y = (byte) (y + 1)) {
                    fogCells[x][y] = 0;
                }
            }
            levelDialogs = new String[] {texts[142]};
            // 32 per cell, so a 15-cell board gives 480.
            mapPixelWidth = mapColumns * 32;
            mapPixelHeight = mapRows * 32;
            commandQueue = new ByteList(1);
            commandQueue.add((byte) 28);
            commandQueue.add((byte) 14);
            commandQueue.add((byte) 127);
            commandQueue.add((byte) 10);
            mustDestroyIds = new ByteList(1);
            mustSurviveIds = new ByteList(1);
            mobileEnemyIds = new ByteList(1);
            mapHasLandingZone = false;
            if (environment != 0 && nextRandom(100) <= 50) {
                commandQueue.add((byte) 14);
                commandQueue.add((byte) nextRandom(10));
                commandQueue.add((byte) 37);
                commandQueue.add((byte) (nextRandom(100) + 20));
                commandQueue.add((byte) 1);
            }
            for (int x = 0; x < mapColumns; x++) {
                for (int y = 0; y < mapRows; y++) {
                    byte terrain = (byte) nextRandom(63);
                    // Only these ranges are written. Every other roll leaves the cell at 0 from
                    // allocation.
                    if (inRange(terrain, 4, 6) || inRange(terrain, 50, 52) || inRange(terrain, 56, 63)) {
                        tileTypes[x][y] = terrain;
                    }
                }
            }
            // Up to five 2x2 blocks of tiles 7..10
            for (int k = 0; k < 5; k++) {
                int x = nextRandom(mapColumns);
                int y = nextRandom(mapRows);
                // Each bounds test comes before the index that needs it, so a block is only placed
                // where all four cells exist and none holds terrain 40..47. Reordering the tests
                // would index past the board edge.
                if (!inRange(tileTypes[x][y], 40, 47) && x + 1 < mapColumns && !inRange(tileTypes[x + 1][y], 40, 47)
                        && y + 1 < mapRows && !inRange(tileTypes[x][y + 1], 40, 47) && x + 1 < mapColumns && y + 1 < mapRows
                        && !inRange(tileTypes[x + 1][y + 1], 40, 47)) {
                    tileTypes[x][y] = 7;
                    tileTypes[x + 1][y] = 8;
                    tileTypes[x][y + 1] = 9;
                    tileTypes[x + 1][y + 1] = 10;
                }
            }
            if (nextRandom(10) < 5) {
                // A line across the middle with one crossing on each half
                int lineY = mapRows / 2 + nextRandom(2) - 1;
                for (int x = 0; x < mapColumns; x++) {
                    // This runs after the 2x2 blocks, so the line overwrites any block cells it
                    // crosses.
                    tileTypes[x][lineY] = 44;
                }
                // The crossings are split by half. For size 10, mapColumns/2-2 is 3: the first lies left
                // of column 3 and the second is offset by 7.
                byte firstCrossing = (byte) nextRandom(mapColumns / 2 - 2);
                tileTypes[firstCrossing][lineY] = 40;
                tileTypes[firstCrossing][lineY - 1] = 0;
                tileTypes[firstCrossing][lineY + 1] = 0;
                byte secondCrossing = (byte) (nextRandom(mapColumns / 2 - 2) + mapColumns / 2 + 2);
                tileTypes[secondCrossing][lineY] = 40;
                tileTypes[secondCrossing][lineY - 1] = 0;
                tileTypes[secondCrossing][lineY + 1] = 0;
            } else if (environment == 2 && nextRandom(10) < 5) {
                if (nextRandom(10) <= 5) {
                    int stripeY = nextRandom(mapRows);
                    for (int x = 0; x < mapColumns; x++) {
                        tileTypes[x][stripeY] = 2;
                    }
                } else {
                    int stripeX = nextRandom(mapColumns);
                    for (int y = 0; y < mapRows; y++) {
                        tileTypes[stripeX][y] = 3;
                    }
                }
            }
            // Placement only fills cells still holding 127, so this reset must stay after terrain
            // generation and before any placement call.
            for (int x = 0; x < mapColumns; x++) {
                for (int y = 0; y < mapRows; y++) {
                    unitTypes[x][y] = 127;
                    unitIds[x][y] = 127;
                }
            }
            runScript((byte) 2);
            setTimeLimit();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private void endTurn() {
        // Turns do not advance while levelEnded is set.
        if (!levelEnded) {
            turnNumber++;
            // With gameMode 2, the counter only advances when playerTurn is set on entry.
            if (gameMode == 2 && !playerTurn) {
                turnNumber--;
            }
            selectedUnit = -1;
            hasPendingOrder = false;
            endTurnDeclined = false;
            for (byte k = 0; k < units.length; k = (byte) (k + 1)) {
                if (units[k] != null) {
                    units[k].reset();
                    units[k].setActed(false);
                }
            }
            if (gameMode == 2) {
                swapPlayerSides();
            }
            runScript((byte) 1);
            // Records the frame at which the turn ended.
            animationStartTick = tickCount;
            // Types up to 1 always return to the same side. Other types alternate sides by
            // toggling playerTurn.
            if (gameMode <= 1) {
                playerTurn = false;
                if (!turnBannersDisabled) {
                    state = 32;
                } else {
                    state = 2;
                }
            } else {
                playerTurn = !playerTurn;
                state = 2;
            }
        }
    }

    // The other player takes over on one phone: every unit changes side and the turn clock
    // starts again.
    private void swapPlayerSides() {
        for (byte k = 0; k < units.length; k++) {
            if (units[k] != null) {
                units[k].aiControlled = !units[k].aiControlled;
            }
        }
        setTimeLimit();
    }

    private boolean loadLevelScript(byte level) {
        // Only these types read a script. Every other type returns true without loading anything.
        if (gameMode == 1 || gameMode == -3 || gameMode == -2) {
            try {
                String path = new StringBuffer().append("/campaign/level").append(level).append(".scr").toString();
                switch (gameMode) {
                    case -3:
                        path = new StringBuffer().append("/timeattack/level").append(level).append(".scr").toString();
                        break;
                    case 0:
                    case 2:
                    case 3:
                        path = new StringBuffer().append("/net/level").append(level).append(".scr").toString();
                        break;
                    default:
                        break;
                }
                // Each step adds 10 to loadProgress, so a full load adds 30.
                advanceLoadProgress();
                InputStream in = getClass().getResourceAsStream(path);
                commandQueue = new ByteList();
                // Each loaded script starts with 25, followed by the resource bytes.
                commandQueue.add((byte) 25);
                advanceLoadProgress();
                byte value;
                while ((value = (byte) in.read()) != -1) {
                    commandQueue.add(value);
                }
                advanceLoadProgress();
                in.close();
            } catch (Exception ex) {
                // A read failure or a missing script returns false, and the script read so far
                // stays in commandQueue.
                return false;
            }
        }
        return true;
    }

    private void panCameraToTile(byte x, byte y) {
        // Picking a tile clears any selected unit and pending order.
        selectedUnit = -1;
        hasPendingOrder = false;
        state = 33;
        cursorCol = x;
        cursorRow = y;
    }

    public final void run() {
        System.gc();
        while (true) {
            tickCount++;
            try {
                long start = System.currentTimeMillis();
                update();
                if (pendingEvent != null) {
                    processPendingEvent();
                }
                repaint();
                serviceRepaints();
                long elapsed;
                // Sleeps for the rest of the frame: with framePeriod 50 and a 20 ms frame it sleeps
                // 30 ms. Slower frames do not sleep.
                if ((elapsed = System.currentTimeMillis() - start) < framePeriod) {
                    try {
                        Thread.sleep(framePeriod - elapsed);
                    } catch (Exception ex) {}
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void loadLogo(int index) {
        // Collecting before and after the load keeps a large logo from having to fit beside
        // unreleased data.
        System.gc();
        try {
            switch (index) {
                case 0:
                    firstLogoImage = Image.createImage("/sys/samD600/logo_mw.png");
                    break;
                case 1:
                    secondLogoImage = Image.createImage("/sys/samD600/logo_jtf.png");
                    break;
                case 2:
                    // Swaps both logos for defaultImage so the logo images can be reclaimed.
                    firstLogoImage = defaultImage;
                    secondLogoImage = defaultImage;
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {}
        System.gc();
    }

    private static void advanceLoadProgress() {
        loadProgress += 10;
    }

	private void loadImages() {
		try {
			strikeSide = 1;
			turnNumber = 1;
			unitImages = new Image[128];
			menuBackgroundImage = Image.createImage("/sys/samD600/bground.png");
			titleImage = Image.createImage("/sys/samD600/logo_menu.png");
			crosshairImage = Image.createImage("/sys/samD600/crosshair.png");
			iconImage = Image.createImage("/sys/samD600/gui.png");
			attackImage = Image.createImage("/sys/samD600/fire.png");
			dustImage = Image.createImage("/sys/samD600/dust.png");
			explosionImage = Image.createImage("/sys/samD600/blow.png");
			filmImage = Image.createImage("/sys/samD600/film.png");
			borderImage = Image.createImage("/sys/samD600/border.png");
			fogImage = Image.createImage("/sys/samD600/fog.png");
			unitImages[5] = Image.createImage("/sys/samD600/rocketman_fr.png");
			unitImages[6] = Image.createImage("/sys/samD600/rocketman_en.png");
			unitImages[1] = Image.createImage("/sys/samD600/rifleman_fr.png");
			unitImages[2] = Image.createImage("/sys/samD600/rifleman_en.png");
			unitImages[24] = Image.createImage("/sys/samD600/tankheavy_fr.png");
			unitImages[25] = Image.createImage("/sys/samD600/tankheavy_en.png");
			unitImages[27] = Image.createImage("/sys/samD600/hummer_fr.png");
			unitImages[28] = Image.createImage("/sys/samD600/hummer_en.png");
			unitImages[3] = Image.createImage("/sys/samD600/sniper_fr.png");
			unitImages[4] = Image.createImage("/sys/samD600/sniper_en.png");
			unitImages[7] = Image.createImage("/sys/samD600/medic_fr.png");
			unitImages[8] = Image.createImage("/sys/samD600/medic_en.png");
			unitImages[10] = Image.createImage("/sys/samD600/technician_fr.png");
			unitImages[11] = Image.createImage("/sys/samD600/technician_en.png");
			unitImages[18] = Image.createImage("/sys/samD600/tanklight_fr.png");
			unitImages[19] = Image.createImage("/sys/samD600/tanklight_en.png");
			unitImages[21] = Image.createImage("/sys/samD600/tankmedium_fr.png");
			unitImages[22] = Image.createImage("/sys/samD600/tankmedium_en.png");
			unitImages[30] = Image.createImage("/sys/samD600/chopper_fr.png");
			unitImages[31] = Image.createImage("/sys/samD600/chopper_en.png");
			charactersImage = Image.createImage("/sys/samD600/characters.png");
			unitImages[35] = Image.createImage("/sys/samD600/bomber_fr.png");
			unitImages[36] = Image.createImage("/sys/samD600/bomber_en.png");
			unitImages[33] = Image.createImage("/sys/samD600/jet_fr.png");
			unitImages[34] = Image.createImage("/sys/samD600/jet_en.png");
			shadowImage = Image.createImage("/sys/samD600/shadow.png");
			artilleryImage = Image.createImage("/sys/samD600/artillery.png");
			inGameMusic = new SoundPlayer();
			inGameMusic.load("/sys/samD600/ingame.mid");
			failedMusic = new SoundPlayer();
			failedMusic.load("/sys/samD600/failed.mid");
			successMusic = new SoundPlayer();
			successMusic.load("/sys/samD600/success.mid");
			// Only the in-game track is set to loop.
			inGameMusic.looping = true;

			try {
				// All 50 slots start at -1, so any slot loadSettings leaves untouched reads as
				// unset and falls back to a default below. Slot 0 is the marker, 1 to 14 are
				// single settings, 15 to 21 key codes, 22 to 29 unlockNoticesShown and 30 to 45 best stars.
				int[] savedValues = new int[50];

				for (int i = 0; i < savedValues.length; ++i) {
					savedValues[i] = -1;
				}

				this.loadSettings(savedValues);
				// the first slot holds a marker telling that valid settings were saved
				if (20070213 == savedValues[0]) {
					highestReplayLevel = savedValues[1] == -1 ? 1 : (byte) savedValues[1];
					// levelNumber is stored one higher than it is held. A stored 2 gives level 1, and
					// an unset slot (-1) gives -2.
					levelNumber = (byte) (savedValues[2] - 1);
					soundEnabled = savedValues[3] != 0;
					vibrationEnabled = savedValues[4] != 0;
					animationsEnabled = savedValues[5] != 0;
					languageIndex = savedValues[6] == -1 ? 0 : savedValues[6];
					carriedHeroRank1 = (byte) savedValues[7];
					carriedHeroRank2 = (byte) savedValues[8];
					carriedHeroRank3 = (byte) savedValues[9];
					// The score passes through a byte, so only -128 to 127 survive the round trip.
					// A stored 200 comes back as -56.
					score = savedValues[10] == -1 ? 0 : (byte) savedValues[10];
					// enemyForces and playerForces are narrowed to a byte before widening, with the same
					// -128 to 127 limit.
					enemyForces = savedValues[11] == -1 ? 45 : (byte) savedValues[11];
					playerForces = savedValues[12] == -1 ? 45 : (byte) savedValues[12];
					campaignLevel = savedValues[13] == -1 ? 1 : (byte) savedValues[13];
					firstLaunch = savedValues[14] == -1 ? 1 : (byte) savedValues[14];
					byte slot = 0;

					for (int src = 15; src < 15 + this.keyCodes.length; ++src) {
						// An unset key slot falls back to 'a' (97), the same as the initial
						// keyCodes.
						this.keyCodes[slot++] = savedValues[src] == -1 ? 97 : (char) savedValues[src];
					}

					slot = 0;

					for (int src = 15 + this.keyCodes.length; src < 15 + this.keyCodes.length
							+ unlockNoticesShown.length; ++src) {
						unlockNoticesShown[slot++] = savedValues[src] == -1 ? 0 : (byte) savedValues[src];
					}

					slot = 0;

					// All 17 bestStars entries are restored, as saveProgress writes them.
					for (int src = 15 + this.keyCodes.length + unlockNoticesShown.length; src < 15
							+ this.keyCodes.length + unlockNoticesShown.length + 17; ++src) {
						bestStars[slot++] = savedValues[src] == -1 ? 0 : (byte) savedValues[src];
					}
				} else {
					highestReplayLevel = 1;
					levelNumber = 1;
					soundEnabled = true;
					vibrationEnabled = true;
					animationsEnabled = true;
					languageIndex = 0;
					carriedHeroRank1 = -1;
					carriedHeroRank2 = -1;
					carriedHeroRank3 = -1;
					score = 0;
					enemyForces = 45;
					playerForces = 45;
					campaignLevel = 1;
					firstLaunch = 1;

					for (int src = 14; src < 14 + this.keyCodes.length; ++src) {
						this.keyCodes[scriptIndex++] = savedValues[src] == -1 ? 97 : (char) savedValues[src];
					}

					this.keyCodes = new char[] { 97, 97, 97, 97, 97, 97, 97 };

					for (int i = 0; i < unlockNoticesShown.length; ++i) {
						unlockNoticesShown[i] = 0;
					}

					for (int i = 0; i < bestStars.length; ++i) {
						bestStars[i] = 0;
					}
				}
			} catch (Exception e) {
				soundEnabled = true;
				vibrationEnabled = true;
				animationsEnabled = true;
				carriedHeroRank1 = -1;
				carriedHeroRank2 = -1;
				carriedHeroRank3 = -1;
				languageIndex = 0;
				enemyForces = 45;
				playerForces = 45;
			}
		} catch (Exception e) {
			// a missing resource leaves the remaining images unset
		}

	}

	// Collects the cells around the cursor that match one of the five offset patterns,
	// then shuffles them; returns the pattern used.
	private int computeBarrageCells(boolean useGivenPattern, int givenPattern) {
		savedOffsetX = cameraX;
		savedOffsetY = cameraY;
		artilleryBlastCells = new ByteList(10);
		// The pattern picks one of the five tables in the switch. Any other value adds no cells
		// but is still returned.
		int pattern = useGivenPattern ? givenPattern : this.nextRandom(5);
		boolean pastCenter = false;
		int width = 0;

		// The scan walks a diamond: widths 0,1,2,1,0 over rows cursorRow-2 to cursorRow+2, 13
		// cells in all. Every offset in the five tables has |dx|+|dy| <= 2, so each one falls
		// inside it.
		for (byte row = (byte) (cursorRow - 2); row <= (byte) (cursorRow + 2); row++) {
			for (byte col = (byte) (cursorCol - width); col <= (byte) (cursorCol + width); col++) {
				if (col < mapColumns && col >= 0 && row < mapRows && row >= 0) {
					byte offset = 0;

					switch (pattern) {
						case 0:
							while (offset < artilleryPattern0.length) {
								if (cursorCol + artilleryPattern0[offset][0] == col
										&& cursorRow + artilleryPattern0[offset][1] == row
										&& cursorCol + artilleryPattern0[offset][0] < mapColumns
										&& cursorRow
												+ artilleryPattern0[offset][1] < mapRows) {
									// artilleryBlastCells holds flat (col, row) pairs, always added two
									// at a time.
									artilleryBlastCells.add(col);
									artilleryBlastCells.add(row);
								}

								++offset;
							}
							break;
						case 1:
							while (offset < artilleryPattern1.length) {
								if (cursorCol + artilleryPattern1[offset][0] == col
										&& cursorRow + artilleryPattern1[offset][1] == row
										&& cursorCol + artilleryPattern1[offset][0] < mapColumns
										&& cursorRow
												+ artilleryPattern1[offset][1] < mapRows) {
									artilleryBlastCells.add(col);
									artilleryBlastCells.add(row);
								}

								++offset;
							}
							break;
						case 2:
							while (offset < artilleryPattern2.length) {
								if (cursorCol + artilleryPattern2[offset][0] == col
										&& cursorRow + artilleryPattern2[offset][1] == row
										&& cursorCol + artilleryPattern2[offset][0] < mapColumns
										&& cursorRow + artilleryPattern2[offset][1] < mapRows) {
									artilleryBlastCells.add(col);
									artilleryBlastCells.add(row);
								}

								++offset;
							}
							break;
						case 3:
							while (offset < artilleryPattern3.length) {
								if (cursorCol + artilleryPattern3[offset][0] == col
										&& cursorRow + artilleryPattern3[offset][1] == row
										&& cursorCol + artilleryPattern3[offset][0] < mapColumns
										&& cursorRow
												+ artilleryPattern3[offset][1] < mapRows) {
									artilleryBlastCells.add(col);
									artilleryBlastCells.add(row);
								}

								++offset;
							}
							break;
						case 4:
							while (offset < artilleryPattern4.length) {
								if (cursorCol + artilleryPattern4[offset][0] == col
										&& cursorRow + artilleryPattern4[offset][1] == row
										&& cursorCol + artilleryPattern4[offset][0] < mapColumns
										&& cursorRow + artilleryPattern4[offset][1] < mapRows) {
									artilleryBlastCells.add(col);
									artilleryBlastCells.add(row);
								}

								++offset;
							}
							break;
						default:
							break;
					}

					// The width starts shrinking only once a cell of the cursor row lies inside
					// the map.
					if (row == cursorRow) {
						pastCenter = true;
					}
				}
			}

			if (!pastCenter) {
				++width;
			} else {
				--width;
			}
		}

		this.shuffleBarrageCells();
		return pattern;
	}

	/**
	 * The list is treated as (col, row) pairs, and both halves of a pair are swapped together so pairs
	 * stay intact. On an empty list nextRandom is never called.
	 */
	private void shuffleBarrageCells() {
		byte[] xs = new byte[artilleryBlastCells.size / 2];
		byte[] ys = new byte[artilleryBlastCells.size / 2];
		int pair = 0;

		// The loop stops before the last index so get(i + 1) stays in attackRange. A trailing odd byte
		// would be dropped.
		for (int i = 0; i < artilleryBlastCells.size - 1; ++i) {
			if (i % 2 == 0) {
				xs[pair] = artilleryBlastCells.get(i);
				ys[pair] = artilleryBlastCells.get(i + 1);
				++pair;
			}
		}

		for (int pass = 0; pass < 10; ++pass) {
			for (int i = 0; i < xs.length; ++i) {
				byte col = xs[i];
				byte row = ys[i];
				int other = this.nextRandom(xs.length);
				xs[i] = xs[other];
				ys[i] = ys[other];
				xs[other] = col;
				ys[other] = row;
			}
		}

		artilleryBlastCells.clear();

		for (int i = 0; i < xs.length; ++i) {
			artilleryBlastCells.add(xs[i]);
			artilleryBlastCells.add(ys[i]);
		}

	}

	/**
	 * Types 1 to 16 use the infantry rule, 17 to 29 the land rule, and 30 to 36 need only a free
	 * cell. Other types are refused.
	 */
	private boolean canUnitEnter(byte unitId, byte col, byte row) {
		byte unitType = getUnit(unitId).type;
		if (inRange(unitType, 1, 16)) {
			return isTileFreeForInfantry(col, row);
		} else if (inRange(unitType, 17, 29)) {
			return isLandTileFree(col, row);
		} else {
			return inRange(unitType, 30, 36)
					? isTileFree(col, row)
					: false;
		}
	}

	/**
	 * This matches canUnitEnter except that type 29 is rejected here. Types outside 1 to 36 can
	 * never enter.
	 */
	private boolean canEnterForType(byte unitType, byte col, byte row) {
		if (inRange(unitType, 1, 16)) {
			return isTileFreeForInfantry(col, row);
		} else if (inRange(unitType, 17, 28)) {
			return isLandTileFree(col, row);
		} else {
			return inRange(unitType, 30, 36)
					? isTileFree(col, row)
					: false;
		}
	}

	private static void resetAnimationCounters() {
		animationCounter = 0;
		animationStep = 0;
		effectFrameIndex = 0;
	}

	/**
	 * This needs some tileTypes cell equal to 1. Otherwise both finders return -1 and the index
	 * throws.
	 */
	private boolean isLandingZoneFree() {
		if (unitTypes[findLandingZoneColumn()][findLandingZoneRow()] == 127) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Only -1 is checked among negatives. Any other negative or out-of-attackRange index throws and is
	 * caught, so every off-map cell gives false.
	 */
	private boolean isLandTileFree(byte col, byte row) {
		try {
			if (col < mapColumns && col != -1 && row < mapRows && row != -1 && unitTypes[col][row] == 127) {
				if (inRange(tileTypes[col][row], 42, 47)) {
					return false;
				}

				if (tileTypes[col][row] == 53) {
					return false;
				}

				return true;
			}

			return false;
		} catch (Exception e) {
			return false;
		}
	}

	private boolean isTileFreeForInfantry(byte col, byte row) {
		try {
			if (col < mapColumns && col != -1 && row < mapRows && row != -1 && unitTypes[col][row] == 127) {
				if (inRange(tileTypes[col][row], 53, 63)) {
					return false;
				}

				if (inRange(tileTypes[col][row], 42, 47)) {
					return false;
				}

				return true;
			}

			return false;
		} catch (Exception e) {
			return false;
		}
	}

	private static boolean isTileFree(byte col, byte row) {
		try {
			if (col < mapColumns && col != -1 && row < mapRows && row != -1 && unitTypes[col][row] == 127) {
				return true;
			}

			return false;
		} catch (Exception e) {
			return false;
		}
	}

	private static boolean inRange(int value, int min, int max) {
		return value >= min && value <= max;
	}

	/**
	 * The col bounds may come in either order, but y1 must not exceed y2. For example, px=3 with
	 * x1=5 and x2=1 is inside.
	 */
	private static boolean inRectangle(byte pointX, byte pointY, byte x1, byte y1, byte x2, byte y2) {
		return pointX >= x1 && pointX <= x2 && pointY >= y1 && pointY <= y2 ? true
				: (pointX <= x1 && pointX >= x2 && pointY >= y1 && pointY <= y2 ? true : false);
	}

	private static boolean hasLandingZone() {
		for (int col = 0; col < mapColumns; ++col) {
			for (int row = 0; row < mapRows; ++row) {
				if (tileTypes[col][row] == 1) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * The col loop is outer, and findLandingZoneRow scans in the same order. So the two return the col
	 * and row of the same first match: lowest col, then lowest row.
	 */
	private static byte findLandingZoneColumn() {
		for (int col = 0; col < mapColumns; ++col) {
			for (int row = 0; row < mapRows; ++row) {
				if (tileTypes[col][row] == 1) {
					return (byte) col;
				}
			}
		}

		return -1;
	}

	private static byte findLandingZoneRow() {
		for (int col = 0; col < mapColumns; ++col) {
			for (int row = 0; row < mapRows; ++row) {
				if (tileTypes[col][row] == 1) {
					return (byte) row;
				}
			}
		}

		return -1;
	}

	/**
	 * Only the first unit that is neither inactive nor aiControlled is queued, as four bytes ending in its
	 * id. Nothing is queued if every unit is done.
	 */
	private void queueCameraOnFirstPlayerUnit() {
		for (int i = 0; i < units.length; ++i) {
			if (units[i] != null && !units[i].inactive && !units[i].aiControlled) {
				commandQueue.add((byte) 14);
				commandQueue.add((byte) 1);
				commandQueue.add((byte) 19);
				commandQueue.add(units[i].id);
				return;
			}
		}

	}

	/**
	 * This gives (a mod perRow) * 32, the pixel col of frame a in the sheet. A 256-wide sheet has 8
	 * frames per row, and a=11 gives 3*32 = 96. The sheet must be at least 32 wide, or the
	 * division fails.
	 */
	private int terrainFrameX(int tileType) {
		byte perRow = (byte) (terrainImage.getWidth() / 32);
		if (tileType % (terrainImage.getWidth() / 32) != 0) {
			int nextRow = tileType / perRow + 1;
			return (perRow - (nextRow * perRow - tileType)) * 32;
		} else {
			return 0;
		}
	}

	/**
	 * This gives the pixel row of frame a's row. With 8 frames per row, a=11 gives 32.
	 */
	private int terrainFrameY(int tileType) {
		int sheetRow = tileType / (terrainImage.getWidth() / 32);
		return sheetRow * 32;
	}

	/**
	 * Each unlock whose threshold is at most countTotalStars() is flagged once in unlockNoticesShown, and
	 * its text is appended. scriptIndex ends as the number added this call, and later array
	 * entries stay null.
	 */
	private void updateStarsAndUnlocks() {
		if (gameMode == -2 || gameMode == 1) {
			this.updateStars();
			scriptIndex = 0;
			unlockNoticeTexts = new String[Unit.unlockStarCosts.length];

			for (int i = 0; i < Unit.unlockStarCosts.length; ++i) {
				// unlockNoticesShown has 8 entries, so Unit.unlockStarCosts must not be longer.
				if (Unit.unlockStarCosts[i] <= countTotalStars() && unlockNoticesShown[i] != 1) {
					unlockNoticesShown[i] = 1;
					switch (i) {
						case 0:
							unlockNoticeTexts[scriptIndex] = super.texts[195];
							break;
						case 1:
							unlockNoticeTexts[scriptIndex] = super.texts[194];
							break;
						case 2:
							unlockNoticeTexts[scriptIndex] = super.texts[196];
							break;
						case 3:
							unlockNoticeTexts[scriptIndex] = super.texts[197];
							break;
						case 4:
							unlockNoticeTexts[scriptIndex] = super.texts[199];
							break;
						case 5:
							unlockNoticeTexts[scriptIndex] = super.texts[198];
							break;
						case 6:
							unlockNoticeTexts[scriptIndex] = super.texts[200];
							break;
						case 7:
							unlockNoticeTexts[scriptIndex] = super.texts[201];
					}

					++scriptIndex;
				}
			}
		}

	}

	private byte countPlayerUnits() {
		byte count = 0;

		for (byte i = 0; i < units.length; ++i) {
			if (units[i] != null && units[i].type != 16 && !units[i].aiControlled) {
				++count;
			}
		}

		return count;
	}

	private byte countEnemyUnits() {
		byte count = 0;

		for (byte i = 0; i < units.length; ++i) {
			// Types 16 and 17 are left out of this count, while countPlayerUnits leaves out only
			// 16.
			if (units[i] != null && units[i].type != 16 && units[i].type != 17 && units[i].aiControlled) {
				++count;
			}
		}

		return count;
	}

	// Scans a diamond of the unit's attackRange around it for the given target id.
	private boolean hasTargetInRange(byte unitId, byte targetId) {
		byte unitX = getUnit(unitId).col;
		byte unitY = getUnit(unitId).row;
		int pastCenter = 0;
		byte attackRange = getUnit(unitId).attackRange;
		int width = 0;

		for (byte row = (byte) (unitY - attackRange); row <= (byte) (unitY + attackRange); row++) {
			for (byte col = (byte) (unitX - width); col <= (byte) (unitX + width); col++) {
				if (col < mapColumns && col >= 0 && row < mapRows && row >= 0) {
					if (row == unitY) {
						pastCenter = 1;
					}

					if (unitExists(unitIds[col][row]) && unitIds[col][row] == targetId) {
						return true;
					}
				}
			}

			if (pastCenter == 0) {
				++width;
			} else {
				--width;
			}
		}

		return false;
	}

	/**
	 * The search covers a radius-10 diamond and ranks by |dx|+|dy|. The start value of 500 exceeds
	 * any distance found there. The strict comparison keeps the first cell met on ties, scanning
	 * rows top down and columns left to right. Returns -1 if nothing matches.
	 */
	private byte findNearestEnemy(byte unitId) {
		byte unitX = getUnit(unitId).col;
		byte unitY = getUnit(unitId).row;
		int bestDistance = 500;
		int pastCenter = 0;
		int width = 0;
		byte nearest = -1;

		for (int row = unitY - 10; row <= unitY + 10; ++row) {
			for (int col = unitX - width; col <= unitX + width; ++col) {
				if (col < mapColumns && col >= 0 && row < mapRows && row >= 0) {
					if (row == unitY) {
						pastCenter = 1;
					}

					if (unitExists(unitIds[col][row]) && !getUnit(unitIds[col][row]).aiControlled) {
						int dx = Math.abs(unitX - col);
						int dy = Math.abs(unitY - row);
						if (bestDistance > dx + dy) {
							bestDistance = dx + dy;
							nearest = unitIds[col][row];
						}
					}
				}
			}

			if (pastCenter == 0) {
				++width;
			} else {
				--width;
			}
		}

		return nearest;
	}

    private byte[] planMove(byte unitId, byte targetId) {
        byte col = -1;
        byte row = -1;
        byte[] cell = findFreeCell(getUnit(targetId).type, getUnit(targetId).col, getUnit(targetId).row);
        computePath(unitId, cell[0], cell[1]);
        int steps = 0;
        // Follow the path as far as the unit's move allowance reaches
        for (int index = 0; steps < Unit.stats[getUnit(unitId).type][1] && index < pathBuffer.size - 1; index += 2, steps++) {
            col = pathBuffer.get(index);
            row = pathBuffer.get(index + 1);
        }
        return new byte[]{col, row};
    }

    private byte findTarget(byte unitId) {
        byte col = getUnit(unitId).col;
        byte row = getUnit(unitId).row;
        byte target = -1;
        byte lowestHp = 127;
        int pastCenter = 0;
        byte range = getUnit(unitId).attackRange;
        int span = 0;
        byte scanRow;
        // Scan a diamond of the given radius around the unit
        for (int rowPos = row - range; (scanRow = (byte) rowPos) <= (byte) (row + range); rowPos = scanRow + 1) {
            byte scanCol;
            for (int colPos = col - span; (scanCol = (byte) colPos) <= (byte) (col + span); colPos = scanCol + 1) {
                if (scanCol < mapColumns && scanCol >= 0 && scanRow < mapRows && scanRow >= 0) {
                    if (scanRow == row) {
                        pastCenter = 1;
                    }
                    // Picks the non-AI unit with the lowest hp, not the closest. A strict < keeps
                    // the first one in scan order on ties, and units with hp 127 or more are never
                    // chosen.
                    if (unitExists(unitIds[scanCol][scanRow]) && !getUnit(unitIds[scanCol][scanRow]).aiControlled && getUnit(unitIds[scanCol][scanRow]).hp < lowestHp) {
                        target = unitIds[scanCol][scanRow];
                        lowestHp = getUnit(unitIds[scanCol][scanRow]).hp;
                    }
                }
            }
            if (pastCenter == 0) {
                span++;
            } else {
                span--;
            }
        }
        return target;
    }

    private byte[] findCoverTile(byte unitId) {
        // Only unit types up to 16 that are not already standing on a 48/49 tile search; all
        // others get null.
        if (getUnit(unitId).type <= 16 && !inRange(tileTypes[getUnit(unitId).col][getUnit(unitId).row], 48, 49)) {
            byte col = getUnit(unitId).col;
            byte row = getUnit(unitId).row;
            int pastCenter = 0;
            byte range = getUnit(unitId).moveRange;
            int span = 0;
            byte scanRow;
            for (int rowPos = row - range; (scanRow = (byte) rowPos) <= (byte) (row + range); rowPos = scanRow + 1) {
                byte scanCol;
                for (int colPos = col - span; (scanCol = (byte) colPos) <= (byte) (col + span); colPos = scanCol + 1) {
                    if (scanCol < mapColumns && scanCol >= 0 && scanRow < mapRows && scanRow >= 0) {
                        if (scanRow == row) {
                            pastCenter = 1;
                        }
                        // Returns the first tile in scan order whose tile type is 48 or 49, whose
                        // unitTypes value is 127, and which computePath reaches. That tile is not
                        // necessarily the closest. Each candidate overwrites pathBuffer.
                        if (inRange(tileTypes[scanCol][scanRow], 48, 49) && unitTypes[scanCol][scanRow] == 127) {
                            computePath(unitId, scanCol, scanRow);
                            if (pathBuffer.size > 0) {
                                return new byte[]{scanCol, scanRow};
                            }
                        }
                    }
                }
                if (pastCenter == 0) {
                    span++;
                } else {
                    span--;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    private byte findWeakestEnemyAround(byte centerX, byte centerY, byte range) {
        byte best = -1;
        byte lowestHp = 127;
        int pastCenter = 0;
        int span = 0;
        byte scanRow;
        for (int rowPos = centerY - range; (scanRow = (byte) rowPos) <= (byte) (centerY + range); rowPos = scanRow + 1) {
            byte scanCol;
            for (int colPos = centerX - span; (scanCol = (byte) colPos) <= (byte) (centerX + span); colPos = scanCol + 1) {
                if (scanCol < mapColumns && scanCol >= 0 && scanRow < mapRows && scanRow >= 0) {
                    if (scanRow == centerY) {
                        pastCenter = 1;
                    }
                    // Same selection rule as findTarget, but centred on the given cell, so callers
                    // can judge an attack from a planned destination. It returns the weakest unit
                    // in range, not the nearest.
                    if (unitExists(unitIds[scanCol][scanRow]) && !getUnit(unitIds[scanCol][scanRow]).aiControlled && getUnit(unitIds[scanCol][scanRow]).hp < lowestHp) {
                        best = unitIds[scanCol][scanRow];
                        lowestHp = getUnit(unitIds[scanCol][scanRow]).hp;
                    }
                }
            }
            if (pastCenter == 0) {
                span++;
            } else {
                span--;
            }
        }
        return best;
    }

    private void retreatTowardAlly(byte unitId) {
        byte target;
        if ((target = findNearbyAlly(unitId, false)) != -1) {
            byte[] cell;
            if ((cell = planMove(unitId, target))[0] != -1 && cell[1] != -1) {
                // A move record is six bytes in this fixed order: opcode 14, two zero bytes, unit
                // id, destination col, destination row. An attack record is opcode 7, attacker id,
                // target id. Both must stay contiguous in commandQueue.
                commandQueue.add((byte) 14);
                commandQueue.add((byte) 0);
                commandQueue.add((byte) 0);
                commandQueue.add(unitId);
                commandQueue.add(cell[0]);
                commandQueue.add(cell[1]);
                byte nearest;
                if ((nearest = findWeakestEnemyAround(cell[0], cell[1], getUnit(unitId).attackRange)) != -1) {
                    commandQueue.add((byte) 7);
                    commandQueue.add(unitId);
                    commandQueue.add(nearest);
                }
                return;
            }
        } else {
            // With no such unit within 10, the unit is dropped from mobileEnemyIds. A failed planMove
            // instead leaves both queues unchanged.
            mobileEnemyIds.remove(unitId);
        }
    }

    private void tryMoveAndAttack(byte unitId) {
        if (!inRange(tileTypes[getUnit(unitId).col][getUnit(unitId).row], 48, 49)) {
            byte[] cell;
            if ((cell = findCoverTile(unitId)) != null) {
                commandQueue.add((byte) 14);
                commandQueue.add((byte) 0);
                commandQueue.add((byte) 0);
                commandQueue.add(unitId);
                commandQueue.add(cell[0]);
                commandQueue.add(cell[1]);
                byte nearest;
                if ((nearest = findWeakestEnemyAround(cell[0], cell[1], getUnit(unitId).attackRange)) != -1) {
                    commandQueue.add((byte) 7);
                    commandQueue.add(unitId);
                    commandQueue.add(nearest);
                }
                return;
            } else {
                byte enemy;
                byte[] moveCell;
                if ((enemy = findNearestEnemy(unitId)) != -1 && (moveCell = planMove(unitId, enemy))[0] != -1 && moveCell[1] != -1) {
                    commandQueue.add((byte) 14);
                    commandQueue.add((byte) 0);
                    commandQueue.add((byte) 0);
                    commandQueue.add(unitId);
                    commandQueue.add(moveCell[0]);
                    commandQueue.add(moveCell[1]);
                    byte nearest;
                    if ((nearest = findWeakestEnemyAround(moveCell[0], moveCell[1], getUnit(unitId).attackRange)) != -1) {
                        commandQueue.add((byte) 7);
                        commandQueue.add(unitId);
                        commandQueue.add(nearest);
                    }
                    return;
                }
            }
        }
    }

    private byte findAllyToSupport(byte unitId) {
        byte col = getUnit(unitId).col;
        byte row = getUnit(unitId).row;
        int pastCenter = 0;
        byte range = getUnit(unitId).attackRange;
        int span = 0;
        byte scanRow;
        for (int rowPos = row - range; (scanRow = (byte) rowPos) <= (byte) (row + range); rowPos = scanRow + 1) {
            byte scanCol;
            for (int colPos = col - span; (scanCol = (byte) colPos) <= (byte) (col + span); colPos = scanCol + 1) {
                if (scanCol < mapColumns && scanCol >= 0 && scanRow < mapRows && scanRow >= 0) {
                    if (scanRow == row) {
                        pastCenter = 1;
                    }
                    // A candidate must be another unit in the same selection state, must not stand
                    // on unitTypes 17, and must have hp below its maxHp.
                    if (unitExists(unitIds[scanCol][scanRow]) && isSameSide(unitId, getUnit(unitIds[scanCol][scanRow]).id)
                            && unitIds[scanCol][scanRow] != unitId && unitTypes[scanCol][scanRow] != 17
                            && getUnit(unitIds[scanCol][scanRow]).hp < getUnit(unitIds[scanCol][scanRow]).maxHp()) {
                        return unitIds[scanCol][scanRow];
                    }
                }
            }
            if (pastCenter == 0) {
                span++;
            } else {
                span--;
            }
        }
        return -1;
    }

    private byte findNearbyAlly(byte unitId, boolean shortRange) {
        byte col = getUnit(unitId).col;
        byte row = getUnit(unitId).row;
        int pastCenter = 0;
        int range = shortRange ? 5 : 10;
        int span = 0;
        byte scanRow;
        for (int rowPos = row - range; (scanRow = (byte) rowPos) <= (byte) (row + range); rowPos = scanRow + 1) {
            byte scanCol;
            for (int colPos = col - span; (scanCol = (byte) colPos) <= (byte) (col + span); colPos = scanCol + 1) {
                if (scanCol < mapColumns && scanCol >= 0 && scanRow < mapRows && scanRow >= 0) {
                    if (scanRow == row) {
                        pastCenter = 1;
                    }
                    // Returns the first other unit in scan order for which isSameSide
                    // holds. Radius is 5 when shortRange is set, otherwise 10.
                    if (unitExists(unitIds[scanCol][scanRow]) && unitIds[scanCol][scanRow] != unitId && isSameSide(unitId, getUnit(unitIds[scanCol][scanRow]).id)) {
                        return unitIds[scanCol][scanRow];
                    }
                }
            }
            if (pastCenter == 0) {
                span++;
            } else {
                span--;
            }
        }
        return -1;
    }

    private boolean hasAllyInReach(byte unitId) {
        byte col = getUnit(unitId).col;
        byte row = getUnit(unitId).row;
        int pastCenter = 0;
        byte range = getUnit(unitId).attackRange;
        int span = 0;
        byte scanRow;
        for (int rowPos = row - range; (scanRow = (byte) rowPos) <= (byte) (row + range); rowPos = scanRow + 1) {
            byte scanCol;
            for (int colPos = col - span; (scanCol = (byte) colPos) <= (byte) (col + span); colPos = scanCol + 1) {
                if (scanCol < mapColumns && scanCol >= 0 && scanRow < mapRows && scanRow >= 0) {
                    if (scanRow == row) {
                        pastCenter = 1;
                    }
                    if (unitExists(unitIds[scanCol][scanRow]) && getUnit(unitIds[scanCol][scanRow]).aiControlled) {
                        // Types 1 to 16 are tested against attackVsUnits and all other types
                        // against attackVsOthers. For example, hp 5 against an attack of 6
                        // leaves -1, which counts as within reach.
                        if (inRange(getUnit(unitIds[scanCol][scanRow]).type, 1, 16)) {
                            if (getUnit(unitIds[scanCol][scanRow]).hp - getUnit(unitId).attackVsUnits <= 0) {
                                return true;
                            }
                        } else if (getUnit(unitIds[scanCol][scanRow]).hp - getUnit(unitId).attackVsOthers <= 0) {
                            return true;
                        }
                    }
                }
            }
            if (pastCenter == 0) {
                span++;
            } else {
                span--;
            }
        }
        return false;
    }

    /**
     * Linear search by id that returns null when absent. Callers dereference the result directly,
     * so ids passed in must belong to a live unit. The byte index limits units to 127 entries.
     */
    private Unit getUnit(byte id) {
        byte index = 0;
        while (true) {
            if (index >= units.length) {
                return null;
            }
            if (units[index] != null && units[index].id == id) {
                return units[index];
            }
            index++;
        }
    }

    private static boolean isReachableCell(byte col, byte row) {
        // moveRangeCells is read as consecutive (col, row) pairs.
        for (int i = 0; i < moveRangeCells.size; i += 2) {
            if (moveRangeCells.get(i) == col && moveRangeCells.get(i + 1) == row) {
                return true;
            }
        }
        return false;
    }

    private void updateUnits() {
        for (int i = 0; i < units.length; i++) {
            if (units[i] != null) {
                units[i].update();
            }
        }
    }

    private boolean tryQueueAttack(Unit unit) {
        byte id = unit.id;
        // Both branches call findTarget again. Nothing changes the board between the calls, so
        // they return the same id.
        if (!unit.hasAttacked && findTarget(id) != -1) {
            if (mobileEnemyIds.contains(unit.id)) {
                byte[] cell;
                if ((cell = findCoverTile(id)) != null) {
                    if (findWeakestEnemyAround(cell[0], cell[1], getUnit(id).attackRange) != -1) {
                        // tryMoveAndAttack recomputes findCoverTile, so this call only confirms
                        // that an attack is possible from that tile.
                        tryMoveAndAttack(id);
                        return true;
                    }
                }
                // This branch runs only when hp is below stats[type][3] / 3, no unit in the same
                // selection state is within 5, and this unit cannot bring any AI unit to zero. For
                // example, with stats[type][3] = 31 the threshold is 10, so hp 9 qualifies and hp
                // 10 does not. In every other case the unit attacks findTarget in place.
                if (unit.hp < Unit.stats[unit.type][3] / 3 && (findNearbyAlly(unit.id, true) == -1 || unit.hp >= Unit.stats[unit.type][3] / 3)
                        && (unit.hp >= Unit.stats[unit.type][3] / 3 || !hasAllyInReach(unit.id))) {
                    retreatTowardAlly(unit.id);
                    return true;
                }
                commandQueue.add((byte) 7);
                commandQueue.add(unit.id);
                commandQueue.add(findTarget(unit.id));
                return true;
            } else {
                byte target;
                if ((target = findTarget(id)) != -1) {
                    commandQueue.add((byte) 7);
                    commandQueue.add(id);
                    commandQueue.add(target);
                    return true;
                }
            }
        }
        return false;
    }

    private boolean tryQueueHealOrRepair(Unit unit) {
        if (!unit.hasAttacked && findAllyToSupport(unit.id) != -1 && (unit.type == 8 || unit.type == 11)) {
            // Type 8 queues opcode 30 and type 11 queues opcode 31, each followed by the unit and
            // the ally found by findAllyToSupport.
            if (unit.type == 8) {
                commandQueue.add((byte) 30);
                commandQueue.add(unit.id);
                commandQueue.add(findAllyToSupport(unit.id));
                return true;
            } else {
                commandQueue.add((byte) 31);
                commandQueue.add(unit.id);
                commandQueue.add(findAllyToSupport(unit.id));
                return true;
            }
        } else {
            return false;
        }
    }

    private boolean tryQueueMove(Unit unit) {
        if (!unit.hasMoved && mobileEnemyIds.contains(unit.id)) {
            // Reads as (type is neither 11 nor 8) or (nobody needs support). Only types 8 and 11
            // with a damaged ally take the else branch.
            if (unit.type != 11 && unit.type != 8 || findAllyToSupport(unit.id) == -1) {
                // Returns true even when the chosen routine queues nothing, so queueOpponentTurn treats
                // the unit as handled.
                if (unit.hp >= Unit.stats[unit.type][3] / 3) {
                    tryMoveAndAttack(unit.id);
                    return true;
                } else {
                    retreatTowardAlly(unit.id);
                    return true;
                }
            } else {
                byte damagedAlly = findAllyToSupport(unit.id);
                byte[] cell;
                // Moves toward the damaged ally without attacking. If the ally cannot be reached,
                // nothing is queued and false is returned.
                if ((cell = planMove(unit.id, damagedAlly))[0] != -1 && cell[1] != -1) {
                    commandQueue.add((byte) 14);
                    commandQueue.add((byte) 0);
                    commandQueue.add((byte) 0);
                    commandQueue.add(unit.id);
                    commandQueue.add(cell[0]);
                    commandQueue.add(cell[1]);
                    return true;
                }
            }
        }
        return false;
    }

    private void queueOpponentTurn() {
        if (gameMode <= 1) {
            byte index = 0;
            while (true) {
                if (index >= units.length) {
                    break;
                }
                // Because of short-circuiting, each AI unit queues at most one action: attack
                // first, then buff, then move. The null check must come first because the handlers
                // dereference the unit.
                if (units[index] != null
                        && (units[index] == null || units[index].aiControlled)
                        && !tryQueueAttack(units[index])
                        && !tryQueueHealOrRepair(units[index])) {
                    tryQueueMove(units[index]);
                }
                index++;
            }
            // Opcode 25 is skipped while a dialog is open. Opcode 36 and queueCameraOnFirstPlayerUnit always
            // follow the unit actions, so they run after every AI command.
            if (!turnBannersDisabled) {
                commandQueue.add((byte) 25);
            }
            commandQueue.add((byte) 36);
            queueCameraOnFirstPlayerUnit();
            return;
        } else {
            // Modes above 1 queue only opcode 28 and run no AI.
            commandQueue.add((byte) 28);
            return;
        }
    }

    /**
     * Any opcode not listed, including negative values, returns false.
     */
    private static boolean isEnemyUnitType(byte type) {
        switch (type) {
            case 2:
            case 4:
            case 6:
            case 8:
            case 11:
            case 17:
            case 19:
            case 22:
            case 25:
            case 28:
            case 31:
            case 34:
            case 36:
                return true;
            case 3:
            case 5:
            case 7:
            case 9:
            case 10:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 18:
            case 20:
            case 21:
            case 23:
            case 24:
            case 26:
            case 27:
            case 29:
            case 30:
            case 32:
            case 33:
            case 35:
            default:
                return false;
        }
    }

    private boolean hasActiveUnit() {
        byte index = 0;
        while (true) {
            if (index >= units.length) {
                return false;
            }
            // Type 16 units never count as active, even when their turn is open.
            if (units[index] != null && !units[index].aiControlled && !units[index].inactive && units[index].type != 16) {
                return true;
            }
            index++;
        }
    }

    private boolean areHeroesAlive() {
        if (unitExists((byte) 1) && unitExists((byte) 2) && unitExists((byte) 3)) {
            return true;
        }
        return false;
    }

    private boolean shouldAutoEnd() {
        int allDone = 1;
        if (turnBannersDisabled) {
            return false;
        }
        if (units != null) {
            byte index = 0;
            while (true) {
                if (index >= units.length) {
                    break;
                }
                // allDone is cleared by any non-AI unit other than type 16 that has not ended its
                // turn and has neither moved nor attacked.
                if (units[index] != null && !units[index].aiControlled && units[index].type != 16 && !units[index].inactive
                        && !units[index].hasMoved && !units[index].hasAttacked && units[index].type != 16) {
                    allDone = 0;
                }
                index++;
            }
            // Modes 2 and 3 skip the playerTurn and allObjectiveUnitsDestroyed checks. The diamond scans are
            // placed after the cheap flags so short-circuiting can skip them.
            if (gameMode != 2 && gameMode != 3) {
                if (allDone != 0 && !endTurnDeclined && playerTurn
                        && !playerCanAttack() && !playerCanHealOrRepair()
                        && hasActiveUnit() && hasAiControlledUnit() && !allObjectiveUnitsDestroyed()) {
                    return true;
                } else {
                    return false;
                }
            } else {
                if (allDone != 0 && !endTurnDeclined
                        && !playerCanAttack() && !playerCanHealOrRepair()
                        && hasActiveUnit() && hasAiControlledUnit()) {
                    return true;
                } else {
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    private boolean playerCanAttack() {
        for (int index = 0; index < units.length; index++) {
            if (units[index] != null && !units[index].aiControlled && !units[index].hasAttacked) {
                byte col = units[index].col;
                byte row = units[index].row;
                int pastCenter = 0;
                byte range = units[index].attackRange;
                int span = 0;
                byte scanRow;
                for (int rowPos = row - range; (scanRow = (byte) rowPos) <= (byte) (row + range); rowPos = scanRow + 1) {
                    byte scanCol;
                    for (int colPos = col - span; (scanCol = (byte) colPos) <= (byte) (col + span); colPos = scanCol + 1) {
                        if (scanCol < mapColumns && scanCol >= 0 && scanRow < mapRows && scanRow >= 0) {
                            if (scanRow == row) {
                                pastCenter = 1;
                            }
                            // A 127 in unitIds is skipped before getUnit, so an empty cell is
                            // never dereferenced.
                            if (unitIds[scanCol][scanRow] != 127 && getUnit(unitIds[scanCol][scanRow]).aiControlled) {
                                return true;
                            }
                        }
                    }
                    if (pastCenter == 0) {
                        span++;
                    } else {
                        span--;
                    }
                }
            }
        }
        return false;
    }

    private boolean playerCanHealOrRepair() {
        for (int index = 0; index < units.length; index++) {
            if (units[index] != null && !units[index].aiControlled && !units[index].hasAttacked
                    && (units[index].type == 7 || units[index].type == 8
                    || units[index].type == 9 || units[index].type == 12
                    || units[index].type == 10 || units[index].type == 11)) {
                byte id = units[index].id;
                byte col = units[index].col;
                byte row = units[index].row;
                int pastCenter = 0;
                byte range = units[index].attackRange;
                int span = 0;
                byte scanRow;
                for (int rowPos = row - range; (scanRow = (byte) rowPos) <= (byte) (row + range); rowPos = scanRow + 1) {
                    byte scanCol;
                    for (int colPos = col - span; (scanCol = (byte) colPos) <= (byte) (col + span); colPos = scanCol + 1) {
                        if (scanCol < mapColumns && scanCol >= 0 && scanRow < mapRows && scanRow >= 0) {
                            if (scanRow == row) {
                                pastCenter = 1;
                            }
                            // Types 7, 8 and 9 look for targetable non-AI units of type 16 or
                            // less. Types 10, 11 and 12 look for type 18 or more. The unit itself
                            // is excluded by id, and type 17 matches neither rule.
                            if ((units[index].type == 7 || units[index].type == 8 || units[index].type == 9)
                                    && unitIds[scanCol][scanRow] != 127
                                    && getUnit(unitIds[scanCol][scanRow]).type <= 16
                                    && !getUnit(unitIds[scanCol][scanRow]).aiControlled
                                    && getUnit(unitIds[scanCol][scanRow]).isDamaged()
                                    && unitIds[scanCol][scanRow] != id) {
                                return true;
                            }
                            if ((units[index].type == 10 || units[index].type == 11 || units[index].type == 12)
                                    && unitIds[scanCol][scanRow] != 127
                                    && getUnit(unitIds[scanCol][scanRow]).type >= 18
                                    && !getUnit(unitIds[scanCol][scanRow]).aiControlled
                                    && getUnit(unitIds[scanCol][scanRow]).isDamaged()
                                    && unitIds[scanCol][scanRow] != id) {
                                return true;
                            }
                        }
                    }
                    if (pastCenter == 0) {
                        span++;
                    } else {
                        span--;
                    }
                }
            }
        }
        return false;
    }

    private boolean hasAiControlledUnit() {
        byte index = 0;
        while (true) {
            if (index >= units.length) {
                return false;
            }
            if (units[index] != null && units[index].aiControlled) {
                return true;
            }
            index++;
        }
    }

    private static byte countUnitCells() {
        byte count = 0;
        for (int col = 0; col < mapColumns; col++) {
            for (int row = 0; row < mapRows; row++) {
                // Counts cells whose unitTypes value lies from 1 to 36 inclusive.
                if (unitTypes[col][row] >= 1 && unitTypes[col][row] <= 36) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Returns true when no id in mustDestroyIds has a piece; an empty board gives true. The byte index
     * limits mustDestroyIds to 127 entries.
     */
    private boolean allObjectiveUnitsDestroyed() {
        boolean result = true;
        byte index = 0;
        while (true) {
            if (index >= mustDestroyIds.size) {
                return result;
            }
            if (unitExists(mustDestroyIds.get(index))) {
                result = false;
            }
            index++;
        }
    }

    /**
     * Returns true when every id in mustSurviveIds has a piece; an empty list gives true.
     */
    private boolean allProtectedUnitsAlive() {
        boolean result = true;
        byte index = 0;
        while (true) {
            if (index >= mustSurviveIds.size) {
                return result;
            }
            if (!unitExists(mustSurviveIds.get(index))) {
                result = false;
            }
            index++;
        }
    }

    /**
     * Returns the array slot rather than the unit, or -1 when the id is absent.
     */
    private byte indexOfUnit(byte id) {
        byte index = 0;
        while (true) {
            if (index >= units.length) {
                return -1;
            }
            if (units[index] != null && units[index].id == id) {
                return index;
            }
            index++;
        }
    }

    private void endLevelWithText(int index) {
        textScrollOffset = 0;
        levelEnded = true;
        currentLabel = super.texts[index];
        // tickCount is saved in animationStartTick before state is switched to 28.
        animationStartTick = super.tickCount;
        super.state = 28;
        message = null;
    }

    // Runs one queued opcode; entries consumed from the command queue are removed and scriptIndex is resynced.
    private void processCommand(byte scriptPhase, byte opcode, byte unit, byte targetUnit, byte index, byte value, byte col, byte row, byte startTurn, byte strikeColOrDropRole, byte strikeRow) {
        // Each consuming branch removes its own entry with remove(scriptIndex - n, n), so scriptIndex
        // must point just past that entry and n must equal its byte length. Setting scriptIndex to
        // the queue size afterwards puts the read position at the end.
        switch (opcode) {
        case 1:
            switch (scriptPhase) {
            case 0:
                // Queues two 6-byte opcode-14 entries stamped with turnNumber + 1. The first moves a
                // unit found at (index, value) to (col, row), and the second goes the opposite
                // way. Nothing is queued while turnNumber is 0 or 1.
                if (turnNumber > 1) {
                    if (unitExists(unit) && isUnitAt(unit, index, value) && !getUnit(unit).busy) {
                        commandQueue.add((byte) 14);
                        commandQueue.add((byte) (turnNumber + 1));
                        commandQueue.add((byte) 0);
                        commandQueue.add(unit);
                        commandQueue.add(col);
                        commandQueue.add(row);
                    }
                    if (unitExists(unit) && isUnitAt(unit, col, row) && !getUnit(unit).busy) {
                        commandQueue.add((byte) 14);
                        commandQueue.add((byte) (turnNumber + 1));
                        commandQueue.add((byte) 0);
                        commandQueue.add(unit);
                        commandQueue.add(index);
                        commandQueue.add(value);
                    }
                }
                break;
            }
            break;
        case 2:
            switch (scriptPhase) {
            case 2:
                mustSurviveIds.add(unit);
                break;
            }
            break;

        case 4:
            switch (scriptPhase) {
            case 0:
                if (startTurn <= turnNumber && playerTurn) {
                    // Label numbers in the entry start at 1, so index must be in 1..levelDialogs.length.
                    // An index of 0 would read levelDialogs[-1] and throw.
                    currentLabel = levelDialogs[index - 1];
                    portraitOrStarsNeeded = value;
                    super.state = 4;
                    textScrollOffset = 0;
                    commandQueue.remove(scriptIndex - 4, 4);
                    scriptIndex -= 4;
                    scriptIndex = commandQueue.size;
                }
                break;
            }
            break;
        case 5:
            switch (scriptPhase) {
            case 0:
                // A unit that passes isEnemyUnitType may act only while playerTurn is false, and any
                // other unit only while it is true.
                if (startTurn <= turnNumber && canEnterForType(unit, col, row) && (isEnemyUnitType(unit) && !playerTurn || !isEnemyUnitType(unit) && playerTurn)) {
                    savedCol = col;
                    savedRow = row;
                    // The animation starts one 32-pixel tile before x = 0.
                    aircraftX = -32;
                    dropAtLandingZone = false;
                    cursorVisible = false;
                    BaseCanvas.selectedIndex = unit;
                    attackerType = strikeColOrDropRole;
                    super.state = 36;
                    // Opcode 5 entries are 6 bytes long.
                    commandQueue.remove(scriptIndex - 6, 6);
                    scriptIndex -= 6;
                    scriptIndex = commandQueue.size;
                }
                break;
            }
            break;


        case 6:
            switch (scriptPhase) {
            case 2:
                mustDestroyIds.add(unit);
                break;
            }
            break;
        case 7:
            switch (scriptPhase) {
            case 0:
                // If either piece is gone, the 3-byte entry is dropped. Stepping scriptIndex back by
                // 3 makes the next entry be read from the same position.
                if (!unitExists(targetUnit) || !unitExists(unit)) {
                    commandQueue.remove(scriptIndex - 3, 3);
                    scriptIndex -= 3;
                } else {
                    // The entry stays queued until the target is not exhausted, no attack is
                    // running and the view has reached the source unit.
                    if (!unitExists(targetUnit) || getUnit(unit).exhausted || attacking) {
                        scriptIndex = commandQueue.size;
                        break;
                    }
                    panCameraToTile(getUnit(targetUnit).col, getUnit(targetUnit).row);
                    // The view counts as arrived when its position equals the cursor tile times 32
                    // pixels. For example, cursorCol 3 must give cursorScreenX + cameraX = 96.
                    if (cursorScreenX + cameraX != cursorCol * 32 || cursorScreenY + cameraY != cursorRow * 32) {
                        scriptIndex = commandQueue.size;
                        break;
                    }
                    commandQueue.remove(scriptIndex - 3, 3);
                    scriptIndex = commandQueue.size;
                    attack(unit, targetUnit);
                }
                break;
            }
            break;
        case 24:
            switch (scriptPhase) {
            case 2:
                if (unitExists(unit)) {
                    // Only a col value of exactly 1 activates the unit. Any other value
                    // deactivates it.
                    getUnit(unit).scriptActive = col == 1;
                }
                // The entry is removed even when the unit no longer exists, so a stale opcode 24
                // cannot stay in the queue.
                commandQueue.remove(scriptIndex - 3, 3);
                scriptIndex -= 3;
                break;
            }
            break;
        case 25:
            switch (scriptPhase) {
            case 0:
                // This entry waits in the queue until state 2. The menu selection at that moment
                // becomes animationStartTick.
                if (super.state == 2) {
                    commandQueue.remove(scriptIndex - 1, 1);
                    animationStartTick = super.tickCount;
                    super.state = 28;
                    scriptIndex = commandQueue.size;
                }
                break;
            }
            break;
        case 29:
            switch (scriptPhase) {
            case 2:
                if (unit == 0) {
                    fogCells = new byte[mapColumns][mapRows];
                    // With unit 0 every tile flag is cleared, and with any other value every flag
                    // is set to 1. Both paths replace the whole array using the current map size.
                    for (byte x = 0; x < mapColumns; x = (byte) (x + 1)) {
                        for (byte y = 0; y < mapRows; y = (byte) (y + 1)) {
                            fogCells[x][y] = 0;
                        }
                    }
                } else {
                    fogCells = new byte[mapColumns][mapRows];
                    for (byte x = 0; x < mapColumns; x = (byte) (x + 1)) {
                        for (byte y = 0; y < mapRows; y = (byte) (y + 1)) {
                            fogCells[x][y] = 1;
                        }
                    }
                }
                break;
            }
            break;
        case 30:
            switch (scriptPhase) {
            case 0:
                if (!unitExists(targetUnit) || !unitExists(unit)) {
                    commandQueue.remove(scriptIndex - 3, 3);
                    scriptIndex -= 3;
                } else {
                    // This branch follows the same rule as opcode 7 but ends in healUnit.
                    if (!unitExists(targetUnit) || getUnit(unit).exhausted || attacking) {
                        scriptIndex = commandQueue.size;
                        break;
                    }
                    panCameraToTile(getUnit(targetUnit).col, getUnit(targetUnit).row);
                    if (cursorScreenX + cameraX != cursorCol * 32 || cursorScreenY + cameraY != cursorRow * 32) {
                        scriptIndex = commandQueue.size;
                        break;
                    }
                    commandQueue.remove(scriptIndex - 3, 3);
                    scriptIndex = commandQueue.size;
                    healUnit(unit, targetUnit);
                }
                break;
            }
            break;
        case 31:
            switch (scriptPhase) {
            case 0:
                if (!unitExists(targetUnit) || !unitExists(unit)) {
                    commandQueue.remove(scriptIndex - 3, 3);
                    scriptIndex -= 3;
                } else {
                    // This branch follows the same rule as opcode 7 but ends in repairUnit.
                    if (!unitExists(targetUnit) || getUnit(unit).exhausted || attacking) {
                        scriptIndex = commandQueue.size;
                        break;
                    }
                    panCameraToTile(getUnit(targetUnit).col, getUnit(targetUnit).row);
                    if (cursorScreenX + cameraX != cursorCol * 32 || cursorScreenY + cameraY != cursorRow * 32) {
                        scriptIndex = commandQueue.size;
                        break;
                    }
                    commandQueue.remove(scriptIndex - 3, 3);
                    scriptIndex = commandQueue.size;
                    repairUnit(unit, targetUnit);
                }
                break;
            }
            break;
        case 35:
            switch (scriptPhase) {
            case 2:
                mobileEnemyIds.add(unit);
                break;
            }
            break;
        case 36:
            switch (scriptPhase) {
            case 0:
                // The turn goes back to the player only from state 2 and only when gameMode is 0
                // or 1.
                if (super.state == 2 && gameMode <= 1) {
                    commandQueue.remove(scriptIndex - 1, 1);
                    scriptIndex = commandQueue.size;
                    playerTurn = true;
                }
                break;
            }
            break;
        case 33:
            switch (scriptPhase) {
            case 0:
                resetAnimationCounters();
                panCameraToTile(col, row);
                // Nothing changes until the view reaches (col, row), so a retried entry repeats
                // resetAnimationCounters and panCameraToTile.
                if (cursorScreenX + cameraX != cursorCol * 32 || cursorScreenY + cameraY != cursorRow * 32) {
                    scriptIndex = commandQueue.size;
                    break;
                }
                // strikeSide is 1 only when localSide is 0.
                strikeSide = (byte) (localSide == 0 ? 1 : 0);
                commandQueue.remove(scriptIndex - 3, 3);
                savedOffsetX = cameraX;
                savedOffsetY = cameraY;
                aircraftX = cursorCol * 32;
                // On selectedIndex 0 the sweep starts at the top. Otherwise it starts one row past the
                // bottom; a map 8 rows high gives 256.
                aircraftY = BaseCanvas.selectedIndex == 0 ? 0 : mapRows * 32;
                cursorVisible = false;
                savedCol = cursorCol;
                savedRow = cursorRow;
                super.state = 38;
                scriptIndex = commandQueue.size;
                break;
            }
            break;
        case 34:
            switch (scriptPhase) {
            case 0:
                resetAnimationCounters();
                panCameraToTile(col, row);
                if (cursorScreenX + cameraX != cursorCol * 32 || cursorScreenY + cameraY != cursorRow * 32) {
                    scriptIndex = commandQueue.size;
                    break;
                }
                strikeSide = (byte) (localSide == 0 ? 1 : 0);
                BaseCanvas.selectedIndex = index;
                savedOffsetX = cameraX;
                savedOffsetY = cameraY;
                byte[][] offsets;
                switch (unit) {
                case 0:
                    offsets = jetStrikePattern0;
                    // Both offset tables hold five pairs, so animationStep becomes 4. Any other unit
                    // value leaves animationStep as it was.
                    animationStep = offsets.length - 1;
                    break;
                case 1:
                    offsets = jetStrikePattern1;
                    animationStep = offsets.length - 1;
                    break;
                default:
                    break;
                }
                // On selectedIndex 0 the sweep starts one tile left of the map. Otherwise it starts at the
                // right edge; a map 10 wide gives 320.
                aircraftX = BaseCanvas.selectedIndex == 0 ? -32 : mapColumns * 32;
                cursorVisible = false;
                savedCol = cursorCol;
                savedRow = cursorRow;
                super.state = 37;
                // Opcode 34 entries are 5 bytes long, while opcode 33 entries are 3.
                commandQueue.remove(scriptIndex - 5, 5);
                scriptIndex = commandQueue.size;
                break;
            }
            break;
        case 32:
            switch (scriptPhase) {
            case 0:
                resetAnimationCounters();
                savedOffsetX = cameraX;
                savedOffsetY = cameraY;
                commandQueue.remove(scriptIndex - 1, 1);
                // The camera offset is saved before entering state 30.
                super.state = 30;
                scriptIndex = commandQueue.size;
                skipKillReward = 1;
                break;
            }
            break;
        case 38:
            switch (scriptPhase) {
            case 0:
                panCameraToTile(strikeColOrDropRole, strikeRow);
                if (cursorScreenX + cameraX != cursorCol * 32 || cursorScreenY + cameraY != cursorRow * 32) {
                    scriptIndex = commandQueue.size;
                    break;
                }
                // This entry is consumed only once the view has reached (strikeColOrDropRole, strikeRow).
                commandQueue.remove(scriptIndex - 4, 4);
                scriptIndex -= 4;
                scriptIndex = commandQueue.size;
                skipKillReward = 1;
                attackIndex = unit;
                if (gameMode == 3) {
                    // The true flag is used only in gameMode 3.
                    computeBarrageCells(true, attackIndex);
                } else {
                    computeBarrageCells(false, attackIndex);
                }
                // Queues opcode 32, which on a later pass saves the camera offset and enters state
                // 30.
                commandQueue.add((byte) 32);
                break;
            }
            break;
        case 46:
            switch (scriptPhase) {
            case 0:
                commandQueue.remove(scriptIndex - 1, 1);
                scriptIndex = commandQueue.size;
                endTurn();
                break;
            }
            break;
        case 45:
            switch (scriptPhase) {
            case 2:
                timeLimitActive = true;
                // An index at or past the table's end keeps the previous limit, which is 500000
                // unless it was changed.
                if (unit < Unit.timeLimits.length) {
                    timeLimit = Unit.timeLimits[unit];
                }
                break;
            }
            break;
        case 44:
            switch (scriptPhase) {
            case 2:
                playerTurn = true;
                turnBannersDisabled = true;
                break;
            }
            break;
        case 47:
            switch (scriptPhase) {
            case 2:
                strikesAllowed = unit;
                break;
            }
            break;


        case 27:
            break;
        case 28:
            switch (scriptPhase) {
            case 0:
                // This case behaves the same as opcode 25.
                if (super.state == 2) {
                    commandQueue.remove(scriptIndex - 1, 1);
                    animationStartTick = super.tickCount;
                    super.state = 28;
                    scriptIndex = commandQueue.size;
                }
                break;
            }
            break;
        default:
            break;
        }
    }

    // Runs the script opcode at the read index. Mode 0 executes it, modes 1 and 2
    // only step over its operands. An executed opcode is removed from the queue together
    // with the "length" bytes in front of it; one that has to wait for the camera
    // moves the read index to the end of the queue.
    private void executeOpcode(byte scriptPhase, byte length)
    {
        // A break out of this label ends the method just like a return, since nothing follows the
        // switch.
        opcodes:
        switch (commandQueue.get(scriptIndex))
        {
            case 0:
                switch (scriptPhase)
                {
                    case 0:
                    {
                        // Operands are copied into locals before any remove, because removing
                        // shifts the bytes under the read index.
                        byte unitId = commandQueue.get(++scriptIndex);
                        byte col = commandQueue.get(++scriptIndex);
                        byte row = commandQueue.get(++scriptIndex);
                        scriptIndex++;
                        // The byte "length" places in front of the opcode is the first prefix byte
                        // of the entry. Prefixes 15, 16, 21 and 23 do not move the unit here.
                        // Instead the entry is dropped and appended again at the end of the queue
                        // as 14, turnNumber + 1, then opcode 0 with the same unit, col and row.
                        switch (commandQueue.get(scriptIndex - (length + 4)))
                        {
                            case 15:
                            case 16:
                            case 21:
                            case 23:
                                commandQueue.remove(scriptIndex - (length + 4), length + 4);
                                scriptIndex -= length + 4;
                                commandQueue.add((byte) 14);
                                commandQueue.add((byte) (turnNumber + 1));
                                commandQueue.add((byte) 0);
                                commandQueue.add(unitId);
                                commandQueue.add(col);
                                commandQueue.add(row);
                                break opcodes;
                            default:
                                // If the unit exists and is busy but not yet on (col, row),
                                // nothing happens. The entry stays queued and the read index is
                                // left just past it, so later entries are still read.
                                if (unitExists(unitId) && !isUnitAt(unitId, col, row) && !getUnit(unitId).busy)
                                {
                                    panCameraToTile(getUnit(unitId).col, getUnit(unitId).row);
                                    // Waiting for the camera: cursorScreenX + cameraX must equal cursorCol
                                    // * 32 and cursorScreenY + cameraY must equal cursorRow * 32. For
                                    // example, cursorCol 3 needs 96. Until then the entry stays
                                    // queued and the read index jumps to the end of the queue.
                                    if (cursorScreenX + cameraX != cursorCol * 32 || cursorScreenY + cameraY != cursorRow * 32)
                                    {
                                        // camera not on the unit yet
                                        scriptIndex = commandQueue.size;
                                        return;
                                    }
                                    walkingUnitId = unitId;
                                    // The entry is removed once the move starts, so a unit that
                                    // stops short of (col, row) is not sent again.
                                    moveUnit(unitId, col, row, true);
                                    commandQueue.remove(scriptIndex - (length + 4), length + 4);
                                    super.state = 31;
                                    scriptIndex = commandQueue.size;
                                }
                                else if (unitExists(unitId) && isUnitAt(unitId, col, row))
                                {
                                    // The unit is already on (col, row), so the entry is finished
                                    // and removed. The read index moves back to where the entry
                                    // began.
                                    commandQueue.remove(scriptIndex - (length + 4), length + 4);
                                    scriptIndex = scriptIndex - (length + 4);
                                }
                                if (!unitExists(unitId))
                                {
                                    // A missing unit drops the entry so the script does not stall
                                    // on it.
                                    commandQueue.remove(scriptIndex - (length + 4), length + 4);
                                    scriptIndex = scriptIndex - (length + 4);
                                    return;
                                }
                                return;
                        }
                    }
                    case 1:
                    case 2:
                        // Step sizes in modes 1 and 2 size the opcode byte plus its operands.
                        // They must match skipOpcode and the removal counts in scriptPhase 0.
                        scriptIndex += 4;
                        return;
                    default:
                        return;
                }
            case 1:
                switch (scriptPhase)
                {
                    case 0:
                    {
                        byte unitId = commandQueue.get(++scriptIndex);
                        byte col = commandQueue.get(++scriptIndex);
                        byte row = commandQueue.get(++scriptIndex);
                        byte patrolEndCol = commandQueue.get(++scriptIndex);
                        byte patrolEndRow = commandQueue.get(++scriptIndex);
                        scriptIndex++;
                        if (unitExists(unitId) && isUnitAt(unitId, col, row) && !getUnit(unitId).busy)
                        {
                            // The copy appended at the end carries only the opcode and its five
                            // operands, not the prefix bytes. Appending before removing keeps the
                            // copy intact, because the removed range lies wholly before the old
                            // end; the copy just shifts down by length + 6.
                            commandQueue.add((byte) 1);
                            commandQueue.add(unitId);
                            commandQueue.add(col);
                            commandQueue.add(row);
                            commandQueue.add(patrolEndCol);
                            commandQueue.add(patrolEndRow);
                            commandQueue.remove(scriptIndex - (length + 6), length + 6);
                            scriptIndex = scriptIndex - (length + 6);
                        }
                        // When the unit is missing, busy or not on (col, row), the entry stays
                        // queued and the read index is left past its six bytes.
                        return;
                    }
                    case 1:
                    case 2:
                        scriptIndex += 6;
                        return;
                    default:
                        return;
                }
            case 10:
                switch (scriptPhase)
                {
                    case 0:
                        int messageTextIndex;
                        // This reads the first prefix byte, since the read index still points at
                        // opcode 10. Prefixes 14, 15, 16, 21 and 23 pick the message state, and 16
                        // and 21 also set levelWon. Any other prefix returns and leaves the entry
                        // queued.
                        switch (commandQueue.get(scriptIndex - length))
                        {
                            case 14:
                                levelWon = false;
                                messageTextIndex = 36;
                                break;
                            case 15:
                                levelWon = false;
                                messageTextIndex = 31;
                                break;
                            case 16:
                                levelWon = true;
                                messageTextIndex = 35;
                                break;
                            case 21:
                                levelWon = true;
                                messageTextIndex = 35;
                                break;
                            case 23:
                                levelWon = false;
                                messageTextIndex = 34;
                                break;
                            default:
                                return;
                        }
                        endLevelWithText(messageTextIndex);
                        return;
                    case 1:
                    case 2:
                        scriptIndex += 1;
                        break;
                    default:
                        break;
                }
                break;
            case 11:
                switch (scriptPhase)
                {
                    case 0:
                    {
                        byte unitId = commandQueue.get(++scriptIndex);
                        scriptIndex++;
                        if (unitExists(unitId))
                        {
                            // Once the camera is on the unit, its pixel position becomes the
                            // target for state 43.
                            panCameraToTile(getUnit(unitId).col, getUnit(unitId).row);
                            if (cursorScreenX + cameraX == cursorCol * 32 && cursorScreenY + cameraY == cursorRow * 32)
                            {
                                targetX = getUnit(unitId).pixelX;
                                targetY = getUnit(unitId).pixelY;
                                super.state = 43;
                                commandQueue.remove(scriptIndex - (length + 2), length + 2);
                                scriptIndex -= length + 2;
                                scriptIndex = commandQueue.size;
                                return;
                            }
                            scriptIndex = commandQueue.size;
                            return;
                        }
                        // A missing unit drops the entry without waiting.
                        commandQueue.remove(scriptIndex - (length + 2), length + 2);
                        scriptIndex = scriptIndex - (length + 2);
                        return;
                    }
                    case 1:
                    case 2:
                        scriptIndex += 2;
                        return;
                    default:
                        return;
                }
            case 12:
                switch (scriptPhase)
                {
                    case 0:
                    {
                        byte dropType = commandQueue.get(++scriptIndex);
                        byte dropCol = commandQueue.get(++scriptIndex);
                        byte dropRow = commandQueue.get(++scriptIndex);
                        byte dropRole = commandQueue.get(++scriptIndex);
                        scriptIndex++;
                        // Re-queued at the end as opcode 5 with the current turnNumber in front of
                        // the four operands. It never waits for the camera.
                        commandQueue.add((byte) 5);
                        commandQueue.add(turnNumber);
                        commandQueue.add(dropType);
                        commandQueue.add(dropCol);
                        commandQueue.add(dropRow);
                        commandQueue.add(dropRole);
                        commandQueue.remove(scriptIndex - (length + 5), length + 5);
                        scriptIndex = scriptIndex - (length + 5);
                        return;
                    }
                    case 1:
                    case 2:
                        scriptIndex += 5;
                        return;
                    default:
                        return;
                }
            case 13: // open message box
                switch (scriptPhase)
                {
                    case 0:
                    {
                        byte labelIndex = commandQueue.get(++scriptIndex);
                        byte portrait = commandQueue.get(++scriptIndex);
                        scriptIndex++;
                        // Label numbers in the script are 1-based, so operand 1 selects levelDialogs[0].
                        // An operand of 0 is out of range.
                        currentLabel = levelDialogs[labelIndex - 1];
                        portraitOrStarsNeeded = portrait;
                        super.state = 4;
                        textScrollOffset = 0;
                        commandQueue.remove(scriptIndex - (length + 3), length + 3);
                        scriptIndex -= length + 3;
                        scriptIndex = commandQueue.size;
                        return;
                    }
                    case 1:
                    case 2:
                        scriptIndex += 3;
                        return;
                    default:
                        return;
                }
            case 17: // set a tile
                switch (scriptPhase)
                {
                    case 0:
                    {
                        byte x = commandQueue.get(++scriptIndex);
                        byte y = commandQueue.get(++scriptIndex);
                        byte value = commandQueue.get(++scriptIndex);
                        scriptIndex++;
                        // The first operand indexes the outer array, so tileTypes is addressed
                        // column first.
                        tileTypes[x][y] = value;
                        commandQueue.remove(scriptIndex - (length + 4), length + 4);
                        scriptIndex = scriptIndex - (length + 4);
                        return;
                    }
                    case 1:
                    case 2:
                        scriptIndex += 4;
                        // Skip size for opcode 17: the opcode byte plus x, y and value.
                        return;
                    default:
                        return;
                }
            case 18:
                switch (scriptPhase)
                {
                    case 0:
                    {
                        byte col = commandQueue.get(++scriptIndex);
                        byte row = commandQueue.get(++scriptIndex);
                        scriptIndex++;
                        // In gameMode 3 the camera is moved to (col, row) on either turn.
                        // Otherwise only on the player turn; on the enemy turn the entry stays
                        // with the read index past it.
                        if (gameMode == 3)
                        {
                            panCameraToTile(col, row);
                            if (cursorScreenX + cameraX == cursorCol * 32 && cursorScreenY + cameraY == cursorRow * 32)
                            {
                                commandQueue.remove(scriptIndex - (length + 3), length + 3);
                                scriptIndex = scriptIndex - (length + 3);
                                return;
                            }
                            scriptIndex = commandQueue.size;
                            return;
                        }
                        if (playerTurn)
                        {
                            panCameraToTile(col, row);
                            if (cursorScreenX + cameraX == cursorCol * 32 && cursorScreenY + cameraY == cursorRow * 32)
                            {
                                commandQueue.remove(scriptIndex - (length + 3), length + 3);
                                scriptIndex = scriptIndex - (length + 3);
                                return;
                            }
                            scriptIndex = commandQueue.size;
                            return;
                        }
                        return;
                    }
                    case 1:
                    case 2:
                        scriptIndex += 3;
                        return;
                    default:
                        return;
                }
            case 19:
                switch (scriptPhase)
                {
                    case 0:
                    {
                        byte unitId = commandQueue.get(++scriptIndex);
                        scriptIndex++;
                        // This opcode only acts on the player turn, and a missing unit drops the
                        // entry at once.
                        if (playerTurn)
                        {
                            if (unitExists(unitId))
                            {
                                panCameraToTile(getUnit(unitId).col, getUnit(unitId).row);
                                if (cursorScreenX + cameraX == cursorCol * 32 && cursorScreenY + cameraY == cursorRow * 32)
                                {
                                    commandQueue.remove(scriptIndex - (length + 2), length + 2);
                                    scriptIndex = scriptIndex - (length + 2);
                                    return;
                                }
                                scriptIndex = commandQueue.size;
                                return;
                            }
                            commandQueue.remove(scriptIndex - (length + 2), length + 2);
                            scriptIndex = scriptIndex - (length + 2);
                            return;
                        }
                        return;
                    }
                    case 1:
                    case 2:
                        scriptIndex += 2;
                        return;
                    default:
                        return;
                }
            case 24:
                switch (scriptPhase)
                {
                    case 0:
                    {
                        byte unitId = commandQueue.get(++scriptIndex);
                        byte value = commandQueue.get(++scriptIndex);
                        scriptIndex++;
                        if (unitExists(unitId))
                        {
                            // The entry is dropped only when the scriptActive flag actually changes. If
                            // the flag already has the requested value, or the value is neither 0
                            // nor 1, the entry stays and the read index is past it.
                            if (value == 1 && !getUnit(unitId).scriptActive)
                            {
                                getUnit(unitId).scriptActive = true;
                                commandQueue.remove(scriptIndex - (length + 3), length + 3);
                                scriptIndex -= length + 3;
                            }
                            if (value == 0 && getUnit(unitId).scriptActive)
                            {
                                getUnit(unitId).scriptActive = false;
                                commandQueue.remove(scriptIndex - (length + 3), length + 3);
                                scriptIndex -= length + 3;
                            }
                        }
                        if (!unitExists(unitId))
                        {
                            commandQueue.remove(scriptIndex - (length + 3), length + 3);
                            scriptIndex = scriptIndex - (length + 3);
                            return;
                        }
                        return;
                    }
                    case 1:
                    case 2:
                        scriptIndex += 3;
                        return;
                    default:
                        return;
                }
            case 26: // score bonus
                switch (scriptPhase)
                {
                    case 0:
                    {
                        byte index = commandQueue.get(++scriptIndex);
                        scriptIndex++;
                        // An index past the end of bonusFunds adds no score, but the entry is
                        // still removed below.
                        if (index < Unit.bonusFunds.length)
                        {
                            funds += Unit.bonusFunds[index];
                            // The floating text starts 160 pixels below the camera top. For
                            // example, cameraY 64 gives messageY and targetY 224.
                            messageY = cameraY + 160;
                            targetY = messageY;
                            message = "+ " + Integer.toString(Unit.bonusFunds[index]) + " "
                                    + super.texts[105];
                            super.state = 40;
                        }
                        commandQueue.remove(scriptIndex - (length + 2), length + 2);
                        scriptIndex = commandQueue.size;
                        return;
                    }
                    case 1:
                    case 2:
                        scriptIndex += 2;
                        return;
                    default:
                        return;
                }
            case 35:
                switch (scriptPhase)
                {
                    case 0:
                    {
                        byte value = commandQueue.get(++scriptIndex);
                        scriptIndex++;
                        // The value goes into mobileEnemyIds only on the enemy turn. On the player turn
                        // the entry waits with the read index past it.
                        if (!playerTurn)
                        {
                            mobileEnemyIds.add(value);
                            commandQueue.remove(scriptIndex - (length + 2), length + 2);
                            scriptIndex = scriptIndex - (length + 2);
                            return;
                        }
                        return;
                    }
                    case 1:
                    case 2:
                        scriptIndex += 2;
                        return;
                    default:
                        return;
                }
            case 37:
                switch (scriptPhase)
                {
                    case 0:
                    {
                        byte enabled = commandQueue.get(++scriptIndex);
                        byte particleCount = commandQueue.get(++scriptIndex);
                        scriptIndex++;
                        commandQueue.remove(scriptIndex - (length + 3), length + 3);
                        scriptIndex -= length + 3;
                        // The operands are already held in locals, so removing the entry first
                        // does not affect them. This opcode never waits.
                        weatherEnabled = enabled != 0;
                        weatherParticleCount = particleCount;
                        break opcodes;
                    }
                    case 1:
                    case 2:
                        scriptIndex += 3;
                        return;
                    default:
                        return;
                }
            case 38:
                switch (scriptPhase)
                {
                    case 0:
                    {
                        byte value = commandQueue.get(++scriptIndex);
                        byte col = commandQueue.get(++scriptIndex);
                        byte row = commandQueue.get(++scriptIndex);
                        scriptIndex++;
                        panCameraToTile(col, row);
                        if (cursorScreenX + cameraX == cursorCol * 32 && cursorScreenY + cameraY == cursorRow * 32)
                        {
                            commandQueue.remove(scriptIndex - (length + 4), length + 4);
                            scriptIndex -= length + 4;
                            scriptIndex = commandQueue.size;
                            skipKillReward = 1;
                            if (gameMode == 3)
                            {
                                computeBarrageCells(true, value);
                            }
                            else
                            {
                                computeBarrageCells(false, value);
                            }
                            // The read index was already set to the old size, so after this
                            // append it points at the new 32 byte.
                            commandQueue.add((byte) 32);
                            break opcodes;
                        }
                        scriptIndex = commandQueue.size;
                        return;
                    }
                    case 1:
                    case 2:
                        scriptIndex += 4;
                        return;
                    default:
                        return;
                }
            case 39:
                switch (scriptPhase)
                {
                    case 0:
                    {
                        byte value = commandQueue.get(++scriptIndex);
                        byte unitId = commandQueue.get(++scriptIndex);
                        scriptIndex++;
                        if (unitExists(unitId))
                        {
                            panCameraToTile(getUnit(unitId).col, getUnit(unitId).row);
                            if (cursorScreenX + cameraX == cursorCol * 32 && cursorScreenY + cameraY == cursorRow * 32)
                            {
                                commandQueue.remove(scriptIndex - (length + 3), length + 3);
                                scriptIndex -= length + 3;
                                savedOffsetX = cameraX;
                                savedOffsetY = cameraY;
                                // The animation starts from the cursor column in pixels. For
                                // example, column 4 gives 128.
                                aircraftX = cursorCol * 32;
                                BaseCanvas.selectedIndex = nextRandom(2);
                                // An selectedIndex of 0 starts aircraftY at the top edge; any other
                                // value starts it at the bottom edge, mapRows * 32. For
                                // example, 10 rows gives 320.
                                aircraftY = BaseCanvas.selectedIndex == 0 ? 0 : mapRows * 32;
                                strikeSide = value;
                                skipKillReward = strikeSide == 0 ? (byte) 0 : (byte) 1;
                                cursorVisible = false;
                                savedCol = cursorCol;
                                savedRow = cursorRow;
                                super.state = 38;
                                scriptIndex = commandQueue.size;
                                return;
                            }
                            scriptIndex = commandQueue.size;
                            return;
                        }
                        commandQueue.remove(scriptIndex - (length + 3), length + 3);
                        scriptIndex = scriptIndex - (length + 3);
                        return;
                    }
                    case 1:
                    case 2:
                        scriptIndex += 3;
                        return;
                    default:
                        return;
                }
            case 40:
                switch (scriptPhase)
                {
                    case 0:
                    {
                        byte value = commandQueue.get(++scriptIndex);
                        byte unitId = commandQueue.get(++scriptIndex);
                        scriptIndex++;
                        if (unitExists(unitId))
                        {
                            panCameraToTile(getUnit(unitId).col, getUnit(unitId).row);
                            if (cursorScreenX + cameraX == cursorCol * 32 && cursorScreenY + cameraY == cursorRow * 32)
                            {
                                commandQueue.remove(scriptIndex - (length + 3), length + 3);
                                scriptIndex -= length + 3;
                                scriptIndex = commandQueue.size;
                                attackIndex = nextRandom(2);
                                savedOffsetX = cameraX;
                                savedOffsetY = cameraY;
                                // Entry side 0 starts one tile left of column 0, at -32. Side 1
                                // starts just past the right edge, mapColumns * 32; for example, 12
                                // columns gives 384. Only side 1 resets animationStep, to the last
                                // pair (4) of the chosen table.
                                if (nextRandom(3) <= 1)
                                {
                                    BaseCanvas.selectedIndex = 0;
                                    aircraftX = -32;
                                }
                                else
                                {
                                    BaseCanvas.selectedIndex = 1;
                                    aircraftX = mapColumns * 32;
                                    byte[][] offsetTable;
                                    switch (attackIndex)
                                    {
                                        case 0:
                                            offsetTable = jetStrikePattern0;
                                            animationStep = offsetTable.length - 1;
                                            break;
                                        case 1:
                                            offsetTable = jetStrikePattern1;
                                            animationStep = offsetTable.length - 1;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                cursorVisible = false;
                                savedCol = cursorCol;
                                savedRow = cursorRow;
                                strikeSide = value;
                                skipKillReward = strikeSide == 0 ? (byte) 0 : (byte) 1;
                                super.state = 37;
                                break opcodes;
                            }
                            scriptIndex = commandQueue.size;
                            return;
                        }
                        commandQueue.remove(scriptIndex - (length + 3), length + 3);
                        scriptIndex = scriptIndex - (length + 3);
                        return;
                    }
                    case 1:
                    case 2:
                        scriptIndex += 3;
                        return;
                    default:
                        return;
                }
            case 41:
                switch (scriptPhase)
                {
                    case 0:
                    {
                        byte value = commandQueue.get(++scriptIndex);
                        byte col = commandQueue.get(++scriptIndex);
                        byte row = commandQueue.get(++scriptIndex);
                        scriptIndex++;
                        panCameraToTile(col, row);
                        if (cursorScreenX + cameraX == cursorCol * 32 && cursorScreenY + cameraY == cursorRow * 32)
                        {
                            commandQueue.remove(scriptIndex - (length + 4), length + 4);
                            scriptIndex -= length + 4;
                            scriptIndex = commandQueue.size;
                            attackIndex = nextRandom(2);
                            savedOffsetX = cameraX;
                            savedOffsetY = cameraY;
                            // Same entry setup as opcode 40, but aimed at a fixed tile instead of
                            // a unit.
                            if (nextRandom(3) <= 1)
                            {
                                BaseCanvas.selectedIndex = 0;
                                aircraftX = -32;
                            }
                            else
                            {
                                BaseCanvas.selectedIndex = 1;
                                aircraftX = mapColumns * 32;
                                byte[][] offsetTable;
                                switch (attackIndex)
                                {
                                    case 0:
                                        offsetTable = jetStrikePattern0;
                                        animationStep = offsetTable.length - 1;
                                        break;
                                    case 1:
                                        offsetTable = jetStrikePattern1;
                                        animationStep = offsetTable.length - 1;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            cursorVisible = false;
                            savedCol = cursorCol;
                            savedRow = cursorRow;
                            strikeSide = value;
                            skipKillReward = strikeSide == 0 ? (byte) 0 : (byte) 1;
                            super.state = 37;
                            break opcodes;
                        }
                        scriptIndex = commandQueue.size;
                        return;
                    }
                    case 1:
                    case 2:
                        scriptIndex += 4;
                        return;
                    default:
                        return;
                }
            case 42:
                switch (scriptPhase)
                {
                    case 0:
                    {
                        byte col = commandQueue.get(++scriptIndex);
                        byte row = commandQueue.get(++scriptIndex);
                        scriptIndex++;
                        if (playerTurn)
                        {
                            panCameraToTile(col, row);
                            if (cursorScreenX + cameraX == cursorCol * 32 && cursorScreenY + cameraY == cursorRow * 32)
                            {
                                // Tile to pixels: col 3, row 5 gives 96, 160.
                                targetX = col * 32;
                                targetY = row * 32;
                                super.state = 43;
                                commandQueue.remove(scriptIndex - (length + 3), length + 3);
                                scriptIndex = commandQueue.size;
                                return;
                            }
                            scriptIndex = commandQueue.size;
                            return;
                        }
                        return;
                    }
                    case 1:
                    case 2:
                        scriptIndex += 3;
                        return;
                    default:
                        return;
                }
            case 43:
                switch (scriptPhase)
                {
                    case 0:
                        scriptIndex++;
                        // On the enemy turn the entry stays queued with the read index just past
                        // the opcode byte.
                        if (playerTurn)
                        {
                            commandQueue.remove(scriptIndex - (length + 1), length + 1);
                            scriptIndex -= length + 1;
                            scriptIndex = commandQueue.size;
                            endTurn();
                            break opcodes;
                        }
                        return;
                    case 1:
                    case 2:
                        scriptIndex += 1;
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    // Advances the read index past the current opcode and its operands.
    private void skipOpcode()
    {
        switch (commandQueue.get(scriptIndex))
        {
            default:
                return;
            case 0:
            case 17:
            case 38:
            case 41:
                scriptIndex += 4;
                break;
            case 1:
                scriptIndex += 6;
                break;
            case 10:
            case 43:
                scriptIndex += 1;
                break;
            case 11:
            case 19:
            case 26:
            case 35:
                scriptIndex += 2;
                break;
            case 12:
                scriptIndex += 5;
                break;
            case 13:
            case 18:
            case 24:
            case 37:
            case 39:
            case 40:
            case 42:
                scriptIndex += 3;
                break;
        }
    }

    private void runScript(byte scriptPhase) {
        scriptIndex = 0;
        try {
            // The full set of end checks runs only in gameMode 1 or lower, and only after a
            // phase-2 pass has set setupPassDone. Other modes only check whether either side still
            // has units.
            if (setupPassDone && gameMode <= 1) {
                // The checks below are not exclusive, and more than one event can fire in one
                // pass. levelWon keeps the value from the last check that set it. For example, a
                // timeout followed by no enemies left leaves levelWon true.
                mapHasLandingZone = hasLandingZone();
                if (!playerHasUnits()) {
                    endLevelWithText(29);
                }
                if (allObjectiveUnitsDestroyed() && allProtectedUnitsAlive()) {
                    levelWon = true;
                    endLevelWithText(33);
                }
                // This uses integer division, so the check is true once timeLimit drops under
                // 22 (21 / 22 is 0). The starting value 500000 gives 22727.
                if (timeLimitActive && timeLimit / 22 <= 0) {
                    levelWon = false;
                    endLevelWithText(36);
                }
                // 127 is the largest value a byte can hold, so this is the last turn turnNumber
                // can represent, and reaching it counts as a loss.
                if (turnNumber >= 127) {
                    levelWon = false;
                    endLevelWithText(36);
                }
                if (!allProtectedUnitsAlive()) {
                    endLevelWithText(31);
                }
                if (!enemyHasUnits()) {
                    levelWon = true;
                    endLevelWithText(32);
                }
            } else if (setupPassDone) {
                if (!playerHasUnits()) {
                    endLevelWithText(29);
                }
                if (!enemyHasUnits()) {
                    levelWon = true;
                    endLevelWithText(32);
                }
            }
            // Each command is an opcode followed by its arguments; after reading, the index points at the next opcode.
            while (scriptIndex < commandQueue.size && !levelEnded) {
                switch (commandQueue.get(scriptIndex)) {
                    case 1:
                        {
                            byte unitId = commandQueue.get(++scriptIndex);
                            byte startCol = commandQueue.get(++scriptIndex);
                            byte startRow = commandQueue.get(++scriptIndex);
                            byte endCol = commandQueue.get(++scriptIndex);
                            byte endRow = commandQueue.get(++scriptIndex);
                            scriptIndex++;
                            processCommand(scriptPhase, (byte) 1, unitId, (byte) 0, startCol, startRow, endCol, endRow, (byte) 0, (byte) 0, (byte) 0);
                            continue;
                        }
                    case 2:
                        {
                            byte unitId = commandQueue.get(++scriptIndex);
                            scriptIndex++;
                            processCommand(scriptPhase, (byte) 2, unitId, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                                    (byte) 0);
                            continue;
                        }
                    case 4:
                        {
                            byte startTurn = commandQueue.get(++scriptIndex);
                            byte labelNumber = commandQueue.get(++scriptIndex);
                            byte portrait = commandQueue.get(++scriptIndex);
                            scriptIndex++;
                            // Script order differs from parameter order because processCommand's
                            // slots are shared by all opcodes. Here the first commandQueue byte goes to
                            // the ninth slot.
                            processCommand(scriptPhase, (byte) 4, (byte) 0, (byte) 0, labelNumber, portrait, (byte) 0, (byte) 0, startTurn, (byte) 0, (byte) 0);
                            continue;
                        }
                    case 5:
                        {
                            byte startTurn = commandQueue.get(++scriptIndex);
                            byte dropType = commandQueue.get(++scriptIndex);
                            byte dropCol = commandQueue.get(++scriptIndex);
                            byte dropRow = commandQueue.get(++scriptIndex);
                            byte dropRole = commandQueue.get(++scriptIndex);
                            scriptIndex++;
                            // The five bytes are spread over slots one, five, six, nine and ten;
                            // the first commandQueue byte goes to slot nine.
                            processCommand(scriptPhase, (byte) 5, dropType, (byte) 0, (byte) 0, (byte) 0, dropCol, dropRow, startTurn, dropRole, (byte) 0);
                            continue;
                        }
                    case 6:
                        {
                            byte unitId = commandQueue.get(++scriptIndex);
                            scriptIndex++;
                            processCommand(scriptPhase, (byte) 6, unitId, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                                    (byte) 0);
                            continue;
                        }
                    case 7:
                        {
                            byte attackerId = commandQueue.get(++scriptIndex);
                            byte targetId = commandQueue.get(++scriptIndex);
                            scriptIndex++;
                            processCommand(scriptPhase, (byte) 7, attackerId, targetId, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                                    (byte) 0);
                            continue;
                        }
                    case 14:
                        {
                            byte startTurn = commandQueue.get(++scriptIndex);
                            scriptIndex++;
                            if (turnNumber >= startTurn) {
                                // For a condition opcode, the count given to executeOpcode equals
                                // this command's length in bytes: 2 here, 6 for opcode 16, and 5
                                // for opcodes 21 and 23. If the test fails, control breaks out to
                                // skipOpcode below.
                                executeOpcode(scriptPhase, (byte) 2);
                                continue;
                            }
                            break;
                        }
                    case 15:
                        {
                            byte unitId = commandQueue.get(++scriptIndex);
                            scriptIndex++;
                            if (!unitExists(unitId)) {
                                executeOpcode(scriptPhase, (byte) 2);
                                continue;
                            }
                            break;
                        }
                    case 16:
                        {
                            byte unitId = commandQueue.get(++scriptIndex);
                            byte x1 = commandQueue.get(++scriptIndex);
                            byte y1 = commandQueue.get(++scriptIndex);
                            byte x2 = commandQueue.get(++scriptIndex);
                            byte y2 = commandQueue.get(++scriptIndex);
                            scriptIndex++;
                            if (unitExists(unitId) && isUnitInArea(unitId, x1, y1, x2, y2)) {
                                // 6 is the opcode plus its five arguments.
                                executeOpcode(scriptPhase, (byte) 6);
                                continue;
                            }
                            break;
                        }
                    case 21:
                        {
                            byte x1 = commandQueue.get(++scriptIndex);
                            byte y1 = commandQueue.get(++scriptIndex);
                            byte x2 = commandQueue.get(++scriptIndex);
                            byte y2 = commandQueue.get(++scriptIndex);
                            scriptIndex++;
                            if (hasPlayerUnitInArea(x1, y1, x2, y2)) {
                                executeOpcode(scriptPhase, (byte) 5);
                                continue;
                            }
                            break;
                        }
                    case 23:
                        {
                            byte x1 = commandQueue.get(++scriptIndex);
                            byte y1 = commandQueue.get(++scriptIndex);
                            byte x2 = commandQueue.get(++scriptIndex);
                            byte y2 = commandQueue.get(++scriptIndex);
                            scriptIndex++;
                            if (hasAiUnitInArea(x1, y1, x2, y2)) {
                                executeOpcode(scriptPhase, (byte) 5);
                                continue;
                            }
                            break;
                        }
                    case 24:
                        {
                            byte unitId = commandQueue.get(++scriptIndex);
                            byte activeFlag = commandQueue.get(++scriptIndex);
                            scriptIndex++;
                            processCommand(scriptPhase, (byte) 24, unitId, (byte) 0, (byte) 0, (byte) 0, activeFlag, (byte) 0, (byte) 0, (byte) 0,
                                    (byte) 0);
                            continue;
                        }
                    case 25:
                        scriptIndex++;
                        processCommand(scriptPhase, (byte) 25, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                                (byte) 0);
                        continue;
                    case 27:
                        {
                            byte unusedOperand = commandQueue.get(++scriptIndex);
                            scriptIndex++;
                            processCommand(scriptPhase, (byte) 27, unusedOperand, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                                    (byte) 0);
                            continue;
                        }
                    case 28:
                        scriptIndex++;
                        processCommand(scriptPhase, (byte) 28, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                                (byte) 0);
                        continue;
                    case 29:
                        {
                            byte fogFlag = commandQueue.get(++scriptIndex);
                            scriptIndex++;
                            // one-shot command: drop it from the commandQueue before running it
                            commandQueue.remove(scriptIndex - 2, 2);
                            // The two removed bytes were this command, so the next command slid
                            // down into their place. Stepping back two leaves scriptIndex on that
                            // command; without it the next command would be skipped.
                            scriptIndex -= 2;
                            processCommand(scriptPhase, (byte) 29, fogFlag, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                                    (byte) 0);
                            continue;
                        }
                    case 30:
                        {
                            byte healerId = commandQueue.get(++scriptIndex);
                            byte targetId = commandQueue.get(++scriptIndex);
                            scriptIndex++;
                            processCommand(scriptPhase, (byte) 30, healerId, targetId, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                                    (byte) 0);
                            continue;
                        }
                    case 31:
                        {
                            byte repairerId = commandQueue.get(++scriptIndex);
                            byte targetId = commandQueue.get(++scriptIndex);
                            scriptIndex++;
                            processCommand(scriptPhase, (byte) 31, repairerId, targetId, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                                    (byte) 0);
                            continue;
                        }
                    case 32:
                        scriptIndex++;
                        processCommand(scriptPhase, (byte) 32, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                                (byte) 0);
                        continue;
                    case 33:
                        {
                            byte col = commandQueue.get(++scriptIndex);
                            byte row = commandQueue.get(++scriptIndex);
                            scriptIndex++;
                            processCommand(scriptPhase, (byte) 33, (byte) 0, (byte) 0, (byte) 0, (byte) 0, col, row, (byte) 0, (byte) 0,
                                    (byte) 0);
                            continue;
                        }
                    case 34:
                        {
                            byte entrySide = commandQueue.get(++scriptIndex);
                            byte pattern = commandQueue.get(++scriptIndex);
                            byte col = commandQueue.get(++scriptIndex);
                            byte row = commandQueue.get(++scriptIndex);
                            scriptIndex++;
                            // The first two commandQueue bytes go to the third and first slots, in that
                            // order.
                            processCommand(scriptPhase, (byte) 34, pattern, (byte) 0, entrySide, (byte) 0, col, row, (byte) 0, (byte) 0, (byte) 0);
                            continue;
                        }
                    case 35:
                        {
                            byte unitId = commandQueue.get(++scriptIndex);
                            scriptIndex++;
                            processCommand(scriptPhase, (byte) 35, unitId, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                                    (byte) 0);
                            continue;
                        }
                    case 36:
                        scriptIndex++;
                        processCommand(scriptPhase, (byte) 36, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                                (byte) 0);
                        continue;
                    case 38:
                        {
                            byte pattern = commandQueue.get(++scriptIndex);
                            byte col = commandQueue.get(++scriptIndex);
                            byte row = commandQueue.get(++scriptIndex);
                            scriptIndex++;
                            processCommand(scriptPhase, (byte) 38, pattern, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, col, row);
                            continue;
                        }
                    case 44:
                        scriptIndex++;
                        processCommand(scriptPhase, (byte) 44, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                                (byte) 0);
                        continue;
                    case 45:
                        {
                            byte timeLimitIndex = commandQueue.get(++scriptIndex);
                            scriptIndex++;
                            // one-shot command: drop it from the commandQueue before running it
                            commandQueue.remove(scriptIndex - 2, 2);
                            // This is the same step-back as for opcode 29, so the command that
                            // moved into the removed bytes is still read.
                            scriptIndex -= 2;
                            processCommand(scriptPhase, (byte) 45, timeLimitIndex, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                                    (byte) 0);
                            continue;
                        }
                    case 46:
                        scriptIndex++;
                        processCommand(scriptPhase, (byte) 46, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                                (byte) 0);
                        continue;
                    case 47:
                        {
                            byte strikesAllowed = commandQueue.get(++scriptIndex);
                            scriptIndex++;
                            processCommand(scriptPhase, (byte) 47, strikesAllowed, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                                    (byte) 0);
                            continue;
                        }
                    default:
                        scriptIndex++;
                        continue;
                }
                // Only a condition opcode whose test failed reaches this line. Every other case
                // continues the loop.
                skipOpcode();
            }
            // queueOpponentTurn runs only at the end of a phase-1 pass, and never while turnNumber is
            // 0 or 1.
            if (turnNumber > 1 && scriptPhase == 1) {
                queueOpponentTurn();
            }
            if (scriptPhase == 2) {
                // Because setupPassDone is set only at the end, the end-condition checks start from
                // the next pass, not this one.
                setupPassDone = true;
            }
            if (shouldAutoEnd()) {
                // returnStates[27] holds the state to return to when state 27 is left.
                BaseCanvas.returnStates[27] = super.state;
                super.state = 27;
            }
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    /**
     * Types 1–16 are ground units, 18–29 are vehicles and 30–36 are buildings. Type 17, whose
     * destruction calls destroyTile, belongs to none of these groups.
     */
    private boolean isGroundUnit(byte unitId) {
        return inRange(getUnit(unitId).type, 1, 16);
    }

    private boolean isVehicle(byte unitId) {
        return inRange(getUnit(unitId).type, 18, 29);
    }

    private boolean isAircraft(byte unitId) {
        return inRange(getUnit(unitId).type, 30, 36);
    }

    /**
     * Types outside 1–32, including the building types 33–36, return null. Types 16 and 17 map to
     * text indices 17 and 16 respectively.
     */
    private String getTypeName(byte type) {
        int index;
        switch (type) {
            case 1:
            case 2:
            case 13:
                index = 106;
                break;
            case 3:
            case 4:
            case 14:
                index = 107;
                break;
            case 5:
            case 6:
            case 15:
                index = 108;
                break;
            case 7:
            case 8:
            case 9:
                index = 109;
                break;
            case 10:
            case 11:
            case 12:
                index = 110;
                break;
            case 16:
                index = 17;
                break;
            case 17:
                index = 16;
                break;
            case 18:
            case 19:
            case 20:
                index = 111;
                break;
            case 21:
            case 22:
            case 23:
                index = 112;
                break;
            case 24:
            case 25:
            case 26:
                index = 113;
                break;
            case 27:
            case 28:
            case 29:
                index = 114;
                break;
            case 30:
            case 31:
            case 32:
                index = 115;
                break;
            default:
                return null;
        }
        return super.texts[index];
    }

    /**
     * An attack takes effect only if the target lies within the attacker's attackRange diamond, the
     * attacker is not type 16 and has not acted. One strike per call: it sets state 7 and returns.
     * Otherwise nothing changes.
     */
    private void attack(byte attacker, byte target) {
        if (unitExists(attacker) && unitExists(target)) {
            byte attackerCol = getUnit(attacker).col;
            byte attackerRow = getUnit(attacker).row;
            byte targetCol = getUnit(target).col;
            byte targetRow = getUnit(target).row;
            int passedCenter = 0;
            byte attackRange = getUnit(attacker).attackRange;
            int halfWidth = 0;
            byte row;
            // scan a diamond of the attacker's attackRange: widen up to its row, then narrow again
            for (int rowIndex = attackerRow - attackRange; (row = (byte) rowIndex) <= (byte) (attackerRow + attackRange); rowIndex = row + 1) {
                byte col;
                for (int colIndex = attackerCol - halfWidth; (col = (byte) colIndex) <= (byte) (attackerCol + halfWidth); colIndex = col + 1) {
                    if (col < mapColumns && col >= 0 && row < mapRows && row >= 0 && unitExists(unitIds[col][row])) {
                        // passedCenter turns on only when an existing unit is found on the
                        // attacker's row inside the map. If unitIds holds the attacker's own id
                        // at its cell, that cell always supplies it. Without it, halfWidth would
                        // keep growing after the centre row.
                        if (row == attackerRow) {
                            passedCenter = 1;
                        }
                        if (targetCol == col && targetRow == row && getUnit(attacker).type != 16 && !getUnit(attacker).hasAttacked) {
                            faceTowards(attacker, getUnit(target).col, getUnit(target).row);
                            attackerType = getUnit(attacker).type;
                            actingUnitId = attacker;
                            defenderType = getUnit(target).type;
                            targetUnitId = target;
                            String text;
                            // Terrain 48 or 49 under a target that is not a building blocks the
                            // damage. The effect still plays with empty text, and the attacker
                            // still counts as having acted.
                            if (tileTypes[targetCol][targetRow] != 48 && tileTypes[targetCol][targetRow] != 49 || isAircraft(target)) {
                                // Ground types take attackVsUnits; every other type takes
                                // attackVsOthers.
                                if (inRange(defenderType, 1, 16)) {
                                    getUnit(target).damage(getUnit(attacker).attackVsUnits);
                                    text = new StringBuffer().append("-").append(Integer.toString(getUnit(attacker).attackVsUnits)).toString();
                                } else {
                                    getUnit(target).damage(getUnit(attacker).attackVsOthers);
                                    text = new StringBuffer().append("-").append(Integer.toString(getUnit(attacker).attackVsOthers)).toString();
                                }
                            } else {
                                text = "";
                            }
                            message = text;
                            // The effect starts at target column × 32 (column 3 gives 96), with y
                            // fixed at 160.
                            messageX = targetCol * 32;
                            messageY = 160;
                            targetX = messageX;
                            targetY = messageY;
                            projectileInFlight = true;
                            startEffect();
                            getUnit(attacker).setActed(true);
                            effectStartTick = super.tickCount;
                            super.state = 7;
                            return;
                        }
                    }
                }
                if (passedCenter == 0) {
                    halfWidth++;
                } else {
                    halfWidth--;
                }
            }
        }
    }

    private void destroyUnit(byte unitId) {
        if (unitExists(unitId)) {
            byte type = getUnit(unitId).type;
            switch (gameMode) {
                case -4:
                case -3:
                case -2:
                case -1:
                case 0:
                case 1:
                    // A reward is paid only for aiControlled units. A nonzero skipKillReward suppresses one
                    // reward, and the next line clears it on every destruction, whether or not a
                    // reward was due.
                    if (getUnit(unitId).aiControlled && skipKillReward == 0) {
                        funds += Unit.pricesAndRewards[type][1];
                        message = new StringBuffer().append("+").append(Unit.pricesAndRewards[type][1]).append(super.texts[105]).toString();
                    }
                    skipKillReward = 0;
                    // In mode -4, every destroyed unit counts down enemyForces or
                    // playerForces, whether or not it is an aiControlled.
                    if (gameMode == -4) {
                        if (isEnemyUnitType(type)) {
                            enemyForces--;
                            break;
                        }
                        playerForces--;
                    }
                    break;
                case 2:
                    // Mode 2 credits the aiControlled's reward to whichever player's turn it is.
                    if (getUnit(unitId).aiControlled) {
                        if (playerTurn) {
                            playerOneFunds += Unit.pricesAndRewards[type][1];
                        } else {
                            playerTwoFunds += Unit.pricesAndRewards[type][1];
                        }
                        message = new StringBuffer().append("+").append(Unit.pricesAndRewards[type][1]).append(super.texts[105]).toString();
                    }
                    break;
                default:
                    break;
            }
            if (type == 17) {
                destroyTile(getUnit(unitId).col, getUnit(unitId).row);
            }
            for (int index = 0; index < mustDestroyIds.size; index++) {
                if (mustDestroyIds.get(index) == unitId) {
                    mustDestroyIds.remove(index, 1);
                }
            }
            // These writes, like destroyTile above, read the unit's col and row, so they must
            // run before the unit's slot is nulled on the next line. 127 is the value a vacated
            // cell holds in both grids.
            unitTypes[getUnit(unitId).col][getUnit(unitId).row] = 127;
            unitIds[getUnit(unitId).col][getUnit(unitId).row] = 127;
            units[indexOfUnit(unitId)] = null;
            if (vibrationEnabled) {
                SoundPlayer.vibrate(500);
            }
        }
    }

    /**
     * The index is a byte, so after 127 it wraps to -128. units must therefore have no more than
     * 128 slots.
     */
    private boolean unitExists(byte unitId) {
        byte index = 0;
        while (true) {
            if (units == null || index >= units.length) {
                return false;
            }
            if (units[index] != null && units[index].id == unitId) {
                return true;
            }
            index++;
        }
    }

    private void faceTowards(byte unitId, byte col, byte row) {
        byte unitCol = getUnit(unitId).col;
        byte unitRow = getUnit(unitId).row;
        Unit unit;
        byte direction;
        // Facing depends on where the target lies. A greater row gives 2 and a smaller row gives
        // 0. On the same row, a greater column gives 1 and a smaller column gives 3. This first
        // test catches the greater-row cases with the same or greater column; the greater-row,
        // smaller-column case reaches direction 2 further down.
        if ((unitCol != col || unitRow >= row) && (unitCol >= col || unitRow >= row)) {
            if (unitCol < col && unitRow == row) {
                unit = getUnit(unitId);
                direction = 1;
            } else if (unitCol < col && unitRow > row) {
                unit = getUnit(unitId);
                direction = 0;
            } else if (unitCol == col && unitRow > row) {
                unit = getUnit(unitId);
                direction = 0;
            } else if (unitCol > col && unitRow > row) {
                unit = getUnit(unitId);
                direction = 0;
            } else if (unitCol > col && unitRow == row) {
                unit = getUnit(unitId);
                direction = 3;
            } else if (unitCol > col && unitRow > row) {
                unit = getUnit(unitId);
                direction = 0;
            } else {
                // Only the unit's own cell returns here, and direction is left unchanged.
                if (unitCol <= col || unitRow >= row) {
                    return;
                }
                unit = getUnit(unitId);
                direction = 2;
            }
        } else {
            unit = getUnit(unitId);
            direction = 2;
        }
        unit.direction = direction;
    }

    /**
     * Healing requires that the healer has not acted and that the target is a damaged type 1–16.
     * Unlike repairUnit, no adjacency check is made. The heal is half the base amount:
     * stats[type][3], or for type 13 above level 1, upgradeTable row 0 at level 2 and row 1
     * above that.
     */
    private void healUnit(byte healer, byte target) {
        if (unitExists(healer) && unitExists(target) && !getUnit(healer).hasAttacked && getUnit(target).type >= 1 && getUnit(target).type <= 16 && getUnit(target).isDamaged()) {
            byte type = getUnit(target).type;
            faceTowards(healer, getUnit(target).col, getUnit(target).row);
            StringBuffer buffer;
            byte amount;
            if (getUnit(target).type == 13 && getUnit(target).rank > 1) {
                byte levelAmount = 0;
                // Given the check above, only type 13 reaches this switch.
                switch (getUnit(target).type) {
                    case 13:
                        {
                            byte[][] table;
                            int tableRow;
                            if (getUnit(target).rank == 2) {
                                table = Unit.upgradeTable;
                                tableRow = 0;
                            } else {
                                table = Unit.upgradeTable;
                                tableRow = 1;
                            }
                            levelAmount = table[tableRow][2];
                            break;
                        }
                    default:
                        break;
                }
                getUnit(target).heal((byte) (levelAmount / 2));
                buffer = new StringBuffer().append("+");
                amount = levelAmount;
            } else {
                getUnit(target).heal((byte) (Unit.stats[type][3] / 2));
                buffer = new StringBuffer().append("+");
                amount = Unit.stats[type][3];
            }
            // The number shown is the same halved amount passed to heal, truncated. A base of 25
            // heals 12 and shows "+12".
            message = buffer.append(Integer.toString((byte) (amount / 2))).toString();
            getUnit(healer).setActed(true);
            messageY = 160;
            actingUnitId = healer;
            attackerType = getUnit(healer).type;
            targetUnitId = target;
            defenderType = getUnit(target).type;
            animationStartTick = super.tickCount;
            super.state = 42;
        }
    }

    /**
     * Repair requires an adjacent, damaged target of type 18–36 and a repairer that has not acted.
     * Types 20 and 29 above level 1 take their base from upgradeTable: rows 4 and 5 for type 20,
     * rows 2 and 3 for type 29, by level 2 or higher.
     */
    private void repairUnit(byte repairer, byte target) {
        if (unitExists(repairer) && unitExists(target) && !getUnit(repairer).hasAttacked && getUnit(target).isDamaged() && getUnit(target).type >= 18 && getUnit(target).type <= 36 && hasTargetInRange(repairer, target)) {
            byte type = getUnit(target).type;
            faceTowards(repairer, getUnit(target).col, getUnit(target).row);
            StringBuffer buffer;
            byte amount;
            if (getUnit(target).type != 20 && getUnit(target).type != 29 || getUnit(target).rank <= 1) {
                getUnit(target).heal((byte) (Unit.stats[type][3] / 2));
                buffer = new StringBuffer().append("+");
                amount = Unit.stats[type][3];
            } else {
                byte levelAmount = 0;
                switch (getUnit(target).type) {
                    case 20:
                        {
                            byte[][] table;
                            int tableRow;
                            if (getUnit(target).rank == 2) {
                                table = Unit.upgradeTable;
                                tableRow = 4;
                            } else {
                                table = Unit.upgradeTable;
                                tableRow = 5;
                            }
                            levelAmount = table[tableRow][2];
                            break;
                        }
                    case 29:
                        {
                            byte[][] table;
                            int tableRow;
                            if (getUnit(target).rank == 2) {
                                table = Unit.upgradeTable;
                                tableRow = 2;
                            } else {
                                table = Unit.upgradeTable;
                                tableRow = 3;
                            }
                            levelAmount = table[tableRow][2];
                            break;
                        }
                    default:
                        break;
                }
                getUnit(target).heal((byte) (levelAmount / 2));
                buffer = new StringBuffer().append("+");
                amount = levelAmount;
            }
            // This is the same halving as in healUnit; a base of 30 repairs 15 and shows "+15".
            message = buffer.append(Integer.toString((byte) (amount / 2))).toString();
            getUnit(repairer).setActed(true);
            messageY = 160;
            actingUnitId = repairer;
            attackerType = getUnit(repairer).type;
            targetUnitId = target;
            defenderType = getUnit(target).type;
            animationStartTick = super.tickCount;
            super.state = 42;
        }
    }

    /**
     * Each aiControlled gets a two-byte opcode-6 command holding its id, the layout case 6 reads, in
     * units-array order. The run loop rereads commandQueue.size, so commands appended during a pass are
     * still reached in that pass.
     */
    private void queueEnemiesAsObjectives() {
        for (int index = 0; index < units.length; index++) {
            if (units[index] != null && units[index].aiControlled) {
                commandQueue.add((byte) 6);
                commandQueue.add(units[index].id);
            }
        }
    }

    private void queueEnemiesFreeToMove() {
        for (int index = 0; index < units.length; index++) {
            if (units[index] != null && units[index].aiControlled) {
                // Each aiControlled unit adds a two-byte pair, 35 then its id, in array order.
                commandQueue.add((byte) 35);
                commandQueue.add(units[index].id);
            }
        }
    }

    private boolean isObjectiveUnit(byte unitId) {
        // This matches any byte in mustDestroyIds equal to unitId, wherever it sits.
        for (int index = 0; index < mustDestroyIds.size; index++) {
            if (mustDestroyIds.get(index) == unitId) {
                return true;
            }
        }
        return false;
    }

    private static int countTotalStars() {
        int sum = 0;
        // bestStars bytes are signed, so negative entries lower the sum.
        for (int index = 0; index < bestStars.length; index++) {
            sum += bestStars[index];
        }
        return sum;
    }

    // Keeps the given tile or takes the first neighbouring tile that suits the unit's type.
    private byte[] findFreeCell(byte unitType, byte col, byte row) {
        int newRow;
        int newCol;
        // Unit types 1 to 16 use the infantry check, 18 to 28 the land check and 30 to 32 the
        // plain free check. Any other type returns the tile unchanged.
        if (inRange(unitType, 1, 16)) {
            if (!isTileFreeForInfantry(col, row)) {
                // The neighbours are tried in a fixed order: up-left, up, up-right, left, right,
                // down-left, then down and finally down-right. If none fits, the original tile is
                // returned even though it is occupied.
                if (isTileFreeForInfantry((byte) (col - 1), (byte) (row - 1))) {
                    col--;
                    newRow = row - 1;
                    row = (byte) newRow;
                } else if (isTileFreeForInfantry(col, (byte) (row - 1))) {
                    newRow = row - 1;
                    row = (byte) newRow;
                } else if (isTileFreeForInfantry((byte) (col + 1), (byte) (row - 1))) {
                    col++;
                    newRow = row - 1;
                    row = (byte) newRow;
                } else if (isTileFreeForInfantry((byte) (col - 1), row)) {
                    col--;
                } else if (isTileFreeForInfantry((byte) (col + 1), row)) {
                    col++;
                } else if (isTileFreeForInfantry((byte) (col - 1), (byte) (row + 1))) {
                    newCol = col - 1;
                    col = (byte) newCol;
                    newRow = row + 1;
                    row = (byte) newRow;
                } else if (!isTileFreeForInfantry(col, (byte) (row + 1))) {
                    if (isTileFreeForInfantry((byte) (col + 1), (byte) (row + 1))) {
                        newCol = col + 1;
                        col = (byte) newCol;
                        newRow = row + 1;
                        row = (byte) newRow;
                    }
                } else {
                    newRow = row + 1;
                    row = (byte) newRow;
                }
            }
        } else if (inRange(unitType, 18, 28)) {
            if (!isLandTileFree(col, row)) {
                if (isLandTileFree((byte) (col - 1), (byte) (row - 1))) {
                    col--;
                    newRow = row - 1;
                    row = (byte) newRow;
                } else if (isLandTileFree(col, (byte) (row - 1))) {
                    newRow = row - 1;
                    row = (byte) newRow;
                } else if (isLandTileFree((byte) (col + 1), (byte) (row - 1))) {
                    col++;
                    newRow = row - 1;
                    row = (byte) newRow;
                } else if (isLandTileFree((byte) (col - 1), row)) {
                    col--;
                } else if (isLandTileFree((byte) (col + 1), row)) {
                    col++;
                } else if (isLandTileFree((byte) (col - 1), (byte) (row + 1))) {
                    newCol = col - 1;
                    col = (byte) newCol;
                    newRow = row + 1;
                    row = (byte) newRow;
                } else if (!isLandTileFree(col, (byte) (row + 1))) {
                    if (isLandTileFree((byte) (col + 1), (byte) (row + 1))) {
                        newCol = col + 1;
                        col = (byte) newCol;
                        newRow = row + 1;
                        row = (byte) newRow;
                    }
                } else {
                    newRow = row + 1;
                    row = (byte) newRow;
                }
            }
        } else if (inRange(unitType, 30, 32) && !isTileFree(col, row)) {
            if (isTileFree((byte) (col - 1), (byte) (row - 1))) {
                col--;
                newRow = row - 1;
                row = (byte) newRow;
            } else if (isTileFree(col, (byte) (row - 1))) {
                newRow = row - 1;
                row = (byte) newRow;
            } else if (isTileFree((byte) (col + 1), (byte) (row - 1))) {
                col++;
                newRow = row - 1;
                row = (byte) newRow;
            } else if (isTileFree((byte) (col - 1), row)) {
                col--;
            } else if (isTileFree((byte) (col + 1), row)) {
                col++;
            } else if (isTileFree((byte) (col - 1), (byte) (row + 1))) {
                newCol = col - 1;
                col = (byte) newCol;
                newRow = row + 1;
                row = (byte) newRow;
            } else if (!isTileFree(col, (byte) (row + 1))) {
                if (isTileFree((byte) (col + 1), (byte) (row + 1))) {
                    newCol = col + 1;
                    col = (byte) newCol;
                    newRow = row + 1;
                    row = (byte) newRow;
                }
            } else {
                newRow = row + 1;
                row = (byte) newRow;
            }
        }
        return new byte[]{col, row};
    }

    private void moveUnit(byte unitId, byte col, byte row, boolean useRoute) {
        if (!useRoute && unitExists(unitId)) {
            computePath(unitId, col, row);
        } else {
            // This returns early when the unit has no piece, and walkStartCol and walkStartRow then keep
            // their old values.
            if (!useRoute || !unitExists(unitId)) {
                return;
            }
            // With a route requested, the target is first moved to a neighbouring tile that suits
            // the unit's type.
            byte[] freeCell = findFreeCell(getUnit(unitId).type, col, row);
            computePath(unitId, freeCell[0], freeCell[1]);
            // computePath only fills pathBuffer and leaves col and row as they were, so this
            // tests the unit's current tile, not the target. Tile types 24 to 39 set movePoints
            // for every type except 30 and 31.
            if (inRange(tileTypes[getUnit(unitId).col][getUnit(unitId).row], 24, 39) && getUnit(unitId).type != 31 && getUnit(unitId).type != 30) {
                getUnit(unitId).movePoints = 1;
            }
        }
        // This records the unit's tile as it was when the move was issued.
        walkStartCol = getUnit(unitId).col;
        walkStartRow = getUnit(unitId).row;
    }

    private static short squaredDistance(short from, short to) {
        // Cells are indexed as col + row * mapColumns. With width 10, from 23 (col 3, row 2) to 47
        // (col 7, row 4) gives dx -4, dy -2 and a result of 20.
        short dx = (short) (from % mapColumns - to % mapColumns);
        short dy = (short) (from / mapColumns - to / mapColumns);
        return (short) (dx * dx + dy * dy);
    }

    // Best-first search over the map grid; the resulting tile steps are stored in pathBuffer.
    private void computePath(byte unitId, int destCol, int destRow) {
        // This resets every cell before each search: 32767 means not yet reached and -32768 in
        // pathParents means no parent.
        for (int idx = 0; idx < mapColumns * mapRows; idx++) {
            cellWeights[idx] = 32767;
            cellVisited[idx] = false;
            pathParents[idx] = -32768;
        }
        // This uses the same col + row * mapColumns indexing as squaredDistance and pathParents.
        short startIdx = (short) (getUnit(unitId).col + getUnit(unitId).row * mapColumns);
        short destIdx = (short) (destRow * mapColumns + destCol);
        cellWeights[startIdx] = squaredDistance(startIdx, destIdx);
        int found = 0;
        while (true) {
            int targetFound = found;
            while (true) {
                if (targetFound == 0) {
                    short best = -1;
                    short bestCost = 32767;
                    // Only unvisited cells with a weight strictly below 32767 are picked, so cells
                    // never reached as a neighbour can't be chosen. When none remain, best stays
                    // -1 and the search ends without a route.
                    for (int k = 0; k < mapColumns * mapRows; k++) {
                        if (cellWeights[k] < bestCost && !cellVisited[k]) {
                            best = (short) k;
                            bestCost = cellWeights[k];
                        }
                    }
                    if (best != -1) {
                        cellVisited[best] = true;
                        // The target is taken as soon as it is picked. Because it has weight 0
                        // once discovered, it is always picked on the pass right after it is
                        // reached.
                        if (best == destIdx) {
                            found = 1;
                            break;
                        }
                        // The cellVisited index is read only after canUnitEnter accepts the
                        // coordinates. canUnitEnter must therefore reject off-map tiles, or
                        // best+mapColumns, best-mapColumns and best±1 can leave the array or wrap
                        // onto the next row.
                        if (canUnitEnter(unitId, (byte) (best % mapColumns), (byte) (best / mapColumns + 1)) && !cellVisited[best + mapColumns]) {
                            // The weight is only the squared straight-line distance to the target,
                            // with no travelled cost added. A cell reached again keeps the same
                            // weight, but its parent moves to the latest expanded cell.
                            cellWeights[best + mapColumns] = squaredDistance(destIdx, (short) (best + mapColumns));
                            pathParents[best + mapColumns] = best;
                        }
                        if (canUnitEnter(unitId, (byte) (best % mapColumns), (byte) (best / mapColumns - 1)) && !cellVisited[best - mapColumns]) {
                            cellWeights[best - mapColumns] = squaredDistance(destIdx, (short) (best - mapColumns));
                            pathParents[best - mapColumns] = best;
                        }
                        if (canUnitEnter(unitId, (byte) (best % mapColumns - 1), (byte) (best / mapColumns)) && !cellVisited[best - 1]) {
                            cellWeights[best - 1] = squaredDistance(destIdx, (short) (best - 1));
                            pathParents[best - 1] = best;
                        }
                        if (canUnitEnter(unitId, (byte) (best % mapColumns + 1), (byte) (best / mapColumns)) && !cellVisited[best + 1]) {
                            cellWeights[best + 1] = squaredDistance(destIdx, (short) (best + 1));
                            pathParents[best + 1] = best;
                        }
                        continue;
                    }
                    // No route was found, so the walk below starts at a destIdx with no parent and
                    // leaves pathBuffer empty.
                    pathBuffer = new ByteList();
                }
                int steps = 0;
                // This follows parent links back from the target. It stops at the start cell,
                // whose pathParents entry stays -32768, so the steps come out in reverse and the
                // start itself is not a step.
                for (short node = destIdx; pathParents[node] != -32768; node = pathParents[node]) {
                    int dx = 0;
                    int dy = 0;
                    // The difference between a cell and its parent gives the step. For example,
                    // with mapColumns 10, 34 minus 24 gives dy 1, and 34 minus 33 gives dx 1.
                    if (node - pathParents[node] == 1) {
                        dx = 1;
                    }
                    if (node - pathParents[node] == -1) {
                        dx = -1;
                    }
                    if (node - pathParents[node] == mapColumns) {
                        dy = 1;
                    }
                    if (node - pathParents[node] == -mapColumns) {
                        dy = -1;
                    }
                    // pathDx and pathDy hold 1000 entries, which caps the number of steps a route
                    // may have.
                    pathDx[steps] = (byte) dx;
                    pathDy[steps] = (byte) dy;
                    steps++;
                }
                pathBuffer = new ByteList();
                byte curX = getUnit(unitId).col;
                byte curY = getUnit(unitId).row;
                // The steps are replayed from the unit's tile toward the target and stored as
                // absolute x,y pairs. The start tile is left out and the target is the last pair.
                // When start equals target, the buffer is empty.
                for (int step = steps - 1; step > -1; step--) {
                    curX += pathDx[step];
                    curY += pathDy[step];
                    pathBuffer.add(curX);
                    pathBuffer.add(curY);
                }
                return;
            }
        }
    }

    private boolean addUnit(byte unitType, byte col, byte row) {
        // Because maxId starts at 1, the first id handed out is at least 2. Ids are bytes, so past
        // a largest id of 126 the next id that no unit holds is taken, leaving out 127 (an empty
        // cell in unitIds) and -1 (no selection).
        byte maxId = 1;
        // The array keeps the live units and one slot more, which the new unit always takes, so it
        // stays within the 128 slots that the byte loops over units reach.
        Unit[] liveUnits = new Unit[units.length + 1];
        byte index = 0;
        int liveCount = 0;
        while (true) {
            if (index >= units.length) {
                break;
            }
            if (units[index] != null && maxId < units[index].id) {
                maxId = units[index].id;
            }
            if (units[index] != null) {
                liveUnits[liveCount++] = units[index];
            }
            index++;
        }
        byte newId = (byte) (maxId + 1);
        while (newId == 127 || newId == -1 || unitExists(newId)) {
            newId++;
        }
        units = new Unit[liveCount + 1];
        System.arraycopy(liveUnits, 0, units, 0, liveCount);
        units[units.length - 1] = Unit.create(unitType, newId, col, row);
        units[units.length - 1].status = 1;
        // The grid keeps the new id and the created unit's type at its tile. This must match the
        // unit array for lookups by cell.
        unitIds[col][row] = newId;
        unitTypes[col][row] = units[units.length - 1].type;
        // A aiControlled new unit queues the same 35-plus-id pair that queueEnemiesFreeToMove sends.
        if (units[units.length - 1].aiControlled) {
            commandQueue.add((byte) 35);
            commandQueue.add(newId);
        }
        // In game mode -4, aiControlled units are counted in enemyForces and all others in playerForces.
        if (gameMode == -4 && units[units.length - 1].aiControlled) {
            enemyForces++;
        } else if (gameMode == -4) {
            playerForces++;
        }
        // The result is always true.
        return true;
    }

    private boolean hasAiUnitInArea(byte x1, byte y1, byte x2, byte y2) {
        for (int index = 0; index < units.length; index++) {
            if (units[index] != null && units[index].aiControlled && isUnitInArea(units[index].id, x1, y1, x2, y2)) {
                return true;
            }
        }
        return false;
    }

    private boolean hasPlayerUnitInArea(byte x1, byte y1, byte x2, byte y2) {
        for (int index = 0; index < units.length; index++) {
            if (units[index] != null && !units[index].aiControlled && isUnitInArea(units[index].id, x1, y1, x2, y2)) {
                return true;
            }
        }
        return false;
    }

    private boolean isUnitInArea(byte unitId, byte x1, byte y1, byte x2, byte y2) {
        // Pixel positions become tiles by dividing by 32, so a unit partway between tiles counts
        // as on the lower-numbered one.
        if (inRectangle((byte) (getUnit(unitId).pixelX / 32), (byte) (getUnit(unitId).pixelY / 32), x1, y1, x2, y2)) {
            return true;
        }
        return false;
    }

    private boolean isUnitAt(byte unitId, byte col, byte row) {
        // This needs an exact pixel match, so a unit still moving between tiles is not at either
        // tile.
        if (unitExists(unitId) && getUnit(unitId).pixelX == col * 32 && getUnit(unitId).pixelY == row * 32) {
            return true;
        }
        return false;
    }

    private boolean isSameSide(byte first, byte second) {
        boolean firstAiControlled = getUnit(first).aiControlled;
        boolean secondAiControlled = getUnit(second).aiControlled;
        // This is true when both units are aiControlled or both are not.
        if (!firstAiControlled && !secondAiControlled) {
            return true;
        }
        if (firstAiControlled && secondAiControlled) {
            return true;
        }
        return false;
    }

    private void updateState() {
        if (super.state == 0) {
            if (super.splashStep == 1) {
                loadLogo(1);
                super.splashStep++;
                super.tickCount = 1;
            }
            if (super.splashStep == 4) {
                loadLogo(2);
                super.splashStep++;
                super.tickCount = 1;
            }
            // The splash advances one step every 32 ticks. Resetting tickCount to 1 when a logo loads
            // restarts that count.
            if ((super.tickCount & 0x1f) == 0) {
                super.splashStep++;
            }
            // At step 6 the splash leaves: firstLaunch 1 goes to state 77 when more than one
            // language exists, otherwise to 76, and any other firstLaunch value goes to 8.
            if (super.splashStep == 6) {
                if (firstLaunch == 1) {
                    if (Unit.languages.length > 1) {
                        super.state = 77;
                    } else {
                        super.state = 76;
                    }
                } else {
                    super.state = 8;
                }
            }
            // Splash updates return before key processing, so key flags are not aged during the
            // splash.
            return;
        }
        for (int slot = 0; slot < 11; slot++) {
            // A key slot whose bit 0 is set gains 4 here, so a fresh press reads above the
            // keyThreshold of 3 for exactly this update. For example, 1 becomes 5 and 3 becomes 7,
            // while a held value of 2 stays 2 and is not above the threshold.
            super.keyStates[slot] += (super.keyStates[slot] & 1) << 2;
        }
        // Handlers compare keyStates against keyThreshold, so this must stay 3 to match the +4 press
        // marker added above.
        super.keyThreshold = 3;
        super.repeatThreshold = 1;
        switch (super.state) {
            case 1:
                updateMainMenu();
                break;
            case 2:
                updateBattlefield();
                break;
            case 3:
                updateLevelResult();
                break;
            case 4:
                updateMissionDialogue();
                break;
            case 5:
                updateMissionInfo();
                break;
            case 6:
                updateLoadingScreen();
                break;
            case 7:
                updateAttackCloseUp();
                break;
            case 8:
                updateTitleBanner();
                break;
            case 9:
                updateOptionsMenu();
                break;
            case 10:
                updateExitPrompt();
                break;
            case 11:
                updateHelpMenu();
                break;
            case 12:
                updateVersionScreen();
                break;
            case 13:
                handleExtrasMenu();
                break;
            case 14:
                updateHowToPlay();
                break;
            case 15:
                updateStarRecordsScreen();
                break;
            case 16:
                updateTimeAttackSelect();
                break;
            case 17:
                updateLevelReplaySelect();
                break;
            case 18:
                updateBonusMenu();
                break;
            case 19:
                updateCampaignMenu();
                break;
            case 20:
                updateNewCampaignPrompt();
                break;
            case 21:
                updateSkirmishMenu();
                break;
            case 22:
                updateRandomMapVersusComputer();
                break;
            case 23:
                updateRandomMapTwoPlayers();
                break;
            case 24:
                updateOverviewMap();
                break;
            case 25:
                updateGameMenu();
                break;
            case 26:
                handleQuitConfirm();
                break;
            case 27:
                updateEndTurnConfirm();
                break;
            case 29:
                updateSupportMenu();
                break;
            case 34:
                updateReinforcements();
                break;
            case 35:
                updateMessageBox();
                break;
            case 39:
                updateInGameOptions();
                break;
            case 40:
                updateFloatingText();
                break;
            case 41:
                updateAttackResult();
                break;
            case 42:
                updateHealCloseUp();
                break;
            case 44:
                updateMatchResult();
                break;
            case 46:
                updateRewardList();
                break;
            case 47:
                updateHeroRanks();
                break;
            case 48:
                updateMapListTwoPlayers();
                break;
            case 49:
                updateMapListVersusComputer();
                break;
            case 50:
                updateLockedNotice();
                break;
            case 51:
                updateQuickBattleIntro();
                break;
            case 52:
                updateAttritionStatus();
                break;
            case 53:
            case 56:
                updateUnitInfo();
                break;
            case 54:
                updateCharacterPages();
                break;
            case 55:
                updateBonusPage();
                break;
            case 57:
                updateLanguageMenu();
                break;
            case 58:
                updateAttritionMenu();
                break;
            case 59:
                updateNewWarPrompt();
                break;
            case 60:
                updateArtilleryTarget();
                break;
            case 61:
                updateBomberTarget();
                break;
            case 62:
                updateJetTarget();
                break;
            case 69:
                updateTextScreen();
                break;
            case 74:
                updateUnlockNotice();
                break;
            case 75:
                updateEndingText();
                break;
            case 76:
                updateSoundPrompt();
                break;
            case 77:
                updateLanguageSelect();
                break;
            default:
                break;
        }
        for (int slot = 0; slot < 11; slot++) {
            int mask;
            if (super.keyStates[slot] > 3) {
                mask = 2;
            } else {
                mask = 3;
            }
            // After the handlers run, values above 3 keep only bit 1 and the rest keep bits 0 and
            // 1. So 5 becomes 0 and 7 becomes 2, and the one-update press flag added above is gone
            // by the next call.
            super.keyStates[slot] = (byte) (super.keyStates[slot] & mask);
        }
    }

    private void updateMenuCursor() {
        if (super.state == 9 && Unit.languages.length <= 1) {
            // keyStates[0] moves the cursor up and keyStates[1] moves it down. Going past either end wraps,
            // so up from 0 lands on menuLength - 1.
            if (super.keyStates[0] > super.keyThreshold && --BaseCanvas.menuSelection[super.state] < 0) {
                BaseCanvas.menuSelection[super.state] = BaseCanvas.menuLength[super.state] - 1;
            }
            if (super.keyStates[1] <= super.keyThreshold) {
                return;
            }
            if (++BaseCanvas.menuSelection[super.state] <= BaseCanvas.menuLength[super.state] - 1) {
                return;
            }
        } else {
            if (super.keyStates[0] > super.keyThreshold && --BaseCanvas.menuSelection[super.state] < 0) {
                BaseCanvas.menuSelection[super.state] = BaseCanvas.menuLength[super.state] - 1;
            }
            if (super.keyStates[1] <= super.keyThreshold) {
                return;
            }
            if (++BaseCanvas.menuSelection[super.state] <= BaseCanvas.menuLength[super.state] - 1) {
                return;
            }
        }
        // This is reached only when moving down passed the last entry.
        BaseCanvas.menuSelection[super.state] = 0;
    }

    private void updateMainMenu() {
        updateMenuCursor();
        if (super.keyStates[4] <= super.keyThreshold && super.keyStates[5] <= super.keyThreshold) {
            if (super.keyStates[6] > super.keyThreshold) {
                super.state = 10;
                return;
            }
            return;
        }
        switch (BaseCanvas.menuSelection[super.state]) {
            case 0:
                playerTurn = true;
                // Each choice stores the current state as the target's returnStates, so backing
                // out of the target returns here.
                BaseCanvas.returnStates[19] = super.state;
                super.state = 19;
                break;
            case 1:
                BaseCanvas.selectedIndex = 0;
                BaseCanvas.subCursor = 0;
                BaseCanvas.returnStates[21] = super.state;
                super.state = 21;
                break;
            case 2:
                BaseCanvas.returnStates[9] = super.state;
                super.state = 9;
                break;
            case 3:
                BaseCanvas.returnStates[11] = super.state;
                super.state = 11;
                break;
            case 4:
                BaseCanvas.returnStates[13] = super.state;
                super.state = 13;
                break;
            default:
                return;
        }
    }

    private void updateOptionsMenu() {
        updateMenuCursor();
        // The state changes before the confirm check below. If back and confirm come in the same
        // update, the cursor of the returned-to screen is the one read.
        if (super.keyStates[6] > super.keyThreshold) {
            saveProgress();
            super.state = BaseCanvas.returnStates[9];
        }
        if (super.keyStates[4] > super.keyThreshold || super.keyStates[5] > super.keyThreshold) {
            switch (BaseCanvas.menuSelection[super.state]) {
                case 0:
                    soundEnabled = !soundEnabled;
                    return;
                case 1:
                    vibrationEnabled = !vibrationEnabled;
                    if (vibrationEnabled) {
                        SoundPlayer.vibrate(500);
                        return;
                    }
                    break;
                case 2:
                    animationsEnabled = !animationsEnabled;
                    return;
                case 3:
                    // Language choice opens only when more than one language exists.
                    if (Unit.languages.length > 1) {
                        BaseCanvas.returnStates[57] = super.state;
                        super.state = 57;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void updateInGameOptions() {
        updateMenuCursor();
        if (super.keyStates[6] > super.keyThreshold) {
            saveProgress();
            super.state = BaseCanvas.returnStates[39];
        }
        if (super.keyStates[4] > super.keyThreshold || super.keyStates[5] > super.keyThreshold) {
            switch (BaseCanvas.menuSelection[super.state]) {
                case 0:
                    soundEnabled = !soundEnabled;
                    // This starts or stops the player only if one exists. The flag is toggled
                    // either way.
                    if (inGameMusic != null) {
                        if (soundEnabled) {
                            inGameMusic.play();
                            return;
                        }
                        inGameMusic.stop();
                        return;
                    }
                    break;
                case 1:
                    vibrationEnabled = !vibrationEnabled;
                    if (vibrationEnabled) {
                        SoundPlayer.vibrate(500);
                        return;
                    }
                    break;
                case 2:
                    animationsEnabled = !animationsEnabled;
                    break;
                default:
                    break;
            }
        }
    }

    private void updateGameMenu() {
        updateMenuCursor();
        if (super.keyStates[4] > super.keyThreshold || super.keyStates[5] > super.keyThreshold) {
            switch (BaseCanvas.menuSelection[super.state]) {
                case 0:
                    BaseCanvas.selectedIndex = 0;
                    BaseCanvas.returnStates[5] = super.state;
                    super.state = 5;
                    break;
                case 1:
                    {
                        // Screen 34 opens only when mapHasLandingZone is set and the cursor is free. Otherwise
                        // screen 35 shows text 135 without mapHasLandingZone, or text 133 with it.
                        if (mapHasLandingZone && isLandingZoneFree()) {
                            BaseCanvas.selectedIndex = 0;
                            BaseCanvas.returnStates[34] = super.state;
                            super.state = 34;
                            break;
                        }
                        int textIndex;
                        if (!mapHasLandingZone) {
                            textIndex = 135;
                        } else {
                            textIndex = 133;
                        }
                        messageBoxText = super.texts[textIndex];
                        BaseCanvas.returnStates[35] = super.state;
                        super.state = 35;
                        break;
                    }
                case 2:
                    // Saving is blocked during the opponent's turn in game mode 3 and whenever
                    // strikesAllowed is 0.
                    if (gameMode == 3 && !playerTurn || strikesAllowed == 0) {
                        break;
                    }
                    BaseCanvas.selectedIndex = 0;
                    BaseCanvas.returnStates[29] = super.state;
                    super.state = 29;
                    break;
                case 3:
                    if (!playerTurn && gameMode != 2) {
                        break;
                    }
                    BaseCanvas.returnStates[27] = super.state;
                    super.state = 27;
                    break;
                case 4:
                    BaseCanvas.returnStates[39] = super.state;
                    super.state = 39;
                    break;
                case 5:
                    BaseCanvas.returnStates[26] = super.state;
                    super.state = 26;
                    break;
                default:
                    break;
            }
        }
        // This is checked after the selection, so back overrides a screen chosen in the same
        // update.
        if (super.keyStates[6] > super.keyThreshold) {
            super.state = 2;
        }
    }

    private void updateTimeAttackSelect() {
        updateMenuCursor();
        // selectedIndex wraps within 1 to 10: stepping down from 1 gives 10, and stepping up from 10
        // gives 1.
        if (super.keyStates[2] > super.keyThreshold && --BaseCanvas.selectedIndex <= 0) {
            BaseCanvas.selectedIndex = 10;
        }
        if (super.keyStates[3] > super.keyThreshold && ++BaseCanvas.selectedIndex > 10) {
            BaseCanvas.selectedIndex = 1;
        }
        if (super.keyStates[6] > super.keyThreshold) {
            super.state = BaseCanvas.returnStates[16];
        }
        // Only keyStates[5] starts the stage, with levelNumber taken from selectedIndex and loadProgress cleared
        // first.
        if (super.keyStates[5] > super.keyThreshold) {
            gameMode = -3;
            loadProgress = 0;
            levelNumber = (byte) BaseCanvas.selectedIndex;
            loadStep(levelNumber, (byte) 0);
        }
    }

    private void updateLevelReplaySelect() {
        this.updateMenuCursor();
        if (this.keyStates[2] > this.keyThreshold) {
            --this.selectedIndex;
            // The cursor runs from 1 to highestReplayLevel and wraps at both ends. 0 is never kept.
            if (this.selectedIndex <= 0) {
                this.selectedIndex = this.highestReplayLevel;
            }
        }

        if (this.keyStates[3] > this.keyThreshold) {
            ++this.selectedIndex;
            if (this.selectedIndex > this.highestReplayLevel) {
                this.selectedIndex = 1;
            }
        } 

        if (this.keyStates[5] > this.keyThreshold) {
            // gameMode -2 marks a game entered from this menu, and the chosen cursor becomes
            // the levelNumber passed to loadStep.
            this.gameMode = -2;
            this.levelNumber = (byte)this.selectedIndex;
            this.loadProgress = 0;
            this.loadStep(this.levelNumber, (byte)0);
        }

        if (this.keyStates[6] > this.keyThreshold) {
            this.state = this.returnStates[17];
        }

    }

    private void updateHowToPlay() {
        if (this.keyStates[0] > this.keyThreshold) {
            if (this.textScrollOffset > 0) {
                --this.textScrollOffset;
            }
        } 

        if (this.keyStates[1] > this.keyThreshold && this.textLinesDrawn < 0) {
            // Scrolling forward is allowed only while textLinesDrawn is negative, and scrolling
            // back stops at 0, so textScrollOffset never goes below zero.
            ++this.textScrollOffset;
        } 

        if (this.keyStates[6] > this.keyThreshold) {
            this.state = this.returnStates[14];
        } 
    }

    private void updateEndingText() {
        if (this.keyStates[0] > this.keyThreshold && this.textScrollOffset > 0) {
            --this.textScrollOffset;
        }

        if (this.keyStates[1] > this.keyThreshold && this.textLinesDrawn < 0) {
            ++this.textScrollOffset;
        }

        if (this.keyStates[6] > this.keyThreshold) {
            this.state = 8;
        }
    }

    private void updateTextScreen() {
        if (this.keyStates[0] > this.keyThreshold && this.textScrollOffset > 0) {
            --this.textScrollOffset;
        }

        if (this.keyStates[1] > this.keyThreshold && this.textLinesDrawn < 0) {
            ++this.textScrollOffset;
        }

        if (this.keyStates[6] > this.keyThreshold) {
            // The scroll position is reset on leaving so the next text screen starts at the top.
            this.textScrollOffset = 0;
            this.state = this.returnStates[69];
        }
    }

    private void updateLoadingScreen() {
        if (this.keyStates[0] > this.keyThreshold && this.textScrollOffset > 0) {
            --this.textScrollOffset;
        }

        if (this.keyStates[1] > this.keyThreshold && this.textLinesDrawn < 0) {
            ++this.textScrollOffset;
        }

        // Key 4 only starts play while nextLoadStep is 7. Otherwise the press is ignored.
        if (this.keyStates[4] > this.keyThreshold && this.nextLoadStep == 7) {
            this.state = 2;
            if (this.soundEnabled && this.inGameMusic != null) {
                this.inGameMusic.play();
            }
        }

    }

    private void updateMessageBox() {
        if (this.keyStates[0] > this.keyThreshold && this.textScrollOffset > 0) {
            --this.textScrollOffset;
        }

        if (this.keyStates[1] > this.keyThreshold && this.textLinesDrawn < 0) {
            ++this.textScrollOffset;
        }

        if (this.keyStates[6] > this.keyThreshold) {
            this.textScrollOffset = 0;
            this.state = this.returnStates[35];
        }

    }

    private void updateCampaignMenu() {
        this.updateMenuCursor();
        if (this.keyStates[4] > this.keyThreshold || this.keyStates[5] > this.keyThreshold) {
            switch (this.menuSelection[this.state]) {
                case 0:
                    this.funds = 0;
                    // Each forward jump first stores the current screen in returnStates at the
                    // index of the target, so the back key on the target returns here. Setting the
                    // target without this entry would leave back pointing at a stale screen.
                    this.returnStates[20] = this.state;
                    this.state = 20;
                    break;
                case 1:
                    this.textScrollOffset = 0;
                    this.gameMode = 1;
                    this.funds = 0;
                    // campaignLevel becomes the stage number, and funds is cleared before the
                    // stage is built.
                    this.levelNumber = this.campaignLevel;
                    this.loadStep(this.levelNumber, (byte)0);
            }
        }

        if (this.keyStates[6] > this.keyThreshold) {
            this.state = this.returnStates[19];
        }

    }

    private void updateReinforcements() {
        if (this.keyStates[2] > this.keyThreshold) {
            --this.selectedIndex;
            if (this.selectedIndex < 0) {
                this.selectedIndex = 9;
            }
        }

        if (this.keyStates[3] > this.keyThreshold) {
            ++this.selectedIndex;
            if (this.selectedIndex > 9) {
                this.selectedIndex = 0;
            }
        }

        if (this.keyStates[6] > this.keyThreshold) {
            this.state = this.returnStates[34];
        }

        if (this.keyStates[5] > this.keyThreshold) {
            if (this.isLandingZoneFree()) {
                byte unitType = 0;
                switch (this.selectedIndex) {
                    case 0:
                        unitType = 1;
                        break;
                    case 1:
                        unitType = 3;
                        break;
                    case 2:
                        unitType = 5;
                        break;
                    case 3:
                        unitType = 7;
                        break;
                    case 4:
                        unitType = 10;
                        break;
                    case 5:
                        unitType = 18;
                        break;
                    case 6:
                        unitType = 21;
                        break;
                    case 7:
                        unitType = 24;
                        break;
                    case 8:
                        unitType = 27;
                        break;
                    case 9:
                        unitType = 30;
                        break;
                    default:
                        unitType = 0;
                }

                // selectedIndex 0..9 selects pricesAndRewards rows 1, 3, 5, 7, 10, 18, 21, 24, 27 and 30, so
                // rows in between are never offered here. Column 0 of the row is the price charged
                // against funds. For example, cursor 4 picks row 10; if that row costs 30 and
                // funds is 50, funds drops to 20.
                if (this.funds >= Unit.pricesAndRewards[unitType][0]) {
                    this.attackerType = 0;
                    this.funds -= Unit.pricesAndRewards[unitType][0];
                    this.aircraftX = -32;
                    // From here on selectedIndex holds the pricesAndRewards row, not the 0..9 list position,
                    // so screen 36 reads the chosen row from it.
                    this.selectedIndex = unitType;
                    this.cursorVisible = false;
                    this.dropAtLandingZone = true;
                    this.state = 36;
                } else {
                    // Too few tiles: a message screen (35) opens, and its back key returns to this
                    // screen.
                    this.messageBoxText = this.texts[136];
                    this.returnStates[35] = this.state;
                    this.state = 35;
                }
            } else {
                // isLandingZoneFree() is checked before the price. When it fails, no tiles are taken
                // and a different message is shown.
                this.messageBoxText = this.texts[133];
                this.returnStates[35] = this.state;
                this.state = 35;
            }
        }

    }

    private void updateBonusMenu() {
        this.updateMenuCursor();
        if (this.keyStates[4] > this.keyThreshold || this.keyStates[5] > this.keyThreshold) {
            switch (this.menuSelection[this.state]) {
                case 0:
                    // The value from countTotalStars() is compared against each price, but nothing
                    // is deducted here. Buying only opens the next screen.
                    if (countTotalStars() >= Unit.unlockStarCosts[5]) {
                        this.selectedIndex = 0;
                        this.returnStates[53] = this.state;
                        this.state = 53;
                    } else {
                        // portraitOrStarsNeeded carries the missing price to screen 50, and returnStates[50]
                        // brings the back key here again.
                        this.portraitOrStarsNeeded = Unit.unlockStarCosts[5];
                        this.returnStates[50] = this.state;
                        this.state = 50;
                    }
                    break;
                case 1:
                    if (countTotalStars() >= Unit.unlockStarCosts[4]) {
                        this.selectedIndex = 0;
                        this.returnStates[56] = this.state;
                        this.state = 56;
                    } else {
                        this.portraitOrStarsNeeded = Unit.unlockStarCosts[4];
                        this.returnStates[50] = this.state;
                        this.state = 50;
                    }
                    break;
                case 2:
                    if (countTotalStars() >= Unit.unlockStarCosts[6]) {
                        // Screen 54 reuses portraitOrStarsNeeded as a page index from 0 to 4 (see
                        // updateCharacterPages), so it must start at 0 rather than at a price.
                        this.portraitOrStarsNeeded = 0;
                        this.textScrollOffset = 0;
                        this.returnStates[54] = this.state;
                        this.state = 54;
                    } else {
                        this.portraitOrStarsNeeded = Unit.unlockStarCosts[6];
                        this.returnStates[50] = this.state;
                        this.state = 50;
                    }
                    break;
                case 3:
                    if (countTotalStars() >= Unit.unlockStarCosts[7]) {
                        this.returnStates[55] = this.state;
                        this.state = 55;
                    } else {
                        this.portraitOrStarsNeeded = Unit.unlockStarCosts[7];
                        this.returnStates[50] = this.state;
                        this.state = 50;
                    }
                    break;
                default:
                    // unknown entry: stay on the current screen
                    break;
            }
        }

        if (this.keyStates[6] > this.keyThreshold) {
            this.state = this.returnStates[18];
        }

    }

    private void updateMatchResult() {
        if (this.keyStates[5] > this.keyThreshold) {
            if (this.inGameMusic != null) {
                // The sound player may be null, so it is checked before stopping.
                this.inGameMusic.stop();
            }

            this.state = 8;
        }

    }

    private void updateOverviewMap() {
        if (this.keyStates[10] > this.keyThreshold) {
            this.state = this.returnStates[24];
        }

    }

    private void updateStarRecordsScreen() {
        if (this.keyStates[2] > this.keyThreshold) {
            --this.selectedIndex;
            // The cursor runs from 1 to 16 and wraps. 0 is never kept.
            if (this.selectedIndex <= 0) {
                this.selectedIndex = 16;
            }
        }

        if (this.keyStates[3] > this.keyThreshold) {
            ++this.selectedIndex;
            if (this.selectedIndex > 16) {
                this.selectedIndex = 1;
            }
        }

        if (this.keyStates[6] > this.keyThreshold) {
            this.state = this.returnStates[15];
        }

    }

    private void updateLanguageMenu() {
        if (this.keyStates[2] > this.keyThreshold) {
            --this.selectedIndex;
            if (this.selectedIndex < 0) {
                // The cursor wraps over every row of languages, and that same index becomes
                // languageIndex.
                this.selectedIndex = Unit.languages.length - 1;
            }
        }

        if (this.keyStates[3] > this.keyThreshold) {
            ++this.selectedIndex;
            if (this.selectedIndex >= Unit.languages.length) {
                this.selectedIndex = 0;
            }
        }

        if (this.keyStates[5] > this.keyThreshold) {
            this.languageIndex = this.selectedIndex;
            // Column 1 of the chosen row names the text file, so a row {x, "en"} loads
            // "/text_en.txt". The texts are replaced before saveProgress so the saved choice and the
            // shown language agree.
            this.texts = JTF.loadText("/text_" + Unit.languages[this.languageIndex][1] + ".txt");
            this.saveProgress();
        }

        if (this.keyStates[6] > this.keyThreshold) {
            this.state = this.returnStates[57];
        }

    }

    private void updateLockedNotice() {
        this.updateMenuCursor();
        if (this.keyStates[6] > this.keyThreshold) {
            this.state = this.returnStates[50];
        }

    }

    private void updateHelpMenu() {
        this.updateMenuCursor();
        if (this.keyStates[4] > this.keyThreshold || this.keyStates[5] > this.keyThreshold) {
            switch (this.menuSelection[this.state]) {
                case 0:
                    this.textScrollOffset = 0;
                    this.returnStates[14] = this.state;
                    this.state = 14;
                    break;
                case 1:
                    this.textScrollOffset = 0;
                    this.returnStates[12] = this.state;
                    this.state = 12;
                    break;
                case 2:
                    this.selectedIndex = 1;
                    this.returnStates[15] = this.state;
                    this.state = 15;
            }
        }

        if (this.keyStates[6] > this.keyThreshold) {
            this.state = this.returnStates[11];
        }

    }

    private void updateSupportMenu() {
        this.updateMenuCursor();
        if (this.keyStates[2] > this.keyThreshold) {
            --this.selectedIndex;
            if (this.selectedIndex < 0) {
                this.selectedIndex = 2;
            }
        }

        if (this.keyStates[3] > this.keyThreshold) {
            ++this.selectedIndex;
            if (this.selectedIndex > 2) {
                this.selectedIndex = 0;
            }
        }

        if (this.keyStates[4] > this.keyThreshold || this.keyStates[5] > this.keyThreshold) {
            switch(this.selectedIndex) {
                case 0:
                    // Java binds && tighter than ||, so this is three alternatives. Modes up to 1
                    // test funds against column 0. Higher modes test column 1 against
                    // playerOneFunds when playerTurn is true and against playerTwoFunds when it is false.
                    if (this.gameMode <= 1 && Unit.strikePrices[0][0] <= this.funds || this.playerTurn && this.gameMode > 1 && Unit.strikePrices[0][1] <= this.playerOneFunds || !this.playerTurn && this.gameMode > 1 && Unit.strikePrices[0][1] <= this.playerTwoFunds) {
                        this.state = 60;
                    } else {
                        this.messageBoxText = this.texts[136];
                        this.returnStates[35] = this.state;
                        this.state = 35;
                    }
                    break;
                case 1:
                    if (this.gameMode <= 1 && Unit.strikePrices[1][0] <= this.funds || this.playerTurn && this.gameMode > 1 && Unit.strikePrices[1][1] <= this.playerOneFunds || !this.playerTurn && this.gameMode > 1 && Unit.strikePrices[1][1] <= this.playerTwoFunds) {
                        // In modes above 2 the side comes from localSide. In modes 2 and below
                        // it comes from playerTurn.
                        if (this.gameMode > 1 && this.gameMode != 2) {
                            this.strikeSide = this.localSide == 0 ? (byte)0 : 1;
                        } else {
                            this.strikeSide = this.playerTurn ? (byte)0 : 1;
                        }

                        this.state = 61;
                    } else {
                        this.messageBoxText = this.texts[136];
                        this.returnStates[35] = this.state;
                        this.state = 35;
                    }
                    break;
                case 2:
                    if (this.gameMode <= 1 && Unit.strikePrices[2][0] <= this.funds || this.playerTurn && this.gameMode > 1 && Unit.strikePrices[2][1] <= this.playerOneFunds || !this.playerTurn && this.gameMode > 1 && Unit.strikePrices[2][1] <= this.playerTwoFunds) {
                        if (this.gameMode > 1 && this.gameMode != 2) {
                            this.strikeSide = this.localSide == 0 ? (byte)0 : 1;
                        } else {
                            this.strikeSide = this.playerTurn ? (byte)0 : 1;
                        }

                        this.state = 62;
                    } else {
                        this.messageBoxText = this.texts[136];
                        this.returnStates[35] = this.state;
                        this.state = 35;
                    }
                    break;
                case 3:
                    this.state = 25;
            }

            // skipKillReward is cleared after every confirm press, whether or not the choice was affordable.
            this.skipKillReward = 0;
        }

        if (this.keyStates[6] > this.keyThreshold) {
            this.state = this.returnStates[29];
        }

    }

    private void updateSkirmishMenu() {
        this.updateMenuCursor();
        if (this.keyStates[4] > this.keyThreshold || this.keyStates[5] > this.keyThreshold) {
            switch(this.menuSelection[this.state]) {
                case 0:
                    // playerTurn is forced to true before either submenu opens, and screen 49 also
                    // starts with subCursor at 0.
                    this.playerTurn = true;
                    this.subCursor = 0;
                    this.returnStates[49] = this.state;
                    this.state = 49;
                    break;
                case 1:
                    this.playerTurn = true;
                    this.returnStates[48] = this.state;
                    this.state = 48;
            }
        }

        if (this.keyStates[6] > this.keyThreshold) {
            this.state = this.returnStates[21];
        }
    }

    private void updateUnitInfo() {
        // Screen 53 browses friendlyTypeIds and any other screen browses enemyTypeIds. Back returns
        // through the entry stored under the matching screen number.
        if (this.state == 53) {
            if (this.keyStates[2] > this.keyThreshold) {
                --this.selectedIndex;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = Unit.friendlyTypeIds.length - 1;
                }
            }

            if (this.keyStates[3] > this.keyThreshold) {
                ++this.selectedIndex;
                if (this.selectedIndex > Unit.friendlyTypeIds.length - 1) {
                    this.selectedIndex = 0;
                }
            }

            if (this.keyStates[6] <= this.keyThreshold) {
                return;
            }

            this.state = this.returnStates[53];
        } else {
            if (this.keyStates[2] > this.keyThreshold) {
                --this.selectedIndex;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = Unit.enemyTypeIds.length - 1;
                }
            }

            if (this.keyStates[3] > this.keyThreshold) {
                ++this.selectedIndex;
                if (this.selectedIndex > Unit.enemyTypeIds.length - 1) {
                    this.selectedIndex = 0;
                }
            }

            if (this.keyStates[6] <= this.keyThreshold) {
                return;
            }

            this.state = this.returnStates[56];
        }
    }

    private void updateCharacterPages() {
        if (this.keyStates[0] > this.keyThreshold && this.textScrollOffset > 0) {
            --this.textScrollOffset;
        }

        if (this.keyStates[1] > this.keyThreshold && this.textLinesDrawn < 0) {
            ++this.textScrollOffset;
        }

        if (this.keyStates[2] > this.keyThreshold) {
            this.textScrollOffset = 0;
            // portraitOrStarsNeeded serves as the page number here and wraps within 0..4. Turning a page
            // resets the scroll so each page opens at the top.
            --this.portraitOrStarsNeeded;
            if (this.portraitOrStarsNeeded < 0) {
                this.portraitOrStarsNeeded = 4;
            }
        }

        if (this.keyStates[3] > this.keyThreshold) {
            this.textScrollOffset = 0;
            ++this.portraitOrStarsNeeded;
            if (this.portraitOrStarsNeeded > 4) {
                this.portraitOrStarsNeeded = 0;
            }
        }

        if (this.keyStates[6] > this.keyThreshold) {
            this.state = this.returnStates[54];
        }

    }

    private void updateBonusPage() {
        if (this.keyStates[6] > this.keyThreshold) {
            this.state = this.returnStates[55];
        }

    }

    private void handleExtrasMenu() {
        this.updateMenuCursor();
        if (this.keyStates[4] > this.keyThreshold || this.keyStates[5] > this.keyThreshold) {
            switch (this.menuSelection[this.state]) {
                case 0:
                    // Kinds 0 to 3 are priced by unlockStarCosts[0], unlockStarCosts[3], unlockStarCosts[2] and unlockStarCosts[1]
                    // respectively. Kind 4 opens screen 18 at no cost.
                    if (countTotalStars() >= Unit.unlockStarCosts[0]) {
                        this.returnStates[51] = this.state;
                        this.state = 51;
                        break;
                    }
                    this.portraitOrStarsNeeded = Unit.unlockStarCosts[0];
                    this.returnStates[50] = this.state;
                    this.state = 50;
                    break;
                case 1:
                    if (countTotalStars() >= Unit.unlockStarCosts[3]) {
                        this.returnStates[58] = this.state;
                        this.state = 58;
                        break;
                    }
                    this.portraitOrStarsNeeded = Unit.unlockStarCosts[3];
                    this.returnStates[50] = this.state;
                    this.state = 50;
                    break;
                case 2:
                    if (countTotalStars() >= Unit.unlockStarCosts[2]) {
                        // Screens 16 and 17 count their cursor from 1, so it must not start at 0.
                        this.selectedIndex = 1;
                        this.returnStates[16] = this.state;
                        this.state = 16;
                        break;
                    }
                    this.portraitOrStarsNeeded = Unit.unlockStarCosts[2];
                    this.returnStates[50] = this.state;
                    this.state = 50;
                    break;
                case 3:
                    if (countTotalStars() >= Unit.unlockStarCosts[1]) {
                        this.selectedIndex = 1;
                        this.returnStates[17] = this.state;
                        this.state = 17;
                        break;
                    }
                    this.portraitOrStarsNeeded = Unit.unlockStarCosts[1];
                    this.returnStates[50] = this.state;
                    this.state = 50;
                    break;
                case 4:
                    this.returnStates[18] = this.state;
                    this.state = 18;
                    this.selectedIndex = 0;
                    break;
                default:
                    break;
            }
        }

        if (this.keyStates[6] > this.keyThreshold) {
            this.state = this.returnStates[13];
        }

    }

    private void handleQuitConfirm() {
        this.updateMenuCursor();
        if (this.keyStates[4] > this.keyThreshold || this.keyStates[5] > this.keyThreshold) {
            switch (this.menuSelection[this.state]) {
                case 0:
                    if (this.inGameMusic != null) {
                        this.inGameMusic.stop();
                    }
                    this.state = 1;
                    // Sound is stopped and the level unloaded before leaving. In mode -4 the limits
                    // are then restored from the snapshot taken in updateNewWarPrompt, so changes
                    // made during play are dropped, and saved. Other modes quit without saving.
                    this.clearLevelData();
                    this.terrainImage = null;
                    if (this.gameMode == -4) {
                        this.enemyForces = this.savedEnemyForces;
                        this.playerForces = this.savedPlayerForces;
                        this.saveProgress();
                    }
                    break;
                case 1:
                    // The return screen is stored under this screen's own number, both here and
                    // for the back key.
                    this.state = this.returnStates[this.state];
                    break;
                default:
                    break;
            }
        }

        if (this.keyStates[6] > this.keyThreshold) {
            this.state = this.returnStates[this.state];
        }

    }

    private void updateEndTurnConfirm() {
        this.updateMenuCursor();
        if (this.keyStates[4] > this.keyThreshold || this.keyStates[5] > this.keyThreshold) {
            switch (this.menuSelection[this.state]) {
                case 0:
                    this.endTurn();
                    break;
                case 1:
                    // Only an explicit "no" sets endTurnDeclined. The back key leaves through the
                    // same target without setting it.
                    this.endTurnDeclined = true;
                    this.state = this.returnStates[27];
                    break;
                default:
                    break;
            }
        }

        if (this.keyStates[6] > this.keyThreshold) {
            this.state = this.returnStates[27];
        }

    }

    private void updateRandomMapVersusComputer() {
        this.updateMenuCursor();
        // the first row picks the map size, the second row the environment
        if (this.keyStates[2] > this.keyThreshold && this.menuSelection[this.state] == 0) {
            --this.selectedIndex;
            if (this.selectedIndex < 0) {
                this.selectedIndex = 2;
            }
        }

        if (this.keyStates[3] > this.keyThreshold && this.menuSelection[this.state] == 0) {
            ++this.selectedIndex;
            if (this.selectedIndex > 2) {
                this.selectedIndex = 0;
            }
        }

        if (this.keyStates[2] > this.keyThreshold && this.menuSelection[this.state] == 1) {
            --this.subCursor;
            if (this.subCursor < 0) {
                this.subCursor = 2;
            }
        }

        if (this.keyStates[3] > this.keyThreshold && this.menuSelection[this.state] == 1) {
            ++this.subCursor;
            if (this.subCursor > 2) {
                this.subCursor = 0;
            }
        }

        if (this.keyStates[5] > this.keyThreshold) {
            this.levelNumber = 1;
            // The generator is reseeded from the clock for every new game, so two games started at
            // different moments get different random sequences.
            this.random = new Random(System.currentTimeMillis());
            this.environment = (byte)this.subCursor;
            this.gameMode = 0;
            switch (this.selectedIndex) {
                case 0:
                    // Map sizes 10, 15 and 20 get 5, 10 and 15 units. The map is created before
                    // placeRandomUnits so the units are placed on it.
                    this.generateMap((byte)10, (byte)0);
                    this.placeRandomUnits(5);
                    break;
                case 1:
                    this.generateMap((byte)15, (byte)1);
                    this.placeRandomUnits(10);
                    break;
                case 2:
                    this.generateMap((byte)20, (byte)2);
                    this.placeRandomUnits(15);
                    break;
                default:
                    break;
            }

            this.setupPassDone = false;
            this.queueEnemiesAsObjectives();
            this.queueEnemiesFreeToMove();
            this.runScript((byte)2);
            // Set again after the setup calls so levelNumber is 1 whatever they left, before screen
            // 2 starts.
            this.levelNumber = 1;
            if (this.soundEnabled && this.inGameMusic != null) {
                this.inGameMusic.play();
            }

            this.state = 2;
        }

        if (this.keyStates[6] > this.keyThreshold) {
            this.state = this.returnStates[22];
        }

    }

    private void updateMapListTwoPlayers() {
        this.updateMenuCursor();
        if (this.keyStates[2] > this.keyThreshold && this.menuSelection[this.state] == 0) {
            --this.subCursor;
            if (this.subCursor < 0) {
                // subCursor 0..18 selects maps 1 to 19, since the map number is subCursor + 1.
                this.subCursor = 18;
            }
        }

        if (this.keyStates[3] > this.keyThreshold && this.menuSelection[this.state] == 0) {
            ++this.subCursor;
            if (this.subCursor > 18) {
                this.subCursor = 0;
            }
        }

        boolean pressed = this.keyStates[5] > this.keyThreshold || this.keyStates[4] > this.keyThreshold;
        if (pressed && this.menuSelection[this.state] == 1) {
            this.subCursor = 0;
            this.selectedIndex = 0;
            this.returnStates[23] = this.state;
            this.state = 23;
        } else if (pressed && this.menuSelection[this.state] == 0) {
            this.levelNumber = (byte)(this.subCursor + 1);
            // startSkirmishMap must run before the size checks because they read the mapColumns and
            // mapRows it sets.
            this.startSkirmishMap((byte)(this.subCursor + 1), (byte)2);
            // the number of units grows with the map area
            int unitCount = 0;
            // The area is compared with 100, 225 and 400, the areas of 10x10, 15x15 and 20x20
            // maps. For example, a 12x12 map has an area of 144 and gets 10 units and size class
            // 1.
            if (this.mapColumns * this.mapRows <= 100) {
                unitCount = 5;
                this.mapSizeClass = 0;
            } else if (this.mapColumns * this.mapRows <= 225) {
                unitCount = 10;
                this.mapSizeClass = 1;
            } else if (this.mapColumns * this.mapRows <= 400) {
                unitCount = 15;
                this.mapSizeClass = 2;
            }

            this.placeRandomUnits(unitCount);
            this.runScript((byte)2);
            setTimeLimit();
            if (this.soundEnabled && this.inGameMusic != null) {
                this.inGameMusic.play();
            }

            this.state = 2;
        } else if (this.keyStates[6] > this.keyThreshold) {
            this.state = this.returnStates[48];
        }

    }

    private void updateQuickBattleIntro() {
        if (this.keyStates[5] > this.keyThreshold) {
            this.levelNumber = 1;
            this.startQuickBattle();
            return;
        }

        if (this.keyStates[6] > this.keyThreshold) {
            this.state = this.returnStates[51];
        }

    }

    private void updateAttritionMenu() {
        this.updateMenuCursor();
        if (this.keyStates[5] > this.keyThreshold || this.keyStates[4] > this.keyThreshold) {
            switch (this.menuSelection[this.state]) {
                case 0:
                    this.returnStates[59] = this.state;
                    this.state = 59;
                    break;
                case 1:
                    this.levelNumber = 0;
                    this.funds = 0;
                    // A limit of 0 counts as unset and becomes 45. Any other value is kept.
                    this.enemyForces = this.enemyForces == 0 ? 45 : this.enemyForces;
                    this.playerForces = this.playerForces == 0 ? 45 : this.playerForces;
                    this.returnStates[52] = this.state;
                    this.state = 52;
                    break;
                default:
                    break;
            }
        }

        if (this.keyStates[6] > this.keyThreshold) {
            this.state = this.returnStates[58];
        }

    }

    private void updateNewWarPrompt() {
        this.updateMenuCursor();
        if (this.keyStates[5] > this.keyThreshold) {
            this.levelNumber = 0;
            this.funds = 0;
            // Both limits restart at 45 and are copied to the saved fields so that
            // handleQuitConfirm can restore them.
            this.enemyForces = 45;
            this.playerForces = 45;
            this.savedPlayerForces = this.playerForces;
            this.savedEnemyForces = this.enemyForces;
            // levelNumber is cleared and then raised to 1 before startAttritionBattle runs.
            this.levelNumber++;
            this.startAttritionBattle();
        }

        if (this.keyStates[6] > this.keyThreshold) {
            // Back always goes to screen 58 here, not to a stored return screen.
            this.state = 58;
        }

    }

    // Confirm or cancel a restart of the current game
    private void updateAttritionStatus()
    {
        if (returnStates[this.state] == 13)
        {
            if (this.keyStates[5] > this.keyThreshold)
            {
                // A clock seed gives the restarted game a new random sequence.
                this.random = new Random(System.currentTimeMillis());
                // levelNumber advances before startAttritionBattle. The points are copied so the
                // finished-game screen can put them back on key 5.
                levelNumber++;
                savedPlayerForces = playerForces;
                savedEnemyForces = enemyForces;
                startAttritionBattle();
            }

            if (this.keyStates[6] > this.keyThreshold)
            {
                this.state = 13;
            }
        }
        else if (this.keyStates[5] > this.keyThreshold && returnStates[this.state] == 3)
        {
            this.state = 3;
        }
        else
        {
            // This branch also runs when the return state is 3 but key 5 is not held, because that
            // test shares its condition with the key test. Here the keys swap roles compared with
            // the return-state-13 branch: key 5 goes to state 58 and key 6 restarts.
            if (this.keyStates[5] > this.keyThreshold)
            {
                this.state = 58;
            }

            if (this.keyStates[6] > this.keyThreshold)
            {
                this.random = new Random(System.currentTimeMillis());
                levelNumber++;
                savedPlayerForces = playerForces;
                savedEnemyForces = enemyForces;
                startAttritionBattle();
            }
        }
    }

    // Handle campaign mode selection
    private void updateMapListVersusComputer()
    {
        updateMenuCursor();

        if (this.keyStates[2] > this.keyThreshold && menuSelection[this.state] == 0)
        {
            // Level choices wrap over 19 entries, 0 to 18, which become levels 1 to 19 on confirm.
            if (--subCursor < 0)
            {
                subCursor = 18;
            }
        }

        if (this.keyStates[3] > this.keyThreshold && menuSelection[this.state] == 0)
        {
            if (++subCursor > 18)
            {
                subCursor = 0;
            }
        }

        // Row 1 is checked first and returns, so the confirm block below only ever handles row 0.
        // Both indices are cleared before entering state 22, and state 22 records this screen as
        // its return state.
        if ((this.keyStates[5] > this.keyThreshold || this.keyStates[4] > this.keyThreshold) && menuSelection[this.state] == 1)
        {
            subCursor = 0;
            selectedIndex = 0;
            returnStates[22] = this.state;
            this.state = 22;
            return;
        }

        if (this.keyStates[5] > this.keyThreshold || this.keyStates[4] > this.keyThreshold)
        {
            if (menuSelection[this.state] == 0)
            {
                levelNumber = (byte)(subCursor + 1);
                startSkirmishMap((byte)(subCursor + 1), (byte)0);
                // Areas up to 100, 225 and 400 tiles give 5, 10 and 15 pieces and sizes 0 to 2.
                // These are the same counts and sizes the custom setup pairs with 10, 15 and 20. A
                // 12 by 15 map (180 tiles) gets 10 pieces. Above 400 no pieces are placed and
                // mapSizeClass keeps its old value.
                int unitCount = 0;

                // The number of pieces depends on the map area
                if (mapColumns * mapRows <= 100)
                {
                    unitCount = 5;
                    mapSizeClass = 0;
                }
                else if (mapColumns * mapRows <= 225)
                {
                    unitCount = 10;
                    mapSizeClass = 1;
                }
                else if (mapColumns * mapRows <= 400)
                {
                    unitCount = 15;
                    mapSizeClass = 2;
                }

                placeRandomUnits(unitCount);
                setupPassDone = false;
                queueEnemiesAsObjectives();
                queueEnemiesFreeToMove();
                runScript((byte)2);

                if (soundEnabled && inGameMusic != null)
                {
                    inGameMusic.play();
                }

                this.state = 2;
                return;
            }
        }

        if (this.keyStates[6] > this.keyThreshold)
        {
            this.state = returnStates[49];
        }
    }

    // Handle custom game setup
    private void updateRandomMapTwoPlayers()
    {
        updateMenuCursor();
        // Row 0 picks the board size in selectedIndex and row 1 the custom option in subCursor. Each
        // wraps over 0 to 2.
        if (this.keyStates[2] > this.keyThreshold && menuSelection[this.state] == 0)
        {
            if (--selectedIndex < 0)
            {
                selectedIndex = 2;
            }
        }

        if (this.keyStates[3] > this.keyThreshold && menuSelection[this.state] == 0)
        {
            if (++selectedIndex > 2)
            {
                selectedIndex = 0;
            }
        }

        if (this.keyStates[2] > this.keyThreshold && menuSelection[this.state] == 1)
        {
            if (--subCursor < 0)
            {
                subCursor = 2;
            }
        }

        if (this.keyStates[3] > this.keyThreshold && menuSelection[this.state] == 1)
        {
            if (++subCursor > 2)
            {
                subCursor = 0;
            }
        }

        if (this.keyStates[5] > this.keyThreshold)
        {
            levelNumber = 1;
            this.random = new Random(System.currentTimeMillis());
            environment = (byte)subCursor;
            gameMode = 2;
            switch (selectedIndex)
            {
                case 0:
                    generateMap((byte)10, (byte)0);
                    placeRandomUnits(5);
                    break;
                case 1:
                    generateMap((byte)15, (byte)1);
                    placeRandomUnits(10);
                    break;
                case 2:
                    generateMap((byte)20, (byte)2);
                    placeRandomUnits(15);
                    break;
            }

            setupPassDone = false;
            runScript((byte)2);
            // levelNumber is set again after the script has run, so the custom game reaches state 2 with
            // levelNumber 1 whatever the earlier calls left in it.
            levelNumber = 1;

            if (soundEnabled && inGameMusic != null)
            {
                inGameMusic.play();
            }

            this.state = 2;
        }

        if (this.keyStates[6] > this.keyThreshold)
        {
            this.state = returnStates[23];
        }
    }

    // Scroll a text page
    private void updateVersionScreen()
    {
        if (this.keyStates[0] > this.keyThreshold && textScrollOffset > 0)
        {
            textScrollOffset--;
        }

        // textLinesDrawn is negative only while text remains below the page, which bounds scrolling
        // down. Scrolling up stops at 0.
        if (this.keyStates[1] > this.keyThreshold && textLinesDrawn < 0)
        {
            textScrollOffset++;
        }

        if (this.keyStates[6] > this.keyThreshold)
        {
            this.state = returnStates[12];
        }
    }

    // Handle a text screen with three pages
    private void updateMissionInfo()
    {
        if (this.keyStates[2] > this.keyThreshold)
        {
            // Switching page starts the new page from the top.
            textScrollOffset = 0;
            if (--selectedIndex < 0)
            {
                selectedIndex = 2;
            }
        }

        if (this.keyStates[3] > this.keyThreshold)
        {
            textScrollOffset = 0;
            if (++selectedIndex > 2)
            {
                selectedIndex = 0;
            }
        }

        if (this.keyStates[0] > this.keyThreshold && textScrollOffset > 0 && selectedIndex == 2)
        {
            textScrollOffset--;
        }

        if (this.keyStates[1] > this.keyThreshold && textLinesDrawn < 0 && selectedIndex == 2)
        {
            textScrollOffset++;
        }

        if (this.keyStates[6] > this.keyThreshold)
        {
            this.state = 25;
        }

        if (this.keyStates[5] > this.keyThreshold)
        {
            this.state = 2;
        }

        if (this.keyStates[0] > this.keyThreshold && textScrollOffset > 0 && (selectedIndex == 1 || selectedIndex == 2))
        {
            textScrollOffset--;
        }

        if (this.keyStates[1] > this.keyThreshold && textLinesDrawn < 0 && (selectedIndex == 1 || selectedIndex == 2))
        {
            textScrollOffset++;
        }
    }

    // Handle exit prompt confirmation
    private void updateExitPrompt()
    {
        if (this.keyStates[5] > this.keyThreshold)
        {
            // State is saved before the MIDlet is torn down. destroyApp is called directly because
            // notifyDestroyed alone does not make the platform call it.
            saveProgress();
            JTF.instance.destroyApp(false);
            JTF.instance.notifyDestroyed();
        }

        if (this.keyStates[6] > this.keyThreshold)
        {
            if (inGameMusic != null)
            {
                inGameMusic.stop();
            }

            // Dropping the reference lets the image be collected.
            terrainImage = null;
            this.state = 1;
        }
    }

    // Handle the sound on/off prompt
    private void updateSoundPrompt()
    {
        if (this.keyStates[5] > this.keyThreshold || this.keyStates[4] > this.keyThreshold)
        {
            soundEnabled = true;
            // Either answer clears the first-launch flag and is saved at once, so the choice
            // persists.
            firstLaunch = 0;
            saveProgress();
            this.state = 8;
        }

        if (this.keyStates[6] > this.keyThreshold)
        {
            soundEnabled = false;
            firstLaunch = 0;
            saveProgress();
            this.state = 8;
        }
    }

    // Handle language selection
    private void updateLanguageSelect()
    {
        if (this.keyStates[2] > this.keyThreshold)
        {
            if (--selectedIndex < 0)
            {
                selectedIndex = Unit.languages.length - 1;
            }
        }

        if (this.keyStates[3] > this.keyThreshold)
        {
            if (++selectedIndex >= Unit.languages.length)
            {
                selectedIndex = 0;
            }
        }

        if (this.keyStates[5] > this.keyThreshold)
        {
            languageIndex = selectedIndex;
            // Column 1 of the chosen languages row names the text file. The loaded texts replace
            // the current ones before state 76.
            this.texts = JTF.loadText("/text_" + Unit.languages[languageIndex][1] + ".txt");
            this.state = 76;
        }
    }

    // Start new campaign
    private void updateNewCampaignPrompt()
    {
        if (this.keyStates[5] > this.keyThreshold)
        {
            textScrollOffset = 0;
            gameMode = 1;
            // clearLevelData runs with levelNumber 0, and levelNumber becomes 1 only after it. Clearing the
            // three kinds means no units carry into the first level.
            levelNumber = 0;
            campaignLevel = 1;
            carriedHeroRank1 = -1;
            carriedHeroRank2 = -1;
            carriedHeroRank3 = -1;
            clearLevelData();
            levelNumber = 1;
            loadStep(levelNumber, (byte)0);
        }

        if (this.keyStates[6] > this.keyThreshold)
        {
            this.state = returnStates[20];
        }
    }

    // Leave the screen on any confirm or back key
    private void updateTitleBanner()
    {
        if (this.keyStates[5] > this.keyThreshold || this.keyStates[6] > this.keyThreshold || this.keyStates[4] > this.keyThreshold)
        {
            // The animation is timed from this tick.
            animationStartTick = this.tickCount;
            terrainImage = null;
            this.state = 1;
        }
    }

    // Move unit with confirmation
    private void updateAttackCloseUp()
    {
        if (this.keyStates[10] > this.keyThreshold)
        {
            resetAnimationCounters();
            attacking = true;
            projectileInFlight = false;
            this.state = 41;
            // Tiles 48 and 49 are cleared once the unit stands on them
            if ((tileTypes[getUnit(targetUnitId).col][getUnit(targetUnitId).row] == 48
                    || tileTypes[getUnit(targetUnitId).col][getUnit(targetUnitId).row] == 49) && !isAircraft(targetUnitId))
            {
                // Units for which isAircraft holds leave the tile unchanged.
                tileTypes[getUnit(targetUnitId).col][getUnit(targetUnitId).row] = 0;
            }
        }
    }

    // Return to the map
    private void updateHealCloseUp()
    {
        if (this.keyStates[10] > this.keyThreshold)
        {
            resetAnimationCounters();
            cursorVisible = true;
            this.state = 2;
        }
    }

    // Dismiss message
    private void updateFloatingText()
    {
        if (this.keyStates[10] > this.keyThreshold)
        {
            resetAnimationCounters();
            message = null;
            cursorVisible = true;
            this.state = 2;
        }
    }

    // Finish an attack and remove the unit if it was destroyed
    private void updateAttackResult()
    {
        if (this.keyStates[10] > this.keyThreshold)
        {
            // unitExists is tested first, so getUnit is only asked for a unit that is still present.
            if (unitExists(targetUnitId) && getUnit(targetUnitId).hp <= 0)
            {
                destroyUnit(targetUnitId);
                resetAnimationCounters();
                attacking = false;
                // Unlike the other branch, message is kept while state 40 runs with this timer.
                messageY = 160;
                this.state = 40;
                cursorVisible = true;
            }
            else
            {
                resetAnimationCounters();
                message = null;
                attacking = false;
                this.state = 2;
                cursorVisible = true;
            }
        }
    }

    // Scrollable text screen; any key returns to the map
    private void updateMissionDialogue()
    {
        if (this.keyStates[4] > this.keyThreshold)
        {
            this.state = 2;
        }

        if (this.keyStates[5] > this.keyThreshold)
        {
            this.state = 2;
        }

        if (this.keyStates[6] > this.keyThreshold)
        {
            this.state = 2;
        }

        if (this.keyStates[0] > this.keyThreshold && textScrollOffset > 0)
        {
            textScrollOffset--;
        }

        if (this.keyStates[1] > this.keyThreshold && textLinesDrawn < 0)
        {
            textScrollOffset++;
        }
    }

    // Skip the running animation or start a new one
    private void updateHeroRanks()
    {
        // The first press of key 6 only stops a running animation, and a second press starts a new
        // one from this tick. Key 5 acts only when key 6 is not held.
        if (this.keyStates[6] > this.keyThreshold && animationStartTick != 0)
        {
            animationStartTick = 0;
        }
        else if (this.keyStates[6] > this.keyThreshold && animationStartTick == 0)
        {
            animationStartTick = this.tickCount;
            animationCounter = 0;
            animationStep = 1;
            this.state = 46;
        }
        else if (this.keyStates[5] > this.keyThreshold)
        {
            this.state = 3;
        }
    }

    // Handle the mode result screen
    private void updateRewardList()
    {
        if (gameMode == 1)
        {
            // Campaign mode
            if (this.keyStates[6] > this.keyThreshold && animationStartTick == 0)
            {
                // campaignLevel never passes 16.
                if (campaignLevel + 1 <= 16)
                {
                    campaignLevel++;
                }

                levelNumber++;
                // After level 16 the campaign ends in state 75 instead of another stage.
                if (levelNumber <= 16)
                {
                    loadStep(levelNumber, (byte)0);
                }
                else
                {
                    textScrollOffset = 0;
                    this.state = 75;
                }
            }
            else if (this.keyStates[6] > this.keyThreshold && animationStartTick != 0)
            {
                // Key 6 during the animation sets progress and step to 100 and stays on this
                // screen. Only a press with no animation running moves on.
                animationStartTick = 0;
                animationCounter = 100;
                animationStep = 100;
            }
            else if (this.keyStates[5] > this.keyThreshold)
            {
                animationStartTick = 0;
                animationCounter = 0;
                animationStep = 1;
                this.state = 47;
            }
        }
        else if (gameMode == -2)
        {
            if (this.keyStates[6] > this.keyThreshold && animationStartTick == 0)
            {
                updateStars();
                saveProgress();

                if (inGameMusic != null)
                {
                    inGameMusic.stop();
                }

                this.state = 8;
            }
            else if (this.keyStates[6] > this.keyThreshold && animationStartTick != 0)
            {
                animationStartTick = 0;
                animationCounter = 100;
                animationStep = 100;
            }
            else if (this.keyStates[5] > this.keyThreshold)
            {
                this.state = 3;
            }
        }
    }

    // Countdown before leaving the screen
    private void updateUnlockNotice()
    {
        // The decrement sits behind the key test, so scriptIndex drops only on a press of key 6.
        // Starting from 3, the presses leave 2 and 1 (state 74 each time), and the third reaches 0
        // and goes to state 3. A count already at 0 or below leaves on the first press.
        if (this.keyStates[6] > this.keyThreshold && --scriptIndex > 0)
        {
            this.state = 74;
        }
        else if (this.keyStates[6] > this.keyThreshold)
        {
            this.state = 3;
        }
    }

    // Handle the choices at the end of a game
    private void updateLevelResult()
    {
        if (this.keyStates[0] > this.keyThreshold && textScrollOffset > 0)
        {
            textScrollOffset--;
        }

        if (this.keyStates[1] > this.keyThreshold && textLinesDrawn < 0)
        {
            textScrollOffset++;
        }

        switch (gameMode)
        {
            case -4:
                if (this.keyStates[6] > this.keyThreshold)
                {
                    // Key 6 continues to state 52 only while both sides have points. With either
                    // side at 0 or below the war ends in state 75 with the sound stopped.
                    if (playerForces > 0 && enemyForces > 0)
                    {
                        returnStates[52] = this.state;
                        this.state = 52;
                    }
                    else
                    {
                        if (inGameMusic != null)
                        {
                            inGameMusic.stop();
                        }

                        this.state = 75;
                    }
                }

                if (this.keyStates[5] > this.keyThreshold)
                {
                    // The points copied at restart are put back before saving and leaving.
                    enemyForces = savedEnemyForces;
                    playerForces = savedPlayerForces;

                    if (gameMode == -4)
                    {
                        saveProgress();
                    }

                    if (inGameMusic != null)
                    {
                        inGameMusic.stop();
                    }

                    this.state = 8;
                }

                break;

            case -2:
                if (this.keyStates[5] > this.keyThreshold)
                {
                    updateStars();
                    saveProgress();

                    if (inGameMusic != null)
                    {
                        inGameMusic.stop();
                    }
                }

                if (this.keyStates[6] > this.keyThreshold)
                {
                    animationStartTick = this.tickCount;
                    animationCounter = 0;
                    animationStep = 1;
                    this.state = 46;
                }

                break;

            case -1:
                if (this.keyStates[6] > this.keyThreshold)
                {
                    if (levelWon)
                    {
                        updateBestLevel();
                        saveProgress();
                        // On levelWon levelNumber advances before the next one starts. Otherwise
                        // progress is saved and the game leaves for state 8.
                        levelNumber++;
                        startQuickBattle();
                    }
                    else
                    {
                        updateBestLevel();
                        saveProgress();

                        if (inGameMusic != null)
                        {
                            inGameMusic.stop();
                        }

                        this.state = 8;
                    }
                }

                if (this.keyStates[5] > this.keyThreshold)
                {
                    updateBestLevel();
                    saveProgress();

                    if (inGameMusic != null)
                    {
                        inGameMusic.stop();
                    }

                    this.state = 8;
                }

                break;

            case 1:
                if (levelWon)
                {
                    // Remember the surviving units for the next level
                    if (this.keyStates[6] > this.keyThreshold)
                    {
                        updateStars();
                        // Pieces 1 to 3 that still exist keep their level for the next level. A
                        // missing piece is stored as -1.
                        carriedHeroRank1 = unitExists((byte)1) ? getUnit((byte)1).rank : -1;
                        carriedHeroRank2 = unitExists((byte)2) ? getUnit((byte)2).rank : -1;
                        carriedHeroRank3 = unitExists((byte)3) ? getUnit((byte)3).rank : -1;
                        saveProgress();
                        animationStartTick = this.tickCount;
                        animationCounter = 0;
                        animationStep = 1;
                        this.state = 47;
                    }
                    else if (this.keyStates[5] > this.keyThreshold)
                    {
                        // Within this case only the key 5 path raises campaignLevel; the key 6
                        // path above leaves it unchanged.
                        if (campaignLevel + 1 <= 16)
                        {
                            campaignLevel++;
                        }

                        updateStars();
                        carriedHeroRank1 = unitExists((byte)1) ? getUnit((byte)1).rank : -1;
                        carriedHeroRank2 = unitExists((byte)2) ? getUnit((byte)2).rank : -1;
                        carriedHeroRank3 = unitExists((byte)3) ? getUnit((byte)3).rank : -1;
                        saveProgress();
                        resetGameState();

                        if (inGameMusic != null)
                        {
                            inGameMusic.stop();
                        }

                        this.state = 8;
                    }
                }
                else
                {
                    // Retry the level or leave
                    if (this.keyStates[6] > this.keyThreshold)
                    {
                        updateStars();
                        saveProgress();
                        // The retry replays the same level with loadProgress back at 0.
                        loadProgress = 0;
                        loadStep(levelNumber, (byte)0);
                    }
                    else if (this.keyStates[5] > this.keyThreshold)
                    {
                        updateStars();
                        saveProgress();

                        if (inGameMusic != null)
                        {
                            inGameMusic.stop();
                        }

                        this.state = 8;
                    }
                }

                break;
        }

        // This runs after the switch in every mode, so key 5 always ends in state 8 with the sound
        // stopped. It overrides a state set by key 6 in the same frame. It is the only exit on key
        // 5 for mode -2 and for modes that have no case.
        if (this.keyStates[5] > this.keyThreshold)
        {
            if (inGameMusic != null)
            {
                inGameMusic.stop();
            }

            this.state = 8;
        }
    }

    // Choose the target of action 1 and start its animation
    private void updateBomberTarget()
    {
        // Cursor keys use the repeat threshold, so a held key keeps moving. The confirm and back
        // keys use the press threshold.
        if (this.keyStates[0] > this.repeatThreshold)
        {
            moveCursorUp();
        }

        if (this.keyStates[1] > this.repeatThreshold)
        {
            moveCursorDown();
        }

        if (this.keyStates[3] > this.repeatThreshold)
        {
            moveCursorRight();
        }

        if (this.keyStates[2] > this.repeatThreshold)
        {
            moveCursorLeft();
        }

        if (this.keyStates[4] > this.keyThreshold || this.keyStates[5] > this.keyThreshold)
        {
            // gameMode 1 and the negative finished modes charge the campaign funds from column 0
            // of the action's row. The custom game charges column 1, and only while costs are
            // enabled.
            if (gameMode <= 1)
            {
                funds -= Unit.strikePrices[1][0];
            }
            else
            {
                if (playerTurn)
                {
                    playerOneFunds -= Unit.strikePrices[1][1];
                }
                else
                {
                    playerTwoFunds -= Unit.strikePrices[1][1];
                }
            }

            attackIndex = nextRandom(2);
            animationCounter = 0;
            animationStep = 0;
            savedOffsetX = cameraX;
            savedOffsetY = cameraY;
            // Tiles are 32 pixels, so cursor column 3 gives x 96.
            aircraftX = cursorCol * 32;
            // Values 0 and 1 start the animation at the top edge; any other value starts it at the
            // bottom, at mapRows * 32 pixels (480 for 15 rows). selectedIndex records which edge was
            // chosen.
            if (nextRandom(3) <= 1)
            {
                selectedIndex = 0;
                aircraftY = 0;
            }
            else
            {
                selectedIndex = 1;
                aircraftY = mapRows * 32;
            }

            // The cursor stays disabled during the animation until a later screen turns it on
            // again.
            cursorVisible = false;
            savedCol = cursorCol;
            savedRow = cursorRow;
            this.state = 38;
        }
        else if (this.keyStates[6] > this.keyThreshold)
        {
            animationStep = 0;
            animationCounter = 0;
            this.state = 2;
        }
    }

    // Choose the target of action 2 and start its animation
    private void updateJetTarget()
    {
        if (this.keyStates[0] > this.repeatThreshold)
        {
            moveCursorUp();
        }

        if (this.keyStates[1] > this.repeatThreshold)
        {
            moveCursorDown();
        }

        if (this.keyStates[3] > this.repeatThreshold)
        {
            moveCursorRight();
        }

        if (this.keyStates[2] > this.repeatThreshold)
        {
            moveCursorLeft();
        }

        if (this.keyStates[4] > this.keyThreshold || this.keyStates[5] > this.keyThreshold)
        {
            if (gameMode <= 1)
            {
                funds -= Unit.strikePrices[2][0];
            }
            else
            {
                if (playerTurn)
                {
                    playerOneFunds -= Unit.strikePrices[2][1];
                }
                else
                {
                    playerTwoFunds -= Unit.strikePrices[2][1];
                }
            }

            attackIndex = nextRandom(2);
            savedOffsetX = cameraX;
            savedOffsetY = cameraY;

            if (nextRandom(3) <= 1)
            {
                selectedIndex = 0;
                // The left-edge start is one tile outside the map at -32. The right edge is
                // mapColumns * 32.
                aircraftX = -32;
            }
            else
            {
                selectedIndex = 1;
                aircraftX = mapColumns * 32;

                // From the right edge the step starts at the last pattern index, which is 4 for
                // both five-entry patterns.
                switch (attackIndex)
                {
                    case 0:
                        animationStep = jetStrikePattern0.length - 1;
                        break;
                    case 1:
                        animationStep = jetStrikePattern1.length - 1;
                        break;
                }
            }

            cursorVisible = false;
            savedCol = cursorCol;
            savedRow = cursorRow;
            this.state = 37;
        }
        else if (this.keyStates[6] > this.keyThreshold)
        {
            this.state = 2;
        }
    }

    // Choose the target of action 0 and compute its reach
    private void updateArtilleryTarget()
    {
        if (this.keyStates[0] > this.repeatThreshold)
        {
            moveCursorUp();
        }

        if (this.keyStates[1] > this.repeatThreshold)
        {
            moveCursorDown();
        }

        if (this.keyStates[3] > this.repeatThreshold)
        {
            moveCursorRight();
        }

        if (this.keyStates[2] > this.repeatThreshold)
        {
            moveCursorLeft();
        }

        if (this.keyStates[4] > this.keyThreshold || this.keyStates[5] > this.keyThreshold)
        {
            if (gameMode <= 1)
            {
                funds -= Unit.strikePrices[0][0];
            }
            else
            {
                if (playerTurn)
                {
                    playerOneFunds -= Unit.strikePrices[0][1];
                }
                else
                {
                    playerTwoFunds -= Unit.strikePrices[0][1];
                }
            }

            computeBarrageCells(false, 0);
            animationStep = 0;
            animationCounter = 0;
            this.state = 30;
        }
        else if (this.keyStates[6] > this.keyThreshold)
        {
            animationStep = 0;
            animationCounter = 0;
            this.state = 2;
        }
    }
    private void updateBattlefield() {
        // Indexes 6, 7, 8, 9, 5 and 4 fire once per press through keyThreshold. The arrow keys 0
        // to 3 use repeatThreshold so they repeat while held.
        if (keyStates[6] > keyThreshold) {
            returnStates[25] = state;
            state = 25;
        }
        // cycle backwards to the previous selectable unit
        if (keyStates[7] > keyThreshold && playerHasUnits()) {
            int previousSlot = units.length - 1;
            if (selectedUnit != -1) {
                previousSlot = indexOfUnit(selectedUnit);
            }
            do {
                if (--previousSlot >= 0) {
                    // selectedUnit is reset before the null check, so a null slot leaves -1 rather
                    // than a stale id.
                    selectedUnit = -1;
                    if (units[previousSlot] == null) {
                        continue;
                    }
                } else {
                    // Wrapping below index 0 restarts from the last slot.
                    previousSlot = units.length - 1;
                    if (units[previousSlot] == null) {
                        continue;
                    }
                }
                selectedUnit = units[previousSlot].id;
            } while (!unitExists(selectedUnit) || getUnit(selectedUnit).aiControlled
                    || units[previousSlot] == null || getUnit(selectedUnit).inactive
                    || getUnit(selectedUnit).type == 16);
            if (playerTurn || gameMode == 2) {
                hasPendingOrder = true;
                if (!getUnit(selectedUnit).hasMoved) {
                    buildMoveRange();
                } else {
                    moveRangeCells.clear();
                }
            }

            cursorCol = getUnit(selectedUnit).col;
            cursorRow = getUnit(selectedUnit).row;
        }
        // cycle forwards to the next selectable unit
        if (keyStates[8] > keyThreshold && playerHasUnits()) {
            int nextSlot = -1;
            if (selectedUnit != -1) {
                nextSlot = indexOfUnit(selectedUnit);
            }
            do {
                ++nextSlot;
                if (nextSlot < units.length) {
                    selectedUnit = -1;
                    if (units[nextSlot] == null) {
                        continue;
                    }
                    selectedUnit = units[nextSlot].id;
                } else {
                    // Wrapping past the end restarts from slot 0.
                    nextSlot = 0;
                    if (units[0] == null) {
                        continue;
                    }
                    selectedUnit = units[0].id;
                }
            } while (!unitExists(selectedUnit) || getUnit(selectedUnit).aiControlled
                    || units[nextSlot] == null || getUnit(selectedUnit).inactive
                    || getUnit(selectedUnit).type == 16);
            if (playerTurn || gameMode == 2) {
                hasPendingOrder = true;
                if (!getUnit(selectedUnit).hasMoved) {
                    buildMoveRange();
                } else {
                    moveRangeCells.clear();
                }
            }

            cursorCol = getUnit(selectedUnit).col;
            cursorRow = getUnit(selectedUnit).row;
        }
        // This screen opens only during the player's turn, or in gameMode 2 on either turn.
        if (keyStates[9] > keyThreshold && (playerTurn || gameMode == 2)) {
            returnStates[27] = state;
            state = 27;
        }
        if (keyStates[5] > keyThreshold) {
            textScrollOffset = 0;
            returnStates[24] = state;
            state = 24;
        }
        if (keyStates[0] > repeatThreshold) {
            moveCursorUp();
        }
        if (keyStates[1] > repeatThreshold) {
            moveCursorDown();
        }
        if (keyStates[3] > repeatThreshold) {
            moveCursorRight();
        }
        if (keyStates[2] > repeatThreshold) {
            moveCursorLeft();
        }
        if (keyStates[4] > keyThreshold) {
            // A unit can be picked only while the view is settled on the cursor cell, when cursorScreenX +
            // cameraX equals cursorCol * 32. For column 3 that is 96. A value of 127 in unitIds is
            // treated as no unit.
            if (!hasPendingOrder && unitIds[cursorCol][cursorRow] != 127
                    && unitExists(unitIds[cursorCol][cursorRow])
                    && !getUnit(unitIds[cursorCol][cursorRow]).aiControlled
                    && !getUnit(unitIds[cursorCol][cursorRow]).inactive
                    && cursorScreenX + cameraX == cursorCol * 32
                    && cursorScreenY + cameraY == cursorRow * 32) {
                if (gameMode != 3 || playerTurn) {
                    selectedUnit = unitIds[cursorCol][cursorRow];
                    hasPendingOrder = true;
                    // A unit standing on a cell of type 16 cannot stay selected.
                    if (unitTypes[cursorCol][cursorRow] == 16) {
                        selectedUnit = -1;
                        return;
                    }

                    if (!getUnit(selectedUnit).hasMoved
                            && getUnit(unitIds[cursorCol][cursorRow]).type != 16) {
                        buildMoveRange();
                    } else {
                        moveRangeCells.clear();
                    }
                }
                return;
            }
            if (!hasPendingOrder && unitIds[cursorCol][cursorRow] != 127
                    && unitExists(unitIds[cursorCol][cursorRow])
                    && getUnit(unitIds[cursorCol][cursorRow]).aiControlled
                    && cursorScreenX + cameraX == cursorCol * 32
                    && cursorScreenY + cameraY == cursorRow * 32) {
                if (moveRangeCells != null) {
                    moveRangeCells.clear();
                    return;
                }
            } else if (hasPendingOrder && unitExists(selectedUnit)
                    && unitTypes[cursorCol][cursorRow] == 127 && selectedUnit != -1
                    && getUnit(selectedUnit).type != 16) {
                if (unitExists(selectedUnit) && !getUnit(selectedUnit).hasMoved) {
                    if (isReachableCell(cursorCol, cursorRow)) {
                        endTurnDeclined = false;
                        walkingUnitId = selectedUnit;
                        moveUnit(selectedUnit, cursorCol, cursorRow, false);
                        moveRangeCells.clear();
                        state = 31;
                        return;
                    }
                }
            } else {
                // Support actions are tested before the enemy check. Only types 7 to 9 use
                // healUnit and only types 10 to 12 use repairUnit. Either one ends
                // the selection.
                if (hasPendingOrder && unitExists(selectedUnit)
                        && unitExists(unitIds[cursorCol][cursorRow])
                        && !getUnit(unitIds[cursorCol][cursorRow]).aiControlled
                        && !getUnit(unitIds[cursorCol][cursorRow]).inactive
                        && getUnit(unitIds[cursorCol][cursorRow]).isDamaged()
                        && hasTargetInRange(selectedUnit, unitIds[cursorCol][cursorRow])
                        && selectedUnit != -1
                        && selectedUnit != unitIds[cursorCol][cursorRow]
                        && (getUnit(selectedUnit).type == 7
                            || getUnit(selectedUnit).type == 8
                            || getUnit(selectedUnit).type == 9)) {
                    healUnit(selectedUnit, unitIds[cursorCol][cursorRow]);
                    endTurnDeclined = false;
                    selectedUnit = -1;
                    hasPendingOrder = false;
                    return;
                }
                if (hasPendingOrder && unitExists(selectedUnit)
                        && unitExists(unitIds[cursorCol][cursorRow])
                        && !getUnit(unitIds[cursorCol][cursorRow]).aiControlled
                        && !getUnit(unitIds[cursorCol][cursorRow]).inactive
                        && getUnit(unitIds[cursorCol][cursorRow]).isDamaged()
                        && hasTargetInRange(selectedUnit, unitIds[cursorCol][cursorRow])
                        && selectedUnit != -1
                        && selectedUnit != unitIds[cursorCol][cursorRow]
                        && (getUnit(selectedUnit).type == 10
                            || getUnit(selectedUnit).type == 11
                            || getUnit(selectedUnit).type == 12)) {
                    repairUnit(selectedUnit, unitIds[cursorCol][cursorRow]);
                    endTurnDeclined = false;
                    selectedUnit = -1;
                    hasPendingOrder = false;
                    return;
                }
                if (hasPendingOrder && unitExists(selectedUnit)
                        && unitExists(unitIds[cursorCol][cursorRow])
                        && getUnit(unitIds[cursorCol][cursorRow]).aiControlled && selectedUnit != -1) {
                    attack(selectedUnit, unitIds[cursorCol][cursorRow]);
                    endTurnDeclined = false;
                } else if (hasPendingOrder && unitExists(unitIds[cursorCol][cursorRow])
                        && !getUnit(unitIds[cursorCol][cursorRow]).inactive
                        && !getUnit(unitIds[cursorCol][cursorRow]).aiControlled) {
                    // Pressing on the already selected unit deselects it.
                    if (selectedUnit == unitIds[cursorCol][cursorRow]) {
                        selectedUnit = -1;
                        hasPendingOrder = false;
                        return;
                    }

                    selectedUnit = unitIds[cursorCol][cursorRow];
                    hasPendingOrder = true;
                    if (unitTypes[cursorCol][cursorRow] == 16) {
                        selectedUnit = -1;
                        return;
                    }

                    if (!getUnit(selectedUnit).hasMoved
                            && getUnit(unitIds[cursorCol][cursorRow]).type != 16) {
                        buildMoveRange();
                    } else {
                        moveRangeCells.clear();
                    }
                    return;
                }

                // Any other press clears the selection.
                hasPendingOrder = false;
                selectedUnit = -1;
            }
        }
    }

    // collects the cells reachable by the selected unit in a diamond around it
    private void buildMoveRange() {
        moveRangeCells = new ByteList();
        boolean pastCenter = false;

        byte range;
        // On tiles 24 to 39 the range drops to 1, except for unit types 30 and 31.
        if (inRange(tileTypes[getUnit(selectedUnit).col][getUnit(selectedUnit).row], 24, 39)
                && getUnit(selectedUnit).type != 31 && getUnit(selectedUnit).type != 30) {
            range = 1;
        } else {
            range = getUnit(selectedUnit).moveRange;
        }

        byte unitCol = getUnit(selectedUnit).col;
        byte unitRow = getUnit(selectedUnit).row;
        int halfWidth = 0;

        for (byte row = (byte) (unitRow - range); row <= (byte) (unitRow + range); ++row) {
            for (byte col = (byte) (unitCol - halfWidth); col <= (byte) (unitCol + halfWidth); ++col) {
                if (col < mapColumns && col >= 0 && row < mapRows && row >= 0) {
                    computePath(selectedUnit, col, row);
                    // pathBuffer holds col,row byte pairs, so size / 2 is the step count. A cell
                    // is kept only if a path exists and it is no longer than the range. An empty
                    // path rejects the cell.
                    if (pathBuffer.size > 0 && pathBuffer.size / 2 <= range) {
                        // moveRangeCells keeps the same col,row pair layout, two bytes per reachable
                        // cell.
                        moveRangeCells.add(col);
                        moveRangeCells.add(row);
                    }

                    if (row == unitRow) {
                        pastCenter = true;
                    }
                }
            }

            if (!pastCenter) {
                ++halfWidth;
            } else {
                --halfWidth;
            }
        }
    }

    public final void hideNotify() {
        // Clears all 11 key states so a key held when the canvas was hidden does not stay pressed.
        for (int slot = 0; slot < 11; ++slot) {
            keyStates[slot] = 0;
        }
    }

    public GameScreen() {
        setFullScreenMode(true);
        loadImages();
        visibleColumns = 9;
        visibleRows = 12;
        titleTopLineX = 240;
        texts = JTF.loadText("/text_" + Unit.languages[languageIndex][1] + ".txt");
        // The 11 entries match the key indexes 0 to 10 read in updateBattlefield.
        keyStates = new byte[11];

        for (int slot = 0; slot < 11; ++slot) {
            keyStates[slot] = 0;
        }

        random = new Random(System.currentTimeMillis());
        // All drawing goes to this 240x320 buffer. paint only copies it with anchor 20, which is
        // TOP | LEFT.
        backBuffer = Image.createImage(240, 320);
        canvasGraphics = backBuffer.getGraphics();
        defaultImage = Image.createImage(1, 1);
        loadLogo(0);
    }

    private static void moveCursorLeft() {
        // Cells are 32 pixels. The cursor steps only once the view has caught up with the current
        // cell, so one step happens per scroll.
        if (cursorCol > 0 && cursorScreenX + cameraX == cursorCol * 32) {
            --cursorCol;
        }
    }

    private static void moveCursorRight() {
        if (cursorCol < mapColumns - 1 && cursorScreenX + cameraX == cursorCol * 32) {
            ++cursorCol;
        }
    }

    private static void moveCursorUp() {
        if (cursorRow > 0 && cursorScreenY + cameraY == cursorRow * 32) {
            --cursorRow;
        }
    }

    private static void moveCursorDown() {
        if (cursorRow < mapRows - 1 && cursorScreenY + cameraY == cursorRow * 32) {
            ++cursorRow;
        }
    }

    public final void paint(Graphics g) {
        g.drawImage(backBuffer, 0, 0, 20);
    }

    private void drawRankIcon(Graphics g, byte rank, int x, int y, boolean showCurrentRank) {
        // Clips to the 12x12 bottom-right corner of a 32-pixel cell.
        g.setClip(x + 32 - 12, y + 32 - 12, 12, 12);
        byte rankFrame;
        // When showCurrentRank is false the index is shifted up by one. Values of 4 and above show frame 3.
        if ((rankFrame = showCurrentRank ? rank : (byte) (rank + 1)) >= 4) {
            rankFrame = 3;
        }

        switch (rankFrame) {
            case -1:
            case 0:
                g.setClip(x + 32 - 12, y + 32 - 12, 12, 12);
                g.drawImage(iconImage, x + 32 - 12 - 177, y + 32 - 12 - 12, 20);
                break;
            case 1:
                g.drawImage(iconImage, x - 157, y + 32 - 12, 20);
                break;
            case 2:
                // The clip starts at x + 20, so drawing at x - 169 shows image columns 189
                // to 200. Frames 1 to 3 sit at 177, 189 and 201.
                g.drawImage(iconImage, x - 169, y + 32 - 12, 20);
                break;
            case 3:
                g.drawImage(iconImage, x - 181, y + 32 - 12, 20);
                break;
            default:
        }
    }

    private void drawLostIcon(Graphics g, int x, int y) {
        // Shows a square of the image's height, taken from image x 111 and centred vertically in
        // the 32-pixel cell.
        g.setClip(x, y + (32 - iconImage.getHeight()) / 2, iconImage.getHeight(),
                iconImage.getHeight());
        g.drawImage(iconImage, x - 111, y + (32 - iconImage.getHeight()) / 2, 20);
    }

    private static void drawGradient(Graphics g, int startY, int endY) {
        g.setClip(0, 0, 240, 320);
        int red = 0;
        int green = 0;
        int blue = 0;
        int targetRed = 0;
        int targetGreen = 0;
        int targetBlue = 0;
        switch (environment) {
            case 0:
                red = 139;
                green = 85;
                blue = 17;
                targetRed = 232;
                targetGreen = 180;
                targetBlue = 106;
                break;
            case 1:
                red = 81;
                green = 75;
                blue = 42;
                targetRed = 151;
                targetGreen = 151;
                targetBlue = 85;
                break;
            case 2:
                red = 62;
                green = 100;
                blue = 172;
                targetRed = 143;
                targetGreen = 204;
                targetBlue = 253;
            default:
        }

        // Each row raises every channel by one until it reaches its target. For environment 0, red
        // climbs from 139 to 232 over 93 rows. Any other environment stays solid black.
        for (int y = startY; y < endY; ++y) {
            g.setColor(red, green, blue);
            if (targetRed > red) {
                ++red;
            }

            if (targetGreen > green) {
                ++green;
            }

            if (targetBlue > blue) {
                ++blue;
            }

            g.fillRect(0, y, 240, 1);
        }

    }

    private void drawCellHighlight(Graphics g, byte col, byte row, int stripOffset) {
        // Draws a 32x32 frame from crosshairImage at horizontal offset stripOffset, placed in screen
        // space by subtracting the camera.
        g.setClip(col * 32 - cameraX, row * 32 - cameraY, 32, 32);
        g.drawImage(crosshairImage, col * 32 - cameraX - stripOffset, row * 32 - cameraY, 20);
    }

    private void drawSoftKeyLabels(String leftLabel, String rightLabel) {
        if (leftLabel != null) {
            // Labels sit at the bottom corners, 3 pixels in from the left and right edges.
            drawText(leftLabel, 3, 317, 240, 320, 0, false, 36);
        }

        if (rightLabel != null) {
            drawText(rightLabel, 237, 317, 240, 320, 0, false, 40);
        }
    }

    private void drawBackground(Graphics g) {
        g.setClip(0, 0, 240, 320);

        int x;
        for (x = 0; x < 240; x += menuBackgroundImage.getWidth()) {
            for (int y = 0; y < 320; y += menuBackgroundImage.getHeight()) {
                g.drawImage(menuBackgroundImage, x, y, 20);
            }
        }

        // The title is left out in these states.
        if (state != 53 && state != 56 && state != 55 && state != 54 && state != 70 && state != 73
                && state != 75) {
            g.drawImage(titleImage, 120, 13, 17);
        }
    }

    private void drawBorder(Graphics g, boolean fullScreen, int boxHeight) {
        // When fullScreen is true the frame fills the screen. Otherwise a box of height boxHeight is centred:
        // boxHeight = 200 gives a top of 60, a bottom row at 260, and a gradient from 60 to 272.
        int top = fullScreen ? 0 : (320 - boxHeight) / 2;
        drawGradient(g, fullScreen ? 0 : (320 - boxHeight) / 2, fullScreen ? 320 : 320 - (320 - boxHeight) / 2 + 12);
        // Frames are read from the border strip at these x offsets: top-left 0, top 12, top-right
        // 24, right side 36, bottom-right 43, bottom 55, bottom-left 67, left side 79.
        g.setClip(0, top, 12, 12);
        g.drawImage(borderImage, 0, top, 20);

        int position;
        for (position = 12; position <= 228; position += 12) {
            g.setClip(position, top, 12, 12);
            g.drawImage(borderImage, position - 12, top, 20);
        }

        g.setClip(228, top, 12, 12);
        g.drawImage(borderImage, 204, top, 20);
        position = fullScreen ? 320 : 320 - (320 - boxHeight) / 2;

        for (int y = fullScreen ? 12 : (320 - boxHeight) / 2 + 12; y <= position; y += 12) {
            // The side pieces are 7 pixels wide, at x 0 and x 233.
            g.setClip(0, y, 7, 12);
            g.drawImage(borderImage, -79, y, 20);
            g.setClip(233, y, 7, 12);
            g.drawImage(borderImage, 197, y, 20);
        }

        position = fullScreen ? 12 : (320 - boxHeight) / 2;
        g.setClip(0, 320 - position, 12, 12);
        g.drawImage(borderImage, -67, 320 - position, 20);

        for (int x = 12; x <= 228; x += 12) {
            g.setClip(x, 320 - position, 12, 12);
            g.drawImage(borderImage, x - 55, 320 - position, 20);
        }

        g.setClip(228, 320 - position, 12, 12);
        g.drawImage(borderImage, 185, 320 - position, 20);
    }

    private void drawUnitStatusIcon(Graphics g, byte unitId, int x, int y) {
        // The icon shows for ranked units, and for ids 1 to 3 in gameMode 1 or -2. Levels above 3
        // use frame 3.
        if (getUnit(unitId).special
                || (unitId == 1 || unitId == 2 || unitId == 3)
                        && (gameMode == 1 || gameMode == -2)) {
            g.setClip(x + 32 - 12, y + 32 - 12, 12, 12);
            byte rankFrame;
            if ((rankFrame = getUnit(unitId).rank) > 3) {
                rankFrame = 3;
            }

            switch (rankFrame) {
                case -1:
                case 0:
                    g.setClip(x + 32 - 12, y + 32 - 12, 12, 12);
                    g.drawImage(iconImage, x + 32 - 12 - 177, y + 32 - 24, 20);
                    break;
                case 1:
                    g.drawImage(iconImage, x - 157, y + 32 - 12, 20);
                    break;
                case 2:
                    g.drawImage(iconImage, x - 169, y + 32 - 12, 20);
                    break;
                case 3:
                    g.drawImage(iconImage, x - 181, y + 32 - 12, 20);
            }

        }
    }

    private void drawHealthBar(Graphics g, int x, int y, byte unitId) {
        // The 2-pixel clip caps the bar at 32 pixels, even when the computed width is larger.
        g.setClip(x, y, 32, 2);
        if (getUnit(unitId).aiControlled) {
            // Enemies get a red bar (0xFE0201) and own units a green one (0x5CC109).
            g.setColor(16646657);
        } else {
            g.setColor(6078729);
        }

        int barWidth = getUnit(unitId).hp;
        if (getUnit(unitId).type != 17 && getUnit(unitId).rank <= 1) {
            // Width is 32 times the hp percentage, using integer division. Health 15 of a
            // maximum of 30 gives 50%, so 16 pixels.
            barWidth = 32 * (barWidth * 100 / Unit.stats[getUnit(unitId).type][3]) / 100;
        } else if ((getUnit(unitId).type != 13 || getUnit(unitId).type != 29 || getUnit(unitId).type != 20)
                && getUnit(unitId).rank > 1) {
            switch (getUnit(unitId).type) {
                case 13:
                    if (getUnit(unitId).rank == 2) {
                        barWidth = 32 * (barWidth * 100 / Unit.upgradeTable[0][2]) / 100;
                    } else {
                        barWidth = 32 * (barWidth * 100 / Unit.upgradeTable[1][2]) / 100;
                    }
                    break;
                case 20:
                    if (getUnit(unitId).rank == 2) {
                        barWidth = 32 * (barWidth * 100 / Unit.upgradeTable[4][2]) / 100;
                    } else {
                        barWidth = 32 * (barWidth * 100 / Unit.upgradeTable[5][2]) / 100;
                    }
                    break;
                case 29:
                    if (getUnit(unitId).rank == 2) {
                        barWidth = 32 * (barWidth * 100 / Unit.upgradeTable[2][2]) / 100;
                    } else {
                        barWidth = 32 * (barWidth * 100 / Unit.upgradeTable[3][2]) / 100;
                    }
                    break;
                default:
                    break;
            }
        } else {
            // maximum hp depends on the tile the unit stands on
            int maxHealth;
            // Unlisted tiles divide by 1, so the width becomes 32 * hp and is held back only
            // by the clip.
            switch (tileTypes[getUnit(unitId).col][getUnit(unitId).row]) {
                case 54:
                    maxHealth = 25;
                    break;
                case 55:
                    maxHealth = 35;
                    break;
                case 56:
                case 57:
                case 58:
                case 59:
                    maxHealth = 30;
                    break;
                case 60:
                    maxHealth = 45;
                    break;
                case 40:
                case 41:
                case 48:
                case 49:
                case 61:
                case 62:
                case 63:
                default:
                    maxHealth = 1;
                    break;
            }
            barWidth = 32 * (barWidth * 100 / maxHealth) / 100;
        }

        g.fillRect(x, y, barWidth, 2);
    }

    /**
     * Frames the acting unit and the target with double 1-pixel outlines. The target also gets
     * two-pixel-thick tick marks on all four sides.
     */
    private void drawActorAndTargetFrames(Graphics g, byte attackerIndex, byte targetIndex) {
        int attackerFrameX = 0, attackerFrameY = 0, targetFrameX = 0, targetFrameY = 0;
        // Starting 2 px up-left of the 32-px tile makes the 34-px rectangle leave a 1-px gap
        // around it. The 36-px rectangle sits one pixel further out.
        attackerFrameX = (getUnit(attackerIndex).pixelX - 2) - cameraX;
        attackerFrameY = (getUnit(attackerIndex).pixelY - 2) - cameraY;
        // The clip is reset before each outline because the caller may have left a narrower clip
        // that would cut the frame off.
        g.setClip(0, 0, 240, 320);
        setPulsingColor(g);
        g.drawRect(attackerFrameX, attackerFrameY, 34, 34);
        g.drawRect(attackerFrameX - 1, attackerFrameY - 1, 36, 36);
        targetFrameX = (getUnit(targetIndex).pixelX - 2) - cameraX;
        targetFrameY = (getUnit(targetIndex).pixelY - 2) - cameraY;
        g.setClip(0, 0, 240, 320);
        setPulsingColor(g);
        g.drawRect(targetFrameX, targetFrameY, 34, 34);
        g.drawRect(targetFrameX - 1, targetFrameY - 1, 36, 36);
        // Each tick is two parallel lines, about 8 px long, level with the middle of the tile,
        // reaching 6 px beyond the outline.
        g.drawLine(targetFrameX - 6, targetFrameY + 18, targetFrameX + 2, targetFrameY + 18);
        g.drawLine(targetFrameX - 6, targetFrameY + 18 + 1, targetFrameX + 2, targetFrameY + 18 + 1);
        g.drawLine(targetFrameX + 32 + 2 + 6, targetFrameY + 18, targetFrameX + 32, targetFrameY + 18);
        g.drawLine(targetFrameX + 32 + 2 + 6, targetFrameY + 18 + 1, targetFrameX + 32, targetFrameY + 18 + 1);
        g.drawLine(targetFrameX + 18, targetFrameY - 6, targetFrameX + 18, targetFrameY + 2);
        g.drawLine(targetFrameX + 18 - 1, targetFrameY - 6, targetFrameX + 18 - 1, targetFrameY + 2);
        g.drawLine(targetFrameX + 18, targetFrameY + 32, targetFrameX + 18, targetFrameY + 32 + 2 + 6);
        g.drawLine(targetFrameX + 18 - 1, targetFrameY + 32, targetFrameX + 18 - 1, targetFrameY + 32 + 2 + 6);
    }

    /**
     * Draws a rectangle centred horizontally with a line out to each side margin, both at half its
     * height. Example: width 100 puts the box at x 70 to 170.
     */
    private void drawBar(Graphics g, int y, int width, int height, int margin) {
        setPulsingColor(g);
        g.drawLine(margin, y - 2 + height / 2, (240 - width) / 2, y - 2 + height / 2);
        g.drawRect((240 - width) / 2, y - 2, width, height);
        g.drawLine((240 - width) / 2 + width, y - 2 + height / 2, 240 - margin, y - 2 + height / 2);
    }

    /**
     * Draws three icon-and-number pairs in a row six icon-heights wide, centred on screen. Icons
     * are square frames of side iconImage.getHeight().
     */
    private void drawUnitStats(Graphics g, int y, byte maxHealth, byte attackVsUnits, byte attackVsOthers) {
        int x = (240 - 6 * iconImage.getHeight()) / 2;
        g.setClip(x, y, iconImage.getHeight(), iconImage.getHeight());
        g.drawImage(iconImage, x, y, 20);
        g.setClip(0, 0, 240, 320);
        drawText(Integer.toString(maxHealth), x + iconImage.getHeight() + 2, y + 3, 240, 320, 0, true, 20);

        // Each icon is cut from the strip by clipping one square and shifting the image left. The
        // second pair shows the strip's second square and the third pair its third.
        g.setClip(x + 2 * iconImage.getHeight(), y, iconImage.getHeight(), iconImage.getHeight());
        g.drawImage(iconImage, x + 2 * iconImage.getHeight() - iconImage.getHeight(), y, 20);
        g.setClip(0, 0, 240, 320);
        drawText(Integer.toString(attackVsUnits), x + 3 * iconImage.getHeight() + 2, y + 3, 240, 320, 0, true, 20);

        g.setClip(x + 4 * iconImage.getHeight(), y, iconImage.getHeight(), iconImage.getHeight());
        g.drawImage(iconImage, x + 4 * iconImage.getHeight() - 2 * iconImage.getHeight(), y, 20);
        g.setClip(0, 0, 240, 320);
        drawText(Integer.toString(attackVsOthers), x + 4 * iconImage.getHeight() + iconImage.getHeight() + 2, y + 3, 240, 320, 0, true, 20);
    }

    // Pulsing grey tone driven by the frame counter
    private void setPulsingColor(Graphics g) {
        // |(tickCount & 15) - 8| runs 8 down to 0 and back over 16 frames. The multiplier puts
        // the same amount in all three colour bytes, and at 8 it gives 16316664, which still fits
        // in 24 bits.
        g.setColor(Math.abs((this.tickCount & 15) - 8) * 2039583);
    }

    /**
     * Refills the countdown from mapSizeClass. Tier 0, 1 and 2 give 2640, 6600 and 10560 frames,
     * shown as 2:00, 5:00 and 8:00. Any other tier leaves timeLimit unchanged.
     */
    private static void setTimeLimit() {
        switch (mapSizeClass) {
            case 0:
                timeLimit = 2640;
                return;
            case 1:
                timeLimit = 6600;
                return;
            case 2:
                timeLimit = 10560;
                return;
            default:
                return;
        }
    }

    /**
     * Marks a unit with a pending command using a blinking crosshair, only in game modes 1, -3 and
     * -2.
     */
    private void drawObjectiveMarker(Graphics g, int x, int y, byte unitId) {
        if (isObjectiveUnit(unitId)) {
            if (gameMode == 1 || gameMode == -3 || gameMode == -2) {
                g.setClip(x, y, 32, 32);
                // tickCount % 20 / 10 is 0 or 1, so the crosshair alternates every 10 frames
                // between the strip squares at x offset 256 and 288.
                g.drawImage(this.crosshairImage, x - 256 - this.tickCount % 20 / 10 * 32, y, 20);
            }
        }
    }

    /**
     * Marks a unit that is not aiControlled but has moved or attacked. The 12x12 badge goes in the
     * bottom-left corner of its 32-px tile.
     */
    private void drawBadge(Graphics g, int x, int y, byte unitId) {
        if (!getUnit(unitId).aiControlled) {
            if (getUnit(unitId).hasMoved || getUnit(unitId).hasAttacked) {
                g.setClip(x, y + 32 - 12, 12, 12);
                g.drawImage(this.iconImage, x - 99, y + 32 - 12, 20);
            }
        }
    }

    /**
     * Corners are drawn only on the row that menuSelection maps to the current state.
     */
    private void drawLeftRightArrows(Graphics g, int y, int row) {
        if (BaseCanvas.menuSelection[this.state] == row) {
            setPulsingColor(g);
            drawArrow(g, BaseCanvas.cornerInset, y, BaseCanvas.cornerSize, BaseCanvas.cornerSize, 0x2);
            drawArrow(g, 240 - BaseCanvas.cornerInset - BaseCanvas.cornerSize, y, BaseCanvas.cornerSize, BaseCanvas.cornerSize, 0x3);
        }
    }

    /**
     * Draws a 90-degree wedge clipped to the box at (x, y), first in black and then in the
     * caller's colour one pixel up-left. The caller's colour is restored afterwards.
     */
    private static void drawArrow(Graphics g, int x, int y, int width, int height, int direction) {
        int savedColor = g.getColor();

        g.setColor(0);
        g.setClip(x, y, width, height);
        int centerX = x;
        int centerY = y;
        // direction picks the wedge. Start angles are 225 for 0, 45 for 1, 315 for 2 and 135 for 3.
        // Values 0 and 1 centre the arc on a horizontal edge, 2 and 3 on a vertical one.
        int startAngle = 225 - (direction & 0x1) * 180;

        if (direction < 0x2) {
            centerX += width >> 1;
            if (direction == 1) {
                centerY += height - 1;
            }
            height <<= 1;
        } else {
            startAngle += 90;
            centerY += height >> 1;
            if (direction == 0x3) {
                centerX += width - 1;
            }
            width <<= 1;
        }
        // Doubling width or height above makes the arc's ellipse twice the box size on that axis, so only
        // the curved edge falls inside the clip.
        g.fillArc(centerX - width, centerY - height, width << 1, height << 1, startAngle, 90);
        g.setColor(savedColor);
        // getClipWidth and getClipHeight reuse the original box size, because width or height has already
        // been doubled here.
        g.setClip(x - 1, y - 1, g.getClipWidth(), g.getClipHeight());
        g.fillArc(centerX - width - 1, centerY - height - 1, width << 1, height << 1, startAngle, 90);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Draws the screen for the current state. A state with no case, such as 0x2D or 0x3F, draws
     * nothing this frame.
     */
    private void dispatchState() {
        switch (this.state) {
            case 0:
                drawSplash(this.canvasGraphics);
                break;
            case 1:
                drawMainMenu(this.canvasGraphics);
                break;
            case 2:
                // The script runs before any drawing, so changes it makes to units show in the
                // same frame.
                runScript((byte) 0);
                drawScene(this.canvasGraphics);
                drawSelectedUnitRanges(this.canvasGraphics);
                scrollCameraAndDrawCursor(this.canvasGraphics);
                drawStatusBar(this.canvasGraphics);
                // The countdown is drawn last so it stays on top of the scene and the status bar.
                // It also decrements the timer, so the clock only runs while state 2 is drawn.
                drawCountdown(this.canvasGraphics);
                break;
            case 3:
                drawLevelResult(this.canvasGraphics);
                break;
            case 4:
                drawMissionDialogue(this.canvasGraphics);
                break;
            case 5:
                drawMissionInfo(this.canvasGraphics);
                break;
            case 6:
                drawLoadingScreen(this.canvasGraphics);
                break;
            case 7:
                drawAttackCloseUp(this.canvasGraphics);
                break;
            case 8:
                drawTitleBanner(this.canvasGraphics);
                break;
            case 9:
                drawOptions(this.canvasGraphics);
                break;
            case 10:
                drawExitPrompt(this.canvasGraphics);
                break;
            case 0xB:
                drawHelpMenu(this.canvasGraphics);
                break;
            case 0xC:
                drawVersionScreen(this.canvasGraphics);
                break;
            case 0xD:
                drawExtrasMenu(this.canvasGraphics);
                break;
            case 0xE:
                drawHowToPlay(this.canvasGraphics);
                break;
            case 0xF:
                drawStarRecordsScreen(this.canvasGraphics);
                break;
            case 0x10:
                drawTimeAttackSelect(this.canvasGraphics);
                break;
            case 0x11:
                drawLevelReplaySelect(this.canvasGraphics);
                break;
            case 0x12:
                drawBonusMenu(this.canvasGraphics);
                break;
            case 0x13:
                drawCampaignMenu(this.canvasGraphics);
                break;
            case 0x14:
                drawNewCampaignPrompt(this.canvasGraphics);
                break;
            case 0x15:
                drawSkirmishMenu(this.canvasGraphics);
                break;
            case 0x16:
                drawRandomMapVersusComputer(this.canvasGraphics);
                break;
            case 0x17:
                drawRandomMapTwoPlayers(this.canvasGraphics);
                break;
            case 0x18:
                drawOverviewMap(this.canvasGraphics);
                break;
            case 0x19:
                drawGameMenu(this.canvasGraphics);
                break;
            case 0x1A:
                drawQuitConfirm(this.canvasGraphics);
                break;
            case 0x1B:
                drawEndTurnConfirm(this.canvasGraphics);
                break;
            case 0x1C:
                drawTurnBanner(this.canvasGraphics);
                break;
            case 0x1D:
                drawSupportMenu(this.canvasGraphics);
                break;
            case 0x1E:
                drawArtilleryBarrage(this.canvasGraphics);
                break;
            case 0x1F:
                drawUnitWalk(this.canvasGraphics);
                break;
            case 0x20:
                drawEnemyTurnBanner(this.canvasGraphics);
                break;
            case 0x21:
                drawCameraPan(this.canvasGraphics);
                break;
            case 0x22:
                drawReinforcements(this.canvasGraphics);
                break;
            case 0x23:
                drawMessageBox(this.canvasGraphics);
                break;
            case 0x24:
                drawHelicopterDrop(this.canvasGraphics);
                break;
            case 0x25:
                drawJetStrike(this.canvasGraphics);
                break;
            case 0x26:
                drawBomberStrike(this.canvasGraphics);
                break;
            case 0x27:
                drawInGameOptions(this.canvasGraphics);
                break;
            case 0x28:
                drawFloatingText(this.canvasGraphics);
                break;
            case 0x29:
                drawAttackResult(this.canvasGraphics);
                break;
            case 0x2A:
                drawHealCloseUp(this.canvasGraphics);
                break;
            case 0x2B:
                drawScriptedExplosion(this.canvasGraphics);
                break;
            case 0x2C:
                drawMatchResult(this.canvasGraphics);
                break;
            case 0x2E:
                drawRewardList(this.canvasGraphics);
                break;
            case 0x2F:
                drawHeroRanks(this.canvasGraphics);
                break;
            case 0x30:
                drawMapListTwoPlayers(this.canvasGraphics);
                break;
            case 0x31:
                drawMapListVersusComputer(this.canvasGraphics);
                break;
            case 0x32:
                drawLockedNotice(this.canvasGraphics);
                break;
            case 0x33:
                drawQuickBattleIntro(this.canvasGraphics);
                break;
            case 0x34:
                drawAttritionStatus(this.canvasGraphics);
                break;
            case 0x35:
            // States 0x35 and 0x38 share one screen.
            case 0x38:
                drawUnitInfo(this.canvasGraphics);
                break;
            case 0x36:
                drawCharacterPages(this.canvasGraphics);
                break;
            case 0x37:
                drawBonusPage(this.canvasGraphics);
                break;
            case 0x39:
                drawLanguageMenu(this.canvasGraphics);
                break;
            case 0x3A:
                drawAttritionMenu(this.canvasGraphics);
                break;
            case 0x3B:
                drawNewWarPrompt(this.canvasGraphics);
                break;
            case 0x3C:
                drawArtilleryTarget(this.canvasGraphics);
                break;
            case 0x3D:
                drawBomberTarget(this.canvasGraphics);
                break;
            case 0x3E:
                drawJetTarget(this.canvasGraphics);
                break;
            case 0x45:
                drawTextScreen(this.canvasGraphics);
                break;
            case 0x4A:
                drawUnlockNotice(this.canvasGraphics);
                break;
            case 0x4B:
                drawEndingText(this.canvasGraphics);
                break;
            case 0x4C:
                drawSoundPrompt(this.canvasGraphics);
                break;
            case 0x4D:
                drawLanguageSelect(this.canvasGraphics);
                break;
        }
    }

    // The time limit counts frames; 22 frames make one second on the m:ss display
    private void drawCountdown(Graphics g) {
        // In mode 3 the clock runs only on the player's turn. On the other turn it is frozen and
        // texts[221] is shown in its place.
        if (gameMode == 3) {
            if (playerTurn) {
                selectFont(this.messageFont, false);
                // One tick per drawn frame, so the clock's speed follows the frame rate.
                --timeLimit;
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                // The highlight colour starts once 20 seconds or less remain, that is at timeLimit
                // 461 or below.
                if (timeLimit / 22 <= 20) {
                    setPulsingColor(this.canvasGraphics);
                }
                this.textShadowColor = 16777215;
                // The clock sits on the top line while clockOnTop is set or outside state 2, and at y
                // 300 otherwise.
                if (clockOnTop != 0 || this.state != 2) {
                    // Seconds are written as tens then units to keep two digits. For example, 1000
                    // frames is 45 s and shows "0:45".
                    drawText(new StringBuffer().append("").append(timeLimit / 22 / 60).append(":").append(timeLimit / 22 % 60 / 10).append(timeLimit / 22 % 60 % 10).toString(), 237, 0, 240, 320, 0, true, 24);
                    drawText((localSide == 0 ? this.texts[147] : this.texts[148]), 3, 0, 240, 320, 0, true, 20);
                } else {
                    drawText(new StringBuffer().append("").append(timeLimit / 22 / 60).append(":").append(timeLimit / 22 % 60 / 10).append(timeLimit / 22 % 60 % 10).toString(), 237, 300, 240, 320, 0, true, 40);
                    drawText((localSide == 0 ? this.texts[147] : this.texts[148]), 3, 300, 240, 320, 0, true, 36);
                }
                // Integer division makes this fire as soon as timeLimit drops below 22, up to 21
                // frames before it reaches zero.
                if (timeLimit / 22 <= 0) {
                    // The limit is refilled before the turn changes, so the next side starts with
                    // the tier's full time.
                    setTimeLimit();
                    endTurn();
                }
                this.textShadowColor = 0;
            } else {
                // Opponent's turn in mode 3: the timer is not decremented.
                selectFont(this.messageFont, false);
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                this.textShadowColor = 16777215;
                if (clockOnTop != 0 || this.state != 2) {
                    drawText(this.texts[221], 237, 0, 240, 320, 0, true, 24);
                    drawText(gameMode == 2 ? (playerTurn ? this.texts[147] : this.texts[148]) : (localSide == 0 ? this.texts[147] : this.texts[148]), 3, 0, 240, 320, 0, true, 20);
                } else {
                    drawText(this.texts[221], 237, 300, 240, 320, 0, true, 40);
                    drawText((localSide == 0 ? this.texts[147] : this.texts[148]), 3, 300, 240, 320, 0, true, 36);
                }
                this.textShadowColor = 0;
            }
        } else if (gameMode == 2) {
            selectFont(this.messageFont, false);
            --timeLimit;
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            if (timeLimit / 22 <= 20) {
                setPulsingColor(this.canvasGraphics);
            }
            this.textShadowColor = 16777215;
            if (clockOnTop != 0 || this.state != 2) {
                drawText(new StringBuffer().append("").append(timeLimit / 22 / 60).append(":").append(timeLimit / 22 % 60 / 10).append(timeLimit / 22 % 60 % 10).toString(), 237, 0, 240, 320, 0, true, 24);
                drawText((playerTurn ? this.texts[147] : this.texts[148]), 3, 0, 240, 320, 0, true, 20);
            } else {
                drawText(new StringBuffer().append("").append(timeLimit / 22 / 60).append(":").append(timeLimit / 22 % 60 / 10).append(timeLimit / 22 % 60 % 10).toString(), 237, 300, 240, 320, 0, true, 40);
                drawText((playerTurn ? this.texts[147] : this.texts[148]), 3, 300, 240, 320, 0, true, 36);
            }
            if (timeLimit / 22 <= 0) {
                setTimeLimit();
                endTurn();
            }
            this.textShadowColor = 0;
        } else if (gameMode <= 1 && timeLimitActive) {
            selectFont(this.messageFont, false);
            --timeLimit;
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            if (timeLimit / 22 <= 20) {
                setPulsingColor(this.canvasGraphics);
            }
            this.textShadowColor = 16777215;
            if (clockOnTop != 0 || this.state != 2) {
                drawText(new StringBuffer().append("").append(timeLimit / 22 / 60).append(":").append(timeLimit / 22 % 60 / 10).append(timeLimit / 22 % 60 % 10).toString(), 237, 0, 240, 320, 0, true, 24);
            } else {
                drawText(new StringBuffer().append("").append(timeLimit / 22 / 60).append(":").append(timeLimit / 22 % 60 / 10).append(timeLimit / 22 % 60 % 10).toString(), 237, 300, 240, 320, 0, true, 40);
            }
            if (timeLimit / 22 <= 0) {
                levelWon = false;
                endLevelWithText(36);
            }
            this.textShadowColor = 0;
        }
    }

    /**
     * Each splash picture is drawn once, on the step that precedes it. Steps 1 and 2, and 4 and
     * above, add nothing here.
     */
    private void drawSplash(Graphics g) {
        if (this.splashStep == 0) {
            g.setColor(16777215);
            g.fillRect(0, 0, 240, 320);
            // Anchor 3 centres the image on (120, 160), the middle of the screen.
            g.drawImage(this.firstLogoImage, 120, 160, 3);
            this.splashStep = 1;
        }
        if (this.splashStep == 3) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.drawImage(this.secondLogoImage, 120, 160, 3);
            this.splashStep = 4;
        }
    }

    /**
     * Attack screen between the unit at actingUnitId and the one at targetUnitId. With hints off it
     * hands straight back to state 2.
     */
    private void drawHealCloseUp(Graphics g) {
        if (!animationsEnabled) {
            this.state = 2;
            cursorVisible = true;
            return;
        }
        cursorVisible = false;
        drawScene(g);
        drawStatusBar(g);
        if (getUnit(targetUnitId).aiControlled) {
            drawActorAndTargetFrames(g, actingUnitId, targetUnitId);
            drawStatusBar(g);
            // While the defender is aiControlled, only the selection frames are shown for the first 44
            // frames after animationStartTick.
            if (animationStartTick + 44 > this.tickCount) {
                return;
            }
        }
        g.setClip(0, 0, 240, 320);
        int backgroundX = -25;
        int attackerY = 128;

        // Tiles the background every 76 px from -25 to 316. Odd frames shift it left by 38 px.
        for (backgroundX = -25; backgroundX <= 316; backgroundX += 76) {
            g.drawImage(this.filmImage, backgroundX - this.tickCount % 2 / 1 * 38, attackerY, 20);
        }

        if (getUnit(actingUnitId).special) {
            // A type not listed keeps the type from the previous call, because attackerType and
            // defenderType are static.
            switch (getUnit(actingUnitId).type) {
                case 9:
                    attackerType = 7;
                    break;
                case 12:
                    attackerType = 10;
                    break;
                case 13:
                    attackerType = 1;
                    break;
                case 14:
                    attackerType = 3;
                    break;
                case 15:
                    attackerType = 5;
                    break;
                case 20:
                    attackerType = 18;
                    break;
                case 23:
                    attackerType = 21;
                    break;
                case 26:
                    attackerType = 24;
                    break;
                case 29:
                    attackerType = 27;
                    break;
                case 32:
                    attackerType = 30;
                    break;
                default:
                    break;
            }
        }
        if (getUnit(targetUnitId).special) {
            switch (getUnit(targetUnitId).type) {
                case 9:
                    defenderType = 7;
                    break;
                case 12:
                    defenderType = 10;
                    break;
                case 13:
                    defenderType = 1;
                    break;
                case 14:
                    defenderType = 3;
                    break;
                case 15:
                    defenderType = 5;
                    break;
                case 20:
                    defenderType = 18;
                    break;
                case 23:
                    defenderType = 21;
                    break;
                case 26:
                    defenderType = 24;
                    break;
                case 29:
                    defenderType = 27;
                    break;
                case 32:
                    defenderType = 30;
                    break;
                default:
                    break;
            }
        }
        // Types 7, 8 and 9 draw 3 px lower (y 147 instead of 144).
        if (attackerType == 9 || attackerType == 7 || attackerType == 8) {
            attackerY += 19;
        } else {
            attackerY += 16;
        }

        g.setClip(85, attackerY, 32, 32);
        // nextSpriteOffset is called only on frames that are a multiple of the type's interval.
        // Other frames use spriteOffset.
        if (this.tickCount % Unit.frameIntervals[attackerType] == 0) {
            g.drawImage(this.unitImages[attackerType], 85 - Unit.nextSpriteOffset((byte) attackerType, true), attackerY, 20);
        } else {
            g.drawImage(this.unitImages[attackerType], 85 - Unit.spriteOffset(true), attackerY, 20);
        }
        if (getUnit(actingUnitId).special) {
            drawUnitStatusIcon(g, actingUnitId, 85, 144);
        }

        g.setClip(123, 144, 32, 32);
        if (this.tickCount % Unit.frameIntervals[defenderType] == 0) {
            g.drawImage(this.unitImages[defenderType], 123 - Unit.nextSpriteOffset((byte) defenderType, false), 144, 20);
        } else {
            g.drawImage(this.unitImages[defenderType], 123 - Unit.spriteOffset(false), 144, 20);
        }
        if (getUnit(targetUnitId).special) {
            drawUnitStatusIcon(g, targetUnitId, 123, 144);
        }

        g.setClip(123, 144, 32, 32);
        int crossHairOffset = 131;
        if (attackerType == 7 || attackerType == 8 || attackerType == 9) {
            crossHairOffset = 99;
        }
        // The crosshair square depends on the attacker type (offset 99 for types 7 to 9, otherwise
        // 131). Every 10 frames it jumps 128 px along the strip.
        g.drawImage(this.crosshairImage, 123 - crossHairOffset - this.tickCount % 20 / 10 * 32 * 4, 144, 20);

        targetY = 122;
        // The message rises one pixel per frame from messageY to y 122, alternating colour each
        // frame. A null message ends the screen at once.
        if (message != null && messageY > targetY) {
            g.setClip(0, 0, 240, 320);
            g.setFont(this.messageFont);
            g.setColor((this.tickCount % 2 == 0) ? 12357140 : 7932171);
            drawText(message, 161, messageY--, 240, 320, 0, true, 20);
        } else {
            cursorVisible = true;
            this.state = 2;
        }
        // The screen also ends 88 frames after animationStartTick, even if the message is still scrolling.
        if (animationStartTick + 88 < this.tickCount) {
            cursorVisible = true;
            this.state = 2;
        }
    }

private void drawAttackCloseUp(Graphics g) {
        // With hints off, the battle resolves in this single call. With hints on, it plays over
        // many paints and sets state 41 only when the sequence ends.
        if (animationsEnabled) {
            cursorVisible = false;
            drawScene(g);
            drawStatusBar(g);

            if (!getUnit(targetUnitId).aiControlled) {
                drawActorAndTargetFrames(g, actingUnitId, targetUnitId);
                drawStatusBar(g);
                // If the cursor unit is not aiControlled, only the selection is drawn and the battle
                // waits until tickCount reaches effectStartTick + 44. For example, effectStartTick 200 holds it
                // back through tick 243.
                if (effectStartTick + 44 > tickCount) {
                    return;
                }
            }
            // backdrop strip behind the battle units
            for (int i = -25; i <= 316; i += 76) {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT. The strip is five copies 76 pixels
                // apart, starting at x -25. On every other tick it shifts left by 38 pixels, half
                // a step, so it switches between two positions each tick.
                g.drawImage(filmImage, i - ((tickCount % 2) / 1 * 38), 128, 20);
            }

            targetY = 0;

            byte leftSprite; // sprite drawn in the left slot
            byte rightSprite; // sprite drawn in the right slot
            byte leftUnit; // unit standing in the left slot
            byte rightUnit; // unit standing in the right slot

            // a aiControlled unit swaps the two slots
            if (!getUnit(actingUnitId).aiControlled) {
                leftSprite = (byte) attackerType;
                rightSprite = (byte) defenderType;
                leftUnit = actingUnitId;
                rightUnit = targetUnitId;
            } else {
                leftSprite = (byte) defenderType;
                rightSprite = (byte) attackerType;
                leftUnit = targetUnitId;
                rightUnit = actingUnitId;
            }

            // special unit types share the sprite of a base type
            if (getUnit(actingUnitId).special) {
                switch (getUnit(actingUnitId).type) {
                case 9:
                    attackerType = leftSprite = 7;
                    break;
                case 12:
                    attackerType = leftSprite = 10;
                    break;
                case 13:
                    attackerType = leftSprite = 1;
                    break;
                case 14:
                    attackerType = leftSprite = 3;
                    break;
                case 15:
                    attackerType = leftSprite = 5;
                    break;
                case 20:
                    attackerType = leftSprite = 18;
                    break;
                case 23:
                    attackerType = leftSprite = 21;
                    break;
                case 26:
                    attackerType = leftSprite = 24;
                    break;
                case 29:
                    attackerType = leftSprite = 27;
                    break;
                case 32:
                    attackerType = leftSprite = 30;
                    break;
                }
            } else if (getUnit(targetUnitId).special) {
                switch (getUnit(targetUnitId).type) {
                case 9:
                    defenderType = leftSprite = 7;
                    break;
                case 12:
                    defenderType = leftSprite = 10;
                    break;
                case 13:
                    defenderType = leftSprite = 1;
                    break;
                case 14:
                    defenderType = leftSprite = 3;
                    break;
                case 15:
                    defenderType = leftSprite = 5;
                    break;
                case 20:
                    defenderType = leftSprite = 18;
                    break;
                case 23:
                    defenderType = leftSprite = 21;
                    break;
                case 26:
                    defenderType = leftSprite = 24;
                    break;
                case 29:
                    defenderType = leftSprite = 27;
                    break;
                case 32:
                    defenderType = leftSprite = 30;
                    break;
                }
            }

            // terrain tile under the left unit
            if ((tileTypes[getUnit(leftUnit).col][getUnit(leftUnit).row] == 48 || tileTypes[getUnit(leftUnit).col][getUnit(leftUnit).row] == 49) && !isAircraft(leftUnit)) {
                g.setClip(47, 144, 32, 32);
                g.drawImage(terrainImage, 47 - terrainFrameX(tileTypes[getUnit(leftUnit).col][getUnit(leftUnit).row]), 144 - terrainFrameY(tileTypes[getUnit(leftUnit).col][getUnit(leftUnit).row]), 20);
            }

            // left unit sprite
            if (!getUnit(actingUnitId).special && !getUnit(targetUnitId).special) {
                g.setClip(47, 144, 32, 32);
                // Unit.frameIntervals holds each sprite's period in ticks, and the alternate frame
                // shows only on ticks divisible by it. An entry of 0 would throw
                // ArithmeticException.
                if (tickCount % Unit.frameIntervals[leftSprite] == 0) {
                    g.drawImage(unitImages[leftSprite], 47 - Unit.nextSpriteOffset(leftSprite, true), 144, 20);
                } else {
                    g.drawImage(unitImages[leftSprite], 47 - Unit.spriteOffset(true), 144, 20);
                }
            } else {
                // If either unit is special, the sprite is drawn the same way and actingUnitId's
                // status icon is added in the left slot.
                g.setClip(47, 144, 32, 32);
                if (tickCount % Unit.frameIntervals[leftSprite] == 0) {
                    g.drawImage(unitImages[leftSprite], 47 - Unit.nextSpriteOffset(leftSprite, true), 144, 20);
                } else {
                    g.drawImage(unitImages[leftSprite], 47 - Unit.spriteOffset(true), 144, 20);
                }
                drawUnitStatusIcon(g, actingUnitId, 47, 144);
            }

            // terrain tile under the right unit
            g.setClip(161, 144, 32, 32);
            if ((tileTypes[getUnit(rightUnit).col][getUnit(rightUnit).row] == 48 || tileTypes[getUnit(rightUnit).col][getUnit(rightUnit).row] == 49) && !isAircraft(rightUnit)) {
                g.drawImage(terrainImage, 161 - terrainFrameX(tileTypes[getUnit(rightUnit).col][getUnit(rightUnit).row]), 144 - terrainFrameY(tileTypes[getUnit(rightUnit).col][getUnit(rightUnit).row]), 20);
            }

            // right unit sprite; sprite 17 shows the terrain tile instead
            g.setClip(161, 144, 32, 32);
            // The terrain is taken from targetUnitId's cell, whichever slot it stands in.
            if (rightSprite == 17) {
                g.drawImage(terrainImage, 161 - terrainFrameX(tileTypes[getUnit(targetUnitId).col][getUnit(targetUnitId).row]), 144 - terrainFrameY(tileTypes[getUnit(targetUnitId).col][getUnit(targetUnitId).row]), 20);
            } else if (tickCount % Unit.frameIntervals[rightSprite] == 0) {
                g.drawImage(unitImages[rightSprite], 161 - Unit.nextSpriteOffset(rightSprite, false), 144, 20);
            } else {
                g.drawImage(unitImages[rightSprite], 161 - Unit.spriteOffset(false), 144, 20);
            }

            // attack projectile flying between the slots
            if (leftSprite == attackerType && projectileInFlight) {
                // Attackers with sprites 1 to 16 fly infantryShotFrameOffsets and those with 17 to 36 fly
                // vehicleShotFrameOffsets. From the left slot, pattern A is shifted 128 more pixels into the
                // attack image. attackIndex must select a col that exists in both tables.
                if (inRange(attackerType, 1, 16)
                        && effectFrameIndex < infantryShotFrameOffsets[attackIndex].length) {
                    g.setClip(85, 144, 32, 32);
                    g.drawImage(attackImage,
                            85 - infantryShotFrameOffsets[attackIndex][effectFrameIndex++],
                            144, 20);
                    // effectFrameIndex doubles as the projectile's frame index and advances once
                    // per paint, so the length of the pattern col is the number of flight frames.
                    // When the col runs out, the flight ends, the index goes back to 0, and
                    // attacking starts the hit-splat phase below.
                    if (effectFrameIndex >= infantryShotFrameOffsets[attackIndex].length) {
                        projectileInFlight = false;
                        effectFrameIndex = 0;
                        attacking = true;
                    }
                } else if (inRange(attackerType, 17, 36)
                        && effectFrameIndex < vehicleShotFrameOffsets[attackIndex].length) {
                    g.setClip(85, 144, 32, 32);
                    g.drawImage(attackImage,
                            85 - vehicleShotFrameOffsets[attackIndex][effectFrameIndex++] - 128,
                            144, 20);
                    if (effectFrameIndex >= vehicleShotFrameOffsets[attackIndex].length) {
                        projectileInFlight = false;
                        effectFrameIndex = 0;
                        attacking = true;
                    }
                }
                // same projectile coming from the right slot
            } else if (rightSprite == attackerType && projectileInFlight) {
                if (inRange(attackerType, 1, 16)
                        && effectFrameIndex < infantryShotFrameOffsets[attackIndex].length) {
                    g.setClip(123, 144, 32, 32);
                    g.drawImage(attackImage,
                            123 - infantryShotFrameOffsets[attackIndex][effectFrameIndex++] - 64,
                            144, 20);
                    if (effectFrameIndex >= infantryShotFrameOffsets[attackIndex].length) {
                        projectileInFlight = false;
                        effectFrameIndex = 0;
                        attacking = true;
                    }
                } else if (inRange(attackerType, 17, 36)
                        && effectFrameIndex < vehicleShotFrameOffsets[attackIndex].length) {
                    g.setClip(123, 144, 32, 32);
                    g.drawImage(attackImage,
                            123 - vehicleShotFrameOffsets[attackIndex][effectFrameIndex++] - 64,
                            144, 20);
                    if (effectFrameIndex >= vehicleShotFrameOffsets[attackIndex].length) {
                        projectileInFlight = false;
                        effectFrameIndex = 0;
                        attacking = true;
                    }
                }
            }

            // hit splats + floating message, then hand off to the next state
            if (leftSprite == attackerType && attacking) {
                messageX = 123;
                // Each of the three splats plays the four hitSplatFrameOffsets frames, one per paint.
                // animationCounter 0, 1 and 2 place them on the target slot, then 16 pixels left of
                // it, then 16 pixels right of it (161, 145 and 177 for a target in the right
                // slot).
                if (hitSplatFrameOffsets.length > effectFrameIndex && animationCounter == 0) {
                    g.setClip(161, 144, 32, 32);
                    g.drawImage(explosionImage, 161 - hitSplatFrameOffsets[effectFrameIndex++],
                            144, 20);
                } else if (hitSplatFrameOffsets.length > effectFrameIndex && animationCounter == 1) {
                    g.setClip(145, 144, 32, 32);
                    g.drawImage(explosionImage, 145 - hitSplatFrameOffsets[effectFrameIndex++],
                            144, 20);
                } else if (hitSplatFrameOffsets.length > effectFrameIndex && animationCounter == 2) {
                    g.setClip(177, 144, 32, 32);
                    g.drawImage(explosionImage, 177 - hitSplatFrameOffsets[effectFrameIndex++],
                            144, 20);
                    // This is refreshed on every frame of the third splat, so the 22-tick wait
                    // below counts from that splat's last frame.
                    animationStartTick = tickCount;
                }
                // targetY was set to 0 above, so the message rises one pixel per paint from
                // messageY until it reaches y 0. Switching between the two colours every tick
                // makes it flash.
                if (message != null && messageY > targetY) {
                    g.setClip(0, 0, 240, 320);
                    g.setFont(super.messageFont);
                    if (tickCount % 2 == 0) {
                        g.setColor(12357140);
                    } else {
                        g.setColor(7932171);
                    }
                    drawText(message, messageX, messageY--, 240, 320, 0, true, 20);
                }
                if (hitSplatFrameOffsets.length <= effectFrameIndex) {
                    effectFrameIndex = 0;
                    animationCounter++;
                }

                // after the third splat: pick the next effect, then finish
                if (animationCounter == 3) {
                    // attackIndex is drawn again on every paint of the wait. The value from the
                    // last paint before the hand-off selects the projectile pattern of the next
                    // attack.
                    attackIndex = nextRandom(5);
                    // The hand-off to state 41 comes once more than 22 ticks have passed. For
                    // example, a last splat frame at tick 100 gives a first hand-off at tick 123.
                    // The target's 48 or 49 terrain tile is then reset to 0, but not under an aircraft.
                    if (tickCount > animationStartTick + 22) {
                        animationCounter = 0;
                        effectFrameIndex = 0;
                        super.state = 41;
                        if ((tileTypes[getUnit(targetUnitId).col][getUnit(targetUnitId).row] == 48
                                || tileTypes[getUnit(targetUnitId).col][getUnit(targetUnitId).row] == 49) && !isAircraft(targetUnitId)) {
                            tileTypes[getUnit(targetUnitId).col][getUnit(targetUnitId).row] = 0;
                        }
                    }
                }
            } else if (rightSprite == attackerType && attacking) {
                messageX = 85;
                if (hitSplatFrameOffsets.length > effectFrameIndex && animationCounter == 0) {
                    g.setClip(47, 144, 32, 32);
                    g.drawImage(explosionImage, 47 - hitSplatFrameOffsets[effectFrameIndex++],
                            144, 20);
                } else if (hitSplatFrameOffsets.length > effectFrameIndex && animationCounter == 1) {
                    g.setClip(31, 144, 32, 32);
                    g.drawImage(explosionImage, 31 - hitSplatFrameOffsets[effectFrameIndex++],
                            144, 20);
                } else if (hitSplatFrameOffsets.length > effectFrameIndex && animationCounter == 2) {
                    g.setClip(63, 144, 32, 32);
                    g.drawImage(explosionImage, 63 - hitSplatFrameOffsets[effectFrameIndex++],
                            144, 20);
                    animationStartTick = tickCount;
                }
                if (message != null && messageY > targetY) {
                    g.setClip(0, 0, 240, 320);
                    g.setFont(super.messageFont);
                    if (tickCount % 2 == 0) {
                        g.setColor(12357140);
                    } else {
                        g.setColor(7932171);
                    }
                    drawText(message, messageX, messageY--, 240, 320, 0, true, 20);
                }
                if (hitSplatFrameOffsets.length <= effectFrameIndex) {
                    effectFrameIndex = 0;
                    animationCounter++;
                }
                if (animationCounter == 3) {
                    attackIndex = nextRandom(5);
                    if (tickCount > animationStartTick + 22) {
                        resetAnimationCounters();
                        super.state = 41;
                        if (tileTypes[getUnit(targetUnitId).col][getUnit(targetUnitId).row] == 48 || tileTypes[getUnit(targetUnitId).col][getUnit(targetUnitId).row] == 49) {
                            if (!isAircraft(targetUnitId)) {
                                tileTypes[getUnit(targetUnitId).col][getUnit(targetUnitId).row] = 0;
                            }
                        }
                    }
                }

            }
        } else {
            // no animation: clear the tile under the cursor unit and hand off at once
            if ((tileTypes[getUnit(targetUnitId).col][getUnit(targetUnitId).row] == 48
                    || tileTypes[getUnit(targetUnitId).col][getUnit(targetUnitId).row] == 49)
                    && !isAircraft(targetUnitId)) {
                tileTypes[getUnit(targetUnitId).col][getUnit(targetUnitId).row] = 0;
            }
            // This reaches the same end as the animated path in one paint: the tile is cleared,
            // the path state is reset, and state 41 is requested.
            cursorVisible = false;
            resetAnimationCounters();
            super.state = 41;
        }
    }

private void drawLoadingScreen(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        selectFont(super.messageFont, false);
        selectFont(super.menuFont, false);
        g.setColor(0xffffff);
        g.setClip(0, 0, 240, 320);
        // tiled background
        g.setClip(0, 0, 240, 320); {
            // menuBackgroundImage must be loaded with a nonzero width and height, or these loops never end.
            // Tiles cover 240x320 from the top-left corner, and partial tiles at the edges are
            // clipped.
            for (int x = 0; x < 240; x += menuBackgroundImage.getWidth())
                for (int y = 0; y < 320; y += menuBackgroundImage.getHeight())
                    g.drawImage(menuBackgroundImage, x, y, 20);
        }
        g.setClip(0, 0, 240, 320);
        selectFont(super.menuFont, true);
        g.setColor(0xffffff);

        textShadowColor = 0;

        textLinesDrawn = drawText(super.texts[targetX], 120,
                BaseCanvas.marginY, 240,
                320 - 2 * BaseCanvas.marginY
                        - 2 * BaseCanvas.arrowSize,
                textScrollOffset, false, Graphics.HCENTER | Graphics.TOP);
        setPulsingColor(g);
        // A negative textLinesDrawn draws the corner marker with flag 1, and a positive
        // textScrollOffset draws the one with flag 0, so both can appear together.
        if (textLinesDrawn < 0) {
            drawArrow(
                    g,
                    120 - BaseCanvas.arrowSize,
                    320 - BaseCanvas.marginY - 2
                            * BaseCanvas.arrowSize, BaseCanvas.arrowSize,
                    BaseCanvas.arrowSize, 1);
        }
        if (textScrollOffset > 0) {
            drawArrow(
                    g,
                    120,
                    320 - BaseCanvas.marginY - 2
                            * BaseCanvas.arrowSize, BaseCanvas.arrowSize,
                    BaseCanvas.arrowSize, 0);
        }
        // Outside state 7, a bar runs along the bottom: a full-width white strip whose left
        // loadProgress pixels are black, so loadProgress 120 blackens the left half. State 7 shows
        // string 158 at the bottom centre instead.
        if (nextLoadStep != 7) {
            g.setColor(0xffffff);
            g.fillRect(0, 320 - BaseCanvas.marginY,
                    240, BaseCanvas.arrowSize + 2);
            g.setColor(0);
            g.fillRect(0, 320 - BaseCanvas.marginY - 1,
                    loadProgress, BaseCanvas.arrowSize);
        } else {
            setPulsingColor(g);
            drawText(super.texts[158], 120, 320,
                    240, 320, 0, true,
                    Graphics.HCENTER | Graphics.BOTTOM);
        }

        textShadowColor = 0;

        // States 1 to 6 pass their own number to loadStep along with levelNumber. State 7 and any
        // other value do nothing.
        switch (nextLoadStep) {
        case 1:
            loadStep(levelNumber, (byte) 1);
            break;
        case 2:
            loadStep(levelNumber, (byte) 2);
            break;
        case 3:
            loadStep(levelNumber, (byte) 3);
            break;
        case 4:
            loadStep(levelNumber, (byte) 4);
            break;
        case 5:
            loadStep(levelNumber, (byte) 5);
            break;
        case 6:
            loadStep(levelNumber, (byte) 6);
            break;
        case 7:
            break;
        }
    }

private void drawTurnBanner(Graphics g) {
        int backgroundX;
        String headerPanel = null, middlePanel = null, lastPanel = null;

        drawScene(g);
        drawStatusBar(g);

        g.setClip(0, 0, 240, 320);

        // backdrop strip (same as drawAttackCloseUp)
        for (backgroundX = -25; backgroundX <= 316; backgroundX += 76) {
            g.drawImage(filmImage, backgroundX - ((tickCount % 2) / 1 * 38), 128, 20);
        }


        // ---- build the panel texts from game mode and turn
        if (gameMode <= 1) {
            headerPanel = super.texts[44];
            middlePanel = super.texts[21] + " " + turnNumber;
            lastPanel = super.texts[99];
        } else if (gameMode == 2) {
            // In gameMode 2 the counter shows turnNumber on the player's turn and one less
            // otherwise. For example, turnNumber 3 shows 3 and then 2.
            int shownTurn = playerTurn ? turnNumber : turnNumber - 1;
            headerPanel = super.texts[44];
            middlePanel = super.texts[21] + " " + shownTurn;
            lastPanel = (playerTurn ? super.texts[143] : super.texts[144]) + " " + super.texts[145];
        } else if (gameMode == 3) {
            headerPanel = super.texts[44];
            middlePanel = super.texts[21] + " " + turnNumber;
            // localSide 1 swaps which of texts 143 and 144 belongs to each side's turn.
            if (playerTurn && localSide == 0) {
                lastPanel = super.texts[143];
            } else if (!playerTurn && localSide == 0) {
                lastPanel = super.texts[144];
            } else if (playerTurn && localSide == 1) {
                lastPanel = super.texts[144];
            } else if (!playerTurn && localSide == 1) {
                lastPanel = super.texts[143];
            }
            lastPanel = lastPanel + " " + super.texts[145];
        }
        // When levelEnded, the turn panels are replaced by a line built from levelNumber and a result string
        // chosen by levelWon.
        if (levelEnded) {
            middlePanel = super.texts[44] + " " + levelNumber;
            lastPanel = levelWon ? super.texts[27] : super.texts[141];
        }

        // ---- show the panels one after another, then pick the next state
        g.setColor(0);
        // On the first turn three panels show for about 22 ticks each: headerPanel (with levelNumber appended when
        // gameMode is 1 or less), then middlePanel, then lastPanel. The comparisons are strict, so ticks
        // animationStartTick + 22, + 44 and + 66 draw no text. With animationStartTick 0, headerPanel shows on ticks
        // 0-21, middlePanel on 23-43 and lastPanel on 45-65, and the transition runs from tick 67.
        if (turnNumber == 1) {
            // first turn: header, then the two panels
            if (tickCount < animationStartTick + 22) {
                String suffix;
                if (gameMode <= 1) {
                    suffix = Integer.toString(levelNumber);
                } else {
                    headerPanel = super.texts[146];
                    suffix = "";
                }
                selectFont(super.messageFont, false);
                g.setClip(0, 0, 240, 320);
                drawText(headerPanel.toUpperCase() + " " + suffix.toUpperCase(), 120, 147,
                        240, 320, 0, false,
                        Graphics.HCENTER | Graphics.TOP);
            }
            if (tickCount > animationStartTick + 22 && tickCount < animationStartTick + 44) {
                selectFont(super.messageFont, false);
                g.setClip(0, 0, 240, 320);
                drawText(middlePanel.toUpperCase(), 120, 147,
                        240, 320, 0, false,
                        Graphics.HCENTER | Graphics.TOP);
            }
            if (tickCount > animationStartTick + 44 && tickCount < animationStartTick + 66) {
                selectFont(super.messageFont, false);
                g.setClip(0, 0, 240, 320);
                drawText(lastPanel.toUpperCase(), 120, 147,
                        240, 320, 0, false,
                        Graphics.HCENTER | Graphics.TOP);
            }
            if (tickCount > animationStartTick + 66) {
                // A gameMode above 1 ends the match. A dirty result then goes to state 44 and
                // releases the boards; otherwise play returns to state 2.
                if (gameMode > 1) {
                    setTimeLimit();
                    if (levelEnded) {
                        super.state = 44;
                        clearLevelData();
                    } else {
                        super.state = 2;
                    }
                } else if (levelEnded) {
                    if (levelWon) {
                        updateStarsAndUnlocks();
                    }
                    // State 74 is taken only when scriptIndex is positive, gameMode is -2 or 1,
                    // and the game is over. That path keeps the boards, while the state 3 path
                    // releases them. With sound enabled, the music stops before the lose or failed
                    // sound plays.
                    if (scriptIndex > 0 && (gameMode == -2 || gameMode == 1) && levelWon) {
                        super.state = 74;
                    } else {
                        clearLevelData();
                        super.state = 3;
                    }
                    if (soundEnabled) {
                        if (inGameMusic != null) {
                            inGameMusic.stop();
                        }
                        if (levelWon) {
                            if (successMusic != null) {
                                successMusic.play();
                            }
                        } else if (failedMusic != null) {
                            failedMusic.play();
                        }
                    }
                } else {
                    super.state = 2;
                }
            }
        } else {
            // later turns: the two panels only
            if (tickCount < animationStartTick + 22) {
                selectFont(super.messageFont, false);
                g.setClip(0, 0, 240, 320);
                drawText(middlePanel.toUpperCase(), 120, 147,
                        240, 320, 0, false,
                        Graphics.HCENTER | Graphics.TOP);
            }
            // Later turns show middlePanel and then lastPanel. lastPanel stays up until the hand-off after animationStartTick
            // + 66, so it shows for 44 ticks against middlePanel's 22.
            if (tickCount > animationStartTick + 22) {
                selectFont(super.messageFont, false);
                g.setClip(0, 0, 240, 320);
                drawText(lastPanel.toUpperCase(), 120, 147,
                        240, 320, 0, false,
                        Graphics.HCENTER | Graphics.TOP);
            }
            if (tickCount > animationStartTick + 66) {
                if (gameMode > 1) {
                    setTimeLimit();
                    if (levelEnded) {
                        super.state = 44;
                        clearLevelData();
                    } else {
                        super.state = 2;
                    }
                } else if (levelEnded) {
                    updateStarsAndUnlocks();
                    if (scriptIndex > 0 && (gameMode == -2 || gameMode == 1)) {
                        super.state = 74;
                    } else {
                        clearLevelData();
                        super.state = 3;
                    }
                    if (soundEnabled) {
                        if (inGameMusic != null) {
                            inGameMusic.stop();
                        }
                        if (levelWon) {
                            if (successMusic != null) {
                                successMusic.play();
                            }
                        } else if (failedMusic != null) {
                            failedMusic.play();
                        }
                    }
                } else {
                    super.state = 2;
                }
            }
        }
    }

private void drawEnemyTurnBanner(Graphics g) {
        drawScene(g);
        drawStatusBar(g);
        g.setClip(0, 0, 240, 320);
        for (int i = -25; i <= 316; i += 76)
            g.drawImage(filmImage, i
                    - ((tickCount % 2) / 1 * 38),
                    128, 20); // backdrop strip
        g.setColor(0);
        // String 98 shows for the first 22 ticks after animationStartTick, and state 2 is requested
        // from the 23rd tick on. For example, animationStartTick 10 hands off at tick 33.
        if (tickCount < animationStartTick + 22) {
            selectFont(super.messageFont, false);
            g.setClip(0, 0, 240, 320);
            drawText(super.texts[98].toUpperCase(), 120, 147,
                    240, 320, 0, false,
                    Graphics.HCENTER | Graphics.TOP);
        }
        if (tickCount > animationStartTick + 22) {
            super.state = 2;
        }
    }

	private void drawOverviewMap(Graphics g) {
		int tileX;
		int cellX;
		int tileY;
		int cellY;

		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);

		for (tileX = 0; tileX < 240; tileX += 32) {
			for (tileY = 0; tileY < 320; tileY += 32) {
				// Each 32 px terrainImage tile is clipped to its own square. The last column starts
				// at 224 and is cut off by the screen edge.
				g.setClip(tileX, tileY, 32, 32);
				g.drawImage(terrainImage, tileX - terrainFrameX(0), tileY - terrainFrameY(0), 20);
			}
		}

		drawBorder(g, true, 0);

		// The grid is 226 pixels wide, centred on the 240 pixel screen
		cellX = (240 - 226 / mapColumns * mapColumns) / 2;
		cellY = 7;

		// The tiling loop left the clip on the last tile, so it is widened again before the grid
		// is drawn.
		g.setClip(0, 0, 240, 320);

		// The outer loop walks columns (mapColumns) and the inner loop walks rows (mapRows).
		// Both must be non-zero before painting, because cell sizes divide by them. Example:
		// mapColumns 8 gives 28 px cells, a 224 px grid and cellX (240 - 224) / 2 = 8.
		for (int i = 0; i < mapColumns; i++) {
			for (int j = 0; j < mapRows; j++) {
				// unitIds value 127 means no unit in the cell. Every branch tests for it before
				// calling getUnit, so keep that test first when adding branches.
				if (((unitIds[i][j] != 127 && unitTypes[i][j] == 17) || (unitIds[i][j] != 127 && isObjectiveUnit(unitIds[i][j]) == true && gameMode == 1))
						&& fogCells[i][j] == 0) {
					g.setColor(0x069C99);
					// Highlighted cells are filled one pixel short of the cell and get two inset
					// outlines. The other cells fill the whole cell and get a black outline
					// shifted one pixel up and left.
					g.fillRect(cellX, cellY, 226 / mapColumns - 1, (320 - 3 * lineHeight) / mapRows - 1);
					setPulsingColor(g);
					g.drawRect(cellX, cellY, 226 / mapColumns - 2, (320 - 3 * lineHeight) / mapRows - 2);
					g.drawRect(cellX + 1, cellY + 1, 226 / mapColumns - 4, (320 - 3 * lineHeight) / mapRows - 4);
				} else if ((unitIds[i][j] != 127) && (getUnit(unitIds[i][j]).aiControlled == false)) {
					g.setColor(0x5CC109);
					g.fillRect(cellX, cellY, 226 / mapColumns, (320 - 3 * lineHeight) / mapRows);
					g.setColor(0);
					g.drawRect(cellX - 1, cellY - 1, 226 / mapColumns, (320 - 3 * lineHeight) / mapRows);
				} else if ((unitIds[i][j] != 127) && (getUnit(unitIds[i][j]).aiControlled == true) && fogCells[i][j] == 0) {
					g.setColor(0xFE0201);
					g.fillRect(cellX, cellY, 226 / mapColumns, (320 - 3 * lineHeight) / mapRows);
					g.setColor(0);
					g.drawRect(cellX - 1, cellY - 1, 226 / mapColumns, (320 - 3 * lineHeight) / mapRows);
				} else {
					if (fogCells[i][j] == 1) {
						g.setColor(0);
					} else {
						// A environment outside 0 to 2 sets no colour, so the cell takes
						// whatever colour was last set.
						if (environment == 0) {
							g.setColor(0xF4AC52);
						} else if (environment == 1) {
							g.setColor(0x766936);
						} else if (environment == 2) {
							g.setColor(0xDBDBDA);
						}
					}
					g.fillRect(cellX, cellY, 226 / mapColumns, (320 - 3 * lineHeight) / mapRows);
				}
				// Row height is (320 - 3 * lineHeight) / mapRows, leaving three text lines free
				// below the grid. Example: lineHeight 20 and 10 rows give 26 px rows.
				cellY += (320 - 3 * lineHeight) / mapRows;
			}
			// Each new column starts again at the top margin of 7.
			cellY = 7;
			cellX += 226 / mapColumns;
		}

		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.drawLine(12, 320 - (2 * lineHeight) - 2, 228, 320 - (2 * lineHeight) - 2);
		selectFont(menuFont, false);

		g.setColor(0xFE0201);
		drawText(texts[83], 12, 320 - (2 * lineHeight), 240, 320, 0, true, Graphics.TOP | Graphics.LEFT);

		g.setColor(0x5CC109);
		drawText(texts[84], 228, 320 - (2 * lineHeight), 240, 320, 0, true, Graphics.TOP | Graphics.RIGHT);

		g.setColor(0x069C99);
		drawText(texts[16], 120, 310, 240, 320, 0, true, Graphics.BOTTOM | Graphics.HCENTER);
		drawCountdown(g);

	}

	private void drawUnlockNotice(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);

		drawBorder(g, true, 0);

		selectFont(menuFont, false);

		g.setClip(0, 0, 240, 320);
		g.setColor(0x910B10);
		drawText(texts[192], 120, 7, 240, 320, 0, true, Graphics.HCENTER | Graphics.TOP);
		g.setColor(0xFFFFFF);
		drawText(texts[193] + ":", 120, textTop, 240, 320, 0, true, Graphics.HCENTER | Graphics.TOP);
		setPulsingColor(g);
		// scriptIndex is 1-based here. A value of 0 indexes unlockNoticeTexts at -1 and throws.
		drawText(unlockNoticeTexts[scriptIndex - 1], 120, textTop + (1 * lineHeight), 240, 320, 0, true, Graphics.HCENTER | Graphics.TOP);

		g.setColor(0xFFFFFF);
		drawText(texts[202], 120, textTop + (3 * lineHeight), 240, 320, 0, false, Graphics.HCENTER | Graphics.TOP);

		drawText(texts[23], 233, 313, 240, 320, 0, true, Graphics.RIGHT | Graphics.BOTTOM);
	}

	private void drawReinforcements(Graphics g) {
		drawScene(g);
		drawStatusBar(g);

		g.setClip(0, 0, 240, 320);
		drawBorder(g, false, 200);
		selectFont(menuFont, false);

		g.setClip(0, 0, 240, 320);
		g.setColor(0x95160D);
		drawText(texts[88], 120, 67, 240, 320, 0, true, Graphics.HCENTER | Graphics.TOP);
		g.setColor(0xFFFFFF);
		drawText(texts[104] + " " + funds + " " + texts[105], 120, 67 + (1 * lineHeight), 240, 320, 0, true, Graphics.HCENTER | Graphics.TOP);
		drawLeftRightArrows(g, 67 + (2 * lineHeight) + 16, 0);

		String unitName = null;
		int imageNumber = 0;
		// selectedIndex must be 0 to 9. Any other value leaves unitName null and imageNumber 0.
		switch (selectedIndex) {
			case 0:
				imageNumber = 1;
				unitName = texts[106];
				break;
			case 1:
				imageNumber = 3;
				unitName = texts[107];
				break;
			case 2:
				imageNumber = 5;
				unitName = texts[108];
				break;
			case 3:
				imageNumber = 7;
				unitName = texts[109];
				break;
			case 4:
				imageNumber = 10;
				unitName = texts[110];
				break;
			case 5:
				imageNumber = 18;
				unitName = texts[111];
				break;
			case 6:
				imageNumber = 21;
				unitName = texts[112];
				break;
			case 7:
				imageNumber = 24;
				unitName = texts[113];
				break;
			case 8:
				imageNumber = 27;
				unitName = texts[114];
				break;
			case 9:
				imageNumber = 30;
				unitName = texts[115];
				break;
		}
		g.setColor(0xFFFFFF);
		// The clip starts at x 104 but the image is drawn at x 40. Only image columns 64 to 95
		// fall inside the 32 px clip.
		g.setClip(104, 67 + (2 * lineHeight), 32, 32);
		g.drawImage(unitImages[imageNumber], 40, 67 + (2 * lineHeight), 20);
		g.setClip(0, 0, 240, 320);
		drawText(unitName, 120, 67 + (4 * lineHeight), 240, 320, 0, true, Graphics.BOTTOM | Graphics.HCENTER);
		drawUnitStats(g, 67 + (5 * lineHeight), Unit.stats[imageNumber][3], Unit.stats[imageNumber][4], Unit.stats[imageNumber][5]);
		// The price is drawn in red while funds is below it.
		if (funds < Unit.pricesAndRewards[imageNumber][0]) {
			g.setColor(0x910B10);
		} else {
			g.setColor(0xFFFFFF);
		}
		drawText(texts[116] + " " + Unit.pricesAndRewards[imageNumber][0] + " " + texts[105], 120, 67 + (6 * lineHeight), 240, 320, 0, true, Graphics.HCENTER | Graphics.TOP);
		g.setColor(0xFFFFFF);
		drawText(texts[88], 7, 267, 240, 320, 0, false, Graphics.LEFT | Graphics.BOTTOM);
		drawText(texts[58], 233, 267, 240, 320, 0, false, Graphics.RIGHT | Graphics.BOTTOM);
	}

	private void drawSupportMenu(Graphics g) {
		drawScene(g);
		drawStatusBar(g);

		g.setClip(0, 0, 240, 320);
		drawBorder(g, false, 200);
		selectFont(menuFont, false);

		g.setClip(0, 0, 240, 320);
		g.setColor(0x95160D);
		drawText(texts[89], 120, 67, 240, 320, 0, true, Graphics.HCENTER | Graphics.TOP);

		// Mode 2 shows playerOneFunds or playerTwoFunds depending on playerTurn. Mode 3 always shows
		// playerOneFunds, and every other mode shows funds.
		int shownFunds = 0;
		if (gameMode == 2) {
			if (playerTurn) {
				shownFunds = playerOneFunds;
			} else {
				shownFunds = playerTwoFunds;
			}
		} else if (gameMode == 3) {
			shownFunds = playerOneFunds;
		} else {
			shownFunds = funds;
		}
		g.setColor(0xFFFFFF);
		drawText(texts[104] + " " + shownFunds + " " + texts[105], 120, 67 + (1 * lineHeight), 240, 320, 0, true, Graphics.HCENTER | Graphics.TOP);
		drawLeftRightArrows(g, 120, 0);
		int cost = 0;
		// Modes up to 1 read column 0 of strikePrices, and higher modes read column 1. A selectedIndex
		// outside 0 to 2 leaves the cost at 0 and draws no item.
		if (gameMode <= 1) {
			switch (selectedIndex) {
				case 0:
				cost = Unit.strikePrices[0][0];
				break;
				case 1:
				cost = Unit.strikePrices[1][0];
				break;
				case 2:
				cost = Unit.strikePrices[2][0];
				break;
			}
		} else {
			switch (selectedIndex) {
				case 0:
				cost = Unit.strikePrices[0][1];
				break;
				case 1:
				cost = Unit.strikePrices[1][1];
				break;
				case 2:
				cost = Unit.strikePrices[2][1];
				break;
			}
		}

		switch (selectedIndex) {
			case 0:
				g.setClip(104, 67 + (2 * lineHeight), 32, 32);
				g.drawImage(artilleryImage, 104, 67 + (2 * lineHeight), 20);
				g.setColor(0xFFFFFF);
				g.setClip(0, 0, 240, 320);
				drawText(texts[100], 120, 67 + (4 * lineHeight), 240, 320, 0, true, Graphics.HCENTER | Graphics.TOP);
				// The cost turns red when the shown funds cannot cover it.
				if (shownFunds >= cost) {
					g.setColor(0xFFFFFF);
				} else {
					g.setColor(0x910B10);
				}
				drawText(texts[116] + " " + cost + " " + texts[105], 120, 67 + (5 * lineHeight), 240, 320, 0, true, Graphics.HCENTER | Graphics.TOP);
				break;
			case 1:
				int imageNumber = 35;
				// In mode 3 the sprite follows localSide. In modes 2 and above it follows
				// playerTurn. Otherwise sprite 35 is kept.
				if (gameMode == 3) {
					imageNumber = (localSide == 0) ? 35 : 36;
				} else if ((gameMode > 1) && (playerTurn)) {
					imageNumber = 35;
				} else if ((gameMode > 1) && (!playerTurn)) {
					imageNumber = 36;
				}
				g.setColor(0xFFFFFF);
				g.setClip(104, 67 + (2 * lineHeight), 32, 32);
				g.drawImage(unitImages[imageNumber], 104, 67 + (2 * lineHeight), 20);
				g.setClip(0, 0, 240, 320);
				drawText(texts[101], 120, 67 + (4 * lineHeight), 240, 320, 0, true, Graphics.HCENTER | Graphics.TOP);
				if (shownFunds >= cost) {
					g.setColor(0xFFFFFF);
				} else {
					g.setColor(0x910B10);
				}
				drawText(texts[116] + " " + cost + " " + texts[105], 120, 67 + (5 * lineHeight), 240, 320, 0, true, Graphics.HCENTER | Graphics.TOP);
				break;
			case 2:
				// imageNumber is declared in case 1 but shares the switch's scope. It is assigned
				// here before use, so case 2 does not depend on case 1 running.
				imageNumber = 33;
				if (gameMode == 3) {
					imageNumber = (localSide == 0) ? 33 : 34;
				} else if ((gameMode > 1) && (playerTurn)) {
					imageNumber = 33;
				} else if ((gameMode > 1) && (!playerTurn)) {
					imageNumber = 34;
				}
				g.setColor(0xFFFFFF);
				g.setClip(104, 67 + (2 * lineHeight), 32, 32);
				g.drawImage(unitImages[imageNumber], 104, 67 + (2 * lineHeight), 20);
				g.setClip(0, 0, 240, 320);
				drawText(texts[102], 120, 67 + (4 * lineHeight), 240, 320, 0, true, Graphics.HCENTER | Graphics.TOP);
				if (shownFunds >= cost) {
					g.setColor(0xFFFFFF);
				} else {
					g.setColor(0x910B10);
				}
				drawText(texts[116] + " " + cost + " " + texts[105], 120, 67 + (5 * lineHeight), 240, 320, 0, true, Graphics.HCENTER | Graphics.TOP);
				break;
		}

		g.setColor(0xFFFFFF);
		drawText(texts[42], 7, 267, 240, 320, 0, false, Graphics.LEFT | Graphics.BOTTOM);
		drawText(texts[58], 233, 267, 240, 320, 0, false, Graphics.RIGHT | Graphics.BOTTOM);
	 	drawCountdown(g);
	}

	private void drawInGameOptions(Graphics g) {
		drawScene(g);
		drawStatusBar(g);

		drawBorder(g, false, 200);

		g.setClip(0, 0, 240, 320);
		selectFont(menuFont, false);

		g.setColor(0x95160D);
		drawText(texts[49], 120, 67, 240, 320, 0, true, Graphics.HCENTER | Graphics.TOP);
		g.setColor(0xFFFFFF);
		if (soundEnabled) {
			drawText(texts[55], 120, 60 + (2 * lineHeight), 240, 320, 0, true, Graphics.HCENTER | Graphics.TOP);
		} else {
			drawText(texts[118], 120, 60 + (2 * lineHeight), 240, 320, 0, true, Graphics.HCENTER | Graphics.TOP);
		}
		g.setColor(0xFFFFFF);
		if (vibrationEnabled) {
			drawText(texts[56], 120, 60 + (3 * lineHeight), 240, 320, 0, true, Graphics.HCENTER | Graphics.TOP);
		} else {
			drawText(texts[119], 120, 60 + (3 * lineHeight), 240, 320, 0, true, Graphics.HCENTER | Graphics.TOP);
		}
		g.setColor(0xFFFFFF);
		if (animationsEnabled) {
			drawText(texts[57], 120, 60 + (4 * lineHeight), 240, 320, 0, true, Graphics.HCENTER | Graphics.TOP);
		} else {
			drawText(texts[120], 120, 60 + (4 * lineHeight), 240, 320, 0, true, Graphics.HCENTER | Graphics.TOP);
		}
		g.setColor(0xFFFFFF);
		drawText(texts[40], 7, 260, 240, 320, 0, true, Graphics.LEFT | Graphics.BOTTOM);
		drawText(texts[58], 233, 260, 240, 320, 0, true, Graphics.RIGHT | Graphics.BOTTOM);

		// The highlight bar is sized from the label currently shown. Its width changes when the
		// option is toggled.
		switch (menuSelection[state]) {
			case 0:
				if (soundEnabled) {
					drawBar(g, 60 + (2 * lineHeight), texts[55].length() * glyphWidth, barHeight, 7);
				} else {
					drawBar(g, 60 + (2 * lineHeight), texts[118].length() * glyphWidth, barHeight, 7);
				}
				break;
			case 1:
				if (vibrationEnabled) {
					drawBar(g, 60 + (3 * lineHeight), texts[56].length() * glyphWidth, barHeight, 7);
				} else {
					drawBar(g, 60 + (3 * lineHeight), texts[119].length() * glyphWidth, barHeight, 7);
				}
				break;
			case 2:
				if (animationsEnabled) {
					drawBar(g, 60 + (4 * lineHeight), texts[57].length() * glyphWidth, barHeight, 7);
				} else {
					drawBar(g, 60 + (4 * lineHeight), texts[120].length() * glyphWidth, barHeight, 7);
				}
				break;
		}
		drawCountdown(g);
	}

	private void drawMissionInfo(Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		drawBorder(graphics, true, 0);
		graphics.setClip(0, 0, 240, 320);
		this.selectFont(super.menuFont, false);
		graphics.setColor(9770509);
		super.textShadowColor = 0;
		// Anchor 17 is HCENTER|TOP, 40 is RIGHT|BOTTOM and 36 is LEFT|BOTTOM, placing the title at
		// top centre and the two soft-key labels in the bottom corners of the 240x320 screen.
		this.drawText(super.texts[19], 120, 7, 240, 320, 0, true, 17);
		graphics.setColor(16777215);
		this.drawText(super.texts[58], 233, 313, 240, 320, 0, true, 40);
		this.drawText(super.texts[86], 7, 313, 240, 320, 0, true, 36);
		switch(selectedIndex) {
			case 0:
				graphics.setColor(16777215);
				this.drawText(super.texts[122], 120, 7 + 1 * lineHeight, 240, 320, 0, true, 17);
				drawLeftRightArrows(graphics, 7 + 1 * lineHeight, 0);
				graphics.setColor(16777215);
				int shownTurn = turnNumber;
				// In game mode 2 the level shown is one lower when it is not the player's turn,
				// and the score shown is playerOneFunds on the player's turn, otherwise playerTwoFunds.
				if (gameMode == 2) {
					shownTurn = playerTurn ? (turnNumber) : (turnNumber - 1);
				}
				this.drawText(new StringBuffer().append(super.texts[21]).append(" ").append(shownTurn).toString(), 120,
						7 + 2 * lineHeight, 240, 320, 0, true, 17);
				if (gameMode <= 1) {
					this.drawText(new StringBuffer().append(super.texts[26]).append(" : ").append(funds).toString(), 120,
							7 + 3 * lineHeight, 240, 320, 0, true, 17);
				} else if (gameMode == 2) {
					short shownScore = playerTurn ? playerOneFunds : playerTwoFunds;
					this.drawText(new StringBuffer().append(super.texts[26]).append(" : ").append(shownScore).toString(), 120,
							7 + 3 * lineHeight, 240, 320, 0, true, 17);
				} else {
					this.drawText(new StringBuffer().append(super.texts[26]).append(" : ").append(playerOneFunds).toString(), 120,
							7 + 3 * lineHeight, 240, 320, 0, true, 17);
				}
				this.drawText(new StringBuffer().append(super.texts[124]).append(" ").append(countPlayerUnits()).toString(), 120,
						7 + 4 * lineHeight, 240, 320, 0, true, 17);
				this.drawText(new StringBuffer().append(super.texts[125]).append(" ").append(countEnemyUnits()).toString(), 120,
						7 + 5 * lineHeight, 240, 320, 0, true, 17);
				// Environment 1 shows text 82 and environment 2 shows text 81; values other than 0
				// to 2 draw no line.
				if (environment == 0) {
					this.drawText(new StringBuffer().append(super.texts[127]).append(" ").append(super.texts[80]).toString(), 120,
							7 + 6 * lineHeight, 240, 320, 0, true, 17);
				} else if (environment == 1) {
					this.drawText(new StringBuffer().append(super.texts[127]).append(" ").append(super.texts[82]).toString(), 120,
							7 + 6 * lineHeight, 240, 320, 0, true, 17);
				} else if (environment == 2) {
					this.drawText(new StringBuffer().append(super.texts[127]).append(" ").append(super.texts[81]).toString(), 120,
							7 + 6 * lineHeight, 240, 320, 0, true, 17);
				}
				break;
			case 1:
				graphics.setColor(16777215);
				this.drawText(super.texts[123], 120, 7 + 1 * lineHeight, 240, 320, 0, true, 17);
				drawLeftRightArrows(graphics, 7 + 1 * lineHeight, 0);
				graphics.setColor(16777215);
				// The text box ends above the soft-key row: 320 - 2*lineHeight - 7 - 3*lineHeight
				// high, e.g. with lineHeight 20 that is 213 pixels. A negative result means more
				// text remains below, which gets a down arrow; textScrollOffset > 0 gets an up arrow.
				textLinesDrawn = this.drawText(levelDialogs[0], 10, 7 + 2 * lineHeight, 240 - lineHeight,
						320 - 2 * lineHeight - 7 - 3 * lineHeight, textScrollOffset, false, 20);
				// drawText leaves its own clip set, so it is restored before the arrows are drawn
				// outside the text box.
				setPulsingColor(graphics);
				if (textLinesDrawn < 0) {
					drawArrow(graphics, 120 - arrowSize, 320 - 2 * lineHeight, arrowSize, arrowSize, 1);
				}
				if (textScrollOffset > 0) {
					drawArrow(graphics, 120, 320 - 2 * lineHeight, arrowSize, arrowSize, 0);
				}
				break;
			case 2:
				graphics.setColor(16777215);
				this.drawText(super.texts[132], 120, 7 + 1 * lineHeight, 240, 320, 0, true, 17);
				drawLeftRightArrows(graphics, 7 + 1 * lineHeight, 0);
				graphics.setColor(16777215);
				if (currentLabel != null) {
					textLinesDrawn = this.drawText(currentLabel, 7, 7 + 2 * lineHeight, 240 - lineHeight,
							320 - 2 * lineHeight - 7 - 3 * lineHeight, textScrollOffset, false, 20);
					setPulsingColor(graphics);
					if (textLinesDrawn < 0) {
						drawArrow(graphics, 120 - arrowSize, 320 - 2 * lineHeight, arrowSize, arrowSize, 1);
					}
					if (textScrollOffset > 0) {
						drawArrow(graphics, 120, 320 - 2 * lineHeight, arrowSize, arrowSize, 0);
					}
				} else {
					textLinesDrawn = this.drawText(super.texts[131], 120, 7 + 2 * lineHeight, 240 - lineHeight,
							320 - 2 * lineHeight - 7 - 3 * lineHeight, textScrollOffset, false, 17);
					setPulsingColor(graphics);
					if (textLinesDrawn < 0) {
						drawArrow(graphics, 120 - arrowSize, 320 - 2 * lineHeight, arrowSize, arrowSize, 1);
					}
					if (textScrollOffset > 0) {
						drawArrow(graphics, 120, 320 - 2 * lineHeight, arrowSize, arrowSize, 0);
					}
				}
				break;
		}
		super.textShadowColor = 0;
		drawCountdown(graphics);
	}

	private void drawOptions(Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		drawBackground(graphics);
		this.selectFont(super.menuFont, false);
		graphics.setColor(16777215);
		super.textShadowColor = 0;
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(16777215);
		if (soundEnabled) {
			this.drawText(super.texts[55], 120, textTop, 240, 320, 0, true, 17);
		} else {
			this.drawText(super.texts[118], 120, textTop, 240, 320, 0, true, 17);
		}
		graphics.setColor(16777215);
		if (vibrationEnabled) {
			this.drawText(super.texts[56], 120, textTop + lineHeight, 240, 320, 0, true, 17);
		} else {
			this.drawText(super.texts[119], 120, textTop + lineHeight, 240, 320, 0, true, 17);
		}
		graphics.setColor(16777215);
		if (animationsEnabled) {
			this.drawText(super.texts[57], 120, textTop + 2 * lineHeight, 240, 320, 0, true, 17);
		} else {
			this.drawText(super.texts[120], 120, textTop + 2 * lineHeight, 240, 320, 0, true, 17);
		}
		// The fourth option is greyed out unless more than one record exists; it is still drawn
		// and can still be selected.
		graphics.setColor(Unit.languages.length > 1 ? 16777215 : 9608092);
		this.drawText(super.texts[117], 120, textTop + 3 * lineHeight, 240, 320, 0, true, 17);
		graphics.setColor(16777215);
		drawSoftKeyLabels(super.texts[40], super.texts[58]);
		super.textShadowColor = 0;
		switch(menuSelection[super.state]) {
			case 0:
				// The highlight width follows the label currently shown for the toggle, so it
				// matches the on and off texts of different lengths.
				if (soundEnabled) {
					this.drawBar(graphics, textTop, super.texts[55].length() * glyphWidth, barHeight, 0);
				} else {
					this.drawBar(graphics, textTop, super.texts[118].length() * glyphWidth, barHeight, 0);
				}
				break;
			case 1:
				if (vibrationEnabled) {
					this.drawBar(graphics, textTop + lineHeight, super.texts[56].length() * glyphWidth, barHeight, 0);
				} else {
					this.drawBar(graphics, textTop + lineHeight, super.texts[119].length() * glyphWidth, barHeight, 0);
				}
				break;
			case 2:
				if (animationsEnabled) {
					this.drawBar(graphics, textTop + 2 * lineHeight, super.texts[57].length() * glyphWidth, barHeight, 0);
				} else {
					this.drawBar(graphics, textTop + 2 * lineHeight, super.texts[120].length() * glyphWidth, barHeight, 0);
				}
				break;
			case 3:
				this.drawBar(graphics, textTop + 3 * lineHeight, super.texts[117].length() * glyphWidth, barHeight, 0);
		}
	}

	private void drawGameMenu(Graphics graphics) {
		drawScene(graphics);
		drawStatusBar(graphics);
		drawBorder(graphics, false, 220);
		graphics.setClip(0, 0, 240, 320);
		this.selectFont(super.menuFont, false);
		// Menu rows start 50 + barHeight from the top and are lineHeight apart; the
		// highlight cases below must use the same offsets.
		int top = 50 + barHeight;
		graphics.setColor(16777215);
		this.drawText(super.texts[87], 120, top, 240, 320, 0, true, 17);
		this.drawText(super.texts[88], 120, top + 1 * lineHeight, 240, 320, 0, true, 17);
		this.drawText(super.texts[89], 120, top + 2 * lineHeight, 240, 320, 0, true, 17);
		this.drawText(super.texts[90], 120, top + 3 * lineHeight, 240, 320, 0, true, 17);
		this.drawText(super.texts[49], 120, top + 4 * lineHeight, 240, 320, 0, true, 17);
		this.drawText(super.texts[24], 120, top + 5 * lineHeight, 240, 320, 0, true, 17);
		this.drawText(super.texts[58], 233, 270, 240, 320, 0, true, 40);
		switch(menuSelection[super.state]) {
			case 0:
				this.drawBar(graphics, top, super.texts[87].length() * glyphWidth, barHeight, 7);
				break;
			case 1:
				this.drawBar(graphics, top + 1 * lineHeight, super.texts[88].length() * glyphWidth, barHeight, 7);
				break;
			case 2:
				this.drawBar(graphics, top + 2 * lineHeight, super.texts[89].length() * glyphWidth, barHeight, 7);
				break;
			case 3:
				this.drawBar(graphics, top + 3 * lineHeight, super.texts[90].length() * glyphWidth, barHeight, 7);
				break;
			case 4:
				this.drawBar(graphics, top + 4 * lineHeight, super.texts[49].length() * glyphWidth, barHeight, 7);
				break;
			case 5:
				this.drawBar(graphics, top + 5 * lineHeight, super.texts[24].length() * glyphWidth, barHeight, 7);
		}
		drawCountdown(graphics);
	}

	private void drawMessageBox(Graphics graphics) {
		drawScene(graphics);
		drawStatusBar(graphics);
		drawBorder(graphics, false, 200);
		graphics.setClip(0, 0, 240, 320);
		this.selectFont(super.menuFont, false);
		graphics.setColor(9770509);
		this.drawText(super.texts[134], 120, 67, 240, 320, 0, true, 17);
		graphics.setColor(16777215);
		textLinesDrawn = this.drawText(messageBoxText, 120, 67 + lineHeight, 120,
				193 - lineHeight - arrowSize, textScrollOffset, false, 17);
		this.drawText(super.texts[58], 233, 260, 240, 320, 0, true, 40);
		setPulsingColor(graphics);
		if (textScrollOffset > 0) {
			drawArrow(graphics, 120 - arrowSize, 260 - arrowSize, arrowSize, arrowSize, 1);
		}
		if (textLinesDrawn < 0) {
			drawArrow(graphics, 120, 260 - arrowSize, arrowSize, arrowSize, 0);
		}
		drawCountdown(graphics);
	}

	private void drawEndTurnConfirm(Graphics graphics) {
		drawScene(graphics);
		drawStatusBar(graphics);
		drawBorder(graphics, false, 180);
		graphics.setClip(0, 0, 240, 320);
		this.selectFont(super.menuFont, false);
		graphics.setColor(9770509);
		this.drawText(super.texts[92], 120, 75, 240, 320, 0, true, 17);
		this.drawText(super.texts[93], 120, 75 + lineHeight, 240, 320, 0, true, 17);
		graphics.setColor(16777215);
		this.drawText(super.texts[53], 120, 75 + 3 * lineHeight, 240, 320, 0, true, 17);
		this.drawText(super.texts[54], 120, 75 + 4 * lineHeight, 240, 320, 0, true, 17);
		switch(menuSelection[super.state]) {
			case 0:
				this.drawBar(graphics, 75 + 3 * lineHeight, super.texts[53].length() * glyphWidth, barHeight, 7);
				break;
			case 1:
				this.drawBar(graphics, 75 + 4 * lineHeight, super.texts[54].length() * glyphWidth, barHeight, 7);
		}
		drawCountdown(graphics);
	}

	private void drawArtilleryBarrage(Graphics graphics) {
		// shake the camera while the blast animation plays
		GameScreen.cameraX += this.nextRandom(32) - 16;
		GameScreen.cameraY += this.nextRandom(32) - 16;
		if (cameraX < 0) {
			cameraX = 0;
		}
		if (cameraY < 0) {
			cameraY = 0;
		}
		if (cameraX + 240 > mapPixelWidth) {
			cameraX = mapPixelWidth - 240;
		}
		if (cameraY + 320 > mapPixelHeight) {
			cameraY = mapPixelHeight - 320;
		}
		drawScene(graphics);
		// Each blast cell is shown for four frames (animationCounter 0 to 3); the fifth call resets
		// the counter and moves on to the next cell.
		if (animationCounter < 4) {
			// artilleryBlastCells holds x,y tile pairs, so animationStep always points at an x and animationStep +
			// 1 at its y.
			graphics.setClip(artilleryBlastCells.get(animationStep) * 32 - cameraX,
					artilleryBlastCells.get(animationStep + 1) * 32 - cameraY, 32, 32);
			// The image is a strip of 32-pixel frames; (tickCount % 8) / 2 picks frame 0 to 3,
			// e.g. tickCount 13 gives 5 / 2 = 2, a 64-pixel shift, and the 32x32 clip shows only
			// that frame.
			graphics.drawImage(this.explosionImage, artilleryBlastCells.get(animationStep) * 32
					- (super.tickCount % 8) / 2 * 32 - cameraX, artilleryBlastCells.get(animationStep + 1)
					* 32 - cameraY, 0);
			if ((tileTypes[artilleryBlastCells.get(animationStep)][artilleryBlastCells.get(animationStep + 1)] == 0)
					|| inRange(tileTypes[artilleryBlastCells.get(animationStep)][artilleryBlastCells
					.get(animationStep + 1)], 2, 12)
					|| inRange(tileTypes[artilleryBlastCells.get(animationStep)][artilleryBlastCells
							.get(animationStep + 1)], 48, 52)
					|| (inRange(tileTypes[artilleryBlastCells.get(animationStep)][artilleryBlastCells
							.get(animationStep + 1)], 54, 63) && unitTypes[artilleryBlastCells
							.get(animationStep)][artilleryBlastCells.get(animationStep + 1)] != 17)) {
				// The tile is overwritten with type 52, which the range test above also matches,
				// so later frames on this cell set it again and vibrate again while sounds are on.
				tileTypes[artilleryBlastCells.get(animationStep)][artilleryBlastCells.get(animationStep + 1)] = 52;
				if (vibrationEnabled) {
					SoundPlayer.vibrate(500);
				}
			}
			// Damage only when animationCounter is 1, so a unit on the cell loses 20 hp once per
			// cell, not once per frame.
			if (unitExists(unitIds[artilleryBlastCells.get(animationStep)][artilleryBlastCells.get(animationStep + 1)])
					&& animationCounter == 1) {
				getUnit(unitIds[artilleryBlastCells.get(animationStep)][artilleryBlastCells.get(animationStep + 1)])
						.damage((byte) 20);
				if (getUnit(unitIds[artilleryBlastCells.get(animationStep)][artilleryBlastCells.get(animationStep + 1)]).hp <= 0) {
					destroyUnit(unitIds[artilleryBlastCells.get(animationStep)][artilleryBlastCells.get(animationStep + 1)]);
				}
			}
			++animationCounter;
		} else {
			animationCounter = 0;
			animationStep += 2;
		}
		drawStatusBar(graphics);
		// Restore the unshaken camera before the next frame.
		cameraX = savedOffsetX;
		cameraY = savedOffsetY;
		// After the last x,y pair the counters are cleared for the next blast and state 2 takes
		// over.
		if (animationStep >= artilleryBlastCells.size) {
			animationStep = 0;
			animationCounter = 0;
			super.state = 2;
		}
	}

	private void drawUnitWalk(Graphics graphics) {
		// Cleared for the length of the move; set again only when the move finishes.
		cursorVisible = false;
		drawScene(graphics);
		drawStatusBar(graphics);
		scrollCameraAndDrawCursor(graphics);
		boolean idle = true;
		// pathBuffer holds x,y tile pairs and pathIndex is the x index of the current waypoint;
		// pathIndex <= size - 2 keeps pathIndex + 1 inside the buffer.
		if ((getUnit(walkingUnitId) != null) && (pathIndex <= pathBuffer.size - 2)
				&& (getUnit(walkingUnitId).movePoints >= 1)) {
			byte prevX = getUnit(walkingUnitId).col;
			byte prevY = getUnit(walkingUnitId).row;
			// col and row are set to the waypoint only while the pixel position has not
			// reached it.
			if (pathBuffer.get(pathIndex) * 32 != getUnit(walkingUnitId).pixelX) {
				getUnit(walkingUnitId).col = pathBuffer.get(pathIndex);
			}
			if (pathBuffer.get(pathIndex + 1) * 32 != getUnit(walkingUnitId).pixelY) {
				getUnit(walkingUnitId).row = pathBuffer.get(pathIndex + 1);
			}
			// face the direction of travel: 0 up, 1 right, 2 down, 3 left
			if ((prevX == getUnit(walkingUnitId).col && prevY < getUnit(walkingUnitId).row)
					|| prevX < getUnit(walkingUnitId).col && prevY < getUnit(walkingUnitId).row) {
				getUnit(walkingUnitId).direction = 2;
			} else if (prevX < getUnit(walkingUnitId).col && prevY == getUnit(walkingUnitId).row) {
				getUnit(walkingUnitId).direction = 1;
			} else if ((prevX < getUnit(walkingUnitId).col && prevY > getUnit(walkingUnitId).row)
					|| prevX == getUnit(walkingUnitId).col
					&& prevY > getUnit(walkingUnitId).row
					|| prevX > getUnit(walkingUnitId).col
					&& prevY > getUnit(walkingUnitId).row) {
				getUnit(walkingUnitId).direction = 0;
			} else if (prevX > getUnit(walkingUnitId).col && prevY == getUnit(walkingUnitId).row) {
				getUnit(walkingUnitId).direction = 3;
			} else if (prevX > getUnit(walkingUnitId).col && prevY < getUnit(walkingUnitId).row) {
				getUnit(walkingUnitId).direction = 2;
			}
			// Leaving a tile of type 24 to 39 ends the move for every unit type except 30 and 31,
			// because movePoints drops to 0 and the end block below runs.
			if (inRange(tileTypes[prevX][prevY], 24, 39)
					&& (getUnit(walkingUnitId).type != 31)
					&& (getUnit(walkingUnitId).type != 30)) {
				getUnit(walkingUnitId).movePoints = 0;
			}
			// The unit has arrived at the waypoint: step to the next pair, vacate the cell it left
			// (127 marks an empty cell in both grids), and aim at the next waypoint.
			if ((pathBuffer.get(pathIndex) * 32 == getUnit(walkingUnitId).pixelX)
					&& (pathBuffer.get(pathIndex + 1) * 32 == getUnit(walkingUnitId).pixelY)) {
				pathIndex += 2;
				getUnit(walkingUnitId).arriveAtStep();
				byte fromX = getUnit(walkingUnitId).col;
				byte fromY = getUnit(walkingUnitId).row;
				getUnit(walkingUnitId).col = pathBuffer.get(pathIndex);
				getUnit(walkingUnitId).row = pathBuffer.get(pathIndex + 1);
				unitTypes[fromX][fromY] = 127;
				unitIds[fromX][fromY] = 127;
				// Facing is worked out again for the new waypoint so the sprite turns as soon as
				// it arrives, not one frame later.
				if ((fromX == getUnit(walkingUnitId).col && fromY < getUnit(walkingUnitId).row)
						|| fromX < getUnit(walkingUnitId).col && fromY < getUnit(walkingUnitId).row) {
					getUnit(walkingUnitId).direction = 2;
				} else if (fromX < getUnit(walkingUnitId).col && fromY == getUnit(walkingUnitId).row) {
					getUnit(walkingUnitId).direction = 1;
				} else if ((fromX < getUnit(walkingUnitId).col && fromY > getUnit(walkingUnitId).row)
						|| fromX == getUnit(walkingUnitId).col
						&& fromY > getUnit(walkingUnitId).row
						|| fromX > getUnit(walkingUnitId).col
						&& fromY > getUnit(walkingUnitId).row) {
					getUnit(walkingUnitId).direction = 0;
				} else if (fromX > getUnit(walkingUnitId).col && fromY == getUnit(walkingUnitId).row) {
					getUnit(walkingUnitId).direction = 3;
				} else if (fromX > getUnit(walkingUnitId).col && fromY < getUnit(walkingUnitId).row) {
					getUnit(walkingUnitId).direction = 2;
				}
			}
			byte dir = getUnit(walkingUnitId).direction;
			int dustX = 0;
			int dustY = 0;
			// the dust cloud trails one tile behind the unit
			switch(dir) {
				case 0:
					dustX = getUnit(walkingUnitId).pixelX;
					dustY = getUnit(walkingUnitId).pixelY + 32;
					break;
				case 1:
					dustX = getUnit(walkingUnitId).pixelX - 32;
					dustY = getUnit(walkingUnitId).pixelY;
					break;
				case 2:
					dustX = getUnit(walkingUnitId).pixelX;
					dustY = getUnit(walkingUnitId).pixelY - 32;
					break;
				case 3:
					dustX = getUnit(walkingUnitId).pixelX + 32;
					dustY = getUnit(walkingUnitId).pixelY;
			}
			// The dust image is a strip of 32-pixel frames; (tickCount % 12) / 4 gives frames 0 to
			// 2, each held for four ticks.
			graphics.setClip(dustX - cameraX, dustY - cameraY, 32, 32);
			graphics.drawImage(this.dustImage, dustX - cameraX - 0
					- (super.tickCount % 12) / 4 * 32, dustY - cameraY, 20);
			// The cursor follows the moving unit.
			cursorCol = getUnit(walkingUnitId).col;
			cursorRow = getUnit(walkingUnitId).row;
			idle = false;
		}
		// The move ends when nothing hasMoved this frame, the unit is on its last move point, or the
		// last waypoint is reached. Only then are the start cell cleared and the unit's type and
		// id written at its final tile.
		if (idle || getUnit(walkingUnitId).movePoints <= 1 || pathIndex >= pathBuffer.size - 2) {
			unitTypes[walkStartCol][walkStartRow] = 127;
			unitIds[walkStartCol][walkStartRow] = 127;
			unitTypes[getUnit(walkingUnitId).col][getUnit(walkingUnitId).row] = getUnit(
					walkingUnitId).type;
			unitIds[getUnit(walkingUnitId).col][getUnit(walkingUnitId).row] = getUnit(walkingUnitId).id;
			getUnit(walkingUnitId).hasMoved = true;
			pathIndex = 0;
			// walkingUnitId set to 0 means no unit is moving.
			walkingUnitId = 0;
			super.state = 2;
			cursorVisible = true;
		}
	}

    private void drawCameraPan(Graphics graphics) {
        // The flag is cleared while the camera pans and set again only when it arrives.
        cursorVisible = false;
        drawScene(graphics);
        drawStatusBar(graphics);
        scrollCameraAndDrawCursor(graphics);
        // The camera has arrived when the target tile's screen position equals cursorScreenX/cursorScreenY; only
        // then is the move state entered.
        if (cursorCol * 32 - cameraX == cursorScreenX && cursorRow * 32 - cameraY == cursorScreenY) {
            super.state = STATE_BATTLEFIELD;
            cursorVisible = true;
        }
    }

    private void drawAttackResult(Graphics graphics) {
        if (animationsEnabled) {
            drawScene(graphics);
            drawStatusBar(graphics);
            scrollCameraAndDrawCursor(graphics);
            // The length test must come before the indexing in the draw below, or the
            // post-increment would run past the last entry.
            if (attacking && effectFrameIndex < explosionFrameOffsets.length && unitExists(targetUnitId) && getUnit(targetUnitId).hp <= 0) {
                graphics.setClip(getUnit(targetUnitId).pixelX - cameraX, getUnit(targetUnitId).pixelY - cameraY, 32, 32);
                // The post-increment advances the animation one frame per draw.
                graphics.drawImage(explosionImage, (getUnit(targetUnitId).pixelX - cameraX) - explosionFrameOffsets[effectFrameIndex++], getUnit(targetUnitId).pixelY - cameraY, 20);
                return;
            } else if (unitExists(targetUnitId) && getUnit(targetUnitId).hp <= 0) {
                // The message survives the removal only for units flagged showsMessage.
                if (!getUnit(targetUnitId).showsMessage) {
                    message = null;
                }
                destroyUnit(targetUnitId);
                resetAnimationCounters();
                attacking = false;
                // 160 is half the 320-pixel screen height. drawFloatingText draws at messageY and
                // counts it down to 0.
                messageY = 160;
                super.state = 40;
                cursorVisible = true;
                return;
            } else {
                resetAnimationCounters();
            }
        } else {
            if (unitExists(targetUnitId) && getUnit(targetUnitId).hp <= 0) {
                if (!getUnit(targetUnitId).showsMessage) {
                    message = null;
                }
                destroyUnit(targetUnitId);
                resetAnimationCounters();
                attacking = false;
                messageY = 160;
                super.state = 40;
                cursorVisible = true;
                return;
            }
            resetAnimationCounters();
        }
        message = null;
        attacking = false;
        super.state = STATE_BATTLEFIELD;
        cursorVisible = true;
    }

    private void drawScriptedExplosion(Graphics graphics) {
        cursorVisible = false;
        if (animationsEnabled) {
            drawScene(graphics);
            drawStatusBar(graphics);
            scrollCameraAndDrawCursor(graphics);
            if (effectFrameIndex < explosionFrameOffsets.length) {
                graphics.setClip(targetX - cameraX, targetY - cameraY, 32, 32);
                graphics.drawImage(explosionImage, (targetX - cameraX) - explosionFrameOffsets[effectFrameIndex++], targetY - cameraY, 20);
                // Pixel coordinates divided by 32 give the tile col and row.
                byte targetCellUnitId = unitIds[targetX / 32][targetY / 32];
                // effectFrameIndex was already advanced by the draw above, so this fires once, after
                // the fifteenth of the sixteen frames, while one frame of the animation remains.
                if (unitExists(targetCellUnitId) && effectFrameIndex == explosionFrameOffsets.length - 1) {
                    // Every mustDestroyIds entry naming the dying unit is overwritten with 1 before its
                    // grid cells are cleared.
                    for (int i = 0; i < mustDestroyIds.size; i++) {
                        if (mustDestroyIds.get(i) == targetCellUnitId) {
                            mustDestroyIds.set(i, 1);
                        }
                    }
                    // Because && binds tighter than ||, the unitTypes check applies only to the
                    // 54..63 range; types 0, 2..12 and 48..52 become 52 whatever their cell type.
                    if (tileTypes[targetX / 32][targetY / 32] == 0 || inRange(tileTypes[targetX / 32][targetY / 32], 2, 12) || inRange(tileTypes[targetX / 32][targetY / 32], 48, 52) || inRange(tileTypes[targetX / 32][targetY / 32], 54, 63) && unitTypes[targetX / 32][targetY / 32] != 17) {
                        tileTypes[targetX / 32][targetY / 32] = 52;
                        if (vibrationEnabled) {
                            SoundPlayer.vibrate(500);
                        }
                    }
                    destroyTile(getUnit(targetCellUnitId).col, getUnit(targetCellUnitId).row);
                    // Both grids are indexed [col][row]. They get 127 at the unit's own cell,
                    // which can differ from the target cell used above.
                    unitTypes[getUnit(targetCellUnitId).col][getUnit(targetCellUnitId).row] = 127;
                    unitIds[getUnit(targetCellUnitId).col][getUnit(targetCellUnitId).row] = 127;
                    // Only the slot is nulled, so units keeps its length.
                    units[indexOfUnit(targetCellUnitId)] = null;
                }
                return;
            }
            resetAnimationCounters();
        } else {
            resetAnimationCounters();
        }
        attacking = false;
        super.state = STATE_BATTLEFIELD;
        cursorVisible = true;
    }

    private void drawFloatingText(Graphics graphics) {
        if (animationsEnabled) {
            drawScene(graphics);
            drawStatusBar(graphics);
            scrollCameraAndDrawCursor(graphics);
            // The message is drawn one pixel higher each frame and is dropped once messageY
            // reaches 0 or no message is set.
            if (message == null || messageY <= 0) {
                cursorVisible = true;
                message = null;
                resetAnimationCounters();
            } else {
                graphics.setClip(0, 0, 240, 320);
                graphics.setFont(super.messageFont);
                setPulsingColor(graphics);
                drawText(message, 120, messageY--, 240, 320, 0, true, 17);
                return;
            }
        } else {
            cursorVisible = true;
            resetAnimationCounters();
            message = null;
        }
        super.state = STATE_BATTLEFIELD;
    }

    private void drawQuitConfirm(Graphics graphics) {
        drawScene(graphics);
        drawStatusBar(graphics);
        drawBorder(graphics, false, 180);
        graphics.setClip(0, 0, 240, 320);
        selectFont(super.menuFont, false);
        graphics.setColor(9770509);
        drawText(super.texts[94], 120, 75, 240, 320, 0, true, 17);
        drawText(super.texts[93], 120, 75 + BaseCanvas.lineHeight, 240, 320, 0, true, 17);
        // 16777215 is white (0xFFFFFF).
        graphics.setColor(16777215);
        drawText(super.texts[53], 120, 75 + (BaseCanvas.lineHeight * 3), 240, 320, 0, true, 17);
        drawText(super.texts[54], 120, 75 + (BaseCanvas.lineHeight * 4), 240, 320, 0, true, 17);
        // The highlighted line follows the selected item for the current state. The bar width
        // assumes every character is glyphWidth wide.
        switch (menuSelection[super.state]) {
            case 0:
                drawBar(graphics, 75 + (BaseCanvas.lineHeight * 3), super.texts[53].length() * glyphWidth, barHeight, 7);
                break;
            case 1:
                drawBar(graphics, 75 + (BaseCanvas.lineHeight * 4), super.texts[54].length() * glyphWidth, barHeight, 7);
                break;
        }
        drawCountdown(graphics);
    }

    private void drawHelpMenu(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        drawBackground(graphics);
        selectFont(super.menuFont, false);
        graphics.setColor(16777215);
        // textShadowColor is cleared before and after drawing so that this screen neither uses nor
        // leaves a scroll position for the next one.
        super.textShadowColor = 0;
        // Anchor 17 is TOP|HCENTER, centred on x = 120, the middle of the 240-pixel screen. 40 is
        // BOTTOM|RIGHT and 36 is BOTTOM|LEFT, used for the soft key labels.
        drawText(super.texts[63], 120, textTop, 240, 320, 0, true, 17);
        drawText(super.texts[62], 120, textTop + BaseCanvas.lineHeight, 240, 320, 0, true, 17);
        drawText(super.texts[64], 120, textTop + (2 * BaseCanvas.lineHeight), 240, 320, 0, true, 17);
        drawSoftKeyLabels(super.texts[0], super.texts[58]);
        super.textShadowColor = 0;
        switch (menuSelection[super.state]) {
            case 0:
                drawBar(graphics, textTop, super.texts[63].length() * glyphWidth, barHeight, 0);
                break;
            case 1:
                drawBar(graphics, textTop + BaseCanvas.lineHeight, super.texts[62].length() * glyphWidth, barHeight, 0);
                break;
            case 2:
                drawBar(graphics, textTop + (2 * BaseCanvas.lineHeight), super.texts[64].length() * glyphWidth, barHeight, 0);
                break;
        }
    }

    private void drawSkirmishMenu(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        drawBackground(graphics);
        selectFont(super.menuFont, false);
        graphics.setColor(16777215);
        super.textShadowColor = 0;
        drawText(super.texts[73], 120, textTop, 240, 320, 0, true, 17);
        drawText(super.texts[74], 120, textTop + BaseCanvas.lineHeight, 240, 320, 0, true, 17);
        drawSoftKeyLabels(super.texts[0], super.texts[58]);
        super.textShadowColor = 0;
        switch (menuSelection[super.state]) {
            case 0:
                drawBar(graphics, textTop, super.texts[73].length() * glyphWidth, barHeight, 0);
                return;
            case 1:
                drawBar(graphics, textTop + BaseCanvas.lineHeight, super.texts[74].length() * glyphWidth, barHeight, 0);
                return;
            default:
                return;
        }
    }

    private void drawLockedNotice(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        drawBackground(graphics);
        selectFont(super.menuFont, false);
        graphics.setColor(16777215);
        super.textShadowColor = 0;
        // The icon is treated as square, with its height used for both sides. The text is anchored
        // TOP|RIGHT (24) so it ends where the icon begins, 2 pixels from the right edge.
        int x = 240 - iconImage.getHeight() - 2;
        drawText(new StringBuffer().append(super.texts[163]).append(" ").append(portraitOrStarsNeeded).append("x").toString(), x, textTop + BaseCanvas.lineHeight, 240, 320, 0, true, 24);
        graphics.setClip(x, textTop + BaseCanvas.lineHeight, iconImage.getHeight(), iconImage.getHeight());
        // The strip is shifted 157 pixels left so that the wanted part shows through the square
        // clip.
        graphics.drawImage(iconImage, x - 157, textTop + BaseCanvas.lineHeight, 20);
        graphics.setClip(0, 0, 240, 320);
        drawText(new StringBuffer().append(super.texts[164]).append(" ").append(countTotalStars()).append("x").toString(), x, textTop + (2 * BaseCanvas.lineHeight), 240, 320, 0, true, 24);
        graphics.setClip(x, textTop + (2 * BaseCanvas.lineHeight), iconImage.getHeight(), iconImage.getHeight());
        graphics.drawImage(iconImage, x - 157, textTop + (2 * BaseCanvas.lineHeight), 20);
        graphics.setClip(0, 0, 240, 320);
        drawText(super.texts[58], 240, 320, 240, 320, 0, false, 40);
        super.textShadowColor = 0;
    }

    private void drawAttritionStatus(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        drawBackground(graphics);
        selectFont(super.menuFont, false);
        graphics.setColor(16777215);
        super.textShadowColor = 0;
        drawText(super.texts[167], 120, textTop, 240, 320, 0, false, 17);
        drawText(new StringBuffer().append(super.texts[168]).append(": ").append(enemyForces).toString(), 120, textTop + (2 * BaseCanvas.lineHeight), 240, 320, 0, false, 17);
        drawText(new StringBuffer().append(super.texts[169]).append(": ").append(playerForces).toString(), 120, textTop + (3 * BaseCanvas.lineHeight), 240, 320, 0, false, 17);
        graphics.setClip(0, 0, 240, 320);
        // On these two returnStates values the soft key labels swap sides.
        if (returnStates[super.state] != 13 && returnStates[super.state] != 19) {
            drawText(super.texts[58], 0, 320, 240, 320, 0, false, 36);
            drawText(super.texts[157], 240, 320, 240, 320, 0, false, 40);
        } else {
            drawText(super.texts[157], 0, 320, 240, 320, 0, false, 36);
            drawText(super.texts[58], 240, 320, 240, 320, 0, false, 40);
        }
        super.textShadowColor = 0;
    }

    private void drawAttritionMenu(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        drawBackground(graphics);
        selectFont(super.menuFont, false);
        graphics.setColor(16777215);
        super.textShadowColor = 0;
        drawText(super.texts[70], 120, textTop, 240, 320, 0, true, 17);
        drawText(super.texts[71], 120, textTop + BaseCanvas.lineHeight, 240, 320, 0, true, 17);
        drawSoftKeyLabels(super.texts[0], super.texts[58]);
        super.textShadowColor = 0;
        switch (menuSelection[super.state]) {
            case 0:
                drawBar(graphics, textTop, super.texts[70].length() * glyphWidth, barHeight, 0);
                return;
            case 1:
                drawBar(graphics, textTop + BaseCanvas.lineHeight, super.texts[71].length() * glyphWidth, barHeight, 0);
                return;
            default:
                return;
        }
    }

    private void drawNewWarPrompt(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        drawBackground(graphics);
        selectFont(super.messageFont, false);
        graphics.setColor(16777215);
        super.textShadowColor = 0;
        drawText(super.texts[72], 120, 160, 240, 320, 0, false, 17);
        selectFont(super.menuFont, false);
        drawSoftKeyLabels(super.texts[53], super.texts[54]);
        super.textShadowColor = 0;
    }

    private void drawQuickBattleIntro(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        drawBackground(graphics);
        selectFont(super.menuFont, false);
        graphics.setColor(16777215);
        super.textShadowColor = 0;
        drawText(super.texts[165], 120, textTop, 240, 320, 0, false, 17);
        drawText(super.texts[166], 120, textTop + (2 * BaseCanvas.lineHeight), 240, 320, 0, false, 17);
        drawText(new StringBuffer().append("").append(score).toString(), 120, textTop + (3 * BaseCanvas.lineHeight), 240, 320, 0, false, 17);
        graphics.setClip(0, 0, 240, 320);
        drawText(super.texts[157], 0, 320, 240, 320, 0, false, 36);
        drawText(super.texts[58], 240, 320, 240, 320, 0, false, 40);
        super.textShadowColor = 0;
    }

    private void drawVersionScreen(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        drawBackground(graphics);
        selectFont(super.menuFont, false);
        graphics.setColor(16777215);
        super.textShadowColor = 0;
        // Text is wrapped to 216 pixels, leaving 12 on each side, and stops one line above the
        // bottom, which is kept for the soft key. A negative return turns on the lower arrow
        // below.
        textLinesDrawn = drawText(new StringBuffer().append("Joint Task Force Strategy ").append(JTF.instance.getAppProperty("MIDlet-Version")).append("\n-\n").append(super.texts[68]).toString(), 120, textTop, 216, 320 - textTop - BaseCanvas.lineHeight, textScrollOffset, false, 17);
        setPulsingColor(graphics);
        if (textLinesDrawn < 0) {
            drawArrow(graphics, 120 - arrowSize, 320 - BaseCanvas.lineHeight, arrowSize, arrowSize, 1);
        }
        // The upper arrow appears once the text has been scrolled down at least one step.
        if (textScrollOffset > 0) {
            drawArrow(graphics, 120, 320 - BaseCanvas.lineHeight, arrowSize, arrowSize, 0);
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16777215);
        drawText(super.texts[58], 240, 320, 240, 320, 0, false, 40);
        super.textShadowColor = 0;
    }

    private void drawEndingText(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        drawBackground(graphics);
        selectFont(super.menuFont, false);
        super.textShadowColor = 0;
        if (gameMode == 1) {
            graphics.setColor(16646657);
            drawText(super.texts[192], 120, 7, 240, 320, 0, false, 17);
            graphics.setColor(16777215);
            textLinesDrawn = drawText(super.texts[206], 120, textTop + BaseCanvas.lineHeight, 216, 320 - textTop - BaseCanvas.lineHeight, textScrollOffset, false, 17);
        }
        // In any other mode no text is drawn, and the arrows follow whatever textLinesDrawn was
        // left by an earlier screen.
        if (gameMode == -4) {
            // A enemyForces of zero or less picks the alternate title and body.
            if (enemyForces <= 0) {
                graphics.setColor(16646657);
                drawText(super.texts[192], 120, 7, 240, 320, 0, false, 17);
                graphics.setColor(16777215);
                textLinesDrawn = drawText(super.texts[207], 120, textTop + BaseCanvas.lineHeight, 216, 320 - textTop - BaseCanvas.lineHeight, textScrollOffset, false, 17);
            } else {
                graphics.setColor(16646657);
                drawText(super.texts[141], 120, 7, 240, 320, 0, false, 17);
                graphics.setColor(16777215);
                textLinesDrawn = drawText(super.texts[38], 120, textTop + BaseCanvas.lineHeight, 216, 320 - textTop - BaseCanvas.lineHeight, textScrollOffset, false, 17);
            }
        }
        setPulsingColor(graphics);
        if (textLinesDrawn < 0) {
            drawArrow(graphics, 120 - arrowSize, 320 - BaseCanvas.lineHeight, arrowSize, arrowSize, 1);
        }
        if (textScrollOffset > 0) {
            drawArrow(graphics, 120, 320 - BaseCanvas.lineHeight, arrowSize, arrowSize, 0);
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16777215);
        drawText(super.texts[58], 240, 320, 240, 320, 0, false, 40);
        super.textShadowColor = 0;
    }

    private void drawTextScreen(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        drawBackground(graphics);
        selectFont(super.menuFont, false);
        graphics.setColor(16777215);
        super.textShadowColor = 0;
        textLinesDrawn = drawText(messageBoxText, 120, textTop, 216, 320 - textTop - BaseCanvas.lineHeight, textScrollOffset, false, 17);
        setPulsingColor(graphics);
        if (textLinesDrawn < 0) {
            drawArrow(graphics, 120 - arrowSize, 320 - BaseCanvas.lineHeight, arrowSize, arrowSize, 1);
        }
        if (textScrollOffset > 0) {
            drawArrow(graphics, 120, 320 - BaseCanvas.lineHeight, arrowSize, arrowSize, 0);
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16777215);
        drawText(super.texts[58], 240, 320, 240, 320, 0, false, 40);
        super.textShadowColor = 0;
    }

    private void drawHelicopterDrop(Graphics graphics) {
        int helicopterType;
        drawScene(graphics);
        drawStatusBar(graphics);
        scrollCameraAndDrawCursor(graphics);
        // Unit types that use the alternate sprite strip
        switch (selectedIndex) {
            case 1:
            case 3:
            case 5:
            case 7:
            case 9:
            case 10:
            case 12:
            case 13:
            case 14:
            case 15:
            case 18:
            case 20:
            case 21:
            case 23:
            case 24:
            case 26:
            case 27:
            case 29:
            case 30:
            case 32:
                helicopterType = 30;
                break;
            default:
                helicopterType = 31;
                break;
        }
        if (dropAtLandingZone) {
            aircraftY = findLandingZoneRow() * 32;
            savedCol = findLandingZoneColumn();
            savedRow = findLandingZoneRow();
            // Looks two columns ahead of the sprite unless that would reach mapColumns. For
            // example, aircraftX 96 gives col 3, so cursorCol is 5.
            cursorCol = (byte) ((aircraftX / 32) + 2 < mapColumns ? (aircraftX / 32) + 2 : aircraftX / 32);
            cursorRow = savedRow;
            // When the camera is not yet on the row, the sprite restarts at -32, one tile left of
            // col 0.
            if (cursorScreenX != 0 && cursorRow * 32 != cameraY + cursorScreenY) {
                aircraftX = -32;
                return;
            }
        } else {
            aircraftY = savedRow * 32;
            cursorCol = (byte) ((aircraftX / 32) + 2 < mapColumns ? (aircraftX / 32) + 2 : aircraftX / 32);
            cursorRow = savedRow;
            if (cursorScreenX != 0 && cursorRow * 32 != cameraY + cursorScreenY) {
                aircraftX = -32;
                return;
            }
        }
        if (aircraftX != savedCol * 32 && aircraftX < savedCol * 32) {
            // Steps of 8 pixels, so crossing one 32-pixel tile takes four frames.
            aircraftX += 8;
            graphics.setClip(aircraftX - cameraX, aircraftY - cameraY, 32, 32);
            // Tick parity alternates between the strip frames at offsets 64 and 96.
            if (super.tickCount % 2 == 0) {
                graphics.drawImage(unitImages[helicopterType], (aircraftX - cameraX) - 64, aircraftY - cameraY, 20);
            } else {
                graphics.drawImage(unitImages[helicopterType], (aircraftX - cameraX) - 96, aircraftY - cameraY, 20);
            }
            animationStartTick = super.tickCount;
            return;
        }
        // The sprite holds on the target cell for 45 ticks after the last movement step, which set
        // animationStartTick. Both sounds vibrate on every tickCount of this hold.
        if (aircraftX == savedCol * 32 && animationStartTick + 45 > super.tickCount) {
            graphics.setClip(aircraftX - cameraX, aircraftY - cameraY, 32, 32);
            if (super.tickCount % 2 == 0) {
                graphics.drawImage(unitImages[helicopterType], (aircraftX - cameraX) - 64, aircraftY - cameraY, 20);
            } else {
                graphics.drawImage(unitImages[helicopterType], (aircraftX - cameraX) - 96, aircraftY - cameraY, 20);
            }
            if (vibrationEnabled) {
                SoundPlayer.vibrate(200);
            }
            graphics.setClip((aircraftX - cameraX) - 32, aircraftY - cameraY, 32, 32);
            // (tickCount % 6) / 2 gives 0, 1, 2, each for two ticks, so each of the four neighbouring
            // cells cycles through three 32-pixel dust frames.
            graphics.drawImage(dustImage, ((aircraftX - cameraX) - ((super.tickCount % 6) / 2 * 32)) - 32, aircraftY - cameraY, 20);
            graphics.setClip((aircraftX - cameraX) + 32, aircraftY - cameraY, 32, 32);
            graphics.drawImage(dustImage, ((aircraftX - cameraX) - ((super.tickCount % 6) / 2 * 32)) + 32, aircraftY - cameraY, 20);
            graphics.setClip(aircraftX - cameraX, (aircraftY - cameraY) - 32, 32, 32);
            graphics.drawImage(dustImage, (aircraftX - cameraX) - ((super.tickCount % 6) / 2 * 32), (aircraftY - cameraY) - 32, 20);
            graphics.setClip(aircraftX - cameraX, aircraftY - cameraY + 32, 32, 32);
            graphics.drawImage(dustImage, (aircraftX - cameraX) - ((super.tickCount % 6) / 2 * 32), (aircraftY - cameraY) + 32, 20);
            if (vibrationEnabled) {
                SoundPlayer.vibrate(500);
            }
            drawStatusBar(graphics);
            // Parsed as (dropAtLandingZone && isLandingZoneFree()) || canEnterForType(...), so canEnterForType
            // alone can also place the unit.
            if (dropAtLandingZone && isLandingZoneFree() || canEnterForType((byte) selectedIndex, savedCol, savedRow)) {
                addUnit((byte) selectedIndex, savedCol, savedRow);
                if (attackerType == 1) {
                    setupPassDone = false;
                    commandQueue.add((byte) 6);
                    // The id is read from the last slot of units right after addUnit. The queue
                    // holds pairs: a command byte, then a unit id.
                    commandQueue.add(units[units.length - 1].id);
                } else if (attackerType == 2) {
                    setupPassDone = false;
                    commandQueue.add((byte) 2);
                    commandQueue.add(units[units.length - 1].id);
                }
                runScript((byte) 2);
            }
            return;
        }
        if (aircraftX != savedCol * 32 && (aircraftX <= savedCol * 32 || animationStartTick + 45 > super.tickCount || selectedIndex == 30 || selectedIndex == 31 || selectedIndex == 32)) {
            if (aircraftX != savedCol * 32 && (aircraftX <= savedCol * 32 || animationStartTick + 45 > super.tickCount || selectedIndex == 30 && selectedIndex == 31 && selectedIndex == 32)) {
                return;
            }
            if (cursorCol * 32 != cursorScreenX + cameraX || cursorRow * 32 != cursorScreenY + cameraY) {
                panCameraToTile(savedCol, savedRow);
                return;
            }
        } else {
            // Past the drop, the sprite keeps moving right until it passes mapPixelWidth. Only then,
            // once the camera has reached cursorCol/cursorRow, does control return to STATE_BATTLEFIELD.
            aircraftX += 8;
            graphics.setClip(aircraftX - cameraX, aircraftY - cameraY, 32, 32);
            if (super.tickCount % 2 == 0) {
                graphics.drawImage(unitImages[helicopterType], (aircraftX - cameraX) - 64, aircraftY - cameraY, 20);
            } else {
                graphics.drawImage(unitImages[helicopterType], (aircraftX - cameraX) - 96, aircraftY - cameraY, 20);
            }
            if (aircraftX <= mapPixelWidth) {
                return;
            }
            if (cursorCol * 32 != cursorScreenX + cameraX || cursorRow * 32 != cursorScreenY + cameraY) {
                panCameraToTile(savedCol, savedRow);
                return;
            }
        }
        cursorVisible = true;
        super.state = STATE_BATTLEFIELD;
    }


    private void drawBonusMenu(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        drawBackground(graphics);
        selectFont(menuFont, false);
        graphics.setColor(0xFFFFFF);
        textShadowColor = 0;
        drawText(texts[170], 240 / 2, BaseCanvas.textTop, 240, 320, 0,
                false, Graphics.HCENTER | Graphics.TOP);
        drawText(texts[171], 240 / 2, BaseCanvas.textTop
                + BaseCanvas.lineHeight * 1, 240, 320, 0, false,
                Graphics.HCENTER | Graphics.TOP);
        drawText(texts[130], 240 / 2, BaseCanvas.textTop
                + BaseCanvas.lineHeight * 2, 240, 320, 0, false,
                Graphics.HCENTER | Graphics.TOP);
        drawText(texts[129], 240 / 2, BaseCanvas.textTop
                + BaseCanvas.lineHeight * 3, 240, 320, 0, false,
                Graphics.HCENTER | Graphics.TOP);
        drawSoftKeyLabels(texts[0], texts[58]);
        textShadowColor = 0;
        int y = BaseCanvas.textTop;
        int labelIndex = 170;
        // menuSelection[state] picks which of the four menu rows gets the bar. The y offset and
        // label index must match the drawText calls above. Any other value draws no bar.
        switch (menuSelection[state]) {
        case 0:
            break;
        case 1:
            y += 1 * lineHeight;
            labelIndex = 171;
            break;
        case 2:
            y += 2 * lineHeight;
            labelIndex = 130;
            break;
        case 3:
            y += 3 * lineHeight;
            labelIndex = 129;
            break;
        default:
            return;
        }
        // The bar is as wide as the highlighted label. For example, 10 characters at glyphWidth 6
        // give 60 px.
        drawBar(graphics, y,
                texts[labelIndex].length() * BaseCanvas.glyphWidth, BaseCanvas.barHeight, 0);
    }


    private void drawUnitInfo(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        drawBackground(graphics);
        selectFont(menuFont, false);
        graphics.setColor(0xFFFFFF);
        textShadowColor = 0;

        // border
        drawLeftRightArrows(graphics, BaseCanvas.textTop / 2, 0);

        // framed unit picture
        graphics.setColor(0xCABAA8);
        graphics.setClip(0, 0, 240, 320);
        // The frame starts at x 120 - 16 - 2 = 102 and is 38 px wide, so the 32 px picture clip at
        // x 105 sits 3 px inside it.
        graphics.fillRect(240 / 2 - 32 / 2 - 2,
                (BaseCanvas.textTop - 32 - 3) / 2, 32 + 2 * 3, 32 + 2 * 3);
        graphics.setClip(105, (BaseCanvas.textTop - 32) / 2
                + 3, 32, 32);

        // state 53 takes the picture and counters from friendlyTypeIds, and any other key takes them
        // from enemyTypeIds. The name and the line below always come from friendlyTypeIds.
        if (state == 53) {
            // Drawing the tile at x 41 means the clip starting at 105 shows image columns 64..95.
            graphics.drawImage(unitImages[Unit.friendlyTypeIds[selectedIndex]],
                    41, (BaseCanvas.textTop - 32) / 2 + 3, Graphics.TOP
                            | Graphics.LEFT);
        }
        else {
            graphics.drawImage(unitImages[Unit.enemyTypeIds[selectedIndex]],
                    41, (BaseCanvas.textTop - 32) / 2 + 3, Graphics.TOP
                            | Graphics.LEFT);
        }

        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0x242318);
        graphics.drawRect(240 / 2 - 32 / 2 - 2,
                (BaseCanvas.textTop - 32 - 3) / 2, 32 + 2 * 3, 32 + 2 * 3);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xFFFFFF);
        drawText(getTypeName(Unit.friendlyTypeIds[selectedIndex]), 240 / 2,
                BaseCanvas.textTop, 240, 320, 0, false, Graphics.HCENTER
                        | Graphics.TOP);
        // Type ids up to 0x10 show texts[203], and higher ids show texts[204].
        if (Unit.friendlyTypeIds[selectedIndex] <= 0x10) {
            drawText(texts[203], 240 / 2, BaseCanvas.textTop
                    + BaseCanvas.lineHeight * 1, 240, 320, 0, false, Graphics.HCENTER
                    | Graphics.TOP);
        } else {
            drawText(texts[204], 240 / 2, BaseCanvas.textTop
                    + BaseCanvas.lineHeight * 1, 240, 320, 0, false, Graphics.HCENTER
                    | Graphics.TOP);
        }
        if (state == 53) {
            drawUnitStats(graphics, BaseCanvas.textTop + BaseCanvas.lineHeight * 2,
                    Unit.stats[Unit.friendlyTypeIds[selectedIndex]][3],
                    Unit.stats[Unit.friendlyTypeIds[selectedIndex]][4],
                    Unit.stats[Unit.friendlyTypeIds[selectedIndex]][5]);
        } else {
            drawUnitStats(graphics, BaseCanvas.textTop + BaseCanvas.lineHeight * 2,
                    Unit.stats[Unit.enemyTypeIds[selectedIndex]][3],
                    Unit.stats[Unit.enemyTypeIds[selectedIndex]][4],
                    Unit.stats[Unit.enemyTypeIds[selectedIndex]][5]);
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xFFFFFF);
        drawText(texts[58], 240, 320, 240, 320, 0, false, Graphics.BOTTOM
                | Graphics.RIGHT);
        textShadowColor = 0;
    }


    private void drawCharacterPages(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        drawBackground(graphics);
        selectFont(menuFont, false);
        graphics.setColor(0xFFFFFF);
        textShadowColor = 0;

        // border
        drawLeftRightArrows(graphics, 7 + charactersImage.getHeight() / 2, 0);

        // framed column of the characters image
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xCABAA8);
        graphics.fillRect((240 - portraitFrames[portraitOrStarsNeeded][1]) / 2,
                7, portraitFrames[portraitOrStarsNeeded][1],
                charactersImage.getHeight());
        graphics.setClip((240 - portraitFrames[portraitOrStarsNeeded][1]) / 2,
                7, portraitFrames[portraitOrStarsNeeded][1],
                charactersImage.getHeight());

        // portraitFrames[portraitOrStarsNeeded] holds the x offset into charactersImage and the column width.
        // The image is drawn shifted left by that offset, so the centred clip shows only that
        // column. For example, a width of 40 puts the clip at x 100, and an offset of 80 draws the
        // image at x 20.
        graphics.drawImage(charactersImage, (240 - portraitFrames[portraitOrStarsNeeded][1]) / 2
                - portraitFrames[portraitOrStarsNeeded][0], 7,
                Graphics.TOP | Graphics.LEFT);

        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0x242318);
        graphics.drawRect((240 - portraitFrames[portraitOrStarsNeeded][1]) / 2,
                7, portraitFrames[portraitOrStarsNeeded][1],
                charactersImage.getHeight());

        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xFFFFFF);

        // A portraitOrStarsNeeded outside 0..4 draws no caption or body, and textLinesDrawn keeps the
        // value from the previous frame.
        switch (portraitOrStarsNeeded) {
        case 0:
            drawText(texts[37], 240 / 2, BaseCanvas.textTop
                    + BaseCanvas.lineHeight * 1 + 2 * 2, 240, 320, 0,
                    false, Graphics.HCENTER | Graphics.TOP);

            // The body text is wrapped to 216 px and starts at line textScrollOffset. Its height
            // leaves room below for the corner icons and the soft key label. The returned count
            // drives the corner drawn beneath it.
            textLinesDrawn = drawText(texts[128], 240 / 2, BaseCanvas.textTop
                    + BaseCanvas.lineHeight * 2, 216,
                    320 - BaseCanvas.textTop - 3 * BaseCanvas.lineHeight
                            - BaseCanvas.arrowSize, textScrollOffset, false,
                    Graphics.HCENTER | Graphics.TOP);
            break;
        case 1:
            drawText(texts[39], 240 / 2, BaseCanvas.textTop
                    + BaseCanvas.lineHeight * 1 + 2 * 2, 240, 320, 0,
                    false, Graphics.HCENTER | Graphics.TOP);
            textLinesDrawn = drawText(texts[126], 240 / 2, BaseCanvas.textTop
                    + BaseCanvas.lineHeight * 2, 216,
                    320 - BaseCanvas.textTop - 3 * BaseCanvas.lineHeight
                            - BaseCanvas.arrowSize, textScrollOffset, false,
                    Graphics.HCENTER | Graphics.TOP);
            break;
        case 2:
            drawText(texts[41], 240 / 2, BaseCanvas.textTop
                    + BaseCanvas.lineHeight * 1 + 2 * 2, 240, 320, 0,
                    false, Graphics.HCENTER | Graphics.TOP);
            textLinesDrawn = drawText(texts[121], 240 / 2, BaseCanvas.textTop
                    + BaseCanvas.lineHeight * 2, 216,
                    320 - BaseCanvas.textTop - 3 * BaseCanvas.lineHeight
                            - BaseCanvas.arrowSize, textScrollOffset, false,
                    Graphics.HCENTER | Graphics.TOP);
            break;
        case 3:
            drawText(texts[43], 240 / 2, BaseCanvas.textTop
                    + BaseCanvas.lineHeight * 1 + 2 * 2, 240, 320, 0,
                    false, Graphics.HCENTER | Graphics.TOP);
            textLinesDrawn = drawText(texts[85], 240 / 2, BaseCanvas.textTop
                    + BaseCanvas.lineHeight * 2, 216,
                    320 - BaseCanvas.textTop - 3 * BaseCanvas.lineHeight
                            - BaseCanvas.arrowSize, textScrollOffset, false,
                    Graphics.HCENTER | Graphics.TOP);
            break;
        case 4:
            drawText(texts[45], 240 / 2, BaseCanvas.textTop
                    + BaseCanvas.lineHeight * 1 + 2 * 2, 240, 320, 0,
                    false, Graphics.HCENTER | Graphics.TOP);
            textLinesDrawn = drawText(texts[59], 240 / 2, BaseCanvas.textTop
                    + BaseCanvas.lineHeight * 2, 216,
                    320 - BaseCanvas.textTop - 3 * BaseCanvas.lineHeight
                            - BaseCanvas.arrowSize, textScrollOffset, false,
                    Graphics.HCENTER | Graphics.TOP);
            break;
        }

        setPulsingColor(graphics);
        // The corner left of centre appears only when drawText returned a negative count. The one
        // right of centre appears only when textScrollOffset is past the first line.
        if (textLinesDrawn < 0) {
            drawArrow(graphics, 240 / 2 - BaseCanvas.arrowSize,
                    320 - BaseCanvas.lineHeight, BaseCanvas.arrowSize, BaseCanvas.arrowSize,
                    1);
        }
        if (textScrollOffset > 0) {
            drawArrow(graphics, 240 / 2, 320 - BaseCanvas.lineHeight,
                    BaseCanvas.arrowSize, BaseCanvas.arrowSize, 0);
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xFFFFFF);
        drawText(texts[58], 240, 320, 240, 320, 0, false, Graphics.BOTTOM
                | Graphics.RIGHT);
        textShadowColor = 0;
    }


    private void drawBonusPage(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        drawBackground(graphics);
        selectFont(menuFont, false);
        graphics.setColor(0xFFFFFF);
        textShadowColor = 0;
        drawText(texts[58], 240, 320, 240, 320, 0, false, Graphics.BOTTOM
                | Graphics.RIGHT);
        textShadowColor = 0;
    }

    private void drawJetStrike(Graphics graphics)
    {
        // strikeSide 0 uses tile 33. Any other strikeSide uses 34, which also selects the matching shadow
        // strip.
        int jetType = strikeSide == 0 ? 33 : 34;

        // selectedIndex 0 runs the rightward pass, with aircraftX growing 8 px per frame. Any
        // other value runs the leftward pass. With savedCol 5, arrival is at aircraftX 160, which
        // is 20 frames from 0.
        if(BaseCanvas.selectedIndex == 0) {
            // shake the camera once the mover has arrived
            if(aircraftX >= savedCol * 32)
            {
                cameraX += nextRandom(32) - 16;
                cameraY += nextRandom(32) - 16;
                if(cameraX < 0)
                    cameraX = 0;
                if(cameraY < 0)
                    cameraY = 0;
                // The upper clamp is applied after the lower one, so on a map narrower than 240
                // px, or shorter than 320 px, the camera ends up negative.
                if(cameraX + 240 > mapPixelWidth)
                    cameraX = mapPixelWidth - 240;
                if(cameraY + 320 > mapPixelHeight)
                    cameraY = mapPixelHeight - 320;
            }
            drawScene(graphics);
            drawStatusBar(graphics);
            scrollCameraAndDrawCursor(graphics);
            // aircraftY holds the pixel y of the mover's row, while aircraftX holds its pixel x.
            aircraftY = savedRow * 32;
            if(aircraftX >= savedCol * 32);
            else
            {
                // During the approach the cursor leads the mover by two columns, and only while
                // that column is inside the map. For example, aircraftX 96 gives column 3 + 2 = 5.
                // Once arrived, cursorCol stays fixed as the centre of the blast.
                if(aircraftX / 32 + 2 < mapColumns)
                {
                    cursorCol = (byte)(aircraftX / 32 + 2);
                }
                cursorRow = savedRow;
            }
            // While still approaching, a cursor row whose pixel y differs from cursorScreenY + cameraY
            // restarts the pass from aircraftX = -32 when cursorScreenX is non-zero. This frame is then
            // skipped without drawing the mover.
            if(cursorScreenX != 0 && cursorRow * 32 != cursorScreenY + cameraY && aircraftX < savedCol * 32)
            {
                aircraftX = -32;
                return;
            }
            if(aircraftX < savedCol * 32){
                aircraftX += 8;
                graphics.setClip(aircraftX - cameraX - 16, aircraftY - cameraY + 16, 32, 32);
                // The shadow sits 16 px left of and 16 px below the mover. The 32 px clip picks
                // one strip of shadowImage: columns 160..191 for jetType 33, or 224..255 for jetType
                // 34.
                if(jetType == 33)
                    graphics.drawImage(shadowImage, (aircraftX - cameraX) - 160 - 16, (aircraftY - cameraY) + 16, 20);
                else
                    graphics.drawImage(shadowImage, (aircraftX - cameraX) - 224 - 16, (aircraftY - cameraY) + 16, 20);
                graphics.setClip(aircraftX - cameraX, aircraftY - cameraY, 32, 32);
                // In the rightward pass the sprite is drawn one tile behind aircraftX (x - 32).
                // The clip at aircraftX shows only the 32 px that follow that position.
                graphics.drawImage(unitImages[jetType], aircraftX - cameraX - 32, aircraftY - cameraY, 20);
                drawStatusBar(graphics);
                return;
            }
            if(aircraftX >= savedCol * 32){
                aircraftX += 8;

                graphics.setClip(aircraftX - cameraX - 16, aircraftY - cameraY + 16, 32, 32);
                if(jetType == 33)
                    graphics.drawImage(shadowImage, (aircraftX - cameraX) - 160 - 16, (aircraftY - cameraY) + 16, 20);
                else
                    graphics.drawImage(shadowImage, (aircraftX - cameraX) - 224 - 16, (aircraftY - cameraY) + 16, 20);
                graphics.setClip(aircraftX - cameraX, aircraftY - cameraY, 32, 32);
                graphics.drawImage(unitImages[jetType], aircraftX - cameraX - 32, aircraftY - cameraY, 20);
                // hit the cells of the offset table one after another, four frames each
                switch(attackIndex) {
                    case 0:
                        // Each table entry gets four frames (animationCounter 0..3) while its cell lies
                        // inside the map. An entry that fails the check, or has used its four
                        // frames, resets animationCounter and moves on to the next entry on that same
                        // frame.
                        if(animationCounter < 4 && animationStep < jetStrikePattern0.length && cursorCol + jetStrikePattern0[animationStep][0] < mapColumns && cursorCol + jetStrikePattern0[animationStep][0] >= 0 && cursorRow + jetStrikePattern0[animationStep][1] < mapRows && cursorRow + jetStrikePattern0[animationStep][1] >= 0){
                            graphics.setClip((cursorCol + jetStrikePattern0[animationStep][0]) * 32 - cameraX, (cursorRow + jetStrikePattern0[animationStep][1]) * 32 - cameraY, 32, 32);
                            // The blast strip scrolls one 32 px frame every two ticks and cycles
                            // through four frames. For example, tickCount 13 gives 13 % 8 / 2 = 2, so
                            // the image is shifted 64 px left. An anchor of 0 is treated as TOP |
                            // LEFT.
                            graphics.drawImage(explosionImage, ((cursorCol + jetStrikePattern0[animationStep][0]) * 32 - (super.tickCount  % 8 / 2) * 32) - cameraX, (cursorRow + jetStrikePattern0[animationStep][1]) * 32 - cameraY, 0);
                            if(vibrationEnabled)
                                SoundPlayer.vibrate(500);
                            // Terrain under the blast becomes type 52 only if its type is 0 or
                            // falls in one of the inRange spans, and the cell type is not 17. This
                            // runs on every one of the four frames for the cell, but writing 52
                            // again leaves the same value.
                            if(tileTypes[cursorCol + jetStrikePattern0[animationStep][0]][cursorRow + jetStrikePattern0[animationStep][1]] == 0 || inRange(tileTypes[cursorCol + jetStrikePattern0[animationStep][0]][cursorRow + jetStrikePattern0[animationStep][1]], 2, 12) || inRange(tileTypes[cursorCol + jetStrikePattern0[animationStep][0]][cursorRow + jetStrikePattern0[animationStep][1]], 48, 52) || inRange(tileTypes[cursorCol + jetStrikePattern0[animationStep][0]][cursorRow + jetStrikePattern0[animationStep][1]], 54, 63))
                                if(unitTypes[cursorCol + jetStrikePattern0[animationStep][0]][cursorRow + jetStrikePattern0[animationStep][1]] != 17)
                                    tileTypes[cursorCol + jetStrikePattern0[animationStep][0]][cursorRow + jetStrikePattern0[animationStep][1]] = 52;
                            // Damage lands only on the second frame of a cell (animationCounter == 1), so
                            // a piece takes 30 once per cell rather than once per frame. A piece
                            // whose hp drops to 0 or below is removed at once.
                            if(unitExists(unitIds[cursorCol + jetStrikePattern0[animationStep][0]][cursorRow + jetStrikePattern0[animationStep][1]]) && animationCounter == 1) {
                                getUnit(unitIds[cursorCol + jetStrikePattern0[animationStep][0]][cursorRow + jetStrikePattern0[animationStep][1]])
                                        .damage((byte)30);
                                if(getUnit(unitIds[cursorCol + jetStrikePattern0[animationStep][0]][cursorRow + jetStrikePattern0[animationStep][1]]).hp <= 0)
                                    destroyUnit(unitIds[cursorCol + jetStrikePattern0[animationStep][0]][cursorRow + jetStrikePattern0[animationStep][1]]);
                            }
                            animationCounter++;
                        } else {
                            animationCounter = 0;
                            animationStep++;
                        }
                        // After the last offset entry, all attack counters are cleared,
                        // attackIndex goes back to 0, a full redraw is requested and state is
                        // set to 2.
                        if(animationStep >= jetStrikePattern0.length) {
                            animationCounter = 0;
                            animationStep = 0;
                            attackIndex = 0;
                            cursorVisible = true;
                            state = 2;
                        }
                        break;
                    case 1:
                        if(animationCounter < 4 && animationStep < jetStrikePattern1.length && cursorCol + jetStrikePattern1[animationStep][0] < mapColumns && cursorCol + jetStrikePattern1[animationStep][0] >= 0 && cursorRow + jetStrikePattern1[animationStep][1] < mapRows && cursorRow + jetStrikePattern1[animationStep][1] >= 0)
                        {
                            graphics.setClip((cursorCol + jetStrikePattern1[animationStep][0]) * 32 - cameraX, (cursorRow + jetStrikePattern1[animationStep][1]) * 32 - cameraY, 32, 32);
                            graphics.drawImage(explosionImage, ((cursorCol + jetStrikePattern1[animationStep][0]) * 32 - (super.tickCount  % 8 / 2) * 32) - cameraX, (cursorRow + jetStrikePattern1[animationStep][1]) * 32 - cameraY, 0);
                            if(vibrationEnabled)
                                SoundPlayer.vibrate(500);
                            if(tileTypes[cursorCol + jetStrikePattern1[animationStep][0]][cursorRow + jetStrikePattern1[animationStep][1]] == 0 || inRange(tileTypes[cursorCol + jetStrikePattern1[animationStep][0]][cursorRow + jetStrikePattern1[animationStep][1]], 2, 12) || inRange(tileTypes[cursorCol + jetStrikePattern1[animationStep][0]][cursorRow + jetStrikePattern1[animationStep][1]], 48, 52) || inRange(tileTypes[cursorCol + jetStrikePattern1[animationStep][0]][cursorRow + jetStrikePattern1[animationStep][1]], 54, 63))
                                if(unitTypes[cursorCol + jetStrikePattern1[animationStep][0]][cursorRow + jetStrikePattern1[animationStep][1]] != 17)
                                    tileTypes[cursorCol + jetStrikePattern1[animationStep][0]][cursorRow + jetStrikePattern1[animationStep][1]] = 52;
                            if(unitExists(unitIds[cursorCol + jetStrikePattern1[animationStep][0]][cursorRow + jetStrikePattern1[animationStep][1]]) && animationCounter == 1) {
                                getUnit(unitIds[cursorCol + jetStrikePattern1[animationStep][0]][cursorRow + jetStrikePattern1[animationStep][1]])
                                    .damage((byte)30);
                                if(getUnit(unitIds[cursorCol + jetStrikePattern1[animationStep][0]][cursorRow + jetStrikePattern1[animationStep][1]]).hp <= 0)
                                    destroyUnit(unitIds[cursorCol + jetStrikePattern1[animationStep][0]][cursorRow + jetStrikePattern1[animationStep][1]]);
                            }
                            animationCounter++;
                        } else {
                            animationCounter = 0;
                            animationStep++;
                        }
                        if(animationStep >= jetStrikePattern1.length) {
                            animationCounter = 0;
                            animationStep = 0;
                            attackIndex = 0;
                            cursorVisible = true;
                            state = 2;
                        }
                        break;
                }
                drawStatusBar(graphics);
            }
        } else {
            // shake the camera once the mover has arrived
            if(aircraftX <= savedCol * 32)
            {
                cameraX += nextRandom(32) - 16;
                cameraY += nextRandom(32) - 16;
                if(cameraX < 0)
                    cameraX = 0;
                if(cameraY < 0)
                    cameraY = 0;
                if(cameraX + 240 > mapPixelWidth)
                    cameraX = mapPixelWidth - 240;
                if(cameraY + 320 > mapPixelHeight)
                    cameraY = mapPixelHeight - 320;
            }
            drawScene(graphics);
            drawStatusBar(graphics);
            scrollCameraAndDrawCursor(graphics);
            aircraftY = savedRow * 32;
            if(aircraftX <= savedCol * 32);
            else
            {
                // In the leftward pass the cursor is the mover's own column, aircraftX / 32, and
                // it is frozen once aircraftX reaches savedCol * 32.
                if(aircraftX / 32 - 2 < mapColumns)
                {
                    cursorCol = (byte)(aircraftX / 32);
                }
                cursorRow = savedRow;
            }
            if(cursorScreenX != 0 && cursorRow * 32 != cursorScreenY + cameraY && aircraftX > savedCol * 32)
            {
                aircraftX = -32;
                return;
            }
            if(aircraftX > savedCol * 32){
                aircraftX -= 8;
                graphics.setClip(aircraftX - cameraX + 16, aircraftY - cameraY + 16, 32, 32);
                // Moving left, the shadow sits 16 px right of the mover instead. The strip shown
                // is columns 128..159 for jetType 33, or 192..223 for jetType 34. An anchor of 20 is
                // TOP | LEFT.
                if(jetType == 33)
                    graphics.drawImage(shadowImage, (aircraftX - cameraX) - 128 + 16, (aircraftY - cameraY) + 16, 20);
                else
                    graphics.drawImage(shadowImage, (aircraftX - cameraX) - 192 + 16, (aircraftY - cameraY) + 16, 20);
                graphics.setClip(aircraftX - cameraX, aircraftY - cameraY, 32, 32);
                graphics.drawImage(unitImages[jetType], aircraftX - cameraX, aircraftY - cameraY, 20);
                drawStatusBar(graphics);
                return;
            }
            if(aircraftX <= savedCol * 32){
                aircraftX -= 8;

                graphics.setClip(aircraftX - cameraX + 16, aircraftY - cameraY + 16, 32, 32);
                if(jetType == 33)
                    graphics.drawImage(shadowImage, (aircraftX - cameraX) - 128 + 16, (aircraftY - cameraY) + 16, 20);
                else
                    graphics.drawImage(shadowImage, (aircraftX - cameraX) - 192 + 16, (aircraftY - cameraY) + 16, 20);
                graphics.setClip(aircraftX - cameraX, aircraftY - cameraY, 32, 32);
                graphics.drawImage(unitImages[jetType], aircraftX - cameraX, aircraftY - cameraY, 20);
                drawStatusBar(graphics);

                // hit the cells of the offset table backwards, four frames each
                switch(attackIndex) {
                    case 0:
                        // animationStep >= 0 is tested before any table lookup, so the index never
                        // goes negative. As in the forward pass, cells left of or above the map
                        // are skipped.
                        if(animationCounter < 4 && animationStep >= 0 && cursorCol + jetStrikePattern0[animationStep][0] < mapColumns && cursorCol + jetStrikePattern0[animationStep][0] >= 0 && cursorRow + jetStrikePattern0[animationStep][1] < mapRows && cursorRow + jetStrikePattern0[animationStep][1] >= 0)
                        {
                            graphics.setClip((cursorCol + jetStrikePattern0[animationStep][0]) * 32 - cameraX, (cursorRow + jetStrikePattern0[animationStep][1]) * 32 - cameraY, 32, 32);
                            graphics.drawImage(explosionImage, ((cursorCol + jetStrikePattern0[animationStep][0]) * 32 - (super.tickCount  % 8 / 2) * 32) - cameraX, (cursorRow + jetStrikePattern0[animationStep][1]) * 32 - cameraY, 0);
                            if(vibrationEnabled)
                                SoundPlayer.vibrate(500);
                            if((tileTypes[cursorCol + jetStrikePattern0[animationStep][0]][cursorRow + jetStrikePattern0[animationStep][1]] == 0 || inRange(tileTypes[cursorCol + jetStrikePattern0[animationStep][0]][cursorRow + jetStrikePattern0[animationStep][1]], 2, 12) || inRange(tileTypes[cursorCol + jetStrikePattern0[animationStep][0]][cursorRow + jetStrikePattern0[animationStep][1]], 48, 52) || inRange(tileTypes[cursorCol + jetStrikePattern0[animationStep][0]][cursorRow + jetStrikePattern0[animationStep][1]], 54, 63))
                                    && unitTypes[cursorCol + jetStrikePattern0[animationStep][0]][cursorRow + jetStrikePattern0[animationStep][1]] != 17)
                                    tileTypes[cursorCol + jetStrikePattern0[animationStep][0]][cursorRow + jetStrikePattern0[animationStep][1]] = 52;
                            if(unitExists(unitIds[cursorCol + jetStrikePattern0[animationStep][0]][cursorRow + jetStrikePattern0[animationStep][1]]) && animationCounter == 1) {
                                getUnit(unitIds[cursorCol + jetStrikePattern0[animationStep][0]][cursorRow + jetStrikePattern0[animationStep][1]])
                                        .damage((byte)30);
                                if(getUnit(unitIds[cursorCol + jetStrikePattern0[animationStep][0]][cursorRow + jetStrikePattern0[animationStep][1]]).hp <= 0)
                                    destroyUnit(unitIds[cursorCol + jetStrikePattern0[animationStep][0]][cursorRow + jetStrikePattern0[animationStep][1]]);
                            }
                            animationCounter++;
                        } else {
                            animationCounter = 0;
                            animationStep--;
                        }
                        // The backward attack ends only when the table is exhausted and aircraftX
                        // has reached 0 or below. Until then the mover keeps stepping 8 px left.
                        if(animationStep < 0 && aircraftX <= 0) {
                            animationCounter = 0;
                            animationStep = 0;
                            attackIndex = 0;
                            cursorVisible = true;
                            state = 2;
                        }
                        break;
                    case 1:
                        if(animationCounter < 4 && animationStep >= 0 && cursorCol + jetStrikePattern1[animationStep][0] < mapColumns && cursorCol + jetStrikePattern1[animationStep][0] >= 0 && cursorRow + jetStrikePattern1[animationStep][1] < mapRows && cursorRow + jetStrikePattern1[animationStep][1] >= 0)
                        {
                            graphics.setClip((cursorCol + jetStrikePattern1[animationStep][0]) * 32 - cameraX, (cursorRow + jetStrikePattern1[animationStep][1]) * 32 - cameraY, 32, 32);
                            graphics.drawImage(explosionImage, ((cursorCol + jetStrikePattern1[animationStep][0]) * 32 - (super.tickCount  % 8 / 2) * 32) - cameraX, (cursorRow + jetStrikePattern1[animationStep][1]) * 32 - cameraY, 0);
                            if(vibrationEnabled)
                                SoundPlayer.vibrate(500);
                            if((tileTypes[cursorCol + jetStrikePattern1[animationStep][0]][cursorRow + jetStrikePattern1[animationStep][1]] == 0 || inRange(tileTypes[cursorCol + jetStrikePattern1[animationStep][0]][cursorRow + jetStrikePattern1[animationStep][1]], 2, 12) || inRange(tileTypes[cursorCol + jetStrikePattern1[animationStep][0]][cursorRow + jetStrikePattern1[animationStep][1]], 48, 52) || inRange(tileTypes[cursorCol + jetStrikePattern1[animationStep][0]][cursorRow + jetStrikePattern1[animationStep][1]], 54, 63))
                                    && unitTypes[cursorCol + jetStrikePattern1[animationStep][0]][cursorRow + jetStrikePattern1[animationStep][1]] != 17)
                                    tileTypes[cursorCol + jetStrikePattern1[animationStep][0]][cursorRow + jetStrikePattern1[animationStep][1]] = 52;
                            if(unitExists(unitIds[cursorCol + jetStrikePattern1[animationStep][0]][cursorRow + jetStrikePattern1[animationStep][1]]) && animationCounter == 1) {
                                getUnit(unitIds[cursorCol + jetStrikePattern1[animationStep][0]][cursorRow + jetStrikePattern1[animationStep][1]])
                                        .damage((byte)30);
                                if(getUnit(unitIds[cursorCol + jetStrikePattern1[animationStep][0]][cursorRow + jetStrikePattern1[animationStep][1]]).hp <= 0)
                                    destroyUnit(unitIds[cursorCol + jetStrikePattern1[animationStep][0]][cursorRow + jetStrikePattern1[animationStep][1]]);
                            }
                            animationCounter++;
                        } else {
                            animationCounter = 0;
                            animationStep--;
                        }
                        if(animationStep < 0 && aircraftX <= 0) {
                            animationCounter = 0;
                            animationStep = 0;
                            attackIndex = 0;
                            cursorVisible = true;
                            state = 2;
                        }
                        break;
                }
                drawStatusBar(graphics);
            }
        }
        // The shake moves cameraX and cameraY only for this frame's drawing. Every frame ends by
        // restoring them from savedOffsetX and savedOffsetY, so the jitter never builds up. The
        // early returns all happen while aircraftX is still short of savedCol * 32, when no shake
        // was applied, so skipping the restore there is harmless.
        cameraX = savedOffsetX;
        cameraY = savedOffsetY;
    }

    /**
     * Drives one frame of a piece travelling along column savedCol to row savedRow and the hit
     * that follows. For selectedIndex 0 it moves down, otherwise up, 8 px per frame. Once aircraftY
     * reaches savedRow * 32 the impact runs for 6 loops of 6 frames (36 frames), then hands over
     * to state 2. For example, savedRow 5 puts the target at y 160, which takes 20 frames to
     * reach from 0.
     */
    private void drawBomberStrike(Graphics g) {
        // Tile image index for the moving sprite, picked by strikeSide. Later branches compare against
        // 35 to choose the shadow frame.
        int bomberType = strikeSide == 0 ? 35 : 36;
        if (selectedIndex == 0) {
            if (aircraftY >= savedRow * 32) {
                // shake the camera while the target cell is hit
                cameraX += this.nextRandom(32) - 16;
                cameraY += this.nextRandom(32) - 16;
                // Keeps the 240x320 view inside the map after the shake offset is added.
                if (cameraX < 0) {
                    cameraX = 0;
                }
                if (cameraY < 0) {
                    cameraY = 0;
                }
                if (cameraX + 240 > mapPixelWidth) {
                    cameraX = mapPixelWidth - 240;
                }
                if (cameraY + 320 > mapPixelHeight) {
                    cameraY = mapPixelHeight - 320;
                }
            }
            this.drawScene(g);
            this.drawStatusBar(g);
            this.scrollCameraAndDrawCursor(g);
            if (aircraftY < savedRow * 32) {
                // The cursor runs two rows ahead of the falling sprite and stays on a row below
                // mapRows. For example, aircraftY 96 gives row 5.
                if (aircraftY / 32 + 2 < mapRows) {
                    cursorRow = (byte)(aircraftY / 32 + 2);
                }
                cursorCol = savedCol;
            }
            // While approaching, if cursorScreenY is set and the cursor column's pixel x differs from
            // cursorScreenX + cameraX, aircraftY is set to -64 (two cells above row 0) and the sprite is
            // not drawn this frame.
            if (cursorScreenY != 0 && cursorCol * 32 != cursorScreenX + cameraX && aircraftY < savedRow * 32) {
                aircraftY = -64;
                return;
            }
            if (aircraftY < savedRow * 32) {
                aircraftY += 8;
                g.setClip(aircraftX - cameraX + 16, aircraftY - cameraY - 16, 32, 32);
                if (bomberType == 35) {
                    // Anchor 20 is TOP|LEFT. The clip exposes one 32x32 cell, and the negative x
                    // offset picks the strikeSide's frame from shadowImage. The shadow is drawn before
                    // the sprite so the sprite covers it.
                    g.drawImage(this.shadowImage, aircraftX - cameraX + 16 - 32, aircraftY - cameraY - 16, 20);
                } else {
                    g.drawImage(this.shadowImage, aircraftX - cameraX + 16 - 96, aircraftY - cameraY - 16, 20);
                }
                g.setClip(aircraftX - cameraX, aircraftY - cameraY, 32, 32);
                g.drawImage(this.unitImages[bomberType], aircraftX - cameraX - 32, aircraftY - cameraY, 20);
                return;
            }
            if (aircraftY >= savedRow * 32) {
                // aircraftY keeps moving 8 px per frame during the impact, so the sprite carries
                // on past the target while the cell is being hit.
                aircraftY += 8;
                if (animationCounter < 6) {
                    g.setClip(savedCol * 32 - cameraX - attackIndex, savedRow * 32 - cameraY - attackIndex, 32, 32);
                    // tickCount % 8 / 2 * 32 steps through four 32 px frames of explosionImage, two
                    // ticks each. For tickCount 13: 13 % 8 = 5, / 2 = 2, * 32 = 64, so the third
                    // frame shows through the 32x32 clip.
                    g.drawImage(this.explosionImage, savedCol * 32 - this.tickCount % 8 / 2 * 32 - cameraX - attackIndex, savedRow * 32 - cameraY - attackIndex, 0);
                    if (vibrationEnabled) {
                        SoundPlayer.vibrate(500);
                    }
                    // Tile types matched here become 52 on every hit frame. All other types are
                    // left unchanged.
                    if (tileTypes[savedCol][savedRow] == 0 || GameScreen.inRange(tileTypes[savedCol][savedRow], 2, 12) || GameScreen.inRange(tileTypes[savedCol][savedRow], 48, 52) || GameScreen.inRange(tileTypes[savedCol][savedRow], 54, 63)) {
                        tileTypes[savedCol][savedRow] = 52;
                    }
                    // Damage lands once per animation. animationCounter == 1 with animationStep == 1 is true
                    // on a single frame of the second loop, because the test runs before
                    // ++animationCounter. The piece is removed only if its hp is then 0 or below.
                    if (this.unitExists(unitIds[savedCol][savedRow]) && animationCounter == 1 && animationStep == 1) {
                        this.getUnit(unitIds[savedCol][savedRow]).damage((byte)127);
                        if (this.getUnit(unitIds[savedCol][savedRow]).hp <= 0) {
                            this.destroyUnit(unitIds[savedCol][savedRow]);
                        }
                    }
                    ++animationCounter;
                }
                g.setClip(aircraftX - cameraX + 16, aircraftY - cameraY - 16, 32, 32);
                if (bomberType == 35) {
                    g.drawImage(this.shadowImage, aircraftX - cameraX + 16 - 32, aircraftY - cameraY - 16, 20);
                } else {
                    g.drawImage(this.shadowImage, aircraftX - cameraX + 16 - 96, aircraftY - cameraY - 16, 20);
                }
                g.setClip(aircraftX - cameraX, aircraftY - cameraY, 32, 32);
                g.drawImage(this.unitImages[bomberType], aircraftX - cameraX - 32, aircraftY - cameraY, 20);
                this.drawStatusBar(g);
                // After 6 hit frames a loop ends. After 6 loops everything resets to 0 so the next
                // animation starts clean.
                if (animationCounter == 6) {
                    animationCounter = 0;
                    ++animationStep;
                    // attackIndex shifts the hit cell's clip and image together. It is re-rolled
                    // once per loop, not per frame.
                    attackIndex = this.nextRandom(20) - 10;
                }
                if (animationStep == 6) {
                    animationStep = animationCounter = attackIndex = 0;
                    cursorVisible = true;
                    state = 2;
                }
            }
            // Undoes this frame's shake so it never builds up. The early returns above happen only
            // in the approach phase, where no shake was applied, so they have nothing to undo.
            cameraX = savedOffsetX;
            cameraY = savedOffsetY;
        } else {
            if (aircraftY <= savedRow * 32) {
                // shake the camera while the target cell is hit
                cameraX += this.nextRandom(32) - 16;
                cameraY += this.nextRandom(32) - 16;
                if (cameraX < 0) {
                    cameraX = 0;
                }
                if (cameraY < 0) {
                    cameraY = 0;
                }
                if (cameraX + 240 > mapPixelWidth) {
                    cameraX = mapPixelWidth - 240;
                }
                if (cameraY + 320 > mapPixelHeight) {
                    cameraY = mapPixelHeight - 320;
                }
            }
            this.drawScene(g);
            this.drawStatusBar(g);
            this.scrollCameraAndDrawCursor(g);
            if (aircraftY > savedRow * 32) {
                // Upward, the cursor sits two rows behind, and row 0 is never chosen.
                if (aircraftY / 32 - 2 > 0) {
                    cursorRow = (byte)(aircraftY / 32 - 2);
                }
                cursorCol = savedCol;
            }
            if (cursorScreenY != 0 && cursorCol * 32 != cursorScreenX + cameraX && aircraftY > savedRow * 32) {
                aircraftY = mapRows * 32;
                return;
            }
            if (aircraftY > savedRow * 32) {
                aircraftY -= 8;
                g.setClip(aircraftX - cameraX + 16, aircraftY - cameraY + 16, 32, 32);
                if (bomberType == 35) {
                    g.drawImage(this.shadowImage, aircraftX - cameraX + 16, aircraftY - cameraY + 16, 20);
                } else {
                    g.drawImage(this.shadowImage, aircraftX - cameraX + 16 - 64, aircraftY - cameraY + 16, 20);
                }
                g.setClip(aircraftX - cameraX, aircraftY - cameraY, 32, 32);
                g.drawImage(this.unitImages[bomberType], aircraftX - cameraX, aircraftY - cameraY, 20);
                this.drawStatusBar(g);
                return;
            }
            if (aircraftY <= savedRow * 32) {
                aircraftY -= 8;
                if (animationCounter < 6) {
                    g.setClip(savedCol * 32 - cameraX - attackIndex, savedRow * 32 - cameraY - attackIndex, 32, 32);
                    g.drawImage(this.explosionImage, savedCol * 32 - this.tickCount % 8 / 2 * 32 - cameraX - attackIndex, savedRow * 32 - cameraY - attackIndex, 0);
                    if (vibrationEnabled) {
                        SoundPlayer.vibrate(500);
                    }
                    if (tileTypes[savedCol][savedRow] == 0 || GameScreen.inRange(tileTypes[savedCol][savedRow], 2, 12) || GameScreen.inRange(tileTypes[savedCol][savedRow], 48, 52) || GameScreen.inRange(tileTypes[savedCol][savedRow], 54, 63)) {
                        tileTypes[savedCol][savedRow] = 52;
                    }
                    // Same single-hit rule as the downward branch: one frame of the second loop
                    // only.
                    if (this.unitExists(unitIds[savedCol][savedRow]) && animationCounter == 1 && animationStep == 1) {
                        this.getUnit(unitIds[savedCol][savedRow]).damage((byte)127);
                        if (this.getUnit(unitIds[savedCol][savedRow]).hp <= 0) {
                            this.destroyUnit(unitIds[savedCol][savedRow]);
                        }
                    }
                    ++animationCounter;
                }
                g.setClip(aircraftX - cameraX + 16, aircraftY - cameraY + 16, 32, 32);
                if (bomberType == 35) {
                    g.drawImage(this.shadowImage, aircraftX - cameraX + 16, aircraftY - cameraY + 16, 20);
                } else {
                    g.drawImage(this.shadowImage, aircraftX - cameraX + 16 - 64, aircraftY - cameraY + 16, 20);
                }
                g.setClip(aircraftX - cameraX, aircraftY - cameraY, 32, 32);
                g.drawImage(this.unitImages[bomberType], aircraftX - cameraX, aircraftY - cameraY, 20);
                this.drawStatusBar(g);
                if (animationCounter == 6) {
                    animationCounter = 0;
                    ++animationStep;
                    attackIndex = this.nextRandom(20) - 10;
                }
                if (animationStep == 6) {
                    animationStep = animationCounter = attackIndex = 0;
                    cursorVisible = true;
                    state = 2;
                }
            }
            cameraX = savedOffsetX;
            cameraY = savedOffsetY;
        }
    }

    private void drawStarRecordsScreen(Graphics g) {
        g.setClip(0, 0, 240, 320);
        this.drawBackground(g);
        this.selectFont(this.menuFont, false);
        g.setColor(0xFFFFFF);
        this.textShadowColor = 0;
        // Anchor 17 is TOP|HCENTER, so x 120 centres the text on the 240 px screen.
        this.drawText(super.texts[161], 120, textTop, 240, 320, 0, true, 17);
        this.drawText(super.texts[44] + " " + selectedIndex, 120, textTop + 1 * lineHeight, 240, 320, 0, true, 17);
        this.drawLeftRightArrows(g, textTop + 1 * lineHeight, 0);
        g.setColor(0xFFFFFF);
        // The three star icons are square, iconImage height on each side, and centred as a row.
        // For example, height 18 gives starX = (240 - 54) / 2 = 93.
        int starX = (240 - this.iconImage.getHeight() * 3) / 2;
        for (int i = 1; i <= 3; ++i) {
            g.setClip(starX, textTop + 2 * lineHeight, this.iconImage.getHeight(), this.iconImage.getHeight());
            // Stars up to bestStars[selectedIndex] are drawn filled. bestStars has 17 entries, so selectedIndex
            // must stay in 0..16 here.
            if (i <= bestStars[selectedIndex]) {
                // The clip shows one icon-sized window. Drawing at starX - 157 or starX - 139 places the
                // part of iconImage 157 or 139 px in under that window.
                g.drawImage(this.iconImage, starX - 157, textTop + 2 * lineHeight, 20);
            } else {
                g.drawImage(this.iconImage, starX - 139, textTop + 2 * lineHeight, 20);
            }
            starX += this.iconImage.getHeight();
        }
        g.setClip(0, 0, 240, 320);
        this.drawText(super.texts[154] + ": " + GameScreen.countTotalStars(), 120, textTop + 3 * lineHeight + lineHeight / 2, 240, 320, 0, true, 17);
        g.setClip(0, 0, 240, 320);
        // Anchor 40 is BOTTOM|RIGHT at (240, 320), the lower right corner.
        this.drawText(super.texts[58], 240, 320, 240, 320, 0, false, 40);
        this.textShadowColor = 0;
        // Only menu row 0 gets a highlight bar. Other row values draw none.
        switch (menuSelection[state]) {
            case 0: {
                // Bar width is character count times glyphWidth, so it only matches text drawn in
                // a fixed-width menuFont.
                this.drawBar(g, textTop, super.texts[161].length() * glyphWidth, barHeight, 0);
            }
        }
    }

    private void drawSoundPrompt(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        this.selectFont(this.menuFont, false);
        g.setColor(0xFFFFFF);
        this.textShadowColor = 0;
        this.drawText(super.texts[222], 120, textTop, 240, 320, 0, true, 17);
        this.drawSoftKeyLabels(super.texts[53], super.texts[54]);
    }

    private void drawLanguageSelect(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        this.selectFont(this.menuFont, false);
        g.setColor(0xFFFFFF);
        this.textShadowColor = 0;
        this.drawText(Unit.languages[selectedIndex][0], 120, textTop + 1 * lineHeight, 240, 320, 0, true, 17);
        this.drawLeftRightArrows(g, textTop + 1 * lineHeight, 0);
        g.setColor(0xFFFFFF);
        this.drawSoftKeyLabels(super.texts[0].toUpperCase(), null);
        this.textShadowColor = 0;
    }

    private void drawLanguageMenu(Graphics g) {
        g.setClip(0, 0, 240, 320);
        this.drawBackground(g);
        this.selectFont(this.menuFont, false);
        g.setColor(0xFFFFFF);
        this.textShadowColor = 0;
        this.drawText(super.texts[117], 120, textTop, 240, 320, 0, true, 17);
        this.drawText(Unit.languages[selectedIndex][0], 120, textTop + 1 * lineHeight, 240, 320, 0, true, 17);
        this.drawLeftRightArrows(g, textTop + 1 * lineHeight, 0);
        g.setClip(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        this.drawSoftKeyLabels(super.texts[40], super.texts[58]);
        this.textShadowColor = 0;
        switch (menuSelection[state]) {
            case 0: {
                this.drawBar(g, textTop, super.texts[161].length() * glyphWidth, barHeight, 0);
            }
        }
    }

    private void drawExtrasMenu(Graphics g) {
        g.setClip(0, 0, 240, 320);
        this.drawBackground(g);
        this.selectFont(this.menuFont, false);
        g.setColor(0xFFFFFF);
        this.textShadowColor = 0;
        this.drawText(super.texts[160], 120, textTop, 240, 320, 0, true, 17);
        this.drawText(super.texts[167], 120, textTop + lineHeight, 240, 320, 0, true, 17);
        this.drawText(super.texts[65], 120, textTop + 2 * lineHeight, 240, 320, 0, true, 17);
        this.drawText(super.texts[66], 120, textTop + 3 * lineHeight, 240, 320, 0, true, 17);
        this.drawText(super.texts[66], 120, textTop + 3 * lineHeight, 240, 320, 0, true, 17);
        this.drawText(super.texts[67], 120, textTop + 4 * lineHeight, 240, 320, 0, true, 17);
        g.setColor(0xFFFFFF);
        this.drawSoftKeyLabels(super.texts[0], super.texts[58]);
        this.textShadowColor = 0;
        // Row r highlights the line at textTop + r * lineHeight, matching the order the five lines
        // are drawn above.
        switch (menuSelection[state]) {
            case 0: {
                this.drawBar(g, textTop, super.texts[160].length() * glyphWidth, barHeight, 0);
                break;
            }
            case 1: {
                this.drawBar(g, textTop + lineHeight, super.texts[167].length() * glyphWidth, barHeight, 0);
                break;
            }
            case 2: {
                this.drawBar(g, textTop + 2 * lineHeight, super.texts[65].length() * glyphWidth, barHeight, 0);
                break;
            }
            case 3: {
                this.drawBar(g, textTop + 3 * lineHeight, super.texts[66].length() * glyphWidth, barHeight, 0);
                break;
            }
            case 4: {
                this.drawBar(g, textTop + 4 * lineHeight, super.texts[67].length() * glyphWidth, barHeight, 0);
            }
        }
    }

    private void drawRandomMapVersusComputer(Graphics g) {
        g.setClip(0, 0, 240, 320);
        this.drawBackground(g);
        this.selectFont(this.menuFont, false);
        g.setColor(0xFFFFFF);
        this.textShadowColor = 0;
        this.drawText(super.texts[79], 120, textTop, 240, 320, 0, true, 17);
        String optionLabel = null;
        // Only levels 0 to 2 have a label. Any other value leaves optionLabel null.
        switch (selectedIndex) {
            case 0: {
                optionLabel = super.texts[75];
                break;
            }
            case 1: {
                optionLabel = super.texts[76];
                break;
            }
            case 2: {
                optionLabel = super.texts[77];
            }
        }
        this.drawText(optionLabel, 120, textTop + 1 * lineHeight, 240, 320, 0, true, 17);
        this.drawLeftRightArrows(g, textTop + 1 * lineHeight, 0);
        g.setColor(0xFFFFFF);
        this.drawText(super.texts[78], 120, textTop + 2 * lineHeight, 240, 320, 0, true, 17);
        // Option 1 shows texts[82] and subCursor 2 shows texts[81], so label order does not follow
        // index order.
        switch (subCursor) {
            case 0: {
                optionLabel = super.texts[80];
                break;
            }
            case 1: {
                optionLabel = super.texts[82];
                break;
            }
            case 2: {
                optionLabel = super.texts[81];
            }
        }
        this.drawText(optionLabel, 120, textTop + 3 * lineHeight, 240, 320, 0, true, 17);
        this.drawLeftRightArrows(g, textTop + 3 * lineHeight, 1);
        g.setColor(0xFFFFFF);
        // Anchor 36 is BOTTOM|LEFT at (0, 320), the lower left corner.
        this.drawText(super.texts[157], 0, 320, 240, 320, 0, false, 36);
        this.drawText(super.texts[58], 240, 320, 240, 320, 0, false, 40);
        this.textShadowColor = 0;
        switch (menuSelection[state]) {
            case 0: {
                this.drawBar(g, textTop, super.texts[79].length() * glyphWidth, barHeight, 0);
                break;
            }
            case 1: {
                this.drawBar(g, textTop + 2 * lineHeight, super.texts[78].length() * glyphWidth, barHeight, 0);
            }
        }
    }

    private void drawRandomMapTwoPlayers(Graphics g) {
        g.setClip(0, 0, 240, 320);
        this.drawBackground(g);
        this.selectFont(this.menuFont, false);
        g.setColor(0xFFFFFF);
        this.textShadowColor = 0;
        this.drawText(super.texts[79], 120, textTop, 240, 320, 0, true, 17);
        String optionLabel = null;
        switch (selectedIndex) {
            case 0: {
                optionLabel = super.texts[75];
                break;
            }
            case 1: {
                optionLabel = super.texts[76];
                break;
            }
            case 2: {
                optionLabel = super.texts[77];
            }
        }
        this.drawText(optionLabel, 120, textTop + 1 * lineHeight, 240, 320, 0, true, 17);
        this.drawLeftRightArrows(g, textTop + 1 * lineHeight, 0);
        g.setColor(0xFFFFFF);
        this.drawText(super.texts[78], 120, textTop + 2 * lineHeight, 240, 320, 0, true, 17);
        switch (subCursor) {
            case 0: {
                optionLabel = super.texts[80];
                break;
            }
            case 1: {
                optionLabel = super.texts[82];
                break;
            }
            case 2: {
                optionLabel = super.texts[81];
            }
        }
        this.drawText(optionLabel, 120, textTop + 3 * lineHeight, 240, 320, 0, true, 17);
        this.drawLeftRightArrows(g, textTop + 3 * lineHeight, 1);
        g.setColor(0xFFFFFF);
        this.drawText(super.texts[157], 0, 320, 240, 320, 0, false, 36);
        this.drawText(super.texts[58], 240, 320, 240, 320, 0, false, 40);
        this.textShadowColor = 0;
        switch (menuSelection[state]) {
            case 0: {
                this.drawBar(g, textTop, super.texts[79].length() * glyphWidth, barHeight, 0);
                break;
            }
            case 1: {
                this.drawBar(g, textTop + 2 * lineHeight, super.texts[78].length() * glyphWidth, barHeight, 0);
            }
        }
    }

    private void drawMapListTwoPlayers(Graphics g) {
        g.setClip(0, 0, 240, 320);
        this.drawBackground(g);
        this.selectFont(this.menuFont, false);
        g.setColor(0xFFFFFF);
        this.textShadowColor = 0;
        this.drawText(super.texts[156], 120, textTop, 240, 320, 0, true, 17);
        // subCursor is 0-based and shown to the player as 1-based.
        this.drawText(super.texts[69] + " " + (subCursor + 1), 120, textTop + 1 * lineHeight, 240, 320, 0, true, 17);
        this.drawLeftRightArrows(g, textTop + 1 * lineHeight, 0);
        g.setColor(0xFFFFFF);
        this.drawText(super.texts[155], 120, textTop + 2 * lineHeight, 240, 320, 0, true, 17);
        g.setColor(0xFFFFFF);
        this.drawSoftKeyLabels(super.texts[0], super.texts[58]);
        this.textShadowColor = 0;
        switch (menuSelection[state]) {
            case 0: {
                this.drawBar(g, textTop, super.texts[156].length() * glyphWidth, barHeight, 0);
                break;
            }
            case 1: {
                this.drawBar(g, textTop + 2 * lineHeight, super.texts[155].length() * glyphWidth, barHeight, 0);
            }
        }
    }

    private void drawMapListVersusComputer(Graphics g) {
        g.setClip(0, 0, 240, 320);
        this.drawBackground(g);
        this.selectFont(this.menuFont, false);
        g.setColor(0xFFFFFF);
        this.textShadowColor = 0;
        this.drawText(super.texts[156], 120, textTop, 240, 320, 0, true, 17);
        this.drawText(super.texts[69] + " " + (subCursor + 1), 120, textTop + 1 * lineHeight, 240, 320, 0, true, 17);
        this.drawLeftRightArrows(g, textTop + 1 * lineHeight, 0);
        g.setColor(0xFFFFFF);
        this.drawText(super.texts[155], 120, textTop + 2 * lineHeight, 240, 320, 0, true, 17);
        g.setColor(0xFFFFFF);
        this.drawSoftKeyLabels(super.texts[0], super.texts[58]);
        this.textShadowColor = 0;
        switch (menuSelection[state]) {
            case 0: {
                this.drawBar(g, textTop, super.texts[156].length() * glyphWidth, barHeight, 0);
                break;
            }
            case 1: {
                this.drawBar(g, textTop + 2 * lineHeight, super.texts[155].length() * glyphWidth, barHeight, 0);
            }
        }
    }
    private void drawCampaignMenu(Graphics g) {
        g.setClip(0, 0, 240, 320);
        drawBackground(g);
        selectFont(menuFont, false);
        g.setColor(0xffffff);
        textShadowColor = 0;
        drawText(texts[70], 120, textTop, 240, 320, 0, true, 17);
        drawText(texts[71], 120, textTop + lineHeight, 240, 320, 0, true, 17);
        drawSoftKeyLabels(texts[0], texts[58]);
        textShadowColor = 0;
        switch (menuSelection[state]) {
        case 0:
            // The bar width assumes every glyph is glyphWidth wide, e.g. 8 characters at 7 px give
            // a 56 px bar.
            drawBar(g, textTop, texts[70].length() * glyphWidth, barHeight, 0);
            break;
        case 1:
            drawBar(g, textTop + lineHeight, texts[71].length() * glyphWidth, barHeight, 0);
        }
    }

    private void drawTimeAttackSelect(Graphics g) {
        g.setClip(0, 0, 240, 320);
        drawBackground(g);
        selectFont(menuFont, false);
        g.setColor(0xffffff);
        textShadowColor = 0;
        drawText(texts[65], 120, textTop, 240, 320, 0, true, 17);
        drawText(texts[69] + " " + selectedIndex, 120, textTop + 1 * lineHeight, 240, 320, 0, true, 17);
        drawLeftRightArrows(g, textTop + 1 * lineHeight, 0);
        g.setColor(0xffffff);
        g.setClip(0, 0, 240, 320);
        drawText(texts[157], 0, 320, 240, 320, 0, false, 36);
        drawText(texts[58], 240, 320, 240, 320, 0, false, 40);
        textShadowColor = 0;
        switch (menuSelection[state]) {
        case 0:
            drawBar(g, textTop, texts[161].length() * glyphWidth, barHeight, 0);
            break;
        }
    }

    private void drawLevelReplaySelect(Graphics g) {
        g.setClip(0, 0, 240, 320);
        drawBackground(g);
        selectFont(menuFont, false);
        g.setColor(0xffffff);
        textShadowColor = 0;
        drawText(texts[162], 120, textTop, 240, 320, 0, true, 17);
        drawText(texts[44] + " " + selectedIndex, 120, textTop + 1 * lineHeight, 240, 320, 0, true, 17);
        drawLeftRightArrows(g, textTop + 1 * lineHeight, 0);
        g.setColor(0xffffff);
        // Icon cells are square, using the icon height as width. Three of them are centred, e.g.
        // height 18 gives (240 - 54) / 2 = 93.
        int starX = (240 - iconImage.getHeight() * 3) / 2;
        for (int i = 1; i <= 3; i++) {
            // The clip limits drawing to one cell. Shifting the sheet left then picks which frame
            // shows: an offset of 157 shows the sheet from x = 157 onward.
            g.setClip(starX, textTop + 2 * lineHeight, iconImage.getHeight(), iconImage.getHeight());
            // earned stars and empty stars are two frames of the same icon sheet
            if (i <= bestStars[selectedIndex]) {
                g.drawImage(iconImage, starX - 157, textTop + 2 * lineHeight, 20);
            } else {
                g.drawImage(iconImage, starX - 139, textTop + 2 * lineHeight, 20);
            }
            starX += iconImage.getHeight();
        }
        g.setClip(0, 0, 240, 320);
        drawText(texts[157], 0, 320, 240, 320, 0, false, 36);
        drawText(texts[58], 240, 320, 240, 320, 0, false, 40);
        textShadowColor = 0;
        switch (menuSelection[state]) {
        case 0:
            drawBar(g, textTop, texts[161].length() * glyphWidth, barHeight, 0);
            break;
        }
    }

    private void drawArtilleryTarget(Graphics g) {
        drawScene(g);
        scrollCameraAndDrawCursor(g);
        drawStatusBar(g);
    }

    private void drawBomberTarget(Graphics g) {
        drawScene(g);
        scrollCameraAndDrawCursor(g);
        drawStatusBar(g);
    }

    private void drawJetTarget(Graphics g) {
        drawScene(g);
        scrollCameraAndDrawCursor(g);
        drawStatusBar(g);
    }

    private void drawHowToPlay(Graphics g) {
        g.setClip(0, 0, 240, 320);
        drawBackground(g);
        selectFont(menuFont, false);
        g.setColor(0xffffff);
        textShadowColor = 0;
        // A negative result from drawText enables the arrow left of centre. A positive
        // textScrollOffset enables the one right of centre.
        textLinesDrawn = drawText(texts[218], 120, textTop, 216, 320 - textTop - lineHeight, textScrollOffset, false, 17);
        setPulsingColor(g);
        if (textLinesDrawn < 0) {
            drawArrow(g, 120 - arrowSize, 320 - lineHeight, arrowSize, arrowSize, 1);
        }
        if (textScrollOffset > 0) {
            drawArrow(g, 120, 320 - lineHeight, arrowSize, arrowSize, 0);
        }
        g.setClip(0, 0, 240, 320);
        g.setColor(0xffffff);
        drawText(texts[58], 240, 320, 240, 320, 0, false, 40);
        textShadowColor = 0;
    }

    private void drawExitPrompt(Graphics g) {
        g.setClip(0, 0, 240, 320);
        drawBackground(g);
        selectFont(messageFont, false);
        g.setColor(0xffffff);
        textShadowColor = 0;
        drawText(texts[52], 120, 160, 240, 320, 0, false, 17);
        selectFont(menuFont, false);
        drawSoftKeyLabels(texts[53], texts[54]);
        textShadowColor = 0;
    }

    private void drawNewCampaignPrompt(Graphics g) {
        g.setClip(0, 0, 240, 320);
        drawBackground(g);
        selectFont(messageFont, false);
        g.setColor(0xffffff);
        textShadowColor = 0;
        drawText(texts[72], 120, 160, 240, 320, 0, false, 17);
        selectFont(menuFont, false);
        drawSoftKeyLabels(texts[53], texts[54]);
        textShadowColor = 0;
    }

    private void drawLevelResult(Graphics g) {
        g.setClip(0, 0, 240, 320);
        drawBorder(g, true, 0);
        g.setClip(0, 0, 240, 320);
        selectFont(menuFont, false);
        int summaryTop = 0;
        g.setColor(0x95160d);
        if (levelWon) {
            drawText(texts[27].toUpperCase(), 120, 7, 240, 320, 0, true, 17);
        } else {
            drawText(texts[22].toUpperCase(), 120, 7, 240, 320, 0, true, 17);
        }
        g.setColor(0xffffff);
        // Only mode 1 swaps the right label by game state. Modes -2 and -4 always get texts[23],
        // -1 gets it only once the game is over, and any other mode has no right label.
        if (gameMode == 1) {
            if (levelWon) {
                drawText(texts[23], 233, 313, 240, 320, 0, true, 40);
            } else {
                drawText(texts[25], 233, 313, 240, 320, 0, true, 40);
            }
        }
        if (gameMode == -2) {
            drawText(texts[23], 233, 313, 240, 320, 0, true, 40);
        }
        if (gameMode == -4) {
            drawText(texts[23], 233, 313, 240, 320, 0, true, 40);
        }
        if (gameMode == -1 && levelWon) {
            drawText(texts[23], 233, 313, 240, 320, 0, true, 40);
        }
        drawText(texts[24], 7, 313, 240, 320, 0, true, 36);
        String summary = texts[26] + " : " + funds + "\n" + texts[21] + " : " + turnNumber + "\n" + texts[124] + " " + countPlayerUnits() + "\n" + texts[125] + " " + countEnemyUnits();
        summaryTop = 7 + lineHeight;
        // The text box leaves room for the title line above and two lines at the bottom for labels
        // and scroll arrows.
        textLinesDrawn = drawText(summary, 120, summaryTop, 240 - lineHeight, 320 - summaryTop - 2 * lineHeight, textScrollOffset, false, 17);
        if (textLinesDrawn < 0) {
            drawArrow(g, 120 - arrowSize, 320 - lineHeight, arrowSize, arrowSize, 1);
        }
        if (textScrollOffset > 0) {
            drawArrow(g, 120, 320 - lineHeight, arrowSize, arrowSize, 0);
        }
    }

    private void drawRewardList(Graphics g) {
        g.setClip(0, 0, 240, 320);
        drawBorder(g, true, 0);
        g.setClip(0, 0, 240, 320);
        selectFont(menuFont, false);
        int rowTop = 8;
        g.setColor(0x95160d);
        drawText(texts[27].toUpperCase(), 120, 8, 240, 320, 0, true, 17);
        g.setColor(0xffffff);
        // each row appears after a delay; the sparkle animation then moves on to the next row
        if (animationStartTick + 22 <= tickCount) {
            rowTop += 4;
            g.setClip(0, 0, 240, 320);
            drawText(texts[151], 120, 12 + lineHeight, 240, 320, 0, true, 17);
            g.setClip(120 - iconImage.getHeight() / 2, 12 + 2 * lineHeight, iconImage.getHeight(), iconImage.getHeight());
            g.drawImage(iconImage, 120 - iconImage.getHeight() / 2 - 157, 12 + 2 * lineHeight, 20);
            // The sparkle plays four draws on the current row, then hands over by advancing
            // animationStep and clearing animationCounter. It only starts if animationStep was set to 1
            // beforehand.
            if (animationCounter < 4 && animationStep == 1) {
                g.setClip(120 - explosionImage.getHeight() / 2, 12 + 2 * lineHeight, explosionImage.getHeight(), explosionImage.getHeight());
                // tickCount % 8 / 2 * 32 cycles 0, 0, 32, 32, 64, 64, 96, 96. That gives four
                // 32 px frames, each held for two ticks; e.g. frame 13 gives 64.
                g.drawImage(explosionImage, 120 - explosionImage.getHeight() / 2 - (tickCount % 8 / 2 * 32), 12 + 2 * lineHeight, 20);
                ++animationCounter;
            } else if (animationCounter >= 4 && animationStep == 1) {
                animationStep = 2;
                animationCounter = 0;
            }
        }

        if (animationStartTick + 44 <= tickCount) {
            g.setClip(0, 0, 240, 320);
            drawText(texts[152], 120, rowTop + 3 * lineHeight, 240, 320, 0, true, 17);
            g.setClip(120 - iconImage.getHeight() / 2, rowTop + 4 * lineHeight, iconImage.getHeight(), iconImage.getHeight());
            if (!hasAiControlledUnit()) {
                g.drawImage(iconImage, 120 - iconImage.getHeight() / 2 - 157, rowTop + 4 * lineHeight, 20);
            } else {
                g.drawImage(iconImage, 120 - iconImage.getHeight() / 2 - 139, rowTop + 4 * lineHeight, 20);
            }
            if (animationCounter < 4 && animationStep == 2) {
                g.setClip(120 - explosionImage.getHeight() / 2, rowTop + 4 * lineHeight, explosionImage.getHeight(), explosionImage.getHeight());
                g.drawImage(explosionImage, 120 - explosionImage.getHeight() / 2 - (tickCount % 8 / 2 * 32), rowTop + 4 * lineHeight, 20);
                ++animationCounter;
            } else if (animationCounter >= 4 && animationStep == 2) {
                animationStep = 3;
                animationCounter = 0;
            }
        }

        if (animationStartTick + 66 <= tickCount) {
            g.setClip(0, 0, 240, 320);
            drawText(texts[153], 120, rowTop + 5 * lineHeight, 240, 320, 0, true, 17);
            g.setClip(120 - iconImage.getHeight() / 2, rowTop + 6 * lineHeight, iconImage.getHeight(), iconImage.getHeight());
            if (areHeroesAlive()) {
                g.drawImage(iconImage, 120 - iconImage.getHeight() / 2 - 157, rowTop + 6 * lineHeight, 20);
            } else {
                g.drawImage(iconImage, 120 - iconImage.getHeight() / 2 - 139, rowTop + 6 * lineHeight, 20);
            }
            if (animationCounter < 4 && animationStep == 3) {
                g.setClip(120 - explosionImage.getHeight() / 2, rowTop + 6 * lineHeight, explosionImage.getHeight(), explosionImage.getHeight());
                g.drawImage(explosionImage, 120 - explosionImage.getHeight() / 2 - (tickCount % 8 / 2 * 32), rowTop + 6 * lineHeight, 20);
                ++animationCounter;
            } else if (animationCounter >= 4 && animationStep == 3) {
                animationStep = 4;
                animationCounter = 0;
            }
        }

        g.setClip(0, 0, 240, 320);
        g.setColor(0xffffff);
        drawText(texts[23], 230, 310, 240, 320, 0, true, 40);
        drawText(texts[58], 10, 310, 240, 320, 0, true, 36);
    }

    private void drawHeroRanks(Graphics g) {
        g.setClip(0, 0, 240, 320);
        drawBorder(g, true, 0);
        g.setClip(0, 0, 240, 320);
        selectFont(menuFont, false);
        // Each piece appears 7 frames after the previous one: three rows of source icon, three
        // arrows, then result.
        if (animationStartTick + 7 <= tickCount) {
            g.setClip(28, 7, 32, 32);
            // The left and right cells show the same sheet column. Here 28 + 36 = 180 - 116 = 64,
            // and row two uses 28 + 68 = 180 - 84 = 96.
            g.drawImage(unitImages[1], -36, 7, 20);
            drawRankIcon(g, startHeroRank1, 28, 7, true);
        }
        g.setColor(0xffffff);
        if (animationStartTick + 14 <= tickCount) {
            drawArrow(g, 88, 19, arrowSize, arrowSize, 3);
        }
        if (animationStartTick + 21 <= tickCount) {
            drawArrow(g, 120, 19, arrowSize, arrowSize, 3);
        }
        if (animationStartTick + 28 <= tickCount) {
            drawArrow(g, 152, 19, arrowSize, arrowSize, 3);
        }
        if (animationStartTick + 35 <= tickCount) {
            if (unitExists((byte) 1)) {
                g.setClip(180, 7, 32, 32);
                g.drawImage(unitImages[1], 116, 7, 20);
                drawRankIcon(g, startHeroRank1, 180, 7, false);
            } else {
                drawLostIcon(g, 180, 7);
            }
        }
        if (animationStartTick + 42 <= tickCount) {
            g.setClip(28, 54, 32, 32);
            g.drawImage(unitImages[27], -68, 54, 20);
            drawRankIcon(g, startHeroRank3, 28, 54, true);
        }
        g.setColor(0xffffff);
        if (animationStartTick + 49 <= tickCount) {
            drawArrow(g, 88, 66, arrowSize, arrowSize, 3);
        }
        if (animationStartTick + 56 <= tickCount) {
            drawArrow(g, 120, 66, arrowSize, arrowSize, 3);
        }
        if (animationStartTick + 63 <= tickCount) {
            drawArrow(g, 152, 66, arrowSize, arrowSize, 3);
        }
        if (animationStartTick + 70 <= tickCount) {
            if (unitExists((byte) 3)) {
                g.setClip(180, 54, 32, 32);
                g.drawImage(unitImages[27], 84, 54, 20);
                drawRankIcon(g, startHeroRank3, 180, 54, false);
            } else {
                drawLostIcon(g, 180, 54);
            }
        }
        if (animationStartTick + 77 <= tickCount) {
            g.setClip(28, 101, 32, 32);
            g.drawImage(unitImages[18], -68, 101, 20);
            drawRankIcon(g, startHeroRank2, 28, 101, true);
        }
        g.setColor(0xffffff);
        if (animationStartTick + 84 <= tickCount) {
            drawArrow(g, 88, 113, arrowSize, arrowSize, 3);
        }
        if (animationStartTick + 91 <= tickCount) {
            drawArrow(g, 120, 113, arrowSize, arrowSize, 3);
        }
        if (animationStartTick + 98 <= tickCount) {
            drawArrow(g, 152, 113, arrowSize, arrowSize, 3);
        }
        if (animationStartTick + 105 <= tickCount) {
            // Once the last piece is due, animationStartTick drops to 0. Because tickCount has then
            // reached at least 105, every earlier threshold stays met, as long as tickCount
            // does not fall back below 105.
            animationStartTick = 0;
            if (unitExists((byte) 2)) {
                g.setClip(180, 101, 32, 32);
                g.drawImage(unitImages[18], 84, 101, 20);
                drawRankIcon(g, startHeroRank2, 180, 101, false);
            } else {
                drawLostIcon(g, 180, 101);
            }
        }
        g.setClip(0, 0, 240, 320);
        g.setColor(0xffffff);
        drawText(texts[23], 233, 313, 240, 320, 0, true, 40);
        drawText(texts[58], 7, 313, 240, 320, 0, true, 36);
    }

    private void drawMatchResult(Graphics g) {
        g.setClip(0, 0, 240, 320);
        drawBorder(g, true, 0);
        g.setClip(0, 0, 240, 320);
        selectFont(menuFont, false);
        g.setColor(0x95160d);
        if (levelWon) {
            drawText(texts[27], 120, 7, 240, 320, 0, true, 17);
        } else {
            drawText(texts[22], 120, 7, 240, 320, 0, true, 17);
        }

        g.setColor(0xffffff);
        drawText(texts[58], 12, 313, 240, 320, 0, true, 36);
        // Without a label, texts[131] heads the same score summary the menu screen shows.
        String statusText = currentLabel != null ? currentLabel : texts[131];
        statusText += "\n\n" + texts[26] + " : " + funds + "\n" + texts[21] + " : " + turnNumber + "\n" + texts[124] + " " + countPlayerUnits() + "\n" + texts[125] + " " + countEnemyUnits();
        textLinesDrawn = drawText(statusText, 120, 7 + lineHeight, 216, 320 - 3 * lineHeight, textScrollOffset, false, 17);
        if (textLinesDrawn < 0) {
            drawArrow(g, 120 - arrowSize, 320 - lineHeight, arrowSize, arrowSize, 1);
        }

        if (textScrollOffset > 0) {
            drawArrow(g, 120, 320 - lineHeight, arrowSize, arrowSize, 0);
        }

    }

    private void drawMissionDialogue(Graphics g) {
        drawScene(g);
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        selectFont(menuFont, false);
        // the speaking character stands at the left for the first two frames, otherwise at the right
        if (portraitOrStarsNeeded < 2) {
            g.setClip(15, 232 - charactersImage.getHeight(), portraitFrames[portraitOrStarsNeeded][1], 232);
            g.drawImage(charactersImage, 15 - portraitFrames[portraitOrStarsNeeded][0], 232 - charactersImage.getHeight(), 20);
        } else {
            g.setClip(240 - portraitFrames[portraitOrStarsNeeded][1] - 15, 232 - charactersImage.getHeight(), portraitFrames[portraitOrStarsNeeded][1], 232);
            g.drawImage(charactersImage, 240 - portraitFrames[portraitOrStarsNeeded][1] - 15 - portraitFrames[portraitOrStarsNeeded][0], 232 - charactersImage.getHeight(), 20);
        }
        drawGradient(g, 232, 320);
        g.setClip(0, 232, 12, 12);
        g.drawImage(borderImage, 0, 232, 20);

        int pos;
        // The loop also draws a tile at x = 228, which the corner piece drawn next then
        // overwrites.
        for (pos = 12; pos <= 228; pos += 12) {
            g.setClip(pos, 232, 12, 12);
            g.drawImage(borderImage, pos - 12, 232, 20);
        }

        g.setClip(228, 232, 12, 12);
        g.drawImage(borderImage, 204, 232, 20);

        // The side edges are only 7 px wide, so they use narrower clips than the 12 px border
        // tiles.
        for (pos = 244; pos <= 320; pos += 12) {
            g.setClip(0, pos, 7, 12);
            g.drawImage(borderImage, -79, pos, 20);
            g.setClip(233, pos, 7, 12);
            g.drawImage(borderImage, 197, pos, 20);
        }

        g.setClip(0, 308, 12, 12);
        g.drawImage(borderImage, -67, 308, 20);

        for (pos = 12; pos <= 228; pos += 12) {
            g.setClip(pos, 308, 12, 12);
            g.drawImage(borderImage, pos - 55, 308, 20);
        }

        g.setClip(228, 308, 12, 12);
        g.drawImage(borderImage, 185, 308, 20);
        g.setColor(0xffffff);
        textShadowColor = 0;
        g.setClip(0, 0, 240, 320);
        // The text area runs from y = 239 to the bottom, 81 px high, less room for two arrow rows.
        textLinesDrawn = drawText(currentLabel, 12, 239, 216, 81 - arrowSize * 2, textScrollOffset, false, 20);
        setPulsingColor(g);
        if (textScrollOffset > 0) {
            drawArrow(g, 120 - arrowSize, 313 - arrowSize - 2, arrowSize, arrowSize, 0);
        }

        if (textLinesDrawn < 0) {
            drawArrow(g, 120, 313 - arrowSize, arrowSize - 2, arrowSize, 1);
        }

        textShadowColor = 0;
    }

    private void drawTitleBanner(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setClip(0, 0, 240, 320);

        // The background is tiled across the whole screen. A zero-sized menuBackgroundImage would never
        // advance these loops.
        for(int x = 0; x < 240; x += menuBackgroundImage.getWidth()) {
            for(int y = 0; y < 320; y += menuBackgroundImage.getHeight()) {
                g.drawImage(menuBackgroundImage, x, y, 20);
            }
        }

        // the title slides in from the right, then its lower line slides in from the left
        if (titleTopLineX > 120 - titleImage.getWidth() / 2) {
            // Only the top 30 rows of titleImage are shown while it slides.
            g.setClip(titleTopLineX, 13, titleImage.getWidth(), 30);
            g.drawImage(titleImage, titleTopLineX, 13, 20);
            titleTopLineX -= 16;
            titleBottomLineX = 0 - titleImage.getWidth();
        } else {
            g.setClip(0, 13, 240, 30);
            // Drawing centred with anchor 17 places the title exactly in the middle, however far
            // the 16 px steps overshot.
            g.drawImage(titleImage, 120, 13, 17);
            if (titleBottomLineX < 120 - titleImage.getWidth() / 2) {
                // The clip at y = 43, 15 high, shows only rows 30..45 of the same image, so the
                // lower line slides separately from the upper.
                g.setClip(titleBottomLineX, 43, 240, 15);
                g.drawImage(titleImage, titleBottomLineX, 13, 20);
                titleBottomLineX += 16;
            } else {
                g.setClip(0, 13, 240, 45);
                g.drawImage(titleImage, 120, 13, 17);
                // The positions are reset, so calling this again replays the slide. animationStartTick
                // starts the reveal clock for the timed screens, and terrainImage is released.
                titleTopLineX = 240;
                titleBottomLineX = 0 - titleImage.getWidth();
                animationStartTick = tickCount;
                terrainImage = null;
                state = 1;
            }
        }
    }

    private void drawMainMenu(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setClip(0, 0, 240, 320);
        drawBackground(g);
        super.textShadowColor = 0;
        g.setColor(16777215);
        selectFont(super.menuFont, false);
        int itemY = textTop;
        // Menu items appear one at a time, three frames apart, counting from animationStartTick. The
        // soft-key labels come last, at frame 18.
        if (animationStartTick + 3 <= super.tickCount) {
            // Anchor 17 is TOP|HCENTER, so each item is centred on x 120 of the 240-pixel-wide
            // screen.
            drawText(super.texts[47], 120, itemY, 240, 320, 0, true, 17);
        }
        if (animationStartTick + 6 <= super.tickCount) {
            itemY += lineHeight;
            drawText(super.texts[48], 120, itemY, 240, 320, 0, true, 17);
        }
        if (animationStartTick + 9 <= super.tickCount) {
            itemY += lineHeight;
            drawText(super.texts[49], 120, itemY, 240, 320, 0, true, 17);
        }
        if (animationStartTick + 12 <= super.tickCount) {
            itemY += lineHeight;
            drawText(super.texts[50], 120, itemY, 240, 320, 0, true, 17);
        }
        if (animationStartTick + 15 <= super.tickCount) {
            itemY += lineHeight;
            drawText(super.texts[51], 120, itemY, 240, 320, 0, true, 17);
        }
        if (animationStartTick + 18 <= super.tickCount) {
            drawSoftKeyLabels(super.texts[0], super.texts[1]);
        }
        super.textShadowColor = 0;
        // The highlight bar's width is the item's character count times glyphWidth, which fits the
        // text only when every character is glyphWidth wide.
        switch (menuSelection[super.state]) {
            case 0:
                drawBar(g, textTop, super.texts[47].length() * glyphWidth, barHeight, 0);
                return;
            case 1:
                drawBar(g, textTop + lineHeight, super.texts[48].length() * glyphWidth, barHeight, 0);
                return;
            case 2:
                drawBar(g, textTop + (lineHeight * 2), super.texts[49].length() * glyphWidth, barHeight, 0);
                return;
            case 3:
                drawBar(g, textTop + (lineHeight * 3), super.texts[50].length() * glyphWidth, barHeight, 0);
                return;
            case 4:
                drawBar(g, textTop + (lineHeight * 4), super.texts[51].length() * glyphWidth, barHeight, 0);
                return;
            default:
                return;
        }
    }

    /**
     * The call order sets the layering: terrain first, then units, then weather and markers on
     * top.
     */
    private void drawScene(Graphics g) {
        drawTerrain(g);
        drawUnits(g);
        drawWeather(g);
        drawFog(g);
    }

    private void drawWeather(Graphics g) {
        // Weather is redrawn only on even frames, at fresh nextRandom positions each time.
        if (super.tickCount % 2 == 0 && weatherEnabled) {
            for (int i = 0; i < weatherParticleCount; i = (byte) (i + 1)) {
                int x = nextRandom(240);
                int y = nextRandom(320);
                g.setClip(0, 0, 240, 320);
                switch (environment) {
                    case 1:
                        g.setColor(7580415);
                        // For 22 frames after a flash, heavy rain (100 or more particles) also
                        // calls setPulsingColor.
                        if (effectStartTick + 22 >= super.tickCount && weatherParticleCount >= 100) {
                            setPulsingColor(g);
                        }
                        g.drawLine(x, y, x - 4, y - 4);
                        continue;
                    case 2:
                        g.setColor(16777215);
                        g.fillRect(x, y, 3, 3);
                        // break leaves only the switch, so the loop goes on as in the other cases.
                        break;
                    default:
                        continue;
                }
            }
        }
        // Only heavy rain can start a flash. This is checked every frame, not just on frames where
        // weather is drawn.
        if (weatherEnabled && environment == 1 && nextRandom(1000) <= 10 && weatherParticleCount >= 100) {
            effectStartTick = super.tickCount;
        }
    }

    private void drawTerrain(Graphics g) {
        int x = 0;
        int y = 0;
        byte columnsDrawn = 0;
        byte rowsDrawn = 0;
        g.setClip(0, 0, 240, 320);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 240, 320);
        // At most visibleColumns by visibleRows tiles
        // are drawn, starting at the tile under the scroll offset.
        for (x = cameraX / 32; x < mapColumns && columnsDrawn < visibleColumns; x++) {
            columnsDrawn++;
            rowsDrawn = 0;
            for (y = cameraY / 32; y < mapRows && rowsDrawn < visibleRows; y++) {
                rowsDrawn++;
                int screenX = (x * 32) - cameraX;
                int screenY = (y * 32) - cameraY;
                // The clip limits drawing to one 32x32 cell. The whole tile sheet is drawn shifted
                // so that the wanted tile falls inside it.
                g.setClip(screenX, screenY, 32, 32);
                // Negative tile types draw nothing and leave the black fill showing.
                if (tileTypes[x][y] >= 0) {
                    g.drawImage(this.terrainImage, screenX - terrainFrameX(tileTypes[x][y]), screenY - terrainFrameY(tileTypes[x][y]), 20);
                }
            }
        }
    }

    private void drawUnits(Graphics g) {
        byte columnsDrawn = 0;
        byte rowsDrawn = 0;
        int x = 0;
        int y = 0;
        for (x = cameraX / 32; x < mapColumns && columnsDrawn < visibleColumns; x++) {
            columnsDrawn++;
            rowsDrawn = 0;
            for (y = cameraY / 32; y < mapRows && rowsDrawn < visibleRows; y++) {
                rowsDrawn++;
                // Byte.MAX_VALUE in unitIds marks a cell without a unit.
                if (unitIds[x][y] != Byte.MAX_VALUE) {
                    // Drawing also advances each visible unit's movement and animation, so units
                    // outside the view do not step.
                    getUnit(unitIds[x][y]).updateMovement();
                    getUnit(unitIds[x][y]).updateAnimation();
                    g.setClip(getUnit(unitIds[x][y]).pixelX - cameraX, getUnit(unitIds[x][y]).pixelY - cameraY, 32, 32);
                    int stripOffset;
                    if (getUnit(unitIds[x][y]).special) {
                        int imageIndex;
                        // With special set, the image index comes from this table instead of the
                        // cell type. Unlisted types use image 0.
                        switch (unitTypes[x][y]) {
                            case 9:
                                imageIndex = 7;
                                break;
                            case 12:
                                imageIndex = 10;
                                break;
                            case 13:
                                imageIndex = 1;
                                break;
                            case 14:
                                imageIndex = 3;
                                break;
                            case 15:
                                imageIndex = 5;
                                break;
                            case 20:
                                imageIndex = 18;
                                break;
                            case 23:
                                imageIndex = 21;
                                break;
                            case 26:
                                imageIndex = 24;
                                break;
                            case 29:
                                imageIndex = 27;
                                break;
                            case 32:
                                imageIndex = 30;
                                break;
                            default:
                                imageIndex = 0;
                                break;
                        }
                        // A new frame offset is taken only every frameIntervals[cellType] frames.
                        // In between, the stored offset is reused.
                        stripOffset = super.tickCount % Unit.frameIntervals[unitTypes[x][y]] == 0 ? getUnit(unitIds[x][y]).nextFrame() : getUnit(unitIds[x][y]).frameOffset;
                        g.drawImage(this.unitImages[imageIndex], (getUnit(unitIds[x][y]).pixelX - cameraX) - stripOffset, getUnit(unitIds[x][y]).pixelY - cameraY, 20);
                    } else if (getUnit(unitIds[x][y]).type == 17) {
                        int blinkOffset;
                        // There are two frames 32 px apart, switching every 10 frames. For
                        // example, tickCount 47 gives 0 and 53 gives 32.
                        blinkOffset = ((super.tickCount % 20) / 10) * 32;
                        g.drawImage(this.crosshairImage, ((getUnit(unitIds[x][y]).pixelX - cameraX) - 256) - blinkOffset, getUnit(unitIds[x][y]).pixelY - cameraY, 20);
                    } else {
                        stripOffset = super.tickCount % Unit.frameIntervals[unitTypes[x][y]] == 0 ? getUnit(unitIds[x][y]).nextFrame() : getUnit(unitIds[x][y]).frameOffset;
                        g.drawImage(this.unitImages[unitTypes[x][y]], (getUnit(unitIds[x][y]).pixelX - cameraX) - stripOffset, getUnit(unitIds[x][y]).pixelY - cameraY, 20);
                    }
                    drawObjectiveMarker(g, getUnit(unitIds[x][y]).pixelX - cameraX, getUnit(unitIds[x][y]).pixelY - cameraY, unitIds[x][y]);
                    drawBadge(g, getUnit(unitIds[x][y]).pixelX - cameraX, getUnit(unitIds[x][y]).pixelY - cameraY, unitIds[x][y]);
                    drawHealthBar(g, getUnit(unitIds[x][y]).pixelX - cameraX, getUnit(unitIds[x][y]).pixelY - cameraY, unitIds[x][y]);
                    drawUnitStatusIcon(g, unitIds[x][y], getUnit(unitIds[x][y]).pixelX - cameraX, getUnit(unitIds[x][y]).pixelY - cameraY);
                    // The tile under a unit is converted only while that unit is in view, because
                    // this runs per drawn unit.
                    crushTerrainAndClearFog(unitIds[x][y]);
                }
            }
        }
    }

    private void drawFog(Graphics g) {
        byte columnsDrawn = 0;
        byte rowsDrawn = 0;
        int x = 0;
        int y = 0;
        for (x = cameraX / 32; x < mapColumns && columnsDrawn < visibleColumns; x++) {
            columnsDrawn++;
            rowsDrawn = 0;
            for (y = cameraY / 32; y < mapRows && rowsDrawn < visibleRows; y++) {
                rowsDrawn++;
                if (fogCells[x][y] != 0) {
                    int screenX = (x * 32) - cameraX;
                    int screenY = (y * 32) - cameraY;
                    g.setClip(0, 0, 240, 320);
                    // The marker is centred on its cell. For example, a 48-pixel-wide image starts
                    // 8 px left of the cell.
                    g.drawImage(this.fogImage, screenX - ((this.fogImage.getWidth() - 32) / 2), screenY - ((this.fogImage.getHeight() - 32) / 2), 20);
                }
            }
        }
    }

    private void destroyTile(byte col, byte row) {
        // The checks run in order, so a tile matches at most one rule and is rewritten once per
        // call.
        if (inRange(tileTypes[col][row], 55, 60)) {
            tileTypes[col][row] = 51;
        } else if (tileTypes[col][row] == 54) {
            tileTypes[col][row] = 50;
        } else if (tileTypes[col][row] == 41) {
            tileTypes[col][row] = 42;
        } else if (tileTypes[col][row] == 40) {
            tileTypes[col][row] = 44;
        }
    }

    private void crushTerrainAndClearFog(byte unitId) {
        byte tileCol = (byte) (getUnit(unitId).pixelX / 32);
        byte tileRow = (byte) (getUnit(unitId).pixelY / 32);
        byte unitType = getUnit(unitId).type;
        // Only unit types 18 to 29 rewrite the tile they stand on.
        if (unitType >= 18 && unitType <= 29 && inRange(tileTypes[tileCol][tileRow], 61, 63)) {
            tileTypes[tileCol][tileRow] = 50;
        } else if (((unitType >= 18 && unitType <= 29 && inRange(tileTypes[tileCol][tileRow], 54, 55)) || ((unitType >= 18 && unitType <= 29 && inRange(tileTypes[tileCol][tileRow], 56, 60)) || ((unitType >= 18 && unitType <= 29 && inRange(tileTypes[tileCol][tileRow], 48, 49)) || (unitType >= 18 && unitType <= 29 && inRange(tileTypes[tileCol][tileRow], 11, 12)))))) {
            tileTypes[tileCol][tileRow] = 51;
        }
        // Every non-aiControlled unit clears the markers around itself on each call, not only the unit
        // passed in.
        for (int i = 0; i < this.units.length; i++) {
            if (!(this.units[i] == null || this.units[i].aiControlled)) {
                byte x = this.units[i].col;
                byte y = this.units[i].row;
                int reachedUnitRow = 0;
                byte attackRange = this.units[i].attackRange;
                // width grows by one per row until the unit's own row, then shrinks, which gives a
                // diamond. Range 2 gives widths 0, 1, 2, 1, 0, so 13 cells. The bounds use byte
                // arithmetic, so y + attackRange past 127 wraps.
                int width = 0;
                // clear the markers in a diamond of the unit's attackRange around it
                for (byte cellRow = (byte) (y - attackRange); cellRow <= (byte) (y + attackRange); cellRow++) {
                    for (byte cellCol = (byte) (x - width); cellCol <= (byte) (x + width); cellCol++) {
                        if (cellCol < mapColumns && cellCol >= 0 && cellRow < mapRows && cellRow >= 0) {
                            if (cellRow == y) {
                                reachedUnitRow = 1;
                            }
                            fogCells[cellCol][cellRow] = 0;
                        }
                    }
                    if (reachedUnitRow == 0) {
                        width++;
                    } else {
                        width--;
                    }
                }
            }
        }
    }

    private void drawSelectedUnitRanges(Graphics g) {
        int k;
        boolean hideMoveCells = false;
        boolean showTargets = false;
        boolean showHealTargets = false;
        boolean showRepairTargets = false;
        // These flags decide which overlays show: move cells while the unit can move, aiControlled
        // targets before it attacks, and wounded friends for types 7 to 9 and 10 to 12 before it
        // attacks.
        if (unitExists(this.selectedUnit)) {
            hideMoveCells = !getUnit(this.selectedUnit).movable;
            showTargets = !getUnit(this.selectedUnit).hasAttacked;
            showHealTargets = (getUnit(this.selectedUnit).hasAttacked || !(getUnit(this.selectedUnit).type == 7 || getUnit(this.selectedUnit).type == 8 || getUnit(this.selectedUnit).type == 9)) ? false : true;
            showRepairTargets = (getUnit(this.selectedUnit).hasAttacked || !(getUnit(this.selectedUnit).type == 10 || getUnit(this.selectedUnit).type == 11 || getUnit(this.selectedUnit).type == 12)) ? false : true;
        }
        g.setClip(0, 0, 240, 320);
        if (this.hasPendingOrder && !this.levelEnded && unitExists(this.selectedUnit)) {
            byte attackRange = getUnit(this.selectedUnit).attackRange;
            byte x = getUnit(this.selectedUnit).col;
            byte y = getUnit(this.selectedUnit).row;
            int width = 0;
            int reachedUnitRow = 0;
            // moveRangeCells holds x, y pairs, so size is twice the cell count.
            for (k = 0; k < moveRangeCells.size; k += 2) {
                drawCellHighlight(g, moveRangeCells.get(k), moveRangeCells.get(k + 1), 160);
            }
            if (!hideMoveCells) {
                g.setColor(16646657);
                g.setClip(0, 0, 240, 320);
                // movement cells in a diamond around the selected unit
                for (byte cellRow = (byte) (y - attackRange); cellRow <= (byte) (y + attackRange); cellRow++) {
                    for (byte cellCol = (byte) (x - width); cellCol <= (byte) (x + width); cellCol++) {
                        if (cellCol < mapColumns && cellCol >= 0 && cellRow < mapRows && cellRow >= 0 && unitIds[cellCol][cellRow] != this.selectedUnit && (unitTypes[cellCol][cellRow] == Byte.MAX_VALUE || !getUnit(unitIds[cellCol][cellRow]).aiControlled)) {
                            drawCellHighlight(g, cellCol, cellRow, 128);
                            if (cellRow == y) {
                                reachedUnitRow = 1;
                            }
                        }
                    }
                    if (reachedUnitRow == 0) {
                        width++;
                    } else {
                        width--;
                    }
                }
            }
            // Reset so that the second diamond also starts narrow.
            width = 0;
            reachedUnitRow = 0;
            // blinking targets inside the same diamond
            for (byte cellRow = (byte) (y - attackRange); cellRow <= (byte) (y + attackRange); cellRow++) {
                for (byte cellCol = (byte) (x - width); cellCol <= (byte) (x + width); cellCol++) {
                    if (cellCol < mapColumns && cellCol >= 0 && cellRow < mapRows && cellRow >= 0) {
                        // Targets blink, showing for 20 of every 30 frames.
                        if (showTargets && unitExists(unitIds[cellCol][cellRow]) && getUnit(unitIds[cellCol][cellRow]).aiControlled && super.tickCount % 30 < 20) {
                            drawCellHighlight(g, cellCol, cellRow, 128);
                        }
                        if (unitExists(unitIds[cellCol][cellRow]) && !getUnit(unitIds[cellCol][cellRow]).aiControlled && unitIds[cellCol][cellRow] != this.selectedUnit) {
                            if (showHealTargets && isGroundUnit(unitIds[cellCol][cellRow]) && getUnit(unitIds[cellCol][cellRow]).isDamaged()) {
                                if (super.tickCount % 30 < 20) {
                                    drawCellHighlight(g, cellCol, cellRow, 192);
                                }
                            } else if (showRepairTargets && (isVehicle(unitIds[cellCol][cellRow]) || isAircraft(unitIds[cellCol][cellRow])) && getUnit(unitIds[cellCol][cellRow]).isDamaged() && super.tickCount % 30 < 20) {
                                drawCellHighlight(g, cellCol, cellRow, 224);
                            }
                        }
                        if (cellRow == y) {
                            reachedUnitRow = 1;
                        }
                    }
                }
                if (reachedUnitRow == 0) {
                    width++;
                } else {
                    width--;
                }
            }
        }
    }

    private void scrollCameraAndDrawCursor(Graphics g) {
        // The on-screen cursor eases 8 px per frame toward its tile rather than jumping.
        if ((cursorCol * 32) - cameraX < cursorScreenX) {
            cursorScreenX -= 8;
        } else if ((cursorCol * 32) - cameraX > cursorScreenX && cursorScreenX < (cameraX + 240) - 64) {
            cursorScreenX += 8;
        }
        drawSelectedUnitMarker(g, 0, 0);
        // Scroll right once the cursor is within 64 px of the right edge and the map still has 8
        // px beyond the view. At cameraX 0 that is tile 6 (192 px), on a map at least 248 px wide.
        if ((cameraX + 240) - 64 <= cursorCol * 32 && (cameraX + 240) + 8 <= mapPixelWidth && cameraX - (cursorCol * 32) < 32) {
            cameraX += 8;
            // Moving the screen cursor against the scroll keeps it on the same map pixel.
            cursorScreenX -= 8;
            drawSelectedUnitMarker(g, -8, 0);
        } else if (cursorCol * 32 <= (cameraX + 32) && cameraX - 8 >= 0) {
            cameraX -= 8;
            cursorScreenX += 8;
            drawSelectedUnitMarker(g, 8, 0);
        }
        if ((cursorRow * 32) - cameraY < cursorScreenY) {
            cursorScreenY -= 8;
            drawSelectedUnitMarker(g, 0, 0);
        } else if ((cursorRow * 32) - cameraY > cursorScreenY) {
            cursorScreenY += 8;
            drawSelectedUnitMarker(g, 0, 0);
        }
        // The bottom margin is 76 px. At cameraY 0, scrolling starts at tile 8 (256 px), if the
        // map is at least 308 px tall.
        if (((cameraY + 320) - 96) + 20 <= cursorRow * 32 && ((cameraY + 320) + 8) - 20 <= mapPixelHeight) {
            cameraY += 8;
            cursorScreenY -= 8;
            drawSelectedUnitMarker(g, 0, -8);
        } else if (cursorRow * 32 <= (cameraY + 32) && cameraY - 8 >= 0) {
            cameraY -= 8;
            cursorScreenY += 8;
            drawSelectedUnitMarker(g, 0, 8);
        }
        // States 60, 61 and 62 preview an area instead of showing the cursor: a radius-2 diamond
        // (13 cells), the cursor cell alone, or a 5 by 2 block.
        if (super.state == 60) {
            int reachedCursorRow = 0;
            int width = 0;
            // diamond of radius 2 around the cursor
            for (byte cellRow = (byte) (cursorRow - 2); cellRow <= (byte) (cursorRow + 2); cellRow++) {
                for (byte cellCol = (byte) (cursorCol - width); cellCol <= (byte) (cursorCol + width); cellCol++) {
                    if (cellCol < mapColumns && cellCol >= 0 && cellRow < mapRows && cellRow >= 0) {
                        drawCellHighlight(g, cellCol, cellRow, 128);
                        if (cellRow == cursorRow) {
                            reachedCursorRow = 1;
                        }
                    }
                }
                if (reachedCursorRow == 0) {
                    width++;
                } else {
                    width--;
                }
            }
        } else if (super.state == 61) {
            drawCellHighlight(g, cursorCol, cursorRow, 128);
        } else if (super.state == 62) {
            for (int columnOffset = -2; columnOffset <= 2; columnOffset++) {
                drawCellHighlight(g, (byte) (cursorCol + columnOffset), cursorRow, 128);
                drawCellHighlight(g, (byte) (cursorCol + columnOffset), (byte) (cursorRow + 1), 128);
            }
        } else if (cursorVisible && !turnBannersDisabled) {
            g.setClip(cursorScreenX, cursorScreenY, 32, 32);
            g.drawImage(this.crosshairImage, cursorScreenX - (((super.tickCount % 20) / 10) * 32), cursorScreenY, 20);
        }
    }

    private void drawSelectedUnitMarker(Graphics g, int scrollStepX, int scrollStepY) {
        // scrollStepX and scrollStepY undo this frame's scroll step, so the marker is drawn where it was before
        // cameraX or cameraY changed.
        if (this.selectedUnit != -1 && unitExists(this.selectedUnit) && cursorVisible) {
            g.setClip(((getUnit(this.selectedUnit).col * 32) - cameraX) - scrollStepX, ((getUnit(this.selectedUnit).row * 32) - cameraY) - scrollStepY, 32, 32);
            // The selected-unit frames start 64 px into the cursor strip, two frames 32 px apart,
            // switching every 10 frames.
            g.drawImage(this.crosshairImage, ((((getUnit(this.selectedUnit).col * 32) - 64) - (((super.tickCount % 20) / 10) * 32)) - cameraX) - scrollStepX, ((getUnit(this.selectedUnit).row * 32) - cameraY) - scrollStepY, 20);
        }
    }

    private void drawUnitNameBox(Graphics g, byte unitType, boolean enemy) {
        super.textShadowColor = 16777215;
        g.setClip(0, 0, 240, 320);
        String name = getTypeName(unitType);
        if (enemy) {
            g.setColor(16646657);
        } else {
            g.setColor(6078729);
        }
        // The name box goes at the top unless the cursor is within 32 px of the top. In that case
        // it moves to the bottom so it does not cover the cursor.
        if (cursorScreenY > 32) {
            g.fillRect(2, 2 + lineHeight, boxSize, boxSize);
            g.setColor(0);
            g.drawRect(2, 2 + lineHeight, boxSize, boxSize);
            g.setClip(0, 0, 240, 320);
            drawText(name.toLowerCase(), 2 + boxSize + 4, lineHeight, 240, 320, 0, false, 20);
        } else {
            g.fillRect(2, (300 - lineHeight) - 13, boxSize, boxSize);
            g.setColor(0);
            g.drawRect(2, (300 - lineHeight) - 13, boxSize, boxSize);
            g.setClip(0, 0, 240, 320);
            // Anchor 36 is BOTTOM|LEFT, so this text sits above y 300 - lineHeight. The 20 used
            // above is TOP|LEFT.
            drawText(name.toLowerCase(), 2 + boxSize + 4, 300 - lineHeight, 240, 320, 0, false, 36);
        }
        super.textShadowColor = 0;
    }

  // Draws the bar at the bottom of the screen with the info on the cell under the cursor.
  private void drawStatusBar(Graphics graphics) {
         graphics.setClip(0, 0, 240, 320);
    graphics.setClip(0, 0, 240, 320);
    graphics.setColor(0);
    graphics.fillRect(0, 299, 240, 303);

    // Seven 32-pixel background tiles at x 16 to 208, each clipped to its own cell.
    for(int x = 16; x < 224; x+=32) {
        graphics.setClip(x, 300, 32, 32);
          // Picks tile 8 or 39 for the bar background from gameMode, mode and difficulty.
          if ((gameMode <= 1 && levelNumber >= 11) || (gameMode > 1 && environment == 2))
              graphics.drawImage(terrainImage, x - terrainFrameX(8), 300 - terrainFrameY(8), 20);
          else 
              graphics.drawImage(terrainImage, x - terrainFrameX(39), 300 - terrainFrameY(39), 20);
       
    }
    // Difficulty values outside 0 to 2 leave the end cap in the black set above.
    switch (environment) {
      case 0: graphics.setColor(0xF4AC52); break;
      case 1: graphics.setColor(0x766936); break;
      case 2: graphics.setColor(0xDBDBDA); break;
    }  
         graphics.setClip(0, 0, 240, 320);
    graphics.fillRect(0, 300, 16, 20);
    // In states 64 to 66 the left cap shows two outlined squares instead of the icon slice.
    if (super.state == 66 || super.state == 64 || super.state == 65) {
          graphics.setClip(0, 300, 16, 32);
      graphics.setColor(0x910B10);
      graphics.drawRect(2, 302, 8, 8);
      graphics.setColor(0x0);
      graphics.drawRect(5, 308, 8, 8);
    } else {
         graphics.setClip(0, 300, 16, 32);
       // Drawing the strip at x -61 under a clip of x 0 to 15 shows strip columns 61 to 76.
       graphics.drawImage(iconImage, -61, 300, 20);
    }
         graphics.setClip(0, 0, 240, 320);
         graphics.setColor(0x0);
         graphics.fillRect(16, 300, 1, 20);
    switch (environment) {
      case 0: graphics.setColor(0xF4AC52); break;
      case 1: graphics.setColor(0x766936); break;
      case 2: graphics.setColor(0xDBDBDA); break;
    } 
        graphics.setClip(0, 0, 240, 320);
    graphics.fillRect(224, 300, 16, 20);
        graphics.setColor(0x0);
         graphics.setClip(0, 0, 240, 320);
         graphics.fillRect(224, 300, 1, 20);
    graphics.setClip(228, 300, 10, 32);
    // Drawn at x 151 under a clip of x 228 to 237, this shows strip columns 77 to 86.
    graphics.drawImage(iconImage, 151, 300, 20);
        graphics.setFont(this.messageFont);
         graphics.setColor(0xFFFFFF);
         // Difficulty 2 has a light bar colour, so text goes black with a white shadow; otherwise
         // white with a black shadow.
         if (environment == 2) {
      graphics.setColor(0x0);
      this.textShadowColor = 0xFFFFFF;
         }
         else {
         graphics.setColor(0xFFFFFF);
      this.textShadowColor = 0x0;
         }
    // Anchor 17 is HCENTER|TOP, so the text is centred on x 120; anchor 20 used below is TOP|LEFT.
    if (super.state == 7 || super.state == 41) {
        graphics.setClip(0, 0, 240, 320);
        this.drawText(texts[20], 120, 300 + 2, 240, 320, 0, false, 17);
    } else {
        if (super.state == 2 || super.state == 64) {
          // The 127 test comes first, so unitExists and getUnit are never called with that id; cells
          // with fogCells 1 go to the else branch below instead.
          if (unitIds[cursorCol][cursorRow] != 127 && unitExists(unitIds[cursorCol][cursorRow]) && fogCells[cursorCol][cursorRow] != 1) {
          // Cell types 0x10 and 0x11 skip the three-stat readout; 0x11 gets hp plus texts[16]
          // below, and 0x10 draws nothing here.
          if (unitTypes[cursorCol][cursorRow] != 0x11 && unitTypes[cursorCol][cursorRow] != 0x10) {
             drawUnitNameBox(graphics, unitTypes[cursorCol][cursorRow], getUnit(unitIds[cursorCol][cursorRow]).aiControlled);

             graphics.setColor(16777215);
             if (environment == 2) {
               graphics.setColor(0);
               this.textShadowColor = 16777215;
             }
             else {
               graphics.setColor(16777215);
               this.textShadowColor = 0;
             }
           // three icons, each followed by its value
           int x = (240 - iconImage.getHeight() * 6) / 2;
           graphics.setClip(x, 300, iconImage.getHeight(), iconImage.getHeight());
           graphics.drawImage(iconImage, x, 300, 20);
           graphics.setClip(0, 0, 240, 320);
           // Negative hp is shown as 0.
           drawText(Integer.toString(getUnit( unitIds[cursorCol][cursorRow]).hp < 0 ? 0 : getUnit( unitIds[cursorCol][cursorRow]).hp),x +iconImage.getHeight(), 302, 240, 320, 0, true, 20);
           x += iconImage.getHeight() * 2;
           graphics.setClip(x, 300, iconImage.getHeight(), iconImage.getHeight());
           // Shifting the strip left by one icon height shows its second frame in the clip; the
           // next block shifts by two for the third.
           graphics.drawImage(iconImage, x - iconImage.getHeight(), 300, 20);
           graphics.setClip(0, 0, 240, 320);
           drawText(Integer.toString(getUnit( unitIds[cursorCol][cursorRow]).attackVsUnits),x +iconImage.getHeight(), 302, 240, 320, 0, true, 20);
           x += iconImage.getHeight() * 2;
           graphics.setClip(x, 300, iconImage.getHeight(), iconImage.getHeight());
           graphics.drawImage(iconImage, x - iconImage.getHeight()*2, 300, 20);
           graphics.setClip(0, 0, 240, 320);
           drawText(Integer.toString(getUnit( unitIds[cursorCol][cursorRow]).attackVsOthers), x+iconImage.getHeight(), 302, 240, 320, 0, true, 20);
          } else {
           if (unitTypes[cursorCol][cursorRow] == 0x11 && fogCells[cursorCol][cursorRow] != 1) {
             drawUnitNameBox(graphics, unitTypes[cursorCol][cursorRow], getUnit(unitIds[cursorCol][cursorRow]).aiControlled);

             graphics.setColor(16777215);
             if (environment == 2) {
               graphics.setColor(0);
               this.textShadowColor = 16777215;
             }
             else {
               graphics.setColor(16777215);
               this.textShadowColor = 0;
             }
           int x = (240 - iconImage.getHeight() * 6) / 2;
           graphics.setClip(x, 300, iconImage.getHeight(), iconImage.getHeight());
           graphics.drawImage(iconImage, x, 300, 20);
           graphics.setClip(0, 0, 240, 320);
           drawText(Integer.toString(getUnit( unitIds[cursorCol][cursorRow]).hp),x +iconImage.getHeight(), 302, 240, 320, 0, true, 20);
           // Only one icon step here, so texts[16] follows the hp value with a 2-pixel gap.
           x += iconImage.getHeight();
           graphics.setClip(0, 0, 240, 320);
           drawText(texts[16],x+iconImage.getHeight()+2, 302, 240, 320, 0, true, 20);
          }
          } 
        } else {
          if (fogCells[cursorCol][cursorRow] != 1) drawTileLabel(graphics);
          else {
            graphics.setClip(0, 0, 240, 320);
            this.drawText(texts[150], 120, 302, 240, 320, 0, true, 17);
          }
        }
       }
       // Runs only outside states 7 and 41.
       this.textShadowColor = 0;
   }

  }

  // Shows the name of the terrain under the cursor.
  private void drawTileLabel(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
    // Tile types matching none of these ranges draw no label.
    if (inRange((int)tileTypes[cursorCol][cursorRow], 61, 63)) this.drawText(texts[2], 120, 302, 240, 320, 0, true, 17);
    else if (inRange((int)tileTypes[cursorCol][cursorRow], 56, 59)) this.drawText(texts[3], 120, 302, 240, 320, 0, true, 17);
    else if (inRange((int)tileTypes[cursorCol][cursorRow], 60, 60)) {
          // The text for this tile type depends on environment; a value outside 0 to 2 draws
          // nothing.
          switch (environment) {
            case 0: this.drawText(texts[15], 120, 302, 240, 320, 0, true, 17); break;
            case 1: this.drawText(texts[138], 120, 302, 240, 320, 0, true, 17); break;
            case 2: this.drawText(texts[17], 120, 302, 240, 320, 0, true, 17); break;
          }
    }
    else if (inRange((int)tileTypes[cursorCol][cursorRow], 48, 49)) this.drawText(texts[4], 120, 302, 240, 320, 0, true, 17);
    else if (inRange((int)tileTypes[cursorCol][cursorRow], 42, 47)) this.drawText(texts[5], 120, 302, 240, 320, 0, true, 17);
    else if (inRange((int)tileTypes[cursorCol][cursorRow], 53, 53)) this.drawText(texts[6], 120, 302, 240, 320, 0, true, 17);
    else if (inRange((int)tileTypes[cursorCol][cursorRow], 50, 51)) this.drawText(texts[7], 120, 302, 240, 320, 0, true, 17);
    else if (inRange((int)tileTypes[cursorCol][cursorRow], 13, 23)) this.drawText(texts[8], 120, 302, 240, 320, 0, true, 17);
    else if (inRange((int)tileTypes[cursorCol][cursorRow], 0, 0)) this.drawText(texts[11], 120, 302, 240, 320, 0, true, 17);
    else if (inRange((int)tileTypes[cursorCol][cursorRow], 1, 1)) this.drawText(texts[46], 120, 302, 240, 320, 0, true, 17);
    else if (inRange((int)tileTypes[cursorCol][cursorRow], 2, 3))
          switch (environment) {
            case 0: this.drawText(texts[11], 120, 302, 240, 320, 0, true, 17); break;
            case 1: this.drawText(texts[61], 120, 302, 240, 320, 0, true, 17); break;
            case 2: this.drawText(texts[18], 120, 302, 240, 320, 0, true, 17); break;
          }
    else if (inRange((int)tileTypes[cursorCol][cursorRow], 6, 6))
          switch (environment) {
            case 0: this.drawText(texts[11], 120, 302, 240, 320, 0, true, 17); break;
            case 1: this.drawText(texts[140], 120, 302, 240, 320, 0, true, 17); break;
            case 2: this.drawText(texts[140], 120, 302, 240, 320, 0, true, 17); break;
          }
    else if (inRange((int)tileTypes[cursorCol][cursorRow], 11, 11))
          switch (environment) {
            case 0: this.drawText(texts[11], 120, 302, 240, 320, 0, true, 17); break;
            case 1: this.drawText(texts[139], 120, 302, 240, 320, 0, true, 17); break;
            case 2: this.drawText(texts[172], 120, 302, 240, 320, 0, true, 17); break;
          }
    else if (inRange((int)tileTypes[cursorCol][cursorRow], 4, 5)) this.drawText(texts[11], 120, 302, 240, 320, 0, true, 17);
    else if (inRange((int)tileTypes[cursorCol][cursorRow], 7, 10)) this.drawText(texts[11], 120, 302, 240, 320, 0, true, 17);
    else if (inRange((int)tileTypes[cursorCol][cursorRow], 12, 12)) this.drawText(texts[11], 120, 302, 240, 320, 0, true, 17);
    else if (inRange((int)tileTypes[cursorCol][cursorRow], 40, 41)) this.drawText(texts[9], 120, 302, 240, 320, 0, true, 17);
    else if (inRange((int)tileTypes[cursorCol][cursorRow], 24, 39)) this.drawText(texts[10], 120, 302, 240, 320, 0, true, 17);
    else if (inRange((int)tileTypes[cursorCol][cursorRow], 52, 52)) this.drawText(texts[12], 120, 302, 240, 320, 0, true, 17);
    else if (inRange((int)tileTypes[cursorCol][cursorRow], 54, 54))
          switch (environment) {
            case 0: this.drawText(texts[14], 120, 302, 240, 320, 0, true, 17); break;
            case 1: this.drawText(texts[103], 120, 302, 240, 320, 0, true, 17); break;
            case 2: this.drawText(texts[30], 120, 302, 240, 320, 0, true, 17); break;
          }
    else if (inRange((int)tileTypes[cursorCol][cursorRow], 55, 55))
          switch (environment) {
            case 0: this.drawText(texts[13], 120, 302, 240, 320, 0, true, 17); break;
            case 1: this.drawText(texts[137], 120, 302, 240, 320, 0, true, 17); break;
            case 2: this.drawText(texts[30], 120, 302, 240, 320, 0, true, 17); break;
          }
  }
    private boolean playerHasUnits() {
        return countPlayerUnits() > 0;
    }

    private boolean enemyHasUnits() {
        return countEnemyUnits() > 0;
    }

    private void startEffect() {
        resetAnimationCounters();
    }

    private void update() {
        updateState();
        dispatchState();
    }

    private void processPendingEvent() {
        pendingEvent = null;
    }


}
