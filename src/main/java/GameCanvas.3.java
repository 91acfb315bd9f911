/*
 * GameCanvas turns touch input into simulated key strokes that depend on the current game state,
 * and it also keeps a table of animation layers decoded from a byte buffer. On each input pass,
 * drawScreen calls preparePointerInput, then tests the screen areas for gameState2 (or hands off
 * to handleStateTimed while loadingFlag is 1), and sends keyPressed/keyReleased pairs for hits
 * before finishPointerInput. On the animation side, buildAnimationFrames fills tileLayers from
 * spriteData, setCurrentFrameSet picks one layer as currentFrames, the element helpers edit slots
 * (fs = -1 meaning the current layer), and drawAnimations paints it. All of this state lives in
 * static fields shared by every method.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Almost all state is static, so drawScreen and the static animation helpers read and write the
 * same fields.
 */
public final class GameCanvas extends Canvas implements Runnable, GameListener {

    public static int keyState;
    static long[] ballBits = new long[21];
    static long[] keyReleaseTimes = new long[21];
    static int frameCounter2;
    static int frameTicks;
    static int cameraOffset2;
    static boolean isPaused = false;
    public static boolean paused = false;
    public static int clipColor = 0xffffff00;
    public static int menuIndex = 0;
    public static int animTick = 0;
    static long lastFrameTime = -1L;
    static int frameCount = 0;
    static boolean inQuestionMenu;
    /**
     * The element array currently drawn and edited through fs = -1; setCurrentFrameSet makes it
     * the same array object as one entry of tileLayers.
     */
    public static short[][] currentFrames;
    /**
     * One short[][] per library entry (69 in all). In each element, slot 0 is the type, slots 1
     * and 2 are x and y, and slot 3 onward holds the entry's 16-bit parameters.
     */
    static short[][][] tileLayers;
    static int currentFrameSet;
    static GameSprite background;
    static boolean gridActive;
    static boolean hasExtraOption;
    static boolean extraFlag;
    public static boolean blinkOn;
    static final int[] characterTypes;
    static int choiceStep;
    static int choiceAnswer;
    static int choiceTimer;
    static boolean isPowerCharging;
    static boolean cueInHand;
    static boolean isFoulShown;
    static int challengeStatus;
    /**
     * Chooses the touch layout in drawScreen and handleStateTimed, whose switch labels are its
     * values.
     */
    static int gameState2;
    /**
     * In most states, a nonzero value enables the handleMenuTouch list; in state 90, the values 20
     * and 30 choose between two touch layouts.
     */
    static int subState;
    static int gameLevel;
    /**
     * When 1, drawScreen sends all touch handling to handleStateTimed instead of running its own
     * switch.
     */
    static int loadingFlag;
    static int overlayState;
    static boolean statusFlag;
    /**
     * Advanced once per drawScreen pass that reaches the end of its switch.
     */
    static int frameTick;
    /**
     * Raw bytes decoded by buildAnimationFrames, at offsets given by getLibOffset and
     * getLibEntrySize.
     */
    static byte[] spriteData;
    static int screenWidth;
    static int screenHeight;
    static Graphics frontGraphics;

    // Maps touches on the current screen to key events.
    private void drawScreen() {

        try {
            // Must run before any isPointerInRect or isRectPressed test below; finishPointerInput
            // is its counterpart after the try block.
            preparePointerInput();

            // While loading, handleStateTimed does all the mapping. Because this return is inside
            // the try, frameTick is not advanced and finishPointerInput is not reached on this
            // path.
            if (loadingFlag == 1) {
                handleStateTimed();
                return;
            }

            // Each case tests rectangles given as x, y, width, height. A hit usually sends a press
            // followed at once by a release, so the game sees a full key stroke within one pass.
            // Code 53 is Canvas.KEY_NUM5, sent for centre or full-screen taps; -1/-2 and -3/-4
            // come in pairs from opposite buttons.
            switch (gameState2) {

                case 30:
                    if (subState != 0) {
                        handleMenuTouch(224, 199, 200, 50, 28);
                    }
                    break;
                case 40:
                    // No break follows, so a state-40 pass also runs the state-50 checks; this
                    // press has no matching release.
                    if (isPointerInRect(0, 0, screenWidth, screenHeight, false)) {
                        keyPressed(53);
                    }

                case 50:
                    if (subState != 0) {
                        handleMenuTouch(400, 135, 200, 50, 30);
                    }

                    // The buttons above (y 60) and below (y 372) the list at y 135 send -1 and -2.
                    if (isRectPressed(400, 60, 200, 50, true)) {
                        keyPressed(-1);
                        keyReleased(-1);
                    }

                    if (isRectPressed(400, 372, 200, 50, true)) {
                        keyPressed(-2);
                        keyReleased(-2);
                    }

                    break;
                case 60:

                    // Two buttons, indices 0 and 1, side by side on one row at x 74 and 363.
                    handleButtonTouch(74, 244, 200, 50, 0);
                    handleButtonTouch(363, 244, 200, 50, 1);

                    break;

                case 70:

                    if (subState != 0) {
                        // Button 0 is live only once subState is nonzero. The others sit in two
                        // columns (x 70 and 480) on rows y 110, 190 and 270.
                        handleButtonTouch(70, 110, 200, 50, 0);
                    }

                    handleButtonTouch(480, 110, 200, 50, 1);

                    handleButtonTouch(70, 190, 200, 50, 2);

                    handleButtonTouch(480, 190, 200, 50, 3);

                    // With hasExtraOption set, the third row holds only button 5 on the left;
                    // otherwise it holds buttons 4 and 5 side by side.
                    if (hasExtraOption) {
                        handleButtonTouch(70, 270, 200, 50, 5);

                    } else {
                        handleButtonTouch(70, 270, 200, 50, 4);

                        handleButtonTouch(480, 270, 200, 50, 5);

                    }
                    // Returning here while an overlay is up skips both frameTick++ and
                    // finishPointerInput.
                    if (overlayState != 0) {
                        return;
                    }
                    break;
                case 80:
                    if (subState != 0) {
                        handleMenuTouch(219, 148, 200, 50, 20);
                    }
                    break;
                case 90:
                    // subState 20 and 30 use the same pattern moved about 290 pixels right: two
                    // 158-wide vertical strips sending -3 and -4, plus a confirm box.
                    if (subState == 20) {
                        if (isPointerInRect(30, 0, 158, 440, false)) {
                            keyPressed(-3);
                            keyReleased(-3);
                        }
                        if (isPointerInRect(192, 0, 158, 440, false)) {
                            keyPressed(-4);
                            keyReleased(-4);
                        }
                        // The confirm box overlaps the strips, so one tap can send a direction and
                        // 53. A tap at (200, 220) lies in the strip from x 192 and in the box from
                        // x 165 to 260, giving -4 then 53.
                        if (isPointerInRect(165, 190, 95, 68, false) || isPointerInRect(0, 280, 80, 50, false)) {
                            keyPressed(53);
                            keyReleased(53);
                        }
                    }
                    if (subState == 30) {
                        if (isPointerInRect(322, 0, 158, 440, false)) {
                            keyPressed(-3);
                            keyReleased(-3);
                        }
                        if (isPointerInRect(482, 0, 158, 440, false)) {
                            keyPressed(-4);
                            keyReleased(-4);
                        }
                        if (isPointerInRect(394, 190, 95, 69, false)) {
                            keyPressed(53);
                            keyReleased(53);
                        }
                    }
                    break;
                case 110:
                    // Three 213-pixel columns across the top 300 rows: left sends -3, right sends
                    // -4, and middle sends 53.
                    if (isPointerInRect(0, 0, 213, 300, false)) {
                        keyPressed(-3);
                        keyReleased(-3);
                    }
                    if (isPointerInRect(426, 0, 213, 300, false)) {
                        keyPressed(-4);
                        keyReleased(-4);
                    }

                    if (isPointerInRect(213, 0, 213, 300, false)) {
                        keyPressed(53);
                        keyReleased(53);
                    }
                    break;
                case 120:

                    System.out.println("......................................state help");
                    handleMenuTouch(221, 141, 200, 50, 15);
                    if (overlayState != 0) {
                        return;
                    }
                    break;
                case 130:

                    // Indices 0 to 3 sit in two columns at x 70 and 380, and index 4 sits alone at
                    // x 215 on row y 270.
                    handleButtonTouch(70, 110, 200, 50, 0);
                    handleButtonTouch(380, 110, 200, 50, 1);
                    handleButtonTouch(70, 190, 200, 50, 2);
                    handleButtonTouch(380, 190, 200, 50, 3);
                    handleButtonTouch(215, 270, 200, 50, 4);
                    break;
                case 140:
                    if (subState != 0) {
                        handleMenuTouch(211, 98, 200, 50, 27);
                    }
                    break;
                case 150:
                    // Left and right boxes at x 179 and 377 sit on either side of a narrower
                    // confirm box at x 284.
                    if (isPointerInRect(179, 193, 95, 104, false)) {
                        keyPressed(-3);
                        keyReleased(-3);
                    }
                    if (isPointerInRect(377, 193, 95, 104, false)) {
                        keyPressed(-4);
                        keyReleased(-4);
                    }
                    if (isPointerInRect(284, 202, 91, 65, false)) {
                        keyPressed(53);
                        keyReleased(53);
                    }
                    break;
                case 160:
                    // The bottom 45 pixels are left out, so a tap there sends nothing.
                    if (isPointerInRect(0, 0, screenWidth, screenHeight - 45, false)) {
                        keyPressed(53);
                        keyReleased(53);
                    }

                    break;
                case 170:
                    if (subState != 0) {
                        handleMenuTouch(222, 90, 200, 50, 8);
                    }
                    if (isPointerInRect(222, 40, 200, 50, false)) {
                        keyPressed(-1);
                        keyReleased(-1);
                    }
                    if (isPointerInRect(222, 273, 200, 50, false)) {
                        keyPressed(-2);
                        keyReleased(-2);
                    }
                    break;
                case 180:
                    if (subState != 0) {
                        handleMenuTouch(225, 87, 200, 50, 2);
                    }

                    if (isPointerInRect(225, 37, 200, 50, false)) {
                        keyPressed(-1);
                        keyReleased(-1);
                    }
                    if (isPointerInRect(225, 250, 200, 50, false)) {
                        keyPressed(-2);
                        keyReleased(-2);
                    }
                    break;
                case 190:
                    // Side zones send -3 and -4, and the taller middle zone sends 53; all three
                    // pass true as the last argument.
                    if (isPointerInRect(135, 97, 87, 162, true)) {
                        keyPressed(-3);
                        keyReleased(-3);
                    }
                    if (isPointerInRect(261, 83, 93, 217, true)) {
                        keyPressed(53);
                        keyReleased(53);
                    }
                    if (isPointerInRect(417, 97, 87, 162, true)) {
                        keyPressed(-4);
                        keyReleased(-4);
                    }
                    break;
                case 200:
                case 390:
                    // Uses a fixed 640 by 480 area rather than screenWidth and screenHeight.
                    if (isPointerInRect(0, 0, 640, 480, false)) {
                        keyPressed(53);
                        keyReleased(53);
                    }
                    break;
                case 210:
                    if (isPointerInRect(0, 0, screenWidth, screenHeight, false)) {
                        keyPressed(53);
                    }
                    break;
                case 220:
                    if (isPointerInRect(31, 78, 202, 229, false)) {
                        keyPressed(-3);
                        keyReleased(-3);
                    }
                    if (isPointerInRect(400, 78, 202, 229, false)) {
                        keyPressed(-4);
                        keyReleased(-4);
                    }
                    if (isPointerInRect(225, 66, 148, 229, false)) {
                        keyPressed(53);
                        keyReleased(53);
                    }
                    break;
                case 230: {
                    // Each hit breaks out of the case, so at most one key is sent per pass; the
                    // side boxes A and C are tested before the middle box B.
                    int[] boxA = {20, 58, 110, 170};
                    int[] boxB = {132, 58, 110, 170};
                    int[] boxC = {270, 58, 110, 170};
                    if (isPointerInRect(boxA[0], boxA[1], boxA[2], boxA[3], false)) {
                        keyPressed(-3);
                        keyReleased(-3);
                        break;
                    }
                    if (isPointerInRect(boxC[0], boxC[1], boxC[2], boxC[3], false)) {
                        keyPressed(-4);
                        keyReleased(-4);
                        break;
                    }
                    if (isPointerInRect(boxB[0], boxB[1], boxB[2], boxB[3], false)) {
                        keyPressed(53);
                        keyReleased(53);
                    }
                    break;
                }

                case 240:
                    // The upper band (y 0 to 238) sends -1 and the band from y 238 sends -2. The
                    // lower band is only 595 wide, leaving the right 45 pixels out.
                    if (isPointerInRect(0, 0, 640, 238, false)) {
                        keyPressed(-1);
                        keyReleased(-1);
                    }
                    if (isPointerInRect(0, 238, 595, 240, false)) {
                        keyPressed(-2);
                        keyReleased(-2);
                    }

                    break;
                case 250:
                    if (subState != 0) {
                        handleMenuTouch(222, 80, 200, 50, 1);
                    }
                    if (isPointerInRect(222, 30, 200, 50, false)) {
                        keyPressed(-1);
                        keyReleased(-1);
                    }
                    if (isPointerInRect(222, 240, 200, 50, false)) {
                        keyPressed(-2);
                        keyReleased(-2);
                    }
                    break;
                case 260:
                    if (subState != 0) {
                        handleMenuTouch(223, 84, 200, 50, 7);
                    }
                    if (isPointerInRect(223, 34, 200, 50, false)) {
                        keyPressed(-1);
                        keyReleased(-1);
                    }
                    if (isPointerInRect(223, 260, 200, 50, false)) {
                        keyPressed(-2);
                        keyReleased(-2);
                    }
                    break;
                case 270:
                    // A cross of 80 by 80 pads: left (x 186) sends -3, right (x 365) sends -4,
                    // upper (y 162) sends -1, lower (y 314) sends -2, with a confirm pad near the
                    // centre.
                    if (isPointerInRect(186, 248, 80, 80, false)) {
                        keyPressed(-3);
                        keyReleased(-3);
                    }
                    if (isPointerInRect(365, 248, 80, 80, false)) {
                        keyPressed(-4);
                        keyReleased(-4);
                    }
                    if (isPointerInRect(275, 162, 80, 80, false)) {
                        keyPressed(-1);
                        keyReleased(-1);
                    }
                    if (isPointerInRect(275, 314, 80, 80, false)) {
                        keyPressed(-2);
                        keyReleased(-2);
                    }
                    if (isPointerInRect(280, 240, 80, 52, false)) {
                        keyPressed(53);
                        keyReleased(53);
                    }
                    // extraFlag adds a second confirm box, and blinkOn turns everything above y
                    // 435 into a confirm area.
                    if (extraFlag && isPointerInRect(230, 230, 80, 52, false)) {
                        keyPressed(53);
                        keyReleased(53);
                    }
                    if (blinkOn && isPointerInRect(0, 0, 640, 435, false)) {
                        keyPressed(53);
                        keyReleased(53);
                    }
                    break;
                case 290:
                    // Same split as state 240 but with a 4-pixel gap: the lower band starts at y
                    // 242, and true is passed as the last argument.
                    if (isPointerInRect(0, 0, 640, 238, true)) {
                        keyPressed(-1);
                        keyReleased(-1);
                    }
                    if (isPointerInRect(0, 242, 595, 240, true)) {
                        keyPressed(-2);
                        keyReleased(-2);
                    }
                    break;
                // No break, so execution continues into case 330. A tap lying in both areas sends
                // 53 twice.
                case 505:
                    if (isPointerInRect(0, 0, 640, 435, false)) {
                        keyPressed(53);
                        keyReleased(53);
                    }
                case 330:
                    if (isPointerInRect(0, 0, screenWidth, screenHeight - 45, false)) {
                        keyPressed(53);
                        keyReleased(53);
                    }
                    break;
                case 410:
                    if (subState != 0) {
                        handleMenuTouch(208, 134, 240, 50, 3);
                    }
                    break;
                case 420:
                    if (subState != 0) {
                        handleMenuTouch(200, 127, 230, 50, 10);
                    }
                    break;
                case 430:
                    if (isPointerInRect(0, 0, 640, 435, false)) {
                        keyPressed(53);
                        keyReleased(53);
                    }
                    break;
                case 440:
                    if (isPointerInRect(0, 0, 640, 440, false)) {
                        keyPressed(53);
                        keyReleased(53);
                    }
                    break;
                // These two states use mapKeyFlags instead of touch rectangles.
                case 1000:
                case 1150:
                    mapKeyFlags();
                    break;
                case 1200:
                    System.out.println("TS: k_stateSelectLanguage");
                    if (subState != 0) {
                        handleMenuTouch(222, 122, 200, 50, 16);
                    }
                    // Same layout as state 300 in handleStateTimed.
                    if (isRectPressed(222, 72, 200, 50, true)) {
                        keyPressed(-1);
                        keyReleased(-1);
                    }
                    if (isRectPressed(222, 313, 200, 50, true)) {
                        keyPressed(-2);
                        keyReleased(-2);
                    }
                    break;
                default:
                    break;
            }

            frameTick++;
        } catch (Exception ex) {
            // Exceptions are printed and swallowed so input handling continues; finishPointerInput
            // below still runs, but frameTick++ is skipped.
            System.out.println("in paint");
            ex.printStackTrace();
        }
        finishPointerInput();

    }

    /**
     * Touch mapping used while loadingFlag is 1. States that break out of the switch reach the
     * trailing 640 by 440 area test, which sends 53; states that return skip it.
     */
    private void handleStateTimed() {
        // From state 500 up, any tap sends a 53 press (no release) while a challenge status, cue
        // in hand or foul display is active. This check runs even when animTick is past 340.
        if ((challengeStatus > 0 || cueInHand || isFoulShown) && (gameState2 >= 500)) {
            if (isPointerInRect(0, 0, screenWidth, screenHeight, false)) {
                keyPressed(53);
            }
        }

        // Once animTick passes 340, no state-specific area is tested.
        if (animTick > 340) {
            return;
        }
        switch (gameState2) {
            case 60:
                // Same buttons as state 60 in drawScreen, except that button 0 here also waits for
                // a nonzero subState.
                if (subState != 0) {
                    handleButtonTouch(74, 244, 200, 50, 0);
                }
                handleButtonTouch(363, 244, 200, 50, 1);
                return;

            case 230: {
                // A hit on either 60-pixel box sends -3 or -4 and breaks to the trailing confirm
                // test. A tap at (100, 120) inside box A therefore sends -3 and then 53.
                int[] boxA = {85, 100, 60, 60};
                int[] boxB = {246, 108, 60, 60};
                if (isPointerInRect(boxA[0], boxA[1], boxA[2], boxA[3], false)) {
                    System.out.println("bbbbbbbbbbbbbbbbbbbbbbb");
                    keyPressed(-3);
                    keyReleased(-3);
                    break;
                }
                if (isPointerInRect(boxB[0], boxB[1], boxB[2], boxB[3], false)) {
                    System.out.println("ccccccccccccccccccccccccccccccccccccccc");
                    keyPressed(-4);
                    keyReleased(-4);
                    break;
                }
                if (isPointerInRect(boxB[0], boxB[1], boxB[2], boxB[3], false)) {
                    return;
                }
                break;
            }
            // These states rely only on the trailing area test after the switch.
            case 280:
            case 340:
            case 350:
            case 440:
            case 460:
                break;
            case 300:
                if (subState != 0) {
                    handleMenuTouch(222, 122, 200, 50, 16);
                }
                if (isRectPressed(222, 72, 200, 50, true)) {
                    keyPressed(-1);
                    keyReleased(-1);
                }
                if (isRectPressed(222, 313, 200, 50, true)) {
                    keyPressed(-2);
                    keyReleased(-2);
                }
                return;
            case 320:
                if (subState != 0) {
                    handleMenuTouch(221, 155, 200, 50, 13);
                }
                return;
            case 360:
                if (subState != 0) {
                    handleMenuTouch(209, 77, 200, 50, 1);
                }
                if (isPointerInRect(209, 29, 200, 50, false)) {
                    keyPressed(-1);
                    keyReleased(-1);
                }
                if (isPointerInRect(209, 283, 200, 50, false)) {
                    keyPressed(-2);
                    keyReleased(-2);
                }
                return;
            case 400:
                if (isPointerInRect(0, 0, 640, 480, false)) {
                    // Any tap on the full 640 by 480 area sends code 4 as a press and release.
                    keyPressed(4);
                    keyReleased(4);
                }
                return;
            case 510:
            case 520:
                return;
            case 620:
                // Two small buttons send 42 (Canvas.KEY_STAR) and 6. The box at x 105 lies inside
                // the wider box from x 10, so a tap there both calls moveCueAim and clears
                // isPowerCharging.
                if (isPointerInRect(365, 390, 70, 70, false)) {
                    keyPressed(42);
                    keyReleased(42);
                }
                if (isPointerInRect(557, 32, 50, 50, false)) {
                    keyPressed(6);
                    keyReleased(6);
                }
                if (isPointerInRect(105, 410, 71, 52, false)) {
                    moveCueAim(menuIndex, animTick);
                }
                if (isPointerInRect(10, 410, 198, 63, false)) {
                    isPowerCharging = false;
                }
                return;
            case 690:
                return;
            case 700:
                if (isPointerInRect(66, 46, 125, 114, false)) {
                    keyPressed(-3);
                    keyReleased(-3);
                }
                if (isPointerInRect(296, 46, 200, 114, false)) {
                    keyPressed(-4);
                    keyReleased(-4);
                }
                if (isPointerInRect(210, 78, 69, 52, false)) {
                    keyPressed(53);
                    keyReleased(53);
                }
                return;
            case 710: {

                // -1 means no hit. The two boxes span x 234 to 317 and x 334 to 417, so at most
                // one of them sets pick.
                int pick = -1;

                if (isPointerInRect(234, 120, 83, 80, false)) {
                    pick = 34;
                }
                if (isPointerInRect(334, 120, 83, 80, false)) {
                    pick = 33;
                }

                // pick 34 maps to choiceAnswer 0 and pick 33 to 1; the choice then starts at step
                // 1 with its timer at zero.
                if (pick == 34 || pick == 33) {
                    if (pick == 34) {
                        choiceAnswer = 0;
                    } else {
                        choiceAnswer = 1;
                    }
                    choiceStep = 1;
                    choiceTimer = 0;

                    // Frame set 13 becomes current before element 7 gets a random animation id.
                    // selectFrameSet(13) then sets slot 4 back to 0 for its running animations
                    // before the buttons and state are refreshed.
                    setCurrentFrameSet(13);
                    setFrameAnimId(7, (short) FixedMath.random(0, characterTypes.length));

                    selectFrameSet(13);
                    updateChoiceButtons();
                    initState(5);
                }
            }
            return;
            case 720:
                if (subState != 0) {
                    handleMenuTouch(203, 90, 230, 50, 3);
                }
                return;

            default:
                return;
        }
        // states that leave the switch accept a tap on the upper screen as confirm
        if (isPointerInRect(0, 0, 640, 440, false)) {
            keyPressed(53);
            keyReleased(53);
        }
    }

    /**
     * Decodes spriteData into tileLayers for entries 0 to 68, reading each entry twice. The first
     * pass counts records so the element array can be sized, and the second pass fills it.
     */
    private static void buildAnimationFrames() {
        tileLayers = new short[69][][];

        for (int fs = 0; fs < tileLayers.length; fs++) {
            byte[] data = spriteData;
            // An entry of size 0 leaves stopPtr equal to dataPtr and yields an empty element
            // array.
            int entrySize = getLibEntrySize(fs);
            int dataPtr = getLibOffset(fs);
            int stopPtr = dataPtr + entrySize;
            int nofElem = 0;

            tileLayers[fs] = null;

            // first pass: count the elements of this layer
            while (dataPtr < stopPtr) {
                // A record takes 8 + 2n bytes: 7 header bytes, a count byte n, then n 16-bit
                // parameters. With n = 3 the pointer moves 7, then 6, then 1, which is 14 bytes in
                // total.
                nofElem++;
                dataPtr += 7;                    // skip 7 bytes...
                dataPtr += 2 * (data[dataPtr] & 0xff);       // add 2 bytes per parameter
                dataPtr++;                        // skip 1 byte...
            }

            tileLayers[fs] = new short[nofElem][];   // create array for anim data
            dataPtr = getLibOffset(fs);      // restart at the start of the entry
            nofElem = 0;

            while (dataPtr < stopPtr) {
                // Each element holds the type, x, y, the n parameters and two trailing slots left
                // at 0, so its length is n + 5. Byte 7 here is the same count byte the first pass
                // used.
                tileLayers[fs][nofElem] = new short[3 + (data[dataPtr + 7] & 0xff) + 1 + 1];

                tileLayers[fs][nofElem][0] = (short) (data[dataPtr++] & 0xff);           // frame type
                // Bytes 1 and 2 of the record are not stored.
                dataPtr += 2;                         // skip 2 bytes...
                // Java evaluates the left operand first, so the first byte is the low half: bytes
                // 0x34, 0x12 give 0x1234. The cast to short makes values from 0x8000 up negative,
                // so 0xFE, 0xFF gives -2.
                tileLayers[fs][nofElem][1] = (short) ((data[dataPtr++] & 0xff) | ((data[dataPtr++] & 0xff) << 8));   // frame x pos
                tileLayers[fs][nofElem][2] = (short) ((data[dataPtr++] & 0xff) | ((data[dataPtr++] & 0xff) << 8));     // frame y pos

                // Parameters are stored from slot 3 onward.
                int nofParams = data[dataPtr++];

                for (int pNo = 0; pNo < nofParams; pNo++) {
                    tileLayers[fs][nofElem][3 + pNo] = (short) ((data[dataPtr++] & 0xff) | ((data[dataPtr++] & 0xff) << 8));
                    // For type 0 elements, once slot 5 has been read, slot 4 (the frame index set
                    // by setFrameIndex) and slot 5 (the animation id) are checked together.
                    if (tileLayers[fs][nofElem][0] == 0 && (3 + pNo) == 5) {
                        // A frame index of -2 or -3 alongside an id of 0 or more becomes flag
                        // 0x200 or 0x400 on slot 5. For example, slot 4 = -2 and slot 5 = 3 leave
                        // slot 5 = 0x203, and slot 4 stays -2.
                        if (tileLayers[fs][nofElem][5] >= 0 && tileLayers[fs][nofElem][4] < 0) {
                            if (tileLayers[fs][nofElem][4] == -2) {
                                tileLayers[fs][nofElem][5] |= 0x200;
                            } else if (tileLayers[fs][nofElem][4] == -3) {
                                tileLayers[fs][nofElem][5] |= 0x400;
                            }
                        } else if (tileLayers[fs][nofElem][5] >= 0 && tileLayers[fs][nofElem][4] >= 0) {
                            // When both values are 0 or more, the case is only reported; the
                            // element is kept as decoded.
                            System.out.println("WARNING: animation and frame parameters are greater than 0"
                                    + " layer:" + fs + " noElement:" + nofElem + " frameId:" + tileLayers[fs][nofElem][4] + " animId:" + tileLayers[fs][nofElem][5]);
                        }
                    }
                }

                nofElem++;
            }
        }
    }

    private static void resetFrames() {
        // Draws the current set with a1 false, so type 4 background elements are skipped.
        drawAll(false);
    }

    private static void drawAll(boolean a1) {
        // Every element is drawn with the fixed offset tX = 200, tY = 0.
        drawAnimations(200, 0, a1);
    }

    /**
     * Draws currentFrames in array order. Each type checks its own visibility slot: slot 6 for
     * type 0 and slot 9 for type 3; other types are not drawn here.
     */
    private static void drawAnimations(int tX, int tY, boolean a1) {
        short[] e;

        for (int el = 0; el < currentFrames.length; el++) {
            switch (currentFrames[el][0]) {
                case 0: // frame
                    if (currentFrames[el][6] != 0) {
                        drawFrame(el, tX, tY, a1);
                    }
                    break;
                case 3: // transformed frame
                    if (currentFrames[el][9] != 0) {
                        transformFrame(el, tX, tY, a1);
                    }
                    break;
                case 4: // background
                    // Backgrounds are drawn only when a1 is true and no question menu is open.
                    if (!inQuestionMenu && a1) {
                        e = currentFrames[el];
                        // With slot 6 at 0, the scene is painted except in state 80 with a level
                        // other than 110 or 170, and in state 60 with level 50 or 70. State 80
                        // with level 110 paints the scene; state 60 with level 50 uses the
                        // background sprite instead.
                        if (e[6] == 0 && ((gameState2 != 80 || gameLevel == 110 || gameLevel == 170) && (gameState2 != 60 || gameLevel != 50) && (gameState2 != 60 || gameLevel != 70))) {
                            // currentFrames is saved and restored around paintScene so this loop
                            // and its index stay on the same array, whatever paintScene leaves in
                            // it.
                            short[][] oldCf = currentFrames;
                            paintScene(e[1], false, (e[4] == 1) ? true : false, e[5]);
                            currentFrames = oldCf;
                        } else {
                            background.paint(frontGraphics, 0, 0, 0, 0);
                            // Slot 5 above 0 adds a full-width, 480-high rectangle whose colour
                            // argument carries slot 5 in the top byte and zeros below it: 128
                            // gives 0x80000000.
                            if (e[5] > 0) {
                                GameSprite.fillAlphaRect(frontGraphics, 0, 0, screenWidth, 480, e[5] << 24);
                            }
                        }
                    }
                    break;
            }
        }
    }

    private static void updateCurrentFrames() {
        updateFrames(currentFrames);
    }

    /**
     * The a1 argument is ignored; this only restarts the current set's running animations.
     */
    private static void updateAll(boolean a1) {
        resetFrameTimers(currentFrames);
    }

    /**
     * Restarts the running animations of set fs without making it the current set.
     */
    private static void selectFrameSet(int fs) {
        updateFrames(tileLayers[fs]);
    }

    private static void updateFrames(short[][] frames) {
        resetFrameTimers(frames);
    }

    /**
     * Resets the frame index (slot 4) to 0 on every type 0 element whose slot 5 is 0 or more.
     * Elements stopped by setFrameIndex hold -1 there and keep their frame. Ids carrying 0x200 or
     * 0x400 are still positive, so they are restarted too.
     */
    private static void resetFrameTimers(short[][] frames) {
        short type;
        short[] e;

        for (int i = 0; i < frames.length; i++) {
            e = frames[i];
            type = e[0];
            if (type == 0 && e[5] >= 0) {
                e[4] = 0;                // restart running animations
            }
        }
    }

    /**
     * Makes tileLayers[frameSet] current by reference, so edits made with fs = -1 land in that
     * stored set and are still there after switching away and back.
     */
    private static void setCurrentFrameSet(int frameSet) {
        currentFrames = tileLayers[frameSet];
        currentFrameSet = frameSet;
    }

    private static int getFrameX(int el) {
        return currentFrames[el][1];
    }

    private static int getElementX(int fs, int el) {
        return tileLayers[fs][el][1];
    }

    private static int getFrameY(int el) {
        return currentFrames[el][2];
    }

    private static int getElementY(int fs, int el) {
        return tileLayers[fs][el][2];
    }

    /**
     * fs = -1 addresses currentFrames and any other value addresses tileLayers[fs], the same
     * convention as the other element helpers. Unlike most of them, this works on every element
     * type.
     */
    private static void setElementX(int fs, int el, short x) {
        if (fs == -1) {
            currentFrames[el][1] = x;
        } else {
            tileLayers[fs][el][1] = x;
        }
    }

    private static void setFrameVisible(int el, boolean visible) {
        setElementVisible(-1, el, visible);
    }

    /**
     * Only type 0 elements have the visibility slot 6; calls for other types do nothing.
     */
    private static void setElementVisible(int fs, int el, boolean visible) {
        if (fs == -1) {
            if (currentFrames[el][0] == 0) {
                currentFrames[el][6] = (short) (visible ? 1 : 0);
            }
        } else {
            if (tileLayers[fs][el][0] == 0) {
                tileLayers[fs][el][6] = (short) (visible ? 1 : 0);
            }
        }
    }

    /**
     * Returns slot 6 without checking the type; for type 0 elements, 1 means visible.
     */
    private static short isFrameVisible(int el) {
        return currentFrames[el][6];
    }

    /**
     * Returns slot 5 with a 0x200 or 0x400 flag removed (0x203 gives 3), or -1 for elements that
     * are not type 0. A stopped animation also reads as -1.
     */
    private static int getElementAnimId(int fs, int el) {
        if (tileLayers[fs][el][0] == 0) {
            if ((tileLayers[fs][el][5] & 0x200) != 0) {
                return tileLayers[fs][el][5] & (~0x200);
            } else if ((tileLayers[fs][el][5] & 0x400) != 0) {
                return tileLayers[fs][el][5] & (~0x400);
            }
            return tileLayers[fs][el][5];
        }

        return -1;
    }

    /**
     * Fixes the frame and stores -1 as the animation id. This also drops any 0x200/0x400 flag and
     * makes resetFrameTimers leave the frame alone.
     */
    private static void setFrameIndex(int el, int frame) {
        if (currentFrames[el][0] == 0) {
            currentFrames[el][4] = (short) frame;
            currentFrames[el][5] = (short) -1;        // stop anim
        }
    }

    /**
     * Same as setFrameIndex, but for any set; fs = -1 means the current one.
     */
    private static void setElementFrameIndex(int fs, int el, int frame) {
        if (fs == -1) {
            if (currentFrames[el][0] == 0) {
                currentFrames[el][4] = (short) frame;
                currentFrames[el][5] = (short) -1;        // stop anim
            }
        } else if (tileLayers[fs][el][0] == 0) {
            tileLayers[fs][el][4] = (short) frame;
            tileLayers[fs][el][5] = (short) -1;      // stop anim
        }
    }

    private static void setFrameAnimId(int el, int animId) {
        setElementAnimId(-1, el, animId);
    }

    /**
     * Replaces the animation id while keeping a 0x200 or 0x400 flag, so slot 5 = 0x203 with animId
     * 7 gives 0x207. Elements that are not type 0 are left unchanged.
     */
    private static void setElementAnimId(int fs, int el, int animId) {
        if (fs == -1) {
            if (currentFrames[el][0] == 0) {
                if ((currentFrames[el][5] & 0x200) != 0) {        // keep the flag bit
                    currentFrames[el][5] = (short) animId;
                    currentFrames[el][5] |= 0x200;
                    return;
                } else if ((currentFrames[el][5] & 0x400) != 0) {
                    currentFrames[el][5] = (short) animId;
                    currentFrames[el][5] |= 0x400;
                    return;
                }
                currentFrames[el][5] = (short) animId;

            }
        } else if (tileLayers[fs][el][0] == 0) {
            if ((tileLayers[fs][el][5] & 0x200) != 0) {        // keep the flag bit
                tileLayers[fs][el][5] = (short) animId;
                tileLayers[fs][el][5] |= 0x200;
                return;
            } else if ((tileLayers[fs][el][5] & 0x400) != 0) {
                tileLayers[fs][el][5] = (short) animId;
                tileLayers[fs][el][5] |= 0x400;
                return;
            }
            tileLayers[fs][el][5] = (short) animId;

        }
    }

    /**
     * Type 1 keeps its duration in slot 9 and type 0 in slot 13. A type 0 element therefore needs
     * at least 9 parameters (length 14), or the write throws ArrayIndexOutOfBoundsException; other
     * types are ignored.
     */
    private static void setFrameDuration(int el, int duration) {
        if (currentFrames[el][0] == 1) {
            currentFrames[el][9] = (short) duration;
        } else if (currentFrames[el][0] == 0) {
            currentFrames[el][13] = (short) duration;
        }
    }

    /**
     * Writes slot 3 for type 0 elements only, while getElementWidth reads the same slot for every
     * type.
     */
    private static void setElementWidth(int fs, int el, int w) {
        if (fs == -1) {
            if (currentFrames[el][0] == 0) {
                currentFrames[el][3] = (short) w;
            }
        } else if (tileLayers[fs][el][0] == 0) {
            tileLayers[fs][el][3] = (short) w;
        }
    }

    private static void setElementY(int fs, int el, short y) {
        if (fs == -1) {
            currentFrames[el][2] = y;
        } else {
            tileLayers[fs][el][2] = y;
        }
    }

    private static int getFrameWidth(int el) {
        return getElementWidth(-1, el);
    }

    private static int getElementWidth(int fs, int el) {
        if (fs == -1) {
            return currentFrames[el][3];
        }
        return tileLayers[fs][el][3];
    }

    private static int getFrameHeight(int el) {
        return getElementHeight(-1, el);
    }

    /**
     * Reads slot 4, which for type 0 elements is the same slot that setFrameIndex and
     * resetFrameTimers write.
     */
    private static int getElementHeight(int fs, int el) {
        if (fs == -1) {
            return currentFrames[el][4];
        }
        return tileLayers[fs][el][4];
    }
}
