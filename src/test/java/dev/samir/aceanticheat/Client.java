/*
 * Runs a client program in a child JVM that shares the test classpath and has its own working
 * folder, and turns its standard output into a list that tests poll. A daemon thread copies every
 * output line into lines. await, find, consent and screenshot search that list for prefixed lines
 * such as "[joined]", "[screen] " or "[screenshot] ", and type writes commands to the process's
 * standard input. start blocks until a line starting with "[joined]" appears, so a Client that
 * start returns is already connected.
 */
package dev.samir.aceanticheat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A stand-in client program joined to the test server, as a user starts it: its own process and game folder. */
final class Client implements AutoCloseable {
    /**
     * This is the process's working directory; tests read files that the program writes here, such
     * as its stored consent.
     */
    final Path folder;
    /**
     * The reader thread writes to this list while tests read it, which is why it is a
     * copy-on-write list. Lines are never removed, so earlier output stays searchable.
     */
    final List<String> lines = new CopyOnWriteArrayList<>();
    private final Process process;

    private Client(Path folder, String name, String address) throws IOException {
        this.folder = folder;
        // Standard error is discarded; only standard output ever reaches lines.
        process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "standin.client.ClientMain", name, address)
                .directory(folder.toFile()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))
                .lines().forEach(lines::add));
        // The thread is a daemon so that a reader still blocked on a live process cannot keep the
        // test JVM running.
        reader.setDaemon(true);
        reader.start();
    }

    /** A fresh game folder clients/<name>, set up by the caller before start. */
    static Path folder(String name) throws IOException {
        Path folder = Path.of("clients", name);
        // Deleting the folder first keeps state from an earlier run, such as remembered consent,
        // from carrying over.
        Fixture.delete(folder);
        return Files.createDirectories(folder);
    }

    static Client start(Path folder, String name) throws IOException, InterruptedException {
        return start(folder, name, "localhost:" + Fixture.PORT);
    }

    static Client start(Path folder, String name, String address) throws IOException, InterruptedException {
        // Touching Fixture.SERVER forces the Fixture class, and with it the server, to start
        // before the client tries to connect.
        Fixture.SERVER.isRunning();
        Client client = new Client(folder, name, address);
        client.await("[joined]");
        return client;
    }

    void type(String line) throws IOException {
        OutputStream input = process.getOutputStream();
        input.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        input.flush();
    }

    String await(String start) throws InterruptedException {
        // The wait lasts up to 15 seconds. The second find returns the latest matching line, which
        // can be newer than the line that ended the wait.
        Fixture.await(start + " from " + folder, () -> find(start) != null, 15);
        return find(start);
    }

    String find(String start) {
        // reduce keeps the last match, so a prefix printed several times yields its most recent
        // line; with no match the result is null.
        return lines.stream().filter(line -> line.startsWith(start)).reduce((first, last) -> last).orElse(null);
    }

    /** Answers the consent screen with yes. */
    String consent() throws IOException, InterruptedException {
        String screen = await("[screen] ");
        type("yes");
        return screen;
    }

    /** Saves the current frame and returns it. */
    Path screenshot() throws IOException, InterruptedException {
        // Counting the frame lines first lets the wait tell a new frame from an old one. After the
        // wait, find returns the newest path.
        int before = (int) lines.stream().filter(line -> line.startsWith("[screenshot] ")).count();
        type("screenshot");
        Fixture.await("frame", () -> lines.stream().filter(line -> line.startsWith("[screenshot] ")).count() > before, 10);
        return Path.of(find("[screenshot] ").substring("[screenshot] ".length()));
    }

    @Override
    public void close() {
        // The process is ended without waiting for it to exit.
        process.destroy();
    }
}
