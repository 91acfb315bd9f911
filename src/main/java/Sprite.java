import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Sprite bank: frames, animations, palettes and font metrics of one pack entry.
 * Data format read by load(data, off), all numbers little-endian (u = unsigned, s = signed):
 *   u8  P                        palette count (paletteCount)
 *   u8  C                        colours per palette
 *   P*C * (u8 r, u8 g, u8 b)     the palettes, as RGB lists
 *   u16 F                        frame count
 *   F * frame:
 *       s16 x, s16 y             top-left of the frame rectangle, relative to the draw point
 *       u16 w, u16 h             frame size (widths[f], heights[f])
 *       u8  M                    module count (0 = a frame with a size and nothing painted, e.g. a space glyph)
 *       M * module:
 *           s16 x, s16 y         top-left of the module, relative to the draw point (getFrameModuleX)
 *           u16 w, u16 h         module size
 *           u8  c                colour index in the current palette; painted with fillRect
 *   u16 A                        animation count
 *   A * animation:
 *       u8  L                    length
 *       L * (u16 frame, u8 duration)   duration in update() calls, 0 = no advance
 *   s8  lineSpacing              gap between text lines (fonts)
 *   s8  fontParams[0..2]         [1] letter spacing after each glyph, [2] pen raise (fonts); [0] unused
 * Fonts: frame 0 is the space glyph; heights[0] is the line height and widths[0] the space width.
 * charMap (a raw pack entry, not a sprite) gives the glyph frame of each decoded code point.
 */
final class Sprite {

    final void load(byte[] d, int off)
    {
        paletteCount = d[off++] & 0xff;
        int colours = d[off++] & 0xff;
        palettes = new int[paletteCount][colours];
        for (int p = 0; p < paletteCount; p++)
        {
            for (int c = 0; c < colours; c++, off += 3)
            {
                palettes[p][c] = (d[off] & 0xff) << 16 | (d[off + 1] & 0xff) << 8 | d[off + 2] & 0xff;
            }
        }
        int n = u16(d, off);
        off += 2;
        frameX = new short[n];
        frameY = new short[n];
        widths = new short[n];
        heights = new short[n];
        frames = new short[n][];
        for (int f = 0; f < n; f++)
        {
            frameX[f] = (short)u16(d, off);
            frameY[f] = (short)u16(d, off + 2);
            widths[f] = (short)u16(d, off + 4);
            heights[f] = (short)u16(d, off + 6);
            short[] m = frames[f] = new short[(d[off + 8] & 0xff) * 5];
            off += 9;
            for (int k = 0; k < m.length; k += 5, off += 9)
            {
                m[k] = (short)u16(d, off);
                m[k + 1] = (short)u16(d, off + 2);
                m[k + 2] = (short)u16(d, off + 4);
                m[k + 3] = (short)u16(d, off + 6);
                m[k + 4] = (short)(d[off + 8] & 0xff);
            }
        }
        n = u16(d, off);
        off += 2;
        anims = new short[n][];
        for (int a = 0; a < n; a++)
        {
            short[] s = anims[a] = new short[(d[off++] & 0xff) * 2];
            for (int k = 0; k < s.length; k += 2, off += 3)
            {
                s[k] = (short)u16(d, off);
                s[k + 1] = (short)(d[off + 2] & 0xff);
            }
        }
        lineSpacing = d[off];
        fontParams = new byte[] { d[off + 1], d[off + 2], d[off + 3] };
    }

    private static int u16(byte[] d, int off)
    {
        return (d[off] & 0xff) | (d[off + 1] & 0xff) << 8;
    }

    // Builds pixels[pal][first..last] (last -1 = the last frame): ARGB of each frame, 0 where no module is.
    final void buildCache(int pal, int first, int last, int unused)
    {
        buildCache(pal, first, last, unused, this);
    }

    // The same, with the colours of palette pal of another sprite.
    final void buildCache(int pal, int first, int last, int unused, Sprite colours)
    {
        if (pixels == null)
        {
            pixels = new int[paletteCount][][];
        }
        if (pixels[pal] == null)
        {
            pixels[pal] = new int[frames.length][];
        }
        if (last < 0)
        {
            last = frames.length - 1;
        }
        for (int f = first; f <= last; f++)
        {
            int w = widths[f];
            int[] p = pixels[pal][f] = new int[w * heights[f]];
            short[] m = frames[f];
            for (int k = 0; k < m.length; k += 5)
            {
                int x0 = Math.max(0, m[k] - frameX[f]), x1 = Math.min(w, m[k] - frameX[f] + m[k + 2]);
                int y1 = Math.min(heights[f], m[k + 1] - frameY[f] + m[k + 3]);
                for (int y = Math.max(0, m[k + 1] - frameY[f]); y < y1; y++)
                {
                    for (int x = x0; x < x1; x++)
                    {
                        p[y * w + x] = 0xFF000000 | colours.palettes[pal][m[k + 4]];
                    }
                }
            }
        }
    }

    // The parsed tables are all this format keeps, and painting needs them: there is no raw data to drop.
    final void freeData()
    {
    }

    final void release()
    {
        pixels = null;
    }

    // -1 (no colour given: the 9-ball panels while no ball is the target, in the lag) takes the first palette.
    final void setPalette(int pal)
    {
        palette = pal < 0 ? 0 : pal;
    }

    // Paints frame f with its draw point at (x, y); flags are not used (no flipping in this format).
    final void paintFrame(Graphics g, int f, int x, int y, int flags)
    {
        int colour = g.getColor();
        short[] m = frames[f];
        for (int k = 0; k < m.length; k += 5)
        {
            g.setColor(palettes[palette][m[k + 4]]);
            g.fillRect(x + m[k], y + m[k + 1], m[k + 2], m[k + 3]);
        }
        g.setColor(colour);
    }

    final void drawAnim(Graphics g, int anim, int i, int x, int y, int flags)
    {
        paintFrame(g, anims[anim][i * 2], x, y, flags);
    }

    final void paintSequence(Graphics g, int anim, int x, int y, int flags)
    {
        drawAnim(g, anim, 0, x, y, flags);
    }

    final int getFrameCount(int anim)
    {
        return anims[anim].length >> 1;
    }

    final int getFrameDuration(int anim, int i)
    {
        return anims[anim][i * 2 + 1];
    }

    final int getFrameWidth(int f)
    {
        return widths[f];
    }

    final int getFrameHeight(int f)
    {
        return heights[f];
    }

    final int getFrameModuleX(int f, int module)
    {
        return frames[f][module * 5];
    }

    // out = {left, top, right, bottom} of frame f drawn at (x, y).
    final void getFrameRect(int[] out, int f, int x, int y, int flags)
    {
        out[0] = x + frameX[f];
        out[1] = y + frameY[f];
        out[2] = out[0] + widths[f];
        out[3] = out[1] + heights[f];
    }

    // The same for frame i of animation anim.
    final void getAnimFrameRect(int[] out, int anim, int i, int x, int y, int flags)
    {
        getFrameRect(out, anims[anim][i * 2], x, y, flags);
    }

    final int getHeight()
    {
        return heights[0] & 0xff;
    }

    // rgbBuffer is allocated by the caller; there is nothing else to set up.
    static void initBuffer()
    {
    }

    // Fills a rectangle with an ARGB colour, blending by its alpha: rgbBuffer holds a band of rows, drawn as an image.
    static void fillAlphaRect(Graphics g, int x, int y, int w, int h, int argb)
    {
        if (w <= 0 || h <= 0)
        {
            return;
        }
        int rows = Math.min(h, rgbBuffer.length / w);
        for (int i = rows * w - 1; i >= 0; i--)
        {
            rgbBuffer[i] = argb;
        }
        Image band = Image.createRGBImage(rgbBuffer, w, rows, true);
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        for (int j = 0; j < h; j += rows)
        {
            g.drawImage(band, x, y + j, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(cx, cy, cw, ch);
    }

    static byte[] charMap;
    static int[] rgbBuffer;
    static int textHeight;
    static int[] frameRect = new int[4];

    int paletteCount;
    int palette;
    int[][] palettes;
    short[] frameX;
    short[] frameY;
    short[] widths;
    short[] heights;
    short[][] frames;
    short[][] anims;
    int[][][] pixels;
    int lineSpacing;
    byte[] fontParams;
    int flags;
}
