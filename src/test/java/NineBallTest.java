import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Quick match of 9-ball against the CPU: the lowest ball must be hit first, a 9 potted on a foul is spotted again, and the 9 potted legally wins the frame. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NineBallTest {

    @Test
    public void a1_hittingAnotherThanTheLowestBallFirstIsAFoul() throws Exception {
        Table.startMatch(0, 2);
        assertEquals(2, GameCanvas.ruleSet);
        GameCanvas.isBreakDone = true;
        assertEquals(1, GameCanvas.cueColorIndex);
        Table.recordPotted(9, 0);                   // side 0's list of potted balls holds a 9 before a 4
        Table.recordPotted(4, 0);
        Object four = GameCanvas.ballTouchSprites[0][1];
        Table.lineUpClear(Table.ball(2), 25, 35);
        Table.shoot(5000);
        String st = "flags " + Integer.toHexString(GameCanvas.resultFlags);
        assertTrue(st, (GameCanvas.resultFlags & 0x44000) != 0);
        assertEquals(600, Table.next(10000));
        assertEquals(1, GameCanvas.currentPlayer);
        assertEquals("the foul takes the 9 out of the list; the 4 moves up", 4, GameCanvas.ballTouchCounts[0][0]);
        assertSame("with its icon", four, GameCanvas.ballTouchSprites[0][0]);
        for (int i = 0; i < GameCanvas.ballCountPerPlayer[0]; i++) assertNotEquals(9, GameCanvas.ballTouchCounts[0][i]);
    }

    @Test
    public void a2_aNinePottedOnAFoulIsSpottedAgain() throws Exception {
        Table.toHumanAim(0, 90000);
        assertTrue(GameCanvas.cueColorIndex < 9);
        Table.lineUpClear(Table.ball(9), 25, 35);  // the 9 hit first: a foul
        Table.shoot(5000);
        assertTrue((GameCanvas.resultFlags & 2) != 0);
        Table.next(10000);
        Ball nine = Table.ball(9);
        assertFalse(nine.pocketed || nine.hidden);
        assertEquals(1, GameCanvas.currentPlayer);
    }

    @Test
    public void a3_theNineBallPottedLegallyWinsTheFrame() throws Exception {
        Table.remove(9);                            // off the table for the CPU's visit, which may then not win the frame
        Table.toHumanAim(0, 90000);
        for (int i = 1; i <= 8; i++) Table.remove(i);
        GameCanvas.cueColorIndex = 9;
        Table.lineUpClear(Table.ball(9), 25, 35);
        Table.shoot(5000);
        assertTrue(Table.ball(9).pocketed);
        assertTrue(Game.until(580, 10000));
        assertEquals(0, GameCanvas.matchWinner);
        Table.fireUntil(280, 30000);
    }
}
