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

    @Test
    public void mainMenuItemsOpenTheirScreensAndBackReturns() throws Exception {
        // item row -> its screen: quick match 80, career 150 (first run: own character), two players 80, options 70,
        // extras 120, credits 290
        int[][] items = {{0, 80}, {1, 150}, {2, 80}, {3, 70}, {4, 120}, {5, 290}};
        for (int[] item : items) {
            select(item[0]);
            assertTrue("item " + item[0] + " opens " + item[1], Game.until(item[1], 15000));
            Thread.sleep(800);
            Game.key(Game.SOFT_RIGHT);
            assertTrue("back from " + item[1], Game.until(50, 15000));
        }
        // exit asks first; its preselected answer (no) returns to the menu
        select(6);
        assertTrue(Game.until(60, 5000));
        Thread.sleep(500);
        Game.key(Game.FIRE);
        assertTrue("no keeps the game", Game.until(50, 5000));
    }

    @Test
    public void touchFindsTheMenuRowsWhereTheFrameSetPlacesThem() throws Exception {
        assertTrue(Game.until(50, 15000));
        Thread.sleep(500);
        // the main menu's rows are text elements of frame set 2, from row element ballCount on, drawn at x + 200
        int first = getInt("ballCount");
        int[] expected = {80, 150, 80};
        for (int row = 0; row < 3; row++) {
            int x = (Integer) call("getFrameX", first + row) + 200 + (Integer) call("getFrameWidth", first + row) / 2;
            int y = (Integer) call("getFrameY", first + row) + (Integer) call("getFrameHeight", first + row) / 2;
            Game.tap(x, y); // the first tap marks the row, the second opens it
            Thread.sleep(300);
            Game.tap(x, y);
            assertTrue("row " + row + " at " + x + "," + y, Game.until(expected[row], 15000));
            Thread.sleep(800);
            Game.tap(620, 460); // back corner
            assertTrue(Game.until(50, 15000));
            Thread.sleep(500);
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
            // message boxes are sized by the page count: a box one line high needs two pages for it, a tall one one
            int lineHeight = font.heights[0] & 0xff;
            assertEquals(2, call("countTextLines", fonts, null, text, 0, text.length, 0, twoWords, lineHeight));
            assertEquals(1, call("countTextLines", fonts, null, text, 0, text.length, 0, twoWords, 1000));
            return null;
        });
    }

    /** Moves the main menu cursor to row i (down wraps) and confirms it. */
    private static void select(int i) throws Exception {
        assertTrue(Game.until(50, 15000));
        Thread.sleep(500);
        for (int n = 0; getInt("menuCursor") != i && n < 10; n++) {
            int was = getInt("menuCursor");
            Game.key(Game.DOWN);
            for (long end = System.currentTimeMillis() + 2000; getInt("menuCursor") == was && System.currentTimeMillis() < end;) {
                Thread.sleep(10);
            }
        }
        assertEquals(i, getInt("menuCursor"));
        Game.key(Game.FIRE);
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
