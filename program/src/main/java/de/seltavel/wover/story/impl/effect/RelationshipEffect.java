package de.seltavel.wover.story.impl.effect;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.api.NpcState;
import de.seltavel.wover.story.api.Relationship;
import de.seltavel.wover.story.api.RelationshipReasons;
import de.seltavel.wover.story.api.RelationshipStage;
import de.seltavel.wover.story.api.RelationshipValue;
import de.seltavel.wover.story.api.StoryEffect;
import de.seltavel.wover.story.api.StoryEffectContext;
import de.seltavel.wover.story.api.StoryState;
import de.seltavel.wover.story.impl.Boons;
import de.seltavel.wover.story.impl.InitialRelations;
import de.seltavel.wover.story.impl.Meetings;

import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.ApiStatus;

/**
 * Changes a relationship: between the player and a character, or, with {@code other}, between two
 * characters.
 * <p>
 * Exactly one of adding, setting a number or setting a stage is given. A stage is rolled to a value
 * when the effect runs.
 *
 * @param npc       Whose opinion this is.
 * @param add       How far it moves.
 * @param set       To what.
 * @param other     Another character, when the opinion is between two of them.
 * @param reason    Why, told to the player. Without one, the quest reason is used inside a quest,
 *                  and none otherwise.
 * @param setStage  To anywhere in this stage, rolled when the effect runs.
 */
@ApiStatus.Internal
public record RelationshipEffect(
        ResourceKey<NpcDefinition> npc,
        OptionalInt add,
        OptionalInt set,
        Optional<ResourceKey<NpcDefinition>> other,
        Optional<Component> reason,
        Optional<RelationshipStage> setStage
) implements StoryEffect {
    /**
     * "set" takes either a number or a stage. ofValue splits it, so after decoding at most one of
     * set and setStage holds. validate then requires exactly one of add, set and setStage, so
     * {"add": 3, "set": 5} and {} are both rejected.
     */
    public static final MapCodec<RelationshipEffect> CODEC = RecordCodecBuilder
            .<RelationshipEffect>mapCodec(i -> i
                    .group(NpcRegistry.KEY_CODEC
                                   .fieldOf("npc")
                                   .forGetter(RelationshipEffect::npc),
                           Codec.INT
                                .optionalFieldOf("add")
                                .xmap(RelationshipEffect::toInt, RelationshipEffect::toOptional)
                                .forGetter(RelationshipEffect::add),
                           // `set` holds either a number or a stage.
                           RelationshipValue.CODEC
                                   .optionalFieldOf("set")
                                   .forGetter(RelationshipEffect::setValue),
                           NpcRegistry.KEY_CODEC
                                   .optionalFieldOf("other")
                                   .forGetter(RelationshipEffect::other),
                           ComponentSerialization.CODEC
                                   .optionalFieldOf("reason")
                                   .forGetter(RelationshipEffect::reason)
                    )
                    .apply(i, RelationshipEffect::ofValue))
            .validate(RelationshipEffect::validate);

    /**
     * No reason and no stage. Records built in code are not passed through validate.
     */
    public RelationshipEffect(
            ResourceKey<NpcDefinition> npc,
            OptionalInt add,
            OptionalInt set,
            Optional<ResourceKey<NpcDefinition>> other
    ) {
        this(npc, add, set, other, Optional.empty());
    }

    public RelationshipEffect(
            ResourceKey<NpcDefinition> npc,
            OptionalInt add,
            OptionalInt set,
            Optional<ResourceKey<NpcDefinition>> other,
            Optional<Component> reason
    ) {
        this(npc, add, set, other, reason, Optional.empty());
    }

    /** Sets the relationship to a value rolled within the given stage. */
    public static RelationshipEffect ofStage(
            ResourceKey<NpcDefinition> npc,
            RelationshipStage stage,
            Optional<ResourceKey<NpcDefinition>> other,
            Optional<Component> reason
    ) {
        // add and set stay empty so that the stage is the only choice.
        return new RelationshipEffect(npc, OptionalInt.empty(), OptionalInt.empty(), other, reason, Optional.of(stage));
    }

    /** Splits a parsed set value into its number and its stage. */
    private static RelationshipEffect ofValue(
            ResourceKey<NpcDefinition> npc,
            OptionalInt add,
            Optional<RelationshipValue> set,
            Optional<ResourceKey<NpcDefinition>> other,
            Optional<Component> reason
    ) {
        // A number ends up in set and a stage in setStage, never both.
        return new RelationshipEffect(
                npc,
                add,
                toInt(set.flatMap(v -> v.number().isPresent() ? Optional.of(v.number().getAsInt()) : Optional.empty())),
                other,
                reason,
                set.flatMap(RelationshipValue::stage)
        );
    }

    /** The set, whichever form it was kept in. */
    private Optional<RelationshipValue> setValue() {
        // For encoding, a stage is written back as a stage. With neither present, "set" is
        // omitted.
        return setStage.isPresent()
                ? setStage.map(RelationshipValue::of)
                : toOptional(set).map(RelationshipValue::of);
    }

    private static OptionalInt toInt(Optional<Integer> o) {
        return o.map(OptionalInt::of).orElseGet(OptionalInt::empty);
    }

    private static Optional<Integer> toOptional(OptionalInt o) {
        return o.isPresent() ? Optional.of(o.getAsInt()) : Optional.empty();
    }

    /**
     * Only the codec runs this. The message counts a stage as "set".
     */
    public DataResult<RelationshipEffect> validate() {
        // For example, add plus a stage gives 2 and is rejected.
        int how = (add.isPresent() ? 1 : 0) + (set.isPresent() ? 1 : 0) + (setStage.isPresent() ? 1 : 0);
        if (how != 1)
            return DataResult.error(() -> "A relationship effect needs exactly one of \"add\" and \"set\"");
        return DataResult.success(this);
    }

    @Override
    public MapCodec<RelationshipEffect> codec() {
        return CODEC;
    }

    @Override
    public void apply(ServerPlayer player, StoryEffectContext ctx) {
        StoryState story = StoryState.get(ctx.server());
        NpcState state = story.npc(npc);

        // A character that is not available is left unchanged.
        if (!state.isAvailable()) return;

        // Between two characters there is no meeting, no Boons check and no reason.
        if (other.isPresent()) {
            Identifier target = other.get().identifier();
            if (add.isEmpty()) {
                state.setNpcRelationship(target, setValue(ctx));
                return;
            }

            // With nothing stored yet, an addition starts from the definition's initial value
            // rather than from 0.
            int base = state.npcRelationship(target)
                    .orElseGet(() -> initialNpcRelationship(ctx, target));
            state.setNpcRelationship(target, Relationship.add(base, add.getAsInt()));
            return;
        }

        // The player meets the character, whatever the change does.
        Meetings.meet(ctx.server(), player.getUUID(), npc);

        // why stays null outside a quest when no reason was given.
        Component why = reason.orElse(ctx.quest().isPresent() ? RelationshipReasons.QUEST : null);
        // A player with no relationship yet counts as 0.
        int current = state.relationship(player.getUUID()).orElse(0);
        // The stage is rolled once here. The same value is compared below and then stored, so the
        // check and the write agree.
        int next = add.isEmpty() ? setValue(ctx) : Relationship.add(current, add.getAsInt());

        // A gain only happens when Boons allows it.
        if (next > current && !Boons.allowGain(ctx, npc, player)) {
            return;
        }

        if (add.isEmpty()) {
            state.setRelationship(player.getUUID(), next, why);
        }
        else {
            // The delta is stored, not next, so the state applies the addition itself.
            state.addRelationship(player.getUUID(), add.getAsInt(), why);
        }
    }

    /** What this effect sets a relationship to, rolled now if it was named as a stage. */
    private int setValue(StoryEffectContext ctx) {
        // Each run rolls again with the overworld's random, so the same stage can give different
        // values.
        return setStage.isPresent()
                ? RelationshipValue.roll(setStage.get(), ctx.server().overworld().getRandom())
                : set.getAsInt();
    }

    /**
     * The relationship between two characters before anything changed it, taken from the
     * character's definition; 0 when there is none.
     */
    private int initialNpcRelationship(StoryEffectContext ctx, Identifier target) {
        // This throws if the NPC registry is missing. A character without a definition or without
        // an initial value toward the target gives 0.
        return ctx.server()
                  .registryAccess()
                  .lookupOrThrow(NpcRegistry.NPC_REGISTRY)
                  .getOptional(npc)
                  .flatMap(d -> InitialRelations.initial(d,
                                                         ResourceKey.create(NpcRegistry.NPC_REGISTRY, target),
                                                         ctx.server()
                  ))
                  .orElse(0);
    }
}
