import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
	/**
	 * Map grids are indexed [x][y], with x below mapWidth2 and y below mapHeight2.
	 */
	private static byte[][] tileTypes = null;
	private static byte[][] cellTypes = null;
	private static byte[][] unitIds = null;
	private static byte[][] mapFlags = null;
	private static short[] tileOffsets = null;
	private static byte difficulty = 1;
	private static int bonusTimer2 = 0;
	private static byte mapWidth2 = 0;
	private static byte mapHeight2 = 0;
	private static byte mode = 0;
	private static byte playerSide = 1;
	private static byte phase = 1;
	private static byte[] counters = new byte[8];
	private static int score = 0;
	private static byte facing = 0;
	private static short frameDelay = 45;
	private static short cursorY = 45;
	private static byte cursorIndex = 0;
	private char[] keyCodes = new char[] { 'a', 'a', 'a', 'a', 'a', 'a', 'a' };
	private static byte animStep = 0;
	private ByteList commandQueue = null;
	private Unit[] units = null;
	private static byte charWidth = 0;
	private byte selectedUnit = -1;
	private static int languageIndex = 0;
	private static boolean soundEnabled = true;
	private static boolean soundEnabled2 = true;
	private static boolean hintsEnabled = true;
	private static byte blinkCounter = 0;
	private static String[] commandLabels = null;
	public static int cameraX = 0;
	public static int cameraY = 0;
	private static byte cursorCol = 0;
	private static byte cursorRow = 0;
	private static byte gameMode = 1;
	private static byte[] bestStars = new byte[17];
	private static byte difficultyLevel = 0;
	private static SoundPlayer soundPlayer = null;
	private static SoundPlayer failedMusic = null;
	private static SoundPlayer successMusic = null;
	private Image[] tileImages = null;
	private Image crosshairImage = null;
	private Image iconImage = null;
	private Image attackImage = null;
	private Image dustImage = null;
	private Image tileImage = null;
	private Image tileSheetImage = null;
	private Image backgroundImage = null;
	private Image titleImage = null;
	private Image backgroundImage2 = null;
	private Image charactersImage = null;
	private Image borderImage = null;
	private Image artilleryImage = null;
	private Image fogImage = null;
	private Image shadowImage = null;
	public static int savedOffsetX = 0;
	public static int savedOffsetY = 0;
	private static byte crateTargetA = -1;
	private static byte crateTargetB = -1;
	private static byte crateTargetC = -1;
	private static int pathCounter = 0;
	private static ByteList reachableCells = null;
	private static int animLoops = 0;

	private void loadImages() {
		try {
			facing = 1;
			animStep = 1;
			tileImages = new Image[128];
			backgroundImage = Image.createImage("/sys/samD600/bground.png");
			titleImage = Image.createImage("/sys/samD600/logo_menu.png");
			crosshairImage = Image.createImage("/sys/samD600/crosshair.png");
			iconImage = Image.createImage("/sys/samD600/gui.png");
			attackImage = Image.createImage("/sys/samD600/fire.png");
			dustImage = Image.createImage("/sys/samD600/dust.png");
			tileImage = Image.createImage("/sys/samD600/blow.png");
			backgroundImage2 = Image.createImage("/sys/samD600/film.png");
			borderImage = Image.createImage("/sys/samD600/border.png");
			fogImage = Image.createImage("/sys/samD600/fog.png");
			tileImages[5] = Image.createImage("/sys/samD600/rocketman_fr.png");
			tileImages[6] = Image.createImage("/sys/samD600/rocketman_en.png");
			tileImages[1] = Image.createImage("/sys/samD600/rifleman_fr.png");
			tileImages[2] = Image.createImage("/sys/samD600/rifleman_en.png");
			tileImages[24] = Image.createImage("/sys/samD600/tankheavy_fr.png");
			tileImages[25] = Image.createImage("/sys/samD600/tankheavy_en.png");
			tileImages[27] = Image.createImage("/sys/samD600/hummer_fr.png");
			tileImages[28] = Image.createImage("/sys/samD600/hummer_en.png");
			tileImages[3] = Image.createImage("/sys/samD600/sniper_fr.png");
			tileImages[4] = Image.createImage("/sys/samD600/sniper_en.png");
			tileImages[7] = Image.createImage("/sys/samD600/medic_fr.png");
			tileImages[8] = Image.createImage("/sys/samD600/medic_en.png");
			tileImages[10] = Image.createImage("/sys/samD600/technician_fr.png");
			tileImages[11] = Image.createImage("/sys/samD600/technician_en.png");
			tileImages[18] = Image.createImage("/sys/samD600/tanklight_fr.png");
			tileImages[19] = Image.createImage("/sys/samD600/tanklight_en.png");
			tileImages[21] = Image.createImage("/sys/samD600/tankmedium_fr.png");
			tileImages[22] = Image.createImage("/sys/samD600/tankmedium_en.png");
			tileImages[30] = Image.createImage("/sys/samD600/chopper_fr.png");
			tileImages[31] = Image.createImage("/sys/samD600/chopper_en.png");
			charactersImage = Image.createImage("/sys/samD600/characters.png");
			tileImages[35] = Image.createImage("/sys/samD600/bomber_fr.png");
			tileImages[36] = Image.createImage("/sys/samD600/bomber_en.png");
			tileImages[33] = Image.createImage("/sys/samD600/jet_fr.png");
			tileImages[34] = Image.createImage("/sys/samD600/jet_en.png");
			shadowImage = Image.createImage("/sys/samD600/shadow.png");
			artilleryImage = Image.createImage("/sys/samD600/artillery.png");
			soundPlayer = new SoundPlayer();
			soundPlayer.load("/sys/samD600/ingame.mid");
			failedMusic = new SoundPlayer();
			failedMusic.load("/sys/samD600/failed.mid");
			successMusic = new SoundPlayer();
			successMusic.load("/sys/samD600/success.mid");
			// Only the in-game track is set to loop.
			soundPlayer.looping = true;

			try {
				// All 50 slots start at -1, so any slot loadSettings leaves untouched reads as
				// unset and falls back to a default below. Slot 0 is the marker, 1 to 14 are
				// single settings, 15 to 21 key codes, 22 to 29 counters and 30 to 45 best stars.
				int[] misc = new int[50];

				for (int i = 0; i < misc.length; ++i) {
					misc[i] = -1;
				}

				this.loadSettings(misc);
				// the first slot holds a marker telling that valid settings were saved
				if (20070213 == misc[0]) {
					playerSide = misc[1] == -1 ? 1 : (byte) misc[1];
					// The mode is stored one higher than it is held. A stored 2 gives mode 1, and
					// an unset slot (-1) gives -2.
					mode = (byte) (misc[2] - 1);
					soundEnabled = misc[3] != 0;
					soundEnabled2 = misc[4] != 0;
					hintsEnabled = misc[5] != 0;
					languageIndex = misc[6] == -1 ? 0 : misc[6];
					crateTargetA = (byte) misc[7];
					crateTargetB = (byte) misc[8];
					crateTargetC = (byte) misc[9];
					// The score passes through a byte, so only -128 to 127 survive the round trip.
					// A stored 200 comes back as -56.
					score = misc[10] == -1 ? 0 : (byte) misc[10];
					// frameDelay and cursorY are narrowed to a byte before widening, with the same
					// -128 to 127 limit.
					frameDelay = misc[11] == -1 ? 45 : (short) (byte) misc[11];
					cursorY = misc[12] == -1 ? 45 : (short) (byte) misc[12];
					phase = misc[13] == -1 ? 1 : (byte) misc[13];
					difficulty = misc[14] == -1 ? 1 : (byte) misc[14];
					byte slot = 0;

					for (int src = 15; src < 15 + this.keyCodes.length; ++src) {
						// An unset key slot falls back to 'a' (97), the same as the initial
						// keyCodes.
						this.keyCodes[slot++] = misc[src] == -1 ? 97 : (char) misc[src];
					}

					slot = 0;

					for (int src = 15 + this.keyCodes.length; src < 15 + this.keyCodes.length
							+ counters.length; ++src) {
						counters[slot++] = misc[src] == -1 ? 0 : (byte) misc[src];
					}

					slot = 0;

					// Only the first 16 of the 17 bestStars entries are restored. The last one
					// keeps its current value.
					for (int src = 15 + this.keyCodes.length + counters.length; src < 15
							+ this.keyCodes.length + counters.length + 16; ++src) {
						bestStars[slot++] = misc[src] == -1 ? 0 : (byte) misc[src];
					}
				} else {
					playerSide = 1;
					mode = 1;
					soundEnabled = true;
					soundEnabled2 = true;
					hintsEnabled = true;
					languageIndex = 0;
					crateTargetA = -1;
					crateTargetB = -1;
					crateTargetC = -1;
					score = 0;
					frameDelay = 45;
					cursorY = 45;
					phase = 1;
					difficulty = 1;

					for (int src = 14; src < 14 + this.keyCodes.length; ++src) {
						this.keyCodes[bonusTimer2++] = misc[src] == -1 ? 97 : (char) misc[src];
					}

					this.keyCodes = new char[] { 97, 97, 97, 97, 97, 97, 97 };

					for (int i = 0; i < counters.length; ++i) {
						counters[i] = 0;
					}

					for (int i = 0; i < bestStars.length; ++i) {
						bestStars[i] = 0;
					}
				}
			} catch (Exception e) {
				soundEnabled = true;
				soundEnabled2 = true;
				hintsEnabled = true;
				crateTargetA = -1;
				crateTargetB = -1;
				crateTargetC = -1;
				languageIndex = 0;
				frameDelay = 45;
				cursorY = 45;
			}
		} catch (Exception e) {
			// a missing resource leaves the remaining images unset
		}

	}

	// Collects the cells around the cursor that match one of the five offset patterns,
	// then shuffles them; returns the pattern used.
	private int computeReachable(boolean useGivenPattern, int givenPattern) {
		savedOffsetX = cameraX;
		savedOffsetY = cameraY;
		reachableCells = new ByteList(10);
		// The pattern picks one of the five tables in the switch. Any other value adds no cells
		// but is still returned.
		int pattern = useGivenPattern ? givenPattern : this.nextRandom(5);
		boolean pastCenter = false;
		int width = 0;

		// The scan walks a diamond: widths 0,1,2,1,0 over rows cursorRow-2 to cursorRow+2, 13
		// cells in all. Every offset in the five tables has |dx|+|dy| <= 2, so each one falls
		// inside it.
		for (byte row = (byte) (cursorRow - 2); row <= (byte) (cursorRow + 2); row++) {
			for (byte col = (byte) (cursorCol - width); col <= (byte) (cursorCol + width); col++) {
				if (col < mapWidth2 && col >= 0 && row < mapHeight2 && row >= 0) {
					byte offset = 0;

					switch (pattern) {
						case 0:
							while (offset < hexOffsetsA.length) {
								if (cursorCol + hexOffsetsA[offset][0] == col
										&& cursorRow + hexOffsetsA[offset][1] == row
										&& cursorCol + hexOffsetsA[offset][0] < mapWidth2
										&& cursorRow
												+ hexOffsetsA[offset][1] < mapHeight2) {
									// reachableCells holds flat (col, row) pairs, always added two
									// at a time.
									reachableCells.add(col);
									reachableCells.add(row);
								}

								++offset;
							}
							break;
						case 1:
							while (offset < hexOffsetsB.length) {
								if (cursorCol + hexOffsetsB[offset][0] == col
										&& cursorRow + hexOffsetsB[offset][1] == row
										&& cursorCol + hexOffsetsB[offset][0] < mapWidth2
										&& cursorRow
												+ hexOffsetsB[offset][1] < mapHeight2) {
									reachableCells.add(col);
									reachableCells.add(row);
								}

								++offset;
							}
							break;
						case 2:
							while (offset < boxDirs.length) {
								if (cursorCol + boxDirs[offset][0] == col
										&& cursorRow + boxDirs[offset][1] == row
										&& cursorCol + boxDirs[offset][0] < mapWidth2
										&& cursorRow + boxDirs[offset][1] < mapHeight2) {
									reachableCells.add(col);
									reachableCells.add(row);
								}

								++offset;
							}
							break;
						case 3:
							while (offset < hexOffsetsD.length) {
								if (cursorCol + hexOffsetsD[offset][0] == col
										&& cursorRow + hexOffsetsD[offset][1] == row
										&& cursorCol + hexOffsetsD[offset][0] < mapWidth2
										&& cursorRow
												+ hexOffsetsD[offset][1] < mapHeight2) {
									reachableCells.add(col);
									reachableCells.add(row);
								}

								++offset;
							}
							break;
						case 4:
							while (offset < goalDirs.length) {
								if (cursorCol + goalDirs[offset][0] == col
										&& cursorRow + goalDirs[offset][1] == row
										&& cursorCol + goalDirs[offset][0] < mapWidth2
										&& cursorRow + goalDirs[offset][1] < mapHeight2) {
									reachableCells.add(col);
									reachableCells.add(row);
								}

								++offset;
							}
							break;
						default:
							break;
					}

					// The width starts shrinking only once a cell of the cursor row lies inside
					// the map.
					if (row == cursorRow) {
						pastCenter = true;
					}
				}
			}

			if (!pastCenter) {
				++width;
			} else {
				--width;
			}
		}

		this.shufflePathPairs();
		return pattern;
	}

	/**
	 * Each entry is a (dx, dy) offset from the cursor, used by computeReachable.
	 */
	private static byte[][] hexOffsetsA = new byte[][] { { 0, -2 }, { 1, -1 }, { -2, 0 }, { 0, 0 }, { 1, 1 },
			{ 0, 2 } };
	private static byte[][] hexOffsetsB = new byte[][] { { 0, -2 }, { -1, -1 }, { 0, 0 }, { -1, 1 }, { 0, 2 },
			{ -2, 0 } };
	private static byte[][] boxDirs = new byte[][] { { -1, -1 }, { 0, -1 }, { -2, 0 }, { 0, 0 }, { 1, 1 }, { 0, 2 } };
	private static byte[][] hexOffsetsD = new byte[][] { { 0, -2 }, { 1, -1 }, { -1, 0 }, { 2, 0 }, { 0, 1 },
			{ 0, 2 } };
	private static byte[][] goalDirs = new byte[][] { { 0, -1 }, { -2, 0 }, { 2, 0 }, { 1, 0 }, { -1, 1 }, { 1, 1 } };

	/**
	 * The list is treated as (x, y) pairs, and both halves of a pair are swapped together so pairs
	 * stay intact. On an empty list nextRandom is never called.
	 */
	private void shufflePathPairs() {
		byte[] xs = new byte[reachableCells.size / 2];
		byte[] ys = new byte[reachableCells.size / 2];
		int pair = 0;

		// The loop stops before the last index so get(i + 1) stays in range. A trailing odd byte
		// would be dropped.
		for (int i = 0; i < reachableCells.size - 1; ++i) {
			if (i % 2 == 0) {
				xs[pair] = reachableCells.get(i);
				ys[pair] = reachableCells.get(i + 1);
				++pair;
			}
		}

		for (int pass = 0; pass < 10; ++pass) {
			for (int i = 0; i < xs.length; ++i) {
				byte x = xs[i];
				byte y = ys[i];
				int other = this.nextRandom(xs.length);
				xs[i] = xs[other];
				ys[i] = ys[other];
				xs[other] = x;
				ys[other] = y;
			}
		}

		reachableCells.clear();

		for (int i = 0; i < xs.length; ++i) {
			reachableCells.add(xs[i]);
			reachableCells.add(ys[i]);
		}

	}

	/**
	 * Types 1 to 16 use the infantry rule, 17 to 29 the land rule, and 30 to 36 need only a free
	 * cell. Other types are refused.
	 */
	private boolean canUnitEnter(byte unitIndex, byte x, byte y) {
		byte unitType = getUnit(unitIndex).type;
		if (inRange((int) unitType, 1, 16)) {
			return isTileFreeForInfantry(x, y);
		} else if (inRange((int) unitType, 17, 29)) {
			return isLandTileFree(x, y);
		} else {
			return inRange((int) unitType, 30, 36)
					? isTileFree(x, y)
					: false;
		}
	}

	/**
	 * This matches canUnitEnter except that type 29 is rejected here. Types outside 1 to 36 can
	 * never enter.
	 */
	private boolean canEnterForType(byte unitType, byte x, byte y) {
		if (inRange((int) unitType, 1, 16)) {
			return isTileFreeForInfantry(x, y);
		} else if (inRange((int) unitType, 17, 28)) {
			return isLandTileFree(x, y);
		} else {
			return inRange((int) unitType, 30, 36)
					? isTileFree(x, y)
					: false;
		}
	}

	private static void resetPathState() {
		pathCounter = 0;
		animLoops = 0;
		difficultyLevel = 0;
	}

	/**
	 * This needs some tileTypes cell equal to 1. Otherwise both finders return -1 and the index
	 * throws.
	 */
	private boolean isCursorFree() {
		if (cellTypes[findMarkedRow()][findMarkedColumn()] == 127) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Only -1 is checked among negatives. Any other negative or out-of-range index throws and is
	 * caught, so every off-map cell gives false.
	 */
	private boolean isLandTileFree(byte x, byte y) {
		try {
			if (x < mapWidth2 && x != -1 && y < mapHeight2 && y != -1 && cellTypes[x][y] == 127) {
				if (inRange((int) tileTypes[x][y], 42, 47)) {
					return false;
				}

				if (tileTypes[x][y] == 53) {
					return false;
				}

				return true;
			}

			return false;
		} catch (Exception e) {
			return false;
		}
	}

	private boolean isTileFreeForInfantry(byte x, byte y) {
		try {
			if (x < mapWidth2 && x != -1 && y < mapHeight2 && y != -1 && cellTypes[x][y] == 127) {
				if (inRange((int) tileTypes[x][y], 53, 63)) {
					return false;
				}

				if (inRange((int) tileTypes[x][y], 42, 47)) {
					return false;
				}

				return true;
			}

			return false;
		} catch (Exception e) {
			return false;
		}
	}

	private static boolean isTileFree(byte x, byte y) {
		try {
			if (x < mapWidth2 && x != -1 && y < mapHeight2 && y != -1 && cellTypes[x][y] == 127) {
				return true;
			}

			return false;
		} catch (Exception e) {
			return false;
		}
	}

	private static boolean inRange(int value, int min, int max) {
		return value >= min && value <= max;
	}

	/**
	 * The x bounds may come in either order, but y1 must not exceed y2. For example, px=3 with
	 * x1=5 and x2=1 is inside.
	 */
	private static boolean inRectangle(byte px, byte py, byte x1, byte y1, byte x2, byte y2) {
		return px >= x1 && px <= x2 && py >= y1 && py <= y2 ? true
				: (px <= x1 && px >= x2 && py >= y1 && py <= y2 ? true : false);
	}

	private static boolean hasMarkedCell() {
		for (int x = 0; x < mapWidth2; ++x) {
			for (int y = 0; y < mapHeight2; ++y) {
				if (tileTypes[x][y] == 1) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * The x loop is outer, and findMarkedColumn scans in the same order. So the two return the x
	 * and y of the same first match: lowest x, then lowest y.
	 */
	private static byte findMarkedRow() {
		for (int x = 0; x < mapWidth2; ++x) {
			for (int y = 0; y < mapHeight2; ++y) {
				if (tileTypes[x][y] == 1) {
					return (byte) x;
				}
			}
		}

		return -1;
	}

	private static byte findMarkedColumn() {
		for (int x = 0; x < mapWidth2; ++x) {
			for (int y = 0; y < mapHeight2; ++y) {
				if (tileTypes[x][y] == 1) {
					return (byte) y;
				}
			}
		}

		return -1;
	}

	/**
	 * Only the first unit that is neither dead nor spent is queued, as four bytes ending in its
	 * id. Nothing is queued if every unit is done.
	 */
	private void queueFirstIdleUnit() {
		for (int i = 0; i < units.length; ++i) {
			if (units[i] != null && !units[i].dead && !units[i].spent) {
				commandQueue.add((byte) 14);
				commandQueue.add((byte) 1);
				commandQueue.add((byte) 19);
				commandQueue.add(units[i].id);
				return;
			}
		}

	}

	/**
	 * This gives (a mod perRow) * 32, the pixel x of frame a in the sheet. A 256-wide sheet has 8
	 * frames per row, and a=11 gives 3*32 = 96. The sheet must be at least 32 wide, or the
	 * division fails.
	 */
	private int pixelsToNextTile(int a) {
		byte perRow = (byte) (tileSheetImage.getWidth() / 32);
		if (a % (tileSheetImage.getWidth() / 32) != 0) {
			int nextRow = a / perRow + 1;
			return (perRow - (nextRow * perRow - a)) * 32;
		} else {
			return 0;
		}
	}

	/**
	 * This gives the pixel y of frame a's row. With 8 frames per row, a=11 gives 32.
	 */
	private int snapToTile(int a) {
		int tiles = a / (tileSheetImage.getWidth() / 32);
		a = tiles * 32;
		return a;
	}

	/**
	 * Each unlock whose threshold is at most computeChecksum() is flagged once in counters, and
	 * its text is appended. bonusTimer2 ends as the number added this call, and later array
	 * entries stay null.
	 */
	private void refillCommandLabels() {
		if (gameMode == -2 || gameMode == 1) {
			this.updateColumnStats();
			bonusTimer2 = 0;
			commandLabels = new String[Unit.unlockScores.length];

			for (int i = 0; i < Unit.unlockScores.length; ++i) {
				// counters has 8 entries, so Unit.unlockScores must not be longer.
				if (Unit.unlockScores[i] <= computeChecksum() && counters[i] != 1) {
					counters[i] = 1;
					switch (i) {
						case 0:
							commandLabels[bonusTimer2] = super.texts[195];
							break;
						case 1:
							commandLabels[bonusTimer2] = super.texts[194];
							break;
						case 2:
							commandLabels[bonusTimer2] = super.texts[196];
							break;
						case 3:
							commandLabels[bonusTimer2] = super.texts[197];
							break;
						case 4:
							commandLabels[bonusTimer2] = super.texts[199];
							break;
						case 5:
							commandLabels[bonusTimer2] = super.texts[198];
							break;
						case 6:
							commandLabels[bonusTimer2] = super.texts[200];
							break;
						case 7:
							commandLabels[bonusTimer2] = super.texts[201];
					}

					++bonusTimer2;
				}
			}
		}

	}

	private byte countActiveUnits() {
		byte count = 0;

		for (byte i = 0; i < units.length; ++i) {
			if (units[i] != null && units[i].type != 16 && !units[i].spent) {
				++count;
			}
		}

		return count;
	}

	private byte countInactiveUnits() {
		byte count = 0;

		for (byte i = 0; i < units.length; ++i) {
			// Types 16 and 17 are left out of this count, while countActiveUnits leaves out only
			// 16.
			if (units[i] != null && units[i].type != 16 && units[i].type != 17 && units[i].spent) {
				++count;
			}
		}

		return count;
	}

	// Scans a diamond of the unit's range around it for the given target id.
	private boolean hasTargetInRange(byte unitIndex, byte targetId) {
		byte unitX = getUnit(unitIndex).x;
		byte unitY = getUnit(unitIndex).y;
		int pastCenter = 0;
		byte range = getUnit(unitIndex).range;
		int width = 0;

		for (byte row = (byte) (unitY - range); row <= (byte) (unitY + range); row++) {
			for (byte col = (byte) (unitX - width); col <= (byte) (unitX + width); col++) {
				if (col < mapWidth2 && col >= 0 && row < mapHeight2 && row >= 0) {
					if (row == unitY) {
						pastCenter = 1;
					}

					if (hasPiece(unitIds[col][row]) && unitIds[col][row] == targetId) {
						return true;
					}
				}
			}

			if (pastCenter == 0) {
				++width;
			} else {
				--width;
			}
		}

		return false;
	}

	/**
	 * The search covers a radius-10 diamond and ranks by |dx|+|dy|. The start value of 500 exceeds
	 * any distance found there. The strict comparison keeps the first cell met on ties, scanning
	 * rows top down and columns left to right. Returns -1 if nothing matches.
	 */
	private byte findNearestEnemy(byte unitIndex) {
		byte unitX = getUnit(unitIndex).x;
		byte unitY = getUnit(unitIndex).y;
		int bestDistance = 500;
		int pastCenter = 0;
		int width = 0;
		byte nearest = -1;

		for (int row = unitY - 10; row <= unitY + 10; ++row) {
			for (int col = unitX - width; col <= unitX + width; ++col) {
				if (col < mapWidth2 && col >= 0 && row < mapHeight2 && row >= 0) {
					if (row == unitY) {
						pastCenter = 1;
					}

					if (hasPiece(unitIds[col][row]) && !getUnit(unitIds[col][row]).spent) {
						int dx = Math.abs(unitX - col);
						int dy = Math.abs(unitY - row);
						if (bestDistance > dx + dy) {
							bestDistance = dx + dy;
							nearest = unitIds[col][row];
						}
					}
				}
			}

			if (pastCenter == 0) {
				++width;
			} else {
				--width;
			}
		}

		return nearest;
	}

}
