/*
 * Runs a set of menu screens and a horizontally scrolling map for a Canvas-based game, pairing a
 * per-state input handler with a painter for each screen. A handler does its one-time setup while
 * subState is 0: it picks a frame set, builds the menu, sets option flags, calls drawAll(true) and
 * sets subState to 10. On later calls it tests bits of keyState2 and moves on through
 * setGameState. Painters draw the background, reset frames, draw titled menu items and end with
 * drawMenuFrame(19, -1). Nearly all state is held in static fields shared by the handlers, the
 * painters and the scroll and layer helpers.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameListener {
    public static int keyState;
    /**
     * Bit mask tested by the handlers: 0x14020 confirms, 0x8000 goes back, 0x2040 and 0x1010 move
     * the shop selection, and 0x900 and 0x404 page forward and back.
     */
    public static int keyState2;
    static long[] ballBits = new long[21];
    static long[] keyReleaseTimes = new long[21];
    static int tickCounter;
    static int frameCounter2;
    static int frameTicks;
    public static boolean paused = false;
    public static int clipColor = -256;
    public static int menuIndex = 0;
    public static int animTick = 0;
    public static int animPhase = 0;
    public static int focusIndex2 = 0;
    public static int lastInput = 0;
    public static int dragOffsetY = 0;
    public static int aimAngle = 0;
    public static long startTime = 0;
    public static int gameState;
    public static boolean isLoading = false;
    public static boolean isGameOver = false;
    static boolean cursorVisible = false;
    public static Sprite[] sprites;
    /**
     * Rows of the active frame set as drawSpriteLayer reads them: column 0 must be 0 and column 6
     * non-zero for the row to draw, column 7 picks the back (1) or front (0) pass, and columns 1,
     * 3, 4 and 5 give the x offset, sprite index, y offset and frame index.
     */
    public static short[][] currentFrames;
    static short[][][] tileLayers;
    static int currentFrameSet;
    static int[] characterNames;
    static int[] ballScores;
    static int ballCount;
    static int cursorY;
    static int cursorPrevX;
    static int cursorPrevY;
    static int menuCursor;
    static int focusIndex;
    static Image bgImage;
    static Sprite bgSprite;
    static long elapsedTicks;
    static int currentMapId;
    static AchievementData currentFont;
    static boolean flagReady;
    static final int[] colorTableA;
    static boolean needsRedraw;
    static Sprite background;
    static int[] intArrayB;
    static int arrowFrame;
    static int arrowStep;
    static int scrollAccumulator;
    static boolean flagPending;
    static int countA;
    static int countB;
    static short scrollSnapX;
    static boolean flagAlt;
    static boolean dirtyFlag;
    /**
     * Wrapping write column in 8.8 fixed point, kept within 0 to (screenWidth << 8) - 1 by
     * scrollTowardTarget.
     */
    static int cursorY2;
    static final int[] colorTableB;
    static int charIndex;
    static int pixelPhase;
    /**
     * Target scroll position in whole pixels that scrollTowardTarget moves publisherClip toward.
     */
    static int hudTimer;
    /**
     * Current scroll position in 8.8 fixed point; publisherClip >> 8 is the whole-pixel x.
     */
    static int publisherClip;
    /**
     * Signed scroll step in 1/256 pixel units, recomputed on every scrollTowardTarget call.
     */
    static int creditTimer;
    /**
     * Selected shop slot in handleCharacterSelect, 0 to 7; creditSpeed holds the previously
     * selected slot, or -1 when there is none.
     */
    static int creditStart;
    static int creditSpeed;
    static int creditTotal;
    static int slotTimer;
    static int slotStart;
    static int slotSpeed;
    static boolean dialogOpen;
    static int avoidZone;
    static boolean deniedFlag;
    static boolean bonusFlagA;
    static boolean bonusFlagB;
    static final int[] menuItemsA;
    static final int[] menuItemsB;
    static final int[] bossIds;
    static final int[] menuItemsD;
    static int challengeIndex;
    static int challengeCount;
    static boolean isTablePlacing;
    static final int[] bannerIds;
    static final int[] challengeItemsA;
    static final int[] challengeItemsB;
    static final int[] challengeItemsC;
    static final int[] challengeItemsD;
    static int leftBound;
    static int puzzleCount;
    static int puzzleTitleId;
    static int bottomBound;
    static boolean buttonHeld;
    static int choiceIndex;
    static boolean gridActive;
    static int currentPlayer;
    static int frameDelay2;
    static boolean dirtyFlag2;
    static int subState;
    static int gameLevel;
    static int challengeIndex2;
    static int difficulty;
    static boolean flagIs;
    static boolean bonusFlag;
    static boolean flagIv;
    static int idleCounter;
    static int frameDelta;
    static int screenWidth;
    static int screenHeight;
    static Graphics frontGraphics;
    static Graphics backGraphics;
    static Sprite[] fontArray;
    static int gameMode2;
    static int mapCursorX;
    static boolean bonusFlag2;
    static int activeCharacter;
    static int achievementCount;
    static boolean[] unlockedFlags;
    static int characterIndex;
    /**
     * Maps each list position to a zone number, filled by initMapZones so that avoidZone is
     * skipped.
     */
    static int[] hitCounts;
    static int challengeGroup;
    /**
     * Challenge status per group (4) and entry (8). The low two bits hold the state (2 counts as
     * completed), and the bits above them hold a number shown by showChallengeDetail.
     */
    static int[][] challengeStatus2;
    static final int[] challengePrizes;
    static int combo;
    static int lastCombo;
    static int lastSelection;
    static int[] costs;
    static int money;
    static int bonusCount2;
    static boolean achievementFlag;

    /**
     * Moves publisherClip one step toward hudTimer and repaints into frontGraphics only the
     * columns that step exposed, using cursorY2 as a write column that wraps at screenWidth. When
     * the position is already on target it only advances pixelPhase by frameDelta.
     */
    private static void scrollTowardTarget() {
        if (publisherClip >> 8 == hudTimer) {
            creditTimer = 0;
        } else {
            // The step is the whole remaining distance in 1/256 pixels, so the target is reached
            // in a single call unless the step is raised below; dividing by 1 leaves the value
            // unchanged.
            creditTimer = (hudTimer << 8) - publisherClip;
            creditTimer = creditTimer / 1;
            // always move by at least one whole pixel
            if (creditTimer < 256 && creditTimer > -256) {
                // For example, target 10 with publisherClip 2400 (9.375 px) gives 2560 - 2400 =
                // 160, which is raised to 256, so the position becomes 2656 and 2656 >> 8 = 10.
                creditTimer = (hudTimer < (publisherClip >> 8) ? -1 : 1) << 8;
            }
        }
        if (publisherClip >> 8 != hudTimer) {
            publisherClip += creditTimer;
            // The old whole-pixel write column, compared later to decide whether any new column
            // became visible.
            int s_oldXCo = cursorY2 >> 8;
            cursorY2 += creditTimer;
            // These two loops wrap cursorY2 into [0, screenWidth << 8) even when one step spans
            // more than a full width.
            while ((cursorY2 < 0)) {
                cursorY2 += screenWidth << 8;
            }
            while (cursorY2 >= screenWidth << 8) {
                cursorY2 -= screenWidth << 8;
            }
            // Saved because the wrap branch below sets cursorY2 to 0; it is restored once both
            // strips are drawn.
            int s_oldXCo2 = cursorY2;
            int j = publisherClip >> 8;
            setCurrentFrameSet(20);
            // A step that does not cross a whole pixel of the write column exposes nothing, so
            // nothing is redrawn.
            if (s_oldXCo != cursorY2 >> 8) {
                if (creditTimer > 0) {
                    int startX = s_oldXCo;
                    int endX = cursorY2 >> 8;
                    int widthX = endX - startX;
                    System.out.println(new StringBuffer().append("s_pubDeltaX>0 startX : ").append(startX).append(" endX :").append(endX).append(" widthX: ").append(widthX).toString());
                    // the exposed strip wraps past the right edge: draw the part up to the edge first
                    if (startX > endX) {
                        // For example, with screenWidth 240, startX 236 and endX 4, the first pass
                        // clips 236 to 240 (width 4), and the second pass then covers 0 to 4.
                        widthX = (screenWidth - startX);
                        frontGraphics.setClip(startX, 0, (screenWidth - startX), 480);
                        drawLayer((j + widthX - (creditTimer >> 8)), (publisherClip - creditTimer >> 8) + screenWidth, (publisherClip >> 8) + screenWidth, true);
                        startX = 0;
                        cursorY2 = 0;
                        widthX = (endX - startX);
                    }
                    frontGraphics.setClip(startX, 0, (endX - startX), 480);
                    // drawSpriteLayer offsets each item by -xOnScreen, so this first argument sets
                    // which world x lands at the clipped buffer column.
                    drawLayer((j + screenWidth - widthX - (startX)), (publisherClip - creditTimer >> 8) + screenWidth, (publisherClip >> 8) + screenWidth, true);
                    frontGraphics.setClip(0, 0, screenWidth, screenHeight);
                } else if (creditTimer < 0) {
                    int startX = cursorY2 >> 8;
                    int endX = s_oldXCo;
                    System.out.println(new StringBuffer().append("s_pubDeltaX<0 startX : ").append(startX).append(" endX :").append(endX).append(" widthX: ").append(s_oldXCo - (cursorY2 >> 8)).toString());
                    // the exposed strip wraps past the left edge: draw the part from the edge first
                    if (startX > endX) {
                        int widthX = endX;
                        frontGraphics.setClip(0, 0, widthX, 480);
                        // Left-edge wrap: columns 0 to endX are drawn first, then endX becomes
                        // screenWidth so the second pass covers startX up to the right edge.
                        drawLayer((j - widthX - (creditTimer >> 8)), (publisherClip >> 8), (publisherClip - creditTimer >> 8), true);
                        endX = screenWidth;
                    }
                    frontGraphics.setClip(startX, 0, (endX - startX), 480);
                    drawLayer((j - (startX)), (publisherClip >> 8), (publisherClip - creditTimer >> 8), true);
                    frontGraphics.setClip(0, 0, screenWidth, screenHeight);
                }
                // Puts back the wrapped column saved before drawing, undoing the temporary zero
                // set in the wrap branch.
                cursorY2 = s_oldXCo2;
            }
        } else {
            // pixelPhase advances only on calls where no scrolling happened.
            pixelPhase += frameDelta;
        }
    }

    /**
     * Draws the current frame set with no custom Graphics, so drawGraphItem receives null.
     */
    private static void drawLayer(int xOnScreen, int xStart, int xEnd, boolean drawBack) {
        drawSpriteLayer(xOnScreen, xStart, xEnd, drawBack, null);
    }

    /**
     * Visits every row of currentFrames. For each enabled row in the requested pass it asks the
     * row's sprite to fill Sprite.PointerHandler, takes the horizontal extent, and calls
     * drawGraphItem only when that extent overlaps xStart to xEnd. Sprite x positions are world
     * coordinates that are shifted left by xOnScreen.
     */
    private static void drawSpriteLayer(int xOnScreen, int xStart, int xEnd, boolean drawBack, Graphics customGraphic) {
        for (int i = 0; i < currentFrames.length; i++) {
            if (currentFrames[i][0] == 0 && currentFrames[i][6] != 0 && currentFrames[i][7] == (drawBack ? 1 : 0)) {
                short spriteIndex = currentFrames[i][3];
                short frameIndex = currentFrames[i][5];
                short yOffset = currentFrames[i][4];
                short xOffset = currentFrames[i][1];
                // A negative y offset is clamped to 0 before layout.
                if ((yOffset < 0)) {
                    yOffset = 0;
                }
                // A negative frame index selects the layout overload that takes no frame argument.
                if ((frameIndex < 0)) {
                    sprites[spriteIndex].layout(Sprite.PointerHandler, yOffset, 0, 0, 0, 0, 0);
                } else {
                    sprites[spriteIndex].layout(Sprite.PointerHandler, frameIndex, yOffset, 0, 0, 0, 0, 0);
                }
                int xStartSprite;
                int xEndSprite;
                // Entries 0 and 2 are used as the two x edges, which may arrive in either order,
                // so they are sorted before the overlap test.
                if (Sprite.PointerHandler[0] < Sprite.PointerHandler[2]) {
                    xStartSprite = xOffset + Sprite.PointerHandler[0];
                    xEndSprite = xOffset + Sprite.PointerHandler[2];
                } else {
                    xStartSprite = xOffset + Sprite.PointerHandler[2];
                    xEndSprite = xOffset + Sprite.PointerHandler[0];
                }
                // only draw items that overlap the visible range
                if ((xStartSprite < xEnd && xEndSprite >= xStart) || (xStartSprite < xStart && xEndSprite > xEnd)) {
                    drawGraphItem(i, -xOnScreen, 0, drawBack, customGraphic);
                }
                // The sprite's flags are reset to 0 after every enabled row, whether or not it was
                // drawn.
                sprites[spriteIndex].flags = 0;
            }
        }
    }

    /**
     * Draws the map into backGraphics in three passes: frame set 21 at the scroll x, the
     * animations of set 23 shifted by the scroll, then set 22 at a faster parallax offset.
     */
    private static void drawMapFrame() {
        setCurrentFrameSet(21);
        backGraphics.setClip(0, 0, screenWidth, 480);
        drawLayer((publisherClip >> 8), (publisherClip >> 8), (publisherClip >> 8) + screenWidth, false);
        backGraphics.setClip(0, 0, screenWidth, screenHeight);
        setCurrentFrameSet(23);
        drawAnimations(-(publisherClip >> 8), 0, false);
        backGraphics.setClip(0, 0, screenWidth, 480);
        // Whole-pixel scroll times 281/256, about 1.1. For example, publisherClip 25600 (100 px)
        // gives 7193600 >> 16 = 109. The product overflows int once publisherClip exceeds about
        // 7.6 million.
        int j = (((publisherClip * 281) >> 16));
        setCurrentFrameSet(22);
        drawLayer(j, j, j + screenWidth, false);
        backGraphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Syncs the map scroll to the whole-pixel write column, draws the map, then overlays frame set
     * 24 with two texts chosen by charIndex (colorTableB[charIndex] and 72 + charIndex).
     */
    private static void renderMapScreen() {
        updateMapScroll(cursorY2 >> 8);
        drawMapFrame();
        setCurrentFrameSet(24);
        resetFrames();
        drawMenuItem(11, colorTableB[charIndex]);
        drawMenuItem(10, 72 + charIndex);
        drawMenuFrame(19, -1);
    }

    /**
     * Paints a full scene at xPos straight into frontGraphics. It draws the back and front passes
     * of sets 20 and 21, optionally the set 23 animations and the set 22 parallax layer, and
     * finally a black overlay whose alpha is fadeAmount.
     */
    private static void paintScene(int xPos, boolean drawBg, boolean drawExtra, int fadeAmount) {
        setCurrentFrameSet(20);
        drawAll(true);
        frontGraphics.setClip(0, 0, screenWidth, 480);
        setCurrentFrameSet(20);
        drawSpriteLayer(xPos, xPos, xPos + screenWidth, true, frontGraphics);
        setCurrentFrameSet(21);
        drawSpriteLayer(xPos, xPos, xPos + screenWidth, false, frontGraphics);
        if (drawExtra) {
            setCurrentFrameSet(23);
            // drawAnimations draws through backGraphics, so the field is pointed at frontGraphics
            // for this one call and restored immediately so later back-buffer drawing is
            // unaffected.
            Graphics s_gSave = backGraphics;
            backGraphics = frontGraphics;
            drawAnimations(-xPos, 0, false);
            backGraphics = s_gSave;
            System.out.println("paint characters");
        }
        if (drawBg) {
            // Same 281/65536 parallax factor as drawMapFrame, applied to a pixel x: xPos 100 gives
            // 25600 * 281 >> 16 = 109.
            int j = ((xPos << 8) * 281) >> 16;
            setCurrentFrameSet(22);
            drawSpriteLayer(j, j, j + screenWidth, false, frontGraphics);
        }
        if (fadeAmount > 0) {
            // fadeAmount fills the alpha byte of an ARGB colour with zero RGB; for example, 128
            // gives 0x80000000, a half-transparent black.
            Sprite.fillRect(frontGraphics, 0, 0, screenWidth, 480, (fadeAmount << 24));
        }
    }

    /**
     * Character shop screen. On entry it reads a clip rectangle from frame 23 of set 29, picks the
     * starting slot and lays out the zones. After that, left and right cycle through eight slots.
     * Confirm moves to state 220 when the slot is purchasable and money covers costs[slot], and
     * otherwise plays sound 9; if the slot was purchasable, it also sets deniedFlag, which blocks
     * movement until the next confirm. Back goes to state 80.
     */
    private static void handleCharacterSelect() {
        if (subState == 0) {
            setCurrentFrameSet(29);
            creditTotal = getFrameWidth(23);
            slotTimer = getFrameHeight(23);
            slotStart = getFrameX(23);
            slotSpeed = getFrameY(23);
            // -1 tells updateCharacterSelection that there is no previous highlight to hide.
            creditSpeed = -1;
            if (!dialogOpen) {
                // Starts on the highest purchasable slot: with 5 unlocked, creditStart = 5 - 3 =
                // 2, and 2 < 5 - 2 holds.
                creditStart = (countUnlockedCharacters() - 2) - 1;
            } else {
                // When returning with dialogOpen set, the selection moves one slot further, capped
                // at the last slot, 7.
                if (creditStart < 7) {
                    creditStart++;
                }
                dialogOpen = false;
            }
            initMapZones();
            updateCharacterSelection();
            deniedFlag = false;
            subState = 10;
            return;
        }
        if ((keyState2 & 0x2040) != 0 && !deniedFlag) {
            creditSpeed = creditStart;
            // Wraps forward, so slot 7 goes to 0; the branch below wraps 0 back to 7.
            creditStart = (creditStart + 1) % 8;
            updateCharacterSelection();
        } else if ((keyState2 & 0x1010) != 0 && !deniedFlag) {
            creditSpeed = creditStart;
            if (creditStart == 0) {
                creditStart = 7;
            } else {
                creditStart--;
            }
            updateCharacterSelection();
        } else if ((keyState2 & 0x14020) != 0) {
            if (!deniedFlag) {
                // Only slots below countUnlockedCharacters() - 2 can be bought; a higher slot
                // plays sound 9 and leaves deniedFlag clear.
                if (creditStart < countUnlockedCharacters() - 2) {
                    if (money >= costs[creditStart]) {
                        playSoundAsync(0, 1, 100, 100);
                        setGameState(220);
                    } else {
                        playSoundAsync(9, 1, 100, 100);
                        System.out.println("Not enough money");
                        deniedFlag = true;
                    }
                } else {
                    playSoundAsync(9, 1, 100, 100);
                    System.out.println("Character locked");
                }
            } else {
                // While the denied message is shown, confirm only dismisses it.
                deniedFlag = false;
            }
        } else if ((keyState2 & 0x8000) != 0) {
            setGameState(80);
            return;
        }
        if (!bonusFlagA) {
            setItemFrames(14, 15, 1);
        } else {
            setItemFrames(12, 13, 1);
        }
    }

    /**
     * Turns a shop slot into the index passed to getShopValue, one higher than the slot.
     */
    private static int nextIndex(int i) {
        return i + 1;
    }

    /**
     * Hides the nine elements of each zone group, picks the zone to leave out from
     * activeCharacter, then gives each hitCounts position the next zone number. Each assigned zone
     * element is shown, with frame 1 when its position is within the unlocked range and frame 0
     * otherwise.
     */
    private static void initMapZones() {
        setCurrentFrameSet(29);
        for (int i = 0; i < 9; i++) {
            setElementVisible(29, 4 + i, false);
            setElementVisible(29, 13 + i, false);
            setElementVisible(30, 16 + i, false);
        }
        // activeCharacter 0 or 9 maps to zone 5, 1 to 5 map to 0 to 4, and 6 or more map to
        // themselves; for example, 3 gives 2 and 7 gives 7.
        if (activeCharacter == 0 || activeCharacter == 9) {
            avoidZone = 5;
        } else {
            if (activeCharacter - 1 < 5) {
                avoidZone = activeCharacter - 1;
            } else {
                avoidZone = activeCharacter;
            }
        }
        System.out.println(new StringBuffer().append("initMapZones s_zoneToAvoid:").append(avoidZone).toString());
        int j = 0;
        for (int i = 0; i < hitCounts.length; i++) {
            // Skips the excluded zone once; with avoidZone 2 and eight positions, the zones come
            // out as 0, 1, 3, 4, 5, 6, 7, 8.
            if (j == avoidZone) {
                j++;
            }
            hitCounts[i] = j;
            setElementVisible(29, 4 + j, true);
            setElementFrameIndex(29, 4 + j, i < countUnlockedCharacters() - 2 ? 1 : 0);
            System.out.println(new StringBuffer().append("s_mapZones[").append(i).append("]:").append(hitCounts[i]).toString());
            j++;
        }
    }

    private static int zoneAt(int z) {
        return hitCounts[z];
    }

    /**
     * Moves the highlight elements of sets 29 and 30 from the zone of creditSpeed to the zone of
     * creditStart, and derives characterIndex from the shop value of slot + 1. It then shows
     * price-related elements and frames 12 and 13 only for a purchasable slot, and frames 14 and
     * 15 otherwise.
     */
    private static void updateCharacterSelection() {
        achievementCount = nextIndex(creditStart);
        characterIndex = getCharacterAt(getShopValue(achievementCount));
        setCurrentFrameSet(29);
        if (creditSpeed != -1) {
            setElementVisible(29, 13 + zoneAt(creditSpeed), false);
            setElementVisible(30, 16 + zoneAt(creditSpeed), false);
        }
        setElementVisible(29, 13 + zoneAt(creditStart), true);
        setElementVisible(30, 16 + zoneAt(creditStart), true);
        setCurrentFrameSet(30);
        bonusFlagA = creditStart < countUnlockedCharacters() - 2;
        if (bonusFlagA) {
            setElementVisible(30, 4, true);
            // The shop value for this slot, offset by 13, is passed as the width of element 4 of
            // set 30.
            setElementWidth(30, 4, (short) (13 + getShopValue(achievementCount)));
            setElementFrameIndex(29, 3, (short) zoneAt(creditStart));
        } else {
            setElementVisible(30, 4, false);
            setElementFrameIndex(29, 3, 0);
        }
        setFrameVisible(12, bonusFlagA);
        setFrameVisible(13, bonusFlagA);
        setFrameVisible(14, !bonusFlagA);
        setFrameVisible(15, !bonusFlagA);
    }

    /**
     * Clears the back buffer to black and draws set 29 clipped to the rectangle read on entry. It
     * then draws the set 30 texts: the title, then either the slot's name and its price built from
     * token 447 with the cost as argument 0, or text 162. The set 31 message 171 is overlaid while
     * deniedFlag is set.
     */
    private static void paintCharacterSelect() {
        setCurrentFrameSet(29);
        backGraphics.setColor(0);
        backGraphics.setClip(0, 0, screenWidth, screenHeight);
        backGraphics.fillRect(0, 0, screenWidth, screenHeight);
        backGraphics.setClip(slotStart, slotSpeed, creditTotal, slotTimer);
        resetFrames();
        backGraphics.setClip(0, 0, screenWidth, screenHeight);
        setCurrentFrameSet(30);
        resetFrames();
        drawMenuItem(11, 161);
        bonusFlagB = creditStart < countUnlockedCharacters() - 2;
        if (bonusFlagB) {
            setArgCount(0, creditStart);
            drawMenuItem(5, 163 + creditStart);
            drawMessage(213);
            // The order matters: replaceToken is called after drawMessage(213), and argument 0 is
            // set to the cost before the bytes are drawn.
            byte[] bArr = replaceToken(447);
            setArgCount(0, costs[creditStart]);
            drawSpriteDataFull(6, bArr);
        } else {
            drawMenuItem(7, 162);
        }
        if (deniedFlag) {
            setCurrentFrameSet(31);
            resetFrames();
            drawMenuItem(3, 171);
        }
        drawMenuFrame(19, -1);
    }

    /**
     * Main menu. When gridActive is set, setup pauses the game, sets options 59 and 42 to 1 and
     * hides frame 17. Back then resumes via switchGameState(300) and counts idleCounter; otherwise
     * back goes to state 50. Items 55 and 57 record lastSelection before state 240 so
     * handlePuzzleList can choose its texts.
     */
    private static void handleMenuInput() {
        if (subState == 0) {
            if (gridActive) {
                pauseGame();
            }
            setCurrentFrameSet(7);
            // updateAll receives the inverse of gridActive.
            updateAll(!gridActive);
            initMenuScrolled(menuItemsA, 18, 4);
            resetOptionFlags();
            if (gridActive) {
                setOptionFlag(59, 1);
                setOptionFlag(42, 1);
                setFrameVisible(17, false);
            }
            drawAll(true);
            subState = 10;
        }
        int key;
        // The handlers treat a negative result as back and a positive one as the chosen item id;
        // zero means no action this frame.
        if ((key = handleMenuInput2()) < 0) {
            if (gridActive) {
                switchGameState(300);
                idleCounter++;
                return;
            } else {
                setGameState(50);
                return;
            }
        } else if (key > 0) {
            System.out.println(new StringBuffer().append("selection:").append(key).toString());
            switch (key) {
                case 59:
                    setGameState(130);
                    return;
                case 55:
                    lastSelection = 55;
                    setGameState(240);
                    return;
                case 56:
                    setGameState(80);
                    return;
                case 57:
                    lastSelection = 57;
                    setGameState(240);
                    return;
            }
        }
    }

    private static void showMenuScreen() {
        drawBackground();
        resetFrames();
        drawMenuItem(13, 58);
        drawMenuItems();
        drawMenuFrame(19, -1);
    }

    /**
     * Difficulty menu. Item ids 61 to 65 map to difficulty 0 to 4; any other positive id keeps the
     * old difficulty but still starts state 370 with gameMode2 5 and achievementCount 10. Back
     * goes to state 120.
     */
    private static void handleZoneSelect() {
        if (subState == 0) {
            setCurrentFrameSet(8);
            initMenuScrolled(menuItemsB, 12, 5);
            menuCursor = 0;
            resetSelection();
            refreshZoneStates();
            drawAll(true);
            subState = 10;
        }
        // The top row is compared before and after input so row states are refreshed only when the
        // list has scrolled.
        int w = getMenuTopIndex();
        int key = handleMenuInput2();
        if (getMenuTopIndex() != w) {
            resetSelection();
            refreshZoneStates();
        }
        if (key < 0) {
            setGameState(120);
            return;
        } else if (key > 0) {
            switch (key) {
                case 61:
                    difficulty = 0;
                    break;
                case 62:
                    difficulty = 1;
                    break;
                case 63:
                    difficulty = 2;
                    break;
                case 64:
                    difficulty = 3;
                    break;
                case 65:
                    difficulty = 4;
                    break;
            }
            bonusFlag = false;
            gameMode2 = 5;
            // Keeps the current activeCharacter once bonusFlag2 is set; otherwise takes
            // mapCursorX.
            activeCharacter = bonusFlag2 ? activeCharacter : mapCursorX;
            achievementCount = 10;
            setGameState(370);
        }
    }

    /**
     * For each visible row i, bit (top + i) of bonusCount2 sets the animation of frame 17 + i to 1
     * or 0; for example, top 2 and row 1 test bit 3. Java uses only the low five bits of the shift
     * count.
     */
    private static void refreshZoneStates() {
        int j = getMenuTopIndex();
        for (int i = 0; i < getMenuVisibleRows(); i++) {
            if ((bonusCount2 & (1 << (j + i))) != 0) {
                setFrameAnimId(17 + i, 1);
            } else {
                setFrameAnimId(17 + i, 0);
            }
        }
    }

    private static void showSimpleScreen() {
        drawBackground();
        resetFrames();
        drawMenuItem(6, 60);
        drawMenuItems();
        drawMenuFrame(19, -1);
    }

    /**
     * Mode menu. Option 80 gets flag 4 when fewer than 7 entries are unlocked, and option 79 when
     * fewer than 3. Choosing 80, 79 or 78 sets combo to 0, 1 or 2 and goes to state 200, or to
     * state 410 for 79 with at least 4 unlocked and for 78 with at least 2. Back goes to state 80.
     */
    private static void handleLevelSelect() {
        if (subState == 0) {
            setCurrentFrameSet(5);
            initMenu(bossIds, 8);
            resetOptionFlags();
            int numOfCharactersUnlocked;
            if ((numOfCharactersUnlocked = countUnlocked()) < 7) {
                setOptionFlag(80, 4);
            }
            if (numOfCharactersUnlocked < 3) {
                setOptionFlag(79, 4);
            }
            drawAll(true);
            subState = 10;
        }
        int key = handleMenuInput2();
        // Frames 3 and 4 follow bit 2 of ballScores for the row under the cursor, refreshed on
        // every call.
        boolean challengePlayable = (ballScores[menuCursor] & 4) != 0;
        setFrameVisible(3, challengePlayable);
        setFrameVisible(4, challengePlayable);
        if (key < 0) {
            setGameState(80);
            return;
        } else if (key > 0) {
            lastCombo = -1;
            choiceIndex = 0;
            switch (key) {
                case 80:
                    combo = 0;
                    setGameState(200);
                    return;
                case 79:
                    combo = 1;
                    if (countUnlocked() < 4) {
                        setGameState(200);
                    } else {
                        setGameState(410);
                    }
                    return;
                case 78:
                    combo = 2;
                    if (countUnlocked() < 2) {
                        setGameState(200);
                    } else {
                        setGameState(410);
                    }
                    return;
            }
        }
    }

    private static void showLevelScreen() {
        drawBackground();
        resetFrames();
        drawMenuItem(12, 81);
        drawMenuItems();
        drawMenuFrame(19, -1);
    }

    /**
     * Counts the true entries in unlockedFlags, from 0 up to its length.
     */
    private static int countUnlocked() {
        int n = 0;
        for (int i = 0; i < unlockedFlags.length; i++) {
            if (unlockedFlags[i]) {
                n++;
            }
        }
        return n;
    }

    /**
     * Two-item menu: id 699 goes to state 190, id 700 to state 200, and back to state 140.
     */
    private static void handleSlotSelect() {
        if (subState == 0) {
            setCurrentFrameSet(26);
            resetSelection();
            initMenu(menuItemsD, 9);
            drawAll(true);
            subState = 10;
        }
        int key;
        if ((key = handleMenuInput2()) < 0) {
            setGameState(140);
            return;
        } else if (key > 0) {
            switch (key) {
                case 699:
                    setGameState(190);
                    break;
                case 700:
                    setGameState(200);
                    return;
            }
        }
    }

    private static void showSlotScreen() {
        drawBackground();
        resetFrames();
        drawMenuItem(11, 698);
        drawMenuItems();
        drawMenuFrame(19, -1);
    }

    /**
     * Paged text screen: layoutItem(6, 121) gives the page count, and frame 9 is enabled only
     * while a next page exists. Confirm or 0x900 turns the page. On the last page only confirm
     * sets bonusFlag2, saves the profile and goes to state 110; 0x900 does nothing there. Back
     * goes to state 150.
     */
    private static void handleChallengeList() {
        if (subState == 0) {
            challengeIndex = 0;
            setCurrentFrameSet(15);
            drawAll(true);
            challengeCount = layoutItem(6, 121);
            subState = 10;
        }
        boolean hasNext = challengeIndex < challengeCount - 1;
        // Column 6 is the enable flag that drawSpriteLayer tests, so writing it here shows or
        // hides the next-page indicator.
        currentFrames[9][6] = (short) (hasNext ? 1 : 0);
        if ((keyState2 & 0x14020) != 0 || (keyState2 & 0x900) != 0) {
            if (hasNext) {
                challengeIndex++;
                initState(5);
                return;
            } else if ((keyState2 & 0x14020) != 0) {
                bonusFlag2 = true;
                saveProfile();
                setGameState(110);
                return;
            }
        } else if ((keyState2 & 0x8000) != 0) {
            setGameState(150);
            return;
        }
    }

    private static void paintChallengeList() {
        drawBackground();
        resetFrames();
        drawSpriteFlagged(6, 121, challengeIndex);
        // blinking prompt
        if ((System.currentTimeMillis() % 1000) > 500) {
            // Shown from 501 to 999 ms of each second.
            drawPageIndexed(backGraphics, fontArray, null, 744, 0, 320, 400, 3);
        }
        drawMenuFrame(19, -1);
    }

    /**
     * Training menu. Option 718 gets flag 4 until achievementFlag is set; choosing it sets
     * gameMode2 3 and isTablePlacing and goes to state 80. Ids 122 to 125 select challengeGroup 0
     * to 3 and go to state 180, and back goes to state 110.
     */
    private static void handleTrainingSelect() {
        if (subState == 0) {
            setCurrentFrameSet(34);
            initMenuScrolled(bannerIds, 24, 3);
            resetOptionFlags();
            if (!achievementFlag) {
                setOptionFlag(718, 4);
            }
            drawAll(true);
            subState = 10;
        }
        int key = handleMenuInput2();
        setItemFrames(28, 29, 0);
        if (key < 0) {
            setGameState(110);
            return;
        } else if (key > 0) {
            switch (key) {
                case 718:
                    gameMode2 = 3;
                    isTablePlacing = true;
                    setGameState(80);
                    break;
                case 122:
                    challengeGroup = 0;
                    setGameState(180);
                    return;
                case 123:
                    challengeGroup = 1;
                    setGameState(180);
                    return;
                case 124:
                    challengeGroup = 2;
                    setGameState(180);
                    return;
                case 125:
                    challengeGroup = 3;
                    setGameState(180);
                    return;
            }
        }
    }

    /**
     * True only when exactly 16 of the 32 entries are completed.
     */
    private static boolean hasSixteenCompleted() {
        if (countCompletedChallenges() == 16) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only when all 32 entries, four groups of eight, are completed.
     */
    private static boolean hasThirtyTwoCompleted() {
        if (countCompletedChallenges() == 32) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Counts the entries whose low two bits equal 2 across the 4 by 8 table, so the result is 0 to
     * 32.
     */
    private static int countCompletedChallenges() {
        int n = 0;
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 8; j++) {
                if ((challengeStatus2[i][j] & 3) == 2) {
                    n++;
                }
            }
        }
        System.out.println(new StringBuffer().append("getNumOfChallengesTricksCompleted:").append(n).toString());
        return n;
    }

    private static void showTrainingScreen() {
        drawBackground();
        resetFrames();
        drawMenuItem(30, 126);
        drawMenuItems();
        // Bit 2 of ballScores at the cursor shows frames 14 to 16 and text 719.
        boolean trickPlayable = (ballScores[menuCursor] & 4) != 0;
        setFrameVisible(14, trickPlayable);
        setFrameVisible(15, trickPlayable);
        setFrameVisible(16, trickPlayable);
        if (trickPlayable) {
            drawMenuItem(31, 719);
        }
        drawMenuFrame(19, -1);
    }

    /**
     * Challenge list for challengeGroup. Setup sets gameMode2 4, takes the item array for the
     * group (any group other than 0 to 2 uses challengeItemsD) and puts flag 4 on entries whose
     * status is 0. Choosing any item sets challengeIndex2 = group * 8 + menuCursor; for example,
     * group 2 with cursor 5 gives 21. Back goes to state 170.
     */
    private static void handleChallengeMenu() {
        if (subState == 0) {
            gameMode2 = 4;
            flagIv = false;
            setCurrentFrameSet(33);
            int[] menuItems = challengeGroup == 0 ? challengeItemsA
                    : (challengeGroup == 1 ? challengeItemsB : (challengeGroup == 2 ? challengeItemsC : challengeItemsD));
            initMenuScrolled(menuItems, 19, 3);
            menuCursor = 0;
            resetOptionFlags();
            for (int i = 0; i < 8; i++) {
                if ((challengeStatus2[challengeGroup][i] & 3) == 0) {
                    setOptionFlag(menuItems[i], 4);
                }
            }
            refreshChallengeButtons();
            drawAll(true);
            subState = 10;
        } else {
            setItemFrames(25, 26, 0);
        }
        int w = getMenuTopIndex();
        int key = handleMenuInput2();
        if (getMenuTopIndex() != w) {
            refreshChallengeButtons();
        }
        if (key < 0) {
            setGameState(170);
            return;
        } else if (key > 0) {
            challengeIndex2 = challengeGroup * 8 + menuCursor;
            System.out.println(new StringBuffer().append("selected challenge = ").append(challengeIndex2).toString());
            activeCharacter = bonusFlag2 ? activeCharacter : mapCursorX;
            achievementCount = 1;
            setGameState(370);
            return;
        }
    }

    /**
     * Status 2 shows frame 22 + row with animation 1, status 1 shows it with animation 0, and
     * status 0 hides it; status 3 leaves the frame as it was.
     */
    private static void refreshChallengeButtons() {
        int w = getMenuTopIndex();
        for (int i = 0; i < getMenuVisibleRows(); i++) {
            int j;
            if ((j = challengeStatus2[challengeGroup][w + i] & 3) == 2) {
                setFrameVisible(22 + i, true);
                setFrameAnimId(22 + i, 1);
            } else if (j == 1) {
                setFrameVisible(22 + i, true);
                setFrameAnimId(22 + i, 0);
            } else if (j == 0) {
                setFrameVisible(22 + i, false);
            }
        }
    }

    /**
     * Three cases for the entry under the cursor. With bit 2 of ballScores set, texts 160 and 735
     * are drawn with the cursor index. When the entry is not completed, the prize (token 447) and
     * the count from the status bits above the low two are drawn. Otherwise only the title and
     * items are drawn. Frames 8, 11 and 12 are hidden only for a completed entry without bit 2
     * set.
     */
    private static void showChallengeDetail() {
        boolean selectedFree = (ballScores[menuCursor] & 4) != 0;
        boolean selectedComplete = (challengeStatus2[challengeGroup][menuCursor] & 3) == 2;
        boolean selectedLocked = selectedFree || !selectedComplete;
        setFrameVisible(11, selectedLocked);
        setFrameVisible(12, selectedLocked);
        setFrameVisible(8, selectedLocked);
        drawBackground();
        resetFrames();
        drawMenuItem(27, 159);
        drawMenuItems();
        if (selectedFree) {
            drawMenuItem(28, 160);
            setArgCount(0, 0 + menuCursor);
            drawMenuItem(29, 735);
        } else if (!selectedComplete) {
            drawMessage(701);
            byte[] bArr = replaceToken(447);
            setArgCount(0, challengePrizes[menuCursor]);
            drawSpriteDataFull(28, bArr);
            // For example, status 0x0D has low bits 1 and count 13 >> 2 = 3.
            int w2 = challengeStatus2[challengeGroup][menuCursor] >> 2;
            setArgCount(0, w2);
            drawMenuItem(29, 736);
        }
        drawMenuFrame(19, -1);
    }

    /**
     * Paged text chosen by lastSelection: 57 and 55 use body texts 194 and 186, and 47, 48 and 49
     * use title and body pairs 187/188, 189/190 and 191/192. Any other value keeps the previous
     * bottomBound. 0x900 and 0x404 step through the pages from layoutItem, and back returns to the
     * state stored in gameLevel.
     */
    private static void handlePuzzleList() {
        if (subState == 0) {
            leftBound = 0;
            setCurrentFrameSet(35);
            drawAll(true);
            switch (lastSelection) {
                case 57:
                    puzzleTitleId = lastSelection;
                    bottomBound = 194;
                    break;
                case 55:
                    puzzleTitleId = lastSelection;
                    bottomBound = 186;
                    break;
                default:
                    puzzleTitleId = lastSelection;
                    if (lastSelection == 47) {
                        puzzleTitleId = 187;
                    } else if (lastSelection == 48) {
                        puzzleTitleId = 189;
                    } else if (lastSelection == 49) {
                        puzzleTitleId = 191;
                    }
                    if (lastSelection == 47) {
                        bottomBound = 188;
                    } else if (lastSelection == 48) {
                        bottomBound = 190;
                    } else if (lastSelection == 49) {
                        bottomBound = 192;
                    }
                    break;
            }
            puzzleCount = layoutItem(9, bottomBound);
            subState = 10;
        } else {
            setItemFrames(16, 17, 0);
        }
        buttonHeld = leftBound < puzzleCount - 1;
        // The previous-page arrow (frame 16) shows after the first page, and the next-page arrow
        // (frame 17) only while more pages remain.
        currentFrames[16][6] = (short) (leftBound == 0 ? 0 : 1);
        currentFrames[17][6] = (short) (buttonHeld ? 1 : 0);
        if ((keyState2 & 0x900) != 0) {
            if (buttonHeld) {
                leftBound++;
                initState(5);
            }
            initState(5);
            return;
        }
        if ((keyState2 & 0x404) != 0) {
            if (leftBound > 0) {
                leftBound--;
            }
            initState(5);
            return;
        }
        if ((keyState2 & 0x8000) != 0) {
            setGameState(gameLevel);
            return;
        }
    }

    /**
     * Draws the title, then page leftBound of the body text. For selection 57 the body is text
     * 194, filled through token 447 with four numeric arguments.
     */
    private static void paintPuzzleList() {
        drawBackground();
        resetFrames();
        drawMenuItem(18, puzzleTitleId);
        if (lastSelection != 57) {
            drawSpriteFlagged(9, bottomBound, leftBound);
        } else {
            drawMessage(194);
            // Token 447 is replaced four times in a row, only the bytes from the last call are
            // drawn, and arguments 0 to 3 are set after all replacements.
            replaceToken(447);
            replaceToken(447);
            replaceToken(447);
            byte[] bArr = replaceToken(447);
            setArgCount(0, 100);
            setArgCount(1, 200);
            setArgCount(2, 100);
            setArgCount(3, 500);
            drawSpriteDataAt(9, bArr, leftBound);
        }
        drawMenuFrame(19, -1);
    }
}
