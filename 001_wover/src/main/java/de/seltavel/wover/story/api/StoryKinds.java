/*
 * Defines the story module's block kinds and item kinds, and the optional inputs that configure
 * the block kinds, all built as static fields when the class first loads. Each block kind hands
 * its block factory, input keys and needed material values to its superclass. Its resolve then
 * turns those values and inputs into block properties and traits, partly through the shared common
 * helper, and createItem builds the item that carries the block. The two item kinds only cap
 * stacks at one and build their item. Field order matters because the kinds read the categories
 * and input keys while being constructed.
 */
package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;

import de.seltavel.wover.block.api.classify.Category;
import de.seltavel.wover.block.api.classify.InputKey;
import de.seltavel.wover.block.api.classify.Kind;
import de.seltavel.wover.block.api.classify.MaterialValues;
import de.seltavel.wover.block.api.classify.ResolveContext;
import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.item.api.classify.ItemCategory;
import de.seltavel.wover.item.api.classify.ItemContext;
import de.seltavel.wover.item.api.classify.ItemKind;
import de.seltavel.wover.story.impl.block.StoryAltarBlock;
import de.seltavel.wover.story.impl.block.StoryVesselBlock;
import de.seltavel.wover.story.impl.item.StoryCompassItem;
import de.seltavel.wover.story.impl.item.StoryJournalItem;
import de.seltavel.wover.story.impl.item.StoryVesselItem;
import de.seltavel.wover.story.impl.kind.AltarTrait;
import de.seltavel.wover.story.impl.kind.VesselEntityTrait;

import java.util.List;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.PushReaction;

import org.jetbrains.annotations.Nullable;

/**
 * Holder of static singletons only; the private constructor keeps it from being instantiated.
 */
public final class StoryKinds {
    private StoryKinds() {}

    /**
     * Block category for the story kinds.
     */
    public static final Category CATEGORY = Category.register(
            LibWoverStory.C, "story").register();

    /**
     * Item category — the story tree's items (bound by {@link #JOURNAL} and {@link #COMPASS}).
     */
    public static final ItemCategory ITEM_CATEGORY = ItemCategory.register(
            LibWoverStory.C, "story");

    // ----- Vessel inputs -----

    private static final InputKey<Identifier> VESSEL_PARTICLE =
            InputKey.optional(LibWoverStory.C, "story/vessel/particle", Identifier.class,
                    Identifier.CODEC, Identifier.withDefaultNamespace("end_rod"));
    /**
     * These keys, like CATEGORY, sit above VESSEL and ALTAR because static fields initialize top
     * to bottom. The kind constructors pass them to super, so moving a kind above them would hand
     * it null keys.
     */
    private static final InputKey<Identifier> VESSEL_SOUND =
            InputKey.optional(LibWoverStory.C, "story/vessel/sound", Identifier.class,
                    Identifier.CODEC, Identifier.withDefaultNamespace("block.amethyst_block.chime"));
    /**
     * Codec.intRange(0, 15) rejects decoded values outside 0..15, the range block light levels
     * take; 7 is passed as the key's default.
     */
    private static final InputKey<Integer> VESSEL_LIGHT =
            InputKey.optional(LibWoverStory.C, "story/vessel/light", Integer.class,
                    Codec.intRange(0, 15), 7);

    private static final InputKey<Integer> ALTAR_LIGHT =
            InputKey.optional(LibWoverStory.C, "story/altar/light", Integer.class,
                    Codec.intRange(0, 15), 8);

    /**
     * Read twice: by the altar block factory and in AltarKind.resolve, where it decides occlusion.
     */
    private static final InputKey<AltarShape> ALTAR_SHAPE =
            InputKey.optional(LibWoverStory.C, "story/altar/shape", AltarShape.class,
                    AltarShape.CODEC, AltarShape.FULL);

    // ----- Vessel -----

    public static final VesselKind VESSEL = new VesselKind();

    /**
     * Republishes the vessel input keys as instance fields so callers can reach them through
     * VESSEL; the private constructor makes VESSEL the only instance.
     */
    public static final class VesselKind extends Kind {
        /** Particle the vessel block uses. */
        public final InputKey<Identifier> PARTICLE = VESSEL_PARTICLE;
        /** Sound the vessel block uses. */
        public final InputKey<Identifier> SOUND = VESSEL_SOUND;
        /**
         * Unlike particle and sound, light never reaches the block factory; only resolve reads it.
         */
        public final InputKey<Integer> LIGHT = VESSEL_LIGHT;

        private VesselKind() {
            // The factory builds StoryVesselBlock from the particle and sound inputs. The declared
            // material values are exactly the two that common reads when requiresTool is false.
            super(LibWoverStory.C, "story/vessel", CATEGORY,
                    (p, c) -> new StoryVesselBlock(p,
                            c.input(VESSEL_PARTICLE), c.input(VESSEL_SOUND)),
                    List.of(VESSEL_PARTICLE, VESSEL_SOUND, VESSEL_LIGHT),
                    Set.of(MaterialValues.SOUND, MaterialValues.MAP_COLOR));
        }

        @Override
        public void resolve(ResolveContext ctx) {
            // False, so vessels drop without the correct tool; only sound and map color come from
            // the material.
            common(ctx, false);
            int light = ctx.input(LIGHT);
            ctx.properties().strength(0.5f, 3_600_000f);    // quick to break, explosion-proof
            // The light value is captured once and the lambda ignores the state, so every state
            // emits the same level, e.g. 7 when the default input applies.
            ctx.properties().write("light_level", p -> p.lightLevel(s -> light));
            // Without occlusion, neighbouring faces behind the vessel stay rendered.
            ctx.properties().write("no_occlusion", BlockBehaviour.Properties::noOcclusion);
            // With no loot table, breaking the block yields no loot-table drops.
            ctx.properties().write("no_loot_table", BlockBehaviour.Properties::noLootTable);
            // Pistons cannot push or pull the block.
            ctx.properties().write("push_reaction", p -> p.pushReaction(PushReaction.IMMOVEABLE));
            // Blocks.never returns false, so no mob may spawn on the vessel.
            ctx.properties().write("is_valid_spawn", p -> p.isValidSpawn((s, l, pos, type) -> Blocks.never(s, l, pos, type)));
            // Neither conducts redstone nor suffocates entities standing inside it, matching its
            // non-occluding shape.
            ctx.properties().write("is_redstone_conductor", p -> p.isRedstoneConductor((s, l, pos) -> false));
            ctx.properties().write("is_suffocating", p -> p.isSuffocating((s, l, pos) -> false));
            // The trait is added after all property writes.
            ctx.addTrait(new VesselEntityTrait());
        }

        @Override
        public BlockItem createItem(Block block, @Nullable Block wallBlock, Item.Properties properties) {
            // Vessel items never stack beyond one and show uncommon rarity; wallBlock is ignored.
            return new StoryVesselItem(block,
                    properties.stacksTo(1).rarity(Rarity.UNCOMMON));
        }
    }

    // ----- Altar -----

    public static final AltarKind ALTAR = new AltarKind();

    /**
     * Unlike the vessel, takes strength, instrument and tool from the material instead of fixed
     * values.
     */
    public static final class AltarKind extends Kind {
        public final InputKey<Integer> LIGHT = ALTAR_LIGHT;
        public final InputKey<AltarShape> SHAPE = ALTAR_SHAPE;

        private AltarKind() {
            // Only the shape goes to StoryAltarBlock; light is applied in resolve.
            super(LibWoverStory.C, "story/altar", CATEGORY,
                    (p, c) -> new StoryAltarBlock(p, c.input(ALTAR_SHAPE)),
                    List.of(ALTAR_LIGHT, ALTAR_SHAPE),
                    Set.of(MaterialValues.STRENGTH, MaterialValues.SOUND,
                            MaterialValues.MAP_COLOR, MaterialValues.INSTRUMENT,
                            MaterialValues.TOOL));
        }

        @Override
        public void resolve(ResolveContext ctx) {
            // True: the altar drops only when broken with the correct tool, and that tool is
            // passed to AltarTrait below.
            common(ctx, true);
            // Destroy time and explosion resistance both come from the material's strength value.
            MaterialValues.Strength strength = ctx.value(MaterialValues.STRENGTH);
            ctx.properties().strength(strength.destroy(), strength.explosion());
            ctx.properties().instrument(ctx.value(MaterialValues.INSTRUMENT));
            int light = ctx.input(LIGHT);
            ctx.properties().write("light_level", p -> p.lightLevel(s -> light));
            // Only a shape whose isFull is false drops occlusion; a full altar keeps occluding
            // like a solid block.
            if (!ctx.input(ALTAR_SHAPE).isFull()) {
                ctx.properties().write("no_occlusion", BlockBehaviour.Properties::noOcclusion);
            }
            // The material's TOOL value supplies the tool handed to the trait.
            ctx.addTrait(new AltarTrait(ctx.value(MaterialValues.TOOL).tool()));
        }

        @Override
        public BlockItem createItem(Block block, @Nullable Block wallBlock, Item.Properties properties) {
            // Plain BlockItem: the stack size is whatever the passed properties set, and only
            // rarity is changed.
            return new BlockItem(block, properties.rarity(Rarity.UNCOMMON));
        }
    }

    // ----- Items -----

    public static final ItemKind JOURNAL = new JournalKind();

    /**
     * Private class exposed only as the ItemKind in JOURNAL; the empty list means it declares no
     * inputs.
     */
    private static final class JournalKind extends ItemKind {
        private JournalKind() {
            super(LibWoverStory.C, "story/journal", ITEM_CATEGORY, List.of());
        }

        @Override
        public void resolve(ItemContext ctx) {
            // Journals never stack; the same cap is applied to compasses.
            ctx.properties().stacksTo(1);
        }

        @Override
        public net.minecraft.world.item.Item create(net.minecraft.world.item.Item.Properties properties, ItemContext ctx) {
            return new StoryJournalItem(properties);
        }
    }

    public static final ItemKind COMPASS = new CompassKind();

    /**
     * Same shape as JournalKind, differing only in id and the item class it builds.
     */
    private static final class CompassKind extends ItemKind {
        private CompassKind() {
            super(LibWoverStory.C, "story/compass", ITEM_CATEGORY, List.of());
        }

        @Override
        public void resolve(ItemContext ctx) {
            ctx.properties().stacksTo(1);
        }

        @Override
        public net.minecraft.world.item.Item create(net.minecraft.world.item.Item.Properties properties, ItemContext ctx) {
            return new StoryCompassItem(properties);
        }
    }

    /**
     * Forces the class to load, which registers the categories and kinds above.
     */
    public static void ensureLoaded() {
    }

    /**
     * Shared by both block kinds: sound and map color always come from the material, and only the
     * altar passes requiresTool = true.
     */
    private static void common(ResolveContext ctx, boolean requiresTool) {
        ctx.properties().sound(ctx.value(MaterialValues.SOUND));
        ctx.properties().mapColor(ctx.value(MaterialValues.MAP_COLOR));
        if (requiresTool) {
            ctx.properties().requiresCorrectToolForDrops();
        }
    }
}
