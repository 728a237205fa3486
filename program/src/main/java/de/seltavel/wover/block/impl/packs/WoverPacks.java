package de.seltavel.wover.block.impl.packs;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.FolderRepositorySource;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.repository.RepositorySource;
import net.minecraft.util.FileUtil;
import net.minecraft.world.level.validation.DirectoryValidator;
import net.minecraft.world.level.validation.PathAllowList;

import org.jetbrains.annotations.ApiStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// WorldWeaver's own pack folder in the game directory. Packs found there are offered as required packs, placed on top,
/// with ids prefixed by [#ID_PREFIX]; unlike a world's datapacks, they may define blocks, items and villagers.
@ApiStatus.Internal
public final class WoverPacks {
    /// Logger for the discovery of packs.
    private static final Logger LOGGER = LoggerFactory.getLogger("wover-packs");
    /// The folder's name in the game directory.
    public static final String FOLDER = "wover-packs";
    /// The prefix [#packId(Path)] puts in front of a folder entry's name.
    public static final String ID_PREFIX = "wover/";
    /// Shows a pack's description with WorldWeaver named as its source, in gray.
    public static final PackSource PACK_SOURCE = PackSource.create(
            description -> Component.translatable("pack.nameAndSource", description, Component.literal("WorldWeaver")).withStyle(ChatFormatting.GRAY),
            true
    );

    /// Packs from this folder are always required and placed on top.
    private static final PackSelectionConfig REQUIRED = new PackSelectionConfig(true, Pack.Position.TOP, false);

    private WoverPacks() {}

    /// [#FOLDER], inside the game directory.
    public static Path folder() {
        return FabricLoader.getInstance().getGameDir().resolve(FOLDER);
    }

    /// Validates symbolic links against `allowed_symlinks.txt` in the game directory; without that file, or if it cannot be
    /// parsed, no symbolic links are allowed.
    public static DirectoryValidator validator() {
        Path config = FabricLoader.getInstance().getGameDir().resolve("allowed_symlinks.txt");
        if (Files.exists(config)) {
            try (BufferedReader reader = Files.newBufferedReader(config)) {
                return new DirectoryValidator(PathAllowList.readPlain(reader));
            } catch (Exception e) {
                LOGGER.error("Failed to parse {}, disallowing all symbolic links", config, e);
            }
        }
        // Deny-all validator, used when the allow list is absent or could not be read.
        return new DirectoryValidator(path -> false);
    }

    /// The pack id of a folder entry: [#ID_PREFIX] followed by its file name.
    public static String packId(Path path) {
        // For example, "ruby.zip" gives "wover/ruby.zip".
        return ID_PREFIX + path.getFileName();
    }

    /// The entries of `folder` that Minecraft accepts as server data packs, sorted by file name. The folder is created if missing;
    /// failing to list it throws an [IllegalStateException].
    public static List<Path> discover(Path folder, DirectoryValidator validator) {
        List<Path> packs = new ArrayList<>();
        try {
            // Creates the folder, so a missing folder yields an empty list instead of an error.
            FileUtil.createDirectoriesSafe(folder);
            FolderRepositorySource.discoverPacks(folder, validator, (content, resources) -> {
                // An entry is kept only if Minecraft can read its pack metadata. The created Pack
                // is discarded, and only its path is returned.
                if (create(content, resources, PackType.SERVER_DATA) != null) packs.add(content);
            });
        } catch (IOException e) {
            // Unlike source, which only logs, a listing failure here is rethrown unchecked.
            throw new IllegalStateException("Cannot list the packs in " + folder.toUri() + ": " + e.getMessage(), e);
        }
        // Sorting by file name makes the result independent of the order in which discoverPacks
        // reports entries.
        packs.sort(Comparator.comparing(p -> p.getFileName().toString()));
        return packs;
    }

    /// The pack of `type` for `content`, or `null` if Minecraft does not read it as one.
    private static Pack create(Path content, Pack.ResourcesSupplier resources, PackType type) {
        // Pack id and title both come from the entry's file name, and no known-pack info is
        // attached.
        PackLocationInfo info = new PackLocationInfo(packId(content), Component.literal(content.getFileName().toString()), PACK_SOURCE, Optional.empty());
        return Pack.readMetaAndCreate(info, resources, type, REQUIRED);
    }

    /// A repository source listing the packs of `type` in [#folder()].
    public static RepositorySource source(PackType type, DirectoryValidator validator) {
        return source(type, validator, folder());
    }

    /// A repository source listing the packs of `type` in `folder`; a failure to list them is logged.
    public static RepositorySource source(PackType type, DirectoryValidator validator, Path folder) {
        return result -> {
            try {
                // Runs on every load of the source, so the folder exists even if it was deleted
                // after startup.
                FileUtil.createDirectoriesSafe(folder);
                FolderRepositorySource.discoverPacks(folder, validator, (content, resources) -> {
                    Pack pack = create(content, resources, type);
                    if (pack != null) result.accept(pack);
                });
            } catch (IOException e) {
                // On failure nothing further is added for this folder, and loading goes on.
                LOGGER.warn("Failed to list packs in {}", folder, e);
            }
        };
    }
}
