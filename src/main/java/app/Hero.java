/*
 * Holds the Mishap hero's speed, facing and state, and picks its animation from them. move sets
 * the state, facing and idle or walking sequence until attack switches to the caught sequence;
 * after that, move is ignored. isDone turns true once that animation has looped, and reset brings
 * the hero back to its start, idle and facing right.
 */
package app;

import javax.microedition.lcdui.Graphics;

import unnamed.FrameSet;

/**
 * The Mishap hero: sequence 0 idle, 1 walking, 2 caught.
 */
public final class Hero extends Actor {
    private static final int CAUGHT = 2;

    private int speed;
    private int state;

    public Hero(FrameSet sprites, int speed, int width, int offsetX, int offsetY) {
        super(sprites, width, width, offsetX, offsetY);
        this.speed = speed;
    }

    public void move(int state, boolean facingRight, boolean walking) {
        if (this.state == CAUGHT) {
            return;
        }
        this.state = state;
        flipped = !facingRight;
        play(walking ? 1 : 0);
    }

    public int getSpeed() {
        return speed;
    }

    // About speed / sqrt(2), so a diagonal step is as long as a straight one.
    public int getDiagonalSpeed() {
        // Integer division rounds down, so a speed of 10 gives 10 * 707 / 1000 = 7.
        return speed * 707 / 1000;
    }

    public boolean facingRight() {
        return !flipped;
    }

    /**
     * True in every state but caught, so also while idle or walking.
     */
    public boolean isAttacking() {
        return state != CAUGHT;
    }

    public void attack() {
        state = CAUGHT;
        play(CAUGHT);
    }

    public boolean isDone() {
        // play restarted the caught sequence from its first frame, so this waits for the animator
        // to report one finished loop of it.
        return state == CAUGHT && animator.getLoopCount() > 0;
    }

    public void reset() {
        super.reset();
        // Clearing the caught state is what lets move act again after a reset.
        state = 0;
        flipped = false;
        play(0);
    }

    public void draw(int offsetX, int offsetY, Graphics g) {
        drawShadow(offsetX, offsetY, g);
        super.draw(offsetX, offsetY, g);
    }
}
