/*
 * Forces the built-in trait types and classification DSL holders to run their static initializers,
 * which register them. Each class is initialized explicitly, because merely naming a class literal
 * does not initialize it. Callers invoke ensureLoaded before relying on those registrations being
 * present.
 */
package de.seltavel.wover.block.impl.classify;

import de.seltavel.wover.block.api.classify.Finish;
import de.seltavel.wover.block.api.classify.Flags;
import de.seltavel.wover.block.api.classify.Fluid;
import de.seltavel.wover.block.api.classify.Functional;
import de.seltavel.wover.block.api.classify.Material;
import de.seltavel.wover.block.api.classify.MaterialValues;
import de.seltavel.wover.block.api.classify.Ore;
import de.seltavel.wover.block.api.classify.Plant;
import de.seltavel.wover.block.api.classify.Redstone;
import de.seltavel.wover.block.api.classify.Structural;
import de.seltavel.wover.block.api.classify.SurvivesOnTrait;
import de.seltavel.wover.block.api.classify.Technical;
import de.seltavel.wover.block.api.model.BlockModel;
import de.seltavel.wover.complex.api.equipment.ToolTiers;
import de.seltavel.wover.item.api.classify.Consumable;
import de.seltavel.wover.item.api.classify.Equipment;
import de.seltavel.wover.item.api.classify.Misc;
import de.seltavel.wover.item.api.classify.Vehicle;
import de.seltavel.wover.recipe.api.RecipeTraitLibrary;

/**
 * Holder for the built-in classification surface. Calling
 * {@link #ensureLoaded()} makes sure the static initializers of all
 * built-in trait types and DSL holders have run.
 */
public final class BuiltInClassification {
    /**
     * Private constructor: the class only offers the static ensureLoaded entry point.
     */
    private BuiltInClassification() {}

    /// Forces class loading (and hence static initializers) of every
    /// built-in trait type and DSL holder.
    public static void ensureLoaded() {
        // Classes are initialized in array order. A class whose initialization is already complete
        // is not initialized again, so repeated calls are cheap and have no further effect. A
        // holder added to the classification surface must also be listed here, or its static
        // registrations run only when some other code first touches it.
        for (Class<?> holder : new Class<?>[]{
                Material.class,
                MaterialValues.class,
                Finish.class,
                BlockModel.class,
                TintTrait.class,
                CreativeStatesTrait.class,
                Flags.class,
                SurvivesOnTrait.class,
                LootOutputTrait.class,
                ModelOutputTrait.class,
                RecipeOutputTrait.class,
                TagsTrait.class,
                ArchetypeTrait.class,
                ValidBlockEntityTrait.class,
                ChestRendererTrait.class,
                CompostTrait.class,
                FearTrait.class,
                FlammableTrait.class,
                FuelTrait.class,
                LightTrait.class,
                MotionBlockingTrait.class,
                PottableTrait.class,
                PottingSoilTrait.class,
                PushReactionTrait.class,
                SpreadingTrait.class,
                StripableTrait.class,
                TickingTrait.class,
                RecipeTraitLibrary.class,
                ToolTiers.class,
                Structural.class,
                Plant.class,
                Functional.class,
                Ore.class,
                Redstone.class,
                Technical.class,
                Fluid.class,
                Equipment.class,
                Consumable.class,
                Misc.class,
                Vehicle.class,
        }) {
            try {
                // The true flag makes the call run static initializers. Using the holder's own
                // class loader resolves the name in the same loader that defined the class.
                Class.forName(holder.getName(), true, holder.getClassLoader());
            } catch (ClassNotFoundException e) {
                // The checked exception is rethrown unchecked, so ensureLoaded needs no throws
                // clause. Any failure then surfaces at the caller as an IllegalStateException.
                throw new IllegalStateException(e);
            }
        }
    }
}
