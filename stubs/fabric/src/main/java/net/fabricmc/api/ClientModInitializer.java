// Stand-in for the Fabric loader (not served from Maven Central): the "client" entry point type.
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
