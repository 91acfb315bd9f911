/*
 * Turns raw key and touch callbacks into shared static input state for a cue-sports game. Key
 * callbacks OR one bit per key into pending press and release masks, and updateKeys folds them,
 * once per update, into held, newly-down, press, double-tap, hold and cleared masks. Pointer
 * callbacks store press, drag and release coordinates in separate static pairs. Depending on
 * gameState2, they turn on-screen buttons into synthetic keyPressed/keyReleased calls, move the
 * cue ball or cue aim, or pass events to TouchHandler. The check*InRect helpers each test one of
 * those pairs, and a release resets most of them to -1, so a rect test matches only until the next
 * release.
 */
import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable, GameListener {

    /**
     * While this is above zero keyRepeated drops every event; updateKeys lowers it by one per
     * call, so it counts in updates, not milliseconds.
     */
    private static int repeatDelay;

    public static int keyState;  // keys newly down in the last update

    public static int keyState2;  // keys held as of the last update

    private static int keyHeldBits;   // bitmask of keys currently held
    private static int keyPressBits;   // keys pressed since the last update
    private static int keyReleaseBits;   // keys released since the last update

    /**
     * Both arrays are indexed by bit position 0–20 of the key flags, and a zero entry means no
     * timestamp is held for that key.
     */
    static long[] ballBits = new long[21]; //keyPressTimes
    static long[] keyReleaseTimes = new long[21]; //keyReleaseTimes

    static int keyPressedMask;      //keyPressedMask
    static int keyTapMask;      //keyTapMask
    static int keyHoldMask;     //keyHoldMask
    /**
     * cameraOffset2 is zeroed at the start of every updateKeys call, so it only holds the keys
     * that left a pressed, tap or hold state during that call.
     */
    static int cameraOffset2;       //keyClearedMask

    static boolean isPaused = false;

    public static boolean paused = false;
    /**
     * Every pointer release passes this to keyReleased and then puts -256 back; keyToFlag(-256)
     * returns 0, so the default value sets no release bit.
     */
    public static int clipColor = -256;

    public static int menuIndex = 0;
    public static int animTick = 0;

    public static int categoryIndex = 0;
    public static int animPhase = 0;

    public static int focusIndex2 = 0;

    public static int lastInput = 0;

    public static int cueAngleY = 0;
    public static int dragOffsetY = 0;

    public static int aimAngle = 0;

    public static int animFrame = 0;

    /**
     * Time of the current press, or -1 once released; updateBallList only activates a highlighted
     * row while this is -1.
     */
    public static long startTime = 0L;
    public static long deadlineTime = -1L;

    public static boolean initialized = false;

    public static int gameState;

    public static int highScore;

    public static boolean isLoading = false;
    public static boolean isGameOver = false;

    public static boolean isTouching = false;

    public static boolean isAiming = false;

    public static boolean isDemo = false;
    /**
     * Holds the press timestamp while the pointer is down, and pointerReleased replaces it with
     * the press duration in milliseconds.
     */
    public static long elapsedMs = 0L;
    public static boolean challengeMode = false;

    public static int activeBallIndex = -1;

    public static int focusIndexQ = -1;
    public static int focusIndexR = -1;
    public static int focusIndexS = -1;
    public static int bestScoreIndex = -1;
    public static int focusIndexU = -1;
    public static int focusIndexV = -1;
    public static int focusIndexW = -1;
    public static boolean isLoadingScreen = false;

    public static int menuSelection = 0;

    public static int frameDelay = 30;

    static boolean cursorVisible = false;

    static long lastFrameTime = -1L;

    static int frameCount = 0;

    static boolean hasPendingDialog = false;
    static int activeSpriteId = -1;

    static int dialogOkId = -1;
    static int dialogCancelId = -1;

    /**
     * 21 is 16 + 4 + 1, so bit 4 is already set at start and the tip in pointerPressed is not
     * raised unless that bit has been cleared.
     */
    static int shownTipFlags = 21;

    static int[] characterNames;
    static int[] ballScores;
    static int ballCount;
    static int cursorY;
    static int cursorPrevX;
    static int menuCursor;
    static GameFont currentFont;
    static final int[] valueTable;
    static int challengeFrames;
    static boolean cueInHand;
    static boolean hasSaveData;
    static boolean isAimWindow;
    static int cursorY3;
    static int cueSpeed;
    static int cueMoveSpeed;
    static boolean ballInHandRestricted;
    static int animStep;
    static int currentPlayer2;
    static Ball cueBall;
    static int[] dialogArgs;
    /**
     * Two-element output of offsetRotated; pointCue reads the rotated point from indexes 0 and 1
     * right after the call.
     */
    public static int[] rotation;
    static int gameState2;
    static int subState;
    static int loadingFlag;
    static boolean fadeFlag;
    static Ball powerBall;
    static boolean hasMasseLevel;
    static int buttonX;
    static int buttonWidth;
    static boolean stateFlag;
    static boolean modeFlag;
    static long currentTime;
    static int screenWidth;
    static int screenHeight;
    static int gameMode;
    static int gameMode2;
    static boolean autoPlay;

    @Override
    public final void keyRepeated(int keyCode) {

        GameCanvas. isPaused = false;

        if (repeatDelay > 0) {
            return;
        }

        Thread.yield();

        GameCanvas. keyPressBits |= keyToFlag(keyCode);
    }

    @Override
    public final void keyReleased(int keyCode) {
        if (gameState2 == 130 && !fadeFlag) {
            return;
        }

        if (fadeFlag) {
            fadeFlag = false;
        }

        GameCanvas. isPaused = false;

        int flags = keyToFlag(keyCode);

        GameCanvas. keyReleaseBits |= flags;
    }

    /**
     * Maps a key code to a single bit; keys sharing a bit, such as '5', 'G' and 'g' (all 32),
     * cannot be told apart afterwards.
     */
    private static int keyToFlag(int keyCode) {
        switch (keyCode) {

            // Negative codes get bits 10–14: -1 → 1024, -2 → 2048, -3 → 4096, -4 → 8192, -5 →
            // 16384.
            case -3:
                return 4096;
            case -4:
                return 8192;
            case -2:
                return 2048;
            case -5:
                return 16384;
            case -1:
                return 1024;
            case 6: // '\006'
                return 65536;
            case 4: // '\004'
                return 32768;
            case 11: // '\013'
                return 2097152;
            case 255:
                return 131072;
            case 42: // '*'
            case 85: // 'U'
            case 117: // 'u'
                return 262144;
            case 35: // '#'
            case 74: // 'J'
            case 106: // 'j'
                return 524288;

            // Digits '0'–'9' and their letter aliases take bits 0–9 in order, e.g. '7' → 128 and
            // '9' → 512.
            case 48: // '0'
            case 77: // 'M'
            case 109: // 'm'
                return 1;
            case 49: // '1'
            case 82: // 'R'
            case 114: // 'r'
                return 2;
            case 50: // '2'
            case 84: // 'T'
            case 116: // 't'
                return 4;
            case 51: // '3'
            case 89: // 'Y'
            case 121: // 'y'
                return 8;
            case 52: // '4'
            case 70: // 'F'
            case 102: // 'f'
                return 16;
            case 53: // '5'
            case 71: // 'G'
            case 103: // 'g'
                return 32;
            case 54: // '6'
            case 72: // 'H'
            case 104: // 'h'
                return 64;
            case 55: // '7'
            case 86: // 'V'
            case 118: // 'v'
                return 128;
            case 56: // '8'
            case 66: // 'B'
            case 98: // 'b'
                return 256;
            case 57: // '9'
            case 78: // 'N'
            case 110: // 'n'
                return 512;
            // Unmapped codes give 0, so OR-ing the result into a mask changes nothing.
            default:
                return 0;
        }
    }

    /**
     * Folds the press and release bits gathered by the key callbacks into the held state,
     * then updates the per-key press, double-tap, hold and release masks.
     */
    private static void updateKeys() {
        if (repeatDelay > 0) {
            repeatDelay--;
        }

        // Releases are removed before presses are added, so a key pressed and released within one
        // update still reads as held once. The next line keeps only those releases, so they take
        // effect on the following call. Example: '5' tapped between updates leaves 32 in both
        // masks; this call holds 32, the next one clears it.
        GameCanvas.keyHeldBits &= ~GameCanvas.keyReleaseBits;
        GameCanvas.keyHeldBits |= GameCanvas.keyPressBits;
        GameCanvas.keyReleaseBits &= GameCanvas.keyPressBits;
        GameCanvas.keyPressBits = 0;

        // Newly-down keys are found against the previous held set, so this must run before
        // keyState2 is overwritten.
        GameCanvas.keyState = GameCanvas.keyHeldBits & ~GameCanvas.keyState2;
        keyState2 = GameCanvas.keyHeldBits;

        // All timings below use currentTime, not the system clock, so the tap and hold masks only
        // advance when that field does.
        long now = currentTime;
        GameCanvas.cameraOffset2 = 0;

        // Process each key individually (0-20)
        for (int idx = 0; idx <= 20; idx++) {
            int bit = 1 << idx;
            int down = (GameCanvas.keyState2 & bit) != 0 ? 1 : 0;  // down now?

            // Idle key: when it goes down it enters keyPressedMask. If the key was released less
            // than 300 ms before, keyTapMask is set too. Example: released at 1000 and pressed at
            // 1200 gives 200 < 300, a double tap.
            if ((GameCanvas.keyPressedMask  & bit) == 0
                    && (GameCanvas.keyTapMask & bit) == 0
                    && (GameCanvas.keyHoldMask & bit) == 0) {
                if (down != 0) {
                    if (GameCanvas.keyReleaseTimes[idx] > 0L
                            && now - GameCanvas.keyReleaseTimes[idx] < 300L) {
                        GameCanvas.ballBits[idx] = now;
                        GameCanvas.keyTapMask |= bit;
                    }
                    GameCanvas.keyPressedMask |= bit;
                    GameCanvas.ballBits[idx] = now;
                    GameCanvas.keyReleaseTimes[idx] = 0L;
                }
            } else if ((GameCanvas.keyPressedMask & bit) != 0) {
                if (down != 0) {
                    if (GameCanvas.ballBits[idx] > 0L
                            && now - GameCanvas.ballBits[idx] >= 250L) {
                        GameCanvas.keyPressedMask &= ~bit;
                        GameCanvas.keyHoldMask |= bit;
                    }
                } else {
                    GameCanvas.ballBits[idx] = 0L;
                    GameCanvas.keyReleaseTimes[idx] = now;
                    GameCanvas.keyPressedMask &= ~bit;
                    GameCanvas.cameraOffset2 |= bit;
                }
            } else if ((GameCanvas.keyTapMask & bit) != 0) {
                // Reached only once keyPressedMask is already clear. The release time is wiped, so
                // a tap can't chain into another tap.
                GameCanvas.keyReleaseTimes[idx] = 0L;
                if (down != 0) {
                    if (GameCanvas.ballBits[idx] > 0L
                            && now - GameCanvas.ballBits[idx] >= 250L) {
                        GameCanvas.keyTapMask &= ~bit;
                        GameCanvas.keyHoldMask |= bit;
                    }
                } else {
                    GameCanvas.cameraOffset2 |= bit;
                    GameCanvas.keyTapMask &= ~bit;
                }
            } else if ((GameCanvas.keyHoldMask & bit) != 0 && down == 0) {
                GameCanvas.cameraOffset2 |= bit;
                GameCanvas.keyHoldMask &= ~bit;
                GameCanvas.ballBits[idx] = 0L;
                GameCanvas.keyReleaseTimes[idx] = 0L;
            }
        }
    }

    @Override
    protected final void pointerPressed(int px, int py) {
        isAiming = true;
        isDemo = true;
        elapsedMs = System.currentTimeMillis();
        menuIndex = px;
        animTick = py;
        categoryIndex = px;
        animPhase = py;
        startTime = System.currentTimeMillis();
        if (gameState2 == 510) {
            if (hasPendingDialog) {
                hasPendingDialog = false;
            } else if (checkPointerInRect(0, 0, 590, 480, false)) {
                initialized = true;
            }

        } else if (gameState2 == 520) {
            // challengeMode records whether this press came with no dialog pending;
            // pointerReleased reads it for the button at buttonX.
            if (hasPendingDialog) {
                challengeMode = false;
            } else {
                challengeMode = true;

            }

            // Left button, x 10–105 and y 400–489. If deadlineTime is set and later than now, it
            // is cleared and key 55 is sent (except in gameMode2 4 and 5). Otherwise cueSpeed
            // becomes 2 and key -3 is pressed. deadlineTime then takes the current time.
            if (px >= 10 && px <= 105 && py >= 400 && py <= 489) {
                if (deadlineTime != -1 && System.currentTimeMillis() - deadlineTime < 0) {
                    deadlineTime = -1;

                    if (gameMode2 != 4 && gameMode2 != 5) {
                        keyPressed(55);
                    }

                } else {
                    cueSpeed = 2;
                    cueSpeed = 2;
                    keyPressed(-3);
                }

                deadlineTime = System.currentTimeMillis();


            }
            // Right button, x 105–200; a press at exactly x 105 lies in both ranges and runs both
            // blocks.
            if (px >= 105 && px <= 200 && py >= 400 && py <= 489) {
                if (deadlineTime != -1 && System.currentTimeMillis() - deadlineTime < 0) {
                    deadlineTime = -1;

                    if (gameMode2 != 4 && gameMode2 != 5) {
                        keyPressed(57);
                    }

                } else {
                    cueSpeed = 2;
                    keyPressed(-4);
                }

                deadlineTime = System.currentTimeMillis();

            }

            // A press while a dialog is pending only dismisses it and resets the menu frame with
            // cursorY3 = -1.
            if (hasPendingDialog) {
                hasPendingDialog = false;
                cursorY3 = -1;
                drawMenuFrame(cursorY3, -1);
            } else {

                // Raises the one-time tip dialog (sprite 730, buttons 86 and 87) and sets bit 4 so
                // it is not raised again.
                if ((GameCanvas.shownTipFlags & 4) == 0 && !cueInHand) {
                    hasPendingDialog = true;
                    activeSpriteId = 730;
                    dialogOkId = 86;
                    dialogCancelId = 87;
                    GameCanvas.shownTipFlags |= 4;
                }
                if (px >= 0 && px <= 640 && py >= 0 && py <= 414) {

                    // A press on the table that pointCue places along the cue turns it with
                    // rotateCue(2048); gameMode2 5 also runs its tutorial check.
                    boolean hitBox = pointCue(px, py);

                    if (hitBox) {
                        rotateCue(2048);
                        if (gameMode2 == 5) {
                            checkCueInvertedTutorial();
                        }
                    }

                }

                if (px >= 50 && px <= 405 && py >= 25 && py <= 223 && subState == 30 && (gameMode2 != 4 || !modeFlag)
                        && (!hasPendingDialog || activeSpriteId == -1 || dialogOkId == -1)) {
                    System.currentTimeMillis();
                }
            }
        } else if (gameState2 == 690) {
            // In state 690 any press closes a pending dialog and clears its sprite and button ids.
            if (hasPendingDialog) {
                hasPendingDialog = false;
                activeSpriteId = -1;
                dialogOkId = -1;
                dialogCancelId = -1;
                hasPendingDialog = false;

            }
        } else if (gameState2 == 1000) {
            TouchHandler.onPointerPressed(px, py);
        }
        // The latest pointer point used by checkLastPointerInRect and updateBallList; release does
        // not reset it.
        dragOffsetY = px;
        cueAngleY = py;

        animFrame = px;
        aimAngle = py;
        drawScreen();

    }

    @Override
    protected final void pointerReleased(int rx, int ry) {
        if ((gameState2 == 60 || gameState2 == 630
                || gameState2 == 700 || gameState2 == 300) && rx > 554 && ry < 102) {
            return;
        }
        // The release point, tested by checkPressInRect; drag coordinates are cleared because the
        // drag has ended.
        activeBallIndex = rx;
        focusIndexQ = ry;

        focusIndexR = -1;
        focusIndexS = -1;
        isAiming = false;
        elapsedMs = System.currentTimeMillis() - elapsedMs;

        if (gameState2 == 520 && !hasPendingDialog) {
            System.out.println("0000000000000");

            // Releasing a button sends the matching key releases, mirroring the presses above;
            // isGameOver blocks the left one and isTouching the right one.
            if (rx >= 10 && rx <= 105 && ry >= 400 && ry <= 489) {

                if (!isGameOver) {
                    keyReleased(-3);

                    if (gameMode2 != 4 && gameMode2 != 5) {
                        keyReleased(55);

                    }
                }

            }
            if (rx >= 105 && rx <= 200 && ry >= 400 && ry <= 489) {

                if (!isTouching) {
                    keyReleased(-4);

                    if (gameMode2 != 4 && gameMode2 != 5) {
                        keyReleased(57);
                    }
                }

            }

            // Button around buttonX with 10 px slack and y 390–455: when challengeMode was set by
            // the press, isLoading is toggled and state 620 pushed.
            if (!hasMasseLevel && !isAimWindow && rx >= buttonX - 10 && rx <= buttonX + buttonWidth + 10 && ry >= 390 && ry <= 455) {
                if ((cursorY3 == 35 && !autoPlay) || gameMode2 == 5) {
                    System.out.println(new StringBuffer().append("touchTutorialIndex :").append(shownTipFlags).append(" TOUCH_TUTORIAL_MOVE_BALL ").append(1).toString());
                    System.out.println(new StringBuffer().append("s_playerType[s_currentPlayer] :").append(dialogArgs[currentPlayer2]).append(" s_drawTalkBubble: ").append(cueInHand).toString());


                    if (challengeMode) {
                        isLoading = !isLoading;
                        pushGameState(620);
                    }

                }
            }
            // Bottom-right button (x 551–633, y 375–457) becomes a full tap of key 53.
            if (!hasPendingDialog && rx > 550 && rx < 634 && ry > 374 && ry < 458) {
                keyPressed(53);
                keyReleased(53);
            }

        }

        if (gameState2 == 510) {

            // Converts the cue ball position to pointer coordinates: posX >> 14 plus the current
            // player's offset, and -posY >> 14 for y.
            int i = (cueBall.posX >> 14) + GameListener.playerOffsets[currentPlayer2];
            int i12 = -cueBall.posY >> 14;
            // Key 53 is pressed only if the release falls in a 40 px box starting 10 px before the
            // ball and the pointer moved less than 5 px from the press point, so a drag of the
            // ball does not count as a tap.
            if (rx >= i - 10 && rx <= i + 30 && ry >= i12 - 10 && ry <= i12 + 30 && FixedMath.abs(rx - menuIndex) < 5 && FixedMath.abs(ry - animTick) < 5) {
                keyPressed(53);
            }

            if (rx > 550 && rx < 634 && ry > 374 && ry < 458) {
                keyPressed(53);
                keyReleased(53);
                initialized = false;
            }
        } else if (gameState2 == 620) {
            // In state 620 the same buttonX button clears isLoading and taps key 4.
            if (!hasMasseLevel && !isAimWindow && rx >= buttonX - 10 && rx <= buttonX + buttonWidth + 10 && ry >= 390 && ry <= 455) {
                isLoading = false;
                keyPressed(4);
                keyReleased(4);
            }

        } else if (gameState2 == 690) {
            animStep = 0;
            frameDelay = 30;

        } else if (gameState2 == 530) {

            if (rx > 550 && rx < 634 && ry > 374 && ry < 458) {
                keyPressed(53);
                keyReleased(53);
            }
        } else if (gameState2 == 1000) {
            TouchHandler.onPointerReleased(rx, ry);
        } else if (gameState2 == 505 && rx >= 0 && rx <= 40 && ry >= 365 && ry <= 400) {
            cueInHand = false;
            hasSaveData = false;
            pushGameState(510);

            paused = true;
            return;
        }

        // Everything the press and drag stored is reset to -1, so the rect tests stop matching
        // until the next pointer event.
        aimAngle = -1;
        animFrame = aimAngle;

        menuIndex = -1;
        animTick = -1;
        startTime = -1L;

        bestScoreIndex = -1;
        focusIndexU = -1;

        isLoadingScreen = false;
        initialized = false;
        keyReleased(clipColor);
        clipColor = -256;
        // The release point kept for handleEdgeTaps, which clears it once the tap has been
        // handled.
        lastInput = rx;
        focusIndex2 = ry;
        drawScreen();

    }

    @Override
    protected final void pointerDragged(int dx, int dy) {

        if ((gameState2 == 60 || gameState2 == 630
                || gameState2 == 700 || gameState2 == 300) && dx > 554 && dy < 102) {
            return;
        }

        focusIndexR = dx;
        focusIndexS = dy;

        if (bestScoreIndex != -1) {

            if (gameState2 == 510) {
                // In state 510 the deltas go to cueBall.applyForce with the y delta first, each
                // scaled by cueMoveSpeed; this needs initialized from a press.
                focusIndexV = dx - bestScoreIndex;
                focusIndexW = dy - focusIndexU;
                if (initialized) {

                    cueBall.applyForce(cueMoveSpeed * focusIndexW, cueMoveSpeed * focusIndexV);
                    if (ballInHandRestricted) {
                        if (gameMode == 1) {
                            // Offset of the ball from (2408448, -6881280). If longer than 688128
                            // it is scaled back to that length. 184717953466368 is 688128 << 28,
                            // so the factor is 688128 * 16384 / dist; a vector twice the limit
                            // gets 8192.
                            int[] pos;
                            (pos = new int[2])[0] = cueBall.posX - 2408448;
                            pos[1] = cueBall.posY + 6881280;
                            int dist;
                            if ((dist = FixedMath.vectorLength(pos)) > 688128) {
                                FixedMath.scaleVector(pos, (int) (184717953466368L / dist >> 14));
                                cueBall.posX = pos[0] + 2408448;
                                cueBall.posY = pos[1] - 6881280;
                            }
                        } else if (cueBall.posY > -6897664) {
                            cueBall.posY = -6897664;
                        }
                    }
                    // The clamps below run after any ball-in-hand limit and keep the ball inside
                    // fixed bounds for each mode.
                    if (gameMode == 1) {
                        if (ballInHandRestricted) {
                            if (cueBall.posY > -6897664) {
                                cueBall.posY = -6897664;
                            }
                        } else if (cueBall.posY > -1810432) {
                            cueBall.posY = -1810432;
                        }
                    } else {
                        if (cueBall.posX > 4218880) {
                            cueBall.posX = 4218880;
                        }
                        if (cueBall.posX < 581632) {
                            cueBall.posX = 581632;
                        }
                        if (cueBall.posY < -8691712) {
                            cueBall.posY = -8691712;
                        }
                        if (cueBall.posY > -1810432) {
                            cueBall.posY = -1810432;
                        }
                    }
                }
            } else if (gameState2 == 690) {
                // Slider column at x 100, or at x 265 for player 1 when gameMode2 is 1, spanning y
                // 4–199.
                int sX = 100;
                if (gameMode2 == 1 && currentPlayer2 == 1) {
                    sX = 265;
                }
                {
                    if (checkPointerInRect(sX, 4, 55, 195, false)) {
                        frameDelay = animTick;
                        {
                            // Maps the press y onto 0–16384, top high: y 199 gives 0, y 4 gives
                            // 16384, and y 101 gives 16384 * 98 / 195 = 8234.
                            menuSelection = (16384 * (199 - animTick)) / 195;
                            {
                                if (bestScoreIndex != -1) {
                                    if (dy - focusIndexU > 0) {
                                        // Each downward step adds its delta scaled by 16384 / 195,
                                        // rounded up: a 10 px step adds 164035 / 195 = 841. An
                                        // upward step of more than 10 px goes to state 540.
                                        animStep += (16384 * (dy - focusIndexU) + 195) / 195;
                                    }
                                    if (dy - focusIndexU < -10) {
                                        enterState(540);
                                    }
                                } else {
                                    animStep += (16384 * (dy - animTick) + 195) / 195;
                                }
                            }
                        }
                    }

                }
            } else if (gameState2 == 620) {
                // Aim moves by half the scaled delta. Points with x > 590 and y < 50 together are
                // skipped.
                if (dx <= 590 || dy >= 50) {
                    moveCueAim(16384 * (dx - bestScoreIndex) / 2, 16384 * (dy - focusIndexU) / 2);
                }
            } else if (gameState2 == 1000) {
                TouchHandler.onPointerDragged(dx, dy);
            }
        }
        // Stored after handling, so the next drag event measures from here.
        bestScoreIndex = dx;
        focusIndexU = dy;
        dragOffsetY = dx;
        cueAngleY = dy;
        drawScreen();

    }

    /**
     * Tests the press point (categoryIndex, animPhase), edges inclusive. Rects at the origin at
     * least 640 wide, and every rect in state 90, test the release point through checkPressInRect
     * instead. With flag set, a hit resets menuIndex.
     */
    private static boolean checkPointerInRect(int x, int y, int w, int h, boolean flag) {
        if (x == 0 && y == 0 && w >= 640) {
            return checkPressInRect(x, y, w, h, flag);
        }

        if (gameState2 == 90) {
            return checkPressInRect(x, y, w, h, flag);
        }

        if (categoryIndex >= x && categoryIndex <= x + w && animPhase >= y && animPhase <= y + h) {
            if (flag) {
                menuIndex = -1;
                menuIndex = -1;
            }
            return true;
        }
        return false;
    }

    /**
     * Tests the latest press or drag point, edges inclusive; with flag set, a hit clears that
     * point so it matches only once.
     */
    private static boolean checkLastPointerInRect(int x, int y, int w, int h, boolean flag) {
        if (dragOffsetY >= x && dragOffsetY <= x + w && cueAngleY >= y && cueAngleY <= y + h) {
            if (flag) {
                dragOffsetY = -1;
                cueAngleY = -1;
            }
            return true;
        }
        return false;
    }

    /**
     * Tests the release point, edges inclusive; with flag set, a hit clears it so later checks on
     * the same release fail.
     */
    private static boolean checkPressInRect(int x, int y, int w, int h, boolean flag) {
        if (activeBallIndex >= x && activeBallIndex <= x + w && focusIndexQ >= y && focusIndexQ <= y + h) {
            if (flag) {
                activeBallIndex = -1;
                focusIndexQ = -1;
            }
            return true;
        }
        return false;
    }

    /**
     * Tests the current drag point, which is -1 after a release, so it only matches while
     * dragging.
     */
    private static boolean checkDragInRect(int x, int y, int w, int h, boolean flag) {
        if (focusIndexR >= x && focusIndexR <= x + w && focusIndexS >= y && focusIndexS <= y + h) {
            if (flag) {
                focusIndexS = -1;
                focusIndexS = -1;
            }
            return true;
        }
        return false;
    }

    /**
     * Decides whether (x, y) lies along the cue. The cue is taken as running from the rotated
     * point out of offsetRotated in the direction (highScore, gameState).
     */
    private static boolean pointCue(int x, int y) {

        boolean hit = false;

        System.out.println(new StringBuffer().append("PointCue( : x : ").append(x).append(" : ").append(y).toString());

        // The bottom-left corner is never a cue hit, so presses on the two buttons there can't
        // turn the cue.
        if (x < 201 && y > 289) {
            return false;
        }

        int dirX = highScore;
        int dirY = gameState;


        offsetRotated(powerBall.originX, powerBall.originY, 511, 0);

        int pointX = rotation[0];
        int pointY = rotation[1];

        System.out.println(new StringBuffer().append("s_PointOut[0] : ").append(rotation[0]).append("  s_PointOut[1] : ").append(rotation[1]).toString());

        System.out.println(new StringBuffer().append("x : ").append(x).append("  y").append(y).toString());

        // The point must be on the side the direction points to, judged by the y sign, or by the x
        // sign when y is zero.
        if ((dirY > 0) ? (pointY < y) : ((dirY < 0) ? (pointY > y) : ((dirX > 0) ? (pointX > x) : (pointX < x)))) {
            // The distance along the cue must stay under 178 direction units scaled by >> 10, and
            // the distance across it under 40 px (vertical cue) or 100 px.
            if ((dirX == 0 && ((pointY - y) / (dirY >> 10)) < 178
                    && FixedMath.abs(pointX - x) < 40) || (dirX != 0
                    && FixedMath.abs((x - pointX)) < FixedMath.abs((dirX * 178)) >> 10
                    && ((FixedMath.abs(pointY - y - ((x - pointX) * dirY / (dirX)))
                    < 100)))
                    || ((dirY != 0
                    && (FixedMath.abs((y - pointY)) < FixedMath.abs((dirY * 178)) >> 10)
                    && FixedMath.abs(pointX - x - ((y - pointY) * dirX / (dirY)))
                    < 100))) {
                hit = true;
            }
        }

        return hit;
    }

    /**
     * Clears only the press point read by the 5 px tap test in pointerReleased.
     */
    private static void clearPointer() {
        menuIndex = -1;
        animTick = menuIndex;
    }

    /**
     * Turns the last release point into key taps. The corner buttons send key 6 (bit 65536) and
     * key 4 (bit 32768), and the layout depends on loadingFlag.
     */
    private void handleEdgeTaps() {
        if (gameState2 == 30 || gameState2 == 50) {
            return;
        }

        // The state alternatives include both gameState2 != 720 and gameState2 == 720, so together
        // they always hold; this branch runs exactly when loadingFlag is not 1.
        if (loadingFlag != 1 && (gameState2 != 720 || challengeFrames == 0 || gameState2 == 720 || gameState2 == 280
                || gameState2 == 340 || gameState2 == 350 || gameState2 == 300)) {

            // Bottom-left 45 px corner sends key 6, except in the listed states or when
            // challengeFrames is 0.
            if (gameState2 != 230 && lastInput > 0 && focusIndex2 > screenHeight - 45 && lastInput < 45 && focusIndex2 < screenHeight) {
                if (gameState2 == 70 || gameState2 == 120 || gameState2 == 80 || gameState2 == 130
                        || gameState2 == 60 || gameState2 == 300 || gameState2 == 110 || challengeFrames == 0) {
                    return;
                }

                keyPressed(6);
                keyReleased(6);

                lastInput = -1;
                focusIndex2 = -1;

            }
        } else {


            // Otherwise key 6 sits in the top-right strip x > 565, 65 px tall, moved 300 px down
            // in state 720 while challengeFrames is non-zero.
            int offsetY = 0;

            if (gameState2 == 720 && challengeFrames != 0) {
                offsetY = 300;
            }

            if (lastInput > 565 && focusIndex2 > 0 + offsetY && focusIndex2 < 65 + offsetY) {
                System.out.println(new StringBuffer().append("lastPointerRelX : ").append(lastInput).append(" lastPointerRelY : ").append(focusIndex2).toString());

                keyPressed(6);
                keyReleased(6);


                lastInput = -1;
                focusIndex2 = -1;
            }

        }

        if (loadingFlag == 1) {

            if ((cursorY3 == 30 || cursorY3 == 21 || cursorY3 == 19) && lastInput >= buttonX - 10 && lastInput <= buttonX + buttonWidth + 10 && focusIndex2 >= 390 && focusIndex2 <= 455) {
                if (challengeMode) {

                    keyPressed(4);
                    keyReleased(4);
                }
            }

            // Bottom-right area (x > 550, y > 374) sends key 4. Outside state 400 this needs the
            // current player's dialogArgs entry not to be -1.
            if (cursorY3 == 18 || gameState2 == 400) {
                if (dialogArgs[currentPlayer2] == -1 && gameState2 != 400) {
                    return;
                }

                if (lastInput > 550 && focusIndex2 > 374) {
                    keyPressed(4);
                    keyReleased(4);
                    return;
                }
            }

        } else if (lastInput > screenWidth - 45 && focusIndex2 > screenHeight - 45) {

            if (gameState2 == 300) {
                return;
            }

            keyPressed(4);
            keyReleased(4);

            // States 400 and 130 keep the release point, so a later call sees the same tap again.
            if (gameState2 != 400 && gameState2 != 130) {
                lastInput = -1;
                focusIndex2 = -1;
            }


        }

    }

    /**
     * Hit-tests a vertical list of rows h tall with gap between them, starting at slot
     * cursorPrevX. The first phase highlights a pressed row; the second activates it with key 53.
     */
    private void updateBallList(int x, int y, int w, int h, int gap) {
        // A negative cursorY means every entry of characterNames is listed.
        int count = cursorY < 0 ? characterNames.length : cursorY;
        int ballTotal = ballCount;
        int i = 0;

        if (cursorVisible) {
            int item = 0;
            while (i < count) {
                if (ballTotal >= ballCount + count) {
                    return;
                }
                int slot = item + cursorPrevX;
                // Slots with the low bit of ballScores set are skipped and take no row, so row i
                // can map to a later slot.
                if ((ballScores[slot] & 1) != 0) {
                    item++;
                } else {
                    if (checkLastPointerInRect(x, y + i * (h + gap), w, h, false)) {
                        menuCursor = slot;
                        frameCount = i;
                        lastFrameTime = -1L;
                    }
                    ++i;
                    ++item;
                }
            }
            // Activation waits for release (startTime -1) and 500 ms since the highlight. A row
            // found under the pointer resets lastFrameTime to -1, which meets the time test at
            // once. The latest point must still be on the highlighted row, or the highlight is
            // dropped with no key.
            if (System.currentTimeMillis() - lastFrameTime > 500L
                    && startTime == -1L) {
                if (checkLastPointerInRect(x, y + frameCount * (h + gap), w, h, false)) {
                    keyPressed(53);
                    keyReleased(53);
                }

                cursorVisible = false;
                lastFrameTime = -1L;
            }
            return;
        }

        int item = 0;
        while (i < count) {
            if (ballTotal >= ballCount + count) {
                return;
            }
            int slot = item + cursorPrevX;
            if ((ballScores[slot] & 1) != 0) {
                item++;
            } else {
                // With no highlight yet, a press on a row selects its slot, records the row index
                // and time, and switches currentFont to 12.
                if (checkPointerInRect(x, y + i * (h + gap), w, h, false)) {
                    menuCursor = slot;
                    lastFrameTime = System.currentTimeMillis();
                    cursorVisible = true;
                    currentFont.reset();
                    currentFont.select(12);
                    frameCount = i;
                }
                ++i;
                ++item;
            }
        }
    }

    /**
     * A drag or press over the rect highlights slot as updateBallList does. A release inside it is
     * consumed, switches the font to 10 and taps key 53, so the item fires on release, not on
     * press.
     */
    private void handleMenuItemHit(int x, int y, int w, int h, int slot) {


        if (checkDragInRect(x, y, w, h, false)) {
            menuCursor = slot;
            lastFrameTime = System.currentTimeMillis();
            cursorVisible = true;
            currentFont.reset();
            currentFont.select(12);
        }

        if (checkPointerInRect(x, y, w, h, false)) {
            menuCursor = slot;
            lastFrameTime = System.currentTimeMillis();
            cursorVisible = true;
            currentFont.reset();
            currentFont.select(12);
        }

        if (checkPressInRect(x, y, w, h, true)) {
            currentFont.reset();
            currentFont.select(10);

            keyPressed(53);
            keyReleased(53);
        }
    }

}
