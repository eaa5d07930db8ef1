/*
 * Drives the mod's server features end to end through Fixture: players join, send payloads or
 * commands, and each test reads back console output, moderation history, kicks and the payloads
 * players received. The whitelist file and the server config are shared on disk. Each test that
 * changes them restores them in a finally block, with a reload or config("{}"), so later tests do
 * not inherit its settings. Where the expected result is that nothing happens, there is nothing to
 * await, so a fixed sleep is followed by an empty-history check.
 */
package dev.samir.aceanticheat;

import static dev.samir.aceanticheat.Fixture.await;
import static dev.samir.aceanticheat.Fixture.config;
import static dev.samir.aceanticheat.Fixture.console;
import static dev.samir.aceanticheat.Fixture.history;
import static dev.samir.aceanticheat.Fixture.join;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_2540;
import org.junit.jupiter.api.Test;

/** The server jobs, through AceAntiCheat's own wiring on the stand-in server. */
class ServerJobsTest {
    /**
     * Written by two tests. Each deletes it and reloads in finally, so the file never outlives the
     * test that made it.
     */
    private static final Path WHITELIST = Path.of("config", "aceanticheat-indicator-whitelist.txt");

    @Test
    void startWritesConfigAndSendsPolicyOnJoin() throws Exception {
        Fixture.Player player = join("Starter");
        // Joining is enough to find the server config written, with screenshots enabled by
        // default.
        assertTrue(Files.readString(Path.of("config", "aceanticheat-server.json")).contains("\"screenshotsEnabled\": true"));
        // The first REQUEST payload after a join is the policy, not a screenshot request, and its
        // leading value is -1. A real request sits after it, at entry 1 (see the screenshot test).
        assertEquals(-1, Fixture.read(player.payloads(RemoteScreenshotNetwork.REQUEST).get(0)).method_10816());
    }

    @Test
    void helpIsForOperatorsOnly() throws Exception {
        // From the console the bare ace command prints the help, and that help runs to more than 8
        // lines.
        assertTrue(console("ace").contains("  /ace reload - reload ACE configuration and Discord integration"));
        assertTrue(console("ace help").size() > 8);
        Fixture.Player player = join("Helpless");
        // Without operator rights the ace node fails its requirement, so the dispatcher skips it
        // and answers as if no such command existed.
        player.command("ace");
        await("refusal", () -> player.said("Unknown or incomplete command"), 5);
    }

    @Test
    void statusModlistAndRcShowTheClientReport() throws Exception {
        Fixture.Player player = join("Reporter");
        // Before any client report arrives, the command says so rather than printing an empty
        // list.
        assertTrue(console("modlist Reporter").contains("ACE has not received client data from Reporter."));
        // Two mods and one resource pack. The trailing true is what status later shows as
        // Screenshot consent: true.
        player.clientData(List.of("meteor | Meteor | 1.0", "sodium | Sodium | 0.5"), List.of("vanilla | vanilla"), true);
        // The report is not stored at once, so the test waits until PlayerClientData has an entry
        // for this player before querying.
        await("report", () -> PlayerClientData.get(player.player.method_5667()) != null, 5);
        List<String> status = console("ace status Reporter");
        // The counts 2 and 1 come from the lists sent above.
        assertTrue(status.containsAll(List.of("  Screenshot consent: true", "  Client report: 2 mods, 1 resource packs",
                "  Exempt: false", "  Enforcement: clear", "  Discord: inactive")), status.toString());
        // Under ace the header is indented and has no ACE prefix, while the standalone modlist and
        // rc commands below use an unindented ACE header. Both print entries exactly as the client
        // sent them.
        assertEquals(List.of("  Mods for Reporter (2):", "  - meteor | Meteor | 1.0", "  - sodium | Sodium | 0.5"),
                console("ace modlist Reporter"));
        assertEquals(List.of("ACE mods for Reporter (2):", "  - meteor | Meteor | 1.0", "  - sodium | Sodium | 0.5"),
                console("modlist Reporter"));
        assertEquals(List.of("  Resource packs for Reporter (1):", "  - vanilla | vanilla"), console("ace rc Reporter"));
        assertEquals(List.of("ACE resource packs for Reporter (1):", "  - vanilla | vanilla"), console("rc Reporter"));
    }

    @Test
    void reloadResendsPolicyAndIsRecorded() throws Exception {
        Fixture.Player player = join("Reloaded");
        // The current count lets the wait below notice a new policy payload rather than the one
        // sent on join.
        int before = player.payloads(RemoteScreenshotNetwork.REQUEST).size();
        assertTrue(console("ace reload").get(0).startsWith("ACE reload complete: configuration reloaded from "));
        // Reload sends the policy again to players who are already online.
        await("policy", () -> player.payloads(RemoteScreenshotNetwork.REQUEST).size() > before, 5);
        // history("") applies no player filter.
        assertTrue(history("").get(0).contains("CONFIG_RELOAD | server | by Server"));
        assertTrue(console("ace history").get(1).contains("CONFIG_RELOAD"));
    }

    @Test
    void flagtestFlagsBroadcastsAndKicksAfterFiveSeconds() throws Exception {
        Fixture.Player player = join("Flagged");
        Fixture.Player witness = join("Witness");
        // flagtest runs the normal enforcement: a history entry, a broadcast seen by other
        // players, then a kick after a delay.
        assertEquals(List.of("Triggered a test flag for Flagged. The normal enforcement flow is active."),
                console("aceanticheat flagtest Flagged"));
        assertTrue(history("Flagged").get(0).contains("FLAG | Flagged | by ACE | ACE AntiCheat test"));
        assertTrue(witness.said("I'm Flagged and I'm a filthy cheater"));
        // The kick is delayed, so the test waits for it instead of asserting at once.
        await("kick", () -> player.kick != null, 7);
        assertEquals("Cheat detected: ACE AntiCheat test", player.kick);
    }

    @Test
    void screenshotGoesFromTargetToRequestingAdmin() throws Exception {
        // An unknown name is rejected before anything is sent.
        assertTrue(console("ace screenshot Nobody").get(0).startsWith("No player was found"));
        Fixture.Player admin = Fixture.op("Admin");
        Fixture.Player target = join("Target");
                // Consent is reported before the request is made.
                target.clientData(List.of(), List.of(), true);
        // The console cannot ask, since the image is delivered back to whoever requested it.
        assertTrue(console("ace screenshot Target").get(0).contains("A player is required"));
        admin.command("ace screenshot Target");
        // Entry 0 is the join policy, so a second payload means the real request has arrived.
        await("request", () -> target.payloads(RemoteScreenshotNetwork.REQUEST).size() > 1, 5);
        class_2540 request = Fixture.read(target.payloads(RemoteScreenshotNetwork.REQUEST).get(1));
        int requestId = request.method_10816();
        // The request carries the requesting admin's name, read with a 256-character limit.
        assertEquals("Admin", request.method_10800(256));
        byte[] png = Fixture.png(8, 8);
        // The reply echoes the id taken from the request, followed by the image bytes. That id is
        // what ties it to the admin who asked.
        target.send(RemoteScreenshotNetwork.RESPONSE, PacketByteBufs.create().method_10804(requestId).method_10813(png));
        await("delivery", () -> !admin.payloads(RemoteScreenshotNetwork.DELIVERY).isEmpty(), 5);
        class_2540 delivery = Fixture.read(admin.payloads(RemoteScreenshotNetwork.DELIVERY).get(0));
        assertEquals("Target", delivery.method_10800(256));
        // The bytes arrive unchanged. The 900_000 read limit matches the cap that ServerRulesTest
        // shows a 900_001-byte reply exceeding.
        assertTrue(Arrays.equals(png, delivery.method_10803(900_000)));
        assertTrue(history("Target").get(0).contains("SCREENSHOT_REQUEST | Target | by Admin | Minecraft command"));
    }

    @Test
    void cheatModIsFlaggedUnlessWhitelisted() throws Exception {
        Fixture.Player cheater = join("Cheater");
        // A client-side detection arrives as a FLAGGED_CLIENTS list of display strings.
        cheater.send(AceAntiCheat.FLAGGED_CLIENTS, Fixture.strings("Meteor Client (meteor-client)"));
        await("kick", () -> cheater.kick != null, 7);
        assertEquals("Cheat detected: Cheat client mod: Meteor Client (meteor-client)", cheater.kick);
        // The whitelist entry takes effect only after the reload below.
        Files.writeString(WHITELIST, "mod=Wurst Client (wurst)\n");
        try {
            console("ace reload");
            Fixture.Player allowed = join("Allowed");
            allowed.send(AceAntiCheat.FLAGGED_CLIENTS, Fixture.strings("Wurst Client (wurst)"));
            // A fixed sleep gives the server time to act before checking that no history was
            // written.
            Thread.sleep(300);
            assertTrue(history("Allowed").isEmpty());
        } finally {
            // Delete and reload even when an assertion fails, so the whitelist does not leak into
            // later tests.
            Files.delete(WHITELIST);
            console("ace reload");
        }
    }

    @Test
    void suspiciousControlsAreRecordedOncePerPlayerWithoutEnforcement() throws Exception {
        Files.writeString(WHITELIST, "keybind=Freecam: key.freecam\n");
        try {
            console("ace reload");
            Fixture.Player player = join("Binder");
            // Two identical reports, each naming one whitelisted control and one that is not.
            for (int i = 0; i < 2; i++) {
                player.send(AceAntiCheat.SUSPICIOUS_CONTROLS, Fixture.strings("Kill Aura: key.killaura", "Freecam: key.freecam"));
            }
            await("history", () -> !history("Binder").isEmpty(), 5);
            Thread.sleep(200);
            // One entry, not two. The repeat is not recorded again, and Freecam is filtered out by
            // the whitelist, leaving only Kill Aura.
            assertEquals(1, history("Binder").size());
            assertTrue(history("Binder").get(0).endsWith("SUSPICIOUS_CONTROLS | Binder | by ACE | Kill Aura: key.killaura"));
            // Suspicious controls are only recorded: enforcement stays clear.
            assertTrue(console("ace status Binder").contains("  Enforcement: clear"));
            Fixture.SERVER.leavePlayer(player.player);
            // After leaving and joining again, the same report is recorded anew, so the once-only
            // rule lasts only while the player stays connected.
            join("Binder").send(AceAntiCheat.SUSPICIOUS_CONTROLS, Fixture.strings("Kill Aura: key.killaura"));
            await("second report after logout", () -> history("Binder").size() == 2, 5);
        } finally {
            Files.delete(WHITELIST);
            console("ace reload");
        }
    }

    @Test
    void xrayResourcePackIsRecordedOnce() throws Exception {
        Fixture.Player player = join("Packer");
        // False here means no screenshot consent, which does not stop the pack check.
        player.clientData(List.of(), List.of("Clear Ores | file/clear_ores.zip"), false);
        // The second report repeats Clear Ores and adds another pack, yet only one entry results.
        player.clientData(List.of(), List.of("Clear Ores | file/clear_ores.zip", "XRay | file/xray"), false);
        await("history", () -> !history("Packer").isEmpty(), 5);
        Thread.sleep(200);
        assertEquals(1, history("Packer").size());
        // Clear Ores is recorded as an X-Ray resource pack under its display name.
        assertTrue(history("Packer").get(0).contains("SUSPICIOUS_RESOURCE_PACK | Packer | by ACE | X-Ray resource pack: Clear Ores"));
    }

    @Test
    void hoveringPlayerIsFlaggedForFlightUnlessDetectionIsOff() throws Exception {
        Fixture.Player flyer = join("Flyer");
        // The player is placed in the air and left there, which the flight check flags.
        console("tp Flyer 0 70 0");
        await("fly flag", () -> !history("Flyer").isEmpty(), 5);
        assertTrue(history("Flyer").get(0).contains("FLAG | Flyer | by ACE | Fly"));
        await("kick", () -> flyer.kick != null, 7);
        // Turns flight detection off; config("{}") in finally restores the defaults.
        config("{\"flightDetectionEnabled\": false}");
        Fixture.Player floater = join("Floater");
        try {
            console("tp Floater 0 70 0");
            // A fixed 2.5-second sleep rather than an await, because the expected outcome is no
            // entry at all.
            Thread.sleep(2500);
            assertTrue(history("Floater").isEmpty());
        } finally {
            // Floater leaves before defaults come back, so the re-enabled check does not meet a
            // player still in the air.
            Fixture.SERVER.leavePlayer(floater.player);
            config("{}");
        }
    }

    @Test
    void exemptPlayersAreNeverFlaggedReportedOrScreenshotted() throws Exception {
        Fixture.Player admin = Fixture.op("ExemptAdmin");
                Fixture.Player exempt = join("Exempt");
        // The UUID is written upper-case while UUID.toString gives lower-case, so exempt matching
        // ignores case.
        config("{\"ignoredPlayerUuids\": [\"" + exempt.player.method_5667().toString().toUpperCase() + "\"]}");
        try {
            // Even the test flag is refused for an exempt player.
            assertEquals(List.of("Exempt is exempt from ACE AntiCheat checks."), console("ace flagtest Exempt"));
            // A client report, a flagged-client list and a screenshot request follow; none of them
            // should leave a trace.
            exempt.clientData(List.of("meteor | Meteor | 1"), List.of("XRay | file/xray"), true);
            exempt.send(AceAntiCheat.FLAGGED_CLIENTS, Fixture.strings("Meteor (meteor)"));
            admin.command("ace screenshot Exempt");
            await("refusal", () -> admin.said("Exempt is exempt from ACE AntiCheat checks."), 5);
            // The client report was discarded rather than stored, so status still shows not
            // received.
            assertTrue(console("ace status Exempt").containsAll(List.of("  Exempt: true", "  Client report: not received")));
            assertTrue(history("Exempt").isEmpty());
            // method_14239 on the exempt player stays false after all of the above.
            assertFalse(exempt.player.method_14239());
        } finally {
            config("{}");
        }
    }
}
