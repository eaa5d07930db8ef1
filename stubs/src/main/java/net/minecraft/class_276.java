// Stand-in for Minecraft's Framebuffer (intermediary class_276): the frame the client draws into, an ARGB image.
package net.minecraft;

import java.awt.image.BufferedImage;

public class class_276 {
    public final BufferedImage image;

    public class_276(int width, int height) {
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }
}
