import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Career as a new user plays it (record store in memory, so a fresh profile): avatar, intro, the pub hub, a
 * two-player tournament to its match, the bracket after a won and a lost match, and training. The tests run in
 * order on one game. A match's end is set up through the game's statics (the winner in matchWinner, then game over
 * 580) instead of playing a whole frame.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest {

    /** From the hub (110, cursor on the tournament) through size (140) and bracket (200) to the match's intro. */
    private static void hubToTournamentMatch() throws Exception {
        Thread.sleep(1500); // the hub acts once its scroll has settled
        Game.key(Game.FIRE);
        assertTrue("tournament -> game type", Game.until(80, 5000));
        Game.key(Game.FIRE);
        assertTrue("game type -> tournament size", Game.until(140, 5000));
        Game.key(Game.FIRE); // the only size open with a new profile: two players
        assertTrue("size -> bracket", Game.until(200, 5000));
        assertEquals("two-player bracket", 2, GameCanvas.tournamentSizeIndex);
        Thread.sleep(1500); // the portraits are placed one by one
        Game.key(Game.FIRE);
        assertTrue("bracket -> versus screen", Game.until(210, 5000));
        Game.key(Game.FIRE);
        assertTrue("-> loader -> the rival's intro of the match", Game.until(505, 15000));
        assertEquals("a tournament match", 2, GameCanvas.gameMode);
    }

    /** The match ends with this side the winner (0 = the player): game over, post-match dialog, its confirm. */
    static void endMatch(int winner) throws Exception {
        GameCanvas.matchWinner = winner;
        Method m = GameCanvas.class.getDeclaredMethod("enterState", int.class);
        m.setAccessible(true);
        m.invoke(null, 580);
        assertTrue("game over -> post-match dialog", Game.until(506, 10000));
        Thread.sleep(500);
        Game.key(Game.FIRE);
    }

    @Test
    public void a0_aCharacterChosenAgainReplacesTheFirstChoice() throws Exception {
        assertTrue(Game.toCareerCharacters());
        Game.key(Game.FIRE);
        assertTrue(Game.until(160, 5000));
        Thread.sleep(500);
        Game.key(Game.SOFT_RIGHT);
        assertTrue("intro -> back to the characters", Game.until(150, 5000));
        Thread.sleep(500);
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        Game.key(Game.FIRE);
        assertTrue(Game.until(160, 5000));
        assertEquals("one starting rival in the pub", 1, Game.call("countUnlocked"));
        Thread.sleep(500);
        Game.key(Game.SOFT_RIGHT);
        assertTrue(Game.until(150, 5000));
        Thread.sleep(500);
        Game.key(Game.SOFT_RIGHT);
        assertTrue(Game.until(50, 5000));
    }

    @Test
    public void a_careerReachesATournamentMatch() throws Exception {
        assertTrue("career without a profile -> own character", Game.toCareerCharacters());
        Game.key(Game.FIRE);
        assertTrue("character -> intro", Game.until(160, 5000));
        Thread.sleep(500);
        Game.key(Game.FIRE);
        assertTrue("intro -> the hub", Game.until(110, 5000));
        assertTrue("the profile now exists", GameCanvas.hasCareerProfile);
        hubToTournamentMatch();
    }

    @Test
    public void b_aWonMatchMovesThePlayerOnAndTheFinalPaysThePrize() throws Exception {
        int money = GameCanvas.money;
        endMatch(0);
        assertTrue("back to the bracket", Game.until(200, 10000));
        Thread.sleep(800);
        assertEquals("the player moved on to the next round", 1, GameCanvas.tournamentRound);
        assertEquals("the final's slot holds the player", GameCanvas.activeCharacter, GameCanvas.bracketRound1[0]);
        Game.key(Game.FIRE);
        assertTrue("tournament won -> prize", Game.until(390, 5000));
        assertEquals("prize for a rival of the player's list", money + 85, GameCanvas.money);
        Game.key(Game.FIRE);
        assertTrue("prize -> hub", Game.until(110, 10000));
    }

    @Test
    public void c_aLostMatchEndsTheRunOnTheThirdLoss() throws Exception {
        hubToTournamentMatch();
        assertEquals("a new tournament", 0, GameCanvas.tournamentRound);
        GameCanvas.consecutiveFouls = 2;
        int money = GameCanvas.money;
        endMatch(1);
        assertTrue("the run is over: back to the hub", Game.until(110, 10000));
        assertEquals(3, GameCanvas.consecutiveFouls);
        assertEquals("no prize", money, GameCanvas.money);
    }

    @Test
    public void d_trainingStartsABetMatchAgainstTheTrickMaster() throws Exception {
        GameCanvas.achievementFlag = true; // training opens once every achievement set is complete
        Game.openHubLocation(3);
        assertTrue("hub -> challenges and training", Game.until(170, 5000));
        for (int i = 0; i < 4; i++) Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        assertTrue("training -> game type", Game.until(80, 5000));
        Game.key(Game.FIRE);
        assertTrue("-> loader -> bet", Game.until(700, 15000));
        assertEquals(3, GameCanvas.gameMode);
        assertEquals("the opponent is the trick master", 10, GameCanvas.achievementCount);
    }
}
