/*
 * Defines the Story Kit's block and item kinds and registers its two categories, all while the
 * class initializes. Each block kind hands its superclass a factory, the input keys it declares
 * and the material values it reads. Its resolve then writes block properties from those values and
 * inputs and attaches a trait. Each item kind sets a stack size in resolve and builds its item in
 * create. The input keys are private constants shared by the factories and resolve, and the kinds
 * that take them also expose them as public instance fields.
 */
package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.impl.block.StoryAltarBlock;
import de.seltavel.wover.story.impl.block.StoryVesselBlock;
import de.seltavel.wover.story.impl.item.EntangledCompassItem;
import de.seltavel.wover.story.impl.item.StoryCompassItem;
import de.seltavel.wover.story.impl.item.StoryEyeItem;
import de.seltavel.wover.story.impl.item.StoryInvitationItem;
import de.seltavel.wover.story.impl.item.StoryJournalItem;
import de.seltavel.wover.story.impl.item.StoryVesselItem;
import de.seltavel.wover.story.impl.item.StoryWindItem;
import de.seltavel.wover.story.impl.kind.AltarTrait;
import de.seltavel.wover.story.impl.kind.VesselEntityTrait;
import de.seltavel.wover.block.api.classify.Category;
import de.seltavel.wover.block.api.classify.InputKey;
import de.seltavel.wover.block.api.classify.Kind;
import de.seltavel.wover.block.api.classify.MaterialValues;
import de.seltavel.wover.block.api.classify.ResolveContext;
import de.seltavel.wover.item.api.classify.ItemCategory;
import de.seltavel.wover.item.api.classify.ItemContext;
import de.seltavel.wover.item.api.classify.ItemInput;
import de.seltavel.wover.item.api.classify.ItemKind;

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
 * The block and item concepts of the Story Kit.
 */
public final class StoryKinds {
    private StoryKinds() {
    }

    /** The Story Kit's own block category. */
    public static final Category CATEGORY = Category.register(LibWoverStory.C, "story").register();
    /** The Story Kit's own item category. */
    public static final ItemCategory ITEM_CATEGORY = ItemCategory.register(LibWoverStory.C, "story");

    /** The vessel's particle — end rod by default. */
    private static final InputKey<Identifier> VESSEL_PARTICLE = InputKey.optional(
            LibWoverStory.C, "story/vessel/particle", Identifier.class, Identifier.CODEC,
            Identifier.withDefaultNamespace("end_rod")
    );
    /** The vessel's sound — an amethyst chime by default. */
    private static final InputKey<Identifier> VESSEL_SOUND = InputKey.optional(
            LibWoverStory.C, "story/vessel/sound", Identifier.class, Identifier.CODEC,
            Identifier.withDefaultNamespace("block.amethyst_block.chime")
    );
    /** The vessel's light level. */
    private static final InputKey<Integer> VESSEL_LIGHT = InputKey.optional(
            LibWoverStory.C, "story/vessel/light", Integer.class, Codec.intRange(0, 15), 7
    );
    /** The wind's particle — vanilla cloud by default. */
    private static final ItemInput<Identifier> WIND_PARTICLE = ItemInput.optional(
            LibWoverStory.C, "story/wind/particle", Identifier.class, Identifier.CODEC,
            Identifier.withDefaultNamespace("cloud")
    );
    /** The altar's light level. */
    private static final InputKey<Integer> ALTAR_LIGHT = InputKey.optional(
            LibWoverStory.C, "story/altar/light", Integer.class, Codec.intRange(0, 15), 8
    );
    /** The altar's shape — a full cube by default. */
    private static final InputKey<AltarShape> ALTAR_SHAPE = InputKey.optional(
            LibWoverStory.C, "story/altar/shape", AltarShape.class, AltarShape.CODEC, AltarShape.FULL
    );

    /**
     * Static fields initialize in textual order, so these constructors see CATEGORY, ITEM_CATEGORY
     * and the input keys above already assigned; placed above them, the superclass constructors
     * would receive null.
     */
    public static final VesselKind VESSEL = new VesselKind();
    public static final AltarKind ALTAR = new AltarKind();
    public static final ItemKind JOURNAL = new JournalKind();
    public static final ItemKind COMPASS = new CompassKind();
    public static final ItemKind ENTANGLED_COMPASS = new EntangledCompassKind();
    public static final ItemKind INVITATION = new InvitationKind();
    public static final WindKind WIND = new WindKind();
    public static final ItemKind EYE = new EyeKind();

    /**
     * Has no body of its own; calling it forces StoryKinds to initialize, which runs every static
     * field above, including the category registration and the construction of each kind.
     */
    public static void ensureLoaded() {
    }

    /**
     * Sound and map colour from the material, optionally requiring the correct tool for drops.
     */
    private static void common(ResolveContext ctx, boolean requiresTool) {
        // Both values come from the material rather than from an input, which is why each block
        // kind lists SOUND and MAP_COLOR among the material values it passes to its superclass.
        ctx.properties().sound(ctx.value(MaterialValues.SOUND));
        ctx.properties().mapColor(ctx.value(MaterialValues.MAP_COLOR));
        // The altar passes true and the vessel false, so only the altar's drops depend on the
        // correct tool.
        if (requiresTool) {
            ctx.properties().requiresCorrectToolForDrops();
        }
    }

    /** The vessel — blast-proof, lit, immovable, without loot; particle and sound as inputs. */
    public static final class VesselKind extends Kind {
        /**
         * The same key objects as the private constants, reachable as StoryKinds.VESSEL.PARTICLE
         * and so on for callers that set or read these inputs.
         */
        public final InputKey<Identifier> PARTICLE = VESSEL_PARTICLE;
        public final InputKey<Identifier> SOUND = VESSEL_SOUND;
        public final InputKey<Integer> LIGHT = VESSEL_LIGHT;

        private VesselKind() {
            // The factory passes particle and sound into the StoryVesselBlock constructor, while
            // the light input never reaches the block and is applied in resolve instead.
            super(LibWoverStory.C, "story/vessel", CATEGORY,
                    (props, ctx) -> new StoryVesselBlock(props, ctx.input(VESSEL_PARTICLE), ctx.input(VESSEL_SOUND)),
                    List.of(VESSEL_PARTICLE, VESSEL_SOUND, VESSEL_LIGHT),
                    Set.of(MaterialValues.SOUND, MaterialValues.MAP_COLOR));
        }

        @Override
        public void resolve(ResolveContext ctx) {
            common(ctx, false);
            // Read once here and captured by the lambda below, so every state of the block gets
            // the same level, within the 0 to 15 range the key's codec allows, and 7 when no input
            // is given.
            int light = ctx.input(VESSEL_LIGHT);
            // Destroy time 0.5 with explosion resistance 3,600,000: quick to break, yet far beyond
            // what ordinary blocks resist.
            ctx.properties().strength(0.5f, 3_600_000.0f);
            ctx.properties().write("light_level", properties -> properties.lightLevel(state -> light));
            ctx.properties().write("no_occlusion", BlockBehaviour.Properties::noOcclusion);
            ctx.properties().write("no_loot_table", BlockBehaviour.Properties::noLootTable);
            ctx.properties().write("push_reaction", properties -> properties.pushReaction(PushReaction.IMMOVEABLE));
            // Blocks.never returns false for any arguments, so no entity type counts as able to
            // spawn on the vessel; the lambda only forwards the four parameters.
            ctx.properties().write(
                    "is_valid_spawn",
                    p -> p.isValidSpawn((state, level, pos, entityType) -> Blocks.never(
                            state,
                            level,
                            pos,
                            entityType
                    ))
            );
            // These two predicates return false for every state and position, so the vessel never
            // conducts redstone and never suffocates an entity inside it.
            ctx.properties().write("is_redstone_conductor", p -> p.isRedstoneConductor((s, l, pos) -> false));
            ctx.properties().write("is_suffocating", p -> p.isSuffocating((s, l, pos) -> false));
            ctx.addTrait(new VesselEntityTrait());
        }

        @Override
        public BlockItem createItem(Block block, @Nullable Block wall, Item.Properties props) {
            // Vessel items are limited to one per stack and given uncommon rarity here, on top of
            // whatever the incoming properties already set.
            return new StoryVesselItem(block, props.stacksTo(1).rarity(Rarity.UNCOMMON));
        }
    }

    /** The altar — a lit block whose shape decides its occlusion. */
    public static final class AltarKind extends Kind {
        public final InputKey<Integer> LIGHT = ALTAR_LIGHT;
        public final InputKey<AltarShape> SHAPE = ALTAR_SHAPE;

        private AltarKind() {
            // Unlike the vessel, the altar also reads strength, instrument and tool from the
            // material, so its hardness follows the material instead of fixed numbers.
            super(LibWoverStory.C, "story/altar", CATEGORY,
                    (props, ctx) -> new StoryAltarBlock(props, ctx.input(ALTAR_SHAPE)),
                    List.of(ALTAR_LIGHT, ALTAR_SHAPE),
                    Set.of(MaterialValues.STRENGTH, MaterialValues.SOUND, MaterialValues.MAP_COLOR,
                            MaterialValues.INSTRUMENT, MaterialValues.TOOL));
        }

        @Override
        public void resolve(ResolveContext ctx) {
            // requiresTool is true here, so drops need the correct tool, the same tool value that
            // is later handed to AltarTrait.
            common(ctx, true);
            MaterialValues.Strength strength = ctx.value(MaterialValues.STRENGTH);
            ctx.properties().strength(strength.destroy(), strength.explosion());
            ctx.properties().instrument(ctx.value(MaterialValues.INSTRUMENT));
            // As with the vessel, the level is captured once and is the same for every state; 8 by
            // default, range 0 to 15.
            int light = ctx.input(ALTAR_LIGHT);
            ctx.properties().write("light_level", properties -> properties.lightLevel(state -> light));
            // Only the full cube occludes.
            if (!ctx.input(ALTAR_SHAPE).isFull()) {
                ctx.properties().write("no_occlusion", BlockBehaviour.Properties::noOcclusion);
            }
            // AltarTrait receives the tool taken from the material's TOOL value, which is why TOOL
            // appears in the set passed to the superclass.
            ctx.addTrait(new AltarTrait(ctx.value(MaterialValues.TOOL).tool()));
        }

        @Override
        public BlockItem createItem(Block block, @Nullable Block wall, Item.Properties props) {
            // A plain BlockItem with uncommon rarity; unlike the vessel item, no stack limit is
            // set here.
            return new BlockItem(block, props.rarity(Rarity.UNCOMMON));
        }
    }

    /**
     * The journal — a single-stack item.
     */
    private static final class JournalKind extends ItemKind {
        private JournalKind() {
            // The empty list declares no item inputs; compare WindKind, which lists WIND_PARTICLE
            // and reads it in create.
            super(LibWoverStory.C, "story/journal", ITEM_CATEGORY, List.of());
        }

        @Override
        public void resolve(ItemContext ctx) {
            ctx.properties().stacksTo(1);
        }

        @Override
        public Item create(Item.Properties props, ItemContext ctx) {
            return new StoryJournalItem(props);
        }
    }

    /**
     * The compass — a single-stack item.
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
        public Item create(Item.Properties props, ItemContext ctx) {
            return new StoryCompassItem(props);
        }
    }

    /** The entangled compass — a single-stack item. */
    private static final class EntangledCompassKind extends ItemKind {
        private EntangledCompassKind() {
            super(LibWoverStory.C, "story/entangled_compass", ITEM_CATEGORY, List.of());
        }

        @Override
        public void resolve(ItemContext ctx) {
            ctx.properties().stacksTo(1);
        }

        @Override
        public Item create(Item.Properties props, ItemContext ctx) {
            return new EntangledCompassItem(props);
        }
    }

    /** The invitation — a single-stack item. */
    private static final class InvitationKind extends ItemKind {
        private InvitationKind() {
            super(LibWoverStory.C, "story/invitation", ITEM_CATEGORY, List.of());
        }

        @Override
        public void resolve(ItemContext ctx) {
            ctx.properties().stacksTo(1);
        }

        @Override
        public Item create(Item.Properties props, ItemContext ctx) {
            return new StoryInvitationItem(props);
        }
    }

    /** The wind — a single-stack item with a configurable particle. */
    public static final class WindKind extends ItemKind {
        /**
         * Public like the input fields on the block kinds, which is why WindKind is a public class
         * while the journal, compass, entangled compass, invitation and eye kinds stay private
         * behind the ItemKind type.
         */
        public final ItemInput<Identifier> PARTICLE = WIND_PARTICLE;

        private WindKind() {
            super(LibWoverStory.C, "story/wind", ITEM_CATEGORY, List.of(WIND_PARTICLE));
        }

        @Override
        public void resolve(ItemContext ctx) {
            ctx.properties().stacksTo(1);
        }

        @Override
        public Item create(Item.Properties props, ItemContext ctx) {
            // The particle input, vanilla cloud unless set, goes straight into the StoryWindItem
            // constructor.
            return new StoryWindItem(props, ctx.input(WIND_PARTICLE));
        }
    }

    /**
     * The eye — stacks to 16.
     */
    private static final class EyeKind extends ItemKind {
        private EyeKind() {
            super(LibWoverStory.C, "story/eye", ITEM_CATEGORY, List.of());
        }

        @Override
        public void resolve(ItemContext ctx) {
            // The only item kind here allowed more than one per stack.
            ctx.properties().stacksTo(16);
        }

        @Override
        public Item create(Item.Properties props, ItemContext ctx) {
            return new StoryEyeItem(props);
        }
    }
}
