package de.seltavel.wunderlib.loader.api.attachment;

/**
 * A kind of data attached to entities and block entities; on Fabric a Fabric API attachment type.
 *
 * @param <T> the attached value
 */
public record AttachmentType<T>(net.fabricmc.fabric.api.attachment.v1.AttachmentType<T> type) {
}
