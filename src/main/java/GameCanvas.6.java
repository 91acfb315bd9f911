/*
 * Runs the game's front-end menu screens as static update and draw routines that share state
 * through static fields. Each update method first runs a setup branch while subState is 0: it
 * picks a frame set, fills currentFrames, draws everything and moves subState to 10, 20 or 30. On
 * later ticks it reads the key bits in keyState2 and either edits currentFrames or calls
 * setGameState or enterState with a numbered state. The matching draw methods repaint the
 * background, frames and text. Values written by one screen are read by the next: the character
 * cursors, the question parameters and the option flags.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, GameListener {
	private static void updateTitleMenu2() {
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
		setItemFrames(11, 12, 1);
		// Key masks are tested in order (0x14020, then 0x8000, then 0x2040 and 0x1010), and only
		// the first match acts.
		if ((keyState2 & 0x14020) != 0) {
			setGameState(210);
		} else if ((keyState2 & 0x8000) != 0) {
			// Keys in 0x8000 leave this screen only in modes 1 and 3. In any other gameMode2 they
			// are ignored and the method returns.
			if (gameMode2 == 1) {
				setGameState(90);
				return;
			} else if (gameMode2 == 3) {
				setGameState(230);
				return;
			} else {
				return;
			}
		} else {
			// The cycling keys change the character only when gameMode2 is 1, but in every mode
			// they still fall through to initState(5).
			if ((keyState2 & 0x2040) != 0) {
				if (gameMode2 == 1) {
					setCharacterIndex(prevCharacter);
					updateCharacterIcons();
				}
			} else if ((keyState2 & 0x1010) != 0) {
				if (gameMode2 == 1) {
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
		if (gameMode2 == 1) {
			currentFrames[11][6] = 1;
			currentFrames[12][6] = 1;
			return;
		}
		currentFrames[11][6] = 0;
		currentFrames[12][6] = 0;
	}

	private static void drawQuestionScreen() {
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
			// depending on the setting. The shift binds before the OR, so demoFlag true gives 2 |
			// 3276800 = 3276802.
			setOptionFlag(10, 2 | (demoFlag ? 50 : 51) << 16);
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
		if ((selection = handleMenuInput2()) == 10) {
			demoFlag = !demoFlag;
			setOptionFlag(10, 2 | (demoFlag ? 50 : 51) << 16);
			// Turning demoFlag on plays sound 0 and returns early. Turning it off stops all sound.
			if (demoFlag) {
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
			saveGeneralData();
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
		// A loadingFlag of 1 uses enterState; any other value uses setGameState.
		if (loadingFlag == 1) {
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
		if ((selection = handleMenuInput2()) == 23) {
			// Action 0 saves first in mode 5, then sets state -1 and ends the application through
			// destroyApp.
			if (questionAction == 0) {
				if (gameMode2 == 5) {
					autoSave = true;
					saveGeneralData();
				}
				setGameState(-1);
				GloftMPL2.instance.destroyApp(true);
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
				if (gameMode2 == 5) {
					autoSave = true;
					saveGeneralData();
				}
				gridActive = false;
				resumeSound();
				needsRedraw = true;
				setGameState(20);
			} else if (questionAction == 3) {
				clearAchievementTimers();
				flagIv = false;
				gridActive = false;
				resumeSound();
				// Because resumeSound is followed by stopAllSound when demoFlag is set, sound
				// stays stopped in that case.
				if (demoFlag) {
					stopAllSound();
				}
				enterState(500);
				gridActive = false;
			} else if (questionAction == 5) {
				purchaseShopItem();
				setGameState(330);
			} else if (questionAction == 7) {
				recordSelectedItems();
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
				saveGeneralData();
				enterState(560);
			} else if (questionAction == 14) {
				setGameState(140);
			}
		} else if (selection == 24) {
			System.out.println(new StringBuffer().append("selection == STR_NO s_questionAction:").append(questionAction)
					.append(" (s_questionAction == k_actionInitChallengeDemo):").append(questionAction == 8).toString());
			// The checks run in this order, so loadingFlag 1 wins over action 14 and the fallback,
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
			} else if (loadingFlag == 1) {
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
			// Runs after the state change for every declined action. Action 6 without cueInHand
			// sets hasPendingDialog and clears shownTipFlags.
			if (questionAction == 6 && !cueInHand) {
				hasPendingDialog = true;
				shownTipFlags = 0;
			}
		}
	}

	private static void drawMenuScreen() {
		drawBackground();
		resetFrames();
		drawMenuItem(17, questionX);
		// Action 5 replaces the questionY body with text built from token 447. It takes an
		// argument from ballYTable[cellCount] and an earlier token 112 + cueBallReset.
		if (questionAction == 5) {
			drawMessage(119);
			replaceToken(112 + cueBallReset);
			byte[] text = replaceToken(447);
			setArgCount(0, ballYTable[cellCount]);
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
		// Item 705 is also drawn for actions 0 and 2 when gameMode2 is 2.
		if ((questionAction == 0 || questionAction == 2) && gameMode2 == 2) {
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
		if ((selection = handleMenuInput2()) < 0) {
			if (bracketInitialized) {
				setGameState(120);
				return;
			} else if (gameMode2 != 3 && gameMode2 != 2) {
				setGameState(50);
				return;
			} else {
				setGameState(110);
				return;
			}
		} else if (selection > 0) {
			if (!bracketInitialized) {
				// Items 47 to 49 map to gameMode 0 to 2. Any other positive item leaves gameMode
				// unchanged but still continues below.
				switch (selection) {
				case 47:
					gameMode = 0;
					break;
				case 48:
					gameMode = 1;
					break;
				case 49:
					gameMode = 2;
					break;
				default:
					break;
				}
				if (gameMode2 == 0) {
					// On the first run mapCursorX is fixed at 9, and firstRun2 is cleared and
					// saved at once. Later runs pick at random. mapCursorY is then picked
					// excluding mapCursorX.
					if (firstRun2) {
						mapCursorX = 9;
						firstRun2 = false;
						saveGeneralData();
					} else {
						mapCursorX = pickRandomCharacter(-1);
					}
					mapCursorY = pickRandomCharacter(mapCursorX);
					characterIndex = getCharacterAt(mapCursorY);
					setGameState(210);
					return;
				} else if (gameMode2 == 3) {
					// When isTablePlacing is set, achievementCount becomes 10 and drawHelpScreen2
					// is called instead of changing state.
					if (isTablePlacing) {
						achievementCount = 10;
						drawHelpScreen2();
						return;
					} else {
						setGameState(230);
						return;
					}
				} else if (gameMode2 == 2) {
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
		// goes straight to 20. bonusFlag2 decides whether the first cursor starts at 0 or at
		// activeCharacter.
		if (subState == 0) {
			setCurrentFrameSet(16);
			subState = 20;
			setCharacterGroupState(true, true);
			setCharacterGroupState(false, false);
			if (!bonusFlag2) {
				mapCursorX = 0;
			} else {
				mapCursorX = activeCharacter;
			}
			updateCharacterIconsA();
			drawAll(true);
			return;
		}
		if (subState == 20) {
			setItemFrames(7, 8, 1);
			updateCharacterSelect();
		}
		// subState is read again after updateCharacterSelect, so a move from 20 to 30 also runs
		// updateChallengeSelect within the same call.
		if (subState == 30) {
			setItemFrames(11, 12, 1);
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
			updateChallengeIcons();
			setCharacterGroupState(true, false);
			setCharacterGroupState(false, true);
			initState(5);
		} else if ((keyState2 & 0x2040) != 0) {
			mapCursorX = prevUnlockedCharacter(mapCursorX);
			updateCharacterIconsA();
			initState(5);
		} else if ((keyState2 & 0x1010) != 0) {
			mapCursorX = nextUnlockedCharacter(mapCursorX);
			updateCharacterIconsA();
			initState(5);
		} else if ((keyState2 & 0x8000) != 0) {
			setGameState(80);
		}
	}

	/**
	 * With bonusFlag2 and an unlocked count other than 1, this scans upward from current, wrapping
	 * at 10, for another unlocked slot. If the scan reaches activeCharacter first, it returns that
	 * value unchecked. Otherwise it cycles the fixed set 0 to 5 to 9 to 0, and any other value
	 * gives 0. For example, current 2, activeCharacter 0 and unlocked {0, 4} give 4.
	 */
	private static int prevUnlockedCharacter(int current) {
		int result;
		if (bonusFlag2 && countUnlocked() != 1) {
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
		if (bonusFlag2 && countUnlocked() != 1) {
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
		int random = FixedMath.randomInt(0, 10);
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
			updateCharacterIconsA();
			initState(5);
		} else if ((keyState2 & 0x2040) != 0) {
			// Keeps stepping until mapCursorY differs from mapCursorX, so the two picks differ
			// after each move.
			do {
				mapCursorY = prevUnlockedCharacter(mapCursorY);
			} while (mapCursorY == mapCursorX);
			updateChallengeIcons();
			initState(5);
		} else if ((keyState2 & 0x1010) != 0) {
			do {
				mapCursorY = nextUnlockedCharacter(mapCursorY);
			} while (mapCursorY == mapCursorX);
			updateChallengeIcons();
			initState(5);
		}
	}

	private static void updateCharacterIconsA() {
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

	private static void updateChallengeIcons() {
		// Same layout as updateCharacterIconsA, for mapCursorY in rows 3 and 20, and makes the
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
		drawMenuItem(21, gameMode2 == 0 ? 9 : (subState == 20 ? 7 : 8));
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
		setItemFrames(15, 16, 1);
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
			cursorX = 0;
			activeCharacter = characterOrder[cursorX];
			prizeScreenDone = false;
			updateOrderIcon();
			drawAll(true);
			subState = 10;
		}
		// Accepted only while cursorX is 0 to 2. activeCharacter 9 sets unlockedFlags[0]; 0, or a
		// character whose genderTable entry is false, sets unlockedFlags[9]; any other sets [0].
		// The choice is then saved.
		if ((keyState2 & 0x14020) != 0 && cursorX <= 2) {
			if (activeCharacter == 9) {
				unlockedFlags[0] = true;
			} else if (activeCharacter == 0 || !genderTable[activeCharacter]) {
				unlockedFlags[9] = true;
			} else {
				unlockedFlags[0] = true;
			}
			saveProfile();
			initState(5);
			setGameState(160);
		} else if ((keyState2 & 0x2040) != 0 && (isPaused && !isAiming || isDemo)) {
			cursorX++;
			if (cursorX >= characterOrder.length) {
				cursorX = 0;
			}
			activeCharacter = characterOrder[cursorX];
			updateOrderIcon();
		} else if ((keyState2 & 0x1010) != 0 && (isPaused && !isAiming || isDemo)) {
			cursorX--;
			if (cursorX < 0) {
				cursorX = characterOrder.length - 1;
			}
			activeCharacter = characterOrder[cursorX];
			updateOrderIcon();
		} else if ((keyState2 & 0x8000) != 0) {
			setGameState(50);
		}
		// Positions beyond 2 show frame 1, indexed by activeCharacter, in place of frame 2.
		boolean extraPage = cursorX > 2;
		setFrameVisible(2, !extraPage);
		setFrameVisible(1, extraPage);
		if (extraPage) {
			setFrameIndex(1, activeCharacter);
		}
		setItemFrames(13, 14, 1);
		isPaused = false;
		isDemo = false;
	}

	private static void updateOrderIcon() {
		currentFrames[2][3] = (short) (13 + activeCharacter);
		currentFrames[15][4] = (short) activeCharacter;
	}

	private static void drawOrderScreen() {
		// Sets frame 2's visibility before drawing, using the same cursorX rule as
		// updateCharacterOrder.
		if (cursorX > 2) {
			setFrameVisible(2, false);
		} else {
			setFrameVisible(2, true);
		}
		drawBackground();
		resetFrames();
		if (cursorX > 2) {
			drawItemGroup(23);
			drawItemGroup(24);
			drawMenuItem(25, 501);
		}
		drawMenuItem(20, 9);
		if (prizeScreenDone) {
			drawMenuItem(22, 712);
		} else {
			// Text ids add the getCharacterAt value to the same bases 102, 83 and 92 that
			// drawQuestionScreen adds to characterIndex.
			int textIndex = getCharacterAt(activeCharacter);
			drawMenuItem(10, 102 + textIndex);
			drawMenuItem(8, 83 + textIndex);
			drawMenuItem(9, 92 + textIndex);
		}
		drawMenuFrame(19, -1);
	}

	private static void updatePublisherScreen() {
		setCurrentFrameSet(20);
		if (subState == 0) {
			pixelPhase = 0;
			// The scroll target comes from column 1 of row 37 + charIndex and is kept in 8-bit
			// fixed point. A target of 100 is stored as 25600, and drawing starts at 100.
			hudTimer = currentFrames[37 + charIndex][1];
			publisherClip = hudTimer << 8;
			cursorY2 = 0;
			drawAll(true);
			setCurrentFrameSet(20);
			frontGraphics.setClip(0, 0, screenWidth, 480);
			drawLayer(publisherClip >> 8, publisherClip >> 8, (publisherClip >> 8) + screenWidth, true);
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
			// For each set unlockedFlags slot, takes the next getShopValue entry. Value 6 always
			// goes to paletteOrder[9] and element 9. Other values take paletteOrder entries in
			// turn, with width 13 plus the value. actionTimes lists the positions used,
			// actionValues holds each value at its position, and the loop stops after nine.
			while (visitCount < countUnlocked()) {
				if (unlockedFlags[charSlot]) {
					if (visitCount == 9) {
						break;
					}
					if (getShopValue(visitCount) == 6) {
						System.out.println(
								new StringBuffer().append("Pub VISITING DAVID TRUE count:").append(visitCount).toString());
						setElementVisible(23, 9, true);
						actionTimes[listIndex] = paletteOrder[9];
						actionValues[paletteOrder[9]] = getShopValue(visitCount);
						visitCount++;
						listIndex++;
					} else {
						setElementVisible(23, paletteOrder[orderIndex], true);
						setElementWidth(23, paletteOrder[orderIndex], (short) (13 + getShopValue(visitCount)));
						actionTimes[listIndex] = paletteOrder[orderIndex];
						actionValues[paletteOrder[orderIndex]] = getShopValue(visitCount);
						System.out.println(new StringBuffer().append("Pub VISITING count:").append(visitCount).append(" char:")
								.append(getShopValue(visitCount)).append(" at s_Pub_CharactersOrder[").append(orderIndex)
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
			setItemFrames(8, 9, 1);
			setCurrentFrameSet(20);
		}
		// Keys in 0x14020 act only once pixelPhase is above 0. Moving the cursor resets pixelPhase
		// to 0.
		if ((keyState2 & 0x14020) != 0 && pixelPhase > 0) {
			playSoundAsync(0, 1, 100, 100);
			// The colorTableB entry at charIndex picks the destination. Entries 67 to 69 also set
			// gameMode2 to 2, 3 or 4 first.
			switch (colorTableB[charIndex]) {
			case 44:
				setGameState(250);
				return;
			case 67:
				gameMode2 = 2;
				choiceIndex = 0;
				setGameState(80);
				return;
			case 68:
				gameMode2 = 3;
				isTablePlacing = false;
				setGameState(80);
				return;
			case 69:
				gameMode2 = 4;
				setGameState(170);
				return;
			case 70:
				if (bonusUnlocked) {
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

	public static int keyState;

	public static int keyState2;

	static long[] ballBits;

	static long[] keyReleaseTimes;

	static int tickCounter;

	static int frameCounter2;

	static int frameTicks;

	static boolean isPaused;

	public static boolean paused;

	static {
		ballBits = new long[21];
		keyReleaseTimes = new long[21];
		isPaused = false;
		paused = false;
	}

	public static int clipColor;

	public static int menuIndex;

	public static int animTick;

	public static int categoryIndex;

	public static int animPhase;

	public static int dragOffsetY;

	public static int aimAngle;

	public static long startTime;

	public static int gameState;

	public static boolean isLoading;

	public static boolean isGameOver;

	public static boolean isAiming;

	public static boolean isDemo;

	public static boolean challengeMode;

	public static int activeBallIndex;

	public static int focusIndexQ;

	public static int focusIndexR;

	public static int focusIndexS;

	public static int bestScoreIndex;

	public static int focusIndexU;

	public static int focusIndexV;

	public static int focusIndexW;

	public static boolean isLoadingScreen;

	public static int menuSelection;

	public static int frameDelay;

	static {
		clipColor = -256;
		menuIndex = 0;
		animTick = 0;
		categoryIndex = 0;
		animPhase = 0;
		dragOffsetY = 0;
		aimAngle = 0;
		startTime = 0L;
		isLoading = false;
		isGameOver = false;
		isAiming = false;
		isDemo = false;
		challengeMode = false;
		activeBallIndex = -1;
		focusIndexQ = -1;
		focusIndexR = -1;
		focusIndexS = -1;
		bestScoreIndex = -1;
		focusIndexU = -1;
		focusIndexV = -1;
		focusIndexW = -1;
		isLoadingScreen = false;
		menuSelection = 0;
		frameDelay = 30;
	}

	static boolean cursorVisible;

	static long lastFrameTime;

	static int frameCount;

	static boolean hasPendingDialog;

	static int activeSpriteId;

	static int dialogOkId;

	static int dialogCancelId;

	static int shownTipFlags;

	static {
		cursorVisible = false;
		lastFrameTime = -1L;
		frameCount = 0;
		hasPendingDialog = false;
		activeSpriteId = -1;
		dialogOkId = -1;
		dialogCancelId = -1;
		// Starts at 21 and is cleared when a declined action 6 arms hasPendingDialog.
		shownTipFlags = 21;
	}

	static boolean menuFlag;

	public static Sprite[] sprites;

	public static short[][] currentFrames;

	static short[][][] tileLayers;

	static int menuCursor;

	static AchievementData currentFont;

	static boolean needsRedraw;

	static final int[] bracketColumnIndex;

	static int prevCharacter;

	static int nextCharacter;

	static final int[] rewardIds;

	static final int[] hintIds;

	/**
	 * questionX through bracketRound hold the showQuestion arguments in order: title, text, return
	 * state, action and animation.
	 */
	static int questionX;

	static int questionY;

	static int characterMenuItem;

	static int questionAction;

	static int bracketRound;

	static final int[] bonusIds;

	static boolean bracketInitialized;

	static boolean prizeScreenDone;

	static final int[] characterOrder;

	static int cursorX;

	static int cursorY2;

	static final int[] colorTableB;

	static int[] paletteOrder;

	static int charIndex;

	static int pixelPhase;

	static int hudTimer;

	static int publisherClip;

	static boolean bonusFlagA;

	static boolean bonusFlagB;

	static boolean isTablePlacing;

	static int choiceIndex;

	static boolean bracketFinishedFlag;

	static boolean gridActive;

	static int cueStrength;

	static final int[] ballYTable;

	static int cellCount;

	static int cueBallReset;

	static int cueIdleFrames;

	static final int[] buttonLayoutB;

	static Sprite currentMenu;

	static boolean cueInHand;

	static long aimWindowEnd;

	static int cursorY3;

	static int bestScore2;

	static int currentPlayer;

	static int cueSpeed;

	static int cueForce;

	static int currentPlayer2;

	static int frameDelay2;

	static boolean dirtyFlag2;

	static boolean isBreakFoul;

	static boolean hintsEnabled;

	static boolean isCueBallRespawn;

	static int gameState2;

	/**
	 * 0 means the current screen still has to run its setup; screens then set 10, 20 or 30.
	 */
	static int subState;

	static int gameLevel;

	static int loadingFlag;

	static boolean autoSave;

	static boolean flagIs;

	static boolean flagIv;

	static int idleCounter;

	static int screenWidth;

	static int screenHeight;

	static Graphics frontGraphics;

	static Graphics backGraphics;

	static Sprite[] fontArray;

	static boolean demoFlag;

	static boolean hardFlag;

	static boolean easyFlag;

	static boolean isAlwaysSkip;

	static int gameMode;

	static int gameMode2;

	static final boolean[] genderTable;

	/**
	 * mapCursorX and mapCursorY are the first and second picks of the two-phase picker, kept apart
	 * by updateChallengeSelect.
	 */
	static int mapCursorX;

	static int mapCursorY;

	static boolean bonusFlag2;

	/**
	 * Also marks where the unlocked-character scans stop, and holds the 0-or-9 choice on the slot
	 * screen.
	 */
	static int activeCharacter;

	static int achievementCount;

	/**
	 * Indexed 0 to 9 by the character routines.
	 */
	static boolean[] unlockedFlags;

	static int[] actionTimes;

	static int[] actionValues;

	static boolean[] actionDone;

	static int characterIndex;

	static int lastSelection;

	static boolean bonusUnlocked;

	static int lastMenuKey;

	/**
	 * Set until the first mode-0 game, which then uses the fixed first pick 9.
	 */
	static boolean firstRun2;
}
