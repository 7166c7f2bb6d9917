package app;

import javax.microedition.lcdui.Graphics;

/**
 * An Adventure piece of type 0, 1 (blast) or 2 (range bonus). Pieces of the first board stand
 * there at once; later ones drop into their cell.
 */
public final class Enemy2 extends Cell {
    private static final int DROP_STEP = 6;

    private int type;
    private int look;
    private int drop;
    private boolean counted;

    public Enemy2(int row, int col, int type, boolean initial) {
        super(row, col);
        this.type = type;
        // Images 4 to 10 are the looks of type 0, 11 and 12 those of types 1 and 2.
        this.look = type == 0 ? 4 + Midlet.nextInt() % 7 : 10 + type;
        this.drop = initial ? 0 : -36;
    }

    public int getKind(int layer) {
        return type;
    }

    public int points() {
        return 10 * (type + 1);
    }

    public void tick() {
        super.tick();
        if (drop < 0) {
            drop = Math.min(0, drop + DROP_STEP);
        }
    }

    public int countBlocks() {
        if (drop == 0 && !counted) {
            counted = true;
            return -1;
        }
        return 0;
    }

    public void draw(Graphics g) {
        g.drawImage(GameScene2.images[look], 12 + 36 * col, 92 + 36 * row + drop, Graphics.TOP | Graphics.LEFT);
        super.draw(g);
    }
}
