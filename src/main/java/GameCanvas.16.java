/*
 * Draws a pool table screen and prepares and runs shots, with all state kept in static fields
 * shared by the drawing and physics helpers. Positions are fixed point with 14 fractional bits and
 * the table's Y axis is negated. When drawing, table coordinates are passed transposed, so a table
 * Y becomes the screen x argument. prepareShot turns aimDirection, spinOffset and shotPower into a
 * ball's speed, spin and lift. drawAimGuide reuses prepareShot on the cue ball's probe and steps
 * Ball.predict to find the first contact. runPhysicsStep and runUntilSettled then advance the real
 * balls until nothing moves.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field and helper is static, so one table state exists per process and the instance only
 * exists to satisfy the Canvas, Runnable and GameListener contracts.
 */
public final class GameCanvas extends Canvas implements Runnable, GameListener {
    public static int frameCounter;
    static long[] startTimes = new long[21];
    static long[] elapsedTimes = new long[21];
    static int timerIndex;
    static int timerCount;
    static int tickCount;
    public static int pointerX = 0;
    public static int pointerY = 0;
    public static int pressX = 0;
    public static int pressY = 0;
    public static int releaseX = 0;
    public static int releaseY = 0;
    public static boolean isAiming = false;
    static boolean challengeMode = false;
    static int selectedOption = -1;
    static int selectedTarget = -1;
    public static Sprite[] sprites;
    static int comboCount;
    static int comboTimer;
    static int comboScore;
    static boolean comboActive;
    static boolean messageShown;
    static boolean showTargetBall;
    static boolean pausePending;
    static boolean foulShown;
    static boolean fsFlag;
    static boolean hideOtherBalls;
    static int popupId;
    static int tableOffsetX;
    static int tableOffsetY;
    static int hudFrame;
    static boolean specialShotMode;
    static boolean halfTableView;
    /**
     * Shot strength in 14-bit fixed point, where 16384 is full power. drawPowerBar divides by
     * 16384 to size the filled bar, and prepareShot scales it by powerPercent.
     */
    static int shotPower;
    static int currentPlayer;
    static boolean aimPreview;
    /**
     * The ball the aim probe struck first, or null when the first contact was not another ball;
     * set only while drawAimGuide recomputes the path.
     */
    static Ball targetBall;
    static boolean handicapEnabled;
    static boolean fastForward;
    static boolean handicapActive;
    static boolean jumpShot;
    static int collisionCount;
    /**
     * Cleared to zero, together with collisionCount, every time prepareShot sets up a shot or a
     * preview.
     */
    static int[] collisionLog;
    static boolean railTouched;
    /**
     * When set, drawAimGuide re-simulates the probe path on its next draw and then clears it. In
     * special shot mode the path is recomputed every frame regardless.
     */
    static boolean aimDirty;
    /**
     * End points of the guide lines are stored in table pixels without the table offsets; the
     * drawing code adds tableOffsetX and tableOffsetY and swaps the axes.
     */
    static int targetEndX;
    static int targetEndY;
    static int contactX;
    static int contactY;
    static int cueEndX;
    static int cueEndY;
    static int targetBallNumber;
    /**
     * Normalised by prepareShot before being copied into a ball's direction, so callers may leave
     * it at any length.
     */
    static int[] aimDirection;
    /**
     * Spin marker offset {side, vertical}, each with 14 fractional bits. A positive vertical value
     * counts as back spin in prepareShot, which also clamps it at -98304 from below.
     */
    static int[] spinOffset;
    static int[] playerGroups;
    static int[] pottedCounts;
    static AchievementData[][] pottedIcons;
    static boolean usingBackSpin;
    static boolean usingSideSpin;
    static int screenState;
    static Ball[] balls;
    static Ball cueBall;
    public static boolean bankShot;
    static int actionButtonX;
    static int actionButtonWidth;
    static Image rotatedImage;
    static boolean hidePottedBalls;
    /**
     * A stack of path node indices walked by buildPathTree, with pathDepth as its top; a -1 on top
     * ends the walk.
     */
    static int[] pathStack;
    static int pathDepth;
    static boolean paused;
    static boolean slowMotion;
    static int pendingRedraw;
    static int screenWidth;
    static int screenHeight;
    /**
     * Value 1 selects the alternate ball palette and the tall table rectangle; value 2 enables the
     * frame updates in drawPowerControls.
     */
    static int orientation;
    static int gameMode;
    static int aimLevel;
    static int powerLevel;
    static boolean shotResolved;

    private static void drawAimGuide(Graphics g) {
        // Length in pixels of the short direction lines drawn after contact. With an
        // aimLengthPercents entry of 50, this gives 40 * 50 / 100 = 20, and multiplying a
        // direction by it before the >>14 shift extends about 20 pixels along that direction.
        int lengthReduce = 40 * GameListener.aimLengthPercents[aimLevel] / 100;

        // Visual lines
        int[] data = new int[300];
        int i = 0;
        // The costly simulation runs only when the aim changed, or every frame in special shot
        // mode where spin curves the path.
        if (aimDirty || specialShotMode) {
            int actualBounces = 0;
            int loops = 60;
            // Loads the probe with the same direction and spin as a real shot, but at the fixed
            // preview power, so the drawn path follows the real physics.
            prepareShot(cueBall.probe, true);
            // Forces the first loop test to pass; each iteration resets the count to zero before
            // predict recounts moving balls.
            Ball.movingCount = 1;
            int deltaX = 0;
            int deltaY = 0;
            int lastX = (cueBall.probe.posX >> 14) + tableOffsetX;
            int lastY = (-cueBall.probe.posY >> 14) + tableOffsetY;
            i = 0;
            data[i++] = lastX;
            data[i++] = lastY;
            targetBall = null;
            // The walk stops after the first contact event, when the probe is pocketed, when
            // predict finds nothing moving, or when the point buffer is full. actualBounces
            // reaches at least 1 on any contact, whichever branch below runs.
            while (Ball.movingCount != 0 && actualBounces < 1 && i < 298) {
                int c_x = (cueBall.probe.posX >> 14) + tableOffsetX;
                int c_y = (-cueBall.probe.posY >> 14) + tableOffsetY;
                int dist = (c_x - data[i - 2]) * (c_x - data[i - 2]) + (c_y - data[i - 1]) * (c_y - data[i - 1]);
                // A point is kept only after the probe has moved more than 4 pixels (squared
                // distance over 16) from the last stored point, which keeps the buffer from
                // filling with near-duplicates.
                if (i < 298 && dist > 16) {
                    data[i++] = c_x;
                    data[i++] = c_y;
                }
                Ball.movingCount = 0;

                // predict spends up to loops steps. A non-negative result means a contact event
                // was reported in Ball.lastCollision; a negative one means the budget ran out, and
                // the budget is then refilled to 60 at the bottom of the loop.
                loops = Ball.predict(Ball.simulationSet, loops, true);
                if (cueBall.probe.pocketed) {
                    break;
                }
                if (loops >= 0) {
                    if (Ball.lastCollision.targetType == 1) {
                        targetBall = Ball.lastHitBall;
                        // Projects the struck ball's new direction lengthReduce pixels ahead,
                        // converting from fixed point and negating Y into table pixels.
                        targetEndX = targetBall.posX + targetBall.direction[0] * lengthReduce >> 14;
                        targetEndY = -(targetBall.posY + targetBall.direction[1] * lengthReduce) >> 14;

                        deltaX = 0;
                        // These one-pixel nudges adjust the drawn contact marker depending on
                        // which side of the cue ball the target lies.
                        if (targetBall.posX < cueBall.probe.posX) {
                            deltaX++;
                        }
                        if (targetBall.screenX < cueBall.screenX) {
                            deltaY++;
                        }
                        if (targetBall.screenX > cueBall.screenX) {
                            deltaY--;
                        }
                        if (targetBall.posY < cueBall.probe.posY || targetBall.posX >> 14 == cueBall.probe.posY >> 14) {
                            deltaY++;
                        }
                    } else {
                        targetBall = null;
                    }
                    // Contact types 1, 8 and 16 leave actualBounces at 0 before the increment; any
                    // other type pushes it to 2. bankShot records whether the contact was of type
                    // 8 or 16.
                    if (Ball.lastCollision.contactType != 1 && Ball.lastCollision.contactType != 8
                            && Ball.lastCollision.contactType != 16) {
                        actualBounces = 1;
                    } else {
                        bankShot = Ball.lastCollision.contactType == 8 || Ball.lastCollision.contactType == 16;
                    }
                    actualBounces++;
                    // Skips the budget reset so the leftover step count is reused if the loop were
                    // to continue.
                    continue;
                }
                loops = 60;
            }
            aimPreview = false;
            aimDirty = false;
            contactX = cueBall.probe.posX >> 14;
            contactY = -cueBall.probe.posY >> 14;
            contactX += deltaX;
            contactY += deltaY;
            Ball probe = cueBall.probe;
            // If the probe still moves faster than 1.0 (16384) after the contact, its onward
            // direction is drawn; otherwise the end point collapses onto the contact point and
            // that line has no length.
            if (probe.speed > 16384) {
                cueEndX = probe.posX + probe.direction[0] * lengthReduce >> 14;
                cueEndY = -(probe.posY + probe.direction[1] * lengthReduce) >> 14;
            } else {
                cueEndX = contactX;
                cueEndY = contactY;
            }
        }

        // DRAW =================================================================

        g.setClip(tableOffsetY + 105 - 55 + 70, tableOffsetX + 30, 431, 233);
        if (!specialShotMode) {
            // A normal shot goes straight, so one line from the cue ball to the contact point is
            // enough.
            drawAimLine(g, cueBall.screenX, cueBall.screenY, contactY + tableOffsetY, contactX + tableOffsetX, 0xFFFFFF, 255, 255);
        } else if (jumpShot) {
            drawSegmentedAimLine(g, cueBall.screenX, cueBall.screenY, contactY + tableOffsetY, contactX + tableOffsetX, 0xFFFFFF, 255, 255, false);
        } else {
            // Special shots without lift follow the recorded polyline. If only the start point was
            // stored, the loop does nothing and d stays 0, so the last segment runs from the start
            // to the contact.
            int d;
            for (d = 0; d < i - 2; d += 2) {
                drawLine(g, data[d + 1], data[d], data[d + 3], data[d + 2], 0xFFFFFF);
            }
            drawLine(g, data[d + 1], data[d], contactY + tableOffsetY, contactX + tableOffsetX, 0xFFFFFF);
        }

        // Post-contact lines and the contact circle appear only when the last event was of type 1,
        // 8 or 16.
        if (Ball.lastCollision != null && (Ball.lastCollision.targetType == 1 || Ball.lastCollision.targetType == 8
                || Ball.lastCollision.targetType == 16)) {
            drawAimLine(g, contactY + tableOffsetY, contactX + tableOffsetX, cueEndY + tableOffsetY, cueEndX + tableOffsetX, 0xFFFFFF, 255, 0);
            if (targetBall != null) {
                int ballTypeIndex = targetBall.number;
                int col2;
                if (orientation == 1) {
                    // The target's line uses its ball colour mixed with white at level 64, taken
                    // from the palette that matches the orientation.
                    col2 = blendColor(64, GameListener.ballColorsAlt[ballTypeIndex], 0xFFFFFF);
                } else {
                    col2 = blendColor(64, GameListener.ballColors[ballTypeIndex], 0xFFFFFF);
                }
                drawLine(g, targetBall.screenX, targetBall.screenY, targetEndY + tableOffsetY, targetEndX + tableOffsetX, col2);
            }
            // The clip is widened before the contact circle is drawn, so a circle near the edge of
            // the table area is not cut off.
            setFullClip(g);
            drawCircle(g, contactY + tableOffsetY, contactX + tableOffsetX, 5, 0xFFFFFF);
        }
        // Clears the probe's speed so the next preview starts from rest.
        cueBall.probe.speed = 0;
    }

    private static void drawPowerBar(Graphics g) {
        setFrameVisible(2, true);

        // Frame 25's position and height give the bar's extent. The clip exposes a strip whose top
        // edge rises with shotPower: at 8192 with a 100 pixel frame, the top lies 50 pixels down,
        // so only the lower half of frame 27 shows.
        int outBarY = getFrameY(25);
        int outBarFrameHeight = getFrameHeight(25);
        g.setClip(0, outBarY + outBarFrameHeight - shotPower * outBarFrameHeight / 16384, screenWidth, outBarFrameHeight);
        drawItemAt(27, hudFrame, 0, false);
        setFullClip(g);
    }

    /**
     * Renders a single ball sprite at its current position.
     */
    private static void drawBall(Graphics g, Ball b) {
        // The position update must come before the sprite update, or the sprite would paint at
        // last frame's coordinates.
        b.updatePosition();
        b.sprite.update();
        b.sprite.paint(g);
    }

    private static void drawBalls(Graphics g) {
        g.setClip(tableOffsetX + 30 + 26, tableOffsetY + 105 - 80, 391, 271);

        setFullClip(g);
        // Balls form a linked list that starts at the cue ball and is walked through next; the
        // walk stops at null or at a number above 15.
        Ball ball = cueBall;
        while (ball != null && ball.number <= 15) {
            if (!ball.hidden && ball != cueBall && !hideOtherBalls) {
                drawBall(g, ball);
            }
            ball = ball.next;
        }

        // The cue ball is painted after the others so it always sits on top when sprites overlap.
        if (!cueBall.hidden) {
            drawBall(g, cueBall);
        }

        // Circles each visible ball whose number equals targetBallNumber, in black mixed with
        // white at level 64, so a zero number marks nothing.
        if (showTargetBall && targetBallNumber > 0) {
            int col = blendColor(64, 0, 0xFFFFFF);
            Ball b = cueBall;
            while (b != null && b.number <= 15) {
                if (!b.hidden && targetBallNumber == b.number) {
                    int y2 = b.sprite.drawY;
                    drawCircle(g, b.sprite.drawX, y2, 5, col);
                }
                b = b.next;
            }
        }
    }

    private static void drawTableFrame(Graphics g) {
        // The frame colour is black mixed with white at level 63, used for the outline rectangle
        // or, in half view, the baulk line and a circle.
        int lighten = blendColor(63, 0, 0xFFFFFF);
        g.setColor(lighten);
        if (orientation == 1) {
            if (halfTableView) {
                g.setClip(0, 0, 234, screenHeight);
                g.drawLine(233, 104 + tableOffsetX + 1 - 4, 233, 188 + tableOffsetX + 1 - 4);
                drawCircle(g, 422, 104 + tableOffsetX + 1 + 42 - 4, 42, lighten);
                setFullClip(g);
            } else {
                g.drawRect(30 + tableOffsetX, 105, 232, 431);
            }
        } else {
            if (halfTableView) {
                g.drawRect(118, 30 + tableOffsetX, 115, 232);
            } else {
                g.drawRect(118, 30 + tableOffsetX, 432, 232);
            }
        }
    }

    private static void buildPathTree() {
        // Starts the walk at node 0. onKey with mode 0 runs once, then mode 1 repeats on the top
        // of the stack.
        pathDepth = 0;
        pathStack[0] = 0;
        onKey(0, 0);
        // The loop ends only when onKey leaves -1 at pathStack[pathDepth]; if onKey never does,
        // this never returns.
        while (pathStack[pathDepth] != -1) {
            onKey(pathStack[pathDepth], 1);
        }
    }

    private static void drawCueButton(Graphics g, int r1, int r2, boolean button) {
        // All cue button art is frame-indexed in sprite 111. Each pair shows an idle frame and a
        // highlighted frame chosen by whether the pointer is inside the 84 by 84 square at (r1,
        // r2).
        if (popupId == 18) {
            // In popup 18, only a player without an assigned group (group 0) gets the interactive
            // pair 22/23; other players see the plain frame 18.
            if (playerGroups[currentPlayer] == 0) {
                if (isTouchInside(r1, r2, 84, 84, false)) {
                    sprites[111].paint(g, 23, r1, r2, 0);
                } else {
                    sprites[111].paint(g, 22, r1, r2, 0);
                }
            } else {
                sprites[111].paint(g, 18, r1, r2, 0);
            }

        } else if (gameMode == 1) {
            // In challenge mode the button disappears once an option is chosen. The button flag
            // switches between pairs 20/21 and 18/19.
            if (!challengeMode || selectedOption == -1) {
                if (button) {
                    if (isTouchInside(r1, r2, 84, 84, false)) {
                        sprites[111].paint(g, 21, r1, r2, 0);
                    } else {
                        sprites[111].paint(g, 20, r1, r2, 0);
                    }
                } else {
                    if (isTouchInside(r1, r2, 84, 84, false)) {
                        sprites[111].paint(g, 19, r1, r2, 0);
                    } else {
                        sprites[111].paint(g, 18, r1, r2, 0);
                    }
                }
            }
        } else {
            // Outside mode 1, the button is drawn only on player 0's turn.
            if (currentPlayer == 0) {
                if (!challengeMode || selectedOption == -1) {
                    if (button) {
                        if (isTouchInside(r1, r2, 84, 84, false)) {
                            sprites[111].paint(g, 21, r1, r2, 0);
                        } else {
                            sprites[111].paint(g, 20, r1, r2, 0);
                        }
                    } else {
                        if (isTouchInside(r1, r2, 84, 84, false)) {
                            sprites[111].paint(g, 19, r1, r2, 0);
                        } else {
                            sprites[111].paint(g, 18, r1, r2, 0);
                        }
                    }
                }
            }
        }
    }

    private static void drawMenuButton(Graphics g2) {
        // The menu button is hidden on screen states 720 and 630, and on 520 while in challenge
        // mode; it uses a fixed 50 by 50 hit square at (576, 15).
        if (screenState != 720 && screenState != 630 && (screenState != 520 || !challengeMode)) {
            int r1 = 576;
            int r2 = 15;
            if (isTouchInside(r1, r2, 50, 50, false)) {
                sprites[111].paint(g2, 17, r1, r2, 0);
            } else {
                sprites[111].paint(g2, 16, r1, r2, 0);
            }
        }
    }

    private static void drawControlButtons(Graphics g, int upX, int upY) {
        int bottom_button_y = 400;
        // With fsFlag set, the bottom button is narrower and further right to make room for the
        // extra button drawn at the end.
        if (fsFlag) {
            actionButtonWidth = 77;
            actionButtonX = 440;
        } else {
            actionButtonX = 395;
            actionButtonWidth = 117;
        }

        // The two aim arrows show a pressed frame only while isAiming and the pointer is on the
        // left or right 95 by 64 half starting at (upX, upY); nothing is drawn otherwise.
        if (gameMode == 5 || !messageShown && !fsFlag && !foulShown && !pausePending) {
            if (isTouchInside(upX, upY, 95, 64, false) && isAiming) {
                sprites[111].paint(g, 8, 10, 410, 0);
            } else if (isTouchInside(upX + 95, upY, 95, 64, false) && isAiming) {
                sprites[111].paint(g, 7, 40, 410, 0);
            }
        }

        // Bottom button
        int bx = actionButtonX;
        // The normal bottom button shows only when no full-screen, popup 21, foul or pending pause
        // overlay is up and no complete challenge selection exists. In any other case, pair 2/3
        // with an 80 pixel hit width is drawn instead.
        if (!fsFlag && popupId != 21 && !foulShown && !pausePending
                && (!challengeMode || selectedOption == -1 || selectedTarget == -1)) {
            // Popup 30 gets its own pair: frame 4 when touched, 5 otherwise.
            if (popupId == 30) {
                if (isTouchInside(bx, bottom_button_y, actionButtonWidth, 45, false)) {
                    sprites[111].paint(g, 4, bx, bottom_button_y, 0);
                } else {
                    sprites[111].paint(g, 5, bx, bottom_button_y, 0);
                }
            } else if (popupId == -1 || popupId == 35 || messageShown || screenState == 510 || popupId == 18
                    || challengeMode && selectedOption != -1 && selectedTarget != -1) {
                // The touch highlight (frame 0) applies only with an open popup other than 18 and
                // no message; all other visible cases show the idle frame 1.
                if (popupId != -1 && popupId != 18 && !messageShown
                        && (!challengeMode || selectedOption == -1 || selectedTarget == -1)) {
                    if (isTouchInside(bx, bottom_button_y, actionButtonWidth, 45, false)) {
                        sprites[111].paint(g, 0, bx, bottom_button_y, 0);
                    } else {
                        sprites[111].paint(g, 1, bx, bottom_button_y, 0);
                    }
                } else {
                    sprites[111].paint(g, 1, bx, bottom_button_y, 0);
                }
            }
        } else if (isTouchInside(bx, bottom_button_y, 80, 45, false)) {
            sprites[111].paint(g, 2, bx, bottom_button_y, 0);
        } else {
            sprites[111].paint(g, 3, bx, bottom_button_y, 0);
        }

        // The extra button uses pair 13/14 in special shot mode and 11/12 otherwise.
        if (fsFlag) {
            if (specialShotMode) {
                if (isTouchInside(375, bottom_button_y, 50, 50, false)) {
                    sprites[111].paint(g, 14, 375, bottom_button_y, 0);
                } else {
                    sprites[111].paint(g, 13, 375, bottom_button_y, 0);
                }
            } else {
                if (isTouchInside(395, bottom_button_y, 50, 50, false)) {
                    sprites[111].paint(g, 11, 375, bottom_button_y, 0);
                } else {
                    sprites[111].paint(g, 12, 375, bottom_button_y, 0);
                }
            }
        }
    }

    private static void drawPlayerBalls(Graphics g) {
        // The panel background is always drawn; hidePottedBalls then suppresses the player panel
        // and its icons.
        prepareFrame(53);
        sprites[100].paint(g, 50, 190, 413, 0);
        if (hidePottedBalls) {
            return;
        }

        if (gameMode != 5) {
            // Panel item 13 belongs to player 0 and 14 to player 1; mode 4 skips the panel art but
            // still draws icons.
            int frid = 13;
            if (currentPlayer == 1) {
                frid = 14;
            }

            if (gameMode != 4) {
                drawItemAt(frid, 0, 0, false);
            }

            // Icons are drawn only once the panel offset equals the current player's resting
            // offset.
            if (tableOffsetX == GameListener.panelOffsets[currentPlayer]) {
                for (int index = 0; index < pottedCounts[currentPlayer]; index++) {
                    // simpleRendering is a shared static switch, so it is forced off for this
                    // paint and restored right after to leave other drawing unchanged.
                    boolean prev = AchievementData.simpleRendering;
                    AchievementData.simpleRendering = false;
                    pottedIcons[currentPlayer][index].paint(g);
                    AchievementData.simpleRendering = prev;

                    // Each icon plays its entry animation until frame 18. When that ends, it
                    // switches to animation 18 plus its slot index, and frames from 18 on stop the
                    // advancing.
                    if (pottedIcons[currentPlayer][index].frame < 18) {
                        pottedIcons[currentPlayer][index].advance();
                        if (pottedIcons[currentPlayer][index].isFinished()) {
                            pottedIcons[currentPlayer][index].setAnimation(18 + index);
                        }
                    }
                }
            }
            return;
        }

        // Mode 5 has a single shared list, so player 0's icons are drawn without a panel and
        // without the offset check.
        for (int index = 0; index < pottedCounts[0]; index++) {
            boolean prev = AchievementData.simpleRendering;
            AchievementData.simpleRendering = false;
            pottedIcons[0][index].paint(g);
            AchievementData.simpleRendering = prev;
            if (pottedIcons[0][index].frame < 18) {
                pottedIcons[0][index].advance();
                if (pottedIcons[0][index].isFinished()) {
                    pottedIcons[0][index].setAnimation(18 + index);
                }
            }
        }
    }

    /**
     * Rotates one sprite frame by sampling its pixels backwards with bilinear filtering into
     * Sprite.rgbBuffer, then draws the result as an RGB image. Angles use 4096 units per turn
     * (1024 per quarter), trigonometry returns 12-bit fixed values, and rx, ry carry 14 fractional
     * bits.
     */
    private static void drawRotatedSprite(Graphics g, Sprite spr, int frame, int rx, int ry, int angle, boolean aroundCorner) {

        int s_w = spr.frameWidth(frame);
        int s_h = spr.frameHeight(frame);

        int w = s_w;
        int h = s_h;

        int rotation = angle;
        // The sampling angle runs opposite to the drawing rotation. For an angle of 0 it is 1024,
        // a quarter turn.
        int AngleToSamplingAngle = 4096 - angle - 3072;
        int origin_x = s_w / 2 << 12;
        int origin_y = s_h / 2 << 12;
        int corner_from_origin_angle1 = FixedMath.atan2(origin_x, origin_y);
        int corner_from_origin_angle2 = FixedMath.atan2(-origin_x, origin_y);
        // Half-diagonal length scaled to 12 fractional bits. w*w+h*h<<10 is square-rooted to 5
        // fractional bits, then shifted up by 6 more.
        int corner_from_origin_dist = FixedMath.sqrt(w * w + h * h << 10) << 6;

        // The source point that maps to the output's top-left corner, found by stepping back from
        // the frame centre along the rotated diagonal.
        int topLeftMostCornerX = origin_x - (int) ((long) corner_from_origin_dist
                * FixedMath.cos(corner_from_origin_angle1 - AngleToSamplingAngle) >> 12);
        int topLeftMostCornerY = origin_y - (int) ((long) corner_from_origin_dist
                * FixedMath.sin(corner_from_origin_angle1 - AngleToSamplingAngle) >> 12);

        // Step from one row to the next
        int ivx = FixedMath.cos(1024 - AngleToSamplingAngle);
        int ivy = FixedMath.sin(1024 - AngleToSamplingAngle);

        // Step from one pixel to the next within a row
        int jvx = FixedMath.cos(-AngleToSamplingAngle);
        int jvy = FixedMath.sin(-AngleToSamplingAngle);

        int corner1_x = (int) ((long) corner_from_origin_dist
                * FixedMath.cos(corner_from_origin_angle1 + AngleToSamplingAngle) >> 12) >> 12;
        int corner1_y = (int) ((long) corner_from_origin_dist
                * FixedMath.sin(corner_from_origin_angle1 + AngleToSamplingAngle) >> 12) >> 12;
        int corner2_x = (int) ((long) corner_from_origin_dist
                * FixedMath.cos(corner_from_origin_angle2 + AngleToSamplingAngle) >> 12) >> 12;
        int corner2_y = (int) ((long) corner_from_origin_dist
                * FixedMath.sin(corner_from_origin_angle2 + AngleToSamplingAngle) >> 12) >> 12;

        // The rotated half-extent exceeds the original by the larger absolute corner offset, so
        // the output grows by twice that margin on each axis and no corner is cut.
        int cx_united = (FixedMath.abs(corner1_x) > FixedMath.abs(corner2_x)
                ? FixedMath.abs(corner1_x) : FixedMath.abs(corner2_x)) - w / 2;
        int cy_united = (FixedMath.abs(corner1_y) > FixedMath.abs(corner2_y)
                ? FixedMath.abs(corner1_y) : FixedMath.abs(corner2_y)) - h / 2;

        int new_w = w + cx_united * 2;
        topLeftMostCornerX -= jvx * cx_united;
        topLeftMostCornerY -= jvy * cx_united;

        int new_h = h + cy_united * 2;
        int top_left_x = topLeftMostCornerX - ivx * cy_united;
        int top_left_y = topLeftMostCornerY - ivy * cy_united;

        // Keeps the fractional part of the 14-bit position as 12 bits, so the sampling grid shifts
        // with the sub-pixel placement.
        int start_x = rx >> 2 & 0xFFF;
        int start_y = ry >> 2 & 0xFFF;

        int trig_dir;
        // For normalised rotations from 0 up to 2048, the sub-pixel shift is negated.
        if ((trig_dir = FixedMath.normalizeAngle(rotation)) >= 0 && trig_dir < 1024) {
            start_x = -start_x;
            start_y = -start_y;
        } else if (trig_dir >= 1024 && trig_dir < 2048) {
            start_x = -start_x;
            start_y = -start_y;
        }

        final int src_center_x = rx >> 14, src_center_y = ry >> 14;
        final int pass_center_x = src_center_x + new_w / 2, pass_center_y = src_center_y + new_h / 2;

        // Clear the first rows of the shared buffer, then copy them down
        final int[] p = spr.pixels[spr.palette][frame];
        final int[] permEs = Sprite.rgbBuffer;
        // Zeroes the first four rows so every pixel is fully transparent; later arraycopy calls
        // repeat those rows down the buffer.
        int j = (new_w << 2) - 1;
        while (j > 0) {
            permEs[j--] = 0;
            permEs[j--] = 0;
            permEs[j--] = 0;
            permEs[j--] = 0;
        }
        // Each copy moves four rows, so the last one can write up to three rows past new_h;
        // rgbBuffer must hold at least new_w * (new_h + 3) ints.
        for (int l = 4; l < new_h; l += 4) {
            System.arraycopy(permEs, 0, permEs, l * new_w, new_w << 2);
        }

        for (int ii = 0; ii < new_h; ii++) {

            int cx = top_left_x + start_x;
            int cy = top_left_y + start_y;

            int x_startoff = 0;
            int tempx;
            int tempy;

            // Skip pixels that fall outside the source frame
            while (x_startoff < new_w && ((tempx = cx >> 12) < 0 || tempx >= s_w - 1
                    || (tempy = cy >> 12) < 0 || tempy >= s_h - 1)) {
                cx += jvx;
                cy += jvy;
                x_startoff++;
            }

            int dst_offset = ii * new_w + x_startoff;

            while (x_startoff < new_w && (tempx = cx >> 12) >= 0 && tempx < s_w - 1
                    && (tempy = cy >> 12) >= 0 && tempy < s_h - 1) {
                int originalOffset = tempy * s_w + tempx;

                // Sampled Colours
                int c00 = p[originalOffset],
                        c01 = p[originalOffset + 1],
                        c10 = p[originalOffset + s_w],
                        c11 = p[originalOffset + s_w + 1];

                // Convert from 12 to 8 decimals
                int decx = (cx & 0xFFF) >> 4;
                int decy = (cy & 0xFFF) >> 4;
                int invx = 255 - decx;
                int invy = 255 - decy;

                // Bilinear blend of the four samples per channel
                permEs[dst_offset++] = (((c11 >> 24 & 0xFF) * decx + (c10 >> 24 & 0xFF) * invx) * decy
                        + ((c01 >> 24 & 0xFF) * decx + (c00 >> 24 & 0xFF) * invx) * invy << 8 & ~0xFFFFFF)
                        | ((c11 >> 16 & 0xFF) * decx + (c10 >> 16 & 0xFF) * invx) * decy
                        + ((c01 >> 16 & 0xFF) * decx + (c00 >> 16 & 0xFF) * invx) * invy & 0xFF0000
                        | ((c11 >> 8 & 0xFF) * decx + (c10 >> 8 & 0xFF) * invx) * decy
                        + ((c01 >> 8 & 0xFF) * decx + (c00 >> 8 & 0xFF) * invx) * invy >> 8 & 0xFF00
                        | ((c11 & 0xFF) * decx + (c10 & 0xFF) * invx) * decy
                        + ((c01 & 0xFF) * decx + (c00 & 0xFF) * invx) * invy >> 16;
                cx += jvx;
                cy += jvy;
                x_startoff++;
            }
            // Each new row starts one row step further along, from the row's original left edge.
            top_left_x += ivx;
            top_left_y += ivy;
        }

        setFullClip(g);

        int r2_x;
        int r2_y;
        // With aroundCorner, the image is placed by offsetting from a point mirrored through the
        // source centre by half the output diagonal along the rotation; otherwise it is centred on
        // the source position.
        if (aroundCorner) {
            int i_x = src_center_x - pass_center_x + src_center_x;
            int i_y = src_center_y - pass_center_y + src_center_y;

            int q = FixedMath.sqrt(new_w * new_w + new_h * new_h);
            r2_x = i_x - (q * FixedMath.cos(4096 - rotation) >> 13);
            r2_y = i_y - (q * FixedMath.sin(4096 - rotation) >> 13);
        } else {
            r2_x = src_center_x - new_w / 2;
            r2_y = src_center_y - new_h / 2;
        }

        // Alpha processing is on, so the cleared border pixels draw as transparent.
        rotatedImage = Image.createRGBImage(permEs, new_w, new_h, true);
        g.drawImage(rotatedImage, r2_x, r2_y, 0);
    }

    private static void drawPowerControls(Graphics g) {
        // In orientation 2, both player panel frame sets (20/21 with alternate frames, otherwise
        // 13/14) take index 2, or 1 when the target is ball 9, plus a duration of the target
        // number minus one.
        if (gameMode != 4 && orientation == 2) {
            int new_pow = 2;
            if (targetBallNumber == 9) {
                new_pow = 1;
            }
            int frid = targetBallNumber - 1;

            int frame_set = Config.useAltFrames ? 20 : 13;
            setFrameIndex(frame_set, new_pow);
            setFrameDuration(frame_set, frid);

            frame_set = Config.useAltFrames ? 21 : 14;
            setFrameIndex(frame_set, new_pow);
            setFrameDuration(frame_set, frid);
        }
        // A pending redraw is consumed once: it is cleared before the HUD animations are replayed.
        if (pendingRedraw > 0) {
            pendingRedraw = 0;
            drawAnimations(hudFrame, 0, true);
        }
        drawBackground();
        setFullClip(g);
    }

    private static int powerPercent() {
        // The handicap cap applies only to a player without an assigned group, with both handicap
        // flags on and outside modes 4 and 5; every other case returns full power.
        if (playerGroups[currentPlayer] == -1 && handicapEnabled && handicapActive && gameMode != 4 && gameMode != 5) {
            return GameListener.powerPercents[powerLevel];
        }
        return 100;
    }

    private static void prepareShot(Ball ball, boolean preview) {
        usingSideSpin = false;
        aimPreview = preview;
        int maxPower;
        int power;
        // Previews always use half of full power (8192 of 16384) with no handicap, so the guide
        // does not change with the power bar.
        if (preview) {
            maxPower = 8192;
            power = 8192;
        } else {
            maxPower = 16384 * powerPercent() / 100;
            power = shotPower * powerPercent() / 100;
        }
        int[] spin = spinOffset;
        FixedMath.normalize(aimDirection);
        FixedMath.copy(ball.direction, aimDirection);
        // Speed is power times 300 (4915200 >> 14): full power 16384 gives 4915200, which is 300
        // in 14-bit fixed point.
        ball.speed = (int) (power * 4915200L >> 14);
        jumpShot = false;
        // A jump needs special shot mode, a spin offset no longer than 16 (262144), and at least 1
        // percent power, since the percent shifted by 14 must reach 9830.
        if (specialShotMode && FixedMath.length(spin) <= 262144 && power * 100 / maxPower << 14 >= 9830) {
            // At 100 percent, (1638400 - 9830) >> 14 = 99, so lift = 1000 and decay = 333; at 50
            // percent, it gives 49, so lift = 494.
            int lift = 1000 * ((power * 100 / maxPower << 14) - 9830 >> 14) / 99;
            ball.liftSpeed = lift;
            ball.liftDecay = lift / 3;
            jumpShot = true;
        } else {
            if (ball == cueBall) {
                usingBackSpin = spin[1] > 0;
                System.out.println(new StringBuffer().append("666 s_isUsingBackSpin ASSIGNATION:").append(usingBackSpin)
                        .append(" pBall.m_spinXY[1]:").append(ball.spin[1]).toString());
            }
            int spinY = spin[1];
            // Clamping the lower end caps the resulting top spin value at 3072.
            if (spinY <= -98304) {
                spinY = -98304;
            }
            // Dividing by 524288 (32 in 14-bit) and shifting maps the offset to a 14-bit fraction,
            // so a 32 pixel offset becomes 16384 and either axis works out to the offset divided
            // by 32.
            int side = (int) (((long) spin[0] << 28) / 524288L >> 14);
            int vertical = (int) (((long) -spinY << 28) / 524288L >> 14);
            FixedMath.copy(ball.spin, aimDirection);
            // A bank shot clears vertical spin before it is applied.
            if (bankShot) {
                vertical = 0;
            }
            // In special mode, strong back spin (vertical below -13107) with little side spin is
            // weakened in proportion to power: at half power, vertical is halved.
            if (specialShotMode && vertical < -13107 && FixedMath.abs(side) <= 4096) {
                vertical = vertical * power / 16384;
            }
            // The spin vector starts as the aim direction and is passed to FixedMath.scale with
            // vertical times 500 (8192000 >> 14).
            FixedMath.scale(ball.spin, (int) (vertical * 8192000L >> 14));
            if (specialShotMode) {
                usingSideSpin = spin[0] != 0;
                // Side spin acts perpendicular to the aim direction
                int[] sideVector = new int[2];
                FixedMath.copy(sideVector, aimDirection);
                FixedMath.perpendicular(sideVector);
                FixedMath.scale(sideVector, (int) (side * 8192000L >> 14));
                FixedMath.add(ball.spin, sideVector);
            } else {
                // Outside special mode, the spin vector is scaled again by power and side spin
                // goes to the separate sideSpin field as power times side over 16384.
                FixedMath.scale(ball.spin, power);
                ball.sideSpin = (int) ((long) power * side >> 14);
            }
        }
        // Bookkeeping from the previous shot is reset here, so every shot or preview starts with
        // an empty collision record.
        collisionCount = 0;
        for (int index = 0; index < collisionLog.length; index++) {
            collisionLog[index] = 0;
        }
        shotResolved = false;
        railTouched = false;
    }

    private static void drawSpinControl(Graphics g) {
        setFullClip(g);
        g.setClip(0, getFrameY(49), screenWidth, screenHeight);
        // The marker sits 157 pixels right of the spin offset's whole-pixel x. The y offset is
        // used as it stands, and the clip keeps it in the spin panel area from frame 49 down.
        int markerX = (spinOffset[0] >> 14) + 147 + 10;
        int markerY = spinOffset[1] >> 14;
        sprites[111].paint(g, 24, 550, 374, 0);
        // Special shot mode shows a different marker (item 47 instead of 46) under the common
        // overlay item 48.
        if (specialShotMode) {
            drawItemOffset(47, markerX, markerY, false, null);
        } else {
            drawItemOffset(46, markerX, markerY, false, null);
        }
        alignItem(53, 48, 38);
        drawItemOffset(48, markerX, markerY, false, null);
        setFullClip(g);
    }

    private static boolean runPhysicsStep() {
        Ball.movingCount = 0;

        // Slow motion passes a smaller step value (50 instead of 70) to Ball.step.
        if (slowMotion) {
            Ball.step(50);
        } else {
            Ball.step(70);
        }

        // The ball array is filled from the start and ends at the first null slot.
        for (int i = 0; i < balls.length; i++) {
            final Ball ball_k = balls[i];
            if (ball_k == null) {
                break;
            }
            // Balls that leave the table bounds are taken out of play
            if ((ball_k.posX + 90112 < 245760
                    || ball_k.posX - 90112 > 4554752
                    || -ball_k.posY + 90112 < 1474560
                    || -ball_k.posY - 90112 > 9027584
            ) && !ball_k.pocketed) {
                ball_k.justPocketed = true;
                ball_k.pocketed = true;
                ball_k.onTable = false;
            }
        }

        // A cue ball that has stopped on the table is set to state 5 and animation 5.
        if (cueBall.speed <= 0 && !cueBall.pocketed) {
            cueBall.state = 5;
            cueBall.sprite.setAnimation(5);
        }

        // True once Ball.step and the checks leave no ball counted as moving.
        return Ball.movingCount == 0;
    }

    // Runs physics until all moving balls have settled.
    private static void runUntilSettled() {
        // fastForward stays set during the whole skip. The loop returns only when a step reports
        // zero moving balls, so it depends on Ball.step eventually bringing every ball to rest.
        fastForward = true;
        System.out.println("skipping");
        while (!runPhysicsStep()) {
        }
        System.out.println("done skip");
        fastForward = false;
    }
}
