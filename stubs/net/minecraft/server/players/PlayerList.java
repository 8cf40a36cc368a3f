// Stand-in for Minecraft's PlayerList (stubs/, see README).
package net.minecraft.server.players;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
	private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

	public List<ServerPlayer> getPlayers() { return players; }

	public ServerPlayer getPlayer(UUID id) {
		return players.stream().filter(p -> p.getUUID().equals(id)).findFirst().orElse(null);
	}

	public ServerPlayer getPlayerByName(String name) {
		return players.stream().filter(p -> p.getGameProfile().getName().equalsIgnoreCase(name)).findFirst().orElse(null);
	}

	/**
	 * overlay is ignored, whereas the game shows such messages above the hotbar instead of in
	 * chat.
	 */
	public void broadcastSystemMessage(Component message, boolean overlay) {
		players.forEach(p -> p.sendSystemMessage(message));
	}
}
