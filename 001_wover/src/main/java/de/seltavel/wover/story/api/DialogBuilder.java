package de.seltavel.wover.story.api;

import de.seltavel.wover.story.api.condition.DialogSeenCondition;
import de.seltavel.wover.story.impl.DialogKeyImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/// Builds and registers a {@link DialogDefinition}.
///
/// @see DialogDefinition
@SuppressWarnings("UnusedReturnValue")
public final class DialogBuilder {
    /**
     * Used only by `register`; `build` works without it.
     */
    private final BootstrapContext<DialogDefinition> ctx;
    private final DialogKeyImpl key;

    private Optional<ResourceKey<NpcDefinition>> speaker = Optional.empty();
    private Optional<Identifier> background = Optional.empty();
    private Optional<DialogSparkles> backgroundSparkles = Optional.empty();
    private Optional<Component> title = Optional.empty();
    private final List<Component> pages = new ArrayList<>();
    private final List<DialogOption> options = new ArrayList<>();
    private final List<StoryTrigger> triggers = new ArrayList<>();
    private final List<LootItemCondition> condition = new ArrayList<>();
    /**
     * A dialog is once-only by default; `repeatable()` turns this off.
     */
    private boolean once = true;
    private boolean closeable = true;
    private boolean pause = false;
    private final List<StoryEffect> onClose = new ArrayList<>();
    private final List<DialogOpener> openers = new ArrayList<>();
    private final List<Component> againPages = new ArrayList<>();
    private Optional<ResourceKey<DialogDefinition>> returnTo = Optional.empty();
    private final List<DialogOnOpen> onOpen = new ArrayList<>();

    public DialogBuilder(BootstrapContext<DialogDefinition> ctx, DialogKey key) {
        this.ctx = ctx;
        // Only the `ResourceKey` of the given `DialogKey` is kept, wrapped in the impl type.
        this.key = new DialogKeyImpl(key.key());
    }


    /// The [NpcKey] who speaks the dialog.
    public DialogBuilder speaker(NpcKey npc) {
        this.speaker = Optional.of(npc.key());
        return this;
    }

    /// The background image of the dialog.
    public DialogBuilder background(Identifier background) {
        this.background = Optional.of(background);
        return this;
    }

    /// The sparkles shown on the background.
    public DialogBuilder backgroundSparkles(DialogSparkles sparkles) {
        this.backgroundSparkles = Optional.of(sparkles);
        return this;
    }

    /// The sparkles shown on the background.
    public DialogBuilder backgroundSparkles(int count, int color) {
        // Count and color are passed to `DialogSparkles` as given.
        return backgroundSparkles(new DialogSparkles(count, color));
    }

    /// The sparkles shown on the background, with {@link DialogSparkles#DEFAULT}.
    public DialogBuilder backgroundSparkles() {
        return backgroundSparkles(DialogSparkles.DEFAULT);
    }

    /// The title of the dialog.
    public DialogBuilder title(Component title) {
        this.title = Optional.of(title);
        return this;
    }

    /// A title that comes straight from a translation.
    public DialogBuilder title(String langKey) {
        return title(Component.translatable(langKey));
    }

    /// A page of the dialog.
    public DialogBuilder page(Component page) {
        this.pages.add(page);
        return this;
    }

    /// A page of the dialog that comes straight from a translation.
    public DialogBuilder page(String langKey) {
        return page(Component.translatable(langKey));
    }

    /// One of the choices of the dialog.
    public DialogBuilder option(DialogOption option) {
        this.options.add(option);
        return this;
    }

    /// A choice without a follow-up dialog.
    public DialogBuilder option(String id, Component text, StoryEffect... effects) {
        // `List.of` throws on a null effect; an option without `next` leads nowhere.
        return option(new DialogOption(id, text, List.of(), List.of(effects), Optional.empty()));
    }

    /// A choice without a follow-up dialog that comes straight from a translation.
    public DialogBuilder option(String id, String langKey, StoryEffect... effects) {
        return option(id, Component.translatable(langKey), effects);
    }

    /// A choice that leads on to the dialog `next`.
    public DialogBuilder optionThen(String id, Component text, DialogKey next, StoryEffect... effects) {
        // `next` is kept as a key only; it is not checked as registered.
        return option(new DialogOption(id, text, List.of(), List.of(effects), Optional.of(next.key())));
    }

    /// A choice without a follow-up dialog, placed in the group `group`.
    public DialogBuilder optionInGroup(String group, String id, String langKey, StoryEffect... effects) {
        return option(new DialogOption(id, Component.translatable(langKey), List.of(), List.of(effects), Optional.empty()).withGroup(group));
    }

    /// Triggers that start the dialog.
    public DialogBuilder trigger(StoryTrigger... triggers) {
        // Triggers accumulate over calls; `List.of` rejects a null trigger.
        this.triggers.addAll(List.of(triggers));
        return this;
    }

    /// See {@link DialogDefinition#condition}
    public DialogBuilder condition(LootItemCondition condition) {
        this.condition.add(condition);
        return this;
    }

    /// See {@link DialogDefinition#once}
    public DialogBuilder once(boolean once) {
        this.once = once;
        return this;
    }

    /// See {@link DialogDefinition#once}
    public DialogBuilder repeatable() {
        return once(false);
    }

    /// See {@link DialogDefinition#closeable}.
    public DialogBuilder closeable(boolean closeable) {
        this.closeable = closeable;
        return this;
    }

    /// See {@link DialogDefinition#pause}.
    public DialogBuilder pause(boolean pause) {
        this.pause = pause;
        return this;
    }

    /// Effects for when the dialog is closed.
    public DialogBuilder onClose(StoryEffect... effects) {
        this.onClose.addAll(List.of(effects));
        return this;
    }

    /// See {@link DialogDefinition#openers}
    public DialogBuilder opener(DialogOpener opener) {
        this.openers.add(opener);
        return this;
    }

    /// See {@link DialogDefinition#openers}
    public DialogBuilder opener(List<LootItemCondition> condition, List<StoryEffect> effects, String... pageKeys) {
        return opener(DialogOpener.of(condition, effects, pageKeys));
    }

    /// The page(s) shown once this dialog has been seen.
    ///
    /// An opener without effects with condition `[{"condition":"dialog_seen","dialog":…}]`.
    public DialogBuilder again(Component... pages) {
        // Both `again` overloads add to the same pages, which accumulate over calls.
        this.againPages.addAll(List.of(pages));
        return this;
    }

    /// The page(s) shown once this dialog has been seen, from translations.
    public DialogBuilder again(String... langKeys) {
        // Each key becomes its own page, in the given order.
        for (var k : langKeys) this.againPages.add(Component.translatable(k));
        return this;
    }


    /// The dialog to return to.
    public DialogBuilder returnTo(DialogKey dialog) {
        this.returnTo = Optional.of(dialog.key());
        return this;
    }

    /// See {@link DialogDefinition#onOpen}
    public DialogBuilder onOpen(List<LootItemCondition> condition, StoryEffect... effects) {
        // `condition` is copied, so later changes by the caller do not reach the builder.
        this.onOpen.add(new DialogOnOpen(List.copyOf(condition), List.of(effects)));
        return this;
    }

    /// See {@link DialogDefinition#onOpen}
    public DialogBuilder onOpen(StoryEffect... effects) {
        return onOpen(List.of(), effects);
    }


    /// Validates and builds the dialog
    ///
    /// for registration with {@link #register()}.
    public DialogDefinition build() {
        // The explicit openers are copied so `build` never changes the builder and can be called
        // more than once.
        var allOpeners = new ArrayList<>(openers);
        // The seen-dialog condition refers to this dialog's own key, so these pages show only when
        // this same dialog is opened again.
        if (!againPages.isEmpty()) {
            // the opener for a seen dialog goes after the explicit openers
            allOpeners.add(new DialogOpener(
                    List.of(new DialogSeenCondition(key.key())), List.copyOf(againPages), List.of()
            ));
        }
        // Every list is copied, so the definition stays unchanged if the builder is reused.
        var def = new DialogDefinition(speaker, background, backgroundSparkles, title, List.copyOf(pages), List.copyOf(options), List.copyOf(triggers), List.copyOf(condition), once, closeable, pause, List.copyOf(onClose), List.copyOf(allOpeners), returnTo, List.copyOf(onOpen));
        // The message of a failed check is prefixed with the dialog id, to name which dialog
        // failed.
        def.validate().getOrThrow(msg -> new IllegalStateException(key.key().identifier() + ": " + msg));
        return def;
    }

    /// Validates and registers the dialog.
    public Holder.Reference<DialogDefinition> register() {
        // Builds and validates anew on each call.
        return ctx.register(key.key(), build());
    }
}
