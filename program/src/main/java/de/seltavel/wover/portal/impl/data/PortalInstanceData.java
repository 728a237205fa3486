package de.seltavel.wover.portal.impl.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.entrypoint.LibWoverPortal;
import de.seltavel.wover.portal.api.PortalDefinition;
import de.seltavel.wover.portal.api.PortalRegistry;
import de.seltavel.wover.portal.api.link.PortalRect;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jetbrains.annotations.Nullable;

/**
 * The saved record of every portal that has been ignited.
 *
 * <p>One entry per portal - the portal definition, its axis, and the blocks
 * it occupies - indexed by chunk for position lookups.
 */
public final class PortalInstanceData extends SavedData {

    /**
     * One ignited portal.
     *
     * @param key       the {@link PortalDefinition} it instantiates
     * @param axis      the portal's axis, {@link Direction.Axis#Y} for a horizontal one
     * @param min       the inclusive bounding box of its blocks
     * @param max       see {@link #min}
     * @param variant   the portal's variant, {@code -1} when it has none
     */
    public record Instance(
            ResourceKey<PortalDefinition> key,
            Direction.Axis axis,
            BlockPos min, BlockPos max, int variant
    ) {
        /**
         * A missing "variant" field loads as -1, the value for no variant.
         */
        public static final Codec<Instance> CODEC = RecordCodecBuilder.create(
                i -> i.group(
                        ResourceKey.codec(PortalRegistry.PORTAL_REGISTRY).fieldOf("definition").forGetter(Instance::key),
                        Direction.Axis.CODEC.fieldOf("axis").forGetter(Instance::axis),
                        BlockPos.CODEC.fieldOf("min").forGetter(Instance::min),
                        BlockPos.CODEC.fieldOf("max").forGetter(Instance::max),
                        Codec.INT.optionalFieldOf("variant", -1).forGetter(Instance::variant)
                ).apply(i, Instance::new));

        /** @return whether {@code pos} lies inside the box */
        public boolean contains(BlockPos pos) {
            // Both corners are inclusive on every axis.
            return pos.getX() >= min.getX() && pos.getX() <= max.getX()
                    && pos.getY() >= min.getY() && pos.getY() <= max.getY()
                    && pos.getZ() >= min.getZ() && pos.getZ() <= max.getZ();
        }

        /** The portal rectangle around the box. */
        public PortalRect rect() {
            return PortalRect.around(axis, min, max);
        }

        /** @return whether the two boxes share an axis and at least one block */
        boolean overlaps(Instance o) {
            // Boxes on different axes never overlap, even when they share blocks.
            return axis == o.axis
                    && min.getX() <= o.max.getX() && max.getX() >= o.min.getX()
                    && min.getY() <= o.max.getY() && max.getY() >= o.min.getY()
                    && min.getZ() <= o.max.getZ() && max.getZ() >= o.min.getZ();
        }
    }

    /**
     * A missing "portals" list loads as an empty record.
     */
    public static final Codec<PortalInstanceData> CODEC = RecordCodecBuilder.create(
            i -> i.group(
                    Instance.CODEC.listOf().optionalFieldOf("portals", List.of()).forGetter(PortalInstanceData::all)
            ).apply(i, PortalInstanceData::new));

    public static final SavedDataType<PortalInstanceData> TYPE = new SavedDataType<>(
            LibWoverPortal.C.id("portal_instances"),
            PortalInstanceData::new,
            CODEC,
            DataFixTypes.LEVEL
    );

    /**
     * Each instance is listed under every chunk column its box touches. Lookups by position
     * therefore only need the chunk of that position.
     */
    private final Long2ObjectOpenHashMap<List<Instance>> byChunk = new Long2ObjectOpenHashMap<>();
    private final List<Instance> all = new ArrayList<>();

    public PortalInstanceData() {
    }

    /**
     * Loaded entries go through insert, not add, so overlapping entries are kept as they were
     * saved.
     */
    private PortalInstanceData(List<Instance> instances) {
        for (final var i : instances) insert(i);
    }

    /** The per-{@link ServerLevel} record, created on first use. */
    public static PortalInstanceData of(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }


    /** A copy of every recorded instance. */
    public List<Instance> all() {
        // Callers get a copy, so changing it leaves the record and the chunk index unchanged.
        return new ArrayList<>(all);
    }

    public int size() {
        return all.size();
    }


    private void insert(Instance inst) {
        all.add(inst);
        // An arithmetic shift floors toward negative infinity. For example, x = -1 gives chunk -1,
        // and a box from x = 14 to x = 17 covers chunks 0 and 1.
        final int cx0 = inst.min.getX() >> 4, cx1 = inst.max.getX() >> 4;
        final int cz0 = inst.min.getZ() >> 4, cz1 = inst.max.getZ() >> 4;
        for (int cx = cx0; cx <= cx1; cx++) {
            for (int cz = cz0; cz <= cz1; cz++) {
                byChunk.computeIfAbsent(ChunkPos.pack(cx, cz), k -> new ArrayList<>(2)).add(inst);
            }
        }
    }

    private void drop(Instance inst) {
        // Record equality compares values, so this removes the first equal entry.
        all.remove(inst);
        final int cx0 = inst.min.getX() >> 4, cx1 = inst.max.getX() >> 4;
        final int cz0 = inst.min.getZ() >> 4, cz1 = inst.max.getZ() >> 4;
        for (int cx = cx0; cx <= cx1; cx++) {
            for (int cz = cz0; cz <= cz1; cz++) {
                final long k = ChunkPos.pack(cx, cz);
                final List<Instance> l = byChunk.get(k);
                if (l != null) {
                    l.remove(inst);
                    // Empty lists are removed so the index does not keep a key for every chunk
                    // that ever held a portal.
                    if (l.isEmpty()) byChunk.remove(k);
                }
            }
        }
    }

    /**
     * Records a freshly ignited portal, marking the record dirty.
     *
     * <p>Any previously recorded instance overlapping the new one on the same
     * axis is replaced.
     *
     * @return the stored entry
     */
    public Instance add(ResourceKey<PortalDefinition> key, Direction.Axis axis, BlockPos min, BlockPos max, int variant) {
        // Immutable copies keep later changes to a caller's mutable positions out of the record.
        final var inst = new Instance(key, axis, min.immutable(), max.immutable(), variant);
        // The list is iterated as a copy because drop removes entries from all.
        for (final var o : new ArrayList<>(all)) {
            if (o.overlaps(inst)) drop(o);
        }
        insert(inst);
        setDirty();
        return inst;
    }

    /** @return every instance containing {@code pos} (usually zero or one) */
    public List<Instance> at(BlockPos pos) {
        // Only the chunk of pos is read, which is enough because insert registers an instance in
        // every chunk its box covers.
        final List<Instance> l = byChunk.get(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4));
        if (l == null) return List.of();
        List<Instance> out = null;
        for (final var i : l) {
            if (!i.contains(pos)) continue;
            // The list is created only on the first match, so the common miss returns the shared
            // empty list.
            if (out == null) out = new ArrayList<>(1);
            out.add(i);
        }
        return out == null ? List.of() : out;
    }

    /** @return the first instance containing {@code pos}, {@code null} if none */
    public @Nullable Instance first(BlockPos pos) {
        final List<Instance> l = at(pos);
        return l.isEmpty() ? null : l.get(0);
    }

    /**
     * Forgets every instance containing {@code pos}.
     *
     * @return how many instances were removed
     */
    public int removeAt(BlockPos pos) {
        final List<Instance> l = at(pos);
        if (l.isEmpty()) return 0;
        for (final var i : new ArrayList<>(l)) drop(i);
        // The record is marked dirty only when something was actually removed.
        setDirty();
        return l.size();
    }

    /** @return every instance of the given definition */
    public Collection<Instance> of(ResourceKey<PortalDefinition> key) {
        final List<Instance> out = new ArrayList<>();
        for (final var i : all) {
            // This is a linear scan over all instances, because the index is by chunk, not by
            // definition.
            if (i.key.equals(key)) out.add(i);
        }
        return out;
    }
}
