import javax.microedition.lcdui.Display;

/**
 * The start: GloftMDP2.startApp calls a(). The first call creates the canvas, makes it current and
 * starts its thread; a later call (after pauseApp) makes it current again.
 */
final class e
{
    void a()
    {
        if (GloftMDP2.screen == null) {
            GloftMDP2.display = Display.getDisplay(GloftMDP2.instance);
            GloftMDP2.screen = new GameCanvas();
            GloftMDP2.display.setCurrent(GloftMDP2.screen);
            new Thread(GloftMDP2.screen).start();
        } else {
            GloftMDP2.display.setCurrent(GloftMDP2.screen);
        }
    }
}
