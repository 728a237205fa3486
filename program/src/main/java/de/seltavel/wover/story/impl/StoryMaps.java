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

/// The maths behind directions-and-maps, kept apart from the world.
///
/// Reading a biome is the one thing that does need the server, so it comes in as a
/// [BiFunction].
@ApiStatus.Internal
public final class StoryMaps {
    private StoryMaps() {}

    /// Where the mark of a map near `centre` goes.
    ///
    /// When `around` asks for the biome and its middle can be found far enough off,
    /// the mark lands there; otherwise it lands `around` blocks from `centre`, in a
    /// direction fixed by the step.
    public static BlockPos spot(
            final ServerLevel level,
            final BlockPos centre,
            final MapAround around,
            final int stepIndex
    ) {
        // Biomes are read at the height of `centre` for every column, so the search follows the
        // surface layer `centre` stands on.
        final int surface = centre.getY();
        BlockPos spot = spot(
                centre,
                around,
                stepIndex,
                (x, z) -> level.getBiome(new BlockPos(x, surface, z)).unwrapKey().orElse(null)
        );
        LibWoverStory.C.LOG.info(
                "The mark of a map near {} is at {} ({} blocks off)",
                centre.toShortString(),
                spot.toShortString(),
                Math.round(Math.sqrt(spot.distSqr(centre)))
        );
        return spot;
    }

    /// The same choice, given only what it reads.
    static BlockPos spot(
            final BlockPos centre,
            final MapAround around,
            final int stepIndex,
            final BiFunction<Integer, Integer, Object> biomeAt
    ) {
        if (around.biome()) {
            // A reach of 640 blocks gives a radius of 40 cells, so the search grid is 81 × 81
            // cells.
            Optional<BlockPos> reached = biomeCentre(centre, 640, biomeAt);
            // The biome's middle is used only if it is at least half of `around.distance()` away.
            // Squared distances are compared to avoid a square root: a distance of 300 needs a
            // squared distance of at least 150² = 22500.
            if (reached.isPresent() && reached.get().distSqr(centre) >= squared(around.distance() / 2.0)) {
                return reached.get();
            }
            LibWoverStory.C.LOG.info(
                    "The biome at {} reaches further than {} blocks, the mark of the map is {} blocks off",
                    centre.toShortString(),
                    640,
                    around.distance()
            );
        }
        return off(centre, around.distance(), stepIndex);
    }

    /// `around` blocks from `centre`.
    ///
    /// The direction comes from the step index rather than from a random roll.
    static BlockPos off(final BlockPos centre, final int around, final int stepIndex) {
        // Each step turns 31° further, starting at 17°: step 0 points at 17°, step 1 at 48°, step
        // 2 at 79°. floorMod keeps negative step indices within 0..359.
        int degrees = Math.floorMod(stepIndex * 31 + 17, 360);
        double angle = degrees * Math.PI / 180.0;
        // For `around` 100 at 17°, cos ≈ 0.956 and sin ≈ 0.292, which gives an offset of (96, 29).
        int dx = (int) Math.round(Math.cos(angle) * around);
        int dz = (int) Math.round(Math.sin(angle) * around);
        return centre.offset(dx, 0, dz);
    }

    /// The middle of the biome `centre` stands in, within `reach` blocks.
    ///
    /// The biome is grown from `centre` in 16-block cells; the answer is the cell of
    /// the biome nearest to the mean of its cells. Empty when the biome reaches the
    /// edge of `reach`.
    static Optional<BlockPos> biomeCentre(
            final BlockPos centre,
            final int reach,
            final BiFunction<Integer, Integer, Object> biomeAt
    ) {
        // A reach below 16 gives a radius of 0. The start cell then already lies on the edge, so
        // the result is empty.
        final int radius = reach / 16;
        final int width = 2 * radius + 1;
        Object home = biomeAt.apply(centre.getX(), centre.getZ());
        boolean[] seen = new boolean[width * width];
        boolean[] stand = new boolean[width * width];
        ArrayDeque<int[]> open = new ArrayDeque<>();
        open.add(new int[]{0, 0});
        // Cells are marked when they are queued, not when they are taken out, so each cell enters
        // the queue at most once.
        seen[radius * width + radius] = true;
        long sumX = 0;
        long sumZ = 0;
        int size = 0;

        while (!open.isEmpty()) {
            int[] cell = open.poll();
            int u = cell[0];
            int v = cell[1];
            // A cell of another biome is neither counted nor grown from, so only the region
            // connected to `centre` is filled. A biome without a key reads as null, and null
            // matches null.
            if (!Objects.equals(biomeAt.apply(centre.getX() + 16 * u, centre.getZ() + 16 * v), home)) {
                continue;
            }
            // The edge test comes after the biome test, so a foreign cell on the edge does not end
            // the search. Cells that pass always lie inside the edge, so their neighbours' indices
            // stay within the arrays.
            if (Math.abs(u) == radius || Math.abs(v) == radius) {
                // The biome does not close inside the reach, so it has no middle here.
                return Optional.empty();
            }
            stand[(v + radius) * width + u + radius] = true;
            sumX += u;
            sumZ += v;
            size++;
            for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                int nu = u + d[0];
                int nv = v + d[1];
                int k = (nv + radius) * width + nu + radius;
                if (!seen[k]) {
                    seen[k] = true;
                    open.add(new int[]{nu, nv});
                }
            }
        }
        // Reached only if the lookup gives a different answer for the start cell than it gave for
        // `home`.
        if (size == 0) {
            return Optional.empty();
        }
        double meanX = sumX / (double) size;
        double meanZ = sumZ / (double) size;
        // The nearest member cell is chosen rather than the mean itself, so the mark lands inside
        // the biome even when its mean falls outside, as with a ring-shaped biome. With the strict
        // `<`, ties go to the first cell in row order.
        int bestU = 0;
        int bestV = 0;
        double bestDistance = Double.MAX_VALUE;
        for (int v = -radius; v <= radius; v++) {
            for (int u = -radius; u <= radius; u++) {
                if (stand[(v + radius) * width + u + radius]) {
                    double distance = (u - meanX) * (u - meanX) + (v - meanZ) * (v - meanZ);
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        bestU = u;
                        bestV = v;
                    }
                }
            }
        }
        // Cells are converted back to blocks: cell (2, −1) lies 32 blocks east and 16 north of
        // `centre`.
        return Optional.of(centre.offset(16 * bestU, 0, 16 * bestV));
    }

    private static double squared(final double value) {
        return value * value;
    }

    /// Creates a locked map around `centre` and paints a sketch of its biomes onto it.
    public static ItemStack sketch(
            final ServerLevel level,
            final BlockPos centre,
            final byte zoom
    ) {
        MapItemSavedData data = MapItemSavedData.createFresh(
                centre.getX(),
                centre.getZ(),
                zoom,
                true,
                true,
                level.dimension()
        ).locked();
        MapId id = level.getFreeMapId();
        level.setMapData(id, data);
        ItemStack map = new ItemStack(Items.FILLED_MAP);
        map.set(DataComponents.MAP_ID, id);
        // Blocks per pixel: zoom 0 gives 1, zoom 4 gives 16. A page therefore spans 128 × `step`
        // blocks.
        int step = 1 << zoom;
        int surface = centre.getY();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        // All biomes are read first, so `paint` works on plain data and never touches the level.
        Holder<Biome>[] reached = new Holder[SIZE * SIZE];
        for (int z = 0; z < SIZE; z++) {
            for (int x = 0; x < SIZE; x++) {
                // The map's own centre is used, not `centre`, so the pixels line up with the area
                // the saved map shows. Pixel 64 sits on that centre.
                at.set(data.centerX + (x - SIZE / 2) * step, surface, data.centerZ + (z - SIZE / 2) * step);
                reached[z * SIZE + x] = level.getBiome(at);
            }
        }
        byte[] pixels = paint((x, z) -> reached[z * SIZE + x]);
        for (int z = 0; z < SIZE; z++) {
            for (int x = 0; x < SIZE; x++) {
                data.setColor(x, z, pixels[z * SIZE + x]);
            }
        }
        return map;
    }

    /// How a biome is checked against a tag.
    interface Look {
        boolean is(Holder<Biome> biome, TagKey<Biome> tag);
    }

    private static final byte PAPER = MapColor.SAND.getPackedId(MapColor.Brightness.NORMAL);
    private static final byte PAPER_LIGHT = MapColor.SAND.getPackedId(MapColor.Brightness.HIGH);
    private static final byte PAPER_DARK = MapColor.SAND.getPackedId(MapColor.Brightness.LOW);
    private static final byte INK = MapColor.TERRACOTTA_BROWN.getPackedId(MapColor.Brightness.LOW);
    private static final byte INK_LIGHT = MapColor.WOOD.getPackedId(MapColor.Brightness.NORMAL);

    /// Paints a full sketch page from a biome lookup.
    static byte[] paint(final BiFunction<Integer, Integer, Holder<Biome>> biomeAt) {
        return paint(biomeAt, Holder::is);
    }

    /// Paints a full sketch page, testing tags through `look`.
    static byte[] paint(
            final BiFunction<Integer, Integer, Holder<Biome>> biomeAt,
            final Look look
    ) {
        byte[] pixels = new byte[SIZE * SIZE];
        // Outlines and patterns are drawn from the smoothed grid, so isolated single cells produce
        // no border.
        Holder<Biome>[] cells = smooth(biomeGrid(biomeAt));

        for (int z = 0; z < SIZE; z++) {
            for (int x = 0; x < SIZE; x++) {
                Holder<Biome> biome = cells[z * SIZE + x];

                // The page first: one deterministic grain pattern.
                int grain = Math.floorMod(x * 73 + z * 151 + x * z * 7, 23);
                // Grain values 0 and 1 out of 23 tint roughly 2 pixels in 23. The same position
                // always gets the same shade.
                byte paint = (grain == 0) ? PAPER_LIGHT : (grain == 1) ? PAPER_DARK : PAPER;

                // Only the right and lower neighbours are compared, so each biome change gets a
                // border one pixel wide.
                boolean differs = (x + 1 < SIZE && !same(biome, cells[z * SIZE + x + 1]))
                        || (z + 1 < SIZE && !same(biome, cells[(z + 1) * SIZE + x]));

                // Water is tested first, so a biome that is also tagged as hill or forest is drawn
                // as water.
                if (look.is(biome, BiomeTags.WATER_ON_MAP_OUTLINES)) {
                    // Water: light wave lines.
                    if (Math.floorMod(z + (x / 3) % 2, 4) == 0 && (x % 6) != 0) {
                        paint = INK_LIGHT;
                    }
                } else if (look.is(biome, BiomeTags.IS_MOUNTAIN) || look.is(biome, BiomeTags.IS_HILL)) {
                    if (peak(x, z)) {
                        paint = INK;
                    }
                } else if (look.is(biome, BiomeTags.IS_FOREST) || look.is(biome, BiomeTags.IS_TAIGA) || look.is(
                        biome,
                        BiomeTags.IS_JUNGLE
                )) {
                    // Trees: scattered light dots.
                    if (z % 5 == 0 && Math.floorMod(x + (z / 5) * 3, 6) == 0) {
                        paint = INK_LIGHT;
                    }
                }

                // Borders are drawn last and win over every pattern.
                if (differs) {
                    paint = INK;
                }
                pixels[z * SIZE + x] = paint;
            }
        }

        // The frame: a dark outer line, a paper gap and a light inner line.
        for (int i = 0; i < SIZE; i++) {
            frame(pixels, i, 0, INK);
            frame(pixels, i, SIZE - 1, INK);
            frame(pixels, 0, i, INK);
            frame(pixels, SIZE - 1, i, INK);
            if (i >= 2 && i < SIZE - 2) {
                frame(pixels, i, 2, INK_LIGHT);
                frame(pixels, i, SIZE - 3, INK_LIGHT);
                frame(pixels, 2, i, INK_LIGHT);
                frame(pixels, SIZE - 3, i, INK_LIGHT);
            }
        }
        for (int i = 1; i < SIZE - 1; i++) {
            frame(pixels, i, 1, PAPER);
            frame(pixels, i, SIZE - 2, PAPER);
            frame(pixels, 1, i, PAPER);
            frame(pixels, SIZE - 2, i, PAPER);
        }
        return pixels;
    }

    private static Holder<Biome>[] biomeGrid(final BiFunction<Integer, Integer, Holder<Biome>> biomeAt) {
        Holder<Biome>[] cells = new Holder[SIZE * SIZE];
        for (int z = 0; z < SIZE; z++) {
            for (int x = 0; x < SIZE; x++) {
                cells[z * SIZE + x] = biomeAt.apply(x, z);
            }
        }
        return cells;
    }

    /// Replaces an inner cell with a neighbouring biome that holds at least five of
    /// its eight neighbours; other cells are left as they were.
    static Holder<Biome>[] smooth(final Holder<Biome>[] cells) {
        // Votes are read from the unchanged input, so the result does not depend on the scan
        // order.
        Holder<Biome>[] out = cells.clone();
        for (int z = 1; z < SIZE - 1; z++) {
            for (int x = 1; x < SIZE - 1; x++) {
                Holder<Biome> here = cells[z * SIZE + x];
                // At most one candidate can hold five of eight neighbours, so breaking at the
                // first one loses nothing.
                for (int i = 0; i < 9; i++) {
                    Holder<Biome> candidate = cells[(z - 1 + i / 3) * SIZE + (x - 1 + i % 3)];
                    if (same(candidate, here)) {
                        continue;
                    }
                    int votes = 0;
                    for (int j = 0; j < 9; j++) {
                        // The cell itself does not vote; j = 4 is the centre of the 3 × 3 block.
                        if (j != 4 && same(cells[(z - 1 + j / 3) * SIZE + (x - 1 + j % 3)], candidate)) {
                            votes++;
                        }
                    }
                    if (votes >= 5) {
                        out[z * SIZE + x] = candidate;
                        break;
                    }
                }
            }
        }
        return out;
    }

    private static boolean same(final Holder<Biome> a, final Holder<Biome> b) {
        // Holders without a key match only when they are the same object. Two nulls match through
        // `a == b`.
        return a == b || (a != null && b != null && a.unwrapKey().isPresent() && a.unwrapKey().equals(b.unwrapKey()));
    }

    /**
     * Draws a small three-row peak in each 8 × 8 tile, with every other tile row shifted by 4
     * pixels.
     */
    private static boolean peak(final int x, final int z) {
        int local = Math.floorMod(z, 8);
        int off = Math.floorMod(x + ((z / 8) % 2) * 4, 8);
        return (local == 3 && off == 3) || (local == 4 && (off == 2 || off == 4)) || (local == 5 && (off == 1
                || off == 5));
    }

    private static void frame(final byte[] pixels, final int x, final int z, final byte color) {
        pixels[z * SIZE + x] = color;
    }

    /// Width and height of a map page in pixels.
    static final int SIZE = 128;
    /// Size of a biome cell in blocks.
    static final int STEP = 16;
}
