// Stand-in for Minecraft's profile cache: everyone who joined, kept in usercache.json (stubs/, see README).
package net.minecraft.server.players;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

public class GameProfileCache {
	private static final Gson GSON = new Gson();
	private final Path file;
	private final List<GameProfile> profiles = new ArrayList<>();

	public GameProfileCache(Path file) throws IOException {
		this.file = file;
		if (Files.exists(file)) profiles.addAll(GSON.fromJson(Files.readString(file), new TypeToken<List<GameProfile>>() {}.getType()));
	}

	public synchronized Optional<GameProfile> get(String name) {
		return profiles.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst();
	}

	public synchronized Optional<GameProfile> get(UUID id) {
		return profiles.stream().filter(p -> p.getId().equals(id)).findFirst();
	}

	public synchronized void add(GameProfile profile) {
		profiles.removeIf(p -> p.getId().equals(profile.getId()));
		profiles.add(profile);
		try {
			// The whole list is rewritten on each add, without the expiry dates and the cap on
			// kept entries that the game's cache uses.
			Files.writeString(file, GSON.toJson(profiles));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
