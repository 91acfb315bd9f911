import static org.junit.Assert.*;

import org.junit.Test;

/** Career tournament of four with rivals picked from the pub's visitors: size (140), pick or random (410), picks (190, 420), bracket rounds (200), prize (390). */
public class TournamentTest {

    @Test
    public void fourPlayersWithPickedRivals() throws Exception {
        assertTrue(Game.toMainMenu());
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        assertTrue(Game.until(150, 15000));
        Game.key(Game.FIRE);
        assertTrue(Game.until(160, 5000));
        for (int i = 0; i < 7; i++) GameCanvas.unlockedFlags[GameCanvas.neighborTable[GameCanvas.activeCharacter][i]] = true; // seven rivals won over
        Game.key(Game.FIRE);
        assertTrue(Game.until(110, 5000));
        Thread.sleep(1500);
        Game.key(Game.FIRE);
        assertTrue(Game.until(80, 5000));
        Game.key(Game.FIRE);
        assertTrue(Game.until(140, 5000));
        Game.press(Game.DOWN);
        Game.key(Game.FIRE);
        assertTrue("4 players -> pick or random", Game.until(410, 5000));
        Game.press(Game.DOWN);
        Game.key(Game.FIRE);
        assertTrue("pick rivals", Game.until(190, 5000));
        Thread.sleep(1500);
        for (int i = 0; i < 3; i++) {
            Game.key(Game.FIRE);
            Thread.sleep(1200);
        }
        assertTrue("-> the picks", Game.until(420, 5000));
        int[] picks = {GameCanvas.choiceList[0], GameCanvas.choiceList[1], GameCanvas.choiceList[2]};
        Game.key(Game.FIRE);
        assertTrue("-> bracket", Game.until(200, 5000));
        Thread.sleep(500);
        for (int p : picks) {
            boolean in = false;
            for (int v : GameCanvas.bracketZoneB) in |= v == p;
            assertTrue("picked rival " + p + " in the bracket", in);
        }
        int money = GameCanvas.money;
        for (int round = 0; round < 2; round++) {
            Thread.sleep(3000);
            Game.key(Game.FIRE);
            assertTrue("bracket -> versus", Game.until(210, 5000));
            Game.key(Game.FIRE);
            assertTrue("-> match", Game.until(505, 15000));
            CareerTest.endMatch(0);
            assertTrue("back to the bracket", Game.until(200, 10000));
        }
        Thread.sleep(3000);
        assertEquals(GameCanvas.activeCharacter, GameCanvas.bracketRound1[0]);
        int prize = GameCanvas.iconCount;
        assertTrue(prize > 0);
        Game.key(Game.FIRE);
        assertTrue("-> prize", Game.until(390, 5000));
        assertEquals(money + prize, GameCanvas.money);
        Game.key(Game.FIRE);
        assertTrue("prize -> hub", Game.until(110, 10000));
    }
}
