// Stand-in for Minecraft's ServerInfo (intermediary class_642): the entry of the server the client is connected to.
package net.minecraft;

public class class_642 {
    public String field_3761; // address, e.g. "localhost:25565"

    public class_642(String address) {
        field_3761 = address;
    }
}
