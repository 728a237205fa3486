/*
 * Supplies ground heights from the chunk generator's base heights for one chosen heightmap type.
 * origin reads a single column through BaseHeights.height. columns returns a per-column height
 * function: the shared provider when BaseHeights has one, otherwise a lambda that asks the
 * generator and caches each answer in a map owned by that lambda.
 */
package de.seltavel.wover.structure.api.structures.sdf;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.structure.impl.sdf.BaseHeights;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.function.IntBinaryOperator;

import net.minecraft.util.StringRepresentable;

/// terrain: the generator's own base heights - `surface` is the
/// WORLD_SURFACE_WG heightmap, `ocean_floor` the OCEAN_FLOOR_WG heightmap.
public record SdfHeightmapTerrain(Heightmap heightmap) implements SdfTerrain {
    /**
     * Pairs each serialized name with the worldgen heightmap type that is passed to the generator.
     */
    public enum Heightmap implements StringRepresentable {
        OCEAN_FLOOR("ocean_floor", net.minecraft.world.level.levelgen.Heightmap.Types.OCEAN_FLOOR_WG),
        SURFACE("surface", net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE_WG);

        public static final Codec<Heightmap> CODEC = StringRepresentable.fromEnum(Heightmap::values);
        private final String name;
        private final net.minecraft.world.level.levelgen.Heightmap.Types type;

        Heightmap(String name, net.minecraft.world.level.levelgen.Heightmap.Types type) {
            this.name = name;
            this.type = type;
        }

        public net.minecraft.world.level.levelgen.Heightmap.Types type() {
            return type;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    public static final SdfHeightmapTerrain SURFACE =
            new SdfHeightmapTerrain(Heightmap.SURFACE);
    public static final SdfHeightmapTerrain OCEAN_FLOOR =
            new SdfHeightmapTerrain(Heightmap.OCEAN_FLOOR);

    /**
     * `heightmap` is optional, so an empty object decodes to a terrain equal to SURFACE.
     */
    public static final MapCodec<SdfHeightmapTerrain> MAP =
            RecordCodecBuilder
                    .<SdfHeightmapTerrain>mapCodec(i -> i.group(
                                    Heightmap.CODEC.optionalFieldOf("heightmap", Heightmap.SURFACE)
                                            .forGetter(SdfHeightmapTerrain::heightmap))
                            .apply(i, SdfHeightmapTerrain::new));

    @Override
    public String type() {
        return "heightmap";
    }

    @Override
    public MapCodec<? extends SdfTerrain> codec() {
        return MAP;
    }

    @Override
    public int origin(Level level, int x, int z, int near, long salt) {
        // `near` and `salt` are ignored; the origin is just the base height of column (x, z).
        return BaseHeights.height(level.generator(), level.heights(), level.randomState(), heightmap.type(), x, z);
    }

    @Override
    public IntBinaryOperator columns(Level level, int originX, int originZ, int origin) {
        // Use the shared height provider when one is available.
        IntBinaryOperator shared = BaseHeights.shared(level.generator(), level.heights(),
                level.randomState(), heightmap.type());
        // A null from BaseHeights.shared means there is no shared provider, so the local cache
        // below is built instead.
        if (shared != null) return shared;
        // Otherwise base heights are cached per column so repeated reads
        // don't recompute them.
        Long2IntOpenHashMap cache = new Long2IntOpenHashMap();
        return (x, z) -> {
            // Packs x into the high 32 bits and z into the low 32 bits. Masking z stops a negative
            // z from sign-extending over x; for example, x=1, z=-1 gives 0x00000001FFFFFFFF.
            long key = (((long) x) << 32) ^ (z & 0xFFFFFFFFL);
            // containsKey is checked first because a missing key reads as the map's default of 0,
            // which would be mistaken for a real height of 0.
            if (cache.containsKey(key)) return cache.get(key);
            int h = level.generator().getBaseHeight(x, z, heightmap.type(),
                    level.heights(), level.randomState());
            cache.put(key, h);
            return h;
        };
    }

    @Override
    public boolean followsOrigin() {
        return false;
    }

    @Override
    public Adaptation adaptation() {
        return Adaptation.OPEN_COLUMN;
    }
}
