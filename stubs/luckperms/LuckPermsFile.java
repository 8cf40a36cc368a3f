// Stand-in for the LuckPerms plugin behind LuckPermsProvider.get(), only what the mod asks for
// (stubs/, see README). The API is the real one; answers come from a JSON file read on each query:
// {"groups": {NAME: {"parents": [...], "prefix": ..., "meta": {KEY: VALUE}}},
//  "players": {NAME: {"groups": [...], "prefix": ..., "meta": {...}}}}. Everyone is in "default".
package luckperms;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.platform.PlayerAdapter;
import net.minecraft.server.level.ServerPlayer;

public final class LuckPermsFile {
	private final Path file;

	private LuckPermsFile(Path file) {
		this.file = file;
	}

	/** Registers with LuckPermsProvider as the plugin does, through its package-private register. */
	public static void register(Path file) throws ReflectiveOperationException {
		Method register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
		register.setAccessible(true);
		register.invoke(null, new LuckPermsFile(file).proxy(LuckPerms.class, null, null));
	}

	private <T> T proxy(Class<T> type, ServerPlayer player, String group) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, m, args) -> switch (m.getName()) {
			case "getPlayerAdapter" -> proxy(PlayerAdapter.class, null, null);
			case "getUser" -> proxy(User.class, (ServerPlayer) args[0], null);
			case "getMetaData" -> proxy(CachedMetaData.class, (ServerPlayer) args[0], null);
			// Gives null, where LuckPerms returns the player's current query options.
			case "getQueryOptions" -> null;
			case "getInheritedGroups" -> groups(player).stream().map(g -> proxy(Group.class, null, g)).toList();
			case "getName" -> group;
			// The first prefix found wins, the player's own entry before his groups, with no
			// weights, where LuckPerms picks the prefix of highest priority.
			case "getPrefix" -> value(player, "prefix", null);
			case "getMetaValue" -> value(player, "meta", (String) args[0]);
			case "hashCode" -> System.identityHashCode(self);
			case "equals" -> self == args[0];
			// Any other method throws here, where LuckPerms answers it.
			default -> throw new UnsupportedOperationException(m.getName());
		}));
	}

	private JsonObject read(String section) {
		try {
			JsonObject all = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
			return all.has(section) ? all.getAsJsonObject(section) : new JsonObject();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The player's own entry, then his groups with their parents, depth first. */
	private List<JsonObject> holders(ServerPlayer p) {
		List<JsonObject> out = new ArrayList<>();
		JsonElement own = read("players").get(p.getGameProfile().getName());
		if (own != null) out.add(own.getAsJsonObject());
		JsonObject groups = read("groups");
		for (String g : groups(p)) if (groups.has(g)) out.add(groups.getAsJsonObject(g));
		return out;
	}

	private Set<String> groups(ServerPlayer p) {
		Set<String> out = new LinkedHashSet<>();
		JsonObject own = read("players").getAsJsonObject(p.getGameProfile().getName());
		if (own != null && own.has("groups")) own.getAsJsonArray("groups").forEach(g -> inherit(g.getAsString(), read("groups"), out));
		inherit("default", read("groups"), out);
		return out;
	}

	private static void inherit(String group, JsonObject groups, Set<String> out) {
		if (!out.add(group) || !groups.has(group) || !groups.getAsJsonObject(group).has("parents")) return;
		groups.getAsJsonObject(group).getAsJsonArray("parents").forEach(parent -> inherit(parent.getAsString(), groups, out));
	}

	private String value(ServerPlayer p, String kind, String key) {
		for (JsonObject h : holders(p)) {
			JsonElement v = key == null ? h.get(kind) : h.has(kind) ? h.getAsJsonObject(kind).get(key) : null;
			if (v != null) return v.getAsString();
		}
		return null;
	}
}
