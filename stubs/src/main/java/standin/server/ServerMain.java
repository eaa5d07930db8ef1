// Stand-in for the dedicated server program: loads the mods, starts the server and reads console commands from stdin.
package standin.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;
import standin.loader.StandInLoader;

public final class ServerMain {
    private ServerMain() {
    }

    /** Runs the mods' entrypoints, makes the server (commands registered), starts its thread (SERVER_STARTED fired). */
    public static MinecraftServer start(Path gameDir) throws IOException {
        StandInLoader.launch(gameDir, false);
        MinecraftServer server = new MinecraftServer(gameDir);
        server.start();
        standin.link.LinkServer.start(server, Integer.getInteger("standin.port", standin.link.LinkServer.DEFAULT_PORT));
        return server;
    }

    /** Run with the game folder (run/server) as working directory. */
    public static void main(String[] args) throws IOException {
        if (System.getProperty("org.slf4j.simpleLogger.logFile") == null) {
            System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        }
        MinecraftServer server = start(Path.of(""));
        System.out.println("Done! Console commands: list, op <player>, tp <player> <x> <y> <z>, stop (and the mods' commands)");
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; server.isRunning() && (line = in.readLine()) != null; ) {
                    if (!line.isBlank()) {
                        server.executeConsole(line.trim());
                    }
                }
            } catch (IOException | IllegalStateException exception) {
                System.out.println("Console stopped: " + exception.getMessage());
            }
            server.stop(false);
        }, "Server console handler");
        console.setDaemon(true);
        console.start();
        server.awaitStop();
        System.exit(0);
    }
}
