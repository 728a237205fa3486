/*
 * Collects quest fields, builds them into a QuestDefinition, validates it, and registers it under
 * the quest key in a datagen bootstrap context. Title, icon, giver, hidden and the three options
 * overwrite earlier values. stage, reward and start append, so repeated calls add up in call
 * order. build copies the lists, so later setter calls do not change a definition already built,
 * and it throws when validate reports an error. register builds and then hands the result to the
 * context.
 */
package de.seltavel.wover.story.api;

import de.seltavel.wover.story.impl.QuestKeyImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;

import net.minecraft.core.Holder;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Datagen builder for a {@link QuestDefinition}. */
public final class QuestBuilder {
    private final BootstrapContext<QuestDefinition> ctx;
    /**
     * Only the wrapped ResourceKey is used, for registration and for the error prefix in build.
     */
    private final QuestKeyImpl key;

    private Component title = Component.empty();
    private Optional<Identifier> icon = Optional.empty();
    private Optional<ResourceKey<NpcDefinition>> giver = Optional.empty();
    private final List<QuestStage> stages = new ArrayList<>();
    private final List<StoryEffect> rewards = new ArrayList<>();
    /**
     * Quests start hidden unless hidden(false) is called.
     */
    private boolean hidden = true;
    private final List<StoryTrigger> start = new ArrayList<>();
    /**
     * These three stay empty unless their setter runs. Each setter replaces any earlier value
     * rather than adding to it.
     */
    private Optional<QuestDefinition.Requirement> requiresRelationship = Optional.empty();
    private Optional<QuestDefinition.Unique> unique = Optional.empty();
    private Optional<QuestDefinition.ShareRewards> shareRewards = Optional.empty();

    public QuestBuilder(BootstrapContext<QuestDefinition> ctx, QuestKey key) {
        this.ctx = ctx;
        this.key = new QuestKeyImpl(key.key());
    }

    public QuestBuilder title(Component title) {
        this.title = title;
        return this;
    }

    /**
     * The string is used as a translation key, not as literal text.
     */
    public QuestBuilder title(String langKey) {
        return title(Component.translatable(langKey));
    }

    public QuestBuilder icon(Identifier icon) {
        this.icon = Optional.of(icon);
        return this;
    }

    /** The NPC that gives the quest. */
    public QuestBuilder giver(NpcKey giver) {
        this.giver = Optional.of(giver.key());
        return this;
    }

    public QuestBuilder stage(QuestStage stage) {
        this.stages.add(stage);
        return this;
    }

    /**
     * Builds a stage from the id, text and completion triggers through QuestStage.builder, then
     * appends it like stage(QuestStage).
     */
    public QuestBuilder stage(String id, Component text, StoryTrigger... complete) {
        return stage(QuestStage.builder(id, text).complete(complete).build());
    }

    public QuestBuilder stage(String id, String langKey, StoryTrigger... complete) {
        return stage(id, Component.translatable(langKey), complete);
    }

    /**
     * Appends. Calling reward(A) and then reward(B, C) gives rewards [A, B, C].
     */
    public QuestBuilder reward(StoryEffect... effects) {
        this.rewards.addAll(List.of(effects));
        return this;
    }

    public QuestBuilder hidden(boolean hidden) {
        this.hidden = hidden;
        return this;
    }

    public QuestBuilder start(StoryTrigger... triggers) {
        this.start.addAll(List.of(triggers));
        return this;
    }

    /** Requires a relationship of at least {@code min}, with no particular NPC. */
    public QuestBuilder requiresRelationship(int min) {
        this.requiresRelationship = Optional.of(new QuestDefinition.Requirement(Optional.empty(), min));
        return this;
    }

    /** Requires a relationship of at least {@code min} with this NPC. */
    public QuestBuilder requiresRelationship(NpcKey npc, int min) {
        this.requiresRelationship = Optional.of(new QuestDefinition.Requirement(Optional.of(npc.key()), min));
        return this;
    }

    /** Makes this a unique quest, without a time window. */
    public QuestBuilder unique() {
        this.unique = Optional.of(new QuestDefinition.Unique(OptionalLong.empty()));
        return this;
    }

    /**
     * Makes this a unique quest with a window of {@code windowTicks}.
     */
    public QuestBuilder unique(long windowTicks) {
        this.unique = Optional.of(new QuestDefinition.Unique(OptionalLong.of(windowTicks)));
        return this;
    }

    /** Shares the rewards within the given radius. */
    public QuestBuilder shareRewards(int radius) {
        this.shareRewards = Optional.of(new QuestDefinition.ShareRewards(radius));
        return this;
    }

    public QuestDefinition build() {
        QuestDefinition def = new QuestDefinition(title,
                icon,
                giver,
                List.copyOf(stages),
                List.copyOf(rewards),
                hidden,
                List.copyOf(start),
                requiresRelationship,
                unique,
                shareRewards);
        // On failure this throws IllegalStateException with the quest identifier, a colon, and the
        // validation message, so a bad datagen entry names its quest.
        def.validate().getOrThrow(msg -> new IllegalStateException(this.key.key().identifier() + ": " + msg));
        return def;
    }

    public Holder.Reference<QuestDefinition> register() {
        // A fresh definition is built and validated on every call before it is registered under
        // the quest key.
        return ctx.register(key.key(), build());
    }
}
