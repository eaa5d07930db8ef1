/*
 * Runs the server as a separate Java process in its own folder, feeding console commands on
 * standard input and asserting on everything it printed. Each call to run is one server lifetime.
 * The two calls in the test share one folder, which is how the test checks that the history log
 * persists across a restart.
 */
package dev.samir.aceanticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

/** The stand-in server program run as a user runs it: console in, output out, history kept across restarts. */
class ServerProgramTest {
    /**
     * Starts ServerMain with this JVM's own java binary and classpath, using folder as the working
     * directory so relative config paths land inside it. Commands are sent one per line, followed
     * by stop so the process exits. Stderr is merged into stdout, so assertions see both. The call
     * fails if the process runs over 60 seconds or exits non-zero.
     */
    static String run(Path folder, String... commands) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dstandin.port=0", "-cp", System.getProperty("java.class.path"), "standin.server.ServerMain")
                .directory(folder.toFile()).redirectErrorStream(true).start();
        process.getOutputStream().write((String.join("\n", commands) + "\nstop\n").getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().flush();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue());
        // Output is read all at once, after the process has ended.
        return new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void consoleAnswersAndHistoryIsKeptAcrossRestarts() throws Exception {
        Path folder = Path.of("program");
        // Starts from an empty folder so the first run has to create its config and an empty
        // history.
        Fixture.delete(folder);
        Files.createDirectories(folder);
        String first = run(folder, "ace", "ace history", "ace reload", "ace status Nobody");
        assertTrue(first.contains("ACE AntiCheat administrator commands:"), first);
        // History is empty on first start.
        assertTrue(first.contains("  No matching entries."), first);
        assertTrue(first.contains("ACE reload complete: configuration reloaded from "), first);
        assertTrue(first.contains("No player was found"), first);
        Path config = folder.resolve("config");
        // The first run wrote its config into the folder.
        assertTrue(Files.isRegularFile(config.resolve("aceanticheat-server.json")));
        // A malformed line is skipped; a well-formed one written by hand is read back.
        Files.writeString(config.resolve("aceanticheat-moderation-history.log"),
                "not a history line\n1700000000000\t-\tSteve\tKICK\tmod\tspam" + System.lineSeparator(),
                StandardOpenOption.APPEND);
        String second = run(folder, "ace history");
        assertTrue(second.contains("] KICK | Steve | by mod | spam"), second);
        // The reload from the first run survived the restart.
        assertTrue(second.contains("] CONFIG_RELOAD | server | by Server | configuration reloaded from "), second);
        // Exactly two entries: the first run's reload and the hand-written KICK. The malformed
        // line adds none.
        assertEquals(2, second.lines().filter(line -> line.startsWith("  [")).count(), second);
    }
}
