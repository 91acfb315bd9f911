/*
 * Checks each shot of a pool challenge against its rules, and plans cue-ball shots using 14-bit
 * fixed-point numbers, where 16384 means 1.0. resetChallenge and applyChallengeRules copy one row
 * of challengeRules into static fields. checkChallengeEvent tests each shot event against those
 * fields; on failure it sets ruleFlags, stores a message id in comboCount2 and calls
 * queueBallState(-1). The planner seeds root nodes with buildInitialNodes or buildNodesAround.
 * processNodes then grows one pass of nodes through tryMove (a direct line) or planPath (a cushion
 * bank), and scoreShot rates each cue-ball path through computeScore and keeps the best slot.
 * updateCamera turns a chosen slot into an aim vector and a power value, and all of this state is
 * static and shared between these methods.
 */
import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable, GameListener
{
	public static boolean m_isSmallRes = false;
	public static int pendingIndex = -1;
	public static int previousIndex = -1;
	public static int selectedIndex = -1;
	public static int savedIndex = -1;
	public static int cachedIndex = -1;
	public static int targetIndex = -1;
	public static int lastIndex = -1;

	static int[] characterNames;
	static boolean dialogOpen;
	static int animIdx;
	static int streakTime;
	static int frameCounter;
	static int cushionHits;
	static int charPos;

	static final int[] dirIds;
	static final int[] ballPositionTable;
	static boolean cueInHand;
	static boolean hasSaveData;
	/**
	 * On a challenge failure, holds the id of the string to show: either a fixed id or
	 * relativeString1Id.
	 */
	static int comboCount2;
	static int bgTimer;

	static boolean cuePlaced;
	static boolean ballInHandRestricted;

	static int animStep;
	static int currentPlayer2;

	static boolean followCue;
	static int[] cameraOffset;
	static int[] aimPos;
	static int[] dialogValues;

	static long lastEventTime;
	static Body[] ballArray;
	/**
	 * Indexed here by pocket number 0 to 5; a pocketed piece's pocket reference is compared
	 * against these entries.
	 */
	static Body[] ballsSnapshot;
	static Body cueBall3;

	/**
	 * Bit i set means ball id i must be pocketed to win the challenge; applyChallengeRules only
	 * ORs bits into it.
	 */
	static int activeMask;
	/**
	 * Shots left in the challenge: event 0 decrements it, and reaching 0 with required balls still
	 * on the table is a loss.
	 */
	static int ballDirection;
	/**
	 * Bit i set means ball id i may be touched; resetChallenge sets every bit, so any contact
	 * passes.
	 */
	static int lockMask;

	/**
	 * Outcome bits: 8 marks a challenge win and 0x200 with 0x10 a failure; scoreShot reads further
	 * bits set by buildPathTree.
	 */
	static int ruleFlags;

	static int[] ballMasks;
	/**
	 * Null during the end-of-shot check in checkChallengeEvent; otherwise element 0 is the piece
	 * whose pocket is tested.
	 */
	static Body[] activePieces;

	/**
	 * In checkChallengeEvent, 2 means ball keyIndex went into a pocket, 1 means keyIndex touched
	 * keyAlt, and 128 with keyIndex 0 fails the challenge with the off-table message.
	 */
	static int collisionType;

	static int keyIndex;
	static int keyAlt;
	static int collisionCount2;

	//challenge rules, one row per challenge:
	//firstTouchBall, challengeBallsThatCanBeTouched, lockedPockets, challengeNumberOfShotRemaining,
	//forcePocketBallEveryShot, isBallInHandRestricted, forceNoCushion, relative string 1, relative string 2,
	//then (pocketed ball id, correct pocket id) pairs
	public static final int[][] challengeRules;

	public static int firstTouchBall;

	public static boolean forcePocketEveryShot;
	public static boolean forceNoCushion;
	public static int relativeString1Id;
	public static int relativeString2Id;

	public static boolean challengeLoaded;

	//bitmask of pockets that can't be used as target pocket
	public static int lockedPockets;
	//which balls must be potted in which pocket; an entry is -1 or the target pocket index
	public static int[] ballToPocket;
	public static boolean ballPocketedThisShot;

	static int frameIndex;
	static int nodeIndex;
	/**
	 * Holds 11 rows of 14 values, and a row is picked by dialogValues[currentPlayer2]. Column 2
	 * and column 5 feed computePower, column 6 is scoreShot's minimum score, and column 11 is the
	 * range of updateCamera's random rotation.
	 */
	static int[] ballStartPositions;
	//per pass: first and last node index
	static int[][] highScores2;
	static Body candidateBall;
	/**
	 * Highest scoreShot result so far, and the flagSlots slot that produced it.
	 */
	static int bestScore3;
	static int bestShotIndex;
	//node: [0] body, [1] position, [2] direction, [3] parent node, [4] score data
	static Object[][] nodes;
	static int nodeCount;
	/**
	 * Three ints per planned shot: the node index, the path score and the rule multiplier.
	 * planTries counts the slots in use.
	 */
	static int[] flagSlots;
	static int planTries;
	public static int[] defaultTable;
	public static int[] activeTable;
	static boolean flagIs;
	static int screenHeight;
	static int gameMode;

	static int[] ballOrder;

	private static void resetChallenge()
	{
			firstTouchBall = -1;
			forcePocketEveryShot = false;
			forceNoCushion = false;
			relativeString1Id = 0;
			relativeString1Id = 0;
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
		System.out.println(new StringBuffer().append("\ts_relativeString_1:").append(getString(relativeString1Id)).toString());
		relativeString2Id = rules[8];
		System.out.println(new StringBuffer().append("\ts_relativeString_2:").append(getString(relativeString2Id)).toString());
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
		// activePieces is null; event 0 starts a new shot.
		if (event == 1)
		{

			advanceRuleStep();

			// End-of-shot checks, in this order: pocketing rule, cue ball off the table, required
			// balls all down, then shots left.
			if (activePieces == null)
			{
				if (!ballPocketedThisShot && forcePocketEveryShot)
				{
					System.out.println("chal lose no balls pocketed in this shot");
					ruleFlags |= 0x200;
					comboCount2 = 652;
					ruleFlags |= 0x10;
					queueBallState(-1);
					return;
				}
				if (cueBall3.offTable)
				{
					System.out.println("cueball out of table. Challenge failed");
					ruleFlags |= 0x200;
					comboCount2 = 649;
					ruleFlags |= 0x10;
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
					ruleFlags |= 8;
				} else if (ballDirection == 0) {
					System.out.println("chal lose no shots left");
					ruleFlags |= 0x200;
					comboCount2 = relativeString1Id;
					ruleFlags |= 0x10;
				}
				queueBallState(-1);
				return;
			}
			// A no-cushion challenge fails on any contact whose collisionType has a bit of 0x78
			// set.
			if (forceNoCushion && (collisionType & 0x78) != 0)
			{
				System.out.println("chal lose force no cushion");
				ruleFlags |= 0x200;
				comboCount2 = 659;
				ruleFlags |= 0x10;
				queueBallState(-1);
				return;
			}
			if (collisionType == 2) {
				System.out.println(new StringBuffer().append("ball in pocket:").append(keyIndex).toString());
			}
			if (collisionType == 2 && (activeMask & (1 << keyIndex)) != 0)
			{
				System.out.println(new StringBuffer().append("checking if ball is in the right pocket -> target:")
						.append(ballToPocket[keyIndex]).toString());
				// ballToPocket gives a pocket number, which is turned into the pocket body through
				// ballsSnapshot before comparing it with the piece's actual pocket.
				if ((ballToPocket[keyIndex] != -1) && (activePieces[0].pocket !=
						ballsSnapshot[ballToPocket[keyIndex]]))
				{
					System.out.println("chal lose wrong pocket");
					ruleFlags |= 0x200;
					comboCount2 = 658;
					ruleFlags |= 0x10;
					queueBallState(-1);
					return;
				}

				// Each set bit of lockedPockets marks pocket i3 as one that no required ball may
				// enter.
				for (int i3 = 0; i3 < 6; i3++)
				{
					if (((1 << i3) & lockedPockets) != 0 && activePieces[0].pocket ==
							ballsSnapshot[i3])
					{
						System.out.println("chal lose locket pocket");
						ruleFlags |= 0x200;
						comboCount2 = 658;
						ruleFlags |= 0x10;
						queueBallState(-1);
					}
				}

				ballPocketedThisShot = true;
				System.out.println("chal pocket a valid ball");
			}
			if (collisionType == 2 && keyIndex == 0)
			{
				System.out.println("chal lose cue ball pocketed");
				ruleFlags |= 0x200;
				comboCount2 = 648;
				ruleFlags |= 0x10;
				queueBallState(-1);
				return;
			}
			if (collisionType == 128 && keyIndex == 0)
			{
				ruleFlags |= 0x200;
				comboCount2 = 649;
				System.out.println("cboot 1");
				ruleFlags |= 0x10;
				queueBallState(-1);
				return;
			}
			// Both balls in the contact must be allowed by lockMask. The cue ball is id 0, so its
			// bit is also tested.
			if (collisionType == 1)
			{
				int mask0 = 1 << keyIndex;
				int mask1 = 1 << keyAlt;
				if (((lockMask & mask0) == 0) || ((lockMask & mask1) == 0))
				{
					ruleFlags |= 0x200;
					comboCount2 = 660;
					System.out.println(new StringBuffer().append("mntaob 1 -> iball0:").append(mask0).append(" iball1:")
							.append(mask1).append(" s_challengeBallsThatCanBeTouched&iball0:").append(lockMask & mask0)
							.append(" s_challengeBallsThatCanBeTouched&iball1:").append(lockMask & mask1).toString());
					ruleFlags |= 0x10;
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
						ruleFlags |= 0x200;
						comboCount2 = 660;
						System.out.println("mntaob 2");
						ruleFlags |= 0x10;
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
		int i1 = FixedMath.nextInt(42);
		int i2 = -FixedMath.nextInt(42 - i1);
		int sign;
		FixedMath.set(offset, ((sign = FixedMath.nextInt(2)) < 1 ? -i1 : i1) + 147 << 14, i2 - 420 << 14);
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
		setReadBuffer(data = loadResource(0));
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
	 * Fills the preallocated node at nodeCount and returns its index. Position and vector are
	 * copied into the node's own reused int[2] arrays, and a null argument stores (0,0). The score
	 * array and the parent are kept as references, not copied.
	 */
	private static int recordNode(Body ball, int[] pos, int[] vel, int[] dir, Object[] entry)
	{
		Object[] node;
		(node = nodes[nodeCount])[0] = ball;

		if (node[1] == null) {
			node[1] = new int[2];
		}
		if (pos != null) {
			FixedMath.setFrom((int[]) node[1], pos);
		}
		else {
			FixedMath.set((int[]) node[1], 0, 0);
		}
		if (node[2] == null) {
			node[2] = new int[2];
		}
		if (vel != null) {
			FixedMath.setFrom((int[]) node[2], vel);
		}
		else {
			FixedMath.set((int[]) node[2], 0, 0);
		}

		node[4] = dir;
		node[3] = entry;
		return nodeCount++;
	}

	/**
	 * Stores a node index in the next three-int slot and returns that slot's number.
	 */
	private static int reserveFlagSlot(int value)
	{
		flagSlots[planTries * 3 + 0] = value;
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
		int[] dir = FixedMath.copyOf((int[]) entry[2]);
		Body ball = (Body) parent[0];
		int[] vel = FixedMath.copyOf((int[]) parent[2]);
		result[1] = FixedMath.length(dir);
		result[2] = parentData[2];
		FixedMath.normalize(dir);
		FixedMath.normalize(vel);

		int scale = 16384;
		// After a type-8 body, the demand is doubled: x << 28 / 8192 >> 14 equals 2x.
		if (ball.type == 8) {
			result[2] = (int) (((long) parentData[2] << 28) / 8192L >> 14);
		}
		else if (ball.type == 1) {
			// After a type-1 body, the cosine between this vector and the parent's gives the score
			// factor, and the demand is divided by it. For example, a cosine of 8192 (0.5) halves
			// the score and doubles the demand. A cosine of zero or below means the path turns
			// back, so the score is 0.
			if (vel[0] != 0 || vel[1] != 0) {
				scale = FixedMath.dot(dir, vel);
			}
			if (scale <= 0) {
				result[0] = 0;
				return 0;
			}
			result[2] = (int) (((long) result[2] << 28) / scale >> 14);
			result[0] = (int) ((long) parentData[0] * scale >> 14);
		}
		result[2] = Body.spreadOverDistance(result[2], result[1]);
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
		Body ball = (Body) (parent = (Object[]) (entry = nodes[flagSlots[i2 + 0]])[3])[0];
		Object o = null;
		flagSlots[i2 + 1] = computeScore(entry);
		if (flagSlots[i2 + 1] == 0) {
			flagSlots[i2 + 2] = 0;
			return 0;
		}
		// Paths scoring below the current player's table column 6 are rejected before the rule
		// simulation.
		if (flagSlots[i2 + 1] < ballStartPositions[dialogValues[currentPlayer2] * 14 + 6]) {
			flagSlots[i2 + 2] = 0;
			return 0;
		}
		int i3 = 0;
		int i4 = -1;
		int i5 = 0;
		Object[] walk = nodes[flagSlots[i2 + 0]];
		collisionCount2 = 0;
		// Walks from the shot node to its root, summing vector lengths in i5 and steps in i4, and
		// noting any type-8 body. Contact pairs are recorded, but after a body that is not type 1
		// the previous body is carried forward, so the next pair skips over it.
		for (; walk != null; walk = (Object[]) walk[3]) {
			Body ball1 = (Body) walk[0];
			i5 += FixedMath.length((int[]) walk[2]);
			i4++;
			if (ball1.type == 8) {
				i3 = 1;
			}
			if (ball != null && ball1 != null) {
				if (ball1.type != 1) {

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
		comboCount2 = -1;
		bgTimer = -1;
		lastEventTime = -1;
		// The rule multiplier starts at 1.0. A win (bit 8) gives 4.0; other flags halve it or
		// quarter it, and a failure (0x10) without 0x20 rejects the shot.
		flagSlots[i2 + 2] = 16384;
		if ((ruleFlags & 8) != 0) {
			flagSlots[i2 + 2] <<= 2;
		}
		else {
			if ((ruleFlags & 0x40) != 0) {
				flagSlots[i2 + 2] >>= 1;
			}
			if ((ruleFlags & 0x2000) == 0 && gameMode != 2) {
				flagSlots[i2 + 2] >>= 1;
			}
			else if ((ruleFlags & 0x2000) == 0
					&& (ruleFlags & 0x20000) == 0 && gameMode == 2) {
				flagSlots[i2 + 2] >>= 1;
			}
			if ((ruleFlags & 0x40000) != 0 || (ruleFlags & 0x4000) != 0) {
				flagSlots[i2 + 2] >>= 1;
			}
			if ((ruleFlags & 2) != 0) {
				flagSlots[i2 + 2] >>= 1;
			}
			if ((ruleFlags & 0x20) != 0) {
				flagSlots[i2 + 2] >>= 2;
			}
			else if ((ruleFlags & 0x10) != 0) {
				flagSlots[i2 + 2] = 0;
				return 0;
			}
		}
		if (i3 != 0) {
			flagSlots[i2 + 1] = (int) (flagSlots[i2 + 1] * 8192L >> 14);
		}
		// Scales the score by 1 - i5/(8 * screenHeight). For example, a path two screen heights
		// long keeps 0.75 of the score.
		if (i5 > 0) {
			flagSlots[i2 + 1] = (int) ((long) flagSlots[i2 + 1]
					* (16384 - (int) (((long) i5 << 28) / (screenHeight << 3 << 14) >> 14)) >> 14);
		}
		// 4398046511104 is 2^42, so the factor is 16384/(i4 - 1). A path with i4 = 3 keeps half
		// its score.
		if (i4 > 1) {
			flagSlots[i2 + 1] = (int) ((long) flagSlots[i2 + 1]
					* (int) (4398046511104L / (i4 - 1 << 14) >> 14) >> 14);
		}
		int result = flagSlots[i2 + 1];
		for (int i7 = 2; i7 < 3; i7++) {
			result = (int) ((long) result * flagSlots[i2 + 2] >> 14);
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
		int[] data = (int[]) (entry = nodes[flagSlots[i1 * 3 + 0]])[4];
		if (followCue) {
			Object[] parent;
			if ((parent = (Object[]) entry[3]) != null) {
				Body ball = (Body) parent[0];
				FixedMath.set(cameraOffset, ball.x - cueBall3.x, ball.y - cueBall3.y);
			}
			else {
				FixedMath.setFrom(cameraOffset, (int[]) entry[2]);
			}
		}
		else {
			FixedMath.setFrom(cameraOffset, (int[]) entry[2]);
		}
		int i2;
		// A nonzero column 11 rotates the aim by a random angle taken from a range of about
		// ±column 11.
		if ((i2 = ballStartPositions[dialogValues[currentPlayer2] * 14 + 11]) != 0) {
			int i3 = 10 * (i2 - FixedMath.random() % ((i2 << 1) - 1)) >> 12;
			FixedMath.rotate(cameraOffset, i3);
		}
		animStep = computePower(data[2]);
		FixedMath.set(aimPos, 0, 0);
		cuePlaced = false;
	}

	/**
	 * Traces the probe along its velocity and counts the move as clear when Body.trace returns at
	 * least 1016 of 1024.
	 */
	private static boolean canMoveTo(Body ball)
	{
		ball.probe.traceFlag = 1;
		int a1;
		// Long vertical moves are traced in two halves from the midpoint, then the probe's
		// position and full velocity are restored.
		if (FixedMath.abs(ball.probe.velocity[1]) > 1769472) {
			FixedMath.set(ball.probe.velocity, ball.probe.velocity[0] >> 1, ball.probe.velocity[1] >> 1);
			if ((a1 = Body.trace(Body.traceBody, 1024, false, true, false)) >= 1016) {
				ball.probe.setPosition(ball.probe.x + ball.probe.velocity[0], ball.probe.y + ball.probe.velocity[1]);
				a1 = Body.trace(Body.traceBody, 1024, false, true, false);
				ball.probe.setPosition(ball.x, ball.y);
			}
			FixedMath.set(ball.probe.velocity, ball.probe.velocity[0] << 1, ball.probe.velocity[1] << 1);
		}
		else {
			a1 = Body.trace(Body.traceBody, 1024, false, true, false);
		}
		ball.probe.traceFlag = 0;
		if (a1 >= 1016) {
			return true;
		}
		return false;
	}

	// tries a bank shot off each of the four cushions
	private static void planPath(Body ball, Object[] entry)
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
			if (nodeCount >= 58) {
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
						FixedMath.set(ball.probe.velocity, 0, 0);
					}
					else {
						FixedMath.set(ball.probe.velocity, edge[0] - ball.probe.x, edge[1] - ball.probe.y);
						// Both legs must be clear: ball to bounce point, then bounce point to
						// target.
						if (edge[0] > 491520 && edge[0] < 4308992 && edge[1] > -8781824
								&& edge[1] < -1720320 && canMoveTo(ball)) {
							ball.probe.setPosition(edge[0], edge[1]);
							FixedMath.set(ball.probe.velocity, target[0] - edge[0], target[1] - edge[1]);
							if (canMoveTo(ball)) {
								ball.probe.setPosition(edge[0], edge[1]);
								FixedMath.set(ball.probe.velocity, target[0] - edge[0], target[1] - edge[1]);
								// Records a cushion node aimed at the target, then the ball's node
								// aimed at the cushion, as its child.
								int a1 = recordNode(Body.cushion, edge, ball.probe.velocity, null, entry);
								ball.probe.setPosition(ball.x, ball.y);
								FixedMath.set(ball.probe.velocity, edge[0] - ball.probe.x, edge[1] - ball.probe.y);
								int a2 = recordNode(ball, null, ball.probe.velocity, null, (Object[]) nodes[a1]);
								if (ball == cueBall3 && planTries < 8) {
									int i2;
									int i3;
									// A zero score frees the slot and drops both nodes again.
									if ((i3 = scoreShot(i2 = reserveFlagSlot(a2))) == 0) {
										planTries--;
										nodeCount -= 2;
									}
									else if (bestScore3 < i3) {
										bestScore3 = i3;
										bestShotIndex = i2;
									}
								}
								else {
									// For an object ball, the node position becomes the point
									// 180224 behind the ball, against its direction of travel.
									// Later cue-ball passes aim at that point, and if it lies off
									// the table both nodes are dropped.
									int[] back = (int[]) nodes[a2][1];
									FixedMath.set(ball.probe.velocity, edge[0] - ball.probe.x, edge[1] - ball.probe.y);
									ball.probe.x = ball.x;
									ball.probe.y = ball.y;
									FixedMath.setFrom(back, ball.probe.velocity);
									FixedMath.normalize(back);
									FixedMath.scale(back, -180224);
									FixedMath.set(back, ball.probe.x + back[0], ball.probe.y + back[1]);
									if (back[0] < 581632 || back[0] > 4218880 || back[1] < -8691712
											|| back[1] > -1810432) {
										nodeCount -= 2;
									}
								}
							}
						}
					}
				}
				else {
					FixedMath.set(ball.probe.velocity, 0, 0);
				}
			}
			else {
				FixedMath.set(ball.probe.velocity, 0, 0);
			}
		}
		ball.probe.x = ball.x;
		ball.probe.y = ball.y;
		FixedMath.set(ball.probe.velocity, 0, 0);
	}

	/**
	 * Same as planPath but along a straight line from the ball to entry[1]: the cue ball's path is
	 * scored, and an object ball's node gets the point behind it that the cue ball must reach.
	 */
	private static void tryMove(Body ball, Object[] entry)
	{
		ball.probe.x = ball.x;
		ball.probe.y = ball.y;
		ball.probe.velocity[0] = 0;
		ball.probe.velocity[1] = 0;
		int[] target = (int[]) entry[1];
		FixedMath.set(ball.probe.velocity, target[0] - ball.probe.x, target[1] - ball.probe.y);
		if (canMoveTo(ball)) {
			int a1 = recordNode(ball, null, ball.probe.velocity, null, entry);
			if (ball == cueBall3) {
				int i1;
				int i2;
				if ((i2 = scoreShot(i1 = reserveFlagSlot(a1))) == 0) {
					planTries--;
					nodeCount--;
				}
				else if (bestScore3 < i2) {
					bestScore3 = i2;
					bestShotIndex = i1;
				}
			}
			else {
				int[] back;
				(back = (int[]) nodes[a1][1])[0] = ball.probe.velocity[0];
				back[1] = ball.probe.velocity[1];
				FixedMath.normalize(back);
				FixedMath.scale(back, -180224);
				back[0] = ball.probe.x + back[0];
				back[1] = ball.probe.y + back[1];
				if (back[0] < 581632 || back[0] > 4218880 || back[1] < -8691712 || back[1] > -1810432) {
					nodeCount--;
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
		if ((i2 = (int) ((long) i1 * ballStartPositions[dialogValues[currentPlayer2] * 14 + 2] >> 14)
				+ (int) ((long) ballStartPositions[dialogValues[currentPlayer2] * 14 + 5]
				* ((FixedMath.random() & 0x3ff) << 14 >> 10) >> 14)) < 0) {
			i2 = 819;
		}
		else if (i2 > 16384) {
			i2 = 16384;
		}
		return i2;
	}

	/**
	 * Makes one root per ball in the Body.firstBall chain. All roots share the score array {16384,
	 * 0, 1638, 16384}, so computeScore sees them at 1.0. Pass 0 then covers nodes 0 to the last
	 * root.
	 */
	private static void buildInitialNodes()
	{
		int i1 = 0;
		int[] dir = {16384, 0, 1638, 16384};
		nodeCount = 0;
		for (Body ball = Body.firstBall; ball != null; ball = ball.next) {
			i1 = recordNode(ball, ball.position, null, dir, null);
		}
		highScores2[0][0] = 0;
		highScores2[0][1] = i1;
	}

	/**
	 * Makes five roots for the first piece with id i1: its centre and 90112 either way in x and in
	 * y. candidateBall is left on that piece, or null if none has the id.
	 */
	private static void buildNodesAround(int i1)
	{
		int i2 = 0;
		int[] dir = {16384, 0, 1638, 16384};
		nodeCount = 0;
		for (candidateBall = Body.firstPiece; candidateBall != null;) {
			if (candidateBall.id != i1) {
				candidateBall = candidateBall.next;
				continue;
			}

			int[] pos = FixedMath.vector(candidateBall.x, candidateBall.y);
			recordNode(candidateBall, pos, null, dir, null);
			pos[0] = candidateBall.x + 90112;
			pos[1] = candidateBall.y;
			recordNode(candidateBall, pos, null, dir, null);
			pos[0] = candidateBall.x - 90112;
			pos[1] = candidateBall.y;
			recordNode(candidateBall, pos, null, dir, null);
			pos[0] = candidateBall.x;
			pos[1] = candidateBall.y + 90112;
			recordNode(candidateBall, pos, null, dir, null);
			pos[0] = candidateBall.x;
			pos[1] = candidateBall.y - 90112;
			i2 = recordNode(candidateBall, pos, null, dir, null);
			break;
		}
		highScores2[0][0] = 0;
		highScores2[0][1] = i2;
	}

	private static void processNodes(int i1, boolean z)
	{
		// A pass whose first index is 0 is not expanded. New nodes go past the current range, and
		// the loop stops at 60 nodes or 8 planned shots.
		if (highScores2[i1][0] != 0) {
			for (int i2 = highScores2[i1][0]; i2 <= highScores2[i1][1] && nodeCount < 60
					&& planTries < 8; i2++) {
				Object[] entry;
				Body ball;
				// Type-1 balls count only when their id bit is set in the current player's mask,
				// ballMasks[currentPlayer2 * 4 + 1].
				if ((ball = (Body) (entry = nodes[i2])[0]).type == 1
						&& (ballMasks[(currentPlayer2 << 2) + 1] & 1 << ball.id) == 0) {
					continue;
				}
				if ((Body) entry[0] == Body.cushion) {
					continue;
				}
				if (z) {
					planPath(cueBall3, entry);
				}
				else {
					tryMove(cueBall3, entry);
				}
			}
		}
		// Advances to the next pass whether or not anything was expanded.
		frameIndex++;
		nodeIndex = 0;
	}
}
