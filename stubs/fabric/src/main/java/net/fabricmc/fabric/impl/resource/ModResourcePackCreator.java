// Stand-in for the Fabric API (not served from Maven Central): finds a mod's own data as a pack, as the host's pack discovery
// does: the pack of the mod's root, its metadata read (a pack.mcmeta is made for a mod that ships none), its overlays over it.
package net.fabricmc.fabric.impl.resource;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.function.UnaryOperator;

import net.fabricmc.fabric.api.resource.v1.pack.ModPackResources;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.CompositePackResources;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.IoSupplier;

/**
 * Fabric API's class is a pack source that itself gathers every mod's pack, for client resources
 * as well as server data. This stub instead builds the pack of one mod on request, from the root
 * it is given, and only as server data.
 */
public final class ModResourcePackCreator {
    private static final PackSource MOD = PackSource.create(UnaryOperator.identity(), true);

    private ModResourcePackCreator() {
    }

    /** The pack of the mod whose root this is, or null when no mod has it. */
    public static Pack pack(Path root) {
        for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
            if (!mod.getRootPaths().contains(root)) continue;
            ModMetadata metadata = mod.getMetadata();
            PackLocationInfo location = new PackLocationInfo(metadata.getId(), Component.literal(metadata.getId()), MOD, Optional.empty());
            return Pack.readMetaAndCreate(location, new Pack.ResourcesSupplier() {
                @Override
                public PackResources openPrimary(PackLocationInfo at) {
                    return new ModNioPackResources(metadata, root);
                }

                @Override
                public PackResources openFull(PackLocationInfo at, Pack.Metadata read) {
                    List<PackResources> overlays = read.overlays().stream()
                            .<PackResources>map(dir -> new PathPackResources(at.id(), root.resolve(dir))).toList();
                    return overlays.isEmpty() ? openPrimary(at) : new CompositePackResources(openPrimary(at), overlays);
                }
            }, PackType.SERVER_DATA, new PackSelectionConfig(true, Pack.Position.BOTTOM, false));
        }
        return null;
    }

    private static final class ModNioPackResources extends PathPackResources implements ModPackResources {
        private final ModMetadata metadata;

        ModNioPackResources(ModMetadata metadata, Path root) {
            super(metadata.getId(), root);
            this.metadata = metadata;
        }

        @Override
        public ModMetadata getFabricModMetadata() {
            return metadata;
        }

        @Override
        public IoSupplier<InputStream> getRootResource(String... path) {
            IoSupplier<InputStream> file = super.getRootResource(path);
            if (file != null || !String.join("/", path).equals("pack.mcmeta")) return file;
            byte[] made = ("{\"pack\": {\"description\": \"" + metadata.getId() + "\"}}").getBytes(StandardCharsets.UTF_8);
            return () -> new ByteArrayInputStream(made);
        }
    }
}
