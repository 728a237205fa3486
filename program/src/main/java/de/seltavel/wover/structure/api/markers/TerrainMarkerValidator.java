package de.seltavel.wover.structure.api.markers;

import de.seltavel.wover.structure.api.processors.TerrainPlatformProcessor;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.jetbrains.annotations.Nullable;

/**
 * Reads the {@link TerrainMarkerBlock}s of a template and checks them.
 *
 * <ul>
 *   <li><b>no orphans:</b> a template with markers needs a {@code
 *       wover:terrain_platform} processor in its processor list, otherwise the
 *       markers would be placed</li>
 *   <li><b>bounds exist:</b> exactly two markers of kind {@code bounds} in
 *       opposite corners</li>
 *   <li><b>platform stays in bounds:</b> no platform marker closer to the bounds
 *       than the processor's {@code reach.max}</li>
 * </ul>
 *
 * <p>{@link #requireValid} turns the reported problems into an exception.
 */
public final class TerrainMarkerValidator {
    private TerrainMarkerValidator() {
    }

    public static final String MARKER_ID = "wover:terrain_marker";

    public record Marker(int x, int y, int z, TerrainMarkerBlock.Kind kind) {}

    /**
     * All markers of a loaded template with their positions and kinds.
     */
    public static List<Marker> markersOf(StructureTemplate template) {
        List<Marker> result = new ArrayList<>();
        // Origin zero and default settings (no rotation, no mirror), so the positions come out as
        // they are stored in the template.
        for (StructureTemplate.StructureBlockInfo info : template.filterBlocks(
                BlockPos.ZERO,
                new StructurePlaceSettings(),
                TerrainMarkerBlock.BLOCK,
                false
        )) {
            result.add(new Marker(
                    info.pos().getX(), info.pos().getY(), info.pos().getZ(),
                    info.state().getValue(TerrainMarkerBlock.KIND)
            ));
        }
        return result;
    }

    /**
     * The same markers, read directly from raw template NBT and its palette.
     */
    public static List<Marker> markersOf(CompoundTag nbt) {
        // Templates with one palette store it under "palette", templates with several under
        // "palettes"; only the first of several is read. With neither, the palette is empty and no
        // markers are found.
        ListTag palette = nbt.getList("palette").or(() -> nbt.getList("palettes")
                                                             .flatMap(p -> p.getList(0))).orElse(new ListTag());
        // Indexed like the palette. Entries that are not markers stay null, which is how the block
        // loop below skips them.
        TerrainMarkerBlock.Kind[] kinds = new TerrainMarkerBlock.Kind[palette.size()];
        for (int i = 0; i < palette.size(); i++) {
            CompoundTag entry = palette.getCompoundOrEmpty(i);
            // Takes "id"/"properties" as well as "Name"/"Properties". An entry with neither id is
            // not a marker.
            String id = entry.getString("id").or(() -> entry.getString("Name")).orElse("");
            if (MARKER_ID.equals(id)) {
                CompoundTag props = entry.getCompound("properties")
                                         .or(() -> entry.getCompound("Properties"))
                                         .orElse(new CompoundTag());
                // A marker entry without a kind property counts as a platform marker.
                kinds[i] = kindOf(props.getStringOr("kind", TerrainMarkerBlock.Kind.PLATFORM.getSerializedName()));
            }
        }
        List<Marker> result = new ArrayList<>();
        for (Tag t : nbt.getListOrEmpty("blocks")) {
            if (t instanceof CompoundTag block) {
                int state = block.getIntOr("state", -1);
                // A state index that is missing, negative, past the palette or not a marker is
                // skipped, not reported.
                if (state < 0 || state >= kinds.length || kinds[state] == null) continue;
                ListTag pos = block.getListOrEmpty("pos");
                // Missing coordinates read as 0.
                result.add(new Marker(
                        pos.getIntOr(0, 0), pos.getIntOr(1, 0), pos.getIntOr(2, 0),
                        kinds[state]
                ));
            }
        }
        return result;
    }

    public static List<Marker> markersOf(Path file) throws IOException {
        // Expects gzip-compressed NBT. The unlimited accounter puts no size cap on the read.
        return markersOf(NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()));
    }

    private static TerrainMarkerBlock.Kind kindOf(String name) {
        for (TerrainMarkerBlock.Kind kind : TerrainMarkerBlock.Kind.values()) {
            // Compared case-insensitively. Unknown names fall back to PLATFORM, as a missing name
            // does.
            if (kind.getSerializedName().equals(name.toLowerCase(Locale.ROOT))) return kind;
        }
        return TerrainMarkerBlock.Kind.PLATFORM;
    }

    /**
     * The first {@link TerrainPlatformProcessor} in the list, found by type rather
     * than by index, or null when there is none.
     */
    @Nullable
    public static TerrainPlatformProcessor terrainPlatformOf(List<? extends StructureProcessor> processors) {
        for (StructureProcessor p : processors) {
            // Only the first processor of this type is returned; any later one is never looked at.
            if (p instanceof TerrainPlatformProcessor platform) return platform;
        }
        return null;
    }

    /**
     * Every problem of a single template (its markers, its processor list and its
     * bounds) as messages, empty when there are none or the template has no
     * markers.
     */
    public static List<String> validate(String template, Collection<Marker> markers, List<? extends StructureProcessor> processors) {
        List<String> problems = new ArrayList<>();
        // A template without markers needs no processor and no bounds.
        if (markers.isEmpty()) return problems;

        TerrainPlatformProcessor processor = terrainPlatformOf(processors);
        if (processor == null) {
            problems.add(template + ": contains " + MARKER_ID + " (" + markers.size()
                                 + " markers), but its processor list has no wover:terrain_platform, so the markers would be placed");
        }
        // The bounds count is still checked without a processor. Only the distance check is
        // skipped, because there is no reach.max to compare with.
        problems.addAll(validateBounds(template, markers, processor == null ? null : processor.reach().max()));
        return problems;
    }

    /**
     * The geometry problems only. The distance of platform markers to the bounds
     * is only checked when {@code reachMax} is not null.
     */
    public static List<String> validateBounds(String template, Collection<Marker> markers, @Nullable Double reachMax) {
        List<String> problems = new ArrayList<>();
        List<Marker> bounds = markers.stream()
                .filter(m -> m.kind() == TerrainMarkerBlock.Kind.BOUNDS)
                .toList();
        // Zero, one or three bounds all fail here. The corners are undefined then, so the distance
        // check is not attempted.
        if (bounds.size() != 2) {
            problems.add(template + ": needs exactly two "
                                 + MARKER_ID + "[kind=bounds] markers in opposite corners, has " + bounds.size());
            return problems;
        }
        if (reachMax == null) return problems;

        // Only X and Z span the bounds; Y plays no part. Which of the two markers comes first does
        // not matter.
        int minX = Math.min(bounds.get(0).x(), bounds.get(1).x());
        int maxX = Math.max(bounds.get(0).x(), bounds.get(1).x());
        int minZ = Math.min(bounds.get(0).z(), bounds.get(1).z());
        int maxZ = Math.max(bounds.get(0).z(), bounds.get(1).z());
        int tooClose = 0;
        Marker worst = null;
        int worstRoom = Integer.MAX_VALUE;
        for (Marker m : markers) {
            if (m.kind() != TerrainMarkerBlock.Kind.PLATFORM) continue;
            // Room is the smallest horizontal distance to any side. Bounds x 0..10, z 0..20 and a
            // marker at x 3, z 15 give min(3, 7, 15, 5) = 3. A marker outside the bounds gets
            // negative room.
            int room = Math.min(Math.min(m.x() - minX, maxX - m.x()), Math.min(m.z() - minZ, maxZ - m.z()));
            // Strict: room equal to reach.max passes. With reach.max 3.0, room 3 is fine and room
            // 2 is reported.
            if (room < reachMax) {
                tooClose++;
                // Strict, so among equally close markers the first one in iteration order is
                // reported.
                if (room < worstRoom) {
                    worstRoom = room;
                    worst = m;
                }
            }
        }
        // worst is set exactly when tooClose is above zero.
        if (worst != null) {
            problems.add(template + ": " + tooClose + " platform markers are closer than reach.max ("
                                 + reachMax + ") to the bounds; the closest is at "
                                 + worst.x() + ", " + worst.y() + ", " + worst.z()
                                 + " with " + worstRoom + " blocks of room");
        }
        return problems;
    }

    /**
     * Throws when there is anything {@link #validate} reports.
     */
    public static void requireValid(List<String> problems) {
        if (problems.isEmpty()) return;
        // All problems go into one exception, one per line.
        throw new IllegalStateException("Invalid terrain marker templates:\n - "
                + String.join("\n - ", problems));
    }
}
