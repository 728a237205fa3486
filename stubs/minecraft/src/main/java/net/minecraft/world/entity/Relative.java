// Stand-in for Minecraft (not served from Maven Central): which parts of a teleport are relative to the old values.
package net.minecraft.world.entity;

import java.util.EnumSet;
import java.util.Set;

public enum Relative {
    X, Y, Z, Y_ROT, X_ROT, DELTA_X, DELTA_Y, DELTA_Z, ROTATE_DELTA;

    public static final Set<Relative> ROTATION = Set.of(X_ROT, Y_ROT);
    public static final Set<Relative> DELTA = Set.of(DELTA_X, DELTA_Y, DELTA_Z, ROTATE_DELTA);

    @SafeVarargs
    public static Set<Relative> union(Set<Relative>... sets) {
        EnumSet<Relative> out = EnumSet.noneOf(Relative.class);
        for (Set<Relative> s : sets) out.addAll(s);
        return out;
    }
}
