// Stand-in for the Minecraft client program: loads the mods, joins a stand-in server, ticks at 20 Hz, draws frames, reads a console.
package standin.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.class_1011;
import net.minecraft.class_2535;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_634;
import net.minecraft.class_642;
import standin.link.Link;
import standin.loader.StandInLoader;

/** Usage: ClientMain <name> [host:port], run in the game folder (mods/, resourcepacks/, options.txt, config/). */
public final class ClientMain {
    private static final DateTimeFormatter FILE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss");

    private ClientMain() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: ClientMain <name> [host:port]");
            System.exit(2);
        }
        System.setProperty("java.awt.headless", "true");
        String name = args[0];
        String address = args.length > 1 ? args[1] : "localhost:25565";
        Path gameDir = Path.of("").toAbsolutePath();
        class_310 client = new class_310(gameDir.toFile());
        StandInLoader.launch(gameDir, true);
        new Thread(() -> tickLoop(client, name), "Render thread").start();
        class_2535 connection = connect(client, name, address);
        console(client, connection);
    }

    private static class_2535 connect(class_310 client, String name, String address) {
        int colon = address.lastIndexOf(':'); // as typed; no port means 25565
        Link link;
        try {
            link = new Link(colon < 0 ? new Socket(address, 25565)
                    : new Socket(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))));
        } catch (IOException | RuntimeException e) {
            System.out.println("[disconnected] Failed to connect to the server: " + e.getMessage());
            // The real client stays open and shows this on a disconnected screen instead of
            // exiting.
            System.exit(1);
            return null;
        }
        class_2535 connection = new class_2535(link);
        class_634 handler = new class_634(connection);
        PacketSender sender = (channel, buf) -> connection.send(Link.PAYLOAD, channel.toString(), buf.toByteArray());
        class_642 server = new class_642(address);
        link.send(Link.LOGIN, name, Link.NONE);
        Thread reader = new Thread(() -> {
            // Text, joining and the disconnect are handled on the client thread, in arrival order, as in the real client.
            class_2561 reason;
            try {
                for (;;) {
                    Link.Frame frame = link.read();
                    if (frame.type() == Link.DISCONNECT) {
                        reason = class_2561.method_43470(frame.text());
                        break;
                    }
                    switch (frame.type()) {
                        case Link.JOINED -> client.execute(() -> {
                            client.setConnection(server, handler);
                            System.out.println("[joined] " + address);
                            ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, sender, client);
                        });
                        case Link.PAYLOAD -> ClientPlayNetworking.receive(client, handler, new class_2960(frame.text()), frame.data(), sender);
                        case Link.TEXT -> client.execute(() -> client.field_1705.method_1743().method_1812(class_2561.method_43470(frame.text())));
                        default -> throw new IOException("Unknown frame type " + frame.type());
                    }
                }
            } catch (IOException e) {
                reason = class_2561.method_43470("Connection lost");
            } catch (RuntimeException e) { // a receiver failed: like the real client, drop the connection with the error
                e.printStackTrace();
                reason = class_2561.method_43470("Internal Exception: " + e);
            }
            class_2561 why = reason;
            // Then back to no server; the stand-in has no title screen, so the program ends.
            client.execute(() -> {
                connection.method_10747(why);
                client.setConnection(null, null);
                System.exit(0);
            });
        }, "Netty Client IO");
        reader.setDaemon(true);
        reader.start();
        return connection;
    }

    private static void tickLoop(class_310 client, String name) {
        long next = System.nanoTime();
        try {
            for (;;) {
                client.runTasks();
                // Only END_CLIENT_TICK fires; the real client also fires START_CLIENT_TICK at the
                // start of each tick.
                ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
                // One frame per 20 Hz tick; the real client draws frames at its own frame rate,
                // apart from its ticks.
                class_332 context = new class_332(client, client.method_1522().image);
                int width = context.method_51421();
                int height = context.method_51443();
                context.method_25294(0, 0, width, height * 2 / 3, 0xFF78A7FF); // sky
                context.method_25294(0, height * 2 / 3, width, height, 0xFF5D9A3C); // ground
                context.method_51433(client.field_1772, name, 4, 4, 0xFFFFFF, true);
                // The tick delta is always 0 here; the real client passes the fraction of a tick
                // since the last one.
                HudRenderCallback.EVENT.invoker().onHudRender(context, 0.0F);
                next += 50_000_000L;
                long wait = next - System.nanoTime();
                if (wait > 0) {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } else {
                    next = System.nanoTime();
                }
            }
        } catch (Throwable t) { // the real client stops with a crash report
            System.out.println("[crash] " + t);
            t.printStackTrace();
            System.exit(1);
        }
    }

    private static void console(class_310 client, class_2535 connection) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String input = line.strip();
            if (input.startsWith("/")) {
                class_634 handler = client.method_1562();
                if (handler == null) {
                    System.out.println("[client] Not in game");
                } else {
                    handler.sendCommand(input.substring(1));
                }
            } else if (input.equals("yes") || input.equals("no")) {
                client.execute(() -> {
                    class_437 screen = client.field_1755;
                    if (screen == null || !screen.press(input.equals("yes"))) {
                        System.out.println("[client] No screen with yes/no buttons is open");
                    }
                });
            } else if (input.equals("screenshot")) {
                client.execute(() -> saveScreenshot(client));
            } else if (input.equals("quit")) {
                connection.method_10747(class_2561.method_43470("Quit"));
                System.exit(0);
            } else if (!input.isEmpty()) {
                System.out.println("[client] Unknown input; use /<command>, yes, no, screenshot or quit");
            }
        }
    }

    /** Like F2: screenshots/<date_time>[_n].png in the game folder. */
    private static void saveScreenshot(class_310 client) {
        try (class_1011 image = class_318.method_1663(client.method_1522())) {
            Path directory = client.field_1697.toPath().resolve("screenshots");
            Files.createDirectories(directory);
            String base = FILE_TIME.format(LocalDateTime.now());
            Path file = directory.resolve(base + ".png");
            for (int i = 2; Files.exists(file); i++) {
                file = directory.resolve(base + "_" + i + ".png");
            }
            // Written on the client thread and reported on stdout; the real client saves on a
            // background worker and posts a chat message with a link to the file.
            Files.write(file, image.method_24036());
            System.out.println("[screenshot] " + file.toAbsolutePath());
        } catch (IOException e) {
            System.out.println("[screenshot] Couldn't save screenshot: " + e);
        }
    }
}
