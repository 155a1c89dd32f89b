import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
    private static byte[][] tileTypes = (byte[][])null;
    private static byte[][] cellTypes = (byte[][])null;
    private static byte[][] unitIds = (byte[][])null;
    private static short[] tileOffsets = null;
    private static byte mapWidth2 = 0;
    private static byte mapHeight2 = 0;
    private static byte phase = 1;
    private static byte facing = 0;
    private static short frameDelay = 45;
    private static boolean paused = false;
    private static byte speed = 1;
    private static byte cursorIndex = 0;
    private static byte animStep = 0;
    private static byte charWidth = 0;
    private static boolean soundEnabled2 = true;
    private static byte blinkCounter = 0;
    private ByteList auxQueue = null;
    public static int cameraX = 0;
    public static int cameraY = 0;
    private static byte screenState = 0;
    private static int mapWidth = 0;
    private static int mapHeight = 0;
    private static byte cursorCol = 0;
    private static byte cursorRow = 0;
    private static int barX = 0;
    private static int anchorY = 0;
    private static byte animFrame2 = 0;
    private static int animTicks = 0;
    private static int animFrame = 0;
    private static byte savedCol = 0;
    private static byte savedRow = 0;
    private static int timeLimit = 500000;
    private static boolean needsRedraw = true;
    private static byte scrollOffset = 0;
    private static int highlightCount = 0;
    private static int attackIndex = 0;
    private Image[] tileImages = null;
    private Image tileImage = null;
    private Image charactersImage = null;
    private Image shadowImage = null;
    public static int savedOffsetX = 0;
    public static int savedOffsetY = 0;
    private static int buildingCount = 0;
    private static int stepIndex = 0;
    private static int animLoops = 0;
    // cell offsets hit by the blast, per attack kind
    private static byte[][] evenOffsets = new byte[][] {
        { (byte) -2, (byte) 1 }, { (byte) -1, (byte) 0 }, { (byte) 0, (byte) 1 }, { (byte) 1, (byte) 0 }, { (byte) 2, (byte) 1 }
    };
    /**
     * This is the same five-column sweep as evenOffsets with the row offsets swapped. attackIndex
     * 1 selects it.
     */
    private static byte[][] oddOffsets = new byte[][] {
        { (byte) -2, (byte) 0 }, { (byte) -1, (byte) 1 }, { (byte) 0, (byte) 0 }, { (byte) 1, (byte) 1 }, { (byte) 2, (byte) 0 }
    };


    private void drawMainMenu(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        drawBackground(graphics);
        drawText(headerText, false);
        graphics.setColor(0xFFFFFF);
        keyHeld = 0;
        drawText(texts[170], 240 / 2, BaseCanvas.rowBase, 240, 320, 0,
                false, Graphics.HCENTER | Graphics.TOP);
        drawText(texts[171], 240 / 2, BaseCanvas.rowBase
                + BaseCanvas.lineHeight * 1, 240, 320, 0, false,
                Graphics.HCENTER | Graphics.TOP);
        drawText(texts[130], 240 / 2, BaseCanvas.rowBase
                + BaseCanvas.lineHeight * 2, 240, 320, 0, false,
                Graphics.HCENTER | Graphics.TOP);
        drawText(texts[129], 240 / 2, BaseCanvas.rowBase
                + BaseCanvas.lineHeight * 3, 240, 320, 0, false,
                Graphics.HCENTER | Graphics.TOP);
        drawSoftKeyLabels(texts[0], texts[58]);
        keyHeld = 0;
        int y = BaseCanvas.rowBase;
        String[] labelSource = texts;
        int labelIndex = 170;
        // screenTypes[lastKey] picks which of the four menu rows gets the bar. The y offset and
        // label index must match the drawText calls above. Any other value draws no bar.
        switch (screenTypes[lastKey]) {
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
                labelSource[labelIndex].length() * BaseCanvas.glyphWidth, BaseCanvas.textOffset, 0);
    }


    private void drawUnitInfo(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        drawBackground(graphics);
        drawText(headerText, false);
        graphics.setColor(0xFFFFFF);
        keyHeld = 0;

        // border
        drawCorners(graphics, BaseCanvas.rowBase / 2, 0);

        // framed unit picture
        graphics.setColor(0xCABAA8);
        graphics.setClip(0, 0, 240, 320);
        // The frame starts at x 120 - 16 - 2 = 102 and is 38 px wide, so the 32 px picture clip at
        // x 105 sits 3 px inside it.
        graphics.fillRect(240 / 2 - 32 / 2 - 2,
                (BaseCanvas.rowBase - 32 - 3) / 2, 32 + 2 * 3, 32 + 2 * 3);
        graphics.setClip(105, (BaseCanvas.rowBase - 32) / 2
                + 3, 32, 32);

        // lastKey 53 takes the picture and counters from typeIds, and any other key takes them
        // from typeIdsAlt. The name and the line below always come from typeIds.
        if (lastKey == 53) {
            // Drawing the tile at x 41 means the clip starting at 105 shows image columns 64..95.
            graphics.drawImage(tileImages[Unit.typeIds[selectedIndex]],
                    41, (BaseCanvas.rowBase - 32) / 2 + 3, Graphics.TOP
                            | Graphics.LEFT);
        }
        else {
            graphics.drawImage(tileImages[Unit.typeIdsAlt[selectedIndex]],
                    41, (BaseCanvas.rowBase - 32) / 2 + 3, Graphics.TOP
                            | Graphics.LEFT);
        }

        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0x242318);
        graphics.drawRect(240 / 2 - 32 / 2 - 2,
                (BaseCanvas.rowBase - 32 - 3) / 2, 32 + 2 * 3, 32 + 2 * 3);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xFFFFFF);
        drawText(getPieceName(Unit.typeIds[selectedIndex]), 240 / 2,
                BaseCanvas.rowBase, 240, 320, 0, false, Graphics.HCENTER
                        | Graphics.TOP);
        // Type ids up to 0x10 show texts[203], and higher ids show texts[204].
        if (Unit.typeIds[selectedIndex] <= 0x10) {
            drawText(texts[203], 240 / 2, BaseCanvas.rowBase
                    + BaseCanvas.lineHeight * 1, 240, 320, 0, false, Graphics.HCENTER
                    | Graphics.TOP);
        } else {
            drawText(texts[204], 240 / 2, BaseCanvas.rowBase
                    + BaseCanvas.lineHeight * 1, 240, 320, 0, false, Graphics.HCENTER
                    | Graphics.TOP);
        }
        if (lastKey == 53) {
            drawCounters(graphics, BaseCanvas.rowBase + BaseCanvas.lineHeight * 2,
                    Unit.unitStats[Unit.typeIds[selectedIndex]][3],
                    Unit.unitStats[Unit.typeIds[selectedIndex]][4],
                    Unit.unitStats[Unit.typeIds[selectedIndex]][5]);
        } else {
            drawCounters(graphics, BaseCanvas.rowBase + BaseCanvas.lineHeight * 2,
                    Unit.unitStats[Unit.typeIdsAlt[selectedIndex]][3],
                    Unit.unitStats[Unit.typeIdsAlt[selectedIndex]][4],
                    Unit.unitStats[Unit.typeIdsAlt[selectedIndex]][5]);
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xFFFFFF);
        drawText(texts[58], 240, 320, 240, 320, 0, false, Graphics.BOTTOM
                | Graphics.RIGHT);
        keyHeld = 0;
    }


    private void drawPlacementMenu(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        drawBackground(graphics);
        drawText(headerText, false);
        graphics.setColor(0xFFFFFF);
        keyHeld = 0;

        // border
        drawCorners(graphics, 7 + charactersImage.getHeight() / 2, 0);

        // framed column of the characters image
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xCABAA8);
        graphics.fillRect((240 - columnSizes[buildingCount][1]) / 2,
                7, columnSizes[buildingCount][1],
                charactersImage.getHeight());
        graphics.setClip((240 - columnSizes[buildingCount][1]) / 2,
                7, columnSizes[buildingCount][1],
                charactersImage.getHeight());

        // columnSizes[buildingCount] holds the x offset into charactersImage and the column width.
        // The image is drawn shifted left by that offset, so the centred clip shows only that
        // column. For example, a width of 40 puts the clip at x 100, and an offset of 80 draws the
        // image at x 20.
        graphics.drawImage(charactersImage, (240 - columnSizes[buildingCount][1]) / 2
                - columnSizes[buildingCount][0], 7,
                Graphics.TOP | Graphics.LEFT);

        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0x242318);
        graphics.drawRect((240 - columnSizes[buildingCount][1]) / 2,
                7, columnSizes[buildingCount][1],
                charactersImage.getHeight());

        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xFFFFFF);

        // A buildingCount outside 0..4 draws no caption or body, and highlightCount keeps the
        // value from the previous frame.
        switch (buildingCount) {
        case 0:
            drawText(texts[37], 240 / 2, BaseCanvas.rowBase
                    + BaseCanvas.lineHeight * 1 + 2 * 2, 240, 320, 0,
                    false, Graphics.HCENTER | Graphics.TOP);

            // The body text is wrapped to 216 px and starts at line scrollOffset. Its height
            // leaves room below for the corner icons and the soft key label. The returned count
            // drives the corner drawn beneath it.
            highlightCount = drawText(texts[128], 240 / 2, BaseCanvas.rowBase
                    + BaseCanvas.lineHeight * 2, 216,
                    320 - BaseCanvas.rowBase - 3 * BaseCanvas.lineHeight
                            - BaseCanvas.iconSize, scrollOffset, false,
                    Graphics.HCENTER | Graphics.TOP);
            break;
        case 1:
            drawText(texts[39], 240 / 2, BaseCanvas.rowBase
                    + BaseCanvas.lineHeight * 1 + 2 * 2, 240, 320, 0,
                    false, Graphics.HCENTER | Graphics.TOP);
            highlightCount = drawText(texts[126], 240 / 2, BaseCanvas.rowBase
                    + BaseCanvas.lineHeight * 2, 216,
                    320 - BaseCanvas.rowBase - 3 * BaseCanvas.lineHeight
                            - BaseCanvas.iconSize, scrollOffset, false,
                    Graphics.HCENTER | Graphics.TOP);
            break;
        case 2:
            drawText(texts[41], 240 / 2, BaseCanvas.rowBase
                    + BaseCanvas.lineHeight * 1 + 2 * 2, 240, 320, 0,
                    false, Graphics.HCENTER | Graphics.TOP);
            highlightCount = drawText(texts[121], 240 / 2, BaseCanvas.rowBase
                    + BaseCanvas.lineHeight * 2, 216,
                    320 - BaseCanvas.rowBase - 3 * BaseCanvas.lineHeight
                            - BaseCanvas.iconSize, scrollOffset, false,
                    Graphics.HCENTER | Graphics.TOP);
            break;
        case 3:
            drawText(texts[43], 240 / 2, BaseCanvas.rowBase
                    + BaseCanvas.lineHeight * 1 + 2 * 2, 240, 320, 0,
                    false, Graphics.HCENTER | Graphics.TOP);
            highlightCount = drawText(texts[85], 240 / 2, BaseCanvas.rowBase
                    + BaseCanvas.lineHeight * 2, 216,
                    320 - BaseCanvas.rowBase - 3 * BaseCanvas.lineHeight
                            - BaseCanvas.iconSize, scrollOffset, false,
                    Graphics.HCENTER | Graphics.TOP);
            break;
        case 4:
            drawText(texts[45], 240 / 2, BaseCanvas.rowBase
                    + BaseCanvas.lineHeight * 1 + 2 * 2, 240, 320, 0,
                    false, Graphics.HCENTER | Graphics.TOP);
            highlightCount = drawText(texts[59], 240 / 2, BaseCanvas.rowBase
                    + BaseCanvas.lineHeight * 2, 216,
                    320 - BaseCanvas.rowBase - 3 * BaseCanvas.lineHeight
                            - BaseCanvas.iconSize, scrollOffset, false,
                    Graphics.HCENTER | Graphics.TOP);
            break;
        }

        drawApplyTheme(graphics);
        // The corner left of centre appears only when drawText returned a negative count. The one
        // right of centre appears only when scrollOffset is past the first line.
        if (highlightCount < 0) {
            drawRoundCorner(graphics, 240 / 2 - BaseCanvas.iconSize,
                    320 - BaseCanvas.lineHeight, BaseCanvas.iconSize, BaseCanvas.iconSize,
                    1);
        }
        if (scrollOffset > 0) {
            drawRoundCorner(graphics, 240 / 2, 320 - BaseCanvas.lineHeight,
                    BaseCanvas.iconSize, BaseCanvas.iconSize, 0);
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xFFFFFF);
        drawText(texts[58], 240, 320, 240, 320, 0, false, Graphics.BOTTOM
                | Graphics.RIGHT);
        keyHeld = 0;
    }


    private void drawEmptyScreen(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        drawBackground(graphics);
        drawText(headerText, false);
        graphics.setColor(0xFFFFFF);
        keyHeld = 0;
        drawText(texts[58], 240, 320, 240, 320, 0, false, Graphics.BOTTOM
                | Graphics.RIGHT);
        keyHeld = 0;
    }

    private void animateMove(Graphics graphics)
    {
        // facing 0 uses tile 33. Any other facing uses 34, which also selects the matching shadow
        // strip.
        int frame = facing == 0 ? 33 : 34;

        int savedX;

        // selectedIndex 0 runs the rightward pass, with animTicks growing 8 px per frame. Any
        // other value runs the leftward pass. With savedCol 5, arrival is at animTicks 160, which
        // is 20 frames from 0.
        if(BaseCanvas.selectedIndex == 0) {
            // shake the camera once the mover has arrived
            if(animTicks >= savedCol * 32)
            {
                cameraX += nextRandom(32) - 16;
                cameraY += nextRandom(32) - 16;
                if(cameraX < 0)
                    cameraX = 0;
                if(cameraY < 0)
                    cameraY = 0;
                // The upper clamp is applied after the lower one, so on a map narrower than 240
                // px, or shorter than 320 px, the camera ends up negative.
                if(cameraX + 240 > mapWidth)
                    cameraX = mapWidth - 240;
                if(cameraY + 320 > mapHeight)
                    cameraY = mapHeight - 320;
            }
            drawScene(graphics);
            drawStatusBar(graphics);
            updateCamera(graphics);
            // animFrame holds the pixel y of the mover's row, while animTicks holds its pixel x.
            animFrame = savedRow * 32;
            if(animTicks >= savedCol * 32);
            else
            {
                // During the approach the cursor leads the mover by two columns, and only while
                // that column is inside the map. For example, animTicks 96 gives column 3 + 2 = 5.
                // Once arrived, cursorCol stays fixed as the centre of the blast.
                if(animTicks / 32 + 2 < mapWidth2)
                {
                    cursorCol = (byte)(animTicks / 32 + 2);
                }
                cursorRow = savedRow;
            }
            // While still approaching, a cursor row whose pixel y differs from anchorY + cameraY
            // restarts the pass from animTicks = -32 when barX is non-zero. This frame is then
            // skipped without drawing the mover.
            if(barX != 0 && cursorRow * 32 != anchorY + cameraY && animTicks < savedCol * 32)
            {
                animTicks = -32;
                return;
            }
            if(animTicks < savedCol * 32){
                animTicks += 8;
                graphics.setClip(animTicks - cameraX - 16, animFrame - cameraY + 16, 32, 32);
                // The shadow sits 16 px left of and 16 px below the mover. The 32 px clip picks
                // one strip of shadowImage: columns 160..191 for frame 33, or 224..255 for frame
                // 34.
                if(frame == 33)
                    graphics.drawImage(shadowImage, (animTicks - cameraX) - 160 - 16, (animFrame - cameraY) + 16, 20);
                else
                    graphics.drawImage(shadowImage, (animTicks - cameraX) - 224 - 16, (animFrame - cameraY) + 16, 20);
                graphics.setClip(animTicks - cameraX, animFrame - cameraY, 32, 32);
                // In the rightward pass the sprite is drawn one tile behind animTicks (x - 32).
                // The clip at animTicks shows only the 32 px that follow that position.
                graphics.drawImage(tileImages[frame], animTicks - cameraX - 32, animFrame - cameraY, 20);
                drawStatusBar(graphics);
                return;
            }
            if(animTicks >= savedCol * 32){
                animTicks += 8;

                graphics.setClip(animTicks - cameraX - 16, animFrame - cameraY + 16, 32, 32);
                if(frame == 33)
                    graphics.drawImage(shadowImage, (animTicks - cameraX) - 160 - 16, (animFrame - cameraY) + 16, 20);
                else
                    graphics.drawImage(shadowImage, (animTicks - cameraX) - 224 - 16, (animFrame - cameraY) + 16, 20);
                graphics.setClip(animTicks - cameraX, animFrame - cameraY, 32, 32);
                graphics.drawImage(tileImages[frame], animTicks - cameraX - 32, animFrame - cameraY, 20);
                // hit the cells of the offset table one after another, four frames each
                switch(attackIndex) {
                    case 0:
                        // Each table entry gets four frames (stepIndex 0..3) while its cell lies
                        // inside the map. An entry that fails the check, or has used its four
                        // frames, resets stepIndex and moves on to the next entry on that same
                        // frame.
                        if(stepIndex < 4 && animLoops < evenOffsets.length && cursorCol + evenOffsets[animLoops][0] < mapWidth2 && cursorRow + evenOffsets[animLoops][1] < mapHeight2){
                            graphics.setClip((cursorCol + evenOffsets[animLoops][0]) * 32 - cameraX, (cursorRow + evenOffsets[animLoops][1]) * 32 - cameraY, 32, 32);
                            // The blast strip scrolls one 32 px frame every two ticks and cycles
                            // through four frames. For example, tick 13 gives 13 % 8 / 2 = 2, so
                            // the image is shifted 64 px left. An anchor of 0 is treated as TOP |
                            // LEFT.
                            graphics.drawImage(tileImage, ((cursorCol + evenOffsets[animLoops][0]) * 32 - (super.tick  % 8 / 2) * 32) - cameraX, (cursorRow + evenOffsets[animLoops][1]) * 32 - cameraY, 0);
                            if(soundEnabled2)
                                SoundPlayer.playTone(500);
                            // Terrain under the blast becomes type 52 only if its type is 0 or
                            // falls in one of the inRange spans, and the cell type is not 17. This
                            // runs on every one of the four frames for the cell, but writing 52
                            // again leaves the same value.
                            if(tileTypes[cursorCol + evenOffsets[animLoops][0]][cursorRow + evenOffsets[animLoops][1]] == 0 || inRange((int)tileTypes[cursorCol + evenOffsets[animLoops][0]][cursorRow + evenOffsets[animLoops][1]], 2, 12) || inRange((int)tileTypes[cursorCol + evenOffsets[animLoops][0]][cursorRow + evenOffsets[animLoops][1]], 48, 52) || inRange((int)tileTypes[cursorCol + evenOffsets[animLoops][0]][cursorRow + evenOffsets[animLoops][1]], 54, 63))
                                if(cellTypes[cursorCol + evenOffsets[animLoops][0]][cursorRow + evenOffsets[animLoops][1]] != 17)
                                    tileTypes[cursorCol + evenOffsets[animLoops][0]][cursorRow + evenOffsets[animLoops][1]] = 52;
                            // Damage lands only on the second frame of a cell (stepIndex == 1), so
                            // a piece takes 30 once per cell rather than once per frame. A piece
                            // whose hp drops to 0 or below is removed at once.
                            if(hasPiece(unitIds[cursorCol + evenOffsets[animLoops][0]][cursorRow + evenOffsets[animLoops][1]]) && stepIndex == 1) {
                                getUnit(unitIds[cursorCol + evenOffsets[animLoops][0]][cursorRow + evenOffsets[animLoops][1]])
                                        .damage((byte)30);
                                if(getUnit(unitIds[cursorCol + evenOffsets[animLoops][0]][cursorRow + evenOffsets[animLoops][1]]).hp <= 0)
                                    removePiece(unitIds[cursorCol + evenOffsets[animLoops][0]][cursorRow + evenOffsets[animLoops][1]]);
                            }
                            stepIndex++;
                        } else {
                            stepIndex = 0;
                            animLoops++;
                        }
                        // After the last offset entry, all attack counters are cleared,
                        // attackIndex goes back to 0, a full redraw is requested and lastKey is
                        // set to 2.
                        if(animLoops >= evenOffsets.length) {
                            stepIndex = 0;
                            animLoops = 0;
                            attackIndex = 0;
                            needsRedraw = true;
                            lastKey = 2;
                        }
                        break;
                    case 1:
                        if(stepIndex < 4 && animLoops < oddOffsets.length && cursorCol + oddOffsets[animLoops][0] < mapWidth2 && cursorRow + oddOffsets[animLoops][1] < mapHeight2)
                        {
                            graphics.setClip((cursorCol + oddOffsets[animLoops][0]) * 32 - cameraX, (cursorRow + oddOffsets[animLoops][1]) * 32 - cameraY, 32, 32);
                            graphics.drawImage(tileImage, ((cursorCol + oddOffsets[animLoops][0]) * 32 - (super.tick  % 8 / 2) * 32) - cameraX, (cursorRow + oddOffsets[animLoops][1]) * 32 - cameraY, 0);
                            if(soundEnabled2)
                                SoundPlayer.playTone(500);
                            if(tileTypes[cursorCol + oddOffsets[animLoops][0]][cursorRow + oddOffsets[animLoops][1]] == 0 || inRange((int)tileTypes[cursorCol + oddOffsets[animLoops][0]][cursorRow + oddOffsets[animLoops][1]], 2, 12) || inRange((int)tileTypes[cursorCol + oddOffsets[animLoops][0]][cursorRow + oddOffsets[animLoops][1]], 48, 52) || inRange((int)tileTypes[cursorCol + oddOffsets[animLoops][0]][cursorRow + oddOffsets[animLoops][1]], 54, 63))
                                if(cellTypes[cursorCol + oddOffsets[animLoops][0]][cursorRow + oddOffsets[animLoops][1]] != 17)
                                    tileTypes[cursorCol + oddOffsets[animLoops][0]][cursorRow + oddOffsets[animLoops][1]] = 52;
                            if(hasPiece(unitIds[cursorCol + oddOffsets[animLoops][0]][cursorRow + oddOffsets[animLoops][1]]) && stepIndex == 1) {
                                getUnit(unitIds[cursorCol + oddOffsets[animLoops][0]][cursorRow + oddOffsets[animLoops][1]])
                                    .damage((byte)30);
                                if(getUnit(unitIds[cursorCol + oddOffsets[animLoops][0]][cursorRow + oddOffsets[animLoops][1]]).hp <= 0)
                                    removePiece(unitIds[cursorCol + oddOffsets[animLoops][0]][cursorRow + oddOffsets[animLoops][1]]);
                            }
                            stepIndex++;
                        } else {
                            stepIndex = 0;
                            animLoops++;
                        }
                        if(animLoops >= oddOffsets.length) {
                            stepIndex = 0;
                            animLoops = 0;
                            attackIndex = 0;
                            needsRedraw = true;
                            lastKey = 2;
                        }
                        break;
                }
                drawStatusBar(graphics);
            }
            savedX = savedOffsetX;
        } else {
            // shake the camera once the mover has arrived
            if(animTicks <= savedCol * 32)
            {
                cameraX += nextRandom(32) - 16;
                cameraY += nextRandom(32) - 16;
                if(cameraX < 0)
                    cameraX = 0;
                if(cameraY < 0)
                    cameraY = 0;
                if(cameraX + 240 > mapWidth)
                    cameraX = mapWidth - 240;
                if(cameraY + 320 > mapHeight)
                    cameraY = mapHeight - 320;
            }
            drawScene(graphics);
            drawStatusBar(graphics);
            updateCamera(graphics);
            animFrame = savedRow * 32;
            if(animTicks <= savedCol * 32);
            else
            {
                // In the leftward pass the cursor is the mover's own column, animTicks / 32, and
                // it is frozen once animTicks reaches savedCol * 32.
                if(animTicks / 32 - 2 < mapWidth2)
                {
                    cursorCol = (byte)(animTicks / 32);
                }
                cursorRow = savedRow;
            }
            if(barX != 0 && cursorRow * 32 != anchorY + cameraY && animTicks > savedCol * 32)
            {
                animTicks = -32;
                return;
            }
            if(animTicks > savedCol * 32){
                animTicks -= 8;
                graphics.setClip(animTicks - cameraX + 16, animFrame - cameraY + 16, 32, 32);
                // Moving left, the shadow sits 16 px right of the mover instead. The strip shown
                // is columns 128..159 for frame 33, or 192..223 for frame 34. An anchor of 20 is
                // TOP | LEFT.
                if(frame == 33)
                    graphics.drawImage(shadowImage, (animTicks - cameraX) - 128 + 16, (animFrame - cameraY) + 16, 20);
                else
                    graphics.drawImage(shadowImage, (animTicks - cameraX) - 192 + 16, (animFrame - cameraY) + 16, 20);
                graphics.setClip(animTicks - cameraX, animFrame - cameraY, 32, 32);
                graphics.drawImage(tileImages[frame], animTicks - cameraX, animFrame - cameraY, 20);
                drawStatusBar(graphics);
                return;
            }
            if(animTicks <= savedCol * 32){
                animTicks -= 8;

                graphics.setClip(animTicks - cameraX + 16, animFrame - cameraY + 16, 32, 32);
                if(frame == 33)
                    graphics.drawImage(shadowImage, (animTicks - cameraX) - 128 + 16, (animFrame - cameraY) + 16, 20);
                else
                    graphics.drawImage(shadowImage, (animTicks - cameraX) - 192 + 16, (animFrame - cameraY) + 16, 20);
                graphics.setClip(animTicks - cameraX, animFrame - cameraY, 32, 32);
                graphics.drawImage(tileImages[frame], animTicks - cameraX, animFrame - cameraY, 20);
                drawStatusBar(graphics);

                // hit the cells of the offset table backwards, four frames each
                switch(attackIndex) {
                    case 0:
                        // animLoops >= 0 is tested before any table lookup, so the index never
                        // goes negative. Unlike the forward pass, cells left of or above the map
                        // are skipped here too.
                        if(stepIndex < 4 && animLoops >= 0 && cursorCol + evenOffsets[animLoops][0] < mapWidth2 && cursorCol + evenOffsets[animLoops][0] >= 0 && cursorRow + evenOffsets[animLoops][1] < mapHeight2 && cursorRow + evenOffsets[animLoops][1] >= 0)
                        {
                            graphics.setClip((cursorCol + evenOffsets[animLoops][0]) * 32 - cameraX, (cursorRow + evenOffsets[animLoops][1]) * 32 - cameraY, 32, 32);
                            graphics.drawImage(tileImage, ((cursorCol + evenOffsets[animLoops][0]) * 32 - (super.tick  % 8 / 2) * 32) - cameraX, (cursorRow + evenOffsets[animLoops][1]) * 32 - cameraY, 0);
                            if(soundEnabled2)
                                SoundPlayer.playTone(500);
                            if((tileTypes[cursorCol + evenOffsets[animLoops][0]][cursorRow + evenOffsets[animLoops][1]] == 0 || inRange((int)tileTypes[cursorCol + evenOffsets[animLoops][0]][cursorRow + evenOffsets[animLoops][1]], 2, 12) || inRange((int)tileTypes[cursorCol + evenOffsets[animLoops][0]][cursorRow + evenOffsets[animLoops][1]], 48, 52) || inRange((int)tileTypes[cursorCol + evenOffsets[animLoops][0]][cursorRow + evenOffsets[animLoops][1]], 54, 63))
                                    && cellTypes[cursorCol + evenOffsets[animLoops][0]][cursorRow + evenOffsets[animLoops][1]] != 17)
                                    tileTypes[cursorCol + evenOffsets[animLoops][0]][cursorRow + evenOffsets[animLoops][1]] = 52;
                            if(hasPiece(unitIds[cursorCol + evenOffsets[animLoops][0]][cursorRow + evenOffsets[animLoops][1]]) && stepIndex == 1) {
                                getUnit(unitIds[cursorCol + evenOffsets[animLoops][0]][cursorRow + evenOffsets[animLoops][1]])
                                        .damage((byte)30);
                                if(getUnit(unitIds[cursorCol + evenOffsets[animLoops][0]][cursorRow + evenOffsets[animLoops][1]]).hp <= 0)
                                    removePiece(unitIds[cursorCol + evenOffsets[animLoops][0]][cursorRow + evenOffsets[animLoops][1]]);
                            }
                            stepIndex++;
                        } else {
                            stepIndex = 0;
                            animLoops--;
                        }
                        // The backward attack ends only when the table is exhausted and animTicks
                        // has reached 0 or below. Until then the mover keeps stepping 8 px left.
                        if(animLoops < 0 && animTicks <= 0) {
                            stepIndex = 0;
                            animLoops = 0;
                            attackIndex = 0;
                            needsRedraw = true;
                            lastKey = 2;
                        }
                        break;
                    case 1:
                        if(stepIndex < 4 && animLoops >= 0 && cursorCol + oddOffsets[animLoops][0] < mapWidth2 && cursorCol + oddOffsets[animLoops][0] >= 0 && cursorRow + oddOffsets[animLoops][1] < mapHeight2 && cursorRow + oddOffsets[animLoops][1] >= 0)
                        {
                            graphics.setClip((cursorCol + oddOffsets[animLoops][0]) * 32 - cameraX, (cursorRow + oddOffsets[animLoops][1]) * 32 - cameraY, 32, 32);
                            graphics.drawImage(tileImage, ((cursorCol + oddOffsets[animLoops][0]) * 32 - (super.tick  % 8 / 2) * 32) - cameraX, (cursorRow + oddOffsets[animLoops][1]) * 32 - cameraY, 0);
                            if(soundEnabled2)
                                SoundPlayer.playTone(500);
                            if((tileTypes[cursorCol + oddOffsets[animLoops][0]][cursorRow + oddOffsets[animLoops][1]] == 0 || inRange((int)tileTypes[cursorCol + oddOffsets[animLoops][0]][cursorRow + oddOffsets[animLoops][1]], 2, 12) || inRange((int)tileTypes[cursorCol + oddOffsets[animLoops][0]][cursorRow + oddOffsets[animLoops][1]], 48, 52) || inRange((int)tileTypes[cursorCol + oddOffsets[animLoops][0]][cursorRow + oddOffsets[animLoops][1]], 54, 63))
                                    && cellTypes[cursorCol + oddOffsets[animLoops][0]][cursorRow + oddOffsets[animLoops][1]] != 17)
                                    tileTypes[cursorCol + oddOffsets[animLoops][0]][cursorRow + oddOffsets[animLoops][1]] = 52;
                            if(hasPiece(unitIds[cursorCol + oddOffsets[animLoops][0]][cursorRow + oddOffsets[animLoops][1]]) && stepIndex == 1) {
                                getUnit(unitIds[cursorCol + oddOffsets[animLoops][0]][cursorRow + oddOffsets[animLoops][1]])
                                        .damage((byte)30);
                                if(getUnit(unitIds[cursorCol + oddOffsets[animLoops][0]][cursorRow + oddOffsets[animLoops][1]]).hp <= 0)
                                    removePiece(unitIds[cursorCol + oddOffsets[animLoops][0]][cursorRow + oddOffsets[animLoops][1]]);
                            }
                            stepIndex++;
                        } else {
                            stepIndex = 0;
                            animLoops--;
                        }
                        if(animLoops < 0 && animTicks <= 0) {
                            stepIndex = 0;
                            animLoops = 0;
                            attackIndex = 0;
                            needsRedraw = true;
                            lastKey = 2;
                        }
                        break;
                }
                drawStatusBar(graphics);
            }
            savedX = savedOffsetX;
        }
        // The shake moves cameraX and cameraY only for this frame's drawing. Every frame ends by
        // restoring them from savedOffsetX and savedOffsetY, so the jitter never builds up. The
        // early returns all happen while animTicks is still short of savedCol * 32, when no shake
        // was applied, so skipping the restore there is harmless.
        cameraX = savedX;
        cameraY = savedOffsetY;
    }
}
