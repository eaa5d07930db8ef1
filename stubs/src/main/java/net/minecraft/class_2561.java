// Stand-in for Minecraft's Text (intermediary class_2561): styled text with siblings; no language files, so a translatable shows its key.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public interface class_2561 {
    static class_5250 method_43470(String text) {
        return new class_5250(text);
    }

    static class_5250 method_43471(String key) {
        return new class_5250(key);
    }

    /** This text's own content, without siblings. */
    String contentString();

    class_2583 method_10866();

    List<class_2561> method_10855();

    default String getString() {
        StringBuilder out = new StringBuilder(contentString());
        method_10855().forEach(sibling -> out.append(sibling.getString()));
        return out.toString();
    }

    default class_5250 method_27661() {
        class_5250 copy = new class_5250(contentString()).method_10862(method_10866());
        copy.method_10855().addAll(new ArrayList<>(method_10855()));
        return copy;
    }
}
