// Stand-in for Minecraft's PlayerInfo, one tab list entry (stubs/, see README).
package net.minecraft.client.multiplayer;

import net.minecraft.network.chat.Component;

public record PlayerInfo(Component tabListDisplayName) {
	public Component getTabListDisplayName() { return tabListDisplayName; }
}
