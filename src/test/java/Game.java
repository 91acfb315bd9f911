import java.lang.reflect.Method;

/**
 * Test helper: starts the MIDlet GloftMDP2 once per JVM in MicroEmulator's headless host at 640x480 with a record
 * store in memory, and drives it as a player would: key presses, pointer taps, waiting for a state.
 */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = 6, SOFT_RIGHT = 4;

    static synchronized void start() throws Exception {
        if (GloftMDP2.screen != null) return;
        System.setProperty("java.awt.headless", "true");
        Thread host = new Thread() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--propertiesjad", "GloftMDP2.jad", "--rms", "memory", "--appclassloader", "system",
                        "--resizableDevice", "640", "480", "GloftMDP2"});
            }
        };
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 20000;
        while (GloftMDP2.screen == null && System.currentTimeMillis() < end) Thread.sleep(20);
    }

    /** Waits until the game is in this state; false when it isn't within ms. */
    static boolean until(int state, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (GameCanvas.gameState2 != state) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(10);
        }
        return true;
    }

    static void key(int code) throws InterruptedException {
        GloftMDP2.screen.keyPressed(code);
        Thread.sleep(150);
        GloftMDP2.screen.keyReleased(code);
        Thread.sleep(150);
    }

    static void tap(int x, int y) throws Exception {
        pointer("pointerPressed", x, y);
        Thread.sleep(150);
        pointer("pointerReleased", x, y);
        Thread.sleep(150);
    }

    private static void pointer(String name, int x, int y) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod(name, int.class, int.class);
        m.setAccessible(true);
        m.invoke(GloftMDP2.screen, x, y);
    }

    /** Starts the game and goes through the start screens to the main menu (state 50). */
    static boolean toMainMenu() throws Exception {
        start();
        long end = System.currentTimeMillis() + 30000;
        while (GameCanvas.gameState2 != 50 && System.currentTimeMillis() < end) {
            key(FIRE);
        }
        return GameCanvas.gameState2 == 50;
    }

    /** From the main menu into career without a profile: the own-character screen (150), ready for keys. */
    static boolean toCareerCharacters() throws Exception {
        if (!toMainMenu()) return false;
        key(DOWN);
        key(FIRE);
        boolean in = until(150, 15000);
        Thread.sleep(500); // the screen takes keys once its setup frames have run
        return in;
    }

    /** From the start through Help's tutorial list to tutorial item's own screen (630), ready for FIRE. */
    static boolean toTutorial(int item) throws Exception {
        if (!toMainMenu()) return false;
        for (int i = 0; i < 4; i++) key(DOWN);
        key(FIRE);
        if (!until(120, 5000)) return false;            // help
        for (int i = 0; i < 3; i++) key(DOWN);
        key(FIRE);
        if (!until(130, 5000)) return false;            // the tutorials
        Thread.sleep(500);
        for (int i = 0; i < item; i++) press(DOWN);
        key(FIRE);
        if (!until(800, 15000)) return false;           // the loader, then its intro
        Thread.sleep(500);
        for (int i = 0; i < 5 && GameCanvas.gameState2 != 630; i++) key(FIRE);
        return until(630, 5000);
    }

    /** A key press, then the time a screen's input lock after a move (initState(5): five frames) takes. */
    static void press(int code) throws Exception {
        Game.key(code);
        Thread.sleep(400);
    }

    static Object call(String name) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(null);
    }

    /** In the career hub (110): scrolls right to the location that many places on and opens it. */
    static void openHubLocation(int steps) throws Exception {
        Thread.sleep(1500); // the hub acts once its scroll has settled
        for (int i = 0; i < steps; i++) {
            key(RIGHT);
            Thread.sleep(800);
        }
        Thread.sleep(800);
        key(FIRE);
    }
}
