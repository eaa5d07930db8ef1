// Stand-in for Minecraft's Screen (intermediary class_437): a titled screen; the stand-in client prints it.
package net.minecraft;

public class class_437 {
    protected final class_2561 field_22785; // title

    protected class_437(class_2561 title) {
        field_22785 = title;
    }

    /** What the stand-in client prints when the screen opens. */
    public String describe() {
        return field_22785.getString();
    }

    /** Presses the screen's yes or no button; false when it has none. */
    public boolean press(boolean yes) {
        return false;
    }
}
