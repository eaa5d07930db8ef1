/*
 * Tests the client jobs end to end. Each test starts real client processes through Client, drives
 * them by typing, and checks the results through the server console, the moderation history and
 * the files the client writes. The tests cover consent, remote screenshots, cheat-mod jars and
 * suspicious controls. One test uses a Fixture.Player with no client, so it can answer screenshot
 * requests with bytes the test chooses. Every test shares one server from Fixture, so a test that
 * changes the config restores it with config("{}") in a finally block, and each client gets a
 * fresh folder.
 */
package dev.samir.aceanticheat;

import static dev.samir.aceanticheat.Fixture.await;
import static dev.samir.aceanticheat.Fixture.config;
import static dev.samir.aceanticheat.Fixture.console;
import static dev.samir.aceanticheat.Fixture.history;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import javax.imageio.ImageIO;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import org.junit.jupiter.api.Test;

/** The client jobs: stand-in clients joined to the stand-in server through the link. */
class ClientJobsTest {
    /**
     * A pixel counts as dark when its three channels sum to less than 150, out of a possible 765;
     * for example, black sums to 0 and white to 765.
     */
    private static boolean dark(Path frame, int x, int y) throws Exception {
        Color color = new Color(ImageIO.read(frame.toFile()).getRGB(x, y));
        return color.getRed() + color.getGreen() + color.getBlue() < 150;
    }

    @Test
    void consentIsAskedRememberedPerServerAddressAndRequired() throws Exception {
        // All three Bob clients reuse this one folder, so the consent stored by the first client
        // is seen by the later ones.
        Path folder = Client.folder("Bob");
        try (Client bob = Client.start(folder, "Bob")) {
            assertTrue(bob.await("[screen] ").startsWith("[screen] ACE AntiCheat consent | "));
            bob.consent();
            bob.await("[screen] closed");
            await("consent", () -> console("ace status Bob").contains("  Screenshot consent: true"), 5);
        }
        // The key is the server address, and the backslash before the colon is how a properties
        // file stores a colon inside a key.
        assertTrue(Files.readString(folder.resolve("config/aceanticheat-screenshot-consent.properties"))
                .contains("localhost\\:" + Fixture.PORT + "=true"));
        // This client connects to the same address as before, so the stored answer is reused and
        // no consent screen appears.
        try (Client again = Client.start(folder, "Bob")) {
            await("consent", () -> console("ace status Bob").contains("  Screenshot consent: true"), 5);
            assertNull(again.find("[screen] "));
        }
        try (Client other = Client.start(folder, "Bob", "127.0.0.1:" + Fixture.PORT)) {
            other.await("[screen] ");
            other.type("no");
            assertEquals("[disconnected] ACE AntiCheat screenshot consent is required to play on this server.",
                    other.await("[disconnected]"));
        }
        // With screenshots disabled, the client is never shown the screen and its consent is
        // reported as false.
        config("{\"screenshotsEnabled\": false}");
        try (Client off = Client.start(Client.folder("Dave"), "Dave")) {
            await("report", () -> console("ace status Dave").contains("  Screenshot consent: false"), 5);
            assertNull(off.find("[screen] "));
        } finally {
            // The config is restored even when an assertion fails, because every test shares this
            // server.
            config("{}");
        }
    }

    @Test
    void adminGetsTargetsFrameAsFileChatLineAndPreviewWhileTargetSeesNotice() throws Exception {
        console("op Alice");
        try (Client alice = Client.start(Client.folder("Alice"), "Alice"); Client bob = Client.start(Client.folder("Bob"), "Bob")) {
            alice.consent();
            bob.consent();
            await("consent", () -> console("ace status Bob").contains("  Screenshot consent: true"), 5);
            // Frames taken before the request are the baseline for the dark-pixel checks at the
            // end.
            Path plainAlice = alice.screenshot();
            Path plainBob = bob.screenshot();
            alice.type("/ace screenshot Bob");
            assertEquals("[chat] [ACE AntiCheat] Screenshot received from Bob | Open", alice.await("[chat] [ACE AntiCheat]"));
            Path received = Path.of(alice.await("[open-file] ").substring("[open-file] ".length()));
            assertTrue(received.startsWith(alice.folder.resolve("screenshots/aceanticheat").toAbsolutePath()));
            BufferedImage image = ImageIO.read(received.toFile());
            assertEquals(List.of(480, 270), List.of(image.getWidth(), image.getHeight()));
            assertTrue(history("Bob").get(0).contains("SCREENSHOT_REQUEST | Bob | by Alice"));
            // The preview's dark frame at the bottom left, the notice's dark backing at the bottom right.
            Thread.sleep(200);
            // Each pixel has to be light in the baseline frame and dark now, which shows the
            // darkness comes from the overlay and not from the scene.
            assertTrue(!dark(plainAlice, 4, 284) && dark(alice.screenshot(), 4, 284));
            assertTrue(!dark(plainBob, 616, 458) && dark(bob.screenshot(), 616, 458));
        }
    }

    @Test
    void cheatModJarGetsTheClientKicked() throws Exception {
        Path folder = Client.folder("Modder");
        Files.createDirectories(folder.resolve("mods"));
        // The jar's file name gives nothing away; the expected kick names the id and name from its
        // fabric.mod.json, so detection reads the jar's metadata.
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(folder.resolve("mods/helper-1.0.jar")))) {
            jar.putNextEntry(new JarEntry("fabric.mod.json"));
            jar.write("{\"id\": \"meteor-client\", \"name\": \"Meteor Client\", \"version\": \"0.5.5\"}".getBytes());
        }
        try (Client modder = Client.start(folder, "Modder")) {
            assertEquals("[disconnected] Cheat detected: Cheat client mod: Meteor Client (meteor-client)",
                    modder.await("[disconnected]"));
        }
    }

    @Test
    void suspiciousKeyBindingAndXrayPackAreRecorded() throws Exception {
        Path folder = Client.folder("Binder2");
        // Two indicators are set up: a key binding in the options file and a resource-pack folder.
        // Both appear in the one SUSPICIOUS_CONTROLS entry, and the pack also gets its own entry,
        // which is why two history entries are expected.
        Files.writeString(folder.resolve("options.txt"), "key_key.killaura:key.keyboard.k\n");
        Files.createDirectories(folder.resolve("resourcepacks/XRay_Ultimate"));
        try (Client binder = Client.start(folder, "Binder2")) {
            await("history", () -> history("Binder2").size() == 2, 10);
            assertTrue(history("Binder2").stream().anyMatch(entry -> entry.contains(
                    "SUSPICIOUS_CONTROLS | Binder2 | by ACE | Kill Aura: key.killaura, X-Ray resource pack: XRay_Ultimate (file/XRay_Ultimate)")));
            assertTrue(history("Binder2").stream().anyMatch(entry -> entry.contains(
                    "SUSPICIOUS_RESOURCE_PACK | Binder2 | by ACE | X-Ray resource pack: XRay_Ultimate | file/XRay_Ultimate")));
        }
    }

    @Test
    void invalidImageIsReportedAndANewPreviewReplacesTheOld() throws Exception {
        console("op Carol");
        try (Client carol = Client.start(Client.folder("Carol"), "Carol")) {
            carol.consent();
            // Painter joins without a client, so the test decides what each answer to a screenshot
            // request contains.
            Fixture.Player target = Fixture.join("Painter");
            // Reports no mods, no packs and consent true, the same data a client sends on joining.
            target.clientData(List.of(), List.of(), true);
            // The first answer has PNG-like leading bytes but no decodable image. The next two are
            // valid frames of solid red and then solid blue.
            byte[][] answers = {"\u0089PNG\r\n\u001a\nnot an image".getBytes("ISO-8859-1"), solid(Color.RED), solid(Color.BLUE)};
            for (int i = 0; i < answers.length; i++) {
                if (i > 0) {
                    Thread.sleep(5100);
                }
                carol.type("/ace screenshot Painter");
                // The expected count is i + 2 and the new request sits at index i + 1, which means
                // one request payload is already present before the first command.
                int requests = i + 2;
                await("request", () -> target.payloads(RemoteScreenshotNetwork.REQUEST).size() == requests, 5);
                // The id is read back from the request payload so the crafted response is paired
                // with that request.
                int requestId = Fixture.read(target.payloads(RemoteScreenshotNetwork.REQUEST).get(i + 1)).method_10816();
                target.send(RemoteScreenshotNetwork.RESPONSE, PacketByteBufs.create().method_10804(requestId).method_10813(answers[i]));
            }
            carol.await("[chat] [ACE AntiCheat] Invalid screenshot received.");
            Thread.sleep(500);
            Color preview = new Color(ImageIO.read(carol.screenshot().toFile()).getRGB(100, 360));
            // The point (100, 360) lies inside the preview; reading blue there shows that the last
            // valid frame replaced the red one.
            assertEquals(Color.BLUE, preview);
        }
    }

    private static byte[] solid(Color color) throws Exception {
        // These frames use the same 480 by 270 size that the admin test asserts for a delivered
        // screenshot.
        BufferedImage image = new BufferedImage(480, 270, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, 480, 270);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
