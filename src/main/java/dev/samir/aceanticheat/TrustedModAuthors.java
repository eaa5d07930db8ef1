/*
 * Classifies mods by author: isTrusted holds when the mod's authors config entry contains
 * TRUSTED_AUTHOR after normalization. ownsControl and ownsNamedContent test key-binding keys or
 * free text against the ids and display names of the mods isTrusted accepts.
 */
package dev.samir.aceanticheat;

import java.util.List;
import java.util.Locale;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.forgespi.language.IModInfo;

final class TrustedModAuthors {
    private static final String TRUSTED_AUTHOR = "exampleauthor";

    private TrustedModAuthors() {
    }

    static boolean isTrusted(IModInfo mod) {
        Object authors = mod.getConfig().getConfigElement("authors").orElse("");
        return containsTrustedAuthor(authors);
    }

    static boolean ownsControl(String nameKey, String categoryKey) {
        // Example: nameKey key.foo.zoom with category key.categories.misc gives
        // key.foo.zoom.key.categories.misc, which contains .foo. and so matches a mod with id foo.
        String keys = (nameKey + "." + categoryKey).toLowerCase(Locale.ROOT);
        return trustedMods().stream().anyMatch(mod -> {
            String id = mod.getModId().toLowerCase(Locale.ROOT);
            return keys.contains("." + id + ".")
                    || keys.startsWith("key." + id + "_")
                    || categoryKey.toLowerCase(Locale.ROOT).startsWith("key.categories." + id);
        });
    }

    static boolean ownsNamedContent(String value) {
        String plain = value.toLowerCase(Locale.ROOT);
        String compact = normalize(value);
        return trustedMods().stream().anyMatch(mod -> {
            String id = mod.getModId().toLowerCase(Locale.ROOT);
            String name = normalize(mod.getDisplayName());
            // Example: for id foo, the value Mod/Foo Pack matches through mod/foo. The emptiness
            // check stops a display name with no letters or digits from matching every value.
            return plain.contains("mod/" + id) || plain.contains("mod:" + id)
                    || plain.contains("." + id + ".") || compact.contains(normalize(id))
                    || (!name.isEmpty() && compact.contains(name));
        });
    }

    private static List<IModInfo> trustedMods() {
        // Rebuilt from ModList on every call.
        return ModList.get().getMods().stream().filter(TrustedModAuthors::isTrusted).toList();
    }

    private static boolean containsTrustedAuthor(Object value) {
        // Authors can be a list or one string. Lists are searched element by element, and strings
        // are split on commas and semicolons, so Alice; Example-Author matches because it
        // normalizes to exampleauthor.
        if (value instanceof Iterable<?> values) {
            for (Object entry : values) {
                if (containsTrustedAuthor(entry)) return true;
            }
            return false;
        }
        for (String author : String.valueOf(value).split("[,;]")) {
            if (normalize(author).equals(TRUSTED_AUTHOR)) return true;
        }
        return false;
    }

    private static String normalize(String value) {
        return value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }
}
