// Stand-in for Minecraft's Formatting (intermediary class_124): the chat colors used here, and underline.
package net.minecraft;

public enum class_124 {
    field_1075, // AQUA
    field_1068, // WHITE
    field_1060, // GREEN
    field_1061, // RED
    field_1080, // GRAY
    field_1054, // YELLOW
    field_1073 // UNDERLINE
}
