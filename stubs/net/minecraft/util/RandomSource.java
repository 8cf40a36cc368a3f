// Stand-in for Minecraft's RandomSource (stubs/, see README).
package net.minecraft.util;

public final class RandomSource extends java.util.Random {}
