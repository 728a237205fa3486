package de.seltavel.wover.block.impl.classify;

import com.mojang.serialization.Codec;

import de.seltavel.wover.block.api.classify.DefaultFuelTicks;
import de.seltavel.wover.block.api.classify.InputCodecs;
import de.seltavel.wover.block.api.classify.InputKey;
import de.seltavel.wover.block.api.classify.Kind;
import de.seltavel.wover.block.api.classify.MaterialValues;
import de.seltavel.wover.block.api.classify.MissingInputException;
import de.seltavel.wover.block.api.classify.PropertySink;
import de.seltavel.wover.block.api.classify.ResolveContext;
import de.seltavel.wover.block.api.classify.ValueKey;
import de.seltavel.wover.core.api.ModCore;
import de.seltavel.wover.core.api.codec.WoverCodecs;
import de.seltavel.wover.entrypoint.LibWoverSets;
import de.seltavel.wover.tag.api.predefined.MineableTags;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

import org.jetbrains.annotations.Nullable;

/**
 * Shared scaffolding for the {@link Kind} classes: input keys, the property-writing shortcuts, and the
 * input / consumed-value lists.
 *
 * <p>The flags are written by their vanilla property name (e.g. {@code "no_occlusion"}).
 */
public final class KindSupport {
    /// Vanilla property keys, used as the write keys.
    public static final String NO_OCCLUSION = "no_occlusion";
    public static final String FORCE_SOLID_ON = "force_solid_on";
    public static final String FORCE_SOLID_OFF = "force_solid_off";
    public static final String NO_COLLISION = "no_collision";
    public static final String REPLACEABLE = "replaceable";
    public static final String LIQUID = "liquid";
    public static final String NO_LOOT_TABLE = "no_loot_table";
    public static final String PUSH_REACTION = "push_reaction";
    public static final String VALID_SPAWN = "is_valid_spawn";
    public static final String OFFSET_TYPE = "offset_type";
    public static final String DYNAMIC_SHAPE = "dynamic_shape";
    public static final String REDSTONE_CONDUCTOR = "is_redstone_conductor";
    public static final String SUFFOCATING = "is_suffocating";
    public static final String FRICTION = "friction";
    public static final String VIEW_BLOCKING = "is_view_blocking";

    /// How fast fire chews through a block (higher = more likely to burn).
    public static final InputKey<Integer> BURN = InputKey.optional(LibWoverSets.C, "flammable/burn", Integer.class,
            Codec.INT, 5);
    /// How far fire spreads to neighbors.
    public static final InputKey<Integer> SPREAD = InputKey.optional(LibWoverSets.C, "flammable/spread", Integer.class,
            Codec.INT, 5);

    /// "The block drops itself." The stated default, and the one thing that is never emitted - see {@link #loot}.
    private static final LootOutputTrait OWN_LOOT = LootOutputTrait.own();
    /// The default recipe input, never emitted itself. See {@link #recipe}.
    private static final RecipeOutputTrait OWN_RECIPE = new RecipeOutputTrait(null);

    /**
     * Only static helpers; not meant to be instantiated.
     */
    private KindSupport() {
    }

    /// The loot input for this kind, from the global set. Defaults to the block dropping itself.
    public static InputKey<LootOutputTrait> loot(String kindPath) {
        return loot(LibWoverSets.C, kindPath);
    }

    public static InputKey<LootOutputTrait> loot(ModCore core, String kindPath) {
        // The key path is the kind path plus "/loot"; the default is the shared OWN_LOOT instance
        // that the resolve overload tests for.
        return InputKey.optional(core, kindPath + "/loot", LootOutputTrait.class,
                InputCodecs.LOOT, OWN_LOOT);
    }

    /// Add the loot this kind states, or {@code own} when the input was left at its default.
    public static void loot(ResolveContext ctx, InputKey<LootOutputTrait> key, @Nullable LootOutputTrait own) {
        LootOutputTrait stated = ctx.input(key);
        // Compared by identity, not equals: only the shared OWN_LOOT default counts as "left at
        // default", so a stated loot that merely equals it is still added as stated.
        if (stated != OWN_LOOT) ctx.addTrait(stated);
        else if (own != null) ctx.addTrait(own);
    }

    /// The recipe input for this kind, from the global set.
    public static InputKey<RecipeOutputTrait> recipe(String kindPath) {
        return recipe(LibWoverSets.C, kindPath);
    }

    public static InputKey<RecipeOutputTrait> recipe(ModCore core, String kindPath) {
        // The key path is the kind path plus "/recipe"; the default is the shared OWN_RECIPE
        // instance that the resolve overloads test for.
        return InputKey.optional(core, kindPath + "/recipe", RecipeOutputTrait.class,
                InputCodecs.RECIPE, OWN_RECIPE);
    }

    /// Add the recipe this kind states, or {@code own} when the input was left at its default.
    public static void recipe(ResolveContext ctx, InputKey<RecipeOutputTrait> key, @Nullable RecipeOutputTrait own) {
        RecipeOutputTrait stated = ctx.input(key);
        // Identity check against the OWN_RECIPE default, as in loot; any other stated recipe
        // instance is added as given.
        if (stated != OWN_RECIPE) ctx.addTrait(stated);
        else if (own != null) ctx.addTrait(own);
    }

    /// Like {@link #recipe(ResolveContext, InputKey, RecipeOutputTrait)} but the fallback is only built when the
    /// input was left at its default.
    public static void recipe(ResolveContext ctx, InputKey<RecipeOutputTrait> key, Supplier<RecipeOutputTrait> own) {
        RecipeOutputTrait stated = ctx.input(key);
        if (stated != OWN_RECIPE) {
            ctx.addTrait(stated);
            return;
        }
        // The fallback is built only here, after the stated input turned out to be the default; a
        // null result adds no recipe trait.
        RecipeOutputTrait built = own.get();
        if (built != null) ctx.addTrait(built);
    }

    public static Set<ValueKey<?>> consumes(ValueKey<?>... extra) {
        // LinkedHashSet keeps the five material values first and in this order; an extra that
        // repeats one of them is dropped, not doubled.
        Set<ValueKey<?>> keys = new LinkedHashSet<>(List.of(
                MaterialValues.INSTRUMENT, MaterialValues.TOOL,
                MaterialValues.TAGS, MaterialValues.FLAMMABLE, MaterialValues.FUEL
        ));
        keys.addAll(List.of(extra));
        return keys;
    }

    /**
     * The fire inputs followed by the extra inputs.
     */
    public static List<InputKey<?>> inputs(Fire fire, InputKey<?>... extra) {
        // Copied into a new list so extras can be appended; the fire inputs always come first.
        List<InputKey<?>> keys = new ArrayList<>(fire.inputs());
        keys.addAll(List.of(extra));
        return keys;
    }

    // region Property-writing shortcuts

    /**
     * Apply a physical profile: strength, sound, instrument, map color, the tool decision and the material tags.
     * <p>
     * {@code requiresTool} forces "needs the right tool" on regardless of the material; otherwise the
     * {@code MaterialValues.TOOL} the material declared decides.
     */
    public static void physical(ResolveContext ctx, MaterialValues.Strength strength, SoundType sound,
                                ValueKey<MapColor> color, boolean requiresTool, TagsTrait.Builder tags) {
        physical(ctx, strength, sound, color, requiresTool, true, tags);
    }

    /**
     * As {@link #physical} but the correct tool is never required for drops, whatever the material declared.
     */
    public static void physicalWithoutRequiredTool(ResolveContext ctx, MaterialValues.Strength strength,
                                                   SoundType sound, ValueKey<MapColor> color, TagsTrait.Builder tags) {
        physical(ctx, strength, sound, color, false, false, tags);
    }

    /**
     * materialRequiresTool false means the material's tool requirement is ignored; requiresTool
     * still forces it on.
     */
    private static void physical(ResolveContext ctx, MaterialValues.Strength strength, SoundType sound,
                                 ValueKey<MapColor> color, boolean requiresTool, boolean materialRequiresTool,
                                 TagsTrait.Builder tags) {
        PropertySink sink = ctx.properties();
        sink.strength(strength.destroy(), strength.explosion());
        sink.sound(sound);
        sink.instrument(ctx.value(MaterialValues.INSTRUMENT));
        sink.mapColor(ctx.value(color));

        MaterialValues.ToolRequirement tool = ctx.value(MaterialValues.TOOL);
        // requiresTool wins outright; otherwise the material's ToolRequirement counts only when
        // materialRequiresTool is true, which the no-required-tool variant turns off.
        if (requiresTool || (materialRequiresTool && tool.requiresTool())) {
            sink.requiresCorrectToolForDrops();
        }
        // The mineable tag is stamped from the material's tool even when drops do not need that
        // tool, so break speed still follows the tool.
        TagKey<net.minecraft.world.level.block.Block> mineable = mineable(tool.tool());
        if (mineable != null) tags.block(mineable);
        // Material tags are added after the mineable tag, into the same builder.
        tags.block(ctx.value(MaterialValues.TAGS));
    }

    /// The vanilla block tag that makes a block mineable with `tool` - the one {@link #physical} stamps so a
    /// tool-targeted break speed actually applies. {@code null} for {@link MaterialValues.Tool#NONE} (hand-breakable).
    @Nullable
    public static TagKey<net.minecraft.world.level.block.Block> mineable(MaterialValues.Tool tool) {
        // An exhaustive switch with no default, so a new Tool constant will not compile until it
        // is mapped here.
        return switch (tool) {
            case NONE -> null;
            case AXE -> MineableTags.AXE;
            case PICKAXE -> MineableTags.PICKAXE;
            case SHOVEL -> MineableTags.SHOVEL;
            case HOE -> MineableTags.HOE;
            case SHEARS -> MineableTags.SHEARS;
        };
    }

    /**
     * An optional {@link Block} input that defaults to {@link Blocks#AIR} when unbound. Read it with {@link #block}.
     */
    public static InputKey<Block> optionalBlock(String path) {
        return InputKey.optional(LibWoverSets.C, path, Block.class, WoverCodecs.BLOCK, Blocks.AIR);
    }

    /**
     * The block known for an {@link #optionalBlock} input, or empty if it is unbound (resolves to
     * {@link Blocks#AIR}).
     */
    public static Optional<Block> block(ResolveContext ctx, InputKey<Block> key) {
        Block block = ctx.input(key);
        // AIR stands for unbound, so an input bound to AIR on purpose also reads as empty.
        return block == Blocks.AIR ? Optional.empty() : Optional.of(block);
    }

    /**
     * The block under an {@link #optionalBlock} input; throws {@link MissingInputException} when it is unbound.
     */
    public static Block requireBlock(Kind kind, ResolveContext ctx, InputKey<Block> key) {
        // The exception lists only this key as the missing input.
        return block(ctx, key).orElseThrow(() -> new MissingInputException(kind, List.of(key)));
    }

    /**
     * An optional {@link ItemLike} input that resolves to {@link Items#AIR} when unbound, paired with
     * {@link #requireItem}.
     */
    public static InputKey<ItemLike> optionalItem(String path) {
        return InputKey.optional(LibWoverSets.C, path, ItemLike.class, WoverCodecs.ITEM_LIKE, Items.AIR);
    }

    /**
     * The item under an {@link #optionalItem} input; throws {@link MissingInputException} when it is
     * {@link Items#AIR}.
     */
    public static ItemLike requireItem(Kind kind, ResolveContext ctx, InputKey<ItemLike> key) {
        ItemLike item = ctx.input(key);
        // Checked through asItem(), so any ItemLike whose item is AIR counts as missing, not just
        // Items.AIR itself.
        if (item.asItem() == Items.AIR) throw new MissingInputException(kind, List.of(key));
        return item;
    }

    public static void noOcclusion(ResolveContext ctx) {
        ctx.properties().write(NO_OCCLUSION, BlockBehaviour.Properties::noOcclusion);
    }

    /**
     * forceSolidOn and forceSolidOff write under separate keys, so writing one does not share a
     * key with the other.
     */
    public static void forceSolidOn(ResolveContext ctx) {
        ctx.properties().write(FORCE_SOLID_ON, BlockBehaviour.Properties::forceSolidOn);
    }

    public static void forceSolidOff(ResolveContext ctx) {
        ctx.properties().write(FORCE_SOLID_OFF, BlockBehaviour.Properties::forceSolidOff);
    }

    public static void noCollision(ResolveContext ctx) {
        ctx.properties().write(NO_COLLISION, BlockBehaviour.Properties::noCollision);
    }

    public static void noLootTable(ResolveContext ctx) {
        ctx.properties().write(NO_LOOT_TABLE, BlockBehaviour.Properties::noLootTable);
    }

    public static void pushReaction(ResolveContext ctx, PushReaction reaction) {
        ctx.properties().write(PUSH_REACTION, p -> p.pushReaction(reaction));
    }

    public static void offsetType(ResolveContext ctx, BlockBehaviour.OffsetType type) {
        ctx.properties().write(OFFSET_TYPE, p -> p.offsetType(type));
    }

    public static void dynamicShape(ResolveContext ctx) {
        ctx.properties().write(DYNAMIC_SHAPE, BlockBehaviour.Properties::dynamicShape);
    }

    public static void alwaysValidSpawn(ResolveContext ctx) {
        // All the spawn helpers write under the same is_valid_spawn key; they are alternatives for
        // one property.
        ctx.properties().write(VALID_SPAWN, p -> p.isValidSpawn((state, level, pos, type) -> true));
    }

    /// Ocelots and parrots, through the vanilla `Blocks#ocelotOrParrot` check.
    public static void ocelotOrParrotValidSpawn(ResolveContext ctx) {
        ctx.properties().write(VALID_SPAWN, p -> p.isValidSpawn((state, level, pos, type) ->
                Blocks.ocelotOrParrot(state, level, pos, type)));
    }

    /**
     * Only polar bears may spawn on this block; every other entity type is refused.
     */
    public static void polarBearValidSpawn(ResolveContext ctx) {
        ctx.properties().write(VALID_SPAWN, p -> p.isValidSpawn((state, level, pos, type) ->
                type == EntityTypes.POLAR_BEAR));
    }

    public static void neverValidSpawn(ResolveContext ctx) {
        ctx.properties().write(VALID_SPAWN, p -> p.isValidSpawn((state, level, pos, type) ->
                Blocks.never(state, level, pos, type)));
    }

    /**
     * The glass baseline: transparent ({@code no_occlusion}) and nothing spawns here, each skipped when its key is
     * listed in {@code decided}; never suffocating, never view blocking and never a redstone conductor.
     */
    public static void glass(ResolveContext ctx, String... decided) {
        // Set.of rejects duplicate or null entries, so each decided key may be passed at most
        // once.
        Set<String> done = Set.of(decided);
        if (!done.contains(NO_OCCLUSION)) KindSupport.noOcclusion(ctx);
        if (!done.contains(VALID_SPAWN)) KindSupport.neverValidSpawn(ctx);
        // These three are written whatever decided holds; only no_occlusion and is_valid_spawn can
        // be skipped.
        KindSupport.neverSuffocating(ctx);
        KindSupport.neverViewBlocking(ctx);
        KindSupport.neverRedstoneConductor(ctx);
    }

    public static void neverRedstoneConductor(ResolveContext ctx) {
        ctx.properties().write(REDSTONE_CONDUCTOR, p -> p.isRedstoneConductor((state, level, pos) -> false));
    }

    public static void neverSuffocating(ResolveContext ctx) {
        ctx.properties().write(SUFFOCATING, p -> p.isSuffocating((state, level, pos) -> false));
    }

    public static void neverViewBlocking(ResolveContext ctx) {
        ctx.properties().write(VIEW_BLOCKING, p -> p.isViewBlocking((state, level, pos, nearPlaneBox) -> false));
    }

    // endregion
    // region Capabilities

    /**
     * The fire capability, with two independent gates:
     * <ul>
     *     <li>{@code MaterialValues.FLAMMABLE} gates {@link FlammableTrait}, built from the burn and spread
     *         inputs.</li>
     *     <li>{@code MaterialValues.FUEL} gates {@link FuelTrait}, and only when a fuel input was given.</li>
     * </ul>
     */
    public static final class Fire {
        @Nullable private final InputKey<DefaultFuelTicks> fuel;
        private final InputKey<Integer> burn;
        private final InputKey<Integer> spread;

        private Fire(@Nullable InputKey<DefaultFuelTicks> fuel, InputKey<Integer> burn, InputKey<Integer> spread) {
            this.fuel = fuel;
            this.burn = burn;
            this.spread = spread;
        }

        /**
         * Uses the shared {@link #BURN} and {@link #SPREAD} inputs; the fuel input is only created when
         * {@code fuel} is given.
         */
        public static Fire of(String kindPath, @Nullable DefaultFuelTicks fuel) {
            // No fuel default means no fuel input at all, so apply never adds a FuelTrait for this
            // kind.
            return new Fire(fuel == null ? null : InputKey.optional(LibWoverSets.C, kindPath + "/fuel", DefaultFuelTicks.class, WoverCodecs.enumOf(DefaultFuelTicks.class), fuel),
                    BURN, SPREAD);
        }

        /**
         * Per-kind burn and spread inputs with the given defaults.
         */
        public static Fire of(String kindPath, @Nullable DefaultFuelTicks fuel, int burn, int spread) {
            // Burn and spread get their own keys under the kind path here instead of the shared
            // flammable/burn and flammable/spread keys.
            return new Fire(fuel == null ? null : InputKey.optional(LibWoverSets.C, kindPath + "/fuel", DefaultFuelTicks.class, WoverCodecs.enumOf(DefaultFuelTicks.class), fuel),
                    InputKey.optional(LibWoverSets.C, kindPath + "/burn", Integer.class, Codec.INT, burn),
                    InputKey.optional(LibWoverSets.C, kindPath + "/spread", Integer.class, Codec.INT, spread));
        }

        /**
         * The burn and spread inputs, plus the fuel input when one was given.
         */
        public List<InputKey<?>> inputs() {
            // Order is burn, spread, then fuel when present.
            List<InputKey<?>> keys = new ArrayList<>(List.of(burn, spread));
            if (fuel != null) keys.add(fuel);
            return keys;
        }

        public void apply(ResolveContext ctx) {
            // Gated on the material value only; the burn and spread inputs are read just when the
            // material is flammable.
            if (ctx.value(MaterialValues.FLAMMABLE)) {
                ctx.addTrait(new FlammableTrait(ctx.input(burn), ctx.input(spread)));
            }
            // Needs both a fuel input from Fire.of and the material's FUEL value; either one
            // missing adds no FuelTrait.
            if (fuel != null && ctx.value(MaterialValues.FUEL)) {
                ctx.addTrait(new FuelTrait(ctx.input(fuel)));
            }
        }
    }

    // endregion
}
