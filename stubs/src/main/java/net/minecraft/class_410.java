// Stand-in for Minecraft's ConfirmScreen (intermediary class_410): a question with yes and no buttons.
package net.minecraft;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

public class class_410 extends class_437 {
    protected final BooleanConsumer field_2403; // callback
    private final class_2561 message;
    private final class_2561 yesText;
    private final class_2561 noText;

    public class_410(BooleanConsumer callback, class_2561 title, class_2561 message, class_2561 yesText, class_2561 noText) {
        super(title);
        field_2403 = callback;
        this.message = message;
        this.yesText = yesText;
        this.noText = noText;
    }

    @Override
    public String describe() {
        return field_22785.getString() + " | " + message.getString() + " | [" + yesText.getString() + "] [" + noText.getString() + "]";
    }

    @Override
    public boolean press(boolean yes) {
        // The real screen calls the callback from clicks on its yes and no buttons.
        field_2403.accept(yes);
        return true;
    }
}
