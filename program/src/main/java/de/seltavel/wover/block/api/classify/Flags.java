package de.seltavel.wover.block.api.classify;

import de.seltavel.wover.block.api.fear.FearLevel;
import de.seltavel.wover.block.api.trait.CompostTier;
import de.seltavel.wover.block.impl.classify.CompostTrait;
import de.seltavel.wover.block.impl.classify.CreativeStatesTrait;
import de.seltavel.wover.block.impl.classify.FearTrait;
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

import java.util.List;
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
 * The predefined {@link Flag}s: plain markers (some with block tags), flags that write a block property, and flags
 * backed by a trait.
 */
public final class Flags {
    /**
     * Holds only constants and their builder types; never instantiated.
     */
    private Flags() {
    }

    /** Can burn: burn and spread values; {@code withDefault} is burn 5, spread 5. */
    public static final FlammableFlag FLAMMABLE = new FlammableFlag();

    /** Strips to the given block. */
    public static final StripableFlag STRIPABLE = new StripableFlag();

    /** Climbable, tagged {@link BlockTags#CLIMBABLE}. */
    public static final Flag CLIMBABLE = Flag.marker(LibWoverSets.C, "climbable", BlockTags.CLIMBABLE);

    /** Plant-like, tagged {@link CommonBlockTags#PLANT_LIKE}. */
    public static final Flag PLANT_LIKE = Flag.marker(LibWoverSets.C, "plant_like", CommonBlockTags.PLANT_LIKE);

    /** An enchanting-table magic source, tagged {@link CommonBlockTags#ENCHANTING_MAGIC_SOURCE}. */
    public static final Flag MAGIC_SOURCE = Flag.marker(
            LibWoverSets.C,
            "magic_source",
            CommonBlockTags.ENCHANTING_MAGIC_SOURCE
    );

    /** A merging speleothem, tagged {@link CommonBlockTags#MERGING_SPELEOTHEMS}. */
    public static final Flag MERGING_SPELEOTHEM = Flag.marker(
            LibWoverSets.C,
            "merging_speleothem",
            CommonBlockTags.MERGING_SPELEOTHEMS
    );

    /** Blocks motion: {@code always}, like {@code leaves}, or {@code never}. */
    public static final MotionBlockingFlag MOTION_BLOCKING = new MotionBlockingFlag();

    /** Emits light: a constant level, a level per value of a state property, or a multiface level. */
    public static final LightFlag LIGHT = new LightFlag();

    /** Burns in furnaces for the given ticks. */
    public static final FuelFlag FUEL = new FuelFlag();

    /** Animals avoid it, at the given {@link FearLevel}. */
    public static final FearFlag FEAR = new FearFlag();

    /**
     * A plain marker: no block tag and no property write.
     */
    public static final Flag WATERLOGGABLE = Flag.marker(LibWoverSets.C, "waterloggable");

    /**
     * A plain marker: no block tag and no property write.
     */
    public static final Flag GRAVITY = Flag.marker(LibWoverSets.C, "gravity");

    /** Does not occlude ({@code noOcclusion()}). */
    public static final Flag TRANSPARENT = Flag.property(LibWoverSets.C, "transparent", "no_occlusion", BlockBehaviour.Properties::noOcclusion);

    /** No collision ({@code noCollision()}). */
    public static final Flag NO_COLLISION = Flag.property(LibWoverSets.C, "no_collision", "no_collision", BlockBehaviour.Properties::noCollision);

    /** Drops only when broken with the right tool ({@code requiresCorrectToolForDrops()}). */
    public static final Flag REQUIRES_TOOL = Flag.property(LibWoverSets.C, "requires_tool", "requires_tool", BlockBehaviour.Properties::requiresCorrectToolForDrops);

    /** Drops nothing ({@code noLootTable()}). */
    public static final Flag NO_LOOT_TABLE = Flag.property(LibWoverSets.C, "no_loot_table", "no_loot_table", BlockBehaviour.Properties::noLootTable);

    /** {@code forceSolidOn()}. */
    public static final Flag FORCE_SOLID_ON = Flag.property(LibWoverSets.C, "force_solid_on", "force_solid_on", BlockBehaviour.Properties::forceSolidOn);

    /** Replaceable: the {@code replaceable()} builder call, tagged {@link BlockTags#REPLACEABLE}. */
    public static final Flag REPLACEABLE = Flag.property(LibWoverSets.C, "replaceable", "replaceable", BlockBehaviour.Properties::replaceable, BlockTags.REPLACEABLE);

    /** A liquid ({@code liquid()}). */
    public static final Flag LIQUID = Flag.property(LibWoverSets.C, "liquid", "liquid", BlockBehaviour.Properties::liquid);

    /** The piston reaction ({@code pushReaction(...)}). */
    public static final PushReactionFlag PUSH_REACTION = new PushReactionFlag();

    /** Backed by {@link SpreadingTrait}. */
    public static final Flag SPREADING = Flag.of(SpreadingTrait.TYPE);

    /** Backed by {@link TickingTrait}. */
    public static final Flag TICKING = Flag.of(TickingTrait.TYPE);

    /**
     * A plain marker: no block tag and no property write.
     */
    public static final Flag TILLABLE = Flag.marker(LibWoverSets.C, "tillable");

    /** Compostable, at a {@link CompostTier}. */
    public static final CompostableFlag COMPOSTABLE = new CompostableFlag();

    /** Can be potted: on any soil or on soils from a tag, optionally with its own texture or model. */
    public static final PottableFlag POTTABLE = new PottableFlag();

    /** A soil for potted plants. */
    public static final Flag POTTING_SOIL = Flag.of(PottingSoilTrait.TYPE);

    /** Tinted in the world, or in the world and as item: by a colour, a gradient, a palette cycle or a tinter id. */
    public static final TintFlag TINT = new TintFlag();

    /**
     * A plain marker: no block tag and no property write.
     */
    public static final Flag INDESTRUCTIBLE = Flag.marker(LibWoverSets.C, "indestructible");

    /**
     * A plain marker: no block tag and no property write.
     */
    public static final Flag FIREPROOF = Flag.marker(LibWoverSets.C, "fireproof");

    /** Lists block states, each given as property name to value name. */
    public static final class CreativeStatesFlag {
        private CreativeStatesFlag() {
        }

        public Flag states(List<Map<String, String>> states) {
            return CreativeStatesTrait.flag(states);
        }

        /** One state per value of the property. */
        public <T extends Comparable<T>> Flag eachValue(Property<T> property) {
            // Builds one single-entry map per possible value, in getPossibleValues order. A
            // property with three values yields three maps, each mapping the property's name to
            // one value name.
            return states(property.getPossibleValues().stream()
                    .map(value -> Map.of(property.getName(), property.getName(value)))
                    .toList());
        }
    }

    public static final CreativeStatesFlag CREATIVE_STATES = new CreativeStatesFlag();

    public static final class TintFlag {
        private TintFlag() {
        }

        private static Flag of(TintTrait trait) {
            return Flag.of(TintTrait.TYPE, trait);
        }

        /**
         * Each world/worldAndItem pair differs only in the boolean passed to TintTrait: false for
         * world only, true to include the item.
         */
        public Flag world(int argb) {
            return of(TintTrait.color(argb, false));
        }

        public Flag worldAndItem(int argb) {
            return of(TintTrait.color(argb, true));
        }

        public Flag world(TintTrait.Gradient gradient) {
            // The gradient forms without an item sample pass Optional.empty().
            return of(TintTrait.gradient(gradient, false, Optional.empty()));
        }

        public Flag worldAndItem(TintTrait.Gradient gradient) {
            return of(TintTrait.gradient(gradient, true, Optional.empty()));
        }

        /** As {@link #worldAndItem(TintTrait.Gradient)}, with the item's sample given. */
        public Flag worldAndItem(TintTrait.Gradient gradient, int itemSample) {
            // The sample is boxed, so this Optional is never empty.
            return of(TintTrait.gradient(gradient, true, Optional.of(itemSample)));
        }

        public Flag world(TintTrait.PaletteCycle palette) {
            return of(TintTrait.palette(palette, false));
        }

        public Flag worldAndItem(TintTrait.PaletteCycle palette) {
            return of(TintTrait.palette(palette, true));
        }

        /** Tinted by the tinter with the given id. */
        public Flag world(Identifier tinter) {
            return of(TintTrait.tinter(tinter, false));
        }

        public Flag worldAndItem(Identifier tinter) {
            return of(TintTrait.tinter(tinter, true));
        }
    }

    public static final class PottableFlag {
        /**
         * Built once. The other PottableFlag methods build a fresh flag on every call, even for
         * equal arguments.
         */
        private final Flag anySoil = of(Optional.empty(), Optional.empty(), Optional.empty());

        private PottableFlag() {
        }

        private static Flag of(
                Optional<TagKey<Block>> validSoils,
                Optional<Identifier> texture,
                Optional<Identifier> model
        ) {
            return Flag.of(PottableTrait.TYPE, new PottableTrait(validSoils, texture, model));
        }

        /** Any soil - one shared flag for every kind that asks plainly. */
        public Flag anySoil() {
            return anySoil;
        }

        public Flag anySoil(Identifier texture) {
            return of(Optional.empty(), Optional.of(texture), Optional.empty());
        }

        public Flag onSoils(TagKey<Block> validSoils) {
            return of(Optional.of(validSoils), Optional.empty(), Optional.empty());
        }

        public Flag onSoils(TagKey<Block> validSoils, Identifier texture) {
            return of(Optional.of(validSoils), Optional.of(texture), Optional.empty());
        }

        /** Any soil, with the potted block using the model with the given id. */
        public Flag anySoilWithModel(Identifier model) {
            return of(Optional.empty(), Optional.empty(), Optional.of(model));
        }

        /** Specific soils with a model, as {@link #anySoilWithModel}. */
        public Flag onSoilsWithModel(TagKey<Block> soil, Identifier model) {
            return of(Optional.of(soil), Optional.empty(), Optional.of(model));
        }
    }

    public static final class MotionBlockingFlag {
        private MotionBlockingFlag() {
        }

        /**
         * always(), leaves() and never() build a new flag on each call; none is cached.
         */
        public Flag always() {
            return Flag.of(MotionBlockingTrait.TYPE, MotionBlockingTrait.always());
        }

        public Flag leaves() {
            return Flag.of(MotionBlockingTrait.TYPE, MotionBlockingTrait.leaves());
        }

        public Flag never() {
            return Flag.of(MotionBlockingTrait.TYPE, MotionBlockingTrait.never());
        }
    }

    public static final class LightFlag {
        private LightFlag() {
        }

        /**
         * Passed on to LightTrait unchecked here. Fluid.LiquidKind checks 0 to 15 before calling
         * it.
         */
        public Flag level(int level) {
            return Flag.of(LightTrait.TYPE, new LightTrait(level));
        }

        public <T extends Comparable<T>> Flag byProperty(
                Property<T> byState,
                Map<T, Integer> levelByState
        ) {
            return Flag.of(LightTrait.TYPE, new LightTrait(byState, levelByState));
        }

        public Flag multiface(int level) {
            return Flag.of(LightTrait.TYPE, LightTrait.multiface(level));
        }
    }

    public static final class FuelFlag {
        private FuelFlag() {
        }

        public Flag ticks(DefaultFuelTicks ticks) {
            return Flag.of(FuelTrait.TYPE, new FuelTrait(ticks));
        }
    }

    public static final class FearFlag {
        private FearFlag() {
        }

        /**
         * afraid() and terrified() are shorthands for this with a fixed FearLevel.
         */
        public Flag of(FearLevel level) {
            return Flag.of(FearTrait.TYPE, new FearTrait(level));
        }

        public Flag afraid() {
            return of(FearLevel.AFRAID);
        }

        public Flag terrified() {
            return of(FearLevel.TERRIFIED);
        }
    }

    public static final class CompostableFlag {
        private CompostableFlag() {
        }

        public Flag tier(CompostTier tier) {
            return Flag.of(CompostTrait.TYPE, new CompostTrait(tier));
        }

        /**
         * The default tier is VERY_LOW.
         */
        public Flag withDefault() {
            return tier(CompostTier.VERY_LOW);
        }

        /** The tier nearest to the given chance. */
        public Flag chance(float chance) {
            return tier(CompostTier.nearest(chance));
        }
    }

    public static final class PushReactionFlag {
        private PushReactionFlag() {
        }

        public Flag of(PushReaction reaction) {
            return Flag.of(PushReactionTrait.TYPE, new PushReactionTrait(reaction));
        }
    }

    public static final class StripableFlag {
        private StripableFlag() {
        }

        /**
         * Takes the Block itself, so the stripped block must exist when this flag is made.
         */
        public Flag with(Block stripped) {
            return Flag.of(StripableTrait.TYPE, new StripableTrait(stripped));
        }
    }

    public static final class FlammableFlag {
        /** Burn 5, spread 5 - one shared flag for every kind that asks plainly. */
        private final Flag standard = of(5, 5);

        private FlammableFlag() {
        }

        /**
         * Static, so the field initializer above can call it while the instance is being
         * constructed.
         */
        private static Flag of(int burn, int spread) {
            return Flag.of(FlammableTrait.TYPE, new FlammableTrait(burn, spread));
        }

        public Flag withDefault() {
            return standard;
        }

        public Flag with(int burn, int spread) {
            // The pair 5, 5 returns the shared instance, so it is the same object as
            // withDefault(). Any other pair builds a new flag on each call.
            return burn == 5 && spread == 5 ? standard : of(burn, spread);
        }
    }

}
