// Stand-in for Minecraft's ServerCommandSource (intermediary class_2168): who runs a command, at which level, and where replies go.
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;

public class class_2168 {
    private final MinecraftServer server;
    private final class_3222 player;
    private final String name;
    private final int level;
    private final Consumer<class_2561> output;

    /** player is null for the console. */
    public class_2168(MinecraftServer server, class_3222 player, String name, int level, Consumer<class_2561> output) {
        this.server = server;
        this.player = player;
        this.name = name;
        this.level = level;
        this.output = output;
    }

    public boolean method_9259(int level) {
        return this.level >= level;
    }

    /** To the source; with toOps also "[name: text]" to the other online ops, and to the console when a player ran it. */
    public void method_9226(Supplier<class_2561> feedback, boolean toOps) {
        class_2561 text = feedback.get();
        output.accept(text);
        if (toOps) {
            class_2561 admin = class_2561.method_43470("[" + name + ": ").method_10852(text)
                    .method_10852(class_2561.method_43470("]")).method_27692(class_124.field_1080);
            for (class_3222 op : server.method_3760().method_14571()) {
                if (op != player && server.method_3760().method_14569(op.method_7334())) {
                    op.field_13987.connection.sendText(admin);
                }
            }
            if (player != null) {
                server.sendMessage(admin);
            }
        }
    }

    public void method_9213(class_2561 message) {
        output.accept(class_2561.method_43470("").method_10852(message).method_27692(class_124.field_1061));
    }

    public class_3222 method_9207() throws CommandSyntaxException {
        if (player == null) {
            throw new CommandSyntaxException("A player is required to run this command here");
        }
        return player;
    }

    public String method_9214() {
        return name;
    }

    public MinecraftServer method_9211() {
        return server;
    }
}
