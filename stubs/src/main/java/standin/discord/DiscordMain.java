// Stand-in for Discord's gateway/REST API as a program: serves the guild of the current folder (run/discord); stdin is the moderator console.
package standin.discord;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;

public final class DiscordMain {
  public static void main(String[] args) throws Exception {
    DiscordStandIn discord = DiscordStandIn.start(Path.of("").toAbsolutePath());
    System.out.println("Discord stand-in ready. <member> says <text> | <member> clicks <button> [message number] | <member> submits <text> | reconnect | quit");
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = in.readLine()) != null; ) {
      if (line.trim().equals("quit")) {
        discord.close();
        System.exit(0);
      }
      discord.handle(line);
    }
    Thread.currentThread().join(); // stdin closed: serve until killed
  }
}
