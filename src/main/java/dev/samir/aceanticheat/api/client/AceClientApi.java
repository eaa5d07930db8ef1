/*
 * Public client-side entry point for other mods: both getters forward to AceClientApiBridge, which
 * records the calling mod before reading the screenshot capture state.
 */
package dev.samir.aceanticheat.api.client;

import dev.samir.aceanticheat.AceClientApiBridge;

import java.util.Optional;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class AceClientApi {
    private AceClientApi() {
    }

    public static CaptureState getCaptureState() {
        return AceClientApiBridge.getCaptureState();
    }

    public static Optional<PendingCapture> getPendingCapture() {
        return AceClientApiBridge.getPendingCapture();
    }

    public enum CaptureState {
        IDLE,
        REQUESTED,
        CAPTURING
    }

    public record PendingCapture(int requestId, String requesterName) {
    }
}
