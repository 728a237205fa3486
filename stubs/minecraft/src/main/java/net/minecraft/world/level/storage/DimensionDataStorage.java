// Stand-in for Minecraft (not served from Maven Central): a level's saved data by type, kept in memory; with a folder, read from
// and written to data/<namespace>/<path>.dat (gzipped NBT, {"data": …}) through each type's codec.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class DimensionDataStorage {
    private final Map<SavedDataType<?>, SavedData> cache = new LinkedHashMap<>();
    private final Path folder;

    /** @param folder where the data files live, or null to keep them in memory only */
    public DimensionDataStorage(Path folder) {
        this.folder = folder;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        T data = get(type);
        if (data == null) {
            data = type.constructor().get();
            cache.put(type, data);
        }
        return data;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T get(SavedDataType<T> type) {
        if (!cache.containsKey(type)) cache.put(type, read(type));
        return (T) cache.get(type);
    }

    private <T extends SavedData> T read(SavedDataType<T> type) {
        Path file = file(type);
        if (file == null || !Files.isRegularFile(file)) return null;
        try {
            // The type's data-fix kind is not used: the stored tag is parsed as is, whereas
            // Minecraft first upgrades it by its saved data version.
            CompoundTag tag = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            // A bad or unreadable file throws here; Minecraft logs the error and treats the data
            // as absent, returning null.
            return type.codec().parse(NbtOps.INSTANCE, tag.get("data")).getOrThrow(IllegalStateException::new);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read saved data " + file, e);
        }
    }

    /** Writes every dirty entry (only with a folder). */
    public synchronized void saveAndJoin() {
        cache.forEach((type, data) -> {
            Path file = file(type);
            if (data == null || !data.isDirty() || file == null) return;
            CompoundTag tag = new CompoundTag();
            tag.put("data", encode(type, data));
            try {
                Files.createDirectories(file.getParent());
                NbtIo.writeCompressed(tag, file);
            } catch (IOException e) {
                throw new UncheckedIOException("Could not save saved data " + file, e);
            }
            data.setDirty(false);
        });
    }

    @SuppressWarnings("unchecked")
    private static <T extends SavedData> net.minecraft.nbt.Tag encode(SavedDataType<T> type, SavedData data) {
        return type.codec().encodeStart(NbtOps.INSTANCE, (T) data).getOrThrow(IllegalStateException::new);
    }

    private Path file(SavedDataType<?> type) {
        return folder == null ? null : folder.resolve(type.id().getNamespace()).resolve(type.id().getPath() + ".dat");
    }
}
