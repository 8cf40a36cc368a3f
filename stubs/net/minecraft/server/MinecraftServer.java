// Stand-in for the Minecraft dedicated server: it does the host's part of a start, ticks, and runs
// the lines typed at its console (stubs/, see README). What a player is sent is printed as a line
// that names the player.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.jalvatec.network.Net;

import luckperms.LuckPermsFile;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.permission.PermissionAPI;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;

public class MinecraftServer {
	private static final Pattern PRIVATE_USE = Pattern.compile("[\\uE000-\\uF8FF]");
	private final Path gameDir;
	/** Every printed line, and the last component sent to each player ("console" for the console). */
	public final List<String> printed = Collections.synchronizedList(new ArrayList<>());
	public final Map<String, Component> lastSent = new ConcurrentHashMap<>();
	private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
	private final PlayerList playerList = new PlayerList();
	private final Map<UUID, Integer> ops = new ConcurrentHashMap<>();
	private final Map<String, ServerLevel> levels = new ConcurrentHashMap<>();
	private final ServerScoreboard scoreboard = new ServerScoreboard(this);
	private final Commands commands = new Commands();
	private final GameProfileCache profileCache;
	private int tickCount;

	public MinecraftServer(Path gameDir) throws Exception {
		this.gameDir = gameDir;
		Files.createDirectories(gameDir.resolve("config"));
		Files.createDirectories(gameDir.resolve("world"));
		profileCache = new GameProfileCache(gameDir.resolve("usercache.json"));
	}

	/** Creates the dedicated-server mods and posts the events of a start in the game's order. */
	public void start() throws Exception {
		FMLPaths.gameDir = gameDir;
		NeoForge.EVENT_BUS = BusBuilder.builder().build();
		ModList.get().loaded.addAll(List.of("minecraft", "neoforge", "jalvatec_chat"));
		ModList.get().loaded.remove("luckperms");
		if (Files.exists(gameDir.resolve("luckperms.json"))) {
			LuckPermsFile.register(gameDir.resolve("luckperms.json"));
			ModList.get().loaded.add("luckperms");
		}
		Class<?> mod = Class.forName("dev.jalvatec.chat.JalvatecChat");
		if (List.of(mod.getAnnotation(Mod.class).dist()).contains(Dist.DEDICATED_SERVER)) mod.getConstructor().newInstance();
		PermissionAPI.NODES.clear();
		PermissionAPI.NODES.addAll(NeoForge.EVENT_BUS.post(new PermissionGatherEvent.Nodes()).nodes);
		vanillaCommands(commands.getDispatcher());
		NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
		Net.start(this);
		NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
	}

	public PlayerList getPlayerList() { return playerList; }
	public GameProfileCache getProfileCache() { return profileCache; }
	public ServerScoreboard getScoreboard() { return scoreboard; }
	public Commands getCommands() { return commands; }
	/**
	 * Returns an empty registry access, while the game's holds the server's registries.
	 */
	public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }
	public int getTickCount() { return tickCount; }
	public ServerLevel overworld() { return level("overworld"); }
	public Path getWorldPath(LevelResource resource) { return gameDir.resolve("world").resolve(resource.id()).normalize(); }
	/**
	 * Levels come from the op= value typed at join, not from an ops list file as in the game.
	 */
	public int getProfilePermissions(GameProfile profile) { return ops.getOrDefault(profile.getId(), 0); }

	public ServerLevel level(String id) {
		// Any id gets a new level on first use, while the game knows only the dimensions it has
		// loaded.
		return levels.computeIfAbsent(ResourceLocation.parse(id).toString(), k -> new ServerLevel(ResourceLocation.parse(k)));
	}

	/** Runs on the server thread before the next tick. */
	public void execute(Runnable task) {
		tasks.add(task);
	}

	/**
	 * Only the Post tick event is posted; NeoForge also posts ServerTickEvent.Pre before the
	 * levels tick.
	 */
	public void tick() {
		for (Runnable task; (task = tasks.poll()) != null; ) task.run();
		tickCount++;
		levels.values().forEach(ServerLevel::tick);
		NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
	}

	public void print(String line) {
		printed.add(line);
		System.out.println(line);
	}

	/** The UUID an offline-mode server gives a name. */
	public static UUID offlineId(String name) {
		return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
	}

	/** Text as a player sees it; the icon font's glyphs are written as \\uXXXX. */
	public static String show(Component c) {
		return PRIVATE_USE.matcher(c.getString().replace("\n", "\\n"))
				.replaceAll(m -> Matcher.quoteReplacement("\\u%04X".formatted((int) m.group().charAt(0))));
	}

	public void send(ServerPlayer to, String what, Component c) {
		String name = to == null ? "console" : to.getScoreboardName();
		lastSent.put(name, c);
		print("[" + name + "] " + what + show(c));
	}

	/**
	 * One typed line: join NAME [op=LEVEL] [ping=MS] [X Y Z] [DIMENSION] | leave NAME |
	 * move NAME X Y Z [DIMENSION] | NAME: TEXT (chat, or a command with /) | /COMMAND (console) |
	 * tab NAME /PARTIAL (completions).
	 */
	public void line(String line) {
		String[] w = line.trim().split("\\s+");
		ServerPlayer p = w.length > 1 ? playerList.getPlayerByName(w[1]) : null;
		switch (w[0]) {
			case "join" -> join(w);
			case "leave", "move", "tab" -> {
				if (p == null) print("no player " + (w.length > 1 ? w[1] : ""));
				else if (w[0].equals("leave")) leave(p);
				else if (w[0].equals("move")) move(p, w, 2);
				else complete(p, line.substring(line.indexOf(w[1]) + w[1].length() + 1).replaceFirst("^/", ""));
			}
			default -> {
				int colon = line.indexOf(": ");
				ServerPlayer from = colon > 0 ? playerList.getPlayerByName(line.substring(0, colon).trim()) : null;
				if (line.startsWith("/")) commands.performPrefixedCommand(new CommandSourceStack(this, null), line);
				else if (from == null) print("unknown line (join, leave, move, tab, NAME: TEXT, /COMMAND): " + line);
				else chat(from, line.substring(colon + 2));
			}
		}
	}

	private void join(String[] w) {
		if (w.length < 2 || playerList.getPlayerByName(w[1]) != null) {
			print("join NAME [op=LEVEL] [ping=MS] [X Y Z] [DIMENSION]: a new name is needed");
			return;
		}
		GameProfile profile = new GameProfile(offlineId(w[1]), w[1]);
		int op = 0, ping = 0, at = 2;
		for (; at < w.length && w[at].contains("="); at++) {
			if (w[at].startsWith("op=")) op = Integer.parseInt(w[at].substring(3));
			else ping = Integer.parseInt(w[at].substring(5));
		}
		ops.put(profile.getId(), op);
		profileCache.add(profile);
		ServerPlayer p = new ServerPlayer(this, overworld(), profile);
		p.connection = new ServerGamePacketListenerImpl(p, ping);
		move(p, w, at);
		playerList.getPlayers().add(p);
		print(w[1] + " joined the game (op " + op + ", " + p.level().dimension().location() + " " + p.x + " " + p.y + " " + p.z + ")");
		p.refreshDisplayName();
		p.refreshTabListName();
		commands.sendCommands(p);
	}

	private void move(ServerPlayer p, String[] w, int at) {
		boolean pos = w.length >= at + 3;
		p.moveTo(w.length == at + 4 || w.length == at + 1 ? level(w[w.length - 1]) : p.level(),
				pos ? Double.parseDouble(w[at]) : p.x, pos ? Double.parseDouble(w[at + 1]) : p.y, pos ? Double.parseDouble(w[at + 2]) : p.z);
	}

	public void leave(ServerPlayer p) {
		if (!playerList.getPlayers().contains(p)) return;
		NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(p));
		playerList.getPlayers().remove(p);
		print(p.getScoreboardName() + " left the game");
	}

	private void chat(ServerPlayer from, String text) {
		if (text.startsWith("/")) commands.performPrefixedCommand(new CommandSourceStack(this, from), text);
		else if (!NeoForge.EVENT_BUS.post(new ServerChatEvent(from, text)).isCanceled())
			playerList.broadcastSystemMessage(Component.literal("<" + from.getScoreboardName() + "> " + text), false);
	}

	private void complete(ServerPlayer p, String partial) {
		CommandDispatcher<CommandSourceStack> d = commands.getDispatcher();
		print("[" + p.getScoreboardName() + "] suggestions: "
				+ String.join(", ", d.getCompletionSuggestions(d.parse(partial, new CommandSourceStack(this, p))).join().texts()));
	}

	/** The vanilla commands that the mod replaces or gates, and those its jobs lean on. */
	private void vanillaCommands(CommandDispatcher<CommandSourceStack> d) {
		var msg = d.register(Commands.literal("msg").then(Commands.argument("targets", EntityArgument.player())
				.then(Commands.argument("message", StringArgumentType.greedyString()).executes(c -> {
					ServerPlayer to = EntityArgument.getPlayer(c, "targets");
					String text = StringArgumentType.getString(c, "message");
					to.sendSystemMessage(Component.literal(c.getSource().getTextName() + " whispers to you: " + text));
					c.getSource().sendSystemMessage(Component.literal("You whisper to " + to.getScoreboardName() + ": " + text));
					return 1;
				}))));
		d.register(Commands.literal("tell").redirect(msg));
		d.register(Commands.literal("w").redirect(msg));
		for (String name : new String[] {"kick", "ban"}) {
			boolean ban = name.equals("ban");
			d.register(Commands.literal(name).requires(s -> s.hasPermission(3)).then(Commands.argument("targets", EntityArgument.player())
					.executes(c -> vanillaKick(c, ban ? "You are banned from this server." : "Kicked by an operator", ban))
					.then(Commands.argument("reason", StringArgumentType.greedyString()).executes(c -> vanillaKick(c, StringArgumentType.getString(c, "reason"), ban)))));
		}
		d.register(Commands.literal("time").requires(s -> s.hasPermission(2)).then(Commands.literal("set")
				.then(Commands.argument("time", IntegerArgumentType.integer(0)).executes(c -> {
					// Only the overworld's time is set, while the game sets the day time of every
					// level.
					overworld().setDayTime(IntegerArgumentType.getInteger(c, "time"));
					c.getSource().sendSuccess(() -> Component.literal("Set the time to " + overworld().getDayTime()), true);
					return 1;
				}))));
		var weather = Commands.literal("weather").requires(s -> s.hasPermission(2));
		for (String kind : new String[] {"clear", "rain", "thunder"})
			weather.then(Commands.literal(kind).executes(c -> {
				// Durations are fixed at 6000 ticks, while the game's weather command picks random
				// ones when no duration is given.
				overworld().setWeatherParameters(kind.equals("clear") ? 6000 : 0, 6000, !kind.equals("clear"), kind.equals("thunder"));
				c.getSource().sendSuccess(() -> Component.literal("Set the weather to " + kind), true);
				return 1;
			}));
		d.register(weather);
		d.register(Commands.literal("neoforge").then(Commands.literal("tps").executes(c -> {
			// Always reports 20 TPS, while NeoForge measures the tick times of each dimension.
			c.getSource().sendSuccess(() -> Component.literal("Overall: Mean TPS: 20.000"), false);
			return 20;
		})));
	}

	private int vanillaKick(CommandContext<CommandSourceStack> c, String reason, boolean ban) throws CommandSyntaxException {
		ServerPlayer target = EntityArgument.getPlayer(c, "targets");
		// A ban only disconnects the player; no ban list entry is made, unlike the game's ban
		// command.
		target.connection.disconnect(Component.literal(reason));
		c.getSource().sendSuccess(() -> Component.literal((ban ? "Banned " : "Kicked ") + target.getScoreboardName() + ": " + reason), true);
		return 1;
	}
}
