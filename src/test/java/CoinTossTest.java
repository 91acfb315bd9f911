import static org.junit.Assert.*;

import java.lang.reflect.Method;
import org.junit.Test;

/** Two players at UK 8-ball: a coin toss (710) decides who breaks; the guessing player breaks when the coin shows the guess. */
public class CoinTossTest {

    @Test
    public void theTossDecidesWhoBreaks() throws Exception {
        assertTrue(Game.toMainMenu());
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        assertTrue(Game.until(80, 8000));
        Thread.sleep(500);
        Game.key(Game.DOWN);                        // UK 8-ball
        long end = System.currentTimeMillis() + 30000;
        while (GameCanvas.gameState2 != 710 && System.currentTimeMillis() < end) Game.key(Game.FIRE);
        assertEquals(710, GameCanvas.gameState2);
        Thread.sleep(1000);
        Game.press(Game.FIRE);                      // the first side of the coin
        assertTrue(Game.until(510, 10000) || Game.until(520, 1000));
        Method m = GameCanvas.class.getDeclaredMethod("getElementAnimId", int.class, int.class);
        m.setAccessible(true);
        int shown = GameCanvas.characterTypes[(Integer) m.invoke(null, 13, 7)];
        assertEquals(shown == GameCanvas.choiceAnswer ? 0 : 1, GameCanvas.currentPlayer);
        assertFalse(GameCanvas.coinTossPending);
        assertEquals("the coin was still: its new animation carries no play-once flag", 0, GameCanvas.tileLayers[13][7][5] & 0x200);
    }
}
