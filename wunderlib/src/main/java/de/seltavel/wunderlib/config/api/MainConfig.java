package de.seltavel.wunderlib.config.api;

/**
 * The groups that config values are shown in.
 */
public final class MainConfig {
    /** Options that the server decides. */
    public static final String SERVER_GROUP = "server";

    private MainConfig() {
    }
}
