package dev.jalvatec.chat;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Op-only command list: matching literal command nodes get an extra OP level-2
 * requirement, which also hides them from the command trees sent to other players.
 * The list is synced from the moderation backend and mirrored to the world folder,
 * so the last known list stays in force when a sync fails.
 */
final class CommandLocks {

    private static final Gson GSON = new Gson();

    // used until a saved list or the first successful sync replaces it
    private static List<String> rules = List.of("neoforge tps", "kubejs*", "kjs");

    // original requirement of every node we touched — restored before re-applying
    private static final Map<CommandNode<CommandSourceStack>, Predicate<CommandSourceStack>> ORIGINAL =
            new HashMap<>();
    private static Path file;

    private CommandLocks() {}

    static void start(MinecraftServer server) {
        // Entries from an earlier server point at nodes of an old dispatcher. They are dropped
        // here, not restored.
        ORIGINAL.clear();
        file = server.getWorldPath(LevelResource.ROOT).resolve("jalvatec_chat_commands.json");
        try {
            // A saved list replaces the defaults. If reading fails, the current list stays in
            // force.
            if (Files.exists(file)) rules = GSON.fromJson(Files.readString(file),
                    new TypeToken<List<String>>() {}.getType());
        } catch (Exception e) {
            JalvatecChat.LOGGER.error("Chat: cannot read {}", file, e);
        }
        apply(server);
        sync(server);
    }

    /** Fetches the op-only list, saves it and re-applies the locks. */
    static void sync(MinecraftServer server) {
        Moderation.call(server, "/internal/commands", null, (code, json) -> {
            // A non-200 reply or a missing key keeps both the current rules and the saved file.
            if (code != 200 || !json.has("op_only")) {
                JalvatecChat.LOGGER.warn("Chat: command locks sync failed: HTTP {}", code);
                return;
            }
            var fresh = new java.util.ArrayList<String>();
            for (JsonElement el : json.getAsJsonArray("op_only")) fresh.add(el.getAsString());
            rules = fresh;
            try {
                // A failed write is only logged. The fresh list is still applied in memory.
                Files.writeString(file, GSON.toJson(fresh));
            } catch (Exception e) {
                JalvatecChat.LOGGER.error("Chat: cannot write {}", file, e);
            }
            apply(server);
        });
    }

    private static void apply(MinecraftServer server) {
        // Restoring every touched node first lets removed rules unlock their commands. It also
        // stops repeated syncs from stacking level-2 checks.
        ORIGINAL.forEach(CommandLocks::setRequirement);
        ORIGINAL.clear();
        for (String rule : rules)
            lock(server.getCommands().getDispatcher().getRoot(), rule.trim().split("\\s+"), 0);
        for (ServerPlayer p : server.getPlayerList().getPlayers())
            server.getCommands().sendCommands(p); // refresh tab-completion trees
        JalvatecChat.LOGGER.info("Chat: op-only commands {}, nodes locked: {}", rules, ORIGINAL.size());
    }

    private static void lock(CommandNode<CommandSourceStack> node, String[] path, int depth) {
        String word = path[depth];
        // A trailing * turns the word into a prefix match. "kubejs*" matches every literal that
        // starts with kubejs, and a bare "*" matches all literals at that level.
        boolean prefix = word.endsWith("*");
        String name = prefix ? word.substring(0, word.length() - 1) : word;
        for (CommandNode<CommandSourceStack> child : List.copyOf(node.getChildren())) {
            if (!(child instanceof LiteralCommandNode)
                    || (prefix ? !child.getName().startsWith(name) : !child.getName().equals(name))) continue;
            // Intermediate words only descend. The parent node stays usable, and only the nodes
            // matched by the last word are locked.
            if (depth < path.length - 1) {
                lock(child, path, depth + 1);
                continue;
            }
            // computeIfAbsent keeps the first saved requirement when two rules match the same
            // node, so restoring returns the real original.
            var original = ORIGINAL.computeIfAbsent(child, CommandNode::getRequirement);
            setRequirement(child, original.and(s -> s.hasPermission(2)));
        }
    }

    private static void setRequirement(CommandNode<CommandSourceStack> node, Predicate<CommandSourceStack> requirement) {
        try {
            java.lang.reflect.Field f = CommandNode.class.getDeclaredField("requirement");
            f.setAccessible(true);
            f.set(node, requirement);
        } catch (ReflectiveOperationException | RuntimeException e) {
            JalvatecChat.LOGGER.error("Chat: cannot lock command {}", node.getName(), e);
        }
    }
}
