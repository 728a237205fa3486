package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import de.seltavel.wover.story.impl.DownedFormRegistryImpl;

import java.util.Optional;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * How a downed spectator is shown in the world: an extension point like
 * {@link StoryEffect}, dispatched by its {@code type}.
 * <p>
 * A form creates the downed state and can reforge it into a player.
 */
public interface DownedForm {
    /**
     * The "type" field names an entry in DOWNED_FORMS, and that entry's codec decodes the rest of
     * the object. An unregistered type fails decoding.
     */
    Codec<DownedForm> CODEC = DownedFormRegistryImpl.DOWNED_FORMS.byNameCodec()
            .dispatch("type", DownedForm::codec, Function.identity());

    /**
     * Encoding looks this codec up by name in DOWNED_FORMS to write "type", so it must be the
     * codec registered for this form.
     */
    MapCodec<? extends DownedForm> codec();

    /**
     * Creates the downed state at the position.
     *
     * @param level the level
     * @param npc   the NPC key
     * @param state the NPC state
     * @param pos   the block position
     *
     * @return whether the form could be created
     */
    boolean create(ServerLevel level, NpcKey npc, NpcState state, BlockPos pos);

    /**
     * Reforges the downed state into a living player.
     *
     * @param level  the level
     * @param npc    the NPC key
     * @param state  the NPC state
     * @param pos    the block position
     * @param player the player, may be null
     *
     * @return whether the player is alive again
     */
    boolean reforge(
            ServerLevel level,
            NpcKey npc,
            NpcState state,
            BlockPos pos,
            @Nullable ServerPlayer player
    );

    /**
     * @return an optional sound while the state exists
     */
    Optional<Identifier> sound();

    /**
     * @return an optional particle while the state exists
     */
    Optional<Identifier> particle();
}
