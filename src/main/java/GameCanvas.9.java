/*
 * Runs several menu screens of the game on a shared state machine: achievement categories and
 * their lists, scrolling credits, an equipment shop and the post-match results tally. Each screen
 * has an update method that runs its setup once while s_stateStep is 0, then sets it to 10 and
 * handles key bits on every later frame. A matching paint method redraws the screen from the same
 * static fields. The screens share data only through static state: s_currentCategory carries the
 * chosen category into the list screen, the s_shop fields link updateShop to paintShop, and
 * updateResults banks money before paintResults animates it. finishResults then chooses the next
 * state from the mode, the level and the match outcome.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, GameListener {
    public static int s_keysHeld;
    /**
     * Bit set of keys pressed this frame; update methods test it against masks such as 0x8000 or
     * 0x14020, and any set bit in the mask triggers that action.
     */
    public static int s_keysPressed;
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
    public static Sprite[] s_sprites;
    public static short[][] s_layoutItems;
    static int s_currentScreen;
    static int[] s_intParams;
    static int s_textId;
    static int s_menuScroll;
    static int s_nextMenuState;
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
    /**
     * Indexed as [s_currentTour][level] by getLevelIndex to map a level number to its slot in
     * s_levelCompleted.
     */
    static final int[][] LEVEL_INDICES;
    static boolean s_soundOn;
    static boolean s_vibrationOn;
    static final int[] MAIN_MENU_ITEMS;
    static final int[] OPTIONS_MENU_ITEMS;
    static final int[] PAUSE_MENU_ITEMS;
    static final int[] INGAME_MENU_ITEMS;
    static int s_popupTextId;
    static int s_popupReturnState;
    static boolean s_popupVisible;
    static final int[] CONFIRM_MENU_ITEMS;
    static final int[] YES_NO_MENU_ITEMS;
    /**
     * One value per category; exactly 100 marks the category as complete, which selects the icon
     * frame and shows item 22 on the list screen.
     */
    static int[] s_categoryProgress;
    static int s_currentCategory;
    static final int[] CATEGORY_MENU_ITEMS;
    static int s_creditsTextWidth;
    static int s_creditsLineSpacing;
    static int s_creditsScrollSpeed;
    static int s_creditsScrollY;
    static int s_creditsTop;
    static int s_creditsBottom;
    static String s_gameName;
    static int s_creditsHeight;
    static int s_creditsDrawOffset;
    /**
     * Filled by initAchievementList with ten consecutive text ids for the current category, so it
     * needs at least ten entries.
     */
    static int[] s_achievementMenuItems;
    static int s_categoryTitleText;
    static int s_achievementDescText;
    /**
     * Indexed by shop item 0-14 laid out as row * 5 + column; getEquippedStat and paintStatBar
     * read it as a 0-100 stat.
     */
    static final int[] SHOP_ITEM_STATS;
    static final int[] SHOP_ITEM_PRICES;
    /**
     * Each entry holds four colours that paintBar applies outer-to-inner-to-outer to shade a bar;
     * entry 0 is the base, 1 the gain and 2 the tip or loss.
     */
    static final int[][] BAR_COLORS;
    static final int[] SHOP_SHIFTED_ITEMS;
    static int[] s_barColors;
    /**
     * Cursor over the 15 shop items; its row is s_shopCurrentItem / 5 and its column is
     * s_shopCurrentItem % 5.
     */
    static int s_shopCurrentItem;
    static int s_shopPreviousItem;
    static int s_shopCurrentRow;
    /**
     * True while the too-expensive popup is open; it blocks all navigation and arrow drawing until
     * the next confirm key closes it.
     */
    static boolean s_shopConfirming;
    static boolean s_shopItemSelected;
    static boolean s_shopNavigationEnabled;
    static boolean s_shopShowAllRows;
    static int s_shopOtherRow1;
    static int s_shopOtherRow2;
    public static boolean s_shopPopupVisible;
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
     * Milliseconds spent in the current s_resultStep, built up from s_frameTime.
     */
    static int s_resultStepTime;
    static boolean s_gameInProgress;
    static GameData s_gameData;
    static int s_bonusLevel;
    static int s_matchResult;
    static int s_loadStep;
    static int s_loadTotal;
    static boolean s_loading;
    static int[] s_matchFlags;
    static int[] s_matchSetup;
    static int[] s_matchStats;
    static int s_currentState;
    static int s_stateStep;
    static int s_previousState;
    static int s_frameTime;
    static long[] s_timers;
    static byte[] s_versionChars;
    static int s_versionLength;
    static String s_versionString;
    static int s_needsRepaint;
    static int s_screenWidth;
    static int s_screenHeight;
    static Graphics s_graphics;
    static Sprite[] s_fonts;
    static int s_lineHeight;
    static boolean s_allLevelsCompleted;
    static int s_gameMode;
    static int s_currentTour;
    static int s_currentLevel;
    static boolean[] s_levelCompleted;
    static boolean[] s_levelUnlocked;
    static int[][] s_levelFlags;
    static int[] s_levelMoneyRequired;
    static int s_money;
    static int s_wager;
    static int s_achievements;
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
    static boolean s_allCategoriesShown;
    static boolean s_gameFinished;
    static int s_menuReturnId;

    /**
     * Picks frame 0-3 for category icons 21-23: +1 when the category is highlighted and +2 when
     * its progress is 100. For example, a complete category under the cursor gets frame 3.
     */
    private static void updateCategoryIcons() {
        for (int i = 0; i < 3; i++) {
            if (s_categoryProgress[i] == 100) {
                if (i == s_currentCategory) {
                    setItemFrame(21 + i, 3);
                } else {
                    setItemFrame(21 + i, 2);
                }
            } else if (i == s_currentCategory) {
                setItemFrame(21 + i, 1);
            } else {
                setItemFrame(21 + i, 0);
            }
        }
    }

    /**
     * Category menu whose selection index becomes s_currentCategory, which the list screen reads
     * after any of the three category events moves to state 260.
     */
    private static void updateAchievementCategories() {
        if (s_stateStep == 0) {
            loadLayout(44);
            resetItemStates();
            initMenu(CATEGORY_MENU_ITEMS, 15);
            s_menuScroll = 0;
            s_currentCategory = 0;
            updateCategoryIcons();
            updateMenuLayout();
            startTransition(true);
            s_stateStep = 10;
        } else {
            updateScrollArrows(25, 26, 0);
        }
        int event = updateMenu();
        // Keeps s_currentCategory in step with the cursor every frame, so the icons and the value
        // the list screen reads are already right when an event fires.
        if (s_currentCategory != getMenuSelection()) {
            s_currentCategory = getMenuSelection();
            updateCategoryIcons();
        }
        // Events 334, 335 and 336 all open the same list state; the category is told apart only by
        // s_currentCategory.
        if (event == 334) {
            setState(260);
            return;
        }
        if (event == 335) {
            setState(260);
            return;
        }
        if (event == 336) {
            setState(260);
            return;
        }
        if ((s_keysPressed & 0x8000) != 0) {
            setState(110);
        }
    }

    /**
     * Draws each category's progress with text 337 through number parameter 0, using palette 0 for
     * the highlighted row and 1 for the others.
     */
    private static void paintAchievementCategories() {
        loadLayout(44);
        clearScreen();
        paintLayout();
        drawItemText(24, 44);
        for (int i = 0; i < 3; i++) {
            if (i == s_currentCategory) {
                setItemPalette(18 + i, 0);
            } else {
                setItemPalette(18 + i, 1);
            }
            setNumberParam(0, s_categoryProgress[i]);
            drawItemText(18 + i, 337);
        }
        paintMenu();
        paintSoftkeys(19, -1);
    }

    /**
     * Returns true only on the frame when the scrolled text has fully left the top and wraps
     * round; otherwise returns false.
     */
    private static boolean updateCredits() {
        if (s_stateStep == 0) {
            s_gameName = ((MIDlet) GloftMPL2.instance).getAppProperty("MIDlet-Name").toUpperCase();
            loadText(220);
            appendText(s_versionString);
            loadLayout(48);
            // The viewport spans from item 9's top to its bottom edge, and scrolling starts at the
            // viewport height so the text enters from below. For example, with a screen height of
            // 320, item y 40 and item height 240, the bottom margin is 40 and the start is 240.
            s_creditsTop = getItemY(9);
            s_creditsBottom = s_screenHeight - (s_creditsTop + getItemHeight(9));
            s_creditsScrollY = s_screenHeight - s_creditsTop - s_creditsBottom;
            startTransition(true);
            setSoftkeyLayout(15);
            s_stateStep = 10;
            s_creditsTextWidth = s_screenWidth - 20;
            s_creditsLineSpacing = s_fonts[0].lineSpacing + 0;
            s_creditsHeight = 0;
            // Measures the same text range 219-332 and spacing that paintCredits walks, so the
            // wrap test below matches what is drawn.
            for (int textId = 219; textId < 333; textId++) {
                s_creditsHeight += getWrappedTextHeight(s_fonts, (Sprite) null, textId, 0, s_creditsTextWidth, 30000, 0);
                s_creditsHeight += s_creditsLineSpacing;
            }
        }
        boolean finished = false;
        // Applies the speed chosen on the previous frame, since the key checks below set the speed
        // only after this step.
        s_creditsScrollY += s_creditsScrollSpeed;
        // Stops a scroll-down from pushing the text past its starting position once the 0x404 bits
        // are pressed again.
        if (s_creditsScrollY > s_screenHeight - s_creditsTop - s_creditsBottom && (s_keysPressed & 0x404) != 0) {
            s_creditsScrollY = s_screenHeight - s_creditsTop - s_creditsBottom;
        }
        // once the whole text has scrolled out, start again from the bottom
        if (s_creditsScrollY < -s_creditsHeight) {
            s_creditsScrollY = s_screenHeight - s_creditsTop - s_creditsBottom;
            finished = true;
        }
        // The default speed is -4 pixels per frame upward; the 0x404 bits make it -16 and the
        // 0x900 bits reverse it to +16, only for frames where those bits are set.
        if ((s_keysPressed & 0x404) != 0) {
            s_creditsScrollSpeed = -16;
        } else if ((s_keysPressed & 0x900) != 0) {
            s_creditsScrollSpeed = 16;
        } else {
            s_creditsScrollSpeed = -4;
        }
        // Leaving restores s_previousState rather than a fixed menu, so the credits can return to
        // whichever screen opened them.
        if ((s_keysPressed & 0x8000) != 0) {
            leaveCredits();
            s_menuReturnId = 11;
            s_timers[15] = 0L;
            setState(s_previousState);
        }
        updateScrollArrows(7, 8, 0);
        return finished;
    }

    private static void paintCredits() {
        clearScreen();
        paintLayout();
        drawItemText(6, 42);
        int top = GameCanvas.s_creditsTop;
        int height = s_screenHeight - GameCanvas.s_creditsTop - s_creditsBottom;
        // Clips drawing to the viewport so lines partly above or below it are cut off cleanly.
        s_graphics.setClip(0, top, s_screenWidth, height);
        int palette = s_fonts[0].currentPalette;
        s_creditsDrawOffset = 0;
        for (int textId = 219; textId < 333; textId++) {
            int y;
            // Draws a text only when its y lies from ten line heights above the viewport to the
            // viewport bottom. The offset still grows for skipped texts, so positions match
            // updateCredits' height sum.
            if ((y = GameCanvas.s_creditsTop + s_creditsDrawOffset + s_creditsScrollY) >= top - s_lineHeight * 10 && y < top + height) {
                // When text 219 is exactly "N", the upper-cased application name read in
                // updateCredits is drawn centred in its place.
                if (textId == 219) {
                    getText(textId);
                    if (getText(textId).compareTo("N") == 0) {
                        drawString(s_graphics, s_fonts, null, s_gameName, 0, s_screenWidth >> 1, y, 17);
                    } else {
                        drawWrappedText(s_graphics, s_fonts, null, textId, 0, 10, y, s_creditsTextWidth, 30000, 0, 17);
                    }
                } else if (textId == 220) {
                    // Text 220's slot is drawn from s_versionChars instead of the text table.
                    drawChars(s_graphics, s_fonts, null, s_versionChars, 0, s_versionLength, 0, s_screenWidth >> 1, y, 17);
                } else {
                    drawWrappedText(s_graphics, s_fonts, null, textId, 0, 10, y, s_creditsTextWidth, 30000, 0, 17);
                }
            }
            s_creditsDrawOffset += getWrappedTextHeight(s_fonts, (Sprite) null, textId, 0, s_creditsTextWidth, 30000, 0);
            s_creditsDrawOffset += s_creditsLineSpacing;
        }
        // Restores the full-screen clip and the font palette that the wrapped-text drawing may
        // have changed.
        s_graphics.setClip(0, 0, s_screenWidth, s_screenHeight);
        s_fonts[0].setPalette(palette);
        paintSoftkeys(19, -1);
    }

    /**
     * Lists the ten achievements of s_currentCategory with an unlocked or locked icon on each
     * visible row.
     */
    private static void updateAchievementList() {
        if (s_stateStep == 0) {
            loadLayout(45);
            initScrollMenu(s_achievementMenuItems, 14, 3);
            s_menuScroll = 0;
            resetItemStates();
            updateAchievementIcons();
            initAchievementList();
            startTransition(true);
            s_stateStep = 10;
        } else {
            updateScrollArrows(25, 26, 0);
        }
        // Reads the scroll before updateMenu so icons are rebuilt only on frames where the visible
        // window actually moved.
        int scroll = getMenuScroll();
        updateMenu();
        if (getMenuScroll() != scroll) {
            resetItemStates();
            updateAchievementIcons();
        }
        if ((s_keysPressed & 0x8000) != 0) {
            setState(250);
        }
    }

    /**
     * Each category owns ten consecutive bits of s_achievements. For example, category 2 scrolled
     * by 3 checks bit 23 for the first visible row and bit 24 for the next.
     */
    private static void updateAchievementIcons() {
        int firstBit = s_currentCategory * 10 + getMenuScroll();
        for (int i = 0; i < getVisibleItemCount(); i++) {
            // The shift binds looser than the addition, so this tests bit (firstBit + i).
            if ((s_achievements & 1 << firstBit + i) != 0) {
                setItemAnim(18 + i, 1);
            } else {
                setItemAnim(18 + i, 0);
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
            setItemVisible(22, true);
        } else {
            setItemVisible(22, false);
        }
        // Slot 3 of a layout item is the value paintOwnedLabel halves to find the item's centre;
        // here it is set per category for item 22.
        if (s_currentCategory == 0) {
            s_layoutItems[22][3] = 8;
            return;
        }
        if (s_currentCategory == 1) {
            s_layoutItems[22][3] = 10;
            return;
        }
        if (s_currentCategory == 2) {
            s_layoutItems[22][3] = 9;
        }
    }

    private static void paintAchievementList() {
        loadLayout(45);
        clearScreen();
        paintLayout();
        setNumberParam(0, s_categoryProgress[s_currentCategory]);
        drawItemText(23, s_categoryTitleText);
        // The description follows the cursor, offset from the category's first description text.
        drawItemText(24, s_achievementDescText + getMenuSelection());
        paintMenu();
        paintSoftkeys(19, -1);
    }

    /**
     * Stores the match setup, with s_matchFlags[1] set to -1 only for match type 1 and 0 for
     * others, then switches to state 500.
     */
    private static void startMatch(int matchType, int matchArg, int level) {
        s_matchSetup[0] = matchArg;
        s_matchSetup[1] = level;
        int flag = 0;
        if (matchType == 1) {
            flag = -1;
        }
        s_matchFlags[0] = -1;
        s_matchFlags[1] = flag;
        loadState(500);
    }

    /**
     * Level 10 bypasses the tour table and maps to itself; other levels go through the row for
     * s_currentTour.
     */
    private static int getLevelIndex(int level) {
        if (level == 10) {
            return 10;
        }
        return LEVEL_INDICES[s_currentTour][level];
    }

    /**
     * Shop over a 3x5 grid of items. The first confirm on an affordable, unowned item selects it
     * and freezes navigation; a second confirm opens popup 116. Unaffordable items open the
     * confirm popup with a sound, and owned items show popup 118.
     */
    private static void updateShop() {
        if (s_stateStep == 0) {
            loadLayout(37);
            // The other two rows are the next ones modulo 3. For example, row 2 gives rows 0 and
            // 1.
            s_shopCurrentRow = s_shopCurrentItem / 5;
            s_shopOtherRow1 = (s_shopCurrentRow + 1) % 3;
            s_shopOtherRow2 = (s_shopCurrentRow + 2) % 3;
            initShop();
            setCurrentItem();
            startTransition(true);
            s_stateStep = 10;
        } else {
            updateScrollArrows(33, 35, 1);
            updateScrollArrows(34, 36, 0);
        }
        // The confirm bits are handled before any movement, and while the popup is open they only
        // close it.
        if ((s_keysPressed & 0x14020) != 0) {
            if (!s_shopConfirming) {
                if ((s_shopPurchased & 1 << s_shopCurrentItem) == 0) {
                    if (SHOP_ITEM_PRICES[s_shopCurrentItem] <= s_money) {
                        if (!s_shopItemSelected) {
                            s_shopItemSelected = true;
                            s_shopNavigationEnabled = false;
                        } else {
                            showPopup(70, 116, s_currentState, 5, 37);
                        }
                    } else {
                        s_shopConfirming = true;
                        playSound(9, 1, 100, 100);
                        updateShopConfirmPopup();
                    }
                } else {
                    showPopup(70, 118, s_currentState, 7, 37);
                }
            } else {
                s_shopConfirming = false;
                updateShopConfirmPopup();
            }
            playClick(5);
        } else if ((s_keysPressed & 0x2040) != 0 && !s_shopConfirming && s_shopNavigationEnabled) {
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
        } else if ((s_keysPressed & 0x1010) != 0 && !s_shopConfirming && s_shopNavigationEnabled) {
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
        } else if ((s_keysPressed & 0x404) != 0 && !s_shopConfirming && s_shopNavigationEnabled) {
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
        } else if ((s_keysPressed & 0x900) != 0 && !s_shopConfirming && s_shopNavigationEnabled) {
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
        } else if ((s_keysPressed & 0x8000) != 0 && !s_shopConfirming) {
            if (!s_shopItemSelected) {
                setState(110);
            } else {
                s_shopShowAllRows = false;
                s_shopItemSelected = false;
            }
            playClick(2);
        }
        // Forces a repaint every frame because the blinking prompt in paintShop depends on the
        // clock.
        s_needsRepaint = 1;
    }

    /**
     * Items 38-42 form the confirm popup and are shown exactly while s_shopConfirming is true.
     */
    private static void updateShopConfirmPopup() {
        setItemVisible(38, s_shopConfirming);
        setItemVisible(39, s_shopConfirming);
        setItemVisible(40, s_shopConfirming);
        setItemVisible(41, s_shopConfirming);
        setItemVisible(42, s_shopConfirming);
    }

    /**
     * Hides the previous item's highlight before showing the current one, so when both are equal,
     * as on entry, the highlight stays visible.
     */
    private static void setCurrentItem() {
        System.out.println(new StringBuffer().append("setCurrentItem s_currentScreen:").append(s_currentScreen)
                .append(" s_shopCurrentItem:").append(s_shopCurrentItem).toString());
        setSubItemFrame(37, 29, s_shopCurrentItem);
        setSubItemVisible(37, 29, true);
        setSubItemVisible(37, 8 + s_shopPreviousItem, false);
        setSubItemVisible(37, 8 + s_shopCurrentItem, true);
        if ((s_shopPurchased & 1 << s_shopCurrentItem) != 0) {
            setSubItemVisible(37, 44, true);
            return;
        }
        setSubItemVisible(37, 44, false);
    }

    /**
     * Equips first so the row fields reflect the new item, then charges its price, marks it owned
     * and saves.
     */
    private static void buyCurrentItem() {
        equipCurrentItem();
        s_money -= SHOP_ITEM_PRICES[s_shopCurrentItem];
        s_shopPurchased |= 1 << s_shopCurrentItem;
        saveGame();
        s_needsRepaint = 1;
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
        int y = getItemY(51);
        int centerX = getItemX(51) + (s_layoutItems[51][3] >> 1);
        short font = s_layoutItems[51][7];
        int width = getTextWidth(s_fonts[font], 434);
        int left = centerX - (width >> 1);
        s_sprites[46].paintFrame(s_graphics, 26, left - s_sprites[46].getFrameWidth(26) + 200, y - 2, 0);
        s_graphics.setClip(left + 200, y - 2, width, s_sprites[46].getFrameHeight(28));
        // With x <= width, a final tile may start inside the text and overrun it; the clip trims
        // it. For example, a width of 50 draws tiles at 0, 12, 24, 36 and 48.
        for (int x = 0; x <= width; x += 12) {
            s_sprites[46].paintFrame(s_graphics, 28, left + x + 200, y - 2, 0);
        }
        s_graphics.setClip(0, 0, s_screenWidth, s_screenHeight);
        s_sprites[46].paintFrame(s_graphics, 27, left + width + 200, y - 2, 0);
        drawItemText(51, 434);
    }

    private static void paintShop() {
        // The arrows show only while navigation is allowed and no popup is open.
        setItemVisible(33, s_shopNavigationEnabled && !s_shopConfirming);
        setItemVisible(35, s_shopNavigationEnabled && !s_shopConfirming);
        setItemVisible(34, s_shopNavigationEnabled && !s_shopConfirming);
        setItemVisible(36, s_shopNavigationEnabled && !s_shopConfirming);
        setItemVisible(46, s_shopShowAllRows);
        setItemVisible(47, s_shopShowAllRows);
        clearScreen();
        paintLayout();
        drawItemText(31, 70);
        if (s_shopConfirming) {
            drawItemText(37, 117);
            // currentTimeMillis modulo 1000 above 500 shows the prompt during the second half of
            // each second, making it blink.
            if (System.currentTimeMillis() % 1000L > 500L) {
                drawText(s_graphics, s_fonts, null, 744, 0, 320, 370, 3);
            }
            // s_shopPopupVisible is public and is set here during painting, so it reflects the
            // last drawn frame.
            s_shopPopupVisible = true;
        } else {
            int index = 0;
            paintSoftkeys(19, -1);
            if (System.currentTimeMillis() % 1000L > 500L) {
                drawText(s_graphics, s_fonts, null, 745, 0, 320, 373, 3);
            }
            s_shopPopupVisible = false;
        }
        drawItemText(24, 415 + s_shopCurrentRow);
        // Unowned items show their price and the player's money with texts 433 and 111 through
        // number parameter 0; owned items show the banner instead.
        if ((s_shopPurchased & 1 << s_shopCurrentItem) == 0) {
            selectText(433);
            byte[] priceText = getTextBuffer(447);
            setNumberParam(0, SHOP_ITEM_PRICES[s_shopCurrentItem]);
            drawItemChars(27, priceText);
            selectText(111);
            byte[] moneyText = getTextBuffer(447);
            setNumberParam(0, s_money);
            drawItemChars(30, moneyText);
            setItemPalette(28, 0);
        } else {
            paintOwnedLabel();
            setItemPalette(28, 0);
        }
        drawItemText(28, 418 + s_shopCurrentItem);
        paintStatBar(37, 52, s_shopCurrentRow);
        if (s_shopShowAllRows) {
            paintStatBar(37, 53, s_shopOtherRow1);
            paintStatBar(37, 54, s_shopOtherRow2);
            drawItemText(25, 415 + s_shopOtherRow1);
            drawItemText(26, 415 + s_shopOtherRow2);
        }
        // Text 452 or 453 depends on whether the candidate item would give all three rows the same
        // column.
        if (isSetComplete()) {
            drawItemText(43, 452);
            return;
        }
        drawItemText(43, 453);
    }

    /**
     * Draws one row's stat bar 200 pixels right of the sub-item. For the cursor row, it compares
     * the equipped stat with the candidate item's stat and draws the gain or loss in other
     * colours.
     */
    private static void paintStatBar(int item, int subItem, int row) {
        int sub = subItem;
        int x = getSubItemX(item, sub) + 120 + 80;
        int y = getSubItemY(item, sub);
        int width = getSubItemWidth(item, sub);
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
                paintBar(s_graphics, x, y + 3, filled, 0);
                int gain = (SHOP_ITEM_STATS[s_shopCurrentItem] - stat) * width / 100;
                int gainTip = complete ? 0 : (filled + gain) * 5 / 100;
                paintBar(s_graphics, x + filled, y + 3, gain - gainTip, 1);
                if (!complete) {
                    paintBar(s_graphics, x + filled + gain - gainTip, y + 3, gainTip, 2);
                }
                return;
            }
            // A lower candidate stat draws the loss in colour 2 over the last part of the base
            // bar. For example, candidate 30 gives a loss of 15 drawn over pixels 42-57.
            if (SHOP_ITEM_STATS[s_shopCurrentItem] < stat) {
                paintBar(s_graphics, x, y + 3, filled - tip, 0);
                int loss = (stat - SHOP_ITEM_STATS[s_shopCurrentItem]) * width / 100;
                paintBar(s_graphics, x + (filled - tip) - loss, y + 3, loss, 2);
                if (!complete) {
                    paintBar(s_graphics, x + filled - tip, y + 3, tip, 2);
                }
                return;
            }
            paintBar(s_graphics, x, y + 3, filled - tip, 0);
            if (!complete) {
                paintBar(s_graphics, x + filled - tip, y + 3, tip, 2);
                return;
            }
        } else if (filled != 0) {
            paintBar(s_graphics, x, y + 3, filled - tip, 0);
            if (!complete) {
                paintBar(s_graphics, x + filled - tip, y + 3, tip, 2);
            }
        }
    }

    /**
     * Fills eight one-pixel rows from y+1 to y+8 in colour order 0,1,2,3,3,2,1,0 for a shaded
     * look; a width of zero or less draws nothing, as for any Graphics.fillRect.
     */
    private static void paintBar(Graphics graphics, int x, int y, int width, int colorSet) {
        s_barColors = BAR_COLORS[colorSet];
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
        if ((gap = getItemY(23) - getItemY(55)) < 41) {
            for (int i = 0; i < SHOP_SHIFTED_ITEMS.length; i++) {
                setSubItemY(37, SHOP_SHIFTED_ITEMS[i], (short) (getItemY(SHOP_SHIFTED_ITEMS[i]) + 41 - gap));
            }
        }
    }

    /**
     * On entry, computes the score, applies the wager and saves at once, so the money is banked
     * before any of the animation plays.
     */
    private static void updateResults() {
        if (s_stateStep == 0) {
            endMatch();
            loadLayout(40);
            startTransition(true);
            s_resultHasWager = s_gameMode == 3;
            s_resultPrevMoney = s_money;
            // Points are weighted 100, 200, 100 and 500. For example, stats 3, 2, 0 and 1 give 300
            // + 400 + 0 + 500 = 1200.
            s_resultPoints0 = s_matchStats[0] * 100;
            s_resultPoints1 = s_matchStats[1] * 200;
            s_resultPoints2 = s_matchStats[2] * 100;
            s_resultPoints3 = s_matchStats[3] * 500;
            s_resultTotal = s_resultPoints0 + s_resultPoints1 + s_resultPoints2 + s_resultPoints3;
            if (s_resultHasWager) {
                // Only mode 3 wagers; a match result of 0 adds s_wager and any other result
                // subtracts it.
                s_resultWager = s_matchResult == 0 ? s_wager : -s_wager;
            } else {
                s_resultWager = 0;
            }
            s_money += s_resultTotal + s_resultWager;
            saveGame();
            // Starting at -1 makes the first animated frame advance at once to step 0.
            s_resultStep = -1;
            s_stateStep = 10;
            return;
        }
        if (s_stateStep == 30) {
            // Moves to the next line every 1900 ms, with sound and a 300 ms vibration only when
            // that line scored points.
            if (s_resultStep < 0 || s_resultStepTime >= 1900) {
                s_resultStep++;
                s_resultStepTime = 0;
                switch (s_resultStep) {
                    case 0:
                        if (s_resultPoints0 > 0) {
                            playSound(10, 1, 100, 100);
                            vibrate(300);
                        }
                        break;
                    case 1:
                        if (s_resultPoints1 > 0) {
                            playSound(10, 1, 100, 100);
                            vibrate(300);
                        }
                        break;
                    case 2:
                        if (s_resultPoints2 > 0) {
                            playSound(10, 1, 100, 100);
                            vibrate(300);
                        }
                        break;
                    case 3:
                        if (s_resultPoints3 > 0) {
                            playSound(10, 1, 100, 100);
                            vibrate(300);
                        }
                        break;
                    default:
                        break;
                }
            }
            s_resultStepTime += s_frameTime;
            // The first confirm skips straight to the totals; a confirm once totals show ends the
            // screen.
            if ((s_keysPressed & 0x14020) != 0) {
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
                setNumberParam(0, value * (s_resultStepTime > 1400 ? 1400 : s_resultStepTime) / 1400);
            } else {
                setNumberParam(0, value);
            }
            drawItemText(item, textId);
        }
    }

    private static void paintResults() {
        clearScreen();
        paintLayout();
        drawItemText(41, 435);
        drawItemText(6, 436);
        drawItemText(7, 437);
        drawItemText(8, 438);
        drawItemText(9, 439);
        drawItemText(10, 440);
        // The stat rows and the points rows use the same step indices, so each stat appears
        // together with its points.
        paintResultValue(0, s_matchStats[0], 19, 449);
        paintResultValue(1, s_matchStats[1], 20, 449);
        paintResultValue(2, s_matchStats[2], 21, 449);
        paintResultValue(3, s_matchStats[3], 22, 449);
        paintResultValue(0, s_resultPoints0, 15, 447);
        paintResultValue(1, s_resultPoints1, 16, 447);
        paintResultValue(2, s_resultPoints2, 17, 447);
        paintResultValue(3, s_resultPoints3, 18, 447);
        // Totals and the wager lines appear only from step 4, and the wager lines only in wager
        // mode.
        if (s_resultStep >= 4) {
            drawItemText(27, 441);
            drawItemText(11, 442);
            drawItemText(12, 444);
            if (s_resultHasWager) {
                drawItemText(13, 443);
                drawItemText(14, 445);
            }
            setNumberParam(0, s_resultPrevMoney);
            drawItemText(23, 447);
            setNumberParam(0, s_resultTotal);
            drawItemText(24, 447);
            if (s_resultHasWager) {
                setNumberParam(0, s_wager);
                drawItemText(25, 447);
                setNumberParam(0, s_resultWager);
                drawItemText(26, 447);
            }
        }
        drawItemText(28, 446);
        setNumberParam(0, s_money);
        drawItemText(29, 447);
        if (System.currentTimeMillis() % 1000L > 500L) {
            System.out.println("touch the screen to continueeeeeeeeeeeeeeeeeeeeeeeeeeeeee");
            drawText(s_graphics, s_fonts, null, 744, 0, 320, 300, 3);
        }
    }

    private static void finishResults() {
        System.out.println(new StringBuffer().append("getNumUnlockedAchievementCategories:").append(getNumUnlockedAchievementCategories()).toString());
        // Level 10 is checked first; a win there sets s_gameFinished, and either result leaves
        // through state 20 to a menu chosen by mode.
        if (s_currentLevel == 10) {
            if (s_matchResult == 0) {
                s_gameFinished = true;
                saveGame();
            }
            if (s_gameMode == 0) {
                s_nextMenuState = 50;
            } else {
                s_nextMenuState = 110;
            }
            setState(20);
            return;
        }
        // Shows state 460 once all three achievement categories are unlocked, unless
        // s_allCategoriesShown is already true; this runs before any level progression.
        if (!s_allCategoriesShown && getNumUnlockedAchievementCategories() == 3) {
            loadState(460);
            return;
        }
        if (s_gameMode == 3) {
            if (s_matchResult == 0) {
                int nextLevel = s_matchSetup[1] + 1;
                int level = s_matchSetup[1];
                // The completed flag uses the tour-mapped index, while s_levelFlags and
                // s_levelUnlocked below are indexed by the raw level.
                s_levelCompleted[getLevelIndex(s_matchSetup[1])] = true;
                saveGame();
                // The checks run in order: level flag bits 0-1 clear, then next level still
                // locked, then the last level newly reached, with state 360 as the default.
                if (level < 8 && (s_levelFlags[0][level] & 3) == 0) {
                    loadState(340);
                    return;
                }
                if (nextLevel < 9 && !s_levelUnlocked[nextLevel]) {
                    loadState(350);
                    return;
                }
                if (nextLevel == 9 && s_levelUnlocked[nextLevel] && !s_allLevelsCompleted) {
                    s_allLevelsCompleted = true;
                    unlockFinalReward();
                    s_nextMenuState = 440;
                    setState(20);
                    return;
                }
                loadState(360);
                return;
            }
            // A loss with less money than the entry at s_currentLevel - 1 goes to state 230;
            // otherwise, like other modes and mode-0 losses, it ends the game and loads state 320.
            if (s_money < s_levelMoneyRequired[s_currentLevel - 1]) {
                s_nextMenuState = 230;
                setState(20);
                return;
            }
        } else if (s_gameMode == 0) {
            if (s_matchResult == 0) {
                s_nextMenuState = 50;
                setState(20);
                return;
            }
            s_gameInProgress = false;
            loadState(320);
            return;
        }
        s_gameInProgress = false;
        loadState(320);
    }
}
