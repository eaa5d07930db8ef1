/*
 * Abstract base for the screenshot capture events on the Forge event bus, carrying a request id
 * and requester name. The final getters stop subclasses from changing them.
 */
package dev.samir.aceanticheat.api.client.event;

import net.minecraftforge.eventbus.api.Event;

public abstract class AceScreenshotCaptureEvent extends Event {
    private final int requestId;
    private final String requesterName;

    protected AceScreenshotCaptureEvent(int requestId, String requesterName) {
        this.requestId = requestId;
        this.requesterName = requesterName;
    }

    public final int getRequestId() {
        return requestId;
    }

    public final String getRequesterName() {
        return requesterName;
    }
}
