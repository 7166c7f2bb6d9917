/*
 * Holds the Adventure hero's pixel position, cell, facing, range bonus and idle timing. Cell.place
 * writes cellPos when the hero is put on a cell. tick advances the sprite, which is assigned from
 * outside, and draw puts it on the cell.
 */
package app;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The Adventure hero. Its sprite plays sequence 0 (idle, once each moveDelay ms) or 1 (walking).
 */
public final class Hero2 extends Cell {
    public int[] pos;
    public int[] cellPos;
    public int[] prevPos;
    public boolean flipped;
    public int range;
    public int bonusTimer;
    public long lastMoveTime;
    public int moveDelay;
    private int state;

    public Hero2(int row, int col) {
        super(row, col);
        // pos is row first like cellPos: pos[0] is the pixel y, 92 + 36 per row, and pos[1] the
        // pixel x, 12 + 36 per column, as in Cell.draw; row 1, column 2 gives {128, 84}.
        pos = new int[] { 92 + 36 * row, 12 + 36 * col };
        cellPos = new int[] { row, col };
        prevPos = new int[] { row, col };
    }

    public void setState(int state) {
        this.state = state;
        // sprite is not set by the constructor, so it must be assigned before this is called.
        sprite.setSequence(state, true);
    }

    public int getKind(int layer) {
        return 3;
    }

    public int countBlocks() {
        return 0;
    }

    public void tick() {
        // While walking the sprite advances every frame. When idle it advances only after the
        // pause since lastMoveTime; once that idle loop has played, a new pause of 3000 to 5999 ms
        // is drawn and the sequence restarts.
        if (state == 1 || lastMoveTime + moveDelay < MainCanvas.frameTime) {
            if (state == 0 && sprite.getLoopCount() > 0) {
                lastMoveTime = MainCanvas.frameTime;
                moveDelay = 3000 + Midlet.nextInt() % 3000;
                sprite.setSequence(0, true);
            } else {
                sprite.update(MainCanvas.frameTime);
            }
        }
    }

    // Between rounds: the range bonus lasts bonusTimer rounds.
    public void clear() {
        if (bonusTimer > 0) {
            bonusTimer--;
        } else {
            range = 0;
        }
    }

    public void draw(Graphics g) {
        Image frame = sprite.getCurrentImage();
        // The frame is centred in the 36-pixel cell and stands on its bottom edge: a frame 24 wide
        // and 40 high at pos {92, 12} is drawn at x 18, y 88.
        sprite.paint(g, pos[1] + (36 - frame.getWidth()) / 2, pos[0] + 36 - frame.getHeight(), flipped);
    }
}
