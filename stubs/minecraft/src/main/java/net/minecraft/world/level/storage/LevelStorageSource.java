// Stand-in for Minecraft (not served from Maven Central): the saves folder and the access to one world in it.
package net.minecraft.world.level.storage;

import java.nio.file.Path;

public class LevelStorageSource {
    public LevelStorageSource(Path baseDir) {
    }

    /** Open access to one world's folder; closing it lets others open the world. */
    public static class LevelStorageAccess implements AutoCloseable {
        private boolean closed;

        public LevelStorageAccess(Path levelDirectory) {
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
