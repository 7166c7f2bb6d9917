package app;

/**
 * The latest touch event: 1 press, 2 release, 3 drag. An event is seen by the first frame that
 * asks for it, and only by that frame, so a tap acts once.
 */
public final class PointerInput {
    private int x;
    private int y;
    private byte kind;
    private long frame;

    public synchronized void onEvent(int x, int y, byte kind) {
        this.x = x;
        this.y = y;
        this.kind = kind;
        this.frame = 0L;
    }

    public synchronized boolean hasEvent() {
        if (kind != 0 && frame == 0L) {
            frame = MainCanvas.frameTime;
        }
        return kind != 0 && frame == MainCanvas.frameTime;
    }

    public byte getKind() {
        return kind;
    }

    // Held from a press, through drags, until the release.
    public boolean isDown() {
        return kind == 1 || kind == 3;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
