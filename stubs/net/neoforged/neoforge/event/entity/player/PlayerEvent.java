// Stand-in for NeoForge's PlayerEvent and the three kinds the mod listens to (stubs/, see README).
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;

public abstract class PlayerEvent extends Event {
	private final Player player;

	protected PlayerEvent(Player player) {
		this.player = player;
	}

	public Player getEntity() { return player; }

	public static class PlayerLoggedOutEvent extends PlayerEvent {
		public PlayerLoggedOutEvent(Player player) { super(player); }
	}

	public static class NameFormat extends PlayerEvent {
		private Component displayname;

		public NameFormat(Player player, Component username) {
			super(player);
			displayname = username;
		}

		public Component getDisplayname() { return displayname; }
		public void setDisplayname(Component name) { displayname = name; }
	}

	public static class TabListNameFormat extends PlayerEvent {
		private Component displayName;

		public TabListNameFormat(Player player) { super(player); }

		public Component getDisplayName() { return displayName; }
		public void setDisplayName(Component name) { displayName = name; }
	}
}
