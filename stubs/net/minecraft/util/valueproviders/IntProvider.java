// Stand-in for Minecraft's IntProvider, a uniform range (stubs/, see README).
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

public record IntProvider(int min, int max) {
	public int sample(RandomSource random) {
		return min + random.nextInt(max - min + 1);
	}
}
