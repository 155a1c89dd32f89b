import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Drawing routines for the menus, info screens and map animations of the game screen.
public final class GameScreen extends BaseCanvas implements Runnable {
    private final static byte STATE_MOVE = 2;
    /**
     * Map grids indexed [column][row], in tile units.
     */
    private static byte[][] tileTypes = (byte[][]) null;
    private static byte[][] cellTypes = (byte[][]) null;
    private static byte[][] unitIds = (byte[][]) null;
    private static int turnCounter = 0;
    private static byte mapWidth2 = 0;
    private static byte currentPlayer = 1;
    private static int gameScore = 0;
    private static int bestScore = 0;
    private static byte selectedOption = 0;
    private static short frameDelay = 45;
    private static short cursorY = 45;
    private static byte levelNumber = 1;
    private static byte menuCursor = 0;
    private static byte menuTop = 0;
    private ByteList commandQueue = null;
    private boolean animating = false;
    private Unit[] units = null;
    private static byte pieceCount = 0;
    private boolean turnOver = false;
    private static int timer = 0;
    private static boolean soundEnabled2 = true;
    private static boolean hintsEnabled = true;
    private ByteList board = null;
    private ByteList reserveList = null;
    public static int cameraX = 0;
    public static int cameraY = 0;
    private static byte turnPhase = 0;
    private static int mapWidth = 0;
    private static int mapHeight = 0;
    private static byte baseX = 0;
    private static byte baseY = 0;
    private static int barX = 0;
    private static int anchorY = 0;
    private static int scrollX = 0;
    private static int colOffset = 0;
    private static int targetX = 0;
    private static int targetY = 0;
    private static int attackerType = 0;
    private static int defenderType = 0;
    private static byte cursorIndex2 = 0;
    private static String message = null;
    private static int messageTimer = 0;
    private static int animTicks = 0;
    private static int tileStart = 0;
    private static byte cmdX = 0;
    private static byte cmdY = 0;
    private static boolean canMove = true;
    private static byte gameMode = 1;
    /**
     * Per-frame shift of the tile strip under a 32x32 clip: 0, 32, 64 and 128 show the strip
     * columns at those offsets, and 800 shifts the strip 800 pixels left. currentFrame steps
     * through all 16 entries, one per drawn frame.
     */
    private static short[] frameOffsets = {800, 800, 800, 800, 800, 800, 0, 32, 64, 128, 800, 800, 800, 800, 800, 800};
    private static byte currentFrame = 0;
    private static boolean attacking = false;
    private static boolean needsRedraw = true;
    private static String helpText = null;
    private static byte scrollOffset = 0;
    private static int highlightCount = 0;
    private Image[] tileImages = null;
    private Image iconImage = null;
    private Image dustImage = null;
    private Image tileImage = null;
    private static int buildingCount = 0;
    private static int dropTarget = 0;

    private void drawMoveState(Graphics graphics) {
        // The flag is cleared while the camera pans and set again only when it arrives.
        needsRedraw = false;
        drawScene(graphics);
        drawStatusBar(graphics);
        updateCamera(graphics);
        // The camera has arrived when the target tile's screen position equals barX/anchorY; only
        // then is the move state entered.
        if (baseX * 32 - cameraX == barX && baseY * 32 - cameraY == anchorY) {
            super.state = STATE_MOVE;
            needsRedraw = true;
        }
    }

    private void drawAttackState(Graphics graphics) {
        if (hintsEnabled) {
            drawScene(graphics);
            drawStatusBar(graphics);
            updateCamera(graphics);
            // The length test must come before the indexing in the draw below, or the
            // post-increment would run past the last entry.
            if (attacking && currentFrame < frameOffsets.length && hasPiece(cursorIndex2) && getUnit(cursorIndex2).health <= 0) {
                graphics.setClip(getUnit(cursorIndex2).pixelX - cameraX, getUnit(cursorIndex2).pixelY - cameraY, 32, 32);
                // The post-increment advances the animation one frame per draw.
                graphics.drawImage(tileImage, (getUnit(cursorIndex2).pixelX - cameraX) - frameOffsets[currentFrame++], getUnit(cursorIndex2).pixelY - cameraY, 20);
                return;
            } else if (hasPiece(cursorIndex2) && getUnit(cursorIndex2).health <= 0) {
                // The message survives the removal only for units flagged showsMessage.
                if (!getUnit(cursorIndex2).showsMessage) {
                    message = null;
                }
                removePiece(cursorIndex2);
                resetPathState();
                attacking = false;
                // 160 is half the 320-pixel screen height. drawMessage2 draws at colOffset and
                // counts it down to 0.
                colOffset = 160;
                super.state = 40;
                needsRedraw = true;
                return;
            } else {
                resetPathState();
            }
        } else {
            if (hasPiece(cursorIndex2) && getUnit(cursorIndex2).health <= 0) {
                if (!getUnit(cursorIndex2).showsMessage) {
                    message = null;
                }
                removePiece(cursorIndex2);
                resetPathState();
                attacking = false;
                colOffset = 160;
                super.state = 40;
                needsRedraw = true;
                return;
            }
            resetPathState();
        }
        message = null;
        attacking = false;
        super.state = STATE_MOVE;
        needsRedraw = true;
    }

    private void drawAttackAnimation(Graphics graphics) {
        needsRedraw = false;
        if (hintsEnabled) {
            drawScene(graphics);
            drawStatusBar(graphics);
            updateCamera(graphics);
            if (currentFrame < frameOffsets.length) {
                graphics.setClip(targetX - cameraX, targetY - cameraY, 32, 32);
                graphics.drawImage(tileImage, (targetX - cameraX) - frameOffsets[currentFrame++], targetY - cameraY, 20);
                // Pixel coordinates divided by 32 give the tile column and row.
                byte unitId2 = unitIds[targetX / 32][targetY / 32];
                // currentFrame was already advanced by the draw above, so this fires once, after
                // the fifteenth of the sixteen frames, while one frame of the animation remains.
                if (hasPiece(unitId2) && currentFrame == frameOffsets.length - 1) {
                    // Every board entry naming the dying unit is overwritten with 1 before its
                    // grid cells are cleared.
                    for (int i = 0; i < board.size; i++) {
                        if (board.get(i) == unitId2) {
                            board.set(i, 1);
                        }
                    }
                    // Because && binds tighter than ||, the cellTypes check applies only to the
                    // 54..63 range; types 0, 2..12 and 48..52 become 52 whatever their cell type.
                    if (tileTypes[targetX / 32][targetY / 32] == 0 || inRange(tileTypes[targetX / 32][targetY / 32], 2, 12) || inRange(tileTypes[targetX / 32][targetY / 32], 48, 52) || inRange(tileTypes[targetX / 32][targetY / 32], 54, 63) && cellTypes[targetX / 32][targetY / 32] != 17) {
                        tileTypes[targetX / 32][targetY / 32] = 52;
                        if (soundEnabled2) {
                            SoundPlayer.play(500);
                        }
                    }
                    promoteTile(getUnit(unitId2).column, getUnit(unitId2).row);
                    // Both grids are indexed [column][row]. They get 127 at the unit's own cell,
                    // which can differ from the target cell used above.
                    cellTypes[getUnit(unitId2).column][getUnit(unitId2).row] = 127;
                    unitIds[getUnit(unitId2).column][getUnit(unitId2).row] = 127;
                    // Only the slot is nulled, so units keeps its length.
                    units[indexOfUnit(unitId2)] = null;
                }
                return;
            }
            resetPathState();
        } else {
            resetPathState();
        }
        attacking = false;
        super.state = STATE_MOVE;
        needsRedraw = true;
    }

    private void drawMessage2(Graphics graphics) {
        if (hintsEnabled) {
            drawScene(graphics);
            drawStatusBar(graphics);
            updateCamera(graphics);
            // The message is drawn one pixel higher each frame and is dropped once colOffset
            // reaches 0 or no message is set.
            if (message == null || colOffset <= 0) {
                needsRedraw = true;
                message = null;
                resetPathState();
            } else {
                graphics.setClip(0, 0, 240, 320);
                graphics.setFont(super.mainFont);
                applyTheme(graphics);
                drawText(message, 120, colOffset--, 240, 320, 0, true, 17);
                return;
            }
        } else {
            needsRedraw = true;
            resetPathState();
            message = null;
        }
        super.state = STATE_MOVE;
    }

    private void drawGameMenu(Graphics graphics) {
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
        // assumes every character is charWidth wide.
        switch (selectedItem[super.state]) {
            case 0:
                drawBar(graphics, 75 + (BaseCanvas.lineHeight * 3), super.texts[53].length() * charWidth, charHeight, 7);
                break;
            case 1:
                drawBar(graphics, 75 + (BaseCanvas.lineHeight * 4), super.texts[54].length() * charWidth, charHeight, 7);
                break;
        }
        drawCountdown(graphics);
    }

    private void drawPauseMenu(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        drawBackground(graphics);
        selectFont(super.menuFont, false);
        graphics.setColor(16777215);
        // scrollLine is cleared before and after drawing so that this screen neither uses nor
        // leaves a scroll position for the next one.
        super.scrollLine = 0;
        // Anchor 17 is TOP|HCENTER, centred on x = 120, the middle of the 240-pixel screen. 40 is
        // BOTTOM|RIGHT and 36 is BOTTOM|LEFT, used for the soft key labels.
        drawText(super.texts[63], 120, topMargin, 240, 320, 0, true, 17);
        drawText(super.texts[62], 120, topMargin + BaseCanvas.lineHeight, 240, 320, 0, true, 17);
        drawText(super.texts[64], 120, topMargin + (2 * BaseCanvas.lineHeight), 240, 320, 0, true, 17);
        drawSoftKeyLabels(super.texts[0], super.texts[58]);
        super.scrollLine = 0;
        switch (selectedItem[super.state]) {
            case 0:
                drawBar(graphics, topMargin, super.texts[63].length() * charWidth, charHeight, 0);
                break;
            case 1:
                drawBar(graphics, topMargin + BaseCanvas.lineHeight, super.texts[62].length() * charWidth, charHeight, 0);
                break;
            case 2:
                drawBar(graphics, topMargin + (2 * BaseCanvas.lineHeight), super.texts[64].length() * charWidth, charHeight, 0);
                break;
        }
    }

    private void drawConfirmMenu(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        drawBackground(graphics);
        selectFont(super.menuFont, false);
        graphics.setColor(16777215);
        super.scrollLine = 0;
        drawText(super.texts[73], 120, topMargin, 240, 320, 0, true, 17);
        drawText(super.texts[74], 120, topMargin + BaseCanvas.lineHeight, 240, 320, 0, true, 17);
        drawSoftKeyLabels(super.texts[0], super.texts[58]);
        super.scrollLine = 0;
        switch (selectedItem[super.state]) {
            case 0:
                drawBar(graphics, topMargin, super.texts[73].length() * charWidth, charHeight, 0);
                return;
            case 1:
                drawBar(graphics, topMargin + BaseCanvas.lineHeight, super.texts[74].length() * charWidth, charHeight, 0);
                return;
            default:
                return;
        }
    }

    private void drawStatsScreen(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        drawBackground(graphics);
        selectFont(super.menuFont, false);
        graphics.setColor(16777215);
        super.scrollLine = 0;
        // The icon is treated as square, with its height used for both sides. The text is anchored
        // TOP|RIGHT (24) so it ends where the icon begins, 2 pixels from the right edge.
        int x = 240 - iconImage.getHeight() - 2;
        drawText(new StringBuffer().append(super.texts[163]).append(" ").append(buildingCount).append("x").toString(), x, topMargin + BaseCanvas.lineHeight, 240, 320, 0, true, 24);
        graphics.setClip(x, topMargin + BaseCanvas.lineHeight, iconImage.getHeight(), iconImage.getHeight());
        // The strip is shifted 157 pixels left so that the wanted part shows through the square
        // clip.
        graphics.drawImage(iconImage, x - 157, topMargin + BaseCanvas.lineHeight, 20);
        graphics.setClip(0, 0, 240, 320);
        drawText(new StringBuffer().append(super.texts[164]).append(" ").append(computeChecksum()).append("x").toString(), x, topMargin + (2 * BaseCanvas.lineHeight), 240, 320, 0, true, 24);
        graphics.setClip(x, topMargin + (2 * BaseCanvas.lineHeight), iconImage.getHeight(), iconImage.getHeight());
        graphics.drawImage(iconImage, x - 157, topMargin + (2 * BaseCanvas.lineHeight), 20);
        graphics.setClip(0, 0, 240, 320);
        drawText(super.texts[58], 240, 320, 240, 320, 0, false, 40);
        super.scrollLine = 0;
    }

    private void drawSettingsScreen(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        drawBackground(graphics);
        selectFont(super.menuFont, false);
        graphics.setColor(16777215);
        super.scrollLine = 0;
        drawText(super.texts[167], 120, topMargin, 240, 320, 0, false, 17);
        drawText(new StringBuffer().append(super.texts[168]).append(": ").append(frameDelay).toString(), 120, topMargin + (2 * BaseCanvas.lineHeight), 240, 320, 0, false, 17);
        drawText(new StringBuffer().append(super.texts[169]).append(": ").append(cursorY).toString(), 120, topMargin + (3 * BaseCanvas.lineHeight), 240, 320, 0, false, 17);
        graphics.setClip(0, 0, 240, 320);
        // On these two lastKey values the soft key labels swap sides.
        if (lastKey[super.state] != 13 && lastKey[super.state] != 19) {
            drawText(super.texts[58], 0, 320, 240, 320, 0, false, 36);
            drawText(super.texts[157], 240, 320, 240, 320, 0, false, 40);
        } else {
            drawText(super.texts[157], 0, 320, 240, 320, 0, false, 36);
            drawText(super.texts[58], 240, 320, 240, 320, 0, false, 40);
        }
        super.scrollLine = 0;
    }

    private void drawConfirmDialog(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        drawBackground(graphics);
        selectFont(super.menuFont, false);
        graphics.setColor(16777215);
        super.scrollLine = 0;
        drawText(super.texts[70], 120, topMargin, 240, 320, 0, true, 17);
        drawText(super.texts[71], 120, topMargin + BaseCanvas.lineHeight, 240, 320, 0, true, 17);
        drawSoftKeyLabels(super.texts[0], super.texts[58]);
        super.scrollLine = 0;
        switch (selectedItem[super.state]) {
            case 0:
                drawBar(graphics, topMargin, super.texts[70].length() * charWidth, charHeight, 0);
                return;
            case 1:
                drawBar(graphics, topMargin + BaseCanvas.lineHeight, super.texts[71].length() * charWidth, charHeight, 0);
                return;
            default:
                return;
        }
    }

    private void drawHelpScreen(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        drawBackground(graphics);
        selectFont(super.mainFont, false);
        graphics.setColor(16777215);
        super.scrollLine = 0;
        drawText(super.texts[72], 120, 160, 240, 320, 0, false, 17);
        selectFont(super.menuFont, false);
        drawSoftKeyLabels(super.texts[53], super.texts[54]);
        super.scrollLine = 0;
    }

    private void drawScoreScreen(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        drawBackground(graphics);
        selectFont(super.menuFont, false);
        graphics.setColor(16777215);
        super.scrollLine = 0;
        drawText(super.texts[165], 120, topMargin, 240, 320, 0, false, 17);
        drawText(super.texts[166], 120, topMargin + (2 * BaseCanvas.lineHeight), 240, 320, 0, false, 17);
        drawText(new StringBuffer().append("").append(gameScore).toString(), 120, topMargin + (3 * BaseCanvas.lineHeight), 240, 320, 0, false, 17);
        graphics.setClip(0, 0, 240, 320);
        drawText(super.texts[157], 0, 320, 240, 320, 0, false, 36);
        drawText(super.texts[58], 240, 320, 240, 320, 0, false, 40);
        super.scrollLine = 0;
    }

    private void drawVersionScreen(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        drawBackground(graphics);
        selectFont(super.menuFont, false);
        graphics.setColor(16777215);
        super.scrollLine = 0;
        // Text is wrapped to 216 pixels, leaving 12 on each side, and stops one line above the
        // bottom, which is kept for the soft key. A negative return turns on the lower arrow
        // below.
        highlightCount = drawText(new StringBuffer().append("Joint Task Force Strategy ").append(((MIDlet) JTF.instance).getAppProperty("MIDlet-Version")).append("\n-\n").append(super.texts[68]).toString(), 120, topMargin, 216, 320 - topMargin - BaseCanvas.lineHeight, scrollOffset, false, 17);
        applyTheme(graphics);
        if (highlightCount < 0) {
            drawRoundCorner(graphics, 120 - arrowSize, 320 - BaseCanvas.lineHeight, arrowSize, arrowSize, 1);
        }
        // The upper arrow appears once the text has been scrolled down at least one step.
        if (scrollOffset > 0) {
            drawRoundCorner(graphics, 120, 320 - BaseCanvas.lineHeight, arrowSize, arrowSize, 0);
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16777215);
        drawText(super.texts[58], 240, 320, 240, 320, 0, false, 40);
        super.scrollLine = 0;
    }

    private void drawBriefingScreen(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        drawBackground(graphics);
        selectFont(super.menuFont, false);
        super.scrollLine = 0;
        if (gameMode == 1) {
            graphics.setColor(16646657);
            drawText(super.texts[192], 120, 7, 240, 320, 0, false, 17);
            graphics.setColor(16777215);
            highlightCount = drawText(super.texts[206], 120, topMargin + BaseCanvas.lineHeight, 216, 320 - topMargin - BaseCanvas.lineHeight, scrollOffset, false, 17);
        }
        // In any other mode no text is drawn, and the arrows follow whatever highlightCount was
        // left by an earlier screen.
        if (gameMode == -4) {
            // A frameDelay of zero or less picks the alternate title and body.
            if (frameDelay <= 0) {
                graphics.setColor(16646657);
                drawText(super.texts[192], 120, 7, 240, 320, 0, false, 17);
                graphics.setColor(16777215);
                highlightCount = drawText(super.texts[207], 120, topMargin + BaseCanvas.lineHeight, 216, 320 - topMargin - BaseCanvas.lineHeight, scrollOffset, false, 17);
            } else {
                graphics.setColor(16646657);
                drawText(super.texts[141], 120, 7, 240, 320, 0, false, 17);
                graphics.setColor(16777215);
                highlightCount = drawText(super.texts[38], 120, topMargin + BaseCanvas.lineHeight, 216, 320 - topMargin - BaseCanvas.lineHeight, scrollOffset, false, 17);
            }
        }
        applyTheme(graphics);
        if (highlightCount < 0) {
            drawRoundCorner(graphics, 120 - arrowSize, 320 - BaseCanvas.lineHeight, arrowSize, arrowSize, 1);
        }
        if (scrollOffset > 0) {
            drawRoundCorner(graphics, 120, 320 - BaseCanvas.lineHeight, arrowSize, arrowSize, 0);
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16777215);
        drawText(super.texts[58], 240, 320, 240, 320, 0, false, 40);
        super.scrollLine = 0;
    }

    private void drawTextScreen(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        drawBackground(graphics);
        selectFont(super.menuFont, false);
        graphics.setColor(16777215);
        super.scrollLine = 0;
        highlightCount = drawText(helpText, 120, topMargin, 216, 320 - topMargin - BaseCanvas.lineHeight, scrollOffset, false, 17);
        applyTheme(graphics);
        if (highlightCount < 0) {
            drawRoundCorner(graphics, 120 - arrowSize, 320 - BaseCanvas.lineHeight, arrowSize, arrowSize, 1);
        }
        if (scrollOffset > 0) {
            drawRoundCorner(graphics, 120, 320 - BaseCanvas.lineHeight, arrowSize, arrowSize, 0);
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16777215);
        drawText(super.texts[58], 240, 320, 240, 320, 0, false, 40);
        super.scrollLine = 0;
    }

    private void drawUnitMove(Graphics graphics) {
        int offset;
        drawScene(graphics);
        drawStatusBar(graphics);
        updateCamera(graphics);
        // Unit types that use the alternate sprite strip
        switch (selectedUnitType) {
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
                offset = 30;
                break;
            default:
                offset = 31;
                break;
        }
        int factor = offset;
        if (canMove) {
            tileStart = findMarkedColumn() * 32;
            cmdX = findMarkedRow();
            cmdY = findMarkedColumn();
            // Looks two columns ahead of the sprite unless that would reach mapWidth2. For
            // example, animTicks 96 gives column 3, so baseX is 5.
            baseX = (byte) ((animTicks / 32) + 2 < mapWidth2 ? (animTicks / 32) + 2 : animTicks / 32);
            baseY = cmdY;
            // When the camera is not yet on the row, the sprite restarts at -32, one tile left of
            // column 0.
            if (barX != 0 && baseY * 32 != cameraY + anchorY) {
                animTicks = -32;
                return;
            }
        } else {
            tileStart = cmdY * 32;
            baseX = (byte) ((animTicks / 32) + 2 < mapWidth2 ? (animTicks / 32) + 2 : animTicks / 32);
            baseY = cmdY;
            if (barX != 0 && baseY * 32 != cameraY + anchorY) {
                animTicks = -32;
                return;
            }
        }
        if (animTicks != cmdX * 32 && animTicks < cmdX * 32) {
            // Steps of 8 pixels, so crossing one 32-pixel tile takes four frames.
            animTicks += 8;
            graphics.setClip(animTicks - cameraX, tileStart - cameraY, 32, 32);
            // Tick parity alternates between the strip frames at offsets 64 and 96.
            if (super.tick % 2 == 0) {
                graphics.drawImage(tileImages[factor], (animTicks - cameraX) - 64, tileStart - cameraY, 20);
            } else {
                graphics.drawImage(tileImages[factor], (animTicks - cameraX) - 96, tileStart - cameraY, 20);
            }
            dropTarget = super.tick;
            return;
        }
        // The sprite holds on the target cell for 45 ticks after the last movement step, which set
        // dropTarget. Both sounds play on every tick of this hold.
        if (animTicks == cmdX * 32 && dropTarget + 45 > super.tick) {
            graphics.setClip(animTicks - cameraX, tileStart - cameraY, 32, 32);
            if (super.tick % 2 == 0) {
                graphics.drawImage(tileImages[factor], (animTicks - cameraX) - 64, tileStart - cameraY, 20);
            } else {
                graphics.drawImage(tileImages[factor], (animTicks - cameraX) - 96, tileStart - cameraY, 20);
            }
            if (soundEnabled2) {
                SoundPlayer.play(200);
            }
            graphics.setClip((animTicks - cameraX) - 32, tileStart - cameraY, 32, 32);
            // (tick % 6) / 2 gives 0, 1, 2, each for two ticks, so each of the four neighbouring
            // cells cycles through three 32-pixel dust frames.
            graphics.drawImage(dustImage, ((animTicks - cameraX) - ((super.tick % 6) / 2 * 32)) - 32, tileStart - cameraY, 20);
            graphics.setClip((animTicks - cameraX) + 32, tileStart - cameraY, 32, 32);
            graphics.drawImage(dustImage, ((animTicks - cameraX) - ((super.tick % 6) / 2 * 32)) + 32, tileStart - cameraY, 20);
            graphics.setClip(animTicks - cameraX, (tileStart - cameraY) - 32, 32, 32);
            graphics.drawImage(dustImage, (animTicks - cameraX) - ((super.tick % 6) / 2 * 32), (tileStart - cameraY) - 32, 20);
            graphics.setClip(animTicks - cameraX, tileStart - cameraY + 32, 32, 32);
            graphics.drawImage(dustImage, (animTicks - cameraX) - ((super.tick % 6) / 2 * 32), (tileStart - cameraY) + 32, 20);
            if (soundEnabled2) {
                SoundPlayer.play(500);
            }
            drawStatusBar(graphics);
            // Parsed as (canMove && isCursorFree()) || canEnterForType(...), so canEnterForType
            // alone can also place the unit.
            if (canMove && isCursorFree() || canEnterForType((byte) selectedUnitType, cmdX, cmdY)) {
                addUnit((byte) selectedUnitType, cmdX, cmdY);
                if (attackerType == 1) {
                    animating = false;
                    commandQueue.add((byte) 6);
                    // The id is read from the last slot of units right after addUnit. The queue
                    // holds pairs: a command byte, then a unit id.
                    commandQueue.add(units[units.length - 1].id);
                } else if (attackerType == 2) {
                    animating = false;
                    commandQueue.add((byte) 2);
                    commandQueue.add(units[units.length - 1].id);
                }
                executeScript((byte) 2);
            }
            return;
        }
        if (animTicks != cmdX * 32 && (animTicks <= cmdX * 32 || dropTarget + 45 > super.tick || selectedUnitType == 30 || selectedUnitType == 31 || selectedUnitType == 32)) {
            if (animTicks != cmdX * 32 && (animTicks <= cmdX * 32 || dropTarget + 45 > super.tick || selectedUnitType == 30 && selectedUnitType == 31 && selectedUnitType == 32)) {
                return;
            }
            if (baseX * 32 != barX + cameraX || baseY * 32 != anchorY + cameraY) {
                setTarget(cmdX, cmdY);
                return;
            }
        } else {
            // Past the drop, the sprite keeps moving right until it passes mapWidth. Only then,
            // once the camera has reached baseX/baseY, does control return to STATE_MOVE.
            animTicks += 8;
            graphics.setClip(animTicks - cameraX, tileStart - cameraY, 32, 32);
            if (super.tick % 2 == 0) {
                graphics.drawImage(tileImages[factor], (animTicks - cameraX) - 64, tileStart - cameraY, 20);
            } else {
                graphics.drawImage(tileImages[factor], (animTicks - cameraX) - 96, tileStart - cameraY, 20);
            }
            if (animTicks <= mapWidth) {
                return;
            }
            if (baseX * 32 != barX + cameraX || baseY * 32 != anchorY + cameraY) {
                setTarget(cmdX, cmdY);
                return;
            }
        }
        needsRedraw = true;
        super.state = STATE_MOVE;
    }
}
