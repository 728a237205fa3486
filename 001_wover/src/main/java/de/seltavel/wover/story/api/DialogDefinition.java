/*
 * Describes a dialog as an immutable record that the datapack codec reads and validates. A single
 * canonical constructor takes all fifteen components. The shorter constructors chain down to it:
 * the 11-argument form calls the 12-argument form, which fills in the remaining fields. CODEC maps
 * snake_case JSON keys onto the components in declaration order and then runs validate. A dialog
 * that has no pages, has options with missing or duplicate ids, or has an opener without pages
 * therefore fails to decode. Dialogs built directly through a constructor are not checked until
 * they pass through the codec.
 */
package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/**
 * A dialog is a book-style conversation: paged, with an optional number of option
 * buttons. Dialogs are loaded from a datapack registry.
 * <p>
 * Each option can require conditions, carry effects and jump to a next dialog, which
 * allows branching. A {@code speaker} ties the dialog to an NPC.
 *
 * @param background         the background image. A default background is used when
 *                           {@link Optional#empty()}
 * @param backgroundSparkles an optional colored sparkle effect over the background
 * @param closeable          when {@code false}, the player cannot leave the dialog but must
 *                           pick one of the options
 * @param pause              whether opening the dialog pauses the game
 */
public record DialogDefinition(
        Optional<ResourceKey<NpcDefinition>> speaker,
        Optional<Identifier> background,
        Optional<DialogSparkles> backgroundSparkles,
        Optional<Component> title,
        List<Component> pages,
        List<DialogOption> options,
        List<StoryTrigger> triggers,
        List<LootItemCondition> condition,
        boolean once,
        boolean closeable,
        boolean pause,
        List<StoryEffect> onClose,
        List<DialogOpener> openers,
        Optional<ResourceKey<DialogDefinition>> returnTo,
        List<DialogOnOpen> onOpen
) {
    // Shorter constructors, filling the remaining fields with defaults
    public DialogDefinition(
            Optional<ResourceKey<NpcDefinition>> speaker,
            Optional<Identifier> background,
            Optional<DialogSparkles> backgroundSparkles,
            Optional<Component> title,
            List<Component> pages,
            List<DialogOption> options,
            List<StoryTrigger> triggers,
            List<LootItemCondition> condition,
            boolean once,
            boolean closeable,
            boolean pause,
            List<StoryEffect> onClose,
            List<DialogOpener> openers,
            Optional<ResourceKey<DialogDefinition>> returnTo
    ) {
        // Only onOpen is missing here, and it becomes an empty list, so no on-open effects run.
        this(speaker,
                background,
                backgroundSparkles,
                title,
                pages,
                options,
                triggers,
                condition,
                once,
                closeable,
                pause,
                onClose,
                openers,
                returnTo,
                List.of()
        );
    }

    /**
     * Covers dialogs that have no openers, no return target and no on-open bundles.
     */
    public DialogDefinition(
            Optional<ResourceKey<NpcDefinition>> speaker,
            Optional<Identifier> background,
            Optional<DialogSparkles> backgroundSparkles,
            Optional<Component> title,
            List<Component> pages,
            List<DialogOption> options,
            List<StoryTrigger> triggers,
            List<LootItemCondition> condition,
            boolean once,
            boolean closeable,
            boolean pause,
            List<StoryEffect> onClose
    ) {
        // Passes an empty openers list, no returnTo key and an empty onOpen list, so the default
        // pages always show.
        this(speaker,
                background,
                backgroundSparkles,
                title,
                pages,
                options,
                triggers,
                condition,
                once,
                closeable,
                pause,
                onClose,
                List.of(),
                Optional.empty(),
                List.of()
        );
    }

    /**
     * Differs from the 12-argument form only in dropping backgroundSparkles. The sparkles become
     * Optional.empty(), which means no sparkle effect is drawn.
     */
    public DialogDefinition(
            Optional<ResourceKey<NpcDefinition>> speaker,
            Optional<Identifier> background,
            Optional<Component> title,
            List<Component> pages,
            List<DialogOption> options,
            List<StoryTrigger> triggers,
            List<LootItemCondition> condition,
            boolean once,
            boolean closeable,
            boolean pause,
            List<StoryEffect> onClose
    ) {
        // Delegates to the 12-argument constructor rather than the canonical one, so openers,
        // returnTo and onOpen get that constructor's defaults.
        this(speaker,
                background,
                Optional.empty(),
                title,
                pages,
                options,
                triggers,
                condition,
                once,
                closeable,
                pause,
                onClose
        );
    }

    /**
     * Only "pages" is required; every other key is optional. When keys are absent, once and
     * closeable default to true, pause defaults to false, and the lists default to empty. The
     * apply lambda must list its parameters in the same order as the group entries, or values land
     * in the wrong components. validate is attached with Codec.validate, which checks on both
     * decode and encode, so code-built dialogs are also checked when they are serialized.
     */
    public static final Codec<DialogDefinition> CODEC = RecordCodecBuilder.create(i -> i
            .group(
                    NpcRegistry.KEY_CODEC.optionalFieldOf("speaker").forGetter(DialogDefinition::speaker),
                    Identifier.CODEC.optionalFieldOf("background").forGetter(DialogDefinition::background),
                    DialogSparkles.CODEC.optionalFieldOf("background_sparkles").forGetter(DialogDefinition::backgroundSparkles),
                    ComponentSerialization.CODEC.optionalFieldOf("title").forGetter(DialogDefinition::title),
                    ComponentSerialization.CODEC.listOf().fieldOf("pages").forGetter(DialogDefinition::pages),
                    DialogOption.CODEC.listOf().optionalFieldOf("options", List.of()).forGetter(DialogDefinition::options),
                    StoryTrigger.CODEC.listOf().optionalFieldOf("triggers", List.of()).forGetter(DialogDefinition::triggers),
                    LootItemCondition.DIRECT_CODEC.listOf().optionalFieldOf("condition", List.of())
                            .forGetter(DialogDefinition::condition),
                    Codec.BOOL.optionalFieldOf("once", true).forGetter(DialogDefinition::once),
                    Codec.BOOL.optionalFieldOf("closeable", true).forGetter(DialogDefinition::closeable),
                    Codec.BOOL.optionalFieldOf("pause", false).forGetter(DialogDefinition::pause),
                    StoryEffect.CODEC.listOf().optionalFieldOf("on_close", List.of()).forGetter(DialogDefinition::onClose),
                    DialogOpener.CODEC.listOf().optionalFieldOf("openers", List.of()).forGetter(DialogDefinition::openers),
                    DialogRegistry.KEY_CODEC.optionalFieldOf("return_to").forGetter(DialogDefinition::returnTo),
                    DialogOnOpen.CODEC.listOf().optionalFieldOf("on_open", List.of()).forGetter(DialogDefinition::onOpen)
            )
            .apply(
                    i,
                    (speaker, background, backgroundSparkles, title, pages, options, triggers, condition, once, closeable, pause, onClose, openers, returnTo, onOpen) -> new DialogDefinition(
                            speaker,
                            background,
                            backgroundSparkles,
                            title,
                            pages,
                            options,
                            triggers,
                            condition,
                            once,
                            closeable,
                            pause,
                            onClose,
                            openers,
                            returnTo,
                            onOpen
                    )
            )
    )
            .validate(d -> d.validate());

    /**
     * Returns the first problem it finds, in this order: pages, then option ids, then opener
     * pages. Only one error message is reported even if several rules are broken.
     */
    public DataResult<DialogDefinition> validate() {
        if (this.pages.isEmpty()) {
            return DataResult.error(() -> "A dialog needs at least one page");
        }
        // HashSet.add returns false for an id already seen. For options "yes", "no", "yes", the
        // third add fails and the result is "Duplicate dialog option id yes".
        Set<String> ids = new HashSet<>();
        for (DialogOption option : this.options) {
            // An empty id is rejected because choices are remembered and matched by this id.
            if (option.id().isEmpty()) {
                return DataResult.error(() -> "A dialog option needs an id");
            }
            if (!ids.add(option.id())) {
                return DataResult.error(() -> "Duplicate dialog option id " + option.id());
            }
        }
        // Repeats DialogOpener's own page check, so openers created through DialogOpener.of or its
        // constructor are caught here too.
        for (DialogOpener opener : this.openers) {
            if (opener.pages().isEmpty()) {
                return DataResult.error(() -> "A dialog opener needs at least one page");
            }
        }
        // Succeeds with this same instance, unchanged.
        return DataResult.success(this);
    }
}
