/*
 * Runs one frame of a pool game's state machine. gameState picks the screen or phase of play,
 * subState says whether that state is being entered (0), left (20) or is active (30), and every
 * branch reads and writes the shared static fields declared below. A match runs from setup (500)
 * through the pre-match screens (640, 650, 505 and the mode intros), then cue ball placement (510,
 * or 600 for a side not driven by keys), aiming (520), spin (620), power (530), the strike (540),
 * the rolling shot (550) and rule handling (560). Rule handling either starts the next turn or
 * ends in the game-over and result dialogs (580, 506). Sides whose playerTypes entry is not -1 are
 * steered through the planner in ballQueue (610) instead of the keys, and each shot state relies
 * on flags set by the state before it, so the order of states matters. Before the switch a busy
 * message queue may take the whole frame; after it, a released soft key inside the in-game range
 * opens the pause menu.
 */
import javax.microedition.lcdui.Canvas;

/**
 * All state is static, so every method here works on a single shared game context; GameListener
 * supplies the tables read by this update, such as DEFAULT_AIM_ANGLES, DEFAULT_AIM_OFFSETS and
 * POWER_FACTORS.
 */
public final class GameCanvas extends Canvas implements Runnable, GameListener {
    /**
     * Bit set of keys held this frame, read by the aiming, spin and power states; keyState2 is
     * tested alongside it wherever held keys steer the cue, so either set can trigger the same
     * action.
     */
    public static int keyState;
    /**
     * Key bits released this frame: a released soft key (32768 or 65536, chosen by
     * Config.softKeysSwapped) opens the pause menu at the end of the frame, and a released 0x100
     * in aiming opens the aim window.
     */
    public static int keysReleased;
    static long[] keyPressTimes = new long[21];
    static long[] keyReleaseTimes = new long[21];
    static int rawKeyState;
    static int prevKeyState;
    static int keyState2;
    /**
     * Key bits tested where an action should fire once per press: advancing dialogs, confirming
     * placement, moving from aim to power, and toggling masse with 0x40000 in the spin state.
     */
    static int keysPressed;
    static boolean wasPaused = false;
    /**
     * Read during cue ball placement: when set, settings state 300 is pushed and the flag is
     * cleared, so one request opens it only once.
     */
    public static boolean paused = false;
    public static int highlightColor = -256;
    public static int scrollOffset = 0;
    public static int viewOffsetX = 0;
    public static int viewOffsetY = 0;
    public static int shakeX = 0;
    public static int shakeY = 0;
    public static int shakeTime = 0;
    public static long lastFrameTime = 0L;
    public static long pauseStartTime = -1L;
    public static int frameCount;
    public static boolean soundOn = false;
    public static boolean vibrationOn = false;
    public static boolean debugMode = false;
    public static boolean soundPaused = false;
    public static long keyHoldTime = 0L;
    public static int pendingState = -1;
    public static int pendingSubState = -1;
    /**
     * Upper bound applied to animStep on every activity frame of the power-limited state, before
     * the general 16384 cap; with the start value 0 the meter there stays at 0.
     */
    public static int powerLimit = 0;
    /**
     * Starts at 30; both power states and the planner's move to the strike set it to 40.
     */
    public static int frameDelay = 30;
    /**
     * While a hint dialog is pending, cue placement and aiming ignore all other input until a
     * confirm key (0x4020) dismisses it.
     */
    static boolean hasPendingDialog = false;
    /**
     * Text and button ids of the pending hint; -1 means none, and leaving placement resets all
     * three to -1.
     */
    static int dialogTextId = -1;
    static int dialogOkId = -1;
    static int dialogCancelId = -1;
    /**
     * One bit per hint already shown, so each hint appears once: 1 for placement, 2 for aiming and
     * 8 for the power-limited state. The start value 21 is binary 10101, so bit 1 is already set
     * while bits 2 and 8 start clear.
     */
    static int shownHintsMask = 21;
    public static Actor[] actors;
    public static short[][] currentFrames;
    static int[] layoutData;
    static int menuSelection;
    static int levelSelection;
    static int transitionDelay;
    static boolean bufferReady;
    static boolean inGameActive;
    static int optionIndex;
    static int pauseIndex;
    static int resultIndex;
    static boolean soundLoaded;
    static boolean menuVisible;
    static final int[] menuItems;
    static boolean charSelectDone;
    static short[] menuTextIds;
    static int scrollY;
    static int shopIndex;
    static int profileIndex;
    static int[] questionOptions;
    static int[] skinIds;
    static boolean postGameShown;
    static boolean messageShown;
    static int shotCount;
    static int turnCount;
    static String statusText;
    static int messageCount;
    static int messageTimer;
    static int femaleRivalIndex;
    static int maleRivalIndex;
    static final int[] ballScoreTable;
    static final int[] bonusTable;
    static int stateFlags;
    public static boolean aimLocked;
    static int guideCount;
    static int pocketCount;
    static int aimStep;
    static int shotTimer;
    static int shotFrames;
    static boolean skipping;
    static int bonusCount;
    static int groupChoice;
    static int playerSwitchCount;
    static boolean rulesApplied;
    static boolean resumeMatch;
    static int challengeTarget;
    static int challengeScore;
    static int challengeTime;
    static int challengeShots;
    static final int[] challengeGoals;
    static int tutorialStep;
    static int challengeRound;
    static int trickIndex;
    static Actor trickCue;
    static Actor trickTarget;
    static Actor trickMarker;
    /**
     * Shot planner used by states 600 and 610: reset, then started for the side in currentPlayer2,
     * and polled with isFinished together with the entry of ballIndexQueue at queueIndex.
     */
    static ShotPlanner ballQueue;
    /**
     * Set on entering power, on entering aim while isCueVisible is set, and in the power-limited
     * state; cleared when a shot starts playing and when power is left.
     */
    static boolean inputLocked;
    static boolean isAimEnabled;
    static boolean isPowerCharging;
    static boolean isPlacingCueBall;
    static boolean isPlacementPhase;
    static boolean guideVisible;
    static boolean cueInHand;
    static boolean isFoulShown;
    static boolean hasSaveData;
    /**
     * While set, the pause check at the end of the frame is skipped; it is cleared once m_gameTime
     * reaches aimWindowEnd, the state leaves 520 or aimOffset moves off the side's default.
     */
    static boolean isCueBallHit;
    /**
     * Set to m_gameTime + 1000 when key 0x100 is released in aiming with aimOffset still at the
     * side's default.
     */
    static long aimWindowEnd;
    static boolean skipDone;
    /**
     * Per-state value: 21 in dialogs, 35 during aiming and after spin, 30 while charging power and
     * 18 while a shot plays; shutdown branches reset it to -1, and the power and shot values are
     * skipped in trick mode.
     */
    static int cursorY3;
    /**
     * Holds the text id of the current dialog: states 505, 506 and 630 set it, and 505 and 630
     * pass it to getPageCount(76, ...) to count that dialog's pages.
     */
    static int bestScore2;
    /**
     * -1 from match setup until a result is known; at game over 0 means the first player won, and
     * the post-match dialog picks its text by whether it is 1. The side taking the turn is tracked
     * separately in currentPlayer2.
     */
    static int currentPlayer;
    static int targetBall;
    static int targetPocket;
    /**
     * Reset at setup to the current side's entry in GameListener.DEFAULT_AIM_ANGLES.
     */
    static int aimAngle;
    /**
     * Compared with DEFAULT_AIM_OFFSETS for the current side to decide whether the 0x100 aim
     * window may open or stay open.
     */
    static int aimOffset;
    /**
     * Aim rotation step: 30 while no turn key is held, then 2 more for each frame a turn key stays
     * held, up to 60. The step used is the value before the increase, so a held key turns by 30,
     * 32, 34 and so on, and keys 2 and 8 use half of it.
     */
    static int cueSpeed;
    /**
     * The strike state waits until this is at most 90112 before playing the shot sound and moving
     * on.
     */
    static int cueForce;
    /**
     * Masse toggle: flipped by key 0x40000 in the spin state unless masseDisabled is set, logged
     * as masse when the shot fires; switching it off calls rotateCue(0).
     */
    static boolean cuePlaced;
    /**
     * Placement speed: 16384, plus 8192 for each frame an aim key stays held, capped at 49152, so
     * four held frames give 16384 + 4 * 8192 = 49152.
     */
    static int placementSpeed;
    static boolean showBreakHint;
    /**
     * Power meter position, kept between 0 and 16384; fadeTarget (+1 or -1) is the direction it
     * moves on the next frame.
     */
    static int animStep;
    static int fadeTarget;
    static int currentPlayer2;
    static Ball selectedBall;
    static boolean cueBallPlaced;
    static boolean isBreakDone;
    static boolean isCrowdMuted;
    static boolean isCueBallInHand;
    static boolean hasBallBeenPlaced;
    static boolean bonusEarned;
    static boolean isCueVisible;
    static boolean isFoulPending;
    static boolean isPositioningWhiteBall;
    static boolean isScratch;
    static boolean hadFoul;
    static boolean shotStarted;
    static boolean isBreakFoul;
    static boolean hintsEnabled;
    static boolean isCueBallRespawn;
    static boolean isFoulDone;
    static boolean cueBallSwapped;
    static boolean isAimAdjusted;
    /**
     * In state 600, cueStartPos keeps the cue ball's position before the move and cueEndPos the
     * spot being tried; the ball is drawn at the start position while its logical position
     * changes.
     */
    static int[] cueStartPos;
    static int[] cueEndPos;
    static int currentShotIndex;
    static int[] cameraOffset;
    static int[] aimPos;
    /**
     * -1 marks a side whose placement, aiming and prompts come from keys; other sides go through
     * the planner. 0 is the value tested for always-skip and for the win checks at game over.
     */
    static int[] playerTypes;
    static int[] playerCharacters;
    /**
     * Per shot index, a list whose first ballCountPerPlayer entries are in use; in game mode 2 a
     * foul or fault marks entries equal to 9 with -1.
     */
    static int[][] ballTouchCounts;
    static int[] ballCountPerPlayer;
    static int m_fadeControlFlag;
    static int ballIndex;
    static boolean isDialogActive;
    static int[] previousCharacter;
    static long startTime;
    /**
     * Number of shots skipped since match setup; the third skip, with alwaysSkip off, asks whether
     * every shot should be skipped.
     */
    static int m_skipTimerValue;
    static int betChoiceState;
    static boolean isPendingPowerUp;
    /**
     * Zeroed at match setup; the game-over state waits until it is no longer positive before
     * moving on.
     */
    static long gameOverTimer;
    static int gameState;
    static int subState;
    /**
     * State 5 while power charges, 4 during the strike and 0 once the strike is over.
     */
    static Ball powerBall;
    static Ball aimBall;
    static Ball cueBall3;
    static Ball eightBall;
    static boolean hasMasseLevel;
    static boolean masseDisabled;
    static int challengeIndex2;
    static int tableVariant;
    /**
     * Rule result bits: 8 and 0x10 are read as game won and lost, 0x4000 and 0x40000 as foul and
     * fault, and 2 as change of player. Cleared before every shot once isBreakDone is set.
     */
    static int ruleFlags;
    static boolean hasBoard;
    /**
     * Four entries per side, read at index (side << 2).
     */
    static int[] characterHistory;
    static int pocketedCount;
    /**
     * 14 ints per character; entries 9 and 10 of a character's block hold the cue ball's start x
     * and y, so character 2 uses indices 37 and 38.
     */
    static int[] ballStartPositions;
    /**
     * Ball indices fed to changeGameState during planning; a -1 at queueIndex, together with
     * ballQueue.isFinished, ends planning.
     */
    static int[] ballIndexQueue;
    static int queueIndex;
    static int messageId;
    static boolean isPlayerTwo;
    static boolean autoSave;
    static int[] messageIds;
    static boolean messageDone;
    static boolean bonusFlag;
    static boolean prizeSelected;
    static boolean trickMode;
    static long m_gameTime;
    /**
     * Multiplies the power meter's base step each frame.
     */
    static int frameTicks;
    static int menuDepth;
    static boolean alwaysSkip;
    /**
     * Rule set: 1 allows the group choice after the break and 2 enables the ball-9 handling in
     * rule processing.
     */
    static int gameMode;
    /**
     * Match type: 1 skips the rival intro, 2 counts bonusHits, 3 is versus, 4 is trick play and 5
     * is the challenge.
     */
    static int gameMode2;
    /**
     * Indexed by the shop value of a rival id; true counts a versus loss as a female rival's win,
     * false as a male rival's.
     */
    static final boolean[] genderTable;
    /**
     * Used as the rival id in versus mode: 10 skips the loss tally, and 8 is required for
     * achievement 13.
     */
    static int achievementCount;
    static int characterIndex;
    /**
     * In match type 2, counts finished matches not won by the first player; below 3 the game
     * returns to state 320, and at 3 it leaves with delay 110.
     */
    static int bonusHits;
    static int consecutiveFouls;
    static boolean autoPlay;
    static int femaleRivalWins;
    static int maleRivalWins;
    static boolean[] hasPlayerSeenMessage;
    /**
     * Incremented and saved on each win by a key-driven side over a side of type 0 without a cue
     * foul; achievement 22 unlocks when it reaches exactly 3.
     */
    static int aiWinStreak;
    static boolean hasCueFoul;
    static boolean cueBallFlag;
    static boolean usedHint;
    static boolean bonusReady;
    static boolean isCueBallNotPocketed;
    static boolean isAlmostPocketed;
    static boolean crowdPlayedThisTurn;
    /**
     * While crowdPlayedThisTurn is set, the first 1640 of m_gameTime after this moment in rule
     * activity only update the message queue.
     */
    static long timeFaultStarted;

    // Sub-states: 0 = init, 20 = shutdown, 30 = activity.
    private static void updateFrame() {
        // During that span nothing else runs, so the next turn cannot start until it has passed.
        if (gameState == 560 && subState == 30 && crowdPlayedThisTurn && m_gameTime - timeFaultStarted < 1640L) {
            System.out.println("s_crowdPlayedThisTurn s_timeFaultStarted:" + timeFaultStarted
                + " s_updateTimer-s_timeFaultStarted:" + (m_gameTime - timeFaultStarted));
            updateMessageQueue();
            return;
        }
        // Activity frames run the general update first; a message queue that reports itself busy
        // then takes the rest of the frame, except in the question menu (380), whose update still
        // runs.
        if (subState == 30) {
            updateState();
        }
        if (subState == 30 && gameState != 380 && updateMessageQueue()) {
            return;
        }
        inGameActive = true;
        // Labels route control: break handled goes on to the checks after the switch, break
        // powerLimited runs the power-limited block, and break rivalIntro runs the rival intro
        // block; a plain break, used only by 640 and 650, runs the pre-match choice, which itself
        // ends with break rivalIntro.
        handled: {
            // state 505, also reached after the shared rival-intro setup of states 640 and 650
            rivalIntro: {
                // state 690, also reached from state 620 with an unknown sub-state
                powerLimited: {
                    // Entry and exit branches mostly return, so on those frames the pause check at
                    // the end is skipped.
                    switch (gameState) {
                        case 60:
                            updateSplash();
                            break handled;
                        case 70:
                            updateIntro();
                            break handled;
                        case 120:
                            handleMenuInput();
                            break handled;
                        case 130:
                            updateLevelSelect();
                            break handled;
                        case 240:
                            updateGameBuffer();
                            break handled;
                        case 280:
                            updateOptions();
                            break handled;
                        case 300:
                            updateSettings();
                            break handled;
                        case 310:
                            updateHelp();
                            break handled;
                        case 320:
                            updateCharacterSelect();
                            break handled;
                        case 340:
                            updateAbout();
                            break handled;
                        case 350:
                            updateScrollText();
                            break handled;
                        case 360:
                            updateProfile();
                            break handled;
                        case 380:
                            System.out.println("update question menu");
                            updateQuestionMenu();
                            break handled;
                        case 400:
                            updateSkinSelect();
                            break handled;
                        case 460:
                            updateShop();
                            break handled;
                        case 500:
                            // Match setup runs once on entry: it clears the turn flags, starts the
                            // mode, gives the first turn to side 0 with its default aim, and loads
                            // frame set 53 with both characters before moving to 640.
                            if (subState == 0) {
                                m_fadeControlFlag = 0;
                                m_skipTimerValue = 0;
                                cueInHand = false;
                                isPlacementPhase = false;
                                isPendingPowerUp = false;
                                resetState();
                                startGameMode(true);
                                currentPlayer2 = 0;
                                aimAngle = GameListener.DEFAULT_AIM_ANGLES[currentPlayer2];
                                aimOffset = GameListener.DEFAULT_AIM_OFFSETS[currentPlayer2];
                                setCurrentFrameSet(53);
                                clearPocketTables();
                                // Portrait frames are 13 plus the character index, so character 2
                                // gives frame 15; in versus mode the right-hand character is first
                                // mapped through getShopValue.
                                int leftFrame = 13 + playerCharacters[0];
                                int rightFrame;
                                if (gameMode2 != 3) {
                                    rightFrame = 13 + playerCharacters[1];
                                } else {
                                    rightFrame = 13 + getShopValue(playerCharacters[1]);
                                }
                                currentFrames[3][3] = (short) leftFrame;
                                currentFrames[4][3] = (short) rightFrame;
                                setFrameDuration(8, characterIndex);
                                resetBallScores();
                                targetBall = -1;
                                targetPocket = -1;
                                gameOverTimer = 0L;
                                currentPlayer = -1;
                                inputLocked = false;
                                isAimEnabled = false;
                                isPlacingCueBall = false;
                                isPowerCharging = false;
                                menuDepth = 2;
                                enterState(640);
                                return;
                            }
                            break handled;
                        case 505:
                            break rivalIntro;
                        case 506:
                            // Post-match dialog: the text id comes from the rival's block of
                            // three, 455 when currentPlayer is 1 and 456 otherwise, so rival
                            // character 2 gives 461 or 462.
                            if (subState == 0) {
                                currentPlayer2 = 1;
                                cueInHand = true;
                                cursorY3 = 21;
                                System.out.println("CCCCCCCC");
                                if (currentPlayer == 1) {
                                    if (gameMode2 != 3) {
                                        bestScore2 = 455 + playerCharacters[1] * 3;
                                    } else {
                                        bestScore2 = 455 + getShopValue(playerCharacters[1]) * 3;
                                    }
                                } else if (gameMode2 != 3) {
                                    bestScore2 = 456 + playerCharacters[1] * 3;
                                } else {
                                    bestScore2 = 456 + getShopValue(playerCharacters[1]) * 3;
                                }
                                // Versus mode records the outcome: a loss adds one win for the
                                // rival's gender unless the rival id is 10, and the profile is
                                // saved; a win against the last female or the last male rival
                                // unlocks achievement 15 or 14.
                                if (gameMode2 == 3) {
                                    updateVersusResults();
                                    boolean gameWon = (ruleFlags & 8) != 0;
                                    boolean gameLost = (ruleFlags & 0x10) != 0;
                                    boolean lastFemaleRival = isLastFemaleRival();
                                    boolean lastMaleRival = isLastMaleRival();
                                    if (gameLost) {
                                        if (achievementCount != 10) {
                                            System.out.println("k_gameMode_versus failed s_pub_RivalCharacterId:"
                                                + achievementCount + " realId:" + getShopValue(achievementCount));
                                            System.out.println("gender :" + genderTable[getShopValue(achievementCount)]);
                                            if (genderTable[getShopValue(achievementCount)]) {
                                                femaleRivalWins++;
                                            } else {
                                                maleRivalWins++;
                                            }
                                        }
                                        saveProfile();
                                    } else if (gameWon && lastFemaleRival) {
                                        unlockAchievement(15);
                                    } else if (gameWon && lastMaleRival) {
                                        unlockAchievement(14);
                                    }
                                    // A win with rival id 8, before any rival has a recorded win,
                                    // also unlocks achievement 13.
                                    if (gameWon && achievementCount == 8 && femaleRivalWins == 0 && maleRivalWins == 0) {
                                        unlockAchievement(13);
                                    }
                                }
                                return;
                            }
                            if (subState == 20) {
                                cueInHand = false;
                                cursorY3 = -1;
                                System.out.println("7777");
                                return;
                            }
                            // Activity waits for a confirm key (0x4020) or the active soft key,
                            // whose bit depends on Config.softKeysSwapped.
                            if ((keysPressed & 0x4020) == 0
                                && (keysPressed & (Config.softKeysSwapped ? 65536 : 32768)) == 0) {
                                break handled;
                            }
                            // Match type 2: a first-player win leaves through state 20 with delay
                            // 200; otherwise bonusHits grows and is saved before choosing between
                            // 320 and leaving.
                            if (gameMode2 == 2) {
                                if (currentPlayer == 0) {
                                    transitionDelay = 200;
                                    setGameState(20);
                                    break handled;
                                }
                                bonusHits++;
                                saveProfile();
                                if (bonusHits < 3) {
                                    enterState(320);
                                    break handled;
                                }
                                transitionDelay = 110;
                                setGameState(20);
                                break handled;
                            }
                            // In versus mode the first press shows one result frame, 78 when
                            // currentPlayer is 1 and 79 otherwise, with an animation picked from
                            // betChoiceState; the next press finds one visible, hides both and
                            // opens 280.
                            if (gameMode2 == 3) {
                                if (isFrameVisible(78) == 0 && isFrameVisible(79) == 0) {
                                    playSoundAsync(7, 1, 100, 100);
                                    System.out.println("66666666");
                                    if (currentPlayer == 1) {
                                        setFrameVisible(78, true);
                                        setFrameAnimId(78, 3 + betChoiceState > 3 ? 3 : 3 + betChoiceState);
                                        break handled;
                                    }
                                    setFrameVisible(79, true);
                                    setFrameAnimId(79, betChoiceState > 3 ? 3 : betChoiceState);
                                    break handled;
                                }
                                setFrameVisible(78, false);
                                setFrameVisible(79, false);
                                enterState(280);
                                break handled;
                            }
                            enterState(280);
                            break handled;
                        case 510:
                            // Placement entry resets the aim ball to state 0 and shows it, then
                            // stops the cue ball, clears its target, spin and pocketed flag, and
                            // sets it to state and animation 5 with draw mode 3 as the selected
                            // ball.
                            if (subState == 0) {
                                inputLocked = false;
                                isAimEnabled = false;
                                isPlacingCueBall = true;
                                cueBallPlaced = false;
                                aimBall.state = 0;
                                aimBall.sprite.setAnimation(0);
                                aimBall.moving = false;
                                aimBall.visible = true;
                                cueBall3.moving = false;
                                cueBall3.target = null;
                                cueBall3.pocketed = false;
                                cueBall3.spinX = 0;
                                cueBall3.spinY = 0;
                                cueBall3.state = 5;
                                cueBall3.sprite.setAnimation(5);
                                cueBall3.drawMode = 3;
                                selectedBall = cueBall3;
                                placementSpeed = 16384;
                                // The placement hint is offered only to a key-driven side, only
                                // while bit 1 is clear and cueInHand is false.
                                if ((shownHintsMask & 1) == 0 && playerTypes[currentPlayer2] == -1 && !cueInHand) {
                                    hasPendingDialog = true;
                                    dialogTextId = 729;
                                    dialogOkId = 86;
                                    dialogCancelId = 87;
                                    shownHintsMask |= 1;
                                }
                                if (!isBreakDone) {
                                    showBreakHint = true;
                                }
                                return;
                            }
                            // Leaving placement sets hasBallBeenPlaced, which state 600 uses to
                            // choose between placement and planning.
                            if (subState == 20) {
                                isPlacingCueBall = false;
                                isPositioningWhiteBall = false;
                                isCueBallInHand = false;
                                hasBallBeenPlaced = true;
                                dialogTextId = -1;
                                dialogOkId = -1;
                                dialogCancelId = -1;
                                return;
                            }
                            if (paused) {
                                pushGameState(300);
                                paused = false;
                            }
                            // Once the aim ball reaches state 1, its animation is switched to
                            // match.
                            if (aimBall.state == 1 && aimBall.sprite.animation != 1) {
                                aimBall.sprite.setAnimation(1);
                            }
                            // A confirm press that finds a hint pending only dismisses it; other
                            // input resumes on the next frame.
                            if ((keysPressed & 0x4020) != 0 && hasPendingDialog) {
                                hasPendingDialog = false;
                                break handled;
                            }
                            if (hasPendingDialog) {
                                break handled;
                            }
                            if (playerTypes[currentPlayer2] == -1) {
                                if (isAimKeyHeld()) {
                                    placementSpeed += 8192;
                                } else {
                                    placementSpeed = 16384;
                                }
                            }
                            // The cap applies to every side, so placementSpeed never exceeds 49152
                            // here.
                            placementSpeed = placementSpeed < 49152 ? placementSpeed : 49152;
                            if (playerTypes[currentPlayer2] == -1) {
                                // A key-driven side leaves only on confirm, after cueBallPlaced is
                                // set and Ball.isOverlapping reports no overlap; other sides go to
                                // planning (610) as soon as cueBallPlaced is set.
                                if ((keysPressed & 0x4020) != 0 && cueBallPlaced && !Ball.isOverlapping(cueBall3)) {
                                    enterState(520);
                                }
                                break handled;
                            }
                            if (cueBallPlaced) {
                                enterState(610);
                            }
                            break handled;
                        case 520:
                            // Aiming entry locks input while isCueVisible is set; the guide is
                            // shown only once isBreakDone is set.
                            if (subState == 0) {
                                if (!isCueVisible) {
                                    inputLocked = false;
                                } else {
                                    inputLocked = true;
                                }
                                isAimEnabled = true;
                                if (isBreakDone) {
                                    guideVisible = true;
                                }
                                isFoulPending = false;
                                if ((shownHintsMask & 2) == 0 && isCueVisible && !cueInHand) {
                                    hasPendingDialog = true;
                                    dialogTextId = 732;
                                    dialogOkId = 86;
                                    dialogCancelId = 87;
                                    shownHintsMask |= 2;
                                }
                                // Guides and aim are reset on every entry. After the break a new
                                // target is chosen with cycleCueTarget(1, true), except when
                                // returning from a cancelled power charge, which keeps the target
                                // and clears isPendingPowerUp.
                                clearGuides();
                                resetAim();
                                if (isBreakDone) {
                                    if (isPendingPowerUp) {
                                        isPendingPowerUp = false;
                                    } else {
                                        cycleCueTarget(1, true);
                                    }
                                }
                                isAimAdjusted = true;
                                // After the break, with the cue visible, no board and the side not
                                // yet shown its message, the group choice opens in rule set 0 with
                                // match type 1, and in rule set 1 for a key-driven side.
                                if (isBreakDone && isCueVisible && !hasBoard && !hasPlayerSeenMessage[currentPlayer2]) {
                                    if (gameMode == 0 && gameMode2 == 1) {
                                        showGroupChoice();
                                        return;
                                    }
                                    if (gameMode == 1 && playerTypes[currentPlayer2] == -1) {
                                        showGroupChoice();
                                    }
                                }
                                return;
                            }
                            if (subState == 20) {
                                guideVisible = false;
                                return;
                            }
                            if (subState == 30) {
                                if ((keysPressed & 0x4020) != 0 && hasPendingDialog) {
                                    hasPendingDialog = false;
                                } else if (!hasPendingDialog) {
                                    if (gameMode2 == 4 && trickMode) {
                                        updateTrickAim();
                                    } else {
                                        if (!hasMasseLevel) {
                                            cursorY3 = 35;
                                        }
                                        // Only the first matching key in this order acts: 0x2040
                                        // turns by minus cueSpeed, 0x1010 by plus, 0x80 and 0x200
                                        // step the target backwards and forwards, and 2 and 8 turn
                                        // at half speed.
                                        if (isCueVisible) {
                                            int rotation = 0;
                                            if ((keyState & 0x2040) != 0 || (keyState2 & 0x2040) != 0) {
                                                rotation = -cueSpeed;
                                            } else if ((keyState & 0x1010) != 0 || (keyState2 & 0x1010) != 0) {
                                                rotation = cueSpeed;
                                            } else if ((keyState & 0x80) != 0 || (keyState2 & 0x80) != 0) {
                                                cycleCueTarget(-1, false);
                                            } else if ((keyState & 0x200) != 0 || (keyState2 & 0x200) != 0) {
                                                cycleCueTarget(1, false);
                                            } else if ((keyState & 2) != 0 || (keyState2 & 2) != 0) {
                                                rotation = cueSpeed / 2;
                                            } else if ((keyState & 8) != 0 || (keyState2 & 8) != 0) {
                                                rotation = -cueSpeed / 2;
                                            }
                                            // A turn increases cueSpeed by 2 up to 60; with no
                                            // turn key the speed falls back to 30, or to 2 when
                                            // debugMode is set.
                                            if (rotation != 0) {
                                                cueSpeed += 2;
                                                cueSpeed = cueSpeed < 60 ? cueSpeed : 60;
                                                rotateCue(rotation);
                                            } else if (debugMode) {
                                                if (keyHoldTime <= 300L) {
                                                    cueSpeed = 2;
                                                } else {
                                                    cueSpeed = 2;
                                                }
                                            } else {
                                                cueSpeed = 30;
                                            }
                                            if (gameMode2 == 5) {
                                                handleBallSunk();
                                            }
                                        }
                                        // Releasing 0x100 with the aim offset at its default opens
                                        // a window of 1000 during which the pause check is
                                        // suppressed.
                                        if ((keysReleased & 0x100) != 0
                                            && aimOffset == GameListener.DEFAULT_AIM_OFFSETS[currentPlayer2]) {
                                            isCueBallHit = true;
                                            aimWindowEnd = m_gameTime + 1000L;
                                        }
                                        if ((keysPressed & 0x4020) != 0) {
                                            enterState(530);
                                        }
                                    }
                                }
                            }
                            break handled;
                        case 530:
                            // Power entry starts the meter at 0 moving upwards and puts powerBall
                            // in state 5.
                            if (subState == 0) {
                                inputLocked = true;
                                isAimEnabled = true;
                                isPowerCharging = true;
                                if (!trickMode) {
                                    cursorY3 = 30;
                                }
                                animStep = 0;
                                frameDelay = 40;
                                fadeTarget = 1;
                                powerBall.state = 5;
                                return;
                            }
                            if (subState == 20) {
                                inputLocked = false;
                                isPowerCharging = false;
                                cursorY3 = -1;
                                return;
                            }
                            if (subState == 30) {
                                if (gameMode2 == 4 && trickMode) {
                                    updateTrickPower();
                                } else {
                                    // power swings between 0 and 16384, speeding up as it grows
                                    animStep += fadeTarget
                                        * (10000 * GameListener.POWER_FACTORS[consecutiveFouls] / 100 * frameTicks >> 11);
                                    // Each frame adds a base step and then 6% of the new value in
                                    // the current direction. With a factor of 100 and frameTicks
                                    // of 30 the base step is 10000*100/100*30 >> 11 = 146, so the
                                    // first frame gives 146 plus 146*6/100 = 8, that is 154.
                                    animStep += fadeTarget * animStep * 6 / 100;
                                    // At either end the value is clamped and the direction
                                    // flipped, so the meter bounces instead of wrapping: 16500
                                    // becomes 16384 with fadeTarget -1.
                                    if (animStep > 16384) {
                                        animStep = 16384;
                                        fadeTarget = -1;
                                    }
                                    if (animStep < 0) {
                                        animStep = 0;
                                        fadeTarget = 1;
                                    }
                                    // Confirm fires the shot at the current animStep; the soft key
                                    // cancels back to aiming with isPendingPowerUp set, so aiming
                                    // keeps the chosen target.
                                    if ((keyState & 0x4020) != 0) {
                                        System.out.println("Shot parameters -> Cue:" + cameraOffset[0] + ":"
                                            + cameraOffset[1] + " masse:" + (cuePlaced ? "true" : "false")
                                            + " aimX:" + aimPos[0] + " aimY:" + aimPos[1] + " power:" + animStep);
                                        enterState(540);
                                    } else if ((keyState & (Config.softKeysSwapped ? 65536 : 32768)) != 0) {
                                        isPendingPowerUp = true;
                                        enterState(520);
                                    }
                                }
                            }
                            break handled;
                        case 540:
                            if (subState == 0) {
                                isAimEnabled = true;
                                powerBall.state = 4;
                                return;
                            }
                            if (subState == 20) {
                                isPowerCharging = false;
                                powerBall.state = 0;
                                return;
                            }
                            // The strike waits for cueForce to fall to 90112 or below. Zero power
                            // plays only sound 6; any other power plays sound 5, or sound 0 while
                            // isBreakDone is false, and vibrates for 200.
                            if (subState == 30 && cueForce <= 90112) {
                                if (animStep <= 0) {
                                    playSoundAsync(6, 1, 100, 100);
                                } else {
                                    int shotSound;
                                    if (isBreakDone) {
                                        shotSound = 5;
                                    } else {
                                        shotSound = 0;
                                    }
                                    playSoundAsync(shotSound, 1, 100, 100);
                                    vibrate(200);
                                }
                                enterState(550);
                            }
                            break handled;
                        case 550:
                            // Per-shot flags are cleared before the shot; after the break
                            // pocketedCount and ruleFlags also restart at 0 on every shot.
                            if (subState == 0) {
                                System.out.println("play shot init");
                                isScratch = false;
                                isCueBallNotPocketed = false;
                                crowdPlayedThisTurn = false;
                                inputLocked = false;
                                isAimEnabled = false;
                                if (!trickMode) {
                                    cursorY3 = 18;
                                }
                                if (isBreakDone) {
                                    pocketedCount = 0;
                                    ruleFlags = 0;
                                }
                                // The cue ball is shot before Ball.beginShot, and shotStarted is
                                // cleared between the two calls.
                                shootBall(cueBall3, false);
                                shotStarted = false;
                                Ball.beginShot();
                                return;
                            }
                            if (subState == 20) {
                                cursorY3 = -1;
                                System.out.println("33333333");
                                System.out.println("666 s_gameSubState == k_subStateShutdown 666 s_playerType["
                                    + currentPlayer2 + "]:" + playerTypes[currentPlayer2]);
                                System.out.println("666 (s_rulesResultFlag & DEF.RULES_FOUL):" + (ruleFlags & 0x4000));
                                System.out.println("666 (s_rulesResultFlag & DEF.RULES_FAULT):" + (ruleFlags & 0x40000));
                                System.out.println("666 s_isScratch:" + isScratch);
                                // Crowd feedback is given only to a key-driven side. With no foul,
                                // fault or scratch and isCueBallNotPocketed set, the first such
                                // shot only sets isAlmostPocketed; a later one, outside match
                                // types 4 and 5, plays the crowd once, shows banner 739 and clears
                                // the flag.
                                if (playerTypes[currentPlayer2] == -1) {
                                    if ((ruleFlags & 0x4000) == 0 && (ruleFlags & 0x40000) == 0 && !isScratch) {
                                        if (isCueBallNotPocketed) {
                                            if (isAlmostPocketed && gameMode2 != 4 && gameMode2 != 5) {
                                                if (!isCrowdMuted && !crowdPlayedThisTurn) {
                                                    System.out.println("CROWD for ALMOST");
                                                    playSoundAsync(8, 1, 80, 100);
                                                    vibrate(500);
                                                }
                                                setupBannerLayout(1, getTextBytes(739), null);
                                                isAlmostPocketed = false;
                                                return;
                                            }
                                            isAlmostPocketed = true;
                                        }
                                    } else if (!isCrowdMuted && !crowdPlayedThisTurn) {
                                        System.out.println("CROWD for FAULT");
                                        playSoundAsync(8, 1, 80, 100);
                                        vibrate(500);
                                        return;
                                    }
                                }
                                return;
                            }
                            if (subState == 30) {
                                // The soft key, or alwaysSkip on a type-0 side's turn, skips the
                                // shot outside trick mode. Each skip is counted; the third, with
                                // alwaysSkip off, asks question 690/691 with id 11 and returns to
                                // 560 afterwards.
                                if (!trickMode && ((keyState & (Config.softKeysSwapped ? 65536 : 32768)) != 0
                                    || alwaysSkip && playerTypes[currentPlayer2] == 0)) {
                                    skipShot();
                                    finishShot();
                                    m_skipTimerValue++;
                                    System.out.println("Num times skipped in this round:" + m_skipTimerValue);
                                    if (m_skipTimerValue == 3 && !alwaysSkip) {
                                        System.out.println("Ask for always skip");
                                        startQuestion(690, 691, 11, 560);
                                    } else {
                                        enterState(560);
                                    }
                                } else {
                                    boolean shotFinished;
                                    // Without a skip, the shot ends only when isShotFinished
                                    // reports it, and finishShot always runs before rule handling.
                                    if (shotFinished = isShotFinished()) {
                                        finishShot();
                                        enterState(560);
                                    }
                                }
                            }
                            break handled;
                        case 560:
                            // Rule entry applies the rules unless a foul was already handled, then
                            // stops the cue ball, clears its spin and puts it back in state and
                            // animation 5 with draw mode 3.
                            if (subState == 0) {
                                System.out.println("init");
                                if (!isFoulDone) {
                                    applyRules();
                                }
                                if (gameMode2 == 5) {
                                    evaluateChallenge();
                                }
                                cueBall3.speed = 0;
                                cueBall3.spinX = 0;
                                cueBall3.spinY = 0;
                                cueBall3.state = 5;
                                cueBall3.sprite.setAnimation(5);
                                cueBall3.drawMode = 3;
                                if (bonusEarned) {
                                    awardBonus();
                                }
                                if (gameMode == 2) {
                                    System.out.println("pocketed right ball FOUL?:"
                                        + ((ruleFlags & 0x4000) != 0 ? "true" : "false"));
                                    System.out.println("pocketed right ball FAULT?:"
                                        + ((ruleFlags & 0x40000) != 0 ? "true" : "false"));
                                    System.out.println("s_isCueBallPocketedCurrentShot :" + (bonusReady ? "true" : "false"));
                                    System.out.println("pocketed right ball RULES_CHANGEPLAYER?:"
                                        + ((ruleFlags & 2) != 0 ? "true" : "false"));
                                    // In rule set 2, a foul or fault marks every in-use entry
                                    // equal to 9 for the current shot index as -1; when any were
                                    // marked, ballCountPerPlayer for that index drops by one for
                                    // each marked slot.
                                    if ((ruleFlags & 0x4000) != 0 || (ruleFlags & 0x40000) != 0) {
                                        boolean removedNine = false;
                                        for (int slot = 0; slot < ballCountPerPlayer[currentShotIndex]; slot++) {
                                            if (ballTouchCounts[currentShotIndex][slot] == 9) {
                                                ballTouchCounts[currentShotIndex][slot] = -1;
                                                removedNine = true;
                                            }
                                        }
                                        if (removedNine) {
                                            for (int slot = 0; slot < ballCountPerPlayer[currentShotIndex]; slot++) {
                                                if (ballTouchCounts[currentShotIndex][slot] == -1) {
                                                    for (int next = ballTouchCounts[currentShotIndex][slot] + 1;
                                                         next < ballCountPerPlayer[currentShotIndex]; next++) {
                                                        ballTouchCounts[currentShotIndex][slot] =
                                                            ballTouchCounts[currentShotIndex][slot] + 1;
                                                    }
                                                    ballCountPerPlayer[currentShotIndex]--;
                                                }
                                            }
                                        }
                                    }
                                }
                                return;
                            }
                            if (subState == 30) {
                                // Table variant 3 sets up the table itself instead of the usual
                                // rule flow: the first time the cue is hidden the balls are
                                // swapped once, later turns restart the mode, passing true while
                                // the cue is hidden and false otherwise.
                                if (tableVariant == 3) {
                                    if (!isCueVisible && !cueBallSwapped) {
                                        cueBallSwapped = true;
                                        int savedX = eightBall.x;
                                        int savedY = eightBall.y;
                                        // The eight ball is placed 360448 further along x from the
                                        // cue ball's spot and the cue ball takes the eight ball's
                                        // old place; cueBallSwapped makes this happen only once.
                                        eightBall.x = cueBall3.x + 360448;
                                        eightBall.y = cueBall3.y;
                                        eightBall.moving = false;
                                        eightBall.pocketed = false;
                                        eightBall.refresh();
                                        cueBall3.x = savedX;
                                        cueBall3.y = savedY;
                                        chooseNextState();
                                    } else if (!isCueVisible) {
                                        startGameMode(true);
                                        chooseNextState();
                                    } else {
                                        startGameMode(false);
                                        chooseNextState();
                                    }
                                } else if (gameMode2 == 5) {
                                    nextChallengeTurn();
                                } else if (gameMode2 == 4) {
                                    nextTrickTurn();
                                } else if ((ruleFlags & 8) == 0 && (ruleFlags & 0x10) == 0) {
                                    // After the break on a board in rule set 1, a key-driven side
                                    // picks its group in 720, while another side gets a random
                                    // pick: 0 chooses group 0, any other value group 1.
                                    if (isBreakDone && hasBoard && gameMode2 != 4 && gameMode2 != 5 && gameMode == 1) {
                                        if (playerTypes[currentPlayer2] == -1) {
                                            enterState(720);
                                            return;
                                        }
                                        int chosenGroup = Utils.random(0, 2);
                                        System.out.println("8 ball UK Computer chosen s_currentPlayer:" + currentPlayer2
                                            + " (0: yellow 1: red)" + chosenGroup);
                                        if (chosenGroup == 0) {
                                            chooseBall(0, 1);
                                        } else {
                                            chooseBall(1, 0);
                                        }
                                    }
                                    // A key-driven side is asked about a break foul (question id
                                    // 9) and about a cue ball respawn (id 10); other sides clear
                                    // the break-foul flags without a prompt.
                                    if (isBreakFoul && playerTypes[currentPlayer2] == -1) {
                                        enterQuestionMenu(686, 687, 9, gameState, true);
                                        return;
                                    }
                                    if (isBreakFoul && playerTypes[currentPlayer2] != -1) {
                                        isBreakFoul = false;
                                        hintsEnabled = false;
                                    }
                                    if (isCueBallRespawn && playerTypes[currentPlayer2] == -1 && !isFoulDone) {
                                        enterQuestionMenu(686, 688, 10, gameState, true);
                                        return;
                                    }
                                    // Once a foul is handled for a side not driven by keys, its
                                    // flags are cleared and the turn passes before the next state
                                    // is chosen.
                                    if (isFoulDone && playerTypes[currentPlayer2] != -1) {
                                        isCueBallRespawn = false;
                                        isFoulDone = false;
                                        switchPlayer();
                                    }
                                    chooseNextState();
                                } else {
                                    enterState(580);
                                }
                            }
                            break handled;
                        case 580:
                            if (subState == 0) {
                                System.out.println("k_stateGameOver k_subStateInit");
                                boolean firstPlayerWon = currentPlayer == 0;
                                byte[] message;
                                int music;
                                if (gameMode2 == 1) {
                                    drawMessage(715);
                                    message = replaceToken(403 + playerCharacters[firstPlayerWon ? 0 : 1]);
                                    music = 13;
                                } else {
                                    message = getTextBytes(firstPlayerWon ? 713 : 714);
                                    music = firstPlayerWon ? 13 : 14;
                                }
                                playMusic(music);
                                setupBannerLayout(1, message, null);
                                // Achievements are checked only when the winner is key-driven: 1
                                // when its previous character differs from its first history entry
                                // outside rule set 2, 12 for a match shorter than 120000, 24 with
                                // no foul, 19 against a type-0 side without a cue foul, 27 when
                                // cueBallFlag is set and 26 without hints.
                                if (playerTypes[currentPlayer] == -1) {
                                    if (previousCharacter[currentPlayer] != -1
                                        && previousCharacter[currentPlayer] != characterHistory[(currentPlayer << 2) + 0]
                                        && gameMode != 2) {
                                        unlockAchievement(1);
                                    }
                                    if ((int) (m_gameTime - startTime) < 120000) {
                                        unlockAchievement(12);
                                    }
                                    if (!hadFoul) {
                                        unlockAchievement(24);
                                    }
                                    if (playerTypes[(currentPlayer + 1) % 2] == 0 && !hasCueFoul) {
                                        unlockAchievement(19);
                                        aiWinStreak++;
                                        saveGeneralData();
                                        if (aiWinStreak == 3) {
                                            unlockAchievement(22);
                                        }
                                    }
                                    if (cueBallFlag) {
                                        unlockAchievement(27);
                                    }
                                    if (!usedHint) {
                                        unlockAchievement(26);
                                    }
                                }
                                return;
                            }
                            // Activity waits for gameOverTimer to run down, then match type 1
                            // returns to 320 and the rest go to the post-match dialog.
                            if (subState == 30 && gameOverTimer <= 0L) {
                                if (gameMode2 == 1) {
                                    resumeMatch = false;
                                    enterState(320);
                                } else {
                                    enterState(506);
                                }
                            }
                            break handled;
                        case 590:
                            // Sets the cue ball's point0 to a fixed spot on entry; the next
                            // activity frame goes straight to placement.
                            if (subState == 0) {
                                System.out.println("S_CUEBALL INIT s_cueBall.x:" + cueBall3.x + " s_cueBall.y:" + cueBall3.y);
                                cueBall3.point0[0] = 2375680;
                                cueBall3.point0[1] = -7045120;
                                System.out.println("s_cueBall.x:" + cueBall3.x + " s_cueBall.y:" + cueBall3.y);
                                return;
                            }
                            if (subState == 20) {
                                return;
                            }
                            enterState(510);
                            break handled;
                        case 600:
                            System.out.println("k_stateGameAIScratch s_gameSubState " + subState);
                            System.out.println("k_subStateInit 0");
                            System.out.println("k_subStateShutdown 20");
                            System.out.println("k_subStateActivity 30");
                            // Entry saves the cue ball's current spot as the start, moves it to a
                            // fixed spot after the break or to the rival's start spot before it,
                            // then starts the planner for the current side.
                            if (subState == 0) {
                                System.out.println("k_stateGameAIScratch s_isBreakDone:" + isBreakDone
                                    + " s_hasBallBeenPlaced:" + hasBallBeenPlaced
                                    + " s_isCueBallInHand:" + isCueBallInHand
                                    + " s_isPositioningWhiteBall:" + isPositioningWhiteBall);
                                cueBall3.drawMode = 3;
                                System.out.println("1 first s_cueBall.x:" + cueBall3.x);
                                Utils.setPoint(cueStartPos, cueBall3.x, cueBall3.y);
                                if (isBreakDone) {
                                    System.out.println("s_isBreakDone");
                                    cueBall3.x = 2375680;
                                    cueBall3.y = -7045120;
                                } else {
                                    System.out.println("!s_isBreakDone");
                                    cueBall3.x = ballStartPositions[playerCharacters[1] * 14 + 9];
                                    cueBall3.y = ballStartPositions[playerCharacters[1] * 14 + 10];
                                }
                                clearGuides();
                                queueIndex = 0;
                                ballIndexQueue[0] = 0;
                                changeGameState(0, 0, false);
                                Utils.setPoint(cueEndPos, cueBall3.x, cueBall3.y);
                                isPlacementPhase = true;
                                ballQueue.reset();
                                ballQueue.start(currentPlayer2);
                                // The ball is drawn at the saved start position while its logical
                                // position is the spot being tried.
                                cueBall3.setDrawPosition(cueStartPos[0], cueStartPos[1]);
                                return;
                            }
                            if (subState == 20) {
                                isPlacementPhase = false;
                                cueBall3.setDrawPosition(cueStartPos[0], cueStartPos[1]);
                                return;
                            }
                            if (subState == 30) {
                                System.out.println("11111111");
                                // Each activity frame draws the ball at the tried spot for the
                                // planning step, then puts the drawn position back at the start.
                                cueBall3.setDrawPosition(cueEndPos[0], cueEndPos[1]);
                                System.out.println("AAAAAAA");
                                changeGameState(ballIndexQueue[queueIndex], 1, true);
                                System.out.println("22222222");
                                // When planning ends and the ball does not overlap another, its
                                // spot becomes point0 and placement follows if it has not yet been
                                // placed; otherwise the aim ball is reset and the planner takes
                                // the shot in 610.
                                if (ballIndexQueue[queueIndex] == -1 && ballQueue.isFinished()) {
                                    if (!Ball.isOverlapping(cueBall3)) {
                                        System.out.println("333333333");
                                        if (!hasBallBeenPlaced) {
                                            Utils.setPoint(cueBall3.point0, cueBall3.x, cueBall3.y);
                                            cueBall3.setDrawPosition(cueStartPos[0], cueStartPos[1]);
                                            enterState(510);
                                            System.out.println("2 s_cueBall.x:" + cueBall3.x
                                                + " s_cueBall.m_point0:" + cueBall3.point0[0]);
                                            return;
                                        }
                                        aimBall.state = 0;
                                        cueBall3.setDrawPosition(cueStartPos[0], cueStartPos[1]);
                                        enterState(610);
                                        System.out.println("3 s_cueBall.x:" + cueBall3.x);
                                        return;
                                    }
                                    System.out.println("444444444");
                                    // While it overlaps, the ball moves 49152 in x each frame;
                                    // once x leaves 155648..4644864 or -y leaves 1384448..9117696
                                    // (the 90112 margin applied), it returns to the rival's start
                                    // spot.
                                    cueBall3.moveBy(49152, 0);
                                    if (cueBall3.x + 90112 < 245760
                                        || cueBall3.x - 90112 > 4554752
                                        || -cueBall3.y + 90112 < 1474560
                                        || -cueBall3.y - 90112 > 9027584) {
                                        System.out.println(
                                            "WARNING! cue ball out of table while AI repositioning - moved to initial pos");
                                        cueBall3.x = ballStartPositions[playerCharacters[1] * 14 + 9];
                                        cueBall3.y = ballStartPositions[playerCharacters[1] * 14 + 10];
                                        System.out.println("4 s_cueBall.x:" + cueBall3.x);
                                    }
                                }
                                System.out.println("5555555555");
                                Utils.setPoint(cueEndPos, cueBall3.x, cueBall3.y);
                                cueBall3.setDrawPosition(cueStartPos[0], cueStartPos[1]);
                                System.out.println("5 s_cueBall.x:" + cueBall3.x);
                                System.out.println("666666666");
                            }
                            break handled;
                        case 610:
                            // Planner entry clears guides, queues ball 0 and starts the planner
                            // for the current side, with aiming enabled.
                            if (subState == 0) {
                                clearGuides();
                                queueIndex = 0;
                                ballIndexQueue[0] = 0;
                                changeGameState(0, 0, false);
                                isAimEnabled = true;
                                isPlacementPhase = true;
                                ballQueue.reset();
                                ballQueue.start(currentPlayer2);
                                return;
                            }
                            if (subState == 20) {
                                isPlacementPhase = false;
                                return;
                            }
                            // Planning steps only while the camera is still; when the queue ends
                            // it goes to the strike with power charging, or after a handled foul
                            // shows message 689 and goes back to rule handling.
                            if (subState == 30 && !isCameraMoving()) {
                                changeGameState(ballIndexQueue[queueIndex], 1, true);
                                if (ballIndexQueue[queueIndex] == -1 && ballQueue.isFinished()) {
                                    if (isFoulDone) {
                                        showTimedMessage(2, 689, -1);
                                        enterState(560);
                                        return;
                                    }
                                    isCueBallRespawn = false;
                                    enterState(540);
                                    isPowerCharging = true;
                                    frameDelay = 40;
                                }
                            }
                            break handled;
                        case 620:
                            // Spin entry centres the cue aim with moveCueAim(0, 0) and, in the
                            // challenge, starts the challenge spin.
                            if (subState == 0) {
                                moveCueAim(0, 0);
                                hasSaveData = true;
                                if (gameMode2 == 5) {
                                    startChallengeSpin();
                                }
                                return;
                            }
                            if (subState == 20) {
                                if (!trickMode) {
                                    cursorY3 = 35;
                                }
                                hasSaveData = false;
                                return;
                            }
                            if (subState == 30) {
                                // The challenge with isFoulShown set and trick mode with trickMode
                                // set take over the spin frame entirely.
                                if (gameMode2 == 5 && isFoulShown) {
                                    updateChallengeSpin();
                                    return;
                                }
                                if (gameMode2 == 4 && trickMode) {
                                    updateTrickSpin();
                                    return;
                                }
                                // Keys are checked in order, and the first held one moves the aim
                                // by 16384: 0x2040 along +x, 0x1010 along -x, 0x404 along -y and
                                // 0x900 along +y.
                                if ((keyState & 0x2040) == 0 && (keyState2 & 0x2040) == 0) {
                                    if ((keyState & 0x1010) == 0 && (keyState2 & 0x1010) == 0) {
                                        if ((keyState & 0x404) == 0 && (keyState2 & 0x404) == 0) {
                                            if ((keyState & 0x900) == 0 && (keyState2 & 0x900) == 0) {
                                                // The other soft key, the one not used to cancel,
                                                // pushes aiming as the return state and opens the
                                                // pause menu.
                                                if ((keysPressed & (Config.softKeysSwapped ? 32768 : 65536)) != 0) {
                                                    hasSaveData = false;
                                                    pushGameState(520);
                                                    openPauseMenu();
                                                    return;
                                                }
                                                // Without a confirm key, the active soft key or bit
                                                // 1, the frame can only toggle masse; any of those
                                                // confirms the aim.
                                                if ((keysPressed & (Config.softKeysSwapped ? 65536 : 32768)) == 0
                                                    && (keysPressed & 0x4020) == 0
                                                    && (keysPressed & 1) == 0) {
                                                    if ((keysPressed & 0x40000) != 0 && !masseDisabled) {
                                                        cuePlaced = !cuePlaced;
                                                        if (gameMode2 == 5) {
                                                            toggleChallengeMasse();
                                                        }
                                                        if (!cuePlaced) {
                                                            rotateCue(0);
                                                        }
                                                    }
                                                    return;
                                                }
                                                hasSaveData = false;
                                                confirmAim();
                                                return;
                                            }
                                            moveCueAim(0, 16384);
                                            return;
                                        }
                                        moveCueAim(0, -16384);
                                        return;
                                    }
                                    moveCueAim(-16384, 0);
                                    return;
                                }
                                moveCueAim(16384, 0);
                                return;
                            }
                            break powerLimited;
                        case 630:
                            // Message dialog: the text id comes from messageId, the turn goes to
                            // player two when isPlayerTwo is set, and paging starts at page 0.
                            if (subState == 0) {
                                currentPlayer2 = isPlayerTwo ? 1 : 0;
                                cueInHand = true;
                                cursorY3 = 21;
                                System.out.println("BBBBBBBB");
                                bestScore2 = messageId;
                                ballIndex = 0;
                                setCurrentFrameSet(53);
                                // isDialogActive says more pages follow: with 3 pages it is true
                                // on pages 0 and 1 and false on page 2.
                                isDialogActive = ballIndex < getPageCount(76, bestScore2) - 1;
                                return;
                            }
                            if (subState == 20) {
                                cueInHand = false;
                                cursorY3 = -1;
                                return;
                            }
                            if ((keysPressed & 0x4020) == 0
                                && (keysPressed & (Config.softKeysSwapped ? 65536 : 32768)) == 0) {
                                break handled;
                            }
                            // Each press turns one page; on the last page a press hands the turn
                            // to side 0, confirms the aim and sets messageDone.
                            if (isDialogActive) {
                                ballIndex++;
                                isDialogActive = ballIndex < getPageCount(76, bestScore2) - 1;
                                break handled;
                            }
                            currentPlayer2 = 0;
                            confirmAim();
                            messageDone = true;
                            break handled;
                        case 640:
                            if (subState == 0) {
                                // Entry with bonusFlag set stops here: autoSave opens state 400,
                                // and rule set 2 shows message 703 once, guarded by skipDone.
                                if (bonusFlag && (autoSave || gameMode == 2 && !skipDone)) {
                                    if (autoSave) {
                                        enterState(400);
                                    }
                                    if (gameMode == 2 && !skipDone) {
                                        showTimedMessage(1, 703, -1);
                                        skipDone = true;
                                    }
                                    return;
                                }
                                break;
                            }
                            // Activity moves on to 650, whose entry then runs the shared pre-match
                            // choice below.
                            if (subState == 30) {
                                enterState(650);
                                return;
                            }
                            break;
                        case 650:
                            break;
                        case 690:
                            break powerLimited;
                        case 700:
                            updateVersusScreen();
                            break handled;
                        case 710:
                            updateResults();
                            break handled;
                        case 720:
                            updateGroupChoice();
                            break handled;
                        case 800:
                            if (subState == 0) {
                                // Challenge intro: entry shows timed message 1 with the first id,
                                // and activity shows the second id for player two until
                                // messageDone is set.
                                showTimedMessage(1, messageIds[0], -1);
                                messageDone = false;
                                return;
                            }
                            if (subState == 20) {
                                break handled;
                            }
                            if (!messageDone) {
                                currentPlayer2 = 1;
                                showMessageScreen(messageIds[1], true);
                                break handled;
                            }
                            chooseNextState();
                            break handled;
                        case 810:
                            if (subState == 0) {
                                // Trick intro: in trickMode it moves on at once; otherwise it
                                // shows message 127 plus the challenge index, then screen 557 plus
                                // that index until done.
                                if (trickMode) {
                                    messageDone = false;
                                    chooseNextState();
                                    return;
                                }
                                showTimedMessage(2, 127 + challengeIndex2, -1);
                                messageDone = false;
                                return;
                            }
                            if (subState != 20) {
                                if (!messageDone) {
                                    currentPlayer2 = 1;
                                    showMessageScreen(557 + challengeIndex2, true);
                                } else {
                                    messageDone = false;
                                    chooseNextState();
                                }
                            }
                            break handled;
                        case 820:
                            if (subState == 0) {
                                showTimedMessage(1, 66, -1);
                                break handled;
                            }
                            if (subState != 20) {
                                updateTutorial();
                            }
                            break handled;
                        default:
                            break handled;
                    }
                    // states 640 and 650: pick the screen shown before the match starts
                    if (subState == 0) {
                        // An autoPlay question takes priority outside the challenge and is asked
                        // only once, since the flag is cleared and saved; otherwise each match
                        // type opens its own intro, match type 1 starts at once and the rest see
                        // the rival intro.
                        if (autoPlay && gameMode2 != 5) {
                            startQuestion(60, 661, 6, 400);
                            autoPlay = false;
                            saveProfile();
                        } else if (gameMode2 == 3) {
                            playMusic(12);
                            enterState(700);
                        } else if (gameMode2 == 5) {
                            prizeSelected = false;
                            enterState(800);
                        } else if (gameMode2 == 4) {
                            enterState(810);
                        } else {
                            if (gameMode2 != 1 && gameMode2 != 3) {
                                System.out.println("go to rival intro");
                                enterState(505);
                                return;
                            }
                            playMusic(12);
                            chooseNextState();
                        }
                    }
                    break rivalIntro;
                }
                // power meter capped by the current power limit
                if (subState == 0) {
                    // Entry mirrors the normal power state and also offers the hint for bit 8
                    // once, with button ids 73 and 74.
                    inputLocked = true;
                    isAimEnabled = true;
                    isPowerCharging = true;
                    if (!trickMode) {
                        cursorY3 = 30;
                    }
                    animStep = 0;
                    frameDelay = 40;
                    fadeTarget = 1;
                    powerBall.state = 5;
                    if ((shownHintsMask & 8) == 0 && !cueInHand) {
                        hasPendingDialog = true;
                        dialogTextId = 731;
                        dialogOkId = 73;
                        dialogCancelId = 74;
                        shownHintsMask |= 8;
                    }
                    return;
                }
                if (subState == 20) {
                    inputLocked = false;
                    isPowerCharging = false;
                    cursorY3 = -1;
                    System.out.println("55555555");
                    return;
                }
                // This block never raises animStep; it clamps it to powerLimit and then to 16384,
                // and key 32768 returns to aiming.
                if (subState == 30) {
                    if (animStep > powerLimit) {
                        animStep = powerLimit;
                    }
                    if (animStep > 16384) {
                        animStep = 16384;
                    }
                    if ((keyState & 0x8000) != 0) {
                        enterState(520);
                    }
                }
                break handled;
            }
            // rival introduction dialog
            if (subState == 0) {
                // Rival intro entry: the text id is 454 plus three per rival character, so
                // character 2 gives 460, and paging starts at page 0.
                currentPlayer2 = 1;
                cueInHand = true;
                cursorY3 = 21;
                System.out.println("EEEEEEEE");
                if (gameMode2 != 3) {
                    bestScore2 = 454 + playerCharacters[1] * 3;
                } else {
                    bestScore2 = 454 + getShopValue(playerCharacters[1]) * 3;
                }
                ballIndex = 0;
                setCurrentFrameSet(53);
                isDialogActive = ballIndex < getPageCount(76, bestScore2) - 1;
                return;
            }
            if (subState == 20) {
                cueInHand = false;
                cursorY3 = -1;
                return;
            }
            // On confirm or the soft key the first turn goes to player 1 while isCueVisible is
            // clear and to player 0 otherwise; pages are not stepped through here.
            if ((keysPressed & 0x4020) != 0 || (keysPressed & (Config.softKeysSwapped ? 65536 : 32768)) != 0) {
                if (!isCueVisible) {
                    currentPlayer2 = 1;
                } else {
                    currentPlayer2 = 0;
                }
                playMusic(12);
                chooseNextState();
            }
        }
        // The aim window closes once its time passes, the state leaves aiming or the aim offset
        // changes.
        if (m_gameTime >= aimWindowEnd || gameState != 520
            || aimOffset != GameListener.DEFAULT_AIM_OFFSETS[currentPlayer2]) {
            isCueBallHit = false;
        }
        // Only the in-game range 500 to 899 may pause, and the versus, result and group choice
        // screens (700, 710, 720) are left out.
        if (gameState >= 500 && gameState < 900
            && (keysReleased & (Config.softKeysSwapped ? 32768 : 65536)) != 0
            && !isCueBallHit && gameState != 700 && gameState != 710 && gameState != 720) {
            openPauseMenu();
            return;
        }
    }
}
