/*
 * Registers top-level `/modlist` and `/rc` commands, each requiring permission level 3, that print
 * a player's reported mods or resource packs from `PlayerClientData`. They repeat what `/ace
 * modlist` and `/ace rc` show, with an "ACE " prefixed lowercase label.
 */
package dev.samir.aceanticheat;

import com.mojang.brigadier.CommandDispatcher;

import java.util.List;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

final class ClientAuditCommands {
    private ClientAuditCommands() {
    }

    static void register(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("modlist")
                .requires(source -> source.method_9259(3))
                .then(class_2170.method_9244("player", class_2186.method_9305())
                        .executes(context -> show(
                                context.getSource(),
                                class_2186.method_9315(context, "player"),
                                true))));
        dispatcher.register(class_2170.method_9247("rc")
                .requires(source -> source.method_9259(3))
                .then(class_2170.method_9244("player", class_2186.method_9305())
                        .executes(context -> show(
                                context.getSource(),
                                class_2186.method_9315(context, "player"),
                                false))));
    }

    /**
     * Sends a failure message and returns 0 when no snapshot exists. An empty list prints "None
     * reported" and also returns 0, so the result always equals the number of entries listed.
     * Example: two resource packs print the header ending "(2):" and two "  - " lines, returning
     * 2.
     */
    private static int show(class_2168 source, class_3222 player, boolean mods) {
        PlayerClientData.Snapshot snapshot = PlayerClientData.get(player.method_5667());
        if (snapshot == null) {
            source.method_9213(class_2561.method_43470("ACE has not received client data from "
                    + player.method_7334().getName() + "."));
            return 0;
        }
        List<String> values = mods ? snapshot.mods() : snapshot.resourcePacks();
        String label = mods ? "mods" : "resource packs";
        source.method_9226(() -> class_2561.method_43470("ACE " + label + " for "
                + player.method_7334().getName() + " (" + values.size() + "):"), false);
        if (values.isEmpty()) {
            source.method_9226(() -> class_2561.method_43470("  None reported"), false);
            return 0;
        }
        values.forEach(value -> source.method_9226(() -> class_2561.method_43470("  - " + value), false));
        return values.size();
    }
}
