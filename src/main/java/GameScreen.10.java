import java.util.Random;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable
{
    // Tile codes of the current map, indexed [x][y]
    private static byte[][] tileMap = null;
    private static byte[][] overlayMap = null;
    // Cleared once the sound prompt has been answered
    private static byte firstLaunch = 1;
    /**
     * Decremented on each key 6 press on the countdown screen.
     */
    private static int pendingCount = 0;
    // Map size in tiles
    private static byte mapWidth = 0;
    private static byte mapHeight = 0;
    // Current level number
    private static byte level = 0;
    private static byte side = 1;
    // Highest level reached in the campaign
    private static byte unlockedLevel = 1;
    // Funds spent on actions in campaign mode
    private static int funds = 0;
    private static byte savedUnit = 0;
    /**
     * Both sides start with 45 points. The saved copies below are taken when a game restarts.
     */
    private static short enemyPoints = 45;
    private static short playerPoints = 45;
    // Values restored when a game is restarted
    private static short savedEnemyPoints = 0;
    private static short savedPlayerPoints = 0;
    private static byte battleActive = 1;
    private static byte menuCursor = 0;
    private boolean turnDone = false;
    private static byte moveStep = 0;
    private static int languageIndex = 0;
    private static boolean soundEnabled = true;
    private static byte blinkCounter = 0;
    private ByteList unitList = null;
    public static int scrollX = 0;
    public static int scrollY = 0;
    private static byte markerX = 0;
    private static byte markerY = 0;
    // Cursor position in tiles
    private static byte cursorX = 0;
    private static byte cursorY = 0;
    private static int messageTimer = 0;
    private static byte targetUnit = 0;
    private static byte activeUnit = 0;
    private static String message = null;
    // Animation position in pixels
    private static int animX = 0;
    private static int animY = 0;
    private static byte animCursorX = 0;
    private static byte animCursorY = 0;
    // 1 = campaign, 2 = custom game; negative values mark a finished game
    private static byte gameMode = 1;
    // Funds spent on actions in a custom game
    private static short skirmishFunds = 0;
    private static boolean costsEnabled = true;
    private static byte skirmishOption = 0;
    private static byte mapSize = 0;
    private static boolean unitMoved = false;
    private static boolean unitAttacked = false;
    private static boolean cursorActive = true;
    // Scroll offset of text pages
    private static byte textScroll = 0;
    // Negative while more text lies below the visible page
    private static int textOverflow = 0;
    private static boolean victory = false;
    private static int animVariant = 0;
    private static SoundPlayer soundPlayer = null;
    private Image splashImage = null;
    public static int animFrame = 0;
    public static int savedScrollX = 0;
    public static int savedScrollY = 0;
    // Kinds of units 1 to 3 carried over to the next level, -1 if none
    private static byte savedUnitType1 = -1;
    private static byte savedUnitType2 = -1;
    private static byte savedUnitType3 = -1;
    private static int animProgress = 0;
    private static int animStart = 0;
    private static int animStep = 0;
    /**
     * Five pairs whose first values run from -2 to 2. The second values alternate 0 and 1, and
     * pattern B has them swapped.
     */
    private static byte[][] wavePatternA = {{-2, 1}, {-1, 0}, {0, 1}, {1, 0}, {2, 1}};
    private static byte[][] wavePatternB = {{-2, 0}, {-1, 1}, {0, 0}, {1, 1}, {2, 0}};

    // Confirm or cancel a restart of the current game
    private void updateStartScreen()
    {
        if (returnState[this.state] == 13)
        {
            if (this.keyTimes[5] > this.pressThreshold)
            {
                // A clock seed gives the restarted game a new random sequence.
                this.random = new Random(System.currentTimeMillis());
                // The level advances before restartGame. The points are copied so the
                // finished-game screen can put them back on key 5.
                level++;
                savedPlayerPoints = playerPoints;
                savedEnemyPoints = enemyPoints;
                restartGame();
            }

            if (this.keyTimes[6] > this.pressThreshold)
            {
                this.state = 13;
            }
        }
        else if (this.keyTimes[5] > this.pressThreshold && returnState[this.state] == 3)
        {
            this.state = 3;
        }
        else
        {
            // This branch also runs when the return state is 3 but key 5 is not held, because that
            // test shares its condition with the key test. Here the keys swap roles compared with
            // the return-state-13 branch: key 5 goes to state 58 and key 6 restarts.
            if (this.keyTimes[5] > this.pressThreshold)
            {
                this.state = 58;
            }

            if (this.keyTimes[6] > this.pressThreshold)
            {
                this.random = new Random(System.currentTimeMillis());
                level++;
                savedPlayerPoints = playerPoints;
                savedEnemyPoints = enemyPoints;
                restartGame();
            }
        }
    }

    // Handle campaign level selection
    private void updateLevelSelect()
    {
        updateMenuCursor();

        if (this.keyTimes[2] > this.pressThreshold && menuRow[this.state] == 0)
        {
            // Level choices wrap over 19 entries, 0 to 18, which become levels 1 to 19 on confirm.
            if (--optionIndex < 0)
            {
                optionIndex = 18;
            }
        }

        if (this.keyTimes[3] > this.pressThreshold && menuRow[this.state] == 0)
        {
            if (++optionIndex > 18)
            {
                optionIndex = 0;
            }
        }

        // Row 1 is checked first and returns, so the confirm block below only ever handles row 0.
        // Both indices are cleared before entering state 22, and state 22 records this screen as
        // its return state.
        if ((this.keyTimes[5] > this.pressThreshold || this.keyTimes[4] > this.pressThreshold) && menuRow[this.state] == 1)
        {
            optionIndex = 0;
            menuIndex = 0;
            returnState[22] = this.state;
            this.state = 22;
            return;
        }

        if (this.keyTimes[5] > this.pressThreshold || this.keyTimes[4] > this.pressThreshold)
        {
            if (menuRow[this.state] == 0)
            {
                level = (byte)(optionIndex + 1);
                startLevel((byte)(optionIndex + 1), (byte)0);
                // Areas up to 100, 225 and 400 tiles give 5, 10 and 15 pieces and sizes 0 to 2.
                // These are the same counts and sizes the custom setup pairs with 10, 15 and 20. A
                // 12 by 15 map (180 tiles) gets 10 pieces. Above 400 no pieces are placed and
                // mapSize keeps its old value.
                int l = 0;

                // The number of pieces depends on the map area
                if (mapWidth * mapHeight <= 100)
                {
                    l = 5;
                    mapSize = 0;
                }
                else if (mapWidth * mapHeight <= 225)
                {
                    l = 10;
                    mapSize = 1;
                }
                else if (mapWidth * mapHeight <= 400)
                {
                    l = 15;
                    mapSize = 2;
                }

                placePieces(l);
                turnDone = false;
                writeActivePieces();
                sendSelections();
                executeScript((byte)2);

                if (soundEnabled && soundPlayer != null)
                {
                    soundPlayer.play();
                }

                this.state = 2;
                return;
            }
        }

        if (this.keyTimes[6] > this.pressThreshold)
        {
            this.state = returnState[49];
        }
    }

    // Handle custom game setup
    private void updateOptions()
    {
        updateMenuCursor();
        // Row 0 picks the board size in menuIndex and row 1 the custom option in optionIndex. Each
        // wraps over 0 to 2.
        if (this.keyTimes[2] > this.pressThreshold && menuRow[this.state] == 0)
        {
            if (--menuIndex < 0)
            {
                menuIndex = 2;
            }
        }

        if (this.keyTimes[3] > this.pressThreshold && menuRow[this.state] == 0)
        {
            if (++menuIndex > 2)
            {
                menuIndex = 0;
            }
        }

        if (this.keyTimes[2] > this.pressThreshold && menuRow[this.state] == 1)
        {
            if (--optionIndex < 0)
            {
                optionIndex = 2;
            }
        }

        if (this.keyTimes[3] > this.pressThreshold && menuRow[this.state] == 1)
        {
            if (++optionIndex > 2)
            {
                optionIndex = 0;
            }
        }

        if (this.keyTimes[5] > this.pressThreshold)
        {
            level = 1;
            this.random = new Random(System.currentTimeMillis());
            skirmishOption = (byte)optionIndex;
            gameMode = 2;
            switch (menuIndex)
            {
                case 0:
                    buildBoard((byte)10, (byte)0);
                    placePieces(5);
                    break;
                case 1:
                    buildBoard((byte)15, (byte)1);
                    placePieces(10);
                    break;
                case 2:
                    buildBoard((byte)20, (byte)2);
                    placePieces(15);
                    break;
            }

            turnDone = false;
            executeScript((byte)2);
            // level is set again after the script has run, so the custom game reaches state 2 with
            // level 1 whatever the earlier calls left in it.
            level = 1;

            if (soundEnabled && soundPlayer != null)
            {
                soundPlayer.play();
            }

            this.state = 2;
        }

        if (this.keyTimes[6] > this.pressThreshold)
        {
            this.state = returnState[23];
        }
    }

    // Scroll a text page
    private void updateScrollPanel()
    {
        if (this.keyTimes[0] > this.pressThreshold && textScroll > 0)
        {
            textScroll--;
        }

        // textOverflow is negative only while text remains below the page, which bounds scrolling
        // down. Scrolling up stops at 0.
        if (this.keyTimes[1] > this.pressThreshold && textOverflow < 0)
        {
            textScroll++;
        }

        if (this.keyTimes[6] > this.pressThreshold)
        {
            this.state = returnState[12];
        }
    }

    // Handle a text screen with three pages
    private void updateMenuNav()
    {
        if (this.keyTimes[2] > this.pressThreshold)
        {
            // Switching page starts the new page from the top.
            textScroll = 0;
            if (--menuIndex < 0)
            {
                menuIndex = 2;
            }
        }

        if (this.keyTimes[3] > this.pressThreshold)
        {
            textScroll = 0;
            if (++menuIndex > 2)
            {
                menuIndex = 0;
            }
        }

        if (this.keyTimes[0] > this.pressThreshold && textScroll > 0 && menuIndex == 2)
        {
            textScroll--;
        }

        if (this.keyTimes[1] > this.pressThreshold && textOverflow < 0 && menuIndex == 2)
        {
            textScroll++;
        }

        if (this.keyTimes[6] > this.pressThreshold)
        {
            this.state = 25;
        }

        if (this.keyTimes[5] > this.pressThreshold)
        {
            this.state = 2;
        }

        if (this.keyTimes[0] > this.pressThreshold && textScroll > 0 && (menuIndex == 1 || menuIndex == 2))
        {
            textScroll--;
        }

        if (this.keyTimes[1] > this.pressThreshold && textOverflow < 0 && (menuIndex == 1 || menuIndex == 2))
        {
            textScroll++;
        }
    }

    // Handle exit prompt confirmation
    private void updateExitPrompt()
    {
        if (this.keyTimes[5] > this.pressThreshold)
        {
            // State is saved before the MIDlet is torn down. destroyApp is called directly because
            // notifyDestroyed alone does not make the platform call it.
            saveState();
            JTF.instance.destroyApp(false);
            JTF.instance.notifyDestroyed();
        }

        if (this.keyTimes[6] > this.pressThreshold)
        {
            if (soundPlayer != null)
            {
                soundPlayer.stop();
            }

            // Dropping the reference lets the image be collected.
            splashImage = null;
            this.state = 1;
        }
    }

    // Handle the sound on/off prompt
    private void updateGameOverChoice()
    {
        if (this.keyTimes[5] > this.pressThreshold || this.keyTimes[4] > this.pressThreshold)
        {
            soundEnabled = true;
            // Either answer clears the first-launch flag and is saved at once, so the choice
            // persists.
            firstLaunch = 0;
            saveState();
            this.state = 8;
        }

        if (this.keyTimes[6] > this.pressThreshold)
        {
            soundEnabled = false;
            firstLaunch = 0;
            saveState();
            this.state = 8;
        }
    }

    // Handle language selection
    private void updateLanguageSelect()
    {
        if (this.keyTimes[2] > this.pressThreshold)
        {
            if (--menuIndex < 0)
            {
                menuIndex = Unit.languages.length - 1;
            }
        }

        if (this.keyTimes[3] > this.pressThreshold)
        {
            if (++menuIndex >= Unit.languages.length)
            {
                menuIndex = 0;
            }
        }

        if (this.keyTimes[5] > this.pressThreshold)
        {
            languageIndex = menuIndex;
            // Column 1 of the chosen languages row names the text file. The loaded texts replace
            // the current ones before state 76.
            this.texts = JTF.loadText("/text_" + Unit.languages[languageIndex][1] + ".txt");
            this.state = 76;
        }
    }

    // Start new campaign
    private void updateNewGame()
    {
        if (this.keyTimes[5] > this.pressThreshold)
        {
            textScroll = 0;
            gameMode = 1;
            // resetCampaign runs with level 0, and level becomes 1 only after it. Clearing the
            // three kinds means no units carry into the first level.
            level = 0;
            unlockedLevel = 1;
            savedUnitType1 = -1;
            savedUnitType2 = -1;
            savedUnitType3 = -1;
            resetCampaign();
            level = 1;
            advanceStage(level, (byte)0);
        }

        if (this.keyTimes[6] > this.pressThreshold)
        {
            this.state = returnState[20];
        }
    }

    // Leave the screen on any confirm or back key
    private void updateSubmenuExit()
    {
        if (this.keyTimes[5] > this.pressThreshold || this.keyTimes[6] > this.pressThreshold || this.keyTimes[4] > this.pressThreshold)
        {
            // The animation is timed from this tick.
            animStart = this.tickCount;
            splashImage = null;
            this.state = 1;
        }
    }

    // Move unit with confirmation
    private void updateUnitMove()
    {
        if (this.keyTimes[10] > this.pressThreshold)
        {
            resetPathState();
            unitMoved = true;
            unitAttacked = false;
            this.state = 41;
            // Tiles 48 and 49 are cleared once the unit stands on them
            if ((tileMap[getUnit(activeUnit).mapX][getUnit(activeUnit).mapY] == 48
                    || tileMap[getUnit(activeUnit).mapX][getUnit(activeUnit).mapY] == 49) && !isThirdRange(activeUnit))
            {
                // Units for which isThirdRange holds leave the tile unchanged.
                tileMap[getUnit(activeUnit).mapX][getUnit(activeUnit).mapY] = 0;
            }
        }
    }

    // Return to the map
    private void updateCancelMove()
    {
        if (this.keyTimes[10] > this.pressThreshold)
        {
            resetPathState();
            cursorActive = true;
            this.state = 2;
        }
    }

    // Dismiss message
    private void updateClearMessage()
    {
        if (this.keyTimes[10] > this.pressThreshold)
        {
            resetPathState();
            message = null;
            cursorActive = true;
            this.state = 2;
        }
    }

    // Finish an attack and remove the unit if it was destroyed
    private void updateAttackResult()
    {
        if (this.keyTimes[10] > this.pressThreshold)
        {
            // hasPiece is tested first, so getUnit is only asked for a unit that is still present.
            if (hasPiece(activeUnit) && getUnit(activeUnit).health <= 0)
            {
                removePiece(activeUnit);
                resetPathState();
                unitMoved = false;
                // Unlike the other branch, message is kept while state 40 runs with this timer.
                messageTimer = 160;
                this.state = 40;
                cursorActive = true;
            }
            else
            {
                resetPathState();
                message = null;
                unitMoved = false;
                this.state = 2;
                cursorActive = true;
            }
        }
    }

    // Scrollable text screen; any key returns to the map
    private void updatePauseReturn()
    {
        if (this.keyTimes[4] > this.pressThreshold)
        {
            this.state = 2;
        }

        if (this.keyTimes[5] > this.pressThreshold)
        {
            this.state = 2;
        }

        if (this.keyTimes[6] > this.pressThreshold)
        {
            this.state = 2;
        }

        if (this.keyTimes[0] > this.pressThreshold && textScroll > 0)
        {
            textScroll--;
        }

        if (this.keyTimes[1] > this.pressThreshold && textOverflow < 0)
        {
            textScroll++;
        }
    }

    // Skip the running animation or start a new one
    private void updateWinPrompt()
    {
        // The first press of key 6 only stops a running animation, and a second press starts a new
        // one from this tick. Key 5 acts only when key 6 is not held.
        if (this.keyTimes[6] > this.pressThreshold && animStart != 0)
        {
            animStart = 0;
        }
        else if (this.keyTimes[6] > this.pressThreshold && animStart == 0)
        {
            animStart = this.tickCount;
            animProgress = 0;
            animStep = 1;
            this.state = 46;
        }
        else if (this.keyTimes[5] > this.pressThreshold)
        {
            this.state = 3;
        }
    }

    // Handle the level result screen
    private void updateTurnActions()
    {
        if (gameMode == 1)
        {
            // Campaign mode
            if (this.keyTimes[6] > this.pressThreshold && animStart == 0)
            {
                // unlockedLevel never passes 16.
                if (unlockedLevel + 1 <= 16)
                {
                    unlockedLevel++;
                }

                level++;
                // After level 16 the campaign ends in state 75 instead of another stage.
                if (level <= 16)
                {
                    advanceStage(level, (byte)0);
                }
                else
                {
                    textScroll = 0;
                    this.state = 75;
                }
            }
            else if (this.keyTimes[6] > this.pressThreshold && animStart != 0)
            {
                // Key 6 during the animation sets progress and step to 100 and stays on this
                // screen. Only a press with no animation running moves on.
                animStart = 0;
                animProgress = 100;
                animStep = 100;
            }
            else if (this.keyTimes[5] > this.pressThreshold)
            {
                animStart = 0;
                animProgress = 0;
                animStep = 1;
                this.state = 47;
            }
        }
        else if (gameMode == -2)
        {
            if (this.keyTimes[6] > this.pressThreshold && animStart == 0)
            {
                updateColumnStats();
                saveState();

                if (soundPlayer != null)
                {
                    soundPlayer.stop();
                }

                this.state = 8;
            }
            else if (this.keyTimes[6] > this.pressThreshold && animStart != 0)
            {
                animStart = 0;
                animProgress = 100;
                animStep = 100;
            }
            else if (this.keyTimes[5] > this.pressThreshold)
            {
                this.state = 3;
            }
        }
    }

    // Countdown before leaving the screen
    private void updateCountdown()
    {
        // The decrement sits behind the key test, so pendingCount drops only on a press of key 6.
        // Starting from 3, the presses leave 2 and 1 (state 74 each time), and the third reaches 0
        // and goes to state 3. A count already at 0 or below leaves on the first press.
        if (this.keyTimes[6] > this.pressThreshold && --pendingCount > 0)
        {
            this.state = 74;
        }
        else if (this.keyTimes[6] > this.pressThreshold)
        {
            this.state = 3;
        }
    }

    // Handle the choices at the end of a game
    private void updateBattleActions()
    {
        if (this.keyTimes[0] > this.pressThreshold && textScroll > 0)
        {
            textScroll--;
        }

        if (this.keyTimes[1] > this.pressThreshold && textOverflow < 0)
        {
            textScroll++;
        }

        switch (gameMode)
        {
            case -4:
                if (this.keyTimes[6] > this.pressThreshold)
                {
                    // Key 6 continues to state 52 only while both sides have points. With the
                    // player at 0 or below the game ends in state 75 with the sound stopped. With
                    // only the enemy at 0, nothing happens.
                    if (playerPoints > 0 && enemyPoints > 0)
                    {
                        returnState[52] = this.state;
                        this.state = 52;
                    }
                    else if (playerPoints <= 0)
                    {
                        if (soundPlayer != null)
                        {
                            soundPlayer.stop();
                        }

                        this.state = 75;
                    }
                }

                if (this.keyTimes[5] > this.pressThreshold)
                {
                    // The points copied at restart are put back before saving and leaving.
                    enemyPoints = savedEnemyPoints;
                    playerPoints = savedPlayerPoints;

                    if (gameMode == -4)
                    {
                        saveState();
                    }

                    if (soundPlayer != null)
                    {
                        soundPlayer.stop();
                    }

                    this.state = 8;
                }

                break;

            case -2:
                if (this.keyTimes[5] > this.pressThreshold)
                {
                    updateColumnStats();
                    saveState();

                    if (soundPlayer != null)
                    {
                        soundPlayer.stop();
                    }
                }

                if (this.keyTimes[6] > this.pressThreshold)
                {
                    animStart = this.tickCount;
                    animProgress = 0;
                    animStep = 1;
                    this.state = 46;
                }

                break;

            case -1:
                if (this.keyTimes[6] > this.pressThreshold)
                {
                    if (victory)
                    {
                        updateMaxReach();
                        saveState();
                        // On victory the level advances before the next one starts. Otherwise
                        // progress is saved and the game leaves for state 8.
                        level++;
                        startNextLevel();
                    }
                    else
                    {
                        updateMaxReach();
                        saveState();

                        if (soundPlayer != null)
                        {
                            soundPlayer.stop();
                        }

                        this.state = 8;
                    }
                }

                if (this.keyTimes[5] > this.pressThreshold)
                {
                    updateMaxReach();
                    saveState();

                    if (soundPlayer != null)
                    {
                        soundPlayer.stop();
                    }

                    this.state = 8;
                }

                break;

            case 1:
                if (victory)
                {
                    // Remember the surviving units for the next level
                    if (this.keyTimes[6] > this.pressThreshold)
                    {
                        updateColumnStats();
                        // Pieces 1 to 3 that still exist keep their kind for the next level. A
                        // missing piece is stored as -1.
                        savedUnitType1 = hasPiece((byte)1) ? getUnit((byte)1).kind : (byte)-1;
                        savedUnitType2 = hasPiece((byte)2) ? getUnit((byte)2).kind : (byte)-1;
                        savedUnitType3 = hasPiece((byte)3) ? getUnit((byte)3).kind : (byte)-1;
                        saveState();
                        animStart = this.tickCount;
                        animProgress = 0;
                        animStep = 1;
                        this.state = 47;
                    }
                    else if (this.keyTimes[5] > this.pressThreshold)
                    {
                        // Within this case only the key 5 path raises unlockedLevel; the key 6
                        // path above leaves it unchanged.
                        if (unlockedLevel + 1 <= 16)
                        {
                            unlockedLevel++;
                        }

                        updateColumnStats();
                        savedUnitType1 = hasPiece((byte)1) ? getUnit((byte)1).kind : (byte)-1;
                        savedUnitType2 = hasPiece((byte)2) ? getUnit((byte)2).kind : (byte)-1;
                        savedUnitType3 = hasPiece((byte)3) ? getUnit((byte)3).kind : (byte)-1;
                        saveState();
                        resetState();

                        if (soundPlayer != null)
                        {
                            soundPlayer.stop();
                        }

                        this.state = 8;
                    }
                }
                else
                {
                    // Retry the level or leave
                    if (this.keyTimes[6] > this.pressThreshold)
                    {
                        updateColumnStats();
                        saveState();
                        // The retry replays the same level with animFrame back at 0.
                        animFrame = 0;
                        advanceStage(level, (byte)0);
                    }
                    else if (this.keyTimes[5] > this.pressThreshold)
                    {
                        updateColumnStats();
                        saveState();

                        if (soundPlayer != null)
                        {
                            soundPlayer.stop();
                        }

                        this.state = 8;
                    }
                }

                break;
        }

        // This runs after the switch in every mode, so key 5 always ends in state 8 with the sound
        // stopped. It overrides a state set by key 6 in the same frame. It is the only exit on key
        // 5 for mode -2 and for modes that have no case.
        if (this.keyTimes[5] > this.pressThreshold)
        {
            if (soundPlayer != null)
            {
                soundPlayer.stop();
            }

            this.state = 8;
        }
    }

    // Choose the target of action 1 and start its animation
    private void updateMoveTowardA()
    {
        // Cursor keys use the repeat threshold, so a held key keeps moving. The confirm and back
        // keys use the press threshold.
        if (this.keyTimes[0] > this.repeatThreshold)
        {
            moveCursorUp();
        }

        if (this.keyTimes[1] > this.repeatThreshold)
        {
            moveCursorDown();
        }

        if (this.keyTimes[3] > this.repeatThreshold)
        {
            moveCursorRight();
        }

        if (this.keyTimes[2] > this.repeatThreshold)
        {
            moveCursorLeft();
        }

        if (this.keyTimes[4] > this.pressThreshold || this.keyTimes[5] > this.pressThreshold)
        {
            // gameMode 1 and the negative finished modes charge the campaign funds from column 0
            // of the action's row. The custom game charges column 1, and only while costs are
            // enabled.
            if (gameMode <= 1)
            {
                funds -= Unit.actionCosts[1][0];
            }
            else
            {
                if (costsEnabled)
                {
                    skirmishFunds -= Unit.actionCosts[1][1];
                }
            }

            animVariant = randomInt(2);
            animProgress = 0;
            animStep = 0;
            savedScrollX = scrollX;
            savedScrollY = scrollY;
            // Tiles are 32 pixels, so cursor column 3 gives x 96.
            animX = cursorX * 32;
            // Values 0 and 1 start the animation at the top edge; any other value starts it at the
            // bottom, at mapHeight * 32 pixels (480 for 15 rows). menuIndex records which edge was
            // chosen.
            if (randomInt(3) <= 1)
            {
                menuIndex = 0;
                animY = 0;
            }
            else
            {
                menuIndex = 1;
                animY = mapHeight * 32;
            }

            // The cursor stays disabled during the animation until a later screen turns it on
            // again.
            cursorActive = false;
            animCursorX = cursorX;
            animCursorY = cursorY;
            this.state = 38;
        }
        else if (this.keyTimes[6] > this.pressThreshold)
        {
            animStep = 0;
            animProgress = 0;
            this.state = 2;
        }
    }

    // Choose the target of action 2 and start its animation
    private void updateMoveTowardB()
    {
        if (this.keyTimes[0] > this.repeatThreshold)
        {
            moveCursorUp();
        }

        if (this.keyTimes[1] > this.repeatThreshold)
        {
            moveCursorDown();
        }

        if (this.keyTimes[3] > this.repeatThreshold)
        {
            moveCursorRight();
        }

        if (this.keyTimes[2] > this.repeatThreshold)
        {
            moveCursorLeft();
        }

        if (this.keyTimes[4] > this.pressThreshold || this.keyTimes[5] > this.pressThreshold)
        {
            if (gameMode <= 1)
            {
                funds -= Unit.actionCosts[2][0];
            }
            else
            {
                if (costsEnabled)
                {
                    skirmishFunds -= Unit.actionCosts[2][1];
                }
            }

            animVariant = randomInt(2);
            savedScrollX = scrollX;
            savedScrollY = scrollY;

            if (randomInt(3) <= 1)
            {
                menuIndex = 0;
                // The left-edge start is one tile outside the map at -32. The right edge is
                // mapWidth * 32.
                animX = -32;
            }
            else
            {
                menuIndex = 1;
                animX = mapWidth * 32;

                // From the right edge the step starts at the last pattern index, which is 4 for
                // both five-entry patterns.
                switch (animVariant)
                {
                    case 0:
                        animStep = wavePatternA.length - 1;
                        break;
                    case 1:
                        animStep = wavePatternB.length - 1;
                        break;
                }
            }

            cursorActive = false;
            animCursorX = cursorX;
            animCursorY = cursorY;
            this.state = 37;
        }
        else if (this.keyTimes[6] > this.pressThreshold)
        {
            this.state = 2;
        }
    }

    // Choose the target of action 0 and compute its reach
    private void updateMoveTowardC()
    {
        if (this.keyTimes[0] > this.repeatThreshold)
        {
            moveCursorUp();
        }

        if (this.keyTimes[1] > this.repeatThreshold)
        {
            moveCursorDown();
        }

        if (this.keyTimes[3] > this.repeatThreshold)
        {
            moveCursorRight();
        }

        if (this.keyTimes[2] > this.repeatThreshold)
        {
            moveCursorLeft();
        }

        if (this.keyTimes[4] > this.pressThreshold || this.keyTimes[5] > this.pressThreshold)
        {
            if (gameMode <= 1)
            {
                funds -= Unit.actionCosts[0][0];
            }
            else
            {
                if (costsEnabled)
                {
                    skirmishFunds -= Unit.actionCosts[0][1];
                }
            }

            computeReachable(false, 0);
            animStep = 0;
            animProgress = 0;
            this.state = 30;
        }
        else if (this.keyTimes[6] > this.pressThreshold)
        {
            animStep = 0;
            animProgress = 0;
            this.state = 2;
        }
    }
}
