import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Exit from the main menu asks first (60); yes ends the run loop and destroys the MIDlet. */
public class ExitTest {

    @Test
    public void yesToTheExitQuestionEndsTheGame() throws Exception {
        assertTrue("main menu", Game.toMainMenu());
        Thread.sleep(500);
        for (int i = 0; i < 6; i++) Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertTrue("the exit question", Game.until(60, 5000));
        Thread.sleep(500);
        Game.press(Game.LEFT); // from the preselected no to yes
        Game.press(Game.FIRE);
        assertTrue(Game.until(-1, 5000));
        Thread.sleep(500);
        java.lang.reflect.Field game = GloftMDP2.class.getDeclaredField("game");
        game.setAccessible(true);
        assertNull("destroyApp ran (it drops the starter)", game.get(null));
        assertEquals(-1, GameCanvas.gameState2);
    }
}
