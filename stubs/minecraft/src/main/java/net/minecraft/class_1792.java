// Stand-in for Minecraft under Fabric's intermediary names (not served from Maven Central): class_1792 is the item type,
// named so by the code that is compiled against intermediary names (019's ItemSlotData).
package net.minecraft;

public class class_1792 {
}
