/*
 * Registers the NPC speech registry with NpcSpeechDefinition.CODEC and a bootstrap callback once
 * per class load; the callback lets BOOTSTRAP_NPC_SPEECH listeners fill in speech entries through
 * the shared BootstrapContext, and createKey builds keys for it.
 */
package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.NpcSpeechDefinition;
import de.seltavel.wover.story.api.NpcSpeechRegistry;
import de.seltavel.wunderlib.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wunderlib.events.api.types.OnBootstrapRegistry;
import de.seltavel.wunderlib.events.impl.EventImpl;

import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import org.jetbrains.annotations.ApiStatus;

public class NpcSpeechRegistryImpl {
    public static final EventImpl<OnBootstrapRegistry<NpcSpeechDefinition>> BOOTSTRAP_NPC_SPEECH = new EventImpl<>(
            "BOOTSTRAP_NPC_SPEECH"
    );

    private static void onBootstrap(BootstrapContext<NpcSpeechDefinition> ctx) {
        BOOTSTRAP_NPC_SPEECH.emit((c) -> c.bootstrap(ctx));
    }

    private static boolean didInit = false;

    @ApiStatus.Internal
    public static void initialize() {
        // Returning early keeps a repeated initialize from registering the speech registry a
        // second time.
        if (didInit) return;
        didInit = true;
        DatapackRegistryBuilder.register(
                NpcSpeechRegistry.NPC_SPEECH_REGISTRY,
                NpcSpeechDefinition.CODEC,
                NpcSpeechRegistryImpl::onBootstrap
        );
    }

    public static ResourceKey<NpcSpeechDefinition> createKey(Identifier id) {
        // Pure key construction: the id is not looked up, so it may name speech that no datapack
        // defines.
        return ResourceKey.create(NpcSpeechRegistry.NPC_SPEECH_REGISTRY, id);
    }
}
