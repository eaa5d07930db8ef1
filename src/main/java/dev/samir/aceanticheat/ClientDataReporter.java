/*
 * Builds the `client_data` packet from the loader's mod list and the game's resource-pack
 * profiles, paired with the consent flag the caller passes in. Each mod becomes "id | name |
 * version", capped at `PlayerClientData.MAX_ENTRIES` here.
 */
package dev.samir.aceanticheat;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

final class ClientDataReporter {
    private ClientDataReporter() {
    }

    static ClientDataNetwork.Packet collect(boolean screenshotConsent) {
        List<String> mods = FabricLoader.getInstance().getAllMods().stream()
                .map(mod -> mod.getMetadata().getId() + " | " + mod.getMetadata().getName()
                        + " | " + mod.getMetadata().getVersion().getFriendlyString())
                .limit(PlayerClientData.MAX_ENTRIES)
                .toList();
        // The `LinkedHashSet` drops duplicate "name | id" strings while keeping profile order.
        // This list is not capped here; `ClientDataNetwork.write` truncates it to `MAX_ENTRIES`.
        Set<String> packs = new LinkedHashSet<>();
        class_310.method_1551().method_1520().method_14444()
                .forEach(profile -> packs.add(profile.method_14457().getString() + " | " + profile.method_14463()));
        return new ClientDataNetwork.Packet(mods, List.copyOf(packs), screenshotConsent);
    }
}
