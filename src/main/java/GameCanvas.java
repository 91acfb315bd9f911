/*
 * Runs the game screen and keeps almost all game state in static fields, so every method and every
 * instance reads and writes the same values. The static initializer fills the tables used
 * elsewhere: menu and label ids, rosters, bracket arrays, stage and reward tables, colour sets,
 * path data, and fixed-size pools for actors, sounds, tracks, particles and effects. Key handling
 * has two paths. keyPressed ORs mapped action bits into keyPressBits unless repeatDelay is positive.
 * The mapKeyFlags methods turn keyState into one code and switch to state 50 when Promo accepts
 * it. initState sets the lock level and clears the input counters, and the save methods change
 * state, write a one-shot flag record and persist settings through Promo.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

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
    static long[] ballBits = new long[21];
    public static int gameState2;
    static boolean isLoading;
    /**
     * Holds 150 slots, all null until sprites are loaded into them.
     */
    public static Sprite[] sprites;
    static int[] animFrames;
    static int[] ballScores;
    static long s_lastTime;
    /**
     * -1 means nothing is selected; valid selections are non-negative indices.
     */
    static int currentMapId;
    static boolean menuOpen;
    /**
     * The final arrays are assigned once, in the static initializer below, and never replaced;
     * their contents are still writable.
     */
    static final int[] soundPromptItems;
    static boolean hintVisible;
    static int[] mainMenuItems;
    static boolean soundInitialized;
    static boolean musicPlaying;
    static boolean vibrationActive;
    static final int[] bracketColumnIndex;
    static final int[] rewardIds;
    static final int[] hintIds;
    static final int[] bonusIds;
    static boolean confirmPending;
    static final int[] characterOrder;
    static int stageCursor;
    static final int[] pubMenuItems;
    static int[] paletteOrder;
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
    static final int[] bannerIds;
    static final int[] homeRoster;
    static final int[] challengeItemsB;
    static final int[] challengeItemsC;
    static final int[] challengeItemsD;
    static int[] choiceList;
    static final int[] optionsSoftKeys;
    static int[] bracketZoneA;
    static int[] bracketZoneB;
    static int[] bracketZoneC;
    static int[] bracketRound1;
    /**
     * Built from the four round arrays, so writing bracketZones[0][k] changes bracketZoneA[k];
     * the sizes halve from 8 to 1 round by round.
     */
    static final int[][] bracketZones;
    static boolean tournamentActive;
    static final int[] gridOffsets;
    static int[] s_categoryProgress;
    static final int[] medalLabels;
    static int winnerIndex;
    static int[] s_achievementMenuItems;
    /**
     * Index-parallel with SHOP_ITEM_PRICES, with 15 entries in three groups of five; the percentages
     * repeat 20 to 100 in each group.
     */
    static final int[] SHOP_ITEM_STATS;
    static final int[] SHOP_ITEM_PRICES;
    static final int[][] gradientColors;
    static final int[] SHOP_SHIFTED_ITEMS;
    static boolean statsVisible;
    static boolean recordBroken;
    static boolean firstRun;
    static boolean demoMode;
    public static boolean isInterrupted;
    static final int[] ratingLabels;
    static final int[] ratingLabelsAlt;
    static final int[] confirmSoftKeys;
    static final int[] dirIds;
    static final int[] ballPositionTable;
    static final int[] coinTossItems;
    static final int[] characterTypes;
    static final int[] groupChoiceItems;
    static int[] playerCharacters;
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
    static int[][] ballTouchCounts;
    static int[] ballCountPerPlayer;
    /**
     * Two sides of nine objects each, shaped to match ballTouchCounts so one index addresses both.
     */
    static AchievementData[][] ballTouchSprites;
    static int[] cameraBounds;
    /**
     * Fixed capacity of 50; historyCount marks how many leading entries are in use.
     */
    static int[] historyBuffer;
    static int historyCount;
    static int[] dialogArgs;
    static Ball[] activeActors;
    static boolean matchOver;
    public static int[] lightDirection;
    static int[] messageTypes;
    static byte[][] messageTexts;
    static int[] messageTimes;
    static int[] messageSizes;
    static int[] messageArgs;
    static int soundCount;
    static int gameTimer;
    static int pendingState;
    static int currentRound;
    static int roundCount;
    static boolean roundStarted;
    /**
     * Ball storage and a draw list of 100 each, filled from index 0 up to actorCount and
     * drawListCount.
     */
    static Ball[] actorPool;
    static Ball[] actorDrawList;
    static int actorCount;
    static int drawListCount;
    static int spawnTimer;
    static int despawnTimer;
    public static final int[] paletteA;
    public static final int[] paletteB;
    public static final int[] paletteC;
    public static final int[] paletteD;
    public static final int[] paletteE;
    static int[][] frameOffsetsX;
    static int[][] frameOffsetsY;
    static int[][] frameWidths;
    static int[][] frameHeights;
    static int logoX;
    static int logoY;
    static int[] comboCounts;
    static int[] foulStreaks;
    static Ball[][] ballHistory;
    static int[] itemCounts;
    /**
     * Rows vary in length; each shown row has nine leading values followed by an even-length run
     * of value pairs.
     */
    public static final int[][] challengeRules;
    public static int[] ballToPocket;
    static int[][] passNodeRanges;
    static Object[][] nodes;
    static int[] plannedShots;
    static int messageCount;
    static int[] achievementFlags;
    static final int[] tutorial0Texts;
    static final int[] tutorial1Texts;
    static final int[] tutorial2Texts;
    static final int[] tutorial3Texts;
    static final int[] tutorial4Texts;
    static boolean isPortrait;
    static boolean touchEnabled;
    /**
     * Each row is a whole number of six-value groups, e.g. the first row has one group and the
     * fifth has seven.
     */
    public static final int[][] challengeTable;
    static int[] achievementTimers;
    static int[] achievementIds;
    /**
     * panelStart begins at minus achievementShownY, which is -182 with the shown width.
     */
    static int achievementShownY;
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
    static byte[][] imageCache;
    static int[] soundLoops;
    static long[] frameTimes;
    static long[] trackDurations;
    static int[] trackLoops;
    static int[] trackVolumes;
    static boolean[] loadedFlags;
    static boolean busyFlag;
    static long lastPlayedAt;
    static boolean audioMuted;
    static int[] inputQueue;
    static int[] inputTimes;
    static byte[] inputBytes;
    static int[] pageEnds;
    static int[] pageFirstLine;
    static int[] pageHeights;
    static int[] pageMaxWidths;
    static byte[] pageStyles;
    static byte[] pageFonts;
    static byte[] pageColors;
    static int[] argCounts;
    /**
     * Byte buffer of 2000 with fontLength as the next write offset, which starts at 0.
     */
    static byte[] fontData;
    static int fontLength;
    static byte[] numberDigits;
    static int languageIndex;
    static boolean languageChosen;
    /**
     * Each entry has exactly one bit set.
     */
    static final int[] bitMasks;
    static Graphics backGraphics;
    static Graphics frontGraphics;
    static Sprite[] fontArray;
    static byte[] hintFlags;
    static byte[] defaultRecord;
    static byte[] hintFlagsB;
    static boolean savePending;
    static boolean loadPending;
    static boolean soundOn;
    static boolean vibrationOn;
    static final int[] levelSteps;
    static final int[] levelGroups;
    static final boolean[] genderTable;
    static boolean bonusActive;
    static boolean[] unlockedFlags;
    static int[] actionTimes;
    static int[] actionValues;
    static boolean[] actionDone;
    static int[] hitCounts;
    static int[][] challengeProgress;
    static final int[] challengePrizes;
    static int money;
    static int selectedItem;
    /**
     * Index-parallel with maxBets; entry 8 is -1 in both tables, and entry 9 pairs threshold
     * 0 with 15000.
     */
    static int[] costs;
    static int[] maxBets;
    static int totalCoins;
    static int[] completionQueue;
    static boolean[] hasPlayerSeenMessage;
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
    static final int[] layoutTable;

    static {
        int[][] softKeyRects = {{25, 20, 30, 30}, {192, 20, 30, 30}};
        int[][] touchButtonRects = {{11, 98, 55, 55}, {173, 98, 55, 55}};
        isLoading = false;
        // Allocates the sprite slots only; the Sprite objects themselves are created elsewhere.
        sprites = new Sprite[150];
        ballScores = new int[100];
        s_lastTime = 0L;
        currentMapId = -1;
        menuOpen = false;
        soundPromptItems = new int[]{23, 24};
        hintVisible = false;
        mainMenuItems = new int[]{37, 38, 39, 15, 16, 40, 41, 42, 43};
        soundInitialized = false;
        musicPlaying = false;
        vibrationActive = false;
        // Ten entries: 0 through 8, then 0 again at the end.
        bracketColumnIndex = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 0};
        rewardIds = new int[]{10, 11, 12, 13, 46, 750};
        int[] localDifficultyLabels = {47, 48, 49};
        hintIds = new int[]{23, 24};
        bonusIds = new int[]{47, 48, 49};
        confirmPending = false;
        int[] firstStages = {0, 5, 9};
        // A permutation of 0 to 9 that swaps 1 with 5 and 2 with 9 and leaves the rest in place,
        // so applying it twice gives back the starting index, e.g. 2 gives 9 and 9 gives 2.
        characterOrder = new int[]{0, 5, 9, 3, 4, 1, 6, 7, 8, 2};
        stageCursor = 0;
        pubMenuItems = new int[]{67, 44, 68, 69, 70, 71};
        // Another self-inverse permutation of 0 to 9 that swaps 0 with 2 and 6 with 7.
        paletteOrder = new int[]{2, 1, 0, 3, 4, 5, 7, 6, 8, 9};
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
        bannerIds = new int[]{122, 123, 124, 125, 718};
        homeRoster = new int[]{127, 128, 129, 130, 131, 132, 133, 134};
        challengeItemsB = new int[]{135, 136, 137, 138, 139, 140, 141, 142};
        challengeItemsC = new int[]{143, 144, 145, 146, 147, 148, 149, 150};
        challengeItemsD = new int[]{151, 152, 153, 154, 155, 156, 157, 158};
        choiceList = new int[7];
        optionsSoftKeys = new int[]{23, 24};
        bracketZoneA = new int[8];
        bracketZoneB = new int[4];
        bracketZoneC = new int[2];
        bracketRound1 = new int[1];
        // Stores references rather than copies, so later writes to bracketZoneA through
        // bracketRound1 are visible through this table.
        bracketZones = new int[][]{bracketZoneA, bracketZoneB, bracketZoneC, bracketRound1};
        tournamentActive = false;
        gridOffsets = new int[]{206, 200, 201, 202, 203, 43};
        s_categoryProgress = new int[3];
        medalLabels = new int[]{334, 335, 336};
        winnerIndex = -1;
        s_achievementMenuItems = new int[10];
        // Fifteen targets, index-parallel with SHOP_ITEM_PRICES; e.g. index 7 pairs 60 with 6000.
        SHOP_ITEM_STATS = new int[]{20, 40, 60, 80, 100, 20, 40, 60, 80, 100, 20, 40, 60, 80, 100};
        SHOP_ITEM_PRICES = new int[]{800, 2000, 8000, 12000, 15000, 1000, 3000, 6000, 10000, 14000, 800, 1500, 5000, 8000, 10000};
        gradientColors = new int[][]{{33224, 34006, 35830, 8439547}, {52736, 58624, 65280, 8454016},
                {14031872, 15016704, 16133120, 16488064}};
        SHOP_SHIFTED_ITEMS = new int[]{23, 24, 25, 26, 27, 28, 43, 29, 30, 32, 33, 34, 35, 36, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53,
                54};
        statsVisible = false;
        recordBroken = false;
        firstRun = true;
        demoMode = false;
        isInterrupted = false;
        ratingLabels = new int[]{208, 209, 210, 211, 212};
        ratingLabelsAlt = new int[]{208, 209, 210, 211, 212};
        confirmSoftKeys = new int[]{23, 24};
        dirIds = new int[]{514, 512, 513, 203};
        ballPositionTable = new int[]{683, 682, 684, 77};
        coinTossItems = new int[]{33, 34};
        characterTypes = new int[]{0, 1, 0, 1};
        groupChoiceItems = new int[]{32, 31, 667};
        playerCharacters = new int[2];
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
        ballTouchCounts = new int[2][GameCanvas.POCKET_BALL_COUNT];
        ballCountPerPlayer = new int[2];
        ballTouchSprites = new AchievementData[2][GameCanvas.POCKET_BALL_COUNT];
        cameraBounds = new int[4];
        historyBuffer = new int[50];
        historyCount = 0;
        // -1 for both sides means no player has touched yet.
        dialogArgs = new int[]{-1, -1};
        activeActors = new Ball[2];
        matchOver = false;
        // zero matrix and rotations by 90, 180 and 270 degrees
        int[][] zeroMatrix = {{0, 0, 0}, {0, 0, 0}, {0, 0, 0}};
        int[][] rotate90 = {{0, 1, 0}, {-1, 0, 0}, {0, 0, 1}};
        int[][] rotate180 = {{-1, 0, 0}, {0, -1, 0}, {0, 0, 1}};
        int[][] rotate270 = {{0, -1, 0}, {1, 0, 0}, {0, 0, 1}};
        // Starts as the zero vector until a direction is set.
        lightDirection = new int[]{0, 0, 0};
        messageTypes = new int[8];
        messageTexts = new byte[8][];
        messageTimes = new int[8];
        messageSizes = new int[8];
        messageArgs = new int[8];
        soundCount = 0;
        gameTimer = 0;
        pendingState = -1;
        currentRound = 0;
        roundCount = 1;
        roundStarted = false;
        // Both arrays start empty, with counts at 0, so only indices below the counts hold
        // meaningful actors.
        actorPool = new Ball[100];
        actorDrawList = new Ball[100];
        actorCount = 0;
        drawListCount = 0;
        spawnTimer = 0;
        despawnTimer = 0;
        // Each colour table has four entries; paletteB and paletteD hold identical values.
        paletteA = new int[]{2710726, 2648300, 5342184, 2710726};
        paletteB = new int[]{11713449, 13097672, 11909802, 10063999};
        paletteC = new int[]{8608807, 11700557, 14988916, 11699788};
        paletteD = new int[]{11713449, 13097672, 11909802, 10063999};
        paletteE = new int[]{3948087, 5133901, 3948086, 2170393};
        // Only the outer 13 rows are allocated; each inner array stays null until it is assigned.
        frameOffsetsX = new int[13][];
        frameOffsetsY = new int[13][];
        frameWidths = new int[13][];
        frameHeights = new int[13][];
        logoX = 385;
        logoY = 117;
        comboCounts = new int[8];
        foulStreaks = new int[2];
        // Up to 200 actor pairs, two actors per row.
        ballHistory = new Ball[GameCanvas.MAX_STROKES][2];
        itemCounts = new int[8];
        challengeRules = new int[][]{{-1, -1, 0, 1, 0, 0, 0, 657, 0, 3, 1}, {-1, 9, 0, 1, 0, 0, 0, 657, 0, 3, 2},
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
        ballToPocket = new int[15];
        passNodeRanges = new int[5][2];
        // Sixty message rows of five Object fields each; messageCount counts the rows in use.
        nodes = new Object[60][5];
        plannedShots = new int[24];
        messageCount = 0;
        achievementFlags = new int[8];
        tutorial0Texts = new int[]{61, 532, 533, 534, 535};
        tutorial1Texts = new int[]{62, 536, 537, 539, 540, 538};
        tutorial2Texts = new int[]{63, 541, 542, 544, 545, 543};
        tutorial3Texts = new int[]{64, 546, 547, 549, 550, 548};
        tutorial4Texts = new int[]{65, 552, 554, 556, 553};
        touchEnabled = false;
        challengeTable = new int[][]{{12514, 10590, 0, 0, 0, 15039}, {-11530, 11794, 0, 0, 0, 5239}, {3072, 16108, 0, 0, 0, 10008},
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
        achievementTimers = new int[5];
        achievementIds = new int[5];
        achievementShownY = 182;
        // Derived from achievementShownY, so changing the width moves the starting position with it.
        panelStart = -achievementShownY;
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
        imageCache = new byte[17][];
        soundLoops = new int[17];
        frameTimes = new long[17];
        trackDurations = new long[17];
        trackLoops = new int[17];
        trackVolumes = new int[17];
        loadedFlags = new boolean[17];
        busyFlag = false;
        lastPlayedAt = 0L;
        audioMuted = false;
        inputQueue = new int[100];
        inputTimes = new int[100];
        inputBytes = new byte[100];
        pageEnds = new int[10];
        pageFirstLine = new int[10];
        pageHeights = new int[10];
        pageMaxWidths = new int[10];
        pageStyles = new byte[10];
        pageFonts = new byte[10];
        pageColors = new byte[10];
        argCounts = new int[10];
        // Save bytes are staged here before being written out; the 2000-byte size caps one
        // record's payload.
        fontData = new byte[2000];
        fontLength = 0;
        numberDigits = new byte[10];
        byte[] hexDigits = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102};
        languageIndex = -1;
        languageChosen = false;
        bitMasks = new int[]{1, 2, 8, 128, 512};
        backGraphics = null;
        frontGraphics = null;
        fontArray = new Sprite[2];
        // A one-byte record holding -1.
        defaultRecord = new byte[]{-1};
        savePending = false;
        loadPending = false;
        soundOn = true;
        vibrationOn = true;
        // Bonus steps of 10 per difficulty level, from 0 to 30.
        levelSteps = new int[]{0, 10, 20, 30};
        // Ten stage entries, index-parallel with genderTable, unlockedFlags, actionTimes,
        // actionValues and actionDone.
        levelGroups = new int[]{0, 0, 0, 1, 1, 2, 2, 3, 3, 0};
        genderTable = new boolean[]{false, false, false, true, false, true, true, false, true, true};
        bonusActive = false;
        unlockedFlags = new boolean[10];
        actionTimes = new int[10];
        actionValues = new int[10];
        actionDone = new boolean[10];
        hitCounts = new int[8];
        challengeProgress = new int[4][8];
        // Eight upgrade costs rising from 50 to 250.
        challengePrizes = new int[]{50, 75, 100, 125, 150, 175, 200, 250};
        money = 0;
        selectedItem = -1;
        costs = new int[]{10, 50, 100, 150, 200, 300, 400, 500, -1, 0};
        maxBets = new int[]{160, 200, 300, 750, 1000, 2500, 5000, 7500, -1, 15000};
        totalCoins = 0;
        // Three slots, all -1 meaning empty.
        completionQueue = new int[]{-1, -1, -1};
        hasPlayerSeenMessage = new boolean[2];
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
        layoutTable = new int[]{751, 753, 752, 754, 755, 757, 758, 756};
    }

    /**
     * Picks one code from keyState by fixed priority, where the first matching mask wins, then
     * switches to state 50 if Promo.isActionKey accepts that code.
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
        if (Promo.isActionKey(n)) {
            GameCanvas.setGameState(50);
        }
    }//fin

	/**
	 * Switches to state 1000 before saving, stops all sound, then stores languageIndex in
	 * Promo under the key that getText(52) returns.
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
	  System.out.println("s_currentLanguage: " + languageIndex);
	  Promo.storeValue(getText(52), languageIndex);
	 }

    /**
     * Stops sound before switching to state 1150, then conditionally writes record 6 from
     * hintFlagsB and finishes with Promo.flushState.
     */
    private static void saveOptions() {
        stopAllSound();
        GameCanvas.setGameState(1150);
        if (hintFlagsB[0] == 0) {
            hintFlagsB[0] = 1;
            saveRecord(6, hintFlagsB);
        }
        Promo.flushState();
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
        if (Promo.isActionKey(n)) {
            GameCanvas.setGameState(50);
        }
    }//fin

    /**
     * Stores n as the input lock level and zeroes the key and frame counters. keyPressed ignores
     * keys while repeatDelay is above 0, so initState(0) re-enables input and a positive value
     * blocks it.
     */
    private static void initState(int n) {
        GameCanvas.repeatDelay = n;
        GameCanvas.keyHeldBits = 0;
        GameCanvas.keyState = 0;
        GameCanvas.keyState2 = 0;
        GameCanvas.keyPressBits = 0;
        GameCanvas.keyReleaseBits = 0;
        GameCanvas.tickCounter = 0;
        GameCanvas.frameCounter2 = 0;
        GameCanvas.frameTicks = 0;
        GameCanvas.keysPressed = 0;
    }

/**
 * isPaused and clipColor are set before the lock check, so they change even while input is locked.
 */
public final void keyPressed(int keyCode) {
    isPaused = true;
    GameCanvas.clipColor = keyCode;
    if (GameCanvas.repeatDelay > 0) {
        return;
    }
    // Bits are ORed in, so several presses add up in keyPressBits until something clears it, such
    // as initState.
    final int actionBits = keyToFlag(keyCode);
    Thread.yield();
    GameCanvas.keyPressBits |= actionBits;
}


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


    /**
     * While this is above zero keyRepeated drops every event; updateKeys lowers it by one per
     * call, so it counts in updates, not milliseconds.
     */
    private static int repeatDelay;  // keys newly down in the last update

    public static int keyState2;  // keys held as of the last update

    private static int keyHeldBits;   // bitmask of keys currently held
    private static int keyPressBits;   // keys pressed since the last update
    private static int keyReleaseBits; //keyPressTimes
    static long[] keyReleaseTimes = new long[21]; //keyReleaseTimes

    static int tickCounter;      //tickCounter
    static int frameCounter2;      //frameCounter2
    static int frameTicks;     //frameTicks
    /**
     * keysPressed is zeroed at the start of every updateKeys call, so it only holds the keys
     * that left a pressed, tap or hold state during that call.
     */
    static int keysPressed;       //keyClearedMask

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

    public static int edgeTapY = 0;

    public static int edgeTapX = 0;

    public static int lastPointerY = 0;
    public static int lastPointerX = 0;

    public static int aimAngle = 0;

    public static int animFrame = 0;

    /**
     * Time of the current press, or -1 once released; updateBallList only activates a highlighted
     * row while this is -1.
     */
    public static long startTime = 0L;
    public static long deadlineTime = -1L;

    public static boolean initialized = false;

    public static int cueSin;

    public static int cueCos;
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

    public static int releaseTapX = -1;

    public static int releaseTapY = -1;
    public static int dragX = -1;
    public static int dragY = -1;
    public static int prevDragX = -1;
    public static int prevDragY = -1;
    public static int dragDeltaX = -1;
    public static int dragDeltaY = -1;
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
    static int shownHintsMask = 21;

    static int[] characterNames;
    static int ballCount;
    static int menuVisibleRows;
    static int menuScrollTop;
    static int menuCursor;
    static AchievementData menuCursorAnim;
    static int[] valueTable;
    static int challengeFrames;
    static boolean talkBubbleShown;
    static boolean hasSaveData;
    static boolean isAimWindow;
    static int softkeyLabelId;
    static int cueSpeed;
    static int cueMoveSpeed;
    static boolean ballInHandRestricted;
    static int shotPower;
    static int currentPlayer;
    static Ball placedBall;
    /**
     * Two-element output of offsetRotated; pointCue reads the rotated point from indexes 0 and 1
     * right after the call.
     */
    public static int[] rotatedPoint = new int[2];
    static int subState;
    static int gameSection;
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
    static int ruleSet;
    static int gameMode;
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
            case -6:
            case 6: // '\006'
                return 65536;
            case -7:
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
        GameCanvas.keysPressed = 0;

        // Process each key individually (0-20)
        for (int idx = 0; idx <= 20; idx++) {
            int bit = 1 << idx;
            int down = (GameCanvas.keyState2 & bit) != 0 ? 1 : 0;  // down now?

            // Idle key: when it goes down it enters tickCounter. If the key was released less
            // than 300 ms before, frameCounter2 is set too. Example: released at 1000 and pressed at
            // 1200 gives 200 < 300, a double tap.
            if ((GameCanvas.tickCounter  & bit) == 0
                    && (GameCanvas.frameCounter2 & bit) == 0
                    && (GameCanvas.frameTicks & bit) == 0) {
                if (down != 0) {
                    if (GameCanvas.keyReleaseTimes[idx] > 0L
                            && now - GameCanvas.keyReleaseTimes[idx] < 300L) {
                        GameCanvas.ballBits[idx] = now;
                        GameCanvas.frameCounter2 |= bit;
                    }
                    GameCanvas.tickCounter |= bit;
                    GameCanvas.ballBits[idx] = now;
                    GameCanvas.keyReleaseTimes[idx] = 0L;
                }
            } else if ((GameCanvas.tickCounter & bit) != 0) {
                if (down != 0) {
                    if (GameCanvas.ballBits[idx] > 0L
                            && now - GameCanvas.ballBits[idx] >= 250L) {
                        GameCanvas.tickCounter &= ~bit;
                        GameCanvas.frameTicks |= bit;
                    }
                } else {
                    GameCanvas.ballBits[idx] = 0L;
                    GameCanvas.keyReleaseTimes[idx] = now;
                    GameCanvas.tickCounter &= ~bit;
                    GameCanvas.keysPressed |= bit;
                }
            } else if ((GameCanvas.frameCounter2 & bit) != 0) {
                // Reached only once tickCounter is already clear. The release time is wiped, so
                // a tap can't chain into another tap.
                GameCanvas.keyReleaseTimes[idx] = 0L;
                if (down != 0) {
                    if (GameCanvas.ballBits[idx] > 0L
                            && now - GameCanvas.ballBits[idx] >= 250L) {
                        GameCanvas.frameCounter2 &= ~bit;
                        GameCanvas.frameTicks |= bit;
                    }
                } else {
                    GameCanvas.keysPressed |= bit;
                    GameCanvas.frameCounter2 &= ~bit;
                }
            } else if ((GameCanvas.frameTicks & bit) != 0 && down == 0) {
                GameCanvas.keysPressed |= bit;
                GameCanvas.frameTicks &= ~bit;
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
            // is cleared and key 55 is sent (except in gameMode 4 and 5). Otherwise cueSpeed
            // becomes 2 and key -3 is pressed. deadlineTime then takes the current time.
            if (px >= 10 && px <= 105 && py >= 400 && py <= 489) {
                if (deadlineTime != -1 && System.currentTimeMillis() - deadlineTime < 0) {
                    deadlineTime = -1;

                    if (gameMode != GM_MODE_CHALLENGE && gameMode != GM_MODE_TUTORIAL) {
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

                    if (gameMode != GM_MODE_CHALLENGE && gameMode != GM_MODE_TUTORIAL) {
                        keyPressed(57);
                    }

                } else {
                    cueSpeed = 2;
                    keyPressed(-4);
                }

                deadlineTime = System.currentTimeMillis();

            }

            // A press while a dialog is pending only dismisses it and resets the menu frame with
            // softkeyLabelId = -1.
            if (hasPendingDialog) {
                hasPendingDialog = false;
                softkeyLabelId = -1;
                drawMenuFrame(softkeyLabelId, -1);
            } else {

                // Raises the one-time tip dialog (sprite 730, buttons 86 and 87) and sets bit 4 so
                // it is not raised again.
                if ((GameCanvas.shownHintsMask & 4) == 0 && !talkBubbleShown) {
                    hasPendingDialog = true;
                    activeSpriteId = 730;
                    dialogOkId = 86;
                    dialogCancelId = 87;
                    GameCanvas.shownHintsMask |= 4;
                }
                if (px >= 0 && px <= 640 && py >= 0 && py <= 414) {

                    // A press on the table that pointCue places along the cue turns it with
                    // rotateCue(2048); gameMode 5 also runs its tutorial check.
                    boolean hitBox = pointCue(px, py);

                    if (hitBox) {
                        rotateCue(2048);
                        if (gameMode == GM_MODE_TUTORIAL) {
                            checkCueInvertedTutorial();
                        }
                    }

                }

                if (px >= 50 && px <= 405 && py >= 25 && py <= 223 && subState == 30 && (gameMode != GM_MODE_CHALLENGE || !modeFlag)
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
            Promo.onPointerPressed(px, py);
        }
        // The latest pointer point used by checkLastPointerInRect and updateBallList; release does
        // not reset it.
        lastPointerX = px;
        lastPointerY = py;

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
        releaseTapX = rx;
        releaseTapY = ry;

        dragX = -1;
        dragY = -1;
        isAiming = false;
        elapsedMs = System.currentTimeMillis() - elapsedMs;

        if (gameState2 == 520 && !hasPendingDialog) {
            System.out.println("0000000000000");

            // Releasing a button sends the matching key releases, mirroring the presses above;
            // isGameOver blocks the left one and isTouching the right one.
            if (rx >= 10 && rx <= 105 && ry >= 400 && ry <= 489) {

                if (!isGameOver) {
                    keyReleased(-3);

                    if (gameMode != GM_MODE_CHALLENGE && gameMode != GM_MODE_TUTORIAL) {
                        keyReleased(55);

                    }
                }

            }
            if (rx >= 105 && rx <= 200 && ry >= 400 && ry <= 489) {

                if (!isTouching) {
                    keyReleased(-4);

                    if (gameMode != GM_MODE_CHALLENGE && gameMode != GM_MODE_TUTORIAL) {
                        keyReleased(57);
                    }
                }

            }

            // Button around buttonX with 10 px slack and y 390–455: when challengeMode was set by
            // the press, isLoading is toggled and state 620 pushed.
            if (!hasMasseLevel && !isAimWindow && rx >= buttonX - 10 && rx <= buttonX + buttonWidth + 10 && ry >= 390 && ry <= 455) {
                if ((softkeyLabelId == 35 && !autoPlay) || gameMode == GM_MODE_TUTORIAL) {
                    System.out.println(new StringBuffer().append("touchTutorialIndex :").append(shownHintsMask).append(" TOUCH_TUTORIAL_MOVE_BALL ").append(1).toString());
                    System.out.println(new StringBuffer().append("s_playerType[s_currentPlayer] :").append(dialogArgs[currentPlayer]).append(" s_drawTalkBubble: ").append(talkBubbleShown).toString());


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
            int i = (placedBall.x >> 14) + GameListener.PANEL_TARGETS[currentPlayer];
            int i12 = -placedBall.y >> 14;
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
            shotPower = 0;
            frameDelay = 30;

        } else if (gameState2 == 530) {

            if (rx > 550 && rx < 634 && ry > 374 && ry < 458) {
                keyPressed(53);
                keyReleased(53);
            }
        } else if (gameState2 == 1000) {
            Promo.onPointerReleased(rx, ry);
        } else if (gameState2 == 505 && rx >= 0 && rx <= 40 && ry >= 365 && ry <= 400) {
            talkBubbleShown = false;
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

        prevDragX = -1;
        prevDragY = -1;

        isLoadingScreen = false;
        initialized = false;
        keyReleased(clipColor);
        clipColor = -256;
        // The release point kept for handleEdgeTaps, which clears it once the tap has been
        // handled.
        edgeTapX = rx;
        edgeTapY = ry;
        drawScreen();

    }

    @Override
    protected final void pointerDragged(int dx, int dy) {

        if ((gameState2 == 60 || gameState2 == 630
                || gameState2 == 700 || gameState2 == 300) && dx > 554 && dy < 102) {
            return;
        }

        dragX = dx;
        dragY = dy;

        if (prevDragX != -1) {

            if (gameState2 == 510) {
                // In state 510 the deltas go to placedBall.applyForce with the y delta first, each
                // scaled by cueMoveSpeed; this needs initialized from a press.
                dragDeltaX = dx - prevDragX;
                dragDeltaY = dy - prevDragY;
                if (initialized) {

                    placedBall.move(cueMoveSpeed * dragDeltaY, cueMoveSpeed * dragDeltaX);
                    if (ballInHandRestricted) {
                        if (ruleSet == 1) {
                            // Offset of the ball from (2408448, -6881280). If longer than 688128
                            // it is scaled back to that length. 184717953466368 is 688128 << 28,
                            // so the factor is 688128 * 16384 / dist; a vector twice the limit
                            // gets 8192.
                            int[] pos;
                            (pos = new int[2])[0] = placedBall.x - BALL_IN_HAND_MULTICHOICE_CENTER_X;
                            pos[1] = placedBall.y - BALL_IN_HAND_MULTICHOICE_CENTER_Y;
                            int dist;
                            if ((dist = FixedMath.vectorLength(pos)) > BALL_IN_HAND_MULTICHOICE_RADIUS) {
                                FixedMath.scaleVector(pos, (int) (184717953466368L / dist >> 14));
                                placedBall.x = pos[0] + BALL_IN_HAND_MULTICHOICE_CENTER_X;
                                placedBall.y = pos[1] + BALL_IN_HAND_MULTICHOICE_CENTER_Y;
                            }
                        } else if (placedBall.y > BALL_IN_HAND_MAX_Y_LIMIT_MULTICHOICE) {
                            placedBall.y = BALL_IN_HAND_MAX_Y_LIMIT_MULTICHOICE;
                        }
                    }
                    // The clamps below run after any ball-in-hand limit and keep the ball inside
                    // fixed bounds for each mode.
                    if (ruleSet == 1) {
                        if (ballInHandRestricted) {
                            if (placedBall.y > BALL_IN_HAND_MAX_Y_LIMIT_MULTICHOICE) {
                                placedBall.y = BALL_IN_HAND_MAX_Y_LIMIT_MULTICHOICE;
                            }
                        } else if (placedBall.y > BALL_IN_HAND_MAX_Y_LIMIT) {
                            placedBall.y = BALL_IN_HAND_MAX_Y_LIMIT;
                        }
                    } else {
                        if (placedBall.x > BALL_IN_HAND_MAX_X_LIMIT) {
                            placedBall.x = BALL_IN_HAND_MAX_X_LIMIT;
                        }
                        if (placedBall.x < BALL_IN_HAND_MIN_X_LIMIT) {
                            placedBall.x = BALL_IN_HAND_MIN_X_LIMIT;
                        }
                        if (placedBall.y < BALL_IN_HAND_MIN_Y_LIMIT) {
                            placedBall.y = BALL_IN_HAND_MIN_Y_LIMIT;
                        }
                        if (placedBall.y > BALL_IN_HAND_MAX_Y_LIMIT) {
                            placedBall.y = BALL_IN_HAND_MAX_Y_LIMIT;
                        }
                    }
                }
            } else if (gameState2 == 690) {
                // Slider column at x 100, or at x 265 for player 1 when gameMode is 1, spanning y
                // 4–199.
                int sX = 100;
                if (gameMode == 1 && currentPlayer == 1) {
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
                                if (prevDragX != -1) {
                                    if (dy - prevDragY > 0) {
                                        // Each downward step adds its delta scaled by 16384 / 195,
                                        // rounded up: a 10 px step adds 164035 / 195 = 841. An
                                        // upward step of more than 10 px goes to state 540.
                                        shotPower += (16384 * (dy - prevDragY) + 195) / 195;
                                    }
                                    if (dy - prevDragY < -10) {
                                        enterState(540);
                                    }
                                } else {
                                    shotPower += (16384 * (dy - animTick) + 195) / 195;
                                }
                            }
                        }
                    }

                }
            } else if (gameState2 == 620) {
                // Aim moves by half the scaled delta. Points with x > 590 and y < 50 together are
                // skipped.
                if (dx <= 590 || dy >= 50) {
                    moveCueAim(16384 * (dx - prevDragX) / 2, 16384 * (dy - prevDragY) / 2);
                }
            } else if (gameState2 == 1000) {
                Promo.onPointerDragged(dx, dy);
            }
        }
        // Stored after handling, so the next drag event measures from here.
        prevDragX = dx;
        prevDragY = dy;
        lastPointerX = dx;
        lastPointerY = dy;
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
        if (lastPointerX >= x && lastPointerX <= x + w && lastPointerY >= y && lastPointerY <= y + h) {
            if (flag) {
                lastPointerX = -1;
                lastPointerY = -1;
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
        if (releaseTapX >= x && releaseTapX <= x + w && releaseTapY >= y && releaseTapY <= y + h) {
            if (flag) {
                releaseTapX = -1;
                releaseTapY = -1;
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
        if (dragX >= x && dragX <= x + w && dragY >= y && dragY <= y + h) {
            if (flag) {
                dragY = -1;
                dragY = -1;
            }
            return true;
        }
        return false;
    }

    /**
     * Decides whether (x, y) lies along the cue. The cue is taken as running from the rotated
     * point out of offsetRotated in the direction (cueCos, cueSin).
     */
    private static boolean pointCue(int x, int y) {

        boolean hit = false;

        System.out.println(new StringBuffer().append("PointCue( : x : ").append(x).append(" : ").append(y).toString());

        // The bottom-left corner is never a cue hit, so presses on the two buttons there can't
        // turn the cue.
        if (x < 201 && y > 289) {
            return false;
        }

        int dirX = cueCos;
        int dirY = cueSin;


        offsetRotated(powerBall.originX, powerBall.originY, 511, 0);

        int pointX = rotatedPoint[0];
        int pointY = rotatedPoint[1];

        System.out.println(new StringBuffer().append("s_PointOut[0] : ").append(rotatedPoint[0]).append("  s_PointOut[1] : ").append(rotatedPoint[1]).toString());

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
     * key 4 (bit 32768), and the layout depends on gameSection.
     */
    private void handleEdgeTaps() {
        if (gameState2 == 30 || gameState2 == 50) {
            return;
        }

        // The state alternatives include both gameState2 != 720 and gameState2 == 720, so together
        // they always hold; this branch runs exactly when gameSection is not 1.
        if (gameSection != 1 && (gameState2 != 720 || challengeFrames == 0 || gameState2 == 720 || gameState2 == 280
                || gameState2 == 340 || gameState2 == 350 || gameState2 == 300)) {

            // Bottom-left 45 px corner sends key 6, except in the listed states or when
            // challengeFrames is 0.
            if (gameState2 != 230 && edgeTapX > 0 && edgeTapY > screenHeight - 45 && edgeTapX < 45 && edgeTapY < screenHeight) {
                if (gameState2 == 70 || gameState2 == 120 || gameState2 == 80 || gameState2 == 130
                        || gameState2 == 60 || gameState2 == 300 || gameState2 == 110 || challengeFrames == 0) {
                    return;
                }

                keyPressed(6);
                keyReleased(6);

                edgeTapX = -1;
                edgeTapY = -1;

            }
        } else {


            // Otherwise key 6 sits in the top-right strip x > 565, 65 px tall, moved 300 px down
            // in state 720 while challengeFrames is non-zero.
            int offsetY = 0;

            if (gameState2 == 720 && challengeFrames != 0) {
                offsetY = 300;
            }

            if (edgeTapX > 565 && edgeTapY > 0 + offsetY && edgeTapY < 65 + offsetY) {
                System.out.println(new StringBuffer().append("lastPointerRelX : ").append(edgeTapX).append(" lastPointerRelY : ").append(edgeTapY).toString());

                keyPressed(6);
                keyReleased(6);


                edgeTapX = -1;
                edgeTapY = -1;
            }

        }

        if (gameSection == 1) {

            if ((softkeyLabelId == 30 || softkeyLabelId == 21 || softkeyLabelId == 19) && edgeTapX >= buttonX - 10 && edgeTapX <= buttonX + buttonWidth + 10 && edgeTapY >= 390 && edgeTapY <= 455) {
                if (challengeMode) {

                    keyPressed(4);
                    keyReleased(4);
                }
            }

            // Bottom-right area (x > 550, y > 374) sends key 4. Outside state 400 this needs the
            // current player's dialogArgs entry not to be -1.
            if (softkeyLabelId == 18 || gameState2 == 400) {
                if (dialogArgs[currentPlayer] == -1 && gameState2 != 400) {
                    return;
                }

                if (edgeTapX > 550 && edgeTapY > 374) {
                    keyPressed(4);
                    keyReleased(4);
                    return;
                }
            }

        } else if (edgeTapX > screenWidth - 45 && edgeTapY > screenHeight - 45) {

            if (gameState2 == 300) {
                return;
            }

            keyPressed(4);
            keyReleased(4);

            // States 400 and 130 keep the release point, so a later call sees the same tap again.
            if (gameState2 != 400 && gameState2 != 130) {
                edgeTapX = -1;
                edgeTapY = -1;
            }


        }

    }

    /**
     * Hit-tests a vertical list of rows h tall with gap between them, starting at slot
     * menuScrollTop. The first phase highlights a pressed row; the second activates it with key 53.
     */
    private void updateBallList(int x, int y, int w, int h, int gap) {
        // A negative menuVisibleRows means every entry of characterNames is listed.
        int count = menuVisibleRows < 0 ? characterNames.length : menuVisibleRows;
        int ballTotal = ballCount;
        int i = 0;

        if (cursorVisible) {
            int item = 0;
            while (i < count) {
                if (ballTotal >= ballCount + count) {
                    return;
                }
                int slot = item + menuScrollTop;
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
            int slot = item + menuScrollTop;
            if ((ballScores[slot] & 1) != 0) {
                item++;
            } else {
                // With no highlight yet, a press on a row selects its slot, records the row index
                // and time, and switches menuCursorAnim to 12.
                if (checkPointerInRect(x, y + i * (h + gap), w, h, false)) {
                    menuCursor = slot;
                    lastFrameTime = System.currentTimeMillis();
                    cursorVisible = true;
                    menuCursorAnim.reset();
                    menuCursorAnim.setSequence(12);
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
            menuCursorAnim.reset();
            menuCursorAnim.setSequence(12);
        }

        if (checkPointerInRect(x, y, w, h, false)) {
            menuCursor = slot;
            lastFrameTime = System.currentTimeMillis();
            cursorVisible = true;
            menuCursorAnim.reset();
            menuCursorAnim.setSequence(12);
        }

        if (checkPressInRect(x, y, w, h, true)) {
            menuCursorAnim.reset();
            menuCursorAnim.setSequence(10);

            keyPressed(53);
            keyReleased(53);
        }
    }



    /*
     * GameCanvas turns touch input into simulated key strokes that depend on the current game state,
     * and it also keeps a table of animation layers decoded from a byte buffer. On each input pass,
     * drawScreen calls handleEdgeTaps, then tests the screen areas for gameState2 (or hands off
     * to handleStateTimed while gameSection is 1), and sends keyPressed/keyReleased pairs for hits
     * before clearPointer. On the animation side, buildAnimationFrames fills tileLayers from
     * spriteData, setCurrentFrameSet picks one layer as currentFrames, the element helpers edit slots
     * (fs = -1 meaning the current layer), and drawAnimations paints it. All of this state lives in
     * static fields shared by every method.
     */
    /**
     * Almost all state is static, so drawScreen and the static animation helpers read and write the
     * same fields.
     */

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
    static Sprite background;
    static boolean gridActive;
    static boolean hasExtraOption;
    static boolean s_shopItemSelected;
    public static boolean s_shopPopupVisible;
    static int dialogTimer;
    static int choiceAnswer;
    static int choiceTimer;
    static boolean isPowerCharging;
    static boolean isFoulShown;
    static int gameLevel;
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

    // Maps touches on the current screen to key events.
    private void drawScreen() {

        try {
            // Must run before any checkPointerInRect or checkPressInRect test below; clearPointer
            // is its counterpart after the try block.
            handleEdgeTaps();

            // While loading, handleStateTimed does all the mapping. Because this return is inside
            // the try, frameTick is not advanced and clearPointer is not reached on this
            // path.
            if (gameSection == 1) {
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
                        updateBallList(224, 199, 200, 50, 28);
                    }
                    break;
                case 40:
                    // No break follows, so a state-40 pass also runs the state-50 checks; this
                    // press has no matching release.
                    if (checkPointerInRect(0, 0, screenWidth, screenHeight, false)) {
                        keyPressed(53);
                    }

                case 50:
                    if (subState != 0) {
                        updateBallList(400, 135, 200, 50, 30);
                    }

                    // The buttons above (y 60) and below (y 372) the list at y 135 send -1 and -2.
                    if (checkPressInRect(400, 60, 200, 50, true)) {
                        keyPressed(-1);
                        keyReleased(-1);
                    }

                    if (checkPressInRect(400, 372, 200, 50, true)) {
                        keyPressed(-2);
                        keyReleased(-2);
                    }

                    break;
                case 60:

                    // Two buttons, indices 0 and 1, side by side on one row at x 74 and 363.
                    handleMenuItemHit(74, 244, 200, 50, 0);
                    handleMenuItemHit(363, 244, 200, 50, 1);

                    break;

                case 70:

                    if (subState != 0) {
                        // Button 0 is live only once subState is nonzero. The others sit in two
                        // columns (x 70 and 480) on rows y 110, 190 and 270.
                        handleMenuItemHit(70, 110, 200, 50, 0);
                    }

                    handleMenuItemHit(480, 110, 200, 50, 1);

                    handleMenuItemHit(70, 190, 200, 50, 2);

                    handleMenuItemHit(480, 190, 200, 50, 3);

                    // With hasExtraOption set, the third row holds only button 5 on the left;
                    // otherwise it holds buttons 4 and 5 side by side.
                    if (hasExtraOption) {
                        handleMenuItemHit(70, 270, 200, 50, 5);

                    } else {
                        handleMenuItemHit(70, 270, 200, 50, 4);

                        handleMenuItemHit(480, 270, 200, 50, 5);

                    }
                    // Returning here while an overlay is up skips both frameTick++ and
                    // clearPointer.
                    if (overlayState != 0) {
                        return;
                    }
                    break;
                case 80:
                    if (subState != 0) {
                        updateBallList(219, 148, 200, 50, 20);
                    }
                    break;
                case 90:
                    // subState 20 and 30 use the same pattern moved about 290 pixels right: two
                    // 158-wide vertical strips sending -3 and -4, plus a confirm box.
                    if (subState == 20) {
                        if (checkPointerInRect(30, 0, 158, 440, false)) {
                            keyPressed(-3);
                            keyReleased(-3);
                        }
                        if (checkPointerInRect(192, 0, 158, 440, false)) {
                            keyPressed(-4);
                            keyReleased(-4);
                        }
                        // The confirm box overlaps the strips, so one tap can send a direction and
                        // 53. A tap at (200, 220) lies in the strip from x 192 and in the box from
                        // x 165 to 260, giving -4 then 53.
                        if (checkPointerInRect(165, 190, 95, 68, false) || checkPointerInRect(0, 280, 80, 50, false)) {
                            keyPressed(53);
                            keyReleased(53);
                        }
                    }
                    if (subState == 30) {
                        if (checkPointerInRect(322, 0, 158, 440, false)) {
                            keyPressed(-3);
                            keyReleased(-3);
                        }
                        if (checkPointerInRect(482, 0, 158, 440, false)) {
                            keyPressed(-4);
                            keyReleased(-4);
                        }
                        if (checkPointerInRect(394, 190, 95, 69, false)) {
                            keyPressed(53);
                            keyReleased(53);
                        }
                    }
                    break;
                case 110:
                    // Three 213-pixel columns across the top 300 rows: left sends -3, right sends
                    // -4, and middle sends 53.
                    if (checkPointerInRect(0, 0, 213, 300, false)) {
                        keyPressed(-3);
                        keyReleased(-3);
                    }
                    if (checkPointerInRect(426, 0, 213, 300, false)) {
                        keyPressed(-4);
                        keyReleased(-4);
                    }

                    if (checkPointerInRect(213, 0, 213, 300, false)) {
                        keyPressed(53);
                        keyReleased(53);
                    }
                    break;
                case 120:

                    System.out.println("......................................state help");
                    updateBallList(221, 141, 200, 50, 15);
                    if (overlayState != 0) {
                        return;
                    }
                    break;
                case 130:

                    // Indices 0 to 3 sit in two columns at x 70 and 380, and index 4 sits alone at
                    // x 215 on row y 270.
                    handleMenuItemHit(70, 110, 200, 50, 0);
                    handleMenuItemHit(380, 110, 200, 50, 1);
                    handleMenuItemHit(70, 190, 200, 50, 2);
                    handleMenuItemHit(380, 190, 200, 50, 3);
                    handleMenuItemHit(215, 270, 200, 50, 4);
                    break;
                case 140:
                    if (subState != 0) {
                        updateBallList(211, 98, 200, 50, 27);
                    }
                    break;
                case 150:
                    // Left and right boxes at x 179 and 377 sit on either side of a narrower
                    // confirm box at x 284.
                    if (checkPointerInRect(179, 193, 95, 104, false)) {
                        keyPressed(-3);
                        keyReleased(-3);
                    }
                    if (checkPointerInRect(377, 193, 95, 104, false)) {
                        keyPressed(-4);
                        keyReleased(-4);
                    }
                    if (checkPointerInRect(284, 202, 91, 65, false)) {
                        keyPressed(53);
                        keyReleased(53);
                    }
                    break;
                case 160:
                    // The bottom 45 pixels are left out, so a tap there sends nothing.
                    if (checkPointerInRect(0, 0, screenWidth, screenHeight - 45, false)) {
                        keyPressed(53);
                        keyReleased(53);
                    }

                    break;
                case 170:
                    if (subState != 0) {
                        updateBallList(222, 90, 200, 50, 8);
                    }
                    if (checkPointerInRect(222, 40, 200, 50, false)) {
                        keyPressed(-1);
                        keyReleased(-1);
                    }
                    if (checkPointerInRect(222, 273, 200, 50, false)) {
                        keyPressed(-2);
                        keyReleased(-2);
                    }
                    break;
                case 180:
                    if (subState != 0) {
                        updateBallList(225, 87, 200, 50, 2);
                    }

                    if (checkPointerInRect(225, 37, 200, 50, false)) {
                        keyPressed(-1);
                        keyReleased(-1);
                    }
                    if (checkPointerInRect(225, 250, 200, 50, false)) {
                        keyPressed(-2);
                        keyReleased(-2);
                    }
                    break;
                case 190:
                    // Side zones send -3 and -4, and the taller middle zone sends 53; all three
                    // pass true as the last argument.
                    if (checkPointerInRect(135, 97, 87, 162, true)) {
                        keyPressed(-3);
                        keyReleased(-3);
                    }
                    if (checkPointerInRect(261, 83, 93, 217, true)) {
                        keyPressed(53);
                        keyReleased(53);
                    }
                    if (checkPointerInRect(417, 97, 87, 162, true)) {
                        keyPressed(-4);
                        keyReleased(-4);
                    }
                    break;
                case 200:
                case 390:
                    // Uses a fixed 640 by 480 area rather than screenWidth and screenHeight.
                    if (checkPointerInRect(0, 0, 640, 480, false)) {
                        keyPressed(53);
                        keyReleased(53);
                    }
                    break;
                case 210:
                    if (checkPointerInRect(0, 0, screenWidth, screenHeight, false)) {
                        keyPressed(53);
                    }
                    break;
                case 220:
                    if (checkPointerInRect(31, 78, 202, 229, false)) {
                        keyPressed(-3);
                        keyReleased(-3);
                    }
                    if (checkPointerInRect(400, 78, 202, 229, false)) {
                        keyPressed(-4);
                        keyReleased(-4);
                    }
                    if (checkPointerInRect(225, 66, 148, 229, false)) {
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
                    if (checkPointerInRect(boxA[0], boxA[1], boxA[2], boxA[3], false)) {
                        keyPressed(-3);
                        keyReleased(-3);
                        break;
                    }
                    if (checkPointerInRect(boxC[0], boxC[1], boxC[2], boxC[3], false)) {
                        keyPressed(-4);
                        keyReleased(-4);
                        break;
                    }
                    if (checkPointerInRect(boxB[0], boxB[1], boxB[2], boxB[3], false)) {
                        keyPressed(53);
                        keyReleased(53);
                    }
                    break;
                }

                case 240:
                    // The upper band (y 0 to 238) sends -1 and the band from y 238 sends -2. The
                    // lower band is only 595 wide, leaving the right 45 pixels out.
                    if (checkPointerInRect(0, 0, 640, 238, false)) {
                        keyPressed(-1);
                        keyReleased(-1);
                    }
                    if (checkPointerInRect(0, 238, 595, 240, false)) {
                        keyPressed(-2);
                        keyReleased(-2);
                    }

                    break;
                case 250:
                    if (subState != 0) {
                        updateBallList(222, 80, 200, 50, 1);
                    }
                    if (checkPointerInRect(222, 30, 200, 50, false)) {
                        keyPressed(-1);
                        keyReleased(-1);
                    }
                    if (checkPointerInRect(222, 240, 200, 50, false)) {
                        keyPressed(-2);
                        keyReleased(-2);
                    }
                    break;
                case 260:
                    if (subState != 0) {
                        updateBallList(223, 84, 200, 50, 7);
                    }
                    if (checkPointerInRect(223, 34, 200, 50, false)) {
                        keyPressed(-1);
                        keyReleased(-1);
                    }
                    if (checkPointerInRect(223, 260, 200, 50, false)) {
                        keyPressed(-2);
                        keyReleased(-2);
                    }
                    break;
                case 270:
                    // A cross of 80 by 80 pads: left (x 186) sends -3, right (x 365) sends -4,
                    // upper (y 162) sends -1, lower (y 314) sends -2, with a confirm pad near the
                    // centre.
                    if (checkPointerInRect(186, 248, 80, 80, false)) {
                        keyPressed(-3);
                        keyReleased(-3);
                    }
                    if (checkPointerInRect(365, 248, 80, 80, false)) {
                        keyPressed(-4);
                        keyReleased(-4);
                    }
                    if (checkPointerInRect(275, 162, 80, 80, false)) {
                        keyPressed(-1);
                        keyReleased(-1);
                    }
                    if (checkPointerInRect(275, 314, 80, 80, false)) {
                        keyPressed(-2);
                        keyReleased(-2);
                    }
                    if (checkPointerInRect(280, 240, 80, 52, false)) {
                        keyPressed(53);
                        keyReleased(53);
                    }
                    // s_shopItemSelected adds a second confirm box, and s_shopPopupVisible turns everything above y
                    // 435 into a confirm area.
                    if (s_shopItemSelected && checkPointerInRect(230, 230, 80, 52, false)) {
                        keyPressed(53);
                        keyReleased(53);
                    }
                    if (s_shopPopupVisible && checkPointerInRect(0, 0, 640, 435, false)) {
                        keyPressed(53);
                        keyReleased(53);
                    }
                    break;
                case 290:
                    // Same split as state 240 but with a 4-pixel gap: the lower band starts at y
                    // 242, and true is passed as the last argument.
                    if (checkPointerInRect(0, 0, 640, 238, true)) {
                        keyPressed(-1);
                        keyReleased(-1);
                    }
                    if (checkPointerInRect(0, 242, 595, 240, true)) {
                        keyPressed(-2);
                        keyReleased(-2);
                    }
                    break;
                // No break, so execution continues into case 330. A tap lying in both areas sends
                // 53 twice.
                case 505:
                    if (checkPointerInRect(0, 0, 640, 435, false)) {
                        keyPressed(53);
                        keyReleased(53);
                    }
                case 330:
                    if (checkPointerInRect(0, 0, screenWidth, screenHeight - 45, false)) {
                        keyPressed(53);
                        keyReleased(53);
                    }
                    break;
                case 410:
                    if (subState != 0) {
                        updateBallList(208, 134, 240, 50, 3);
                    }
                    break;
                case 420:
                    if (subState != 0) {
                        updateBallList(200, 127, 230, 50, 10);
                    }
                    break;
                case 430:
                    if (checkPointerInRect(0, 0, 640, 435, false)) {
                        keyPressed(53);
                        keyReleased(53);
                    }
                    break;
                case 440:
                    if (checkPointerInRect(0, 0, 640, 440, false)) {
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
                        updateBallList(222, 122, 200, 50, 16);
                    }
                    // Same layout as state 300 in handleStateTimed.
                    if (checkPressInRect(222, 72, 200, 50, true)) {
                        keyPressed(-1);
                        keyReleased(-1);
                    }
                    if (checkPressInRect(222, 313, 200, 50, true)) {
                        keyPressed(-2);
                        keyReleased(-2);
                    }
                    break;
                default:
                    break;
            }

            frameTick++;
        } catch (Exception ex) {
            // Exceptions are printed and swallowed so input handling continues; clearPointer
            // below still runs, but frameTick++ is skipped.
            System.out.println("in paint");
            ex.printStackTrace();
        }
        clearPointer();

    }

    /**
     * Touch mapping used while gameSection is 1. States that break out of the switch reach the
     * trailing 640 by 440 area test, which sends 53; states that return skip it.
     */
    private void handleStateTimed() {
        // From state 500 up, any tap sends a 53 press (no release) while a challenge status, cue
        // in hand or foul display is active. This check runs even when animTick is past 340.
        if ((messageCount > 0 || talkBubbleShown || isFoulShown) && (gameState2 >= 500)) {
            if (checkPointerInRect(0, 0, screenWidth, screenHeight, false)) {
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
                    handleMenuItemHit(74, 244, 200, 50, 0);
                }
                handleMenuItemHit(363, 244, 200, 50, 1);
                return;

            case 230: {
                // A hit on either 60-pixel box sends -3 or -4 and breaks to the trailing confirm
                // test. A tap at (100, 120) inside box A therefore sends -3 and then 53.
                int[] boxA = {85, 100, 60, 60};
                int[] boxB = {246, 108, 60, 60};
                if (checkPointerInRect(boxA[0], boxA[1], boxA[2], boxA[3], false)) {
                    System.out.println("bbbbbbbbbbbbbbbbbbbbbbb");
                    keyPressed(-3);
                    keyReleased(-3);
                    break;
                }
                if (checkPointerInRect(boxB[0], boxB[1], boxB[2], boxB[3], false)) {
                    System.out.println("ccccccccccccccccccccccccccccccccccccccc");
                    keyPressed(-4);
                    keyReleased(-4);
                    break;
                }
                if (checkPointerInRect(boxB[0], boxB[1], boxB[2], boxB[3], false)) {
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
                    updateBallList(222, 122, 200, 50, 16);
                }
                if (checkPressInRect(222, 72, 200, 50, true)) {
                    keyPressed(-1);
                    keyReleased(-1);
                }
                if (checkPressInRect(222, 313, 200, 50, true)) {
                    keyPressed(-2);
                    keyReleased(-2);
                }
                return;
            case 320:
                if (subState != 0) {
                    updateBallList(221, 155, 200, 50, 13);
                }
                return;
            case 360:
                if (subState != 0) {
                    updateBallList(209, 77, 200, 50, 1);
                }
                if (checkPointerInRect(209, 29, 200, 50, false)) {
                    keyPressed(-1);
                    keyReleased(-1);
                }
                if (checkPointerInRect(209, 283, 200, 50, false)) {
                    keyPressed(-2);
                    keyReleased(-2);
                }
                return;
            case 400:
                if (checkPointerInRect(0, 0, 640, 480, false)) {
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
                if (checkPointerInRect(365, 390, 70, 70, false)) {
                    keyPressed(42);
                    keyReleased(42);
                }
                if (checkPointerInRect(557, 32, 50, 50, false)) {
                    keyPressed(6);
                    keyReleased(6);
                }
                if (checkPointerInRect(105, 410, 71, 52, false)) {
                    moveCueAim(menuIndex, animTick);
                }
                if (checkPointerInRect(10, 410, 198, 63, false)) {
                    isPowerCharging = false;
                }
                return;
            case 690:
                return;
            case 700:
                if (checkPointerInRect(66, 46, 125, 114, false)) {
                    keyPressed(-3);
                    keyReleased(-3);
                }
                if (checkPointerInRect(296, 46, 200, 114, false)) {
                    keyPressed(-4);
                    keyReleased(-4);
                }
                if (checkPointerInRect(210, 78, 69, 52, false)) {
                    keyPressed(53);
                    keyReleased(53);
                }
                return;
            case 710: {

                // -1 means no hit. The two boxes span x 234 to 317 and x 334 to 417, so at most
                // one of them sets pick.
                int pick = -1;

                if (checkPointerInRect(234, 120, 83, 80, false)) {
                    pick = 34;
                }
                if (checkPointerInRect(334, 120, 83, 80, false)) {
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
                    dialogTimer = 1;
                    choiceTimer = 0;

                    // Frame set 13 becomes current before element 7 gets a random animation id.
                    // selectFrameSet(13) then sets slot 4 back to 0 for its running animations
                    // before the buttons and state are refreshed.
                    setCurrentFrameSet(13);
                    setFrameAnimId(7, (short) FixedMath.randomRange(0, characterTypes.length));

                    selectFrameSet(13);
                    updateChoiceButtons();
                    initState(5);
                }
            }
            return;
            case 720:
                if (subState != 0) {
                    updateBallList(203, 90, 230, 50, 3);
                }
                return;

            default:
                return;
        }
        // states that leave the switch accept a tap on the upper screen as confirm
        if (checkPointerInRect(0, 0, 640, 440, false)) {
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
                        drawItemAt(el, tX, tY, a1);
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
                            paintScene(e[1], false, e[4] == 1, e[5]);
                            currentFrames = oldCf;
                        } else {
                            background.paintFrame(frontGraphics, 0, 0, 0, 0);
                            // Slot 5 above 0 adds a full-width, 480-high rectangle whose colour
                            // argument carries slot 5 in the top byte and zeros below it: 128
                            // gives 0x80000000.
                            if (e[5] > 0) {
                                Sprite.fillAlphaRect(frontGraphics, 0, 0, screenWidth, 480, e[5] << 24);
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
        if (tileLayers[fs][el][0] == 0 && tileLayers[fs][el][5] >= 0) {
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
     * 7 gives 0x207; a stopped element (-1) carries no flag. Elements that are not type 0 are left
     * unchanged.
     */
    private static void setElementAnimId(int fs, int el, int animId) {
        if (fs == -1) {
            if (currentFrames[el][0] == 0) {
                if (currentFrames[el][5] >= 0 && (currentFrames[el][5] & 0x200) != 0) {        // keep the flag bit
                    currentFrames[el][5] = (short) animId;
                    currentFrames[el][5] |= 0x200;
                    return;
                } else if (currentFrames[el][5] >= 0 && (currentFrames[el][5] & 0x400) != 0) {
                    currentFrames[el][5] = (short) animId;
                    currentFrames[el][5] |= 0x400;
                    return;
                }
                currentFrames[el][5] = (short) animId;

            }
        } else if (tileLayers[fs][el][0] == 0) {
            if (tileLayers[fs][el][5] >= 0 && (tileLayers[fs][el][5] & 0x200) != 0) {        // keep the flag bit
                tileLayers[fs][el][5] = (short) animId;
                tileLayers[fs][el][5] |= 0x200;
                return;
            } else if (tileLayers[fs][el][5] >= 0 && (tileLayers[fs][el][5] & 0x400) != 0) {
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


    /*
     * Keeps the canvas's drawing, menu and start-up state in static fields and draws layout elements,
     * each described by one row of currentFrames holding its size, sprite or font index, animation and
     * colour values, placed through getElementX and getElementY. The many small draw helpers are
     * overloads that fill in defaults and all end in drawSpriteInClipRect, which clips to the
     * element's box before handing off to drawPageSet or drawFormatted. The menu helpers share a
     * cursor (menuCursor), a scroll top (menuScrollTop), a visible row count (menuVisibleRows), a hidden-option
     * count (hiddenOptionCount) and one flag word per option in ballScores. Bit 1 hides an option, bit 2
     * appends the number in its upper 16 bits, and bit 4 draws a blended rectangle over it and blocks
     * selection. initGame must run before any drawing, because it loads the sprites into fontArray and
     * creates the back buffer and frontGraphics.
     */

	public static int pointerPressX = 0;
	public static int pointerPressY = 0;
	public static int pointerReleaseX = 0;
	public static int pointerReleaseY = 0;
	public static int pointerDragX = 0;
	public static int pointerDragY = 0;
	static long lastTime = -1L;
	static int elementCount;
	static int hiddenOptionCount;
	static Sprite bgSprite;
	static boolean soundEnabled;
	static boolean dataLoaded;
	static int[] recordIds;
	static int recordCount;
	static int recordIndex;
	static int savedState;
	static boolean isRunning;
	static int currentSoundSlot;
	static Sprite loadingSprite;
	static AchievementData loadingEndAnim;
	static byte currentFontIndex;
	static String appVersion;
	static Image backBuffer;
	static int fontSize;
	static byte[] langEntries;
	static int lastMenuKey;

	/**
	 * Finds the first row whose type entry is 4 in each of the two tile layers and copies entries
	 * 1 to 5 from the source row to the destination row; if either layer has no such row, nothing
	 * changes.
	 */
	private static void copyAnimData(int src, int dst) {
		int srcAnimIdx = -1;
		int dstAnimIdx = -1;
		for (int i = 0; i < tileLayers[src].length; i++) {
			if (tileLayers[src][i][0] == 4) {
				srcAnimIdx = i;
				break;
			}
		}
		for (int i = 0; i < tileLayers[dst].length; i++) {
			if (tileLayers[dst][i][0] == 4) {
				dstAnimIdx = i;
				break;
			}
		}
		if (srcAnimIdx != -1 && dstAnimIdx != -1) {
			tileLayers[dst][dstAnimIdx][1] = tileLayers[src][srcAnimIdx][1];
			tileLayers[dst][dstAnimIdx][2] = tileLayers[src][srcAnimIdx][2];
			tileLayers[dst][dstAnimIdx][3] = tileLayers[src][srcAnimIdx][3];
			tileLayers[dst][dstAnimIdx][4] = tileLayers[src][srcAnimIdx][4];
			tileLayers[dst][dstAnimIdx][5] = tileLayers[src][srcAnimIdx][5];
		}
	}

	private static void drawMenuItem(int index, int x) {
		drawSpriteDataAll(index, null, 0, x, 120, 0, -1);
	}

	private static void drawSpriteFlagged(int index, int x, int flags) {
		drawSpriteClipped(index, null, 0, x, 120, 0, -1, flags);
	}

	private static void drawSpriteDataAt(int index, byte[] data, int flags) {
		drawSpriteClipped(index, data, data.length, -1, 120, 0, -1, flags);
	}

	private static void drawSpriteDataFull(int index, byte[] data) {
		drawSpriteDataAll(index, data, data.length, -1, 120, 0, -1);
	}

	/**
	 * Entry 10 of the row picks the target: when it is non-zero the rectangle goes to
	 * frontGraphics and is drawn only when flag is true, and when it is zero it goes to
	 * backGraphics and is drawn only when flag is false. For bytes 0xFF, 0x20, 0x40, 0x60 in
	 * entries 5 to 8 the colour comes out as 0xFF204060.
	 */
	private static void drawElement(int index, int offset, int style, boolean flag) {
		int value;
		if ((value = currentFrames[index][10] != 0 ? 1 : 0) != 0 && flag || value == 0 && !flag) {
			// packs the element's four colour bytes into one int
			int alpha = currentFrames[index][5] & 255;
			int alphaRed = (alpha << 8) + (currentFrames[index][6] & 255);
			int alphaRedGreen = (alphaRed << 8) + (currentFrames[index][7] & 255);
			int color = (alphaRedGreen << 8) + (currentFrames[index][8] & 255);
			Sprite.fillAlphaRect(value != 0 ? frontGraphics : backGraphics,
					getFrameX(index) + offset, getFrameY(index) + style, currentFrames[index][3], currentFrames[index][4],
					color
			);
		}
	}

	private static void drawSpriteWithFrame(int index, int x, int frame) {
		drawSpriteDataAll(index, null, 0, x, 120, 0, frame);
	}

	private static void drawSpriteDataPos(int index, byte[] data, int offset, int flags) {
		drawSpriteDataAll(index, data, offset, -1, 120, 0, flags);
	}

	/**
	 * All the short wrappers above funnel here with x fixed at 120 and y at 0, and
	 * drawSpriteClipped is always called with align 0 from this path.
	 */
	private static void drawSpriteDataAll(int index, byte[] data, int offset, int style, int x, int y, int flags) {
		drawSpriteClipped(index, data, offset, style, x, y, flags, 0);
	}

	private static int layoutItem(int index, int width) {
		return measureItemX(index, width, -1);
	}

	/**
	 * The result comes from layoutTilesAt, called with no text, the row's font index (entry 7) and
	 * the row's box size (entries 3 and 4).
	 */
	private static int measureItemX(int index, int width, int weight) {
		short fontIndex = currentFrames[index][7];
		short boxWidth = currentFrames[index][3];
		short boxHeight = currentFrames[index][4];
		return layoutTilesAt(fontArray, null, width, fontIndex, boxWidth, boxHeight);
	}

	private static boolean drawSpriteClipped(int index, byte[] data, int offset, int style, int x, int y, int flags, int align) {
		return drawSpriteInClip(index, -1, data, offset, style, x, y, flags, align);
	}

	private static boolean drawSpriteInClip(int index, int frame, byte[] data, int offset, int style, int x, int y, int flags, int align) {
		return drawSpriteInClipRect(index, frame, data, offset, style, x, y, flags, align, -1);
	}

	/**
	 * A value of -1 for frame, flags or scale falls back to the row's entries 7, 9 and 6. Returns
	 * false without drawing when the element's box lies wholly outside the current clip; otherwise
	 * it draws inside the intersection and returns the drawer's result.
	 */
	private static boolean drawSpriteInClipRect(int index, int frame, byte[] data, int offset, int style, int x, int y, int flags, int align, int scale) {
		// With the usual x of 120, an element at X 10 lands at 10 + 120 + 200 - 120 = 210.
		int dx = getFrameX(index) + x + 200 - 120;
		int dy = getFrameY(index) + y;
		int frameIdx = frame == -1 ? (int) currentFrames[index][7] : frame;
		int animIdx = flags == -1 ? (int) currentFrames[index][9] : flags;
		short w = currentFrames[index][3];
		short h = currentFrames[index][4];
		int locatorScale = currentFrames[index][6];
		if (scale != -1) {
			locatorScale = scale;
		}
		short rotation = currentFrames[index][5];
		// The caller's clip is saved here so that it can be put back after the draw; without that,
		// later draws would stay confined to this element's box.
		int saveX = backGraphics.getClipX();
		int saveY = backGraphics.getClipY();
		int saveRight = saveX + backGraphics.getClipWidth();
		int saveBottom = saveY + backGraphics.getClipHeight();
		int left = dx;
		int top = dy;
		int right = left + w;
		int bottom = top + h;
		if (left > saveRight || right < saveX || top > saveBottom || bottom < saveY) {
			return false;
		} else {
			// Clamps the box to the saved clip; for a clip from 0 to 480 and a box from -10 to 40,
			// the drawn area becomes 0 to 40.
			if (left < saveX) left = saveX;
			if (top < saveY) top = saveY;
			if (right > saveRight) right = saveRight;
			if (bottom > saveBottom) bottom = saveBottom;
			// The clip starts two pixels above the clamped top, while the bottom stays at the
			// clamped edge.
			backGraphics.setClip(left, top - 2, right - left, bottom - (top - 2));
			boolean result;
			if (data != null) {
				result = drawSpriteFull(frameIdx, animIdx, data, offset, dx, dy, w, h, align, locatorScale, rotation);
			} else {
				result = drawSpriteSimple(frameIdx, animIdx, style, dx, dy, w, h, align, locatorScale, rotation);
			}
			backGraphics.setClip(saveX, saveY, saveRight - saveX, saveBottom - saveY);
			// Returns the font to frame 0, so that a frame chosen in drawSpriteSimple or
			// drawSpriteFull does not carry over into the next draw.
			fontArray[frameIdx].setPalette(0);
			return result;
		}
	}

	/**
	 * Draws the row with an x offset of 120 and no y offset, into the back layer and only for rows
	 * whose entry 7 is zero.
	 */
	private static void drawItemGroup(int index) {
		if (index != 9 && index != 7 && index != 8 && index != 9 && index != 14 && index != 15 && index != 16
				&& index != 20 && index != 21) {
			drawGraphItem(index, 120, 0, false, null);
			return;
		}
		drawGraphItem(index, 120, 0, false, null);
	}

	private static void drawItemAt(int index, int x, int y, boolean draw) {
		drawGraphItem(index, x, y, draw, null);
	}

	/**
	 * Entry 7 chooses the layer as in drawElement, while an explicit Graphics draws regardless of
	 * flag. Entry 3 is the sprite slot, entry 13 the value given to setFrame, entry 4 the running
	 * frame counter and entry 5 the animation with its play-mode bits.
	 */
	private static void drawGraphItem(int index, int x, int y, boolean flag, Graphics g) {
		int value = currentFrames[index][7] != 0 ? 1 : 0;
		if ((value != 0 && flag) || (value == 0 && !flag) || g != null) {
			Graphics _g = g != null ? g : (value != 0 ? frontGraphics : backGraphics);
			short[] element = currentFrames[index];
			short sprite = element[3];
			short palette = element[13];
			int frame = element[4];
			int anim = element[5];
			int px = getFrameX(index) + x;
			int py = getFrameY(index) + y;
			if (sprites[sprite] == null) {
				System.out.println("drawGraphItem WARNING: Sprite not initialized element:" + index + " sprite:" + sprite + " frame:" + frame + " anim:" + anim);
			}
			sprites[sprite].setPalette(palette);
			// A negative frame forces the animated path even when anim is negative, and the
			// counter restarts at 0. Each call draws one frame and writes the next counter back
			// into element[4], so the animation advances once per call.
			if (anim >= 0 || frame < 0) {
				if (frame < 0) {
					frame = 0;
				}
				// 0x400: play once and stop on the last frame, 0x200: play once and hold the last frame
				if ((anim & 0x400) != 0) {
					anim &= ~0x400;
					// With a count of 4, frames 0, 1 and 2 are drawn and the counter stops at 3,
					// after which nothing more is drawn.
					int count = sprites[sprite].getFrameCount(anim);
					if (frame < count - 1) {
						sprites[sprite].drawAnim(_g, anim, frame, px, py, 0);
						frame++;
						element[4] = (short) (frame % count);
					}
				} else if ((anim & 0x200) != 0) {
					anim &= ~0x200;
					// With a count of 4, the counter stops at 3 and frame 3 is drawn on every
					// later call.
					int count = sprites[sprite].getFrameCount(anim);
					sprites[sprite].drawAnim(_g, anim, frame, px, py, 0);
					if (frame < count - 1) {
						frame++;
						element[4] = (short) (frame % count);
					}
				} else {
					int count = sprites[sprite].getFrameCount(anim);
					sprites[sprite].drawAnim(_g, anim, frame, px, py, 0);
					// The counter wraps; with a count of 4, frame 3 is followed by frame 0.
					element[4] = (short) ((frame + 1) % count);
				}
			} else {
				// Without an animation, entry 4 is drawn as a single still frame and the counter
				// is left unchanged.
				if (sprites[sprite].frames.length < frame) {
					System.out.println("drawGraphItem WARNING: Frame not initialized element:" + index + " sprite:" + sprite + " frame:" + frame + " anim:" + anim);
				}
				sprites[sprite].paintFrame(_g, frame, px, py, 0);
			}
		}
	}

	/**
	 * Values 0, 1 and 2 for the horizontal setting give 4, 1 and 8, and for the vertical setting
	 * give 16, 2 and 32, which equal the Graphics anchors LEFT, HCENTER, RIGHT and TOP, VCENTER,
	 * BOTTOM. For example, 1 and 1 give 1 | 2 = 3, and any other value adds no bits.
	 */
	private static boolean drawSpriteSimple(int index, int frame, int spriteIdx, int camX, int camY, int width, int height, int clip, int layerOffset2, int layerX) {
		int flags = 0;
		if (layerOffset2 == 0) {
			flags = 4;
		} else if (layerOffset2 == 1) {
			flags = 1;
		} else if (layerOffset2 == 2) {
			flags = 8;
		}
		if (layerX == 0) {
			flags |= 16;
		} else if (layerX == 1) {
			flags |= 2;
		} else if (layerX == 2) {
			flags |= 32;
		}
		if (frame >= 0) {
			fontArray[index].setPalette(frame);
		}
		return drawPageSet(backGraphics, fontArray, null, spriteIdx, index, camX, camY, width, height, 
				clip, flags);
	}

	/**
	 * Works like drawSpriteSimple, but records the font index in currentFontIndex and draws the
	 * byte text in data starting at offset start through drawFormatted.
	 */
	private static boolean drawSpriteFull(int index, int frame, byte[] data, int start, int camX, int camY, int width, int height, int clip, int layerOffset2, int layerX) {
		int flags = 0;
		if (layerOffset2 == 0) {
			flags = 4;
		} else if (layerOffset2 == 1) {
			flags = 1;
		} else if (layerOffset2 == 2) {
			flags = 8;
		}
		if (layerX == 0) {
			flags |= 16;
		} else if (layerX == 1) {
			flags |= 2;
		} else if (layerX == 2) {
			flags |= 32;
		}
		if (frame >= 0) {
			fontArray[index].setPalette(frame);
		}
		currentFontIndex = (byte) index;
		return drawFormatted(backGraphics, fontArray, frame, null, data, 0, start, camX, camY, width, height, 
				clip, flags);
	}

	/**
	 * Sets entry 5 of two rows: in mode 0 they show 5 and 6 while the up and down masks used in
	 * handleListMenuInput are held in keyState2, and 1 and 2 otherwise; in mode 1 the alternate masks
	 * pick 7 and 8 instead of 3 and 4.
	 */
	private static void setSlotFrames(int slotLeft, int slotRight, int mode) {
		if (mode == 0) {
			currentFrames[slotLeft][5] = (short) ((keyState2 & 1028) != 0 ? 5 : 1);
			currentFrames[slotRight][5] = (short) ((keyState2 & 2304) != 0 ? 6 : 2);
		} else {
			currentFrames[slotLeft][5] = (short) ((keyState2 & 4112) != 0 ? 7 : 3);
			currentFrames[slotRight][5] = (short) ((keyState2 & 8256) != 0 ? 8 : 4);
		}
	}

	private static void drawMenuFrame(int left, int right) {
		drawMenuPanel(left, right, screenHeight - fontArray[0].getHeight() - 1 + 2);
	}

	/**
	 * A negative text id leaves that side's text null. Font 0 switches to frame 1 while the
	 * pointer is inside either 45 by 45 bottom corner, and its previous frame is restored
	 * afterwards so the caller's font state is unchanged.
	 */
	private static void drawMenuPanel(int left, int right, int disableLastKey) {
		byte[] leftText = null;
		if (left >= 0) {
			leftText = getTextBytes(left);
		}
		byte[] rightText = null;
		if (right >= 0) {
			rightText = getTextBytes(right);
		}
		int oldFrame = fontArray[0].palette;
		boolean selected = checkPointerInRect(screenWidth - 45, screenHeight - 45, 45, 45, false);
		boolean selectedOk = !selected && checkPointerInRect(0, screenHeight - 45, 45, 45, false);
		if (selected || selectedOk) {
			fontArray[0].setPalette(1);
		} else {
			fontArray[0].setPalette(0);
		}
		drawSoftkeys(leftText, rightText);
		fontArray[0].setPalette(oldFrame);
	}

	/**
	 * States 30 and 50 draw no bar at all. The texts are only checked for null here; the icon
	 * given for the right text is drawn at x 0 and the one for the left text at x 595, both at y
	 * 435, using frame 20 when the matching hit test passes and 19 otherwise.
	 */
	private static void drawSoftkeys(byte[] left, byte[] right) {
		if (gameState2 == 30 || gameState2 == 50) {
			return;
		}
		setFullClip(backGraphics);
		boolean selected = animFrame > 0 && animFrame < 45 && (aimAngle > (screenHeight - 45));
		if (right != null) {
			if (selected) {
				fontArray[0].setPalette(1);
				selected = true;
				// A hit on this key also clears lastPointerX and lastPointerY.
				lastPointerX = 0;
				lastPointerY = 0;
			} else {
				fontArray[0].setPalette(0);
			}
			if (gameState2 != 70 && gameState2 != 120 && gameState2 != 80 && gameState2 != 130 && gameState2 != 60
					&& gameState2 != 300 && gameState2 != 300) {
				if (selected) {
					sprites[3].paintFrame(backGraphics, 20, 0, 435, 0);
				} else {
					sprites[3].paintFrame(backGraphics, 19, 0, 435, 0);
				}
			}
		}
		selected = animFrame > 595 && (aimAngle > (screenHeight - 45));
		if (left != null) {
			if (selected) {
				fontArray[0].setPalette(1);
				selected = true;
			} else {
				fontArray[0].setPalette(0);
			}
			if (gameState2 == 300) {
				return;
			}
			if (selected) {
				sprites[3].paintFrame(backGraphics, 20, 595, 435, 0);
			} else {
				sprites[3].paintFrame(backGraphics, 19, 595, 435, 0);
			}
		}
	}

	/**
	 * Clears the first 100 flag words, so ballScores must hold at least 100 entries and no menu
	 * may have more options than that. It also clears the hidden count.
	 */
	private static void resetOptionFlags() {
		hiddenOptionCount = 0;
		for (int i = 0; i < 100; i++) {
			ballScores[i] = 0;
		}
	}

	/**
	 * The cursor goes to the first option whose id equals value; if none matches, it stays where
	 * it was.
	 */
	private static void selectOptionByValue(int value) {
		for (int i = 0; i < characterNames.length; i++) {
			if (characterNames[i] == value) {
				menuCursor = i;
				System.out.println("set menu pos:" + menuCursor);
				return;
			}
		}
	}

	private static void setOptionFlag(int value, int flag) {
		setOptionFlagIn(null, value, flag);
	}

	/**
	 * Replaces the whole flag word of the first option whose id equals value; the option's
	 * position in arr is also its index into ballScores. The hidden count is then recomputed.
	 */
	private static void setOptionFlagIn(int[] arr, int value, int flag) {
		if (arr == null) {
			arr = characterNames;
		}
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] == value) {
				System.out.println("!!!!!!!!!!!!!!!found option " + i + " setting flag " + flag);
				ballScores[i] = flag;
				break;
			}
		}
		countSelectedOptions(arr);
	}

	/**
	 * For example, flags {1, 0, 3, 4} count two hidden options, because only bit 1 is tested.
	 */
	private static void countSelectedOptions(int[] arr) {
		hiddenOptionCount = 0;
		for (int i = 0; i < arr.length; i++) {
			if ((ballScores[i] & 1) != 0) {
				hiddenOptionCount++;
			}
		}
	}

	private static int getMenuCursor() {
		return menuCursor;
	}

	private static int getMenuVisibleRows() {
		return menuVisibleRows;
	}

	private static int getMenuTopIndex() {
		return menuScrollTop;
	}

	private static void initMenu(int[] arr, int y1) {
		initMenuScrolled(arr, y1, -1);
	}

	/**
	 * When y2 is -1 or less, drawMenuItems shows every option and clampMenuTop never scrolls down.
	 */
	private static void initMenuScrolled(int[] arr, int y1, int y2) {
		initMenuState(arr, y1, y2, true);
	}

	/**
	 * arr holds the option text ids, y1 is the first layout row used for drawing, and y2 is the
	 * number of visible rows. When reset is false, the existing flag words and hidden count are
	 * kept.
	 */
	private static void initMenuState(int[] arr, int y1, int y2, boolean reset) {
		characterNames = arr;
		menuCursor = 0;
		menuScrollTop = 0;
		ballCount = y1;
		menuVisibleRows = y2;
		if (reset) {
			resetOptionFlags();
		}
	}

	/**
	 * Returns the selected option's id, -1 on back, and 0 when no selection was made. A hidden or
	 * blocked option is never returned, and in state 260 selection never returns anything.
	 */
	private static int handleListMenuInput() {
		if ((keyState & 81952) != 0) {//select
			if ((ballScores[menuCursor] & 1) != 0 || (ballScores[menuCursor] & 4) != 0 || gameState2 == 260) 
			{
				if ((ballScores[menuCursor] & 4) != 0 && gameState2 != 260) {
					stopAllSound();
				}
			} 
			else {
				if (characterNames[menuCursor] != 10) {
					// Before an option other than id 10 is returned, sound is stopped, and a slot
					// above 16 is stored in lastMenuKey first.
					int soundSlot = currentSoundSlot;
					if (soundSlot > 16) {
						stopAllSound();
						lastMenuKey = soundSlot;
					}
					stopAllSound();
				}
				return characterNames[menuCursor];
			}
		} else if ((keyState & 32768) != 0) {//back
			return -1;
		} else {
		
			if (((keyState & 1028) != 0 && gameState2 != 710 && gameState2 != 60) || 
				((keyState & 4112) != 0 && (gameState2 == 710 || gameState2 == 60))) {//up
				
				menuCursor--;
				boolean done = false;
				while (!done) {
					done = true;
					if (menuCursor < 0) {
						// Without a d-pad in state 50, or on a touch screen when languageIndex is
						// not 4, moving up from the top wraps to the next-to-last option, so with
						// 5 options the cursor goes from 0 to 3.
						if ((!Promo.isFirstItemEnabled())
								&& menuCursor < 0
								&& gameState2 == 50) {
							menuCursor = characterNames.length - 1 - 1;
						} else if (Promo.isSecondItemEnabled()
								&& languageIndex != 4) {
							menuCursor = characterNames.length - 1 - 1;
						} else {
							menuCursor = characterNames.length - 1;
						}
					}
					// Hidden options are skipped by stepping again, and the loop repeats the wrap
					// check in case the step goes below 0.
					if ((ballScores[menuCursor] & 1) != 0) {
						done = false;
						menuCursor--;
					}
				}
				clampMenuTop();
			} else if (((keyState & 2304) != 0 && gameState2 != 710 && gameState2 != 60)
					|| ((keyState & 8256) != 0 && (gameState2 == 710 || gameState2 == 60))) {//down
				menuCursor++;
				boolean done = false;
				while (!done) {
					done = true;
					// Under the same device and state conditions, moving down wraps to 0 as soon
					// as the cursor reaches the last option, which keeps that option out of reach
					// of up and down.
					if (menuCursor >= characterNames.length
							|| (!Promo.isFirstItemEnabled())
									&& menuCursor >= characterNames.length - 1
									&& gameState2 == 50
							|| Promo.isSecondItemEnabled()
									&& languageIndex != 4
									&& menuCursor >= characterNames.length - 1) {
						menuCursor = 0;
					}
					if ((ballScores[menuCursor] & 1) != 0) {
						done = false;
						menuCursor++;
					}
				}
				clampMenuTop();
			}
		}
		return 0;
	}

	/**
	 * Moving above the window moves the top to the cursor. Moving below it scrolls until the
	 * cursor falls inside top plus visible rows plus hidden count: with 4 rows, no hidden options,
	 * a top of 0 and a cursor of 5, the top becomes 2.
	 */
	private static void clampMenuTop() {
		if (menuCursor < menuScrollTop) {
			menuScrollTop = menuCursor;
		} else {
			while (menuVisibleRows > 0 && menuCursor >= menuScrollTop + menuVisibleRows + hiddenOptionCount) {
				menuScrollTop++;
			}
		}
	}

	/**
	 * Walks the options from the scroll top, skips hidden ones, and gives each visible option the
	 * next layout row starting at ballCount, stopping when the visible row limit is used up. Each
	 * option's text is rebuilt and then drawn from fontData.
	 */
	private static void drawMenuItems() {

		boolean origHidden = AchievementData.autoUpdate;
		int limit = menuVisibleRows < 0 ? characterNames.length : menuVisibleRows;
		int slot = ballCount;


		for (int i = 0; i < characterNames.length - menuScrollTop;) {
			if (slot >= ballCount + limit) {
				break;
			} else {
				int idx2 = menuScrollTop + i;
				if ((ballScores[idx2] & 1) != 0) {
					i++;
				} else {
					resetAndAppendText(characterNames[idx2]);
					if ((ballScores[idx2] & 2) != 0) {
						writeString(" ");
						appendText(ballScores[idx2] >> 16);
					}
					if (idx2 == menuCursor) {
						// The animated cursor is placed 16 pixels left of the row's drawn x (200 +
						// X) and 14 pixels above it, and is forced visible while it paints; the
						// saved hidden flag is restored after the loop.
						int posX = getFrameX(slot) - 16 + 200;
						int posY = getFrameY(slot) - 7 - 7;
						if (cursorVisible && gameState2 != 260) {
							AchievementData.autoUpdate = false;
							menuCursorAnim.setPosition(posX, posY);
							if (menuCursorAnim.isLastFrame()) {
								menuCursorAnim.restart();
							}
							menuCursorAnim.paint(backGraphics);
							menuCursorAnim.update();
						}
						// The selected row is drawn with animation 2 except in state 260, where it
						// looks like every other row.
						if (gameState2 != 260) {
							drawSpriteDataPos(slot, fontData, fontLength, 2);
						} else {
							drawSpriteDataPos(slot, fontData, fontLength, 0);
						}
					} else {
						drawSpriteDataPos(slot, fontData, fontLength, 0);
					}
					if ((ballScores[idx2] & 4) != 0) {
						int ox = getFrameX(slot);
						int oy = getFrameY(slot);
						// A blocked option gets a 220 by 28 rectangle starting 4 pixels above the
						// row.
						Sprite.fillAlphaRect(backGraphics, ox + 200, oy - 4, 220, 28, -1442840576);
					}
					i++;
					slot++;
				}
			}
		}

		AchievementData.autoUpdate = origHidden;
	}

	/**
	 * Steps run in a fixed order: the shared pixel buffer is created, stored levels, general data
	 * and the profile are read, the language is settled and its texts are loaded, then the "/i"
	 * library is opened, the sprites are loaded from its entries, and the library is closed only
	 * after the last load.
	 */
	private static void initGame() {
		// The buffer holds 4096 * 3360 / 140 = 98304 ints.
		Sprite.rgbBuffer = new int[4096*3360/140];
		Sprite.initBuffer();
		FixedMath.seedRandom();
		initRecordStore();
		rmsLoadGeneralData();
		rmsLoadProfile();
		System.out.println("//\ts_currentLanguage=" + languageIndex);
		langEntries = rmsReadRecord(6);
		System.out.println("m_LANG_entered:" + langEntries[0]);
		
		// 0 means no language has been chosen yet
		if (langEntries[0] == 0) {
			detectLanguage();
			languageNotChosen = true;
		} else {
			// The stored byte is one more than the language index, so a stored 1 selects language
			// 0.
			languageIndex = langEntries[0] - 1;
		}
		loadTexts(languageIndex);
		libOpen("/i");
		bgSprite = new Sprite();
		bgSprite.load(spriteData, getLibOffset(1));
		background = new Sprite();
		background.load(spriteData, getLibOffset(0));
		background.buildCache(0, 0, -1, -1);
		background.freeData();
		Sprite.charMap = getLibEntry(2);

		fontArray[1] = new Sprite();
		fontArray[1].load(spriteData, getLibOffset(4));
		for (int i = 0; i < fontArray[1].paletteCount; i++) {
			fontArray[1].buildCache(i, 0, -1, -1);
		}
		fontArray[1].freeData();
		fontArray[0] = new Sprite();
		fontArray[0].load(spriteData, getLibOffset(3));
		for (int i = 0; i < fontArray[0].paletteCount; i++) {
			fontArray[0].buildCache(i, 0, -1, -1);
		}
		// The font height is read before finish is called on the sprite.
		fontSize = fontArray[0].getHeight();
		fontArray[0].freeData();

		loadingSprite = new Sprite();
		loadingSprite.load(spriteData, getLibOffset(5));
		loadingSprite.buildCache(0, 0, -1, -1);
		loadingSprite.freeData();
		// The loading-end animation starts at the screen centre.
		loadingEndAnim = new AchievementData(loadingSprite, screenWidth >> 1, screenHeight >> 1);
		closeLib();
		FixedMath.loadTables();
		resetPlayback();
		appVersion = ((MIDlet) GloftMDP2.instance).getAppProperty("MIDlet-Version");
		// A missing or empty version property falls back to "0.0.0".
		if (appVersion == null || appVersion.length() == 0) {
			appVersion = "0.0.0";
		}
		// The back buffer matches the device size, and frontGraphics draws into it.
		backBuffer = Image.createImage(screenWidth, screenHeight);
		frontGraphics = backBuffer.getGraphics();
	}



    /*
     * Drives the menu and loading screens one frame at a time, with every handler reading and writing
     * the shared static fields below rather than passing values. Most `update*` handlers do one-time
     * setup when `subState` is 0, then set it to 10, so later calls only poll input or timers and
     * leave through `setGameState`. The loader spreads resource loading over up to 40 calls, one
     * `loadStep` per call, and a resource library opened in one step can stay open for the next step.
     * Menu drawing and the selection animation share the `currentFrames` layout rows, the cursor
     * fields and `arrowFrame`.
     */
    /**
     * All game and menu state is held in static fields, so the static handlers below share it without
     * an instance reference.
     */

    static int tickCount;
    public static int pbRadius = 0;
    public static int highScore = 0;
    public static boolean showaAIMPoint = false;
    public static int lowestY = -1000;
    static boolean needsRedraw;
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
    static boolean arrowWobbleRight;
    /**
     * `arrowStopX` is the x where the sliding arrow stops, and `chosenMenuId` is the item id chosen in phase
     * 0, returned once phase 3 is reached.
     */
    static int arrowStopX;
    static int chosenMenuId;
    static short scrollSnapX;
    /**
     * When set, the loader skips the menu-only steps and runs only the steps guarded by
     * `loadingFromTitle||gameLevel!=10`, which here always pass.
     */
    static boolean loadingFromTitle;
    static boolean dirtyFlag;
    static boolean inGameActive;
    static int[] itemTable;
    static int resourceIndex;
    static Sprite backgroundSprite;
    static Sprite overlaySprite;
    static int soundIndex;
    static boolean overlayVisible;
    static int overlayX;
    static int overlayY;
    static int overlayFrame;
    static boolean backgroundDirty;
    static int savedLevel;
    static int currentLevel;
    static int frameDelta;
    /**
     * `loadStep` is the next loader step to run, and `loadStepLimit` is the step count after which
     * the loader may leave.
     */
    static int loadStep;
    static int loadStepLimit;
    static int breakPhase;
    static int cheatStep;
    static boolean cheatsEnabled;
    static boolean isSoundEnabled;
    static int mapCursorX;
    static int mapCursorY;
    static boolean hasCareerProfile;
    static int activeCharacter;
    static int achievementCount;
    /**
     * `splashTimerStarted` marks that the splash timer has started, and `splashStartTime` holds its start time
     * in milliseconds.
     */
    static boolean splashTimerStarted;
    static long splashStartTime;

    /**
     * Loads menu, character, map and location resources incrementally: each call runs the single
     * case matching `loadStep` and then increments it. Step numbers with no case (4, 6, 8, 21–23,
     * 25, 27) only advance the counter.
     */
    private static void updateMainMenuLoading() {
        // A `gameLevel` above 40 makes the final state 50 instead of 30, unless an earlier branch
        // takes priority.
        if(gameLevel>40) needsRedraw=true;

        // First call only: rewinds the step counter and restarts the `loadingEndAnim` animation, whose
        // completion later gates leaving the loader.
        if(subState==0) {
            loadStep=0;
            loadStepLimit=40;

            loadingEndAnim.reset();
            loadingEndAnim.setSequence(0);

            breakPhase++;
            clearAchievementPopups();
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
                if(!loadingFromTitle)
                {                    if(background==null)
                    {
                        System.out.println("load splash!!!!!!!!!!!!!!!!!!!!!!");

                        libOpen("/i");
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
                if(!loadingFromTitle)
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
                if(!loadingFromTitle){

                    stopAllSound();

                }
                break;
            }
            case 3:{
                System.out.println("$$$$$$$$3");
                if(!loadingFromTitle){

                }
                break;
            }

            case 5:{
                System.out.println("$$$$$$$$5");
                if(!loadingFromTitle){
                    currentSoundSlot=-1;

                }
                break;
            }

            case 7:{
                System.out.println("$$$$$$$$7");
                if(!loadingFromTitle) {
                    libOpen("/interf");
                    buildAnimationFrames();
                    closeLib();
                }
                break;
            }
            case 9:{
                System.out.println("$$$$$$$$9");
                if(!loadingFromTitle) {
                    libOpen("/menu");
                    // Slots 0–2 keep their raw data here; step 36 builds their caches later.
                    for(int i=0;i<3;i++)
                    {
                        System.out.println("load sprite:"+i);
                        sprites[i]=new Sprite();
                        sprites[i].load(spriteData,getLibOffset(i));
                    }

                    menuCursorAnim=null;
                    menuCursorAnim=new AchievementData(sprites[3],-1,-1);

                    closeLib();
                }
                break;
            }
            case 10:{
                if(!loadingFromTitle)
                {
                    libOpen("/chr1");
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
                if(!loadingFromTitle)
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
                if(!loadingFromTitle)
                {
                    libOpen("/chr2");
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
                if(!loadingFromTitle)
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
                if(!loadingFromTitle)
                {
                    libOpen("/chr3");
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
                if(!loadingFromTitle)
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
                // `loadingFromTitle` or any `gameLevel` other than 10 loads the "/pub" sprites; a normal
                // load at level 10 skips them.
                if(loadingFromTitle||gameLevel!=10)
                {
                    libOpen("/pub1");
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
                if(loadingFromTitle||gameLevel!=10)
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
                if(loadingFromTitle||gameLevel!=10)
                {
                    libOpen("/pub2");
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
                if(loadingFromTitle||gameLevel!=10)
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
                if(!loadingFromTitle)
                {
                    libOpen("/map");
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
                if(loadingFromTitle||gameLevel!=10)
                {
                    libOpen("/loc");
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
                if(loadingFromTitle||gameLevel!=10)
                {
                    libOpen("/loc");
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
				if(!loadingFromTitle)
                {
                    readSelectedItems();
				}

                break;
            }
            case 29:{
                if(!loadingFromTitle)
                {
                    libOpen("/menu");
                    // Steps 9, 30, 29 and 32 load the raw data of menu slots 0–2, 3–5, 6–8 and
                    // 9–12, and steps 36–39 later build their caches. The cache steps would fail
                    // if their slots were null, which is why both share the `!loadingFromTitle` guard.
                    for(int i=6;i<9;i++)
                    {
                        System.out.println("load sprite:"+i);
                        sprites[i]=new Sprite();
                        sprites[i].load(spriteData,getLibOffset(i));
                    }

                    menuCursorAnim=null;
                    menuCursorAnim=new AchievementData(sprites[3],-1,-1);

                   closeLib();
                }
                break;
            }
            case 30:{
                if(!loadingFromTitle)
                {
                    libOpen("/menu");
                    for(int i=3;i<6;i++)
                    {
                        System.out.println("load sprite:"+i);
                        sprites[i]=new Sprite();
                        sprites[i].load(spriteData,getLibOffset(i));
                    }

                    menuCursorAnim=null;
                    menuCursorAnim=new AchievementData(sprites[3],-1,-1);

                    closeLib();
                }
                break;
            }
            case 31: {
                if (!loadingFromTitle) {
                    inQuestionMenu = false;
                }
                break;
            }

            case 32:{
                if(!loadingFromTitle)
                {
                    libOpen("/menu");
                    for(int i=9;i<13;i++)
                    {
                        System.out.println("load sprite:"+i);
                        sprites[i]=new Sprite();
                        sprites[i].load(spriteData,getLibOffset(i));
                    }

                    menuCursorAnim=null;
                    menuCursorAnim=new AchievementData(sprites[3],-1,-1);

                    closeLib();
                }
                break;
            }
            case 33:
                if(loadingFromTitle||gameLevel!=10)
                {
                    libOpen("/loc");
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
                if(!loadingFromTitle)
                {
                    // Each `ensurePlayer` call is made while "/s" is open, so they must stay
                    // between `libOpen` and `closeLib`.
                    libOpen("/s");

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
                if(loadingFromTitle||gameLevel!=10)
                {
                    libOpen("/loc");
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
                if(!loadingFromTitle)
                {
                    // Slots 0–2 were filled in step 9 under the same `!loadingFromTitle` condition, so they
                    // are non-null here.
                    for(int i=0;i<3;++i)
                    {
                        sprites[i].buildCache(0,0,-1,-1);
                        sprites[i].freeData();
                    }
                }
                break;

            case 37:
                if(!loadingFromTitle)
                {
                    for(int i=3;i<6;++i)
                    {
                        sprites[i].buildCache(0,0,-1,-1);
                       sprites[i].freeData();
                    }
                }
                break;

            case 38:
                if(!loadingFromTitle)
                {
                    for(int i=6;i<9;++i)
                    {
                        sprites[i].buildCache(0,0,-1,-1);
                        sprites[i].freeData();
                    }
                }
                break;

            case 39:
                if(!loadingFromTitle)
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

        // The loader leaves only after all steps have run and the `loadingEndAnim` animation has finished;
        // until then, each call returns with no effect beyond the increment.
        if(loadStep>=loadStepLimit)
        {
            if (loadingEndAnim.isLastFrame())
            {
                // Exit priority is: a forced `currentMapId`, then `dirtyFlag` (mode 1, state 80),
                // then `loadingFromTitle` (state 110 or 150, chosen by `hasCareerProfile`), then `needsRedraw`
                // (state 50), else state 30. For example, title item 39 sets both `loadingFromTitle` and
                // `dirtyFlag`, so the `dirtyFlag` branch wins and clears both flags.
                if(currentMapId >=0)
                {
                    System.out.println("forced go to state:"+currentMapId);
                    setGameState(currentMapId);
                    currentMapId =-1;
                }
                else if(dirtyFlag)
                {
                    gameMode=1;
                    setGameState(80);

                    dirtyFlag=false;
                    loadingFromTitle=false;

                }
                else
                {
                    if ((loadingFromTitle))
                    {
                        if(hasCareerProfile)
                        {
                            setGameState(110);
                        }
                        else
                        {
                            setGameState(150);
                        }

                        loadingFromTitle=false;

                    }
                    else if(needsRedraw)
                    {
                        setGameState(50);
                    }
                    else
                    {
                        setGameState(languageNotChosen ? 1200 : 30);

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
        if (gameMode == GM_MODE_DEFAULT || gameMode == 1) {
            id2 = 13 + mapCursorX;
            id3 = 13 + mapCursorY;
        } else if (gameMode == 3) {
            id2 = 13 + activeCharacter;
            id3 = 13 + getLevelIndex(achievementCount);
            // Mode 3 also keeps the next opponent from the shop list, but only when
            // `achievementCount` is below 8.
            if (achievementCount < 8) {
                id2b = 13 + getLevelIndex(achievementCount + 1);
            }
        } else {
            id2 = 13 + activeCharacter;
            id3 = 13 + achievementCount;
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
            updateCurrentFrames();

            initMenu(soundPromptItems, 3);

            menuCursor = 0;

            drawAll(true);

            needsRedraw = false;

            subState = 10;
        }
        int sel;
        // A positive return value is a confirmed item id; item 23 also sets `isSoundEnabled` before
        // moving to state 40.
        if ((sel = handleListMenuInput()) > 0) {
            isSoundEnabled = sel == 23;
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

            updateCurrentFrames();

            background.paintFrame(frontGraphics, 0, 0, 0, 0);

            drawAll(true);
            playIfChanged(11);

            subState = 10;
        }

        // Only the first call after entry records the start time, because `splashTimerStarted` then stays
        // true until the wait ends.
        if (!splashTimerStarted) {
            splashStartTime = System.currentTimeMillis();
        }

        splashTimerStarted = true;

        // The comparison is `<=`: with a start time t, a call at t+3000 still returns, and one at
        // t+3001 moves on.
        if (System.currentTimeMillis() - splashStartTime <= 3000L) {
            return;
        }

        setGameState(50);

        // Clearing the flag makes the next entry to this screen start a new timer.
        splashTimerStarted = false;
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
            updateCurrentFrames();

            background.paintFrame(frontGraphics, 0, 0, 0, 0);

            initMenuScrolled(mainMenuItems, 3, 3);

            // Items 15 and 16 get flag value 1 when the `Promo` check reports the feature
            // unavailable, and 8 otherwise.
            if (!Promo.isOptionAvailable()) {
                setOptionFlag(15, 1);
            } else {
                setOptionFlag(15, 8);
            }
            if (!Promo.isIgpLiveAvailable()) {
                System.out.println("set igp Live disabled!");
                setOptionFlag(16, 1);
            } else {
                setOptionFlag(16, 8);
            }
            cheatStep = 0;
            cheatsEnabled = false;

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
            arrowWobbleRight = true;
            arrowFrame = 0;
            gameMode = -1;

            subState = 10;
        }
        // Returns 0 while the selection animation runs; once `arrowFrame` reaches 3, it returns
        // the chosen id on every call until the switch leaves the state.
        int id = updateMenuScroll();
        setSlotFrames(7, 6, 0);
        switch (id) {
            case 15:
                saveLanguage();
                return;
            case 16:
                saveOptions();
                return;
            case 37:
                gameMode = GM_MODE_DEFAULT;
                setGameState(80);
                return;
            case 38:
                setGameState(20);
                loadingFromTitle = true;
                return;
            case 39:
                setGameState(20);
                loadingFromTitle = true;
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
     * For example, with `menuScrollTop` 0 and `menuCursor` 2, the selected item's layout row is 5.
     */
    private static int updateMenuScroll() {
        int id = 3 + menuCursor - menuScrollTop;
        // Vertically centres arrow row 9 on the selected item: the item's y plus half its height.
        currentFrames[9][2] = (short) (currentFrames[id][2] + (currentFrames[id][4] >> 1));
        if (arrowFrame == 3) {
            // Phase 3 puts the item back at the x saved in `scrollSnapX` and the arrow at its rest
            // x, so the menu looks unchanged while the result is returned.
            currentFrames[id][1] = scrollSnapX;
            currentFrames[9][1] = (short) arrowStep;
            return chosenMenuId;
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
            // Once the arrow's right edge reaches `arrowStopX`, the arrow is clamped there, and the
            // accumulator is reseeded from the item's x (times 256) so phase 2 starts from where
            // the item stands.
            if (currentFrames[9][1] + width >= arrowStopX) {
                currentFrames[9][1] = (short) (arrowStopX - width);
                arrowFrame = 2;

                scrollAccumulator = currentFrames[id][1] << 8;
                scrollSnapX = currentFrames[id][1];
            }
        } else if (arrowFrame == 0) {
            int id2 = 0;
            chosenMenuId = handleListMenuInput();
            // A positive value in row 8, column 12 discards any selection made this frame.
            if (currentFrames[8][12] > 0) {
                chosenMenuId = 0;
            }
            // The offset grows by `frameDelta` each frame in the current direction. For example, a
            // `frameDelta` of 50 adds 512 units, which moves the arrow 2 px. At the ±2560 clamp
            // the direction flips, so the arrow wobbles.
            scrollAccumulator += (arrowWobbleRight?1:-1)*(frameDelta * 10240 / 1000);
            if (scrollAccumulator >= 2560) {
                scrollAccumulator = 2560;
                arrowWobbleRight= false;
            } else if (scrollAccumulator <= -2560) {
                scrollAccumulator = -2560;
                arrowWobbleRight = true;
            }
            currentFrames[9][1] = (short) (arrowStep + (scrollAccumulator >> 8));
            if (chosenMenuId>0) {
                int textWidth = pageHeight(fontArray[1], characterNames[menuCursor]);
                // Target x is the item's centre minus half the label width, so the arrow stops
                // where the centred label would begin.
                arrowStopX = currentFrames[id][1] + (currentFrames[id][3] >> 1) - (textWidth >> 1);
                arrowFrame = 1;
            }
        }
        return 0;
    }

    /**
     * Draws the visible menu entries starting at `menuScrollTop`, wrapping around `characterNames`,
     * and assigns them consecutive layout rows starting at `ballCount`.
     */
    private static void drawMenuSprites() {
        // The global `AchievementData.autoUpdate` is switched off while the cursor animation is
        // painted, so its old value is saved and restored at the end.
        boolean _e = AchievementData.autoUpdate;

        int size = menuVisibleRows < 0 ? characterNames.length : menuVisibleRows;
        int fid = ballCount;
        // A hidden entry (bit 1) increases `size`, which extends both loop bounds by one so the
        // next entry takes its slot. For example, with 5 names and `menuScrollTop` -1, the first
        // entry drawn is index 4.
        for (int i = menuScrollTop; i < menuScrollTop + size && fid < ballCount + size; i++) {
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
                        AchievementData.autoUpdate = false;
                        menuCursorAnim.setPosition(tx, ty);
                        if (menuCursorAnim.isLastFrame()) {
                            menuCursorAnim.restart();
                        }
                        menuCursorAnim.paint(backGraphics);
                        menuCursorAnim.update();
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
        AchievementData.autoUpdate = _e;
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
        // Visible during the second half of each second: a `currentTime` of 1700 gives 700 and
        // the icon is drawn, while 1300 gives 300 and it is not.
        if (currentTime % 1000L > 500L) {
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

            updateCurrentFrames();

            // Column 3 of rows 0 and 1 receives the sprite slot (13 plus the character index), and
            // column 4 of rows 9 and 10 receives the bare character index, matching the slots kept
            // by `releaseUnusedSprites`.
            if (gameMode == GM_MODE_DEFAULT || gameMode == 1) {
                currentFrames[0][3] = (short) (13 + mapCursorX);
                currentFrames[1][3] = (short) (13 + mapCursorY);
                currentFrames[9][4] = (short) mapCursorX;
                currentFrames[10][4] = (short) mapCursorY;
            } else if (gameMode == 3) {
                currentFrames[0][3] = (short) (13 + activeCharacter);
                currentFrames[1][3] = (short) (13 + getLevelIndex(achievementCount));
                currentFrames[9][4] = (short) activeCharacter;
                currentFrames[10][4] = (short) getLevelIndex(achievementCount);
            } else if (gameMode == 2) {
                currentFrames[0][3] = (short) (13 + activeCharacter);
                currentFrames[1][3] = (short) (13 + achievementCount);
                currentFrames[9][4] = (short) activeCharacter;
                currentFrames[10][4] = (short) achievementCount;
            }

            drawAll(true);

            subState = 10;
        }

        if (keyState != 0) {
            // Any pressed key state without bit 2097152 stops all sound and shows the help screen;
            // when that bit is set, the screen stays.
            if ((keyState & 2097152) == 0) {
                stopAllSound();

                startGameLoading();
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


    /*
     * Runs the game's front-end menu screens as static update and draw routines that share state
     * through static fields. Each update method first runs a setup branch while subState is 0: it
     * picks a frame set, fills currentFrames, draws everything and moves subState to 10, 20 or 30. On
     * later ticks it reads the key bits in keyState2 and either edits currentFrames or calls
     * setGameState or enterState with a numbered state. The matching draw methods repaint the
     * background, frames and text. Values written by one screen are read by the next: the character
     * cursors, the question parameters and the option flags.
     */

	private static void updateOpponentBio() {
		// On the first tick this only builds the screen and returns. Keys are read from the next
		// tick on, once subState is 10.
		if (subState == 0) {
			setCurrentFrameSet(32);
			setCharacterIndex(characterIndex);
			updateCharacterIcons();
			drawAll(true);
			subState = 10;
			fillScreenRect(0, 0, 640, 480);
			return;
		}
		setSlotFrames(11, 12, 1);
		// Key masks are tested in order (0x14020, then 0x8000, then 0x2040 and 0x1010), and only
		// the first match acts.
		if ((keyState2 & 0x14020) != 0) {
			setGameState(210);
		} else if ((keyState2 & 0x8000) != 0) {
			// Keys in 0x8000 leave this screen only in modes 1 and 3. In any other gameMode they
			// are ignored and the method returns.
			if (gameMode == 1) {
				setGameState(90);
				return;
			} else if (gameMode == 3) {
				setGameState(230);
				return;
			} else {
				return;
			}
		} else {
			// The cycling keys change the character only when gameMode is 1, but in every mode
			// they still fall through to initState(5).
			if ((keyState2 & 0x2040) != 0) {
				if (gameMode == 1) {
					setCharacterIndex(prevCharacter);
					updateCharacterIcons();
				}
			} else if ((keyState2 & 0x1010) != 0) {
				if (gameMode == 1) {
					setCharacterIndex(nextCharacter);
					updateCharacterIcons();
				}
			} else {
				// With no handled key the method returns early, so initState(5) runs only after a
				// key was acted on, including the 0x14020 branch after setGameState(210).
				return;
			}
		}
		initState(5);
	}

	/**
	 * Caches both neighbours of the new index. prevCharacter comes from nextCharacterIndex and
	 * nextCharacter from prevCharacterIndex, and the key handlers above use them in that crossed
	 * form. For example, index 0 gives prevCharacter 1 and nextCharacter 8.
	 */
	private static void setCharacterIndex(int index) {
		characterIndex = index;
		prevCharacter = nextCharacterIndex(index);
		nextCharacter = prevCharacterIndex(index);
	}

	/**
	 * Maps a position through bracketColumnIndex. There is no bounds check, so index must lie
	 * inside the array.
	 */
	private static int getCharacterAt(int index) {
		return bracketColumnIndex[index];
	}

	/**
	 * Steps forward over the values 0 to 8 and wraps 8 back to 0. For example, 3 gives 4 and 8
	 * gives 0.
	 */
	private static int nextCharacterIndex(int index) {
		int next = index;
		if (++next >= 9) {
			next = 0;
		}
		if (next == index) {
			return 1;
		}
		return next;
	}

	/**
	 * Steps backward over the values 0 to 8 and wraps 0 to 8. For example, 5 gives 4 and 0 gives
	 * 8.
	 */
	private static int prevCharacterIndex(int index) {
		int prev = index;
		if (--prev < 0) {
			prev = 8;
		}
		if (prev == index) {
			return 1;
		}
		return prev;
	}

	/**
	 * Column 3 of rows 4, 6 and 5 gets 60 plus an index, and row 13 gets 50 plus characterIndex.
	 * For example, characterIndex 2 writes 62 into row 4 and 52 into row 13.
	 */
	private static void updateCharacterIcons() {
		currentFrames[4][3] = (short) (60 + characterIndex);
		currentFrames[13][3] = (short) (50 + characterIndex);
		currentFrames[6][3] = (short) (60 + nextCharacter);
		currentFrames[5][3] = (short) (60 + prevCharacter);
		// Column 6 is the same column setCharacterGroupState writes with its visible flag. Rows 11
		// and 12 get 1 only in mode 1, the only mode where the cycling keys act.
		if (gameMode == 1) {
			currentFrames[11][6] = 1;
			currentFrames[12][6] = 1;
			return;
		}
		currentFrames[11][6] = 0;
		currentFrames[12][6] = 0;
	}

	private static void paintOpponentBio() {
		drawBackground();
		resetFrames();
		drawMessage(101);
		// Each character has its own consecutive text ids, offset by characterIndex from the bases
		// 83, 92 and 102. Index 3 uses 86, 95 and 105.
		replaceToken(83 + characterIndex);
		drawSpriteDataFull(7, replaceToken(92 + characterIndex));
		drawSpriteWithFrame(8, 102 + characterIndex, 2);
		drawMenuFrame(19, -1);
		// blinking prompt
		if (System.currentTimeMillis() % 1000 > 500) {
			// Drawn only while the millisecond remainder is 501 to 999, so the blink rate does not
			// depend on the frame rate.
			drawPageIndexed(backGraphics, fontArray, null, 744, 0, 320, 466, 3);
		}
	}

	private static void updateOptionsMenu() {
		int selection;
		if (subState == 0) {
			// When gridActive is set, the graphics are reinitialised first and updateAll receives
			// false. Otherwise updateAll receives true.
			if (gridActive) {
				initGraphics();
			}
			setCurrentFrameSet(6);
			updateAll(!gridActive);
			resetOptionFlags();
			initMenuScrolled(rewardIds, 17, 6);
			// Each option packs type 2 in the low bits with 50 or 51 in the upper 16 bits,
			// depending on the setting. The shift binds before the OR, so isSoundEnabled true gives 2 |
			// 3276800 = 3276802.
			setOptionFlag(10, 2 | (isSoundEnabled ? 50 : 51) << 16);
			setOptionFlag(11, 2 | (hardFlag ? 50 : 51) << 16);
			setOptionFlag(12, 2 | (easyFlag ? 50 : 51) << 16);
			setOptionFlag(13, 2 | (isAlwaysSkip ? 50 : 51) << 16);
			// Item 46 gets flag 1 and frame 16 is hidden only when gridActive is set.
			if (gridActive) {
				setOptionFlag(46, 1);
				setFrameVisible(16, false);
			}
			drawAll(true);
			subState = 10;
		}
		// Selections 10 to 13 each toggle one flag and rewrite its packed value, so the shown
		// state follows the toggle at once.
		if ((selection = handleListMenuInput()) == 10) {
			isSoundEnabled = !isSoundEnabled;
			setOptionFlag(10, 2 | (isSoundEnabled ? 50 : 51) << 16);
			// Turning isSoundEnabled on plays sound 0 and returns early. Turning it off stops all sound.
			if (isSoundEnabled) {
				playSoundAsync(0, 1, 100, 100);
				return;
			}
			stopAllSound();
		} else if (selection == 11) {
			hardFlag = !hardFlag;
			setOptionFlag(11, 2 | (hardFlag ? 50 : 51) << 16);
			// Vibration runs only when the flag has just been switched on.
			if (hardFlag) {
				System.out.println(
						new StringBuffer().append("--------------------s_isVibrationEnabled----------").append(hardFlag).toString());
				vibrate(500);
			}
		} else if (selection == 12) {
			easyFlag = !easyFlag;
			setOptionFlag(12, 2 | (easyFlag ? 50 : 51) << 16);
		} else if (selection == 13) {
			isAlwaysSkip = !isAlwaysSkip;
			setOptionFlag(13, 2 | (isAlwaysSkip ? 50 : 51) << 16);
		} else if (selection == 46) {
			// Opens the question dialog with action 1, which resets general data and the profile
			// if confirmed. It returns to gameState2 and preselects option 24.
			showQuestion(46, 3, gameState2, 1, 6, 24);
		} else if (selection == 750) {
			setGameState(1200);
		} else if (selection < 0) {
			// Any negative selection saves general data before leaving. With gridActive it enters
			// state 300 and increments idleCounter instead of going to state 50.
			rmsSaveGeneralData();
			if (gridActive) {
				enterState(300);
				idleCounter++;
				return;
			}
			setGameState(50);
		}
	}

	private static void drawHelpScreen() {
		drawBackground();
		resetFrames();
		drawMenuItem(24, 40);
		drawMenuItems();
		drawMenuFrame(19, 20);
	}

	private static void showQuestionDefault(int title, int text, int returnState, int action, int anim) {
		// Same as showQuestion, but -1 means no option is preselected.
		showQuestion(title, text, returnState, action, anim, -1);
	}

	private static void showQuestion(int title, int text, int returnState, int action, int anim, int selectedOption) {
		// Stores the dialog parameters before switching to state 60, then runs
		// updateQuestionAction once so the menu is built in this same call. The optional
		// preselection therefore acts on a menu that already exists.
		questionX = title;
		questionY = text;
		characterMenuItem = returnState;
		questionAction = action;
		bracketRound = anim;
		// A gameSection of 1 uses enterState; any other value uses setGameState.
		if (gameSection == 1) {
			enterState(60);
		} else {
			setGameState(60);
		}
		updateQuestionAction();
		if (selectedOption >= 0) {
			selectOptionByValue(selectedOption);
		}
	}

	private static void updateQuestionAction() {
		System.out.println("updateQuestion");
		int selection;
		// Setup uses frame set 3 with animation bracketRound and builds the menu from hintIds,
		// with 11 as initMenu's second argument.
		if (subState == 0) {
			setCurrentFrameSet(3);
			copyAnimData(bracketRound, 3);
			drawAll(true);
			resetOptionFlags();
			initMenu(hintIds, 11);
			subState = 10;
		}
		// Selection 23 carries out the stored questionAction and 24 takes the alternative path.
		// Any other value does nothing this tick.
		if ((selection = handleListMenuInput()) == 23) {
			// Action 0 saves first in mode 5, then sets state -1 and ends the application through
			// destroyApp.
			if (questionAction == 0) {
				if (gameMode == GM_MODE_TUTORIAL) {
					autoSave = true;
					rmsSaveGeneralData();
				}
				setGameState(-1);
				GloftMDP2.instance.destroyApp(true);
			} else if (questionAction == 13) {
				setGameState(450);
			} else if (questionAction == 1) {
				resetGeneralData();
				resetProfile();
				lastMenuKey = 11;
				setGameState(70);
			} else if (questionAction == 4) {
				resetProfile();
			} else if (questionAction == 2) {
				if (gameMode == GM_MODE_TUTORIAL) {
					autoSave = true;
					rmsSaveGeneralData();
				}
				gridActive = false;
				resumeSound();
				needsRedraw = true;
				setGameState(20);
			} else if (questionAction == 3) {
				clearAchievementPopups();
				flagIv = false;
				gridActive = false;
				resumeSound();
				// Because resumeSound is followed by stopAllSound when isSoundEnabled is set, sound
				// stays stopped in that case.
				if (isSoundEnabled) {
					stopAllSound();
				}
				enterState(500);
				gridActive = false;
			} else if (questionAction == 5) {
				buyCurrentItem();
				setGameState(330);
			} else if (questionAction == 7) {
				equipCurrentItem();
				setGameState(characterMenuItem);
			} else if (questionAction == 6) {
				launchTutorial(0);
			} else if (questionAction == 8) {
				launchChallengeDemo();
			} else if (questionAction == 9) {
				// Actions 9 and 10 return with popGameState rather than going to a fixed state.
				hintsEnabled = true;
				isBreakFoul = false;
				popGameState();
			} else if (questionAction == 10) {
				isCueBallRespawn = false;
				popGameState();
			} else if (questionAction == 11) {
				isAlwaysSkip = true;
				rmsSaveGeneralData();
				enterState(560);
			} else if (questionAction == 14) {
				setGameState(140);
			}
		} else if (selection == 24) {
			System.out.println(new StringBuffer().append("selection == STR_NO s_questionAction:").append(questionAction)
					.append(" (s_questionAction == k_actionInitChallengeDemo):").append(questionAction == 8).toString());
			// The checks run in this order, so gameSection 1 wins over action 14 and the fallback,
			// but not over actions 9, 10 or 8.
			if (questionAction == 9) {
				System.out.println("1");
				hintsEnabled = false;
				isBreakFoul = false;
				popGameState();
			} else if (questionAction == 10) {
				System.out.println("2");
				isCueBallRespawn = false;
				// Declining action 10 also calls switchPlayer before returning.
				switchPlayer();
				popGameState();
			} else if (questionAction == 8) {
				System.out.println("SHOW DEMO NOOOO");
				enterState(320);
			} else if (gameSection == 1) {
				System.out.println("3");
				enterState(characterMenuItem);
			} else if (questionAction == 14) {
				System.out.println("4");
				bracketFinishedFlag = true;
				setGameState(200);
			} else {
				System.out.println("5");
				// The fallback returns to the state that showQuestion stored in characterMenuItem.
				if (questionAction == 1) {
					lastMenuKey = 11;
				}
				setGameState(characterMenuItem);
			}
			// Runs after the state change for every declined action. Action 6 without talkBubbleShown
			// sets hasPendingDialog and clears shownHintsMask.
			if (questionAction == 6 && !talkBubbleShown) {
				hasPendingDialog = true;
				shownHintsMask = 0;
			}
		}
	}

	private static void drawMenuScreen() {
		drawBackground();
		resetFrames();
		drawMenuItem(17, questionX);
		// Action 5 replaces the questionY body with text built from token 447. It takes an
		// argument from SHOP_ITEM_PRICES[s_shopCurrentItem] and an earlier token 112 + s_shopCurrentRow.
		if (questionAction == 5) {
			drawMessage(119);
			replaceToken(112 + s_shopCurrentRow);
			byte[] text = replaceToken(447);
			setArgCount(0, SHOP_ITEM_PRICES[s_shopCurrentItem]);
			drawSpriteDataFull(10, text);
		} else {
			drawMenuItem(10, questionY);
		}
		if (questionAction == 11) {
			drawMenuItem(23, 692);
		}
		if (questionAction == 14) {
			drawMenuItem(23, 705);
		}
		// Item 705 is also drawn for actions 0 and 2 when gameMode is 2.
		if ((questionAction == 0 || questionAction == 2) && gameMode == 2) {
			drawMenuItem(23, 705);
		}
		drawMenuItems();
	}

	private static void updateModeMenu() {
		if (subState == 0) {
			// Recomputed on each entry from gameLevel, and true only for 120 or 240. It decides
			// whether a selection sets the game mode or is passed on to state 240.
			bracketInitialized = gameLevel == 120 || gameLevel == 240;
			if (gridActive) {
				initGraphics();
			}
			setCurrentFrameSet(4);
			updateAll(!gridActive);
			initMenu(bonusIds, 11);
			updateSoundToggles();
			drawAll(true);
			subState = 10;
		}
		int selection;
		// A negative selection backs out: to 120 when bracketInitialized is set, to 110 in modes 2
		// and 3, and to 50 otherwise.
		if ((selection = handleListMenuInput()) < 0) {
			if (bracketInitialized) {
				setGameState(120);
				return;
			} else if (gameMode != 3 && gameMode != 2) {
				setGameState(50);
				return;
			} else {
				setGameState(110);
				return;
			}
		} else if (selection > 0) {
			if (!bracketInitialized) {
				// Items 47 to 49 map to ruleSet 0 to 2. Any other positive item leaves ruleSet
				// unchanged but still continues below.
				switch (selection) {
				case 47:
					ruleSet = 0;
					break;
				case 48:
					ruleSet = 1;
					break;
				case 49:
					ruleSet = 2;
					break;
				default:
					break;
				}
				if (gameMode == GM_MODE_DEFAULT) {
					// On the first run mapCursorX is fixed at 9, and firstQuickMatch is cleared and
					// saved at once. Later runs pick at random. mapCursorY is then picked
					// excluding mapCursorX.
					if (firstQuickMatch) {
						mapCursorX = 9;
						firstQuickMatch = false;
						rmsSaveGeneralData();
					} else {
						mapCursorX = pickRandomCharacter(-1);
					}
					mapCursorY = pickRandomCharacter(mapCursorX);
					characterIndex = getCharacterAt(mapCursorY);
					setGameState(210);
					return;
				} else if (gameMode == 3) {
					// When isTablePlacing is set, achievementCount becomes 10 and startGameLoading
					// is called instead of changing state.
					if (isTablePlacing) {
						achievementCount = 10;
						startGameLoading();
						return;
					} else {
						setGameState(230);
						return;
					}
				} else if (gameMode == 2) {
					setGameState(140);
					return;
				} else {
					setGameState(90);
					return;
				}
			}
			// With bracketInitialized set, the raw selection is kept in lastSelection for state
			// 240.
			lastSelection = selection;
			setGameState(240);
			return;
		}
		// A selection of 0 only moves frame 14 to menuCursor.
		setFrameIndex(14, menuCursor);
	}

	private static void updateSoundToggles() {
		// Frames 5, 2 and 4 show only when gridActive is set, and frame 14 only when it is not.
		setFrameVisible(5, gridActive);
		setFrameVisible(2, gridActive);
		setFrameVisible(4, gridActive);
		setFrameVisible(14, !gridActive);
	}

	private static void clearScreen() {
		// Blackens the whole 640 by 480 front buffer under a full clip before redrawing the menu
		// over it.
		frontGraphics.setClip(0, 0, 640, 480);
		frontGraphics.setColor(0);
		frontGraphics.fillRect(0, 0, 640, 480);
		drawBackground();
		resetFrames();
		drawMenuItem(16, 54);
		drawMenuItems();
		drawMenuFrame(19, 20);
	}

	private static void updateSubState() {
		System.out.println(new StringBuffer().append("++s_gameSubState: ").append(subState).toString());
		System.out.println("++k_subStateInit: 0");
		System.out.println(new StringBuffer().append("++s_prevGameState: ").append(gameLevel).toString());
		// Two-phase picker: subState 20 chooses mapCursorX and 30 chooses mapCursorY, and setup
		// goes straight to 20. hasCareerProfile decides whether the first cursor starts at 0 or at
		// activeCharacter.
		if (subState == 0) {
			setCurrentFrameSet(16);
			subState = 20;
			setCharacterGroupState(true, true);
			setCharacterGroupState(false, false);
			if (!hasCareerProfile) {
				mapCursorX = 0;
			} else {
				mapCursorX = activeCharacter;
			}
			updateFirstPickIcons();
			drawAll(true);
			return;
		}
		if (subState == 20) {
			setSlotFrames(7, 8, 1);
			updateCharacterSelect();
		}
		// subState is read again after updateCharacterSelect, so a move from 20 to 30 also runs
		// updateChallengeSelect within the same call.
		if (subState == 30) {
			setSlotFrames(11, 12, 1);
			updateChallengeSelect();
		}
	}

	/**
	 * Writes 1 or 0 into column 6 of rows 5 to 8 (first group) or rows 9 to 12 (second group). The
	 * picker shows one group and hides the other.
	 */
	private static void setCharacterGroupState(boolean firstGroup, boolean visible) {
		int[] first = new int[] { 5, 6, 7, 8 };
		int[] second = new int[] { 9, 10, 11, 12 };
		int[] group = firstGroup ? first : second;
		for (int index = 0; index < group.length; index++) {
			currentFrames[group[index]][6] = (short) (visible ? 1 : 0);
		}
	}

	private static void updateCharacterSelect() {
		// Keys in 0x14020 start phase 30: they seed mapCursorY with the entry after mapCursorX and
		// swap which group is shown. Keys in 0x8000 go to state 80.
		if ((keyState2 & 0x14020) != 0) {
			subState = 30;
			mapCursorY = nextUnlockedCharacter(mapCursorX);
			updateSecondPickIcons();
			setCharacterGroupState(true, false);
			setCharacterGroupState(false, true);
			initState(5);
		} else if ((keyState2 & 0x2040) != 0) {
			mapCursorX = prevUnlockedCharacter(mapCursorX);
			updateFirstPickIcons();
			initState(5);
		} else if ((keyState2 & 0x1010) != 0) {
			mapCursorX = nextUnlockedCharacter(mapCursorX);
			updateFirstPickIcons();
			initState(5);
		} else if ((keyState2 & 0x8000) != 0) {
			setGameState(80);
		}
	}

	/**
	 * With hasCareerProfile and an unlocked count other than 1, this scans upward from current, wrapping
	 * at 10, for another unlocked slot. If the scan reaches activeCharacter first, it returns that
	 * value unchecked. Otherwise it cycles the fixed set 0 to 5 to 9 to 0, and any other value
	 * gives 0. For example, current 2, activeCharacter 0 and unlocked {0, 4} give 4.
	 */
	private static int prevUnlockedCharacter(int current) {
		int result;
		if (hasCareerProfile && countUnlocked() != 1) {
			int candidate = current;
			do {
				if (unlockedFlags[candidate] && candidate != current) {
					return candidate;
				} else if (++candidate >= 10) {
					candidate = 0;
				}
			} while (candidate != activeCharacter);
			return candidate;
		} else if (current == 0) {
			result = 5;
		} else if (current == 5) {
			result = 9;
		} else {
			result = 0;
		}
		return result;
	}

	/**
	 * Mirror of prevUnlockedCharacter: it scans downward, wrapping from 0 to 9. The fixed cycle is
	 * 0 to 9 to 5 to 0, and any other value gives 0.
	 */
	private static int nextUnlockedCharacter(int current) {
		int result;
		if (hasCareerProfile && countUnlocked() != 1) {
			int candidate = current;
			do {
				if (unlockedFlags[candidate] && candidate != current) {
					return candidate;
				} else if (--candidate < 0) {
					candidate = 9;
				}
			} while (candidate != activeCharacter);
			return candidate;
		} else if (current == 0) {
			result = 9;
		} else if (current == 9) {
			result = 5;
		} else {
			result = 0;
		}
		return result;
	}

	private static int countUnlockedCharacters() {
		// Counts the set entries among the first ten of actionDone.
		int count = 0;
		for (int slot = 0; slot < 10; slot++) {
			if (actionDone[slot]) {
				count++;
			}
		}
		return count;
	}

	private static int pickRandomCharacter(int excluded) {
		int random = FixedMath.randomRange(0, 10);
		System.out.println(new StringBuffer().append("getInstantCharacterUnlocked random:").append(random).toString());
		int picked;
		// The parity of the random start sets the direction: even values step with
		// prevUnlockedCharacter and odd values with nextUnlockedCharacter. In the fixed cycle, 4
		// gives 0, and if 0 is excluded the loop steps on to 5.
		if (random % 2 == 0) {
			picked = prevUnlockedCharacter(random);
			if (excluded != -1) {
				while (picked == excluded) {
					picked = prevUnlockedCharacter(picked);
				}
			}
		} else {
			picked = nextUnlockedCharacter(random);
			if (excluded != -1) {
				while (picked == excluded) {
					picked = nextUnlockedCharacter(picked);
				}
			}
		}
		return picked;
	}

	private static void updateChallengeSelect() {
		// Keys in 0x14020 resolve mapCursorY through getCharacterAt into characterIndex and go to
		// state 220. Keys in 0x8000 return to phase 20 and restore the first group.
		if ((keyState2 & 0x14020) != 0) {
			characterIndex = getCharacterAt(mapCursorY);
			setGameState(220);
		} else if ((keyState2 & 0x8000) != 0) {
			subState = 20;
			setCharacterGroupState(true, true);
			setCharacterGroupState(false, false);
			updateFirstPickIcons();
			initState(5);
		} else if ((keyState2 & 0x2040) != 0) {
			// Keeps stepping until mapCursorY differs from mapCursorX, so the two picks differ
			// after each move.
			do {
				mapCursorY = prevUnlockedCharacter(mapCursorY);
			} while (mapCursorY == mapCursorX);
			updateSecondPickIcons();
			initState(5);
		} else if ((keyState2 & 0x1010) != 0) {
			do {
				mapCursorY = nextUnlockedCharacter(mapCursorY);
			} while (mapCursorY == mapCursorX);
			updateSecondPickIcons();
			initState(5);
		}
	}

	private static void updateFirstPickIcons() {
		// Icon frame is 13 plus the cursor, so cursor 9 gives frame 22. The raw cursor also goes
		// to row 13, and the second-phase frames are hidden.
		currentFrames[1][3] = (short) (13 + mapCursorX);
		currentFrames[13][4] = (short) mapCursorX;
		setFrameVisible(13, true);
		setFrameVisible(2, false);
		setFrameVisible(3, false);
		setFrameVisible(20, false);
		setFrameVisible(4, false);
	}

	private static void updateSecondPickIcons() {
		// Same layout as updateFirstPickIcons, for mapCursorY in rows 3 and 20, and makes the
		// second-phase frames visible.
		currentFrames[3][3] = (short) (13 + mapCursorY);
		currentFrames[20][4] = (short) mapCursorY;
		currentFrames[3][6] = 1;
		setFrameVisible(20, true);
		setFrameVisible(4, false);
	}

	private static void drawCharacterScreen() {
		drawBackground();
		resetFrames();
		// The heading is text 9 in mode 0; otherwise it is 7 in phase 20 and 8 in phase 30.
		drawMenuItem(21, gameMode == GM_MODE_DEFAULT ? 9 : (subState == 20 ? 7 : 8));
		drawMenuFrame(19, -1);
	}

	private static void updateSlotMenu() {
		if (subState == 0) {
			setCurrentFrameSet(18);
			// activeCharacter only ever takes 0 or 9 here, and setup always resets it to 0.
			activeCharacter = 0;
			setSlotIcons(activeCharacter != 0);
			drawAll(true);
			subState = 10;
		}
		setSlotFrames(15, 16, 1);
		if ((keyState2 & 0x14020) != 0) {
			setGameState(160);
			return;
		} else if ((keyState2 & 0x8000) != 0) {
			setGameState(50);
			return;
		} else if ((keyState2 & 0x2040) != 0) {
			activeCharacter = 9;
			setSlotIcons(activeCharacter != 0);
			initState(5);
		} else if ((keyState2 & 0x1010) != 0) {
			activeCharacter = 0;
			setSlotIcons(activeCharacter != 0);
			initState(5);
		}
	}

	private static void setSlotIcons(boolean selected) {
		// For a choice of 9 this shows rows 9 and 15 and hides rows 10 and 16; for 0 it does the
		// reverse.
		currentFrames[9][6] = (short) (selected ? 1 : 0);
		currentFrames[10][6] = (short) (selected ? 0 : 1);
		currentFrames[15][6] = (short) (selected ? 1 : 0);
		currentFrames[16][6] = (short) (selected ? 0 : 1);
	}

	private static void drawRankScreen() {
		drawBackground();
		resetFrames();
		drawMenuItem(8, 9);
		drawMenuFrame(19, 20);
	}

	private static void updateCharacterOrder() {
		if (subState == 0) {
			setCurrentFrameSet(17);
			characterOrderPos = 0;
			activeCharacter = characterOrder[characterOrderPos];
			prizeScreenDone = false;
			updateOrderIcon();
			drawAll(true);
			subState = 10;
		}
		// Accepted only while characterOrderPos is 0 to 2. activeCharacter 9 sets unlockedFlags[0]; 0, or a
		// character whose genderTable entry is false, sets unlockedFlags[9]; any other sets [0].
		// A choice made again (back from the intro) replaces the first. The choice is then saved.
		if ((keyState2 & 0x14020) != 0 && characterOrderPos <= 2) {
			unlockedFlags[0] = unlockedFlags[9] = false;
			if (activeCharacter == 9) {
				unlockedFlags[0] = true;
			} else if (activeCharacter == 0 || !genderTable[activeCharacter]) {
				unlockedFlags[9] = true;
			} else {
				unlockedFlags[0] = true;
			}
			rmsSaveProfile();
			initState(5);
			setGameState(160);
		} else if ((keyState2 & 0x2040) != 0 && (isPaused && !isAiming || isDemo)) {
			characterOrderPos++;
			if (characterOrderPos >= characterOrder.length) {
				characterOrderPos = 0;
			}
			activeCharacter = characterOrder[characterOrderPos];
			updateOrderIcon();
		} else if ((keyState2 & 0x1010) != 0 && (isPaused && !isAiming || isDemo)) {
			characterOrderPos--;
			if (characterOrderPos < 0) {
				characterOrderPos = characterOrder.length - 1;
			}
			activeCharacter = characterOrder[characterOrderPos];
			updateOrderIcon();
		} else if ((keyState2 & 0x8000) != 0) {
			setGameState(50);
		}
		// Positions beyond 2 show frame 1, indexed by activeCharacter, in place of frame 2.
		boolean extraPage = characterOrderPos > 2;
		setFrameVisible(2, !extraPage);
		setFrameVisible(1, extraPage);
		if (extraPage) {
			setFrameIndex(1, activeCharacter);
		}
		setSlotFrames(13, 14, 1);
		isPaused = false;
		isDemo = false;
	}

	private static void updateOrderIcon() {
		currentFrames[2][3] = (short) (13 + activeCharacter);
		currentFrames[15][4] = (short) activeCharacter;
	}

	private static void drawOrderScreen() {
		// Sets frame 2's visibility before drawing, using the same characterOrderPos rule as
		// updateCharacterOrder.
		if (characterOrderPos > 2) {
			setFrameVisible(2, false);
		} else {
			setFrameVisible(2, true);
		}
		drawBackground();
		resetFrames();
		if (characterOrderPos > 2) {
			drawItemGroup(23);
			drawItemGroup(24);
			drawMenuItem(25, 501);
		}
		drawMenuItem(20, 9);
		if (prizeScreenDone) {
			drawMenuItem(22, 712);
		} else {
			// Text ids add the getCharacterAt value to the same bases 102, 83 and 92 that
			// paintOpponentBio adds to characterIndex.
			int textIndex = getCharacterAt(activeCharacter);
			drawMenuItem(10, 102 + textIndex);
			drawMenuItem(8, 83 + textIndex);
			drawMenuItem(9, 92 + textIndex);
		}
		drawMenuFrame(19, -1);
	}

	private static void updateMapScreen() {
		setCurrentFrameSet(20);
		if (subState == 0) {
			pixelPhase = 0;
			// The scroll target comes from column 1 of row 37 + charIndex and is kept in 8-bit
			// fixed point. A target of 100 is stored as 25600, and drawing starts at 100.
			hudTimer = currentFrames[37 + charIndex][1];
			mapScrollX = hudTimer << 8;
			scrollBufferX = 0;
			drawAll(true);
			setCurrentFrameSet(20);
			frontGraphics.setClip(0, 0, screenWidth, 480);
			drawLayer(mapScrollX >> 8, mapScrollX >> 8, (mapScrollX >> 8) + screenWidth, true);
			frontGraphics.setClip(0, 0, screenWidth, screenHeight);
			// Hides all ten elements and sets both lookup arrays to -1 before refilling them.
			for (int slot = 0; slot < 10; slot++) {
				setElementVisible(23, slot, false);
				actionTimes[slot] = -1;
				actionValues[slot] = -1;
			}
			int visitCount = 0;
			int orderIndex = 0;
			int charSlot = 0;
			int listIndex = 0;
			// For each set unlockedFlags slot, takes the next getLevelIndex entry. Value 6 always
			// goes to paletteOrder[9] and element 9. Other values take paletteOrder entries in
			// turn, with width 13 plus the value. actionTimes lists the positions used,
			// actionValues holds each value at its position, and the loop stops after nine.
			while (visitCount < countUnlocked()) {
				if (unlockedFlags[charSlot]) {
					if (visitCount == 9) {
						break;
					}
					if (getLevelIndex(visitCount) == 6) {
						System.out.println(
								new StringBuffer().append("Pub VISITING DAVID TRUE count:").append(visitCount).toString());
						setElementVisible(23, 9, true);
						actionTimes[listIndex] = paletteOrder[9];
						actionValues[paletteOrder[9]] = getLevelIndex(visitCount);
						visitCount++;
						listIndex++;
					} else {
						setElementVisible(23, paletteOrder[orderIndex], true);
						setElementWidth(23, paletteOrder[orderIndex], (short) (13 + getLevelIndex(visitCount)));
						actionTimes[listIndex] = paletteOrder[orderIndex];
						actionValues[paletteOrder[orderIndex]] = getLevelIndex(visitCount);
						System.out.println(new StringBuffer().append("Pub VISITING count:").append(visitCount).append(" char:")
								.append(getLevelIndex(visitCount)).append(" at s_Pub_CharactersOrder[").append(orderIndex)
								.append("]:").append(paletteOrder[orderIndex]).toString());
						visitCount++;
						orderIndex++;
						listIndex++;
					}
				}
				charSlot++;
			}
			subState = 10;
		} else {
			setCurrentFrameSet(24);
			if (charIndex == 0) {
				setFrameVisible(8, false);
			} else {
				setFrameVisible(8, true);
			}
			if (charIndex == 4) {
				setFrameVisible(9, false);
			} else {
				setFrameVisible(9, true);
			}
			setSlotFrames(8, 9, 1);
			setCurrentFrameSet(20);
		}
		// Keys in 0x14020 act only once pixelPhase is above 0. Moving the cursor resets pixelPhase
		// to 0.
		if ((keyState2 & 0x14020) != 0 && pixelPhase > 0) {
			playSoundAsync(0, 1, 100, 100);
			// The pubMenuItems entry at charIndex picks the destination. Entries 67 to 69 also set
			// gameMode to 2, 3 or 4 first.
			switch (pubMenuItems[charIndex]) {
			case 44:
				setGameState(250);
				return;
			case 67:
				gameMode = 2;
				choiceIndex = 0;
				setGameState(80);
				return;
			case 68:
				gameMode = 3;
				isTablePlacing = false;
				setGameState(80);
				return;
			case 69:
				gameMode = GM_MODE_CHALLENGE;
				setGameState(170);
				return;
			case 70:
				if (shopNoticePending) {
					setGameState(430);
				} else {
					setGameState(270);
				}
				return;
			case 71:
				setGameState(50);
				break;
			default:
				break;
			}
			return;
		} else if ((keyState2 & 0x8000) != 0) {
			setGameState(50);
			return;
		} else if ((keyState2 & 0x2040) != 0 && charIndex < 4) {
			charIndex++;
			pixelPhase = 0;
			initState(5);
		} else if ((keyState2 & 0x1010) != 0 && charIndex > 0) {
			charIndex--;
			pixelPhase = 0;
			initState(5);
		}
		// Refreshed every tick so scrollTowardTarget follows the current entry's target.
		hudTimer = currentFrames[37 + charIndex][1];
		scrollTowardTarget();
	}

	static {
		ballBits = new long[21];
		keyReleaseTimes = new long[21];
		isPaused = false;
		paused = false;
	}

	static {
		clipColor = -256;
		menuIndex = 0;
		animTick = 0;
		categoryIndex = 0;
		animPhase = 0;
		lastPointerX = 0;
		aimAngle = 0;
		startTime = 0L;
		isLoading = false;
		isGameOver = false;
		isAiming = false;
		isDemo = false;
		challengeMode = false;
		releaseTapX = -1;
		releaseTapY = -1;
		dragX = -1;
		dragY = -1;
		prevDragX = -1;
		prevDragY = -1;
		dragDeltaX = -1;
		dragDeltaY = -1;
		isLoadingScreen = false;
		menuSelection = 0;
		frameDelay = 30;
	}

	static {
		cursorVisible = false;
		lastFrameTime = -1L;
		frameCount = 0;
		hasPendingDialog = false;
		activeSpriteId = -1;
		dialogOkId = -1;
		dialogCancelId = -1;
		// Starts at 21 and is cleared when a declined action 6 arms hasPendingDialog.
		shownHintsMask = 21;
	}

	static boolean menuFlag;

	static int prevCharacter;

	static int nextCharacter;

	/**
	 * questionX through bracketRound hold the showQuestion arguments in order: title, text, return
	 * state, action and animation.
	 */
	static int questionX;

	static int questionY;

	static int characterMenuItem;

	static int questionAction;

	static int bracketRound;

	static boolean bracketInitialized;

	static boolean prizeScreenDone;

	static int characterOrderPos;

	static int scrollBufferX;

	static int charIndex;

	static int pixelPhase;

	static int hudTimer;

	static int mapScrollX;

	static boolean slotPurchasable;

	static boolean shownSlotPurchasable;

	static boolean isTablePlacing;

	static int choiceIndex;

	static boolean bracketFinishedFlag;

	static int cueStrength;

	static int s_shopCurrentItem;

	static int s_shopCurrentRow;

	static int cueIdleFrames;

	static Sprite currentMenu;

	static long aimWindowEnd;

	static int dialogTextId;

	static int matchWinner;

	static int cueForce;

	static int chances;

	static boolean dirtyFlag2;

	static boolean isBreakFoul;

	static boolean hintsEnabled;

	static boolean isCueBallRespawn;

	static boolean autoSave;

	static boolean flagIs;

	static boolean flagIv;

	static int idleCounter;

	static boolean hardFlag;

	static boolean easyFlag;

	static boolean isAlwaysSkip;

	static int characterIndex;

	static int lastSelection;

	static boolean shopNoticePending;

	/**
	 * Set until the first mode-0 game, which then uses the fixed first pick 9.
	 */
	static boolean firstQuickMatch;


    /*
     * Runs a set of menu screens and a horizontally scrolling map for a Canvas-based game, pairing a
     * per-state input handler with a painter for each screen. A handler does its one-time setup while
     * subState is 0: it picks a frame set, builds the menu, sets option flags, calls drawAll(true) and
     * sets subState to 10. On later calls it tests bits of keyState2 and moves on through
     * setGameState. Painters draw the background, reset frames, draw titled menu items and end with
     * drawMenuFrame(19, -1). Nearly all state is held in static fields shared by the handlers, the
     * painters and the scroll and layer helpers.
     */

    static int focusIndex;
    static Image bgImage;
    static long elapsedTicks;
    static boolean languageNotChosen;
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
    static int careerIntroPage;
    static int careerIntroPageCount;
    static int leftBound;
    static int puzzleCount;
    static int puzzleTitleId;
    static int bottomBound;
    static boolean buttonHeld;
    static int selectedChallenge;
    static int difficulty;
    static boolean tutorialFromMatch;
    static int challengeGroup;
    static int tournamentSizeIndex;
    static int tournamentRound;
    static int tutorialsPassedMask;
    static boolean achievementFlag;

    /**
     * Moves mapScrollX one step toward hudTimer and repaints into frontGraphics only the
     * columns that step exposed, using scrollBufferX as a write column that wraps at screenWidth. When
     * the position is already on target it only advances pixelPhase by frameDelta.
     */
    private static void scrollTowardTarget() {
        if (mapScrollX >> 8 == hudTimer) {
            creditTimer = 0;
        } else {
            // The step is the whole remaining distance in 1/256 pixels, so the target is reached
            // in a single call unless the step is raised below; dividing by 1 leaves the value
            // unchanged.
            creditTimer = (hudTimer << 8) - mapScrollX;
            creditTimer = creditTimer / 1;
            // always move by at least one whole pixel
            if (creditTimer < 256 && creditTimer > -256) {
                // For example, target 10 with mapScrollX 2400 (9.375 px) gives 2560 - 2400 =
                // 160, which is raised to 256, so the position becomes 2656 and 2656 >> 8 = 10.
                creditTimer = (hudTimer < (mapScrollX >> 8) ? -1 : 1) << 8;
            }
        }
        if (mapScrollX >> 8 != hudTimer) {
            mapScrollX += creditTimer;
            // The old whole-pixel write column, compared later to decide whether any new column
            // became visible.
            int s_oldXCo = scrollBufferX >> 8;
            scrollBufferX += creditTimer;
            // These two loops wrap scrollBufferX into [0, screenWidth << 8) even when one step spans
            // more than a full width.
            while ((scrollBufferX < 0)) {
                scrollBufferX += screenWidth << 8;
            }
            while (scrollBufferX >= screenWidth << 8) {
                scrollBufferX -= screenWidth << 8;
            }
            // Saved because the wrap branch below sets scrollBufferX to 0; it is restored once both
            // strips are drawn.
            int s_oldXCo2 = scrollBufferX;
            int j = mapScrollX >> 8;
            setCurrentFrameSet(20);
            // A step that does not cross a whole pixel of the write column exposes nothing, so
            // nothing is redrawn.
            if (s_oldXCo != scrollBufferX >> 8) {
                if (creditTimer > 0) {
                    int startX = s_oldXCo;
                    int endX = scrollBufferX >> 8;
                    int widthX = endX - startX;
                    System.out.println(new StringBuffer().append("s_pubDeltaX>0 startX : ").append(startX).append(" endX :").append(endX).append(" widthX: ").append(widthX).toString());
                    // the exposed strip wraps past the right edge: draw the part up to the edge first
                    if (startX > endX) {
                        // For example, with screenWidth 240, startX 236 and endX 4, the first pass
                        // clips 236 to 240 (width 4), and the second pass then covers 0 to 4.
                        widthX = (screenWidth - startX);
                        frontGraphics.setClip(startX, 0, (screenWidth - startX), 480);
                        drawLayer((j + widthX - (creditTimer >> 8)), (mapScrollX - creditTimer >> 8) + screenWidth, (mapScrollX >> 8) + screenWidth, true);
                        startX = 0;
                        scrollBufferX = 0;
                        widthX = (endX - startX);
                    }
                    frontGraphics.setClip(startX, 0, (endX - startX), 480);
                    // drawSpriteLayer offsets each item by -xOnScreen, so this first argument sets
                    // which world x lands at the clipped buffer column.
                    drawLayer((j + screenWidth - widthX - (startX)), (mapScrollX - creditTimer >> 8) + screenWidth, (mapScrollX >> 8) + screenWidth, true);
                    frontGraphics.setClip(0, 0, screenWidth, screenHeight);
                } else if (creditTimer < 0) {
                    int startX = scrollBufferX >> 8;
                    int endX = s_oldXCo;
                    System.out.println(new StringBuffer().append("s_pubDeltaX<0 startX : ").append(startX).append(" endX :").append(endX).append(" widthX: ").append(s_oldXCo - (scrollBufferX >> 8)).toString());
                    // the exposed strip wraps past the left edge: draw the part from the edge first
                    if (startX > endX) {
                        int widthX = endX;
                        frontGraphics.setClip(0, 0, widthX, 480);
                        // Left-edge wrap: columns 0 to endX are drawn first, then endX becomes
                        // screenWidth so the second pass covers startX up to the right edge.
                        drawLayer((j - widthX - (creditTimer >> 8)), (mapScrollX >> 8), (mapScrollX - creditTimer >> 8), true);
                        endX = screenWidth;
                    }
                    frontGraphics.setClip(startX, 0, (endX - startX), 480);
                    drawLayer((j - (startX)), (mapScrollX >> 8), (mapScrollX - creditTimer >> 8), true);
                    frontGraphics.setClip(0, 0, screenWidth, screenHeight);
                }
                // Puts back the wrapped column saved before drawing, undoing the temporary zero
                // set in the wrap branch.
                scrollBufferX = s_oldXCo2;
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
     * row's sprite to fill Sprite.frameRect, takes the horizontal extent, and calls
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
                // A negative frame index takes getFrameRect, which has no frame argument.
                if ((frameIndex < 0)) {
                    sprites[spriteIndex].getFrameRect(Sprite.frameRect, yOffset, 0, 0, 0);
                } else {
                    sprites[spriteIndex].getAnimFrameRect(Sprite.frameRect, frameIndex, yOffset, 0, 0, 0);
                }
                int xStartSprite;
                int xEndSprite;
                // Entries 0 and 2 are used as the two x edges, which may arrive in either order,
                // so they are sorted before the overlap test.
                if (Sprite.frameRect[0] < Sprite.frameRect[2]) {
                    xStartSprite = xOffset + Sprite.frameRect[0];
                    xEndSprite = xOffset + Sprite.frameRect[2];
                } else {
                    xStartSprite = xOffset + Sprite.frameRect[2];
                    xEndSprite = xOffset + Sprite.frameRect[0];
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
        drawLayer((mapScrollX >> 8), (mapScrollX >> 8), (mapScrollX >> 8) + screenWidth, false);
        backGraphics.setClip(0, 0, screenWidth, screenHeight);
        setCurrentFrameSet(23);
        drawAnimations(-(mapScrollX >> 8), 0, false);
        backGraphics.setClip(0, 0, screenWidth, 480);
        // Whole-pixel scroll times 281/256, about 1.1. For example, mapScrollX 25600 (100 px)
        // gives 7193600 >> 16 = 109. The product overflows int once mapScrollX exceeds about
        // 7.6 million.
        int j = (((mapScrollX * 281) >> 16));
        setCurrentFrameSet(22);
        drawLayer(j, j, j + screenWidth, false);
        backGraphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Syncs the map scroll to the whole-pixel write column, draws the map, then overlays frame set
     * 24 with two texts chosen by charIndex (pubMenuItems[charIndex] and 72 + charIndex).
     */
    private static void renderMapScreen() {
        drawScrolledBackground(scrollBufferX >> 8);
        drawMapFrame();
        setCurrentFrameSet(24);
        resetFrames();
        drawMenuItem(11, pubMenuItems[charIndex]);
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
            Sprite.fillAlphaRect(frontGraphics, 0, 0, screenWidth, 480, (fadeAmount << 24));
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
        if (!slotPurchasable) {
            setSlotFrames(14, 15, 1);
        } else {
            setSlotFrames(12, 13, 1);
        }
    }

    /**
     * Turns a shop slot into the index passed to getLevelIndex, one higher than the slot.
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
        characterIndex = getCharacterAt(getLevelIndex(achievementCount));
        setCurrentFrameSet(29);
        if (creditSpeed != -1) {
            setElementVisible(29, 13 + zoneAt(creditSpeed), false);
            setElementVisible(30, 16 + zoneAt(creditSpeed), false);
        }
        setElementVisible(29, 13 + zoneAt(creditStart), true);
        setElementVisible(30, 16 + zoneAt(creditStart), true);
        setCurrentFrameSet(30);
        slotPurchasable = creditStart < countUnlockedCharacters() - 2;
        if (slotPurchasable) {
            setElementVisible(30, 4, true);
            // The shop value for this slot, offset by 13, is passed as the width of element 4 of
            // set 30.
            setElementWidth(30, 4, (short) (13 + getLevelIndex(achievementCount)));
            setElementFrameIndex(29, 3, (short) zoneAt(creditStart));
        } else {
            setElementVisible(30, 4, false);
            setElementFrameIndex(29, 3, 0);
        }
        setFrameVisible(12, slotPurchasable);
        setFrameVisible(13, slotPurchasable);
        setFrameVisible(14, !slotPurchasable);
        setFrameVisible(15, !slotPurchasable);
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
        shownSlotPurchasable = creditStart < countUnlockedCharacters() - 2;
        if (shownSlotPurchasable) {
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
     * Extras and help menu (state 120). When gridActive is set, setup pauses the game, sets
     * options 59 and 42 to 1 and hides frame 17. Back then resumes via enterState(300) and counts
     * idleCounter; otherwise back goes to state 50. Items 55 and 57 record lastSelection before
     * state 240 so handlePuzzleList can choose its texts.
     */
    private static void updateHelpMenu() {
        if (subState == 0) {
            // Opened from the in-game menu: the sound is halted as pauseGame does, but the run loop
            // goes on (pauseGame would suspend it until the next showNotify).
            if (gridActive) {
                if (currentSoundSlot > 16) {
                    pauseSound();
                } else {
                    stopAllSound();
                }
            }
            setCurrentFrameSet(7);
            // updateAll receives the inverse of gridActive.
            updateAll(!gridActive);
            initMenuScrolled(helpPages, 18, 4);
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
        if ((key = handleListMenuInput()) < 0) {
            if (gridActive) {
                enterState(300);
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
     * old difficulty but still starts state 370 with gameMode 5 and achievementCount 10. Back
     * goes to state 120.
     */
    private static void handleZoneSelect() {
        if (subState == 0) {
            setCurrentFrameSet(8);
            initMenuScrolled(shopCategories, 12, 5);
            menuCursor = 0;
            updateCurrentFrames();
            refreshZoneStates();
            drawAll(true);
            subState = 10;
        }
        // The top row is compared before and after input so row states are refreshed only when the
        // list has scrolled.
        int w = getMenuTopIndex();
        int key = handleListMenuInput();
        if (getMenuTopIndex() != w) {
            updateCurrentFrames();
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
            tutorialFromMatch = false;
            gameMode = GM_MODE_TUTORIAL;
            // Keeps the current activeCharacter once hasCareerProfile is set; otherwise takes
            // mapCursorX.
            activeCharacter = hasCareerProfile ? activeCharacter : mapCursorX;
            achievementCount = 10;
            setGameState(370);
        }
    }

    /**
     * For each visible row i, bit (top + i) of tutorialsPassedMask sets the animation of frame 17 + i to 1
     * or 0; for example, top 2 and row 1 test bit 3. Java uses only the low five bits of the shift
     * count.
     */
    private static void refreshZoneStates() {
        int j = getMenuTopIndex();
        for (int i = 0; i < getMenuVisibleRows(); i++) {
            if ((tutorialsPassedMask & (1 << (j + i))) != 0) {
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
     * fewer than 3. Choosing 80, 79 or 78 sets tournamentSizeIndex to 0, 1 or 2 and goes to state 200, or to
     * state 410 for 79 with at least 4 unlocked and for 78 with at least 2. Back goes to state 80.
     */
    private static void handleLevelSelect() {
        if (subState == 0) {
            setCurrentFrameSet(5);
            initMenu(resultLabels, 8);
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
        int key = handleListMenuInput();
        // Frames 3 and 4 follow bit 2 of ballScores for the row under the cursor, refreshed on
        // every call.
        boolean challengePlayable = (ballScores[menuCursor] & 4) != 0;
        setFrameVisible(3, challengePlayable);
        setFrameVisible(4, challengePlayable);
        if (key < 0) {
            setGameState(80);
            return;
        } else if (key > 0) {
            tournamentRound = -1;
            choiceIndex = 0;
            switch (key) {
                case 80:
                    tournamentSizeIndex = 0;
                    setGameState(200);
                    return;
                case 79:
                    tournamentSizeIndex = 1;
                    if (countUnlocked() < 4) {
                        setGameState(200);
                    } else {
                        setGameState(410);
                    }
                    return;
                case 78:
                    tournamentSizeIndex = 2;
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
            updateCurrentFrames();
            initMenu(confirmIcons, 9);
            drawAll(true);
            subState = 10;
        }
        int key;
        if ((key = handleListMenuInput()) < 0) {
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
     * sets hasCareerProfile, saves the profile and goes to state 110; 0x900 does nothing there. Back
     * goes to state 150.
     */
    private static void handleChallengeList() {
        if (subState == 0) {
            careerIntroPage = 0;
            setCurrentFrameSet(15);
            drawAll(true);
            careerIntroPageCount = layoutItem(6, 121);
            subState = 10;
        }
        boolean hasNext = careerIntroPage < careerIntroPageCount - 1;
        // Column 6 is the enable flag that drawSpriteLayer tests, so writing it here shows or
        // hides the next-page indicator.
        currentFrames[9][6] = (short) (hasNext ? 1 : 0);
        if ((keyState2 & 0x14020) != 0 || (keyState2 & 0x900) != 0) {
            if (hasNext) {
                careerIntroPage++;
                initState(5);
                return;
            } else if ((keyState2 & 0x14020) != 0) {
                hasCareerProfile = true;
                rmsSaveProfile();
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
        drawSpriteFlagged(6, 121, careerIntroPage);
        // blinking prompt
        if ((System.currentTimeMillis() % 1000) > 500) {
            // Shown from 501 to 999 ms of each second.
            drawPageIndexed(backGraphics, fontArray, null, 744, 0, 320, 400, 3);
        }
        drawMenuFrame(19, -1);
    }

    /**
     * Training menu. Option 718 gets flag 4 until achievementFlag is set; choosing it sets
     * gameMode 3 and isTablePlacing and goes to state 80. Ids 122 to 125 select challengeGroup 0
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
        int key = handleListMenuInput();
        setSlotFrames(28, 29, 0);
        if (key < 0) {
            setGameState(110);
            return;
        } else if (key > 0) {
            switch (key) {
                case 718:
                    gameMode = 3;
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
                if ((challengeProgress[i][j] & 3) == 2) {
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
     * Challenge list for challengeGroup. Setup sets gameMode 4, takes the item array for the
     * group (any group other than 0 to 2 uses challengeItemsD) and puts flag 4 on entries whose
     * status is 0. Choosing any item sets selectedChallenge = group * 8 + menuCursor; for example,
     * group 2 with cursor 5 gives 21. Back goes to state 170.
     */
    private static void handleChallengeMenu() {
        if (subState == 0) {
            gameMode = GM_MODE_CHALLENGE;
            flagIv = false;
            setCurrentFrameSet(33);
            int[] menuItems = challengeGroup == 0 ? homeRoster
                    : (challengeGroup == 1 ? challengeItemsB : (challengeGroup == 2 ? challengeItemsC : challengeItemsD));
            initMenuScrolled(menuItems, 19, 3);
            menuCursor = 0;
            resetOptionFlags();
            for (int i = 0; i < 8; i++) {
                if ((challengeProgress[challengeGroup][i] & 3) == 0) {
                    setOptionFlag(menuItems[i], 4);
                }
            }
            refreshChallengeButtons();
            drawAll(true);
            subState = 10;
        } else {
            setSlotFrames(25, 26, 0);
        }
        int w = getMenuTopIndex();
        int key = handleListMenuInput();
        if (getMenuTopIndex() != w) {
            refreshChallengeButtons();
        }
        if (key < 0) {
            setGameState(170);
            return;
        } else if (key > 0) {
            selectedChallenge = challengeGroup * 8 + menuCursor;
            System.out.println(new StringBuffer().append("selected challenge = ").append(selectedChallenge).toString());
            activeCharacter = hasCareerProfile ? activeCharacter : mapCursorX;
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
            if ((j = challengeProgress[challengeGroup][w + i] & 3) == 2) {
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
        boolean selectedComplete = (challengeProgress[challengeGroup][menuCursor] & 3) == 2;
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
            int w2 = challengeProgress[challengeGroup][menuCursor] >> 2;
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
            setSlotFrames(16, 17, 0);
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


    /*
     * Runs a group of menu and tournament screens, each split into an update method that reads input
     * and changes state and a draw method that renders it, all sharing the canvas's static fields.
     * Update methods do their one-time setup when subState is 0 and then set it to 10, and they read
     * input as bit masks in keyState2. tournamentSizeIndex sets the tournament size: 2 gives two bracket slots, 1
     * gives four and 0 gives eight. The rival screen fills choiceList with 1, 3 or 7 picks.
     * fillBracketSlots seeds the first-round zone with the player and those rivals, or with random
     * ones. advanceTournamentStage then resolves each round and copies the survivors into the next
     * zone of bracketZones. The in-game menu, bet screen and prize screen use the same shared money,
     * costs and maxBets values.
     */
    /**
     * Clase principal de procesamiento de los estados del juego
     */

    public static int last_x = 0; static int choiceSize; static int bonusTimer; static int bonusCount;
    /**
     * ballRadii points at the tileLayers[23] entry of the rival under the cursor. Its field 1 is
     * used as an x position and fields 3 and 4 as sprite and frame.
     */
    static short[] ballRadii;
    /**
     * bonusX is the cursor position, 0 to 8 with wraparound. bonusY is the entry that actionTimes
     * maps that position to, or -1 for an empty position.
     */
    static int bonusX,
            bonusY;
    /**
     * iconX accumulates frameDelta as the tournament animation clock. iconY counts the bracket
     * slots already revealed, iconSize is the player's index in the current round's zone, and
     * iconCount is the tournament prize.
     */
    static int iconX,
            iconY,
            iconSize,
            iconCount;
    static AchievementData achievements;
    static boolean cuePlaced;
    /**
     * savedScreenLayers keeps the frame table that was active when the in-game menu opened, so
     * backToGame can restore it.
     */
    public static short[][] savedScreenLayers; static int betChoiceState;
    static boolean auxFlag;
    /**
     * betPanelDirty requests one full redraw of the bet panel, and drawBetDetails clears it.
     */
    public static boolean betPanelDirty; static int consecutiveFouls; static int bonusReward; static int unlockedAchievements;

    /**
     * Actualiza el estado del rival visitante
     */
    private static void updateRivalSelection() {
        // The setup frame draws the scene, counts unlocked characters, resets the pick slots and
        // starts the cursor. Later frames read input, keep the scroll moving and run the blink
        // after a pick.
        setCurrentFrameSet(20);
        if (subState == 0) {
            initScreen();
            pixelPhase = 0;
            // bonusTimer at -1 means no pick is blinking, which is the condition that enables the
            // input branches below.
            bonusTimer = -1;

            hudTimer = 0;
            mapScrollX = 0;
            drawAll(true);
            setCurrentFrameSet(20);
            // Drawing is limited to the top 480 rows while the layer at scroll offset
            // mapScrollX >> 8 is drawn, and the full-screen clip is restored afterwards.
            frontGraphics.setClip(0, 0, screenWidth, 480);
            drawLayer(mapScrollX >> 8, mapScrollX >> 8, (mapScrollX >> 8) + screenWidth, true);
            frontGraphics.setClip(0, 0, screenWidth, screenHeight);
            choiceSize = countUnlocked();
            System.out.println("visiting character count:" + choiceSize);
            initRivalSlots();
            // bonusX starts at -1, so the first call to getNextVisitingCharacter steps to position
            // 0 and searches forward from there.
            bonusX = -1;
            bonusCount = getNextVisitingCharacter();
            subState = 10;
        }

        // Every input branch requires bonusTimer < 0, so keys are ignored while a picked rival
        // blinks. Back removes the last pick, or leaves for state 140 when nothing has been picked
        // yet.
        if ((keyState2 & 0x8000) != 0 && bonusTimer < 0) {
            if (choiceIndex > 0) {
                removeLastRival();
                initState(5);
            } else {
                setGameState(140);
            }
            return;
        } else if ((keyState2 & 0x2040) != 0 && bonusTimer < 0) {
            bonusCount = getNextVisitingCharacter();
            System.out.println("s_pubRivalSelectedId:" + bonusCount);
            initState(5);
        } else if ((keyState2 & 0x1010) != 0 && bonusTimer < 0) {
            bonusCount = getPreviousVisitingCharacter();
            System.out.println("s_pubRivalSelectedId:" + bonusCount);
            initState(5);
        } else if ((keyState2 & 0x14020) != 0 && bonusTimer < 0) {
            // selectRival stores the pick but leaves choiceIndex unchanged and sets bonusTimer.
            // While bonusTimer >= 0, isAlreadySelected counts that pending slot, so the cursor
            // move that follows skips the rival just picked.
            selectRival(bonusCount);
            bonusCount = getNextVisitingCharacter();
            initState(5);
        }

        // The candidate id is written into field 4 of entry 10 of tileLayers[27] on every frame.
        tileLayers[27][10][4] = (short) bonusCount;
        setCurrentFrameSet(20);
        scrollTowardTarget();
        if (bonusTimer > 0) {
            // The blink value follows the remainder of bonusTimer modulo 400. At 350 the remainder
            // 350 exceeds 200 and 1 is written; at 550 the remainder 150 writes 0.
            bonusTimer -= frameDelta;

            int idx = tournamentSizeIndex == 2 ? 0 : tournamentSizeIndex == 1 ? 1 : 2;

            final int[][] slotTable = {{16}, {20, 24, 28}};

            // Parpadeo del rival recien elegido
            tileLayers[27][slotTable[idx][choiceIndex]][4] = (short) (bonusTimer % 400 > 200 ? 1 : 0);
            // When the countdown ends, choiceIndex advances, which may leave the screen.
            // bonusTimer then returns to -1 so input is accepted again.
            if (bonusTimer <= 0) {
                advanceRivalRound();
                bonusTimer = -1;
            }
        }
    }

    /**
     * Inicializa los rivales
     */
    private static void initRivalSlots() {
        // The pick count is reset and only the slot frames for the current size are shown: frames
        // 15–16 for a single rival, 19–30 for three. Each empty slot is set to frame index 27.
        // choiceList itself is not cleared, because choiceIndex bounds what is read. For any other
        // tournamentSizeIndex value, only choiceIndex is reset.
        choiceIndex = 0;
        setCurrentFrameSet(27);
        switch (tournamentSizeIndex) {
            case 1: // 3 rivales
                for (int i = 15; i <= 16; i++) {
                    setFrameVisible(i, false);
                }
                for (int i = 19; i <= 30; i++) {
                    setFrameVisible(i, true);
                }
                setFrameIndex(19, 27);
                setFrameIndex(23, 27);
                setFrameIndex(27, 27);
                break;
            case 2: // 1 rival
                for (int i = 15; i <= 16; i++) {
                    setFrameVisible(i, true);
                }
                for (int i = 19; i <= 30; i++) {
                    setFrameVisible(i, false);
                }
                setFrameIndex(15, 27);
                return;
            default:
                break;
        }
    }

    /**
     * Marca un rival como seleccionado
     *
     * @param rivalId identificador del rival
     */
    private static void selectRival(int rivalId) {
        // Portrait 14 + rivalId is shown in the next free slot and the 600-unit blink starts.
        // choiceIndex is advanced later, by advanceRivalRound, when the blink ends.
        setCurrentFrameSet(27);
        int slotIdx = tournamentSizeIndex == 2 ? 0 : tournamentSizeIndex == 1 ? 1 : 2;
        final int[][] slotTable = {
            {15},
            {19, 23, 27}
        };
        setFrameIndex(slotTable[slotIdx][choiceIndex], 14 + rivalId);
        choiceList[choiceIndex] = rivalId;
        bonusTimer = 600;
    }

    /**
     * Avanza el estado del rival visitante
     */
    private static void advanceRivalRound() {
        choiceIndex++;
        // The limit is one less than the bracket size (2, 4 or 8), because the player fills the
        // remaining slot. Once the limit is reached, state 420 follows.
        int limit = tournamentSizeIndex == 2 ? 1 : tournamentSizeIndex == 1 ? 3 : 7;
        if (choiceIndex >= limit) {
            setGameState(420);
        }
    }

    private static void removeLastRival() {
        setCurrentFrameSet(27);
        System.out.println("remove last rival:" + choiceIndex);
        // The last filled slot is put back to frame index 27. Its choiceList entry stays in place,
        // but it falls outside the choiceIndex range that isAlreadySelected and drawVisitingScreen
        // read.
        if (choiceIndex > 0) {
            choiceIndex--;
            int slotIdx = tournamentSizeIndex == 2 ? 0 : tournamentSizeIndex == 1 ? 1 : 2;
            final int[][] slotTable = {
                {15},
                {19, 23, 27}
            };
            setFrameIndex(slotTable[slotIdx][choiceIndex], 27);
        }
    }

    private static int getNextVisitingCharacter() {
        int auxInt2 = 0;

        // The cursor steps forward over the nine positions, wrapping from 8 to 0, until it reaches
        // a position with an entry whose character is not already picked. auxInt2 is only
        // refreshed for non-empty positions, but an empty position always repeats the loop anyway.
        do {
            bonusX++;
            if (bonusX >= 9) {
                bonusX = 0;
            }
            bonusY = actionTimes[bonusX];

            if (bonusY != -1) {
                auxInt2 = actionValues[bonusY];
            }
            System.out.println("getNextVisitingCharacter s_pubRivalCurrentPos:" + bonusX);
            System.out.println("getNextVisitingCharacter s_pubRivalDummyPos:" + bonusY);
            System.out.println("getNextVisitingCharacter character:" + auxInt2);

        } while (bonusY == -1 || isAlreadySelected(auxInt2));

        // Colocar al nuevo personaje, y scrollear
        ballRadii = tileLayers[23][bonusY];
        // The scroll offset centers the sprite on screen. An entry at x 400 with a 60-pixel frame
        // on a 240-pixel screen gives 400 + 30 - 120 = 310.
        int spriteWidth = sprites[ballRadii[3]].getFrameWidth(ballRadii[4]);
        hudTimer = ballRadii[1] + (spriteWidth / 2) - (screenWidth >> 1);
        return auxInt2;
    }

    /**
     * Devuelve el id del anterior rival disponible
     *
     * @return id del anterior rival disponible
     */
    private static int getPreviousVisitingCharacter() {
        System.out.println("getPreviousVisitingCharacter s_pubRivalCurrentPos:" + bonusX);
        int auxInt2 = 0;
        do {

            // Runs the same search as getNextVisitingCharacter but steps backward, wrapping from 0
            // to 8, and centers the scroll offset the same way.
            bonusX--;
            if (bonusX < 0) {
                bonusX = 8;
            }

            bonusY = actionTimes[bonusX];

            if (bonusY != -1) {
                auxInt2 = actionValues[bonusY];
            }
            System.out.println("getNextVisitingCharacter s_pubRivalCurrentPos:" + bonusX);
            System.out.println("getNextVisitingCharacter s_pubRivalDummyPos:" + bonusY);
            System.out.println("getNextVisitingCharacter character:" + auxInt2);

        } while (bonusY == -1 || isAlreadySelected(auxInt2));

        // Colocar al nuevo personaje, y scrollear
        ballRadii = tileLayers[23][bonusY];
        int spriteWidth = sprites[ballRadii[3]].getFrameWidth(ballRadii[4]);
        hudTimer = ballRadii[1] + (spriteWidth / 2) - (screenWidth >> 1);
        return auxInt2;
    }

    /**
     * Indica si ya se ha seleccionado un rival
     *
     * @param rivalId identificador del rival
     * @return true si ya está seleccionado
     */
    private static boolean isAlreadySelected(int rivalId) {
        // Scans the confirmed picks, plus the pending one while bonusTimer >= 0. With choiceIndex
        // 1 and bonusTimer 600 it checks choiceList[0] and choiceList[1]. The loop stops at the
        // first match.
        int limit = choiceIndex + (bonusTimer >= 0 ? 1 : 0);
        System.out.println("ivcas");
        boolean found = false;
        for (int i = 0; i < limit && !found; i++) {
            System.out.println("i:" + i);

            if (choiceList[i] == rivalId) {
                found = true;
                System.out.println("ivcas->already selected:" + rivalId);
            }
            System.out.println("ivcas->confirmed:" + rivalId);
        }
        return found;
    }

    /**
     * Pinta la pantalla de rivales
     */
    private static void drawVisitingScreen() {
        // Draws the scrolled scene and the character at the cursor position, offset by the scroll.
        // Then one name is drawn per slot: text 403 + id for a filled slot and text 414 for an
        // empty one.
        drawScrolledBackground(scrollBufferX >> 8);
        drawMapFrame();

        setCurrentFrameSet(27);
        setCurrentFrameSet(23);
        drawItemAt(actionTimes[bonusX], -(mapScrollX >> 8), 0, false);
        setCurrentFrameSet(27);
        resetFrames();

        final int maxSlots = tournamentSizeIndex == 2 ? 1 : tournamentSizeIndex == 1 ? 3 : 7;
        final int slotCol = tournamentSizeIndex == 2 ? 0 : tournamentSizeIndex == 1 ? 1 : 2;
        // Frames de destino para cada rival seleccionable
        final int[][] slotTable = {{
            17
        }, {21, 25, 29}};

        // filled counts the pending pick too, so a rival's name appears as soon as it is picked,
        // before its blink ends.
        int filled = choiceIndex + (bonusTimer >= 0 ? 1 : 0);
        for (int i = 0; i < maxSlots; i++) {
            drawMenuItem(slotTable[slotCol][i], i < filled ? 403 + choiceList[i] : 414);
        }

        // Cabecera
        drawMenuItem(14, 693 + slotCol);
        // Parpadeo del cursor cada medio segundo
        if ((System.currentTimeMillis() % 1000) > 500) {
            drawPageIndexed(backGraphics, fontArray, null, 744, 0, 320, 466, 3);
        }

        drawMenuFrame(19, -1);

    }

    /**
     * Actualiza la pantalla de selección de personaje
     */
    private static void updateCharacterMenu() {
        // Shows the picked rivals' portraits (14 + id) in frame set 28. Frames 22–23 are shown for
        // a single rival and frames 26–35 for three.
        if (subState == 0) {
            setCurrentFrameSet(28);
            drawAll(true);
            initMenu(optionsSoftKeys, 19);

            int slotIdx = tournamentSizeIndex == 2 ? 0 : tournamentSizeIndex == 1 ? 1 : 2;
            final int[][] slotTable = {{22}, {26, 30, 34}};

            for (int i = 0; i < choiceIndex; i++) {
                setFrameIndex(slotTable[slotIdx][i], 14 + choiceList[i]);
            }

            boolean leftSide = (tournamentSizeIndex == 2);
            for (int i = 22; i < 24; i++) {
                setFrameVisible(i, leftSide);
            }

            for (int i = 26; i < 36; i++) {
                setFrameVisible(i, !leftSide);
            }

            subState = 10;
        }
        int input;
        // Option 23 moves on to state 200. Option 24, or a back press that gives a negative
        // result, clears the picks through initRivalSlots and returns to state 190.
        if ((input = handleListMenuInput()) == 23) {
            setGameState(200);
            return;

        } else if (input == 24 || input < 0) {
            initRivalSlots();
            setCurrentFrameSet(3);
            setGameState(190);

            return;
        }

    }

    /**
     * Dibuja en pantalla la opción de selección del personaje
     */
    private static void drawCharacterMenu() {
        drawBackground();
        resetFrames();
        drawMenuItem(21, 696);
        drawMenuItem(18, 697);

        drawMenuItems();
        drawMenuFrame(19, -1);
    }

    /**
     * Actualiza el torneo
     */
    private static void updateTournament() {
        // On entry, a fresh tournament (tournamentRound -1) seeds the bracket and computes the prize.
        // Returning from a match advances the bracket with the player as winner. When
        // bracketFinishedFlag is set, the entry does neither.
        if (subState == 0) {
            setCurrentFrameSet(41);
            drawAll(true);
            if (!bracketFinishedFlag) {
                initTournamentBracket();
            }

            if (tournamentRound == -1) {
                // Just initializing
                fillBracket(choiceIndex > 0);
                computeTournamentPrize();
                System.out.println("Tournament prize:" + iconCount);
                tournamentRound = 0;
                consecutiveFouls = 0;
            } else if (!bracketFinishedFlag) {
                advanceTournamentStage(true);
            } else {
                bracketFinishedFlag = false;
            }

            // The zone index tournamentSizeIndex + tournamentRound reaches 3 once the tournament is won: after 3
            // rounds with eight slots, 2 rounds with four and 1 round with two. Each size unlocks
            // its own achievement.
            if (tournamentSizeIndex + tournamentRound >= 3) {
                System.out.println("Checking tournament achievements");
                if (tournamentSizeIndex == 0) {
                    unlockAchievement(0x0017);
                } else if (tournamentSizeIndex == 1) {
                    unlockAchievement(0x0011);
                } else if (tournamentSizeIndex == 2) {
                    unlockAchievement(0x0008);
                }
            }

            iconY = 0;
            iconX = 0;
            subState = 10;
        }

        // zoneX is the first portrait frame of the current round: 9 for eight slots, 17 for four,
        // 21 for two and 23 for the final slot.
        int[] zoneSlots = bracketZones[tournamentSizeIndex + tournamentRound];
        int zoneX = zoneSlots == bracketZoneA ? 9 : (zoneSlots == bracketZoneB ? 17 : (zoneSlots == bracketZoneC ? 21 : 23));
        if (iconY < zoneSlots.length) {
            // Animate adding the characters to the bracket
            if (iconX > 300) {
                currentFrames[zoneX + iconY][4] = (short) (14 + zoneSlots[iconY]);
                iconY++;
                iconX = 0;
            }
        } else if (tournamentSizeIndex + tournamentRound < 3) {
            // Blink the player's slot and the paired one while the tournament is not finished
            int zoneBase = zoneSlots == bracketZoneA ? 24 : (zoneSlots == bracketZoneB ? 32 : 36);
            // The player's marker and its partner's marker blink together. The partner index is
            // one up for an even iconSize and one down for an odd one, so 5 pairs with 4. Markers
            // start at frame 24, 32 or 36 depending on the zone.
            setFrameIndex(zoneBase + iconSize, iconX % 500 > 250 ? 0 : 1);
            setFrameIndex(zoneBase + iconSize + (iconSize % 2 == 0 ? 1 : -1), iconX % 500 > 250 ? 0 : 1);
        }
        if ((keyState2 & 0x8000) != 0) {
            if (tournamentSizeIndex + tournamentRound < 3) {
                // Leaving after a played round asks for confirmation
                if (tournamentRound > 0) {
                    // Back does nothing once the tournament is finished. Before that, it asks for
                    // confirmation only when at least one round has been played.
                    showQuestion(706, 4, gameState2, 14, 41, 24);
                } else {
                    setGameState(140);
                }
            }
            return;

        } else if ((keyState2 & 0x14020) != 0 && iconY >= zoneSlots.length) {
            if (tournamentSizeIndex + tournamentRound < 3) {
                // Rival paired with the player
                achievementCount = iconSize == iconSize / 2 * 2 ? zoneSlots[iconSize + 1] : zoneSlots[iconSize / 2 * 2];
                characterIndex = getCharacterAt(achievementCount);
                setGameState(210);
            } else {
                // Tournament finished
                System.out.println("Tournament finished. Implement the next screen please. Cash won:" + iconCount);
                // The prize from computeTournamentPrize is added to money and saved before state
                // 390.
                money += iconCount;
                rmsSaveProfile();
                setGameState(390);
            }
            return;
        }
        // Frames that handled back or confirm return early, so they do not advance the clock.
        iconX += frameDelta;
    }

    /**
     * Inicializa el torneo
     */
    private static void initTournamentBracket() {
        // Every portrait frame 9–22 is reset to index 26, the final frame 23 to 27 and every
        // marker 24–37 to 0, and all bracket frames are shown. The switch then hides the ranges
        // that smaller sizes do not use. Four slots hide the eight-slot portraits and markers plus
        // frames 40–55. Two slots also hide the four-slot ones plus frames 57–64.
        for (int i = 9; i < 23; i++) {
            setFrameVisible(i, true);
            currentFrames[i][4] = 26;
        }
        currentFrames[23][4] = 27;
        for (int i = 24; i <= 37; i++) {
            setFrameVisible(i, true);
            currentFrames[i][4] = 0;
        }
        for (int i = 40; i < 56; i++) {
            setFrameVisible(i, true);
        }
        for (int i = 57; i < 65; i++) {
            setFrameVisible(i, true);
        }

        switch (tournamentSizeIndex) {
            case 1:
                for (int i = 9; i < 17; i++) {
                    setFrameVisible(i, false);
                }

                for (int i = 24; i < 32; i++) {
                    setFrameVisible(i, false);
                }

                for (int i = 40; i < 56; i++) {
                    setFrameVisible(i, false);
                }
                return;
            case 2:
                for (int i = 9; i < 21; i++) {
                    setFrameVisible(i, false);
                }

                for (int i = 24; i < 36; i++) {
                    setFrameVisible(i, false);
                }

                for (int i = 40; i < 56; i++) {
                    setFrameVisible(i, false);
                }
                for (int i = 57; i < 65; i++) {
                    setFrameVisible(i, false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Rellena el torneo
     *
     * @param fill si se usan los rivales elegidos
     */
    private static void fillBracket(boolean fill) {
        // Maps tournamentSizeIndex to the slot count and the first-round zone. Any other tournamentSizeIndex value leaves the
        // bracket untouched.
        switch (tournamentSizeIndex) {
            case 0: // 8 characters
                fillBracketSlots(8, bracketZoneA, fill);
                return;

            case 1: // 4 characters
                fillBracketSlots(4, bracketZoneB, fill);
                return;

            case 2: // 2 characters
                fillBracketSlots(2, bracketZoneC, fill);
                break;

            default:
                break;
        }

    }

    /**
     * Rellena los slots del torneo
     *
     * @param count número total de casillas de esa ronda
     * @param slots dónde se van a colocar los jugadores
     * @param fill indica si se usan los rivales elegidos
     */
    private static void fillBracketSlots(int count, int slots[], boolean fill) {
        // All slots start at -1, so containsValue ignores them until they are filled.
        for (int i = 0; i < count; i++) {
            slots[i] = -1;
        }
        // Position of the player
        iconSize = FixedMath.randomRange(0, count);
        slots[iconSize] = activeCharacter;
        int pos = 0;
        if (iconSize == 0) {
            pos++; // Skip the player's position
        }

        if (fill) {
            // Use choiceList to complete the tournament: count - 1 rivals besides the player
            for (int i = 0; i < count - 1; i++) {
                slots[pos] = choiceList[i];
                pos++;
                if (iconSize == pos) {
                    pos++;
                }

            }
            return;

        }
        do {
            // A random starting id from 0 to 9 is probed forward with wraparound until it is
            // unlocked and not already among the first count slots. That check also excludes the
            // player's id.
            int rivalId = FixedMath.randomRange(0, 9);
            while (containsValue(slots, count, rivalId) || !unlockedFlags[rivalId]) {
                if (++rivalId >= 10) {
                    rivalId = 0;
                }
            }

            slots[pos] = rivalId;
            pos++;
            if (iconSize == pos) {
                pos++;
            }
        } while (pos < count);
    }

    /**
     * Indica si un array contiene un elemento
     *
     * @param array array en el que se quiere hacer la búsqueda
     * @param length tamaño del array
     * @param value elemento a buscar
     * @return true si se encuentra en el array, false en caso contrario
     */
    private static boolean containsValue(int[] array, int length, int value) {
        boolean isValOnArray = false;
        // Only the first length entries are compared, and the loop ends at the first match.
        for (int i = 0; !isValOnArray & i < length; i++) {
            if (array[i] == value) {
                isValOnArray = true;
            }
        }

        return isValOnArray;
    }

    /**
     * Pinta la pantalla del torneo
     */
    private static void drawTournamentResults() {
        drawBackground();
        // For the smaller brackets, the drawing is shifted so that frame 83 or 84 is centered. A
        // frame at x 200 with width 80 on a 240-pixel screen gives -200 - 40 + 120 = -120.
        int offsetX = 0;
        switch (tournamentSizeIndex) {
            case 1:
                offsetX = -getFrameX(83) - (getFrameWidth(83) / 2) + (screenWidth >> 1);
                break;

            case 2:
                offsetX = -getFrameX(84) - (getFrameWidth(84) / 2) + (screenWidth >> 1);
                break;

            default:
                break;
        }
        drawAnimations(offsetX, 0, false);

        final int icons[] = {195, 196, 197, 198};
        // n picks the round title text, 195 to 198, from the current zone, using the same
        // reference comparisons as updateTournament.
        int n = bracketZones[tournamentSizeIndex + tournamentRound] == bracketZoneA ? 0 : (bracketZones[tournamentSizeIndex + tournamentRound] == bracketZoneB ? 1 : (bracketZones[tournamentSizeIndex + tournamentRound] == bracketZoneC ? 2 : 3));
        drawMenuItem(4, icons[n]);
        drawMenuItem(85, 662);
        drawMenuItem(87, 663);

        // Each setArgCount call feeds the number shown by the text 447 drawn next: first the
        // prize, then the player's money.
        setArgCount(0, iconCount);
        drawMenuItem(86, 447);

        setArgCount(0, money);
        drawMenuItem(88, 447);

        // The frame receives 19 while the tournament is unfinished and -1 after it ends.
        drawMenuFrame(tournamentSizeIndex + tournamentRound < 3 ? 19 : -1, -1);
        if ((currentTime % 1000) > 500) {
            drawPageIndexed(backGraphics, fontArray, null, 744, 0, 320, 466, 3);
        }
    }

    /**
     * Avanza la rueda el torneo
     *
     * @param playerWins si queremos que gane el jugador
     */
    private static void advanceTournamentStage(boolean playerWins) {
        // A loser is marked by OR-ing 0x100 into its id, so the id stays readable while the
        // character is kept out of the next round.
        final int DEAD_STATE = 0x100;
        System.out.println("updating stage:" + tournamentRound);
        int current[] = bracketZones[tournamentSizeIndex + tournamentRound];
        // Slots are paired as (0,1), (2,3) and so on. The player's pair is decided by playerWins
        // and every other pair by a random draw.
        for (int i = 0; i < current.length; i += 2) {
            if (i == iconSize || i + 1 == iconSize) {
                if (playerWins) {
                    if (i == iconSize) {
                        current[i + 1] |= DEAD_STATE; // The 0x100 bit keeps this character out of the next round
                    } else {
                        current[i] |= DEAD_STATE;
                    }
                } else {
                    if (i == iconSize) {
                        current[i] |= DEAD_STATE;
                    } else {
                        current[i + 1] |= DEAD_STATE;
                    }
                }
            } else {
                int firstCharacterId = current[i], secondCharacterId = current[i + 1];
                System.out.println("firstCharacterId:" + firstCharacterId + " secondCharacterId:" + secondCharacterId);
                // The first character's win chance is 50 plus the difference between the two level
                // steps. Steps 10 and 4 give 56, and a draw from FixedMath.randomRange(0, 100) below
                // that value picks the first character.
                int probFirstWin = 50 + levelSteps[levelGroups[firstCharacterId]] - levelSteps[levelGroups[secondCharacterId]];

                System.out.println("AI match -> " + getText(403 + firstCharacterId)
                        + " vs " + getText(403 + secondCharacterId) + ". Probability to win for the 1st character:" + probFirstWin);
                if (FixedMath.randomRange(0, 100) < probFirstWin) {
                    System.out.println("" + getText(403 + firstCharacterId) + " wins");
                    current[i + 1] |= DEAD_STATE;
                } else {
                    System.out.println("" + getText(403 + secondCharacterId) + " wins");
                    current[i] |= DEAD_STATE;
                }
            }
        }

        // Update the slots of every round played so far
        setCurrentFrameSet(41);
        // Redraws every zone from the first round up to the one just resolved. Eliminated slots
        // show index 28 and survivors show 14 + id.
        for (int zone = tournamentSizeIndex; zone <= tournamentSizeIndex + tournamentRound; zone++) {
            System.out.println("Tournament update -> fill zone:" + zone);
            int current2[] = bracketZones[zone],
                    firstBackId = current2 == bracketZoneA ? 9 : (current2 == bracketZoneB ? 17 : 21);
            System.out.println("num casillas:" + current2.length);
            System.out.println("firstBackId:" + firstBackId);
            for (int i = 0; i < current2.length; i++) {
                currentFrames[firstBackId + i][4] = (short) ((current2[i] & DEAD_STATE) != 0
                        ? 28
                        : 14 + current2[i]);

            }
        }
        // tournamentRound advances before the survivors are copied, so next refers to the following
        // zone.
        tournamentRound++;
        System.out.println("setup new stage:" + tournamentRound);
        if (tournamentSizeIndex + tournamentRound <= 3) {
            // Setup next round with the survivors
            int next[] = bracketZones[tournamentSizeIndex + tournamentRound];
            int nextPos = 0, characterId;
            // Survivors are copied in order, and the player's new index follows from that. In an
            // eight-slot round with survivors at 1, 2, 5 and 6, the player at 5 moves to index 2.
            for (int i = 0; i < current.length; i++) {
                if ((current[i] & DEAD_STATE) == 0) {
                    characterId = current[i];
                    if (characterId == activeCharacter) {
                        iconSize = nextPos;
                        System.out.println("New player pos:" + nextPos);
                    }
                    next[nextPos] = characterId;
                    nextPos++;
                }

            }
        } else {

            // Tournament finished
            iconSize = 0;
            System.out.println("Tournament finished. No need to setup new round");
        }

    }

    /**
     * Calcula el premio conseguido en el torneo
     */
    private static void computeTournamentPrize() {
        // Adds a fee for each opponent in the first-round zone, skipping the player's index
        // iconSize, so it must run after the bracket is filled. Characters 0 and 9 are worth 85
        // each. Any other id adds the average of its costs and maxBets values: 100 and 300 give
        // 200.
        int auxArray3[] = bracketZones[tournamentSizeIndex],
                characterId;
        iconCount = 0;
        for (int i = 0; i < auxArray3.length; i++) {
            if (i != iconSize) {
                // Todos los jugadores a parte del usuario
                if ((characterId = auxArray3[i]) == 0 || characterId == 9) {
                    iconCount += 85;
                } else {
                    iconCount += (costs[characterId - 1] + maxBets[characterId - 1]) / 2;
                }
            }
        }
    }

    /**
     * Actualiza la pantalla de premio tras ganar una partida.
     */
    private static void updatePrizeScreen() {
        // Setup puts sprite 13 + activeCharacter in frame 9. The first time countCompletedSets returns
        // 3, it sets achievementFlag and saves, so this happens only once. Confirm is checked only
        // on later frames and leads to state 110.
        if (subState == 0) {
            setCurrentFrameSet(42);
            drawAll(true);
            currentFrames[9][3] = (short) (13 + activeCharacter);
            if (!achievementFlag && countCompletedSets() == 3) {
                achievementFlag = true;
                rmsSaveProfile();
            }
            subState = 10;
        } else if ((keyState2 & 0x14020) != 0) {
            setGameState(110);
            initState(5);
        }

    }

    /**
     * Pinta la pantalla de premio tras ganar una partida.
     *
     */
    private static void drawPrizeScreen() {
        setCurrentFrameSet(42);
        drawBackground();
        resetFrames();

        drawMenuItem(10, 67);

        // Text 669 is drawn while frameTick modulo 10 is 5 or more, which is half of every ten
        // frames.
        if ((frameTick % 10) >= 5) {
            drawMenuItem(11, 669);
        }

        drawMenuItem(12, 662);
        drawMenuItem(13, 663);

        // The prize and the money are shown through setArgCount and text 447, as in
        // drawTournamentResults.
        setArgCount(0, iconCount);
        drawMenuItem(22, 447);

        setArgCount(0, money);
        drawMenuItem(23, 447);

        // Parpadeo del cursor cada medio segundo
        if ((System.currentTimeMillis() % 1000) > 500) {
            drawPageIndexed(backGraphics, fontArray, null, 744, 1, 320, 466, 3);
        }
    }

    /**
     * Actualiza el menú del juego
     */
    private static void updateMainMenu() {
        int input;

        // Setup enables option 205 only when cheatsEnabled is false, and option 200 only when the most
        // recent history entry is 580 or 506. It then marks the menu active.
        if (subState == 0) {
            initGraphics();
            setCurrentFrameSet(9);
            initMenuScrolled(gridOffsets, 17, 3);
            resetOptionFlags();
            if (!cheatsEnabled) {
                setOptionFlag(205, 1);
            }

            int lastHistory;
            if (historyCount > 0 && ((lastHistory = historyBuffer[historyCount - 1]) == 580 || lastHistory == 506)) {
                setOptionFlag(200, 1);
            }

            drawAll(true);
            inQuestionMenu = true;
            gridActive = true;
            subState = 10;
        } else if (subState == 20) {
            initGraphics();
            return;
        } else if (subState == 30) {
            input = handleListMenuInput();
            // setSlotFrames runs on every input frame, before the selection is handled.
            setSlotFrames(20, 21, 0);
            // A negative result closes the menu, and a positive one is the id of the chosen
            // option. Options 201 and 206 set or clear hasExtraOption before leaving.
            if (input < 0) {
                System.out.println("back to the game");
                backToGame();
            } else if (input > 0) {
                System.out.println("selection:" + input);
                switch (input) {
                    case 205:
                        enterState(310);
                        return;

                    case 206:
                        backToGame();
                        hasExtraOption = false;
                        return;

                    case 202:
                        setGameState(120);
                        return;

                    case 201:
                        hasExtraOption = true;
                        setGameState(70);
                        return;
                    case 43:
                        showQuestion(43, 2, gameState2, 0, 9, 24);
                        break;
                    case 200:
                        showQuestion(199, 5, gameState2, 3, 9, 24);
                        return;

                    case 203:
                        hasExtraOption = false;
                        showQuestion(71, 6, gameState2, 2, 9, 24);
                        return;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Abre el menú del juego (IGM)
     */
    private static void goToGame() {
        System.out.println("go to igm");
        // The menu is not opened while gameState2 is 440. The current frame table is saved before
        // pushGameState, so backToGame can restore it after popping state 300. Sound slots below
        // 16 are stopped and the others are paused.
        if (gameState2 != 440) {
            savedScreenLayers = currentFrames;
            pushGameState(300);

            idleCounter++;
            if (currentSoundSlot < 16) {
                stopAllSound();
            } else {
                pauseSound();
            }

            setCurrentFrameSet(9);
        }
    }

    /**
     * Vuelve al juego desde el IGM
     */
    private static void backToGame() {
        // Clears both flags set by updateMainMenu's setup, sets breakPhase to 2 and restores the
        // frame table before popping back to the saved state. resumeSound is called whichever way
        // the sound was halted.
        inQuestionMenu = false;
        gridActive = false;
        breakPhase = 2;
        currentFrames = savedScreenLayers;
        System.out.println("backToGame a");
        resumeSound();
        System.out.println("backToGame b");
        popGameState();
        System.out.println("backToGame c");
        idleCounter++;

    }

    /**
     * Pinta la pantalla de apuesta
     *
     */
    private static void drawBetScreen() {
        drawBackground();
        resetFrames();
        drawMenuItem(13, 204);
        drawMenuItems();
        drawMenuFrame(19, 20);
    }

    /**
     * Actualiza la pantalla en la que vamos a hacer nuestras apuestas
     */
    private static void updateBetScreen() {
        if (subState == 0) {
            // achievementCount must be at least 1 here, because costs and maxBets are indexed by
            // achievementCount - 1. The bet starts at the minimum, so the decrease frame 15 starts
            // hidden.
            setCurrentFrameSet(11);
            bonusReward = costs[achievementCount - 1];
            betChoiceState = 0;
            setFrameVisible(15, false);
            setFrameVisible(14, true);
            drawAll(true);
            subState = 10;
        } else if (subState == 30) {
            // maxBet is the smaller of money and the opponent's maxBets, and minBet is its costs
            // value. The step is a tenth of the gap, with a floor of 1: min 100 and max 350 give
            // 250 * 10 / 100 = 25, while a gap of 5 gives 0 and so a step of 1.
            int maxBet, minBet, step2 = ((maxBet = (money < maxBets[achievementCount - 1] ? money : maxBets[achievementCount - 1])) - (minBet = costs[achievementCount - 1])) * 10;
            int step = (step2 /= 100) > 1 ? step2 : 1;

            setCurrentFrameSet(11);
            setSlotFrames(15, 14, 1);
            // Increase and decrease read keysPressed with the same masks used for next and
            // previous, while confirm reads keyState2.
            if ((keysPressed & 0x2040) != 0) {
                bonusReward += step;
                // The bet is clamped to maxBet. Reaching it hides frame 14 and sets betChoiceState
                // to 2; otherwise the decrease frame 15 is shown again.
                bonusReward = bonusReward < maxBet ? bonusReward : maxBet;
                System.out.println("s_gameBet:" + bonusReward + " maxBet:" + maxBet);
                if (bonusReward == maxBet) {
                    betChoiceState = 2; // Prohibited to add
                    setFrameVisible(14, false);
                } else {
                    betChoiceState = 1;
                    setFrameVisible(15, true);
                }
                initState(5);
            } else if ((keysPressed & 0x1010) != 0) {
                bonusReward -= step;
                // The bet is clamped to minBet. Reaching it hides frame 15; otherwise frame 14 is
                // shown again. Each change calls initState(5).
                bonusReward = bonusReward > minBet ? bonusReward : minBet;
                if (bonusReward == minBet) {
                    betChoiceState = 0; // Prohibited to remove
                    setFrameVisible(15, false);
                } else {
                    betChoiceState = 1;
                    setFrameVisible(14, true);
                }
                initState(5);
            } else if ((keyState2 & 0x14020) != 0) {
                enterState(505);
            }
        }
    }

    /**
     * Añade los detalles para las apuestas
     */
    private static void drawBetDetails() {
        setCurrentFrameSet(11);
        // Redraws the whole panel once when betPanelDirty is set. Other frames only reset frames
        // before the labels are drawn again.
        if (betPanelDirty) {
            drawAll(true);
            betPanelDirty = false;
        } else {
            resetFrames();
        }

        // Each label is followed by its value, through setArgCount and text 447: the bet, the
        // minimum from costs, the maximum from maxBets and the money.
        drawMenuItem(12, 214);
        setArgCount(0, bonusReward);
        drawMenuItem(13, 447);
        drawMenuItem(6, 215);
        setArgCount(0, costs[achievementCount - 1]);
        drawMenuItem(7, 447);
        drawMenuItem(8, 216);
        setArgCount(0, maxBets[achievementCount - 1]);
        drawMenuItem(9, 447);
        drawMenuItem(10, 217);
        setArgCount(0, money);
        drawMenuItem(11, 447);

        // Frame set 53 is left selected after drawing.
        setCurrentFrameSet(53);
    }

    /**
     * Calcula, para cada grupo de 10 bits, el porcentaje de bits activos
     */
    private static void computeRivalPercentages() {

        // Group 0 covers bits 0–9, group 1 bits 10–19 and group 2 bits 20–29. Seven set bits in a
        // group store 7 * 100 / 10 = 70.
        for (int group = 0, bits; group < 3; group++) {
            bits = 0;
            for (int bit = group * 10; bit < group * 10 + 10; bit++) {
                if ((unlockedAchievements & (1 << bit)) != 0) {
                    bits++;
                }

            }
            s_categoryProgress[group] = (bits * 100) / 10;
        }
    }


    /*
     * Runs several menu screens of the game on a shared state machine: achievement categories and
     * their lists, scrolling credits, an equipment shop and the post-match results tally. Each screen
     * has an update method that runs its setup once while subState is 0, then sets it to 10 and
     * handles key bits on every later frame. A matching paint method redraws the screen from the same
     * static fields. The screens share data only through static state: s_currentCategory carries the
     * chosen category into the list screen, the s_shop fields link updateShop to paintShop, and
     * updateResults banks money before paintResults animates it. finishResults then chooses the next
     * state from the mode, the level and the match outcome.
     */

    static long[] s_stateStartTimes = new long[21];
    static long[] s_stateElapsedTimes = new long[21];
    static int s_frameCount;
    public static int s_pointerX = -256;
    public static int s_pointerY = 0;
    public static int s_pointerDownX = 0;
    public static int s_pointerDownY = 0;
    public static int s_pointerDragX = 0;
    public static int s_pointerDragY = 0;
    public static int s_pointerUpX = 0;
    public static int s_pointerUpY = 0;
    public static int s_scrollX = 0;
    public static int s_scrollY = 0;
    public static long s_pointerTime = 0L;
    public static boolean s_pointerDown = false;
    public static int s_pointerItem;
    public static boolean s_pointerPressed = false;
    public static boolean s_pointerReleased = false;
    static int s_currentScreen;
    static int[] s_intParams;
    static int s_textId;
    static int s_menuItemCount;
    static int s_menuFirstVisible;
    static int s_menuVisibleCount;
    static int s_menuItemHeight;
    static int s_menuX;
    static int s_menuY;
    static int s_menuWidth;
    static int s_menuHeight;
    static int s_menuScrollOffset;
    static boolean s_menuScrolling;
    static int s_menuSelection;
    static boolean s_menuWraps;
    static boolean s_soundOn;
    static boolean s_vibrationOn;
    static int[] MAIN_MENU_ITEMS;
    static int[] OPTIONS_MENU_ITEMS;
    static int[] PAUSE_MENU_ITEMS;
    static int[] INGAME_MENU_ITEMS;
    static int s_popupTextId;
    static int s_popupReturnState;
    static boolean s_popupVisible;
    static int[] CONFIRM_MENU_ITEMS;
    static int[] YES_NO_MENU_ITEMS;
    static int s_currentCategory;
    static int s_creditsTextWidth;
    static int s_creditsLineSpacing;
    static int s_creditsScrollSpeed;
    static int s_creditsScrollY;
    static int s_creditsTop;
    static int s_creditsBottom;
    static String s_gameName;
    static int s_creditsHeight;
    static int s_creditsDrawOffset;
    static int s_categoryTitleText;
    static int s_achievementDescText;
    static int[] s_barColors;
    static int s_shopPreviousItem;
    /**
     * True while the too-expensive popup is open; it blocks all navigation and arrow drawing until
     * the next confirm key closes it.
     */
    static boolean s_shopConfirming;
    static boolean s_shopNavigationEnabled;
    static boolean s_shopShowAllRows;
    static int s_shopOtherRow1;
    static int s_shopOtherRow2;
    static int s_resultPrevMoney;
    static int s_resultPoints0;
    static int s_resultPoints1;
    static int s_resultPoints2;
    static int s_resultPoints3;
    static int s_resultTotal;
    static int s_resultWager;
    static boolean s_resultHasWager;
    /**
     * -1 before the tally starts, 0-3 while the four score lines appear one by one, and 4 or more
     * once totals are shown.
     */
    static int s_resultStep;
    /**
     * Milliseconds spent in the current s_resultStep, built up from frameDelta.
     */
    static int s_resultStepTime;
    static boolean isGameInProgress;
    /* s_gameData: unused, its type exists nowhere */
    static int s_bonusLevel;
    static int s_loadStep;
    static int s_loadTotal;
    static boolean s_loading;
    static int[] bonusStats = new int[4];
    static byte[] s_versionChars;
    static int s_versionLength;
    static int redrawFrames;
    static boolean s_allLevelsCompleted;
    /**
     * One bit per shop item index; a set bit means owned, which hides the price and shows the
     * owned banner.
     */
    static int s_shopPurchased;
    /**
     * Equipped choice per row stored as column + 1 (1-5); 0 means nothing equipped, and
     * getEquippedStat then returns a base stat of 10.
     */
    static int s_equippedRow0;
    static int s_equippedRow1;
    static int s_equippedRow2;
    /**
     * Packed form of the three equipped rows, one bit each in bits 0-5, 6-11 and 12-17;
     * equipCurrentItem builds it and readSelectedItems unpacks it.
     */
    static int s_equippedMask;
    static boolean s_gameFinished;

    /**
     * Picks frame 0-3 for category icons 21-23: +1 when the category is highlighted and +2 when
     * its progress is 100. For example, a complete category under the cursor gets frame 3.
     */
    private static void updateCategoryIcons() {
        for (int i = 0; i < 3; i++) {
            if (s_categoryProgress[i] == 100) {
                if (i == s_currentCategory) {
                    setFrameIndex(21 + i, 3);
                } else {
                    setFrameIndex(21 + i, 2);
                }
            } else if (i == s_currentCategory) {
                setFrameIndex(21 + i, 1);
            } else {
                setFrameIndex(21 + i, 0);
            }
        }
    }

    /**
     * Category menu whose selection index becomes s_currentCategory, which the list screen reads
     * after any of the three category events moves to state 260.
     */
    private static void updateAchievementCategories() {
        if (subState == 0) {
            setCurrentFrameSet(44);
            updateCurrentFrames();
            initMenu(medalLabels, 15);
            menuScrollTop = 0;
            s_currentCategory = 0;
            updateCategoryIcons();
            clampMenuTop();
            drawAll(true);
            subState = 10;
        } else {
            setSlotFrames(25, 26, 0);
        }
        int event = handleListMenuInput();
        // Keeps s_currentCategory in step with the cursor every frame, so the icons and the value
        // the list screen reads are already right when an event fires.
        if (s_currentCategory != getMenuCursor()) {
            s_currentCategory = getMenuCursor();
            updateCategoryIcons();
        }
        // Events 334, 335 and 336 all open the same list state; the category is told apart only by
        // s_currentCategory.
        if (event == 334) {
            setGameState(260);
            return;
        }
        if (event == 335) {
            setGameState(260);
            return;
        }
        if (event == 336) {
            setGameState(260);
            return;
        }
        if ((keyState2 & 0x8000) != 0) {
            setGameState(110);
        }
    }

    /**
     * Draws each category's progress with text 337 through number parameter 0, using palette 0 for
     * the highlighted row and 1 for the others.
     */
    private static void paintAchievementCategories() {
        setCurrentFrameSet(44);
        drawBackground();
        resetFrames();
        drawMenuItem(24, 44);
        for (int i = 0; i < 3; i++) {
            if (i == s_currentCategory) {
                setFrameDuration(18 + i, 0);
            } else {
                setFrameDuration(18 + i, 1);
            }
            setArgCount(0, s_categoryProgress[i]);
            drawMenuItem(18 + i, 337);
        }
        drawMenuItems();
        drawMenuFrame(19, -1);
    }

    /**
     * Returns true only on the frame when the scrolled text has fully left the top and wraps
     * round; otherwise returns false.
     */
    private static boolean updateCredits() {
        if (subState == 0) {
            s_gameName = ((MIDlet) GloftMDP2.instance).getAppProperty("MIDlet-Name").toUpperCase();
            resetAndAppendText(220);
            writeString(appVersion); s_versionChars = takeBuffer(); s_versionLength = s_versionChars.length;
            setCurrentFrameSet(48);
            // The viewport spans from item 9's top to its bottom edge, and scrolling starts at the
            // viewport height so the text enters from below. For example, with a screen height of
            // 320, item y 40 and item height 240, the bottom margin is 40 and the start is 240.
            s_creditsTop = getFrameY(9);
            s_creditsBottom = screenHeight - (s_creditsTop + getFrameHeight(9));
            s_creditsScrollY = screenHeight - s_creditsTop - s_creditsBottom;
            drawAll(true);
            playIfChanged(15);
            subState = 10;
            s_creditsTextWidth = screenWidth - 20;
            s_creditsLineSpacing = fontArray[0].lineSpacing;
            s_creditsHeight = 0;
            // Measures the same text range 219-332 and spacing that paintCredits walks, so the
            // wrap test below matches what is drawn.
            for (int textId = 219; textId < 333; textId++) {
                s_creditsHeight += layoutPage(fontArray, (Sprite) null, textId, 0, s_creditsTextWidth, 30000, 0);
                s_creditsHeight += s_creditsLineSpacing;
            }
        }
        boolean finished = false;
        // Applies the speed chosen on the previous frame, since the key checks below set the speed
        // only after this step.
        s_creditsScrollY += s_creditsScrollSpeed;
        // Stops a scroll-down (the 0x900 bits) from pushing the text past its starting position.
        if (s_creditsScrollY > screenHeight - s_creditsTop - s_creditsBottom && (keyState2 & 0x900) != 0) {
            s_creditsScrollY = screenHeight - s_creditsTop - s_creditsBottom;
        }
        // once the whole text has scrolled out, start again from the bottom
        if (s_creditsScrollY < -s_creditsHeight) {
            s_creditsScrollY = screenHeight - s_creditsTop - s_creditsBottom;
            finished = true;
        }
        // The default speed is -4 pixels per frame upward; the 0x404 bits make it -16 and the
        // 0x900 bits reverse it to +16, only for frames where those bits are set.
        if ((keyState2 & 0x404) != 0) {
            s_creditsScrollSpeed = -16;
        } else if ((keyState2 & 0x900) != 0) {
            s_creditsScrollSpeed = 16;
        } else {
            s_creditsScrollSpeed = -4;
        }
        // Leaving restores gameLevel rather than a fixed menu, so the credits can return to
        // whichever screen opened them.
        if ((keyState2 & 0x8000) != 0) {
            stopAllSound();
            lastMenuKey = 11;
            ballBits[15] = 0L;
            setGameState(gameLevel);
        }
        setSlotFrames(7, 8, 0);
        return finished;
    }

    private static void paintCredits() {
        drawBackground();
        resetFrames();
        drawMenuItem(6, 42);
        int top = GameCanvas.s_creditsTop;
        int height = screenHeight - GameCanvas.s_creditsTop - s_creditsBottom;
        // Clips drawing to the viewport so lines partly above or below it are cut off cleanly.
        backGraphics.setClip(0, top, screenWidth, height);
        int palette = fontArray[0].palette;
        s_creditsDrawOffset = 0;
        for (int textId = 219; textId < 333; textId++) {
            int y;
            // Draws a text only when its y lies from ten line heights above the viewport to the
            // viewport bottom. The offset still grows for skipped texts, so positions match
            // updateCredits' height sum.
            if ((y = GameCanvas.s_creditsTop + s_creditsDrawOffset + s_creditsScrollY) >= top - fontSize * 10 && y < top + height) {
                // When text 219 is exactly "N", the upper-cased application name read in
                // updateCredits is drawn centred in its place.
                if (textId == 219) {
                    getText(textId);
                    if (getText(textId).compareTo("N") == 0) {
                        drawText(backGraphics, fontArray, null, s_gameName, 0, screenWidth >> 1, y, 17);
                    } else {
                        drawPageSet(backGraphics, fontArray, null, textId, 0, 10, y, s_creditsTextWidth, 30000, 0, 17);
                    }
                } else if (textId == 220) {
                    // Text 220's slot is drawn from s_versionChars instead of the text table.
                    drawTextFrom(backGraphics, fontArray, null, s_versionChars, 0, s_versionLength, 0, screenWidth >> 1, y, 17);
                } else {
                    drawPageSet(backGraphics, fontArray, null, textId, 0, 10, y, s_creditsTextWidth, 30000, 0, 17);
                }
            }
            s_creditsDrawOffset += layoutPage(fontArray, (Sprite) null, textId, 0, s_creditsTextWidth, 30000, 0);
            s_creditsDrawOffset += s_creditsLineSpacing;
        }
        // Restores the full-screen clip and the font palette that the wrapped-text drawing may
        // have changed.
        backGraphics.setClip(0, 0, screenWidth, screenHeight);
        fontArray[0].setPalette(palette);
        drawMenuFrame(19, -1);
    }

    /**
     * Lists the ten achievements of s_currentCategory with an unlocked or locked icon on each
     * visible row.
     */
    private static void updateAchievementList() {
        if (subState == 0) {
            setCurrentFrameSet(45);
            initMenuScrolled(s_achievementMenuItems, 14, 3);
            menuScrollTop = 0;
            updateCurrentFrames();
            updateAchievementIcons();
            initAchievementList();
            drawAll(true);
            subState = 10;
        } else {
            setSlotFrames(25, 26, 0);
        }
        // Reads the scroll before handleListMenuInput so icons are rebuilt only on frames where the visible
        // window actually moved.
        int scroll = getMenuTopIndex();
        handleListMenuInput();
        if (getMenuTopIndex() != scroll) {
            updateCurrentFrames();
            updateAchievementIcons();
        }
        if ((keyState2 & 0x8000) != 0) {
            setGameState(250);
        }
    }

    /**
     * Each category owns ten consecutive bits of unlockedAchievements. For example, category 2 scrolled
     * by 3 checks bit 23 for the first visible row and bit 24 for the next.
     */
    private static void updateAchievementIcons() {
        int firstBit = s_currentCategory * 10 + getMenuTopIndex();
        for (int i = 0; i < getMenuVisibleRows(); i++) {
            // The shift binds looser than the addition, so this tests bit (firstBit + i).
            if ((unlockedAchievements & 1 << firstBit + i) != 0) {
                setFrameAnimId(18 + i, 1);
            } else {
                setFrameAnimId(18 + i, 0);
            }
        }
    }

    /**
     * Derives text ids from the category. For example, category 1 gives items 352-361, title 339
     * and descriptions starting at 382.
     */
    private static void initAchievementList() {
        for (int i = 0; i < 10; i++) {
            s_achievementMenuItems[i] = 342 + s_currentCategory * 10 + i;
        }
        s_categoryTitleText = 338 + s_currentCategory;
        s_achievementDescText = 372 + s_currentCategory * 10;
        if (s_categoryProgress[s_currentCategory] == 100) {
            setFrameVisible(22, true);
        } else {
            setFrameVisible(22, false);
        }
        // Slot 3 of a layout item is the value paintOwnedLabel halves to find the item's centre;
        // here it is set per category for item 22.
        if (s_currentCategory == 0) {
            currentFrames[22][3] = 8;
            return;
        }
        if (s_currentCategory == 1) {
            currentFrames[22][3] = 10;
            return;
        }
        if (s_currentCategory == 2) {
            currentFrames[22][3] = 9;
        }
    }

    private static void paintAchievementList() {
        setCurrentFrameSet(45);
        drawBackground();
        resetFrames();
        setArgCount(0, s_categoryProgress[s_currentCategory]);
        drawMenuItem(23, s_categoryTitleText);
        // The description follows the cursor, offset from the category's first description text.
        drawMenuItem(24, s_achievementDescText + getMenuCursor());
        drawMenuItems();
        drawMenuFrame(19, -1);
    }

    /**
     * Stores the match setup, with dialogArgs[1] set to -1 only for match type 1 and 0 for
     * others, then switches to state 500.
     */
    private static void startMatch(int matchType, int matchArg, int level) {
        playerCharacters[0] = matchArg;
        playerCharacters[1] = level;
        int flag = 0;
        if (matchType == 1) {
            flag = -1;
        }
        dialogArgs[0] = -1;
        dialogArgs[1] = flag;
        enterState(500);
    }

    /**
     * Level 10 bypasses the tour table and maps to itself; other levels go through the row for
     * activeCharacter.
     */
    private static int getLevelIndex(int level) {
        if (level == 10) {
            return 10;
        }
        return neighborTable[activeCharacter][level];
    }

    /**
     * Shop over a 3x5 grid of items. The first confirm on an affordable, unowned item selects it
     * and freezes navigation; a second confirm opens popup 116. Unaffordable items open the
     * confirm popup with a sound, and owned items show popup 118.
     */
    private static void updateShop() {
        if (subState == 0) {
            setCurrentFrameSet(37);
            // The other two rows are the next ones modulo 3. For example, row 2 gives rows 0 and
            // 1.
            s_shopCurrentRow = s_shopCurrentItem / 5;
            s_shopOtherRow1 = (s_shopCurrentRow + 1) % 3;
            s_shopOtherRow2 = (s_shopCurrentRow + 2) % 3;
            initShop();
            setCurrentItem();
            drawAll(true);
            subState = 10;
        } else {
            setSlotFrames(33, 35, 1);
            setSlotFrames(34, 36, 0);
        }
        // The confirm bits are handled before any movement, and while the popup is open they only
        // close it.
        if ((keyState2 & 0x14020) != 0) {
            if (!s_shopConfirming) {
                if ((s_shopPurchased & 1 << s_shopCurrentItem) == 0) {
                    if (SHOP_ITEM_PRICES[s_shopCurrentItem] <= money) {
                        if (!s_shopItemSelected) {
                            s_shopItemSelected = true;
                            s_shopNavigationEnabled = false; s_shopShowAllRows = true;
                        } else {
                            showQuestionDefault(70, 116, gameState2, 5, 37);
                        }
                    } else {
                        s_shopConfirming = true;
                        playSoundAsync(9, 1, 100, 100);
                        updateShopConfirmPopup();
                    }
                } else {
                    showQuestionDefault(70, 118, gameState2, 7, 37);
                }
            } else {
                s_shopConfirming = false;
                updateShopConfirmPopup();
            }
            playClick(5);
        } else if ((keyState2 & 0x2040) != 0 && !s_shopConfirming && s_shopNavigationEnabled) {
            s_shopPreviousItem = s_shopCurrentItem;
            if (s_shopCurrentRow == 1) {
                s_shopCurrentItem++;
                if (s_shopCurrentItem == 15) {
                    s_shopCurrentItem = 0;
                }
            } else if (s_shopCurrentRow == 0) {
                s_shopCurrentItem = 5;
            } else {
                s_shopCurrentItem = 0 + s_shopCurrentItem % 5;
            }
            s_shopCurrentRow = s_shopCurrentItem / 5;
            s_shopOtherRow1 = (s_shopCurrentRow + 1) % 3;
            s_shopOtherRow2 = (s_shopCurrentRow + 2) % 3;
            setCurrentItem();
            playClick(2);
        } else if ((keyState2 & 0x1010) != 0 && !s_shopConfirming && s_shopNavigationEnabled) {
            s_shopPreviousItem = s_shopCurrentItem;
            if (s_shopCurrentRow == 1) {
                s_shopCurrentItem--;
            } else if (s_shopCurrentRow == 0) {
                s_shopCurrentItem = 10 + s_shopCurrentItem % 5;
            } else {
                s_shopCurrentItem = 9;
            }
            s_shopCurrentRow = s_shopCurrentItem / 5;
            s_shopOtherRow1 = (s_shopCurrentRow + 1) % 3;
            s_shopOtherRow2 = (s_shopCurrentRow + 2) % 3;
            setCurrentItem();
            playClick(2);
        } else if ((keyState2 & 0x404) != 0 && !s_shopConfirming && s_shopNavigationEnabled) {
            s_shopPreviousItem = s_shopCurrentItem;
            if (s_shopCurrentRow != 1) {
                if (s_shopCurrentItem == 0) {
                    s_shopCurrentItem = 14;
                } else {
                    s_shopCurrentItem--;
                }
            } else {
                s_shopCurrentItem = 4;
            }
            s_shopCurrentRow = s_shopCurrentItem / 5;
            s_shopOtherRow1 = (s_shopCurrentRow + 1) % 3;
            s_shopOtherRow2 = (s_shopCurrentRow + 2) % 3;
            setCurrentItem();
            playClick(2);
        } else if ((keyState2 & 0x900) != 0 && !s_shopConfirming && s_shopNavigationEnabled) {
            s_shopPreviousItem = s_shopCurrentItem;
            if (s_shopCurrentRow != 1) {
                if (s_shopCurrentItem == 14) {
                    s_shopCurrentItem = 0;
                } else {
                    s_shopCurrentItem++;
                }
            } else {
                s_shopCurrentItem = 10;
            }
            s_shopCurrentRow = s_shopCurrentItem / 5;
            s_shopOtherRow1 = (s_shopCurrentRow + 1) % 3;
            s_shopOtherRow2 = (s_shopCurrentRow + 2) % 3;
            setCurrentItem();
            playClick(2);
        } else if ((keyState2 & 0x8000) != 0 && !s_shopConfirming) {
            if (!s_shopItemSelected) {
                setGameState(110);
            } else {
                s_shopShowAllRows = false;
                s_shopItemSelected = false;
                s_shopNavigationEnabled = true;
            }
            playClick(2);
        }
        // Forces a repaint every frame because the blinking prompt in paintShop depends on the
        // clock.
        redrawFrames = 1;
    }

    /**
     * Items 38-42 form the confirm popup and are shown exactly while s_shopConfirming is true.
     */
    private static void updateShopConfirmPopup() {
        setFrameVisible(38, s_shopConfirming);
        setFrameVisible(39, s_shopConfirming);
        setFrameVisible(40, s_shopConfirming);
        setFrameVisible(41, s_shopConfirming);
        setFrameVisible(42, s_shopConfirming);
    }

    /**
     * Hides the previous item's highlight before showing the current one, so when both are equal,
     * as on entry, the highlight stays visible.
     */
    private static void setCurrentItem() {
        System.out.println(new StringBuffer().append("setCurrentItem s_currentScreen:").append(s_currentScreen)
                .append(" s_shopCurrentItem:").append(s_shopCurrentItem).toString());
        setElementFrameIndex(37, 29, s_shopCurrentItem);
        setElementVisible(37, 29, true);
        setElementVisible(37, 8 + s_shopPreviousItem, false);
        setElementVisible(37, 8 + s_shopCurrentItem, true);
        if ((s_shopPurchased & 1 << s_shopCurrentItem) != 0) {
            setElementVisible(37, 44, true);
            return;
        }
        setElementVisible(37, 44, false);
    }

    /**
     * Equips first so the row fields reflect the new item, then charges its price, marks it owned
     * and saves.
     */
    private static void buyCurrentItem() {
        equipCurrentItem();
        money -= SHOP_ITEM_PRICES[s_shopCurrentItem];
        s_shopPurchased |= 1 << s_shopCurrentItem;
        rmsSaveProfile();
        redrawFrames = 1;
    }

    private static void equipCurrentItem() {
        switch (s_shopCurrentRow) {
            case 0:
                // Row 0 items are 0-4, so item + 1 already gives 1-5.
                s_equippedRow0 = s_shopCurrentItem + 1;
                break;
            case 1:
                s_equippedRow1 = s_shopCurrentItem % 5 + 1;
                break;
            case 2:
                s_equippedRow2 = s_shopCurrentItem % 5 + 1;
                break;
            default:
                break;
        }
        // one bit per row: bits 0-5, 6-11 and 12-17
        s_equippedMask = 0;
        s_equippedMask |= 1 << s_equippedRow0;
        s_equippedMask |= 1 << 6 + s_equippedRow1;
        s_equippedMask |= 1 << 12 + s_equippedRow2;
    }

    private static void readSelectedItems() {
        System.out.println("!!! readSelectedItems !!!");
        // Takes the highest set bit in each six-bit group; a group with no bit set leaves that
        // row's field unchanged.
        for (int bit = 5; bit >= 0; bit--) {
            if ((s_equippedMask & 1 << bit) != 0) {
                s_equippedRow0 = bit;
                break;
            }
        }
        for (int bit = 11; bit >= 6; bit--) {
            if ((s_equippedMask & 1 << bit) != 0) {
                // Takes the bit modulo 6, so bit 9 yields 3 for row 1.
                s_equippedRow1 = bit % 6;
                break;
            }
        }
        for (int bit = 17; bit >= 12; bit--) {
            if ((s_equippedMask & 1 << bit) != 0) {
                s_equippedRow2 = bit % 6;
                return;
            }
        }
    }

    /**
     * Sets every row to 5, the last column's value.
     */
    private static void resetSelectedItems() {
        s_equippedRow0 = 5;
        s_equippedRow1 = 5;
        s_equippedRow2 = 5;
    }

    /**
     * Draws a banner behind text 434 shifted 200 pixels right: a left cap (frame 26), middle frame
     * 28 tiled every 12 pixels and clipped to the text width, then a right cap (frame 27).
     */
    private static void paintOwnedLabel() {
        int y = getFrameY(51);
        int centerX = getFrameX(51) + (currentFrames[51][3] >> 1);
        short font = currentFrames[51][7];
        int width = pageHeight(fontArray[font], 434);
        int left = centerX - (width >> 1);
        sprites[46].paintFrame(backGraphics, 26, left - sprites[46].getFrameWidth(26) + 200, y - 2, 0);
        backGraphics.setClip(left + 200, y - 2, width, sprites[46].getFrameHeight(28));
        // With x <= width, a final tile may start inside the text and overrun it; the clip trims
        // it. For example, a width of 50 draws tiles at 0, 12, 24, 36 and 48.
        for (int x = 0; x <= width; x += 12) {
            sprites[46].paintFrame(backGraphics, 28, left + x + 200, y - 2, 0);
        }
        backGraphics.setClip(0, 0, screenWidth, screenHeight);
        sprites[46].paintFrame(backGraphics, 27, left + width + 200, y - 2, 0);
        drawMenuItem(51, 434);
    }

    private static void paintShop() {
        // The arrows show only while navigation is allowed and no popup is open.
        setFrameVisible(33, s_shopNavigationEnabled && !s_shopConfirming);
        setFrameVisible(35, s_shopNavigationEnabled && !s_shopConfirming);
        setFrameVisible(34, s_shopNavigationEnabled && !s_shopConfirming);
        setFrameVisible(36, s_shopNavigationEnabled && !s_shopConfirming);
        setFrameVisible(46, s_shopShowAllRows);
        setFrameVisible(47, s_shopShowAllRows);
        drawBackground();
        resetFrames();
        drawMenuItem(31, 70);
        if (s_shopConfirming) {
            drawMenuItem(37, 117);
            // currentTimeMillis modulo 1000 above 500 shows the prompt during the second half of
            // each second, making it blink.
            if (System.currentTimeMillis() % 1000L > 500L) {
                drawPageIndexed(backGraphics, fontArray, null, 744, 0, 320, 370, 3);
            }
            // s_shopPopupVisible is public and is set here during painting, so it reflects the
            // last drawn frame.
            s_shopPopupVisible = true;
        } else {
            int index = 0;
            drawMenuFrame(19, -1);
            if (System.currentTimeMillis() % 1000L > 500L) {
                drawPageIndexed(backGraphics, fontArray, null, 745, 0, 320, 373, 3);
            }
            s_shopPopupVisible = false;
        }
        drawMenuItem(24, 415 + s_shopCurrentRow);
        // Unowned items show their price and the player's money with texts 433 and 111 through
        // number parameter 0; owned items show the banner instead.
        if ((s_shopPurchased & 1 << s_shopCurrentItem) == 0) {
            drawMessage(433);
            byte[] priceText = replaceToken(447);
            setArgCount(0, SHOP_ITEM_PRICES[s_shopCurrentItem]);
            drawSpriteDataFull(27, priceText);
            drawMessage(111);
            byte[] moneyText = replaceToken(447);
            setArgCount(0, money);
            drawSpriteDataFull(30, moneyText);
            setFrameDuration(28, 0);
        } else {
            paintOwnedLabel();
            setFrameDuration(28, 0);
        }
        drawMenuItem(28, 418 + s_shopCurrentItem);
        paintStatBar(37, 52, s_shopCurrentRow);
        if (s_shopShowAllRows) {
            paintStatBar(37, 53, s_shopOtherRow1);
            paintStatBar(37, 54, s_shopOtherRow2);
            drawMenuItem(25, 415 + s_shopOtherRow1);
            drawMenuItem(26, 415 + s_shopOtherRow2);
        }
        // Text 452 or 453 depends on whether the candidate item would give all three rows the same
        // column.
        if (isSetComplete()) {
            drawMenuItem(43, 452);
            return;
        }
        drawMenuItem(43, 453);
    }

    /**
     * Draws one row's stat bar 200 pixels right of the sub-item. For the cursor row, it compares
     * the equipped stat with the candidate item's stat and draws the gain or loss in other
     * colours.
     */
    private static void paintStatBar(int item, int subItem, int row) {
        int sub = subItem;
        int x = getElementX(item, sub) + 120 + 80;
        int y = getElementY(item, sub);
        int width = getElementWidth(item, sub);
        int stat = getEquippedStat(row);
        boolean complete = isSetComplete();
        // For example, stat 40 on a 150-pixel bar gives filled 60 and a tip of 3 (5% of filled); a
        // complete set draws no tip.
        int filled = stat * width / 100;
        int tip = complete ? 0 : filled * 5 / 100;
        if (row == s_shopCurrentRow) {
            // A higher candidate stat draws the base, then the gain, then a tip at the new end.
            // For example, candidate 60 gives a gain of 30 and a gain tip of 4: pixels 0-60 in
            // colour 0, 60-86 in colour 1 and 86-90 in colour 2.
            if (SHOP_ITEM_STATS[s_shopCurrentItem] > stat) {
                paintBar(backGraphics, x, y + 3, filled, 0);
                int gain = (SHOP_ITEM_STATS[s_shopCurrentItem] - stat) * width / 100;
                int gainTip = complete ? 0 : (filled + gain) * 5 / 100;
                paintBar(backGraphics, x + filled, y + 3, gain - gainTip, 1);
                if (!complete) {
                    paintBar(backGraphics, x + filled + gain - gainTip, y + 3, gainTip, 2);
                }
                return;
            }
            // A lower candidate stat draws the loss in colour 2 over the last part of the base
            // bar. For example, candidate 30 gives a loss of 15 drawn over pixels 42-57.
            if (SHOP_ITEM_STATS[s_shopCurrentItem] < stat) {
                paintBar(backGraphics, x, y + 3, filled - tip, 0);
                int loss = (stat - SHOP_ITEM_STATS[s_shopCurrentItem]) * width / 100;
                paintBar(backGraphics, x + (filled - tip) - loss, y + 3, loss, 2);
                if (!complete) {
                    paintBar(backGraphics, x + filled - tip, y + 3, tip, 2);
                }
                return;
            }
            paintBar(backGraphics, x, y + 3, filled - tip, 0);
            if (!complete) {
                paintBar(backGraphics, x + filled - tip, y + 3, tip, 2);
                return;
            }
        } else if (filled != 0) {
            paintBar(backGraphics, x, y + 3, filled - tip, 0);
            if (!complete) {
                paintBar(backGraphics, x + filled - tip, y + 3, tip, 2);
            }
        }
    }

    /**
     * Fills eight one-pixel rows from y+1 to y+8 in colour order 0,1,2,3,3,2,1,0 for a shaded
     * look; a width of zero or less draws nothing, as for any Graphics.fillRect.
     */
    private static void paintBar(Graphics graphics, int x, int y, int width, int colorSet) {
        s_barColors = gradientColors[colorSet];
        graphics.setColor(s_barColors[0]);
        graphics.fillRect(x, y + 1, width, 1);
        graphics.setColor(s_barColors[1]);
        graphics.fillRect(x, y + 2, width, 1);
        graphics.setColor(s_barColors[2]);
        graphics.fillRect(x, y + 3, width, 1);
        graphics.setColor(s_barColors[3]);
        graphics.fillRect(x, y + 4, width, 2);
        graphics.setColor(s_barColors[2]);
        graphics.fillRect(x, y + 6, width, 1);
        graphics.setColor(s_barColors[1]);
        graphics.fillRect(x, y + 7, width, 1);
        graphics.setColor(s_barColors[0]);
        graphics.fillRect(x, y + 8, width, 1);
    }

    /**
     * Maps the row's stored value 1-5 to SHOP_ITEM_STATS[value - 1 + 5 * row]. For example, row 2
     * with value 3 reads index 12; value 0 gives 10.
     */
    private static int getEquippedStat(int row) {
        switch (row) {
            case 0:
                if (s_equippedRow0 == 0) {
                    return 10;
                }
                return SHOP_ITEM_STATS[s_equippedRow0 - 1 + 5 * row];
            case 1:
                if (s_equippedRow1 == 0) {
                    return 10;
                }
                return SHOP_ITEM_STATS[s_equippedRow1 - 1 + 5 * row];
            default:
                if (s_equippedRow2 == 0) {
                    return 10;
                }
                return SHOP_ITEM_STATS[s_equippedRow2 - 1 + 5 * row];
        }
    }

    /**
     * Swaps the candidate's column + 1 into its own row and reports whether all three rows would
     * then match. For example, item 7 (value 3) with rows 0 and 2 both at 3 gives true.
     */
    private static boolean isSetComplete() {
        int index = 0;
        boolean complete;
        switch (s_shopCurrentRow) {
            case 0:
                complete = s_shopCurrentItem % 5 + 1 == s_equippedRow1 && s_equippedRow1 == s_equippedRow2;
                break;
            case 1:
                complete = s_equippedRow0 == s_shopCurrentItem % 5 + 1 && s_shopCurrentItem % 5 + 1 == s_equippedRow2;
                break;
            default:
                complete = s_equippedRow0 == s_equippedRow1 && s_equippedRow1 == s_shopCurrentItem % 5 + 1;
                break;
        }
        return complete;
    }

    private static void initShop() {
        s_shopItemSelected = false;
        s_shopNavigationEnabled = true;
        s_shopShowAllRows = false;
        int gap;
        // When items 23 and 55 are less than 41 pixels apart vertically, moves each listed item
        // down by the shortfall. For example, a gap of 35 adds 6.
        if ((gap = getFrameY(23) - getFrameY(55)) < 41) {
            for (int i = 0; i < SHOP_SHIFTED_ITEMS.length; i++) {
                setElementY(37, SHOP_SHIFTED_ITEMS[i], (short) (getFrameY(SHOP_SHIFTED_ITEMS[i]) + 41 - gap));
            }
        }
    }

    /**
     * On entry, computes the score, applies the wager and saves at once, so the money is banked
     * before any of the animation plays.
     */
    private static void updateResults() {
        if (subState == 0) {
            initGraphics();
            setCurrentFrameSet(40);
            drawAll(true);
            s_resultHasWager = gameMode == 3;
            s_resultPrevMoney = money;
            // Points are weighted 100, 200, 100 and 500. For example, stats 3, 2, 0 and 1 give 300
            // + 400 + 0 + 500 = 1200.
            s_resultPoints0 = bonusStats[0] * 100;
            s_resultPoints1 = bonusStats[1] * 200;
            s_resultPoints2 = bonusStats[2] * 100;
            s_resultPoints3 = bonusStats[3] * 500;
            s_resultTotal = s_resultPoints0 + s_resultPoints1 + s_resultPoints2 + s_resultPoints3;
            if (s_resultHasWager) {
                // Only mode 3 wagers; a match result of 0 adds bonusReward and any other result
                // subtracts it.
                s_resultWager = matchWinner == 0 ? bonusReward : -bonusReward;
            } else {
                s_resultWager = 0;
            }
            money += s_resultTotal + s_resultWager;
            rmsSaveProfile();
            // Starting at -1 makes the first animated frame advance at once to step 0.
            s_resultStep = -1;
            subState = 10;
            return;
        }
        if (subState == 30) {
            // Moves to the next line every 1900 ms, with sound and a 300 ms vibration only when
            // that line scored points.
            if (s_resultStep < 0 || s_resultStepTime >= 1900) {
                s_resultStep++;
                s_resultStepTime = 0;
                switch (s_resultStep) {
                    case 0:
                        if (s_resultPoints0 > 0) {
                            playSoundAsync(10, 1, 100, 100);
                            vibrate(300);
                        }
                        break;
                    case 1:
                        if (s_resultPoints1 > 0) {
                            playSoundAsync(10, 1, 100, 100);
                            vibrate(300);
                        }
                        break;
                    case 2:
                        if (s_resultPoints2 > 0) {
                            playSoundAsync(10, 1, 100, 100);
                            vibrate(300);
                        }
                        break;
                    case 3:
                        if (s_resultPoints3 > 0) {
                            playSoundAsync(10, 1, 100, 100);
                            vibrate(300);
                        }
                        break;
                    default:
                        break;
                }
            }
            s_resultStepTime += frameDelta;
            // The first confirm skips straight to the totals; a confirm once totals show ends the
            // screen.
            if ((keyState2 & 0x14020) != 0) {
                if (s_resultStep < 4) {
                    s_resultStep = 4;
                    playClick(3);
                    return;
                }
                finishResults();
            }
        }
    }

    private static void paintResultValue(int step, int value, int item, int textId) {
        // A value stays hidden before its step, counts up during its step and shows in full
        // afterwards.
        if (s_resultStep >= step) {
            if (s_resultStep == step) {
                // the value counts up during the first 1400 ms of its step
                setArgCount(0, value * (s_resultStepTime > 1400 ? 1400 : s_resultStepTime) / 1400);
            } else {
                setArgCount(0, value);
            }
            drawMenuItem(item, textId);
        }
    }

    private static void paintResults() {
        drawBackground();
        resetFrames();
        drawMenuItem(41, 435);
        drawMenuItem(6, 436);
        drawMenuItem(7, 437);
        drawMenuItem(8, 438);
        drawMenuItem(9, 439);
        drawMenuItem(10, 440);
        // The stat rows and the points rows use the same step indices, so each stat appears
        // together with its points.
        paintResultValue(0, bonusStats[0], 19, 449);
        paintResultValue(1, bonusStats[1], 20, 449);
        paintResultValue(2, bonusStats[2], 21, 449);
        paintResultValue(3, bonusStats[3], 22, 449);
        paintResultValue(0, s_resultPoints0, 15, 447);
        paintResultValue(1, s_resultPoints1, 16, 447);
        paintResultValue(2, s_resultPoints2, 17, 447);
        paintResultValue(3, s_resultPoints3, 18, 447);
        // Totals and the wager lines appear only from step 4, and the wager lines only in wager
        // mode.
        if (s_resultStep >= 4) {
            drawMenuItem(27, 441);
            drawMenuItem(11, 442);
            drawMenuItem(12, 444);
            if (s_resultHasWager) {
                drawMenuItem(13, 443);
                drawMenuItem(14, 445);
            }
            setArgCount(0, s_resultPrevMoney);
            drawMenuItem(23, 447);
            setArgCount(0, s_resultTotal);
            drawMenuItem(24, 447);
            if (s_resultHasWager) {
                setArgCount(0, bonusReward);
                drawMenuItem(25, 447);
                setArgCount(0, s_resultWager);
                drawMenuItem(26, 447);
            }
        }
        drawMenuItem(28, 446);
        setArgCount(0, money);
        drawMenuItem(29, 447);
        if (System.currentTimeMillis() % 1000L > 500L) {
            System.out.println("touch the screen to continueeeeeeeeeeeeeeeeeeeeeeeeeeeeee");
            drawPageIndexed(backGraphics, fontArray, null, 744, 0, 320, 300, 3);
        }
    }

    private static void finishResults() {
        System.out.println(new StringBuffer().append("getNumUnlockedAchievementCategories:").append(countCompletedSets()).toString());
        // Level 10 is checked first; a win there sets s_gameFinished, and either result leaves
        // through state 20 to a menu chosen by mode.
        if (achievementCount == 10) {
            if (matchWinner == 0) {
                s_gameFinished = true;
                rmsSaveProfile();
            }
            if (gameMode == GM_MODE_DEFAULT) {
                currentMapId = 50;
            } else {
                currentMapId = 110;
            }
            setGameState(20);
            return;
        }
        // Shows state 460 once all three achievement categories are unlocked, unless
        // achievementFlag is already true; this runs before any level progression.
        if (!achievementFlag && countCompletedSets() == 3) {
            enterState(460);
            return;
        }
        if (gameMode == 3) {
            if (matchWinner == 0) {
                int nextLevel = playerCharacters[1] + 1;
                int level = playerCharacters[1];
                // The completed flag uses the tour-mapped index, while challengeProgress and
                // actionDone below are indexed by the raw level.
                unlockedFlags[getLevelIndex(playerCharacters[1])] = true;
                rmsSaveProfile();
                // The checks run in order: level flag bits 0-1 clear, then next level still
                // locked, then the last level newly reached, with state 360 as the default.
                if (level < 8 && (challengeProgress[0][level] & 3) == 0) {
                    enterState(340);
                    return;
                }
                if (nextLevel < 9 && !actionDone[nextLevel]) {
                    enterState(350);
                    return;
                }
                if (nextLevel == 9 && actionDone[nextLevel] && !s_allLevelsCompleted) {
                    s_allLevelsCompleted = true;
                    unlockFinalReward();
                    currentMapId = 440;
                    setGameState(20);
                    return;
                }
                enterState(360);
                return;
            }
            // A loss with less money than the entry at achievementCount - 1 goes to state 230;
            // otherwise, like other modes and mode-0 losses, it ends the game and loads state 320.
            if (money < costs[achievementCount - 1]) {
                currentMapId = 230;
                setGameState(20);
                return;
            }
        } else if (gameMode == GM_MODE_DEFAULT) {
            if (matchWinner == 0) {
                currentMapId = 50;
                setGameState(20);
                return;
            }
            isGameInProgress = false;
            enterState(320);
            return;
        }
        isGameInProgress = false;
        enterState(320);
    }


    /*
     * Drives a set of menu, dialog and unlock screens on one shared static state machine. Each update
     * method runs its setup once when subState is 0 and then sets subState to 10; it only reads input
     * once subState is 30. A matching paint method redraws that screen from the same statics. Screens
     * hand over control through enterState, setGameState or pushGameState, often writing the target
     * into currentMapId before switching to state 20. Key bits in keyState, keyState2 and
     * keysPressed are tested against fixed masks, and ids returned by handleListMenuInput pick the
     * action. A cheat key sequence and a question overlay change or snapshot shared progress, which is
     * saved through rmsSaveGeneralData and rmsSaveProfile.
     */

    static int cursorX2;
    static int sideMenuX;
    static boolean cursorVisible2;
    static int menuOffsetY;
    static int bulletsInGrid;
    static int bonusTimerOffset;
    static short[] currentBallFrames;
    static int ballScore;
    static int lastBallScore;
    static int[] challengeStatuses;
    static int rubbleCount;
    static int lockCount;
    static int dragFinished;
    static int[] challengeStatus3;
    static int[] slotValues;
    static boolean isAiTurn;
    static boolean fileLoaded;
    static int[] cellValues;
    static int cellWidth;
    static int[] dirIds2;
    static int cellHeight;
    static int menuCursor3;
    static int frameCounter;
    static boolean titleFinished;
    static int titleAnimFrame;
    static int lastBallCount;
    static int comboCount;
    static int hintCount;
    static int cushionHits;
    static int charPos;
    static int ballsInMotion;
    static int savedQuestionTitle;
    static int savedQuestionText;
    static int savedQuestionAction;
    static int savedQuestionReturnState;
    static int choiceStep;
    static int toggleStep;
    static int scanState;
    static int ballAnimFrame;
    static boolean turnFlag;
    static boolean coinTossPending;
    public static int savedGameState;
    public static int savedScreen;
    public static int savedKind;
    public static int savedMode;
    /**
     * Bit 8 and bit 16 (0x10) are kept exclusive by setEasyMode and setHardMode; each sets one and
     * clears the other.
     */
    static int resultFlags;

    /**
     * Cheat menu: a negative selection returns to state 300, zero does nothing, and ids 0xD0 to
     * 0xD4 each run one cheat. The setup pass returns early, so input is never read on the same
     * call.
     */
    private static void updateSelectMenu() {
        if (subState == 0) {
            setCurrentFrameSet(10);
            initMenuScrolled(ratingLabels, 5, 4);
            drawAll(true);
            subState = 10;
            return;
        }
        if (subState != 30) {
            return;
        }
        int selection = handleListMenuInput();
        setSlotFrames(0xF, 0x11, 0);
        if (selection < 0) {
            enterState(300);
            return;
        }
        if (selection <= 0) {
            return;
        }
        System.out.println(new StringBuffer().append("selection:").append(selection).toString());
        switch (selection) {
            // setEasyMode already calls enterState with 560 or 580; this branch calls
            // enterState(580) again after backToGame.
            case 0xD0:
                setEasyMode();
                backToGame();
                enterState(580);
                return;
            case 0xD1:
                setHardMode();
                backToGame();
                enterState(580);
                return;
            case 0xD2:
                unlockAllItems();
                enterState(300);
                return;
            case 0xD3:
                fillGrid();
                enterState(300);
                return;
            case 0xD4:
                setAllFlags();
                enterState(300);
                return;
            default:
                return;
        }
    }

    private static void showSetupScreen() {
        drawBackground();
        resetFrames();
        drawMenuItem(16, 207);
        drawMenuItems();
        drawMenuFrame(19, 20);
    }

    /**
     * Sets resultFlags bit 8 and clears bit 16 (-17 is ~16). For example, 0x10 becomes 0x18 and then
     * 0x08. Both players are reset to 0, and state 560 is used only when gameMode is 4.
     */
    private static void setEasyMode() {
        resultFlags |= 8;
        resultFlags &= -17;
        matchWinner = 0;
        currentPlayer = 0;
        if (gameMode == GM_MODE_CHALLENGE) {
            enterState(560);
        } else {
            enterState(580);
        }
        // Every cheat writes its own frameCounter value, 0 to 4, and restarts cueIdleFrames at
        // 3000. checkCheatCode then lowers cueIdleFrames by frameDelta on each call.
        frameCounter = 0;
        cueIdleFrames = 3000;
    }

    /**
     * Mirror of setEasyMode that sets bit 16 and clears bit 8. It does nothing at all when
     * gameMode is 4, so the flags stay as they were.
     */
    private static void setHardMode() {
        if (gameMode == GM_MODE_CHALLENGE) {
            System.out.println("No instant lose for tricks");
            return;
        }
        resultFlags |= 0x10;
        resultFlags &= -9;
        matchWinner = 1;
        currentPlayer = 1;
        enterState(580);
        frameCounter = 1;
        cueIdleFrames = 3000;
    }

    /**
     * Marks the first 10 entries of actionDone and unlockedFlags, so both arrays need at least 10
     * slots. The active character's unlockedFlags entry is left untouched.
     */
    private static void unlockAllItems() {
        for (int index = 0; index < 10; index++) {
            actionDone[index] = true;
            if (index != activeCharacter) {
                unlockedFlags[index] = true;
            }
        }
        rmsSaveGeneralData();
        rmsSaveProfile();
        frameCounter = 2;
        cueIdleFrames = 3000;
    }

    /**
     * Sets every cell of the 4 by 8 challengeProgress grid to 1 and then saves. The grid must be at
     * least that size.
     */
    private static void fillGrid() {
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 8; col++) {
                challengeProgress[row][col] = 1;
            }
        }
        rmsSaveGeneralData();
        rmsSaveProfile();
        frameCounter = 3;
        cueIdleFrames = 3000;
    }

    /**
     * Sets bits 0 through 29, leaving unlockedAchievements at 0x3FFFFFFF, then fills slots 0 to 2 and
     * saves.
     */
    private static void setAllFlags() {
        unlockedAchievements = 0;
        for (int bit = 0; bit <= 29; bit++) {
            unlockedAchievements |= 1 << bit;
        }
        for (int slot = 0; slot < 3; slot++) {
            assignSlot(slot);
        }
        achievementFlag = true;
        rmsSaveGeneralData();
        rmsSaveProfile();
        frameCounter = 4;
        cueIdleFrames = 3000;
    }

    // Follows the cheat key sequence; once it is complete, applies the cheat that fits the current screen.
    private static boolean checkCheatCode(int mode, int key) {
        // found is true only on the call that completes the sequence, because cheatStep is set
        // back to 0 further down in that same call.
        boolean found = false;
        // A key matching the next mask advances the step. Any other non-zero key restarts the
        // sequence, and no key at all keeps the current progress.
        if ((keyState & bitMasks[cheatStep]) != 0) {
            cheatStep++;
            System.out.println(new StringBuffer().append("Cheats step:").append(cheatStep).toString());
            if (cheatStep >= bitMasks.length) {
                cheatsEnabled = true;
                found = true;
                System.out.println("Cheats enabled");
            }
        } else if (keyState != 0) {
            cheatStep = 0;
        }
        cueIdleFrames -= frameDelta;
        if (cheatStep >= bitMasks.length) {
            // Mode 1 always applies the easy-mode cheat. Otherwise key picks the cheat: 170 or 180
            // fills the grid, 250 or 260 sets all flags, and any other value unlocks everything.
            if (mode == 1) {
                frameCounter = 0;
                setEasyMode();
            } else {
                switch (key) {
                    case 170:
                    case 180:
                        fillGrid();
                        break;
                    case 250:
                    case 260:
                        setAllFlags();
                        break;
                    default:
                        unlockAllItems();
                        break;
                }
            }
            cheatStep = 0;
        }
        return found;
    }

    /**
     * Options menu. Frame elements 18 to 20 are shown only when gameMode is 2. Selection 0x17
     * goes to state 500, and 0x18 continues the game through state 20.
     */
    private static void updateRetryMenu() {
        if (subState == 0) {
            initGraphics();
            setCurrentFrameSet(49);
            initMenu(confirmSoftKeys, 13);
            boolean mode2 = gameMode == 2;
            setFrameVisible(19, mode2);
            setFrameVisible(20, mode2);
            setFrameVisible(18, mode2);
            drawAll(true);
            subState = 10;
            return;
        }
        if (subState != 30) {
            return;
        }
        int selection = handleListMenuInput();
        setSlotFrames(0x10, 0x11, 0);
        if (selection <= 0) {
            return;
        }
        System.out.println(new StringBuffer().append("selection:").append(selection).toString());
        switch (selection) {
            case 0x17:
                enterState(500);
                return;
            case 0x18:
                // In mode 5 with tutorialFromMatch set, the game jumps to state 400 without going through
                // state 20. In mode 4, currentMapId becomes 180 before the switch.
                if (gameMode == GM_MODE_TUTORIAL && tutorialFromMatch) {
                    enterState(400);
                    return;
                }
                if (gameMode == GM_MODE_CHALLENGE) {
                    currentMapId = 180;
                }
                setGameState(20);
                break;
            default:
                break;
        }
    }

    private static void paintOptionsMenu() {
        drawBackground();
        resetFrames();
        drawMenuItems();
        if (gameMode == GM_MODE_TUTORIAL) {
            drawMenuItem(15, 738);
        } else {
            drawMenuItem(15, 488);
        }
        drawMenuItem(12, 487);
        if (gameMode == 2) {
            // Shows how many fouls remain out of 3; with 1 consecutive foul the argument is 2.
            setArgCount(0, 3 - consecutiveFouls);
            drawMenuItem(21, 702);
        }
    }

    /**
     * Runs the title animation until a key in mask 0x14020 appears in keysPressed. On that key
     * it releases the background sprites if any are loaded and moves to state 50. While
     * titleFinished is false, the method returns before the last frame-set switch.
     */
    private static void updateTitleAnimation() {
        if (subState == 0) {
            setCurrentFrameSet(25);
            resetState();
            drawAll(true);
            setElementWidth(25, 21, (short) (13 + activeCharacter));
            titleFinished = false;
            subState = 10;
        }
        if (!titleFinished) {
            setCurrentFrameSet(25);
            // The cast applies to the remainder, so the frame cycles from 11 to 13 every 250 ms.
            // For example, a remainder of 200 gives 600 / 250 = 2, so frame 13.
            titleAnimFrame = 11 + (int) (currentTime % 250L) * 3 / 250;
            for (int index = 26; index <= 37; index++) {
                setElementFrameIndex(25, index, titleAnimFrame);
                // Each of elements 26 to 37 flips its visibility whenever randomInt(0, 2) returns
                // 1.
                int roll = FixedMath.randomRange(0, 2) == 1 ? 1 : 0;
                if (roll != 0) {
                    System.out.println("Changing state");
                    if (isFrameVisible(index) != 0) {
                        setElementVisible(25, index, false);
                    } else {
                        setElementVisible(25, index, true);
                    }
                }
            }
            if ((keysPressed & 0x14020) != 0) {
                if (backgroundSprite != null) {
                    releaseSprites();
                }
                setGameState(50);
            }
            return;
        }
        setCurrentFrameSet(12);
    }

    private static void paintTitleAnimation() {
        if (titleFinished) {
            setCurrentFrameSet(12);
            drawBackground();
            resetFrames();
            drawMenuItem(6, 17);
        } else {
            setCurrentFrameSet(25);
            drawBackground();
            resetFrames();
            // Blinks the prompt, drawing it only in the second half of each 1000 ms period.
            if (currentTime % 1000L > 500L) {
                drawMenuItem(39, 669);
            }
            drawMessage(704);
            // The money value is passed as argument 0 after the token replacement and before the
            // data is drawn.
            byte[] data = replaceToken(447);
            setArgCount(0, money);
            drawSpriteDataFull(38, data);
        }
        if (System.currentTimeMillis() % 1000L > 500L) {
            drawPageIndexed(backGraphics, fontArray, null, 744, 1, 320, 466, 3);
        }
    }

    private static void updateBonusMenu() {
        if (subState == 0) {
            setCurrentFrameSet(38);
            // Writes s_shopCurrentItem into the layout before the first drawAll, so the screen shows it
            // from its first frame.
            currentFrames[12][4] = (short) s_shopCurrentItem;
            drawAll(true);
            subState = 10;
        }
        if ((keyState2 & 0x14020) != 0) {
            setGameState(110);
        }
    }

    private static void paintBonusMenu() {
        drawBackground();
        resetFrames();
        drawMenuItem(9, 516);
        if (System.currentTimeMillis() % 1000L > 500L) {
            drawPageIndexed(backGraphics, fontArray, null, 744, 0, 320, 30, 3);
        }
    }

    /**
     * Reward screen for a finished row entry. It marks column playerCharacters[1] in all 4 rows of
     * challengeProgress and saves the profile. It then pages through the hintCount pages of text
     * 489.
     */
    private static void updateChallengeUnlockScreen() {
        if (subState == 0) {
            setElementVisible(53, 3, false);
            setElementVisible(53, 4, false);
            initGraphics();
            setCurrentFrameSet(50);
            drawAll(true);
            for (int row = 0; row < 4; row++) {
                // The column is the same on every pass; lastBallCount also feeds the one-based
                // number that the paint method shows.
                lastBallCount = playerCharacters[1];
                challengeProgress[row][lastBallCount] = 1;
            }
            rmsSaveProfile();
            comboCount = 0;
            hintCount = layoutItem(21, 489);
            subState = 10;
        }
        // Example: with hintCount 3, pages 0 and 1 have a next page and page 2 does not. Layout
        // cell [26][6] mirrors this as 1 or 0.
        int hasNext = comboCount < hintCount - 1 ? 1 : 0;
        currentFrames[26][6] = (short) (hasNext != 0 ? 1 : 0);
        // On a page with a next page, either mask 0x14020 or 0x900 turns the page. On the last
        // page only 0x14020 leaves, which also reshows elements 3 and 4 of set 53 that setup hid.
        if (subState == 30 && ((keyState2 & 0x14020) != 0 || (keyState2 & 0x900) != 0)) {
            if (hasNext != 0) {
                comboCount++;
                initState(5);
                return;
            }
            if ((keyState2 & 0x14020) != 0) {
                setElementVisible(53, 3, true);
                setElementVisible(53, 4, true);
                finishResults();
            }
        }
    }

    private static void paintChallengeUnlockScreen() {
        drawBackground();
        resetFrames();
        drawSpriteFlagged(21, 489, comboCount);
        setArgCount(0, lastBallCount + 1);
        drawMenuItem(23, 172);
        drawMenuItem(22, 500);
        if (System.currentTimeMillis() % 1000L > 500L) {
            drawPageIndexed(backGraphics, fontArray, null, 744, 0, 320, 300, 3);
        }
    }

    /**
     * Character unlock screen: marks the newest unlocked character as done, saves, and pages
     * through the text for that character.
     */
    private static void updateUnlockScreen() {
        if (subState == 0) {
            setElementVisible(53, 3, false);
            setElementVisible(53, 4, false);
            initGraphics();
            setCurrentFrameSet(51);
            // Needs at least one unlocked character, otherwise the index would be -1.
            actionDone[countUnlockedCharacters() - 1] = true;
            // The shop value for the next character picks both the portrait frame (13 +
            // cushionHits) and the text id (490 + cushionHits).
            cushionHits = getLevelIndex(playerCharacters[1] + 1);
            System.out.println(new StringBuffer().append("Character unloked:").append(playerCharacters[1] + 1)
                    .append(" s_characterUnlocked:").append(cushionHits).toString());
            System.out.println(new StringBuffer().append("sprite MENU_COUNT+CHARACTER_1:13 index:").append(13 + cushionHits)
                    .toString());
            currentFrames[15][3] = (short) (13 + cushionHits);
            drawAll(true);
            rmsSaveGeneralData();
            rmsSaveProfile();
            charPos = 0;
            ballsInMotion = layoutItem(12, 490 + cushionHits);
            subState = 10;
        }
        // Same paging rule as the reward screen, with charPos as the page and ballsInMotion as the
        // page count.
        int hasNext = charPos < ballsInMotion - 1 ? 1 : 0;
        currentFrames[22][6] = (short) (hasNext != 0 ? 1 : 0);
        if (subState == 30 && ((keyState2 & 0x14020) != 0 || (keyState2 & 0x900) != 0)) {
            if (hasNext != 0) {
                charPos++;
                initState(5);
                return;
            }
            if ((keyState2 & 0x14020) != 0) {
                setElementVisible(53, 3, true);
                setElementVisible(53, 4, true);
                finishResults();
            }
        }
    }

    private static void paintUnlockScreen() {
        drawBackground();
        resetFrames();
        drawSpriteFlagged(12, 490 + cushionHits, charPos);
        // Argument 0 is the unlocked count minus 2.
        setArgCount(0, countUnlockedCharacters() - 2);
        drawMenuItem(14, 402);
        drawMenuItem(13, 500);
        if (System.currentTimeMillis() % 1000L > 500L) {
            drawPageIndexed(backGraphics, fontArray, null, 744, 1, 320, 300, 3);
        }
    }

    /**
     * Variant of the reward screen for text 716. It sets achievementFlag and saves the profile
     * during setup before paging.
     */
    private static void updateLevelSelect() {
        if (subState == 0) {
            setElementVisible(53, 3, false);
            setElementVisible(53, 4, false);
            initGraphics();
            setCurrentFrameSet(50);
            drawAll(true);
            comboCount = 0;
            hintCount = layoutItem(21, 716);
            achievementFlag = true;
            rmsSaveProfile();
            subState = 10;
        }
        int hasNext = comboCount < hintCount - 1 ? 1 : 0;
        currentFrames[26][6] = (short) (hasNext != 0 ? 1 : 0);
        if (subState == 30 && ((keyState2 & 0x14020) != 0 || (keyState2 & 0x900) != 0)) {
            if (hasNext != 0) {
                comboCount++;
                initState(5);
                return;
            }
            if ((keyState2 & 0x14020) != 0) {
                setElementVisible(53, 3, true);
                setElementVisible(53, 4, true);
                finishResults();
            }
        }
    }

    private static void paintLevelSelect() {
        drawBackground();
        resetFrames();
        drawSpriteFlagged(21, 716, comboCount);
        drawMenuItem(23, 717);
        drawMenuItem(22, 500);
        if (System.currentTimeMillis() % 1000L > 500L) {
            drawPageIndexed(backGraphics, fontArray, null, 744, 0, 320, 300, 3);
        }
    }

    /**
     * Mode menu. Each selection stores a target in currentMapId and switches to state 20. Option
     * 512 goes to 430 only while shopNoticePending is set, else to 270. Options 512 and 513 also set
     * charIndex to 4 and 3.
     */
    private static void updateVersusWinMenu() {
        if (subState == 0) {
            initGraphics();
            setCurrentFrameSet(52);
            initMenu(dirIds, 25);
            resetOptionFlags();
            drawAll(true);
            subState = 10;
            return;
        }
        if (subState != 30) {
            return;
        }
        int selection = handleListMenuInput();
        setSlotFrames(0x1F, 0x20, 0);
        if (selection <= 0) {
            return;
        }
        System.out.println(new StringBuffer().append("selection:").append(selection).toString());
        switch (selection) {
            case 203:
                currentMapId = 50;
                setGameState(20);
                break;
            case 512:
                if (shopNoticePending) {
                    currentMapId = 430;
                } else {
                    currentMapId = 270;
                }
                charIndex = 4;
                setGameState(20);
                return;
            case 513:
                currentMapId = 170;
                charIndex = 3;
                setGameState(20);
                return;
            case 514:
                // dialogOpen is raised before the switch to state 230.
                dialogOpen = true;
                currentMapId = 230;
                setGameState(20);
                return;
            default:
                return;
        }
    }

    private static void paintVersusWinMenu() {
        drawBackground();
        resetFrames();
        drawMenuItem(29, 511);
        // menuCursor indexes ballPositionTable to pick the caption, so it must stay within that
        // table's length.
        drawMenuItem(30, ballPositionTable[menuCursor]);
        drawMenuItems();
    }

    /**
     * Question overlay. Setup restores the saved screen and returns if a question was already
     * shown; otherwise it marks the overlay active. At subState 30 it shows the question from the
     * stored values and records that one was shown.
     */
    private static void updateQuestionMenu() {
        if (subState != 0) {
            if (subState != 30) {
                return;
            }
            // savedQuestionReturnState is passed third and savedQuestionAction fourth, the reverse of
            // the order enterQuestionMenu receives them in.
            showQuestionDefault(savedQuestionTitle, savedQuestionText, savedQuestionReturnState, savedQuestionAction, 9);
            isGameInProgress = true;
            return;
        }
        if (isGameInProgress) {
            returnFromQuestionMenu();
            isGameInProgress = false;
            return;
        }
        setCurrentFrameSet(9);
        inQuestionMenu = true;
        subState = 10;
    }

    private static void startQuestion(int title, int text, int action, int returnState) {
        enterQuestionMenu(title, text, action, returnState, false);
    }

    /**
     * Snapshots the current state, step, layout, gameMode and ruleSet, and stores the four
     * question values in statics. It then moves to state 380, pushing the current state when
     * pushState is true. idleCounter grows by 1 here and by 1 more on return.
     */
    private static void enterQuestionMenu(int title, int text, int action, int returnState, boolean pushState) {
        System.out.println("paint back buffer");
        initGraphics();
        System.out.println("go to question menu");
        isGameInProgress = false;
        savedGameState = gameState2;
        savedScreen = subState;
        savedScreenLayers = currentFrames;
        savedKind = gameMode;
        savedMode = ruleSet;
        GameCanvas.savedQuestionTitle = title;
        GameCanvas.savedQuestionText = text;
        GameCanvas.savedQuestionAction = action;
        GameCanvas.savedQuestionReturnState = returnState;
        if (pushState) {
            pushGameState(380);
        } else {
            enterState(380);
        }
        idleCounter++;
    }

    /**
     * Restores only the saved state, step and layout, sets breakPhase to 2 and then enters state
     * 500. savedKind and savedMode are not read here.
     */
    private static void returnFromQuestionMenu() {
        inQuestionMenu = false;
        breakPhase = 2;
        System.out.println("back from question menu");
        gameState2 = savedGameState;
        subState = savedScreen;
        currentFrames = savedScreenLayers;
        enterState(500);
        idleCounter++;
    }

    private static void refreshScreen() {
        drawBackground();
    }

    /**
     * Back-buffer screen. Once active, key 0x8000 either runs one pending autosave and moves to
     * state 650, or calls returnFromTutorial. autoSave is cleared first so the save happens only
     * once.
     */
    private static void updateGameBuffer() {
        if (subState == 0) {
            System.out.println("paint game in backbuffer");
            initGraphics();
            setCurrentFrameSet(54);
            drawAll(true);
            subState = 10;
            return;
        }
        if (subState != 30 || (keyState2 & 0x8000) == 0) {
            return;
        }
        if (autoSave) {
            autoSave = false;
            rmsSaveGeneralData();
            enterState(650);
            return;
        }
        returnFromTutorial();
    }

    private static void paintGameOver() {
        drawBackground();
        resetFrames();
        if (isGameInProgress) {
        }
        drawMenuItem(12, 66);
        if (System.currentTimeMillis() % 1000L > 500L) {
            drawPageIndexed(backGraphics, fontArray, null, 744, 0, 320, 460, 3);
        }
    }

    /**
     * Coin-toss style choice with two steps held in dialogTimer. Step 0 waits for selection 34
     * (answer 0) or 33 (answer 1) and then picks a random animation for element 7. Step 1 counts
     * choiceTimer up to 32 before resolving.
     */
    private static void updateDirectionChoice() {
        if (subState == 0) {
            setCurrentFrameSet(13);
            initMenuScrolled(coinTossItems, 0x03, 0x2);
            focusIndex = 0;
            menuCursor = 0;
            dialogTimer = 0;
            updateChoiceButtons();
            drawAll(true);
            subState = 10;
            return;
        }
        if (subState != 30) {
            return;
        }
        switch (dialogTimer) {
            case 0:
                int selection = handleListMenuInput();
                focusIndex = menuCursor;
                if (selection == 34 || selection == 33) {
                    if (selection == 34) {
                        choiceAnswer = 0;
                    } else if (selection == 33) {
                        choiceAnswer = 1;
                    }
                    dialogTimer = 1;
                    choiceTimer = 0;
                    setCurrentFrameSet(13);
                    // The random id is later used as an index into characterTypes, so it has to
                    // stay below characterTypes.length.
                    setFrameAnimId(7, (short) FixedMath.randomRange(0, characterTypes.length));
                    selectFrameSet(13);
                    updateChoiceButtons();
                    initState(5);
                    return;
                }
                break;
            case 1:
                if (choiceTimer >= 32) {
                    coinTossPending = false;
                    // The guessing player starts (currentPlayer 0) when the drawn type equals the
                    // answer. For example, answer 1 with characterTypes[id] equal to 1 gives 0;
                    // any mismatch gives 1.
                    currentPlayer = characterTypes[getElementAnimId(13, 7)] == choiceAnswer ? 0 : 1;
                    setCurrentFrameSet(53);
                    addTextMessage(2, 665, -1);
                    chooseNextState();
                } else {
                    choiceTimer++;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Elements 5 and 6 are visible only in step 0, and element 7 only in step 1.
     */
    private static void updateChoiceButtons() {
        setElementVisible(13, 6, dialogTimer == 0);
        setElementVisible(13, 5, dialogTimer == 0);
        setElementVisible(13, 7, dialogTimer == 1);
    }

    private static void paintDirectionChoice() {
        setCurrentFrameSet(13);
        // Clears a 640 by 101 band starting at y 103 before drawing the dialog. Frame set 53 is
        // restored at the end, since the update side also switches back to 53.
        fillBackBufferRect(0, 103, 640, 101);
        resetFrames();
        if (dialogTimer == 0) {
            drawMenuItem(2, 664);
        } else {
            drawMenuItem(2, 666);
        }
        setCurrentFrameSet(53);
    }

    /**
     * Ball-group choice. Selections 0x20 and 0x1f assign the two groups in opposite orders
     * depending on currentPlayer. Selection 0x29b opens step 1, which any key in mask 0x14020
     * closes again.
     */
    private static void updateSideChoice() {
        if (subState == 0) {
            setCurrentFrameSet(14);
            initMenuScrolled(groupChoiceItems, 0x0e, 0x3);
            focusIndex = 0;
            menuCursor = 0;
            choiceStep = 0;
            updateSideButtons();
            drawAll(true);
            subState = 10;
            return;
        }
        if (subState != 30) {
            return;
        }
        switch (choiceStep) {
            case 0:
                int selection = handleListMenuInput();
                focusIndex = menuCursor;
                if (selection == 0x20) {
                    setCurrentFrameSet(0x35);
                    // For example, with currentPlayer 0, 0x20 calls chooseBall(1, 0) and 0x1f
                    // calls chooseBall(0, 1); with currentPlayer 1 the pairs swap.
                    if (currentPlayer == 0) {
                        chooseBall(0x1, 0x0);
                    } else {
                        chooseBall(0x0, 0x1);
                    }
                    chooseNextState();
                    initState(0x5);
                    return;
                }
                if (selection == 0x1f) {
                    setCurrentFrameSet(0x35);
                    if (currentPlayer != 0) {
                        chooseBall(0x1, 0x0);
                    } else {
                        chooseBall(0x0, 0x1);
                    }
                    chooseNextState();
                    initState(0x5);
                    return;
                }
                if (selection == 0x29b) {
                    choiceStep = 0x1;
                    updateSideButtons();
                    initState(0x5);
                    return;
                }
                break;
            case 1:
                if ((keyState2 & 0x14020) != 0) {
                    choiceStep = 0;
                    updateSideButtons();
                    initState(5);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Step 0 shows every element of frame set 14. Step 1 shows only elements 5 and 7.
     */
    private static void updateSideButtons() {
        for (int index = 0; index < tileLayers[14].length; ++index) {
            if (choiceStep == 0) {
                setElementVisible(14, index, true);
            } else if (index != 5 && index != 7) {
                setElementVisible(14, index, false);
            } else {
                setElementVisible(14, index, true);
            }
        }
    }

    private static void paintSideChoice() {
        setCurrentFrameSet(14);
        resetFrames();
        if (choiceStep == 0) {
            drawMenuItem(10, 668);
            drawMenuItems();
        }
        if (choiceStep != 0) {
            drawMenuFrame(19, -1);
        }
        setCurrentFrameSet(53);
    }

    /**
     * Two-page notice. Setup clears shopNoticePending and saves it, so from then on mode-menu option
     * 512 goes straight to state 270.
     */
    private static void updateToggleMenu() {
        if (subState == 0) {
            toggleStep = 0;
            setCurrentFrameSet(39);
            setToggleButtons(toggleStep < 1);
            drawAll(true);
            shopNoticePending = false;
            rmsSaveProfile();
            subState = 10;
        } else {
            // Layout cell [1][5] takes value 6 while a key in mask 0x14020 is down and 2
            // otherwise.
            currentFrames[1][5] = (short) ((keyState2 & 0x14020) != 0 ? 6 : 2);
        }

        // Either key mask turns to the second page, but only 0x14020 leaves for state 270.
        // initState(5) runs twice when the page turns. Key 0x8000 is checked only when neither
        // mask matched, and it goes to state 110.
        if ((keyState2 & 0x14020) != 0 || (keyState2 & 0x900) != 0) {
            if (toggleStep < 1) {
                toggleStep++;
                initState(5);
            } else if ((keyState2 & 0x14020) != 0) {
                setGameState(270);
            }
            initState(5);
            return;
        }
        if ((keyState2 & 0x8000) != 0) {
            setGameState(110);
        }
    }

    /**
     * true shows elements 1 and 2 and hides 3 to 9 of set 39; false does the reverse.
     */
    private static void setToggleButtons(boolean flag) {
        setElementVisible(39, 1, flag);
        setElementVisible(39, 2, flag);
        for (int index = 3; index <= 9; ++index) {
            setElementVisible(39, index, !flag);
        }
    }

    private static void paintToggleMenu() {
        drawBackground();
        resetFrames();
        boolean firstRound;
        // Visibility is recomputed on every paint, so it follows toggleStep even if the update
        // pass has not run yet.
        setToggleButtons(firstRound = toggleStep < 1);
        if (firstRound) {
            drawMenuItem(10, 450);
        } else {
            drawMenuItem(11, 451);
            drawMenuItem(12, 452);
        }
        if (System.currentTimeMillis() % 1000L > 500L) {
            drawPageIndexed(backGraphics, fontArray, null, 744, 0, 320, 466, 3);
        }
        drawMenuFrame(19, -1);
    }


    /*
     * Drives a game canvas through a staged resource loader, a matching resource release, and a state
     * machine with a bounded history stack. updateScene does the work of at most one numbered step per
     * call and opens a confirm dialog once enough steps have passed. Loaded sprites are kept in static
     * fields and in sprites slots 100 to 111, and releaseSprites frees them again. changeState records
     * the previous state in gameLevel and stamps stateStartTime, while pushGameState and popGameState
     * save and restore states through historyBuffer, with historyCount as the depth.
     */

	static int rowHeight;
	static int pendingIndex;
	static int crossfadeStep;
	static String appTitle;
	static int[] currentColors;
	static Sprite ballSpriteCue;
	static Sprite ballSpriteNumbers;
	static Sprite ballSpriteSpecial;
	static Sprite imageHud;
	static Sprite footerSprite;
	static Sprite imageSprites;
	static AchievementData infoPanel;
	static Sprite imageEffects;
	static int animFrame2;
	static int fadeTarget;
	static boolean followCue;
	static boolean isPositioningCueBall;
	static Sprite statusSprite;
	static long stateStartTime;
	static int bonusMisses;
	static int femaleRivalWins;

	// Loads the game resources in stages, one step per call.
	private static void updateScene() {
		// A subState of 0 marks the first call of a load, and setting it to 10 makes this reset
		// run only once per load. With loadStepLimit at 40, at least 40 calls pass before the
		// completion check can succeed.
		if (subState == 0) {
			subState = 10;
			loadStep = 0;
			loadStepLimit = 40;
			loadingEndAnim.reset();
			loadingEndAnim.setSequence(0);
			advanceAnimFrame();
			clearAchievementPopups();
		}
		// Only the listed step numbers do work, and every other value just advances the counter,
		// so loading is spread over many calls. Step 35 is the last working step, so calls 36 to
		// 39 do nothing.
		switch (loadStep) {

			case 0:
				// The old background reference is dropped before the collection request so its
				// memory can be reclaimed before new assets are loaded.
				if (background != null) {
					background = null;
					System.gc();
				}
				stopAllSound();
				releaseAllPlayers();
				releaseUnusedSprites();
				ensureScratchBuffer();
				break;
			case 5:
				currentSoundSlot = -1;
				break;
			case 10: // '\n'
				// The "/ig" library opened here stays open through step 22, where closeLib runs,
				// so every getLibOffset read for that library must come before that step.
				libOpen("/ig");
				Sprite icon = new Sprite();
				icon.load(spriteData, getLibOffset(1));
				icon.buildCache(0, 0, -1, -1);
				icon.freeData();
				sprites[111] = icon;
				bannerSprite = icon;
				icon = new Sprite();
				icon.load(spriteData, getLibOffset(0));
				icon.buildCache(0, 0, -1, -1);
				icon.freeData();
				sprites[100] = icon;
				icon = new Sprite();
				icon.load(spriteData, getLibOffset(2));
				sprites[101] = icon;
				icon = new Sprite();
				icon.load(spriteData, getLibOffset(5));
				// Entries chosen with characterIndex depend on the selected character. For
				// example, characterIndex 2 makes steps 12 and 14 read entries 17 and 8.
				icon.setPalette(characterIndex);
				icon.buildCache(characterIndex, 0, -1, -1);
				sprites[102] = icon;
				break;
			case 12: // '\f'
				sprites[104] = sprites[8];
				sprites[105] = sprites[9];
				icon = new Sprite();
				icon.load(spriteData, getLibOffset(15 + characterIndex));
				icon.buildCache(0, 0, -1, -1);
				icon.freeData();
				sprites[106] = icon;
				icon = new Sprite();
				icon.load(spriteData, getLibOffset(24));
				icon.buildCache(0, 0, -1, -1);
				icon.freeData();
				sprites[107] = icon;
				break;
			case 14: // '\016'
				icon = new Sprite();
				icon.load(spriteData, getLibOffset(25));
				icon.buildCache(0, 0, -1, -1);
				icon.freeData();
				sprites[108] = icon;
				icon = new Sprite();
				icon.load(spriteData, getLibOffset(26));
				icon.buildCache(0, 0, -1, -1);
				icon.freeData();
				sprites[109] = icon;
				icon = new Sprite();
				icon.load(spriteData, getLibOffset(6 + characterIndex));
				icon.buildCache(0, 0, -1, -1);
				sprites[110] = icon;
				break;
			case 16: // '\020'
				new Sprite();
				icon = null;
				backgroundSprite = new Sprite();
				backgroundSprite.load(spriteData, getLibOffset(30));
				// Every index below C gets the a(i, 0, -1, -1) call here, while the single-entry
				// loads make that call only for index 0.
				for (int i = 0; i < backgroundSprite.paletteCount; i++) {
					backgroundSprite.buildCache(i, 0, -1, -1);
				}
				backgroundSprite.freeData();
				break;
			case 17: // '\021'
				ballSpriteCue = new Sprite();
				ballSpriteCue.load(spriteData, getLibOffset(28));
				for (int i = 0; i < ballSpriteCue.paletteCount; i++) {
					ballSpriteCue.buildCache(i, 0, -1, -1);
				}
				ballSpriteCue.freeData();
				break;
			case 18: // '\022'
				ballSpriteSpecial = new Sprite();
				ballSpriteSpecial.load(spriteData, getLibOffset(33));
				ballSpriteSpecial.buildCache(0, 0, -1, -1);
				ballSpriteSpecial.freeData();
				break;
			case 19: // '\023'
				ballSpriteNumbers = new Sprite();
				ballSpriteNumbers.load(spriteData, getLibOffset(29));
				for (int i = 0; i < ballSpriteNumbers.paletteCount; i++) {
					ballSpriteNumbers.buildCache(i, 0, -1, -1);
				}
				ballSpriteNumbers.freeData();
				break;
			case 20: // '\024'
				currentMenu = new Sprite();
				currentMenu.flags = 6;
				// The entry comes from bonusMisses, so bonusMisses 3 reads entry 38.
				currentMenu.load(spriteData, getLibOffset(35 + bonusMisses));
				currentMenu.buildCache(0, 0, -1, -1);
				currentMenu.freeData();
				statusSprite = new Sprite();
				statusSprite.load(spriteData, getLibOffset(41));
				statusSprite.buildCache(0, 0, -1, -1);
				statusSprite.freeData();
				break;
			case 22: // '\026'
				imageSprites = new Sprite();
				imageSprites.load(spriteData, getLibOffset(42));
				imageSprites.buildCache(0, 0, -1, -1);
				imageSprites.freeData();
				// infoPanel wraps imageSprites, so imageSprites must be built first. Its x is half
				// the screen width, so a width of 240 gives 120.
				infoPanel = new AchievementData(imageSprites, screenWidth >> 1, 0);
				imageEffects = new Sprite();
				imageEffects.load(spriteData, getLibOffset(43));
				imageEffects.buildCache(0, 0, -1, -1);
				imageEffects.freeData();
				achievements = new AchievementData(imageEffects, 0, 0);
				achievements.state = 0;
				Sprite img = new Sprite();
				img.load(spriteData, getLibOffset(46));
				imageHud = new Sprite();
				imageHud.flags = 6;
				imageHud.load(spriteData, getLibOffset(45));
				// img is passed into imageHud's setup call before img.release() runs on it.
				imageHud.buildCache(0, 0, -1, -1, img);
				imageHud.freeData();
				img.release();
				footerSprite = new Sprite();
				footerSprite.flags = 6;
				footerSprite.load(spriteData, getLibOffset(47));
				footerSprite.buildCache(0, 0, -1, -1);
				footerSprite.freeData();
				closeLib();
				break;
			case 24: // '\030'
				initTables();
				break;
			case 26: // '\032'
				libOpen("/misc");
				loadTable();
				closeLib();
				break;
			case 35: // '#'
				libOpen("/s");
				for (int i = 0; i < 16; i++) {
					// ensurePlayer is called while "/s" is open, and the library is closed only
					// after all the calls.
					ensurePlayer(i);
				}

				ensurePlayer(12);
				ensurePlayer(13);
				ensurePlayer(14);
				closeLib();
				break;
		}
		// The counter advances after the switch, so each step runs at most once. If loadingEndAnim.isLastFrame() is
		// false at the limit, calls keep coming and loadStep keeps growing, but no case matches,
		// so nothing is loaded twice.
		loadStep++;
		if (loadStep >= loadStepLimit && loadingEndAnim.isLastFrame()) {
			// Modes 0 and 1 pass the map cursor position, and every other mode passes
			// activeCharacter and achievementCount.
			if (gameMode == GM_MODE_DEFAULT || gameMode == 1) {
				startMatch(gameMode, mapCursorX, mapCursorY);
			} else {
				startMatch(gameMode, activeCharacter, achievementCount);
			}
		}
	}

	private static void resetSession() {
		drawMenu();
	}

	private static void releaseSprites() {
		// Slots 104 and 105 share the sprites of slots 8 and 9 (loader step 12), which are kept.
		sprites[104] = null;
		sprites[105] = null;
		for (int i = 0; i < sprites.length; i++) {
			// i is never negative, so slots 0 to 12 are always kept, and only slots 13 and above
			// are freed and set to null.
			if (i < 0 || i >= 13) {
				if (sprites[i] != null) {
					sprites[i].release();
					sprites[i] = null;
				}
			}
		}
		if (backgroundSprite != null) {
			backgroundSprite.release();
			backgroundSprite = null;
		}
		if (ballSpriteCue != null) {
			ballSpriteCue.release();
			ballSpriteCue = null;
		}
		if (ballSpriteNumbers != null) {
			ballSpriteNumbers.release();
			ballSpriteNumbers = null;
		}
		if (ballSpriteSpecial != null) {
			ballSpriteSpecial.release();
			ballSpriteSpecial = null;
		}
		if (currentMenu != null) {
			currentMenu.release();
			currentMenu = null;
		}

		if (statusSprite != null) {
			statusSprite.release();
			statusSprite = null;
		}
		if (imageHud != null) {
			imageHud.release();
			imageHud = null;
		}
		if (footerSprite != null) {
			footerSprite.release();
			footerSprite = null;
		}
		if (imageSprites != null) {
			imageSprites.release();
			imageSprites = null;
		}
		// infoPanel and achievements are only dropped, and the sprites they wrap are freed in this
		// method.
		infoPanel = null;
		if (imageEffects != null) {
			imageEffects.release();
			imageEffects = null;
		}
		achievements = null;
		releaseObjects();
		clearTables();
	}

	private static void enterState(int state) {
		changeState(state, true, true);
	}

	/**
	 * The order matters. When action is true, one frame runs with subState 20 before the switch.
	 * Then the old state moves into gameLevel and the new state starts at currentTime. When
	 * transition is true, one frame runs with subState 0 under the new state. The method always
	 * ends in subState 30 with breakPhase set to 1.
	 */
	private static void changeState(int newState, boolean transition, boolean action) {
		initState(2);
		if (action) {
			subState = 20;
			updateFrame();
		}
		gameSection = 1;
		gameLevel = gameState2;
		gameState2 = newState;
		stateStartTime = currentTime;
		initState(2);
		if (transition) {
			subState = 0;
			updateFrame();
		}
		subState = 30;
		initState(2);

		breakPhase = 1;
	}

	private static void pushGameState(int newState) {
		System.out.println("push game state:" + gameState2 + " depth:" + historyCount);
		// On overflow the method prints a stack trace and returns with the state and stack
		// unchanged.
		if (historyCount >= 49) {
			System.out.println("WARNING!!! stack overflow");
			try {
				throw new Exception();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}
		// The current state is saved before the change, and the change uses the entering frame
		// without the leaving frame.
		historyBuffer[historyCount] = gameState2;
		historyCount++;
		changeState(newState, true, false);
	}

	private static void popGameState() {
		if (historyCount <= 0) {
			System.out.println("WARNING!!! stack underflow");
			try {
				throw new Exception();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}
		System.out.println("pop game state:" + historyBuffer[historyCount - 1] + " depth:"
				+ (historyCount - 1));
		historyCount--;
		// Returning to state 720 or 710 rebuilds that menu's buttons first, then puts menuCursor
		// back on focusIndex.
		if (historyBuffer[historyCount] == 720) {
			initMenuScrolled(groupChoiceItems, 14, 3);
			menuCursor = focusIndex;
		} else if (historyBuffer[historyCount] == 710) {
			initMenuScrolled(coinTossItems, 3, 2);
			menuCursor = focusIndex;
		}
		// Popping runs the leaving frame but skips the subState 0 entering frame, the reverse of
		// pushGameState.
		changeState(historyBuffer[historyCount], false, true);
	}

	private static void chooseNextState() {
		// coinTossPending takes priority over everything else. Otherwise a dialogArgs entry of -1 for
		// currentPlayer picks 590 when isPositioningCueBall or followCue is set, and 520 when neither is. Any
		// other value picks 600 or 610 in the same way.
		if (coinTossPending) {
			enterState(710);
		} else if (isPositioningCueBall || followCue) {
			if (dialogArgs[currentPlayer] == -1) {
				enterState(590);
			} else {
				enterState(600);
			}
		} else if (dialogArgs[currentPlayer] == -1) {
			enterState(520);
		} else {
			enterState(610);
		}
	}



    /*
     * Runs one frame of a pool game's state machine. gameState2 picks the screen or phase of play,
     * subState says whether that state is being entered (0), left (20) or is active (30), and every
     * branch reads and writes the shared static fields declared below. A match runs from setup (500)
     * through the pre-match screens (640, 650, 505 and the mode intros), then cue ball placement (510,
     * or 600 for a side not driven by keys), aiming (520), spin (620), power (530), the strike (540),
     * the rolling shot (550) and rule handling (560). Rule handling either starts the next turn or
     * ends in the game-over and result dialogs (580, 506). Sides whose dialogArgs entry is not -1 are
     * steered through the planner in infoPanel (610) instead of the keys, and each shot state relies
     * on flags set by the state before it, so the order of states matters. Before the switch a busy
     * message queue may take the whole frame; after it, a released soft key inside the in-game range
     * opens the pause menu.
     */
    /**
     * All state is static, so every method here works on a single shared game context; GameListener
     * supplies the tables read by this update, such as DEFAULT_AIM_ANGLES, DEFAULT_AIM_OFFSETS and
     * POWER_FACTORS.
     */

    static long[] keyPressTimes = new long[21];
    static int rawKeyState;
    static int prevKeyState;
    static boolean wasPaused = false;
    public static int highlightColor = -256;
    public static int viewOffsetX = 0;
    public static int viewOffsetY = 0;
    public static int shakeX = 0;
    public static int shakeY = 0;
    public static int shakeTime = 0;
    public static long pauseStartTime = -1L;
    public static boolean debugMode = false;
    public static boolean soundPaused = false;
    public static long keyHoldTime = 0L;
    public static int pendingSubState = -1;
    /**
     * Upper bound applied to shotPower on every activity frame of the power-limited state, before
     * the general 16384 cap; with the start value 0 the meter there stays at 0.
     */
    public static int powerLimit = 0;
    public static Ball[] actors;
    static int[] layoutData;
    static int levelSelection;
    static boolean bufferReady;
    static int optionIndex;
    static int pauseIndex;
    static int resultIndex;
    static boolean soundLoaded;
    static boolean menuVisible;
    static boolean charSelectDone;
    static short[] menuTextIds;
    static int scrollY;
    static int shopIndex;
    static int profileIndex;
    static int[] questionOptions;
    static int[] skinIds;
    static boolean postGameShown;
    static int shotCount;
    static int turnCount;
    static String statusText;
    static int messageTimer;
    static int femaleRivalIndex;
    static int maleRivalIndex;
    static int stateFlags;
    public static boolean aimLocked;
    static int guideCount;
    static int pocketCount;
    static int aimStep;
    static int shotTimer;
    static int shotFrames;
    static boolean skipping;
    static int groupChoice;
    static int playerSwitchCount;
    static boolean rulesApplied;
    static boolean resumeMatch;
    static int challengeTarget;
    static int challengeScore;
    static int challengeTime;
    static int challengeShots;
    static int challengeRound;
    static int trickIndex;
    static Ball trickCue;
    static Ball trickTarget;
    static Ball trickMarker;
    /**
     * Set on entering power, on entering aim while isLagDone is set, and in the power-limited
     * state; cleared when a shot starts playing and when power is left.
     */
    static boolean inputLocked;
    static boolean isAimEnabled;
    static boolean isCueBallPotted;
    static boolean isPlacementPhase;
    static boolean guideVisible;
    static boolean skipDone;
    static int targetBall;
    static int targetPocket;
    /**
     * Compared with DEFAULT_AIM_OFFSETS for the current side to decide whether the 0x100 aim
     * window may open or stay open.
     */
    static int aimOffset;
    static boolean showBreakHint;
    static boolean cueBallPlaced;
    static boolean isBreakDone;
    static boolean isCrowdMuted;
    static boolean controlsInverted;
    static boolean isLagDone;
    static boolean isScratch;
    static boolean hadFoul;
    static boolean shotStarted;
    static boolean isFoulDone;
    static boolean cueBallSwapped;
    static boolean isAimAdjusted;
    /**
     * In state 600, cueStartPos keeps the cue ball's position before the move and cueEndPos the
     * spot being tried; the ball is drawn at the start position while its logical position
     * changes.
     */
    static int[] cueStartPos = new int[2];
    static int[] cueEndPos = new int[2];
    static int currentShotIndex;
    static int[] cameraOffset = new int[2];
    static int[] aimPos = new int[2];
    static int m_fadeControlFlag;
    static int ballIndex;
    static boolean isDialogActive;
    static int[] lastPlayerShot = new int[2];
    static long gameStartTime;
    /**
     * Number of shots skipped since match setup; the third skip, with isAlwaysSkip off, asks whether
     * every shot should be skipped.
     */
    static int m_skipTimerValue;
    static boolean isPendingPowerUp;
    /**
     * Zeroed at match setup; the game-over state waits until it is no longer positive before
     * moving on.
     */
    static long bannerTime;
    static Ball aimBall;
    static Ball cueBall;
    static Ball eightBall;
    static boolean hasSpinLevel;
    static int exitRequested;
    static boolean hasBoard;
    /**
     * Four entries per side, read at index (side << 2).
     */
    static int[] ballMasks = new int[8];
    static int ballsPocketed;
    /**
     * 14 ints per character; entries 9 and 10 of a character's block hold the cue ball's start x
     * and y, so character 2 uses indices 37 and 38.
     */
    static int[] ballStartPositions;
    /**
     * Ball indices fed to changeGameState during planning; a -1 at queueIndex, together with
     * infoPanel.isFinished, ends planning.
     */
    static int[] ballIndexQueue = new int[1];
    static int queueIndex;
    static int messageId;
    static boolean isPlayerTwo;
    static int[] menuIds;
    static boolean messageDone;
    static boolean prizeSelected;
    static boolean isChallengeDemo;
    static int powerLevel;
    static int maleRivalWins;
    /**
     * Incremented and saved on each win by a key-driven side over a side of type 0 without a cue
     * foul; achievement 22 unlocks when it reaches exactly 3.
     */
    static int aiWinStreak;
    static boolean hasCueFoul;
    static boolean noHumanScratch;
    static boolean usedHint;
    static boolean bonusReady;
    static boolean isCueBallNotPocketed;
    static boolean isAlmostPocketed;
    static boolean crowdPlayedThisTurn;
    /**
     * While crowdPlayedThisTurn is set, the first 1640 of currentTime after this moment in rule
     * activity only update the message queue.
     */
    static long timeFaultStarted;

    // Sub-states: 0 = init, 20 = shutdown, 30 = activity.
    private static void updateFrame() {
        // During that span nothing else runs, so the next turn cannot start until it has passed.
        if (gameState2 == 560 && subState == 30 && crowdPlayedThisTurn && currentTime - timeFaultStarted < 1640L) {
            System.out.println("s_crowdPlayedThisTurn s_timeFaultStarted:" + timeFaultStarted
                + " s_updateTimer-s_timeFaultStarted:" + (currentTime - timeFaultStarted));
            updateMessages();
            return;
        }
        // Activity frames run the general update first; a message queue that reports itself busy
        // then takes the rest of the frame, except in the question menu (380), whose update still
        // runs.
        if (subState == 30) {
            updateState();
        }
        if (subState == 30 && gameState2 != 380 && updateMessages()) {
            return;
        }
        inGameActive = true;
        // Labels route control: break handled goes on to the checks after the switch, break
        // powerLimited runs the power-limited block, and break rivalIntro runs the rival intro
        // block; a plain break, used only by 640 and 650, runs the pre-match choice, which itself
        // ends with break rivalIntro.
        handled: {
            // state 505, also reached after the shared rival-intro setup of states 640 and 650
            rivalIntro: {
                // state 690, also reached from state 620 with an unknown sub-state
                powerLimited: {
                    // Entry and exit branches mostly return, so on those frames the pause check at
                    // the end is skipped.
                    switch (gameState2) {
                        case 60:
                            updateQuestionAction();
                            break handled;
                        case 70:
                            updateOptionsMenu();
                            break handled;
                        case 120:
                            updateHelpMenu();
                            break handled;
                        case 130:
                            handleZoneSelect();
                            break handled;
                        case 240:
                            handlePuzzleList();
                            break handled;
                        case 280:
                            updateResults();
                            break handled;
                        case 300:
                            updateMainMenu();
                            break handled;
                        case 310:
                            updateSelectMenu();
                            break handled;
                        case 320:
                            updateRetryMenu();
                            break handled;
                        case 340:
                            updateChallengeUnlockScreen();
                            break handled;
                        case 350:
                            updateUnlockScreen();
                            break handled;
                        case 360:
                            updateVersusWinMenu();
                            break handled;
                        case 380:
                            System.out.println("update question menu");
                            updateQuestionMenu();
                            break handled;
                        case 400:
                            updateGameBuffer();
                            break handled;
                        case 460:
                            updateLevelSelect();
                            break handled;
                        case 500:
                            // Match setup runs once on entry: it clears the turn flags, starts the
                            // mode, gives the first turn to side 0 with its default aim, and loads
                            // frame set 53 with both characters before moving to 640.
                            if (subState == 0) {
                                m_fadeControlFlag = 0;
                                m_skipTimerValue = 0;
                                talkBubbleShown = false;
                                isPlacementPhase = false;
                                isPendingPowerUp = false;
                                resetState();
                                startGameMode(true);
                                currentPlayer = 0;
                                aimAngle = GameListener.PANEL_TARGETS[currentPlayer];
                                aimOffset = GameListener.HUD_TARGETS[currentPlayer];
                                setCurrentFrameSet(53);
                                clearPocketTables();
                                // Portrait frames are 13 plus the character index, so character 2
                                // gives frame 15; in versus mode the right-hand character is first
                                // mapped through getLevelIndex.
                                int leftFrame = 13 + playerCharacters[0];
                                int rightFrame;
                                if (gameMode != 3) {
                                    rightFrame = 13 + playerCharacters[1];
                                } else {
                                    rightFrame = 13 + getLevelIndex(playerCharacters[1]);
                                }
                                currentFrames[3][3] = (short) leftFrame;
                                currentFrames[4][3] = (short) rightFrame;
                                setFrameDuration(8, characterIndex);
                                resetBallScores();
                                targetPocket = -1;
                                bannerTime = 0L;
                                matchWinner = -1;
                                inputLocked = false;
                                isAimEnabled = false;
                                isCueBallPotted = false;
                                isPowerCharging = false;
                                breakPhase = 2;
                                enterState(640);
                                return;
                            }
                            break handled;
                        case 505:
                            break rivalIntro;
                        case 506:
                            // Post-match dialog: the text id comes from the rival's block of
                            // three, 455 when matchWinner is 1 and 456 otherwise, so rival
                            // character 2 gives 461 or 462.
                            if (subState == 0) {
                                currentPlayer = 1;
                                talkBubbleShown = true;
                                softkeyLabelId = 21;
                                System.out.println("CCCCCCCC");
                                if (matchWinner == 1) {
                                    if (gameMode != 3) {
                                        dialogTextId = 455 + playerCharacters[1] * 3;
                                    } else {
                                        dialogTextId = 455 + getLevelIndex(playerCharacters[1]) * 3;
                                    }
                                } else if (gameMode != 3) {
                                    dialogTextId = 456 + playerCharacters[1] * 3;
                                } else {
                                    dialogTextId = 456 + getLevelIndex(playerCharacters[1]) * 3;
                                }
                                // Versus mode records the outcome: a loss adds one win for the
                                // rival's gender unless the rival id is 10, and the profile is
                                // saved; a win against the last female or the last male rival
                                // unlocks achievement 15 or 14.
                                if (gameMode == 3) {
                                    updateVersusResults();
                                    boolean gameWon = (resultFlags & 8) != 0;
                                    boolean gameLost = (resultFlags & 0x10) != 0;
                                    boolean lastFemaleRival = isLastFemaleRival();
                                    boolean lastMaleRival = isLastMaleRival();
                                    if (gameLost) {
                                        if (achievementCount != 10) {
                                            System.out.println("k_gameMode_versus failed s_pub_RivalCharacterId:"
                                                + achievementCount + " realId:" + getLevelIndex(achievementCount));
                                            System.out.println("gender :" + genderTable[getLevelIndex(achievementCount)]);
                                            if (genderTable[getLevelIndex(achievementCount)]) {
                                                femaleRivalWins++;
                                            } else {
                                                maleRivalWins++;
                                            }
                                        }
                                        rmsSaveProfile();
                                    } else if (gameWon && lastFemaleRival) {
                                        unlockAchievement(15);
                                    } else if (gameWon && lastMaleRival) {
                                        unlockAchievement(14);
                                    }
                                    // A win with rival id 8, before any rival has a recorded win,
                                    // also unlocks achievement 13.
                                    if (gameWon && achievementCount == 8 && femaleRivalWins == 0 && maleRivalWins == 0) {
                                        unlockAchievement(13);
                                    }
                                }
                                return;
                            }
                            if (subState == 20) {
                                talkBubbleShown = false;
                                softkeyLabelId = -1;
                                System.out.println("7777");
                                return;
                            }
                            // Activity waits for a confirm key (0x4020) or the active soft key,
                            // whose bit depends on Config.softKeysSwapped.
                            if ((keysPressed & 0x4020) == 0
                                && (keysPressed & (Config.softKeysSwapped ? 65536 : 32768)) == 0) {
                                break handled;
                            }
                            // Match type 2: a first-player win leaves through state 20 with delay
                            // 200; otherwise consecutiveFouls grows and is saved before choosing between
                            // 320 and leaving.
                            if (gameMode == 2) {
                                if (matchWinner == 0) {
                                    currentMapId = 200;
                                    setGameState(20);
                                    break handled;
                                }
                                consecutiveFouls++;
                                rmsSaveProfile();
                                if (consecutiveFouls < 3) {
                                    enterState(320);
                                    break handled;
                                }
                                currentMapId = 110;
                                setGameState(20);
                                break handled;
                            }
                            // In versus mode the first press shows one result frame, 78 when
                            // matchWinner is 1 and 79 otherwise, with an animation picked from
                            // betChoiceState; the next press finds one visible, hides both and
                            // opens 280.
                            if (gameMode == 3) {
                                if (isFrameVisible(78) == 0 && isFrameVisible(79) == 0) {
                                    playSoundAsync(7, 1, 100, 100);
                                    System.out.println("66666666");
                                    if (matchWinner == 1) {
                                        setFrameVisible(78, true);
                                        setFrameAnimId(78, 3 + (betChoiceState > 3 ? 3 : betChoiceState));
                                        break handled;
                                    }
                                    setFrameVisible(79, true);
                                    setFrameAnimId(79, betChoiceState > 3 ? 3 : betChoiceState);
                                    break handled;
                                }
                                setFrameVisible(78, false);
                                setFrameVisible(79, false);
                                enterState(280);
                                break handled;
                            }
                            enterState(280);
                            break handled;
                        case 510:
                            // Placement entry resets the aim ball to state 0 and shows it, then
                            // puts the cue ball at its start (point0), stops it, clears its
                            // target, spin and pocketed flag, and sets it to state and animation 5
                            // with draw mode 3 as the selected ball.
                            if (subState == 0) {
                                inputLocked = false;
                                isAimEnabled = false;
                                isCueBallPotted = true;
                                cueBallPlaced = false;
                                aimBall.state = 0;
                                aimBall.anim.setSequence(0);
                                aimBall.moving = false;
                                aimBall.hidden = false;
                                cueBall.setPosition(cueBall.start[0], cueBall.start[1]);
                                cueBall.moving = false;
                                cueBall.target = null;
                                cueBall.pocketed = false;
                                cueBall.hidden = false;
                                cueBall.spinX = 0;
                                cueBall.spinY = 0;
                                cueBall.state = 5;
                                cueBall.anim.setSequence(5);
                                cueBall.phase = 3;
                                placedBall = cueBall;
                                cueMoveSpeed = 16384;
                                // The placement hint is offered only to a key-driven side, only
                                // while bit 1 is clear and talkBubbleShown is false.
                                if ((shownHintsMask & 1) == 0 && dialogArgs[currentPlayer] == -1 && !talkBubbleShown) {
                                    hasPendingDialog = true;
                                    activeSpriteId = 729;
                                    dialogOkId = 86;
                                    dialogCancelId = 87;
                                    shownHintsMask |= 1;
                                }
                                if (!isBreakDone) {
                                    showBreakHint = true;
                                }
                                return;
                            }
                            // Leaving placement sets controlsInverted, which state 600 uses to
                            // choose between placement and planning.
                            if (subState == 20) {
                                isCueBallPotted = false;
                                isPositioningCueBall = false;
                                followCue = false;
                                controlsInverted = true;
                                activeSpriteId = -1;
                                dialogOkId = -1;
                                dialogCancelId = -1;
                                return;
                            }
                            if (paused) {
                                pushGameState(300);
                                paused = false;
                            }
                            cueBallPlaced = true;
                            // Once the aim ball reaches state 1, its animation is switched to
                            // match.
                            if (aimBall.state == 1 && aimBall.anim.sequence != 1) {
                                aimBall.anim.setSequence(1);
                            }
                            // A confirm press that finds a hint pending only dismisses it; other
                            // input resumes on the next frame.
                            if ((keysPressed & 0x4020) != 0 && hasPendingDialog) {
                                hasPendingDialog = false;
                                break handled;
                            }
                            if (hasPendingDialog) {
                                break handled;
                            }
                            if (dialogArgs[currentPlayer] == -1) {
                                if (updateCueBallPosition()) {
                                    cueMoveSpeed += 8192;
                                } else {
                                    cueMoveSpeed = 16384;
                                }
                            }
                            // The cap applies to every side, so cueMoveSpeed never exceeds 49152
                            // here.
                            cueMoveSpeed = cueMoveSpeed < 49152 ? cueMoveSpeed : 49152;
                            if (dialogArgs[currentPlayer] == -1) {
                                // A key-driven side leaves only on confirm, after cueBallPlaced is
                                // set and Ball.isOverlapping reports no overlap; other sides go to
                                // planning (610) as soon as cueBallPlaced is set.
                                if ((keysPressed & 0x4020) != 0 && cueBallPlaced && !Ball.isOverlapping(cueBall)) {
                                    enterState(520);
                                }
                                break handled;
                            }
                            if (cueBallPlaced) {
                                enterState(610);
                            }
                            break handled;
                        case 520:
                            // Aiming entry locks input while isLagDone is set; the guide is
                            // shown only once isBreakDone is set.
                            if (subState == 0) {
                                if (!isLagDone) {
                                    inputLocked = false;
                                } else {
                                    inputLocked = true;
                                }
                                isAimEnabled = true;
                                if (isBreakDone) {
                                    guideVisible = true;
                                }
                                jumpShot = false;
                                if ((shownHintsMask & 2) == 0 && isLagDone && !talkBubbleShown) {
                                    hasPendingDialog = true;
                                    activeSpriteId = 732;
                                    dialogOkId = 86;
                                    dialogCancelId = 87;
                                    shownHintsMask |= 2;
                                }
                                // Guides and aim are reset on every entry. After the break a new
                                // target is chosen with cycleCueTarget(1, true), except when
                                // returning from a cancelled power charge, which keeps the target
                                // and clears isPendingPowerUp.
                                resetTurnState();
                                sortPocketCandidates();
                                if (isBreakDone) {
                                    if (isPendingPowerUp) {
                                        isPendingPowerUp = false;
                                    } else {
                                        cycleCueTarget(1, true);
                                    }
                                }
                                isAimAdjusted = true;
                                // After the break, past the lag, no board and the side not
                                // yet shown its message, the group choice opens in rule set 0 with
                                // match type 1, and in rule set 1 for a key-driven side.
                                if (isBreakDone && isLagDone && !hasBoard && !hasPlayerSeenMessage[currentPlayer]) {
                                    if (ruleSet == 0 && gameMode == 1) {
                                        showBallMessage();
                                        return;
                                    }
                                    if (ruleSet == 1 && dialogArgs[currentPlayer] == -1) {
                                        showBallMessage();
                                    }
                                }
                                return;
                            }
                            if (subState == 20) {
                                guideVisible = false;
                                return;
                            }
                            if (subState == 30) {
                                if ((keysPressed & 0x4020) != 0 && hasPendingDialog) {
                                    hasPendingDialog = false;
                                } else if (!hasPendingDialog) {
                                    if (gameMode == GM_MODE_CHALLENGE && isChallengeDemo) {
                                        updateChallengeAim();
                                    } else {
                                        if (!hasMasseLevel) {
                                            softkeyLabelId = 35;
                                        }
                                        // Only the first matching key in this order acts: 0x2040
                                        // turns by minus cueSpeed, 0x1010 by plus, 0x80 and 0x200
                                        // step the target backwards and forwards, and 2 and 8 turn
                                        // at half speed.
                                        if (isLagDone) {
                                            int rotation = 0;
                                            if ((keyState & 0x2040) != 0 || (keyState2 & 0x2040) != 0) {
                                                rotation = -cueSpeed;
                                            } else if ((keyState & 0x1010) != 0 || (keyState2 & 0x1010) != 0) {
                                                rotation = cueSpeed;
                                            } else if ((keyState & 0x80) != 0 || (keyState2 & 0x80) != 0) {
                                                cycleCueTarget(-1, false);
                                            } else if ((keyState & 0x200) != 0 || (keyState2 & 0x200) != 0) {
                                                cycleCueTarget(1, false);
                                            } else if ((keyState & 2) != 0 || (keyState2 & 2) != 0) {
                                                rotation = cueSpeed / 2;
                                            } else if ((keyState & 8) != 0 || (keyState2 & 8) != 0) {
                                                rotation = -cueSpeed / 2;
                                            }
                                            // A turn increases cueSpeed by 2 up to 60; with no
                                            // turn key the speed falls back to 30, or to 2 when
                                            // debugMode is set.
                                            if (rotation != 0) {
                                                cueSpeed += 2;
                                                cueSpeed = cueSpeed < 60 ? cueSpeed : 60;
                                                rotateCue(rotation);
                                            } else if (debugMode) {
                                                if (keyHoldTime <= 300L) {
                                                    cueSpeed = 2;
                                                } else {
                                                    cueSpeed = 2;
                                                }
                                            } else {
                                                cueSpeed = 30;
                                            }
                                            if (gameMode == GM_MODE_TUTORIAL) {
                                                checkTutorialTargetHit();
                                            }
                                        }
                                        // Releasing 0x100 with the aim offset at its default opens
                                        // a window of 1000 during which the pause check is
                                        // suppressed.
                                        if ((keysPressed & 0x100) != 0
                                            && aimOffset == GameListener.HUD_TARGETS[currentPlayer]) {
                                            isAimWindow = true;
                                            aimWindowEnd = currentTime + 1000L;
                                        }
                                        if ((keysPressed & 0x4020) != 0) {
                                            enterState(530);
                                        }
                                    }
                                }
                            }
                            break handled;
                        case 530:
                            // Power entry starts the meter at 0 moving upwards and puts powerBall
                            // in state 5.
                            if (subState == 0) {
                                inputLocked = true;
                                isAimEnabled = true;
                                isPowerCharging = true;
                                if (!isChallengeDemo) {
                                    softkeyLabelId = 30;
                                }
                                shotPower = 0;
                                frameDelay = 40;
                                fadeTarget = 1;
                                powerBall.state = 5;
                                return;
                            }
                            if (subState == 20) {
                                inputLocked = false;
                                isPowerCharging = false;
                                softkeyLabelId = -1;
                                return;
                            }
                            if (subState == 30) {
                                if (gameMode == GM_MODE_CHALLENGE && isChallengeDemo) {
                                    updatePowerMeter();
                                } else {
                                    // power swings between 0 and 16384, speeding up as it grows
                                    shotPower += fadeTarget
                                        * (10000 * GameListener.POWER_FACTORS[powerLevel] / 100 * frameDelta >> 11);
                                    // Each frame adds a base step and then 6% of the new value in
                                    // the current direction. With a factor of 100 and frameDelta
                                    // of 30 the base step is 10000*100/100*30 >> 11 = 146, so the
                                    // first frame gives 146 plus 146*6/100 = 8, that is 154.
                                    shotPower += fadeTarget * shotPower * 6 / 100;
                                    // At either end the value is clamped and the direction
                                    // flipped, so the meter bounces instead of wrapping: 16500
                                    // becomes 16384 with fadeTarget -1.
                                    if (shotPower > 16384) {
                                        shotPower = 16384;
                                        fadeTarget = -1;
                                    }
                                    if (shotPower < 0) {
                                        shotPower = 0;
                                        fadeTarget = 1;
                                    }
                                    // Confirm fires the shot at the current shotPower; the soft key
                                    // cancels back to aiming with isPendingPowerUp set, so aiming
                                    // keeps the chosen target.
                                    if ((keyState & 0x4020) != 0) {
                                        System.out.println("Shot parameters -> Cue:" + cameraOffset[0] + ":"
                                            + cameraOffset[1] + " masse:" + (cuePlaced ? "true" : "false")
                                            + " aimX:" + aimPos[0] + " aimY:" + aimPos[1] + " power:" + shotPower);
                                        enterState(540);
                                    } else if ((keyState & (Config.softKeysSwapped ? 65536 : 32768)) != 0) {
                                        isPendingPowerUp = true;
                                        enterState(520);
                                    }
                                }
                            }
                            break handled;
                        case 540:
                            if (subState == 0) {
                                isAimEnabled = true;
                                powerBall.state = 4;
                                return;
                            }
                            if (subState == 20) {
                                isPowerCharging = false;
                                powerBall.state = 0;
                                return;
                            }
                            // The strike waits for cueForce to fall to 90112 or below. Zero power
                            // plays only sound 6; any other power plays sound 5, or sound 0 while
                            // isBreakDone is false, and vibrates for 200.
                            if (subState == 30 && (cueForce -= 8192) <= 90112) {
                                if (shotPower <= 0) {
                                    playSoundAsync(6, 1, 100, 100);
                                } else {
                                    int shotSound;
                                    if (isBreakDone) {
                                        shotSound = 5;
                                    } else {
                                        shotSound = 0;
                                    }
                                    playSoundAsync(shotSound, 1, 100, 100);
                                    vibrate(200);
                                }
                                enterState(550);
                            }
                            break handled;
                        case 550:
                            // Per-shot flags are cleared before the shot; after the break
                            // ballsPocketed and resultFlags also restart at 0 on every shot.
                            if (subState == 0) {
                                System.out.println("play shot init");
                                isScratch = false;
                                isCueBallNotPocketed = false;
                                crowdPlayedThisTurn = false;
                                inputLocked = false;
                                isAimEnabled = false;
                                if (!isChallengeDemo) {
                                    softkeyLabelId = 18;
                                }
                                if (isBreakDone) {
                                    ballsPocketed = 0;
                                    resultFlags = 0;
                                }
                                // The contact record starts empty: the CPU's planner leaves its last
                                // imagined shot in it, which the rules would replay before this one.
                                ballHistoryCount = 0;
                                // The cue ball is shot before Ball.beginShot, and shotStarted is
                                // cleared between the two calls.
                                prepareShot(cueBall, false);
                                shotStarted = false;
                                Ball.beginShot();
                                return;
                            }
                            if (subState == 20) {
                                softkeyLabelId = -1;
                                System.out.println("33333333");
                                System.out.println("666 s_gameSubState == k_subStateShutdown 666 s_playerType["
                                    + currentPlayer + "]:" + dialogArgs[currentPlayer]);
                                System.out.println("666 (s_rulesResultFlag & DEF.RULES_FOUL):" + (resultFlags & FOUL_MASK));
                                System.out.println("666 (s_rulesResultFlag & DEF.RULES_FAULT):" + (resultFlags & 0x40000));
                                System.out.println("666 s_isScratch:" + isScratch);
                                // Crowd feedback is given only to a key-driven side. With no foul,
                                // fault or scratch and isCueBallNotPocketed set, the first such
                                // shot only sets isAlmostPocketed; a later one, outside match
                                // types 4 and 5, plays the crowd once, shows banner 739 and clears
                                // the flag.
                                if (dialogArgs[currentPlayer] == -1) {
                                    if ((resultFlags & FOUL_MASK) == 0 && (resultFlags & 0x40000) == 0 && !isScratch) {
                                        if (isCueBallNotPocketed) {
                                            if (isAlmostPocketed && gameMode != GM_MODE_CHALLENGE && gameMode != GM_MODE_TUTORIAL) {
                                                if (!isCrowdMuted && !crowdPlayedThisTurn) {
                                                    System.out.println("CROWD for ALMOST");
                                                    playSoundAsync(8, 1, CROWD_SOUND_VOLUME, 100); crowdPlayedThisTurn = true; timeFaultStarted = currentTime;
                                                    vibrate(VIBRATION_CROWD_TIME);
                                                }
                                                showBanner(1, getTextBytes(739), null);
                                                isAlmostPocketed = false;
                                                return;
                                            }
                                            isAlmostPocketed = true;
                                        }
                                    } else if (!isCrowdMuted && !crowdPlayedThisTurn) {
                                        System.out.println("CROWD for FAULT");
                                        playSoundAsync(8, 1, CROWD_SOUND_VOLUME, 100); crowdPlayedThisTurn = true; timeFaultStarted = currentTime;
                                        vibrate(VIBRATION_CROWD_TIME);
                                        return;
                                    }
                                }
                                return;
                            }
                            if (subState == 30) {
                                // The soft key, or isAlwaysSkip on a type-0 side's turn, skips the
                                // shot outside trick mode. Each skip is counted; the third, with
                                // isAlwaysSkip off, asks question 690/691 with id 11 and returns to
                                // 560 afterwards.
                                if (!isChallengeDemo && ((keyState & (Config.softKeysSwapped ? 65536 : 32768)) != 0
                                    || isAlwaysSkip && dialogArgs[currentPlayer] == 0)) {
                                    runUntilSettled();
                                    buildPathTree();
                                    m_skipTimerValue++;
                                    System.out.println("Num times skipped in this round:" + m_skipTimerValue);
                                    if (m_skipTimerValue == 3 && !isAlwaysSkip) {
                                        System.out.println("Ask for always skip");
                                        startQuestion(690, 691, 11, 560);
                                    } else {
                                        enterState(560);
                                    }
                                } else {
                                    boolean shotFinished;
                                    // Without a skip, the shot ends only when runPhysicsStep
                                    // reports it, and buildPathTree always runs before rule handling.
                                    if (shotFinished = runPhysicsStep()) {
                                        buildPathTree();
                                        enterState(560);
                                    }
                                }
                            }
                            break handled;
                        case 560:
                            // Rule entry applies the rules unless a foul was already handled, then
                            // stops the cue ball, clears its spin and puts it back in state and
                            // animation 5 with draw mode 3.
                            if (subState == 0) {
                                System.out.println("init");
                                if ((resultFlags & 0x44000) != 0 && dialogArgs[currentPlayer] == -1) hadFoul = true;
                                if (!isFoulDone) {
                                    applyRules();
                                }
                                if (gameMode == GM_MODE_TUTORIAL) {
                                    clearTransitionFlag();
                                }
                                cueBall.speed = 0;
                                cueBall.spinX = 0;
                                cueBall.spinY = 0;
                                cueBall.state = 5;
                                cueBall.anim.setSequence(5);
                                cueBall.phase = 3;
                                if (respotPending) {
                                    respotBalls();
                                }
                                if (ruleSet == 2) {
                                    System.out.println("pocketed right ball FOUL?:"
                                        + ((resultFlags & FOUL_MASK) != 0 ? "true" : "false"));
                                    System.out.println("pocketed right ball FAULT?:"
                                        + ((resultFlags & 0x40000) != 0 ? "true" : "false"));
                                    System.out.println("s_isCueBallPocketedCurrentShot :" + (bonusReady ? "true" : "false"));
                                    System.out.println("pocketed right ball RULES_CHANGEPLAYER?:"
                                        + ((resultFlags & 2) != 0 ? "true" : "false"));
                                    // In rule set 2, a foul or fault marks every in-use entry
                                    // equal to 9 for the current shot index as -1; when any were
                                    // marked, each marked slot is taken out of the list and its
                                    // icons, the later entries moving down one place.
                                    if ((resultFlags & FOUL_MASK) != 0 || (resultFlags & 0x40000) != 0) {
                                        boolean removedNine = false;
                                        for (int slot = 0; slot < ballCountPerPlayer[currentShotIndex]; slot++) {
                                            if (ballTouchCounts[currentShotIndex][slot] == 9) {
                                                ballTouchCounts[currentShotIndex][slot] = -1;
                                                removedNine = true;
                                            }
                                        }
                                        if (removedNine) {
                                            for (int slot = 0; slot < ballCountPerPlayer[currentShotIndex]; slot++) {
                                                if (ballTouchCounts[currentShotIndex][slot] == -1) {
                                                    for (int next = slot + 1;
                                                         next < ballCountPerPlayer[currentShotIndex]; next++) {
                                                        ballTouchCounts[currentShotIndex][next - 1] =
                                                            ballTouchCounts[currentShotIndex][next];
                                                        ballTouchSprites[currentShotIndex][next - 1] =
                                                            ballTouchSprites[currentShotIndex][next];
                                                        ballTouchSprites[currentShotIndex][next - 1]
                                                            .setSequence(18 + next - 1);
                                                    }
                                                    ballCountPerPlayer[currentShotIndex]--;
                                                    slot--;
                                                }
                                            }
                                        }
                                    }
                                }
                                return;
                            }
                            if (subState == 30) {
                                // Table variant 3 sets up the table itself instead of the usual
                                // rule flow: the first time in the lag the ballArray are
                                // swapped once, later turns restart the mode, passing true while
                                // the lag is on and false otherwise.
                                if (exitRequested == 3) {
                                    if (!isLagDone && !cueBallSwapped) {
                                        cueBallSwapped = true;
                                        int savedX = eightBall.x;
                                        int savedY = eightBall.y;
                                        // The eight ball is placed 360448 further along x from the
                                        // cue ball's spot and the cue ball takes the eight ball's
                                        // old place; cueBallSwapped makes this happen only once.
                                        eightBall.x = cueBall.x + 360448;
                                        eightBall.y = cueBall.y;
                                        eightBall.moving = false;
                                        eightBall.pocketed = false;
                                        eightBall.refresh();
                                        cueBall.x = savedX;
                                        cueBall.y = savedY;
                                        chooseNextState();
                                    } else if (!isLagDone) {
                                        startGameMode(true);
                                        chooseNextState();
                                    } else {
                                        startGameMode(false);
                                        chooseNextState();
                                    }
                                } else if (gameMode == GM_MODE_TUTORIAL) {
                                    finishTutorial();
                                } else if (gameMode == GM_MODE_CHALLENGE) {
                                    handleChallengeInput();
                                } else if ((resultFlags & 8) == 0 && (resultFlags & 0x10) == 0) {
                                    // After the break on a board in rule set 1, a key-driven side
                                    // picks its group in 720, while another side gets a random
                                    // pick: 0 chooses group 0, any other value group 1.
                                    if (isBreakDone && hasBoard && gameMode != GM_MODE_CHALLENGE && gameMode != GM_MODE_TUTORIAL && ruleSet == 1) {
                                        if (dialogArgs[currentPlayer] == -1) {
                                            enterState(720);
                                            return;
                                        }
                                        int chosenGroup = FixedMath.randomRange(0, 2);
                                        System.out.println("8 ball UK Computer chosen s_currentPlayer:" + currentPlayer
                                            + " (0: yellow 1: red)" + chosenGroup);
                                        if (chosenGroup == 0) {
                                            chooseBall(0, 1);
                                        } else {
                                            chooseBall(1, 0);
                                        }
                                    }
                                    // A key-driven side is asked about a break foul (question id
                                    // 9) and about a cue ball respawn (id 10); other sides clear
                                    // the break-foul flags without a prompt.
                                    if (isBreakFoul && dialogArgs[currentPlayer] == -1) {
                                        enterQuestionMenu(686, 687, 9, gameState2, true);
                                        return;
                                    }
                                    if (isBreakFoul && dialogArgs[currentPlayer] != -1) {
                                        isBreakFoul = false;
                                        hintsEnabled = false;
                                    }
                                    if (isCueBallRespawn && dialogArgs[currentPlayer] == -1 && !isFoulDone) {
                                        enterQuestionMenu(686, 688, 10, gameState2, true);
                                        return;
                                    }
                                    // Once a foul is handled for a side not driven by keys, its
                                    // flags are cleared and the turn passes before the next state
                                    // is chosen.
                                    if (isFoulDone && dialogArgs[currentPlayer] != -1) {
                                        isCueBallRespawn = false;
                                        isFoulDone = false;
                                        switchPlayer();
                                    }
                                    chooseNextState();
                                } else {
                                    enterState(580);
                                }
                            }
                            break handled;
                        case 580:
                            if (subState == 0) {
                                System.out.println("k_stateGameOver k_subStateInit");
                                boolean firstPlayerWon = matchWinner == 0;
                                byte[] message;
                                int music;
                                if (gameMode == 1) {
                                    drawMessage(715);
                                    message = replaceToken(403 + playerCharacters[firstPlayerWon ? 0 : 1]);
                                    music = 13;
                                } else {
                                    message = getTextBytes(firstPlayerWon ? 713 : 714);
                                    music = firstPlayerWon ? 13 : 14;
                                }
                                playIfChanged(music);
                                showBanner(1, message, null);
                                // Achievements are checked only when the winner is key-driven: 1
                                // when its previous character differs from its first history entry
                                // outside rule set 2, 12 for a match shorter than 120000, 24 with
                                // no foul, 19 against a type-0 side without a cue foul, 27 when
                                // noHumanScratch is set and 26 without hints.
                                if (dialogArgs[matchWinner] == -1) {
                                    if (lastPlayerShot[matchWinner] != -1
                                        && lastPlayerShot[matchWinner] != ballMasks[(matchWinner << 2) + 0]
                                        && ruleSet != 2) {
                                        unlockAchievement(1);
                                    }
                                    if ((int) (currentTime - gameStartTime) < 120000) {
                                        unlockAchievement(12);
                                    }
                                    if (!hadFoul) {
                                        unlockAchievement(24);
                                    }
                                    if (dialogArgs[(matchWinner + 1) % 2] == 0 && !hasCueFoul) {
                                        unlockAchievement(19);
                                        aiWinStreak++;
                                        rmsSaveGeneralData();
                                        if (aiWinStreak == 3) {
                                            unlockAchievement(22);
                                        }
                                    }
                                    if (noHumanScratch) {
                                        unlockAchievement(27);
                                    }
                                    if (!usedHint) {
                                        unlockAchievement(26);
                                    }
                                }
                                return;
                            }
                            // Activity waits for bannerTime to run down, then match type 1
                            // returns to 320 and the rest go to the post-match dialog.
                            if (subState == 30 && bannerTime <= 0L) {
                                if (gameMode == 1) {
                                    resumeMatch = false;
                                    enterState(320);
                                } else {
                                    enterState(506);
                                }
                            }
                            break handled;
                        case 590:
                            // Sets the cue ball's point0 to a fixed spot on entry; the next
                            // activity frame goes straight to placement.
                            if (subState == 0) {
                                System.out.println("S_CUEBALL INIT s_cueBall.x:" + cueBall.x + " s_cueBall.y:" + cueBall.y);
                                cueBall.start[0] = 2375680;
                                cueBall.start[1] = -7045120;
                                System.out.println("s_cueBall.x:" + cueBall.x + " s_cueBall.y:" + cueBall.y);
                                return;
                            }
                            if (subState == 20) {
                                return;
                            }
                            enterState(510);
                            break handled;
                        case 600:
                            System.out.println("k_stateGameAIScratch s_gameSubState " + subState);
                            System.out.println("k_subStateInit 0");
                            System.out.println("k_subStateShutdown 20");
                            System.out.println("k_subStateActivity 30");
                            // Entry saves the cue ball's current spot as the start, moves it to a
                            // fixed spot after the break or to the rival's start spot before it,
                            // then starts the planner for the current side.
                            if (subState == 0) {
                                System.out.println("k_stateGameAIScratch s_isBreakDone:" + isBreakDone
                                    + " s_hasBallBeenPlaced:" + controlsInverted
                                    + " s_isCueBallInHand:" + followCue
                                    + " s_isPositioningWhiteBall:" + isPositioningCueBall);
                                cueBall.phase = 3;
                                System.out.println("1 first s_cueBall.x:" + cueBall.x);
                                FixedMath.setVectorXY(cueStartPos, cueBall.x, cueBall.y);
                                if (isBreakDone) {
                                    System.out.println("s_isBreakDone");
                                    cueBall.x = 2375680;
                                    cueBall.y = -7045120;
                                } else {
                                    System.out.println("!s_isBreakDone");
                                    cueBall.x = ballStartPositions[playerCharacters[1] * 14 + 9];
                                    cueBall.y = ballStartPositions[playerCharacters[1] * 14 + 10];
                                }
                                resetTurnState();
                                queueIndex = 0;
                                ballIndexQueue[0] = 0;
                                changeGameState(0, 0, false);
                                FixedMath.setVectorXY(cueEndPos, cueBall.x, cueBall.y);
                                isPlacementPhase = true;
                                infoPanel.reset();
                                infoPanel.setSequence(currentPlayer);
                                // The ball is drawn at the saved start position while its logical
                                // position is the spot being tried.
                                cueBall.setDrawPosition(cueStartPos[0], cueStartPos[1]);
                                return;
                            }
                            if (subState == 20) {
                                isPlacementPhase = false;
                                cueBall.setDrawPosition(cueStartPos[0], cueStartPos[1]);
                                return;
                            }
                            if (subState == 30) {
                                System.out.println("11111111");
                                // Each activity frame draws the ball at the tried spot for the
                                // planning step, then puts the drawn position back at the start.
                                cueBall.setDrawPosition(cueEndPos[0], cueEndPos[1]);
                                System.out.println("AAAAAAA");
                                changeGameState(ballIndexQueue[queueIndex], 1, true);
                                System.out.println("22222222");
                                // When planning ends and the ball does not overlap another, its
                                // spot becomes point0 and placement follows if it has not yet been
                                // placed; otherwise the aim ball is reset and the planner takes
                                // the shot in 610.
                                if (ballIndexQueue[queueIndex] == -1 && infoPanel.isLastFrame()) {
                                    if (!Ball.isOverlapping(cueBall)) {
                                        System.out.println("333333333");
                                        if (!controlsInverted) {
                                            FixedMath.setVectorXY(cueBall.start, cueBall.x, cueBall.y);
                                            cueBall.setDrawPosition(cueStartPos[0], cueStartPos[1]);
                                            enterState(510);
                                            System.out.println("2 s_cueBall.x:" + cueBall.x
                                                + " s_cueBall.m_point0:" + cueBall.start[0]);
                                            return;
                                        }
                                        aimBall.state = 0;
                                        cueBall.setDrawPosition(cueStartPos[0], cueStartPos[1]);
                                        enterState(610);
                                        System.out.println("3 s_cueBall.x:" + cueBall.x);
                                        return;
                                    }
                                    System.out.println("444444444");
                                    // While it overlaps, the ball moves 49152 in x each frame;
                                    // once x leaves 155648..4644864 or -y leaves 1384448..9117696
                                    // (a ball radius applied), it returns to the rival's start
                                    // spot.
                                    cueBall.move(49152, 0);
                                    if (cueBall.x + Ball.RADIUS < 245760
                                        || cueBall.x - Ball.RADIUS > 4554752
                                        || -cueBall.y + Ball.RADIUS < 1474560
                                        || -cueBall.y - Ball.RADIUS > 9027584) {
                                        System.out.println(
                                            "WARNING! cue ball out of table while AI repositioning - moved to initial pos");
                                        cueBall.x = ballStartPositions[playerCharacters[1] * 14 + 9];
                                        cueBall.y = ballStartPositions[playerCharacters[1] * 14 + 10];
                                        System.out.println("4 s_cueBall.x:" + cueBall.x);
                                    }
                                }
                                System.out.println("5555555555");
                                FixedMath.setVectorXY(cueEndPos, cueBall.x, cueBall.y);
                                cueBall.setDrawPosition(cueStartPos[0], cueStartPos[1]);
                                System.out.println("5 s_cueBall.x:" + cueBall.x);
                                System.out.println("666666666");
                            }
                            break handled;
                        case 610:
                            // Planner entry clears guides, queues ball 0 and starts the planner
                            // for the current side, with aiming enabled.
                            if (subState == 0) {
                                resetTurnState();
                                queueIndex = 0;
                                ballIndexQueue[0] = 0;
                                changeGameState(0, 0, false);
                                isAimEnabled = true;
                                isPlacementPhase = true;
                                infoPanel.reset();
                                infoPanel.setSequence(currentPlayer);
                                return;
                            }
                            if (subState == 20) {
                                isPlacementPhase = false;
                                return;
                            }
                            // Planning steps only while the camera is still; when the queue ends
                            // it goes to the strike with power charging, or after a handled foul
                            // shows message 689 and goes back to rule handling.
                            if (subState == 30 && !hasPendingChange()) {
                                changeGameState(ballIndexQueue[queueIndex], 1, true);
                                if (ballIndexQueue[queueIndex] == -1 && infoPanel.isLastFrame()) {
                                    if (isFoulDone) {
                                        addTextMessage(2, 689, -1);
                                        enterState(560);
                                        return;
                                    }
                                    isCueBallRespawn = false;
                                    enterState(540);
                                    isPowerCharging = true;
                                    frameDelay = 40;
                                }
                            }
                            break handled;
                        case 620:
                            // Spin entry centres the cue aim with moveCueAim(0, 0) and, in the
                            // challenge, starts the challenge spin.
                            if (subState == 0) {
                                moveCueAim(0, 0);
                                hasSaveData = true;
                                if (gameMode == GM_MODE_TUTORIAL) {
                                    checkEnglishTutorial();
                                }
                                return;
                            }
                            if (subState == 20) {
                                if (!isChallengeDemo) {
                                    softkeyLabelId = 35;
                                }
                                hasSaveData = false;
                                return;
                            }
                            if (subState == 30) {
                                // The challenge with isFoulShown set and trick mode with isChallengeDemo
                                // set take over the spin frame entirely.
                                if (gameMode == GM_MODE_TUTORIAL && isFoulShown) {
                                    updateDialogTimer();
                                    return;
                                }
                                if (gameMode == GM_MODE_CHALLENGE && isChallengeDemo) {
                                    updateBallPlacement();
                                    return;
                                }
                                // Keys are checked in order, and the first held one moves the aim
                                // by 16384: 0x2040 along +x, 0x1010 along -x, 0x404 along -y and
                                // 0x900 along +y.
                                if ((keyState & 0x2040) == 0 && (keyState2 & 0x2040) == 0) {
                                    if ((keyState & 0x1010) == 0 && (keyState2 & 0x1010) == 0) {
                                        if ((keyState & 0x404) == 0 && (keyState2 & 0x404) == 0) {
                                            if ((keyState & 0x900) == 0 && (keyState2 & 0x900) == 0) {
                                                // The other soft key, the one not used to cancel,
                                                // pushes aiming as the return state and opens the
                                                // pause menu.
                                                if ((keysPressed & (Config.softKeysSwapped ? 32768 : 65536)) != 0) {
                                                    hasSaveData = false;
                                                    pushGameState(520);
                                                    goToGame();
                                                    return;
                                                }
                                                // Without a confirm key, the active soft key or bit
                                                // 1, the frame can only toggle masse; any of those
                                                // confirms the aim.
                                                if ((keysPressed & (Config.softKeysSwapped ? 65536 : 32768)) == 0
                                                    && (keysPressed & 0x4020) == 0
                                                    && (keysPressed & 1) == 0) {
                                                    if ((keysPressed & 0x40000) != 0 && !hasSpinLevel) {
                                                        cuePlaced = !cuePlaced;
                                                        if (gameMode == GM_MODE_TUTORIAL) {
                                                            checkMasseTutorial();
                                                        }
                                                        if (!cuePlaced) {
                                                            rotateCue(0);
                                                        }
                                                    }
                                                    return;
                                                }
                                                hasSaveData = false;
                                                popGameState();
                                                return;
                                            }
                                            moveCueAim(0, 16384);
                                            return;
                                        }
                                        moveCueAim(0, -16384);
                                        return;
                                    }
                                    moveCueAim(-16384, 0);
                                    return;
                                }
                                moveCueAim(16384, 0);
                                return;
                            }
                            break powerLimited;
                        case 630:
                            // Message dialog: the text id comes from messageId, the turn goes to
                            // player two when isPlayerTwo is set, and paging starts at page 0.
                            if (subState == 0) {
                                currentPlayer = isPlayerTwo ? 1 : 0;
                                talkBubbleShown = true;
                                softkeyLabelId = 21;
                                System.out.println("BBBBBBBB");
                                dialogTextId = messageId;
                                ballIndex = 0;
                                setCurrentFrameSet(53);
                                // isDialogActive says more pages follow: with 3 pages it is true
                                // on pages 0 and 1 and false on page 2.
                                isDialogActive = ballIndex < layoutItem(76, dialogTextId) - 1;
                                return;
                            }
                            if (subState == 20) {
                                talkBubbleShown = false;
                                softkeyLabelId = -1;
                                return;
                            }
                            if ((keysPressed & 0x4020) == 0
                                && (keysPressed & (Config.softKeysSwapped ? 65536 : 32768)) == 0) {
                                break handled;
                            }
                            // Each press turns one page; on the last page a press hands the turn
                            // to side 0, confirms the aim and sets messageDone.
                            if (isDialogActive) {
                                ballIndex++;
                                isDialogActive = ballIndex < layoutItem(76, dialogTextId) - 1;
                                break handled;
                            }
                            currentPlayer = 0;
                            popGameState();
                            messageDone = true;
                            break handled;
                        case 640:
                            if (subState == 0) {
                                // Entry with tutorialFromMatch set stops here: autoSave opens state 400,
                                // and rule set 2 shows message 703 once, guarded by skipDone.
                                if (tutorialFromMatch && (autoSave || ruleSet == 2 && !skipDone)) {
                                    if (autoSave) {
                                        enterState(400);
                                    }
                                    if (ruleSet == 2 && !skipDone) {
                                        addTextMessage(1, 703, -1);
                                        skipDone = true;
                                    }
                                    return;
                                }
                                break;
                            }
                            // Activity moves on to 650, whose entry then runs the shared pre-match
                            // choice below.
                            if (subState == 30) {
                                enterState(650);
                                return;
                            }
                            break;
                        case 650:
                            break;
                        case 690:
                            break powerLimited;
                        case 700:
                            updateBetScreen();
                            break handled;
                        case 710:
                            updateDirectionChoice();
                            break handled;
                        case 720:
                            updateSideChoice();
                            break handled;
                        case 800:
                            if (subState == 0) {
                                // Challenge intro: entry shows timed message 1 with the first id,
                                // and activity shows the second id for player two until
                                // messageDone is set.
                                addTextMessage(1, menuIds[0], -1);
                                messageDone = false;
                                return;
                            }
                            if (subState == 20) {
                                break handled;
                            }
                            if (!messageDone) {
                                currentPlayer = 1;
                                showMessageScreen(menuIds[1], true);
                                break handled;
                            }
                            chooseNextState();
                            break handled;
                        case 810:
                            if (subState == 0) {
                                // Trick intro: in isChallengeDemo it moves on at once; otherwise it
                                // shows message 127 plus the challenge index, then screen 557 plus
                                // that index until done.
                                if (isChallengeDemo) {
                                    messageDone = false;
                                    chooseNextState();
                                    return;
                                }
                                addTextMessage(2, 127 + selectedChallenge, -1);
                                messageDone = false;
                                return;
                            }
                            if (subState != 20) {
                                if (!messageDone) {
                                    currentPlayer = 1;
                                    showMessageScreen(557 + selectedChallenge, true);
                                } else {
                                    messageDone = false;
                                    chooseNextState();
                                }
                            }
                            break handled;
                        case 820:
                            if (subState == 0) {
                                addTextMessage(1, 66, -1);
                                break handled;
                            }
                            if (subState != 20) {
                                updateGameBuffer();
                            }
                            break handled;
                        default:
                            break handled;
                    }
                    // states 640 and 650: pick the screen shown before the match starts
                    if (subState == 0) {
                        // An autoPlay question takes priority outside the challenge and is asked
                        // only once, since the flag is cleared and saved; otherwise each match
                        // type opens its own intro, match type 1 starts at once and the rest see
                        // the rival intro.
                        if (autoPlay && gameMode != GM_MODE_TUTORIAL) {
                            startQuestion(60, 661, 6, 400);
                            autoPlay = false;
                            rmsSaveProfile();
                        } else if (gameMode == 3) {
                            playIfChanged(12);
                            enterState(700);
                        } else if (gameMode == GM_MODE_TUTORIAL) {
                            isMatchEnd = false;
                            enterState(800);
                        } else if (gameMode == GM_MODE_CHALLENGE) {
                            enterState(810);
                        } else {
                            if (gameMode != 1 && gameMode != 3) {
                                System.out.println("go to rival intro");
                                enterState(505);
                                return;
                            }
                            playIfChanged(12);
                            chooseNextState();
                        }
                    }
                    break rivalIntro;
                }
                // power meter capped by the current power limit
                if (subState == 0) {
                    // Entry mirrors the normal power state and also offers the hint for bit 8
                    // once, with button ids 73 and 74.
                    inputLocked = true;
                    isAimEnabled = true;
                    isPowerCharging = true;
                    if (!isChallengeDemo) {
                        softkeyLabelId = 30;
                    }
                    shotPower = 0;
                    frameDelay = 40;
                    fadeTarget = 1;
                    powerBall.state = 5;
                    if ((shownHintsMask & 8) == 0 && !talkBubbleShown) {
                        hasPendingDialog = true;
                        activeSpriteId = 731;
                        dialogOkId = 73;
                        dialogCancelId = 74;
                        shownHintsMask |= 8;
                    }
                    return;
                }
                if (subState == 20) {
                    inputLocked = false;
                    isPowerCharging = false;
                    softkeyLabelId = -1;
                    System.out.println("55555555");
                    return;
                }
                // This block never raises shotPower; it clamps it to powerLimit and then to 16384,
                // and key 32768 returns to aiming.
                if (subState == 30) {
                    if (shotPower > powerLimit) {
                        shotPower = powerLimit;
                    }
                    if (shotPower > 16384) {
                        shotPower = 16384;
                    }
                    if ((keyState & 0x8000) != 0) {
                        enterState(520);
                    }
                }
                break handled;
            }
            // rival introduction dialog
            if (subState == 0) {
                // Rival intro entry: the text id is 454 plus three per rival character, so
                // character 2 gives 460, and paging starts at page 0.
                currentPlayer = 1;
                talkBubbleShown = true;
                softkeyLabelId = 21;
                System.out.println("EEEEEEEE");
                if (gameMode != 3) {
                    dialogTextId = 454 + playerCharacters[1] * 3;
                } else {
                    dialogTextId = 454 + getLevelIndex(playerCharacters[1]) * 3;
                }
                ballIndex = 0;
                setCurrentFrameSet(53);
                isDialogActive = ballIndex < layoutItem(76, dialogTextId) - 1;
                return;
            }
            if (subState == 20) {
                talkBubbleShown = false;
                softkeyLabelId = -1;
                return;
            }
            // On confirm or the soft key the first turn goes to player 1 while isLagDone is
            // clear and to player 0 otherwise; pages are not stepped through here.
            if ((keysPressed & 0x4020) != 0 || (keysPressed & (Config.softKeysSwapped ? 65536 : 32768)) != 0) {
                if (!isLagDone) {
                    currentPlayer = 1;
                } else {
                    currentPlayer = 0;
                }
                playIfChanged(12);
                chooseNextState();
            }
        }
        // The aim window closes once its time passes, the state leaves aiming or the aim offset
        // changes.
        if (currentTime >= aimWindowEnd || gameState2 != 520
            || aimOffset != GameListener.HUD_TARGETS[currentPlayer]) {
            isAimWindow = false;
        }
        // Only the in-game range 500 to 899 may pause, and the versus, result and group choice
        // screens (700, 710, 720) are left out.
        if (gameState2 >= 500 && gameState2 < 900
            && (keysPressed & (Config.softKeysSwapped ? 32768 : 65536)) != 0
            && !isAimWindow && gameState2 != 700 && gameState2 != 710 && gameState2 != 720) {
            goToGame();
            return;
        }
    }


    /*
     * Runs the screen of a pool game: runGameState advances the current state once per tick through
     * its per-state update method, and paintScreen draws either a menu screen or, through paintFrame,
     * the table with its ballArray, cue, HUD and overlays. Both paths share static fields, and
     * setGameState is where a state change resets focus, input and timing. A queue of up to eight
     * messages, and a centred banner shown when that queue is empty, sit over the table and take key
     * presses before the state logic runs. rotatePoint and offsetRotated turn table coordinates by 90
     * degrees into screen coordinates for the cue and the ball labels.
     */
    /**
     * Implements Runnable and GameListener, but almost everything below is static, so all canvas state
     * is shared by one set of fields.
     */

    /**
     * Cue angle in FixedMath units, set in paintFrame as the aim direction plus 3072; cueSin and
     * cueCos are cached from it on the same pass.
     */
    public static int cueAngle = -1000;
    static boolean popupVisible = false;
    /**
     * The popup is painted while hasPendingDialog is set and activeSpriteId and dialogOkId are both
     * not -1: the names the hints set for popupVisible, popupTextId and popupFrameId.
     */
    static int popupTextId = -1;
    static int popupFrameId = -1;
    static int popupTextFrameId = -1;
    static long splashCheckTime;
    static int layerCount;
    static boolean altMode;
    static int[] challengeItems;
    static int[] bracketRows;
    static boolean updatesFrozen;
    static int currentTier;
    static int[] endingIds;
    static int bestScore;
    static int drawCursor;
    static int[] cellBuffer;
    static int labelIndex;
    static int labelBase;
    static int[][] colorPalette;
    static int[] colorTable;
    static boolean fullRedraw;
    static int tableOffsetX;
    static int hudOffset;
    static boolean vibrate;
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
    static int prevGameSubState;
    static int prevState;
    static Ball ballListHead;
    static int ballDirection;
    static boolean inPortrait;
    static int systemEvent;
    static long loadStartTime;
    static byte currentStyle;
    static int lineGap;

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
            tableOffsetX = FixedMath.approachValue(tableOffsetX, GameListener.PANEL_TARGETS[currentPlayer], 25);
            int previousHudOffset = hudOffset;
            hudOffset = FixedMath.approachValue(hudOffset, GameListener.HUD_TARGETS[currentPlayer], 25);
            // Any HUD movement requests a repaint, because the HUD layers are drawn at hudOffset.
            if(previousHudOffset != hudOffset)
                redrawFrames = 1;
        }
        if(isDialogActive)
            try
            {
                // Frame 6 while any key in the mask is held, frame 2 otherwise; paintFrame draws
                // element 77 with this frame when talkBubbleShown and isDialogActive are both set.
                currentFrames[77][5] = (short)((keyState2 & 0x14020) == 0 ? 2 : 6);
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
        switch(gameState2)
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
            paintResults();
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
            paintChallengeUnlockScreen();
            return;
        case 350:
            paintUnlockScreen();
            return;
        case 360:
            paintVersusWinMenu();
            return;
        case 380:
            System.out.println("paint question menu");
            refreshScreen();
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
     * Rotates (x, y) by 90 degrees and then shifts the result by (dx, dy), leaving it in rotatedPoint.
     * For example (10, 20) with dx 511 and dy 0 becomes (-20 + 511, 10) = (491, 10).
     */
    private static void offsetRotated(int x, int y, int dx, int dy)
    {
        int point[];
        rotatePoint(point = (new int[] {
            x, y
        }), 90);
        rotatedPoint[0] += dx;
        rotatedPoint[1] += dy;
    }

    // Rotates the point by the given angle in degrees and stores the result in rotatedPoint.
    private static void rotatePoint(int point[], int angle)
    {
        // Only 90, 180 and 270 are handled; any other angle leaves rotatedPoint holding its previous
        // value.
        switch(angle)
        {
        // A 90 degree turn maps (x, y) to (-y, x), so (3, 5) becomes (-5, 3).
        case 90:
            rotatedPoint[0] = -point[1];
            rotatedPoint[1] = point[0];
            return;

        case 180:
            rotatedPoint[0] = -point[0];
            rotatedPoint[1] = -point[1];
            return;

        case 270:
            rotatedPoint[0] = point[1];
            rotatedPoint[1] = -point[0];
            break;
        }
    }

    /**
     * Draws the table screen in layers, each later layer over the earlier ones: controls,
     * animations, power bar, ballArray, buttons, ball labels, cue, guides, panels, popup and messages.
     */
    private static void paintFrame(Graphics g)
    {
        setCurrentFrameSet(53);
        fontArray[0].setPalette(0);
        boolean flag = gameMode == GM_MODE_CHALLENGE;
        // flag ends up true for mode 4, for mode 5, and for mode 3 against rival 10; in those
        // cases neither player indicator is shown.
        if(!flag && (gameMode != GM_MODE_TUTORIAL) && (gameMode != 3 || achievementCount != 10))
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
        if(gameState2 == 530 || gameState2 == 540 || gameState2 == 550)
            isPowerCharging = true;
        else
            isPowerCharging = false;
        // Fast path while power is charging in state 550: only HUD elements 7 and 8 and the ballArray
        // are redrawn, unless a full redraw is still owed.
        if(gameState2 == 550 && redrawFrames <= 0)
        {
            drawGraphItem(7, hudOffset, 0, false, backGraphics);
            drawGraphItem(8, hudOffset, 0, false, backGraphics);
            drawBalls(g);
            return;
        }
        drawPowerControls(g);
        setFullClip(g);
        // In state 506 the animations are drawn near the end instead, after the messages, so they
        // appear on top.
        if(gameState2 != 506)
            drawAnimations(hudOffset, 0, false);
        if(isPowerCharging)
            drawPowerBar(g);
        drawBalls(g);
        if(gameState2 != 700 && gameState2 != 710 && !hasSaveData)
        {
            drawPlayerBalls(g);
            drawControlButtons(g, 10, 410);
            if(gameState2 != 720 || challengeFrames == 0)
                drawCueButton(g, 550, 374, fullRedraw);
            drawMenuButton(g);
        }
        if(isAimWindow)
        {
            // Draws the number of every ball still on the table next to it
            currentFontIndex = 0;
            // Walks the ball list from ballListHead and stops at the end or at the first entry
            // numbered above 15. Pocketed ballArray and ball 0 get no label.
            for(Ball ball = ballListHead; ball != null && ball.id <= 15; ball = ball.next)
            {
                if(ball.pocketed || ball.id == 0)
                    continue;
                int ballX = ball.anim.x;
                int ballY = ball.anim.y;
                int point[];
                rotatePoint(point = (new int[] {
                    ballX, ballY
                }), 90);
                int labelY = rotatedPoint[1];
                byte label[] = (new StringBuffer()).append("").append(ball.id).toString().getBytes();
                // The label's screen x is the rotated y plus 587, and the text is drawn 70 further
                // right. A ball at (100, 200) rotates to (-200, 100), giving labelX 387, text
                // drawn at x 457, y 100.
                int labelX = rotatedPoint[0] + 512 + 75;
                drawTextFrom(g, fontArray, null, label, 0, label.length, currentFontIndex, labelX + 70, labelY, 3);
            }

        }
        if(fullRedraw)
        {
            drawTableFrame(g);
            // When updates are frozen the aim ball is painted at its last position without being
            // moved.
            if(!updatesFrozen)
            {
                aimBall.refresh();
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
            powerBall.refresh();
            // The sprite is drawn at the aim direction plus 3072, the same angle stored in
            // cueAngle. Its position is the power ball's screen point raised by 145, rotated, and
            // shifted right by 511.
            int angle = FixedMath.atan2(cameraOffset[0], cameraOffset[1]);
            cueAngle = angle + 3072;
            cueSin = FixedMath.sin(cueAngle);
            cueCos = FixedMath.cos(cueAngle);
            offsetRotated(powerBall.screenX, powerBall.screenY - 70 - 75, 511, 0);
            // The rotated coordinates are shifted left by 14 bits into the fixed-point form this
            // call takes.
            drawRotatedSprite(g, imageHud, 0, rotatedPoint[0] << 14, rotatedPoint[1] << 14, angle + 3072, true);
        }
        if(inputLocked && easyFlag)
        {
            Ball.prepareGuides();
            Ball.resetProbe(ballListHead.probe, true);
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
            drawSpinControl(g);
            drawControlButtons(g, 10, 410);
            drawPlayerBalls(g);
            drawMenuButton(g);
        }
        if(talkBubbleShown && !hasPendingChange())
        {
            setFullClip(g);
            drawItemAt(75, hudOffset, 0, false);
            drawSpriteInClip(76, -1, null, 0, dialogTextId, hudOffset, 0, -1, ballIndex);
            if(isDialogActive)
                drawItemAt(77, hudOffset, 0, false);
        }
        if(isFoulShown)
        {
            setFullClip(g);
            drawItemAt(73, hudOffset, 0, false);
            drawSpriteInClip(74, -1, null, 0, dialogTextId, hudOffset, 0, -1, ballIndex);
        }
        if(hasPendingDialog && activeSpriteId != -1 && dialogOkId != -1)
        {
            setFullClip(g);
            // In mode 5 a popup also sets softkeyLabelId to 21, the same value set while a message is
            // shown.
            if(gameMode == GM_MODE_TUTORIAL)
                softkeyLabelId = 21;
            drawItemAt(dialogOkId, 0, 0, false);
            drawSpriteInClip(dialogCancelId, -1, null, 0, activeSpriteId, 0, 0, -1, 0);
        }
        paintMessages(g);
        if(gameState2 == 506)
            drawAnimations(hudOffset, 0, false);
        // The counter is drawn only for challenges whose rule entry at column 3 is above 1.
        if(gameMode == GM_MODE_CHALLENGE && challengeRules[selectedChallenge][3] > 1)
        {
            setArgCount(0, ballDirection);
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
        for(; genderTable[getLevelIndex(i)]; i--);
        System.out.println((new StringBuffer()).append("isLastFemaleOnVersusMode i:").append(i).append(" s_pub_RivalCharacterId:").append(achievementCount).toString());
        if(achievementCount == i)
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
        for(; !genderTable[getLevelIndex(i)]; i--);
        System.out.println((new StringBuffer()).append("isLastMaleOnVersusMode i:").append(i).append(" s_pub_RivalCharacterId:").append(achievementCount).toString());
        if(achievementCount == i)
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
     * Same as addMessageWithArg, but the text comes from resetAndAppendText, and the queue keeps the array
     * that takeBuffer returns.
     */
    private static void addTextMessageWithArg(int type, int textId, int time, int arg)
    {
        if(messageCount >= 8)
            return;
        if(time < 0)
            time = 2000;
        resetAndAppendText(textId);
        messageTypes[messageCount] = type;
        messageTexts[messageCount] = takeBuffer();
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

        messageTexts[messageCount - 1] = null;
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
        if((gameState2 != 500 || gameState2 == 500 && subState != 0) && messageCount > 0)
        {
            // softkeyLabelId is 21 while a message is up and goes back to -1 when one is removed.
            softkeyLabelId = 21;
            // Types 1 and 2 close on a key press, types 0 and 2 when their time runs out
            if((messageTypes[0] == 1 || messageTypes[0] == 2) && ((keysPressed & 0x4020) != 0 || (keysPressed & (Config.softKeysSwapped ? 0x10000 : 0x8000)) != 0))
            {
                removeMessage(0);
                softkeyLabelId = -1;
            }
            // This check runs after a possible key removal, so it then times whichever message has
            // moved to the front.
            if(messageTypes[0] == 0 || messageTypes[0] == 2)
            {
                messageTimes[0] -= frameDelta;
                if(messageTimes[0] <= 0)
                {
                    removeMessage(0);
                    softkeyLabelId = -1;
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
                drawItemAt(element, 0, 0, false);

            int boxX = getFrameX(textBox);
            int boxY = getFrameY(textBox);
            int boxWidth = getFrameWidth(textBox);
            int boxHeight = getFrameHeight(textBox);
            currentFontIndex = 0;
            int savedPalette = fontArray[0].palette;
            // The text is drawn with palette 1, and the font's own palette is restored afterwards
            // so other text keeps its colours.
            fontArray[0].setPalette(1);
            drawFormatted(g, fontArray, 0, null, text, 0, text.length, boxX, boxY, boxWidth, boxHeight, 0, 1);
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
            if((lines = layoutTiles(fontArray, null, text, 0, text.length, currentFontIndex, width, height)) > 1)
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
                bannerTextWidth = measureBytes(fontArray[1], bannerText);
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
                bannerTextY = bannerY + (bannerHeight >> 1) - (glyphHeight(fontArray[1]) >> 1);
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
                bannerTextWidth = measureBytes(fontArray[1], bannerText);
                bannerSubText = subText;
                int subTextWidth;
                // With two lines, the tile count is based on the wider of the two texts.
                if((subTextWidth = measureBytes(fontArray[0], bannerSubText)) > bannerTextWidth)
                    bannerTextWidth = subTextWidth;
                bannerMidCount = bannerTextWidth / bannerMidWidth;
                bannerWidth = bannerMidCount * bannerMidWidth + (bannerCapWidth << 1);
                bannerHeight = frameHeight;
                bannerX = (screenWidth >> 1) - (bannerWidth >> 1);
                bannerY = (screenHeight >> 1) - (bannerHeight >> 1);
                // The tiles are already counted, so the width is reset to the main text's own
                // width to centre that line on its own.
                bannerTextWidth = measureBytes(fontArray[1], bannerText);
                bannerTextX = (screenWidth >> 1) - (bannerTextWidth >> 1);
                bannerSubTextX = (screenWidth >> 1) - (subTextWidth >> 1);
                // The block height is the title font height, plus the title font's line spacing,
                // plus the sub-text font height; the block is centred vertically in the banner.
                int textHeight = glyphHeight(fontArray[1]) + fontArray[1].lineSpacing + glyphHeight(fontArray[0]);
                bannerTextY = bannerY + (bannerHeight >> 1) - (textHeight >> 1);
                bannerSubTextY = bannerTextY + glyphHeight(fontArray[1]) + fontArray[1].lineSpacing;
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
        if(Config.softKeysSwapped)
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
            bannerSprite.paintFrame(g, bannerLeftFrame, bannerX, bannerY, 0);
            // Draws bannerMidCount + 1 middle tiles starting right after the left cap; the right
            // cap is then drawn so that it ends at bannerX + bannerWidth.
            for(int i = 0; i <= bannerMidCount; i++)
                bannerSprite.paintFrame(g, bannerMidFrame, bannerX + bannerCapWidth + i * bannerMidWidth, bannerY, 0);

            bannerSprite.paintFrame(g, bannerRightFrame, bannerX + (bannerWidth - bannerCapWidth), bannerY, 0);
        }
        fontArray[1].setPalette(1);
        // The font index and line gap are saved and restored around the title, so the caller's
        // text settings are unchanged.
        byte savedFont = currentFontIndex;
        int savedLineGap = lineGap;
        currentFontIndex = 1;
        lineGap = fontArray[currentFontIndex].lineSpacing;
        currentStyle = 0;
        drawFormatted(g, fontArray, -1, null, bannerText, 0, bannerText.length, bannerTextX, bannerTextY, bannerTextWidth, bannerTextWidth, 0, 17);
        currentFontIndex = savedFont;
        lineGap = savedLineGap;
        if(bannerLines == 2)
            drawTextFrom(g, fontArray, null, bannerSubText, 0, bannerSubText.length, 0, bannerSubTextX, bannerSubTextY, 20);
    }

    /**
     * Switches state and resets the sub-state, section, focus, cursor and input. It sets
     * redrawFrames to 5 so the next frames repaint in full, and stamps stateStartTime for timing
     * in the new state. It returns the new state so the call can be used as a value.
     */
    private static int setGameState(int newState)
    {
        gameSection = 0;
        gameLevel = gameState2;
        gameState2 = newState;
        subState = 0;
        redrawFrames = 5;
        releaseTapX = -1;
        releaseTapY = -1;
        stateStartTime = currentTime;
        initState(1);
        cursorVisible = false;
        idleCounter = 1;
        edgeTapX = -1;
        edgeTapY = -1;
        System.out.println((new StringBuffer()).append("new state : ").append(newState).toString());
        System.out.println((new StringBuffer()).append("s_gameSubState: ").append(subState).toString());
        System.out.println((new StringBuffer()).append("s_prevGameSubState: ").append(prevGameSubState).toString());
        System.out.println((new StringBuffer()).append("s_prevGameState: ").append(gameLevel).toString());
        System.out.println((new StringBuffer()).append("s_prevState: ").append(prevState).toString());
        System.out.println((new StringBuffer()).append(">>>>><<<<<< Current game state: ").append(gameState2).toString());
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
            checkCheatCode(gameSection, gameState2);
            if(gameState2 != 300 && hasCompletionNotice())
            {
                handleCompletionInput();
                return;
            }
            if((systemEvent == 101 || systemEvent == 102 || systemEvent == 108) && inPortrait && gameState2 != 5 && gameState2 != 0)
            {
                initState(1);
                return;
            }
            if(gameSection == 1)
            {
                updateFrame();
                return;
            }
            switch(gameState2)
            {
            case 0:
                advanceScreenSize();
                break;

            case 5:
                {
                    // All of this runs again on every tick spent in state 5, including Promo.init
                    // and building the menu, until the splash time has passed.
                    if(subState == 0) { initGame(); Promo.init(GloftMDP2.instance, GloftMDP2.display, 640, 480); loadStartTime = System.currentTimeMillis(); subState = 10; }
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
                    hintFlags = rmsReadRecord(4);
                    hintFlagsB = rmsReadRecord(6);
                    splashCheckTime = System.currentTimeMillis();
                    // Stay on the splash screen for up to 3.2 seconds
                    if(splashCheckTime - loadStartTime <= 3200L && splashCheckTime - loadStartTime >= 0L)
                        break;
                    // The splash sprite is unloaded before leaving, because state 10 onward no
                    // longer draws it.
                    if(bgSprite != null)
                    {
                        bgSprite.release();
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
                updateMainMenuLoading();
                break;

            case 30:
                updateIntroScreen();
                break;

            case 40:
                updateSplashTimer();
                break;

            case 50:
                updateTitleMenu();
                break;

            case 60:
                updateQuestionAction();
                break;

            case 70:
                updateOptionsMenu();
                break;

            case 80:
                updateModeMenu();
                break;

            case 90:
                updateSubState();
                break;

            case 100:
                updateSlotMenu();
                break;

            case 110:
                updateMapScreen();
                break;

            case 120:
                updateHelpMenu();
                break;

            case 130:
                // fadeFlag is raised before handleZoneSelect runs, so that update sees it set on
                // every tick.
                fadeFlag = true;
                handleZoneSelect();
                break;

            case 140:
                handleLevelSelect();
                break;

            case 150:
                updateCharacterOrder();
                break;

            case 160:
                handleChallengeList();
                break;

            case 170:
                handleTrainingSelect();
                break;

            case 180:
                handleChallengeMenu();
                break;

            case 190:
                updateRivalSelection();
                break;

            case 200:
                updateTournament();
                break;

            case 210:
                updateGameStart();
                break;

            case 220:
                updateOpponentBio();
                break;

            case 230:
                handleCharacterSelect();
                break;

            case 240:
                handlePuzzleList();
                break;

            case 250:
                updateAchievementCategories();
                break;

            case 260:
                updateAchievementList();
                break;

            case 270:
                updateShop();
                break;

            case 290:
                {
                    updateCredits();
                    break;
                }

            case 330:
                updateBonusMenu();
                break;

            case 370:
                updateScene();
                break;

            case 390:
                updatePrizeScreen();
                break;

            case 410:
                handleSlotSelect();
                break;

            case 420:
                updateCharacterMenu();
                break;

            case 430:
                updateToggleMenu();
                break;

            case 440:
                updateTitleAnimation();
                break;

            case 1000:
                mapKeyFlags();
                break;

            case 1150:
                mapKeyFlagsAlt();
                break;

            case 1200:
                updateMenu();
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


    /*
     * Builds and draws a pool game from a packed table resource. drawScene runs once per paint: it
     * draws either the loading screen or the screen chosen by gameState2, then adds a notice box and
     * achievement or slot status on top. initTables parses 42 records from "/table", and loadObject
     * turns selected records into the 16 ballArray, the rail segments and the corners, with the ballArray
     * linked into a list. releaseObjects frees all of these and then calls resetState. startGame and
     * startNextTurn set up ball sprites and rules, place the ballArray through resetBalls and finish with
     * setupTable; they need initTables to have run first, because they read tableData, ballArray and
     * eightBall.
     */


	static long[] startTimes = new long[21];
	static long[] endTimes = new long[21];
	static int timerIndex;
	static int timerFlags;
	public static boolean bpause = false;
	public static int curMenuIndex = 0;
	public static int m_cycleNumber = 0;
	public static int cueAngleX = 0;
	public static int aimAngleZ = 0;
	public static long keyPressTime = 0L;
	public static long lastKeyEventTime = -1L;
	public static int playingGameMode;
	public static boolean IS_LOADING = false;
	public static boolean IS_TOUCHING = false;
	public static boolean IS_AIMING = false;
	public static boolean IS_DEMOMODE = false;
	public static long timeDiff = 0L;
	public static int selectedOption = -1;
	public static int previousOption = -1;
	public static int pendingOption = -1;
	public static boolean IS_LOADINGMOC = false;
	static int playingMusicNo = -1;
	static int lastMusicNo = -1;
	static int[] offsetsX;
	static int[] offsetsY;
	static int scrollX;
	static int scrollSpeed;
	static Sprite spriteBackGround;
	static int backgroundFrame;
	static Sprite spriteCOMMON;
	static boolean commonLoaded;
	static short savedSettings;
	static boolean settingsChanged;
	static int menuScroll;
	static int menuScrollTarget;
	static int optionCount;
	static int helpPage;
	static int helpPageCount;
	static int creditsOffset;
	static int creditsSpeed;
	static int[] rankScores;
	static int[] rankValues;
	static int rankIndex;
	static int rankCount;
	static int rankScroll;
	static boolean dialogVisible;
	static boolean dialogConfirm;
	static boolean dialogCancel;
	static boolean dialogClosing;
	static int dialogX;
	static int dialogY;
	static boolean tableLoaded;
	static boolean hudLoaded;
	static int[] highScores = new int[2];
	static int ballColorId;
	static Ball predictedHitBall;
	static boolean ready;
	static boolean hasBallHit;
	static boolean isCueBallFaulted;
	static int pocketedMask;
	static int groupMask;
	static boolean hasPocketBonus;
	static boolean hasFoulBonus;
	static boolean touchActive;
	static int aimX;
	static int aimY;
	static int trajRow;
	static int trajCol;
	static int trajEndRow;
	static int trajEndCol;
	static int cueColorIndex;
	static int streakShotCounter;
	static int pocketSeq;
	static int pocketSeq2;
	static int candidateCount;
	static int aimIndex;
	static Ball[] cellList = new Ball[2];
	/**
	 * Parsed records, indexed [table][record]; each record holds the type, x and y, then its count
	 * of values. The array has one more slot than that, which is left at zero.
	 */
	static short[][][] tableData;
	/**
	 * Fixed-point vector of the previous rail point while group 1 is loaded; null before the first
	 * point so that no segment is built for it.
	 */
	static int[] transformData;
	static Ball[] ballArray;
	static Ball[] ballsSnapshot;
	/**
	 * Last node of the ball list that loadObject appends to; initTables clears it after loading so
	 * the next load starts a new list.
	 */
	static Ball ballListTail;
	/**
	 * Counts rail points seen during loading; loadObject uses it modulo 4 to choose where each
	 * segment is stored.
	 */
	static int boardX;
	/**
	 * Number of segments stored from slot 18 of Ball.segments.
	 */
	static int boardY;
	/**
	 * Number of segments stored from slot 0 of Ball.segments.
	 */
	static int boardW;
	/**
	 * Number of entries filled in Ball.corners.
	 */
	static int boardH;
	static int activeMask;
	static int lockMask;
	static int ruleShotCount;
	static int respotMask;
	static int railHitMask;
	static int pickedBits;
	static boolean wonFirst;
	static boolean wonSecond;
	static Ball[] eventBalls;
	static int eventType;
	static int eventBall;
	static int eventOtherBall;
	static int ballHistoryCount;
	static int eventIndex;
	static int breakPlayer;
	static int[] ballOrder = new int[2];
	static boolean hasStreakHint;
	static boolean hasLongStreakHint;

	private static void drawScene(final javax.microedition.lcdui.Graphics g)
	{
		try
		{
			frameCount++;
			// Stored before dispatch so that it holds this frame's Graphics for the drawing that
			// follows.
			GameCanvas.backGraphics = g;

			// Loading state 1 takes precedence over every menu screen.
			if (gameSection == 1)
			{
				paintScreen();
			}
			else
			{
				// Menu numbers with no case here draw nothing, but the overlays below still run.
				switch (gameState2)
				{
				case 0:
					clearScreenBlack();
					drawBackgroundImage();
					break;
				case 5:
					clearScreenBlack();
					drawBackgroundImage();
					break;
				case 20:
					updateInGame();
					break;
				case 30:
					initMenuLayout();
					break;
				case 40:
					initOptionsScreen();
					break;
				case 50:
					renderMenuFrame();
					break;
				case 60:
					drawMenuScreen();
					break;
				case 70:
					drawHelpScreen();
					break;
				case 80:
					clearScreen();
					break;
				case 90:
					drawCharacterScreen();
					break;
				case 100:
					drawRankScreen();
					break;
				case 110:
					renderMapScreen();
					break;
				case 120:
					showMenuScreen();
					break;
				case 130:
					showSimpleScreen();
					break;
				case 140:
					showLevelScreen();
					break;
				case 150:
					drawOrderScreen();
					break;
				case 160:
					paintChallengeList();
					break;
				case 170:
					showTrainingScreen();
					break;
				case 180:
					showChallengeDetail();
					break;
				case 190:
					drawVisitingScreen();
					break;
				case 200:
					drawTournamentResults();
					break;
				case 210:
					drawBlinkingText();
					break;
				case 220:
					paintOpponentBio();
					break;
				case 230:
					paintCharacterSelect();
					break;
				case 240:
					paintPuzzleList();
					break;
				case 250:
					paintAchievementCategories();
					break;
				case 260:
					paintAchievementList();
					break;
				case 270:
					paintShop();
					break;
				case 290:
					paintCredits();
					break;
				case 330:
					paintBonusMenu();
					break;
				case 370:
					resetSession();
					break;
				case 390:
					drawPrizeScreen();
					break;
				case 410:
					showSlotScreen();
					break;
				case 420:
					drawCharacterMenu();
					break;
				case 430:
					paintToggleMenu();
					break;
				case 440:
					paintTitleAnimation();
					break;
				case 1000:
				case 1150:
					Promo.paint(g);
					break;
				case 1200:
					showTitle();
					break;
				default:
					break;
				}
			}

			if (cueIdleFrames > 0)
			{
				// The box is 180 pixels wide, starting 90 pixels left of centre, and sits at a
				// third of half the screen height. For example, a 240-pixel-wide screen gives a
				// box spanning x 30 to 210.
				int WH = GameCanvas.screenHeight >> 1;
				g.setColor(0x000000);
				g.fillRect((GameCanvas.screenWidth >> 1) - 10 - 80, WH / 3 - 10 - GameCanvas.fontSize, 180, GameCanvas.fontSize + 20);
				g.setColor(0x0000FF);
				g.drawRect((GameCanvas.screenWidth >> 1) - 10 - 80, WH / 3 - 10 - GameCanvas.fontSize, 180, GameCanvas.fontSize + 20);
				GameCanvas.drawPageIndexed(g, GameCanvas.fontArray, null, GameCanvas.ratingLabelsAlt[GameCanvas.frameCounter], 1, GameCanvas.screenWidth >> 1, WH / 3, 33);
			}

			// Only one overlay is drawn per frame: achievement bars take priority over slot
			// status.
			if (hasAchievementPopup())
			{
				setFullClip(g);
				updateAchievementPopups();
			}
			else if (hasCompletionNotice())
			{
				setFullClip(g);
				updateCompletionNotice();
			}
		}
		catch (Exception e)
		{
			// Any exception during painting is caught and printed, so it never leaves this method.
			System.out.println("error in paint");
			e.printStackTrace();
		}
	}

	private static void formatMessage(final int messageId)
	{
		int start = 0;

		// The output length is reset so that the formatted text replaces whatever was built
		// before.
		GameCanvas.fontLength = 0;
		byte[] buffer = getTextBytes(messageId);

		for (int k = 0; k < buffer.length; k++)
		{
			// Only "$a" and "$b" are replaced; any other '$' stays in the text, because start is
			// not moved past it.
			if (buffer[k] == '$')
			{
				if (buffer[k + 1] == 'a')
				{
					// "$a" uses the current player's value and "$b" the other player's. In game
					// mode 2 setting 3, player 1's value goes through getLevelIndex first.
					final int baseValue = playerCharacters[GameCanvas.currentPlayer];
					int value = baseValue;

					if ((GameCanvas.currentPlayer == 1) && (gameMode == 3))
					{
						value = getLevelIndex(playerCharacters[GameCanvas.currentPlayer]);
					}

					// The text before the token is copied first, then text id 403 plus the value
					// is appended. For example, with a value of 2, "X $a Y" becomes "X ", then the
					// text for id 405, then " Y".
					appendRange(buffer, start, k - start);
					appendText(403 + value);
					start = k + 2;
				}
				else if (buffer[k + 1] == 'b')
				{
					final int baseValue = playerCharacters[1 - GameCanvas.currentPlayer];
					int value = baseValue;

					if ((1 - GameCanvas.currentPlayer == 1) && (gameMode == 3))
					{
						value = getLevelIndex(playerCharacters[1 - GameCanvas.currentPlayer]);
					}

					appendRange(buffer, start, k - start);
					appendText(403 + value);
					start = k + 2;
					System.out.println(("$b " + value));
				}
			}
		}

		appendRange(buffer, start, buffer.length - start);
	}

	private static void drawMessage(final int messageId)
	{
		resetAndWrite(getTextBytes(messageId));
	}

	private static byte[] replaceToken(final int character)
	{
		int tokenEnd = 0;

		// The input is the text built by earlier append calls; it is taken before fontLength is
		// reset.
		final byte[] buffer = takeBuffer();
		GameCanvas.fontLength = 0;

		for (int index = 0; index < buffer.length; index++)
		{
			// Byte 37 is '%', so this looks for the first "%t". Only that first occurrence is
			// replaced.
			if ((buffer[index] == 37) && (buffer[index + 1] == 't'))
			{
				appendRange(buffer, 0, index - 0);
				appendText(character);
				tokenEnd = index + 2;

				break;
			}
		}

		// If no token was found, tokenEnd stays 0 and the whole buffer is copied back unchanged.
		appendRange(buffer, tokenEnd, buffer.length - tokenEnd);

		return takeBuffer();
	}

	private static void initTables()
	{
		// All 42 records must be parsed before the library is closed, because loadObject reads
		// tableData afterwards.
		libOpen("/table");
		tableData = new short[42][][];

		for (int index = 0; index < 42; index++)
		{
			parseTable(index);
		}

		closeLib();
		initBallTables(0);
		initBallTables(1);
		ballsSnapshot = new Ball[6];
		ballArray = new Ball[16];
		// Sized for the 24 segments that join the 25 rail points of group 1.
		Ball.segments = new Ball[24];
		Ball.extraSegments = new Ball[0];
		Ball.extraPoints = new Ball[0];
		Ball.corners = new Ball[12];

		for (int index = 0; index < 6; index++)
		{
			// Group 0 holds six records, all loaded as type 25.
			loadObject(0, index, 25);
		}

		for (int index = 0; index < 25; index++)
		{
			// Group 1 holds 25 rail points, loaded in order so that each point is joined to the
			// one before it.
			loadObject(1, index, 26);
		}

		for (int index = 0; index < 16; index++)
		{
			// Group 4 supplies the 16 ballArray; the type equals the index, so ball 0 is loaded first
			// and becomes the head of the list.
			loadObject(4, index, 0 + index);
		}

		powerBall = new Ball(512);
		powerBall.id = 24;
		aimBall = new Ball(512);
		aimBall.id = 66;
		aimBall.layer = 2;
		aimBall.id = 66;
		aimBall.originX = 145;
		aimBall.originY = 430;
		aimBall.anim = new AchievementData(ballSpriteSpecial, 0, 0);
		AchievementData.autoUpdate = true;
		aimBall.anim.setSequence(0);
		aimBall.anim.flags |= 65536;
		ballListTail = null;
		// Cleared so that rail chaining cannot carry over into a later load.
		transformData = null;
	}

	/**
	 * Each record: a type byte, two skipped bytes, x and y as little-endian shorts,
	 * then a count byte followed by that many little-endian shorts.
	 */
	private static void parseTable(final int tableIndex)
	{
		final byte[] data = getLibEntry(tableIndex);
		int size = 0;
		int ptr = 0;

		tableData[tableIndex] = (short[][])null;

		// The first pass only counts records. Each record is 7 header bytes, a count byte and two
		// bytes per value; a count of 2 takes 12 bytes. A single trailing byte is ignored.
		while (ptr < (data.length - 1))
		{
			size++;
			ptr += 7;
			ptr += (2 * (data[ptr] & 255));
			ptr += 1;
		}

		tableData[tableIndex] = new short[size][];
		int j = 0;
		int k = 0;

		// The second pass reuses the same walk, filling record j as k advances through the bytes.
		for (j = k = 0; k < (data.length - 1); j++)
		{
			tableData[tableIndex][j] = new short[3 + (data[k + 7] & 255) + 1];
			tableData[tableIndex][j][0] = (short)(data[k++] & 255);
			k += 2;
			// Bytes are joined low first, so 0x34 followed by 0x12 gives 0x1234.
			tableData[tableIndex][j][1] = (short)((data[k++] & 255) | ((data[k++] & 255) << 8));
			tableData[tableIndex][j][2] = (short)((data[k++] & 255) | ((data[k++] & 255) << 8));
			final byte count = data[k++];

			for (int n = 0; n < count; n++)
			{
				tableData[tableIndex][j][3 + n] = (short)((data[k++] & 255) | ((data[k++] & 255) << 8));
			}
		}
	}

	private static void loadObject(final int group, final int index, final int objType)
	{
		final short x = tableData[group][index][1];
		final short y = tableData[group][index][2];
		Ball o = null;

		System.out.println(("loading obj " + objType));

		if (objType == 25)
		{
			o = new Ball(TYPE_POCKET);
			o.id = objType;
			// Coordinates become fixed point by shifting left 14, which is multiplying by 16384,
			// and y is negated. For example, x = 10 becomes 163840.
			o.setPosition(x << 14, -y << 14);

			// Record entries 8 and 9 are added to x and y to give the start point.
			final short offsetX = tableData[group][index][8];
			final short offsetY = tableData[group][index][9];

			FixedMath.setVectorXY(o.start, (x + offsetX) << 14, -(y + offsetY) << 14);
			// Type 25 objects are returned before the list append, so they never join the ball
			// list.
			ballsSnapshot[index] = o;

			return;
		}
		else if (objType == 26)
		{

			// A segment runs from the previous point to this one, with a unit direction and a
			// perpendicular normal.
			if (transformData != null)
			{
				o = new Ball(8);
				o.id = objType;
				FixedMath.setVector(o.start, transformData);
				FixedMath.setVectorXY(o.end, x << 14, -y << 14);

				// boardX is checked before it is incremented. The segments made at points 1, 5, 9,
				// 13, 17 and 21 go to slots 18 to 23; the other 18 go to slots 0 to 17, which
				// fills the 24 slots exactly.
				if ((boardX % 4) == 1)
				{
					Ball.segments[18 + boardY++] = o;
				}
				else
				{
					Ball.segments[boardW++] = o;
				}

				FixedMath.setVector(o.direction, o.end);
				FixedMath.subtractVector(o.direction, transformData);
				FixedMath.normalizeVector(o.direction);
				FixedMath.setVector(o.normal, o.direction);
				FixedMath.perpendicularVector(o.normal);
			}

			boardX++;

			// A point becomes a corner only when bit 2 of record entry 7 is clear.
			if ((tableData[group][index][7] & 2) == 0)
			{
				o = new Ball(16);
				o.id = objType;
				o.setPosition(x << 14, -y << 14);
				Ball.corners[boardH++] = o;
			}

			// This point becomes the start of the next segment.
			transformData = FixedMath.newVector(x << 14, -y << 14);

			return;
		}
		else if ((objType >= 0) && (objType <= 15))
		{
			o = new Ball(TYPE_BALL);
			o.setPosition(x << 14, -y << 14);
			FixedMath.setVectorXY(o.start, x << 14, -y << 14);
			o.originX = x;
			o.originY = y;
			o.state = 0;
			o.layer = 1;
			o.id = objType;
			o.id = objType;
			o.pocketed = true;
			o.hidden = true;
			o.moving = false;
			o.selected = false;
			o.hidden = false;
			o.target = null;
			o.phase = 3;
			ballArray[objType] = o;
		}

		// Only ballArray of type 0 to 15 reach here, because the other types return early.
		if (ballListTail == null)
		{
			ballListHead = o;
			ballListTail = ballListHead;
			o.next = null;
		}
		else
		{
			ballListTail.next = o;
			o.next = null;
			ballListTail = o;
		}

		switch (objType)
		{
		case 0:
			cueBall = o;

			break;
		case 8:
			eightBall = o;

			break;
		}
	}

	private static void releaseObjects()
	{
		// Each level is nulled from the inside out; later calls rely on the null checks, since
		// tableData stays null until initTables runs again.
		if (tableData != null)
		{
			for (int i = 0; i < tableData.length; i++)
			{
				if (tableData[i] != null)
				{
					for (int j = 0; j < tableData[i].length; j++)
					{
						tableData[i][j] = null;
					}

					tableData[i] = (short[][])null;
				}
			}

			tableData = (short[][][])null;
		}

		// These counters are reset so that the next load fills the segment and corner arrays from
		// slot 0.
		boardX = 0;
		boardY = 0;
		boardW = 0;
		boardH = 0;

		if (ballsSnapshot != null)
		{
			for (int j = 0; j < ballsSnapshot.length; j++)
			{
				if (ballsSnapshot[j] != null)
				{
					ballsSnapshot[j].release();
					ballsSnapshot[j] = null;
				}
			}

			ballsSnapshot = null;
		}

		if (ballArray != null)
		{
			for (int j = 0; j < ballArray.length; j++)
			{
				if (ballArray[j] != null)
				{
					ballArray[j].release();
					ballArray[j] = null;
				}
			}

			ballArray = null;
		}

		if (Ball.segments != null)
		{
			for (int j = 0; j < Ball.segments.length; j++)
			{
				if (Ball.segments[j] != null)
				{
					Ball.segments[j].release();
					Ball.segments[j] = null;
				}
			}

			Ball.segments = null;
		}

		if (Ball.extraSegments != null)
		{
			for (int j = 0; j < Ball.extraSegments.length; j++)
			{
				if (Ball.extraSegments[j] != null)
				{
					Ball.extraSegments[j].release();
					Ball.extraSegments[j] = null;
				}
			}

			Ball.extraSegments = null;
		}

		if (Ball.extraPoints != null)
		{
			for (int j = 0; j < Ball.extraPoints.length; j++)
			{
				if (Ball.extraPoints[j] != null)
				{
					Ball.extraPoints[j].release();
					Ball.extraPoints[j] = null;
				}
			}

			Ball.extraPoints = null;
		}

		if (Ball.corners != null)
		{
			for (int j = 0; j < Ball.corners.length; j++)
			{
				if (Ball.corners[j] != null)
				{
					Ball.corners[j].release();
					Ball.corners[j] = null;
				}
			}

			Ball.corners = null;
		}

		if (ballListHead != null)
		{
			ballListHead.release();
			ballListHead = null;
		}

		transformData = null;

		if (cueBall != null)
		{
			cueBall.release();
			cueBall = null;
		}

		if (eightBall != null)
		{
			eightBall.release();
			eightBall = null;
		}

		if (Ball.probeBall != null)
		{
			Ball.probeBall.release();
			Ball.probeBall = null;
		}

		if (Ball.ghostBall != null)
		{
			Ball.ghostBall.release();
			Ball.ghostBall = null;
		}

		if (Ball.shadowBall != null)
		{
			Ball.shadowBall.release();
			Ball.shadowBall = null;
		}

		if (Ball.markerBall != null)
		{
			Ball.markerBall.release();
			Ball.markerBall = null;
		}

		if (Ball.guideBall != null)
		{
			Ball.guideBall.release();
			Ball.guideBall = null;
		}

		if (powerBall != null)
		{
			powerBall.release();
			powerBall = null;
		}

		if (aimBall != null)
		{
			aimBall.release();
			aimBall = null;
		}

		// By now ballArray is null, so resetState skips its per-ball reset.
		resetState();
	}

	private static void resetState()
	{
		softkeyLabelId = -1;
		highScores[0] = -1;
		highScores[1] = -1;
		respotPending = false;
		hadFoul = false;
		respotMask = 0;
		dialogTextId = 0;
		matchWinner = 0;
		chances = 0;
		dirtyFlag2 = false;
		placedBall = null;
		predictedHitBall = null;
		isCueBallPotted = false;
		ready = false;
		pocketedMask = 0;
		groupMask = 0;
		hasPocketBonus = false;
		hasFoulBonus = false;
		touchActive = false;
		isAimWindow = false;
		isBreakFoul = false;
		hintsEnabled = false;
		isCueBallRespawn = false;
		cueBallSwapped = false;
		isAimAdjusted = false;
		isCueBallFaulted = false;
		aimX = 0;
		aimY = 0;
		trajRow = 0;
		trajCol = 0;
		trajEndRow = 0;
		trajEndCol = 0;
		cueColorIndex = 0;
		currentShotIndex = 0;
		streakShotCounter = 0;
		pocketSeq = 0;
		pocketSeq2 = 0;
		candidateCount = 0;
		aimIndex = 0;

		// Unlike ballMasks and the arrays after it, these arrays are used without null checks, so
		// they must exist before this runs.
		for (int i = 0; i < ballCountPerPlayer.length; i++)
		{
			ballCountPerPlayer[i] = 0;
		}

		for (int i = 0; i < ballTouchSprites.length; i++)
		{
			for (int j = 0; j < ballTouchSprites[i].length; j++)
			{
				ballTouchSprites[i][j] = null;
			}
		}

		activeMask = 0;
		ballDirection = 0;

		System.out.println("reset balls that can be touched!!!");

		lockMask = 0;
		ruleShotCount = 0;
		exitRequested = 0;
		ballsPocketed = 0;
		resultFlags = 0;
		turnCount = 0;
		respotMask = 0;
		railHitMask = 0;
		pickedBits = 0;
		wonFirst = false;
		wonSecond = false;
		eventType = 0;
		eventBall = 0;
		eventOtherBall = 0;
		ballHistoryCount = 0;
		eventIndex = 0;

		if (ballMasks != null)
		{
			for (int i = 0; i < ballMasks.length; i++)
			{
				ballMasks[i] = 0;
			}
		}

		if (foulStreaks != null)
		{
			for (int i = 0; i < foulStreaks.length; i++)
			{
				foulStreaks[i] = 0;
			}
		}

		if (eventBalls != null)
		{
			for (int i = 0; i < eventBalls.length; i++)
			{
				eventBalls[i] = null;
			}
		}

		if (ballHistory != null)
		{
			for (int i = 0; i < ballHistory.length; i++)
			{
				ballHistory[i][0] = null;
				ballHistory[i][1] = null;
			}
		}

		// Every existing ball is left hidden, pocketed and still, with all of its vectors zeroed.
		if (ballArray != null)
		{
			for (int i = 0; i < 16; i++)
			{
				final Ball o = ballArray[i];

				if (o != null)
				{
					FixedMath.setVectorXY(o.start, 0, 0);
					FixedMath.setVectorXY(o.end, 0, 0);
					FixedMath.setVectorXY(o.direction, 0, 0);
					FixedMath.setVectorXY(o.velocity, 0, 0);
					FixedMath.setVectorXY(o.spin, 0, 0);

					if (o.normal != null)
					{
						FixedMath.setVectorXY(o.normal, 0, 0);
					}

					o.timer = 0;
					o.speedX = 0;
					o.speedY = 0;
					o.colliding = false;
					o.hidden = true;
					o.target = null;
					o.phase = 3;
					o.pocketed = true;
					o.moving = false;
					o.state = 0;
					o.spinX = 0;
					o.spinY = 0;
					o.sideSpin = 0;

					if (o.anim != null)
					{
						o.anim.setSequence(0);
					}

					o.refresh();
				}
			}
		}

		Ball.resetAll();
		hasMasseLevel = false;
		hasSpinLevel = false;
		lastPlayerShot[0] = -1;
		lastPlayerShot[1] = -1;
		// The game clock restarts from the current time.
		gameStartTime = currentTime;
		cellList[0] = null;
		cellList[1] = null;
		setElementFrameIndex(53, Config.altBallIds ? 20 : 13, 0);
		setElementFrameIndex(53, Config.altBallIds ? 21 : 14, 0);
		hasCueFoul = false;
		noHumanScratch = true;
		isCueBallNotPocketed = false;
		hasStreakHint = false;
		hasLongStreakHint = false;
		breakPlayer = -1;

		for (int i = 0; i < hasPlayerSeenMessage.length; i++)
		{
			hasPlayerSeenMessage[i] = false;
		}

		for (int i = 0; i < ballOrder.length; i++)
		{
			ballOrder[i] = -1;
		}

		// Game mode 2 settings 4 and 5 reset the selected items; every other setting reads them
		// back.
		if ((gameMode == GM_MODE_CHALLENGE) || (gameMode == GM_MODE_TUTORIAL))
		{
			resetSelectedItems();
		}
		else
		{
			readSelectedItems();
		}

		controlsInverted = false;
	}

	private static void resetBalls()
	{
		// Table 4 is the default layout. Tables 0 and 1 hold the group 0 records and the rail
		// points, so they are never chosen here.
		int tableIdx = 4;

		if (!isLagDone)
		{
			tableIdx = 2;
		}
		else if (gameMode == GM_MODE_CHALLENGE)
		{
			System.out.println(("reset challenge:" + (10 + selectedChallenge)));
			// For example, selectedChallenge = 3 selects table 13.
			tableIdx = 10 + selectedChallenge;
		}
		else if (gameMode == GM_MODE_TUTORIAL)
		{
			tableIdx = 5 + difficulty;
		}
		else if (ruleSet == 2)
		{
			tableIdx = 3;
		}

		Ball o = null;

		// Every listed ball starts hidden and pocketed; ballArray that the loop below does not place
		// stay that way.
		for (o = GameCanvas.ballListHead; o != null; o = o.next)
		{
			o.pocketed = true;
			o.hidden = true;
			o.selected = false;
			o.moving = false;
		}

		for (int k = 0; k < 16; k++)
		{
			o = ballArray[0 + k];

			final int px = tableData[tableIdx][k][1] << 14;
			final int py = -(tableData[tableIdx][k][2] << 14);

			// only ballArray whose position lies inside the table bounds are placed
			if (((px + Ball.RADIUS) >= 245760) && ((px - Ball.RADIUS) <= 4554752) && (((-py + Ball.RADIUS) >= 1474560) && ((-py - Ball.RADIUS) <= 9027584)))
			{
				o.setPosition(px, py);
				FixedMath.setVectorXY(o.start, px, py);
				o.hidden = false;
				o.target = null;
				o.phase = 3;
				o.pocketed = false;
				o.moving = false;
				o.state = 0;
				// o.anim must already exist, so one of the initEightBall methods has to run before
				// this.
				o.anim.setSequence(0);
				o.refresh();
			}
		}
	}

	private static void setupTable()
	{
		randomizeBallStates();
		resetShotState();
		// Fixed-point values use the same 1 << 14 scale as the table coordinates, so 16384 in
		// cameraOffset is that unit.
		cueForce = 131072;
		hintsEnabled = false;
		isBreakFoul = false;
		isCueBallRespawn = false;

		for (int i = 0; i < 4; i++)
		{
			bonusStats[i] = 0;
		}

		FixedMath.setVectorXY(cameraOffset, 0, 16384);
		rotateCue(0);
	}

	private static void initEightBallUS()
	{
		System.out.println(("init8BallUS s_cueBall:" + cueBall));

		int ballNo = 1;

		// Animations are created only for ballArray that have none; a ball that already has one keeps
		// its frame, so repeated calls keep the existing sprites.
		if (cueBall.anim == null)
		{
			cueBall.anim = new AchievementData(backgroundSprite, 0, 0);
			AchievementData.autoUpdate = true;
			cueBall.anim.setSequence(5);
			cueBall.anim.flags |= 65536;
		}

		// ballNo counts the position in the list, which matches the ball type because ballArray are
		// linked in type order.
		for (Ball o = cueBall.next; (o != null) && (o.id <= 15); o = o.next)
		{
			if (o.anim == null)
			{
				if (ballNo <= 8)
				{
					o.anim = new AchievementData(ballSpriteCue, 0, 0);
					AchievementData.autoUpdate = true;
					// Balls 1 to 8 use ballSpriteCue frames 0 to 7. Balls 9 to 15 use
					// ballSpriteNumbers frames 0 to 6, so ball 10 uses frame 1.
					o.anim.setPaletteIndex(ballNo - 1);
					o.anim.setSequence(5);
					o.anim.flags |= 65536;
				}
				else
				{
					o.anim = new AchievementData(ballSpriteNumbers, 0, 0);
					AchievementData.autoUpdate = true;
					o.anim.setPaletteIndex((ballNo - 1) - 8);
					o.anim.setSequence(5);
					o.anim.flags |= 65536;
				}
			}

			ballNo++;
		}

		// Slots 0 and 1 belong to player 0 and slots 4 and 5 to player 1, following the (player <<
		// 2) index used in startGame.
		ballMasks[1] = 65278;
		ballMasks[5] = 65278;
		ballMasks[0] = 65278;
		ballMasks[4] = 65278;
		hasBoard = true;
	}

	private static void initEightBallUK()
	{
		int ballNo = 1;

		if (cueBall.anim == null)
		{
			cueBall.anim = new AchievementData(backgroundSprite, 0, 0);
			AchievementData.autoUpdate = true;
			cueBall.anim.setSequence(5);
			cueBall.anim.flags |= 65536;
		}

		for (Ball o = cueBall.next; (o != null) && (o.id <= 15); o = o.next)
		{
			if (o.anim == null)
			{
				if (ballNo <= 8)
				{
					o.anim = new AchievementData(ballSpriteCue, 0, 0);
					AchievementData.autoUpdate = true;
					// All ballArray use ballSpriteCue: 1 to 7 use frame 2, ball 8 uses frame 7 and 9
					// to 15 use frame 0.
					o.anim.setPaletteIndex((ballNo == 8) ? 7 : 2);
					o.anim.setSequence(5);
					o.anim.flags |= 65536;
				}
				else
				{
					o.anim = new AchievementData(ballSpriteCue, 0, 0);
					AchievementData.autoUpdate = true;
					o.anim.setPaletteIndex(0);
					o.anim.setSequence(5);
					o.anim.flags |= 65536;
				}
			}

			ballNo++;
		}

		ballMasks[1] = 65278;
		ballMasks[5] = 65278;
		ballMasks[0] = 65278;
		ballMasks[4] = 65278;
		hasBoard = true;
	}

	private static void startGame()
	{
		jumpShot = false;
		ballColorId = GameListener.BALL_COLORS[currentPlayer];
		exitRequested = 4;

		// Modes 0 and 2 share the first rule setup and mode 1 uses the second. For any other mode
		// no ball is initialised or placed, but scattering and table setup still run.
		if (ruleSet == 0)
		{
			initEightBallUS();
			resetBalls();
		}
		else if (ruleSet == 1)
		{
			initEightBallUK();
			resetBalls();
		}
		else if (ruleSet == 2)
		{
			initEightBallUS();
			resetBalls();
		}

		scatterBallPositions();
		isBreakDone = false;
		hasBallHit = false;
		setupTable();

		// Mode 2 sets both players' slot 1 mask to 1 << 1, which is 2.
		if (ruleSet == 2)
		{
			hasBoard = false;
			cueColorIndex = 1;
			ballMasks[(GameCanvas.currentPlayer << 2) + 1] = (1 << cueColorIndex);
			ballMasks[((1 - GameCanvas.currentPlayer) << 2) + 1] = (1 << cueColorIndex);
		}
		else
		{
			cueColorIndex = 0;
		}

		followCue = true;
		controlsInverted = false;
		isPositioningCueBall = true;
	}

	private static void startNextTurn()
	{
		currentPlayer = 0;
		currentShotIndex = 1;
		exitRequested = 3;
		// With isLagDone false, resetBalls always uses table 2.
		isLagDone = false;
		cueBallSwapped = false;

		if (ruleSet == 1)
		{
			initEightBallUK();
		}
		else
		{
			initEightBallUS();
		}

		resetBalls();
		setupTable();
		// The eight ball is removed after placement, so it stays off the table even if table 2
		// positions it.
		eightBall.hidden = true;
		eightBall.pocketed = true;
		eightBall.refresh();
		isPositioningCueBall = false;
		followCue = false;
		controlsInverted = true;
		isBreakDone = false;
	}




    /*
     * Runs a cue-sports table game as a canvas: it starts a mode, handles aiming, places the cue ball
     * by hand, reacts to collisions and draws the aim line. The shared state is all static fields. The
     * cue ball, the ballArray and cameraOffset are read by the aiming code. handleCollision keeps
     * updating the pocketed and group bit masks, the per-player pocket tables and the achievement
     * counters for each contact. Call sortPocketCandidates before cycleCueTarget, because cycling
     * reads the pathTable and candidateCount that the sort fills. resetTurnState sets aimIndex to -1
     * through rotateCue, so the next cycle searches again from the current aim angle.
     */


	private static final int MAX_STROKES = 200;
	private static final int POCKET_BALL_COUNT = 9;
	private static final int CUE_COLORED_BALL_FRAME = 5;

	private static final int TYPE_BALL = 1;
	private static final int TYPE_POCKET = 2;

	private static final int GM_MODE_DEFAULT = 0;
	private static final int GM_MODE_CHALLENGE = 4;
	private static final int GM_MODE_TUTORIAL = 5;

	/**
	 * Bit 14 of resultFlags. It is tested after buildPathTree decides whether a ball numbered 9
	 * pocketed in ruleSet 2 counts.
	 */
	private static final int FOUL_MASK = 0x4000;
	/**
	 * Bits 1 to 7 of a ball-id bitmask (1 << id). Neither this mask nor STRIPED_BALLS_MASK, which
	 * covers bits 9 to 15, includes ball 0 or ball 8.
	 */
	private static final int SOLID_BALLS_MASK = 0xfe;
	private static final int STRIPED_BALLS_MASK = 0xfe00;

	private static final int SFX_POCKET2 = 4;
	private static final int VIBRATION_TIME = 200;
	private static final int CROWD_SOUND_VOLUME = 80;
	private static final int VIBRATION_CROWD_TIME = 500;
	private static final int HANDLE_COLLISION_SOUND_BASE = 70;
	private static final int HANDLE_COLLISION_SOUND_MAX_AMP = 30;
	/**
	 * Divisor in the cushion sound volume formula. At this speed the volume reaches BASE +
	 * MAX_AMP, that is 100.
	 */
	private static final int HANDLE_COLLISION_SPEED = 4915200;

	private static final int BALL_IN_HAND_MIN_X_LIMIT = 581632;
	private static final int BALL_IN_HAND_MAX_X_LIMIT = 4218880;
	private static final int BALL_IN_HAND_MIN_Y_LIMIT = -8691712;
	private static final int BALL_IN_HAND_MAX_Y_LIMIT = -1810432;

	private static final int BALL_IN_HAND_MIN_X_LIMIT_MULTICHOICE = 1736704;
	private static final int BALL_IN_HAND_MAX_X_LIMIT_MULTICHOICE = 3080192;
	private static final int BALL_IN_HAND_MIN_Y_LIMIT_MULTICHOICE = -7553024;
	private static final int BALL_IN_HAND_MAX_Y_LIMIT_MULTICHOICE = -6897664;

	private static final int BALL_IN_HAND_MULTICHOICE_CENTER_X = 2408448;
	private static final int BALL_IN_HAND_MULTICHOICE_CENTER_Y = -6881280;
	private static final int BALL_IN_HAND_MULTICHOICE_RADIUS = 688128;
	static long[] longValues = new long[21];
	static int graphicChanged;
	public static boolean loading = false;
	public static boolean exiting = false;
	static boolean botLine;
	static int linkCamBY;
	static int linkCamBX;
	public static boolean linkCamera;
	static int linkCamBw;
	static int dScore3XWidth;
	static int scrollItems;
	static int lagFrames;
	static boolean aimPreview;
	static int collisionCount;
	static int[] ballsPocketedByType = new int[16];
	static boolean anyBallTouched;
	/**
	 * Rows of [angle, ballId] filled by sortPocketCandidates and sorted by angle. The rows are
	 * swapped by reference, so a row array can move to another index.
	 */
	static int[][] pathTable = new int[16][2];
	static int[][] mapRows = new int[2][];
	static int[][] mapCols = new int[2][];
	static int[][] mapExtra = new int[2][];
	static int[][] mapLabels = new int[2][];
	static int[] cRect;

	private static void startGameMode(boolean freeSoot) {
		// coinTossPending and init3cut need the same conditions and differ only on ruleSet == 1. So at
		// most one of them is true, and a non-default, non-challenge, non-tutorial mode with
		// freeSoot goes to one of the two.
		coinTossPending = freeSoot && gameMode != GM_MODE_CHALLENGE && gameMode != GM_MODE_TUTORIAL
				&& gameMode != GM_MODE_DEFAULT && ruleSet == 1;
		final boolean init3cut = freeSoot && gameMode != GM_MODE_CHALLENGE && gameMode != GM_MODE_TUTORIAL
				&& gameMode != GM_MODE_DEFAULT && ruleSet != 1;
		final boolean isChallenge = gameMode == GM_MODE_CHALLENGE;
		final boolean is10balls = isChallenge || gameMode == GM_MODE_TUTORIAL
				|| gameMode == 3 && achievementCount == 10;
		// Element 53 shows frame 4 or frame 5, never both. This runs before any branch returns, so
		// it applies on every start path.
		setElementVisible(53, 4, !is10balls);
		setElementVisible(53, 5, is10balls);
		// The coinTossPending path falls through to startGame after ending the lag. Only the
		// init3cut, challenge and tutorial paths return early.
		if (coinTossPending) {
			isLagDone = true;
		} else if (init3cut) {
			System.out.println("init game lag");
			startNextTurn();
			return;
		} else {
			isLagDone = true;
			if (isChallenge) {
				System.out.println("init game challenge");
				initChallenge();
				return;
			}
			if (gameMode == GM_MODE_TUTORIAL) {
				System.out.println("init game tutorial");
				initLevel();
				return;
			}
		}
		System.out.println("init game normal");
		startGame();
	}

	private static void randomizeBallStates() {
		Ball pBall = cueBall;
		// Walks the linked list of ballArray from cueBall through next. It stops at the end of the
		// list or at the first id above 15.
		while (pBall != null && pBall.id <= 15) {
			// Ids up to 8 always get frame 5. Higher ids get a random frame from 5 to 8, because
			// nextRandom() & 3 gives 0 to 3. The sprite draws a separate random value, so it can
			// show a different frame from pBall.frame.
			pBall.frame = pBall.id <= 8 ? CUE_COLORED_BALL_FRAME : (FixedMath.nextRandom() & 3) + 5;
			if (pBall.anim != null)
				pBall.anim.setPaletteIndex(pBall.id <= 8 ? CUE_COLORED_BALL_FRAME : (FixedMath.nextRandom() & 3) + 5);
			pBall = pBall.next;
		}
	}

	private static void aimCue(int targetId) {
		aimCueAt(targetId, false);
	}

	private static void aimCueAt(int targetId, boolean jitter) {
		Ball otherBall = ballArray[targetId];
		Ball.resetProbe(cueBall.probe, true);
		// A result below Integer.MAX_VALUE means nearestDistance found something between
		// ballArray[0]'s hit info and the target. This is taken as the target being reachable.
		final boolean canSeeBall = Ball.nearestDistance(Integer.MAX_VALUE, ballArray[0].probe, otherBall) < Integer.MAX_VALUE;
		// When jitter is true, the aim is set toward the target even if nothing was reached.
		// Otherwise the current aim stays as it is.
		if (canSeeBall || jitter) {
			FixedMath.setVector(cameraOffset, otherBall.x - cueBall.x, otherBall.y - cueBall.y);
			isAimAdjusted = true;
		}
	}

	private static void rotateCue(int angle) {
		FixedMath.rotateVector(cameraOffset, angle);
		// Setting aimIndex to -1 makes the next cycleCueTarget search again from the new angle
		// instead of stepping from a stale index.
		aimIndex = -1;
		isAimAdjusted = true;
	}

	private static void moveCueAim(int dx, int dy) {
		aimPos[0] += dx;
		aimPos[1] += dy;
		final int len = FixedMath.vectorLength(aimPos);
		// When the offset grows past 1 << 19, it is clamped to that length: scaled by 1 << 19,
		// then divided by its measured length len. Every call marks the aim as adjusted.
		if (len > (1 << 19)) {
			FixedMath.scaleVector(aimPos, 1 << 19);
			FixedMath.divideVector(aimPos, len);
		}
		isAimAdjusted = true;
	}

	private static void sortPocketCandidates() {
		candidateCount = 0;
		aimIndex = -1;
		for (int ballId = 0; ballId < 16; ballId++) {
			final Ball pBall = ballArray[ballId];
			// Skips pocketed ballArray, the cue ball and ballArray that are not in the current player's
			// slot-1 mask.
			if (pBall.pocketed || pBall == cueBall || (ballMasks[(currentPlayer * 4) + 1] & (1 << pBall.id)) == 0) {
				continue;
			}
			// Both deltas are shifted right by 12 before FixedMath.angle, which takes y first, to
			// keep the arguments small.
			int nAngle = FixedMath.atan2((pBall.x - cueBall.x) >> 12, (pBall.y - cueBall.y) >> 12);
			System.out.println("___!!!!!!___nAngle : " + nAngle + " pBall.y - s_cueBall.y: " + (pBall.y - cueBall.y)
					+ " pBall.x - s_cueBall.x: " + (pBall.x - cueBall.x));
			pathTable[candidateCount][1] = ballId;
			pathTable[candidateCount][0] = nAngle;
			candidateCount++;
		}
		// SelectionSort
		for (int i1 = 0; i1 < candidateCount; i1++) {
			int i_min = i1;
			for (int ii_2 = i1 + 1; ii_2 < candidateCount; ii_2++) {
				if (pathTable[ii_2][0] < pathTable[i_min][0]) {
					i_min = ii_2;
				}
			}
			int[] tmpStorage = pathTable[i1];
			pathTable[i1] = pathTable[i_min];
			pathTable[i_min] = tmpStorage;
		}

	}

	// -----------------------------------------------------------------------------

	/**
	 * Aims the cue at the next/previous object ball.
	 */
	private static void cycleCueTarget(int direction, boolean addRandomErr) {
		if (candidateCount <= 0) {
			return;
		}
		// With no current index, the code finds the first candidate whose angle is not below the
		// aim angle a. Example: angles [100, 300, 500] and a = 350 stop at index 2. A direction of
		// +1 adds 1 and removes it again, so it stays at 2 and picks 500. A direction of -1 gives
		// 1 and picks 300.
		if (aimIndex < 0) {
			// Find smallest angle greater than current
			final int a = FixedMath.atan2(cameraOffset[0], cameraOffset[1]);
			aimIndex = -1;
			while (aimIndex < pathTable.length && a > pathTable[++aimIndex][0] && aimIndex < candidateCount)
				;
			aimIndex += direction;
			if (direction > 0)
				--aimIndex;
		} else {
			aimIndex += direction;
		}
		// Wraps the index, so -1 becomes candidateCount - 1 and candidateCount becomes 0. This
		// needs direction to be no larger than candidateCount in size.
		aimIndex = (aimIndex + candidateCount) % candidateCount;

		final Ball pTargetBall = ballArray[pathTable[aimIndex][1]];
		FixedMath.setVector(cameraOffset, pTargetBall.x - cueBall.x, pTargetBall.y - cueBall.y);
		if (addRandomErr) {
			final int inAngle = FixedMath.atan2(cameraOffset[0] >> 12, cameraOffset[1] >> 12);
			// Deviation = (randomRange(0, 24) - 12) * 11.37, cut to an int. For example, a draw of
			// 20 gives 8 * 11.37 = 90.96, which becomes 90 angle units.
			final int deviationXdegree = (int) ((FixedMath.randomRange(0, 24) - 12) * 11.37f);
			System.out.println("random cue deviation:" + deviationXdegree);
			final int outAngle = inAngle + deviationXdegree;
			// With the random error, cameraOffset becomes a cos/sin unit vector at the deviated
			// angle, replacing the raw target delta.
			cameraOffset[0] = FixedMath.sin(outAngle);
			cameraOffset[1] = FixedMath.cos(outAngle);
		}
		isAimAdjusted = true;
	}

	/**
	 * Moves every ball by a random offset.
	 */
	private static void scatterBallPositions() {
		Ball pBall = cueBall;
		while (pBall != null && pBall.id <= 15) {
			// Each axis gets its own draw. 163 * (r << 14) >> 14 is just 163 * r, so r = 10 moves
			// the ball 1630 units. The y move is applied before the x move.
			pBall.move(0, (int) (163L * (FixedMath.nextRandom() % 40 << 14) >> 14));
			pBall.move((int) (163L * (FixedMath.nextRandom() % 40 << 14) >> 14), 0);
			pBall = pBall.next;
		}
	}

	private static void resetTurnState() {
		ballHistoryCount = 0;
		// The shot force and the aim offset go back to their starting values at the start of every
		// turn.
		cueForce = 131072;
		FixedMath.setVector(aimPos, 0, 0);
		cuePlaced = false;
		// Before the break, the aim is forced to the fixed vector (0, 16384). After the break, the
		// previous aim direction is kept.
		if (!isBreakDone) {
			// Auto aim at break
			FixedMath.setVector(cameraOffset, 0, 16384);
		}
		rotateCue(0);
		int nb = 0, iBall = 0;
		if (isLagDone && (ruleSet == 0 || ruleSet == 1)) {
			// Counts the unpocketed ballArray 1 to 15 in the current player's slot-0 group and stops
			// as soon as two are found. Exactly one match sets cueColorIndex to that ball's index.
			// Zero or two or more set it to 0.
			for (int i1 = 1; i1 < 16 && nb <= 1; ++i1) {
				if (!ballArray[i1].pocketed && (ballMasks[(currentPlayer * 4) + 0] & (1 << ballArray[i1].id)) != 0) {
					++nb;
					iBall = i1;
				}
			}
			if (nb == 1) {
				cueColorIndex = (byte) (iBall);
			} else {
				cueColorIndex = 0;
			}
		}
	}

	private static void addCollisionPair(Ball p1, Ball p2) {
		// Check for overflow
		if (ballHistoryCount >= MAX_STROKES) {
			System.out.println("WARNING: Cannot add to collision list: full.");
			return;
		}

		// Check for duplicates
		if (ballHistoryCount > 0 && p1 == ballHistory[ballHistoryCount - 1][0] && p2 == ballHistory[ballHistoryCount - 1][1]) {
			return;
		}

		ballHistory[ballHistoryCount][0] = p1;
		ballHistory[ballHistoryCount][1] = p2;
		++ballHistoryCount;
	}

	/**
	 * Clears potted ballArray tables.
	 */
	private static void clearPocketTables() {

		// Uses the length of ballTouchCounts for both loops. ballCountPerPlayer and
		// ballTouchSprites must have at least as many rows and columns.
		for (int i1 = 0; i1 < ballTouchCounts.length; ++i1) {
			ballCountPerPlayer[i1] = 0;
			for (int ii_2 = 0; ii_2 < ballTouchCounts[i1].length; ++ii_2) {
				ballTouchCounts[i1][ii_2] = 0;
				ballTouchSprites[i1][ii_2] = null;
			}
		}
	}

	/**
	 * Adds a potted ball to the last shot table.
	 */
	private static void recordPocketedBall(int ballId, int playerIdx) {
		// The cue ball, id 0, and every ball in tutorial mode are never recorded. Once a player
		// has POCKET_BALL_COUNT ballArray, further ballArray are ignored without notice.
		if (ballId == 0) {
			return;
		}
		if (gameMode == GM_MODE_TUTORIAL)
			return;
		if (ballCountPerPlayer[playerIdx] < POCKET_BALL_COUNT) {
			ballTouchCounts[playerIdx][ballCountPerPlayer[playerIdx]] = ballId;
			if (ballId <= 8) {
				Sprite sPriteToUse = ballSpriteCue;
				// Ids 1 to 8 use ballSpriteCue frame id - 1, so ball 3 uses frame 2. In ruleSet
				// 1, ball 8 uses frame 7 and the others use frame 2.
				int frameToUse = ballId - 1;
				if (ruleSet == 1) {
					if (ballId == 8)
						frameToUse = 7;
					else
						frameToUse = 2;
				}
				ballTouchSprites[playerIdx][ballCountPerPlayer[playerIdx]] = new AchievementData(sPriteToUse, getFrameY(12), getFrameX(12));
				ballTouchSprites[playerIdx][ballCountPerPlayer[playerIdx]].setPosition(233, 316);
				ballTouchSprites[playerIdx][ballCountPerPlayer[playerIdx]].setPaletteIndex(frameToUse);
			} else {
				Sprite sPriteToUse = ballSpriteNumbers;
				// Ids 9 to 15 use ballSpriteNumbers frame id - 9, so ball 12 uses frame 3.
				// ruleSet 1 switches to ballSpriteCue frame 0.
				int frameToUse = ballId - 8 - 1;
				if (ruleSet == 1) {
					sPriteToUse = ballSpriteCue;
					frameToUse = 0;
				}
				ballTouchSprites[playerIdx][ballCountPerPlayer[playerIdx]] = new AchievementData(sPriteToUse, getFrameY(12), getFrameX(12));
				ballTouchSprites[playerIdx][ballCountPerPlayer[playerIdx]].setPosition(233, 316);
				ballTouchSprites[playerIdx][ballCountPerPlayer[playerIdx]].setPaletteIndex(frameToUse);
			}
			// The current player's entries take depths from 9 up and the other player's from 18
			// up. For example, the current player's third ball gets depth 11.
			if (playerIdx == currentPlayer) {
				ballTouchSprites[playerIdx][ballCountPerPlayer[playerIdx]].setSequence(9 + ballCountPerPlayer[playerIdx]);
			} else {
				ballTouchSprites[playerIdx][ballCountPerPlayer[playerIdx]].setSequence(18 + ballCountPerPlayer[playerIdx]);
			}
			int offsetBallY = 30;
			System.out.println("|||| ____ offsetBallY: " + offsetBallY);
			ballCountPerPlayer[playerIdx]++;
		}
	}

	static void handleCollision(Ball aBall, Ball bBall) {
		// While aimPreview is set, contacts are not recorded at all. A ball without hitInfo
		// is still added to ballHistory before returning.
		if (aimPreview) {
			return;
		}
		addCollisionPair(aBall, bBall);
		if (aBall.probe == null)
			return;
		// Manage ballArray collisions
		switch (bBall.type) {
		case TYPE_BALL: {
			anyBallTouched = true;

			final int cueBallNum = aBall.id;
			final int collidedBallNum = bBall.id;

			int bit;

			// Spreads the pocketedMask bit between the two ballArray. If either ball is marked, the
			// other is marked too, and aBall's bit is checked first.
			if (0 != (bit = (pocketedMask >> cueBallNum) & 1)) {
				pocketedMask |= (bit << collidedBallNum);
			} else if (0 != (bit = (pocketedMask >> collidedBallNum) & 1)) {
				pocketedMask |= (bit << cueBallNum);
			}
			// Contacts between two object ballArray mark both in groupMask. For example, ballArray 3 and 5
			// add 0x08 | 0x20.
			if (cueBallNum != 0 && collidedBallNum != 0) {
				groupMask |= (1 << collidedBallNum);
				groupMask |= (1 << cueBallNum);
			}

			// The achievements effect is restarted at aBall's pocket position only when the ball
			// hit is the cue ball and it moves faster than 1638400.
			if (collidedBallNum == 0 && bBall.speed > 1638400) {
				achievements.reset();
				achievements.setSequence(3);
				achievements.setPosition(aBall.screenX, aBall.screenY);
			}

			boolean playVibration = false;
			// After the break, every ball contact plays sound 3 and vibrates. Before the break,
			// only the first contact does, because hasBallHit is set. Both need the crowd to be
			// unmuted and firstRun to be set.
			if (isBreakDone) {
				if (!isCrowdMuted && firstRun) {

					playSoundAsync(3, 1, 100, 100);
					playVibration = true;
				}
			} else if (!hasBallHit) {
				if (!isCrowdMuted && firstRun) {

					playSoundAsync(3, 1, 100, 100);
					playVibration = true;
				}
				hasBallHit = true;
			}
			if (playVibration) {
				vibrate(VIBRATION_TIME);
			}

			if (dialogArgs[currentPlayer] == -1
					&& (cueBallNum == 0 || collidedBallNum == 0) && ballsPocketedByType[0] >= 3
					&& ((cueBallNum == 0 && (ballMasks[(currentPlayer * 4) + 0] & (1 << collidedBallNum)) != 0) || (collidedBallNum == 0 && (ballMasks[(currentPlayer * 4)
							+ 0] & (1 << cueBallNum)) != 0))) {
				unlockAchievement(0);
			}

			// collisionCount is never cleared here, so it adds up across calls. Achievement 7
			// fires on the third qualifying contact between the cue ball and a slot-0 group ball,
			// and again on every one after that.
			if (dialogArgs[currentPlayer] == -1 && !hasBoard
					&& (cueBallNum == 0 && (ballMasks[(currentPlayer * 4) + 0] & (1 << collidedBallNum)) != 0 || collidedBallNum == 0 && (ballMasks[(currentPlayer * 4)
							+ 0] & (1 << cueBallNum)) != 0) && ruleSet != 2) {

				++collisionCount;
				if (collisionCount >= 3) {
					unlockAchievement(7);

				}
			}

			if (dialogArgs[currentPlayer] == -1 && (cueBallNum == 0 && collidedBallNum == 8 || collidedBallNum == 0 && cueBallNum == 8)) {
				isCueBallNotPocketed = true;
			}
			break;
		}

		case TYPE_POCKET: {
			final int cueBallNum = aBall.id;

			if (dialogArgs[currentPlayer] == -1) {

				// Before the break, the group of the first pocketed ball is stored as the player's
				// last shot. For example, ball 10 gives 1 << 10 = 0x400, which is inside 0xfe00,
				// so the group is striped. Ball 0 and ball 8 match neither mask and give -1.
				if (!isBreakDone) {
					if (cueBallNum != 0) {
						unlockAchievement(9);
					}

					int bitMask;

					if (((bitMask = (1 << (cueBallNum))) & SOLID_BALLS_MASK) != 0) {
						lastPlayerShot[currentPlayer] = SOLID_BALLS_MASK;
					} else if ((bitMask & STRIPED_BALLS_MASK) != 0) {
						lastPlayerShot[currentPlayer] = STRIPED_BALLS_MASK;
					} else {
						lastPlayerShot[currentPlayer] = -1;
					}
				}

				if (cueBallNum == 0) {
					noHumanScratch = false;

					System.out.println("555 k_flagPocket s_isCueBallPocketedCurrentShot PLAYER");
					bonusReady = true;
					if (!isCrowdMuted && !crowdPlayedThisTurn) {
						System.out.println("CROWD for CueBall");
						playSoundAsync(8, 1, CROWD_SOUND_VOLUME, 100); crowdPlayedThisTurn = true; timeFaultStarted = currentTime;
						vibrate(VIBRATION_CROWD_TIME);
					}
				} else if (ruleSet == 1 || ruleSet == 0) {
					// pocket 8 ball before the table is not cleared
					if (cueBallNum == 8 && (ballMasks[(currentPlayer * 4) + 0] & (1 << cueBallNum)) == 0) {
						System.out.println("666 (s_rulesResultFlag & DEF.RULES_FOUL):" + (resultFlags & FOUL_MASK));
						System.out.println("CROWD for 8 ball: " + (ballMasks[(currentPlayer * 4) + 0] & (1 << cueBallNum)));
						if (!isCrowdMuted && !crowdPlayedThisTurn) {
							playSoundAsync(8, 1, CROWD_SOUND_VOLUME, 100); crowdPlayedThisTurn = true; timeFaultStarted = currentTime;
							vibrate(VIBRATION_CROWD_TIME);
						}
					}
				}

				// ballsPocketedByType is only incremented in the cushion branch below, for
				// cushions with index 18 or higher. So this checks for at least two earlier
				// counted touches of that ball.
				if (cueBallNum != 0 && ballsPocketedByType[cueBallNum] >= 2 && (ballMasks[(currentPlayer * 4) + 0] & (1 << cueBallNum)) != 0) {
					unlockAchievement(18);
				}

			} else if (isBreakDone && dialogArgs[currentPlayer] == 0
					&& (ballMasks[(currentPlayer * 4) + 0] & (1 << cueBallNum)) != 0) {
				hasCueFoul = true;
			}

			if (dialogArgs[currentPlayer] != -1 && cueBallNum == 0) {
				System.out.println("555 k_flagPocket s_isCueBallPocketedCurrentShot NPC");
				bonusReady = true;
			}

			// After the break, a ball outside the current player's slot-0 group, outside ruleSet
			// 2, is recorded for the other player by swapping player 0 and player 1.
			if (isBreakDone) {
				if (ruleSet != 2 && (ballMasks[(currentPlayer * 4) + 0] & (1 << cueBallNum)) == 0) {
					// the ball goes to the other player's table
					if (currentPlayer == 0) {
						recordPocketedBall(aBall.id, 1);
					} else {
						recordPocketedBall(aBall.id, 0);
					}
				} else {
					boolean bWrongBallPotted = false;

					// In ruleSet 2, ball number 9 is judged by buildPathTree. If resultFlags then
					// holds FOUL_MASK, the ball is neither recorded nor counted.
					if (ruleSet == 2 && aBall.id == 9) {
						buildPathTree();

						if ((resultFlags & FOUL_MASK) != 0) {
							bWrongBallPotted = true;
						}
					}

					if (!bWrongBallPotted) {

						recordPocketedBall(aBall.id, currentPlayer);
						if (dialogArgs[currentPlayer] == -1) {
							boolean isLastBall = false;

							if (ruleSet != 1 && ruleSet != 0) {
								if (ruleSet == 2) {
									isLastBall = cueBallNum == 9;
								}
							} else {
								isLastBall = cueBallNum == 8;
							}

							// Achievement 5 needs the final ball, 8 in modes 0 and 1 or 9 in mode
							// 2, to drop into the same pocket object as the player's previous
							// counted ball. A non-final ball only updates that stored pocket.
							if (isLastBall) {
								if (cellList[currentPlayer] == bBall) {
									unlockAchievement(5);
								}
							} else {
								cellList[currentPlayer] = bBall;
							}
						}

						++ballsPocketed;

						System.out.println("");
						System.out.println("s_nbOfBallsPocketed:" + ballsPocketed + " s_streakShotCounter:" + streakShotCounter);

						// The bonuses come from the masks built during this shot. A ball touched
						// by a marked ball sets hasPocketBonus, and a ball in an object-ball
						// contact sets hasFoulBonus.
						if (cueBallNum != 0 && ((pocketedMask & (1 << cueBallNum)) != 0)) {
							hasPocketBonus = true;
						}
						if (cueBallNum != 0 && ((groupMask & (1 << cueBallNum)) != 0)) {
							hasFoulBonus = true;
						}

					}
				}

			}

			System.out.println("!!!!!.................play sound SFX_POCKET2 :" + SFX_POCKET2);
			// The pocket sound plays for every pocket contact that gets past the hitInfo check,
			// whatever the rules decide.
			playSoundAsync(SFX_POCKET2, 1, 100, 100);

			break;
		}

		case 8:
		case 16:
		case 32:
		case 64: {
			final int ballNum = aBall.id;

			int cIdx = -1;

			// Finds the index of bBall in Ball.segments by identity. If it is not found, cIdx
			// stays -1 and neither index-18 check passes.
			for (int i1 = 0; i1 < Ball.segments.length; ++i1) {
				if (bBall == Ball.segments[i1]) {
					cIdx = i1;
					break;
				}
			}

			if (cIdx >= 18) {
				pocketedMask |= (1 << ballNum);
			}
			System.out.println("k_flagCushionEdgeVertical s_wasAnyBallTouchedThisShot:" + anyBallTouched);
			if (cIdx >= 18 && ballNum >= 0 && ballNum <= 15) {
				// The cue ball's count is raised only if no ball was touched earlier in the shot.
				// Object ballArray are always counted.
				if (ballNum == 0 && !anyBallTouched) {
					ballsPocketedByType[ballNum]++;
				} else if (ballNum != 0) {
					ballsPocketedByType[ballNum]++;
				}
			}

			if (!isCrowdMuted && firstRun) {
				// The volume grows linearly with speed. For example, 2457600 gives 70 + 30 *
				// 2457600 / 4915200 = 85, and any speed at or above HANDLE_COLLISION_SPEED gives
				// 100 or more. The vibration lasts the same number of milliseconds.
				int v = HANDLE_COLLISION_SOUND_BASE + HANDLE_COLLISION_SOUND_MAX_AMP * aBall.speed / HANDLE_COLLISION_SPEED;
				playSoundAsync(2, 1, v, 100);
				vibrate(v * 100 / 100);
			}

			break;
		}

		default:
			break;
		}

	}

	/**
	 * Updates cue ball position during ball-placing phase.
	 * 
	 * @return true if the ball was moved, false otherwise.
	 */
	private static boolean updateCueBallPosition() {
		boolean moved = false;
		// Placement only happens while isCueBallPotted is set. The result is true when a direction
		// key was seen, even if a clamp then undoes the move.
		if (!isCueBallPotted)
			return false;

		// Each key mask is checked in both keyState and keyState2. Only the first matching
		// direction is applied per call, in the order +x, -x, +y, -y.
		if ((keyState & 0x900) != 0 || (keyState2 & 0x900) != 0) {
			moved = true;
			placedBall.move(cueMoveSpeed, 0);
			if (ballInHandRestricted && ruleSet == 1) {
				// keep the cue ball inside the restricted circle
				int[] ballinhand_pos = new int[2];
				ballinhand_pos[0] = placedBall.x - BALL_IN_HAND_MULTICHOICE_CENTER_X;
				ballinhand_pos[1] = placedBall.y - BALL_IN_HAND_MULTICHOICE_CENTER_Y;
				int len = FixedMath.vectorLength(ballinhand_pos);
				// Outside the allowed radius, the offset from the centre is rescaled by a factor
				// that falls as its length grows. The position is then rebuilt from the centre
				// before the rectangular x limit is applied.
				if (len > BALL_IN_HAND_MULTICHOICE_RADIUS) {
					FixedMath.scaleVector(ballinhand_pos, (int) (184717953466368L / len >> 14));
					placedBall.x = ballinhand_pos[0] + BALL_IN_HAND_MULTICHOICE_CENTER_X;
					placedBall.y = ballinhand_pos[1] + BALL_IN_HAND_MULTICHOICE_CENTER_Y;
				}

				if (placedBall.x > BALL_IN_HAND_MAX_X_LIMIT_MULTICHOICE) {
					placedBall.x = BALL_IN_HAND_MAX_X_LIMIT_MULTICHOICE;
				}
			} else if (placedBall.x > BALL_IN_HAND_MAX_X_LIMIT) {
				placedBall.x = BALL_IN_HAND_MAX_X_LIMIT;
			}
		} else if ((keyState & 0x404) != 0 || (keyState2 & 0x404) != 0) {
			moved = true;
			placedBall.move(-cueMoveSpeed, 0);
			if (ballInHandRestricted && ruleSet == 1) {
				// keep the cue ball inside the restricted circle
				int[] ballinhand_pos = new int[2];
				ballinhand_pos[0] = placedBall.x - BALL_IN_HAND_MULTICHOICE_CENTER_X;
				ballinhand_pos[1] = placedBall.y - BALL_IN_HAND_MULTICHOICE_CENTER_Y;
				int len = FixedMath.vectorLength(ballinhand_pos);
				if (len > BALL_IN_HAND_MULTICHOICE_RADIUS) {
					FixedMath.scaleVector(ballinhand_pos, (int) (184717953466368L / len >> 14));
					placedBall.x = ballinhand_pos[0] + BALL_IN_HAND_MULTICHOICE_CENTER_X;
					placedBall.y = ballinhand_pos[1] + BALL_IN_HAND_MULTICHOICE_CENTER_Y;
				}

				if (placedBall.x < BALL_IN_HAND_MIN_X_LIMIT_MULTICHOICE) {
					placedBall.x = BALL_IN_HAND_MIN_X_LIMIT_MULTICHOICE;
				}
			} else if (placedBall.x < BALL_IN_HAND_MIN_X_LIMIT) {
				placedBall.x = BALL_IN_HAND_MIN_X_LIMIT;
			}
		} else if ((keyState & 0x2040) != 0 || (keyState2 & 0x2040) != 0) {
			moved = true;
			placedBall.move(0, cueMoveSpeed);
			// Moving toward +y clamps to the restricted y limit whenever ballInHandRestricted is
			// set, without checking ruleSet.
			if (ballInHandRestricted) {
				if (placedBall.y > BALL_IN_HAND_MAX_Y_LIMIT_MULTICHOICE) {
					placedBall.y = BALL_IN_HAND_MAX_Y_LIMIT_MULTICHOICE;
				}
			} else if (placedBall.y > BALL_IN_HAND_MAX_Y_LIMIT) {
				placedBall.y = BALL_IN_HAND_MAX_Y_LIMIT;
			}
		} else if ((keyState & 0x1010) != 0 || (keyState2 & 0x1010) != 0) {
			moved = true;
			placedBall.move(0, -cueMoveSpeed);
			if (ballInHandRestricted && ruleSet == 1) {
				if (ruleSet == 1) {
					// keep the cue ball inside the restricted circle
					int[] ballinhand_pos = new int[2];
					ballinhand_pos[0] = placedBall.x - BALL_IN_HAND_MULTICHOICE_CENTER_X;
					ballinhand_pos[1] = placedBall.y - BALL_IN_HAND_MULTICHOICE_CENTER_Y;
					int len = FixedMath.vectorLength(ballinhand_pos);
					if (len > BALL_IN_HAND_MULTICHOICE_RADIUS) {
						FixedMath.scaleVector(ballinhand_pos, (int) (184717953466368L / len >> 14));
						placedBall.x = ballinhand_pos[0] + BALL_IN_HAND_MULTICHOICE_CENTER_X;
						placedBall.y = ballinhand_pos[1] + BALL_IN_HAND_MULTICHOICE_CENTER_Y;
					}
				}
				if (placedBall.y < BALL_IN_HAND_MIN_Y_LIMIT_MULTICHOICE) {
					placedBall.y = BALL_IN_HAND_MIN_Y_LIMIT_MULTICHOICE;
				}
			} else if (placedBall.y < BALL_IN_HAND_MIN_Y_LIMIT) {
				placedBall.y = BALL_IN_HAND_MIN_Y_LIMIT;
			}
		}
		return moved;
	}

	private static void initBallTables(int index) {
		// The rows are allocated only once, so the same arrays are refilled on each call for that
		// index.
		if (mapRows[index] == null) {
			mapRows[index] = new int[10];
		}
		if (mapCols[index] == null) {
			mapCols[index] = new int[10];
		}
		if (mapExtra[index] == null) {
			mapExtra[index] = new int[10];
		}
		if (mapLabels[index] == null) {
			mapLabels[index] = new int[10];
		}

		// Each table gets ten values as five (constant, palette entry) pairs: 3, 1, 100, 2 and 70,
		// taken with paletteA to paletteE. mapRows reads column 0 of each palette, mapCols column
		// 1, mapExtra column 2 and mapLabels column 3.
		mapRows[index][0] = 3;
		mapCols[index][0] = 3;
		mapExtra[index][0] = 3;
		mapLabels[index][0] = 3;

		mapRows[index][1] = paletteA[0];
		mapCols[index][1] = paletteA[1];
		mapExtra[index][1] = paletteA[2];
		mapLabels[index][1] = paletteA[3];

		mapRows[index][2] = 1;
		mapCols[index][2] = 1;
		mapExtra[index][2] = 1;
		mapLabels[index][2] = 1;

		mapRows[index][3] = paletteB[0];
		mapCols[index][3] = paletteB[1];
		mapExtra[index][3] = paletteB[2];
		mapLabels[index][3] = paletteB[3];

		mapRows[index][4] = 100;
		mapCols[index][4] = 100;
		mapExtra[index][4] = 100;
		mapLabels[index][4] = 100;

		mapRows[index][5] = paletteC[0];
		mapCols[index][5] = paletteC[1];
		mapExtra[index][5] = paletteC[2];
		mapLabels[index][5] = paletteC[3];

		mapRows[index][6] = 2;
		mapCols[index][6] = 2;
		mapExtra[index][6] = 2;
		mapLabels[index][6] = 2;

		mapRows[index][7] = paletteD[0];
		mapCols[index][7] = paletteD[1];
		mapExtra[index][7] = paletteD[2];
		mapLabels[index][7] = paletteD[3];

		mapRows[index][8] = 70;
		mapCols[index][8] = 70;
		mapExtra[index][8] = 70;
		mapLabels[index][8] = 70;

		mapRows[index][9] = paletteE[0];
		mapCols[index][9] = paletteE[1];
		mapExtra[index][9] = paletteE[2];
		mapLabels[index][9] = paletteE[3];
	}

	private static void drawAimLine(Graphics graphics, int startX, int startY, int endX, int endY, int lineColor, int lineWidth, int dashSize) {
		// The x and y arguments are passed in swapped order. The single-segment branch swaps them
		// back when it calls drawLine, so the line is drawn in the caller's axes.
		drawSegmentedAimLine(graphics, startY, startX, endY, endX, lineColor, lineWidth, dashSize, true);
	}

	private static void drawSegmentedAimLine(Graphics graphics, int startX, int startY, int endX, int endY, int lineColor, int lineWidth, int dashSize, boolean singleSegment) {
		final int dX = endX - startX;
		final int dY = endY - startY;
		int[] lineVec = FixedMath.newVector(dX << 14, dY << 14);
		final int lineLength = FixedMath.vectorLength(lineVec);
		// lineLength is measured before normalising. The normalised vector is scaled by the gap to
		// give the step per dash.
		FixedMath.normalizeVector(lineVec);
		// 5.5 in 14-bit fixed point
		final int gap = 90112;
		final int deltaX = (gap * lineVec[0]) >> 14;
		final int deltaY = (gap * lineVec[1]) >> 14;
		int cX = startX << 14;
		int cY = startY << 14;
		// Both ends are pulled inward by the gap along the line, so the drawing starts and stops
		// 5.5 units away from the given points.
		cX += deltaX;
		cY += deltaY;
		final int eX = endX << 14;
		final int eY = endY << 14;
		int rX = eX - deltaX;
		int rY = eY - deltaY;
		if (singleSegment) {
			drawLine(graphics, cY >> 14, cX >> 14, rY >> 14, rX >> 14, lineColor);
			return;
		}
		int tX = cX + deltaX;
		int tY = cY + deltaY;
		// one dash and one gap per 11 units of length
		int dashCount = lineLength / 180224;

		// The loop draws dashCount - 1 dashes, each one gap long with one gap skipped after it.
		// For example, a length of 55 units gives 55 / 11 = 5 and four dashes. A final plain
		// segment then runs from the current position to the inset end.
		for (int i = 0; i < dashCount - 1; i++) {
			// The shade comes from the cosine of a fraction of the 4096 angle range that grows
			// with i, multiplied by 3, shifted right by 12 and clamped to 0 to 2. Dashes near the
			// start and the end can therefore get different styles.
			int shade = (FixedMath.sin((i * 4096) / dashCount) * 3) >> 12;
			if (shade < 0)
				shade = 0;
			if (shade >= 2)
				shade = 2;
			drawStyledLine(graphics, cX >> 14, cY >> 14, tX >> 14, tY >> 14, lineColor, shade);
			cX = tX + deltaX;
			cY = tY + deltaY;
			tX = cX + deltaX;
			tY = cY + deltaY;
		}
		drawLine(graphics, cX >> 14, cY >> 14, rX >> 14, rY >> 14, lineColor);

	}


    /*
     * Draws a pool table screen and prepares and runs shots, with all state kept in static fields
     * shared by the drawing and physics helpers. Positions are fixed point with 14 fractional bits and
     * the table's Y axis is negated. When drawing, table coordinates are passed transposed, so a table
     * Y becomes the screen x argument. prepareShot turns cameraOffset, aimPos and shotPower into a
     * ball's speed, spin and lift. drawAimGuide reuses prepareShot on the cue ball's probe and steps
     * Ball.predict to find the first contact. runPhysicsStep and runUntilSettled then advance the real
     * ballArray until nothing moves.
     */
    /**
     * Every field and helper is static, so one table state exists per process and the instance only
     * exists to satisfy the Canvas, Runnable and GameListener contracts.
     */

    static long[] elapsedTimes = new long[21];
    static int timerCount;
    public static int pointerX = 0;
    public static int pointerY = 0;
    public static int pressX = 0;
    public static int pressY = 0;
    public static int releaseX = 0;
    public static int releaseY = 0;
    static int selectedTarget = -1;
    static int comboTimer;
    static int comboScore;
    static boolean comboActive;
    static boolean showTargetBall;
    static boolean pausePending;
    static boolean hideOtherBalls;
    static int tableOffsetY;
    static boolean halfTableView;
    static boolean handicapEnabled;
    static boolean handicapActive;
    static boolean jumpShot;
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
    static boolean usingBackSpin;
    static boolean usingSideSpin;
    public static boolean bankShot;
    static Image rotatedImage;
    static boolean hidePottedBalls;
    /**
     * A stack of path node indices walked by buildPathTree, with pathDepth as its top; a -1 on top
     * ends the walk.
     */
    static int[] pathStack = new int[1];
    static int pathDepth;
    static int pendingRedraw;
    static int aimLevel;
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
        if (isAimAdjusted || cuePlaced) {
            int actualBounces = 0;
            int loops = 60;
            // Loads the probe with the same direction and spin as a real shot, but at the fixed
            // preview power, so the drawn path follows the real physics.
            prepareShot(cueBall.probe, true);
            // Forces the first loop test to pass; each iteration resets the count to zero before
            // predict recounts moving ballArray.
            Ball.movingCount = 1;
            int deltaX = 0;
            int deltaY = 0;
            int lastX = (cueBall.probe.x >> 14) + tableOffsetX;
            int lastY = (-cueBall.probe.y >> 14) + tableOffsetY;
            i = 0;
            data[i++] = lastX;
            data[i++] = lastY;
            predictedHitBall = null;
            // The walk stops after the first contact event, when the probe is pocketed, when
            // predict finds nothing moving, or when the point buffer is full. actualBounces
            // reaches at least 1 on any contact, whichever branch below runs.
            while (Ball.movingCount != 0 && actualBounces < 1 && i < 298) {
                int c_x = (cueBall.probe.x >> 14) + tableOffsetX;
                int c_y = (-cueBall.probe.y >> 14) + tableOffsetY;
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
                    if (Ball.lastCollision.type == TYPE_BALL) {
                        predictedHitBall = Ball.lastCollision;
                        // Projects the struck ball's new direction lengthReduce pixels ahead,
                        // converting from fixed point and negating Y into table pixels.
                        targetEndX = predictedHitBall.x + predictedHitBall.direction[0] * lengthReduce >> 14;
                        targetEndY = -(predictedHitBall.y + predictedHitBall.direction[1] * lengthReduce) >> 14;

                        deltaX = 0;
                        // These one-pixel nudges adjust the drawn contact marker depending on
                        // which side of the cue ball the target lies.
                        if (predictedHitBall.x < cueBall.probe.x) {
                            deltaX++;
                        }
                        if (predictedHitBall.screenX < cueBall.screenX) {
                            deltaY++;
                        }
                        if (predictedHitBall.screenX > cueBall.screenX) {
                            deltaY--;
                        }
                        if (predictedHitBall.y < cueBall.probe.y || predictedHitBall.x >> 14 == cueBall.probe.y >> 14) {
                            deltaY++;
                        }
                    } else {
                        predictedHitBall = null;
                    }
                    // Contact types 1, 8 and 16 leave actualBounces at 0 before the increment; any
                    // other type pushes it to 2. bankShot records whether the contact was of type
                    // 8 or 16.
                    if (Ball.lastCollision.type != TYPE_BALL && Ball.lastCollision.type != 8
                            && Ball.lastCollision.type != 16) {
                        actualBounces = 1;
                    } else {
                        bankShot = Ball.lastCollision.type == 8 || Ball.lastCollision.type == 16;
                    }
                    actualBounces++;
                    // Skips the budget reset so the leftover step count is reused if the loop were
                    // to continue.
                    continue;
                }
                loops = 60;
            }
            aimPreview = false;
            isAimAdjusted = false;
            contactX = cueBall.probe.x >> 14;
            contactY = -cueBall.probe.y >> 14;
            contactX += deltaX;
            contactY += deltaY;
            Ball probe = cueBall.probe;
            // If the probe still moves faster than 1.0 (16384) after the contact, its onward
            // direction is drawn; otherwise the end point collapses onto the contact point and
            // that line has no length.
            if (probe.speed > 16384) {
                cueEndX = probe.x + probe.direction[0] * lengthReduce >> 14;
                cueEndY = -(probe.y + probe.direction[1] * lengthReduce) >> 14;
            } else {
                cueEndX = contactX;
                cueEndY = contactY;
            }
        }

        // DRAW =================================================================

        g.setClip(tableOffsetY + 105 - 55 + 70, tableOffsetX + 30, 431, 233);
        if (!cuePlaced) {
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
        if (Ball.lastCollision != null && (Ball.lastCollision.type == TYPE_BALL || Ball.lastCollision.type == 8
                || Ball.lastCollision.type == 16)) {
            drawAimLine(g, contactY + tableOffsetY, contactX + tableOffsetX, cueEndY + tableOffsetY, cueEndX + tableOffsetX, 0xFFFFFF, 255, 0);
            if (predictedHitBall != null) {
                int ballTypeIndex = predictedHitBall.id;
                int col2;
                if (ruleSet == 1) {
                    // The target's line uses its ball colour mixed with white at level 64, taken
                    // from the palette that matches the ruleSet.
                    col2 = blendColor(64, GameListener.ukBallColors[ballTypeIndex], 0xFFFFFF);
                } else {
                    col2 = blendColor(64, GameListener.ballColors[ballTypeIndex], 0xFFFFFF);
                }
                drawLine(g, predictedHitBall.screenX, predictedHitBall.screenY, targetEndY + tableOffsetY, targetEndX + tableOffsetX, col2);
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
        drawItemAt(27, hudOffset, 0, false);
        setFullClip(g);
    }

    /**
     * Renders a single ball sprite at its current position.
     */
    private static void drawBall(Graphics g, Ball b) {
        // The position update must come before the sprite update, or the sprite would paint at
        // last frame's coordinates.
        b.refresh();
        b.anim.update();
        b.anim.paint(g);
    }

    private static void drawBalls(Graphics g) {
        g.setClip(tableOffsetX + 30 + 26, tableOffsetY + 105 - 80, 391, 271);

        setFullClip(g);
        // Balls form a linked list that starts at the cue ball and is walked through next; the
        // walk stops at null or at a number above 15.
        Ball ball = cueBall;
        while (ball != null && ball.id <= 15) {
            if (!ball.hidden && ball != cueBall && !hideOtherBalls) {
                drawBall(g, ball);
            }
            ball = ball.next;
        }

        // The cue ball is painted after the others so it always sits on top when sprites overlap.
        if (!cueBall.hidden) {
            drawBall(g, cueBall);
        }

        // Circles each visible ball whose number equals cueColorIndex, in black mixed with
        // white at level 64, so a zero number marks nothing.
        if (showTargetBall && cueColorIndex > 0) {
            int col = blendColor(64, 0, 0xFFFFFF);
            Ball b = cueBall;
            while (b != null && b.id <= 15) {
                if (!b.hidden && cueColorIndex == b.id) {
                    int y2 = b.anim.y;
                    drawCircle(g, b.anim.x, y2, 5, col);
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
        if (ruleSet == 1) {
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
        updateRuleState(0, 0);
        // The loop ends only when updateRuleState leaves -1 at pathStack[pathDepth]; if updateRuleState never does,
        // this never returns.
        while (pathStack[pathDepth] != -1) {
            updateRuleState(pathStack[pathDepth], 1);
        }
    }

    private static void drawCueButton(Graphics g, int r1, int r2, boolean button) {
        // All cue button art is frame-indexed in sprite 111. Each pair shows an idle frame and a
        // highlighted frame chosen by whether the pointer is inside the 84 by 84 square at (r1,
        // r2).
        if (softkeyLabelId == 18) {
            // In popup 18, only a player without an assigned group (group 0) gets the interactive
            // pair 22/23; other players see the plain frame 18.
            if (dialogArgs[currentPlayer] == 0) {
                if (checkLastPointerInRect(r1, r2, 84, 84, false)) {
                    sprites[111].paintFrame(g, 23, r1, r2, 0);
                } else {
                    sprites[111].paintFrame(g, 22, r1, r2, 0);
                }
            } else {
                sprites[111].paintFrame(g, 18, r1, r2, 0);
            }

        } else if (gameMode == 1) {
            // In challenge mode the button disappears once an option is chosen. The button flag
            // switches between pairs 20/21 and 18/19.
            if (!challengeMode || selectedOption == -1) {
                if (button) {
                    if (checkLastPointerInRect(r1, r2, 84, 84, false)) {
                        sprites[111].paintFrame(g, 21, r1, r2, 0);
                    } else {
                        sprites[111].paintFrame(g, 20, r1, r2, 0);
                    }
                } else {
                    if (checkLastPointerInRect(r1, r2, 84, 84, false)) {
                        sprites[111].paintFrame(g, 19, r1, r2, 0);
                    } else {
                        sprites[111].paintFrame(g, 18, r1, r2, 0);
                    }
                }
            }
        } else {
            // Outside mode 1, the button is drawn only on player 0's turn.
            if (currentPlayer == 0) {
                if (!challengeMode || selectedOption == -1) {
                    if (button) {
                        if (checkLastPointerInRect(r1, r2, 84, 84, false)) {
                            sprites[111].paintFrame(g, 21, r1, r2, 0);
                        } else {
                            sprites[111].paintFrame(g, 20, r1, r2, 0);
                        }
                    } else {
                        if (checkLastPointerInRect(r1, r2, 84, 84, false)) {
                            sprites[111].paintFrame(g, 19, r1, r2, 0);
                        } else {
                            sprites[111].paintFrame(g, 18, r1, r2, 0);
                        }
                    }
                }
            }
        }
    }

    private static void drawMenuButton(Graphics g2) {
        // The menu button is hidden on screen states 720 and 630, and on 520 while in challenge
        // mode; it uses a fixed 50 by 50 hit square at (576, 15).
        if (gameState2 != 720 && gameState2 != 630 && (gameState2 != 520 || !challengeMode)) {
            int r1 = 576;
            int r2 = 15;
            if (checkLastPointerInRect(r1, r2, 50, 50, false)) {
                sprites[111].paintFrame(g2, 17, r1, r2, 0);
            } else {
                sprites[111].paintFrame(g2, 16, r1, r2, 0);
            }
        }
    }

    private static void drawControlButtons(Graphics g, int upX, int upY) {
        int bottom_button_y = 400;
        // With hasSaveData set, the bottom button is narrower and further right to make room for the
        // extra button drawn at the end.
        if (hasSaveData) {
            buttonWidth = 77;
            buttonX = 440;
        } else {
            buttonX = 395;
            buttonWidth = 117;
        }

        // The two aim arrows show a pressed frame only while isAiming and the pointer is on the
        // left or right 95 by 64 half starting at (upX, upY); nothing is drawn otherwise.
        if (gameMode == GM_MODE_TUTORIAL || !talkBubbleShown && !hasSaveData && !isFoulShown && !pausePending) {
            if (checkLastPointerInRect(upX, upY, 95, 64, false) && isAiming) {
                sprites[111].paintFrame(g, 8, 10, 410, 0);
            } else if (checkLastPointerInRect(upX + 95, upY, 95, 64, false) && isAiming) {
                sprites[111].paintFrame(g, 7, 40, 410, 0);
            }
        }

        // Bottom button
        int bx = buttonX;
        // The normal bottom button shows only when no full-screen, popup 21, foul or pending pause
        // overlay is up and no complete challenge selection exists. In any other case, pair 2/3
        // with an 80 pixel hit width is drawn instead.
        if (!hasSaveData && softkeyLabelId != 21 && !isFoulShown && !pausePending
                && (!challengeMode || selectedOption == -1 || selectedTarget == -1)) {
            // Popup 30 gets its own pair: frame 4 when touched, 5 otherwise.
            if (softkeyLabelId == 30) {
                if (checkLastPointerInRect(bx, bottom_button_y, buttonWidth, 45, false)) {
                    sprites[111].paintFrame(g, 4, bx, bottom_button_y, 0);
                } else {
                    sprites[111].paintFrame(g, 5, bx, bottom_button_y, 0);
                }
            } else if (softkeyLabelId == -1 || softkeyLabelId == 35 || talkBubbleShown || gameState2 == 510 || softkeyLabelId == 18
                    || challengeMode && selectedOption != -1 && selectedTarget != -1) {
                // The touch highlight (frame 0) applies only with an open popup other than 18 and
                // no message; all other visible cases show the idle frame 1.
                if (softkeyLabelId != -1 && softkeyLabelId != 18 && !talkBubbleShown
                        && (!challengeMode || selectedOption == -1 || selectedTarget == -1)) {
                    if (checkLastPointerInRect(bx, bottom_button_y, buttonWidth, 45, false)) {
                        sprites[111].paintFrame(g, 0, bx, bottom_button_y, 0);
                    } else {
                        sprites[111].paintFrame(g, 1, bx, bottom_button_y, 0);
                    }
                } else {
                    sprites[111].paintFrame(g, 1, bx, bottom_button_y, 0);
                }
            }
        } else if (checkLastPointerInRect(bx, bottom_button_y, 80, 45, false)) {
            sprites[111].paintFrame(g, 2, bx, bottom_button_y, 0);
        } else {
            sprites[111].paintFrame(g, 3, bx, bottom_button_y, 0);
        }

        // The extra button uses pair 13/14 in special shot mode and 11/12 otherwise.
        if (hasSaveData) {
            if (cuePlaced) {
                if (checkLastPointerInRect(375, bottom_button_y, 50, 50, false)) {
                    sprites[111].paintFrame(g, 14, 375, bottom_button_y, 0);
                } else {
                    sprites[111].paintFrame(g, 13, 375, bottom_button_y, 0);
                }
            } else {
                if (checkLastPointerInRect(395, bottom_button_y, 50, 50, false)) {
                    sprites[111].paintFrame(g, 11, 375, bottom_button_y, 0);
                } else {
                    sprites[111].paintFrame(g, 12, 375, bottom_button_y, 0);
                }
            }
        }
    }

    private static void drawPlayerBalls(Graphics g) {
        // The panel background is always drawn; hidePottedBalls then suppresses the player panel
        // and its icons.
        setCurrentFrameSet(53);
        sprites[100].paintFrame(g, 50, 190, 413, 0);
        if (hidePottedBalls) {
            return;
        }

        if (gameMode != GM_MODE_TUTORIAL) {
            // Panel item 13 belongs to player 0 and 14 to player 1; mode 4 skips the panel art but
            // still draws icons.
            int frid = 13;
            if (currentPlayer == 1) {
                frid = 14;
            }

            if (gameMode != GM_MODE_CHALLENGE) {
                drawItemAt(frid, 0, 0, false);
            }

            // Icons are drawn only once the panel offset equals the current player's resting
            // offset.
            if (tableOffsetX == GameListener.PANEL_TARGETS[currentPlayer]) {
                for (int index = 0; index < ballCountPerPlayer[currentPlayer]; index++) {
                    // simpleRendering is a shared static switch, so it is forced off for this
                    // paint and restored right after to leave other drawing unchanged.
                    boolean prev = AchievementData.autoUpdate;
                    AchievementData.autoUpdate = false;
                    ballTouchSprites[currentPlayer][index].paint(g);
                    AchievementData.autoUpdate = prev;

                    // Each icon plays its entry animation until frame 18. When that ends, it
                    // switches to animation 18 plus its slot index, and frames from 18 on stop the
                    // advancing.
                    if (ballTouchSprites[currentPlayer][index].frame < 18) {
                        ballTouchSprites[currentPlayer][index].update();
                        if (ballTouchSprites[currentPlayer][index].isLastFrame()) {
                            ballTouchSprites[currentPlayer][index].setSequence(18 + index);
                        }
                    }
                }
            }
            return;
        }

        // Mode 5 has a single shared list, so player 0's icons are drawn without a panel and
        // without the offset check.
        for (int index = 0; index < ballCountPerPlayer[0]; index++) {
            boolean prev = AchievementData.autoUpdate;
            AchievementData.autoUpdate = false;
            ballTouchSprites[0][index].paint(g);
            AchievementData.autoUpdate = prev;
            if (ballTouchSprites[0][index].frame < 18) {
                ballTouchSprites[0][index].update();
                if (ballTouchSprites[0][index].isLastFrame()) {
                    ballTouchSprites[0][index].setSequence(18 + index);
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

        int s_w = spr.getFrameWidth(frame);
        int s_h = spr.getFrameHeight(frame);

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
        // In ruleSet 2, both player panel frame sets (20/21 with alternate frames, otherwise
        // 13/14) take index 2, or 1 when the target is ball 9, plus a duration of the target
        // number minus one.
        if (gameMode != GM_MODE_CHALLENGE && ruleSet == 2) {
            int new_pow = 2;
            if (cueColorIndex == 9) {
                new_pow = 1;
            }
            int frid = cueColorIndex - 1;

            int frame_set = Config.altBallIds ? 20 : 13;
            setFrameIndex(frame_set, new_pow);
            setFrameDuration(frame_set, frid);

            frame_set = Config.altBallIds ? 21 : 14;
            setFrameIndex(frame_set, new_pow);
            setFrameDuration(frame_set, frid);
        }
        // A pending redraw is consumed once: it is cleared before the HUD animations are replayed.
        if (pendingRedraw > 0) {
            pendingRedraw = 0;
            drawAnimations(hudOffset, 0, true);
        }
        drawBackground();
        setFullClip(g);
    }

    private static int powerPercent() {
        // The handicap cap applies only to a player without an assigned group, with both handicap
        // flags on and outside modes 4 and 5; every other case returns full power.
        if (dialogArgs[currentPlayer] == -1 && handicapEnabled && handicapActive && gameMode != GM_MODE_CHALLENGE && gameMode != GM_MODE_TUTORIAL) {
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
        int[] spin = aimPos;
        FixedMath.normalizeVector(cameraOffset);
        FixedMath.setVector(ball.direction, cameraOffset);
        // Speed is power times 300 (4915200 >> 14): full power 16384 gives 4915200, which is 300
        // in 14-bit fixed point.
        ball.speed = (int) (power * 4915200L >> 14);
        jumpShot = false;
        // A jump needs special shot mode, a spin offset no longer than 16 (262144), and at least 1
        // percent power, since the percent shifted by 14 must reach 9830.
        if (cuePlaced && FixedMath.vectorLength(spin) <= 262144 && power * 100 / maxPower << 14 >= 9830) {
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
            FixedMath.setVector(ball.spin, cameraOffset);
            // A bank shot clears vertical spin before it is applied.
            if (bankShot) {
                vertical = 0;
            }
            // In special mode, strong back spin (vertical below -13107) with little side spin is
            // weakened in proportion to power: at half power, vertical is halved.
            if (cuePlaced && vertical < -13107 && FixedMath.abs(side) <= 4096) {
                vertical = vertical * power / 16384;
            }
            // The spin vector starts as the aim direction and is passed to FixedMath.scaleVector with
            // vertical times 500 (8192000 >> 14).
            FixedMath.scaleVector(ball.spin, (int) (vertical * 8192000L >> 14));
            if (cuePlaced) {
                usingSideSpin = spin[0] != 0;
                // Side spin acts perpendicular to the aim direction
                int[] sideVector = new int[2];
                FixedMath.setVector(sideVector, cameraOffset);
                FixedMath.perpendicularVector(sideVector);
                FixedMath.scaleVector(sideVector, (int) (side * 8192000L >> 14));
                FixedMath.addVector(ball.spin, sideVector);
            } else {
                // Outside special mode, the spin vector is scaled again by power and side spin
                // goes to the separate sideSpin field as power times side over 16384.
                FixedMath.scaleVector(ball.spin, power);
                ball.sideSpin = (int) ((long) power * side >> 14);
            }
        }
        // Bookkeeping from the previous shot is reset here, so every shot or preview starts with
        // an empty collision record.
        collisionCount = 0;
        for (int index = 0; index < ballsPocketedByType.length; index++) {
            ballsPocketedByType[index] = 0;
        }
        shotResolved = false;
        anyBallTouched = false;
    }

    private static void drawSpinControl(Graphics g) {
        setFullClip(g);
        g.setClip(0, getFrameY(49), screenWidth, screenHeight);
        // The marker sits 157 pixels right of the spin offset's whole-pixel x. The y offset is
        // used as it stands, and the clip keeps it in the spin panel area from frame 49 down.
        int markerX = (aimPos[0] >> 14) + 147 + 10;
        int markerY = aimPos[1] >> 14;
        sprites[111].paintFrame(g, 24, 550, 374, 0);
        // Special shot mode shows a different marker (item 47 instead of 46) under the common
        // overlay item 48.
        if (cuePlaced) {
            drawGraphItem(47, markerX, markerY, false, null);
        } else {
            drawGraphItem(46, markerX, markerY, false, null);
        }
        setElementFrameIndex(53, 48, 38);
        drawGraphItem(48, markerX, markerY, false, null);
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
        for (int i = 0; i < ballArray.length; i++) {
            final Ball ball_k = ballArray[i];
            if (ball_k == null) {
                break;
            }
            // Balls that leave the table bounds are taken out of play
            if ((ball_k.x + Ball.RADIUS < 245760
                    || ball_k.x - Ball.RADIUS > 4554752
                    || -ball_k.y + Ball.RADIUS < 1474560
                    || -ball_k.y - Ball.RADIUS > 9027584
            ) && !ball_k.pocketed) {
                ball_k.offTable = true;
                ball_k.pocketed = true;
                ball_k.onTable = false;
            }
        }

        // A cue ball that has stopped on the table is set to state 5 and animation 5.
        if (cueBall.speed <= 0 && !cueBall.pocketed) {
            cueBall.state = 5;
            cueBall.anim.setSequence(5);
        }

        // True once Ball.step and the checks leave no ball counted as moving.
        return Ball.movingCount == 0;
    }

    // Runs physics until all moving ballArray have settled.
    private static void runUntilSettled() {
        // fastForward stays set during the whole skip. The loop returns only when a step reports
        // zero moving ballArray, so it depends on Ball.step eventually bringing every ball to rest.
        fastForward = true;
        System.out.println("skipping");
        while (!runPhysicsStep()) {
        }
        System.out.println("done skip");
        fastForward = false;
    }


    /*
     * Holds the pool game's shared static state and the rules pass run after each shot. During a shot,
     * the code sets bits in resultFlags and per-shot counters; applyRules then turns them into fouls,
     * reracks, group choice, bonuses and turn changes, and finally clears the counters. checkBallsOut
     * marks ballArray that left the table in respotMask and sets respotPending, and respotBalls later
     * places those ballArray back and clears their bits. advanceRuleStep walks ballHistory with the cursor
     * eventIndex, while startBreak and applyFaultPenalty set resultFlags bits that the next applyRules acts
     * on. Debug prints shift positions right by 12 to show whole units.
     */

    static int[] indexTable;
    static int indexCount;
    static boolean redrawNeeded;
    static int viewX;
    static boolean viewLocked;
    static boolean viewMoving;
    static int viewY;
    static int viewZoom;
    static int aimPower;
    static boolean aiming;
    static int spinX;
    static int spinY;
    static int aimTargetX;
    static int aimTargetY;
    static int primaryMessage;
    static int secondaryMessage;
    static boolean shotInProgress;
    static boolean respotPending;
    static int optionStep;
    static int shotFlags;
    static boolean resumeRequested;
    /**
     * Entry 0 decides which interface side and text token belong to player 0; chooseBall stores
     * the low and high player indices here.
     */
    static int[] playerBallSides = new int[2];

    /**
     * Walks ball numbers 15 down to 1, so the cue ball at index 0 is never handled here, and
     * returns early with respotPending cleared when no bit is set.
     */
    private static void respotBalls() {
        if (respotMask == 0) {
            respotPending = false;
            return;
        }
        int[] position = new int[2];
        // yStep is declared once outside the loop, so a direction flip made while placing one ball
        // carries over to the next ball.
        int yStep = 180224;
        for (int num = 15; num > 0; num--) {
            if ((respotMask >> num & 1) == 0) {
                continue;
            }
            System.out.println("RESPOTTING " + num);
            // Each ball starts at a fixed x on the spot line and then moves along y until
            // Ball.isOverlapping returns false.
            Ball ball = ballArray[num];
            int startY = -3604480;
            FixedMath.setVectorXY(position, ball.x, ball.y);
            ball.x = 2400256;
            ball.y = startY;
            // slide the ball along the spot line, wrapping back when it reaches the end
            while (Ball.isOverlapping(ball)) {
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
            ball.pocketed = false;
            ball.hidden = false;
            ball.target = null;
            ball.phase = 3;
            ball.anim.setSequence(5);
            // placedBall ends up pointing at the last ball respotted, which is the lowest numbered
            // one, because the loop counts down.
            placedBall = ball;
            // Clearing the bit means a later checkBallsOut can flag the ball again.
            respotMask &= ~(1 << num);
        }
        respotPending = false;
    }

    /**
     * The frame and palette both default to 2. A disabled slot gets palette 0 under ruleSet 1
     * and frame 1 otherwise. The frame goes to setFrameIndex and the palette to setFrameDuration
     * for that slot.
     */
    private static void setInterfaceBall(int slot, boolean enabled) {
        setCurrentFrameSet(53);
        System.out.println("setInterfaceBall side:" + slot + " solid:" + enabled);
        System.out.println("Interfaces.k_Game_Interface_Ball_left:" + 13);
        System.out.println("Interfaces.k_Game_Interface_Ball_right:" + 14);
        System.out.println("Interfaces.k_Game_Interface_Ball_left_inverted:" + 20);
        System.out.println("Interfaces.k_Game_Interface_Ball_right_inverted:" + 21);
        int palette = 2;
        int frame = 2;
        if (ruleSet == 1) {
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
     * Picks the group message for currentPlayer from ruleSet, gameMode and playerBallSides[0], and
     * marks hasPlayerSeenMessage only on the gameMode 1 and ruleSet 1 paths.
     */
    private static void showBallMessage() {
        if (ruleSet == 0) {
            // Outside gameMode 1, a single timed message is queued, 503 when player 0 has side 0
            // and 502 otherwise, and the method returns without setting hasPlayerSeenMessage.
            if (gameMode != 1) {
                if (playerBallSides[0] == 0) {
                    addTextMessage(2, 503, -1);
                    return;
                }
                addTextMessage(2, 502, -1);
                return;
            }
            // Text 507 is drawn when "currentPlayer is 0" matches "side 0 belongs to player 0", and
            // 506 otherwise. For example, player 1 with playerBallSides[0] set to 1 gets 507. The
            // player's name token follows.
            if (currentPlayer == 0) {
                if (playerBallSides[0] == 0) {
                    drawMessage(507);
                    addMessage(2, replaceToken(403 + playerCharacters[currentPlayer]), -1);
                } else {
                    drawMessage(506);
                    addMessage(2, replaceToken(403 + playerCharacters[currentPlayer]), -1);
                }
            } else if (playerBallSides[0] != 0) {
                drawMessage(507);
                addMessage(2, replaceToken(403 + playerCharacters[currentPlayer]), -1);
            } else {
                drawMessage(506);
                addMessage(2, replaceToken(403 + playerCharacters[currentPlayer]), -1);
            }
            hasPlayerSeenMessage[currentPlayer] = true;
            return;
        }
        if (ruleSet == 1) {
            // No group yet: the text token is 32 when player 0 has side 1 or player 1 does not,
            // and 31 otherwise.
            if (dialogArgs[currentPlayer] == -1) {
                byte[] messageBytes = null;
                if (gameMode != 1) {
                    drawMessage(508);
                    if (currentPlayer == 0) {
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
                    replaceToken(403 + playerCharacters[currentPlayer]);
                    if (currentPlayer == 0) {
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
                addMessage(2, messageBytes, -1);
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
                addMessage(2, messageBytes, -1);
            }
            hasPlayerSeenMessage[currentPlayer] = true;
        }
    }

    /**
     * low and high are player indices. The low player may target ballArray 1 to 7 (mask 254) and the
     * high player ballArray 9 to 15 (mask 65024), set in both mask entries.
     */
    private static void chooseBall(int low, int high) {
        System.out.println("Game_Choose_Ball playerLow:" + low + " playerHigh:" + high);
        playerBallSides[0] = low;
        playerBallSides[1] = high;
        hasBoard = false;
        // showBallMessage reads the playerBallSides values stored just above, so those assignments
        // must come first.
        showBallMessage();
        ballMasks[(low << 2) + 0] = SOLID_BALLS_MASK;
        ballMasks[(high << 2) + 0] = STRIPED_BALLS_MASK;
        ballMasks[(low << 2) + 1] = SOLID_BALLS_MASK;
        ballMasks[(high << 2) + 1] = STRIPED_BALLS_MASK;
        // gameMode 4 and 5 skip the interface and the pocket list changes.
        if (gameMode != GM_MODE_CHALLENGE && gameMode != GM_MODE_TUTORIAL) {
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
            if (ruleSet != 2) {
                for (int i = 0; i < ballCountPerPlayer[currentPlayer]; i++) {
                    // A pocketed ball that is not in the shooter's new group is credited with
                    // recordPocketedBall to currentShotIndex and marked -1. For example,
                    // currentPlayer 0 with low 1 and ball 3 pocketed: 3 is low, but player 0 is not
                    // the low player, so ball 3 is moved.
                    boolean lowBall = ballTouchCounts[currentPlayer][i] < 9;
                    if (lowBall != (currentPlayer == low)) {
                        recordPocketedBall(ballTouchCounts[currentPlayer][i], currentShotIndex);
                        ballTouchCounts[currentPlayer][i] = -1;
                    }
                }
                // Each marked slot is taken out of the list and its icons; the later entries move
                // down one place, and each moved icon goes to its new place in the panel.
                for (int i = 0; i < ballCountPerPlayer[currentPlayer]; i++) {
                    if (ballTouchCounts[currentPlayer][i] == -1) {
                        for (int j = i + 1; j < ballCountPerPlayer[currentPlayer]; j++) {
                            ballTouchCounts[currentPlayer][j - 1] = ballTouchCounts[currentPlayer][j];
                            ballTouchSprites[currentPlayer][j - 1] = ballTouchSprites[currentPlayer][j];
                            ballTouchSprites[currentPlayer][j - 1].setSequence(18 + j - 1);
                        }
                        ballCountPerPlayer[currentPlayer]--;
                        i--;
                    }
                }
            }
        }
        System.out.println("choose ball " + low + " " + high);
    }

    /**
     * Walks the list after cueBall and stops at the first ball numbered above 15. It returns the
     * smallest number among unsettled ballArray, or 15 when none is found.
     */
    private static byte findLowestBall() {
        Ball current = cueBall.next;
        byte lowest = 15;
        while (current != null && (current.id <= 15)) {
            if (current.id <= lowest && !current.hidden) {
                lowest = (byte) current.id;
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
        pocketedMask = 0;
        groupMask = 0;
        ballsPocketed = 0;
    }

    /**
     * Records the state at pathDepth, forwards it to updateRuleState with 0 as the second argument, then
     * asks for garbage collection.
     */
    private static void queueBallState(int state) {
        pathStack[pathDepth] = state;
        updateRuleState(state, 0);
        System.gc();
    }

    /**
     * Loads the next ballHistory row into eventBall, eventOtherBall, eventType and eventBalls. Once
     * eventIndex reaches ballHistoryCount, it resets them to -1, -1, 0 and null.
     */
    private static void advanceRuleStep() {
        if (eventIndex >= ballHistoryCount) {
            eventBall = -1;
            eventOtherBall = -1;
            eventType = 0;
            eventBalls = null;
            return;
        }
        // eventType comes from the second ball of the pair, and eventIndex advances only after
        // both numbers are read.
        eventType = ballHistory[eventIndex][1].type;
        eventBall = ballHistory[eventIndex][0].id;
        eventOtherBall = ballHistory[eventIndex][1].id;
        eventBalls = ballHistory[eventIndex++];
    }

    /**
     * currentShotIndex keeps the outgoing player before currentPlayer toggles between 0 and 1.
     */
    private static void switchPlayer() {
        currentShotIndex = currentPlayer;
        currentPlayer++;
        if (currentPlayer > 1) {
            currentPlayer = 0;
        }
    }

    /**
     * A target must be of type 1, still on the table and not cueBall.
     */
    private static boolean isTargetBall(Ball ball) {
        if (ball.type != TYPE_BALL || ball.pocketed) {
            return false;
        }
        return ball != cueBall;
    }

    /**
     * Checks ballArray 15 down to 0 that are not already flagged, not attached and not pocketed. It
     * flags those that left the table in respotMask and sets respotPending.
     */
    private static boolean checkBallsOut() {
        boolean outs = false;
        for (int i = 15; i >= 0; i--) {
            if ((respotMask >> i & 1) == 0 && ballArray[i].target == null && !ballArray[i].pocketed) {
                // The position is widened by Ball.RADIUS (90112) on each side, with y negated. For example, x =
                // 300000 gives 209888, which is below 245760, so the ball counts as out.
                Ball b = ballArray[i];
                // ball left the playing area
                if (b.x - Ball.RADIUS < 245760 || b.x + Ball.RADIUS > 4554752 || -b.y + Ball.RADIUS < 1474560 || -b.y - Ball.RADIUS > 9027584) {
                    System.out.println("aout abanndfjksajdflkasdjfjdsakfjkasdjfkadsfkladsj :" + i);
                    // A cue ball leaving the table always sets followCue; when resultFlags bit 4096
                    // is set, it is not flagged for respotting.
                    if (i == 0) {
                        System.out.println("CUE ball out: " + i);
                        followCue = true;
                        controlsInverted = false;
                        if ((resultFlags & 4096) != 0) {
                            continue;
                        }
                    }
                    System.out.println("ball out: " + i);
                    respotMask |= 1 << i;
                    respotPending = true;
                    outs = true;
                }
            }
        }
        return outs;
    }

    /**
     * Runs once after a shot; each block below reads resultFlags bits and the global state that
     * earlier blocks may have changed, so their order matters.
     */
    private static void applyRules() {
        System.out.println("!!! Rules_Apply !!!");
        // The shooter's index is kept because switchPlayer and the break handoff below may change
        // currentPlayer.
        int shotsForPlayer = currentPlayer;
        chances -= 1;
        // A ball off the table outside a rerack sets 16896, which is 16384 plus 512, so a foul
        // message is queued. ruleSet 4 uses message 649 without a turn change; otherwise bit 2
        // forces the switch and message 177 is queued.
        if ((resultFlags & 1) == 0 && isLagDone && checkBallsOut()) {
            System.out.println("RLL1");
            resultFlags |= 16896;
            if (gameMode == GM_MODE_CHALLENGE) {
                primaryMessage = 649;
                System.out.println("cboot 2");
            } else {
                resultFlags |= 2;
                primaryMessage = 177;
            }
        }
        // Under ruleSet 2, the third bit-16384 shot in a row for the shooter adds 1552 (1024,
        // 512 and 16), passing the next turn to the opponent and queuing messages 178 and 185.
        if ((resultFlags & FOUL_MASK) != 0 && ruleSet == 2) {
            followCue = true;
            controlsInverted = false;
            foulStreaks[shotsForPlayer] += 1;
            if (foulStreaks[shotsForPlayer] == 3) {
                primaryMessage = 178;
                secondaryMessage = 185;
                System.out.println("RLL2");
                resultFlags |= 1552;
                resultFlags |= 512;
                resultFlags |= 1024;
            } else if ((resultFlags & 64) == 0) {
                primaryMessage = 177;
                resultFlags |= 512;
            }
        } else {
            foulStreaks[shotsForPlayer] = 0;
        }
        if ((resultFlags & 65536) != 0) {
            jumpShot = false;
        }
        // Bits 8, 16 and 32 are checked in that order, so a later bit overrides an earlier one.
        if ((resultFlags & 8) != 0) {
            matchWinner = currentPlayer;
        }
        if ((resultFlags & 16) != 0) {
            matchWinner = 1 - currentPlayer;
        }
        if ((resultFlags & 32) != 0) {
            matchWinner = -1;
        }
        // A rerack happens on bit 1, or on bit 65536 before the break is done. Under ruleSet 0
        // ball states are reset first and under ruleSet 1 they are randomized, and every ruleset
        // then racks, scatters and randomizes the tail.
        if ((resultFlags & 1) != 0 || (isBreakDone == false && (resultFlags & 65536) != 0)) {
            isBreakDone = false;
            if (ruleSet == 1) {
                ballInHandRestricted = true;
            }
            followCue = true;
            controlsInverted = false;
            isPositioningCueBall = true;
            int[] ballPosBackup = new int[2];
            ballPosBackup[0] = cueBall.x;
            ballPosBackup[1] = cueBall.y;
            boolean settled = cueBall.hidden;
            if (ruleSet == 0) {
                initEightBallUS();
                resetBalls();
            } else if (ruleSet == 1) {
                initEightBallUK();
                System.out.println("Rules_Apply k_gameRules_8uk");
                resetBalls();
            } else if (ruleSet == 2) {
                System.out.println("Rules_Apply k_gameRules_9");
                resetBalls();
            }
            scatterBallPositions();
            randomizeBallStates();
            // The cue ball stops moving if it was settled before racking or if no bit-1 rerack was
            // asked for.
            if (settled) {
                cueBall.moving = false;
            }
            if ((resultFlags & 1) == 0) {
                cueBall.moving = false;
            }
            cueBall.refresh();
        }
        // Bits 64 and 16384 set followCue and clear controlsInverted. Bit 4096 or 64 marks
        // isScratch, and bit 64 also shows banner 679 unless message 178 was chosen above.
        if ((resultFlags & 64) != 0 || (resultFlags & FOUL_MASK) != 0) {
            if (ruleSet == 1) {
                ballInHandRestricted = true;
            }
            followCue = true;
            controlsInverted = false;
            if ((resultFlags & 4096) != 0) {
                isScratch = true;
            }
            if ((resultFlags & 64) != 0) {
                isScratch = true;
                if (primaryMessage != 178) {
                    showBanner(1, getTextBytes(679), null);
                }
            }
        }
        // With bit 256, the opponent becomes the low player and the shooter gets ballArray 9 to 15;
        // without it, the shooter gets ballArray 1 to 7.
        if ((resultFlags & 128) != 0) {
            int expectPlayer;
            int foulOnSide;
            if ((resultFlags & 256) != 0) {
                expectPlayer = 1 - currentPlayer;
                foulOnSide = currentPlayer;
            } else {
                expectPlayer = currentPlayer;
                foulOnSide = 1 - currentPlayer;
            }
            chooseBall(expectPlayer, foulOnSide);
        }
        // After the break under ruleSet 0 or 1, a player whose group has no type-1 ball left on
        // the table gets only bit 8 (mask 256) in both entries, unless bit 8 or 16 decided the
        // turn, and their interface slot shows frame 3.
        if (isLagDone && (isBreakDone) && (ruleSet == 0 || ruleSet == 1)) {
            boolean freePlayer1_2 = true;
            boolean freePlayer1_1 = true;
            Ball b = ballListHead;
            while (b != null) {
                if (b.type == TYPE_BALL && !b.pocketed) {
                    if ((ballMasks[(currentPlayer << 2) + 0] & (1 << b.id)) != 0) {
                        freePlayer1_2 = false;
                    }
                    if ((ballMasks[((1 - currentPlayer) << 2) + 0] & (1 << b.id)) != 0) {
                        freePlayer1_1 = false;
                    }
                }
                b = b.next;
            }
            if (freePlayer1_2 && (resultFlags & 8) == 0 && (resultFlags & 16) == 0) {
                ballMasks[(currentPlayer << 2) + 1] = 256;
                ballMasks[(currentPlayer << 2) + 0] = 256;
                if (currentPlayer == 0) {
                    setFrameIndex(Config.altBallIds ? 20 : 13, 3);
                } else {
                    setFrameIndex(Config.altBallIds ? 21 : 14, 3);
                }
            }
            if (freePlayer1_1 && (resultFlags & 16) == 0 && (resultFlags & 8) == 0) {
                ballMasks[((1 - currentPlayer) << 2) + 1] = 256;
                ballMasks[((1 - currentPlayer) << 2) + 0] = 256;
                if ((1 - currentPlayer) == 0) {
                    setFrameIndex(Config.altBallIds ? 20 : 13, 3);
                } else {
                    setFrameIndex(Config.altBallIds ? 21 : 14, 3);
                }
            }
        }
        int nbOfBallsPocketed = 0;
        // Bit 2 ends the streak and switches players only when chances has run out. Under
        // ruleSet 1 after the break, past the lag and with bit 262144 set, the new player
        // gets chances 2, so the next switch needs two passes.
        if ((resultFlags & 2) != 0) {
            streakShotCounter = 0;
            if (chances <= 0) {
                switchPlayer();
                if (ruleSet == 1 && (isBreakDone == true) && isLagDone && (resultFlags & 262144) != 0) {
                    chances = 2;
                } else {
                    chances = 1;
                }
            }
        } else {
            // Keeping the turn extends the streak. isCueBallFaulted is set when the shooter has no
            // group and both bits 262144 and 16384 are present.
            streakShotCounter += 1;
            System.out.println("s_streakShotCounter:" + streakShotCounter + " s_nbOfBallsPocketed:" + ballsPocketed);
            if (dialogArgs[currentPlayer] == -1) {
                if ((resultFlags & 262144) != 0 && (resultFlags & FOUL_MASK) != 0) {
                    isCueBallFaulted = true;
                }
            }
            currentShotIndex = currentPlayer;
            if (chances <= 0) {
                chances = 1;
            }
        }
        // Bit 2048 keeps the lag on for the next shot; any other outcome ends it.
        if ((resultFlags & 2048) != 0) {
            isLagDone = false;
        } else {
            System.out.println("666 Rules_Apply s_isLagDone TRUE");
            isLagDone = true;
        }
        // A 9 potted on a foul or a push-out is flagged for the spot line; state 560 respots it
        // after applyRules, with the balls that checkBallsOut found off the table.
        if (specialBallPotted) {
            specialBallPotted = false;
            respotMask |= 1 << 9;
            respotPending = true;
        }
        // Under ruleSet 2, when the lowest unsettled ball changes or is ball 1, both players'
        // second mask entry holds only that ball. For example, lowest ball 3 gives mask 8.
        if ((resultFlags & 131072) != 0 && ruleSet == 2) {
            int prevLowest = cueColorIndex;
            cueColorIndex = findLowestBall();
            if ((isBreakDone)) {
                if (prevLowest != cueColorIndex || cueColorIndex == 1) {
                    ballMasks[(currentPlayer << 2) + 1] = 1 << cueColorIndex;
                    ballMasks[((1 - currentPlayer) << 2) + 1] = 1 << cueColorIndex;
                }
            } else if (prevLowest != cueColorIndex || cueColorIndex == 1) {
                ballMasks[(currentPlayer << 2) + 1] = 1 << cueColorIndex;
                ballMasks[((1 - currentPlayer) << 2) + 1] = 1 << cueColorIndex;
            }
        }
        // Bonuses are scored only for a shooter without a group, under ruleSet 2 or bit 8192,
        // with no turn change, at least one ball pocketed, the break done and bit 16 clear.
        if (dialogArgs[shotsForPlayer] == -1 && (ruleSet == 2 || (resultFlags & 8192) != 0) && ((resultFlags & 2) == 0)
                && ballsPocketed > 0 && isBreakDone && (resultFlags & 16) == 0) {
            byte[] sublocationName = null;
            int bonusBalls = 0;
            if (ballsPocketed > 0) {
                if (jumpShot) {
                    unlockAchievement(2);
                }
                if (usingBackSpin) {
                    unlockAchievement(6);
                }
                if (usingSideSpin) {
                    unlockAchievement(11);
                }
            }
            // For several ballArray in one shot, 3 pocketed adds 2 to bonusStats[3] and to bonusBalls;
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
                if (ruleSet == 0 || ruleSet == 1) {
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
                    showBanner(sublocationName == null ? 1 : 2, getTextBytes(671), sublocationName);
                    playSoundAsync(1, 1, 70, 100);
                    vibrate(490);
                    break;
                case 2:
                    showBanner(sublocationName == null ? 1 : 2, getTextBytes(672), sublocationName);
                    playSoundAsync(1, 1, 80, 100);
                    vibrate(560);
                    break;
                case 3:
                    showBanner(sublocationName == null ? 1 : 2, getTextBytes(673), sublocationName);
                    playSoundAsync(1, 1, 90, 100);
                    vibrate(630);
                    break;
                default:
                    showBanner(sublocationName == null ? 1 : 2, getTextBytes(674), sublocationName);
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
        // break. A first completion under ruleSet 2 past the lag marks isBreakFoul.
        if ((resultFlags & 32768) == 0 && (resultFlags & 1) == 0 && (isBreakDone || (resultFlags & 262144) == 0)) {
            if (!isBreakDone && (isLagDone) && ruleSet == 2) {
                isBreakFoul = true;
            }
            isBreakDone = true;
            System.out.println("!!!!!!!!!!!!!!!!! s_isBreakDone && !oldIsBreakDone s_isScratch:" + isScratch);
            if (ruleSet == 0 || ruleSet == 2) {
                ballInHandRestricted = false;
            }
            // The hintsEnabled block runs once under ruleSet 2: it clears isBreakFoul and sets
            // isCueBallRespawn only when bit 64 is clear.
            if (hintsEnabled && ruleSet == 2) {
                hintsEnabled = false;
                isBreakFoul = false;
                if ((resultFlags & 64) != 0) {
                    isCueBallRespawn = false;
                } else {
                    isCueBallRespawn = true;
                }
            }
        } else {
            isBreakDone = false;
            if (ruleSet == 1) {
                ballInHandRestricted = true;
            }
            followCue = true;
            controlsInverted = false;
        }
        // When the break first completes, breakPlayer is whoever shot it, which is 1 - currentPlayer
        // if bit 2 already switched players. gameRules 1 then gives the turn back to that player.
        if ((isBreakDone) && !oldIsBreakDone) {
            if ((resultFlags & 2) != 0) {
                breakPlayer = 1 - currentPlayer;
            } else {
                breakPlayer = currentPlayer;
            }
            System.out.println("s_playerPerformedBreakDone:" + breakPlayer);
            if (ruleSet == 1 && currentPlayer != breakPlayer) {
                System.out.println("666 HABIA SIDO CAMBIADO s_shotsForPlayer:" + chances);
                currentPlayer = breakPlayer;
            }
        }
        // Messages chosen in earlier blocks through primaryMessage and secondaryMessage are queued last,
        // except in gameMode 5.
        if ((resultFlags & 512) != 0 && gameMode != GM_MODE_TUTORIAL) {
            addTextMessage(2, primaryMessage, -1);
        }
        if ((resultFlags & 1024) != 0 && gameMode != GM_MODE_TUTORIAL) {
            addTextMessage(2, secondaryMessage, -1);
        }
        System.out.println("!!! Finish Rules_Apply !!!");
        System.out.println("FOUL:" + (resultFlags & FOUL_MASK) + " FAULT:" + (resultFlags & 262144));
    }

    /**
     * Clears the option cursor, then reloads the rules of challenge selectedChallenge.
     */
    private static void resetCueBall() {
        previousOption = -1;
        optionStep = 1;
        selectedOption = -1;
        updateCurrentFrames();
        loadChallengeRules(selectedChallenge);
    }

    /**
     * Outside ruleSet 1, counts set bits 0 to 16 of railHitMask; under ruleSet 1, counts
     * ballArray 0 to 15 whose y is at or below ballsSnapshot[2].y.
     */
    private static int countActiveBalls() {
        int counter = 0;
        for (int i = 0; i <= 16; i++) {
            if ((railHitMask >> i & 1) != 0 && ruleSet != 1) {
                counter++;
            } else if (i < 16 && ruleSet == 1 && ballArray[i].y <= ballsSnapshot[2].y) {
                counter++;
            }
        }
        return counter;
    }

    /**
     * Loads the next history step, then requests a rerack with bit 1, and a turn switch with bit 2
     * except under ruleSet 1, before queuing state -1.
     */
    private static void startBreak() {
        advanceRuleStep();
        resultFlags |= 1;
        if (ruleSet != 1) {
            resultFlags |= 2;
        }
        queueBallState(-1);
    }

    /**
     * Under ruleSet 1 a jump shot is a foul; a chances of 2 drops to 1 so the extra visit is
     * lost.
     */
    private static void applyFaultPenalty() {
        if (ruleSet == 1 && jumpShot) {
            if (chances == 2) {
                chances -= 1;
            }
            // 328258 is 262144, 65536, 512, 64 and 2. In applyRules these bits clear
            // jumpShot, show message 177 and banner 679, mark isScratch and switch the turn.
            resultFlags |= 328258;
            primaryMessage = 177;
            System.out.println("R3");
        }
    }


    /*
     * Evaluates the outcome of one shot for the table games, the challenge levels and the tutorial,
     * using a rule state machine in updateRuleState. A state is entered with phase 0 to reset its
     * counters and is then called repeatedly with phase 1; each phase-1 pass calls advanceRuleStep to
     * load eventType, eventBall, eventOtherBall and eventBalls, and a null eventBalls means the shot
     * has no more events. At that point the state ORs its verdict bits into resultFlags, sets the
     * message ids and calls queueBallState(-1). States can also switch mid-shot as ballsSnapshot, contacts and
     * rail events arrive, so later events of the same shot are judged by the new state. All data is
     * held in static fields: per-ball bit masks indexed by ball number, the chances counter and the
     * outcome flags.
     */
    /**
     * Main game canvas: rule evaluation for the table games, challenges and tutorial.
     */

	public static int state = 0;
	public static int selection = 0;
	public static boolean suspended = false;
	public static int type = -1;
	static boolean specialBallPotted;
	static boolean firstContact;
	static boolean firstHitFlag;
	static int opponentIndex;
	static int firstHitBall;
	/**
	 * Counted in state 22 for each event on ball 0 with any of the 0x78 bits, not for ballsSnapshot.
	 */
	static int pottedCount;
	/**
	 * Bits of ballArray pocketed during states 23 to 25; bit 9 and the cueColorIndex bit decide the
	 * result.
	 */
	static int calledBallMask;
	static int pottedBallMask;
	/**
	 * Set in state 18 when a required ball drops in a pocket that the challenge allows, and
	 * illegalPot when it drops in any other pocket.
	 */
	static boolean legalPot;
	static boolean illegalPot;
	public static boolean challengeLoaded;

	/**
	 * Rule state machine. phase 0 enters the state, phase 1 processes the pending shot events.
	 */
	private static void updateRuleState(int ruleState, int phase) {
		// Every phase-1 branch below calls advanceRuleStep before it reads any event field, and
		// every branch tests eventBalls for null first.
		switch (ruleState) {
			case 0:
				if (phase == 1) {
					// Picks the first real state of a shot: exitRequested 3 goes to 22, 4 depends on
					// ruleSet, 5 goes to 18, 56 goes to the tutorial state 21, and any other mode
					// stays in state 0.
					switch (exitRequested) {
						case 3:
							queueBallState(22);
							return;
						case 4:
							switch (ruleSet) {
								// ruleSet 0 and 1 route the same way: break state 1 until
								// isBreakDone, then open-table state 6, then group state 11.
								case 0:
									if (!isBreakDone) {
										queueBallState(1);
										return;
									}
									if (hasBoard) {
										queueBallState(6);
										return;
									}
									queueBallState(11);
									return;
								case 1:
									if (!isBreakDone) {
										queueBallState(1);
										return;
									}
									if (hasBoard) {
										queueBallState(6);
										return;
									}
									queueBallState(11);
									return;
								case 2:
									queueBallState(23);
									return;
								default:
									queueBallState(18);
									return;
							}
						case 5:
							// Leaves the inner switch so that execution reaches queueBallState(18)
							// below.
							break;
						case 56:
							queueBallState(21);
							return;
						default:
							return;
					}
					queueBallState(18);
					return;
				}
				if (phase == 0) {
					// Clearing resultFlags here keeps bits from the previous shot out of this one.
					eventIndex = 0;
					resultFlags = 0;
					return;
				}
				return;
			case 1:
				// Printed on every call, in both phases, before the phase is tested.
				System.out.println(new StringBuffer().append("555 kState_Break_Entry s_isScratch:").append(isScratch)
						.toString());
				if (phase == 1) {
					advanceRuleStep();
					// The same bits can be ORed on several passes; OR keeps the result unchanged.
					if (ruleSet == 1 && bonusReady) {
						System.out.println("555 BOLA BLANCA DENTRO");
						resultFlags |= 1;
						resultFlags |= 0x40600;
						primaryMessage = 175;
						secondaryMessage = 182;
					}
					if (ruleSet == 1 && jumpShot) {
						if (chances == 2) {
							chances--;
						}
						resultFlags |= 0x50602;
						primaryMessage = 177;
						System.out.println("R4");
						secondaryMessage = 182;
					}
					// Break verdict: ruleSet 1 needs at least 2 counted rail contacts and no
					// scratch, the others need 4. For example, ruleSet 0 with 3 counted gets
					// 0x600 plus 1 if a contact happened, or 0x8000 if none did.
					if (eventBalls == null) {
						int cushionCount = countActiveBalls();
						if (ruleSet == 1) {
							if (cushionCount < 2 || isScratch) {
								if (firstContact) {
									resultFlags |= 1;
								} else {
									resultFlags |= 0x8000;
								}
								resultFlags |= 0x40600;
								System.out.println("RLL5");
								primaryMessage = 175;
								secondaryMessage = 182;
								if (chances == 2) {
									chances--;
								}
							}
						} else if (cushionCount < 4) {
							if (firstContact) {
								resultFlags |= 1;
							} else {
								resultFlags |= 0x8000;
							}
							resultFlags |= 0x600;
							primaryMessage = 175;
							secondaryMessage = 182;
						}
						// Bit 2 is set on every break that ends in this state, whether it was a
						// foul or not.
						resultFlags |= 2;
						queueBallState(-1);
						return;
					}
					// For ruleSet 1, three rail events leave railHitMask at 0b111, so the count
					// grows by one per event. Other games set one bit per ball.
					if ((eventType & 0x78) != 0) {
						if (ruleSet == 1) {
							railHitMask <<= 1;
							railHitMask |= 1;
						} else {
							railHitMask |= 1 << eventBall;
						}
					}
					// A pocket during the break leaves this state: the cue ball goes to 3, the 8
					// is handed to startBreak (except in ruleSet 2), and any other
					// ball saturates the rail count and moves to state 2.
					if (eventType == TYPE_POCKET) {
						if (eventBall == 0) {
							if (chances == 2) {
								chances--;
							}
							queueBallState(3);
							return;
						}
						if (ruleSet != 2 && eventBall == 8) {
							startBreak();
							return;
						}
						railHitMask |= 0xfffff;
						queueBallState(2);
						return;
					}
					if (eventType == 128) {
						if (chances == 2) {
							chances--;
						}
						queueBallState(4);
						return;
					}
					// In ruleSet 2 only the first contact is recorded. The ball that is not the
					// cue ball becomes firstHitBall, and firstHitFlag records whether it was
					// cueColorIndex.
					if (eventType == TYPE_BALL) {
						if (ruleSet == 2) {
							if (!firstContact) {
								firstContact = true;
								firstHitBall = eventBall;
								if (firstHitBall == 0) {
									firstHitBall = eventOtherBall;
								}
								firstHitFlag = firstHitBall == cueColorIndex;
								return;
							}
						} else {
							firstContact = true;
						}
					}
					return;
				}
				if (phase == 0) {
					// resultFlags is not cleared here because state 0 already did it at the start
					// of the shot.
					resultFlags |= 0x2000;
					firstContact = false;
					railHitMask = 0;
					return;
				}
				return;
			case 2:
				// State 2 follows a legal pot on the break. Fewer than 4 counted contacts is still
				// a foul outside ruleSet 1, and ruleSet 2 gets 0x20000 otherwise.
				if (phase == 1) {
					advanceRuleStep();
					if (eventBalls == null) {
						int cushionCount;
						if ((cushionCount = countActiveBalls()) < 4 && ruleSet != 1) {
							resultFlags |= 0x602;
							primaryMessage = 175;
							secondaryMessage = 182;
						} else if (ruleSet == 2) {
							resultFlags |= 0x20000;
						}
						queueBallState(-1);
						return;
					}
					if ((eventType & 0x78) != 0) {
						if (ruleSet == 1) {
							railHitMask <<= 1;
							railHitMask |= 1;
						} else {
							railHitMask |= 1 << eventBall;
						}
					}
					if (eventType == TYPE_POCKET) {
						if (eventBall == 0) {
							if (chances == 2) {
								chances--;
							}
							queueBallState(3);
							return;
						}
						// Potting the 8 after another ball sets the 0x400 message only outside
						// ruleSet 1.
						if (ruleSet != 2 && eventBall == 8) {
							resultFlags |= 0x200;
							primaryMessage = 176;
							if (ruleSet != 1) {
								resultFlags |= 0x400;
								secondaryMessage = 184;
							}
							startBreak();
							return;
						}
						railHitMask |= 0xfffff;
					}
					return;
				}
				return;
			// State 3 follows a pocketed cue ball on the break. Its verdict always includes 0x42,
			// and a short rail count adds the 0x200 or 0x600 message bits.
			case 3:
				if (phase == 1) {
					advanceRuleStep();
					if (eventBalls == null) {
						int cushionCount = countActiveBalls();
						if (ruleSet == 1) {
							if (cushionCount < 2) {
								resultFlags |= 0x242;
								primaryMessage = 175;
							} else {
								resultFlags |= 0x42;
							}
						} else if (cushionCount < 4) {
							primaryMessage = 175;
							secondaryMessage = 182;
							resultFlags |= 0x643;
						} else {
							resultFlags |= 0x42;
						}
						queueBallState(-1);
						return;
					}
					if ((eventType & 0x78) != 0) {
						if (ruleSet == 1) {
							railHitMask <<= 1;
							railHitMask |= 1;
						} else {
							railHitMask |= 1 << eventBall;
						}
					}
					if (eventType == TYPE_POCKET) {
						if (eventBall == 8) {
							resultFlags |= 0x600;
							primaryMessage = 176;
							secondaryMessage = 184;
							startBreak();
							return;
						}
						// Only object ballArray saturate the count; a repeated cue-ball pocket changes
						// nothing.
						if (eventBall != 0) {
							railHitMask |= 0xfffff;
						}
					}
					return;
				}
				return;
			// State 4 follows event 128 on the break. Whatever follows, the shot ends with 0x1643
			// unless the 8 drops.
			case 4:
				if (phase == 1) {
					advanceRuleStep();
					if (eventBalls == null) {
						resultFlags |= 0x1643;
						primaryMessage = 174;
						secondaryMessage = 180;
						queueBallState(-1);
						return;
					}
					if (eventType == TYPE_POCKET && eventBall == 8) {
						resultFlags |= 0x600;
						primaryMessage = 176;
						secondaryMessage = 184;
						startBreak();
						return;
					}
					return;
				}
				return;
			// State 6 is the open table. A pocket decides the next state, and the first contact
			// clears railHitMask so that only rails after it count.
			case 6:
				if (phase == 1) {
					advanceRuleStep();
					applyFaultPenalty();
					if (eventBalls == null) {
						// In ruleSet 1, a shot already carrying 0x40000 also gets 0x4000.
						if (ruleSet == 1 && (resultFlags & 0x40000) != 0) {
							resultFlags |= 0x44000;
						}
						// A foul only on the last chance: nothing touched a rail after the first
						// contact.
						if (railHitMask == 0 && chances == 1) {
							resultFlags |= 0x44200;
							primaryMessage = 177;
						}
						resultFlags |= 2;
						queueBallState(-1);
						return;
					}
					if ((eventType & 0x78) != 0) {
						railHitMask |= 1 << eventBall;
					}
					// Potting the cue ball goes to 8, potting the 8 sets the loss bit 0x10, and
					// any other ball sets 0x80. 0xfe00 covers bits 9 to 15, so ballArray 9 to 15 also
					// set 0x100; both ruleSet branches do the same.
					if (eventType == TYPE_POCKET) {
						if (eventBall == 0) {
							if (chances == 2) {
								chances--;
							}
							queueBallState(8);
							return;
						}
						if (eventBall == 8) {
							resultFlags |= 0x10;
							System.out.println("lost");
							queueBallState(-1);
							return;
						}
						if (ruleSet == 0) {
							if ((1 << eventBall & STRIPED_BALLS_MASK) != 0) {
								resultFlags |= 0x100;
							}
						} else if ((1 << eventBall & STRIPED_BALLS_MASK) != 0) {
							resultFlags |= 0x100;
						}
						resultFlags |= 0x80;
						queueBallState(7);
						return;
					}
					if (eventType == 128 && eventBall == 0) {
						if (chances == 2) {
							chances--;
						}
						queueBallState(9);
						return;
					}
					if (eventType == TYPE_BALL) {
						// If the first contact is between the cue ball and the 8 on an open table,
						// ruleSet 0 and 1 flag it with firstHitFlag and 0x4000 and continue in
						// state 7.
						if (eventBall == 0 && eventOtherBall == 8 || eventBall == 8 && eventOtherBall == 0) {
							if (!firstContact) {
								firstContact = true;
								if (ruleSet == 0 || ruleSet == 1) {
									firstHitFlag = true;
									resultFlags |= FOUL_MASK;
									queueBallState(7);
									return;
								}
							}
						} else if (!firstContact) {
							railHitMask = 0;
							firstContact = true;
							firstHitBall = eventBall;
							if (firstHitBall == 0) {
								firstHitBall = eventOtherBall;
							}
						}
					}
					return;
				}
				if (phase == 0) {
					railHitMask = 0;
					resultFlags |= 0x2000;
					firstContact = false;
					firstHitFlag = false;
					// 65278 is 0xFEFE, which sets bits 1 to 7 and 9 to 15: every numbered ball
					// except the 8 counts as the player's own while the table is open.
					ballMasks[(currentPlayer << 2) + 0] = 65278;
					return;
				}
				return;
			// State 7 follows a pot, or a first hit on the 8, on the open table. If firstHitFlag
			// is set on the last chance, 0x80 is withdrawn and the foul bits are added.
			case 7:
				if (phase == 1) {
					advanceRuleStep();
					applyFaultPenalty();
					if (eventBalls == null) {
						if (firstHitFlag && chances == 1) {
							resultFlags &= ~0x80;
							resultFlags |= 0x44202;
							primaryMessage = 177;
						}
						queueBallState(-1);
						return;
					}
					if (eventType == TYPE_POCKET) {
						// A cue-ball pot after the object ball cancels the 0x80 credit before
						// moving to state 8.
						if (eventBall == 0) {
							resultFlags &= ~0x80;
							resultFlags |= 2;
							if (chances == 2) {
								chances--;
							}
							queueBallState(8);
							return;
						}
						if (eventBall == 8) {
							System.out.println("lost2");
							resultFlags |= 0x10;
							queueBallState(-1);
							return;
						}
					}
					return;
				}
				return;
			// States 8 and 9 only wait for the shot to end and record their fixed verdicts; a late
			// 8-ball pot turns them into a loss.
			case 8:
				if (phase == 1) {
					advanceRuleStep();
					if (eventBalls == null) {
						resultFlags |= 0x40042;
						queueBallState(-1);
						return;
					}
					if (eventType == TYPE_POCKET && eventBall == 8) {
						System.out.println("lost3");
						resultFlags |= 0x10;
						queueBallState(-1);
						return;
					}
					return;
				}
				return;
			case 9:
				if (phase == 1) {
					advanceRuleStep();
					if (eventBalls == null) {
						resultFlags |= 0x41642;
						primaryMessage = 174;
						secondaryMessage = 180;
						queueBallState(-1);
						return;
					}
					if (eventType == TYPE_POCKET && eventBall == 8) {
						System.out.println("lost4");
						resultFlags |= 0x10;
						queueBallState(-1);
						return;
					}
					return;
				}
				return;
			// State 11 plays with groups assigned. railHitMask and pottedBallMask record what
			// happened after the first contact.
			case 11:
				if (phase == 1) {
					advanceRuleStep();
					applyFaultPenalty();
					if (eventBalls == null) {
						if (ruleSet == 1 && (resultFlags & 0x40000) != 0) {
							resultFlags |= 0x44000;
						}
						// On the last chance this is a foul if there was no contact at all, or if
						// after the first contact nothing touched a rail and nothing was pocketed.
						if (chances == 1 && (!firstContact || railHitMask == 0 && pottedBallMask == 0)) {
							resultFlags |= 0x44200;
							primaryMessage = 177;
						}
						resultFlags |= 2;
						queueBallState(-1);
						return;
					}
					if ((eventType & 0x78) != 0) {
						railHitMask |= 1 << eventBall;
					}
					// Pocket routing: cue ball to 14, 8 to 13, a ball in slot 0 to 12 with 0x2000,
					// and any other ball to 17.
					if (eventType == TYPE_POCKET) {
						pottedBallMask |= 1 << eventBall;
						if (eventBall == 0) {
							if (chances == 2) {
								chances--;
							}
							queueBallState(14);
							return;
						}
						if (eventBall == 8) {
							queueBallState(13);
							return;
						}
						if ((ballMasks[(currentPlayer << 2) + 0] & 1 << eventBall) != 0) {
							resultFlags |= 0x2000;
							queueBallState(12);
							return;
						}
						queueBallState(17);
						return;
					}
					if (eventType == 128 && eventBall == 0) {
						if (chances == 2) {
							chances--;
						}
						queueBallState(15);
						return;
					}
					if (eventType == TYPE_BALL && !firstContact) {
						railHitMask = 0;
						firstContact = true;
						firstHitBall = eventBall;
						if (firstHitBall == 0) {
							firstHitBall = eventOtherBall;
						}
						// firstHitFlag is true when the first ball hit is outside slot 1. That is
						// a foul at once in ruleSet 0, and on the last chance in other games.
						firstHitFlag = (ballMasks[(currentPlayer << 2) + 1] & 1 << firstHitBall) == 0;
						if (firstHitFlag && (chances == 1 || ruleSet == 0)) {
							resultFlags |= 0x44200;
							primaryMessage = 177;
							resultFlags |= 2;
						}
					}
					return;
				}
				if (phase == 0) {
					railHitMask = 0;
					pottedBallMask = 0;
					firstContact = false;
					return;
				}
				return;
			// State 12 follows a pot of the player's own ball. A wrong first hit still sets bit 2,
			// and the foul message is added only on the last chance.
			case 12:
				if (phase == 1) {
					advanceRuleStep();
					applyFaultPenalty();
					if (eventBalls == null) {
						if (firstHitFlag) {
							if (chances == 1) {
								resultFlags |= 0x44200;
								primaryMessage = 177;
							}
							resultFlags |= 2;
						}
						queueBallState(-1);
						return;
					}
					if ((eventType & 0x78) != 0) {
						railHitMask |= 1 << eventBall;
					}
					if (eventType == TYPE_POCKET) {
						pottedBallMask |= 1 << eventBall;
						if (eventBall == 0) {
							if (chances == 2) {
								chances--;
							}
							queueBallState(14);
							return;
						}
						if (eventBall == 8) {
							System.out.println("lost4");
							resultFlags |= 0x10;
							queueBallState(-1);
							return;
						}
					}
					return;
				}
				return;
			// State 13 follows the 8 being pocketed. At the end it walks the ballListHead list: any
			// ball left on the table that is in slot 0, or any ball left at all after a wrong
			// first hit, loses; otherwise 8 marks a win.
			case 13:
				if (phase == 1) {
					advanceRuleStep();
					if (eventBalls == null) {
						for (Ball ball = ballListHead; ball != null; ball = ball.next) {
							if (isTargetBall(ball) && ball != cueBall
									&& ((ballMasks[(currentPlayer << 2) + 0] & 1 << ball.id) != 0 || firstHitFlag)) {
								System.out.println("lost10");
								resultFlags |= 0x10;
								queueBallState(-1);
								return;
							}
						}
						System.out.println("win 2");
						resultFlags |= 8;
						queueBallState(-1);
						return;
					}
					if (eventType == TYPE_POCKET && eventBall == 0) {
						System.out.println("lost12");
						resultFlags |= 0x10;
						queueBallState(-1);
						return;
					}
					return;
				}
				if (phase == 0) {
					// This assignment replaces resultFlags, dropping the bits set earlier in the
					// shot.
					resultFlags = 8192;
					return;
				}
				return;
			// State 14 follows a cue-ball pot in the group game. The 8 loses, and the player's own
			// ballArray still set 0x2000.
			case 14:
				if (phase == 1) {
					advanceRuleStep();
					if (eventBalls == null) {
						resultFlags |= 0x40042;
						queueBallState(-1);
						return;
					}
					if (eventType == TYPE_POCKET) {
						if (eventBall == 8) {
							System.out.println("lost11");
							resultFlags |= 0x10;
							queueBallState(-1);
							return;
						}
						if ((ballMasks[(currentPlayer << 2) + 0] & 1 << eventBall) != 0) {
							resultFlags |= 0x2000;
						}
					}
					return;
				}
				return;
			case 15:
				if (phase == 1) {
					advanceRuleStep();
					if (eventBalls == null) {
						resultFlags |= 0x41642;
						primaryMessage = 174;
						secondaryMessage = 180;
						queueBallState(-1);
						return;
					}
					// Own-group pots return before the 8 test, so an 8 that is in slot 0 only sets
					// 0x2000 here.
					if (eventType == TYPE_POCKET && (ballMasks[(currentPlayer << 2) + 0] & 1 << eventBall) != 0) {
						resultFlags |= 0x2000;
						return;
					}
					if (eventType == TYPE_POCKET && eventBall == 8) {
						System.out.println("lost4");
						resultFlags |= 0x10;
						queueBallState(-1);
						return;
					}
					return;
				}
				return;
			// State 17 follows a pot of a ball outside slot 0. The 8 wins only if its bit is in
			// slot 0.
			case 17:
				if (phase == 1) {
					advanceRuleStep();
					if (eventBalls == null) {
						resultFlags |= 2;
						queueBallState(-1);
						return;
					}
					if ((eventType & 0x78) != 0) {
						railHitMask |= 1 << eventBall;
					}
					if (eventType == TYPE_POCKET) {
						if (eventBall == 0) {
							if (chances == 2) {
								chances--;
							}
							queueBallState(14);
							return;
						}
						if (eventBall == 8) {
							if ((ballMasks[(currentPlayer << 2) + 0] & 1 << eventBall) != 0) {
								System.out.println("win 1");
								resultFlags |= 8;
							} else {
								System.out.println("lost4");
								resultFlags |= 0x10;
							}
							queueBallState(-1);
							return;
						}
						resultFlags |= 0x2000;
						// Only ruleSet 1 goes on to state 12 when an own ball follows.
						if ((ballMasks[(currentPlayer << 2) + 0] & 1 << eventBall) != 0 && ruleSet == 1) {
							queueBallState(12);
							return;
						}
					}
					return;
				}
				return;
			case 18:
				if (challengeLoaded) {
					checkChallengeEvent(phase);
					return;
				}
				if (phase == 1) {
					advanceRuleStep();
					if (eventBalls == null) {
						// ballDirection drops once per shot, when the shot's events run out.
						ballDirection--;
						// first required ball still on the table, or 16 when all are pocketed
						int ballNumber;
						// Example: activeMask 0x0C (ballArray 2 and 3) with ball 2 pocketed and
						// ball 3 still on the table stops at 3; 16 means every required ball is
						// down.
						for (ballNumber = 1; ballNumber < 16
								&& ((activeMask & 1 << ballNumber) == 0 || ballArray[ballNumber].pocketed); ballNumber++) {}
						if (ballNumber == 16) {
							// Clearing all required ballArray wins, except that challenge types 0 and
							// 3 also need at least one legal pot and no illegal one.
							if (selectedChallenge != 3 && selectedChallenge != 0 || legalPot && !illegalPot) {
								System.out.println("win 3");
								resultFlags |= 8;
							} else {
								resultFlags |= 0x200;
								primaryMessage = 658;
								System.out.println("lost19");
								System.out.println("wp 2");
								resultFlags |= 0x10;
							}
						} else if (ballDirection == 0) {
							resultFlags |= 0x200;
							switch (selectedChallenge) {
								case 3:
									primaryMessage = 657;
									break;
								case 15:
									primaryMessage = 654;
									break;
								case 16:
									primaryMessage = 653;
									break;
								case 17:
									primaryMessage = 655;
									break;
								case 25:
									primaryMessage = 656;
									break;
								default:
									primaryMessage = 650;
									break;
							}
							System.out.println("lost20");
							resultFlags |= 0x10;
						} else if (selectedChallenge == 0 && (!legalPot || illegalPot)) {
							resultFlags |= 0x200;
							if (illegalPot) {
								primaryMessage = 658;
								System.out.println("wp 3");
							} else {
								primaryMessage = 652;
							}
							System.out.println("lost21");
							resultFlags |= 0x10;
						}
						queueBallState(-1);
						return;
					}
					// Type 3 accepts only ballsSnapshot[2], and type 0 accepts any pocket except
					// ballsSnapshot[0] and ballsSnapshot[1]. Other types set illegalPot, which only types 0
					// and 3 read.
					if (eventType == TYPE_POCKET && (activeMask & 1 << eventBall) != 0) {
						if (selectedChallenge == 3 && eventBalls[0].pocket == ballsSnapshot[2]
								|| selectedChallenge == 0 && eventBalls[0].pocket != ballsSnapshot[0] && eventBalls[0].pocket != ballsSnapshot[1]) {
							legalPot = true;
						} else {
							illegalPot = true;
						}
					}
					if (eventType == TYPE_POCKET && eventBall == 0) {
						resultFlags |= 0x200;
						primaryMessage = 173;
						System.out.println("lost22");
						resultFlags |= 0x10;
						queueBallState(-1);
						return;
					}
					if (eventType == 128 && eventBall == 0) {
						resultFlags |= 0x200;
						primaryMessage = 649;
						System.out.println("cboot 3");
						System.out.println("lost23");
						resultFlags |= 0x10;
						queueBallState(-1);
						return;
					}
					// The loss applies only when a two-ball event involves a ball outside the
					// mask.
					if (eventType == TYPE_BALL && lockMask != 15
							&& ((lockMask & 1 << eventBall) == 0 || (lockMask & 1 << eventOtherBall) == 0)) {
						resultFlags |= 0x200;
						primaryMessage = 660;
						System.out.println("mntaob 3");
						System.out.println("lost24");
						resultFlags |= 0x10;
						queueBallState(-1);
						return;
					}
					return;
				}
				if (phase == 0) {
					legalPot = false;
					illegalPot = false;
					return;
				}
				return;
			// State 19: any rail-type event or a cue-ball pot loses, an object-ball pot moves to
			// state 20, and ending without a pot loses.
			case 19:
				if (phase == 1) {
					advanceRuleStep();
					if (eventBalls == null) {
						System.out.println("lost25");
						resultFlags |= 0x210;
						primaryMessage = 652;
						queueBallState(-1);
						return;
					}
					if ((eventType & 0x78) != 0) {
						resultFlags |= 0x200;
						primaryMessage = 659;
						System.out.println("lost26");
						resultFlags |= 0x10;
						queueBallState(-1);
						return;
					}
					if (eventType == TYPE_POCKET) {
						if (eventBall == 0) {
							System.out.println("lost27");
							resultFlags |= 0x10;
							queueBallState(-1);
							return;
						}
						queueBallState(20);
						return;
					}
					if (eventType == 128 && eventBall == 0) {
						System.out.println("lost28");
						resultFlags |= 0x210;
						primaryMessage = 649;
						System.out.println("cboot 4");
						queueBallState(-1);
						return;
					}
					return;
				}
				if (phase == 0) {
					resultFlags = 0;
					resultFlags |= 0x2000;
					return;
				}
				return;
			case 20:
				if (phase == 1) {
					advanceRuleStep();
					if (eventBalls == null) {
						// The shot wins only if ballArray 2, 3, 4, 6, 9, 10 and 11 are all down;
						// otherwise it ends with neither the win bit nor the loss bit.
						if (ballArray[2].pocketed && ballArray[3].pocketed && ballArray[4].pocketed && ballArray[6].pocketed
								&& ballArray[9].pocketed && ballArray[10].pocketed && ballArray[11].pocketed) {
							System.out.println("win 4");
							resultFlags |= 8;
						}
						queueBallState(-1);
						return;
					}
					if ((eventType & 0x78) != 0) {
						System.out.println("lost29");
						resultFlags |= 0x210;
						primaryMessage = 659;
						queueBallState(-1);
						return;
					}
					if (eventType == TYPE_POCKET && eventBall == 0) {
						System.out.println("lost30");
						resultFlags |= 0x10;
						queueBallState(-1);
						return;
					}
					return;
				}
				return;
			// State 21 is the tutorial; difficulty decides which events end it with the loss bit
			// 0x10.
			case 21:
				if (phase == 1) {
					advanceRuleStep();
					if (eventBalls == null) {
						// Ball 3 must be pocketed in every step, and ball 9 as well in step 1.
						if (ballArray[3].pocketed && (difficulty != 1 || ballArray[9].pocketed)) {
							System.out.println("won tut1");
							resultFlags |= 8;
						} else {
							System.out.println("lost 13 (tutorial)");
							resultFlags |= 0x10;
						}
						queueBallState(-1);
						return;
					}
					if (difficulty != 2 && eventType == 256) {
						System.out.println("lost14 (tutorial)");
						resultFlags |= 0x10;
						queueBallState(-1);
						return;
					}
					// Until the first contact is recorded, step 1 accepts only eventBall 1 or 3,
					// other steps except 2 accept only 3, and step 2 checks nothing.
					if ((difficulty == 1 && eventBall != 1 || difficulty != 2 && difficulty != 1) && eventType == TYPE_BALL
							&& eventBall != 3 && !firstContact) {
						System.out.println("lost15 (tutorial)");
						resultFlags |= 0x10;
						queueBallState(-1);
						return;
					}
					// In step 2, every event that arrives while jumpShot is false ends the
					// tutorial as lost.
					if (difficulty == 2 && !jumpShot) {
						jumpShot = false;
						System.out.println("lost16 (tutorial)");
						resultFlags |= 0x10;
						queueBallState(-1);
						return;
					}
					if (eventType == TYPE_POCKET && eventBall == 0) {
						System.out.println("lost17 (tutorial)");
						resultFlags |= 0x10;
						queueBallState(-1);
						return;
					}
					if (eventType == 128 && eventBall == 0) {
						System.out.println("lost18 (tutorial)");
						resultFlags |= 0x10;
						queueBallState(-1);
						return;
					}
					if (eventType == TYPE_BALL) {
						firstContact = true;
					}
					return;
				}
				if (phase == 0) {
					firstHitFlag = false;
					firstContact = false;
					resultFlags = 0;
					resultFlags |= 0x2000;
					return;
				}
				return;
			// State 22 compares shots by counting events on the cue ball that carry 0x78 bits.
			// With 1 to 3 events the result depends on cueBallSwapped; with 0 or 4 and more the
			// 0x60a result and its messages are used.
			case 22:
				if (phase == 1) {
					advanceRuleStep();
					if (eventBalls == null) {
						if (pottedCount >= 1 && pottedCount < 4) {
							if (cueBallSwapped) {
								// 0x800 is cleared before the verdict. The higher cueBall.restY
								// gives 0x60a and the lower gives 0x608, which differ only in bit
								// 2; a tie sets 0xe22, which sets 0x800 again.
								resultFlags &= ~0x800;
								if (cueBall.restY > eightBall.restY) {
									System.out.println("win 9");
									resultFlags |= 0x60a;
									// The message depends on whether the avatar of the side named
									// by the index equals 10.
									if (playerCharacters[opponentIndex] == 10) {
										primaryMessage = 525;
										System.out.println("trickmaster win lag");
									} else {
										primaryMessage = 524;
									}
									secondaryMessage = 529;
								} else if (cueBall.restY < eightBall.restY) {
									System.out.println("win 6");
									resultFlags |= 0x608;
									if (playerCharacters[currentPlayer] == 10) {
										primaryMessage = 525;
										System.out.println("trickmaster win lag");
									} else {
										primaryMessage = 524;
									}
									secondaryMessage = 529;
								} else {
									resultFlags |= 0xe22;
									primaryMessage = 526;
									secondaryMessage = 530;
								}
							} else {
								// Without a score comparison, only 0x802 is recorded.
								resultFlags |= 0x802;
							}
							queueBallState(-1);
							return;
						}
						System.out.println("win 5");
						resultFlags |= 0x60a;
						primaryMessage = 527;
						secondaryMessage = 531;
						resultFlags &= ~0x800;
						queueBallState(-1);
						return;
					}
					if ((eventType & 0x78) != 0 && eventBall == 0) {
						pottedCount++;
					}
					return;
				}
				if (phase == 0) {
					pottedCount = 0;
					resultFlags |= 0x2000;
					return;
				}
				return;
			// State 23 is ruleSet 2 before the first contact. Any two-ball event leaves it, so
			// reaching the end here means nothing was hit.
			case 23:
				if (phase == 1) {
					advanceRuleStep();
					if (isBreakDone) {
						if (eventBalls == null) {
							if (!hintsEnabled) {
								resultFlags |= 0x4200;
								primaryMessage = 177;
							}
							resultFlags |= 2;
							queueBallState(-1);
							return;
						}
						if (eventType == TYPE_POCKET && eventBall == 0) {
							resultFlags |= 0x40;
							queueBallState(25);
							return;
						}
						if (eventType == 128 && eventBall == 0) {
							primaryMessage = 174;
							resultFlags |= 0x200;
							queueBallState(25);
							return;
						}
					} else {
						if (eventBalls == null) {
							resultFlags |= 0xc202;
							primaryMessage = 177;
							queueBallState(-1);
							return;
						}
						// On the break, a cue-ball pot or event 128 before any contact ends the
						// shot at once with 0x242.
						if (eventBall == 0 && (eventType == TYPE_POCKET || eventType == 128)) {
							primaryMessage = 175;
							resultFlags |= 0x242;
							queueBallState(-1);
							return;
						}
					}
					// A first hit on a ball other than cueColorIndex goes to state 25, unless
					// hintsEnabled is set; otherwise the shot continues in state 24.
					if (eventType == TYPE_BALL) {
						firstHitBall = eventBall == 0 ? eventOtherBall : eventBall;
						if (!hintsEnabled && firstHitBall != cueColorIndex) {
							queueBallState(25);
							return;
						}
						queueBallState(24);
						return;
					}
					// With hintsEnabled, the 9 can count even before any contact.
					if (eventType == TYPE_POCKET && eventBall == 9 && hintsEnabled) {
						calledBallMask |= 1 << eventBall;
						specialBallPotted = true;
					}
					return;
				}
				if (phase == 0) {
					calledBallMask = 0;
					specialBallPotted = false;
					return;
				}
				return;
			// State 24 follows a legal first hit. Phase 0 assumes a foul (0x4202), and a later
			// rail event or pot removes 0x4600.
			case 24:
				if (phase == 1) {
					advanceRuleStep();
					if (eventBalls == null) {
						if (calledBallMask == 0) {
							// On the break this counts set bits 0 to 16. For example, railHitMask
							// 0b1011 gives 3, which is below 4, so the break is a foul.
							if (!isBreakDone) {
								// number of ballArray that touched a rail
								int railCount = 0;
								for (int bit = 0; bit <= 16; bit++) {
									railCount += railHitMask >> bit & 1;
								}
								if (railCount < 4) {
									resultFlags |= 0x4202;
									primaryMessage = 177;
									queueBallState(-1);
									return;
								}
								resultFlags &= ~0x4600;
								resultFlags |= 2;
								queueBallState(-1);
								return;
							}
							if (railHitMask == 0 && !hintsEnabled) {
								resultFlags |= 0x4200;
								primaryMessage = 177;
							} else {
								resultFlags &= ~0x4600;
							}
							resultFlags |= 2;
							queueBallState(-1);
							return;
						}
						// Potting the 9 wins and removes bit 2, unless hintsEnabled is set, in
						// which case only specialBallPotted is set.
						if ((calledBallMask >> 9 & 1) != 0) {
							if (!hintsEnabled) {
								System.out.println("win 7");
								resultFlags |= 8;
								resultFlags &= ~2;
							} else {
								specialBallPotted = true;
							}
						} else {
							// Potting the target adds 0x20000. The mask is cleared, and bit 2 is
							// removed unless hintsEnabled is set.
							if ((calledBallMask >> cueColorIndex & 1) != 0) {
								resultFlags |= 0x20000;
							}
							calledBallMask = 0;
							if (!hintsEnabled) {
								resultFlags &= ~2;
							}
						}
						resultFlags &= ~0x4600;
						queueBallState(-1);
						return;
					}
					if (eventType == TYPE_POCKET && eventBall == 0) {
						resultFlags |= 0x40;
						queueBallState(25);
						return;
					}
					if (eventType == TYPE_POCKET && eventBall != 0) {
						calledBallMask |= 1 << eventBall;
						return;
					}
					// A rail contact satisfies the rule as well, so the preset foul bits are
					// removed.
					if ((eventType & 0x78) != 0) {
						railHitMask |= 1 << eventBall;
						resultFlags &= ~0x4600;
					}
					return;
				}
				if (phase == 0) {
					railHitMask = 0;
					primaryMessage = 177;
					resultFlags |= 0x4202;
					return;
				}
				return;
			// State 25 follows a wrong first hit or a cue-ball pot. Phase 0 marks 0x4000, and the
			// shot always ends with bit 2.
			case 25:
				if (phase == 1) {
					advanceRuleStep();
					if (eventBalls == null) {
						if (calledBallMask == 0) {
							int railCount = 0;
							int bit = 0;
							resultFlags |= 2;
						} else if ((calledBallMask >> 9 & 1) != 0) {
							specialBallPotted = true;
							resultFlags |= 2;
							resultFlags &= ~0x400;
						} else {
							// Potting the target, or any pot before isBreakDone, adds 0x20000.
							if ((calledBallMask >> cueColorIndex & 1) != 0 || !isBreakDone) {
								resultFlags |= 0x20000;
							}
							calledBallMask = 0;
							resultFlags |= 2;
						}
						queueBallState(-1);
						return;
					}
					if (eventType == TYPE_POCKET && eventBall != 0) {
						calledBallMask |= 1 << eventBall;
					}
					return;
				}
				if (phase == 0) {
					resultFlags |= FOUL_MASK;
					return;
				}
				return;
			// Negative or unlisted states do nothing, so calls made after queueBallState(-1) have no
			// effect here.
			default:
				return;
		}
	}


    /*
     * Checks each shot of a pool challenge against its rules, and plans cue-ball shots using 14-bit
     * fixed-point numbers, where 16384 means 1.0. resetChallenge and applyChallengeRules copy one row
     * of challengeRules into static fields. checkChallengeEvent tests each shot event against those
     * fields; on failure it sets resultFlags, stores a message id in primaryMessage and calls
     * queueBallState(-1). The planner seeds root nodes with buildInitialNodes or buildNodesAround.
     * processNodes then grows one pass of nodes through tryMove (a direct line) or planPath (a cushion
     * bank), and scoreShot rates each cue-ball path through computeScore and keeps the best slot.
     * updateCamera turns a chosen slot into an aim vector and a power value, and all of this state is
     * static and shared between these methods.
     */

	public static boolean m_isSmallRes = false;
	public static int previousIndex = -1;
	public static int selectedIndex = -1;
	public static int savedIndex = -1;
	public static int cachedIndex = -1;
	public static int targetIndex = -1;
	public static int lastIndex = -1;
	static int animIdx;
	static int streakTime;

	static long lastEventTime;

	public static int firstTouchBall;

	public static boolean forcePocketEveryShot;
	public static boolean forceNoCushion;
	public static int relativeString1Id;
	public static int relativeString2Id;

	//bitmask of ballsSnapshot that can't be used as target pocket
	public static int lockedPockets;
	public static boolean ballPocketedThisShot;

	static int frameIndex;
	static int nodeIndex;
	static Ball candidateBall;
	/**
	 * Highest scoreShot result so far, and the plannedShots slot that produced it.
	 */
	static int bestShotScore;
	static int bestShotIndex;
	static int maxPlanCount;
	static int planTries;
	public static int[] defaultTable;
	public static int[] activeTable;

	private static void resetChallenge()
	{
			firstTouchBall = -1;
			forcePocketEveryShot = false;
			forceNoCushion = false;
			relativeString1Id = 0;
			relativeString2Id = 0;
			lockedPockets = 0;
			// Every bit set, so collision checks allow contact with any ball; one shot is allowed
			// until a challenge row changes it.
			lockMask = 0xFFFFFFFF;
			ballDirection = 1;
			activeMask = 0;
			ballInHandRestricted = false;
			challengeLoaded = false;
			// Entries 0 to 14 are cleared to -1, meaning no required pocket.
			for (int i1 = 0; i1 < 15; i1++) {
				ballToPocket[i1] = -1;
			}

	}

	private static void applyChallengeRules(int i1)
	{
		// The flag is set even when the row is null, and in that case every other field keeps its
		// earlier value.
		challengeLoaded = true;
		int[] rules = challengeRules[i1];
		System.out.println(new StringBuffer().append("Set challenge rules:").append(i1).toString());
		if (rules == null) {
			return;
		}
		System.out.println("ALL_BALL:-1, NO_POCKETS:0");
		firstTouchBall = rules[0];
		System.out.println(new StringBuffer().append("\ts_forceFirstTouchBall:").append(firstTouchBall).toString());
		forcePocketEveryShot = rules[4] == 1;
		System.out.println(new StringBuffer().append("\ts_forcePocketBallEveryShot:").append(forcePocketEveryShot).toString());
		forceNoCushion = rules[6] == 1;
		System.out.println(new StringBuffer().append("\ts_forceNoCushion:").append(forceNoCushion ? "true" : "false").toString());
		lockedPockets = rules[2];
		System.out.println(new StringBuffer().append("\ts_lockedPockets:").append(lockedPockets).toString());
		relativeString1Id = rules[7];
		System.out.println(new StringBuffer().append("\ts_relativeString_1:").append(getText(relativeString1Id)).toString());
		relativeString2Id = rules[8];
		System.out.println(new StringBuffer().append("\ts_relativeString_2:").append(getText(relativeString2Id)).toString());
		lockMask = rules[1];
		System.out.println(new StringBuffer().append("\ts_challengeBallsThatCanBeTouched:").append(lockMask).toString());
		ballDirection = rules[3];
		System.out.println(new StringBuffer().append("\ts_challengeNumberOfShotRemaining:").append(ballDirection).toString());
		ballInHandRestricted = rules[5] == 1;
		System.out.println(new StringBuffer().append("\ts_isBallInHandRestricted:").append(ballInHandRestricted ? "true" : "false")
				.toString());
		// The tail of the row is read in (ball, pocket) pairs. For example, a pair 3, 5 sets bit
		// 0x8 in activeMask and ballToPocket[3] = 5.
		for (int i2 = 9; i2 < rules.length; i2 += 2) {
			activeMask |= 1 << rules[i2];
			ballToPocket[rules[i2]] = rules[i2 + 1];
			System.out.println(new StringBuffer().append("\tball").append(rules[i2]).append(" to pocket:")
					.append(rules[i2 + 1]).toString());
		}
	}

	private static void checkChallengeEvent(int event)
	{
		// Event 1 reports something that happened during a shot, or the shot's end when
		// eventBalls is null; event 0 starts a new shot.
		if (event == 1)
		{

			advanceRuleStep();

			// End-of-shot checks, in this order: pocketing rule, cue ball off the table, required
			// ballArray all down, then shots left.
			if (eventBalls == null)
			{
				if (!ballPocketedThisShot && forcePocketEveryShot)
				{
					System.out.println("chal lose no balls pocketed in this shot");
					resultFlags |= 0x200;
					primaryMessage = 652;
					resultFlags |= 0x10;
					queueBallState(-1);
					return;
				}
				if (cueBall.offTable)
				{
					System.out.println("cueball out of table. Challenge failed");
					resultFlags |= 0x200;
					primaryMessage = 649;
					resultFlags |= 0x10;
					queueBallState(-1);
					return;
				}
				int i3;

				// The loop stops at the first required ball still in play; if it runs to 16, every
				// required ball is down. With activeMask at 0 it always reaches 16 and counts as a
				// win.
				for (i3 = 1; i3 < 16; i3++) {
					if (((activeMask & (1 << i3)) != 0) && (!ballArray[i3].pocketed || ballArray[i3].offTable)) {
						break;
					}
				}
				if (i3 == 16) {
					System.out.println("chal win 1");
					resultFlags |= 8;
				} else if (ballDirection == 0) {
					System.out.println("chal lose no shots left");
					resultFlags |= 0x200;
					primaryMessage = relativeString1Id;
					resultFlags |= 0x10;
				}
				queueBallState(-1);
				return;
			}
			// A no-cushion challenge fails on any contact whose eventType has a bit of 0x78
			// set.
			if (forceNoCushion && (eventType & 0x78) != 0)
			{
				System.out.println("chal lose force no cushion");
				resultFlags |= 0x200;
				primaryMessage = 659;
				resultFlags |= 0x10;
				queueBallState(-1);
				return;
			}
			if (eventType == TYPE_POCKET) {
				System.out.println(new StringBuffer().append("ball in pocket:").append(eventBall).toString());
			}
			if (eventType == TYPE_POCKET && (activeMask & (1 << eventBall)) != 0)
			{
				System.out.println(new StringBuffer().append("checking if ball is in the right pocket -> target:")
						.append(ballToPocket[eventBall]).toString());
				// ballToPocket gives a pocket number, which is turned into the pocket body through
				// ballsSnapshot before comparing it with the piece's actual pocket.
				if ((ballToPocket[eventBall] != -1) && (eventBalls[0].pocket !=
						ballsSnapshot[ballToPocket[eventBall]]))
				{
					System.out.println("chal lose wrong pocket");
					resultFlags |= 0x200;
					primaryMessage = 658;
					resultFlags |= 0x10;
					queueBallState(-1);
					return;
				}

				// Each set bit of lockedPockets marks pocket i3 as one that no required ball may
				// enter.
				for (int i3 = 0; i3 < 6; i3++)
				{
					if (((1 << i3) & lockedPockets) != 0 && eventBalls[0].pocket ==
							ballsSnapshot[i3])
					{
						System.out.println("chal lose locket pocket");
						resultFlags |= 0x200;
						primaryMessage = 658;
						resultFlags |= 0x10;
						queueBallState(-1);
						return;
					}
				}

				ballPocketedThisShot = true;
				System.out.println("chal pocket a valid ball");
			}
			if (eventType == TYPE_POCKET && eventBall == 0)
			{
				System.out.println("chal lose cue ball pocketed");
				resultFlags |= 0x200;
				primaryMessage = 648;
				resultFlags |= 0x10;
				queueBallState(-1);
				return;
			}
			if (eventType == 128 && eventBall == 0)
			{
				resultFlags |= 0x200;
				primaryMessage = 649;
				System.out.println("cboot 1");
				resultFlags |= 0x10;
				queueBallState(-1);
				return;
			}
			// Both ballArray in the contact must be allowed by lockMask. The cue ball is id 0, so its
			// bit is also tested.
			if (eventType == TYPE_BALL)
			{
				int mask0 = 1 << eventBall;
				int mask1 = 1 << eventOtherBall;
				if (((lockMask & mask0) == 0) || ((lockMask & mask1) == 0))
				{
					resultFlags |= 0x200;
					primaryMessage = 660;
					System.out.println(new StringBuffer().append("mntaob 1 -> iball0:").append(mask0).append(" iball1:")
							.append(mask1).append(" s_challengeBallsThatCanBeTouched&iball0:").append(lockMask & mask0)
							.append(" s_challengeBallsThatCanBeTouched&iball1:").append(lockMask & mask1).toString());
					resultFlags |= 0x10;
					queueBallState(-1);
					return;
				}
				// firstTouchBall is compared with the ball masks, and a mask of 1 (the cue ball)
				// is ignored. For example, with firstTouchBall 0x20, a cue ball hitting ball 5
				// gives masks 1 and 0x20, which passes. The field is then cleared, so only the
				// first contact of the challenge is checked.
				if (firstTouchBall != -1)
				{

					if (((mask0 != 1) && mask0 != firstTouchBall)
							|| ((mask1 != 1) && mask1 != firstTouchBall)) {
						resultFlags |= 0x200;
						primaryMessage = 660;
						System.out.println("mntaob 2");
						resultFlags |= 0x10;
						queueBallState(-1);
					}
					else
					{
						firstTouchBall = -1;
					}
				}
			}
		}
		if (event == 0)
		{
			ballDirection--;
			ballPocketedThisShot = false;
		}
	}

	/**
	 * Writes into offset, in fixed point, a random point near (147, -420): x moves by up to ±41
	 * and y by up to 41 downward. The y range is nextInt(42 - i1), so a larger x offset leaves
	 * less y travel.
	 */
	private static void applyRandomOffset(int[] offset) {
		int i1 = FixedMath.randomBelow(42);
		int i2 = -FixedMath.randomBelow(42 - i1);
		int sign;
		FixedMath.setVectorXY(offset, ((sign = FixedMath.randomBelow(2)) < 1 ? -i1 : i1) + 147 << 14, i2 - 420 << 14);
	}

	private static void copyDefaultTable()
	{
		defaultTable = new int[154];
		for (int i1 = 0; i1 < 11; i1++)
		{
			for (int i2 = 0; i2 < 14; i2++) {
				defaultTable[i1 * 14 + i2] = activeTable[140 + i2];
			}
		}
	}

	private static void loadTable()
	{
		byte[] data;
		setReadBuffer(data = getLibEntry(0));
		ballStartPositions = new int[154];
		for (int i1 = 0; i1 < 11; i1++) {
			for (int i2 = 0; i2 < 14; i2++) {
				// Columns 0 to 6 and 11 are read as hundredths and turned into fixed point,
				// columns 7 to 10 as whole numbers, and columns 12 to 13 as raw bytes.
				if (i2 <= 6) {
					ballStartPositions[i1 * 14 + i2] = (readInt() << 14) / 100;
				}
				else if (i2 == 11) {
					ballStartPositions[i1 * 14 + i2] = (readInt() << 14) / 100;
				}
				else if (i2 <= 10) {
					ballStartPositions[i1 * 14 + i2] = readInt() << 14;
				}
				else {
					ballStartPositions[i1 * 14 + i2] = readByte();
				}
			}
		}

		clearReadBuffer();

		// The read buffer is cleared first, and activeTable is assigned before copyDefaultTable,
		// because that method copies from activeTable.
		buildInitialNodes();

		activeTable = ballStartPositions;

		copyDefaultTable();
	}

	private static void clearTables()
	{
		ballStartPositions = null;
		activeTable = null;
	}

	/**
	 * Fills the preallocated node at maxPlanCount and returns its index. Position and vector are
	 * copied into the node's own reused int[2] arrays, and a null argument stores (0,0). The score
	 * array and the parent are kept as references, not copied.
	 */
	private static int recordNode(Ball ball, int[] pos, int[] vel, int[] dir, Object[] entry)
	{
		Object[] node;
		(node = nodes[maxPlanCount])[0] = ball;

		if (node[1] == null) {
			node[1] = new int[2];
		}
		if (pos != null) {
			FixedMath.setVector((int[]) node[1], pos);
		}
		else {
			FixedMath.setVectorXY((int[]) node[1], 0, 0);
		}
		if (node[2] == null) {
			node[2] = new int[2];
		}
		if (vel != null) {
			FixedMath.setVector((int[]) node[2], vel);
		}
		else {
			FixedMath.setVectorXY((int[]) node[2], 0, 0);
		}

		node[4] = dir;
		node[3] = entry;
		return maxPlanCount++;
	}

	/**
	 * Stores a node index in the next three-int slot and returns that slot's number.
	 */
	private static int reserveFlagSlot(int value)
	{
		plannedShots[planTries * 3 + 0] = value;
		return planTries++;
	}

	/**
	 * Works out, and caches in entry[4], the node's score data: [0] score, [1] path length and [2]
	 * a demand value that grows with each bounce. Recursion ends at root nodes, whose entry[4]
	 * came from recordNode. A failed node caches 0, so later calls return at once.
	 */
	private static int computeScore(Object[] entry)
	{
		if (entry[4] != null) {
			int[] result;
			return (result = (int[]) entry[4])[0];
		}
		int[] result = new int[4];
		entry[4] = result;
		Object[] parent = (Object[]) entry[3];
		result[0] = computeScore(parent);
		if (result[0] == 0) {
			result[0] = 0;
			return 0;
		}
		int[] parentData = (int[]) parent[4];
		Object o = null;
		Object o1 = null;

		Object o2 = null;
		int[] dir = FixedMath.copyVector((int[]) entry[2]);
		Ball ball = (Ball) parent[0];
		int[] vel = FixedMath.copyVector((int[]) parent[2]);
		result[1] = FixedMath.vectorLength(dir);
		result[2] = parentData[2];
		FixedMath.normalizeVector(dir);
		FixedMath.normalizeVector(vel);

		int scale = 16384;
		// After a type-8 body, the demand is doubled: x << 28 / 8192 >> 14 equals 2x.
		if (ball.type == 8) {
			result[2] = (int) (((long) parentData[2] << 28) / 8192L >> 14);
		}
		else if (ball.type == TYPE_BALL) {
			// After a type-1 body, the cosine between this vector and the parent's gives the score
			// factor, and the demand is divided by it. For example, a cosine of 8192 (0.5) halves
			// the score and doubles the demand. A cosine of zero or below means the path turns
			// back, so the score is 0.
			if (vel[0] != 0 || vel[1] != 0) {
				scale = FixedMath.dotVector(dir, vel);
			}
			if (scale <= 0) {
				result[0] = 0;
				return 0;
			}
			result[2] = (int) (((long) result[2] << 28) / scale >> 14);
			result[0] = (int) ((long) parentData[0] * scale >> 14);
		}
		result[2] = Ball.requiredStartSpeed(result[2], result[1]);
		result[1] += parentData[1];
		// Paths whose demand goes over 32768 (2.0) are dropped.
		if (result[2] > 32768) {
			result[0] = 0;
		}
		entry[4] = result;
		return result[0];
	}

	private static int scoreShot(int i1)
	{
		int i2 = i1 * 3;
		Object[] entry;
		Object[] parent;
		Ball ball = (Ball) (parent = (Object[]) (entry = nodes[plannedShots[i2 + 0]])[3])[0];
		Object o = null;
		plannedShots[i2 + 1] = computeScore(entry);
		if (plannedShots[i2 + 1] == 0) {
			plannedShots[i2 + 2] = 0;
			return 0;
		}
		// Paths scoring below the current player's table column 6 are rejected before the rule
		// simulation.
		if (plannedShots[i2 + 1] < ballStartPositions[playerCharacters[currentPlayer] * 14 + 6]) {
			plannedShots[i2 + 2] = 0;
			return 0;
		}
		int i3 = 0;
		int i4 = -1;
		int i5 = 0;
		Object[] walk = nodes[plannedShots[i2 + 0]];
		ballHistoryCount = 0;
		// Walks from the shot node to its root, summing vector lengths in i5 and steps in i4, and
		// noting any type-8 body. Contact pairs are recorded, but after a body that is not type 1
		// the previous body is carried forward, so the next pair skips over it.
		for (; walk != null; walk = (Object[]) walk[3]) {
			Ball ball1 = (Ball) walk[0];
			i5 += FixedMath.vectorLength((int[]) walk[2]);
			i4++;
			if (ball1.type == 8) {
				i3 = 1;
			}
			if (ball != null && ball1 != null) {
				if (ball1.type != TYPE_BALL) {

					addCollisionPair(ball, ball1);
					ball1 = ball;
				}
				else {
					addCollisionPair(ball1, ball);
				}
			}
			ball = ball1;
		}

		buildPathTree();
		primaryMessage = -1;
		secondaryMessage = -1;
		lastEventTime = -1;
		// The rule multiplier starts at 1.0. A win (bit 8) gives 4.0; other flags halve it or
		// quarter it, and a failure (0x10) without 0x20 rejects the shot.
		plannedShots[i2 + 2] = 16384;
		if ((resultFlags & 8) != 0) {
			plannedShots[i2 + 2] <<= 2;
		}
		else {
			if ((resultFlags & 0x40) != 0) {
				plannedShots[i2 + 2] >>= 1;
			}
			if ((resultFlags & 0x2000) == 0 && ruleSet != 2) {
				plannedShots[i2 + 2] >>= 1;
			}
			else if ((resultFlags & 0x2000) == 0
					&& (resultFlags & 0x20000) == 0 && ruleSet == 2) {
				plannedShots[i2 + 2] >>= 1;
			}
			if ((resultFlags & 0x40000) != 0 || (resultFlags & FOUL_MASK) != 0) {
				plannedShots[i2 + 2] >>= 1;
			}
			if ((resultFlags & 2) != 0) {
				plannedShots[i2 + 2] >>= 1;
			}
			if ((resultFlags & 0x20) != 0) {
				plannedShots[i2 + 2] >>= 2;
			}
			else if ((resultFlags & 0x10) != 0) {
				plannedShots[i2 + 2] = 0;
				return 0;
			}
		}
		if (i3 != 0) {
			plannedShots[i2 + 1] = (int) (plannedShots[i2 + 1] * 8192L >> 14);
		}
		// Scales the score by 1 - i5/(8 * screenHeight). For example, a path two screen heights
		// long keeps 0.75 of the score.
		if (i5 > 0) {
			plannedShots[i2 + 1] = (int) ((long) plannedShots[i2 + 1]
					* (16384 - (int) (((long) i5 << 28) / (screenHeight << 3 << 14) >> 14)) >> 14);
		}
		// 4398046511104 is 2^42, so the factor is 16384/(i4 - 1). A path with i4 = 3 keeps half
		// its score.
		if (i4 > 1) {
			plannedShots[i2 + 1] = (int) ((long) plannedShots[i2 + 1]
					* (int) (4398046511104L / (i4 - 1 << 14) >> 14) >> 14);
		}
		int result = plannedShots[i2 + 1];
		for (int i7 = 2; i7 < 3; i7++) {
			result = (int) ((long) result * plannedShots[i2 + 2] >> 14);
		}
		return result;
	}

	/**
	 * Sets cameraOffset to the aim vector of slot i1. With followCue and a parent node, it points
	 * from the cue ball to the parent body. Otherwise the node's own vector is used.
	 */
	private static void updateCamera(int i1)
	{
		Object[] entry;
		int[] data = (int[]) (entry = nodes[plannedShots[i1 * 3 + 0]])[4];
		if (followCue) {
			Object[] parent;
			if ((parent = (Object[]) entry[3]) != null) {
				Ball ball = (Ball) parent[0];
				FixedMath.setVectorXY(cameraOffset, ball.x - cueBall.x, ball.y - cueBall.y);
			}
			else {
				FixedMath.setVector(cameraOffset, (int[]) entry[2]);
			}
		}
		else {
			FixedMath.setVector(cameraOffset, (int[]) entry[2]);
		}
		int i2;
		// A nonzero column 11 rotates the aim by a random angle taken from a range of about
		// ±column 11.
		if ((i2 = ballStartPositions[playerCharacters[currentPlayer] * 14 + 11]) != 0) {
			int i3 = 10 * (i2 - FixedMath.nextRandom() % ((i2 << 1) - 1)) >> 12;
			FixedMath.rotateVector(cameraOffset, i3);
		}
		shotPower = computePower(data[2]);
		FixedMath.setVectorXY(aimPos, 0, 0);
		cuePlaced = false;
	}

	/**
	 * Traces the probe along its velocity and counts the move as clear when Ball.trace returns at
	 * least 1016 of 1024.
	 */
	private static boolean canMoveTo(Ball ball)
	{
		ball.probe.traceFlag = 1;
		int a1;
		// Long vertical moves are traced in two halves from the midpoint, then the probe's
		// position and full velocity are restored.
		if (FixedMath.abs(ball.probe.velocity[1]) > 1769472) {
			FixedMath.setVectorXY(ball.probe.velocity, ball.probe.velocity[0] >> 1, ball.probe.velocity[1] >> 1);
			if ((a1 = Ball.trace(Ball.simulationSet, 1024, false, true, false)) >= 1016) {
				ball.probe.setPosition(ball.probe.x + ball.probe.velocity[0], ball.probe.y + ball.probe.velocity[1]);
				a1 = Ball.trace(Ball.simulationSet, 1024, false, true, false);
				ball.probe.setPosition(ball.x, ball.y);
			}
			FixedMath.setVectorXY(ball.probe.velocity, ball.probe.velocity[0] << 1, ball.probe.velocity[1] << 1);
		}
		else {
			a1 = Ball.trace(Ball.simulationSet, 1024, false, true, false);
		}
		ball.probe.traceFlag = 0;
		if (a1 >= 1016) {
			return true;
		}
		return false;
	}

	// tries a bank shot off each of the four cushions
	private static void planPath(Ball ball, Object[] entry)
	{
		ball.probe.x = ball.x;
		ball.probe.y = ball.y;
		ball.probe.velocity[0] = 0;
		ball.probe.velocity[1] = 0;
		int[] target;
		// Targets outside the rectangle whose x runs from 581632 to 4218880 and y from -8691712 to
		// -1810432 are skipped; the same edges serve as the four cushion lines below.
		if ((target = (int[]) entry[1])[0] < 581632 || target[0] > 4218880 || target[1] < -8691712
				|| target[1] > -1810432) {
			return;
		}
		int[] edge = new int[2];
		for (int i1 = 0; i1 < 4; i1++) {

			// Stops at 58 so that the two nodes recorded per cushion stay under processNodes'
			// limit of 60.
			if (maxPlanCount >= 58) {
				ball.probe.velocity[0] = 0;
				ball.probe.velocity[1] = 0;
				return;
			}
			ball.probe.setPosition(ball.x, ball.y);
			switch (i1) {
				case 0: {
					int i2 = target[1] - ball.probe.y;
					int i3;
					// Mirror rule: the bounce falls at the share i3/i4 of the way along. For
					// example, a ball 20 units from the cushion and a target 60 units from it give
					// 20/80, so the bounce y is the ball y plus a quarter of the difference in y.
					int i4 = (i3 = 581632 - ball.probe.x) + 581632 - target[0];
					edge[0] = 581632;
					edge[1] = ball.probe.y + (int) ((long) i2 * (int) (((long) i3 << 28) / i4 >> 14) >> 14);
					break;
				}
				case 1: {
					int i2 = target[0] - ball.probe.x;
					int i3;
					int i4 = (i3 = -1810432 - ball.probe.y) - 1810432 - target[1];
					edge[0] = ball.probe.x + (int) ((long) i2 * (int) (((long) i3 << 28) / i4 >> 14) >> 14);
					edge[1] = -1810432;
					break;
				}
				case 2: {
					int i2 = target[1] - ball.probe.y;
					int i3;
					int i4 = (i3 = 4218880 - ball.probe.x) + 4218880 - target[0];
					edge[0] = 4218880;
					edge[1] = ball.probe.y + (int) ((long) i2 * (int) (((long) i3 << 28) / i4 >> 14) >> 14);
					break;
				}
				case 3: {
					int i2 = target[0] - ball.probe.x;
					int i3;
					int i4 = (i3 = -8691712 - ball.probe.y) + (-8691712 - target[1]);
					edge[0] = ball.probe.x + (int) ((long) i2 * (int) (((long) i3 << 28) / i4 >> 14) >> 14);
					edge[1] = -8691712;
					break;
				}
				default:
					break;
			}
			// Side cushions (0 and 2) accept bounce y only from -4423680 to -458752, outside the
			// band from -2654208 to -2228224. Cushions 1 and 3 accept bounce x only from 425984 to
			// 2359296.
			if (i1 != 0 && i1 != 2
					|| edge[1] <= -458752 && (edge[1] >= -2228224 || edge[1] <= -2654208)
					&& edge[1] >= -4423680) {
				if (i1 != 1 && i1 != 3 || edge[0] >= 425984 && edge[0] <= 2359296) {
					if (edge[0] < 581632 || edge[0] > 4218880 || edge[1] < -8691712
							|| edge[1] > -1810432) {
						FixedMath.setVectorXY(ball.probe.velocity, 0, 0);
					}
					else {
						FixedMath.setVectorXY(ball.probe.velocity, edge[0] - ball.probe.x, edge[1] - ball.probe.y);
						// Both legs must be clear: ball to bounce point, then bounce point to
						// target.
						if (edge[0] > 491520 && edge[0] < 4308992 && edge[1] > -8781824
								&& edge[1] < -1720320 && canMoveTo(ball)) {
							ball.probe.setPosition(edge[0], edge[1]);
							FixedMath.setVectorXY(ball.probe.velocity, target[0] - edge[0], target[1] - edge[1]);
							if (canMoveTo(ball)) {
								ball.probe.setPosition(edge[0], edge[1]);
								FixedMath.setVectorXY(ball.probe.velocity, target[0] - edge[0], target[1] - edge[1]);
								// Records a cushion node aimed at the target, then the ball's node
								// aimed at the cushion, as its child.
								int a1 = recordNode(Ball.cushion, edge, ball.probe.velocity, null, entry);
								ball.probe.setPosition(ball.x, ball.y);
								FixedMath.setVectorXY(ball.probe.velocity, edge[0] - ball.probe.x, edge[1] - ball.probe.y);
								int a2 = recordNode(ball, null, ball.probe.velocity, null, nodes[a1]);
								if (ball == cueBall && planTries < 8) {
									int i2;
									int i3;
									// A zero score frees the slot and drops both nodes again.
									if ((i3 = scoreShot(i2 = reserveFlagSlot(a2))) == 0) {
										planTries--;
										maxPlanCount -= 2;
									}
									else if (bestShotScore < i3) {
										bestShotScore = i3;
										bestShotIndex = i2;
									}
								}
								else {
									// For an object ball, the node position becomes the point
									// 180224 behind the ball, against its direction of travel.
									// Later cue-ball passes aim at that point, and if it lies off
									// the table both nodes are dropped.
									int[] back = (int[]) nodes[a2][1];
									FixedMath.setVectorXY(ball.probe.velocity, edge[0] - ball.probe.x, edge[1] - ball.probe.y);
									ball.probe.x = ball.x;
									ball.probe.y = ball.y;
									FixedMath.setVector(back, ball.probe.velocity);
									FixedMath.normalizeVector(back);
									FixedMath.scaleVector(back, -180224);
									FixedMath.setVectorXY(back, ball.probe.x + back[0], ball.probe.y + back[1]);
									if (back[0] < 581632 || back[0] > 4218880 || back[1] < -8691712
											|| back[1] > -1810432) {
										maxPlanCount -= 2;
									}
								}
							}
						}
					}
				}
				else {
					FixedMath.setVectorXY(ball.probe.velocity, 0, 0);
				}
			}
			else {
				FixedMath.setVectorXY(ball.probe.velocity, 0, 0);
			}
		}
		ball.probe.x = ball.x;
		ball.probe.y = ball.y;
		FixedMath.setVectorXY(ball.probe.velocity, 0, 0);
	}

	/**
	 * Same as planPath but along a straight line from the ball to entry[1]: the cue ball's path is
	 * scored, and an object ball's node gets the point behind it that the cue ball must reach.
	 */
	private static void tryMove(Ball ball, Object[] entry)
	{
		ball.probe.x = ball.x;
		ball.probe.y = ball.y;
		ball.probe.velocity[0] = 0;
		ball.probe.velocity[1] = 0;
		int[] target = (int[]) entry[1];
		FixedMath.setVectorXY(ball.probe.velocity, target[0] - ball.probe.x, target[1] - ball.probe.y);
		if (canMoveTo(ball)) {
			int a1 = recordNode(ball, null, ball.probe.velocity, null, entry);
			if (ball == cueBall) {
				int i1;
				int i2;
				if ((i2 = scoreShot(i1 = reserveFlagSlot(a1))) == 0) {
					planTries--;
					maxPlanCount--;
				}
				else if (bestShotScore < i2) {
					bestShotScore = i2;
					bestShotIndex = i1;
				}
			}
			else {
				int[] back;
				(back = (int[]) nodes[a1][1])[0] = ball.probe.velocity[0];
				back[1] = ball.probe.velocity[1];
				FixedMath.normalizeVector(back);
				FixedMath.scaleVector(back, -180224);
				back[0] = ball.probe.x + back[0];
				back[1] = ball.probe.y + back[1];
				if (back[0] < 581632 || back[0] > 4218880 || back[1] < -8691712 || back[1] > -1810432) {
					maxPlanCount--;
				}
			}
		}
		ball.probe.velocity[0] = 0;
		ball.probe.velocity[1] = 0;
	}

	/**
	 * Power equals demand times column 2, plus column 5 times a random fraction ((r & 0x3ff) << 4
	 * lies in [0, 1.0)). For example, 8192 × 1.0 + 1638 × 0.5 gives 9011. A negative power becomes
	 * 819, and anything above 16384 is capped at 16384.
	 */
	private static int computePower(int i1)
	{
		int i2;
		if ((i2 = (int) ((long) i1 * ballStartPositions[playerCharacters[currentPlayer] * 14 + 2] >> 14)
				+ (int) ((long) ballStartPositions[playerCharacters[currentPlayer] * 14 + 5]
				* ((FixedMath.nextRandom() & 0x3ff) << 14 >> 10) >> 14)) < 0) {
			i2 = 819;
		}
		else if (i2 > 16384) {
			i2 = 16384;
		}
		return i2;
	}

	/**
	 * Makes one root per ball in the Ball.firstPocket chain. All roots share the score array {16384,
	 * 0, 1638, 16384}, so computeScore sees them at 1.0. Pass 0 then covers nodes 0 to the last
	 * root.
	 */
	private static void buildInitialNodes()
	{
		int i1 = 0;
		int[] dir = {16384, 0, 1638, 16384};
		maxPlanCount = 0;
		for (Ball ball = Ball.firstPocket; ball != null; ball = ball.next) {
			i1 = recordNode(ball, ball.start, null, dir, null);
		}
		passNodeRanges[0][0] = 0;
		passNodeRanges[0][1] = i1;
	}

	/**
	 * Makes five roots for the first piece with id i1: its centre and Ball.RADIUS either way in x and in
	 * y. candidateBall is left on that piece, or null if none has the id.
	 */
	private static void buildNodesAround(int i1)
	{
		int i2 = 0;
		int[] dir = {16384, 0, 1638, 16384};
		maxPlanCount = 0;
		for (candidateBall = Ball.firstBall; candidateBall != null;) {
			if (candidateBall.id != i1) {
				candidateBall = candidateBall.next;
				continue;
			}

			int[] pos = FixedMath.newVector(candidateBall.x, candidateBall.y);
			recordNode(candidateBall, pos, null, dir, null);
			pos[0] = candidateBall.x + Ball.RADIUS;
			pos[1] = candidateBall.y;
			recordNode(candidateBall, pos, null, dir, null);
			pos[0] = candidateBall.x - Ball.RADIUS;
			pos[1] = candidateBall.y;
			recordNode(candidateBall, pos, null, dir, null);
			pos[0] = candidateBall.x;
			pos[1] = candidateBall.y + Ball.RADIUS;
			recordNode(candidateBall, pos, null, dir, null);
			pos[0] = candidateBall.x;
			pos[1] = candidateBall.y - Ball.RADIUS;
			i2 = recordNode(candidateBall, pos, null, dir, null);
			break;
		}
		passNodeRanges[0][0] = 0;
		passNodeRanges[0][1] = i2;
	}

	private static void processNodes(int i1, boolean z)
	{
		// A pass whose first index is 0 is not expanded. New nodes go past the current range, and
		// the loop stops at 60 nodes or 8 planned shots.
		if (passNodeRanges[i1][0] != 0) {
			for (int i2 = passNodeRanges[i1][0]; i2 <= passNodeRanges[i1][1] && maxPlanCount < 60
					&& planTries < 8; i2++) {
				Object[] entry;
				Ball ball;
				// Type-1 ballArray count only when their id bit is set in the current player's mask,
				// ballMasks[currentPlayer * 4 + 1].
				if ((ball = (Ball) (entry = nodes[i2])[0]).type == TYPE_BALL
						&& (ballMasks[(currentPlayer << 2) + 1] & 1 << ball.id) == 0) {
					continue;
				}
				if ((Ball) entry[0] == Ball.cushion) {
					continue;
				}
				if (z) {
					planPath(cueBall, entry);
				}
				else {
					tryMove(cueBall, entry);
				}
			}
		}
		// Advances to the next pass whether or not anything was expanded.
		frameIndex++;
		nodeIndex = 0;
	}


    /*
     * Runs a pool game's turn logic through static state shared by all methods: an AI shot planner,
     * the tutorial and challenge flows, and small dialog helpers. changeGameState is the AI state
     * machine. Mode 0 sets up a state, mode 1 runs one update, and with the flag set an update can
     * move on by writing the next state id into ballIndexQueue[queueIndex] and entering it. Planning
     * is spread across frames: runPlanSteps steps frameIndex through passes of searchCuePath and
     * processNodes, which append candidate shots to nodes and record each pass's index range in
     * passNodeRanges. Tutorials and challenges read pass/fail bits from resultFlags and finish in two
     * calls, before and after the result screen sets messageDone.
     */
    /**
     * Controleur du jeu (joueur, ia, collisions, rendu, etc.)
     */

    static int ballTex;
    static int transitionTimer;
    static boolean isTableReady;
    static boolean isRulesLoaded;
    static int scrollTarget;
    static int scrollLimit;
    static int menuItemCount;
    static int menuItemHeight;
    static int menuTop;
    static Sprite fontSprite;
    static int settingMask;
    static int planMode;
    static boolean hasTopSpin;
    static boolean hasSideSpin;
    static int chosenShot;
    static byte shotAttempts;
    static boolean isCueForced;
    /**
     * Offset into the pass-1 range that refineShotSearch will try next; 0 means not started and -1
     * means every node has been tried.
     */
    static int nextCombination;
    /**
     * Bit mask of ballArray excluded during the current search pass; it is cleared only when the pass
     * ends, so exclusions carry over between the source nodes of one pass.
     */
    static int mainState;
    static boolean isMatchEnd;
    static int holdTimer;
    static int challengeShot;
    static boolean isPrizeClaimed;

    /**
     * Expands one source node per call. It takes node passNodeRanges[v][0] + nodeIndex, scans the
     * ball list, filters the ballArray by mode rules, and lets planPath or tryMove append new nodes to
     * pass s. Example: if source range v is [12,15], calls with nodeIndex 0 to 3 visit nodes 12 to
     * 15; the fourth call closes range s and advances frameIndex.
     */
    private static void searchCuePath(int s, int v, boolean usePlan) {
        // On the first call of a pass, range s starts at the next free slot.
        if (nodeIndex == 0) {
            passNodeRanges[s][0] = maxPlanCount;
        }
        int offset = nodeIndex + passNodeRanges[v][0];
        // Skips empty source ranges (first index 0), except for v == 0, whose prebuilt range is
        // always read.
        if (passNodeRanges[v][0] != 0 || v == 0) {
            Object[] node = nodes[offset];
            // one bit per ball, tested against the mask of excluded ballArray
            int bit = 1;
            candidateBall = Ball.firstBall;
            while (candidateBall != null) {
                bit <<= 1;
                int ballId = candidateBall.id;
                check: {
                    // Expands a ball that is not sunk, not yet excluded, not the node's own ball,
                    // and not id 0 when expanding the root range; because of operator precedence,
                    // isCueForced alone bypasses every one of these tests.
                    if (!candidateBall.pocketed && (bit & mainState) == 0 && candidateBall != node[0] && (v != 0 || ballId != 0) || isCueForced) {
                        switch (ruleSet) {
                            case 0:
                            case 1: {
                                Ball previous;
                                if ((previous = (Ball) node[0]).type == TYPE_BALL) {
                                    int previousId = previous.id;
                                    // The cue ball (id 0) is excluded for the rest of the pass
                                    // when the node's ball has type 1 and that ball's bit is set
                                    // in the player's +1 mask.
                                    if (ballId == 0 && (ballMasks[(currentPlayer << 2) + 1] & 1 << previousId) != 0) {
                                        mainState |= bit;
                                        break check;
                                    }
                                }
                                // From the root range, ballArray outside the player's legal target
                                // mask are excluded for the rest of the pass.
                                if (v == 0 && (ballMasks[(currentPlayer << 2) + 0] & 1 << ballId) == 0) {
                                    mainState |= bit;
                                    break check;
                                }
                                break;
                            }
                            case 2: {
                                Ball previous;
                                if ((previous = (Ball) node[0]).type == TYPE_BALL) {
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
        if (offset >= passNodeRanges[v][1]) {
            if (passNodeRanges[s][0] == maxPlanCount) {
                passNodeRanges[s][0] = 0;
                passNodeRanges[s][1] = 0;
            } else {
                passNodeRanges[s][1] = maxPlanCount - 1;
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
     * frame itself only when the frame is skipped or after frame 9; otherwise the called method must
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
            // Once frame 9 is done the call ends, and frameIndex moves past 10, so later calls
            // fall through the default case and return at once.
            if (frameIndex > 9) {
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
     * direction, starts cueBall at the node's ball, and steps it back along the shot line until
     * it is clear of the other balls; if it leaves the placement box first, it advances
     * nextCombination and recurses. nextCombination becomes -1 when the range or the node table
     * runs out.
     */
    private static void refineShotSearch() {
        int first;
        if ((first = passNodeRanges[1][0]) != 0) {
            Object[] node;
            Ball cueBallMove;
            // Mode 2 considers only nodes whose ball is cueColorIndex; running past the range end
            // or past nodes.length marks the search as exhausted.
            if (ruleSet == 2) {
                int combo;
                if ((combo = first + nextCombination) >= nodes.length) {
                    nextCombination = -1;
                    return;
                }
                cueBallMove = (Ball) (node = nodes[combo])[0];
                if (combo > passNodeRanges[1][1]) {
                    nextCombination = -1;
                }
                if (cueBallMove == null || cueBallMove.id != cueColorIndex || nextCombination == -1) {
                    return;
                }
            } else {
                int combo;
                if ((combo = first + nextCombination) > passNodeRanges[1][1]) {
                    nextCombination = -1;
                    return;
                }
                cueBallMove = (Ball) (node = nodes[combo])[0];
            }
            int[] direction;
            // The direction is scaled by a negative factor, so each step moves away from the ball
            // in the opposite direction to the shot.
            FixedMath.normalizeVector(direction = FixedMath.copyVector((int[]) node[2]));
            FixedMath.scaleVector(direction, -360448);
            cueBall.setPosition(cueBallMove.x, cueBallMove.y);
            int kCheckTime = 0;
            // walk the cue ball back along the shot line until it is clear of the other balls
            while (direction != null) {
                if (nextCombination == -1) {
                    return;
                }
                cueBall.x += direction[0];
                cueBall.y += direction[1];
                // Positions store y as a negative value, so the box test negates y.
                if (-cueBall.y <= -BALL_IN_HAND_MAX_Y_LIMIT || -cueBall.y >= -BALL_IN_HAND_MIN_Y_LIMIT || cueBall.x <= BALL_IN_HAND_MIN_X_LIMIT || cueBall.x >= BALL_IN_HAND_MAX_X_LIMIT) {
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
                    if (ruleSet == 1) {
                        if (ballInHandRestricted) {
                            if (cueBall.y > BALL_IN_HAND_MAX_Y_LIMIT_MULTICHOICE) {
                                cueBall.y = BALL_IN_HAND_MAX_Y_LIMIT_MULTICHOICE;
                                return;
                            }
                        } else if (cueBall.y > BALL_IN_HAND_MAX_Y_LIMIT) {
                            cueBall.y = BALL_IN_HAND_MAX_Y_LIMIT;
                            return;
                        }
                    } else {
                        if (cueBall.x > BALL_IN_HAND_MAX_X_LIMIT) {
                            cueBall.x = BALL_IN_HAND_MAX_X_LIMIT;
                        }
                        if (cueBall.x < BALL_IN_HAND_MIN_X_LIMIT) {
                            cueBall.x = BALL_IN_HAND_MIN_X_LIMIT;
                        }
                        if (cueBall.y < BALL_IN_HAND_MIN_Y_LIMIT) {
                            cueBall.y = BALL_IN_HAND_MIN_Y_LIMIT;
                        }
                        if (cueBall.y > BALL_IN_HAND_MAX_Y_LIMIT) {
                            cueBall.y = BALL_IN_HAND_MAX_Y_LIMIT;
                            return;
                        }
                    }
                    break;
                }
                if (!Ball.isOverlapping(cueBall)) {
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
                        // Once the break and the lag are done, planning proceeds to
                        // state 1; otherwise the turn ends with the aim set on entry.
                        if (isLagDone && isBreakDone) {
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
                    // In the lag the aim is fixed and the power comes from row entries
                    // 3 and 4. Example: entry 3 of 8192 gives s1 = 8192 * 100 >> 14 = 50, and the
                    // sum is scaled back by 16384 / 100.
                    if (!isLagDone) {
                        FixedMath.setVector(cameraOffset, 0, 16384);
                        int s1 = ballStartPositions[playerCharacters[currentPlayer] * 14 + 3] * 100 >> 14;
                        int s0 = ballStartPositions[playerCharacters[currentPlayer] * 14 + 4] * 100 >> 14;
                        s0 = FixedMath.randomBelow(s0 - s1);
                        shotPower = 16384 * (s1 + s0) / 100;
                    } else if (!isBreakDone) {
                        System.out.println("TEMP CUE !s_isBreakDone s_gameState:" + gameState2);
                        if (gameState2 != 610 || gameLevel != 510) {
                            if (ruleSet == 1) {
                                int[] vec;
                                applyRandomOffset(vec = FixedMath.newVector(0, 0));
                                cueBall.setPosition(vec[0], vec[1]);
                                System.out.println("cucu");
                            } else {
                                System.out.println("cucu1");
                                cueBall.x = 2375680;
                                cueBall.y = -7045120;
                            }
                        }
                        int[] vec = FixedMath.newVector(2400256 - cueBall.x, -3604480 - cueBall.y);
                        FixedMath.setVector(cameraOffset, vec[0], vec[1]);
                        shotPower = computePower(ballStartPositions[playerCharacters[currentPlayer] * 14 + 1]);
                    } else if (isBreakDone && followCue && ruleSet == 1 && isScratch && (gameState2 != 610 || gameLevel != 510)) {
                        System.out.println("cucu2");
                        int[] vec;
                        applyRandomOffset(vec = FixedMath.newVector(0, 0));
                        cueBall.setPosition(vec[0], vec[1]);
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
                        if (ruleSet != 1 && followCue) {
                            if (frameIndex >= 2 || bestShotScore >= 8192 || maxPlanCount >= 60 || planTries >= 8) {
                                System.out.println("DDDDDDDDDDD s_nNextCombinationToCheck " + nextCombination + " m_fShot_BestScore " + bestShotScore);
                                if ((nextCombination == -1 || bestShotScore >= 8192) && nextCombination != 0) {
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
                        } else if (frameIndex > 9 || bestShotScore >= 8192 || maxPlanCount >= 60 || planTries >= 8) {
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
                        hasTopSpin = ballStartPositions[playerCharacters[currentPlayer] * 14 + 12] != 0;
                        hasSideSpin = true;
                    } else if (shotAttempts == 2) {
                        hasTopSpin = true;
                        hasSideSpin = ballStartPositions[playerCharacters[currentPlayer] * 14 + 13] != 0;
                    } else {
                        hasTopSpin = ballStartPositions[playerCharacters[currentPlayer] * 14 + 12] != 0;
                        hasSideSpin = ballStartPositions[playerCharacters[currentPlayer] * 14 + 13] != 0;
                    }
                    planTries = 0;
                    // New nodes are appended right after the prebuilt row-0 range.
                    maxPlanCount = passNodeRanges[0][1] + 1;
                    frameIndex = 0;
                    nodeIndex = 0;
                    bestShotIndex = -1;
                    bestShotScore = 0;
                    for (int s = 1; s < 5; s++) {
                        passNodeRanges[s][0] = 0;
                        passNodeRanges[s][1] = 0;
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
                    maxPlanCount = passNodeRanges[0][1] + 1;
                    passNodeRanges[1][0] = maxPlanCount;
                    Ball.buildList();
                    candidateBall = Ball.firstBall;
                    // With the ball in hand, the cue ball is first moved to a fixed spot, so the
                    // offsets are measured from that spot.
                    if (followCue) {
                        cueBall.x = 2375680;
                        cueBall.y = -7045120;
                    }
                    while (candidateBall != null) {
                        if (!candidateBall.pocketed) {
                            int ballId = candidateBall.id;
                            if ((ballMasks[(currentPlayer << 2) + 0] & 1 << ballId) != 0) {
                                int[] ball;
                                FixedMath.normalizeVector(ball = FixedMath.newVector(candidateBall.x - cueBall.x, candidateBall.y - cueBall.y));
                                FixedMath.scaleVector(ball, -180224);
                                ball[0] = candidateBall.x + ball[0];
                                ball[1] = candidateBall.y + ball[1];
                                int[] imp = {16384, 0, 3276, 16384};
                                recordNode(candidateBall, ball, null, imp, null);
                            }
                        }
                        candidateBall = candidateBall.next;
                    }
                    if (passNodeRanges[1][0] == maxPlanCount) {
                        passNodeRanges[1][0] = 0;
                        passNodeRanges[1][1] = 0;
                    } else {
                        passNodeRanges[1][1] = maxPlanCount - 1;
                    }
                    bestShotScore = 0;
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
                            if (ruleSet == 2) {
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
                            if (ruleSet == 1 && !isScratch && isBreakDone && followCue && ruleSet == 1) {
                                isScratch = true;
                                int[] vec;
                                applyRandomOffset(vec = FixedMath.newVector(0, 0));
                                cueBall.setPosition(vec[0], vec[1]);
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
                            if (!candidateBall.pocketed) {
                                int ballId = candidateBall.id;
                                if (ruleSet == 2 ? (ballMasks[(currentPlayer << 2) + 1] & 1 << ballId) != 0 : (ballMasks[(currentPlayer << 2) + 0] & 1 << ballId) != 0) {
                                    int[] ball = FixedMath.newVector(candidateBall.x - cueBall.x, candidateBall.y - cueBall.y);
                                    FixedMath.setVector(cameraOffset, ball[0], ball[1]);
                                    break;
                                }
                            }
                            candidateBall = candidateBall.next;
                        }
                        shotPower = 12288;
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
        if (predictedHitBall != null && predictedHitBall.id == targetBall) {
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
        // Each key press in the listed bits shows the next dialog page; in gameMode 5 the 0x900
        // bits are ignored. Once no pages remain, the next press closes the dialog and sets
        // softkeyLabelId to 19.
        if ((keysPressed & 0x4020) != 0 || (keysPressed & 0x900) != 0 && gameMode != GM_MODE_TUTORIAL || (keysPressed & (Config.softKeysSwapped ? 65536 : 32768)) != 0) {
            if (isDialogActive) {
                ballIndex++;
                // Example: with layoutItem returning 3, pages 0 and 1 keep the dialog active, and
                // page 2 is the last one.
                isDialogActive = ballIndex < layoutItem(74, dialogTextId) - 1;
                return;
            }
            isFoulShown = false;
            softkeyLabelId = 19;
        }
    }

    private static void showDialogMessage(int dialogLogicId) {
        isFoulShown = true;
        ballIndex = 0;
        dialogTextId = dialogLogicId;
        // isDialogActive stays true while pages remain after the current one.
        isDialogActive = ballIndex < layoutItem(74, dialogTextId) - 1;
        softkeyLabelId = 21;
    }

    private static void checkMasseTutorial() {
        if (difficulty == 3 && cuePlaced) {
            System.out.println("Tutorial: Set masse");
            showDialogMessage(menuIds[5]);
        }
    }

    private static void clearTransitionFlag() {
        messageDone = false;
    }

    private static void checkCueInvertedTutorial() {
        // Tutorial 4 succeeds when the struck ball has id 2; the cue is then aimed at 3 and the
        // message shown.
        if (predictedHitBall != null) {
            System.out.println("invert cue ball:" + predictedHitBall.id);
        }
        if (difficulty == 4 && predictedHitBall != null && predictedHitBall.id == 2) {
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
        tutorialFromMatch = true;
        gameMode = GM_MODE_TUTORIAL;
        resetBalls();
        enterState(500);
    }

    private static void returnFromTutorial() {
        System.out.println("Return to ingame from tutorial");
        // Restores the game kind and mode saved before the tutorial, then rebuilds the table.
        gameMode = savedKind;
        ruleSet = savedMode;
        resetBalls();
        enterState(500);
    }

    private static void finishTutorial() {
        // Runs in two steps. While the result is not yet shown, it records the outcome (a pass
        // sets bit 1 << difficulty in tutorialsPassedMask and saves) and shows a message. After the
        // message screen, a pass goes on to the next step and a fail replays. Tutorial 4 without a
        // match end counts as failed.
        boolean s0 = (resultFlags & 8) != 0;
        boolean s1 = (resultFlags & 0x10) != 0;
        if (difficulty == 4 && !isMatchEnd) {
            s0 = false;
            s1 = true;
        }
        if (messageDone) {
            if (s0) {
                if (tutorialFromMatch) {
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
            tutorialsPassedMask |= 1 << difficulty;
            rmsSaveProfile();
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
        ruleSet = 4;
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
        isPositioningCueBall = false;
        hasMasseLevel = difficulty < 1;
        hasSpinLevel = difficulty < 2;
        switch (difficulty) {
            case 0:
                menuIds = tutorial0Texts;
                targetBall = 3;
                break;
            case 1:
                menuIds = tutorial1Texts;
                targetBall = 3;
                break;
            case 2:
                menuIds = tutorial2Texts;
                targetBall = 9;
                break;
            case 3:
                menuIds = tutorial3Texts;
                targetBall = 9;
                break;
            case 4:
                menuIds = tutorial4Texts;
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
        return challengeTable[selectedChallenge][paramIndex + challengeShot * 6];
    }

    private static int getChallengeFrameCount() {
        // Example: a row of 18 ints describes 3 shots.
        return challengeTable[selectedChallenge].length / 6;
    }

    private static void updatePowerMeter() {
        // Power rises by fadeTarget * (10000 * frameDelta >> 11) each frame. With frameDelta 33
        // that is 161 * fadeTarget, so the rise follows elapsed time, not frame count. On reaching
        // the target power it clamps, pops the state and enters 540.
        shotPower += fadeTarget * (10000 * frameDelta >> 11);
        int desiredStrength = getChallengeValue(5);
        if (shotPower >= desiredStrength) {
            shotPower = desiredStrength;
            popGameState();
            enterState(540);
        }
    }

    private static void updateBallPlacement() {
        // If the challenge places the ball by hand, this waits out holdTimer first. It then slides
        // the aim toward the target x, then toward y, in steps from FixedMath.approachValue with 20.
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
                int nX = FixedMath.approachValue(aimPos[0], targetX, 20);
                moveCueAim(nX - aimPos[0], 0);
            } else if (targetY != aimPos[1]) {
                int nY = FixedMath.approachValue(aimPos[1], targetY, 20);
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
            int targetAngle = FixedMath.atan2(targetX, targetY);
            int currentAngle = FixedMath.atan2(cameraOffset[0], cameraOffset[1]);
            // Turns the aim toward the target angle by rotateToward steps of 20 and snaps it
            // exactly once the gap is under 120. Each turning frame resets holdTimer to 800, so
            // the wait before pushing state 620 starts only once the aim is in place.
            if (currentAngle != targetAngle && (cameraOffset[0] != targetX || cameraOffset[1] != targetY)) {
                int nAngle = FixedMath.lerpAngle(currentAngle, targetAngle, 20);
                cameraOffset[0] = FixedMath.sin(nAngle);
                cameraOffset[1] = FixedMath.cos(nAngle);
                int diff = FixedMath.angleDistance(targetAngle, currentAngle);
                if (FixedMath.abs(diff) < 120) {
                    cameraOffset[0] = targetX;
                    cameraOffset[1] = targetY;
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
        // resultFlags bit 8: shot passed, bit 16: shot failed
        boolean passed = (resultFlags & 8) != 0;
        boolean failed = (resultFlags & 0x10) != 0;
        boolean shotDone = passed || failed;
        // Example: selectedChallenge 19 in group 2 gives sub-challenge 3, which selects the prize
        // and status entry.
        int subIndex = selectedChallenge - challengeGroup * 8;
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
            if (!messageDone) {
                int tries = challengeProgress[challengeGroup][subIndex] >> 2;
                if (passed) {
                    System.out.println("Challenge passed");
                    if (!isPrizeClaimed && messageCount == 0) {
                        drawMessage(701);
                        byte[] msg = replaceToken(447);
                        System.out.println("challenge subindex:" + subIndex + " prize:" + challengePrizes[subIndex]);
                        addMessageWithArg(2, msg, -1, challengePrizes[subIndex]);
                        isPrizeClaimed = true;
                    } else if (messageCount == 0) {
                        money += challengePrizes[subIndex];
                        rmsSaveProfile();
                        challengeProgress[challengeGroup][subIndex] = tries << 2 | 2;
                        boolean isSpecial = false;
                        showMessageScreen(621 + selectedChallenge % 11, true);
                        if (hasThirtyTwoCompleted()) {
                            unlockAchievement(29);
                        } else if (hasSixteenCompleted()) {
                            unlockAchievement(3);
                        }
                    }
                } else {
                    // Example: status 9 (tries 2, low bits 1) becomes 3 << 2 | 1 = 13, and 3 tries
                    // select message 589 + selectedChallenge.
                    int newTries = tries + 1;
                    System.out.println("Challenge failed. Num tries:" + newTries);
                    int prev = challengeProgress[challengeGroup][subIndex] & 3;
                    challengeProgress[challengeGroup][subIndex] = newTries << 2 | prev;
                    System.out.println("new status:" + challengeProgress[challengeGroup][subIndex]);
                    if (newTries >= 6) {
                        showMessageScreen(645, true);
                    } else if (newTries >= 3) {
                        showMessageScreen(589 + selectedChallenge, true);
                    } else {
                        showMessageScreen(633 + selectedChallenge % 11, true);
                    }
                }
                rmsSaveProfile();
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
            if ((attempts = challengeProgress[challengeGroup][subIndex] >> 2) < 6) {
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


    /*
     * Runs a full-screen MIDP canvas game: run() loops on its own thread, polling input, advancing
     * game state and repainting until gameState2 becomes -1, then releases resources and destroys
     * the midlet. All state is static, so the loop, the paint callback and the show/hide callbacks
     * share one set of fields, and isSuspended and surfaceLock coordinate them. Achievement unlocks set
     * bits in a mask that drives slide-in popups in layer group 46 and set-completion notices in group
     * 47. Resources come from a packed library file read whole into memory, and settings and profile
     * persist as fixed 100-byte records in a record store.
     */

    // System
    static int cordinadax;
    public static int keypress2 = 0;
    public static int pointer;
    static boolean b_flush = false;
    static long             lastTimeInc          = -1L;
    static int              frames               = 0;
    static int              menuOption;
    static int              currentSelection;
    static boolean          rotar;
    static int              turnCounter;
    static int              shotCounter;
    static int[] itemPrices;
    static boolean          initLoading;
    static int              cueIndex;
    static int[] tableColors;
    static int              playerTurn;
    static boolean          foulCommitted;
    static boolean          ballPocketed;
    static int              challengeLevel;
    static Sprite           ballSprite;
    static Sprite           interfaceSprite;
    static AchievementData  effectAnim;
    static Sprite           iconSprite;
    static AchievementData  hudAnim;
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
    static int[]            pocketCounts;
    static int              powerDelta;
    static boolean          powerCharging;
    static boolean          challengeActive;
    static boolean          challengeFailed;
    static boolean          challengeFirstShot;
    static boolean          challengeCompleted;
    static int              savedx;
    static int              savedy;
    public static short[][] auxTileLayer;
    static int              pendingFrames;
    static long             lastTime2;
    static int              tstartsound;
    static int              challengeFlags;
    static boolean          challengeLost;
    static boolean          inputBlocked;
    static int              challengeTimer;
    static boolean          challengeBonus;
    // Stays 0: a popup hangs above its y, so at 0 it is off the top edge; achievementShownY is set with the arrays.
    static int              achievementHiddenY;
    static int              achievementY;
    static int              notifiedCompletion;
    static int              gamedelay;
    static long             frameStartTime;
    static long             lastUpdate;
    public static boolean   betpaneloleado;
    public static boolean   s_GoToLandscapemode;
    static boolean          surfaceLock;
    static int              challengeType;
    static boolean          profileExists;
    static int              selectedCharacter;
    static int              loadedCount;
    static int              bestBreakRun;
    static int              pendingAchievements;
    static int              statShotsTaken;
    static int              statBallsPotted;
    static int              statFouls;
    static int              numBonusRacks;
    static boolean          bonusRackAvailable;
    static boolean          tutorialSeen;
    static int              gamesWon;
    static int              gamesLost;
    static boolean          towBoard;

    /**
     * Puts the challenge at round 1 with 5 shots and type 3, clears match, score and turn state,
     * then applies setupChallengeRules; challengeFlags is zeroed only after that call returns, so
     * afterwards the flags hold just bit 0x2000 whatever the rules setup wrote.
     */
    private static void initChallengeRules()
    {
        challengeType = 3;
        challengeScore = 0;
        challengeRound = 1;
        challengeShots = 5;
        resetState();
        resetBallScores();
        resetTurnState();
        challengeActive = true;
        challengeLost = false;
        challengeTimer = 0;
        challengeFirstShot = true;
        challengeFailed = false;
        challengeCompleted = false;
        System.out.println("Initialize challenge rules");
        loadChallengeRules(selectedChallenge);
        challengeFlags = 0;
        challengeFlags |= 0x2000;
        challengeBonus = false;
    }

    /**
     * Hides every active popup slot (elements 0 to 4 of group 46) and drops all pending bits, so
     * the slot choice in unlockAchievement starts again from slot 0.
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
     * mode 4 unless the id is 3 or 29; ids are bit positions in the masks, 0 to 29.
     */
    static void unlockAchievement(int achievement)
    {
        System.out.println("666 unlockAchievement achievement:" + achievement);
        if ((unlockedAchievements & 1 << achievement) == 0)
        {
            if (gameMode == GM_MODE_TUTORIAL)
            {
                return;
            }
            if (gameMode == GM_MODE_CHALLENGE && achievement != 3 && achievement != 29)
            {
                return;
            }
            int slot;
            // The slot is the first one whose popup is not showing, so with slots 0 and 1 showing
            // the new one takes slot 2; with five showing no popup appears, but the unlock is
            // still recorded and saved.
            for (slot = 0; slot < 5 && achievementTimers[slot] > 0; slot++)
            {
            }
            if (slot < 5)
            {
                achievementTimers[slot] = 80;
                achievementIds[slot] = achievement; pendingAchievements |= 1 << achievement;
                setElementVisible(46, 0 + slot, true);
                setElementY(46, 0 + slot, (short) achievementHiddenY);
            }
            computeRivalPercentages();
            // s_categoryProgress is copied between two computeRivalPercentages calls around setting the
            // bit, so a set raises a notice only on the unlock that takes it to 100, not on later
            // unlocks while it stays there.
            int[] previous = new int[3];
            for (int i = 0; i < 3; i++)
            {
                previous[i] = s_categoryProgress[i];
            }
            unlockedAchievements |= 1 << achievement;
            computeRivalPercentages();
            // Notify every set that has just reached 100%
            for (int i = 0; i < 3; i++)
            {
                if (s_categoryProgress[i] == 100 && previous[i] != 100)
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
        if (pendingAchievements != 0 && !initLoading && gameState2 != 280)
        {
            return true;
        }
        return false;
    }

    /**
     * Called once per frame; the element calls act on the current layer group, so group 46 is
     * selected for the update and the caller's group is restored at the end.
     */
    private static void updateAchievementPopups()
    {
        int previousGroup = currentFrameSet;
        setCurrentFrameSet(46);
        resetFrames();
        for (int i = 0; i < 5; i++)
        {
            if (achievementTimers[i] > 0)
            {
                achievementY = getFrameY(0 + i);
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
                        setElementY(46, 0 + i, (short) achievementY);
                    }
                }
                else if (achievementTimers[i] > 10)
                {
                    setElementY(46, 0 + i, (short) achievementY);
                }
                else
                {
                    // Slide out
                    achievementY = getFrameY(0 + i);
                    if (achievementY > achievementHiddenY)
                    {
                        achievementY -= 20;
                        setElementY(46, 0 + i, (short) achievementY);
                    }
                }
                // Slot i also owns elements 5+2i and 6+2i (slot 2 uses 9 and 10), kept at the
                // popup y minus 70: one always shows frame 341, the other frame 342 plus the
                // achievement id.
                setElementY(46, 5 + (i << 1), (short) (achievementY - 70));
                setFrameIndex(5 + (i << 1), 341);
                setElementY(46, 6 + (i << 1), (short) (achievementY - 70));
                setFrameIndex(6 + (i << 1), 342 + achievementIds[i]);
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
        setCurrentFrameSet(previousGroup);
    }

    /**
     * When keyState2 has any bit of this mask set, the queue entry for the displayed set is
     * cleared to -1 and command 5 is applied.
     */
    private static void handleCompletionInput()
    {
        if ((keyState2 & 0x14020) != 0)
        {
            completionQueue[notifiedCompletion] = -1;
            initState(5);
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
            if (s_categoryProgress[i] == 100)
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
        completionQueue[set] = set;
    }

    /**
     * Maps set 0 to frame 8, set 1 to frame 10 and set 2 to frame 9 on element 11 of group 47; any
     * other value leaves the frame unchanged.
     */
    private static void showCompletionIcon()
    {
        if (notifiedCompletion == 0)
        {
            setElementFrameIndex(47, 11, 8);
            return;
        }
        if (notifiedCompletion == 1)
        {
            setElementFrameIndex(47, 11, 10);
            return;
        }
        if (notifiedCompletion == 2)
        {
            setElementFrameIndex(47, 11, 9);
        }
    }

    private static void updateCompletionNotice()
    {
        int previousGroup = currentFrameSet;
        setCurrentFrameSet(47);
        resetFrames();
        // Blinking element
        if (frameTick % 10 >= 5)
        {
            setFrameIndex(5, 669);
        }
        setFrameIndex(6, 670);
        // Element 8 shows frame 334 plus the set index, so sets 0, 1 and 2 use frames 334 to 336.
        setFrameIndex(8, 334 + notifiedCompletion);
        setCurrentFrameSet(previousGroup);
    }

    /**
     * Starts in game state 0 with full-screen mode on and frameDelta preset to 5 until run()
     * measures a real frame.
     */
    GameCanvas()
    {
        isSuspended = false;
        setFullScreenMode(true);
        bgImage = Image.createImage(480, 400);
        frameTick = 0;
        gamedelay = 0;
        setGameState(0);
        subState = 0;
        frameDelta = 5;
    }

    public final void hideNotify()
    {
        // The bet panel is redrawn whole after the pause.
        betPanelDirty = true;
        pauseGame();
    }

    public final void showNotify()
    {
        resumeGame();
    }

    /**
     * Synchronized on the class together with resumeGame; a second call while isSuspended returns at
     * once, so the sleep and sound handling happen once per pause.
     */
    synchronized static void pauseGame()
    {
        if (isSuspended)
        {
            return;
        }
        isSuspended = true;

        try
        {
            // Wait for sound stop
            Thread.sleep(200);
        }
        catch (Exception e)
        {
        }

        // Above currentSoundSlot 16 the sound is isSuspended rather than stopped, leaving it for
        // resumeSound to continue.
        if (currentSoundSlot > 16)
        {
            pauseSound();
            return;
        }
        stopAllSound();
    }

    synchronized static void resumeGame()
    {
        // rotar is cleared on every call, even when the game was not isSuspended.
        rotar = false;

        if (!isSuspended)
        {
            return;
        }

        if (gameState2 == 10)
        {
            System.currentTimeMillis();
        }

        // In game states 500 to 899, except 580, 620, 700, 710 and 720, and only while neither
        // pendingFrames nor the lastTime2 timer is outstanding, resuming goes through goToGame
        // instead of just restarting sound.
        if (gameState2 >= 500 && gameState2 < 900 && !initLoading
                && gameState2 != 580 && gameState2 != 700 && gameState2 != 710 && gameState2 != 720
                && lastTime2 < 0 && pendingFrames <= 0
                && gameState2 != 620)
        {
            goToGame();
        }
        else if (gameState2 != 300 && !initLoading)
        {
            resumeSound();
        }
        if (gameState2 == 700)
        {
            updateBetScreen();
        }

        // States 30, 60 and 380 come back with menuOption reset to 1.
        if (gameState2 == 60 || gameState2 == 380 || gameState2 == 30)
        {
            menuOption = 1;
        }
        // Both clocks restart at the current time so the isSuspended interval is not counted as one
        // long frame in run().
        currentTime = System.currentTimeMillis();
        frameStartTime = System.currentTimeMillis();
        // redrawFrames counts down once per painted frame in run(), so this value lasts for the
        // next five repaints.
        redrawFrames = 5;
        isSuspended = false;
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
            frameStartTime = System.currentTimeMillis();

            while (gameState2 != -1)
            {
                // Restart the timers when the loop has stalled for too long
                if (lastUpdate != -1 && (System.currentTimeMillis() - lastUpdate) > 3000
                        && gameState2 != 20 && gameState2 != 370 && gameState2 != 10)
                {
                    // A gap over 3000 ms since the previous iteration triggers a full hide/show
                    // cycle to restart timers and sound; states 10, 20 and 370 are exempt.
                    hideNotify();
                    showNotify();
                }
                lastUpdate = System.currentTimeMillis();

                if (isSuspended)
                {
                    // While isSuspended only the frame stamp is kept current, so the first frame after
                    // resuming measures just its own time.
                    frameStartTime = System.currentTimeMillis();
                    Thread.sleep(1);
                    continue;
                }
                gamedelay = 0;

                // A positive idleCounter suppresses painting below; it drops by one each
                // iteration until painting resumes at zero.
                if (idleCounter > 0) idleCounter--;

                System.currentTimeMillis();
                long bOst = 0L;

                // Critical avoid paint while canvas methods are being called by another thread!
                if (surfaceLock)
                {
                    continue;
                }

                // The update holds the canvas, as paint does while drawing, so the two never run
                // at once.
                synchronized (this)
                {
                    updateKeys();
                    runGameState();
                }

                // With a stamp of 1000 and a current time of 1033, frameDelta becomes 33 and
                // currentTime advances by 33; a clock that moves backwards gives 0 instead of a
                // negative step.
                int bx = (int) (System.currentTimeMillis() - frameStartTime);

                if (bx < 0)
                {
                    bx = 0;
                }
                frameStartTime = System.currentTimeMillis();

                int q = bx;

                frameDelta = q;
                currentTime += q;

                if (idleCounter <= 0)
                {
                    repaint();

                    // serviceRepaints blocks until the pending paint has run, so each frame is
                    // drawn before the next update starts.
                    serviceRepaints();
                    while (System.currentTimeMillis() - frameStartTime < 30L) Thread.sleep(5L);

                    if (redrawFrames > 0) redrawFrames--;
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
        isSuspended = false;
        tstartsound = 0;
        surfaceLock = false;
        frameStartTime = 0;
        idleCounter = 0;
        gameState2 = -1;
        tstartsound = 0;
        gamedelay = 0;
        currentFrames = null;
        subState = 0;
        currentSelection = -1;
        loadedCount = 0;
        auxTileLayer = null;
        tileLayers = null;
        closeLib();
        initLoading = false;
        savedx = 0;
        savedy = 0;
        GloftMDP2.instance.destroyApp(true);
    }

    public final void paint(Graphics sunke)
    {
        // The canvas counts as portrait when its width equals screenHeight, which
        // setLandscapeSize sets to 480.
        if (((Displayable) GloftMDP2.screen).getWidth() == screenHeight)
        {
            // Outside states 0, 5, 10 and 20 the message uses drawText with fontArray; in those
            // states it falls back to the system font via drawString with anchor 65, which is
            // HCENTER combined with BASELINE.
            if (gameState2 != 0 && gameState2 != 5 && gameState2 != 10 && gameState2 != 20)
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
            // isSuspended or stopped by the same currentSoundSlot rule as pauseGame.
            s_GoToLandscapemode = true;
            if (currentSoundSlot > 16)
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

        // While surfaceLock is set, run() skips its update step, and the update holds the canvas,
        // so game state is not changed while drawScene is using it.
        synchronized (this)
        {
            surfaceLock = true;
            drawScene(sunke);
            surfaceLock = false;
        }
    }

    /**
     * Only device modes 101 and 102 react: a 480 by 640 size pauses with inPortrait set, any other
     * size resumes, and resumeGame ignores the call when nothing was isSuspended.
     */
    protected final void sizeChanged(int w, int h)
    {
        if (systemEvent == 101 || systemEvent == 102)
        {
            if (w == 480 && h == 640)
            {
                inPortrait = true;
                pauseGame();
                return;
            }
            inPortrait = false;
            resumeGame();
        }
    }

    private static void setLandscapeSize()
    {
        screenWidth = 640;
        screenHeight = 480;
    }

    /**
     * For frame counter values 0 to 7 the landscape size is forced again each call; at 8 the game
     * moves to state 5 and the counter restarts.
     */
    private static void advanceScreenSize()
    {
        if (frameTick < 8)
        {
            setLandscapeSize();
            return;
        }
        setGameState(5);
        frameTick = 0;
    }

    private static void clearScreenBlack()
    {
        // The clip is reset first so the fill covers the whole 640 by 480 back buffer whatever
        // clip was left by earlier drawing.
        backGraphics.setClip(0, 0, 640, 480);
        backGraphics.setColor(0);
        backGraphics.fillRect(0, 0, 640, 480);
    }

    // Resource system
    // ================================================================
    // ================================================================
    // ================================================================

    static int    libEntries;    // Amount of resources in the current lib
    /**
     * Absolute start offsets into spriteData, one per index slot; each entry's size is the next slot
     * minus its own.
     */
    static int[]  libIndex;        // Raw resources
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
            InputStream is = GameCanvas.class.getResourceAsStream(libName);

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

            spriteData=new byte[len];

            // A single read may return fewer bytes than asked; readFully reads on until len.
            new DataInputStream(is).readFully(spriteData,0,len);

            is.close();

            currentLibOffset = 0;
            //2 bytes. Number of included files
            libEntries  = (spriteData[currentLibOffset++]&0xFF);

            libEntries += ((spriteData[currentLibOffset++]&0xFF)<<8);
            libIndex = new int[libEntries];

            // Read index
            int offset = 2 +4*libEntries; // 2 = bytes used for the "libEntries". 4 = bytes used for the "resource offset"
            for (int i = 0; i< libEntries; i++)
            {
                //4 bytes
                libIndex[i] = (spriteData[currentLibOffset++]&0xFF);

                libIndex[i] += ((spriteData[currentLibOffset++]&0xFF)<<8);

                libIndex[i] += ((spriteData[currentLibOffset++]&0xFF)<<16);

                libIndex[i] += ((spriteData[currentLibOffset++]&0xFF)<<24);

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
        spriteData = null;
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

        System.arraycopy(spriteData, getLibOffset(idEntry), resource, 0, entrySize);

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
        // Sets actionDone flags 0, 1 and 9 to true and 2 to 8 to false.
        for (int i = 0; i < 10; i++)
        {
            actionDone[i] = (i <= 1) || i==9;
        }

        unlockedAchievements=0; //0 = no trophies
        easyFlag = true;
        isAlwaysSkip = false;
        autoSave = false;
        hintsEnabled = false;
        tutorialSeen = false;
        firstQuickMatch = true;
        // hardFlag and highScore keep their current values and are written as they are.
        rmsSaveGeneralData();
    }


    /**
     * Record 2 is accepted only at exactly 100 bytes: three flags, ten actionDone flags, the
     * achievement mask at byte 13, the high score at byte 17 and four flags at bytes 21 to 24; any
     * other length leaves every field unchanged.
     */
    private static void rmsLoadGeneralData()
    {
        byte[] data = rmsReadRecord(2);

        if (data != null && data.length == 100)
        {
            int index = 0;

            hardFlag        = b2b(data[index++]);
            easyFlag        = b2b(data[index++]);
            isAlwaysSkip        = b2b(data[index++]);
            for (int i = 0; i < 10; i++)
            {
                actionDone[i]      = b2b(data[index++]);
            }

            unlockedAchievements = readIntBE(data, index);
            index += 4;
            highScore = readIntBE(data, index);
            index += 4;
            autoSave		= b2b(data[index++]);
            hintsEnabled	= b2b(data[index++]);
            tutorialSeen	= b2b(data[index++]);
            firstQuickMatch		= b2b(data[index++]);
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

        data[index++] = b2b(hardFlag);
        data[index++] = b2b(easyFlag);
        data[index++] = b2b(isAlwaysSkip);
        for (int i = 0; i < 10; i++)
        {
            data[index++] = b2b(actionDone[i]);
        }

        // Written in the same order rmsLoadGeneralData reads, so the two must change together.
        writeIntBE(unlockedAchievements, data, index);
        index += 4;
        writeIntBE(highScore, data, index);
        index += 4;
        data[index++] = b2b(autoSave);
        data[index++] = b2b(hintsEnabled);
        data[index++] = b2b(tutorialSeen);
        data[index++] = b2b(firstQuickMatch);
        // Fields end at byte 25; the rest of the 100-byte record stays zero, and the fixed length
        // is what the loader checks.
        System.out.println("RMS save general data. size:" + index);

        saveRecord(2, data);
    }


    /**
     * Restores starting values and saves them; activeCharacter and bestBreakRun keep their
     * current values.
     */
    private static void resetProfile()
    {
        hasCareerProfile = false;

        for (int i = 0; i < unlockedFlags.length; i++)
        {
            unlockedFlags[i] = false;
        }
        for (int i = 0; i < 4; i++)
        {
            for (int j = 0; j < 8; j++)
            {
                // Each of the 4 rows starts with only column 0 marked as 1.
                challengeProgress[i][j] = j == 0 ? 1 : 0;
            }
        }
        money               = 1000;
        s_shopPurchased   = 0;
        shopNoticePending      = true;
        s_equippedMask            = 0;
        // The three bits combine to s_equippedMask = 0x1041.
        s_equippedMask            |= 0x1;
        s_equippedMask            |= 0x40;
        s_equippedMask            |= 0x1000;
        statShotsTaken      = 0;
        statBallsPotted     = 0;
        statFouls           = 0;
        numBonusRacks       = 0;
        bonusRackAvailable  = true;
        gamesWon            = 0;
        gamesLost           = 0;
        achievementFlag      = false;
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
            hasCareerProfile = b2b(data[index++]);
            // Stored as a signed byte, so values above 127 load as negative numbers.
            activeCharacter = data[index++];
            for (int i = 0; i < unlockedFlags.length; i++)
            {
                unlockedFlags[i] = b2b(data[index++]);
            }
            for (int i = 0; i < 4; i++)
            {
                for (int j = 0; j < 8; j++)
                {
                    // Each play-mode count is one signed byte, so values above 127 come back
                    // negative.
                    challengeProgress[i][j]   = data[index++];
                }
            }
            money                       = readIntBE(data, index);
            index += 4;
            s_shopPurchased           = readIntBE(data, index);
            index += 4;
            shopNoticePending              = b2b(data[index++]);
            s_equippedMask                    = readIntBE(data, index);
            index += 4;
            // readSelectedItems runs right after s_equippedMask is loaded and takes nothing from data,
            // so the next field continues at the same index.
            readSelectedItems();
            numBonusRacks               = readIntBE(data, index);
            index += 4;
            bonusRackAvailable          = b2b(data[index++]);
            bestBreakRun                = readIntBE(data, index);
            index += 4;
            gamesWon                    = readIntBE(data, index);
            index += 4;
            gamesLost                   = readIntBE(data, index);
            index += 4;
            // The last field is read without advancing index, which is not used afterwards.
            achievementFlag              = b2b(data[index]);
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
        data[index++] = b2b(hasCareerProfile);
        data[index++] = (byte) activeCharacter;
        for (int i = 0; i < unlockedFlags.length; i++)
        {
            System.out.println("s_pub_visitingCharacters[" + i + "]:" + unlockedFlags[i]);
            data[index++] = b2b(unlockedFlags[i]);
        }
        for (int i = 0; i < 4; i++)
        {
            for (int j = 0; j < 8; j++)
            {
                data[index++] = (byte)challengeProgress[i][j];
            }
        }
        writeIntBE(money, data, index);
        index += 4;
        writeIntBE(s_shopPurchased, data, index);
        index += 4;
        data[index++]           = b2b(shopNoticePending);
        writeIntBE(s_equippedMask, data, index);
        index += 4;
        writeIntBE(numBonusRacks, data, index);
        index += 4;
        data[index++]           = b2b(bonusRackAvailable);
        writeIntBE(bestBreakRun, data, index);
        index += 4;
        writeIntBE(gamesWon, data, index);
        index += 4;
        writeIntBE(gamesLost, data, index);
        index += 4;
        data[index++]           = b2b(achievementFlag);

        System.out.println("RMS save profile data. size:" + index);

        saveRecord(3, data);
    }


    /**
     * Opens or creates the store; when it is empty it adds six one-byte placeholder records in
     * order (ids 1 to 6), the version byte first as record 1, and the reset methods then fill
     * default general and profile data into records 2 and 3.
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
                        case 0:
                            // Add new record. First time
                            rs.addRecord(new byte[] { 38 }, 0, 1);
                        break;
                        case 2:
                            rs.addRecord(new byte[1], 0, 1);
                        break;
                        case 3:
                            rs.addRecord(new byte[1], 0, 1);
                        break;
                        default:
                            rs.addRecord(new byte[1], 0, 1);
                    }
                }
                resetGeneralData();
                resetProfile();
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



    /*
     * Holds the game canvas's shared static state and its helpers: record-store saving with big-endian
     * int packing, one shared MMAPI Player rebuilt from cached byte arrays for each sound, loading-bar
     * and menu painting through a back buffer, mirrored line drawing, a sine-driven colour pulse, and
     * per-language text tables. Sound requests go from playSoundAsync, which throttles and may hand
     * off to a short thread, into playSound, which stops the previous slot, builds a fresh player and
     * records the slot in currentSoundSlot. loadTexts must run before getText, appendText or the
     * layout methods, since all of them index pageData and textOffsets by languageIndex.
     */
    /**
     * Nearly all state is static, so every helper below reads and writes the same fields; there is
     * only one player, one text buffer and one layout cursor at a time.
     */

    public static int screenId;
    static int m_CleanAchieve;
    public static int gameInfo;
    /**
     * Starts at -1 as a "not yet set" marker.
     */
    static long time1 = -1L;
    static int spriteId = -1;
    static int okSpriteId = -1;
    static int cancelSpriteId = -1;
    static int newTipFlags = 21;
    static boolean nnYesNo;
    static int[] awardsHit;
    static int[] animCount2;
    static int fadeLevel;
    static boolean showDialog;
    static int cuePotY;
    static Player soundPlayer;
    static boolean cooling;
    /**
     * Set while a background sound thread is running; the thread clears it when playSound returns.
     */
    static boolean asyncBusy;
    static int currentPage;
    static byte currentColorIndex;
    static int lineIndex;
    static int pageIndex;
    /**
     * Per language, the end offset of each text entry inside that language's pageData bytes.
     */
    static short textOffsets[][];
    static byte[][] pageData;
    static int rankOffset;

    /**
     * Opens (creating if absent) the record store and overwrites record index; setRecord only
     * replaces an existing record, so an id never added lands in the catch and is just printed.
     * The store is closed in finally even after a failure, and close errors are ignored.
     */
    private static void saveRecord(int index, byte[] bytes)
    {
        RecordStore r = null;
        try
        {
            r = RecordStore.openRecordStore("MidnightPool2", true);
            r.setRecord(index, bytes, 0, bytes.length);
        }
        catch(Exception ex)
        {
            System.out.println("error: " + ex);
        }
        finally
        {
            if(r != null)
            {
                try
                {
                    r.closeRecordStore();
                }
                catch(Exception ex)
                {
                }
            }
        }
    }

    /**
     * Encodes true as 1 and false as 0 for storage in a byte record.
     */
    private static byte b2b(boolean B)
    {
        return (byte)(B ? 0x01:0x00);
    }

    /**
     * Any non-zero byte reads as true, so both 0x01 and 0xFF decode to true.
     */
    private static boolean b2b(byte b)
    {
        if(b != (byte)0x00)
        {
            return true;
        }
        return false;
    }

    /**
     * Writes i most significant byte first into four bytes from offset; 0x01020304 becomes 01 02
     * 03 04. The unsigned shifts keep the sign bits of negative values, and the caller must leave
     * four bytes of room.
     */
    private static void writeIntBE(int i,byte[] buffer,int offset)
    {
        buffer[offset]=(byte)(i>>>24);
        buffer[offset+1]=(byte)(i>>>16);
        buffer[offset+2]=(byte)(i>>>8);
        buffer[offset+3]=(byte)(i&0xFF);
    }

    /**
     * Inverse of writeIntBE; each byte is masked with 0xFF so sign extension cannot smear into
     * higher bytes, e.g. FF 00 00 01 gives 0xFF000001.
     */
    private static int readIntBE(byte[] buffer,int offset)
    {
        return((buffer[offset]&0xFF)<<24)
            |((buffer[offset+1]&0xFF)<<16)
            |((buffer[offset+2]&0xFF)<<8)
            |(buffer[offset+3]&0xFF);
    }
        
    /**
     * Clearing busyFlag here makes a later resumeSound return at once without restarting anything.
     */
    private static void resetPlayback()
    {
        currentSoundSlot = -1;
        busyFlag = false;
    }

    /**
     * Loads the slot's bytes from the open library only the first time, then marks the slot as not
     * looping; on failure the entry stays null and playSound will skip that slot.
     */
    private static void ensurePlayer(int i)
    {
        try
        {
            if(imageCache[i] == null)
            {
                imageCache[i] = getLibEntry(i);
            }

            soundLoops[i] = -1;
        }
        catch(Exception e)
        {
            System.out.println("ERROR while creating player " + i);
            e.printStackTrace();
        }
    }

    private static void releasePlayers()
    {
        stopAndClearPlayers();
    }

    /**
     * Drops every cached sound buffer, then rewinds and stops the shared player and sleeps the
     * caller 10 ms; afterwards playSound ignores all slots until their bytes are loaded again.
     */
    private static void stopAndClearPlayers()
    {
        for(int i = 0; i < imageCache.length; i++)
        {
            imageCache[i] = null;
        }

        if(soundPlayer != null)
        {
            try
            {
                soundPlayer.setMediaTime(0L);
                soundPlayer.stop();
                soundPlayer = null;
                Thread.sleep(10L);
            }
            catch(Exception e)
            {
                e.printStackTrace();
                soundPlayer = null;
            }
        }
    }

    private static void releaseAllPlayers()
    {
        stopAndClearPlayers();
    }

    /**
     * Needs imageCache[i] to hold at least four bytes; a null or short buffer throws, is printed,
     * and leaves no player built. Only one player exists at a time, so any previous one is stopped
     * and dropped before the new one is created and realized.
     */
    private static void createPlayer(int i)
    {
        try
        {
            // pick the content type from the data's magic bytes
            String contentType = "audio/midi";
            // The first four bytes are compared to fixed headers; data matching none of them keeps
            // the midi default type.
            if(imageCache[i][0] == 77
                    && imageCache[i][1] == 84
                    && imageCache[i][2] == 104
                    && imageCache[i][3] == 100)
            {
                contentType = "audio/midi";
            }
            else if(imageCache[i][0] == 82
                    && imageCache[i][1] == 73
                    && imageCache[i][2] == 70
                    && imageCache[i][3] == 70)
            {
                contentType = "audio/x-wav";
            }
            else if(imageCache[i][0] == 35
                    && imageCache[i][1] == 33
                    && imageCache[i][2] == 65
                    && imageCache[i][3] == 77)
            {
                contentType = "audio/amr";
            }
            else if(imageCache[i][0] == 77
                    && imageCache[i][1] == 77
                    && imageCache[i][2] == 77
                    && imageCache[i][3] == 68)
            {
                contentType = "audio/x-smaf";
            }

            if(soundPlayer != null)
            {
                soundPlayer.stop();
                soundPlayer = null;
            }

            // Always true after the block above, so a new player is built on every call.
            if(soundPlayer == null)
            {
                soundPlayer = Manager.createPlayer(new ByteArrayInputStream(imageCache[i]), contentType);
            }

            soundPlayer.realize();
        }
        catch(Exception e)
        {
            System.out.println("error creating player " + i);
            e.printStackTrace();
        }
    }

    /**
     * Builds a player only when none exists, then prefetches it; if creation failed the null
     * player throws here, which is caught, stopSound runs and false is returned.
     */
    private static boolean prefetchPlayer(int i)
    {
        currentSoundSlot = -1;
        if(soundPlayer == null)
        {
            createPlayer(i);
        }

        try
        {
            soundPlayer.prefetch();
        }
        catch(Exception e)
        {
            System.out.println("");
            e.printStackTrace();
            stopSound(i);
            return false;
        }

        return true;
    }

    /**
     * Only slots 0 to 15 with loaded bytes are playable; slot 16 and anything out of range return
     * silently. Synchronized, as a background sound thread and the game thread may both call it.
     */
    static synchronized void playSound(int i, int j, int k)
    {
        try
        {
            if(i < 0 || i >= 17 || imageCache[i] == null || i == 16)
            {
                return;
            }

            // A request for the sound that is still in the started state is ignored rather than
            // restarted.
            if(i == currentSound() && isSoundPlaying(GameCanvas.currentSoundSlot))
            {
                return;
            }

            // Stops whatever slot was current; stopSound returns at once when the slot is -1.
            stopSound(GameCanvas.currentSoundSlot);
            createPlayer(i);

            // A loop count of 0 means loop forever (-1 to setLoopCount); otherwise j plays, so j =
            // 2 plays the sound twice.
            if(j == 0)
            {
                soundPlayer.setLoopCount(-1);
            }
            else
            {
                soundPlayer.setLoopCount(j);
            }

            soundLoops[i] = j;
            // The volume argument is stored shifted by 8, e.g. 100 becomes 25600.
            trackLoops[i] = k << 8;
            trackVolumes[i] = k << 8;
            soundPlayer.start();
            GameCanvas.currentSoundSlot = i;
            // Both timestamps come from currentTime, which playSoundAsync compares against
            // lastPlayedAt for its 100 ms throttle.
            frameTimes[i] = currentTime;
            lastPlayedAt = currentTime;
        }
        catch(Exception e)
        {
            System.out.println("_sndPlay Exception");
            e.printStackTrace();
            return;
        }

        return;
    }

    /**
     * Mutes the player through its VolumeControl before stopping it; if the control lookup or stop
     * throws, the player is still dropped. Always reports true.
     */
    private static boolean stopAllSound()
    {
        try
        {
            if(soundPlayer != null)
            {
                ((VolumeControl) ((Controllable) soundPlayer).getControl("VolumeControl")).setLevel(0);
                soundPlayer.stop();
                soundPlayer = null;
            }
        }
        catch(Exception e)
        {
            soundPlayer = null;
        }
        currentSoundSlot = -1;
        return true;
    }

    /**
     * Slot 16 and out-of-range slots are left untouched and reported as success. For any other
     * slot the shared player is stopped whichever slot it holds, but currentSoundSlot is cleared
     * only when i matches it.
     */
    private static boolean stopSound(int i)
    {
        if(i < 0 || i >= 17 || i == 16)
        {
            return true;
        }

        try
        {
            if(soundPlayer != null)
            {
                ((VolumeControl) ((Controllable) soundPlayer).getControl("VolumeControl")).setLevel(0);
                soundPlayer.stop();
                frameTimes[i] = 0L;
                lastPlayedAt = 0L;

                if(i == currentSoundSlot)
                {
                    currentSoundSlot = -1;
                }

                soundLoops[i] = -1;
            }
        }
        catch(Exception e)
        {
            if(i == currentSoundSlot)
            {
                currentSoundSlot = -1;
            }

            System.out.println("error in sndStop");
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Returns at once when isSoundEnabled is false or i is negative, so that flag gates all sound through
     * this path. Every path returns true, including skipped and failed requests.
     */
    private static boolean playSoundAsync(final int i,final int j,final int i2,final int i3)
    {
        if(!isSoundEnabled || i<0)
        {
            return true;
        }
        // Drops requests for slots below 16 made within 100 ms of the last start; with
        // lastPlayedAt 5000 and currentTime 5080 the sound is skipped.
        if(currentTime-lastPlayedAt<100L && i<16)
        {
            System.out.println("sound played too early - skipped");
             return true;
        }
        else
        {
            // A long sound while cooling is set clears the flag, releases every player and every
            // cached buffer but slot i's, then prefetches slot i.
            if(cooling&&trackDurations[i]>100000L)
            {
                cooling=false;
                byte[] data = imageCache[i];
                releasePlayers();
                imageCache[i] = data;
                prefetchPlayer(i);
            }
            // In game states 40 and 50 the sound plays on the calling thread instead of a new one.
            if(gameState2==40||gameState2==50)
            {
                playSound(i,j,i2);
                return true;
            }
            else
            try
            {
                // Only one background sound thread runs at a time; if the previous one is still
                // busy after a single yield, the request is dropped.
                if(asyncBusy)
                {
                    Thread.yield();
                    if(asyncBusy)
                    return true;
                }
                asyncBusy = true;
                // The anonymous task copies the arguments into its own fields and passes the id,
                // loop count and volume on to playSound.
                Runnable task = new Runnable(){
                    private final int soundId = i;
                    private final int loopCount = j;
                    private final int volume = i2;
                    private final int speed = i3;

                    public final void run()
                    {
                        playSound(soundId, loopCount, volume);
                        // Cleared only after playSound returns, which reopens the gate for the
                        // next asynchronous request.
                        asyncBusy = false;
                    }
                };
                Thread t = new Thread(task);
                t.start();
                // The short sleep and yield give the new thread a chance to start before the
                // caller continues.
                Thread.sleep(1L);
                Thread.yield();
            }
            catch(Exception e)
            {
                System.out.println("Sound Thread exception!!");
                e.printStackTrace();
            }
        }

        return true;
    }

    /**
     * Acts only after pauseSound has set busyFlag, and clears it first so a second call does
     * nothing. The player is restarted only when the current slot was flagged as playing at pause
     * time and isSoundEnabled is set; the flag is then cleared.
     */
    private static void resumeSound()
    {
        if(busyFlag == false)
        {
            return;
        }

        busyFlag = false;

        try
        {
            if(currentSoundSlot <= 16 || currentSoundSlot >= 17 || soundPlayer == null)
            {
                return;
            }

            if(loadedFlags[GameCanvas.currentSoundSlot] == false)
            {
                currentSoundSlot = -1;
                return;
            }

            if(isSoundEnabled)
            {
                soundPlayer.start();
            }

            loadedFlags[GameCanvas.currentSoundSlot] = false;
        }
        catch(Exception e)
        {
            System.out.println("error in pause sound");
            e.printStackTrace();
            return;
        }
    }

    /**
     * Idempotent through busyFlag; it records whether the current slot was actually playing so
     * resumeSound restarts only a sound that had been running.
     */
    private static void pauseSound()
    {
        if(busyFlag == true)
        {
            return;
        }

        busyFlag = true;

        try
        {
            if(currentSoundSlot > 16 && currentSoundSlot < 17)
            {
                if(soundPlayer != null && isSoundPlaying(currentSoundSlot))
                {
                    loadedFlags[GameCanvas.currentSoundSlot] = true;
                }
                soundPlayer.stop();
            }
            else
            {
                for(int i = 16; i < 17; i++)
                {
                    loadedFlags[16] = false;
                }

                return;
            }
        }
        catch(Exception e)
        {
            System.out.println("error in pause sound");
            e.printStackTrace();
            return;
        }
    }

    /**
     * Returns false for a negative slot, a missing player or isSoundEnabled off; otherwise true only when
     * the player's state is 400, the value of Player.STARTED. Beyond the sign check, i is not
     * compared with the slot the player holds.
     */
    private static boolean isSoundPlaying(int i)
    {
        if(i < 0)
        {
            return false;
        }

        if(soundPlayer == null)
        {
            return false;
        }

        if(!isSoundEnabled)
        {
            return false;
        }

        if(soundPlayer.getState() == 400)
        {
            return true;
        }

        return false;
    }

    private static int currentSound()
    {
        return GameCanvas.currentSoundSlot;
    }

    /**
     * Does nothing unless hardFlag is set; i is passed straight to the display's vibrate call as the
     * duration.
     */
    private static void vibrate(int i)
    {
        if(!hardFlag)
        {
            return;
        }

        GloftMDP2.display.vibrate(i);
    }

    private static void drawLoadingBar()
    {
        if(breakPhase > 0)
        {
            frontGraphics.setColor(0x00000000);
            frontGraphics.fillRect(0, 0, screenWidth, screenHeight);
            fontArray[0].setPalette(0);
            drawPageIndexed(frontGraphics, fontArray, null, 52, 0, screenWidth >> 1, (screenHeight >> 1) - 10, Graphics.HCENTER | Graphics.BOTTOM);
        }

        drawBackground();

        // Once loading is complete the loadingEndAnim object is painted and advanced instead of the bar.
        if(loadStep >= loadStepLimit)
        {
            loadingEndAnim.paint(backGraphics);
            loadingEndAnim.update();
        }
        else
        {
            int x = (screenWidth >> 1) + loadingSprite.getFrameModuleX(13, 0);
            int width = loadingSprite.getFrameWidth(13);
            // Filled width scales loadStep against loadStepLimit; with loadStep 3, limit 12 and
            // frame width 80 this gives 20 pixels.
            int n = loadStep * width / loadStepLimit;
            loadingSprite.paintFrame(backGraphics, 12, screenWidth >> 1, screenHeight >> 1, 0);
            // Frame 13 is clipped to the first n pixels from x, the clip is restored to the full
            // screen, and frame 14 is drawn at the end of the filled part.
            backGraphics.setClip(x, 0, n, screenHeight);
            loadingSprite.paintFrame(backGraphics, 13, screenWidth >> 1, screenHeight >> 1, 0);
            backGraphics.setClip(0, 0, screenWidth, screenHeight);
            loadingSprite.paintFrame(backGraphics, 14, x + n, screenHeight >> 1, 0);
        }
    }

    /**
     * Picks a new rankOffset that always differs from the current one; a repeated draw moves to (i
     * + 1) % 5, so drawing 2 when rankOffset is 2 gives 3, and drawing 4 when it is 4 gives 0.
     */
    private static void advanceAnimFrame()
    {
        int i = FixedMath.randomRange(0, 6);

        if(i == rankOffset)
        {
            rankOffset = (i + 1) % 5;
        }
        else
        {
            rankOffset = i;
        }
    }

    /**
     * Same bar as drawLoadingBar, but positioned from frame 2 of frame set 55: its top plus half
     * its height. gameLevel 50 raises it by 70 pixels and skips both drawAll and the menu items.
     */
    private static void drawMenu()
    {
        setCurrentFrameSet(55);
        int frameY = getFrameY(2);
        int i2 = getFrameHeight(2) >> 1;

        if(gameLevel == 50)
        {
            frameY -= 70;
        }

        if(breakPhase > 0)
        {
            frontGraphics.setColor(0x00000000);
            frontGraphics.fillRect(0, 0, screenWidth, screenHeight);
            fontArray[0].setPalette(0);
            drawPageIndexed(frontGraphics, fontArray, null, 52, 1, screenWidth >> 1, frameY + i2 - 10, Graphics.HCENTER | Graphics.BOTTOM);

            if(gameLevel != 50)
            {
                drawAll(true);
            }
        }

        drawBackground();

        if(loadStep >= loadStepLimit)
        {
            backGraphics.setClip(0, 0, screenWidth, screenHeight);
            loadingEndAnim.paint(backGraphics, frameY + i2, frameY + i2);
            loadingEndAnim.update();
        }
        else
        {
            int x = (screenWidth >> 1) + loadingSprite.getFrameModuleX(13, 0);
            int width = loadingSprite.getFrameWidth(13);
            int n = loadStep * width / loadStepLimit;
            loadingSprite.paintFrame(backGraphics, 12, screenWidth >> 1, frameY + i2, 0);
            backGraphics.setClip(x, 0, n, screenHeight);
            loadingSprite.paintFrame(backGraphics, 13, screenWidth >> 1, frameY + i2, 0);
            backGraphics.setClip(0, 0, screenWidth, screenHeight);
            loadingSprite.paintFrame(backGraphics, 14, x + n, frameY + i2, 0);
        }

        if(gameLevel != 50)
        {
            drawMenuItem(0, 720);
            // rankOffset chooses the second item's text, e.g. rankOffset 3 selects entry 732.
            drawMenuItem(1, 729 + rankOffset);
        }
    }

    private static void startGameLoading()
    {
        setGameState(370);
    }

    /**
     * After this, frontGraphics draws into backBuffer, and with breakPhase set the next
     * drawLoadingBar or drawMenu clears and labels that buffer before copying it.
     */
    private static void initGraphics()
    {
        breakPhase = 1;
        frontGraphics = backBuffer.getGraphics();
        paintFrame(frontGraphics);
    }

    /**
     * Plays a one-shot sound at volume 100 only when i differs from the last key requested and is
     * not already playing; lastMenuKey changes only when a sound is attempted, so repeating the
     * same i stays silent.
     */
    private static void playIfChanged(int i)
    {
        if(lastMenuKey != i && !isSoundPlaying(i))
        {
            playSoundAsync(i, 1, 100, 100);
            lastMenuKey = i;
        }
    }

    private static void drawBackground()
    {
        // The full clip prevents a narrower clip left by earlier drawing from cutting the copy.
        setFullClip(backGraphics);
        backGraphics.drawImage(backBuffer, 0, 0, 0);
    }

    /**
     * Draws the back buffer wrapped horizontally by i columns: with width 240 and i 40, columns 40
     * to 239 go to 0 to 199 and columns 0 to 39 go to 200 to 239. Keep i within 0 to screenWidth -
     * 1.
     */
    private static void drawScrolledBackground(int i)
    {
        backGraphics.drawRegion(backBuffer, i, 0, screenWidth - i, screenHeight, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
        if(i > 0)
        {
            backGraphics.drawRegion(backBuffer, 0, 0, i, screenHeight, 0, screenWidth - i, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Builds a new alpha-enabled image on every call; w and h are the destination x and y, while
     * width and height are the image size.
     */
    static void drawRgbRegion(javax.microedition.lcdui.Graphics g, int[] pix, int w, int h, int width, int height)
    {
        javax.microedition.lcdui.Image sprite = javax.microedition.lcdui.Image.createRGBImage(pix, width, height, true);
        g.drawRegion(sprite, 0, 0, width, height, 0, w, h, 0);
    }

    // x is mirrored; extra thickness is added across the line's main direction
    private static void drawStyledLine(Graphics g,int x1,int y1,int x2,int y2,int color,int shadow)
    {
        // Both x values become 654 - x, so x 100 is drawn at 554.
        x1=431-x1+153+70;
        x2=431-x2+153+70;
        g.setColor(color);
        // A mostly horizontal line is thickened vertically and a steeper one horizontally; shadow
        // 0 to 3 gives 1, 3, 5 or 7 pixels, and any other value draws nothing.
        if(Math.abs(x2-x1)>Math.abs(y2-y1)){
            if(shadow==0)
            {
                g.drawLine(x1,y1,x2,y2);
            }
            else if(shadow==1)
            {
                g.drawLine(x1,y1-1,x2,y2-1);
                g.drawLine(x1,y1,x2,y2);
                g.drawLine(x1,y1+1,x2,y2+1);
            }
            else if(shadow==2)
            {
                g.drawLine(x1,y1-2,x2,y2-2);
                g.drawLine(x1,y1-1,x2,y2-1);
                g.drawLine(x1,y1,x2,y2);
                g.drawLine(x1,y1+1,x2,y2+1);
                g.drawLine(x1,y1+2,x2,y2+2);
            }
            else if(shadow==3)
            {
                g.drawLine(x1,y1-3,x2,y2-3);
                g.drawLine(x1,y1-2,x2,y2-2);
                g.drawLine(x1,y1-1,x2,y2-1);
                g.drawLine(x1,y1,x2,y2);
                g.drawLine(x1,y1+1,x2,y2+1);
                g.drawLine(x1,y1+2,x2,y2+2);
                g.drawLine(x1,y1+3,x2,y2+3);
            }
        }
        else
        {
            if(shadow==0)
            {
                g.drawLine(x1,y1,x2,y2);
            }
            else if(shadow==1)
            {
                g.drawLine(x1-1,y1,x2-1,y2);
                g.drawLine(x1,y1,x2,y2);
                g.drawLine(x1+1,y1,x2+1,y2);
            }
            else if(shadow==2)
            {
                g.drawLine(x1-2,y1,x2-2,y2);
                g.drawLine(x1-1,y1,x2-1,y2);
                g.drawLine(x1,y1,x2,y2);
                g.drawLine(x1+1,y1,x2+1,y2);
                g.drawLine(x1+2,y1,x2+2,y2);
            }
            else if(shadow==3)
            {
                g.drawLine(x1-3,y1,x2-3,y2);
                g.drawLine(x1-2,y1,x2-2,y2);
                g.drawLine(x1-1,y1,x2-1,y2);
                g.drawLine(x1,y1,x2,y2);
                g.drawLine(x1+1,y1,x2+1,y2);
                g.drawLine(x1+2,y1,x2+2,y2);
                g.drawLine(x1+3,y1,x2+3,y2);
            }
        }
    }

    /**
     * Same mirroring as drawStyledLine, one pixel wide.
     */
    private static void drawLine(Graphics g,int x1,int y1,int x2,int y2,int color)
    {
        g.setColor(color);
        g.drawLine(431-x1+153+70,y1,431-x2+153+70,y2);
    }

    /**
     * The centre's x is mirrored and the bounding box starts r pixels up and left; x 100, y 50, r
     * 10 gives drawArc(544, 40, 20, 20, 0, 360).
     */
    private static void drawCircle(Graphics g,int x,int y,int r,int color)
    {
        g.setColor(color);
        g.drawArc(431-x+153+70-r,y-r,2*r,2*r,0,360);
    }

    // pulses from color towards color2 and back over the given period
    private static int blendColor(int period, int color, int color2)
    {
        int c=0;
        // frameTick modulo period is scaled to the range 0 to 4095 before conversion, so period
        // must be non-zero.
        int angle=FixedMath.normalizeAngle(frameTick%period*0x1000/period);
        // sin returns a value scaled by 4096, so un runs from -255 to 255 and goes negative in the
        // second half of the cycle.
        int un=FixedMath.sin(angle)*255>>12;
        int r=color>>16&0xff;
        int g=color>>8&0xff;
        int b=color&0xff;
        // Each channel moves by (target - start) * un / 256 and is masked to 8 bits; black towards
        // 0xFF0000 with un 255 gives 0xFE0000, and a negative un can wrap a channel.
        c=(r+(((color2>>16&0xff)-r)*un>>8)&0xff)<<16|(g+(((color2>>8&0xff)-g)*un>>8)&0xff)<<8|b+(((color2&0xff)-b)*un>>8)&0xff;
        return c;
    }

    /**
     * Only the first two letters of the locale count, uppercased, so "de-DE" selects 1. The
     * indices follow the order in which loadTexts loads its files, and any unlisted code falls
     * back to 0.
     */
    private static void detectLanguage()
    {
        String s = getLocale();
        String aux = s.substring(0, 2).toUpperCase();

        if(aux.compareTo("EN") == 0)
        {
            languageIndex = 0;
        }
        else if(aux.compareTo("DE") == 0)
        {
            languageIndex = 1;
        }
        else if(aux.compareTo("FR") == 0)
        {
            languageIndex = 2;
        }
        else if(aux.compareTo("IT") == 0)
        {
            languageIndex = 3;
        }
        else if(aux.compareTo("ES") == 0)
        {
            languageIndex = 4;
        }
        else if(aux.compareTo("BR") == 0)
        {
            languageIndex = 5;
        }
        else if(aux.compareTo("TR") == 0)
        {
            languageIndex = 6;
        }
        else if(aux.compareTo("PT") == 0)
        {
            languageIndex = 7;
        }
        else
        {
            languageIndex = 0;
        }
    }

    /**
     * Falls back to "EN" when the property is missing or cannot be read.
     */
    private static String getLocale()
    {
        String s = null;

        try
        {
            s = System.getProperty("microedition.locale");
        }
        catch(Exception _e)
        {
        }

        if(s == null)
        {
            return "EN";
        }
        else
        {
            return s;
        }
    }

    /**
     * Loads all eight languages every time, whatever languageId is; the argument is only stored in
     * languageIndex. Entry 0 of each library is copied as the text bytes, and the offset table is
     * read from spriteData at getLibOffset(1).
     */
    private static void loadTexts(int languageId)
    {
        textOffsets = new short[8][];
        pageData = new byte[8][];
        for(int i = 0; i < 8; i++)
        {
            switch(i)
            {
            case 0:
                libOpen("/TEXT_EN");
                break;

            case 1:
                libOpen("/TEXT_DE");
                break;

            case 2:
                libOpen("/TEXT_FR");
                break;

            case 3:
                libOpen("/TEXT_IT");
                break;

            case 4:
                libOpen("/TEXT_SP");
                break;

            case 5:
                libOpen("/TEXT_BR");
                break;

            case 6:
                libOpen("/TEXT_TR");
                break;

            case 7:
                libOpen("/TEXT_PT");
                break;
            }
            textOffsets[i] = null;
            pageData[i] = null;
            languageIndex = languageId;
            byte buffer[] = getLibEntry(0);
            int bufferSize = buffer.length;
            pageData[i] = new byte[bufferSize];
            System.arraycopy(buffer, 0, pageData[i], 0, bufferSize);
            int j = getLibOffset(1);
            // The count is a little-endian 16-bit value; bytes 03 00 mean three offsets, of which
            // two are read and the last is set to the text size.
            int offsetCount = (spriteData[j++] & 0xff) + ((spriteData[j++] & 0xff) << 8);
            textOffsets[i] = new short[offsetCount];

            for(int k = 0; k < offsetCount - 1; k++)
            {
                textOffsets[i][k] = (short)((spriteData[j++] & 0xff) + ((spriteData[j++] & 0xff) << 8));
            }

            // Offsets are stored as shorts and read back with & 0xffff, so a text block can be up
            // to 65535 bytes long.
            textOffsets[i][offsetCount - 1] = (short)bufferSize;
        }
    }

    /**
     * Entry i runs from the end offset of entry i - 1 up to one byte before its own end offset;
     * offsets 10 and 25 give a 14-byte string for i = 1. For i = 0 the index -1 throws, which like
     * any other failure yields "".
     */
    private static String getText(int i)
    {
        try
        {
            String aux = new String(pageData[languageIndex], textOffsets[languageIndex][i - 1] & 0xffff, (textOffsets[languageIndex][i] & 0xffff) - (textOffsets[languageIndex][i - 1] & 0xffff) - 1, "UTF-8");
            return aux;
        }
        catch(Exception _e)
        {
        }

        return "";
    }

    /**
     * Same range as getText but returns the raw bytes, or null when the lookup fails.
     */
    private static byte[] getTextBytes(int i)
    {
        try
        {
            int j = textOffsets[languageIndex][i - 1] & 0xffff;
            byte bytes[] = new byte[(textOffsets[languageIndex][i] & 0xffff) - j - 1];
            System.arraycopy(pageData[languageIndex], j, bytes, 0, bytes.length);
            return bytes;
        }
        catch(Exception _e)
        {
        }

        return null;
    }

    private static byte[] toUtf8(String s)
    {
        try
        {
            byte abyte0[] = s.getBytes("UTF-8");

            return abyte0;
        }
        catch(Exception _e)
        {
        }

        return null;
    }

    private static void resetAndWrite(byte abyte0[])
    {
        fontLength = 0;
        appendBytes(abyte0);
    }

    private static void resetAndAppendText(int i)
    {
        fontLength = 0;
        appendText(i);
    }

    private static void writeString(String s)
    {
        byte abyte0[] = toUtf8(s);
        appendBytes(abyte0);
    }

    /**
     * Uses textOffset and textLength so entry 0 can be appended too. An entry that does not fit is
     * dropped whole: with fontLength 1990 and k 10, 1990 > 1989 and nothing is copied.
     */
    private static void appendText(int i)
    {
        int j = textOffset(i);
        int k = textLength(i);
        if(fontLength > (2000 - k - 1))
        {
            return;
        }

        System.arraycopy(pageData[languageIndex], j, fontData, fontLength, k);
        fontLength += k;
    }

    private static void appendBytes(byte[] abyte0)
    {
        appendRange(abyte0, 0, abyte0.length);
    }

    /**
     * Zero or negative lengths are ignored, and the same 2000-byte cap as appendText drops a whole
     * range that would not fit.
     */
    private static void appendRange(byte[] abyte0, int i, int j)
    {
        if(j <= 0)
        {
            return;
        }

        if(fontLength > (2000 - j - 1))
        {
            return;
        }

        System.arraycopy(abyte0, i, fontData, fontLength, j);
        fontLength += j;
    }

    /**
     * Copies exactly the used bytes; fontLength is left as it is, so further appends keep
     * extending the same text.
     */
    private static byte[] takeBuffer()
    {
        byte abyte0[] = new byte[fontLength];
        System.arraycopy(fontData, 0, abyte0, 0, fontLength);

        return abyte0;
    }

    /**
     * Entry 0 starts at the beginning of the text block; every other entry starts at the previous
     * entry's end offset.
     */
    private static int textOffset(int i)
    {
        if(i == 0)
        {
            return 0;
        }

        return textOffsets[languageIndex][i - 1] & 0xffff;
    }

    /**
     * Each length leaves out the last byte before the end offset; offsets 5 and 12 give entry 0
     * length 4 and entry 1 length 6.
     */
    private static int textLength(int i)
    {
        if(i == 0)
        {
            return (textOffsets[languageIndex][0] & 0xffff) - 1;
        }

        return (textOffsets[languageIndex][i] & 0xffff) - (textOffsets[languageIndex][i - 1] & 0xffff) - 1;
    }

    /**
     * Resets all layout state, then calls wrapText repeatedly: the first pass covers j1 bytes from
     * i1, and each later pass restarts one byte after the position recorded for the current page's
     * first line. The loop ends only when pageEnds[pageIndex] reaches i1 + j1, and the page index
     * is returned.
     */
    private static int layoutTiles(Sprite fonts[], Sprite aux, byte buffer[], int i1, int j1, int k1, int l1, int i2)
    {
        pageIndex = 0;
        lineIndex = 0;
        currentPage = 0;
        currentFontIndex = (byte)k1;
        lineGap = fonts[k1].lineSpacing;
        currentColorIndex = 0;
        currentStyle = 0;
        do
        {
            int j3 = 0;
            if(pageIndex == 0)
            {
                j3 = i1;
            }
            else
            {
                j3 = inputQueue[pageFirstLine[pageIndex]] + 1;
            }
            int k3 = 0;
            if(pageIndex == 0)
            {
                k3 = j1;
            }
            else
            {
                k3 = i1 + j1 - j3;
            }
            wrapText(fonts, buffer, j3, k3, l1, i2, 0);
        }
        while(pageEnds[pageIndex] < i1 + j1);

        return pageIndex;
    }

    // lays out text entry i1, continuing from the last wrapped position on each pass
    private static int layoutTilesAt(Sprite fonts[], Sprite gfx, int i1, int j1, int k1, int l1)
    {
        // Layout state is reset only when a different entry is requested, so repeated calls for
        // the same entry keep pageIndex and lineIndex.
        if(i1 != currentPage)
        {
            pageIndex = 0;
            lineIndex = 0;
            currentPage = i1;
            currentFontIndex = (byte)j1;
            lineGap = fonts[j1].lineSpacing;
            currentColorIndex = 0;
            currentStyle = 0;
        }
        int k = textOffset(i1);
        int i2 = textLength(i1);
        int l;
        // Starting j2 one byte before the entry makes the first pass begin exactly at its offset.
        int j2 = k - 1;
        for(l = 0;; l++)
        {
            int start = j2 + 1;
            // The first page wraps the whole entry and later passes only the rest: with offset
            // 100, length 50 and wrapText returning 129, the next pass starts at 130 with 20
            // bytes.
            int l2 = pageIndex == 0 ? i2 : k + i2 - start;
            j2 = wrapText(fonts, pageData[languageIndex], start, l2, k1, l1, l);
            // Stops once the current page reaches the end of the entry, offset plus length.
            if(pageEnds[pageIndex] >= k + i2)
            {
                break;
            }
        }

        return pageIndex;
    }


    /*
     * Lays out and draws text held as UTF-8 byte arrays with embedded % commands, and runs a
     * language-choice menu. wrapText splits a text into lines and pages and records each line's end
     * offset, width and tallest font, and each page's start offset, first line, size, argument index,
     * font and palette, all in parallel static arrays. drawFormatted and drawAligned then pass each
     * line's byte range to drawRun, which paints the glyphs. Every helper shares one set of static
     * cursors (lineIndex, pageIndex, currentStyle, currentFontIndex, currentColorIndex), so callers
     * reset them before a new layout, and only one text can be laid out at a time.
     */
    /**
     * All text-layout state is static, so any instance or thread that calls these helpers works on the
     * same line and page tables.
     */

    public static int counter = 0;
    static int cursor2;
    static boolean keysEnabled;

    /**
     * Values stored here are printed by %n commands in order of currentStyle. Indices of 10 or
     * more are silently ignored, so argCounts needs at least 10 slots.
     */
    private static void setArgCount(int i, int j) {
        if (i < 10) {
            argCounts[i] = j;
        }
    }

    /**
     * Returns drawFormatted's result, which is true when pageNumber is the last page of the text.
     */
    private static boolean drawPageSet(Graphics graphics, Sprite[] fonts,
            Sprite sprite, int pageID, int fontID, int textRefX, int cursorY,
            int maxWidth, int maxHeight, int pageNumber, int drawFlags) {
        // Resets the cursors only when the page id changes, so repeated calls for the same id keep
        // the current cursor, font and argument state.
        if (pageID != currentPage) {
            // a new page has been requested
            pageIndex = 0;
            lineIndex = 0;
            currentPage = pageID;
            currentFontIndex = (byte) fontID;
            lineGap = fonts[currentFontIndex].lineSpacing;
            currentColorIndex = 0;
            currentStyle = 0;
        }
        // Page ids are looked up in the current language row of pageData, so the same id draws
        // different bytes after a language change.
        int offset = textOffset(pageID);
        int length = textLength(pageID);
        return drawFormatted(graphics, fonts, -1, sprite, pageData[languageIndex],
                offset, length, textRefX, cursorY, maxWidth, maxHeight,
                pageNumber, drawFlags);
    }

    /**
     * Returns the height of pageNumber. It runs wrapText only when that page has not been reached
     * yet, so repeated calls for earlier pages reuse the stored tables.
     */
    private static int layoutPage(Sprite[] fonts, Sprite sprite, int pageID,
            int fontID, int maxWidth, int maxHeight, int pageNumber) {
        if (pageID != currentPage) {
            // a new page has been requested
            pageIndex = 0;
            lineIndex = 0;
            currentPage = pageID;
            currentFontIndex = (byte) fontID;
            lineGap = fonts[currentFontIndex].lineSpacing;
            currentColorIndex = 0;
            currentStyle = 0;
        }
        // Layout resumes after the end of the line recorded at pageFirstLine[pageIndex] instead of
        // at the start of the text, and the length is cut down so the scan still stops at offset +
        // length.
        if (pageNumber >= pageIndex) {
            // lay out the text up to the requested page
            int offset = textOffset(pageID);
            int length = textLength(pageID);
            int idx = (pageIndex == 0 ? offset : inputQueue[pageFirstLine[pageIndex]] + 1);
            int len = (pageIndex == 0 ? length : offset + length - idx);
            wrapText(fonts, pageData[languageIndex], idx, len, maxWidth, maxHeight,
                    pageNumber);
        }
        // pageNumber must be at most pageIndex after the layout, otherwise this reads a stale or
        // unset entry.
        return pageHeights[pageNumber];
    }

    /**
     * Lays out the text again from its start on every call, then draws only the lines of
     * pageNumber, aligned within the maxWidth by maxHeight box according to flags. charCount, when
     * not negative, is the starting palette index.
     */
    private static boolean drawFormatted(Graphics graphics,
            Sprite[] fontSprites, int charCount, Sprite sprite, byte text[],
            int offset, int length, int refX, int y, int maxWidth, int maxHeight,
            int pageNumber, int flags) {
        // All cursors are reset here, so any layout already stored is discarded and the page
        // tables are rebuilt from offset.
        pageIndex = 0;
        lineIndex = 0;
        currentPage = 0;
        lineGap = fontSprites[GameCanvas.currentFontIndex].lineSpacing;
        // A charCount of -1 (as drawPageSet passes) selects palette 0.
        currentColorIndex = (charCount > -1 ? (byte) charCount : 0);
        currentStyle = 0;
        // wrap the text according to the given parameters
        int x = refX;
        // Right after the reset, pageIndex is 0, so this branch always runs and always starts at
        // offset with the full length.
        if (pageNumber >= pageIndex) {
            int idx = (pageIndex == 0 ? offset : inputQueue[pageFirstLine[pageIndex]] + 1);
            int len = (pageIndex == 0 ? length : offset + length - idx);
            wrapText(fontSprites, text, idx, len, maxWidth, maxHeight,
                    pageNumber);
        }
        int i2, h;
        // The vertical flags are tested only when TOP is clear. BOTTOM pushes the page down by the
        // unused height, and otherwise it is centred, since the subtraction binds before the
        // shift. For example, maxHeight 100 and a page 60 high give y + 20.
        if ((flags & Graphics.TOP) == 0) {
            if ((flags & Graphics.BOTTOM) != 0) {
                y += maxHeight - pageHeights[pageNumber];
            } else {
                y += maxHeight - pageHeights[pageNumber] >> 1;
            }
        }
        // select resources for the current page
        byte s = currentStyle;
        // Drawing starts from the argument index and font saved for this page, so %n and %f
        // commands on earlier pages do not shift it. The values wrapText left are restored after
        // the loop.
        currentStyle = pageStyles[pageNumber];
        byte f = currentFontIndex;
        currentFontIndex = pageFonts[pageNumber];
        // The lines of the page run from its first line up to, but not including, the first line
        // of the next page.
        i2 = pageFirstLine[pageNumber + 1];
        // With neither RIGHT nor HCENTER set, x stays at refX and every line is left aligned.
        for (int j = pageFirstLine[pageNumber]; j < i2; j++) {
            if ((flags & Graphics.RIGHT) != 0) {
                x = refX + maxWidth - inputTimes[j];
            } else if ((flags & Graphics.HCENTER) != 0) {
                x = refX + (maxWidth - inputTimes[j] >> 1);
            }
            // set the beginning of the line
            int ti = (j == 0 ? offset : inputQueue[j - 1] + 1);
            // h is the height of the tallest font on the line and h2 the height of the font in
            // effect when the line starts. Moving down by h - h2 lines up the bottoms of all
            // lines.
            h = fontSprites[inputBytes[j]].heights[0] & 0xff;
            int h2 = fontSprites[currentFontIndex].heights[0] & 0xff;
            // Each line after the first starts one byte past the previous line's end offset, which
            // skips the space or newline that ended it.
            drawRun(graphics, fontSprites, text, ti, inputQueue[j] - ti, x, y
                    + (h - h2));
            // No gap is added after the last line, which matches how wrapText sums pageHeights.
            if (j < i2 - 1) {
                y += lineGap + h;
            }
        }
        // Restores the font and argument index that wrapText reached, so later layout calls
        // continue from them.
        currentStyle = s;
        currentFontIndex = f;
        // true when this page reaches the end of the text
        if (pageEnds[pageNumber + 1] == offset + length) {
            return true;
        }
        return false;
    }

    /**
     * Fills the line and page tables for the byte range from offset, stopping early once a page
     * beyond stopPage begins. A glyph's width is charAdvance minus charLeft plus the letter
     * spacing fontParams[1], and that trailing spacing is taken off each finished line. A line
     * breaks at the last space once it grows wider than maxWidth, and a page breaks when adding a
     * line would make it taller than maxHeight. An explicit %j ends the page at once.
     */
    private static int wrapText(Sprite[] fontSprites, byte stringArray[],
            int offset, int strLen, int maxWidth, int maxHeight, int stopPage) {
        // Offset of the last space seen on this line, where the line can be broken. 0 means no
        // break point yet, so a single word wider than maxWidth stays on one line.
        int txtRref = 0;
        int cr = offset + strLen;
        // Line width measured just before that space, used as the line's width if it is broken
        // there.
        int cw = 0;
        // tf3 and tf4 hold the line's tallest font and the argument index at that space, so a
        // broken line keeps the values it had at its end.
        byte tf3 = 0;
        byte tf4 = 0;
        int i = 0;
        // tf, tf5 and tf6 hold the font, palette and argument index at the start of the current
        // line. They become the start attributes of a page that this line opens.
        byte tf = currentFontIndex;
        byte tf5 = currentColorIndex;
        byte tf6 = currentStyle;
        boolean lineDone = false;
        boolean firstLineInPage = false;
        // Height of the current font. It changes only on %f, and it is the height used when a
        // line's height is added to the page.
        int h = glyphHeight(fontSprites[currentFontIndex]);
        // starts at offset, then holds the left bearing of the last measured glyph
        int ti = offset;
        // lineIndex 0 marks a fresh layout. The first line and first page get their start values
        // here. A resumed layout keeps the existing tables.
        if (lineIndex == 0) {
            // new parsing session started
            inputTimes[0] = 0;
            pageEnds[0] = 0;
            pageFirstLine[0] = 0;
            pageFonts[0] = tf;
            pageStyles[0] = 0;
            inputBytes[0] = tf;
            pageColors[0] = tf5;
            firstLineInPage = true;
        }
        // The extra utf8Length step skips the second byte of a two-byte UTF-8 character, so i
        // always points at the first byte of a character.
        for (i = offset; i < cr; i += utf8Length(stringArray, i), i++) {
            int ic, ic2;
            int charCmd = 0;
            // Space, newline and other control bytes fail this test and are handled in the
            // branches below.
            if ((ic = decodeChar(stringArray, i)) > ' ') {
                if (ic == '%') {
                    // parse the next character
                    charCmd = stringArray[++i] & 0xFF;
                    // check if the command is parameterized (ie. %[0-9]x)
                    int count = -1;
                    // Digits after % form a count. For example, "%3n" gives count 3 and reserves
                    // the width of three '0' glyphs, while a bare "%n" leaves count at -1.
                    while (charCmd >= '0' && charCmd <= '9') {
                        if (count < 0) {
                            count = 0;
                        }
                        count *= 10;
                        count += charCmd - '0';
                        charCmd = stringArray[++i] & 0xFF;
                    }
                    // add the width of a '0' glyph for however many times
                    // the parameter tells
                    for (int count2 = 0; count2 < count; count2++) {
                        // Reserving the width of '0' keeps the measured width the same whatever
                        // digits end up filling the field.
                        int ichar = Sprite.charMap['0'] & 0xFF;
                        ti = charLeft(fontSprites[currentFontIndex], ichar);
                        inputTimes[lineIndex] += charAdvance(fontSprites[currentFontIndex], ichar)
                                - ti + fontSprites[currentFontIndex].fontParams[1];
                    }
                    // charCmd is read again at i, which now points at the command letter after any
                    // digits.
                    if ((charCmd = stringArray[i] & 0xFF) == 'n') {
                        // check if there is a number to be printed
                        if (count == -1) {
                            // Only an unsized %n measures the actual formatted number, including
                            // any separators and a minus sign from formatNumber.
                            int drawChars = formatNumber(argCounts[currentStyle]);
                            for (int k = 0; k < drawChars; k++) {
                                int ichar = Sprite.charMap[numberDigits[k]] & 0xFF;
                                ti = charLeft(fontSprites[currentFontIndex],
                                        ichar);
                                inputTimes[lineIndex] += charAdvance(
                                        fontSprites[currentFontIndex], ichar)
                                        - ti
                                        + fontSprites[currentFontIndex].fontParams[1];
                            }
                        }
                        // move on to the next argument
                        currentStyle++;
                    } else if (charCmd == 't') {
                        // tab command: not processed
                    } else if (charCmd == 'i') {
                        // %i with no digits after it consumes one argument index. With digits, the
                        // digits are skipped and the index is unchanged.
                        if (i + 1 >= cr || stringArray[i + 1] == '\n'
                                || stringArray[i + 1] < '0'
                                || stringArray[i + 1] > '9') {
                            // no digits follow: skip the next argument
                            currentStyle++;
                        } else {
                            // skip the digits that follow
                            ++i;
                            while (i + 1 < cr && stringArray[i + 1] != '\n'
                                    && stringArray[i + 1] >= '0'
                                    && stringArray[i + 1] <= '9') {
                                ++i;
                            }
                        }
                    } else if (charCmd == 'f') {
                        // change the font
                        int n = stringArray[++i] - '0';
                        // The font number may have several digits. The loop stops at the range
                        // end, a newline or a non-digit.
                        while (i + 1 < cr && stringArray[i + 1] != '\n'
                                && stringArray[i + 1] >= '0'
                                && stringArray[i + 1] <= '9') {
                            n *= 10;
                            n += stringArray[++i] - '0';
                        }
                        // Out-of-range font numbers are ignored. A valid change resets the palette
                        // to 0 and raises the line's recorded font when the new font is taller.
                        if (n < fontSprites.length) {
                            // the tallest font of the line is recorded
                            h = glyphHeight(fontSprites[n]);
                            // The comparison uses the height of the line's recorded font, not the
                            // font that was in effect before this command.
                            if (h > glyphHeight(fontSprites[inputBytes[lineIndex]])) {
                                inputBytes[lineIndex] = (byte) n;
                            }
                            currentFontIndex = (byte) n;
                            currentColorIndex = 0;
                        }
                    } else if (charCmd == 'p') {
                        // change font palette
                        int nd2 = stringArray[++i] - '0';
                        // Only one digit is read for the palette, and values not below the font's
                        // paletteCount are ignored.
                        if (nd2 < fontSprites[currentFontIndex].paletteCount) {
                            currentColorIndex = (byte) nd2;
                        }
                    } else if (charCmd == 'j') {
                        // end the current page
                        // load final line st
                        inputQueue[lineIndex] = ++i;
                        // The line ends with the width, tallest font and argument index saved at
                        // the last space. If no space was seen, cw, tf3 and tf4 are still 0.
                        inputTimes[lineIndex] = cw;
                        inputBytes[lineIndex] = tf3;
                        currentStyle = tf4;
                        // update page props
                        inputTimes[lineIndex] -= fontSprites[currentFontIndex].fontParams[1];
                        // The page's height is closed here using the line's recorded font height,
                        // not h.
                        if (firstLineInPage) {
                            // this is the first line of the page
                            pageHeights[pageIndex] = fontSprites[inputBytes[lineIndex]].heights[0] & 0xFF;
                        } else {
                            // the height of the page is increased by the height
                            // of the current line
                            pageHeights[pageIndex] += lineGap + (fontSprites[inputBytes[lineIndex]].heights[0] & 0xFF);
                        }
                        // add new page to page buffer
                        growPageBuffer();

                        // The next page starts one past the end of this line. Its first line is
                        // the next line, and it takes the current font, palette and argument
                        // index.
                        pageEnds[pageIndex] = inputQueue[lineIndex] + 1;
                        pageFirstLine[pageIndex] = lineIndex + 1;
                        pageStyles[pageIndex] = currentStyle;
                        pageFonts[pageIndex] = currentFontIndex;
                        pageColors[pageIndex] = currentColorIndex;
                        firstLineInPage = true;
                        // if the final char hasn't been reached yet,
                        // increase one line in the carry buffer
                        if (i < cr - 1) {
                            // A new empty line is opened only when characters remain after the
                            // command.
                            growCarryBuffer();
                            inputTimes[lineIndex] = 0;
                            inputBytes[lineIndex] = currentFontIndex;
                            txtRref = 0;
                        }
                        // check if the requested page has been laid out
                        if (stopPage < pageIndex) {
                            // Returns as soon as a page after stopPage has begun, leaving the
                            // cursors in place so layoutPage can resume.
                            return i;
                        }
                        // These become the start attributes of any page opened by a later
                        // overflow.
                        tf = currentFontIndex;
                        tf5 = currentColorIndex;
                        tf6 = currentStyle;
                    } else if (charCmd == '%') {
                        // print the char %
                        ic2 = Sprite.charMap[charCmd] & 0xff;
                        ti = charLeft(fontSprites[currentFontIndex], ic2);
                        inputTimes[lineIndex] += charAdvance(fontSprites[currentFontIndex], ic2)
                                - ti + fontSprites[currentFontIndex].fontParams[1];
                    }
                } else if (ic == '\\'
                        && (stringArray[i + 1] & 0xFF) == 'n') {
                    // A backslash followed by 'n' ends the line at the 'n', and the loop then
                    // steps past it.
                    inputQueue[lineIndex] = ++i;
                    lineDone = true;
                } else {
                    ic2 = Sprite.charMap[ic] & 0xff;
                    ti = charLeft(fontSprites[currentFontIndex], ic2);
                    inputTimes[lineIndex] += charAdvance(fontSprites[currentFontIndex], ic2)
                            - ti + fontSprites[currentFontIndex].fontParams[1];
                }
                // Wraps only when a space has been seen on this line. For example, with 10-pixel
                // glyphs, a 6-pixel space and maxWidth 50, "aaaa bbbb" reaches 56 at the first
                // 'b'. The line then ends at offset 4 with width 40, which becomes 38 after the
                // trailing spacing is removed.
                if (inputTimes[lineIndex] > maxWidth && txtRref > 0) {
                    // string doesn't fit in current line, load final line st
                    inputQueue[lineIndex] = txtRref;
                    inputTimes[lineIndex] = cw;
                    inputBytes[lineIndex] = tf3;
                    currentStyle = tf4;
                    // The loop's own increment then moves i past the space, so the next line
                    // starts at the first letter after it.
                    i = txtRref;
                    lineDone = true;
                }
            } else if (ic == ' ') {
                // this space is a candidate to wrap a new line
                txtRref = i;
                // Recorded before the space's own width is added, so a break here leaves the space
                // off the line.
                cw = inputTimes[lineIndex];
                // takes font properties effective at the moment of the space
                // in case the line needs to wrap later
                tf3 = inputBytes[lineIndex];
                tf4 = currentStyle;
                // Frame 0 of the font supplies the space width.
                inputTimes[lineIndex] += charAdvance(fontSprites[currentFontIndex], 0)
                        + fontSprites[currentFontIndex].fontParams[1];
            } else if (ic == '\n') {
                // end the current line
                inputQueue[lineIndex] = i;
                lineDone = true;
            }
            // This is true when the current character is the last one in the range. The line's end
            // offset is then set to the end of the range.
            if (i + utf8Length(stringArray, i) == cr - 1) {
                // the end of the string has been reached
                // mark the end of the line
                inputQueue[lineIndex] = cr;
                lineDone = true;
            }
            // check if the line has ended
            if (lineDone) {
                // the last character doesn't have extra spacing
                inputTimes[lineIndex] -= fontSprites[currentFontIndex].fontParams[1];
                // The first line sets the page height outright. Every later line adds lineGap plus
                // h.
                if (firstLineInPage) {
                    // this is the first line of the page
                    pageHeights[pageIndex] = h; // yes, set it, not += !
                    pageMaxWidths[pageIndex] = inputTimes[lineIndex];
                    firstLineInPage = false;
                } else {
                    // the height of the page is increased by the height
                    // of the current line
                    int hh = h + lineGap;
                    // For example, with h 12, lineGap 2 and maxHeight 30, the heights go 12, 26,
                    // then 40. The third line exceeds the limit, so page 0 returns to 26 and the
                    // third line opens the next page with height 12.
                    pageHeights[pageIndex] += hh;
                    // check if page is full
                    if (pageHeights[pageIndex] > maxHeight) {
                        // page filled, the current line starts a new page
                        pageHeights[pageIndex] -= hh;
                        // The new page begins one past the end of the previous line, and this line
                        // is its first line.
                        growPageBuffer();
                        pageEnds[pageIndex] = inputQueue[lineIndex - 1] + 1;
                        pageFirstLine[pageIndex] = lineIndex;
                        pageHeights[pageIndex] = h;
                        pageMaxWidths[pageIndex] = inputTimes[lineIndex];
                        // The new page starts with the attributes from the start of this line, not
                        // those reached at its end.
                        pageStyles[pageIndex] = tf6;
                        pageFonts[pageIndex] = tf;
                        pageColors[pageIndex] = tf5;
                    } else if (inputTimes[lineIndex] > pageMaxWidths[pageIndex]) {
                        // check with longer line of the page
                        pageMaxWidths[pageIndex] = inputTimes[lineIndex];
                    }
                }
                // if the string hasn't finished yet, increase one line
                // in the carry buffer
                if (i + utf8Length(stringArray, i) < cr - 1) {
                    // Opens the next empty line only while characters remain, so the last line of
                    // the range is not followed by an empty one.
                    growCarryBuffer();
                    inputTimes[lineIndex] = 0;
                    inputBytes[lineIndex] = currentFontIndex;
                    txtRref = 0;
                }
                // check if the requested page has been laid out
                if (stopPage < pageIndex) {
                    // Stopping right after the overflow leaves pageIndex equal to stopPage + 1,
                    // with that page holding its first line.
                    return i;
                }
                // load current font, color, and style
                // so they are used as the attributes of the next page
                tf = currentFontIndex;
                // These attributes carry over as the start values for the next line.
                tf5 = currentColorIndex;
                tf6 = currentStyle;
                lineDone = false;
            }
        }
        // page completed, save new pages
        {
            // Closes the range: the page after the last one ends at cr and begins at the line
            // after the last.
            growPageBuffer();
            pageEnds[pageIndex] = cr;
            pageFirstLine[pageIndex] = lineIndex + 1;
        }
        // ti here holds the value last produced by charLeft, or offset if no glyph was measured.
        return ti + strLen;
    }

    /**
     * getFrameRect fills four values for frame id. The advance is the third value minus the first.
     */
    private static int charAdvance(Sprite sp, int id) {
        int i = 0, i2 = 0;
        int a[] = new int[4];
        sp.getFrameRect(a, id, i, i2, 0);
        return a[2] - a[0];
    }

    /**
     * This first value is subtracted from every advance, so glyph widths are counted from this
     * edge.
     */
    private static int charLeft(Sprite sp, int id) {
        int a[] = new int[4];
        sp.getFrameRect(a, id, 0, 0, 0);
        return a[0];
    }

    /**
     * Row 0 of the font's heights is used as the glyph height of every character in the font.
     */
    private static int glyphHeight(Sprite sp) {
        return (sp.heights[0]) & 0xFF;
    }

    /**
     * Paints the byte range starting at (x, y) with the current font, running the same % commands
     * as wrapText so that positions match the measured widths. It changes currentFontIndex and
     * currentStyle as it goes, and callers that need them later save and restore them.
     */
    private static void drawRun(Graphics graphics,
            Sprite[] fontSprites, byte stringArray[], int offset,
            int strLen,
            int x, int y) {
        int ic, ic2;
        int charCmd = 0;
        int i = 0;
        int ti, h;
        int refX = x;
        h = glyphHeight(fontSprites[currentFontIndex]);
        int cr = offset + strLen;
        // Moves the pen up by the font's fontParams[2] before painting.
        y -= fontSprites[currentFontIndex].fontParams[2];
        // Two-byte UTF-8 characters are skipped over here in the same way as in wrapText.
        for (i = offset; i < cr; i += utf8Length(stringArray, i), i++) {
            if ((ic = decodeChar(stringArray, i)) > ' ') {
                if (ic == '%') {
                    charCmd = stringArray[++i] & 0xFF;
                    // skip the parameter of the command (%[0-9]x)
                    while (charCmd >= '0' && charCmd <= '9') {
                        charCmd = stringArray[++i] & 0xFF;
                    }
                    if (charCmd == 'n') {
                        // print the number of the current argument
                        int drawChars = formatNumber(argCounts[currentStyle]);
                        // Digits come from numberDigits, filled by formatNumber, and each is
                        // painted and advanced like a normal glyph.
                        for (int k = 0; k < drawChars; k++) {
                            int ichar = Sprite.charMap[numberDigits[k]] & 0xFF;
                            fontSprites[currentFontIndex].paintFrame(graphics, ichar,
                                    x, y, 0);
                            ti = charLeft(fontSprites[currentFontIndex], ichar);
                            x += charAdvance(fontSprites[currentFontIndex], ichar)
                                    - ti + fontSprites[currentFontIndex].fontParams[1];
                        }
                        // Each %n consumes one argument, so the nth %n in a string prints
                        // argCounts[n - 1] when drawing starts from argument 0.
                        currentStyle++;
                    } else if (charCmd == 'i') {
                        if (i + 1 >= cr || stringArray[i + 1] == '\n'
                                || stringArray[i + 1] < '0'
                                || stringArray[i + 1] > '9') {
                            // no digits follow: skip the next argument
                            currentStyle++;
                        } else {
                            // skip the digits that follow
                            ++i;
                            while (i + 1 < cr && stringArray[i + 1] != '\n'
                                    && stringArray[i + 1] >= '0'
                                    && stringArray[i + 1] <= '9') {
                                ++i;
                            }
                        }
                    } else if (charCmd == 'f') {
                        // change the font
                        int n = stringArray[++i] - '0';
                        // Multi-digit font numbers are parsed as in wrapText, so both passes agree
                        // on where the command ends.
                        while (i + 1 < cr && stringArray[i + 1] != '\n'
                                && stringArray[i + 1] >= '0'
                                && stringArray[i + 1] <= '9') {
                            n *= 10;
                            n += stringArray[++i] - '0';
                        }
                        // Moving y by the height difference keeps glyphs of different fonts on the
                        // same bottom line. The new font always starts with palette 0.
                        if (n < fontSprites.length) {
                            // keep the fonts aligned at the bottom
                            y += h - glyphHeight(fontSprites[n]);
                            currentFontIndex = (byte) n;
                            fontSprites[n].setPalette(0);
                        }
                        // h is updated even when n is out of range, so it always matches the font
                        // in use.
                        h = glyphHeight(fontSprites[currentFontIndex]);
                    } else if (charCmd == 'p') {
                        // change font palette
                        int nd2 = stringArray[++i] - '0';
                        // A palette outside the font's paletteCount leaves the current palette in
                        // place.
                        if (nd2 < fontSprites[currentFontIndex].paletteCount) {
                            fontSprites[currentFontIndex].setPalette(nd2);
                        }
                    } else if (charCmd == 'j') {
                        // this char must be skipped
                        i++;
                    } else if (charCmd == '%') {
                        // print the char %
                        ic2 = Sprite.charMap[charCmd] & 0xff;
                        fontSprites[currentFontIndex].paintFrame(graphics, ic2, x, y, 0);
                        ti = charLeft(fontSprites[currentFontIndex], ic2);
                        x += charAdvance(fontSprites[currentFontIndex], ic2)
                                - ti + fontSprites[currentFontIndex].fontParams[1];
                    }
                } else if (ic == '\\'
                        && (stringArray[i + 1] & 0xFF) == 'n') {
                    // reset x to the left border
                    x = refX;
                    // Only x returns to the left edge, and the 'n' byte is skipped. y is not
                    // moved.
                    i++;
                } else {
                    ic2 = Sprite.charMap[ic] & 0xff;
                    fontSprites[currentFontIndex].paintFrame(graphics, ic2, x, y, 0);
                    ti = charLeft(fontSprites[currentFontIndex], ic2);
                    x += charAdvance(fontSprites[currentFontIndex], ic2) - ti
                            + fontSprites[currentFontIndex].fontParams[1];
                }
            } else if (ic == ' ' || ic == '\n') {
                // A newline inside a run takes up the width of a space, because line breaks are
                // handled by the callers.
                x += charAdvance(fontSprites[currentFontIndex], 0)
                        + fontSprites[currentFontIndex].fontParams[1];
            }
        }
    }

    /**
     * Moves to the next line slot. When the slot is past the end, the three line arrays are copied
     * into arrays 100 entries longer, keeping their contents.
     */
    private static void growCarryBuffer() {
        lineIndex++;
        int carrySize = inputQueue.length;
        if (lineIndex >= carrySize) {
            System.out.println("STR TOOLS WARNING: carry buffer is too small. current:"
                    + lineIndex + " max:" + carrySize);
            // The two int arrays are allocated together as rows of one two-row array.
            int[][] tmpCarrytBuffer = new int[2][carrySize + 100];
            byte[] tmpBuffer2 = new byte[carrySize + 100];
            for (int i = 0; i < carrySize; ++i) {
                tmpCarrytBuffer[0][i] = inputQueue[i];
                tmpCarrytBuffer[1][i] = inputTimes[i];
                tmpBuffer2[i] = inputBytes[i];
            }
            // The old arrays are released before the new ones take their place.
            inputQueue = null;
            inputTimes = null;
            inputBytes = null; // free memory
            inputQueue = tmpCarrytBuffer[0];
            inputTimes = tmpCarrytBuffer[1];
            inputBytes = tmpBuffer2;
        }
    }

    /**
     * Moves to the next page slot. When the slot is past the end, all seven page arrays grow by 10
     * entries together, so their indices stay aligned.
     */
    private static void growPageBuffer() {
        pageIndex++;
        int pageSize = pageEnds.length;
        if (pageIndex >= pageSize) {
            System.out.println("STR TOOLS WARNING: page buffer is too small");
            // Rows 0 to 3 hold the int tables and the byte rows hold the start argument index,
            // font and palette, in the same order as the assignments below.
            int[][] tmpBuffer = new int[4][pageSize + 10];
            byte[][] tmpfBuffer = new byte[3][pageSize + 10];
            for (int i = 0; i < pageSize; ++i) {
                tmpBuffer[0][i] = pageEnds[i];
                tmpBuffer[1][i] = pageFirstLine[i];
                tmpBuffer[2][i] = pageHeights[i];
                tmpBuffer[3][i] = pageMaxWidths[i];
                tmpfBuffer[0][i] = pageStyles[i];
                tmpfBuffer[1][i] = pageFonts[i];
                tmpfBuffer[2][i] = pageColors[i];
            }
            pageEnds = null;
            pageFirstLine = null;
            pageHeights = null;
            pageMaxWidths = null;
            pageStyles = null; // free memory
            pageFonts = null;
            pageColors = null; // free memory
            pageEnds = tmpBuffer[0];
            pageFirstLine = tmpBuffer[1];
            pageHeights = tmpBuffer[2];
            pageMaxWidths = tmpBuffer[3];
            pageStyles = tmpfBuffer[0];
            pageFonts = tmpfBuffer[1];
            pageColors = tmpfBuffer[2];
        }
    }

    /**
     * The String is converted with toUtf8 so that decodeChar and utf8Length can read it as UTF-8
     * bytes.
     */
    private static void drawText(Graphics graphics, Sprite[] fontSprites,
            Sprite sprite, String text, int fontIndex, int refX, int cursorY,
            int anchor) {
        drawTextAll(graphics, fontSprites, sprite, toUtf8(text), fontIndex,
                refX, cursorY, anchor);
    }

    /**
     * Resets the line and page cursors and the argument index, then draws the given byte range
     * with the chosen font.
     */
    private static void drawTextFrom(Graphics graphics, Sprite[] fontSprites,
            Sprite sprite, byte[] text, int offset, int length, int fontIndex,
            int refX, int cursorY, int anchor) {
        lineIndex = 0;
        pageIndex = 0;
        currentStyle = 0;
        currentFontIndex = (byte) fontIndex;
        drawAligned(graphics, fontSprites, sprite, text, offset, length, refX,
                cursorY, anchor);
    }

    /**
     * Same as drawTextFrom, but covers the whole array.
     */
    private static void drawTextAll(Graphics graphics, Sprite[] fontSprites,
            Sprite sprite, byte[] text, int fontIndex, int refX, int cursorY,
            int anchor) {
        int length = text.length;
        lineIndex = 0;
        pageIndex = 0;
        currentStyle = 0;
        currentFontIndex = (byte) fontIndex;
        drawAligned(graphics, fontSprites, sprite, text, 0, length, refX,
                cursorY, anchor);
    }

    /**
     * Draws a page id from the current language's text as a single unwrapped run.
     */
    private static void drawPageIndexed(Graphics graphics, Sprite[] fontSprites,
            Sprite sprite, int pageID, int fontIndex, int refX, int cursorY,
            int anchor) {
        int offset = textOffset(pageID);
        int length = textLength(pageID);
        lineIndex = 0;
        pageIndex = 0;
        currentStyle = 0;
        currentFontIndex = (byte) fontIndex;
        drawAligned(graphics, fontSprites, sprite, pageData[languageIndex], offset,
                length, refX, cursorY, anchor);
    }

    /**
     * refX and cursorY are moved by the anchor flags, with x following the last laid-out line's
     * width and y following the current font's height. Text with only LEFT or TOP flags is drawn
     * without being measured.
     */
    private static void drawAligned(Graphics graphics,
            Sprite[] fontSprites, Sprite sprite, byte[] text, int offset,
            int length, int refX, int cursorY, int anchor) {
        int x = refX;
        int y = cursorY;
        // measure the text if it has to be aligned
        if ((anchor & (Graphics.HCENTER | Graphics.RIGHT | Graphics.VCENTER | Graphics.BOTTOM)) != 0) {
            // The measure uses the whole screen as the box and stops after page 0. It fills the
            // line tables before inputTimes is read.
            wrapText(fontSprites, text, offset, length, screenWidth,
                    screenHeight, 0);
            // wrapText advances currentStyle over %n commands, so it is set back to 0 so that
            // drawRun prints the same arguments.
            currentStyle = 0;
            if ((anchor & Graphics.RIGHT) != 0) {
                // inputTimes[lineIndex] is the width of the last line wrapText produced. For
                // single-line text this is the full text width.
                x -= inputTimes[lineIndex];
            } else if ((anchor & Graphics.HCENTER) != 0) {
                x -= inputTimes[lineIndex] >> 1;
            }
            if ((anchor & Graphics.BOTTOM) != 0) {
                // Vertical alignment uses one glyph height of the current font, not the height of
                // several lines.
                y -= fontSprites[currentFontIndex].heights[0] & 0xFF;
            } else if ((anchor & Graphics.VCENTER) != 0) {
                y -= (fontSprites[currentFontIndex].heights[0] & 0xFF) >> 1;
            }
        }
        drawRun(graphics, fontSprites, text, offset, length, x, y);
    }

    /**
     * Returns the width of the last line of a page id. measureText leaves the total height in
     * Sprite.textHeight.
     */
    private static int pageHeight(
            Sprite sprite, int pageID) {
        int offset = textOffset(pageID);
        int length = textLength(pageID);
        lineIndex = 0;
        currentStyle = 0;
        return measureText(sprite, pageData[languageIndex], offset, length);
    }

    /**
     * Measures a whole byte array the same way, resetting the line cursor and argument index
     * first.
     */
    private static int measureBytes(
            Sprite sprite, byte[] text) {
        int length = text.length;
        lineIndex = 0;
        currentStyle = 0;
        return measureText(sprite, text, 0, length);
    }

    /**
     * Returns the height stored by the latest measureText call. The sprite argument is not used.
     */
    private static int getPenX(
            Sprite sprite) {
        return Sprite.textHeight;
    }

    /**
     * Measures with one font and no % command handling. It records each line's width in inputTimes
     * and returns the width of the last line. Sprite.textHeight collects the total height: for two
     * lines it is height + lineSpacing + height.
     */
    private static int measureText(
            Sprite spr,
            byte stringArray[], int offset, int strLen) {
        // The height count starts at one line of this font, even for empty text.
        Sprite.textHeight = spr.heights[0] & 0xff;
        int cx = 0;
        int cr = offset + strLen;
        for (int i = offset; i < cr; i++) {
            int ic;
            if ((ic = decodeChar(stringArray, i)) > ' ') {
                int ic2 = Sprite.charMap[ic] & 0xff;
                int ti = charLeft(spr, ic2);
                cx += charAdvance(spr, ic2) - ti + spr.fontParams[1];
                // Here the skip over a second UTF-8 byte happens inside the branch, since the for
                // loop only adds 1.
                i += utf8Length(stringArray, i);
            } else if (ic == ' ') {
                // Spaces are measured from widths[0], while wrapText uses charAdvance of frame 0.
                cx += (spr.widths[0] & 0xff) + spr.fontParams[1];
            } else if (ic == '\n') {
                // Each newline closes a line without its trailing spacing and opens the next line
                // slot.
                inputTimes[lineIndex] = cx - spr.fontParams[1];
                growCarryBuffer();
                cx = 0;
                // Each extra line adds the font's lineSpacing plus one glyph height.
                Sprite.textHeight += spr.lineSpacing + (spr.heights[0] & 0xff);
            }
        }
        // The trailing letter spacing of the last line is removed, as for earlier lines.
        cx -= spr.fontParams[1];
        inputTimes[lineIndex] = cx;
        return inputTimes[lineIndex];
    }

    /**
     * Writes the characters of number into numberDigits and returns how many there are. The
     * absolute value is turned into text, groups of three digits get a separator once the digit
     * count reaches a threshold, and a minus sign is added for negative values.
     */
    private static int formatNumber(int number) {
        StringBuffer buffer = new StringBuffer(String.valueOf(FixedMath.abs(number)));
        // threshold at which number separation must begin
        int total = Integer.parseInt(getText(741));
        // Numbers with fewer digits than the threshold get no separators. Otherwise a 7-digit
        // number gets 7 / 3 = 2 separators and a 6-digit number gets 6 / 3 - 1 = 1.
        if (buffer.length() < total) {
            total = 0;
        } else {
            total = buffer.length() / 3
                    - (buffer.length() % 3 == 0 ? 1 : 0);
        }
        // Inserting into the reversed digits counts groups from the least significant end. With a
        // one-character separator, the positions 3, 7, 11 are each four apart, one past the
        // previous group and its separator.
        buffer.reverse();
        for (int i = 0; i < total; i++) {
            try {
                // For example, with a one-character separator, 1234567 reversed is "7654321".
                // Inserts at 3 and 7 give "765s432s1", which reads "1s234s567" once reversed back.
                // An insert that throws is skipped.
                buffer.insert(i + i * 3 + 3, getText(740));
            } catch (Exception exc) {
            }
        }
        buffer.reverse();
        // The minus sign is added after grouping, so it never counts toward the digit groups.
        if (number < 0) {
            // add the minus char
            buffer.insert(0, "-");
        }
        String n = buffer.toString();
        total = n.length();
        // Fills numberDigits from the back. Each entry is the first byte of that character's
        // encoding from getBytes.
        int i = total;
        while (i != 0) {
            // numberDigits must be at least as long as the formatted string, separators and sign
            // included.
            byte num = n.substring(i - 1, i).getBytes()[0];
            numberDigits[i - 1] = num;
            i--;
        }
        return total; // number of characters stored in numberDigits
    }

    /**
     * Returns a code point for the character at ini. A lead byte of the form 110xxxxx is combined
     * with the low six bits of the next byte, and any other byte is returned as it is.
     */
    private static int decodeChar(byte[] data, int ini) {
        // decodes one- and two-byte utf-8 sequences and maps
        // Cyrillic code points into the glyph range of the fonts
        int i1, i = data[ini] & 0xff;
        // A multi-byte character of any other form is not combined, so only one- and two-byte
        // sequences decode fully.
        if ((i & 0xE0) == 0xC0) {
            i1 = ((i & 0x1F) << 6) | (data[ini + 1] & 0xff) & 0x3F;
        } else {
            i1 = (i & 0xff);
        }
        // Code points at or above 0x410 are moved down by 0x293, so 0x410 becomes 0x17D.
        if (i1 >= 0x410) {
            i1 -= 0x293;
        }
        // 0x401 lies below that range and is mapped on its own to 0x17C, just below the shifted
        // block.
        if (i1 == 0x401) {
            i1 = 0x17C;
        }
        return i1;
    }

    // returns 1 when the byte starts a two-byte utf-8 sequence
    private static int utf8Length(
            byte[] data, int ini) {
        // Returns the number of extra bytes to skip, not the total length, so callers add it
        // together with their own step of 1.
        int p = data[ini] & 0xff;
        if ((p & 0xE0) == 0xC0) {
            return 1;
        }
        return 0;
    }

    /**
     * Each menu result from 751 to 758 selects one language index, stores it through saveRecord,
     * and leaves the menu for state 40 when languageNotChosen is set, or state 70 otherwise. A negative
     * result leaves for state 70 only when languageNotChosen is clear. The menu is set up only on the
     * first call after subState is cleared.
     */
    private static void updateMenu() {
        // setSlotFrames is called on every call after input is read, not only during setup.
        if (subState == 0) {
            // initialize the menu elements
            setCurrentFrameSet(56);
            resetOptionFlags();
            initMenuScrolled(layoutTable, 14, 3);
            drawAll(true);
            subState = 10;
        }
        int r = handleListMenuInput();
        setSlotFrames(17, 18, 0);
        // each choice selects a language and stores it
        if (r == 751) {
            // The result codes do not map to indices in numeric order: 753 selects 1, 752 selects
            // 2, 757 selects 5, 758 selects 6 and 756 selects 7.
            languageIndex = 0;
            langEntries[0] = 1;
            saveRecord(6, langEntries);
            // languageNotChosen is cleared after use, so only the first choice made while it is set leads
            // to state 40 with isSoundEnabled set.
            if (languageNotChosen) {
                isSoundEnabled = true;
                setGameState(40);
                languageNotChosen = false;
            } else {
                setGameState(70);
            }
        } else if (r == 753) {
            languageIndex = 1;
            langEntries[0] = 2;
            saveRecord(6, langEntries);
            if (languageNotChosen) {
                isSoundEnabled = true;
                setGameState(40);
                languageNotChosen = false;
            } else {
                setGameState(70);
            }
        } else if (r == 752) {
            languageIndex = 2;
            langEntries[0] = 3;
            saveRecord(6, langEntries);
            if (languageNotChosen) {
                isSoundEnabled = true;
                setGameState(40);
                languageNotChosen = false;
            } else {
                setGameState(70);
            }
        } else if (r == 754) {
            languageIndex = 3;
            langEntries[0] = 4;
            saveRecord(6, langEntries);
            if (languageNotChosen) {
                isSoundEnabled = true;
                setGameState(40);
                languageNotChosen = false;
            } else {
                setGameState(70);
            }
        } else if (r == 755) {
            languageIndex = 4;
            langEntries[0] = 5;
            saveRecord(6, langEntries);
            if (languageNotChosen) {
                isSoundEnabled = true;
                setGameState(40);
                languageNotChosen = false;
            } else {
                setGameState(70);
            }
        } else if (r == 757) {
            languageIndex = 5;
            langEntries[0] = 6;
            saveRecord(6, langEntries);
            if (languageNotChosen) {
                isSoundEnabled = true;
                setGameState(40);
                languageNotChosen = false;
            } else {
                setGameState(70);
            }
        } else if (r == 758) {
            languageIndex = 6;
            langEntries[0] = 7;
            saveRecord(6, langEntries);
            if (languageNotChosen) {
                isSoundEnabled = true;
                setGameState(40);
                languageNotChosen = false;
            } else {
                setGameState(70);
            }
        } else if (r == 756) {
            languageIndex = 7;
            langEntries[0] = 8;
            saveRecord(6, langEntries);
            if (languageNotChosen) {
                isSoundEnabled = true;
                setGameState(40);
                languageNotChosen = false;
            } else {
                setGameState(70);
            }
        } else if (r < 0 && !languageNotChosen) {
            // When languageNotChosen is set, a negative result keeps the menu open, so a language has to
            // be chosen.
            setGameState(70);
        }

        int r2 = 0;
        // The array has 9 slots when Promo.isSecondItemEnabled is true and 8 otherwise. r2 is then
        // reused as the fill position.
        mainMenuItems = new int[r2 = (Promo.isSecondItemEnabled() ? 9 : 8)];
        mainMenuItems[0] = 37;
        mainMenuItems[1] = 38;
        mainMenuItems[2] = 39;
        // Entries 37 to 39 always come first and 40 to 43 always come last, with the optional 15
        // and 16 between them.
        r2 = 3;
        if (Promo.isFirstItemEnabled()) {
            mainMenuItems[r2] = 15;
            r2++;
        }
        // Entry 16 is added only with language index 4 selected, so the list depends on the choice
        // just handled above.
        if (Promo.isSecondItemEnabled() && languageIndex == 4) {
            mainMenuItems[r2] = 16;
            r2++;
        }
        mainMenuItems[r2] = 40;
        r2++;
        mainMenuItems[r2] = 41;
        r2++;
        mainMenuItems[r2] = 42;
        r2++;
        mainMenuItems[r2] = 43;
    }

    /**
     * Draws the background and title menu every frame. languageNotChosen picks which of the two menu-frame
     * argument pairs drawMenuFrame gets.
     */
    private static void showTitle() {
        drawBackground();
        resetFrames();
        drawMenuItem(10, 750);
        drawMenuItems();
        if (languageNotChosen) {
            drawMenuFrame(-1, 20);
        } else {
            drawMenuFrame(19, -1);
        }
    }




    // Set completion percent (3 sets of 10 achievements, bit = set * 10 + i), as the achievement screens read it.
    private static void updateCompletion() {
        for (int i = 0; i < 3; i++) {
            int n = 0;
            for (int j = 0; j < 10; j++) {
                if ((unlockedAchievements & 1 << i * 10 + j) != 0) {
                    n++;
                }
            }
            s_categoryProgress[i] = n * 10;
        }
    }

    // Type-3 ("transformed") layout element: drawn like a type-0 element; no transform is known from the code.
    private static void transformFrame(int el, int tX, int tY, boolean a1) {
        drawItemAt(el, tX, tY, a1);
    }

    // Shop and results: UI sound, then lock input like the other screens do after acting on a held key
    private static void playClick(int sound) {
        playSoundAsync(sound, 1, 100, 100);
        initState(5);
    }

    // The rival scroll redraws its ring buffer from column 0 (the pub screen does scrollBufferX = 0 at the same place)
    private static void initScreen() {
        scrollBufferX = 0;
    }

    // The all-achievements cheat: each of the three sets is complete
    private static void assignSlot(int set) {
        s_categoryProgress[set] = 100;
    }

    // finishResults, the last rival reached (-> 440, the final-reward screen): achievement 4, the one of
    // the 30 that nothing else unlocks; without it set 0, and so the training that opens once all three
    // sets are complete, could never be reached.
    private static void unlockFinalReward() {
        unlockAchievement(4);
    }

    // Match setup (state 500, the challenge start): the per-match bonus counters that the results read.
    private static void resetBallScores() {
        for (int i = 0; i < 4; i++) {
            bonusStats[i] = 0;
        }
    }

    // Bet match against a career rival, post-match dialog (506). Checked in the window, won and lost: the
    // dialog itself counts a loss for the rival's gender and saves, or unlocks achievements 13-15 on a
    // win; the results (280) bank the points and the bet and save; finishResults wins the rival over
    // (saved) and goes on (340/350/360, 440, or 320 after a loss). Nothing of the result is left to keep.
    private static void updateVersusResults() {
    }

    // Loads challenge i's rule row (resetCueBall).
    private static void loadChallengeRules(int i) {
        resetChallenge();
        applyChallengeRules(i);
    }

    // Challenge start (startGameMode), as initLevel starts a tutorial: the challenge's table
    // (resetBalls picks 10 + selectedChallenge), its rule row, and rule-router mode 5 (rule state 0 -> 18).
    private static void initChallenge() {
        ruleSet = 4;
        currentPlayer = 0;
        exitRequested = 5;
        initEightBallUS();
        resetBalls();
        setupTable();
        isBreakDone = true;
        hasBoard = false;
        controlsInverted = true;
        followCue = false;
        isPositioningCueBall = false;
        loadChallengeRules(selectedChallenge);
    }
}
