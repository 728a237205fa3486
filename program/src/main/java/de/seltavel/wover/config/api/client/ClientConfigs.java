package de.seltavel.wover.config.api.client;

import de.seltavel.wover.entrypoint.Wover;
import de.seltavel.wunderlib.config.api.Configs;
import de.seltavel.wunderlib.config.api.MainConfig;
import de.seltavel.wunderlib.configs.AbstractConfig;
import de.seltavel.wunderlib.configs.ConfigFile;
import de.seltavel.wunderlib.core.api.ModCore;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * wover's client options, in {@code config/wover/client.json}. The story's client preferences
 * moved out of this file into {@code StoryClientConfig}.
 */
@Environment(EnvType.CLIENT)
public final class ClientConfigs {
    public static final Client CLIENT = Configs.register(Wover.C, "client", Client::new);

    private ClientConfigs() {
    }

    public static final class Client extends ConfigFile {
        /** Block item tooltips name the blocks a block survives on. */
        public final AbstractConfig.BooleanValue survivesOnHint = new AbstractConfig.BooleanValue(this, "general",
                "survives_on_hint", true).setGroup(MainConfig.UI_GROUP);

        Client(ModCore owner, String category) {
            super(owner, category);
        }

        public boolean survivesOnHint() {
            return survivesOnHint.get();
        }
    }
}
