/*
 * Holds the server settings in static Value holders whose volatile field makes updates visible
 * across threads. The values come from a pretty-printed JSON file in the Fabric config directory:
 * Gson reads it into Data, and its fields are then copied out one by one. Other classes read
 * settings through get and isIgnored. load sets each value in turn, and reload also refreshes
 * IndicatorWhitelist.
 */
package dev.samir.aceanticheat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;

final class ServerConfig {
    /**
     * These initial values apply until load runs, and they match Data's field defaults.
     */
    static final Value<Boolean> DISCORD_ENABLED = new Value<>(false);
    static final Value<String> DISCORD_BOT_TOKEN = new Value<>("");
    static final Value<String> DISCORD_CHANNEL_ID = new Value<>("");
    static final Value<Boolean> WAIT_FOR_DISCORD_ACTION = new Value<>(false);
    static final Value<Integer> DISCORD_ACTION_TIMEOUT_SECONDS = new Value<>(300);
    static final Value<Boolean> FLIGHT_DETECTION_ENABLED = new Value<>(true);
    static final Value<Boolean> SCREENSHOTS_ENABLED = new Value<>(true);
    private static final Path PATH = FabricLoader.getInstance().getConfigDir().resolve("aceanticheat-server.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Replaced as a whole by an immutable copy on each load, so a reader sees either the old list
     * or the new one.
     */
    private static volatile List<String> ignoredPlayerUuids = List.of();

    private ServerConfig() {
    }

    /**
     * A missing file, or one Gson parses to null such as an empty file, yields all defaults. The
     * null checks below cover keys set explicitly to null in the JSON.
     */
    static void load() {
        Data data = new Data();
        boolean readable = true;
        if (Files.isRegularFile(PATH)) {
            try (Reader reader = Files.newBufferedReader(PATH)) {
                Data loaded = GSON.fromJson(reader, Data.class);
                if (loaded != null) {
                    data = loaded;
                }
            } catch (IOException | RuntimeException exception) {
                AceAntiCheat.LOGGER.error("Could not read {}", PATH, exception);
                readable = false;
            }
        }
        ignoredPlayerUuids = data.ignoredPlayerUuids == null ? List.of() : List.copyOf(data.ignoredPlayerUuids);
        DISCORD_ENABLED.set(data.discordEnabled);
        DISCORD_BOT_TOKEN.set(data.discordBotToken == null ? "" : data.discordBotToken);
        DISCORD_CHANNEL_ID.set(data.discordChannelId == null ? "" : data.discordChannelId);
        WAIT_FOR_DISCORD_ACTION.set(data.waitForDiscordAction);
        // The timeout has a floor of 5 seconds: 0 or -10 in the file loads as 5, while 300 stays
        // 300. Only the in-memory value is raised; save writes the file's own number back.
        DISCORD_ACTION_TIMEOUT_SECONDS.set(Math.max(5, data.discordActionTimeoutSeconds));
        FLIGHT_DETECTION_ENABLED.set(data.flightDetectionEnabled);
        SCREENSHOTS_ENABLED.set(data.screenshotsEnabled);
        // The file is rewritten after every load, which fills in missing keys with defaults. After
        // a read error, the unreadable file is left as it is and the defaults apply in memory only.
        if (readable) {
            save(data);
        }
    }

    /**
     * A write failure is logged and not thrown, so load still finishes.
     */
    private static void save(Data data) {
        try {
            Files.createDirectories(PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(PATH)) {
                GSON.toJson(data, writer);
            }
        } catch (IOException exception) {
            AceAntiCheat.LOGGER.error("Could not write {}", PATH, exception);
        }
    }

    static String reload() {
        load();
        IndicatorWhitelist.reload();
        return "configuration reloaded from " + PATH;
    }

    /**
     * Compares the UUID's canonical string against each entry ignoring case, so uppercase entries
     * match; entries with surrounding spaces do not.
     */
    static boolean isIgnored(UUID uuid) {
        String expected = uuid.toString();
        return ignoredPlayerUuids.stream().anyMatch(expected::equalsIgnoreCase);
    }

    static final class Value<T> {
        private volatile T value;

        Value(T value) {
            this.value = value;
        }

        T get() {
            return value;
        }

        void set(T value) {
            this.value = value;
        }
    }

    /**
     * Gson mapping of the JSON file: each field name is a JSON key, and each initializer is the
     * default used for keys absent from the file.
     */
    private static final class Data {
        List<String> ignoredPlayerUuids = new ArrayList<>();
        boolean discordEnabled = false;
        String discordBotToken = "";
        String discordChannelId = "";
        boolean waitForDiscordAction = false;
        int discordActionTimeoutSeconds = 300;
        boolean flightDetectionEnabled = true;
        boolean screenshotsEnabled = true;
    }
}
