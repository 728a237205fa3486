// Stand-in for the Fabric API (not served from Maven Central): the resources of a mod's own built-in pack, which know the mod.
package net.fabricmc.fabric.api.resource.v1.pack;

import net.fabricmc.loader.api.metadata.ModMetadata;
import net.minecraft.server.packs.PackResources;

public interface ModPackResources extends PackResources {
    ModMetadata getFabricModMetadata();
}
