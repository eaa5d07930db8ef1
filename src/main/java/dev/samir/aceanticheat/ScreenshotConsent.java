/*
 * Keeps the client side of screenshot consent. The server's policy is held in a volatile flag.
 * When screenshots are enabled, the client looks up stored consent for the current server in a
 * properties file and prompts with a yes/no screen if none is found. Each outcome sends a
 * ClientDataReporter report whose argument is true only once consent is known. Work that touches
 * the client is queued through execute rather than run on the caller's thread.
 */
package dev.samir.aceanticheat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_410;

final class ScreenshotConsent {
    private static final String CONSENT_FILE = "aceanticheat-screenshot-consent.properties";
    private static volatile boolean screenshotsEnabled;

    private ScreenshotConsent() {
    }

    /**
     * When the policy is disabled, a report with false is sent and no prompt appears; when it is
     * enabled, checkOnJoin does the consent check.
     */
    static void applyServerPolicy(boolean enabled) {
        screenshotsEnabled = enabled;
        if (enabled) {
            checkOnJoin();
            return;
        }
        class_310 minecraft = class_310.method_1551();
        minecraft.execute(() -> ClientDataNetwork.send(ClientDataReporter.collect(false)));
    }

    static boolean screenshotsEnabled() {
        return screenshotsEnabled;
    }

    static void checkOnJoin() {
        if (!screenshotsEnabled) {
            return;
        }
        class_310 minecraft = class_310.method_1551();
        minecraft.execute(() -> {
            String serverKey = serverKey(minecraft);
            if (isAccepted(minecraft, serverKey)) {
                ClientDataNetwork.send(ClientDataReporter.collect(true));
                return;
            }
            // A report with false goes out before the prompt, so the server has a report while the
            // player decides; a report with true follows only on acceptance.
            ClientDataNetwork.send(ClientDataReporter.collect(false));
            minecraft.method_1507(new class_410(accepted -> {
                if (accepted) {
                    remember(minecraft, serverKey);
                    ClientDataNetwork.send(ClientDataReporter.collect(true));
                    minecraft.method_1507(null);
                } else if (minecraft.method_1562() != null) {
                    minecraft.method_1562().method_48296()
                            .method_10747(class_2561.method_43470("ACE AntiCheat screenshot consent is required to play on this server."));
                }
            }, class_2561.method_43470("ACE AntiCheat consent"),
                    class_2561.method_43470("Server administrators may request a screenshot of your Minecraft game framebuffer for moderation. "
                            + "ACE does not capture other applications. Do you consent?"),
                    class_2561.method_43470("Yes, I consent"),
                    class_2561.method_43470("No, leave server")));
        });
    }

    /**
     * Consent is stored per server under field_3761 of method_1558, or under the literal key
     * singleplayer when that is null.
     */
    private static String serverKey(class_310 minecraft) {
        if (minecraft.method_1558() != null) {
            return minecraft.method_1558().field_3761;
        }
        return "singleplayer";
    }

    /**
     * A missing or non-true value counts as not accepted, because parseBoolean returns false for
     * anything other than true, ignoring case.
     */
    private static boolean isAccepted(class_310 minecraft, String serverKey) {
        Properties properties = load(minecraft);
        return Boolean.parseBoolean(properties.getProperty(serverKey, "false"));
    }

    /**
     * Reloads the whole file, adds this key and rewrites it, keeping other servers' entries. Write
     * errors are ignored, so in that case the player is simply asked again next time.
     */
    private static void remember(class_310 minecraft, String serverKey) {
        Properties properties = load(minecraft);
        properties.setProperty(serverKey, "true");
        Path path = consentPath(minecraft);
        try {
            Files.createDirectories(path.getParent());
            try (OutputStream output = Files.newOutputStream(path)) {
                properties.store(output, "ACE AntiCheat per-server screenshot consent");
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Returns an empty Properties object when the file is absent, and keeps whatever was read
     * before an IOException.
     */
    private static Properties load(class_310 minecraft) {
        Properties properties = new Properties();
        Path path = consentPath(minecraft);
        if (!Files.isRegularFile(path)) {
            return properties;
        }
        try (InputStream input = Files.newInputStream(path)) {
            properties.load(input);
        } catch (IOException ignored) {
        }
        return properties;
    }

    private static Path consentPath(class_310 minecraft) {
        return minecraft.field_1697.toPath().resolve("config").resolve(CONSENT_FILE);
    }
}
