// Stand-in for NeoForge's FMLPaths: the starts set the game folder (stubs/, see README).
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
	GAMEDIR, CONFIGDIR;

	public static Path gameDir = Path.of(".");

	public Path get() {
		return this == GAMEDIR ? gameDir : gameDir.resolve("config");
	}
}
