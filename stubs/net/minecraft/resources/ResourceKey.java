// Stand-in for Minecraft's ResourceKey (stubs/, see README).
package net.minecraft.resources;

public record ResourceKey<T>(ResourceLocation location) {}
