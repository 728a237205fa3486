// Stand-in for Minecraft (not served from Maven Central): the vanilla map markers the code names, registered under their ids.
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class MapDecorationTypes {
    public static final Holder<MapDecorationType> TARGET_X = register("target_x", true);

    private MapDecorationTypes() {
    }

    private static Holder<MapDecorationType> register(String id, boolean showOnItemFrame) {
        return Registry.registerForHolder(BuiltInRegistries.MAP_DECORATION_TYPE, Identifier.withDefaultNamespace(id),
                new MapDecorationType(Identifier.withDefaultNamespace(id), showOnItemFrame, -1, false, false));
    }
}
