/*
 * Runs a pool game's turn logic through static state shared by all methods: an AI shot planner,
 * the tutorial and challenge flows, and small dialog helpers. changeGameState is the AI state
 * machine. Mode 0 sets up a state, mode 1 runs one update, and with the flag set an update can
 * move on by writing the next state id into ballIndexQueue[queueIndex] and entering it. Planning
 * is spread across frames: runPlanSteps steps frameIndex through passes of searchCuePath and
 * processNodes, which append candidate shots to nodes and record each pass's index range in
 * highScores2. Tutorials and challenges read pass/fail bits from ruleFlags and finish in two
 * calls, before and after the result screen sets isResultShown.
 */
import javax.microedition.lcdui.Canvas;

/**
 * Controleur du jeu (joueur, ia, collisions, rendu, etc.)
 */
public final class GameCanvas extends Canvas implements Runnable, GameListener {
    static int keysHeld;
    static int cameraOffset2;
    static boolean isPaused = false;
    public static long startTime = 0L;
    public static long deadlineTime = -1L;
    public static int gameState;
    public static boolean isLoading = false;
    public static boolean isGameOver = false;
    public static boolean isAiming = false;
    public static int bestScoreIndex = -1;
    public static int focusIndexU = -1;
    public static int focusIndexV = -1;
    public static int focusIndexW = -1;
    public static boolean isLoadingScreen = false;
    public static int menuSelection = 0;
    public static int frameDelay = 30;
    static int currentMapId;
    static int background;
    static int arrowFrame;
    static boolean dialogOpen;
    static int ballTex;
    static int arrowStep;
    static int transitionTimer;
    static boolean isTableReady;
    static boolean isRulesLoaded;
    static final int[] breakLayout;
    static boolean isGameInProgress;
    static int scrollOffset;
    static int scrollTarget;
    static int scrollSpeed;
    static int scrollLimit;
    static final int[] buttonLayoutB;
    static final int[] buttonLayoutC;
    static int menuItemCount;
    static int menuItemHeight;
    static int menuTop;
    static final int[] buttonLayoutA;
    static int menuCursor;
    static int menuScroll;
    static Sprite backgroundSprite;
    static Sprite ballSpriteCue;
    static Sprite fontSprite;
    static boolean isFoulShown;
    static boolean hasSaveData;
    static int cursorY3;
    static int bestScore2;
    static int settingMask;
    static boolean cuePlaced;
    static boolean ballInHandRestricted;
    static int animStep;
    static int fadeTarget;
    static int currentPlayer;
    static Ball cueBall2;
    static boolean isBreakDone;
    static boolean followCue;
    static boolean controlsInverted;
    static boolean isCueVisible;
    static boolean adsShown;
    static boolean isScratch;
    static boolean isCueBallRespawn;
    static boolean isFoulDone;
    static boolean isAimAdjusted;
    static int cueColorIndex;
    static int currentShotIndex;
    /**
     * Aim vector written by the AI states; it is set either as a fixed vector or from a ball
     * position minus the cue ball position.
     */
    static int[] masseAiming;
    static int[] aimPos;
    /**
     * Indexed by currentPlayer; the entry selects a 14-int row of ballStartPositions that holds
     * that player's AI settings.
     */
    static int[] dialogValues;
    static int aimIndex;
    public static int savedKind;
    public static int savedMode;
    static int ballIndex;
    static boolean isDialogActive;
    static int challengeStatus;
    static int gameState2;
    static int gameLevel;
    static Ball cueBall3;
    static boolean hasMasseLevel;
    static boolean hasSpinLevel;
    static int challengeIndex2;
    static int difficulty;
    static int exitRequested;
    /**
     * Bit 8 marks a passed tutorial or challenge shot and bit 0x10 a failed one; nothing is
     * decided while both are clear.
     */
    static int ruleFlags;
    static boolean hasBoard;
    /**
     * Four masks per player at index (currentPlayer << 2) + k, holding bit 1 << id for each ball
     * id; +0 lists the balls the player may target.
     */
    static int[] ballMasks;
    static int planMode;
    /**
     * Current pass of runPlanSteps, 0 to 9; values above 9 make later calls do nothing.
     */
    static int frameIndex;
    /**
     * Offset of the source node that the current searchCuePath pass is expanding, counted from the
     * start of the source range.
     */
    static int nodeIndex;
    /**
     * Read in rows of 14 at dialogValues[currentPlayer] * 14; entries 1, 3 and 4 feed the opening
     * shot power, and entries 12 and 13 enable the optional planner passes.
     */
    static int[] ballStartPositions;
    /**
     * Row s holds the inclusive [first, last] indices in nodes produced by pass s, and 0/0 marks
     * an empty pass; row 0 is the prebuilt range that new nodes are appended after.
     */
    static int[][] highScores2;
    static boolean hasTopSpin;
    static boolean hasSideSpin;
    static Ball candidateBall;
    static int bestScore3;
    static int bestShotIndex;
    /**
     * Candidate shot table: element 0 of each entry is the Ball involved and element 2 is an int[]
     * direction vector.
     */
    static Object[][] nodes;
    /**
     * Next free index in nodes; node searches stop once it reaches 60.
     */
    static int maxPlanCount;
    static int planTries;
    static int chosenShot;
    static byte shotAttempts;
    static boolean isCueForced;
    /**
     * Offset into the pass-1 range that refineShotSearch will try next; 0 means not started and -1
     * means every node has been tried.
     */
    static int nextCombination;
    /**
     * Bit mask of balls excluded during the current search pass; it is cleared only when the pass
     * ends, so exclusions carry over between the source nodes of one pass.
     */
    static int mainState;
    /**
     * Entry queueIndex holds the id of the running AI state, and -1 ends the turn's planning.
     */
    static int[] ballIndexQueue;
    static int queueIndex;
    static int targetBall;
    static int messageId;
    static boolean isPlayerTwo;
    static int[] menuIds;
    static final int[] CONTROL_KEY_PLAYER_S;
    static final int[] CONTROL_JOYPAD_PLAYER_S;
    static final int[] keyGroupC;
    static final int[] keyGroupD;
    static final int[] keyGroupE;
    static boolean isResultShown;
    static boolean bonusFlag;
    static boolean isMatchEnd;
    static boolean isChallengeDemo;
    static int holdTimer;
    static int challengeShot;
    static boolean isPrizeClaimed;
    /**
     * One row per challenge, with six ints per shot: aim x and y, a hand-placement flag, placement
     * x and y, and the power to reach.
     */
    public static final int[][] challengeTable;
    static int frameDelta;
    static int gameMode;
    static int gameMode2;
    static int challengeGroup;
    /**
     * Per group and sub-challenge: the low two bits are a status and the bits above them count
     * failed tries.
     */
    static int[][] challengeStatus2;
    static final int[] challengePrizes;
    static int money;
    static int bonusCount2;
    static int[] ballOrder;

    /**
     * Expands one source node per call. It takes node highScores2[v][0] + nodeIndex, scans the
     * ball list, filters the balls by mode rules, and lets planPath or tryMove append new nodes to
     * pass s. Example: if source range v is [12,15], calls with nodeIndex 0 to 3 visit nodes 12 to
     * 15; the fourth call closes range s and advances frameIndex.
     */
    private static void searchCuePath(int s, int v, boolean usePlan) {
        // On the first call of a pass, range s starts at the next free slot.
        if (nodeIndex == 0) {
            highScores2[s][0] = maxPlanCount;
        }
        int offset = nodeIndex + highScores2[v][0];
        // Skips empty source ranges (first index 0), except for v == 0, whose prebuilt range is
        // always read.
        if (highScores2[v][0] != 0 || v == 0) {
            Object[] node = nodes[offset];
            // one bit per ball, tested against the mask of excluded balls
            int bit = 1;
            candidateBall = Ball.firstBall;
            while (candidateBall != null) {
                bit <<= 1;
                int ballId = candidateBall.id;
                check: {
                    // Expands a ball that is not sunk, not yet excluded, not the node's own ball,
                    // and not id 0 when expanding the root range; because of operator precedence,
                    // isCueForced alone bypasses every one of these tests.
                    if (!candidateBall.sunk && (bit & mainState) == 0 && candidateBall != node[0] && (v != 0 || ballId != 0) || isCueForced) {
                        switch (gameMode) {
                            case 0:
                            case 1: {
                                Ball previous;
                                if ((previous = (Ball) node[0]).type == 1) {
                                    int previousId = previous.id;
                                    // The cue ball (id 0) is excluded for the rest of the pass
                                    // when the node's ball has type 1 and that ball's bit is set
                                    // in the player's +1 mask.
                                    if (ballId == 0 && (ballMasks[(currentPlayer << 2) + 1] & 1 << previousId) != 0) {
                                        mainState |= bit;
                                        break check;
                                    }
                                }
                                // From the root range, balls outside the player's legal target
                                // mask are excluded for the rest of the pass.
                                if (v == 0 && (ballMasks[(currentPlayer << 2) + 0] & 1 << ballId) == 0) {
                                    mainState |= bit;
                                    break check;
                                }
                                break;
                            }
                            case 2: {
                                Ball previous;
                                if ((previous = (Ball) node[0]).type == 1) {
                                    int previousId = previous.id;
                                    // In mode 2 the cue ball is expanded after a type-1 node only
                                    // when that node's ball is cueColorIndex; otherwise it is
                                    // skipped without being excluded.
                                    if (ballId == 0 && previousId != cueColorIndex) {
                                        break check;
                                    }
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        // stop once the node table or the try budget is exhausted
                        if (maxPlanCount >= 60 || planTries >= 8) {
                            break;
                        }
                        if (usePlan) {
                            planPath(candidateBall, node);
                        } else {
                            tryMove(candidateBall, node);
                        }
                    }
                }
                candidateBall = candidateBall.next;
            }
        }
        // After the last source node, pass s is closed: it is left as 0/0 if it added no nodes,
        // otherwise its last index is set.
        if (offset >= highScores2[v][1]) {
            if (highScores2[s][0] == maxPlanCount) {
                highScores2[s][0] = 0;
                highScores2[s][1] = 0;
            } else {
                highScores2[s][1] = maxPlanCount - 1;
            }
            frameIndex++;
            nodeIndex = 0;
            mainState = 0;
            return;
        }
        nodeIndex++;
    }

    /**
     * Runs planner passes until `steps` units of work are done. Each searchCuePath call counts as
     * one unit. Frames 0-1 always run; 2-4 need hasTopSpin, 5-6 need hasSideSpin, and 7-9 need
     * both. A skipped frame consumes no unit and only advances frameIndex. This loop moves past a
     * frame itself only when the frame is skipped or at frame 9; otherwise the called method must
     * do it.
     */
    private static void runPlanSteps(int steps) {
        int stepCount = 0;
        int evaluated = 0;
        while (evaluated < steps) {
            int processed = 0;
            switch (frameIndex) {
                case 0:
                    searchCuePath(1, 0, false);
                    processed++;
                    break;
                case 1:
                    processNodes(1, false);
                    processed++;
                    break;
                case 2:
                    if (hasTopSpin) {
                        processNodes(1, true);
                        processed++;
                    }
                    break;
                case 3:
                    if (hasTopSpin) {
                        searchCuePath(2, 0, true);
                        processed++;
                    }
                    break;
                case 4:
                    if (hasTopSpin) {
                        processNodes(2, false);
                        processed++;
                    }
                    break;
                case 5:
                    if (hasSideSpin) {
                        searchCuePath(3, 1, false);
                        processed++;
                    }
                    break;
                case 6:
                    if (hasSideSpin) {
                        processNodes(3, false);
                        processed++;
                    }
                    break;
                case 7:
                    if (hasSideSpin && hasTopSpin) {
                        processNodes(3, true);
                        processed++;
                    }
                    break;
                case 8:
                    if (hasSideSpin && hasTopSpin) {
                        searchCuePath(4, 1, true);
                        processed++;
                    }
                    break;
                case 9:
                    if (hasSideSpin && hasTopSpin) {
                        processNodes(4, false);
                        processed++;
                    }
                    break;
                default:
                    break;
            }
            evaluated += processed;
            // Once frame 9 is reached the call ends, and frameIndex moves past 9, so later calls
            // fall through the default case and return at once.
            if (frameIndex >= 9) {
                evaluated = steps;
                frameIndex++;
            }
            if (processed == 0) {
                frameIndex++;
            }
        }
    }

    /**
     * Tries the next pass-1 node as a cue ball position. It reverses and scales the node's
     * direction, starts cueBall3 at the node's ball, and steps it back along the shot line until
     * it leaves the placement box; it then advances nextCombination and recurses. nextCombination
     * becomes -1 when the range or the node table runs out.
     */
    private static void refineShotSearch() {
        int first;
        if ((first = highScores2[1][0]) != 0) {
            Object[] node;
            Ball cueBallMove;
            // Mode 2 considers only nodes whose ball is cueColorIndex; running past the range end
            // or past nodes.length marks the search as exhausted.
            if (gameMode == 2) {
                int combo;
                if ((combo = first + nextCombination) >= nodes.length) {
                    nextCombination = -1;
                    return;
                }
                cueBallMove = (Ball) (node = nodes[combo])[0];
                if (combo > highScores2[1][1]) {
                    nextCombination = -1;
                }
                if (cueBallMove == null || cueBallMove.id != cueColorIndex || nextCombination == -1) {
                    return;
                }
            } else {
                int combo;
                if ((combo = first + nextCombination) > highScores2[1][1]) {
                    nextCombination = -1;
                    return;
                }
                cueBallMove = (Ball) (node = nodes[combo])[0];
            }
            int[] direction;
            // The direction is scaled by a negative factor, so each step moves away from the ball
            // in the opposite direction to the shot.
            FixedMath.normalize(direction = FixedMath.rotateVector((int[]) node[2]));
            FixedMath.scaleVector(direction, -360448);
            cueBall3.setPosition(cueBallMove.x, cueBallMove.y);
            int kCheckTime = 0;
            // walk the cue ball back along the shot line until it leaves the table
            while (direction != null) {
                if (nextCombination == -1) {
                    return;
                }
                cueBall3.x += direction[0];
                cueBall3.y += direction[1];
                // Positions store y as a negative value, so the box test negates y.
                if (-cueBall3.y <= 1810432 || -cueBall3.y >= 8691712 || cueBall3.x <= 581632 || cueBall3.x >= 4218880) {
                    nextCombination++;
                    direction = null;
                    refineShotSearch();
                }
                System.out.println("dead loop");
                // After 1000 steps the walk stops and the cue ball is clamped into the box; in
                // mode 1 only the y limit is applied, and ballInHandRestricted selects which y
                // limit.
                if (++kCheckTime > 1000) {
                    System.out.println("dead loop fixed !");
                    if (gameMode == 1) {
                        if (ballInHandRestricted) {
                            if (cueBall3.y > -6897664) {
                                cueBall3.y = -6897664;
                                return;
                            }
                        } else if (cueBall3.y > -1810432) {
                            cueBall3.y = -1810432;
                            return;
                        }
                    } else {
                        if (cueBall3.x > 4218880) {
                            cueBall3.x = 4218880;
                        }
                        if (cueBall3.x < 581632) {
                            cueBall3.x = 581632;
                        }
                        if (cueBall3.y < -8691712) {
                            cueBall3.y = -8691712;
                        }
                        if (cueBall3.y > -1810432) {
                            cueBall3.y = -1810432;
                            return;
                        }
                    }
                    break;
                }
                if (!Ball.isOnTable(cueBall3)) {
                    break;
                }
            }
            return;
        }
        nextCombination = -1;
    }

    /**
     * t1 is the AI state id. t2 0 sets the state up and t2 1 runs one update, and breakFlag lets
     * an update move to another state. The flow is: 0 places and aims the cue ball, 1 runs the
     * planner passes, 3 builds fallback nodes, 5 judges the result, and 6 applies the chosen aim;
     * -1 ends the turn.
     */
    private static void changeGameState(int t1, int t2, boolean breakFlag) {
        System.out.println("state " + t1 + " mode " + t2 + " bDoTransitions " + breakFlag);
        switch (t1) {
            case 0:
                if (t2 == 1) {
                    if (breakFlag) {
                        // Once the break is done and the cue is visible, planning proceeds to
                        // state 1; otherwise the turn ends with the aim set on entry.
                        if (isCueVisible && isBreakDone) {
                            changeGameState(ballIndexQueue[queueIndex], 2, false);
                            ballIndexQueue[queueIndex] = 1;
                            changeGameState(1, 0, false);
                            return;
                        }
                        changeGameState(ballIndexQueue[queueIndex], 2, false);
                        ballIndexQueue[queueIndex] = -1;
                        changeGameState(-1, 0, false);
                        return;
                    }
                    return;
                }
                if (t2 == 0) {
                    System.out.println("TEMP CUCU s_isBreakDone:" + isBreakDone + " s_gameState:" + gameState2 + " s_isCueBallInHand:" + followCue + " s_isScratch:" + isScratch + " s_gameState:" + gameState2);
                    // Without a visible cue the aim is fixed and the power comes from row entries
                    // 3 and 4. Example: entry 3 of 8192 gives s1 = 8192 * 100 >> 14 = 50, and the
                    // sum is scaled back by 16384 / 100.
                    if (!isCueVisible) {
                        FixedMath.setVector(masseAiming, 0, 16384);
                        int s1 = ballStartPositions[dialogValues[currentPlayer] * 14 + 3] * 100 >> 14;
                        int s0 = ballStartPositions[dialogValues[currentPlayer] * 14 + 4] * 100 >> 14;
                        s0 = FixedMath.fixedFraction(s0 - s1);
                        animStep = 16384 * (s1 + s0) / 100;
                    } else if (!isBreakDone) {
                        System.out.println("TEMP CUE !s_isBreakDone s_gameState:" + gameState2);
                        if (gameState2 != 610 || gameLevel != 510) {
                            if (gameMode == 1) {
                                int[] vec;
                                applyRandomOffset(vec = FixedMath.vectorBetween(0, 0));
                                cueBall3.setPosition(vec[0], vec[1]);
                                System.out.println("cucu");
                            } else {
                                System.out.println("cucu1");
                                cueBall3.x = 2375680;
                                cueBall3.y = -7045120;
                            }
                        }
                        int[] vec = FixedMath.vectorBetween(2400256 - cueBall3.x, -3604480 - cueBall3.y);
                        FixedMath.setVector(masseAiming, vec[0], vec[1]);
                        animStep = computePower(ballStartPositions[dialogValues[currentPlayer] * 14 + 1]);
                    } else if (isBreakDone && followCue && gameMode == 1 && isScratch && (gameState2 != 610 || gameLevel != 510)) {
                        System.out.println("cucu2");
                        int[] vec;
                        applyRandomOffset(vec = FixedMath.vectorBetween(0, 0));
                        cueBall3.setPosition(vec[0], vec[1]);
                    }
                    // Every entry to state 0 rebuilds the base nodes and resets the retry counters
                    // for the turn.
                    buildInitialNodes();
                    shotAttempts = 0;
                    isCueForced = false;
                    nextCombination = 0;
                    isFoulDone = false;
                    return;
                }
                return;
            case 1:
                System.out.println("kState_AI_Discretisation_AllPocketable ");
                if (t2 == 1) {
                    // Does two units of planner work per frame.
                    runPlanSteps(2);
                    if (breakFlag) {
                        // Outside mode 1, with the ball in hand, each repositioning from
                        // refineShotSearch is followed by re-scoring pass 1. The requirement
                        // nextCombination != 0 makes sure at least one repositioning has run
                        // before the move to state 5.
                        if (gameMode != 1 && followCue) {
                            if (frameIndex >= 2 || bestScore3 >= 8192 || maxPlanCount >= 60 || planTries >= 8) {
                                System.out.println("DDDDDDDDDDD s_nNextCombinationToCheck " + nextCombination + " m_fShot_BestScore " + bestScore3);
                                if ((nextCombination == -1 || bestScore3 >= 8192) && nextCombination != 0) {
                                    System.out.println("HHHHHHHHHHH");
                                    ballIndexQueue[queueIndex] = 5;
                                    changeGameState(5, 0, false);
                                    System.out.println("IIIIIIIIII");
                                    return;
                                }
                                System.out.println("FFFFFFFF");
                                refineShotSearch();
                                System.out.println("GGGGGGGG");
                                if (nextCombination != -1) {
                                    nextCombination++;
                                    processNodes(1, false);
                                }
                                System.out.println("EEEEEEEEEEE");
                            }
                        } else if (frameIndex >= 9 || bestScore3 >= 8192 || maxPlanCount >= 60 || planTries >= 8) {
                            System.out.println("BBBBBBBBBBB");
                            ballIndexQueue[queueIndex] = 5;
                            changeGameState(5, 0, false);
                            System.out.println("CCCCCCCCCCC");
                            return;
                        }
                    }
                    return;
                }
                if (t2 == 0) {
                    planMode = 0;
                    // The retry count picks the optional passes: retry 1 forces side spin, retry 2
                    // forces top spin, and other counts follow row entries 12 and 13.
                    if (shotAttempts == 1) {
                        hasTopSpin = ballStartPositions[dialogValues[currentPlayer] * 14 + 12] != 0;
                        hasSideSpin = true;
                    } else if (shotAttempts == 2) {
                        hasTopSpin = true;
                        hasSideSpin = ballStartPositions[dialogValues[currentPlayer] * 14 + 13] != 0;
                    } else {
                        hasTopSpin = ballStartPositions[dialogValues[currentPlayer] * 14 + 12] != 0;
                        hasSideSpin = ballStartPositions[dialogValues[currentPlayer] * 14 + 13] != 0;
                    }
                    planTries = 0;
                    // New nodes are appended right after the prebuilt row-0 range.
                    maxPlanCount = highScores2[0][1] + 1;
                    frameIndex = 0;
                    nodeIndex = 0;
                    bestShotIndex = -1;
                    bestScore3 = 0;
                    for (int s = 1; s < 5; s++) {
                        highScores2[s][0] = 0;
                        highScores2[s][1] = 0;
                    }
                    Ball.buildList();
                    candidateBall = Ball.firstBall;
                    return;
                }
                return;
            // Fallback state: for every legal ball it adds one node on the cue-ball side of that
            // ball, along the cue-to-ball line, at a fixed offset, and collects these nodes in
            // range 1.
            case 3:
                if (t2 == 1) {
                    processNodes(1, false);
                    if (breakFlag) {
                        ballIndexQueue[queueIndex] = 5;
                        changeGameState(5, 0, false);
                        return;
                    }
                    return;
                }
                if (t2 == 0) {
                    planMode = 1;
                    planTries = 0;
                    maxPlanCount = highScores2[0][1] + 1;
                    highScores2[1][0] = maxPlanCount;
                    Ball.buildList();
                    candidateBall = Ball.firstBall;
                    // With the ball in hand, the cue ball is first moved to a fixed spot, so the
                    // offsets are measured from that spot.
                    if (followCue) {
                        cueBall3.x = 2375680;
                        cueBall3.y = -7045120;
                    }
                    while (candidateBall != null) {
                        if (!candidateBall.sunk) {
                            int ballId = candidateBall.id;
                            if ((ballMasks[(currentPlayer << 2) + 0] & 1 << ballId) != 0) {
                                int[] ball;
                                FixedMath.normalize(ball = FixedMath.vectorBetween(candidateBall.x - cueBall3.x, candidateBall.y - cueBall3.y));
                                FixedMath.scaleVector(ball, -180224);
                                ball[0] = candidateBall.x + ball[0];
                                ball[1] = candidateBall.y + ball[1];
                                int[] imp = {16384, 0, 3276, 16384};
                                recordNode(candidateBall, ball, null, imp, null);
                            }
                        }
                        candidateBall = candidateBall.next;
                    }
                    if (highScores2[1][0] == maxPlanCount) {
                        highScores2[1][0] = 0;
                        highScores2[1][1] = 0;
                    } else {
                        highScores2[1][1] = maxPlanCount - 1;
                    }
                    bestScore3 = 0;
                    return;
                }
                return;
            case 5:
                if (t2 == 1) {
                    chosenShot = bestShotIndex;
                    if (breakFlag) {
                        // A fallback plan that found nothing is retried through state 1 up to
                        // three times; the growing shotAttempts value changes which passes run.
                        if (chosenShot < 0 && shotAttempts < 3 && planMode == 1) {
                            if (gameMode == 2) {
                                buildNodesAround(cueColorIndex);
                                isCueForced = cueColorIndex != 9;
                            }
                            shotAttempts++;
                            changeGameState(ballIndexQueue[queueIndex], 2, false);
                            ballIndexQueue[queueIndex] = 1;
                            changeGameState(1, 0, false);
                            return;
                        }
                        // No shot from normal planning: in mode 1, after the break with the ball
                        // in hand, the first failure re-places the cue ball randomly and plans
                        // again. isScratch keeps this to once; any other failure goes to fallback
                        // state 3.
                        if (chosenShot < 0 && planMode != 1) {
                            if (gameMode == 1 && !isScratch && isBreakDone && followCue && gameMode == 1) {
                                isScratch = true;
                                int[] vec;
                                applyRandomOffset(vec = FixedMath.vectorBetween(0, 0));
                                cueBall3.setPosition(vec[0], vec[1]);
                                buildInitialNodes();
                                changeGameState(ballIndexQueue[queueIndex], 2, false);
                                ballIndexQueue[queueIndex] = 1;
                                changeGameState(1, 0, false);
                                return;
                            }
                            isCueForced = false;
                            ballIndexQueue[queueIndex] = 3;
                            changeGameState(3, 0, false);
                            return;
                        }
                        // A respawned cue ball with no shot ends the turn and records a foul
                        // through isFoulDone.
                        if (isCueBallRespawn && chosenShot < 0) {
                            isFoulDone = true;
                            changeGameState(ballIndexQueue[queueIndex], 2, false);
                            ballIndexQueue[queueIndex] = -1;
                            changeGameState(-1, 0, false);
                            return;
                        }
                        ballIndexQueue[queueIndex] = 6;
                        changeGameState(6, 0, false);
                        return;
                    }
                    return;
                }
                return;
            case 6:
                if (t2 == 1) {
                    if (breakFlag) {
                        changeGameState(ballIndexQueue[queueIndex], 2, false);
                        ballIndexQueue[queueIndex] = -1;
                        changeGameState(-1, 0, false);
                        return;
                    }
                    return;
                }
                if (t2 == 0) {
                    // With no chosen shot, the code aims at the first legal ball in list order
                    // with power 12288; mode 2 uses the player's +1 mask instead of +0.
                    if (chosenShot < 0) {
                        // no shot found: aim at the first legal ball
                        candidateBall = Ball.firstBall;
                        while (candidateBall != null) {
                            if (!candidateBall.sunk) {
                                int ballId = candidateBall.id;
                                if (gameMode == 2 ? (ballMasks[(currentPlayer << 2) + 1] & 1 << ballId) != 0 : (ballMasks[(currentPlayer << 2) + 0] & 1 << ballId) != 0) {
                                    int[] ball = FixedMath.vectorBetween(candidateBall.x - cueBall3.x, candidateBall.y - cueBall3.y);
                                    FixedMath.setVector(masseAiming, ball[0], ball[1]);
                                    break;
                                }
                            }
                            candidateBall = candidateBall.next;
                        }
                        animStep = 12288;
                        return;
                    }
                    updateCamera(chosenShot);
                    return;
                }
                return;
            default:
                System.out.println("Unknown");
                return;
        }
    }

    /**
     * When the struck ball is the tutorial target, this ends the match, shows the message and
     * re-aims. Clearing targetBall to -1 makes this fire only once.
     */
    private static void checkTutorialTargetHit() {
        if (cueBall2 != null && cueBall2.id == targetBall) {
            isMatchEnd = true;
            showMessageScreen(menuIds[2], true);
            aimCueAt(difficulty == 2 ? 3 : targetBall, true);
            targetBall = -1;
        }
    }

    private static void checkEnglishTutorial() {
        if (difficulty == 1 || difficulty == 2) {
            System.out.println("Tutorial: Set english");
            showDialogMessage(menuIds[5]);
        }
    }

    private static void updateDialogTimer() {
        // Each key press in the listed bits shows the next dialog page; in gameMode2 5 the 0x900
        // bits are ignored. Once no pages remain, the next press closes the dialog and sets
        // cursorY3 to 19.
        if ((cameraOffset2 & 0x4020) != 0 || (cameraOffset2 & 0x900) != 0 && gameMode2 != 5 || (cameraOffset2 & (Config.useAltKeys ? 65536 : 32768)) != 0) {
            if (isDialogActive) {
                ballIndex++;
                // Example: with layoutItem returning 3, pages 0 and 1 keep the dialog active, and
                // page 2 is the last one.
                isDialogActive = ballIndex < layoutItem(74, bestScore2) - 1;
                return;
            }
            isFoulShown = false;
            cursorY3 = 19;
        }
    }

    private static void showDialogMessage(int dialogLogicId) {
        isFoulShown = true;
        ballIndex = 0;
        bestScore2 = dialogLogicId;
        // isDialogActive stays true while pages remain after the current one.
        isDialogActive = ballIndex < layoutItem(74, bestScore2) - 1;
        cursorY3 = 21;
    }

    private static void checkMasseTutorial() {
        if (difficulty == 3 && cuePlaced) {
            System.out.println("Tutorial: Set masse");
            showDialogMessage(menuIds[5]);
        }
    }

    private static void clearTransitionFlag() {
        isResultShown = false;
    }

    private static void checkCueInvertedTutorial() {
        // Tutorial 4 succeeds when the struck ball has id 2; the cue is then aimed at 3 and the
        // message shown.
        if (cueBall2 != null) {
            System.out.println("invert cue ball:" + cueBall2.id);
        }
        if (difficulty == 4 && cueBall2 != null && cueBall2.id == 2) {
            System.out.println("Tutorial: Cue inverted");
            aimCue(3);
            showMessageScreen(menuIds[5], true);
        }
    }

    /**
     * lancement tuto depuis ingame
     *
     * @param dialogLogicId
     */
    private static void launchTutorial(int dialogLogicId) {
        // Sets the tutorial number, marks it as launched from a match so finishTutorial chains the
        // next tutorial, and restarts the table through state 500.
        System.out.println("launch tutorial from ingame");
        difficulty = dialogLogicId;
        bonusFlag = true;
        gameMode2 = 5;
        resetBalls();
        enterState(500);
    }

    private static void returnFromTutorial() {
        System.out.println("Return to ingame from tutorial");
        // Restores the game kind and mode saved before the tutorial, then rebuilds the table.
        gameMode2 = savedKind;
        gameMode = savedMode;
        resetBalls();
        enterState(500);
    }

    private static void finishTutorial() {
        // Runs in two steps. While the result is not yet shown, it records the outcome (a pass
        // sets bit 1 << difficulty in bonusCount2 and saves) and shows a message. After the
        // message screen, a pass goes on to the next step and a fail replays. Tutorial 4 without a
        // match end counts as failed.
        boolean s0 = (ruleFlags & 8) != 0;
        boolean s1 = (ruleFlags & 0x10) != 0;
        if (difficulty == 4 && !isMatchEnd) {
            s0 = false;
            s1 = true;
        }
        if (isResultShown) {
            if (s0) {
                if (bonusFlag) {
                    // Example: tutorial 1 passed from a match launches tutorial 2; tutorials 2 and
                    // above return to the match through state 820.
                    if (difficulty < 2) {
                        System.out.println("launch next tutorial");
                        launchTutorial(difficulty + 1);
                        return;
                    }
                    System.out.println("return to ingame. last tutorial finished");
                    enterState(820);
                    return;
                }
                System.out.println("return to main menu");
                currentMapId = 130;
                setGameState(20);
                return;
            }
            isGameInProgress = false;
            enterState(320);
            return;
        }
        if (s0) {
            System.out.println("Tutorial passed");
            bonusCount2 |= 1 << difficulty;
            saveProfile();
            showMessageScreen(menuIds[3], true);
            return;
        }
        if (s1) {
            System.out.println("Tutorial failed");
            showMessageScreen(menuIds[4], true);
        }
    }

    /**
     * Sets the table up for tutorials: mode 4, break already done, and the US eight-ball setup.
     * The difficulty value picks the message set and target ball, and only tutorial 0 enables
     * hasMasseLevel.
     */
    private static void initLevel() {
        gameMode = 4;
        currentPlayer = 0;
        currentShotIndex = 1;
        exitRequested = 56;
        initEightBallUS();
        resetBalls();
        setupTable();
        isBreakDone = true;
        hasBoard = false;
        controlsInverted = true;
        followCue = false;
        adsShown = false;
        hasMasseLevel = difficulty < 1;
        hasSpinLevel = difficulty < 2;
        switch (difficulty) {
            case 0:
                menuIds = CONTROL_KEY_PLAYER_S;
                targetBall = 3;
                break;
            case 1:
                menuIds = CONTROL_JOYPAD_PLAYER_S;
                targetBall = 3;
                break;
            case 2:
                menuIds = keyGroupC;
                targetBall = 9;
                break;
            case 3:
                menuIds = keyGroupD;
                targetBall = 9;
                break;
            case 4:
                menuIds = keyGroupE;
                targetBall = 2;
                break;
            default:
                targetBall = -1;
                break;
        }
    }

    /**
     * autoReturn is kept in isPlayerTwo and state 630 is pushed on top, so the current state
     * resumes when the screen is popped.
     */
    private static void showMessageScreen(int msgStringId, boolean autoReturn) {
        messageId = msgStringId;
        isPlayerTwo = autoReturn;
        pushGameState(630);
    }

    private static void launchChallengeDemo() {
        System.out.println("launch challenge demo");
        isChallengeDemo = true;
        challengeShot = 0;
        enterState(500);
    }

    private static int getChallengeValue(int paramIndex) {
        // Example: shot 2, parameter 5 reads index 5 + 2 * 6 = 17 of the challenge row.
        return challengeTable[challengeIndex2][paramIndex + challengeShot * 6];
    }

    private static int getChallengeFrameCount() {
        // Example: a row of 18 ints describes 3 shots.
        return challengeTable[challengeIndex2].length / 6;
    }

    private static void updatePowerMeter() {
        // Power rises by fadeTarget * (10000 * frameDelta >> 11) each frame. With frameDelta 33
        // that is 161 * fadeTarget, so the rise follows elapsed time, not frame count. On reaching
        // the target power it clamps, pops the state and enters 540.
        animStep += fadeTarget * (10000 * frameDelta >> 11);
        int desiredStrength = getChallengeValue(5);
        if (animStep >= desiredStrength) {
            animStep = desiredStrength;
            popGameState();
            enterState(540);
        }
    }

    private static void updateBallPlacement() {
        // If the challenge places the ball by hand, this waits out holdTimer first. It then slides
        // the aim toward the target x, then toward y, in steps from FixedMath.approach with 20.
        // After both match, another hold elapses before state 530 replaces this one.
        boolean handPlacing = getChallengeValue(2) != 0;
        if (handPlacing && !cuePlaced) {
            holdTimer -= frameDelta;
            if (holdTimer <= 0) {
                cuePlaced = true;
                holdTimer = 800;
            }
        } else {
            int targetX = getChallengeValue(3);
            int targetY = getChallengeValue(4);
            if (targetX != aimPos[0]) {
                int nX = FixedMath.approach(aimPos[0], targetX, 20);
                moveCueAim(nX - aimPos[0], 0);
            } else if (targetY != aimPos[1]) {
                int nY = FixedMath.approach(aimPos[1], targetY, 20);
                moveCueAim(0, nY - aimPos[1]);
            } else {
                holdTimer -= frameDelta;
                if (holdTimer <= 0) {
                    hasSaveData = false;
                    popGameState();
                    pushGameState(530);
                }
            }
        }
    }

    private static void updateChallengeAim() {
        if (isChallengeDemo) {
            int targetX = getChallengeValue(0);
            int targetY = getChallengeValue(1);
            int targetAngle = FixedMath.toAngle(targetX, targetY);
            int currentAngle = FixedMath.toAngle(masseAiming[0], masseAiming[1]);
            // Turns the aim toward the target angle by rotateToward steps of 20 and snaps it
            // exactly once the gap is under 120. Each turning frame resets holdTimer to 800, so
            // the wait before pushing state 620 starts only once the aim is in place.
            if (currentAngle != targetAngle && (masseAiming[0] != targetX || masseAiming[1] != targetY)) {
                int nAngle = FixedMath.rotateToward(currentAngle, targetAngle, 20);
                masseAiming[0] = FixedMath.pointX(nAngle);
                masseAiming[1] = FixedMath.pointY(nAngle);
                int diff = FixedMath.angleDiff(targetAngle, currentAngle);
                if (FixedMath.absValue(diff) < 120) {
                    masseAiming[0] = targetX;
                    masseAiming[1] = targetY;
                }
                aimIndex = -1;
                isAimAdjusted = true;
                holdTimer = 800;
                return;
            }
            if (holdTimer <= 0) {
                pushGameState(620);
                holdTimer = 800;
            }
            holdTimer -= frameDelta;
        }
    }

    private static void handleChallengeInput() {
        // ruleFlags bit 8: shot passed, bit 16: shot failed
        boolean passed = (ruleFlags & 8) != 0;
        boolean failed = (ruleFlags & 0x10) != 0;
        boolean shotDone = passed || failed;
        // Example: challengeIndex2 19 in group 2 gives sub-challenge 3, which selects the prize
        // and status entry.
        int subIndex = challengeIndex2 - challengeGroup * 8;
        if (shotDone) {
            if (isChallengeDemo) {
                isChallengeDemo = false;
                isGameInProgress = false;
                enterState(320);
                return;
            }
            // Before the result screen: a pass first shows the prize message and marks it claimed.
            // A later call then adds the prize, sets the status bits to 2 and shows the screen. A
            // fail adds one try.
            if (!isResultShown) {
                int tries = challengeStatus2[challengeGroup][subIndex] >> 2;
                if (passed) {
                    System.out.println("Challenge passed");
                    if (!isPrizeClaimed && challengeStatus == 0) {
                        drawMessage(701);
                        byte[] msg = replaceToken(447);
                        System.out.println("challenge subindex:" + subIndex + " prize:" + challengePrizes[subIndex]);
                        enqueueMessageWithTag(2, msg, -1, challengePrizes[subIndex]);
                        isPrizeClaimed = true;
                    } else if (challengeStatus == 0) {
                        money += challengePrizes[subIndex];
                        saveProfile();
                        challengeStatus2[challengeGroup][subIndex] = tries << 2 | 2;
                        boolean isSpecial = false;
                        showMessageScreen(621 + challengeIndex2 % 11, true);
                        if (hasThirtyTwoCompleted()) {
                            unlockAchievement(29);
                        } else if (hasSixteenCompleted()) {
                            unlockAchievement(3);
                        }
                    }
                } else {
                    // Example: status 9 (tries 2, low bits 1) becomes 3 << 2 | 1 = 13, and 3 tries
                    // select message 589 + challengeIndex2.
                    int newTries = tries + 1;
                    System.out.println("Challenge failed. Num tries:" + newTries);
                    int prev = challengeStatus2[challengeGroup][subIndex] & 3;
                    challengeStatus2[challengeGroup][subIndex] = newTries << 2 | prev;
                    System.out.println("new status:" + challengeStatus2[challengeGroup][subIndex]);
                    if (newTries >= 6) {
                        showMessageScreen(645, true);
                    } else if (newTries >= 3) {
                        showMessageScreen(589 + challengeIndex2, true);
                    } else {
                        showMessageScreen(633 + challengeIndex2 % 11, true);
                    }
                }
                saveProfile();
                return;
            }
            // After the screen: a pass returns to menu 180. A fail replays through state 320 while
            // fewer than 6 tries are recorded; at 6 or more a question is asked instead.
            if (passed) {
                currentMapId = 180;
                setGameState(20);
                return;
            }
            int attempts;
            if ((attempts = challengeStatus2[challengeGroup][subIndex] >> 2) < 6) {
                isGameInProgress = false;
                enterState(320);
                return;
            }
            startQuestion(646, 647, 8, 500);
        } else {
            // Neither flag is set, so the challenge moves to its next shot while shots remain; the
            // last shot is repeated.
            if (challengeShot + 1 < getChallengeFrameCount()) {
                challengeShot++;
                System.out.println("challenge: go for next shot" + challengeShot);
            }
            chooseNextState();
        }
    }
}
