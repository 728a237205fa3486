package de.seltavel.wover.story.impl.wthit;

import mcp.mobius.waila.api.ICommonRegistrar;
import mcp.mobius.waila.api.IWailaCommonPlugin;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.ApiStatus;

/**
 * Common WTHIT entrypoint. Declares the {@link #RELATIONSHIP_BAR} toggle,
 * enabled by default.
 */
@ApiStatus.Internal
public class WthitStoryPlugin implements IWailaCommonPlugin {

    /**
     * Config key for the relationship-bar toggle. Also the tooltip
     * line ID used when the bar is added as its own line.
     */
    public static final Identifier RELATIONSHIP_BAR = Identifier.fromNamespaceAndPath("wover", "story.relationship_bar");

    @Override
    public void register(ICommonRegistrar registrar) {
        // The option is declared with a default of true. NpcRelationshipProvider reads this key
        // before adding anything to the tooltip.
        registrar.localConfig(RELATIONSHIP_BAR, true);
    }
}
