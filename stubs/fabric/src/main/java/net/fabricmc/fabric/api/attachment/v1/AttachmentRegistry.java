// Stand-in for the Fabric API (not served from Maven Central): creates attachment types. A respawned player keeps the attachments
// whose type copies on death (all of them when it returns alive), as the Fabric API does.
package net.fabricmc.fabric.api.attachment.v1;

import java.util.function.Consumer;

import com.mojang.serialization.Codec;

import net.minecraft.resources.Identifier;
import net.minecraft.standin.Hooks;

public final class AttachmentRegistry {
    static {
        Hooks.PLAYER_RESPAWN.add((oldPlayer, newPlayer, alive) -> {
            for (AttachmentType<?> type : AttachmentType.all()) copy(type, oldPlayer, newPlayer, alive);
        });
    }

    private AttachmentRegistry() {
    }

    private static <A> void copy(AttachmentType<A> type, AttachmentTarget from, AttachmentTarget to, boolean alive) {
        A value = from.getAttached(type);
        if (value != null && (alive || type.copyOnDeath())) to.setAttached(type, value);
    }

    public static <A> AttachmentType<A> create(Identifier id) {
        return create(id, builder -> {
        });
    }

    public static <A> AttachmentType<A> create(Identifier id, Consumer<Builder<A>> initializer) {
        Builder<A> builder = new Builder<>();
        initializer.accept(builder);
        AttachmentType<A> type = new AttachmentType<>(id, builder.codec, builder.copyOnDeath);
        if (AttachmentType.TYPES.putIfAbsent(id, type) != null) throw new IllegalArgumentException("Attachment type " + id + " is already registered");
        return type;
    }

    public static final class Builder<A> {
        private Codec<A> codec;
        private boolean copyOnDeath;

        private Builder() {
        }

        /** Saves the attachment with its target. */
        public Builder<A> persistent(Codec<A> codec) {
            this.codec = codec;
            return this;
        }

        public Builder<A> copyOnDeath() {
            this.copyOnDeath = true;
            return this;
        }
    }
}
