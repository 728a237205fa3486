package de.seltavel.wover.story.impl.client;

import com.google.common.collect.Iterables;

import de.seltavel.wover.story.api.StoryNpc;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.ApiStatus;

/**
 * Predicates deciding how Story NPCs appear in Xaero's maps: an
 * {@link #alwaysIcon} entity is drawn with its icon instead of the player
 * dot, and {@link #onRadar} filters out NPCs whose visibility hides them
 * from the map.
 */
@Environment(EnvType.CLIENT)
@ApiStatus.Internal
public final class XaeroNpcs {
    private XaeroNpcs() {
    }

    /**
     * Whether a Xaero entity source (minimap or full map) includes this
     * entity: story NPCs only when their visibility shows them on the map,
     * every other entity always.
     */
    public static boolean onRadar(Entity entity) {
        // Only story NPCs are ever filtered; every other entity passes regardless of type.
        return !(entity instanceof StoryNpc npc) || npc.visibility().showsOnMap();
    }

    /**
     * Whether Xaero always draws this entity's icon instead of the small
     * player dot - true for every story NPC.
     */
    public static boolean alwaysIcon(Entity entity) {
        // This is true for every story NPC, whatever its visibility; hiding is decided by onRadar
        // alone.
        return entity instanceof StoryNpc;
    }

    /**
     * A filtered view of the given entities, keeping those accepted by
     * {@link #onRadar(Entity)}.
     */
    public static Iterable<Entity> onRadar(Iterable<Entity> entities) {
        // Guava's filter returns a live, lazy view, so the predicate runs on each iteration and
        // sees later changes to the source.
        return Iterables.filter(entities, XaeroNpcs::onRadar);
    }
}
