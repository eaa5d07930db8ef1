// Stand-in for Minecraft's CommandRegistryAccess (intermediary class_7157): registry access for command arguments (none needed here).
package net.minecraft;

public interface class_7157 {
}
