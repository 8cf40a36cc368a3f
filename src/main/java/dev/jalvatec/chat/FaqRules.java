/*
 * Compiles FAQ rules into regex lists once and answers a chat message with the first rule whose
 * pattern finds a hit in a normalized copy of the text. The constructor does the compiling, find
 * normalizes and scans the rules in list order, all hands back the kept rules, and defaults
 * supplies a built-in list to feed the constructor.
 */
package dev.jalvatec.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.regex.Pattern;

/**
 * Compiled FAQ rules ({@code {title, match[regex], answer}}). Regexes are matched
 * against the lowercased message with collapsed whitespace and {@code ё}→{@code е}; a bad regex
 * is skipped with a warning rather than failing the load.
 */
final class FaqRules {

    record Rule(String title, List<String> match, String answer) {}

    private record Compiled(Rule rule, List<Pattern> patterns) {}

    private final List<Compiled> rules;

    FaqRules(List<Rule> raw, Consumer<String> warn) {
        List<Compiled> out = new ArrayList<>();
        for (Rule r : raw == null ? List.<Rule>of() : raw) {
            // Rules without a match list or an answer are dropped with no warning, while a null
            // title is allowed and would appear as "null" in a warning.
            if (r == null || r.match() == null || r.answer() == null) continue;
            List<Pattern> ps = new ArrayList<>();
            for (String m : r.match()) {
                try {
                    // UNICODE_CHARACTER_CLASS gives \b, \w and \s Unicode meanings, which matters
                    // for the Cyrillic word boundaries such as \bрг\b in defaults.
                    ps.add(Pattern.compile(m, Pattern.UNICODE_CHARACTER_CLASS));
                } catch (RuntimeException e) {
                    // Catching RuntimeException covers both a PatternSyntaxException and the
                    // NullPointerException thrown for a null entry in the match list.
                    warn.accept("bad regex in \"" + r.title() + "\": " + m);
                }
            }
            // A rule is kept even when none of its patterns compiled, so it still shows up in
            // all() but can never be returned by find.
            out.add(new Compiled(r, ps));
        }
        this.rules = out;
    }

    List<Rule> all() {
        // toList() yields an unmodifiable list in the original rule order.
        return rules.stream().map(Compiled::rule).toList();
    }

    /** First rule with any pattern matching the message. */
    Rule find(String text) {
        // Lowercasing runs before the ё replacement, so an uppercase Ё is caught too, and "Как
        // Удалить\nДОМ" becomes "как удалить дом". The patterns are therefore written in
        // lowercase, and text must not be null.
        String norm = text.toLowerCase(Locale.ROOT).replace('ё', 'е').replaceAll("\\s+", " ");
        for (Compiled c : rules) {
            // find() allows a hit anywhere in the message, and the first rule in list order wins,
            // so the order of rules decides overlapping cases.
            if (c.patterns().stream().anyMatch(p -> p.matcher(norm).find())) return c.rule();
        }
        // null means no rule matched.
        return null;
    }

    /** Built-in FAQ rules. */
    static List<Rule> defaults() {
        // The .{0,N} gaps bound how far apart the two keyword stems may sit in the message.
        return List.of(
                new Rule("Как удалить точку дома",
                        List.of("(удал|убр|снест|сброс|del).{0,20}(хом|home|дом|точк)", "delhome"),
                        "Удалить точку дома: `/delhome home` (или `/delhome <имя>`). "
                                + "Список точек — `/listhomes`, поставить заново — `/sethome`."),
                new Rule("Как добавить друга в регион",
                        List.of("(добав|впуст|пуст|доступ|разреш).{0,30}(регион|приват|\\bрг\\b|\\brg\\b)",
                                "(друг|друз|тиммейт|напарник).{0,30}(регион|приват)",
                                "addmember"),
                        "Добавить игрока в регион: `/rg addmember <регион> <ник>`, убрать — "
                                + "`/rg removemember <регион> <ник>`. Название региона — `/rg info` "
                                + "(стоя в нём) или `/rg list`."),
                new Rule("Как заприватить территорию",
                        List.of("заприват",
                                "(как|где|чем|можно|помоги).{0,25}приват",
                                "приват.{0,15}(территор|земл|дом|баз|участ)"),
                        "Приват: встаньте в центр участка и введите `/rg area` — выделится 5×5 "
                                + "чанков на всю высоту. Затем `/rg claim <название>`. Свои регионы — "
                                + "`/rg list`, информация о регионе — `/rg info`."),
                new Rule("Максимальный размер МЭ-контроллера",
                        List.of("(размер|макс|предел|лимит|больш).{0,30}(\\bмэ\\b|\\bme\\b|\\bме\\b|контролл)",
                                "(\\bмэ\\b|\\bme\\b|\\bме\\b|контролл).{0,30}(размер|макс|предел|лимит)"),
                        "МЭ-контроллер — не больше 7×7 блоков (до 7 по каждой стороне)."),
                new Rule("Как перевести деньги",
                        List.of("(перевест|перевод|перекин|скин|отправ|переда|кинут|\\bдать).{0,25}(деньг|денег|монет|бабк|коин|баланс)"),
                        "Перевести монеты: `/pay <ник> <сумма>` — можно и игроку не в сети. "
                                + "Баланс — `/money`."),
                new Rule("Как включить день или отключить дождь",
                        List.of("(включ|сдела|постав|верн|скип|пропуст).{0,20}(\\bден(?!ьг|ег)|утро|светло)",
                                "(отключ|выключ|убр|останов|прекрат|стоп|скип).{0,20}(дожд|гроз|погод)",
                                "(\\bночь|темно).{0,20}(пропуст|скип|убр)"),
                        "Голосование: `/voteday` — сделать день, `/votesun` — убрать дождь. "
                                + "Решает большинство; каждое голосование — раз в 5 минут на весь сервер."));
    }
}
