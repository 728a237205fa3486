// Stand-in for the Fabric loader (not served from Maven Central): the "main" entry point type.
package net.fabricmc.api;

@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
