package de.seltavel.wover.story.impl;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.api.MapAround;

import java.util.ArrayDeque;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.jetbrains.annotations.ApiStatus;

/**
 * Maps handed out by the story: where their mark goes, and a hand-drawn looking sketch of the
 * biomes around it.
 */
@ApiStatus.Internal
public final class StoryMaps {
    /** The grid step, in blocks, at which biomes are sampled around a target. */
    static final int STEP = 16;

    /** The width and height of a vanilla map, in pixels. */
    static final int SIZE = 128;

    private StoryMaps() {
    }

    /**
     * Picks the spot a map marks near {@code target}, sampling biomes at the height of the
     * target, and logs where it ended up.
     */
    public static BlockPos spot(ServerLevel level, BlockPos target, MapAround around, int seed) {
        // Biomes are sampled at the target's height.
        int y = target.getY();
        // Biomes are compared by key; every holder without a key maps to null, and all of these
        // count as one biome.
        BlockPos spot = spot(target, around, seed, (x, z) -> level.getBiome(new BlockPos(x, y, z))
                .unwrapKey()
                .orElse(null));
        LibWoverStory.C.LOG.info(
                "The mark of a map near {} is at {} ({} blocks off)",
                target.toShortString(),
                spot.toShortString(),
                Math.round(Math.sqrt(spot.distSqr(target)))
        );
        return spot;
    }

    static BlockPos spot(BlockPos target, MapAround around, int seed, java.util.function.BiFunction<Integer, Integer, Object> biome) {
        if (around.biome()) {
            // A reach of 640 blocks is 40 steps each way, an 81 by 81 grid.
            Optional<BlockPos> centre = biomeCentre(target, 640, biome);
            // The centre is used only if it is at least half the distance away; distance 500 needs
            // 250 blocks, compared squared as 62500.
            double least = around.distance() / 2d;
            if (centre.isPresent() && centre.get().distSqr(target) >= least * least) {
                return centre.get();
            }
            // No usable biome centre: fall back to a fixed offset from the target.
            LibWoverStory.C.LOG.info(
                    "The biome at {} reaches further than {} blocks, the mark of the map is {} blocks off",
                    target.toShortString(),
                    640,
                    around.distance()
            );
        }
        return off(target, around.distance(), seed);
    }

    /**
     * A point {@code distance} blocks from {@code target}, in a direction derived from
     * {@code seed}.
     */
    static BlockPos off(BlockPos target, int distance, int seed) {
        // floorMod keeps the angle in 0..359 even for negative or overflowing seeds. Seed 1 gives
        // 48 degrees; at distance 100 the offset is (67, 0, 74). Y is unchanged.
        double angle = Math.floorMod(seed * 31 + 17, 360) * Math.PI / 180d;
        return target.offset(
                (int) Math.round(Math.cos(angle) * distance),
                0,
                (int) Math.round(Math.sin(angle) * distance)
        );
    }

    /**
     * The centre of the connected patch of the target's biome, sampled every {@link #STEP}
     * blocks: the patch cell closest to the patch's centroid.
     *
     * Empty if the patch reaches the edge of {@code reach}.
     */
    static Optional<BlockPos> biomeCentre(
            BlockPos target,
            int reach,
            java.util.function.BiFunction<Integer, Integer, Object> biome
    ) {
        // Integer division: a reach under STEP makes n zero, and the target cell itself then
        // counts as an edge.
        int n = reach / STEP;
        int side = 2 * n + 1;
        Object home = biome.apply(target.getX(), target.getZ());

        // Breadth-first flood fill over the sampling grid, starting at the target.
        boolean[] seen = new boolean[side * side];
        // Marks the cells of the patch, for the centroid search below.
        boolean[] in = new boolean[side * side];
        ArrayDeque<int[]> open = new ArrayDeque<>();
        open.add(new int[]{0, 0});
        seen[n * side + n] = true;

        long sumX = 0;
        long sumZ = 0;
        int count = 0;

        while (!open.isEmpty()) {
            int[] c = open.poll();
            // Cells of another biome are not expanded, so the fill stays within the 4-connected
            // patch.
            if (!Objects.equals(biome.apply(target.getX() + c[0] * STEP, target.getZ() + c[1] * STEP), home)) {
                continue;
            }
            // This test also keeps every neighbour queued below within -n..n, so the index k stays
            // in the arrays.
            if (Math.abs(c[0]) == n || Math.abs(c[1]) == n) {
                // The patch touches the edge of the searched area.
                return Optional.empty();
            }
            in[(c[1] + n) * side + c[0] + n] = true;
            sumX += c[0];
            sumZ += c[1];
            count++;

            for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                int x = c[0] + d[0];
                int z = c[1] + d[1];
                int k = (z + n) * side + x + n;
                if (!seen[k]) {
                    seen[k] = true;
                    open.add(new int[]{x, z});
                }
            }
        }

        if (count == 0) {
            return Optional.empty();
        }

        // The patch cell closest to the centroid.
        double mx = (double) sumX / count;
        double mz = (double) sumZ / count;
        int bestI = 0;
        int bestJ = 0;
        double best = Double.MAX_VALUE;
        for (int j = -n; j <= n; j++) {
            for (int i = -n; i <= n; i++) {
                if (in[(j + n) * side + i + n]) {
                    double d = (i - mx) * (i - mx) + (j - mz) * (j - mz);
                    if (d < best) {
                        best = d;
                        bestI = i;
                        bestJ = j;
                    }
                }
            }
        }

        return Optional.of(target.offset(bestI * STEP, 0, bestJ * STEP));
    }

    /**
     * Creates a locked map centred on {@code centre} at the given scale and paints it as a
     * sketch of the biomes around it.
     */
    public static ItemStack sketch(ServerLevel level, BlockPos centre, byte scale) {
        MapItemSavedData data = MapItemSavedData.createFresh(
                centre.getX(),
                centre.getZ(),
                scale,
                true,
                true,
                level.dimension()
        ).locked();
        MapId id = level.getFreeMapId();
        level.setMapData(id, data);

        ItemStack map = new ItemStack(Items.FILLED_MAP);
        map.set(DataComponents.MAP_ID, id);

        // Blocks per pixel: scale 0 gives 1, scale 4 gives 16, so the map spans 128 * 16 = 2048
        // blocks.
        int blocks = 1 << scale;
        int y = centre.getY();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        @SuppressWarnings("unchecked") Holder<Biome>[] biomes = new Holder[SIZE * SIZE];
        for (int pz = 0; pz < SIZE; pz++) {
            for (int px = 0; px < SIZE; px++) {
                // Uses the centre held by the map data, which createFresh aligns to the map grid;
                // pixels 0..127 map to offsets -64..63 from it.
                pos.set(data.centerX + (px - 64) * blocks, y, data.centerZ + (pz - 64) * blocks);
                biomes[pz * SIZE + px] = level.getBiome(pos);
            }
        }

        byte[] colors = paint((px, pz) -> biomes[pz * SIZE + px]);
        for (int pz = 0; pz < SIZE; pz++) {
            for (int px = 0; px < SIZE; px++) {
                data.setColor(px, pz, colors[pz * SIZE + px]);
            }
        }
        return map;
    }

    // The palette of the sketch: parchment tones and ink, as packed map colour ids.
    private static final byte PAPER = MapColor.SAND.getPackedId(MapColor.Brightness.NORMAL);
    private static final byte PAPER_LIGHT = MapColor.SAND.getPackedId(MapColor.Brightness.HIGH);

    private static final byte PAPER_DARK = MapColor.SAND.getPackedId(MapColor.Brightness.LOW);
    private static final byte INK = MapColor.TERRACOTTA_BROWN.getPackedId(MapColor.Brightness.LOW);
    private static final byte INK_LIGHT = MapColor.WOOD.getPackedId(MapColor.Brightness.NORMAL);

    /**
     * Paints the sketch, asking the biome holders themselves for their tags.
     */
    static byte[] paint(BiFunction<Integer, Integer, Holder<Biome>> biomes) {
        return paint(biomes, Holder::is);
    }

    /**
     * Paints the sketch: parchment with waves on water, peaks on mountains and hills, tree
     * marks on forests, ink lines between biomes, and a frame.
     */
    static byte[] paint(BiFunction<Integer, Integer, Holder<Biome>> biomes, Look look) {
        byte[] out = new byte[SIZE * SIZE];
        Holder<Biome>[] b = smooth(biomeGrid(biomes));

        for (int pz = 0; pz < SIZE; pz++) {
            for (int px = 0; px < SIZE; px++) {
                Holder<Biome> here = b[pz * SIZE + px];
                // Parchment grain.
                int grain = Math.floorMod(px * 73 + pz * 151 + px * pz * 7, 23);
                byte c = grain == 0 ? PAPER_LIGHT : grain == 1 ? PAPER_DARK : PAPER;

                // Water is tested first, so a biome carrying several tags takes the water pattern.
                if (look.is(here, BiomeTags.WATER_ON_MAP_OUTLINES)) {
                    // Broken wave lines.
                    if (Math.floorMod(pz + px / 3 % 2, 4) == 0 && Math.floorMod(px, 6) != 0) {
                        c = INK_LIGHT;
                    }
                } else if (look.is(here, BiomeTags.IS_MOUNTAIN) || look.is(here, BiomeTags.IS_HILL)) {
                    if (peak(px, pz)) {
                        c = INK;
                    }
                } else if (look.is(here, BiomeTags.IS_FOREST)
                        || look.is(here, BiomeTags.IS_TAIGA)
                        || look.is(here, BiomeTags.IS_JUNGLE)) {
                    // Tree marks on every fifth row, shifted from row to row.
                    int row = pz / 5;
                    if (pz % 5 == 0 && Math.floorMod(px + row * 3, 6) == 0) {
                        c = INK_LIGHT;
                    }
                }

                // An ink line where the biome changes to the right or below.
                boolean border = (px + 1 < SIZE && !same(here, b[pz * SIZE + px + 1]))
                        || (pz + 1 < SIZE && !same(here, b[(pz + 1) * SIZE + px]));
                // The border line overrides any pattern underneath.
                if (border) {
                    c = INK;
                }

                out[pz * SIZE + px] = c;
            }
        }
        // The frame: an ink edge and a light ink inner line.
        for (int k = 0; k < SIZE; k++) {
            frame(out, k, 0, INK);
            frame(out, k, SIZE - 1, INK);
            frame(out, 0, k, INK);
            frame(out, SIZE - 1, k, INK);

            if (k >= 2 && k < SIZE - 2) {
                frame(out, k, 2, INK_LIGHT);
                frame(out, k, SIZE - 3, INK_LIGHT);
                frame(out, 2, k, INK_LIGHT);
                frame(out, SIZE - 3, k, INK_LIGHT);
            }
        }
        // Parchment between the two frame lines.
        for (int k = 1; k < SIZE - 1; k++) {
            frame(out, k, 1, PAPER);
            frame(out, k, SIZE - 2, PAPER);
            frame(out, 1, k, PAPER);
            frame(out, SIZE - 2, k, PAPER);
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Holder<Biome>[] biomeGrid(BiFunction<Integer, Integer, Holder<Biome>> biomes) {
        Holder<Biome>[] b = new Holder[SIZE * SIZE];
        for (int pz = 0; pz < SIZE; pz++) {
            for (int px = 0; px < SIZE; px++) {
                b[pz * SIZE + px] = biomes.apply(px, pz);
            }
        }
        return b;
    }

    /**
     * Replaces a pixel by the first differing neighbour biome that at least five of its eight
     * neighbours share, so single stray pixels are not drawn.
     */
    static Holder<Biome>[] smooth(Holder<Biome>[] b) {
        // Votes are read from the unsmoothed grid, so one replacement never sways its neighbours
        // in the same pass. The outermost ring of pixels is never changed.
        Holder<Biome>[] out = b.clone();
        for (int pz = 1; pz < SIZE - 1; pz++) {
            for (int px = 1; px < SIZE - 1; px++) {
                Holder<Biome> here = b[pz * SIZE + px];
                // Five of eight neighbours is a majority, so at most one candidate can win and the
                // scan order has no effect.
                for (int k = 0; k < 9; k++) {
                    Holder<Biome> cand = b[(pz - 1 + k / 3) * SIZE + (px - 1 + k % 3)];
                    if (same(cand, here)) {
                        continue;
                    }
                    int votes = 0;
                    for (int m = 0; m < 9; m++) {
                        // m == 4 is the pixel itself, which does not vote.
                        if (m != 4 && same(b[(pz - 1 + m / 3) * SIZE + (px - 1 + m % 3)], cand)) {
                            votes++;
                        }
                    }
                    if (votes >= 5) {
                        out[pz * SIZE + px] = cand;
                        break;
                    }
                }
            }
        }
        return out;
    }

    private static boolean same(Holder<Biome> a, Holder<Biome> b) {
        // Holders without a key are the same only when they are the same object; null is the same
        // only as null.
        return a == b || (a != null && b != null && a.unwrapKey().isPresent() && a.unwrapKey().equals(b.unwrapKey()));
    }

    /**
     * Tests a biome against a tag.
     */
    interface Look {
        boolean is(Holder<Biome> biome, TagKey<Biome> tag);
    }

    /**
     * Which pixels of a mountain carry a small ink peak mark, staggered every second band.
     */
    private static boolean peak(int px, int pz) {
        // Draws a caret in each 8 by 8 tile: apex at (3, 3), then (2, 4) and (4, 4), then (1, 5)
        // and (5, 5). Every second band of eight rows is shifted by four columns.
        int row = Math.floorMod(pz, 8);
        int col = Math.floorMod(px + (pz / 8 % 2) * 4, 8);
        return (row == 3 && col == 3) || (row == 4 && (col == 2 || col == 4)) || (row == 5 && (col == 1 || col == 5));
    }

    private static void frame(byte[] out, int px, int pz, byte c) {
        // Arguments are x first, then row.
        out[pz * SIZE + px] = c;
    }
}
