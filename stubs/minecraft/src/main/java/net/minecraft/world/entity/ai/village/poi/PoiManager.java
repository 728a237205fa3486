// Stand-in for Minecraft (not served from Maven Central): the points of interest of a level, kept up to date as blocks are set.
package net.minecraft.world.entity.ai.village.poi;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

public class PoiManager {
    private final Map<Long, PoiRecord> records = new LinkedHashMap<>();

    /** Called by the level when a block changes. */
    public void blockChanged(BlockPos pos, BlockState oldState, BlockState newState) {
        Optional<Holder<PoiType>> oldType = PoiTypes.forState(oldState), newType = PoiTypes.forState(newState);
        if (oldType.equals(newType)) return;
        records.remove(pos.asLong());
        newType.ifPresent(type -> records.put(pos.asLong(), new PoiRecord(pos, type)));
    }

    /**
     * Does nothing in this stub, unlike Minecraft, which loads the point-of-interest sections
     * around the centre and checks their records against the blocks actually there.
     */
    public void ensureLoadedAndValid(LevelReader level, BlockPos center, int radius) {
    }

    public Stream<PoiRecord> getInSquare(Predicate<Holder<PoiType>> type, BlockPos center, int radius, Occupancy occupancy) {
        return records.values().stream().filter(r -> Math.abs(r.getPos().getX() - center.getX()) <= radius
                && Math.abs(r.getPos().getZ() - center.getZ()) <= radius && type.test(r.getPoiType()) && occupancy.test.test(r));
    }

    public Stream<PoiRecord> getInRange(Predicate<Holder<PoiType>> type, BlockPos center, int radius, Occupancy occupancy) {
        double r2 = (double) radius * radius;
        return getInSquare(type, center, radius, occupancy).filter(r -> r.getPos().distSqr(center) <= r2);
    }

    public Stream<PoiRecord> getInChunk(Predicate<Holder<PoiType>> type, ChunkPos chunk, Occupancy occupancy) {
        return records.values().stream().filter(r -> ChunkPos.containing(r.getPos()).equals(chunk) && type.test(r.getPoiType()) && occupancy.test.test(r));
    }

    public Optional<BlockPos> findClosest(Predicate<Holder<PoiType>> type, BlockPos center, int radius, Occupancy occupancy) {
        return getInRange(type, center, radius, occupancy).map(PoiRecord::getPos).min(Comparator.comparingDouble(p -> p.distSqr(center)));
    }

    public enum Occupancy {
        HAS_SPACE(PoiRecord::hasSpace), IS_OCCUPIED(PoiRecord::isOccupied), ANY(r -> true);

        public final Predicate<PoiRecord> test;

        Occupancy(Predicate<PoiRecord> test) {
            this.test = test;
        }
    }
}
