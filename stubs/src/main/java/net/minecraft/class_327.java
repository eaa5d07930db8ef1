// Stand-in for Minecraft's TextRenderer (intermediary class_327): a monospaced font, 6 px per character, 9 px lines.
package net.minecraft;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;

public class class_327 {
    private static final Font FONT = new Font(Font.MONOSPACED, Font.PLAIN, 10);

    /** getWidth in pixels. */
    public int method_1727(String text) {
        return text.codePointCount(0, text.length()) * 6;
    }

    void draw(Graphics2D g, String text, int x, int y, int argb) {
        g.setFont(FONT);
        g.setColor(new Color(argb, true));
        int[] codePoints = text.codePoints().toArray();
        for (int i = 0; i < codePoints.length; i++) {
            g.drawString(Character.toString(codePoints[i]), x + 6 * i, y + 8);
        }
    }
}
