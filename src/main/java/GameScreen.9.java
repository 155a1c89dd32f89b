import java.util.Random;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
   /**
    * These fields are static, so every GameScreen instance shares them even though the methods
    * reach them through this.
    */
   private static byte[][] mapCells = (byte[][]) null;
   private static short[] mapTable = null;
   private static byte tileWidth = 0;
   private static byte tileHeight = 0;
   private static byte gamePhase = 0;
   private static byte maxPlayers = 1;
   private static byte cursorFrame = 1;
   private static int tileCount = 0;
   private static byte selectOption = 0;
   /**
    * Both limits start at 45. handleCampaignMenu treats 0 as unset and puts 45 back.
    */
   private static short firstLimit = 45;
   private static short secondLimit = 45;
   /**
    * Snapshot of the limits taken when a campaign starts. handleQuitConfirm copies it back into
    * firstLimit and secondLimit.
    */
   private static short savedFirstLimit = 0;
   private static short savedSecondLimit = 0;
   private static byte currentPlayer = 0;
   private boolean levelFlag = false;
   private Unit[] units = null;
   private static byte pad3 = 0;
   private static int langCode = 0;
   private static boolean soundOn = true;
   private static byte selectionX = 0;
   private static byte selectionY = 0;
   private static byte selectionState = 0;
   private static int frameTick = 0;
   private static byte curTileIndex = 0;
   private static byte nextTileIndex = 0;
   private static byte prevTileIndex = 0;
   private static int viewX = 0;
   private static int viewY = 0;
   private static int targetX = 0;
   private static int targetY = 0;
   private static int cursorX = 0;
   private static int cursorY = 0;
   private static int tabCursor = 0;
   private static int animTimer = 0;
   private static byte actionType = 0;
   private static int offsetX = 0;
   private static int pad2 = 0;
   private static int offsetY = 0;
   private static boolean targetState = true;
   private static byte gameModeIdx = 1;
   private static short counterVal = 0;
   private static short spriteX = 0;
   private static boolean turn = true;
   private static byte difficulty = 0;
   private static byte mapSizeClass = 0;
   private static int scoreLimit = 500000;
   private static boolean fileExists = true;
   private static String menuText = null;
   private static byte mapScrollX = 0;
   private static int highlightTimer = 0;
   private static int highlightLimit = 0;
   private static SoundPlayer soundPlayer = null;
   private Image menuImg = null;
   public static int tabIndex = 0;
   private static boolean dialogDeclined = false;
   private static int moneyNeeded = 0;
   private static int resultCount = 0;
   private static int resultScore = 0;
   private static int resultBonus = 0;
   private static int resultTotal = 0;

    private void handleOptionsMenu() {
        this.handleActionMenu();
        if (this.keyStates[2] > this.keyThreshold) {
            --this.menuCursor;
            // The cursor runs from 1 to maxPlayers and wraps at both ends. 0 is never kept.
            if (this.menuCursor <= 0) {
                this.menuCursor = (byte)this.maxPlayers;
            }
        }

        if (this.keyStates[3] > this.keyThreshold) {
            ++this.menuCursor;
            if (this.menuCursor > this.maxPlayers) {
                this.menuCursor = 1;
            }
        } 

        if (this.keyStates[5] > this.keyThreshold) {
            // gameModeIdx -2 marks a game entered from this menu, and the chosen cursor becomes
            // the phase passed to advanceStage.
            this.gameModeIdx = -2;
            this.gamePhase = (byte)this.menuCursor;
            this.tabIndex = 0;
            this.advanceStage(this.gamePhase, (byte)0);
        }

        if (this.keyStates[6] > this.keyThreshold) {
            this.currentScreen = this.stateTargets[17];
        }

    }

    private void handleWaitState() {
        if (this.keyStates[0] > this.keyThreshold) {
            if (this.mapScrollX > 0) {
                --this.mapScrollX;
            }
        } 

        if (this.keyStates[1] > this.keyThreshold && this.highlightTimer < 0) {
            // Scrolling forward is allowed only while highlightTimer is negative, and scrolling
            // back stops at 0, so mapScrollX never goes below zero.
            ++this.mapScrollX;
        } 

        if (this.keyStates[6] > this.keyThreshold) {
            this.currentScreen = this.stateTargets[14];
        } 
    }

    private void handleDelayState() {
        if (this.keyStates[0] > this.keyThreshold && this.mapScrollX > 0) {
            --this.mapScrollX;
        }

        if (this.keyStates[1] > this.keyThreshold && this.highlightTimer < 0) {
            ++this.mapScrollX;
        }

        if (this.keyStates[6] > this.keyThreshold) {
            this.currentScreen = (byte)8;
        }
    }

    private void handleResetState() {
        if (this.keyStates[0] > this.keyThreshold && this.mapScrollX > 0) {
            --this.mapScrollX;
        }

        if (this.keyStates[1] > this.keyThreshold && this.highlightTimer < 0) {
            ++this.mapScrollX;
        }

        if (this.keyStates[6] > this.keyThreshold) {
            // The scroll position is reset on leaving so the next text screen starts at the top.
            this.mapScrollX = 0;
            this.currentScreen = this.stateTargets[69];
        }
    }

    private void handleStartState() {
        if (this.keyStates[0] > this.keyThreshold && this.mapScrollX > 0) {
            --this.mapScrollX;
        }

        if (this.keyStates[1] > this.keyThreshold && this.highlightTimer < 0) {
            ++this.mapScrollX;
        }

        // Key 4 only starts play while curTileIndex is 7. Otherwise the press is ignored.
        if (this.keyStates[4] > this.keyThreshold && this.curTileIndex == 7) {
            this.currentScreen = (byte)2;
            if (this.soundOn && this.soundPlayer != null) {
                this.soundPlayer.play();
            }
        }

    }

    private void handleFinishState() {
        if (this.keyStates[0] > this.keyThreshold && this.mapScrollX > 0) {
            --this.mapScrollX;
        }

        if (this.keyStates[1] > this.keyThreshold && this.highlightTimer < 0) {
            ++this.mapScrollX;
        }

        if (this.keyStates[6] > this.keyThreshold) {
            this.mapScrollX = 0;
            this.currentScreen = this.stateTargets[35];
        }

    }

    private void handleSelectMode() {
        this.handleActionMenu();
        if (this.keyStates[4] > this.keyThreshold || this.keyStates[5] > this.keyThreshold) {
            switch (this.stateKinds[this.currentScreen]) {
                case 0:
                    this.tileCount = 0;
                    // Each forward jump first stores the current screen in stateTargets at the
                    // index of the target, so the back key on the target returns here. Setting the
                    // target without this entry would leave back pointing at a stale screen.
                    this.stateTargets[20] = this.currentScreen;
                    this.currentScreen = (byte)20;
                    break;
                case 1:
                    this.mapScrollX = 0;
                    this.gameModeIdx = (byte)1;
                    this.tileCount = 0;
                    // cursorFrame becomes the stage number, and tileCount is cleared before the
                    // stage is built.
                    this.gamePhase = (byte)this.cursorFrame;
                    this.advanceStage(this.gamePhase, (byte)0);
            }
        }

        if (this.keyStates[6] > this.keyThreshold) {
            this.currentScreen = this.stateTargets[19];
        }

    }

    private void handleLevelSelect() {
        if (this.keyStates[2] > this.keyThreshold) {
            --this.menuCursor;
            if (this.menuCursor < 0) {
                this.menuCursor = 9;
            }
        }

        if (this.keyStates[3] > this.keyThreshold) {
            ++this.menuCursor;
            if (this.menuCursor > 9) {
                this.menuCursor = 0;
            }
        }

        if (this.keyStates[6] > this.keyThreshold) {
            this.currentScreen = this.stateTargets[34];
        }

        if (this.keyStates[5] > this.keyThreshold) {
            if (this.isCursorFree()) {
                byte itemIndex = 0;
                switch (this.menuCursor) {
                    case 0:
                        itemIndex = 1;
                        break;
                    case 1:
                        itemIndex = 3;
                        break;
                    case 2:
                        itemIndex = 5;
                        break;
                    case 3:
                        itemIndex = 7;
                        break;
                    case 4:
                        itemIndex = 10;
                        break;
                    case 5:
                        itemIndex = 18;
                        break;
                    case 6:
                        itemIndex = 21;
                        break;
                    case 7:
                        itemIndex = 24;
                        break;
                    case 8:
                        itemIndex = 27;
                        break;
                    case 9:
                        itemIndex = 30;
                        break;
                    default:
                        itemIndex = 0;
                }

                BaseCanvas canvas;
                short nextScreen;
                // menuCursor 0..9 selects costTable rows 1, 3, 5, 7, 10, 18, 21, 24, 27 and 30, so
                // rows in between are never offered here. Column 0 of the row is the price charged
                // against tileCount. For example, cursor 4 picks row 10; if that row costs 30 and
                // tileCount is 50, tileCount drops to 20.
                if (this.tileCount >= Unit.costTable[itemIndex][0]) {
                    this.tabCursor = 0;
                    this.tileCount -= Unit.costTable[itemIndex][0];
                    this.pad2 = -32;
                    // From here on menuCursor holds the costTable row, not the 0..9 list position,
                    // so screen 36 reads the chosen row from it.
                    this.menuCursor = (byte)itemIndex;
                    this.fileExists = false;
                    this.targetState = true;
                    canvas = this;
                    nextScreen = 36;
                } else {
                    // Too few tiles: a message screen (35) opens, and its back key returns to this
                    // screen.
                    this.menuText = this.texts[136];
                    this.stateTargets[35] = this.currentScreen;
                    canvas = this;
                    nextScreen = 35;
                }

                canvas.currentScreen = nextScreen;
            } else {
                // isCursorFree() is checked before the price. When it fails, no tiles are taken
                // and a different message is shown.
                this.menuText = this.texts[133];
                this.stateTargets[35] = this.currentScreen;
                this.currentScreen = 35;
            }
        }

    }

    private void handleShopPurchase() {
        this.handleActionMenu();
        BaseCanvas canvas;
        int nextScreen;
        if (this.keyStates[4] > this.keyThreshold || this.keyStates[5] > this.keyThreshold) {
            switch (this.stateKinds[this.currentScreen]) {
                case 0:
                    // The value from computeChecksum() is compared against each price, but nothing
                    // is deducted here. Buying only opens the next screen.
                    if (computeChecksum() >= Unit.costs[5]) {
                        this.menuCursor = 0;
                        this.stateTargets[53] = this.currentScreen;
                        canvas = this;
                        nextScreen = 53;
                    } else {
                        // moneyNeeded carries the missing price to screen 50, and stateTargets[50]
                        // brings the back key here again.
                        this.moneyNeeded = Unit.costs[5];
                        this.stateTargets[50] = this.currentScreen;
                        canvas = this;
                        nextScreen = 50;
                    }
                    break;
                case 1:
                    if (computeChecksum() >= Unit.costs[4]) {
                        this.menuCursor = 0;
                        this.stateTargets[56] = this.currentScreen;
                        canvas = this;
                        nextScreen = 56;
                    } else {
                        this.moneyNeeded = Unit.costs[4];
                        this.stateTargets[50] = this.currentScreen;
                        canvas = this;
                        nextScreen = 50;
                    }
                    break;
                case 2:
                    if (computeChecksum() >= Unit.costs[6]) {
                        // Screen 54 reuses moneyNeeded as a page index from 0 to 4 (see
                        // handleInfoPages), so it must start at 0 rather than at a price.
                        this.moneyNeeded = 0;
                        this.mapScrollX = 0;
                        this.stateTargets[54] = this.currentScreen;
                        canvas = this;
                        nextScreen = 54;
                    } else {
                        this.moneyNeeded = Unit.costs[6];
                        this.stateTargets[50] = this.currentScreen;
                        canvas = this;
                        nextScreen = 50;
                    }
                    break;
                case 3:
                    if (computeChecksum() >= Unit.costs[7]) {
                        this.stateTargets[55] = this.currentScreen;
                        canvas = this;
                        nextScreen = 55;
                    } else {
                        this.moneyNeeded = Unit.costs[7];
                        this.stateTargets[50] = this.currentScreen;
                        canvas = this;
                        nextScreen = 50;
                    }
                    break;
                default:
                    // unknown entry: stay on the current screen
                    canvas = this;
                    nextScreen = this.currentScreen;
            }

            canvas.currentScreen = nextScreen;
        }

        if (this.keyStates[6] > this.keyThreshold) {
            this.currentScreen = this.stateTargets[18];
        }

    }

    private void handleExitState() {
        if (this.keyStates[5] > this.keyThreshold) {
            if (this.soundPlayer != null) {
                // The sound player may be null, so it is checked before stopping.
                this.soundPlayer.stop();
            }

            this.currentScreen = (byte)8;
        }

    }

    private void handleTimeoutState() {
        if (this.keyStates[10] > this.keyThreshold) {
            this.currentScreen = this.stateTargets[24];
        }

    }

    private void handleCounterState() {
        if (this.keyStates[2] > this.keyThreshold) {
            --this.menuCursor;
            // The cursor runs from 1 to 16 and wraps. 0 is never kept.
            if (this.menuCursor <= 0) {
                this.menuCursor = 16;
            }
        }

        if (this.keyStates[3] > this.keyThreshold) {
            ++this.menuCursor;
            if (this.menuCursor > 16) {
                this.menuCursor = 1;
            }
        }

        if (this.keyStates[6] > this.keyThreshold) {
            this.currentScreen = this.stateTargets[15];
        }

    }

    private void handleTextLevelSelect() {
        if (this.keyStates[2] > this.keyThreshold) {
            --this.menuCursor;
            if (this.menuCursor < 0) {
                // The cursor wraps over every row of levelTable, and that same index becomes
                // langCode.
                this.menuCursor = Unit.levelTable.length - 1;
            }
        }

        if (this.keyStates[3] > this.keyThreshold) {
            ++this.menuCursor;
            if (this.menuCursor >= Unit.levelTable.length) {
                this.menuCursor = 0;
            }
        }

        if (this.keyStates[5] > this.keyThreshold) {
            this.langCode = this.menuCursor;
            // Column 1 of the chosen row names the text file, so a row {x, "en"} loads
            // "/text_en.txt". The texts are replaced before saveState so the saved choice and the
            // shown language agree.
            this.texts = JTF.loadText("/text_" + Unit.levelTable[this.langCode][1] + ".txt");
            this.saveState();
        }

        if (this.keyStates[6] > this.keyThreshold) {
            this.currentScreen = this.stateTargets[57];
        }

    }

    private void handlePauseState() {
        this.handleActionMenu();
        if (this.keyStates[6] > this.keyThreshold) {
            this.currentScreen = this.stateTargets[50];
        }

    }

    private void handleMainMenu() {
        this.handleActionMenu();
        if (this.keyStates[4] > this.keyThreshold || this.keyStates[5] > this.keyThreshold) {
            switch (this.stateKinds[this.currentScreen]) {
                case 0:
                    this.mapScrollX = 0;
                    this.stateTargets[14] = this.currentScreen;
                    this.currentScreen = (byte)14;
                    break;
                case 1:
                    this.mapScrollX = 0;
                    this.stateTargets[12] = this.currentScreen;
                    this.currentScreen = (byte)12;
                    break;
                case 2:
                    this.menuCursor = 1;
                    this.stateTargets[15] = this.currentScreen;
                    this.currentScreen = (byte)15;
            }
        }

        if (this.keyStates[6] > this.keyThreshold) {
            this.currentScreen = this.stateTargets[11];
        }

    }

    private void handleDifficultyMenu() {
        this.handleActionMenu();
        if (this.keyStates[2] > this.keyThreshold) {
            --this.menuCursor;
            if (this.menuCursor < 0) {
                this.menuCursor = 2;
            }
        }

        if (this.keyStates[3] > this.keyThreshold) {
            ++this.menuCursor;
            if (this.menuCursor > 2) {
                this.menuCursor = 0;
            }
        }

        if (this.keyStates[4] > this.keyThreshold || this.keyStates[5] > this.keyThreshold) {
            switch(this.menuCursor) {
                case 0:
                    // Java binds && tighter than ||, so this is three alternatives. Modes up to 1
                    // test tileCount against column 0. Higher modes test column 1 against
                    // counterVal when turn is true and against spriteX when it is false.
                    if (this.gameModeIdx <= 1 && Unit.thresholds[0][0] <= this.tileCount || this.turn && this.gameModeIdx > 1 && Unit.thresholds[0][1] <= this.counterVal || !this.turn && this.gameModeIdx > 1 && Unit.thresholds[0][1] <= this.spriteX) {
                        this.currentScreen = 60;
                    } else {
                        this.menuText = this.texts[136];
                        this.stateTargets[35] = this.currentScreen;
                        this.currentScreen = 35;
                    }
                    break;
                case 1:
                    if (this.gameModeIdx <= 1 && Unit.thresholds[1][0] <= this.tileCount || this.turn && this.gameModeIdx > 1 && Unit.thresholds[1][1] <= this.counterVal || !this.turn && this.gameModeIdx > 1 && Unit.thresholds[1][1] <= this.spriteX) {
                        // In modes above 2 the side comes from currentPlayer. In modes 2 and below
                        // it comes from turn.
                        if (this.gameModeIdx > 1 && this.gameModeIdx != 2) {
                            this.selectOption = this.currentPlayer == 0 ? (byte)0 : 1;
                        } else {
                            this.selectOption = this.turn ? (byte)0 : 1;
                        }

                        this.currentScreen = 61;
                    } else {
                        this.menuText = this.texts[136];
                        this.stateTargets[35] = this.currentScreen;
                        this.currentScreen = 35;
                    }
                    break;
                case 2:
                    if (this.gameModeIdx <= 1 && Unit.thresholds[2][0] <= this.tileCount || this.turn && this.gameModeIdx > 1 && Unit.thresholds[2][1] <= this.counterVal || !this.turn && this.gameModeIdx > 1 && Unit.thresholds[2][1] <= this.spriteX) {
                        if (this.gameModeIdx > 1 && this.gameModeIdx != 2) {
                            this.selectOption = this.currentPlayer == 0 ? (byte)0 : 1;
                        } else {
                            this.selectOption = this.turn ? (byte)0 : 1;
                        }

                        this.currentScreen = 62;
                    } else {
                        this.menuText = this.texts[136];
                        this.stateTargets[35] = this.currentScreen;
                        this.currentScreen = 35;
                    }
                    break;
                case 3:
                    this.currentScreen = (byte)25;
            }

            // pad3 is cleared after every confirm press, whether or not the choice was affordable.
            this.pad3 = 0;
        }

        if (this.keyStates[6] > this.keyThreshold) {
            this.currentScreen = this.stateTargets[29];
        }

    }

    private void handleSubmenuNavigation() {
        this.handleActionMenu();
        if (this.keyStates[4] > this.keyThreshold || this.keyStates[5] > this.keyThreshold) {
            switch(this.stateKinds[this.currentScreen]) {
                case 0:
                    // turn is forced to true before either submenu opens, and screen 49 also
                    // starts with subCursor at 0.
                    this.turn = true;
                    this.subCursor = 0;
                    this.stateTargets[49] = this.currentScreen;
                    this.currentScreen = (byte)49;
                    break;
                case 1:
                    this.turn = true;
                    this.stateTargets[48] = this.currentScreen;
                    this.currentScreen = (byte)48;
            }
        }

        if (this.keyStates[6] > this.keyThreshold) {
            this.currentScreen = this.stateTargets[21];
        }
    }

    private void handleLevelSelectNav() {
        BaseCanvas canvas;
        int[] targets;
        int index;
        // Screen 53 browses unitCatalog and any other screen browses buildingCatalog. Back returns
        // through the entry stored under the matching screen number.
        if (this.currentScreen == 53) {
            if (this.keyStates[2] > this.keyThreshold) {
                --this.menuCursor;
                if (this.menuCursor < 0) {
                    this.menuCursor = Unit.unitCatalog.length - 1;
                }
            }

            if (this.keyStates[3] > this.keyThreshold) {
                ++this.menuCursor;
                if (this.menuCursor > Unit.unitCatalog.length - 1) {
                    this.menuCursor = 0;
                }
            }

            if (this.keyStates[6] <= this.keyThreshold) {
                return;
            }

            canvas = this;
            targets = this.stateTargets;
            index = 53;
        } else {
            if (this.keyStates[2] > this.keyThreshold) {
                --this.menuCursor;
                if (this.menuCursor < 0) {
                    this.menuCursor = Unit.buildingCatalog.length - 1;
                }
            }

            if (this.keyStates[3] > this.keyThreshold) {
                ++this.menuCursor;
                if (this.menuCursor > Unit.buildingCatalog.length - 1) {
                    this.menuCursor = 0;
                }
            }

            if (this.keyStates[6] <= this.keyThreshold) {
                return;
            }

            canvas = this;
            targets = this.stateTargets;
            index = 56;
        }

        canvas.currentScreen = targets[index];
    }

    private void handleInfoPages() {
        if (this.keyStates[0] > this.keyThreshold && this.mapScrollX > 0) {
            --this.mapScrollX;
        }

        if (this.keyStates[1] > this.keyThreshold && this.highlightTimer < 0) {
            ++this.mapScrollX;
        }

        if (this.keyStates[2] > this.keyThreshold) {
            this.mapScrollX = 0;
            // moneyNeeded serves as the page number here and wraps within 0..4. Turning a page
            // resets the scroll so each page opens at the top.
            --this.moneyNeeded;
            if (this.moneyNeeded < 0) {
                this.moneyNeeded = 4;
            }
        }

        if (this.keyStates[3] > this.keyThreshold) {
            this.mapScrollX = 0;
            ++this.moneyNeeded;
            if (this.moneyNeeded > 4) {
                this.moneyNeeded = 0;
            }
        }

        if (this.keyStates[6] > this.keyThreshold) {
            this.currentScreen = this.stateTargets[54];
        }

    }

    private void handleStatsScreen() {
        if (this.keyStates[6] > this.keyThreshold) {
            this.currentScreen = this.stateTargets[55];
        }

    }

    private void handleExtrasMenu() {
        this.handleActionMenu();
        if (this.keyStates[4] > this.keyThreshold || this.keyStates[5] > this.keyThreshold) {
            switch (this.stateKinds[this.currentScreen]) {
                case 0:
                    // Kinds 0 to 3 are priced by costs[0], costs[3], costs[2] and costs[1]
                    // respectively. Kind 4 opens screen 18 at no cost.
                    if (computeChecksum() >= Unit.costs[0]) {
                        this.stateTargets[51] = this.currentScreen;
                        this.currentScreen = 51;
                        break;
                    }
                    this.moneyNeeded = Unit.costs[0];
                    this.stateTargets[50] = this.currentScreen;
                    this.currentScreen = 50;
                    break;
                case 1:
                    if (computeChecksum() >= Unit.costs[3]) {
                        this.stateTargets[58] = this.currentScreen;
                        this.currentScreen = 58;
                        break;
                    }
                    this.moneyNeeded = Unit.costs[3];
                    this.stateTargets[50] = this.currentScreen;
                    this.currentScreen = 50;
                    break;
                case 2:
                    if (computeChecksum() >= Unit.costs[2]) {
                        // Screens 16 and 17 count their cursor from 1, so it must not start at 0.
                        this.menuCursor = 1;
                        this.stateTargets[16] = this.currentScreen;
                        this.currentScreen = 16;
                        break;
                    }
                    this.moneyNeeded = Unit.costs[2];
                    this.stateTargets[50] = this.currentScreen;
                    this.currentScreen = 50;
                    break;
                case 3:
                    if (computeChecksum() >= Unit.costs[1]) {
                        this.menuCursor = 1;
                        this.stateTargets[17] = this.currentScreen;
                        this.currentScreen = 17;
                        break;
                    }
                    this.moneyNeeded = Unit.costs[1];
                    this.stateTargets[50] = this.currentScreen;
                    this.currentScreen = 50;
                    break;
                case 4:
                    this.stateTargets[18] = this.currentScreen;
                    this.currentScreen = 18;
                    this.menuCursor = 0;
                    break;
                default:
                    break;
            }
        }

        if (this.keyStates[6] > this.keyThreshold) {
            this.currentScreen = this.stateTargets[13];
        }

    }

    private void handleQuitConfirm() {
        this.handleActionMenu();
        if (this.keyStates[4] > this.keyThreshold || this.keyStates[5] > this.keyThreshold) {
            switch (this.stateKinds[this.currentScreen]) {
                case 0:
                    if (this.soundPlayer != null) {
                        this.soundPlayer.stop();
                    }
                    this.currentScreen = 1;
                    // Sound is stopped and the level unloaded before leaving. The limits are then
                    // restored from the snapshot taken in handleCampaignStart, so changes made
                    // during play are dropped.
                    this.unloadLevel();
                    this.menuImg = null;
                    this.firstLimit = this.savedFirstLimit;
                    this.secondLimit = this.savedSecondLimit;
                    // State is written only in mode -4. Other modes quit without saving.
                    if (this.gameModeIdx == -4) {
                        this.saveState();
                    }
                    break;
                case 1:
                    // The return screen is stored under this screen's own number, both here and
                    // for the back key.
                    this.currentScreen = this.stateTargets[this.currentScreen];
                    break;
                default:
                    break;
            }
        }

        if (this.keyStates[6] > this.keyThreshold) {
            this.currentScreen = this.stateTargets[this.currentScreen];
        }

    }

    private void handleConfirmDialog() {
        this.handleActionMenu();
        if (this.keyStates[4] > this.keyThreshold || this.keyStates[5] > this.keyThreshold) {
            switch (this.stateKinds[this.currentScreen]) {
                case 0:
                    this.applyConfirmation();
                    break;
                case 1:
                    // Only an explicit "no" sets dialogDeclined. The back key leaves through the
                    // same target without setting it.
                    this.dialogDeclined = true;
                    this.currentScreen = this.stateTargets[27];
                    break;
                default:
                    break;
            }
        }

        if (this.keyStates[6] > this.keyThreshold) {
            this.currentScreen = this.stateTargets[27];
        }

    }

    private void handleNewGameSetup() {
        this.handleActionMenu();
        // the first row picks the map size, the second row the difficulty
        if (this.keyStates[2] > this.keyThreshold && this.stateKinds[this.currentScreen] == 0) {
            --this.menuCursor;
            if (this.menuCursor < 0) {
                this.menuCursor = 2;
            }
        }

        if (this.keyStates[3] > this.keyThreshold && this.stateKinds[this.currentScreen] == 0) {
            ++this.menuCursor;
            if (this.menuCursor > 2) {
                this.menuCursor = 0;
            }
        }

        if (this.keyStates[2] > this.keyThreshold && this.stateKinds[this.currentScreen] == 1) {
            --this.subCursor;
            if (this.subCursor < 0) {
                this.subCursor = 2;
            }
        }

        if (this.keyStates[3] > this.keyThreshold && this.stateKinds[this.currentScreen] == 1) {
            ++this.subCursor;
            if (this.subCursor > 2) {
                this.subCursor = 0;
            }
        }

        if (this.keyStates[5] > this.keyThreshold) {
            this.gamePhase = 1;
            // The generator is reseeded from the clock for every new game, so two games started at
            // different moments get different random sequences.
            this.random = new Random(System.currentTimeMillis());
            this.difficulty = (byte)this.subCursor;
            this.gameModeIdx = 0;
            switch (this.menuCursor) {
                case 0:
                    // Map sizes 10, 15 and 20 get 5, 10 and 15 units. The map is created before
                    // setupUnits so the units are placed on it.
                    this.createMap((byte)10, (byte)0);
                    this.setupUnits(5);
                    break;
                case 1:
                    this.createMap((byte)15, (byte)1);
                    this.setupUnits(10);
                    break;
                case 2:
                    this.createMap((byte)20, (byte)2);
                    this.setupUnits(15);
                    break;
                default:
                    break;
            }

            this.levelFlag = false;
            this.prepareTurn();
            this.prepareBoard();
            this.setGameState((byte)2);
            // Set again after the setup calls so the phase is 1 whatever they left, before screen
            // 2 starts.
            this.gamePhase = 1;
            if (this.soundOn && this.soundPlayer != null) {
                this.soundPlayer.play();
            }

            this.currentScreen = 2;
        }

        if (this.keyStates[6] > this.keyThreshold) {
            this.currentScreen = this.stateTargets[22];
        }

    }

    private void handleMapSelect() {
        this.handleActionMenu();
        if (this.keyStates[2] > this.keyThreshold && this.stateKinds[this.currentScreen] == 0) {
            --this.subCursor;
            if (this.subCursor < 0) {
                // subCursor 0..18 selects maps 1 to 19, since the map number is subCursor + 1.
                this.subCursor = 18;
            }
        }

        if (this.keyStates[3] > this.keyThreshold && this.stateKinds[this.currentScreen] == 0) {
            ++this.subCursor;
            if (this.subCursor > 18) {
                this.subCursor = 0;
            }
        }

        boolean pressed = this.keyStates[5] > this.keyThreshold || this.keyStates[4] > this.keyThreshold;
        if (pressed && this.stateKinds[this.currentScreen] == 1) {
            this.subCursor = 0;
            this.menuCursor = 0;
            this.stateTargets[23] = this.currentScreen;
            this.currentScreen = 23;
        } else if (pressed && this.stateKinds[this.currentScreen] == 0) {
            this.gamePhase = (byte)(this.subCursor + 1);
            // loadMap must run before the size checks because they read the tileWidth and
            // tileHeight it sets.
            this.loadMap((byte)(this.subCursor + 1), (byte)2);
            // the number of units grows with the map area
            int unitCount = 0;
            // The area is compared with 100, 225 and 400, the areas of 10x10, 15x15 and 20x20
            // maps. For example, a 12x12 map has an area of 144 and gets 10 units and size class
            // 1.
            if (this.tileWidth * this.tileHeight <= 100) {
                unitCount = 5;
                this.mapSizeClass = 0;
            } else if (this.tileWidth * this.tileHeight <= 225) {
                unitCount = 10;
                this.mapSizeClass = 1;
            } else if (this.tileWidth * this.tileHeight <= 400) {
                unitCount = 15;
                this.mapSizeClass = 2;
            }

            this.setupUnits(unitCount);
            this.setGameState((byte)2);
            initLevelView();
            if (this.soundOn && this.soundPlayer != null) {
                this.soundPlayer.play();
            }

            this.currentScreen = 2;
        } else if (this.keyStates[6] > this.keyThreshold) {
            this.currentScreen = this.stateTargets[48];
        }

    }

    private void handleLevelStartPrompt() {
        if (this.keyStates[5] > this.keyThreshold) {
            this.gamePhase = 1;
            this.startLevel();
            return;
        }

        if (this.keyStates[6] > this.keyThreshold) {
            this.currentScreen = this.stateTargets[51];
        }

    }

    private void handleCampaignMenu() {
        this.handleActionMenu();
        if (this.keyStates[5] > this.keyThreshold || this.keyStates[4] > this.keyThreshold) {
            switch (this.stateKinds[this.currentScreen]) {
                case 0:
                    this.stateTargets[59] = this.currentScreen;
                    this.currentScreen = 59;
                    break;
                case 1:
                    this.gamePhase = 0;
                    this.tileCount = 0;
                    // A limit of 0 counts as unset and becomes 45. Any other value is kept.
                    this.firstLimit = this.firstLimit == 0 ? (short)45 : this.firstLimit;
                    this.secondLimit = this.secondLimit == 0 ? (short)45 : this.secondLimit;
                    this.stateTargets[52] = this.currentScreen;
                    this.currentScreen = 52;
                    break;
                default:
                    break;
            }
        }

        if (this.keyStates[6] > this.keyThreshold) {
            this.currentScreen = this.stateTargets[58];
        }

    }

    private void handleCampaignStart() {
        this.handleActionMenu();
        if (this.keyStates[5] > this.keyThreshold) {
            this.gamePhase = 0;
            this.tileCount = 0;
            // Both limits restart at 45 and are copied to the saved fields so that
            // handleQuitConfirm can restore them.
            this.firstLimit = 45;
            this.secondLimit = 45;
            this.savedSecondLimit = this.secondLimit;
            this.savedFirstLimit = this.firstLimit;
            // The phase is cleared and then raised to 1 before startCampaign runs.
            this.gamePhase++;
            this.startCampaign();
        }

        if (this.keyStates[6] > this.keyThreshold) {
            // Back always goes to screen 58 here, not to a stored return screen.
            this.currentScreen = 58;
        }

    }
}
