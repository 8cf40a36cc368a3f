// Stand-in for Minecraft's player connection: packets are printed (stubs/, see README).
package net.minecraft.server.network;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.network.protocol.game.ClientboundTabListPacket;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
	private final ServerPlayer player;
	private final int latency;

	public ServerGamePacketListenerImpl(ServerPlayer player, int latency) {
		this.player = player;
		this.latency = latency;
	}

	public int latency() { return latency; }

	/**
	 * Packets are printed to the console instead of sent over a network; any kind not matched here
	 * prints its record text after the player's name.
	 */
	public void send(Packet<?> packet) {
		var server = player.server;
		switch (packet) {
			case ClientboundTabListPacket p -> server.send(player, "tab list: ", Component.empty().append(p.header()).append(" | ").append(p.footer()));
			case ClientboundSetTitleTextPacket p -> server.send(player, "title: ", p.text());
			case ClientboundSetSubtitleTextPacket p -> server.send(player, "subtitle: ", p.text());
			case ClientboundSetTitlesAnimationPacket p -> server.print("[" + player.getScoreboardName() + "] title times: " + p.fadeIn() + "/" + p.stay() + "/" + p.fadeOut());
			default -> server.print("[" + player.getScoreboardName() + "] " + packet);
		}
	}

	/** The player is dropped on the next tick, as the game does. */
	public void disconnect(Component reason) {
		player.server.send(player, "disconnected: ", reason);
		player.server.execute(() -> player.server.leave(player));
	}
}
