package de.seltavel.wover.story.api;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * A key to a {@link DialogDefinition}, created via {@link DialogKeys}.
 */
public interface DialogKey {
    /**
     * Returns the key of this dialog.
     *
     * @return the dialog key
     */
    ResourceKey<DialogDefinition> key();

    /**
     * Returns a holder for this dialog, to be used in bootstrapping code, the dialog may
     * not be bootstrapped when this is called.
     *
     * @param context the bootstrap context
     *
     * @return the dialog holder
     */
    Holder<DialogDefinition> getHolder(BootstrapContext<?> context);

    /**
     * Returns a holder for this dialog, to be used in running code.
     *
     * @param registries the registry access
     *
     * @return the dialog holder
     */
    Holder<DialogDefinition> getHolder(RegistryAccess registries);

    /**
     * Returns this dialog, if it is bootstrapped on the given level.
     *
     * @param level the level
     *
     * @return the dialog, or empty
     */
    Optional<DialogDefinition> get(Level level);

    /**
     * Returns a builder that registers this dialog for this key.
     *
     * @param context the bootstrap context
     *
     * @return the dialog builder
     */
    DialogBuilder bootstrap(BootstrapContext<DialogDefinition> context);

    /**
     * Opens this dialog for the player, as a fresh open rather than a follow-up.
     *
     * @param player the player
     *
     * @return what happened
     */
    default DialogOpenResult open(ServerPlayer player) {
        // Same as open(player, false). The result says whether the dialog was shown, queued or
        // skipped. accepted() is true only for OPENED and QUEUED, so a caller that has to react to
        // a refusal should check it instead of assuming the dialog appeared.
        return this.open(player, false);
    }

    /**
     * Opens this dialog for the player.
     *
     * @param player     the player
     * @param isFollowUp whether a running dialog jumped here
     *
     * @return what happened
     */
    DialogOpenResult open(ServerPlayer player, boolean isFollowUp);
}
