import javax.microedition.lcdui.Display;

/**
 * The start: GloftMDP2.startApp calls start(). The first call creates the canvas, makes it current and
 * starts its thread. A later call (after pauseApp) leaves a canvas that is still current alone: showing it again
 * would hide it right after, and the hide suspends the game.
 */
final class Launcher
{
    void start()
    {
        if (GloftMDP2.screen == null) {
            GloftMDP2.display = Display.getDisplay(GloftMDP2.instance);
            GloftMDP2.screen = new GameCanvas();
            GloftMDP2.display.setCurrent(GloftMDP2.screen);
            new Thread(GloftMDP2.screen).start();
        } else if (GloftMDP2.display.getCurrent() != GloftMDP2.screen) {
            GloftMDP2.display.setCurrent(GloftMDP2.screen);
        }
    }
}
