// Stand-in for the Fabric loader (not served from Maven Central): the physical side.
package net.fabricmc.api;

public enum EnvType {
    CLIENT,
    SERVER
}
