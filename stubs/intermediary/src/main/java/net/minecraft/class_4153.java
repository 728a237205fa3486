// Stand-in for Minecraft under Fabric's intermediary names (not served from Maven Central): the points of interest of a
// level (PoiManager); class_4155 is how occupied a record is to be (PoiManager.Occupancy).
package net.minecraft;

import java.util.function.Predicate;

public class class_4153 {
    public enum class_4155 {
        /** ANY */
        field_18489(record -> true);

        private final Predicate<class_4156> test;

        class_4155(Predicate<class_4156> test) {
            this.test = test;
        }

        boolean test(class_4156 record) {
            return test.test(record);
        }
    }
}
