/*
 * Matches player chat text against FaqRules read from a config JSON and sends the matching rule's
 * answer, as a formatted tip, to the given audience, and also to the network for global messages.
 * Cooldowns sit in LAST, keyed by player UUID and rule title, and forget drops one player's
 * entries. render turns backtick-quoted segments into clickable command suggestions, for both tips
 * and the /faq listing. load swaps the whole rule set, and /faq reload calls it at runtime.
 */
package dev.jalvatec.chat;

import com.google.gson.reflect.TypeToken;
import com.mojang.brigadier.CommandDispatcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Chat tips and the /faq dump. When a message matches a rule, its answer is shown to
 * the message's audience and, for global messages, published to the network.
 * Each player and rule has a one-minute cooldown.
 */
final class Faq {

    private static final long COOLDOWN_MS = 60_000L;

    /**
     * Built-in defaults with a warning sink that discards warnings; they are in force until load
     * runs.
     */
    private static FaqRules rules = new FaqRules(FaqRules.defaults(), w -> {});
    /**
     * Key is "uuid|title" and the value is the epoch milliseconds of the last tip sent for that
     * pair.
     */
    private static final Map<String, Long> LAST = new ConcurrentHashMap<>();

    private Faq() {}

    static void load() {
        Path file = FMLPaths.CONFIGDIR.get().resolve("jalvatec_chat_faq.json");
        // If the read or parse throws, dto keeps the defaults, because the assignment never
        // happens.
        List<FaqRules.Rule> dto = FaqRules.defaults();
        try {
            if (Files.exists(file)) {
                dto = JalvatecChat.GSON.fromJson(Files.readString(file),
                        new TypeToken<List<FaqRules.Rule>>() {}.getType());
            } else {
                // при первом запуске дефолты записываются в файл для правки
                Files.writeString(file, JalvatecChat.GSON.toJson(dto));
            }
        } catch (Exception e) {
            JalvatecChat.LOGGER.error("Chat: cannot read {}", file, e);
        }
        // rules is replaced only after the new FaqRules is built; its warnings go to the log.
        rules = new FaqRules(dto, w -> JalvatecChat.LOGGER.warn("Chat FAQ: {}", w));
    }

    /** Shows the matching tip to the audience; with global=true it is also published to the network. */
    static void onMessage(ServerPlayer p, String text, List<ServerPlayer> audience, boolean global) {
        FaqRules.Rule r = rules.find(text);
        if (r == null) return;
        // Two rules with the same title share one cooldown for a player.
        String key = p.getUUID() + "|" + r.title();
        long now = System.currentTimeMillis();
        Long last = LAST.get(key);
        // A tip sent at t=0 blocks that rule for the player until t=60000; a match at 59999 ms is
        // ignored.
        if (last != null && now - last < COOLDOWN_MS) return;
        LAST.put(key, now);

        Component hint = Component.empty()
                .append(JalvatecChat.icon(JalvatecChat.INFO)).append(" ")
                .append(Component.literal("Подсказка: ").withStyle(ChatFormatting.GOLD))
                .append(render(r.answer()));
        audience.forEach(to -> to.sendSystemMessage(hint));
        // Only global messages are published, tagged with the sender's UUID.
        if (global) dev.jalvatec.network.Net.publishChat(p.getUUID(), hint);
    }

    static void forget(UUID player) {
        // The trailing "|" matches the key format used in onMessage, so another UUID that merely
        // starts with the same characters is not removed.
        LAST.keySet().removeIf(k -> k.startsWith(player + "|"));
    }

    /**
     * Серый текст подсказки с жёлтыми командами в обратных кавычках. Команда
     * предлагается в чат по клику — только до первой угловой скобки, аргументы
     * игрок вписывает сам.
     */
    static MutableComponent render(String answer) {
        MutableComponent out = Component.empty();
        // Limit -1 keeps trailing empty pieces, so even indices are plain text and odd ones are
        // inside backticks; "Use `/home <name>` now" gives ["Use ", "/home <name>", " now"].
        String[] parts = answer.split("`", -1);
        for (int i = 0; i < parts.length; i++) {
            // Skipped empty pieces still use up an index, which keeps the even/odd parity for
            // input like "``".
            if (parts[i].isEmpty()) continue;
            if (i % 2 == 0) {
                out.append(Component.literal(parts[i]).withStyle(ChatFormatting.GRAY));
            } else {
                String cmd = parts[i];
                // For "/home <name>", insert is "/home ", so the trailing space is kept; text with
                // no '<' is inserted whole.
                String insert = cmd.contains("<") ? cmd.substring(0, cmd.indexOf('<')) : cmd;
                out.append(Component.literal(cmd).withStyle(s -> s.withColor(ChatFormatting.YELLOW)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, insert))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                Component.literal("Нажмите, чтобы вставить в чат")))));
            }
        }
        return out;
    }

    /** {@code /faq} dump + {@code /faq reload} for moderators. */
    static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("faq")
                .executes(ctx -> {
                    List<FaqRules.Rule> all = rules.all();
                    ctx.getSource().sendSystemMessage(Component.literal("Подсказки")
                            .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
                    for (FaqRules.Rule r : all)
                        ctx.getSource().sendSystemMessage(Component
                                .literal(" " + r.title() + ": ").withStyle(ChatFormatting.WHITE)
                                .append(render(r.answer())));
                    // The command result is the number of rules listed.
                    return all.size();
                })
                .then(Commands.literal("reload")
                        .requires(s -> JalvatecChat.has(s, JalvatecChat.BYPASS))
                        .executes(ctx -> {
                            load();
                            // The count is read after load, so it shows the new set, or the
                            // defaults if the file could not be read.
                            int n = rules.all().size();
                            ctx.getSource().sendSuccess(() -> Component.literal("Подсказки перечитаны: " + n), true);
                            return n;
                        })));
    }
}
