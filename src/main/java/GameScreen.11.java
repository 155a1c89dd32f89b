import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
    private static byte[][] tileTypes = (byte[][]) null;
    private static byte[][] cellTypes = (byte[][]) null;
    private static byte[][] unitIds = (byte[][]) null;
    private static byte[][] mapFlags = (byte[][]) null;
    private static short[] cellWeights = null;
    private static short[] tileOffsets = null;
    private static byte mapWidth2 = 0, mapHeight2 = 0;
    private static byte mode = 0;
    private static byte playerSide = 1;
    private static byte phase = 1;
    private static byte facing = 0;
    private static short frameDelay = 45;
    private static byte cursorIndex = 0;
    private Unit[] units = null;
    private byte selectedUnit = -1;
    private boolean hasPendingOrder = false;
    private static int languageIndex = 0;
    public static int cameraX = 0, cameraY = 0;
    private static byte depth = 0, screenState = 0, cursorCol = 0, cursorRow = 0;
    private static int barX = 0, anchorY = 0;
    private static byte dirKeyA = 0;
    private static byte gameMode = 1;
    private static short bestX = 0;
    private static boolean playerTurn = true;
    private static byte chosenDifficulty = 0;
    private static byte scrollOffset = 0;
    private Image crosshairImage = null, iconImage = null, tileImage2 = null,
            titleImage = null, borderImage = null;
    public static ByteList pathBuffer = null;
    public static ByteList actionMenu = null;
    public static int bannerX = 0;
    private static boolean attackPending = false;
    private void handleKeys() {
        // Indexes 6, 7, 8, 9, 5 and 4 fire once per press through pressThreshold. The arrow keys 0
        // to 3 use repeatThreshold so they repeat while held.
        if (keyStates[6] > pressThreshold) {
            returnStates[25] = state;
            state = 25;
        }
        // cycle backwards to the previous selectable unit
        if (keyStates[7] > pressThreshold) {
            int var1 = units.length - 1;
            if (selectedUnit != -1) {
                var1 = indexOfUnit(selectedUnit);
            }
            do {
                if (--var1 >= 0) {
                    // selectedUnit is reset before the null check, so a null slot leaves -1 rather
                    // than a stale id.
                    selectedUnit = -1;
                    if (units[var1] == null) {
                        continue;
                    }
                } else {
                    // Wrapping below index 0 restarts from the last slot.
                    var1 = units.length - 1;
                    if (units[var1] == null) {
                        continue;
                    }
                }
                selectedUnit = units[var1].id;
            } while (!hasPiece(selectedUnit) || getUnit(selectedUnit).isEnemy
                    || units[var1] == null || getUnit(selectedUnit).inactive
                    || getUnit(selectedUnit).type == 16);
            if (playerTurn) {
                hasPendingOrder = true;
                if (!getUnit(selectedUnit).hasMoved) {
                    buildMoveRange();
                } else {
                    actionMenu.clear();
                }
            }

            cursorCol = getUnit(selectedUnit).col;
            cursorRow = getUnit(selectedUnit).row;
        }
        // cycle forwards to the next selectable unit
        if (keyStates[8] > pressThreshold) {
            int var2 = -1;
            if (selectedUnit != -1) {
                var2 = indexOfUnit(selectedUnit);
            }
            do {
                ++var2;
                if (var2 < units.length) {
                    selectedUnit = -1;
                    if (units[var2] == null) {
                        continue;
                    }
                    selectedUnit = units[var2].id;
                } else {
                    // Wrapping past the end restarts from slot 0.
                    var2 = 0;
                    if (units[0] == null) {
                        continue;
                    }
                    selectedUnit = units[0].id;
                }
            } while (!hasPiece(selectedUnit) || getUnit(selectedUnit).isEnemy
                    || units[var2] == null || getUnit(selectedUnit).inactive
                    || getUnit(selectedUnit).type == 16);
            if (playerTurn) {
                hasPendingOrder = true;
                if (!getUnit(selectedUnit).hasMoved) {
                    buildMoveRange();
                } else {
                    actionMenu.clear();
                }
            }

            cursorCol = getUnit(selectedUnit).col;
            cursorRow = getUnit(selectedUnit).row;
        }
        // In gameMode 3 this screen opens only during the player's turn.
        if (keyStates[9] > pressThreshold && gameMode < 3 || keyStates[9] > pressThreshold
                && gameMode == 3 && playerTurn) {
            returnStates[27] = state;
            state = 27;
        }
        if (keyStates[5] > pressThreshold) {
            scrollOffset = 0;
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
        if (keyStates[4] > pressThreshold) {
            // A unit can be picked only while the view is settled on the cursor cell, when barX +
            // cameraX equals cursorCol * 32. For column 3 that is 96. A value of 127 in unitIds is
            // treated as no unit.
            if (!hasPendingOrder && unitIds[cursorCol][cursorRow] != 127
                    && hasPiece(unitIds[cursorCol][cursorRow])
                    && !getUnit(unitIds[cursorCol][cursorRow]).isEnemy
                    && !getUnit(unitIds[cursorCol][cursorRow]).inactive
                    && barX + cameraX == cursorCol * 32
                    && anchorY + cameraY == cursorRow * 32) {
                if (gameMode != 3 || playerTurn) {
                    selectedUnit = unitIds[cursorCol][cursorRow];
                    hasPendingOrder = true;
                    // A unit standing on a cell of type 16 cannot stay selected.
                    if (cellTypes[cursorCol][cursorRow] == 16) {
                        selectedUnit = -1;
                        return;
                    }

                    if (!getUnit(selectedUnit).hasMoved
                            && getUnit(unitIds[cursorCol][cursorRow]).type != 16) {
                        buildMoveRange();
                    } else {
                        actionMenu.clear();
                    }
                }
                return;
            }
            if (!hasPendingOrder && unitIds[cursorCol][cursorRow] != 127
                    && hasPiece(unitIds[cursorCol][cursorRow])
                    && getUnit(unitIds[cursorCol][cursorRow]).isEnemy
                    && barX + cameraX == cursorCol * 32
                    && anchorY + cameraY == cursorRow * 32) {
                if (actionMenu != null) {
                    actionMenu.clear();
                    return;
                }
            } else if (hasPendingOrder && hasPiece(selectedUnit)
                    && cellTypes[cursorCol][cursorRow] == 127 && selectedUnit != -1
                    && getUnit(selectedUnit).type != 16) {
                if (hasPiece(selectedUnit) && !getUnit(selectedUnit).hasMoved) {
                    if (isPairListed(cursorCol, cursorRow)) {
                        attackPending = false;
                        dirKeyA = selectedUnit;
                        moveUnit(selectedUnit, cursorCol, cursorRow, false);
                        actionMenu.clear();
                        state = 31;
                        return;
                    }
                }
            } else {
                // Support actions are tested before the enemy check. Only types 7 to 9 use
                // applyAttackBonus and only types 10 to 12 use applyRangedBonus. Either one ends
                // the selection.
                if (hasPendingOrder && hasPiece(selectedUnit)
                        && hasPiece(unitIds[cursorCol][cursorRow])
                        && !getUnit(unitIds[cursorCol][cursorRow]).isEnemy
                        && !getUnit(unitIds[cursorCol][cursorRow]).inactive
                        && getUnit(unitIds[cursorCol][cursorRow]).acceptsSupport()
                        && hasTargetInRange(selectedUnit, unitIds[cursorCol][cursorRow])
                        && selectedUnit != -1
                        && selectedUnit != unitIds[cursorCol][cursorRow]
                        && (getUnit(selectedUnit).type == 7
                            || getUnit(selectedUnit).type == 8
                            || getUnit(selectedUnit).type == 9)) {
                    applyAttackBonus(selectedUnit, unitIds[cursorCol][cursorRow]);
                    attackPending = false;
                    selectedUnit = -1;
                    hasPendingOrder = false;
                    return;
                }
                if (hasPendingOrder && hasPiece(selectedUnit)
                        && hasPiece(unitIds[cursorCol][cursorRow])
                        && !getUnit(unitIds[cursorCol][cursorRow]).isEnemy
                        && !getUnit(unitIds[cursorCol][cursorRow]).inactive
                        && getUnit(unitIds[cursorCol][cursorRow]).acceptsSupport()
                        && hasTargetInRange(selectedUnit, unitIds[cursorCol][cursorRow])
                        && selectedUnit != -1
                        && selectedUnit != unitIds[cursorCol][cursorRow]
                        && (getUnit(selectedUnit).type == 10
                            || getUnit(selectedUnit).type == 11
                            || getUnit(selectedUnit).type == 12)) {
                    applyRangedBonus(selectedUnit, unitIds[cursorCol][cursorRow]);
                    attackPending = false;
                    selectedUnit = -1;
                    hasPendingOrder = false;
                    return;
                }
                if (hasPendingOrder && hasPiece(selectedUnit)
                        && hasPiece(unitIds[cursorCol][cursorRow])
                        && getUnit(unitIds[cursorCol][cursorRow]).isEnemy && selectedUnit != -1) {
                    attack(selectedUnit, unitIds[cursorCol][cursorRow]);
                    attackPending = false;
                } else if (hasPendingOrder && hasPiece(unitIds[cursorCol][cursorRow])
                        && !getUnit(unitIds[cursorCol][cursorRow]).inactive
                        && !getUnit(unitIds[cursorCol][cursorRow]).isEnemy) {
                    // Pressing on the already selected unit deselects it.
                    if (selectedUnit == unitIds[cursorCol][cursorRow]) {
                        selectedUnit = -1;
                        hasPendingOrder = false;
                        return;
                    }

                    selectedUnit = unitIds[cursorCol][cursorRow];
                    hasPendingOrder = true;
                    if (cellTypes[cursorCol][cursorRow] == 16) {
                        selectedUnit = -1;
                        return;
                    }

                    if (!getUnit(selectedUnit).hasMoved
                            && getUnit(unitIds[cursorCol][cursorRow]).type != 16) {
                        buildMoveRange();
                    } else {
                        actionMenu.clear();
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
        actionMenu = new ByteList();
        boolean var1 = false;

        byte var4;
        // On tiles 24 to 39 the range drops to 1, except for unit types 30 and 31.
        if (inRange(tileTypes[getUnit(selectedUnit).col][getUnit(selectedUnit).row], 24, 39)
                && getUnit(selectedUnit).type != 31 && getUnit(selectedUnit).type != 30) {
            var4 = 1;
        } else {
            var4 = getUnit(selectedUnit).moveRange;
        }

        byte var5 = getUnit(selectedUnit).col;
        byte var6 = getUnit(selectedUnit).row;
        int var7 = 0;

        for (byte var3 = (byte) (var6 - var4); var3 <= (byte) (var6 + var4); ++var3) {
            for (byte var8 = (byte) (var5 - var7); var8 <= (byte) (var5 + var7); ++var8) {
                if (var8 < mapWidth2 && var8 >= 0 && var3 < mapHeight2 && var3 >= 0) {
                    computePath(selectedUnit, (int) var8, (int) var3);
                    // pathBuffer holds col,row byte pairs, so size / 2 is the step count. A cell
                    // is kept only if a path exists and it is no longer than the range. An empty
                    // path rejects the cell.
                    if (pathBuffer.size > 0 && pathBuffer.size / 2 <= var4) {
                        // actionMenu keeps the same col,row pair layout, two bytes per reachable
                        // cell.
                        actionMenu.add(var8);
                        actionMenu.add(var3);
                    }

                    if (var3 == var6) {
                        var1 = true;
                    }
                }
            }

            if (!var1) {
                ++var7;
            } else {
                --var7;
            }
        }
    }

    public final void hideNotify() {
        // Clears all 11 key states so a key held when the canvas was hidden does not stay pressed.
        for (int var1 = 0; var1 < 11; ++var1) {
            keyStates[var1] = 0;
        }
    }

    public GameScreen() {
        setFullScreenMode(true);
        loadImages();
        depth = 9;
        screenState = 12;
        bannerX = 240;
        texts = JTF.loadText("/text_" + Unit.languages[languageIndex][1] + ".txt");
        // The 11 entries match the key indexes 0 to 10 read in handleKeys.
        keyStates = new byte[11];

        for (int var1 = 0; var1 < 11; ++var1) {
            keyStates[var1] = 0;
        }

        random = new Random(System.currentTimeMillis());
        // All drawing goes to this 240x320 buffer. paint only copies it with anchor 20, which is
        // TOP | LEFT.
        backBuffer = Image.createImage(240, 320);
        backGraphics = backBuffer.getGraphics();
        emptyImage = Image.createImage(1, 1);
        loadLogo(0);
    }

    private static void moveCursorLeft() {
        // Cells are 32 pixels. The cursor steps only once the view has caught up with the current
        // cell, so one step happens per scroll.
        if (cursorCol > 0 && barX + cameraX == cursorCol * 32) {
            --cursorCol;
        }
    }

    private static void moveCursorRight() {
        if (cursorCol < mapWidth2 - 1 && barX + cameraX == cursorCol * 32) {
            ++cursorCol;
        }
    }

    private static void moveCursorUp() {
        if (cursorRow > 0 && anchorY + cameraY == cursorRow * 32) {
            --cursorRow;
        }
    }

    private static void moveCursorDown() {
        if (cursorRow < mapHeight2 - 1 && anchorY + cameraY == cursorRow * 32) {
            ++cursorRow;
        }
    }

    public final void paint(Graphics var1) {
        var1.drawImage(backBuffer, 0, 0, 20);
    }

    private void drawUnitIcon(Graphics var1, byte var2, int var3, int var4, boolean var5) {
        // Clips to the 12x12 bottom-right corner of a 32-pixel cell.
        var1.setClip(var3 + 32 - 12, var4 + 32 - 12, 12, 12);
        byte var6;
        // When var5 is false the index is shifted up by one. Values of 4 and above show frame 3.
        if ((var6 = var5 ? var2 : (byte) (var2 + 1)) >= 4) {
            var6 = 3;
        }

        switch (var6) {
            case -1:
            case 0:
                var1.setClip(var3 + 32 - 12, var4 + 32 - 12, 12, 12);
                var1.drawImage(iconImage, var3 + 32 - 12 - 177, var4 + 32 - 12 - 12, 20);
                break;
            case 1:
                var1.drawImage(iconImage, var3 - 157, var4 + 32 - 12, 20);
                break;
            case 2:
                // The clip starts at var3 + 20, so drawing at var3 - 169 shows image columns 189
                // to 200. Frames 1 to 3 sit at 177, 189 and 201.
                var1.drawImage(iconImage, var3 - 169, var4 + 32 - 12, 20);
                break;
            case 3:
                var1.drawImage(iconImage, var3 - 181, var4 + 32 - 12, 20);
                break;
            default:
        }
    }

    private void drawSelectIcon(Graphics var1, int var2, int var3) {
        // Shows a square of the image's height, taken from image x 111 and centred vertically in
        // the 32-pixel cell.
        var1.setClip(var2, var3 + (32 - iconImage.getHeight()) / 2, iconImage.getHeight(),
                iconImage.getHeight());
        var1.drawImage(iconImage, var2 - 111, var3 + (32 - iconImage.getHeight()) / 2, 20);
    }

    private static void drawGradient(Graphics var0, int var1, int var2) {
        var0.setClip(0, 0, 240, 320);
        int var3 = 0;
        int var4 = 0;
        int var5 = 0;
        int var6 = 0;
        int var7 = 0;
        int var8 = 0;
        switch (chosenDifficulty) {
            case 0:
                var3 = 139;
                var4 = 85;
                var5 = 17;
                var6 = 232;
                var7 = 180;
                var8 = 106;
                break;
            case 1:
                var3 = 81;
                var4 = 75;
                var5 = 42;
                var6 = 151;
                var7 = 151;
                var8 = 85;
                break;
            case 2:
                var3 = 62;
                var4 = 100;
                var5 = 172;
                var6 = 143;
                var7 = 204;
                var8 = 253;
            default:
        }

        // Each row raises every channel by one until it reaches its target. For difficulty 0, red
        // climbs from 139 to 232 over 93 rows. Any other difficulty stays solid black.
        for (int var9 = var1; var9 < var2; ++var9) {
            var0.setColor(var3, var4, var5);
            if (var6 > var3) {
                ++var3;
            }

            if (var7 > var4) {
                ++var4;
            }

            if (var8 > var5) {
                ++var5;
            }

            var0.fillRect(0, var9, 240, 1);
        }

    }

    private void drawUnitSprite(Graphics var1, byte var2, byte var3, int var4) {
        // Draws a 32x32 frame from crosshairImage at horizontal offset var4, placed in screen
        // space by subtracting the camera.
        var1.setClip(var2 * 32 - cameraX, var3 * 32 - cameraY, 32, 32);
        var1.drawImage(crosshairImage, var2 * 32 - cameraX - var4, var3 * 32 - cameraY, 20);
    }

    private void drawSoftKeyLabels(String var1, String var2) {
        if (var1 != null) {
            // Labels sit at the bottom corners, 3 pixels in from the left and right edges.
            drawText(var1, 3, 317, 240, 320, 0, false, 36);
        }

        if (var2 != null) {
            drawText(var2, 237, 317, 240, 320, 0, false, 40);
        }
    }

    private void drawBackground(Graphics var1) {
        var1.setClip(0, 0, 240, 320);

        int var2;
        for (var2 = 0; var2 < 240; var2 += tileImage2.getWidth()) {
            for (int var3 = 0; var3 < 320; var3 += tileImage2.getHeight()) {
                var1.drawImage(tileImage2, var2, var3, 20);
            }
        }

        // The title is left out in these states.
        if (state != 53 && state != 56 && state != 55 && state != 54 && state != 70 && state != 73
                && state != 75) {
            var1.drawImage(titleImage, 120, 13, 17);
        }
    }

    private void drawBorder(Graphics var1, boolean var2, int var3) {
        // When var2 is true the frame fills the screen. Otherwise a box of height var3 is centred:
        // var3 = 200 gives a top of 60, a bottom row at 260, and a gradient from 60 to 272.
        int var4 = var2 ? 0 : (320 - var3) / 2;
        drawGradient(var1, var2 ? 0 : (320 - var3) / 2, var2 ? 320 : 320 - (320 - var3) / 2 + 12);
        // Frames are read from the border strip at these x offsets: top-left 0, top 12, top-right
        // 24, right side 36, bottom-right 43, bottom 55, bottom-left 67, left side 79.
        var1.setClip(0, var4, 12, 12);
        var1.drawImage(borderImage, 0, var4, 20);

        int var5;
        for (var5 = 12; var5 <= 228; var5 += 12) {
            var1.setClip(var5, var4, 12, 12);
            var1.drawImage(borderImage, var5 - 12, var4, 20);
        }

        var1.setClip(228, var4, 12, 12);
        var1.drawImage(borderImage, 204, var4, 20);
        var5 = var2 ? 320 : 320 - (320 - var3) / 2;

        for (int var6 = var2 ? 12 : (320 - var3) / 2 + 12; var6 <= var5; var6 += 12) {
            // The side pieces are 7 pixels wide, at x 0 and x 233.
            var1.setClip(0, var6, 7, 12);
            var1.drawImage(borderImage, -79, var6, 20);
            var1.setClip(233, var6, 7, 12);
            var1.drawImage(borderImage, 197, var6, 20);
        }

        var5 = var2 ? 12 : (320 - var3) / 2;
        var1.setClip(0, 320 - var5, 12, 12);
        var1.drawImage(borderImage, -67, 320 - var5, 20);

        for (int var7 = 12; var7 <= 228; var7 += 12) {
            var1.setClip(var7, 320 - var5, 12, 12);
            var1.drawImage(borderImage, var7 - 55, 320 - var5, 20);
        }

        var1.setClip(228, 320 - var5, 12, 12);
        var1.drawImage(borderImage, 185, 320 - var5, 20);
    }

    private void drawUnitStatusIcon(Graphics var1, byte var2, int var3, int var4) {
        // The icon shows for ranked units, and for ids 1 to 3 in gameMode 1 or -2. Levels above 3
        // use frame 3.
        if (getUnit(var2).hasRank
                || (var2 == 1 || var2 == 2 || var2 == 3)
                        && (gameMode == 1 || gameMode == -2)) {
            var1.setClip(var3 + 32 - 12, var4 + 32 - 12, 12, 12);
            byte var5;
            if ((var5 = getUnit(var2).level) > 3) {
                var5 = 3;
            }

            switch (var5) {
                case -1:
                case 0:
                    var1.setClip(var3 + 32 - 12, var4 + 32 - 12, 12, 12);
                    var1.drawImage(iconImage, var3 + 32 - 12 - 177, var4 + 32 - 24, 20);
                    break;
                case 1:
                    var1.drawImage(iconImage, var3 - 157, var4 + 32 - 12, 20);
                    break;
                case 2:
                    var1.drawImage(iconImage, var3 - 169, var4 + 32 - 12, 20);
                    break;
                case 3:
                    var1.drawImage(iconImage, var3 - 181, var4 + 32 - 12, 20);
            }

        }
    }

    private void drawHealthBar(Graphics var1, int var2, int var3, byte var4) {
        // The 2-pixel clip caps the bar at 32 pixels, even when the computed width is larger.
        var1.setClip(var2, var3, 32, 2);
        if (getUnit(var4).isEnemy) {
            // Enemies get a red bar (0xFE0201) and own units a green one (0x5CC109).
            var1.setColor(16646657);
        } else {
            var1.setColor(6078729);
        }

        int var5 = getUnit(var4).health;
        if (getUnit(var4).type != 17 && getUnit(var4).level <= 1) {
            // Width is 32 times the health percentage, using integer division. Health 15 of a
            // maximum of 30 gives 50%, so 16 pixels.
            var5 = 32 * (var5 * 100 / Unit.typeStats[getUnit(var4).type][3]) / 100;
        } else if ((getUnit(var4).type != 13 || getUnit(var4).type != 29 || getUnit(var4).type != 20)
                && getUnit(var4).level > 1) {
            switch (getUnit(var4).type) {
                case 13:
                    if (getUnit(var4).level == 2) {
                        var5 = 32 * (var5 * 100 / Unit.levelStats[0][2]) / 100;
                    } else {
                        var5 = 32 * (var5 * 100 / Unit.levelStats[1][2]) / 100;
                    }
                    break;
                case 20:
                    if (getUnit(var4).level == 2) {
                        var5 = 32 * (var5 * 100 / Unit.levelStats[4][2]) / 100;
                    } else {
                        var5 = 32 * (var5 * 100 / Unit.levelStats[5][2]) / 100;
                    }
                    break;
                case 29:
                    if (getUnit(var4).level == 2) {
                        var5 = 32 * (var5 * 100 / Unit.levelStats[2][2]) / 100;
                    } else {
                        var5 = 32 * (var5 * 100 / Unit.levelStats[3][2]) / 100;
                    }
                    break;
                default:
                    break;
            }
        } else {
            // maximum health depends on the tile the unit stands on
            int var6;
            // Unlisted tiles divide by 1, so the width becomes 32 * health and is held back only
            // by the clip.
            switch (tileTypes[getUnit(var4).col][getUnit(var4).row]) {
                case 54:
                    var6 = 25;
                    break;
                case 55:
                    var6 = 35;
                    break;
                case 56:
                case 57:
                case 58:
                case 59:
                    var6 = 30;
                    break;
                case 60:
                    var6 = 45;
                    break;
                case 40:
                case 41:
                case 48:
                case 49:
                case 61:
                case 62:
                case 63:
                default:
                    var6 = 1;
                    break;
            }
            var5 = 32 * (var5 * 100 / var6) / 100;
        }

        var1.fillRect(var2, var3, var5, 2);
    }
}
