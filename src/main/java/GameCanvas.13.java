/*
 * Runs the screen of a pool game: runGameState advances the current state once per tick through
 * its per-state update method, and paintScreen draws either a menu screen or, through paintFrame,
 * the table with its balls, cue, HUD and overlays. Both paths share static fields, and
 * setGameState is where a state change resets focus, input and timing. A queue of up to eight
 * messages, and a centred banner shown when that queue is empty, sit over the table and take key
 * presses before the state logic runs. rotatePoint and offsetRotated turn table coordinates by 90
 * degrees into screen coordinates for the cue and the ball labels.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable and GameListener, but almost everything below is static, so all canvas state
 * is shared by one set of fields.
 */
public final class GameCanvas extends Canvas implements Runnable, GameListener
{
    /**
     * Bit mask of keys currently held; updateState tests it with the 0x14020 mask to pick the
     * frame of dialog element 77.
     */
    public static int keyState;
    public static int keysHeld;
    static long[] ballBits = new long[21];
    static long[] keyReleaseTimes = new long[21];
    static int tickCounter;
    static int frameCounter2;
    /**
     * Bit mask of keys pressed this tick; updateMessages and updateBanner test it to close
     * messages and banners.
     */
    static int keysPressed;
    static boolean isPaused = false;
    public static boolean paused = false;
    public static int animTick = 0;
    public static int focusIndex2 = 0;
    public static int lastInput = 0;
    public static int aimAngle = 0;
    public static int animFrame = 0;
    public static boolean initialized = false;
    /**
     * Cue angle in FixedMath units, set in paintFrame as the aim direction plus 3072; cueSin and
     * cueCos are cached from it on the same pass.
     */
    public static int cueAngle = -1000;
    public static int cueSin;
    public static int cueCos;
    public static boolean isLoading = false;
    public static boolean isDemo = false;
    public static boolean challengeMode = false;
    /**
     * Focus indices set to -1 by setGameState so that no item is focused on entering a new state.
     */
    public static int activeBallIndex = -1;
    public static int focusIndexQ = -1;
    public static int focusIndexR = -1;
    public static int focusIndexS = -1;
    public static int bestScoreIndex = -1;
    public static int focusIndexU = -1;
    public static int focusIndexV = -1;
    public static int menuSelection = 0;
    static boolean cursorVisible = false;
    static boolean popupVisible = false;
    /**
     * The popup is painted only while popupVisible is set and popupTextId and popupFrameId are
     * both not -1.
     */
    static int popupTextId = -1;
    static int popupFrameId = -1;
    static int popupTextFrameId = -1;
    static int shownTipFlags = 21;
    public static short[][] currentFrames;
    static int[] ballScores;
    static int cursorPrevY;
    static int menuCursor;
    static int focusIndex;
    static Image bgImage;
    static Sprite bgSprite;
    static long splashCheckTime;
    static boolean flagReady;
    static boolean needsRedraw;
    static int[] mainMenuItems;
    static int layerCount;
    static boolean altMode;
    static boolean dirtyFlag;
    static boolean inGameActive;
    static int questionY;
    static int questionAction;
    static boolean prizeScreenDone;
    static int[] paletteOrder;
    static int pixelPhase;
    static int creditTimer;
    static int creditSpeed;
    static int slotTimer;
    static boolean dialogOpen;
    static int avoidZone;
    static final int[] bannerIds;
    static final int[] challengeItems;
    static int[] choiceList;
    static int choiceIndex;
    static int bonusTimer;
    static int bonusX;
    static final int[] bonusOffsets;
    static int iconY;
    static int iconCount;
    static int[] bracketRows;
    static final int[][] bracketZones;
    static boolean updatesFrozen;
    static final int[] gridOffsets;
    static int currentTier;
    static final int[] endingIds;
    static int rowHeight;
    static String appTitle;
    static int bestScore;
    static int drawCursor;
    static int[] cellBuffer;
    static int labelIndex;
    static int labelBase;
    static final int[] ballXTable;
    static final int[] ballYTable;
    static final int[][] colorPalette;
    static final int[] colorTable;
    static int challengeFrames;
    static Sprite cueSprite;
    static AchievementData infoPanel;
    static Sprite imageEffects;
    static AchievementData achievements;
    static boolean inputLocked;
    static boolean isAimEnabled;
    static boolean isPowerCharging;
    static boolean fullRedraw;
    static boolean isPlacementPhase;
    static boolean cueInHand;
    static boolean isFoulShown;
    static boolean hasSaveData;
    static boolean isAimWindow;
    static int cursorY3;
    static int bestScore2;
    static int panelOffset;
    static int hudOffset;
    static int currentPlayer;
    static boolean isCueBallPotted;
    static boolean vibrate;
    static int[] aimVector;
    static int ballIndex;
    static boolean isDialogActive;
    /**
     * Output of rotatePoint and offsetRotated: index 0 holds the rotated x and index 1 the rotated
     * y.
     */
    public static int[] rotation;
    /**
     * Parallel arrays of up to eight queued messages. Index 0 is the message shown and timed, and
     * removeMessage shifts the others forward.
     */
    static int[] messageTypes;
    static byte[][] messageTexts;
    /**
     * Time left, in the same units as frameDelta, before a timed message at that index is removed.
     */
    static int[] messageTimes;
    /**
     * Box size from measureMessageSize (0, 1, 2 or 3), which selects the layout elements in
     * paintMessages.
     */
    static int[] messageSizes;
    static int[] messageArgs;
    static int messageCount;
    static byte[] bannerText;
    static byte[] bannerSubText;
    static int bannerX;
    static int bannerY;
    static int bannerWidth;
    static int bannerHeight;
    static int bannerTextX;
    static int bannerSubTextX;
    static int bannerTextY;
    static int bannerSubTextY;
    static int bannerLeftFrame;
    static int bannerRightFrame;
    static int bannerMidFrame;
    static int bannerMidCount;
    static int bannerTextWidth;
    static Sprite bannerSprite;
    static int bannerMidWidth;
    static int bannerCapWidth;
    static int bannerLines;
    /**
     * Positive while the banner counts down and is drawn. Zero or negative while it waits for a
     * confirm key, and -1 once it is closed; updateBanner then ignores it.
     */
    static long bannerTime;
    /**
     * Drives both the update switch in runGameState and the paint switch in paintScreen; change it
     * only through setGameState so the sub-state and timers reset with it.
     */
    static int gameState;
    static int gameSubState;
    static int prevGameSubState;
    static int prevGameState;
    static int prevState;
    /**
     * When 1, runGameState hands the whole tick to updateGameSection instead of the state switch.
     */
    static int gameSection;
    static long stateStartTime;
    static boolean fadeFlag;
    static Ball powerBall;
    static Ball aimBall;
    static Ball firstBall;
    static int challengeIndex;
    static int challengeValue;
    public static final int[][] challengeRules;
    static boolean stateFlag;
    static int idleCounter;
    static long currentTime;
    static int frameTick;
    /**
     * Elapsed time for the current frame, subtracted from message and banner timers each tick.
     */
    static int frameDelta;
    static boolean quitFlag;
    static int systemEvent;
    static long loadStartTime;
    static byte currentFontIndex;
    static byte currentStyle;
    static int lineGap;
    static int languageIndex;
    /**
     * Frames still to repaint in full. setGameState sets it to 5, and paintFrame takes its fast
     * path in state 550 only when it is 0 or less.
     */
    static int redrawFrames;
    static int screenWidth;
    static int screenHeight;
    static Graphics backGraphics;
    static Sprite[] fontArray;
    static byte[] hintFlags;
    static byte[] hintFlagsB;
    static boolean easyFlag;
    static int gameMode;
    static final boolean[] genderTable;
    static int rivalCharacterId;

    /**
     * Called once per frame. It eases the side panel and HUD offsets toward the current player's
     * targets and refreshes the frame of element 77 while a dialog is up.
     */
    private static void updateState()
    {
        // While updates are frozen the offsets stay put, so hasPendingChange keeps reporting a
        // pending slide.
        if(!updatesFrozen)
        {
            panelOffset = FixedMath.approach(panelOffset, GameListener.PANEL_TARGETS[currentPlayer], 25);
            int previousHudOffset = hudOffset;
            hudOffset = FixedMath.approach(hudOffset, GameListener.HUD_TARGETS[currentPlayer], 25);
            // Any HUD movement requests a repaint, because the HUD layers are drawn at hudOffset.
            if(previousHudOffset != hudOffset)
                redrawFrames = 1;
        }
        if(isDialogActive)
            try
            {
                // Frame 6 while any key in the mask is held, frame 2 otherwise; paintFrame draws
                // element 77 with this frame when cueInHand and isDialogActive are both set.
                currentFrames[77][5] = (short)((keysHeld & 0x14020) == 0 ? 2 : 6);
                return;
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
                return;
            }
    }

    /**
     * True until the HUD has finished sliding to the current player's target. paintFrame holds
     * back its panels until then so they are not drawn mid-slide.
     */
    private static boolean hasPendingChange()
    {
        if(hudOffset != GameListener.HUD_TARGETS[currentPlayer])
            return true;
        return false;
    }

    /**
     * Menu and setup states paint their own full screens. States 700, 710 and 720 paint the table
     * first and then an overlay, state 500 paints nothing, and every other state falls through to
     * the table alone.
     */
    private static void paintScreen()
    {
        switch(gameState)
        {
        case 60:
            drawMenuScreen();
            return;
        case 70:
            drawHelpScreen();
            return;
        case 120:
            showMenuScreen();
            return;
        case 130:
            showSimpleScreen();
            return;
        case 240:
            paintPuzzleList();
            return;
        case 280:
            drawResultDetails();
            return;
        case 300:
            drawBetScreen();
            return;
        case 310:
            showSetupScreen();
            return;
        case 320:
            paintOptionsMenu();
            return;
        case 340:
            paintCharacterSelect2();
            return;
        case 350:
            paintUnlockScreen();
            return;
        case 360:
            paintModeMenu();
            return;
        case 380:
            System.out.println("paint question menu");
            paintQuestionMenu();
            return;
        case 400:
            paintGameOver();
            return;
        case 460:
            paintLevelSelect();
            return;
        case 500:
            return;
        case 700:
            paintFrame(backGraphics);
            drawBetDetails();
            return;
        case 710:
            paintFrame(backGraphics);
            paintDirectionChoice();
            return;
        case 720:
            paintFrame(backGraphics);
            paintSideChoice();
            return;
        }
        paintFrame(backGraphics);
    }

    /**
     * Rotates (x, y) by 90 degrees and then shifts the result by (dx, dy), leaving it in rotation.
     * For example (10, 20) with dx 511 and dy 0 becomes (-20 + 511, 10) = (491, 10).
     */
    private static void offsetRotated(int x, int y, int dx, int dy)
    {
        int point[];
        rotatePoint(point = (new int[] {
            x, y
        }), 90);
        rotation[0] += dx;
        rotation[1] += dy;
    }

    // Rotates the point by the given angle in degrees and stores the result in rotation.
    private static void rotatePoint(int point[], int angle)
    {
        // Only 90, 180 and 270 are handled; any other angle leaves rotation holding its previous
        // value.
        switch(angle)
        {
        // A 90 degree turn maps (x, y) to (-y, x), so (3, 5) becomes (-5, 3).
        case 90:
            rotation[0] = -point[1];
            rotation[1] = point[0];
            return;

        case 180:
            rotation[0] = -point[0];
            rotation[1] = -point[1];
            return;

        case 270:
            rotation[0] = point[1];
            rotation[1] = -point[0];
            break;
        }
    }

    /**
     * Draws the table screen in layers, each later layer over the earlier ones: controls,
     * animations, power bar, balls, buttons, ball labels, cue, guides, panels, popup and messages.
     */
    private static void paintFrame(Graphics g)
    {
        setCurrentFrameSet(53);
        fontArray[0].setPalette(0);
        boolean flag = gameMode == 4;
        // flag ends up true for mode 4, for mode 5, and for mode 3 against rival 10; in those
        // cases neither player indicator is shown.
        if(!flag && (gameMode != 5) && (gameMode != 3 || rivalCharacterId != 10))
        {
            flag = false;
        } else
        {
            flag = true;
        }
        // Element 3 marks player 0's turn and element 4 marks player 1's turn, so at most one of
        // them is visible.
        if(currentPlayer == 0)
        {
            setElementVisible(53, 3, !flag);
            setElementVisible(53, 4, false);
        } else
        {
            setElementVisible(53, 3, false);
            setElementVisible(53, 4, !flag);
        }
        if(gameState == 530 || gameState == 540 || gameState == 550)
            isPowerCharging = true;
        else
            isPowerCharging = false;
        // Fast path while power is charging in state 550: only HUD elements 7 and 8 and the balls
        // are redrawn, unless a full redraw is still owed.
        if(gameState == 550 && redrawFrames <= 0)
        {
            paintElement(7, hudOffset, 0, false, backGraphics);
            paintElement(8, hudOffset, 0, false, backGraphics);
            drawBalls(g);
            return;
        }
        drawPowerControls(g);
        setFullClip(g);
        // In state 506 the animations are drawn near the end instead, after the messages, so they
        // appear on top.
        if(gameState != 506)
            drawAnimations(hudOffset, 0, false);
        if(isPowerCharging)
            drawPowerBar(g);
        drawBalls(g);
        if(gameState != 700 && gameState != 710 && !hasSaveData)
        {
            drawPlayerBalls(g);
            drawControlButtons(g, 10, 410);
            if(gameState != 720 || challengeFrames == 0)
                drawCueButton(g, 550, 374, fullRedraw);
            drawMenuButton(g);
        }
        if(isAimWindow)
        {
            // Draws the number of every ball still on the table next to it
            currentFontIndex = 0;
            // Walks the ball list from firstBall and stops at the end or at the first entry
            // numbered above 15. Pocketed balls and ball 0 get no label.
            for(Ball ball = firstBall; ball != null && ball.number <= 15; ball = ball.next)
            {
                if(ball.pocketed || ball.number == 0)
                    continue;
                int ballX = ball.anim.x;
                int ballY = ball.anim.y;
                int point[];
                rotatePoint(point = (new int[] {
                    ballX, ballY
                }), 90);
                int labelY = rotation[1];
                byte label[] = (new StringBuffer()).append("").append(ball.number).toString().getBytes();
                // The label's screen x is the rotated y plus 587, and the text is drawn 70 further
                // right. A ball at (100, 200) rotates to (-200, 100), giving labelX 387, text
                // drawn at x 457, y 100.
                int labelX = rotation[0] + 512 + 75;
                drawText(g, fontArray, null, label, 0, label.length, currentFontIndex, labelX + 70, labelY, 3);
            }

        }
        if(fullRedraw)
        {
            drawTableFrame(g);
            // When updates are frozen the aim ball is painted at its last position without being
            // moved.
            if(!updatesFrozen)
            {
                aimBall.update();
                aimBall.anim.setPosition(aimBall.screenX, aimBall.screenY);
                aimBall.anim.update();
            }
            aimBall.anim.paint(g);
        }
        if(achievements.state != 0)
        {
            achievements.update();
            setFullClip(g);
            achievements.paint(g);
        }
        if(isAimEnabled)
        {
            powerBall.update();
            // The sprite is drawn at the aim direction plus 3072, the same angle stored in
            // cueAngle. Its position is the power ball's screen point raised by 145, rotated, and
            // shifted right by 511.
            int angle = FixedMath.atan2(aimVector[0], aimVector[1]);
            cueAngle = angle + 3072;
            cueSin = FixedMath.sin(cueAngle);
            cueCos = FixedMath.cos(cueAngle);
            offsetRotated(powerBall.screenX, powerBall.screenY - 70 - 75, 511, 0);
            // The rotated coordinates are shifted left by 14 bits into the fixed-point form this
            // call takes.
            drawRotatedSprite(g, cueSprite, 0, rotation[0] << 14, rotation[1] << 14, angle + 3072, true);
        }
        if(inputLocked && easyFlag)
        {
            Ball.prepareGuides();
            setFrameVisible(firstBall.guideFrame, true);
            drawAimGuide(g);
        }
        // Both the placement panel and the score panel wait until the HUD has stopped sliding.
        if(isPlacementPhase && !hasPendingChange())
        {
            setFullClip(g);
            infoPanel.update();
            infoPanel.paint(g);
        }
        if(hasSaveData && !hasPendingChange())
        {
            drawScorePanel(g);
            drawControlButtons(g, 10, 410);
            drawPlayerBalls(g);
            drawMenuButton(g);
        }
        if(cueInHand && !hasPendingChange())
        {
            setFullClip(g);
            paintLayoutElement(75, hudOffset, 0, false);
            drawSpriteInClip(76, -1, null, 0, bestScore2, hudOffset, 0, -1, ballIndex);
            if(isDialogActive)
                paintLayoutElement(77, hudOffset, 0, false);
        }
        if(isFoulShown)
        {
            setFullClip(g);
            paintLayoutElement(73, hudOffset, 0, false);
            drawSpriteInClip(74, -1, null, 0, bestScore2, hudOffset, 0, -1, ballIndex);
        }
        if(popupVisible && popupTextId != -1 && popupFrameId != -1)
        {
            setFullClip(g);
            // In mode 5 a popup also sets cursorY3 to 21, the same value set while a message is
            // shown.
            if(gameMode == 5)
                cursorY3 = 21;
            paintLayoutElement(popupFrameId, 0, 0, false);
            drawSpriteInClip(popupTextFrameId, -1, null, 0, popupTextId, 0, 0, -1, 0);
        }
        paintMessages(g);
        if(gameState == 506)
            drawAnimations(hudOffset, 0, false);
        // The counter is drawn only for challenges whose rule entry at column 3 is above 1.
        if(gameMode == 4 && challengeRules[challengeIndex][3] > 1)
        {
            setArgCount(0, challengeValue);
            drawPageIndexed(g, fontArray, null, 448, 0, 200, 428, 3);
        }
        setFullClip(g);
    }

    /**
     * Steps down from shop slot 8 while genderTable flags the slot's shop value, and stops at the
     * highest slot that is not flagged. It returns true when the rival is that slot.
     */
    private static boolean isLastFemaleRival()
    {
        int i = 8;
        for(; genderTable[getShopValue(i)]; i--);
        System.out.println((new StringBuffer()).append("isLastFemaleOnVersusMode i:").append(i).append(" s_pub_RivalCharacterId:").append(rivalCharacterId).toString());
        if(rivalCharacterId == i)
            return true;
        return false;
    }

    /**
     * Mirror of isLastFemaleRival: stops at the highest slot from 8 down whose shop value
     * genderTable does flag.
     */
    private static boolean isLastMaleRival()
    {
        int i = 8;
        for(; !genderTable[getShopValue(i)]; i--);
        System.out.println((new StringBuffer()).append("isLastMaleOnVersusMode i:").append(i).append(" s_pub_RivalCharacterId:").append(rivalCharacterId).toString());
        if(rivalCharacterId == i)
            return true;
        return false;
    }

    private static void clearMessages()
    {
        messageCount = 0;
    }

    private static void addMessage(int type, byte text[], int time)
    {
        addMessageWithArg(type, text, time, -1);
    }

    // Queues a message; at most 8 are kept, a negative time means 2000 ms.
    private static void addMessageWithArg(int type, byte text[], int time, int arg)
    {
        if(messageCount >= 8)
            return;
        if(time < 0)
            time = 2000;
        // The text and argument are stored before measureMessageSize runs, because it reads both
        // from this slot.
        messageTypes[messageCount] = type;
        messageTexts[messageCount] = text;
        messageTimes[messageCount] = time;
        messageArgs[messageCount] = arg;
        messageSizes[messageCount] = measureMessageSize(messageCount);
        messageCount++;
    }

    private static void addTextMessage(int type, int textId, int time)
    {
        addTextMessageWithArg(type, textId, time, -1);
    }

    /**
     * Same as addMessageWithArg, but the text comes from loadText, and the queue keeps the array
     * that getLoadedText returns.
     */
    private static void addTextMessageWithArg(int type, int textId, int time, int arg)
    {
        if(messageCount >= 8)
            return;
        if(time < 0)
            time = 2000;
        loadText(textId);
        messageTypes[messageCount] = type;
        messageTexts[messageCount] = getLoadedText();
        messageTimes[messageCount] = time;
        messageArgs[messageCount] = arg;
        messageSizes[messageCount] = measureMessageSize(messageCount);
        messageCount++;
    }

    /**
     * Shifts every entry after index forward by one across all five parallel arrays, so they stay
     * aligned. For example, with three messages, removing 0 moves entries 1 and 2 to 0 and 1 and
     * leaves a count of 2. An empty queue is left as is.
     */
    private static void removeMessage(int index)
    {
        if(messageCount <= 0)
            return;
        for(int i = index + 1; i < messageCount; i++)
        {
            messageTimes[i - 1] = messageTimes[i];
            messageTexts[i - 1] = messageTexts[i];
            messageTypes[i - 1] = messageTypes[i];
            messageSizes[i - 1] = messageSizes[i];
            messageArgs[i - 1] = messageArgs[i];
        }

        messageTexts[messageCount] = null;
        messageCount--;
    }

    /**
     * Only the front message is live. It returns true when a message or the banner took this tick,
     * and callers use that to skip normal input handling.
     */
    private static boolean updateMessages()
    {
        boolean handled = false;
        // Messages are frozen during sub-state 0 of state 500.
        if((gameState != 500 || gameState == 500 && gameSubState != 0) && messageCount > 0)
        {
            // cursorY3 is 21 while a message is up and goes back to -1 when one is removed.
            cursorY3 = 21;
            // Types 1 and 2 close on a key press, types 0 and 2 when their time runs out
            if((messageTypes[0] == 1 || messageTypes[0] == 2) && ((keysPressed & 0x4020) != 0 || (keysPressed & (Device.softKeysSwapped ? 0x10000 : 0x8000)) != 0))
            {
                removeMessage(0);
                cursorY3 = -1;
            }
            // This check runs after a possible key removal, so it then times whichever message has
            // moved to the front.
            if(messageTypes[0] == 0 || messageTypes[0] == 2)
            {
                messageTimes[0] -= frameDelta;
                if(messageTimes[0] <= 0)
                {
                    removeMessage(0);
                    cursorY3 = -1;
                }
            }
            handled = true;
        }
        if(!handled)
            handled = updateBanner();
        return handled;
    }

    /**
     * Draws only the front message, in a frame whose pieces and text box come from its size class.
     * The banner is drawn only when the queue is empty.
     */
    private static void paintMessages(Graphics g)
    {
        if(messageCount > 0)
        {
            setArgCount(0, messageArgs[0]);
            byte text[] = messageTexts[0];
            int firstElement;
            int lastElement;
            int textBox;
            switch(messageSizes[0])
            {
            case 0:
                firstElement = 30;
                lastElement = 32;
                textBox = 33;
                break;

            case 1:
                firstElement = 34;
                lastElement = 37;
                textBox = 38;
                break;

            // Size 2, and the 3 that measureMessageSize returns when nothing fits, both use the
            // largest frame.
            default:
                firstElement = 39;
                lastElement = 44;
                textBox = 45;
                break;
            }
            for(int element = firstElement; element <= lastElement; element++)
                paintLayoutElement(element, 0, 0, false);

            int boxX = getBoxX(textBox);
            int boxY = getBoxY(textBox);
            int boxWidth = getBoxWidth(textBox);
            int boxHeight = getBoxHeight(textBox);
            currentFontIndex = 0;
            int savedPalette = fontArray[0].palette;
            // The text is drawn with palette 1, and the font's own palette is restored afterwards
            // so other text keeps its colours.
            fontArray[0].setPalette(1);
            drawTextBox(g, fontArray, 0, null, text, 0, text.length, boxX, boxY, boxWidth, boxHeight, 0, 1);
            fontArray[0].setPalette(savedPalette);
            return;
        }
        if(bannerTime > 0L)
            paintBanner(g);
    }

    // Picks the smallest message box (0..2) that fits the message on one line.
    private static int measureMessageSize(int index)
    {
        int textBoxes[] = {
            33, 38, 45
        };
        setArgCount(0, messageArgs[index]);
        byte text[] = messageTexts[index];
        // Starts at the smallest box and steps up while the text wraps. It returns 3 when even the
        // largest box needs more than one line.
        int size = 0;
        currentFontIndex = 0;
        int lines;
        do
        {
            int textBox = textBoxes[size];
            int width = getElementWidth(53, textBox);
            int height = getElementHeight(53, textBox);
            if((lines = countTextLines(fontArray, null, text, 0, text.length, currentFontIndex, width, height)) > 1)
                size++;
        } while(lines > 1 && size <= 2);
        return size;
    }

    /**
     * Lays out a banner centred on screen and starts a 2000 ms timer. The width is a whole number
     * of middle tiles plus two end caps, sized to the text.
     */
    private static void showBanner(int lines, byte text[], byte subText[])
    {
        switch(lines)
        {
        case 1:
            {
                bannerLines = 1;
                bannerLeftFrame = 63;
                bannerRightFrame = 65;
                bannerMidFrame = 64;
                bannerText = text;
                bannerTextWidth = getTextWidth(fontArray[1], bannerText);
                bannerMidWidth = bannerSprite.getFrameWidth(bannerMidFrame);
                int frameHeight = bannerSprite.getFrameHeight(bannerMidFrame);
                bannerCapWidth = bannerSprite.getFrameWidth(bannerLeftFrame);
                // For example, text 100 wide with 30-wide middle tiles gives 3 tiles, so the
                // banner is 90 plus twice the cap width.
                bannerMidCount = bannerTextWidth / bannerMidWidth;
                bannerWidth = bannerMidCount * bannerMidWidth + (bannerCapWidth << 1);
                bannerHeight = frameHeight;
                bannerX = (screenWidth >> 1) - (bannerWidth >> 1);
                bannerY = (screenHeight >> 1) - (bannerHeight >> 1);
                bannerTextX = (screenWidth >> 1) - (bannerTextWidth >> 1);
                bannerTextY = bannerY + (bannerHeight >> 1) - (getFontHeight(fontArray[1]) >> 1);
                break;
            }

        case 2:
            {
                bannerLines = 2;
                bannerLeftFrame = 63;
                bannerRightFrame = 65;
                bannerMidFrame = 64;
                bannerMidWidth = bannerSprite.getFrameWidth(bannerMidFrame);
                int frameHeight = bannerSprite.getFrameHeight(bannerMidFrame);
                bannerCapWidth = bannerSprite.getFrameWidth(bannerLeftFrame);
                bannerText = text;
                bannerTextWidth = getTextWidth(fontArray[1], bannerText);
                bannerSubText = subText;
                int subTextWidth;
                // With two lines, the tile count is based on the wider of the two texts.
                if((subTextWidth = getTextWidth(fontArray[0], bannerSubText)) > bannerTextWidth)
                    bannerTextWidth = subTextWidth;
                bannerMidCount = bannerTextWidth / bannerMidWidth;
                bannerWidth = bannerMidCount * bannerMidWidth + (bannerCapWidth << 1);
                bannerHeight = frameHeight;
                bannerX = (screenWidth >> 1) - (bannerWidth >> 1);
                bannerY = (screenHeight >> 1) - (bannerHeight >> 1);
                // The tiles are already counted, so the width is reset to the main text's own
                // width to centre that line on its own.
                bannerTextWidth = getTextWidth(fontArray[1], bannerText);
                bannerTextX = (screenWidth >> 1) - (bannerTextWidth >> 1);
                bannerSubTextX = (screenWidth >> 1) - (subTextWidth >> 1);
                // The block height is the title font height, plus the title font's line spacing,
                // plus the sub-text font height; the block is centred vertically in the banner.
                int textHeight = getFontHeight(fontArray[1]) + fontArray[1].lineSpacing + getFontHeight(fontArray[0]);
                bannerTextY = bannerY + (bannerHeight >> 1) - (textHeight >> 1);
                bannerSubTextY = bannerTextY + getFontHeight(fontArray[1]) + fontArray[1].lineSpacing;
                break;
            }
        }
        bannerTime = 2000L;
    }

    /**
     * Advances the banner each tick. It returns true while the banner still owns the tick, and
     * false once it is closed or was never open.
     */
    private static boolean updateBanner()
    {
        if(bannerTime < 0L)
            return false;
        bannerTime -= (long)frameDelta;
        boolean confirmPressed;
        if(Device.softKeysSwapped)
            confirmPressed = (keysPressed & 0x4020) != 0 || (keysPressed & 0x8000) != 0;
        else
            confirmPressed = (keysPressed & 0x14020) != 0;
        // A confirm press closes the banner only after its time has run out. Until that press, it
        // stays open and keeps returning true.
        if(bannerTime <= 0L && confirmPressed)
        {
            bannerTime = -1L;
            return false;
        }
        // Steps all three frames by 3 each tick, cycling from 63 up to 105: at 102 the left frame
        // moves to 105, and on the next tick it resets to 63.
        if(bannerLeftFrame < 105)
        {
            bannerLeftFrame += 3;
            bannerRightFrame += 3;
            bannerMidFrame += 3;
        } else
        {
            bannerLeftFrame = 63;
            bannerRightFrame = 65;
            bannerMidFrame = 64;
        }
        return true;
    }

    private static void paintBanner(Graphics g)
    {
        if(bannerTime < 0L)
            return;
        if(bannerSprite != null)
        {
            bannerSprite.drawFrame(g, bannerLeftFrame, bannerX, bannerY, 0);
            // Draws bannerMidCount + 1 middle tiles starting right after the left cap; the right
            // cap is then drawn so that it ends at bannerX + bannerWidth.
            for(int i = 0; i <= bannerMidCount; i++)
                bannerSprite.drawFrame(g, bannerMidFrame, bannerX + bannerCapWidth + i * bannerMidWidth, bannerY, 0);

            bannerSprite.drawFrame(g, bannerRightFrame, bannerX + (bannerWidth - bannerCapWidth), bannerY, 0);
        }
        fontArray[1].setPalette(1);
        // The font index and line gap are saved and restored around the title, so the caller's
        // text settings are unchanged.
        byte savedFont = currentFontIndex;
        int savedLineGap = lineGap;
        currentFontIndex = 1;
        lineGap = fontArray[currentFontIndex].lineSpacing;
        currentStyle = 0;
        drawTextBox(g, fontArray, -1, null, bannerText, 0, bannerText.length, bannerTextX, bannerTextY, bannerTextWidth, bannerTextWidth, 0, 17);
        currentFontIndex = savedFont;
        lineGap = savedLineGap;
        if(bannerLines == 2)
            drawText(g, fontArray, null, bannerSubText, 0, bannerSubText.length, 0, bannerSubTextX, bannerSubTextY, 20);
    }

    /**
     * Switches state and resets the sub-state, section, focus, cursor and input. It sets
     * redrawFrames to 5 so the next frames repaint in full, and stamps stateStartTime for timing
     * in the new state. It returns the new state so the call can be used as a value.
     */
    private static int setGameState(int newState)
    {
        gameSection = 0;
        prevGameState = gameState;
        gameState = newState;
        gameSubState = 0;
        redrawFrames = 5;
        activeBallIndex = -1;
        focusIndexQ = -1;
        stateStartTime = currentTime;
        resetInput(1);
        cursorVisible = false;
        idleCounter = 1;
        lastInput = -1;
        focusIndex2 = -1;
        System.out.println((new StringBuffer()).append("new state : ").append(newState).toString());
        System.out.println((new StringBuffer()).append("s_gameSubState: ").append(gameSubState).toString());
        System.out.println((new StringBuffer()).append("s_prevGameSubState: ").append(prevGameSubState).toString());
        System.out.println((new StringBuffer()).append("s_prevGameState: ").append(prevGameState).toString());
        System.out.println((new StringBuffer()).append("s_prevState: ").append(prevState).toString());
        System.out.println((new StringBuffer()).append(">>>>><<<<<< Current game state: ").append(gameState).toString());
        System.out.println((new StringBuffer()).append("<<<<< s_gameMode: ").append(gameMode).toString());
        System.out.println("<<<<< k_gameMode_pvp: 1");
        System.out.println((new StringBuffer()).append("<<<<< : s_gameSection : ").append(gameSection).toString());
        return newState;
    }

    private static void runGameState()
    {
        try
        {
            // Checks run in order: a pending popup takes the tick except in state 300, a quit with
            // system event 101, 102 or 108 swallows input, and section 1 bypasses the state
            // switch.
            traceState(gameSection, gameState);
            if(gameState != 300 && hasPendingPopup())
            {
                updatePendingPopup();
                return;
            }
            if((systemEvent == 101 || systemEvent == 102 || systemEvent == 108) && quitFlag && gameState != 5 && gameState != 0)
            {
                resetInput(1);
                return;
            }
            if(gameSection == 1)
            {
                updateGameSection();
                return;
            }
            switch(gameState)
            {
            case 0:
                updateState0();
                break;

            case 5:
                {
                    // All of this runs again on every tick spent in state 5, including Promo.init
                    // and building the menu, until the splash time has passed.
                    initStartup();
                    Promo.init(GloftMPL2.midlet, GloftMPL2.display, 640, 480);
                    // Room for the fixed items plus one for the second promo item. With both promo
                    // items on and language 4, count runs 3, 4, 5, and the four closing items fill
                    // slots 5 to 8.
                    mainMenuItems = new int[8 + (Promo.isSecondItemEnabled() ? 1 : 0)];
                    mainMenuItems[0] = 37;
                    mainMenuItems[1] = 38;
                    mainMenuItems[2] = 39;
                    int count = 3;
                    if(Promo.isFirstItemEnabled())
                    {
                        mainMenuItems[3] = 15;
                        count++;
                    }
                    if(Promo.isSecondItemEnabled() && languageIndex == 4)
                    {
                        mainMenuItems[count] = 16;
                        count++;
                    }
                    mainMenuItems[count] = 40;
                    count++;
                    mainMenuItems[count] = 41;
                    count++;
                    mainMenuItems[count] = 42;
                    count++;
                    mainMenuItems[count] = 43;
                    hintFlags = loadTextBlock(4);
                    hintFlagsB = loadTextBlock(6);
                    splashCheckTime = System.currentTimeMillis();
                    // Stay on the splash screen for up to 3.2 seconds
                    if(splashCheckTime - loadStartTime <= 3200L && splashCheckTime - loadStartTime >= 0L)
                        break;
                    // The splash sprite is unloaded before leaving, because state 10 onward no
                    // longer draws it.
                    if(bgSprite != null)
                    {
                        bgSprite.unload();
                        bgSprite = null;
                    }
                    setGameState(10);
                    break;
                }

            case 10:
                {
                    // bgImage is dropped on the way to state 20; drawBackgroundImage would then
                    // draw nothing useful until it is set again.
                    setGameState(20);
                    bgImage = null;
                    break;
                }

            case 20:
                updateState20();
                break;

            case 30:
                updateState30();
                break;

            case 40:
                updateState40();
                break;

            case 50:
                updateState50();
                break;

            case 60:
                updateState60();
                break;

            case 70:
                updateState70();
                break;

            case 80:
                updateState80();
                break;

            case 90:
                updateState90();
                break;

            case 100:
                updateState100();
                break;

            case 110:
                updateState110();
                break;

            case 120:
                updateState120();
                break;

            case 130:
                // fadeFlag is raised before updateState130 runs, so that update sees it set on
                // every tick.
                fadeFlag = true;
                updateState130();
                break;

            case 140:
                updateState140();
                break;

            case 150:
                updateState150();
                break;

            case 160:
                updateState160();
                break;

            case 170:
                updateState170();
                break;

            case 180:
                updateState180();
                break;

            case 190:
                updateState190();
                break;

            case 200:
                updateState200();
                break;

            case 210:
                updateState210();
                break;

            case 220:
                updateState220();
                break;

            case 230:
                updateState230();
                break;

            case 240:
                updateState240();
                break;

            case 250:
                updateState250();
                break;

            case 260:
                updateState260();
                break;

            case 270:
                updateState270();
                break;

            case 290:
                {
                    updateState290();
                    break;
                }

            case 330:
                updateState330();
                break;

            case 370:
                updateState370();
                break;

            case 390:
                updateState390();
                break;

            case 410:
                updateState410();
                break;

            case 420:
                updateState420();
                break;

            case 430:
                updateState430();
                break;

            case 440:
                updateState440();
                break;

            case 1000:
                updateState1000();
                break;

            case 1150:
                updateState1150();
                break;

            case 1200:
                updateState1200();
                break;
            }
            // frameTick counts only ticks that reach the state switch; the early returns above
            // skip it.
            frameTick++;
            return;
        }
        catch(Exception exception)
        {
            System.out.println("in paint");
            exception.printStackTrace();
            return;
        }
    }

    /**
     * Resets the clip to the whole screen. paintFrame calls it before each panel, since earlier
     * drawing may leave a smaller clip.
     */
    private static void setFullClip(Graphics g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws bgImage at (80, 40) on the back buffer. An exception, such as the one MIDP's drawImage
     * throws for a null image, is printed and ignored.
     */
    static void drawBackgroundImage()
    {
        try
        {
            backGraphics.drawImage(bgImage, 80, 40, 0);
            return;
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append(" 2222222222 ").append(exception).toString());
            return;
        }
    }
}
