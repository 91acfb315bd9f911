/*
 * MIDlet lifecycle entry: the constructor records the singleton and builds the Launcher, startApp
 * starts it, pauseApp sets the paused flag, and destroyApp may issue a platform request, clears
 * the display and drops the launcher.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftMDP2 extends MIDlet
{
  public static GloftMDP2 instance;
  static Display display;
  static GameCanvas screen;
  private static Launcher game;
  /**
   * Starts true, so the flag reads paused until other code clears it.
   */
  public static volatile boolean paused = true;
  public static volatile boolean ready;

  public GloftMDP2()
  {
    instance = this;
    game = new Launcher();
  }

  public void startApp()
  {
    // The launcher is null once destroyApp has run, so a later start does nothing.
    if (game != null)
      game.start();
  }

  public void pauseApp()
  {
    notifyPaused();
    paused = true;
  }

  public void destroyApp(boolean unconditional)
  {
    // Open the pending platform request (if any) before shutting down
    if ((game != null) && (c.a != null) && (c.a.length() > 2)) {
      try {
        // Any exception is ignored so the display is still cleared and destruction still
        // completes.
        instance.platformRequest(c.a); 
      } catch (Exception ignored) {
      }
    }
    Display localDisplay = Display.getDisplay(this);
    if (localDisplay != null)
      localDisplay.setCurrent(null);
    notifyDestroyed();
    game = null;
  }
}
