package de.seltavel.wunderlib.config.api;

/**
 * The groups that config values are shown in.
 */
public final class MainConfig {
    /** Options that the server decides. */
    public static final String SERVER_GROUP = "server";
    /** Options of the player's own interface. */
    public static final String UI_GROUP = "ui";

    private MainConfig() {
    }
}
