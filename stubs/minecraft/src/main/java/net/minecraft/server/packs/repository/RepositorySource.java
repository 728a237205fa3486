// Stand-in for Minecraft (not served from Maven Central): hands the packs it finds to the repository.
package net.minecraft.server.packs.repository;

import java.util.function.Consumer;

@FunctionalInterface
public interface RepositorySource {
    void loadPacks(Consumer<Pack> result);
}
