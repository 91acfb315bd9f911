/*
 * Holds the game canvas's shared static state and its helpers: record-store saving with big-endian
 * int packing, one shared MMAPI Player rebuilt from cached byte arrays for each sound, loading-bar
 * and menu painting through a back buffer, mirrored line drawing, a sine-driven colour pulse, and
 * per-language text tables. Sound requests go from playSoundAsync, which throttles and may hand
 * off to a short thread, into playSound, which stops the previous slot, builds a fresh player and
 * records the slot in currentSoundSlot. loadTexts must run before getText, appendText or the
 * layout methods, since all of them index pageData and textOffsets by languageIndex.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Nearly all state is static, so every helper below reads and writes the same fields; there is
 * only one player, one text buffer and one layout cursor at a time.
 */
public final class GameCanvas extends Canvas implements Runnable, GameListener
{
    public static int screenId;
    /**
     * Both arrays have 21 entries, the same count that newTipFlags starts at.
     */
    static long hours[] = new long[21];
    static long total[] = new long[21];
    static int m_CleanAchieve;
    public static int keyState = 0;
    public static int gameInfo;
    /**
     * Starts at -1 as a "not yet set" marker.
     */
    static long time1 = -1L;
    static int spriteId = -1;
    static int okSpriteId = -1;
    static int cancelSpriteId = -1;
    static int newTipFlags = 21;
    static boolean nnYesNo;
    public static Sprite[] sprites;
    public static short[][] currentFrames;
    static short[][][] tileLayers;
    static int currentFrameSet;
    static int[] awardsHit;
    static int[] animCount2;
    static int cursorY;
    static int cursorPrevX;
    static int cursorPrevY;
    static int ballCount;
    static boolean dialogOpen;
    static int bgTimer;
    static int ballColorId;
    static int fadeLevel;
    static int animFrame2;
    static int animStep;
    static int fadeTarget;
    static boolean showDialog;
    static int currentPlayer2;
    static boolean dirtyFlag2;
    static int cuePotY;
    static int cueSpeed;
    static int cueForce;
    static int cueMoveSpeed;
    static boolean cuePlaced;
    static Ball cueBall;
    static Ball cueBall2;
    static boolean isCueBallPotted;
    static int gameState2;
    static int gameLevel;
    static boolean flagIs;
    static long currentTime;
    static int animFrame3;
    static byte[] spriteData;
    static Player currentPlayer3;
    /**
     * Holds the raw sound bytes per slot; createPlayer feeds these bytes to Manager.createPlayer,
     * and playSound skips a slot whose entry is null.
     */
    static byte[][] imageCache;
    /**
     * Set to the loop count passed to playSound, and back to -1 by ensurePlayer and stopSound.
     */
    static int[] soundLoops;
    /**
     * Start time of each slot's last playback, taken from currentTime; stopSound zeroes the
     * current slot's entry.
     */
    static long[] frameTimes;
    static long[] soundDuration;
    /**
     * frameDelays and frameLimits both receive the playSound volume argument shifted left by 8.
     */
    static int[] frameDelays;
    static int[] frameLimits;
    /**
     * Slot whose sound was last started, or -1 when none; most sound helpers test or reset it.
     */
    static int currentSoundSlot;
    static boolean cooling;
    /**
     * Set by pauseSound for a slot that was playing, so resumeSound restarts only that slot.
     */
    static boolean[] loadedFlags;
    /**
     * True between pauseSound and resumeSound; makes both calls idempotent.
     */
    static boolean busyFlag;
    /**
     * Time of the last sound start, used by playSoundAsync to drop sounds requested within 100 ms.
     */
    static long lastPlayedAt;
    /**
     * Set while a background sound thread is running; the thread clears it when playSound returns.
     */
    static boolean asyncBusy;
    static Sprite backgroundSprite2;
    static AchievementData cursor;
    static int currentPage;
    static byte fontIndex;
    static byte f2;
    static byte f3;
    static int lineGap;
    /**
     * inputQueue, pageEnds and pageFirstLine are filled by wrapText and read by the layout loops
     * to find where the next pass begins.
     */
    static int inputQueue[];
    static int cursorPos;
    static int pageEnds[];
    static int pageFirstLine[];
    static int pageIndex;
    /**
     * Append buffer for text bytes; fontLength is its used length and the append helpers keep it
     * below 2000.
     */
    static byte fontData[];
    static int fontLength;
    /**
     * loadStep out of loadStepLimit sets the filled width of the progress bar in drawLoadingBar
     * and drawMenu.
     */
    static int loadStep;
    static int loadStepLimit;
    /**
     * Per language, the end offset of each text entry inside that language's pageData bytes.
     */
    static short textOffsets[][];
    static byte[][] pageData;
    static int languageIndex;
    /**
     * When above zero, drawLoadingBar and drawMenu first clear and label the back buffer through
     * frontGraphics.
     */
    static int breakPhase;
    static int screenWidth;
    static int screenHeight;
    static Image backBuffer;
    static Graphics frontGraphics;
    static Graphics backGraphics;
    static Sprite fontArray[];
    static boolean demo;
    static boolean hard;
    static int lastMenuKey;
    static int rankOffset;

    /**
     * Opens (creating if absent) the record store and overwrites record index; setRecord only
     * replaces an existing record, so an id never added lands in the catch and is just printed.
     * The store is closed in finally even after a failure, and close errors are ignored.
     */
    private static void saveRecord(int index, byte[] bytes)
    {
        RecordStore r = null;
        try
        {
            r = RecordStore.openRecordStore("MidnightPool2", true);
            r.setRecord(index, bytes, 0, bytes.length);
        }
        catch(Exception ex)
        {
            System.out.println("error: " + ex);
        }
        finally
        {
            if(r != null)
            {
                try
                {
                    r.closeRecordStore();
                }
                catch(Exception ex)
                {
                }
            }
        }
    }

    /**
     * Encodes true as 1 and false as 0 for storage in a byte record.
     */
    private static byte b2b(boolean B)
    {
        return (byte)(B ? 0x01:0x00);
    }

    /**
     * Any non-zero byte reads as true, so both 0x01 and 0xFF decode to true.
     */
    private static boolean b2b(byte b)
    {
        if(b != (byte)0x00)
        {
            return true;
        }
        return false;
    }

    /**
     * Writes i most significant byte first into four bytes from offset; 0x01020304 becomes 01 02
     * 03 04. The unsigned shifts keep the sign bits of negative values, and the caller must leave
     * four bytes of room.
     */
    private static void writeIntBE(int i,byte[] buffer,int offset)
    {
        buffer[offset]=(byte)(i>>>24);
        buffer[offset+1]=(byte)(i>>>16);
        buffer[offset+2]=(byte)(i>>>8);
        buffer[offset+3]=(byte)(i&0xFF);
    }

    /**
     * Inverse of writeIntBE; each byte is masked with 0xFF so sign extension cannot smear into
     * higher bytes, e.g. FF 00 00 01 gives 0xFF000001.
     */
    private static int readIntBE(byte[] buffer,int offset)
    {
        return((buffer[offset]&0xFF)<<24)
            |((buffer[offset+1]&0xFF)<<16)
            |((buffer[offset+2]&0xFF)<<8)
            |(buffer[offset+3]&0xFF);
    }
        
    /**
     * Clearing busyFlag here makes a later resumeSound return at once without restarting anything.
     */
    private static void resetPlayback()
    {
        currentSoundSlot = -1;
        busyFlag = false;
    }

    /**
     * Loads the slot's bytes from the open library only the first time, then marks the slot as not
     * looping; on failure the entry stays null and playSound will skip that slot.
     */
    private static void ensurePlayer(int i)
    {
        try
        {
            if(imageCache[i] == null)
            {
                imageCache[i] = getLibEntry(i);
            }

            soundLoops[i] = -1;
        }
        catch(Exception e)
        {
            System.out.println("ERROR while creating player " + i);
            e.printStackTrace();
        }
    }

    private static void releasePlayers()
    {
        stopAndClearPlayers();
    }

    /**
     * Drops every cached sound buffer, then rewinds and stops the shared player and sleeps the
     * caller 10 ms; afterwards playSound ignores all slots until their bytes are loaded again.
     */
    private static void stopAndClearPlayers()
    {
        for(int i = 0; i < imageCache.length; i++)
        {
            imageCache[i] = null;
        }

        if(currentPlayer3 != null)
        {
            try
            {
                currentPlayer3.setMediaTime(0L);
                currentPlayer3.stop();
                currentPlayer3 = null;
                Thread.sleep(10L);
            }
            catch(Exception e)
            {
                e.printStackTrace();
                currentPlayer3 = null;
            }
        }
    }

    private static void releaseAllPlayers()
    {
        stopAndClearPlayers();
    }

    /**
     * Needs imageCache[i] to hold at least four bytes; a null or short buffer throws, is printed,
     * and leaves no player built. Only one player exists at a time, so any previous one is stopped
     * and dropped before the new one is created and realized.
     */
    private static void createPlayer(int i)
    {
        try
        {
            // pick the content type from the data's magic bytes
            String contentType = "audio/midi";
            // The first four bytes are compared to fixed headers; data matching none of them keeps
            // the midi default type.
            if(imageCache[i][0] == 77
                    && imageCache[i][1] == 84
                    && imageCache[i][2] == 104
                    && imageCache[i][3] == 100)
            {
                contentType = "audio/midi";
            }
            else if(imageCache[i][0] == 82
                    && imageCache[i][1] == 73
                    && imageCache[i][2] == 70
                    && imageCache[i][3] == 70)
            {
                contentType = "audio/x-wav";
            }
            else if(imageCache[i][0] == 35
                    && imageCache[i][1] == 33
                    && imageCache[i][2] == 65
                    && imageCache[i][3] == 77)
            {
                contentType = "audio/amr";
            }
            else if(imageCache[i][0] == 77
                    && imageCache[i][1] == 77
                    && imageCache[i][2] == 77
                    && imageCache[i][3] == 68)
            {
                contentType = "audio/x-smaf";
            }

            if(currentPlayer3 != null)
            {
                currentPlayer3.stop();
                currentPlayer3 = null;
            }

            // Always true after the block above, so a new player is built on every call.
            if(currentPlayer3 == null)
            {
                currentPlayer3 = Manager.createPlayer(new ByteArrayInputStream(imageCache[i]), contentType);
            }

            currentPlayer3.realize();
        }
        catch(Exception e)
        {
            System.out.println("error creating player " + i);
            e.printStackTrace();
        }
    }

    /**
     * Builds a player only when none exists, then prefetches it; if creation failed the null
     * player throws here, which is caught, stopSound runs and false is returned.
     */
    private static boolean prefetchPlayer(int i)
    {
        currentSoundSlot = -1;
        if(currentPlayer3 == null)
        {
            createPlayer(i);
        }

        try
        {
            currentPlayer3.prefetch();
        }
        catch(Exception e)
        {
            System.out.println("");
            e.printStackTrace();
            stopSound(i);
            return false;
        }

        return true;
    }

    /**
     * Only slots 0 to 15 with loaded bytes are playable; slot 16 and anything out of range return
     * silently.
     */
    static void playSound(int i, int j, int k)
    {
        try
        {
            if(i < 0 || i >= 17 || imageCache[i] == null || i == 16)
            {
                return;
            }

            // A request for the sound that is still in the started state is ignored rather than
            // restarted.
            if(i == currentSound() && isSoundPlaying(GameCanvas.currentSoundSlot))
            {
                return;
            }

            // Stops whatever slot was current; stopSound returns at once when the slot is -1.
            stopSound(GameCanvas.currentSoundSlot);
            createPlayer(i);

            // A loop count of 0 means loop forever (-1 to setLoopCount); otherwise j plays, so j =
            // 2 plays the sound twice.
            if(j == 0)
            {
                currentPlayer3.setLoopCount(-1);
            }
            else
            {
                currentPlayer3.setLoopCount(j);
            }

            soundLoops[i] = j;
            // The volume argument is stored shifted by 8, e.g. 100 becomes 25600.
            frameDelays[i] = k << 8;
            frameLimits[i] = k << 8;
            currentPlayer3.start();
            GameCanvas.currentSoundSlot = i;
            // Both timestamps come from currentTime, which playSoundAsync compares against
            // lastPlayedAt for its 100 ms throttle.
            frameTimes[i] = currentTime;
            lastPlayedAt = currentTime;
        }
        catch(Exception e)
        {
            System.out.println("_sndPlay Exception");
            e.printStackTrace();
            return;
        }

        return;
    }

    /**
     * Mutes the player through its VolumeControl before stopping it; if the control lookup or stop
     * throws, the player is still dropped. Always reports true.
     */
    private static boolean stopAllSound()
    {
        try
        {
            if(currentPlayer3 != null)
            {
                ((VolumeControl) ((Controllable) currentPlayer3).getControl("VolumeControl")).setLevel(0);
                currentPlayer3.stop();
                currentPlayer3 = null;
            }
        }
        catch(Exception e)
        {
            currentPlayer3 = null;
        }
        currentSoundSlot = -1;
        return true;
    }

    /**
     * Slot 16 and out-of-range slots are left untouched and reported as success. For any other
     * slot the shared player is stopped whichever slot it holds, but currentSoundSlot is cleared
     * only when i matches it.
     */
    private static boolean stopSound(int i)
    {
        if(i < 0 || i >= 17 || i == 16)
        {
            return true;
        }

        try
        {
            if(currentPlayer3 != null)
            {
                ((VolumeControl) ((Controllable) currentPlayer3).getControl("VolumeControl")).setLevel(0);
                currentPlayer3.stop();
                frameTimes[currentSoundSlot] = 0L;
                lastPlayedAt = 0L;

                if(i == currentSoundSlot)
                {
                    currentSoundSlot = -1;
                }

                soundLoops[i] = -1;
            }
        }
        catch(Exception e)
        {
            if(i == currentSoundSlot)
            {
                currentSoundSlot = -1;
            }

            System.out.println("error in sndStop");
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Returns at once when demo is false or i is negative, so that flag gates all sound through
     * this path. Every path returns true, including skipped and failed requests.
     */
    private static boolean playSoundAsync(final int i,final int j,final int i2,final int i3)
    {
        if(!demo || i<0)
        {
            return true;
        }
        // Drops requests for slots below 16 made within 100 ms of the last start; with
        // lastPlayedAt 5000 and currentTime 5080 the sound is skipped.
        if(currentTime-lastPlayedAt<100L && i<16)
        {
            System.out.println("sound played too early - skipped");
             return true;
        }
        else
        {
            // A long sound while cooling is set clears the flag, releases every player and cached
            // buffer, then prefetches slot i.
            if(cooling&&soundDuration[i]>100000L)
            {
                cooling=false;
                releasePlayers();
                prefetchPlayer(i);
            }
            // In game states 40 and 50 the sound plays on the calling thread instead of a new one.
            if(gameState2==40||gameState2==50)
            {
                playSound(i,j,i2);
                return true;
            }
            else
            try
            {
                // Only one background sound thread runs at a time; if the previous one is still
                // busy after a single yield, the request is dropped.
                if(asyncBusy)
                {
                    Thread.yield();
                    if(asyncBusy)
                    return true;
                }
                asyncBusy = true;
                // The anonymous task copies the arguments into its own fields and passes the id,
                // loop count and volume on to playSound.
                Runnable task = new Runnable(){
                    private final int soundId = i;
                    private final int loopCount = j;
                    private final int volume = i2;
                    private final int speed = i3;

                    public final void run()
                    {
                        playSound(soundId, loopCount, volume);
                        // Cleared only after playSound returns, which reopens the gate for the
                        // next asynchronous request.
                        asyncBusy = false;
                    }
                };
                Thread t = new Thread(task);
                t.start();
                // The short sleep and yield give the new thread a chance to start before the
                // caller continues.
                Thread.sleep(1L);
                Thread.yield();
            }
            catch(Exception e)
            {
                System.out.println("Sound Thread exception!!");
                e.printStackTrace();
            }
        }

        return true;
    }

    /**
     * Acts only after pauseSound has set busyFlag, and clears it first so a second call does
     * nothing. The player is restarted only when the current slot was flagged as playing at pause
     * time and demo is set; the flag is then cleared.
     */
    private static void resumeSound()
    {
        if(busyFlag == false)
        {
            return;
        }

        busyFlag = false;

        try
        {
            if(currentSoundSlot <= 16 || currentSoundSlot >= 17 || currentPlayer3 == null)
            {
                return;
            }

            if(loadedFlags[GameCanvas.currentSoundSlot] == false)
            {
                currentSoundSlot = -1;
                return;
            }

            if(demo)
            {
                currentPlayer3.start();
            }

            loadedFlags[GameCanvas.currentSoundSlot] = false;
        }
        catch(Exception e)
        {
            System.out.println("error in pause sound");
            e.printStackTrace();
            return;
        }
    }

    /**
     * Idempotent through busyFlag; it records whether the current slot was actually playing so
     * resumeSound restarts only a sound that had been running.
     */
    private static void pauseSound()
    {
        if(busyFlag == true)
        {
            return;
        }

        busyFlag = true;

        try
        {
            if(currentSoundSlot > 16 && currentSoundSlot < 17)
            {
                if(currentPlayer3 != null && isSoundPlaying(currentSoundSlot))
                {
                    loadedFlags[GameCanvas.currentSoundSlot] = true;
                }
                currentPlayer3.stop();
            }
            else
            {
                for(int i = 16; i < 17; i++)
                {
                    loadedFlags[16] = false;
                }

                return;
            }
        }
        catch(Exception e)
        {
            System.out.println("error in pause sound");
            e.printStackTrace();
            return;
        }
    }

    /**
     * Returns false for a negative slot, a missing player or demo off; otherwise true only when
     * the player's state is 400, the value of Player.STARTED. Beyond the sign check, i is not
     * compared with the slot the player holds.
     */
    private static boolean isSoundPlaying(int i)
    {
        if(i < 0)
        {
            return false;
        }

        if(currentPlayer3 == null)
        {
            return false;
        }

        if(!demo)
        {
            return false;
        }

        if(currentPlayer3.getState() == 400)
        {
            return true;
        }

        return false;
    }

    private static int currentSound()
    {
        return GameCanvas.currentSoundSlot;
    }

    /**
     * Does nothing unless hard is set; i is passed straight to the display's vibrate call as the
     * duration.
     */
    private static void vibrate(int i)
    {
        if(!hard)
        {
            return;
        }

        GloftMPL2.display.vibrate(i);
    }

    private static void drawLoadingBar()
    {
        if(breakPhase > 0)
        {
            frontGraphics.setColor(0x00000000);
            frontGraphics.fillRect(0, 0, screenWidth, screenHeight);
            fontArray[0].setPalette(0);
            drawPageIndexed(frontGraphics, fontArray, null, 52, 0, screenWidth >> 1, (screenHeight >> 1) - 10, Graphics.HCENTER | Graphics.BOTTOM);
        }

        drawBackground();

        // Once loading is complete the cursor object is painted and advanced instead of the bar.
        if(loadStep >= loadStepLimit)
        {
            cursor.paint(backGraphics);
            cursor.update();
        }
        else
        {
            int x = (screenWidth >> 1) + backgroundSprite2.getFrameModuleX(13, 0);
            int width = backgroundSprite2.getFrameWidth(13);
            // Filled width scales loadStep against loadStepLimit; with loadStep 3, limit 12 and
            // frame width 80 this gives 20 pixels.
            int n = loadStep * width / loadStepLimit;
            backgroundSprite2.paintFrame(backGraphics, 12, screenWidth >> 1, screenHeight >> 1, 0);
            // Frame 13 is clipped to the first n pixels from x, the clip is restored to the full
            // screen, and frame 14 is drawn at the end of the filled part.
            backGraphics.setClip(x, 0, n, screenHeight);
            backgroundSprite2.paintFrame(backGraphics, 13, screenWidth >> 1, screenHeight >> 1, 0);
            backGraphics.setClip(0, 0, screenWidth, screenHeight);
            backgroundSprite2.paintFrame(backGraphics, 14, x + n, screenHeight >> 1, 0);
        }
    }

    /**
     * Picks a new rankOffset that always differs from the current one; a repeated draw moves to (i
     * + 1) % 5, so drawing 2 when rankOffset is 2 gives 3, and drawing 4 when it is 4 gives 0.
     */
    private static void advanceAnimFrame()
    {
        int i = MathUtil.random(0, 6);

        if(i == rankOffset)
        {
            rankOffset = (i + 1) % 5;
        }
        else
        {
            rankOffset = i;
        }
    }

    /**
     * Same bar as drawLoadingBar, but positioned from frame 2 of frame set 55: its top plus half
     * its height. gameLevel 50 raises it by 70 pixels and skips both drawAll and the menu items.
     */
    private static void drawMenu()
    {
        setCurrentFrameSet(55);
        int frameY = getFrameY(2);
        int i2 = getFrameHeight(2) >> 1;

        if(gameLevel == 50)
        {
            frameY -= 70;
        }

        if(breakPhase > 0)
        {
            frontGraphics.setColor(0x00000000);
            frontGraphics.fillRect(0, 0, screenWidth, screenHeight);
            fontArray[0].setPalette(0);
            drawPageIndexed(frontGraphics, fontArray, null, 52, 1, screenWidth >> 1, frameY + i2 - 10, Graphics.HCENTER | Graphics.BOTTOM);

            if(gameLevel != 50)
            {
                drawAll(true);
            }
        }

        drawBackground();

        if(loadStep >= loadStepLimit)
        {
            backGraphics.setClip(0, 0, screenWidth, screenHeight);
            cursor.paint(backGraphics, frameY + i2, frameY + i2);
            cursor.update();
        }
        else
        {
            int x = (screenWidth >> 1) + backgroundSprite2.getFrameModuleX(13, 0);
            int width = backgroundSprite2.getFrameWidth(13);
            int n = loadStep * width / loadStepLimit;
            backgroundSprite2.paintFrame(backGraphics, 12, screenWidth >> 1, frameY + i2, 0);
            backGraphics.setClip(x, 0, n, screenHeight);
            backgroundSprite2.paintFrame(backGraphics, 13, screenWidth >> 1, frameY + i2, 0);
            backGraphics.setClip(0, 0, screenWidth, screenHeight);
            backgroundSprite2.paintFrame(backGraphics, 14, x + n, frameY + i2, 0);
        }

        if(gameLevel != 50)
        {
            drawMenuItem(0, 720);
            // rankOffset chooses the second item's text, e.g. rankOffset 3 selects entry 732.
            drawMenuItem(1, 729 + rankOffset);
        }
    }

    private static void drawHelpScreen2()
    {
        setGameState(370);
    }

    /**
     * After this, frontGraphics draws into backBuffer, and with breakPhase set the next
     * drawLoadingBar or drawMenu clears and labels that buffer before copying it.
     */
    private static void initGraphics()
    {
        breakPhase = 1;
        frontGraphics = backBuffer.getGraphics();
        paintFrame(frontGraphics);
    }

    /**
     * Plays a one-shot sound at volume 100 only when i differs from the last key requested and is
     * not already playing; lastMenuKey changes only when a sound is attempted, so repeating the
     * same i stays silent.
     */
    private static void playIfChanged(int i)
    {
        if(lastMenuKey != i && !isSoundPlaying(i))
        {
            playSoundAsync(i, 1, 100, 100);
            lastMenuKey = i;
        }
    }

    private static void drawBackground()
    {
        // The full clip prevents a narrower clip left by earlier drawing from cutting the copy.
        setFullClip(backGraphics);
        backGraphics.drawImage(backBuffer, 0, 0, 0);
    }

    /**
     * Draws the back buffer wrapped horizontally by i columns: with width 240 and i 40, columns 40
     * to 239 go to 0 to 199 and columns 0 to 39 go to 200 to 239. Keep i within 0 to screenWidth -
     * 1.
     */
    private static void drawScrolledBackground(int i)
    {
        backGraphics.drawRegion(backBuffer, i, 0, screenWidth - i, screenHeight, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
        if(i > 0)
        {
            backGraphics.drawRegion(backBuffer, 0, 0, i, screenHeight, 0, screenWidth - i, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Builds a new alpha-enabled image on every call; w and h are the destination x and y, while
     * width and height are the image size.
     */
    static void drawRgbRegion(javax.microedition.lcdui.Graphics g, int[] pix, int w, int h, int width, int height)
    {
        javax.microedition.lcdui.Image sprite = javax.microedition.lcdui.Image.createRGBImage(pix, width, height, true);
        g.drawRegion(sprite, 0, 0, width, height, 0, w, h, 0);
    }

    // x is mirrored; extra thickness is added across the line's main direction
    private static void drawStyledLine(Graphics g,int x1,int y1,int x2,int y2,int color,int shadow)
    {
        // Both x values become 654 - x, so x 100 is drawn at 554.
        x1=431-x1+153+70;
        x2=431-x2+153+70;
        g.setColor(color);
        // A mostly horizontal line is thickened vertically and a steeper one horizontally; shadow
        // 0 to 3 gives 1, 3, 5 or 7 pixels, and any other value draws nothing.
        if(Math.abs(x2-x1)>Math.abs(y2-y1)){
            if(shadow==0)
            {
                g.drawLine(x1,y1,x2,y2);
            }
            else if(shadow==1)
            {
                g.drawLine(x1,y1-1,x2,y2-1);
                g.drawLine(x1,y1,x2,y2);
                g.drawLine(x1,y1+1,x2,y2+1);
            }
            else if(shadow==2)
            {
                g.drawLine(x1,y1-2,x2,y2-2);
                g.drawLine(x1,y1-1,x2,y2-1);
                g.drawLine(x1,y1,x2,y2);
                g.drawLine(x1,y1+1,x2,y2+1);
                g.drawLine(x1,y1+2,x2,y2+2);
            }
            else if(shadow==3)
            {
                g.drawLine(x1,y1-3,x2,y2-3);
                g.drawLine(x1,y1-2,x2,y2-2);
                g.drawLine(x1,y1-1,x2,y2-1);
                g.drawLine(x1,y1,x2,y2);
                g.drawLine(x1,y1+1,x2,y2+1);
                g.drawLine(x1,y1+2,x2,y2+2);
                g.drawLine(x1,y1+3,x2,y2+3);
            }
        }
        else
        {
            if(shadow==0)
            {
                g.drawLine(x1,y1,x2,y2);
            }
            else if(shadow==1)
            {
                g.drawLine(x1-1,y1,x2-1,y2);
                g.drawLine(x1,y1,x2,y2);
                g.drawLine(x1+1,y1,x2+1,y2);
            }
            else if(shadow==2)
            {
                g.drawLine(x1-2,y1,x2-2,y2);
                g.drawLine(x1-1,y1,x2-1,y2);
                g.drawLine(x1,y1,x2,y2);
                g.drawLine(x1+1,y1,x2+1,y2);
                g.drawLine(x1+2,y1,x2+2,y2);
            }
            else if(shadow==3)
            {
                g.drawLine(x1-3,y1,x2-3,y2);
                g.drawLine(x1-2,y1,x2-2,y2);
                g.drawLine(x1-1,y1,x2-1,y2);
                g.drawLine(x1,y1,x2,y2);
                g.drawLine(x1+1,y1,x2+1,y2);
                g.drawLine(x1+2,y1,x2+2,y2);
                g.drawLine(x1+3,y1,x2+3,y2);
            }
        }
    }

    /**
     * Same mirroring as drawStyledLine, one pixel wide.
     */
    private static void drawLine(Graphics g,int x1,int y1,int x2,int y2,int color)
    {
        g.setColor(color);
        g.drawLine(431-x1+153+70,y1,431-x2+153+70,y2);
    }

    /**
     * The centre's x is mirrored and the bounding box starts r pixels up and left; x 100, y 50, r
     * 10 gives drawArc(544, 40, 20, 20, 0, 360).
     */
    private static void drawCircle(Graphics g,int x,int y,int r,int color)
    {
        g.setColor(color);
        g.drawArc(431-x+153+70-r,y-r,2*r,2*r,0,360);
    }

    // pulses from color towards color2 and back over the given period
    private static int blendColor(int period, int color, int color2)
    {
        int c=0;
        // animFrame3 modulo period is scaled to the range 0 to 4095 before conversion, so period
        // must be non-zero.
        int angle=MathUtil.toAngle(animFrame3%period*0x1000/period);
        // sin returns a value scaled by 4096, so un runs from -255 to 255 and goes negative in the
        // second half of the cycle.
        int un=MathUtil.sin(angle)*255>>12;
        int r=color>>16&0xff;
        int g=color>>8&0xff;
        int b=color&0xff;
        // Each channel moves by (target - start) * un / 256 and is masked to 8 bits; black towards
        // 0xFF0000 with un 255 gives 0xFE0000, and a negative un can wrap a channel.
        c=(r+(((color2>>16&0xff)-r)*un>>8)&0xff)<<16|(g+(((color2>>8&0xff)-g)*un>>8)&0xff)<<8|b+(((color2&0xff)-b)*un>>8)&0xff;
        return c;
    }

    /**
     * Only the first two letters of the locale count, uppercased, so "de-DE" selects 1. The
     * indices follow the order in which loadTexts loads its files, and any unlisted code falls
     * back to 0.
     */
    private static void detectLanguage()
    {
        String s = getLocale();
        String aux = s.substring(0, 2).toUpperCase();

        if(aux.compareTo("EN") == 0)
        {
            languageIndex = 0;
        }
        else if(aux.compareTo("DE") == 0)
        {
            languageIndex = 1;
        }
        else if(aux.compareTo("FR") == 0)
        {
            languageIndex = 2;
        }
        else if(aux.compareTo("IT") == 0)
        {
            languageIndex = 3;
        }
        else if(aux.compareTo("ES") == 0)
        {
            languageIndex = 4;
        }
        else if(aux.compareTo("BR") == 0)
        {
            languageIndex = 5;
        }
        else if(aux.compareTo("TR") == 0)
        {
            languageIndex = 6;
        }
        else if(aux.compareTo("PT") == 0)
        {
            languageIndex = 7;
        }
        else
        {
            languageIndex = 0;
        }
    }

    /**
     * Falls back to "EN" when the property is missing or cannot be read.
     */
    private static String getLocale()
    {
        String s = null;

        try
        {
            s = System.getProperty("microedition.locale");
        }
        catch(Exception _e)
        {
        }

        if(s == null)
        {
            return "EN";
        }
        else
        {
            return s;
        }
    }

    /**
     * Loads all eight languages every time, whatever languageId is; the argument is only stored in
     * languageIndex. Entry 0 of each library is copied as the text bytes, and the offset table is
     * read from spriteData at getLibOffset(1).
     */
    private static void loadTexts(int languageId)
    {
        textOffsets = new short[8][];
        pageData = new byte[8][];
        for(int i = 0; i < 8; i++)
        {
            switch(i)
            {
            case 0:
                openLib("/TEXT_EN");
                break;

            case 1:
                openLib("/TEXT_DE");
                break;

            case 2:
                openLib("/TEXT_FR");
                break;

            case 3:
                openLib("/TEXT_IT");
                break;

            case 4:
                openLib("/TEXT_SP");
                break;

            case 5:
                openLib("/TEXT_BR");
                break;

            case 6:
                openLib("/TEXT_TR");
                break;

            case 7:
                openLib("/TEXT_PT");
                break;
            }
            textOffsets[i] = null;
            pageData[i] = null;
            languageIndex = languageId;
            byte buffer[] = getLibEntry(0);
            int bufferSize = buffer.length;
            pageData[i] = new byte[bufferSize];
            System.arraycopy(buffer, 0, pageData[i], 0, bufferSize);
            int j = getLibOffset(1);
            // The count is a little-endian 16-bit value; bytes 03 00 mean three offsets, of which
            // two are read and the last is set to the text size.
            int offsetCount = (spriteData[j++] & 0xff) + ((spriteData[j++] & 0xff) << 8);
            textOffsets[i] = new short[offsetCount];

            for(int k = 0; k < offsetCount - 1; k++)
            {
                textOffsets[i][k] = (short)((spriteData[j++] & 0xff) + ((spriteData[j++] & 0xff) << 8));
            }

            // Offsets are stored as shorts and read back with & 0xffff, so a text block can be up
            // to 65535 bytes long.
            textOffsets[i][offsetCount - 1] = (short)bufferSize;
        }
    }

    /**
     * Entry i runs from the end offset of entry i - 1 up to one byte before its own end offset;
     * offsets 10 and 25 give a 14-byte string for i = 1. For i = 0 the index -1 throws, which like
     * any other failure yields "".
     */
    private static String getText(int i)
    {
        try
        {
            String aux = new String(pageData[languageIndex], textOffsets[languageIndex][i - 1] & 0xffff, (textOffsets[languageIndex][i] & 0xffff) - (textOffsets[languageIndex][i - 1] & 0xffff) - 1, "UTF-8");
            return aux;
        }
        catch(Exception _e)
        {
        }

        return "";
    }

    /**
     * Same range as getText but returns the raw bytes, or null when the lookup fails.
     */
    private static byte[] getTextBytes(int i)
    {
        try
        {
            int j = textOffsets[languageIndex][i - 1] & 0xffff;
            byte bytes[] = new byte[(textOffsets[languageIndex][i] & 0xffff) - j - 1];
            System.arraycopy(pageData[languageIndex], j, bytes, 0, bytes.length);
            return bytes;
        }
        catch(Exception _e)
        {
        }

        return null;
    }

    private static byte[] toUtf8(String s)
    {
        try
        {
            byte abyte0[] = s.getBytes("UTF-8");

            return abyte0;
        }
        catch(Exception _e)
        {
        }

        return null;
    }

    private static void resetAndWrite(byte abyte0[])
    {
        fontLength = 0;
        appendBytes(abyte0);
    }

    private static void resetAndAppendText(int i)
    {
        fontLength = 0;
        appendText(i);
    }

    private static void writeString(String s)
    {
        byte abyte0[] = toUtf8(s);
        appendBytes(abyte0);
    }

    /**
     * Uses textOffset and textLength so entry 0 can be appended too. An entry that does not fit is
     * dropped whole: with fontLength 1990 and k 10, 1990 > 1989 and nothing is copied.
     */
    private static void appendText(int i)
    {
        int j = textOffset(i);
        int k = textLength(i);
        if(fontLength > (2000 - k - 1))
        {
            return;
        }

        System.arraycopy(pageData[languageIndex], j, fontData, fontLength, k);
        fontLength += k;
    }

    private static void appendBytes(byte[] abyte0)
    {
        appendRange(abyte0, 0, abyte0.length);
    }

    /**
     * Zero or negative lengths are ignored, and the same 2000-byte cap as appendText drops a whole
     * range that would not fit.
     */
    private static void appendRange(byte[] abyte0, int i, int j)
    {
        if(j <= 0)
        {
            return;
        }

        if(fontLength > (2000 - j - 1))
        {
            return;
        }

        System.arraycopy(abyte0, i, fontData, fontLength, j);
        fontLength += j;
    }

    /**
     * Copies exactly the used bytes; fontLength is left as it is, so further appends keep
     * extending the same text.
     */
    private static byte[] takeBuffer()
    {
        byte abyte0[] = new byte[fontLength];
        System.arraycopy(fontData, 0, abyte0, 0, fontLength);

        return abyte0;
    }

    /**
     * Entry 0 starts at the beginning of the text block; every other entry starts at the previous
     * entry's end offset.
     */
    private static int textOffset(int i)
    {
        if(i == 0)
        {
            return 0;
        }

        return textOffsets[languageIndex][i - 1] & 0xffff;
    }

    /**
     * Each length leaves out the last byte before the end offset; offsets 5 and 12 give entry 0
     * length 4 and entry 1 length 6.
     */
    private static int textLength(int i)
    {
        if(i == 0)
        {
            return (textOffsets[languageIndex][0] & 0xffff) - 1;
        }

        return (textOffsets[languageIndex][i] & 0xffff) - (textOffsets[languageIndex][i - 1] & 0xffff) - 1;
    }

    /**
     * Resets all layout state, then calls wrapText repeatedly: the first pass covers j1 bytes from
     * i1, and each later pass restarts one byte after the position recorded for the current page's
     * first line. The loop ends only when pageEnds[pageIndex] reaches i1 + j1, and the page index
     * is returned.
     */
    private static int layoutTiles(Sprite fonts[], Sprite aux, byte buffer[], int i1, int j1, int k1, int l1, int i2)
    {
        pageIndex = 0;
        cursorPos = 0;
        currentPage = 0;
        fontIndex = (byte)k1;
        lineGap = fonts[k1].lineHeight;
        f2 = 0;
        f3 = 0;
        do
        {
            int j3 = 0;
            if(pageIndex == 0)
            {
                j3 = i1;
            }
            else
            {
                j3 = inputQueue[pageFirstLine[pageIndex]] + 1;
            }
            int k3 = 0;
            if(pageIndex == 0)
            {
                k3 = j1;
            }
            else
            {
                k3 = i1 + j1 - j3;
            }
            wrapText(fonts, buffer, j3, k3, l1, i2, 0);
        }
        while(pageEnds[pageIndex] < i1 + j1);

        return pageIndex;
    }

    // lays out text entry i1, continuing from the last wrapped position on each pass
    private static int layoutTilesAt(Sprite fonts[], Sprite gfx, int i1, int j1, int k1, int l1)
    {
        // Layout state is reset only when a different entry is requested, so repeated calls for
        // the same entry keep pageIndex and cursorPos.
        if(i1 != currentPage)
        {
            pageIndex = 0;
            cursorPos = 0;
            currentPage = i1;
            fontIndex = (byte)j1;
            lineGap = fonts[j1].lineHeight;
            f2 = 0;
            f3 = 0;
        }
        int k = textOffset(i1);
        int i2 = textLength(i1);
        int l;
        // Starting j2 one byte before the entry makes the first pass begin exactly at its offset.
        int j2 = k - 1;
        for(l = 0;; l++)
        {
            int start = j2 + 1;
            // The first page wraps the whole entry and later passes only the rest: with offset
            // 100, length 50 and wrapText returning 129, the next pass starts at 130 with 20
            // bytes.
            int l2 = pageIndex == 0 ? i2 : k + i2 - start;
            j2 = wrapText(fonts, pageData[languageIndex], start, l2, k1, l1, l);
            // Stops once the current page reaches the end of the entry, offset plus length.
            if(pageEnds[pageIndex] >= k + i2)
            {
                break;
            }
        }

        return pageIndex;
    }
}
