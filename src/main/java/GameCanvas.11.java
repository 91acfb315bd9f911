/*
 * Drives a game canvas through a staged resource loader, a matching resource release, and a state
 * machine with a bounded history stack. updateScene does the work of at most one numbered step per
 * call and opens a confirm dialog once enough steps have passed. Loaded sprites are kept in static
 * fields and in sprites slots 100 to 111, and releaseSprites frees them again. changeState records
 * the previous state in gameLevel and stamps stateStartTime, while pushGameState and popGameState
 * save and restore states through historyBuffer, with historyCount as the depth.
 */
import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable, CommonConstants {
	static long[] ballBits = new long[21];
	public static long startTime = 0L;
	public static long deadlineTime = -1L;
	static long lastFrameTime = -1L;
	static int activeSpriteId = -1;
	public static Sprite[] sprites;
	static int menuCursor;
	static int focusIndex;
	static Sprite background;
	static int rowHeight;
	static int pendingIndex;
	static int crossfadeStep;
	static int cueStrength;
	static int dialogTimer;
	static String appTitle;
	static int[] currentColors;
	static int cellCount;
	static int ballsInMotion;
	static final int[] dirIds;
	static final int[] buttonLayoutA;
	static final int[] buttonLayoutB;
	static Sprite backgroundSprite;
	static Sprite ballSpriteCue;
	static Sprite ballSpriteNumbers;
	static Sprite ballSpriteSpecial;
	static Sprite currentMenu;
	static Sprite imageHud;
	static Sprite footerSprite;
	static Sprite imageSprites;
	static AchievementData ballQueue;
	static Sprite imageEffects;
	static AchievementData achievements;
	static boolean isAimWindow;
	static int animFrame2;
	static int cueSpeed;
	static int animStep;
	static int fadeTarget;
	static int currentPlayer2;
	static boolean followCue;
	static boolean choiceFlag;
	static boolean adsShown;
	static int[] dialogArgs;
	/**
	 * pushGameState stops adding once historyCount reaches 49, so this buffer holds at most 49
	 * saved states.
	 */
	static int[] historyBuffer;
	/**
	 * Used both as the stack depth and as the index of the next free historyBuffer slot.
	 */
	static int historyCount;
	static Sprite statusSprite;
	static int gameState2;
	static int subState;
	static int gameLevel;
	static int loadingFlag;
	static long stateStartTime;
	static long currentTime;
	static byte[] spriteData;
	static int currentSoundSlot;
	static AchievementData cursor;
	static int loadStep;
	static int loadStepLimit;
	static int breakPhase;
	static int screenWidth;
	static int gameMode2;
	static int mapCursorX;
	static int mapCursorY;
	static int activeCharacter;
	static int achievementCount;
	static int characterIndex;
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
			cursor.b();
			cursor.b(0);
			advanceAnimFrame();
			clearAchievementTimers();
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
				openLib("/ig");
				Sprite icon = new Sprite();
				icon.a(spriteData, getLibOffset(1));
				icon.a(0, 0, -1, -1);
				icon.b();
				sprites[111] = icon;
				icon = new Sprite();
				icon.a(spriteData, getLibOffset(0));
				icon.a(0, 0, -1, -1);
				icon.b();
				sprites[100] = icon;
				icon = new Sprite();
				icon.a(spriteData, getLibOffset(2));
				sprites[101] = icon;
				icon = new Sprite();
				icon.a(spriteData, getLibOffset(5));
				// Entries chosen with characterIndex depend on the selected character. For
				// example, characterIndex 2 makes steps 12 and 14 read entries 17 and 8.
				icon.f(characterIndex);
				icon.a(characterIndex, 0, -1, -1);
				sprites[102] = icon;
				break;
			case 12: // '\f'
				sprites[104] = sprites[8];
				sprites[105] = sprites[9];
				icon = new Sprite();
				icon.a(spriteData, getLibOffset(15 + characterIndex));
				icon.a(0, 0, -1, -1);
				icon.b();
				sprites[106] = icon;
				icon = new Sprite();
				icon.a(spriteData, getLibOffset(24));
				icon.a(0, 0, -1, -1);
				icon.b();
				sprites[107] = icon;
				break;
			case 14: // '\016'
				icon = new Sprite();
				icon.a(spriteData, getLibOffset(25));
				icon.a(0, 0, -1, -1);
				icon.b();
				sprites[108] = icon;
				icon = new Sprite();
				icon.a(spriteData, getLibOffset(26));
				icon.a(0, 0, -1, -1);
				icon.b();
				sprites[109] = icon;
				icon = new Sprite();
				icon.a(spriteData, getLibOffset(6 + characterIndex));
				icon.a(0, 0, -1, -1);
				sprites[110] = icon;
				break;
			case 16: // '\020'
				new Sprite();
				icon = null;
				backgroundSprite = new Sprite();
				backgroundSprite.a(spriteData, getLibOffset(30));
				// Every index below C gets the a(i, 0, -1, -1) call here, while the single-entry
				// loads make that call only for index 0.
				for (int i = 0; i < backgroundSprite.C; i++) {
					backgroundSprite.a(i, 0, -1, -1);
				}
				backgroundSprite.b();
				break;
			case 17: // '\021'
				ballSpriteCue = new Sprite();
				ballSpriteCue.a(spriteData, getLibOffset(28));
				for (int i = 0; i < ballSpriteCue.C; i++) {
					ballSpriteCue.a(i, 0, -1, -1);
				}
				ballSpriteCue.b();
				break;
			case 18: // '\022'
				ballSpriteSpecial = new Sprite();
				ballSpriteSpecial.a(spriteData, getLibOffset(33));
				ballSpriteSpecial.a(0, 0, -1, -1);
				ballSpriteSpecial.b();
				break;
			case 19: // '\023'
				ballSpriteNumbers = new Sprite();
				ballSpriteNumbers.a(spriteData, getLibOffset(29));
				for (int i = 0; i < ballSpriteNumbers.C; i++) {
					ballSpriteNumbers.a(i, 0, -1, -1);
				}
				ballSpriteNumbers.b();
				break;
			case 20: // '\024'
				currentMenu = new Sprite();
				currentMenu.F = 6;
				// The entry comes from bonusMisses, so bonusMisses 3 reads entry 38.
				currentMenu.a(spriteData, getLibOffset(35 + bonusMisses));
				currentMenu.a(0, 0, -1, -1);
				currentMenu.b();
				statusSprite = new Sprite();
				statusSprite.a(spriteData, getLibOffset(41));
				statusSprite.a(0, 0, -1, -1);
				statusSprite.b();
				break;
			case 22: // '\026'
				imageSprites = new Sprite();
				imageSprites.a(spriteData, getLibOffset(42));
				imageSprites.a(0, 0, -1, -1);
				imageSprites.b();
				// ballQueue wraps imageSprites, so imageSprites must be built first. Its x is half
				// the screen width, so a width of 240 gives 120.
				ballQueue = new AchievementData(imageSprites, screenWidth >> 1, 0);
				imageEffects = new Sprite();
				imageEffects.a(spriteData, getLibOffset(43));
				imageEffects.a(0, 0, -1, -1);
				imageEffects.b();
				achievements = new AchievementData(imageEffects, 0, 0);
				achievements.q = 0;
				Sprite img = new Sprite();
				img.a(spriteData, getLibOffset(46));
				imageHud = new Sprite();
				imageHud.F = 6;
				imageHud.a(spriteData, getLibOffset(45));
				// img is passed into imageHud's setup call before img.a() runs on it.
				imageHud.a(0, 0, -1, -1, img);
				imageHud.b();
				img.a();
				footerSprite = new Sprite();
				footerSprite.F = 6;
				footerSprite.a(spriteData, getLibOffset(47));
				footerSprite.a(0, 0, -1, -1);
				footerSprite.b();
				closeLib();
				break;
			case 24: // '\030'
				initTables();
				break;
			case 26: // '\032'
				openLib("/misc");
				loadTable();
				closeLib();
				break;
			case 35: // '#'
				openLib("/s");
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
		// The counter advances after the switch, so each step runs at most once. If cursor.d() is
		// false at the limit, calls keep coming and loadStep keeps growing, but no case matches,
		// so nothing is loaded twice.
		loadStep++;
		if (loadStep >= loadStepLimit && cursor.d()) {
			// Modes 0 and 1 pass the map cursor position, and every other mode passes
			// activeCharacter and achievementCount.
			if (gameMode2 == 0 || gameMode2 == 1) {
				showConfirmDialog(gameMode2, mapCursorX, mapCursorY);
			} else {
				showConfirmDialog(gameMode2, activeCharacter, achievementCount);
			}
		}
	}

	private static void resetSession() {
		drawMenu();
	}

	private static void releaseSprites() {
		for (int i = 0; i < sprites.length; i++) {
			// i is never negative, so slots 0 to 12 are always kept, and only slots 13 and above
			// are freed and set to null.
			if (i < 0 || i >= 13) {
				if (sprites[i] != null) {
					sprites[i].a();
					sprites[i] = null;
				}
			}
		}
		if (backgroundSprite != null) {
			backgroundSprite.a();
			backgroundSprite = null;
		}
		if (ballSpriteCue != null) {
			ballSpriteCue.a();
			ballSpriteCue = null;
		}
		if (ballSpriteNumbers != null) {
			ballSpriteNumbers.a();
			ballSpriteNumbers = null;
		}
		if (ballSpriteSpecial != null) {
			ballSpriteSpecial.a();
			ballSpriteSpecial = null;
		}
		if (currentMenu != null) {
			currentMenu.a();
			currentMenu = null;
		}

		if (statusSprite != null) {
			statusSprite.a();
			statusSprite = null;
		}
		if (imageHud != null) {
			imageHud.a();
			imageHud = null;
		}
		if (footerSprite != null) {
			footerSprite.a();
			footerSprite = null;
		}
		if (imageSprites != null) {
			imageSprites.a();
			imageSprites = null;
		}
		// ballQueue and achievements are only dropped, and the sprites they wrap are freed in this
		// method.
		ballQueue = null;
		if (imageEffects != null) {
			imageEffects.a();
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
		loadingFlag = 1;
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
			initMenuScrolled(buttonLayoutB, 14, 3);
			menuCursor = focusIndex;
		} else if (historyBuffer[historyCount] == 710) {
			initMenuScrolled(buttonLayoutA, 3, 2);
			menuCursor = focusIndex;
		}
		// Popping runs the leaving frame but skips the subState 0 entering frame, the reverse of
		// pushGameState.
		changeState(historyBuffer[historyCount], false, true);
	}

	private static void chooseNextState() {
		// choiceFlag takes priority over everything else. Otherwise a dialogArgs entry of -1 for
		// currentPlayer2 picks 590 when adsShown or followCue is set, and 520 when neither is. Any
		// other value picks 600 or 610 in the same way.
		if (choiceFlag) {
			enterState(710);
		} else if (adsShown || followCue) {
			if (dialogArgs[currentPlayer2] == -1) {
				enterState(590);
			} else {
				enterState(600);
			}
		} else if (dialogArgs[currentPlayer2] == -1) {
			enterState(520);
		} else {
			enterState(610);
		}
	}

}
