// Stand-in for Minecraft's ClientPacketListener, the play-phase packets and the tab list (stubs/, see README).
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;

public class ClientPacketListener extends ClientCommonPacketListenerImpl {
	/** The tab list; the client start fills it in place of the player info packets. */
	public final Map<UUID, PlayerInfo> playerInfoMap = new HashMap<>();

	public ClientPacketListener(Minecraft minecraft) {
		super(minecraft);
	}

	public void handleLogin(ClientboundLoginPacket packet) {
		minecraft.print("login: joined the server");
	}

	public PlayerInfo getPlayerInfo(UUID id) { return playerInfoMap.get(id); }
}
