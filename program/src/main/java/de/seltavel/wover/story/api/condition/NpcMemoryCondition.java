/*
 * Gates loot on a stored NPC memory. The codec reads the NPC key, the memory key, an optional
 * exact value, a scope that defaults to PLAYER and a hand that defaults to ANY. test resolves a
 * player UUID only for the PLAYER scope. It then reads the remembered value and its provenance
 * from the NPC state under the same scope, player and key. It passes only when a value exists,
 * equals the wanted value if one is set, and has a provenance that the hand accepts.
 */
package de.seltavel.wover.story.api.condition;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.story.api.MemoryHand;
import de.seltavel.wover.story.api.MemoryScope;
import de.seltavel.wover.story.api.MemoryValue;
import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcKey;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.api.NpcState;
import de.seltavel.wover.story.impl.ConditionSupport;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/**
 * True when the named NPC remembers the given key (and, if a value is given,
 * exactly that value) in the given scope, with a provenance accepted by
 * {@code hand}. The player scope reads the memory of the loot context's
 * {@code player}.
 */
public record NpcMemoryCondition(ResourceKey<NpcDefinition> npc, String key,
                                 Optional<MemoryValue> value, MemoryScope scope,
                                 MemoryHand hand) implements LootItemCondition {
    public static final MapCodec<NpcMemoryCondition> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            NpcRegistry.KEY_CODEC.fieldOf("npc").forGetter(NpcMemoryCondition::npc),
            Codec.STRING.fieldOf("key").forGetter(NpcMemoryCondition::key),
            MemoryValue.CODEC.optionalFieldOf("value").forGetter(NpcMemoryCondition::value),
            MemoryScope.CODEC.optionalFieldOf("scope", MemoryScope.PLAYER).forGetter(NpcMemoryCondition::scope),
            MemoryHand.CODEC.optionalFieldOf("hand", MemoryHand.ANY).forGetter(NpcMemoryCondition::hand)
    ).apply(i, NpcMemoryCondition::new));

    /** Constructor that accepts any hand. */
    public NpcMemoryCondition(ResourceKey<NpcDefinition> npc, String key, Optional<MemoryValue> value,
                              MemoryScope scope) {
        // Delegates with MemoryHand.ANY, the same default the codec uses when hand is absent.
        this(npc, key, value, scope, MemoryHand.ANY);
    }

    public static LootItemCondition.Builder remembers(NpcKey npc, String key, MemoryScope scope) {
        // The value is left empty, so any remembered value for the key satisfies the value check.
        return () -> new NpcMemoryCondition(npc.key(), key, Optional.empty(), scope);
    }

    /** "Remembers this key with exactly this value". */
    public static LootItemCondition.Builder remembers(NpcKey npc, String key, MemoryValue value, MemoryScope scope) {
        return () -> new NpcMemoryCondition(npc.key(), key, Optional.of(value), scope);
    }

    public static LootItemCondition.Builder remembers(NpcKey npc, String key, MemoryScope scope, MemoryHand hand) {
        // Like the value-free overload, but the given hand must accept the memory's provenance
        // instead of ANY.
        return () -> new NpcMemoryCondition(npc.key(), key, Optional.empty(), scope, hand);
    }

    @Override
    public MapCodec<NpcMemoryCondition> codec() {
        return MAP_CODEC;
    }

    @Override
    public Set<ContextKey<?>> getReferencedContextParams() {
        // Only the PLAYER scope reads the player. Other scopes declare nothing, so validation
        // doesn't require an entity in the context for them.
        return scope == MemoryScope.PLAYER ? Set.of(LootContextParams.THIS_ENTITY) : Set.of();
    }

    @Override
    public boolean test(LootContext ctx) {
        // Stays null for non-player scopes, and that null is passed to both memory and
        // memoryProvenance.
        UUID player = null;
        if (scope == MemoryScope.PLAYER) {
            ServerPlayer p = ConditionSupport.player(ctx);
            if (p == null) return false;
            player = p.getUUID();
        }
        NpcState state = ConditionSupport.state(ctx, npc);
        Optional<MemoryValue> remembered = state.memory(scope, player, key);
        // With no wanted value, any remembered value passes if the hand matches. With wanted value
        // X but remembered Y, the result is false and the provenance is never read. A key with
        // nothing remembered yields false at the first check.
        return remembered.isPresent()
                && (value.isEmpty() || value.get().equals(remembered.get()))
                && hand.matches(state.memoryProvenance(scope, player, key));
    }
}
