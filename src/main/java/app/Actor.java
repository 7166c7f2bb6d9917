package app;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.FrameAnimator;
import unnamed.FrameSet;
import unnamed.Point;
import unnamed.Rect;

/**
 * A thing on the Mishap map. Its position is the top-left corner of its footprint (the collision
 * area); its sprite is drawn offsetX, offsetY from there.
 */
public class Actor {
    public static GameScene scene;

    protected FrameAnimator animator;
    protected Rect area;
    public Rect bounds;
    public boolean inFront;
    protected boolean flipped;
    private int offsetX;
    private int offsetY;
    private int startX;
    private int startY;

    protected Actor(FrameSet sprites, int width, int height, int offsetX, int offsetY) {
        animator = new FrameAnimator(sprites, 0, 0);
        Image frame = animator.getCurrentImage();
        area = new Rect(width, height);
        bounds = new Rect(offsetX, offsetY, frame.getWidth(), frame.getHeight());
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    // Also the place that reset returns to.
    public final void setPosition(int x, int y) {
        startX = x;
        startY = y;
        moveTo(x, y);
    }

    private void moveTo(int x, int y) {
        area.setPosition(x, y);
        bounds.setPosition(x + offsetX, y + offsetY);
    }

    public final void moveBy(int dx, int dy) {
        area.translate(dx, dy);
        bounds.translate(dx, dy);
    }

    public void reset() {
        moveTo(startX, startY);
    }

    public final Point getPosition() {
        return area.toPoint();
    }

    public final Rect getArea() {
        return area;
    }

    public final Rect getBounds() {
        return bounds;
    }

    public void update(long dt) {
        animator.update(MainCanvas.frameTime);
    }

    public void draw(int offsetX, int offsetY, Graphics g) {
        animator.paint(g, bounds.getX() - offsetX, bounds.getY() - offsetY, flipped);
    }

    // Shows the animation that the sequence number names, from its first frame.
    protected final void play(int sequence) {
        if (animator.getSequence() != sequence) {
            animator.setSequence(sequence, true);
        }
    }

    // The shadow under a walking figure, centred below its footprint.
    protected final void drawShadow(int offsetX, int offsetY, Graphics g) {
        if (scene.shadowImage != null) {
            g.drawImage(scene.shadowImage, area.getX() + area.getWidth() / 2 - offsetX, area.getBottom() - offsetY, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
}
