package de.seltavel.wover.block.api.redstone;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongList;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.LongPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/**
 * The mapping of which lamp obeys which controller, held in memory per level.
 */
public final class DiscoNetworks {
    public record Claim(long controller, int distance) {
    }

    /** One map per level, discarded with it. */
    private static final Map<ServerLevel, Long2ObjectMap<Claim>> CLAIMS = new WeakHashMap<>();

    private DiscoNetworks() {
    }

    private static Long2ObjectMap<Claim> claims(ServerLevel level) {
        return CLAIMS.computeIfAbsent(level, key -> new Long2ObjectOpenHashMap<>());
    }

    public static @Nullable Claim claimOf(ServerLevel level, BlockPos lamp) {
        // This uses get rather than computeIfAbsent, so a lookup on a level with no claims creates
        // no map.
        Long2ObjectMap<Claim> claims = CLAIMS.get(level);
        return claims == null ? null : claims.get(lamp.asLong());
    }

    public static boolean isDriven(ServerLevel level, BlockPos lamp) {
        return claimOf(level, lamp) != null;
    }

    /**
     * Claims a lamp for a controller, nearest first; on a tie the controller with the lower packed
     * position keeps it. A controller that loses its lamp is marked dirty.
     */
    static boolean claim(ServerLevel level, BlockPos lamp, BlockPos controller, int distance) {
        Long2ObjectMap<Claim> claims = claims(level);
        Claim had = claims.get(lamp.asLong());
        // When the same controller claims again, only the distance is updated.
        if (had != null && had.controller() != controller.asLong()) {
            // The nearer claim wins. At equal distance the lower packed position wins, so the
            // outcome does not depend on the order of claims.
            if (had.distance() < distance || (had.distance() == distance && had.controller() < controller.asLong())) {
                return false;
            }
            // The losing controller has to rebuild its network without this lamp.
            markDirty(level, BlockPos.of(had.controller()));
        }
        claims.put(lamp.asLong(), new Claim(controller.asLong(), distance));
        return true;
    }

    /** Drops a controller's claims, leaving out the ones it is keeping, and reports what it freed. */
    static LongList release(ServerLevel level, BlockPos controller, LongPredicate keep) {
        LongList released = new LongArrayList();
        Long2ObjectMap<Claim> claims = CLAIMS.get(level);
        if (claims == null) return released;
        long owner = controller.asLong();
        // Entries are removed while iterating, and the freed positions are collected for a later
        // refresh.
        claims.long2ObjectEntrySet().removeIf(e -> {
            if (e.getValue().controller() != owner || keep.test(e.getLongKey())) return false;
            released.add(e.getLongKey());
            return true;
        });
        return released;
    }

    /** A controller has gone: its lamps must start at once. */
    static void controllerRemoved(ServerLevel level, BlockPos controller) {
        // Nothing is kept, so every lamp this controller held is freed.
        refresh(level, release(level, controller, pos -> false));
    }

    /** Puts freed lamps into the state of their new power situation. */
    static void refresh(ServerLevel level, LongList lamps) {
        for (long at : lamps) {
            BlockPos pos = BlockPos.of(at);
            // Skips a lamp that was claimed again since its release, and any position that no
            // longer holds a plain lamp.
            if (isDriven(level, pos)) continue;
            if (!(level.getBlockState(pos).getBlock() instanceof DiscoLampBlock lamp)) continue;
            if (lamp instanceof DiscoControllerBlock) continue;
            lamp.refresh(level, pos);
        }
    }

    /**
     * A lamp was placed: the controller of each claimed neighbour, and any controller beside it,
     * is marked dirty.
     */
    static void lampPlaced(ServerLevel level, BlockPos lamp) {
        for (Direction d : Direction.values()) {
            BlockPos next = lamp.relative(d);
            Claim claim = claimOf(level, next);
            // The neighbour may itself be a controller. markDirty ignores positions without a
            // controller entity.
            if (claim != null) markDirty(level, BlockPos.of(claim.controller()));
            else markDirty(level, next);
        }
    }

    /**
     * A lamp is gone: its claim is dropped and the controller that held it is marked dirty.
     */
    static void lampRemoved(ServerLevel level, BlockPos lamp) {
        Long2ObjectMap<Claim> claims = CLAIMS.get(level);
        Claim claim = claims == null ? null : claims.remove(lamp.asLong());
        if (claim != null) markDirty(level, BlockPos.of(claim.controller()));
    }

    private static void markDirty(ServerLevel level, BlockPos controller) {
        // A controller in an unloaded chunk is not loaded just to mark it.
        if (!level.isLoaded(controller)) return;
        if (level.getBlockEntity(controller) instanceof DiscoControllerBlockEntity entity) {
            entity.markNetworkDirty();
        }
    }
}
