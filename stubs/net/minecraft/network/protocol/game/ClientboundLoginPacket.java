// Stand-in for Minecraft's ClientboundLoginPacket (stubs/, see README).
package net.minecraft.network.protocol.game;

public record ClientboundLoginPacket() {}
