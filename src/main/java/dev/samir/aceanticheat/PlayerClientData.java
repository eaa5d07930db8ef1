/*
 * Holds the latest client-reported mods, resource packs and screenshot consent for each player in
 * concurrent maps keyed by UUID. update cleans both lists, replaces the player's snapshot and
 * checks the pack names for X-Ray terms. On the first match for a player it logs a warning,
 * records a SUSPICIOUS_RESOURCE_PACK entry in ModerationHistory and calls
 * DiscordFlagReporter.reportSuspicious. clear forgets both the snapshot and the reported flag, so
 * a later update can report again.
 */
package dev.samir.aceanticheat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_3222;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class PlayerClientData {
    static final int MAX_ENTRIES = 256;
    static final int MAX_ENTRY_LENGTH = 512;

    private static final Logger LOGGER = LoggerFactory.getLogger("ACE AntiCheat");
    private static final Map<UUID, Snapshot> SNAPSHOTS = new ConcurrentHashMap<>();
    /**
     * UUIDs already reported for X-Ray packs.
     */
    private static final Set<UUID> REPORTED_XRAY = ConcurrentHashMap.newKeySet();

    private static final List<String> XRAY_TERMS = List.of(
            "xray", "x-ray", "x ray", "clearores", "oreoutline",
            "outlinedores", "transparentores", "visibleores",
            "nightvisionores", "diamondfinder"
    );

    private PlayerClientData() {
    }

    static void update(
            class_3222 player,
            List<String> mods,
            List<String> resourcePacks,
            boolean screenshotConsent
    ) {
        List<String> safeMods = sanitize(mods);
        List<String> safePacks = sanitize(resourcePacks);
        SNAPSHOTS.put(player.method_5667(), new Snapshot(safeMods, safePacks, screenshotConsent));

        List<String> matches = safePacks.stream()
                .filter(PlayerClientData::looksLikeXray)
                .toList();
        // add runs only when there are matches and is true only the first time, so the report
        // happens once per player until clear.
        if (!matches.isEmpty() && REPORTED_XRAY.add(player.method_5667())) {
            String joined = String.join(", ", matches.stream()
                    .map(value -> "X-Ray resource pack: " + value).toList());
            LOGGER.warn("ACE AntiCheat suspicious resource packs player={} uuid={} matches={}; informational only",
                    player.method_7334().getName(), player.method_5667(), joined);
            ModerationHistory.record(
                    player.method_5667(), player.method_7334().getName(),
                    "SUSPICIOUS_RESOURCE_PACK", "ACE", joined
            );
            DiscordFlagReporter.reportSuspicious(player, joined);
        }
    }

    static Snapshot get(UUID playerId) {
        return SNAPSHOTS.get(playerId);
    }

    static boolean hasScreenshotConsent(UUID playerId) {
        Snapshot snapshot = SNAPSHOTS.get(playerId);
        // A player with no snapshot counts as not consenting.
        return snapshot != null && snapshot.screenshotConsent();
    }

    static void clear(UUID playerId) {
        SNAPSHOTS.remove(playerId);
        REPORTED_XRAY.remove(playerId);
    }

    private static List<String> sanitize(List<String> values) {
        List<String> safe = new ArrayList<>();
        // distinct and limit work on the raw values before cleaning, so entries that differ only
        // in whitespace both survive. Blank entries also count toward the 256 cap even though they
        // are dropped afterwards.
        values.stream().distinct().limit(MAX_ENTRIES).forEach(value -> {
            String clean = value == null ? "" : value.replaceAll("[\\r\\n\\t]", " ").trim();
            if (!clean.isEmpty()) {
                safe.add(clean.length() > MAX_ENTRY_LENGTH ? clean.substring(0, MAX_ENTRY_LENGTH) : clean);
            }
        });
        return List.copyOf(safe);
    }

    private static boolean looksLikeXray(String value) {
        String plain = value.toLowerCase(Locale.ROOT);
        String compact = plain.replaceAll("[^a-z0-9]", "");
        // Each term is tried as written against the lowercase text and, with non-alphanumerics
        // removed, against the compact text; "My X_Ray Pack" compacts to "myxraypack", which
        // contains "xray".
        return XRAY_TERMS.stream().anyMatch(term -> plain.contains(term) || compact.contains(term.replaceAll("[^a-z0-9]", "")));
    }

    record Snapshot(List<String> mods, List<String> resourcePacks, boolean screenshotConsent) {
    }
}
