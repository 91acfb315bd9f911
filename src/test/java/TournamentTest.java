/*
 * Drives a career through key presses and checks each step by polling the canvas state with
 * Game.until. The tests run in name order and share the game's static state: the first ends at the
 * hub with seven visitors won over, which the four-player tournament needs for its three picks,
 * and the last starts from the hub again. betMatchWon is the shared route from the hub through the
 * rival shop to a won bet match. Results are read straight from GameCanvas statics, such as money
 * before and after the prize.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A visiting rival won over by a bet (230, 220, 700), then a career tournament of four with rivals picked from the pub's visitors: size (140), pick or random (410), picks (190, 420), bracket rounds (200), prize (390). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TournamentTest {

    @Test
    public void a_aBetWonAgainstAVisitorWinsHimOver() throws Exception {
        assertTrue(Game.toCareerCharacters());
        Game.key(Game.FIRE);
        // FIRE leads through state 160 to the hub (110), and the pause gives 160 time to take the
        // second press.
        assertTrue(Game.until(160, 5000));
        Thread.sleep(500);
        Game.key(Game.FIRE);
        assertTrue(Game.until(110, 5000));
        // Counted before the bet so the check can expect exactly one more visitor afterwards.
        int visitors = (Integer) Game.call("countUnlocked");
        betMatchWon(-1, 230);
        assertTrue("results -> back in the rival shop", Game.until(230, 1000));
        assertEquals("one more visitor", visitors + 1, Game.call("countUnlocked"));
        // The flags of the active character's first seven neighbours are set directly, so the
        // tournament has rivals to pick from.
        for (int i = 0; i < 7; i++) GameCanvas.unlockedFlags[GameCanvas.neighborTable[GameCanvas.activeCharacter][i]] = true; // seven won over
        // At most three SOFT_RIGHT presses a second apart, stopping early once the hub is reached;
        // the assertion below catches a miss.
        for (int i = 0; i < 3 && GameCanvas.gameState2 != 110; i++) { // back through the game type (80)
            Thread.sleep(1000);
            Game.press(Game.SOFT_RIGHT);
        }
        assertTrue("hub", Game.until(110, 5000));
    }

    @Test
    public void b_fourPlayersWithPickedRivals() throws Exception {
        Thread.sleep(1500);
        for (int i = 0; i < 2; i++) {   // the hub's first place, the tournament
            Game.key(Game.LEFT);
            Thread.sleep(800);
        }
        Thread.sleep(1000);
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
        // The three picks are copied at state 420, so they can be checked against bracketZoneB
        // once the bracket is shown.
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
        // Four players need two wins; each match is ended with endMatch(0) and play returns to the
        // bracket.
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
        // After both wins, bracketRound1[0] must hold the player, and iconCount the prize shown
        // before state 390.
        assertEquals(GameCanvas.activeCharacter, GameCanvas.bracketRound1[0]);
        int prize = GameCanvas.iconCount;
        assertTrue(prize > 0);
        Game.key(Game.FIRE);
        assertTrue("-> prize", Game.until(390, 5000));
        // Money rises by exactly the prize: 500 plus a prize of 200 gives 700.
        assertEquals(money + prize, GameCanvas.money);
        Game.key(Game.FIRE);
        assertTrue("prize -> hub", Game.until(110, 10000));
    }

    @Test
    public void c_aBetWonThatReachesTheLastRivalUnlocksTheFinalReward() throws Exception {
        betMatchWon(8, 440); // the level before the last rival's
        assertTrue("results -> the final-reward screen", Game.until(440, 1000));
        // Bit 4 is mask 16 in unlockedAchievements.
        assertTrue("its achievement", (GameCanvas.unlockedAchievements & 1 << 4) != 0);
    }

    /** From the hub: the rival shop's first rival, a bet match won (at that level unless -1), then on to state next. */
    private static void betMatchWon(int level, int next) throws Exception {
        Game.openHubLocation(2);
        assertTrue(Game.until(80, 5000));
        Game.key(Game.FIRE);
        assertTrue("rival shop", Game.until(230, 5000));
        Thread.sleep(500);
        Game.key(Game.FIRE);
        assertTrue("the rival's card", Game.until(220, 5000));
        Thread.sleep(500);
        Game.key(Game.FIRE);
        assertTrue("versus", Game.until(210, 5000));
        Game.key(Game.FIRE);
        assertTrue("bet", Game.until(700, 15000));
        Thread.sleep(500);
        Game.key(Game.FIRE);
        assertTrue("match", Game.until(505, 5000));
        // A level of -1 leaves playerCharacters[1] as it is; c sets 8 before the match ends.
        if (level >= 0) GameCanvas.playerCharacters[1] = level;
        CareerTest.endMatch(0);
        // FIRE is pressed once a second for up to 60 seconds until state next shows; callers
        // assert the state afterwards.
        long end = System.currentTimeMillis() + 60000;
        while (GameCanvas.gameState2 != next && System.currentTimeMillis() < end) {
            Thread.sleep(1000);
            if (GameCanvas.gameState2 != next) Game.key(Game.FIRE);
        }
    }
}
