/*
 * Tracks other mods that integrate with this one. reportApiCaller walks the stack from inside a
 * bridge method to the first class outside this mod's package, maps that class to a loaded mod
 * file and logs one warning per mod and method. detectMixinUsers scans mod jars for mixin configs
 * that mention this mod. Both skip mods for which TrustedModAuthors.isTrusted returns true.
 */
package dev.samir.aceanticheat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.forgespi.language.IModInfo;

final class IntegrationMonitor {
    /**
     * Holds the modId:method keys already logged. It is guarded by the synchronized
     * reportApiCaller and never cleared, so each pair is warned about once per process.
     */
    private static final Set<String> REPORTED_API_USERS = new LinkedHashSet<>();

    private IntegrationMonitor() {
    }

    static synchronized void reportApiCaller(String method) {
        // First stack frame outside this mod is the external API caller
        Class<?> caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
                .walk(frames -> frames.map(StackWalker.StackFrame::getDeclaringClass)
                        .filter(type -> !type.getName().startsWith("dev.samir.aceanticheat."))
                        .findFirst()
                        .orElse(null));
        // A null result ends the call without logging. This happens when no frame lies outside the
        // package, the class has no code source, or its location matches no mod file.
        IModInfo mod = findOwningMod(caller);
        if (mod == null || TrustedModAuthors.isTrusted(mod)) return;
        String key = mod.getModId() + ":" + method;
        if (REPORTED_API_USERS.add(key)) {
            AceAntiCheat.LOGGER.warn("ACE API integration mod={} id={} method={}", mod.getDisplayName(), mod.getModId(), method);
        }
    }

    static List<String> detectMixinUsers() {
        Set<String> found = new LinkedHashSet<>();
        for (IModInfo mod : ModList.get().getMods()) {
            if (TrustedModAuthors.isTrusted(mod) || "aceanticheat".equals(mod.getModId())) continue;
            Path path = mod.getOwningFile().getFile().getFilePath();
            if (!Files.isRegularFile(path)) continue;
            try (ZipFile zip = new ZipFile(path.toFile())) {
                // At most 64 entries ending in mixins.json are read per jar. A non-file path (a
                // mod loaded from a directory) or an IOException while opening the jar drops that
                // mod silently.
                boolean targetsAce = zip.stream()
                        .filter(entry -> !entry.isDirectory() && entry.getName().endsWith("mixins.json"))
                        .limit(64)
                        .anyMatch(entry -> targetsAce(zip, entry));
                if (targetsAce) {
                    found.add("ACE mixin integration: " + mod.getDisplayName() + " (" + mod.getModId() + ")");
                }
            } catch (IOException ignored) {
            }
        }
        return List.copyOf(found);
    }

    private static boolean targetsAce(ZipFile zip, ZipEntry entry) {
        try (InputStream input = zip.getInputStream(entry)) {
            // Reads at most 1024 * 1024 = 1,048,576 bytes and lowercases them, so only the first
            // megabyte of a config is checked and the match ignores case.
            String json = new String(input.readNBytes(1024 * 1024), StandardCharsets.UTF_8).toLowerCase();
            return json.contains("dev.samir.aceanticheat") || json.contains("aceanticheat.");
        } catch (IOException ignored) {
            return false;
        }
    }

    private static IModInfo findOwningMod(Class<?> caller) {
        if (caller == null || caller.getProtectionDomain() == null || caller.getProtectionDomain().getCodeSource() == null) return null;
        try {
            Path callerPath = Path.of(caller.getProtectionDomain().getCodeSource().getLocation().toURI()).toAbsolutePath().normalize();
            // Both paths are made absolute and normalized before comparing. If several mods share
            // one file, the first in ModList order wins. Any failure converting the location
            // yields null.
            return ModList.get().getMods().stream()
                    .filter(mod -> callerPath.equals(mod.getOwningFile().getFile().getFilePath().toAbsolutePath().normalize()))
                    .findFirst().orElse(null);
        } catch (Exception ignored) {
            return null;
        }
    }
}
