/*
 * Encodes and decodes the three screenshot packets. The server sends a request id and the
 * requester's name to the target. The target's client answers with that id and the PNG bytes. The
 * server then forwards the PNG, with the target's name, to the admin who asked. Each packet has a
 * record, and every receiver reads the fields in the same order and with the same limits that the
 * matching send method writes them. Client receivers pass the decoded values straight to
 * RemoteScreenshotClient, while the server receiver passes responses to RemoteScreenshotServer.
 */
package dev.samir.aceanticheat;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

/**
 * Screenshot packets: the server's request (or policy) to a target, the target's PNG response,
 * and the delivery of that PNG to the requesting admin. Images are limited to 900,000 bytes.
 */
final class RemoteScreenshotNetwork {
    /**
     * Channel ids are built in the mod's namespace by AceAntiCheat.id, so client and server must
     * use these same paths for packets to meet.
     */
    static final class_2960 REQUEST = AceAntiCheat.id("screenshot_request");
    static final class_2960 RESPONSE = AceAntiCheat.id("screenshot_response");
    static final class_2960 DELIVERY = AceAntiCheat.id("screenshot_delivery");
    /**
     * Passed as the limit whenever PNG bytes are read, both for a response on the server and for a
     * delivery on the client.
     */
    static final int MAX_IMAGE_BYTES = 900_000;

    private RemoteScreenshotNetwork() {
    }

    /**
     * The id goes first and the name second, with the name capped at 256; the client receiver
     * reads them back in that order with the same cap.
     */
    static void sendRequest(class_3222 target, ScreenshotRequest request) {
        class_2540 buffer = PacketByteBufs.create();
        buffer.method_10804(request.requestId());
        buffer.method_10788(request.requesterName(), 256);
        ServerPlayNetworking.send(target, REQUEST, buffer);
    }

    /**
     * The 256 cap on the target's name must match the read in registerClientReceivers, or the
     * delivery would not decode.
     */
    static void sendDelivery(class_3222 admin, ScreenshotDelivery delivery) {
        class_2540 buffer = PacketByteBufs.create();
        buffer.method_10788(delivery.targetName(), 256);
        buffer.method_10813(delivery.pngBytes());
        ServerPlayNetworking.send(admin, DELIVERY, buffer);
    }

    /**
     * Runs on the client and carries the id from the request back to the server, so the reply can
     * be paired with that request.
     */
    static void sendResponse(ScreenshotResponse response) {
        class_2540 buffer = PacketByteBufs.create();
        buffer.method_10804(response.requestId());
        buffer.method_10813(response.pngBytes());
        ClientPlayNetworking.send(RESPONSE, buffer);
    }

    static void registerClientReceivers() {
        // This only decodes the request; taking the frame is left to
        // RemoteScreenshotClient.capture.
        ClientPlayNetworking.registerGlobalReceiver(REQUEST, (client, handler, buffer, sender) -> {
            ScreenshotRequest request = new ScreenshotRequest(buffer.method_10816(), buffer.method_10800(256));
            RemoteScreenshotClient.capture(request.requestId(), request.requesterName());
        });
        ClientPlayNetworking.registerGlobalReceiver(DELIVERY, (client, handler, buffer, sender) -> {
            ScreenshotDelivery delivery = new ScreenshotDelivery(buffer.method_10800(256), buffer.method_10803(MAX_IMAGE_BYTES));
            RemoteScreenshotClient.receive(delivery.targetName(), delivery.pngBytes());
        });
    }

    /**
     * The response is decoded on the network thread and handled on the server thread.
     */
    static void registerServerReceiver() {
        ServerPlayNetworking.registerGlobalReceiver(RESPONSE, (server, player, handler, buffer, sender) -> {
            // The buffer is read before server.execute, so the task on the server thread holds
            // only the decoded record and not the network buffer.
            ScreenshotResponse response = new ScreenshotResponse(buffer.method_10816(), buffer.method_10803(MAX_IMAGE_BYTES));
            server.execute(() -> RemoteScreenshotServer.receive(player, response));
        });
    }

    /**
     * These records are plain carriers for decoded fields; the two PNG records hold the byte array
     * exactly as it was read or passed in.
     */
    record ScreenshotRequest(int requestId, String requesterName) {
    }

    record ScreenshotResponse(int requestId, byte[] pngBytes) {
    }

    record ScreenshotDelivery(String targetName, byte[] pngBytes) {
    }
}
