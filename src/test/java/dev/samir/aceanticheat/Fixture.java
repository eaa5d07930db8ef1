/*
 * Shared test harness. When the class initializes, it picks a free port, clears config, ops and
 * bans, and starts the one server that every test class reaches through SERVER. Tests join Players
 * that have no client; each one records the payloads, chat text and kick reason the server sends
 * it. console, config, history and await drive and observe that server. Because every test shares
 * the one server and its files, a test that changes config or whitelist files restores them
 * itself.
 */
package dev.samir.aceanticheat;

import static org.junit.jupiter.api.Assertions.fail;

import io.netty.buffer.Unpooled;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import javax.imageio.ImageIO;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;
import standin.server.PlayerConnection;
import standin.server.ServerMain;

/** One stand-in server per test JVM (the mod's entrypoint runs once per JVM), in target/test-run. */
final class Fixture {
    /**
     * PORT is declared before SERVER, so it is initialized first and start can pass it in the
     * standin.port property.
     */
    static final int PORT = freePort();
    static final MinecraftServer SERVER = start();

    private Fixture() {
    }

    /**
     * Files left by an earlier run are removed so settings, operators and bans don't leak into
     * this one.
     */
    private static MinecraftServer start() {
        try {
            for (String name : List.of("config", "ops.txt", "banned-players.txt")) {
                delete(Path.of(name));
            }
            System.setProperty("standin.port", String.valueOf(PORT));
            return ServerMain.start(Path.of(""));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    static void delete(Path path) throws IOException {
        if (Files.exists(path)) {
            try (Stream<Path> files = Files.walk(path)) {
                // Reverse order puts children ahead of their parents, so each directory is already
                // empty when it is deleted.
                for (Path file : files.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(file);
                }
            }
        }
    }

    private static int freePort() {
        // Port 0 lets the operating system choose any free port; the number is read back before
        // the socket closes.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    static Player join(String name) {
        Player player = new Player();
        // The Player is given to the server as its connection, and the returned entity is kept so
        // that send and command act as that player.
        player.player = SERVER.joinPlayer(name, player);
        return player;
    }

    /** Joins a player who is an operator. */
    static Player op(String name) {
        // The name is added as an operator before the join, so the player already has that status
        // at login.
        SERVER.method_3760().addOp(name);
        return join(name);
    }

    static List<String> console(String command) {
        return SERVER.executeConsole(command);
    }

    /** Writes the server config (missing keys take their defaults) and runs /ace reload. */
    static void config(String json) throws IOException {
        Files.writeString(Path.of("config", "aceanticheat-server.json"), json);
        console("ace reload");
    }

    static List<String> history(String player) {
        return ModerationHistory.recent(player, 50);
    }

    static void await(String what, BooleanSupplier condition, double seconds) throws InterruptedException {
        // The deadline comes from the monotonic nanoTime clock; for example, 2.5 seconds becomes
        // 2,500,000,000 ns. The loop polls every 50 ms and fails the test once the deadline
        // passes.
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    static class_2540 strings(String... values) {
        class_2540 buffer = PacketByteBufs.create();
        // Encodes the list the way a client's string-list report is encoded, ready to send on
        // FLAGGED_CLIENTS or SUSPICIOUS_CONTROLS.
        AceAntiCheat.writeStrings(buffer, List.of(values));
        return buffer;
    }

    static class_2540 read(byte[] bytes) {
        // Wraps payload bytes the Player recorded so tests can read fields from them, such as a
        // request's id.
        return new class_2540(Unpooled.wrappedBuffer(bytes));
    }

    static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank ARGB image of the given size, encoded as PNG.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }

    /** A player joined without a client: it records what the server sends it. */
    static final class Player implements PlayerConnection {
        final List<String> texts = new CopyOnWriteArrayList<>();
        /**
         * Each entry is {channel, bytes}, kept in arrival order; payloads(channel) keeps that
         * order when it filters.
         */
        final List<Object[]> payloads = new CopyOnWriteArrayList<>();
        /**
         * volatile because the server thread sets the kick reason while the test thread polls it.
         */
        volatile String kick;
        class_3222 player;

        @Override
        public void sendPayload(class_2960 channel, byte[] data) {
            payloads.add(new Object[] {channel, data});
        }

        @Override
        public void sendText(class_2561 text) {
            texts.add(text.getString());
        }

        @Override
        public void disconnect(class_2561 reason) {
            kick = reason.getString();
        }

        List<byte[]> payloads(class_2960 channel) {
            return payloads.stream().filter(payload -> payload[0].equals(channel)).map(payload -> (byte[]) payload[1]).toList();
        }

        void send(class_2960 channel, class_2540 buffer) {
            // Hands the raw bytes to the server as if this player's client had sent them on that
            // channel.
            SERVER.receivePayload(player, channel, buffer.toByteArray());
        }

        void clientData(List<String> mods, List<String> packs, boolean consent) {
            class_2540 buffer = PacketByteBufs.create();
            ClientDataNetwork.write(buffer, mods);
            ClientDataNetwork.write(buffer, packs);
            buffer.method_52964(consent);
            send(ClientDataNetwork.CHANNEL, buffer);
        }

        void command(String command) {
            SERVER.runCommand(player, command);
        }

        boolean said(String text) {
            // A substring match, so the text can sit inside a longer chat line.
            return texts.stream().anyMatch(line -> line.contains(text));
        }

        String name() {
            return player.method_7334().getName();
        }
    }
}
