// Stand-in for Minecraft (not served from Maven Central): filled maps: making one and painting a preview of its area.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public final class MapItem {
    private MapItem() {
    }

    /** A new map of the area around the point, registered with the level's maps. */
    public static ItemStack create(ServerLevel level, int x, int z, byte scale, boolean trackingPosition, boolean unlimitedTracking) {
        ItemStack stack = new ItemStack(Items.FILLED_MAP);
        MapId id = level.getFreeMapId();
        level.setMapData(id, MapItemSavedData.createFresh(x, z, scale, trackingPosition, unlimitedTracking, level.dimension()));
        stack.set(DataComponents.MAP_ID, id);
        return stack;
    }

    /** Paints each pixel with the map colour of the top block of its column, shaded by height against the pixel to the north. */
    public static void renderBiomePreviewMap(ServerLevel level, ItemStack stack) {
        MapId id = stack.get(DataComponents.MAP_ID);
        MapItemSavedData data = id == null ? null : level.getMapData(id);
        if (data == null) return;
        int blocks = 1 << data.scale;
        for (int px = 0; px < 128; px++) {
            int previous = Integer.MIN_VALUE;
            for (int pz = 0; pz < 128; pz++) {
                int x = data.centerX + (px - 64) * blocks, z = data.centerZ + (pz - 64) * blocks;
                int top = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
                BlockState state = level.getBlockState(new BlockPos(x, top - 1, z));
                MapColor color = top <= level.getMinY() ? MapColor.NONE : state.getMapColor(level, new BlockPos(x, top - 1, z));
                MapColor.Brightness b = previous == Integer.MIN_VALUE || top == previous ? MapColor.Brightness.NORMAL
                        : top > previous ? MapColor.Brightness.HIGH : MapColor.Brightness.LOW;
                data.setColor(px, pz, color.getPackedId(b));
                previous = top;
            }
        }
    }
}
