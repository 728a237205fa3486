// Stand-in for Minecraft (not served from Maven Central): finds the packs in a folder: sub-folders and .zip files.
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.world.level.validation.DirectoryValidator;

public final class FolderRepositorySource {
    private FolderRepositorySource() {
    }

    /** Hands every pack entry of the folder (a symbolic link only when the validator allows it) with a supplier of its files. */
    public static void discoverPacks(Path folder, DirectoryValidator validator, BiConsumer<Path, Pack.ResourcesSupplier> output) throws IOException {
        try (Stream<Path> entries = Files.list(folder)) {
            for (Path entry : entries.sorted().toList()) {
                if (!validator.isAllowed(entry)) continue;
                if (Files.isDirectory(entry)) {
                    output.accept(entry, supplier(entry));
                } else if (entry.getFileName().toString().endsWith(".zip")) {
                    FileSystem zip = FileSystems.newFileSystem(URI.create("jar:" + entry.toUri()), Map.of());
                    output.accept(entry, supplier(zip.getPath("/")));
                }
            }
        }
    }

    static Pack.ResourcesSupplier supplier(Path root) {
        return new Pack.ResourcesSupplier() {
            @Override
            public PackResources openPrimary(PackLocationInfo location) {
                return new PathPackResources(location.id(), root);
            }

            @Override
            public PackResources openFull(PackLocationInfo location, Pack.Metadata metadata) {
                return openPrimary(location);
            }
        };
    }
}
