/*
 * Resolves one character's registered definition, its saved story state and its living entity, all
 * keyed by the wrapped registry key. Lifecycle changes, revive, kill and speech are handed to
 * NpcLifecycle and StorySpeech. Spawning happens here: it needs an unspawned state and a
 * definition. It binds the state to the new entity before adding it, and undoes that binding if
 * the add fails. Only then does it set the home, let StructureHomes claim and place the followers
 * through NpcFollowers. Lookups of the live body search every loaded level for the bound UUID.
 */
package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.NpcBuilder;
import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcKey;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.api.NpcState;
import de.seltavel.wover.story.api.NpcStatus;
import de.seltavel.wover.story.api.StoryEntities;
import de.seltavel.wover.story.api.StoryExtensions;
import de.seltavel.wover.story.api.StoryFingerprints;
import de.seltavel.wover.story.api.StoryNpc;
import de.seltavel.wover.story.api.StoryState;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.ApiStatus;

/// The internal implementation of [NpcKey] for a registered character definition.
@ApiStatus.Internal
public record NpcKeyImpl(ResourceKey<NpcDefinition> key) implements NpcKey {
    @Override
    public Holder<NpcDefinition> getHolder(BootstrapContext<?> ctx) {
        // Throws if the key is not registered in the bootstrap context, rather than returning an
        // empty result.
        return ctx.lookup(NpcRegistry.NPC_REGISTRY).getOrThrow(key);
    }

    @Override
    public Holder<NpcDefinition> getHolder(RegistryAccess registryAccess) {
        return registryAccess.lookupOrThrow(NpcRegistry.NPC_REGISTRY).getOrThrow(key);
    }

    @Override
    public Optional<NpcDefinition> get(Level level) {
        // The definition with its add-on entries merged in, as the running story reads it.
        return Optional.ofNullable(StoryExtensions.npcs(level.registryAccess()).get(key));
    }

    @Override
    public NpcBuilder bootstrap(BootstrapContext<NpcDefinition> ctx) {
        return new NpcBuilder(ctx, this);
    }

    @Override
    public NpcState state(MinecraftServer server) {
        return StoryState.get(server).npc(this.key.identifier());
    }

    @Override
    public Optional<StoryNpc> spawn(ServerLevel level, BlockPos pos) {
        MinecraftServer server = level.getServer();
        NpcState state = state(server);
        // Any status other than UNSPAWNED, or a key missing from the merged definitions, returns
        // empty and changes nothing.
        if (state.status() == NpcStatus.UNSPAWNED && !get(level).isEmpty()) {
            StoryNpc npc = StoryEntities.STORY_NPC.create(level, EntitySpawnReason.COMMAND);
            if (npc == null) return Optional.empty();
            // Centers the body on the block, for example pos (10, 64, -3) gives (10.5, 64, -2.5),
            // with a random yaw in 0 to 360 degrees and level pitch.
            npc.snapTo(
                    pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5,
                    level.getRandom().nextFloat() * 360f, 0f
            );
            npc.setCharacter(this);
            // A nomad gets no home.
            boolean nomad = get(level).map(NpcDefinition::isNomad).orElse(false);
            if (!nomad) npc.setHome(pos);
            npc.setHealth(npc.getMaxHealth());
            // If addFreshEntity refuses the entity, unbindEntity drops this binding, so the state
            // never keeps the UUID of an entity that was not added.
            state.bindEntity(npc.getUUID(), level.dimension(), pos);
            if (!level.addFreshEntity(npc)) {
                state.unbindEntity();
                return Optional.empty();
            }
            // The home is written to the state only once the entity is in the world, so a failed
            // add leaves no home behind.
            if (!nomad) state.setHome(level.dimension(), pos);
            StoryFingerprints.touch(level);
            get(level).ifPresent(def -> StructureHomes.claim(level, this, state, def, pos, npc));
            // Spawns each definition whose spawn.with names this character next to the new body; a
            // failure for one follower is logged and the rest still spawn.
            NpcFollowers.leaderSpawned(server, this, npc);
            return Optional.of(npc);
        }
        return Optional.empty();
    }

    @Override
    public boolean spawnDowned(ServerLevel level, BlockPos pos) {
        return NpcLifecycle.spawnDowned(level, pos, this);
    }

    @Override
    public Optional<StoryNpc> revive(ServerLevel level, BlockPos pos) {
        return NpcLifecycle.revive(level, pos, this, false, null);
    }

    @Override
    public boolean kill(MinecraftServer server, boolean permanent) {
        return NpcLifecycle.kill(server, this, permanent);
    }

    @Override
    public Optional<StoryNpc> entity(MinecraftServer server) {
        NpcState state = state(server);
        // A downed, dead or unbound character has no live body, so no level is searched.
        if (state.status() != NpcStatus.ALIVE || state.entity().isEmpty()) return Optional.empty();
        UUID uuid = state.entity().get();
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(uuid);
            // A UUID can still point to an entity that is removed or dead, so those are skipped
            // and the search goes on.
            if (entity instanceof StoryNpc npc && !npc.isRemoved() && npc.isAlive()) {
                return Optional.of(npc);
            }
        }
        return Optional.empty();
    }

    @Override
    public boolean say(MinecraftServer server, Component text, Optional<ServerPlayer> privateTo) {
        return StorySpeech.say(server, this, text, privateTo);
    }

    @Override
    public String nameKey() {
        ResourceKey<NpcDefinition> key = this.key;
        // Slashes in the path become dots, so the key example:guards/captain gives
        // npc.example.guards.captain.
        return "npc." + key.identifier().getNamespace()
                + "." + key.identifier().getPath().replace('/', '.');
    }
}
