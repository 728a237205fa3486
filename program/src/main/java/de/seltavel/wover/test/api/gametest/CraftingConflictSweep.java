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

import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;

/**
 * Finds crafting recipes that can never be crafted because another recipe
 * accepts the same grid and wins the lookup.
 * <p>
 * Two recipes conflict when some grid matches both while they craft different
 * items, so this searches for such a grid and then checks whether each
 * involved recipe is still reachable through some grid of its own.
 */
public final class CraftingConflictSweep {
    /** Cap on the candidate grids tried per recipe when checking reachability. */
    private static final int MAX_CANDIDATES = 64;

    private CraftingConflictSweep() {
    }

    /**
     * Returns a description of every recipe in {@code namespace} (and of every
     * recipe overlapping one of them) that the recipe lookup never returns, or
     * an empty list when there is none.
     */
    public static List<String> findConflicts(GameTestHelper helper, String namespace) {
        ServerLevel level = helper.getLevel();
        List<Entry> all = new ArrayList<>();
        for (RecipeHolder<?> holder : level.recipeAccess().getRecipes()) {
            // Only crafting recipes compete in the crafting grid lookup, so other recipe types are
            // ignored.
            if (holder.value().getType() != RecipeType.CRAFTING) continue;
            Entry e = Entry.of(holder);
            // Entry.of yields null for crafting recipes that are neither shaped nor shapeless, so
            // those take no part in the sweep.
            if (e != null) all.add(e);
        }
        // Insertion order keeps the report stable. A null value means the recipe is checked but no
        // shared grid is known for it.
        Map<Entry, CraftingInput> toCheck = new LinkedHashMap<>();
        for (Entry own : all) {
            if (!inNamespace(own.holder, namespace)) continue;
            // Every recipe of the namespace is checked, even one that overlaps nothing, since it
            // may still be unreachable on its own.
            toCheck.putIfAbsent(own, null);
            for (Entry other : all) {
                if (other == own) continue;
                CraftingInput witness = own.overlap(other);
                if (witness == null) continue;
                // The witness is built from the normalized slots only, so each recipe must still
                // accept it itself.
                if (!own.recipe().matches(witness, level) || !other.recipe().matches(witness, level)) {
                    continue;
                }
                ItemStack ra = assemble(own.recipe(), witness);
                ItemStack rb = assemble(other.recipe(), witness);
                // If both craft the same item, either winner gives the player that item, so there
                // is no conflict. A failed (null) assemble counts as different.
                if (ra != null && rb != null && ItemStack.isSameItem(ra, rb)) {
                    continue;
                }
                // Both recipes accept the witness but craft different items,
                // so both get checked, remembering the shared grid.
                toCheck.putIfAbsent(other, witness);
                // Replaces the null placeholder of an own recipe with the first witness found.
                // Later witnesses never overwrite it.
                if (toCheck.get(own) == null) toCheck.put(own, witness);
            }
        }
        List<String> problems = new ArrayList<>();
        for (Map.Entry<Entry, CraftingInput> check : toCheck.entrySet()) {
            Entry entry = check.getKey();
            if (entry.reachable(level)) continue;
            // Without a shared grid, the recipe's first candidate grid serves as the example.
            CraftingInput shown = check.getValue() != null ? check.getValue() : entry.candidate(0);
            // The result is "?" when no grid could be built and "nothing" when the lookup matches
            // no recipe.
            String winner = shown == null ? "?" : level.recipeAccess()
                    .getRecipeFor(RecipeType.CRAFTING, shown, level)
                    .map(h -> h.id().identifier()
                            + " (-> " + describe(assemble(h.value(), shown)) + ")")
                    .orElse("nothing");
            problems.add(entry.holder.id().identifier()
                    + " (-> " + describe(entry.result()) + ")"
                    + " is never crafted: e.g. " + (shown == null ? "?" : describe(shown))
                    + " makes " + winner);
        }
        return problems;
    }

    private static boolean inNamespace(RecipeHolder<?> holder, String namespace) {
        return holder.id().identifier().getNamespace().equals(namespace);
    }

    /**
     * A recipe whose assemble throws yields null instead of aborting the sweep. Callers treat null
     * as an unknown output.
     */
    private static ItemStack assemble(CraftingRecipe recipe, CraftingInput input) {
        try {
            return recipe.assemble(input);
        } catch (RuntimeException ex) {
            return null;
        }
    }

    private static String describe(ItemStack stack) {
        if (stack == null) return "?";
        return stack.getCount() + "x " + stack.typeHolder().getRegisteredName();
    }

    /**
     * Rows are joined with " / " and cells with ", ", with "_" for an empty cell. A 2x2 grid
     * holding one stick at the top left gives "[minecraft:stick, _ / _, _]".
     */
    private static String describe(CraftingInput input) {
        StringBuilder sb = new StringBuilder("[");
        for (int y = 0; y < input.height(); y++) {
            if (y > 0) sb.append(" / ");
            for (int x = 0; x < input.width(); x++) {
                if (x > 0) sb.append(", ");
                ItemStack s = input.getItem(x, y);
                sb.append(s.isEmpty() ? "_" : s.typeHolder().getRegisteredName());
            }
        }
        return sb.append("]").toString();
    }

    private static Set<Item> items(Ingredient ingredient) {
        // The LinkedHashSet keeps the ingredient's item order, so candidate(k) picks the same
        // items on every run.
        return ingredient.items().map(Holder::value).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * One crafting recipe, normalized. Shaped recipes keep their layout,
     * shapeless ones become a flat list of ingredient sets.
     */
    private record Entry(RecipeHolder<?> holder, int width, int height, List<Set<Item>> slots) {
        /**
         * Empty cells of a shaped recipe become null slots. A shapeless recipe gets width and
         * height 0, which is what marks it shapeless.
         */
        static Entry of(RecipeHolder<?> holder) {
            if (holder.value() instanceof ShapedRecipe shaped) {
                List<Set<Item>> slots = new ArrayList<>();
                for (Optional<Ingredient> i : shaped.getIngredients()) {
                    slots.add(i.map(CraftingConflictSweep::items).orElse(null));
                }
                return new Entry(holder, shaped.getWidth(), shaped.getHeight(), slots);
            }
            if (holder.value() instanceof ShapelessRecipe shapeless) {
                List<Set<Item>> slots = new ArrayList<>();
                for (Ingredient i : shapeless.placementInfo().ingredients()) {
                    slots.add(items(i));
                }
                return new Entry(holder, 0, 0, slots);
            }
            return null;
        }

        CraftingRecipe recipe() {
            return (CraftingRecipe) holder.value();
        }

        boolean shaped() {
            return width > 0;
        }

        /** The occupied slots, in slot order. */
        List<Set<Item>> filled() {
            // Only shaped recipes have null slots, so for a shapeless one this is the whole list.
            // Empty sets stay in.
            return slots.stream().filter(s -> s != null).toList();
        }

        /**
         * A grid both recipes can be given, or null when no such grid was
         * found.
         */
        CraftingInput overlap(Entry other) {
            if (shaped() && other.shaped()) {
                // Shapes of different size are never compared, so a small shape that fits inside a
                // larger one yields no witness.
                if (width != other.width || height != other.height) return null;
                CraftingInput r = shapedOverlap(other, false);
                return r != null ? r : shapedOverlap(other, true);
            }

            // At least one side is shapeless: match the occupied slots, then
            // lay the items out in the grid of a shaped side, if there is one.
            List<Set<Item>> mine = filled();
            List<Set<Item>> theirs = other.filled();
            // Both sides must use exactly the same number of items to accept one grid.
            if (mine.size() != theirs.size()) return null;
            // match[i] is the index in theirs paired with mine[i]. Every pair shares an item, and
            // no slot is used twice.
            int[] match = perfectMatching(mine, theirs);
            if (match == null) return null;
            Item[] chosen = new Item[mine.size()];
            for (int i = 0; i < mine.size(); i++) {
                chosen[i] = intersect(mine.get(i), theirs.get(match[i]));
            }
            // `chosen[i]` must go into the slot the other side uses for it.
            Entry layout = shaped() ? this : (other.shaped() ? other : null);
            // The chosen items are in this recipe's slot order. When the other recipe provides the
            // grid, they move to its order; match = {1, 0} swaps two items.
            if (layout == other) {
                Item[] reindexed = new Item[chosen.length];
                for (int i = 0; i < chosen.length; i++) {
                    reindexed[match[i]] = chosen[i];
                }
                return grid(layout, reindexed);
            }
            return grid(layout, chosen);
        }

        /**
         * Slot-by-slot intersection of two shapes of equal size, optionally
         * with the other shape mirrored horizontally.
         */
        private CraftingInput shapedOverlap(Entry other, boolean mirror) {
            Item[] grid = new Item[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    Set<Item> a = slots.get(x + y * width);
                    // With width 3, mirroring compares column 0 with the other shape's column 2.
                    Set<Item> b = other.slots.get((mirror ? width - 1 - x : x) + y * width);
                    // A cell that is empty on one side but filled on the other rules out any
                    // common grid.
                    if ((a == null) != (b == null)) return null;
                    if (a != null) {
                        Item i = intersect(a, b);
                        if (i == null) return null;
                        grid[x + y * width] = i;
                    }
                }
            }
            return CraftingInput.of(width, height, Arrays.stream(grid).map(CraftingConflictSweep::stack).toList());
        }

        /** What this recipe crafts from its first candidate. */
        ItemStack result() {
            CraftingInput c = candidate(0);
            return c == null ? null : assemble(recipe(), c);
        }

        /**
         * A grid for this recipe alone. The index picks the item of each slot,
         * so successive candidates cycle through the accepted items.
         */
        CraftingInput candidate(int k) {
            List<Set<Item>> filled = filled();
            Item[] chosen = new Item[filled.size()];
            for (int i = 0; i < chosen.length; i++) {
                Set<Item> slot = filled.get(i);
                // An ingredient without items makes the recipe uncraftable, so there is no grid.
                if (slot.isEmpty()) return null;
                // Each slot cycles on its own. With k = 4, a slot of 3 items gives its second item
                // and a slot of 1 item always gives its only one, so not every combination is
                // tried.
                chosen[i] = slot.stream().skip(k % slot.size()).findFirst().orElseThrow();
            }
            return grid(shaped() ? this : null, chosen);
        }

        /**
         * True when some candidate grid of this recipe makes the recipe lookup
         * return a recipe crafting the same item as this one.
         */
        boolean reachable(ServerLevel level) {
            // With slots of 2 and 5 items, 5 candidates show every item at least once, capped at
            // MAX_CANDIDATES. A recipe without filled slots gets one try.
            int widest = filled().stream().mapToInt(Set::size).max().orElse(1);
            for (int k = 0; k < Math.min(widest, MAX_CANDIDATES); k++) {
                CraftingInput input = candidate(k);
                if (input == null || !recipe().matches(input, level)) continue;

                ItemStack want = assemble(recipe(), input);
                ItemStack got = level.recipeAccess()
                        .getRecipeFor(RecipeType.CRAFTING, input, level)
                        .map(h -> assemble(h.value(), input))
                        .orElse(null);
                // A different winning recipe that crafts the same item also counts as reachable. A
                // failed assemble on either side does not.
                if (want != null && got != null && ItemStack.isSameItem(want, got)) return true;
            }
            return false;
        }

    }

    /**
     * The items of {@code filledItems} in the layout of {@code layout}, or a
     * 3x3 grid for a shapeless recipe.
     */
    private static CraftingInput grid(Entry layout, Item[] filledItems) {
        // A shapeless recipe gets a 3x3 grid filled row by row from the top left, with the rest
        // empty.
        if (layout == null) {
            List<ItemStack> stacks = new ArrayList<>(Collections.nCopies(9, ItemStack.EMPTY));
            for (int i = 0; i < filledItems.length; i++) {
                stacks.set(i, stack(filledItems[i]));
            }
            return CraftingInput.of(3, 3, stacks);
        }
        List<ItemStack> stacks = new ArrayList<>();
        int next = 0;
        // Items are consumed one per non-null slot, so filledItems must hold exactly as many items
        // as the layout has filled slots.
        for (Set<Item> slot : layout.slots) {
            stacks.add(slot == null ? ItemStack.EMPTY : stack(filledItems[next++]));
        }
        return CraftingInput.of(layout.width, layout.height, stacks);
    }

    private static ItemStack stack(Item item) {
        return item == null ? ItemStack.EMPTY : new ItemStack(item);
    }

    private static Item intersect(Set<Item> a, Set<Item> b) {
        for (Item i : a) {
            if (b.contains(i)) return i;
        }
        return null;
    }

    /**
     * Matches every set in {@code a} to a distinct set in {@code b} it
     * intersects, or returns null.
     */
    private static int[] perfectMatching(List<Set<Item>> a, List<Set<Item>> b) {
        // owner[j] is the index in a currently matched to b[j], or -1 while b[j] is free.
        int[] owner = new int[b.size()];
        Arrays.fill(owner, -1);
        for (int i = 0; i < a.size(); i++) {
            // Each set of a starts a fresh search with nothing seen. One failure means no complete
            // matching exists.
            if (!augment(i, a, b, owner, new boolean[b.size()])) return null;
        }
        int[] match = new int[a.size()];
        // The sizes are equal at the only call, so once every search succeeds, each owner is set.
        for (int j = 0; j < owner.length; j++) {
            match[owner[j]] = j;
        }
        return match;
    }

    private static boolean augment(int i, List<Set<Item>> a, List<Set<Item>> b, int[] owner, boolean[] seen) {
        for (int j = 0; j < b.size(); j++) {
            if (seen[j] || intersect(a.get(i), b.get(j)) == null) continue;
            seen[j] = true;
            // Takes j if it is free or if its current owner can move to another set.
            if (owner[j] < 0 || augment(owner[j], a, b, owner, seen)) {
                owner[j] = i;
                return true;
            }
        }
        return false;
    }

}
