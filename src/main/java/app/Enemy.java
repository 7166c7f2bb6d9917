package app;

import javax.microedition.lcdui.Graphics;

import unnamed.FrameSet;
import unnamed.Rect;

/**
 * A Mishap enemy: sequence 0 idle, 1 walking. It walks towards the hero at speed pixels per
 * 100 ms, through the scene's collision, unless it is stunned. Its power goes unused, as the game
 * has no fighting.
 */
public final class Enemy extends Actor {
    private static final int STUN_MS = 1000;

    private int maxHp;
    private int hp;
    private int speed;
    private boolean boss;
    private long stunTime;
    private long stunLeft;

    public Enemy(FrameSet sprites, int maxHp, int power, int speed, int offsetX, int offsetY, boolean boss) {
        // The footprint is the frame less the sprite's overhang on either side.
        super(sprites, sprites.images[0][0].getWidth() + 2 * offsetX, sprites.images[0][0].getWidth() + 2 * offsetX, offsetX, offsetY);
        this.maxHp = maxHp;
        this.hp = maxHp;
        this.speed = speed;
        this.boss = boss;
    }

    public void update(long dt) {
        super.update(dt);
        if (stunLeft > 0) {
            stunLeft -= dt;
            play(0);
            return;
        }
        Rect target = scene.getHero().getArea();
        int step = (int) (speed * dt / 100);
        int dx = limit(target.getX() + target.getWidth() / 2 - area.getX() - area.getWidth() / 2, step);
        int dy = limit(target.getY() + target.getHeight() / 2 - area.getY() - area.getHeight() / 2, step);
        if (dx != 0) {
            flipped = dx < 0;
        }
        play((scene.moveWithCollision(this, dx, dy) & 64) != 0 ? 1 : 0);
    }

    private static int limit(int distance, int step) {
        return distance > step ? step : distance < -step ? -step : distance;
    }

    // Holds the enemy still for a time that grows with the level, from its next reset on.
    public void stun(int level) {
        stunTime = level * STUN_MS;
    }

    public void reset() {
        super.reset();
        hp = maxHp;
        stunLeft = stunTime;
        play(0);
    }

    public boolean isDead() {
        return hp <= 0;
    }

    public boolean isBoss() {
        return boss;
    }

    public void draw(int offsetX, int offsetY, Graphics g) {
        drawShadow(offsetX, offsetY, g);
        super.draw(offsetX, offsetY, g);
    }
}
