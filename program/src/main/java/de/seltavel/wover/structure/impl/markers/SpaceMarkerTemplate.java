package de.seltavel.wover.structure.impl.markers;

import de.seltavel.wover.structure.api.markers.SpaceMarkerBlock;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.jetbrains.annotations.Nullable;

/**
 * Space-marker-aware view of a save-file (template) structure.
 *
 * <p>Splits the template's blocks into space markers and regular blocks
 * (structure voids are dropped) and offers the mirror/rotation math used to
 * deploy them.</p>
 */
public final class SpaceMarkerTemplate {
    /** Full id of the space marker block (also the NBT palette {@code Name}). */
    public static final String MARKER_ID = SpaceMarkerBlock.KEY.id.toString();
    /** Full id of the structure void block (filtered out of block lists). */
    private static final String STRUCTURE_VOID_ID = "minecraft:structure_void";
    /** Strips all space marker blocks from a loaded template on placement. */
    public static final StructureProcessor STRIP_PROCESSOR = new BlockIgnoreProcessor(List.of(SpaceMarkerBlock.BLOCK));

    /**
     * A space marker, located relative to the template's {@code [0,0,0]} origin.
     */
    public record Marker(int x, int y, int z, SpaceMarkerBlock.Kind kind) {
        /**
         * Rejects null kinds.
         */
        public Marker {
            Objects.requireNonNull(kind, "kind");
        }
    }

    /**
     * A non-marker, non-void block of the template, located relative to the
     * template's {@code [0,0,0]} origin.
     */
    public record BlockEntry(int x, int y, int z, BlockState state, @Nullable CompoundTag nbt) {
        /**
         * Rejects null states; copies NBT (may be null).
         */
        public BlockEntry {
            Objects.requireNonNull(state, "state");
            // The tag is copied on the way in so later changes to the caller's tag cannot reach
            // this entry; the accessor copies again on the way out.
            nbt = (nbt == null ? null : nbt.copy());
        }

        /**
         * Defensive copy of the block NBT (may be null).
         */
        @Nullable
        public CompoundTag nbt() {
            return nbt == null ? null : nbt.copy();
        }
    }

    /**
     * A single cell of the raw parts a project carries, located relative to the
     * parts' {@code [0,0,0]} origin.
     */
    public record Cell(int x, int y, int z, BlockState state, @Nullable CompoundTag nbt) {
        /**
         * Rejects null states; copies NBT (may be null).
         */
        public Cell {
            // Copied on construction like BlockEntry, but the accessor below returns the stored
            // tag itself, not a copy.
            Objects.requireNonNull(state, "state");
            nbt = (nbt == null ? null : nbt.copy());
        }

        /**
         * Cell without block-entity data.
         */
        public Cell(int x, int y, int z, BlockState state) {
            this(x, y, z, state, null);
        }

        /**
         * The block NBT (may be null).
         */
        @Override
        @Nullable
        public CompoundTag nbt() {
            return nbt;
        }
    }

    private final int sizeX;
    private final int sizeY;
    private final int sizeZ;
    private final List<Marker> markers;
    private final List<BlockEntry> blocks;

    private SpaceMarkerTemplate(int sizeX, int sizeY, int sizeZ, List<Marker> markers, List<BlockEntry> blocks) {
        // Sizes must be non-negative; zero is allowed and means an empty extent along that axis.
        if (sizeX < 0 || sizeY < 0 || sizeZ < 0)
            throw new IllegalArgumentException("Template size must be non-negative: [" + sizeX + ", " + sizeY + ", " + sizeZ + "]");
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
        // The stored lists are unmodifiable, and markers() and blocks() hand them out directly.
        this.markers = List.copyOf(markers);
        this.blocks = List.copyOf(blocks);
    }


    /**
     * Parses a loaded save-file template (Minecraft’s compact structure format).
     */
    public static SpaceMarkerTemplate fromTemplate(StructureTemplate template) {
        Objects.requireNonNull(template, "template");
        return fromNbt(template.save(new CompoundTag()));
    }

    /**
     * Parses a raw template structure NBT tag.
     */
    public static SpaceMarkerTemplate fromNbt(CompoundTag nbt) {
        Objects.requireNonNull(nbt, "nbt");

        // single "palette" list, or the first entry of "palettes"
        ListTag palette = nbt.getList("palette")
                .or(() -> nbt.getList("palettes")
                        .flatMap(palettes -> palettes.getList(0)))
                .orElse(new ListTag());

        // These are parallel arrays indexed by palette index. A marker entry sets only
        // markerKinds, a void sets skip, and any other entry sets states.
        SpaceMarkerBlock.Kind[] markerKinds = new SpaceMarkerBlock.Kind[palette.size()];
        boolean[] skip = new boolean[palette.size()];
        BlockState[] states = new BlockState[palette.size()];
        for (int i = 0; i < palette.size(); i++) {
            CompoundTag entry = palette.getCompoundOrEmpty(i);
            // The "id" key is preferred over "Name". An entry with neither gets an empty id and
            // goes to the block state reader.
            String id = entry.getString("id").or(() -> entry.getString("Name")).orElse("");
            if (MARKER_ID.equals(id)) {
                CompoundTag props = entry.getCompound("properties")
                        .or(() -> entry.getCompound("Properties"))
                        .orElse(new CompoundTag());
                // A missing kind property and an unrecognised kind name (byName returns null) both
                // fall back to WALKABLE.
                SpaceMarkerBlock.Kind kind = SpaceMarkerBlock.Kind
                        .byName(props.getStringOr("kind", SpaceMarkerBlock.Kind.WALKABLE.getSerializedName()));
                markerKinds[i] = kind == null ? SpaceMarkerBlock.Kind.WALKABLE : kind;
            } else if (STRUCTURE_VOID_ID.equals(id)) {
                skip[i] = true;
            } else {
                states[i] = NbtUtils.readBlockState(BuiltInRegistries.BLOCK, normalizePaletteEntry(entry, id));
                // This catches entries that resolve to the structure void block without matching
                // the literal id string.
                if (states[i].is(Blocks.STRUCTURE_VOID))
                    skip[i] = true;
            }
        }

        List<Marker> markers = new ArrayList<>();
        List<BlockEntry> blocks = new ArrayList<>();
        // The maxima start at -1, so with no usable blocks the derived size is max(0, -1 + 1) = 0.
        int maxX = -1, maxY = -1, maxZ = -1;
        for (Tag t : nbt.getListOrEmpty("blocks")) {
            if (!(t instanceof CompoundTag block)) continue;
            int stateIdx = block.getIntOr("state", -1);
            // An entry whose state index is missing or outside the palette is dropped entirely and
            // does not count toward the derived size.
            if (stateIdx < 0 || stateIdx >= palette.size()) continue;
            ListTag pos = block.getListOrEmpty("pos");
            // A missing position component defaults to 0.
            int x = pos.getIntOr(0, 0);
            int y = pos.getIntOr(1, 0);
            int z = pos.getIntOr(2, 0);
            // The extent is updated before classification, so markers and structure voids widen
            // the derived size too.
            if (x > maxX) maxX = x;
            if (y > maxY) maxY = y;
            if (z > maxZ) maxZ = z;
            if (markerKinds[stateIdx] != null) {
                markers.add(new Marker(x, y, z, markerKinds[stateIdx]));
            } else if (!skip[stateIdx] && states[stateIdx] != null) {
                CompoundTag blockNbt = block.getCompound("nbt").orElse(null);
                blocks.add(new BlockEntry(x, y, z, states[stateIdx], blockNbt));
            }
        }
        ListTag sizeTag = nbt.getListOrEmpty("size");
        // The "size" tag is used only if it has at least three entries; otherwise the size is
        // derived from the extent. For example, blocks at x 0..4 give sx = 5. Negative coordinates
        // never push the size below 0.
        int sx = sizeTag.size() >= 3 ? sizeTag.getIntOr(0, 0) : Math.max(0, maxX + 1);
        int sy = sizeTag.size() >= 3 ? sizeTag.getIntOr(1, 0) : Math.max(0, maxY + 1);
        int sz = sizeTag.size() >= 3 ? sizeTag.getIntOr(2, 0) : Math.max(0, maxZ + 1);
        return new SpaceMarkerTemplate(sx, sy, sz, markers, blocks);
    }


    private static CompoundTag normalizePaletteEntry(CompoundTag entry, String id) {
        // save-file palettes use {"Name":…,"Properties":…}, the form the block
        // state reader is given.
        if (!entry.contains("id"))
            return entry;
        // An entry already in {"Name","Properties"} form is returned unchanged above. Otherwise a
        // new tag is built with the id under "Name" and a copy of "properties" under "Properties".
        CompoundTag normalized = new CompoundTag();
        normalized.putString("Name", id);
        entry.getCompound("properties")
                .ifPresent(props -> normalized.put("Properties", props.copy()));
        return normalized;
    }

    /**
     * Reads a {@code .nbt} template file.
     */
    public static SpaceMarkerTemplate fromNbt(Path file) throws IOException {
        Objects.requireNonNull(file, "file");
        // With the unlimited heap accounter, no size limit applies while reading the file.
        return fromNbt(NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()));
    }

    /**
     * Builds a cell grid directly — handy for tests and simulation tools.
     *
     * @param sizeX box extent along X
     * @param sizeY box extent along Y
     * @param sizeZ box extent along Z
     * @param cells grid cells, relative to the template origin
     */
    public static SpaceMarkerTemplate fromCells(int sizeX, int sizeY, int sizeZ, Collection<Cell> cells) {
        Objects.requireNonNull(cells, "cells");
        List<Marker> markers = new ArrayList<>();
        List<BlockEntry> blocks = new ArrayList<>();
        for (Cell cell : cells) {
            // Marker states become markers, structure voids are dropped, and everything else is
            // kept with its NBT.
            SpaceMarkerBlock.Kind kind = SpaceMarkerBlock.kindOf(cell.state());
            if (kind != null) {
                markers.add(new Marker(cell.x(), cell.y(), cell.z(), kind));
            } else if (!cell.state().is(Blocks.STRUCTURE_VOID)) {
                blocks.add(new BlockEntry(cell.x(), cell.y(), cell.z(), cell.state(), cell.nbt()));
            }
        }
        return new SpaceMarkerTemplate(sizeX, sizeY, sizeZ, markers, blocks);
    }

    /**
     * Like {@link #fromCells(int, int, int, Collection)}, sizing the box by the
     * cells' bounding extent.
     *
     * @param cells grid cells, relative to the template origin
     */
    public static SpaceMarkerTemplate fromCells(Collection<Cell> cells) {
        Objects.requireNonNull(cells, "cells");
        // The size is the maximum coordinate + 1 per axis, so an empty collection gives 0. Cells
        // at negative coordinates do not increase the size.
        int maxX = -1, maxY = -1, maxZ = -1;
        for (Cell cell : cells) {
            if (cell.x() > maxX) maxX = cell.x();
            if (cell.y() > maxY) maxY = cell.y();
            if (cell.z() > maxZ) maxZ = cell.z();
        }
        return fromCells(Math.max(0, maxX + 1), Math.max(0, maxY + 1), Math.max(0, maxZ + 1), cells);
    }

    /**
     * @return box extent along X
     */
    public int sizeX() {
        return sizeX;
    }

    /**
     * @return box extent along Y
     */
    public int sizeY() {
        return sizeY;
    }

    /**
     * @return box extent along Z
     */
    public int sizeZ() {
        return sizeZ;
    }

    /** Size as a vector. */
    public Vec3i size() {
        return new Vec3i(sizeX, sizeY, sizeZ);
    }

    /**
     * @return {@code {sizeX, sizeY, sizeZ}}
     */
    public int[] sizeArray() {
        return new int[]{sizeX, sizeY, sizeZ};
    }

    /** Size as a list, matching the save-file format's {@code size} tag. */
    public List<Integer> sizeList() {
        return List.of(sizeX, sizeY, sizeZ);
    }

    /** All markers, in block-list order. */
    public List<Marker> markers() {
        return markers;
    }

    /**
     * Markers of one kind, in block-list order.
     */
    public List<Marker> markers(SpaceMarkerBlock.Kind kind) {
        Objects.requireNonNull(kind, "kind");
        return markers.stream().filter(m -> m.kind() == kind).toList();
    }

    /**
     * Whether a marker of the given kind is present.
     */
    public boolean hasMarker(SpaceMarkerBlock.Kind kind) {
        Objects.requireNonNull(kind, "kind");
        for (Marker m : markers) {
            if (m.kind() == kind) return true;
        }
        return false;
    }

    /**
     * The regular blocks of the template (no markers, no structure voids).
     *
     * @return unmodifiable list
     */
    public List<BlockEntry> blocks() {
        return blocks;
    }


    /**
     * The Minecraft rotation for {@code turns × 90°} clockwise.
     *
     * @param turns no of quarter turns clockwise (0..3, further values wrap)
     */
    public static Rotation rotation(int turns) {
        // floorMod wraps negative turns too: -1 maps to 3, giving COUNTERCLOCKWISE_90.
        return switch (Math.floorMod(turns, 4)) {
            case 1 -> Rotation.CLOCKWISE_90;
            case 2 -> Rotation.CLOCKWISE_180;
            case 3 -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        };
    }

    /**
     * Template-local X after {@code mirror}, then a rotation about Y by
     * {@code turns} clockwise.
     */
    public static int transformX(int x, int z, Mirror mirror, int turns) {
        // The mirror is applied first: FRONT_BACK negates x and LEFT_RIGHT negates z. Then comes
        // the clockwise rotation. For example, (x=2, z=1) with one turn becomes (-1, 2).
        int mx = mirror == Mirror.FRONT_BACK ? -x : x;
        int mz = mirror == Mirror.LEFT_RIGHT ? -z : z;
        return switch (Math.floorMod(turns, 4)) {
            case 1 -> -mz;
            case 2 -> -mx;
            case 3 -> mz;
            default -> mx;
        };
    }

    /**
     * Z counterpart of {@link #transformX(int, int, Mirror, int)}.
     */
    public static int transformZ(int x, int z, Mirror mirror, int turns) {
        int mx = mirror == Mirror.FRONT_BACK ? -x : x;
        int mz = mirror == Mirror.LEFT_RIGHT ? -z : z;
        return switch (Math.floorMod(turns, 4)) {
            case 1 -> mx;
            case 2 -> -mz;
            case 3 -> -mx;
            default -> mz;
        };
    }

    /**
     * A single template-local offset transformed exactly as
     * {@link #transformed(Mirror, int)} moves box cells (before the box origin
     * offset).
     */
    public static BlockPos transformPos(int x, int y, int z, Mirror mirror, int turns) {
        Objects.requireNonNull(mirror, "mirror");
        // Only X and Z change; Y passes through untouched.
        return new BlockPos(transformX(x, z, mirror, turns), y, transformZ(x, z, mirror, turns));
    }

    /**
     * A single block position transformed like a placed template: mirror, then
     * rotation, exactly like
     * {@link #transformPos(int, int, int, Mirror, int)}.
     *
     * @param turns no of quarter turns clockwise (0..3, further values wrap)
     */
    public static BlockPos transformPos(BlockPos pos, Mirror mirror, int turns) {
        return transformPos(pos.getX(), pos.getY(), pos.getZ(), mirror, turns);
    }

    /**
     * A block state transformed as
     * {@code state.mirror(mirror).rotate(rotation)}, matching
     * {@link #transformPos(BlockPos, Mirror, int)}.
     */
    public static BlockState transformState(BlockState state, Mirror mirror, int turns) {
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(mirror, "mirror");
        // The state is mirrored before it is rotated, the same order as the positions, so facing
        // and position stay consistent.
        return state.mirror(mirror).rotate(rotation(turns));
    }

    /**
     * A box size after {@code turns} quarter turns: X and Z swap on odd turns,
     * Y stays. Mirroring is not part of a size.
     *
     * @param turns no of quarter turns clockwise (0..3, further values wrap)
     */
    public static Vec3i transformSize(Vec3i size, int turns) {
        Objects.requireNonNull(size, "size");
        // Odd turns swap X and Z; for example, 5×3×2 with one turn becomes 2×3×5. Even turns
        // return the given instance.
        return Math.floorMod(turns, 2) == 0
                ? size
                : new Vec3i(size.getZ(), size.getY(), size.getX());
    }

    /**
     * The template's box size after {@code turns} quarter turns (see
     * {@link #transformSize(Vec3i, int)}).
     */
    public Vec3i transformedSize(int turns) {
        return transformSize(size(), turns);
    }

    /**
     * Size after mirror + rotation — the mirror does not change it, so this
     * equals {@link #transformedSize(int)}.
     */
    public Vec3i transformedSize(Mirror mirror, int turns) {
        Objects.requireNonNull(mirror, "mirror");
        return transformSize(size(), turns);
    }

    /**
     * Offsets such that a template-local pos p lies at
     * {@code transformPos(p, mirror, turns).offset(boxOriginOffset(...))}
     * inside a box starting at {@code [0,0,0]}. Zero for boxes empty along X
     * or Z.
     */
    public BlockPos boxOriginOffset(Mirror mirror, int turns) {
        Objects.requireNonNull(mirror, "mirror");
        // For an empty extent there is no corner cell, and sizeX - 1 or sizeZ - 1 would be -1.
        if (sizeX == 0 || sizeZ == 0) return BlockPos.ZERO;
        // Cells (0,0) and (sizeX-1, sizeZ-1) are opposite corners. After the transform, the
        // smaller of the two on each axis is the new box minimum, and negating it shifts that
        // minimum to 0. For example, with sizeX = 4, sizeZ = 2 and one turn, c1 = (-1, 3), so the
        // offset is (1, 0, 0). Y is never offset.
        BlockPos c0 = transformPos(0, 0, 0, mirror, turns);
        BlockPos c1 = transformPos(sizeX - 1, 0, sizeZ - 1, mirror, turns);
        return new BlockPos(-Math.min(c0.getX(), c1.getX()), 0, -Math.min(c0.getZ(), c1.getZ()));
    }

    /**
     * Final position of a template-local offset inside the transformed box.
     */
    public BlockPos transformInBox(int x, int y, int z, Mirror mirror, int turns) {
        // The offset is recomputed on every call.
        return transformPos(x, y, z, mirror, turns)
                .offset(boxOriginOffset(mirror, turns));
    }

    /**
     * Markers under a deployment transform (without the box origin offset).
     */
    public List<Marker> transformedMarkers(Mirror mirror, int turns) {
        Objects.requireNonNull(mirror, "mirror");
        // For the identity transform this returns the stored unmodifiable list; otherwise it
        // returns a new mutable list.
        if (mirror == Mirror.NONE && Math.floorMod(turns, 4) == 0) return markers;
        List<Marker> out = new ArrayList<>(markers.size());
        for (Marker m : markers) {
            BlockPos p = transformPos(m.x(), m.y(), m.z(), mirror, turns);
            out.add(new Marker(p.getX(), p.getY(), p.getZ(), m.kind()));
        }
        return out;
    }

    /**
     * Blocks under a deployment transform: positions without the box origin
     * offset, states mirrored and rotated. NBT is not transformed.
     */
    public List<BlockEntry> transformedBlocks(Mirror mirror, int turns) {
        Objects.requireNonNull(mirror, "mirror");
        // Same rule as for markers: identity returns the stored unmodifiable list, and any other
        // transform returns a new list.
        if (mirror == Mirror.NONE && Math.floorMod(turns, 4) == 0) return blocks;
        List<BlockEntry> out = new ArrayList<>(blocks.size());
        for (BlockEntry b : blocks) {
            BlockPos p = transformPos(b.x(), b.y(), b.z(), mirror, turns);
            out.add(new BlockEntry(p.getX(), p.getY(), p.getZ(), transformState(b.state(), mirror, turns), b.nbt()));
        }
        return out;
    }

    /**
     * A new template with the deployment transform applied and positions
     * normalised to a [0,0,0] origin — for tools that place statically.
     */
    public SpaceMarkerTemplate transformed(Mirror mirror, int turns) {
        Objects.requireNonNull(mirror, "mirror");
        // The identity transform returns this instance unchanged.
        if (mirror == Mirror.NONE && Math.floorMod(turns, 4) == 0) return this;
        Vec3i newSize = transformedSize(mirror, turns);
        BlockPos offset = boxOriginOffset(mirror, turns);
        List<Marker> outMarkers = new ArrayList<>(markers.size());
        for (Marker m : markers) {
            // Adding the box offset puts every position inside [0, newSize) on X and Z.
            BlockPos p = transformPos(m.x(), m.y(), m.z(), mirror, turns).offset(offset);
            outMarkers.add(new Marker(p.getX(), p.getY(), p.getZ(), m.kind()));
        }
        List<BlockEntry> outBlocks = new ArrayList<>(blocks.size());
        for (BlockEntry b : blocks) {
            BlockPos p = transformPos(b.x(), b.y(), b.z(), mirror, turns).offset(offset);
            outBlocks.add(new BlockEntry(p.getX(), p.getY(), p.getZ(), transformState(b.state(), mirror, turns), b.nbt()));
        }
        return new SpaceMarkerTemplate(newSize.getX(), newSize.getY(), newSize.getZ(), outMarkers, outBlocks);
    }


    /**
     * Whether a state is one of the mod's space marker blocks.
     */
    public static boolean isMarker(BlockState state) {
        // A null state yields false.
        return state != null && state.getBlock() instanceof SpaceMarkerBlock;
    }

    /**
     * The processor stripping all space markers from a loaded template.
     */
    public static StructureProcessor stripProcessor() {
        // This is always the same shared instance, which lets the contains check in
        // withMarkerStripping recognise it.
        return STRIP_PROCESSOR;
    }

    /** Adds {@link #stripProcessor()} to placement settings (idempotent). */
    public static StructurePlaceSettings withMarkerStripping(StructurePlaceSettings settings) {
        Objects.requireNonNull(settings, "settings");
        // The settings object is changed in place and returned. The processor is added at most
        // once however often this is called.
        if (!settings.getProcessors().contains(STRIP_PROCESSOR))
            settings.addProcessor(STRIP_PROCESSOR);
        return settings;
    }
}
