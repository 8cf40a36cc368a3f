// Stand-in for Minecraft's SoundEvent (stubs/, see README).
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public record SoundEvent(ResourceLocation location) {
	public ResourceLocation getLocation() { return location; }
}
