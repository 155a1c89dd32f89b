import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
    private static byte terrainBoard[][] = null;
    private static byte tileBoard2[][] = null;
    private static byte unitBoard2[][] = null;
    private static byte highlightBoard2[][] = null;
    private static short distanceMap[] = null;
    private static boolean visitedMap[] = null;
    private static short searchQueue[] = null;
    private static byte sx = 0;
    private static byte sy = 0;
    private static byte gameMode = 0;
    private static byte playerTeam = 1;
    private static byte shutdownPhase = 1;
    private static byte countdownLeft[] = {
            0, 0, 0, 0, 0, 0, 0, 0
    };
    private static int shutdownElapsed = 0;
    private static byte networkGame = 0;
    private static short shutdownOffset = 45;
    private static short shutdownAnim = 45;
    private static byte campaignLevel = 1;
    private static byte currentTurn = 0;
    private ByteList pendingCommandsA = null;
    private boolean gameplayFlag = false;
    private Unit logicUnits[] = null;
    private boolean saveFileExists = false;
    private byte selectedUnit = -1;
    private boolean pendingOrderFlag = false;
    private static boolean achievementWon = false;
    private static boolean limitMode = false;
    private static boolean initialized = true;
    private ByteList map = null;
    private ByteList availableMaps = null;
    private ByteList pendingCommandsB = null;
    private static byte bufferPhase = 0;
    private static int sxStart = 0;
    private static int pEx = 0;
    private static byte pfx = 0;
    private static byte pfy = 0;
    private static byte animFrame2 = 0;
    private static byte raceType = 1;
    private static boolean twoButtonMode = true;
    private static byte difficulty = 0;
    private static byte commandRepeatCount = 0;
    private static String localizedStrings[] = null;
    private static SoundPlayer sound = null;
    private Image unitSprite2 = null;
    private Image tileSprite = null;
    private Image digitSprite = null;
    public static ByteList menuMapPieces = null;
    public static ByteList actionMapPieces = null;
    public static int pManipItem = 0;
    private static boolean pManip = false;
    private static int pN = 0;

    // Places count random pieces on the player's half, then mirrors them on the other half
    private void placeRandomUnits(int count) {
        random = new Random(System.currentTimeMillis());
        int placed = 1;
        short nextId = 1;
        short piece7Count = 0;
        short piece10Count = 0;
        ByteList placedPieces = new ByteList(count);
        // This sweep repeats until count pieces are placed, with each free cell taking a piece
        // about 2 times in 50. It only uses rows 0 to sy/2-3 with terrain 0..39, so those rows
        // must hold at least count such cells. For size 10 that is rows 0..2.
        do {
            for (int x = 0; x < sx; x++) {
                for (int y = 0; y < sy / 2 - 2; y++) {
                    byte piece = (byte) (nextRandom(30) + 1);
                    // 127 marks an empty cell
                    if (nextRandom(50) < 2 && placed <= count && tileBoard2[x][y] == 127 && !isEnemyPiece(piece)
                            && inRange(terrainBoard[x][y], 0, 39)
                            && (piece7Count < 1 && piece10Count < 1 || piece != 7 && piece != 10)) {
                        if (piece == 7) {
                            piece7Count++;
                        }
                        if (piece == 10) {
                            piece10Count++;
                        }
                        tileBoard2[x][y] = piece;
                        unitBoard2[x][y] = (byte) nextId++;
                        placedPieces.add(piece);
                        placed++;
                    }
                }
            }
        } while (placed <= count);

        // The opposing side gets the same pieces, each as the following piece id
        int mirrored = 0;
        do {
            for (int x = 0; x < sx; x++) {
                // These rows mirror the player's rows with the same gap: for size 10 they are rows
                // 7..9, leaving rows 3..6 empty.
                for (int y = sy / 2 + 2; y < sy; y++) {
                    if (tileBoard2[x][y] == 127 && mirrored < placedPieces.size && inRange(terrainBoard[x][y], 0, 39)
                            && nextRandom(50) < 2) {
                        tileBoard2[x][y] = (byte) (placedPieces.get(mirrored) + 1);
                        // nextId keeps counting from the player side, so ids stay unique across
                        // both halves, 1..2*count.
                        unitBoard2[x][y] = (byte) nextId++;
                        mirrored++;
                    }
                }
            }
        } while (mirrored < placedPieces.size);

        logicUnits = new Unit[countPieces()];
        short unitIndex = 0;
        for (byte x = 0; x < sx; x = (byte) (x + 1)) {
            for (byte y = 0; y < sy; y = (byte) (y + 1)) {
                // 127 is an empty cell and 17 gets no Unit. Units are created column by column,
                // with x outer.
                if (tileBoard2[x][y] != 127 && tileBoard2[x][y] != 17) {
                    logicUnits[unitIndex++] = Unit.create(tileBoard2[x][y], unitBoard2[x][y], x, y);
                }
            }
        }
    }

    // Places random pieces on both halves, each side limited by its own maximum
    private void placeSkirmishUnits(byte count) {
        int placed = 1;
        short nextId = 1;
        short piece7Count = 0;
        short piece10Count = 0;
        byte limit = count;
        ByteList placedPieces = new ByteList(limit);
        // Each side is capped separately, by shutdownAnim here and shutdownOffset for the other
        // side. Both start at 45, so with the default values the 5, 10 or 15 requested are not
        // reduced.
        if (count > shutdownAnim) {
            limit = (byte) shutdownAnim;
        }
        do {
            for (int x = 0; x < sx; x++) {
                for (int y = 0; y < sy / 2 - 2; y++) {
                    byte piece = (byte) (nextRandom(31) + 1);
                    if (nextRandom(50) < 2 && placed <= limit && tileBoard2[x][y] == 127 && !isEnemyPiece(piece)
                            && inRange(terrainBoard[x][y], 0, 39)
                            && (piece7Count < 1 && piece10Count < 1 || piece != 7 && piece != 10)) {
                        if (piece == 7) {
                            piece7Count++;
                        }
                        if (piece == 10) {
                            piece10Count++;
                        }
                        tileBoard2[x][y] = piece;
                        unitBoard2[x][y] = (byte) nextId++;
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
        if (count > shutdownOffset) {
            enemyLimit = (byte) shutdownOffset;
        }
        do {
            for (int x = 0; x < sx; x++) {
                for (int y = sy / 2 + 2; y < sy; y++) {
                    byte piece = (byte) (nextRandom(31) + 1);
                    if (nextRandom(50) < 2 && enemyPlaced <= enemyLimit && tileBoard2[x][y] == 127 && isEnemyUnit(piece)
                            && piece != 17 && inRange(terrainBoard[x][y], 0, 39)
                            && (piece8Count < 1 && piece11Count < 1 || piece != 8 && piece != 11)) {
                        if (piece == 8) {
                            piece8Count++;
                        }
                        if (piece == 11) {
                            piece11Count++;
                        }
                        tileBoard2[x][y] = piece;
                        unitBoard2[x][y] = (byte) nextId++;
                        placedPieces.add(piece);
                        enemyPlaced++;
                    }
                }
            }
        } while (enemyPlaced <= enemyLimit);

        logicUnits = new Unit[countPieces()];
        short unitIndex = 0;
        for (byte x = 0; x < sx; x = (byte) (x + 1)) {
            for (byte y = 0; y < sy; y = (byte) (y + 1)) {
                if (tileBoard2[x][y] != 127 && tileBoard2[x][y] != 17) {
                    logicUnits[unitIndex++] = Unit.create(tileBoard2[x][y], unitBoard2[x][y], x, y);
                }
            }
        }
    }

    private void startQuickBattle() {
        random = new Random(System.currentTimeMillis());
        difficulty = (byte) nextRandom(3);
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
        raceType = -1;
        // raceType is set before the map is built. Pieces are placed afterwards because placement
        // needs the boards allocated and filled with 127.
        generateMap((byte) mapSize, (byte) 0);
        placeRandomUnits(unitCount);
        gameplayFlag = false;
        setupPlayers();
        setupView();
        updateBoard((byte) 2);
        if (initialized) {
            sound.play();
        }
        state = 2;
    }

    private void clearLevelData() {
        // Drops level references so their memory can be reclaimed before the next level is built.
        pendingCommandsA = null;
        map = null;
        availableMaps = null;
        unitSprite2 = null;
        terrainBoard = null;
        tileBoard2 = null;
        unitBoard2 = null;
        distanceMap = null;
        searchQueue = null;
        visitedMap = null;
        pendingCommandsB = null;
        menuMapPieces = null;
        actionMapPieces = null;
    }

    private void startSkirmishBattle() {
        clearLevelData();
        random = new Random(System.currentTimeMillis());
        difficulty = (byte) nextRandom(3);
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
        raceType = -4;
        // shutdownElapsed is saved around map generation and placement, so the battle keeps the
        // value it had before.
        int savedElapsed = shutdownElapsed;
        generateMap((byte) mapSize, (byte) 0);
        placeSkirmishUnits((byte) unitCount);
        shutdownElapsed = savedElapsed;
        gameplayFlag = false;
        setupPlayers();
        setupView();
        updateBoard((byte) 2);
        if (initialized && sound != null) {
            sound.play();
        }
        state = 2;
    }

    // Builds a random square map of the given size
    private void generateMap(byte size, byte option) {
        try {
            // Old level data is released before the new boards are allocated.
            resetState();
            clearLevelData();
            commandRepeatCount = option;
            applySettings();
            terrainBoard = new byte[size][size];
            tileBoard2 = new byte[size][size];
            unitBoard2 = new byte[size][size];
            sx = size;
            sy = size;
            // These flat arrays hold one entry per cell: 400 for a 20x20 board.
            distanceMap = new short[size * size];
            searchQueue = new short[size * size];
            visitedMap = new boolean[size * size];
            highlightBoard2 = new byte[size][size];
            for (byte x = 0; x < sx; x = (byte) (x + 1)) {
                for (byte y = 0; y < sy; y = (byte) (y + 1)) {
                    highlightBoard2[x][y] = 0;
                }
            }
            localizedStrings = new String[] {texts[142]};
            // 32 per cell, so a 15-cell board gives 480.
            sxStart = sx * 32;
            pEx = sy * 32;
            pendingCommandsA = new ByteList(1);
            pendingCommandsA.add((byte) 28);
            pendingCommandsA.add((byte) 14);
            pendingCommandsA.add((byte) 127);
            pendingCommandsA.add((byte) 10);
            map = new ByteList(1);
            availableMaps = new ByteList(1);
            pendingCommandsB = new ByteList(1);
            achievementWon = false;
            if (difficulty != 0 && nextRandom(100) <= 50) {
                pendingCommandsA.add((byte) 14);
                pendingCommandsA.add((byte) nextRandom(10));
                pendingCommandsA.add((byte) 37);
                pendingCommandsA.add((byte) (nextRandom(100) + 20));
                pendingCommandsA.add((byte) 1);
            }
            for (int x = 0; x < sx; x++) {
                for (int y = 0; y < sy; y++) {
                    byte terrain = (byte) nextRandom(63);
                    // Only these ranges are written. Every other roll leaves the cell at 0 from
                    // allocation.
                    if (inRange(terrain, 4, 6) || inRange(terrain, 50, 52) || inRange(terrain, 56, 63)) {
                        terrainBoard[x][y] = terrain;
                    }
                }
            }
            // Up to five 2x2 blocks of tiles 7..10
            for (int k = 0; k < 5; k++) {
                int x = nextRandom(sx);
                int y = nextRandom(sy);
                // Each bounds test comes before the index that needs it, so a block is only placed
                // where all four cells exist and none holds terrain 40..47. Reordering the tests
                // would index past the board edge.
                if (!inRange(terrainBoard[x][y], 40, 47) && x + 1 < sx && !inRange(terrainBoard[x + 1][y], 40, 47)
                        && y + 1 < sy && !inRange(terrainBoard[x][y + 1], 40, 47) && x + 1 < sx && y + 1 < sy
                        && !inRange(terrainBoard[x + 1][y + 1], 40, 47)) {
                    terrainBoard[x][y] = 7;
                    terrainBoard[x + 1][y] = 8;
                    terrainBoard[x][y + 1] = 9;
                    terrainBoard[x + 1][y + 1] = 10;
                }
            }
            if (nextRandom(10) < 5) {
                // A line across the middle with one crossing on each half
                int lineY = sy / 2 + nextRandom(2) - 1;
                for (int x = 0; x < sx; x++) {
                    // This runs after the 2x2 blocks, so the line overwrites any block cells it
                    // crosses.
                    terrainBoard[x][lineY] = 44;
                }
                // The crossings are split by half. For size 10, sx/2-2 is 3: the first lies left
                // of column 3 and the second is offset by 7.
                byte firstCrossing = (byte) nextRandom(sx / 2 - 2);
                terrainBoard[firstCrossing][lineY] = 40;
                terrainBoard[firstCrossing][lineY - 1] = 0;
                terrainBoard[firstCrossing][lineY + 1] = 0;
                byte secondCrossing = (byte) (nextRandom(sx / 2 - 2) + sx / 2 + 2);
                terrainBoard[secondCrossing][lineY] = 40;
                terrainBoard[secondCrossing][lineY - 1] = 0;
                terrainBoard[secondCrossing][lineY + 1] = 0;
            } else if (difficulty == 2 && nextRandom(10) < 5) {
                if (nextRandom(10) <= 5) {
                    int column = nextRandom(sy) - 1;
                    for (int x = 0; x < sx; x++) {
                        terrainBoard[x][column] = 2;
                    }
                } else {
                    int row = nextRandom(sx) - 1;
                    for (int y = 0; y < sy; y++) {
                        terrainBoard[row][y] = 3;
                    }
                }
            }
            // Placement only fills cells still holding 127, so this reset must stay after terrain
            // generation and before any placement call.
            for (int x = 0; x < sx; x++) {
                for (int y = 0; y < sy; y++) {
                    tileBoard2[x][y] = 127;
                    unitBoard2[x][y] = 127;
                }
            }
            updateBoard((byte) 2);
            finishMapSetup();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private void endTurn() {
        // Turns do not advance while saveFileExists is set.
        if (!saveFileExists) {
            currentTurn++;
            // With raceType 2, the counter only advances when twoButtonMode is set on entry.
            if (raceType == 2 && !twoButtonMode) {
                currentTurn--;
            }
            selectedUnit = -1;
            pendingOrderFlag = false;
            pManip = false;
            for (byte k = 0; k < logicUnits.length; k = (byte) (k + 1)) {
                if (logicUnits[k] != null) {
                    logicUnits[k].reset();
                    logicUnits[k].setActed(false);
                }
            }
            if (raceType == 2) {
                onNetworkTurnEnd();
            }
            updateBoard((byte) 1);
            // Records the frame at which the turn ended.
            pN = frameCount;
            // Types up to 1 always return to the same side. Other types alternate sides by
            // toggling twoButtonMode.
            if (raceType <= 1) {
                twoButtonMode = false;
                if (!limitMode) {
                    state = 32;
                } else {
                    state = 2;
                }
            } else {
                twoButtonMode = !twoButtonMode;
                state = 2;
            }
        }
    }

    private boolean loadLevelScript(byte level) {
        // Only these types read a script. Every other type returns true without loading anything.
        if (raceType == 1 || raceType == -3 || raceType == -2) {
            try {
                String path = new StringBuffer().append("/campaign/level").append(level).append(".scr").toString();
                switch (raceType) {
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
                // Each step adds 10 to pManipItem, so a full load adds 30.
                advanceLoadProgress();
                InputStream in = Runtime.getRuntime().getClass().getResourceAsStream(path);
                pendingCommandsA = new ByteList();
                // Each loaded script starts with 25, followed by the resource bytes.
                pendingCommandsA.add((byte) 25);
                advanceLoadProgress();
                byte value;
                while ((value = (byte) in.read()) != -1) {
                    pendingCommandsA.add(value);
                }
                advanceLoadProgress();
                in.close();
            } catch (IOException ex) {
                // A read failure returns false, and the script read so far stays in
                // pendingCommandsA.
                return false;
            }
        }
        return true;
    }

    private void selectTile(byte x, byte y) {
        // Picking a tile clears any selected unit and pending order.
        selectedUnit = -1;
        pendingOrderFlag = false;
        state = 33;
        pfx = x;
        pfy = y;
    }

    public final void run() {
        System.gc();
        while (true) {
            frameCount++;
            try {
                long start = System.currentTimeMillis();
                update();
                if (pendingEvent != null) {
                    processPendingEvent();
                }
                repaint();
                serviceRepaints();
                long elapsed;
                // Sleeps for the rest of the frame: with frameDelay 50 and a 20 ms frame it sleeps
                // 30 ms. Slower frames do not sleep.
                if ((elapsed = System.currentTimeMillis() - start) < frameDelay) {
                    try {
                        Thread.sleep(frameDelay - elapsed);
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
                    tileSprite = Image.createImage("/sys/samD600/logo_mw.png");
                    break;
                case 1:
                    digitSprite = Image.createImage("/sys/samD600/logo_jtf.png");
                    break;
                case 2:
                    // Swaps both logos for defaultImage so the logo images can be reclaimed.
                    tileSprite = defaultImage;
                    digitSprite = defaultImage;
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {}
        System.gc();
    }

    private static void advanceLoadProgress() {
        pManipItem += 10;
    }
}
