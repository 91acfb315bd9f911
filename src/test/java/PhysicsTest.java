import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The table's physics through a quick match: a shot from a given aim and power rolls, bounces off a rail and pots; a miss passes the turn. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PhysicsTest {

    static boolean railHit(int id) {
        for (int i = 0; i < GameCanvas.ballHistoryCount; i++)
            if (GameCanvas.ballHistory[i][0].id == id && GameCanvas.ballHistory[i][1].type == 8) return true;
        return false;
    }

    @Test
    public void a1_theCueBallBouncesOffTheRailAndAMissPassesTheTurn() throws Exception {
        Table.startMatch(0, 0);
        GameCanvas.isBreakDone = true;
        Table.put(GameCanvas.cueBall, 145 << 14, -420 << 14);
        Table.aim(1, 0);
        Table.shoot(8000);
        assertTrue(railHit(0));
        int x = GameCanvas.cueBall.x >> 14;
        assertTrue("x " + x, x > 60 && x < 240);    // came back off the rail at x 257
        assertFalse(GameCanvas.cueBall.pocketed);
        Table.next(10000);
        assertEquals(1, GameCanvas.currentPlayer); // no ball hit: the CPU plays on
    }

    @Test
    public void a2_aBallSentAtAPocketDropsAndThePotterPlaysOn() throws Exception {
        Table.toHumanAim(0, 90000);
        GameCanvas.hasBoard = true;
        Table.lineUpClear(Table.ball(3), 25, 35);
        int cueX = GameCanvas.cueBall.x;
        Table.shoot(5000);
        assertTrue(Table.ball(3).pocketed);
        assertTrue(GameCanvas.cueBall.x != cueX);
        Table.next(10000);
        assertEquals(0, GameCanvas.currentPlayer);
    }
}
