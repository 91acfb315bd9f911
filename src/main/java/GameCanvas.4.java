/*
 * Keeps the canvas's drawing, menu and start-up state in static fields and draws layout elements,
 * each described by one row of currentFrames holding its size, sprite or font index, animation and
 * colour values, placed through getElementX and getElementY. The many small draw helpers are
 * overloads that fill in defaults and all end in drawSpriteInClipRect, which clips to the
 * element's box before handing off to drawPageSet or drawFormatted. The menu helpers share a
 * cursor (menuCursor), a scroll top (cursorPrevX), a visible row count (cursorY), a hidden-option
 * count (cursorPrevY) and one flag word per option in ballScores. Bit 1 hides an option, bit 2
 * appends the number in its upper 16 bits, and bit 4 draws a blended rectangle over it and blocks
 * selection. initGame must run before any drawing, because it loads the sprites into fontArray and
 * creates the back buffer and frontGraphics.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, GameListener {

	public static int keyState;
	public static int keyState2;
	static long[] timerStarts = new long[21];
	static long[] timerDurations = new long[21];
	static int frameCounter;
	static int tickCount;
	static int stateTimer;
	public static int pointerPressX = 0;
	public static int pointerPressY = 0;
	public static int pointerReleaseX = 0;
	public static int pointerReleaseY = 0;
	public static int pointerDragX = 0;
	public static int pointerDragY = 0;
	public static int cueAngleY = 0;
	public static int dragOffsetY = 0;
	public static int aimAngle = 0;
	public static int animFrame = 0;
	public static boolean paused = false;
	static boolean cursorVisible = false;
	static long lastTime = -1L;
	static boolean initialized = false;
	public static Sprite[] sprites;
	public static short[][] currentFrames;
	static short[][][] tileLayers;
	static int elementCount;
	static int[] characterNames;
	static int[] ballScores;
	static int ballCount;
	static int cursorY;
	static int cursorPrevX;
	static int cursorPrevY;
	static int menuCursor;
	static Sprite bgSprite;
	static AchievementData currentFont;
	static Sprite background;
	static boolean soundEnabled;
	static boolean dataLoaded;
	static int[] recordIds;
	static int recordCount;
	static int recordIndex;
	static int savedState;
	static GameSession session;
	static int gameState;
	static boolean isRunning;
	static byte[] spriteData;
	static int currentSoundSlot;
	static Sprite backgroundSprite2;
	static AchievementData cursor;
	static byte currentFontIndex;
	static byte[] fontData;
	static int fontLength;
	static String appVersion;
	static int languageIndex;
	static int deviceWidth;
	static int deviceHeight;
	static Image backBuffer;
	static Graphics frontGraphics;
	static Graphics backGraphics;
	static Sprite[] fontArray;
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
			Sprite.fillRect(value != 0 ? frontGraphics : backGraphics,
					getElementX(index) + offset, getElementY(index) + style, currentFrames[index][3], currentFrames[index][4],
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
		int dx = getElementX(index) + x + 0 + 200 - 120;
		int dy = getElementY(index) + y + 0;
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
			fontArray[frameIdx].setFrame(0);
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
			int px = getElementX(index) + x + 0;
			int py = getElementY(index) + y + 0;
			if (sprites[sprite] == null) {
				System.out.println("drawGraphItem WARNING: Sprite not initialized element:" + index + " sprite:" + sprite + " frame:" + frame + " anim:" + anim);
			}
			sprites[sprite].setFrame(palette);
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
					int count = sprites[sprite].frameCount(anim);
					if (frame < count - 1) {
						sprites[sprite].drawAnim(_g, anim, frame, px, py, 0);
						frame++;
						element[4] = (short) (frame % count);
					}
				} else if ((anim & 0x200) != 0) {
					anim &= ~0x200;
					// With a count of 4, the counter stops at 3 and frame 3 is drawn on every
					// later call.
					int count = sprites[sprite].frameCount(anim);
					sprites[sprite].drawAnim(_g, anim, frame, px, py, 0);
					if (frame < count - 1) {
						frame++;
						element[4] = (short) (frame % count);
					}
				} else {
					int count = sprites[sprite].frameCount(anim);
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
				sprites[sprite].drawFrame(_g, frame, px, py, 0);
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
			fontArray[index].setFrame(frame);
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
			fontArray[index].setFrame(frame);
		}
		currentFontIndex = (byte) index;
		return drawFormatted(backGraphics, fontArray, frame, null, data, 0, start, camX, camY, width, height, 
				clip, flags);
	}

	/**
	 * Sets entry 5 of two rows: in mode 0 they show 5 and 6 while the up and down masks used in
	 * handleMenuInput2 are held in keyState2, and 1 and 2 otherwise; in mode 1 the alternate masks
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
		drawMenuPanel(left, right, deviceHeight - fontArray[0].getHeight() - 1 + 2);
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
		int oldFrame = fontArray[0].currentFrame;
		boolean selected = isPointerInRect(deviceWidth - 45, deviceHeight - 45, 45, 45, false);
		boolean selectedOk = !selected && isPointerInRect(0, deviceHeight - 45, 45, 45, false);
		if (selected || selectedOk) {
			fontArray[0].setFrame(1);
		} else {
			fontArray[0].setFrame(0);
		}
		drawSoftkeys(leftText, rightText);
		fontArray[0].setFrame(oldFrame);
	}

	/**
	 * States 30 and 50 draw no bar at all. The texts are only checked for null here; the icon
	 * given for the right text is drawn at x 0 and the one for the left text at x 595, both at y
	 * 435, using frame 20 when the matching hit test passes and 19 otherwise.
	 */
	private static void drawSoftkeys(byte[] left, byte[] right) {
		if (gameState == 30 || gameState == 50) {
			return;
		}
		drawSoftkeyBar(backGraphics);
		boolean selected = animFrame > 0 && animFrame < 45 && (aimAngle > (deviceHeight - 45));
		if (right != null) {
			if (selected) {
				fontArray[0].setFrame(1);
				selected = true;
				// A hit on this key also clears dragOffsetY and cueAngleY.
				dragOffsetY = 0;
				cueAngleY = 0;
			} else {
				fontArray[0].setFrame(0);
			}
			if (gameState != 70 && gameState != 120 && gameState != 80 && gameState != 130 && gameState != 60
					&& gameState != 300 && gameState != 300) {
				if (selected) {
					sprites[3].drawFrame(backGraphics, 20, 0, 435, 0);
				} else {
					sprites[3].drawFrame(backGraphics, 19, 0, 435, 0);
				}
			}
		}
		selected = animFrame > 595 && (aimAngle > (deviceHeight - 45));
		if (left != null) {
			if (selected) {
				fontArray[0].setFrame(1);
				selected = true;
			} else {
				fontArray[0].setFrame(0);
			}
			if (gameState == 300) {
				return;
			}
			if (selected) {
				sprites[3].drawFrame(backGraphics, 20, 595, 435, 0);
			} else {
				sprites[3].drawFrame(backGraphics, 19, 595, 435, 0);
			}
		}
	}

	/**
	 * Clears the first 100 flag words, so ballScores must hold at least 100 entries and no menu
	 * may have more options than that. It also clears the hidden count.
	 */
	private static void resetOptionFlags() {
		cursorPrevY = 0;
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
		cursorPrevY = 0;
		for (int i = 0; i < arr.length; i++) {
			if ((ballScores[i] & 1) != 0) {
				cursorPrevY++;
			}
		}
	}

	private static int getMenuCursor() {
		return menuCursor;
	}

	private static int getMenuVisibleRows() {
		return cursorY;
	}

	private static int getMenuTopIndex() {
		return cursorPrevX;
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
		cursorPrevX = 0;
		ballCount = y1;
		cursorY = y2;
		if (reset) {
			resetOptionFlags();
		}
	}

	/**
	 * Returns the selected option's id, -1 on back, and 0 when no selection was made. A hidden or
	 * blocked option is never returned, and in state 260 selection never returns anything.
	 */
	private static int handleMenuInput2() {
		if ((keyState & 81952) != 0) {//select
			if ((ballScores[menuCursor] & 1) != 0 || (ballScores[menuCursor] & 4) != 0 || gameState == 260) 
			{
				if ((ballScores[menuCursor] & 4) != 0 && gameState != 260) {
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
		
			if (((keyState & 1028) != 0 && gameState != 710 && gameState != 60) || 
				((keyState & 4112) != 0 && (gameState == 710 || gameState == 60))) {//up
				
				menuCursor--;
				boolean done = false;
				while (!done) {
					done = true;
					if (menuCursor < 0) {
						// Without a d-pad in state 50, or on a touch screen when languageIndex is
						// not 4, moving up from the top wraps to the next-to-last option, so with
						// 5 options the cursor goes from 0 to 3.
						if ((!Device.hasDpad())
								&& menuCursor < 0
								&& gameState == 50) {
							menuCursor = characterNames.length - 1 - 1;
						} else if (Device.isTouchScreen()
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
			} else if (((keyState & 2304) != 0 && gameState != 710 && gameState != 60)
					|| ((keyState & 8256) != 0 && (gameState == 710 || gameState == 60))) {//down
				menuCursor++;
				boolean done = false;
				while (!done) {
					done = true;
					// Under the same device and state conditions, moving down wraps to 0 as soon
					// as the cursor reaches the last option, which keeps that option out of reach
					// of up and down.
					if (menuCursor >= characterNames.length
							|| (!Device.hasDpad())
									&& menuCursor >= characterNames.length - 1
									&& gameState == 50
							|| Device.isTouchScreen()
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
		if (menuCursor < cursorPrevX) {
			cursorPrevX = menuCursor;
		} else {
			while (cursorY > 0 && menuCursor >= cursorPrevX + cursorY + cursorPrevY) {
				cursorPrevX++;
			}
		}
	}

	/**
	 * Walks the options from the scroll top, skips hidden ones, and gives each visible option the
	 * next layout row starting at ballCount, stopping when the visible row limit is used up. Each
	 * option's text is rebuilt and then drawn from fontData.
	 */
	private static void drawMenuItems() {

		boolean origHidden = AchievementData.hidden;
		int limit = cursorY < 0 ? characterNames.length : cursorY;
		int slot = ballCount;


		for (int i = 0; i < characterNames.length - cursorPrevX;) {
			if (slot >= ballCount + limit) {
				break;
			} else {
				int idx2 = cursorPrevX + i;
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
						int posX = getElementX(slot) - 16 + 200;
						int posY = getElementY(slot) - 7 - 7;
						if (cursorVisible && gameState != 260) {
							AchievementData.hidden = false;
							currentFont.setPosition(posX, posY);
							if (currentFont.needsUpdate()) {
								currentFont.update();
							}
							currentFont.paint(backGraphics);
							currentFont.tick();
						}
						// The selected row is drawn with animation 2 except in state 260, where it
						// looks like every other row.
						if (gameState != 260) {
							drawSpriteDataPos(slot, fontData, fontLength, 2);
						} else {
							drawSpriteDataPos(slot, fontData, fontLength, 0);
						}
					} else {
						drawSpriteDataPos(slot, fontData, fontLength, 0);
					}
					if ((ballScores[idx2] & 4) != 0) {
						int ox = getElementX(slot);
						int oy = getElementY(slot);
						// A blocked option gets a 220 by 28 rectangle starting 4 pixels above the
						// row.
						Sprite.fillBlendRect(backGraphics, ox + 200, oy - 4, 220, 28, -1442840576, true);
					}
					i++;
					slot++;
				}
			}
		}

		AchievementData.hidden = origHidden;
	}

	/**
	 * Steps run in a fixed order: the shared pixel buffer is created, stored levels, general data
	 * and the profile are read, the language is settled and its texts are loaded, then the "/i"
	 * library is opened, the sprites are loaded from its entries, and the library is closed only
	 * after the last load.
	 */
	private static void initGame() {
		// The buffer holds 4096 * 3360 / 140 = 98304 ints.
		Sprite.buffer = new int[4096*3360/140];
		Sprite.initBuffer();
		FixedMath.init();
		loadRecordStoreLevels();
		loadGeneralData();
		loadProfile();
		System.out.println("//\ts_currentLanguage=" + languageIndex);
		langEntries = readRecord(6);
		System.out.println("m_LANG_entered:" + langEntries[0]);
		
		// 0 means no language has been chosen yet
		if (langEntries[0] == 0) {
			detectLanguage();
		} else {
			// The stored byte is one more than the language index, so a stored 1 selects language
			// 0.
			languageIndex = langEntries[0] - 1;
		}
		loadTexts(languageIndex);
		openLib("/i");
		bgSprite = new Sprite();
		bgSprite.load(spriteData, getLibOffset(1));
		background = new Sprite();
		background.load(spriteData, getLibOffset(0));
		background.setAnimation(0, 0, -1, -1);
		background.finish();
		Sprite.flags = getLibEntry(2);

		fontArray[1] = new Sprite();
		fontArray[1].load(spriteData, getLibOffset(4));
		for (int i = 0; i < fontArray[1].animCount; i++) {
			fontArray[1].setAnimation(i, 0, -1, -1);
		}
		fontArray[1].finish();
		fontArray[0] = new Sprite();
		fontArray[0].load(spriteData, getLibOffset(3));
		for (int i = 0; i < fontArray[0].animCount; i++) {
			fontArray[0].setAnimation(i, 0, -1, -1);
		}
		// The font height is read before finish is called on the sprite.
		fontSize = fontArray[0].getHeight();
		fontArray[0].finish();

		backgroundSprite2 = new Sprite();
		backgroundSprite2.load(spriteData, getLibOffset(5));
		backgroundSprite2.setAnimation(0, 0, -1, -1);
		backgroundSprite2.finish();
		// The cursor animation starts at the screen centre.
		cursor = new AchievementData(backgroundSprite2, deviceWidth >> 1, deviceHeight >> 1);
		closeLib();
		FixedMath.initTables();
		resetPlayback();
		appVersion = ((MIDlet) GloftMPL2.instance).getAppProperty("MIDlet-Version");
		// A missing or empty version property falls back to "0.0.0".
		if (appVersion == null || appVersion.length() == 0) {
			appVersion = "0.0.0";
		}
		// The back buffer matches the device size, and frontGraphics draws into it.
		backBuffer = Image.createImage(deviceWidth, deviceHeight);
		frontGraphics = backBuffer.getGraphics();
	}

}
