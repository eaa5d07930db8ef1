// Stand-in for Minecraft's MinecraftServer: a 20 Hz server thread with tasks, players, commands and the console.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;
import io.netty.buffer.Unpooled;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_3324;
import net.minecraft.class_3336;
import net.minecraft.class_3738;
import net.minecraft.class_7157;
import org.slf4j.Logger;
import standin.server.PlayerConnection;

public class MinecraftServer implements Executor {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final long TICK_NANOS = 50_000_000L;
    private final class_1937 overworld = new class_1937(new class_2960("minecraft", "overworld"));
    private final class_3324 playerManager;
    private final class_2170 commandManager;
    private final LinkedBlockingQueue<class_3738> tasks = new LinkedBlockingQueue<>();
    private final List<class_3738> waiting = new ArrayList<>();
    private final CountDownLatch stopped = new CountDownLatch(1);
    private volatile boolean running = true;
    private volatile int ticks;
    private volatile Thread thread;

    /** Loads ops and bans from gameDir; the command manager registers the vanilla and the mods' commands. */
    public MinecraftServer(Path gameDir) {
        playerManager = new class_3324(this, gameDir);
        commandManager = new class_2170(class_2170.class_5364.field_25420, new class_7157() { });
    }

    /** Starts the server thread, which fires SERVER_STARTED before its first tick; returns after that. */
    public void start() {
        CountDownLatch started = new CountDownLatch(1);
        thread = new Thread(() -> run(started), "Server thread");
        thread.start();
        awaitUninterruptibly(started);
    }

    private void run(CountDownLatch started) {
        // Only SERVER_STARTED fires at startup; Minecraft also fires SERVER_STARTING before
        // loading worlds, which this stub never does.
        guard("SERVER_STARTED", () -> ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this));
        started.countDown();
        long next = System.nanoTime();
        while (running) {
            ticks++;
            for (Iterator<class_3738> it = waiting.iterator(); it.hasNext(); ) {
                class_3738 task = it.next();
                if (task.method_16838() <= ticks) {
                    it.remove();
                    guard("task", task);
                }
            }
            // Only END_SERVER_TICK fires, and no worlds or players are ticked; Minecraft also
            // fires START_SERVER_TICK at the start of each tick.
            guard("END_SERVER_TICK", () -> ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this));
            next += TICK_NANOS;
            if (System.nanoTime() - next > 40 * TICK_NANOS) {
                LOGGER.warn("Can't keep up! Skipping ticks");
                next = System.nanoTime();
            }
            for (long wait; running && (wait = next - System.nanoTime()) > 0; ) {
                class_3738 task;
                try {
                    task = tasks.poll(wait, TimeUnit.NANOSECONDS);
                } catch (InterruptedException exception) {
                    continue;
                }
                if (task != null && task.method_16838() <= ticks) {
                    guard("task", task);
                } else if (task != null) {
                    waiting.add(task);
                }
            }
        }
        LOGGER.info("Stopping server");
        guard("SERVER_STOPPING", () -> ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this));
        playerManager.method_14571().forEach(player -> player.field_13987.method_52396(class_2561.method_43470("Server closed")));
        // Nothing is saved and SERVER_STOPPED never fires here, unlike Minecraft, which saves
        // worlds and players and then fires SERVER_STOPPED.
        stopped.countDown();
    }

    /**
     * Logs and carries on; in Minecraft an exception thrown out of a tick or lifecycle event stops
     * the server with a crash report.
     */
    private static void guard(String what, Runnable action) {
        try {
            action.run();
        } catch (RuntimeException | Error exception) {
            LOGGER.error("Error in {} on the server thread", what, exception);
        }
    }

    /** Runs on the server thread (directly when already there) and waits for the result. */
    private <T> T call(Supplier<T> action) {
        if (Thread.currentThread() == thread) {
            return action.get();
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        method_18858(new class_3738(ticks, () -> {
            try {
                result.complete(action.get());
            } catch (Throwable throwable) {
                result.completeExceptionally(throwable);
            }
        }));
        while (true) {
            try {
                return result.get(100, TimeUnit.MILLISECONDS);
            } catch (TimeoutException exception) {
                if (stopped.getCount() == 0) {
                    throw new IllegalStateException("The server has stopped");
                }
            } catch (ExecutionException exception) {
                if (exception.getCause() instanceof RuntimeException runtime) {
                    throw runtime;
                }
                throw new IllegalStateException(exception.getCause());
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(exception);
            }
        }
    }

    private static void awaitUninterruptibly(CountDownLatch latch) {
        while (true) {
            try {
                latch.await();
                return;
            } catch (InterruptedException ignored) {
                // keep waiting
            }
        }
    }

    @Override
    public void execute(Runnable runnable) {
        if (Thread.currentThread() == thread) {
            runnable.run();
        } else {
            method_18858(new class_3738(ticks, runnable));
        }
    }

    /** Queues a task; the server thread runs it once method_3780() has reached its tick. */
    public void method_18858(class_3738 task) {
        tasks.add(task);
    }

    public int method_3780() {
        return ticks;
    }

    public class_3324 method_3760() {
        return playerManager;
    }

    public class_2170 method_3734() {
        return commandManager;
    }

    /** The console's command source: level 4, named "Server", no player; replies are printed. */
    public class_2168 method_3739() {
        return new class_2168(this, null, "Server", 4, this::sendMessage);
    }

    /** Stand-in helper: a line for the console (stdout). */
    public void sendMessage(class_2561 message) {
        System.out.println(message.getString());
    }

    /** Runs a console command on the server thread; prints and returns its reply lines. */
    public List<String> executeConsole(String command) {
        return call(() -> {
            List<String> lines = new ArrayList<>();
            commandManager.method_44252(new class_2168(this, null, "Server", 4, text -> {
                lines.add(text.getString());
                sendMessage(text);
            }), command);
            return lines;
        });
    }

    /** A player logs in (offline UUID, at 0, 64, 0 in the overworld); a banned name gets IllegalStateException(reason). */
    public class_3222 joinPlayer(String name, PlayerConnection connection) {
        return call(() -> {
            GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
            // Checks only the ban list, by UUID or name; Minecraft's login also refuses banned IP
            // addresses, players missing from an enabled whitelist and logins to a full server.
            class_3336 ban = playerManager.method_14563().find(profile);
            if (ban != null) {
                LOGGER.info("Disconnecting {}: banned", name);
                throw new IllegalStateException(ban.loginMessage());
            }
            class_3222 old = playerManager.method_14602(profile.getId());
            if (old != null) {
                old.field_13987.method_52396(class_2561.method_43470("You logged in from another location"));
            }
            class_3222 player = new class_3222(this, overworld, profile);
            player.field_13987 = new class_3244(this, connection, player);
            // Always the same spot; Minecraft places a player at their saved position, or near the
            // world spawn on a first join.
            player.setPos(0, 64, 0);
            playerManager.method_14571().add(player);
            LOGGER.info("{} logged in at ({}, {}, {})", name, player.method_23317(), player.method_23318(), player.method_23321());
            playerManager.method_43514(class_2561.method_43470(name + " joined the game").method_27692(class_124.field_1054), false);
            PacketSender sender = (channel, buf) -> ServerPlayNetworking.send(player, channel, buf);
            ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.field_13987, sender, this);
            return player;
        });
    }

    /** A custom payload from the player's client; its receiver runs on the calling (network) thread. A receiver error kicks the player. */
    public void receivePayload(class_3222 player, class_2960 channel, byte[] data) {
        ServerPlayNetworking.PlayChannelHandler receiver = ServerPlayNetworking.receiver(channel);
        if (receiver == null || player.method_14239()) {
            return;
        }
        try {
            receiver.receive(this, player, player.field_13987, new class_2540(Unpooled.wrappedBuffer(data)),
                    (replyChannel, buf) -> ServerPlayNetworking.send(player, replyChannel, buf));
        } catch (RuntimeException exception) {
            LOGGER.error("Encountered exception while handling in channel with name \"{}\"", channel, exception);
            player.field_13987.method_52396(class_2561.method_43470("Internal Exception: " + exception));
        }
    }

    /** A command typed by the player (no leading slash), run on the server thread as that player. */
    public void runCommand(class_3222 player, String command) {
        execute(() -> {
            if (!player.method_14239()) {
                LOGGER.info("{} issued server command: /{}", player.method_7334().getName(), command);
                commandManager.method_44252(player.method_5671(), command);
            }
        });
    }

    /** The player's client has gone. */
    public void leavePlayer(class_3222 player) {
        leavePlayer(player, "Disconnected");
    }

    /** Stand-in helper: removes the player (once) and fires DISCONNECT, on the server thread. */
    public void leavePlayer(class_3222 player, String reason) {
        if (player.method_14239() || !playerManager.method_14571().contains(player)) {
            return;
        }
        call(() -> {
            if (!player.method_14239()) {
                player.setDisconnected();
                LOGGER.info("{} lost connection: {}", player.method_7334().getName(), reason);
                ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.field_13987, this);
                playerManager.method_14571().remove(player);
                playerManager.method_43514(class_2561.method_43470(player.method_7334().getName() + " left the game")
                        .method_27692(class_124.field_1054), false);
            }
            return null;
        });
    }

    /** Asks the server thread to stop (it fires SERVER_STOPPING and kicks everyone); wait=true blocks until it has. */
    public void stop(boolean wait) {
        running = false;
        if (wait && Thread.currentThread() != thread && thread != null) {
            awaitStop();
        }
    }

    public void awaitStop() {
        awaitUninterruptibly(stopped);
    }

    public boolean isRunning() {
        return running;
    }
}
