// Stand-in for Minecraft under Fabric's intermediary names (not served from Maven Central): the height range of a level (LevelHeightAccessor).
package net.minecraft;

public interface class_5539 {
}
