public final class GameScreen extends BaseScreen implements Runnable {
    private static byte[][] tileTypes = (byte[][]) null;
    private static byte[][] cellTypes = (byte[][]) null;
    private static byte[][] unitIds = (byte[][]) null;
    private static byte[][] mapFlags = (byte[][]) null;
    private static short[] cellWeights = null;
    private static boolean[] cellVisited = null;
    private static short[] tileOffsets = null;
    private static byte difficulty = 1;
    private static byte mapWidth = 0;
    private static byte mapHeight = 0;
    private static byte mode = 0;
    private static byte playerSide = 1;
    private static byte phase = 1;
    private static byte[] counters = {0, 0, 0, 0, 0, 0, 0, 0};
    private static byte facing = 0;
    private static short frameDelay = 45;
    private static short cursorY = 45;
    private static short bonusTimer = 0;
    private static short offsetY = 0;
    private ByteList commandQueue = null;
    private Unit[] units = null;
    private boolean dirty = false;
    private byte selectedUnit = -1;
    private boolean hasPendingOrder = false;
    private static boolean flagE = false;
    private static boolean dialogOpen = false;
    private static boolean soundEnabled = true;
    private static boolean soundEnabled2 = true;
    private static boolean hintsEnabled = true;
    private static boolean allowSpecials = false;
    private ByteList board = null;
    private ByteList frameTimes = null;
    private ByteList auxQueue = null;
    public static int cameraX = 0;
    private static byte depth = 0;
    private static byte screenState = 0;
    private static String message = null;
    private static byte gameMode = 1;
    private static short bestY = 0;
    private static boolean playerTurn = true;
    private static String currentLabel = null;
    private static byte scrollOffset = 0;
    public static ByteList pathBuffer = null;
    public static ByteList actionMenu = null;
    private static boolean attackPending = false;
    private static int dropTarget = 0;

    private byte[] planMove(byte unitId, byte targetId) {
        byte x = -1;
        byte y = -1;
        byte[] cell = findFreeCell(getUnit(targetId).type, getUnit(targetId).x, getUnit(targetId).y);
        computePath(unitId, (int) cell[0], (int) cell[1]);
        int steps = 0;
        // Follow the path as far as the unit's move allowance reaches
        for (int index = 0; steps < Unit.stats[getUnit(unitId).type][1] && index < pathBuffer.size - 1; index += 2, steps++) {
            x = pathBuffer.get(index);
            y = pathBuffer.get(index + 1);
        }
        return new byte[]{x, y};
    }

    private byte findTarget(byte unitId) {
        byte x = getUnit(unitId).x;
        byte y = getUnit(unitId).y;
        byte target = -1;
        byte bestCost = 127;
        int hit = 0;
        byte range = getUnit(unitId).attackRange;
        int span = 0;
        byte row;
        // Scan a diamond of the given radius around the unit
        for (int rowPos = y - range; (row = (byte) rowPos) <= (byte) (y + range); rowPos = row + 1) {
            byte col;
            for (int colPos = x - span; (col = (byte) colPos) <= (byte) (x + span); colPos = col + 1) {
                if (col < mapWidth && col >= 0 && row < mapHeight && row >= 0) {
                    if (row == y) {
                        hit = 1;
                    }
                    // Picks the non-AI unit with the lowest hp, not the closest. A strict < keeps
                    // the first one in scan order on ties, and units with hp 127 or more are never
                    // chosen.
                    if (hasPiece(unitIds[col][row]) && !getUnit(unitIds[col][row]).aiControlled && getUnit(unitIds[col][row]).hp < bestCost) {
                        target = unitIds[col][row];
                        bestCost = getUnit(unitIds[col][row]).hp;
                    }
                }
            }
            if (hit == 0) {
                span++;
            } else {
                span--;
            }
        }
        return target;
    }

    private byte[] findFreeTile(byte unitId) {
        // Only unit types up to 16 that are not already standing on a 48/49 tile search; all
        // others get null.
        if (getUnit(unitId).type <= 16 && !inRange((int) tileTypes[getUnit(unitId).x][getUnit(unitId).y], 48, 49)) {
            byte x = getUnit(unitId).x;
            byte y = getUnit(unitId).y;
            int hit = 0;
            byte range = getUnit(unitId).moveRange;
            int span = 0;
            byte row;
            for (int rowPos = y - range; (row = (byte) rowPos) <= (byte) (y + range); rowPos = row + 1) {
                byte col;
                for (int colPos = x - span; (col = (byte) colPos) <= (byte) (x + span); colPos = col + 1) {
                    if (col < mapWidth && col >= 0 && row < mapHeight && row >= 0) {
                        if (row == y) {
                            hit = 1;
                        }
                        // Returns the first tile in scan order whose tile type is 48 or 49, whose
                        // cellTypes value is 127, and which computePath reaches. That tile is not
                        // necessarily the closest. Each candidate overwrites pathBuffer.
                        if (inRange((int) tileTypes[col][row], 48, 49) && cellTypes[col][row] == 127) {
                            computePath(unitId, (int) col, (int) row);
                            if (pathBuffer.size > 0) {
                                return new byte[]{col, row};
                            }
                        }
                    }
                }
                if (hit == 0) {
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

    private byte findNearestEnemy(byte centerX, byte centerY, byte range) {
        byte best = -1;
        byte bestCost = 127;
        int hit = 0;
        int span = 0;
        byte row;
        for (int row1 = centerY - range; (row = (byte) row1) <= (byte) (centerY + range); row1 = row + 1) {
            byte col;
            for (int col1 = centerX - span; (col = (byte) col1) <= (byte) (centerX + span); col1 = col + 1) {
                if (col < mapWidth && col >= 0 && row < mapHeight && row >= 0) {
                    if (row == centerY) {
                        hit = 1;
                    }
                    // Same selection rule as findTarget, but centred on the given cell, so callers
                    // can judge an attack from a planned destination. It returns the weakest unit
                    // in range, not the nearest.
                    if (hasPiece(unitIds[col][row]) && !getUnit(unitIds[col][row]).aiControlled && getUnit(unitIds[col][row]).hp < bestCost) {
                        best = unitIds[col][row];
                        bestCost = getUnit(unitIds[col][row]).hp;
                    }
                }
            }
            if (hit == 0) {
                span++;
            } else {
                span--;
            }
        }
        return best;
    }

    private void attackOrMove(byte unitId) {
        byte target;
        if ((target = findAdjacentEnemy(unitId, false)) != -1) {
            byte[] cell;
            if ((cell = planMove(unitId, target))[0] != -1 && cell[1] != -1) {
                // A move record is six bytes in this fixed order: opcode 14, two zero bytes, unit
                // id, destination x, destination y. An attack record is opcode 7, attacker id,
                // target id. Both must stay contiguous in commandQueue.
                commandQueue.add((byte) 14);
                commandQueue.add((byte) 0);
                commandQueue.add((byte) 0);
                commandQueue.add(unitId);
                commandQueue.add(cell[0]);
                commandQueue.add(cell[1]);
                byte nearest;
                if ((nearest = findNearestEnemy(cell[0], cell[1], getUnit(unitId).attackRange)) != -1) {
                    commandQueue.add((byte) 7);
                    commandQueue.add(unitId);
                    commandQueue.add(nearest);
                }
                return;
            }
        } else {
            // With no such unit within 10, the unit is dropped from auxQueue. A failed planMove
            // instead leaves both queues unchanged.
            auxQueue.remove(unitId);
        }
    }

    private void tryMoveAndAttack(byte unitId) {
        if (!inRange((int) tileTypes[getUnit(unitId).x][getUnit(unitId).y], 48, 49)) {
            byte[] cell;
            if ((cell = findFreeTile(unitId)) != null) {
                commandQueue.add((byte) 14);
                commandQueue.add((byte) 0);
                commandQueue.add((byte) 0);
                commandQueue.add(unitId);
                commandQueue.add(cell[0]);
                commandQueue.add(cell[1]);
                byte nearest;
                if ((nearest = findNearestEnemy(cell[0], cell[1], getUnit(unitId).attackRange)) != -1) {
                    commandQueue.add((byte) 7);
                    commandQueue.add(unitId);
                    commandQueue.add(nearest);
                }
                return;
            } else {
                byte enemy;
                byte[] moveCell;
                if ((enemy = findMoveTarget(unitId)) != -1 && (moveCell = planMove(unitId, enemy))[0] != -1 && moveCell[1] != -1) {
                    commandQueue.add((byte) 14);
                    commandQueue.add((byte) 0);
                    commandQueue.add((byte) 0);
                    commandQueue.add(unitId);
                    commandQueue.add(moveCell[0]);
                    commandQueue.add(moveCell[1]);
                    byte nearest;
                    if ((nearest = findNearestEnemy(moveCell[0], moveCell[1], getUnit(unitId).attackRange)) != -1) {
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
        byte x = getUnit(unitId).x;
        byte y = getUnit(unitId).y;
        int hit = 0;
        byte range = getUnit(unitId).attackRange;
        int span = 0;
        byte row;
        for (int rowPos = y - range; (row = (byte) rowPos) <= (byte) (y + range); rowPos = row + 1) {
            byte col;
            for (int colPos = x - span; (col = (byte) colPos) <= (byte) (x + span); colPos = col + 1) {
                if (col < mapWidth && col >= 0 && row < mapHeight && row >= 0) {
                    if (row == y) {
                        hit = 1;
                    }
                    // A candidate must be another unit in the same selection state, must not stand
                    // on cellTypes 17, and must have hp below its maxHp.
                    if (hasPiece(unitIds[col][row]) && sameSelectionState(unitId, getUnit(unitIds[col][row]).id)
                            && unitIds[col][row] != unitId && cellTypes[col][row] != 17
                            && getUnit(unitIds[col][row]).hp < getUnit(unitIds[col][row]).maxHp()) {
                        return unitIds[col][row];
                    }
                }
            }
            if (hit == 0) {
                span++;
            } else {
                span--;
            }
        }
        return -1;
    }

    private byte findAdjacentEnemy(byte unitId, boolean shortRange) {
        byte x = getUnit(unitId).x;
        byte y = getUnit(unitId).y;
        int hit = 0;
        int range = shortRange ? 5 : 10;
        int span = 0;
        byte row;
        for (int row1 = y - range; (row = (byte) row1) <= (byte) (y + range); row1 = row + 1) {
            byte col;
            for (int col1 = x - span; (col = (byte) col1) <= (byte) (x + span); col1 = col + 1) {
                if (col < mapWidth && col >= 0 && row < mapHeight && row >= 0) {
                    if (row == y) {
                        hit = 1;
                    }
                    // Returns the first other unit in scan order for which sameSelectionState
                    // holds. Radius is 5 when shortRange is set, otherwise 10.
                    if (hasPiece(unitIds[col][row]) && unitIds[col][row] != unitId && sameSelectionState(unitId, getUnit(unitIds[col][row]).id)) {
                        return unitIds[col][row];
                    }
                }
            }
            if (hit == 0) {
                span++;
            } else {
                span--;
            }
        }
        return -1;
    }

    private boolean hasAllyInReach(byte unitId) {
        byte x = getUnit(unitId).x;
        byte y = getUnit(unitId).y;
        int hit = 0;
        byte range = getUnit(unitId).attackRange;
        int span = 0;
        byte row;
        for (int rowPos = y - range; (row = (byte) rowPos) <= (byte) (y + range); rowPos = row + 1) {
            byte col;
            for (int colPos = x - span; (col = (byte) colPos) <= (byte) (x + span); colPos = col + 1) {
                if (col < mapWidth && col >= 0 && row < mapHeight && row >= 0) {
                    if (row == y) {
                        hit = 1;
                    }
                    if (hasPiece(unitIds[col][row]) && getUnit(unitIds[col][row]).aiControlled) {
                        byte type;
                        // Types 1 to 16 are tested against attackVsLowTypes and all other types
                        // against attackVsHighTypes. For example, hp 5 against an attack of 6
                        // leaves -1, which counts as within reach.
                        if (inRange((int) (type = getUnit(unitIds[col][row]).type), 1, 16)) {
                            if (getUnit(unitIds[col][row]).hp - getUnit(unitId).attackVsLowTypes <= 0) {
                                return true;
                            }
                        } else if (getUnit(unitIds[col][row]).hp - getUnit(unitId).attackVsHighTypes <= 0) {
                            return true;
                        }
                    }
                }
            }
            if (hit == 0) {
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
            byte current = index;
            if (index >= units.length) {
                return null;
            }
            if (units[current] != null && units[current].id == id) {
                return units[current];
            }
            index = (byte) (current + 1);
        }
    }

    private static boolean isPairListed(byte first, byte second) {
        // actionMenu is read as consecutive (first, second) pairs.
        for (int i = 0; i < actionMenu.size; i += 2) {
            if (actionMenu.get(i) == first && actionMenu.get(i + 1) == second) {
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

    private boolean handleUnit(Unit unit) {
        byte id = unit.id;
        // Both branches call findTarget again. Nothing changes the board between the calls, so
        // they return the same id.
        if (!unit.hasAttacked && findTarget(id) != -1) {
            if (auxQueue.contains(unit.id)) {
                byte[] cell;
                if ((cell = findFreeTile(id)) != null) {
                    int steps = 0;
                    byte nearest;
                    if ((nearest = findNearestEnemy(cell[0], cell[1], getUnit(id).attackRange)) != -1) {
                        // tryMoveAndAttack recomputes findFreeTile, so this call only confirms
                        // that an attack is possible from that tile.
                        tryMoveAndAttack(id);
                        return true;
                    }
                }
                // This branch runs only when hp is below stats[type][3] / 3, no unit in the same
                // selection state is within 5, and this unit cannot bring any AI unit to zero. For
                // example, with stats[type][3] = 31 the threshold is 10, so hp 9 qualifies and hp
                // 10 does not. In every other case the unit attacks findTarget in place.
                if (unit.hp < Unit.stats[unit.type][3] / 3 && (findAdjacentEnemy(unit.id, true) == -1 || unit.hp >= Unit.stats[unit.type][3] / 3)
                        && (unit.hp >= Unit.stats[unit.type][3] / 3 || !hasAllyInReach(unit.id))) {
                    attackOrMove(unit.id);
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

    private boolean tryBuff(Unit unit) {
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

    private boolean tryAttackUnit(Unit unit) {
        if (!unit.hasMoved && auxQueue.contains(unit.id)) {
            // Reads as (type is neither 11 nor 8) or (nobody needs support). Only types 8 and 11
            // with a damaged ally take the else branch.
            if (unit.type != 11 && unit.type != 8 || findAllyToSupport(unit.id) == -1) {
                // Returns true even when the chosen routine queues nothing, so finishTurn treats
                // the unit as handled.
                if (unit.hp >= Unit.stats[unit.type][3] / 3) {
                    tryMoveAndAttack(unit.id);
                    return true;
                } else {
                    attackOrMove(unit.id);
                    return true;
                }
            } else {
                byte supporter = findAllyToSupport(unit.id);
                byte[] cell;
                // Moves toward the damaged ally without attacking. If the ally cannot be reached,
                // nothing is queued and false is returned.
                if ((cell = planMove(unit.id, supporter))[0] != -1 && cell[1] != -1) {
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

    private void finishTurn() {
        if (gameMode <= 1) {
            byte index = 0;
            while (true) {
                byte current = index;
                if (index >= units.length) {
                    break;
                }
                // Because of short-circuiting, each AI unit queues at most one action: attack
                // first, then buff, then move. The null check must come first because the handlers
                // dereference the unit.
                if (units[current] != null
                        && (units[current] == null || units[current].aiControlled)
                        && !handleUnit(units[current])
                        && !tryBuff(units[current])) {
                    tryAttackUnit(units[current]);
                }
                index = (byte) (current + 1);
            }
            // Opcode 25 is skipped while a dialog is open. Opcode 36 and queueFirstIdleUnit always
            // follow the unit actions, so they run after every AI command.
            if (!dialogOpen) {
                commandQueue.add((byte) 25);
            }
            commandQueue.add((byte) 36);
            queueFirstIdleUnit();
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
    private static boolean isFlagOpcode(byte opcode) {
        switch (opcode) {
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
            byte current = index;
            if (index >= units.length) {
                return false;
            }
            // Type 16 units never count as active, even when their turn is open.
            if (units[current] != null && !units[current].aiControlled && !units[current].turnEnded && units[current].type != 16) {
                return true;
            }
            index = (byte) (current + 1);
        }
    }

    private boolean hasBasicTypes() {
        if (hasPiece((byte) 1) && hasPiece((byte) 2) && hasPiece((byte) 3)) {
            return true;
        }
        return false;
    }

    private boolean shouldAutoEnd() {
        int allDone = 1;
        if (dialogOpen) {
            return false;
        }
        if (units != null) {
            byte index = 0;
            while (true) {
                byte current = index;
                if (index >= units.length) {
                    break;
                }
                // allDone is cleared by any non-AI unit other than type 16 that has not ended its
                // turn and has neither moved nor attacked.
                if (units[current] != null && !units[current].aiControlled && units[current].type != 16 && !units[current].turnEnded
                        && !units[current].hasMoved && !units[current].hasAttacked && units[current].type != 16) {
                    allDone = 0;
                }
                index = (byte) (current + 1);
            }
            // Modes 2 and 3 skip the playerTurn and allQueuedFalse checks. The diamond scans are
            // placed after the cheap flags so short-circuiting can skip them.
            if (gameMode != 2 && gameMode != 3) {
                if (allDone != 0 && !attackPending && playerTurn
                        && !hasFriendlyNeighbor() && !hasEnemyInRange()
                        && hasActiveUnit() && hasReadyUnit() && !allQueuedFalse()) {
                    return true;
                } else {
                    return false;
                }
            } else {
                if (allDone != 0 && !attackPending
                        && !hasFriendlyNeighbor() && !hasEnemyInRange()
                        && hasActiveUnit() && hasReadyUnit()) {
                    return true;
                } else {
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    private boolean hasFriendlyNeighbor() {
        for (int index = 0; index < units.length; index++) {
            if (units[index] != null && !units[index].aiControlled && !units[index].hasAttacked) {
                byte x = units[index].x;
                byte y = units[index].y;
                int hit = 0;
                byte range = units[index].attackRange;
                int span = 0;
                byte row;
                for (int row1 = y - range; (row = (byte) row1) <= (byte) (y + range); row1 = row + 1) {
                    byte col;
                    for (int col1 = x - span; (col = (byte) col1) <= (byte) (x + span); col1 = col + 1) {
                        if (col < mapWidth && col >= 0 && row < mapHeight && row >= 0) {
                            if (row == y) {
                                hit = 1;
                            }
                            // A 127 in unitIds is skipped before getUnit, so an empty cell is
                            // never dereferenced.
                            if (unitIds[col][row] != 127 && getUnit(unitIds[col][row]).aiControlled) {
                                return true;
                            }
                        }
                    }
                    if (hit == 0) {
                        span++;
                    } else {
                        span--;
                    }
                }
            }
        }
        return false;
    }

    private boolean hasEnemyInRange() {
        for (int index = 0; index < units.length; index++) {
            if (units[index] != null && !units[index].aiControlled && !units[index].hasAttacked
                    && (units[index].type == 7 || units[index].type == 8
                    || units[index].type == 9 || units[index].type == 12
                    || units[index].type == 10 || units[index].type == 11)) {
                byte id = units[index].id;
                byte x = units[index].x;
                byte y = units[index].y;
                int hit = 0;
                byte range = units[index].attackRange;
                int span = 0;
                byte row;
                for (int row1 = y - range; (row = (byte) row1) <= (byte) (y + range); row1 = row + 1) {
                    byte col;
                    for (int col1 = x - span; (col = (byte) col1) <= (byte) (x + span); col1 = col + 1) {
                        if (col < mapWidth && col >= 0 && row < mapHeight && row >= 0) {
                            if (row == y) {
                                hit = 1;
                            }
                            // Types 7, 8 and 9 look for targetable non-AI units of type 16 or
                            // less. Types 10, 11 and 12 look for type 18 or more. The unit itself
                            // is excluded by id, and type 17 matches neither rule.
                            if ((units[index].type == 7 || units[index].type == 8 || units[index].type == 9)
                                    && unitIds[col][row] != 127
                                    && getUnit(unitIds[col][row]).type <= 16
                                    && !getUnit(unitIds[col][row]).aiControlled
                                    && getUnit(unitIds[col][row]).isTargetable()
                                    && unitIds[col][row] != id) {
                                return true;
                            }
                            if ((units[index].type == 10 || units[index].type == 11 || units[index].type == 12)
                                    && unitIds[col][row] != 127
                                    && getUnit(unitIds[col][row]).type >= 18
                                    && !getUnit(unitIds[col][row]).aiControlled
                                    && getUnit(unitIds[col][row]).isTargetable()
                                    && unitIds[col][row] != id) {
                                return true;
                            }
                        }
                    }
                    if (hit == 0) {
                        span++;
                    } else {
                        span--;
                    }
                }
            }
        }
        return false;
    }

    private boolean hasReadyUnit() {
        byte index = 0;
        while (true) {
            byte current = index;
            if (index >= units.length) {
                return false;
            }
            if (units[current] != null && units[current].aiControlled) {
                return true;
            }
            index = (byte) (current + 1);
        }
    }

    private static byte countTileKinds() {
        byte count = 0;
        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                // Counts cells whose cellTypes value lies from 1 to 36 inclusive.
                if (cellTypes[x][y] >= 1 && cellTypes[x][y] <= 36) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Returns true when no id in board has a piece; an empty board gives true. The byte index
     * limits board to 127 entries.
     */
    private boolean allQueuedFalse() {
        boolean result = true;
        byte index = 0;
        while (true) {
            byte current = index;
            if (index >= board.size) {
                return result;
            }
            if (hasPiece(board.get((int) current))) {
                result = false;
            }
            index = (byte) (current + 1);
        }
    }

    /**
     * Returns true when every id in frameTimes has a piece; an empty list gives true.
     */
    private boolean allQueuedTrue() {
        boolean result = true;
        byte index = 0;
        while (true) {
            byte current = index;
            if (index >= frameTimes.size) {
                return result;
            }
            if (!hasPiece(frameTimes.get((int) current))) {
                result = false;
            }
            index = (byte) (current + 1);
        }
    }

    /**
     * Returns the array slot rather than the unit, or -1 when the id is absent.
     */
    private byte indexOfUnit(byte id) {
        byte index = 0;
        while (true) {
            byte current = index;
            if (index >= units.length) {
                return -1;
            }
            if (units[current] != null && units[current].id == id) {
                return current;
            }
            index = (byte) (current + 1);
        }
    }

    private void resetForMessage(int index) {
        scrollOffset = 0;
        dirty = true;
        currentLabel = super.texts[index];
        // currentIndex is saved in dropTarget before state is switched to 28.
        dropTarget = super.currentIndex;
        super.state = 28;
        message = null;
    }
}
