package de.seltavel.wover.story.api.condition;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.core.api.codec.WoverCodecs;
import de.seltavel.wover.story.api.MemoryScope;
import de.seltavel.wover.story.api.MemoryValue;
import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcKey;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.api.NpcState;
import de.seltavel.wover.story.api.NpcStatus;
import de.seltavel.wover.story.api.StoryDuration;
import de.seltavel.wover.story.impl.ConditionSupport;

import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

import org.jetbrains.annotations.Nullable;

/**
 * Passes when a certain amount of time has passed since an event in an
 * NPC's story.
 * <p>
 * Durations ({@code min} / {@code max}) are read with {@link StoryDuration#CODEC}
 * and compared in game ticks.
 * {@code since} is either a lifecycle event ({@code spawned}, {@code revived},
 * {@code met}) or a memory holding tick values ({@code {"memory": <key>}}).
 */
public record NpcTimeSinceCondition(
        ResourceKey<NpcDefinition> npc,
        Since since,
        Optional<Long> min,
        Optional<Long> max
) implements LootItemCondition {
    /**
     * What the duration is measured from.
     */
    public enum Kind {
        /**
         * Since the NPC was first spawned.
         */
        SPAWNED,
        /**
         * Since the NPC was last revived.
         */
        REVIVED,
        /**
         * Since the player first met the NPC.
         */
        MET,
        /**
         * Since the tick value stored in a memory.
         */
        MEMORY;

        public static final Codec<Kind> CODEC = WoverCodecs.enumOf(Kind.class);
    }

    /**
     * Lifecycle kinds carry an empty key and PLAYER scope; nothing reads key or scope unless kind
     * is MEMORY.
     */
    public record Since(Kind kind, String key, MemoryScope scope) {

        /**
         * The object form always yields a MEMORY Since, and the scope falls back to PLAYER when it
         * is omitted.
         */
        private static final Codec<Since> OBJECT = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("memory").forGetter(Since::key),
                MemoryScope.CODEC.optionalFieldOf("scope", MemoryScope.PLAYER).forGetter(Since::scope)
        ).apply(i, Since::memory));

        /**
         * A bare kind name is tried first, then the object form. A bare "memory" is rejected
         * because it has no key. Encoding writes MEMORY as the object and every other kind as its
         * bare name, so both forms round-trip.
         */
        public static final Codec<Since> CODEC = Codec.either(Kind.CODEC, OBJECT).comapFlatMap(
                (Either<Kind, Since> e) -> e.map(
                        k -> k == Kind.MEMORY
                                ? DataResult.error(() -> "Use {\"memory\": <key>} to measure from a memory")
                                : DataResult.success(new Since(k, "", MemoryScope.PLAYER)),
                        DataResult::success
                ), s -> s.kind == Kind.MEMORY ? Either.right(s) : Either.left(s.kind)
        );

        /**
         * Since the NPC was first spawned.
         */
        public static Since spawned() {
            return new Since(Kind.SPAWNED, "", MemoryScope.PLAYER);
        }

        /**
         * Since the NPC was last revived.
         */
        public static Since revived() {
            return new Since(Kind.REVIVED, "", MemoryScope.PLAYER);
        }

        /**
         * Since the NPC was first met.
         */
        public static Since met() {
            return new Since(Kind.MET, "", MemoryScope.PLAYER);
        }

        /**
         * Since the tick value stored in the given memory.
         */
        public static Since memory(String key, MemoryScope scope) {
            return new Since(Kind.MEMORY, key, scope);
        }
    }

    /**
     * An absent min or max leaves that side unbounded. With both absent, the condition only needs
     * the event to have happened.
     */
    public static final MapCodec<NpcTimeSinceCondition> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            NpcRegistry.KEY_CODEC.fieldOf("npc").forGetter(NpcTimeSinceCondition::npc),
            Since.CODEC.fieldOf("since").forGetter(NpcTimeSinceCondition::since),
            StoryDuration.CODEC.optionalFieldOf("min").forGetter(NpcTimeSinceCondition::min),
            StoryDuration.CODEC.optionalFieldOf("max").forGetter(NpcTimeSinceCondition::max)
    ).apply(i, NpcTimeSinceCondition::new));

    /**
     * Fluent entry point bound to one NPC and one event.
     */
    public record Window(NpcKey npc, Since since) {
        /**
         * At least this much time has passed.
         */
        public LootItemCondition.Builder atLeast(long ticks) {
            return () -> new NpcTimeSinceCondition(npc.key(), since, Optional.of(ticks), Optional.empty());
        }

        /**
         * At most this much time has passed.
         */
        public LootItemCondition.Builder atMost(long ticks) {
            return () -> new NpcTimeSinceCondition(npc.key(), since, Optional.empty(), Optional.of(ticks));
        }

        /**
         * Less than this much time has passed ({@code atMost(ticks - 1)}).
         */
        public LootItemCondition.Builder lessThan(long ticks) {
            // Bounds are inclusive, so lessThan(20) becomes atMost(19). The clamp turns
            // lessThan(0) into atMost(0), which still passes at 0 elapsed ticks.
            return atMost(Math.max(0, ticks - 1));
        }

        /**
         * Between the two durations (both inclusive).
         */
        public LootItemCondition.Builder between(long min, long max) {
            // Nothing checks that min is at most max; if min is larger, no elapsed value can pass.
            return () -> new NpcTimeSinceCondition(npc.key(), since, Optional.of(min), Optional.of(max));
        }

        /**
         * The event has happened at all.
         */
        public LootItemCondition.Builder happened() {
            return () -> new NpcTimeSinceCondition(npc.key(), since, Optional.empty(), Optional.empty());
        }
    }

    /**
     * Since the NPC was first spawned.
     */
    public static Window spawned(NpcKey npc) {
        return new Window(npc, Since.spawned());
    }

    /**
     * Since the NPC was last revived.
     */
    public static Window revived(NpcKey npc) {
        return new Window(npc, Since.revived());
    }

    /**
     * Since the NPC was first met.
     */
    public static Window met(NpcKey npc) {
        return new Window(npc, Since.met());
    }

    /**
     * Since the tick value stored in the given memory.
     */
    public static Window sinceMemory(NpcKey npc, String key, MemoryScope scope) {
        return new Window(npc, Since.memory(key, scope));
    }

    /**
     * Resolves how much time has passed since the given event, in game ticks.
     * Empty when the event has not happened (yet).
     */
    public static OptionalLong elapsed(
            NpcState state, Since since, @Nullable UUID player, long now
    ) {
        // Resolves the tick the event happened at; an empty result means the event has not
        // happened and the condition fails.
        OptionalLong at = switch (since.kind()) {
            case SPAWNED -> {
                OptionalLong spawnedAt = state.spawnedAt();
                if (spawnedAt.isEmpty()) {
                    // No spawn time recorded but not unspawned: treat it as
                    // long ago, so min-only windows still match but no upper
                    // bound does.
                    yield state.status() == NpcStatus.UNSPAWNED
                            ? OptionalLong.empty()
                            : OptionalLong.of(Long.MIN_VALUE);
                }
                yield spawnedAt;
            }
            case REVIVED -> state.revivedAt();
            // The met time is stored per player, so without a player there is nothing to measure
            // from.
            case MET -> player == null ? OptionalLong.empty() : state.metTime(player);
            case MEMORY -> {
                // Player-scoped memories need a player. Other scopes are looked up even when
                // player is null.
                if (since.scope() == MemoryScope.PLAYER && player == null) yield OptionalLong.empty();
                Optional<MemoryValue> value = state.memory(since.scope(), player, since.key());
                // Only an Int memory counts as a tick; a missing value or any other value type
                // reads as not happened.
                yield value.isPresent() && value.get() instanceof MemoryValue.Int i
                        ? OptionalLong.of(i.value())
                        : OptionalLong.empty();
            }
        };
        // Long.MIN_VALUE stands for "long ago" and reads as the largest possible elapsed value.
        if (at.isPresent() && at.getAsLong() == Long.MIN_VALUE) return OptionalLong.of(Long.MAX_VALUE);
        // A recorded tick later than now gives a negative difference, which is clamped to 0
        // elapsed.
        return at.isEmpty() ? OptionalLong.empty() : OptionalLong.of(Math.max(0L, now - at.getAsLong()));
    }

    @Override
    public MapCodec<NpcTimeSinceCondition> codec() {
        return MAP_CODEC;
    }

    @Override
    public Set<ContextKey<?>> getReferencedContextParams() {
        // THIS_ENTITY is declared only when the lookup needs a player: for MET and for
        // player-scoped memories.
        return since.kind() == Kind.MET || (since.kind() == Kind.MEMORY && since.scope() == MemoryScope.PLAYER)
                ? Set.of(LootContextParams.THIS_ENTITY)
                : Set.of();
    }

    @Override
    public boolean test(LootContext context) {
        ServerPlayer player = ConditionSupport.player(context);
        // Always the overworld's game time, whichever level the loot context belongs to; stored
        // ticks are compared against this clock.
        long now = context.getLevel().getServer().overworld().getGameTime();
        OptionalLong passed = elapsed(
                ConditionSupport.state(context, npc), since,
                player == null ? null : player.getUUID(), now
        );
        // Both bounds are inclusive: between(100, 200) passes at exactly 100 and at exactly 200
        // elapsed ticks. An empty elapsed value always fails.
        return passed.isPresent()
                && passed.getAsLong() >= min.orElse(0L)
                && passed.getAsLong() <= max.orElse(Long.MAX_VALUE);
    }
}
