/*
 * Replaces System.out with a stream that copies every byte into a shared buffer and on to the real
 * console, then starts the game and reads the logged state numbers back from that buffer. The
 * tests run in name order: the first-run test starts the game, and the two later ones reuse it
 * through Game.toMainMenu to check that suspension by hideNotify or by the host's pauseApp and
 * startApp stops and restarts frames and keys.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start of the game as a new user sees it: a first run (record store in memory) up to the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    /** Everything the game prints, also passed on to the real console. */
    private static final StringBuffer console = new StringBuffer();

    /**
     * Scans the whole buffer on each call, so the list holds every logged state since the stream
     * was swapped, in order.
     */
    private static List<Integer> statesShown() {
        List<Integer> states = new ArrayList<Integer>();
        Matcher m = Pattern.compile("Current game state: (-?\\d+)").matcher(console);
        while (m.find()) states.add(Integer.valueOf(m.group(1)));
        return states;
    }

    @Test
    public void firstRunGoesThroughTheLanguageMenuAndTheSplashToTheMainMenu() throws Exception {
        final PrintStream out = System.out;
        // Swapped before Game.start so the first state lines are captured; each byte is appended
        // as one char.
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                console.append((char) b);
                out.write(b);
            }
        }, true));
        Game.start();
        assertTrue("the language menu comes by itself on a first run", Game.until(1200, 30000));
        Thread.sleep(300);
        Game.key(-7); // the emulator's right soft key: back, refused until a language is chosen
        assertEquals(1200, GameCanvas.gameState2);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        assertTrue("the splash leads to the main menu by itself", Game.until(50, 15000));
        // An exact match: any extra, missing or reordered state on the way to the menu fails the
        // test.
        assertArrayEquals(new Object[] {0, 5, 10, 20, 1200, 40, 50}, statesShown().toArray());
        assertEquals("the second row is language 1", 1, GameCanvas.languageIndex);
        assertEquals("kept as language + 1 for the next start", 2, GameCanvas.langEntries[0]);
    }

    @Test
    public void hiddenGamePausesAndGoesOnWhenShownAgain() throws Exception {
        assertTrue(Game.toMainMenu());
        GloftMDP2.screen.hideNotify();
        assertTrue(GameCanvas.isSuspended);
        Thread.sleep(200);
        // The 200 ms wait lets a frame already under way finish before the count is taken.
        int frames = GameCanvas.frameCount;
        Thread.sleep(300);
        assertEquals("no frames while hidden", frames, GameCanvas.frameCount);
        GloftMDP2.screen.showNotify();
        Thread.sleep(300);
        assertFalse(GameCanvas.isSuspended);
        assertTrue("frames go on", GameCanvas.frameCount > frames);
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        assertTrue("keys work again: options", Game.until(70, 5000));
        Game.key(-7); // the emulator's right soft key goes back
        assertTrue(Game.until(50, 5000));
    }

    @Test
    public void pausedAndStartedAgainByTheHostTheGameGoesOn() throws Exception {
        assertTrue(Game.toMainMenu());
        // Gets the emulator's access object for the running MIDlet, so pauseApp and startApp go
        // through the same path the host uses.
        org.microemu.MIDletAccess host = org.microemu.MIDletBridge.getMIDletAccess(org.microemu.MIDletBridge.getCurrentMIDlet());
        host.pauseApp(); // what the emulator's window does when minimised, then restored
        host.startApp();
        Thread.sleep(500);
        assertFalse(GameCanvas.isSuspended);
        int cursor = GameCanvas.menuCursor;
        Game.press(Game.DOWN);
        assertTrue("a key moves the menu cursor", GameCanvas.menuCursor != cursor);
    }
}
