// Stand-in for NeoForge (not served from Maven Central): the container the host hands to a @Mod
// class's constructor. It only carries the mod id.
package net.neoforged.fml;

public class ModContainer {
    public ModContainer(String modId) {
    }
}
