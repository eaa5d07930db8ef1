// Stand-in for Minecraft's server network listener (ServerNetworkIo + login/play handlers) over the stand-in's Link framing.
package standin.link;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;
import standin.server.PlayerConnection;

/**
 * Accepts loopback TCP clients and reads a LOGIN frame, then hands the player to
 * MinecraftServer.joinPlayer. It feeds PAYLOAD and COMMAND frames to the server until the link
 * closes, and calls leavePlayer at the end.
 */
public final class LinkServer {
    public static final int DEFAULT_PORT = 25565;

    private LinkServer() {
    }

    /** Listens on localhost:port; each client gets its own network thread. */
    public static ServerSocket start(MinecraftServer server, int port) throws IOException {
        ServerSocket listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket socket = listener.accept();
                    Thread io = new Thread(() -> serve(server, socket), "Netty Server IO");
                    io.setDaemon(true);
                    io.start();
                } catch (IOException ignored) {
                }
            }
        }, "Server Listener");
        accept.setDaemon(true);
        accept.start();
        return listener;
    }

    private static void serve(MinecraftServer server, Socket socket) {
        Link link;
        Link.Frame login;
        try {
            link = new Link(socket);
            login = link.read();
        } catch (IOException e) {
            close(socket);
            return;
        }
        String name = login.text();
        // There is no encryption, compression or account check here, unlike a real server in
        // online mode; only the characters of the name are checked.
        if (login.type() != Link.LOGIN || !name.matches("[A-Za-z0-9_]{1,16}")) {
            link.send(Link.DISCONNECT, "Invalid characters in username", Link.NONE);
            link.close();
            return;
        }
        Connection connection = new Connection(link);
        class_3222 player;
        try {
            player = server.joinPlayer(name, connection);
        } catch (IllegalStateException refused) { // banned
            connection.disconnect(class_2561.method_43470(refused.getMessage()));
            return;
        }
        connection.joined();
        try {
            for (;;) {
                Link.Frame frame = link.read();
                if (frame.type() == Link.PAYLOAD) {
                    server.receivePayload(player, new class_2960(frame.text()), frame.data());
                } else if (frame.type() == Link.COMMAND) {
                    server.runCommand(player, frame.text());
                }
            }
        } catch (IOException closed) {
            // the client left or was kicked
        } catch (RuntimeException e) { // a receiver failed: like the real server, drop the player with the error
            e.printStackTrace();
            connection.disconnect(class_2561.method_43470("Internal Exception: " + e));
        } finally {
            link.close();
            server.leavePlayer(player);
        }
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    /** One player's pipe; JOINED goes out before anything else the server sends, so the client is "in game" first. */
    private static final class Connection implements PlayerConnection {
        private final Link link;
        private boolean joined;

        Connection(Link link) {
            this.link = link;
        }

        synchronized void joined() {
            if (!joined) {
                joined = true;
                link.send(Link.JOINED, "", Link.NONE);
            }
        }

        @Override
        public void sendPayload(class_2960 channel, byte[] data) {
            joined();
            link.send(Link.PAYLOAD, channel.toString(), data);
        }

        @Override
        public void sendText(class_2561 text) {
            joined();
            link.send(Link.TEXT, text.getString(), Link.NONE);
        }

        @Override
        public void disconnect(class_2561 reason) {
            link.send(Link.DISCONNECT, reason.getString(), Link.NONE);
            link.close();
        }
    }
}
