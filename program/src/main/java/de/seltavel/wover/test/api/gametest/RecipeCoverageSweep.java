package de.seltavel.wover.test.api.gametest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1860;
import net.minecraft.class_3218;
import net.minecraft.class_4516;
import net.minecraft.class_5321;
import net.minecraft.class_7225;
import net.minecraft.class_7923;
import net.minecraft.class_8786;
import net.minecraft.class_9697;

/**
 * Finds items of the given namespace that no recipe produces.
 *
 * <p>A recipe's result is found by assembling it; recipes that cannot be assembled this way
 * are skipped. The include predicate narrows which items are checked.
 */
public final class RecipeCoverageSweep {
    private RecipeCoverageSweep() {
    }

    public static List<String> findItemsMissingARecipe(class_4516 helper, String namespace) {
        return findItemsMissingARecipe(helper, namespace, item -> true);
    }

    public static List<String> findItemsMissingARecipe(
        class_4516 helper, String namespace, Predicate<class_1792> include
    ) {
        // Results are gathered once, from recipes of every type, not only crafting ones.
        Set<class_1792> produced = recipeResults(helper.method_35943());

        List<String> missing = new ArrayList<>();
        for (Map.Entry<class_5321<class_1792>, class_1792> entry : class_7923.field_41178
            .method_29722()) {
            class_5321<class_1792> key = entry.getKey();
            // Only items whose registry key is in namespace are checked.
            if (!key.method_29177().method_12836().equals(namespace)) {
                continue;
            }

            class_1792 item = entry.getValue();
            /* Air and excluded items are not checked. */
            if (item == class_1802.field_8162 || !include.test(item)) {
                continue;
            }

            if (!produced.contains(item)) {
                missing.add(key.method_29177().toString());
            }
        }

        return missing;
    }

    private static Set<class_1792> recipeResults(class_3218 level) {
        Set<class_1792> results = new HashSet<>();
        class_7225.class_7874 registries = level.method_30349();
        for (class_8786<?> holder : level.method_64577().method_8126()) {
            // Only one result per recipe is recorded, from whichever input assembles first.
            class_1799 out = tryAssemble(holder.comp_1933(), registries);
            // An empty result does not count as producing an item.
            if (out != null && !out.method_7960()) {
                results.add(out.method_7909());
            }
        }
        return results;
    }

    /**
     * Assembles a recipe with a null input first, then with a three-slot input holding a
     * single item in its middle slot; null when both throw.
     */
    private static class_1799 tryAssemble(class_1860 recipe, class_7225.class_7874 registries) {
        try {
            // Recipes that ignore their input assemble here. Those that read it throw and fall
            // through to the second attempt.
            return recipe.method_8116(null, registries);
        } catch (Exception ignored) {
        }

        try {
            return recipe.method_8116(
                new class_9697(
                    class_1799.field_8037, new class_1799(class_1802.field_8600), class_1799.field_8037
                ), registries
            );
        } catch (Exception ignored) {
            /* Not something this check can prove a result for. */
            return null;
        }
    }
}
