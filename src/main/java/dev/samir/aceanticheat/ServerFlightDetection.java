/*
 * Each server tick, every online player is checked for staying airborne without falling.
 * Per-player FlightState lives in STATES, and Enforcement.flag is called with the reason Fly once
 * both counters pass their limits. STATES is a plain HashMap used by tick and onLogout, and
 * turning detection off clears it.
 */
package dev.samir.aceanticheat;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1294;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class ServerFlightDetection {
    private static final Map<UUID, FlightState> STATES = new HashMap<>();

    private ServerFlightDetection() {
    }

    static void tick(MinecraftServer server) {
        if (!ServerConfig.FLIGHT_DETECTION_ENABLED.get()) {
            STATES.clear();
            return;
        }
        for (class_3222 player : server.method_3760().method_14571()) {
            check(player);
        }
    }

    private static void check(class_3222 player) {
        // Ignored players lose their state and have Enforcement cleared on every tick.
        if (ServerConfig.isIgnored(player.method_5667())) {
            STATES.remove(player.method_5667());
            Enforcement.clear(player.method_5667());
            return;
        }
        // On first sight, lastY is the current Y, so deltaY starts at 0.
        FlightState state = STATES.computeIfAbsent(player.method_5667(),
                ignored -> new FlightState(player.method_23318()));
        double deltaY = player.method_23318() - state.lastY;
        boolean unsupported = player.method_37908().method_8587(player,
                player.method_5829().method_989(0.0D, -0.2D, 0.0D));

        // If exempt returns true, or method_8587 on the box shifted 0.2 down returns false, both
        // counters reset and no check runs this tick.
        if (exempt(player) || !unsupported) {
            state.airTicks = 0;
            state.hoverTicks = 0;
            state.lastY = player.method_23318();
            return;
        }
        state.airTicks++;
        // A tick counts as hovering only when Y did not drop by more than 0.035 and moved by less
        // than 0.12. For example, -0.02 and +0.1 count, while -0.05 and +0.15 reset hoverTicks.
        if (deltaY < -0.035D || Math.abs(deltaY) >= 0.12D) {
            state.hoverTicks = 0;
        } else {
            state.hoverTicks++;
        }
        // The counters are not reset after a flag, so flagging repeats every tick until a reset
        // condition occurs.
        if (state.airTicks > 30 && state.hoverTicks >= 15) {
            Enforcement.flag(player, "Fly");
        }
        state.lastY = player.method_23318();
    }

    static void onLogout(UUID id) {
        STATES.remove(id);
    }

    /**
     * Any single condition here, including either status effect, exempts the player for that tick.
     */
    private static boolean exempt(class_3222 player) {
        return player.method_7337() || player.method_7325() || player.method_31549().field_7479
                || player.method_6128() || player.method_5765() || player.method_5681()
                || player.method_5816() || player.method_5771() || player.method_6101()
                || player.method_6059(class_1294.field_5902)
                || player.method_6059(class_1294.field_5906);
    }

    private static final class FlightState {
        double lastY;
        int airTicks;
        int hoverTicks;

        FlightState(double lastY) {
            this.lastY = lastY;
        }
    }
}
