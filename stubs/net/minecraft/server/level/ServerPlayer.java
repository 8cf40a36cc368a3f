// Stand-in for Minecraft's ServerPlayer: what the player is sent is printed (stubs/, see README).
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends Player {
	public final MinecraftServer server;
	public ServerGamePacketListenerImpl connection;
	private Component displayName, tabListDisplayName;

	public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
		super(level, profile);
		this.server = server;
	}

	@Override
	public ServerLevel level() { return (ServerLevel) level; }
	/**
	 * Not team-formatted as in the game, and null until refreshDisplayName has run.
	 */
	public Component getDisplayName() { return displayName; }
	public Component getTabListDisplayName() { return tabListDisplayName; }

	public boolean hasPermissions(int level) {
		return server.getProfilePermissions(getGameProfile()) >= level;
	}

	public void sendSystemMessage(Component message) {
		server.send(this, "", message);
	}

	public void refreshDisplayName() {
		displayName = NeoForge.EVENT_BUS.post(new PlayerEvent.NameFormat(this, getName())).getDisplayname();
	}

	/** The new tab list name goes to every player. */
	public void refreshTabListName() {
		tabListDisplayName = NeoForge.EVENT_BUS.post(new PlayerEvent.TabListNameFormat(this)).getDisplayName();
		server.print("[all] tab list name of " + getScoreboardName() + ": " + MinecraftServer.show(tabListDisplayName == null ? getName() : tabListDisplayName));
	}

	/**
	 * Source and volume are ignored, though the game sends both to the client with the sound.
	 */
	public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
		server.print("[" + getScoreboardName() + "] sound: " + sound.getLocation() + " pitch " + pitch);
	}
}
