// Stand-in for Minecraft's NativeImage (intermediary class_1011): an RGBA image in memory, PNG encode/decode, scaled copies.
package net.minecraft;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

public class class_1011 implements AutoCloseable {
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
    private BufferedImage image;

    public enum class_1012 { field_4997 } // Format: RGBA

    /**
     * The format and useStb are ignored: the pixels live in a Java image, not in native memory as
     * in Minecraft's NativeImage.
     */
    public class_1011(class_1012 format, int width, int height, boolean useStb) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        }
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    class_1011(BufferedImage image) {
        this.image = image;
    }

    BufferedImage image() {
        if (image == null) {
            throw new IllegalStateException("Image is not allocated.");
        }
        return image;
    }

    public int method_4307() {
        // Throws once the image is closed, unlike Minecraft's NativeImage, which keeps reporting
        // its width.
        return image().getWidth();
    }

    public int method_4323() {
        return image().getHeight();
    }

    /** getBytes: the image as PNG. */
    public byte[] method_24036() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(image(), "png", out)) {
            throw new IOException("No PNG writer");
        }
        return out.toByteArray();
    }

    /** read: decodes a PNG; anything else is an IOException. */
    public static class_1011 method_4309(InputStream stream) throws IOException {
        byte[] bytes = stream.readAllBytes();
        if (bytes.length < 8 || !Arrays.equals(Arrays.copyOf(bytes, 8), PNG_SIGNATURE)) {
            throw new IOException("Bad PNG Signature");
        }
        BufferedImage read;
        try {
            read = ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (RuntimeException e) {
            throw new IOException("Could not load image: " + e, e);
        }
        if (read == null || read.getWidth() <= 0 || read.getHeight() <= 0) {
            throw new IOException("Could not load image");
        }
        BufferedImage rgba = new BufferedImage(read.getWidth(), read.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = rgba.createGraphics();
        g.setComposite(AlphaComposite.Src);
        g.drawImage(read, 0, 0, null);
        g.dispose();
        return new class_1011(rgba);
    }

    /** resizeSubRectTo: scales the rectangle (x, y, width, height) of this image onto the whole target. */
    public void method_4300(int x, int y, int width, int height, class_1011 target) {
        BufferedImage to = target.image();
        Graphics2D g = to.createGraphics();
        g.setComposite(AlphaComposite.Src);
        // Scales bilinearly with Java 2D, where Minecraft resizes with stb_image_resize, so pixel
        // values can differ slightly.
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image(), 0, 0, to.getWidth(), to.getHeight(), x, y, x + width, y + height, null);
        g.dispose();
    }

    @Override
    public void close() {
        image = null;
    }
}
