// Stand-in for Minecraft's ServerTask (intermediary class_3738): a task the server runs once its tick count reaches the given tick.
package net.minecraft;

public class class_3738 implements Runnable {
    private final int tick;
    private final Runnable runnable;

    public class_3738(int tick, Runnable runnable) {
        this.tick = tick;
        this.runnable = runnable;
    }

    public int method_16838() {
        return tick;
    }

    @Override
    public void run() {
        runnable.run();
    }
}
