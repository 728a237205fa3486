// Stand-in for the Fabric API (not served from Maven Central): what the Fabric API injects into Minecraft's entities and block
// entities: data attached by type. Persistent attachments are saved under "fabric:attachments", one entry per type id.
package net.fabricmc.fabric.api.attachment.v1;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.storage.ValueInput;

public interface AttachmentTarget {
    String NBT_ATTACHMENT_KEY = "fabric:attachments";

    @SuppressWarnings("unchecked")
    default <A> A getAttached(AttachmentType<A> type) {
        Map<AttachmentType<?>, Object> values = AttachmentType.VALUES.get(this);
        return values == null ? null : (A) values.get(type);
    }

    /** Attaches the value (null removes it); returns the value attached before. */
    @SuppressWarnings("unchecked")
    default <A> A setAttached(AttachmentType<A> type, A value) {
        synchronized (AttachmentType.VALUES) {
            Map<AttachmentType<?>, Object> values = AttachmentType.VALUES.computeIfAbsent(this, t -> new HashMap<>());
            return (A) (value == null ? values.remove(type) : values.put(type, value));
        }
    }

    default <A> A removeAttached(AttachmentType<A> type) {
        return setAttached(type, null);
    }

    default boolean hasAttached(AttachmentType<?> type) {
        return getAttached(type) != null;
    }

    /** Reads the persistent attachments saved with the target (called as the target loads). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    default void readAttachments(ValueInput input) {
        input.child(NBT_ATTACHMENT_KEY).ifPresent(saved -> {
            for (AttachmentType type : AttachmentType.all()) {
                if (type.isPersistent()) saved.read(type.identifier().toString(), type.persistenceCodec()).ifPresent(v -> setAttached(type, v));
            }
        });
    }
}
