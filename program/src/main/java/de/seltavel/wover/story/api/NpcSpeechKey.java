package de.seltavel.wover.story.api;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * The key of a registered {@link NpcSpeechDefinition}.
 */
public interface NpcSpeechKey {
    /**
     * The identity of the definition; the getHolder and get methods resolve it at bootup or on a
     * running server respectively.
     */
    ResourceKey<NpcSpeechDefinition> key();

    /**
     * The registry holder for this key at bootup.
     */
    Holder<NpcSpeechDefinition> getHolder(BootstrapContext<?> ctx);

    /**
     * The registry holder for this key on a running server.
     */
    Holder<NpcSpeechDefinition> getHolder(RegistryAccess registryAccess);

    /**
     * The current definition on a running server, empty if it is missing there.
     */
    Optional<NpcSpeechDefinition> get(Level level);

    /**
     * A preconfigured {@link NpcSpeechBuilder} for this key - {@link NpcSpeechBuilder#register} finishes it.
     */
    NpcSpeechBuilder bootstrap(BootstrapContext<NpcSpeechDefinition> ctx);
}
