// Stand-in for Minecraft's Style (intermediary class_2583): immutable color, underline and click event; null means "inherit".
package net.minecraft;

public final class class_2583 {
    public static final class_2583 field_24360 = new class_2583(null, null, null);
    private final class_124 color;
    private final Boolean underlined;
    private final class_2558 clickEvent;

    private class_2583(class_124 color, Boolean underlined, class_2558 clickEvent) {
        this.color = color;
        this.underlined = underlined;
        this.clickEvent = clickEvent;
    }

    public class_2583 method_10977(class_124 color) {
        return new class_2583(color, underlined, clickEvent);
    }

    public class_2583 method_30938(Boolean underlined) {
        return new class_2583(color, underlined, clickEvent);
    }

    public class_2583 method_10958(class_2558 clickEvent) {
        return new class_2583(color, underlined, clickEvent);
    }

    public class_2558 method_10970() {
        return clickEvent;
    }

    class_2583 withFormatting(class_124 formatting) {
        // Only underline is treated as a flag; any other formatting, even bold or italic, becomes
        // the color, whereas Minecraft sets those flags.
        return formatting == class_124.field_1073 ? method_30938(true) : method_10977(formatting);
    }

    class_2583 withParent(class_2583 parent) {
        return new class_2583(color != null ? color : parent.color, underlined != null ? underlined : parent.underlined,
                clickEvent != null ? clickEvent : parent.clickEvent);
    }
}
