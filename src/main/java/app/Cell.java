package app;

import javax.microedition.lcdui.Graphics;

import unnamed.FrameAnimator;

/**
 * One cell of the Adventure board, and the base of the pieces that stand on cells (Hero2, Enemy2),
 * which share its members. A board cell's sprite is an effect played once over it.
 */
public class Cell {
    public static GameScene2 owner;

    public Cell occupant;
    public FrameAnimator sprite;
    public boolean highlighted;
    protected int row;
    protected int col;

    public Cell(int row, int col) {
        this.row = row;
        this.col = col;
    }

    // Puts a piece here. The hero takes the piece that stood here and moves onto this cell.
    public void place(Cell piece) {
        if (piece instanceof Hero2) {
            Hero2 hero = (Hero2) piece;
            if (occupant != null && occupant != hero) {
                hero.occupant = occupant;
            }
            hero.cellPos[0] = row;
            hero.cellPos[1] = col;
        }
        occupant = piece;
    }

    // -1 for an empty cell, 3 for the hero, 0 to 2 for a piece's type.
    public int getKind(int layer) {
        return occupant == null ? -1 : occupant.getKind(layer);
    }

    public int points() {
        return 0;
    }

    public void tick() {
        if (sprite != null) {
            sprite.update(MainCanvas.frameTime);
            if (sprite.getLoopCount() > 0) {
                sprite = null;
            }
        }
        if (occupant != null) {
            occupant.tick();
        }
    }

    // -1 once for each piece here that has landed since it was placed.
    public int countBlocks() {
        return occupant == null ? 0 : occupant.countBlocks();
    }

    public boolean isPassable() {
        return !(occupant instanceof Hero2);
    }

    public void clear() {
        highlighted = false;
        if (occupant != null) {
            occupant.clear();
        }
    }

    public void draw(Graphics g) {
        int x = 12 + 36 * col;
        int y = 92 + 36 * row;
        if (highlighted) {
            g.setColor(0xFFE000);
            g.drawRect(x + 1, y + 1, 33, 33);
            g.drawRect(x + 2, y + 2, 31, 31);
        }
        if (occupant != null) {
            occupant.draw(g);
        }
        if (sprite != null) {
            sprite.paint(g, x, y, false);
        }
    }
}
