/*
 * Defines the `client_data` channel and its wire format: the mods list, then the resource-pack
 * list, then the consent boolean. `send` writes that order on the client, and the server receiver
 * reads it back in the same order. Each list is encoded as a var-int count followed by strings
 * bounded by `PlayerClientData.MAX_ENTRY_LENGTH`. The decoded packet updates `PlayerClientData` on
 * the server thread unless the player is exempt.
 */
package dev.samir.aceanticheat;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;

final class ClientDataNetwork {
    static final class_2960 CHANNEL = AceAntiCheat.id("client_data");

    private ClientDataNetwork() {
    }

    static void registerServerReceiver() {
        ServerPlayNetworking.registerGlobalReceiver(CHANNEL, (server, player, handler, buffer, sender) -> {
            // Java evaluates constructor arguments left to right, so the two reads and the boolean
            // match the write order in `send`. Decoding happens in the callback itself, and only
            // the immutable lists are handed to the server thread; if a read throws, no update is
            // scheduled.
            Packet packet = new Packet(read(buffer), read(buffer), buffer.readBoolean());
            server.execute(() -> {
                // The exemption is checked on the server thread, when the update actually runs.
                if (!ServerConfig.isIgnored(player.method_5667())) {
                    PlayerClientData.update(player, packet.mods(), packet.resourcePacks(), packet.screenshotConsent());
                }
            });
        });
    }

    static void send(Packet packet) {
        class_2540 buffer = PacketByteBufs.create();
        write(buffer, packet.mods());
        write(buffer, packet.resourcePacks());
        buffer.method_52964(packet.screenshotConsent());
        ClientPlayNetworking.send(CHANNEL, buffer);
    }

    static void write(class_2540 buffer, List<String> values) {
        // Extra entries beyond MAX_ENTRIES are dropped silently. The limits here (entries, and
        // characters per string) match the checks in read and in PlayerClientData.
        int size = Math.min(values.size(), PlayerClientData.MAX_ENTRIES);
        // The capped count is what gets written, so the reader sees exactly as many strings as
        // follow.
        buffer.method_10804(size);
        for (int i = 0; i < size; i++) {
            buffer.method_10788(values.get(i), PlayerClientData.MAX_ENTRY_LENGTH);
        }
    }

    static List<String> read(class_2540 buffer) {
        int size = buffer.method_10816();
        // The count is validated before the list is allocated, so a negative or oversized value
        // from the client cannot presize the list. An over-long string is bounded by the length
        // passed to the string read.
        if (size < 0 || size > PlayerClientData.MAX_ENTRIES) {
            throw new IllegalArgumentException("Invalid client-data report size");
        }
        List<String> values = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            values.add(buffer.method_10800(PlayerClientData.MAX_ENTRY_LENGTH));
        }
        // Returns an unmodifiable list, so the stored snapshot cannot be changed through it.
        return List.copyOf(values);
    }

    record Packet(List<String> mods, List<String> resourcePacks, boolean screenshotConsent) {
    }
}
