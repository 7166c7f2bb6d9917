package app;

import javax.microedition.lcdui.Graphics;

/**
 * The base of both games. MainCanvas runs the current screen once a frame and drives its own
 * game menu while the screen is paused.
 */
public abstract class GameScreen {
    public static boolean paused;
    public static boolean finished;

    protected MainCanvas canvas;

    protected GameScreen(MainCanvas canvas) {
        this.canvas = canvas;
        finished = false;
        paused = false;
    }

    public abstract void update();

    public abstract void keyPressed();

    public abstract void pointerPressed();

    public abstract void paint(Graphics graphics);

    public abstract void setPaused(boolean paused);

    public abstract void exit();
}
