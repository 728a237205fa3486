// Stand-in for the Fabric loader (not served from Maven Central): a mod version.
package net.fabricmc.loader.api;

public interface Version extends Comparable<Version> {
    String getFriendlyString();
}
