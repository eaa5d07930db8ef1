/*
 * Tests the Discord jobs against a local Discord process that is set up from a guild file. The
 * tests cover posted flags and suspicious indicators with their buttons, button and modal actions,
 * text commands, waiting for moderator action, and gateway reconnects. Moderators are simulated by
 * lines passed to discord.handle, such as "alice clicks Ban 5" or "bob says !reload". Each effect
 * is found by scanning discord.log() only from the size it had before the action, so entries left
 * by earlier tests cannot match. Config changes go through enable, which waits for a new IDENTIFY
 * before the test goes on.
 */
package dev.samir.aceanticheat;

import static dev.samir.aceanticheat.Fixture.await;
import static dev.samir.aceanticheat.Fixture.config;
import static dev.samir.aceanticheat.Fixture.console;
import static dev.samir.aceanticheat.Fixture.history;
import static dev.samir.aceanticheat.Fixture.join;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.discord.DiscordStandIn;

/** The Discord jobs, with the Discord stand-in and the stand-in server in the test. */
class DiscordJobsTest {
    /**
     * These keys are spliced into each config the class writes; the channel id "2" matches the
     * guild file's channel_id.
     */
    private static final String DISCORD = "\"discordEnabled\": true, \"discordBotToken\": \"test-token\", \"discordChannelId\": \"2\"";
    // alice: Ban Members; bob: Administrator; dave: only what @everyone grants (Kick Members).
    private static final String GUILD = "{\"token\": \"test-token\", \"guild_id\": \"1\", \"channel_id\": \"2\","
            + " \"bot\": {\"id\": \"3\", \"username\": \"ACE AntiCheat\"},"
            + " \"roles\": [{\"id\": \"1\", \"name\": \"@everyone\", \"permissions\": \"2\"},"
            + " {\"id\": \"11\", \"name\": \"Moderator\", \"permissions\": \"4\"}, {\"id\": \"12\", \"name\": \"Admin\", \"permissions\": \"8\"}],"
            + " \"members\": [{\"username\": \"alice\", \"id\": \"21\", \"roles\": [\"11\"]},"
            + " {\"username\": \"bob\", \"id\": \"22\", \"roles\": [\"12\"]}, {\"username\": \"dave\", \"id\": \"24\", \"roles\": []}]}";
    /**
     * Shared by the whole class: it is started once in start and closed in stop.
     */
    private static DiscordStandIn discord;

    @BeforeAll
    static void start() throws Exception {
        // guild.json is written before the Discord process starts, so that process loads these
        // roles and members. enable("") then turns the bot on with no extra keys.
        Path folder = Files.createDirectories(Path.of("discord"));
        Files.writeString(folder.resolve("guild.json"), GUILD);
        discord = DiscordStandIn.start(folder);
        enable("");
    }

    @AfterAll
    static void stop() throws Exception {
        // The config is reset before the Discord process closes, so test classes that run later on
        // the shared server don't inherit the Discord settings.
        config("{}");
        discord.close();
    }

    private static void enable(String extra) throws Exception {
        // The IDENTIFY count is taken before the reload so the wait needs a new connect; an old
        // one would otherwise pass the check at once.
        int before = discord.identifies();
        config("{" + DISCORD + extra + "}");
        await("IDENTIFY", () -> discord.identifies() > before, 15);
    }

    /** The first log entry from index from on that contains text. */
    private static String seen(int from, String text) throws InterruptedException {
        // A one-element array, because the lambda cannot assign a local variable; it carries the
        // match out of the polling loop.
        String[] found = new String[1];
        await("Discord stand-in entry " + text, () -> {
            List<String> log = discord.log();
            // The loop stops at the first match. A non-matching entry stores null, which changes
            // nothing, since found stays null until some entry matches.
            for (int i = from; i < log.size() && found[0] == null; i++) {
                found[0] = log.get(i).contains(text) ? log.get(i) : null;
            }
            return found[0] != null;
        }, 10);
        return found[0];
    }

    private static String act(String line, String expected) throws InterruptedException {
        // The log size is taken before the action is handled, so seen only looks at entries that
        // the action caused.
        int from = discord.log().size();
        discord.handle(line);
        return seen(from, expected);
    }

    /** Flags the player through the console and returns the number of the posted report. */
    private static int flag(String player) throws InterruptedException {
        int from = discord.log().size();
        console("ace flagtest " + player);
        String entry = seen(from, "Player: " + player);
        // An entry starts with a one-character marker, then the message number up to the first
        // space; for example, "#17 ..." gives 17.
        return Integer.parseInt(entry.substring(1, entry.indexOf(' ')));
    }

    @Test
    void flagsAndSuspiciousIndicatorsArePostedWithTheirButtons() throws Exception {
        Fixture.Player player = join("Reported");
        int from = discord.log().size();
        console("ace flagtest Reported");
        String flag = seen(from, "ACE AntiCheat detection");
        // Each button is logged as its label followed by its custom-id prefix; the rest of each id
        // is not checked.
        for (String button : List.of("[Ban] cf:ban:", "[Send message] cf:msg:", "[Take screenshot] cf:screenshot:", "[Do nothing] cf:ignore:")) {
            assertTrue(flag.contains(button), flag);
        }
        assertTrue(flag.contains("Reason: ACE AntiCheat test"), flag);
        // The report is sent on the channel a client uses, encoded the same way by
        // Fixture.strings.
        player.send(AceAntiCheat.SUSPICIOUS_CONTROLS, Fixture.strings("Kill Aura: key.killaura"));
        String suspicious = seen(from, "Suspicious client indicators detected");
        // The matched keybind text and an Unflag keybind button both appear in the one post.
        assertTrue(suspicious.contains("Matches: Kill Aura: key.killaura") && suspicious.contains("[Unflag keybind] cf:whitelist:"), suspicious);
    }

    @Test
    void banNeedsBanMembersAndBansWithTheSubmittedReason() throws Exception {
        Fixture.Player player = join("Banned");
        int report = flag("Banned");
        // dave lacks Ban Members, so he gets a refusal reply. alice has it, so she gets the ban
        // modal, and the text she submits becomes the reason.
        act("dave clicks Ban " + report, "reply to dave: You need the Ban Members permission to use these controls.");
        act("alice clicks Ban " + report, "modal for alice: Ban Banned");
        act("alice submits griefing", "#" + report + " edited");
        // The kick reason joins the player's name and the submitted reason. After the ban, join
        // throws for that name and every button on the report is disabled.
        await("kick", () -> player.kick != null, 5);
        assertEquals("Banned: griefing", player.kick);
        assertTrue(history("Banned").get(0).contains("BAN | Banned | by alice | griefing"));
        assertThrows(IllegalStateException.class, () -> join("Banned"));
        discord.message(report).getAsJsonArray("components").get(0).getAsJsonObject().getAsJsonArray("components")
                .forEach(button -> assertTrue(button.getAsJsonObject().get("disabled").getAsBoolean()));
    }

    @Test
    void sendMessageBroadcastsAndUnflagModWhitelists() throws Exception {
        Fixture.Player witness = join("Listener");
        int report = flag("Listener");
        // Send message broadcasts the modal text to online players, and the witness sees it as a
        // chat line.
        act("alice clicks Send message " + report, "modal for alice: Broadcast server message");
        act("alice submits Play fair, everyone", "reply to alice: Action sent to the Minecraft server.");
        await("broadcast", () -> witness.said("Play fair, everyone"), 5);
        assertTrue(history("Listener").get(0).contains("BROADCAST | Listener | by alice | Play fair, everyone"));
        Fixture.Player modder = join("Unflagged");
        int from = discord.log().size();
        // This mod is not yet whitelisted, so its post offers an Unflag mod button; the report
        // number is taken from that entry.
        modder.send(AceAntiCheat.FLAGGED_CLIENTS, Fixture.strings("Inertia Client (inertia)"));
        String entry = seen(from, "[Unflag mod] cf:whitelist:");
        Path whitelist = Path.of("config", "aceanticheat-indicator-whitelist.txt");
        try {
            // Unflagging appends a mod= line to the whitelist file. The finally block deletes that
            // file and reloads, so the mod is flagged again in later tests.
            act("alice clicks Unflag mod " + entry.substring(1, entry.indexOf(' ')), "updated for alice");
            assertTrue(Files.readAllLines(whitelist).contains("mod=Inertia Client (inertia)"));
            await("history", () -> history("Unflagged").get(0).contains("WHITELIST_MOD | Unflagged | by alice"), 5);
        } finally {
            Files.delete(whitelist);
            console("ace reload");
        }
    }

    @Test
    void takeScreenshotPostsTheImageAndDoNothingClearsTheFlag() throws Exception {
        Fixture.Player target = join("Pictured");
        // Consent is true here. Texted, in the text-commands test, reports consent false, and its
        // screenshot request fails.
        target.clientData(List.of(), List.of(), true);
        int report = flag("Pictured");
        act("alice clicks Take screenshot " + report, "reply to alice: Screenshot request sent to the Minecraft server.");
        // The check is "> 1" and the id comes from index 1, because one request payload already
        // exists before the button's request arrives.
        await("request", () -> target.payloads(RemoteScreenshotNetwork.REQUEST).size() > 1, 5);
        byte[] png = Fixture.png(16, 9);
        int from = discord.log().size();
        target.send(RemoteScreenshotNetwork.RESPONSE, PacketByteBufs.create()
                .method_10804(Fixture.read(target.payloads(RemoteScreenshotNetwork.REQUEST).get(1)).method_10816()).method_10813(png));
        String post = seen(from, "Remote screenshot received");
        assertTrue(post.contains("Administrator: Discord moderator alice"), post);
        int number = Integer.parseInt(post.substring(1, post.indexOf(' ')));
        String saved = discord.message(number).getAsJsonArray("attachments").get(0).getAsJsonObject().get("path").getAsString();
        // The Discord process saves attachments under its own folder, and the posted file must
        // equal the PNG byte for byte.
        assertTrue(Arrays.equals(png, Files.readAllBytes(Path.of("discord").resolve(saved))));
        act("alice clicks Do nothing " + report, "#" + report + " updated for alice");
        await("history", () -> history("Pictured").get(0).contains("DO_NOTHING | Pictured | by alice | ACE AntiCheat test"), 5);
        // Do nothing clears the flag: the status reads clear, and 5.5 seconds later the player has
        // still not been kicked.
        assertTrue(console("ace status Pictured").contains("  Enforcement: clear"));
        Thread.sleep(5500);
        assertNull(target.kick);
    }

    @Test
    void textCommandsAnswerByPermissionWithUsageHints() throws Exception {
        Fixture.Player player = join("Texted");
        player.clientData(List.of("sodium | Sodium | 0.5"), List.of(), false);
        int report = flag("Texted");
        assertTrue(act("alice says !help", "posted: **ACE AntiCheat commands**").contains("`!ban <player> [reason]`"));
        // dave may use !status but not !ban. Missing arguments get usage hints, and an offline
        // name gets a not-online reply.
        act("dave says !status Texted", "posted: **ACE status for `Texted`**");
        act("dave says !ban Texted", "posted: You do not have permission to use `!ban`.");
        act("alice says !status", "posted: Usage: `!status <online-player>`");
        act("alice says !kick", "posted: Usage: `!kick <online-player> [reason]`");
        act("alice says !status Nobody", "posted: Minecraft player `Nobody` is not online.");
        act("alice says !history Texted", "attachment attachments/");
        act("alice says !modlist Texted", "posted: ACE mod list for `Texted` (1)");
        act("alice says !rc Texted", "posted: ACE resource-pack list for `Texted` (0)");
        // Texted reported consent false in its client data, and the request fails.
        act("alice says !screenshot Texted", "posted: Could not request a screenshot from `Texted`");
        act("alice says !flagtest Texted", "posted: Triggered the normal ACE test-flag flow for `Texted`.");
        // !reload asks for more than Ban Members: alice is refused, bob's Administrator role
        // succeeds, and the reload leads to a new IDENTIFY.
        act("alice says !reload", "posted: You do not have permission to use `!reload`.");
        int identifies = discord.identifies();
        act("bob says !reload", "posted: ACE reload complete: ");
        await("IDENTIFY", () -> discord.identifies() > identifies, 15);
        // After the reload, the button on the report flagged before it answers that it has
        // expired.
        act("alice clicks Do nothing " + report, "reply to alice: This flag action has expired or was already handled.");
        // dave can kick even though he cannot ban.
        act("dave says !kick Texted spamming", "posted: Kicked `Texted`: spamming");
        assertEquals("spamming", player.kick);
        // Texted rejoins so that !ban finds the player online; with no reason given, the ban uses
        // Cheating.
        join("Texted");
        act("alice says !ban Texted", "posted: Banned `Texted`: Cheating");
        assertTrue(history("Texted").get(0).contains("BAN | Texted | by alice | Cheating"));
    }

    @Test
    void waitingForDiscordKicksOnEveryRejoinUntilAModeratorActs() throws Exception {
        // The action timeout is 5 seconds: there is no kick at 4 seconds, and a kick comes within
        // the next 4.
        enable(", \"waitForDiscordAction\": true, \"discordActionTimeoutSeconds\": 5");
        try {
            Fixture.Player player = join("Waiting");
            int report = flag("Waiting");
            Thread.sleep(4000);
            assertNull(player.kick);
            await("kick", () -> player.kick != null, 4);
            assertEquals("Cheat detected: ACE AntiCheat test", player.kick);
            // While the flag waits, every rejoin is refused with its own message, until Do nothing
            // clears it and a join succeeds.
            assertEquals("Cheat flag awaiting moderator action: ACE AntiCheat test", join("Waiting").kick);
            act("alice clicks Do nothing " + report, "updated for alice");
            await("cleared", () -> history("Waiting").get(0).contains("DO_NOTHING | Waiting | by alice"), 5);
            assertNull(join("Waiting").kick);
        } finally {
            // Restores the config with Discord on but no waiting, for the other tests.
            enable("");
        }
    }

    @Test
    void botReconnectsWhenTheGatewayAsksAndKeepsWorking() throws Exception {
        int identifies = discord.identifies();
        // Makes the Discord process send RECONNECT; the bot has to identify again and must still
        // answer commands.
        act("reconnect", "gateway: RECONNECT (op 7) sent to 1 session(s)");
        await("IDENTIFY", () -> discord.identifies() > identifies, 15);
        act("alice says !help", "posted: **ACE AntiCheat commands**");
    }
}
