// Stand-in for Minecraft's ClientPlayNetworkHandler (intermediary class_634): the play-state handler of a connection.
package net.minecraft;

import standin.link.Link;

public class class_634 {
    private final class_2535 connection;

    public class_634(class_2535 connection) {
        this.connection = connection;
    }

    public class_2535 method_48296() {
        return connection;
    }

    /** sendChatCommand: the command without its leading slash. */
    public void sendCommand(String command) {
        connection.send(Link.COMMAND, command, Link.NONE);
    }
}
