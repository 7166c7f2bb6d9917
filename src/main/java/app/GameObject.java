package app;

import unnamed.FrameSet;

/**
 * A Mishap object: a prop that blocks the way, a spawned pickup, or an objective item. Items
 * (flag set) are left to their objective and never count as spawns.
 */
public final class GameObject extends Actor {
    private int frameCount;
    private boolean item;
    boolean finished;

    public GameObject(FrameSet sprites, int frameCount, int width, int height, int offsetX, int offsetY, boolean item) {
        super(sprites, width, height, offsetX, offsetY);
        this.frameCount = frameCount;
        this.item = item;
    }

    // Plays the object's frames; an object of 0 frames is a still image.
    public void update(long dt) {
        if (frameCount > 0) {
            super.update(dt);
        }
    }

    // The hero collects what it walks onto.
    public void blockBy(Actor actor) {
        if (actor == scene.getHero()) {
            finished = true;
        }
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean countsAsSpawn() {
        return !item;
    }

    public void reset() {
        super.reset();
        finished = false;
    }
}
