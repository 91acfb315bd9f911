/*
 * Lays out and draws text held as UTF-8 byte arrays with embedded % commands, and runs a
 * language-choice menu. wrapText splits a text into lines and pages and records each line's end
 * offset, width and tallest font, and each page's start offset, first line, size, argument index,
 * font and palette, all in parallel static arrays. drawFormatted and drawAligned then pass each
 * line's byte range to drawRun, which paints the glyphs. Every helper shares one set of static
 * cursors (cursorPos, pageIndex, currentStyle, currentFontIndex, currentColorIndex), so callers
 * reset them before a new layout, and only one text can be laid out at a time.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * All text-layout state is static, so any instance or thread that calls these helpers works on the
 * same line and page tables.
 */
public final class GameCanvas extends Canvas implements Runnable, GameListener {
    public static int keyState;
    public static int keyState2;
    static long[] ballBits = new long[21];
    static long[] keyReleaseTimes = new long[21];
    static int frameCounter2;
    static boolean isPaused = false;
    public static int clipColor = 0xffffff00;
    public static int counter = 0;
    public static int animTick = 0;
    public static int dragOffsetY = 0;
    public static long startTime = 0;
    public static int gameState;
    static int[] characterNames;
    static int cursorPrevX;
    static int cursorPrevY;
    static int cursor2;
    /**
     * When set, a language choice in updateMenu sets demoFlag and moves to state 40 instead of 70,
     * and showTitle draws a different menu frame.
     */
    static boolean flagReady;
    /**
     * Rebuilt on every updateMenu call as a list of menu entry ids. Entries 15 and 16 are included
     * only under the Device conditions shown there.
     */
    static int[] intArrayB;
    static boolean dialogOpen;
    static boolean dirtyFlag2;
    static boolean ready;
    static boolean keysEnabled;
    static boolean vibrate;
    static boolean isBreakDone;
    /**
     * updateMenu initialises the menu only while this is 0 and then sets it to 10, so the setup
     * runs once per entry into the menu.
     */
    static int subState;
    static boolean flagIs;
    // /////////////////////////////////////////////
    // for text processing
    // /////////////////////////////////////////////
    static int currentPage;
    // font, palette and argument index in use while a text is processed
    static byte currentFontIndex;
    static byte currentColorIndex;
    static byte currentStyle;
    static int lineGap;
    // end offset of each line
    static int[] inputQueue;
    // width of each line
    static int[] inputTimes;
    // tallest font of each line
    static byte[] inputBytes;
    /**
     * Index of the line being filled in inputQueue, inputTimes and inputBytes. growCarryBuffer
     * advances it and enlarges those arrays as needed.
     */
    static int cursorPos;
    // text offset at which each page begins
    static int[] pageEnds;
    // first line of each page
    static int[] pageFirstLine;
    // height of each page
    static int[] pageHeights;
    // width of the widest line of each page
    static int[] pageMaxWidths;
    // argument index used by %n commands at the start of each page
    static byte[] pageStyles;
    // font index at the start of each page
    static byte[] pageFonts;
    // palette at the start of each page
    static byte[] pageColors;
    /**
     * Index of the page being filled in the page arrays. Entry pageIndex + 1 of pageEnds and
     * pageFirstLine marks where the current page ends.
     */
    static int pageIndex;
    // values printed by "%n" commands in a string
    static int[] argCounts;
    // characters of the last formatted number
    static byte[] numberDigits;
    /**
     * One byte array of text per language. textOffset and textLength locate a page id inside the
     * row chosen by languageIndex.
     */
    static byte[][] pageData;
    /**
     * Row of pageData used for every page id lookup. updateMenu sets it to a value from 0 to 7.
     */
    static int languageIndex;
    static int screenWidth;
    static int screenHeight;
    /**
     * Element 0 is stored through saveRecord(6, ...) and always holds languageIndex + 1 after a
     * menu choice.
     */
    static byte[] langEntries;
    static boolean demoFlag;
    /**
     * Passed to initMenuScrolled with 14 and 3 when the language menu is set up.
     */
    static final int[] layoutTable;

    /**
     * Values stored here are printed by %n commands in order of currentStyle. Indices of 10 or
     * more are silently ignored, so argCounts needs at least 10 slots.
     */
    private static void setArgCount(int i, int j) {
        if (i < 10) {
            argCounts[i] = j;
        }
    }

    /**
     * Returns drawFormatted's result, which is true when pageNumber is the last page of the text.
     */
    private static boolean drawPageSet(Graphics graphics, Sprite[] fonts,
            Sprite sprite, int pageID, int fontID, int textRefX, int cursorY,
            int maxWidth, int maxHeight, int pageNumber, int drawFlags) {
        // Resets the cursors only when the page id changes, so repeated calls for the same id keep
        // the current cursor, font and argument state.
        if (pageID != currentPage) {
            // a new page has been requested
            pageIndex = 0;
            cursorPos = 0;
            currentPage = pageID;
            currentFontIndex = (byte) fontID;
            lineGap = fonts[currentFontIndex].lineSpacing;
            currentColorIndex = 0;
            currentStyle = 0;
        }
        // Page ids are looked up in the current language row of pageData, so the same id draws
        // different bytes after a language change.
        int offset = textOffset(pageID);
        int length = textLength(pageID);
        return drawFormatted(graphics, fonts, -1, sprite, pageData[languageIndex],
                offset, length, textRefX, cursorY, maxWidth, maxHeight,
                pageNumber, drawFlags);
    }

    /**
     * Returns the height of pageNumber. It runs wrapText only when that page has not been reached
     * yet, so repeated calls for earlier pages reuse the stored tables.
     */
    private static int layoutPage(Sprite[] fonts, Sprite sprite, int pageID,
            int fontID, int maxWidth, int maxHeight, int pageNumber) {
        if (pageID != currentPage) {
            // a new page has been requested
            pageIndex = 0;
            cursorPos = 0;
            currentPage = pageID;
            currentFontIndex = (byte) fontID;
            lineGap = fonts[currentFontIndex].lineSpacing;
            currentColorIndex = 0;
            currentStyle = 0;
        }
        // Layout resumes after the end of the line recorded at pageFirstLine[pageIndex] instead of
        // at the start of the text, and the length is cut down so the scan still stops at offset +
        // length.
        if (pageNumber >= pageIndex) {
            // lay out the text up to the requested page
            int offset = textOffset(pageID);
            int length = textLength(pageID);
            int idx = (pageIndex == 0 ? offset : inputQueue[pageFirstLine[pageIndex]] + 1);
            int len = (pageIndex == 0 ? length : offset + length - idx);
            wrapText(fonts, pageData[languageIndex], idx, len, maxWidth, maxHeight,
                    pageNumber);
        }
        // pageNumber must be at most pageIndex after the layout, otherwise this reads a stale or
        // unset entry.
        return pageHeights[pageNumber];
    }

    /**
     * Lays out the text again from its start on every call, then draws only the lines of
     * pageNumber, aligned within the maxWidth by maxHeight box according to flags. charCount, when
     * not negative, is the starting palette index.
     */
    private static boolean drawFormatted(Graphics graphics,
            Sprite[] fontSprites, int charCount, Sprite sprite, byte text[],
            int offset, int length, int refX, int y, int maxWidth, int maxHeight,
            int pageNumber, int flags) {
        // All cursors are reset here, so any layout already stored is discarded and the page
        // tables are rebuilt from offset.
        pageIndex = 0;
        cursorPos = 0;
        currentPage = 0;
        lineGap = fontSprites[GameCanvas.currentFontIndex].lineSpacing;
        // A charCount of -1 (as drawPageSet passes) selects palette 0.
        currentColorIndex = (charCount > -1 ? (byte) charCount : 0);
        currentStyle = 0;
        // wrap the text according to the given parameters
        int x = refX;
        // Right after the reset, pageIndex is 0, so this branch always runs and always starts at
        // offset with the full length.
        if (pageNumber >= pageIndex) {
            int idx = (pageIndex == 0 ? offset : inputQueue[pageFirstLine[pageIndex]] + 1);
            int len = (pageIndex == 0 ? length : offset + length - idx);
            wrapText(fontSprites, text, idx, len, maxWidth, maxHeight,
                    pageNumber);
        }
        int i2, h;
        // The vertical flags are tested only when TOP is clear. BOTTOM pushes the page down by the
        // unused height, and otherwise it is centred, since the subtraction binds before the
        // shift. For example, maxHeight 100 and a page 60 high give y + 20.
        if ((flags & Graphics.TOP) == 0) {
            if ((flags & Graphics.BOTTOM) != 0) {
                y += maxHeight - pageHeights[pageNumber];
            } else {
                y += maxHeight - pageHeights[pageNumber] >> 1;
            }
        }
        // select resources for the current page
        byte s = currentStyle;
        // Drawing starts from the argument index and font saved for this page, so %n and %f
        // commands on earlier pages do not shift it. The values wrapText left are restored after
        // the loop.
        currentStyle = pageStyles[pageNumber];
        byte f = currentFontIndex;
        currentFontIndex = pageFonts[pageNumber];
        // The lines of the page run from its first line up to, but not including, the first line
        // of the next page.
        i2 = pageFirstLine[pageNumber + 1];
        // With neither RIGHT nor HCENTER set, x stays at refX and every line is left aligned.
        for (int j = pageFirstLine[pageNumber]; j < i2; j++) {
            if ((flags & Graphics.RIGHT) != 0) {
                x = refX + maxWidth - inputTimes[j];
            } else if ((flags & Graphics.HCENTER) != 0) {
                x = refX + (maxWidth - inputTimes[j] >> 1);
            }
            // set the beginning of the line
            int ti = (j == 0 ? offset : inputQueue[j - 1] + 1);
            // h is the height of the tallest font on the line and h2 the height of the font in
            // effect when the line starts. Moving down by h - h2 lines up the bottoms of all
            // lines.
            h = fontSprites[inputBytes[j]].heights[0] & 0xff;
            int h2 = fontSprites[currentFontIndex].heights[0] & 0xff;
            // Each line after the first starts one byte past the previous line's end offset, which
            // skips the space or newline that ended it.
            drawRun(graphics, fontSprites, text, ti, inputQueue[j] - ti, x, y
                    + (h - h2));
            // No gap is added after the last line, which matches how wrapText sums pageHeights.
            if (j < i2 - 1) {
                y += lineGap + h;
            }
        }
        // Restores the font and argument index that wrapText reached, so later layout calls
        // continue from them.
        currentStyle = s;
        currentFontIndex = f;
        // true when this page reaches the end of the text
        if (pageEnds[pageNumber + 1] == offset + length) {
            return true;
        }
        return false;
    }

    /**
     * Fills the line and page tables for the byte range from offset, stopping early once a page
     * beyond stopPage begins. A glyph's width is charAdvance minus charLeft plus the letter
     * spacing fontParams[1], and that trailing spacing is taken off each finished line. A line
     * breaks at the last space once it grows wider than maxWidth, and a page breaks when adding a
     * line would make it taller than maxHeight. An explicit %j ends the page at once.
     */
    private static int wrapText(Sprite[] fontSprites, byte stringArray[],
            int offset, int strLen, int maxWidth, int maxHeight, int stopPage) {
        // Offset of the last space seen on this line, where the line can be broken. 0 means no
        // break point yet, so a single word wider than maxWidth stays on one line.
        int txtRref = 0;
        int cr = offset + strLen;
        // Line width measured just before that space, used as the line's width if it is broken
        // there.
        int cw = 0;
        // tf3 and tf4 hold the line's tallest font and the argument index at that space, so a
        // broken line keeps the values it had at its end.
        byte tf3 = 0;
        byte tf4 = 0;
        int i = 0;
        // tf, tf5 and tf6 hold the font, palette and argument index at the start of the current
        // line. They become the start attributes of a page that this line opens.
        byte tf = currentFontIndex;
        byte tf5 = currentColorIndex;
        byte tf6 = currentStyle;
        boolean lineDone = false;
        boolean firstLineInPage = false;
        // Height of the current font. It changes only on %f, and it is the height used when a
        // line's height is added to the page.
        int h = glyphHeight(fontSprites[currentFontIndex]);
        // starts at offset, then holds the left bearing of the last measured glyph
        int ti = offset;
        // cursorPos 0 marks a fresh layout. The first line and first page get their start values
        // here. A resumed layout keeps the existing tables.
        if (cursorPos == 0) {
            // new parsing session started
            inputTimes[0] = 0;
            pageEnds[0] = 0;
            pageFirstLine[0] = 0;
            pageFonts[0] = tf;
            pageStyles[0] = 0;
            inputBytes[0] = tf;
            pageColors[0] = tf5;
            firstLineInPage = true;
        }
        // The extra utf8Length step skips the second byte of a two-byte UTF-8 character, so i
        // always points at the first byte of a character.
        for (i = offset; i < cr; i += utf8Length(stringArray, i), i++) {
            int ic, ic2;
            int charCmd = 0;
            // Space, newline and other control bytes fail this test and are handled in the
            // branches below.
            if ((ic = decodeChar(stringArray, i)) > ' ') {
                if (ic == '%') {
                    // parse the next character
                    charCmd = stringArray[++i] & 0xFF;
                    // check if the command is parameterized (ie. %[0-9]x)
                    int count = -1;
                    // Digits after % form a count. For example, "%3n" gives count 3 and reserves
                    // the width of three '0' glyphs, while a bare "%n" leaves count at -1.
                    while (charCmd >= '0' && charCmd <= '9') {
                        if (count < 0) {
                            count = 0;
                        }
                        count *= 10;
                        count += charCmd - '0';
                        charCmd = stringArray[++i] & 0xFF;
                    }
                    // add the width of a '0' glyph for however many times
                    // the parameter tells
                    for (int count2 = 0; count2 < count; count2++) {
                        // Reserving the width of '0' keeps the measured width the same whatever
                        // digits end up filling the field.
                        int ichar = Sprite.charMap['0'] & 0xFF;
                        ti = charLeft(fontSprites[currentFontIndex], ichar);
                        inputTimes[cursorPos] += charAdvance(fontSprites[currentFontIndex], ichar)
                                - ti + fontSprites[currentFontIndex].fontParams[1];
                    }
                    // charCmd is read again at i, which now points at the command letter after any
                    // digits.
                    if ((charCmd = stringArray[i] & 0xFF) == 'n') {
                        // check if there is a number to be printed
                        if (count == -1) {
                            // Only an unsized %n measures the actual formatted number, including
                            // any separators and a minus sign from formatNumber.
                            int drawChars = formatNumber(argCounts[currentStyle]);
                            for (int k = 0; k < drawChars; k++) {
                                int ichar = Sprite.charMap[numberDigits[k]] & 0xFF;
                                ti = charLeft(fontSprites[currentFontIndex],
                                        ichar);
                                inputTimes[cursorPos] += charAdvance(
                                        fontSprites[currentFontIndex], ichar)
                                        - ti
                                        + fontSprites[currentFontIndex].fontParams[1];
                            }
                        }
                        // move on to the next argument
                        currentStyle++;
                    } else if (charCmd == 't') {
                        // tab command: not processed
                    } else if (charCmd == 'i') {
                        // %i with no digits after it consumes one argument index. With digits, the
                        // digits are skipped and the index is unchanged.
                        if (i + 1 >= cr || stringArray[i + 1] == '\n'
                                || stringArray[i + 1] < '0'
                                || stringArray[i + 1] > '9') {
                            // no digits follow: skip the next argument
                            currentStyle++;
                        } else {
                            // skip the digits that follow
                            ++i;
                            while (i + 1 < cr && stringArray[i + 1] != '\n'
                                    && stringArray[i + 1] >= '0'
                                    && stringArray[i + 1] <= '9') {
                                ++i;
                            }
                        }
                    } else if (charCmd == 'f') {
                        // change the font
                        int n = stringArray[++i] - '0';
                        // The font number may have several digits. The loop stops at the range
                        // end, a newline or a non-digit.
                        while (i + 1 < cr && stringArray[i + 1] != '\n'
                                && stringArray[i + 1] >= '0'
                                && stringArray[i + 1] <= '9') {
                            n *= 10;
                            n += stringArray[++i] - '0';
                        }
                        // Out-of-range font numbers are ignored. A valid change resets the palette
                        // to 0 and raises the line's recorded font when the new font is taller.
                        if (n < fontSprites.length) {
                            // the tallest font of the line is recorded
                            h = glyphHeight(fontSprites[n]);
                            // The comparison uses the height of the line's recorded font, not the
                            // font that was in effect before this command.
                            if (h > glyphHeight(fontSprites[inputBytes[cursorPos]])) {
                                inputBytes[cursorPos] = (byte) n;
                            }
                            currentFontIndex = (byte) n;
                            currentColorIndex = 0;
                        }
                    } else if (charCmd == 'p') {
                        // change font palette
                        int nd2 = stringArray[++i] - '0';
                        // Only one digit is read for the palette, and values not below the font's
                        // paletteCount are ignored.
                        if (nd2 < fontSprites[currentFontIndex].paletteCount) {
                            currentColorIndex = (byte) nd2;
                        }
                    } else if (charCmd == 'j') {
                        // end the current page
                        // load final line st
                        inputQueue[cursorPos] = ++i;
                        // The line ends with the width, tallest font and argument index saved at
                        // the last space. If no space was seen, cw, tf3 and tf4 are still 0.
                        inputTimes[cursorPos] = cw;
                        inputBytes[cursorPos] = tf3;
                        currentStyle = tf4;
                        // update page props
                        inputTimes[cursorPos] -= fontSprites[currentFontIndex].fontParams[1];
                        // The page's height is closed here using the line's recorded font height,
                        // not h.
                        if (firstLineInPage) {
                            // this is the first line of the page
                            pageHeights[pageIndex] = fontSprites[inputBytes[cursorPos]].heights[0] & 0xFF;
                        } else {
                            // the height of the page is increased by the height
                            // of the current line
                            pageHeights[pageIndex] += lineGap + (fontSprites[inputBytes[cursorPos]].heights[0] & 0xFF);
                        }
                        // add new page to page buffer
                        growPageBuffer();

                        // The next page starts one past the end of this line. Its first line is
                        // the next line, and it takes the current font, palette and argument
                        // index.
                        pageEnds[pageIndex] = inputQueue[cursorPos] + 1;
                        pageFirstLine[pageIndex] = cursorPos + 1;
                        pageStyles[pageIndex] = currentStyle;
                        pageFonts[pageIndex] = currentFontIndex;
                        pageColors[pageIndex] = currentColorIndex;
                        firstLineInPage = true;
                        // if the final char hasn't been reached yet,
                        // increase one line in the carry buffer
                        if (i < cr - 1) {
                            // A new empty line is opened only when characters remain after the
                            // command.
                            growCarryBuffer();
                            inputTimes[cursorPos] = 0;
                            inputBytes[cursorPos] = currentFontIndex;
                            txtRref = 0;
                        }
                        // check if the requested page has been laid out
                        if (stopPage < pageIndex) {
                            // Returns as soon as a page after stopPage has begun, leaving the
                            // cursors in place so layoutPage can resume.
                            return i;
                        }
                        // These become the start attributes of any page opened by a later
                        // overflow.
                        tf = currentFontIndex;
                        tf5 = currentColorIndex;
                        tf6 = currentStyle;
                    } else if (charCmd == '%') {
                        // print the char %
                        ic2 = Sprite.charMap[charCmd] & 0xff;
                        ti = charLeft(fontSprites[currentFontIndex], ic2);
                        inputTimes[cursorPos] += charAdvance(fontSprites[currentFontIndex], ic2)
                                - ti + fontSprites[currentFontIndex].fontParams[1];
                    }
                } else if (ic == '\\'
                        && (stringArray[i + 1] & 0xFF) == 'n') {
                    // A backslash followed by 'n' ends the line at the 'n', and the loop then
                    // steps past it.
                    inputQueue[cursorPos] = ++i;
                    lineDone = true;
                } else {
                    ic2 = Sprite.charMap[ic] & 0xff;
                    ti = charLeft(fontSprites[currentFontIndex], ic2);
                    inputTimes[cursorPos] += charAdvance(fontSprites[currentFontIndex], ic2)
                            - ti + fontSprites[currentFontIndex].fontParams[1];
                }
                // Wraps only when a space has been seen on this line. For example, with 10-pixel
                // glyphs, a 6-pixel space and maxWidth 50, "aaaa bbbb" reaches 56 at the first
                // 'b'. The line then ends at offset 4 with width 40, which becomes 38 after the
                // trailing spacing is removed.
                if (inputTimes[cursorPos] > maxWidth && txtRref > 0) {
                    // string doesn't fit in current line, load final line st
                    inputQueue[cursorPos] = txtRref;
                    inputTimes[cursorPos] = cw;
                    inputBytes[cursorPos] = tf3;
                    currentStyle = tf4;
                    // The loop's own increment then moves i past the space, so the next line
                    // starts at the first letter after it.
                    i = txtRref;
                    lineDone = true;
                }
            } else if (ic == ' ') {
                // this space is a candidate to wrap a new line
                txtRref = i;
                // Recorded before the space's own width is added, so a break here leaves the space
                // off the line.
                cw = inputTimes[cursorPos];
                // takes font properties effective at the moment of the space
                // in case the line needs to wrap later
                tf3 = inputBytes[cursorPos];
                tf4 = currentStyle;
                // Frame 0 of the font supplies the space width.
                inputTimes[cursorPos] += charAdvance(fontSprites[currentFontIndex], 0)
                        + fontSprites[currentFontIndex].fontParams[1];
            } else if (ic == '\n') {
                // end the current line
                inputQueue[cursorPos] = i;
                lineDone = true;
            }
            // This is true when the current character is the last one in the range. The line's end
            // offset is then set to the end of the range.
            if (i + utf8Length(stringArray, i) == cr - 1) {
                // the end of the string has been reached
                // mark the end of the line
                inputQueue[cursorPos] = cr;
                lineDone = true;
            }
            // check if the line has ended
            if (lineDone) {
                // the last character doesn't have extra spacing
                inputTimes[cursorPos] -= fontSprites[currentFontIndex].fontParams[1];
                // The first line sets the page height outright. Every later line adds lineGap plus
                // h.
                if (firstLineInPage) {
                    // this is the first line of the page
                    pageHeights[pageIndex] = h; // yes, set it, not += !
                    pageMaxWidths[pageIndex] = inputTimes[cursorPos];
                    firstLineInPage = false;
                } else {
                    // the height of the page is increased by the height
                    // of the current line
                    int hh = h + lineGap;
                    // For example, with h 12, lineGap 2 and maxHeight 30, the heights go 12, 26,
                    // then 40. The third line exceeds the limit, so page 0 returns to 26 and the
                    // third line opens the next page with height 12.
                    pageHeights[pageIndex] += hh;
                    // check if page is full
                    if (pageHeights[pageIndex] > maxHeight) {
                        // page filled, the current line starts a new page
                        pageHeights[pageIndex] -= hh;
                        // The new page begins one past the end of the previous line, and this line
                        // is its first line.
                        growPageBuffer();
                        pageEnds[pageIndex] = inputQueue[cursorPos - 1] + 1;
                        pageFirstLine[pageIndex] = cursorPos;
                        pageHeights[pageIndex] = h;
                        pageMaxWidths[pageIndex] = inputTimes[cursorPos];
                        // The new page starts with the attributes from the start of this line, not
                        // those reached at its end.
                        pageStyles[pageIndex] = tf6;
                        pageFonts[pageIndex] = tf;
                        pageColors[pageIndex] = tf5;
                    } else if (inputTimes[cursorPos] > pageMaxWidths[pageIndex]) {
                        // check with longer line of the page
                        pageMaxWidths[pageIndex] = inputTimes[cursorPos];
                    }
                }
                // if the string hasn't finished yet, increase one line
                // in the carry buffer
                if (i + utf8Length(stringArray, i) < cr - 1) {
                    // Opens the next empty line only while characters remain, so the last line of
                    // the range is not followed by an empty one.
                    growCarryBuffer();
                    inputTimes[cursorPos] = 0;
                    inputBytes[cursorPos] = currentFontIndex;
                    txtRref = 0;
                }
                // check if the requested page has been laid out
                if (stopPage < pageIndex) {
                    // Stopping right after the overflow leaves pageIndex equal to stopPage + 1,
                    // with that page holding its first line.
                    return i;
                }
                // load current font, color, and style
                // so they are used as the attributes of the next page
                tf = currentFontIndex;
                // These attributes carry over as the start values for the next line.
                tf5 = currentColorIndex;
                tf6 = currentStyle;
                lineDone = false;
            }
        }
        // page completed, save new pages
        {
            // Closes the range: the page after the last one ends at cr and begins at the line
            // after the last.
            growPageBuffer();
            pageEnds[pageIndex] = cr;
            pageFirstLine[pageIndex] = cursorPos + 1;
        }
        // ti here holds the value last produced by charLeft, or offset if no glyph was measured.
        return ti + strLen;
    }

    /**
     * getFrameRect fills four values for frame id. The advance is the third value minus the first.
     */
    private static int charAdvance(Sprite sp, int id) {
        int i = 0, i2 = 0;
        int a[] = new int[4];
        sp.getFrameRect(a, id, i, i2, 0);
        return a[2] - a[0];
    }

    /**
     * This first value is subtracted from every advance, so glyph widths are counted from this
     * edge.
     */
    private static int charLeft(Sprite sp, int id) {
        int a[] = new int[4];
        sp.getFrameRect(a, id, 0, 0, 0);
        return a[0];
    }

    /**
     * Row 0 of the font's heights is used as the glyph height of every character in the font.
     */
    private static int glyphHeight(Sprite sp) {
        return (sp.heights[0]) & 0xFF;
    }

    /**
     * Paints the byte range starting at (x, y) with the current font, running the same % commands
     * as wrapText so that positions match the measured widths. It changes currentFontIndex and
     * currentStyle as it goes, and callers that need them later save and restore them.
     */
    private static void drawRun(Graphics graphics,
            Sprite[] fontSprites, byte stringArray[], int offset,
            int strLen,
            int x, int y) {
        int ic, ic2;
        int charCmd = 0;
        int i = 0;
        int ti, h;
        int refX = x;
        h = glyphHeight(fontSprites[currentFontIndex]);
        int cr = offset + strLen;
        // Moves the pen up by the font's fontParams[2] before painting.
        y -= fontSprites[currentFontIndex].fontParams[2];
        // Two-byte UTF-8 characters are skipped over here in the same way as in wrapText.
        for (i = offset; i < cr; i += utf8Length(stringArray, i), i++) {
            if ((ic = decodeChar(stringArray, i)) > ' ') {
                if (ic == '%') {
                    charCmd = stringArray[++i] & 0xFF;
                    // skip the parameter of the command (%[0-9]x)
                    while (charCmd >= '0' && charCmd <= '9') {
                        charCmd = stringArray[++i] & 0xFF;
                    }
                    if (charCmd == 'n') {
                        // print the number of the current argument
                        int drawChars = formatNumber(argCounts[currentStyle]);
                        // Digits come from numberDigits, filled by formatNumber, and each is
                        // painted and advanced like a normal glyph.
                        for (int k = 0; k < drawChars; k++) {
                            int ichar = Sprite.charMap[numberDigits[k]] & 0xFF;
                            fontSprites[currentFontIndex].paintFrame(graphics, ichar,
                                    x, y, 0);
                            ti = charLeft(fontSprites[currentFontIndex], ichar);
                            x += charAdvance(fontSprites[currentFontIndex], ichar)
                                    - ti + fontSprites[currentFontIndex].fontParams[1];
                        }
                        // Each %n consumes one argument, so the nth %n in a string prints
                        // argCounts[n - 1] when drawing starts from argument 0.
                        currentStyle++;
                    } else if (charCmd == 'i') {
                        if (i + 1 >= cr || stringArray[i + 1] == '\n'
                                || stringArray[i + 1] < '0'
                                || stringArray[i + 1] > '9') {
                            // no digits follow: skip the next argument
                            currentStyle++;
                        } else {
                            // skip the digits that follow
                            ++i;
                            while (i + 1 < cr && stringArray[i + 1] != '\n'
                                    && stringArray[i + 1] >= '0'
                                    && stringArray[i + 1] <= '9') {
                                ++i;
                            }
                        }
                    } else if (charCmd == 'f') {
                        // change the font
                        int n = stringArray[++i] - '0';
                        // Multi-digit font numbers are parsed as in wrapText, so both passes agree
                        // on where the command ends.
                        while (i + 1 < cr && stringArray[i + 1] != '\n'
                                && stringArray[i + 1] >= '0'
                                && stringArray[i + 1] <= '9') {
                            n *= 10;
                            n += stringArray[++i] - '0';
                        }
                        // Moving y by the height difference keeps glyphs of different fonts on the
                        // same bottom line. The new font always starts with palette 0.
                        if (n < fontSprites.length) {
                            // keep the fonts aligned at the bottom
                            y += h - glyphHeight(fontSprites[n]);
                            currentFontIndex = (byte) n;
                            fontSprites[n].setPalette(0);
                        }
                        // h is updated even when n is out of range, so it always matches the font
                        // in use.
                        h = glyphHeight(fontSprites[currentFontIndex]);
                    } else if (charCmd == 'p') {
                        // change font palette
                        int nd2 = stringArray[++i] - '0';
                        // A palette outside the font's paletteCount leaves the current palette in
                        // place.
                        if (nd2 < fontSprites[currentFontIndex].paletteCount) {
                            fontSprites[currentFontIndex].setPalette(nd2);
                        }
                    } else if (charCmd == 'j') {
                        // this char must be skipped
                        i++;
                    } else if (charCmd == '%') {
                        // print the char %
                        ic2 = Sprite.charMap[charCmd] & 0xff;
                        fontSprites[currentFontIndex].paintFrame(graphics, ic2, x, y, 0);
                        ti = charLeft(fontSprites[currentFontIndex], ic2);
                        x += charAdvance(fontSprites[currentFontIndex], ic2)
                                - ti + fontSprites[currentFontIndex].fontParams[1];
                    }
                } else if (ic == '\\'
                        && (stringArray[i + 1] & 0xFF) == 'n') {
                    // reset x to the left border
                    x = refX;
                    // Only x returns to the left edge, and the 'n' byte is skipped. y is not
                    // moved.
                    i++;
                } else {
                    ic2 = Sprite.charMap[ic] & 0xff;
                    fontSprites[currentFontIndex].paintFrame(graphics, ic2, x, y, 0);
                    ti = charLeft(fontSprites[currentFontIndex], ic2);
                    x += charAdvance(fontSprites[currentFontIndex], ic2) - ti
                            + fontSprites[currentFontIndex].fontParams[1];
                }
            } else if (ic == ' ' || ic == '\n') {
                // A newline inside a run takes up the width of a space, because line breaks are
                // handled by the callers.
                x += charAdvance(fontSprites[currentFontIndex], 0)
                        + fontSprites[currentFontIndex].fontParams[1];
            }
        }
    }

    /**
     * Moves to the next line slot. When the slot is past the end, the three line arrays are copied
     * into arrays 100 entries longer, keeping their contents.
     */
    private static void growCarryBuffer() {
        cursorPos++;
        int carrySize = inputQueue.length;
        if (cursorPos >= carrySize) {
            System.out.println("STR TOOLS WARNING: carry buffer is too small. current:"
                    + cursorPos + " max:" + carrySize);
            // The two int arrays are allocated together as rows of one two-row array.
            int[][] tmpCarrytBuffer = new int[2][carrySize + 100];
            byte[] tmpBuffer2 = new byte[carrySize + 100];
            for (int i = 0; i < carrySize; ++i) {
                tmpCarrytBuffer[0][i] = inputQueue[i];
                tmpCarrytBuffer[1][i] = inputTimes[i];
                tmpBuffer2[i] = inputBytes[i];
            }
            // The old arrays are released before the new ones take their place.
            inputQueue = null;
            inputTimes = null;
            inputBytes = null; // free memory
            inputQueue = tmpCarrytBuffer[0];
            inputTimes = tmpCarrytBuffer[1];
            inputBytes = tmpBuffer2;
        }
    }

    /**
     * Moves to the next page slot. When the slot is past the end, all seven page arrays grow by 10
     * entries together, so their indices stay aligned.
     */
    private static void growPageBuffer() {
        pageIndex++;
        int pageSize = pageEnds.length;
        if (pageIndex >= pageSize) {
            System.out.println("STR TOOLS WARNING: page buffer is too small");
            // Rows 0 to 3 hold the int tables and the byte rows hold the start argument index,
            // font and palette, in the same order as the assignments below.
            int[][] tmpBuffer = new int[4][pageSize + 10];
            byte[][] tmpfBuffer = new byte[3][pageSize + 10];
            for (int i = 0; i < pageSize; ++i) {
                tmpBuffer[0][i] = pageEnds[i];
                tmpBuffer[1][i] = pageFirstLine[i];
                tmpBuffer[2][i] = pageHeights[i];
                tmpBuffer[3][i] = pageMaxWidths[i];
                tmpfBuffer[0][i] = pageStyles[i];
                tmpfBuffer[1][i] = pageFonts[i];
                tmpfBuffer[2][i] = pageColors[i];
            }
            pageEnds = null;
            pageFirstLine = null;
            pageHeights = null;
            pageMaxWidths = null;
            pageStyles = null; // free memory
            pageFonts = null;
            pageColors = null; // free memory
            pageEnds = tmpBuffer[0];
            pageFirstLine = tmpBuffer[1];
            pageHeights = tmpBuffer[2];
            pageMaxWidths = tmpBuffer[3];
            pageStyles = tmpfBuffer[0];
            pageFonts = tmpfBuffer[1];
            pageColors = tmpfBuffer[2];
        }
    }

    /**
     * The String is converted with toUtf8 so that decodeChar and utf8Length can read it as UTF-8
     * bytes.
     */
    private static void drawText(Graphics graphics, Sprite[] fontSprites,
            Sprite sprite, String text, int fontIndex, int refX, int cursorY,
            int anchor) {
        drawTextAll(graphics, fontSprites, sprite, toUtf8(text), fontIndex,
                refX, cursorY, anchor);
    }

    /**
     * Resets the line and page cursors and the argument index, then draws the given byte range
     * with the chosen font.
     */
    private static void drawTextFrom(Graphics graphics, Sprite[] fontSprites,
            Sprite sprite, byte[] text, int offset, int length, int fontIndex,
            int refX, int cursorY, int anchor) {
        cursorPos = 0;
        pageIndex = 0;
        currentStyle = 0;
        currentFontIndex = (byte) fontIndex;
        drawAligned(graphics, fontSprites, sprite, text, offset, length, refX,
                cursorY, anchor);
    }

    /**
     * Same as drawTextFrom, but covers the whole array.
     */
    private static void drawTextAll(Graphics graphics, Sprite[] fontSprites,
            Sprite sprite, byte[] text, int fontIndex, int refX, int cursorY,
            int anchor) {
        int length = text.length;
        cursorPos = 0;
        pageIndex = 0;
        currentStyle = 0;
        currentFontIndex = (byte) fontIndex;
        drawAligned(graphics, fontSprites, sprite, text, 0, length, refX,
                cursorY, anchor);
    }

    /**
     * Draws a page id from the current language's text as a single unwrapped run.
     */
    private static void drawPageIndexed(Graphics graphics, Sprite[] fontSprites,
            Sprite sprite, int pageID, int fontIndex, int refX, int cursorY,
            int anchor) {
        int offset = textOffset(pageID);
        int length = textLength(pageID);
        cursorPos = 0;
        pageIndex = 0;
        currentStyle = 0;
        currentFontIndex = (byte) fontIndex;
        drawAligned(graphics, fontSprites, sprite, pageData[languageIndex], offset,
                length, refX, cursorY, anchor);
    }

    /**
     * refX and cursorY are moved by the anchor flags, with x following the last laid-out line's
     * width and y following the current font's height. Text with only LEFT or TOP flags is drawn
     * without being measured.
     */
    private static void drawAligned(Graphics graphics,
            Sprite[] fontSprites, Sprite sprite, byte[] text, int offset,
            int length, int refX, int cursorY, int anchor) {
        int x = refX;
        int y = cursorY;
        // measure the text if it has to be aligned
        if ((anchor & (Graphics.HCENTER | Graphics.RIGHT | Graphics.VCENTER | Graphics.BOTTOM)) != 0) {
            // The measure uses the whole screen as the box and stops after page 0. It fills the
            // line tables before inputTimes is read.
            wrapText(fontSprites, text, offset, length, screenWidth,
                    screenHeight, 0);
            // wrapText advances currentStyle over %n commands, so it is set back to 0 so that
            // drawRun prints the same arguments.
            currentStyle = 0;
            if ((anchor & Graphics.RIGHT) != 0) {
                // inputTimes[cursorPos] is the width of the last line wrapText produced. For
                // single-line text this is the full text width.
                x -= inputTimes[cursorPos];
            } else if ((anchor & Graphics.HCENTER) != 0) {
                x -= inputTimes[cursorPos] >> 1;
            }
            if ((anchor & Graphics.BOTTOM) != 0) {
                // Vertical alignment uses one glyph height of the current font, not the height of
                // several lines.
                y -= fontSprites[currentFontIndex].heights[0] & 0xFF;
            } else if ((anchor & Graphics.VCENTER) != 0) {
                y -= (fontSprites[currentFontIndex].heights[0] & 0xFF) >> 1;
            }
        }
        drawRun(graphics, fontSprites, text, offset, length, x, y);
    }

    /**
     * Returns the width of the last line of a page id. measureText leaves the total height in
     * Sprite.textHeight.
     */
    private static int pageHeight(
            Sprite sprite, int pageID) {
        int offset = textOffset(pageID);
        int length = textLength(pageID);
        cursorPos = 0;
        currentStyle = 0;
        return measureText(sprite, pageData[languageIndex], offset, length);
    }

    /**
     * Measures a whole byte array the same way, resetting the line cursor and argument index
     * first.
     */
    private static int measureBytes(
            Sprite sprite, byte[] text) {
        int length = text.length;
        cursorPos = 0;
        currentStyle = 0;
        return measureText(sprite, text, 0, length);
    }

    /**
     * Returns the height stored by the latest measureText call. The sprite argument is not used.
     */
    private static int getPenX(
            Sprite sprite) {
        return Sprite.textHeight;
    }

    /**
     * Measures with one font and no % command handling. It records each line's width in inputTimes
     * and returns the width of the last line. Sprite.textHeight collects the total height: for two
     * lines it is height + lineSpacing + height.
     */
    private static int measureText(
            Sprite spr,
            byte stringArray[], int offset, int strLen) {
        // The height count starts at one line of this font, even for empty text.
        Sprite.textHeight = spr.heights[0] & 0xff;
        int cx = 0;
        int cr = offset + strLen;
        for (int i = offset; i < cr; i++) {
            int ic;
            if ((ic = decodeChar(stringArray, i)) > ' ') {
                int ic2 = Sprite.charMap[ic] & 0xff;
                int ti = charLeft(spr, ic2);
                cx += charAdvance(spr, ic2) - ti + spr.fontParams[1];
                // Here the skip over a second UTF-8 byte happens inside the branch, since the for
                // loop only adds 1.
                i += utf8Length(stringArray, i);
            } else if (ic == ' ') {
                // Spaces are measured from widths[0], while wrapText uses charAdvance of frame 0.
                cx += (spr.widths[0] & 0xff) + spr.fontParams[1];
            } else if (ic == '\n') {
                // Each newline closes a line without its trailing spacing and opens the next line
                // slot.
                inputTimes[cursorPos] = cx - spr.fontParams[1];
                growCarryBuffer();
                cx = 0;
                // Each extra line adds the font's lineSpacing plus one glyph height.
                Sprite.textHeight += spr.lineSpacing + (spr.heights[0] & 0xff);
            }
        }
        // The trailing letter spacing of the last line is removed, as for earlier lines.
        cx -= spr.fontParams[1];
        inputTimes[cursorPos] = cx;
        return inputTimes[cursorPos];
    }

    /**
     * Writes the characters of number into numberDigits and returns how many there are. The
     * absolute value is turned into text, groups of three digits get a separator once the digit
     * count reaches a threshold, and a minus sign is added for negative values.
     */
    private static int formatNumber(int number) {
        StringBuffer buffer = new StringBuffer(String.valueOf(FixedMath.abs(number)));
        // threshold at which number separation must begin
        int total = Integer.parseInt(getText(741));
        // Numbers with fewer digits than the threshold get no separators. Otherwise a 7-digit
        // number gets 7 / 3 = 2 separators and a 6-digit number gets 6 / 3 - 1 = 1.
        if (buffer.length() < total) {
            total = 0;
        } else {
            total = buffer.length() / 3
                    - (buffer.length() % 3 == 0 ? 1 : 0);
        }
        // Inserting into the reversed digits counts groups from the least significant end. With a
        // one-character separator, the positions 3, 7, 11 are each four apart, one past the
        // previous group and its separator.
        buffer.reverse();
        for (int i = 0; i < total; i++) {
            try {
                // For example, with a one-character separator, 1234567 reversed is "7654321".
                // Inserts at 3 and 7 give "765s432s1", which reads "1s234s567" once reversed back.
                // An insert that throws is skipped.
                buffer.insert(i + i * 3 + 3, getText(740));
            } catch (Exception exc) {
            }
        }
        buffer.reverse();
        // The minus sign is added after grouping, so it never counts toward the digit groups.
        if (number < 0) {
            // add the minus char
            buffer.insert(0, "-");
        }
        String n = buffer.toString();
        total = n.length();
        // Fills numberDigits from the back. Each entry is the first byte of that character's
        // encoding from getBytes.
        int i = total;
        while (i != 0) {
            // numberDigits must be at least as long as the formatted string, separators and sign
            // included.
            byte num = n.substring(i - 1, i).getBytes()[0];
            numberDigits[i - 1] = num;
            i--;
        }
        return total; // number of characters stored in numberDigits
    }

    /**
     * Returns a code point for the character at ini. A lead byte of the form 110xxxxx is combined
     * with the low six bits of the next byte, and any other byte is returned as it is.
     */
    private static int decodeChar(byte[] data, int ini) {
        // decodes one- and two-byte utf-8 sequences and maps
        // Cyrillic code points into the glyph range of the fonts
        int i1, i = data[ini] & 0xff;
        // A multi-byte character of any other form is not combined, so only one- and two-byte
        // sequences decode fully.
        if ((i & 0xE0) == 0xC0) {
            i1 = ((i & 0x1F) << 6) | (data[ini + 1] & 0xff) & 0x3F;
        } else {
            i1 = (i & 0xff);
        }
        // Code points at or above 0x410 are moved down by 0x293, so 0x410 becomes 0x17D.
        if (i1 >= 0x410) {
            i1 -= 0x293;
        }
        // 0x401 lies below that range and is mapped on its own to 0x17C, just below the shifted
        // block.
        if (i1 == 0x401) {
            i1 = 0x17C;
        }
        return i1;
    }

    // returns 1 when the byte starts a two-byte utf-8 sequence
    private static int utf8Length(
            byte[] data, int ini) {
        // Returns the number of extra bytes to skip, not the total length, so callers add it
        // together with their own step of 1.
        int p = data[ini] & 0xff;
        if ((p & 0xE0) == 0xC0) {
            return 1;
        }
        return 0;
    }

    /**
     * Each menu result from 751 to 758 selects one language index, stores it through saveRecord,
     * and leaves the menu for state 40 when flagReady is set, or state 70 otherwise. A negative
     * result leaves for state 70 only when flagReady is clear. The menu is set up only on the
     * first call after subState is cleared.
     */
    private static void updateMenu() {
        // setMenuRange is called on every call after input is read, not only during setup.
        if (subState == 0) {
            // initialize the menu elements
            setCurrentFrameSet(56);
            resetOptionFlags();
            initMenuScrolled(layoutTable, 14, 3);
            drawAll(true);
            subState = 10;
        }
        int r = handleMenuInput2();
        setMenuRange(17, 18, 0);
        // each choice selects a language and stores it
        if (r == 751) {
            // The result codes do not map to indices in numeric order: 753 selects 1, 752 selects
            // 2, 757 selects 5, 758 selects 6 and 756 selects 7.
            languageIndex = 0;
            langEntries[0] = 1;
            saveRecord(6, langEntries);
            // flagReady is cleared after use, so only the first choice made while it is set leads
            // to state 40 with demoFlag set.
            if (flagReady) {
                demoFlag = true;
                setGameState(40);
                flagReady = false;
            } else {
                setGameState(70);
            }
        } else if (r == 753) {
            languageIndex = 1;
            langEntries[0] = 2;
            saveRecord(6, langEntries);
            if (flagReady) {
                demoFlag = true;
                setGameState(40);
                flagReady = false;
            } else {
                setGameState(70);
            }
        } else if (r == 752) {
            languageIndex = 2;
            langEntries[0] = 3;
            saveRecord(6, langEntries);
            if (flagReady) {
                demoFlag = true;
                setGameState(40);
                flagReady = false;
            } else {
                setGameState(70);
            }
        } else if (r == 754) {
            languageIndex = 3;
            langEntries[0] = 4;
            saveRecord(6, langEntries);
            if (flagReady) {
                demoFlag = true;
                setGameState(40);
                flagReady = false;
            } else {
                setGameState(70);
            }
        } else if (r == 755) {
            languageIndex = 4;
            langEntries[0] = 5;
            saveRecord(6, langEntries);
            if (flagReady) {
                demoFlag = true;
                setGameState(40);
                flagReady = false;
            } else {
                setGameState(70);
            }
        } else if (r == 757) {
            languageIndex = 5;
            langEntries[0] = 6;
            saveRecord(6, langEntries);
            if (flagReady) {
                demoFlag = true;
                setGameState(40);
                flagReady = false;
            } else {
                setGameState(70);
            }
        } else if (r == 758) {
            languageIndex = 6;
            langEntries[0] = 7;
            saveRecord(6, langEntries);
            if (flagReady) {
                demoFlag = true;
                setGameState(40);
                flagReady = false;
            } else {
                setGameState(70);
            }
        } else if (r == 756) {
            languageIndex = 7;
            langEntries[0] = 8;
            saveRecord(6, langEntries);
            if (flagReady) {
                demoFlag = true;
                setGameState(40);
                flagReady = false;
            } else {
                setGameState(70);
            }
        } else if (r < 0 && !flagReady) {
            // When flagReady is set, a negative result keeps the menu open, so a language has to
            // be chosen.
            setGameState(70);
        }

        int r2 = 0;
        // The array has 9 slots when Device.hasLocalizedItem is true and 8 otherwise. r2 is then
        // reused as the fill position.
        intArrayB = new int[r2 = (Device.hasLocalizedItem() ? 9 : 8)];
        intArrayB[0] = 37;
        intArrayB[1] = 38;
        intArrayB[2] = 39;
        // Entries 37 to 39 always come first and 40 to 43 always come last, with the optional 15
        // and 16 between them.
        r2 = 3;
        if (Device.hasExtraItem()) {
            intArrayB[r2] = 15;
            r2++;
        }
        // Entry 16 is added only with language index 4 selected, so the list depends on the choice
        // just handled above.
        if (Device.hasLocalizedItem() && languageIndex == 4) {
            intArrayB[r2] = 16;
            r2++;
        }
        intArrayB[r2] = 40;
        r2++;
        intArrayB[r2] = 41;
        r2++;
        intArrayB[r2] = 42;
        r2++;
        intArrayB[r2] = 43;
    }

    /**
     * Draws the background and title menu every frame. flagReady picks which of the two menu-frame
     * argument pairs drawMenuFrame gets.
     */
    private static void showTitle() {
        drawBackground();
        resetFrames();
        drawMenuItem(10, 750);
        drawMenuItems();
        if (flagReady) {
            drawMenuFrame(-1, 20);
        } else {
            drawMenuFrame(19, -1);
        }
    }

}
