// Stand-in for Minecraft's ClientPlayerEntity (intermediary class_746): the local player, present while connected.
package net.minecraft;

public class class_746 {
}
