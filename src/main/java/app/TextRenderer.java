package app;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the game's text in white with the one game font (id 101). It places the text itself, so
 * it takes anchors that Graphics.drawString refuses, such as HCENTER | VCENTER.
 */
public final class TextRenderer {
    private static Font font;

    public static void init() {
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }

    public static int lineHeight(int fontId) {
        return font.getHeight();
    }

    // One line of text at x, y by the anchor.
    public static void drawText(Graphics g, String text, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= font.stringWidth(text) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= font.stringWidth(text);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= font.getHeight() / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= font.getHeight();
        }
        g.setFont(font);
        g.setColor(0xFFFFFF);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // The text wrapped to maxWidth; with VCENTER the block of lines is centred on y.
    public static void drawString(Graphics g, String text, int x, int y, int maxWidth, int anchor, int fontId) {
        String[] lines = wrapText(text, maxWidth, fontId);
        int height = font.getHeight();
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= lines.length * height / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lines.length * height;
        }
        for (int i = 0; i < lines.length; i++) {
            drawText(g, lines[i], x, y + i * height, (anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) | Graphics.TOP);
        }
    }

    // Splits the text at spaces into lines no wider than width; a longer word keeps a line alone.
    public static String[] wrapText(String text, int width, int fontId) {
        Vector lines = new Vector();
        String line = "";
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf(' ', start);
            if (end < 0) {
                end = text.length();
            }
            String word = text.substring(start, end);
            String joined = line.length() == 0 ? word : line + " " + word;
            if (line.length() != 0 && font.stringWidth(joined) > width) {
                lines.addElement(line);
                line = word;
            } else {
                line = joined;
            }
            start = end + 1;
        }
        if (line.length() != 0 || lines.isEmpty()) {
            lines.addElement(line);
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
