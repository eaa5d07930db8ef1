/*
 * Capture event that also carries pngBytes, an int byte count fixed at construction.
 */
package dev.samir.aceanticheat.api.client.event;

public final class AceScreenshotCompletedEvent extends AceScreenshotCaptureEvent {
    private final int pngBytes;

    public AceScreenshotCompletedEvent(int requestId, String requesterName, int pngBytes) {
        super(requestId, requesterName);
        this.pngBytes = pngBytes;
    }

    public int getPngBytes() {
        return pngBytes;
    }
}
