/*
 * Declares four options in the server group under the "story" path of a config file and turns
 * their current values into StoryConfig.Settings. StoryConfig.load registers it through Configs,
 * calls read, sets the result, then saves the file.
 */
package de.seltavel.wover.story.impl;

import de.seltavel.wunderlib.config.api.MainConfig;
import de.seltavel.wunderlib.configs.AbstractConfig;
import de.seltavel.wunderlib.configs.ConfigFile;
import de.seltavel.wunderlib.core.api.ModCore;

import org.jetbrains.annotations.ApiStatus;

@ApiStatus.Internal
final class StoryConfigFile extends ConfigFile {
    private static final String PATH = "story";

    /**
     * Both string options default to "respawn", which matches the RESPAWN constants of
     * Settings.DEFAULT case-insensitively, so a fresh file reads back as exactly the defaults.
     */
    private final AbstractConfig.StringValue lostBodyResponse = new AbstractConfig.StringValue(
            this, PATH, "lost_body_response", "respawn"
    ).setGroup(MainConfig.SERVER_GROUP);
    private final AbstractConfig.StringValue dimensionResetDefault = new AbstractConfig.StringValue(
            this, PATH, "dimension_reset_default", "respawn"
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
     * The strings are passed raw; Settings.parse strips them and keeps the default for any text
     * that names no constant, so "respwn" yields RESPAWN.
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
