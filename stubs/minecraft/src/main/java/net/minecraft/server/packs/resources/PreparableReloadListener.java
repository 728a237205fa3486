// Stand-in for Minecraft (not served from Maven Central): something that reloads from the resources when the packs change.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    /** Reloads from the manager (the stand-in reloads in one step, on the calling thread). */
    void reload(ResourceManager manager);
}
