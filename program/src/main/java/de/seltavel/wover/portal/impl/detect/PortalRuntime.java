package de.seltavel.wover.portal.impl.detect;

import de.seltavel.wover.biome.api.modification.predicates.BiomePredicate;
import de.seltavel.wover.portal.api.PortalDefinition;
import de.seltavel.wover.portal.api.PortalSize;
import de.seltavel.wover.portal.api.WoverPortalBlock;
import de.seltavel.wover.portal.api.ignition.PortalIgnition;
import de.seltavel.wover.portal.api.shape.PortalCell;
import de.seltavel.wover.portal.api.shape.PortalOrientation;
import de.seltavel.wover.portal.api.shape.PortalVariant;
import de.seltavel.wover.portal.api.shape.PortalVariants;
import de.seltavel.wover.portal.impl.ignition.ClosedIgnition;
import de.seltavel.wover.portal.impl.ignition.FireIgnition;
import de.seltavel.wover.portal.impl.ignition.FluidIgnition;
import de.seltavel.wover.portal.impl.ignition.KeystoneIgnition;
import de.seltavel.wover.portal.impl.ignition.UseItemIgnition;

import it.unimi.dsi.fastutil.objects.Reference2BooleanMap;
import it.unimi.dsi.fastutil.objects.Reference2BooleanOpenHashMap;
import it.unimi.dsi.fastutil.objects.ReferenceOpenHashSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;

import org.jetbrains.annotations.Nullable;

/**
 * One portal definition, with everything resolved to Java {@code Block}s or
 * precompiled once. Built by {@link PortalIndex}.
 */
public final class PortalRuntime {
    private static final Direction.Axis[] VERTICAL = {Direction.Axis.X, Direction.Axis.Z};
    private static final Direction.Axis[] HORIZONTAL = {Direction.Axis.Y};
    private static final AnchorPlan[] NO_PLANS = new AnchorPlan[0];

    public final ResourceKey<PortalDefinition> key;
    public final PortalDefinition definition;
    /** Position in the global list (priority desc, then id). */
    public final int rank;
    public final WoverPortalBlock portalBlock;
    /** The interior axes this portal can fill: {X,Z} vertical, {Y} horizontal. */
    public final Direction.Axis[] axes;

    public final boolean fire;
    public final boolean closed;
    public final boolean keystoneIgnition;
    public final FluidIgnition[] fluids;
    public final UseItemIgnition[] useItems;

    /** The frame palette, frozen to Java blocks. */
    public final Set<Block> frameBlocks;
    /** frame + keystone: every block that can be part of the structure. */
    public final Set<Block> frameLikeBlocks;
    /** keystone only. */
    public final Set<Block> keystoneBlocks;
    /** The explicitly declared interior palette, or {@code null} = "air or Fire". */
    @Nullable
    public final Set<Block> interiorBlocks;

    @Nullable
    public final PortalVariants variants;
    /**
     * Keystone anchor plans per axis (index = axis ordinal); empty unless the
     * portal has a keystone ignition and variants.
     */
    private final AnchorPlan[][] keystonePlans = new AnchorPlan[3][];
    /** Closed shapes from the variants; only with a closed ignition. */
    @Nullable
    public final ClosedPlans closedPlans;
    /** Neighbour positions that can affect a closed shape. */
    public final int closedCubeMask;
    /* The fill search area from the Variants, else from the size envelope,
     * per axis ordinal. */
    private final int[] fillMaxA = new int[3];
    private final int[] fillMaxB = new int[3];

    private final boolean anyDimension;
    private final Set<ResourceKey<Level>> dimensions;
    @Nullable
    private final BiomePredicate biomes;
    private final Reference2BooleanMap<Holder<Biome>> biomeCache = new Reference2BooleanOpenHashMap<>();

    /** Collapse-effect debounce state. */
    private long lastCollapseTick = Long.MIN_VALUE;
    @Nullable
    private ResourceKey<Level> lastCollapseLevel;

    public PortalRuntime(
            ResourceKey<PortalDefinition> key,
            PortalDefinition definition,
            int rank,
            WoverPortalBlock portalBlock,
            Set<Block> frameBlocks,
            Set<Block> keystoneBlocks,
            @Nullable Set<Block> interiorBlocks
    ) {
        this.key = key;
        this.definition = definition;
        this.rank = rank;
        this.portalBlock = portalBlock;
        // The shared static arrays are used by every runtime, so writing into axes would change
        // every portal.
        this.axes = definition.orientation() == PortalOrientation.VERTICAL ? VERTICAL : HORIZONTAL;

        this.keystoneBlocks = keystoneBlocks;
        this.frameBlocks = frameBlocks;
        Set<Block> both = new ReferenceOpenHashSet<>(frameBlocks);
        both.addAll(keystoneBlocks);
        this.frameLikeBlocks = both;
        this.interiorBlocks = interiorBlocks;

        // Fold the triggers once. Unknown triggers are ignored.
        boolean fire = false, closed = false, keystone = false;
        List<FluidIgnition> fluids = new ArrayList<>();
        List<UseItemIgnition> useItems = new ArrayList<>();
        for (PortalIgnition ig : definition.ignition()) {
            if (ig instanceof FireIgnition) fire = true;
            else if (ig instanceof ClosedIgnition) closed = true;
            else if (ig instanceof KeystoneIgnition) keystone = true;
            else if (ig instanceof FluidIgnition f) fluids.add(f);
            else if (ig instanceof UseItemIgnition u) useItems.add(u);
        }
        this.fire = fire;
        this.closed = closed;
        this.keystoneIgnition = keystone;
        this.fluids = fluids.toArray(new FluidIgnition[0]);
        this.useItems = useItems.toArray(new UseItemIgnition[0]);

        this.variants = definition.variants().orElse(null);

        // Closed plans need variants to compile from.
        this.closedPlans = closed && variants != null ? ClosedPlans.of(variants) : null;
        int cube = 0;
        // The mask stays 0 unless the portal has a closed ignition.
        if (closed) for (Direction.Axis axis : axes) cube |= NeighbourSignature.needed(axis);
        this.closedCubeMask = cube;

        for (Direction.Axis axis : axes) {
            int ordinal = axis.ordinal();
            // Only the axes this portal fills are set. For other axes keystonePlans returns null
            // and fillMaxA/fillMaxB return 0.
            keystonePlans[ordinal] = NO_PLANS;

            if (variants != null) {
                // Starting at 1 keeps the search area at least 1 x 1, even when no variant uses
                // this axis.
                int ma = 1, mb = 1;
                for (PortalVariant v : variants.all()) {
                    if (v.axis() != axis) continue;
                    ma = Math.max(ma, v.interior().width());
                    mb = Math.max(mb, v.interior().height());
                }
                fillMaxA[ordinal] = ma;
                fillMaxB[ordinal] = mb;
                // Keystone plans are built only when variants exist. Otherwise the entry stays
                // NO_PLANS.
                if (keystoneIgnition) keystonePlans[ordinal] = buildKeystonePlans(variants, axis);
            } else {
                // Without variants, the size envelope bounds the fill.
                PortalSize s = definition.sizeOrDefault();
                fillMaxA[ordinal] = s.maxWidth();
                fillMaxB[ordinal] = s.maxHeight();
            }
        }

        // This is taken before the destination is added, so an empty source list means any
        // dimension and the added destination matters only when a list is given.
        this.anyDimension = definition.source().dimensions().isEmpty();
        Set<ResourceKey<Level>> dims = new HashSet<>(definition.source().dimensions());
        // The destination dimension is always an allowed source.
        dims.add(definition.destination().dimension());
        this.dimensions = dims;

        this.biomes = definition.source().biomes().orElse(null);
    }

    /** The keystone cells across all shapes of this axis, one plan each. */
    private static AnchorPlan[] buildKeystonePlans(PortalVariants variants, Direction.Axis axis) {
        List<AnchorPlan> out = new ArrayList<>();
        for (PortalVariant v : variants.all()) {
            if (v.axis() != axis) continue;
            // One plan per keystone cell, row by row. Variants without keystone cells add nothing,
            // so the result may be empty.
            for (int b = 0; b < v.height(); b++) {
                for (int a = 0; a < v.width(); a++) {
                    if (v.cell(a, b) == PortalCell.KEYSTONE) out.add(AnchorPlan.of(v, a, b));
                }
            }
        }
        return out.toArray(NO_PLANS);
    }

    public boolean isFrameLike(BlockState state) {
        return frameLikeBlocks.contains(state.getBlock());
    }

    public boolean isKeystone(BlockState state) {
        return keystoneBlocks.contains(state.getBlock());
    }

    public boolean isFrame(BlockState state) {
        return frameBlocks.contains(state.getBlock());
    }

    /**
     * The interior test. With an explicit {@code interior} set: exactly those
     * blocks. Without one: air or Fire.
     */
    public boolean isInterior(BlockState state) {
        if (interiorBlocks != null) return interiorBlocks.contains(state.getBlock());
        return state.isAir() || state.is(BlockTags.FIRE);
    }

    /** 0 = foreign, 1 = frame-like, 2 = interior. Checked in this fixed order. */
    public int classify(BlockState state) {
        // Frame-like is tested first, so a block that is both in the frame set and in the interior
        // set classifies as 1, while kindOf reports 3 for it.
        if (frameLikeBlocks.contains(state.getBlock())) return 1;
        return isInterior(state) ? 2 : 0;
    }

    /** Which classes this state is in, as bits: 1 = frame, 2 = interior, 4 = keystone. */
    public int kindOf(BlockState state) {
        Block b = state.getBlock();
        int k = 0;
        if (frameBlocks.contains(b)) k |= 1;
        if (keystoneBlocks.contains(b)) k |= 4;
        if (isInterior(state)) k |= 2;
        return k;
    }

    /** Same frame-like block set and same interior set as the other portal. */
    public boolean sameClassification(PortalRuntime other) {
        // Null interior sets are equal only to each other, so a default-interior portal never
        // matches one with an explicit palette.
        return other == this || (frameLikeBlocks.equals(other.frameLikeBlocks)
                                 && Objects.equals(interiorBlocks, other.interiorBlocks));
    }

    /** First matching fluid ignition, or null. */
    @Nullable
    public FluidIgnition fluidIgnition(Fluid fluid) {
        for (FluidIgnition f : fluids) {
            // The first fluid ignition in definition order wins when several accept the same
            // fluid.
            if (f.fluid().contains(fluid.builtInRegistryHolder())) return f;
        }
        return null;
    }

    @Nullable
    public UseItemIgnition useItemIgnition(ItemStack stack) {
        for (UseItemIgnition u : useItems) {
            if (stack.is(u.item())) return u;
        }
        return null;
    }

    public AnchorPlan[] keystonePlans(Direction.Axis axis) {
        return keystonePlans[axis.ordinal()];
    }

    public int fillMaxA(Direction.Axis axis) {
        return fillMaxA[axis.ordinal()];
    }

    public int fillMaxB(Direction.Axis axis) {
        return fillMaxB[axis.ordinal()];
    }

    /** The rectangle check: does a {@code w x h} fill fit the size envelope? */
    public boolean fitsSize(Direction.Axis axis, int w, int h) {
        PortalSize s = definition.sizeOrDefault();
        if (w >= s.minWidth() && h >= s.minHeight() && w <= s.maxWidth() && h <= s.maxHeight()) return true;
        // Only a horizontal portal may also match with width and height swapped. With min 2x3 and
        // max 4x5, w=5 and h=3 fails the first test but passes here.
        return axis == Direction.Axis.Y && h >= s.minWidth() && w >= s.minHeight()
               && h <= s.maxWidth() && w <= s.maxHeight();
    }

    /** {@code false} if the source level/biome is not allowed. */
    public boolean allowsSource(ServerLevel level, BlockPos pos) {
        if (!anyDimension && !dimensions.contains(level.dimension())) return false;
        if (biomes == null) return true;

        Holder<Biome> biome = level.getBiome(pos);
        if (biomeCache.containsKey(biome)) return biomeCache.getBoolean(biome);
        ResourceKey<Biome> key = biome.unwrapKey().orElse(null);
        // A biome without a key, or without a context, is rejected and not cached, so it is looked
        // up again on the next call.
        if (key == null) return false;
        var ctx = BiomePredicate.Context.of(level.registryAccess(), key);
        if (ctx == null) return false;
        boolean result = biomes.test(ctx);
        // Only computed results are cached, keyed by holder identity. The cache lives as long as
        // this runtime, and each rebuild makes new runtimes.
        biomeCache.put(biome, result);
        return result;
    }

    /** Number of biome results this portal has cached. */
    public int cachedBiomes() {
        return biomeCache.size();
    }

    /** The collapse-effect debounce: {@code true} at most once per game tick and level. */
    public boolean claimCollapseEffect(ServerLevel level) {
        long tick = level.getGameTime();
        // lastCollapseLevel starts null, so the first call always returns true.
        if (tick == lastCollapseTick && level.dimension() == lastCollapseLevel) return false;
        lastCollapseTick = tick;
        lastCollapseLevel = level.dimension();
        return true;
    }

    @Override
    public String toString() {
        return "PortalRuntime[" + key.identifier() + "]";
    }
}
