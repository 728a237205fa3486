package de.seltavel.wover.story.impl.wthit;

import de.seltavel.wover.story.api.StoryNpc;

import mcp.mobius.waila.api.IClientRegistrar;
import mcp.mobius.waila.api.IWailaClientPlugin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.jetbrains.annotations.ApiStatus;

/**
 * Client-side WTHIT entrypoint. Registers the relationship bar provider
 * for story NPCs.
 */
@Environment(EnvType.CLIENT)
@ApiStatus.Internal
public class WthitStoryClientPlugin implements IWailaClientPlugin {

    /** Head priority that sorts the bar after the health line. */
    private static final int AFTER_HEALTH = 960;

    @Override
    public void register(IClientRegistrar registrar) {
        // Priority 960 sorts the bar after the health line. The provider still checks the entity
        // type and the toggle itself.
        registrar.head(NpcRelationshipProvider.INSTANCE, StoryNpc.class, AFTER_HEALTH);
    }
}
