/*
 * Drives a set of menu, dialog and unlock screens on one shared static state machine. Each update
 * method runs its setup once when subState is 0 and then sets subState to 10; it only reads input
 * once subState is 30. A matching paint method redraws that screen from the same statics. Screens
 * hand over control through enterState, setGameState or pushGameState, often writing the target
 * into nextGameState before switching to state 20. Key bits in keyState, keyState2 and
 * cameraOffset2 are tested against fixed masks, and ids returned by handleMenuInput2 pick the
 * action. A cheat key sequence and a question overlay change or snapshot shared progress, which is
 * saved through saveGeneralData and saveProfile.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, GameListener {

    // The keys pressed by the user.
    public static int keyState, keyState2;

    /**
     * One timestamp slot per key index; the array holds 21 entries, so any index used with it must
     * stay below 21.
     */
    static long[] keyReleaseTimes = new long[21];
    static int tickCounter;
    static int frameCounter2;
    static int cameraOffset2;

    public static int clipColor = 0xffffff00;

    public static int menuIndex = 0;

    static public int animTick = 0;

    public static int lastInput = 0;

    public static int dragOffsetY = 0;
    public static int aimAngle = 0;
    public static long startTime = 0L;
    public static long deadlineTime = -1L;

    /**
     * Screen id; the update and paint methods below each serve one value of it.
     */
    public static int gameState;

    static public boolean isLoading = false;
    public static boolean gridActive = false;

    static boolean isGameOver = false;
    /**
     * True from the moment the question menu is set up until returnFromQuestionMenu runs.
     */
    static boolean inQuestionMenu;
    /**
     * Layout table of the current frame set, indexed as [element][attribute]. The screens below
     * write single cells of it directly, such as [12][4] or [26][6].
     */
    public static short[][] currentFrames;
    static short[][][] tileLayers;
    static int menuCursor;
    static int focusIndex;
    /**
     * Target state stored just before a switch to state 20; the menus below set it and then call
     * setGameState(20).
     */
    static int nextGameState;
    static final int[] ballRadii;
    static int charIndex;
    static boolean dialogOpen;
    static final int[] buttonLayoutB;
    static final int[] challengeItemsB;
    static final int[] challengeItemsC;
    static final int[] challengeItemsD;
    static int cursorY2;
    static int cursorY3;
    static int cursorX2;
    static int sideMenuX;
    static boolean cursorVisible2;
    static int[] choiceList;
    static int choiceSize;
    static int menuOffsetY;
    static int bulletsInGrid;
    static int bonusTimerOffset;
    static short[] currentBallFrames;
    static int ballScore;
    static int lastBallScore;
    static final int[] challengeStatuses;
    static int rubbleCount;
    static int lockCount;
    static int dragFinished;
    static int leftBound;
    static int[] playerHealth;
    static int[] challengeStatus3;
    static int[] dialogValues;
    static int[] slotValues;
    static final int[][] characterMaps;
    static boolean buttonHeld;
    static boolean isAiTurn;
    static final int[] colorTableB;
    static boolean fileLoaded;
    static int[] cellValues;
    static int cellWidth;
    static final int[] dirIds2;
    static int cellHeight;
    static int menuCursor3;
    static int frameDelay2;
    static int cellCount;
    static final int[] pocketXs;
    static int frameCounter;
    static int cueIdleFrames;
    static final int[] ballRadii2;
    static boolean titleFinished;
    static int titleAnimFrame;
    static int lastBallCount;
    static int comboCount;
    static int hintCount;
    static int cushionHits;
    static int charPos;
    static int ballsInMotion;
    static final int[] dirIds;
    static final int[] ballPositionTable;
    /**
     * Also serves as the question menu's marker that a question has been shown, so the next setup
     * pass can restore the saved screen.
     */
    static boolean isGameInProgress;
    static int ballSunkCount;
    static int savedY;
    static int dialogTimer2;
    static int masseTutorialStep;
    static final int[] buttonLayoutA;
    static final int[] characterTypes;
    static int dialogTimer;
    static int choiceAnswer;
    static int choiceTimer;
    static final int[] bonusOffsets;
    static int choiceStep;
    static int toggleStep;
    static Sprite backgroundSprite;
    static int scanState;
    static int currentPlayer;
    static int currentPlayer2;
    static int ballAnimFrame;
    static boolean turnFlag;
    static boolean choiceFlag;
    static int[] selectionInfo;
    public static int savedGameState;
    public static int savedScreen;
    public static short[][] savedScreenLayers;
    public static int savedKind;
    public static int savedMode;
    static int gameState2;
    /**
     * Per-screen step: 0 runs setup, the setup pass sets 10, and input is only handled at 30.
     */
    static int subState;
    /**
     * Bit 8 and bit 16 (0x10) are kept exclusive by setEasyMode and setHardMode; each sets one and
     * clears the other.
     */
    static int ruleFlags;
    static boolean autoSave;
    static boolean bonusFlag;
    static int idleCounter;
    static long currentTime;
    static int frameDelta;
    static long blinkPhaseTime;
    static int breakPhase;
    /**
     * Ordered key masks for the cheat sequence; cheatStep indexes it and is reset to 0 before it
     * can reach the array length.
     */
    static final int[] bitMasks;
    static int cheatStep;
    static boolean adsHidden;
    static Graphics backGraphics;
    static Sprite[] fontArray;
    static int gameMode;
    static int gameMode2;
    static int activeCharacter;
    static boolean[] unlockedFlags;
    static boolean[] actionDone;
    static int[][] challengeStatus2;
    static int consecutiveFouls;
    static int money;
    static int achievementBits;
    static boolean hasExtraOption;
    static boolean achievementFlag;

    /**
     * Cheat menu: a negative selection returns to state 300, zero does nothing, and ids 0xD0 to
     * 0xD4 each run one cheat. The setup pass returns early, so input is never read on the same
     * call.
     */
    private static void updateSelectMenu() {
        if (subState == 0) {
            setCurrentFrameSet(10);
            initMenuScrolled(pocketXs, 5, 4);
            drawAll(true);
            subState = 10;
            return;
        }
        if (subState != 30) {
            return;
        }
        int selection = handleMenuInput2();
        setItemFrames(0xF, 0x11, 0);
        if (selection < 0) {
            enterState(300);
            return;
        }
        if (selection <= 0) {
            return;
        }
        System.out.println(new StringBuffer().append("selection:").append(selection).toString());
        switch (selection) {
            // setEasyMode already calls enterState with 560 or 580; this branch calls
            // enterState(580) again after backToGame.
            case 0xD0:
                setEasyMode();
                backToGame();
                enterState(580);
                return;
            case 0xD1:
                setHardMode();
                backToGame();
                enterState(580);
                return;
            case 0xD2:
                unlockAllItems();
                enterState(300);
                return;
            case 0xD3:
                fillGrid();
                enterState(300);
                return;
            case 0xD4:
                setAllFlags();
                enterState(300);
                return;
            default:
                return;
        }
    }

    private static void showSetupScreen() {
        drawBackground();
        resetFrames();
        drawMenuItem(16, 207);
        drawMenuItems();
        drawMenuFrame(19, 20);
    }

    /**
     * Sets ruleFlags bit 8 and clears bit 16 (-17 is ~16). For example, 0x10 becomes 0x18 and then
     * 0x08. Both players are reset to 0, and state 560 is used only when gameMode2 is 4.
     */
    private static void setEasyMode() {
        ruleFlags |= 8;
        ruleFlags &= -17;
        currentPlayer = 0;
        currentPlayer2 = 0;
        if (gameMode2 == 4) {
            enterState(560);
        } else {
            enterState(580);
        }
        // Every cheat writes its own frameCounter value, 0 to 4, and restarts cueIdleFrames at
        // 3000. checkCheatCode then lowers cueIdleFrames by frameDelta on each call.
        frameCounter = 0;
        cueIdleFrames = 3000;
    }

    /**
     * Mirror of setEasyMode that sets bit 16 and clears bit 8. It does nothing at all when
     * gameMode2 is 4, so the flags stay as they were.
     */
    private static void setHardMode() {
        if (gameMode2 == 4) {
            System.out.println("No instant lose for tricks");
            return;
        }
        ruleFlags |= 0x10;
        ruleFlags &= -9;
        currentPlayer = 1;
        currentPlayer2 = 1;
        enterState(580);
        frameCounter = 1;
        cueIdleFrames = 3000;
    }

    /**
     * Marks the first 10 entries of actionDone and unlockedFlags, so both arrays need at least 10
     * slots. The active character's unlockedFlags entry is left untouched.
     */
    private static void unlockAllItems() {
        for (int index = 0; index < 10; index++) {
            actionDone[index] = true;
            if (index != activeCharacter) {
                unlockedFlags[index] = true;
            }
        }
        saveGeneralData();
        saveProfile();
        frameCounter = 2;
        cueIdleFrames = 3000;
    }

    /**
     * Sets every cell of the 4 by 8 challengeStatus2 grid to 1 and then saves. The grid must be at
     * least that size.
     */
    private static void fillGrid() {
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 8; col++) {
                challengeStatus2[row][col] = 1;
            }
        }
        saveGeneralData();
        saveProfile();
        frameCounter = 3;
        cueIdleFrames = 3000;
    }

    /**
     * Sets bits 0 through 29, leaving achievementBits at 0x3FFFFFFF, then fills slots 0 to 2 and
     * saves.
     */
    private static void setAllFlags() {
        achievementBits = 0;
        for (int bit = 0; bit <= 29; bit++) {
            achievementBits |= 1 << bit;
        }
        for (int slot = 0; slot < 3; slot++) {
            assignSlot(slot);
        }
        achievementFlag = true;
        saveGeneralData();
        saveProfile();
        frameCounter = 4;
        cueIdleFrames = 3000;
    }

    // Follows the cheat key sequence; once it is complete, applies the cheat that fits the current screen.
    private static boolean checkCheatCode(int mode, int key) {
        // found is true only on the call that completes the sequence, because cheatStep is set
        // back to 0 further down in that same call.
        boolean found = false;
        // A key matching the next mask advances the step. Any other non-zero key restarts the
        // sequence, and no key at all keeps the current progress.
        if ((keyState & bitMasks[cheatStep]) != 0) {
            cheatStep++;
            System.out.println(new StringBuffer().append("Cheats step:").append(cheatStep).toString());
            if (cheatStep >= bitMasks.length) {
                adsHidden = true;
                found = true;
                System.out.println("Cheats enabled");
            }
        } else if (keyState != 0) {
            cheatStep = 0;
        }
        cueIdleFrames -= frameDelta;
        if (cheatStep >= bitMasks.length) {
            // Mode 1 always applies the easy-mode cheat. Otherwise key picks the cheat: 170 or 180
            // fills the grid, 250 or 260 sets all flags, and any other value unlocks everything.
            if (mode == 1) {
                frameCounter = 0;
                setEasyMode();
            } else {
                switch (key) {
                    case 170:
                    case 180:
                        fillGrid();
                        break;
                    case 250:
                    case 260:
                        setAllFlags();
                        break;
                    default:
                        unlockAllItems();
                        break;
                }
            }
            cheatStep = 0;
        }
        return found;
    }

    /**
     * Options menu. Frame elements 18 to 20 are shown only when gameMode2 is 2. Selection 0x17
     * goes to state 500, and 0x18 continues the game through state 20.
     */
    private static void updateOptionsMenu() {
        if (subState == 0) {
            initGraphics();
            setCurrentFrameSet(49);
            initMenu(ballRadii2, 13);
            boolean mode2 = gameMode2 == 2;
            setFrameVisible(19, mode2);
            setFrameVisible(20, mode2);
            setFrameVisible(18, mode2);
            drawAll(true);
            subState = 10;
            return;
        }
        if (subState != 30) {
            return;
        }
        int selection = handleMenuInput2();
        setItemFrames(0x10, 0x11, 0);
        if (selection <= 0) {
            return;
        }
        System.out.println(new StringBuffer().append("selection:").append(selection).toString());
        switch (selection) {
            case 0x17:
                enterState(500);
                return;
            case 0x18:
                // In mode 5 with bonusFlag set, the game jumps to state 400 without going through
                // state 20. In mode 4, nextGameState becomes 180 before the switch.
                if (gameMode2 == 5 && bonusFlag) {
                    enterState(400);
                    return;
                }
                if (gameMode2 == 4) {
                    nextGameState = 180;
                }
                setGameState(20);
                break;
            default:
                break;
        }
    }

    private static void paintOptionsMenu() {
        drawBackground();
        resetFrames();
        drawMenuItems();
        if (gameMode2 == 5) {
            drawMenuItem(15, 738);
        } else {
            drawMenuItem(15, 488);
        }
        drawMenuItem(12, 487);
        if (gameMode2 == 2) {
            // Shows how many fouls remain out of 3; with 1 consecutive foul the argument is 2.
            setArgCount(0, 3 - consecutiveFouls);
            drawMenuItem(21, 702);
        }
    }

    /**
     * Runs the title animation until a key in mask 0x14020 appears in cameraOffset2. On that key
     * it releases the background sprites if any are loaded and moves to state 50. While
     * titleFinished is false, the method returns before the last frame-set switch.
     */
    private static void updateTitleAnimation() {
        if (subState == 0) {
            setCurrentFrameSet(25);
            resetState();
            drawAll(true);
            setElementWidth(25, 21, (short) (13 + activeCharacter));
            titleFinished = false;
            subState = 10;
        }
        if (!titleFinished) {
            setCurrentFrameSet(25);
            // The cast applies to the remainder, so the frame cycles from 11 to 13 every 250 ms.
            // For example, a remainder of 200 gives 600 / 250 = 2, so frame 13.
            titleAnimFrame = 11 + (int) (currentTime % 250L) * 3 / 250;
            for (int index = 26; index <= 37; index++) {
                setElementFrameIndex(25, index, titleAnimFrame);
                // Each of elements 26 to 37 flips its visibility whenever randomInt(0, 2) returns
                // 1.
                int roll = FixedMath.randomInt(0, 2) == 1 ? 1 : 0;
                if (roll != 0) {
                    System.out.println("Changing state");
                    if (isFrameVisible(index) != 0) {
                        setElementVisible(25, index, false);
                    } else {
                        setElementVisible(25, index, true);
                    }
                }
            }
            if ((cameraOffset2 & 0x14020) != 0) {
                if (backgroundSprite != null) {
                    releaseSprites();
                }
                setGameState(50);
            }
            return;
        }
        setCurrentFrameSet(12);
    }

    private static void paintTitleAnimation() {
        if (titleFinished) {
            setCurrentFrameSet(12);
            drawBackground();
            resetFrames();
            drawMenuItem(6, 17);
        } else {
            setCurrentFrameSet(25);
            drawBackground();
            resetFrames();
            // Blinks the prompt, drawing it only in the second half of each 1000 ms period.
            if (blinkPhaseTime % 1000L > 500L) {
                drawMenuItem(39, 669);
            }
            drawMessage(704);
            // The money value is passed as argument 0 after the token replacement and before the
            // data is drawn.
            byte[] data = replaceToken(447);
            setArgCount(0, money);
            drawSpriteDataFull(38, data);
        }
        if (System.currentTimeMillis() % 1000L > 500L) {
            drawPageIndexed(backGraphics, fontArray, null, 744, 1, 320, 466, 3);
        }
    }

    private static void updateBonusMenu() {
        if (subState == 0) {
            setCurrentFrameSet(38);
            // Writes cellCount into the layout before the first drawAll, so the screen shows it
            // from its first frame.
            currentFrames[12][4] = (short) cellCount;
            drawAll(true);
            subState = 10;
        }
        if ((keyState2 & 0x14020) != 0) {
            setGameState(110);
        }
    }

    private static void paintBonusMenu() {
        drawBackground();
        resetFrames();
        drawMenuItem(9, 516);
        if (System.currentTimeMillis() % 1000L > 500L) {
            drawPageIndexed(backGraphics, fontArray, null, 744, 0, 320, 30, 3);
        }
    }

    /**
     * Reward screen for a finished row entry. It marks column selectionInfo[1] in all 4 rows of
     * challengeStatus2 and saves the profile. It then pages through the hintCount pages of text
     * 489.
     */
    private static void updateCharacterSelect2() {
        if (subState == 0) {
            setElementVisible(53, 3, false);
            setElementVisible(53, 4, false);
            initGraphics();
            setCurrentFrameSet(50);
            drawAll(true);
            for (int row = 0; row < 4; row++) {
                // The column is the same on every pass; lastBallCount also feeds the one-based
                // number that the paint method shows.
                lastBallCount = selectionInfo[1];
                challengeStatus2[row][lastBallCount] = 1;
            }
            saveProfile();
            comboCount = 0;
            hintCount = layoutItem(21, 489);
            subState = 10;
        }
        // Example: with hintCount 3, pages 0 and 1 have a next page and page 2 does not. Layout
        // cell [26][6] mirrors this as 1 or 0.
        int hasNext = comboCount < hintCount - 1 ? 1 : 0;
        currentFrames[26][6] = (short) (hasNext != 0 ? 1 : 0);
        // On a page with a next page, either mask 0x14020 or 0x900 turns the page. On the last
        // page only 0x14020 leaves, which also reshows elements 3 and 4 of set 53 that setup hid.
        if (subState == 30 && ((keyState2 & 0x14020) != 0 || (keyState2 & 0x900) != 0)) {
            if (hasNext != 0) {
                comboCount++;
                initState(5);
                return;
            }
            if ((keyState2 & 0x14020) != 0) {
                setElementVisible(53, 3, true);
                setElementVisible(53, 4, true);
                handleAchievementProgress();
            }
        }
    }

    private static void paintCharacterSelect2() {
        drawBackground();
        resetFrames();
        drawSpriteFlagged(21, 489, comboCount);
        setArgCount(0, lastBallCount + 1);
        drawMenuItem(23, 172);
        drawMenuItem(22, 500);
        if (System.currentTimeMillis() % 1000L > 500L) {
            drawPageIndexed(backGraphics, fontArray, null, 744, 0, 320, 300, 3);
        }
    }

    /**
     * Character unlock screen: marks the newest unlocked character as done, saves, and pages
     * through the text for that character.
     */
    private static void updateUnlockScreen() {
        if (subState == 0) {
            setElementVisible(53, 3, false);
            setElementVisible(53, 4, false);
            initGraphics();
            setCurrentFrameSet(51);
            // Needs at least one unlocked character, otherwise the index would be -1.
            actionDone[countUnlockedCharacters() - 1] = true;
            // The shop value for the next character picks both the portrait frame (13 +
            // cushionHits) and the text id (490 + cushionHits).
            cushionHits = getShopValue(selectionInfo[1] + 1);
            System.out.println(new StringBuffer().append("Character unloked:").append(selectionInfo[1] + 1)
                    .append(" s_characterUnlocked:").append(cushionHits).toString());
            System.out.println(new StringBuffer().append("sprite MENU_COUNT+CHARACTER_1:13 index:").append(13 + cushionHits)
                    .toString());
            currentFrames[15][3] = (short) (13 + cushionHits);
            drawAll(true);
            saveGeneralData();
            saveProfile();
            charPos = 0;
            ballsInMotion = layoutItem(12, 490 + cushionHits);
            subState = 10;
        }
        // Same paging rule as the reward screen, with charPos as the page and ballsInMotion as the
        // page count.
        int hasNext = charPos < ballsInMotion - 1 ? 1 : 0;
        currentFrames[22][6] = (short) (hasNext != 0 ? 1 : 0);
        if (subState == 30 && ((keyState2 & 0x14020) != 0 || (keyState2 & 0x900) != 0)) {
            if (hasNext != 0) {
                charPos++;
                initState(5);
                return;
            }
            if ((keyState2 & 0x14020) != 0) {
                setElementVisible(53, 3, true);
                setElementVisible(53, 4, true);
                handleAchievementProgress();
            }
        }
    }

    private static void paintUnlockScreen() {
        drawBackground();
        resetFrames();
        drawSpriteFlagged(12, 490 + cushionHits, charPos);
        // Argument 0 is the unlocked count minus 2.
        setArgCount(0, countUnlockedCharacters() - 2);
        drawMenuItem(14, 402);
        drawMenuItem(13, 500);
        if (System.currentTimeMillis() % 1000L > 500L) {
            drawPageIndexed(backGraphics, fontArray, null, 744, 1, 320, 300, 3);
        }
    }

    /**
     * Variant of the reward screen for text 716. It sets achievementFlag and saves the profile
     * during setup before paging.
     */
    private static void updateLevelSelect() {
        if (subState == 0) {
            setElementVisible(53, 3, false);
            setElementVisible(53, 4, false);
            initGraphics();
            setCurrentFrameSet(50);
            drawAll(true);
            comboCount = 0;
            hintCount = layoutItem(21, 716);
            achievementFlag = true;
            saveProfile();
            subState = 10;
        }
        int hasNext = comboCount < hintCount - 1 ? 1 : 0;
        currentFrames[26][6] = (short) (hasNext != 0 ? 1 : 0);
        if (subState == 30 && ((keyState2 & 0x14020) != 0 || (keyState2 & 0x900) != 0)) {
            if (hasNext != 0) {
                comboCount++;
                initState(5);
                return;
            }
            if ((keyState2 & 0x14020) != 0) {
                setElementVisible(53, 3, true);
                setElementVisible(53, 4, true);
                handleAchievementProgress();
            }
        }
    }

    private static void paintLevelSelect() {
        drawBackground();
        resetFrames();
        drawSpriteFlagged(21, 716, comboCount);
        drawMenuItem(23, 717);
        drawMenuItem(22, 500);
        if (System.currentTimeMillis() % 1000L > 500L) {
            drawPageIndexed(backGraphics, fontArray, null, 744, 0, 320, 300, 3);
        }
    }

    /**
     * Mode menu. Each selection stores a target in nextGameState and switches to state 20. Option
     * 512 goes to 430 only while hasExtraOption is set, else to 270. Options 512 and 513 also set
     * charIndex to 4 and 3.
     */
    private static void updateModeMenu2() {
        if (subState == 0) {
            initGraphics();
            setCurrentFrameSet(52);
            initMenu(dirIds, 25);
            resetOptionFlags();
            drawAll(true);
            subState = 10;
            return;
        }
        if (subState != 30) {
            return;
        }
        int selection = handleMenuInput2();
        setItemFrames(0x1F, 0x20, 0);
        if (selection <= 0) {
            return;
        }
        System.out.println(new StringBuffer().append("selection:").append(selection).toString());
        switch (selection) {
            case 203:
                nextGameState = 50;
                setGameState(20);
                break;
            case 512:
                if (hasExtraOption) {
                    nextGameState = 430;
                } else {
                    nextGameState = 270;
                }
                charIndex = 4;
                setGameState(20);
                return;
            case 513:
                nextGameState = 170;
                charIndex = 3;
                setGameState(20);
                return;
            case 514:
                // dialogOpen is raised before the switch to state 230.
                dialogOpen = true;
                nextGameState = 230;
                setGameState(20);
                return;
            default:
                return;
        }
    }

    private static void paintModeMenu() {
        drawBackground();
        resetFrames();
        drawMenuItem(29, 511);
        // menuCursor indexes ballPositionTable to pick the caption, so it must stay within that
        // table's length.
        drawMenuItem(30, ballPositionTable[menuCursor]);
        drawMenuItems();
    }

    /**
     * Question overlay. Setup restores the saved screen if a question was already shown, then
     * marks the overlay active. At subState 30 it shows the question from the stored values and
     * records that one was shown.
     */
    private static void updateQuestionMenu() {
        if (subState != 0) {
            if (subState != 30) {
                return;
            }
            // masseTutorialStep is passed third and dialogTimer2 fourth, the reverse of the order
            // enterQuestionMenu receives them in.
            showQuestionDefault(ballSunkCount, savedY, masseTutorialStep, dialogTimer2, 9);
            isGameInProgress = true;
            return;
        }
        if (isGameInProgress) {
            returnFromQuestionMenu();
            isGameInProgress = false;
        }
        setCurrentFrameSet(9);
        inQuestionMenu = true;
        subState = 10;
    }

    private static void startQuestion(int sunkCount, int savedYValue, int timerValue, int stepValue) {
        enterQuestionMenu(sunkCount, savedYValue, timerValue, stepValue, false);
    }

    /**
     * Snapshots the current state, step, layout, gameMode2 and gameMode, and stores the four
     * question values in statics. It then moves to state 380, pushing the current state when
     * pushState is true. idleCounter grows by 1 here and by 1 more on return.
     */
    private static void enterQuestionMenu(int sunkCount, int savedYValue, int timerValue, int stepValue, boolean pushState) {
        System.out.println("paint back buffer");
        initGraphics();
        System.out.println("go to question menu");
        isGameInProgress = false;
        savedGameState = gameState2;
        savedScreen = subState;
        savedScreenLayers = currentFrames;
        savedKind = gameMode2;
        savedMode = gameMode;
        GameCanvas.ballSunkCount = sunkCount;
        GameCanvas.savedY = savedYValue;
        GameCanvas.dialogTimer2 = timerValue;
        GameCanvas.masseTutorialStep = stepValue;
        if (pushState) {
            pushGameState(380);
        } else {
            enterState(380);
        }
        idleCounter++;
    }

    /**
     * Restores only the saved state, step and layout, sets breakPhase to 2 and then enters state
     * 500. savedKind and savedMode are not read here.
     */
    private static void returnFromQuestionMenu() {
        inQuestionMenu = false;
        breakPhase = 2;
        System.out.println("back from question menu");
        gameState2 = savedGameState;
        subState = savedScreen;
        currentFrames = savedScreenLayers;
        enterState(500);
        idleCounter++;
    }

    private static void refreshScreen() {
        drawBackground();
    }

    /**
     * Back-buffer screen. Once active, key 0x8000 either runs one pending autosave and moves to
     * state 650, or calls returnFromTutorial. autoSave is cleared first so the save happens only
     * once.
     */
    private static void updateGameBuffer() {
        if (subState == 0) {
            System.out.println("paint game in backbuffer");
            initGraphics();
            setCurrentFrameSet(54);
            drawAll(true);
            subState = 10;
            return;
        }
        if (subState != 30 || (keyState2 & 0x8000) == 0) {
            return;
        }
        if (autoSave) {
            autoSave = false;
            saveGeneralData();
            enterState(650);
            return;
        }
        returnFromTutorial();
    }

    private static void paintGameOver() {
        drawBackground();
        resetFrames();
        if (isGameInProgress) {
        }
        drawMenuItem(12, 66);
        if (System.currentTimeMillis() % 1000L > 500L) {
            drawPageIndexed(backGraphics, fontArray, null, 744, 0, 320, 460, 3);
        }
    }

    /**
     * Coin-toss style choice with two steps held in dialogTimer. Step 0 waits for selection 34
     * (answer 0) or 33 (answer 1) and then picks a random animation for element 7. Step 1 counts
     * choiceTimer up to 32 before resolving.
     */
    private static void updateDirectionChoice() {
        if (subState == 0) {
            setCurrentFrameSet(13);
            initMenuScrolled(buttonLayoutA, 0x03, 0x2);
            focusIndex = 0;
            menuCursor = 0;
            dialogTimer = 0;
            updateChoiceButtons();
            drawAll(true);
            subState = 10;
            return;
        }
        if (subState != 30) {
            return;
        }
        switch (dialogTimer) {
            case 0:
                int selection = handleMenuInput2();
                focusIndex = menuCursor;
                if (selection == 34 || selection == 33) {
                    if (selection == 34) {
                        choiceAnswer = 0;
                    } else if (selection == 33) {
                        choiceAnswer = 1;
                    }
                    dialogTimer = 1;
                    choiceTimer = 0;
                    setCurrentFrameSet(13);
                    // The random id is later used as an index into characterTypes, so it has to
                    // stay below characterTypes.length.
                    setFrameAnimId(7, (short) FixedMath.randomInt(0, characterTypes.length));
                    selectFrameSet(13);
                    updateChoiceButtons();
                    initState(5);
                    return;
                }
                break;
            case 1:
                if (choiceTimer >= 32) {
                    choiceFlag = false;
                    // The guessing player starts (currentPlayer2 0) when the drawn type equals the
                    // answer. For example, answer 1 with characterTypes[id] equal to 1 gives 0;
                    // any mismatch gives 1.
                    currentPlayer2 = characterTypes[getElementAnimId(13, 7)] == choiceAnswer ? 0 : 1;
                    setCurrentFrameSet(53);
                    drawItemText(2, 665, -1);
                    chooseNextState();
                } else {
                    choiceTimer++;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Elements 5 and 6 are visible only in step 0, and element 7 only in step 1.
     */
    private static void updateChoiceButtons() {
        setElementVisible(13, 6, dialogTimer == 0);
        setElementVisible(13, 5, dialogTimer == 0);
        setElementVisible(13, 7, dialogTimer == 1);
    }

    private static void paintDirectionChoice() {
        setCurrentFrameSet(13);
        // Clears a 640 by 101 band starting at y 103 before drawing the dialog. Frame set 53 is
        // restored at the end, since the update side also switches back to 53.
        fillBackBufferRect(0, 103, 640, 101);
        resetFrames();
        if (dialogTimer == 0) {
            drawMenuItem(2, 664);
        } else {
            drawMenuItem(2, 666);
        }
        setCurrentFrameSet(53);
    }

    /**
     * Ball-group choice. Selections 0x20 and 0x1f assign the two groups in opposite orders
     * depending on currentPlayer2. Selection 0x29b opens step 1, which any key in mask 0x14020
     * closes again.
     */
    private static void updateSideChoice() {
        if (subState == 0) {
            setCurrentFrameSet(14);
            initMenuScrolled(bonusOffsets, 0x0e, 0x3);
            focusIndex = 0;
            menuCursor = 0;
            choiceStep = 0;
            updateSideButtons();
            drawAll(true);
            subState = 10;
            return;
        }
        if (subState != 30) {
            return;
        }
        switch (choiceStep) {
            case 0:
                int selection = handleMenuInput2();
                focusIndex = menuCursor;
                if (selection == 0x20) {
                    setCurrentFrameSet(0x35);
                    // For example, with currentPlayer2 0, 0x20 calls chooseBall(1, 0) and 0x1f
                    // calls chooseBall(0, 1); with currentPlayer2 1 the pairs swap.
                    if (currentPlayer2 == 0) {
                        chooseBall(0x1, 0x0);
                    } else {
                        chooseBall(0x0, 0x1);
                    }
                    chooseNextState();
                    initState(0x5);
                    return;
                }
                if (selection == 0x1f) {
                    setCurrentFrameSet(0x35);
                    if (currentPlayer2 != 0) {
                        chooseBall(0x1, 0x0);
                    } else {
                        chooseBall(0x0, 0x1);
                    }
                    chooseNextState();
                    initState(0x5);
                    return;
                }
                if (selection == 0x29b) {
                    choiceStep = 0x1;
                    updateSideButtons();
                    initState(0x5);
                    return;
                }
                break;
            case 1:
                if ((keyState2 & 0x14020) != 0) {
                    choiceStep = 0;
                    updateSideButtons();
                    initState(5);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Step 0 shows every element of frame set 14. Step 1 shows only elements 5 and 7.
     */
    private static void updateSideButtons() {
        for (int index = 0; index < tileLayers[14].length; ++index) {
            if (choiceStep == 0) {
                setElementVisible(14, index, true);
            } else if (index != 5 && index != 7) {
                setElementVisible(14, index, false);
            } else {
                setElementVisible(14, index, true);
            }
        }
    }

    private static void paintSideChoice() {
        setCurrentFrameSet(14);
        resetFrames();
        if (choiceStep == 0) {
            drawMenuItem(10, 668);
            drawMenuItems();
        }
        if (choiceStep != 0) {
            drawMenuFrame(19, -1);
        }
        setCurrentFrameSet(53);
    }

    /**
     * Two-page notice. Setup clears hasExtraOption and saves it, so from then on mode-menu option
     * 512 goes straight to state 270.
     */
    private static void updateToggleMenu() {
        if (subState == 0) {
            toggleStep = 0;
            setCurrentFrameSet(39);
            setToggleButtons(toggleStep < 1);
            drawAll(true);
            hasExtraOption = false;
            saveProfile();
            subState = 10;
        } else {
            // Layout cell [1][5] takes value 6 while a key in mask 0x14020 is down and 2
            // otherwise.
            currentFrames[1][5] = (short) ((keyState2 & 0x14020) != 0 ? 6 : 2);
        }

        // Either key mask turns to the second page, but only 0x14020 leaves for state 270.
        // initState(5) runs twice when the page turns. Key 0x8000 is checked only when neither
        // mask matched, and it goes to state 110.
        if ((keyState2 & 0x14020) != 0 || (keyState2 & 0x900) != 0) {
            if (toggleStep < 1) {
                toggleStep++;
                initState(5);
            } else if ((keyState2 & 0x14020) != 0) {
                setGameState(270);
            }
            initState(5);
            return;
        }
        if ((keyState2 & 0x8000) != 0) {
            setGameState(110);
        }
    }

    /**
     * true shows elements 1 and 2 and hides 3 to 9 of set 39; false does the reverse.
     */
    private static void setToggleButtons(boolean flag) {
        setElementVisible(39, 1, flag);
        setElementVisible(39, 2, flag);
        for (int index = 3; index <= 9; ++index) {
            setElementVisible(39, index, !flag);
        }
    }

    private static void paintToggleMenu() {
        drawBackground();
        resetFrames();
        boolean firstRound;
        // Visibility is recomputed on every paint, so it follows toggleStep even if the update
        // pass has not run yet.
        setToggleButtons(firstRound = toggleStep < 1);
        if (firstRound) {
            drawMenuItem(10, 450);
        } else {
            drawMenuItem(11, 451);
            drawMenuItem(12, 452);
        }
        if (System.currentTimeMillis() % 1000L > 500L) {
            drawPageIndexed(backGraphics, fontArray, null, 744, 0, 320, 466, 3);
        }
        drawMenuFrame(19, -1);
    }
}
