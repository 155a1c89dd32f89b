import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screens here are drawn for a fixed 240x320 canvas. Most state is static, so every instance
 * shares it. Anchor 20 is TOP|LEFT, 17 is TOP|HCENTER, 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT.
 */
public final class GameScreen extends BaseCanvas implements Runnable {

    private static byte[][] tileTypes = null;
    private static byte mapWidth2 = 0;
    private static byte phase = 1;
    private static int score2 = 0;
    private static byte facing = 0;
    private static short offsetY = 0;
    private static byte canSave = 1;
    private static byte cursorIndex = 0;
    private static byte animStep = 0;
    private static byte charWidth = 0;
    private static boolean soundEnabled2 = true;
    private static byte blinkCounter = 0;
    private static byte screenState = 0;
    private static byte cursorCol = 0;
    private static byte animFrame2 = 0;
    private static byte gameMode = 1;
    /**
     * Indexed by currentLevel, so levels must stay in 0..16.
     */
    private static byte[] bestStars = new byte[17];
    private static String currentLabel = null;
    private static byte scrollOffset = 0;
    private static int highlightCount = 0;
    private static boolean gameOver = false;

    private Image[] tileImages = null;
    private Image iconImage = null;
    private Image tileImage = null;
    private Image backgroundImage = null;
    private Image tileImage2 = null;
    private Image titleImage = null;
    private Image charactersImage = null;
    private Image borderImage = null;
    
    public static int bannerX = 0;
    public static int bannerScrollX = 0;
    private static byte itemIdA = -1;
    private static byte itemIdB = -1;
    private static byte itemIdC = -1;
    private static int buildingCount = 0;
    private static int iconSteps = 0;
    /**
     * Frame number the timed reveals count from. The reward and inventory screens compare
     * frameCounter against it plus a fixed delay.
     */
    private static int dropTarget = 0;
    /**
     * Selects which reward row carries the sparkle: 1, 2 and 3 are the rows, and 4 means it is
     * finished.
     */
    private static int animLoops = 0;
    private void drawLevelSelect(Graphics g) {
        g.setClip(0, 0, 240, 320);
        drawBackground(g);
        selectFont(normalFont, false);
        g.setColor(0xffffff);
        textLine = 0;
        drawText(texts[70], 120, menuTop, 240, 320, 0, true, 17);
        drawText(texts[71], 120, menuTop + lineHeight, 240, 320, 0, true, 17);
        drawSoftKeyLabels(texts[0], texts[58]);
        textLine = 0;
        switch (menuItems[menuIndex]) {
        case 0:
            // The bar width assumes every glyph is glyphWidth wide, e.g. 8 characters at 7 px give
            // a 56 px bar.
            drawBar(g, menuTop, texts[70].length() * glyphWidth, highlightHeight, 0);
            break;
        case 1:
            drawBar(g, menuTop + lineHeight, texts[71].length() * glyphWidth, highlightHeight, 0);
        }
    }

    private void drawStageClear(Graphics g) {
        g.setClip(0, 0, 240, 320);
        drawBackground(g);
        selectFont(normalFont, false);
        g.setColor(0xffffff);
        textLine = 0;
        drawText(texts[65], 120, menuTop, 240, 320, 0, true, 17);
        drawText(texts[69] + " " + currentLevel, 120, menuTop + 1 * lineHeight, 240, 320, 0, true, 17);
        drawCorners(g, menuTop + 1 * lineHeight, 0);
        g.setColor(0xffffff);
        g.setClip(0, 0, 240, 320);
        drawText(texts[157], 0, 320, 240, 320, 0, false, 36);
        drawText(texts[58], 240, 320, 240, 320, 0, false, 40);
        textLine = 0;
        switch (menuItems[menuIndex]) {
        case 0:
            drawBar(g, menuTop, texts[161].length() * glyphWidth, highlightHeight, 0);
            break;
        }
    }

    private void drawStarResult(Graphics g) {
        g.setClip(0, 0, 240, 320);
        drawBackground(g);
        selectFont(normalFont, false);
        g.setColor(0xffffff);
        textLine = 0;
        drawText(texts[162], 120, menuTop, 240, 320, 0, true, 17);
        drawText(texts[44] + " " + currentLevel, 120, menuTop + 1 * lineHeight, 240, 320, 0, true, 17);
        drawCorners(g, menuTop + 1 * lineHeight, 0);
        g.setColor(0xffffff);
        // Icon cells are square, using the icon height as width. Three of them are centred, e.g.
        // height 18 gives (240 - 54) / 2 = 93.
        int startX = (240 - iconImage.getHeight() * 3) / 2;
        for (int i = 1; i <= 3; i++) {
            // The clip limits drawing to one cell. Shifting the sheet left then picks which frame
            // shows: an offset of 157 shows the sheet from x = 157 onward.
            g.setClip(startX, menuTop + 2 * lineHeight, iconImage.getHeight(), iconImage.getHeight());
            // earned stars and empty stars are two frames of the same icon sheet
            if (i <= bestStars[currentLevel]) {
                g.drawImage(iconImage, startX - 157, menuTop + 2 * lineHeight, 20);
            } else {
                g.drawImage(iconImage, startX - 139, menuTop + 2 * lineHeight, 20);
            }
            startX += iconImage.getHeight();
        }
        g.setClip(0, 0, 240, 320);
        drawText(texts[157], 0, 320, 240, 320, 0, false, 36);
        drawText(texts[58], 240, 320, 240, 320, 0, false, 40);
        textLine = 0;
        switch (menuItems[menuIndex]) {
        case 0:
            drawBar(g, menuTop, texts[161].length() * glyphWidth, highlightHeight, 0);
            break;
        }
    }

    private void drawWorldMap(Graphics g) {
        drawScene(g);
        updateCamera(g);
        drawStatusBar(g);
    }

    private void drawBoard(Graphics g) {
        drawScene(g);
        updateCamera(g);
        drawStatusBar(g);
    }

    private void drawPlayField(Graphics g) {
        drawScene(g);
        updateCamera(g);
        drawStatusBar(g);
    }

    private void drawScrollableMessage(Graphics g) {
        g.setClip(0, 0, 240, 320);
        drawBackground(g);
        selectFont(normalFont, false);
        g.setColor(0xffffff);
        textLine = 0;
        // A negative result from drawText enables the arrow left of centre. A positive
        // scrollOffset enables the one right of centre.
        highlightCount = drawText(texts[218], 120, menuTop, 216, 320 - menuTop - lineHeight, scrollOffset, false, 17);
        applyTheme(g);
        if (highlightCount < 0) {
            drawRoundCorner(g, 120 - arrowSize, 320 - lineHeight, arrowSize, arrowSize, 1);
        }
        if (scrollOffset > 0) {
            drawRoundCorner(g, 120, 320 - lineHeight, arrowSize, arrowSize, 0);
        }
        g.setClip(0, 0, 240, 320);
        g.setColor(0xffffff);
        drawText(texts[58], 240, 320, 240, 320, 0, false, 40);
        textLine = 0;
    }

    private void drawConfirmDialog2(Graphics g) {
        g.setClip(0, 0, 240, 320);
        drawBackground(g);
        selectFont(messageFont, false);
        g.setColor(0xffffff);
        textLine = 0;
        drawText(texts[52], 120, 160, 240, 320, 0, false, 17);
        selectFont(normalFont, false);
        drawSoftKeyLabels(texts[53], texts[54]);
        textLine = 0;
    }

    private void drawPauseDialog(Graphics g) {
        g.setClip(0, 0, 240, 320);
        drawBackground(g);
        selectFont(messageFont, false);
        g.setColor(0xffffff);
        textLine = 0;
        drawText(texts[72], 120, 160, 240, 320, 0, false, 17);
        selectFont(normalFont, false);
        drawSoftKeyLabels(texts[53], texts[54]);
        textLine = 0;
    }

    private void drawMenuScreen(Graphics g) {
        g.setClip(0, 0, 240, 320);
        drawBorder(g, true, 0);
        g.setClip(0, 0, 240, 320);
        selectFont(normalFont, false);
        int textTop = 0;
        g.setColor(0x95160d);
        if (gameOver) {
            drawText(texts[27].toUpperCase(), 120, 7, 240, 320, 0, true, 17);
        } else {
            drawText(texts[22].toUpperCase(), 120, 7, 240, 320, 0, true, 17);
        }
        g.setColor(0xffffff);
        // Only mode 1 swaps the right label by game state. Modes -2 and -4 always get texts[23],
        // -1 gets it only once the game is over, and any other mode has no right label.
        if (gameMode == 1) {
            if (gameOver) {
                drawText(texts[23], 233, 313, 240, 320, 0, true, 40);
            } else {
                drawText(texts[25], 233, 313, 240, 320, 0, true, 40);
            }
        }
        if (gameMode == -2) {
            drawText(texts[23], 233, 313, 240, 320, 0, true, 40);
        }
        if (gameMode == -4) {
            drawText(texts[23], 233, 313, 240, 320, 0, true, 40);
        }
        if (gameMode == -1 && gameOver) {
            drawText(texts[23], 233, 313, 240, 320, 0, true, 40);
        }
        drawText(texts[24], 7, 313, 240, 320, 0, true, 36);
        String summary = texts[26] + " : " + score2 + "\n" + texts[21] + " : " + animStep + "\n" + texts[124] + " " + countActiveUnits() + "\n" + texts[125] + " " + countInactiveUnits();
        textTop = 7 + lineHeight;
        // The text box leaves room for the title line above and two lines at the bottom for labels
        // and scroll arrows.
        highlightCount = drawText(summary, 120, textTop, 240 - lineHeight, 320 - textTop - 2 * lineHeight, scrollOffset, false, 17);
        if (highlightCount < 0) {
            drawRoundCorner(g, 120 - arrowSize, 320 - lineHeight, arrowSize, arrowSize, 1);
        }
        if (scrollOffset > 0) {
            drawRoundCorner(g, 120, 320 - lineHeight, arrowSize, arrowSize, 0);
        }
    }

    private void drawRewardList(Graphics g) {
        g.setClip(0, 0, 240, 320);
        drawBorder(g, true, 0);
        g.setClip(0, 0, 240, 320);
        selectFont(normalFont, false);
        int rowTop = 8;
        g.setColor(0x95160d);
        drawText(texts[27].toUpperCase(), 120, 8, 240, 320, 0, true, 17);
        g.setColor(0xffffff);
        // each row appears after a delay; the sparkle animation then moves on to the next row
        if (dropTarget + 22 <= frameCounter) {
            rowTop += 4;
            g.setClip(0, 0, 240, 320);
            drawText(texts[151], 120, 12 + lineHeight, 240, 320, 0, true, 17);
            g.setClip(120 - iconImage.getHeight() / 2, 12 + 2 * lineHeight, iconImage.getHeight(), iconImage.getHeight());
            g.drawImage(iconImage, 120 - iconImage.getHeight() / 2 - 157, 12 + 2 * lineHeight, 20);
            // The sparkle plays four draws on the current row, then hands over by advancing
            // animLoops and clearing iconSteps. It only starts if animLoops was set to 1
            // beforehand.
            if (iconSteps < 4 && animLoops == 1) {
                g.setClip(120 - tileImage.getHeight() / 2, 12 + 2 * lineHeight, tileImage.getHeight(), tileImage.getHeight());
                // frameCounter % 8 / 2 * 32 cycles 0, 0, 32, 32, 64, 64, 96, 96. That gives four
                // 32 px frames, each held for two ticks; e.g. frame 13 gives 64.
                g.drawImage(tileImage, 120 - tileImage.getHeight() / 2 - (frameCounter % 8 / 2 * 32), 12 + 2 * lineHeight, 20);
                ++iconSteps;
            } else if (iconSteps >= 4 && animLoops == 1) {
                animLoops = 2;
                iconSteps = 0;
            }
        }

        if (dropTarget + 44 <= frameCounter) {
            g.setClip(0, 0, 240, 320);
            drawText(texts[152], 120, rowTop + 3 * lineHeight, 240, 320, 0, true, 17);
            g.setClip(120 - iconImage.getHeight() / 2, rowTop + 4 * lineHeight, iconImage.getHeight(), iconImage.getHeight());
            if (!hasReadyUnit()) {
                g.drawImage(iconImage, 120 - iconImage.getHeight() / 2 - 157, rowTop + 4 * lineHeight, 20);
            } else {
                g.drawImage(iconImage, 120 - iconImage.getHeight() / 2 - 139, rowTop + 4 * lineHeight, 20);
            }
            if (iconSteps < 4 && animLoops == 2) {
                g.setClip(120 - tileImage.getHeight() / 2, rowTop + 4 * lineHeight, tileImage.getHeight(), tileImage.getHeight());
                g.drawImage(tileImage, 120 - tileImage.getHeight() / 2 - (frameCounter % 8 / 2 * 32), rowTop + 4 * lineHeight, 20);
                ++iconSteps;
            } else if (iconSteps >= 4 && animLoops == 2) {
                animLoops = 3;
                iconSteps = 0;
            }
        }

        if (dropTarget + 66 <= frameCounter) {
            g.setClip(0, 0, 240, 320);
            drawText(texts[153], 120, rowTop + 5 * lineHeight, 240, 320, 0, true, 17);
            g.setClip(120 - iconImage.getHeight() / 2, rowTop + 6 * lineHeight, iconImage.getHeight(), iconImage.getHeight());
            if (hasBasicTypes()) {
                g.drawImage(iconImage, 120 - iconImage.getHeight() / 2 - 157, rowTop + 6 * lineHeight, 20);
            } else {
                g.drawImage(iconImage, 120 - iconImage.getHeight() / 2 - 139, rowTop + 6 * lineHeight, 20);
            }
            if (iconSteps < 4 && animLoops == 3) {
                g.setClip(120 - tileImage.getHeight() / 2, rowTop + 6 * lineHeight, tileImage.getHeight(), tileImage.getHeight());
                g.drawImage(tileImage, 120 - tileImage.getHeight() / 2 - (frameCounter % 8 / 2 * 32), rowTop + 6 * lineHeight, 20);
                ++iconSteps;
            } else if (iconSteps >= 4 && animLoops == 3) {
                animLoops = 4;
                iconSteps = 0;
            }
        }

        g.setClip(0, 0, 240, 320);
        g.setColor(0xffffff);
        drawText(texts[23], 230, 310, 240, 320, 0, true, 40);
        drawText(texts[58], 10, 310, 240, 320, 0, true, 36);
    }

    private void drawInventoryScreen(Graphics g) {
        g.setClip(0, 0, 240, 320);
        drawBorder(g, true, 0);
        g.setClip(0, 0, 240, 320);
        selectFont(normalFont, false);
        // Each piece appears 7 frames after the previous one: three rows of source icon, three
        // arrows, then result.
        if (dropTarget + 7 <= frameCounter) {
            g.setClip(28, 7, 32, 32);
            // The left and right cells show the same sheet column. Here 28 + 36 = 180 - 116 = 64,
            // and row two uses 28 + 68 = 180 - 84 = 96.
            g.drawImage(tileImages[1], -36, 7, 20);
            drawUnitIcon(g, itemIdA, 28, 7, true);
        }
        g.setColor(0xffffff);
        if (dropTarget + 14 <= frameCounter) {
            drawRoundCorner(g, 88, 19, arrowSize, arrowSize, 3);
        }
        if (dropTarget + 21 <= frameCounter) {
            drawRoundCorner(g, 120, 19, arrowSize, arrowSize, 3);
        }
        if (dropTarget + 28 <= frameCounter) {
            drawRoundCorner(g, 152, 19, arrowSize, arrowSize, 3);
        }
        if (dropTarget + 35 <= frameCounter) {
            if (hasPiece((byte) 1)) {
                g.setClip(180, 7, 32, 32);
                g.drawImage(tileImages[1], 116, 7, 20);
                drawUnitIcon(g, itemIdA, 180, 7, false);
            } else {
                drawSelectIcon(g, 180, 7);
            }
        }
        if (dropTarget + 42 <= frameCounter) {
            g.setClip(28, 54, 32, 32);
            g.drawImage(tileImages[27], -68, 54, 20);
            drawUnitIcon(g, itemIdC, 28, 54, true);
        }
        g.setColor(0xffffff);
        if (dropTarget + 49 <= frameCounter) {
            drawRoundCorner(g, 88, 66, arrowSize, arrowSize, 3);
        }
        if (dropTarget + 56 <= frameCounter) {
            drawRoundCorner(g, 120, 66, arrowSize, arrowSize, 3);
        }
        if (dropTarget + 63 <= frameCounter) {
            drawRoundCorner(g, 152, 66, arrowSize, arrowSize, 3);
        }
        if (dropTarget + 70 <= frameCounter) {
            if (hasPiece((byte) 3)) {
                g.setClip(180, 54, 32, 32);
                g.drawImage(tileImages[27], 84, 54, 20);
                drawUnitIcon(g, itemIdC, 180, 54, false);
            } else {
                drawSelectIcon(g, 180, 54);
            }
        }
        if (dropTarget + 77 <= frameCounter) {
            g.setClip(28, 101, 32, 32);
            g.drawImage(tileImages[18], -68, 101, 20);
            drawUnitIcon(g, itemIdB, 28, 101, true);
        }
        g.setColor(0xffffff);
        if (dropTarget + 84 <= frameCounter) {
            drawRoundCorner(g, 88, 113, arrowSize, arrowSize, 3);
        }
        if (dropTarget + 91 <= frameCounter) {
            drawRoundCorner(g, 120, 113, arrowSize, arrowSize, 3);
        }
        if (dropTarget + 98 <= frameCounter) {
            drawRoundCorner(g, 152, 113, arrowSize, arrowSize, 3);
        }
        if (dropTarget + 105 <= frameCounter) {
            // Once the last piece is due, dropTarget drops to 0. Because frameCounter has then
            // reached at least 105, every earlier threshold stays met, as long as frameCounter
            // does not fall back below 105.
            dropTarget = 0;
            if (hasPiece((byte) 2)) {
                g.setClip(180, 101, 32, 32);
                g.drawImage(tileImages[18], 84, 101, 20);
                drawUnitIcon(g, itemIdB, 180, 101, false);
            } else {
                drawSelectIcon(g, 180, 101);
            }
        }
        g.setClip(0, 0, 240, 320);
        g.setColor(0xffffff);
        drawText(texts[23], 233, 313, 240, 320, 0, true, 40);
        drawText(texts[58], 7, 313, 240, 320, 0, true, 36);
    }

    private void drawStatusScreen(Graphics g) {
        g.setClip(0, 0, 240, 320);
        drawBorder(g, true, 0);
        g.setClip(0, 0, 240, 320);
        selectFont(normalFont, false);
        g.setColor(0x95160d);
        if (gameOver) {
            drawText(texts[27], 120, 7, 240, 320, 0, true, 17);
        } else {
            drawText(texts[22], 120, 7, 240, 320, 0, true, 17);
        }

        g.setColor(0xffffff);
        drawText(texts[58], 12, 313, 240, 320, 0, true, 36);
        // Without a label, texts[131] heads the same score summary the menu screen shows.
        String message = currentLabel != null ? currentLabel : texts[131];
        message += "\n\n" + texts[26] + " : " + score2 + "\n" + texts[21] + " : " + animStep + "\n" + texts[124] + " " + countActiveUnits() + "\n" + texts[125] + " " + countInactiveUnits();
        highlightCount = drawText(message, 120, 7 + lineHeight, 216, 320 - 3 * lineHeight, scrollOffset, false, 17);
        if (highlightCount < 0) {
            drawRoundCorner(g, 120 - arrowSize, 320 - lineHeight, arrowSize, arrowSize, 1);
        }

        if (scrollOffset > 0) {
            drawRoundCorner(g, 120, 320 - lineHeight, arrowSize, arrowSize, 0);
        }

    }

    private void drawBottomBar(Graphics g) {
        drawScene(g);
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        selectFont(normalFont, false);
        // the speaking character stands at the left for the first two frames, otherwise at the right
        if (buildingCount < 2) {
            g.setClip(15, 232 - charactersImage.getHeight(), portraitFrames[buildingCount][1], 232);
            g.drawImage(charactersImage, 15 - portraitFrames[buildingCount][0], 232 - charactersImage.getHeight(), 20);
        } else {
            g.setClip(240 - portraitFrames[buildingCount][1] - 15, 232 - charactersImage.getHeight(), portraitFrames[buildingCount][1], 232);
            g.drawImage(charactersImage, 240 - portraitFrames[buildingCount][1] - 15 - portraitFrames[buildingCount][0], 232 - charactersImage.getHeight(), 20);
        }
        drawGradient(g, 232, 320);
        g.setClip(0, 232, 12, 12);
        g.drawImage(borderImage, 0, 232, 20);

        int pos;
        // The loop also draws a tile at x = 228, which the corner piece drawn next then
        // overwrites.
        for (pos = 12; pos <= 228; pos += 12) {
            g.setClip(pos, 232, 12, 12);
            g.drawImage(borderImage, pos - 12, 232, 20);
        }

        g.setClip(228, 232, 12, 12);
        g.drawImage(borderImage, 204, 232, 20);

        // The side edges are only 7 px wide, so they use narrower clips than the 12 px border
        // tiles.
        for (pos = 244; pos <= 320; pos += 12) {
            g.setClip(0, pos, 7, 12);
            g.drawImage(borderImage, -79, pos, 20);
            g.setClip(233, pos, 7, 12);
            g.drawImage(borderImage, 197, pos, 20);
        }

        g.setClip(0, 308, 12, 12);
        g.drawImage(borderImage, -67, 308, 20);

        for (pos = 12; pos <= 228; pos += 12) {
            g.setClip(pos, 308, 12, 12);
            g.drawImage(borderImage, pos - 55, 308, 20);
        }

        g.setClip(228, 308, 12, 12);
        g.drawImage(borderImage, 185, 308, 20);
        g.setColor(0xffffff);
        textLine = 0;
        g.setClip(0, 0, 240, 320);
        // The text area runs from y = 239 to the bottom, 81 px high, less room for two arrow rows.
        highlightCount = drawText(currentLabel, 12, 239, 216, 81 - arrowSize * 2, scrollOffset, false, 20);
        applyTheme(g);
        if (scrollOffset > 0) {
            drawRoundCorner(g, 120 - arrowSize, 313 - arrowSize - 2, arrowSize, arrowSize, 0);
        }

        if (highlightCount < 0) {
            drawRoundCorner(g, 120, 313 - arrowSize, arrowSize - 2, arrowSize, 1);
        }

        textLine = 0;
    }

    private void drawTitleBanner(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setClip(0, 0, 240, 320);

        // The background is tiled across the whole screen. A zero-sized tileImage2 would never
        // advance these loops.
        for(int x = 0; x < 240; x += tileImage2.getWidth()) {
            for(int y = 0; y < 320; y += tileImage2.getHeight()) {
                g.drawImage(tileImage2, x, y, 20);
            }
        }

        // the title slides in from the right, then its lower line slides in from the left
        if (bannerX > 120 - titleImage.getWidth() / 2) {
            // Only the top 30 rows of titleImage are shown while it slides.
            g.setClip(bannerX, 13, titleImage.getWidth(), 30);
            g.drawImage(titleImage, bannerX, 13, 20);
            bannerX -= 16;
            bannerScrollX = 0 - titleImage.getWidth();
        } else {
            g.setClip(0, 13, 240, 30);
            // Drawing centred with anchor 17 places the title exactly in the middle, however far
            // the 16 px steps overshot.
            g.drawImage(titleImage, 120, 13, 17);
            if (bannerScrollX < 120 - titleImage.getWidth() / 2) {
                // The clip at y = 43, 15 high, shows only rows 30..45 of the same image, so the
                // lower line slides separately from the upper.
                g.setClip(bannerScrollX, 43, 240, 15);
                g.drawImage(titleImage, bannerScrollX, 13, 20);
                bannerScrollX += 16;
            } else {
                g.setClip(0, 13, 240, 45);
                g.drawImage(titleImage, 120, 13, 17);
                // The positions are reset, so calling this again replays the slide. dropTarget
                // starts the reveal clock for the timed screens, and backgroundImage is released.
                bannerX = 240;
                bannerScrollX = 0 - titleImage.getWidth();
                dropTarget = frameCounter;
                backgroundImage = null;
                menuIndex = 1;
            }
        }
    }

}
