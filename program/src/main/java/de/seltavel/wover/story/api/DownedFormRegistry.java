/*
 * Public entry point for the downed-form codec registry: the constants and register call all
 * delegate to DownedFormRegistryImpl, and register always targets DOWNED_FORMS.
 */
package de.seltavel.wover.story.api;

import com.mojang.serialization.MapCodec;

import de.seltavel.wover.story.impl.DownedFormRegistryImpl;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * The registered downed forms.
 *
 * <p>Register the codec of your {@link DownedForm} under an id:
 * {@code DownedFormRegistry.register(Identifier.fromNamespaceAndPath("yourmod", "soaked"), Soaked.MAP_CODEC)}.
 */
public class DownedFormRegistry {
    public static final ResourceKey<Registry<MapCodec<? extends DownedForm>>> DOWNED_FORM_REGISTRY =
            DownedFormRegistryImpl.DOWNED_FORM_REGISTRY;
    public static final Registry<MapCodec<? extends DownedForm>> DOWNED_FORMS =
            DownedFormRegistryImpl.DOWNED_FORMS;

    /**
     * Returns whatever DownedFormRegistryImpl.register returns for this id and codec.
     */
    public static MapCodec<? extends DownedForm> register(Identifier id, MapCodec<? extends DownedForm> codec) {
        return DownedFormRegistryImpl.register(DOWNED_FORMS, id, codec);
    }

    /**
     * The private constructor means the class cannot be instantiated; it only holds static
     * members.
     */
    private DownedFormRegistry() {}
}
