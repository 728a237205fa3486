package de.seltavel.wover.story.impl.wthit;

import de.seltavel.wover.story.api.StoryNpc;
import de.seltavel.wover.story.impl.client.ClientRelationshipValues;

import java.util.Optional;

import mcp.mobius.waila.api.IEntityAccessor;
import mcp.mobius.waila.api.IEntityComponentProvider;
import mcp.mobius.waila.api.IPluginConfig;
import mcp.mobius.waila.api.ITooltip;
import mcp.mobius.waila.api.ITooltipLine;
import mcp.mobius.waila.api.component.SpacingComponent;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.ApiStatus;

/**
 * WTHIT provider that adds the relationship bar to the tooltip of a story NPC.
 */
@Environment(EnvType.CLIENT)
@ApiStatus.Internal
public enum NpcRelationshipProvider implements IEntityComponentProvider {
    INSTANCE;

    /** WTHIT entity health line id; the bar is attached to it when present. */
    private static final Identifier HEALTH_LINE = Identifier.withDefaultNamespace("entity.health");

    /** Compact-mode line id, used when the health line is missing. */
    private static final Identifier COMPACT_LINE = Identifier.withDefaultNamespace("entity.compact");

    @Override
    public void appendHead(ITooltip tooltip, IEntityAccessor accessor, IPluginConfig config) {
        // This toggle is declared in WthitStoryPlugin with a default of true.
        if (!config.getBoolean(WthitStoryPlugin.RELATIONSHIP_BAR)) return;
        Entity entity = accessor.getEntity();
        if (!(entity instanceof StoryNpc actor)) return;

        Optional<Identifier> charId = actor.characterId();
        // Without a character id there is nothing to look up, so no bar is shown.
        if (charId.isEmpty()) return;

        Optional<Integer> value = ClientRelationshipValues.get(charId.get());
        // If the client has no value for this character, the bar is omitted rather than drawn with
        // a placeholder.
        if (value.isEmpty()) return;

        RelationshipBarComponent component = new RelationshipBarComponent(value.get());
        // Attach to the health (or compact) line when present; otherwise
        // add the bar as its own line.
        ITooltipLine line = tooltip.getLine(HEALTH_LINE);
        // The health line is preferred. The compact line is tried only when there is no health
        // line.
        if (line == null) line = tooltip.getLine(COMPACT_LINE);
        if (line != null) {
            // The 4-px spacer keeps the bar from touching the existing line's content.
            line.with(new SpacingComponent(4, 0)).with(component);
        } else {
            // The fallback line reuses the config key as its line id.
            tooltip.setLine(WthitStoryPlugin.RELATIONSHIP_BAR, component);
        }
    }
}
