public final class GameScreen extends BaseCanvas implements Runnable {
    private static byte[][] tileTypes = (byte[][]) null;
    private static byte[][] cellTypes = (byte[][]) null;
    private static byte[][] unitIds = (byte[][]) null;
    private static byte[][] mapFlags = (byte[][]) null;
    /**
     * cellWeights, cellVisited and tileOffsets hold one entry per map cell, mapWidth2 * mapHeight2
     * in all, for computePath.
     */
    private static short[] cellWeights = null;
    private static boolean[] cellVisited = null;
    /**
     * tileOffsets holds each cell's parent index on the current route, and -32768 means none.
     */
    private static short[] tileOffsets = null;
    private static byte difficulty = 1;
    private static int bonusTimer2 = 0;
    private static byte mapWidth2 = 0;
    private static byte mapHeight2 = 0;
    private static byte mode = 0;
    private static byte playerSide = 1;
    private static byte phase = 1;
    private static int score = 0;
    private static int score2 = 0;
    private static byte facing = 0;
    private static short frameDelay = 45;
    private static short cursorY = 45;
    private static byte canSave = 1;
    private ByteList commandQueue = null;
    private Unit[] units = null;
    private static boolean flagE = false;
    private static int spawnCountHolder = 0;
    private static boolean soundEnabled = true;
    private static boolean soundEnabled2 = true;
    private static boolean hintsEnabled = true;
    private static byte blinkCounter = 0;
    private ByteList board = null;
    public static int cameraX = 0;
    private static byte screenState = 0;
    private static int mapWidth = 0;
    private static int mapHeight = 0;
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
    private static int cursorX = 0;
    private static byte dirKeyB = 0;
    private static byte dirKeyC = 0;
    private static int animTicks = 0;
    private static int animFrame = 0;
    private static byte gameMode = 1;
    private static short bestY = 0;
    private static boolean playerTurn = true;
    private static int timeLimit = 500000;
    private static byte[] bestStars = new byte[17];
    private static String helpText = null;
    private static int highlightCount = 0;
    private static int attackIndex = 0;
    private static SoundPlayer soundPlayer = null;
    public static ByteList pathBuffer = null;
    public static byte[] pathDx = new byte[1000];
    public static byte[] pathDy = new byte[1000];
    public static int resultCode = 0;
    private static int buildingCount = 0;
    private static int roundCount = 0;
    private static int dropTarget = 0;
    private static int endTick = 0;
    private static int animLoops = 0;

    private void sendSelections() {
        for (int index = 0; index < units.length; index++) {
            if (units[index] != null && units[index].selected) {
                // Each selected unit adds a two-byte pair, 35 then its id, in array order.
                commandQueue.add((byte) 35);
                commandQueue.add(units[index].id);
            }
        }
    }

    private boolean hasPendingCommand(byte type) {
        // This matches any byte in board equal to type, wherever it sits.
        for (int index = 0; index < board.size; index++) {
            if (board.get(index) == type) {
                return true;
            }
        }
        return false;
    }

    private static int computeChecksum() {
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
        if (inRange((int) unitType, 1, 16)) {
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
        } else if (inRange((int) unitType, 18, 28)) {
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
        } else if (inRange((int) unitType, 30, 32) && !isTileFree(col, row)) {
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
        if (!useRoute && hasPiece(unitId)) {
            computePath(unitId, (int) col, (int) row);
        } else {
            // This returns early when the unit has no piece, and dirKeyB and dirKeyC then keep
            // their old values.
            if (!useRoute || !hasPiece(unitId)) {
                return;
            }
            // With a route requested, the target is first moved to a neighbouring tile that suits
            // the unit's type.
            byte[] step = findFreeCell(getUnit(unitId).type, col, row);
            computePath(unitId, (int) step[0], (int) step[1]);
            // computePath only fills pathBuffer and leaves tileX and tileY as they were, so this
            // tests the unit's current tile, not the target. Tile types 24 to 39 set terrainFlag
            // for every type except 30 and 31.
            if (inRange((int) tileTypes[getUnit(unitId).tileX][getUnit(unitId).tileY], 24, 39) && getUnit(unitId).type != 31 && getUnit(unitId).type != 30) {
                getUnit(unitId).terrainFlag = 1;
            }
        }
        // This records the unit's tile as it was when the move was issued.
        dirKeyB = getUnit(unitId).tileX;
        dirKeyC = getUnit(unitId).tileY;
    }

    private static short squaredDistance(short from, short to) {
        // Cells are indexed as col + row * mapWidth2. With width 10, from 23 (col 3, row 2) to 47
        // (col 7, row 4) gives dx -4, dy -2 and a result of 20.
        short dx = (short) (from % mapWidth2 - to % mapWidth2);
        short dy = (short) (from / mapWidth2 - to / mapWidth2);
        return (short) (dx * dx + dy * dy);
    }

    // Best-first search over the map grid; the resulting tile steps are stored in pathBuffer.
    private void computePath(byte unitId, int destCol, int destRow) {
        // This resets every cell before each search: 32767 means not yet reached and -32768 in
        // tileOffsets means no parent.
        for (int idx = 0; idx < mapWidth2 * mapHeight2; idx++) {
            cellWeights[idx] = 32767;
            cellVisited[idx] = false;
            tileOffsets[idx] = -32768;
        }
        // This uses the same col + row * mapWidth2 indexing as squaredDistance and tileOffsets.
        short startIdx = (short) (getUnit(unitId).tileX + getUnit(unitId).tileY * mapWidth2);
        short destIdx = (short) (destRow * mapWidth2 + destCol);
        cellWeights[startIdx] = squaredDistance(startIdx, destIdx);
        int found = 0;
        while (true) {
            int pass = found;
            while (true) {
                if (pass == 0) {
                    short best = -1;
                    short bestCost = 32767;
                    // Only unvisited cells with a weight strictly below 32767 are picked, so cells
                    // never reached as a neighbour can't be chosen. When none remain, best stays
                    // -1 and the search ends without a route.
                    for (int k = 0; k < mapWidth2 * mapHeight2; k++) {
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
                        // best+mapWidth2, best-mapWidth2 and best±1 can leave the array or wrap
                        // onto the next row.
                        if (canUnitEnter(unitId, (byte) (best % mapWidth2), (byte) (best / mapWidth2 + 1)) && !cellVisited[best + mapWidth2]) {
                            // The weight is only the squared straight-line distance to the target,
                            // with no travelled cost added. A cell reached again keeps the same
                            // weight, but its parent moves to the latest expanded cell.
                            cellWeights[best + mapWidth2] = squaredDistance(destIdx, (short) (best + mapWidth2));
                            tileOffsets[best + mapWidth2] = best;
                        }
                        if (canUnitEnter(unitId, (byte) (best % mapWidth2), (byte) (best / mapWidth2 - 1)) && !cellVisited[best - mapWidth2]) {
                            cellWeights[best - mapWidth2] = squaredDistance(destIdx, (short) (best - mapWidth2));
                            tileOffsets[best - mapWidth2] = best;
                        }
                        if (canUnitEnter(unitId, (byte) (best % mapWidth2 - 1), (byte) (best / mapWidth2)) && !cellVisited[best - 1]) {
                            cellWeights[best - 1] = squaredDistance(destIdx, (short) (best - 1));
                            tileOffsets[best - 1] = best;
                        }
                        if (canUnitEnter(unitId, (byte) (best % mapWidth2 + 1), (byte) (best / mapWidth2)) && !cellVisited[best + 1]) {
                            cellWeights[best + 1] = squaredDistance(destIdx, (short) (best + 1));
                            tileOffsets[best + 1] = best;
                        }
                        continue;
                    }
                    // No route was found, so the walk below starts at a destIdx with no parent and
                    // leaves pathBuffer empty.
                    pathBuffer = new ByteList();
                }
                int steps = 0;
                // This follows parent links back from the target. It stops at the start cell,
                // whose tileOffsets entry stays -32768, so the steps come out in reverse and the
                // start itself is not a step.
                for (short node = destIdx; tileOffsets[node] != -32768; node = tileOffsets[node]) {
                    int dx = 0;
                    int dy = 0;
                    // The difference between a cell and its parent gives the step. For example,
                    // with mapWidth2 10, 34 minus 24 gives dy 1, and 34 minus 33 gives dx 1.
                    if (node - tileOffsets[node] == 1) {
                        dx = 1;
                    }
                    if (node - tileOffsets[node] == -1) {
                        dx = -1;
                    }
                    if (node - tileOffsets[node] == mapWidth2) {
                        dy = 1;
                    }
                    if (node - tileOffsets[node] == -mapWidth2) {
                        dy = -1;
                    }
                    // pathDx and pathDy hold 1000 entries, which caps the number of steps a route
                    // may have.
                    pathDx[steps] = (byte) dx;
                    pathDy[steps] = (byte) dy;
                    steps++;
                }
                pathBuffer = new ByteList();
                byte curX = getUnit(unitId).tileX;
                byte curY = getUnit(unitId).tileY;
                // The steps are replayed from the unit's tile toward the target and stored as
                // absolute x,y pairs. The start tile is left out and the target is the last pair.
                // When start equals target, the buffer is empty.
                for (int s = steps - 1; s > -1; s--) {
                    curX += pathDx[s];
                    curY += pathDy[s];
                    pathBuffer.add(curX);
                    pathBuffer.add(curY);
                }
                return;
            }
        }
    }

    private boolean addUnit(byte unitType, byte col, byte row) {
        // Because maxId starts at 1, the first id handed out is at least 2. Ids are bytes, so a
        // largest id of 127 wraps the new id to -128.
        byte maxId = 1;
        // The array grows by one slot on every call, and the new unit always takes the last slot.
        Unit[] grown = new Unit[units.length + 1];
        byte index = 0;
        while (true) {
            byte slot = index;
            if (index >= units.length) {
                break;
            }
            if (units[slot] != null && maxId < units[slot].id) {
                maxId = units[slot].id;
            }
            grown[slot] = units[slot];
            index = (byte) (slot + 1);
        }
        byte newId = (byte) (maxId + 1);
        units = grown;
        units[units.length - 1] = Unit.create(unitType, newId, col, row);
        units[units.length - 1].status = 1;
        // The grid keeps the new id and the created unit's type at its tile. This must match the
        // unit array for lookups by cell.
        unitIds[col][row] = newId;
        cellTypes[col][row] = units[units.length - 1].type;
        // A selected new unit queues the same 35-plus-id pair that sendSelections sends.
        if (units[units.length - 1].selected) {
            commandQueue.add((byte) 35);
            commandQueue.add(newId);
        }
        // In game mode -4, selected units are counted in frameDelay and all others in cursorY.
        if (gameMode == -4 && units[units.length - 1].selected) {
            frameDelay++;
        } else if (gameMode == -4) {
            cursorY++;
        }
        // The result is always true.
        return true;
    }

    private boolean hasSelectedUnitAt(byte x1, byte y1, byte x2, byte y2) {
        for (int index = 0; index < units.length; index++) {
            if (units[index] != null && units[index].selected && hasUnitAt(units[index].id, x1, y1, x2, y2)) {
                return true;
            }
        }
        return false;
    }

    private boolean hasOtherUnitAt(byte x1, byte y1, byte x2, byte y2) {
        for (int index = 0; index < units.length; index++) {
            if (units[index] != null && !units[index].selected && hasUnitAt(units[index].id, x1, y1, x2, y2)) {
                return true;
            }
        }
        return false;
    }

    private boolean hasUnitAt(byte unitId, byte x1, byte y1, byte x2, byte y2) {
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
        if (hasPiece(unitId) && getUnit(unitId).pixelX == col * 32 && getUnit(unitId).pixelY == row * 32) {
            return true;
        }
        return false;
    }

    private boolean sameSelectionState(byte first, byte second) {
        boolean firstSelected = getUnit(first).selected;
        boolean secondSelected = getUnit(second).selected;
        // This is true when both units are selected or both are not.
        if (!firstSelected && !secondSelected) {
            return true;
        }
        if (firstSelected && secondSelected) {
            return true;
        }
        return false;
    }

    private void updateState() {
        if (super.state == 0) {
            if (super.splashStep == 1) {
                loadLogo(1);
                super.splashStep++;
                super.tick = 1;
            }
            if (super.splashStep == 4) {
                loadLogo(2);
                super.splashStep++;
                super.tick = 1;
            }
            // The splash advances one step every 32 ticks. Resetting tick to 1 when a logo loads
            // restarts that count.
            if ((super.tick & 0x1f) == 0) {
                super.splashStep++;
            }
            // At step 6 the splash leaves: difficulty 1 goes to state 77 when more than one
            // language exists, otherwise to 76, and any other difficulty goes to 8.
            if (super.splashStep == 6) {
                BaseCanvas canvas;
                int nextScreen;
                if (difficulty == 1) {
                    if (Unit.languages.length > 1) {
                        canvas = this;
                        nextScreen = 77;
                    } else {
                        canvas = this;
                        nextScreen = 76;
                    }
                } else {
                    canvas = this;
                    nextScreen = 8;
                }
                canvas.state = nextScreen;
            }
            // Splash updates return before key processing, so key flags are not aged during the
            // splash.
            return;
        }
        for (int slot = 0; slot < 11; slot++) {
            // A key slot whose bit 0 is set gains 4 here, so a fresh press reads above the
            // keyThreshold of 3 for exactly this update. For example, 1 becomes 5 and 3 becomes 7,
            // while a held value of 2 stays 2 and is not above the threshold.
            super.keys[slot] += (super.keys[slot] & 1) << 2;
        }
        // Handlers compare keys against keyThreshold, so this must stay 3 to match the +4 press
        // marker added above.
        super.keyThreshold = 3;
        super.keyRepeat = 1;
        switch (super.state) {
            case 1:
                updateMainMenu();
                break;
            case 2:
                handleKeys();
                break;
            case 3:
                updateBattleActions();
                break;
            case 4:
                updatePauseReturn();
                break;
            case 5:
                updateMenuNav();
                break;
            case 6:
                handleStartState();
                break;
            case 7:
                updateUnitMove();
                break;
            case 8:
                updateSubmenuExit();
                break;
            case 9:
                updateOptionsMenu();
                break;
            case 10:
                updateExitPrompt();
                break;
            case 11:
                handleMainMenu();
                break;
            case 12:
                updateScrollPanel();
                break;
            case 13:
                handleActionMenu();
                break;
            case 14:
                handleWaitState();
                break;
            case 15:
                handleCounterState();
                break;
            case 16:
                updateSettingsMenu();
                break;
            case 17:
                handleOptionsMenu();
                break;
            case 18:
                handleShopPurchase();
                break;
            case 19:
                handleSelectMode();
                break;
            case 20:
                updateNewGame();
                break;
            case 21:
                handleUnitSetup();
                break;
            case 22:
                handleNewGameSetup();
                break;
            case 23:
                updateOptions();
                break;
            case 24:
                handleTimeoutState();
                break;
            case 25:
                updateGameMenu();
                break;
            case 26:
                handleSaveGame();
                break;
            case 27:
                handleSoundToggle();
                break;
            case 29:
                handleDifficultyMenu();
                break;
            case 34:
                handleLevelSelect();
                break;
            case 35:
                handleFinishState();
                break;
            case 39:
                updateSoundMenu();
                break;
            case 40:
                updateClearMessage();
                break;
            case 41:
                updateAttackResult();
                break;
            case 42:
                updateCancelMove();
                break;
            case 44:
                handleExitState();
                break;
            case 46:
                updateTurnActions();
                break;
            case 47:
                updateWinPrompt();
                break;
            case 48:
                handleStartGameSetup();
                break;
            case 49:
                updateLevelSelect();
                break;
            case 50:
                handlePauseState();
                break;
            case 51:
                handleLoadingState();
                break;
            case 52:
                updateStartScreen();
                break;
            case 53:
            case 56:
                handleSubmenuNavigation();
                break;
            case 54:
                handleCountdownState();
                break;
            case 55:
                handleAfterState();
                break;
            case 57:
                handleTextLevelSelect();
                break;
            case 58:
                handleScoreScreen();
                break;
            case 59:
                handleRetryState();
                break;
            case 60:
                updateMoveTowardC();
                break;
            case 61:
                updateMoveTowardA();
                break;
            case 62:
                updateMoveTowardB();
                break;
            case 69:
                handleResetState();
                break;
            case 74:
                updateCountdown();
                break;
            case 75:
                handleDelayState();
                break;
            case 76:
                updateGameOverChoice();
                break;
            case 77:
                updateLanguageSelect();
                break;
            default:
                break;
        }
        for (int slot = 0; slot < 11; slot++) {
            byte[] bits;
            int arrIdx;
            byte keyVal;
            int mask;
            if (super.keys[slot] > 3) {
                bits = super.keys;
                arrIdx = slot;
                keyVal = bits[arrIdx];
                mask = 2;
            } else {
                bits = super.keys;
                arrIdx = slot;
                keyVal = bits[arrIdx];
                mask = 3;
            }
            // After the handlers run, values above 3 keep only bit 1 and the rest keep bits 0 and
            // 1. So 5 becomes 0 and 7 becomes 2, and the one-update press flag added above is gone
            // by the next call.
            bits[arrIdx] = (byte) (keyVal & mask);
        }
    }

    private void updateMenuCursor() {
        if (super.state == 9 && Unit.languages.length <= 1) {
            // keys[0] moves the cursor up and keys[1] moves it down. Going past either end wraps,
            // so up from 0 lands on menuLength - 1.
            if (super.keys[0] > super.keyThreshold && --BaseCanvas.menuCursor[super.state] < 0) {
                BaseCanvas.menuCursor[super.state] = BaseCanvas.menuLength[super.state] - 1;
            }
            if (super.keys[1] <= super.keyThreshold) {
                return;
            }
            if (++BaseCanvas.menuCursor[super.state] <= BaseCanvas.menuLength[super.state] - 1) {
                return;
            }
        } else {
            if (super.keys[0] > super.keyThreshold && --BaseCanvas.menuCursor[super.state] < 0) {
                BaseCanvas.menuCursor[super.state] = BaseCanvas.menuLength[super.state] - 1;
            }
            if (super.keys[1] <= super.keyThreshold) {
                return;
            }
            if (++BaseCanvas.menuCursor[super.state] <= BaseCanvas.menuLength[super.state] - 1) {
                return;
            }
        }
        // This is reached only when moving down passed the last entry.
        BaseCanvas.menuCursor[super.state] = 0;
    }

    private void updateMainMenu() {
        updateMenuCursor();
        if (super.keys[4] <= super.keyThreshold && super.keys[5] <= super.keyThreshold) {
            if (super.keys[6] > super.keyThreshold) {
                super.state = 10;
                return;
            }
            return;
        }
        BaseCanvas canvas;
        int nextScreen;
        switch (BaseCanvas.menuCursor[super.state]) {
            case 0:
                playerTurn = true;
                // Each choice stores the current state as the target's previousState, so backing
                // out of the target returns here.
                BaseCanvas.previousState[19] = super.state;
                canvas = this;
                nextScreen = 19;
                break;
            case 1:
                BaseCanvas.listIndex = 0;
                BaseCanvas.listOffset = 0;
                BaseCanvas.previousState[21] = super.state;
                canvas = this;
                nextScreen = 21;
                break;
            case 2:
                BaseCanvas.previousState[9] = super.state;
                canvas = this;
                nextScreen = 9;
                break;
            case 3:
                BaseCanvas.previousState[11] = super.state;
                canvas = this;
                nextScreen = 11;
                break;
            case 4:
                BaseCanvas.previousState[13] = super.state;
                canvas = this;
                nextScreen = 13;
                break;
            default:
                return;
        }
        canvas.state = nextScreen;
    }

    private void updateOptionsMenu() {
        updateMenuCursor();
        // The state changes before the confirm check below. If back and confirm come in the same
        // update, the cursor of the returned-to screen is the one read.
        if (super.keys[6] > super.keyThreshold) {
            saveState();
            super.state = BaseCanvas.previousState[9];
        }
        if (super.keys[4] > super.keyThreshold || super.keys[5] > super.keyThreshold) {
            switch (BaseCanvas.menuCursor[super.state]) {
                case 0:
                    soundEnabled = !soundEnabled;
                    return;
                case 1:
                    soundEnabled2 = !soundEnabled2;
                    if (soundEnabled2) {
                        SoundPlayer.vibrate(500);
                        return;
                    }
                    break;
                case 2:
                    hintsEnabled = !hintsEnabled;
                    return;
                case 3:
                    // Language choice opens only when more than one language exists.
                    if (Unit.languages.length > 1) {
                        BaseCanvas.previousState[57] = super.state;
                        super.state = 57;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void updateSoundMenu() {
        updateMenuCursor();
        if (super.keys[6] > super.keyThreshold) {
            saveState();
            super.state = BaseCanvas.previousState[39];
        }
        if (super.keys[4] > super.keyThreshold || super.keys[5] > super.keyThreshold) {
            switch (BaseCanvas.menuCursor[super.state]) {
                case 0:
                    soundEnabled = !soundEnabled;
                    // This starts or stops the player only if one exists. The flag is toggled
                    // either way.
                    if (soundPlayer != null) {
                        if (soundEnabled) {
                            soundPlayer.play();
                            return;
                        }
                        soundPlayer.stop();
                        return;
                    }
                    break;
                case 1:
                    soundEnabled2 = !soundEnabled2;
                    if (soundEnabled2) {
                        SoundPlayer.vibrate(500);
                        return;
                    }
                    break;
                case 2:
                    hintsEnabled = !hintsEnabled;
                    break;
                default:
                    break;
            }
        }
    }

    private void updateGameMenu() {
        updateMenuCursor();
        if (super.keys[4] > super.keyThreshold || super.keys[5] > super.keyThreshold) {
            BaseCanvas canvas;
            int nextScreen;
            switch (BaseCanvas.menuCursor[super.state]) {
                case 0:
                    BaseCanvas.listIndex = 0;
                    BaseCanvas.previousState[5] = super.state;
                    canvas = this;
                    nextScreen = 5;
                    canvas.state = nextScreen;
                    break;
                case 1:
                    {
                        // Screen 34 opens only when flagE is set and the cursor is free. Otherwise
                        // screen 35 shows text 135 without flagE, or text 133 with it.
                        if (flagE && isCursorFree()) {
                            BaseCanvas.listIndex = 0;
                            BaseCanvas.previousState[34] = super.state;
                            canvas = this;
                            nextScreen = 34;
                            canvas.state = nextScreen;
                            break;
                        }
                        String[] menuText;
                        int textIndex;
                        if (!flagE) {
                            menuText = super.texts;
                            textIndex = 135;
                        } else {
                            menuText = super.texts;
                            textIndex = 133;
                        }
                        helpText = menuText[textIndex];
                        BaseCanvas.previousState[35] = super.state;
                        canvas = this;
                        nextScreen = 35;
                        canvas.state = nextScreen;
                        break;
                    }
                case 2:
                    // Saving is blocked during the opponent's turn in game mode 3 and whenever
                    // canSave is 0.
                    if (gameMode == 3 && !playerTurn || canSave == 0) {
                        break;
                    }
                    BaseCanvas.listIndex = 0;
                    BaseCanvas.previousState[29] = super.state;
                    canvas = this;
                    nextScreen = 29;
                    canvas.state = nextScreen;
                    break;
                case 3:
                    if (gameMode == 3 && !playerTurn) {
                        break;
                    }
                    BaseCanvas.previousState[27] = super.state;
                    canvas = this;
                    nextScreen = 27;
                    canvas.state = nextScreen;
                    break;
                case 4:
                    BaseCanvas.previousState[39] = super.state;
                    canvas = this;
                    nextScreen = 39;
                    canvas.state = nextScreen;
                    break;
                case 5:
                    BaseCanvas.previousState[26] = super.state;
                    canvas = this;
                    nextScreen = 26;
                    canvas.state = nextScreen;
                    break;
                default:
                    break;
            }
        }
        // This is checked after the selection, so back overrides a screen chosen in the same
        // update.
        if (super.keys[6] > super.keyThreshold) {
            super.state = 2;
        }
    }

    private void updateSettingsMenu() {
        updateMenuCursor();
        // listIndex wraps within 1 to 10: stepping down from 1 gives 10, and stepping up from 10
        // gives 1.
        if (super.keys[2] > super.keyThreshold && --BaseCanvas.listIndex <= 0) {
            BaseCanvas.listIndex = 10;
        }
        if (super.keys[3] > super.keyThreshold && ++BaseCanvas.listIndex > 10) {
            BaseCanvas.listIndex = 1;
        }
        if (super.keys[6] > super.keyThreshold) {
            super.state = BaseCanvas.previousState[16];
        }
        // Only keys[5] starts the stage, with mode taken from listIndex and resultCode cleared
        // first.
        if (super.keys[5] > super.keyThreshold) {
            gameMode = -3;
            resultCode = 0;
            mode = (byte) BaseCanvas.listIndex;
            advanceStage(mode, (byte) 0);
        }
    }
}
