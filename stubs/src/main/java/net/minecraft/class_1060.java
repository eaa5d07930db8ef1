// Stand-in for Minecraft's TextureManager (intermediary class_1060): registered textures by id.
package net.minecraft;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_1060 {
    private final Map<class_2960, class_1043> textures = new ConcurrentHashMap<>();
    private final Map<String, Integer> counters = new HashMap<>();

    /** registerDynamicTexture: "minecraft:dynamic/<prefix>_<n>", n counting per prefix from 1. */
    public synchronized class_2960 method_4617(String prefix, class_1043 texture) {
        int n = counters.merge(prefix, 1, Integer::sum);
        class_2960 id = new class_2960(String.format(Locale.ROOT, "dynamic/%s_%d", prefix, n));
        textures.put(id, texture);
        return id;
    }

    /** destroyTexture: forgets the texture and frees its image. */
    public void method_4615(class_2960 id) {
        class_1043 texture = textures.remove(id);
        if (texture != null) {
            texture.close();
        }
    }

    /** getTexture, or null when none is registered under the id. */
    public class_1043 method_4619(class_2960 id) {
        return textures.get(id);
    }
}
