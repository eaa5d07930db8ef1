/*
 * Backs the public server API: each method first passes its own name to
 * IntegrationMonitor.reportApiCaller, which logs the outside mod making the call, and then
 * delegates to ServerConfig, PlayerClientData or Enforcement. Reporting happens before the
 * delegate call, so a call is recorded even if the delegate throws.
 */
package dev.samir.aceanticheat;

import dev.samir.aceanticheat.api.AceApi;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class AceApiBridge {
    private AceApiBridge() {
    }

    public static boolean areScreenshotsEnabled() {
        IntegrationMonitor.reportApiCaller("areScreenshotsEnabled");
        return ServerConfig.SCREENSHOTS_ENABLED.get();
    }

    public static boolean isPlayerExempt(UUID playerId) {
        IntegrationMonitor.reportApiCaller("isPlayerExempt");
        return ServerConfig.isIgnored(playerId);
    }

    public static boolean hasScreenshotConsent(UUID playerId) {
        IntegrationMonitor.reportApiCaller("hasScreenshotConsent");
        return PlayerClientData.hasScreenshotConsent(playerId);
    }

    public static void flagPlayer(ServerPlayer player, String reason) {
        IntegrationMonitor.reportApiCaller("flagPlayer");
        Enforcement.flag(player, reason);
    }

    public static void clearFlag(UUID playerId) {
        IntegrationMonitor.reportApiCaller("clearFlag");
        Enforcement.clear(playerId);
    }

    public static String getStatus(UUID playerId) {
        IntegrationMonitor.reportApiCaller("getStatus");
        return Enforcement.status(playerId);
    }

    public static Optional<AceApi.ClientReport> getClientReport(UUID playerId) {
        IntegrationMonitor.reportApiCaller("getClientReport");
        PlayerClientData.Snapshot report = PlayerClientData.get(playerId);
        // A null snapshot for the player becomes an empty Optional. Otherwise its mods, resource
        // packs and consent flag are copied field by field into the API's own ClientReport record.
        return report == null ? Optional.empty() : Optional.of(new AceApi.ClientReport(report.mods(), report.resourcePacks(), report.screenshotConsent()));
    }
}
