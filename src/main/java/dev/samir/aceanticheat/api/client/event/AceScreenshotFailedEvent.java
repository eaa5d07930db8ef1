/*
 * Capture event that also carries an error message fixed at construction.
 */
package dev.samir.aceanticheat.api.client.event;

public final class AceScreenshotFailedEvent extends AceScreenshotCaptureEvent {
    private final String errorMessage;

    public AceScreenshotFailedEvent(int requestId, String requesterName, String errorMessage) {
        super(requestId, requesterName);
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
