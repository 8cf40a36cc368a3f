// Stand-in for Minecraft's Entity (stubs/, see README).
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

public abstract class Entity {
	protected Level level;
	public double x, y, z;

	protected Entity(Level level) {
		this.level = level;
	}

	public abstract UUID getUUID();
	public abstract Component getName();
	public Level level() { return level; }
	/**
	 * The game uses the UUID string for entities other than players, while here every entity uses
	 * its name.
	 */
	public String getScoreboardName() { return getName().getString(); }

	public void moveTo(Level level, double x, double y, double z) {
		this.level = level;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public double distanceToSqr(Entity e) {
		return (x - e.x) * (x - e.x) + (y - e.y) * (y - e.y) + (z - e.z) * (z - e.z);
	}
}
