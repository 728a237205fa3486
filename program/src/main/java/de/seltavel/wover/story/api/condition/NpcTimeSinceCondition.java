package de.seltavel.wover.story.api.condition;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.story.api.MemoryScope;
import de.seltavel.wover.story.api.MemoryValue;
import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcKey;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.api.NpcState;
import de.seltavel.wover.story.api.NpcStatus;
import de.seltavel.wover.story.api.StoryDuration;
import de.seltavel.wover.story.impl.ConditionSupport;
import de.seltavel.wover.core.api.codec.WoverCodecs;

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
 * True when some amount of story time has elapsed since a previous story event —
 * the NPC spawned or was revived, met the player, or a {@link MemoryValue.Int tick memory}
 * was set. Bounds are inclusive ({@code min ≤ elapsed ≤ max}).
 *
 * <p>{@code since: "MET"} uses the evaluating player's
 * {@link de.seltavel.wover.story.api.NpcState#metTime met time}
 * (requires a {@code THIS_ENTITY} player context); {@code spawned} and
 * {@code revived} never need one.</p>
 */
public record NpcTimeSinceCondition(
        ResourceKey<NpcDefinition> npc,
        Since since,
        Optional<Long> min,
        Optional<Long> max
) implements LootItemCondition {

    /** What anchors the elapsed-time measurement. */
    public enum Kind {
        SPAWNED, REVIVED, MET, MEMORY;

        public static final Codec<Kind> CODEC = WoverCodecs.enumOf(Kind.class);
    }

    /**
     * The anchor: a bare {@link Kind} ({@code "SPAWNED"}, {@code "REVIVED"},
     * {@code "MET"}) or a tick memory {@code {"memory": key, "scope": ...}}
     * holding the recorded time.
     */
    public record Since(Kind kind, String key, MemoryScope scope) {
        /**
         * An omitted scope decodes as PLAYER, so memory anchors need a player unless they name
         * another scope.
         */
        private static final Codec<Since> OBJECT = RecordCodecBuilder.create(inst -> inst.group(
                Codec.STRING.fieldOf("memory").forGetter(Since::key),
                MemoryScope.CODEC.optionalFieldOf("scope", MemoryScope.PLAYER).forGetter(Since::scope)
        ).apply(inst, Since::memory));

        /**
         * The bare-kind form is tried first. A bare "MEMORY" is rejected because it carries no
         * key. On encode, MEMORY anchors are written as the object form and every other kind as
         * its bare name, so the output decodes again.
         */
        public static final Codec<Since> CODEC = Codec.either(Kind.CODEC, OBJECT).comapFlatMap(
                either -> either.map(
                        kind -> kind == Kind.MEMORY
                                ? DataResult.<Since>error(() -> "Use {\"memory\": <key>} to measure from a memory")
                                : DataResult.success(new Since(kind, "", MemoryScope.PLAYER)),
                        DataResult::success
                ),
                since -> since.kind == Kind.MEMORY
                        ? Either.<Kind, Since>right(since)
                        : Either.<Kind, Since>left(since.kind)
        );

        public static Since spawned() {
            return new Since(Kind.SPAWNED, "", MemoryScope.PLAYER);
        }

        public static Since revived() {
            return new Since(Kind.REVIVED, "", MemoryScope.PLAYER);
        }

        public static Since met() {
            return new Since(Kind.MET, "", MemoryScope.PLAYER);
        }

        public static Since memory(String key, MemoryScope scope) {
            return new Since(Kind.MEMORY, key, scope);
        }
    }

    /**
     * min and max are optional and bounded inclusively; with both omitted the condition only asks
     * whether the anchor exists.
     */
    public static final MapCodec<NpcTimeSinceCondition> MAP_CODEC = RecordCodecBuilder.mapCodec(inst -> inst.group(
            NpcRegistry.KEY_CODEC.fieldOf("npc").forGetter(NpcTimeSinceCondition::npc),
            Since.CODEC.fieldOf("since").forGetter(NpcTimeSinceCondition::since),
            StoryDuration.CODEC.optionalFieldOf("min").forGetter(NpcTimeSinceCondition::min),
            StoryDuration.CODEC.optionalFieldOf("max").forGetter(NpcTimeSinceCondition::max)
    ).apply(inst, NpcTimeSinceCondition::new));

    /** A pending elapsed-time window, ready to be turned into a condition. */
    public record Window(NpcKey npc, Since since) {
        public LootItemCondition.Builder atLeast(long ticks) {
            return () -> new NpcTimeSinceCondition(npc.key(), since, Optional.of(ticks), Optional.empty());
        }

        public LootItemCondition.Builder atMost(long ticks) {
            return () -> new NpcTimeSinceCondition(npc.key(), since, Optional.empty(), Optional.of(ticks));
        }

        /** Less than a duration → at most {@code ticks - 1}. */
        public LootItemCondition.Builder lessThan(long ticks) {
            // Turns a strict bound into the inclusive max: lessThan(20) becomes atMost(19).
            // lessThan(0) clamps to atMost(0), which still passes at elapsed 0.
            return atMost(Math.max(0, ticks - 1));
        }

        public LootItemCondition.Builder between(long min, long max) {
            return () -> new NpcTimeSinceCondition(npc.key(), since, Optional.of(min), Optional.of(max));
        }

        /** Just "has the event happened yet". */
        public LootItemCondition.Builder happened() {
            return () -> new NpcTimeSinceCondition(npc.key(), since, Optional.empty(), Optional.empty());
        }
    }

    public static Window spawned(NpcKey npc) {
        return new Window(npc, Since.spawned());
    }

    public static Window revived(NpcKey npc) {
        return new Window(npc, Since.revived());
    }

    public static Window met(NpcKey npc) {
        return new Window(npc, Since.met());
    }

    public static Window sinceMemory(NpcKey npc, String memoryKey, MemoryScope scope) {
        return new Window(npc, Since.memory(memoryKey, scope));
    }

    /**
     * Elapsed game ticks since the anchored event, or empty when the event
     * hasn't happened (yet) — making the window condition fail. {@code SPAWNED}
     * anchors to the recorded spawn time when there is one; without one, an
     * unspawned NPC reports empty and any other NPC reports {@link Long#MAX_VALUE}.
     * The revive anchor reports empty until a revival is recorded.
     */
    public static OptionalLong elapsed(NpcState state, Since since, @Nullable UUID player, long now) {
        OptionalLong start;
        switch (since.kind()) {
            case SPAWNED -> {
                start = state.spawnedAt();
                // With no recorded spawn time, an unspawned NPC counts as not happened. Any other
                // NPC counts as spawned long ago, so atLeast passes and atMost fails.
                if (start.isEmpty()) {
                    return state.status() == NpcStatus.UNSPAWNED
                            ? OptionalLong.empty()
                            : OptionalLong.of(Long.MAX_VALUE);
                }
            }
            case REVIVED -> start = state.revivedAt();
            // Met time is per player. Without one the anchor is empty and the condition fails.
            case MET -> start = player == null ? OptionalLong.empty() : state.metTime(player);
            case MEMORY -> {
                // A player-scoped memory cannot be looked up without a player, so it counts as not
                // happened.
                if (since.scope() == MemoryScope.PLAYER && player == null) {
                    return OptionalLong.empty();
                }
                Optional<MemoryValue> value = state.memory(since.scope(), player, since.key());
                // Only an Int memory holds a tick. A missing value or a value of any other type
                // counts as not happened.
                start = value.isPresent() && value.get() instanceof MemoryValue.Int tick
                        ? OptionalLong.of(tick.value())
                        : OptionalLong.empty();
            }
            // An unhandled kind counts as not happened.
            default -> start = OptionalLong.empty();
        }
        if (start.isEmpty()) {
            return OptionalLong.empty();
        }
        // Elapsed is clamped so a start later than now reads as 0, not negative. With now=1200 and
        // start=1000 it gives 200.
        return OptionalLong.of(Math.max(0L, now - start.getAsLong()));
    }

    @Override
    public MapCodec<NpcTimeSinceCondition> codec() {
        return MAP_CODEC;
    }

    @Override
    public Set<ContextKey<?>> getReferencedContextParams() {
        // Keep this in step with elapsed(): only MET and player-scoped memories read the player,
        // so only they declare THIS_ENTITY.
        if (since.kind() == Kind.MET
                || (since.kind() == Kind.MEMORY && since.scope() == MemoryScope.PLAYER)) {
            return Set.of(LootContextParams.THIS_ENTITY);
        }
        return Set.of();
    }

    @Override
    public boolean test(LootContext context) {
        ServerPlayer sp = ConditionSupport.player(context);
        // Always the overworld clock, whichever level the loot context is in, so elapsed uses one
        // clock everywhere.
        long now = context.getLevel().getServer().overworld().getGameTime();
        OptionalLong elapsed = elapsed(
                ConditionSupport.state(context, npc),
                since,
                sp == null ? null : sp.getUUID(),
                now
        );
        // A missing min reads as 0 and a missing max as Long.MAX_VALUE, both inclusive. An empty
        // elapsed always fails, whatever the bounds.
        return elapsed.isPresent()
                && elapsed.getAsLong() >= min.orElse(0L)
                && elapsed.getAsLong() <= max.orElse(Long.MAX_VALUE);
    }
}
