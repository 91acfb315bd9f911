/*
 * Builds and draws a pool game from a packed table resource. drawScene runs once per paint: it
 * draws either the loading screen or the screen chosen by curMenuNo, then adds a notice box and
 * achievement or slot status on top. initTables parses 42 records from "/table", and loadObject
 * turns selected records into the 16 balls, the rail segments and the corners, with the balls
 * linked into a list. releaseObjects frees all of these and then calls resetState. startGame and
 * startNextTurn set up ball sprites and rules, place the balls through resetBalls and finish with
 * setupTable; they need initTables to have run first, because they read tableData, ballArray and
 * eightBall.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, GameListener
{

	static long[] startTimes = new long[21];
	static long[] endTimes = new long[21];
	static int timerIndex;
	static int timerFlags;
	public static boolean bpause = false;
	public static int curMenuIndex = 0;
	public static int m_cycleNumber = 0;
	public static int categoryIndex = 0;
	public static int animPhase = 0;
	public static int animFrame = 0;
	public static int lastInput = 0;
	public static int cueAngleY = 0;
	public static int cueAngleX = 0;
	public static int aimAngleZ = 0;
	public static int tickCount = 0;
	public static long keyPressTime = 0L;
	public static long lastKeyEventTime = -1L;
	public static boolean initialized = false;
	public static int lowestY = -1000;
	public static int playingGameMode;
	public static boolean IS_LOADING = false;
	public static boolean isGameOver = false;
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
	public static Sprite[] spriteALL;
	static int[] offsetsX;
	static int[] offsetsY;
	static int scrollX;
	static int scrollY;
	static int scrollSpeed;
	static Sprite spriteBackGround;
	static int backgroundFrame;
	static final int[] menuTextIds;
	static Sprite spriteCOMMON;
	static boolean commonLoaded;
	static short savedSettings;
	static boolean settingsChanged;
	static int menuScroll;
	static int menuScrollTarget;
	static final int[] mainMenuItems;
	static final int[] optionMenuItems;
	static int optionIndex;
	static int optionCount;
	static boolean soundEnabled;
	static final int[] pauseMenuItems;
	static final int[] quitMenuItems;
	static final int[] helpPages;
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
	static int dialogTimer;
	static int dialogX;
	static int dialogY;
	static final int[] pocketYs;
	static int frameCounter;
	static int cueIdleFrames;
	static Sprite backgroundSprite;
	static Sprite ballSpriteCue;
	static Sprite ballSpriteNumbers;
	static Sprite ballSpriteSpecial;
	static Sprite tableSprite;
	static Sprite cueSprite;
	static Sprite hudSprite;
	static boolean tableLoaded;
	static boolean hudLoaded;
	static int cursorY3;
	static int bestScore2;
	static int[] highScores;
	static int currentPlayer;
	static int ballColorId;
	static int cueForce;
	static int currentPlayer2;
	static int frameDelay2;
	static boolean dirtyFlag2;
	static Ball cueBall;
	static Ball cueBall2;
	static boolean isCueBallPotted;
	static boolean ready;
	static boolean isBreakDone;
	static boolean hasBallHit;
	static boolean followCue;
	static boolean controlsInverted;
	static boolean bonusEarned;
	static boolean isCueVisible;
	static boolean isFoulPending;
	static boolean adsShown;
	static boolean isCueBallFaulted;
	static int pocketedMask;
	static int groupMask;
	static boolean hasPocketBonus;
	static boolean hasFoulBonus;
	static boolean touchActive;
	static boolean isCueBallHit;
	static boolean isBreakFoul;
	static boolean hintsEnabled;
	static boolean isCueBallRespawn;
	static boolean isCueBallCopied;
	static boolean isAimAdjusted;
	static int aimX;
	static int aimY;
	static int trajRow;
	static int trajCol;
	static int trajEndRow;
	static int trajEndCol;
	static int cueColorIndex;
	static int currentShotIndex;
	static int streakCounter;
	static int pocketSeq;
	static int pocketSeq2;
	static int[] cameraOffset;
	static int[] dialogValues;
	static int candidateCount;
	static int aimIndex;
	static int[] ballCountPerPlayer;
	static AchievementData[][] ballTouchSprites;
	static int[] bonusCounters;
	static int[] lastPlayerShot;
	static long gameStartTime;
	static Ball[] cellList;
	static int curMenuNo;
	static int loadingState;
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
	static Ball powerBall;
	static Ball aimBall;
	static Ball cueBall3;
	static Ball eightBall;
	/**
	 * Last node of the ball list that loadObject appends to; initTables clears it after loading so
	 * the next load starts a new list.
	 */
	static Ball ballListTail;
	static Ball ballListHead;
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
	static boolean hasMasseLevel;
	static boolean hasSpinLevel;
	static int challengeIndex2;
	static int activeMask;
	static int ballDirection;
	static int lockMask;
	static int difficulty;
	static int ruleShotCount;
	static int exitRequested;
	static int ballsPocketedCount;
	static int ruleFlags;
	static int turnCount;
	static int ballOutMask;
	static boolean hasBoard;
	static int[] ballMasks;
	static int[] ballStates2;
	static int activeBallMask;
	static int pickedBits;
	static boolean wonFirst;
	static boolean wonSecond;
	static Ball[] activePieces;
	static int collisionType;
	static int keyIndex;
	static int keyAlt;
	static Ball[][] ballHistory;
	static int collisionCount2;
	static int phase2;
	static long currentTime;
	static int frameCount;
	static int textLength;
	static int screenWidth;
	static int screenHeight;
	static Graphics backGraphics;
	static Sprite[] fontArray;
	static int fontSize;
	static int gameMode;
	static int gameMode2;
	static int breakPlayer;
	static boolean[] hasPlayerSeenMessage;
	static int[] ballOrder;
	static boolean hasCueFoul;
	static boolean cueBallFlag;
	static boolean isCueBallNotPocketed;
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
			if (loadingState == 1)
			{
				paintScreen();
			}
			else
			{
				// Menu numbers with no case here draw nothing, but the overlays below still run.
				switch (curMenuNo)
				{
				case 0:
					clearScreenBlack();
					drawSplash();
					break;
				case 5:
					clearScreenBlack();
					drawSplash();
					break;
				case 20:
					drawIntro();
					break;
				case 30:
					draw2PlayerPlayGame();
					break;
				case 40:
					initOptionsScreen();
					break;
				case 50:
					initMenuLayout();
					break;
				case 60:
					renderMenuFrame();
					break;
				case 70:
					drawMenuScreen();
					break;
				case 80:
					drawHelpScreen();
					break;
				case 90:
					clearScreen();
					break;
				case 100:
					drawCharacterScreen();
					break;
				case 110:
					drawRankScreen();
					break;
				case 120:
					renderMapScreen();
					break;
				case 130:
					showMenuScreen();
					break;
				case 140:
					showSimpleScreen();
					break;
				case 150:
					showLevelScreen();
					break;
				case 160:
					drawOrderScreen();
					break;
				case 170:
					paintChallengeList();
					break;
				case 180:
					showTrainingScreen();
					break;
				case 190:
					showChallengeDetail();
					break;
				case 200:
					drawVisitingScreen();
					break;
				case 210:
					drawTournamentResults();
					break;
				case 220:
					drawBlinkingText();
					break;
				case 230:
					drawQuestionScreen();
					break;
				case 240:
					paintCharacterSelect();
					break;
				case 250:
					paintPuzzleList();
					break;
				case 260:
					drawCategoryMenu();
					break;
				case 270:
					drawSlotScreen();
					break;
				case 290:
					drawShopDetails();
					break;
				case 330:
					drawTextScreen();
					break;
				case 370:
					onCreate();
					break;
				case 390:
					drawScrollingCredits();
					break;
				case 410:
					drawCueSelectScreen();
					break;
				case 420:
					paintBonusMenu();
					break;
				case 430:
					drawCustomScreen();
					break;
				case 440:
					drawPrizeScreen();
					break;
				case 1000:
				case 1150:
					Device.paint(g);
					break;
				case 1200:
					drawLogo();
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
				GameCanvas.drawPageIndexed(g, GameCanvas.fontArray, null, GameCanvas.pocketYs[GameCanvas.frameCounter], 1, GameCanvas.screenWidth >> 1, WH / 3, 33);
			}

			// Only one overlay is drawn per frame: achievement bars take priority over slot
			// status.
			if (hasNewAchievements())
			{
				setFullClip(g);
				updateAchievementBars();
			}
			else if (canUseSlots())
			{
				setFullClip(g);
				drawSlotStatus();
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
		GameCanvas.textLength = 0;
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
					// mode 2 setting 3, player 1's value goes through getShopValue first.
					final int baseValue = dialogValues[GameCanvas.currentPlayer2];
					int value = baseValue;

					if ((GameCanvas.currentPlayer2 == 1) && (gameMode2 == 3))
					{
						value = getShopValue(dialogValues[GameCanvas.currentPlayer2]);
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
					final int baseValue = dialogValues[1 - GameCanvas.currentPlayer2];
					int value = baseValue;

					if ((1 - GameCanvas.currentPlayer2 == 1) && (gameMode2 == 3))
					{
						value = getShopValue(dialogValues[1 - GameCanvas.currentPlayer2]);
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

		// The input is the text built by earlier append calls; it is taken before textLength is
		// reset.
		final byte[] buffer = takeBuffer();
		GameCanvas.textLength = 0;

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
		openLib("/table");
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
			// Group 4 supplies the 16 balls; the type equals the index, so ball 0 is loaded first
			// and becomes the head of the list.
			loadObject(4, index, 0 + index);
		}

		powerBall = new Ball(512);
		powerBall.type = 24;
		aimBall = new Ball(512);
		aimBall.type = 66;
		aimBall.layer = 2;
		aimBall.spriteId = 66;
		aimBall.posX = 145;
		aimBall.posY = 430;
		aimBall.anim = new AchievementData(ballSpriteSpecial, 0, 0);
		AchievementData.autoUpdate = true;
		aimBall.anim.setAnimation(0);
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
			o = new Ball(2);
			o.type = objType;
			// Coordinates become fixed point by shifting left 14, which is multiplying by 16384,
			// and y is negated. For example, x = 10 becomes 163840.
			o.setPosition(x << 14, -y << 14);

			// Record entries 8 and 9 are added to x and y to give the start point.
			final short offsetX = tableData[group][index][8];
			final short offsetY = tableData[group][index][9];

			FixedMath.set(o.start, (x + offsetX) << 14, -(y + offsetY) << 14);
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
				o.type = objType;
				FixedMath.copy(o.start, transformData);
				FixedMath.set(o.end, x << 14, -y << 14);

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

				FixedMath.copy(o.direction, o.end);
				FixedMath.subtract(o.direction, transformData);
				FixedMath.normalize(o.direction);
				FixedMath.copy(o.normal, o.direction);
				FixedMath.perpendicular(o.normal);
			}

			boardX++;

			// A point becomes a corner only when bit 2 of record entry 7 is clear.
			if ((tableData[group][index][7] & 2) == 0)
			{
				o = new Ball(16);
				o.type = objType;
				o.setPosition(x << 14, -y << 14);
				Ball.corners[boardH++] = o;
			}

			// This point becomes the start of the next segment.
			transformData = FixedMath.vector(x << 14, -y << 14);

			return;
		}
		else if ((objType >= 0) && (objType <= 15))
		{
			o = new Ball(1);
			o.setPosition(x << 14, -y << 14);
			FixedMath.set(o.start, x << 14, -y << 14);
			o.posX = x;
			o.posY = y;
			o.state = 0;
			o.layer = 1;
			o.type = objType;
			o.spriteId = objType;
			o.pocketed = true;
			o.hidden = true;
			o.moving = false;
			o.selected = false;
			o.hidden = false;
			o.target = null;
			o.phase = 3;
			ballArray[objType] = o;
		}

		// Only balls of type 0 to 15 reach here, because the other types return early.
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
			cueBall3 = o;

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

		if (cueBall3 != null)
		{
			cueBall3.release();
			cueBall3 = null;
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
		cursorY3 = -1;
		highScores[0] = -1;
		highScores[1] = -1;
		bonusEarned = false;
		ballOutMask = 0;
		bestScore2 = 0;
		currentPlayer = 0;
		frameDelay2 = 0;
		dirtyFlag2 = false;
		cueBall = null;
		cueBall2 = null;
		isCueBallPotted = false;
		ready = false;
		pocketedMask = 0;
		groupMask = 0;
		hasPocketBonus = false;
		hasFoulBonus = false;
		touchActive = false;
		isCueBallHit = false;
		isBreakFoul = false;
		hintsEnabled = false;
		isCueBallRespawn = false;
		isCueBallCopied = false;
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
		streakCounter = 0;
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
		ballsPocketedCount = 0;
		ruleFlags = 0;
		turnCount = 0;
		ballOutMask = 0;
		activeBallMask = 0;
		pickedBits = 0;
		wonFirst = false;
		wonSecond = false;
		collisionType = 0;
		keyIndex = 0;
		keyAlt = 0;
		collisionCount2 = 0;
		phase2 = 0;

		if (ballMasks != null)
		{
			for (int i = 0; i < ballMasks.length; i++)
			{
				ballMasks[i] = 0;
			}
		}

		if (ballStates2 != null)
		{
			for (int i = 0; i < ballStates2.length; i++)
			{
				ballStates2[i] = 0;
			}
		}

		if (activePieces != null)
		{
			for (int i = 0; i < activePieces.length; i++)
			{
				activePieces[i] = null;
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
					FixedMath.set(o.start, 0, 0);
					FixedMath.set(o.end, 0, 0);
					FixedMath.set(o.direction, 0, 0);
					FixedMath.set(o.velocity, 0, 0);
					FixedMath.set(o.spin, 0, 0);

					if (o.normal != null)
					{
						FixedMath.set(o.normal, 0, 0);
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
					o.spinZ = 0;

					if (o.anim != null)
					{
						o.anim.setAnimation(0);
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
		setElementFrameIndex(53, Config.largeScreen ? 13 : 20, 0);
		setElementFrameIndex(53, Config.largeScreen ? 14 : 21, 0);
		hasCueFoul = false;
		cueBallFlag = true;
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
		if ((gameMode2 == 4) || (gameMode2 == 5))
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

		if (!isCueVisible)
		{
			tableIdx = 2;
		}
		else if (gameMode2 == 4)
		{
			System.out.println(("reset challenge:" + (10 + challengeIndex2)));
			// For example, challengeIndex2 = 3 selects table 13.
			tableIdx = 10 + challengeIndex2;
		}
		else if (gameMode2 == 5)
		{
			tableIdx = 5 + difficulty;
		}
		else if (gameMode == 2)
		{
			tableIdx = 3;
		}

		Ball o = null;

		// Every listed ball starts hidden and pocketed; balls that the loop below does not place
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

			// only balls whose position lies inside the table bounds are placed
			if (((px + 90112) >= 245760) && ((px - 90112) <= 4554752) && (((-py + 90112) >= 1474560) && ((-py - 90112) <= 9027584)))
			{
				o.setPosition(px, py);
				FixedMath.set(o.start, px, py);
				o.hidden = false;
				o.target = null;
				o.phase = 3;
				o.pocketed = false;
				o.moving = false;
				o.state = 0;
				// o.anim must already exist, so one of the initEightBall methods has to run before
				// this.
				o.anim.setAnimation(0);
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
			bonusCounters[i] = 0;
		}

		FixedMath.set(cameraOffset, 0, 16384);
		rotateCue(0);
	}

	private static void initEightBallUS()
	{
		System.out.println(("init8BallUS s_cueBall:" + cueBall3));

		int ballNo = 1;

		// Animations are created only for balls that have none; a ball that already has one keeps
		// its frame, so repeated calls keep the existing sprites.
		if (cueBall3.anim == null)
		{
			cueBall3.anim = new AchievementData(backgroundSprite, 0, 0);
			AchievementData.autoUpdate = true;
			cueBall3.anim.setAnimation(5);
			cueBall3.anim.flags |= 65536;
		}

		// ballNo counts the position in the list, which matches the ball type because balls are
		// linked in type order.
		for (Ball o = cueBall3.next; (o != null) && (o.type <= 15); o = o.next)
		{
			if (o.anim == null)
			{
				if (ballNo <= 8)
				{
					o.anim = new AchievementData(ballSpriteCue, 0, 0);
					AchievementData.autoUpdate = true;
					// Balls 1 to 8 use ballSpriteCue frames 0 to 7. Balls 9 to 15 use
					// ballSpriteNumbers frames 0 to 6, so ball 10 uses frame 1.
					o.anim.setFrame(ballNo - 1);
					o.anim.setAnimation(5);
					o.anim.flags |= 65536;
				}
				else
				{
					o.anim = new AchievementData(ballSpriteNumbers, 0, 0);
					AchievementData.autoUpdate = true;
					o.anim.setFrame((ballNo - 1) - 8);
					o.anim.setAnimation(5);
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

		if (cueBall3.anim == null)
		{
			cueBall3.anim = new AchievementData(backgroundSprite, 0, 0);
			AchievementData.autoUpdate = true;
			cueBall3.anim.setAnimation(5);
			cueBall3.anim.flags |= 65536;
		}

		for (Ball o = cueBall3.next; (o != null) && (o.type <= 15); o = o.next)
		{
			if (o.anim == null)
			{
				if (ballNo <= 8)
				{
					o.anim = new AchievementData(ballSpriteCue, 0, 0);
					AchievementData.autoUpdate = true;
					// All balls use ballSpriteCue: 1 to 7 use frame 2, ball 8 uses frame 7 and 9
					// to 15 use frame 0.
					o.anim.setFrame((ballNo == 8) ? 7 : 2);
					o.anim.setAnimation(5);
					o.anim.flags |= 65536;
				}
				else
				{
					o.anim = new AchievementData(ballSpriteCue, 0, 0);
					AchievementData.autoUpdate = true;
					o.anim.setFrame(0);
					o.anim.setAnimation(5);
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
		isFoulPending = false;
		ballColorId = GameListener.BALL_COLORS[currentPlayer2];
		exitRequested = 4;

		// Modes 0 and 2 share the first rule setup and mode 1 uses the second. For any other mode
		// no ball is initialised or placed, but scattering and table setup still run.
		if (gameMode == 0)
		{
			initEightBallUS();
			resetBalls();
		}
		else if (gameMode == 1)
		{
			initEightBallUK();
			resetBalls();
		}
		else if (gameMode == 2)
		{
			initEightBallUS();
			resetBalls();
		}

		scatterBallPositions();
		isBreakDone = false;
		hasBallHit = false;
		setupTable();

		// Mode 2 sets both players' slot 1 mask to 1 << 1, which is 2.
		if (gameMode == 2)
		{
			hasBoard = false;
			cueColorIndex = 1;
			ballMasks[(GameCanvas.currentPlayer2 << 2) + 1] = (1 << cueColorIndex);
			ballMasks[((1 - GameCanvas.currentPlayer2) << 2) + 1] = (1 << cueColorIndex);
		}
		else
		{
			cueColorIndex = 0;
		}

		followCue = true;
		controlsInverted = false;
		adsShown = true;
	}

	private static void startNextTurn()
	{
		currentPlayer2 = 0;
		currentShotIndex = 1;
		exitRequested = 3;
		// With isCueVisible false, resetBalls always uses table 2.
		isCueVisible = false;
		isCueBallCopied = false;

		if (gameMode == 1)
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
		adsShown = false;
		followCue = false;
		controlsInverted = true;
		isBreakDone = false;
	}


}
