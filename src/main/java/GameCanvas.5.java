/*
 * Drives the menu and loading screens one frame at a time, with every handler reading and writing
 * the shared static fields below rather than passing values. Most `update*` handlers do one-time
 * setup when `subState` is 0, then set it to 10, so later calls only poll input or timers and
 * leave through `setGameState`. The loader spreads resource loading over up to 40 calls, one
 * `loadStep` per call, and a resource library opened in one step can stay open for the next step.
 * Menu drawing and the selection animation share the `currentFrames` layout rows, the cursor
 * fields and `arrowFrame`.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * All game and menu state is held in static fields, so the static handlers below share it without
 * an instance reference.
 */
public final class GameCanvas extends Canvas implements Runnable, GameListener {
    public static int keyState;
    static long[] ballBits = new long[21];
    static long[] keyReleaseTimes = new long[21];
    static int ballCount;
    static int frameCounter2;
    static int tickCount;
    public static boolean paused = false;
    public static int clipColor = -256;
    public static int pbRadius = 0;
    public static int dragOffsetY = 0;
    public static int aimAngle = 0;
    public static int animFrame = 0;
    public static int highScore = 0;
    public static long startTime = 0L;
    public static long deadlineTime = -1L;
    public static boolean showaAIMPoint = false;
    public static int lowestY = -1000;
    public static int pressedKeys;
    public static int releasedKeys;
    public static boolean isLoading = false;
    public static boolean isGameOver = false;
    public static boolean isTouching = false;
    public static boolean isAiming = false;
    public static boolean isDemo = false;
    public static long elapsedMs = 0L;
    static boolean cursorVisible = false;
    static long lastFrameTime = -1L;
    static int activeSpriteId = -1;
    static boolean inQuestionMenu;
    /**
     * Slots used by the loader: 0–12 from "/menu", 13–25 from the three "/chr" libraries
     * (character n is drawn with slot 13+n), 26–46 from "/pub1" and "/pub2", 47–59 from "/map" and
     * 60–68 from "/loc".
     */
    public static Sprite[] sprites;
    /**
     * Layout rows indexed by frame id; columns 1 and 2 hold x and y, while columns 3 and 4 hold a
     * size in some rows and a sprite or frame index in others (row 9's column 3 is read as a
     * sprite slot, but rows passed to `drawMenuSprites` use columns 3 and 4 as width and height).
     */
    public static short[][] currentFrames;
    static int[] characterNames;
    /**
     * Per-entry flag word for `characterNames`: bit 1 hides the entry, bit 2 appends the number
     * stored in the upper 16 bits, bits 8 and 32 choose the draw style, and bit 4 dims the entry.
     */
    static int[] ballScores;
    static int menuFrameStart;
    /**
     * Number of menu entries shown at once; a negative value means all of `characterNames`.
     */
    static int cursorY;
    /**
     * Index of the first visible menu entry; it may be negative or past the end, because
     * `drawMenuSprites` wraps it around the list.
     */
    static int cursorPrevX;
    static int menuCursor;
    /**
     * When 0 or more, the loader jumps to this state on completion and then resets it to -1.
     */
    static int currentMapId;
    static AchievementData currentFont;
    static final int[] colorTableA;
    static boolean needsRedraw;
    static Sprite background;
    static int[] mainMenuItems;
    /**
     * Phase of the menu selection animation: 0 idle wobble, 1 arrow slides to the item, 2 item
     * slides off screen, 3 done.
     */
    static int arrowFrame;
    static int arrowStep;
    /**
     * Offset in 1/256 pixel units; it is shifted right by 8 before it is used as a position.
     */
    static int scrollAccumulator;
    /**
     * Direction of the idle arrow wobble; it flips when the offset reaches +2560 or -2560.
     */
    static boolean flagPending;
    /**
     * `countA` is the x where the sliding arrow stops, and `countB` is the item id chosen in phase
     * 0, returned once phase 3 is reached.
     */
    static int countA;
    static int countB;
    static short scrollSnapX;
    /**
     * When set, the loader skips the menu-only steps and runs only the steps guarded by
     * `flagAlt||gameLevel!=10`, which here always pass.
     */
    static boolean flagAlt;
    static boolean dirtyFlag;
    static boolean inGameActive;
    static final int[] itemTable;
    static int resourceIndex;
    static Sprite backgroundSprite;
    static Sprite overlaySprite;
    static int soundIndex;
    static boolean overlayVisible;
    static int overlayX;
    static int overlayY;
    static int overlayFrame;
    static boolean backgroundDirty;
    static int gameState2;
    static int subState;
    static int gameLevel;
    static int savedLevel;
    static int currentLevel;
    static long currentTime;
    static int frameDelta;
    static long blinkPhaseTime;
    static byte[] spriteData;
    static int currentSoundSlot;
    static AchievementData cursor;
    static byte[] fontData;
    static int fontLength;
    /**
     * `loadStep` is the next loader step to run, and `loadStepLimit` is the step count after which
     * the loader may leave.
     */
    static int loadStep;
    static int loadStepLimit;
    static int breakPhase;
    static int screenWidth;
    static int screenHeight;
    static int cheatStep;
    static boolean adsHidden;
    static Graphics frontGraphics;
    static Graphics backGraphics;
    static Sprite[] fontArray;
    static byte[] hintFlags;
    static byte[] hintFlagsB;
    static boolean demoFlag;
    static int gameMode2;
    static int mapCursorX;
    static int mapCursorY;
    static boolean bonusFlag2;
    static int activeCharacter;
    static int opponentCharacter;
    static int frameTick;
    /**
     * `networkFlag` marks that the splash timer has started, and `sessionId` holds its start time
     * in milliseconds.
     */
    static boolean networkFlag;
    static long sessionId;

    /**
     * Loads menu, character, map and location resources incrementally: each call runs the single
     * case matching `loadStep` and then increments it. Step numbers with no case (4, 6, 8, 21–23,
     * 25, 27) only advance the counter.
     */
    private static void updateMainMenuLoading() {
        // A `gameLevel` above 40 makes the final state 50 instead of 30, unless an earlier branch
        // takes priority.
        if(gameLevel>40) needsRedraw=true;

        // First call only: rewinds the step counter and restarts the `cursor` animation, whose
        // completion later gates leaving the loader.
        if(subState==0) {
            loadStep=0;
            loadStepLimit=40;

            cursor.reset();
            cursor.setAnim(0);

            breakPhase++;
            clearAchievementTimers();
            advanceAnimFrame();
            subState=10;
        }
        

        System.out.println("updateMainMenuLoading s_loadingStep:"+loadStep);

		System.out.println("updateMainMenuLoading s_loadingStep:"+loadStep);

        // Libraries opened in steps 10, 12, 14, 16 and 18 are closed only in the following step,
        // so these pairs must keep running back to back while `spriteData` stays valid.
        switch(loadStep) {
            case 0:{
                System.out.println("$$$$$$$$0");
                if(!flagAlt)
                {                    if(background==null)
                    {
                        System.out.println("load splash!!!!!!!!!!!!!!!!!!!!!!");

                        openLib("/i");
                        background=new Sprite();
                        background.load(spriteData,getLibOffset(0));
                        // Builds the cached image and then frees the raw data; every load below
                        // that calls both follows this order.
                        background.buildCache(0,0,-1,-1);
                        background.freeData();

                        closeLib();
                        System.gc();

                    }
                }
                break;
            }
            case 1:{
                System.out.println("$$$$$$$$1");
                if(!flagAlt)
                {
                    // Releases sprites only when `backgroundSprite` shows they were loaded, so the
                    // first pass skips the release.
                    if(backgroundSprite!=null)
                    {
                        releaseSprites();

                    }
                }
                break;
            }
            case 2:{
                System.out.println("$$$$$$$$2");
                if(!flagAlt){

                    stopAllSound();

                }
                break;
            }
            case 3:{
                System.out.println("$$$$$$$$3");
                if(!flagAlt){

                }
                break;
            }

            case 5:{
                System.out.println("$$$$$$$$5");
                if(!flagAlt){
                    currentSoundSlot=-1;

                }
                break;
            }

            case 7:{
                System.out.println("$$$$$$$$7");
                if(!flagAlt) {
                    openLib("/interf");
                    loadInterfaceSprites();
                    closeLib();
                }
                break;
            }
            case 9:{
                System.out.println("$$$$$$$$9");
                if(!flagAlt) {
                    openLib("/menu");
                    // Slots 0–2 keep their raw data here; step 36 builds their caches later.
                    for(int i=0;i<3;i++)
                    {
                        System.out.println("load sprite:"+i);
                        sprites[i]=new Sprite();
                        sprites[i].load(spriteData,getLibOffset(i));
                    }

                    currentFont=null;
                    currentFont=new AchievementData(sprites[3],-1,-1);

                    closeLib();
                }
                break;
            }
            case 10:{
                if(!flagAlt)
                {
                    openLib("/chr1");
                    // Slots 13–14 read library offsets 0–1, and step 11 reads offsets 2–3 into
                    // slots 15–16 from the same open "/chr1" library.
                    for(int i=13;i<15;i++)
                    {
                        System.out.println("load sprite:"+i);
                        sprites[i]=new Sprite();
                        Sprite sprite=sprites[i];
                        sprite.load(spriteData,getLibOffset(i-13));
                        sprite.buildCache(0,0,-1,-1);
                        sprite.freeData();
                    }
                }
                break;
            }
            case 11:{
                if(!flagAlt)
                {
                    for(int i=15;i<17;i++)
                    {
                        System.out.println("load sprite:"+i);
                        sprites[i]=new Sprite();
                        Sprite sprite=sprites[i];
                        sprite.load(spriteData,getLibOffset(i-13));
                        sprite.buildCache(0,0,-1,-1);
                        sprite.freeData();
                    }
                    closeLib();
                }
                break;
            }
            case 12:{
                if(!flagAlt)
                {
                    openLib("/chr2");
                    for(int i=17;i<19;i++)
                    {
                        System.out.println("load sprite:"+i);
                        sprites[i]=new Sprite();
                        Sprite sprite=sprites[i];
                        sprite.load(spriteData,getLibOffset(i-17));
                        sprite.buildCache(0,0,-1,-1);
                        sprite.freeData();
                    }
                }
                break;
            }
            case 13:{
                if(!flagAlt)
                {
                    for(int i=19;i<21;i++)
                    {
                        System.out.println("load sprite:"+i);
                        sprites[i]=new Sprite();
                        Sprite sprite=sprites[i];
                        sprite.load(spriteData,getLibOffset(i-17));
                        sprite.buildCache(0,0,-1,-1);
                        sprite.freeData();
                    }
                    closeLib();
                }
                break;
            }
            case 14:{
                if(!flagAlt)
                {
                    openLib("/chr3");
                    for(int i=21;i<23;i++)
                    {
                        System.out.println("load sprite:"+i);
                        sprites[i]=new Sprite();
                        Sprite sprite=sprites[i];
                        sprite.load(spriteData,getLibOffset(i-21));
                        sprite.buildCache(0,0,-1,-1);
                        sprite.freeData();
                    }
                }
                break;
            }
            case 15:{
                if(!flagAlt)
                {
                    for(int i=23;i<26;i++)
                    {
                        System.out.println("load sprite:"+i);
                        sprites[i]=new Sprite();
                        Sprite sprite=sprites[i];
                        sprite.load(spriteData,getLibOffset(i-21));
                        // Slot 25 gets no cache and keeps its data, slot 24 gets a cache but also
                        // keeps its data, and slot 23 is cached and freed like the others.
                        if(i!=25)
                        {
                            sprite.buildCache(0,0,-1,-1);
                        }
                        if(i!=24&&i!=25)
                        {
                            sprite.freeData();
                        }
                    }
                    closeLib();
                }
                break;
            }
            case 16:{
                // `flagAlt` or any `gameLevel` other than 10 loads the "/pub" sprites; a normal
                // load at level 10 skips them.
                if(flagAlt||gameLevel!=10)
                {
                    openLib("/pub1");
                    for(int i=26;i<31;i++)
                    {
                        System.out.println("load sprite:"+i);
                        sprites[i]=new Sprite();
                        Sprite sprite=sprites[i];
                        sprite.load(spriteData,getLibOffset(i-26));
                        sprite.buildCache(0,0,-1,-1);
                        sprite.freeData();
                    }
                }
                break;
            }
            case 17:{
                if(flagAlt||gameLevel!=10)
                {
                    for(int i=31;i<36;i++)
                    {
                        System.out.println("load sprite:"+i);
                        sprites[i]=new Sprite();
                        Sprite sprite=sprites[i];
                        sprite.load(spriteData,getLibOffset(i-26));
                        sprite.buildCache(0,0,-1,-1);
                        sprite.freeData();
                    }
                    closeLib();
                }
                break;
            }
            case 18:{
                if(flagAlt||gameLevel!=10)
                {
                    openLib("/pub2");
                    for(int i=36;i<41;i++)
                    {
                        System.out.println("load sprite:"+i);
                        sprites[i]=new Sprite();
                        Sprite sprite=sprites[i];
                        sprite.load(spriteData,getLibOffset(i-36));
                        // In this loop (36–40), only slot 40 skips caching and freeing; for
                        // example, slot 38 is cached and freed, while slot 40 keeps its raw data.
                        if(i!=41&&i!=40)
                        {
                            sprite.buildCache(0,0,-1,-1);
                        }
                        if(i!=41&&i!=40)
                        {
                            sprite.freeData();
                        }
                    }
                }
                break;
            }
            case 19:{
                if(flagAlt||gameLevel!=10)
                {
                    for(int i=41;i<47;i++)
                    {
                        System.out.println("load sprite:"+i);
                        sprites[i]=new Sprite();
                        Sprite sprite=sprites[i];
                        sprite.load(spriteData,getLibOffset(i-36));
                        // In this loop (41–46), only slot 41 keeps its raw data without a cache;
                        // slots 42–46 are cached and freed.
                        if(i!=41&&i!=40)
                        {
                            sprite.buildCache(0,0,-1,-1);
                        }
                        if(i!=41&&i!=40)
                        {
                            sprite.freeData();
                        }
                    }
                    closeLib();
                }
                break;
            }
            case 20:{
                if(!flagAlt)
                {
                    openLib("/map");
                    // Map sprites 47–59 keep their raw data and are never cached here.
                    for(int i=47;i<60;i++)
                    {
                        System.out.println("load sprite:"+i);
                        sprites[i]=new Sprite();
                        sprites[i].load(spriteData,getLibOffset(i-47));
                    }
                    closeLib();
                }
                break;
            }
            case 24:{
                if(flagAlt||gameLevel!=10)
                {
                    openLib("/loc");
                    // "/loc" is split over steps 24, 33, 26 and 35, and each step opens and closes
                    // the library itself. The offset is always the slot minus 60, so slots 60–61,
                    // 62–63, 64–65 and 66–68 read offsets 0–1, 2–3, 4–5 and 6–8.
                    for(int i=60;i<62;i++)
                    {
                        System.out.println("load sprite:"+i);
                        sprites[i]=new Sprite();
                        Sprite sprite=sprites[i];
                        sprite.load(spriteData,getLibOffset(i-60));
                        sprite.buildCache(0,0,-1,-1);
                        sprite.freeData();
                    }
                    closeLib();
                }
                break;
            }
            case 26:{
                if(flagAlt||gameLevel!=10)
                {
                    openLib("/loc");
                    for(int i=64;i<66;i++)
                    {
                        System.out.println("load sprite:"+i);
                        sprites[i]=new Sprite();
                        Sprite sprite=sprites[i];
                        sprite.load(spriteData,getLibOffset(i-60));
                        sprite.buildCache(0,0,-1,-1);
                        sprite.freeData();
                    }
                    closeLib();
                }
                break;
            }

            case 28:{
				if(!flagAlt)
                {
                    readSelectedItems();
				}

                break;
            }
            case 29:{
                if(!flagAlt)
                {
                    openLib("/menu");
                    // Steps 9, 30, 29 and 32 load the raw data of menu slots 0–2, 3–5, 6–8 and
                    // 9–12, and steps 36–39 later build their caches. The cache steps would fail
                    // if their slots were null, which is why both share the `!flagAlt` guard.
                    for(int i=6;i<9;i++)
                    {
                        System.out.println("load sprite:"+i);
                        sprites[i]=new Sprite();
                        sprites[i].load(spriteData,getLibOffset(i));
                    }

                    currentFont=null;
                    currentFont=new AchievementData(sprites[3],-1,-1);

                   closeLib();
                }
                break;
            }
            case 30:{
                if(!flagAlt)
                {
                    openLib("/menu");
                    for(int i=3;i<6;i++)
                    {
                        System.out.println("load sprite:"+i);
                        sprites[i]=new Sprite();
                        sprites[i].load(spriteData,getLibOffset(i));
                    }

                    currentFont=null;
                    currentFont=new AchievementData(sprites[3],-1,-1);

                    closeLib();
                }
                break;
            }
            case 31: {
                if (!flagAlt) {
                    inQuestionMenu = false;
                }
                break;
            }

            case 32:{
                if(!flagAlt)
                {
                    openLib("/menu");
                    for(int i=9;i<13;i++)
                    {
                        System.out.println("load sprite:"+i);
                        sprites[i]=new Sprite();
                        sprites[i].load(spriteData,getLibOffset(i));
                    }

                    currentFont=null;
                    currentFont=new AchievementData(sprites[3],-1,-1);

                    closeLib();
                }
                break;
            }
            case 33:
                if(flagAlt||gameLevel!=10)
                {
                    openLib("/loc");
                    for(int i=62;i<64;i++)
                    {
                        System.out.println("load sprite:"+i);
                        sprites[i]=new Sprite();
                        Sprite sprite=sprites[i];
                        sprite.load(spriteData,getLibOffset(i-60));
                        sprite.buildCache(0,0,-1,-1);
                        sprite.freeData();
                    }
                    closeLib();
                }
                break;

            case 34:
                if(!flagAlt)
                {
                    // Each `ensurePlayer` call is made while "/s" is open, so they must stay
                    // between `openLib` and `closeLib`.
                    openLib("/s");

                    ensurePlayer(0);

                    ensurePlayer(9);

                    ensurePlayer(3);

                    ensurePlayer(5);

                    ensurePlayer(2);

                    ensurePlayer(4);

                    ensurePlayer(11);

                    ensurePlayer(15);

                   closeLib();
                }
                break;
            case 35:{
                if(flagAlt||gameLevel!=10)
                {
                    openLib("/loc");
                    for(int i=66;i<69;i++)
                    {
                        System.out.println("load sprite:"+i);
                        sprites[i]=new Sprite();
                        Sprite sprite=sprites[i];
                        sprite.load(spriteData,getLibOffset(i-60));
                        sprite.buildCache(0,0,-1,-1);
                        sprite.freeData();
                    }
                    closeLib();
                }
                break;
            }

            case 36:
                if(!flagAlt)
                {
                    // Slots 0–2 were filled in step 9 under the same `!flagAlt` condition, so they
                    // are non-null here.
                    for(int i=0;i<3;++i)
                    {
                        sprites[i].buildCache(0,0,-1,-1);
                        sprites[i].freeData();
                    }
                }
                break;

            case 37:
                if(!flagAlt)
                {
                    for(int i=3;i<6;++i)
                    {
                        sprites[i].buildCache(0,0,-1,-1);
                       sprites[i].freeData();
                    }
                }
                break;

            case 38:
                if(!flagAlt)
                {
                    for(int i=6;i<9;++i)
                    {
                        sprites[i].buildCache(0,0,-1,-1);
                        sprites[i].freeData();
                    }
                }
                break;

            case 39:
                if(!flagAlt)
                {
                    for(int i=9;i<13;++i)
                    {
                        sprites[i].buildCache(0,0,-1,-1);
                        sprites[i].freeData();
                    }
                }
                break;
        }

        System.out.println("s_loadingStep++;");

                // Incremented on every call, including steps with no case, so any call from step
                // 40 on does no loading and only waits for the exit check.
                loadStep++;

        // The loader leaves only after all steps have run and the `cursor` animation has finished;
        // until then, each call returns with no effect beyond the increment.
        if(loadStep>=loadStepLimit)
        {
            if (cursor.isFinished())
            {
                // Exit priority is: a forced `currentMapId`, then `dirtyFlag` (mode 1, state 80),
                // then `flagAlt` (state 110 or 150, chosen by `bonusFlag2`), then `needsRedraw`
                // (state 50), else state 30. For example, title item 39 sets both `flagAlt` and
                // `dirtyFlag`, so the `dirtyFlag` branch wins and clears both flags.
                if(currentMapId >=0)
                {
                    System.out.println("forced go to state:"+currentMapId);
                    setGameState(currentMapId);
                    currentMapId =-1;
                }
                else if(dirtyFlag)
                {
                    gameMode2=1;
                    setGameState(80);

                    dirtyFlag=false;
                    flagAlt=false;

                }
                else
                {
                    if ((flagAlt))
                    {
                        if(bonusFlag2)
                        {
                            setGameState(110);
                        }
                        else
                        {
                            setGameState(150);
                        }

                        flagAlt=false;

                    }
                    else if(needsRedraw)
                    {
                        setGameState(50);
                    }
                    else
                    {
                        setGameState(30);

                    }
                }
                
            }
        }
    }

    private static void updateInGame() {
        // Levels 40, 30 and 10, or an inactive game, draw the loading bar instead of the menu.
        if (gameLevel == 40 || gameLevel == 30 || gameLevel == 10 ||
            !inGameActive) {
            drawLoadingBar();
        } else          {
            drawMenu();
        }
    }

    /**
     * Frees every loaded sprite except the fixed menu slots, the shown slots 24 and 28, and the
     * character sprites in play. For example, in mode 0 with `mapCursorX` 2 and `mapCursorY` 5,
     * slots 15 and 18 are kept.
     */
    private static void releaseUnusedSprites() {
        int id3 = 0;
        int id2 = 0;
        // -1 matches no slot, so a second opponent is kept only when mode 3 sets this value.
        int id2b = -1;
        if (gameMode2 == 0 || gameMode2 == 1) {
            id2 = 13 + mapCursorX;
            id3 = 13 + mapCursorY;
        } else if (gameMode2 == 3) {
            id2 = 13 + activeCharacter;
            id3 = 13 + getShopValue(opponentCharacter);
            // Mode 3 also keeps the next opponent from the shop list, but only when
            // `opponentCharacter` is below 8.
            if (opponentCharacter < 8) {
                id2b = 13 + getShopValue(opponentCharacter + 1);
            }
        } else {
            id2 = 13 + activeCharacter;
            id3 = 13 + opponentCharacter;
        }
        // keep the menu sprites and the sprites of the characters in play
        for (int i = 0; i < sprites.length; i++) {
            if (i != 0 && i != 1 && i != 2 && i != 3 && i != 6 && i != 12 && i != 8 &&
                i != 9 && i != 10 && i != id2 && i != id3 && i != id2b && i != 24 && i != 28) {
                if (sprites[i] != null) {
                    sprites[i].release();
                    sprites[i] = null;
                }
            }
        }
    }

    private static void updateIntroScreen() {
        if (subState == 0) {
            // Clears the front buffer to black before the first frame set is applied.
            frontGraphics.setColor(0x000000);
            frontGraphics.fillRect(0, 0, screenWidth, screenHeight);

            setCurrentFrameSet(0);
            applyFrameSet();

            initMenu(colorTableA, 3);

            menuCursor = 0;

            drawAll(true);

            needsRedraw = false;

            subState = 10;
        }
        int sel;
        // A positive return value is a confirmed item id; item 23 also sets `demoFlag` before
        // moving to state 40.
        if ((sel = handleMenuInput2()) > 0) {
            demoFlag = sel == 23;
            setGameState(40);
        }
    }

    /**
     * Redraws the background and fixed items of one menu layout; `resetFrames` runs between them,
     * before any items are drawn.
     */
    private static void initMenuLayout() {
        drawBackground();

        resetFrames();

        drawMenuItem(7, 45);
        drawMenuItems();
        drawMenuFrame(-1, 20);
    }

    /**
     * Shows the splash image and waits about three seconds before moving to state 50.
     */
    private static void updateSplashTimer() {
        if (subState == 0) {
            setCurrentFrameSet(1);

            applyFrameSet();

            background.paintFrame(frontGraphics, 0, 0, 0, 0);

            drawAll(true);
            playIfChanged(11);

            subState = 10;
        }

        // Only the first call after entry records the start time, because `networkFlag` then stays
        // true until the wait ends.
        if (!networkFlag) {
            sessionId = System.currentTimeMillis();
        }

        networkFlag = true;

        // The comparison is `<=`: with a start time t, a call at t+3000 still returns, and one at
        // t+3001 moves on.
        if (System.currentTimeMillis() - sessionId <= 3000L) {
            return;
        }

        setGameState(50);

        // Clearing the flag makes the next entry to this screen start a new timer.
        networkFlag = false;
    }

    private static void initOptionsScreen() {
        drawBackground();

        resetFrames();

        drawMenuItem(3, 53);
        drawMenuItem(5, 218);
    }

    private static void updateTitleMenu() {
        if (subState == 0) {
            setCurrentFrameSet(2);
            applyFrameSet();

            background.paintFrame(frontGraphics, 0, 0, 0, 0);

            initMenuScrolled(mainMenuItems, 3, 3);

            // Items 15 and 16 get flag value 1 when the `Device` check reports the feature
            // unavailable, and 8 otherwise.
            if (!Device.isOptionAvailable()) {
                setOptionFlag(15, 1);
            } else {
                setOptionFlag(15, 8);
            }
            if (!Device.isIgpLiveAvailable()) {
                System.out.println("set igp Live disabled!");
                setOptionFlag(16, 1);
            } else {
                setOptionFlag(16, 8);
            }
            cheatStep = 0;
            adsHidden = false;

            // Case 43 stores `currentLevel` in `savedLevel` before opening its question. Coming
            // back with an unchanged level therefore skips `playIfChanged(11)`, and `savedLevel`
            // is then reset to 0.
            if (savedLevel != currentLevel) {
                playIfChanged(11);
            }
            savedLevel = 0;

            // Records the arrow's rest x so the wobble and the phase 3 reset are measured from it.
            arrowStep = currentFrames[9][1];

            scrollAccumulator = 0;
            flagPending = true;
            arrowFrame = 0;
            gameMode2 = -1;

            subState = 10;
        }
        // Returns 0 while the selection animation runs; once `arrowFrame` reaches 3, it returns
        // the chosen id on every call until the switch leaves the state.
        int id = updateMenuScroll();
        setItemFrames(7, 6, 0);
        switch (id) {
            case 15:
                saveLanguage();
                return;
            case 16:
                saveOptions();
                return;
            case 37:
                gameMode2 = 0;
                setGameState(80);
                return;
            case 38:
                setGameState(20);
                flagAlt = true;
                return;
            case 39:
                setGameState(20);
                flagAlt = true;
                dirtyFlag = true;
                return;
            case 40:
                setGameState(70);
                return;
            case 41:
                setGameState(120);
                return;
            case 42:
                setGameState(290);
                return;
            case 43:
                savedLevel = currentLevel;
                showQuestion(43, 2, gameState2, 0, 2, 24);
                break;
        }
    }

    /**
     * Runs the selection animation in four phases and returns the chosen item id only in phase 3.
     * For example, with `cursorPrevX` 0 and `menuCursor` 2, the selected item's layout row is 5.
     */
    private static int updateMenuScroll() {
        int id = 3 + menuCursor - cursorPrevX;
        // Vertically centres arrow row 9 on the selected item: the item's y plus half its height.
        currentFrames[9][2] = (short) (currentFrames[id][2] + (currentFrames[id][4] >> 1));
        if (arrowFrame == 3) {
            // Phase 3 puts the item back at the x saved in `scrollSnapX` and the arrow at its rest
            // x, so the menu looks unchanged while the result is returned.
            currentFrames[id][1] = scrollSnapX;
            currentFrames[9][1] = (short) arrowStep;
            return countB;
        }

        if (arrowFrame == 2) {
            // Phase 2 slides the selected item right until its x passes `screenWidth`.
            scrollAccumulator += frameDelta * 102400;

            currentFrames[id][1] = (short) (scrollAccumulator >> 8);
            if (currentFrames[id][1] > screenWidth) {
                arrowFrame = 3;
            }
        } else if (arrowFrame == 1) {
            scrollAccumulator += frameDelta * 102400;
            System.out.println("s_mainMenuOffsetX:" + scrollAccumulator);
            currentFrames[9][1] = (short) (arrowStep + (scrollAccumulator >> 8));
            int width = sprites[currentFrames[9][3]].getFrameWidth(currentFrames[9][4]);
            // Once the arrow's right edge reaches `countA`, the arrow is clamped there, and the
            // accumulator is reseeded from the item's x (times 256) so phase 2 starts from where
            // the item stands.
            if (currentFrames[9][1] + width >= countA) {
                currentFrames[9][1] = (short) (countA - width);
                arrowFrame = 2;

                scrollAccumulator = currentFrames[id][1] << 8;
                scrollSnapX = currentFrames[id][1];
            }
        } else if (arrowFrame == 0) {
            int id2 = 0;
            countB = handleMenuInput2();
            // A positive value in row 8, column 12 discards any selection made this frame.
            if (currentFrames[8][12] > 0) {
                countB = 0;
            }
            // The offset is computed fresh from `frameDelta` each frame, not summed. For example,
            // a `frameDelta` of 50 gives 512 units, which moves the arrow 2 px. Only values of 250
            // or more reach the ±2560 clamp that flips the direction.
            scrollAccumulator = (flagPending?1:-1)*(frameDelta * 10240 / 1000);
            if (scrollAccumulator >= 2560) {
                scrollAccumulator = 2560;
                flagPending= false;
            } else if (scrollAccumulator <= -2560) {
                scrollAccumulator = -2560;
                flagPending = true;
            }
            currentFrames[9][1] = (short) (arrowStep + (scrollAccumulator >> 8));
            if (countB>0) {
                int textWidth = pageHeight(fontArray[1], characterNames[menuCursor]);
                // Target x is the item's centre minus half the label width, so the arrow stops
                // where the centred label would begin.
                countA = currentFrames[id][1] + (currentFrames[id][3] >> 1) - (textWidth >> 1);
                arrowFrame = 1;
            }
        }
        return 0;
    }

    /**
     * Draws the visible menu entries starting at `cursorPrevX`, wrapping around `characterNames`,
     * and assigns them consecutive layout rows starting at `menuFrameStart`.
     */
    private static void drawMenuSprites() {
        // The global `AchievementData.enabled` is switched off while the cursor animation is
        // painted, so its old value is saved and restored at the end.
        boolean _e = AchievementData.enabled;

        int size = cursorY < 0 ? characterNames.length : cursorY;
        int fid = menuFrameStart;
        // A hidden entry (bit 1) increases `size`, which extends both loop bounds by one so the
        // next entry takes its slot. For example, with 5 names and `cursorPrevX` -1, the first
        // entry drawn is index 4.
        for (int i = cursorPrevX; i < cursorPrevX + size && fid < menuFrameStart + size; i++) {
            int j = i;
            if (i >= characterNames.length) {
                j -= characterNames.length;
            } else if (j < 0) {
                j += characterNames.length;
            }
            if ((ballScores[j] & 1) != 0) {
                size++;
            } else {
                resetAndAppendText(characterNames[j]);
                if ((ballScores[j] & 2) != 0) {
                    writeString(" ");
                    appendText(ballScores[j] >> 16);
                }
                if ((ballScores[j] & 8) != 0) {
                    drawSprite(fid, false);
                } else if ((ballScores[j] & 32) != 0) {
                    drawSpriteDefault(fid);
                } else {
                    drawSpriteDataPos(fid, fontData, fontLength, j == menuCursor ? 2 : 0);
                }
                if (j == menuCursor) {
                    // The cursor animation is placed 184 px right of and 14 px above the entry's
                    // frame position.
                    int tx = getFrameX(fid) - 16 + 200;
                    int ty = getFrameY(fid) - 7 - 7;
                    if (cursorVisible) {
                        AchievementData.enabled = false;
                        currentFont.setPosition(tx, ty);
                        if (currentFont.isFinished()) {
                            currentFont.restart();
                        }
                        currentFont.paint(backGraphics);
                        currentFont.update();
                        // Redraws the selected label in mode 2 so it appears on top of the cursor
                        // animation.
                        drawSpriteDataPos(fid, fontData, fontLength, 2);
                    }
                }
                if ((ballScores[j] & 8) != 0) {
                    // The blinking icon is drawn only while the cursor animation is hidden, and
                    // only when the matching hint flag is still 0.
                    if (characterNames[j] == 15 && hintFlags[0] == 0) {
                        if (!cursorVisible) {
                            drawBlinkingIcon(fid);
                        }
                    }
                }
                if ((ballScores[j] & 32) != 0) {
                    if (hintFlagsB[0] == 0) {
                        if (!cursorVisible) {
                            drawBlinkingIcon(fid);
                        }
                    }
                }
                if ((ballScores[j] & 4) != 0) {
                    int x = getFrameX(fid);
                    int y = getFrameY(fid);
                    short w = currentFrames[fid][3];
                    short h = currentFrames[fid][4];
                    // Bit 4 dims the entry by covering its frame with black at alpha 0xaa.
                    Sprite.fillAlphaRect(backGraphics, x, y, w, h, 0xaa000000);
                }
                fid++;
            }
        }
        if (arrowFrame == 2) {
            // While the selected item slides off in phase 2, the clip is set back to the full
            // screen.
            backGraphics.setClip(0, 0, screenWidth, screenHeight);
        }
        AchievementData.enabled = _e;
    }

    private static void renderMenuFrame() {
        drawBackground();

        resetFrames();

        drawMenuSprites();
    }

    private static void drawSprite(int fid, boolean shadow) {
        // `shadow` true uses mode 2, the same mode as the selected label; false uses mode 3, the
        // same as `drawSpriteDefault`.
        int mode = shadow ? 2 : 3;
        drawSpriteDataPos(fid, fontData, fontLength, mode);
    }

    private static void drawSpriteDefault(int fid) {
        drawSpriteDataPos(fid, fontData, fontLength, 3);
    }

    private static void drawBlinkingIcon(int fid) {
        // Visible during the second half of each second: a `blinkPhaseTime` of 1700 gives 700 and
        // the icon is drawn, while 1300 gives 300 and it is not.
        if (blinkPhaseTime % 1000L > 500L) {
            int y = getFrameY(fid);
            short h = currentFrames[fid][4];
            int th = sprites[3].getFrameHeight(11);
            int tw = sprites[3].getFrameWidth(9);
            // Shift binds looser than subtraction, so this is `(h - th) >> 1`: with h 30 and th
            // 10, the icon's y is the frame's y plus 10, centring it vertically.
            sprites[3].paintFrame(backGraphics, 11, 320 + 155 + (tw >> 1), y + (h - th >> 1), 0);
        }
    }

    private static void updateGameStart() {
        if (subState == 0) {
            setCurrentFrameSet(19);

            applyFrameSet();

            // Column 3 of rows 0 and 1 receives the sprite slot (13 plus the character index), and
            // column 4 of rows 9 and 10 receives the bare character index, matching the slots kept
            // by `releaseUnusedSprites`.
            if (gameMode2 == 0 || gameMode2 == 1) {
                currentFrames[0][3] = (short) (13 + mapCursorX);
                currentFrames[1][3] = (short) (13 + mapCursorY);
                currentFrames[9][4] = (short) mapCursorX;
                currentFrames[10][4] = (short) mapCursorY;
            } else if (gameMode2 == 3) {
                currentFrames[0][3] = (short) (13 + activeCharacter);
                currentFrames[1][3] = (short) (13 + getShopValue(opponentCharacter));
                currentFrames[9][4] = (short) activeCharacter;
                currentFrames[10][4] = (short) getShopValue(opponentCharacter);
            } else if (gameMode2 == 2) {
                currentFrames[0][3] = (short) (13 + activeCharacter);
                currentFrames[1][3] = (short) (13 + opponentCharacter);
                currentFrames[9][4] = (short) activeCharacter;
                currentFrames[10][4] = (short) opponentCharacter;
            }

            drawAll(true);

            subState = 10;
        }

        if (keyState != 0) {
            // Any pressed key state without bit 2097152 stops all sound and shows the help screen;
            // when that bit is set, the screen stays.
            if ((keyState & 2097152) == 0) {
                stopAllSound();

                drawHelpScreen2();
            }
        }
    }

    private static void drawBlinkingText() {
        drawBackground();
        resetFrames();
        // Uses the same half-second blink as `drawBlinkingIcon`, timed by `currentTime`.
        if (currentTime % 1000L > 500L) {
            drawMenuItem(11, 743);
        }
    }

    /**
     * Fills on the front buffer, while `fillBackBufferRect` below fills the same black on the back
     * buffer.
     */
    private static void fillScreenRect(int x, int y, int w, int h) {
        frontGraphics.setColor(0);
        frontGraphics.fillRect(x, y, w, h);
    }

    private static void fillBackBufferRect(int x, int y, int w, int h) {
        backGraphics.setColor(0x000000);
        backGraphics.fillRect(x, y, w, h);
    }
}
