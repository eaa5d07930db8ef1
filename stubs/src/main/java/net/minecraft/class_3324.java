// Stand-in for Minecraft's PlayerManager (intermediary class_3324): online players, operators (ops.txt), bans and broadcasts.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.server.MinecraftServer;

public class class_3324 {
    private final MinecraftServer server;
    private final List<class_3222> players = new CopyOnWriteArrayList<>();
    private final List<String> ops = new ArrayList<>();
    private final Path opsFile;
    private final class_3335 bans;

    public class_3324(MinecraftServer server, Path gameDir) {
        this.server = server;
        // Minecraft keeps operators in ops.json and bans in banned-players.json; this stub reads
        // plain text, one operator name per line.
        this.opsFile = gameDir.resolve("ops.txt");
        this.bans = new class_3335(gameDir.resolve("banned-players.txt"));
        try {
            if (Files.isRegularFile(opsFile)) {
                Files.readAllLines(opsFile).stream().map(String::trim).filter(name -> !name.isEmpty()).forEach(ops::add);
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public List<class_3222> method_14571() {
        return players;
    }

    public class_3222 method_14602(UUID id) {
        return players.stream().filter(player -> player.method_5667().equals(id)).findFirst().orElse(null);
    }

    public class_3222 method_14566(String name) {
        return players.stream().filter(player -> player.method_7334().getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /** To the console and every player (overlay messages are shown as chat here). */
    public void method_43514(class_2561 message, boolean overlay) {
        server.sendMessage(message);
        players.forEach(player -> player.field_13987.connection.sendText(message));
    }

    public class_3335 method_14563() {
        return bans;
    }

    public synchronized boolean method_14569(GameProfile profile) {
        // This matches by name, ignoring case; Minecraft keys operators by profile UUID, each with
        // its own level.
        return ops.stream().anyMatch(profile.getName()::equalsIgnoreCase);
    }

    /** Stand-in helper: makes the name an operator (level 4); false when it already is one. */
    public synchronized boolean addOp(String name) {
        if (method_14569(new GameProfile(null, name))) {
            return false;
        }
        ops.add(name);
        try {
            Files.write(opsFile, ops);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return true;
    }
}
