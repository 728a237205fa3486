package de.seltavel.wunderlib.loader.api.attachment;

import net.fabricmc.fabric.api.attachment.v1.AttachmentTarget;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;

/**
 * Reads attachments, and writes them into saved data that a target loads later.
 */
public final class Attachments {
    private Attachments() {
    }

    /** The value attached to the target, or null. */
    public static <T> T get(AttachmentTarget target, AttachmentType<T> type) {
        return target.getAttached(type.type());
    }

    /**
     * Puts a persistent attachment into the saved data of a target (such as a block entity's tag
     * in a structure), so the target has it once it loads that data.
     */
    public static <T> void writeSaved(CompoundTag saved, AttachmentType<T> type, T value) {
        CompoundTag attachments = saved.getCompoundOrEmpty(AttachmentTarget.NBT_ATTACHMENT_KEY);
        attachments.put(type.type().identifier().toString(), type.type().persistenceCodec().encodeStart(NbtOps.INSTANCE, value).getOrThrow());
        saved.put(AttachmentTarget.NBT_ATTACHMENT_KEY, attachments);
    }
}
