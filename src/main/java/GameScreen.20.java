import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
    private static byte[][] tileTypes;
    private static byte[][] cellTypes;
    private static byte[][] unitIds;
    private static byte[][] mapFlags;
    private static short[] terrainTilesXY;
    private static byte mapWidth2;
    private static byte mapHeight2;
    private static byte mode;
    private static byte playerSide = 1;
    private static byte phase = 1;
    private static byte facing;
    private static short frameDelay = 45;
    private static boolean paused;
    private static byte canSave = 1;
    private static byte cursorIndex;
    private static byte animStep;
    private Unit[] units;
    private boolean busy;
    private static byte levelIndex;
    private byte selectedUnit = -1;
    private boolean showRange;
    private static boolean cursorHidden;
    private static boolean weatherOn;
    private static byte particleCount;
    private ByteList cellList;
    public static int scrollX;
    public static int scrollY;
    private static byte visibleCols;
    private static byte visibleRows;
    private static int mapPixelWidth;
    private static int mapPixelHeight;
    private static byte cursorX;
    private static byte cursorY;
    private static int cursorScreenX;
    private static int cursorScreenY;
    private static byte activeSide;
    private static byte weatherType;
    private static boolean cursorVisible = true;
    private Image[] unitImages;
    private Image cursorImage;
    private Image panelImage;
    private Image tilesImage;
    private Image markerImage;
    public static ByteList highlightCells;
    private static int menuStartFrame;
    private static int flashFrame;

    private void drawMenu(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setClip(0, 0, 240, 320);
        drawBackground(g);
        super.textColor = 0;
        g.setColor(16777215);
        drawTitle(super.title, false);
        int yc = menuTop;
        // Menu items appear one at a time, three frames apart, counting from menuStartFrame. The
        // soft-key labels come last, at frame 18.
        if (menuStartFrame + 3 <= super.frameCount) {
            // Anchor 17 is TOP|HCENTER, so each item is centred on x 120 of the 240-pixel-wide
            // screen.
            drawText(super.texts[47], 120, yc, 240, 320, 0, true, 17);
        }
        if (menuStartFrame + 6 <= super.frameCount) {
            yc += lineHeight;
            drawText(super.texts[48], 120, yc, 240, 320, 0, true, 17);
        }
        if (menuStartFrame + 9 <= super.frameCount) {
            yc += lineHeight;
            drawText(super.texts[49], 120, yc, 240, 320, 0, true, 17);
        }
        if (menuStartFrame + 12 <= super.frameCount) {
            yc += lineHeight;
            drawText(super.texts[50], 120, yc, 240, 320, 0, true, 17);
        }
        if (menuStartFrame + 15 <= super.frameCount) {
            yc += lineHeight;
            drawText(super.texts[51], 120, yc, 240, 320, 0, true, 17);
        }
        if (menuStartFrame + 18 <= super.frameCount) {
            drawSoftKeyLabels(super.texts[0], super.texts[1]);
        }
        super.textColor = 0;
        // The highlight bar's width is the item's character count times charWidth, which fits the
        // text only when every character is charWidth wide.
        switch (selectionByState[super.state]) {
            case 0:
                drawBar(g, menuTop, super.texts[47].length() * charWidth, barHeight, 0);
                return;
            case 1:
                drawBar(g, menuTop + lineHeight, super.texts[48].length() * charWidth, barHeight, 0);
                return;
            case 2:
                drawBar(g, menuTop + (lineHeight * 2), super.texts[49].length() * charWidth, barHeight, 0);
                return;
            case 3:
                drawBar(g, menuTop + (lineHeight * 3), super.texts[50].length() * charWidth, barHeight, 0);
                return;
            case 4:
                drawBar(g, menuTop + (lineHeight * 4), super.texts[51].length() * charWidth, barHeight, 0);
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
        drawSparks(g);
        drawMarkers(g);
    }

    private void drawSparks(Graphics g) {
        // Weather is redrawn only on even frames, at fresh random positions each time.
        if (super.frameCount % 2 == 0 && weatherOn) {
            for (int i = 0; i < particleCount; i = (byte) (i + 1)) {
                int x = random(240);
                int y = random(320);
                g.setClip(0, 0, 240, 320);
                switch (weatherType) {
                    case 1:
                        g.setColor(7580415);
                        // For 22 frames after a flash, heavy rain (100 or more particles) also
                        // calls applyTheme.
                        if (flashFrame + 22 >= super.frameCount && particleCount >= 100) {
                            applyTheme(g);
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
        if (weatherOn && weatherType == 1 && random(1000) <= 10 && particleCount >= 100) {
            flashFrame = super.frameCount;
        }
    }

    private void drawTerrain(Graphics g) {
        int x = 0;
        int y = 0;
        byte dy = 0;
        byte dx = 0;
        g.setClip(0, 0, 240, 320);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 240, 320);
        // dy counts columns drawn and dx counts rows, so at most visibleCols by visibleRows tiles
        // are drawn, starting at the tile under the scroll offset.
        for (x = scrollX / 32; x < mapWidth2 && dy < visibleCols; x++) {
            dy = (byte) (dy + 1);
            dx = (byte) 0;
            for (y = scrollY / 32; y < mapHeight2 && dx < visibleRows; y++) {
                dx = (byte) (dx + 1);
                int offx = (x * 32) - scrollX;
                int offy = (y * 32) - scrollY;
                // The clip limits drawing to one 32x32 cell. The whole tile sheet is drawn shifted
                // so that the wanted tile falls inside it.
                g.setClip(offx, offy, 32, 32);
                // Negative tile types draw nothing and leave the black fill showing.
                if (tileTypes[x][y] >= (byte) 0) {
                    g.drawImage(this.tilesImage, offx - pixelsToNextTile(tileTypes[x][y]), offy - snapToTile(tileTypes[x][y]), 20);
                }
            }
        }
    }

    private void drawUnits(Graphics g) {
        byte dy = 0;
        byte dx = 0;
        int x = 0;
        int y = 0;
        for (x = scrollX / 32; x < mapWidth2 && dy < visibleCols; x++) {
            dy = (byte) (dy + 1);
            dx = (byte) 0;
            for (y = scrollY / 32; y < mapHeight2 && dx < visibleRows; y++) {
                dx = (byte) (dx + 1);
                // Byte.MAX_VALUE in unitIds marks a cell without a unit.
                if (unitIds[x][y] != Byte.MAX_VALUE) {
                    // Drawing also advances each visible unit's movement and animation, so units
                    // outside the view do not step.
                    getUnit(unitIds[x][y]).updateMovement();
                    getUnit(unitIds[x][y]).updateAnimation();
                    g.setClip(getUnit(unitIds[x][y]).pixelX - scrollX, getUnit(unitIds[x][y]).pixelY - scrollY, 32, 32);
                    int pixelsToNextFrame;
                    if (getUnit(unitIds[x][y]).altSprite) {
                        int pos;
                        // With altSprite set, the image index comes from this table instead of the
                        // cell type. Unlisted types use image 0.
                        switch (cellTypes[x][y]) {
                            case 9:
                                pos = 7;
                                break;
                            case 12:
                                pos = 10;
                                break;
                            case 13:
                                pos = 1;
                                break;
                            case 14:
                                pos = 3;
                                break;
                            case 15:
                                pos = 5;
                                break;
                            case 20:
                                pos = 18;
                                break;
                            case 23:
                                pos = 21;
                                break;
                            case 26:
                                pos = 24;
                                break;
                            case 29:
                                pos = 27;
                                break;
                            case 32:
                                pos = 30;
                                break;
                            default:
                                pos = 0;
                                break;
                        }
                        // A new frame offset is taken only every frameIntervals[cellType] frames.
                        // In between, the stored offset is reused.
                        pixelsToNextFrame = super.frameCount % Unit.frameIntervals[cellTypes[x][y]] == 0 ? getUnit(unitIds[x][y]).nextFrame() : getUnit(unitIds[x][y]).frameOffset;
                        g.drawImage(this.unitImages[pos], (getUnit(unitIds[x][y]).pixelX - scrollX) - pixelsToNextFrame, getUnit(unitIds[x][y]).pixelY - scrollY, 20);
                    } else if (getUnit(unitIds[x][y]).type == (byte) 17) {
                        int offx;
                        // There are two frames 32 px apart, switching every 10 frames. For
                        // example, frameCount 47 gives 0 and 53 gives 32.
                        offx = ((super.frameCount % 20) / 10) * 32;
                        g.drawImage(this.cursorImage, ((getUnit(unitIds[x][y]).pixelX - scrollX) - 256) - offx, getUnit(unitIds[x][y]).pixelY - scrollY, 20);
                    } else {
                        pixelsToNextFrame = super.frameCount % Unit.frameIntervals[cellTypes[x][y]] == 0 ? getUnit(unitIds[x][y]).nextFrame() : getUnit(unitIds[x][y]).frameOffset;
                        g.drawImage(this.unitImages[cellTypes[x][y]], (getUnit(unitIds[x][y]).pixelX - scrollX) - pixelsToNextFrame, getUnit(unitIds[x][y]).pixelY - scrollY, 20);
                    }
                    drawOverlay(g, getUnit(unitIds[x][y]).pixelX - scrollX, getUnit(unitIds[x][y]).pixelY - scrollY, unitIds[x][y]);
                    drawBadge(g, getUnit(unitIds[x][y]).pixelX - scrollX, getUnit(unitIds[x][y]).pixelY - scrollY, unitIds[x][y]);
                    drawHealthBar(g, getUnit(unitIds[x][y]).pixelX - scrollX, getUnit(unitIds[x][y]).pixelY - scrollY, unitIds[x][y]);
                    drawUnitStatusIcon(g, unitIds[x][y], getUnit(unitIds[x][y]).pixelX - scrollX, getUnit(unitIds[x][y]).pixelY - scrollY);
                    // The tile under a unit is converted only while that unit is in view, because
                    // this runs per drawn unit.
                    clearVisibility(unitIds[x][y]);
                }
            }
        }
    }

    private void drawMarkers(Graphics g) {
        byte dy = 0;
        byte dx = 0;
        int x = 0;
        int y = 0;
        for (x = scrollX / 32; x < mapWidth2 && dy < visibleCols; x++) {
            dy = (byte) (dy + 1);
            dx = (byte) 0;
            for (y = scrollY / 32; y < mapHeight2 && dx < visibleRows; y++) {
                dx = (byte) (dx + 1);
                if (mapFlags[x][y] != (byte) 0) {
                    int offx = (x * 32) - scrollX;
                    int offy = (y * 32) - scrollY;
                    g.setClip(0, 0, 240, 320);
                    // The marker is centred on its cell. For example, a 48-pixel-wide image starts
                    // 8 px left of the cell.
                    g.drawImage(this.markerImage, offx - ((this.markerImage.getWidth() - 32) / 2), offy - ((this.markerImage.getHeight() - 32) / 2), 20);
                }
            }
        }
    }

    private void promoteTile(byte tx, byte ty) {
        // The checks run in order, so a tile matches at most one rule and is rewritten once per
        // call.
        if (inRange(tileTypes[tx][ty], 55, 60)) {
            tileTypes[tx][ty] = (byte) 51;
        } else if (tileTypes[tx][ty] == (byte) 54) {
            tileTypes[tx][ty] = (byte) 50;
        } else if (tileTypes[tx][ty] == (byte) 41) {
            tileTypes[tx][ty] = (byte) 42;
        } else if (tileTypes[tx][ty] == (byte) 40) {
            tileTypes[tx][ty] = (byte) 44;
        }
    }

    private void clearVisibility(byte index) {
        byte tx = (byte) (getUnit(index).pixelX / 32);
        byte ty = (byte) (getUnit(index).pixelY / 32);
        byte g = getUnit(index).type;
        // Only unit types 18 to 29 rewrite the tile they stand on.
        if (g >= 18 && g <= 29 && inRange(tileTypes[tx][ty], 61, 63)) {
            tileTypes[tx][ty] = (byte) 50;
        } else if (((g >= 18 && g <= 29 && inRange(tileTypes[tx][ty], 54, 55)) || ((g >= 18 && g <= 29 && inRange(tileTypes[tx][ty], 56, 60)) || ((g >= 18 && g <= 29 && inRange(tileTypes[tx][ty], 48, 49)) || (g >= 18 && g <= 29 && inRange(tileTypes[tx][ty], 11, 12)))))) {
            tileTypes[tx][ty] = (byte) 51;
        }
        // Every non-enemy unit clears the markers around itself on each call, not only the unit
        // passed in.
        for (int i = 0; i < this.units.length; i++) {
            if (!(this.units[i] == null || this.units[i].enemy)) {
                byte x = this.units[i].tileX;
                byte y = this.units[i].tileY;
                int flag = 0;
                byte range = this.units[i].range;
                // width grows by one per row until the unit's own row, then shrinks, which gives a
                // diamond. Range 2 gives widths 0, 1, 2, 1, 0, so 13 cells. The bounds use byte
                // arithmetic, so y + range past 127 wraps.
                int width = 0;
                // clear the markers in a diamond of the unit's range around it
                for (byte yy = (byte) (y - range); yy <= (byte) (y + range); yy++) {
                    for (byte xx = (byte) (x - width); xx <= (byte) (x + width); xx++) {
                        if (xx < mapWidth2 && xx >= (byte) 0 && yy < mapHeight2 && yy >= (byte) 0) {
                            if (yy == y) {
                                flag = 1;
                            }
                            mapFlags[xx][yy] = (byte) 0;
                        }
                    }
                    if (flag == 0) {
                        width++;
                    } else {
                        width--;
                    }
                }
            }
        }
    }

    private void drawSelection(Graphics g) {
        int k;
        boolean blackHideMoves = false;
        boolean blackHideTargets = false;
        boolean blackHideRange1 = false;
        boolean blackHideRange2 = false;
        // These flags decide which overlays show: move cells while the unit can move, enemy
        // targets before it attacks, and wounded friends for types 7 to 9 and 10 to 12 before it
        // attacks.
        if (hasPiece(this.selectedUnit)) {
            blackHideMoves = !getUnit(this.selectedUnit).canMove;
            blackHideTargets = !getUnit(this.selectedUnit).hasAttacked;
            blackHideRange1 = (getUnit(this.selectedUnit).hasAttacked || !(getUnit(this.selectedUnit).type == (byte) 7 || getUnit(this.selectedUnit).type == (byte) 8 || getUnit(this.selectedUnit).type == (byte) 9)) ? false : true;
            blackHideRange2 = (getUnit(this.selectedUnit).hasAttacked || !(getUnit(this.selectedUnit).type == (byte) 10 || getUnit(this.selectedUnit).type == (byte) 11 || getUnit(this.selectedUnit).type == (byte) 12)) ? false : true;
        }
        g.setClip(0, 0, 240, 320);
        if (this.showRange && !this.busy && hasPiece(this.selectedUnit)) {
            byte range = getUnit(this.selectedUnit).range;
            byte x = getUnit(this.selectedUnit).tileX;
            byte y = getUnit(this.selectedUnit).tileY;
            int width = 0;
            int flag = 0;
            // highlightCells holds x, y pairs, so size is twice the cell count.
            for (k = 0; k < highlightCells.size; k += 2) {
                drawUnitSprite(g, highlightCells.get(k), highlightCells.get(k + 1), 160);
            }
            if (!blackHideMoves) {
                g.setColor(16646657);
                g.setClip(0, 0, 240, 320);
                // movement cells in a diamond around the selected unit
                for (byte yy = (byte) (y - range); yy <= (byte) (y + range); yy++) {
                    for (byte xx = (byte) (x - width); xx <= (byte) (x + width); xx++) {
                        if (xx < mapWidth2 && xx >= (byte) 0 && yy < mapHeight2 && yy >= (byte) 0 && unitIds[xx][yy] != this.selectedUnit && (cellTypes[xx][yy] == Byte.MAX_VALUE || !getUnit(unitIds[xx][yy]).enemy)) {
                            drawUnitSprite(g, xx, yy, 128);
                            if (yy == y) {
                                flag = 1;
                            }
                        }
                    }
                    if (flag == 0) {
                        width++;
                    } else {
                        width--;
                    }
                }
            }
            // Reset so that the second diamond also starts narrow.
            width = 0;
            flag = 0;
            // blinking targets inside the same diamond
            for (byte yy = (byte) (y - range); yy <= (byte) (y + range); yy++) {
                for (byte xx = (byte) (x - width); xx <= (byte) (x + width); xx++) {
                    if (xx < mapWidth2 && xx >= (byte) 0 && yy < mapHeight2 && yy >= (byte) 0) {
                        // Targets blink, showing for 20 of every 30 frames.
                        if (blackHideTargets && hasPiece(unitIds[xx][yy]) && getUnit(unitIds[xx][yy]).enemy && super.frameCount % 30 < 20) {
                            drawUnitSprite(g, xx, yy, 128);
                        }
                        if (hasPiece(unitIds[xx][yy]) && !getUnit(unitIds[xx][yy]).enemy && unitIds[xx][yy] != this.selectedUnit) {
                            if (blackHideRange1 && isFirstRange(unitIds[xx][yy]) && getUnit(unitIds[xx][yy]).isWounded()) {
                                if (super.frameCount % 30 < 20) {
                                    drawUnitSprite(g, xx, yy, 192);
                                }
                            } else if (blackHideRange2 && (isSecondRange(unitIds[xx][yy]) || isThirdRange(unitIds[xx][yy])) && getUnit(unitIds[xx][yy]).isWounded() && super.frameCount % 30 < 20) {
                                drawUnitSprite(g, xx, yy, 224);
                            }
                        }
                        if (yy == y) {
                            flag = 1;
                        }
                    }
                }
                if (flag == 0) {
                    width++;
                } else {
                    width--;
                }
            }
        }
    }

    private void updateCamera(Graphics g) {
        // The on-screen cursor eases 8 px per frame toward its tile rather than jumping.
        if ((cursorX * 32) - scrollX < cursorScreenX) {
            cursorScreenX -= 8;
        } else if ((cursorX * 32) - scrollX > cursorScreenX && cursorScreenX < (scrollX + 240) - 64) {
            cursorScreenX += 8;
        }
        drawCursor(g, 0, 0);
        // Scroll right once the cursor is within 64 px of the right edge and the map still has 8
        // px beyond the view. At scrollX 0 that is tile 6 (192 px), on a map at least 248 px wide.
        if ((scrollX + 240) - 64 <= cursorX * 32 && (scrollX + 240) + 8 <= mapPixelWidth && scrollX - (cursorX * 32) < 32) {
            scrollX += 8;
            // Moving the screen cursor against the scroll keeps it on the same map pixel.
            cursorScreenX -= 8;
            drawCursor(g, -8, 0);
        } else if (cursorX * 32 <= (scrollX + 32) && scrollX - 8 >= 0) {
            scrollX -= 8;
            cursorScreenX += 8;
            drawCursor(g, 8, 0);
        }
        if ((cursorY * 32) - scrollY < cursorScreenY) {
            cursorScreenY -= 8;
            drawCursor(g, 0, 0);
        } else if ((cursorY * 32) - scrollY > cursorScreenY) {
            cursorScreenY += 8;
            drawCursor(g, 0, 0);
        }
        // The bottom margin is 76 px. At scrollY 0, scrolling starts at tile 8 (256 px), if the
        // map is at least 308 px tall.
        if (((scrollY + 320) - 96) + 20 <= cursorY * 32 && ((scrollY + 320) + 8) - 20 <= mapPixelHeight) {
            scrollY += 8;
            cursorScreenY -= 8;
            drawCursor(g, 0, -8);
        } else if (cursorY * 32 <= (scrollY + 32) && scrollY - 8 >= 0) {
            scrollY -= 8;
            cursorScreenY += 8;
            drawCursor(g, 0, 8);
        }
        // States 60, 61 and 62 preview an area instead of showing the cursor: a radius-2 diamond
        // (13 cells), the cursor cell alone, or a 5 by 2 block.
        if (super.state == 60) {
            int flag = 0;
            int width = 0;
            // diamond of radius 2 around the cursor
            for (byte yy = (byte) (cursorY - 2); yy <= (byte) (cursorY + 2); yy++) {
                for (byte xx = (byte) (cursorX - width); xx <= (byte) (cursorX + width); xx++) {
                    if (xx < mapWidth2 && xx >= (byte) 0 && yy < mapHeight2 && yy >= (byte) 0) {
                        drawUnitSprite(g, xx, yy, 128);
                        if (yy == cursorY) {
                            flag = 1;
                        }
                    }
                }
                if (flag == 0) {
                    width++;
                } else {
                    width--;
                }
            }
        } else if (super.state == 61) {
            drawUnitSprite(g, cursorX, cursorY, 128);
        } else if (super.state == 62) {
            for (int offx = -2; offx <= 2; offx++) {
                drawUnitSprite(g, (byte) (cursorX + offx), cursorY, 128);
                drawUnitSprite(g, (byte) (cursorX + offx), (byte) (cursorY + 1), 128);
            }
        } else if (cursorVisible && !cursorHidden) {
            g.setClip(cursorScreenX, cursorScreenY, 32, 32);
            g.drawImage(this.cursorImage, cursorScreenX - (((super.frameCount % 20) / 10) * 32), cursorScreenY, 20);
        }
    }

    private void drawCursor(Graphics g, int xx, int yy) {
        // xx and yy undo this frame's scroll step, so the marker is drawn where it was before
        // scrollX or scrollY changed.
        if (this.selectedUnit != (byte) -1 && hasPiece(this.selectedUnit) && cursorVisible) {
            g.setClip(((getUnit(this.selectedUnit).tileX * 32) - scrollX) - xx, ((getUnit(this.selectedUnit).tileY * 32) - scrollY) - yy, 32, 32);
            // The selected-unit frames start 64 px into the cursor strip, two frames 32 px apart,
            // switching every 10 frames.
            g.drawImage(this.cursorImage, ((((getUnit(this.selectedUnit).tileX * 32) - 64) - (((super.frameCount % 20) / 10) * 32)) - scrollX) - xx, ((getUnit(this.selectedUnit).tileY * 32) - scrollY) - yy, 20);
        }
    }

    private void drawBanner(Graphics g, byte index, boolean friendly) {
        super.textColor = 16777215;
        g.setClip(0, 0, 240, 320);
        String name = getPieceName(index);
        if (friendly) {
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
        super.textColor = 0;
    }
}
