package de.seltavel.wover.block.api.classify;

import de.seltavel.wover.block.api.trait.CompostTier;
import de.seltavel.wover.block.impl.classify.CompostTrait;
import de.seltavel.wover.block.impl.classify.FlammableTrait;
import de.seltavel.wover.block.impl.classify.FuelTrait;
import de.seltavel.wover.block.impl.classify.LightTrait;
import de.seltavel.wover.block.impl.classify.MotionBlockingTrait;
import de.seltavel.wover.block.impl.classify.PottableTrait;
import de.seltavel.wover.block.impl.classify.PottingSoilTrait;
import de.seltavel.wover.block.impl.classify.PushReactionTrait;
import de.seltavel.wover.block.impl.classify.SpreadingTrait;
import de.seltavel.wover.block.impl.classify.StripableTrait;
import de.seltavel.wover.block.impl.classify.TickingTrait;
import de.seltavel.wover.block.impl.classify.TintTrait;
import de.seltavel.wover.entrypoint.LibWoverSets;
import de.seltavel.wover.tag.api.predefined.CommonBlockTags;

import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.PushReaction;

/**
 * The shipped {@link Flag}s — typed, parameterised block behaviours.
 */
public final class Flags {
    /**
     * Holds only shared constants and the flag namespaces. It is never instantiated.
     */
    private Flags() {
    }

    /** Catches and spreads fire. */
    public static final FlammableFlag FLAMMABLE = new FlammableFlag();

    /** Strippable with an axe, turning into the given block. */
    public static final StripableFlag STRIPABLE = new StripableFlag();

    /** Can be climbed — ladders, vines. */
    public static final Flag CLIMBABLE = Flag.marker(LibWoverSets.C, "climbable", BlockTags.CLIMBABLE);

    /** A plant-like block. */
    public static final Flag PLANT_LIKE = Flag.marker(LibWoverSets.C, "plant_like", CommonBlockTags.PLANT_LIKE);

    /**
     * A magic source for the enchanting table. See {@link CommonBlockTags#ENCHANTING_MAGIC_SOURCE}.
     */
    public static final Flag MAGIC_SOURCE = Flag.marker(LibWoverSets.C, "magic_source", CommonBlockTags.ENCHANTING_MAGIC_SOURCE);

    /** How it counts as motion blocking. */
    public static final MotionBlockingFlag MOTION_BLOCKING = new MotionBlockingFlag();

    /** Emits light at a level, constant or read off state. */
    public static final LightFlag LIGHT = new LightFlag();

    /** A furnace fuel, with ticks from {@link DefaultFuelTicks}. */
    public static final FuelFlag FUEL = new FuelFlag();

    /** Can hold water. */
    public static final Flag WATERLOGGABLE = Flag.marker(LibWoverSets.C, "waterloggable");

    /** Affected by gravity — falls when unsupported, like sand and gravel. */
    public static final Flag GRAVITY = Flag.marker(LibWoverSets.C, "gravity");

    /** Does not occlude. */
    public static final Flag TRANSPARENT = Flag.property(LibWoverSets.C, "transparent", "no_occlusion", BlockBehaviour.Properties::noOcclusion);

    /** Has no collision shape at all. */
    public static final Flag NO_COLLISION = Flag.property(LibWoverSets.C, "no_collision", "no_collision", BlockBehaviour.Properties::noCollision);

    /** Forces the block to count as solid. */
    public static final Flag FORCE_SOLID_ON = Flag.property(LibWoverSets.C, "force_solid_on", "force_solid_on", BlockBehaviour.Properties::forceSolidOn);

    /** Can be replaced by placing another block into it. */
    public static final Flag REPLACEABLE = Flag.property(LibWoverSets.C, "replaceable", "replaceable", BlockBehaviour.Properties::replaceable);

    /** Counts as a liquid. */
    public static final Flag LIQUID = Flag.property(LibWoverSets.C, "liquid", "liquid", BlockBehaviour.Properties::liquid);

    /** How it moves under pistons. */
    public static final PushReactionFlag PUSH_REACTION = new PushReactionFlag();

    /** A block that spreads over neighbouring terrain — grass / mycelium style. */
    public static final Flag SPREADING = Flag.of(SpreadingTrait.TYPE);

    /** Runs a block tick. */
    public static final Flag TICKING = Flag.of(TickingTrait.TYPE);

    /** Marks the block as tillable. */
    public static final Flag TILLABLE = Flag.marker(LibWoverSets.C, "tillable");

    /** Can go into a composter. */
    public static final CompostableFlag COMPOSTABLE = new CompostableFlag();

    /** Goes in a flower pot. */
    public static final PottableFlag POTTABLE = new PottableFlag();

    /** Qualifies as pot soil for pottable plants. */
    public static final Flag POTTING_SOIL = Flag.of(PottingSoilTrait.TYPE);

    /** Tints the block, and optionally its item. */
    public static final TintFlag TINT = new TintFlag();

    /** Cannot be destroyed. */
    public static final Flag INDESTRUCTIBLE = Flag.marker(LibWoverSets.C, "indestructible");

    /** Resists fire. */
    public static final Flag FIREPROOF = Flag.marker(LibWoverSets.C, "fireproof");

    /** The compostable flag's namespace, by tier or chance. */
    public static final class CompostableFlag {
        private CompostableFlag() {
        }

        /** At an explicit {@link CompostTier}. */
        public Flag tier(CompostTier tier) {
            // Each call builds a new Flag. Unlike the flammable default, tiers are not cached, so
            // two calls with the same tier give two separate instances.
            return Flag.of(CompostTrait.TYPE, new CompostTrait(tier));
        }

        /**
         * At the default: {@link CompostTier#VERY_LOW}.
         */
        public Flag withDefault() {
            // The default goes through tier(), so it gets the same CompostTrait wrapping as an
            // explicit tier.
            return tier(CompostTier.VERY_LOW);
        }

        /**
         * At the tier nearest the given chance.
         */
        public Flag chance(float fraction) {
            // The fraction is snapped to the closest tier, so nearby chances can end up as the
            // same tier and the exact value is not kept.
            return tier(CompostTier.nearest(fraction));
        }
    }

    /** The push-reaction flag's namespace. */
    public static final class PushReactionFlag {
        private PushReactionFlag() {
        }

        /** With the given reaction. */
        public Flag of(PushReaction reaction) {
            return Flag.of(PushReactionTrait.TYPE, new PushReactionTrait(reaction));
        }
    }

    /** The tint flag's namespace. */
    public static final class TintFlag {
        private TintFlag() {
        }

        /**
         * Every public builder below goes through here, so each tint flag pairs a TintTrait with
         * TintTrait.TYPE. The boolean passed to each TintTrait factory is false for world-only and
         * true for worldAndItem.
         */
        private static Flag of(TintTrait trait) {
            return Flag.of(TintTrait.TYPE, trait);
        }

        /**
         * A fixed tint on the block side. {@code color} is ARGB.
         */
        public Flag world(int color) {
            // Same as the world variant, but the item flag is false, so only the placed block is
            // tinted.
            return of(TintTrait.color(color, false));
        }

        /** Same, coloring the item as well. */
        public Flag worldAndItem(int color) {
            return of(TintTrait.color(color, true));
        }

        /** Read off a gradient on the block side. */
        public Flag world(TintTrait.Gradient ramp) {
            // World-only gradients never carry an item sample, so this is always Optional.empty().
            return of(TintTrait.gradient(ramp, false, Optional.empty()));
        }

        /**
         * A gradient on both block and item.
         */
        public Flag worldAndItem(TintTrait.Gradient ramp) {
            // Both sides are tinted, but no item sample is given; the item sample stays empty.
            return of(TintTrait.gradient(ramp, true, Optional.empty()));
        }

        /**
         * A gradient on both block and item, with the item sampled at {@code itemSample}.
         */
        public Flag worldAndItem(TintTrait.Gradient ramp, int itemSample) {
            // The sample is boxed into Optional.of, which is the only way the trait gets a
            // non-empty item sample.
            return of(TintTrait.gradient(ramp, true, Optional.of(itemSample)));
        }

        /** A discrete {@link TintTrait.PaletteCycle} on the block side. */
        public Flag world(TintTrait.PaletteCycle palette) {
            return of(TintTrait.palette(palette, false));
        }

        /** {@link #world(TintTrait.PaletteCycle)} on both block and item. */
        public Flag worldAndItem(TintTrait.PaletteCycle palette) {
            return of(TintTrait.palette(palette, true));
        }

        /**
         * Uses the tinter with the given id on the block side.
         */
        public Flag world(Identifier kind) {
            return of(TintTrait.tinter(kind, false));
        }

        /** {@link #world(Identifier)} on both block and item. */
        public Flag worldAndItem(Identifier kind) {
            return of(TintTrait.tinter(kind, true));
        }
    }

    /** The pottable flag's namespace. */
    public static final class PottableFlag {
        /**
         * Built once, when Flags creates its single POTTABLE instance. Every anySoil() call
         * returns this same Flag.
         */
        private final Flag anySoil = Flag.of(PottableTrait.TYPE, new PottableTrait(Optional.empty()));

        private PottableFlag() {
        }

        /** Pottable in any soil. */
        public Flag anySoil() {
            return anySoil;
        }

        /** Pottable only on a given ground, e.g. {@code #minecraft:dirt}. */
        public Flag onSoils(TagKey<Block> soils) {
            // Each call creates a new Flag, even for the same tag.
            return Flag.of(PottableTrait.TYPE, new PottableTrait(Optional.of(soils)));
        }
    }

    /** The flammable flag's namespace. */
    public static final class FlammableFlag {
        /**
         * Built once, when Flags creates FLAMMABLE. of() is static, so it can be called from this
         * field initializer.
         */
        private final Flag standard = of(5, 5);

        private FlammableFlag() {
        }

        private static Flag of(int burn, int spread) {
            return Flag.of(FlammableTrait.TYPE, new FlammableTrait(burn, spread));
        }

        /** The standard odds, 5 and 5. */
        public Flag withDefault() {
            return standard;
        }

        /**
         * Custom odds; the standard odds reuse the shared default flag.
         */
        public Flag with(int burn, int spread) {
            // with(5, 5) returns the same instance as withDefault(), so both paths share one Flag.
            // Any other pair builds a fresh Flag on every call.
            return burn == 5 && spread == 5
                    ? standard
                    : of(burn, spread);
        }
    }

    /** The stripable flag's namespace. */
    public static final class StripableFlag {
        private StripableFlag() {
        }

        /** Stripping turns the block into the given stripped form. */
        public Flag with(Block stripped) {
            return Flag.of(StripableTrait.TYPE, new StripableTrait(stripped));
        }
    }

    /** The motion-blocking flag's namespace. */
    public static final class MotionBlockingFlag {
        private MotionBlockingFlag() {
        }

        /** Always motion blocking. */
        public Flag always() {
            // A new Flag is created per call, and the same holds for leaves() and never().
            return Flag.of(MotionBlockingTrait.TYPE, MotionBlockingTrait.always());
        }

        /** Motion blocking the way leaves are. */
        public Flag leaves() {
            return Flag.of(MotionBlockingTrait.TYPE, MotionBlockingTrait.leaves());
        }

        /** Never motion blocking. */
        public Flag never() {
            return Flag.of(MotionBlockingTrait.TYPE, MotionBlockingTrait.never());
        }
    }

    /** The light flag's namespace. */
    public static final class LightFlag {
        private LightFlag() {
        }

        /** Emits at a constant level. */
        public Flag level(int lightLevel) {
            // The level is passed through as given, with no range check here.
            return Flag.of(LightTrait.TYPE, new LightTrait(lightLevel));
        }

        /** Emits at a level read off a state property. */
        public <T extends Comparable<T>> Flag byProperty(Property<T> property,
                                                         Map<T, Integer> levelByValue) {
            // The type parameter ties the map keys to the property's value type, so keys of the
            // wrong type do not compile.
            return Flag.of(LightTrait.TYPE, new LightTrait(property, levelByValue));
        }

        /**
         * Light for multiface blocks, at the given level.
         */
        public Flag multiface(int level) {
            // Goes through LightTrait.multiface instead of the constructor, but is stored under
            // the same LightTrait.TYPE as the other light flags.
            return Flag.of(LightTrait.TYPE, LightTrait.multiface(level));
        }
    }

    /** The fuel flag's namespace. */
    public static final class FuelFlag {
        private FuelFlag() {
        }

        /** With the standard burn ticks for the given magnitude. */
        public Flag ticks(DefaultFuelTicks magnitude) {
            return Flag.of(FuelTrait.TYPE, new FuelTrait(magnitude));
        }
    }
}
