import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Challenges from the career hub: the list (170/180), the intro, a shot played on the table, and the challenge's
 * rules deciding it. Challenge 1 of group 1 asks for ball 3 in pocket 1 in one shot. The shot is a straight one set
 * up through the game's statics (balls placed, the cue aimed by the game's aimCueAt) and struck with the keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChallengeTest {

    /** Puts ball 3 between the cue ball and pocket p, on one line, and aims the cue at it. */
    private static void straightShotAt(int pocket) throws Exception {
        Ball p = GameCanvas.ballsSnapshot[pocket];
        int dx = (2400000 - p.x) / 6, dy = (-5200000 - p.y) / 6; // a sixth of the way toward the table's middle
        GameCanvas.ballArray[3].setPosition(p.x + 2 * dx, p.y + 2 * dy);
        GameCanvas.ballArray[0].setPosition(p.x + 4 * dx, p.y + 4 * dy);
        Method aim = GameCanvas.class.getDeclaredMethod("aimCueAt", int.class, boolean.class);
        aim.setAccessible(true);
        aim.invoke(null, 3, true);
        for (int i = 0; i < 3 && GameCanvas.gameState2 != 530; i++) Game.key(Game.FIRE); // the first closes the hint
        assertTrue("aim -> power", Game.until(530, 5000));
        Thread.sleep(300);
        Game.key(Game.FIRE);
    }

    /** From the challenge list, the selected challenge through its intro to the aim. */
    private static void startChallenge() throws Exception {
        Game.key(Game.FIRE);
        assertTrue("list -> loader -> intro -> challenge screen", Game.until(630, 15000));
        Thread.sleep(300);
        Game.key(Game.FIRE);
        assertTrue("-> aim", Game.until(520, 5000));
        assertEquals("a challenge", 4, GameCanvas.gameMode);
        assertEquals(0, GameCanvas.selectedChallenge);
        Thread.sleep(300);
    }

    @Test
    public void a_challengeFromTheListIsWonWhenItsBallGoesInItsPocket() throws Exception {
        assertTrue(Game.toMainMenu());
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        assertTrue(Game.until(150, 15000));
        Game.key(Game.FIRE);
        assertTrue(Game.until(160, 5000));
        Game.key(Game.FIRE);
        assertTrue("the hub", Game.until(110, 5000));
        Game.openHubLocation(3);
        assertTrue("hub -> challenge groups", Game.until(170, 5000));
        Game.key(Game.FIRE);
        assertTrue("group 1 -> its challenges", Game.until(180, 5000));
        assertEquals("only the first one is open", 1, GameCanvas.challengeProgress[0][0]);
        assertEquals(0, GameCanvas.challengeProgress[0][1]);
        int money = GameCanvas.money;
        startChallenge();
        straightShotAt(1);
        assertTrue("the result", Game.until(630, 15000));
        assertEquals("passed", 8, GameCanvas.resultFlags & 0x18);
        assertEquals("marked done", 2, GameCanvas.challengeProgress[0][0]);
        assertEquals("the prize is paid", money + 50, GameCanvas.money);
        Thread.sleep(500);
        Game.key(Game.FIRE);
        assertTrue("back to the list", Game.until(180, 15000));
    }

    @Test
    public void b_theChallengeFailsWhenItsBallGoesInAnotherPocket() throws Exception {
        int money = GameCanvas.money;
        startChallenge();
        straightShotAt(0);
        assertTrue("the result", Game.until(630, 15000));
        assertEquals("failed", 0x10, GameCanvas.resultFlags & 0x18);
        assertEquals("wrong pocket", 658, GameCanvas.primaryMessage);
        assertEquals("one failed try counted, still done", 1 << 2 | 2, GameCanvas.challengeProgress[0][0]);
        assertEquals("no prize", money, GameCanvas.money);
        Thread.sleep(500);
        Game.key(Game.FIRE);
        assertTrue("-> retry menu", Game.until(320, 5000));
    }

    @Test
    public void c_aRequiredBallInALockedPocketFailsTheChallenge() throws Exception {
        Thread.sleep(500);
        Game.key(Game.FIRE);                           // retry
        long end = System.currentTimeMillis() + 15000;
        while (GameCanvas.gameState2 != 520 && System.currentTimeMillis() < end) Game.key(Game.FIRE);
        assertTrue("-> aim", Game.until(520, 1000));
        GameCanvas.ballToPocket[3] = -1;               // any pocket but a locked one
        GameCanvas.lockedPockets = 1;                  // pocket 0
        straightShotAt(0);
        assertTrue("the result", Game.until(630, 15000));
        assertEquals("failed, and not won after all", 0x10, GameCanvas.resultFlags & 0x18);
        assertEquals(658, GameCanvas.primaryMessage);
        assertFalse("the ball does not count as a valid pot", GameCanvas.ballPocketedThisShot);
    }
}
