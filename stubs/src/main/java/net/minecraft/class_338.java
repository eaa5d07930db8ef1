// Stand-in for Minecraft's ChatHud (intermediary class_338): prints each chat line, and the file of each "open file" link in it.
package net.minecraft;

public class class_338 {
    public void method_1812(class_2561 message) {
        System.out.println("[chat] " + message.getString());
        printFiles(message);
    }

    private static void printFiles(class_2561 text) {
        class_2583 style = text.method_10866();
        class_2558 click = style == null ? null : style.method_10970();
        if (click != null && click.method_10845() == class_2558.class_2559.field_11746) {
            System.out.println("[open-file] " + click.method_10844());
        }
        for (class_2561 sibling : text.method_10855()) {
            printFiles(sibling);
        }
    }
}
