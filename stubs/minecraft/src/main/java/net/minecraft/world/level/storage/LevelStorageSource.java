// Stand-in for Minecraft (not served from Maven Central): the saves folder and the access to one world in it. The stand-in's
// worlds keep no data packs in their folders: each loads the data-pack folders that the saves folder was given.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Dynamic;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class LevelStorageSource {
    private final Path baseDir;
    private final List<Path> dataPacks;

    public LevelStorageSource(Path baseDir, List<Path> dataPacks) {
        this.baseDir = baseDir;
        this.dataPacks = List.copyOf(dataPacks);
    }

    public boolean levelExists(String levelId) {
        return Files.isDirectory(baseDir.resolve(levelId));
    }

    public LevelStorageAccess createAccess(String levelId) {
        return new LevelStorageAccess(baseDir.resolve(levelId));
    }

    /** The data-pack folders the worlds load. */
    public List<Path> dataPacks() {
        return dataPacks;
    }

    /** Open access to one world's folder; closing it lets others open the world. */
    public static class LevelStorageAccess implements AutoCloseable {
        private final Path levelDirectory;
        private boolean closed;

        public LevelStorageAccess(Path levelDirectory) {
            this.levelDirectory = levelDirectory;
        }

        public Path getLevelPath(LevelResource resource) {
            return levelDirectory.resolve(resource.id()).normalize();
        }

        /** The world's saved level data; the stand-in saves none. */
        public Dynamic<?> getDataTag() {
            return new Dynamic<>();
        }

        @Override
        public void close() {
            closed = true;
        }

        /** Closes without failing. */
        public void safeClose() {
            close();
        }
    }
}
