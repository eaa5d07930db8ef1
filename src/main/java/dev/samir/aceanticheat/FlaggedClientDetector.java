/*
 * Scans this client's installed mods against a fixed set of aliases and returns the matches as
 * "name (id)" strings. The id, the name and the file name of the first origin path are each
 * reduced by `normalize`. A mod is flagged on an exact id or name match, or when the file name
 * starts with any alias. Duplicate results collapse and loader order is kept. `AceAntiCheatClient`
 * sends the result on the flagged-clients channel.
 */
package dev.samir.aceanticheat;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

final class FlaggedClientDetector {
    /**
     * Entries are compared against `normalize` output, so an alias only matches if it is itself
     * lowercase letters and digits.
     */
    private static final Set<String> ALIASES = new LinkedHashSet<>(Arrays.asList(
            ("aristois,emc,emcframework,abyss,abyssclient,aresclient,"
                    + "backdoored,backdooredclient,bleachhack,catlean,catleanclient,"
                    + "celestial,celestialclient,cheatutils,cheatutilsbyzergatul,comet,"
                    + "cometclient,doomsday,doomsdayclient,dynamicclient,3arthh4ck,"
                    + "earthhack,fdp,fdpclient,forgehax,forgewurst,futureclient,"
                    + "gamesense,gamesenseclient,huzuni,huzuniclient,impact,"
                    + "impactclient,inertia,inertiaclient,jigsaw,jigsawclient,kami,"
                    + "kamiblue,lambda,lambdaclient,liquidbounce,liquidbounceplus,"
                    + "meteor,meteorclient,nhack,nodus,phobos,phobosclient,pyro,"
                    + "pyroclient,rusherhack,rusherhackclient,salhack,sigma,"
                    + "sigmaclient,thunderhack,thunderhackclient,thunderhackrecode,"
                    + "vape,vapeclient,wolfram,wolframclient,xatz,xatzclient,"
                    + "weepcraft,wurst,curseforgehax").split(",")));

    private FlaggedClientDetector() {
    }

    static List<String> detect() {
        Set<String> found = new LinkedHashSet<>();
        for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
            String id = mod.getMetadata().getId();
            String name = mod.getMetadata().getName();
            // A mod with no origin paths gets an empty string, which cannot start with any
            // non-empty alias.
            String origin = mod.getOrigin().getPaths().stream()
                    .map(path -> path.getFileName().toString())
                    .findFirst()
                    .orElse("");
            if (ALIASES.contains(normalize(id))
                    || ALIASES.contains(normalize(name))
                    // Also match jar file names that start with a known alias.
                    || ALIASES.stream().anyMatch(normalize(origin)::startsWith)) {
                found.add(name + " (" + id + ")");
            }
        }
        return List.copyOf(found);
    }

    private static String normalize(String value) {
        // Lowercases, then strips everything but a–z and 0–9. Example: "Liquid Bounce+" becomes
        // "liquidbounce".
        return value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }
}
