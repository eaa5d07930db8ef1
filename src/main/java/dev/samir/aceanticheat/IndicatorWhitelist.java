/*
 * Keeps a persistent whitelist of mod and keybind indicators. The whitelist is loaded lazily from
 * a config text file of kind=value lines and rewritten whenever add stores new entries. Both maps
 * key each entry by a normalized form (lowercase, only a-z and 0-9) and keep the sanitized text as
 * the value, so lookups ignore case, spacing and punctuation while the file keeps readable text.
 * filterMods and filterControls drop indicators whose normalized form is listed. The synchronized
 * methods load the file on first use, and reload clears all state and reads the file again.
 */
package dev.samir.aceanticheat;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class IndicatorWhitelist {
    static final String MOD = "mod";
    static final String KEYBIND = "keybind";

    private static final Path PATH = Path.of("config", "aceanticheat-indicator-whitelist.txt");
    private static final Logger LOGGER = LoggerFactory.getLogger("ACE AntiCheat");
    /**
     * Maps a normalized key to its sanitized display text. Insertion order is kept, so save writes
     * entries in the order they were first loaded or added.
     */
    private static final Map<String, String> MODS = new LinkedHashMap<>();
    private static final Map<String, String> KEYBINDS = new LinkedHashMap<>();
    /**
     * Set before the read is attempted, so a missing or failing file is not retried until reload.
     */
    private static boolean loaded;
    /**
     * True after a failed read; save then leaves the file untouched.
     */
    private static boolean unreadable;

    private IndicatorWhitelist() {
    }

    static synchronized List<String> filterMods(Collection<String> indicators) {
        return filter(MOD, indicators);
    }

    /**
     * Only KEYBINDS is consulted, duplicates are kept, and X-Ray resource pack entries pass
     * through even when a keybind with the same normalized text is whitelisted.
     */
    static synchronized List<String> filterControls(Collection<String> indicators) {
        loadIfNeeded();
        List<String> result = new ArrayList<>();
        for (String indicator : indicators) {
            if (!isResourcePack(indicator) && KEYBINDS.containsKey(normalize(indicator))) {
                continue;
            }
            result.add(indicator);
        }
        return List.copyOf(result);
    }

    /**
     * Reads no shared whitelist state, so it runs without the class lock; it only drops X-Ray
     * resource pack entries and exact duplicates.
     */
    static List<String> keybinds(Collection<String> indicators) {
        return indicators.stream().filter(value -> !isResourcePack(value)).distinct().toList();
    }

    static synchronized int add(String kind, Collection<String> indicators) {
        loadIfNeeded();
        // Any kind other than the two constants returns 0 without loading a target or saving.
        Map<String, String> target = MOD.equals(kind) ? MODS : (KEYBIND.equals(kind) ? KEYBINDS : null);
        if (target == null) {
            return 0;
        }

        int added = 0;
        for (String raw : indicators) {
            String value = sanitize(raw);
            String normalized = normalize(value);
            // Example: raw " Mini-Map " sanitizes to "Mini-Map" and normalizes to "minimap", so a
            // later "MINI MAP" counts as present and is skipped. Values with no ASCII letters or
            // digits normalize to empty and are dropped.
            if (normalized.isEmpty() || target.containsKey(normalized)) {
                continue;
            }
            target.put(normalized, value);
            added++;
        }
        // Nothing is written unless at least one entry was added.
        if (added > 0) {
            save();
        }
        return added;
    }

    static synchronized void reload() {
        loaded = false;
        unreadable = false;
        MODS.clear();
        KEYBINDS.clear();
        loadIfNeeded();
    }

    private static List<String> filter(String kind, Collection<String> indicators) {
        loadIfNeeded();
        // Any kind other than MOD falls back to KEYBINDS.
        Map<String, String> configured = MOD.equals(kind) ? MODS : KEYBINDS;
        // distinct works on the original strings, so "Foo" and "foo" both survive when neither is
        // whitelisted.
        return indicators.stream().filter(value -> !configured.containsKey(normalize(value))).distinct().toList();
    }

    private static void loadIfNeeded() {
        if (loaded) {
            return;
        }
        loaded = true;
        if (!Files.isRegularFile(PATH)) {
            return;
        }
        try {
            for (String raw : Files.readAllLines(PATH, StandardCharsets.UTF_8)) {
                String line = raw.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                int equals = line.indexOf('=');
                // An index below 1 rejects lines with no '=' and lines with an empty key such as
                // "=foo"; for "mod=Foo" the index is 3 and the kind is "mod".
                if (equals < 1) {
                    continue;
                }
                String kind = line.substring(0, equals).trim().toLowerCase(Locale.ROOT);
                String value = sanitize(line.substring(equals + 1));
                String normalized = normalize(value);
                // A later line with the same normalized value replaces the stored text but keeps
                // the first line's position. Unknown kinds are ignored.
                if (!normalized.isEmpty() && MOD.equals(kind)) {
                    MODS.put(normalized, value);
                } else if (!normalized.isEmpty() && KEYBIND.equals(kind)) {
                    KEYBINDS.put(normalized, value);
                }
            }
        } catch (IOException exception) {
            unreadable = true;
            LOGGER.warn("ACE AntiCheat could not read indicator whitelist {}", PATH, exception);
        }
    }

    /**
     * The whole file is rewritten to a .tmp sibling and then moved over the target. If the atomic
     * move fails, a plain replacing move is tried instead. On error the in-memory entries stay as
     * they are. A file that could not be read is not overwritten, so its unread entries are kept;
     * entries added meanwhile last until the next reload.
     */
    private static void save() {
        if (unreadable) {
            return;
        }
        try {
            Files.createDirectories(PATH.getParent());
            List<String> lines = new ArrayList<>();
            lines.add("# ACE AntiCheat indicator whitelist. One persistent entry per line.");
            lines.add("# Remove an entry and run /ace reload to enable that flag again.");
            MODS.values().forEach(value -> lines.add(MOD + "=" + value));
            KEYBINDS.values().forEach(value -> lines.add(KEYBIND + "=" + value));
            // The full content goes to a sibling file first, so the target is only replaced by a
            // completed write.
            Path temporary = PATH.resolveSibling(PATH.getFileName() + ".tmp");
            Files.write(temporary, lines, StandardCharsets.UTF_8);
            try {
                Files.move(temporary, PATH, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException unsupportedAtomicMove) {
                Files.move(temporary, PATH, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            LOGGER.error("ACE AntiCheat could not save indicator whitelist {}", PATH, exception);
        }
    }

    private static boolean isResourcePack(String value) {
        // Case-insensitive prefix test matching the "X-Ray resource pack: " text that
        // PlayerClientData builds for suspicious packs.
        return value.regionMatches(true, 0, "X-Ray resource pack:", 0, "X-Ray resource pack:".length());
    }

    private static String sanitize(String value) {
        // Line breaks become spaces so a value cannot split into extra lines in the saved file.
        String clean = value == null ? "" : value.replace('\r', ' ').replace('\n', ' ').trim();
        return clean.length() > 256 ? clean.substring(0, 256) : clean;
    }

    private static String normalize(String value) {
        // sanitize runs first, so the 256-character cut applies before normalizing. Example: "Zoom
        // Key (C)" becomes "zoomkeyc". Non-ASCII letters are removed entirely.
        return sanitize(value).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }
}
