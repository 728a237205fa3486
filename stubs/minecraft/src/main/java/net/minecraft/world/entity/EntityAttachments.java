// Stand-in for Minecraft (not served from Maven Central): where an entity's attachment points are: by default above its head for the name tag, at its top otherwise.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public record EntityAttachments(float height) {
    public Vec3 getNullable(EntityAttachment attachment, int index, float yRot) {
        return index == 0 ? new Vec3(0.0, attachment == EntityAttachment.NAME_TAG ? height + 0.5 : height, 0.0) : null;
    }
}
