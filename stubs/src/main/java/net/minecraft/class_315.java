// Stand-in for Minecraft's GameOptions (intermediary class_315): key bindings, a few vanilla ones plus each key_<name> line of options.txt.
package net.minecraft;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

public class class_315 {
    private static final String VANILLA = "attack:gameplay use:gameplay forward:movement left:movement back:movement "
            + "right:movement jump:movement sneak:movement sprint:movement drop:inventory inventory:inventory "
            + "chat:multiplayer playerlist:multiplayer command:multiplayer screenshot:misc togglePerspective:misc";
    public final class_304[] field_1839; // allKeys

    public class_315(File runDirectory) {
        Map<String, String> categories = new LinkedHashMap<>();
        for (String binding : VANILLA.split(" ")) {
            String[] parts = binding.split(":");
            categories.put("key." + parts[0], "key.categories." + parts[1]);
        }
        File options = new File(runDirectory, "options.txt");
        if (options.isFile()) {
            try {
                for (String line : Files.readAllLines(options.toPath())) {
                    int colon = line.indexOf(':');
                    if (line.startsWith("key_") && colon > 4) {
                        // Minecraft only reads key_ lines to rebind existing controls; this stub
                        // turns each unknown key_ name into a new binding in the misc category.
                        categories.putIfAbsent(line.substring(4, colon), "key.categories.misc");
                    }
                }
            } catch (IOException e) {
                System.err.println("Failed to load options: " + e);
            }
        }
        field_1839 = categories.entrySet().stream()
                .map(entry -> new class_304(entry.getKey(), entry.getValue())).toArray(class_304[]::new);
    }
}
