package de.seltavel.wover.story.api;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * A handle for one story character.
 */
public interface NpcKey {
	/**
	 * The registry key is the character's identity. Every other method resolves the character
	 * through it.
	 */
	ResourceKey<NpcDefinition> key();

	/**
	 * The definition's holder from the bootstrap context.
	 */
	Holder<NpcDefinition> getHolder(BootstrapContext<?> ctx);

	/**
	 * The definition's holder from the registries.
	 */
	Holder<NpcDefinition> getHolder(RegistryAccess registryAccess);

	/**
	 * The character's definition, empty if none is loaded.
	 */
	Optional<NpcDefinition> get(Level level);

	/**
	 * A builder for the definition, registered in the given context.
	 */
	NpcBuilder bootstrap(BootstrapContext<NpcDefinition> ctx);

	/**
	 * The character's state on this server.
	 */
	NpcState state(MinecraftServer server);

	/**
	 * Spawns the character near the given position.
	 */
	Optional<StoryNpc> spawn(ServerLevel level, BlockPos near);

	/**
	 * Spawns the character downed near the given position.
	 */
	boolean spawnDowned(ServerLevel level, BlockPos near);

	/**
	 * Revives the downed character near the given position.
	 *
	 * @return the revived NPC, or empty
	 */
	Optional<StoryNpc> revive(ServerLevel level, BlockPos near);

	/**
	 * Kills the character.
	 */
	boolean kill(MinecraftServer server, boolean corpse);

	/**
	 * The character's entity, if present.
	 */
	Optional<StoryNpc> entity(MinecraftServer server);

	/**
	 * Makes the character say a line.
	 *
	 * @param addressing the player addressed, if any
	 */
	boolean say(MinecraftServer server, Component line, Optional<ServerPlayer> addressing);

	/**
	 * Shorthand that addresses no specific player.
	 */
	default boolean say(MinecraftServer server, Component line) {
		return say(server, line, Optional.empty());
	}

	/**
	 * The lang key of the character's display name.
	 */
	String nameKey();

	/**
	 * The text is resolved from nameKey() when the component is displayed, not when it is created.
	 */
	default Component name() {
		return Component.translatable(nameKey());
	}
}
