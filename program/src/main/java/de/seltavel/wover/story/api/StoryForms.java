package de.seltavel.wover.story.api;

import de.seltavel.wover.story.impl.form.CarriedForm;
import de.seltavel.wover.story.impl.form.WispForm;
import de.seltavel.wover.block.api.classify.BlockKey;

import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

/**
 * The common downed forms. Whoever needs something else builds their own {@link DownedForm}.
 */
public final class StoryForms {
    private StoryForms() {
    }

    /** The default wisp form. */
    public static DownedForm wisp() {
        // Every call returns the same shared instance.
        return WispForm.INSTANCE;
    }

    /** A wisp in the given colour. */
    public static DownedForm wisp(int tint) {
        return WispForm.of(tint);
    }

    /** A form carried in the given vessel block. */
    public static DownedForm carried(BlockKey<? extends Block> vessel) {
        // Only the block's ID is kept, so the form refers to the vessel by ID.
        return new CarriedForm(vessel.id);
    }

    /** {@link #carried}, with the ID spelled out. */
    public static DownedForm carried(Identifier vessel) {
        return new CarriedForm(vessel);
    }

    /** A vessel form that comes with a wisp. */
    public static DownedForm carriedWithWisp(BlockKey<? extends Block> vessel) {
        // The true flag is what adds the wisp; the single-argument overloads leave it out.
        return new CarriedForm(vessel.id, true);
    }

    /** {@link #carriedWithWisp}, with the ID spelled out. */
    public static DownedForm carriedWithWisp(Identifier vessel) {
        return new CarriedForm(vessel, true);
    }

    /** {@link #carriedWithWisp}, with the wisp in the given colour. */
    public static DownedForm carriedWithWisp(BlockKey<? extends Block> vessel, int wispColor) {
        // Passes an empty list and hands wispColor on as the wisp's colour.
        return new CarriedForm(vessel.id, true, List.of(), wispColor);
    }

    /** {@link #carriedWithWisp}, with the ID and the wisp's colour spelled out. */
    public static DownedForm carriedWithWisp(Identifier vessel, int wispColor) {
        return new CarriedForm(vessel, true, List.of(), wispColor);
    }
}
