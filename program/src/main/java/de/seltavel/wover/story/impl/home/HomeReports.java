package de.seltavel.wover.story.impl.home;

import de.seltavel.wover.story.api.HomeCheck;
import de.seltavel.wover.story.api.HomeOutcome;
import de.seltavel.wover.story.api.HomeRules;
import de.seltavel.wover.story.api.NpcKeys;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.ApiStatus;

/**
 * The reports of the check, kept apart from the arithmetic they describe.
 */
@ApiStatus.Internal
public final class HomeReports {
    private static final int MAX_HINTS = 3;

    private HomeReports() {
    }

    /**
     * The improvable parts furthest below their cap ({@code points - cap}), at most
     * {@link #MAX_HINTS} of them: the first place to look for beauty.
     */
    private static List<HomeCheck.Part> suggestions(HomeCheck check) {
        List<HomeCheck.Part> open = new ArrayList<>();
        for (var part : check.parts()) if (part.improvable()) open.add(part);
        // Sorting is ascending by points minus cap. For example, points 1 with cap 5 (-4) comes
        // before points 3 with cap 4 (-1).
        open.sort(Comparator.comparingDouble(p -> p.points() - p.cap()));
        // This is a view of a list built fresh on every call. It is empty when no part is
        // improvable.
        return open.subList(0, Math.min(MAX_HINTS, open.size()));
    }

    /**
     * The beauty hint of the report: the labels of the suggested parts, comma-separated.
     */
    public static Component hints(HomeCheck check) {
        MutableComponent out = Component.empty();
        int n = 0;
        for (var part : suggestions(check)) {
            // A separator goes before every label except the first.
            if (n++ > 0) out.append(", ");
            out.append(part.label());
        }
        return out;
    }

    /**
     * One line per suggested part that has tags, naming its tags; parts without tags are skipped.
     */
    public static List<Component> hintDetails(HomeCheck check) {
        List<Component> out = new ArrayList<>();
        for (var part : suggestions(check)) {
            if (part.tags().isEmpty()) continue;
            MutableComponent names = Component.empty();
            for (int i = 0; i < part.tags().size(); i++) {
                if (i > 0) names.append(", ");
                names.append(part.tags().get(i));
            }
            out.add(Component.translatable("wover.story.home.report.counts",
                    part.label(),
                    names));
        }
        return out;
    }

    /**
     * The check as a single line: the success message, or the first problem found.
     */
    public static Component line(Identifier npc, HomeCheck check) {
        HomeRules rules = check.rules();
        List<String> problems = check.problems();
        if (problems.isEmpty()) {
            return Component.translatable(
                    check.outcome() == HomeOutcome.EXCEEDED ? "wover.story.home.great" : "wover.story.home.ok",
                    check.beauty(),
                    check.volume()
            );
        }
        // One complaint at a time: only the first problem is reported.
        return switch (problems.get(0)) {
            case "sky" -> Component.translatable("wover.story.home.sky");
            case "open" -> Component.translatable("wover.story.home.open");
            case "door" -> Component.translatable("wover.story.home.no_door");
            case "not_placed" -> Component.translatable("wover.story.home.not_placed", NpcKeys.npc(npc).name());
            case "volume" -> Component.translatable(
                    "wover.story.home.too_small", check.volume(), rules.minVolume());
            default -> Component.translatable(
                    "wover.story.home.not_pretty", check.beauty(), rules.minBeauty(), hints(check));
        };
    }

    /**
     * The full report as lines, one per fact.
     */
    public static List<Component> lines(Identifier npc, HomeCheck check) {
        List<Component> out = new ArrayList<>();
        // An unplaced NPC gets exactly this one line and nothing else.
        if (!check.placed()) {
            out.add(Component.translatable("wover.story.home.not_placed", NpcKeys.npc(npc).name()));
            return out;
        }
        HomeRules rules = check.rules();
        // Enclosed takes precedence over the sky check.
        out.add(Component.translatable(check.enclosed()
                ? "wover.story.home.report.enclosed.yes"
                : (check.sky() ? "wover.story.home.report.enclosed.sky" : "wover.story.home.report.enclosed.open")));
        out.add(Component.translatable(check.hasDoor()
                ? "wover.story.home.report.door.yes"
                : "wover.story.home.report.door.no"));
        out.add(Component.translatable("wover.story.home.report.volume", check.volume(), rules.minVolume()));
        out.add(Component.translatable(
                "wover.story.home.report.beauty", check.beauty(), rules.minBeauty(), hints(check)));
        // The tags of the suggested parts, named.
        out.addAll(hintDetails(check));
        // The key is built from the serialized name, so every outcome needs a matching
        // translation.
        out.add(Component.translatable("wover.story.home.report.outcome." + check.outcome().getSerializedName()));
        return out;
    }

    /**
     * The report lines joined into one text, separated by newlines.
     */
    public static MutableComponent text(Identifier npc, HomeCheck check) {
        MutableComponent out = Component.empty();
        List<Component> lines = lines(npc, check);
        for (int i = 0; i < lines.size(); i++) {
            // Newlines go only between lines, never after the last.
            if (i > 0) out.append("\n");
            out.append(lines.get(i));
        }
        return out;
    }

    /**
     * The debug view: every rule, what it earned, what it found.
     */
    public static List<String> partLines(HomeCheck check) {
        List<String> out = new ArrayList<>();
        for (var part : check.parts()) {
            // Locale.ROOT keeps a dot as the decimal separator, and %+ always shows the sign, for
            // example "flowers +2.5 (3)".
            out.add(String.format(Locale.ROOT, "%s %+.1f (%d)", part.key(), part.points(), part.count()));
        }
        return out;
    }

}
