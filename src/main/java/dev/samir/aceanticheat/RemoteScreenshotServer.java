/*
 * Runs the server side of consent-gated remote screenshots. A command or a Discord call checks the
 * config, the ignore list and the target's consent, then stores a PendingRequest under a fresh id
 * and sends that id to the target's client. The client's response is matched back by id and goes
 * to the requesting admin and Discord, or to Discord only. PENDING and NEXT_ADMIN_REQUEST are
 * plain HashMaps shared by every entry point, and each path that reads PENDING calls purgeExpired
 * first, so stale entries are dropped lazily rather than on a timer. The same request message also
 * carries the screenshot policy, using negative ids.
 */
package dev.samir.aceanticheat;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

public final class RemoteScreenshotServer {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Starts at zero, so the first id handed out is 1, and it wraps from Integer.MAX_VALUE back to
     * 1. Issued ids therefore stay positive, leaving negative values free for policy messages.
     */
    private static final AtomicInteger NEXT_REQUEST_ID = new AtomicInteger();
    /**
     * An entry leaves this map when its response arrives, when it expires, when either party logs
     * out, or when broadcastPolicy runs with screenshots disabled.
     */
    private static final Map<Integer, PendingRequest> PENDING = new HashMap<>();
    /**
     * Holds the earliest epoch-millis time of each admin's next command request. Only the command
     * path reads it; Discord requests have no per-actor cooldown.
     */
    private static final Map<UUID, Long> NEXT_ADMIN_REQUEST = new HashMap<>();
    private static final long REQUEST_TIMEOUT_MILLIS = 20_000L;
    private static final long ADMIN_COOLDOWN_MILLIS = 5_000L;

    private RemoteScreenshotServer() {
    }

    /**
     * Registers the other command classes before the aceanticheat tree. The screenshot subcommand
     * here calls request directly, so it writes no ModerationHistory entry; requestFromCommand is
     * the path that does.
     */
    static void registerCommands(CommandDispatcher<class_2168> dispatcher) {
        AceCommands.register(dispatcher);
        ClientAuditCommands.register(dispatcher);
        dispatcher.register(class_2170.method_9247("aceanticheat")
                .requires(source -> source.method_9259(3))
                .then(class_2170.method_9247("screenshot")
                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                .executes(context -> request(context.getSource(), class_2186.method_9315(context, "player")))))
                .then(class_2170.method_9247("flagtest")
                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                .executes(context -> testFlag(context.getSource(), class_2186.method_9315(context, "player"))))));
    }

    /**
     * Returns 1 when a flag was raised and 0 when the target is on the ignore list.
     */
    static int testFlagFromCommand(class_2168 source, class_3222 target) {
        return testFlag(source, target);
    }

    private static int testFlag(class_2168 source, class_3222 target) {
        if (ServerConfig.isIgnored(target.method_5667())) {
            source.method_9213(class_2561.method_43470(target.method_7334().getName() + " is exempt from ACE AntiCheat checks."));
            return 0;
        }
        Enforcement.flag(target, "ACE AntiCheat test");
        source.method_9226(() -> class_2561.method_43470(
                "Triggered a test flag for " + target.method_7334().getName() + ". The normal enforcement flow is active."), false);
        return 1;
    }

    /**
     * A history entry is written only for a positive result, so refused attempts (disabled,
     * exempt, no consent, cooldown) leave no record.
     */
    static int requestFromCommand(class_2168 source, class_3222 target) throws CommandSyntaxException {
        int result = request(source, target);
        if (result > 0) {
            ModerationHistory.record(target.method_5667(), target.method_7334().getName(),
                    "SCREENSHOT_REQUEST", source.method_9214(), "Minecraft command");
        }
        return result;
    }

    private static int request(class_2168 source, class_3222 target) throws CommandSyntaxException {
        if (!ServerConfig.SCREENSHOTS_ENABLED.get()) {
            source.method_9213(class_2561.method_43470("ACE remote screenshots are disabled in the server configuration."));
            return 0;
        }
        class_3222 admin = source.method_9207();
        if (ServerConfig.isIgnored(target.method_5667())) {
            source.method_9213(class_2561.method_43470(target.method_7334().getName() + " is exempt from ACE AntiCheat checks."));
            return 0;
        }
        if (!PlayerClientData.hasScreenshotConsent(target.method_5667())) {
            source.method_9213(class_2561.method_43470(
                    target.method_7334().getName() + " has not granted ACE screenshot consent for this server."));
            return 0;
        }
        // The checks run in order: enabled, exempt, consent, then cooldown. The first failure
        // sends its own error message and returns 0.
        long now = System.currentTimeMillis();
        purgeExpired(now);
        long nextAllowed = NEXT_ADMIN_REQUEST.getOrDefault(admin.method_5667(), 0L);
        // The check is strictly less-than. Example: a request at t=10_000 stores 15_000, so a
        // second try at 12_000 is refused, while one at 15_000 goes through.
        if (now < nextAllowed) {
            source.method_9213(class_2561.method_43470("Wait a few seconds before requesting another screenshot."));
            return 0;
        }
        // The cooldown is set only after every check has passed, so refused attempts never extend
        // it.
        NEXT_ADMIN_REQUEST.put(admin.method_5667(), now + ADMIN_COOLDOWN_MILLIS);
        int requestId = NEXT_REQUEST_ID.updateAndGet(value -> value == Integer.MAX_VALUE ? 1 : value + 1);
        // The entry expires 20 seconds after creation; a later response finds no entry once
        // purgeExpired has run, and it is rejected.
        PENDING.put(requestId, new PendingRequest(admin.method_5667(), admin.method_7334().getName(),
                target.method_5667(), now + REQUEST_TIMEOUT_MILLIS));
        sendScreenshotRequest(target, requestId, admin.method_7334().getName());
        source.method_9226(() -> class_2561.method_43470(
                "Requested a Minecraft screenshot from " + target.method_7334().getName() + "."), false);
        LOGGER.info("Remote screenshot requested by admin={} target={} requestId={}", admin.method_7334().getName(),
                target.method_7334().getName(), requestId);
        return 1;
    }

    /**
     * Refuses for the same reasons as request, and also while any request for this target is still
     * pending. The stored adminId is null, which receive uses to route the image to Discord only.
     */
    static boolean requestFromDiscord(class_3222 target, String actor) {
        if (!ServerConfig.SCREENSHOTS_ENABLED.get() || ServerConfig.isIgnored(target.method_5667())
                || !PlayerClientData.hasScreenshotConsent(target.method_5667())) {
            return false;
        }
        long now = System.currentTimeMillis();
        purgeExpired(now);
        boolean alreadyPending = PENDING.values().stream()
                .anyMatch(pending -> pending.targetId.equals(target.method_5667()));
        if (alreadyPending) {
            return false;
        }
        int requestId = NEXT_REQUEST_ID.updateAndGet(value -> value == Integer.MAX_VALUE ? 1 : value + 1);
        String requester = "Discord moderator " + actor;
        PENDING.put(requestId, new PendingRequest(null, requester, target.method_5667(), now + REQUEST_TIMEOUT_MILLIS));
        sendScreenshotRequest(target, requestId, requester);
        LOGGER.info("Remote screenshot requested by Discord moderator={} target={} requestId={}",
                actor, target.method_7334().getName(), requestId);
        return true;
    }

    // Negative request ids carry the screenshot policy: -1 enabled, -2 disabled.
    static void sendPolicy(class_3222 target) {
        sendScreenshotRequest(target, ServerConfig.SCREENSHOTS_ENABLED.get() ? -1 : -2, "");
    }

    /**
     * When screenshots are off, every pending request is dropped before the policy goes out, so
     * responses already in flight are rejected.
     */
    static void broadcastPolicy(MinecraftServer server) {
        if (!ServerConfig.SCREENSHOTS_ENABLED.get()) {
            PENDING.clear();
        }
        server.method_3760().method_14571().forEach(RemoteScreenshotServer::sendPolicy);
    }

    private static void sendScreenshotRequest(class_3222 target, int requestId, String requesterName) {
        RemoteScreenshotNetwork.sendRequest(target,
                new RemoteScreenshotNetwork.ScreenshotRequest(requestId, requesterName));
    }

    static void receive(class_3222 sender, RemoteScreenshotNetwork.ScreenshotResponse response) {
        if (!ServerConfig.SCREENSHOTS_ENABLED.get() || sender == null
                || ServerConfig.isIgnored(sender.method_5667())) {
            return;
        }
        long now = System.currentTimeMillis();
        purgeExpired(now);
        // The entry is removed before validation, so each id is consumed by its first response
        // whether that response is accepted or not.
        PendingRequest pending = PENDING.remove(response.requestId());
        if (pending == null || !pending.targetId.equals(sender.method_5667()) || !validPng(response.pngBytes())) {
            LOGGER.warn("Rejected invalid remote screenshot response from {}", sender.method_7334().getName());
            return;
        }
        // A null adminId marks a request made from Discord.
        if (pending.adminId == null) {
            DiscordFlagReporter.reportScreenshot(pending.requesterName, sender, response.pngBytes());
            LOGGER.info("Remote screenshot delivered to Discord requester={} from target={} bytes={}",
                    pending.requesterName, sender.method_7334().getName(), response.pngBytes().length);
            return;
        }
        class_3222 admin = sender.field_13995.method_3760().method_14602(pending.adminId);
        // If the requesting admin is no longer online, the image is dropped without a log line.
        if (admin == null) {
            return;
        }
        RemoteScreenshotNetwork.sendDelivery(admin,
                new RemoteScreenshotNetwork.ScreenshotDelivery(sender.method_7334().getName(), response.pngBytes()));
        DiscordFlagReporter.reportScreenshot(admin, sender, response.pngBytes());
        LOGGER.info("Remote screenshot delivered to admin={} from target={} bytes={}", admin.method_7334().getName(),
                sender.method_7334().getName(), response.pngBytes().length);
    }

    /**
     * Drops the player's cooldown and every pending request where they are the admin or the
     * target. Discord entries have a null adminId, which is why playerId sits on the left of
     * equals.
     */
    static void onLogout(UUID playerId) {
        AceAntiCheat.clearControlReport(playerId);
        NEXT_ADMIN_REQUEST.remove(playerId);
        PENDING.values().removeIf(pending -> playerId.equals(pending.adminId) || pending.targetId.equals(playerId));
    }

    /**
     * Removes entries whose expiry is strictly before now, using the iterator so removal during
     * the loop is allowed.
     */
    private static void purgeExpired(long now) {
        Iterator<Map.Entry<Integer, PendingRequest>> iterator = PENDING.entrySet().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getValue().expiresAtMillis < now) {
                iterator.remove();
            }
        }
    }

    /**
     * Accepts between 8 and MAX_IMAGE_BYTES bytes whose first eight bytes match the PNG file
     * signature; the first byte is masked because Java bytes are signed. Only this header is
     * checked, not the rest of the data.
     */
    private static boolean validPng(byte[] bytes) {
        return bytes.length >= 8 && bytes.length <= RemoteScreenshotNetwork.MAX_IMAGE_BYTES
                && (bytes[0] & 255) == 137 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G'
                && bytes[4] == '\r' && bytes[5] == '\n' && bytes[6] == 26 && bytes[7] == '\n';
    }

    private record PendingRequest(UUID adminId, String requesterName, UUID targetId, long expiresAtMillis) {
    }
}
