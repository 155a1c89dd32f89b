import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
extends BaseCanvas
implements Runnable {
    public static int cameraX;
    public static int cameraY;
    /**
     * Camera position that animatePlayerMove restores at the end of each frame after shaking.
     */
    public static int savedOffsetX;
    public static int savedOffsetY;
    private static short[] cellWeights;
    private Unit[] units;
    private Image[] tileImages = null;
    private Image iconImage;
    private Image tileImage;
    private Image shadowImage;
    private static byte mapHeight2;
    private static byte phase = 1;
    private static byte depth = 1;
    private static byte facing;
    private static byte screenState;
    private static short frameDelay = 45;
    private static int mapWidth;
    private static int mapHeight;
    private static byte canSave;
    private static byte cursorCol;
    private static byte cursorRow;
    private static int barX;
    private static int anchorY;
    private static byte cursorIndex;
    private static byte animFrame2;
    private static byte animStep;
    private static int animTicks;
    private static int animFrame;
    private static int buildingCount;
    private static byte[][] tileTypes;
    private static byte[][] unitIds;
    private static byte savedCol;
    private static byte savedRow;
    private static byte charWidth;
    private static boolean soundEnabled2 = true;
    /**
     * Best star count per level, indexed by level, so it holds 17 levels.
     */
    private static byte[] bestStars = new byte[17];
    private static byte blinkCounter;
    /**
     * Frames shown in the current impact loop, 0..6, reset at 6.
     */
    private static int stepFrames;
    private static int dropTarget;
    private static int endTick;
    private static int animLoops;
    private static boolean needsRedraw = true;
    private static int attackIndex;
    private ByteList auxQueue = null;

    /**
     * Drives one frame of a piece travelling along column savedCol to row savedRow and the hit
     * that follows. For level 0 it moves down, otherwise up, 8 px per frame. Once animFrame
     * reaches savedRow * 32 the impact runs for 6 loops of 6 frames (36 frames), then hands over
     * to gameState 2. For example, savedRow 5 puts the target at y 160, which takes 20 frames to
     * reach from 0.
     */
    private void animatePlayerMove(Graphics g) {
        // Tile image index for the moving sprite, picked by facing. Later branches compare against
        // 35 to choose the shadow frame.
        int n = facing == 0 ? 35 : 36;
        if (level == 0) {
            if (animFrame >= savedRow * 32) {
                // shake the camera while the target cell is hit
                cameraX += this.randomInt(32) - 16;
                cameraY += this.randomInt(32) - 16;
                // Keeps the 240x320 view inside the map after the shake offset is added.
                if (cameraX < 0) {
                    cameraX = 0;
                }
                if (cameraY < 0) {
                    cameraY = 0;
                }
                if (cameraX + 240 > mapWidth) {
                    cameraX = mapWidth - 240;
                }
                if (cameraY + 320 > mapHeight) {
                    cameraY = mapHeight - 320;
                }
            }
            this.drawScene(g);
            this.drawStatusBar(g);
            this.updateCamera(g);
            if (animFrame < savedRow * 32) {
                // The cursor runs two rows ahead of the falling sprite and stays on a row below
                // mapHeight2. For example, animFrame 96 gives row 5.
                if (animFrame / 32 + 2 < mapHeight2) {
                    cursorRow = (byte)(animFrame / 32 + 2);
                }
                cursorCol = savedCol;
            }
            // While approaching, if anchorY is set and the cursor column's pixel x differs from
            // barX + cameraX, animFrame is set to -64 (two cells above row 0) and the sprite is
            // not drawn this frame.
            if (anchorY != 0 && cursorCol * 32 != barX + cameraX && animFrame < savedRow * 32) {
                animFrame = -64;
                return;
            }
            if (animFrame < savedRow * 32) {
                animFrame += 8;
                g.setClip(animTicks - cameraX + 16, animFrame - cameraY - 16, 32, 32);
                if (n == 35) {
                    // Anchor 20 is TOP|LEFT. The clip exposes one 32x32 cell, and the negative x
                    // offset picks the facing's frame from shadowImage. The shadow is drawn before
                    // the sprite so the sprite covers it.
                    g.drawImage(this.shadowImage, animTicks - cameraX + 16 - 32, animFrame - cameraY - 16, 20);
                } else {
                    g.drawImage(this.shadowImage, animTicks - cameraX + 16 - 96, animFrame - cameraY - 16, 20);
                }
                g.setClip(animTicks - cameraX, animFrame - cameraY, 32, 32);
                g.drawImage(this.tileImages[n], animTicks - cameraX - 32, animFrame - cameraY, 20);
                return;
            }
            if (animFrame >= savedRow * 32) {
                // animFrame keeps moving 8 px per frame during the impact, so the sprite carries
                // on past the target while the cell is being hit.
                animFrame += 8;
                if (stepFrames < 6) {
                    g.setClip(savedCol * 32 - cameraX - attackIndex, savedRow * 32 - cameraY - attackIndex, 32, 32);
                    // tickCount % 8 / 2 * 32 steps through four 32 px frames of tileImage, two
                    // ticks each. For tickCount 13: 13 % 8 = 5, / 2 = 2, * 32 = 64, so the third
                    // frame shows through the 32x32 clip.
                    g.drawImage(this.tileImage, savedCol * 32 - this.tickCount % 8 / 2 * 32 - cameraX - attackIndex, savedRow * 32 - cameraY - attackIndex, 0);
                    if (soundEnabled2) {
                        SoundPlayer.play(500);
                    }
                    // Tile types matched here become 52 on every hit frame. All other types are
                    // left unchanged.
                    if (tileTypes[savedCol][savedRow] == 0 || GameScreen.inRange(tileTypes[savedCol][savedRow], 2, 12) || GameScreen.inRange(tileTypes[savedCol][savedRow], 48, 52) || GameScreen.inRange(tileTypes[savedCol][savedRow], 54, 63)) {
                        tileTypes[savedCol][savedRow] = 52;
                    }
                    // Damage lands once per animation. stepFrames == 1 with animLoops == 1 is true
                    // on a single frame of the second loop, because the test runs before
                    // ++stepFrames. The piece is removed only if its health is then 0 or below.
                    if (this.hasPiece(unitIds[savedCol][savedRow]) && stepFrames == 1 && animLoops == 1) {
                        this.getUnit(unitIds[savedCol][savedRow]).damage((byte)127);
                        if (this.getUnit(unitIds[savedCol][savedRow]).health <= 0) {
                            this.removePiece(unitIds[savedCol][savedRow]);
                        }
                    }
                    ++stepFrames;
                }
                g.setClip(animTicks - cameraX + 16, animFrame - cameraY - 16, 32, 32);
                if (n == 35) {
                    g.drawImage(this.shadowImage, animTicks - cameraX + 16 - 32, animFrame - cameraY - 16, 20);
                } else {
                    g.drawImage(this.shadowImage, animTicks - cameraX + 16 - 96, animFrame - cameraY - 16, 20);
                }
                g.setClip(animTicks - cameraX, animFrame - cameraY, 32, 32);
                g.drawImage(this.tileImages[n], animTicks - cameraX - 32, animFrame - cameraY, 20);
                this.drawStatusBar(g);
                // After 6 hit frames a loop ends. After 6 loops everything resets to 0 so the next
                // animation starts clean.
                if (stepFrames == 6) {
                    stepFrames = 0;
                    ++animLoops;
                    // attackIndex shifts the hit cell's clip and image together. It is re-rolled
                    // once per loop, not per frame.
                    attackIndex = this.randomInt(20) - 10;
                }
                if (animLoops == 6) {
                    animLoops = stepFrames = attackIndex = 0;
                    needsRedraw = true;
                    gameState = 2;
                }
            }
            // Undoes this frame's shake so it never builds up. The early returns above happen only
            // in the approach phase, where no shake was applied, so they have nothing to undo.
            cameraX = savedOffsetX;
            cameraY = savedOffsetY;
        } else {
            if (animFrame <= savedRow * 32) {
                // shake the camera while the target cell is hit
                cameraX += this.randomInt(32) - 16;
                cameraY += this.randomInt(32) - 16;
                if (cameraX < 0) {
                    cameraX = 0;
                }
                if (cameraY < 0) {
                    cameraY = 0;
                }
                if (cameraX + 240 > mapWidth) {
                    cameraX = mapWidth - 240;
                }
                if (cameraY + 320 > mapHeight) {
                    cameraY = mapHeight - 320;
                }
            }
            this.drawScene(g);
            this.drawStatusBar(g);
            this.updateCamera(g);
            if (animFrame > savedRow * 32) {
                // Upward, the cursor sits two rows behind, and row 0 is never chosen.
                if (animFrame / 32 - 2 > 0) {
                    cursorRow = (byte)(animFrame / 32 - 2);
                }
                cursorCol = savedCol;
            }
            if (anchorY != 0 && cursorCol * 32 != barX + cameraX && animFrame > savedRow * 32) {
                animFrame = -64;
                return;
            }
            if (animFrame > savedRow * 32) {
                animFrame -= 8;
                g.setClip(animTicks - cameraX + 16, animFrame - cameraY + 16, 32, 32);
                if (n == 35) {
                    g.drawImage(this.shadowImage, animTicks - cameraX + 16, animFrame - cameraY + 16, 20);
                } else {
                    g.drawImage(this.shadowImage, animTicks - cameraX + 16 - 64, animFrame - cameraY + 16, 20);
                }
                g.setClip(animTicks - cameraX, animFrame - cameraY, 32, 32);
                g.drawImage(this.tileImages[n], animTicks - cameraX, animFrame - cameraY, 20);
                this.drawStatusBar(g);
                return;
            }
            if (animFrame <= savedRow * 32) {
                animFrame -= 8;
                if (stepFrames < 6) {
                    g.setClip(savedCol * 32 - cameraX - attackIndex, savedRow * 32 - cameraY - attackIndex, 32, 32);
                    g.drawImage(this.tileImage, savedCol * 32 - this.tickCount % 8 / 2 * 32 - cameraX - attackIndex, savedRow * 32 - cameraY - attackIndex, 0);
                    if (soundEnabled2) {
                        SoundPlayer.play(500);
                    }
                    if (tileTypes[savedCol][savedRow] == 0 || GameScreen.inRange(tileTypes[savedCol][savedRow], 2, 12) || GameScreen.inRange(tileTypes[savedCol][savedRow], 48, 52) || GameScreen.inRange(tileTypes[savedCol][savedRow], 54, 63)) {
                        tileTypes[savedCol][savedRow] = 52;
                    }
                    // Same single-hit rule as the downward branch: one frame of the second loop
                    // only.
                    if (this.hasPiece(unitIds[savedCol][savedRow]) && stepFrames == 1 && animLoops == 1) {
                        this.getUnit(unitIds[savedCol][savedRow]).damage((byte)127);
                        if (this.getUnit(unitIds[savedCol][savedRow]).health <= 0) {
                            this.removePiece(unitIds[savedCol][savedRow]);
                        }
                    }
                    ++stepFrames;
                }
                g.setClip(animTicks - cameraX + 16, animFrame - cameraY + 16, 32, 32);
                if (n == 35) {
                    g.drawImage(this.shadowImage, animTicks - cameraX + 16, animFrame - cameraY + 16, 20);
                } else {
                    g.drawImage(this.shadowImage, animTicks - cameraX + 16 - 64, animFrame - cameraY + 16, 20);
                }
                g.setClip(animTicks - cameraX, animFrame - cameraY, 32, 32);
                g.drawImage(this.tileImages[n], animTicks - cameraX, animFrame - cameraY, 20);
                this.drawStatusBar(g);
                if (stepFrames == 6) {
                    stepFrames = 0;
                    ++animLoops;
                    attackIndex = this.randomInt(20) - 10;
                }
                if (animLoops == 6) {
                    animLoops = stepFrames = attackIndex = 0;
                    needsRedraw = true;
                    gameState = 2;
                }
            }
            cameraX = savedOffsetX;
            cameraY = savedOffsetY;
        }
    }

    private void drawScoreScreen(Graphics g) {
        g.setClip(0, 0, 240, 320);
        this.drawBackground(g);
        this.selectFont(this.font, false);
        g.setColor(0xFFFFFF);
        this.textOffset = 0;
        // Anchor 17 is TOP|HCENTER, so x 120 centres the text on the 240 px screen.
        this.drawText(super.texts[161], 120, textTop, 240, 320, 0, true, 17);
        this.drawText(super.texts[44] + " " + level, 120, textTop + 1 * lineHeight, 240, 320, 0, true, 17);
        this.drawCorners(g, textTop + 1 * lineHeight, 0);
        g.setColor(0xFFFFFF);
        // The three star icons are square, iconImage height on each side, and centred as a row.
        // For example, height 18 gives n = (240 - 54) / 2 = 93.
        int n = (240 - this.iconImage.getHeight() * 3) / 2;
        for (int i = 1; i <= 3; ++i) {
            g.setClip(n, textTop + 2 * lineHeight, this.iconImage.getHeight(), this.iconImage.getHeight());
            // Stars up to bestStars[level] are drawn filled. bestStars has 17 entries, so level
            // must stay in 0..16 here.
            if (i <= bestStars[level]) {
                // The clip shows one icon-sized window. Drawing at n - 157 or n - 139 places the
                // part of iconImage 157 or 139 px in under that window.
                g.drawImage(this.iconImage, n - 157, textTop + 2 * lineHeight, 20);
            } else {
                g.drawImage(this.iconImage, n - 139, textTop + 2 * lineHeight, 20);
            }
            n += this.iconImage.getHeight();
        }
        g.setClip(0, 0, 240, 320);
        this.drawText(super.texts[154] + ": " + GameScreen.computeChecksum(), 120, textTop + 3 * lineHeight + lineHeight / 2, 240, 320, 0, true, 17);
        g.setClip(0, 0, 240, 320);
        // Anchor 40 is BOTTOM|RIGHT at (240, 320), the lower right corner.
        this.drawText(super.texts[58], 240, 320, 240, 320, 0, false, 40);
        this.textOffset = 0;
        // Only menu row 0 gets a highlight bar. Other row values draw none.
        switch (menuRows[gameState]) {
            case 0: {
                // Bar width is character count times glyphWidth, so it only matches text drawn in
                // a fixed-width font.
                this.drawBar(g, textTop, super.texts[161].length() * glyphWidth, barHeight, 0);
            }
        }
    }

    private void drawTitleScreen(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        this.selectFont(this.font, false);
        g.setColor(0xFFFFFF);
        this.textOffset = 0;
        this.drawText(super.texts[222], 120, textTop, 240, 320, 0, true, 17);
        this.drawSoftKeyLabels(super.texts[53], super.texts[54]);
    }

    private void drawLevelScreen(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        this.selectFont(this.font, false);
        g.setColor(0xFFFFFF);
        this.textOffset = 0;
        this.drawText(Unit.titles[level][0], 120, textTop + 1 * lineHeight, 240, 320, 0, true, 17);
        this.drawCorners(g, textTop + 1 * lineHeight, 0);
        g.setColor(0xFFFFFF);
        this.drawSoftKeyLabels(super.texts[0].toUpperCase(), null);
        this.textOffset = 0;
    }

    private void drawGameOverScreen(Graphics g) {
        g.setClip(0, 0, 240, 320);
        this.drawBackground(g);
        this.selectFont(this.font, false);
        g.setColor(0xFFFFFF);
        this.textOffset = 0;
        this.drawText(super.texts[117], 120, textTop, 240, 320, 0, true, 17);
        this.drawText(Unit.titles[level][0], 120, textTop + 1 * lineHeight, 240, 320, 0, true, 17);
        this.drawCorners(g, textTop + 1 * lineHeight, 0);
        g.setClip(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        this.drawSoftKeyLabels(super.texts[40], super.texts[58]);
        this.textOffset = 0;
        switch (menuRows[gameState]) {
            case 0: {
                this.drawBar(g, textTop, super.texts[161].length() * glyphWidth, barHeight, 0);
            }
        }
    }

    private void drawMainMenu2(Graphics g) {
        g.setClip(0, 0, 240, 320);
        this.drawBackground(g);
        this.selectFont(this.font, false);
        g.setColor(0xFFFFFF);
        this.textOffset = 0;
        this.drawText(super.texts[160], 120, textTop, 240, 320, 0, true, 17);
        this.drawText(super.texts[167], 120, textTop + lineHeight, 240, 320, 0, true, 17);
        this.drawText(super.texts[65], 120, textTop + 2 * lineHeight, 240, 320, 0, true, 17);
        this.drawText(super.texts[66], 120, textTop + 3 * lineHeight, 240, 320, 0, true, 17);
        this.drawText(super.texts[66], 120, textTop + 3 * lineHeight, 240, 320, 0, true, 17);
        this.drawText(super.texts[67], 120, textTop + 4 * lineHeight, 240, 320, 0, true, 17);
        g.setColor(0xFFFFFF);
        this.drawSoftKeyLabels(super.texts[0], super.texts[58]);
        this.textOffset = 0;
        // Row r highlights the line at textTop + r * lineHeight, matching the order the five lines
        // are drawn above.
        switch (menuRows[gameState]) {
            case 0: {
                this.drawBar(g, textTop, super.texts[160].length() * glyphWidth, barHeight, 0);
                break;
            }
            case 1: {
                this.drawBar(g, textTop + lineHeight, super.texts[167].length() * glyphWidth, barHeight, 0);
                break;
            }
            case 2: {
                this.drawBar(g, textTop + 2 * lineHeight, super.texts[65].length() * glyphWidth, barHeight, 0);
                break;
            }
            case 3: {
                this.drawBar(g, textTop + 3 * lineHeight, super.texts[66].length() * glyphWidth, barHeight, 0);
                break;
            }
            case 4: {
                this.drawBar(g, textTop + 4 * lineHeight, super.texts[67].length() * glyphWidth, barHeight, 0);
            }
        }
    }

    private void drawSettingsScreen2(Graphics g) {
        g.setClip(0, 0, 240, 320);
        this.drawBackground(g);
        this.selectFont(this.font, false);
        g.setColor(0xFFFFFF);
        this.textOffset = 0;
        this.drawText(super.texts[79], 120, textTop, 240, 320, 0, true, 17);
        String string = null;
        // Only levels 0 to 2 have a label. Any other value leaves string null.
        switch (level) {
            case 0: {
                string = super.texts[75];
                break;
            }
            case 1: {
                string = super.texts[76];
                break;
            }
            case 2: {
                string = super.texts[77];
            }
        }
        this.drawText(string, 120, textTop + 1 * lineHeight, 240, 320, 0, true, 17);
        this.drawCorners(g, textTop + 1 * lineHeight, 0);
        g.setColor(0xFFFFFF);
        this.drawText(super.texts[78], 120, textTop + 2 * lineHeight, 240, 320, 0, true, 17);
        // Option 1 shows texts[82] and option 2 shows texts[81], so label order does not follow
        // index order.
        switch (option) {
            case 0: {
                string = super.texts[80];
                break;
            }
            case 1: {
                string = super.texts[82];
                break;
            }
            case 2: {
                string = super.texts[81];
            }
        }
        this.drawText(string, 120, textTop + 3 * lineHeight, 240, 320, 0, true, 17);
        this.drawCorners(g, textTop + 3 * lineHeight, 1);
        g.setColor(0xFFFFFF);
        // Anchor 36 is BOTTOM|LEFT at (0, 320), the lower left corner.
        this.drawText(super.texts[157], 0, 320, 240, 320, 0, false, 36);
        this.drawText(super.texts[58], 240, 320, 240, 320, 0, false, 40);
        this.textOffset = 0;
        switch (menuRows[gameState]) {
            case 0: {
                this.drawBar(g, textTop, super.texts[79].length() * glyphWidth, barHeight, 0);
                break;
            }
            case 1: {
                this.drawBar(g, textTop + 2 * lineHeight, super.texts[78].length() * glyphWidth, barHeight, 0);
            }
        }
    }

    private void drawSettingsScreenAlt(Graphics g) {
        g.setClip(0, 0, 240, 320);
        this.drawBackground(g);
        this.selectFont(this.font, false);
        g.setColor(0xFFFFFF);
        this.textOffset = 0;
        this.drawText(super.texts[79], 120, textTop, 240, 320, 0, true, 17);
        String string = null;
        switch (level) {
            case 0: {
                string = super.texts[75];
                break;
            }
            case 1: {
                string = super.texts[76];
                break;
            }
            case 2: {
                string = super.texts[77];
            }
        }
        this.drawText(string, 120, textTop + 1 * lineHeight, 240, 320, 0, true, 17);
        this.drawCorners(g, textTop + 1 * lineHeight, 0);
        g.setColor(0xFFFFFF);
        this.drawText(super.texts[78], 120, textTop + 2 * lineHeight, 240, 320, 0, true, 17);
        switch (option) {
            case 0: {
                string = super.texts[80];
                break;
            }
            case 1: {
                string = super.texts[82];
                break;
            }
            case 2: {
                string = super.texts[81];
            }
        }
        this.drawText(string, 120, textTop + 3 * lineHeight, 240, 320, 0, true, 17);
        this.drawCorners(g, textTop + 3 * lineHeight, 1);
        g.setColor(0xFFFFFF);
        this.drawText(super.texts[157], 0, 320, 240, 320, 0, false, 36);
        this.drawText(super.texts[58], 240, 320, 240, 320, 0, false, 40);
        this.textOffset = 0;
        switch (menuRows[gameState]) {
            case 0: {
                this.drawBar(g, textTop, super.texts[79].length() * glyphWidth, barHeight, 0);
                break;
            }
            case 1: {
                this.drawBar(g, textTop + 2 * lineHeight, super.texts[78].length() * glyphWidth, barHeight, 0);
            }
        }
    }

    private void drawLivesScreen(Graphics g) {
        g.setClip(0, 0, 240, 320);
        this.drawBackground(g);
        this.selectFont(this.font, false);
        g.setColor(0xFFFFFF);
        this.textOffset = 0;
        this.drawText(super.texts[156], 120, textTop, 240, 320, 0, true, 17);
        // option is 0-based and shown to the player as 1-based.
        this.drawText(super.texts[69] + " " + (option + 1), 120, textTop + 1 * lineHeight, 240, 320, 0, true, 17);
        this.drawCorners(g, textTop + 1 * lineHeight, 0);
        g.setColor(0xFFFFFF);
        this.drawText(super.texts[155], 120, textTop + 2 * lineHeight, 240, 320, 0, true, 17);
        g.setColor(0xFFFFFF);
        this.drawSoftKeyLabels(super.texts[0], super.texts[58]);
        this.textOffset = 0;
        switch (menuRows[gameState]) {
            case 0: {
                this.drawBar(g, textTop, super.texts[156].length() * glyphWidth, barHeight, 0);
                break;
            }
            case 1: {
                this.drawBar(g, textTop + 2 * lineHeight, super.texts[155].length() * glyphWidth, barHeight, 0);
            }
        }
    }

    private void drawLivesScreenAlt(Graphics g) {
        g.setClip(0, 0, 240, 320);
        this.drawBackground(g);
        this.selectFont(this.font, false);
        g.setColor(0xFFFFFF);
        this.textOffset = 0;
        this.drawText(super.texts[156], 120, textTop, 240, 320, 0, true, 17);
        this.drawText(super.texts[69] + " " + (option + 1), 120, textTop + 1 * lineHeight, 240, 320, 0, true, 17);
        this.drawCorners(g, textTop + 1 * lineHeight, 0);
        g.setColor(0xFFFFFF);
        this.drawText(super.texts[155], 120, textTop + 2 * lineHeight, 240, 320, 0, true, 17);
        g.setColor(0xFFFFFF);
        this.drawSoftKeyLabels(super.texts[0], super.texts[58]);
        this.textOffset = 0;
        switch (menuRows[gameState]) {
            case 0: {
                this.drawBar(g, textTop, super.texts[156].length() * glyphWidth, barHeight, 0);
                break;
            }
            case 1: {
                this.drawBar(g, textTop + 2 * lineHeight, super.texts[155].length() * glyphWidth, barHeight, 0);
            }
        }
    }
}
