// Stand-in for Minecraft's MutableText (intermediary class_5250): the one Text implementation here.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_5250 implements class_2561 {
    private final String content;
    private final List<class_2561> siblings = new ArrayList<>();
    private class_2583 style = class_2583.field_24360;

    class_5250(String content) {
        this.content = content;
    }

    @Override
    public String contentString() {
        return content;
    }

    @Override
    public class_2583 method_10866() {
        return style;
    }

    @Override
    public List<class_2561> method_10855() {
        return siblings;
    }

    public class_5250 method_10862(class_2583 style) {
        this.style = style;
        return this;
    }

    public class_5250 method_10852(class_2561 text) {
        siblings.add(text);
        return this;
    }

    public class_5250 method_27692(class_124 formatting) {
        return method_10862(style.withFormatting(formatting));
    }

    public class_5250 method_27696(class_2583 styleOverride) {
        return method_10862(styleOverride.withParent(style));
    }

    @Override
    public String toString() {
        // This gives plain text, while Minecraft's MutableText.toString gives a debug form listing
        // content, siblings and style.
        return getString();
    }
}
