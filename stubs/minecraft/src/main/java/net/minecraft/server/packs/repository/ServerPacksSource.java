// Stand-in for Minecraft (not served from Maven Central): builds the server's pack repository. Its source is the world's data
// packs, the folders handed to the server: each is a pack (it holds data/) or a folder of packs, found from the world with the id
// "file/<name>"; a pack without pack.mcmeta is kept with an empty description, as generated data is. The game's and the mods' own
// data are on the class path, which the server reads beneath the repository's packs.
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.world.level.validation.DirectoryValidator;

public final class ServerPacksSource {
    private ServerPacksSource() {
    }

    /** The repository of the world's data packs; the validator checks the symbolic links among a folder's packs. */
    public static PackRepository createPackRepository(List<Path> dataPacks, DirectoryValidator validator) {
        return new PackRepository(result -> {
            for (Path folder : dataPacks) {
                if (Files.isDirectory(folder.resolve(PackType.SERVER_DATA.getDirectory()))) {
                    worldPack(folder, result);
                } else if (Files.isDirectory(folder)) {
                    try (Stream<Path> list = Files.list(folder)) {
                        for (Path pack : list.sorted().toList()) {
                            if (validator.isAllowed(pack) && Files.isDirectory(pack.resolve(PackType.SERVER_DATA.getDirectory()))) worldPack(pack, result);
                        }
                    } catch (IOException e) {
                        throw new IllegalStateException("Cannot list the data packs in " + folder, e);
                    }
                }
            }
        });
    }

    private static void worldPack(Path root, Consumer<Pack> result) {
        String id = "file/" + root.getFileName();
        PackLocationInfo info = new PackLocationInfo(id, Component.literal(id), PackSource.WORLD, Optional.empty());
        Pack.ResourcesSupplier files = FolderRepositorySource.supplier(root);
        Pack pack = Files.exists(root.resolve("pack.mcmeta"))
                ? Pack.readMetaAndCreate(info, files, PackType.SERVER_DATA, new PackSelectionConfig(false, Pack.Position.TOP, false))
                : new Pack(info, files, new Pack.Metadata(Component.empty(), PackCompatibility.COMPATIBLE, Set.of(), List.of()));
        if (pack != null) result.accept(pack);
    }
}
