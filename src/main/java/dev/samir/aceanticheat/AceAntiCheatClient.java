/*
 * Sends this client's one-time anticheat report and wires up the remote-screenshot pieces. A join
 * callback resets the shared `reported` flag. The first client tick that has both `field_1724` and
 * `method_1562()` set then sends the flagged-client and suspicious-control findings, each on its
 * own channel. Screenshot packet receivers and a HUD render hook are registered alongside.
 */
package dev.samir.aceanticheat;

import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_2540;
import net.minecraft.class_2960;

public final class AceAntiCheatClient implements ClientModInitializer {
    /**
     * Shared by the join and tick callbacks; false means the current connection has not yet sent
     * its report.
     */
    private boolean reported;

    @Override
    public void onInitializeClient() {
        RemoteScreenshotNetwork.registerClientReceivers();
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> reported = false);
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Both values are checked because the tick callback runs even when no world or
            // connection exists yet, and sending before then would have nowhere to go.
            if (reported || client.field_1724 == null || client.method_1562() == null) {
                return;
            }
            // Set before sending, so the report goes out at most once per join even if a send
            // throws.
            reported = true;
            send(AceAntiCheat.FLAGGED_CLIENTS, FlaggedClientDetector.detect());
            send(AceAntiCheat.SUSPICIOUS_CONTROLS, SuspiciousControlDetector.detect());
        });
        HudRenderCallback.EVENT.register((drawContext, tickDelta) -> RemoteScreenshotClient.render(drawContext));
    }

    private static void send(class_2960 channel, List<String> values) {
        // An empty finding list sends nothing, so a packet reaches the server only when a detector
        // found something.
        if (values.isEmpty()) {
            return;
        }
        class_2540 buffer = PacketByteBufs.create();
        AceAntiCheat.writeStrings(buffer, values);
        ClientPlayNetworking.send(channel, buffer);
    }
}
