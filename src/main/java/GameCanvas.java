/*
 * Runs the game screen and keeps almost all game state in static fields, so every method and every
 * instance reads and writes the same values. The static initializer fills the tables used
 * elsewhere: menu and label ids, rosters, bracket arrays, stage and reward tables, colour sets,
 * path data, and fixed-size pools for actors, sounds, tracks, particles and effects. Key handling
 * has two paths. keyPressed ORs mapped action bits into pressedKeys unless lockLevel is positive.
 * The mapKeyFlags methods turn keyState into one code and switch to state 50 when Device accepts
 * it. initState sets the lock level and clears the input counters, and the save methods change
 * state, write a one-shot flag record and persist settings through Device.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Implements Runnable and GameListener on a Canvas; because every field below is static, any
 * second instance would share and overwrite the same game state.
 */
public final class GameCanvas extends Canvas implements Runnable, GameListener
{
    /**
     * Bitmask of currently held keys; the mapKeyFlags methods test it against fixed masks and
     * initState clears it to 0.
     */
    public static int keyState;
    static long[] globalTimes = new long[21];
    public static int s_gameState;
    static boolean isLoading;
    /**
     * Holds 150 slots, all null until sprites are loaded into them.
     */
    public static Sprite[] s_sprites;
    static int[] animFrames;
    static int[] objectIds;
    static long s_lastTime;
    /**
     * -1 means nothing is selected; valid selections are non-negative indices.
     */
    static int selectedIndex;
    static boolean menuOpen;
    /**
     * The final arrays are assigned once, in the static initializer below, and never replaced;
     * their contents are still writable.
     */
    static final int[] mainMenuSoftKeys;
    static boolean hintVisible;
    static int[] mainMenuItems;
    static boolean soundInitialized;
    static boolean musicPlaying;
    static boolean vibrationActive;
    static final int[] levelOrder;
    static final int[] tutorialTexts;
    static final int[] pauseSoftKeys;
    static final int[] difficultyLabels;
    static boolean confirmPending;
    static final int[] stageMap;
    static int stageCursor;
    static final int[] optionsMenuItems;
    static int[] teamOrder;
    static int selectedMode;
    static int highlightedItem;
    static boolean isSaving;
    static boolean transitionActive;
    /**
     * Ten rows of nine entries; each row i lists every index from 0 to 9 except i itself, in a
     * fixed per-row order.
     */
    static final int[][] neighborTable;
    static boolean quickStartEnabled;
    static boolean replayMode;
    static final int[] helpPages;
    static final int[] shopCategories;
    static final int[] resultLabels;
    static final int[] confirmIcons;
    static final int[] creditsTexts;
    static final int[] homeRoster;
    static final int[] awayRoster;
    static final int[] reserveRoster;
    static final int[] bonusRoster;
    static int[] scoreDigits;
    static final int[] optionsSoftKeys;
    static int[] bracketRound8;
    static int[] bracketRound4;
    static int[] bracketRound2;
    static int[] bracketRound1;
    /**
     * Built from the four round arrays, so writing bracketRounds[0][k] changes bracketRound8[k];
     * the sizes halve from 8 to 1 round by round.
     */
    static final int[][] bracketRounds;
    static boolean tournamentActive;
    static final int[] tournamentMenuItems;
    static int[] podium;
    static final int[] medalLabels;
    static int winnerIndex;
    static int[] roundResults;
    /**
     * Index-parallel with targetScores, with 15 entries in three groups of five; the percentages
     * repeat 20 to 100 in each group.
     */
    static final int[] targetPercentages;
    static final int[] targetScores;
    static final int[][] gradientColors;
    static final int[] statLabels;
    static boolean statsVisible;
    static boolean recordBroken;
    static boolean firstRun;
    static boolean demoMode;
    public static boolean isInterrupted;
    static final int[] ratingLabels;
    static final int[] ratingLabelsAlt;
    static final int[] confirmSoftKeys;
    static final int[] resultMenuItems;
    static final int[] modeMenuItems;
    static final int[] yesNoLabels;
    static final int[] alternatingSides;
    static final int[] exitMenuItems;
    static int[] playerScores;
    static int scrollOffset;
    static boolean drawHud;
    static boolean slowMotion;
    static int[] trailPoints;
    static int[] playerPosX;
    static int[] playerPosY;
    static int[] playerTargetX;
    static int[] playerTargetY;
    static int[] playerStamina;
    static int[] playerCombo;
    static int[][] historyPairs;
    static int[][] formationSlots;
    static int[] formationIndex;
    /**
     * Two sides of nine objects each, shaped to match formationSlots so one index addresses both.
     */
    static Slot[][] formationObjects;
    static int[] cameraBounds;
    /**
     * Fixed capacity of 50; eventCount marks how many leading entries are in use.
     */
    static int[] eventQueue;
    static int eventCount;
    static int[] lastTouchedBy;
    static Actor[] activeActors;
    static boolean matchOver;
    public static int[] lightDirection;
    static int[] soundIds;
    static byte[][] soundData;
    static int[] soundLengths;
    static int[] soundVolumes;
    static int[] soundPriorities;
    static int soundCount;
    static int gameTimer;
    static int pendingState;
    static int currentRound;
    static int roundCount;
    static boolean roundStarted;
    /**
     * Actor storage and a draw list of 100 each, filled from index 0 up to actorCount and
     * drawListCount.
     */
    static Actor[] actorPool;
    static Actor[] actorDrawList;
    static int actorCount;
    static int drawListCount;
    static int spawnTimer;
    static int despawnTimer;
    public static final int[] skyColors;
    public static final int[] fieldColors;
    public static final int[] trackColors;
    public static final int[] lineColors;
    public static final int[] shadowColors;
    static int[][] frameOffsetsX;
    static int[][] frameOffsetsY;
    static int[][] frameWidths;
    static int[][] frameHeights;
    static int logoX;
    static int logoY;
    static int[] comboCounts;
    static int[] teamScores;
    static Actor[][] collisionPairs;
    static int[] itemCounts;
    /**
     * Rows vary in length; each shown row has nine leading values followed by an even-length run
     * of value pairs.
     */
    public static final int[][] challengeDefinitions;
    public static int[] unlockedChallenges;
    static int[][] bestTimes;
    static Object[][] messageQueue;
    static int[] layoutValues;
    static int messageCount;
    static int[] achievementFlags;
    static final int[] shopSpeedItems;
    static final int[] shopPowerItems;
    static final int[] shopControlItems;
    static final int[] shopStaminaItems;
    static final int[] shopSpecialItems;
    static boolean isPortrait;
    static boolean touchEnabled;
    /**
     * Each row is a whole number of six-value groups, e.g. the first row has one group and the
     * fifth has seven.
     */
    public static final int[][] pathSegments;
    static int[] touchX;
    static int[] touchY;
    /**
     * panelStart begins at minus panelWidth, which is -182 with the shown width.
     */
    static int panelWidth;
    static int panelStart;
    static int panelOffsetY;
    static int touchedIndex;
    static boolean keyLocked;
    public static boolean isSuspended;
    /**
     * Stays -1 until a model index is assigned.
     */
    static int deviceModel;
    static byte[] resourceData;
    /**
     * Seventeen track slots; the track arrays below share this index, so one slot's length,
     * timing, loop, volume and loaded flag sit at the same position.
     */
    static byte[][] trackData;
    static int[] trackLengths;
    static long[] trackStartTimes;
    static long[] trackDurations;
    static int[] trackLoops;
    static int[] trackVolumes;
    static boolean[] trackLoaded;
    static boolean audioBusy;
    static long audioTime;
    static boolean audioMuted;
    static int[] particleX;
    static int[] particleY;
    static byte[] particleLife;
    static int[] effectX;
    static int[] effectY;
    static int[] effectDX;
    static int[] effectDY;
    static byte[] effectType;
    static byte[] effectFrame;
    static byte[] effectAlpha;
    static int[] effectTimer;
    /**
     * Byte buffer of 2000 with saveBufferPos as the next write offset, which starts at 0.
     */
    static byte[] saveBuffer;
    static int saveBufferPos;
    static byte[] recordHeader;
    static int s_currentLanguage;
    static boolean languageChosen;
    /**
     * Each entry has exactly one bit set.
     */
    static final int[] keyMasks;
    static Graphics screenGraphics;
    static Graphics bufferGraphics;
    static Sprite[] backgroundSprites;
    static byte[] hintFlags;
    static byte[] defaultRecord;
    static byte[] saveDataA;
    static byte[] hintFlagsB;
    static boolean savePending;
    static boolean loadPending;
    static boolean soundOn;
    static boolean vibrationOn;
    static final int[] difficultyBonus;
    static final int[] stageTiers;
    static final boolean[] stageBonus;
    static boolean bonusActive;
    static boolean[] stageUnlocked;
    static int[] stageScores;
    static int[] stageStars;
    static boolean[] stageCleared;
    static int[] itemPrices;
    static int[][] itemLevels;
    static final int[] upgradeCosts;
    static int money;
    static int selectedItem;
    /**
     * Index-parallel with rewardAmounts; entry 8 is -1 in both tables, and entry 9 pairs threshold
     * 0 with 15000.
     */
    static int[] rewardThresholds;
    static int[] rewardAmounts;
    static int totalCoins;
    static int[] recentItems;
    static boolean[] readyFlags;
    static int[] readyTimers;
    static boolean helpShown;
    static boolean loadingScreen;
    static boolean showTips;
    static boolean fastForward;
    static int queuedAction;
    static boolean allowInput;
    static int inputDelay;
    static boolean waitingForRelease;
    static long pauseTime;
    static final int[] loadingTips;

    static {
        int[][] softKeyRects = {{25, 20, 30, 30}, {192, 20, 30, 30}};
        int[][] touchButtonRects = {{11, 98, 55, 55}, {173, 98, 55, 55}};
        isLoading = false;
        // Allocates the sprite slots only; the Sprite objects themselves are created elsewhere.
        s_sprites = new Sprite[150];
        objectIds = new int[100];
        s_lastTime = 0L;
        selectedIndex = -1;
        menuOpen = false;
        mainMenuSoftKeys = new int[]{23, 24};
        hintVisible = false;
        mainMenuItems = new int[]{37, 38, 39, 15, 16, 40, 41, 42, 43};
        soundInitialized = false;
        musicPlaying = false;
        vibrationActive = false;
        // Ten entries: 0 through 8, then 0 again at the end.
        levelOrder = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 0};
        tutorialTexts = new int[]{10, 11, 12, 13, 46, 750};
        int[] localDifficultyLabels = {47, 48, 49};
        pauseSoftKeys = new int[]{23, 24};
        difficultyLabels = new int[]{47, 48, 49};
        confirmPending = false;
        int[] firstStages = {0, 5, 9};
        // A permutation of 0 to 9 that swaps 1 with 5 and 2 with 9 and leaves the rest in place,
        // so applying it twice gives back the starting index, e.g. 2 gives 9 and 9 gives 2.
        stageMap = new int[]{0, 5, 9, 3, 4, 1, 6, 7, 8, 2};
        stageCursor = 0;
        optionsMenuItems = new int[]{67, 44, 68, 69, 70, 71};
        // Another self-inverse permutation of 0 to 9 that swaps 0 with 2 and 6 with 7.
        teamOrder = new int[]{2, 1, 0, 3, 4, 5, 7, 6, 8, 9};
        selectedMode = 2;
        highlightedItem = -1;
        transitionActive = false;
        neighborTable = new int[][]{{9, 1, 2, 3, 4, 5, 6, 7, 8}, {9, 2, 3, 4, 5, 0, 6, 7, 8}, {9, 1, 3, 4, 5, 0, 6, 7, 8},
                {0, 1, 2, 4, 5, 9, 6, 7, 8}, {9, 1, 2, 3, 5, 0, 6, 7, 8}, {0, 1, 2, 3, 4, 9, 6, 7, 8},
                {0, 1, 2, 3, 4, 5, 9, 7, 8}, {9, 1, 2, 3, 4, 5, 0, 6, 8}, {0, 1, 2, 3, 4, 5, 9, 6, 7},
                {0, 1, 2, 3, 4, 5, 6, 7, 8}};
        quickStartEnabled = false;
        replayMode = false;
        helpPages = new int[]{55, 56, 57, 59};
        shopCategories = new int[]{61, 62, 63, 64, 65};
        resultLabels = new int[]{78, 79, 80};
        confirmIcons = new int[]{700, 699};
        creditsTexts = new int[]{122, 123, 124, 125, 718};
        homeRoster = new int[]{127, 128, 129, 130, 131, 132, 133, 134};
        awayRoster = new int[]{135, 136, 137, 138, 139, 140, 141, 142};
        reserveRoster = new int[]{143, 144, 145, 146, 147, 148, 149, 150};
        bonusRoster = new int[]{151, 152, 153, 154, 155, 156, 157, 158};
        scoreDigits = new int[7];
        optionsSoftKeys = new int[]{23, 24};
        bracketRound8 = new int[8];
        bracketRound4 = new int[4];
        bracketRound2 = new int[2];
        bracketRound1 = new int[1];
        // Stores references rather than copies, so later writes to bracketRound8 through
        // bracketRound1 are visible through this table.
        bracketRounds = new int[][]{bracketRound8, bracketRound4, bracketRound2, bracketRound1};
        tournamentActive = false;
        tournamentMenuItems = new int[]{206, 200, 201, 202, 203, 43};
        podium = new int[3];
        medalLabels = new int[]{334, 335, 336};
        winnerIndex = -1;
        roundResults = new int[10];
        // Fifteen targets, index-parallel with targetScores; e.g. index 7 pairs 60 with 6000.
        targetPercentages = new int[]{20, 40, 60, 80, 100, 20, 40, 60, 80, 100, 20, 40, 60, 80, 100};
        targetScores = new int[]{800, 2000, 8000, 12000, 15000, 1000, 3000, 6000, 10000, 14000, 800, 1500, 5000, 8000, 10000};
        gradientColors = new int[][]{{33224, 34006, 35830, 8439547}, {52736, 58624, 65280, 8454016},
                {14031872, 15016704, 16133120, 16488064}};
        statLabels = new int[]{23, 24, 25, 26, 27, 28, 43, 29, 30, 32, 33, 34, 35, 36, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53,
                54};
        statsVisible = false;
        recordBroken = false;
        firstRun = true;
        demoMode = false;
        isInterrupted = false;
        ratingLabels = new int[]{208, 209, 210, 211, 212};
        ratingLabelsAlt = new int[]{208, 209, 210, 211, 212};
        confirmSoftKeys = new int[]{23, 24};
        resultMenuItems = new int[]{514, 512, 513, 203};
        modeMenuItems = new int[]{683, 682, 684, 77};
        yesNoLabels = new int[]{33, 34};
        alternatingSides = new int[]{0, 1, 0, 1};
        exitMenuItems = new int[]{32, 31, 667};
        playerScores = new int[2];
        drawHud = true;
        slowMotion = false;
        trailPoints = new int[16];
        playerPosX = new int[2];
        playerPosY = new int[2];
        playerTargetX = new int[2];
        playerTargetY = new int[2];
        playerStamina = new int[2];
        playerCombo = new int[2];
        historyPairs = new int[15][2];
        formationSlots = new int[2][9];
        formationIndex = new int[2];
        formationObjects = new Slot[2][9];
        cameraBounds = new int[4];
        eventQueue = new int[50];
        eventCount = 0;
        // -1 for both sides means no player has touched yet.
        lastTouchedBy = new int[]{-1, -1};
        activeActors = new Actor[2];
        matchOver = false;
        // zero matrix and rotations by 90, 180 and 270 degrees
        int[][] zeroMatrix = {{0, 0, 0}, {0, 0, 0}, {0, 0, 0}};
        int[][] rotate90 = {{0, 1, 0}, {-1, 0, 0}, {0, 0, 1}};
        int[][] rotate180 = {{-1, 0, 0}, {0, -1, 0}, {0, 0, 1}};
        int[][] rotate270 = {{0, -1, 0}, {1, 0, 0}, {0, 0, 1}};
        // Starts as the zero vector until a direction is set.
        lightDirection = new int[]{0, 0, 0};
        soundIds = new int[8];
        soundData = new byte[8][];
        soundLengths = new int[8];
        soundVolumes = new int[8];
        soundPriorities = new int[8];
        soundCount = 0;
        gameTimer = 0;
        pendingState = -1;
        currentRound = 0;
        roundCount = 1;
        roundStarted = false;
        // Both arrays start empty, with counts at 0, so only indices below the counts hold
        // meaningful actors.
        actorPool = new Actor[100];
        actorDrawList = new Actor[100];
        actorCount = 0;
        drawListCount = 0;
        spawnTimer = 0;
        despawnTimer = 0;
        // Each colour table has four entries; fieldColors and lineColors hold identical values.
        skyColors = new int[]{2710726, 2648300, 5342184, 2710726};
        fieldColors = new int[]{11713449, 13097672, 11909802, 10063999};
        trackColors = new int[]{8608807, 11700557, 14988916, 11699788};
        lineColors = new int[]{11713449, 13097672, 11909802, 10063999};
        shadowColors = new int[]{3948087, 5133901, 3948086, 2170393};
        // Only the outer 13 rows are allocated; each inner array stays null until it is assigned.
        frameOffsetsX = new int[13][];
        frameOffsetsY = new int[13][];
        frameWidths = new int[13][];
        frameHeights = new int[13][];
        logoX = 385;
        logoY = 117;
        comboCounts = new int[8];
        teamScores = new int[2];
        // Up to 200 actor pairs, two actors per row.
        collisionPairs = new Actor[200][2];
        itemCounts = new int[8];
        challengeDefinitions = new int[][]{{-1, -1, 0, 1, 0, 0, 0, 657, 0, 3, 1}, {-1, 9, 0, 1, 0, 0, 0, 657, 0, 3, 2},
                {-1, 9, 0, 1, 0, 0, 0, 657, 0, 3, 3}, {-1, 9, 0, 1, 0, 0, 0, 657, 0, 3, 2},
                {-1, -1, 0, 7, 1, 0, 1, 650, 0, 2, -1, 3, -1, 4, -1, 6, -1, 9, -1, 10, -1, 11, -1},
                {-1, -1, 0, 1, 0, 0, 0, 657, 0, 3, 0},
                {-1, -1, 3, 5, 1, 0, 0, 650, 0, 1, -1, 2, -1, 3, -1, 4, -1, 5, -1, 6, -1},
                {-1, -1, 0, 8, 0, 0, 0, 650, 0, 1, -1, 2, -1, 3, -1, 4, -1, 5, -1, 6, -1, 7, -1, 8, -1},
                {-1, -1, 0, 1, 0, 0, 0, 650, 0, 2, -1, 3, -1}, {-1, 17, 0, 1, 0, 0, 0, 654, 0, 4, -1},
                {64, -1, 0, 1, 0, 0, 0, 650, 0, 1, -1, 6, -1}, {-1, -1, 0, 1, 0, 0, 0, 650, 0, 2, 0, 3, 1},
                {-1, -1, 0, 1, 0, 0, 0, 650, 0, 2, 3, 3, 5},
                {-1, -1, 0, 5, 0, 0, 0, 650, 0, 9, -1, 10, -1, 11, -1, 12, -1, 13, -1},
                {-1, -1, 0, 10, 0, 0, 0, 650, 0, 1, -1, 2, -1, 3, -1, 4, -1, 5, -1, 6, -1, 7, -1, 9, -1, 10, -1, 13, -1},
                {8, -1, 0, 1, 0, 0, 0, 657, 0, 3, 4}, {-1, 9, 0, 1, 0, 0, 0, 657, 0, 3, -1},
                {-1, 9, 0, 1, 0, 0, 0, 657, 0, 3, -1}, {-1, 7, 0, 1, 0, 0, 0, 655, 0, 1, -1},
                {-1, 9, 0, 1, 0, 0, 0, 657, 0, 3, -1}, {-1, 9, 0, 1, 0, 0, 0, 657, 0, 3, -1},
                {-1, -1, 0, 1, 0, 0, 0, 653, 0, 8, -1}, {-1, 9, 0, 1, 0, 0, 0, 657, 0, 3, -1},
                {8, -1, 0, 1, 0, 0, 0, 655, 0, 1, 1}, {-1, -1, 0, 1, 0, 0, 0, 650, 0, 1, -1, 6, -1},
                {4, -1, 0, 1, 0, 0, 0, 650, 0, 1, 0, 2, 5}, {-1, -1, 0, 1, 0, 0, 0, 650, 0, 3, -1, 7, -1},
                {-1, 49, 0, 1, 0, 0, 0, 656, 0, 4, -1, 5, -1}, {-1, -1, 0, 1, 0, 0, 0, 650, 0, 3, -1, 4, -1, 5, -1},
                {-1, -1, 0, 1, 0, 0, 0, 650, 0, 1, -1, 3, -1, 6, -1}, {4, -1, 0, 1, 0, 0, 0, 650, 0, 1, 3, 2, 2},
                {-1, -1, 0, 1, 0, 0, 0, 650, 0, 1, -1, 2, -1, 3, -1}};
        unlockedChallenges = new int[15];
        bestTimes = new int[5][2];
        // Sixty message rows of five Object fields each; messageCount counts the rows in use.
        messageQueue = new Object[60][5];
        layoutValues = new int[24];
        messageCount = 0;
        achievementFlags = new int[8];
        shopSpeedItems = new int[]{61, 532, 533, 534, 535};
        shopPowerItems = new int[]{62, 536, 537, 539, 540, 538};
        shopControlItems = new int[]{63, 541, 542, 544, 545, 543};
        shopStaminaItems = new int[]{64, 546, 547, 549, 550, 548};
        shopSpecialItems = new int[]{65, 552, 554, 556, 553};
        touchEnabled = false;
        pathSegments = new int[][]{{12514, 10590, 0, 0, 0, 15039}, {-11530, 11794, 0, 0, 0, 5239}, {3072, 16108, 0, 0, 0, 10008},
                {-4452, 15813, 1, 0, 0, 15275},
                {-13644, -9281, 0, 0, 0, 4139, 16400, -1038, 0, 0, 0, 4139, -11738, 11556, 0, 0, 0, 4883, 16275, 2535,
                0, 0, 0, 4374, -16435, 559, 0, 409600, 73728, 4414, 16186, -3108, 0, -466944, 180224, 4828, 4060, 15989,
                0, 0, 0, 3632}, {14950, 6718, 0, -253952, -131072, 17062},
                {-4042, 15957, 0, 0, 0, 13425, 15513, -5582, 0, 0, 0, 10296, 6305, -15237, 0, 0, 0, 8560, 3892, 16022,
                0, 0, 0, 7990, -14257, 8240, 0, 0, 0, 8125},
                {-13852, 8974, 0, 0, 0, 6541, 10942, -12307, 0, 0, 0, 8288, -16144, -2883, 0, 0, 0, 15358, 16227, -2763,
                0, 106496, -32768, 13399, -13377, 9671, 0, 0, 0, 10502, 10354, -12808, 0, 0, 0, 9600, -16419, -1523, 0,
                0, 0, 13489, 2050, 16256, 0, 0, 0, 10625}, {-4, -16494, 0, 27831, 489935, 19920},
                {12326, 10866, 1, 0, 0, 16034}, {-198, 16501, 0, 163840, 237568, 13140},
                {-1331, 16431, 0, -221184, 303104, 18660}, {-1442, -16421, 0, 0, 0, 20384},
                {-16370, 804, 0, -303104, -286720, 9265, -6788, 14982, 0, -335872, -311296, 9837, 806, -16446, 0,
                172032, 172032, 11325, -16410, 367, 0, 0, 425984, 18661, -5682, 15470, 0, 0, 0, 8618},
                {-8854, 13795, 0, 0, 0, 8540, 11441, 11731, 0, 0, 0, 8422, 12920, -10202, 0, 0, 0, 6787, -15921, -3936,
                0, 0, 0, 6216, -843, 16415, 0, 0, 0, 7362, 16187, 2839, 0, 0, 0, 7330, -15230, -6054, 1, -7898, 652,
                15265, 10393, 12826, 0, 0, 0, 6219, 16467, 660, 0, 0, 0, 16384, -5587, 15485, 0, 0, 0, 16384},
                {16182, 3176, 0, 188416, -49152, 17650}, {181, 16395, 1, 16535, 8512, 17752},
                {8068, 14281, 1, 0, 0, 18412}, {16182, -3183, 0, 0, 0, 12381}, {11976, 11257, 1, -48447, -22941, 19038},
                {-2275, 16244, 1, -8192, 0, 18402}, {14462, 7879, 0, 0, 0, 18239}, {-601, 16454, 0, 0, 0, 11574},
                {-16434, 1514, 0, 0, 0, 13042}, {-10115, 12896, 0, 18720, 523676, 16153},
                {8431, -14129, 0, -65145, 520339, 16384}, {12453, -10651, 0, 334374, 403921, 16384},
                {-2464, 16248, 0, 376832, 270336, 15330}, {-10061, -13054, 0, -203000, -24576, 13289},
                {-16050, -3871, 0, 294912, -385024, 16384}, {-16338, -1458, 0, 31864, 434176, 17903},
                {-15307, -6111, 0, -196863, -486017, 14272}};
        touchX = new int[5];
        touchY = new int[5];
        panelWidth = 182;
        // Derived from panelWidth, so changing the width moves the starting position with it.
        panelStart = -panelWidth;
        panelOffsetY = -80;
        touchedIndex = -1;
        keyLocked = false;
        isSuspended = false;
        String[] nokiaModels = {null, "N93", "N95", "6120", "5700", "6110", "N81", "6290", "N73", "N75", "N76"};
        String[] firmwareVersions = {null, "10.0.025"};
        String[] firmwareRevisions = {null, "R1KG001"};
        String[] sonyEricssonModels = {null, "K800", "S500", "W880", "K790", "K810", "W580", "K850i"};
        deviceModel = -1;
        resourceData = null;
        trackData = new byte[17][];
        trackLengths = new int[17];
        trackStartTimes = new long[17];
        trackDurations = new long[17];
        trackLoops = new int[17];
        trackVolumes = new int[17];
        trackLoaded = new boolean[17];
        audioBusy = false;
        audioTime = 0L;
        audioMuted = false;
        particleX = new int[100];
        particleY = new int[100];
        particleLife = new byte[100];
        effectX = new int[10];
        effectY = new int[10];
        effectDX = new int[10];
        effectDY = new int[10];
        effectType = new byte[10];
        effectFrame = new byte[10];
        effectAlpha = new byte[10];
        effectTimer = new int[10];
        // Save bytes are staged here before being written out; the 2000-byte size caps one
        // record's payload.
        saveBuffer = new byte[2000];
        saveBufferPos = 0;
        recordHeader = new byte[10];
        byte[] hexDigits = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102};
        s_currentLanguage = -1;
        languageChosen = false;
        keyMasks = new int[]{1, 2, 8, 128, 512};
        screenGraphics = null;
        bufferGraphics = null;
        backgroundSprites = new Sprite[2];
        // A one-byte record holding -1.
        defaultRecord = new byte[]{-1};
        savePending = false;
        loadPending = false;
        soundOn = true;
        vibrationOn = true;
        // Bonus steps of 10 per difficulty level, from 0 to 30.
        difficultyBonus = new int[]{0, 10, 20, 30};
        // Ten stage entries, index-parallel with stageBonus, stageUnlocked, stageScores,
        // stageStars and stageCleared.
        stageTiers = new int[]{0, 0, 0, 1, 1, 2, 2, 3, 3, 0};
        stageBonus = new boolean[]{false, false, false, true, false, true, true, false, true, true};
        bonusActive = false;
        stageUnlocked = new boolean[10];
        stageScores = new int[10];
        stageStars = new int[10];
        stageCleared = new boolean[10];
        itemPrices = new int[8];
        itemLevels = new int[4][8];
        // Eight upgrade costs rising from 50 to 250.
        upgradeCosts = new int[]{50, 75, 100, 125, 150, 175, 200, 250};
        money = 0;
        selectedItem = -1;
        rewardThresholds = new int[]{10, 50, 100, 150, 200, 300, 400, 500, -1, 0};
        rewardAmounts = new int[]{160, 200, 300, 750, 1000, 2500, 5000, 7500, -1, 15000};
        totalCoins = 0;
        // Three slots, all -1 meaning empty.
        recentItems = new int[]{-1, -1, -1};
        readyFlags = new boolean[2];
        readyTimers = new int[2];
        helpShown = false;
        loadingScreen = false;
        showTips = true;
        fastForward = false;
        queuedAction = -1;
        allowInput = true;
        inputDelay = 0;
        waitingForRelease = false;
        pauseTime = 0L;
        loadingTips = new int[]{751, 753, 752, 754, 755, 757, 758, 756};
    }

    /**
     * Picks one code from keyState by fixed priority, where the first matching mask wins, then
     * switches to state 50 if Device.isActionKey accepts that code.
     */
    private static void mapKeyFlags() {
        int n = 0;
        // Order matters: for keyState 0x8020 the 0x8000 test matches first and gives 26, although
        // bit 0x20 alone would give 25. With no matching bit, n stays 0 and 0 is still passed to
        // isActionKey.
        if ((keyState & 0x8000) != 0) {
            n = 26;
        } else if ((keyState & 0x14020) != 0) {
            n = 25;
        } else if ((keyState & 0x404) != 0) {
            n = 21;
        } else if ((keyState & 0x900) != 0) {
            n = 32;
        } else if ((keyState & 0x1010) != 0) {
            n = 23;
        } else if ((keyState & 0x2040) != 0) {
            n = 24;
        }
        boolean bl;
        if (bl = Device.isActionKey(n)) {
            GameCanvas.setGameState(50);
        }
    }//fin

	/**
	 * Switches to state 1000 before saving, stops all sound, then stores s_currentLanguage in
	 * Device under the key that GetText(52) returns.
	 */
	private static void saveLanguage() {
	  GameCanvas.setGameState(1000);
	  // One-shot write: record 4 is saved only while the first flag byte is 0. That byte is then
	  // 1, so later calls skip the write.
	  if (hintFlags[0] == 0) {
	   hintFlags[0] = 1;
	   saveRecord(4, hintFlags);
	  }
	  stopAllSound();
	  System.out.println("s_currentLanguage: " + s_currentLanguage);
	  Device.storeValue(GetText(52), s_currentLanguage);
	 }

    /**
     * Stops sound before switching to state 1150, then conditionally writes record 6 from
     * hintFlagsB and finishes with Device.flushState.
     */
    private static void saveOptions() {
        stopAllSound();
        GameCanvas.setGameState(1150);
        if (hintFlagsB[0] == 0) {
            saveDataA[0] = 1;
            saveRecord(6, hintFlagsB);
        }
        Device.flushState();
    }

    /**
     * Same priority order and result codes as mapKeyFlags but with narrower masks, e.g. keyState
     * 0x20 alone gives 25 there but leaves n at 0 here.
     */
    private static void mapKeyFlagsAlt() {
        int n = 0;
        if ((keyState & 0x8000) != 0) {
            n = 26;
        } else if ((keyState & 0x14000) != 0) {
            n = 25;
        } else if ((keyState & 0x400) != 0) {
            n = 21;
        } else if ((keyState & 0x800) != 0) {
            n = 32;
        } else if ((keyState & 0x1000) != 0) {
            n = 23;
        } else if ((keyState & 0x2000) != 0) {
            n = 24;
        }
        boolean bl;
        if (bl = Device.isActionKey(n)) {
            GameCanvas.setGameState(50);
        }
    }//fin

    /**
     * Stores n as the input lock level and zeroes the key and frame counters. keyPressed ignores
     * keys while lockLevel is above 0, so initState(0) re-enables input and a positive value
     * blocks it.
     */
    private static void initState(int n) {
        GameCanvas.lockLevel = n;
        GameCanvas.frameSkip = 0;
        GameCanvas.keyState = 0;
        GameCanvas.keyState2 = 0;
        GameCanvas.pressedKeys = 0;
        GameCanvas.lastAction = 0;
        GameCanvas.tickCounter = 0;
        GameCanvas.frameCounter2 = 0;
        GameCanvas.frameTicks = 0;
        GameCanvas.cameraOffset2 = 0;
    }

/**
 * isPaused and clipColor are set before the lock check, so they change even while input is locked.
 */
public final void keyPressed(int keyCode) {
    isPaused = true;
    GameCanvas.clipColor = keyCode;
    if (GameCanvas.lockLevel > 0) {
        return;
    }
    // Bits are ORed in, so several presses add up in pressedKeys until something clears it, such
    // as initState.
    final int actionBits = mapKey(keyCode);
    Thread.yield();
    GameCanvas.pressedKeys |= actionBits;
}
}
