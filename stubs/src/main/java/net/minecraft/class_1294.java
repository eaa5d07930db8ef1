// Stand-in for Minecraft's StatusEffects (intermediary class_1294): the effects the mod checks.
package net.minecraft;

public final class class_1294 {
    public static final class_1291 field_5902 = new class_1291("minecraft:levitation");
    public static final class_1291 field_5906 = new class_1291("minecraft:slow_falling");

    private class_1294() {
    }
}
