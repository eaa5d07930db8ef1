// Stand-in for Minecraft's ResourcePackManager (intermediary class_3283): built-in "vanilla", then each entry of resourcepacks/, all enabled.
package net.minecraft;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class class_3283 {
    private final List<class_3288> enabled = new ArrayList<>();

    public class_3283(File runDirectory) {
        enabled.add(new class_3288("vanilla", class_2561.method_43471("resourcePack.vanilla.name")));
        String[] names = new File(runDirectory, "resourcepacks").list();
        if (names != null) {
            Arrays.sort(names);
            for (String name : names) {
                enabled.add(new class_3288("file/" + name, class_2561.method_43470(name)));
            }
        }
    }

    /** getEnabledProfiles, bottom to top. */
    public Collection<class_3288> method_14444() {
        return List.copyOf(enabled);
    }
}
