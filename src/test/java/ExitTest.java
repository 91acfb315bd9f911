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
        for (int i = 0; i < 6; i++) press(Game.DOWN);
        press(Game.FIRE);
        assertTrue("the exit question", Game.until(60, 5000));
        Thread.sleep(500);
        press(Game.LEFT); // from the preselected no to yes
        press(Game.FIRE);
        assertTrue(Game.until(-1, 5000));
        Thread.sleep(500);
        java.lang.reflect.Field game = GloftMDP2.class.getDeclaredField("game");
        game.setAccessible(true);
        assertNull("destroyApp ran (it drops the starter)", game.get(null));
        assertEquals(-1, GameCanvas.gameState2);
    }

    /** A key press, then the time a screen's input lock after a move (initState(5): five frames) takes. */
    static void press(int code) throws Exception {
        Game.key(code);
        Thread.sleep(400);
    }
}
