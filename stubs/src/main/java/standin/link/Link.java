// Stand-in for Minecraft's network protocol: the stand-in's own TCP framing (type, text, bytes) between client and server.
package standin.link;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public final class Link {
    // LOGIN: name; JOINED; PAYLOAD: channel + data; TEXT: text; COMMAND: command; DISCONNECT: reason.
    public static final int LOGIN = 1, JOINED = 2, PAYLOAD = 3, TEXT = 4, COMMAND = 5, DISCONNECT = 6;
    public static final byte[] NONE = new byte[0];
    private static final int MAX_PART = 8 << 20; // Minecraft's packet size cap, 8 MiB

    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;

    public Link(Socket socket) throws IOException {
        this.socket = socket;
        socket.setTcpNoDelay(true);
        in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    /** Sends one frame; on a closed or broken socket the frame is dropped and the link closed (the reader then ends). */
    public synchronized void send(int type, String text, byte[] data) {
        try {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            out.writeByte(type);
            out.writeInt(bytes.length);
            out.write(bytes);
            out.writeInt(data.length);
            out.write(data);
            out.flush();
        } catch (IOException e) {
            close();
        }
    }

    /** Blocks for the next frame; IOException once the link is closed. */
    public Frame read() throws IOException {
        int type = in.readUnsignedByte();
        return new Frame(type, new String(part(), StandardCharsets.UTF_8), part());
    }

    private byte[] part() throws IOException {
        int length = in.readInt();
        if (length < 0 || length > MAX_PART) {
            throw new IOException("Bad frame length " + length);
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return bytes;
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    public record Frame(int type, String text, byte[] data) {
    }
}
