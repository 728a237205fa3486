/*
 * Registers the miscellaneous item category, its inputs and its item kinds: ingredients, music
 * discs, debug items, mob buckets, books, bouncy balls, spawn eggs and smithing templates. Each
 * kind lists the inputs it accepts, adjusts properties and tags in resolve, and builds the item in
 * create. Most kinds build through ItemInputs.create, so a factory input can replace the default
 * Item. Balls and spawn eggs also register a dispenser behavior in created, once the item instance
 * exists. Spawn eggs dispense through their own behavior, which spawns the entity in the block in
 * front of the dispenser.
 */
package de.seltavel.wover.item.api.classify;

import com.mojang.serialization.Codec;

import de.seltavel.wover.block.api.classify.InputCodecs;
import de.seltavel.wover.entrypoint.LibWoverSets;
import de.seltavel.wover.item.api.smithing.SmithingTemplates;
import de.seltavel.wover.item.impl.ball.BallItem;
import de.seltavel.wover.item.impl.ball.BallSettings;
import de.seltavel.wover.tag.api.predefined.CommonItemTags;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.core.dispenser.BlockSource;
import net.minecraft.core.dispenser.DefaultDispenseItemBehavior;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.gameevent.GameEvent;

import org.jetbrains.annotations.NotNull;

public final class Misc {
    /**
     * Every kind declared below is filed under this category.
     */
    public static final ItemCategory CATEGORY = ItemCategory.register(LibWoverSets.C, "misc");

    /** Entity for the spawn egg. */
    public static final ItemInput<EntityType> ENTITY_TYPE = ItemInput.required(LibWoverSets.C, "misc/entity_type",
            EntityType.class, InputCodecs.ENTITY_TYPE
    );
    /** Spawn egg. */
    public static final ItemInput<Integer> PRIMARY_COLOR = ItemInput.optional(
            LibWoverSets.C, "misc/primary_color",
            Integer.class, Codec.INT, 0x000000
    );
    /** Spawn egg. */
    public static final ItemInput<Integer> SECONDARY_COLOR = ItemInput.optional(
            LibWoverSets.C, "misc/secondary_color",
            Integer.class, Codec.INT, 0x000000
    );

    /** Smithing template. */
    public static final ItemInput<List> BASE_SLOT_ICONS = ItemInput.required(
            LibWoverSets.C,
            "misc/base_slot_icons",
            List.class, InputCodecs.IDENTIFIERS
    );

    /** Smithing template. */
    public static final ItemInput<List> ADDITIONAL_SLOT_ICONS = ItemInput.required(
            LibWoverSets.C,
            "misc/additional_slot_icons",
            List.class, InputCodecs.IDENTIFIERS
    );

    /** Required for music discs: the {@code JukeboxSong} resource key. */
    public static final ItemInput<ResourceKey> SONG = ItemInput.required(LibWoverSets.C, "misc/song",
            ResourceKey.class, InputCodecs.JUKEBOX_SONG
    );

    /* ------------------------ bouncy ball tuning ----------------------------- */

    /** Bouncy ball: size class 2–16. */
    public static final ItemInput<Integer> BALL_SIZE = ItemInput.optional(LibWoverSets.C, "misc/ball/size",
            Integer.class, Codec.intRange(2, 16), BallSettings.DEFAULT.size()
    );

    /** Bouncy ball: bounciness 0–1. */
    public static final ItemInput<Float> BALL_BOUNCINESS = ItemInput.optional(
            LibWoverSets.C, "misc/ball/bounciness",
            Float.class, Codec.floatRange(0, 1), BallSettings.DEFAULT.bounciness()
    );

    /** Bouncy ball: friction 0–1. */
    public static final ItemInput<Float> BALL_FRICTION = ItemInput.optional(
            LibWoverSets.C,
            "misc/ball/friction", Float.class, Codec.floatRange(0, 1), BallSettings.DEFAULT.friction()
    );

    /** Bouncy ball: mass 0.1–16. */
    public static final ItemInput<Float> BALL_MASS = ItemInput.optional(LibWoverSets.C, "misc/ball/mass",
            Float.class, Codec.floatRange(0.1f, 16), BallSettings.DEFAULT.mass()
    );

    /** Bouncy ball: strength boost 0–4. */
    public static final ItemInput<Float> BALL_STRENGTH_BOOST = ItemInput.optional(
            LibWoverSets.C,
            "misc/ball/strength_boost",
            Float.class, Codec.floatRange(0, 4), BallSettings.DEFAULT.strengthBoost()
    );

    /** Bouncy ball: piston power 0–2.5. */
    public static final ItemInput<Float> BALL_PISTON_POWER = ItemInput.optional(
            LibWoverSets.C,
            "misc/ball/piston_power",
            Float.class, Codec.floatRange(0, 2.5f), BallSettings.DEFAULT.pistonPower()
    );

    /** Bouncy ball: piston spread 0–80. */
    public static final ItemInput<Float> BALL_PISTON_SPREAD = ItemInput.optional(
            LibWoverSets.C,
            "misc/ball/piston_spread",
            Float.class, Codec.floatRange(0, 80), BallSettings.DEFAULT.pistonSpread()
    );

    /** Bouncy ball: texture. */
    public static final ItemInput<Identifier> BALL_TEXTURE = ItemInput.optional(
            LibWoverSets.C,
            "misc/ball/texture",
            Identifier.class, Identifier.CODEC
    );

    /** Bouncy ball: hit sound. */
    public static final ItemInput<Identifier> BALL_HIT_SOUND = ItemInput.optional(
            LibWoverSets.C,
            "misc/ball/hit_sound",
            Identifier.class, Identifier.CODEC, BallSettings.DEFAULT.hitSound()
    );

    /** Bouncy ball: bounce sound. */
    public static final ItemInput<Identifier> BALL_BOUNCE_SOUND = ItemInput.optional(
            LibWoverSets.C,
            "misc/ball/bounce_sound",
            Identifier.class, Identifier.CODEC, BallSettings.DEFAULT.bounceSound()
    );

    /**
     * Accepts only the factory input; resolve adds nothing, so the item is either the factory's
     * result or a plain Item with unchanged properties.
     */
    public static final ItemKind INGREDIENT = new ItemKind(
            LibWoverSets.C, "misc/ingredient", CATEGORY,
            List.of(ItemInputs.FACTORY)
    ) {
        @Override
        public void resolve(ItemContext ctx) {}

        @Override
        public Item create(Item.Properties properties, ItemContext ctx) {
            return ItemInputs.create(properties, ctx);
        }
    };

    public static final ItemKind MUSIC_DISC = new ItemKind(
            LibWoverSets.C, "misc/music_disc",
            CATEGORY, List.of(SONG, ItemInputs.FACTORY)
    ) {
        @Override
        public void resolve(ItemContext ctx) {
            // SONG is a required input, so ctx.input reads it directly. The disc is limited to one
            // per stack, made rare and made playable in a jukebox with that song.
            ctx.properties()
               .stacksTo(1)
               .rarity(Rarity.RARE)
               .jukeboxPlayable(ctx.input(SONG));
            ctx.addTags(CommonItemTags.MUSIC_DISCS);
        }

        @Override
        public Item create(Item.Properties properties, ItemContext ctx) {
            return ItemInputs.create(properties, ctx);
        }
    };

    /**
     * Lists the factory as an input like the other kinds, but resolve makes it mandatory for this
     * kind.
     */
    public static final ItemKind DEBUG = new ItemKind(
            LibWoverSets.C, "misc/debug", CATEGORY,
            List.of(ItemInputs.FACTORY)
    ) {
        @Override
        public void resolve(ItemContext ctx) {
            // Throws MissingItemInputException naming the item id, this kind and the factory
            // input.
            if (ctx.optional(ItemInputs.FACTORY).isEmpty())
                throw new MissingItemInputException(ctx.id(), this, ItemInputs.FACTORY);
        }

        @Override
        public Item create(Item.Properties properties, ItemContext ctx) {
            return ItemInputs.create(properties, ctx);
        }
    };

    /**
     * Same factory requirement as the debug kind, plus a stack size of one.
     */
    public static final ItemKind MOB_BUCKET = new ItemKind(
            LibWoverSets.C, "misc/mob_bucket",
            CATEGORY, List.of(ItemInputs.FACTORY)
    ) {
        @Override
        public void resolve(ItemContext ctx) {
            if (ctx.optional(ItemInputs.FACTORY).isEmpty())
                throw new MissingItemInputException(ctx.id(), this, ItemInputs.FACTORY);
            ctx.properties().stacksTo(1);
        }

        @Override
        public Item create(Item.Properties properties, ItemContext ctx) {
            return ItemInputs.create(properties, ctx);
        }
    };

    /**
     * Same rules as the mob bucket kind: the factory is mandatory and the stack size is one.
     */
    public static final ItemKind BOOK = new ItemKind(
            LibWoverSets.C, "misc/book",
            CATEGORY, List.of(ItemInputs.FACTORY)
    ) {
        @Override
        public void resolve(ItemContext ctx) {
            if (ctx.optional(ItemInputs.FACTORY).isEmpty())
                throw new MissingItemInputException(ctx.id(), this, ItemInputs.FACTORY);
            ctx.properties().stacksTo(1);
        }

        @Override
        public Item create(Item.Properties properties, ItemContext ctx) {
            return ItemInputs.create(properties, ctx);
        }
    };

    /**
     * Accepts only the ball tuning inputs and no factory, so create always builds a BallItem.
     */
    public static final ItemKind BALL = new ItemKind(
            LibWoverSets.C, "misc/ball", CATEGORY,
            List.of(
                    BALL_SIZE, BALL_BOUNCINESS, BALL_FRICTION, BALL_MASS,
                    BALL_STRENGTH_BOOST, BALL_PISTON_POWER, BALL_PISTON_SPREAD,
                    BALL_TEXTURE, BALL_HIT_SOUND, BALL_BOUNCE_SOUND
            )
    ) {
        @Override
        public void resolve(ItemContext ctx) {}

        @Override
        public Item create(Item.Properties properties, ItemContext ctx) {
            // Inputs with a default are read with ctx.input; the texture has none, so it goes
            // through ctx.optional.
            return new BallItem(
                    properties,
                    new BallSettings(
                            ctx.input(BALL_SIZE),
                            ctx.input(BALL_BOUNCINESS),
                            ctx.input(BALL_FRICTION),
                            ctx.input(BALL_MASS),
                            ctx.input(BALL_STRENGTH_BOOST),
                            ctx.input(BALL_PISTON_POWER),
                            ctx.input(BALL_PISTON_SPREAD),
                            ctx.optional(BALL_TEXTURE)
                               .orElse(ctx.id().withPrefix("item/")),
                            ctx.input(BALL_HIT_SOUND),
                            ctx.input(BALL_BOUNCE_SOUND)
                    )
            );
        }

        @Override
        public void created(Item item, ItemContext ctx) {
            // Runs with the built item, so the dispenser behavior is keyed to this exact item
            // instance.
            DispenserBlock.registerBehavior(item, BallItem.DISPENSE);
        }
    };

    public static final ItemKind SPAWN_EGG = new SpawnEggKind();

    public static final ItemKind SMITHING_TEMPLATE = new SmithingTemplateKind();

    private Misc() {}

    /**
     * Accepts only the two icon lists and no factory; it builds the item through the
     * SmithingTemplates builder.
     */
    private static final class SmithingTemplateKind extends ItemKind {
        /**
         * The text that SmithingTemplates.Builder.itemPath appends to an empty base name. resolve
         * requires ids to end with it, and create strips it off again to get the base name.
         */
        private static final String SUFFIX = SmithingTemplates.Builder.itemPath("");

        private SmithingTemplateKind() {
            super(LibWoverSets.C, "misc/smithing_template", CATEGORY, List.of(BASE_SLOT_ICONS, ADDITIONAL_SLOT_ICONS));
        }

        @Override
        public void resolve(ItemContext ctx) {
            // Both icon lists must be non-empty, and the id check runs last; each failure throws
            // IllegalStateException naming the item id.
            if (ctx.input(BASE_SLOT_ICONS).isEmpty())
                throw new IllegalStateException(
                        "Base slot empty icons must be set before building smithing template for: " + ctx.id());
            if (ctx.input(ADDITIONAL_SLOT_ICONS).isEmpty())
                throw new IllegalStateException(
                        "Additional slot empty icons must be set before building smithing template for: " + ctx.id());
            // This check also keeps the substring in create in range, so it removes exactly the
            // suffix.
            if (!ctx.id().getPath().endsWith(SUFFIX))
                throw new IllegalStateException(
                        ctx.id() + " is a smithing template, so its id has to end with " + SUFFIX);
        }

        @Override
        public Item create(Item.Properties properties, ItemContext ctx) {
            // Example: an id path of copper followed by SUFFIX gives copper as the base name
            // passed to the builder.
            String path = ctx.id().getPath();
            Identifier id = ctx.id();
            // The builder gets the stripped base name, while the item key uses the full context id
            // including the suffix.
            return SmithingTemplates
                    .create(ctx.registry().C, path.substring(0, path.length() - SUFFIX.length()))
                    .setBaseSlotEmptyIcons(ctx.input(BASE_SLOT_ICONS))
                    .setAdditionalSlotEmptyIcons(ctx.input(ADDITIONAL_SLOT_ICONS))
                    .setProperties(properties)
                    .itemKey(ResourceKey.create(Registries.ITEM, id))
                    .build();
        }
    }

    private static final class SpawnEggKind extends ItemKind {
        /**
         * Shared by all spawn egg items. It reads the entity type from the dispensed stack, so one
         * behavior serves eggs of every entity.
         */
        private static final DefaultDispenseItemBehavior DISPENSE_SPAWN_EGG_BEHAVIOUR = new DefaultDispenseItemBehavior() {
            @Override
            public @NotNull ItemStack execute(BlockSource blockSource, ItemStack stack) {
                // The dispenser's facing picks the target block: the entity spawns in the block
                // next to the dispenser in that direction.
                Direction direction = blockSource.state().getValue(DispenserBlock.FACING);
                EntityType<?> entityType = SpawnEggItem.getType(stack);
                try {
                    // No player is passed. The first flag is false only when the dispenser faces
                    // up, and the second is always false.
                    entityType.spawn(blockSource.level(), stack, null, blockSource
                                             .pos()
                                             .relative(direction), EntitySpawnReason.DISPENSER, direction != Direction
                                             .UP, false
                    );
                } catch (Exception exception) {
                    // Any exception from spawning is logged with the dispenser position, and the
                    // method returns an empty stack without shrinking the original or emitting a
                    // game event.
                    LOGGER.error("Error while dispensing spawn egg from dispenser at {}", blockSource.pos(), exception);
                    return ItemStack.EMPTY;
                }

                // Only after a spawn without an exception does the stack lose one item and an
                // entity-place game event fire at the dispenser's position.
                stack.shrink(1);
                blockSource.level().gameEvent(null, GameEvent.ENTITY_PLACE, blockSource.pos());
                return stack;
            }
        };

        private SpawnEggKind() {
            super(
                    LibWoverSets.C, "misc/spawn_egg", CATEGORY,
                    List.of(ENTITY_TYPE, PRIMARY_COLOR, SECONDARY_COLOR, ItemInputs.FACTORY)
            );
        }

        @Override
        public void resolve(ItemContext ctx) {
            // Sets the spawn egg's entity type on the properties from the required ENTITY_TYPE
            // input.
            ctx.properties().spawnEgg(ctx.input(ENTITY_TYPE));
        }

        @Override
        public Item create(Item.Properties properties, ItemContext ctx) {
            // Mirrors ItemInputs.create, except that without a factory the default is a
            // SpawnEggItem instead of a plain Item.
            return ctx.optional(ItemInputs.FACTORY)
                   .map(f -> f.create(properties, ctx))
                   .orElseGet(() -> new SpawnEggItem(properties));
        }

        @Override
        public void created(Item item, ItemContext ctx) {
            // Runs once the item exists, so the behavior is registered for the item a factory
            // built as well.
            DispenserBlock.registerBehavior(item, DISPENSE_SPAWN_EGG_BEHAVIOUR);
        }
    }
}
