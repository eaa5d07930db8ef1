// Stand-in for Minecraft's ClientConnection (intermediary class_2535): the client's end of the stand-in link.
package net.minecraft;

import java.util.concurrent.atomic.AtomicBoolean;

import standin.link.Link;

public class class_2535 {
    private final Link link;
    private final AtomicBoolean open = new AtomicBoolean(true);

    public class_2535(Link link) {
        this.link = link;
    }

    public void send(int type, String text, byte[] data) {
        link.send(type, text, data);
    }

    /** disconnect: closes the link and shows (prints) the reason, once. */
    public void method_10747(class_2561 reason) {
        if (open.getAndSet(false)) {
            System.out.println("[disconnected] " + reason.getString());
            link.close();
        }
    }
}
