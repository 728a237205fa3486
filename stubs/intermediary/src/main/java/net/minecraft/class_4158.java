// Stand-in for Minecraft under Fabric's intermediary names (not served from Maven Central): a kind of point of interest
// (PoiType), named here only as the type of holders and keys.
package net.minecraft;

public final class class_4158 {
    private class_4158() {
    }
}
