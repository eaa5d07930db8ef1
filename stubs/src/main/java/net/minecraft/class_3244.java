// Stand-in for Minecraft's ServerPlayNetworkHandler (intermediary class_3244): a player's play connection on the server.
package net.minecraft;

import net.minecraft.server.MinecraftServer;
import standin.server.PlayerConnection;

public class class_3244 {
    public final class_3222 field_14140;
    public final PlayerConnection connection;
    private final MinecraftServer server;

    public class_3244(MinecraftServer server, PlayerConnection connection, class_3222 player) {
        this.server = server;
        this.connection = connection;
        this.field_14140 = player;
    }

    /** Kicks: the client gets the reason, the pipe closes and the player leaves. */
    public void method_52396(class_2561 reason) {
        connection.disconnect(reason);
        server.leavePlayer(field_14140, reason.getString());
    }
}
