// Stand-in for Minecraft's DrawContext (intermediary class_332): draws fills, text and textures into an image.
package net.minecraft;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

public class class_332 {
    private final class_310 client;
    private final BufferedImage target;

    public class_332(class_310 client, BufferedImage target) {
        this.client = client;
        this.target = target;
    }

    public int method_51421() {
        return target.getWidth();
    }

    public int method_51443() {
        return target.getHeight();
    }

    /** fill: the rectangle between the corners, ARGB color blended over what is there. */
    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        Graphics2D g = target.createGraphics();
        g.setColor(new Color(color, true));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
        g.dispose();
    }

    /** drawText: y is the top of the line; a color without alpha is opaque; the shadow is a quarter as bright, 1 px off. */
    public int method_51433(class_327 renderer, String text, int x, int y, int color, boolean shadow) {
        if ((color & 0xFC000000) == 0) {
            color |= 0xFF000000;
        }
        Graphics2D g = target.createGraphics();
        if (shadow) {
            renderer.draw(g, text, x + 1, y + 1, (color & 0xFCFCFC) >> 2 | color & 0xFF000000);
        }
        renderer.draw(g, text, x, y, color);
        g.dispose();
        return x + renderer.method_1727(text) + (shadow ? 1 : 0);
    }

    /** drawTexture: the region (u, v, regionWidth, regionHeight) of a texture of textureWidth x textureHeight, scaled to the rectangle. */
    public void method_25293(class_2960 texture, int x, int y, int width, int height, float u, float v,
                             int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        class_1043 registered = client.method_1531().method_4619(texture);
        if (registered == null) {
            return;
        }
        BufferedImage image = registered.method_4525().image();
        float sx = (float) image.getWidth() / textureWidth;
        float sy = (float) image.getHeight() / textureHeight;
        Graphics2D g = target.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, x, y, x + width, y + height, Math.round(u * sx), Math.round(v * sy),
                Math.round((u + regionWidth) * sx), Math.round((v + regionHeight) * sy), null);
        g.dispose();
    }
}
