// Stand-in for Minecraft's ClientWorld (intermediary class_638): the client's world, present while connected.
package net.minecraft;

public class class_638 {
}
