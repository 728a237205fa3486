package de.seltavel.wover.story.api;

import de.seltavel.wover.block.api.classify.BlockKey;
import de.seltavel.wover.story.impl.form.CarriedForm;
import de.seltavel.wover.story.impl.form.WispForm;

import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

/**
 * Factory for {@link DownedForm} values, the ready-made forms a downed
 * member can wear.
 */
@SuppressWarnings("unused")
public final class StoryForms {
    private StoryForms() {
    }

    /** The default wisp form. */
    public static DownedForm wisp() {
        return WispForm.INSTANCE;
    }

    /**
     * A wisp form tinted {@code tint} (a {@code 0xRRGGBB}).
     */
    public static DownedForm wisp(int tint) {
        // tint is a packed 0xRRGGBB value; for example, 0xFF8800 has red 255, green 136 and blue
        // 0.
        return WispForm.of(tint);
    }

    /**
     * A form carried in the given vessel block.
     */
    public static DownedForm carried(BlockKey<? extends Block> vessel) {
        // Uses the block key's id, so it is equivalent to carried(Identifier) with that
        // identifier.
        return new CarriedForm(vessel.id);
    }

    public static DownedForm carried(Identifier vessel) {
        return new CarriedForm(vessel);
    }

    /**
     * As {@link #carried(BlockKey)}, but with a {@link #wisp() wisp} inside
     * the vessel.
     */
    public static DownedForm carriedWithWisp(BlockKey<? extends Block> vessel) {
        // The true flag places a wisp inside the vessel.
        return new CarriedForm(vessel.id, true);
    }

    public static DownedForm carriedWithWisp(Identifier vessel) {
        return new CarriedForm(vessel, true);
    }

    /**
     * As {@link #carriedWithWisp(BlockKey)}, tinting the wisp
     * {@code tint} (a {@code 0xRRGGBB}).
     */
    public static DownedForm carriedWithWisp(BlockKey<? extends Block> vessel, int tint) {
        // Passes an empty list and applies tint to the wisp, in the same 0xRRGGBB form as
        // wisp(int).
        return new CarriedForm(vessel.id, true, List.of(), tint);
    }

    public static DownedForm carriedWithWisp(Identifier vessel, int tint) {
        return new CarriedForm(vessel, true, List.of(), tint);
    }
}
