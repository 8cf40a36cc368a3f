/*
 * Runs the chat layer of a dedicated server: it cancels vanilla chat and rebuilds each message
 * with group badges and colours, sends it locally by radius or globally across the network, and
 * replaces the private message commands with network-aware ones. Player looks come from LuckPerms
 * groups or prefixes and are cached in LOOKS. A server tick re-checks them, because a group change
 * raises no event. Server start loads the JSON config, the per-world ignore list and the hooks
 * into Net, in that order. Per-player state in LAST, REPLY and LOOKS is dropped on logout, while
 * IGNORES is saved to disk on every change.
 */
package dev.jalvatec.chat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.logging.LogUtils;

import dev.jalvatec.network.Net;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.model.user.User;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.CommandEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.permission.PermissionAPI;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;
import net.neoforged.neoforge.server.permission.nodes.PermissionTypes;

import org.slf4j.Logger;

@Mod(value = JalvatecChat.MOD_ID, dist = Dist.DEDICATED_SERVER)
public final class JalvatecChat {
	public static final String MOD_ID = "jalvatec_chat";
	static final Logger LOGGER = LogUtils.getLogger();
	/**
	 * Pretty printing and no HTML escaping keep the rewritten config and ignore files readable,
	 * and leave characters such as quotes and angle brackets in tab headers as they are.
	 */
	static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
	private static final Path CONFIG = FMLPaths.CONFIGDIR.get().resolve(MOD_ID + ".json");

	// --- конфиг ---

	/** Группа LuckPerms: бейдж из BADGES и цвета ника и текста в чате (#RRGGBB). */
	record Group(String badge, String nameColor, String textColor) {}

	/**
	 * header is raw text-component JSON and is kept as a JsonElement, so any component shape the
	 * config holds passes through unchanged; server is a plain string.
	 */
	record TabConfig(JsonElement header, String server) {
		static final TabConfig DEFAULT = new TabConfig(
				JsonParser.parseString(
						"[\"\\n  \",{\"text\":\"DELIRIUM\",\"color\":\"#FF5A36\",\"bold\":true},"
								+ "{\"text\":\" HITECH\",\"color\":\"#4DA6FF\",\"bold\":true},\"  \\n\"]"),
				"HiTech");
	}

	/**
	 * Every number is clamped by loadConfig, so code that reads config can rely on localRadius ≥
	 * 1, cooldown and repeat ≥ 0, capsMinLetters ≥ 1 and capsPercent within 1..101.
	 */
	record Config(int localRadius, int cooldownSeconds, int repeatSeconds, int capsMinLetters, int capsPercent, Map<String, Group> groups, TabConfig tab) {
		static final Config DEFAULT = new Config(100, 2, 60, 6, 60, defaultGroups(),
				TabConfig.DEFAULT);
	}

	/**
	 * Insertion order matters: Lp.group returns the first listed group the player inherits, so
	 * higher ranks must come before lower ones for a staff member who also holds a donor group.
	 */
	private static Map<String, Group> defaultGroups() {
		Map<String, Group> g = new LinkedHashMap<>();
		g.put("techadmin", new Group("techadmin", "#C77DFF", "#E2C2FF"));
		g.put("admin",     new Group("admin",     "#FF5555", "#FFB3B3"));
		g.put("curator",   new Group("curator",   "#FF6A4D", "#FFC2B5"));
		g.put("gd",        new Group("gd",        "#33CCFF", "#B3ECFF"));
		g.put("gm",        new Group("gm",        "#FFA733", "#FFD9A8"));
		g.put("stmoder",   new Group("stmoder",   "#FFC933", "#FFE9A8"));
		g.put("moder",     new Group("moder",     "#33CC33", "#B8F0B8"));
		g.put("helper",    new Group("helper",    "#9BD63F", "#DDF2BC"));
		g.put("media",     new Group("media",     "#22D3C3", "#B3F2EC"));
		g.put("universe",  new Group("universe",  "#FF6E46", "#FFC4B3"));
		g.put("singularity", new Group("singularity", "#9678FF", "#D5CAFF"));
		g.put("quasar",    new Group("quasar",    "#FF78C8", "#FFC9E9"));
		g.put("pulsar",    new Group("pulsar",    "#5AE6E6", "#C2F5F5"));
		g.put("star",      new Group("star",      "#FFD640", "#FFEFB3"));
		g.put("comet",     new Group("comet",     "#6EBEFF", "#C9E6FF"));
		g.put("cadet",     new Group("cadet",     "#5CD68C", "#FFFFFF"));
		g.put("default",   new Group("default",   "#AAAAAA", "#FFFFFF"));
		return g;
	}

	/**
	 * Replaced as a whole by loadConfig and never mutated, so readers on other threads see either
	 * the old or the new config. Until the server starts, it is DEFAULT.
	 */
	static Config config = Config.DEFAULT;

	// --- права ---
	static final PermissionNode<Boolean> BYPASS = node("bypass", 2),
			TEMPBAN = node("tempban", 3),
			BAN = node("ban", 3),
			MUTE = node("mute", 2),
			WARN = node("warn", 2),
			KICK = node("kick", 2),
			HISTORY = node("history", 2),
			IMMUNE = node("immune", 3);

	/**
	 * The fallback resolver grants the node to players at the given op level or above. It returns
	 * false for a null player, which is why console checks go through has(CommandSourceStack)
	 * instead.
	 */
	private static PermissionNode<Boolean> node(String name, int opLevel) {
		return new PermissionNode<>(MOD_ID, name, PermissionTypes.BOOLEAN,
				(player, uuid, ctx) -> player != null && player.hasPermissions(opLevel));
	}

	/** Право через PermissionAPI; консоль — по op-уровню 2. */
	static boolean has(CommandSourceStack source, PermissionNode<Boolean> node) {
		ServerPlayer p = source.getPlayer();
		// Sources without a player, such as console or command blocks, pass when they have op
		// level 2.
		return p == null ? source.hasPermission(2) : has(p, node);
	}

	static boolean has(ServerPlayer p, PermissionNode<Boolean> node) {
		try {
			// If the permission handler throws, the node's own op-level resolver answers instead,
			// so a broken permission backend degrades to vanilla op checks rather than failing the
			// chat.
			return PermissionAPI.getPermission(p, node);
		} catch (RuntimeException e) { // при ошибке — резолвер по умолчанию (op-уровень)
			return node.getDefaultResolver().resolve(p, p.getUUID());
		}
	}

	static void loadConfig() {
		try {
			// Поверх дефолтов, чтобы новые ключи конфига появлялись сами
			JsonObject merged = GSON.toJsonTree(Config.DEFAULT).getAsJsonObject();
			if (Files.exists(CONFIG)) {
				JsonObject file = GSON.fromJson(Files.readString(CONFIG), JsonObject.class);
				file.entrySet().forEach(en -> merged.add(en.getKey(), en.getValue()));
			}
			Config c = GSON.fromJson(merged, Config.class);
			Map<String, Group> groups = c.groups() == null ? Config.DEFAULT.groups() : c.groups();
			// Null entries come from keys mapped to JSON null. They are dropped so later code can
			// call g.badge() without checks.
			groups.values().removeIf(g -> g == null);
			groups.forEach((name, g) -> {
				if (!BADGES.contains(g.badge()))
					LOGGER.warn("Chat: group {}: unknown badge {} (shown without badge), available: {}", name, g.badge(), BADGES);
			});

			// Example: localRadius 0 becomes 1, cooldownSeconds -5 becomes 0, and capsPercent 150
			// becomes 101. With 101, caps lowering needs more than 100% uppercase letters, which
			// ordinary text never reaches.
			config = new Config(Math.max(1, c.localRadius()), Math.max(0, c.cooldownSeconds()), Math.max(0, c.repeatSeconds()),
					Math.max(1, c.capsMinLetters()), Math.clamp(c.capsPercent(), 1, 101), groups,
					new TabConfig(
							c.tab() != null && c.tab().header() != null ? c.tab().header() : TabConfig.DEFAULT.header(),
							c.tab() != null && c.tab().server() != null ? c.tab().server() : TabConfig.DEFAULT.server()));
			// The normalized config is written back, so newly added keys and clamped values show
			// up in the file after each start.
			Files.writeString(CONFIG, GSON.toJson(config));
		} catch (Exception e) {
			// Any read, parse or write failure keeps the previous config, which is DEFAULT on
			// first load.
			LOGGER.error("Chat: cannot read {}", CONFIG, e);
		}
	}

	// --- иконки ---

	public static final ResourceLocation FONT = ResourceLocation.fromNamespaceAndPath(MOD_ID, "icons");

	/**
	 * Private-use code points drawn with FONT. Each one only makes sense together with that font.
	 */
	public static final char GLOBAL = '\uE000', LOCAL = '\uE001', PM = '\uE002', MOD = '\uE003', INFO = '\uE004', ERROR = '\uE005';

	// Глифы бейджей в FONT идут подряд с U+E100 в порядке этого списка
	public static final List<String> BADGES = List.of("default", "newbie", "ruby", "sapphire", "adamant", "titan", "chaos", "infinity",
			"media", "helper", "moder", "stmoder", "curator", "gd", "gm", "admin", "techadmin",
			"cadet", "comet", "star", "pulsar", "quasar", "singularity", "universe");

	/**
	 * White is set so the glyph texture shows in its own colours and does not take on the colour
	 * of the text around it.
	 */
	static MutableComponent icon(char c) {
		return Component.literal(String.valueOf(c)).withStyle(s -> s.withFont(FONT).withColor(ChatFormatting.WHITE));
	}

	static MutableComponent notice(char icon, String text, ChatFormatting color) {
		return Component.empty().append(icon(icon)).append(" ").append(Component.literal(text).withStyle(color));
	}

	private static final Component ARROW = Component.literal(" » ").withStyle(ChatFormatting.GRAY);

	/**
	 * key identifies the look for change detection in refreshPrefixes; group is the config group
	 * name or null; name and text are null when the player's colours should not be overridden.
	 */
	record Look(String key, String group, Component tag, TextColor name, TextColor text) {}

	/**
	 * Used when there is neither a config group nor a usable prefix: no tag and default colours.
	 */
	private static final Look PLAIN = new Look("", null, Component.empty(), null, null);

	/**
	 * Вид игрока по его группе LuckPerms, а без группы — по префиксу.
	 * Если LuckPerms бросил исключение, остаётся последний известный вид.
	 */
	static Look look(ServerPlayer p) {
		// The LuckPerms classes are reached only through Lp after the isLoaded check, so the chat
		// also works when LuckPerms is not installed.
		Map<String, Group> groups = config.groups();
		String group = null, prefix = null;
		if (ModList.get().isLoaded("luckperms")) {
			try {
				group = Lp.group(p, groups.keySet());
				if (group == null)
					prefix = Lp.prefix(p);
			} catch (RuntimeException e) {
				// A failing LuckPerms query keeps the player's last drawn look instead of
				// flickering to plain.
				return LOOKS.getOrDefault(p.getUUID(), PLAIN);
			}
		}
		// "default" is used only when no other group matched and there is no prefix, so a prefix
		// wins over the default group.
		if (group == null && (prefix == null || prefix.isBlank()))
			group = "default";
		Group g = group == null ? null : groups.get(group);
		if (g == null) { // вне групп конфига — показываем префикс как есть
			if (prefix != null && !prefix.isBlank()) {
				// Ampersand codes are turned into section-sign codes and a space is added if
				// missing. Example: "&c[VIP]" becomes "§c[VIP] ". The key includes the converted
				// text, so a prefix change triggers a redraw.
				String legacy = prefix.replace('&', '§') + (prefix.endsWith(" ") ? "" : " ");
				return new Look("prefix:" + legacy, null, Component.literal(legacy), null, null);
			}
			return PLAIN;
		}
		// Badge glyphs are U+E100 plus the badge's index in BADGES. Example: "media" is index 8,
		// so its glyph is U+E108. An unknown badge gets no tag, matching the warning logged by
		// loadConfig.
		int badge = BADGES.indexOf(g.badge());
		Component tag = badge < 0 ? Component.empty()
				: Component.empty().append(icon((char) ('\uE100' + badge))).append(" ");
		// The key embeds the Group record's string form, so editing a group's badge or colours
		// also counts as a change for refreshPrefixes.
		return new Look("group:" + group + ":" + g, group, tag, color(g.nameColor()), color(g.textColor()));
	}

	private static TextColor color(String s) {
		// A missing or unparsable colour gives null, and callers then keep the default colour.
		return s == null ? null : TextColor.parseColor(s).result().orElse(null);
	}

	/**
	 * Called from the name-format events, and it is the only place where LOOKS is written. Every
	 * refreshDisplayName therefore also records the look that was actually drawn.
	 */
	private static Component decorate(ServerPlayer p, Component name) {
		Look look = look(p);
		LOOKS.put(p.getUUID(), look);
		return Component.empty().append(look.tag())
				.append(look.name() == null ? name : name.copy().withColor(look.name().getValue()));
	}

	/**
	 * Last drawn look per online player. It serves as the fallback on LuckPerms errors and as the
	 * baseline for change detection.
	 */
	private static final Map<UUID, Look> LOOKS = new ConcurrentHashMap<>();
	private static final class Lp {
		static String prefix(ServerPlayer p) {
			CachedMetaData meta = LuckPermsProvider.get().getPlayerAdapter(ServerPlayer.class).getMetaData(p);
			String prefix = meta.getPrefix();
			// When there is no LuckPerms prefix, a meta value is read instead, so a chat prefix
			// can also come from that meta key.
			return prefix != null ? prefix : meta.getMetaValue("jalvatec_cases.chat_prefix");
		}

		/** Первая из names (кроме default) группа, которую наследует игрок. */
		static String group(ServerPlayer p, Collection<String> names) {
			// getInheritedGroups includes indirect parents, so a player in a group that inherits
			// "admin" also matches "admin".
			User user = LuckPermsProvider.get().getPlayerAdapter(ServerPlayer.class).getUser(p);
			Set<String> have = user.getInheritedGroups(user.getQueryOptions())
					.stream().map(net.luckperms.api.model.group.Group::getName).collect(Collectors.toSet());
			for (String name : names)
				if (!name.equals("default") && have.contains(name))
					return name;
			return null;
		}
	}

	// Последнее сообщение игрока для антиспама
	private record Last(long time, String text) {}

	/**
	 * Normalized last message and its time per player, as used by antispam. It is updated only
	 * when a message passes the checks.
	 */
	private static final Map<UUID, Last> LAST = new ConcurrentHashMap<>();
	/**
	 * Maps a player to the conversation partner that /r answers. The partner may be on another
	 * server of the network.
	 */
	private static final Map<UUID, UUID> REPLY = new ConcurrentHashMap<>();

	/** Кто кого игнорирует: игрок → игнорируемые им. */
	private static final Map<UUID, Set<UUID>> IGNORES = new ConcurrentHashMap<>();
	private static Path ignoresFile;

	public JalvatecChat() {
		// Nodes must be registered during this event, or PermissionAPI will not resolve them.
		NeoForge.EVENT_BUS.addListener((PermissionGatherEvent.Nodes e) -> e.addNodes(BYPASS, MUTE, WARN, KICK, HISTORY, IMMUNE, TEMPBAN, BAN));

		// LOWEST priority lets other listeners act on the vanilla event first; onChat then cancels
		// it and sends its own formatted line.
		NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, JalvatecChat::onChat);
		NeoForge.EVENT_BUS.addListener(JalvatecChat::onCommand);
		NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> {
			registerCommands(e.getDispatcher());
			Moderation.register(e.getDispatcher());
			Faq.register(e.getDispatcher());
			Votes.register(e.getDispatcher());
		});
		// This second listener runs after the normal-priority one, so the nodes it removes or adds
		// come after every other registration at that stage.
		NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (RegisterCommandsEvent e) -> {
			Moderation.registerBans(e.getDispatcher());
			remove(e.getDispatcher(), "ftbteams");
		});
		// loadConfig runs before anything that reads config.groups or the tab settings. The Net
		// hooks make incoming network messages respect ignore lists and keep /r working for
		// messages from other servers.
		NeoForge.EVENT_BUS.addListener((ServerStartedEvent e) -> {
			loadConfig();
			Faq.load();
			Votes.reset();
			TabList.reset(e.getServer());
			loadIgnores(e.getServer());
			Net.setIgnoreCheck((to, from) -> IGNORES.getOrDefault(to.getUUID(), Set.of()).contains(from));
			Net.setPrivateListener((to, from) -> REPLY.put(to.getUUID(), from));
			Moderation.sync(e.getServer());
			CommandLocks.start(e.getServer());
		});
		NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
			// At 20 ticks per second these periods are 0.5 s, 2 s and 60 s.
			int tick = e.getServer().getTickCount();
			if (tick % 10 == 0) Votes.tick(e.getServer());
			if (tick % 40 == 0) refreshPrefixes(e.getServer());
			if (tick % 1200 == 0) Moderation.sync(e.getServer());
		});

		// IGNORES is kept on logout because it is persistent. The other maps only hold per-session
		// state.
		NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
			UUID id = e.getEntity().getUUID();
			LAST.remove(id);
			REPLY.remove(id);
			LOOKS.remove(id);
			TabList.forget(id);
			Faq.forget(id);
		});

		NeoForge.EVENT_BUS.addListener((PlayerEvent.NameFormat e) -> {
			if (e.getEntity() instanceof ServerPlayer p)
				e.setDisplayname(decorate(p, e.getDisplayname()));
		});
		NeoForge.EVENT_BUS.addListener((PlayerEvent.TabListNameFormat e) -> {
			if (e.getEntity() instanceof ServerPlayer p)
				e.setDisplayName(decorate(p, e.getDisplayName() != null ? e.getDisplayName() : p.getName()));
		});
	}

	/** Смена группы в LuckPerms не даёт события — перерисовываем ник, когда вид изменился. */
	private static void refreshPrefixes(MinecraftServer server) {
		// look is recomputed for every online player every 40 ticks. A redraw is forced only when
		// the key changed or nothing has been drawn yet, and each refresh goes through decorate,
		// which stores the new look.
		for (ServerPlayer p : server.getPlayerList().getPlayers()) {
			Look was = LOOKS.get(p.getUUID()), now = look(p);
			if (was == null || !now.key().equals(was.key())) {
				p.refreshDisplayName();
				p.refreshTabListName();
			}
			// The tab list is updated every cycle, even when the name did not change.
			TabList.update(p, now.group());
		}
	}

	// --- чат ---

	/** Сообщение с «!» уходит в общий чат и в сеть, без него — игрокам в радиусе localRadius. */
	private static void onChat(ServerChatEvent e) {
		// The vanilla broadcast is always cancelled. From here on, this method alone decides who
		// receives the message, including when it is dropped for mute or spam.
		e.setCanceled(true);
		ServerPlayer from = e.getPlayer();
		if (Moderation.blockMuted(from)) return;
		// antispam sees the text with the leading "!" still present, but strips it for repeat
		// comparison, so "!hi" and "hi" count as the same message.
		String text = antispam(from, e.getRawText().trim());
		if (text == null) return;
		boolean global = text.startsWith("!");
		if (global) text = text.substring(1).trim();
		// A message that was only "!" or only spaces is dropped without any notice.
		if (text.isEmpty()) return;

		Look look = look(from);
		String name = from.getGameProfile().getName();
		TextColor white = TextColor.fromLegacyFormat(ChatFormatting.WHITE);
		// Clicking the sender's name puts "/msg <name> " into the chat box.
		Component line = Component.empty().append(icon(global ? GLOBAL : LOCAL)).append(" ")
				.append(Net.label(Net.serverId())).append(look.tag())
				.append(Component.literal(name).withStyle(s -> s.withColor(look.name() != null ? look.name() : white)
						.withClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/msg " + name + " "))))
				.append(ARROW)
				.append(Component.literal(text).withStyle(s -> s.withColor(look.text() != null ? look.text() : white)));

		double radius = config.localRadius();
		int heard = 0;
		List<ServerPlayer> audience = new ArrayList<>();
		for (ServerPlayer to : from.server.getPlayerList().getPlayers()) {
			// The sender always gets their own line. Others are skipped if they ignore the sender,
			// or, for local messages, if they are in another dimension or farther than the radius.
			// Squared distances are compared: with radius 100, a player at squared distance 10001
			// is skipped.
			if (to != from && (!global && (to.level() != from.level() || to.distanceToSqr(from) > radius * radius)
					|| ignores(to, from)))
				continue;
			to.sendSystemMessage(line);
			audience.add(to);
			heard += to == from ? 0 : 1;
		}
		// Only global messages are published to the network. Local ones stay on this server.
		if (global) Net.publishChat(from.getUUID(), line);
		LOGGER.info("[{}] {}: {}", global ? "G" : "L", from.getGameProfile().getName(), text);
		Faq.onMessage(from, text, audience, global);
		// heard counts only other players, so for a local message with nobody in range the sender
		// gets a hint about the "!" prefix.
		if (!global && heard == 0)
			from.sendSystemMessage(notice(INFO,
					"Вас никто не услышал: рядом никого нет. Начните сообщение с «!», чтобы написать в общий чат",
					ChatFormatting.GRAY));
	}

	/** Команды, которые замученный игрок не может использовать. */
	private static final Set<String> TALK_COMMANDS = Set.of("msg", "tell", "w", "m", "r", "me", "teammsg", "tm");

	/**
	 * For a redirected alias the first parsed node is the alias literal itself, such as "tell",
	 * which is why TALK_COMMANDS lists every alias separately.
	 */
	private static void onCommand(CommandEvent e) {
		var ctx = e.getParseResults().getContext();
		ServerPlayer p = ctx.getSource().getPlayer();
		if (p == null || ctx.getNodes().isEmpty()) return;

		String cmd = ctx.getNodes().getFirst().getNode().getName();
		if (TALK_COMMANDS.contains(cmd) && Moderation.blockMuted(p)) e.setCanceled(true);
	}

	/**
	 * Returns null when the message must be dropped; the player has already been told why.
	 * Otherwise it returns the text, possibly lowercased. The cooldown is checked before the
	 * repeat check, so a quick repeat is reported as "too fast".
	 */
	static String antispam(ServerPlayer p, String text) {
		if (has(p, BYPASS)) return text;

		long now = System.currentTimeMillis();
		Last last = LAST.get(p.getUUID());
		// Example: with cooldownSeconds 2, a message 1500 ms after the last one is rejected. A
		// cooldown of 0 never rejects.
		if (last != null && now - last.time() < config.cooldownSeconds() * 1000L) {
			p.sendSystemMessage(notice(ERROR, "Не так быстро: писать можно раз в " + config.cooldownSeconds() + " с", ChatFormatting.RED));
			return null;
		}

		// повтор сравниваем без «!», регистра и лишних пробелов
		String norm = text.replaceFirst("^!", "").trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
		if (last != null && last.text().equals(norm) && now - last.time() < config.repeatSeconds() * 1000L) {
			p.sendSystemMessage(notice(ERROR, "Не повторяйте одно и то же сообщение", ChatFormatting.RED));
			return null;
		}
		// Only accepted messages reset the timer, so rejected attempts do not extend the cooldown.
		LAST.put(p.getUUID(), new Last(now, norm));

		long letters = text.chars().filter(Character::isLetter).count();
		long upper = text.chars().filter(Character::isUpperCase).count();
		// Example: "HELLO THERE" has 10 letters, all uppercase. With min 6 and 60%, 10·100 ≥ 10·60
		// holds, so it is sent as "hello there". The original case is kept for messages with fewer
		// than capsMinLetters letters.
		return letters >= config.capsMinLetters() && upper * 100 >= letters * config.capsPercent() ? text.toLowerCase(Locale.ROOT) : text;
	}

	private static void registerCommands(CommandDispatcher<CommandSourceStack> d) {
		// The vanilla nodes are removed first. Otherwise register would merge the new literal into
		// the existing node instead of replacing it.
		remove(d, "msg", "tell", "w");
		// The player argument is a plain word rather than an entity selector, so names of players
		// on other servers can be typed and suggested.
		var msg = d.register(Commands.literal("msg")
				.then(Commands.argument("player", StringArgumentType.word())
						.suggests((ctx, b) -> SharedSuggestionProvider.suggest(
								Net.allNames(ctx.getSource().getServer()), b))
						.then(Commands.argument("message", StringArgumentType.greedyString())
								.executes(ctx -> pmByName(ctx.getSource(),
										StringArgumentType.getString(ctx, "player"),
										StringArgumentType.getString(ctx, "message"))))));
		// Aliases redirect to the msg node, so they accept the same arguments and use the same
		// suggestions.
		for (String alias : new String[] {"tell", "w", "m"})
			d.register(Commands.literal(alias).redirect(msg));
		d.register(Commands.literal("r").then(Commands.argument("message", StringArgumentType.greedyString()).executes(ctx -> {
			ServerPlayer from = ctx.getSource().getPlayerOrException();
			UUID to = REPLY.get(from.getUUID());
			// A local online player is preferred. The network lookup only happens when the stored
			// partner is not on this server.
			ServerPlayer target = to == null ? null : ctx.getSource().getServer().getPlayerList().getPlayer(to);
			// собеседник не на этом сервере — ищем его в сети
			Net.Remote remote = target == null && to != null ? Net.remote(to) : null;
			if (target == null && remote == null) {
				ctx.getSource().sendFailure(Component.literal("Некому ответить: собеседник не в сети"));
				return 0;
			}
			return target != null
					? pm(ctx.getSource(), target, StringArgumentType.getString(ctx, "message"))
					: pmRemote(ctx.getSource(), remote, StringArgumentType.getString(ctx, "message"));
		})));

		d.register(Commands.literal("ping")
				.executes(ctx -> ping(ctx.getSource(), ctx.getSource().getPlayerOrException()))
				.then(Commands.argument("player", EntityArgument.player())
						.executes(ctx -> ping(ctx.getSource(), EntityArgument.getPlayer(ctx, "player")))));

		d.register(Commands.literal("ignore")
				.then(Commands.literal("add").then(Commands.argument("player", StringArgumentType.word())
						.suggests((ctx, b) -> SharedSuggestionProvider.suggest(
								Net.allNames(ctx.getSource().getServer()), b))
						.executes(ctx -> ignore(ctx, true))))
				.then(Commands.literal("remove").then(Commands.argument("player", StringArgumentType.word())
						.suggests((ctx, b) -> SharedSuggestionProvider.suggest(
								ignoredNames(ctx.getSource().getPlayerOrException()), b))
						.executes(ctx -> ignore(ctx, false))))
				.then(Commands.literal("list").executes(ctx -> {
					List<String> names = ignoredNames(ctx.getSource().getPlayerOrException());
					ctx.getSource().sendSuccess(() -> Component.literal(names.isEmpty()
							? "Вы никого не игнорируете"
							: "Игнорируемые игроки: " + String.join(", ", names)), false);
					return names.size();
				})));
	}

	private static int ping(CommandSourceStack source, ServerPlayer player) {
		// The command result is the latency in milliseconds, so it can be read by execute store.
		int ms = player.connection.latency();
		source.sendSuccess(() -> Component.literal("Пинг " + player.getGameProfile().getName() + ": " + ms + " мс"), false);
		return ms;
	}

	/**
	 * Names that are not present are simply skipped by Map.remove, so calling this for an absent
	 * command does nothing.
	 */
	static void remove(CommandDispatcher<CommandSourceStack> d, String... names) {
		// Brigadier не умеет удалять узлы — убираем их из полей корня
		try {
			// Brigadier keeps child nodes in two maps, and the entry must be removed from both, or
			// parsing and suggestions would still find it.
			for (String field : new String[] {"children", "literals"}) {
				Field f = CommandNode.class.getDeclaredField(field);
				f.setAccessible(true);
				Map<?, ?> map = (Map<?, ?>) f.get(d.getRoot());
				for (String name : names) map.remove(name);
			}
		} catch (ReflectiveOperationException | RuntimeException e) {
			LOGGER.error("Chat: cannot replace commands {}", String.join(", ", names), e);
		}
	}

	/**
	 * A local player with the same name always wins over a remote one.
	 */
	private static int pmByName(CommandSourceStack source, String name, String text) {
		// сначала игрок этого сервера, потом — других серверов сети
		ServerPlayer local = source.getServer().getPlayerList().getPlayerByName(name);
		if (local != null) return pm(source, local, text);
		Net.Remote remote = Net.findRemote(name);
		if (remote == null) {
			source.sendFailure(Component.literal("Игрок " + name + " не в сети"));
			return 0;
		}
		return pmRemote(source, remote, text);
	}

	/**
	 * Only the sender's reply target is set here; the receiver's side is set through the private
	 * listener hooked into Net at server start.
	 */
	private static int pmRemote(CommandSourceStack source, Net.Remote to, String text) {
		ServerPlayer from = source.getPlayer();
		String fromName = from != null ? from.getGameProfile().getName() : source.getTextName();
		if (from != null) {
			// Console messages skip antispam, since there is no player to rate-limit.
			text = antispam(from, text.trim());
			if (text == null) return 0;
			REPLY.put(from.getUUID(), to.uuid());
		}
		Net.sendTo(to.uuid(), from != null ? from.getUUID() : null,
				pmLine(fromName + " [" + Net.serverId() + "]", "Вы", fromName, text));
		source.sendSystemMessage(pmLine("Вы", to.name() + " [" + to.server() + "]", to.name(), text));
		LOGGER.info("[PM] {} -> {}@{}: {}", fromName, to.name(), to.server(), text);
		return 1;
	}

	/**
	 * Self-message and ignore checks come before antispam, so a refused message does not use up
	 * the sender's cooldown.
	 */
	private static int pm(CommandSourceStack source, ServerPlayer to, String text) {
		ServerPlayer from = source.getPlayer(); // из консоли тоже можно
		String fromName = from != null ? from.getGameProfile().getName() : source.getTextName();
		String toName = to.getGameProfile().getName();
		if (from != null) {
			if (from == to) {
				source.sendFailure(Component.literal("Нельзя написать самому себе"));
				return 0;
			}
			if (ignores(to, from)) {
				source.sendFailure(Component.literal("Игрок " + toName + " не принимает ваши сообщения"));
				return 0;
			}

			text = antispam(from, text.trim());
			if (text == null) return 0;
			// Both sides are set, so the receiver can answer with /r even if they have never
			// written to the sender.
			REPLY.put(from.getUUID(), to.getUUID()); // /r работает в обе стороны
			REPLY.put(to.getUUID(), from.getUUID());
		}
		to.sendSystemMessage(pmLine(fromName, "Вы", fromName, text));
		source.sendSystemMessage(pmLine("Вы", toName, toName, text));
		LOGGER.info("[PM] {} -> {}: {}", fromName, toName, text);
		return 1;
	}

	/**
	 * from and to form the visible label, while replyTo is the name put into the click suggestion,
	 * which is always the other party.
	 */
	private static Component pmLine(String from, String to, String replyTo, String text) {
		MutableComponent label = Component.literal(from + " → " + to)
				.withStyle(s -> s.withColor(ChatFormatting.LIGHT_PURPLE)
						.withClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/msg " + replyTo + " ")));
		return Component.empty().append(icon(PM)).append(" ").append(label).append(ARROW)
				.append(Component.literal(text).withStyle(ChatFormatting.WHITE));
	}

	// --- ignore list ---

	static boolean ignores(ServerPlayer who, ServerPlayer whom) {
		// A missing set means the player ignores nobody.
		Set<UUID> set = IGNORES.get(who.getUUID());
		return set != null && set.contains(whom.getUUID());
	}

	private static int ignore(CommandContext<CommandSourceStack> ctx, boolean add) throws CommandSyntaxException {
		ServerPlayer p = ctx.getSource().getPlayerOrException();
		String name = StringArgumentType.getString(ctx, "player");
		com.mojang.authlib.GameProfile target = profile(ctx.getSource().getServer(), name);
		if (target == null) {
			ctx.getSource().sendFailure(Component.literal("Игрок " + name + " не найден"));
			return 0;
		}
		if (target.getId().equals(p.getUUID())) {
			ctx.getSource().sendFailure(Component.literal("Нельзя игнорировать самого себя"));
			return 0;
		}

		// The set is created on first use as a concurrent set, because Net's ignore check may read
		// it from other threads.
		Set<UUID> set = IGNORES.computeIfAbsent(p.getUUID(), k -> ConcurrentHashMap.newKeySet());
		// The boolean result of add or remove detects the no-op case: adding someone already
		// ignored, or removing someone not ignored, fails without writing the file.
		if (add ? !set.add(target.getId()) : !set.remove(target.getId())) {
			ctx.getSource().sendFailure(Component.literal(add
					? "Вы уже игнорируете " + target.getName()
					: "Вы не игнорируете " + target.getName()));
			return 0;
		}
		saveIgnores();
		ctx.getSource().sendSuccess(() -> Component.literal(add
				? "Игрок " + target.getName() + " успешно добавлен в игнорируемые"
				: "Игрок " + target.getName() + " успешно удалён из игнорируемых"), false);
		return 1;
	}

	/** Онлайн — берём напрямую, офлайн — из кэша профилей. */
	static com.mojang.authlib.GameProfile profile(MinecraftServer server, String name) {
		ServerPlayer online = server.getPlayerList().getPlayerByName(name);
		if (online != null) return online.getGameProfile();
		return server.getProfileCache() == null ? null
				: server.getProfileCache().get(name).orElse(null);
	}

	private static List<String> ignoredNames(ServerPlayer p) {
		// Each UUID is turned into a name through the profile cache and falls back to the UUID
		// string if it is not cached. The result is sorted case-insensitively for stable output.
		return IGNORES.getOrDefault(p.getUUID(), Set.of()).stream()
				.map(id -> p.server.getProfileCache() == null ? id.toString()
						: p.server.getProfileCache().get(id).map(com.mojang.authlib.GameProfile::getName)
								.orElse(id.toString()))
				.sorted(String.CASE_INSENSITIVE_ORDER).toList();
	}

	/** Список игнора хранится в папке мира. */
	private static void loadIgnores(MinecraftServer server) {
		// The file lives in the world folder, so each world keeps its own ignore lists.
		ignoresFile = server.getWorldPath(LevelResource.ROOT).resolve("jalvatec_chat_ignores.json");
		// The map is cleared before reading, so stale entries from a previous world or start never
		// survive. If parsing fails halfway, the entries read so far stay loaded.
		IGNORES.clear();
		try {
			if (Files.exists(ignoresFile)) {
				Map<String, List<String>> raw = GSON.fromJson(Files.readString(ignoresFile),
						new com.google.gson.reflect.TypeToken<Map<String, List<String>>>() {}.getType());
				raw.forEach((who, list) -> {
					Set<UUID> set = ConcurrentHashMap.newKeySet();
					list.forEach(id -> set.add(UUID.fromString(id)));
					IGNORES.put(UUID.fromString(who), set);
				});
			}
		} catch (Exception e) {
			LOGGER.error("Chat: cannot read {}", ignoresFile, e);
		}
	}

	private static void saveIgnores() {
		Map<String, List<String>> raw = new HashMap<>();
		// Players with empty sets are left out, and UUIDs are sorted, so the file stays small and
		// its contents stable between writes.
		IGNORES.forEach((who, set) -> {
			if (!set.isEmpty())
				raw.put(who.toString(), set.stream().map(UUID::toString).sorted().collect(Collectors.toList()));
		});
		try {
			// The whole map is rewritten on every change, and a write failure is only logged while
			// the in-memory list stays changed.
			Files.writeString(ignoresFile, GSON.toJson(raw));
		} catch (Exception e) {
			LOGGER.error("Chat: cannot write {}", ignoresFile, e);
		}
	}
}
