package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.impl.NpcRegistryImpl;
import de.seltavel.wunderlib.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wunderlib.events.api.Event;
import de.seltavel.wunderlib.events.api.types.OnBootstrapRegistry;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Registry API for {@link NpcDefinition}s.
 * <p>
 * Datapack files live in {@code data/<namespace>/wover/npc/...}.
 */
public class NpcRegistry {
    /**
     * Same event instance as NpcRegistryImpl.BOOTSTRAP_NPCS, so listeners added through either
     * field reach one event.
     */
    public static final Event<OnBootstrapRegistry<NpcDefinition>> BOOTSTRAP_NPCS = NpcRegistryImpl.BOOTSTRAP_NPCS;
    /**
     * The id path must stay in step with the datapack folder named in the class doc, wover/npc.
     */
    public static final ResourceKey<Registry<NpcDefinition>> NPC_REGISTRY =
            DatapackRegistryBuilder.createRegistryKey(LibWoverStory.C.id("wover/npc"));
    /**
     * Reads and writes NPC keys as plain ids bound to this registry.
     */
    public static final Codec<ResourceKey<NpcDefinition>> KEY_CODEC = ResourceKey.codec(NPC_REGISTRY);


    private NpcRegistry() {
    }

    /** Creates an NPC key from a datapack file id, e.g. {@code mycreator/wover/npc/grumpy_miller}. */
    public static ResourceKey<NpcDefinition> createKey(Identifier id) {
        return NpcRegistryImpl.createKey(id);
    }
}
