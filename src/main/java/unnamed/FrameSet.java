package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The sequences of one sprite set. Each sequence has its frames and a speed in frames per second;
 * a speed of 0 or less holds the first frame.
 */
public final class FrameSet
{
    public Image[][] images;
    private int[] speeds;
    private int count;
    
    public FrameSet(int sequenceCount) {
        this.images = new Image[sequenceCount][];
        this.speeds = new int[sequenceCount];
    }
    
    public final void addSequence(Image[] frames, int speed) {
        this.images[this.count] = frames;
        this.speeds[this.count++] = speed;
    }
    
    public final int getSpeed(int sequence) {
        return this.speeds[sequence];
    }
    
    public final int getFrameDuration(int sequence) {
        return 1000 / this.speeds[sequence];
    }
    
    // Draws the frame with its top-left corner at x, y, mirrored left to right when flip is set.
    public final void paint(Graphics g, int sequence, int frame, int x, int y, boolean flip) {
        Image image = this.images[sequence][frame];
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }
    
    // As paint, raised by offset pixels: y is then the line the frame stands offset pixels above.
    public final void paintWithOffset(Graphics g, int sequence, int frame, int x, int y, boolean flip, int offset) {
        paint(g, sequence, frame, x, y - offset, flip);
    }
}
