/*
 * Runs a cue-sports table game as a canvas: it starts a mode, handles aiming, places the cue ball
 * by hand, reacts to collisions and draws the aim line. The shared state is all static fields. The
 * cue ball, the ballArray and cameraOffset are read by the aiming code. handleCollision keeps
 * updating the pocketed and group bit masks, the per-player pocket tables and the achievement
 * counters for each contact. Call sortPocketCandidates before cycleCueTarget, because cycling
 * reads the pathTable and candidateCount that the sort fills. resetTurnState sets aimIndex to -1
 * through rotateCue, so the next cycle searches again from the current aim angle.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, Defs {

	private static final int MAX_STROKES = 200;
	private static final int POCKET_BALL_COUNT = 9;
	private static final int CUE_COLLORED_BALL_FRAME = 5;

	private static final int TYPE_BALL = 1;
	private static final int TYPE_POCKET = 2;

	private static final int GM_MODE_DEFAULT = 0;
	private static final int GM_MODE_CHALLENGE = 4;
	private static final int GM_MODE_TUTORIAL = 5;

	/**
	 * Bit 14 of ruleFlags. It is tested after buildPathTree decides whether a ball numbered 9
	 * pocketed in gameMode 2 counts.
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

	private static final int BALL_IN_HAND_MIN_X_LIMIT_MUTICHOICE = 1736704;
	private static final int BALL_IN_HAND_MAX_X_LIMIT_MUTICHOICE = 3080192;
	private static final int BALL_IN_HAND_MIN_Y_LIMIT_MUTICHOICE = -7553024;
	private static final int BALL_IN_HAND_MAX_Y_LIMIT_MUTICHOICE = -6897664;

	private static final int BALL_IN_HAND_MULTICHOICE_CENTER_X = 2408448;
	private static final int BALL_IN_HAND_MULTICHOICE_CENTER_Y = -6881280;
	private static final int BALL_IN_HAND_MULTICHOICE_RADIUS = 688128;

	/**
	 * Field used to hold the buttons pressed in the last event
	 */
	public static int keyState;
	static long[] longValues = new long[21];
	static int graphicChanged;
	static int keyvalue;
	static boolean isPaused = false;
	public static boolean paused = false;
	public static boolean loading = false;
	public static boolean exiting = false;
	public static long elapsedMs = 0L;
	public static Sprite[] sprites;
	static boolean botLine;
	static int linkCamBY;
	static int linkCamBX;
	public static boolean linkCamera;
	static int linkCamBw;
	static int menuScroll;
	static int dScore3XWidth;
	static int scrollSpeed;
	static int scrollItems;
	static int lagFrames;
	static Sprite ballSpriteCue;
	static Sprite ballSpriteNumbers;
	static Sprite ballSpriteSpecial;
	static AchievementData achievements;
	static int cueForce;
	/** whether cue ball is placed for the current shot or not */
	static boolean cuePlaced;
	static int cueMoveSpeed;
	static boolean ballInHandRestricted;
	static int currentPlayer2;
	static boolean isCollisionDone;
	static Ball cueBall;
	static boolean isCueBallPotted;
	static boolean isBreakDone;
	static boolean hasBallHit;
	static boolean isCrowdMuted;
	static boolean isCueVisible;
	static boolean choiceFlag;
	static int collisionCount;
	static int[] ballsPocketedByType;
	static int pocketedMask;
	static int groupMask;
	static boolean hasPocketBonus;
	static boolean hasFoulBonus;
	static boolean anyBallTouched;
	/** indicates whether current aiming has been modified or not */
	static boolean isAimAdjusted;
	static int cueColorIndex;
	static int streakCounter;
	static int[] cameraOffset;
	static int[] aimPos;
	static int[] dialogArgs;
	/**
	 * Rows of [angle, ballId] filled by sortPocketCandidates and sorted by angle. The rows are
	 * swapped by reference, so a row array can move to another index.
	 */
	static int[][] pathTable;
	static int candidateCount;
	static int aimIndex;
	/**
	 * Per player, the ids of the balls recorded by recordPocketedBall, at most POCKET_BALL_COUNT
	 * each. ballCountPerPlayer holds how many slots are used, and ballTouchSprites holds the
	 * matching display objects.
	 */
	static int[][] ballTouchCounts;
	static int[] ballCountPerPlayer;
	static AchievementData[][] ballTouchSprites;
	static int[] lastPlayerShot;
	/**
	 * Per player, the pocket object that took that player's last counted non-final ball. It is
	 * compared when the final ball drops.
	 */
	static Ball[] cellList;
	static Ball[] ballArray;
	static Ball cueBall3;
	public static final int[] paletteA;
	public static final int[] paletteB;
	public static final int[] paletteC;
	public static final int[] paletteD;
	public static final int[] paletteE;
	static int[][] mapRows;
	static int[][] mapCols;
	static int[][] mapExtra;
	static int[][] mapLabels;
	static int ballsPocketedCount;
	static int ruleFlags;
	static boolean hasBoard;
	/**
	 * Four ints per player, indexed currentPlayer2 * 4 + k. Slot 0 is the group tested in the
	 * collision and colour checks, and slot 1 filters the aim candidates.
	 */
	static int[] ballMasks;
	/**
	 * Pairs [aBall, bBall] of collisions for the current shot, up to MAX_STROKES. collisionCount2
	 * counts them and resetTurnState clears it.
	 */
	static Ball[][] ballHistory;
	static int collisionCount2;
	static boolean flagIs;
	static int gameMode;
	static int gameMode2;
	static int achievementCount;
	static int[] cRect;
	static boolean hasCueFoul;
	static boolean cueBallFlag;
	static boolean isCueBallNotPocketed;
	static boolean bonusReady;
	static boolean isCrowdSilenced;
	static boolean firstRun;

	private static void startGameMode(boolean freeSoot) {
		// choiceFlag and init3cut need the same conditions and differ only on gameMode == 1. So at
		// most one of them is true, and a non-default, non-challenge, non-tutorial mode with
		// freeSoot goes to one of the two.
		choiceFlag = freeSoot && gameMode2 != GM_MODE_CHALLENGE && gameMode2 != GM_MODE_TUTORIAL
				&& gameMode2 != GM_MODE_DEFAULT && gameMode == 1;
		final boolean init3cut = freeSoot && gameMode2 != GM_MODE_CHALLENGE && gameMode2 != GM_MODE_TUTORIAL
				&& gameMode2 != GM_MODE_DEFAULT && gameMode != 1;
		final boolean isChallenge = gameMode2 == GM_MODE_CHALLENGE;
		final boolean is10balls = isChallenge || gameMode2 == GM_MODE_TUTORIAL
				|| gameMode2 == 3 && achievementCount == 10;
		// Element 53 shows frame 4 or frame 5, never both. This runs before any branch returns, so
		// it applies on every start path.
		setElementVisible(53, 4, !is10balls);
		setElementVisible(53, 5, is10balls);
		// The choiceFlag path falls through to startGame after making the cue visible. Only the
		// init3cut, challenge and tutorial paths return early.
		if (choiceFlag) {
			isCueVisible = true;
		} else if (init3cut) {
			System.out.println("init game lag");
			startNextTurn();
			return;
		} else {
			isCueVisible = true;
			if (isChallenge) {
				System.out.println("init game challenge");
				initChallengeRules();
				return;
			}
			if (gameMode2 == GM_MODE_TUTORIAL) {
				System.out.println("init game tutorial");
				initLevel();
				return;
			}
		}
		System.out.println("init game normal");
		startGame();
	}

	private static void randomizeBallStates() {
		Ball pBall = cueBall3;
		// Walks the linked list of balls from cueBall3 through next. It stops at the end of the
		// list or at the first id above 15.
		while (pBall != null && pBall.id <= 15) {
			// Ids up to 8 always get frame 5. Higher ids get a random frame from 5 to 8, because
			// nextRandom() & 3 gives 0 to 3. The sprite draws a separate random value, so it can
			// show a different frame from pBall.frame.
			pBall.frame = pBall.id <= 8 ? CUE_COLLORED_BALL_FRAME : (FixedMath.nextRandom() & 3) + 5;
			if (pBall.sprite != null)
				pBall.sprite.setFrame(pBall.id <= 8 ? CUE_COLLORED_BALL_FRAME : (FixedMath.nextRandom() & 3) + 5);
			pBall = pBall.next;
		}
	}

	private static void aimCue(int targetId) {
		aimCueAt(targetId, false);
	}

	private static void aimCueAt(int targetId, boolean jitter) {
		Ball otherBall = ballArray[targetId];
		setFrameVisible(cueBall3.hitInfo, true);
		// A result below Integer.MAX_VALUE means nearestDistance found something between
		// ballArray[0]'s hit info and the target. This is taken as the target being reachable.
		final boolean canSeeBall = Ball.nearestDistance(Integer.MAX_VALUE, ballArray[0].hitInfo, otherBall) < Integer.MAX_VALUE;
		// When jitter is true, the aim is set toward the target even if nothing was reached.
		// Otherwise the current aim stays as it is.
		if (canSeeBall || jitter) {
			FixedMath.setVector(cameraOffset, otherBall.x - cueBall3.x, otherBall.y - cueBall3.y);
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
		// When the offset grows past 1 << 19, the vector is passed through scaleVector and then
		// given back its measured length len. Every call marks the aim as adjusted.
		if (len > (1 << 19)) {
			FixedMath.scaleVector(aimPos, 1 << 19);
			FixedMath.setVectorLength(aimPos, len);
		}
		isAimAdjusted = true;
	}

	private static void sortPocketCandidates() {
		candidateCount = 0;
		aimIndex = -1;
		for (int ballId = 0; ballId < 16; ballId++) {
			final Ball pBall = ballArray[ballId];
			// Skips pocketed balls, the cue ball and balls that are not in the current player's
			// slot-1 mask.
			if (pBall.pocketed || pBall == cueBall3 || (ballMasks[(currentPlayer2 * 4) + 1] & (1 << pBall.id)) == 0) {
				continue;
			}
			// Both deltas are shifted right by 12 before FixedMath.angle, which takes y first, to
			// keep the arguments small.
			int nAngle = FixedMath.angle((pBall.y - cueBall3.y) >> 12, (pBall.x - cueBall3.x) >> 12);
			System.out.println("___!!!!!!___nAngle : " + nAngle + " pBall.y - s_cueBall.y: " + (pBall.y - cueBall3.y)
					+ " pBall.x - s_cueBall.x: " + (pBall.x - cueBall3.x));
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
			final int a = FixedMath.angle(cameraOffset[1], cameraOffset[0]);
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
		FixedMath.setVector(cameraOffset, pTargetBall.x - cueBall3.x, pTargetBall.y - cueBall3.y);
		if (addRandomErr) {
			final int inAngle = FixedMath.angle(cameraOffset[1] >> 12, cameraOffset[0] >> 12);
			// Deviation = (randomRange(0, 24) - 12) * 11.37, cut to an int. For example, a draw of
			// 20 gives 8 * 11.37 = 90.96, which becomes 90 angle units.
			final int deviationXdegree = (int) ((FixedMath.randomRange(0, 24) - 12) * 11.37f);
			System.out.println("random cue deviation:" + deviationXdegree);
			final int outAngle = inAngle + deviationXdegree;
			// With the random error, cameraOffset becomes a cos/sin unit vector at the deviated
			// angle, replacing the raw target delta.
			cameraOffset[0] = FixedMath.cosOf(outAngle);
			cameraOffset[1] = FixedMath.sinOf(outAngle);
		}
		isAimAdjusted = true;
	}

	/**
	 * Moves every ball by a random offset.
	 */
	private static void scatterBallPositions() {
		Ball pBall = cueBall3;
		while (pBall != null && pBall.id <= 15) {
			// Each axis gets its own draw. 163 * (r << 14) >> 14 is just 163 * r, so r = 10 moves
			// the ball 1630 units. The y move is applied before the x move.
			pBall.move(0, (int) (163L * (FixedMath.nextRandom() % 40 << 14) >> 14));
			pBall.move((int) (163L * (FixedMath.nextRandom() % 40 << 14) >> 14), 0);
			pBall = pBall.next;
		}
	}

	private static void resetTurnState() {
		collisionCount2 = 0;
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
		if (isCueVisible && (gameMode == 0 || gameMode == 1)) {
			// Counts the unpocketed balls 1 to 15 in the current player's slot-0 group and stops
			// as soon as two are found. Exactly one match sets cueColorIndex to that ball's index.
			// Zero or two or more set it to 0.
			for (int i1 = 1; i1 < 16 && nb <= 1; ++i1) {
				if (!ballArray[i1].pocketed && (ballMasks[(currentPlayer2 * 4) + 0] & (1 << ballArray[i1].id)) != 0) {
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
		if (collisionCount2 >= MAX_STROKES) {
			System.out.println("WARNING: Cannot add to collision list: full.");
			return;
		}

		// Check for duplicates
		if (collisionCount2 > 0 && p1 == ballHistory[collisionCount2 - 1][0] && p2 == ballHistory[collisionCount2 - 1][1]) {
			return;
		}

		ballHistory[collisionCount2][0] = p1;
		ballHistory[collisionCount2][1] = p2;
		++collisionCount2;
	}

	/**
	 * Clears potted balls tables.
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
		// has POCKET_BALL_COUNT balls, further balls are ignored without notice.
		if (ballId == 0) {
			return;
		}
		if (gameMode2 == GM_MODE_TUTORIAL)
			return;
		if (ballCountPerPlayer[playerIdx] < POCKET_BALL_COUNT) {
			ballTouchCounts[playerIdx][ballCountPerPlayer[playerIdx]] = ballId;
			if (ballId <= 8) {
				Sprite sPriteToUse = ballSpriteCue;
				// Ids 1 to 8 use ballSpriteCue frame id - 1, so ball 3 uses frame 2. In gameMode
				// 1, ball 8 uses frame 7 and the others use frame 2.
				int frameToUse = ballId - 1;
				if (gameMode == 1) {
					if (ballId == 8)
						frameToUse = 7;
					else
						frameToUse = 2;
				}
				ballTouchSprites[playerIdx][ballCountPerPlayer[playerIdx]] = new AchievementData(sPriteToUse, getFrameY(12), getFrameX(12));
				ballTouchSprites[playerIdx][ballCountPerPlayer[playerIdx]].setPosition(233, 316);
				ballTouchSprites[playerIdx][ballCountPerPlayer[playerIdx]].setFrameIndex(frameToUse);
			} else {
				Sprite sPriteToUse = ballSpriteNumbers;
				// Ids 9 to 15 use ballSpriteNumbers frame id - 9, so ball 12 uses frame 3.
				// gameMode 1 switches to ballSpriteCue frame 0.
				int frameToUse = ballId - 8 - 1;
				if (gameMode == 1) {
					sPriteToUse = ballSpriteCue;
					frameToUse = 0;
				}
				ballTouchSprites[playerIdx][ballCountPerPlayer[playerIdx]] = new AchievementData(sPriteToUse, getFrameY(12), getFrameX(12));
				ballTouchSprites[playerIdx][ballCountPerPlayer[playerIdx]].setPosition(233, 316);
				ballTouchSprites[playerIdx][ballCountPerPlayer[playerIdx]].setFrameIndex(frameToUse);
			}
			// The current player's entries take depths from 9 up and the other player's from 18
			// up. For example, the current player's third ball gets depth 11.
			if (playerIdx == currentPlayer2) {
				ballTouchSprites[playerIdx][ballCountPerPlayer[playerIdx]].setDepth(9 + ballCountPerPlayer[playerIdx]);
			} else {
				ballTouchSprites[playerIdx][ballCountPerPlayer[playerIdx]].setDepth(18 + ballCountPerPlayer[playerIdx]);
			}
			int offsetBallY = 30;
			System.out.println("|||| ____ offsetBallY: " + offsetBallY);
			ballCountPerPlayer[playerIdx]++;
		}
	}

	static void handleCollision(Ball aBall, Ball bBall) {
		// While isCollisionDone is set, contacts are not recorded at all. A ball without hitInfo
		// is still added to ballHistory before returning.
		if (isCollisionDone) {
			return;
		}
		addCollisionPair(aBall, bBall);
		if (aBall.hitInfo == null)
			return;
		// Manage balls collisions
		switch (bBall.type) {
		case TYPE_BALL: {
			anyBallTouched = true;

			final int cueBallNum = aBall.id;
			final int collidedBallNum = bBall.id;

			int bit;

			// Spreads the pocketedMask bit between the two balls. If either ball is marked, the
			// other is marked too, and aBall's bit is checked first.
			if (0 != (bit = (pocketedMask >> cueBallNum) & 1)) {
				pocketedMask |= (bit << collidedBallNum);
			} else if (0 != (bit = (pocketedMask >> collidedBallNum) & 1)) {
				pocketedMask |= (bit << cueBallNum);
			}
			// Contacts between two object balls mark both in groupMask. For example, balls 3 and 5
			// add 0x08 | 0x20.
			if (cueBallNum != 0 && collidedBallNum != 0) {
				groupMask |= (1 << collidedBallNum);
				groupMask |= (1 << cueBallNum);
			}

			// The achievements effect is restarted at aBall's pocket position only when the ball
			// hit is the cue ball and it moves faster than 1638400.
			if (collidedBallNum == 0 && bBall.speed > 1638400) {
				achievements.reset();
				achievements.setDepth(3);
				achievements.setPosition(aBall.pocketX, aBall.pocketY);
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

			if (dialogArgs[currentPlayer2] == -1
					&& (cueBallNum == 0 || collidedBallNum == 0) && ballsPocketedByType[0] >= 3
					&& ((cueBallNum == 0 && (ballMasks[(currentPlayer2 * 4) + 0] & (1 << collidedBallNum)) != 0) || (collidedBallNum == 0 && (ballMasks[(currentPlayer2 * 4)
							+ 0] & (1 << cueBallNum)) != 0))) {
				unlockAchievement(0);
			}

			// collisionCount is never cleared here, so it adds up across calls. Achievement 7
			// fires on the third qualifying contact between the cue ball and a slot-0 group ball,
			// and again on every one after that.
			if (dialogArgs[currentPlayer2] == -1 && !hasBoard
					&& (cueBallNum == 0 && (ballMasks[(currentPlayer2 * 4) + 0] & (1 << collidedBallNum)) != 0 || collidedBallNum == 0 && (ballMasks[(currentPlayer2 * 4)
							+ 0] & (1 << cueBallNum)) != 0) && gameMode != 2) {

				++collisionCount;
				if (collisionCount >= 3) {
					unlockAchievement(7);

				}
			}

			if (dialogArgs[currentPlayer2] == -1 && (cueBallNum == 0 && collidedBallNum == 8 || collidedBallNum == 0 && cueBallNum == 8)) {
				isCueBallNotPocketed = true;
			}
			break;
		}

		case TYPE_POCKET: {
			final int cueBallNum = aBall.id;

			if (dialogArgs[currentPlayer2] == -1) {

				// Before the break, the group of the first pocketed ball is stored as the player's
				// last shot. For example, ball 10 gives 1 << 10 = 0x400, which is inside 0xfe00,
				// so the group is striped. Ball 0 and ball 8 match neither mask and give -1.
				if (!isBreakDone) {
					if (cueBallNum != 0) {
						unlockAchievement(9);
					}

					int bitMask;

					if (((bitMask = (1 << (cueBallNum))) & SOLID_BALLS_MASK) != 0) {
						lastPlayerShot[currentPlayer2] = SOLID_BALLS_MASK;
					} else if ((bitMask & STRIPED_BALLS_MASK) != 0) {
						lastPlayerShot[currentPlayer2] = STRIPED_BALLS_MASK;
					} else {
						lastPlayerShot[currentPlayer2] = -1;
					}
				}

				if (cueBallNum == 0) {
					cueBallFlag = false;

					System.out.println("555 k_flagPocket s_isCueBallPocketedCurrentShot PLAYER");
					bonusReady = true;
					if (!isCrowdMuted && !isCrowdSilenced) {
						System.out.println("CROWD for CueBall");
						playSoundAsync(8, 1, CROWD_SOUND_VOLUME, 100);
						vibrate(VIBRATION_CROWD_TIME);
					}
				} else if (gameMode == 1 || gameMode == 0) {
					// pocket 8 ball before the table is not cleared
					if (cueBallNum == 8 && (ballMasks[(currentPlayer2 * 4) + 0] & (1 << cueBallNum)) == 0) {
						System.out.println("666 (s_rulesResultFlag & DEF.RULES_FOUL):" + (ruleFlags & FOUL_MASK));
						System.out.println("CROWD for 8 ball: " + (ballMasks[(currentPlayer2 * 4) + 0] & (1 << cueBallNum)));
						if (!isCrowdMuted && !isCrowdSilenced) {
							playSoundAsync(8, 1, CROWD_SOUND_VOLUME, 100);
							vibrate(VIBRATION_CROWD_TIME);
						}
					}
				}

				// ballsPocketedByType is only incremented in the cushion branch below, for
				// cushions with index 18 or higher. So this checks for at least two earlier
				// counted touches of that ball.
				if (cueBallNum != 0 && ballsPocketedByType[cueBallNum] >= 2 && (ballMasks[(currentPlayer2 * 4) + 0] & (1 << cueBallNum)) != 0) {
					unlockAchievement(18);
				}

			} else if (isBreakDone && dialogArgs[currentPlayer2] == 0
					&& (ballMasks[(currentPlayer2 * 4) + 0] & (1 << cueBallNum)) != 0) {
				hasCueFoul = true;
			}

			if (dialogArgs[currentPlayer2] != -1 && cueBallNum == 0) {
				System.out.println("555 k_flagPocket s_isCueBallPocketedCurrentShot NPC");
				bonusReady = true;
			}

			// After the break, a ball outside the current player's slot-0 group, outside gameMode
			// 2, is recorded for the other player by swapping player 0 and player 1.
			if (isBreakDone) {
				if (gameMode != 2 && (ballMasks[(currentPlayer2 * 4) + 0] & (1 << cueBallNum)) == 0) {
					// the ball goes to the other player's table
					if (currentPlayer2 == 0) {
						recordPocketedBall(aBall.number, 1);
					} else {
						recordPocketedBall(aBall.number, 0);
					}
				} else {
					boolean bWrongBallPotted = false;

					// In gameMode 2, ball number 9 is judged by buildPathTree. If ruleFlags then
					// holds FOUL_MASK, the ball is neither recorded nor counted.
					if (gameMode == 2 && aBall.number == 9) {
						buildPathTree();

						if ((ruleFlags & FOUL_MASK) != 0) {
							bWrongBallPotted = true;
						}
					}

					if (!bWrongBallPotted) {

						recordPocketedBall(aBall.number, currentPlayer2);
						if (dialogArgs[currentPlayer2] == -1) {
							boolean isLastBall = false;

							if (gameMode != 1 && gameMode != 0) {
								if (gameMode == 2) {
									isLastBall = cueBallNum == 9;
								}
							} else {
								isLastBall = cueBallNum == 8;
							}

							// Achievement 5 needs the final ball, 8 in modes 0 and 1 or 9 in mode
							// 2, to drop into the same pocket object as the player's previous
							// counted ball. A non-final ball only updates that stored pocket.
							if (isLastBall) {
								if (cellList[currentPlayer2] == bBall) {
									unlockAchievement(5);
								}
							} else {
								cellList[currentPlayer2] = bBall;
							}
						}

						++ballsPocketedCount;

						System.out.println("");
						System.out.println("s_nbOfBallsPocketed:" + ballsPocketedCount + " s_streakShotCounter:" + streakCounter);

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

			// Finds the index of bBall in Ball.cushions by identity. If it is not found, cIdx
			// stays -1 and neither index-18 check passes.
			for (int i1 = 0; i1 < Ball.cushions.length; ++i1) {
				if (bBall == Ball.cushions[i1]) {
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
				// Object balls are always counted.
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

		// Each key mask is checked in both keyState and keyvalue. Only the first matching
		// direction is applied per call, in the order +x, -x, +y, -y.
		if ((keyState & 0x900) != 0 || (keyvalue & 0x900) != 0) {
			moved = true;
			cueBall.move(cueMoveSpeed, 0);
			if (ballInHandRestricted && gameMode == 1) {
				// keep the cue ball inside the restricted circle
				int[] ballinhand_pos = new int[2];
				ballinhand_pos[0] = cueBall.x - BALL_IN_HAND_MULTICHOICE_CENTER_X;
				ballinhand_pos[1] = cueBall.y - BALL_IN_HAND_MULTICHOICE_CENTER_Y;
				int len = FixedMath.vectorLength(ballinhand_pos);
				// Outside the allowed radius, the offset from the centre is rescaled by a factor
				// that falls as its length grows. The position is then rebuilt from the centre
				// before the rectangular x limit is applied.
				if (len > BALL_IN_HAND_MULTICHOICE_RADIUS) {
					FixedMath.scaleVector(ballinhand_pos, (int) (184717953466368L / len >> 14));
					cueBall.x = ballinhand_pos[0] + BALL_IN_HAND_MULTICHOICE_CENTER_X;
					cueBall.y = ballinhand_pos[1] + BALL_IN_HAND_MULTICHOICE_CENTER_Y;
				}

				if (cueBall.x > BALL_IN_HAND_MAX_X_LIMIT_MUTICHOICE) {
					cueBall.x = BALL_IN_HAND_MAX_X_LIMIT_MUTICHOICE;
				}
			} else if (cueBall.x > BALL_IN_HAND_MAX_X_LIMIT) {
				cueBall.x = BALL_IN_HAND_MAX_X_LIMIT;
			}
		} else if ((keyState & 0x404) != 0 || (keyvalue & 0x404) != 0) {
			moved = true;
			cueBall.move(-cueMoveSpeed, 0);
			if (ballInHandRestricted && gameMode == 1) {
				// keep the cue ball inside the restricted circle
				int[] ballinhand_pos = new int[2];
				ballinhand_pos[0] = cueBall.x - BALL_IN_HAND_MULTICHOICE_CENTER_X;
				ballinhand_pos[1] = cueBall.y - BALL_IN_HAND_MULTICHOICE_CENTER_Y;
				int len = FixedMath.vectorLength(ballinhand_pos);
				if (len > BALL_IN_HAND_MULTICHOICE_RADIUS) {
					FixedMath.scaleVector(ballinhand_pos, (int) (184717953466368L / len >> 14));
					cueBall.x = ballinhand_pos[0] + BALL_IN_HAND_MULTICHOICE_CENTER_X;
					cueBall.y = ballinhand_pos[1] + BALL_IN_HAND_MULTICHOICE_CENTER_Y;
				}

				if (cueBall.x < BALL_IN_HAND_MIN_X_LIMIT_MUTICHOICE) {
					cueBall.x = BALL_IN_HAND_MIN_X_LIMIT_MUTICHOICE;
				}
			} else if (cueBall.x < BALL_IN_HAND_MIN_X_LIMIT) {
				cueBall.x = BALL_IN_HAND_MIN_X_LIMIT;
			}
		} else if ((keyState & 0x2040) != 0 || (keyvalue & 0x2040) != 0) {
			moved = true;
			cueBall.move(0, cueMoveSpeed);
			// Moving toward +y clamps to the restricted y limit whenever ballInHandRestricted is
			// set, without checking gameMode.
			if (ballInHandRestricted) {
				if (cueBall.y > BALL_IN_HAND_MAX_Y_LIMIT_MUTICHOICE) {
					cueBall.y = BALL_IN_HAND_MAX_Y_LIMIT_MUTICHOICE;
				}
			} else if (cueBall.y > BALL_IN_HAND_MAX_Y_LIMIT) {
				cueBall.y = BALL_IN_HAND_MAX_Y_LIMIT;
			}
		} else if ((keyState & 0x1010) != 0 || (keyvalue & 0x1010) != 0) {
			moved = true;
			cueBall.move(0, -cueMoveSpeed);
			if (ballInHandRestricted && gameMode == 1) {
				if (gameMode == 1) {
					// keep the cue ball inside the restricted circle
					int[] ballinhand_pos = new int[2];
					ballinhand_pos[0] = cueBall.x - BALL_IN_HAND_MULTICHOICE_CENTER_X;
					ballinhand_pos[1] = cueBall.y - BALL_IN_HAND_MULTICHOICE_CENTER_Y;
					int len = FixedMath.vectorLength(ballinhand_pos);
					if (len > BALL_IN_HAND_MULTICHOICE_RADIUS) {
						FixedMath.scaleVector(ballinhand_pos, (int) (184717953466368L / len >> 14));
						cueBall.x = ballinhand_pos[0] + BALL_IN_HAND_MULTICHOICE_CENTER_X;
						cueBall.y = ballinhand_pos[1] + BALL_IN_HAND_MULTICHOICE_CENTER_Y;
					}
				}
				if (cueBall.y < BALL_IN_HAND_MIN_Y_LIMIT_MUTICHOICE) {
					cueBall.y = BALL_IN_HAND_MIN_Y_LIMIT_MUTICHOICE;
				}
			} else if (cueBall.y < BALL_IN_HAND_MIN_Y_LIMIT) {
				cueBall.y = BALL_IN_HAND_MIN_Y_LIMIT;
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
		int[] lineVec = FixedMath.makeVector(dX << 14, dY << 14);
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
			int shade = (FixedMath.cosOf((i * 4096) / dashCount) * 3) >> 12;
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
}
