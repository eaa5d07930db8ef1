/*
 * Connects the anti-cheat to a single Discord channel. The static entry points hand flags,
 * suspicious-client notices and screenshots to the one active Bot, which posts embeds with buttons
 * over the REST API and listens on the gateway WebSocket for button presses, modal submissions and
 * "!" text commands. Each posted notice stores a FlagAction under a random ID that every button's
 * custom_id carries, so a later click can find its player until the 24-hour lifetime ends. Gateway
 * frames are handled on the bot's scheduler thread, and bans, kicks, broadcasts and commands go to
 * the server thread through server.execute. start must run before reports do anything, and stop or
 * a later start closes the previous bot.
 */
package dev.samir.aceanticheat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongConsumer;

import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3336;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

/** Sends flags to Discord and executes validated moderation button/modal choices. */
final class DiscordFlagReporter {
  private static final Logger LOGGER = LogUtils.getLogger();
  /**
   * Lifetime added to the creation time to get each FlagAction.expiresAt: 24 hours is 86,400,000
   * ms. The value is checked both by the periodic sweep and again when a button is pressed.
   */
  private static final long ACTION_LIFETIME_MILLIS = TimeUnit.HOURS.toMillis(24);
  /**
   * Null while Discord is disabled, misconfigured or stopped. Callers copy it into a local first,
   * because stopBot can clear it at any time from another thread.
   */
  private static volatile Bot bot;

  private DiscordFlagReporter() {}

  static void start(MinecraftServer server) {
    // Closes any earlier bot first, so a restart or reload never leaves two gateway connections or
    // two schedulers running.
    stopBot();
    if (!ServerConfig.DISCORD_ENABLED.get()) return;
    String environmentToken = System.getenv("ACEANTICHEAT_DISCORD_TOKEN");
    // A non-blank environment token takes precedence over the configured token. Either one is
    // trimmed, so stray whitespace from a file or shell does not break the Authorization header.
    String token =
        environmentToken == null || environmentToken.isBlank()
            ? ServerConfig.DISCORD_BOT_TOKEN.get().trim()
            : environmentToken.trim();
    String channelId = ServerConfig.DISCORD_CHANNEL_ID.get().trim();
    // A blank token or channel leaves bot null, so every report call quietly does nothing.
    if (token.isBlank() || channelId.isBlank()) {
      LOGGER.warn("ACE AntiCheat Discord integration is enabled but its token or channel ID is missing");
      return;
    }
    // The field is assigned before start so reports that arrive while the gateway is still
    // connecting can already post over REST.
    bot = new Bot(server, token, channelId);
    bot.start();
  }

  static void reload(MinecraftServer server) {
    // The screenshot policy is pushed out before the bot is rebuilt with the freshly loaded
    // settings.
    RemoteScreenshotServer.broadcastPolicy(server);
    start(server);
  }

  static void stop(MinecraftServer server) {
    // Pending enforcement state is reset along with the bot, so nothing is left waiting on a
    // Discord decision that can no longer arrive.
    Enforcement.reset();
    stopBot();
  }

  static void report(class_3222 player, String reason) {
    // An empty whitelist kind means the posted flag gets no Unflag button.
    report(player, reason, "", List.of());
  }

  static void report(
      class_3222 player, String reason, String whitelistKind, List<String> indicators) {
    // Reading the volatile once means a stopBot that runs between the null check and the call
    // cannot cause a NullPointerException.
    Bot active = bot;
    if (active != null) active.postFlag(player, reason, whitelistKind, indicators);
  }

  static void reportSuspicious(class_3222 player, String controls) {
    reportSuspicious(player, controls, List.of());
  }

  static void reportSuspicious(
      class_3222 player, String controls, List<String> keybinds) {
    Bot active = bot;
    if (active != null) active.postSuspiciousControls(player, controls, keybinds);
  }

  static void reportScreenshot(class_3222 admin, class_3222 target, byte[] pngBytes) {
    Bot active = bot;
    // The screenshot setting is read at call time, so turning it off drops uploads even while the
    // bot keeps running.
    if (ServerConfig.SCREENSHOTS_ENABLED.get() && active != null) {
      // The requester is named by its profile name.
      active.postScreenshot(admin.method_7334().getName(), target, pngBytes);
    }
  }

  static void reportScreenshot(String requesterName, class_3222 target, byte[] pngBytes) {
    Bot active = bot;
    if (ServerConfig.SCREENSHOTS_ENABLED.get() && active != null) {
      active.postScreenshot(requesterName, target, pngBytes);
    }
  }

  static boolean isActive() {
    // True from a successful start until stop. It says nothing about whether the gateway socket is
    // actually connected.
    return bot != null;
  }

  private static void stopBot() {
    Bot active = bot;
    // The shared field is cleared before close so new reports stop reaching a bot that is shutting
    // down.
    bot = null;
    if (active != null) active.close();
  }

  /**
   * Holds the state for one token and channel: one HTTP client, one scheduler thread and the map
   * of open actions. WebSocket callbacks arrive on HttpClient threads, and the work is passed on
   * to the scheduler.
   */
  private static final class Bot implements WebSocket.Listener {
    private static final URI GATEWAY = URI.create("wss://gateway.discord.gg/?v=10&encoding=json");
    private static final String API = "https://discord.com/api/v10";
    /**
     * Discord permission bits. For example, a permission value of 6 has both the kick bit (2) and
     * the ban bit (4) set.
     */
    private static final long KICK_MEMBERS = 1L << 1;
    private static final long BAN_MEMBERS = 1L << 2;
    private static final long ADMINISTRATOR = 1L << 3;

    private final MinecraftServer server;
    private final String token;
    private final String channelId;
    private final HttpClient http =
        HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).build();
    /**
     * This single thread runs the purge sweep, heartbeats, reconnects and all gateway message
     * handling, so these never overlap with each other. The thread is a daemon so it cannot keep
     * the JVM alive.
     */
    private final ScheduledExecutorService scheduler =
        Executors.newSingleThreadScheduledExecutor(
            runnable -> {
              Thread thread = new Thread(runnable, "AceAntiCheat-Discord");
              thread.setDaemon(true);
              return thread;
            });
    /**
     * Keyed by the 32-hex action ID. It is concurrent because the server thread inserts entries
     * while the scheduler thread reads and removes them.
     */
    private final Map<String, FlagAction> actions = new ConcurrentHashMap<>();
    /**
     * The last gateway sequence number seen. The value -1 means none has arrived yet, and
     * heartbeats then send a null.
     */
    private final AtomicLong sequence = new AtomicLong(-1);
    /**
     * Ensures at most one reconnect is waiting, even when onError and onClose both fire for the
     * same failure.
     */
    private final AtomicBoolean reconnectPending = new AtomicBoolean();
    /**
     * Collects the fragments of a text message until its last part arrives. It is guarded by its
     * own monitor.
     */
    private final StringBuilder incoming = new StringBuilder();
    private volatile WebSocket socket;
    private volatile boolean closed;

    private Bot(MinecraftServer server, String token, String channelId) {
      this.server = server;
      this.token = token;
      this.channelId = channelId;
    }

    private void start() {
      connect();
      // The first sweep runs ten minutes after start and then every ten minutes, independently of
      // whether the gateway connected.
      scheduler.scheduleAtFixedRate(this::purgeExpired, 10, 10, TimeUnit.MINUTES);
    }

    private void connect() {
      // Once close has run, no new socket is opened, which ends the reconnect loop.
      if (closed) return;
      http.newWebSocketBuilder()
          .connectTimeout(Duration.ofSeconds(15))
          .buildAsync(GATEWAY, this)
          .whenComplete(
              (connected, error) -> {
                if (error != null) {
                  LOGGER.warn("ACE AntiCheat could not connect to the Discord gateway: {}", error.getMessage());
                  scheduleReconnect();
                } else {
                  socket = connected;
                  // Clearing the flag here lets a later failure schedule a new reconnect.
                  reconnectPending.set(false);
                }
              });
    }

    private void postFlag(
        class_3222 player, String reason, String whitelistKind, List<String> indicators) {
      // The sweep runs here as well, so the map stays bounded between the ten-minute passes.
      purgeExpired();
      // Dropping the dashes leaves 32 hex characters. Even the longest custom_id, "cf:whitelist:"
      // plus the ID, is 45 characters, well inside Discord's 100-character limit.
      String actionId = UUID.randomUUID().toString().replace("-", "");
      actions.put(
          actionId,
          new FlagAction(
              player.method_5667(),
              player.method_7334().getName(),
              reason,
              System.currentTimeMillis() + ACTION_LIFETIME_MILLIS,
              whitelistKind,
              indicators));
      JsonObject embed = new JsonObject();
      embed.addProperty("title", "ACE AntiCheat detection");
      embed.addProperty("color", 0xE74C3C);
      embed.addProperty("description", "A player was flagged and is pending enforcement.");
      JsonArray fields = new JsonArray();
      fields.add(field("Player", player.method_7334().getName(), true));
      fields.add(field("UUID", player.method_5667().toString(), false));
      fields.add(field("Reason", reason, false));
      fields.add(field("Position", String.format("%s: %.1f, %.1f, %.1f", player.method_37908().method_27983().method_29177(), player.method_23317(), player.method_23318(), player.method_23321()), false));
      // Shows the configured wait when moderators are expected to act, and otherwise a fixed 5
      // seconds.
      int timeoutSeconds =
          ServerConfig.WAIT_FOR_DISCORD_ACTION.get()
              ? ServerConfig.DISCORD_ACTION_TIMEOUT_SECONDS.get()
              : 5;
      // Whole seconds since the epoch plus the timeout. For example, 1_000_000_750 ms becomes
      // 1_000_000 s, and with a 5-second timeout 1_000_005, which Discord renders as a relative
      // time through the <t:...:R> tag.
      long deadlineEpochSeconds = (System.currentTimeMillis() / 1_000L) + timeoutSeconds;
      fields.add(
          field(
              "Enforcement timer",
              "<t:" + deadlineEpochSeconds + ":R> (" + timeoutSeconds + " seconds)",
              false));
      embed.add("fields", fields);

      JsonObject body = new JsonObject();
      JsonArray embeds = new JsonArray();
      embeds.add(embed);
      body.add("embeds", embeds);
      body.add(
          "components",
          actionRows(
              actionId, false, actions.get(actionId).whitelistKind));
      // Only the request is sent. The message ID is not captured here; it is learned later, when a
      // button on that message is pressed.
      request("POST", "/channels/" + channelId + "/messages", body);
    }

    private void postSuspiciousControls(
        class_3222 player, String controls, List<String> keybinds) {
      // Uses the same action-and-buttons scheme as postFlag, but shows no enforcement timer.
      String actionId = UUID.randomUUID().toString().replace("-", "");
      actions.put(
          actionId,
          new FlagAction(
              player.method_5667(),
              player.method_7334().getName(),
              controls,
              System.currentTimeMillis() + ACTION_LIFETIME_MILLIS,
              keybinds.isEmpty() ? "" : IndicatorWhitelist.KEYBIND,
              keybinds));
      JsonObject embed = new JsonObject();
      embed.addProperty("title", "Suspicious client indicators detected");
      embed.addProperty("color", 0xFFA500);
      embed.addProperty(
          "description",
          "Informational keybind or loaded resource-pack match. "
              + "No automatic enforcement was applied.");
      JsonArray fields = new JsonArray();
      fields.add(field("Player", player.method_7334().getName(), true));
      fields.add(field("UUID", player.method_5667().toString(), false));
      fields.add(field("Matches", controls, false));
      fields.add(field("Position", String.format("%s: %.1f, %.1f, %.1f", player.method_37908().method_27983().method_29177(), player.method_23317(), player.method_23318(), player.method_23321()), false));
      embed.add("fields", fields);

      JsonObject body = new JsonObject();
      JsonArray embeds = new JsonArray();
      embeds.add(embed);
      body.add("embeds", embeds);
      body.add(
          "components",
          actionRows(
              actionId, false, actions.get(actionId).whitelistKind));
      request("POST", "/channels/" + channelId + "/messages", body);
    }

    private void postScreenshot(String requesterName, class_3222 target, byte[] pngBytes) {
      // Every character outside letters, digits, underscore and hyphen becomes "_". For example,
      // "Mr.Steve" becomes "Mr_Steve". The millisecond suffix keeps repeated screenshots of one
      // player distinct.
      String safeName = target.method_7334().getName().replaceAll("[^A-Za-z0-9_-]", "_");
      String fileName = "aceanticheat-" + safeName + "-" + System.currentTimeMillis() + ".png";
      JsonObject embed = new JsonObject();
      embed.addProperty("title", "Remote screenshot received");
      embed.addProperty("color", 0x3498DB);
      embed.addProperty(
          "description", "A validated Minecraft screenshot requested by a server administrator.");
      JsonArray fields = new JsonArray();
      fields.add(field("Administrator", requesterName, true));
      fields.add(field("Player", target.method_7334().getName(), true));
      fields.add(field("UUID", target.method_5667().toString(), false));
      embed.add("fields", fields);
      JsonObject image = new JsonObject();
      image.addProperty("url", "attachment://" + fileName);
      embed.add("image", image);

      JsonObject attachment = new JsonObject();
      // ID 0 pairs this metadata with the "files[0]" part that requestMultipart writes.
      attachment.addProperty("id", 0);
      attachment.addProperty("filename", fileName);
      attachment.addProperty("description", "Minecraft screenshot of " + target.method_7334().getName());
      JsonArray attachments = new JsonArray();
      attachments.add(attachment);

      JsonObject body = new JsonObject();
      JsonArray embeds = new JsonArray();
      embeds.add(embed);
      body.add("embeds", embeds);
      body.add("attachments", attachments);
      requestMultipart("/channels/" + channelId + "/messages", body, fileName, pngBytes);
    }

    private static JsonObject field(String name, String value, boolean inline) {
      JsonObject field = new JsonObject();
      field.addProperty("name", name);
      // Values are cut to 1,000 characters, under Discord's 1,024 limit for field values. For
      // example, a 1,200-character reason keeps its first 1,000 characters.
      field.addProperty("value", value.length() > 1_000 ? value.substring(0, 1_000) : value);
      field.addProperty("inline", inline);
      return field;
    }

    @Override
    public void onOpen(WebSocket webSocket) {
      // Set here, before any frame arrives, so that the IDENTIFY sent on HELLO has a socket.
      socket = webSocket;
      // Flow control asks for one message at a time, and onText requests the next one after taking
      // each.
      webSocket.request(1);
    }

    @Override
    public CompletionStage<?> onText(
        WebSocket webSocket, CharSequence data, boolean last) {
      // Fragments are appended under the lock. On the last fragment the whole text is copied out
      // and the buffer is emptied, so the next message starts clean.
      synchronized (incoming) {
        incoming.append(data);
        if (last) {
          String message = incoming.toString();
          incoming.setLength(0);
          // Handling is queued on the single scheduler thread, so messages are processed one at a
          // time and in arrival order, away from the WebSocket thread.
          scheduler.execute(() -> handleGateway(message));
        }
      }
      webSocket.request(1);
      return null;
    }

    @Override
    public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
      // Any close, including one the gateway starts, leads to a reconnect unless the bot has been
      // closed.
      scheduleReconnect();
      return null;
    }

    @Override
    public void onError(WebSocket webSocket, Throwable error) {
      // Errors that follow a deliberate close are not logged, but scheduleReconnect still checks
      // closed itself.
      if (!closed) LOGGER.warn("ACE AntiCheat Discord gateway error: {}", error.getMessage());
      scheduleReconnect();
    }

    private void handleGateway(String message) {
      try {
        JsonObject payload = JsonParser.parseString(message).getAsJsonObject();
        // Only frames with a non-null "s" update the sequence. A frame with no "s" at all throws
        // here and is caught below.
        if (!payload.get("s").isJsonNull()) sequence.set(payload.get("s").getAsLong());
        int opcode = payload.get("op").getAsInt();
        // Opcode 10 is HELLO. The first heartbeat is sent one full interval later, and IDENTIFY
        // goes out at once over the socket that onOpen stored.
        if (opcode == 10) {
          long interval = payload.getAsJsonObject("d").get("heartbeat_interval").getAsLong();
          scheduler.scheduleAtFixedRate(this::heartbeat, interval, interval, TimeUnit.MILLISECONDS);
          identify();
        } else if (opcode == 0
            && "INTERACTION_CREATE".equals(payload.get("t").getAsString())) {
          handleInteraction(payload.getAsJsonObject("d"));
        } else if (opcode == 0
            && "MESSAGE_CREATE".equals(payload.get("t").getAsString())) {
          handleMessage(payload.getAsJsonObject("d"));
        } else if (opcode == 7 || opcode == 9) {
          WebSocket current = socket;
          if (current != null) current.abort();
          scheduleReconnect();
        }
      } catch (RuntimeException exception) {
        // Missing or badly typed fields, such as a frame with no "op", end up here and the frame
        // is dropped.
        LOGGER.warn("ACE AntiCheat ignored an invalid Discord gateway payload: {}", exception.getMessage());
      }
    }

    private void identify() {
      JsonObject data = new JsonObject();
      data.addProperty("token", token);
      // GUILDS, GUILD_MESSAGES and MESSAGE_CONTENT intents.
      data.addProperty("intents", 1 | (1 << 9) | (1 << 15));
      JsonObject properties = new JsonObject();
      // The identify properties describe the connecting client; only "os" comes from the running
      // JVM.
      properties.addProperty("os", System.getProperty("os.name"));
      properties.addProperty("browser", "aceanticheat");
      properties.addProperty("device", "aceanticheat");
      data.add("properties", properties);
      sendGateway(2, data);
    }

    private void heartbeat() {
      if (closed) return;
      JsonObject payload = new JsonObject();
      payload.addProperty("op", 1);
      // Sends op 1 with the last sequence, or a JSON null before any dispatch has been numbered.
      if (sequence.get() < 0) payload.add("d", null);
      else payload.addProperty("d", sequence.get());
      WebSocket current = socket;
      if (current != null) current.sendText(payload.toString(), true);
    }

    private void sendGateway(int opcode, JsonObject data) {
      JsonObject payload = new JsonObject();
      payload.addProperty("op", opcode);
      payload.add("d", data);
      WebSocket current = socket;
      // With no socket yet, the payload is silently dropped.
      if (current != null) current.sendText(payload.toString(), true);
    }

    private void handleInteraction(JsonObject interaction) {
      // Interactions from other channels are ignored and get no response at all.
      if (!channelId.equals(string(interaction, "channel_id"))) return;
      String interactionId = string(interaction, "id");
      String interactionToken = string(interaction, "token");
      // Permission is checked before the custom_id is parsed, so unauthorised users get the same
      // refusal for every button.
      if (!authorized(interaction)) {
        respond(
            interactionId,
            interactionToken,
            ephemeral("You need the Ban Members permission to use these controls."));
        return;
      }
      int type = interaction.get("type").getAsInt();
      JsonObject data = interaction.getAsJsonObject("data");
      String customId = string(data, "custom_id");
      // A limit of 3 keeps the action ID whole. For example, "cf:whitelist:ab12" splits into "cf",
      // "whitelist" and "ab12".
      String[] parts = customId.split(":", 3);
      if (parts.length != 3 || !"cf".equals(parts[0])) return;
      FlagAction action = actions.get(parts[2]);
      // Expiry is checked again here because the sweep can lag by up to ten minutes. Removing the
      // entry means later clicks also get the expired reply.
      if (action == null || action.expiresAt < System.currentTimeMillis()) {
        actions.remove(parts[2]);
        respond(interactionId, interactionToken, ephemeral("This flag action has expired or was already handled."));
        return;
      }

      // Type 3 is a button press. A press whose kind matches no branch, such as "whitelist" with a
      // blank kind, gets no response.
      if (type == 3) {
        JsonObject message = interaction.getAsJsonObject("message");
        // The message ID is remembered so that, after a modal is submitted, disableMessage can
        // grey out the buttons on this message.
        if (message != null) action.messageId = string(message, "id");
        if ("ignore".equals(parts[1])) {
          // The action is removed before the reply, so a second click on the same message finds
          // nothing and reports it as handled.
          actions.remove(parts[2]);
          String actor = discordActor(interaction);
          server.execute(
              () -> {
                Enforcement.clear(action.playerId);
                ModerationHistory.record(
                    action.playerId, action.playerName, "DO_NOTHING", actor, action.reason);
              });
          respond(interactionId, interactionToken, updateButtons(parts[2], action.whitelistKind));
        } else if ("ban".equals(parts[1])) {
          // Only the modal is opened here. The action stays in the map until the modal is
          // submitted, so cancelling the modal leaves the buttons usable.
          respond(
              interactionId,
              interactionToken,
              modal("banmodal", parts[2], "Ban " + action.playerName, "reason", "Ban reason", "Cheating"));
        } else if ("msg".equals(parts[1])) {
          respond(
              interactionId,
              interactionToken,
              modal("msgmodal", parts[2], "Broadcast server message", "message", "Message", ""));
        } else if ("screenshot".equals(parts[1])) {
          String actor = discordActor(interaction);
          // The action is kept, so the screenshot button can be pressed again for the same flag.
          server.execute(() -> requestScreenshot(action.playerId, action.playerName, actor));
          respond(
              interactionId,
              interactionToken,
              ephemeral("Screenshot request sent to the Minecraft server."));
        } else if ("whitelist".equals(parts[1]) && !action.whitelistKind.isBlank()) {
          actions.remove(parts[2]);
          String actor = discordActor(interaction);
          int added =
              IndicatorWhitelist.add(action.whitelistKind, action.whitelistIndicators);
          server.execute(
              () -> {
                Enforcement.clear(action.playerId);
                AceAntiCheat.clearControlReport(action.playerId);
                ModerationHistory.record(
                    action.playerId,
                    action.playerName,
                    "WHITELIST_" + action.whitelistKind.toUpperCase(Locale.ROOT),
                    actor,
                    String.join(", ", action.whitelistIndicators));
              });
          LOGGER.info(
              "Discord moderator {} whitelisted {} ACE indicator(s) kind={} values={}",
              actor,
              added,
              action.whitelistKind,
              action.whitelistIndicators);
          respond(interactionId, interactionToken, updateButtons(parts[2], action.whitelistKind));
        }
      } else if (type == 5 && ("banmodal".equals(parts[1]) || "msgmodal".equals(parts[1]))) {
        // The text input ID must match the one each modal was built with: "reason" for bans and
        // "message" for broadcasts.
        String inputId = "banmodal".equals(parts[1]) ? "reason" : "message";
        String value = modalValue(data, inputId).trim();
        // A blank value keeps the action, so the moderator can open the modal and try again.
        if (value.isEmpty()) {
          respond(interactionId, interactionToken, ephemeral("A value is required."));
          return;
        }
        // The action is removed before the work is handed to the server, so a duplicate submission
        // reports it as expired.
        actions.remove(parts[2]);
        String actor = discordActor(interaction);
        if ("banmodal".equals(parts[1])) {
          server.execute(() -> ban(action, value, actor));
        } else {
          server.execute(() -> broadcast(action, value, actor));
        }
        // The modal reply cannot edit the original message, so its buttons are disabled with a
        // separate PATCH.
        disableMessage(
            action.messageId, parts[2], action.whitelistKind);
        respond(interactionId, interactionToken, ephemeral("Action sent to the Minecraft server."));
      }
    }

    private boolean authorized(JsonObject interaction) {
      JsonObject member = interaction.getAsJsonObject("member");
      // A missing member object, as in a direct message, or missing permissions both deny access.
      if (member == null || !member.has("permissions")) return false;
      try {
        // Permissions arrive as a decimal string and are parsed as unsigned, so the high bit of
        // the 64-bit mask cannot make the number negative. For example, "4" sets the ban bit and
        // is allowed, while "2" (kick only) is refused.
        long permissions = Long.parseUnsignedLong(member.get("permissions").getAsString());
        return (permissions & BAN_MEMBERS) != 0 || (permissions & ADMINISTRATOR) != 0;
      } catch (NumberFormatException exception) {
        return false;
      }
    }

    private void handleMessage(JsonObject message) {
      if (!channelId.equals(string(message, "channel_id"))) return;
      JsonObject author = message.getAsJsonObject("author");
      // Bot authors are ignored, which also keeps the bot from reacting to its own replies.
      if (author == null || (author.has("bot") && author.get("bot").getAsBoolean())) return;
      String content = string(message, "content").trim();
      if (!content.startsWith("!")) return;
      // A limit of 3 keeps the rest of the line as one reason. For example, "!ban Steve being
      // rude" gives "!ban", "Steve" and "being rude".
      String[] parts = content.split("\\s+", 3);
      String command = parts[0].toLowerCase(Locale.ROOT);
      // Any other "!" text is ignored without a reply.
      if (!"!ban".equals(command)
          && !"!kick".equals(command)
          && !"!screenshot".equals(command)
          && !"!modlist".equals(command)
          && !"!rc".equals(command)
          && !"!status".equals(command)
          && !"!history".equals(command)
          && !"!reload".equals(command)
          && !"!help".equals(command)
          && !"!flagtest".equals(command)) return;
      boolean optionalPlayer =
          "!history".equals(command) || "!reload".equals(command) || "!help".equals(command);
      // This usage reply is sent before any permission check, so any user can trigger it. For
      // example, "!kick" alone returns "Usage: `!kick <online-player> [reason]`".
      if (!optionalPlayer && (parts.length < 2 || parts[1].isBlank())) {
        boolean noReason =
            "!screenshot".equals(command)
                || "!modlist".equals(command)
                || "!rc".equals(command)
                || "!status".equals(command);
        postText(
            "Usage: `"
                + command
                + " <online-player>"
                + (noReason ? "`" : " [reason]`"));
        return;
      }
      String guildId = string(message, "guild_id");
      JsonObject member = message.getAsJsonObject("member");
      // Without a guild and member there are no roles to check, so the command is dropped
      // silently.
      if (guildId.isBlank() || member == null) return;
      authorizeMessage(
          guildId,
          member,
          permissions -> {
            // !ban needs the ban bit and !reload needs Administrator; every other command,
            // including !help and !history, needs the kick bit. Administrator passes every
            // command. For example, a mask of 2 sent with !ban is tested against 4, fails both
            // tests and is refused.
            long required = "!ban".equals(command) ? BAN_MEMBERS : KICK_MEMBERS;
            // !reload requires Administrator.
            if ("!reload".equals(command)) required = ADMINISTRATOR;
            if ((permissions & ADMINISTRATOR) == 0 && (permissions & required) == 0) {
              postText("You do not have permission to use `" + command + "`.");
              return;
            }
            String actor = string(author, "username");
            String playerName = parts.length >= 2 ? parts[1] : "";
            String value = parts.length >= 3 ? parts[2].trim() : "";
            // The actual work happens on the server thread, because it reads and changes game
            // state.
            server.execute(() -> executeMessageCommand(command, playerName, value, actor));
          });
    }

    /**
     * Builds the member's permission mask itself. It fetches the guild's roles and ORs the bits of
     * every role the member holds.
     */
    private void authorizeMessage(String guildId, JsonObject member, LongConsumer consumer) {
      HttpRequest request =
          HttpRequest.newBuilder(URI.create(API + "/guilds/" + guildId + "/roles"))
              .timeout(Duration.ofSeconds(20))
              .header("Authorization", "Bot " + token)
              .GET()
              .build();
      http.sendAsync(request, HttpResponse.BodyHandlers.ofString())
          .thenAccept(
              response -> {
                // If the role fetch fails, the command is dropped without any reply to the
                // channel.
                if (response.statusCode() < 200 || response.statusCode() >= 300) return;
                long permissions = 0;
                JsonArray memberRoles =
                    member.has("roles") ? member.getAsJsonArray("roles") : new JsonArray();
                JsonArray roles = JsonParser.parseString(response.body()).getAsJsonArray();
                for (int index = 0; index < roles.size(); index++) {
                  JsonObject role = roles.get(index).getAsJsonObject();
                  String roleId = string(role, "id");
                  // The role whose ID equals the guild ID is Discord's @everyone role, so its bits
                  // always count. For example, an @everyone mask of 0 plus a member role with mask
                  // 2 gives 2.
                  boolean selected = guildId.equals(roleId);
                  for (int memberIndex = 0; !selected && memberIndex < memberRoles.size(); memberIndex++) {
                    selected = roleId.equals(memberRoles.get(memberIndex).getAsString());
                  }
                  if (selected) {
                    permissions |= Long.parseUnsignedLong(string(role, "permissions"));
                  }
                }
                consumer.accept(permissions);
              })
          .exceptionally(
              error -> {
                LOGGER.warn(
                    "ACE AntiCheat could not authorize a Discord command: {}", error.getMessage());
                return null;
              });
    }

    /**
     * Runs on the server thread through server.execute. Commands that need a player only reach it
     * after the name was checked to be present.
     */
    private void executeMessageCommand(
        String command, String playerName, String value, String actor) {
      if ("!help".equals(command)) {
        postText(
            "**ACE AntiCheat commands**\n"
                + "`!status <player>` client/enforcement status\n"
                + "`!screenshot <player>` consent-authorized screenshot\n"
                + "`!modlist <player>` reported mods\n"
                + "`!rc <player>` reported resource packs\n"
                + "`!history [player]` moderation history\n"
                + "`!flagtest <player>` trigger the normal test-flag flow\n"
                + "`!reload` reload ACE config and Discord\n"
                + "`!kick <player> [reason]`\n"
                + "`!ban <player> [reason]`");
        return;
      }
      if ("!history".equals(command)) {
        postHistory(playerName);
        return;
      }
      // The reply is queued before DiscordFlagReporter.reload stops this bot and starts a new one
      // with the reloaded settings.
      if ("!reload".equals(command)) {
        String result = ServerConfig.reload();
        ModerationHistory.record(null, "", "CONFIG_RELOAD", actor, result);
        postText("ACE reload complete: " + safeDiscord(result));
        DiscordFlagReporter.reload(server);
        return;
      }
      // Names match case-insensitively, and the first online match wins.
      class_3222 target = server.method_3760().method_14571().stream()
              .filter(player -> player.method_7334().getName().equalsIgnoreCase(playerName))
              .findFirst()
              .orElse(null);
      if (target == null) {
        postText("Minecraft player `" + safeDiscord(playerName) + "` is not online.");
        return;
      }
      if ("!flagtest".equals(command)) {
        // Players exempt from checks are never flagged, even on a test request.
        if (ServerConfig.isIgnored(target.method_5667())) {
          postText("`" + safeDiscord(target.method_7334().getName()) + "` is exempt from ACE checks.");
        } else {
          Enforcement.flag(target, "ACE AntiCheat Discord test");
          postText("Triggered the normal ACE test-flag flow for `"
              + safeDiscord(target.method_7334().getName()) + "`.");
        }
      } else if ("!status".equals(command)) {
        postStatus(target);
      } else if ("!screenshot".equals(command)) {
        requestScreenshot(target.method_5667(), target.method_7334().getName(), actor);
      } else if ("!modlist".equals(command) || "!rc".equals(command)) {
        postClientList(target, "!modlist".equals(command));
      } else if ("!kick".equals(command)) {
        String reason = value.isBlank() ? "Kicked through ACE Discord moderation" : value;
        // Pending enforcement is cleared before the kick, so no timed action fires later for this
        // player.
        Enforcement.clear(target.method_5667());
        target.field_13987.method_52396(class_2561.method_43470(reason));
        ModerationHistory.record(target.method_5667(), target.method_7334().getName(), "KICK", actor, reason);
        postText("Kicked `" + safeDiscord(target.method_7334().getName()) + "`: " + safeDiscord(reason));
        LOGGER.warn(
            "Discord moderator {} kicked player={} uuid={} reason={}",
            actor,
            target.method_7334().getName(),
            target.method_5667(),
            reason);
      } else {
        String reason = value.isBlank() ? "Cheating" : value;
        // Builds a throwaway FlagAction that is never stored, so the ban path is shared with the
        // modal flow.
        ban(
            new FlagAction(
                target.method_5667(),
                target.method_7334().getName(),
                reason,
                System.currentTimeMillis() + ACTION_LIFETIME_MILLIS),
            reason,
            actor);
        postText("Banned `" + safeDiscord(target.method_7334().getName()) + "`: " + safeDiscord(reason));
      }
    }

    private void postStatus(class_3222 target) {
      PlayerClientData.Snapshot snapshot = PlayerClientData.get(target.method_5667());
      String name = target.method_7334().getName();
      // Shows "not received" until the client has sent its data. Otherwise it shows counts, for
      // example "12 mods, 3 resource packs".
      String report =
          snapshot == null
              ? "not received"
              : snapshot.mods().size()
                  + " mods, "
                  + snapshot.resourcePacks().size()
                  + " resource packs";
      postText(
          "**ACE status for `"
              + safeDiscord(name)
              + "`**\nUUID: `"
              + target.method_5667()
              + "`\nExempt: "
              + ServerConfig.isIgnored(target.method_5667())
              + "\nScreenshot consent: "
              + (snapshot != null && snapshot.screenshotConsent())
              + "\nClient report: "
              + report
              + "\nFlight detection: "
              + (ServerConfig.FLIGHT_DETECTION_ENABLED.get() ? "enabled" : "disabled")
              + "\nEnforcement: "
              + safeDiscord(Enforcement.status(target.method_5667())));
    }

    private void postHistory(String playerName) {
      // At most 25 entries are fetched. A blank name is passed through unchanged for the
      // unfiltered view.
      List<String> entries = ModerationHistory.recent(playerName, 25);
      String label = playerName.isBlank() ? "recent" : "for " + playerName;
      String history =
          entries.isEmpty() ? "No matching entries." : String.join("\n", entries);
      JsonObject payload = new JsonObject();
      payload.addProperty(
          "content",
          "ACE moderation history " + safeDiscord(label) + " (" + entries.size() + ")");
      JsonObject allowedMentions = new JsonObject();
      allowedMentions.add("parse", new JsonArray());
      payload.add("allowed_mentions", allowedMentions);
      // The history is sent as a text file, so long output is not cut by postText's
      // 1,900-character limit.
      requestTextAttachment(
          "/channels/" + channelId + "/messages",
          payload,
          "ace-moderation-history.txt",
          history.getBytes(StandardCharsets.UTF_8));
    }

    private void postClientList(class_3222 target, boolean mods) {
      PlayerClientData.Snapshot snapshot = PlayerClientData.get(target.method_5667());
      if (snapshot == null) {
        postText(
            "ACE has not received client data from `"
                + safeDiscord(target.method_7334().getName())
                + "`.");
        return;
      }
      // The same method serves both !modlist and !rc. The boolean picks the list, the label and
      // the file-name prefix.
      List<String> values = mods ? snapshot.mods() : snapshot.resourcePacks();
      String kind = mods ? "mod list" : "resource-pack list";
      String fileName =
          "ace-" + (mods ? "mods-" : "resource-packs-")
              + target.method_7334().getName().replaceAll("[^A-Za-z0-9_-]", "_")
              + ".txt";
      String content = values.isEmpty() ? "None reported" : String.join("\n", values);
      JsonObject payload = new JsonObject();
      payload.addProperty(
          "content",
          "ACE " + kind + " for `"
              + safeDiscord(target.method_7334().getName())
              + "` ("
              + values.size()
              + ")");
      JsonObject allowedMentions = new JsonObject();
      allowedMentions.add("parse", new JsonArray());
      payload.add("allowed_mentions", allowedMentions);
      requestTextAttachment(
          "/channels/" + channelId + "/messages",
          payload,
          fileName,
          content.getBytes(StandardCharsets.UTF_8));
    }

    private void requestScreenshot(UUID playerId, String playerName, String actor) {
      if (!ServerConfig.SCREENSHOTS_ENABLED.get()) {
        postText("ACE remote screenshots are disabled by the server configuration.");
        return;
      }
      // The player is looked up by UUID again because they may have left since the flag was
      // posted.
      class_3222 target = server.method_3760().method_14602(playerId);
      if (target == null) {
        postText("Minecraft player `" + safeDiscord(playerName) + "` is not online.");
        return;
      }
      // The failure message lists the possible causes, because the boolean result does not say
      // which one applied.
      if (RemoteScreenshotServer.requestFromDiscord(target, actor)) {
        postText("Requested a screenshot from `" + safeDiscord(playerName) + "`.");
      } else {
        postText("Could not request a screenshot from `" + safeDiscord(playerName) + "` because the player has not consented, is exempt, or already has a pending request.");
      }
    }

    private void postText(String content) {
      JsonObject body = new JsonObject();
      // Text is cut to 1,900 characters, below Discord's 2,000-character message limit. An empty
      // "parse" list keeps mentions in the text from notifying anyone.
      body.addProperty("content", content.length() > 1_900 ? content.substring(0, 1_900) : content);
      JsonObject allowedMentions = new JsonObject();
      allowedMentions.add("parse", new JsonArray());
      body.add("allowed_mentions", allowedMentions);
      request("POST", "/channels/" + channelId + "/messages", body);
    }

    private static String safeDiscord(String value) {
      // Backticks become apostrophes, so a value wrapped in inline code cannot close the span
      // early. Each "@" is followed by the fixed string in the second replacement.
      return value
          .replace("`", "'")
          .replace("@", "@\u00c3\u0192\u00c6\u2019\u00c3\u2020\u00e2\u20ac\u2122\u00c3\u0192\u00e2\u20ac\u00a0\u00c3\u00a2\u00e2\u201a\u00ac\u00e2\u201e\u00a2\u00c3\u0192\u00c6\u2019\u00c3\u00a2\u00e2\u201a\u00ac\u00c2\u00a0\u00c3\u0192\u00c2\u00a2\u00c3\u00a2\u00e2\u20ac\u0161\u00c2\u00ac\u00c3\u00a2\u00e2\u20ac\u017e\u00c2\u00a2\u00c3\u0192\u00c6\u2019\u00c3\u2020\u00e2\u20ac\u2122\u00c3\u0192\u00c2\u00a2\u00c3\u00a2\u00e2\u20ac\u0161\u00c2\u00ac\u00c3\u2026\u00c2\u00a1\u00c3\u0192\u00c6\u2019\u00c3\u00a2\u00e2\u201a\u00ac\u00c5\u00a1\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a2\u00c3\u0192\u00c6\u2019\u00c3\u2020\u00e2\u20ac\u2122\u00c3\u0192\u00e2\u20ac\u00a0\u00c3\u00a2\u00e2\u201a\u00ac\u00e2\u201e\u00a2\u00c3\u0192\u00c6\u2019\u00c3\u00a2\u00e2\u201a\u00ac\u00c5\u00a1\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a2\u00c3\u0192\u00c6\u2019\u00c3\u2020\u00e2\u20ac\u2122\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a2\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a2\u00c3\u0192\u00c2\u00a2\u00c3\u00a2\u00e2\u20ac\u0161\u00c2\u00ac\u00c3\u2026\u00c2\u00a1\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00ac\u00c3\u0192\u00c6\u2019\u00c3\u00a2\u00e2\u201a\u00ac\u00c2\u00a6\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a1\u00c3\u0192\u00c6\u2019\u00c3\u2020\u00e2\u20ac\u2122\u00c3\u0192\u00c2\u00a2\u00c3\u00a2\u00e2\u20ac\u0161\u00c2\u00ac\u00c3\u2026\u00c2\u00a1\u00c3\u0192\u00c6\u2019\u00c3\u00a2\u00e2\u201a\u00ac\u00c5\u00a1\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00ac\u00c3\u0192\u00c6\u2019\u00c3\u2020\u00e2\u20ac\u2122\u00c3\u0192\u00e2\u20ac\u00a0\u00c3\u00a2\u00e2\u201a\u00ac\u00e2\u201e\u00a2\u00c3\u0192\u00c6\u2019\u00c3\u00a2\u00e2\u201a\u00ac\u00c5\u00a1\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a2\u00c3\u0192\u00c6\u2019\u00c3\u2020\u00e2\u20ac\u2122\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a2\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a2\u00c3\u0192\u00c2\u00a2\u00c3\u00a2\u00e2\u201a\u00ac\u00c5\u00a1\u00c3\u201a\u00c2\u00ac\u00c3\u0192\u00e2\u20ac\u00a6\u00c3\u201a\u00c2\u00a1\u00c3\u0192\u00c6\u2019\u00c3\u00a2\u00e2\u201a\u00ac\u00c5\u00a1\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00ac\u00c3\u0192\u00c6\u2019\u00c3\u2020\u00e2\u20ac\u2122\u00c3\u0192\u00c2\u00a2\u00c3\u00a2\u00e2\u20ac\u0161\u00c2\u00ac\u00c3\u2026\u00c2\u00a1\u00c3\u0192\u00c6\u2019\u00c3\u00a2\u00e2\u201a\u00ac\u00c5\u00a1\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00b9");
    }

    /**
     * Runs on the server thread. If the player is offline, a profile is built from the stored UUID
     * and name, so the ban entry can still be added.
     */
    private void ban(FlagAction action, String reason, String actor) {
      Enforcement.clear(action.playerId);
      class_3222 online = server.method_3760().method_14602(action.playerId);
      GameProfile profile =
          online == null
              ? new GameProfile(action.playerId, action.playerName)
              : online.method_7334();
      // Adds a class_3336 entry built from the profile, the current time, the Discord actor and
      // the reason.
      server.method_3760().method_14563().method_14633(
              new class_3336(profile, new Date(), actor, null, reason));
      if (online != null) {
        // Only an online player gets the "Banned:" text through field_13987.
        online.field_13987.method_52396(class_2561.method_43470("Banned: " + reason));
      }
      ModerationHistory.record(action.playerId, action.playerName, "BAN", actor, reason);
      LOGGER.warn(
          "Discord moderator {} banned player={} uuid={} reason={}",
          actor,
          action.playerName,
          action.playerId,
          reason);
    }

    private void broadcast(FlagAction action, String message, String actor) {
      Enforcement.clear(action.playerId);
      // The message is cut to 500 characters, matching the modal's max_length. The same cut text
      // is broadcast, recorded and logged.
      String safe = message.length() > 500 ? message.substring(0, 500) : message;
      server.method_3760().method_43514(class_2561.method_43470(safe), false);
      ModerationHistory.record(action.playerId, action.playerName, "BROADCAST", actor, safe);
      LOGGER.info("Discord moderator {} broadcast a ACE AntiCheat message: {}", actor, safe);
    }

    private void disableMessage(String messageId, String actionId, String whitelistKind) {
      // If no button was pressed before the modal, no message ID is known and nothing is patched.
      if (messageId == null || messageId.isBlank()) return;
      JsonObject body = new JsonObject();
      body.add(
          "components",
          actionRows(actionId, true, whitelistKind));
      request("PATCH", "/channels/" + channelId + "/messages/" + messageId, body);
    }

    /**
     * Builds one action row with at most five buttons (Ban, Send message, optional Take
     * screenshot, Do nothing, optional Unflag), which is the most a single row can hold. The
     * screenshot button depends on the setting when the row is built.
     */
    private static JsonArray actionRows(
        String actionId, boolean disabled, String whitelistKind) {
      JsonArray buttons = new JsonArray();
      buttons.add(button("cf:ban:" + actionId, "Ban", 4, disabled));
      buttons.add(button("cf:msg:" + actionId, "Send message", 1, disabled));
      if (ServerConfig.SCREENSHOTS_ENABLED.get()) {
        buttons.add(button("cf:screenshot:" + actionId, "Take screenshot", 1, disabled));
      }
      buttons.add(button("cf:ignore:" + actionId, "Do nothing", 2, disabled));
      if (!whitelistKind.isBlank()) {
        buttons.add(
            button(
                "cf:whitelist:" + actionId,
                IndicatorWhitelist.MOD.equals(whitelistKind) ? "Unflag mod" : "Unflag keybind",
                3,
                disabled));
      }
      JsonObject row = new JsonObject();
      row.addProperty("type", 1);
      row.add("components", buttons);
      JsonArray rows = new JsonArray();
      rows.add(row);
      return rows;
    }

    private static JsonObject button(String customId, String label, int style, boolean disabled) {
      JsonObject button = new JsonObject();
      // Component type 2 is a button. Styles 4, 1, 2 and 3 are danger, primary, secondary and
      // success.
      button.addProperty("type", 2);
      button.addProperty("style", style);
      button.addProperty("custom_id", customId);
      button.addProperty("label", label);
      button.addProperty("disabled", disabled);
      return button;
    }

    /**
     * Returns a type 9 response, which opens a modal. Its custom_id, "cf:<kind>:<actionId>",
     * routes the submission back to the type 5 branch of handleInteraction.
     */
    private static JsonObject modal(
        String kind, String actionId, String title, String inputId, String label, String placeholder) {
      JsonObject input = new JsonObject();
      input.addProperty("type", 4);
      input.addProperty("custom_id", inputId);
      // Type 4 is a text input, and style 2 makes it a multi-line paragraph.
      input.addProperty("style", 2);
      input.addProperty("label", label);
      input.addProperty("required", true);
      input.addProperty("max_length", 500);
      if (!placeholder.isBlank()) input.addProperty("placeholder", placeholder);
      JsonArray inputs = new JsonArray();
      inputs.add(input);
      JsonObject row = new JsonObject();
      row.addProperty("type", 1);
      row.add("components", inputs);
      JsonArray rows = new JsonArray();
      rows.add(row);
      JsonObject data = new JsonObject();
      data.addProperty("custom_id", "cf:" + kind + ":" + actionId);
      // Modal titles are cut to 45 characters, Discord's limit. For example, "Ban " plus a long
      // name loses its tail.
      data.addProperty("title", title.length() > 45 ? title.substring(0, 45) : title);
      data.add("components", rows);
      JsonObject response = new JsonObject();
      response.addProperty("type", 9);
      response.add("data", data);
      return response;
    }

    private static JsonObject ephemeral(String message) {
      JsonObject data = new JsonObject();
      data.addProperty("content", message);
      // Flag 64 makes the reply visible only to the user who clicked.
      data.addProperty("flags", 64);
      JsonObject response = new JsonObject();
      response.addProperty("type", 4);
      response.add("data", data);
      return response;
    }

    private static JsonObject updateButtons(String actionId, String whitelistKind) {
      JsonObject data = new JsonObject();
      data.add("components", actionRows(actionId, true, whitelistKind));
      JsonObject response = new JsonObject();
      // Type 7 edits the clicked message in place, replacing its buttons with disabled copies.
      response.addProperty("type", 7);
      response.add("data", data);
      return response;
    }

    /**
     * Walks every row and every input for the matching custom_id. It returns "" when there is
     * none, and the caller treats that as a missing value.
     */
    private static String modalValue(JsonObject data, String inputId) {
      JsonArray rows = data.getAsJsonArray("components");
      for (int i = 0; i < rows.size(); i++) {
        JsonArray inputs = rows.get(i).getAsJsonObject().getAsJsonArray("components");
        for (int j = 0; j < inputs.size(); j++) {
          JsonObject input = inputs.get(j).getAsJsonObject();
          if (inputId.equals(string(input, "custom_id"))) return string(input, "value");
        }
      }
      return "";
    }

    private static String discordActor(JsonObject interaction) {
      JsonObject member = interaction.getAsJsonObject("member");
      JsonObject user = member == null ? null : member.getAsJsonObject("user");
      // The username comes from member.user. Without a member, a fixed label is used in history
      // and logs.
      return user == null ? "unknown Discord moderator" : string(user, "username");
    }

    private void respond(String interactionId, String interactionToken, JsonObject response) {
      // The interaction ID and token in the path identify which interaction is being answered.
      request("POST", "/interactions/" + interactionId + "/" + interactionToken + "/callback", response);
    }

    private void request(String method, String path, JsonObject body) {
      HttpRequest request =
          HttpRequest.newBuilder(URI.create(API + path))
              .timeout(Duration.ofSeconds(20))
              .header("Authorization", "Bot " + token)
              .header("Content-Type", "application/json")
              .method(method, HttpRequest.BodyPublishers.ofString(body.toString()))
              .build();
      // The response body is discarded, and failures are only logged, never retried.
      http.sendAsync(request, HttpResponse.BodyHandlers.discarding())
          .thenAccept(
              response -> {
                if (response.statusCode() < 200 || response.statusCode() >= 300) {
                  LOGGER.warn("ACE AntiCheat Discord request failed with HTTP {}", response.statusCode());
                }
              })
          .exceptionally(error -> {
            LOGGER.warn("ACE AntiCheat Discord request failed: {}", error.getMessage());
            return null;
          });
    }

    private void requestMultipart(
        String path, JsonObject payload, String fileName, byte[] pngBytes) {
      // A random boundary keeps the JSON or PNG bytes from containing the delimiter by chance.
      String boundary = "aceanticheat-" + UUID.randomUUID().toString().replace("-", "");
      String prefix =
          "--" + boundary + "\r\n"
              + "Content-Disposition: form-data; name=\"payload_json\"\r\n"
              + "Content-Type: application/json\r\n\r\n"
              + payload + "\r\n"
              + "--" + boundary + "\r\n"
              + "Content-Disposition: form-data; name=\"files[0]\"; filename=\""
              + fileName + "\"\r\n"
              + "Content-Type: image/png\r\n\r\n";
      // The closing delimiter ends with "--", which marks the end of the multipart body.
      String suffix = "\r\n--" + boundary + "--\r\n";
      // The three byte arrays are streamed in order without first joining them into one buffer.
      HttpRequest.BodyPublisher body = HttpRequest.BodyPublishers.concat(
          HttpRequest.BodyPublishers.ofByteArray(prefix.getBytes(StandardCharsets.UTF_8)),
          HttpRequest.BodyPublishers.ofByteArray(pngBytes),
          HttpRequest.BodyPublishers.ofByteArray(suffix.getBytes(StandardCharsets.UTF_8)));
      HttpRequest request = HttpRequest.newBuilder(URI.create(API + path))
          .timeout(Duration.ofSeconds(30))
          .header("Authorization", "Bot " + token)
          .header("Content-Type", "multipart/form-data; boundary=" + boundary)
          .POST(body)
          .build();
      http.sendAsync(request, HttpResponse.BodyHandlers.discarding())
          .thenAccept(
              response -> {
                if (response.statusCode() < 200 || response.statusCode() >= 300) {
                  LOGGER.warn("ACE AntiCheat Discord screenshot upload failed with HTTP {}", response.statusCode());
                }
              })
          .exceptionally(error -> {
            LOGGER.warn("ACE AntiCheat Discord screenshot upload failed: {}", error.getMessage());
            return null;
          });
    }

    /**
     * Same layout as requestMultipart, except the file part is declared as UTF-8 text.
     */
    private void requestTextAttachment(
        String path, JsonObject payload, String fileName, byte[] bytes) {
      String boundary = "aceanticheat-" + UUID.randomUUID().toString().replace("-", "");
      String prefix =
          "--" + boundary + "\r\n"
              + "Content-Disposition: form-data; name=\"payload_json\"\r\n"
              + "Content-Type: application/json\r\n\r\n"
              + payload + "\r\n"
              + "--" + boundary + "\r\n"
              + "Content-Disposition: form-data; name=\"files[0]\"; filename=\""
              + fileName + "\"\r\n"
              + "Content-Type: text/plain; charset=utf-8\r\n\r\n";
      String suffix = "\r\n--" + boundary + "--\r\n";
      HttpRequest.BodyPublisher body = HttpRequest.BodyPublishers.concat(
          HttpRequest.BodyPublishers.ofByteArray(prefix.getBytes(StandardCharsets.UTF_8)),
          HttpRequest.BodyPublishers.ofByteArray(bytes),
          HttpRequest.BodyPublishers.ofByteArray(suffix.getBytes(StandardCharsets.UTF_8)));
      HttpRequest request = HttpRequest.newBuilder(URI.create(API + path))
          .timeout(Duration.ofSeconds(30))
          .header("Authorization", "Bot " + token)
          .header("Content-Type", "multipart/form-data; boundary=" + boundary)
          .POST(body)
          .build();
      http.sendAsync(request, HttpResponse.BodyHandlers.discarding())
          .thenAccept(
              response -> {
                if (response.statusCode() < 200 || response.statusCode() >= 300) {
                  LOGGER.warn(
                      "ACE AntiCheat Discord attachment upload failed with HTTP {}",
                      response.statusCode());
                }
              })
          .exceptionally(
              error -> {
                LOGGER.warn(
                    "ACE AntiCheat Discord attachment upload failed: {}", error.getMessage());
                return null;
              });
    }

    private static String string(JsonObject object, String key) {
      // Returns "" for a null object, a missing key or a JSON null. A non-primitive value still
      // throws from getAsString.
      return object == null || !object.has(key) || object.get(key).isJsonNull()
          ? ""
          : object.get(key).getAsString();
    }

    private void scheduleReconnect() {
      // compareAndSet lets only the first failure schedule a reconnect, which is retried after
      // five seconds.
      if (!closed && reconnectPending.compareAndSet(false, true)) {
        scheduler.schedule(
            () -> {
              // The flag is cleared before connecting, so a failure during this attempt can
              // schedule the next one.
              reconnectPending.set(false);
              connect();
            },
            5,
            TimeUnit.SECONDS);
      }
    }

    private void purgeExpired() {
      long now = System.currentTimeMillis();
      // Removes every entry whose lifetime has passed. Interactions that refer to a removed ID get
      // the expired reply.
      actions.values().removeIf(action -> action.expiresAt < now);
    }

    private void close() {
      // closed is set first, so close callbacks and pending reconnects see it and stop.
      closed = true;
      WebSocket current = socket;
      if (current != null) current.sendClose(WebSocket.NORMAL_CLOSURE, "Server stopping");
      // shutdownNow cancels the heartbeat, the sweep and any pending reconnect.
      scheduler.shutdownNow();
      actions.clear();
    }
  }

  /**
   * Holds what a button or modal needs to act on one posted notice. Everything except messageId is
   * fixed when the action is created.
   */
  private static final class FlagAction {
    private final UUID playerId;
    private final String playerName;
    private final String reason;
    private final long expiresAt;
    private final String whitelistKind;
    private final List<String> whitelistIndicators;
    /**
     * Written when a button on the posted message is pressed, and read later when a modal
     * submission disables that message.
     */
    private volatile String messageId;

    /**
     * Used for actions with nothing to whitelist, as in the !ban command path.
     */
    private FlagAction(UUID playerId, String playerName, String reason, long expiresAt) {
      this(playerId, playerName, reason, expiresAt, "", List.of());
    }

    private FlagAction(
        UUID playerId,
        String playerName,
        String reason,
        long expiresAt,
        String whitelistKind,
        List<String> whitelistIndicators) {
      this.playerId = playerId;
      this.playerName = playerName;
      this.reason = reason;
      this.expiresAt = expiresAt;
      // A null kind is stored as "", so isBlank checks never see null.
      this.whitelistKind = whitelistKind == null ? "" : whitelistKind;
      // List.copyOf keeps an unmodifiable list and throws on null elements.
      this.whitelistIndicators =
          whitelistIndicators == null ? List.of() : List.copyOf(whitelistIndicators);
    }
  }
}
