/*
 * Runs in name order on one two-player 9-ball match: a1 shoots the lag and steps on to the rack,
 * and a2 breaks from that rack, so a2 needs a1 to have run first. During the lag, paintScreen is
 * run once on the display thread so that a drawing failure fails the test.
 */
import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Display;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Two players at 9-ball: the lag decides the break, and after a legal break the player at the table is asked about a push-out (question 380/60). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NineBallTwoPlayerTest {

    @Test
    public void a1_theLagIsShotWithTheCueBallAloneAndTheTablePaints() throws Throwable {
        Table.startMatch(2, 2);
        assertFalse("lag", GameCanvas.isLagDone);
        // During the lag only the cue ball is in play; the 1 and the 9 stay hidden until the rack
        // is laid out.
        assertTrue(Table.ball(1).hidden && Table.ball(9).hidden);
        paintsOnTheDisplayThread();
        Table.shoot(3000);
        long end = System.currentTimeMillis() + 30000;
        while (!(GameCanvas.gameState2 == 520 && !Table.ball(1).hidden) && System.currentTimeMillis() < end) Game.key(Game.FIRE);
        assertEquals("the rack is up for the break", 520, GameCanvas.gameState2);
        assertTrue(GameCanvas.isLagDone);
    }

    @Test
    public void a2_afterALegalBreakThePlayerAtTheTableMayPushOut() throws Exception {
        Table.lineUpClear(Table.ball(1), 25, 35);  // a break that pots the 1: legal whatever the rack's jitter
        Table.shoot(5000);
        assertTrue(Table.ball(1).pocketed);
        assertTrue("push-out question", Game.until(60, 15000));
        assertEquals(9, GameCanvas.questionAction);
        Thread.sleep(500);
        Game.press(Game.FIRE);                      // yes
        assertTrue(Game.until(520, 10000));
        assertTrue(GameCanvas.hintsEnabled);
        int pusher = GameCanvas.currentPlayer;
        Table.shoot(1500);                          // the push-out
        assertTrue("the other player is asked to take the table", Game.until(60, 15000));
        assertEquals(10, GameCanvas.questionAction);
        assertEquals(1 - pusher, GameCanvas.currentPlayer);
        Thread.sleep(500);
        // RIGHT moves the answer from yes to no.
        Game.press(Game.RIGHT);                     // no: the pusher shoots again
        Game.press(Game.FIRE);
        assertTrue(Game.until(520, 10000));
        assertEquals(pusher, GameCanvas.currentPlayer);
    }

    /**
     * Queues paintScreen on the display's serial thread and waits up to 10 s for it; the cause is
     * taken from the reflection wrapper and thrown again here, so a failure inside painting fails
     * this test on the test thread.
     */
    private static void paintsOnTheDisplayThread() throws Throwable {
        final Throwable[] failure = new Throwable[1];
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(GloftMDP2.instance).callSerially(() -> {
            try {
                Game.call("paintScreen");
            } catch (Throwable t) {
                failure[0] = t.getCause() != null ? t.getCause() : t;
            }
            done.countDown();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        if (failure[0] != null) throw failure[0];
    }
}
