/*
 * Runs player-started server votes that either jump the overworld to morning or clear its rain,
 * with a live boss bar and clickable yes/no buttons. All state is static and shared: the running
 * kind, the end tick, the yes and no UUID sets, the bar and a per-kind start time for cooldowns,
 * so only one vote of any kind runs at a time. start checks and fills this state and then calls
 * tick. vote moves a player between the sets. tick redraws the bar and calls finish once the end
 * tick has passed, and finish applies the result and clears the running kind.
 */
package dev.jalvatec.chat;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;

/**
 * Инициативное голосование: игрок пишет {@code /voteday} или {@code /votesun}, по всему серверу
 * всплывает кликабельный запрос, а в боссбаре показывается таймер и счёт. Если "за" не меньше,
 * чем "против", действие применяется (с защитой от флуда). Голосовать и менять голос можно
 * через {@code /vote yes|no}.
 */
final class Votes {

    /**
     * 600 ticks, which is 30 seconds at the standard 20 ticks per second.
     */
    private static final int DURATION_TICKS = 20 * 30; // 30 секунд

    /** Отдых между голосованиями одного вида, мс. */
    private static final long COOLDOWN_MS = 5 * 60_000L;

    /** Доступные голосования. {@code what} - во что это выльется, {@code command} - без слеша. */
    enum Kind {
        DAY("voteday", "сделать день"),
        SUN("votesun", "убрать дождь");

        final String command;
        final String what;

        Kind(String command, String what) {
            this.command = command;
            this.what = what;
        }
    }

    /**
     * Null means no vote is running, and start, vote and tick all check this first.
     */
    private static Kind active;
    /**
     * An absolute server tick count, compared with getTickCount in tick.
     */
    private static int endTick;
    /**
     * A UUID sits in at most one of these two sets, because vote removes it from the other set
     * before adding it.
     */
    private static final Set<UUID> yes = new HashSet<>();
    private static final Set<UUID> no = new HashSet<>();
    /**
     * A new bar is built for each vote and dropped in finish.
     */
    private static ServerBossEvent bar;
    /** Когда в последний раз стартовало каждое голосование (мс), для отдыха. */
    private static final Map<Kind, Long> lastStart = new EnumMap<>(Kind.class);

    private Votes() {}

    /**
     * Adds one literal command per Kind, plus /vote with yes and no branches.
     */
    static void register(CommandDispatcher<CommandSourceStack> d) {
        for (Kind k : Kind.values()) {
            d.register(Commands.literal(k.command)
                    .executes(ctx -> start(ctx, k)));
        }
        d.register(Commands.literal("vote")
                .then(Commands.literal("yes").executes(ctx -> vote(ctx, true)))
                .then(Commands.literal("no").executes(ctx -> vote(ctx, false))));
    }

    /**
     * Returns 1 once a vote starts and 0 from fail when it is refused; getPlayerOrException throws
     * if the sender is not a player.
     */
    private static int start(CommandContext<CommandSourceStack> ctx, Kind kind)
            throws CommandSyntaxException {
        ServerPlayer p = ctx.getSource().getPlayerOrException();
        MinecraftServer server = ctx.getSource().getServer();

        if (active != null) {
            return fail(p, "Уже идёт голосование: " + active.what);
        }

        // Отдых: после каждого голосования это конкретное нельзя затевать снова N минут.
        long now = System.currentTimeMillis();
        Long last = lastStart.get(kind);
        if (last != null && now - last < COOLDOWN_MS) {
            // Rounds the remaining milliseconds up to whole seconds; for example 90,500 ms gives
            // (90500+999)/1000 = 91, shown as "1 мин 31 с", and under 60 seconds the minutes part
            // is left out.
            long left = (COOLDOWN_MS - (now - last) + 999) / 1000;
            return fail(p, "Голосование «" + kind.what + "» можно запустить через "
                    + (left >= 60 ? left / 60 + " мин " : "") + (left % 60) + " с");
        }

        // Only the overworld's time and weather are checked and changed.
        ServerLevel world = server.overworld();

        // Зачем голосовать, если и так сухо/светло.
        if (kind == Kind.DAY && world.isDay()) {
            return fail(p, "Сейчас и так день");
        }
        if (kind == Kind.SUN && !world.isRaining() && !world.isThundering()) {
            return fail(p, "Дождя нет");
        }

        // The cooldown is stamped only after every check has passed, so refused attempts do not
        // restart it, and it counts from the start rather than the end of the vote.
        lastStart.put(kind, now);
        active = kind;
        yes.clear();
        no.clear();
        // The starter is counted as a yes vote.
        yes.add(p.getUUID());
        endTick = server.getTickCount() + DURATION_TICKS;
        // The bar starts with an empty title, and the tick call below sets its text and progress.
        bar = new ServerBossEvent(Component.empty(), BossEvent.BossBarColor.YELLOW, BossEvent.BossBarOverlay.PROGRESS);

        String name = p.getGameProfile().getName();
        MutableComponent msg = JalvatecChat.notice(JalvatecChat.INFO,
                        name + " начал голосование: " + kind.what + ". ", ChatFormatting.GOLD)
                .append(button("✔", "За", "/vote yes", ChatFormatting.GREEN))
                .append("  ")
                .append(button("✖", "Против", "/vote no", ChatFormatting.RED));
        server.getPlayerList().broadcastSystemMessage(msg, false);
        JalvatecChat.LOGGER.info("Vote {} started by {}", kind.command, name);
        // Runs at once so that players see the bar before the next refresh.
        tick(server);
        return 1;
    }

    /**
     * Clicking the icon runs the command as the clicking player, and hovering shows the hint in
     * the same colour.
     */
    private static Component button(String icon, String hint, String command, ChatFormatting color) {
        return Component.literal(icon).withStyle(s -> s
                .withColor(color)
                .withBold(true)
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        Component.literal(hint).withStyle(color))));
    }

    private static int vote(CommandContext<CommandSourceStack> ctx, boolean agree)
            throws CommandSyntaxException {
        ServerPlayer p = ctx.getSource().getPlayerOrException();
        if (active == null) {
            return fail(p, "Сейчас нет голосования");
        }
        (agree ? no : yes).remove(p.getUUID()); // двойной голос = смена, не +1
        (agree ? yes : no).add(p.getUUID());
        p.sendSystemMessage(JalvatecChat.notice(JalvatecChat.INFO,
                "Ваш голос учтён: " + (agree ? "за" : "против"), ChatFormatting.GRAY));
        tick(ctx.getSource().getServer());
        return 1;
    }

    private static int fail(ServerPlayer p, String text) {
        p.sendSystemMessage(JalvatecChat.notice(JalvatecChat.ERROR, text, ChatFormatting.RED));
        return 0;
    }

    /** Обновляет боссбар и подводит итог, когда время вышло. */
    static void tick(MinecraftServer server) {
        if (active == null) {
            return;
        }
        int left = endTick - server.getTickCount();
        if (left <= 0) {
            finish(server);
            return;
        }
        // Re-adding every online player on each refresh lets players who joined mid-vote see the
        // bar.
        server.getPlayerList().getPlayers().forEach(bar::addPlayer);
        bar.setName(Component.literal("Голосование: " + active.what
                + " — за " + yes.size() + ", против " + no.size()
                + " (" + ((left + 19) / 20) + " с)"));
        // The fraction runs from 1 down toward 0; for example, 300 ticks left gives 0.5.
        bar.setProgress(left / (float) DURATION_TICKS);
    }

    private static void finish(MinecraftServer server) {
        Kind kind = active;
        // A tie passes, so a vote with only the starter's yes passes, and so does one at 1 to 1.
        boolean passed = yes.size() >= no.size();
        // Cleared before the effect is applied, so later vote and tick calls see no running vote.
        active = null;
        bar.removeAllPlayers();
        bar = null;
        ServerLevel world = server.overworld();
        if (passed && kind == Kind.DAY) {
            long t = world.getDayTime();
            // Rounds down to the start of the current day and adds 1000; if that is not ahead of
            // now, it moves to the next day. For example, t=30500 gives 25000, so the time becomes
            // 49000, while t=24500 gives 25000.
            long morning = t - t % 24000L + 1000L;
            world.setDayTime(morning > t ? morning : morning + 24000L);
        } else if (passed) {
            // Clears rain and thunder and samples the length of the clear spell from RAIN_DELAY.
            world.setWeatherParameters(ServerLevel.RAIN_DELAY.sample(world.getRandom()), 0, false, false);
        }
        // The yes and no sets still hold this vote's counts here, because only the next start
        // clears them.
        String result = "Голосование «" + kind.what + "»: за " + yes.size() + ", против " + no.size()
                + " — " + (passed ? "принято" : "отклонено");
        server.getPlayerList().broadcastSystemMessage(
                JalvatecChat.notice(JalvatecChat.INFO, result, passed ? ChatFormatting.GREEN : ChatFormatting.RED), false);
        JalvatecChat.LOGGER.info("Vote {}: yes {}, no {} -> {}",
                kind.command, yes.size(), no.size(), passed ? "passed" : "rejected");
    }

    /** Сброс состояния голосований. */
    static void reset() {
        // Forgets any running vote and all cooldowns, so the next start of any kind is accepted at
        // once.
        active = null;
        bar = null;
        lastStart.clear();
    }
}
