import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The jump tutorial (the third in Help's list): ball 9 stands between the cue ball and ball 3. Aiming at the 9 turns
 * the cue onto the 3; a jump shot (masse mode on, the spin point in the middle) flies over the 9 and pots the 3.
 */
public class JumpTutorialTest {

    @Test
    public void theJumpTutorialIsPassedWithAJumpOverTheNine() throws Exception {
        assertTrue("help -> the third tutorial's screen", Game.toTutorial(2));
        assertEquals("the jump tutorial", 2, GameCanvas.difficulty);
        Thread.sleep(500);
        Game.key(Game.FIRE);
        assertTrue("-> aim", Game.until(520, 5000));
        Thread.sleep(300);
        while (GameCanvas.hasPendingDialog) Game.press(Game.FIRE);                // the aiming note
        for (int i = 0; i < 6 && GameCanvas.targetBall != -1; i++) Game.press('9'); // the next ball to aim at
        assertEquals("the 9 found, the cue turned onto the 3", -1, GameCanvas.targetBall);
        Table.masse();
        Ball nine = GameCanvas.ballArray[9];
        int x = nine.x, y = nine.y;
        Table.shoot(16000);
        assertTrue("the 3 potted", GameCanvas.ballArray[3].pocketed);
        assertTrue("over the 9, untouched", nine.x == x && nine.y == y);
        assertTrue("the result", Game.until(630, 15000));
        assertEquals("passed", 8, GameCanvas.resultFlags & 0x18);
        assertEquals("kept in the profile", 4, GameCanvas.tutorialsPassedMask & 4);
    }
}
