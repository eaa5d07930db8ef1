/*
 * Checks the limits and edge rules the server features rest on: caps on string lists, strings and
 * screenshot bytes, how the whitelist file is parsed and rewritten, config defaults and clamping,
 * screenshot cooldown and expiry, and the delayed kick. Like ServerJobsTest, it changes the shared
 * whitelist and config files and restores them in finally blocks. Two tests sleep in real time,
 * about 20 and 3 seconds, because expiry and the kick delay run on the clock.
 */
package dev.samir.aceanticheat;

import static dev.samir.aceanticheat.Fixture.await;
import static dev.samir.aceanticheat.Fixture.config;
import static dev.samir.aceanticheat.Fixture.console;
import static dev.samir.aceanticheat.Fixture.join;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_2540;
import org.junit.jupiter.api.Test;

/** The rules the server jobs rest on. */
class ServerRulesTest {
    @Test
    void stringListsAndImagesStayWithinTheirLimits() throws Exception {
        // 300 strings written come back as 256, so a list read is capped at 256 entries.
        assertEquals(256, ClientDataNetwork.read(Fixture.strings(Collections.nCopies(300, "x").toArray(String[]::new))).size());
        // A buffer holding only 257, written with method_10804, is refused with
        // IllegalArgumentException rather than trimmed.
        assertThrows(IllegalArgumentException.class, () -> ClientDataNetwork.read(PacketByteBufs.create().method_10804(257)));
        // A 513-character string is refused as it is written.
        assertThrows(IllegalArgumentException.class, () -> Fixture.strings("x".repeat(513)));
        Fixture.Player player = join("Oversized");
        // 900_001 bytes is one over the 900_000 limit, and the oversized reply costs the sender
        // its connection.
        player.send(RemoteScreenshotNetwork.RESPONSE, PacketByteBufs.create().method_10804(1).method_10813(new byte[900_001]));
        assertTrue(player.kick.startsWith("Internal Exception"), player.kick);
    }

    @Test
    void whitelistFileIsParsedByKindAndNormalizedValue() throws Exception {
        Path file = Path.of("config", "aceanticheat-indicator-whitelist.txt");
        // Each line tests one case: a # comment, an empty kind, a line with no =, a kind and value
        // padded with spaces and odd case, two keybind entries, an unknown kind and an empty
        // value.
        Files.writeString(file, "# comment\n=Orphan\nnothing here\n MOD = Foo-Bar \nkeybind=Zoom Key-2\nkeybind=X-Ray resource pack: Clear\nother=Baz\nmod=\n");
        try {
            IndicatorWhitelist.reload();
            // foo bar and FOOBAR both match Foo-Bar, so case, spaces and hyphens are ignored. Baz
            // sits under an unknown kind and Orphan has no kind, so both pass through.
            assertEquals(List.of("Baz", "Orphan"), IndicatorWhitelist.filterMods(List.of("foo bar", "Baz", "Orphan", "FOOBAR")));
            assertEquals(List.of("X-Ray resource pack: Clear"),
                    IndicatorWhitelist.filterControls(List.of("zoom key 2", "X-Ray resource pack: Clear")));
            // Baz and baz are the same once normalized, and the empty name is dropped, so one
            // entry is added.
            assertEquals(1, IndicatorWhitelist.add(IndicatorWhitelist.MOD, List.of("Baz", "baz", "")));
            // The file is rewritten in a normal form, so " MOD = Foo-Bar " is now stored as
            // mod=Foo-Bar.
            assertTrue(Files.readAllLines(file).containsAll(List.of("mod=Foo-Bar", "mod=Baz", "keybind=Zoom Key-2")));
            // A file that is no valid UTF-8 cannot be read, and adding must not overwrite it.
            byte[] unreadable = "mod=Keep\nmod=\u00ff\n".getBytes(StandardCharsets.ISO_8859_1);
            Files.write(file, unreadable);
            IndicatorWhitelist.reload();
            assertEquals(1, IndicatorWhitelist.add(IndicatorWhitelist.MOD, List.of("New")));
            // add still reports one addition, but the bytes on disk are the same as before.
            assertArrayEquals(unreadable, Files.readAllBytes(file));
        } finally {
            Files.delete(file);
            // Reloading after the delete leaves the whitelist empty for later tests.
            IndicatorWhitelist.reload();
        }
    }

    @Test
    void configFillsDefaultsAndClampsTheDiscordTimeout() throws Exception {
        Path file = Path.of("config", "aceanticheat-server.json");
        try {
            config("{\"discordActionTimeoutSeconds\": 0}");
            // 0 is below the floor, so the value in use becomes 5 while the file keeps the 0 it
            // was given.
            assertEquals(5, ServerConfig.DISCORD_ACTION_TIMEOUT_SECONDS.get());
            String written = Files.readString(file);
            // Missing keys are written back with their defaults, such as flightDetectionEnabled
            // true.
            assertTrue(written.contains("\"discordActionTimeoutSeconds\": 0") && written.contains("\"flightDetectionEnabled\": true"), written);
            // An empty file gives the default timeout of 300.
            config("");
            assertEquals(300, ServerConfig.DISCORD_ACTION_TIMEOUT_SECONDS.get());
            // A syntax error keeps the file as written, token and all.
            config("{\"discordBotToken\": \"kept\",}");
            assertEquals("{\"discordBotToken\": \"kept\",}", Files.readString(file));
        } finally {
            config("{}");
        }
    }

    @Test
    void screenshotRequestsHaveACooldownAndExpire() throws Exception {
        Fixture.Player admin = Fixture.op("Cooldown");
                Fixture.Player target = join("Slow");
        target.clientData(List.of(), List.of(), true);
        admin.command("ace screenshot Slow");
        // The second request, sent straight after the first, hits the cooldown.
        admin.command("ace screenshot Slow");
        await("cooldown", () -> admin.said("Wait a few seconds before requesting another screenshot."), 5);
        // Exactly two payloads: the join policy and the one request that passed the cooldown.
        await("request", () -> target.payloads(RemoteScreenshotNetwork.REQUEST).size() == 2, 5);
        int requestId = Fixture.read(target.payloads(RemoteScreenshotNetwork.REQUEST).get(1)).method_10816();
        // Waits 20.2 seconds, then answers with the request's own id.
        Thread.sleep(20_200);
        target.send(RemoteScreenshotNetwork.RESPONSE, PacketByteBufs.create().method_10804(requestId).method_10813(Fixture.png(4, 4)));
        Thread.sleep(300);
        // The late reply is dropped, so nothing reaches the admin.
        assertTrue(admin.payloads(RemoteScreenshotNetwork.DELIVERY).isEmpty());
    }

    @Test
    void kickWaitsOneHundredTicksEvenWhenDiscordWaitingIsUnavailable() throws Exception {
        // Status reports Discord inactive in ServerJobsTest, so the 60-second timeout is not what
        // holds the kick back here.
        config("{\"waitForDiscordAction\": true, \"discordActionTimeoutSeconds\": 60}");
        try {
            Fixture.Player player = join("Delayed");
            // The server counter at the moment of the flag, compared after the kick.
            int flaggedAt = Fixture.SERVER.method_3780();
            console("ace flagtest Delayed");
            // Right after the flag the player is waiting on a moderator, not yet kicked.
            assertTrue(console("ace status Delayed").contains("  Enforcement: moderator action pending"));
            Thread.sleep(3000);
            // Three seconds in, the player is still connected.
            assertNull(player.kick);
            await("kick", () -> player.kick != null, 5);
            // At least 100 passed on the counter between the flag and the kick.
            assertTrue(Fixture.SERVER.method_3780() - flaggedAt >= 100);
            Fixture.Player again = join("Delayed");
            // The pending state ended with the kick, so rejoining under the same name is not
            // kicked again and status is clear.
            assertNull(again.kick);
            assertTrue(console("ace status Delayed").contains("  Enforcement: clear"));
        } finally {
            config("{}");
        }
    }
}
