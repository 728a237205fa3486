/*
 * Collects terrain markers as Marker records from three sources: a loaded template, raw template
 * NBT, or a compressed NBT file, where the file path simply reads the NBT and parses it. validate
 * checks a marker set against a processor list: any marker requires a TerrainPlatformProcessor,
 * and the markers must include exactly two BOUNDS corners. When a processor is present, every
 * PLATFORM marker must also be at least reach.max blocks from the horizontal box those corners
 * span. Problems are gathered as strings, and requireValid turns a non-empty list into one
 * exception.
 */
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
 * Authoring checks for templates that carry {@link TerrainMarkerBlock} markers. Markers can be read
 * from a {@link StructureTemplate}, raw template NBT or a compressed NBT file; problems are reported
 * as plain strings.
 */
public final class TerrainMarkerValidator {
    public static final String MARKER_ID = "wover:terrain_marker";

    private TerrainMarkerValidator() {}

    public record Marker(int x, int y, int z, TerrainMarkerBlock.Kind kind) {}

    public static List<Marker> markersOf(StructureTemplate template) {
        List<Marker> result = new ArrayList<>();
        // The zero origin and default settings give template-local positions with no rotation or
        // mirroring applied.
        for (var info : template.filterBlocks(BlockPos.ZERO, new StructurePlaceSettings(), TerrainMarkerBlock.BLOCK, false)) {
            result.add(new Marker(
                    info.pos().getX(), info.pos().getY(), info.pos().getZ(),
                    info.state().getValue(TerrainMarkerBlock.KIND)
            ));
        }
        return result;
    }

    public static List<Marker> markersOf(CompoundTag nbt) {
        // templates keep either a single palette or several; of several, the first is used
        ListTag palette = nbt.getList("palette")
                .or(() -> nbt.getList("palettes").flatMap(p -> p.getList(0)))
                .orElse(new ListTag());
        // Maps palette index to kind. Non-marker entries stay null, and the loop over blocks below
        // skips them.
        TerrainMarkerBlock.Kind[] kinds = new TerrainMarkerBlock.Kind[palette.size()];
        for (int i = 0; i < palette.size(); i++) {
            CompoundTag entry = palette.getCompoundOrEmpty(i);
            String id = entry.getString("id")
                    .or(() -> entry.getString("Name"))
                    .orElse("");
            if (MARKER_ID.equals(id)) {
                CompoundTag props = entry.getCompound("properties")
                        .or(() -> entry.getCompound("Properties"))
                        .orElse(new CompoundTag());
                // A missing kind property counts as PLATFORM, which matches the block's default
                // state.
                kinds[i] = kindOf(props.getStringOr("kind", TerrainMarkerBlock.Kind.PLATFORM.getSerializedName()));
            }
        }
        List<Marker> result = new ArrayList<>();
        for (Tag tag : nbt.getListOrEmpty("blocks")) {
            if (!(tag instanceof CompoundTag block)) continue;
            int state = block.getIntOr("state", -1);
            // Skips blocks with no state, a state outside the palette, or a state that is not a
            // marker.
            if (state < 0 || state >= kinds.length || kinds[state] == null) continue;
            // A missing coordinate reads as 0. For example, with palette [stone, marker
            // kind=edge], the block {state:1, pos:[3,0,5]} gives Marker(3,0,5,EDGE).
            ListTag pos = block.getListOrEmpty("pos");
            result.add(new Marker(
                    pos.getIntOr(0, 0), pos.getIntOr(1, 0), pos.getIntOr(2, 0),
                    kinds[state]
            ));
        }
        return result;
    }

    public static List<Marker> markersOf(Path file) throws IOException {
        // Reads gzip-compressed NBT with no size limit on the accounter.
        return markersOf(NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()));
    }

    private static TerrainMarkerBlock.Kind kindOf(String name) {
        for (var kind : TerrainMarkerBlock.Kind.values()) {
            // The match ignores case, so "EDGE" gives EDGE, while an unknown name such as "foo"
            // silently becomes PLATFORM.
            if (kind.getSerializedName().equals(name.toLowerCase(Locale.ROOT))) return kind;
        }
        return TerrainMarkerBlock.Kind.PLATFORM;
    }

    /**
     * @return the first {@link TerrainPlatformProcessor} in {@code processors}, or {@code null} if none
     */
    public static @Nullable TerrainPlatformProcessor terrainPlatformOf(List<? extends StructureProcessor> processors) {
        for (StructureProcessor p : processors) {
            if (p instanceof TerrainPlatformProcessor platform) return platform;
        }
        return null;
    }

    /**
     * @return all problems found, empty when the marker set and processor list are consistent
     */
    public static List<String> validate(
            String template,
            Collection<Marker> markers,
            List<? extends StructureProcessor> processors
    ) {
        List<String> problems = new ArrayList<>();
        // A template without markers needs neither the processor nor bounds, so it yields no
        // problems.
        if (markers.isEmpty()) return problems;

        TerrainPlatformProcessor processor = terrainPlatformOf(processors);
        if (processor == null) {
            problems.add(template + ": contains " + MARKER_ID + " (" + markers.size()
                    + " markers), but its processor list has no wover:terrain_platform"
                    + ", so the markers would be placed");
        }
        // Runs even when the processor is missing, so a missing processor and a wrong bounds count
        // are both reported; the reach check is skipped in that case.
        problems.addAll(validateBounds(template, markers, processor == null ? null : processor.reach().max()));
        return problems;
    }

    /**
     * @param reachMax the processor's {@code reach.max}, or {@code null} to only check the bounds count
     */
    public static List<String> validateBounds(String template, Collection<Marker> markers, @Nullable Double reachMax) {
        List<String> problems = new ArrayList<>();
        List<Marker> bounds = markers.stream().filter(m -> m.kind() == TerrainMarkerBlock.Kind.BOUNDS).toList();
        if (bounds.size() != 2) {
            problems.add(template + ": needs exactly two " + MARKER_ID + "[kind=bounds] markers in opposite corners"
                    + ", has " + bounds.size());
            // Stops early, because without exactly two corners there is no box to measure room
            // against.
            return problems;
        }
        if (reachMax == null) return problems;

        int minX = Math.min(bounds.get(0).x(), bounds.get(1).x());
        int maxX = Math.max(bounds.get(0).x(), bounds.get(1).x());
        int minZ = Math.min(bounds.get(0).z(), bounds.get(1).z());
        int maxZ = Math.max(bounds.get(0).z(), bounds.get(1).z());

        int tooClose = 0;
        Marker worst = null;
        int worstRoom = Integer.MAX_VALUE;
        for (Marker m : markers) {
            if (m.kind() != TerrainMarkerBlock.Kind.PLATFORM) continue;
            // Room is the distance to the nearest of the four vertical faces of the box; y is
            // ignored. For example, with corners (0,0) and (10,8) in x and z, a marker at x=3, z=6
            // gives min(min(3,7), min(6,2)) = 2, which is flagged when reach.max is 4.0. A marker
            // outside the box gets negative room and is always flagged.
            int room = Math.min(Math.min(m.x() - minX, maxX - m.x()), Math.min(m.z() - minZ, maxZ - m.z()));
            if (room < reachMax) {
                tooClose++;
                // The strict comparison keeps the first marker found when several share the
                // smallest room.
                if (room < worstRoom) {
                    worstRoom = room;
                    worst = m;
                }
            }
        }
        if (worst != null) {
            problems.add(template + ": " + tooClose + " platform markers are closer than reach.max (" + reachMax
                    + ") to the bounds; the closest is at " + worst.x() + ", " + worst.y() + ", " + worst.z()
                    + " with " + worstRoom + " blocks of room");
        }
        return problems;
    }

    /**
     * Throws if any problems were found.
     */
    public static void requireValid(List<String> problems) {
        if (problems.isEmpty()) return;
        // Every problem becomes its own bulleted line under a single header.
        throw new IllegalStateException("Invalid terrain marker templates:\n - " + String.join("\n - ", problems));
    }
}
