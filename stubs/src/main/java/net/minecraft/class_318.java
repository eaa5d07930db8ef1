// Stand-in for Minecraft's ScreenshotRecorder (intermediary class_318): copies a framebuffer's current frame.
package net.minecraft;

import java.awt.image.BufferedImage;

public class class_318 {
    /** takeScreenshot: an opaque copy of the frame, as the real one reads it without alpha. */
    public static class_1011 method_1663(class_276 framebuffer) {
        BufferedImage frame = framebuffer.image;
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = frame.getRGB(0, 0, width, height, null, 0, width);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] |= 0xFF000000;
        }
        BufferedImage copy = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        copy.setRGB(0, 0, width, height, pixels, 0, width);
        return new class_1011(copy);
    }
}
