public final class GameScreen extends BaseCanvas implements Runnable {
    private static byte[][] terrain = (byte[][]) null;
    private static byte[][] occupancyGrid = (byte[][]) null;
    private static byte[][] unitIdGrid = (byte[][]) null;
    private static byte[][] overlayGrid = (byte[][]) null;
    private static int commandIndex = 0;
    private static byte mapWidth = 0;
    private static byte mapHeight = 0;
    private static byte scrollCol = 0;
    private static byte levelNumber = 1;
    private static byte difficulty = 1;
    private static byte[] slotFlags = {0, 0, 0, 0, 0, 0, 0, 0};
    private static int gold = 0;
    private static byte menuSelection = 0;
    /**
     * In gameMode -4, primary-type kills count this down and all other kills count down
     * secondaryRemaining.
     */
    private static short primaryRemaining = 45;
    private static short secondaryRemaining = 45;
    private static short tertiaryRemaining = 0;
    private static boolean timeLimited = false;
    private char[] nameChars = {'a', 'a', 'a', 'a', 'a', 'a', 'a'};
    private static byte turnNumber = 0;
    private ByteList script = null;
    private boolean initialized = false;
    private Unit[] units = null;
    private boolean scriptAborted = false;
    /**
     * A nonzero value suppresses the gold reward of the next destroyUnit call, which resets it to
     * 0.
     */
    private static byte rewardSkip = 0;
    private boolean paused = false;
    private static boolean endConditionMet = false;
    private static boolean vibrationEnabled = true;
    private static boolean soundEnabled = true;
    private static boolean autoEndTurn = false;
    private ByteList pendingUnits = null;
    private ByteList reserveUnits = null;
    private ByteList movedUnits = null;
    private static byte menuPage = 0;
    private static byte menuRow = 0;
    private static byte menuColumn = 0;
    private static int effectX = 0;
    private static int effectY = 0;
    private static int effectStartX = 0;
    private static int effectStartY = 0;
    private static int attackerType = 0;
    private static int targetType = 0;
    private static byte attackerId = 0;
    private static byte targetId = 0;
    private static String effectText = null;
    private static byte gameMode = 1;
    private static short playerOneScore = 0;
    private static short playerTwoScore = 0;
    private static boolean playerOneTurn = true;
    private static int timeRemaining = 500000;
    private static boolean effectActive = false;
    private static boolean victory = false;
    private static int healStartTime = 0;
    private static int attackStartTime = 0;

    private void runScript(byte phase) {
        commandIndex = 0;
        try {
            // The full set of end checks runs only in gameMode 1 or lower, and only after a
            // phase-2 pass has set initialized. Other modes only check whether either side still
            // has units.
            if (initialized && gameMode <= 1) {
                // The checks below are not exclusive, and more than one event can fire in one
                // pass. victory keeps the value from the last check that set it. For example, a
                // timeout followed by no enemies left leaves victory true.
                endConditionMet = computeEndCondition();
                if (!playerHasUnits()) {
                    triggerEvent(29);
                }
                if (objectiveReached() && commanderAlive()) {
                    victory = true;
                    triggerEvent(33);
                }
                // This uses integer division, so the check is true once timeRemaining drops under
                // 22 (21 / 22 is 0). The starting value 500000 gives 22727.
                if (timeLimited && timeRemaining / 22 <= 0) {
                    victory = false;
                    triggerEvent(36);
                }
                // 127 is the largest value a byte can hold, so this is the last turn turnNumber
                // can represent, and reaching it counts as a loss.
                if (turnNumber >= 127) {
                    victory = false;
                    triggerEvent(36);
                }
                if (!commanderAlive()) {
                    triggerEvent(31);
                }
                if (!enemyHasUnits()) {
                    victory = true;
                    triggerEvent(32);
                }
            } else if (initialized) {
                if (!playerHasUnits()) {
                    triggerEvent(29);
                }
                if (!enemyHasUnits()) {
                    victory = true;
                    triggerEvent(32);
                }
            }
            // Each command is an opcode followed by its arguments; after reading, the index points at the next opcode.
            while (commandIndex < script.size && !scriptAborted) {
                GameScreen screen;
                switch (script.get(commandIndex)) {
                    case 1:
                        {
                            byte arg1 = script.get(++commandIndex);
                            byte arg2 = script.get(++commandIndex);
                            byte arg3 = script.get(++commandIndex);
                            byte arg4 = script.get(++commandIndex);
                            byte arg5 = script.get(++commandIndex);
                            commandIndex++;
                            executeCommand(phase, (byte) 1, arg1, (byte) 0, arg2, arg3, arg4, arg5, (byte) 0, (byte) 0, (byte) 0);
                            continue;
                        }
                    case 2:
                        {
                            byte arg1 = script.get(++commandIndex);
                            commandIndex++;
                            executeCommand(phase, (byte) 2, arg1, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                                    (byte) 0);
                            continue;
                        }
                    case 4:
                        {
                            byte arg1 = script.get(++commandIndex);
                            byte arg2 = script.get(++commandIndex);
                            byte arg3 = script.get(++commandIndex);
                            commandIndex++;
                            // Script order differs from parameter order because executeCommand's
                            // slots are shared by all opcodes. Here the first script byte goes to
                            // the ninth slot.
                            executeCommand(phase, (byte) 4, (byte) 0, (byte) 0, arg2, arg3, (byte) 0, (byte) 0, arg1, (byte) 0, (byte) 0);
                            continue;
                        }
                    case 5:
                        {
                            byte arg1 = script.get(++commandIndex);
                            byte arg2 = script.get(++commandIndex);
                            byte arg3 = script.get(++commandIndex);
                            byte arg4 = script.get(++commandIndex);
                            byte arg5 = script.get(++commandIndex);
                            commandIndex++;
                            // The five bytes are spread over slots one, five, six, nine and ten;
                            // the first script byte goes to slot nine.
                            executeCommand(phase, (byte) 5, arg2, (byte) 0, (byte) 0, (byte) 0, arg3, arg4, arg1, arg5, (byte) 0);
                            continue;
                        }
                    case 6:
                        {
                            byte arg1 = script.get(++commandIndex);
                            commandIndex++;
                            executeCommand(phase, (byte) 6, arg1, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                                    (byte) 0);
                            continue;
                        }
                    case 7:
                        {
                            byte arg1 = script.get(++commandIndex);
                            byte arg2 = script.get(++commandIndex);
                            commandIndex++;
                            executeCommand(phase, (byte) 7, arg1, arg2, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                                    (byte) 0);
                            continue;
                        }
                    case 14:
                        {
                            byte arg1 = script.get(++commandIndex);
                            commandIndex++;
                            if (turnNumber >= arg1) {
                                // For a condition opcode, the count given to skipCommands equals
                                // this command's length in bytes: 2 here, 6 for opcode 16, and 5
                                // for opcodes 21 and 23. If the test fails, control breaks out to
                                // stopScript below.
                                skipCommands(phase, (byte) 2);
                                continue;
                            }
                            screen = this;
                            break;
                        }
                    case 15:
                        {
                            byte arg1 = script.get(++commandIndex);
                            commandIndex++;
                            if (!unitExists(arg1)) {
                                skipCommands(phase, (byte) 2);
                                continue;
                            }
                            screen = this;
                            break;
                        }
                    case 16:
                        {
                            byte arg1 = script.get(++commandIndex);
                            byte arg2 = script.get(++commandIndex);
                            byte arg3 = script.get(++commandIndex);
                            byte arg4 = script.get(++commandIndex);
                            byte arg5 = script.get(++commandIndex);
                            commandIndex++;
                            if (unitExists(arg1) && isUnitInArea(arg1, arg2, arg3, arg4, arg5)) {
                                // 6 is the opcode plus its five arguments.
                                skipCommands(phase, (byte) 6);
                                continue;
                            }
                            screen = this;
                            break;
                        }
                    case 21:
                        {
                            byte arg1 = script.get(++commandIndex);
                            byte arg2 = script.get(++commandIndex);
                            byte arg3 = script.get(++commandIndex);
                            byte arg4 = script.get(++commandIndex);
                            commandIndex++;
                            if (isAreaOccupied(arg1, arg2, arg3, arg4)) {
                                skipCommands(phase, (byte) 5);
                                continue;
                            }
                            screen = this;
                            break;
                        }
                    case 23:
                        {
                            byte arg1 = script.get(++commandIndex);
                            byte arg2 = script.get(++commandIndex);
                            byte arg3 = script.get(++commandIndex);
                            byte arg4 = script.get(++commandIndex);
                            commandIndex++;
                            if (isAreaClear(arg1, arg2, arg3, arg4)) {
                                skipCommands(phase, (byte) 5);
                                continue;
                            }
                            screen = this;
                            break;
                        }
                    case 24:
                        {
                            byte arg1 = script.get(++commandIndex);
                            byte arg2 = script.get(++commandIndex);
                            commandIndex++;
                            executeCommand(phase, (byte) 24, arg1, (byte) 0, (byte) 0, (byte) 0, arg2, (byte) 0, (byte) 0, (byte) 0,
                                    (byte) 0);
                            continue;
                        }
                    case 25:
                        commandIndex++;
                        executeCommand(phase, (byte) 25, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                                (byte) 0);
                        continue;
                    case 27:
                        {
                            byte arg1 = script.get(++commandIndex);
                            commandIndex++;
                            executeCommand(phase, (byte) 27, arg1, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                                    (byte) 0);
                            continue;
                        }
                    case 28:
                        commandIndex++;
                        executeCommand(phase, (byte) 28, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                                (byte) 0);
                        continue;
                    case 29:
                        {
                            byte arg1 = script.get(++commandIndex);
                            commandIndex++;
                            // one-shot command: drop it from the script before running it
                            script.remove(commandIndex - 2, 2);
                            // The two removed bytes were this command, so the next command slid
                            // down into their place. Stepping back two leaves commandIndex on that
                            // command; without it the next command would be skipped.
                            commandIndex -= 2;
                            executeCommand(phase, (byte) 29, arg1, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                                    (byte) 0);
                            continue;
                        }
                    case 30:
                        {
                            byte arg1 = script.get(++commandIndex);
                            byte arg2 = script.get(++commandIndex);
                            commandIndex++;
                            executeCommand(phase, (byte) 30, arg1, arg2, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                                    (byte) 0);
                            continue;
                        }
                    case 31:
                        {
                            byte arg1 = script.get(++commandIndex);
                            byte arg2 = script.get(++commandIndex);
                            commandIndex++;
                            executeCommand(phase, (byte) 31, arg1, arg2, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                                    (byte) 0);
                            continue;
                        }
                    case 32:
                        commandIndex++;
                        executeCommand(phase, (byte) 32, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                                (byte) 0);
                        continue;
                    case 33:
                        {
                            byte arg1 = script.get(++commandIndex);
                            byte arg2 = script.get(++commandIndex);
                            commandIndex++;
                            executeCommand(phase, (byte) 33, (byte) 0, (byte) 0, (byte) 0, (byte) 0, arg1, arg2, (byte) 0, (byte) 0,
                                    (byte) 0);
                            continue;
                        }
                    case 34:
                        {
                            byte arg1 = script.get(++commandIndex);
                            byte arg2 = script.get(++commandIndex);
                            byte arg3 = script.get(++commandIndex);
                            byte arg4 = script.get(++commandIndex);
                            commandIndex++;
                            // The first two script bytes go to the third and first slots, in that
                            // order.
                            executeCommand(phase, (byte) 34, arg2, (byte) 0, arg1, (byte) 0, arg3, arg4, (byte) 0, (byte) 0, (byte) 0);
                            continue;
                        }
                    case 35:
                        {
                            byte arg1 = script.get(++commandIndex);
                            commandIndex++;
                            executeCommand(phase, (byte) 35, arg1, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                                    (byte) 0);
                            continue;
                        }
                    case 36:
                        commandIndex++;
                        executeCommand(phase, (byte) 36, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                                (byte) 0);
                        continue;
                    case 38:
                        {
                            byte arg1 = script.get(++commandIndex);
                            byte arg2 = script.get(++commandIndex);
                            byte arg3 = script.get(++commandIndex);
                            commandIndex++;
                            executeCommand(phase, (byte) 38, arg1, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, arg2, arg3);
                            continue;
                        }
                    case 44:
                        commandIndex++;
                        executeCommand(phase, (byte) 44, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                                (byte) 0);
                        continue;
                    case 45:
                        {
                            byte arg1 = script.get(++commandIndex);
                            commandIndex++;
                            // one-shot command: drop it from the script before running it
                            script.remove(commandIndex - 2, 2);
                            // This is the same step-back as for opcode 29, so the command that
                            // moved into the removed bytes is still read.
                            commandIndex -= 2;
                            executeCommand(phase, (byte) 45, arg1, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                                    (byte) 0);
                            continue;
                        }
                    case 46:
                        commandIndex++;
                        executeCommand(phase, (byte) 46, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                                (byte) 0);
                        continue;
                    case 47:
                        {
                            byte arg1 = script.get(++commandIndex);
                            commandIndex++;
                            executeCommand(phase, (byte) 47, arg1, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                                    (byte) 0);
                            continue;
                        }
                    default:
                        continue;
                }
                // Only a condition opcode whose test failed reaches this line. Every other case
                // continues the loop.
                screen.stopScript();
            }
            // endTurnUpdate runs only at the end of a phase-1 pass, and never while turnNumber is
            // 0 or 1.
            if (turnNumber > 1 && phase == 1) {
                endTurnUpdate();
            }
            if (phase == 2) {
                // Because initialized is set only at the end, the end-condition checks start from
                // the next pass, not this one.
                initialized = true;
            }
            if (hasPendingMessage()) {
                // previousStates[27] holds the state to return to when state 27 is left.
                BaseCanvas.previousStates[27] = super.state;
                super.state = 27;
            }
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    /**
     * Types 1–16 are ground units, 18–29 are vehicles and 30–36 are buildings. Type 17, whose
     * destruction calls clearStructureAt, belongs to none of these groups.
     */
    private boolean isGroundUnit(byte unitId) {
        return inRange(getUnit(unitId).type, 1, 16);
    }

    private boolean isVehicle(byte unitId) {
        return inRange(getUnit(unitId).type, 18, 29);
    }

    private boolean isBuilding(byte unitId) {
        return inRange(getUnit(unitId).type, 30, 36);
    }

    /**
     * Types outside 1–32, including the building types 33–36, return null. Types 16 and 17 map to
     * text indices 17 and 16 respectively.
     */
    private String getTypeName(byte type) {
        String name = null;
        String[] texts;
        int index;
        switch (type) {
            case 1:
            case 2:
            case 13:
                texts = super.texts;
                index = 106;
                break;
            case 3:
            case 4:
            case 14:
                texts = super.texts;
                index = 107;
                break;
            case 5:
            case 6:
            case 15:
                texts = super.texts;
                index = 108;
                break;
            case 7:
            case 8:
            case 9:
                texts = super.texts;
                index = 109;
                break;
            case 10:
            case 11:
            case 12:
                texts = super.texts;
                index = 110;
                break;
            case 16:
                texts = super.texts;
                index = 17;
                break;
            case 17:
                texts = super.texts;
                index = 16;
                break;
            case 18:
            case 19:
            case 20:
                texts = super.texts;
                index = 111;
                break;
            case 21:
            case 22:
            case 23:
                texts = super.texts;
                index = 112;
                break;
            case 24:
            case 25:
            case 26:
                texts = super.texts;
                index = 113;
                break;
            case 27:
            case 28:
            case 29:
                texts = super.texts;
                index = 114;
                break;
            case 30:
            case 31:
            case 32:
                texts = super.texts;
                index = 115;
                break;
            default:
                return name;
        }
        name = texts[index];
        return name;
    }

    /**
     * An attack takes effect only if the target lies within the attacker's range diamond, the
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
            byte range = getUnit(attacker).range;
            int halfWidth = 0;
            byte row;
            // scan a diamond of the attacker's range: widen up to its row, then narrow again
            for (int rowIndex = attackerRow - range; (row = (byte) rowIndex) <= (byte) (attackerRow + range); rowIndex = row + 1) {
                byte col;
                for (int colIndex = attackerCol - halfWidth; (col = (byte) colIndex) <= (byte) (attackerCol + halfWidth); colIndex = col + 1) {
                    if (col < mapWidth && col >= 0 && row < mapHeight && row >= 0 && unitExists(unitIdGrid[col][row])) {
                        // passedCenter turns on only when an existing unit is found on the
                        // attacker's row inside the map. If unitIdGrid holds the attacker's own id
                        // at its cell, that cell always supplies it. Without it, halfWidth would
                        // keep growing after the centre row.
                        if (row == attackerRow) {
                            passedCenter = 1;
                        }
                        if (targetCol == col && targetRow == row && getUnit(attacker).type != 16 && !getUnit(attacker).hasActed) {
                            faceTowards(attacker, getUnit(target).col, getUnit(target).row);
                            attackerType = getUnit(attacker).type;
                            attackerId = attacker;
                            targetType = getUnit(target).type;
                            targetId = target;
                            String text;
                            // Terrain 48 or 49 under a target that is not a building blocks the
                            // damage. The effect still plays with empty text, and the attacker
                            // still counts as having acted.
                            if (terrain[targetCol][targetRow] != 48 && terrain[targetCol][targetRow] != 49 || isBuilding(target)) {
                                // Ground types take attackVsUnits; every other type takes
                                // attackVsOthers.
                                if (inRange(targetType, 1, 16)) {
                                    getUnit(target).damage(getUnit(attacker).attackVsUnits);
                                    text = new StringBuffer().append("-").append(Integer.toString(getUnit(attacker).attackVsUnits)).toString();
                                } else {
                                    getUnit(target).damage(getUnit(attacker).attackVsOthers);
                                    text = new StringBuffer().append("-").append(Integer.toString(getUnit(attacker).attackVsOthers)).toString();
                                }
                            } else {
                                text = "";
                            }
                            effectText = text;
                            // The effect starts at target column × 32 (column 3 gives 96), with y
                            // fixed at 160.
                            effectX = targetCol * 32;
                            effectY = 160;
                            effectStartX = effectX;
                            effectStartY = effectY;
                            effectActive = true;
                            startEffect();
                            getUnit(attacker).setActed(true);
                            attackStartTime = super.ticks;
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
                    // A reward is paid only for enemy units. A nonzero rewardSkip suppresses one
                    // reward, and the next line clears it on every destruction, whether or not a
                    // reward was due.
                    if (getUnit(unitId).enemy && rewardSkip == 0) {
                        gold += Unit.rewardTable[type][1];
                        effectText = new StringBuffer().append("+").append(Unit.rewardTable[type][1]).append(super.texts[105]).toString();
                    }
                    rewardSkip = 0;
                    // In mode -4, every destroyed unit counts down primaryRemaining or
                    // secondaryRemaining, whether or not it is an enemy.
                    if (gameMode == -4) {
                        if (isPrimaryType(type)) {
                            primaryRemaining--;
                            break;
                        }
                        secondaryRemaining--;
                    }
                    break;
                case 2:
                    // Mode 2 credits the enemy's reward to whichever player's turn it is.
                    if (getUnit(unitId).enemy) {
                        if (playerOneTurn) {
                            playerOneScore += Unit.rewardTable[type][1];
                        } else {
                            playerTwoScore += Unit.rewardTable[type][1];
                        }
                        effectText = new StringBuffer().append("+").append(Unit.rewardTable[type][1]).append(super.texts[105]).toString();
                    }
                    break;
                default:
                    break;
            }
            if (type == 17) {
                clearStructureAt(getUnit(unitId).col, getUnit(unitId).row);
            }
            for (int index = 0; index < pendingUnits.size; index++) {
                if (pendingUnits.get(index) == unitId) {
                    pendingUnits.remove(index, 1);
                }
            }
            // These writes, like clearStructureAt above, read the unit's col and row, so they must
            // run before the unit's slot is nulled on the next line. 127 is the value a vacated
            // cell holds in both grids.
            occupancyGrid[getUnit(unitId).col][getUnit(unitId).row] = 127;
            unitIdGrid[getUnit(unitId).col][getUnit(unitId).row] = 127;
            units[indexOfUnit(unitId)] = null;
            if (vibrationEnabled) {
                Device.vibrate(500);
            }
        }
    }

    /**
     * The index is a byte, so after 127 it wraps to -128. units must therefore have no more than
     * 128 slots.
     */
    private boolean unitExists(byte unitId) {
        byte next = 0;
        while (true) {
            byte index = next;
            if (units == null || index >= units.length) {
                return false;
            }
            if (units[index] != null && units[index].id == unitId) {
                return true;
            }
            next = (byte) (index + 1);
        }
    }

    private void faceTowards(byte unitId, byte col, byte row) {
        byte unitCol = getUnit(unitId).col;
        byte unitRow = getUnit(unitId).row;
        Unit unit;
        byte facing;
        // Facing depends on where the target lies. A greater row gives 2 and a smaller row gives
        // 0. On the same row, a greater column gives 1 and a smaller column gives 3. This first
        // test catches the greater-row cases with the same or greater column; the greater-row,
        // smaller-column case reaches facing 2 further down.
        if ((unitCol != col || unitRow >= row) && (unitCol >= col || unitRow >= row)) {
            if (unitCol < col && unitRow == row) {
                unit = getUnit(unitId);
                facing = 1;
            } else if (unitCol < col && unitRow > row) {
                unit = getUnit(unitId);
                facing = 0;
            } else if (unitCol == col && unitRow > row) {
                unit = getUnit(unitId);
                facing = 0;
            } else if (unitCol > col && unitRow > row) {
                unit = getUnit(unitId);
                facing = 0;
            } else if (unitCol > col && unitRow == row) {
                unit = getUnit(unitId);
                facing = 3;
            } else if (unitCol > col && unitRow > row) {
                unit = getUnit(unitId);
                facing = 0;
            } else {
                // Only the unit's own cell returns here, and facing is left unchanged.
                if (unitCol <= col || unitRow >= row) {
                    return;
                }
                unit = getUnit(unitId);
                facing = 2;
            }
        } else {
            unit = getUnit(unitId);
            facing = 2;
        }
        unit.facing = facing;
    }

    /**
     * Healing requires that the healer has not acted and that the target is a damaged type 1–16.
     * Unlike repairUnit, no adjacency check is made. The heal is half the base amount:
     * statsTable[type][3], or for type 13 above level 1, upgradeTable row 0 at level 2 and row 1
     * above that.
     */
    private void healUnit(byte healer, byte target) {
        if (unitExists(healer) && unitExists(target) && !getUnit(healer).hasActed && getUnit(target).type >= 1 && getUnit(target).type <= 16 && getUnit(target).isDamaged()) {
            byte type = getUnit(target).type;
            faceTowards(healer, getUnit(target).col, getUnit(target).row);
            StringBuffer buffer;
            byte amount;
            if (getUnit(target).type == 13 && getUnit(target).level > 1) {
                byte levelAmount = 0;
                // Given the check above, only type 13 reaches this switch.
                switch (getUnit(target).type) {
                    case 13:
                        {
                            byte[][] table;
                            int tableRow;
                            if (getUnit(target).level == 2) {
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
                getUnit(target).heal((byte) (Unit.statsTable[type][3] / 2));
                buffer = new StringBuffer().append("+");
                amount = Unit.statsTable[type][3];
            }
            // The number shown is the same halved amount passed to heal, truncated. A base of 25
            // heals 12 and shows "+12".
            effectText = buffer.append(Integer.toString((byte) (amount / 2))).toString();
            getUnit(healer).setActed(true);
            effectY = 160;
            attackerId = healer;
            attackerType = getUnit(healer).type;
            targetId = target;
            targetType = getUnit(target).type;
            healStartTime = super.ticks;
            super.state = 42;
        }
    }

    /**
     * Repair requires an adjacent, damaged target of type 18–36 and a repairer that has not acted.
     * Types 20 and 29 above level 1 take their base from upgradeTable: rows 4 and 5 for type 20,
     * rows 2 and 3 for type 29, by level 2 or higher.
     */
    private void repairUnit(byte repairer, byte target) {
        if (unitExists(repairer) && unitExists(target) && !getUnit(repairer).hasActed && getUnit(target).isDamaged() && getUnit(target).type >= 18 && getUnit(target).type <= 36 && isAdjacent(repairer, target)) {
            byte type = getUnit(target).type;
            faceTowards(repairer, getUnit(target).col, getUnit(target).row);
            StringBuffer buffer;
            byte amount;
            if (getUnit(target).type != 20 && getUnit(target).type != 29 || getUnit(target).level <= 1) {
                getUnit(target).heal((byte) (Unit.statsTable[type][3] / 2));
                buffer = new StringBuffer().append("+");
                amount = Unit.statsTable[type][3];
            } else {
                byte levelAmount = 0;
                switch (getUnit(target).type) {
                    case 20:
                        {
                            byte[][] table;
                            int tableRow;
                            if (getUnit(target).level == 2) {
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
                            if (getUnit(target).level == 2) {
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
            effectText = buffer.append(Integer.toString((byte) (amount / 2))).toString();
            getUnit(repairer).setActed(true);
            effectY = 160;
            attackerId = repairer;
            attackerType = getUnit(repairer).type;
            targetId = target;
            targetType = getUnit(target).type;
            healStartTime = super.ticks;
            super.state = 42;
        }
    }

    /**
     * Each enemy gets a two-byte opcode-6 command holding its id, the layout case 6 reads, in
     * units-array order. The run loop rereads script.size, so commands appended during a pass are
     * still reached in that pass.
     */
    private void queueEnemyCommands() {
        for (int index = 0; index < units.length; index++) {
            if (units[index] != null && units[index].enemy) {
                script.add((byte) 6);
                script.add(units[index].id);
            }
        }
    }
}
