/*
 * Client-only counterpart of the server bridge: each getter reports its caller, then returns the
 * capture state or pending capture held by RemoteScreenshotClient.
 */
package dev.samir.aceanticheat;

import dev.samir.aceanticheat.api.client.AceClientApi;

import java.util.Optional;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class AceClientApiBridge {
    private AceClientApiBridge() {
    }

    public static AceClientApi.CaptureState getCaptureState() {
        // The client. prefix keeps these keys apart from the server method names in the report
        // log.
        IntegrationMonitor.reportApiCaller("client.getCaptureState");
        return RemoteScreenshotClient.getCaptureState();
    }

    public static Optional<AceClientApi.PendingCapture> getPendingCapture() {
        IntegrationMonitor.reportApiCaller("client.getPendingCapture");
        return RemoteScreenshotClient.getPendingCapture();
    }
}
