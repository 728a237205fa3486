package de.seltavel.wover.test.api.gametest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1856;
import net.minecraft.class_1867;
import net.minecraft.class_1869;
import net.minecraft.class_3218;
import net.minecraft.class_3955;
import net.minecraft.class_3956;
import net.minecraft.class_4516;
import net.minecraft.class_5455;
import net.minecraft.class_6880;
import net.minecraft.class_7225;
import net.minecraft.class_8786;
import net.minecraft.class_9694;

/**
 * Finds crafting recipes that can never be crafted because another recipe accepting the
 * same input grid wins the lookup and builds something else.
 */
public final class CraftingConflictSweep {
    /**
     * Candidates tried per entry before concluding it is unreachable.
     */
    private static final int MAX_CANDIDATES = 64;

    /** Registry access used to assemble results; replaced by the level's on every sweep. */
    private static class_7225.class_7874 registries = class_5455.field_40585;

    private CraftingConflictSweep() {}

    /**
     * Returns one line per recipe that is never crafted from its own ingredients, looking at
     * the recipes of $namespace and every recipe that collides with one of them.
     */
    public static List<String> findConflicts(class_4516 helper, String namespace) {
        class_3218 level = helper.method_35943();
        // assemble() reads this static field, so it must hold the level's registries before any
        // recipe below is assembled. A later sweep on another level replaces it.
        registries = level.method_30349();

        List<Entry> all = new ArrayList<>();
        for (class_8786<?> holder : level.method_64577().method_8126()) {
            // Only recipes of the type the later lookups query are gathered, so every witness is
            // judged against the same lookup.
            if (holder.comp_1933().method_17716() != class_3956.field_17545) {
                continue;
            }
            // Recipes that are neither class_1869 nor class_1867 give null and take no part.
            Entry e = Entry.of(holder);
            if (e != null) {
                all.add(e);
            }
        }

        /* A pair collides when an input both recipes accept builds two different
         * things (or cannot be assembled by one of them). */
        Map<Entry, class_9694> toCheck = new LinkedHashMap<>();
        for (Entry own : all) {
            if (!inNamespace(own.holder, namespace)) {
                continue;
            }
            // A null value means no witness yet, and the report then falls back to candidate(0).
            toCheck.putIfAbsent(own, null);
            for (Entry other : all) {
                if (other == own) {
                    continue;
                }
                class_9694 witness = own.overlap(other);
                // The witness is built from ingredient sets alone, so both recipes must still
                // accept it before it counts.
                if (witness == null
                    || !own.recipe().method_8115(witness, level)
                    || !other.recipe().method_8115(witness, level)) {
                    continue;
                }
                class_1799 ra = assemble(own.recipe(), witness);
                class_1799 rb = assemble(other.recipe(), witness);
                // Equal results mean the shared input is harmless. A recipe that throws while
                // assembling counts as a collision.
                if (ra != null && rb != null && class_1799.method_7984(ra, rb)) {
                    continue;
                }
                // putIfAbsent also replaces a key mapped to null, so an own-namespace entry added
                // earlier without a witness takes this one. Entries outside the namespace are
                // added here as well and get checked too.
                toCheck.putIfAbsent(other, witness);
                /* Keep the first witness found for own. */
                if (toCheck.get(own) == null) {
                    toCheck.put(own, witness);
                }
            }
        }

        List<String> problems = new ArrayList<>();
        for (Map.Entry<Entry, class_9694> check : toCheck.entrySet()) {
            Entry entry = check.getKey();
            // An entry passes if any tried candidate crafts its own result, even when its witness
            // goes to the other recipe.
            if (entry.reachable(level)) {
                continue;
            }

            class_9694 shown = check.getValue() != null ? check.getValue() : entry.candidate(0);
            String winner =
                shown == null
                    ? "?"
                    : level
                        .method_64577()
                        .method_8132(class_3956.field_17545, shown, level)
                        .map(holder -> holder.comp_1932().method_29177() + " (-> " + describe(assemble((class_3955) holder.comp_1933(), shown)) + ")")
                        .orElse("nothing");
            problems.add(
                entry.holder.comp_1932().method_29177() +
                    " (-> " + describe(entry.result()) + ") is never crafted: e.g. " +
                    (shown == null ? "?" : describe(shown)) + " makes " + winner
            );
        }

        return problems;
    }

    private static boolean inNamespace(class_8786<?> holder, String namespace) {
        return holder.comp_1932().method_29177().method_12836().equals(namespace);
    }

    /** The assembled result, or null when the recipe throws. */
    private static class_1799 assemble(class_3955 recipe, class_9694 input) {
        try {
            return recipe.method_8116(input, registries);
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /** Count and item id of a result, or "?" when there is none. */
    private static String describe(class_1799 stack) {
        if (stack == null) {
            return "?";
        }
        return stack.method_7947() + "x " + stack.method_41409().method_55840();
    }

    /** Readable input grid: item id or "_" per cell, rows separated by " / ". */
    private static String describe(class_9694 input) {
        StringBuilder sb = new StringBuilder("[");
        for (int y = 0; y < input.method_59992(); y++) {
            if (y > 0) {
                sb.append(" / ");
            }
            for (int x = 0; x < input.method_59991(); x++) {
                if (x > 0) {
                    sb.append(", ");
                }
                class_1799 slot = input.method_59985(x, y);
                sb
                    .append(slot.method_7960() ? "_" : slot.method_41409().method_55840());
            }
        }
        return sb.append("]").toString();
    }

    /** The concrete items an ingredient accepts, in first-seen order. */
    private static Set<class_1792> items(class_1856 ingredient) {
        // Insertion order keeps intersect() and candidate(k) picking the same items on every call.
        return ingredient
            .method_8105()
            .map(class_6880::comp_349)
            .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * width and height are 0 for shapeless recipes. slots holds null for an empty shaped cell and
     * never null for a shapeless one.
     */
    private record Entry(class_8786<?> holder, int width, int height, List<Set<class_1792>> slots) {
        static Entry of(class_8786<?> holder) {
            if (holder.comp_1933() instanceof class_1869 shaped) {
                List<Set<class_1792>> slots = new ArrayList<>();
                // Shaped slots are row-major: cell (x, y) sits at index x + y * width.
                for (Optional<class_1856> ingredient : shaped.method_61693()) {
                    slots.add(ingredient.map(CraftingConflictSweep::items).orElse(null));
                }
                return new Entry(
                    holder, shaped.method_8150(), shaped.method_8158(), slots
                );
            }
            if (holder.comp_1933() instanceof class_1867 shapeless) {
                List<Set<class_1792>> slots = new ArrayList<>();
                for (class_1856 ingredient : shapeless
                    .method_61671()
                    .method_64675()) {
                    // An ingredient accepting no item gives an empty set, for which candidate()
                    // returns null.
                    slots.add(items(ingredient));
                }
                return new Entry(holder, 0, 0, slots);
            }
            return null;
        }

        class_3955 recipe() {
            return (class_3955) holder.comp_1933();
        }

        boolean shaped() {
            return width > 0;
        }

        /** Non-empty slots only, in slot order. */
        List<Set<class_1792>> filled() {
            return slots.stream().filter(set -> set != null).toList();
        }

        /**
         * An input grid built from items both recipes accept, or null when none exists.
         * Two shaped recipes must have the same size and agree on their empty cells;
         * otherwise the ingredient slots are paired by a perfect matching.
         */
        class_9694 overlap(Entry other) {
            if (shaped() && other.shaped()) {
                // Grids keep each recipe's own size, so shaped recipes of different sizes never
                // overlap here.
                if (width != other.width || height != other.height) {
                    return null;
                }
                /* Try the mirrored layout of other too. */
                class_9694 result = this.shapedOverlap(other, false);
                return result != null ? result : this.shapedOverlap(other, true);
            }

            List<Set<class_1792>> mine = filled();
            List<Set<class_1792>> theirs = other.filled();
            // At most one side is shaped here. Each non-empty slot needs exactly one partner, so
            // the counts must be equal.
            if (mine.size() != theirs.size()) {
                return null;
            }
            int[] match = perfectMatching(mine, theirs);
            if (match == null) {
                return null;
            }
            class_1792[] chosen = new class_1792[mine.size()];
            for (int i = 0; i < mine.size(); i++) {
                chosen[i] = intersect(mine.get(i), theirs.get(match[i]));
            }
            Entry layout = shaped() ? this : (other.shaped() ? other : null);
            /* match[i] is the theirs slot for mine[i]; when other carries the shape,
             * reorder the items into its slot order. */
            if (layout == other) {
                class_1792[] reindexed = new class_1792[chosen.length];
                for (int i = 0; i < chosen.length; i++) {
                    reindexed[match[i]] = chosen[i];
                }
                return grid(layout, reindexed);
            }
            return grid(layout, chosen);
        }

        /**
         * A grid both shaped recipes accept, with other optionally mirrored, or null when
         * only one of them has an ingredient in a cell or a cell has no common item.
         */
        private class_9694 shapedOverlap(Entry other, boolean mirror) {
            class_1792[] grid = new class_1792[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    Set<class_1792> first = slots.get(x + y * width);
                    // Mirroring reflects columns: with width 3, x = 0 reads other's column 2.
                    Set<class_1792> second = other.slots.get((mirror ? (width - 1 - x) : x) + y * width);
                    // An empty cell on one side and a filled one on the other cannot both be
                    // satisfied.
                    if ((first == null) != (second == null)) {
                        return null;
                    }
                    if (first != null) {
                        class_1792 i = intersect(first, second);
                        if (i == null) {
                            return null;
                        }
                        grid[x + y * width] = i;
                    }
                }
            }
            return class_9694.method_59986(
                width, height, java.util.Arrays.stream(grid).map(CraftingConflictSweep::stack).toList()
            );
        }

        /** The result for choice 0 at every slot: stable enough to name a collision. */
        class_1799 result() {
            class_9694 c = candidate(0);
            return c == null ? null : assemble(recipe(), c);
        }

        /** The k-th member of each slot's set: varying k walks the combinations cheaply. */
        class_9694 candidate(int k) {
            List<Set<class_1792>> filled = filled();
            class_1792[] chosen = new class_1792[filled.size()];
            for (int i = 0; i < chosen.length; i++) {
                Set<class_1792> slot = filled.get(i);
                if (slot.isEmpty()) {
                    return null;
                }
                // k wraps per slot, so slots of sizes 2 and 3 at k = 4 take members 0 and 1. Not
                // every combination is reached.
                chosen[i] = slot
                    .stream()
                    .skip(k % slot.size())
                    .findFirst()
                    .orElseThrow();
            }
            return grid(shaped() ? this : null, chosen);
        }

        /**
         * True as soon as one of the first candidates is accepted by this recipe and the
         * recipe manager's pick for it builds the same result.
         */
        boolean reachable(class_3218 level) {
            int widest = filled()
                .stream()
                .mapToInt(Set::size)
                .max()
                .orElse(1);
            // Trying widest values of k shows every member of every slot at least once, capped at
            // MAX_CANDIDATES. With no filled slots the loop still runs once.
            for (int k = 0; k < Math.min(widest, MAX_CANDIDATES); k++) {
                class_9694 input = candidate(k);
                if (
                    input != null && recipe().method_8115(input, level)
                ) {
                    class_1799 want = assemble(recipe(), input);
                    class_1799 got = level
                        .method_64577()
                        .method_8132(class_3956.field_17545, input, level)
                        .map(holder -> assemble((class_3955) holder.comp_1933(), input))
                        .orElse(null);
                    if (want != null && got != null && class_1799.method_7984(want, got)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /** A grid from filled items; null layout means shapeless, laid out in a 3x3 grid. */
    private static class_9694 grid(Entry layout, class_1792[] filledItems) {
        if (layout == null) {
            /* Shapeless items fill the 3x3 grid from the first cell on. */
            List<class_1799> stacks = new ArrayList<>(java.util.Collections.nCopies(9, class_1799.field_8037));
            for (int i = 0; i < filledItems.length; i++) {
                stacks.set(i, stack(filledItems[i]));
            }
            return class_9694.method_59986(3, 3, stacks);
        }

        List<class_1799> stacks = new ArrayList<>();
        int next = 0;
        for (Set<class_1792> slot : layout.slots) {
            // filledItems is consumed in slot order, so it must list items in the order filled()
            // returns them.
            stacks.add(slot == null ? class_1799.field_8037 : stack(filledItems[next++]));
        }
        return class_9694.method_59986(layout.width, layout.height, stacks);
    }

    private static class_1799 stack(class_1792 item) {
        return item == null ? class_1799.field_8037 : new class_1799(item);
    }

    /** The first item of first that second also contains, or null. */
    private static class_1792 intersect(Set<class_1792> first, Set<class_1792> second) {
        // The iteration order of first decides which common item ends up in the grid.
        for (class_1792 i : first) {
            if (second.contains(i)) {
                return i;
            }
        }
        return null;
    }

    /**
     * Kuhn's algorithm: a perfect matching between the slot sets, or null.
     */
    private static int[] perfectMatching(List<Set<class_1792>> a, List<Set<class_1792>> b) {
        // owner[j] is the index in a currently paired with b[j], or -1 while b[j] is free.
        int[] owner = new int[b.size()];
        java.util.Arrays.fill(owner, -1);
        for (int i = 0; i < a.size(); i++) {
            // Each search starts with no b slot visited. One slot of a that cannot be placed means
            // no perfect matching exists.
            if (!augment(i, a, b, owner, new boolean[b.size()])) {
                return null;
            }
        }

        int[] match = new int[a.size()];
        for (int j = 0; j < owner.length; j++) {
            // Relies on a and b having equal size: once every slot of a is matched, every owner[j]
            // has been set.
            match[owner[j]] = j;
        }

        return match;
    }

    private static boolean augment(
        int i, List<Set<class_1792>> a, List<Set<class_1792>> b, int[] owner, boolean[] seen
    ) {
        for (int j = 0; j < b.size(); j++) {
            if (seen[j] || intersect(a.get(i), b.get(j)) == null) {
                continue;
            }
            seen[j] = true;
            // A taken b slot is freed when its owner can move to another slot. seen stops one
            // augmentation from revisiting a slot.
            if (owner[j] < 0 || augment(owner[j], a, b, owner, seen)) {
                owner[j] = i;
                return true;
            }
        }
        return false;
    }
}
