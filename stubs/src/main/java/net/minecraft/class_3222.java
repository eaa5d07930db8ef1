// Stand-in for Minecraft's ServerPlayerEntity (intermediary class_3222): a joined player on the server.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.server.MinecraftServer;

public class class_3222 extends class_1297 {
    public final MinecraftServer field_13995;
    public class_3244 field_13987;
    private final GameProfile profile;
    private final class_1656 abilities = new class_1656();
    private final Set<class_1291> effects = new HashSet<>();
    private final String gameMode = "survival";
    private volatile boolean disconnected;

    public class_3222(MinecraftServer server, class_1937 world, GameProfile profile) {
        super(profile.getId(), world, 0.6D, 1.8D);
        this.field_13995 = server;
        this.profile = profile;
    }

    public GameProfile method_7334() {
        return profile;
    }

    /** The player's command source: level 4 for an op, else 0; output goes to the player's connection. */
    public class_2168 method_5671() {
        return new class_2168(field_13995, this, profile.getName(),
                field_13995.method_3760().method_14569(profile) ? 4 : 0, field_13987.connection::sendText);
    }

    public boolean method_14239() {
        return disconnected;
    }

    /** Stand-in helper: marks the player as gone. */
    public void setDisconnected() {
        disconnected = true;
    }

    public boolean method_7337() {
        return "creative".equals(gameMode);
    }

    public boolean method_7325() {
        return "spectator".equals(gameMode);
    }

    public class_1656 method_31549() {
        return abilities;
    }

    // No elytra and no ladders in this world.
    public boolean method_6128() {
        return false;
    }

    public boolean method_6101() {
        return false;
    }

    public boolean method_6059(class_1291 effect) {
        return effects.contains(effect);
    }
}
