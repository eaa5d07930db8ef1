// Stand-in for Fabric Loader's launcher: reads fabric.mod.json files, lists mods and runs their entrypoints.
package standin.loader;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;
import net.minecraft.class_2960;

/**
 * Builds a mod list from built-in entries, every fabric.mod.json on the classpath and the jars in
 * gameDir/mods, and publishes it through instance(). It then instantiates and runs the main and
 * client entrypoints of classpath mods, once per process.
 */
public final class StandInLoader implements FabricLoader {
    private static volatile StandInLoader instance;
    private static boolean mainRan;
    private static boolean clientRan;
    private final Path gameDir;
    private final Map<String, Mod> mods = new LinkedHashMap<>();

    private StandInLoader(Path gameDir) {
        this.gameDir = gameDir.toAbsolutePath().normalize();
    }

    public static FabricLoader instance() {
        if (instance == null) {
            throw new IllegalStateException("The stand-in loader has not been launched");
        }
        return instance;
    }

    /** Finds the mods, makes FabricLoader answer for gameDir, then runs "main" (and on the client "client") entrypoints. */
    public static synchronized void launch(Path gameDir, boolean client) throws IOException {
        StandInLoader loader = new StandInLoader(gameDir);
        Files.createDirectories(loader.getConfigDir());
        // The versions of minecraft and fabricloader are fixed strings here rather than read from
        // the running game and loader.
        loader.add(new Mod("minecraft", "Minecraft", "1.20.4", codeSource(class_2960.class), null));
        loader.add(new Mod("java", System.getProperty("java.vm.name"), System.getProperty("java.specification.version"),
                Path.of(System.getProperty("java.home")), null));
        loader.add(new Mod("fabricloader", "Fabric Loader", "0.15.0", codeSource(StandInLoader.class), null));
        Enumeration<URL> found = StandInLoader.class.getClassLoader().getResources("fabric.mod.json");
        while (found.hasMoreElements()) {
            URL url = found.nextElement();
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                loader.add(Mod.read(reader, origin(url)));
            }
        }
        Path modsDir = loader.gameDir.resolve("mods");
        if (Files.isDirectory(modsDir)) {
            try (DirectoryStream<Path> jars = Files.newDirectoryStream(modsDir, "*.jar")) {
                for (Path jar : jars) {
                    try (ZipFile zip = new ZipFile(jar.toFile())) {
                        ZipEntry entry = zip.getEntry("fabric.mod.json");
                        if (entry != null) {
                            try (Reader reader = new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8)) {
                                // Unlike Fabric Loader, which loads and runs them, jars under mods
                                // are only listed here; they are never put on the classpath or
                                // initialized.
                                loader.add(Mod.read(reader, jar).withoutEntrypoints());
                            }
                        }
                    }
                }
            }
        }
        instance = loader;
        // As with the real loader, entrypoints run once per process (a second launch only changes the folders).
        if (!mainRan) {
            mainRan = true;
            for (Mod mod : loader.mods.values()) {
                for (Object entrypoint : mod.entrypoints("main")) {
                    ((ModInitializer) entrypoint).onInitialize();
                }
            }
        }
        if (client && !clientRan) {
            clientRan = true;
            for (Mod mod : loader.mods.values()) {
                for (Object entrypoint : mod.entrypoints("client")) {
                    ((ClientModInitializer) entrypoint).onInitializeClient();
                }
            }
        }
    }

    private void add(Mod mod) {
        // A repeated id silently keeps the first entry, while Fabric Loader reports duplicate mods
        // as an error.
        mods.putIfAbsent(mod.id, mod);
    }

    private static Path codeSource(Class<?> type) {
        try {
            return Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (Exception exception) {
            return Path.of("");
        }
    }

    /** The classpath root (folder or jar) that holds a fabric.mod.json. */
    private static Path origin(URL url) throws IOException {
        try {
            if ("jar".equals(url.getProtocol())) {
                return Path.of(((JarURLConnection) url.openConnection()).getJarFileURL().toURI());
            }
            return Path.of(url.toURI()).getParent();
        } catch (Exception exception) {
            throw new IOException("Bad mod location " + url, exception);
        }
    }

    @Override
    public Collection<ModContainer> getAllMods() {
        return List.copyOf(mods.values());
    }

    @Override
    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    @Override
    public Path getGameDir() {
        return gameDir;
    }

    private record Mod(String id, String name, String version, Path path, JsonObject entrypointJson)
            implements ModContainer, ModMetadata, ModOrigin {
        static Mod read(Reader reader, Path path) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            String id = json.get("id").getAsString();
            return new Mod(id, json.has("name") ? json.get("name").getAsString() : id, json.get("version").getAsString(),
                    path, json.has("entrypoints") ? json.getAsJsonObject("entrypoints") : null);
        }

        Mod withoutEntrypoints() {
            return new Mod(id, name, version, path, null);
        }

        /** Entries are class names, or objects with a "value" class name; each class is made with its no-argument constructor. */
        List<Object> entrypoints(String key) {
            List<Object> result = new ArrayList<>();
            if (entrypointJson == null || !entrypointJson.has(key)) {
                return result;
            }
            for (JsonElement element : entrypointJson.getAsJsonArray(key)) {
                // Only plain class names are instantiated; Fabric's language adapters and
                // Class::member references are not handled.
                String className = element.isJsonObject() ? element.getAsJsonObject().get("value").getAsString() : element.getAsString();
                try {
                    result.add(Class.forName(className).getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException exception) {
                    throw new IllegalStateException("Could not create entrypoint " + className + " of mod " + id, exception);
                }
            }
            return result;
        }

        @Override
        public ModMetadata getMetadata() {
            return this;
        }

        @Override
        public ModOrigin getOrigin() {
            return this;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Version getVersion() {
            return () -> version;
        }

        @Override
        public List<Path> getPaths() {
            return List.of(path);
        }
    }
}
