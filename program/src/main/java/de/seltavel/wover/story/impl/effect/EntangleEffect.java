package de.seltavel.wover.story.impl.effect;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.api.CompassLocation;
import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.api.StoryEffect;
import de.seltavel.wover.story.api.StoryEffectContext;
import de.seltavel.wover.story.impl.EntangledCompasses;
import de.seltavel.wover.story.impl.item.EntangledCompassItem;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.ApiStatus;

/**
 * Entangle the player's compass with a location ({@link StoryEffect}) and announce the
 * place once it is entangled.
 *
 * @param compass  the compass, an entangled compass
 * @param location where it starts pointing
 * @param name     the name handed on to the entanglement
 * @param npc      the NPC the compass belongs to, when given
 */
@ApiStatus.Internal
public record EntangleEffect(
        Identifier compass,
        CompassLocation location,
        Optional<Component> name,
        Optional<ResourceKey<NpcDefinition>> npc
) implements StoryEffect {
    /**
     * "compass" and "location" are required. "name" and "npc" may be left out.
     */
    public static final MapCodec<EntangleEffect> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Identifier.CODEC.fieldOf("compass").forGetter(EntangleEffect::compass),
            CompassLocation.CODEC.fieldOf("location").forGetter(EntangleEffect::location),
            ComponentSerialization.CODEC.optionalFieldOf("name").forGetter(EntangleEffect::name),
            NpcRegistry.KEY_CODEC.optionalFieldOf("npc").forGetter(EntangleEffect::npc)
    ).apply(i, EntangleEffect::new));

    @Override
    public MapCodec<EntangleEffect> codec() {
        return CODEC;
    }

    @Override
    public void apply(ServerPlayer player, StoryEffectContext ctx) {
        // An unknown compass is caught before entangle is reached. The resolved item is also what
        // the announcement needs.
        Optional<EntangledCompassItem> item = EntangledCompasses.compass(compass);
        if (item.isEmpty()) {
            // an unknown compass only warns and does nothing
            LibWoverStory.C.LOG.warn(
                    "wover:entangle names {}, which is not an entangled compass "
                            + "(kind wover:story/entangled_compass)",
                    compass
            );
            // The place is looked up only after entangle returns true, so it reflects the new
            // entanglement. No announcement is made when no place is recorded under the location's
            // key.
            return;
        }

        // announce the place only when the entanglement took place
        if (EntangledCompasses.entangle(player, compass, location, name))
            EntangledCompasses.data(player).compassPlace(compass, location.key())
                    .ifPresent(place -> EntangledCompasses.announce(player, item.get(), place));
    }
}
