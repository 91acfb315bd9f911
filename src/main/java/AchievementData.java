/*
 * Plays one sprite animation at a screen point: update advances it by one tick and paint draws it
 * through the Sprite after setting the palette. Both do nothing while delay is counting down or
 * flag 0x40000 is set, and update also pauses on 0x80000. Only state 1 is advanced and drawn. When
 * the last frame finishes and neither 0x10000 nor 0x100000 is set, state drops to 0 and the object
 * stops showing.
 */
import javax.microedition.lcdui.Graphics;

final class AchievementData {

    public final void setPosition(int x, int y)
    {
        this.x = x;
        this.y = y;
    }
	
    public final void setPaletteIndex(int paletteIndex)
    {
        this.paletteIndex = paletteIndex;
    }

    final void update()
    {
        // delay counts down by one per update, and paint skips drawing until it reaches zero.
        if (delay > 0)
        {
            delay--;
            return;
        }
        if ((flags & 0x40000) != 0)
        {
            return;
        }
        if ((flags & 0x80000) != 0)
        {
            return;
        }
        prevX = x;
        prevY = y;
        switch (state)
        {
            case 1:
                updateFrame();
                break;
        }
    }

    final void paint(Graphics g)
    {
        if (delay > 0)
        {
            return;
        }
        if ((flags & 0x40000) != 0)
        {
            return;
        }
	    switch (state)
        {
            case 1:
                animations.setPalette(paletteIndex);
                drawSelf(g);
                break;
        }
    }

    private void updateFrame()
    {
	    // With 0x10000 or 0x100000 set, the end is not final and nextFrame either wraps or holds
	    // the last frame.
	    if (isLastFrame() && (flags & 0x10000) == 0 && (flags & 0x100000) == 0)
	    {
	        state = 0;
	        return;
	    }
	    nextFrame();
    }

    private void drawSelf(Graphics g)
    {
        drawAt(g);
    }

    AchievementData() { }

    AchievementData(Sprite animations, int x, int y)
    {
        this.x = x;
        this.y = y;
	    state = 1;
        this.animations = animations;
    }

    final void setSequence(int sequence)
    {
        // Setting the running sequence again is ignored, so calling this every tick does not
        // restart the animation.
        if (sequence != this.sequence)
	    {
	        this.sequence = (short)sequence;
	        frame = 0;
	        frameTime = 0;
	        offsetX = 0;
	        offsetY = 0;
	        frameChanged = false;
	    }
    }

    final void reset()
    {
        // -1 differs from every real sequence, so the next setSequence call always clears the
        // frame and offsets.
        sequence = -1;
        frameTime = 0;
        frame = 0;
        state = 1;
    }

    final boolean isLastFrame()
    {
        if (frame != animations.getFrameCount(sequence) - 1) return false;
        int delay = animations.getFrameDuration(sequence, frame);
        // A duration of 0 means the last frame counts as finished at once. With a duration of 3,
        // it counts as finished only when frameTime is 2.
        if (delay != 0 && frameTime != delay - 1) return false;
        return true;
    }

    final void drawFrame(Graphics g, int tX, int tY)
    {
        // A negative frameTime selects a still drawing: the whole sequence if sequence >= 0,
        // otherwise the single frame if frame >= 0, otherwise nothing.
        if (frameTime >= 0)
        {
            animations.drawAnim(g, sequence, frame, tX, tY, flags & ~0x10000);
        }
        else
	    if (sequence >= 0)
	    {
	        animations.paintSequence(g, sequence, tX, tY, flags & ~0x10000);
	    }
        else
        if (frame >= 0)
        {
            animations.paintFrame(g, frame, tX, tY, flags & ~0x10000);
	    }
    }
	
    private void drawAt(Graphics g)
    {
	    if (animations == null)
	    {
	        return;
	    }
	    drawFrame(g, x + offsetX, y + offsetY);
    }

    private void nextFrame()
    {
        if (animations == null)
        {
            return;
        }
        if (frameTime < 0)
        {
            return;
        }
        int delay = animations.getFrameDuration(sequence, frame);
        if (delay == 0)
        {
            return;
        }
        // With a duration of 3, frameTime goes 1, then 2, then reaches 3, resets to 0 and moves to
        // the next frame, so each frame lasts three updates.
        if (++frameTime < delay)
        {
            return;
        }
	    frameTime = 0;
	    frame++;
	    frameChanged = false;
	    if (frame >= animations.getFrameCount(sequence))
	    {
	        // Past the end, with only 0x100000 set, the animation holds its last frame; otherwise
	        // it wraps to frame 0 and clears the offsets.
	        if ((flags & 0x10000) == 0 && (flags & 0x100000) != 0)
	        {
	            frame = (short)(animations.getFrameCount(sequence) - 1);
	            return;
	        }
	        frame = 0;
	        offsetX = 0;
	        offsetY = 0;
	    }
    }
		
    final void restart()
    {
        frame = 0;
        frameTime = 0;
        state = 1;
    }

    final void paint(Graphics g, int x, int y)
    {
        // Draws at the given point, ignoring the stored position and offsets, and does not advance
        // the animation.
        if (delay > 0 || (flags & 0x40000) != 0 || state != 1)
        {
            return;
        }
        animations.setPalette(paletteIndex);
        drawFrame(g, x, y);
    }

    // Set by the table setup and cleared around the paints whose callers advance the animation themselves; nothing
    // here reads it.
    static boolean autoUpdate;

    int x;
    int y;
    int prevX;
    int prevY;
    int offsetX;
    int offsetY;
    int flags;
    Sprite animations;
    int paletteIndex;
	
    short sequence;
    short frame;
    short frameTime;
    boolean frameChanged;
    byte delay;
    byte priority;
    byte state;
	
}
