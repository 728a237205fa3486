/*
 * Holds client UI preferences, such as speech bubble scale and the popup and reminder toggles, in
 * a registered config file, and moves four of them out of older client.json files. The single
 * instance is built lazily by Holder when get() is first called. At construction, legacyValues is
 * handed over as a source for old values. Holder then saves and, only when the save reports
 * success, removes the moved keys from the legacy files. The accessors return the current values,
 * and the bubble scale is clamped.
 */
package de.seltavel.wover.story.impl.client;

import com.google.gson.JsonObject;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wunderlib.config.api.Configs;
import de.seltavel.wunderlib.config.api.MainConfig;
import de.seltavel.wunderlib.configs.AbstractConfig;
import de.seltavel.wunderlib.configs.ConfigFile;
import de.seltavel.wunderlib.loader.api.WunderLoader;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * Client-side preferences.
 */
@ApiStatus.Internal
@Environment(EnvType.CLIENT)
public class StoryClientConfig extends ConfigFile {
    /**
     * The category name passed to the superclass when the config is built.
     */
    public static final String CATEGORY = "story_client";
    static final String GENERAL_CATEGORY = "general";
    /**
     * The keys read from, and later removed from, the legacy files, all under the "general"
     * category.
     */
    static final List<String> MOVED_KEYS = List.of(
            "speech_bubble_scale",
            "show_relationship_popups",
            "show_quest_reminder",
            "show_journal_key_reminder");

    /**
     * Defaults to 1, with bounds of 0.5 to 2; the accessor below enforces the same range again.
     */
    public final AbstractConfig.FloatValue speechBubbleScale = new AbstractConfig.FloatValue(this, GENERAL_CATEGORY,
            "speech_bubble_scale", 1f)
            .min(0.5f)
            .max(2f)
            .setGroup(MainConfig.UI_GROUP);
    public final AbstractConfig.BooleanValue showRelationshipPopups = new AbstractConfig.BooleanValue(this,
            GENERAL_CATEGORY, "show_relationship_popups", true).setGroup(MainConfig.UI_GROUP);
    public final AbstractConfig.BooleanValue showQuestReminder = new AbstractConfig.BooleanValue(this,
            GENERAL_CATEGORY, "show_quest_reminder", true).setGroup(MainConfig.UI_GROUP);
    public final AbstractConfig.BooleanValue showJournalKeyReminder = new AbstractConfig.BooleanValue(this,
            GENERAL_CATEGORY, "show_journal_key_reminder", true).setGroup(MainConfig.UI_GROUP);

    /**
     * Holder is initialised on the first get(), so registration, saving and legacy cleanup happen
     * then. JVM class initialisation runs this only once.
     */
    private static final class Holder {
        static final StoryClientConfig CLIENT = Configs.register(StoryClientConfig::new);

        static {
            // The save comes first, and the old keys are removed only when isSaved() reports
            // success, so moved values are not dropped before the new file holds them.
            CLIENT.save();
            if (CLIENT.isSaved()) removeLegacyValues(WunderLoader.getConfigDir());
        }
    }

    StoryClientConfig() {
        // The legacy lookup is passed as a lambda, so the old files are read only when the
        // superclass calls it.
        super(LibWoverStory.C, CATEGORY,
                () -> legacyValues(WunderLoader.getConfigDir()));
    }

    public static StoryClientConfig get() {
        return Holder.CLIENT;
    }

    /** Reads only the preferences that used to live in the older client settings files. */
    @Nullable
    static JsonObject legacyValues(Path configDir) {
        // Returns the values of MOVED_KEYS found in the legacy files, or null.
        return ConfigFile.readValues(legacyFiles(configDir), GENERAL_CATEGORY, MOVED_KEYS);
    }

    static boolean removeLegacyValues(Path configDir) {
        return ConfigFile.removeValues(legacyFiles(configDir), GENERAL_CATEGORY, MOVED_KEYS);
    }

    private static List<Path> legacyFiles(Path configDir) {
        // The two legacy files are wunder/client.json and wover/client.json under the config
        // directory.
        return List.of(configDir.resolve("wunder").resolve("client.json"), configDir.resolve("wover").resolve("client.json"));
    }

    public float speechBubbleScale() {
        float value = this.speechBubbleScale.get();
        // NaN gives 1, and other values are clamped; for example, 3.0 gives 2 and 0.2 gives 0.5.
        return Float.isNaN(value) ? 1f : Math.max(0.5f, Math.min(2f, value));
    }

    public boolean showRelationshipPopups() {
        return this.showRelationshipPopups.get();
    }

    public boolean showQuestReminder() {
        return this.showQuestReminder.get();
    }

    public boolean showJournalKeyReminder() {
        return this.showJournalKeyReminder.get();
    }
}
