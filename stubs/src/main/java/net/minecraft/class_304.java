// Stand-in for Minecraft's KeyBinding (intermediary class_304): a named control in a category.
package net.minecraft;

public class class_304 {
    private final String translationKey;
    private final String category;

    public class_304(String translationKey, String category) {
        this.translationKey = translationKey;
        this.category = category;
    }

    public String method_1431() {
        return translationKey;
    }

    public String method_1423() {
        return category;
    }
}
