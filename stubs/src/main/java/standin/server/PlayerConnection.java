// Stand-in host contract: one joined player's pipe to its client (the link or a test implements it).
package standin.server;

import net.minecraft.class_2561;
import net.minecraft.class_2960;

public interface PlayerConnection {
    /** Server -> client custom payload. */
    void sendPayload(class_2960 channel, byte[] data);

    /** Chat, system text, command feedback and errors, broadcasts. */
    void sendText(class_2561 text);

    /** Kick: the client is told the reason and the pipe closes. */
    void disconnect(class_2561 reason);
}
