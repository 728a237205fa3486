/*
 * Creates the built-in registry of downed form codecs and fills it with the wisp and carried
 * codecs. The same onBootstrap routine runs from the registry manager's callback, from the static
 * initializer and from initialize. Once "carried" is present it returns early, so later runs
 * register nothing again.
 */
package de.seltavel.wover.story.impl;

import com.mojang.serialization.MapCodec;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.api.DownedForm;
import de.seltavel.wover.story.impl.form.CarriedForm;
import de.seltavel.wover.story.impl.form.WispForm;
import de.seltavel.wunderlib.core.api.registry.BuiltInRegistryManager;
import de.seltavel.wunderlib.core.api.registry.DatapackRegistryBuilder;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import org.jetbrains.annotations.ApiStatus;

/**
 * Wires the registry of downed form codecs: what gets registered, in what order.
 */
@ApiStatus.Internal
public class DownedFormRegistryImpl {
    public static final ResourceKey<Registry<MapCodec<? extends DownedForm>>> DOWNED_FORM_REGISTRY =
            DatapackRegistryBuilder.createRegistryKey(LibWoverStory.C.id("downed_form"));
    public static final Registry<MapCodec<? extends DownedForm>> DOWNED_FORMS =
            BuiltInRegistryManager.createRegistry(DOWNED_FORM_REGISTRY, DownedFormRegistryImpl::onBootstrap);

    static {
        // Runs when the class loads, so the library's forms are in the registry as soon as
        // DOWNED_FORMS can be reached.
        onBootstrap(DOWNED_FORMS);
    }

    public static MapCodec<? extends DownedForm> register(
            Registry<MapCodec<? extends DownedForm>> registry,
            Identifier location,
            MapCodec<? extends DownedForm> codec
    ) {
        return Registry.register(registry, location, codec);
    }

    /**
     * Registers the library's forms, unless they already are.
     */
    public static void initialize() {
        onBootstrap(DOWNED_FORMS);
    }

    private static MapCodec<? extends DownedForm> onBootstrap(Registry<MapCodec<? extends DownedForm>> registry) {
        // "carried" is registered last, so its presence means all built-in forms are there
        Identifier last = LibWoverStory.C.id("carried");
        // On a repeat run the carried codec already stored is returned and nothing is registered,
        // so this routine never registers an id twice.
        if (registry.containsKey(last)) return registry.get(last).orElseThrow().value();

        register(registry, LibWoverStory.C.id("wisp"), WispForm.CODEC);
        // The carried codec is the routine's result here too, matching what the early return gives
        // back.
        return register(registry, last, CarriedForm.CODEC);
    }
}
