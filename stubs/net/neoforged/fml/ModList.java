// Stand-in for NeoForge's ModList: the starts name the loaded mods (stubs/, see README).
package net.neoforged.fml;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ModList {
	private static final ModList INSTANCE = new ModList();
	public final Set<String> loaded = ConcurrentHashMap.newKeySet();

	public static ModList get() { return INSTANCE; }
	public boolean isLoaded(String modId) { return loaded.contains(modId); }
}
