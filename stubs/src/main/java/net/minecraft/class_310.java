// Stand-in for Minecraft's MinecraftClient (intermediary class_310): the client's state and its client-thread task queue.
package net.minecraft;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public class class_310 implements Executor {
    private static class_310 instance;
    public final File field_1697; // runDirectory
    public final class_315 field_1690; // options
    public final class_329 field_1705 = new class_329(); // inGameHud
    public final class_327 field_1772 = new class_327(); // textRenderer
    public volatile class_746 field_1724; // player
    public volatile class_638 field_1687; // world
    public volatile class_437 field_1755; // currentScreen
    private volatile class_634 networkHandler;
    private volatile class_642 serverEntry;
    private final class_276 framebuffer = new class_276(854, 480);
    private final class_1060 textureManager = new class_1060();
    private final class_3283 packManager;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread thread;
    private boolean runningTask;

    public class_310(File runDirectory) {
        field_1697 = runDirectory;
        field_1690 = new class_315(runDirectory);
        packManager = new class_3283(runDirectory);
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    /** Runs at once on the client thread (outside a queued task), else queues for the client thread. */
    @Override
    public void execute(Runnable task) {
        if (Thread.currentThread() == thread && !runningTask) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    /** Client thread: runs the queued tasks; a failing task is logged, as the real client does. */
    public void runTasks() {
        thread = Thread.currentThread();
        for (Runnable task; (task = tasks.poll()) != null; ) {
            runningTask = true;
            try {
                task.run();
            } catch (RuntimeException e) {
                System.err.println("Error executing task on Client");
                e.printStackTrace();
            } finally {
                runningTask = false;
            }
        }
    }

    /** Client thread: entering (handler non-null) or leaving a server. */
    public void setConnection(class_642 server, class_634 handler) {
        serverEntry = server;
        networkHandler = handler;
        field_1724 = handler == null ? null : new class_746();
        field_1687 = handler == null ? null : new class_638();
    }

    public class_634 method_1562() {
        return networkHandler;
    }

    public class_642 method_1558() {
        return serverEntry;
    }

    public class_276 method_1522() {
        return framebuffer;
    }

    public class_1060 method_1531() {
        return textureManager;
    }

    public class_3283 method_1520() {
        return packManager;
    }

    /** setScreen: null closes the open screen. */
    public void method_1507(class_437 screen) {
        field_1755 = screen;
        System.out.println("[screen] " + (screen == null ? "closed" : screen.describe()));
    }
}
