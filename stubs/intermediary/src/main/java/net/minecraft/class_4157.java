// Stand-in for Minecraft under Fabric's intermediary names (not served from Maven Central): the points of interest of one
// section (PoiSection), by position; class_9865 is its saved form (PoiSection.Packed).
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class class_4157 {
    private final Map<class_2338, class_4156> records = new LinkedHashMap<>();

    /** getRecords: the records of the types the predicate accepts, whose occupancy matches */
    public Stream<class_4156> method_19150(Predicate<class_6880<class_4158>> type, class_4153.class_4155 occupancy) {
        return records.values().stream()
                .filter(r -> type.test(class_6880.of(r.unwrap().getPoiType())) && occupancy.test(r));
    }

    /** Holds a record (the stand-in's way in; no mod calls it). */
    public void add(class_4156 record) {
        records.put(record.method_19141(), record);
    }

    /** remove */
    public void method_19145(class_2338 pos) {
        records.remove(pos);
    }

    public record class_9865() {
    }
}
