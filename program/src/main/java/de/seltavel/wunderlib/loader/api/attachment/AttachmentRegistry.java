package de.seltavel.wunderlib.loader.api.attachment;

import java.util.function.Consumer;

import net.minecraft.resources.Identifier;

/**
 * Creates attachment types; on Fabric through the Fabric API's attachment registry.
 */
public final class AttachmentRegistry {
    private AttachmentRegistry() {
    }

    public static <T> AttachmentType<T> create(Identifier id, Consumer<net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry.Builder<T>> builder) {
        return new AttachmentType<>(net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry.create(id, builder));
    }
}
