// Stand-in for Minecraft's BossEvent (stubs/, see README).
package net.minecraft.world;

import net.minecraft.network.chat.Component;

public abstract class BossEvent {
	public enum BossBarColor { YELLOW }
	public enum BossBarOverlay { PROGRESS }

	protected Component name;
	protected float progress = 1;

	protected BossEvent(Component name) {
		this.name = name;
	}
}
