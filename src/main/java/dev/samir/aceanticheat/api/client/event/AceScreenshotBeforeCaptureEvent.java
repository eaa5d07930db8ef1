/*
 * Capture event with only the base request id and requester name.
 */
package dev.samir.aceanticheat.api.client.event;

public final class AceScreenshotBeforeCaptureEvent extends AceScreenshotCaptureEvent {
    public AceScreenshotBeforeCaptureEvent(int requestId, String requesterName) {
        super(requestId, requesterName);
    }
}
