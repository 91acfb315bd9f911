/*
 * Starts the emulator headless on a background daemon thread with a resizable 480 x 640 device,
 * then polls GameCanvas.s_GoToLandscapemode every 20 ms for up to 20 seconds. The flag ends the
 * wait as soon as paint sets it, and the screen's width is then compared with screenHeight.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** On a portrait canvas (480 x 640) paint() shows the "not supported in portrait mode" warning instead of the game. */
public class PortraitTest {

    @Test
    public void aPortraitCanvasGetsTheWarning() throws Exception {
        // Set before the host thread starts, so the emulator sees it when it first uses AWT.
        System.setProperty("java.awt.headless", "true");
        Thread host = new Thread() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--propertiesjad", "GloftMDP2.jad", "--rms", "memory",
                        "--appclassloader", "system", "--resizableDevice", "480", "640", "GloftMDP2"});
            }
        };
        // A daemon thread does not keep the JVM alive once the test ends.
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 20000;
        while (!GameCanvas.s_GoToLandscapemode && System.currentTimeMillis() < end) Thread.sleep(20);
        assertTrue("paint took the portrait branch", GameCanvas.s_GoToLandscapemode);
        assertTrue(GloftMDP2.screen.getWidth() == GameCanvas.screenHeight);
    }
}
