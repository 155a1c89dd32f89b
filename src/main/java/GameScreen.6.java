// Battle scene: map state, camera and the map-script interpreter.
public final class GameScreen extends BaseCanvas implements Runnable
{
    // ========== Map state ==========
    private static byte[][] tileTypes = null;              // current tile types
    private static byte[][] cellTypes = null;
    private static byte[][] mapFlags = null;
    /**
     * Map size in tiles. Multiplied by 32 it gives the far edge in pixels for the entry animations
     * of opcodes 39, 40 and 41.
     */
    private static byte mapWidth2 = 0;
    private static byte mapHeight2 = 0;

    // ========== Scripts ==========
    private ByteList commandQueue = null;      // script opcode stream
    /**
     * Receives the operand of opcode 35, only on the enemy turn.
     */
    private ByteList auxQueue = null;

    /**
     * Filled by labels that opcode 13 selects with 1-based operands.
     */
    private static String[] labels = null;
    private static String currentLabel = null;

    private static byte phase = 1;
    private static byte facing = 0;
    private static short moveBase = 45;
    /**
     * Copied into entries re-queued by opcodes 0 (as animStep + 1) and 12.
     */
    private static byte animStep = 0;

    private static byte gameMode = 1;
    private static boolean playerTurn = true;
    private static boolean allowSpecials = false;
    private static boolean gameOver = false;
    private static boolean needsRedraw = true;

    private static byte cursorCol = 0; // cursor tile col
    private static byte cursorRow = 0; // cursor tile row
    private static int barX = 0;
    private static int anchorY = 0;
    public static int cameraX = 0; // camera
    public static int cameraY = 0;
    /**
     * The camera position saved by opcodes 39, 40 and 41 before their animations start.
     */
    public static int savedOffsetX = 0;
    public static int savedOffsetY = 0;

    private ByteList board = null;

    /**
     * Both tables hold five pairs whose first values run from -2 to 2. Opcodes 40 and 41 start
     * offsetIndex at the last pair when entering from side 1.
     */
    private static byte[][] evenOffsets = {{-2, 1}, {-1, 0}, {0, 1}, {1, 0}, {2, 1}};
    private static byte[][] downJumpOffsets = {{-2, 0}, {-1, 1}, {0, 0}, {1, 1}, {2, 0}};

    // ========== Gameplay vars ==========
    private static int score2 = 0;

    private static int colOffset = 0;
    private static int targetX = 0;
    private static int targetY = 0;
    private static String message = null;
    private static byte savedCol = 0;
    private static byte savedRow = 0;
    private static byte dirKeyA = 0;
    private static int animFrame = 0;

    /**
     * Reset to 0 whenever opcode 13 opens a message box.
     */
    private static byte scrollOffset = 0;
    private static byte charWidth = 0;
    private static byte menuRow = 0;
    private static byte menuColumn = 0;
    private static int animTicks = 0;
    /**
     * Set together with allowSpecials by opcode 37.
     */
    private static byte attackIndex = 0;
    private static int offsetPattern = 0;
    private static int offsetIndex = 0;
    private static int bonusTimer2 = 0; // read index into commandQueue
    private static int animLoops = 0;

    // Runs the script opcode at the read index. Mode 0 executes it, modes 1 and 2
    // only step over its operands. An executed opcode is removed from the queue together
    // with the "length" bytes in front of it; one that has to wait for the camera
    // moves the read index to the end of the queue.
    private void executeOpcode(byte mode, byte length)
    {
        // A break out of this label ends the method just like a return, since nothing follows the
        // switch.
        opcodes:
        switch (commandQueue.get(bonusTimer2))
        {
            case 0:
                switch (mode)
                {
                    case 0:
                    {
                        // Operands are copied into locals before any remove, because removing
                        // shifts the bytes under the read index.
                        byte unitId = commandQueue.get(++bonusTimer2);
                        byte col = commandQueue.get(++bonusTimer2);
                        byte row = commandQueue.get(++bonusTimer2);
                        bonusTimer2++;
                        // The byte "length" places in front of the opcode is the first prefix byte
                        // of the entry. Prefixes 15, 16, 21 and 23 do not move the unit here.
                        // Instead the entry is dropped and appended again at the end of the queue
                        // as 14, animStep + 1, then opcode 0 with the same unit, col and row.
                        switch (commandQueue.get(bonusTimer2 - (length + 4)))
                        {
                            case 15:
                            case 16:
                            case 21:
                            case 23:
                                commandQueue.remove(bonusTimer2 - (length + 4), length + 4);
                                bonusTimer2 -= length + 4;
                                commandQueue.add((byte) 14);
                                commandQueue.add((byte) (animStep + 1));
                                commandQueue.add((byte) 0);
                                commandQueue.add(unitId);
                                commandQueue.add(col);
                                commandQueue.add(row);
                                break opcodes;
                            default:
                                // If the unit exists and is locked but not yet on (col, row),
                                // nothing happens. The entry stays queued and the read index is
                                // left just past it, so later entries are still read.
                                if (hasPiece(unitId) && !isUnitAt(unitId, col, row) && !getUnit(unitId).locked)
                                {
                                    setTarget(getUnit(unitId).col, getUnit(unitId).row);
                                    // Waiting for the camera: barX + cameraX must equal cursorCol
                                    // * 32 and anchorY + cameraY must equal cursorRow * 32. For
                                    // example, cursorCol 3 needs 96. Until then the entry stays
                                    // queued and the read index jumps to the end of the queue.
                                    if (barX + cameraX != cursorCol * 32 || anchorY + cameraY != cursorRow * 32)
                                    {
                                        // camera not on the unit yet
                                        bonusTimer2 = commandQueue.count;
                                        return;
                                    }
                                    dirKeyA = unitId;
                                    // The entry is not removed after the move. A later pass that
                                    // finds the unit on (col, row) takes the isUnitAt branch below
                                    // and drops it then.
                                    moveUnit(unitId, col, row, true);
                                    super.state = 31;
                                    bonusTimer2 = commandQueue.count;
                                }
                                else if (hasPiece(unitId) && isUnitAt(unitId, col, row))
                                {
                                    // The unit is already on (col, row), so the entry is finished
                                    // and removed. The read index moves back to where the entry
                                    // began.
                                    commandQueue.remove(bonusTimer2 - (length + 4), length + 4);
                                    bonusTimer2 = bonusTimer2 - (length + 4);
                                }
                                if (!hasPiece(unitId))
                                {
                                    // A missing unit drops the entry so the script does not stall
                                    // on it.
                                    commandQueue.remove(bonusTimer2 - (length + 4), length + 4);
                                    bonusTimer2 = bonusTimer2 - (length + 4);
                                    return;
                                }
                                return;
                        }
                    }
                    case 1:
                    case 2:
                        // Step sizes in modes 1 and 2 count the opcode byte plus its operands.
                        // They must match skipOpcode and the removal counts in mode 0.
                        bonusTimer2 += 4;
                        return;
                    default:
                        return;
                }
            case 1:
                switch (mode)
                {
                    case 0:
                    {
                        byte unitId = commandQueue.get(++bonusTimer2);
                        byte col = commandQueue.get(++bonusTimer2);
                        byte row = commandQueue.get(++bonusTimer2);
                        byte arg1 = commandQueue.get(++bonusTimer2);
                        byte arg2 = commandQueue.get(++bonusTimer2);
                        bonusTimer2++;
                        if (hasPiece(unitId) && isUnitAt(unitId, col, row) && !getUnit(unitId).locked)
                        {
                            // The copy appended at the end carries only the opcode and its five
                            // operands, not the prefix bytes. Appending before removing keeps the
                            // copy intact, because the removed range lies wholly before the old
                            // end; the copy just shifts down by length + 6.
                            commandQueue.add((byte) 1);
                            commandQueue.add(unitId);
                            commandQueue.add(col);
                            commandQueue.add(row);
                            commandQueue.add(arg1);
                            commandQueue.add(arg2);
                            commandQueue.remove(bonusTimer2 - (length + 6), length + 6);
                            bonusTimer2 = bonusTimer2 - (length + 6);
                        }
                        // When the unit is missing, locked or not on (col, row), the entry stays
                        // queued and the read index is left past its six bytes.
                        return;
                    }
                    case 1:
                    case 2:
                        bonusTimer2 += 6;
                        return;
                    default:
                        return;
                }
            case 10:
                switch (mode)
                {
                    case 0:
                        int messageState;
                        // This reads the first prefix byte, since the read index still points at
                        // opcode 10. Prefixes 14, 15, 16, 21 and 23 pick the message state, and 16
                        // and 21 also set gameOver. Any other prefix returns and leaves the entry
                        // queued.
                        switch (commandQueue.get(bonusTimer2 - length))
                        {
                            case 14:
                                gameOver = false;
                                messageState = 36;
                                break;
                            case 15:
                                gameOver = false;
                                messageState = 31;
                                break;
                            case 16:
                                gameOver = true;
                                messageState = 35;
                                break;
                            case 21:
                                gameOver = true;
                                messageState = 35;
                                break;
                            case 23:
                                gameOver = false;
                                messageState = 34;
                                break;
                            default:
                                return;
                        }
                        resetForMessage(messageState);
                        return;
                    case 1:
                    case 2:
                        bonusTimer2 += 1;
                        break;
                    default:
                        break;
                }
                break;
            case 11:
                switch (mode)
                {
                    case 0:
                    {
                        byte unitId = commandQueue.get(++bonusTimer2);
                        bonusTimer2++;
                        if (hasPiece(unitId))
                        {
                            // Once the camera is on the unit, its pixel position becomes the
                            // target for state 43.
                            setTarget(getUnit(unitId).col, getUnit(unitId).row);
                            if (barX + cameraX == cursorCol * 32 && anchorY + cameraY == cursorRow * 32)
                            {
                                targetX = getUnit(unitId).pixelX;
                                targetY = getUnit(unitId).pixelY;
                                super.state = 43;
                                commandQueue.remove(bonusTimer2 - (length + 2), length + 2);
                                bonusTimer2 -= length + 2;
                                bonusTimer2 = commandQueue.count;
                                return;
                            }
                            bonusTimer2 = commandQueue.count;
                            return;
                        }
                        // A missing unit drops the entry without waiting.
                        commandQueue.remove(bonusTimer2 - (length + 2), length + 2);
                        bonusTimer2 = bonusTimer2 - (length + 2);
                        return;
                    }
                    case 1:
                    case 2:
                        bonusTimer2 += 2;
                        return;
                    default:
                        return;
                }
            case 12:
                switch (mode)
                {
                    case 0:
                    {
                        byte arg1 = commandQueue.get(++bonusTimer2);
                        byte arg2 = commandQueue.get(++bonusTimer2);
                        byte arg3 = commandQueue.get(++bonusTimer2);
                        byte arg4 = commandQueue.get(++bonusTimer2);
                        bonusTimer2++;
                        // Re-queued at the end as opcode 5 with the current animStep in front of
                        // the four operands. It never waits for the camera.
                        commandQueue.add((byte) 5);
                        commandQueue.add(animStep);
                        commandQueue.add(arg1);
                        commandQueue.add(arg2);
                        commandQueue.add(arg3);
                        commandQueue.add(arg4);
                        commandQueue.remove(bonusTimer2 - (length + 5), length + 5);
                        bonusTimer2 = bonusTimer2 - (length + 5);
                        return;
                    }
                    case 1:
                    case 2:
                        bonusTimer2 += 5;
                        return;
                    default:
                        return;
                }
            case 13: // open message box
                switch (mode)
                {
                    case 0:
                    {
                        byte labelIndex = commandQueue.get(++bonusTimer2);
                        byte loops = commandQueue.get(++bonusTimer2);
                        bonusTimer2++;
                        // Label numbers in the script are 1-based, so operand 1 selects labels[0].
                        // An operand of 0 is out of range.
                        currentLabel = labels[labelIndex - 1];
                        animLoops = loops;
                        super.state = 4;
                        scrollOffset = 0;
                        commandQueue.remove(bonusTimer2 - (length + 3), length + 3);
                        bonusTimer2 -= length + 3;
                        bonusTimer2 = commandQueue.count;
                        return;
                    }
                    case 1:
                    case 2:
                        bonusTimer2 += 3;
                        return;
                    default:
                        return;
                }
            case 17: // set a tile
                switch (mode)
                {
                    case 0:
                    {
                        byte x = commandQueue.get(++bonusTimer2);
                        byte y = commandQueue.get(++bonusTimer2);
                        byte value = commandQueue.get(++bonusTimer2);
                        bonusTimer2++;
                        // The first operand indexes the outer array, so tileTypes is addressed
                        // column first.
                        tileTypes[x][y] = value;
                        commandQueue.remove(bonusTimer2 - (length + 4), length + 4);
                        bonusTimer2 = bonusTimer2 - (length + 4);
                        return;
                    }
                    case 1:
                    case 2:
                        bonusTimer2 += 4;
                        // Skip size for opcode 17: the opcode byte plus x, y and value.
                        return;
                    default:
                        return;
                }
            case 18:
                switch (mode)
                {
                    case 0:
                    {
                        byte col = commandQueue.get(++bonusTimer2);
                        byte row = commandQueue.get(++bonusTimer2);
                        bonusTimer2++;
                        // In gameMode 3 the camera is moved to (col, row) on either turn.
                        // Otherwise only on the player turn; on the enemy turn the entry stays
                        // with the read index past it.
                        if (gameMode == 3)
                        {
                            setTarget(col, row);
                            if (barX + cameraX == cursorCol * 32 && anchorY + cameraY == cursorRow * 32)
                            {
                                commandQueue.remove(bonusTimer2 - (length + 3), length + 3);
                                bonusTimer2 = bonusTimer2 - (length + 3);
                                return;
                            }
                            bonusTimer2 = commandQueue.count;
                            return;
                        }
                        if (playerTurn)
                        {
                            setTarget(col, row);
                            if (barX + cameraX == cursorCol * 32 && anchorY + cameraY == cursorRow * 32)
                            {
                                commandQueue.remove(bonusTimer2 - (length + 3), length + 3);
                                bonusTimer2 = bonusTimer2 - (length + 3);
                                return;
                            }
                            bonusTimer2 = commandQueue.count;
                            return;
                        }
                        return;
                    }
                    case 1:
                    case 2:
                        bonusTimer2 += 3;
                        return;
                    default:
                        return;
                }
            case 19:
                switch (mode)
                {
                    case 0:
                    {
                        byte unitId = commandQueue.get(++bonusTimer2);
                        bonusTimer2++;
                        // This opcode only acts on the player turn, and a missing unit drops the
                        // entry at once.
                        if (playerTurn)
                        {
                            if (hasPiece(unitId))
                            {
                                setTarget(getUnit(unitId).col, getUnit(unitId).row);
                                if (barX + cameraX == cursorCol * 32 && anchorY + cameraY == cursorRow * 32)
                                {
                                    commandQueue.remove(bonusTimer2 - (length + 2), length + 2);
                                    bonusTimer2 = bonusTimer2 - (length + 2);
                                    return;
                                }
                                bonusTimer2 = commandQueue.count;
                                return;
                            }
                            commandQueue.remove(bonusTimer2 - (length + 2), length + 2);
                            bonusTimer2 = bonusTimer2 - (length + 2);
                            return;
                        }
                        return;
                    }
                    case 1:
                    case 2:
                        bonusTimer2 += 2;
                        return;
                    default:
                        return;
                }
            case 24:
                switch (mode)
                {
                    case 0:
                    {
                        byte unitId = commandQueue.get(++bonusTimer2);
                        byte value = commandQueue.get(++bonusTimer2);
                        bonusTimer2++;
                        if (hasPiece(unitId))
                        {
                            // The entry is dropped only when the active flag actually changes. If
                            // the flag already has the requested value, or the value is neither 0
                            // nor 1, the entry stays and the read index is past it.
                            if (value == 1 && !getUnit(unitId).active)
                            {
                                getUnit(unitId).active = true;
                                commandQueue.remove(bonusTimer2 - (length + 3), length + 3);
                                bonusTimer2 -= length + 3;
                            }
                            if (value == 0 && getUnit(unitId).active)
                            {
                                getUnit(unitId).active = false;
                                commandQueue.remove(bonusTimer2 - (length + 3), length + 3);
                                bonusTimer2 -= length + 3;
                            }
                        }
                        if (!hasPiece(unitId))
                        {
                            commandQueue.remove(bonusTimer2 - (length + 3), length + 3);
                            bonusTimer2 = bonusTimer2 - (length + 3);
                            return;
                        }
                        return;
                    }
                    case 1:
                    case 2:
                        bonusTimer2 += 3;
                        return;
                    default:
                        return;
                }
            case 26: // score bonus
                switch (mode)
                {
                    case 0:
                    {
                        byte index = commandQueue.get(++bonusTimer2);
                        bonusTimer2++;
                        // An index past the end of scoreValues adds no score, but the entry is
                        // still removed below.
                        if (index < Unit.scoreValues.length)
                        {
                            score2 += Unit.scoreValues[index];
                            // The floating text starts 160 pixels below the camera top. For
                            // example, cameraY 64 gives colOffset and targetY 224.
                            colOffset = cameraY + 160;
                            targetY = colOffset;
                            message = "+ " + Integer.toString(Unit.scoreValues[index]) + " "
                                    + super.texts[105];
                            super.state = 40;
                        }
                        commandQueue.remove(bonusTimer2 - (length + 2), length + 2);
                        bonusTimer2 = commandQueue.count;
                        return;
                    }
                    case 1:
                    case 2:
                        bonusTimer2 += 2;
                        return;
                    default:
                        return;
                }
            case 35:
                switch (mode)
                {
                    case 0:
                    {
                        byte value = commandQueue.get(++bonusTimer2);
                        bonusTimer2++;
                        // The value goes into auxQueue only on the enemy turn. On the player turn
                        // the entry waits with the read index past it.
                        if (!playerTurn)
                        {
                            auxQueue.add(value);
                            commandQueue.remove(bonusTimer2 - (length + 2), length + 2);
                            bonusTimer2 = bonusTimer2 - (length + 2);
                            return;
                        }
                        return;
                    }
                    case 1:
                    case 2:
                        bonusTimer2 += 2;
                        return;
                    default:
                        return;
                }
            case 37:
                switch (mode)
                {
                    case 0:
                    {
                        byte enabled = commandQueue.get(++bonusTimer2);
                        byte index = commandQueue.get(++bonusTimer2);
                        bonusTimer2++;
                        commandQueue.remove(bonusTimer2 - (length + 3), length + 3);
                        bonusTimer2 -= length + 3;
                        // The operands are already held in locals, so removing the entry first
                        // does not affect them. This opcode never waits.
                        allowSpecials = enabled != 0;
                        attackIndex = index;
                        break opcodes;
                    }
                    case 1:
                    case 2:
                        bonusTimer2 += 3;
                        return;
                    default:
                        return;
                }
            case 38:
                switch (mode)
                {
                    case 0:
                    {
                        byte value = commandQueue.get(++bonusTimer2);
                        byte col = commandQueue.get(++bonusTimer2);
                        byte row = commandQueue.get(++bonusTimer2);
                        bonusTimer2++;
                        setTarget(col, row);
                        if (barX + cameraX == cursorCol * 32 && anchorY + cameraY == cursorRow * 32)
                        {
                            commandQueue.remove(bonusTimer2 - (length + 4), length + 4);
                            bonusTimer2 -= length + 4;
                            bonusTimer2 = commandQueue.count;
                            charWidth = 1;
                            if (gameMode == 3)
                            {
                                computeReachable(true, value);
                            }
                            else
                            {
                                computeReachable(false, value);
                            }
                            // The read index was already set to the old count, so after this
                            // append it points at the new 32 byte.
                            commandQueue.add((byte) 32);
                            break opcodes;
                        }
                        bonusTimer2 = commandQueue.count;
                        return;
                    }
                    case 1:
                    case 2:
                        bonusTimer2 += 4;
                        return;
                    default:
                        return;
                }
            case 39:
                switch (mode)
                {
                    case 0:
                    {
                        byte value = commandQueue.get(++bonusTimer2);
                        byte unitId = commandQueue.get(++bonusTimer2);
                        bonusTimer2++;
                        if (hasPiece(unitId))
                        {
                            setTarget(getUnit(unitId).col, getUnit(unitId).row);
                            if (barX + cameraX == cursorCol * 32 && anchorY + cameraY == cursorRow * 32)
                            {
                                commandQueue.remove(bonusTimer2 - (length + 3), length + 3);
                                bonusTimer2 -= length + 3;
                                savedOffsetX = cameraX;
                                savedOffsetY = cameraY;
                                // The animation starts from the cursor column in pixels. For
                                // example, column 4 gives 128.
                                animTicks = cursorCol * 32;
                                BaseCanvas.entrySide = random(2);
                                // An entrySide of 0 starts animFrame at the top edge; any other
                                // value starts it at the bottom edge, mapHeight2 * 32. For
                                // example, 10 rows gives 320.
                                animFrame = BaseCanvas.entrySide == 0 ? 0 : mapHeight2 * 32;
                                facing = value;
                                charWidth = facing == 0 ? (byte) 0 : (byte) 1;
                                needsRedraw = false;
                                savedCol = cursorCol;
                                savedRow = cursorRow;
                                super.state = 38;
                                bonusTimer2 = commandQueue.count;
                                return;
                            }
                            bonusTimer2 = commandQueue.count;
                            return;
                        }
                        commandQueue.remove(bonusTimer2 - (length + 3), length + 3);
                        bonusTimer2 = bonusTimer2 - (length + 3);
                        return;
                    }
                    case 1:
                    case 2:
                        bonusTimer2 += 3;
                        return;
                    default:
                        return;
                }
            case 40:
                switch (mode)
                {
                    case 0:
                    {
                        byte value = commandQueue.get(++bonusTimer2);
                        byte unitId = commandQueue.get(++bonusTimer2);
                        bonusTimer2++;
                        if (hasPiece(unitId))
                        {
                            setTarget(getUnit(unitId).col, getUnit(unitId).row);
                            if (barX + cameraX == cursorCol * 32 && anchorY + cameraY == cursorRow * 32)
                            {
                                commandQueue.remove(bonusTimer2 - (length + 3), length + 3);
                                bonusTimer2 -= length + 3;
                                bonusTimer2 = commandQueue.count;
                                offsetPattern = random(2);
                                savedOffsetX = cameraX;
                                savedOffsetY = cameraY;
                                // Entry side 0 starts one tile left of column 0, at -32. Side 1
                                // starts just past the right edge, mapWidth2 * 32; for example, 12
                                // columns gives 384. Only side 1 resets offsetIndex, to the last
                                // pair (4) of the chosen table.
                                if (random(3) <= 1)
                                {
                                    BaseCanvas.entrySide = 0;
                                    animTicks = -32;
                                }
                                else
                                {
                                    BaseCanvas.entrySide = 1;
                                    animTicks = mapWidth2 * 32;
                                    byte[][] offsetTable;
                                    switch (offsetPattern)
                                    {
                                        case 0:
                                            offsetTable = evenOffsets;
                                            offsetIndex = offsetTable.length - 1;
                                            break;
                                        case 1:
                                            offsetTable = downJumpOffsets;
                                            offsetIndex = offsetTable.length - 1;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                needsRedraw = false;
                                savedCol = cursorCol;
                                savedRow = cursorRow;
                                facing = value;
                                charWidth = facing == 0 ? (byte) 0 : (byte) 1;
                                super.state = 37;
                                break opcodes;
                            }
                            bonusTimer2 = commandQueue.count;
                            return;
                        }
                        commandQueue.remove(bonusTimer2 - (length + 3), length + 3);
                        bonusTimer2 = bonusTimer2 - (length + 3);
                        return;
                    }
                    case 1:
                    case 2:
                        bonusTimer2 += 3;
                        return;
                    default:
                        return;
                }
            case 41:
                switch (mode)
                {
                    case 0:
                    {
                        byte value = commandQueue.get(++bonusTimer2);
                        byte col = commandQueue.get(++bonusTimer2);
                        byte row = commandQueue.get(++bonusTimer2);
                        bonusTimer2++;
                        setTarget(col, row);
                        if (barX + cameraX == cursorCol * 32 && anchorY + cameraY == cursorRow * 32)
                        {
                            commandQueue.remove(bonusTimer2 - (length + 4), length + 4);
                            bonusTimer2 -= length + 4;
                            bonusTimer2 = commandQueue.count;
                            offsetPattern = random(2);
                            savedOffsetX = cameraX;
                            savedOffsetY = cameraY;
                            // Same entry setup as opcode 40, but aimed at a fixed tile instead of
                            // a unit.
                            if (random(3) <= 1)
                            {
                                BaseCanvas.entrySide = 0;
                                animTicks = -32;
                            }
                            else
                            {
                                BaseCanvas.entrySide = 1;
                                animTicks = mapWidth2 * 32;
                                byte[][] offsetTable;
                                switch (offsetPattern)
                                {
                                    case 0:
                                        offsetTable = evenOffsets;
                                        offsetIndex = offsetTable.length - 1;
                                        break;
                                    case 1:
                                        offsetTable = downJumpOffsets;
                                        offsetIndex = offsetTable.length - 1;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            needsRedraw = false;
                            savedCol = cursorCol;
                            savedRow = cursorRow;
                            facing = value;
                            charWidth = facing == 0 ? (byte) 0 : (byte) 1;
                            super.state = 37;
                            break opcodes;
                        }
                        bonusTimer2 = commandQueue.count;
                        return;
                    }
                    case 1:
                    case 2:
                        bonusTimer2 += 4;
                        return;
                    default:
                        return;
                }
            case 42:
                switch (mode)
                {
                    case 0:
                    {
                        byte col = commandQueue.get(++bonusTimer2);
                        byte row = commandQueue.get(++bonusTimer2);
                        bonusTimer2++;
                        if (playerTurn)
                        {
                            setTarget(col, row);
                            if (barX + cameraX == cursorCol * 32 && anchorY + cameraY == cursorRow * 32)
                            {
                                // Tile to pixels: col 3, row 5 gives 96, 160.
                                targetX = col * 32;
                                targetY = row * 32;
                                super.state = 43;
                                commandQueue.remove(bonusTimer2 - (length + 3), length + 3);
                                bonusTimer2 = commandQueue.count;
                                return;
                            }
                            bonusTimer2 = commandQueue.count;
                            return;
                        }
                        return;
                    }
                    case 1:
                    case 2:
                        bonusTimer2 += 3;
                        return;
                    default:
                        return;
                }
            case 43:
                switch (mode)
                {
                    case 0:
                        bonusTimer2++;
                        // On the enemy turn the entry stays queued with the read index just past
                        // the opcode byte.
                        if (playerTurn)
                        {
                            commandQueue.remove(bonusTimer2 - (length + 1), length + 1);
                            bonusTimer2 -= length + 1;
                            bonusTimer2 = commandQueue.count;
                            endGame();
                            break opcodes;
                        }
                        return;
                    case 1:
                    case 2:
                        bonusTimer2 += 1;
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
        switch (commandQueue.get(bonusTimer2))
        {
            default:
                return;
            case 0:
            case 17:
            case 38:
            case 41:
                bonusTimer2 += 4;
                break;
            case 1:
                bonusTimer2 += 6;
                break;
            case 10:
            case 43:
                bonusTimer2 += 1;
                break;
            case 11:
            case 19:
            case 26:
            case 35:
                bonusTimer2 += 2;
                break;
            case 12:
                bonusTimer2 += 5;
                break;
            case 13:
            case 18:
            case 24:
            case 37:
            case 39:
            case 40:
            case 42:
                bonusTimer2 += 3;
                break;
        }
    }
}
