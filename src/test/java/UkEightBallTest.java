import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Quick match of UK 8-ball against the CPU: the group is chosen after the break, a foul (a jump shot is one) gives the other side two visits. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UkEightBallTest {

    @Test
    public void a1_groupIsChosenAfterTheBreak() throws Exception {
        Table.startMatch(0, 1);
        assertEquals(1, GameCanvas.ruleSet);
        assertFalse(GameCanvas.isBreakDone);           // a break that pots a ball: the breaker plays on and chooses
        assertTrue(GameCanvas.hasBoard);
        Table.recordPotted(10, 0);                     // the breaker's list already holds a ball of each group
        Table.recordPotted(3, 0);
        Table.lineUpClear(Table.ball(1), 25, 35);
        Table.shoot(5000);
        assertTrue(Table.ball(1).pocketed);
        int[] potted = GameCanvas.ballTouchCounts[0].clone();
        Object[] icons = GameCanvas.ballTouchSprites[0].clone();
        int count = GameCanvas.ballCountPerPlayer[0];
        int next = Table.next(10000);
        System.out.println("UK after pot: " + next + " masks " + GameCanvas.ballMasks[0] + " board " + GameCanvas.hasBoard);
        assertEquals(720, next);
        long end = System.currentTimeMillis() + 10000; // the first group offered
        while (GameCanvas.gameState2 == 720 && System.currentTimeMillis() < end) Game.key(Game.FIRE);
        assertTrue("at " + GameCanvas.gameState2, GameCanvas.gameState2 == 520 || GameCanvas.gameState2 == 530);
        assertEquals(0, GameCanvas.currentPlayer);   // a pot keeps the turn
        assertFalse(GameCanvas.hasBoard);              // the table is closed
        assertTrue(GameCanvas.ballMasks[0] == 254 || GameCanvas.ballMasks[0] == 65024);
        assertEquals(65278, GameCanvas.ballMasks[0] ^ GameCanvas.ballMasks[4]);
        int kept = 0;                                  // the other group's balls leave the list, the rest move up
        for (int i = 0; i < count; i++) {
            if ((GameCanvas.ballMasks[0] & 1 << potted[i]) == 0) continue;
            assertEquals(potted[i], GameCanvas.ballTouchCounts[0][kept]);
            assertSame(icons[i], GameCanvas.ballTouchSprites[0][kept++]);
        }
        assertEquals(kept, GameCanvas.ballCountPerPlayer[0]);
        if (GameCanvas.gameState2 == 530) Game.key(Game.SOFT_RIGHT);
        assertTrue(Game.until(520, 5000));
    }

    @Test
    public void a2_aFoulGivesTheOtherSideTwoVisits() throws Exception {
        Table.lineUpClear(null, 0, 40);
        Table.shoot(5000);
        assertTrue((GameCanvas.resultFlags & 0x40000) != 0);
        int next = Table.next(10000);
        assertEquals(1, GameCanvas.currentPlayer);
        assertEquals(2, GameCanvas.chances);
        assertTrue(next == 600 || next == 610);
    }

    @Test
    public void a2b_aJumpShotIsAFoul() throws Exception {
        Table.toHumanAim(0, 90000);
        Table.masse();
        Ball b = Table.ownBall(0);
        Table.lineUpClear(b, 25, 80);                  // a pot that is legal but for the jump
        Table.shoot(8000);
        assertTrue(b.pocketed);
        assertTrue("flags " + Integer.toHexString(GameCanvas.resultFlags), (GameCanvas.resultFlags & 0x40000) != 0);
        assertEquals(177, GameCanvas.primaryMessage);
        Table.next(10000);
        assertEquals("the other side's two visits", 1, GameCanvas.currentPlayer);
        assertEquals(2, GameCanvas.chances);
    }

    @Test
    public void a3_aSideWithSevenPottedPaintsAndPlaysOn() throws Exception {
        Table.toHumanAim(0, 90000);
        for (int id = 1; id <= 15; id++) {             // the CPU's whole group down, its icons in its panel
            if ((GameCanvas.ballMasks[4] & 1 << id) != 0) {
                Table.remove(id);
                Table.recordPotted(id, 1);
            }
        }
        assertTrue(GameCanvas.ballCountPerPlayer[1] >= 7);
        Table.lineUpClear(null, 0, 40);                // a foul: the CPU, seven icons up, takes the table
        Table.shoot(5000);
        long end = System.currentTimeMillis() + 40000;
        while (!(GameCanvas.currentPlayer == 1 && GameCanvas.gameState2 == 550) && System.currentTimeMillis() < end) Thread.sleep(10);
        assertEquals("the CPU shoots", 550, GameCanvas.gameState2);
    }
}
