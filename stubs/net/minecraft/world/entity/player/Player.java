// Stand-in for Minecraft's Player (stubs/, see README).
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public abstract class Player extends Entity {
	private final GameProfile gameProfile;

	protected Player(Level level, GameProfile gameProfile) {
		super(level);
		this.gameProfile = gameProfile;
	}

	public GameProfile getGameProfile() { return gameProfile; }
	@Override
	public UUID getUUID() { return gameProfile.getId(); }
	@Override
	public Component getName() { return Component.literal(gameProfile.getName()); }
}
