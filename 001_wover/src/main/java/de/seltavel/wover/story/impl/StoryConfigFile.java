/*
 * Declares four server-group parameters under the "story" path of a config file and turns their
 * current values into a StoryConfig.Settings in read. StoryConfig.load creates it through
 * Configs.register with the constructor reference, reads it, then saves it.
 */
package de.seltavel.wover.story.impl;

import de.seltavel.wover.config.api.MainConfig;
import de.seltavel.wover.core.api.ModCore;
import de.seltavel.wunderlib.configs.AbstractConfig;
import de.seltavel.wunderlib.configs.ConfigFile;

import org.jetbrains.annotations.ApiStatus;

/**
 * The config file declares its parameters using the config library,
 * the two enum choices are plain strings parsed by {@link StoryConfig.Settings}.
 */
@ApiStatus.Internal
final class StoryConfigFile extends ConfigFile {
    private static final String PATH = "story";

    /**
     * Stored as free text, so a mistyped value is not rejected here. Parse maps it to the default,
     * RESPAWN.
     */
    private final AbstractConfig.StringValue lostBodyResponse = new AbstractConfig.StringValue(
            this, PATH, "lost_body_response",
            "respawn"
    ).setGroup(MainConfig.SERVER_GROUP);

    private final AbstractConfig.StringValue dimensionResetDefault = new AbstractConfig.StringValue(
            this, PATH, "dimension_reset_default",
            "respawn"
    ).setGroup(MainConfig.SERVER_GROUP);

    private final AbstractConfig.BooleanValue popupOnMeeting = new AbstractConfig.BooleanValue(
            this, PATH, "relationship_popup_on_meeting", false
    ).setGroup(MainConfig.SERVER_GROUP);

    private final AbstractConfig.BooleanValue feelingParticles = new AbstractConfig.BooleanValue(
            this, PATH, "feeling_particles", true
    ).setGroup(MainConfig.SERVER_GROUP);

    StoryConfigFile(ModCore owner, String category) {
        super(owner, category);
    }

    /**
     * Hands each value's current state to the four-argument parse, which strips and case-folds the
     * two strings before matching enum constants.
     */
    StoryConfig.Settings read() {
        return StoryConfig.Settings.parse(
                lostBodyResponse.get(),
                dimensionResetDefault.get(),
                popupOnMeeting.get(),
                feelingParticles.get()
        );
    }
}
