/*
 * Collects portal settings through chained setters, each of which stores one value in a mutable
 * field and returns the same builder, and then turns them into a PortalDefinition. build()
 * requires a frame, a portal block and a destination dimension. It wraps the unset optional values
 * as empty Optionals, copies the ignition list and runs the definition's validate(). Any failure
 * becomes an IllegalStateException that names the portal id. register() calls build() and
 * registers the result under the key through the bootstrap context, so every setter has to be
 * called before it. The tag-based setters resolve their tag at once through the context's block
 * lookup, so a tag that cannot be found fails at that call rather than at build time.
 */
package de.seltavel.wover.portal.api;

import de.seltavel.wover.portal.api.ignition.PortalIgnition;
import de.seltavel.wover.portal.api.link.LinkStrategy;
import de.seltavel.wover.portal.api.shape.PortalCell;
import de.seltavel.wover.portal.api.shape.PortalOrientation;
import de.seltavel.wover.portal.api.shape.PortalShape;
import de.seltavel.wover.portal.impl.PortalKeyImpl;
import de.seltavel.wover.block.api.classify.BlockKey;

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
 * Fluent entry point to building a {@link PortalDefinition} in {@code bootstrap} code:
 *
 * <pre>{@code
 * new PortalBuilder(ctx, PortalKeys.portal(ExampleMod.MOD_CORE, "tide_gate"))
 *         .frame(ExampleBlocks.STORMPLATE_BLOCK)
 *         .portalBlock(ExampleBlocks.TIDE_PORTAL_BLOCK)
 *         .keystone(ExampleBlocks.SEA_LANTERN_BLOCK)
 *         .to(Level.NETHER)
 *         .register();
 * }</pre>
 */
public final class PortalBuilder {
    private final BootstrapContext<PortalDefinition> ctx;
    /**
     * Only the resource key of the passed PortalKey is kept; it is rewrapped in a PortalKeyImpl.
     */
    private final PortalKeyImpl key;

    /**
     * Defaults to VERTICAL; vertical() and horizontal() overwrite it, so the last call wins.
     */
    private PortalOrientation orientation = PortalOrientation.VERTICAL;
    private HolderSet<Block> frame;
    private BlockState portalBlock;

    private HolderSet<Block> interior;
    /**
     * size and shape exclude each other: shape() clears size and freeShape() clears shape, so at
     * most one of them is non-null when build() runs.
     */
    private PortalSize size;
    private PortalShape shape;
    private HolderSet<Block> keystone;
    /**
     * Appended to by each ignition() call, unlike the link lists, which each link call replaces.
     */
    private final List<PortalIgnition> ignition = new ArrayList<>();
    private PortalSource source = PortalSource.ANY;

    private ResourceKey<Level> destinationDimension;
    private PortalScale destinationScale;
    /**
     * Empty until link() is called, and the destination then carries no strategies.
     */
    private List<LinkStrategy> destinationLink = List.of();
    private ResourceKey<Level> returnDimension;
    private PortalScale returnScale;
    private List<LinkStrategy> returnLink = List.of();
    private int priority = 0;
    private int cooldown = 300;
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

    public PortalBuilder frame(TagKey<Block> tag) {
        // getOrThrow throws immediately when the tag is not present in the bootstrap block lookup.
        this.frame = this.ctx.lookup(Registries.BLOCK).getOrThrow(tag);
        return this;
    }

    public PortalBuilder frame(Block... blocks) {
        // A call with no blocks yields an empty set, which the null check in build() does not
        // catch.
        this.frame = direct(blocks);
        return this;
    }

    public PortalBuilder frame(HolderSet<Block> blocks) {
        this.frame = blocks;
        return this;
    }

    /**
     * @param block the portal block; its default state is used.
     */
    public PortalBuilder portalBlock(Block block) {
        // Only the default state is stored; use portalBlock(BlockState) to pick another state.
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

    /**
     * Blocks allowed in the interior. Optional.
     */
    public PortalBuilder interior(TagKey<Block> tag) {
        this.interior = this.ctx.lookup(Registries.BLOCK).getOrThrow(tag);
        return this;
    }

    public PortalBuilder interior(Block... blocks) {
        this.interior = direct(blocks);
        return this;
    }

    /**
     * Frame template parsed from text rows; throws {@link IllegalArgumentException} if the rows
     * do not parse.
     */
    public PortalBuilder shape(String... rows) {
        // parse returns a DataResult, and getOrThrow turns its error message into an
        // IllegalArgumentException at this call.
        return shape(PortalShape.parse(rows).getOrThrow(IllegalArgumentException::new));
    }

    public PortalBuilder shape(PortalCell[][] rows) {
        return shape(PortalShape.of(rows).getOrThrow(IllegalArgumentException::new));
    }

    public PortalBuilder shape(PortalShape shape) {
        this.shape = shape;
        // Clearing size keeps a freeShape() made earlier from surviving next to a fixed shape.
        this.size = null;
        return this;
    }

    /**
     * Replaces a fixed shape with size bounds.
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
        this.keystone = this.ctx.lookup(Registries.BLOCK).getOrThrow(tag);
        return this;
    }

    public PortalBuilder ignition(PortalIgnition... ignitions) {
        // Repeated calls accumulate and do not remove duplicates.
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

    /**
     * Destination scale as a ratio of numerator to denominator.
     */
    public PortalBuilder scale(double numerator, double denominator) {
        // An invalid ratio fails here with IllegalArgumentException, not later in build().
        this.destinationScale = PortalScale.of(numerator, denominator)
                .getOrThrow(IllegalArgumentException::new);
        return this;
    }

    public PortalBuilder scale(double factor) {
        // For example, scale(2.0) becomes scale(2.0, 1.0), a ratio of 2 to 1.
        return scale(factor, 1.0);
    }

    public PortalBuilder link(LinkStrategy... strategies) {
        // List.of makes the list immutable and rejects null strategies with a
        // NullPointerException; each call replaces the previous list.
        this.destinationLink = List.of(strategies);
        return this;
    }

    /**
     * Dimension of the return trip. Optional.
     */
    public PortalBuilder returnTo(ResourceKey<Level> dimension) {
        this.returnDimension = dimension;
        return this;
    }

    public PortalBuilder returnScale(double numerator, double denominator) {
        this.returnScale = PortalScale.of(numerator, denominator)
                .getOrThrow(IllegalArgumentException::new);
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

    public PortalBuilder cooldown(int ticks) {
        this.cooldown = ticks;
        return this;
    }

    public PortalBuilder effects(PortalEffects effects) {
        this.effects = effects;
        return this;
    }

    public PortalDefinition build() {
        // Used only to build error messages.
        String id = String.valueOf(this.key.key().identifier());
        // The checks run in this order, so a builder missing several values reports the frame
        // first.
        if (this.frame == null) throw new IllegalStateException("Portal " + id + " has no frame");
        if (this.portalBlock == null) throw new IllegalStateException("Portal " + id + " has no portal block");
        if (this.destinationDimension == null) throw new IllegalStateException(
                "Portal " + id + " has no destination dimension");

        // List.copyOf takes a snapshot, so ignition() calls made after build() do not change the
        // returned definition.
        PortalDefinition def = new PortalDefinition(
                this.orientation,
                this.frame,
                this.portalBlock,
                Optional.ofNullable(this.interior),
                Optional.ofNullable(this.size),
                Optional.ofNullable(this.shape),
                Optional.ofNullable(this.keystone),
                List.copyOf(this.ignition),
                this.source,
                new PortalDestination(
                        this.destinationDimension,
                        Optional.ofNullable(this.destinationScale),
                        this.destinationLink
                ),
                new PortalReturn(
                        Optional.ofNullable(this.returnDimension),
                        Optional.ofNullable(this.returnScale),
                        this.returnLink
                ),
                this.priority,
                this.cooldown,
                this.effects
        );
        // The error message from validate is prefixed, e.g. "Portal <id>: <message>".
        return def.validate().getOrThrow(msg -> new IllegalStateException("Portal " + id + ": " + msg));
    }

    public Holder.Reference<PortalDefinition> register() {
        // build() runs on each call, so every check and validation happens before anything is
        // registered.
        return this.ctx.register(this.key.key(), build());
    }

    private static HolderSet<Block> direct(Block[] blocks) {
        // Each block is mapped to its built-in registry holder rather than to a holder from the
        // bootstrap lookup.
        return HolderSet.direct(Block::builtInRegistryHolder, blocks);
    }
}
