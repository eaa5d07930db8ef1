/*
 * Collects labelled findings from the client: key bindings whose name or category key, or
 * translated text, contains a listed term, and packs from method_14444 whose id or title contains
 * an x-ray term. Text is lowercased and stripped to letters and digits before matching. The
 * LinkedHashSet keeps discovery order and drops duplicate lines. Each loop stops once the set
 * holds 32 entries; because the check follows the add, one pack match can still be added after the
 * key loop reaches 32.
 */
package dev.samir.aceanticheat;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3288;

final class SuspiciousControlDetector {
    /**
     * Maps a normalized search term to its display label. Map.copyOf gives an unspecified
     * iteration order, so when a binding contains two terms, which label is recorded does not
     * follow the insertion order in terms.
     */
    private static final Map<String, String> TERMS = terms();
    private static final Set<String> XRAY_PACK_TERMS = Set.of("xray", "clearores", "oreoutline",
            "outlinedores", "transparentores", "visibleores");

    private SuspiciousControlDetector() {
    }

    static List<String> detect() {
        class_310 minecraft = class_310.method_1551();
        // Returning here also skips the pack scan.
        if (minecraft.field_1690 == null) {
            return List.of();
        }
        Set<String> matches = new LinkedHashSet<>();
        for (class_304 mapping : minecraft.field_1690.field_1839) {
            String nameKey = mapping.method_1431();
            String categoryKey = mapping.method_1423();
            String visibleName = class_2561.method_43471(nameKey).getString();
            String visibleCategory = class_2561.method_43471(categoryKey).getString();
            // Example: the name key key.mymod.kill_aura normalizes to keymymodkillaura, which
            // contains killaura.
            String searchable = normalize(nameKey + ' ' + categoryKey + ' ' + visibleName + ' ' + visibleCategory);
            for (Map.Entry<String, String> term : TERMS.entrySet()) {
                if (searchable.contains(term.getKey())) {
                    // Shows only the key when the translated text equals it, otherwise the text
                    // followed by the key in brackets.
                    String display = visibleName.equals(nameKey)
                            ? nameKey
                            : visibleName + " (" + nameKey + ')';
                    matches.add(term.getValue() + ": " + display);
                    // Only the first matching term is recorded for each binding.
                    break;
                }
            }
            if (matches.size() >= 32) {
                break;
            }
        }
        for (class_3288 pack : minecraft.method_1520().method_14444()) {
            String packId = pack.method_14463();
            String title = pack.method_14457().getString();
            String searchable = normalize(packId + ' ' + title);
            // Example: a pack titled Clear Ores! normalizes to clearores and matches.
            if (XRAY_PACK_TERMS.stream().noneMatch(searchable::contains)) {
                continue;
            }
            matches.add("X-Ray resource pack: " + title + " (" + packId + ')');
            if (matches.size() >= 32) {
                break;
            }
        }
        return List.copyOf(matches);
    }

    private static Map<String, String> terms() {
        Map<String, String> terms = new LinkedHashMap<>();
        terms.put("wallhack", "Wallhack");
        terms.put("xray", "X-Ray");
        terms.put("aimbot", "Aimbot");
        terms.put("aimassist", "Aim Assist");
        terms.put("killaura", "Kill Aura");
        terms.put("triggerbot", "Trigger Bot");
        terms.put("autoclicker", "Auto Clicker");
        terms.put("chestesp", "Chest ESP");
        terms.put("entityesp", "Entity ESP");
        terms.put("playeresp", "Player ESP");
        terms.put("blockesp", "Block ESP");
        terms.put("nametags", "Name Tags");
        terms.put("tracers", "Tracers");
        terms.put("freecam", "Freecam");
        terms.put("speedhack", "Speed Hack");
        terms.put("scaffold", "Scaffold");
        terms.put("nuker", "Nuker");
        terms.put("nofall", "No Fall");
        terms.put("antiknockback", "Anti Knockback");
        terms.put("antivelocity", "Anti Velocity");
        terms.put("fastbreak", "Fast Break");
        terms.put("fastplace", "Fast Place");
        terms.put("safewalk", "Safe Walk");
        terms.put("bunnyhop", "Bunny Hop");
        terms.put("bedrockbreaker", "Bedrock Breaker");
        terms.put("reachhack", "Reach Hack");
        return Map.copyOf(terms);
    }

    private static String normalize(String value) {
        // Example: Auto-Clicker becomes autoclicker; accented and other non-ASCII letters are
        // removed, not folded.
        return value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }
}
