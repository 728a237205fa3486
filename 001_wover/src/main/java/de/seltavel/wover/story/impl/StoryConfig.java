/*
 * Holds the server-side story settings as one immutable record in a static volatile field, which
 * load or set replace as a whole. load registers the "story" config file through Configs, turns
 * its raw strings and booleans into a Settings with Settings.parse, stores that record, then
 * writes the file back. Any text that matches no enum constant becomes the default value rather
 * than an error. set treats null as a request for the defaults.
 */
package de.seltavel.wover.story.impl;

import de.seltavel.wover.config.api.Configs;
import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.api.LostBodyResponse;

import java.util.Locale;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * The server-side story settings, read from the "story" config on load.
 */
@ApiStatus.Internal
public final class StoryConfig {
    public enum DimensionReset {
        RESPAWN,
        RESET,
        IGNORE;

        /**
         * Compares the stripped text with each constant name, ignoring case, so " Reset " gives
         * RESET. Null or unmatched text such as "reload" returns the fallback instead of throwing
         * the way valueOf would.
         */
        public static DimensionReset parse(@Nullable String text, DimensionReset fallback) {
            if (text == null) return fallback;
            for (DimensionReset value : values()) {
                if (value.name().equalsIgnoreCase(text.strip())) return value;
            }
            return fallback;
        }

        /**
         * Gives the lowercase form, e.g. IGNORE becomes "ignore", which parse accepts back.
         */
        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public record Settings(
            LostBodyResponse lostBodyResponse,
            DimensionReset dimensionResetDefault,
            boolean popupOnMeeting,
            boolean feelingParticles
    ) {
        /**
         * Used as the starting point and fallback by parse, and as the value set(null) stores.
         */
        public static final Settings DEFAULT = new Settings(
                LostBodyResponse.RESPAWN,
                DimensionReset.RESPAWN,
                false,
                true
        );

        /**
         * Keeps feelingParticles at the DEFAULT value, true.
         */
        public static Settings parse(@Nullable String lostBody, @Nullable String dimensionReset, boolean popupOnMeeting) {
            return parse(lostBody, dimensionReset, popupOnMeeting, DEFAULT.feelingParticles);
        }

        public static Settings parse(
                @Nullable String lostBody,
                @Nullable String dimensionReset,
                boolean popupOnMeeting,
                boolean feelingParticles
        ) {
            // Starts from the default and overwrites it only on a case-insensitive match of the
            // stripped text. So "  Respawn" selects RESPAWN, while null or unknown text keeps the
            // default.
            LostBodyResponse lost = DEFAULT.lostBodyResponse;
            if (lostBody != null) {
                for (LostBodyResponse value : LostBodyResponse.values()) {
                    if (value.name().equalsIgnoreCase(lostBody.strip())) lost = value;
                }
            }
            return new Settings(
                    lost,
                    DimensionReset.parse(dimensionReset, DEFAULT.dimensionResetDefault),
                    popupOnMeeting,
                    feelingParticles
            );
        }
    }

    /**
     * Volatile, so a record stored by load on one thread is seen by readers on other threads
     * without locking.
     */
    private static volatile Settings settings = Settings.DEFAULT;

    private StoryConfig() {
    }

    public static Settings settings() {
        return settings;
    }

    public static void set(@Nullable Settings settings) {
        // Null maps to DEFAULT, so settings() never returns null.
        StoryConfig.settings = settings == null ? Settings.DEFAULT : settings;
    }

    /**
     * Any RuntimeException from registering or reading falls back to the defaults. A failure in
     * save is logged and keeps the values that were just read.
     */
    public static void load() {
        try {
            StoryConfigFile file = Configs.register(LibWoverStory.C, "story", StoryConfigFile::new);
            set(file.read());
            try {
                file.save();
            } catch (RuntimeException e) {
                LibWoverStory.C.LOG.error("Writing the story config failed", e);
            }
        } catch (RuntimeException e) {
            LibWoverStory.C.LOG.error("Reading the story config failed, using the defaults", e);
            set(null);
        }
    }
}
