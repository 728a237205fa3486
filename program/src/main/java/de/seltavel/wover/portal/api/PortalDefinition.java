package de.seltavel.wover.portal.api;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.portal.api.ignition.PortalIgnition;
import de.seltavel.wover.portal.api.link.LinkStrategy;
import de.seltavel.wover.portal.api.shape.PortalCell;
import de.seltavel.wover.portal.api.shape.PortalOrientation;
import de.seltavel.wover.portal.api.shape.PortalShape;
import de.seltavel.wover.portal.api.shape.PortalVariants;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.core.registries.codec.RegistryCodecs;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A portal definition, as it lives in the {@code portal} data-pack registry.
 * <p>
 * The whole thing is data: the frame, the portal block, how to ignite it, and where
 * travellers go.
 *
 * @param orientation  the plane the portal stands on
 * @param frame        the blocks that must form the frame, as a tag or a block list
 * @param portalBlock  the blockstate of the portal blocks
 * @param interior     blocks that may stand inside the hole; air and fire when unset
 * @param size         the extent a free-sized portal may take
 * @param shape        the fixed form of the frame, used instead of {@link #size}
 * @param keystone     what the {@code K} cell of {@link #shape} accepts
 * @param ignition     the ways to light the portal
 * @param source       where the portal may be used from
 * @param destination  where the portal leads
 * @param returnTrip   where the return trip leads
 * @param priority     the portal's priority
 * @param cooldown     the portal's cooldown in ticks
 * @param effects      particles and sounds for ignition, collapse and arrival
 */
public record PortalDefinition(
    PortalOrientation orientation,
    HolderSet<Block> frame,
    BlockState portalBlock,
    Optional<HolderSet<Block>> interior,
    Optional<PortalSize> size,
    Optional<PortalShape> shape,
    Optional<HolderSet<Block>> keystone,
    List<PortalIgnition> ignition,
    PortalSource source,
    PortalDestination destination,
    PortalReturn returnTrip,
    int priority,
    int cooldown,
    PortalEffects effects
) {
    /** Fifteen seconds */
    public static final int DEFAULT_COOLDOWN = 300;

    /**
     * A {@link BlockState} written as either its bare block id
     * ({@code "minecraft:nether_portal"}) or with properties
     * ({@code {"Name": ..., "Properties": {...}}}).
     */
    private static final Codec<BlockState> PORTAL_BLOCK = Codec
        .either(BuiltInRegistries.BLOCK.byNameCodec(), BlockState.CODEC)
        .xmap(
            either -> either.map(Block::defaultBlockState, state -> state),
            state -> state == state.getBlock().defaultBlockState()
                ? Either.left(state.getBlock())
                : Either.right(state)
        );

    /**
     * Decoding ends in validate(), so an entry failing the cross-field checks is rejected as a
     * whole. The cooldown must be non-negative, and source, return, priority, cooldown and effects
     * fall back to defaults when absent. portal_block is written as a bare id only when it is the
     * block's default state.
     */
    public static final Codec<PortalDefinition> CODEC = RecordCodecBuilder
        .<PortalDefinition>create(i -> i.group(
            PortalOrientation.CODEC.fieldOf("orientation").forGetter(PortalDefinition::orientation),
            RegistryCodecs.holderSet(Registries.BLOCK)
                          .fieldOf("frame")
                          .forGetter(PortalDefinition::frame),
            PORTAL_BLOCK.fieldOf("portal_block").forGetter(PortalDefinition::portalBlock),
            RegistryCodecs.holderSet(Registries.BLOCK)
                          .optionalFieldOf("interior")
                          .forGetter(PortalDefinition::interior),
            PortalSize.CODEC.optionalFieldOf("size").forGetter(PortalDefinition::size),
            PortalShape.CODEC.optionalFieldOf("shape").forGetter(PortalDefinition::shape),
            RegistryCodecs.holderSet(Registries.BLOCK)
                          .optionalFieldOf("keystone")
                          .forGetter(PortalDefinition::keystone),
            PortalIgnition.CODEC.listOf().fieldOf("ignition").forGetter(PortalDefinition::ignition),
            PortalSource.CODEC.optionalFieldOf("source", PortalSource.ANY).forGetter(PortalDefinition::source),
            PortalDestination.CODEC.fieldOf("destination").forGetter(PortalDefinition::destination),
            PortalReturn.CODEC.optionalFieldOf("return", PortalReturn.DEFAULT).forGetter(PortalDefinition::returnTrip),
            Codec.INT.optionalFieldOf("priority", 0).forGetter(PortalDefinition::priority),
            Codec.intRange(0, Integer.MAX_VALUE)
                 .optionalFieldOf("cooldown", DEFAULT_COOLDOWN)
                 .forGetter(PortalDefinition::cooldown),
            PortalEffects.CODEC.optionalFieldOf("effects", PortalEffects.NONE).forGetter(PortalDefinition::effects)
        ).apply(i, PortalDefinition::new)
    ).validate(PortalDefinition::validate);

    // region Validation

    /**
     * Checks that the pieces fit together.
     * <p>
     * A portal needs at least one ignition, has either a size or a shape, and has a
     * keystone exactly when its shape has a {@code K} cell. Every ignition and link
     * strategy gets to check the definition as well.
     */
    public DataResult<PortalDefinition> validate() {
        // The codec's list accepts an empty ignition list, so it is rejected here.
        if (ignition.isEmpty()) {
            return DataResult.error(() -> "A portal needs at least one ignition");
        }
        // Having neither is allowed: sizeOrDefault() then supplies PortalSize.DEFAULT.
        if (shape.isPresent() && size.isPresent()) {
            return DataResult.error(() -> "A portal has either a size (free shape) or a shape (fixed shape), not both");
        }
        // Without a fixed shape there is no K cell, so hasK is false.
        boolean hasK = shape.map(PortalShape::hasKeystone).orElse(false);
        if (hasK && keystone.isEmpty()) {
            return DataResult.error(() -> "The shape has a K cell, so the portal needs a keystone");
        }
        if (!hasK && keystone.isPresent()) {
            return DataResult.error(() -> "The portal has a keystone, but it has no fixed shape with a K cell");
        }

        // Checks stop at the first problem found: ignitions first, then destination links, then
        // return links.
        for (PortalIgnition ig : ignition) {
            Optional<String> problem = ig.validate(this);
            if (problem.isPresent()) return DataResult.error(problem::get);
        }

        for (LinkStrategy l : destination.link()) {
            Optional<String> problem = l.validate(this);
            if (problem.isPresent()) return DataResult.error(problem::get);
        }
        for (LinkStrategy l : returnTrip.link()) {
            Optional<String> problem = l.validate(this);
            if (problem.isPresent()) return DataResult.error(problem::get);
        }

        return DataResult.success(this);
    }

    // endregion

    // region Geometry

    /** Whether the portal has a fixed shape rather than a free size */
    public boolean hasFixedShape() {
        return shape.isPresent();
    }

    /** The size, or {@link PortalSize#DEFAULT} when unset */
    public PortalSize sizeOrDefault() {
        return size.orElse(PortalSize.DEFAULT);
    }

    /** The variants of the fixed shape in this orientation, empty without a fixed shape */
    public Optional<PortalVariants> variants() {
        return shape.map(s -> s.variants(orientation));
    }

    // endregion

    // region Blocks

    /**
     * Whether a block may stand inside the hole: one of {@link #interior} when set,
     * otherwise air or fire.
     */
    public boolean isInterior(BlockState state) {
        // An explicit interior replaces the default entirely, so air counts only if the set lists
        // it.
        if (interior.isPresent()) return state.is(interior.get());
        return state.isAir() || state.is(BlockTags.FIRE);
    }

    /** Whether a block may form the frame */
    public boolean isFrame(BlockState state) {
        return state.is(frame);
    }

    public boolean isKeystone(BlockState state) {
        // False whenever no keystone is set.
        return keystone.isPresent() && state.is(keystone.get());
    }

    // endregion

    // region Return

    /** The return dimension: the explicit one, else the first source dimension, else the overworld */
    public ResourceKey<Level> returnDimension() {
        // For example, no explicit return and source dimensions [NETHER, END] give NETHER; an
        // empty source list gives the overworld.
        return returnTrip.dimension().orElseGet(() -> source.dimensions().isEmpty()
                                                      ? Level.OVERWORLD
                                                      : source.dimensions().get(0));
    }

    /** The return scale, defaulting to the inverse of the destination scale */
    public Optional<PortalScale> returnScale() {
        // An explicit return scale wins. With neither a return nor a destination scale, the result
        // is empty.
        return returnTrip.scale().or(() -> destination.scale().map(PortalScale::inverse));
    }

    // endregion

    // region Key

    /**
     * How many times a cell appears in the fixed shape.
     *
     * @return the count, zero when the portal has no fixed shape
     */
    public int countCells(PortalCell cell) {
        return shape.map(s -> s.count(cell)).orElse(0);
    }

    // endregion
}
