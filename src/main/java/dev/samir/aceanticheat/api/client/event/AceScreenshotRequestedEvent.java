/*
 * Capture event with only the base request id and requester name, adding no fields of its own.
 */
package dev.samir.aceanticheat.api.client.event;

public final class AceScreenshotRequestedEvent extends AceScreenshotCaptureEvent {
    public AceScreenshotRequestedEvent(int requestId, String requesterName) {
        super(requestId, requesterName);
    }
}
