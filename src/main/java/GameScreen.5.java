// Command dispatch that runs queued opcodes against the board and units.
public final class GameScreen extends BaseCanvas implements Runnable {

    private static byte[][] mapTiles = null;
    private static byte[][] mapFlags = null;

    private static int queuePos = 0;

    private static byte mapWidth2 = 0;
    private static byte mapHeight2 = 0;

    private static byte mode = 0;

    private static byte playerSide = 1;
    private static byte phase      = 1;

    private static byte[] counters = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };

    private static byte facing   = 0;
    private static short frameDelay = 45;

    private static boolean paused  = false;

    private static byte scriptOption = 1;

    private static byte cursorIndex = 0;

    private static byte animStep = 0;

    private ByteList commandQueue = null;

    private static byte charWidth = 0;
    private static boolean dialogOpen = false;

    private static byte blinkCounter = 0;

    private ByteList board      = null;
    private ByteList frameTimes = null;
    private ByteList auxQueue   = null;

    public static int cameraX = 0;
    public static int cameraY = 0;

    private static byte screenState = 0;
    private static byte cursorCol = 0;
    private static byte cursorRow = 0;
    private static int barX = 0;
    private static int anchorY = 0;
    private static int attackerType = 0;

    private static byte animFrame2  = 0;
    private static int animTicks  = 0;
    private static int animFrame = 0;
    private static byte savedCol = 0;
    private static byte savedRow = 0;
    private static boolean canMove    = true;
    private static byte gameMode   = 1;
    private static short bestX      = 0;
    private static boolean playerTurn = true;

    private static int timeLimit  = 500000;

    private static boolean attacking     = false;
    private static boolean needsRedraw   = true;

    private static String currentLabel = null;
    private static String[] labels = null;

    private static byte scrollOffset = 0;

    private static int attackIndex = 0;

    public static int savedOffsetX  = 0;
    public static int savedOffsetY  = 0;
    private static int buildingCount   = 0;

    private static int dropTarget  = 0;

    private static int animLoops   = 0;

    /**
     * Each table covers column offsets -2..2. In evenOffsets the row offsets alternate 1,0,1,0,1,
     * and in downJumpOffsets they alternate 0,1,0,1,0.
     */
    private static byte[][] evenOffsets      = {{-2, 1}, {-1, 0}, {0, 1}, {1, 0}, {2, 1}};
    private static byte[][] downJumpOffsets  = {{-2, 0}, {-1, 1}, {0, 0}, {1, 1}, {2, 0}};

    // Runs one queued opcode; entries consumed from the command queue are removed and queuePos is resynced.
    private void processCommand(byte kind, byte opcode, byte unit, byte from, byte index, byte value, byte col, byte row, byte limit, byte attacker, byte target) {
        // Each consuming branch removes its own entry with remove(queuePos - n, n), so queuePos
        // must point just past that entry and n must equal its byte length. Setting queuePos to
        // the queue size afterwards puts the read position at the end.
        switch (opcode) {
        case 1:
            switch (kind) {
            case 0:
                // Queues two 6-byte opcode-14 entries stamped with animStep + 1. The first moves a
                // unit found at (index, value) to (col, row), and the second goes the opposite
                // way. Nothing is queued while animStep is 0 or 1.
                if (animStep > 1) {
                    if (hasPiece(unit) && isUnitAt(unit, index, value) && !getUnit(unit).busy) {
                        commandQueue.add((byte) 14);
                        commandQueue.add((byte) (animStep + 1));
                        commandQueue.add((byte) 0);
                        commandQueue.add(unit);
                        commandQueue.add(col);
                        commandQueue.add(row);
                    }
                    if (hasPiece(unit) && isUnitAt(unit, col, row) && !getUnit(unit).busy) {
                        commandQueue.add((byte) 14);
                        commandQueue.add((byte) (animStep + 1));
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
            switch (kind) {
            case 2:
                frameTimes.add(unit);
                break;
            }
            break;

        case 4:
            switch (kind) {
            case 0:
                if (limit <= animStep && playerTurn) {
                    // Label numbers in the entry start at 1, so index must be in 1..labels.length.
                    // An index of 0 would read labels[-1] and throw.
                    currentLabel = labels[index - 1];
                    buildingCount = value;
                    super.state = 4;
                    scrollOffset = 0;
                    commandQueue.remove(queuePos - 4, 4);
                    queuePos -= 4;
                    queuePos = commandQueue.size;
                }
                break;
            }
            break;
        case 5:
            switch (kind) {
            case 0:
                // A unit that passes isFlagOpcode may act only while playerTurn is false, and any
                // other unit only while it is true.
                if (limit <= animStep && canEnterForType(unit, col, row) && (isFlagOpcode(unit) && !playerTurn || !isFlagOpcode(unit) && playerTurn)) {
                    savedCol = col;
                    savedRow = row;
                    // The animation starts one 32-pixel tile before x = 0.
                    animTicks = -32;
                    canMove = false;
                    needsRedraw = false;
                    BaseCanvas.side = unit;
                    attackerType = attacker;
                    super.state = 36;
                    // Opcode 5 entries are 6 bytes long.
                    commandQueue.remove(queuePos - 6, 6);
                    queuePos -= 6;
                    queuePos = commandQueue.size;
                }
                break;
            }
            break;


        case 6:
            switch (kind) {
            case 2:
                board.add(unit);
                break;
            }
            break;
        case 7:
            switch (kind) {
            case 0:
                // If either piece is gone, the 3-byte entry is dropped. Stepping queuePos back by
                // 3 makes the next entry be read from the same position.
                if (!hasPiece(from) || !hasPiece(unit)) {
                    commandQueue.remove(queuePos - 3, 3);
                    queuePos -= 3;
                } else {
                    // The entry stays queued until the target is not exhausted, no attack is
                    // running and the view has reached the source unit.
                    if (!hasPiece(from) || getUnit(unit).exhausted || attacking) {
                        queuePos = commandQueue.size;
                        break;
                    }
                    setTarget(getUnit(from).col, getUnit(from).row);
                    // The view counts as arrived when its position equals the cursor tile times 32
                    // pixels. For example, cursorCol 3 must give barX + cameraX = 96.
                    if (barX + cameraX != cursorCol * 32 || anchorY + cameraY != cursorRow * 32) {
                        queuePos = commandQueue.size;
                        break;
                    }
                    commandQueue.remove(queuePos - 3, 3);
                    queuePos = commandQueue.size;
                    attack(unit, from);
                }
                break;
            }
            break;
        case 24:
            switch (kind) {
            case 2:
                if (hasPiece(unit)) {
                    // Only a col value of exactly 1 activates the unit. Any other value
                    // deactivates it.
                    getUnit(unit).active = col == 1;
                }
                // The entry is removed even when the unit no longer exists, so a stale opcode 24
                // cannot stay in the queue.
                commandQueue.remove(queuePos - 3, 3);
                queuePos -= 3;
                break;
            }
            break;
        case 25:
            switch (kind) {
            case 0:
                // This entry waits in the queue until state 2. The menu selection at that moment
                // becomes dropTarget.
                if (super.state == 2) {
                    commandQueue.remove(queuePos - 1, 1);
                    dropTarget = super.menuIndex;
                    super.state = 28;
                    queuePos = commandQueue.size;
                }
                break;
            }
            break;
        case 29:
            switch (kind) {
            case 2:
                if (unit == 0) {
                    mapFlags = new byte[mapWidth2][mapHeight2];
                    // With unit 0 every tile flag is cleared, and with any other value every flag
                    // is set to 1. Both paths replace the whole array using the current map size.
                    for (byte x = 0; x < mapWidth2; x = (byte) (x + 1)) {
                        for (byte y = 0; y < mapHeight2; y = (byte) (y + 1)) {
                            mapFlags[x][y] = 0;
                        }
                    }
                } else {
                    mapFlags = new byte[mapWidth2][mapHeight2];
                    for (byte x = 0; x < mapWidth2; x = (byte) (x + 1)) {
                        for (byte y = 0; y < mapHeight2; y = (byte) (y + 1)) {
                            mapFlags[x][y] = 1;
                        }
                    }
                }
                break;
            }
            break;
        case 30:
            switch (kind) {
            case 0:
                if (!hasPiece(from) || !hasPiece(unit)) {
                    commandQueue.remove(queuePos - 3, 3);
                    queuePos -= 3;
                } else {
                    // This branch follows the same rule as opcode 7 but ends in applyAttackBonus.
                    if (!hasPiece(from) || getUnit(unit).exhausted || attacking) {
                        queuePos = commandQueue.size;
                        break;
                    }
                    setTarget(getUnit(from).col, getUnit(from).row);
                    if (barX + cameraX != cursorCol * 32 || anchorY + cameraY != cursorRow * 32) {
                        queuePos = commandQueue.size;
                        break;
                    }
                    commandQueue.remove(queuePos - 3, 3);
                    queuePos = commandQueue.size;
                    applyAttackBonus(unit, from);
                }
                break;
            }
            break;
        case 31:
            switch (kind) {
            case 0:
                if (!hasPiece(from) || !hasPiece(unit)) {
                    commandQueue.remove(queuePos - 3, 3);
                    queuePos -= 3;
                } else {
                    // This branch follows the same rule as opcode 7 but ends in applyRangedBonus.
                    if (!hasPiece(from) || getUnit(unit).exhausted || attacking) {
                        queuePos = commandQueue.size;
                        break;
                    }
                    setTarget(getUnit(from).col, getUnit(from).row);
                    if (barX + cameraX != cursorCol * 32 || anchorY + cameraY != cursorRow * 32) {
                        queuePos = commandQueue.size;
                        break;
                    }
                    commandQueue.remove(queuePos - 3, 3);
                    queuePos = commandQueue.size;
                    applyRangedBonus(unit, from);
                }
                break;
            }
            break;
        case 35:
            switch (kind) {
            case 2:
                auxQueue.add(unit);
                break;
            }
            break;
        case 36:
            switch (kind) {
            case 0:
                // The turn goes back to the player only from state 2 and only when gameMode is 0
                // or 1.
                if (super.state == 2 && gameMode <= 1) {
                    commandQueue.remove(queuePos - 1, 1);
                    queuePos = commandQueue.size;
                    playerTurn = true;
                }
                break;
            }
            break;
        case 33:
            switch (kind) {
            case 0:
                resetPathState();
                setTarget(col, row);
                // Nothing changes until the view reaches (col, row), so a retried entry repeats
                // resetPathState and setTarget.
                if (barX + cameraX != cursorCol * 32 || anchorY + cameraY != cursorRow * 32) {
                    queuePos = commandQueue.size;
                    break;
                }
                // facing is 1 only when cursorIndex is 0.
                facing = (byte) (cursorIndex == 0 ? 1 : 0);
                commandQueue.remove(queuePos - 3, 3);
                savedOffsetX = cameraX;
                savedOffsetY = cameraY;
                animTicks = cursorCol * 32;
                // On side 0 the sweep starts at the top. Otherwise it starts one row past the
                // bottom; a map 8 rows high gives 256.
                animFrame = BaseCanvas.side == 0 ? 0 : mapHeight2 * 32;
                needsRedraw = false;
                savedCol = cursorCol;
                savedRow = cursorRow;
                super.state = 38;
                queuePos = commandQueue.size;
                break;
            }
            break;
        case 34:
            switch (kind) {
            case 0:
                resetPathState();
                setTarget(col, row);
                if (barX + cameraX != cursorCol * 32 || anchorY + cameraY != cursorRow * 32) {
                    queuePos = commandQueue.size;
                    break;
                }
                facing = (byte) (cursorIndex == 0 ? 1 : 0);
                BaseCanvas.side = index;
                savedOffsetX = cameraX;
                savedOffsetY = cameraY;
                byte[][] offsets;
                switch (unit) {
                case 0:
                    offsets = evenOffsets;
                    // Both offset tables hold five pairs, so animLoops becomes 4. Any other unit
                    // value leaves animLoops as it was.
                    animLoops = offsets.length - 1;
                    break;
                case 1:
                    offsets = downJumpOffsets;
                    animLoops = offsets.length - 1;
                    break;
                default:
                    break;
                }
                // On side 0 the sweep starts one tile left of the map. Otherwise it starts at the
                // right edge; a map 10 wide gives 320.
                animTicks = BaseCanvas.side == 0 ? -32 : mapWidth2 * 32;
                needsRedraw = false;
                savedCol = cursorCol;
                savedRow = cursorRow;
                super.state = 37;
                // Opcode 34 entries are 5 bytes long, while opcode 33 entries are 3.
                commandQueue.remove(queuePos - 5, 5);
                queuePos = commandQueue.size;
                break;
            }
            break;
        case 32:
            switch (kind) {
            case 0:
                resetPathState();
                savedOffsetX = cameraX;
                savedOffsetY = cameraY;
                commandQueue.remove(queuePos - 1, 1);
                // The camera offset is saved before entering state 30.
                super.state = 30;
                queuePos = commandQueue.size;
                charWidth = 1;
                break;
            }
            break;
        case 38:
            switch (kind) {
            case 0:
                setTarget(attacker, target);
                if (barX + cameraX != cursorCol * 32 || anchorY + cameraY != cursorRow * 32) {
                    queuePos = commandQueue.size;
                    break;
                }
                // This entry is consumed only once the view has reached (attacker, target).
                commandQueue.remove(queuePos - 4, 4);
                queuePos -= 4;
                queuePos = commandQueue.size;
                charWidth = 1;
                attackIndex = unit;
                if (gameMode == 3) {
                    // The true flag is used only in gameMode 3.
                    computeReachable(true, attackIndex);
                } else {
                    computeReachable(false, attackIndex);
                }
                // Queues opcode 32, which on a later pass saves the camera offset and enters state
                // 30.
                commandQueue.add((byte) 32);
                break;
            }
            break;
        case 46:
            switch (kind) {
            case 0:
                commandQueue.remove(queuePos - 1, 1);
                queuePos = commandQueue.size;
                advanceTurn();
                break;
            }
            break;
        case 45:
            switch (kind) {
            case 2:
                paused = true;
                // An index at or past the table's end keeps the previous limit, which is 500000
                // unless it was changed.
                if (unit < Unit.timeLimits.length) {
                    timeLimit = Unit.timeLimits[unit];
                }
                break;
            }
            break;
        case 44:
            switch (kind) {
            case 2:
                playerTurn = true;
                dialogOpen = true;
                break;
            }
            break;
        case 47:
            switch (kind) {
            case 2:
                scriptOption = unit;
                break;
            }
            break;


        case 27:
            break;
        case 28:
            switch (kind) {
            case 0:
                // This case behaves the same as opcode 25.
                if (super.state == 2) {
                    commandQueue.remove(queuePos - 1, 1);
                    dropTarget = super.menuIndex;
                    super.state = 28;
                    queuePos = commandQueue.size;
                }
                break;
            }
            break;
        default:
            break;
        }
    }
}
