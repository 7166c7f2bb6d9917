/*
 * An integer x, y pair. The no-argument constructor leaves it at 0, 0, setPosition moves it, and
 * intersects compares both coordinates exactly.
 */
package unnamed;

public final class Point
{
    private int x;
    private int y;
    
    public Point() {
    }
    
    public Point(final int x, final int y) {
        this.x = x;
        this.y = y;
    }
    
    public final int getX() {
        return this.x;
    }
    
    public final int getY() {
        return this.y;
    }
    
    public final void setPosition(final int x, final int y) {
        this.x = x;
        this.y = y;
    }
    
    // Two points meet only where they are the same point.
    public final boolean intersects(final Point other) {
        return this.x == other.x && this.y == other.y;
    }
}
