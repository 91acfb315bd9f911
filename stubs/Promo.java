import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the promotion ("more games") service, which is not part of this project. It offers
 * no promotion: main-menu items 15 and 16 are left out, and its
 * screens (states 1000 and 1150) draw nothing and leave at once on their first update.
 */
final class Promo
{
    static void init(MIDlet midlet, Display display, int width, int height) {}

    /** Item 15 is not added to the main menu. */
    static boolean isFirstItemEnabled() { return false; }

    /** Item 16 is not added to the main menu. */
    static boolean isSecondItemEnabled() { return false; }

    static boolean isOptionAvailable() { return false; }

    static boolean isIgpLiveAvailable() { return false; }

    /** Update of the promotion screen with the action code of the keys; true = screen finished. */
    static boolean isActionKey(int action) { return true; }

    static void storeValue(String key, int language) {}

    static void flushState() {}

    static void paint(Graphics g) {}

    static void onPointerPressed(int x, int y) {}

    static void onPointerReleased(int x, int y) {}

    static void onPointerDragged(int x, int y) {}
}
