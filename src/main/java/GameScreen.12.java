import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen canvas whose drawing is routed by state through dispatchState. All clips and centring
 * assume a 240x320 drawing area.
 */
public final class GameScreen extends BaseCanvas implements Runnable {

    private static byte[][] tileTypes = (byte[][]) null;
    private static byte[][] mapFlags = (byte[][]) null;
    private static int mapWidth = 0;
    private static byte facing = 0;
    private static byte canSave = 1;
    private static byte phase = 1;
    private static int mapHeight = 0;
    private static int cursorX = 0;
    private static byte depth = 0;
    private static short frameDelay = 45;
    private static boolean paused = false;
    private static byte playerSide = 1;
    private static byte currentTurn = 0;
    private static byte screenState = 0;
    private ByteList commandQueue = null;
    private static byte cursorIndex = 0;
    private byte selectedUnit = -1;
    private static int bonusTimer = 0;
    private static boolean hintsEnabled = true;
    private static byte blinkCounter = 0;
    private ByteList frameTimes = null;
    public static int cameraX = 0;
    public static int cameraY = 0;
    private static byte animStep = 0;
    private static byte charWidth = 0;
    private static int languageIndex = 0;
    private static int highlightCount = 0;
    private static byte cursorCol = 0;
    private static byte cursorRow = 0;
    private static byte endTick = 0;
    private static int buildingCount = 0;
    private static int score = 0;
    private static int score2 = 0;
    private static int colOffset = 0;
    private static int attackIndex = 0;
    private static int targetY = 0;
    private static int attackerType = 0;
    private static int defenderType = 0;
    private static byte animFrame2 = 0;
    private static byte cursorIndex2 = 0;
    private static String message = null;
    private static int animFrame = 0;
    private static int animTicks = 0;
    private static int barX = 0;
    private static byte gameMode = 1;
    private static boolean playerTurn = true;
    private static byte bonusTier = 0;
    /**
     * Counted in frames. Until setTimeLimit stores a tier value, 500000 frames reads as 378:47 on
     * the countdown (500000 / 22 = 22727 s).
     */
    private static int timeLimit = 500000;
    private static boolean needsRedraw = true;
    private static int anchorY = 0;
    private static boolean gameOver = false;
    private static int lastX = 0;
    private Image[] tileImages = null;
    private Image crosshairImage = null;
    private Image iconImage = null;
    private Image buttonImage = null;
    private Image digitImage = null;
    private Image backgroundImage2 = null;
    private static int targetX = 0;
    private static int animFrame3 = 0;
    private static int dropTarget = 0;
    private static int extraTicks = 0;
    private static int animLoops = 0;

    /**
     * Frames the acting unit and the target with double 1-pixel outlines. The target also gets
     * two-pixel-thick tick marks on all four sides.
     */
    private void drawSelection(Graphics g, byte unit1Index, byte targetIndex) {
        int ux = 0, uy = 0, u2x = 0, u2y = 0;
        // Starting 2 px up-left of the 32-px tile makes the 34-px rectangle leave a 1-px gap
        // around it. The 36-px rectangle sits one pixel further out.
        ux = (getUnit(unit1Index).pixelX - 2) - cameraX;
        uy = (getUnit(unit1Index).pixelY - 2) - cameraY;
        // The clip is reset before each outline because the caller may have left a narrower clip
        // that would cut the frame off.
        g.setClip(0, 0, 240, 320);
        applyTheme(g);
        g.drawRect(ux, uy, 34, 34);
        g.drawRect(ux - 1, uy - 1, 36, 36);
        u2x = (getUnit(targetIndex).pixelX - 2) - cameraX;
        u2y = (getUnit(targetIndex).pixelY - 2) - cameraY;
        g.setClip(0, 0, 240, 320);
        applyTheme(g);
        g.drawRect(u2x, u2y, 34, 34);
        g.drawRect(u2x - 1, u2y - 1, 36, 36);
        // Each tick is two parallel lines, about 8 px long, level with the middle of the tile,
        // reaching 6 px beyond the outline.
        g.drawLine(u2x - 6, u2y + 18, u2x + 2, u2y + 18);
        g.drawLine(u2x - 6, u2y + 18 + 1, u2x + 2, u2y + 18 + 1);
        g.drawLine(u2x + 32 + 2 + 6, u2y + 18, u2x + 32, u2y + 18);
        g.drawLine(u2x + 32 + 2 + 6, u2y + 18 + 1, u2x + 32, u2y + 18 + 1);
        g.drawLine(u2x + 18, u2y - 6, u2x + 18, u2y + 2);
        g.drawLine(u2x + 18 - 1, u2y - 6, u2x + 18 - 1, u2y + 2);
        g.drawLine(u2x + 18, u2y + 32, u2x + 18, u2y + 36 + 6);
        g.drawLine(u2x + 18 - 1, u2y + 32, u2x + 18 - 1, u2y + 36 + 6);
    }

    /**
     * Draws a rectangle centred horizontally with a line out to each side margin, both at half its
     * height. Example: width 100 puts the box at x 70 to 170.
     */
    private void drawBar(Graphics g, int y, int width, int height, int margin) {
        applyTheme(g);
        g.drawLine(margin, y - 2 + height / 2, (240 - width) / 2, y - 2 + height / 2);
        g.drawRect((240 - width) / 2, y - 2, width, height);
        g.drawLine((240 - width) / 2 + width, y - 2 + height / 2, 240 - margin, y - 2 + height / 2);
    }

    /**
     * Draws three icon-and-number pairs in a row six icon-heights wide, centred on screen. Icons
     * are square frames of side iconImage.getHeight().
     */
    private void drawCounters(Graphics g, int y, byte pwr, byte dfc, byte hp) {
        int x = (240 - 6 * iconImage.getHeight()) / 2;
        g.setClip(x, y, iconImage.getHeight(), iconImage.getHeight());
        g.drawImage(iconImage, x, y, 20);
        g.setClip(0, 0, 240, 320);
        drawText(Integer.toString(pwr), x + iconImage.getHeight() + 2, y + 3, 240, 320, 0, true, 20);

        // Each icon is cut from the strip by clipping one square and shifting the image left. The
        // second pair shows the strip's second square and the third pair its third.
        g.setClip(x + 2 * iconImage.getHeight(), y, iconImage.getHeight(), iconImage.getHeight());
        g.drawImage(iconImage, x + 2 * iconImage.getHeight() - iconImage.getHeight(), y, 20);
        g.setClip(0, 0, 240, 320);
        drawText(Integer.toString(dfc), x + 3 * iconImage.getHeight() + 2, y + 3, 240, 320, 0, true, 20);

        g.setClip(x + 4 * iconImage.getHeight(), y, iconImage.getHeight(), iconImage.getHeight());
        g.drawImage(iconImage, x + 4 * iconImage.getHeight() - 2 * iconImage.getHeight(), y, 20);
        g.setClip(0, 0, 240, 320);
        drawText(Integer.toString(hp), x + 4 * iconImage.getHeight() + iconImage.getHeight() + 2, y + 3, 240, 320, 0, true, 20);
    }

    // Pulsing grey tone driven by the frame counter
    private void applyTheme(Graphics gc) {
        int step = 0;

        // |(frameCount & 15) - 8| runs 8 down to 0 and back over 16 frames. The multiplier puts
        // the same amount in all three colour bytes, and at 8 it gives 16316664, which still fits
        // in 24 bits.
        gc.setColor(Math.abs((int) (this.frameCount & 15) - 8) * 2039583);
    }

    /**
     * Refills the countdown from bonusTier. Tier 0, 1 and 2 give 2640, 6600 and 10560 frames,
     * shown as 2:00, 5:00 and 8:00. Any other tier leaves timeLimit unchanged.
     */
    private static void setTimeLimit() {
        switch (bonusTier) {
            case 0:
                timeLimit = 2640;
                return;
            case 1:
                timeLimit = 6600;
                return;
            case 2:
                timeLimit = 10560;
                return;
            default:
                return;
        }
    }

    /**
     * Marks a unit with a pending command using a blinking crosshair, only in game modes 1, -3 and
     * -2.
     */
    private void drawOverlay(Graphics mgr, int x, int y, byte actionType) {
        if (hasPendingCommand(actionType)) {
            if (gameMode == 1 || gameMode == -3 || gameMode == -2) {
                mgr.setClip(x, y, 32, 32);
                // frameCount % 20 / 10 is 0 or 1, so the crosshair alternates every 10 frames
                // between the strip squares at x offset 256 and 288.
                mgr.drawImage(this.crosshairImage, x - 256 - this.frameCount % 20 / 10 * 32, y, 20);
            }
        }
    }

    /**
     * Marks a unit that is not engaged but has moved or attacked. The 12x12 badge goes in the
     * bottom-left corner of its 32-px tile.
     */
    private void drawBadge(Graphics mgr, int x, int y, byte actionType) {
        if (!getUnit(actionType).engaged) {
            if (getUnit(actionType).hasMoved || getUnit(actionType).hasAttacked) {
                mgr.setClip(x, y + 32 - 12, 12, 12);
                mgr.drawImage(this.iconImage, x - 99, y + 32 - 12, 20);
            }
        }
    }

    /**
     * Corners are drawn only on the row that stateRows maps to the current state.
     */
    private void drawCorners(Graphics g, int y, int row) {
        if (BaseCanvas.stateRows[this.state] == row) {
            applyTheme(g);
            drawRoundCorner(g, BaseCanvas.cornerInset, y, BaseCanvas.cornerSize, BaseCanvas.cornerSize, 0x2);
            drawRoundCorner(g, 240 - BaseCanvas.cornerInset - BaseCanvas.cornerSize, y, BaseCanvas.cornerSize, BaseCanvas.cornerSize, 0x3);
        }
    }

    /**
     * Draws a 90-degree wedge clipped to the box at (x, y), first in black and then in the
     * caller's colour one pixel up-left. The caller's colour is restored afterwards.
     */
    private static void drawRoundCorner(Graphics g, int x, int y, int r, int msb, int lcol) {
        int clr = g.getColor();

        g.setColor(0);
        g.setClip(x, y, r, msb);
        int i = x;
        int j = y;
        // lcol picks the wedge. Start angles are 225 for 0, 45 for 1, 315 for 2 and 135 for 3.
        // Values 0 and 1 centre the arc on a horizontal edge, 2 and 3 on a vertical one.
        int l = 225 - (lcol & 0x1) * 180;

        if (lcol < 0x2) {
            i += r >> 1;
            if (lcol == 1) {
                j += msb - 1;
            }
            msb <<= 1;
        } else {
            l += 90;
            j += msb >> 1;
            if (lcol == 0x3) {
                i += r - 1;
            }
            r <<= 1;
        }
        // Doubling r or msb above makes the arc's ellipse twice the box size on that axis, so only
        // the curved edge falls inside the clip.
        g.fillArc(i - r, j - msb, r << 1, msb << 1, l, 90);
        g.setColor(clr);
        // getClipWidth and getClipHeight reuse the original box size, because r or msb has already
        // been doubled here.
        g.setClip(x - 1, y - 1, g.getClipWidth(), g.getClipHeight());
        g.fillArc(i - r - 1, j - msb - 1, r << 1, msb << 1, l, 90);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Draws the screen for the current state. A state with no case, such as 0x2D or 0x3F, draws
     * nothing this frame.
     */
    private void dispatchState() {
        switch (this.state) {
            case 0:
                drawSplash(this.canvasGraphics);
                break;
            case 1:
                drawScreen1(this.canvasGraphics);
                break;
            case 2:
                // The script runs before any drawing, so changes it makes to units show in the
                // same frame.
                executeScript((byte) 0);
                drawScene(this.canvasGraphics);
                drawSceneOverlay(this.canvasGraphics);
                drawSceneEffects(this.canvasGraphics);
                drawStatusBar(this.canvasGraphics);
                // The countdown is drawn last so it stays on top of the scene and the status bar.
                // It also decrements the timer, so the clock only runs while state 2 is drawn.
                drawCountdown(this.canvasGraphics);
                break;
            case 3:
                drawScreen3(this.canvasGraphics);
                break;
            case 4:
                drawScreen4(this.canvasGraphics);
                break;
            case 5:
                drawScreen5(this.canvasGraphics);
                break;
            case 6:
                drawScreen6(this.canvasGraphics);
                break;
            case 7:
                drawScreen7(this.canvasGraphics);
                break;
            case 8:
                drawScreen8(this.canvasGraphics);
                break;
            case 9:
                drawScreen9(this.canvasGraphics);
                break;
            case 10:
                drawScreen10(this.canvasGraphics);
                break;
            case 0xB:
                drawScreen11(this.canvasGraphics);
                break;
            case 0xC:
                drawScreen12(this.canvasGraphics);
                break;
            case 0xD:
                drawScreen13(this.canvasGraphics);
                break;
            case 0xE:
                drawScreen14(this.canvasGraphics);
                break;
            case 0xF:
                drawScreen15(this.canvasGraphics);
                break;
            case 0x10:
                drawScreen16(this.canvasGraphics);
                break;
            case 0x11:
                drawScreen17(this.canvasGraphics);
                break;
            case 0x12:
                drawScreen18(this.canvasGraphics);
                break;
            case 0x13:
                drawScreen19(this.canvasGraphics);
                break;
            case 0x14:
                drawScreen20(this.canvasGraphics);
                break;
            case 0x15:
                drawScreen21(this.canvasGraphics);
                break;
            case 0x16:
                drawScreen22(this.canvasGraphics);
                break;
            case 0x17:
                drawScreen23(this.canvasGraphics);
                break;
            case 0x18:
                drawScreen24(this.canvasGraphics);
                break;
            case 0x19:
                drawScreen25(this.canvasGraphics);
                break;
            case 0x1A:
                drawScreen26(this.canvasGraphics);
                break;
            case 0x1B:
                drawScreen27(this.canvasGraphics);
                break;
            case 0x1C:
                drawScreen28(this.canvasGraphics);
                break;
            case 0x1D:
                drawScreen29(this.canvasGraphics);
                break;
            case 0x1E:
                drawScreen30(this.canvasGraphics);
                break;
            case 0x1F:
                drawScreen31(this.canvasGraphics);
                break;
            case 0x20:
                drawScreen32(this.canvasGraphics);
                break;
            case 0x21:
                drawScreen33(this.canvasGraphics);
                break;
            case 0x22:
                drawScreen34(this.canvasGraphics);
                break;
            case 0x23:
                drawScreen35(this.canvasGraphics);
                break;
            case 0x24:
                drawScreen36(this.canvasGraphics);
                break;
            case 0x25:
                drawScreen37(this.canvasGraphics);
                break;
            case 0x26:
                drawScreen38(this.canvasGraphics);
                break;
            case 0x27:
                drawScreen39(this.canvasGraphics);
                break;
            case 0x28:
                drawScreen40(this.canvasGraphics);
                break;
            case 0x29:
                drawScreen41(this.canvasGraphics);
                break;
            case 0x2A:
                drawSelectionScreen(this.canvasGraphics);
                break;
            case 0x2B:
                drawScreen43(this.canvasGraphics);
                break;
            case 0x2C:
                drawScreen44(this.canvasGraphics);
                break;
            case 0x2E:
                drawScreen46(this.canvasGraphics);
                break;
            case 0x2F:
                drawScreen47(this.canvasGraphics);
                break;
            case 0x30:
                drawScreen48(this.canvasGraphics);
                break;
            case 0x31:
                drawScreen49(this.canvasGraphics);
                break;
            case 0x32:
                drawScreen50(this.canvasGraphics);
                break;
            case 0x33:
                drawScreen51(this.canvasGraphics);
                break;
            case 0x34:
                drawScreen52(this.canvasGraphics);
                break;
            case 0x35:
            // States 0x35 and 0x38 share one screen.
            case 0x38:
                drawScreen53(this.canvasGraphics);
                break;
            case 0x36:
                drawScreen54(this.canvasGraphics);
                break;
            case 0x37:
                drawScreen55(this.canvasGraphics);
                break;
            case 0x39:
                drawScreen57(this.canvasGraphics);
                break;
            case 0x3A:
                drawScreen58(this.canvasGraphics);
                break;
            case 0x3B:
                drawScreen59(this.canvasGraphics);
                break;
            case 0x3C:
                drawScreen60(this.canvasGraphics);
                break;
            case 0x3D:
                drawScreen61(this.canvasGraphics);
                break;
            case 0x3E:
                drawScreen62(this.canvasGraphics);
                break;
            case 0x45:
                drawScreen69(this.canvasGraphics);
                break;
            case 0x4A:
                drawScreen74(this.canvasGraphics);
                break;
            case 0x4B:
                drawScreen75(this.canvasGraphics);
                break;
            case 0x4C:
                drawScreen76(this.canvasGraphics);
                break;
            case 0x4D:
                drawScreen77(this.canvasGraphics);
                break;
        }
    }

    // The time limit counts frames; 22 frames make one second on the m:ss display
    private void drawCountdown(Graphics g) {
        // In mode 3 the clock runs only on the player's turn. On the other turn it is frozen and
        // texts[221] is shown in its place.
        if (gameMode == 3) {
            if (playerTurn) {
                selectFont(this.font, false);
                // One tick per drawn frame, so the clock's speed follows the frame rate.
                --timeLimit;
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                // The highlight colour starts once 20 seconds or less remain, that is at timeLimit
                // 461 or below.
                if (timeLimit / 22 <= 20) {
                    applyTheme(this.canvasGraphics);
                }
                this.textColor = 16777215;
                // The clock sits on the top line while endTick is set or outside state 2, and at y
                // 300 otherwise.
                if (endTick != 0 || this.state != 2) {
                    // Seconds are written as tens then units to keep two digits. For example, 1000
                    // frames is 45 s and shows "0:45".
                    drawText(new StringBuffer().append("").append(timeLimit / 22 / 60).append(":").append(timeLimit / 22 % 60 / 10).append(timeLimit / 22 % 60 % 10).toString(), 237, 0, 240, 320, 0, true, 24);
                    drawText((currentTurn == 0 ? this.texts[147] : this.texts[148]), 3, 0, 240, 320, 0, true, 20);
                } else {
                    drawText(new StringBuffer().append("").append(timeLimit / 22 / 60).append(":").append(timeLimit / 22 % 60 / 10).append(timeLimit / 22 % 60 % 10).toString(), 237, 300, 240, 320, 0, true, 40);
                    drawText((currentTurn == 0 ? this.texts[147] : this.texts[148]), 3, 300, 240, 320, 0, true, 36);
                }
                // Integer division makes this fire as soon as timeLimit drops below 22, up to 21
                // frames before it reaches zero.
                if (timeLimit / 22 <= 0) {
                    // The limit is refilled before the turn changes, so the next side starts with
                    // the tier's full time.
                    setTimeLimit();
                    advanceTurn();
                }
                this.textColor = 0;
            } else {
                // Opponent's turn in mode 3: the timer is not decremented.
                selectFont(this.font, false);
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                this.textColor = 16777215;
                if (endTick != 0 || this.state != 2) {
                    drawText(this.texts[221], 237, 0, 240, 320, 0, true, 24);
                    drawText(gameMode == 2 ? (playerTurn ? this.texts[147] : this.texts[148]) : (currentTurn == 0 ? this.texts[147] : this.texts[148]), 3, 0, 240, 320, 0, true, 20);
                } else {
                    drawText(this.texts[221], 237, 300, 240, 320, 0, true, 40);
                    drawText((currentTurn == 0 ? this.texts[147] : this.texts[148]), 3, 300, 240, 320, 0, true, 36);
                }
                this.textColor = 0;
            }
        } else if (gameMode == 2) {
            selectFont(this.font, false);
            --timeLimit;
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            if (timeLimit / 22 <= 20) {
                applyTheme(this.canvasGraphics);
            }
            this.textColor = 16777215;
            if (endTick != 0 || this.state != 2) {
                drawText(new StringBuffer().append("").append(timeLimit / 22 / 60).append(":").append(timeLimit / 22 % 60 / 10).append(timeLimit / 22 % 60 % 10).toString(), 237, 0, 240, 320, 0, true, 24);
                drawText((playerTurn ? this.texts[147] : this.texts[148]), 3, 0, 240, 320, 0, true, 20);
            } else {
                drawText(new StringBuffer().append("").append(timeLimit / 22 / 60).append(":").append(timeLimit / 22 % 60 / 10).append(timeLimit / 22 % 60 % 10).toString(), 237, 300, 240, 320, 0, true, 40);
                drawText((playerTurn ? this.texts[147] : this.texts[148]), 3, 300, 240, 320, 0, true, 36);
            }
            if (timeLimit / 22 <= 0) {
                setTimeLimit();
                advanceTurn();
            }
            this.textColor = 0;
        } else if (gameMode <= 1 && paused) {
            selectFont(this.font, false);
            --timeLimit;
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            if (timeLimit / 22 <= 20) {
                applyTheme(this.canvasGraphics);
            }
            this.textColor = 16777215;
            if (endTick != 0 || this.state != 2) {
                drawText(new StringBuffer().append("").append(timeLimit / 22 / 60).append(":").append(timeLimit / 22 % 60 / 10).append(timeLimit / 22 % 60 % 10).toString(), 237, 0, 240, 320, 0, true, 24);
            } else {
                drawText(new StringBuffer().append("").append(timeLimit / 22 / 60).append(":").append(timeLimit / 22 % 60 / 10).append(timeLimit / 22 % 60 % 10).toString(), 237, 300, 240, 320, 0, true, 40);
            }
            if (timeLimit / 22 <= 0) {
                gameOver = false;
                resetForMessage(36);
            }
            this.textColor = 0;
        }
    }

    /**
     * Each splash picture is drawn once, on the step that precedes it. Steps 1 and 2, and 4 and
     * above, add nothing here.
     */
    private void drawSplash(Graphics g) {
        if (this.splashStep == 0) {
            g.setColor(16777215);
            g.fillRect(0, 0, 240, 320);
            // Anchor 3 centres the image on (120, 160), the middle of the screen.
            g.drawImage(this.buttonImage, 120, 160, 3);
            this.splashStep = 1;
        }
        if (this.splashStep == 3) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.drawImage(this.digitImage, 120, 160, 3);
            this.splashStep = 4;
        }
    }

    /**
     * Attack screen between the unit at animFrame2 and the one at cursorIndex2. With hints off it
     * hands straight back to state 2.
     */
    private void drawSelectionScreen(Graphics g) {
        if (!hintsEnabled) {
            this.state = 2;
            needsRedraw = true;
            return;
        }
        needsRedraw = false;
        drawScene(g);
        drawStatusBar(g);
        if (getUnit(cursorIndex2).engaged) {
            drawSelection(g, animFrame2, cursorIndex2);
            drawStatusBar(g);
            // While the defender is engaged, only the selection frames are shown for the first 44
            // frames after dropTarget.
            if (dropTarget + 44 > this.frameCount) {
                return;
            }
        }
        g.setClip(0, 0, 240, 320);
        int dx = -25;
        int dy = 128;

        // Tiles the background every 76 px from -25 to 316. Odd frames shift it left by 38 px.
        for (dx = -25; dx <= 316; dx += 76) {
            g.drawImage(this.backgroundImage2, dx - this.frameCount % 2 / 1 * 38, dy, 20);
        }

        if (getUnit(animFrame2).visible) {
            // A kind not listed keeps the type from the previous call, because attackerType and
            // defenderType are static.
            switch (getUnit(animFrame2).kind) {
                case 9:
                    attackerType = 7;
                    break;
                case 12:
                    attackerType = 10;
                    break;
                case 13:
                    attackerType = 1;
                    break;
                case 14:
                    attackerType = 3;
                    break;
                case 15:
                    attackerType = 5;
                    break;
                case 20:
                    attackerType = 18;
                    break;
                case 23:
                    attackerType = 21;
                    break;
                case 26:
                    attackerType = 24;
                    break;
                case 29:
                    attackerType = 27;
                    break;
                case 32:
                    attackerType = 30;
                    break;
                default:
                    break;
            }
        }
        if (getUnit(cursorIndex2).visible) {
            switch (getUnit(cursorIndex2).kind) {
                case 9:
                    defenderType = 7;
                    break;
                case 12:
                    defenderType = 10;
                    break;
                case 13:
                    defenderType = 1;
                    break;
                case 14:
                    defenderType = 3;
                    break;
                case 15:
                    defenderType = 5;
                    break;
                case 20:
                    defenderType = 18;
                    break;
                case 23:
                    defenderType = 21;
                    break;
                case 26:
                    defenderType = 24;
                    break;
                case 29:
                    defenderType = 27;
                    break;
                case 32:
                    defenderType = 30;
                    break;
                default:
                    break;
            }
        }
        // Types 7, 8 and 9 draw 3 px lower (y 147 instead of 144).
        if (attackerType == 9 || attackerType == 7 || attackerType == 8) {
            dy += 19;
        } else {
            dy += 16;
        }

        g.setClip(85, dy, 32, 32);
        // nextFrameOffset is called only on frames that are a multiple of the type's interval.
        // Other frames use frameOffset.
        if (this.frameCount % Unit.frameIntervals[attackerType] == 0) {
            g.drawImage(this.tileImages[attackerType], 85 - Unit.nextFrameOffset((byte) attackerType, true), dy, 20);
        } else {
            g.drawImage(this.tileImages[attackerType], 85 - Unit.frameOffset(true), dy, 20);
        }
        if (getUnit(animFrame2).visible) {
            drawUnitStatusIcon(g, animFrame2, 85, 144);
        }

        g.setClip(123, 144, 32, 32);
        if (this.frameCount % Unit.frameIntervals[defenderType] == 0) {
            g.drawImage(this.tileImages[defenderType], 123 - Unit.nextFrameOffset((byte) defenderType, false), 144, 20);
        } else {
            g.drawImage(this.tileImages[defenderType], 123 - Unit.frameOffset(false), 144, 20);
        }
        if (getUnit(cursorIndex2).visible) {
            drawUnitStatusIcon(g, cursorIndex2, 123, 144);
        }

        g.setClip(123, 144, 32, 32);
        int crossHairOffset = 131;
        if (attackerType == 7 || attackerType == 8 || attackerType == 9) {
            crossHairOffset = 99;
        }
        // The crosshair square depends on the attacker type (offset 99 for types 7 to 9, otherwise
        // 131). Every 10 frames it jumps 128 px along the strip.
        g.drawImage(this.crosshairImage, 123 - crossHairOffset - this.frameCount % 20 / 10 * 32 * 4, 144, 20);

        targetY = 122;
        // The message rises one pixel per frame from colOffset to y 122, alternating colour each
        // frame. A null message ends the screen at once.
        if (message != null && colOffset > targetY) {
            g.setClip(0, 0, 240, 320);
            g.setFont(this.font);
            g.setColor((this.frameCount % 2 == 0) ? 12357140 : 7932171);
            drawText(message, 161, colOffset--, 240, 320, 0, true, 20);
        } else {
            needsRedraw = true;
            this.state = 2;
        }
        // The screen also ends 88 frames after dropTarget, even if the message is still scrolling.
        if (dropTarget + 88 < this.frameCount) {
            needsRedraw = true;
            this.state = 2;
        }
    }

}
