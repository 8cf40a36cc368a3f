// Stand-in for Minecraft's ServerBossEvent: what its players are shown is printed (stubs/, see README).
package net.minecraft.server.level;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

public class ServerBossEvent extends BossEvent {
	private final Set<ServerPlayer> players = new LinkedHashSet<>();

	/**
	 * Colour and overlay are dropped here, whereas the game's boss event stores both and sends
	 * them to its players.
	 */
	public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
		super(name);
	}

	public void addPlayer(ServerPlayer p) {
		if (players.add(p)) show(p, "boss bar: ");
	}

	public void removeAllPlayers() {
		players.forEach(p -> p.server.print("[" + p.getScoreboardName() + "] boss bar removed"));
		players.clear();
	}

	public void setName(Component name) {
		if (name.equals(this.name)) return;
		this.name = name;
		players.forEach(p -> show(p, "boss bar: "));
	}

	/**
	 * Only stored, unlike the game, which sends a changed progress to players at once.
	 */
	public void setProgress(float progress) {
		this.progress = progress;
	}

	private void show(ServerPlayer p, String what) {
		p.server.send(p, what, Component.literal(name.getString() + " [" + Math.round(progress * 100) + "%]"));
	}
}
