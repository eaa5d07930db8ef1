/*
 * Client event hooks: on login the client runs its detectors and sends any findings to the server
 * over AceAntiCheat.CHANNEL, and at the end of every client tick it calls the screenshot-consent
 * check.
 */
package dev.samir.aceanticheat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "aceanticheat", value = Dist.CLIENT)
public final class ClientEvents {
    private ClientEvents() {
    }

    @SubscribeEvent
    public static void onLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // When m_91091_() is true and SINGLEPLAYER_ENABLED is off, nothing is detected or sent.
        if (minecraft.m_91091_() && !ServerConfig.SINGLEPLAYER_ENABLED.get()) {
            return;
        }

        List<String> flagged = FlaggedClientDetector.detect();
        if (!flagged.isEmpty()) {
            AceAntiCheat.CHANNEL.sendToServer(new AceAntiCheat.FlaggedClientsPacket(flagged));
        }
        // The detector result is copied into a new ArrayList so the mixin findings can be appended
        // whatever list type detect returns. Both sources share one packet, which is sent only if
        // either found something.
        List<String> suspiciousControls = new ArrayList<>(SuspiciousControlDetector.detect());
        suspiciousControls.addAll(IntegrationMonitor.detectMixinUsers());
        if (!suspiciousControls.isEmpty()) {
            AceAntiCheat.CHANNEL.sendToServer(new AceAntiCheat.SuspiciousControlsPacket(suspiciousControls));
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase == TickEvent.Phase.END) {
            ScreenshotConsent.checkAtGameStart();
        }
    }
}
