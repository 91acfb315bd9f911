/*
 * Plays the running game through extras, credits and the career hub with key presses, waiting on
 * GameCanvas.gameState2, and reaches private GameCanvas methods by reflection to unlock
 * achievements and to call hideNotify and showNotify. Every test first waits for the main menu
 * (state 50), directly or through select, and the ones that navigate back out to it before they
 * end, so they do not depend on JUnit's order. Tests that unlock achievements save
 * unlockedAchievements, clear it so the ids under test count as new, and OR the saved bits back in
 * at the end.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Extras (120) with its pages (240), credits (290), the achievement screens (250/260) and the cheat code that
 * unlocks them, achievement popups and the set-completion notice, hideNotify/showNotify and the run loop's
 * stall watchdog.
 */
public class ExtrasTest {

    /**
     * Game.toMainMenu starts the MIDlet only when no screen exists yet, so this class shares the
     * game with any test class that ran before it in the same JVM.
     */
    @BeforeClass
    public static void start() throws Exception {
        assertTrue("main menu", Game.toMainMenu());
    }

    /**
     * Waits up to 10 s for the main menu and gives it 500 ms to take keys, then moves down row
     * entries and confirms; Game.press adds 400 ms after each key so the menu's input lock after a
     * move has passed. Here select(4) reaches extras (120) and select(5) credits (290).
     */
    static void select(int row) throws Exception {
        assertTrue(Game.until(50, 10000));
        Thread.sleep(500);
        for (int i = 0; i < row; i++) Game.press(Game.DOWN);
        Game.press(Game.FIRE);
    }

    @Test
    public void helpPagesAndCreditsOpenAndReturn() throws Exception {
        select(4);
        assertTrue("extras", Game.until(120, 5000));
        Thread.sleep(600);
        Game.press(Game.FIRE);
        assertTrue("a help text", Game.until(240, 5000));
        Thread.sleep(500);
        // Back from the help page to extras; the second soft-right below leaves extras so that
        // select finds the main menu.
        Game.press(Game.SOFT_RIGHT);
        assertTrue(Game.until(120, 5000));
        Thread.sleep(500);
        Game.press(Game.SOFT_RIGHT);
        select(5);
        assertTrue("credits", Game.until(290, 5000));
        Thread.sleep(500);
        assertEquals("the name line from the MIDlet's properties", "GLOFTMDP2", GameCanvas.s_gameName);
        assertEquals("running", 10, GameCanvas.subState);
        int start = GameCanvas.screenHeight - GameCanvas.s_creditsTop - GameCanvas.s_creditsBottom; // the text's first place
        // keyPressed alone leaves DOWN held across many frames; after 1500 ms the scroll position
        // must equal start, so holding down stops at the text's first place and goes no further.
        GloftMDP2.screen.keyPressed(Game.DOWN);            // held: back down, as far as its first place
        Thread.sleep(1500);
        assertEquals(start, GameCanvas.s_creditsScrollY);
        GloftMDP2.screen.keyReleased(Game.DOWN);
        Game.press(Game.SOFT_RIGHT);
        assertTrue(Game.until(50, 5000));
    }

    @Test
    public void creditsPlayTheirMusicUntilLeft() throws Exception {
        select(5);
        assertTrue("credits", Game.until(290, 5000));
        Thread.sleep(500);
        assertEquals("the credits' music", 15, GameCanvas.currentSoundSlot);
        Game.press(Game.SOFT_RIGHT);
        assertTrue(Game.until(50, 5000));
        assertEquals("stopped on leaving", -1, GameCanvas.currentSoundSlot);
    }

    @Test
    public void achievementScreensAndTheCheatCodeThatUnlocksThemAll() throws Exception {
        select(1); // career -> hub
        // Between career and the hub there may be several screens; FIRE goes in every 1.5 s for up
        // to 20 s, and the inner check skips the press once the hub is up so that FIRE does not
        // open a hub item.
        long end = System.currentTimeMillis() + 20000;
        while (GameCanvas.gameState2 != 110 && System.currentTimeMillis() < end) {
            Thread.sleep(1500);
            if (GameCanvas.gameState2 != 110) Game.press(Game.FIRE);
        }
        assertTrue("hub", Game.until(110, 1000));
        Game.press(Game.LEFT);
        Game.press(Game.LEFT);
        Game.press(Game.RIGHT); // hub item 1: achievements
        Thread.sleep(1500);
        Game.press(Game.FIRE);
        assertTrue("categories", Game.until(250, 5000));
        Thread.sleep(500);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertTrue("the list of the second category", Game.until(260, 5000));
        Thread.sleep(500);
        Game.press(Game.SOFT_RIGHT);
        assertTrue(Game.until(250, 5000));
        Thread.sleep(500);
        for (int k : new int[] {48, 49, 51, 55, 57}) Game.press(k); // the code: 0 1 3 7 9
        assertEquals("all 30 achievements", 0x3FFFFFFF, GameCanvas.unlockedAchievements);
        assertArrayEquals(new int[] {100, 100, 100}, GameCanvas.s_categoryProgress);
        assertTrue("the in-game cheat menu option is shown from now on", GameCanvas.cheatsEnabled);
        assertTrue("its message shows", GameCanvas.cueIdleFrames > 0);
        Thread.sleep(3500);
        assertTrue("and goes away", GameCanvas.cueIdleFrames <= 0);
        Game.press(Game.SOFT_RIGHT);
        assertTrue(Game.until(110, 5000));
        Game.press(Game.SOFT_RIGHT);
        assertTrue(Game.until(50, 5000));
    }

    @Test
    public void unlocksShowPopupsAndACompletedSetItsNotice() throws Exception {
        assertTrue(Game.until(50, 10000));
        int before = GameCanvas.unlockedAchievements;
        GameCanvas.unlockedAchievements = 0; // the cheat test may have run first
        // Empties all three completion slots so that the check on slot 2 can only see what this
        // test enqueued.
        GameCanvas.completionQueue[0] = GameCanvas.completionQueue[1] = GameCanvas.completionQueue[2] = -1;
        // six unlocks at once: five popups, the sixth none; all of set 2 but one, then the last one of set 2
        for (int id = 20; id < 26; id++) unlock(id);
        assertEquals(5, countShown());
        for (int id = 26; id < 30; id++) unlock(id);
        assertEquals("the set is queued under its own number", 2, GameCanvas.completionQueue[2]);
        long end = System.currentTimeMillis() + 15000; // 80 frames each
        while (GameCanvas.pendingAchievements != 0 && System.currentTimeMillis() < end) Thread.sleep(100);
        assertEquals("every popup has gone", 0, GameCanvas.pendingAchievements);
        // Unlocked only after every popup has gone, so a slot is free and exactly one timer runs.
        unlock(3);
        assertEquals("a later unlock still gets its popup", 1, countShown());
        assertEquals("the notice names set 2", 2, GameCanvas.notifiedCompletion);
        // The notice for set 2 is up over the main menu, so FIRE goes to it and not to the
        // selected menu entry.
        Game.press(Game.FIRE);
        assertEquals("confirm closes the notice", -1, GameCanvas.completionQueue[2]);
        assertEquals("and was taken by the notice, not the menu", 50, GameCanvas.gameState2);
        GameCanvas.unlockedAchievements |= before;
    }

    @Test
    public void aNewPopupTakesASlotThatIsNotShowing() throws Exception {
        assertTrue(Game.until(50, 10000));
        int before = GameCanvas.unlockedAchievements;
        GameCanvas.unlockedAchievements = 0;
        unlock(20);
        unlock(21);
        // A timer of 1 runs out on the next frame; the loop waits for the game to bring it to 0,
        // so slot 0 is free while slot 1 still shows 21.
        GameCanvas.achievementTimers[0] = 1;           // the first popup's time is up, the second still shows
        long end = System.currentTimeMillis() + 5000;
        while (GameCanvas.achievementTimers[0] != 0 && System.currentTimeMillis() < end) Thread.sleep(10);
        // The third unlock must reuse slot 0, the one no longer showing, and leave slot 1 alone.
        unlock(22);
        assertEquals("the showing popup keeps its slot", 21, GameCanvas.achievementIds[1]);
        assertEquals(22, GameCanvas.achievementIds[0]);
        end = System.currentTimeMillis() + 15000;
        while (GameCanvas.pendingAchievements != 0 && System.currentTimeMillis() < end) Thread.sleep(100);
        assertEquals("every popup has gone", 0, GameCanvas.pendingAchievements);
        GameCanvas.unlockedAchievements |= before;
    }

    @Test
    public void hideAndShowSuspendAndResumeAndTheWatchdogCatchesAStall() throws Exception {
        assertTrue(Game.until(50, 10000));
        invoke("hideNotify");
        assertTrue(GameCanvas.isSuspended);
        assertEquals("sound stopped", -1, GameCanvas.currentSoundSlot);
        // frameTick counts frames; an unchanged value over 300 ms means the run loop did nothing
        // while hidden.
        int tick = GameCanvas.frameTick;
        Thread.sleep(300);
        assertEquals("no frames while hidden", tick, GameCanvas.frameTick);
        invoke("showNotify");
        Thread.sleep(300);
        assertTrue("frames run again", GameCanvas.frameTick > tick);
        // a loop stalled over 3 s (here: the paint thread held) gets a hide/show cycle
        GameCanvas.betPanelDirty = false;
        // callSerially puts a 3500 ms sleep on the display thread, holding painting past the 3 s
        // stall limit; the 4000 ms wait then covers the stall and the watchdog's hide/show cycle.
        GloftMDP2.display.callSerially(new Runnable() {
            public void run() {
                try { Thread.sleep(3500); } catch (InterruptedException e) { }
            }
        });
        Thread.sleep(4000);
        assertTrue("hideNotify ran", GameCanvas.betPanelDirty);
        assertTrue("and showNotify", !GameCanvas.isSuspended);
    }

    static int countShown() {
        int n = 0;
        for (int t : GameCanvas.achievementTimers) if (t > 0) n++;
        return n;
    }

    /**
     * unlockAchievement is private and static, so it is reached by reflection with a null
     * receiver; the id is boxed for Method.invoke.
     */
    static void unlock(int id) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod("unlockAchievement", int.class);
        m.setAccessible(true);
        m.invoke(null, Integer.valueOf(id));
    }

    static void invoke(String name) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod(name);
        m.setAccessible(true);
        m.invoke(GloftMDP2.screen);
    }
}
