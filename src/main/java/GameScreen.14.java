import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {

	private static byte[][] mapTiles = null;
	private static byte[][] turnInfo = null;
	private static byte[][] gameData = null;
	private static byte[][] turnXPos = null;
	private static short[] counters = null;
	private static int selectedEntry = 0;

	// Board size in cells: columns and rows
	private static byte baseIndex = 0;
	private static byte baseIndex2 = 0;

	private static int score = 0;
	private static byte animationFrame = 0;
	private static short statusCountdown = 45;
	private static byte canSave = 1;
	private static byte bestY = 0;
	private static byte rotation = 0;
	private static byte menuOption = 0;
	private byte previousScreen = -1;

	private static boolean soundEnabled = true;
	private static boolean musicEnabled = true;
	private static boolean hintsEnabled = true;

	private static byte blinkCounter = 0;

	private static String[] commands = null;

	private static byte highlightedRow = 0;
	private static byte gameMode = 1;
	private static short firstScore = 0;
	private static short secondScore = 0;

	// Selects which of firstScore and secondScore is shown
	private static boolean showTopSection = true;

	private static byte difficultyLevel = 0;

	private Image[] sprites = null;
	private Image background = null;
	private Image turnIcon = null;

	private void paintBoard2(Graphics g) {
		int dx;
		int startX;
		int dy;
		int startY;

		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);

		for (dx = 0; dx < 240; dx += 32) {
			for (dy = 0; dy < 320; dy += 32) {
				// Each 32 px background tile is clipped to its own square. The last column starts
				// at 224 and is cut off by the screen edge.
				g.setClip(dx, dy, 32, 32);
				g.drawImage(background, dx - pixelsToNextTile(0), dy - snapToTile(0), 20);
			}
		}

		drawBorder(g, true, 0);

		// The grid is 226 pixels wide, centred on the 240 pixel screen
		startX = (240 - 226 / baseIndex * baseIndex) / 2;
		startY = 7;

		// The tiling loop left the clip on the last tile, so it is widened again before the grid
		// is drawn.
		g.setClip(0, 0, 240, 320);

		// The outer loop walks columns (baseIndex) and the inner loop walks rows (baseIndex2).
		// Both must be non-zero before painting, because cell sizes divide by them. Example:
		// baseIndex 8 gives 28 px cells, a 224 px grid and startX (240 - 224) / 2 = 8.
		for (int i = 0; i < baseIndex; i++) {
			for (int j = 0; j < baseIndex2; j++) {
				// gameData value 127 means no unit in the cell. Every branch tests for it before
				// calling getUnit, so keep that test first when adding branches.
				if (((gameData[i][j] != (byte) 127 && turnInfo[i][j] == (byte) 17) || (gameData[i][j] != (byte) 127 && hasPendingCommand(gameData[i][j]) == true && gameMode == 1))
						&& turnXPos[i][j] == (byte) 0) {
					g.setColor(0x069C99);
					// Highlighted cells are filled one pixel short of the cell and get two inset
					// outlines. The other cells fill the whole cell and get a black outline
					// shifted one pixel up and left.
					g.fillRect(startX, startY, 226 / baseIndex - 1, (320 - 3 * lineHeight) / baseIndex2 - 1);
					applyTheme(g);
					g.drawRect(startX, startY, 226 / baseIndex - 2, (320 - 3 * lineHeight) / baseIndex2 - 2);
					g.drawRect(startX + 1, startY + 1, 226 / baseIndex - 4, (320 - 3 * lineHeight) / baseIndex2 - 4);
				} else if ((gameData[i][j] != (byte) 127) && (getUnit(gameData[i][j]).active == false)) {
					g.setColor(0x5CC109);
					g.fillRect(startX, startY, 226 / baseIndex, (320 - 3 * lineHeight) / baseIndex2);
					g.setColor(0);
					g.drawRect(startX - 1, startY - 1, 226 / baseIndex, (320 - 3 * lineHeight) / baseIndex2);
				} else if ((gameData[i][j] != (byte) 127) && (getUnit(gameData[i][j]).active == true) && turnXPos[i][j] == (byte) 0) {
					g.setColor(0xFE0201);
					g.fillRect(startX, startY, 226 / baseIndex, (320 - 3 * lineHeight) / baseIndex2);
					g.setColor(0);
					g.drawRect(startX - 1, startY - 1, 226 / baseIndex, (320 - 3 * lineHeight) / baseIndex2);
				} else {
					if (turnXPos[i][j] == (byte) 1) {
						g.setColor(0);
					} else {
						// A difficultyLevel outside 0 to 2 sets no colour, so the cell takes
						// whatever colour was last set.
						if (difficultyLevel == 0) {
							g.setColor(0xF4AC52);
						} else if (difficultyLevel == 1) {
							g.setColor(0x766936);
						} else if (difficultyLevel == 2) {
							g.setColor(0xDBDBDA);
						}
					}
					g.fillRect(startX, startY, 226 / baseIndex, (320 - 3 * lineHeight) / baseIndex2);
				}
				// Row height is (320 - 3 * lineHeight) / baseIndex2, leaving three text lines free
				// below the grid. Example: lineHeight 20 and 10 rows give 26 px rows.
				startY += (320 - 3 * lineHeight) / baseIndex2;
			}
			// Each new column starts again at the top margin of 7.
			startY = 7;
			startX += 226 / baseIndex;
		}

		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.drawLine(12, 320 - (2 * lineHeight) - 2, 228, 320 - (2 * lineHeight) - 2);
		setTextStyle(textStyle, false);

		g.setColor(0xFE0201);
		drawText(stringTable[83], 12, 320 - (2 * lineHeight), 240, 320, 0, true, Graphics.TOP | Graphics.LEFT);

		g.setColor(0x5CC109);
		drawText(stringTable[84], 228, 320 - (2 * lineHeight), 240, 320, 0, true, Graphics.TOP | Graphics.RIGHT);

		g.setColor(0x069C99);
		drawText(stringTable[16], 120, 310, 240, 320, 0, true, Graphics.BOTTOM | Graphics.HCENTER);
		drawCountdown(g);

	}

	private void paintHighScore(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);

		drawBorder(g, true, 0);

		setTextStyle(textStyle, false);

		g.setClip(0, 0, 240, 320);
		g.setColor(0x910B10);
		drawText(stringTable[192], 120, 7, 240, 320, 0, true, Graphics.HCENTER | Graphics.TOP);
		g.setColor(0xFFFFFF);
		drawText(stringTable[193] + ":", 120, string_length, 240, 320, 0, true, Graphics.HCENTER | Graphics.TOP);
		applyTheme(g);
		// selectedEntry is 1-based here. A value of 0 indexes commands at -1 and throws.
		drawText(commands[selectedEntry - 1], 120, string_length + (1 * lineHeight), 240, 320, 0, true, Graphics.HCENTER | Graphics.TOP);

		g.setColor(0xFFFFFF);
		drawText(stringTable[202], 120, string_length + (3 * lineHeight), 240, 320, 0, false, Graphics.HCENTER | Graphics.TOP);

		drawText(stringTable[23], 233, 313, 240, 320, 0, true, Graphics.RIGHT | Graphics.BOTTOM);
	}

	private void paintDifficultyMenu(Graphics g) {
		drawScene(g);
		drawStatusBar(g);

		g.setClip(0, 0, 240, 320);
		drawBorder(g, false, 200);
		setTextStyle(textStyle, false);

		g.setClip(0, 0, 240, 320);
		g.setColor(0x95160D);
		drawText(stringTable[88], 120, 67, 240, 320, 0, true, Graphics.HCENTER | Graphics.TOP);
		g.setColor(0xFFFFFF);
		drawText(stringTable[104] + " " + score + " " + stringTable[105], 120, 67 + (1 * lineHeight), 240, 320, 0, true, Graphics.HCENTER | Graphics.TOP);
		drawCorners(g, 67 + (2 * lineHeight) + 16, 0);

		String unitName = null;
		int imageNumber = 0;
		// menuIndex must be 0 to 9. Any other value leaves unitName null and imageNumber 0.
		switch (menuIndex) {
			case 0:
				imageNumber = 1;
				unitName = stringTable[106];
				break;
			case 1:
				imageNumber = 3;
				unitName = stringTable[107];
				break;
			case 2:
				imageNumber = 5;
				unitName = stringTable[108];
				break;
			case 3:
				imageNumber = 7;
				unitName = stringTable[109];
				break;
			case 4:
				imageNumber = 10;
				unitName = stringTable[110];
				break;
			case 5:
				imageNumber = 18;
				unitName = stringTable[111];
				break;
			case 6:
				imageNumber = 21;
				unitName = stringTable[112];
				break;
			case 7:
				imageNumber = 24;
				unitName = stringTable[113];
				break;
			case 8:
				imageNumber = 27;
				unitName = stringTable[114];
				break;
			case 9:
				imageNumber = 30;
				unitName = stringTable[115];
				break;
		}
		g.setColor(0xFFFFFF);
		// The clip starts at x 104 but the image is drawn at x 40. Only image columns 64 to 95
		// fall inside the 32 px clip.
		g.setClip(104, 67 + (2 * lineHeight), 32, 32);
		g.drawImage(sprites[imageNumber], 40, 67 + (2 * lineHeight), 20);
		g.setClip(0, 0, 240, 320);
		drawText(unitName, 120, 67 + (4 * lineHeight), 240, 320, 0, true, Graphics.BOTTOM | Graphics.HCENTER);
		drawCounters(g, 67 + (5 * lineHeight), Unit.stats[imageNumber][3], Unit.stats[imageNumber][4], Unit.stats[imageNumber][5]);
		// The price is drawn in red while score is below it.
		if (score < Unit.prices[imageNumber][0]) {
			g.setColor(0x910B10);
		} else {
			g.setColor(0xFFFFFF);
		}
		drawText(stringTable[116] + " " + Unit.prices[imageNumber][0] + " " + stringTable[105], 120, 67 + (6 * lineHeight), 240, 320, 0, true, Graphics.HCENTER | Graphics.TOP);
		g.setColor(0xFFFFFF);
		drawText(stringTable[88], 7, 267, 240, 320, 0, false, Graphics.LEFT | Graphics.BOTTOM);
		drawText(stringTable[58], 233, 267, 240, 320, 0, false, Graphics.RIGHT | Graphics.BOTTOM);
	}

	private void paintModeMenu(Graphics g) {
		drawScene(g);
		drawStatusBar(g);

		g.setClip(0, 0, 240, 320);
		drawBorder(g, false, 200);
		setTextStyle(textStyle, false);

		g.setClip(0, 0, 240, 320);
		g.setColor(0x95160D);
		drawText(stringTable[89], 120, 67, 240, 320, 0, true, Graphics.HCENTER | Graphics.TOP);

		// Mode 2 shows firstScore or secondScore depending on showTopSection. Mode 3 always shows
		// firstScore, and every other mode shows score.
		int score2 = 0;
		if (gameMode == 2) {
			if (showTopSection) {
				score2 = firstScore;
			} else {
				score2 = secondScore;
			}
		} else if (gameMode == 3) {
			score2 = firstScore;
		} else {
			score2 = score;
		}
		g.setColor(0xFFFFFF);
		drawText(stringTable[104] + " " + score2 + " " + stringTable[105], 120, 67 + (1 * lineHeight), 240, 320, 0, true, Graphics.HCENTER | Graphics.TOP);
		drawCorners(g, 120, 0);
		int seconds = 0;
		// Modes up to 1 read column 0 of modeCosts, and higher modes read column 1. A menuIndex
		// outside 0 to 2 leaves the cost at 0 and draws no item.
		if (gameMode <= 1) {
			switch (menuIndex) {
				case 0:
				seconds = Unit.modeCosts[0][0];
				break;
				case 1:
				seconds = Unit.modeCosts[1][0];
				break;
				case 2:
				seconds = Unit.modeCosts[2][0];
				break;
			}
		} else {
			switch (menuIndex) {
				case 0:
				seconds = Unit.modeCosts[0][1];
				break;
				case 1:
				seconds = Unit.modeCosts[1][1];
				break;
				case 2:
				seconds = Unit.modeCosts[2][1];
				break;
			}
		}

		switch (menuIndex) {
			case 0:
				g.setClip(104, 67 + (2 * lineHeight), 32, 32);
				g.drawImage(turnIcon, 104, 67 + (2 * lineHeight), 20);
				g.setColor(0xFFFFFF);
				g.setClip(0, 0, 240, 320);
				drawText(stringTable[100], 120, 67 + (4 * lineHeight), 240, 320, 0, true, Graphics.HCENTER | Graphics.TOP);
				// The cost turns red when the shown score cannot cover it.
				if (score2 >= seconds) {
					g.setColor(0xFFFFFF);
				} else {
					g.setColor(0x910B10);
				}
				drawText(stringTable[116] + " " + seconds + " " + stringTable[105], 120, 67 + (5 * lineHeight), 240, 320, 0, true, Graphics.HCENTER | Graphics.TOP);
				break;
			case 1:
				int imageNumber = 35;
				// In mode 3 the sprite follows bestY. In modes 2 and above it follows
				// showTopSection. Otherwise sprite 35 is kept.
				if (gameMode == 3) {
					imageNumber = (bestY == (byte) 0) ? 35 : 36;
				} else if ((gameMode > 1) && (showTopSection)) {
					imageNumber = 35;
				} else if ((gameMode > 1) && (!showTopSection)) {
					imageNumber = 36;
				}
				g.setColor(0xFFFFFF);
				g.setClip(104, 67 + (2 * lineHeight), 32, 32);
				g.drawImage(sprites[imageNumber], 104, 67 + (2 * lineHeight), 20);
				g.setClip(0, 0, 240, 320);
				drawText(stringTable[101], 120, 67 + (4 * lineHeight), 240, 320, 0, true, Graphics.HCENTER | Graphics.TOP);
				if (score2 >= seconds) {
					g.setColor(0xFFFFFF);
				} else {
					g.setColor(0x910B10);
				}
				drawText(stringTable[116] + " " + seconds + " " + stringTable[105], 120, 67 + (5 * lineHeight), 240, 320, 0, true, Graphics.HCENTER | Graphics.TOP);
				break;
			case 2:
				// imageNumber is declared in case 1 but shares the switch's scope. It is assigned
				// here before use, so case 2 does not depend on case 1 running.
				imageNumber = 33;
				if (gameMode == 3) {
					imageNumber = (bestY == (byte) 0) ? 33 : 34;
				} else if ((gameMode > 1) && (showTopSection)) {
					imageNumber = 33;
				} else if ((gameMode > 1) && (!showTopSection)) {
					imageNumber = 34;
				}
				g.setColor(0xFFFFFF);
				g.setClip(104, 67 + (2 * lineHeight), 32, 32);
				g.drawImage(sprites[imageNumber], 104, 67 + (2 * lineHeight), 20);
				g.setClip(0, 0, 240, 320);
				drawText(stringTable[102], 120, 67 + (4 * lineHeight), 240, 320, 0, true, Graphics.HCENTER | Graphics.TOP);
				if (score2 >= seconds) {
					g.setColor(0xFFFFFF);
				} else {
					g.setColor(0x910B10);
				}
				drawText(stringTable[116] + " " + seconds + " " + stringTable[105], 120, 67 + (5 * lineHeight), 240, 320, 0, true, Graphics.HCENTER | Graphics.TOP);
				break;
		}

		g.setColor(0xFFFFFF);
		drawText(stringTable[42], 7, 267, 240, 320, 0, false, Graphics.LEFT | Graphics.BOTTOM);
		drawText(stringTable[58], 233, 267, 240, 320, 0, false, Graphics.RIGHT | Graphics.BOTTOM);
	 	drawCountdown(g);
	}

	private void paintOptionsMenu(Graphics g) {
		drawScene(g);
		drawStatusBar(g);

		drawBorder(g, false, 200);

		g.setClip(0, 0, 240, 320);
		setTextStyle(textStyle, false);

		g.setColor(0x95160D);
		drawText(stringTable[49], 120, 67, 240, 320, 0, true, Graphics.HCENTER | Graphics.TOP);
		g.setColor(0xFFFFFF);
		if (soundEnabled) {
			drawText(stringTable[55], 120, 60 + (2 * lineHeight), 240, 320, 0, true, Graphics.HCENTER | Graphics.TOP);
		} else {
			drawText(stringTable[118], 120, 60 + (2 * lineHeight), 240, 320, 0, true, Graphics.HCENTER | Graphics.TOP);
		}
		g.setColor(0xFFFFFF);
		if (musicEnabled) {
			drawText(stringTable[56], 120, 60 + (3 * lineHeight), 240, 320, 0, true, Graphics.HCENTER | Graphics.TOP);
		} else {
			drawText(stringTable[119], 120, 60 + (3 * lineHeight), 240, 320, 0, true, Graphics.HCENTER | Graphics.TOP);
		}
		g.setColor(0xFFFFFF);
		if (hintsEnabled) {
			drawText(stringTable[57], 120, 60 + (4 * lineHeight), 240, 320, 0, true, Graphics.HCENTER | Graphics.TOP);
		} else {
			drawText(stringTable[120], 120, 60 + (4 * lineHeight), 240, 320, 0, true, Graphics.HCENTER | Graphics.TOP);
		}
		g.setColor(0xFFFFFF);
		drawText(stringTable[40], 7, 260, 240, 320, 0, true, Graphics.LEFT | Graphics.BOTTOM);
		drawText(stringTable[58], 233, 260, 240, 320, 0, true, Graphics.RIGHT | Graphics.BOTTOM);

		// The highlight bar is sized from the label currently shown. Its width changes when the
		// option is toggled.
		switch (optionIds[selectedOption]) {
			case 0:
				if (soundEnabled) {
					drawBar(g, 60 + (2 * lineHeight), stringTable[55].length() * charWidth, charHeight, 7);
				} else {
					drawBar(g, 60 + (2 * lineHeight), stringTable[118].length() * charWidth, charHeight, 7);
				}
				break;
			case 1:
				if (musicEnabled) {
					drawBar(g, 60 + (3 * lineHeight), stringTable[56].length() * charWidth, charHeight, 7);
				} else {
					drawBar(g, 60 + (3 * lineHeight), stringTable[119].length() * charWidth, charHeight, 7);
				}
				break;
			case 2:
				if (hintsEnabled) {
					drawBar(g, 60 + (4 * lineHeight), stringTable[57].length() * charWidth, charHeight, 7);
				} else {
					drawBar(g, 60 + (4 * lineHeight), stringTable[120].length() * charWidth, charHeight, 7);
				}
				break;
		}
		drawCountdown(g);
	}
}
