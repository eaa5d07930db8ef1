/*
 * Handles server screenshot requests on the client and shows screenshots sent back for viewing.
 * capture treats ids -1 and -2 as the server's policy. For any other id, if screenshots are
 * enabled, it takes a screenshot image, shrinks it to fit 480x270 and sends it through
 * RemoteScreenshotNetwork. receive turns incoming PNG bytes into a texture, saves them under
 * screenshots/aceanticheat and posts a chat message. render draws the capture notice and a
 * time-limited preview. Tasks passed to minecraft.execute write the static notice and preview
 * fields, and render reads them.
 */
package dev.samir.aceanticheat;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_124;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_332;

public final class RemoteScreenshotClient {
    private static final int CAPTURE_MAX_WIDTH = 480;
    private static final int CAPTURE_MAX_HEIGHT = 270;
    private static final long NOTICE_MILLIS = 5000L;
    private static final long PREVIEW_MILLIS = 20000L;
    private static final DateTimeFormatter FILE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss");

    private static String captureNotice = "";
    /**
     * Epoch millis until which render shows captureNotice.
     */
    private static long captureNoticeUntil;
    private static Preview preview;
    /**
     * Counter that gives each received texture a distinct name.
     */
    private static int textureId;

    private RemoteScreenshotClient() {
    }

    static void capture(int requestId, String adminName) {
        // Request ids -1 and -2 carry the server's screenshot policy instead of a capture request.
        if (requestId == -1 || requestId == -2) {
            // -1 enables screenshots and -2 disables them.
            ScreenshotConsent.applyServerPolicy(requestId == -1);
            return;
        }
        // Checked before the task is queued, so nothing is captured or shown while screenshots are
        // disabled.
        if (!ScreenshotConsent.screenshotsEnabled()) {
            return;
        }
        class_310 minecraft = class_310.method_1551();
        minecraft.execute(() -> {
            // Returns without a notice or a response when either of these is null.
            if (minecraft.field_1687 == null || minecraft.method_1522() == null) {
                return;
            }
            // Both images are closed by try-with-resources; the fallback below resizes from source
            // rather than from resized.
            try (class_1011 source = class_318.method_1663(minecraft.method_1522());
                 class_1011 resized = resize(source, CAPTURE_MAX_WIDTH, CAPTURE_MAX_HEIGHT)) {
                byte[] png = resized.method_24036();
                // Example: a 1920x1080 source scales by min(480/1920, 270/1080) = 0.25 to 480x270.
                // If that PNG is over MAX_IMAGE_BYTES, it is redone to fit 320x180.
                if (png.length > RemoteScreenshotNetwork.MAX_IMAGE_BYTES) {
                    try (class_1011 smaller = resize(source, 320, 180)) {
                        png = smaller.method_24036();
                    }
                }
                if (png.length > RemoteScreenshotNetwork.MAX_IMAGE_BYTES) {
                    // Lands in the catch below, so nothing is sent and the player sees the failure
                    // notice.
                    throw new IOException("Screenshot exceeds packet limit");
                }
                RemoteScreenshotNetwork.sendResponse(new RemoteScreenshotNetwork.ScreenshotResponse(requestId, png));
                // The notice is set only after sendResponse returns.
                captureNotice = "Screenshot taken by server admin " + adminName;
                captureNoticeUntil = System.currentTimeMillis() + NOTICE_MILLIS;
            } catch (IOException exception) {
                captureNotice = "Server screenshot capture failed";
                captureNoticeUntil = System.currentTimeMillis() + NOTICE_MILLIS;
            }
        });
    }

    static void receive(String targetName, byte[] pngBytes) {
        class_310 minecraft = class_310.method_1551();
        minecraft.execute(() -> {
            try {
                // An IOException from decoding or registering goes to the catch below and shows an
                // error line in chat.
                class_1011 image = class_1011.method_4309(new ByteArrayInputStream(pngBytes));
                class_1043 texture = new class_1043(image);
                class_2960 location = minecraft.method_1531().method_4617(
                        "aceanticheat_remote_" + (++textureId), texture
                );

                // The old preview's location is passed to method_4615 before the field is
                // overwritten, after which it could no longer be reached.
                if (preview != null) {
                    minecraft.method_1531().method_4615(preview.texture);
                }
                preview = new Preview(targetName, location, image.method_4307(), image.method_4323(),
                        System.currentTimeMillis() + PREVIEW_MILLIS);

                // A failed save returns null, and the message is then posted without the Open
                // link.
                Path file = saveScreenshot(minecraft, targetName, pngBytes);
                class_2561 message = class_2561.method_43470("[ACE AntiCheat] ")
                        .method_27692(class_124.field_1075)
                        .method_10852(class_2561.method_43470("Screenshot received from " + targetName)
                                .method_27692(class_124.field_1068));
                if (file != null) {
                    message = message.method_27661()
                            .method_10852(class_2561.method_43470(" | Open")
                                    .method_27696(class_2583.field_24360.method_10977(class_124.field_1060)
                                            .method_30938(true)
                                            .method_10958(new class_2558(
                                                    class_2558.class_2559.field_11746, file.toString()))));
                }
                minecraft.field_1705.method_1743().method_1812(message);
            } catch (IOException exception) {
                minecraft.field_1705.method_1743().method_1812(class_2561.method_43470(
                                "[ACE AntiCheat] Invalid screenshot received.")
                        .method_27692(class_124.field_1061));
            }
        });
    }

    static void render(class_332 graphics) {
        class_310 minecraft = class_310.method_1551();
        long now = System.currentTimeMillis();

        // The notice is drawn right-aligned, 8 pixels from the right edge and 20 above the bottom,
        // over a translucent box.
        if (now < captureNoticeUntil && !captureNotice.isEmpty()) {
            int width = minecraft.field_1772.method_1727(captureNotice);
            int x = graphics.method_51421() - width - 8;
            int y = graphics.method_51443() - 20;
            graphics.method_25294(x - 4, y - 3, graphics.method_51421() - 4, y + 11, 0xB0000000);
            graphics.method_51433(minecraft.field_1772, captureNotice, x, y, 0xFFFFFF, true);
        }

        if (preview == null || now >= preview.expiresAtMillis) {
            return;
        }
        // Example: on an 854x480 screen the bounds are min(240, 427) = 240 by min(135, 160) = 135.
        // A 480x270 preview then gets scale 0.5 and is drawn at 240x135.
        int maxWidth = Math.min(240, graphics.method_51421() / 2);
        int maxHeight = Math.min(135, graphics.method_51443() / 3);
        double scale = Math.min((double) maxWidth / preview.width, (double) maxHeight / preview.height);
        int width = Math.max(1, (int) Math.round(preview.width * scale));
        int height = Math.max(1, (int) Math.round(preview.height * scale));
        int x = 6;
        // Anchored 6 pixels from the left, with its bottom 48 pixels above the screen's bottom.
        int y = graphics.method_51443() - height - 48;
        String title = "Screenshot: " + preview.targetName;

        graphics.method_25294(x - 3, y - 14, x + width + 3, y + height + 3, 0xC0000000);
        graphics.method_51433(minecraft.field_1772, title, x, y - 11, 0xFFFFFF, false);
        graphics.method_25293(preview.texture, x, y, width, height,
                0.0F, 0.0F, preview.width, preview.height, preview.width, preview.height);
    }

    private static class_1011 resize(class_1011 source, int maxWidth, int maxHeight) {
        // Capping the scale at 1.0 means images are never enlarged, and Math.max(1, ...) keeps
        // each side at least one pixel. Example: 800x600 into 480x270 uses min(0.6, 0.45) = 0.45,
        // giving 360x270.
        double scale = Math.min(1.0, Math.min(
                (double) maxWidth / source.method_4307(),
                (double) maxHeight / source.method_4323()
        ));
        int width = Math.max(1, (int) Math.round(source.method_4307() * scale));
        int height = Math.max(1, (int) Math.round(source.method_4323() * scale));
        class_1011 resized = new class_1011(class_1011.class_1012.field_4997, width, height, false);
        source.method_4300(0, 0, source.method_4307(), source.method_4323(), resized);
        return resized;
    }

    private static Path saveScreenshot(class_310 minecraft, String targetName, byte[] pngBytes) {
        try {
            Path directory = minecraft.field_1697.toPath().resolve("screenshots").resolve("aceanticheat");
            Files.createDirectories(directory);
            // Every character other than a-z, 0-9, '_' and '-' becomes '_', so the name adds no
            // path separators; "Some.Player" becomes "some_player".
            String safeName = targetName.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "_");
            // Names have one-second resolution. A second image for the same target in the same
            // second replaces the first, because Files.write truncates an existing file.
            Path file = directory.resolve(FILE_TIME.format(LocalDateTime.now()) + "_" + safeName + ".png");
            Files.write(file, pngBytes);
            // The absolute path is what the chat link's click event carries.
            return file.toAbsolutePath();
        } catch (IOException exception) {
            return null;
        }
    }

    private record Preview(String targetName, class_2960 texture, int width, int height, long expiresAtMillis) {
    }
}
