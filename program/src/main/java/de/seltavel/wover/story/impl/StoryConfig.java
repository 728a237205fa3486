package de.seltavel.wover.story.impl;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.api.LostBodyResponse;
import de.seltavel.wunderlib.config.api.Configs;

import java.util.Locale;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * All the options of the story config file, available through {@link #settings()}.
 */
@ApiStatus.Internal
public final class StoryConfig {
    public enum DimensionReset {
        RESPAWN,
        RESET,
        IGNORE;

        /**
         * Null, or text that matches no constant after stripping and ignoring case, yields
         * fallback; " Reset " parses as RESET.
         */
        public static DimensionReset parse(@Nullable String text, DimensionReset fallback) {
            if (text == null) return fallback;
            for (DimensionReset r : DimensionReset.values()) {
                if (r.name().equalsIgnoreCase(text.strip())) return r;
            }
            return fallback;
        }

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** The parsed story options, with every invalid option already replaced by its default. */
    public record Settings(
            LostBodyResponse lostBodyResponse,
            DimensionReset dimensionResetDefault,
            boolean popupOnMeeting,
            boolean feelingParticles
    ) {
        public static final Settings DEFAULT = new Settings(
                LostBodyResponse.RESPAWN,
                DimensionReset.RESPAWN,
                false,
                true
        );

        public static Settings parse(
                @Nullable String lostBody,
                @Nullable String dimensionReset,
                boolean popupOnMeeting
        ) {
            return parse(lostBody, dimensionReset, popupOnMeeting, DEFAULT.feelingParticles);
        }

        public static Settings parse(
                @Nullable String lostBody,
                @Nullable String dimensionReset,
                boolean popupOnMeeting,
                boolean feelingParticles
        ) {
            // Same rules as DimensionReset.parse: null or unknown text keeps RESPAWN from DEFAULT.
            LostBodyResponse lost = DEFAULT.lostBodyResponse;
            if (lostBody != null) {
                for (LostBodyResponse l : LostBodyResponse.values()) {
                    if (l.name().equalsIgnoreCase(lostBody.strip())) lost = l;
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
     * The field is volatile and is replaced as a whole record, so a reader on another thread sees
     * either the old options or the new ones, never a mix.
     */
    private static volatile Settings settings = Settings.DEFAULT;

    private StoryConfig() {
    }

    /// The current options.
    public static Settings settings() {
        return settings;
    }

    /// Set the options directly; `null` means the defaults.
    public static void set(@Nullable Settings settings) {
        // This is the only assignment of the field, so settings() never returns null.
        StoryConfig.settings = settings == null ? Settings.DEFAULT : settings;
    }

    /**
     * Load the story config file into {@link #settings()} and write the file so the options
     * are always there to edit. Falls back to the defaults when reading fails.
     */
    public static void load() {
        try {
            StoryConfigFile file = Configs.register(
                    LibWoverStory.C,
                    "story",
                    StoryConfigFile::new
            );
            set(file.read());
            // The save comes after set(). A save that throws is logged and keeps the options just
            // read.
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
