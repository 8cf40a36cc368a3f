// Stand-in for Minecraft's PlayerTeam (stubs/, see README).
package net.minecraft.world.scores;

import java.util.Set;
import java.util.TreeSet;

public class PlayerTeam {
	private final String name;
	public final Set<String> players = new TreeSet<>();
	private boolean seeFriendlyInvisibles = true;

	public PlayerTeam(String name) {
		this.name = name;
	}

	public String getName() { return name; }
	/**
	 * Only stored; the game also sends the change to players.
	 */
	public void setSeeFriendlyInvisibles(boolean see) { seeFriendlyInvisibles = see; }
}
