/*
 * Implements chat moderation commands (mute, unmute, warn, kick, history, ban, tempban and the
 * chatmod admin tools), each of which records its result through an HTTP API and broadcasts the
 * outcome. A command builds a JSON body with body and sends it through call. call runs
 * asynchronously and hands the status code and parsed JSON back on the server thread, where failed
 * turns unexpected codes into sender feedback and announce broadcasts successes. The MUTES cache
 * is the shared state: sync replaces it wholesale, the mute, warn and unmute callbacks update
 * single entries, and blockMuted reads it to gate chat. registerBans keeps the old ban/tempban
 * syntax only if those commands already exist in the dispatcher when it runs.
 */
package dev.jalvatec.chat;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.tree.CommandNode;

import dev.jalvatec.network.Net;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

/**
 * Punishment commands: mutes, warns, kicks, bans and the history view.
 * Punishments are recorded through the /internal/punishments API endpoints;
 * the server keeps a local cache of active mutes to gate chat.
 */
final class Moderation {

    /**
     * Single Gson used by call both to serialize request bodies and to parse response bodies.
     */
    private static final Gson GSON = new Gson();
    /**
     * Trailing slashes are stripped so that paths starting with "/" join without a double slash,
     * e.g. "host/" + "/internal/punishments" gives "host/internal/punishments".
     */
    private static final String API = System.getenv().getOrDefault("VZ_API_URL", "http://api.example:8000")
            .replaceAll("/+$", "");
    /**
     * Sent as a Bearer token in the Authorization header of every request; read once when the
     * class loads.
     */
    private static final String TOKEN = System.getenv().getOrDefault("GAME_SERVER_TOKEN", "");
    /**
     * The 3-second limit covers connecting only; each request also gets a 5-second overall timeout
     * in call.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3)).build();

    /**
     * matches() must cover the whole string with one or more number+unit groups, case-insensitive,
     * units w, d, h or m: "1d12h" and "30M" match, while "12", "1y" and "" do not.
     */
    private static final Pattern DURATION = Pattern.compile("(?i)(\\d+[wdhm])+");
    /**
     * Formats history timestamps as day.month.year hour:minute in the JVM's default time zone.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yy HH:mm")
            .withZone(ZoneId.systemDefault());

    /**
     * The id is the API punishment id; sync compares it to tell a newly issued mute from one
     * already cached. until is converted from the API's epoch seconds by mute(JsonObject).
     */
    record Mute(long id, long until, String reason, String actor) { // until: epoch ms, 0 = indefinite
        /**
         * An indefinite mute (until 0) never expires, and a mute whose end time equals the current
         * time counts as expired.
         */
        boolean expired() {
            return until > 0 && until <= System.currentTimeMillis();
        }
    }

    /**
     * Keyed by player UUID, and holds no entry for players without a known mute. Entries for
     * offline players are kept as well, so the gate applies as soon as they rejoin.
     */
    private static final Map<UUID, Mute> MUTES = new ConcurrentHashMap<>();

    private Moderation() {
    }

    /** Mute gate for the chat handlers: true when the player's chat must be blocked. */
    static boolean blockMuted(ServerPlayer p) {
        // Expired mutes are evicted lazily here, on the player's next chat attempt, rather than by
        // a timer.
        Mute mute = MUTES.get(p.getUUID());
        if (mute == null) {
            return false;
        }
        if (mute.expired()) {
            // The two-argument remove deletes the entry only if it is still this same Mute, so a
            // newer mute stored in the meantime is not lost.
            MUTES.remove(p.getUUID(), mute);
            return false;
        }
        // Remaining time comes from left, e.g. "2ч 5м", or shows as "forever" when until is 0; the
        // reason is appended only when it is non-blank.
        p.sendSystemMessage(JalvatecChat.notice(JalvatecChat.ERROR, "Вы не можете писать в чат: мут "
                + (mute.until() == 0 ? "навсегда" : "ещё " + left(mute.until()))
                + (blank(mute.reason()) ? "" : ". Причина: " + mute.reason()), ChatFormatting.RED));
        return true;
    }

    /** Reconciles the mute cache with the API and tells online players about new and lifted mutes. */
    static void sync(MinecraftServer server) {
        // A null body makes this a GET of the full list of active mutes; the callback runs on the
        // server thread.
        call(server, "/internal/punishments/mutes", null, (code, json) -> {
            // On any failure the cache is left untouched, so the previously known mutes keep
            // applying until a later sync succeeds.
            if (code != 200 || !json.has("mutes")) {
                JalvatecChat.LOGGER.warn("Chat: mutes sync failed: HTTP {}", code);
                return;
            }
            // The new map is built separately so each online player's old and new entries can be
            // compared before the cache is swapped.
            Map<UUID, Mute> fresh = new HashMap<>();
            for (JsonElement el : json.getAsJsonArray("mutes")) {
                JsonObject m = el.getAsJsonObject();
                fresh.put(UUID.fromString(m.get("uuid").getAsString()), mute(m));
            }
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                Mute was = MUTES.get(p.getUUID());
                Mute now = fresh.get(p.getUUID());
                // Notifies only when the mute id changes, so repeated syncs do not re-announce the
                // same mute, while a reissued mute with a new id is announced again.
                if (now != null && (was == null || was.id() != now.id())) {
                    p.sendSystemMessage(JalvatecChat.notice(JalvatecChat.MOD, "Вам выдан мут "
                            + (now.until() == 0 ? "навсегда" : "на " + left(now.until()))
                            + (blank(now.reason()) ? "" : ". Причина: " + now.reason()), ChatFormatting.RED));
                } else if (now == null && was != null && !was.expired()) {
                    // The lifted message is sent only if the old mute had not already run out by
                    // time, so a natural expiry passes silently.
                    p.sendSystemMessage(JalvatecChat.notice(JalvatecChat.MOD, "С вас снят мут", ChatFormatting.GREEN));
                }
            }
            // Offline players' entries are replaced without any notification.
            MUTES.clear();
            MUTES.putAll(fresh);
        });
    }

    /**
     * Each command is gated by a permission node through JalvatecChat.has, except /chatmod, which
     * needs op level 3.
     */
    static void register(CommandDispatcher<CommandSourceStack> d) {
        // replaces the vanilla /kick
        JalvatecChat.remove(d, "kick");

        // Everything after the player name arrives as one greedy string; mute(ctx, rest) splits an
        // optional leading duration off it.
        d.register(Commands.literal("mute").requires(s -> JalvatecChat.has(s, JalvatecChat.MUTE))
                .then(player().executes(c -> mute(c, ""))
                        .then(Commands.argument("reason", StringArgumentType.greedyString())
                                .executes(c -> mute(c, StringArgumentType.getString(c, "reason"))))));
        d.register(Commands.literal("unmute").requires(s -> JalvatecChat.has(s, JalvatecChat.MUTE))
                .then(player().executes(Moderation::unmute)));
        // /warn has no branch that executes without a reason, so a reason is mandatory.
        d.register(Commands.literal("warn").requires(s -> JalvatecChat.has(s, JalvatecChat.WARN))
                .then(player().then(Commands.argument("reason", StringArgumentType.greedyString())
                        .executes(Moderation::warn))));
        // The vanilla /kick node was removed first, so this tree does not merge its children into
        // the vanilla one.
        d.register(Commands.literal("kick").requires(s -> JalvatecChat.has(s, JalvatecChat.KICK))
                .then(player().executes(c -> kick(c, ""))
                        .then(Commands.argument("reason", StringArgumentType.greedyString())
                                .executes(c -> kick(c, StringArgumentType.getString(c, "reason"))))));
        d.register(Commands.literal("history").requires(s -> JalvatecChat.has(s, JalvatecChat.HISTORY))
                .then(player().executes(Moderation::history)));
        // Both syncs run asynchronously, so the command returns 1 before any result arrives; sync
        // reports failures only to the log.
        d.register(Commands.literal("chatmod").requires(s -> s.hasPermission(3))
                .then(Commands.literal("sync").executes(c -> {
                    sync(c.getSource().getServer());
                    CommandLocks.sync(c.getSource().getServer());
                    return 1;
                }))
                .then(Commands.literal("restart").then(Commands.argument("seconds", IntegerArgumentType.integer(1))
                        .executes(c -> restartWarning(c.getSource().getServer(), IntegerArgumentType.getInteger(c, "seconds")))))
                .then(Commands.literal("reload").executes(c -> {
                    // The success message below is sent right away, before the mute re-sync it
                    // triggers has completed.
                    JalvatecChat.loadConfig();
                    TabList.reset(c.getSource().getServer());
                    sync(c.getSource().getServer());
                    c.getSource().sendSuccess(() -> Component.literal("Конфиг чата перечитан"), true);
                    return 1;
                })));
    }

    // ban/tempban: the named permission node or op level 3 opens the command;
    // the previously registered tree is kept as children, usable with op level 3 only.
    static void registerBans(CommandDispatcher<CommandSourceStack> d) {
        // A null duration makes ban record a permanent ban.
        gate(d, "ban", JalvatecChat.BAN, player().executes(c -> ban(c, null, ""))
                .then(Commands.argument("reason", StringArgumentType.greedyString())
                        .executes(c -> ban(c, null, StringArgumentType.getString(c, "reason")))));
        // The duration is one word, checked against DURATION inside ban before anything is sent.
        gate(d, "tempban", JalvatecChat.TEMPBAN, player()
                .then(Commands.argument("duration", StringArgumentType.word())
                        .executes(c -> ban(c, StringArgumentType.getString(c, "duration"), ""))
                        .then(Commands.argument("reason", StringArgumentType.greedyString())
                                .executes(c -> ban(c, StringArgumentType.getString(c, "duration"),
                                        StringArgumentType.getString(c, "reason"))))));
    }

    /**
     * Re-registers the named command under a new root. The old tree's children are kept but
     * restricted to op level 3, while the new branch is open to op level 3 or holders of the node.
     */
    private static void gate(CommandDispatcher<CommandSourceStack> d, String name,
                             PermissionNode<Boolean> node, ArgumentBuilder<CommandSourceStack, ?> branch) {
        // Captured before removal, because after remove the root no longer has the child.
        CommandNode<CommandSourceStack> old = d.getRoot().getChild(name);
        JalvatecChat.remove(d, name);
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal(name)
                .requires(s -> s.hasPermission(3) || JalvatecChat.has(s, node));
        if (old != null) {
            for (CommandNode<CommandSourceStack> child : old.getChildren()) {
                ArgumentBuilder<CommandSourceStack, ?> copy = child.createBuilder()
                        .requires(s -> s.hasPermission(3) && child.getRequirement().test(s));
                child.getChildren().forEach(copy::then);
                root.then(copy);
            }
        }
        d.register(root.then(branch));
    }

    /**
     * Validation runs before the immunity check, so a malformed duration never reaches the API or
     * the player lookup.
     */
    private static int ban(CommandContext<CommandSourceStack> ctx, String duration, String reason) {
        String name = StringArgumentType.getString(ctx, "player");
        if (duration != null && !DURATION.matcher(duration).matches()) {
            ctx.getSource().sendFailure(Component.literal("Срок: 30m, 2h, 7d, 1w или вместе (1d12h), не больше года"));
            return 0;
        }
        if (immune(ctx.getSource(), name, "забанен")) {
            return 0;
        }
        // When the trimmed reason is blank, body omits the reason field and reasonText adds
        // nothing.
        String text = reason.trim();
        JsonObject body = body(ctx.getSource(), name, "ban", text);
        if (duration != null) {
            body.addProperty("duration", duration);
        }
        call(ctx.getSource().getServer(), "/internal/punishments", body, (code, json) -> {
            if (failed(ctx.getSource(), code, json, 201)) {
                return;
            }
            // The announced name is the login returned by the API, not the text that was typed.
            String who = json.getAsJsonObject("punishment").get("login").getAsString();
            // The duration is shown exactly as typed, e.g. "на 1d12h".
            announce(ctx.getSource(), "Игрок " + who + " забанен игроком " + ctx.getSource().getTextName()
                    + (duration == null ? " навсегда" : " на " + duration) + reasonText(text));
        });
        return 1;
    }

    /**
     * Pre-restart warning: a chat line while counting in minutes, and a title
     * with a sound for every online player. Does not restart the server itself.
     */
    private static int restartWarning(MinecraftServer server, int seconds) {
        // Example: 90 → minutes, n = 1, "1 минута"; the remaining 30 seconds are dropped by
        // integer division. 45 → "45 секунд".
        boolean minutes = seconds >= 60;
        int n = minutes ? seconds / 60 : seconds;
        String left = n + " " + plural(n, minutes ? new String[]{"минута", "минуты", "минут"}
                : new String[]{"секунда", "секунды", "секунд"});
        // Red is used only for the last three seconds of a seconds countdown; the pitch below
        // rises to 1.5 for the same case.
        int color = !minutes && seconds <= 3 ? 0xFF5555 : 0x8FD3FF;
        if (minutes) {
            server.getPlayerList().broadcastSystemMessage(Component.empty()
                    .append(JalvatecChat.icon(JalvatecChat.INFO)).append(Component.literal(" До перезагрузки сервера: ").withStyle(ChatFormatting.WHITE))
                    .append(Component.literal(left).withColor(0x8FD3FF)), false);
        }
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // The timings are fade-in, stay and fade-out in ticks: 10/60/20 for minute warnings,
            // and 0/25/0 with no fades for second counts.
            p.connection.send(new ClientboundSetTitlesAnimationPacket(minutes ? 10 : 0, minutes ? 60 : 25, minutes ? 20 : 0));
            p.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal("до перезагрузки сервера").withStyle(ChatFormatting.WHITE)));
            p.connection.send(new ClientboundSetTitleTextPacket(Component.literal(left).withColor(color)));
            p.playNotifySound(minutes ? SoundEvents.NOTE_BLOCK_BELL.value() : SoundEvents.NOTE_BLOCK_HAT.value(),
                    SoundSource.MASTER, 1f, !minutes && seconds <= 3 ? 1.5f : 1f);
        }
        return 1;
    }

    /**
     * Picks the Russian plural form: f[0] for 1, 21, 101 but not 11; f[1] for 2–4, 22–24 but not
     * 12–14; f[2] otherwise. Example: 12 gives m10 = 2 and m100 = 12, so f[2].
     */
    private static String plural(int n, String[] f) {
        int m10 = n % 10, m100 = n % 100;
        return m10 == 1 && m100 != 11 ? f[0] : m10 >= 2 && m10 <= 4 && (m100 < 12 || m100 > 14) ? f[1] : f[2];
    }

    /**
     * A single-word name that may belong to an offline player; tab suggestions come from
     * Net.allNames for this server.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> player() {
        return Commands.argument("player", StringArgumentType.word())
                .suggests((c, b) -> SharedSuggestionProvider.suggest(Net.allNames(c.getSource().getServer()), b));
    }

    /**
     * Immunity is checked before parsing, so immune targets are rejected with no API call.
     */
    private static int mute(CommandContext<CommandSourceStack> ctx, String rest) {
        String name = StringArgumentType.getString(ctx, "player");
        if (immune(ctx.getSource(), name, "замучен")) {
            return 0;
        }
        // Examples: "1d2h spam" → duration "1d2h", reason "spam"; "spam here" → no duration,
        // reason "spam here"; "2h" → duration "2h", reason ""; an empty rest → no duration and an
        // empty reason.
        String[] parts = rest.trim().split("\\s+", 2);
        String duration = DURATION.matcher(parts[0]).matches() ? parts[0] : null;
        String reason = duration == null ? rest.trim() : parts.length > 1 ? parts[1] : "";
        JsonObject body = body(ctx.getSource(), name, "mute", reason);
        if (duration != null) {
            body.addProperty("duration", duration);
        }
        call(ctx.getSource().getServer(), "/internal/punishments", body, (code, json) -> {
            if (failed(ctx.getSource(), code, json, 201)) {
                return;
            }
            JsonObject m = json.getAsJsonObject("punishment");
            Mute mute = mute(m);
            // Caching from the response blocks chat at once, without waiting for a sync; a later
            // sync sees the same id and does not notify the player again.
            MUTES.put(UUID.fromString(m.get("uuid").getAsString()), mute);
            String who = m.get("login").getAsString();
            // A permanent mute (until 0) omits the duration part of the announcement.
            announce(ctx.getSource(), "Игрок " + who + " замучен "
                    + (mute.until() == 0 ? "" : "на " + left(mute.until()) + " ")
                    + "игроком " + ctx.getSource().getTextName() + reasonText(reason));
        });
        return 1;
    }

    /**
     * Has no immunity check, and its body carries no type field.
     */
    private static int unmute(CommandContext<CommandSourceStack> ctx) {
        String name = StringArgumentType.getString(ctx, "player");
        JsonObject body = body(ctx.getSource(), name, null, null);
        call(ctx.getSource().getServer(), "/internal/punishments/unmute", body, (code, json) -> {
            if (failed(ctx.getSource(), code, json, 200)) {
                return;
            }
            // The cache entry is dropped using the UUID the API returns, whether or not anything
            // was revoked.
            MUTES.remove(UUID.fromString(json.get("uuid").getAsString()));
            // A revoked count of 0 means the API found no active mute for this player.
            if (json.get("revoked").getAsInt() == 0) {
                ctx.getSource().sendFailure(Component.literal("Этот игрок не замучен"));
                return;
            }
            // Unlike the other commands, the announcement uses the name as typed.
            announce(ctx.getSource(), "Игрок " + name + " размучен игроком " + ctx.getSource().getTextName());
        });
        return 1;
    }

    private static int warn(CommandContext<CommandSourceStack> ctx) {
        String name = StringArgumentType.getString(ctx, "player");
        if (immune(ctx.getSource(), name, "предупреждён")) {
            return 0;
        }
        // The command tree guarantees a reason exists; it is trimmed before being sent.
        String reason = StringArgumentType.getString(ctx, "reason").trim();
        call(ctx.getSource().getServer(), "/internal/punishments",
                body(ctx.getSource(), name, "warn", reason), (code, json) -> {
            if (failed(ctx.getSource(), code, json, 201)) {
                return;
            }
            String who = json.getAsJsonObject("punishment").get("login").getAsString();
            // warns is the API's count for the player, shown against a limit of 3 in the text.
            announce(ctx.getSource(), "Игрок " + who + " предупреждён игроком "
                    + ctx.getSource().getTextName() + reasonText(reason)
                    + " (" + json.get("warns").getAsInt() + "/3 за 30 дней)");
            // Present as an object only when the API applied an automatic mute; it is cached
            // immediately, just like a manual mute.
            if (json.has("auto_mute") && json.get("auto_mute").isJsonObject()) {
                JsonObject m = json.getAsJsonObject("auto_mute");
                Mute mute = mute(m);
                MUTES.put(UUID.fromString(m.get("uuid").getAsString()), mute);
                announce(ctx.getSource(), "Игрок " + who + " автоматически замучен на "
                        + left(mute.until()) + ": " + mute.reason());
            }
        });
        return 1;
    }

    /**
     * Works only on online players; the online check comes before the immunity check.
     */
    private static int kick(CommandContext<CommandSourceStack> ctx, String reason) {
        String name = StringArgumentType.getString(ctx, "player");
        ServerPlayer target = ctx.getSource().getServer().getPlayerList().getPlayerByName(name);
        if (target == null) {
            ctx.getSource().sendFailure(Component.literal("Игрок " + name + " не в сети"));
            return 0;
        }
        if (immune(ctx.getSource(), name, "кикнут")) {
            return 0;
        }
        reason = reason.trim();
        // The player is disconnected and the kick announced first; the API record is written
        // afterwards.
        target.connection.disconnect(Component.literal("Вы кикнуты!\nВыдал: " + ctx.getSource().getTextName()
                + (reason.isEmpty() ? "" : "\nПричина: " + reason)));
        announce(ctx.getSource(), "Игрок " + target.getGameProfile().getName() + " кикнут игроком "
                + ctx.getSource().getTextName() + reasonText(reason));
        // recorded after the kick; a failed record is only logged
        call(ctx.getSource().getServer(), "/internal/punishments",
                body(ctx.getSource(), target.getGameProfile().getName(), "kick", reason),
                (code, json) -> {
                    // The sender sees no error here, and the kick is not undone.
                    if (code != 201) {
                        JalvatecChat.LOGGER.warn("Chat: kick of {} not recorded: HTTP {}", name, code);
                    }
                });
        return 1;
    }

    /**
     * The name is URL-encoded into the path; with a null body the request is a GET.
     */
    private static int history(CommandContext<CommandSourceStack> ctx) {
        String name = StringArgumentType.getString(ctx, "player");
        call(ctx.getSource().getServer(), "/internal/punishments/history/"
                + URLEncoder.encode(name, StandardCharsets.UTF_8), null, (code, json) -> {
            if (failed(ctx.getSource(), code, json, 200)) {
                return;
            }
            JsonArray list = json.getAsJsonArray("punishments");
            ctx.getSource().sendSuccess(() -> Component.literal("История наказаний "
                    + json.get("login").getAsString()
                    + (list.isEmpty() ? ": пусто" : " (последние " + list.size() + "):"))
                    .withStyle(ChatFormatting.GOLD), false);
            for (JsonElement el : list) {
                JsonObject p = el.getAsJsonObject();
                String type = p.get("type").getAsString();
                // expires_at and created_at are epoch seconds; an expires_at of 0 means permanent.
                long expires = p.get("expires_at").getAsLong();
                // Only mutes and bans get a term and an active/inactive marker; warns and kicks
                // show neither.
                boolean timed = type.equals("mute") || type.equals("ban");
                String term = !timed ? ""
                        : expires == 0 ? " навсегда" : " до " + DATE.format(Instant.ofEpochSecond(expires));
                String state = !timed ? "" : p.get("active").getAsBoolean() ? " [действует]" : " [снят/истёк]";
                String line = DATE.format(Instant.ofEpochSecond(p.get("created_at").getAsLong()))
                        + " " + switch (type) {
                    case "warn" -> "Предупреждение";
                    case "mute" -> "Мут";
                    case "kick" -> "Кик";
                    case "ban" -> "Бан";
                    default -> type;
                } + term + " (" + str(p, "actor", "?") + ")"
                        + (blank(str(p, "reason", null)) ? "" : ": " + str(p, "reason", null)) + state;
                ctx.getSource().sendSuccess(() -> Component.literal(" " + line).withStyle(ChatFormatting.GRAY), false);
            }
        });
        return 1;
    }

    // ---- shared plumbing ----

    private static boolean immune(CommandSourceStack source, String name, String what) {
        // An online target is immune if it holds the IMMUNE node. An offline target is immune if
        // its profile resolves and has permission level 3 or higher; an unresolved name counts as
        // not immune and is left to the API.
        MinecraftServer server = source.getServer();
        ServerPlayer online = server.getPlayerList().getPlayerByName(name);
        GameProfile profile = online != null ? null : JalvatecChat.profile(server, name);
        boolean immune = online != null ? JalvatecChat.has(online, JalvatecChat.IMMUNE)
                : profile != null && server.getProfilePermissions(profile) >= 3;
        if (immune) {
            source.sendFailure(Component.literal("Этот игрок не может быть " + what));
        }
        return immune;
    }

    /**
     * Broadcasts the red moderation line to all online players.
     */
    private static void announce(CommandSourceStack source, String text) {
        Component line = JalvatecChat.notice(JalvatecChat.MOD, text, ChatFormatting.RED);
        source.getServer().getPlayerList().broadcastSystemMessage(line, false);
        if (source.getPlayer() == null) { // non-player sources also get the line as feedback
            source.sendSuccess(() -> line, false);
        }
    }

    /**
     * Returns false only for the expected code. Code 0 comes from call when the request failed;
     * json may be an empty object, in which case the 422 text uses the fallback hint.
     */
    private static boolean failed(CommandSourceStack source, int code, JsonObject json, int ok) {
        if (code == ok) {
            return false;
        }
        String text = switch (code) {
            case 0 -> "Сайт недоступен, попробуйте позже";
            case 404 -> "Игрок не найден на сайте";
            case 422 -> "Неверные данные: " + str(json, "message", "проверьте срок (30m, 2h, 7d, не больше года)");
            default -> "Ошибка сайта: HTTP " + code;
        };
        source.sendFailure(Component.literal(text));
        return true;
    }

    /**
     * The reason is cut to 255 characters and omitted when blank; type is null only for unmute.
     * actor is always the source's text name.
     */
    private static JsonObject body(CommandSourceStack source, String login, String type, String reason) {
        JsonObject body = new JsonObject();
        body.addProperty("login", login);
        if (type != null) {
            body.addProperty("type", type);
        }
        if (!blank(reason)) {
            body.addProperty("reason", reason.length() > 255 ? reason.substring(0, 255) : reason);
        }
        body.addProperty("actor", source.getTextName());
        return body;
    }

    /**
     * expires_at arrives in seconds and is multiplied into epoch ms; 0 stays 0, meaning
     * indefinite.
     */
    private static Mute mute(JsonObject m) {
        return new Mute(m.get("id").getAsLong(), m.get("expires_at").getAsLong() * 1000L,
                str(m, "reason", null), str(m, "actor", null));
    }

    private static String reasonText(String reason) {
        return blank(reason) ? "" : " по причине " + reason;
    }

    /** "3д 2ч 15м", minimum one minute. */
    static String left(long until) {
        long m = Math.max(1, (until - System.currentTimeMillis() + 59_999) / 60_000);
        long d = m / 1440;
        long h = (m / 60) % 24;
        m %= 60;
        return ((d > 0 ? d + "д " : "") + (h > 0 ? h + "ч " : "") + (m > 0 ? m + "м" : "")).trim();
    }

    /**
     * Treats null, empty and whitespace-only strings alike.
     */
    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    /**
     * The fallback is returned for missing keys, JSON null, objects and arrays; numbers and
     * booleans are returned as their string form.
     */
    private static String str(JsonObject json, String key, String fallback) {
        return json.has(key) && json.get(key).isJsonPrimitive() ? json.get(key).getAsString() : fallback;
    }

    /** authenticated call to the API; {@code then} runs on the server thread (code 0 = unreachable). */
    static void call(MinecraftServer server, String path, JsonObject body, BiConsumer<Integer, JsonObject> then) {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(API + path))
                .timeout(Duration.ofSeconds(5))
                .header("Accept", "application/json")
                .header("Authorization", "Bearer " + TOKEN);
        if (body != null) {
            request.header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)));
        }
        // whenComplete hands the result to server.execute, so callbacks may touch players and
        // MUTES on the server thread.
        HTTP.sendAsync(request.build(), HttpResponse.BodyHandlers.ofString())
                .whenComplete((response, error) -> server.execute(() -> {
                    // An empty or non-JSON body leaves this empty object, so callbacks never
                    // receive null; parse errors are swallowed.
                    JsonObject json = new JsonObject();
                    if (error == null) {
                        try {
                            JsonObject parsed = GSON.fromJson(response.body(), JsonObject.class);
                            json = parsed == null ? json : parsed;
                        } catch (RuntimeException ignored) {
                        }
                    }
                    // Any transport error, including a timeout, is reported as code 0, which
                    // failed turns into the site-unavailable message.
                    then.accept(error != null ? 0 : response.statusCode(), json);
                }));
    }
}
