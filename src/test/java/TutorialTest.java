import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The first tutorial from Help: its message set, its target ball, and its pass (ball 3 potted) recorded in the
 * profile. The shot is a straight one set up through the game's statics and struck with the keys. The last
 * tutorial then starts with its own step not yet done.
 */
public class TutorialTest {

    @Test
    public void firstTutorialStartsWithItsMessagesAndPassesWhenBallThreeGoesIn() throws Exception {
        assertTrue("help -> the first tutorial's screen", Game.toTutorial(0));
        assertEquals("a tutorial", 5, GameCanvas.gameMode);
        assertArrayEquals("its messages: title 61 (the list's item), intro, target, pass, fail",
                new int[] {61, 532, 533, 534, 535}, GameCanvas.menuIds);
        assertEquals("its target ball", 3, GameCanvas.targetBall);
        Thread.sleep(500);
        Game.key(Game.FIRE);
        assertTrue("-> aim", Game.until(520, 5000));
        Thread.sleep(300);

        Ball p = GameCanvas.ballsSnapshot[0];
        int dx = (2400000 - p.x) / 6, dy = (-5200000 - p.y) / 6;
        GameCanvas.ballArray[3].setPosition(p.x + 2 * dx, p.y + 2 * dy);
        GameCanvas.ballArray[0].setPosition(p.x + 4 * dx, p.y + 4 * dy);
        Method aim = GameCanvas.class.getDeclaredMethod("aimCueAt", int.class, boolean.class);
        aim.setAccessible(true);
        aim.invoke(null, 3, true);
        for (int i = 0; i < 3 && GameCanvas.gameState2 != 530; i++) Game.key(Game.FIRE);
        assertTrue("aim -> power", Game.until(530, 5000));
        Thread.sleep(300);
        Game.key(Game.FIRE);
        assertTrue("the result", Game.until(630, 15000));
        assertEquals("passed", 8, GameCanvas.resultFlags & 0x18);
        assertEquals("kept in the profile", 1, GameCanvas.tutorialsPassedMask & 1);
        assertTrue("its target was aimed at", GameCanvas.isMatchEnd);
        Thread.sleep(500);
        Game.key(Game.FIRE);
        assertTrue("back to the tutorial list", Game.until(130, 15000));
        Thread.sleep(500);
        for (int i = 0; i < 4; i++) Game.press(Game.DOWN);
        Game.key(Game.FIRE);
        assertTrue("the last tutorial", Game.until(800, 15000));
        assertFalse("starts with its own target not yet aimed at (it fails without)", GameCanvas.isMatchEnd);
    }
}
