/*
 * Runs in name order on one quick match: a1 starts it and leaves the in-game menu open, a2 closes
 * that menu, restarts the frame and checks the rack is back, and a3 quits from the menu to the
 * main menu.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The in-game menu (300) during a match: options and help open and return to it, restart racks the frame again, quit asks and goes to the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InGameMenuTest {

    /**
     * Opens the in-game menu with soft-left, trying up to three times, then moves down item
     * entries 250 ms apart and confirms. As the tests use it, item 1 is restart, 2 options, 3 help
     * and 4 quit.
     */
    static void openMenuAt(int item) throws Exception {
        for (int i = 0; i < 3 && GameCanvas.gameState2 != 300; i++) {  // a hint up at 520 takes the first press
            Game.key(Game.SOFT_LEFT);
            Game.until(300, 1000);
        }
        assertEquals(300, GameCanvas.gameState2);
        Thread.sleep(400);
        for (int i = 0; i < item; i++) {
            Game.key(Game.DOWN);
            Thread.sleep(250);
        }
        Game.key(Game.FIRE);
    }

    @Test
    public void a1_optionsAndHelpOpenAndBackReturnsToTheMenu() throws Exception {
        Table.startMatch(0, 0);
        openMenuAt(2);
        assertTrue("options", Game.until(70, 3000));
        Thread.sleep(400);
        Game.key(Game.SOFT_RIGHT);
        assertTrue("back in the in-game menu", Game.until(300, 5000));
        Thread.sleep(400);
        openMenuAt(3);
        assertTrue("help", Game.until(120, 3000));
        Thread.sleep(400);
        Game.key(Game.SOFT_RIGHT);
        assertTrue("back in the in-game menu from help", Game.until(300, 5000));
    }

    @Test
    public void a2_restartAsksThenRacksTheFrameAgain() throws Exception {
        Game.key(Game.SOFT_RIGHT);
        assertTrue(Game.until(520, 5000));
        // Marks the break as made and pockets ball 3, so a restart shows as isBreakDone back to
        // false and ball 3 back on the table.
        GameCanvas.isBreakDone = true;
        Table.remove(3);
        openMenuAt(1);
        assertTrue("question", Game.until(60, 3000));
        Thread.sleep(400);
        Game.key(Game.LEFT);                                  // "no" is preselected
        Thread.sleep(250);
        Game.key(Game.FIRE);
        // FIRE goes through the screens between the answer and the new rack until aiming (520) is
        // back.
        Table.fireUntil(520, 20000);
        assertFalse("a new break", GameCanvas.isBreakDone);
        assertFalse("ball 3 back in the rack", Table.ball(3).pocketed);
        assertEquals(0, GameCanvas.currentPlayer);
    }

    @Test
    public void a3_quitAsksThenGoesToTheMainMenu() throws Exception {
        openMenuAt(4);
        assertTrue("question", Game.until(60, 3000));
        Thread.sleep(400);
        Game.key(Game.LEFT);                                  // "no" is preselected
        Thread.sleep(250);
        Game.key(Game.FIRE);
        assertTrue("main menu, now at " + GameCanvas.gameState2, Game.until(50, 15000));
    }
}
