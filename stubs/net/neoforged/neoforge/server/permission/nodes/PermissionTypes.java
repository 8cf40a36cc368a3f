// Stand-in for NeoForge's PermissionTypes (stubs/, see README).
package net.neoforged.neoforge.server.permission.nodes;

public final class PermissionTypes {
	public record Type<T>(String name) {}

	public static final Type<Boolean> BOOLEAN = new Type<>("boolean");
}
