package dev.samir.aceanticheat;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server entry point. It loads the config and joins every server part: the client-report
 * channels, the screenshot response, commands, flight ticks, login policy, logout clean-up and
 * the Discord bot's lifecycle.
 */
public final class AceAntiCheat implements ModInitializer {
    static final String MOD_ID = "aceanticheat";
    static final Logger LOGGER = LoggerFactory.getLogger("ACE AntiCheat");
    static final class_2960 FLAGGED_CLIENTS = id("flagged_clients");
    static final class_2960 SUSPICIOUS_CONTROLS = id("suspicious_controls");
    private static final Set<UUID> REPORTED_CONTROLS = ConcurrentHashMap.newKeySet();

    static class_2960 id(String path) {
        return new class_2960(MOD_ID, path);
    }

    /**
     * The detector results use the same format and limits as the client-data report.
     */
    static void writeStrings(class_2540 buffer, List<String> values) {
        ClientDataNetwork.write(buffer, values);
    }

    /**
     * Forgets that a player's suspicious controls were reported, so the next report is acted on.
     */
    static void clearControlReport(UUID playerId) {
        REPORTED_CONTROLS.remove(playerId);
    }

    @Override
    public void onInitialize() {
        ServerConfig.load();
        ClientDataNetwork.registerServerReceiver();
        RemoteScreenshotNetwork.registerServerReceiver();
        registerStrings(FLAGGED_CLIENTS, AceAntiCheat::onFlaggedClients);
        registerStrings(SUSPICIOUS_CONTROLS, AceAntiCheat::onSuspiciousControls);
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                RemoteScreenshotServer.registerCommands(dispatcher));
        ServerTickEvents.END_SERVER_TICK.register(ServerFlightDetection::tick);
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> Enforcement.onLogin(handler.field_14140));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            UUID playerId = handler.field_14140.method_5667();
            RemoteScreenshotServer.onLogout(playerId);
            ServerFlightDetection.onLogout(playerId);
            PlayerClientData.clear(playerId);
        });
        ServerLifecycleEvents.SERVER_STARTED.register(DiscordFlagReporter::start);
        ServerLifecycleEvents.SERVER_STOPPING.register(DiscordFlagReporter::stop);
    }

    /**
     * The list is decoded on the network thread and acted on in the server thread. Reports from
     * exempt players are dropped.
     */
    private static void registerStrings(class_2960 channel, BiConsumer<class_3222, List<String>> action) {
        ServerPlayNetworking.registerGlobalReceiver(channel, (server, player, handler, buffer, sender) -> {
            List<String> values = ClientDataNetwork.read(buffer);
            server.execute(() -> {
                if (!ServerConfig.isIgnored(player.method_5667())) {
                    action.accept(player, values);
                }
            });
        });
    }

    private static void onFlaggedClients(class_3222 player, List<String> mods) {
        List<String> left = IndicatorWhitelist.filterMods(mods);
        if (!left.isEmpty()) {
            Enforcement.flagIndicators(player, "Cheat client mod: " + String.join(", ", left), IndicatorWhitelist.MOD, left);
        }
    }

    /**
     * Suspicious controls are informational: logged, recorded and reported once per player until
     * the report is cleared, with no enforcement.
     */
    private static void onSuspiciousControls(class_3222 player, List<String> controls) {
        List<String> left = IndicatorWhitelist.filterControls(controls);
        if (left.isEmpty() || !REPORTED_CONTROLS.add(player.method_5667())) {
            return;
        }
        String joined = String.join(", ", left);
        LOGGER.warn("ACE AntiCheat suspicious controls player={} uuid={} matches={}; informational only",
                player.method_7334().getName(), player.method_5667(), joined);
        ModerationHistory.record(player.method_5667(), player.method_7334().getName(), "SUSPICIOUS_CONTROLS", "ACE", joined);
        DiscordFlagReporter.reportSuspicious(player, joined, IndicatorWhitelist.keybinds(left));
    }
}
