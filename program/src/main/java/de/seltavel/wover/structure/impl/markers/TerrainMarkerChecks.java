package de.seltavel.wover.structure.impl.markers;

import de.seltavel.wover.entrypoint.LibWoverStructure;
import de.seltavel.wover.structure.api.markers.TerrainMarkerValidator;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * Contract warnings for template structures.
 *
 * <p>Checked once per template id per session; the warning count stays
 * queryable for tests.</p>
 */
@ApiStatus.Internal
public final class TerrainMarkerChecks {
    /**
     * Template ids stay recorded for the lifetime of the process. The entry is inserted before
     * validation, so every later call for the same id returns false, even if the first call found
     * problems.
     */
    private static final Map<Identifier, AtomicInteger> CHECKED = new ConcurrentHashMap<>();

    private TerrainMarkerChecks() {
    }

    /**
     * (Idempotently) checks one template; returns whether problems were found.
     *
     * @param checkBounds whether all validator problems are reported; otherwise
     *                    only the first one, and only when the processors
     *                    carry no terrain platform
     */
    public static boolean check(Identifier id, @Nullable StructureTemplate template,
                                List<? extends StructureProcessor> processors, boolean checkBounds) {
        // A null template is not recorded, so the same id can still be checked later once a
        // template is available.
        if (template == null) return false;
        AtomicInteger warnings = new AtomicInteger();
        // putIfAbsent makes check-once atomic: across threads, only the first caller for an id
        // continues past this line.
        if (CHECKED.putIfAbsent(id, warnings) != null) return false;
        List<TerrainMarkerValidator.Marker> markers = TerrainMarkerValidator.markersOf(template);
        // A template without markers stays recorded with 0 warnings.
        if (markers.isEmpty()) return false;
        List<String> problems;
        if (checkBounds)
            problems = TerrainMarkerValidator.validate(id.toString(), markers, processors);
        else if (TerrainMarkerValidator.terrainPlatformOf(processors) == null)
            problems = TerrainMarkerValidator.validate(id.toString(), markers, processors).subList(0, 1);
        else problems = List.of();
        for (String problem : problems) {
            LibWoverStructure.C.log.warn("Structure template " + problem);
            // Each logged problem is counted, and warnings(id) reports that count.
            warnings.incrementAndGet();
        }
        return !problems.isEmpty();
    }

    /**
     * Checked warnings for a template id (0 if never checked)
     */
    @ApiStatus.Internal
    public static int warnings(Identifier id) {
        AtomicInteger warnings = CHECKED.get(id);
        // Returns 0 both for ids that were never checked and for ids checked without problems.
        return warnings == null ? 0 : warnings.get();
    }
}
