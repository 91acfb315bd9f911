import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Menu screens as the game draws and drives them after GloftMDP2 has started: the main menu's items open their
 * screens and back returns, touch finds the rows where the interface pack's frame set places them, a pack sprite
 * loads, caches and paints, and text is measured and wrapped by the font sprite's metrics.
 */
public class ScreensTest {

    @BeforeClass
    public static void start() throws Exception {
        assertTrue("main menu", Game.toMainMenu());
    }

    /** Main menu item id -> the state its screen runs in. */
    private static int screenOf(int item) {
        switch (item) {
            case 37: return 80;  // quick match: game type
            case 38: return 150; // career, first run: own character
            case 39: return 80;  // two players: game type
            case 40: return 70;  // options
            case 41: return 120; // extras / help
            case 42: return 290; // credits
            default: return 60;  // 43 exit: the question
        }
    }

    @Test
    public void mainMenuItemsOpenTheirScreensAndBackReturns() throws Exception {
        for (int item = 37; item <= 42; item++) {
            select(item);
            assertTrue("item " + item + " opens " + screenOf(item), Game.until(screenOf(item), 15000));
            Thread.sleep(800);
            Game.key(Game.SOFT_RIGHT);
            assertTrue("back from " + screenOf(item), Game.until(50, 15000));
        }
        // exit asks first; its preselected answer (no) returns to the menu
        select(43);
        assertTrue(Game.until(60, 5000));
        Thread.sleep(500);
        Game.key(Game.FIRE);
        assertTrue("no keeps the game", Game.until(50, 5000));
    }

    @Test
    public void touchFindsTheMenuRowsWhereTheFrameSetPlacesThem() throws Exception {
        for (int row = 0; row < 3; row++) {
            assertTrue(Game.until(50, 15000));
            Thread.sleep(500);
            // the rows are text elements of frame set 2 from element ballCount on, drawn 200 right of their x; they
            // show the items from menuScrollTop on, hidden ones left out
            int[] items = (int[]) get("characterNames"), flags = (int[]) get("ballScores");
            int slot = getInt("menuScrollTop");
            for (int r = 0; r <= row; slot++) {
                if ((flags[slot] & 1) == 0 && r++ == row) {
                    break;
                }
            }
            int el = getInt("ballCount") + row;
            int x = (Integer) call("getFrameX", el) + 200 + (Integer) call("getFrameWidth", el) / 2;
            int y = (Integer) call("getFrameY", el) + (Integer) call("getFrameHeight", el) / 2;
            Game.tap(x, y); // a tap marks the row and opens it on release
            assertTrue("row " + row + " at " + x + "," + y, Game.until(screenOf(items[slot]), 15000));
            Thread.sleep(800);
            Game.tap(620, 460); // the back corner
            assertTrue(Game.until(50, 15000));
        }
    }

    @Test
    public void aSpriteFromAPackLoadsCachesAndPaints() throws Exception {
        // sprites[3] is /menu entry 3 as the menu loader read it and built its cache; frame 19 is the soft-key icon
        Sprite s = ((Sprite[]) get("sprites"))[3];
        int f = 19, w = s.getFrameWidth(f), h = s.getFrameHeight(f);
        assertTrue(w > 0 && h > 0);
        int[] cache = s.pixels[0][f];
        assertNotNull("cache of palette 0", cache);
        assertEquals(w * h, cache.length);
        int mx = s.frames[f][0], my = s.frames[f][1], colour = s.palettes[0][s.frames[f][4]];
        assertEquals(0xFF000000 | colour, cache[(my - s.frameY[f]) * w + mx - s.frameX[f]]);
        Image img = Image.createImage(640, 480);
        s.setPalette(0);
        s.paintFrame(img.getGraphics(), f, 595, 435, 0);
        int[] px = new int[1];
        img.getRGB(px, 0, 1, 595 + mx, 435 + my, 1, 1);
        assertEquals(colour, px[0] & 0xFFFFFF);
    }

    @Test
    public void textIsMeasuredAndWrappedByTheFontMetrics() throws Throwable {
        betweenPaints(() -> {
            Sprite[] fonts = (Sprite[]) get("fontArray");
            Sprite font = fonts[0];
            byte[] word = "T12".getBytes(), text = "T12 T50 T13".getBytes();
            int spacing = font.fontParams[1], wordWidth = -spacing;
            for (int i = 0; i < word.length; i++) {
                wordWidth += font.getFrameWidth(Sprite.charMap[word[i]] & 0xff) + spacing;
            }
            assertEquals(wordWidth, call("measureBytes", font, word));
            int twoWords = 2 * wordWidth + spacing + (font.widths[0] & 0xff) + spacing;
            assertEquals(twoWords, call("measureBytes", font, "T12 T50".getBytes()));
            // a box as wide as two words: the lines break after the second word; all lines fit one page
            int pages = (Integer) call("layoutTiles", fonts, null, text, 0, text.length, 0, twoWords, 1000);
            assertEquals(1, pages);
            int[] lineEnds = (int[]) get("inputQueue"), lineWidths = (int[]) get("inputTimes");
            assertEquals(7, lineEnds[0]);
            assertEquals(twoWords, lineWidths[0]);
            assertEquals(wordWidth, lineWidths[1]);
            // message boxes are sized by the page count: a box one line high needs two pages for it
            int lineHeight = font.heights[0] & 0xff;
            assertEquals(2, call("layoutTiles", fonts, null, text, 0, text.length, 0, twoWords, lineHeight));
            return null;
        });
    }

    /** Moves the main menu cursor to the item (down wraps) and confirms it. */
    private static void select(int item) throws Exception {
        assertTrue(Game.until(50, 15000));
        Thread.sleep(500);
        int i = java.util.Arrays.asList(box((int[]) get("characterNames"))).indexOf(item);
        for (int n = 0; getInt("menuCursor") != i && n < 10; n++) {
            int was = getInt("menuCursor");
            Game.key(Game.DOWN);
            for (long end = System.currentTimeMillis() + 2000; getInt("menuCursor") == was && System.currentTimeMillis() < end;) {
                Thread.sleep(10);
            }
        }
        assertEquals(i, getInt("menuCursor"));
        // the selection arrow (element 9) stands at the middle of the item's row; hidden items take no row
        int[] flags = (int[]) get("ballScores");
        int el = getInt("ballCount");
        for (int j = getInt("menuScrollTop"); j < i; j++) {
            el += flags[j] & 1 ^ 1;
        }
        Thread.sleep(300);
        short[][] set = (short[][]) get("currentFrames");
        assertEquals("arrow at item " + item, set[el][2] + set[el][4] / 2, set[9][2]);
        Game.key(Game.FIRE);
    }

    private static Integer[] box(int[] a) {
        Integer[] b = new Integer[a.length];
        for (int i = 0; i < a.length; i++) {
            b[i] = a[i];
        }
        return b;
    }

    private static Object get(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static int getInt(String name) throws Exception {
        return (Integer) get(name);
    }

    private static Object call(String name, Object... args) throws Exception {
        for (Method m : GameCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Runs the checks on the display's event thread, between two paints (paint uses the same text buffers). */
    private static void betweenPaints(final Callable<Void> checks) throws Throwable {
        final Throwable[] failure = new Throwable[1];
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(GloftMDP2.instance).callSerially(() -> {
            try {
                checks.call();
            } catch (Throwable t) {
                failure[0] = t;
            }
            done.countDown();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        if (failure[0] != null) {
            throw failure[0];
        }
    }
}
