/*
 * Tracks playback position within one image sequence of a FrameSet, advancing frames against a
 * millisecond clock in update and passing the current sequence and frame to the FrameSet for
 * drawing. setSequence and reset restart the frame index, loop count and timer.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameAnimator
{
    private int    frameIndex;
    private int    sequence;
    private FrameSet frames;
    private long   lastTime;
    private int    loopCount;
    /**
     * Starts at frame 0 of the given sequence, with the timer set to the current system time.
     */
    public FrameAnimator(FrameSet frames, int sequence, int x) {
        this.frames = frames;
        this.frameIndex = 0;
        this.setSequence(sequence, true);
    }
    
    /**
     * The index is stored as given, so it must be below the length of frames.images[sequence] for
     * getCurrentImage and painting to find a frame.
     */
    public final void freezeFrame(int frame) {
        this.frameIndex = frame;
    }
    
    public final boolean setSequence(int sequence, boolean reset) {
        this.sequence = sequence;
        this.frameIndex = 0;
        this.loopCount = 0;
        this.lastTime = System.currentTimeMillis();
        return true;
    }
    
    public final void reset() {
        this.frameIndex = 0;
        this.loopCount = 0;
        // A zero timestamp makes the next update that uses a real clock time see a large elapsed
        // value, so that update advances a frame at once.
        this.lastTime = 0L;
    }
    
    public final Image getCurrentImage() {
        return frames.images[sequence][frameIndex];
    }
    
    public final int getSequence() {
        return this.sequence;
    }
    
    public final void paint(Graphics g, int x, int y, boolean flipY) {
        frames.paint(g, sequence, frameIndex, x, y, flipY);
    }
    
    public final void paintWithOffset(Graphics g, int x, int y, boolean flipX, int offset) {
        frames.paintWithOffset(g, sequence, frameIndex, x, y, flipX, offset);
    }
    
    // Advances to the next frame once the sequence's frame duration has elapsed; wraps and counts loops.
    public final void update(final long now) {
        // Single-frame sequences and sequences with a non-positive speed stay on their current
        // frame.
        if (frames.images[sequence].length <= 1 || frames.getSpeed(sequence) <= 0) {
            return;
        }
        final long elapsed = now - lastTime;
        // The frame advances only when strictly more than the duration has passed: with a duration
        // of 100 and lastTime 1000, now 1100 holds the frame and now 1101 advances it.
        if (elapsed <= frames.getFrameDuration(sequence)) {
            return;
        }
        ++frameIndex;
        // The timer restarts from now rather than from lastTime plus the duration, so any
        // overshoot is dropped.
        lastTime = now;
        if (frameIndex >= frames.images[sequence].length) {
            frameIndex = 0;
            ++loopCount;
        }
    }
    
    public final int getLoopCount() {
        return this.loopCount;
    }
    
}
