// Stand-in for Minecraft's BannedPlayerList (intermediary class_3335): the ban list, kept in banned-players.txt (tab-separated lines).
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class class_3335 {
    private final Path file;
    private final List<class_3336> entries = new ArrayList<>();

    public class_3335(Path file) {
        this.file = file;
        try {
            if (Files.isRegularFile(file)) {
                for (String line : Files.readAllLines(file)) {
                    String[] f = line.split("\t", 6);
                    if (f.length == 6) {
                        entries.add(new class_3336(new GameProfile(UUID.fromString(f[0]), f[1]), new Date(Long.parseLong(f[2])), f[3],
                                "-".equals(f[4]) ? null : new Date(Long.parseLong(f[4])), f[5]));
                    }
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** Adds the entry, replacing an older one for the same player, and saves the file. */
    public synchronized void method_14633(class_3336 entry) {
        entries.removeIf(old -> old.profile.getId().equals(entry.profile.getId()));
        entries.add(entry);
        List<String> lines = new ArrayList<>();
        for (class_3336 e : entries) {
            lines.add(e.profile.getId() + "\t" + e.profile.getName() + "\t" + e.created.getTime() + "\t" + clean(e.source) + "\t"
                    + (e.expiry == null ? "-" : e.expiry.getTime()) + "\t" + clean(e.reason));
        }
        try {
            Files.write(file, lines);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** Stand-in helper: the ban in force for this profile (same UUID or name), or null. */
    public synchronized class_3336 find(GameProfile profile) {
        return entries.stream().filter(e -> !e.expired() && (e.profile.getId().equals(profile.getId())
                || e.profile.getName().equalsIgnoreCase(profile.getName()))).findFirst().orElse(null);
    }

    private static String clean(String value) {
        return value.replaceAll("[\t\r\n]", " ");
    }
}
