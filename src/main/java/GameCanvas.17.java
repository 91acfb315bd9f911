/*
 * Holds the pool game's shared static state and the rules pass run after each shot. During a shot,
 * the code sets bits in ruleFlags and per-shot counters; applyRules then turns them into fouls,
 * reracks, group choice, bonuses and turn changes, and finally clears the counters. checkBallsOut
 * marks balls that left the table in ball_masks4 and sets respotPending, and respotBalls later
 * places those balls back and clears their bits. advanceRuleStep walks ballHistory with the cursor
 * phase2, while startBreak and applyFaultPenalty set ruleFlags bits that the next applyRules acts
 * on. Debug prints shift positions right by 12 to show whole units.
 */
import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable, GameListener {
    /**
     * One release time per key slot, 21 slots in all.
     */
    static long[] keyReleaseTimes = new long[21];
    static int tickCounter;
    public static boolean paused = false;
    public static int clipColor = -256;
    public static int menuIndex = 0;
    public static int categoryIndex = 0;
    public static boolean isLoading = false;
    public static boolean isGameOver = false;
    public static boolean challengeMode = false;
    /**
     * -1 means no ball is currently active.
     */
    public static int activeBallIndex = -1;
    public static Sprite[] sprites;
    static int[] indexTable;
    static int indexCount;
    static boolean redrawNeeded;
    static int viewX;
    static boolean viewLocked;
    static boolean viewMoving;
    static int viewY;
    static int viewZoom;
    static int cursorX;
    static int cursorY;
    static final int[] tableCornersX;
    static final int[] tableCornersY;
    static int aimAngle;
    static int aimPower;
    static final int[] powerLevels;
    static boolean aiming;
    static int spinX;
    static int spinY;
    static int aimTargetX;
    static int aimTargetY;
    static int aimStep;
    /**
     * Set by applyRules from ruleFlags bits 8, 16 and 32 to the shooter, the opponent or -1.
     */
    static int currentPlayer;
    static int comboCount2;
    static int bgTimer;
    static boolean ballInHandRestricted;
    /**
     * Index of the player at the table, always 0 or 1 after switchPlayer.
     */
    static int turnPlayer;
    /**
     * Visits left before the turn passes: applyRules decrements it once per call and switches
     * players only when it is at or below zero.
     */
    static int frameDelay2;
    static Ball cueBall;
    static boolean shotInProgress;
    static boolean isBreakDone;
    static boolean followCue;
    static boolean controlsInverted;
    static boolean respotPending;
    static boolean isCueVisible;
    static boolean isFoulPending;
    static boolean adsShown;
    static boolean isScratch;
    static boolean isCueBallFaulted;
    static int shotContacts;
    static int shotRails;
    static boolean hasPocketBonus;
    static boolean hasFoulBonus;
    static boolean isBreakFoul;
    static boolean hintsEnabled;
    static boolean isCueBallRespawn;
    static int cueColorIndex;
    static int currentShotIndex;
    /**
     * Counts consecutive shots by one player that kept the turn, and resets to zero when bit 2 of
     * ruleFlags ends the turn.
     */
    static int streakShotCounter;
    /**
     * Per-player group, where -1 means no group yet; applyRules uses that to allow bonus scoring
     * and to mark isCueBallFaulted.
     */
    static int[] ballGroup;
    static int[] playerNameIndex;
    /**
     * Per-player list of pocketed ball numbers, valid up to pocketedCount for that player.
     */
    static int[][] pocketedBalls;
    static int[] pocketedCount;
    static int[] bonusStats;
    static boolean hasTripleFoul;
    static boolean hasDoubleFoul;
    /**
     * Indexed by ball number 0 to 15, with index 0 being the cue ball, as checkBallsOut treats it.
     */
    static Ball[] ballArray;
    static Ball[] referenceBalls;
    static Ball cueBall3;
    static Ball ballListHead;
    static int challengeIndex2;
    static int selectedOption;
    static int optionStep;
    static int previousOption;
    static int shotFlags;
    static int ballsPocketed;
    /**
     * Bit set gathered during a shot and read by applyRules; startBreak and applyFaultPenalty add
     * bits to it before the pass runs.
     */
    static int ruleFlags;
    /**
     * Bit n set means ball n left the table and waits to be respotted.
     */
    static int ball_masks4;
    static boolean ballChoicePending;
    /**
     * Four entries per player at index (player << 2) + k, only k = 0 and 1 being used; each bit
     * marks a ball number the player may aim at.
     */
    static int[] targetBallMasks;
    /**
     * Per-player count of consecutive shots with ruleFlags bit 16384 under gameRules 2; it resets
     * on any other shot.
     */
    static int[] ballStates2;
    /**
     * Bits 0 to 16 are counted by countActiveBalls outside gameRules 1.
     */
    static int activeBallMask;
    static Ball[] activePieces;
    static int collisionType;
    static int keyIndex;
    static int keyAlt;
    /**
     * Each row pairs two balls, read as [0] and [1] by advanceRuleStep; phase2 is the next row and
     * collisionCount2 the number of rows filled.
     */
    static Ball[][] ballHistory;
    static int collisionCount2;
    static int phase2;
    static int[] ballsSnapshot;
    static int historyIndex;
    static boolean resumeRequested;
    static int gameRules;
    static int gameMode;
    static int unlockedAchievements;
    static int breakPlayer;
    /**
     * Per player, whether showBallMessage has already told them their group.
     */
    static boolean[] ballMessageShown;
    /**
     * Entry 0 decides which interface side and text token belong to player 0; chooseBall stores
     * the low and high player indices here.
     */
    static int[] playerBallSides;
    static boolean hasStreakHint;
    static boolean hasLongStreakHint;

    /**
     * Walks ball numbers 15 down to 1, so the cue ball at index 0 is never handled here, and
     * returns early with respotPending cleared when no bit is set.
     */
    private static void respotBalls() {
        if (ball_masks4 == 0) {
            respotPending = false;
            return;
        }
        int[] position = new int[2];
        // yStep is declared once outside the loop, so a direction flip made while placing one ball
        // carries over to the next ball.
        int yStep = 180224;
        for (int num = 15; num > 0; num--) {
            if ((ball_masks4 >> num & 1) == 0) {
                continue;
            }
            System.out.println("RESPOTTING " + num);
            // Each ball starts at a fixed x on the spot line and then moves along y until
            // Ball.advance returns false.
            Ball ball = ballArray[num];
            int startY = -3604480;
            VectorMath.set(position, ball.x, ball.y);
            ball.x = 2400256;
            ball.y = startY;
            // slide the ball along the spot line, wrapping back when it reaches the end
            while (Ball.advance(ball)) {
                ball.y += yStep;
                // Reaching the end of the line jumps back past the start position and reverses the
                // step. With a step of 180224, a ball starting at -3604480 reaches -1810432 after
                // ten steps.
                if (ball.y >= -1810432) {
                    ball.y = -3784704;
                    yStep = -yStep;
                }
                System.out.println("RESPOTTING " + num + " x=" + (ball.x >> 12) + " y=" + (ball.y >> 12));
            }
            // Pocket, sunk, settled and attachment state are all cleared so the ball counts as
            // back on the table.
            ball.pocketed = false;
            ball.sunk = false;
            ball.settled = false;
            ball.attachedTo = null;
            ball.frames = 3;
            ball.sprite.setAnimation(5);
            // cueBall ends up pointing at the last ball respotted, which is the lowest numbered
            // one, because the loop counts down.
            cueBall = ball;
            // Clearing the bit means a later checkBallsOut can flag the ball again.
            ball_masks4 &= ~(1 << num);
        }
        respotPending = false;
    }

    /**
     * The frame and palette both default to 2. A disabled slot gets palette 0 under gameRules 1
     * and frame 1 otherwise. The frame goes to setFrameIndex and the palette to setFrameDuration
     * for that slot.
     */
    private static void setInterfaceBall(int slot, boolean enabled) {
        setFrameVisible(53);
        System.out.println("setInterfaceBall side:" + slot + " solid:" + enabled);
        System.out.println("Interfaces.k_Game_Interface_Ball_left:" + 13);
        System.out.println("Interfaces.k_Game_Interface_Ball_right:" + 14);
        System.out.println("Interfaces.k_Game_Interface_Ball_left_inverted:" + 20);
        System.out.println("Interfaces.k_Game_Interface_Ball_right_inverted:" + 21);
        int palette = 2;
        int frame = 2;
        if (gameRules == 1) {
            if (!enabled) {
                palette = 0;
            }
        } else if (!enabled) {
            frame = 1;
        }
        System.out.println("frame:" + frame + " pal:" + palette);
        setFrameIndex(slot, frame);
        setFrameDuration(slot, palette);
    }

    /**
     * Picks the group message for turnPlayer from gameRules, gameMode and playerBallSides[0], and
     * marks ballMessageShown only on the gameMode 1 and gameRules 1 paths.
     */
    private static void showBallMessage() {
        if (gameRules == 0) {
            // Outside gameMode 1, a single timed message is queued, 503 when player 0 has side 0
            // and 502 otherwise, and the method returns without setting ballMessageShown.
            if (gameMode != 1) {
                if (playerBallSides[0] == 0) {
                    enqueueTimedMessage(2, 503, -1);
                    return;
                }
                enqueueTimedMessage(2, 502, -1);
                return;
            }
            // Text 507 is drawn when "turnPlayer is 0" matches "side 0 belongs to player 0", and
            // 506 otherwise. For example, player 1 with playerBallSides[0] set to 1 gets 507. The
            // player's name token follows.
            if (turnPlayer == 0) {
                if (playerBallSides[0] == 0) {
                    drawMessage(507);
                    enqueueMessage(2, replaceToken(403 + playerNameIndex[turnPlayer]), -1);
                } else {
                    drawMessage(506);
                    enqueueMessage(2, replaceToken(403 + playerNameIndex[turnPlayer]), -1);
                }
            } else if (playerBallSides[0] != 0) {
                drawMessage(507);
                enqueueMessage(2, replaceToken(403 + playerNameIndex[turnPlayer]), -1);
            } else {
                drawMessage(506);
                enqueueMessage(2, replaceToken(403 + playerNameIndex[turnPlayer]), -1);
            }
            ballMessageShown[turnPlayer] = true;
            return;
        }
        if (gameRules == 1) {
            // No group yet: the text token is 32 when player 0 has side 1 or player 1 does not,
            // and 31 otherwise.
            if (ballGroup[turnPlayer] == -1) {
                byte[] messageBytes = null;
                if (gameMode != 1) {
                    drawMessage(508);
                    if (turnPlayer == 0) {
                        if (playerBallSides[0] == 1) {
                            messageBytes = replaceToken(32);
                        } else {
                            messageBytes = replaceToken(31);
                        }
                    } else if (playerBallSides[0] == 1) {
                        messageBytes = replaceToken(31);
                    } else {
                        messageBytes = replaceToken(32);
                    }
                } else {
                    drawMessage(510);
                    replaceToken(403 + playerNameIndex[turnPlayer]);
                    if (turnPlayer == 0) {
                        if (playerBallSides[0] == 1) {
                            messageBytes = replaceToken(32);
                        } else {
                            messageBytes = replaceToken(31);
                        }
                    } else if (playerBallSides[0] == 1) {
                        messageBytes = replaceToken(31);
                    } else {
                        messageBytes = replaceToken(32);
                    }
                }
                enqueueMessage(2, messageBytes, -1);
            } else {
                // A group is already set, so the token depends only on playerBallSides[0]: 32 for
                // side 0 and 31 otherwise.
                drawMessage(509);
                byte[] messageBytes = null;
                if (playerBallSides[0] == 0) {
                    messageBytes = replaceToken(32);
                } else {
                    messageBytes = replaceToken(31);
                }
                enqueueMessage(2, messageBytes, -1);
            }
            ballMessageShown[turnPlayer] = true;
        }
    }

    /**
     * low and high are player indices. The low player may target balls 1 to 7 (mask 254) and the
     * high player balls 9 to 15 (mask 65024), set in both mask entries.
     */
    private static void chooseBall(int low, int high) {
        System.out.println("Game_Choose_Ball playerLow:" + low + " playerHigh:" + high);
        playerBallSides[0] = low;
        playerBallSides[1] = high;
        ballChoicePending = false;
        // showBallMessage reads the playerBallSides values stored just above, so those assignments
        // must come first.
        showBallMessage();
        targetBallMasks[(low << 2) + 0] = 254;
        targetBallMasks[(high << 2) + 0] = 65024;
        targetBallMasks[(low << 2) + 1] = 254;
        targetBallMasks[(high << 2) + 1] = 65024;
        // gameMode 4 and 5 skip the interface and the pocket list changes.
        if (gameMode != 4 && gameMode != 5) {
            // When player 1 takes the low group, the left slot is shown disabled and the right one
            // enabled, and the other way round otherwise. Config.altBallIds picks slots 20 and 21
            // instead of 13 and 14.
            if (low != 0) {
                setInterfaceBall(Config.altBallIds ? 20 : 13, false);
                setInterfaceBall(Config.altBallIds ? 21 : 14, true);
            } else {
                setInterfaceBall(Config.altBallIds ? 21 : 14, false);
                setInterfaceBall(Config.altBallIds ? 20 : 13, true);
            }
            if (gameRules != 2) {
                for (int i = 0; i < pocketedCount[turnPlayer]; i++) {
                    // A pocketed ball that is not in the shooter's new group is credited with
                    // recordPocketedBall to currentShotIndex and marked -1. For example,
                    // turnPlayer 0 with low 1 and ball 3 pocketed: 3 is low, but player 0 is not
                    // the low player, so ball 3 is moved.
                    boolean lowBall = pocketedBalls[turnPlayer][i] < 9;
                    if (lowBall != (turnPlayer == low)) {
                        recordPocketedBall(pocketedBalls[turnPlayer][i], currentShotIndex);
                        pocketedBalls[turnPlayer][i] = -1;
                    }
                }
                for (int i = 0; i < pocketedCount[turnPlayer]; i++) {
                    if (pocketedBalls[turnPlayer][i] == -1) {
                        for (int j = pocketedBalls[turnPlayer][i] + 1; j < pocketedCount[turnPlayer]; j++) {
                            pocketedBalls[turnPlayer][i] = pocketedBalls[turnPlayer][i] + 1;
                        }
                        pocketedCount[turnPlayer]--;
                    }
                }
            }
        }
        System.out.println("choose ball " + low + " " + high);
    }

    /**
     * Walks the list after cueBall3 and stops at the first ball numbered above 15. It returns the
     * smallest number among unsettled balls, or 15 when none is found.
     */
    private static byte findLowestBall() {
        Ball current = cueBall3.next;
        byte lowest = 15;
        while (current != null && (current.number <= 15)) {
            if (current.number <= lowest && !current.settled) {
                lowest = (byte) current.number;
            }
            current = current.next;
        }
        return lowest;
    }

    /**
     * Clears the counters and bonus flags built up during a shot; applyRules calls it only after
     * scoring them.
     */
    private static void resetShotState() {
        shotFlags = 0;
        hasPocketBonus = false;
        hasFoulBonus = false;
        shotRails = 0;
        shotContacts = 0;
        ballsPocketed = 0;
    }

    /**
     * Records the state at historyIndex, forwards it to onKey with 0 as the second argument, then
     * asks for garbage collection.
     */
    private static void queueBallState(int state) {
        ballsSnapshot[historyIndex] = state;
        onKey(state, 0);
        System.gc();
    }

    /**
     * Loads the next ballHistory row into keyIndex, keyAlt, collisionType and activePieces. Once
     * phase2 reaches collisionCount2, it resets them to -1, -1, 0 and null.
     */
    private static void advanceRuleStep() {
        if (phase2 >= collisionCount2) {
            keyIndex = -1;
            keyAlt = -1;
            collisionType = 0;
            activePieces = null;
            return;
        }
        // collisionType comes from the second ball of the pair, and phase2 advances only after
        // both numbers are read.
        collisionType = ballHistory[phase2][1].type;
        keyIndex = ballHistory[phase2][0].number;
        keyAlt = ballHistory[phase2][1].number;
        activePieces = ballHistory[phase2++];
    }

    /**
     * currentShotIndex keeps the outgoing player before turnPlayer toggles between 0 and 1.
     */
    private static void switchPlayer() {
        currentShotIndex = turnPlayer;
        turnPlayer++;
        if (turnPlayer > 1) {
            turnPlayer = 0;
        }
    }

    /**
     * A target must be of type 1, still on the table and not cueBall3.
     */
    private static boolean isTargetBall(Ball ball) {
        if (ball.type != 1 || ball.pocketed) {
            return false;
        }
        return ball != cueBall3;
    }

    /**
     * Checks balls 15 down to 0 that are not already flagged, not attached and not pocketed. It
     * flags those that left the table in ball_masks4 and sets respotPending.
     */
    private static boolean checkBallsOut() {
        boolean outs = false;
        for (int i = 15; i >= 0; i--) {
            if ((ball_masks4 >> i & 1) == 0 && ballArray[i].attachedTo == null && !ballArray[i].pocketed) {
                // The position is widened by 90112 on each side, with y negated. For example, x =
                // 300000 gives 209888, which is below 245760, so the ball counts as out.
                Ball b = ballArray[i];
                // ball left the playing area
                if (b.x - 90112 < 245760 || b.x + 90112 > 4554752 || -b.y + 90112 < 1474560 || -b.y - 90112 > 9027584) {
                    System.out.println("aout abanndfjksajdflkasdjfjdsakfjkasdjfkadsfkladsj :" + i);
                    // A cue ball leaving the table always sets followCue; when ruleFlags bit 4096
                    // is set, it is not flagged for respotting.
                    if (i == 0) {
                        System.out.println("CUE ball out: " + i);
                        followCue = true;
                        controlsInverted = false;
                        if ((ruleFlags & 4096) != 0) {
                            outs = false;
                            continue;
                        }
                    }
                    System.out.println("ball out: " + i);
                    ball_masks4 |= 1 << i;
                    respotPending = true;
                    outs = true;
                }
            }
        }
        return outs;
    }

    /**
     * Runs once after a shot; each block below reads ruleFlags bits and the global state that
     * earlier blocks may have changed, so their order matters.
     */
    private static void applyRules() {
        System.out.println("!!! Rules_Apply !!!");
        // The shooter's index is kept because switchPlayer and the break handoff below may change
        // turnPlayer.
        int shotsForPlayer = turnPlayer;
        frameDelay2 -= 1;
        // A ball off the table outside a rerack sets 16896, which is 16384 plus 512, so a foul
        // message is queued. gameMode 4 uses message 649 without a turn change; otherwise bit 2
        // forces the switch and message 177 is queued.
        if ((ruleFlags & 1) == 0 && isCueVisible && checkBallsOut()) {
            System.out.println("RLL1");
            ruleFlags |= 16896;
            if (gameMode == 4) {
                comboCount2 = 649;
                System.out.println("cboot 2");
            } else {
                ruleFlags |= 2;
                comboCount2 = 177;
            }
        }
        // Under gameRules 2, the third bit-16384 shot in a row for the shooter adds 1552 (1024,
        // 512 and 16), passing the next turn to the opponent and queuing messages 178 and 185.
        if ((ruleFlags & 16384) != 0 && gameRules == 2) {
            followCue = true;
            controlsInverted = false;
            ballStates2[shotsForPlayer] += 1;
            if (ballStates2[shotsForPlayer] == 3) {
                comboCount2 = 178;
                bgTimer = 185;
                System.out.println("RLL2");
                ruleFlags |= 1552;
                ruleFlags |= 512;
                ruleFlags |= 1024;
            } else if ((ruleFlags & 64) == 0) {
                comboCount2 = 177;
                ruleFlags |= 512;
            }
        } else {
            ballStates2[shotsForPlayer] = 0;
        }
        if ((ruleFlags & 65536) != 0) {
            isFoulPending = false;
        }
        // Bits 8, 16 and 32 are checked in that order, so a later bit overrides an earlier one.
        if ((ruleFlags & 8) != 0) {
            currentPlayer = turnPlayer;
        }
        if ((ruleFlags & 16) != 0) {
            currentPlayer = 1 - turnPlayer;
        }
        if ((ruleFlags & 32) != 0) {
            currentPlayer = -1;
        }
        // A rerack happens on bit 1, or on bit 65536 before the break is done. Under gameRules 0
        // ball states are reset first and under gameRules 1 they are randomized, and every ruleset
        // then racks, scatters and randomizes the tail.
        if ((ruleFlags & 1) != 0 || (isBreakDone == false && (ruleFlags & 65536) != 0)) {
            isBreakDone = false;
            if (gameRules == 1) {
                ballInHandRestricted = true;
            }
            followCue = true;
            controlsInverted = false;
            adsShown = true;
            int[] ballPosBackup = new int[2];
            ballPosBackup[0] = cueBall3.x;
            ballPosBackup[1] = cueBall3.y;
            boolean settled = cueBall3.settled;
            if (gameRules == 0) {
                resetBallStates();
                rackBalls();
            } else if (gameRules == 1) {
                randomizeBallStates();
                System.out.println("Rules_Apply k_gameRules_8uk");
                rackBalls();
            } else if (gameRules == 2) {
                System.out.println("Rules_Apply k_gameRules_9");
                rackBalls();
            }
            scatterBallPositions();
            randomizeBallStatesTail();
            // The cue ball stops moving if it was settled before racking or if no bit-1 rerack was
            // asked for.
            if (settled) {
                cueBall3.moving = false;
            }
            if ((ruleFlags & 1) == 0) {
                cueBall3.moving = false;
            }
            cueBall3.update();
        }
        // Bits 64 and 16384 set followCue and clear controlsInverted. Bit 4096 or 64 marks
        // isScratch, and bit 64 also shows banner 679 unless message 178 was chosen above.
        if ((ruleFlags & 64) != 0 || (ruleFlags & 16384) != 0) {
            if (gameRules == 1) {
                ballInHandRestricted = true;
            }
            followCue = true;
            controlsInverted = false;
            if ((ruleFlags & 4096) != 0) {
                isScratch = true;
            }
            if ((ruleFlags & 64) != 0) {
                isScratch = true;
                if (comboCount2 != 178) {
                    setupBannerLayout(1, getTextBytes(679), null);
                }
            }
        }
        // With bit 256, the opponent becomes the low player and the shooter gets balls 9 to 15;
        // without it, the shooter gets balls 1 to 7.
        if ((ruleFlags & 128) != 0) {
            int expectPlayer;
            int foulOnSide;
            if ((ruleFlags & 256) != 0) {
                expectPlayer = 1 - turnPlayer;
                foulOnSide = turnPlayer;
            } else {
                expectPlayer = turnPlayer;
                foulOnSide = 1 - turnPlayer;
            }
            chooseBall(expectPlayer, foulOnSide);
        }
        // After the break under gameRules 0 or 1, a player whose group has no type-1 ball left on
        // the table gets only bit 8 (mask 256) in both entries, unless bit 8 or 16 decided the
        // turn, and their interface slot shows frame 3.
        if (isCueVisible && (isBreakDone) && (gameRules == 0 || gameRules == 1)) {
            boolean freePlayer1_2 = true;
            boolean freePlayer1_1 = true;
            Ball b = ballListHead;
            while (b != null) {
                if (b.type == 1 && !b.pocketed) {
                    if ((targetBallMasks[(turnPlayer << 2) + 0] & (1 << b.number)) != 0) {
                        freePlayer1_2 = false;
                    }
                    if ((targetBallMasks[((1 - turnPlayer) << 2) + 0] & (1 << b.number)) != 0) {
                        freePlayer1_1 = false;
                    }
                }
                b = b.next;
            }
            if (freePlayer1_2 && (ruleFlags & 8) == 0 && (ruleFlags & 16) == 0) {
                targetBallMasks[(turnPlayer << 2) + 1] = 256;
                targetBallMasks[(turnPlayer << 2) + 0] = 256;
                if (turnPlayer == 0) {
                    setFrameIndex(Config.altBallIds ? 20 : 13, 3);
                } else {
                    setFrameIndex(Config.altBallIds ? 21 : 14, 3);
                }
            }
            if (freePlayer1_1 && (ruleFlags & 16) == 0 && (ruleFlags & 8) == 0) {
                targetBallMasks[((1 - turnPlayer) << 2) + 1] = 256;
                targetBallMasks[((1 - turnPlayer) << 2) + 0] = 256;
                if ((1 - turnPlayer) == 0) {
                    setFrameIndex(Config.altBallIds ? 20 : 13, 3);
                } else {
                    setFrameIndex(Config.altBallIds ? 21 : 14, 3);
                }
            }
        }
        int nbOfBallsPocketed = 0;
        // Bit 2 ends the streak and switches players only when frameDelay2 has run out. Under
        // gameRules 1 after the break, with the cue visible and bit 262144 set, the new player
        // gets frameDelay2 2, so the next switch needs two passes.
        if ((ruleFlags & 2) != 0) {
            streakShotCounter = 0;
            if (frameDelay2 <= 0) {
                switchPlayer();
                if (gameRules == 1 && (isBreakDone == true) && isCueVisible && (ruleFlags & 262144) != 0) {
                    frameDelay2 = 2;
                } else {
                    frameDelay2 = 1;
                }
            }
        } else {
            // Keeping the turn extends the streak. isCueBallFaulted is set when the shooter has no
            // group and both bits 262144 and 16384 are present.
            streakShotCounter += 1;
            System.out.println("s_streakShotCounter:" + streakShotCounter + " s_nbOfBallsPocketed:" + ballsPocketed);
            if (ballGroup[turnPlayer] == -1) {
                if ((ruleFlags & 262144) != 0 && (ruleFlags & 16384) != 0) {
                    isCueBallFaulted = true;
                }
            }
            currentShotIndex = turnPlayer;
            if (frameDelay2 <= 0) {
                frameDelay2 = 1;
            }
        }
        // Bit 2048 hides the cue for the next shot; any other outcome makes it visible.
        if ((ruleFlags & 2048) != 0) {
            isCueVisible = false;
        } else {
            System.out.println("666 Rules_Apply s_isLagDone TRUE");
            isCueVisible = true;
        }
        // Under gameRules 2, when the lowest unsettled ball changes or is ball 1, both players'
        // second mask entry holds only that ball. For example, lowest ball 3 gives mask 8.
        if ((ruleFlags & 131072) != 0 && gameRules == 2) {
            int prevLowest = cueColorIndex;
            cueColorIndex = findLowestBall();
            if ((isBreakDone)) {
                if (prevLowest != cueColorIndex || cueColorIndex == 1) {
                    targetBallMasks[(turnPlayer << 2) + 1] = 1 << cueColorIndex;
                    targetBallMasks[((1 - turnPlayer) << 2) + 1] = 1 << cueColorIndex;
                }
            } else if (prevLowest != cueColorIndex || cueColorIndex == 1) {
                targetBallMasks[(turnPlayer << 2) + 1] = 1 << cueColorIndex;
                targetBallMasks[((1 - turnPlayer) << 2) + 1] = 1 << cueColorIndex;
            }
        }
        // Bonuses are scored only for a shooter without a group, under gameRules 2 or bit 8192,
        // with no turn change, at least one ball pocketed, the break done and bit 16 clear.
        if (ballGroup[shotsForPlayer] == -1 && (gameRules == 2 || (ruleFlags & 8192) != 0) && ((ruleFlags & 2) == 0)
                && ballsPocketed > 0 && isBreakDone && (ruleFlags & 16) == 0) {
            byte[] sublocationName = null;
            int bonusBalls = 0;
            if (ballsPocketed > 0) {
                if (isFoulPending) {
                    unlockAchievement(2);
                }
                if (hasTripleFoul) {
                    unlockAchievement(6);
                }
                if (hasDoubleFoul) {
                    unlockAchievement(11);
                }
            }
            // For several balls in one shot, 3 pocketed adds 2 to bonusStats[3] and to bonusBalls;
            // achievement 16 is for exactly 2 and 28 for exactly 3.
            if (ballsPocketed > 1) {
                bonusStats[3] += ballsPocketed - 1;
                bonusBalls += ballsPocketed - 1;
                resetAndAppendText(675);
                writeString("" + ballsPocketed);
                sublocationName = takeBuffer();
                if (ballsPocketed == 2) {
                    unlockAchievement(16);
                } else if (ballsPocketed == 3) {
                    unlockAchievement(28);
                }
            }
            // A streak of 2 adds 2 to bonusStats[2] and longer streaks add 1. Bit 25 and bit 1024
            // (bit 10) of unlockedAchievements match achievements 25 and 10, so those are only
            // unlocked once.
            if (streakShotCounter > 1) {
                if (streakShotCounter == 2) {
                    bonusStats[2] += 2;
                } else {
                    bonusStats[2] += 1;
                }
                bonusBalls += streakShotCounter - 1;
                resetAndAppendText(676);
                writeString("" + streakShotCounter);
                sublocationName = takeBuffer();
                int breakStreakForPool;
                if (gameRules == 0 || gameRules == 1) {
                    breakStreakForPool = 8;
                } else {
                    breakStreakForPool = 9;
                }
                if (streakShotCounter == breakStreakForPool && !hasStreakHint && !hasLongStreakHint) {
                    unlockAchievement(21);
                } else if (streakShotCounter >= 3 && !hasStreakHint && (unlockedAchievements & 33554432) == 0) {
                    unlockAchievement(25);
                    hasLongStreakHint = true;
                } else if (streakShotCounter == 2 && (unlockedAchievements & 1024) == 0) {
                    unlockAchievement(10);
                    hasStreakHint = true;
                }
            }
            // Each bonus overwrites sublocationName, so the last one that applies supplies the
            // banner's second line; with hasFoulBonus set, text 678 always wins.
            if (hasPocketBonus) {
                bonusStats[0]++;
                bonusBalls += 1;
                sublocationName = getTextBytes(677);
            }
            if (hasFoulBonus) {
                bonusStats[1]++;
                bonusBalls += 2;
                sublocationName = getTextBytes(678);
                unlockAchievement(20);
            }
            // The bonusBalls total picks the banner text, 671 to 674, with a rising sound argument
            // and vibration length; four or more share the top tier. The layout has two lines when
            // there is a second line of text.
            switch (bonusBalls) {
                case 0:
                    break;
                case 1:
                    setupBannerLayout(sublocationName == null ? 1 : 2, getTextBytes(671), sublocationName);
                    playSoundAsync(1, 1, 70, 100);
                    vibrate(490);
                    break;
                case 2:
                    setupBannerLayout(sublocationName == null ? 1 : 2, getTextBytes(672), sublocationName);
                    playSoundAsync(1, 1, 80, 100);
                    vibrate(560);
                    break;
                case 3:
                    setupBannerLayout(sublocationName == null ? 1 : 2, getTextBytes(673), sublocationName);
                    playSoundAsync(1, 1, 90, 100);
                    vibrate(630);
                    break;
                default:
                    setupBannerLayout(sublocationName == null ? 1 : 2, getTextBytes(674), sublocationName);
                    playSoundAsync(1, 1, 100, 100);
                    vibrate(700);
                    break;
            }
        }
        // Must follow the bonus block, which still reads ballsPocketed, hasPocketBonus and
        // hasFoulBonus.
        resetShotState();
        boolean oldIsBreakDone = isBreakDone;
        // The break counts as done unless bit 32768 or 1 is set, or bit 262144 is set before the
        // break. A first completion under gameRules 2 with the cue visible marks isBreakFoul.
        if ((ruleFlags & 32768) == 0 && (ruleFlags & 1) == 0 && (isBreakDone || (ruleFlags & 262144) == 0)) {
            if (!isBreakDone && (isCueVisible) && gameRules == 2) {
                isBreakFoul = true;
            }
            isBreakDone = true;
            System.out.println("!!!!!!!!!!!!!!!!! s_isBreakDone && !oldIsBreakDone s_isScratch:" + isScratch);
            if (gameRules == 0 || gameRules == 2) {
                ballInHandRestricted = false;
            }
            // The hintsEnabled block runs once under gameRules 2: it clears isBreakFoul and sets
            // isCueBallRespawn only when bit 64 is clear.
            if (hintsEnabled && gameRules == 2) {
                hintsEnabled = false;
                isBreakFoul = false;
                if ((ruleFlags & 64) != 0) {
                    isCueBallRespawn = false;
                } else {
                    isCueBallRespawn = true;
                }
            }
        } else {
            isBreakDone = false;
            if (gameRules == 1) {
                ballInHandRestricted = true;
            }
            followCue = true;
            controlsInverted = false;
        }
        // When the break first completes, breakPlayer is whoever shot it, which is 1 - turnPlayer
        // if bit 2 already switched players. gameRules 1 then gives the turn back to that player.
        if ((isBreakDone) && !oldIsBreakDone) {
            if ((ruleFlags & 2) != 0) {
                breakPlayer = 1 - turnPlayer;
            } else {
                breakPlayer = turnPlayer;
            }
            System.out.println("s_playerPerformedBreakDone:" + breakPlayer);
            if (gameRules == 1 && turnPlayer != breakPlayer) {
                System.out.println("666 HABIA SIDO CAMBIADO s_shotsForPlayer:" + frameDelay2);
                turnPlayer = breakPlayer;
            }
        }
        // Messages chosen in earlier blocks through comboCount2 and bgTimer are queued last,
        // except in gameMode 5.
        if ((ruleFlags & 512) != 0 && gameMode != 5) {
            enqueueTimedMessage(2, comboCount2, -1);
        }
        if ((ruleFlags & 1024) != 0 && gameMode != 5) {
            enqueueTimedMessage(2, bgTimer, -1);
        }
        System.out.println("!!! Finish Rules_Apply !!!");
        System.out.println("FOUL:" + (ruleFlags & 16384) + " FAULT:" + (ruleFlags & 262144));
    }

    /**
     * Clears the option cursor, then reloads the rules of challenge challengeIndex2.
     */
    private static void resetCueBall() {
        previousOption = -1;
        optionStep = 1;
        selectedOption = -1;
        resetSelection();
        loadChallengeRules(challengeIndex2);
    }

    /**
     * Outside gameRules 1, counts set bits 0 to 16 of activeBallMask; under gameRules 1, counts
     * balls 0 to 15 whose y is at or below referenceBalls[2].y.
     */
    private static int countActiveBalls() {
        int counter = 0;
        for (int i = 0; i <= 16; i++) {
            if ((activeBallMask >> i & 1) != 0 && gameRules != 1) {
                counter++;
            } else if (i < 16 && gameRules == 1 && ballArray[i].y <= referenceBalls[2].y) {
                counter++;
            }
        }
        return counter;
    }

    /**
     * Loads the next history step, then requests a rerack with bit 1, and a turn switch with bit 2
     * except under gameRules 1, before queuing state -1.
     */
    private static void startBreak() {
        advanceRuleStep();
        ruleFlags |= 1;
        if (gameRules != 1) {
            ruleFlags |= 2;
        }
        queueBallState(-1);
    }

    /**
     * Under gameRules 1 with a pending foul, a frameDelay2 of 2 drops to 1 so the extra visit is
     * lost.
     */
    private static void applyFaultPenalty() {
        if (gameRules == 1 && isFoulPending) {
            if (frameDelay2 == 2) {
                frameDelay2 -= 1;
            }
            // 328258 is 262144, 65536, 512, 64 and 2. In applyRules these bits clear
            // isFoulPending, show message 177 and banner 679, mark isScratch and switch the turn.
            ruleFlags |= 328258;
            comboCount2 = 177;
            System.out.println("R3");
        }
    }
}
