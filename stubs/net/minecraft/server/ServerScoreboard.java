// Stand-in for Minecraft's ServerScoreboard: teams, with changes printed (stubs/, see README).
package net.minecraft.server;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.scores.PlayerTeam;

public class ServerScoreboard {
	private final Map<String, PlayerTeam> teams = new LinkedHashMap<>();
	private final MinecraftServer server;

	ServerScoreboard(MinecraftServer server) {
		this.server = server;
	}

	public Collection<PlayerTeam> getPlayerTeams() { return teams.values(); }
	public PlayerTeam getPlayerTeam(String name) { return teams.get(name); }

	public PlayerTeam getPlayersTeam(String player) {
		return teams.values().stream().filter(t -> t.players.contains(player)).findFirst().orElse(null);
	}

	/**
	 * A name already in use replaces its old team here without a message, whereas Minecraft's
	 * scoreboard throws instead.
	 */
	public PlayerTeam addPlayerTeam(String name) {
		PlayerTeam team = new PlayerTeam(name);
		teams.put(name, team);
		return team;
	}

	public void removePlayerTeam(PlayerTeam team) {
		teams.remove(team.getName());
		server.print("[all] team " + team.getName() + " removed");
	}

	public boolean addPlayerToTeam(String player, PlayerTeam team) {
		teams.values().forEach(t -> t.players.remove(player));
		team.players.add(player);
		server.print("[all] team " + team.getName() + ": " + player);
		return true;
	}
}
