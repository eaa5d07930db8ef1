/*
 * Tracks flagged players on the server and carries out the delayed kick. `flagIndicators` records
 * history, logs the position, reports to Discord, broadcasts a chat message and schedules a kick
 * task. Players awaiting that outcome sit in `PENDING`. On the Discord-review path, the scheduled
 * task moves the player into `REPEAT_KICKS`, and `onLogin` then kicks them on every join. `clear`
 * and `reset` remove one player's state or all of it.
 */
package dev.samir.aceanticheat;

import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3738;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

final class Enforcement {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Because `add` returns false for a player already here, repeated detections while a flag is
     * outstanding produce only one record and report.
     */
    private static final Set<UUID> PENDING = new HashSet<>();
    /**
     * Reason per player for kick-on-login; set only when the kick waited for Discord, and such
     * players also stay in `PENDING`.
     */
    private static final Map<UUID, String> REPEAT_KICKS = new HashMap<>();

    private Enforcement() {
    }

    static void flag(class_3222 player, String reason) {
        flagIndicators(player, reason, "", List.of());
    }

    static void flagIndicators(
            class_3222 player,
            String reason,
            String whitelistKind,
            List<String> indicators) {

        // Exempt or already-pending players return before anything is recorded, logged or sent.
        if (ServerConfig.isIgnored(player.method_5667()) || !PENDING.add(player.method_5667())) {
            return;
        }

        ModerationHistory.record(
                player.method_5667(), player.method_7334().getName(), "FLAG", "ACE", reason);
        LOGGER.warn(
                "ACE AntiCheat detected player={} uuid={} reason={} dimension={} position=({}, {}, {}); kicking in 5 seconds",
                player.method_7334().getName(),
                player.method_5667(),
                reason,
                player.method_37908().method_27983().method_29177(),
                String.format("%.2f", player.method_23317()),
                String.format("%.2f", player.method_23318()),
                String.format("%.2f", player.method_23321()));

        // The Discord wait applies only when the config requests it and the integration is active;
        // otherwise a warning is logged and the fixed delay is used.
        boolean waitingForDiscord = ServerConfig.WAIT_FOR_DISCORD_ACTION.get()
                && DiscordFlagReporter.isActive();
        if (ServerConfig.WAIT_FOR_DISCORD_ACTION.get() && !waitingForDiscord) {
            LOGGER.warn(
                    "Discord review delay was requested, but the Discord integration is unavailable; using the 5-second kick");
        }

        DiscordFlagReporter.report(player, reason, whitelistKind, indicators);

        String message = "I'm " + player.method_7334().getName()
                + " and I'm a filthy cheater, please laugh at me as I get banned. I used " + reason + ".";
        player.field_13995.method_3760().method_43514(class_2561.method_43470(message), false);

        UUID playerId = player.method_5667();
        MinecraftServer server = player.field_13995;
        // Delay in ticks at 20 per second. For example, a 30-second Discord timeout gives 600
        // ticks, while the default 100 ticks is the 5 seconds named in the log message.
        int delayTicks = waitingForDiscord ? ServerConfig.DISCORD_ACTION_TIMEOUT_SECONDS.get() * 20 : 100;
        server.method_18858(new class_3738(server.method_3780() + delayTicks, () -> {
            // Re-checked when the task runs: a player cleared or exempted meanwhile is not kicked
            // and has any leftover state cleared.
            if (PENDING.contains(playerId) && !ServerConfig.isIgnored(playerId)) {
                if (waitingForDiscord) {
                    REPEAT_KICKS.put(playerId, reason);
                } else {
                    PENDING.remove(playerId);
                }

                class_3222 online = server.method_3760().method_14602(playerId);
                // Kicks only a player who is still online and fails the `method_14239()` check.
                if (online != null && !online.method_14239()) {
                    online.field_13987.method_52396(class_2561.method_43470("Cheat detected: " + reason));
                }
            } else {
                clear(playerId);
            }
        }));
    }

    /**
     * The screenshot policy is sent on every login; the re-kick follows only when a repeat-kick
     * reason is stored. A player made exempt since then has their state cleared instead.
     */
    static void onLogin(class_3222 player) {
        RemoteScreenshotServer.sendPolicy(player);

        String reason = REPEAT_KICKS.get(player.method_5667());
        if (reason == null) {
            return;
        }

        if (ServerConfig.isIgnored(player.method_5667())) {
            clear(player.method_5667());
            return;
        }

        player.field_13987.method_52396(
                class_2561.method_43470("Cheat flag awaiting moderator action: " + reason));
    }

    static void clear(UUID playerId) {
        PENDING.remove(playerId);
        REPEAT_KICKS.remove(playerId);
    }

    static String status(UUID playerId) {
        // Checked before `PENDING` because a repeat-kick player is also in `PENDING` and would
        // otherwise report the weaker state.
        if (REPEAT_KICKS.containsKey(playerId)) {
            return "repeat-kick pending (" + REPEAT_KICKS.get(playerId) + ")";
        }

        if (PENDING.contains(playerId)) {
            return "moderator action pending";
        }

        return "clear";
    }

    static void reset() {
        PENDING.clear();
        REPEAT_KICKS.clear();
    }
}
