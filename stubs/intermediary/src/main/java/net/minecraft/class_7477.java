// Stand-in for Minecraft under Fabric's intermediary names (not served from Maven Central): the game's points of interest
// (PoiTypes).
package net.minecraft;

import java.util.Optional;

import net.minecraft.world.entity.ai.village.poi.PoiTypes;

public final class class_7477 {
    /** HOME */
    public static final class_5321<class_4158> field_39291 = class_5321.of(PoiTypes.HOME);

    private class_7477() {
    }

    /** forState: the point of interest a block state is, if any */
    public static Optional<class_6880<class_4158>> method_43989(class_2680 state) {
        return PoiTypes.forState(state.unwrap()).map(class_6880::of);
    }
}
