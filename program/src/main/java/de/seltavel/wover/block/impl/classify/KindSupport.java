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
import de.seltavel.wover.block.api.classify.ValidSpawn;
import de.seltavel.wover.block.api.classify.ValueKey;
import de.seltavel.wunderlib.core.api.ModCore;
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
 * Shared helpers for {@link de.seltavel.wover.block.api.classify.Kind} implementations: the property overrides a
 * kind writes, the own-loot and own-recipe fallbacks, the shared physical properties, and typed optional-input
 * accessors that treat an absent block or item uniformly.
 */
public final class KindSupport {
    /// The fire-behaviour inputs the burnable kinds share. Optional, with a default of 5.
    public static final InputKey<Integer> BURN = InputKey.optional(
            LibWoverSets.C, "flammable/burn", Integer.class, Codec.INT, 5
    );
    /**
     * BURN and SPREAD are keyed without a kind path. Every kind built with Fire.of(String,
     * DefaultFuelTicks) therefore reads the same two inputs.
     */
    public static final InputKey<Integer> SPREAD = InputKey.optional(
            LibWoverSets.C, "flammable/spread", Integer.class, Codec.INT, 5
    );

    /**
     * Compared by identity in loot(ResolveContext, InputKey, LootOutputTrait), so only this exact
     * instance reads as "not stated". Declaring the key's default as a fresh LootOutputTrait.own()
     * instead would make the fallback never apply.
     */
    private static final LootOutputTrait OWN_LOOT = LootOutputTrait.own();
    /**
     * The recipe counterpart of OWN_LOOT. It is also compared by identity, so the same key default
     * must be this instance.
     */
    private static final RecipeOutputTrait OWN_RECIPE = new RecipeOutputTrait(null);

    private KindSupport() {
    }

    /// The loot input of a kind. The declared default is [`LootOutputTrait.own()`](LootOutputTrait#own()), which
    /// [`loot(ResolveContext, InputKey, LootOutputTrait)`] reads as "use the kind supplied".
    public static InputKey<LootOutputTrait> loot(String kindPath) {
        return loot(LibWoverSets.C, kindPath);
    }

    /// Same as [`loot(String)`], with the input under the given mod's namespace instead of Wover's.
    public static InputKey<LootOutputTrait> loot(ModCore core, String kindPath) {
        return InputKey.optional(core, kindPath + "/loot", LootOutputTrait.class, InputCodecs.LOOT, OWN_LOOT);
    }

    /// Adds the stated loot to the output; if the input was left at its default, adds `own` instead, unless it is
    /// `null`.
    public static void loot(
            ResolveContext ctx, InputKey<LootOutputTrait> key, @Nullable LootOutputTrait own
    ) {
        LootOutputTrait stated = ctx.input(key);
        // The identity check relies on ctx.input returning the declared default instance when the
        // input is absent.
        if (stated != OWN_LOOT) ctx.addTrait(stated);
        else if (own != null) ctx.addTrait(own);
    }

    /// The recipe input of a kind. The declared default is a recipe trait without content, which
    /// [`recipe(ResolveContext, InputKey, RecipeOutputTrait)`] reads as "use the kind supplied".
    public static InputKey<RecipeOutputTrait> recipe(String kindPath) {
        return recipe(LibWoverSets.C, kindPath);
    }

    /// Same as [`recipe(String)`], with the input under the given mod's namespace instead of Wover's.
    public static InputKey<RecipeOutputTrait> recipe(ModCore core, String kindPath) {
        return InputKey.optional(core, kindPath + "/recipe", RecipeOutputTrait.class, InputCodecs.RECIPE, OWN_RECIPE);
    }

    /// Adds the stated recipe to the output; if the input was left at its default, adds `own` instead, unless it is
    /// `null`.
    public static void recipe(
            ResolveContext ctx, InputKey<RecipeOutputTrait> key, @Nullable RecipeOutputTrait own
    ) {
        RecipeOutputTrait stated = ctx.input(key);
        if (stated != OWN_RECIPE) ctx.addTrait(stated);
        else if (own != null) ctx.addTrait(own);
    }

    /// As [`recipe(ResolveContext, InputKey, RecipeOutputTrait)`], but built lazily — `own` is only called when the
    /// input was left at its default.
    public static void recipe(
            ResolveContext ctx, InputKey<RecipeOutputTrait> key, Supplier<RecipeOutputTrait> own
    ) {
        RecipeOutputTrait stated = ctx.input(key);
        // Here a stated recipe short-circuits, so the supplier is never built for it.
        if (stated != OWN_RECIPE) {
            ctx.addTrait(stated);
            return;
        }

        // The supplier may return null, and then no recipe trait is added at all.
        RecipeOutputTrait built = own.get();
        if (built != null) ctx.addTrait(built);
    }

    /// The [`MaterialValues`] every kind reads, in order, followed by `extra`.
    public static Set<ValueKey<?>> consumes(ValueKey<?>... extra) {
        // LinkedHashSet keeps this order and drops duplicates. An `extra` key that repeats a base
        // key keeps its base position and is not added twice.
        Set<ValueKey<?>> keys = new LinkedHashSet<>(
                List.of(
                        MaterialValues.INSTRUMENT,
                        MaterialValues.TOOL,
                        MaterialValues.TAGS,
                        MaterialValues.FLAMMABLE,
                        MaterialValues.FUEL
                )
        );
        keys.addAll(List.of(extra));
        return keys;
    }

    /// The inputs of `fire`, followed by `extra`.
    public static List<InputKey<?>> inputs(Fire fire, InputKey<?>... extra) {
        // A List, unlike consumes, so a duplicate in `extra` is kept.
        List<InputKey<?>> keys = new ArrayList<>(fire.inputs());
        keys.addAll(List.of(extra));
        return keys;
    }

    /// Writes the shared physical properties: strength, sound, the material's instrument and the given map color.
    /// Requires the correct tool when `requiresTool` is set or the material requires one, and adds the tool's
    /// mineable tag and the material's [`MaterialValues#TAGS`] to `tags`.
    public static void physical(
            ResolveContext ctx,
            MaterialValues.Strength strength,
            SoundType sound,
            ValueKey<MapColor> color,
            boolean requiresTool,
            TagsTrait.Builder tags
    ) {
        physical(ctx, strength, sound, color, requiresTool, true, tags);
    }

    /// Same as above, but never requires the correct tool, neither by argument nor by the material.
    public static void physicalWithoutRequiredTool(
            ResolveContext ctx,
            MaterialValues.Strength strength,
            SoundType sound,
            ValueKey<MapColor> color,
            TagsTrait.Builder tags
    ) {
        physical(ctx, strength, sound, color, false, false, tags);
    }

    private static void physical(
            ResolveContext ctx,
            MaterialValues.Strength strength,
            SoundType sound,
            ValueKey<MapColor> color,
            boolean requiresTool,
            boolean materialRequiresTool,
            TagsTrait.Builder tags
    ) {
        PropertySink sink = ctx.properties();
        sink.strength(strength.destroy(), strength.explosion());
        sink.sound(sound);
        sink.instrument(ctx.value(MaterialValues.INSTRUMENT));
        sink.mapColor(ctx.value(color));
        MaterialValues.ToolRequirement tool = ctx.value(MaterialValues.TOOL);
        // Either flag alone is enough. With both flags false, as in physicalWithoutRequiredTool,
        // the material's requirement is ignored.
        if (requiresTool || (materialRequiresTool && tool.requiresTool())) sink.requiresCorrectToolForDrops();
        // For Tool.NONE no mineable tag is added, but the material's TAGS below still are.
        TagKey<Block> mineable = mineable(tool.tool());
        if (mineable != null) tags.block(mineable);
        tags.block(ctx.value(MaterialValues.TAGS));
    }

    /// The mineable tag of a tool, or `null` for `NONE`.
    public static @Nullable TagKey<Block> mineable(MaterialValues.Tool tool) {
        // A switch expression over the enum with no default, so adding a Tool constant fails to
        // compile until it is mapped here.
        return switch (tool) {
            case NONE -> null;
            case AXE -> MineableTags.AXE;
            case PICKAXE -> MineableTags.PICKAXE;
            case SHOVEL -> MineableTags.SHOVEL;
            case HOE -> MineableTags.HOE;
            case SHEARS -> MineableTags.SHEARS;
        };
    }

    // --- Typed optional inputs -----------------------------------------------------------------
    // An absent optional resolves to the declared default, and a default of "air" means "not stated". These
    // treat such a value as absent, so a kind never scatters `air == nothing` checks through its logic.

    public static InputKey<Block> optionalBlock(String path) {
        return InputKey.optional(LibWoverSets.C, path, Block.class, WoverCodecs.BLOCK, Blocks.AIR);
    }

    public static Optional<Block> block(ResolveContext ctx, InputKey<Block> key) {
        Block block = ctx.input(key);
        // Identity check against air, so an input explicitly stated as air cannot be told apart
        // from one left unset.
        return block == Blocks.AIR ? Optional.empty() : Optional.of(block);
    }

    /// As [`block`][#block(ResolveContext, InputKey)], for a block that must have been stated; throws a
    /// [`MissingInputException`] otherwise.
    public static Block requireBlock(Kind kind, ResolveContext ctx, InputKey<Block> key) {
        // The exception lists only this key, even if the kind has other missing inputs.
        return block(ctx, key).orElseThrow(() -> new MissingInputException(kind, List.of(key)));
    }

    public static InputKey<ItemLike> optionalItem(String path) {
        return InputKey.optional(LibWoverSets.C, path, ItemLike.class, WoverCodecs.ITEM_LIKE, Items.AIR);
    }

    /// Reads an item that must have been stated; throws a [`MissingInputException`] when it is air.
    public static ItemLike requireItem(Kind kind, ResolveContext ctx, InputKey<ItemLike> key) {
        ItemLike item = ctx.input(key);
        // Compares the item form, so any ItemLike whose item is air also counts as missing, not
        // only the air default. One example is a block without an item.
        if (item.asItem() == Items.AIR) throw new MissingInputException(kind, List.of(key));
        return item;
    }

    // --- Stated property overrides --------------------------------------------------------------
    // The keys the property overrides are written under.
    public static final String NO_OCCLUSION = "no_occlusion";
    public static final String REQUIRES_TOOL = "requires_tool";
    public static final String FORCE_SOLID_ON = "force_solid_on";
    public static final String FORCE_SOLID_OFF = "force_solid_off";
    public static final String NO_COLLISION = "no_collision";
    public static final String REPLACEABLE = "replaceable";
    public static final String LIQUID = "liquid";
    public static final String NO_LOOT_TABLE = "no_loot_table";
    /**
     * The four *ValidSpawn helpers all write under VALID_SPAWN, so they are alternatives for one
     * override, not additions.
     */
    public static final String PUSH_REACTION = "push_reaction";
    public static final String VALID_SPAWN = "is_valid_spawn";
    public static final String OFFSET_TYPE = "offset_type";
    public static final String DYNAMIC_SHAPE = "dynamic_shape";
    public static final String REDSTONE_CONDUCTOR = "is_redstone_conductor";
    public static final String SUFFOCATING = "is_suffocating";
    public static final String FRICTION = "friction";
    public static final String VIEW_BLOCKING = "is_view_blocking";

    public static void noOcclusion(ResolveContext ctx) {
        ctx.properties().write(NO_OCCLUSION, BlockBehaviour.Properties::noOcclusion);
    }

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
        ctx
                .properties().write(
                        VALID_SPAWN,
                        p -> p.isValidSpawn((state, level, pos, type) -> true)
                );
    }

    public static void ocelotOrParrotValidSpawn(ResolveContext ctx) {
        ctx
                .properties().write(
                        VALID_SPAWN,
                        p -> p.isValidSpawn(
                                (state, level, pos, type) -> Blocks.ocelotOrParrot(state, level, pos, type)
                        )
                );
    }

    public static void polarBearValidSpawn(ResolveContext ctx) {
        ctx
                .properties().write(
                        VALID_SPAWN,
                        p -> p.isValidSpawn(
                                (state, level, pos, type) -> type == EntityTypes.POLAR_BEAR
                        )
                );
    }

    public static void neverValidSpawn(ResolveContext ctx) {
        ctx
                .properties().write(
                        VALID_SPAWN,
                        p -> p.isValidSpawn((state, level, pos, type) -> Blocks.never(state, level, pos, type))
                );
    }

    /// Writes the valid-spawn override the value names; `NONE` leaves the block's default.
    public static void validSpawn(ResolveContext ctx, ValidSpawn spawn) {
        switch (spawn) {
            case NONE -> {
            }
            case ALWAYS -> alwaysValidSpawn(ctx);
            case OCELOT_OR_PARROT -> ocelotOrParrotValidSpawn(ctx);
            case NEVER -> neverValidSpawn(ctx);
        }
    }

    /// Writes the glass defaults: no occlusion and never a valid spawn, each unless its key is listed in `decided`,
    /// and never suffocating, never view blocking and never a redstone conductor.
    public static void glass(ResolveContext ctx, String... decided) {
        // Set.of throws on a duplicate or null entry in `decided`, so each key may be listed only
        // once.
        Set<String> done = Set.of(decided);

        // Only these two defaults can be left to the caller. The three below are always written.
        if (!done.contains(NO_OCCLUSION)) noOcclusion(ctx);
        if (!done.contains(VALID_SPAWN)) neverValidSpawn(ctx);
        neverSuffocating(ctx);
        neverViewBlocking(ctx);
        neverRedstoneConductor(ctx);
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

    /// The fire inputs of a kind, and the flammable and fuel traits derived from them.
    public static final class Fire {
        private final @Nullable InputKey<DefaultFuelTicks> fuel;
        private final InputKey<Integer> burn;
        private final InputKey<Integer> spread;

        private Fire(
                @Nullable InputKey<DefaultFuelTicks> fuel,
                InputKey<Integer> burn,
                InputKey<Integer> spread
        ) {
            this.fuel = fuel;
            this.burn = burn;
            this.spread = spread;
        }

        /// Uses the shared [`BURN`][#BURN] and [`SPREAD`][#SPREAD] inputs; no fuel input when `fuel` is `null`.
        public static Fire of(
                String kindPath,
                @Nullable DefaultFuelTicks fuel
        ) {
            // With a null `fuel` no fuel key is created, so apply never adds a FuelTrait for this
            // kind.
            return new Fire(
                    fuel == null ? null
                            : InputKey.optional(
                                    LibWoverSets.C, kindPath + "/fuel",
                                    DefaultFuelTicks.class, WoverCodecs.enumOf(DefaultFuelTicks.class),
                                    fuel
                            ),
                    BURN,
                    SPREAD
            );
        }

        /**
         * Per-kind burn and spread inputs under kindPath + "/burn" and "/spread", defaulting to
         * the given numbers instead of the shared 5.
         */
        public static Fire of(String kindPath, @Nullable DefaultFuelTicks fuel, int burn, int spread) {
            return new Fire(
                    fuel == null ? null
                            : InputKey.optional(
                                    LibWoverSets.C, kindPath + "/fuel",
                                    DefaultFuelTicks.class, WoverCodecs.enumOf(DefaultFuelTicks.class),
                                    fuel
                            ),
                    InputKey.optional(LibWoverSets.C, kindPath + "/burn", Integer.class, Codec.INT, burn),
                    InputKey.optional(LibWoverSets.C, kindPath + "/spread", Integer.class, Codec.INT, spread)
            );
        }

        public List<InputKey<?>> inputs() {
            // Order is burn, spread, then fuel if present.
            List<InputKey<?>> keys = new ArrayList<>(List.of(burn, spread));
            if (fuel != null) keys.add(fuel);
            return keys;
        }

        public void apply(ResolveContext ctx) {
            // Whether the block burns or fuels is the material's; the rates come from the inputs.
            if (ctx.value(MaterialValues.FLAMMABLE)) ctx.addTrait(new FlammableTrait(ctx.input(burn), ctx.input(spread)));
            // Both conditions are needed: a fuel input for the kind, and a material that counts as
            // fuel.
            if (fuel != null && ctx.value(MaterialValues.FUEL)) ctx.addTrait(new FuelTrait(ctx.input(fuel)));
        }
    }
}
