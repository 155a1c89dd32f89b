import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle and turn screens drawn on a 240x320 canvas. Each paint method advances its own animation
 * from tickCount and requests the next screen through nextState.
 */
public final class GameScreen extends BaseCanvas implements Runnable
{
	// tile ids of the board, indexed [row][col]
	private static byte[][] tileTypes = null;
	private static short[] shortValues = null;

	private static int bonusTimer2 = 0;

	private static byte mode = 0;
	private static byte playerSide = 1;
	private static byte worldProgress = 1;

	private static byte facing = 0;
	private static short frameDelay = (short) 45;

	private static byte canSave = 1;

	private static byte cursorIndex = 0;
	private static byte animStep = 0;

	private boolean dirty = false;

	private static byte charWidth = 0;
	private static boolean soundEnabled = true;
	private static boolean hintsEnabled = true;
	private static byte blinkCounter = 0;

	private ByteList frameTimes = null;
	private static byte screenState = 0;

	private static byte cursorY2 = 0;
	private static byte cursorCol = 0;

	// x of the floating battle message
	private static int lastX = 0;
	// y of the floating battle message, counts down while it rises
	private static int colOffset = 0;

	private static int targetX = 0;

	// y at which the floating battle message stops
	private static int targetY = 0;

	private static int attackerType = 0; // sprite index of the attacking unit
	private static int defenderType = 0; // sprite index of the defending unit

	private static byte animFrame2 = 0;
	private static byte cursorIndex2 = 0;

	private static String message = null;

	private static byte gameMode = 1;
	private static boolean playerTurn = true;

	// clip offsets of the hit-splat frames
	private static short[] colPenalty = {0, 32, 64, 128};

	/**
	 * This is reused as the frame counter of the projectile and hit-splat animations and goes back
	 * to 0 at the end of each phase.
	 */
	private static byte difficultyLevel = 0;

	/**
	 * paintBoard sets this when the projectile's flight ends, which starts the hit-splat phase.
	 */
	private static boolean attacking = false;

	/**
	 * paintBoard draws the projectile only while this is true and clears it when the flight ends.
	 */
	private static boolean needRepaint = false;

	private static boolean needsRedraw = true;

	private static byte scrollOffset = 0;
	private static int highlightCount = 0;

	private static boolean gameOver = false;
	private static int attackIndex = 0;

	private static SoundPlayer soundPlayer = null;
	private static SoundPlayer failedMusic = null;
	private static SoundPlayer loseSound = null;

	private Image[] tileImages = null; // per-unit sprite strips
	private Image attackImage = null; // attack projectile effect
	private Image tileImage = null; // hit-splat frames

	private Image backgroundImage = null; // terrain tiles drawn under units
	private Image tileImage2 = null;
	private Image backgroundImage2 = null;

	/**
	 * Pixel width of the black part of paintMenu's bottom bar.
	 */
	public static int resultCode = 0;

	/**
	 * Values 0 to 2 pick the hit-splat position, and 3 is the 22-tick wait before the hand-off.
	 */
	private static int sequenceStep = 0;
	/**
	 * Start tick of the current timed phase. paintTurnResult and paintTitle time their panels from
	 * it, and paintBoard times from the last splat frame.
	 */
	private static int stepStartTick = 0;
	/**
	 * paintBoard holds the battle view until tickCount reaches endTick + 44.
	 */
	private static int endTick = 0;

private void paintBoard(Graphics g) {
        // With hints off, the battle resolves in this single call. With hints on, it plays over
        // many paints and sets nextState 41 only when the sequence ends.
        if (hintsEnabled) {
            needsRedraw = false;
            drawScene(g);
            drawStatusBar(g);

            if (!getUnit(cursorIndex2).flipped) {
                drawSelection(g, animFrame2, cursorIndex2);
                drawStatusBar(g);
                // If the cursor unit is not flipped, only the selection is drawn and the battle
                // waits until tickCount reaches endTick + 44. For example, endTick 200 holds it
                // back through tick 243.
                if (endTick + 44 > tickCount) {
                    return;
                }
            }
            // backdrop strip behind the battle units
            for (int i = -25; i <= 316; i += 76) {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT. The strip is five copies 76 pixels
                // apart, starting at x -25. On every other tick it shifts left by 38 pixels, half
                // a step, so it switches between two positions each tick.
                g.drawImage(backgroundImage2, i - ((tickCount % 2) / 1 * 38), 128, 20);
            }

            targetY = 0;

            byte leftSprite; // sprite drawn in the left slot
            byte rightSprite; // sprite drawn in the right slot
            byte leftUnit; // unit standing in the left slot
            byte rightUnit; // unit standing in the right slot

            // a flipped unit swaps the two slots
            if (!getUnit(animFrame2).flipped) {
                leftSprite = (byte) attackerType;
                rightSprite = (byte) defenderType;
                leftUnit = animFrame2;
                rightUnit = cursorIndex2;
            } else {
                leftSprite = (byte) defenderType;
                rightSprite = (byte) attackerType;
                leftUnit = cursorIndex2;
                rightUnit = animFrame2;
            }
            byte rightShadowUnit = rightUnit;

            // special unit types share the sprite of a base type
            if (getUnit(animFrame2).active) {
                switch (getUnit(animFrame2).type) {
                case 9:
                    attackerType = leftSprite = 7;
                    break;
                case 12:
                    attackerType = leftSprite = 10;
                    break;
                case 13:
                    attackerType = leftSprite = 1;
                    break;
                case 14:
                    attackerType = leftSprite = 3;
                    break;
                case 15:
                    attackerType = leftSprite = 5;
                    break;
                case 20:
                    attackerType = leftSprite = 18;
                    break;
                case 23:
                    attackerType = leftSprite = 21;
                    break;
                case 26:
                    attackerType = leftSprite = 24;
                    break;
                case 29:
                    attackerType = leftSprite = 27;
                    break;
                case 32:
                    attackerType = leftSprite = 30;
                    break;
                }
            } else if (getUnit(cursorIndex2).active) {
                switch (getUnit(cursorIndex2).type) {
                case 9:
                    defenderType = leftSprite = 7;
                    break;
                case 12:
                    defenderType = leftSprite = 10;
                    break;
                case 13:
                    defenderType = leftSprite = 1;
                    break;
                case 14:
                    defenderType = leftSprite = 3;
                    break;
                case 15:
                    defenderType = leftSprite = 5;
                    break;
                case 20:
                    defenderType = leftSprite = 18;
                    break;
                case 23:
                    defenderType = leftSprite = 21;
                    break;
                case 26:
                    defenderType = leftSprite = 24;
                    break;
                case 29:
                    defenderType = leftSprite = 27;
                    break;
                case 32:
                    defenderType = leftSprite = 30;
                    break;
                }
            }

            // terrain tile under the left unit
            if ((tileTypes[getUnit(leftUnit).row][getUnit(leftUnit).col] == 48 || tileTypes[getUnit(leftUnit).row][getUnit(leftUnit).col] == 49) && !isThirdRange(leftUnit)) {
                g.setClip(47, 144, 32, 32);
                g.drawImage(backgroundImage, 47 - pixelsToNextTile(tileTypes[getUnit(leftUnit).row][getUnit(leftUnit).col]), 144 - snapToTile((int) tileTypes[getUnit(leftUnit).row][getUnit(leftUnit).col]), 20);
            }

            // left unit sprite
            if (!getUnit(animFrame2).active && !getUnit(cursorIndex2).active) {
                g.setClip(47, 144, 32, 32);
                // Unit.frameTimes holds each sprite's period in ticks, and the alternate frame
                // shows only on ticks divisible by it. An entry of 0 would throw
                // ArithmeticException.
                if (tickCount % Unit.frameTimes[leftSprite] == 0) {
                    g.drawImage(tileImages[leftSprite], 47 - Unit.spriteOffset(leftSprite, true), 144, 20);
                } else {
                    g.drawImage(tileImages[leftSprite], 47 - Unit.spriteOffset(true), 144, 20);
                }
            } else {
                // If either unit is active, the sprite is drawn the same way and animFrame2's
                // status icon is added in the left slot.
                g.setClip(47, 144, 32, 32);
                if (tickCount % Unit.frameTimes[leftSprite] == 0) {
                    g.drawImage(tileImages[leftSprite], 47 - Unit.spriteOffset(leftSprite, true), 144, 20);
                } else {
                    g.drawImage(tileImages[leftSprite], 47 - Unit.spriteOffset(true), 144, 20);
                }
                drawUnitStatusIcon(g, animFrame2, 47, 144);
            }

            // terrain tile under the right unit
            g.setClip(161, 144, 32, 32);
            if ((tileTypes[getUnit(rightShadowUnit).row][getUnit(rightShadowUnit).col] == 48 || tileTypes[getUnit(rightShadowUnit).row][getUnit(rightShadowUnit).col] == 49) && !isThirdRange(rightShadowUnit)) {
                g.drawImage(backgroundImage, 161 - pixelsToNextTile(tileTypes[getUnit(rightShadowUnit).row][getUnit(rightShadowUnit).col]), 144 - snapToTile((int) tileTypes[getUnit(rightShadowUnit).row][getUnit(rightShadowUnit).col]), 20);
            }

            // right unit sprite; sprite 17 shows the terrain tile instead
            g.setClip(161, 144, 32, 32);
            // The terrain is taken from cursorIndex2's cell, whichever slot it stands in.
            if (rightSprite == 17) {
                g.drawImage(backgroundImage, 161 - pixelsToNextTile(tileTypes[getUnit(cursorIndex2).row][getUnit(cursorIndex2).col]), 144 - snapToTile((int) tileTypes[getUnit(cursorIndex2).row][getUnit(cursorIndex2).col]), 20);
            } else if (tickCount % Unit.frameTimes[rightSprite] == 0) {
                g.drawImage(tileImages[rightSprite], 161 - Unit.spriteOffset(rightSprite, false), 144, 20);
            } else {
                g.drawImage(tileImages[rightSprite], 161 - Unit.spriteOffset(false), 144, 20);
            }

            // attack projectile flying between the slots
            if (leftSprite == attackerType && needRepaint) {
                // Attackers with sprites 1 to 16 fly passPatternB and those with 17 to 36 fly
                // passPatternA. From the left slot, pattern A is shifted 128 more pixels into the
                // attack image. attackIndex must select a row that exists in both tables.
                if (inRange(attackerType, 1, 16)
                        && difficultyLevel < passPatternB[attackIndex].length) {
                    g.setClip(85, 144, 32, 32);
                    g.drawImage(attackImage,
                            85 - passPatternB[attackIndex][difficultyLevel++],
                            144, 20);
                    // difficultyLevel doubles as the projectile's frame index and advances once
                    // per paint, so the length of the pattern row is the number of flight frames.
                    // When the row runs out, the flight ends, the index goes back to 0, and
                    // attacking starts the hit-splat phase below.
                    if (difficultyLevel >= passPatternB[attackIndex].length) {
                        needRepaint = false;
                        difficultyLevel = 0;
                        attacking = true;
                    }
                } else if (inRange(attackerType, 17, 36)
                        && difficultyLevel < passPatternA[attackIndex].length) {
                    g.setClip(85, 144, 32, 32);
                    g.drawImage(attackImage,
                            85 - passPatternA[attackIndex][difficultyLevel++] - 128,
                            144, 20);
                    if (difficultyLevel >= passPatternA[attackIndex].length) {
                        needRepaint = false;
                        difficultyLevel = 0;
                        attacking = true;
                    }
                }
                // same projectile coming from the right slot
            } else if (rightSprite == attackerType && needRepaint) {
                if (inRange(attackerType, 1, 16)
                        && difficultyLevel < passPatternB[attackIndex].length) {
                    g.setClip(123, 144, 32, 32);
                    g.drawImage(attackImage,
                            123 - passPatternB[attackIndex][difficultyLevel++] - 64,
                            144, 20);
                    if (difficultyLevel >= passPatternB[attackIndex].length) {
                        needRepaint = false;
                        difficultyLevel = 0;
                        attacking = true;
                    }
                } else if (inRange(attackerType, 17, 36)
                        && difficultyLevel < passPatternA[attackIndex].length) {
                    g.setClip(123, 144, 32, 32);
                    g.drawImage(attackImage,
                            123 - passPatternA[attackIndex][difficultyLevel++] - 64,
                            144, 20);
                    if (difficultyLevel >= passPatternA[attackIndex].length) {
                        needRepaint = false;
                        difficultyLevel = 0;
                        attacking = true;
                    }
                }
            }

            // hit splats + floating message, then hand off to the next state
            if (leftSprite == attackerType && attacking) {
                lastX = 123;
                // Each of the three splats plays the four colPenalty frames, one per paint.
                // sequenceStep 0, 1 and 2 place them on the target slot, then 16 pixels left of
                // it, then 16 pixels right of it (161, 145 and 177 for a target in the right
                // slot).
                if (colPenalty.length > difficultyLevel && sequenceStep == 0) {
                    g.setClip(161, 144, 32, 32);
                    g.drawImage(tileImage, 161 - colPenalty[difficultyLevel++],
                            144, 20);
                } else if (colPenalty.length > difficultyLevel && sequenceStep == 1) {
                    g.setClip(145, 144, 32, 32);
                    g.drawImage(tileImage, 145 - colPenalty[difficultyLevel++],
                            144, 20);
                } else if (colPenalty.length > difficultyLevel && sequenceStep == 2) {
                    g.setClip(177, 144, 32, 32);
                    g.drawImage(tileImage, 177 - colPenalty[difficultyLevel++],
                            144, 20);
                    // This is refreshed on every frame of the third splat, so the 22-tick wait
                    // below counts from that splat's last frame.
                    stepStartTick = tickCount;
                }
                // targetY was set to 0 above, so the message rises one pixel per paint from
                // colOffset until it reaches y 0. Switching between the two colours every tick
                // makes it flash.
                if (message != null && colOffset > targetY) {
                    g.setClip(0, 0, 240, 320);
                    g.setFont(super.font);
                    if (tickCount % 2 == 0) {
                        g.setColor(12357140);
                    } else {
                        g.setColor(7932171);
                    }
                    drawTextBlock(message, lastX, colOffset--, 240, 320, 0, true, 20);
                }
                if (colPenalty.length <= difficultyLevel) {
                    difficultyLevel = 0;
                    sequenceStep++;
                }

                // after the third splat: pick the next effect, then finish
                if (sequenceStep == 3) {
                    // attackIndex is drawn again on every paint of the wait. The value from the
                    // last paint before the hand-off selects the projectile pattern of the next
                    // attack.
                    attackIndex = randomInt(5);
                    // The hand-off to state 41 comes once more than 22 ticks have passed. For
                    // example, a last splat frame at tick 100 gives a first hand-off at tick 123.
                    // The target's 48 or 49 terrain tile is then reset to 0.
                    if (tickCount > stepStartTick + 22) {
                        sequenceStep = 0;
                        difficultyLevel = 0;
                        super.nextState = 41;
                        if (tileTypes[getUnit(cursorIndex2).row][getUnit(cursorIndex2).col] == 48
                                || tileTypes[getUnit(cursorIndex2).row][getUnit(cursorIndex2).col] == 49) {
                            tileTypes[getUnit(cursorIndex2).row][getUnit(cursorIndex2).col] = 0;
                        }
                    }
                }
            } else if (rightSprite == attackerType && attacking) {
                lastX = 85;
                if (colPenalty.length > difficultyLevel && sequenceStep == 0) {
                    g.setClip(47, 144, 32, 32);
                    g.drawImage(tileImage, 47 - colPenalty[difficultyLevel++],
                            144, 20);
                } else if (colPenalty.length > difficultyLevel && sequenceStep == 1) {
                    g.setClip(31, 144, 32, 32);
                    g.drawImage(tileImage, 31 - colPenalty[difficultyLevel++],
                            144, 20);
                } else if (colPenalty.length > difficultyLevel && sequenceStep == 2) {
                    g.setClip(63, 144, 32, 32);
                    g.drawImage(tileImage, 63 - colPenalty[difficultyLevel++],
                            144, 20);
                    stepStartTick = tickCount;
                }
                if (message != null && colOffset > targetY) {
                    g.setClip(0, 0, 240, 320);
                    g.setFont(super.font);
                    if (tickCount % 2 == 0) {
                        g.setColor(12357140);
                    } else {
                        g.setColor(7932171);
                    }
                    drawTextBlock(message, lastX, colOffset--, 240, 320, 0, true, 20);
                }
                if (colPenalty.length <= difficultyLevel) {
                    difficultyLevel = 0;
                    sequenceStep++;
                }
                if (sequenceStep == 3) {
                    attackIndex = randomInt(5);
                    if (tickCount > stepStartTick + 22) {
                        resetPathState();
                        super.nextState = 41;
                        if (tileTypes[getUnit(cursorIndex2).row][getUnit(cursorIndex2).col] == 48 || tileTypes[getUnit(cursorIndex2).row][getUnit(cursorIndex2).col] == 49) {
                            if (!isThirdRange(cursorIndex2)) {
                                tileTypes[getUnit(cursorIndex2).row][getUnit(cursorIndex2).col] = 0;
                            }
                        }
                    }
                }

            }
        } else {
            // no animation: clear the tile under the cursor unit and hand off at once
            if ((tileTypes[getUnit(cursorIndex2).row][getUnit(cursorIndex2).col] == 48
                    || tileTypes[getUnit(cursorIndex2).row][getUnit(cursorIndex2).col] == 49)
                    && !isThirdRange(cursorIndex2)) {
                tileTypes[getUnit(cursorIndex2).row][getUnit(cursorIndex2).col] = 0;
            }
            // This reaches the same end as the animated path in one paint: the tile is cleared,
            // the path state is reset, and state 41 is requested.
            needsRedraw = false;
            resetPathState();
            super.nextState = 41;
        }
    }

private void paintMenu(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        applyFont(super.font, false);
        applyFont(super.smallFont, false);
        g.setColor(0xffffff);
        g.setClip(0, 0, 240, 320);
        // tiled background
        g.setClip(0, 0, 240, 320); {
            // tileImage2 must be loaded with a nonzero width and height, or these loops never end.
            // Tiles cover 240x320 from the top-left corner, and partial tiles at the edges are
            // clipped.
            for (int px2 = 0; px2 < 240; px2 += tileImage2.getWidth())
                for (int py2 = 0; py2 < 320; py2 += tileImage2.getHeight())
                    g.drawImage(tileImage2, px2, py2, 20);
        }
        g.setClip(0, 0, 240, 320);
        applyFont(super.smallFont, true);
        g.setColor(0xffffff);

        textX = 0;

        highlightCount = drawTextBlock(super.strings[targetX], 120,
                BaseCanvas.marginY, 240,
                320 - 2 * BaseCanvas.marginY
                        - 2 * BaseCanvas.marginX,
                scrollOffset, false, Graphics.HCENTER | Graphics.TOP);
        applyTheme(g);
        // A negative highlightCount draws the corner marker with flag 1, and a positive
        // scrollOffset draws the one with flag 0, so both can appear together.
        if (highlightCount < 0) {
            drawRoundCorner(
                    g,
                    120 - BaseCanvas.marginX,
                    320 - BaseCanvas.marginY - 2
                            * BaseCanvas.marginX, BaseCanvas.marginX,
                    BaseCanvas.marginX, 1);
        }
        if (scrollOffset > 0) {
            drawRoundCorner(
                    g,
                    120,
                    320 - BaseCanvas.marginY - 2
                            * BaseCanvas.marginX, BaseCanvas.marginX,
                    BaseCanvas.marginX, 0);
        }
        // Outside state 7, a bar runs along the bottom: a full-width white strip whose left
        // resultCode pixels are black, so resultCode 120 blackens the left half. State 7 shows
        // string 158 at the bottom centre instead.
        if (screenState != 7) {
            g.setColor(0xffffff);
            g.fillRect(0, 320 - BaseCanvas.marginY,
                    240, BaseCanvas.marginX + 2);
            g.setColor(0);
            g.fillRect(0, 320 - BaseCanvas.marginY - 1,
                    resultCode, BaseCanvas.marginX);
        } else {
            applyTheme(g);
            drawTextBlock(super.strings[158], 120, 320,
                    240, 320, 0, true,
                    Graphics.HCENTER | Graphics.BOTTOM);
        }

        textX = 0;

        // States 1 to 6 pass their own number to advanceStage along with mode. State 7 and any
        // other value do nothing.
        switch (screenState) {
        case 1:
            advanceStage(mode, (byte) 1);
            break;
        case 2:
            advanceStage(mode, (byte) 2);
            break;
        case 3:
            advanceStage(mode, (byte) 3);
            break;
        case 4:
            advanceStage(mode, (byte) 4);
            break;
        case 5:
            advanceStage(mode, (byte) 5);
            break;
        case 6:
            advanceStage(mode, (byte) 6);
            break;
        case 7:
            break;
        }
    }

private void paintTurnResult(Graphics g) {
        int p;
        String s1 = null, s2 = null, s3 = null;

        drawScene(g);
        drawStatusBar(g);

        g.setClip(0, 0, 240, 320);

        // backdrop strip (same as paintBoard)
        for (p = -25; p <= 316; p += 76) {
            g.drawImage(backgroundImage2, p - ((tickCount % 2) / 1 * 38), 128, 20);
        }


        // ---- build the panel strings from game mode and turn
        if (gameMode <= 1) {
            s1 = super.strings[44];
            s2 = super.strings[21] + " " + animStep;
            s3 = super.strings[99];
        } else if (gameMode == 2) {
            // In gameMode 2 the counter shows animStep on the player's turn and one less
            // otherwise. For example, animStep 3 shows 3 and then 2.
            int pIdx = playerTurn ? (int) animStep : animStep - 1;
            s1 = super.strings[44];
            s2 = super.strings[21] + " " + pIdx;
            s3 = (playerTurn ? super.strings[143] : super.strings[144]) + " " + super.strings[145];
        } else if (gameMode == 3) {
            s1 = super.strings[44];
            s2 = super.strings[21] + " " + animStep;
            // cursorIndex 1 swaps which of strings 143 and 144 belongs to each side's turn.
            if (playerTurn && cursorIndex == 0) {
                s3 = super.strings[143];
            } else if (!playerTurn && cursorIndex == 0) {
                s3 = super.strings[144];
            } else if (playerTurn && cursorIndex == 1) {
                s3 = super.strings[144];
            } else if (!playerTurn && cursorIndex == 1) {
                s3 = super.strings[143];
            }
            s3 = s3 + " " + super.strings[145];
        }
        // When dirty, the turn panels are replaced by a line built from mode and a result string
        // chosen by gameOver.
        if (dirty) {
            s2 = super.strings[44] + " " + mode;
            s3 = gameOver ? super.strings[27] : super.strings[141];
        }

        // ---- show the panels one after another, then pick the next state
        g.setColor(0);
        // On the first turn three panels show for about 22 ticks each: s1 (with mode appended when
        // gameMode is 1 or less), then s2, then s3. The comparisons are strict, so ticks
        // stepStartTick + 22, + 44 and + 66 draw no text. With stepStartTick 0, s1 shows on ticks
        // 0-21, s2 on 23-43 and s3 on 45-65, and the transition runs from tick 67.
        if (animStep == 1) {
            // first turn: header, then the two panels
            if (tickCount < stepStartTick + 22) {
                String suffix;
                if (gameMode <= 1) {
                    suffix = Integer.toString(mode);
                } else {
                    s1 = super.strings[146];
                    suffix = "";
                }
                applyFont(super.font, false);
                g.setClip(0, 0, 240, 320);
                drawTextBlock(s1.toUpperCase() + " " + suffix.toUpperCase(), 120, 147,
                        240, 320, 0, false,
                        Graphics.HCENTER | Graphics.TOP);
            }
            if (tickCount > stepStartTick + 22 && tickCount < stepStartTick + 44) {
                applyFont(super.font, false);
                g.setClip(0, 0, 240, 320);
                drawTextBlock(s2.toUpperCase(), 120, 147,
                        240, 320, 0, false,
                        Graphics.HCENTER | Graphics.TOP);
            }
            if (tickCount > stepStartTick + 44 && tickCount < stepStartTick + 66) {
                applyFont(super.font, false);
                g.setClip(0, 0, 240, 320);
                drawTextBlock(s3.toUpperCase(), 120, 147,
                        240, 320, 0, false,
                        Graphics.HCENTER | Graphics.TOP);
            }
            if (tickCount > stepStartTick + 66) {
                // A gameMode above 1 ends the match. A dirty result then goes to state 44 and
                // releases the boards; otherwise play returns to state 2.
                if (gameMode > 1) {
                    endMatch();
                    if (dirty) {
                        super.nextState = 44;
                        releaseBoards();
                    } else {
                        super.nextState = 2;
                    }
                } else if (dirty) {
                    if (gameOver) {
                        setTimeLimit();
                    }
                    // State 74 is taken only when bonusTimer2 is positive, gameMode is -2 or 1,
                    // and the game is over. That path keeps the boards, while the state 3 path
                    // releases them. With sound enabled, the music stops before the lose or failed
                    // sound plays.
                    if (bonusTimer2 > 0 && (gameMode == -2 || gameMode == 1) && gameOver) {
                        super.nextState = 74;
                    } else {
                        releaseBoards();
                        super.nextState = 3;
                    }
                    if (soundEnabled) {
                        if (soundPlayer != null) {
                            soundPlayer.stop();
                        }
                        if (gameOver) {
                            if (loseSound != null) {
                                loseSound.play();
                            }
                        } else if (failedMusic != null) {
                            failedMusic.play();
                        }
                    }
                } else {
                    super.nextState = 2;
                }
            }
        } else {
            // later turns: the two panels only
            if (tickCount < stepStartTick + 22) {
                applyFont(super.font, false);
                g.setClip(0, 0, 240, 320);
                drawTextBlock(s2.toUpperCase(), 120, 147,
                        240, 320, 0, false,
                        Graphics.HCENTER | Graphics.TOP);
            }
            // Later turns show s2 and then s3. s3 stays up until the hand-off after stepStartTick
            // + 66, so it shows for 44 ticks against s2's 22.
            if (tickCount > stepStartTick + 22) {
                applyFont(super.font, false);
                g.setClip(0, 0, 240, 320);
                drawTextBlock(s3.toUpperCase(), 120, 147,
                        240, 320, 0, false,
                        Graphics.HCENTER | Graphics.TOP);
            }
            if (tickCount > stepStartTick + 66) {
                if (gameMode > 1) {
                    endMatch();
                    if (dirty) {
                        super.nextState = 44;
                        releaseBoards();
                    } else {
                        super.nextState = 2;
                    }
                } else if (dirty) {
                    setTimeLimit();
                    if (bonusTimer2 > 0 && (gameMode == -2 || gameMode == 1)) {
                        super.nextState = 74;
                    } else {
                        releaseBoards();
                        super.nextState = 3;
                    }
                    if (soundEnabled) {
                        if (soundPlayer != null) {
                            soundPlayer.stop();
                        }
                        if (gameOver) {
                            if (loseSound != null) {
                                loseSound.play();
                            }
                        } else if (failedMusic != null) {
                            failedMusic.play();
                        }
                    }
                } else {
                    super.nextState = 2;
                }
            }
        }
    }

private void paintTitle(Graphics g) {
        drawScene(g);
        drawStatusBar(g);
        g.setClip(0, 0, 240, 320);
        for (int i = -25; i <= 316; i += 76)
            g.drawImage(backgroundImage2, i
                    - ((tickCount % 2) / 1 * 38),
                    128, 20); // backdrop strip
        g.setColor(0);
        // String 98 shows for the first 22 ticks after stepStartTick, and state 2 is requested
        // from the 23rd tick on. For example, stepStartTick 10 hands off at tick 33.
        if (tickCount < stepStartTick + 22) {
            applyFont(super.font, false);
            g.setClip(0, 0, 240, 320);
            drawTextBlock(super.strings[98].toUpperCase(), 120, 147,
                    240, 320, 0, false,
                    Graphics.HCENTER | Graphics.TOP);
        }
        if (tickCount > stepStartTick + 22) {
            super.nextState = 2;
        }
    }

}
