/*
 * Keeps an append-only moderation log. record adds each entry to an in-memory deque capped at 1000
 * and also appends it as one tab-separated line to a config log file. recent reads the newest
 * entries back as display strings. The file is read once, on the first call to either method, and
 * only its last 1000 lines are loaded. Both public methods are synchronized on the class, which
 * guards the deque and the loaded flag.
 */
package dev.samir.aceanticheat;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ModerationHistory {
    private static final Logger LOGGER = LoggerFactory.getLogger("ACE AntiCheat");
    private static final Path PATH = Path.of("config", "aceanticheat-moderation-history.log");
    private static final int MAX_MEMORY_ENTRIES = 1000;
    /**
     * Oldest entry first and newest last; add trims from the front.
     */
    private static final Deque<Entry> ENTRIES = new ArrayDeque<>();
    /**
     * Display times use the system default zone; stored timestamps are epoch milliseconds.
     */
    private static final DateTimeFormatter DISPLAY_TIME = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss")
            .withZone(ZoneId.systemDefault());
    /**
     * Set before reading, so a failed or missing file is not read again later.
     */
    private static boolean loaded;

    private ModerationHistory() {
    }

    static synchronized void record(UUID playerId, String playerName, String action, String actor, String detail) {
        // Loading first keeps the file's older entries ahead of the new one. It also stops this
        // line, once appended, from being read back in as a duplicate.
        ensureLoaded();
        Entry entry = new Entry(
                System.currentTimeMillis(), playerId, clean(playerName), clean(action), clean(actor), clean(detail)
        );
        add(entry);
        // The entry stays in memory even if the append fails, so recent shows it although the file
        // lacks it.
        try {
            Files.createDirectories(PATH.getParent());
            Files.writeString(
                    PATH,
                    encode(entry) + System.lineSeparator(),
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND
            );
        } catch (IOException exception) {
            LOGGER.warn("ACE AntiCheat could not append moderation history: {}", exception.getMessage());
        }
    }

    static synchronized List<String> recent(String playerFilter, int limit) {
        ensureLoaded();
        // A null or blank filter matches every entry.
        String filter = playerFilter == null ? "" : playerFilter.trim().toLowerCase(Locale.ROOT);
        List<String> result = new ArrayList<>();
        Iterator<Entry> iterator = ENTRIES.descendingIterator();
        // Walks from newest to oldest. A limit of 0 or less returns an empty list.
        while (iterator.hasNext() && result.size() < limit) {
            Entry entry = iterator.next();
            // An entry is kept if the filter equals its player name or its UUID text, ignoring
            // case; filter "abc" matches name "ABC" but not "abc2".
            if (!filter.isEmpty()
                    && !entry.playerName.toLowerCase(Locale.ROOT).equals(filter)
                    && (entry.playerId == null || !entry.playerId.toString().equalsIgnoreCase(filter))) {
                continue;
            }
            result.add(format(entry));
        }
        return List.copyOf(result);
    }

    private static void ensureLoaded() {
        if (loaded) {
            return;
        }
        loaded = true;
        if (!Files.isRegularFile(PATH)) {
            return;
        }
        try {
            List<String> lines = Files.readAllLines(PATH, StandardCharsets.UTF_8);
            // Example: a 1500-line file starts at index 500. Undecodable lines in that range are
            // skipped, so fewer than 1000 entries may load.
            int start = Math.max(0, lines.size() - MAX_MEMORY_ENTRIES);
            for (int index = start; index < lines.size(); index++) {
                Entry entry = decode(lines.get(index));
                if (entry != null) {
                    add(entry);
                }
            }
        } catch (IOException exception) {
            LOGGER.warn("ACE AntiCheat could not read moderation history: {}", exception.getMessage());
        }
    }

    private static void add(Entry entry) {
        ENTRIES.addLast(entry);
        // Drops the oldest entries once the cap is exceeded.
        while (ENTRIES.size() > MAX_MEMORY_ENTRIES) {
            ENTRIES.removeFirst();
        }
    }

    private static String encode(Entry entry) {
        // A null UUID is written as "-", which decode maps back to null.
        return entry.timestamp + "\t"
                + (entry.playerId == null ? "-" : entry.playerId) + "\t"
                + entry.playerName + "\t"
                + entry.action + "\t"
                + entry.actor + "\t"
                + entry.detail;
    }

    private static Entry decode(String line) {
        // A limit of 6 keeps any later tabs inside the detail field. Lines with fewer fields are
        // rejected.
        String[] fields = line.split("\t", 6);
        if (fields.length != 6) {
            return null;
        }
        try {
            UUID playerId = "-".equals(fields[1]) ? null : UUID.fromString(fields[1]);
            return new Entry(Long.parseLong(fields[0]), playerId, fields[2], fields[3], fields[4], fields[5]);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static String format(Entry entry) {
        // A blank name is shown as "server" and a blank actor as "ACE".
        String subject = entry.playerName.isBlank() ? "server" : entry.playerName;
        String actor = entry.actor.isBlank() ? "ACE" : entry.actor;
        String time = DISPLAY_TIME.format(Instant.ofEpochMilli(entry.timestamp));
        return "[" + time + "] " + entry.action + " | " + subject + " | by " + actor
                + (entry.detail.isBlank() ? "" : " | " + entry.detail);
    }

    private static String clean(String value) {
        if (value == null) {
            return "";
        }
        // Tabs and line breaks are replaced so each entry stays one line with six fields; the text
        // is then cut at 500 characters.
        String cleaned = value.replace('\t', ' ').replace('\r', ' ').replace('\n', ' ').trim();
        return cleaned.length() > 500 ? cleaned.substring(0, 500) : cleaned;
    }

    private record Entry(
            long timestamp,
            UUID playerId,
            String playerName,
            String action,
            String actor,
            String detail
    ) {
    }
}
