/*
 * Collects the parts of a portal definition through chained setters, each returning the same
 * builder, and turns them into a checked definition. Unset optional parts stay null here and
 * become empty Optionals in build. build first demands a frame, a portal block and a destination
 * dimension, then runs the definition's own validation, throwing IllegalStateException with the
 * portal's id on any failure. register builds first and then stores the result in the bootstrap
 * context under the builder's key, so nothing is registered when a check fails.
 */
package de.seltavel.wover.portal.api;

import de.seltavel.wover.block.api.classify.BlockKey;
import de.seltavel.wover.portal.api.ignition.PortalIgnition;
import de.seltavel.wover.portal.api.link.LinkStrategy;
import de.seltavel.wover.portal.api.shape.PortalCell;
import de.seltavel.wover.portal.api.shape.PortalOrientation;
import de.seltavel.wover.portal.api.shape.PortalShape;
import de.seltavel.wover.portal.impl.PortalKeyImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Builder for a {@link PortalDefinition}, registered through a {@link BootstrapContext}.
 */
public final class PortalBuilder {
    /**
     * Used to resolve block tags at the moment each setter is called, and to register the finished
     * definition.
     */
    private final BootstrapContext<PortalDefinition> ctx;
    private final PortalKeyImpl key;

    /**
     * Defaults are vertical orientation, any source, priority zero, the definition's default
     * cooldown and no effects, so a minimal portal still needs a frame, a portal block, a
     * destination and one ignition.
     */
    private PortalOrientation orientation = PortalOrientation.VERTICAL;

    private HolderSet<Block> frame;
    private BlockState portalBlock;
    private HolderSet<Block> interior;
    /**
     * At most one of size and shape is non-null at a time, because shape and freeShape each clear
     * the other; validation would reject a definition holding both.
     */
    private PortalSize size;
    private PortalShape shape;
    private HolderSet<Block> keystone;

    /**
     * Ignitions accumulate across calls, while each call to link or returnLink replaces the
     * earlier list.
     */
    private final List<PortalIgnition> ignition = new ArrayList<>();
    private PortalSource source = PortalSource.ANY;

    private ResourceKey<Level> destinationDimension;
    private PortalScale destinationScale;
    private List<LinkStrategy> destinationLink = List.of();

    private ResourceKey<Level> returnDimension;
    private PortalScale returnScale;
    private List<LinkStrategy> returnLink = List.of();

    private int priority = 0;
    private int cooldown = PortalDefinition.DEFAULT_COOLDOWN;
    private PortalEffects effects = PortalEffects.NONE;

    public PortalBuilder(BootstrapContext<PortalDefinition> ctx, PortalKey key) {
        this.ctx = ctx;
        this.key = new PortalKeyImpl(key.key());
    }

    public PortalBuilder vertical() {
        this.orientation = PortalOrientation.VERTICAL;
        return this;
    }

    public PortalBuilder horizontal() {
        this.orientation = PortalOrientation.HORIZONTAL;
        return this;
    }

    /**
     * The tag is looked up in the bootstrap context's block registry right away, and getOrThrow
     * throws if the lookup cannot supply it.
     */
    public PortalBuilder frame(TagKey<Block> tag) {
        this.frame = ctx.lookup(Registries.BLOCK).getOrThrow(tag);
        return this;
    }

    /**
     * A block list becomes a direct holder set of those blocks rather than a tag reference.
     */
    public PortalBuilder frame(Block... blocks) {
        this.frame = direct(blocks);
        return this;
    }

    public PortalBuilder frame(HolderSet<Block> blocks) {
        this.frame = blocks;
        return this;
    }

    /**
     * Stores only the block's default state; use the BlockState overload to keep specific
     * properties.
     */
    public PortalBuilder portalBlock(Block block) {
        this.portalBlock = block.defaultBlockState();
        return this;
    }

    public PortalBuilder portalBlock(BlockKey<?> block) {
        return portalBlock(block.block());
    }

    public PortalBuilder portalBlock(BlockState state) {
        this.portalBlock = state;
        return this;
    }

    public PortalBuilder interior(TagKey<Block> tag) {
        this.interior = ctx.lookup(Registries.BLOCK).getOrThrow(tag);
        return this;
    }

    public PortalBuilder interior(Block... blocks) {
        this.interior = direct(blocks);
        return this;
    }

    /**
     * Row strings are parsed into a shape, and a parse error surfaces here as
     * IllegalArgumentException rather than at build.
     */
    public PortalBuilder shape(String... rows) {
        return shape(PortalShape.parse(rows).getOrThrow(IllegalArgumentException::new));
    }

    public PortalBuilder shape(PortalCell[][] rows) {
        return shape(PortalShape.of(rows).getOrThrow(IllegalArgumentException::new));
    }

    public PortalBuilder shape(PortalShape shape) {
        this.shape = shape;
        this.size = null;
        return this;
    }

    /**
     * Choosing a free size drops any earlier fixed shape; the four bounds are passed to PortalSize
     * unchanged.
     */
    public PortalBuilder freeShape(int minWidth, int minHeight, int maxWidth, int maxHeight) {
        this.shape = null;
        this.size = new PortalSize(minWidth, minHeight, maxWidth, maxHeight);
        return this;
    }

    public PortalBuilder keystone(Block... blocks) {
        this.keystone = direct(blocks);
        return this;
    }

    public PortalBuilder keystone(TagKey<Block> tag) {
        this.keystone = ctx.lookup(Registries.BLOCK).getOrThrow(tag);
        return this;
    }

    public PortalBuilder ignition(PortalIgnition... ignitions) {
        this.ignition.addAll(Arrays.asList(ignitions));
        return this;
    }

    public PortalBuilder from(PortalSource source) {
        this.source = source;
        return this;
    }

    public PortalBuilder to(ResourceKey<Level> dimension) {
        this.destinationDimension = dimension;
        return this;
    }

    /** The scale of the destination relative to the source dimension */
    public PortalBuilder scale(double numerator, double denominator) {
        // An invalid ratio fails here with IllegalArgumentException. With no return scale set, the
        // definition later falls back to the inverse of this one.
        this.destinationScale = PortalScale.of(numerator, denominator).getOrThrow(IllegalArgumentException::new);
        return this;
    }

    public PortalBuilder scale(double factor) {
        // A single factor is a ratio over one, so scale(8) is the same as scale(8, 1).
        return scale(factor, 1);
    }

    public PortalBuilder link(LinkStrategy... strategies) {
        // Replaces any earlier strategies; List.of rejects null elements.
        this.destinationLink = List.of(strategies);
        return this;
    }

    public PortalBuilder returnTo(ResourceKey<Level> dimension) {
        this.returnDimension = dimension;
        return this;
    }

    public PortalBuilder returnScale(double numerator, double denominator) {
        this.returnScale = PortalScale.of(numerator, denominator).getOrThrow(IllegalArgumentException::new);
        return this;
    }

    public PortalBuilder returnLink(LinkStrategy... strategies) {
        this.returnLink = List.of(strategies);
        return this;
    }

    public PortalBuilder priority(int priority) {
        this.priority = priority;
        return this;
    }

    /** The portal's cooldown in ticks */
    public PortalBuilder cooldown(int ticks) {
        this.cooldown = ticks;
        return this;
    }

    public PortalBuilder effects(PortalEffects effects) {
        this.effects = effects;
        return this;
    }

    public PortalDefinition build() {
        String id = String.valueOf(key.key().identifier());

        // The three required parts are checked first, so a missing one is reported by name rather
        // than surfacing as a null inside the definition.
        if (frame == null) throw new IllegalStateException("Portal " + id + " has no frame");
        if (portalBlock == null) throw new IllegalStateException("Portal " + id + " has no portal block");
        if (destinationDimension == null) {
            throw new IllegalStateException("Portal " + id + " has no destination dimension");
        }

        // Copying the ignition list freezes it, so ignitions added to this builder afterwards do
        // not change this definition.
        PortalDefinition def = new PortalDefinition(
                orientation,
                frame,
                portalBlock,
                Optional.ofNullable(interior),
                Optional.ofNullable(size),
                Optional.ofNullable(shape),
                Optional.ofNullable(keystone),
                List.copyOf(ignition),
                source,
                new PortalDestination(destinationDimension, Optional.ofNullable(destinationScale), destinationLink),
                new PortalReturn(Optional.ofNullable(returnDimension), Optional.ofNullable(returnScale), returnLink),
                priority,
                cooldown,
                effects
        );

        // Validation covers the ignition count, size versus shape, the keystone rule and each
        // ignition and link strategy; its message is prefixed with the portal id.
        return def.validate().getOrThrow(msg -> new IllegalStateException("Portal " + id + ": " + msg));
    }

    /** Builds and validates the definition, then registers it. */
    public Holder.Reference<PortalDefinition> register() {
        return ctx.register(key.key(), build());
    }

    private static HolderSet<Block> direct(Block[] blocks) {
        // Each block is wrapped in its built-in registry holder.
        return HolderSet.direct(Block::builtInRegistryHolder, blocks);
    }
}
