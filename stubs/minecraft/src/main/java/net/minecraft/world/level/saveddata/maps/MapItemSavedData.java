// Stand-in for Minecraft (not served from Maven Central): one map: its area (centre, scale, dimension), 128x128 packed colours and markers.
package net.minecraft.world.level.saveddata.maps;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

public class MapItemSavedData extends SavedData {
    public final int centerX;
    public final int centerZ;
    public final ResourceKey<Level> dimension;
    public final boolean trackingPosition;
    public final boolean unlimitedTracking;
    public final byte scale;
    public byte[] colors = new byte[128 * 128];
    private final Map<String, MapDecoration> decorations = new LinkedHashMap<>();

    /**
     * The locked argument is ignored here, so a copy from locked() is not marked locked, unlike
     * Minecraft, which keeps the flag.
     */
    private MapItemSavedData(int centerX, int centerZ, byte scale, boolean trackingPosition, boolean unlimitedTracking, boolean locked, ResourceKey<Level> dimension) {
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.scale = scale;
        this.trackingPosition = trackingPosition;
        this.unlimitedTracking = unlimitedTracking;
        this.dimension = dimension;
    }

    /** A map whose centre is the centre of the grid cell (128 blocks times the scale) the point lies in. */
    public static MapItemSavedData createFresh(double x, double z, byte scale, boolean trackingPosition, boolean unlimitedTracking, ResourceKey<Level> dimension) {
        int size = 128 * (1 << scale);
        int cx = Math.floorDiv((int) Math.floor(x + 64.0), size) * size + size / 2 - 64;
        int cz = Math.floorDiv((int) Math.floor(z + 64.0), size) * size + size / 2 - 64;
        return new MapItemSavedData(cx, cz, scale, trackingPosition, unlimitedTracking, false, dimension);
    }

    public MapItemSavedData locked() {
        MapItemSavedData copy = new MapItemSavedData(centerX, centerZ, scale, trackingPosition, unlimitedTracking, true, dimension);
        copy.colors = colors.clone();
        copy.decorations.putAll(decorations);
        return copy;
    }

    public void setColor(int x, int z, byte color) {
        // The data is marked dirty even when the byte does not change; Minecraft marks it only
        // when the colour actually changes.
        colors[x + z * 128] = color;
        setDirty();
    }

    /** Marks the position on the stack's map markers. */
    public static void addTargetDecoration(ItemStack map, BlockPos pos, String name, Holder<MapDecorationType> type) {
        MapDecorations.Entry entry = new MapDecorations.Entry(type, pos.getX(), pos.getZ(), 180.0F);
        MapDecorations old = map.getOrDefault(DataComponents.MAP_DECORATIONS, MapDecorations.EMPTY);
        map.set(DataComponents.MAP_DECORATIONS, old.withDecoration(name, entry));
    }

    public record MapDecoration(Holder<MapDecorationType> type, byte x, byte y, byte rot) {
    }
}
