// Stand-in for Discord's gateway (WSS) and REST API (HTTPS): one guild from guild.json and a moderator console.
package standin.discord;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.security.KeyStore;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.*;
import java.util.function.Predicate;
import java.util.regex.*;
import javax.net.ssl.*;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.*;

public final class DiscordStandIn {
  private static final String DEFAULT_GUILD = """
      {"token": "standin-bot-token", "guild_id": "100000000000000001", "channel_id": "100000000000000002",
       "bot": {"id": "100000000000000003", "username": "ACE AntiCheat"},
       "roles": [{"id": "100000000000000001", "name": "@everyone", "permissions": "68608"},
                 {"id": "100000000000000011", "name": "Moderator", "permissions": "6"},
                 {"id": "100000000000000012", "name": "Admin", "permissions": "8"},
                 {"id": "100000000000000013", "name": "Helper", "permissions": "2"}],
       "members": [{"username": "alice", "id": "100000000000000021", "roles": ["100000000000000011"]},
                   {"username": "bob", "id": "100000000000000022", "roles": ["100000000000000012"]},
                   {"username": "carol", "id": "100000000000000023", "roles": ["100000000000000013"]},
                   {"username": "dave", "id": "100000000000000024", "roles": []}]}
      """;
  private static final Gson GSON = new Gson();
  public final String token, guildId, channelId;
  private final Path folder;
  private final JsonObject guild, bot;
  private final List<String> log = new ArrayList<>();
  private final List<JsonObject> messages = new ArrayList<>();
  private final Map<String, Pending> interactions = new ConcurrentHashMap<>();
  private final Map<String, Pending> modals = new ConcurrentHashMap<>();
  private final AtomicLong ids = new AtomicLong(1_200_000_000_000_000_000L);
  private final AtomicInteger identifies = new AtomicInteger();
  private final ExecutorService restThreads = Executors.newCachedThreadPool();
  private Gateway gateway;
  private HttpsServer rest;
  private int mark;
  private boolean closed;

  /** An unanswered interaction (token, member, clicked message number) or an open modal (its data in modal). */
  private record Pending(String token, String member, int number, JsonObject modal) {}

  @SuppressWarnings("serial")
  private static final class Fail extends RuntimeException {
    final int status, code;

    Fail(int status, int code, String message) {
      super(message);
      this.status = status;
      this.code = code;
    }
  }

  private DiscordStandIn(Path folder, JsonObject guild) {
    this.folder = folder;
    this.guild = guild;
    token = str(guild, "token");
    guildId = str(guild, "guild_id");
    channelId = str(guild, "channel_id");
    bot = guild.getAsJsonObject("bot").deepCopy();
    bot.addProperty("bot", true);
  }

  /** Serves folder/guild.json (written when missing) with the certificate folder/standin.p12 (made when missing). */
  public static DiscordStandIn start(Path folder) throws Exception {
    Files.createDirectories(folder.resolve("attachments"));
    Path file = folder.resolve("guild.json"), p12 = folder.resolve("standin.p12");
    if (Files.notExists(file)) Files.writeString(file, DEFAULT_GUILD);
    if (Files.notExists(p12)) {
      Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
          "-genkeypair", "-alias", "discord", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
          "-dname", "CN=discord.com", "-ext", "SAN=dns:discord.com,dns:gateway.discord.gg,dns:localhost,ip:127.0.0.1,ip:127.0.0.2",
          "-storetype", "PKCS12", "-keystore", p12.toString(), "-storepass", "changeit", "-keypass", "changeit")
          .redirectErrorStream(true).start();
      String output = new String(keytool.getInputStream().readAllBytes());
      if (keytool.waitFor() != 0) throw new IOException("keytool failed: " + output);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(KeyStore.getInstance(p12.toFile(), "changeit".toCharArray()), "changeit".toCharArray());
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    DiscordStandIn d = new DiscordStandIn(folder, JsonParser.parseString(Files.readString(file)).getAsJsonObject());
    try {
      d.gateway = d.new Gateway(ssl);
      d.gateway.start();
      d.gateway.started.get(10, TimeUnit.SECONDS);
      d.rest = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
      d.rest.setHttpsConfigurator(new HttpsConfigurator(ssl));
      d.rest.createContext("/api/v10/", d::serve);
      d.rest.setExecutor(d.restThreads);
      d.rest.start();
    } catch (Exception e) {
      d.close();
      throw e;
    }
    return d;
  }

  /** Every printed entry, one per event (an entry may span several lines). */
  public synchronized List<String> log() {
    return List.copyOf(log);
  }

  /** The first entry printed since the last handle() call (or start) that matches; AssertionError on timeout. */
  public synchronized String waitFor(Predicate<String> entry, Duration timeout) {
    long end = System.nanoTime() + timeout.toNanos();
    for (int i = mark; ; ) {
      for (; i < log.size(); i++) if (entry.test(log.get(i))) return log.get(i);
      try {
        if (end - System.nanoTime() <= 0) throw new InterruptedException();
        TimeUnit.NANOSECONDS.timedWait(this, end - System.nanoTime());
      } catch (InterruptedException e) {
        throw new AssertionError("Discord stand-in: nothing matched in:\n" + String.join("\n", log.subList(mark, log.size())));
      }
    }
  }

  /** Channel message number n (1 = first) as stored: id, content, embeds, components, attachments[].path. */
  public synchronized JsonObject message(int number) {
    return messages.get(number - 1).deepCopy();
  }

  public synchronized int messageCount() {
    return messages.size();
  }

  /** Accepted IDENTIFYs so far (one per gateway session). */
  public int identifies() {
    return identifies.get();
  }

  public void close() {
    synchronized (this) {
      if (closed) return;
      closed = true;
    }
    try {
      if (gateway != null) gateway.stop(1000);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    if (rest != null) rest.stop(0);
    restThreads.shutdownNow();
  }

  /** A moderator console line: <member> says|clicks|submits ..., reconnect, quit. */
  public void handle(String line) {
    synchronized (this) {
      mark = log.size();
    }
    String[] w = line.trim().split("\\s+", 3);
    JsonObject member = member(w[0]);
    if (w[0].isEmpty()) return;
    if (line.trim().equals("quit")) close();
    else if (line.trim().equals("reconnect")) print("gateway: RECONNECT (op 7) sent to " + gateway.reconnect() + " session(s)");
    else if (w.length < 3 || !List.of("says", "clicks", "submits").contains(w[1]))
      print("error: use <member> says <text> | <member> clicks <button> [message number] | <member> submits <text> | reconnect | quit");
    else if (member == null) print("error: no member named " + w[0]);
    else if (w[1].equals("says")) {
      JsonObject author = obj("id", str(member, "id"), "username", str(member, "username"), "bot", false);
      JsonObject m = obj("id", nextId(), "channel_id", channelId, "guild_id", guildId, "content", w[2], "author", author,
          "member", obj("roles", member.get("roles")));
      print("#" + store(m) + " " + str(member, "username") + ": " + w[2]);
      dispatch("MESSAGE_CREATE", m);
    } else if (w[1].equals("clicks")) click(member, w[2]);
    else {
      Pending modal = modals.remove(str(member, "username"));
      if (modal == null) {
        print("error: " + str(member, "username") + " has no open modal");
        return;
      }
      JsonObject input = obj("type", 4, "custom_id", str(components(modal.modal, 4).get(0), "custom_id"), "value", w[2]);
      print(str(member, "username") + " submits \"" + str(modal.modal, "title") + "\": " + w[2]);
      interaction(member, 5, obj("custom_id", str(modal.modal, "custom_id"), "components", arr(obj("type", 1, "components", arr(input)))), modal.number);
    }
  }

  private void click(JsonObject member, String what) {
    Matcher m = Pattern.compile("(.+?)\\s+(\\d+)").matcher(what);
    String label = m.matches() ? m.group(1) : what;
    int number = m.matches() ? Integer.parseInt(m.group(2)) : 0, found = 0;
    JsonObject button = null;
    synchronized (this) {
      for (int k = number > 0 ? Math.min(number, messages.size()) : messages.size(); k >= Math.max(number, 1) && button == null; k--)
        for (JsonObject b : components(messages.get(k - 1), 2))
          if (button == null && label.equalsIgnoreCase(str(b, "label"))) {
            button = b;
            found = k;
          }
    }
    if (button == null) print("error: no button [" + label + "]" + (number > 0 ? " on #" + number : ""));
    else if (disabled(button)) print("error: [" + label + "] on #" + found + " is disabled");
    else {
      print(str(member, "username") + " clicks [" + str(button, "label") + "] on #" + found);
      interaction(member, 3, obj("custom_id", str(button, "custom_id"), "component_type", 2), found);
    }
  }

  private void interaction(JsonObject member, int type, JsonObject data, int number) {
    String id = nextId(), tok = "interaction-" + UUID.randomUUID();
    // Pending interactions never expire here, whereas Discord rejects a callback that comes after
    // its three-second response window.
    interactions.put(id, new Pending(tok, str(member, "username"), number, null));
    long permissions = 0; // @everyone's bits plus those of the member's roles
    for (JsonElement role : guild.getAsJsonArray("roles"))
      if (str(role, "id").equals(guildId) || member.getAsJsonArray("roles").contains(role.getAsJsonObject().get("id")))
        permissions |= Long.parseUnsignedLong(str(role, "permissions"));
    JsonObject user = obj("id", str(member, "id"), "username", str(member, "username"));
    JsonObject d = obj("id", id, "application_id", str(bot, "id"), "type", type, "token", tok, "version", 1, "channel_id", channelId,
        "guild_id", guildId, "data", data, "member", obj("user", user, "roles", member.get("roles"), "permissions", Long.toUnsignedString(permissions)));
    if (number > 0) d.add("message", message(number));
    dispatch("INTERACTION_CREATE", d);
  }

  private void dispatch(String type, JsonObject data) {
    if (gateway.dispatch(type, data) == 0) print("gateway: no identified session got " + type);
  }

  private void serve(HttpExchange ex) throws IOException {
    String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
    String[] p = path.substring("/api/v10/".length()).split("/");
    JsonElement answer = null;
    int status = 200;
    try {
      byte[] body = ex.getRequestBody().readAllBytes();
      // Every route needs the bot token here, including interaction callbacks, which Discord
      // accepts without an Authorization header.
      if (!("Bot " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) throw new Fail(401, 0, "401: Unauthorized");
      if (route(method, p, "POST", "channels", "*", "messages")) answer = post(channel(p[1]), ex.getRequestHeaders().getFirst("Content-Type"), body);
      else if (route(method, p, "PATCH", "channels", "*", "messages", "*")) answer = edit(channel(p[1]), p[3], json(body));
      else if (route(method, p, "GET", "guilds", "*", "roles")) {
        if (!p[1].equals(guildId)) throw new Fail(404, 10004, "Unknown Guild");
        answer = guild.get("roles");
      } else if (route(method, p, "POST", "interactions", "*", "*", "callback")) {
        callback(p[1], p[2], json(body));
        status = 204;
      } else throw new Fail(404, 0, "404: Not Found");
    } catch (IOException | RuntimeException e) {
      Fail fail = e instanceof Fail f ? f : new Fail(400, 50035, "Invalid Form Body: " + e);
      print("rejected " + method + " " + path + ": " + fail.status + " " + fail.getMessage());
      answer = obj("message", fail.getMessage(), "code", fail.code);
      status = fail.status;
    }
    byte[] out = answer == null ? new byte[0] : answer.toString().getBytes(UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json");
    ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
    ex.getResponseBody().write(out);
    ex.close();
  }

  private static boolean route(String method, String[] path, String want, String... pattern) {
    if (!method.equals(want) || path.length != pattern.length) return false;
    for (int i = 0; i < path.length; i++) if (!pattern[i].equals("*") && !pattern[i].equals(path[i])) return false;
    return true;
  }

  private String channel(String id) {
    if (!id.equals(channelId)) throw new Fail(404, 10003, "Unknown Channel");
    return id;
  }

  private JsonObject post(String channel, String contentType, byte[] body) throws IOException {
    JsonObject payload = null;
    Map<String, byte[]> files = new LinkedHashMap<>();
    if (contentType != null && contentType.startsWith("multipart/form-data")) {
      String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
      for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
        int head = part.indexOf("\r\n\r\n");
        if (head < 0) continue; // preamble and the closing "--"
        byte[] data = part.substring(head + 4, part.length() - 2).getBytes(ISO_8859_1);
        Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, head));
        if (file.find()) files.put(file.group(1), data);
        else if (part.substring(0, head).contains("name=\"payload_json\"")) payload = json(data);
      }
      if (payload == null) throw new Fail(400, 50035, "Invalid Form Body: no payload_json");
    } else payload = json(body);
    JsonObject m = obj("id", nextId(), "channel_id", channel, "content", str(payload, "content"), "author", bot,
        "embeds", payload.has("embeds") ? payload.get("embeds") : new JsonArray(),
        "components", payload.has("components") ? payload.get("components") : new JsonArray(), "attachments", new JsonArray());
    if (str(m, "content").isEmpty() && files.isEmpty() && m.getAsJsonArray("embeds").isEmpty() && m.getAsJsonArray("components").isEmpty())
      throw new Fail(400, 50006, "Cannot send an empty message");
    int number;
    synchronized (this) {
      number = store(m);
      for (Map.Entry<String, byte[]> f : files.entrySet()) {
        String saved = "attachments/" + number + "-" + f.getKey().replaceAll("[^A-Za-z0-9._-]", "_");
        Files.write(folder.resolve(saved), f.getValue());
        m.getAsJsonArray("attachments").add(obj("id", nextId(), "filename", f.getKey(), "size", f.getValue().length, "path", saved));
      }
    }
    print(describe("#" + number + " posted", m));
    JsonObject event = m.deepCopy();
    event.addProperty("guild_id", guildId);
    dispatch("MESSAGE_CREATE", event);
    return m;
  }

  private JsonObject edit(String channel, String id, JsonObject body) {
    int number = 0;
    synchronized (this) {
      for (int k = 1; k <= messages.size(); k++) if (str(messages.get(k - 1), "id").equals(id)) number = k;
    }
    if (number == 0) throw new Fail(404, 10008, "Unknown Message");
    // An edit is only printed and stored, and attachments cannot be changed; no MESSAGE_UPDATE
    // dispatch goes to the gateway, while Discord sends one.
    print(describe("#" + number + " edited", update(number, body)));
    return message(number);
  }

  private void callback(String id, String tok, JsonObject body) {
    Pending i = interactions.get(id);
    if (i == null || !i.token.equals(tok)) throw new Fail(404, 10062, "Unknown interaction");
    int type = body.get("type").getAsInt();
    JsonObject data = body.has("data") ? body.getAsJsonObject("data") : new JsonObject();
    // Deferred responses (types 5 and 6) are refused here although Discord accepts them, and no
    // followup or original-response webhook route exists.
    if (type != 4 && type != 7 && type != 9) throw new Fail(400, 50035, "Invalid interaction response type " + type);
    if (type == 7 && i.number == 0) throw new Fail(400, 50035, "No message to update");
    if (!interactions.remove(id, i)) throw new Fail(400, 40060, "Interaction has already been acknowledged.");
    // A type 4 reply is only printed: unlike Discord, it creates no channel message, fires no
    // MESSAGE_CREATE and cannot later be edited.
    if (type == 4) print("reply to " + i.member + ": " + str(data, "content"));
    else if (type == 7) print(describe("#" + i.number + " updated for " + i.member, update(i.number, data)));
    else {
      modals.put(i.member, new Pending(null, i.member, i.number, data));
      StringBuilder b = new StringBuilder("modal for " + i.member + ": " + str(data, "title"));
      for (JsonObject input : components(data, 4)) b.append("\n  input ").append(str(input, "label")).append(" (").append(str(input, "custom_id")).append(")");
      print(b.toString());
    }
  }

  private synchronized JsonObject update(int number, JsonObject changes) {
    JsonObject m = messages.get(number - 1);
    for (String key : List.of("content", "embeds", "components")) if (changes.has(key)) m.add(key, changes.get(key));
    return m.deepCopy();
  }

  private synchronized int store(JsonObject message) {
    messages.add(message);
    return messages.size();
  }

  private static String describe(String head, JsonObject m) {
    StringBuilder b = new StringBuilder(head).append(str(m, "content").isEmpty() ? ":" : ": " + str(m, "content"));
    for (JsonElement e : m.getAsJsonArray("embeds")) {
      b.append("\n  embed: ").append(str(e, "title"));
      if (e.getAsJsonObject().has("fields"))
        for (JsonElement f : e.getAsJsonObject().getAsJsonArray("fields")) b.append("\n  ").append(str(f, "name")).append(": ").append(str(f, "value"));
    }
    for (JsonObject button : components(m, 2))
      b.append("\n  [").append(str(button, "label")).append("] ").append(str(button, "custom_id")).append(disabled(button) ? " (disabled)" : "");
    for (JsonElement a : m.getAsJsonArray("attachments")) b.append("\n  attachment ").append(str(a, "path"));
    return b.toString();
  }

  /** The components of a type (2 button, 4 text input) in the action rows of a message or modal. */
  private static List<JsonObject> components(JsonObject holder, int type) {
    List<JsonObject> found = new ArrayList<>();
    if (holder.has("components"))
      for (JsonElement row : holder.getAsJsonArray("components"))
        for (JsonElement c : row.getAsJsonObject().getAsJsonArray("components"))
          if (c.getAsJsonObject().get("type").getAsInt() == type) found.add(c.getAsJsonObject());
    return found;
  }

  private static boolean disabled(JsonObject button) {
    return button.has("disabled") && button.get("disabled").getAsBoolean();
  }

  private JsonObject member(String name) {
    for (JsonElement m : guild.getAsJsonArray("members")) if (str(m, "username").equalsIgnoreCase(name)) return m.getAsJsonObject();
    return null;
  }

  private String nextId() {
    return Long.toString(ids.incrementAndGet());
  }

  private static JsonObject json(byte[] body) {
    return JsonParser.parseString(new String(body, UTF_8)).getAsJsonObject();
  }

  private static String str(JsonElement object, String key) {
    JsonElement value = object.getAsJsonObject().get(key);
    return value == null || value.isJsonNull() ? "" : value.getAsString();
  }

  /** A JSON object from key/value pairs (strings, numbers, booleans, null or JSON elements). */
  private static JsonObject obj(Object... pairs) {
    JsonObject o = new JsonObject();
    for (int i = 0; i < pairs.length; i += 2) o.add((String) pairs[i], GSON.toJsonTree(pairs[i + 1]));
    return o;
  }

  private static JsonArray arr(JsonElement item) {
    JsonArray a = new JsonArray();
    a.add(item);
    return a;
  }

  private synchronized void print(String entry) {
    System.out.println(entry);
    log.add(entry);
    notifyAll();
  }

  private final class Gateway extends WebSocketServer {
    final CompletableFuture<Void> started = new CompletableFuture<>();

    Gateway(SSLContext ssl) {
      super(new InetSocketAddress("127.0.0.2", 443));
      setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ssl));
      setReuseAddr(true);
    }

    String frame(int op, String type, Long s, JsonElement d) {
      return obj("op", op, "d", d, "s", s, "t", type).toString();
    }

    @Override
    public void onStart() {
      started.complete(null);
    }

    @Override
    public void onOpen(WebSocket c, ClientHandshake handshake) {
      c.send(frame(10, null, null, obj("heartbeat_interval", guild.has("heartbeat_interval") ? guild.get("heartbeat_interval").getAsLong() : 41250)));
      print("gateway: connected " + handshake.getResourceDescriptor());
    }

    @Override
    public void onMessage(WebSocket c, String text) {
      JsonObject p = JsonParser.parseString(text).getAsJsonObject();
      // Only heartbeat (1) and IDENTIFY (2) are handled; any other opcode, including Resume (6)
      // and presence update (3), closes the session with 4001, whereas Discord accepts those, and
      // a missed heartbeat never closes a session here.
      int op = p.get("op").getAsInt();
      if (op == 1) c.send(frame(11, null, null, null));
      else if (op == 2 && p.get("d").isJsonObject() && token.equals(str(p.get("d"), "token"))) {
        // The IDENTIFY intents are ignored and every event goes to every identified session; also
        // no GUILD_CREATE ever follows this READY, so unlike Discord the guild listed as
        // unavailable stays so.
        JsonObject ready = obj("v", 10, "user", bot, "session_id", UUID.randomUUID().toString().replace("-", ""),
            "resume_gateway_url", "wss://gateway.discord.gg", "guilds", arr(obj("id", guildId, "unavailable", true)));
        synchronized (this) {
          c.setAttachment(new AtomicLong(1));
          c.send(frame(0, "READY", 1L, ready));
        }
        print("gateway: IDENTIFY #" + identifies.incrementAndGet() + " accepted, READY sent");
      } else if (op == 2) {
        print("gateway: IDENTIFY with a wrong token, closed 4004");
        c.close(4004, "Authentication failed.");
      } else c.close(4001, "Unknown opcode.");
    }

    /** Sends a dispatch (op 0) with the session's next sequence number to every identified session. */
    synchronized int dispatch(String type, JsonObject data) {
      int n = 0;
      for (WebSocket c : getConnections()) {
        AtomicLong s = c.getAttachment();
        if (s != null && c.isOpen()) {
          c.send(frame(0, type, s.incrementAndGet(), data));
          n++;
        }
      }
      return n;
    }

    int reconnect() {
      int n = 0;
      for (WebSocket c : getConnections())
        if (c.isOpen()) {
          c.send(frame(7, null, null, null));
          n++;
        }
      return n;
    }

    @Override
    public void onClose(WebSocket c, int code, String reason, boolean remote) {
      print("gateway: session closed " + code + (reason == null || reason.isEmpty() ? "" : " " + reason));
    }

    @Override
    public void onError(WebSocket c, Exception e) {
      if (c == null && !started.isDone()) started.completeExceptionally(e);
      else print("gateway: error " + e);
    }
  }
}
