package de.seltavel.wover.story.api;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * The key of a registered {@link NpcTradeDefinition}.
 */
public interface NpcTradeKey {
    /**
     * The identity of the definition; the getHolder and get methods resolve it at bootup or on a
     * running server respectively.
     */
    ResourceKey<NpcTradeDefinition> key();

    /**
     * The registry holder for this key at bootup.
     */
    Holder<NpcTradeDefinition> getHolder(BootstrapContext<?> ctx);

    /**
     * The registry holder for this key on a running server.
     */
    Holder<NpcTradeDefinition> getHolder(RegistryAccess registryAccess);

    /**
     * The current definition on a running server, empty if it is missing there.
     */
    Optional<NpcTradeDefinition> get(Level level);

    /**
     * A preconfigured {@link NpcTradeBuilder} for this key - {@link NpcTradeBuilder#register} finishes it.
     */
    NpcTradeBuilder bootstrap(BootstrapContext<NpcTradeDefinition> ctx);
}
