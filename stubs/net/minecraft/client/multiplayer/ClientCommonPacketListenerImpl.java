// Stand-in for Minecraft's ClientCommonPacketListenerImpl, the packets of every phase (stubs/, see README).
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.ClientboundTransferPacket;

public abstract class ClientCommonPacketListenerImpl {
	protected final Minecraft minecraft;

	protected ClientCommonPacketListenerImpl(Minecraft minecraft) {
		this.minecraft = minecraft;
	}

	/** A transfer disconnects from this server, and a disconnect clears the chat, as in the game. */
	public void handleTransfer(ClientboundTransferPacket packet) {
		minecraft.print("transfer to " + packet.host() + ":" + packet.port() + ": disconnected");
		minecraft.gui.getChat().clearMessages(false);
	}
}
