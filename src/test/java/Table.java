import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

/** Test helper for the match tests: reaches a human turn in a match and sets up shots through the game's statics. */
final class Table {
    static final int CENTRE_X = 145 << 14, CENTRE_Y = -320 << 14;

    /** Main menu item (0 quick match, 2 two players), then game type row of menu 80 (0 US 8-ball, 1 UK 8-ball, 2 9-ball),
     *  then on to the first aim (520) of player 0, who breaks with the ball in hand. */
    static void startMatch(int menuItem, int type) throws Exception {
        assertTrue(Game.toMainMenu());
        for (int i = 0; i < menuItem; i++) Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        assertTrue(Game.until(80, 8000));
        Thread.sleep(500); // the menu takes keys once its setup frames have run
        for (int i = 0; i < type; i++) Game.key(Game.DOWN);
        fireUntil(520, 30000);
    }

    static void fireUntil(int state, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (GameCanvas.gameState2 != state && System.currentTimeMillis() < end) Game.key(Game.FIRE);
        assertTrue("state " + state + " not reached, at " + GameCanvas.gameState2, GameCanvas.gameState2 == state);
    }

    static Ball ball(int id) {
        for (Ball b = Ball.firstBall; b != null; b = b.next) if (b.id == id) return b;
        return null;
    }

    /** A ball of side's group (any but the 8 on an open table) still on the table. */
    static Ball ownBall(int side) {
        for (int id = 1; id < 16; id++)
            if (id != 8 && (GameCanvas.ballMasks[side * 4] & 1 << id) != 0 && !ball(id).pocketed) return ball(id);
        return null;
    }

    /** The pocket nearest to table pixel (x, y). */
    static Ball pocket(int x, int y) {
        Ball best = null;
        long bd = Long.MAX_VALUE;
        for (Ball p = Ball.firstPocket; p != null; p = p.next) {
            long dx = (p.x >> 14) - x, dy = (p.y >> 14) - y, d = dx * dx + dy * dy;
            if (d < bd) { bd = d; best = p; }
        }
        return best;
    }

    /** Records ball id in side's list of potted balls (and its panel icon), through the game's recordPocketedBall. */
    static void recordPotted(int id, int side) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod("recordPocketedBall", int.class, int.class);
        m.setAccessible(true);
        m.invoke(null, id, side);
    }

    static void put(Ball b, int x, int y) {
        b.x = x; b.y = y; b.speed = 0; b.pocketed = false; b.hidden = false;
    }

    /** Takes ball id off the table as if potted earlier. */
    static void remove(int id) {
        Ball b = ball(id);
        b.pocketed = true; b.hidden = true; b.speed = 0;
        b.x = 20 << 14; b.y = -(20 + 12 * id) << 14;
    }

    /** Lines up `target` (null: the cue ball alone) on the first pocket whose path is clear of the other balls. */
    static void lineUpClear(Ball target, int d, int d2) {
        for (Ball p = Ball.firstPocket; p != null; p = p.next) {
            if (Math.abs((p.y >> 14) + 320) < 100) continue;   // corner pockets only
            int tx = p.x, ty = p.y;
            double ux = CENTRE_X - p.x, uy = CENTRE_Y - p.y, l = Math.sqrt(ux * ux + uy * uy);
            int cx = p.x + (int) (ux / l * ((d + d2) << 14)), cy = p.y + (int) (uy / l * ((d + d2) << 14));
            boolean clear = true;
            for (Ball b = Ball.firstBall; b != null; b = b.next)
                if (b != target && b != GameCanvas.cueBall && !b.pocketed && distToSegment(b.x, b.y, tx, ty, cx, cy) < (16 << 14)) clear = false;
            if (clear) { lineUp(target, p, d, d2); return; }
        }
        throw new AssertionError("no clear pocket");
    }

    static double distToSegment(double px, double py, double ax, double ay, double bx, double by) {
        double dx = bx - ax, dy = by - ay, t = ((px - ax) * dx + (py - ay) * dy) / (dx * dx + dy * dy);
        t = Math.max(0, Math.min(1, t));
        return Math.hypot(px - ax - t * dx, py - ay - t * dy);
    }

    /** Puts `target` d px from the pocket towards the table centre and the cue ball d2 px further, and aims at it. */
    static void lineUp(Ball target, Ball pocket, int d, int d2) {
        double ux = CENTRE_X - pocket.x, uy = CENTRE_Y - pocket.y, l = Math.sqrt(ux * ux + uy * uy);
        ux /= l; uy /= l;
        if (target != null) put(target, pocket.x + (int) (ux * (d << 14)), pocket.y + (int) (uy * (d << 14)));
        put(GameCanvas.cueBall, pocket.x + (int) (ux * ((d + d2) << 14)), pocket.y + (int) (uy * ((d + d2) << 14)));
        aim(-ux, -uy);
    }

    static void aim(double x, double y) {
        GameCanvas.cameraOffset[0] = (int) (x * 16384);
        GameCanvas.cameraOffset[1] = (int) (y * 16384);
    }

    /** From aim (520): opens spin (620) with its button, presses key, and confirms back to aim. */
    static void spin(int key) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        while (GameCanvas.gameState2 != 620 && System.currentTimeMillis() < end) Game.tap(GameCanvas.buttonX + 5, 420); // a hint up takes the first tap
        assertTrue("spin not opened, at " + GameCanvas.gameState2, GameCanvas.gameState2 == 620);
        while (GameCanvas.isFoulShown && System.currentTimeMillis() < end + 5000) Game.press(Game.FIRE); // a tutorial's note on spin
        Game.press(key);
        Game.press(Game.FIRE);
        assertTrue(Game.until(520, 3000));
    }

    /** From aim (520): masse mode on with the spin point in the middle, so the shot is a jump. */
    static void masse() throws Exception {
        spin('*');
        assertTrue(GameCanvas.cuePlaced);
    }

    /** From aim (520): confirms, waits in power (530) until the meter reaches power, shoots, and waits for the rules (560). */
    static void shoot(int power) throws Exception {
        fireUntil(530, 5000);
        long end = System.currentTimeMillis() + 5000;
        while (GameCanvas.shotPower < power && System.currentTimeMillis() < end) Thread.sleep(5);
        GloftMDP2.screen.keyPressed(Game.FIRE);
        assertTrue(Game.until(550, 3000));
        GloftMDP2.screen.keyReleased(Game.FIRE);
        assertTrue("shot not judged", Game.until(560, 30000));
    }

    /** Waits for the rules to choose the next state (560 left); returns it. */
    static int next(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (GameCanvas.gameState2 == 560 && System.currentTimeMillis() < end) Thread.sleep(10);
        return GameCanvas.gameState2;
    }

    /** Waits until player 0 (a key-driven side) aims again, answering questions and messages with FIRE. */
    static void toHumanAim(int side, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!(GameCanvas.gameState2 == 520 && GameCanvas.currentPlayer == side) && System.currentTimeMillis() < end) {
            int s = GameCanvas.gameState2;
            if (GameCanvas.currentPlayer == side && (s == 510 || s == 520 || s == 60 || s == 560)) Game.key(Game.FIRE);
            else Thread.sleep(20);
        }
        assertTrue("no aim for side " + side + ", at " + GameCanvas.gameState2, GameCanvas.gameState2 == 520 && GameCanvas.currentPlayer == side);
    }
}
