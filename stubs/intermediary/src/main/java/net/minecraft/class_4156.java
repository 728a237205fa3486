// Stand-in for Minecraft under Fabric's intermediary names (not served from Maven Central): one point of interest
// (PoiRecord).
package net.minecraft;

import net.minecraft.world.entity.ai.village.poi.PoiRecord;

public final class class_4156 {
    private final PoiRecord record;

    public class_4156(PoiRecord record) {
        this.record = record;
    }

    public PoiRecord unwrap() {
        return record;
    }

    /** getPos */
    public class_2338 method_19141() {
        return class_2338.of(record.getPos());
    }
}
