/*
 * Axis-aligned integer rectangle stored as a top-left corner plus width and height. Right and
 * bottom are derived as x+width and y+height. Besides copying, moving, resizing and finding the
 * center, it tests for overlap, and intersection builds on intersects and those edge getters.
 */
package unnamed;

public final class Rect
{
    private int x;
    private int y;
    private int width;
    private int height;
    
    public Rect() {
    }
    
    /**
     * Places the rectangle at the origin.
     */
    public Rect(final int width, final int height) {
        this.width = width;
        this.height = height;
    }
    
    public Rect(final int x, final int y, final int width, final int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
    
    /**
     * Copies all four fields, so later changes to either rectangle leave the other unchanged.
     */
    public Rect(final Rect other) {
        this.x = other.x;
        this.y = other.y;
        this.width = other.width;
        this.height = other.height;
    }
    
    public final int getX() {
        return this.x;
    }
    
    public final int getY() {
        return this.y;
    }
    
    public final int getRight() {
        return this.x + this.width;
    }
    
    public final int getBottom() {
        return this.y + this.height;
    }
    
    public final int getWidth() {
        return this.width;
    }
    
    public final int getHeight() {
        return this.height;
    }
    
    public final Point toPoint() {
        return new Point(this.x, this.y);
    }
    
    public final Point getCenter() {
        // Halving by shift rounds down: width 5 at x 10 gives a center x of 12.
        return new Point(this.x + (this.width >> 1), this.y + (this.height >> 1));
    }
    
    public final void setPosition(final int x, final int y) {
        this.x = x;
        this.y = y;
    }
    
    public final void setSize(final int width, final int height) {
        this.width = width;
        this.height = height;
    }
    
    public final void translate(final int dx, final int dy) {
        this.x += dx;
        this.y += dy;
    }
    
    public final boolean intersects(final Rect other) {
        // Right and bottom edges are exclusive, so rectangles that only touch do not intersect:
        // (0,0,10,10) and (10,0,5,5) give false because 10 >= 10. The non-short-circuit |
        // evaluates all four comparisons.
        return !((this.x >= other.getRight()) | (other.x >= this.getRight()) | (other.y >= this.getBottom()) | (this.y >= other.getBottom()));
    }
    
    public final boolean intersects(final int x, final int y, final int width, final int height) {
        // Applies the same test as the Rect overload, taking the other rectangle's fields
        // directly.
        return !((this.x >= x + width) | (x >= this.x + this.width) | (y >= this.y + this.height) | (this.y >= y + height));
    }
    
    public final Rect intersection(final Rect other) {
        if (!this.intersects(other)) {
            // Callers must handle null when there is no overlap.
            return null;
        }
        // The overlap runs from the larger left edge to the smaller right edge, and likewise
        // vertically: (0,0,10,10) with (5,5,10,10) yields (5,5,5,5).
        final int nx = (this.x > other.x) ? this.x : other.x;
        final int nw = ((this.getRight() < other.getRight()) ? this.getRight() : other.getRight()) - nx;
        final int ny = (this.y > other.y) ? this.y : other.y;
        final int nh = ((this.getBottom() < other.getBottom()) ? this.getBottom() : other.getBottom()) - ny;
        return new Rect(nx, ny, nw, nh);
    }
}
