package dev.jalvatec.chat;

import dev.jalvatec.network.Net;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundTabListPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.PlayerTeam;

/**
 * Tab list: header (config) + a footer block — server name, online count, and the player's
 * current world. Players are ordered by group via prefixed scoreboard teams (vzc_*); the footer
 * sits behind a change detector so the packet isn't resent when nothing changed.
 */
final class TabList {

    /**
     * Marks teams this class owns. reset deletes them, and sort leaves players in any other team
     * alone.
     */
    private static final String PREFIX = "vzc_";
    private static final int VALUE = 0x8FD3FF;

    private static final Map<String, String> WORLDS = Map.of(
            "minecraft:overworld", "Обычный мир",
            "minecraft:the_nether", "Незер",
            "minecraft:the_end", "Край",
            "jalvatec_worlds:mining", "Копательный");

    /**
     * Last footer sent per player. forget must run when a player leaves, or a rejoin with an
     * unchanged footer gets no packet.
     */
    private static final Map<UUID, Component> SENT = new ConcurrentHashMap<>();
    /**
     * Empty until the first reset.
     */
    private static Component header = Component.empty();

    private TabList() {}

    /** Rebuild the header + clear leftover teams/footer state. */
    static void reset(MinecraftServer server) {
        try {
            header = Component.Serializer.fromJson(JalvatecChat.config.tab().header(), server.registryAccess());
        } catch (RuntimeException e) {
            JalvatecChat.LOGGER.error("Chat: bad tab.header in config", e);
            header = Component.literal("SAMPLE NETWORK");
        }
        ServerScoreboard sb = server.getScoreboard();
        // Copied so removing teams doesn't alter the collection being iterated.
        for (PlayerTeam team : new ArrayList<>(sb.getPlayerTeams())) {
            if (team.getName().startsWith(PREFIX)) sb.removePlayerTeam(team);
        }
        // The detector compares footers only, so clearing forces the new header out to everyone on
        // their next update.
        SENT.clear();
    }

    static void forget(UUID id) {
        SENT.remove(id);
    }

    /** Sorts the player by {@code group} and sends the footer. No packet when nothing changed. */
    static void update(ServerPlayer p, String group) {
        sort(p, group == null ? "default" : group);

        int online = Net.totalOnline(p.server);
        String dim = p.level().dimension().location().toString();

        Component footer = Component.literal("\n")
                .append(label("Сервер: ")).append(value(JalvatecChat.config.tab().server()
                        + " · " + System.getenv().getOrDefault("VZ_SERVER_ID", "s1")))
                .append(label("   Онлайн: ")).append(value(String.valueOf(online)))
                .append(label("   Мир: ")).append(value(WORLDS.getOrDefault(dim, p.level().dimension().location().getPath())))
                .append(Component.literal("\n"));

        // Change detector: only resend when the footer actually changed.
        if (footer.equals(SENT.get(p.getUUID()))) return;
        SENT.put(p.getUUID(), footer);

        p.connection.send(new ClientboundTabListPacket(header, footer));
    }

    /** Stable rank ordering via scoreboard teams, used only if the player isn't in a foreign team. */
    private static void sort(ServerPlayer p, String group) {
        ServerScoreboard sb = p.server.getScoreboard();
        String name = p.getScoreboardName();
        PlayerTeam current = sb.getPlayersTeam(name);
        if (current != null && !current.getName().startsWith(PREFIX)) return; // someone else owns it

        // Rank follows the iteration order of the config's groups. An unknown group ranks after
        // all known ones. With groups [admin, vip, default], "vip" → vzc_01_vip and "x" →
        // vzc_03_x. Two digits keep name order numeric only below 100 groups.
        List<String> order = new ArrayList<>(JalvatecChat.config.groups().keySet());
        int rank = order.indexOf(group);
        String teamName = PREFIX + "%02d_%s".formatted(rank < 0 ? order.size() : rank, group);
        // Already in the right team, so the scoreboard is left unchanged.
        if (current != null && current.getName().equals(teamName)) return;

        // One shared team per group, created on first use.
        PlayerTeam team = sb.getPlayerTeam(teamName);
        if (team == null) {
            team = sb.addPlayerTeam(teamName);
            team.setSeeFriendlyInvisibles(false);
        }
        sb.addPlayerToTeam(name, team);
    }

    private static MutableComponent label(String s) {
        return Component.literal(s).withStyle(ChatFormatting.WHITE);
    }

    private static MutableComponent value(String s) {
        return Component.literal(s).withColor(VALUE);
    }
}
