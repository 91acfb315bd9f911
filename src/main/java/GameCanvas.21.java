/*
 * Runs a full-screen MIDP canvas game: run() loops on its own thread, polling input, advancing
 * game state and repainting until gamestateVar2 becomes -1, then releases resources and destroys
 * the midlet. All state is static, so the loop, the paint callback and the show/hide callbacks
 * share one set of fields, and paused and surfaceLock coordinate them. Achievement unlocks set
 * bits in a mask that drives slide-in popups in layer group 46 and set-completion notices in group
 * 47. Resources come from a packed library file read whole into memory, and settings and profile
 * persist as fixed 100-byte records in a record store.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, GameListener
{
    // Digital buttons state
    public static int       b_keyState;
    public static int       b_keyState2;
    static long[]           b_timeButtonsReleased = new long[21];
    // System
    static int cordinadax;
    public static int keypress = -256;
    public static int keypress2 = 0;
    public static int pointer;
    static boolean b_flush = false;
    static long             lastTimeInc          = -1L;
    static int              frames               = 0;
    static boolean cursorVisible = false;
    public static short[][]        tileLayer; // [layer][row]
    static short[][][]      layerTables;
    static int              currentLayerGroup;
    static int              menuOption;
    static int              currentSelection;
    static boolean          rotar;
    static int              turnCounter;
    static int              shotCounter;
    static int              ballCount;
    static boolean          bonusActive;
    static final int[]      itemPrices;
    static boolean          initLoading;
    static int[]            completionPercent;
    static int              cueIndex;
    static final int[]      tableColors;
    static int              playerTurn;
    static boolean          foulCommitted;
    static boolean          ballPocketed;
    static int              challengeLevel;
    static Sprite           backgroundSprite;
    static Sprite           tableSprite;
    static Sprite           ballSprite;
    static Sprite           cueSprite;
    static Sprite           interfaceSprite;
    static AnimationPlayer  effectAnim;
    static Sprite           iconSprite;
    static AnimationPlayer  hudAnim;
    static boolean          showHints;
    static boolean          showGuide;
    static boolean          showAim;
    static boolean          showSpin;
    static boolean          showPower;
    static boolean          showScores;
    static boolean          showTimer;
    static boolean          showFps;
    static boolean          showMessages;
    static boolean          showIntro;
    static long             lastShotTime;
    static boolean          shotInProgress;
    static int              aimX;
    static int              aimY;
    static int[]            pocketCounts;
    static int              spinX;
    static int              spinY;
    static int              powerLevel;
    static int              powerDelta;
    static boolean          powerCharging;
    static int              challengeScore;
    static boolean          challengeActive;
    static boolean          challengeFailed;
    static boolean          challengeFirstShot;
    static boolean          challengeCompleted;
    static int              challengeRound;
    static int              savedx;
    static int              savedy;
    public static short[][] auxTileLayer;
    static int              pendingFrames;
    static long             lastTime2;
    public static int       gamestateVar2;
    static int              gameSubState;
    static int              tstartsound;
    static int              challengeShots;
    static int              challengeFlags;
    static boolean          challengeLost;
    static boolean          hintsEnabled;
    static boolean          inputBlocked;
    static int              challengeTimer;
    static boolean          challengeBonus;
    // Achievement popups: remaining frames and achievement shown in each slot
    static int[]            achievementTimers;
    static int[]            achievementIds;
    static int              achievementHiddenY;
    static int              achievementShownY;
    static int              achievementY;
    static int              notifiedCompletion;
    static int              genericCounter;
    static long             currentTime;
    static int              gamedelay;
    static int              gamestateVarFrame;
    static int              frameTime;
    static long             clearingScreenColor;
    static long             lastUpdate;
    static boolean          holacolor;
    public static boolean   betpaneloleado;
    public static boolean   s_GoToLandscapemode;
    static int              deviceMode;
    static int              tickSoundIndex;
    static int              dialogOpened;
    static int              s_sreenwidth;
    static int              s_screenheight;
    static boolean          paused;
    static boolean          surfaceLock;
    static Graphics         backgraphics;
    static Sprite[]         fontArray;
    static boolean          hardFlag;
    static boolean          easyFlag;
    static boolean          gameMode;
    static boolean          autoSave;
    static int              challengeType;
    static int              playMode;
    static boolean          profileExists;
    static int              selectedCharacter;
    static boolean[]        characterUnlockedArray;
    static boolean[]        problem;
    static int              loadedCount;
    static int[][]          modePlayedArray;
    static int              bestBreakRun;
    static int              money;
    static int              unlockedAchievements;
    static int              pendingAchievements;
    static int[]            completionQueue;
    static int              stickItemSelected;
    static boolean          weaponUnlocked;
    static int              statShotsTaken;
    static int              statBallsPotted;
    static int              statFouls;
    static int              entregar;
    static int              numBonusRacks;
    static boolean          bonusRackAvailable;
    static boolean          tutorialSeen;
    static boolean          rankedUnlocked;
    static int              gamesWon;
    static int              gamesLost;
    static int              highScore;
    static boolean          towBoard;

    /**
     * Puts the challenge at round 1 with 5 shots and type 3, clears match, score and turn state,
     * then applies setupChallengeRules; challengeFlags is zeroed only after that call returns, so
     * afterwards the flags hold just bit 0x2000 whatever the rules setup wrote.
     */
    private static void resetChallenge()
    {
        challengeType = 3;
        challengeScore = 0;
        challengeRound = 1;
        challengeShots = 5;
        resetMatchState();
        resetScores();
        resetTurn();
        challengeActive = true;
        challengeLost = false;
        challengeTimer = 0;
        challengeFirstShot = true;
        challengeFailed = false;
        challengeCompleted = false;
        System.out.println("Initialize challenge rules");
        setupChallengeRules();
        challengeFlags = 0;
        challengeFlags |= 0x2000;
        challengeBonus = false;
    }

    /**
     * Hides every active popup slot (elements 0 to 4 of group 46) and drops all pending bits, so
     * the count-based slot choice in unlockAchievement starts again from slot 0.
     */
    private static void clearAchievementPopups()
    {
        for (int i = 0; i < 5; i++)
        {
            if (achievementTimers[i] > 0)
            {
                achievementTimers[i] = 0;
                setElementVisible(46, 0 + i, false);
            }
        }
        pendingAchievements = 0;
    }

    /**
     * Does nothing for an achievement already in unlockedAchievements, in play mode 5, or in play
     * mode 4 unless the id is 3 or 29; ids are bit positions in the masks, and
     * countPendingAchievements only looks at bits 0 to 29.
     */
    static void unlockAchievement(int achievement)
    {
        System.out.println("666 unlockAchievement achievement:" + achievement);
        if ((unlockedAchievements & 1 << achievement) == 0)
        {
            if (playMode == 5)
            {
                return;
            }
            if (playMode == 4 && achievement != 3 && achievement != 29)
            {
                return;
            }
            int slot;
            // The slot is the number of achievements already pending, so with two popups showing
            // the new one takes slot 2; with five pending no popup appears, but the unlock is
            // still recorded and saved.
            if ((slot = countPendingAchievements()) < 5)
            {
                achievementTimers[slot] = 80;
                achievementIds[slot] = achievement;
                setElementVisible(46, 0 + slot, true);
                setElementPos(46, 0 + slot, (short) achievementHiddenY);
            }
            updateCompletion();
            // completionPercent is copied between two updateCompletion calls around setting the
            // bit, so a set raises a notice only on the unlock that takes it to 100, not on later
            // unlocks while it stays there.
            int[] previous = new int[3];
            for (int i = 0; i < 3; i++)
            {
                previous[i] = completionPercent[i];
            }
            pendingAchievements |= 1 << achievement;
            unlockedAchievements |= 1 << achievement;
            updateCompletion();
            // Notify every set that has just reached 100%
            for (int i = 0; i < 3; i++)
            {
                if (completionPercent[i] == 100 && previous[i] != 100)
                {
                    queueCompletion(i);
                }
            }
            // Saved at once because unlockedAchievements is part of the general data record.
            rmsSaveGeneralData();
        }
    }

    /**
     * True while any popup bit is pending, except during initial loading or in game state 280.
     */
    private static boolean hasAchievementPopup()
    {
        if (pendingAchievements != 0 && !initLoading && gamestateVar2 != 280)
        {
            return true;
        }
        return false;
    }

    /**
     * Counts set bits 0 to 29 of pendingAchievements; bits 30 and 31 are never counted.
     */
    private static int countPendingAchievements()
    {
        int count = 0;
        for (int i = 0; i < 30; i++)
        {
            if ((pendingAchievements & 1 << i) != 0)
            {
                count++;
            }
        }
        return count;
    }

    /**
     * Called once per frame; the element calls act on the current layer group, so group 46 is
     * selected for the update and the caller's group is restored at the end.
     */
    private static void updateAchievementPopups()
    {
        int previousGroup = currentLayerGroup;
        selectLayerGroup(46);
        refreshLayerGroup();
        for (int i = 0; i < 5; i++)
        {
            if (achievementTimers[i] > 0)
            {
                achievementY = getElementPos(0 + i);
                // From the starting value of 80, timers 80 to 71 slide the popup in 20 units per
                // frame (ten frames, up to 200 units, clamped at achievementShownY), 70 to 11 hold
                // it for 60 frames, and 10 to 1 slide it back toward achievementHiddenY.
                if (achievementTimers[i] > 70)
                {
                    // Slide in
                    if (achievementY < achievementShownY)
                    {
                        achievementY += 20;
                        if (achievementY > achievementShownY)
                        {
                            achievementY = achievementShownY;
                        }
                        setElementPos(46, 0 + i, (short) achievementY);
                    }
                }
                else if (achievementTimers[i] > 10)
                {
                    setElementPos(46, 0 + i, (short) achievementY);
                }
                else
                {
                    // Slide out
                    achievementY = getElementPos(0 + i);
                    if (achievementY > achievementHiddenY)
                    {
                        achievementY -= 20;
                        setElementPos(46, 0 + i, (short) achievementY);
                    }
                }
                // Slot i also owns elements 5+2i and 6+2i (slot 2 uses 9 and 10), kept at the
                // popup y minus 70: one always shows frame 341, the other frame 342 plus the
                // achievement id.
                setElementPos(46, 5 + (i << 1), (short) (achievementY - 70));
                setElementFrame(5 + (i << 1), 341);
                setElementPos(46, 6 + (i << 1), (short) (achievementY - 70));
                setElementFrame(6 + (i << 1), 342 + achievementIds[i]);
                achievementTimers[i]--;
                // When the timer reaches zero the pending bit is cleared, which lowers the count
                // used to pick the next slot.
                if (achievementTimers[i] == 0)
                {
                    pendingAchievements &= ~(1 << achievementIds[i]);
                    setElementVisible(46, 0 + i, false);
                }
            }
        }
        selectLayerGroup(previousGroup);
    }

    /**
     * When b_keyState2 has any bit of this mask set, the queue entry for the displayed set is
     * cleared to -1 and command 5 is applied.
     */
    private static void handleCompletionInput()
    {
        if ((b_keyState2 & 0x14020) != 0)
        {
            completionQueue[notifiedCompletion] = -1;
            applyCommand(5);
        }
    }

    private static boolean hasCompletionNotice()
    {
        if (countCompletionNotices() != 0 && !initLoading)
        {
            return true;
        }
        return false;
    }

    /**
     * Counts the sets whose completion is exactly 100.
     */
    private static int countCompletedSets()
    {
        int count = 0;
        for (int i = 0; i < 3; i++)
        {
            if (completionPercent[i] == 100)
            {
                count++;
            }
        }
        return count;
    }

    /**
     * Besides counting queued entries, this leaves notifiedCompletion at the highest filled index
     * (or -1 when none) and sets the icon for each entry found, so the last one found decides the
     * frame; hasCompletionNotice relies on these side effects.
     */
    private static int countCompletionNotices()
    {
        notifiedCompletion = -1;
        int count = 0;
        for (int i = 0; i < 3; i++)
        {
            if (completionQueue[i] != -1)
            {
                count++;
                notifiedCompletion = i;
                showCompletionIcon();
            }
        }
        return count;
    }

    /**
     * Writes the set at the index equal to the current count; since handleCompletionInput clears
     * the highest filled index, queued sets stay packed from index 0.
     */
    private static void queueCompletion(int set)
    {
        completionQueue[countCompletionNotices()] = set;
    }

    /**
     * Maps set 0 to frame 8, set 1 to frame 10 and set 2 to frame 9 on element 11 of group 47; any
     * other value leaves the frame unchanged.
     */
    private static void showCompletionIcon()
    {
        if (notifiedCompletion == 0)
        {
            setGroupElementFrame(47, 11, 8);
            return;
        }
        if (notifiedCompletion == 1)
        {
            setGroupElementFrame(47, 11, 10);
            return;
        }
        if (notifiedCompletion == 2)
        {
            setGroupElementFrame(47, 11, 9);
        }
    }

    private static void updateCompletionNotice()
    {
        int previousGroup = currentLayerGroup;
        selectLayerGroup(47);
        refreshLayerGroup();
        // Blinking element
        if (gamestateVarFrame % 10 >= 5)
        {
            setElementFrame(5, 669);
        }
        setElementFrame(6, 670);
        // Element 8 shows frame 334 plus the set index, so sets 0, 1 and 2 use frames 334 to 336.
        setElementFrame(8, 334 + notifiedCompletion);
        selectLayerGroup(previousGroup);
    }

    /**
     * Starts in game state 0 with full-screen mode on and frameTime preset to 5 until run()
     * measures a real frame.
     */
    GameCanvas()
    {
        paused = false;
        setFullScreenMode(true);
        gamestateVarFrame = 0;
        gamedelay = 0;
        setGameState(0);
        gameSubState = 0;
        frameTime = 5;
    }

    public final void hideNotify()
    {
        // betpaneloleado is raised before pausing.
        betpaneloleado = true;
        pauseGame();
    }

    public final void showNotify()
    {
        resumeGame();
    }

    /**
     * Synchronized on the class together with resumeGame; a second call while paused returns at
     * once, so the sleep and sound handling happen once per pause.
     */
    synchronized static void pauseGame()
    {
        if (paused)
        {
            return;
        }
        paused = true;

        try
        {
            // Wait for sound stop
            Thread.sleep(200);
        }
        catch (Exception e)
        {
        }

        // Above tickSoundIndex 16 the sound is paused rather than stopped, leaving it for
        // resumeSound to continue.
        if (tickSoundIndex > 16)
        {
            pauseSound();
            return;
        }
        stopAllSound();
    }

    synchronized static void resumeGame()
    {
        // rotar is cleared on every call, even when the game was not paused.
        rotar = false;

        if (!paused)
        {
            return;
        }

        if (gamestateVar2 == 10)
        {
            System.currentTimeMillis();
        }

        // In game states 500 to 899, except 580, 620, 700, 710 and 720, and only while neither
        // pendingFrames nor the lastTime2 timer is outstanding, resuming goes through goToGame
        // instead of just restarting sound.
        if (gamestateVar2 >= 500 && gamestateVar2 < 900 && !initLoading
                && gamestateVar2 != 580 && gamestateVar2 != 700 && gamestateVar2 != 710 && gamestateVar2 != 720
                && lastTime2 < 0 && pendingFrames <= 0
                && gamestateVar2 != 620)
        {
            goToGame();
        }
        else if (gamestateVar2 != 300 && !initLoading)
        {
            resumeSound();
        }
        if (gamestateVar2 == 700)
        {
            updateBetScreen();
        }

        // States 30, 60 and 380 come back with menuOption reset to 1.
        if (gamestateVar2 == 60 || gamestateVar2 == 380 || gamestateVar2 == 30)
        {
            menuOption = 1;
        }
        // Both clocks restart at the current time so the paused interval is not counted as one
        // long frame in run().
        currentTime = System.currentTimeMillis();
        clearingScreenColor = System.currentTimeMillis();
        // dialogOpened counts down once per painted frame in run(), so this value lasts for the
        // next five repaints.
        dialogOpened = 5;
        paused = false;
    }

    /**
     * Each iteration updates input and game state, measures the elapsed time and paints;
     * exceptions end the loop and fall through to the same cleanup as a normal exit.
     */
    public final void run()
    {
        try
        {
            currentTime = System.currentTimeMillis();
            long boing = 0L;
            clearingScreenColor = System.currentTimeMillis();

            while (gamestateVar2 != -1)
            {
                // Restart the timers when the loop has stalled for too long
                if (lastUpdate != -1 && (System.currentTimeMillis() - lastUpdate) > 3000
                        && gamestateVar2 != 20 && gamestateVar2 != 370 && gamestateVar2 != 10)
                {
                    // A gap over 3000 ms since the previous iteration triggers a full hide/show
                    // cycle to restart timers and sound; states 10, 20 and 370 are exempt.
                    hideNotify();
                    showNotify();
                }
                lastUpdate = System.currentTimeMillis();

                if (paused)
                {
                    // While paused only the frame stamp is kept current, so the first frame after
                    // resuming measures just its own time.
                    clearingScreenColor = System.currentTimeMillis();
                    Thread.sleep(1);
                    continue;
                }
                gamedelay = 0;

                // A positive genericCounter suppresses painting below; it drops by one each
                // iteration until painting resumes at zero.
                if (genericCounter > 0) genericCounter--;

                System.currentTimeMillis();
                long bOst = 0L;

                // Critical avoid paint while canvas methods are being called by another thread!
                if (surfaceLock)
                {
                    continue;
                }

                updateInput();
                updateGame();

                // With a stamp of 1000 and a current time of 1033, frameTime becomes 33 and
                // currentTime advances by 33; a clock that moves backwards gives 0 instead of a
                // negative step.
                int bx = (int) (System.currentTimeMillis() - clearingScreenColor);

                if (bx < 0)
                {
                    bx = 0;
                }
                clearingScreenColor = System.currentTimeMillis();

                int q = bx;

                frameTime = q;
                currentTime += q;

                if (genericCounter <= 0)
                {
                    repaint();

                    // serviceRepaints blocks until the pending paint has run, so each frame is
                    // drawn before the next update starts.
                    serviceRepaints();

                    if (dialogOpened > 0) dialogOpened--;
                }
            }
        }
        catch (Exception e)
        {
            System.out.println(" error in run");

            e.printStackTrace();
        }

        // Reached on both normal exit and error; clears the resource tables and read state, closes
        // the library and destroys the midlet unconditionally.
        releaseSprites();
        lastUpdate = -1;
        paused = false;
        tstartsound = 0;
        surfaceLock = false;
        clearingScreenColor = 0;
        genericCounter = 0;
        gamestateVar2 = -1;
        tstartsound = 0;
        gamedelay = 0;
        tileLayer = null;
        gameSubState = 0;
        currentSelection = -1;
        loadedCount = 0;
        auxTileLayer = null;
        layerTables = null;
        closeLib();
        initLoading = false;
        savedx = 0;
        savedy = 0;
        GloftMPL2.midlet.destroyApp(true);
    }

    public final void paint(Graphics sunke)
    {
        // The canvas counts as portrait when its width equals s_screenheight, which
        // setLandscapeSize sets to 480.
        if (((Displayable) GloftMPL2.screen).getWidth() == s_screenheight)
        {
            // Outside states 0, 5, 10 and 20 the message uses drawText with fontArray; in those
            // states it falls back to the system font via drawString with anchor 65, which is
            // HCENTER combined with BASELINE.
            if (gamestateVar2 != 0 && gamestateVar2 != 5 && gamestateVar2 != 10 && gamestateVar2 != 20)
            {
                String line1 = "THIS GAME IS NOT SUPPORTED IN ";
                String line2 = "PORTRAIT  MODE. PLEASE OPEN YOUR ";
                String line3 = "KEYBOARD TO INITIATE LANDSCAPE MODE.";
                sunke.setColor(0x000000);
                sunke.setClip(0, 0, 480, 640);
                sunke.fillRect(0, 0, 480, 640);
                drawText(sunke, fontArray, null, line1, 1, 180, 440, 17);
                drawText(sunke, fontArray, null, line2, 1, 180, 460, 17);
                drawText(sunke, fontArray, null, line3, 1, 180, 480, 17);
            }
            else
            {
                String line1 = "This game is not supported";
                String line2 = "in portrait mode.please";
                String line3 = "open your keyboard";
                String line4 = "to initiate landscape mode.";
                sunke.setColor(0x000000);
                sunke.setClip(0, 0, 480, 640);
                sunke.fillRect(0, 0, 480, 640);
                sunke.setColor(0xF7FF25);
                sunke.drawString(line1, 170, 440, 65);
                sunke.drawString(line2, 170, 460, 65);
                sunke.drawString(line3, 170, 480, 65);
                sunke.drawString(line4, 170, 500, 65);
            }

            // The flag is remembered so that returning to landscape restarts timers, and sound is
            // paused or stopped by the same tickSoundIndex rule as pauseGame.
            s_GoToLandscapemode = true;
            if (tickSoundIndex > 16)
            {
                pauseSound();
                return;
            }
            stopAllSound();
            return;
        }

        // The first landscape paint after portrait only cycles hide/show and reasserts full-screen
        // mode; scene drawing resumes on the next paint.
        if (s_GoToLandscapemode)
        {
            s_GoToLandscapemode = false;
            hideNotify();
            showNotify();
            setFullScreenMode(true);
            return;
        }

        // While surfaceLock is set, run() skips its update step, so game state is not changed
        // while drawScene is using it.
        surfaceLock = true;
        drawScene(sunke);
        surfaceLock = false;
    }

    /**
     * Only device modes 101 and 102 react: a 480 by 640 size pauses with holacolor set, any other
     * size resumes, and resumeGame ignores the call when nothing was paused.
     */
    protected final void sizeChanged(int w, int h)
    {
        if (deviceMode == 101 || deviceMode == 102)
        {
            if (w == 480 && h == 640)
            {
                holacolor = true;
                pauseGame();
                return;
            }
            holacolor = false;
            resumeGame();
        }
    }

    private static void setLandscapeSize()
    {
        s_sreenwidth = 640;
        s_screenheight = 480;
    }

    /**
     * For frame counter values 0 to 7 the landscape size is forced again each call; at 8 the game
     * moves to state 5 and the counter restarts.
     */
    private static void advanceScreenSize()
    {
        if (gamestateVarFrame < 8)
        {
            setLandscapeSize();
            return;
        }
        setGameState(5);
        gamestateVarFrame = 0;
    }

    private static void clearScreenBlack()
    {
        // The clip is reset first so the fill covers the whole 640 by 480 back buffer whatever
        // clip was left by earlier drawing.
        backgraphics.setClip(0, 0, 640, 480);
        backgraphics.setColor(0);
        backgraphics.fillRect(0, 0, 640, 480);
    }

    // Resource system
    // ================================================================
    // ================================================================
    // ================================================================

    static int    libEntries;    // Amount of resources in the current lib
    /**
     * Absolute start offsets into libMap, one per index slot; each entry's size is the next slot
     * minus its own.
     */
    static int[]  libIndex;      // Index of resources
    static byte[] libMap;        // Raw resources
    /**
     * Read cursor used while parsing the library header.
     */
    static int    currentLibOffset;

    /**
     * Replaces any open library with the named one and returns false on any exception, including a
     * missing resource, which makes the stream null.
     */
    static boolean libOpen(String libName)
    {
        closeLib();

        try
        {
            // The name is resolved through the String class, so a name without a leading slash is
            // looked up relative to that class's package.
            InputStream is = "a".getClass().getResourceAsStream(libName);

            int len = 0;
            int b;

            // The first four bytes give the payload length, little-endian: bytes 0x10 0x27 0x00
            // 0x00 give 10000.
            b = is.read();

            len |= (b&0xFF);

            b = is.read();

            len |= ((b&0xFF)<<8);

            b = is.read();

            len |= ((b&0xFF)<<16);

            b = is.read();

            len |= ((b&0xFF)<<24);

            System.out.println(" OPENING LIB - compressed size = " + len);

            libMap=new byte[len];

            is.read(libMap,0,len);

            is.close();

            currentLibOffset = 0;
            //2 bytes. Number of included files
            libEntries  = (libMap[currentLibOffset++]&0xFF);

            libEntries += ((libMap[currentLibOffset++]&0xFF)<<8);
            libIndex = new int[libEntries];

            // Read index
            int offset = 2 +4*libEntries; // 2 = bytes used for the "libEntries". 4 = bytes used for the "resource offset"
            for (int i = 0; i< libEntries; i++)
            {
                //4 bytes
                libIndex[i] = (libMap[currentLibOffset++]&0xFF);

                libIndex[i] += ((libMap[currentLibOffset++]&0xFF)<<8);

                libIndex[i] += ((libMap[currentLibOffset++]&0xFF)<<16);

                libIndex[i] += ((libMap[currentLibOffset++]&0xFF)<<24);

                libIndex[i] += offset;
            }

            return true;
        }
        catch (Exception e)
        {
            System.out.println("error in libOpen(" + libName + ")");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * libEntries keeps its last value here.
     */
    static void closeLib()
    {
        libIndex = null;
        libMap = null;
        currentLibOffset = 0;
    }


    /**
     * Returns a fresh copy of one entry; valid ids are 0 to libEntries-2 because the last index
     * slot only marks where the previous entry ends. With index [14, 40, 40, 90], id 0 gives 26
     * bytes, id 1 has size 0 and returns null, id 2 gives 50 bytes and id 3 is rejected.
     */
    static byte[] getLibEntry(int idEntry)
    {
        if ((idEntry < 0) || (idEntry >= (libEntries-1)))
        {
            return null;
        }
        int entrySize = libIndex[(idEntry+1)]-libIndex[idEntry];

        if(entrySize==0) return null;

        byte[] resource = new byte[entrySize];

        System.arraycopy(libMap, getLibOffset(idEntry), resource, 0, entrySize);

        return resource;
    }


    /**
     * Same id range as getLibEntry; out-of-range ids give -1.
     */
    private static int getLibOffset(int idEntry)
    {
        if ((idEntry < 0) || (idEntry >= (libEntries-1)))
        {
            return -1;
        }
        return libIndex[idEntry];
    }


    /**
     * Size is the gap to the next index slot, or -1 for an id outside 0 to libEntries-2.
     */
    private static int getLibEntrySize(int idEntry)
    {
        if ((idEntry < 0) || (idEntry >= (libEntries-1)))
        {
            return -1;
        }
        return (libIndex[(idEntry+1)]-libIndex[idEntry]);
    }


// Resource system
// ================================================================
// ================================================================
// ================================================================
    static byte[] currentResource;
    /**
     * Cursor shared by all read helpers, so only one resource can be parsed at a time and each
     * read advances it.
     */
    static int    offset;

    /**
     * Must be called before any read helper; it also rewinds the cursor to 0.
     */
    static void setReadBuffer(byte[] b)
    {
        currentResource = b;
        offset = 0;
    }


    static void clearReadBuffer()
    {
        currentResource = null;
        offset = 0;
    }


    /**
     * Little-endian 4 bytes: 0x78 0x56 0x34 0x12 gives 0x12345678.
     */
    private static int readInt()
    {
        int aux = (currentResource[offset++]&0xFF);

        aux    += ((currentResource[offset++]&0xFF)<<8);

        aux    += ((currentResource[offset++]&0xFF)<<16);

        aux    += ((currentResource[offset++]&0xFF)<<24);
        return aux;
    }


    /**
     * Unsigned little-endian 16-bit value from 0 to 65535: bytes 0xFF 0xFF give 65535, which
     * readShortArray's cast turns into -1.
     */
    private static int readShort()
    {
        int aux = (currentResource[offset++]&0xFF);

        aux    += ((currentResource[offset++]&0xFF)<<8);
        return aux;
    }


    private static int readByte()
    {
        int qq = currentResource[offset++]&0xFF;
        return qq;
    }

    /**
     * Expects a 4-byte count followed by that many 2-byte values; a count of 0 gives an empty
     * array.
     */
    static short[] readShortArray()
    {
        short[] arrayShort = new short[readInt()];

        for (int i = 0; i < arrayShort.length; i++)
        {
            arrayShort[i] = (short)readShort();
        }
        return arrayShort;
    }


    /**
     * Expects a 4-byte count followed by that many single bytes.
     */
    static byte[] readByteArray()
    {
        byte[] arrayByte = new byte[readInt()];

        for (int i = 0; i< arrayByte.length; i++)
        {
            arrayByte[i] = (byte)readByte();
        }
        return arrayByte;
    }

    static byte[] cacheBytes;


    /**
     * Allocates the 32768-byte scratch buffer once and reuses it on later calls.
     */
    private static void ensureScratchBuffer()
    {
        if (cacheBytes==null)
        {
            cacheBytes = new byte[32768];
        }
    }

    private static void resetGeneralData()
    {
        // Sets problem flags 0, 1 and 9 to true and 2 to 8 to false.
        for (int i = 0; i < 10; i++)
        {
            problem[i] = (i <= 1) || i==9;
        }

        unlockedAchievements=0; //0 = no trophies
        easyFlag = true;
        gameMode = false;
        autoSave = false;
        hintsEnabled = false;
        tutorialSeen = false;
        towBoard = true;
        // hardFlag and highScore keep their current values and are written as they are.
        rmsSaveGeneralData();
    }


    /**
     * Record 2 is accepted only at exactly 100 bytes: three flags, ten problem flags, the
     * achievement mask at byte 13, the high score at byte 17 and four flags at bytes 21 to 24; any
     * other length leaves every field unchanged.
     */
    private static void rmsLoadGeneralData()
    {
        byte[] data = rmsReadRecord(2);

        if (data != null && data.length == 100)
        {
            int index = 0;

            hardFlag        = byteToBool(data[index++]);
            easyFlag        = byteToBool(data[index++]);
            gameMode        = byteToBool(data[index++]);
            for (int i = 0; i < 10; i++)
            {
                problem[i]      = byteToBool(data[index++]);
            }

            unlockedAchievements = readIntBE(data, index);
            index += 4;
            highScore = readIntBE(data, index);
            index += 4;
            autoSave		= byteToBool(data[index++]);
            hintsEnabled	= byteToBool(data[index++]);
            tutorialSeen	= byteToBool(data[index++]);
            towBoard		= byteToBool(data[index++]);
        }
        else
        {
            System.out.println("ERROR: Rms reading k_rmsRecordIdGeneralData");
        }
    }


    private static void rmsSaveGeneralData()
    {
        byte[] data = new byte[100];
        int index = 0;

        data[index++] = boolToByte(hardFlag);
        data[index++] = boolToByte(easyFlag);
        data[index++] = boolToByte(gameMode);
        for (int i = 0; i < 10; i++)
        {
            data[index++] = boolToByte(problem[i]);
        }

        // Written in the same order rmsLoadGeneralData reads, so the two must change together.
        writeIntBE(unlockedAchievements, data, index);
        index += 4;
        writeIntBE(highScore, data, index);
        index += 4;
        data[index++] = boolToByte(autoSave);
        data[index++] = boolToByte(hintsEnabled);
        data[index++] = boolToByte(tutorialSeen);
        data[index++] = boolToByte(towBoard);
        // Fields end at byte 25; the rest of the 100-byte record stays zero, and the fixed length
        // is what the loader checks.
        System.out.println("RMS save general data. size:" + index);

        rmsSaveRecord(2, data);
    }


    /**
     * Restores starting values and saves them; selectedCharacter and bestBreakRun keep their
     * current values.
     */
    private static void resetProfile()
    {
        profileExists = false;

        for (int i = 0; i < characterUnlockedArray.length; i++)
        {
            characterUnlockedArray[i] = false;
        }
        for (int i = 0; i < 4; i++)
        {
            for (int j = 0; j < 8; j++)
            {
                // Each of the 4 rows starts with only column 0 marked as 1.
                modePlayedArray[i][j] = j == 0 ? 1 : 0;
            }
        }
        money               = 1000;
        stickItemSelected   = 0;
        weaponUnlocked      = true;
        entregar            = 0;
        // The three bits combine to entregar = 0x1041.
        entregar            |= 0x1;
        entregar            |= 0x40;
        entregar            |= 0x1000;
        statShotsTaken      = 0;
        statBallsPotted     = 0;
        statFouls           = 0;
        numBonusRacks       = 0;
        bonusRackAvailable  = true;
        gamesWon            = 0;
        gamesLost           = 0;
        rankedUnlocked      = false;
        rmsSaveProfile();
    }

    /**
     * Record 3 is read in the same order rmsSaveProfile writes; with N unlockable characters the
     * fields use 65 + N bytes, so the 100-byte record fits at most 35 characters, and the array
     * length must match between save and load.
     */
    private static void rmsLoadProfile()
    {
        byte[] data = rmsReadRecord(3);

        if (data != null && data.length == 100)
        {
            int index = 0;
            profileExists = byteToBool(data[index++]);
            // Stored as a signed byte, so values above 127 load as negative numbers.
            selectedCharacter = data[index++];
            for (int i = 0; i < characterUnlockedArray.length; i++)
            {
                characterUnlockedArray[i] = byteToBool(data[index++]);
            }
            for (int i = 0; i < 4; i++)
            {
                for (int j = 0; j < 8; j++)
                {
                    // Each play-mode count is one signed byte, so values above 127 come back
                    // negative.
                    modePlayedArray[i][j]   = data[index++];
                }
            }
            money                       = readIntBE(data, index);
            index += 4;
            stickItemSelected           = readIntBE(data, index);
            index += 4;
            weaponUnlocked              = byteToBool(data[index++]);
            entregar                    = readIntBE(data, index);
            index += 4;
            // readSelectedItems runs right after entregar is loaded and takes nothing from data,
            // so the next field continues at the same index.
            readSelectedItems();
            numBonusRacks               = readIntBE(data, index);
            index += 4;
            bonusRackAvailable          = byteToBool(data[index++]);
            bestBreakRun                = readIntBE(data, index);
            index += 4;
            gamesWon                    = readIntBE(data, index);
            index += 4;
            gamesLost                   = readIntBE(data, index);
            index += 4;
            // The last field is read without advancing index, which is not used afterwards.
            rankedUnlocked              = byteToBool(data[index]);
        }
        else
        {
            System.out.println("ERROR: Rms reading k_rmsRecordIdProfile");
        }
    }

    private static void rmsSaveProfile()
    {
        System.out.println("rmsSaveProfile");
        byte[] data = new byte[100];

        int index = 0;
        // Fields are written in the exact order rmsLoadProfile reads them; each int takes 4 bytes
        // via writeIntBE.
        data[index++] = boolToByte(profileExists);
        data[index++] = (byte) selectedCharacter;
        for (int i = 0; i < characterUnlockedArray.length; i++)
        {
            System.out.println("s_pub_visitingCharacters[" + i + "]:" + characterUnlockedArray[i]);
            data[index++] = boolToByte(characterUnlockedArray[i]);
        }
        for (int i = 0; i < 4; i++)
        {
            for (int j = 0; j < 8; j++)
            {
                data[index++] = (byte)modePlayedArray[i][j];
            }
        }
        writeIntBE(money, data, index);
        index += 4;
        writeIntBE(stickItemSelected, data, index);
        index += 4;
        data[index++]           = boolToByte(weaponUnlocked);
        writeIntBE(entregar, data, index);
        index += 4;
        writeIntBE(numBonusRacks, data, index);
        index += 4;
        data[index++]           = boolToByte(bonusRackAvailable);
        writeIntBE(bestBreakRun, data, index);
        index += 4;
        writeIntBE(gamesWon, data, index);
        index += 4;
        writeIntBE(gamesLost, data, index);
        index += 4;
        data[index++]           = boolToByte(rankedUnlocked);

        System.out.println("RMS save profile data. size:" + index);

        rmsSaveRecord(3, data);
    }


    /**
     * Opens or creates the store; when it is empty it adds six one-byte placeholder records in
     * order, the version byte for case 1, and the reset methods fill default general and profile
     * data right after their placeholders are added.
     */
    private static void initRecordStore()
    {
        RecordStore rs = null;

        try
        {
            // Open record store for read
            rs = RecordStore.openRecordStore("MidnightPool2", true);

            System.out.println("hola");

            int count = rs.getNumRecords();

            if (count == 0)
            {
                System.out.println("Rms not found. Creating...");
                for (int i = 0; i <= 5; i++)
                {
                    switch (i)
                    {
                        case 1:
                            // Add new record. First time
                            rs.addRecord(new byte[] { 38 }, 0, 1);
                        break;
                        case 2:
                            rs.addRecord(new byte[1], 0, 1);
                            resetGeneralData();
                        break;
                        case 3:
                            rs.addRecord(new byte[1], 0, 1);
                            resetProfile();
                        break;
                        default:
                            rs.addRecord(new byte[1], 0, 1);
                    }
                }
            }
            else
            {
                byte[] data = rmsReadRecord(1);
                System.out.println("Rms version:"+data[0] + " found");
                // A version mismatch is only logged; the stored data is kept and read as it is.
                if (data[0] != 38)
                {
                    System.out.println("Rms version found:"+data[0] + " expected:" + 38);
                }
            }
        }
        catch (Exception e)
        {
            System.out.println("rmsInit Exception:" + e + " rs:" + rs);
            e.printStackTrace();
        }
        finally
        {
            System.out.println("rmsInit finally rs:" + rs);
            if (rs != null)
            {
                try
                {
                    // Close record store
                    rs.closeRecordStore();
                }
                catch (Exception e)
                {
                }
            }
        }
    }


    /**
     * Opens the store (creating it if absent), reads one record and always closes it; any
     * exception, such as an unknown record id, gives null, which callers treat like a record of
     * the wrong length.
     */
    private static byte[] rmsReadRecord(int index)
    {
        RecordStore rs = null;
        byte[] data = null;
        try
        {
            rs = RecordStore.openRecordStore("MidnightPool2", true);
            data = rs.getRecord(index);
        }
        catch (Exception e)
        {
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    // Close record store
                    rs.closeRecordStore();
                }
                catch (Exception e)
                {
                }
            }
        }
        return data;
    }

}
