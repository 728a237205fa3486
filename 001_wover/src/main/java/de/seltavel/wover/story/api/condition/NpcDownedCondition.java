package de.seltavel.wover.story.api.condition;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcKey;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.api.NpcState;
import de.seltavel.wover.story.api.StoryState;
import de.seltavel.wover.story.impl.Blame;
import de.seltavel.wover.story.impl.ConditionSupport;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/**
 * True when the given NPC has been downed, checked against the live state.
 *
 * With "by" the downing must have been done by the given NPC, or with
 * "by": "player" by the player who is looting. Without "npc", any NPC
 * matching "by" counts.
 *
 * "include_suspected" also counts suspected downings and only goes with
 * "by": "player".
 */
public record NpcDownedCondition(
        Optional<ResourceKey<NpcDefinition>> npc,
        Optional<NpcDownedCondition.By> by,
        boolean includeSuspected
) implements LootItemCondition {

    /** Who the NPC has to have been downed by. */
    public record By(Optional<ResourceKey<NpcDefinition>> character) {
        /** Wire name of "downed by the player looting". */
        public static final String PLAYER_NAME = "player";

        /**
         * A By with no character means the looting player. isPlayer() checks only that emptiness,
         * so any By built this way counts as "player".
         */
        public static final By PLAYER = new By(Optional.empty());

        /**
         * The literal "player" decodes to PLAYER. Any other text must parse as an Identifier and
         * becomes a key in the NPC registry. Encoding reverses this and writes "player" for an
         * empty character.
         */
        public static final Codec<By> CODEC = Codec.STRING.comapFlatMap(
                text -> PLAYER_NAME.equals(text)
                        ? DataResult.success(By.PLAYER)
                        : Identifier.read(text)
                                .map(id -> new By(Optional.of(ResourceKey.create(NpcRegistry.NPC_REGISTRY, id)))),
                by -> by.character().map(key -> key.identifier().toString()).orElse(PLAYER_NAME)
        );

        public boolean isPlayer() {
            return this.character.isEmpty();
        }
    }

    public static final MapCodec<NpcDownedCondition> MAP_CODEC = RecordCodecBuilder
            .<NpcDownedCondition>mapCodec(
                    instance -> instance.group(
                            NpcRegistry.KEY_CODEC.optionalFieldOf("npc")
                                    .forGetter(NpcDownedCondition::npc),
                            By.CODEC.optionalFieldOf("by").forGetter(NpcDownedCondition::by),
                            Codec.BOOL.optionalFieldOf("include_suspected", false)
                                    .forGetter(NpcDownedCondition::includeSuspected)
                    ).apply(instance, NpcDownedCondition::new)
            )
            .validate(c -> {
                // With neither field set, the condition would match anyone downed by anyone, so
                // decoding rejects it.
                if (c.npc().isEmpty() && c.by().isEmpty()) {
                    return DataResult.error(() ->
                            "wover:npc_downed needs \"npc\", \"by\" or both: anyone downed by anyone is not a question");
                }
                // A missing "by" counts as not the player here, so include_suspected without "by"
                // is rejected as well.
                if (c.includeSuspected() && !c.by().map(By::isPlayer).orElse(false)) {
                    return DataResult.error(() ->
                            "wover:npc_downed: \"include_suspected\" only goes with \"by\": \"player\"");
                }
                return DataResult.success(c);
            });

    /**
     * This starts with no "by", so it matches any downing of this NPC.
     */
    public static Builder downed(NpcKey npc) {
        return new Builder(Optional.of(npc.key()), Optional.empty(), false);
    }

    /** Any NPC, downed by the given one. */
    public static Builder anyDownedBy(NpcKey attacker) {
        return new Builder(Optional.empty(), Optional.of(new By(Optional.of(attacker.key()))), false);
    }

    public record Builder(
            Optional<ResourceKey<NpcDefinition>> npc,
            Optional<By> by,
            boolean includeSuspected
    ) implements LootItemCondition.Builder {

        /** Restrict to a downing by this NPC. */
        public Builder by(NpcKey attacker) {
            // This resets includeSuspected to false, because suspicion only goes with "by":
            // "player". Calling byPlayer(true) and then by() drops it.
            return new Builder(this.npc, Optional.of(new By(Optional.of(attacker.key()))), false);
        }

        /** Restrict to a downing by the player who is looting. */
        public Builder byPlayer(boolean includeSuspected) {
            return new Builder(this.npc, Optional.of(By.PLAYER), includeSuspected);
        }

        @Override
        public LootItemCondition build() {
            return new NpcDownedCondition(this.npc, this.by, this.includeSuspected);
        }
    }

    @Override
    public MapCodec<NpcDownedCondition> codec() {
        return MAP_CODEC;
    }

    @Override
    public Set<ContextKey<?>> getReferencedContextParams() {
        // THIS_ENTITY is declared only for "by": "player", the one case where test reads the
        // looter.
        return by.filter(By::isPlayer).isPresent()
                ? Set.of(LootContextParams.THIS_ENTITY)
                : Set.of();
    }

    /** Whether one NPC's state matches, for the given looting player. */
    public boolean matches(NpcState state, UUID player) {
        // Without "by", any downing counts and the player argument is ignored.
        if (by.isEmpty()) return Blame.wasDowned(state);
        // A null player never matches a player downing.
        if (by.get().isPlayer()) return player != null && Blame.downedBy(state, player, includeSuspected);
        // Reaching this line means "by" is not the player, so character() holds a key.
        return Blame.downedByNpc(state, by.get().character().get().identifier());
    }

    @Override
    public boolean test(LootContext context) {
        // Only read the looting player when the condition needs it.
        ServerPlayer player = by.filter(By::isPlayer).isPresent()
                ? ConditionSupport.player(context)
                : null;
        // id stays null whenever "by" is not the player. That covers NPC attackers and a missing
        // "by".
        UUID id = player == null ? null : player.getUUID();
        if (npc.isPresent()) {
            return matches(ConditionSupport.state(context, npc.get()), id);
        }

        // No specific NPC: match any NPC in the story state.
        if (by.filter(By::isPlayer).isPresent() && player == null) return false;
        // Reaching this line means there is no NPC filter. Without a player for "by": "player", no
        // NPC could match, so the scan is skipped.
        StoryState story = StoryState.get(context.getLevel().getServer());
        // The scan returns on the first matching NPC. An empty story state gives false.
        for (Identifier character : story.npcIds()) {
            if (matches(story.npc(character), id)) return true;
        }
        return false;
    }
}
