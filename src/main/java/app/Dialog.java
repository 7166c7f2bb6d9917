package app;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A framed line of speech at the bottom of the screen: the speaker's portrait and the text. It is
 * finished once its duration has passed; one that waits to be dismissed shows the [5] prompt.
 */
public final class Dialog {
    private static final int X = 10;
    private static final int Y = 228;
    private static final int WIDTH = 220;
    private static final int HEIGHT = 84;

    private String[] lines;
    private Image portrait;
    private int duration;
    private boolean dismiss;
    long elapsed;

    public Dialog(String text, Image portrait, int duration, boolean dismiss) {
        this.portrait = portrait;
        this.duration = duration;
        this.dismiss = dismiss;
        int textWidth = WIDTH - 16 - (portrait == null ? 0 : portrait.getWidth() + 6);
        this.lines = TextRenderer.wrapText(text, textWidth, 101);
    }

    public void update(long dt) {
        elapsed += dt;
    }

    public boolean isFinished() {
        return elapsed >= duration;
    }

    public void draw(Graphics g) {
        GameScene.drawFrame(X, Y, WIDTH, HEIGHT, false, g);
        int textX = X + 8;
        if (portrait != null) {
            g.drawImage(portrait, textX, Y + HEIGHT / 2, Graphics.LEFT | Graphics.VCENTER);
            textX += portrait.getWidth() + 6;
        }
        int lineHeight = TextRenderer.lineHeight(101);
        for (int i = 0; i < lines.length; i++) {
            TextRenderer.drawText(g, lines[i], textX, Y + 6 + i * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
        if (dismiss) {
            TextRenderer.drawText(g, "[5]", X + WIDTH - 6, Y + HEIGHT - 4, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }
}
