package de.seltavel.wover.story.impl;

import com.mojang.serialization.MapCodec;

import de.seltavel.wover.core.api.registry.BuiltInRegistryManager;
import de.seltavel.wover.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.api.DownedForm;
import de.seltavel.wover.story.impl.form.CarriedForm;
import de.seltavel.wover.story.impl.form.WispForm;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import org.jetbrains.annotations.ApiStatus;

/**
 * The built-in registry of downed form codecs, filled with the wisp and carried forms.
 */
@ApiStatus.Internal
public class DownedFormRegistryImpl {
    public static final ResourceKey<Registry<MapCodec<? extends DownedForm>>> DOWNED_FORM_REGISTRY =
            DatapackRegistryBuilder.createRegistryKey(LibWoverStory.C.id("downed_form"));
    public static final Registry<MapCodec<? extends DownedForm>> DOWNED_FORMS = BuiltInRegistryManager.createRegistry(
            DOWNED_FORM_REGISTRY,
            DownedFormRegistryImpl::onBootstrap
    );

    static {
        // Runs after both fields above are set, so the registry exists before it is filled.
        onBootstrap(DOWNED_FORMS);
    }

    public static MapCodec<? extends DownedForm> register(
            Registry<MapCodec<? extends DownedForm>> registry,
            Identifier location,
            MapCodec<? extends DownedForm> codec
    ) {
        return Registry.register(registry, location, codec);
    }

    public static void initialize() {
        // Calling this loads the class and runs the static block. By the time onBootstrap runs
        // here, the forms are already in and it returns at once.
        onBootstrap(DOWNED_FORMS);
    }

    private static MapCodec<? extends DownedForm> onBootstrap(Registry<MapCodec<? extends DownedForm>> registry) {
        // The carried id is the marker for the early return below.
        Identifier last = LibWoverStory.C.id("carried");
        // the carried form is registered last, so its presence means all forms are in
        if (registry.containsKey(last)) return registry.get(last).orElseThrow().value();

        register(registry, LibWoverStory.C.id("wisp"), WispForm.CODEC);
        // Returns the carried codec, the same value the early return gives, so callers get one
        // result whether or not this call did the filling.
        return register(registry, last, CarriedForm.CODEC);
    }
}
