// Stand-in for Minecraft's World (intermediary class_1937): a flat world, solid from y=-64 up to y=64, without fluids or other entities.
package net.minecraft;

public class class_1937 {
    public static final double SURFACE_Y = 64.0D;
    private static final double BOTTOM_Y = -64.0D;
    private final class_5321<class_1937> key;

    public class_1937(class_2960 id) {
        this.key = new class_5321<>(id);
    }

    public class_5321<class_1937> method_27983() {
        return key;
    }

    /** isSpaceEmpty: true when the box touches no block of the solid layer. */
    public boolean method_8587(class_1297 entity, class_238 box) {
        return box.field_1322 >= SURFACE_Y || box.field_1325 <= BOTTOM_Y;
    }
}
