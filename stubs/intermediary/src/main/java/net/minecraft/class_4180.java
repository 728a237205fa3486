// Stand-in for Minecraft under Fabric's intermediary names (not served from Maven Central): storage of data by section
// (SectionStorage): the sections in memory by their key
// (none are read from disk: the stand-in keeps no region files).
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;

import com.mojang.serialization.Codec;

public abstract class class_4180<R, P> {
    private final Map<Long, R> sections = new HashMap<>();
    private final Function<Runnable, R> factory;

    protected class_4180(class_9172 simpleRegionStorage, Codec<P> codec, Function<R, P> packer, BiFunction<P, Runnable, R> unpacker,
                         Function<Runnable, R> factory, class_5455 registryAccess, class_9820 problemReporter,
                         class_5539 levelHeightAccessor) {
        this.factory = factory;
    }

    /** getOrLoad: the section at the key, if one is held */
    protected Optional<R> method_19294(long sectionKey) {
        return Optional.ofNullable(sections.get(sectionKey));
    }

    /** The section at the key, made by the factory when none is held (the stand-in's way in; no mod calls it). */
    public R getOrCreate(long sectionKey) {
        return sections.computeIfAbsent(sectionKey, key -> factory.apply(() -> { }));
    }
}
