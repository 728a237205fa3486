// Stand-in for Minecraft under Fabric's intermediary names (not served from Maven Central): the points of interest of a
// level by section (PoiManager, a section storage); class_4155 is how occupied a record is to be (PoiManager.Occupancy).
package net.minecraft;

import java.util.function.Predicate;

public class class_4153 extends class_4180<class_4157, class_4157.class_9865> {
    public class_4153() {
        super(null, null, null, null, dirty -> new class_4157(), null, null, null);
    }

    /**
     * Checks a loaded section's records against its blocks (named as the mods' mixins name it). The stand-in keeps the
     * records it is given; the mods' injections run at its head.
     */
    public void checkConsistencyWithBlocks(class_4076 sectionPos, class_2826 section) {
    }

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
