/*
 * Collects the settings of one story screen through chained setters that each return the same
 * builder, then turns them into a ScreenDefinition in build(). Optional parts stay empty unless
 * set, list settings grow with every call instead of being replaced, and scalar settings keep the
 * last value given. build() snapshots the lists and runs the definition's own validation, while
 * register() builds and hands the result to the bootstrap context under the screen's key.
 */
package de.seltavel.wover.story.api;

import de.seltavel.wover.story.impl.ScreenKeyImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public final class ScreenBuilder {
    private final BootstrapContext<ScreenDefinition> ctx;
    private final ScreenKeyImpl key;
    /**
     * Each Optional stays empty until its setter runs and is passed to the definition unchanged.
     */
    private Optional<ResourceKey<NpcDefinition>> speaker = Optional.empty();
    private Optional<Identifier> background = Optional.empty();
    private Optional<ScreenSparkles> backgroundSparkles = Optional.empty();
    private Optional<Component> title = Optional.empty();
    /**
     * Pages keep the order in which they were added; nothing here ever removes one.
     */
    private final List<ScreenPage> pages = new ArrayList<>();
    private final List<StoryTrigger> triggers = new ArrayList<>();
    /**
     * Every condition() call appends one entry, and all of them go into the definition together.
     */
    private final List<LootItemCondition> condition = new ArrayList<>();
    private int order = 0;
    private boolean finishOnEnd = false;
    /**
     * Screens can be closed unless closeable(false) is called, whereas the other flags start off
     * false.
     */
    private boolean closeable = true;
    private boolean pause = false;
    private Optional<Component> close = Optional.empty();
    private final List<StoryEffect> onClose = new ArrayList<>();
    private Optional<ResourceKey<ScreenDefinition>> back = Optional.empty();
    private boolean skipIntroduction = false;

    public ScreenBuilder(BootstrapContext<ScreenDefinition> ctx, ScreenKey key) {
        this.ctx = ctx;
        // Only the underlying resource key is kept, rewrapped in a ScreenKeyImpl, so whatever
        // ScreenKey implementation is passed in, the builder holds the same kind of key.
        this.key = new ScreenKeyImpl(key.key());
    }

    public ScreenBuilder speaker(NpcKey npc) {
        this.speaker = Optional.of(npc.key());
        return this;
    }

    /**
     * The screen's background texture.
     */
    public ScreenBuilder background(Identifier texture) {
        this.background = Optional.of(texture);
        return this;
    }

    /**
     * Sparkles drawn over the background.
     */
    public ScreenBuilder backgroundSparkles(ScreenSparkles sparkles) {
        this.backgroundSparkles = Optional.of(sparkles);
        return this;
    }

    public ScreenBuilder backgroundSparkles(int count, int color) {
        // Shorthand that wraps the count and color in a new ScreenSparkles.
        return backgroundSparkles(new ScreenSparkles(count, color));
    }

    /** Uses {@link ScreenSparkles#DEFAULT}. */
    public ScreenBuilder backgroundSparkles() {
        return backgroundSparkles(ScreenSparkles.DEFAULT);
    }

    public ScreenBuilder title(Component title) {
        this.title = Optional.of(title);
        return this;
    }

    /** Translatable title — see {@link ScreenDefinition#title}. */
    public ScreenBuilder title(String key) {
        return title(Component.translatable(key));
    }

    public ScreenBuilder page(ScreenPage page) {
        this.pages.add(page);
        return this;
    }

    /** A page without conditions. */
    public ScreenBuilder page(Component text, StoryEffect... effects) {
        // List.of copies the varargs array and rejects null effects with a NullPointerException.
        return page(new ScreenPage(text, List.of(), List.of(effects)));
    }

    /** A page with translatable text. */
    public ScreenBuilder page(String key, StoryEffect... effects) {
        return page(Component.translatable(key), effects);
    }

    /**
     * A branched page: the text of {@code key} when {@code condition} passes,
     * the text of {@code elseKey} when it does not.
     */
    public ScreenBuilder pageIfElse(List<LootItemCondition> condition, String key, String elseKey, StoryEffect... effects) {
        // List.copyOf snapshots the caller's condition list, so later edits to that list do not
        // reach the page; the else text is always present here.
        return page(new ScreenPage(Component.translatable(key), List.copyOf(condition), List.of(effects), Optional.of(Component.translatable(elseKey))));
    }

    /** A page with translatable text and conditions — see {@link ScreenPage#condition}. */
    public ScreenBuilder pageIf(List<LootItemCondition> condition, String key, StoryEffect... effects) {
        // Same as pageIfElse but with no else text, using the three-argument ScreenPage
        // constructor.
        return page(new ScreenPage(Component.translatable(key), List.copyOf(condition), List.of(effects)));
    }

    public ScreenBuilder trigger(StoryTrigger... triggers) {
        // Triggers accumulate across calls; calling this twice with the same trigger adds it
        // twice.
        this.triggers.addAll(List.of(triggers));
        return this;
    }

    public ScreenBuilder condition(LootItemCondition condition) {
        this.condition.add(condition);
        return this;
    }

    public ScreenBuilder order(int order) {
        // Stored as given, with no range check; 0 is the default.
        this.order = order;
        return this;
    }

    public ScreenBuilder finishOnEnd(boolean finishOnEnd) {
        this.finishOnEnd = finishOnEnd;
        return this;
    }

    public ScreenBuilder finishOnEnd() {
        return finishOnEnd(true);
    }

    public ScreenBuilder closeable(boolean closeable) {
        this.closeable = closeable;
        return this;
    }

    /**
     * Whether the game pauses while this screen is open. Off by default.
     */
    public ScreenBuilder pause(boolean pause) {
        this.pause = pause;
        return this;
    }

    public ScreenBuilder close(Component close) {
        this.close = Optional.of(close);
        return this;
    }

    /** Translatable variant — see {@link ScreenDefinition#close}. */
    public ScreenBuilder close(String key) {
        return close(Component.translatable(key));
    }

    public ScreenBuilder onClose(StoryEffect... effects) {
        // Effects accumulate across calls in the order given.
        this.onClose.addAll(List.of(effects));
        return this;
    }

    /** The screen to go back to. */
    public ScreenBuilder back(ScreenKey back) {
        this.back = Optional.of(back.key());
        return this;
    }

    /** See {@link ScreenDefinition#skipIntroduction}. */
    public ScreenBuilder skipIntroduction(boolean skipIntroduction) {
        this.skipIntroduction = skipIntroduction;
        return this;
    }

    public ScreenBuilder skipIntroduction() {
        return skipIntroduction(true);
    }

    public ScreenDefinition build() {
        // Lists are copied here, so setter calls after build() do not change a definition that was
        // already returned.
        var d = new ScreenDefinition(
                speaker, background, backgroundSparkles, title,
                List.copyOf(pages),
                List.copyOf(triggers), List.copyOf(condition), order, finishOnEnd, closeable, pause,
                close, List.copyOf(onClose), back, skipIntroduction
        );
        // On failure the validation message is prefixed with the screen's identifier and a colon
        // and thrown as IllegalStateException, so the bad screen can be found by name.
        d.validate().getOrThrow(msg -> new IllegalStateException(key.key().identifier() + ": " + msg));
        return d;
    }

    /** Build and {@linkplain BootstrapContext#register register}. */
    public Holder.Reference<ScreenDefinition> register() {
        // build() runs first, so a definition that fails validation throws before anything is
        // handed to the context.
        return ctx.register(key.key(), build());
    }
}
