// Stand-in for Minecraft's Holder (stubs/, see README).
package net.minecraft.core;

public record Holder<T>(T value) {}
