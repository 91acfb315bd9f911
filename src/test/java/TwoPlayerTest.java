import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Two players on one device (US 8-ball): the in-game menu opens and resumes, the turn passes, a scratch gives ball in hand at the fixed spot, and the frame ends in 320. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TwoPlayerTest {

    @Test
    public void a1_inGameMenuOpensAndResumes() throws Exception {
        Table.startMatch(2, 0);
        assertEquals(1, GameCanvas.gameMode);
        assertEquals(-1, GameCanvas.dialogArgs[0]);
        assertEquals(-1, GameCanvas.dialogArgs[1]);
        for (int i = 0; i < 3 && GameCanvas.gameState2 != 300; i++) {  // a hint up at 520 takes the first press
            Game.key(Game.SOFT_LEFT);
            Game.until(300, 1000);
        }
        assertEquals(300, GameCanvas.gameState2);
        Table.fireUntil(520, 10000);
    }

    @Test
    public void a2_aScratchPassesTheTurnToTheSecondPlayer() throws Exception {
        GameCanvas.isBreakDone = true;
        Table.lineUpClear(null, 0, 40);
        Table.shoot(5000);
        int next = Table.next(10000);
        assertEquals(1, GameCanvas.currentPlayer);
        assertEquals(590, next == 510 ? 590 : next);
        Table.toHumanAim(1, 20000);
    }

    @Test
    public void a2b_afterAScratchInPlayTheOtherPlayersPlacementBeginsAtTheFixedSpot() throws Exception {
        GameCanvas.isBreakDone = true;             // the scratch on the first shot left the break to be played again
        Table.lineUpClear(null, 0, 40);
        Table.shoot(5000);
        assertTrue(GameCanvas.cueBall.pocketed);
        assertTrue(Game.until(510, 10000));
        assertEquals(0, GameCanvas.currentPlayer);
        Ball cue = GameCanvas.cueBall;
        String at = "placement begins at " + cue.x / 16384.0 + ", " + cue.y / 16384.0;
        assertTrue(at, cue.x == 145 << 14 && cue.y == -430 << 14);
        Table.toHumanAim(0, 20000);                // confirmed at once: the shot leaves from there
        assertTrue("aims from " + cue.x / 16384.0 + ", " + cue.y / 16384.0, cue.x == 145 << 14 && cue.y == -430 << 14);
    }

    @Test
    public void a3_theEightPottedEarlyGivesTheFrameToTheOtherPlayer() throws Exception {
        Table.lineUpClear(Table.ball(8), 25, 35);
        String before = "8 at " + (Table.ball(8).x >> 14) + "," + (Table.ball(8).y >> 14) + " cue " + (GameCanvas.cueBall.x >> 14) + "," + (GameCanvas.cueBall.y >> 14);
        Table.shoot(5000);
        assertTrue(before + " -> 8 at " + (Table.ball(8).x >> 14) + "," + (Table.ball(8).y >> 14) + " cue " + (GameCanvas.cueBall.x >> 14) + "," + (GameCanvas.cueBall.y >> 14), Table.ball(8).pocketed);
        boolean over = Game.until(580, 10000);
        assertTrue("at " + GameCanvas.gameState2 + " flags " + Integer.toHexString(GameCanvas.resultFlags), over);
        assertEquals(1, GameCanvas.matchWinner);
        assertTrue(Game.until(320, 20000));
    }
}
