import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Quick match of US 8-ball against the CPU, through the game as GloftMDP2 starts it: a scratch, the CPU's turn, a foul on
 * the 8 and the CPU's ball in hand, then the 8-ball potted early ends the frame, and the results and the post-game menu
 * follow; then a new match opens with a firm break, which is legal. The tests run in order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchTest {

    @Test
    public void a0_theSpinButtonOpensSpinWhereTheContactPointMoves() throws Exception {
        Table.startMatch(0, 0);
        assertEquals("the first quick match's player", 9, GameCanvas.mapCursorX);
        Table.spin(Game.UP);
        assertTrue("moved up, and kept for the shot", GameCanvas.aimPos[1] < 0 && GameCanvas.aimPos[0] == 0);
    }

    @Test
    public void a1_scratchIsFoulAndGivesBallInHand() throws Exception {
        assertEquals(0, GameCanvas.ruleSet);
        assertEquals(-1, GameCanvas.dialogArgs[0]);
        assertEquals(0, GameCanvas.dialogArgs[1]);
        GameCanvas.isBreakDone = true;
        Table.lineUpClear(null, 0, 40);
        Table.shoot(5000);
        String st = "flags " + Integer.toHexString(GameCanvas.resultFlags) + " scratch " + GameCanvas.isScratch + " potted " + GameCanvas.bonusReady + " " + GameCanvas.cueBall.pocketed;
        assertTrue(st, GameCanvas.bonusReady);
        assertTrue(st, (GameCanvas.resultFlags & 0x40000) != 0); // fault: ball in hand for the other side
        assertTrue(st, (GameCanvas.resultFlags & 2) != 0);     // change of player
        int next = Table.next(10000);
        assertEquals(1, GameCanvas.currentPlayer);
        assertEquals(600, next);
        assertTrue(GameCanvas.hadFoul);                // no "frame without a foul" for this side
    }

    @Test
    public void a2_cpuTurnPlansShootsAndHandsBack() throws Exception {
        assertTrue(Game.until(550, 30000));
        assertEquals(1, GameCanvas.currentPlayer);
        assertFalse(GameCanvas.cueBall.hidden);       // placed again after the scratch, and drawn
        Table.toHumanAim(0, 90000);
    }

    @Test
    public void a2b_anUnlockSlidesItsPopupIntoViewWithItsTexts() throws Exception {
        GameCanvas.unlockedAchievements &= ~(1 << 20);
        Method unlock = GameCanvas.class.getDeclaredMethod("unlockAchievement", int.class);
        unlock.setAccessible(true);
        unlock.invoke(null, 20);
        int slot = 0;
        while (GameCanvas.achievementIds[slot] != 20) slot++;
        short[][] popups = GameCanvas.tileLayers[46];
        long end = System.currentTimeMillis() + 5000;
        while (popups[slot][2] != GameCanvas.achievementShownY && System.currentTimeMillis() < end) Thread.sleep(5);
        int y = popups[slot][2];
        assertEquals(GameCanvas.achievementShownY, y);
        assertTrue("slid down into view from " + GameCanvas.achievementHiddenY, y > GameCanvas.achievementHiddenY);
        Thread.sleep(200);
        assertEquals(341, popups[5 + 2 * slot][4]);
        assertEquals(342 + 20, popups[6 + 2 * slot][4]);
        assertEquals(y - 70, popups[6 + 2 * slot][2]);
        end = System.currentTimeMillis() + 15000;
        while (GameCanvas.pendingAchievements != 0 && System.currentTimeMillis() < end) Thread.sleep(50);
        assertTrue("and back out", popups[slot][2] <= GameCanvas.achievementHiddenY);
    }

    @Test
    public void a2c_afterAFoulTheCpuPlacesTheBallInHandOnTheTableAndItsShotIsJudgedOnItsOwnContacts() throws Exception {
        Ball cue = GameCanvas.cueBall;
        for (int id = 1, k = 0; id < 16; id++)         // the others in three rows, in the upper half
            if (id != 8) Table.put(Table.ball(id), 75 + 35 * (k % 5) << 14, -(200 + 50 * (k++ / 5)) << 14);
        Table.put(Table.ball(8), 145 << 14, -490 << 14);
        Table.put(cue, 145 << 14, -515 << 14);
        Table.aim(0, 1);
        Table.shoot(1500);                             // the 8 first, a foul: the CPU has the ball in hand
        assertTrue(Game.until(600, 10000));
        long end = System.currentTimeMillis() + 30000; // its planner imagines pots, each from a spot behind the ball
        while (GameCanvas.gameState2 == 600 && System.currentTimeMillis() < end) Thread.sleep(2);
        String at = "placed at " + cue.x / 16384.0 + ", " + cue.y / 16384.0;
        assertTrue(at, cue.x >= 581632 && cue.x <= 4218880 && cue.y >= -8691712 && cue.y <= -1810432); // 35.5-257.5, 110.5-530.5 px
        assertFalse(at + ", on a ball", Ball.isOverlapping(cue));
        assertTrue(Game.until(550, 60000));
        assertEquals(1, GameCanvas.currentPlayer);
        assertTrue(Game.until(560, 30000));
        int dropped = 0;                               // the record the rules read: each ball it drops did drop, once
        for (int i = 0; i < GameCanvas.ballHistoryCount; i++) {
            Ball b = GameCanvas.ballHistory[i][0];
            if (GameCanvas.ballHistory[i][1].type != 2 || b == GameCanvas.cueBall) continue;
            assertTrue("ball " + b.id + " recorded in a pocket but on the table", b.pocketed);
            assertEquals("ball " + b.id + " dropped twice", 0, dropped & 1 << b.id);
            dropped |= 1 << b.id;
        }
        Table.toHumanAim(0, 90000);
    }

    @Test
    public void a2d_aPotWithBackSpinUnlocksItsAchievement() throws Exception {
        assertEquals(0, GameCanvas.unlockedAchievements & 1 << 6);
        Table.spin(Game.DOWN);                         // the contact point below the middle
        assertTrue(GameCanvas.aimPos[1] > 0);
        Ball b = Table.ownBall(0);
        Table.lineUpClear(b, 25, 35);
        Table.shoot(5000);
        assertTrue(b.pocketed);
        assertTrue("flags " + Integer.toHexString(GameCanvas.resultFlags), Table.next(10000) != 600); // no foul left over from the 8 hit first
        assertTrue(GameCanvas.usingBackSpin);
        assertEquals(1 << 6, GameCanvas.unlockedAchievements & 1 << 6);
        Table.toHumanAim(0, 30000);
    }

    @Test
    public void a2e_aFullMessageQueueEmptiesAsItsMessagesTimeOut() throws Exception {
        Method add = GameCanvas.class.getDeclaredMethod("addTextMessage", int.class, int.class, int.class);
        add.setAccessible(true);
        for (int i = 0; i < 8; i++) add.invoke(null, 0, 665, 100);
        assertEquals(8, GameCanvas.messageCount);
        long end = System.currentTimeMillis() + 5000;
        while (GameCanvas.messageCount > 0 && System.currentTimeMillis() < end) Thread.sleep(10);
        assertEquals(0, GameCanvas.messageCount);
        assertEquals("the game goes on", 520, GameCanvas.gameState2);
    }

    @Test
    public void a3_eightBallPottedEarlyLosesTheFrame() throws Exception {
        Table.lineUpClear(Table.ball(8), 25, 35);
        Table.shoot(5000);
        assertTrue(Table.ball(8).pocketed);
        assertTrue(Game.until(580, 10000));
        assertEquals(1, GameCanvas.matchWinner);
        Table.fireUntil(280, 30000);
    }

    @Test
    public void a4_resultsLeadToThePostGameMenuAndBackToTheMainMenu() throws Exception {
        Table.fireUntil(320, 20000);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        long end = System.currentTimeMillis() + 20000;
        StringBuffer seen = new StringBuffer();
        int last = -1;
        while (System.currentTimeMillis() < end && GameCanvas.gameState2 != 50) {
            if (GameCanvas.gameState2 != last) { last = GameCanvas.gameState2; seen.append(" " + last); }
            Thread.sleep(20);
        }
        System.out.println("POSTGAME" + seen + " at " + GameCanvas.gameState2);
        assertEquals(50, GameCanvas.gameState2);
    }

    @Test
    public void a5_aFirmBreakFromTheStandardPositionIsLegal() throws Exception {
        Table.startMatch(0, 0);
        assertFalse(GameCanvas.isBreakDone);
        assertEquals(0, GameCanvas.currentPlayer);
        Table.shoot(11000);                            // about 70 % power; the cue ball and the aim as given
        String st = "flags " + Integer.toHexString(GameCanvas.resultFlags) + " power " + GameCanvas.shotPower;
        assertEquals(st, 0, GameCanvas.resultFlags & 0x600); // no re-rack: 4 balls reached a cushion, or one dropped
    }
}
