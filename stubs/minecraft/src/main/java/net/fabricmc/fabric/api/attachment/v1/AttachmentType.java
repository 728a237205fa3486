// Stand-in for the Fabric API (not served from Maven Central): a kind of data that mods attach to entities and block entities.
// It lives with the Minecraft stand-in because the Fabric API injects AttachmentTarget into Minecraft's classes; the Fabric API
// stand-in's AttachmentRegistry creates the types.
package net.fabricmc.fabric.api.attachment.v1;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.serialization.Codec;

import net.minecraft.resources.Identifier;

public final class AttachmentType<A> {
    static final Map<Identifier, AttachmentType<?>> TYPES = new ConcurrentHashMap<>();
    /** The attached values of every target. */
    static final Map<AttachmentTarget, Map<AttachmentType<?>, Object>> VALUES = Collections.synchronizedMap(new WeakHashMap<>());

    private final Identifier identifier;
    private final Codec<A> persistenceCodec;
    private final boolean copyOnDeath;

    AttachmentType(Identifier identifier, Codec<A> persistenceCodec, boolean copyOnDeath) {
        this.identifier = identifier;
        this.persistenceCodec = persistenceCodec;
        this.copyOnDeath = copyOnDeath;
    }

    public Identifier identifier() {
        return identifier;
    }

    /** The codec of a type that is saved with its target; null for one that is not. */
    public Codec<A> persistenceCodec() {
        return persistenceCodec;
    }

    public boolean isPersistent() {
        return persistenceCodec != null;
    }

    public boolean copyOnDeath() {
        return copyOnDeath;
    }

    static Collection<AttachmentType<?>> all() {
        return TYPES.values();
    }
}
