import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
	private static byte[][] tileTypes = null;
	private static byte[][] cellTypes = null;
	private static byte[][] unitIds = null;
	private static short[] cellWeights = null;
	private static byte mapWidth2 = 0;
	private static byte mode = 0;
	private static byte playerSide = 1;
	private static byte phase = 1;
	private static int score2 = 0;
	private static byte facing = 0;
	private static short frameDelay = 45;
	private static byte canSave = 1;
	private static byte cursorIndex = 0;
	private static byte animStep = 0;
	private static byte charWidth = 0;
	private static boolean soundEnabled = true;
	private static boolean soundEnabled2 = true;
	private static boolean hintsEnabled = true;
	private static byte blinkCounter = 0;
	private ByteList auxQueue = null;
	public static int cameraX = 0;
	public static int cameraY = 0;
	private static byte depth = 0;
	private static byte screenState = 0;
	private static int mapWidth = 0;
	private static int mapHeight = 0;
	private static byte cursorY2 = 0;
	private static byte cursorCol = 0;
	private static byte cursorRow = 0;
	private static byte animFrame2 = 0;
	private static int cursorX = 0;
	private static byte dirKeyA = 0;
	private static byte dirKeyB = 0;
	private static byte dirKeyC = 0;
	private static byte gameMode = 1;
	private static short bestX = 0;
	private static short bestY = 0;
	private static boolean playerTurn = true;
	private static byte chosenDifficulty = 0;
	private static boolean needsRedraw = true;
	private static String currentLabel = null;
	private static String helpText = null;
	private static String[] labels = null;
	private static byte scrollOffset = 0;
	private static int highlightCount = 0;
	private Image dustImage = null;
	private Image tileImage = null;

	public static ByteList pathBuffer = null;
	public static int savedOffsetX = 0;
	public static int savedOffsetY = 0;
	private static int frameCounter = 0;

	private static ByteList pathPoints = null;
	private static int animLoops = 0;

	private void drawGameOver(Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		drawBackdrop(graphics, true, 0);
		graphics.setClip(0, 0, 240, 320);
		this.applyFont(super.defaultFont, false);
		graphics.setColor(9770509);
		super.textOffset = 0;
		// Anchor 17 is HCENTER|TOP, 40 is RIGHT|BOTTOM and 36 is LEFT|BOTTOM, placing the title at
		// top centre and the two soft-key labels in the bottom corners of the 240x320 screen.
		this.drawText(super.texts[19], 120, 7, 240, 320, 0, true, 17);
		graphics.setColor(16777215);
		this.drawText(super.texts[58], 233, 313, 240, 320, 0, true, 40);
		this.drawText(super.texts[86], 7, 313, 240, 320, 0, true, 36);
		switch(infoPage) {
			case 0:
				graphics.setColor(16777215);
				this.drawText(super.texts[122], 120, 7 + 1 * lineHeight, 240, 320, 0, true, 17);
				drawDivider(graphics, 7 + 1 * lineHeight, 0);
				graphics.setColor(16777215);
				int level = animStep;
				// In game mode 2 the level shown is one lower when it is not the player's turn,
				// and the score shown is bestX on the player's turn, otherwise bestY.
				if (gameMode == 2) {
					level = playerTurn ? (animStep) : (animStep - 1);
				}
				this.drawText(new StringBuffer().append(super.texts[21]).append(" ").append(level).toString(), 120,
						7 + 2 * lineHeight, 240, 320, 0, true, 17);
				if (gameMode <= 1) {
					this.drawText(new StringBuffer().append(super.texts[26]).append(" : ").append(score2).toString(), 120,
							7 + 3 * lineHeight, 240, 320, 0, true, 17);
				} else if (gameMode == 2) {
					short shownScore = playerTurn ? bestX : bestY;
					this.drawText(new StringBuffer().append(super.texts[26]).append(" : ").append(shownScore).toString(), 120,
							7 + 3 * lineHeight, 240, 320, 0, true, 17);
				} else {
					this.drawText(new StringBuffer().append(super.texts[26]).append(" : ").append(bestX).toString(), 120,
							7 + 3 * lineHeight, 240, 320, 0, true, 17);
				}
				this.drawText(new StringBuffer().append(super.texts[124]).append(" ").append(countActiveUnits()).toString(), 120,
						7 + 4 * lineHeight, 240, 320, 0, true, 17);
				this.drawText(new StringBuffer().append(super.texts[125]).append(" ").append(countInactiveUnits()).toString(), 120,
						7 + 5 * lineHeight, 240, 320, 0, true, 17);
				// Difficulty 1 shows text 82 and difficulty 2 shows text 81; values other than 0
				// to 2 draw no line.
				if (chosenDifficulty == 0) {
					this.drawText(new StringBuffer().append(super.texts[127]).append(" ").append(super.texts[80]).toString(), 120,
							7 + 6 * lineHeight, 240, 320, 0, true, 17);
				} else if (chosenDifficulty == 1) {
					this.drawText(new StringBuffer().append(super.texts[127]).append(" ").append(super.texts[82]).toString(), 120,
							7 + 6 * lineHeight, 240, 320, 0, true, 17);
				} else if (chosenDifficulty == 2) {
					this.drawText(new StringBuffer().append(super.texts[127]).append(" ").append(super.texts[81]).toString(), 120,
							7 + 6 * lineHeight, 240, 320, 0, true, 17);
				}
				break;
			case 1:
				graphics.setColor(16777215);
				this.drawText(super.texts[123], 120, 7 + 1 * lineHeight, 240, 320, 0, true, 17);
				drawDivider(graphics, 7 + 1 * lineHeight, 0);
				graphics.setColor(16777215);
				// The text box ends above the soft-key row: 320 - 2*lineHeight - 7 - 3*lineHeight
				// high, e.g. with lineHeight 20 that is 213 pixels. A negative result means more
				// text remains below, which gets a down arrow; scrollOffset > 0 gets an up arrow.
				highlightCount = this.drawText(labels[0], 10, 7 + 2 * lineHeight, 240 - lineHeight,
						320 - 2 * lineHeight - 7 - 3 * lineHeight, scrollOffset, false, 20);
				// drawText leaves its own clip set, so it is restored before the arrows are drawn
				// outside the text box.
				restoreClip(graphics);
				if (highlightCount < 0) {
					drawArrow(graphics, 120 - arrowSize, 320 - 2 * lineHeight, arrowSize, arrowSize, 1);
				}
				if (scrollOffset > 0) {
					drawArrow(graphics, 120, 320 - 2 * lineHeight, arrowSize, arrowSize, 0);
				}
				break;
			case 2:
				graphics.setColor(16777215);
				this.drawText(super.texts[132], 120, 7 + 1 * lineHeight, 240, 320, 0, true, 17);
				drawDivider(graphics, 7 + 1 * lineHeight, 0);
				graphics.setColor(16777215);
				if (currentLabel != null) {
					highlightCount = this.drawText(currentLabel, 7, 7 + 2 * lineHeight, 240 - lineHeight,
							320 - 2 * lineHeight - 7 - 3 * lineHeight, scrollOffset, false, 20);
					restoreClip(graphics);
					if (highlightCount < 0) {
						drawArrow(graphics, 120 - arrowSize, 320 - 2 * lineHeight, arrowSize, arrowSize, 1);
					}
					if (scrollOffset > 0) {
						drawArrow(graphics, 120, 320 - 2 * lineHeight, arrowSize, arrowSize, 0);
					}
				} else {
					highlightCount = this.drawText(super.texts[131], 120, 7 + 2 * lineHeight, 240 - lineHeight,
							320 - 2 * lineHeight - 7 - 3 * lineHeight, scrollOffset, false, 17);
					restoreClip(graphics);
					if (highlightCount < 0) {
						drawArrow(graphics, 120 - arrowSize, 320 - 2 * lineHeight, arrowSize, arrowSize, 1);
					}
					if (scrollOffset > 0) {
						drawArrow(graphics, 120, 320 - 2 * lineHeight, arrowSize, arrowSize, 0);
					}
				}
				break;
		}
		super.textOffset = 0;
		finishFrame(graphics);
	}

	private void drawOptions(Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		drawMenuBackground(graphics);
		this.applyFont(super.defaultFont, false);
		graphics.setColor(16777215);
		super.textOffset = 0;
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(16777215);
		if (soundEnabled) {
			this.drawText(super.texts[55], 120, menuTop, 240, 320, 0, true, 17);
		} else {
			this.drawText(super.texts[118], 120, menuTop, 240, 320, 0, true, 17);
		}
		graphics.setColor(16777215);
		if (soundEnabled2) {
			this.drawText(super.texts[56], 120, menuTop + lineHeight, 240, 320, 0, true, 17);
		} else {
			this.drawText(super.texts[119], 120, menuTop + lineHeight, 240, 320, 0, true, 17);
		}
		graphics.setColor(16777215);
		if (hintsEnabled) {
			this.drawText(super.texts[57], 120, menuTop + 2 * lineHeight, 240, 320, 0, true, 17);
		} else {
			this.drawText(super.texts[120], 120, menuTop + 2 * lineHeight, 240, 320, 0, true, 17);
		}
		// The fourth option is greyed out unless more than one record exists; it is still drawn
		// and can still be selected.
		graphics.setColor(Unit.records.length > 1 ? 16777215 : 9608092);
		this.drawText(super.texts[117], 120, menuTop + 3 * lineHeight, 240, 320, 0, true, 17);
		graphics.setColor(16777215);
		drawSoftKeys(super.texts[40], super.texts[58]);
		super.textOffset = 0;
		switch(selectedItem[super.state]) {
			case 0:
				// The highlight width follows the label currently shown for the toggle, so it
				// matches the on and off texts of different lengths.
				if (soundEnabled) {
					this.drawSelection(graphics, menuTop, super.texts[55].length() * glyphWidth, selectionHeight, 0);
				} else {
					this.drawSelection(graphics, menuTop, super.texts[118].length() * glyphWidth, selectionHeight, 0);
				}
				break;
			case 1:
				if (soundEnabled2) {
					this.drawSelection(graphics, menuTop + lineHeight, super.texts[56].length() * glyphWidth, selectionHeight, 0);
				} else {
					this.drawSelection(graphics, menuTop + lineHeight, super.texts[119].length() * glyphWidth, selectionHeight, 0);
				}
				break;
			case 2:
				if (hintsEnabled) {
					this.drawSelection(graphics, menuTop + 2 * lineHeight, super.texts[57].length() * glyphWidth, selectionHeight, 0);
				} else {
					this.drawSelection(graphics, menuTop + 2 * lineHeight, super.texts[120].length() * glyphWidth, selectionHeight, 0);
				}
				break;
			case 3:
				this.drawSelection(graphics, menuTop + 3 * lineHeight, super.texts[117].length() * glyphWidth, selectionHeight, 0);
		}
	}

	private void drawHelp(Graphics graphics) {
		drawMap(graphics);
		drawUnits(graphics);
		drawBackdrop(graphics, false, 220);
		graphics.setClip(0, 0, 240, 320);
		this.applyFont(super.defaultFont, false);
		// Menu rows start 50 + selectionHeight from the top and are lineHeight apart; the
		// highlight cases below must use the same offsets.
		int top = 50 + selectionHeight;
		graphics.setColor(16777215);
		this.drawText(super.texts[87], 120, top, 240, 320, 0, true, 17);
		this.drawText(super.texts[88], 120, top + 1 * lineHeight, 240, 320, 0, true, 17);
		this.drawText(super.texts[89], 120, top + 2 * lineHeight, 240, 320, 0, true, 17);
		this.drawText(super.texts[90], 120, top + 3 * lineHeight, 240, 320, 0, true, 17);
		this.drawText(super.texts[49], 120, top + 4 * lineHeight, 240, 320, 0, true, 17);
		this.drawText(super.texts[24], 120, top + 5 * lineHeight, 240, 320, 0, true, 17);
		this.drawText(super.texts[58], 233, 270, 240, 320, 0, true, 40);
		switch(selectedItem[super.state]) {
			case 0:
				this.drawSelection(graphics, top, super.texts[87].length() * glyphWidth, selectionHeight, 7);
				break;
			case 1:
				this.drawSelection(graphics, top + 1 * lineHeight, super.texts[88].length() * glyphWidth, selectionHeight, 7);
				break;
			case 2:
				this.drawSelection(graphics, top + 2 * lineHeight, super.texts[89].length() * glyphWidth, selectionHeight, 7);
				break;
			case 3:
				this.drawSelection(graphics, top + 3 * lineHeight, super.texts[90].length() * glyphWidth, selectionHeight, 7);
				break;
			case 4:
				this.drawSelection(graphics, top + 4 * lineHeight, super.texts[49].length() * glyphWidth, selectionHeight, 7);
				break;
			case 5:
				this.drawSelection(graphics, top + 5 * lineHeight, super.texts[24].length() * glyphWidth, selectionHeight, 7);
		}
		finishFrame(graphics);
	}

	private void drawMessage(Graphics graphics) {
		drawMap(graphics);
		drawUnits(graphics);
		drawBackdrop(graphics, false, 200);
		graphics.setClip(0, 0, 240, 320);
		this.applyFont(super.defaultFont, false);
		graphics.setColor(9770509);
		this.drawText(super.texts[134], 120, 67, 240, 320, 0, true, 17);
		graphics.setColor(16777215);
		highlightCount = this.drawText(helpText, 120, 67 + lineHeight, 120,
				193 - lineHeight - arrowSize, scrollOffset, false, 17);
		this.drawText(super.texts[58], 233, 260, 240, 320, 0, true, 40);
		restoreClip(graphics);
		if (scrollOffset > 0) {
			drawArrow(graphics, 120 - arrowSize, 260 - arrowSize, arrowSize, arrowSize, 1);
		}
		if (highlightCount < 0) {
			drawArrow(graphics, 120, 260 - arrowSize, arrowSize, arrowSize, 0);
		}
		finishFrame(graphics);
	}

	private void drawConfirm(Graphics graphics) {
		drawMap(graphics);
		drawUnits(graphics);
		drawBackdrop(graphics, false, 180);
		graphics.setClip(0, 0, 240, 320);
		this.applyFont(super.defaultFont, false);
		graphics.setColor(9770509);
		this.drawText(super.texts[92], 120, 75, 240, 320, 0, true, 17);
		this.drawText(super.texts[93], 120, 75 + lineHeight, 240, 320, 0, true, 17);
		graphics.setColor(16777215);
		this.drawText(super.texts[53], 120, 75 + 3 * lineHeight, 240, 320, 0, true, 17);
		this.drawText(super.texts[54], 120, 75 + 4 * lineHeight, 240, 320, 0, true, 17);
		switch(selectedItem[super.state]) {
			case 0:
				this.drawSelection(graphics, 75 + 3 * lineHeight, super.texts[53].length() * glyphWidth, selectionHeight, 7);
				break;
			case 1:
				this.drawSelection(graphics, 75 + 4 * lineHeight, super.texts[54].length() * glyphWidth, selectionHeight, 7);
		}
		finishFrame(graphics);
	}

	private void updateMap(Graphics graphics) {
		// shake the camera while the blast animation plays
		GameScreen.cameraX += this.random(32) - 16;
		GameScreen.cameraY += this.random(32) - 16;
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
		drawMap(graphics);
		// Each blast cell is shown for four frames (frameCounter 0 to 3); the fifth call resets
		// the counter and moves on to the next cell.
		if (frameCounter < 4) {
			// pathPoints holds x,y tile pairs, so animLoops always points at an x and animLoops +
			// 1 at its y.
			graphics.setClip(pathPoints.get(animLoops) * 32 - cameraX,
					pathPoints.get(animLoops + 1) * 32 - cameraY, 32, 32);
			// The image is a strip of 32-pixel frames; (frameTick % 8) / 2 picks frame 0 to 3,
			// e.g. frameTick 13 gives 5 / 2 = 2, a 64-pixel shift, and the 32x32 clip shows only
			// that frame.
			graphics.drawImage(this.tileImage, pathPoints.get(animLoops) * 32
					- (super.frameTick % 8) / 2 * 32 - cameraX, pathPoints.get(animLoops + 1)
					* 32 - cameraY, 0);
			if ((tileTypes[pathPoints.get(animLoops)][pathPoints.get(animLoops + 1)] == 0)
					|| inRange(tileTypes[pathPoints.get(animLoops)][pathPoints
					.get(animLoops + 1)], 2, 12)
					|| inRange(tileTypes[pathPoints.get(animLoops)][pathPoints
							.get(animLoops + 1)], 48, 52)
					|| (inRange(tileTypes[pathPoints.get(animLoops)][pathPoints
							.get(animLoops + 1)], 54, 63) && cellTypes[pathPoints
							.get(animLoops)][pathPoints.get(animLoops + 1)] != 17)) {
				// The tile is overwritten with type 52, which the range test above also matches,
				// so later frames on this cell set it again and vibrate again while sounds are on.
				tileTypes[pathPoints.get(animLoops)][pathPoints.get(animLoops + 1)] = 52;
				if (soundEnabled2) {
					SoundPlayer.vibrate(500);
				}
			}
			// Damage only when frameCounter is 1, so a unit on the cell loses 20 health once per
			// cell, not once per frame.
			if (hasPiece(unitIds[pathPoints.get(animLoops)][pathPoints.get(animLoops + 1)])
					&& frameCounter == 1) {
				getUnit(unitIds[pathPoints.get(animLoops)][pathPoints.get(animLoops + 1)])
						.damage((byte) 20);
				if (getUnit(unitIds[pathPoints.get(animLoops)][pathPoints.get(animLoops + 1)]).health <= 0) {
					removePiece(unitIds[pathPoints.get(animLoops)][pathPoints.get(animLoops + 1)]);
				}
			}
			++frameCounter;
		} else {
			frameCounter = 0;
			animLoops += 2;
		}
		drawUnits(graphics);
		// Restore the unshaken camera before the next frame.
		cameraX = savedOffsetX;
		cameraY = savedOffsetY;
		// After the last x,y pair the counters are cleared for the next blast and state 2 takes
		// over.
		if (animLoops >= pathPoints.size) {
			animLoops = 0;
			frameCounter = 0;
			super.state = 2;
		}
	}

	private void updateUnitMove(Graphics graphics) {
		// Cleared for the length of the move; set again only when the move finishes.
		needsRedraw = false;
		drawMap(graphics);
		drawUnits(graphics);
		drawPath(graphics);
		boolean idle = true;
		// pathBuffer holds x,y tile pairs and cursorX is the x index of the current waypoint;
		// cursorX <= size - 2 keeps cursorX + 1 inside the buffer.
		if ((getUnit(dirKeyA) != null) && (cursorX <= pathBuffer.size - 2)
				&& (getUnit(dirKeyA).movePoints >= 1)) {
			byte prevX = getUnit(dirKeyA).tileX;
			byte prevY = getUnit(dirKeyA).tileY;
			// tileX and tileY are set to the waypoint only while the pixel position has not
			// reached it.
			if (pathBuffer.get(cursorX) * 32 != getUnit(dirKeyA).pixelX) {
				getUnit(dirKeyA).tileX = pathBuffer.get(cursorX);
			}
			if (pathBuffer.get(cursorX + 1) * 32 != getUnit(dirKeyA).pixelY) {
				getUnit(dirKeyA).tileY = pathBuffer.get(cursorX + 1);
			}
			// face the direction of travel: 0 up, 1 right, 2 down, 3 left
			if ((prevX == getUnit(dirKeyA).tileX && prevY < getUnit(dirKeyA).tileY)
					|| prevX < getUnit(dirKeyA).tileX && prevY < getUnit(dirKeyA).tileY) {
				getUnit(dirKeyA).direction = 2;
			} else if (prevX < getUnit(dirKeyA).tileX && prevY == getUnit(dirKeyA).tileY) {
				getUnit(dirKeyA).direction = 1;
			} else if ((prevX < getUnit(dirKeyA).tileX && prevY > getUnit(dirKeyA).tileY)
					|| prevX == getUnit(dirKeyA).tileX
					&& prevY > getUnit(dirKeyA).tileY
					|| prevX > getUnit(dirKeyA).tileX
					&& prevY > getUnit(dirKeyA).tileY) {
				getUnit(dirKeyA).direction = 0;
			} else if (prevX > getUnit(dirKeyA).tileX && prevY == getUnit(dirKeyA).tileY) {
				getUnit(dirKeyA).direction = 3;
			} else if (prevX > getUnit(dirKeyA).tileX && prevY < getUnit(dirKeyA).tileY) {
				getUnit(dirKeyA).direction = 2;
			}
			// Leaving a tile of type 24 to 39 ends the move for every unit type except 30 and 31,
			// because movePoints drops to 0 and the end block below runs.
			if (inRange(tileTypes[prevX][prevY], 24, 39)
					&& (getUnit(dirKeyA).type != 31)
					&& (getUnit(dirKeyA).type != 30)) {
				getUnit(dirKeyA).movePoints = 0;
			}
			// The unit has arrived at the waypoint: step to the next pair, vacate the cell it left
			// (127 marks an empty cell in both grids), and aim at the next waypoint.
			if ((pathBuffer.get(cursorX) * 32 == getUnit(dirKeyA).pixelX)
					&& (pathBuffer.get(cursorX + 1) * 32 == getUnit(dirKeyA).pixelY)) {
				cursorX += 2;
				getUnit(dirKeyA).arriveAtStep();
				byte fromX = getUnit(dirKeyA).tileX;
				byte fromY = getUnit(dirKeyA).tileY;
				getUnit(dirKeyA).tileX = pathBuffer.get(cursorX);
				getUnit(dirKeyA).tileY = pathBuffer.get(cursorX + 1);
				cellTypes[fromX][fromY] = 127;
				unitIds[fromX][fromY] = 127;
				// Facing is worked out again for the new waypoint so the sprite turns as soon as
				// it arrives, not one frame later.
				if ((fromX == getUnit(dirKeyA).tileX && fromY < getUnit(dirKeyA).tileY)
						|| fromX < getUnit(dirKeyA).tileX && fromY < getUnit(dirKeyA).tileY) {
					getUnit(dirKeyA).direction = 2;
				} else if (fromX < getUnit(dirKeyA).tileX && fromY == getUnit(dirKeyA).tileY) {
					getUnit(dirKeyA).direction = 1;
				} else if ((fromX < getUnit(dirKeyA).tileX && fromY > getUnit(dirKeyA).tileY)
						|| fromX == getUnit(dirKeyA).tileX
						&& fromY > getUnit(dirKeyA).tileY
						|| fromX > getUnit(dirKeyA).tileX
						&& fromY > getUnit(dirKeyA).tileY) {
					getUnit(dirKeyA).direction = 0;
				} else if (fromX > getUnit(dirKeyA).tileX && fromY == getUnit(dirKeyA).tileY) {
					getUnit(dirKeyA).direction = 3;
				} else if (fromX > getUnit(dirKeyA).tileX && fromY < getUnit(dirKeyA).tileY) {
					getUnit(dirKeyA).direction = 2;
				}
			}
			byte dir = getUnit(dirKeyA).direction;
			int dustX = 0;
			int dustY = 0;
			// the dust cloud trails one tile behind the unit
			switch(dir) {
				case 0:
					dustX = getUnit(dirKeyA).pixelX;
					dustY = getUnit(dirKeyA).pixelY + 32;
					break;
				case 1:
					dustX = getUnit(dirKeyA).pixelX - 32;
					dustY = getUnit(dirKeyA).pixelY;
					break;
				case 2:
					dustX = getUnit(dirKeyA).pixelX;
					dustY = getUnit(dirKeyA).pixelY - 32;
					break;
				case 3:
					dustX = getUnit(dirKeyA).pixelX + 32;
					dustY = getUnit(dirKeyA).pixelY;
			}
			// The dust image is a strip of 32-pixel frames; (frameTick % 12) / 4 gives frames 0 to
			// 2, each held for four ticks.
			graphics.setClip(dustX - cameraX, dustY - cameraY, 32, 32);
			graphics.drawImage(this.dustImage, dustX - cameraX - 0
					- (super.frameTick % 12) / 4 * 32, dustY - cameraY, 20);
			// The cursor follows the moving unit.
			cursorCol = getUnit(dirKeyA).tileX;
			cursorRow = getUnit(dirKeyA).tileY;
			idle = false;
		}
		// The move ends when nothing moved this frame, the unit has no move points left, or the
		// last waypoint is reached. Only then are the start cell cleared and the unit's type and
		// id written at its final tile.
		if (idle || getUnit(dirKeyA).movePoints <= 0 || cursorX >= pathBuffer.size - 2) {
			cellTypes[dirKeyB][dirKeyC] = 127;
			unitIds[dirKeyB][dirKeyC] = 127;
			cellTypes[getUnit(dirKeyA).tileX][getUnit(dirKeyA).tileY] = getUnit(
					dirKeyA).type;
			unitIds[getUnit(dirKeyA).tileX][getUnit(dirKeyA).tileY] = getUnit(dirKeyA).id;
			getUnit(dirKeyA).moved = true;
			cursorX = 0;
			// dirKeyA set to 0 means no unit is moving.
			dirKeyA = 0;
			super.state = 2;
			needsRedraw = true;
		}
	}

}
