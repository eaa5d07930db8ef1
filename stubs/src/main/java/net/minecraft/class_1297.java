// Stand-in for Minecraft's Entity (intermediary class_1297): uuid, world, position and bounding box.
package net.minecraft;

import java.util.UUID;

public class class_1297 {
    private final UUID uuid;
    private final class_1937 world;
    private final double width;
    private final double height;
    private double x;
    private double y;
    private double z;
    private class_238 box;
    private class_1297 vehicle;

    public class_1297(UUID uuid, class_1937 world, double width, double height) {
        this.uuid = uuid;
        this.world = world;
        this.width = width;
        this.height = height;
        setPos(0, 0, 0);
    }

    /** Stand-in helper: moves the entity and its box. */
    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.box = new class_238(x - width / 2, y, z - width / 2, x + width / 2, y + height, z + width / 2);
    }

    public UUID method_5667() {
        return uuid;
    }

    public class_1937 method_37908() {
        return world;
    }

    public double method_23317() {
        return x;
    }

    public double method_23318() {
        return y;
    }

    public double method_23321() {
        return z;
    }

    public class_238 method_5829() {
        return box;
    }

    public boolean method_5765() {
        // The vehicle is never assigned in this stub, so this always gives false, while an entity
        // riding another one in Minecraft reports true.
        return vehicle != null;
    }

    // The flat world has no fluids.
    public boolean method_5681() {
        return false;
    }

    public boolean method_5816() {
        return false;
    }

    public boolean method_5771() {
        return false;
    }
}
