/*
 * Runs a group of menu and tournament screens, each split into an update method that reads input
 * and changes state and a draw method that renders it, all sharing the canvas's static fields.
 * Update methods do their one-time setup when subState is 0 and then set it to 10, and they read
 * input as bit masks in keyState2. combo sets the tournament size: 2 gives two bracket slots, 1
 * gives four and 0 gives eight. The rival screen fills choiceList with 1, 3 or 7 picks.
 * fillBracketSlots seeds the first-round zone with the player and those rivals, or with random
 * ones. advanceTournamentStage then resolves each round and copies the survivors into the next
 * zone of bracketZones. The in-game menu, bet screen and prize screen use the same shared money,
 * costs and pointsB values.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Clase principal de procesamiento de los estados del juego
 */
public final class GameCanvas extends Canvas implements Runnable, GameListener {

    /**
     * keyState2 holds the input bits tested by the screens below: 0x8000 goes back, 0x2040 and
     * 0x1010 move to the next and previous choice, and 0x14020 confirms.
     */
    public static int keyState, keyState2;
    static long[] ballBits = new long[21], keyReleaseTimes = new long[21];
    static int frameCounter2, frameTicks;
    static int cameraOffset2;
    public static boolean paused = false;
    public static int clipColor = -256,
            menuIndex = 0;
    public static int animTick = 0;
    public static int last_x = 0, cueAngleY = 0;
    public static int dragOffsetY = 0;
    public static long startTime = 0L, deadlineTime = -1L;
    public static int gameState;
    static boolean inQuestionMenu;
    public static Sprite[] sprites;
    public static short[][] currentFrames;
    static short[][][] tileLayers;
    static int currentFrameSet;
    static int[] characterNames;
    static AchievementData currentFont;
    static boolean inGameActive;
    static final int[] bracketColumnIndex;
    static int prevCharacter, nextCharacter;
    static final int[] rewardIds;
    static final int[] hintIds;
    static int questionX, questionY;
    static int characterMenuItem, questionAction;
    static int bracketRound;
    static final int[] bonusIds;
    static boolean bracketInitialized;
    static boolean prizeScreenDone;
    static final int[] characterOrder;
    static int cursorX, cursorY2;
    static final int[] colorTableB;
    static int[] paletteOrder;
    static int charIndex;
    static int pixelPhase;
    /**
     * publisherClip is always read shifted right by 8, so it holds a pixel offset with 8
     * fractional bits. hudTimer receives the horizontal offset that centers the rival under the
     * cursor.
     */
    static int hudTimer,
            publisherClip;
    /**
     * Rivales elegidos
     */
    static int[] choiceList;
    /**
     * choiceIndex counts confirmed rival picks and indexes both choiceList and the slot frames.
     * bonusTimer is -1 when idle and counts down from 600 while a just-picked rival blinks; input
     * is blocked during that time. bonusCount is the character id under the cursor.
     */
    static int choiceIndex,
            choiceSize,
            bonusTimer,
            bonusCount;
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
    static final int[] bonusOffsets;
    /**
     * iconX accumulates frameDelta as the tournament animation clock. iconY counts the bracket
     * slots already revealed, iconSize is the player's index in the current round's zone, and
     * iconCount is the tournament prize.
     */
    static int iconX,
            iconY,
            iconSize,
            iconCount;
    static int[] bracketZoneA,
            bracketZoneB,
            bracketZoneC;
    /**
     * bracketZones is indexed by combo + lastCombo. Its entries are compared by reference with
     * bracketZoneA, B and C to choose frame ranges, and any other entry is drawn at the final
     * slot, frame 23.
     */
    static final int[][] bracketZones;
    /**
     * When bracketFinishedFlag is set on entering the tournament screen, that entry skips both the
     * bracket reset and the round advance, and the flag is then cleared.
     */
    static boolean bracketFinishedFlag,
            gridActive;
    static final int[] gridOffsets;
    static boolean hasExtraOption;
    /**
     * playerHealth receives, from computeRivalPercentages, the percentage of set bits in each
     * 10-bit group of achievementBits.
     */
    static int[] playerHealth;
    static int cueStrength;
    static AchievementData achievements;
    static int currentPlayer;
    static int cueSpeed;
    static int cueForce;
    static boolean cuePlaced;
    static int frameDelay2;
    static boolean dirtyFlag2;
    /**
     * savedScreenLayers keeps the frame table that was active when the in-game menu opened, so
     * backToGame can restore it.
     */
    public static short[][] savedScreenLayers;
    static int[] historyBuffer;
    /**
     * subState 0 asks an update method for its one-time setup and 10 marks that setup done. The
     * in-game menu and the bet screen also react to 20 and 30.
     */
    static int historyCount,
            betChoiceState,
            gameState2,
            subState;
    static boolean auxFlag;
    /**
     * idleCounter is incremented every time the in-game menu opens and every time it closes.
     */
    static int idleCounter;
    static long currentTime;
    static int animFrame3,
            frameDelta;
    /**
     * betPanelDirty requests one full redraw of the bet panel, and drawBetDetails clears it.
     */
    public static boolean betPanelDirty;
    static int currentSoundSlot, breakPhase;
    static int screenWidth, screenHeight;
    static boolean adsHidden;
    static Graphics frontGraphics, backGraphics;
    static Sprite[] fontArray;
    static final int[] levelSteps;
    static final int[] levelGroups;
    static int activeCharacter,
            achievementCount;
    static boolean[] unlockedFlags;
    /**
     * actionTimes maps each of the nine cursor positions of the rival screen to an entry index, or
     * to -1. actionValues maps that entry index to a character id.
     */
    static int[] actionTimes,
            actionValues;
    /**
     * combo sets the tournament size: 2 for two slots, 1 for four, 0 for eight. lastCombo is the
     * number of rounds played, with -1 meaning a new tournament. achievementCount is the id of the
     * next opponent, and characterIndex is derived from it.
     */
    static int characterIndex,
            combo,
            lastCombo,
            consecutiveFouls;
    /**
     * costs and pointsB are indexed by character id minus one. They bound the bet and feed the
     * prize sum.
     */
    static int[] costs;
    static int[] pointsB;
    /**
     * bonusReward is the current bet. achievementBits holds 30 flags that are read in three groups
     * of ten.
     */
    static int money,
            bonusReward,
            achievementBits;
    static boolean achievementFlag;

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
            publisherClip = 0;
            drawAll(true);
            setCurrentFrameSet(20);
            // Drawing is limited to the top 480 rows while the layer at scroll offset
            // publisherClip >> 8 is drawn, and the full-screen clip is restored afterwards.
            frontGraphics.setClip(0, 0, screenWidth, 480);
            drawLayer(publisherClip >> 8, publisherClip >> 8, (publisherClip >> 8) + screenWidth, true);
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

            int idx = combo == 2 ? 0 : combo == 1 ? 1 : 2;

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
        // combo value, only choiceIndex is reset.
        choiceIndex = 0;
        setCurrentFrameSet(27);
        switch (combo) {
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
        int slotIdx = combo == 2 ? 0 : combo == 1 ? 1 : 2;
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
        int limit = combo == 2 ? 1 : combo == 1 ? 3 : 7;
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
            int slotIdx = combo == 2 ? 0 : combo == 1 ? 1 : 2;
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
        drawScrolledBackground(cursorY2 >> 8);
        drawScrolledForeground();

        setCurrentFrameSet(27);
        setCurrentFrameSet(23);
        drawItemAt(actionTimes[bonusX], -(publisherClip >> 8), 0, false);
        setCurrentFrameSet(27);
        resetFrames();

        final int maxSlots = combo == 2 ? 1 : combo == 1 ? 3 : 7;
        final int slotCol = combo == 2 ? 0 : combo == 1 ? 1 : 2;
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
            initMenu(bonusOffsets, 19);

            int slotIdx = combo == 2 ? 0 : combo == 1 ? 1 : 2;
            final int[][] slotTable = {{22}, {26, 30, 34}};

            for (int i = 0; i < choiceIndex; i++) {
                setFrameIndex(slotTable[slotIdx][i], 14 + choiceList[i]);
            }

            boolean leftSide = (combo == 2);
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
        if ((input = handleMenuInput2()) == 23) {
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
        // On entry, a fresh tournament (lastCombo -1) seeds the bracket and computes the prize.
        // Returning from a match advances the bracket with the player as winner. When
        // bracketFinishedFlag is set, the entry does neither.
        if (subState == 0) {
            setCurrentFrameSet(41);
            drawAll(true);
            if (!bracketFinishedFlag) {
                initTournamentBracket();
            }

            if (lastCombo == -1) {
                // Just initializing
                fillBracket(choiceIndex > 0);
                computeTournamentPrize();
                System.out.println("Tournament prize:" + iconCount);
                lastCombo = 0;
                consecutiveFouls = 0;
            } else if (!bracketFinishedFlag) {
                advanceTournamentStage(true);
            } else {
                bracketFinishedFlag = false;
            }

            // The zone index combo + lastCombo reaches 3 once the tournament is won: after 3
            // rounds with eight slots, 2 rounds with four and 1 round with two. Each size unlocks
            // its own achievement.
            if (combo + lastCombo >= 3) {
                System.out.println("Checking tournament achievements");
                if (combo == 0) {
                    unlockAchievement(0x0017);
                } else if (combo == 1) {
                    unlockAchievement(0x0011);
                } else if (combo == 2) {
                    unlockAchievement(0x0008);
                }
            }

            iconY = 0;
            iconX = 0;
            subState = 10;
        }

        // zoneX is the first portrait frame of the current round: 9 for eight slots, 17 for four,
        // 21 for two and 23 for the final slot.
        int[] zoneSlots = bracketZones[combo + lastCombo];
        int zoneX = zoneSlots == bracketZoneA ? 9 : (zoneSlots == bracketZoneB ? 17 : (zoneSlots == bracketZoneC ? 21 : 23));
        if (iconY < zoneSlots.length) {
            // Animate adding the characters to the bracket
            if (iconX > 300) {
                currentFrames[zoneX + iconY][4] = (short) (14 + zoneSlots[iconY]);
                iconY++;
                iconX = 0;
            }
        } else if (combo + lastCombo < 3) {
            // Blink the player's slot and the paired one while the tournament is not finished
            int zoneBase = zoneSlots == bracketZoneA ? 24 : (zoneSlots == bracketZoneB ? 32 : 36);
            // The player's marker and its partner's marker blink together. The partner index is
            // one up for an even iconSize and one down for an odd one, so 5 pairs with 4. Markers
            // start at frame 24, 32 or 36 depending on the zone.
            setFrameIndex(zoneBase + iconSize, iconX % 500 > 250 ? 0 : 1);
            setFrameIndex(zoneBase + iconSize + (iconSize % 2 == 0 ? 1 : -1), iconX % 500 > 250 ? 0 : 1);
        }
        if ((keyState2 & 0x8000) != 0) {
            if (combo + lastCombo < 3) {
                // Leaving after a played round asks for confirmation
                if (lastCombo > 0) {
                    // Back does nothing once the tournament is finished. Before that, it asks for
                    // confirmation only when at least one round has been played.
                    showQuestion(706, 4, gameState2, 14, 41, 24);
                } else {
                    setGameState(140);
                }
            }
            return;

        } else if ((keyState2 & 0x14020) != 0 && iconY >= zoneSlots.length) {
            if (combo + lastCombo < 3) {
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
                saveProfile();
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

        switch (combo) {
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
        // Maps combo to the slot count and the first-round zone. Any other combo value leaves the
        // bracket untouched.
        switch (combo) {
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
        iconSize = FixedMath.random(0, count);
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
            int rivalId = FixedMath.random(0, 9);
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
        switch (combo) {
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
        int n = bracketZones[combo + lastCombo] == bracketZoneA ? 0 : (bracketZones[combo + lastCombo] == bracketZoneB ? 1 : (bracketZones[combo + lastCombo] == bracketZoneC ? 2 : 3));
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
        drawMenuFrame(combo + lastCombo < 3 ? 19 : -1, -1);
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
        System.out.println("updating stage:" + lastCombo);
        int current[] = bracketZones[combo + lastCombo];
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
                // steps. Steps 10 and 4 give 56, and a draw from FixedMath.random(0, 100) below
                // that value picks the first character.
                int probFirstWin = 50 + levelSteps[levelGroups[firstCharacterId]] - levelSteps[levelGroups[secondCharacterId]];

                System.out.println("AI match -> " + getText(403 + firstCharacterId)
                        + " vs " + getText(403 + secondCharacterId) + ". Probability to win for the 1st character:" + probFirstWin);
                if (FixedMath.random(0, 100) < probFirstWin) {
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
        for (int zone = combo; zone <= combo + lastCombo; zone++) {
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
        // lastCombo advances before the survivors are copied, so next refers to the following
        // zone.
        lastCombo++;
        System.out.println("setup new stage:" + lastCombo);
        if (combo + lastCombo <= 3) {
            // Setup next round with the survivors
            int next[] = bracketZones[combo + lastCombo];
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
        // each. Any other id adds the average of its costs and pointsB values: 100 and 300 give
        // 200.
        int auxArray3[] = bracketZones[combo],
                characterId;
        iconCount = 0;
        for (int i = 0; i < auxArray3.length; i++) {
            if (i != iconSize) {
                // Todos los jugadores a parte del usuario
                if ((characterId = auxArray3[i]) == 0 || characterId == 9) {
                    iconCount += 85;
                } else {
                    iconCount += (costs[characterId - 1] + pointsB[characterId - 1]) / 2;
                }
            }
        }
    }

    /**
     * Actualiza la pantalla de premio tras ganar una partida.
     */
    private static void updatePrizeScreen() {
        // Setup puts sprite 13 + activeCharacter in frame 9. The first time countFullSlots returns
        // 3, it sets achievementFlag and saves, so this happens only once. Confirm is checked only
        // on later frames and leads to state 110.
        if (subState == 0) {
            setCurrentFrameSet(42);
            drawAll(true);
            currentFrames[9][3] = (short) (13 + activeCharacter);
            if (!achievementFlag && countFullSlots() == 3) {
                achievementFlag = true;
                saveProfile();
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

        // Text 669 is drawn while animFrame3 modulo 10 is 5 or more, which is half of every ten
        // frames.
        if ((animFrame3 % 10) >= 5) {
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

        // Setup enables option 205 only when adsHidden is false, and option 200 only when the most
        // recent history entry is 580 or 506. It then marks the menu active.
        if (subState == 0) {
            initGraphics();
            setCurrentFrameSet(9);
            initMenuScrolled(gridOffsets, 17, 3);
            resetOptionFlags();
            if (!adsHidden) {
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
            input = handleMenuInput2();
            // setItemFrames runs on every input frame, before the selection is handled.
            setItemFrames(20, 21, 0);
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
            // achievementCount must be at least 1 here, because costs and pointsB are indexed by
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
            // maxBet is the smaller of money and the opponent's pointsB, and minBet is its costs
            // value. The step is a tenth of the gap, with a floor of 1: min 100 and max 350 give
            // 250 * 10 / 100 = 25, while a gap of 5 gives 0 and so a step of 1.
            int maxBet, minBet, step2 = ((maxBet = (money < pointsB[achievementCount - 1] ? money : pointsB[achievementCount - 1])) - (minBet = costs[achievementCount - 1])) * 10;
            int step = (step2 /= 100) > 1 ? step2 : 1;

            setCurrentFrameSet(11);
            setItemFrames(15, 14, 1);
            // Increase and decrease read cameraOffset2 with the same masks used for next and
            // previous, while confirm reads keyState2.
            if ((cameraOffset2 & 0x2040) != 0) {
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
            } else if ((cameraOffset2 & 0x1010) != 0) {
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
        // minimum from costs, the maximum from pointsB and the money.
        drawMenuItem(12, 214);
        setArgCount(0, bonusReward);
        drawMenuItem(13, 447);
        drawMenuItem(6, 215);
        setArgCount(0, costs[achievementCount - 1]);
        drawMenuItem(7, 447);
        drawMenuItem(8, 216);
        setArgCount(0, pointsB[achievementCount - 1]);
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
                if ((achievementBits & (1 << bit)) != 0) {
                    bits++;
                }

            }
            playerHealth[group] = (bits * 100) / 10;
        }
    }
}
