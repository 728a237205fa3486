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
 * Runs {@link TerrainMarkerValidator} once per template id and caches the outcome, so the warnings are printed a
 * single time.
 */
@ApiStatus.Internal
public final class TerrainMarkerChecks {
    private static final Map<Identifier, AtomicInteger> CHECKED = new ConcurrentHashMap<>();

    private TerrainMarkerChecks() { }

    /**
     * Validate the markers of {@code template} once, log every problem found, and return whether any were found.
     *
     * @param id          the template id (used as the cache key and in the report)
     * @param template    the loaded template, or {@code null} when it has not loaded yet
     * @param processors  the processor list the structure runs through
     * @param checkBounds whether every problem is reported; otherwise only the first one is, and only when no terrain
     *                    platform processor is present
     */
    public static boolean check(Identifier id, @Nullable StructureTemplate template, List<? extends StructureProcessor> processors, boolean checkBounds) {
        // A null template leaves no cache entry, so a later call with the loaded template still
        // runs the check.
        if (template == null) return false;

        // The counter is registered before the check runs; warnings() reads it live and reports 0
        // for a template with no markers.
        AtomicInteger counter = new AtomicInteger();
        // putIfAbsent is atomic: only this caller runs the check; every other caller
        // sees the entry already present and skips, so a template is validated once.
        if (CHECKED.putIfAbsent(id, counter) != null) return false;

        List<TerrainMarkerValidator.Marker> markers = TerrainMarkerValidator.markersOf(template);
        // The id stays cached even with no markers, so such a template is never checked again.
        if (markers.isEmpty()) return false;

        // With bounds checking every problem is reported. Without it, only the first
        // problem is reported, and only when the processors carry no terrain platform.
        List<String> problems = checkBounds
                ? TerrainMarkerValidator.validate(id.toString(), markers, processors)
                : (TerrainMarkerValidator.terrainPlatformOf(processors) == null
                        ? TerrainMarkerValidator.validate(id.toString(), markers, processors).stream().limit(1).toList()
                        : List.of());
        for (String problem : problems) {
            LibWoverStructure.C.log.warn("Structure template " + problem);
            counter.incrementAndGet();
        }
        // Only the one caller that ran the check can get true; repeat calls return false even when
        // problems were logged.
        return !problems.isEmpty();
    }

    /** Warnings counted against the given template. */
    @ApiStatus.Internal
    public static int warnings(Identifier id) {
        // An absent id means the template was never checked, or was only seen while null.
        AtomicInteger count = CHECKED.get(id);
        return count == null ? 0 : count.get();
    }
}
