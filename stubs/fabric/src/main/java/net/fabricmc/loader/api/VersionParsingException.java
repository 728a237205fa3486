// Stand-in for the Fabric loader (not served from Maven Central).
package net.fabricmc.loader.api;

public class VersionParsingException extends Exception {
    public VersionParsingException(String message) {
        super(message);
    }
}
