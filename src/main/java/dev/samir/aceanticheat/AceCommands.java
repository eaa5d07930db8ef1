/*
 * Registers the `/ace` command tree behind permission level 3, set once on the root so every
 * subcommand inherits it. The branches read state owned elsewhere and print it back to the command
 * source: `PlayerClientData` snapshots, `ServerConfig`, `Enforcement`, `DiscordFlagReporter` and
 * `ModerationHistory`. `screenshot` and `flagtest` hand off entirely to `RemoteScreenshotServer`.
 * Each handler's int return is the Brigadier result: 1 for informational commands, the entry count
 * for listings, and 0 when a player has sent no client data.
 */
package dev.samir.aceanticheat;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.List;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

final class AceCommands {
    private AceCommands() {
    }

    static void register(CommandDispatcher<class_2168> dispatcher) {
        // Bare `/ace` runs help. `history` takes a plain word rather than an entity selector, so
        // it can name a player who is not online, and without the argument it passes an empty
        // name.
        dispatcher.register(class_2170.method_9247("ace")
                .requires(source -> source.method_9259(3))
                .executes(context -> help(context.getSource()))
                .then(class_2170.method_9247("help").executes(context -> help(context.getSource())))
                .then(class_2170.method_9247("status")
                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                .executes(context -> status(context.getSource(), class_2186.method_9315(context, "player")))))
                .then(class_2170.method_9247("reload").executes(context -> reload(context.getSource())))
                .then(class_2170.method_9247("history")
                        .executes(context -> history(context.getSource(), ""))
                        .then(class_2170.method_9244("player", StringArgumentType.word())
                                .executes(context -> history(context.getSource(), StringArgumentType.getString(context, "player")))))
                .then(class_2170.method_9247("screenshot")
                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                .executes(context -> RemoteScreenshotServer.requestFromCommand(
                                        context.getSource(),
                                        class_2186.method_9315(context, "player")))))
                .then(class_2170.method_9247("flagtest")
                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                .executes(context -> RemoteScreenshotServer.testFlagFromCommand(
                                        context.getSource(),
                                        class_2186.method_9315(context, "player")))))
                .then(class_2170.method_9247("modlist")
                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                .executes(context -> showClientList(
                                        context.getSource(),
                                        class_2186.method_9315(context, "player"),
                                        true))))
                .then(class_2170.method_9247("rc")
                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                .executes(context -> showClientList(
                                        context.getSource(),
                                        class_2186.method_9315(context, "player"),
                                        false)))));
    }

    private static int help(class_2168 source) {
        success(source, "ACE AntiCheat administrator commands:", false);
        line(source, "/ace status <player> - show consent, client data, exemptions, and enforcement state");
        line(source, "/ace screenshot <player> - request a consent-authorized Minecraft screenshot");
        line(source, "/ace modlist <player> - show the player's reported client mods");
        line(source, "/ace rc <player> - show the player's reported resource packs");
        line(source, "/ace flagtest <player> - trigger the normal flag flow for testing");
        line(source, "/ace history [player] - show recent persistent moderation events");
        line(source, "/ace reload - reload ACE configuration and Discord integration");
        line(source, "/ace help - show this command list");
        return 1;
    }

    /**
     * The snapshot is null until the player's client data arrives, so each line that uses it
     * checks for null instead of failing. The latest-history lookup goes by profile name with a
     * limit of one entry.
     */
    private static int status(class_2168 source, class_3222 player) {
        PlayerClientData.Snapshot snapshot = PlayerClientData.get(player.method_5667());
        String name = player.method_7334().getName();
        success(source, "ACE status for " + name + " (" + player.method_5667() + ")", false);
        line(source, "Exempt: " + ServerConfig.isIgnored(player.method_5667()));
        // A missing snapshot is shown as no consent.
        line(source, "Screenshot consent: " + (snapshot != null && snapshot.screenshotConsent()));
        line(source, "Client report: " + (snapshot == null
                ? "not received"
                : snapshot.mods().size() + " mods, " + snapshot.resourcePacks().size() + " resource packs"));
        line(source, "Flight detection: " + (ServerConfig.FLIGHT_DETECTION_ENABLED.get() ? "enabled" : "disabled"));
        line(source, "Remote screenshots: " + (ServerConfig.SCREENSHOTS_ENABLED.get() ? "enabled" : "disabled"));
        line(source, "Enforcement: " + Enforcement.status(player.method_5667()));
        line(source, "Discord: " + (DiscordFlagReporter.isActive() ? "connected" : "inactive"));
        List<String> last = ModerationHistory.recent(name, 1);
        line(source, "Latest history: " + (last.isEmpty() ? "none" : last.get(0)));
        return 1;
    }

    /**
     * Reloads the config first, then the Discord integration using the source's server. It then
     * records a `CONFIG_RELOAD` history event with a null UUID and an empty player name. This is
     * the only message sent with broadcast to ops enabled.
     */
    private static int reload(class_2168 source) {
        String result = ServerConfig.reload();
        DiscordFlagReporter.reload(source.method_9211());
        ModerationHistory.record(null, "", "CONFIG_RELOAD", source.method_9214(), result);
        success(source, "ACE reload complete: " + result, true);
        return 1;
    }

    /**
     * `mods` selects which reported list is printed. With no snapshot, a failure message is sent
     * and 0 is returned. Otherwise a header with the count is printed, then the entries, and the
     * list size is the result. Example: three mods print "Mods for Name (3):" and three "- "
     * lines, returning 3. An empty list prints "None reported" and returns 0.
     */
    private static int showClientList(class_2168 source, class_3222 player, boolean mods) {
        PlayerClientData.Snapshot snapshot = PlayerClientData.get(player.method_5667());
        String name = player.method_7334().getName();
        if (snapshot == null) {
            source.method_9213(class_2561.method_43470("ACE has not received client data from " + name + "."));
            return 0;
        }
        List<String> values = mods ? snapshot.mods() : snapshot.resourcePacks();
        line(source, (mods ? "Mods" : "Resource packs") + " for " + name + " (" + values.size() + "):");
        if (values.isEmpty()) {
            line(source, "None reported");
        } else {
            values.forEach(value -> line(source, "- " + value));
        }
        return values.size();
    }

    /**
     * Shows at most 10 entries. A blank name switches the header to the general label, and the
     * result is the number of entries shown.
     */
    private static int history(class_2168 source, String player) {
        List<String> entries = ModerationHistory.recent(player, 10);
        String label = player.isBlank() ? "recent moderation history" : "history for " + player;
        success(source, "ACE " + label + ":", false);
        if (entries.isEmpty()) {
            line(source, "No matching entries.");
        } else {
            entries.forEach(entry -> line(source, entry));
        }
        return entries.size();
    }

    /**
     * Indents detail lines by two spaces under the header that `success` prints.
     */
    private static void line(class_2168 source, String text) {
        success(source, "  " + text, false);
    }

    /**
     * The text is wrapped in a supplier as the feedback method requires; only `reload` passes true
     * for broadcasting to ops.
     */
    private static void success(class_2168 source, String text, boolean broadcastToOps) {
        source.method_9226(() -> class_2561.method_43470(text), broadcastToOps);
    }
}
