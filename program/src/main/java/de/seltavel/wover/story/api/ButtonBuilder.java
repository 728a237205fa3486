package de.seltavel.wover.story.api;

import de.seltavel.wover.story.impl.ButtonKeyImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/**
 * Builds a {@link ButtonDefinition} and registers it under its key. The behaviour results from
 * effects, what follows the button and whether the button remains ({@link ButtonAfterChosen}).
 */
public final class ButtonBuilder {
    private final BootstrapContext<ButtonDefinition> ctx;
    /**
     * Only the resource key of the given ButtonKey is kept.
     */
    private final ButtonKeyImpl key;

    private final List<ResourceKey<ScreenDefinition>> appearsOn = new ArrayList<>();
    private Component text = Component.empty();
    private final List<LootItemCondition> condition = new ArrayList<>();
    /**
     * The defaults match the codec's defaults for after_chosen, slot and priority. leads_to has no
     * codec default, so CLOSE applies only to built buttons.
     */
    private ButtonAfterChosen afterChosen = ButtonAfterChosen.CHECK;
    private Optional<String> group = Optional.empty();
    private ButtonLeadsTo leadsTo = ButtonLeadsTo.CLOSE;
    private final List<StoryEffect> effects = new ArrayList<>();
    private ButtonSlot slot = ButtonSlot.SMALLTALK;
    private int priority = 0;

    public ButtonBuilder(BootstrapContext<ButtonDefinition> ctx, ButtonKey key) {
        this.ctx = ctx;
        this.key = new ButtonKeyImpl(key.key());
    }

    /** Screens on which the button can appear. */
    public ButtonBuilder appearsOn(ScreenKey... screen) {
        // Screens are added in order; duplicates are kept.
        for (var s : screen) appearsOn.add(s.key());
        return this;
    }

    public ButtonBuilder text(Component text) {
        this.text = text;
        return this;
    }

    /** Shortcut so that `Component.translatable` does not have to be written every time. */
    public ButtonBuilder text(String langKey) {
        return text(Component.translatable(langKey));
    }

    /** Adds a condition of the button. */
    public ButtonBuilder condition(LootItemCondition condition) {
        this.condition.add(condition);
        return this;
    }

    public ButtonBuilder afterChosen(ButtonAfterChosen afterChosen) {
        this.afterChosen = afterChosen;
        return this;
    }

    public ButtonBuilder hideAfterChosen() {
        return afterChosen(ButtonAfterChosen.HIDE);
    }

    public ButtonBuilder keepAfterChosen() {
        return afterChosen(ButtonAfterChosen.KEEP);
    }

    /** Sets the group of the button. */
    public ButtonBuilder group(String group) {
        // Each call replaces the group; a button has at most one.
        this.group = Optional.of(group);
        return this;
    }

    public ButtonBuilder leadsTo(ButtonLeadsTo leadsTo) {
        this.leadsTo = leadsTo;
        return this;
    }

    /** Shortcut for {@link ButtonLeadsTo#screen}. */
    public ButtonBuilder leadsToScreen(ScreenKey screen) {
        return leadsTo(ButtonLeadsTo.screen(screen));
    }

    /** Shortcut for {@link ButtonLeadsTo#backTo}. */
    public ButtonBuilder leadsBackTo(ScreenKey screen) {
        return leadsTo(ButtonLeadsTo.backTo(screen));
    }

    public ButtonBuilder leadsBackToBeginning() {
        return leadsTo(ButtonLeadsTo.BACK_TO_BEGINNING);
    }

    public ButtonBuilder leadsToClose() {
        return leadsTo(ButtonLeadsTo.CLOSE);
    }

    public ButtonBuilder leadsToCloseAndFinish() {
        return leadsTo(ButtonLeadsTo.closeAndFinish());
    }

    public ButtonBuilder leadsToShop() {
        return leadsTo(ButtonLeadsTo.OPEN_SHOP);
    }

    /** Adds effects of the button. */
    public ButtonBuilder effects(StoryEffect... effects) {
        // Effects are appended in the given order, across calls.
        this.effects.addAll(List.of(effects));
        return this;
    }

    /** The slot the button is placed in. */
    public ButtonBuilder slot(ButtonSlot slot) {
        this.slot = slot;
        return this;
    }

    /** Sets the priority of the button. */
    public ButtonBuilder priority(int priority) {
        this.priority = priority;
        return this;
    }

    public ButtonDefinition build() {
        // The lists are copied, so the builder can be changed afterwards without changing this
        // definition.
        var definition = new ButtonDefinition(
            List.copyOf(appearsOn),
            text,
            List.copyOf(condition),
            afterChosen,
            group,
            leadsTo,
            List.copyOf(effects),
            slot,
            priority
        );
        // The key id is put in front of the message, so a button with no screen names itself in
        // the error.
        definition.validate().getOrThrow(msg -> new IllegalStateException(key.key().identifier() + ": " + msg));
        return definition;
    }

    public Holder.Reference<ButtonDefinition> register() {
        // Builds and validates on every call.
        return ctx.register(key.key(), build());
    }
}
