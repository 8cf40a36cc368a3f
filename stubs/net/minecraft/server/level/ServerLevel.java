// Stand-in for Minecraft's ServerLevel: a dimension with time and weather (stubs/, see README).
package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
	public static final IntProvider RAIN_DELAY = new IntProvider(12_000, 180_000);
	private final RandomSource random = new RandomSource();
	private long dayTime;
	private boolean raining, thundering;
	private int clearWeatherTime;

	public ServerLevel(ResourceLocation dimension) {
		super(new ResourceKey<>(dimension));
	}

	public long getDayTime() { return dayTime; }
	public void setDayTime(long time) { dayTime = time; }
	public boolean isDay() { return dayTime % 24_000 < 12_000; }
	public boolean isRaining() { return raining; }
	public boolean isThundering() { return thundering; }
	public RandomSource getRandom() { return random; }

	/**
	 * weatherTime is ignored, whereas the game keeps it as the rain and thunder durations.
	 */
	public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
		clearWeatherTime = clearTime;
		this.raining = raining;
		this.thundering = thundering;
	}

	public void tick() {
		dayTime++;
		if (clearWeatherTime > 0) clearWeatherTime--;
	}
}
