package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/**
 * A story screen: a modal character moment centered on one speaker.
 * <p>
 * A screen whose trigger list is non-empty is a <em>root</em> and may begin a conversation; a
 * screen with no triggers is a follow-up.
 *
 * @param speaker           whose line this is; empty for narrator screens
 * @param background        override for the 2D portrait backdrop
 * @param backgroundSparkles decorative sparkles drawn on top of the backdrop. Empty = no sparkles
 * @param title             heading shown above the pager text
 * @param pages             the screen body; at least one page is required
 * @param triggers          how the player summons this screen (only roots have them)
 * @param condition         loot-condition set gating this screen
 * @param order             ranking among competing roots; higher comes first
 * @param finishOnEnd       clicking through the last page marks the screen finished
 * @param closeable         whether the close button dismisses an unfinished screen
 * @param pause             whether a singleplayer game freezes on the screen
 * @param close             optional label for the close button
 * @param onClose           effects applied when the screen is closed
 * @param back              the screen to return to when this one is closed
 */
public record ScreenDefinition(
        Optional<ResourceKey<NpcDefinition>> speaker,
        Optional<Identifier> background,
        Optional<ScreenSparkles> backgroundSparkles,
        Optional<Component> title,
        List<ScreenPage> pages,
        List<StoryTrigger> triggers,
        List<LootItemCondition> condition,
        int order,
        boolean finishOnEnd,
        boolean closeable,
        boolean pause,
        Optional<Component> close,
        List<StoryEffect> onClose,
        Optional<ResourceKey<ScreenDefinition>> back,
        boolean skipIntroduction
) {
    /// Same as the canonical constructor with {@code skipIntroduction} set to {@code false}.
    public ScreenDefinition(
            Optional<ResourceKey<NpcDefinition>> speaker,
            Optional<Identifier> background,
            Optional<ScreenSparkles> backgroundSparkles,
            Optional<Component> title,
            List<ScreenPage> pages,
            List<StoryTrigger> triggers,
            List<LootItemCondition> condition,
            int order,
            boolean finishOnEnd,
            boolean closeable,
            boolean pause,
            Optional<Component> close,
            List<StoryEffect> onClose,
            Optional<ResourceKey<ScreenDefinition>> back
    ) {
        // Uses the same false that the codec applies when "skip_introduction" is absent, so
        // definitions built in code and read from data behave alike.
        this(speaker, background, backgroundSparkles, title, pages, triggers, condition, order,
                finishOnEnd, closeable, pause, close, onClose, back, false);
    }

    /**
     * Only "pages" is required; the other fields fall back to the defaults given here, with
     * closeable true and every other flag false. Because the check goes through validate, a
     * definition with an empty page list fails when decoded and also when encoded.
     */
    public static final Codec<ScreenDefinition> CODEC = RecordCodecBuilder.<ScreenDefinition>create(i -> i.group(
            NpcRegistry.KEY_CODEC.optionalFieldOf("speaker").forGetter(ScreenDefinition::speaker),
            Identifier.CODEC.optionalFieldOf("background").forGetter(ScreenDefinition::background),
            ScreenSparkles.CODEC.optionalFieldOf("background_sparkles").forGetter(ScreenDefinition::backgroundSparkles),
            ComponentSerialization.CODEC.optionalFieldOf("title").forGetter(ScreenDefinition::title),
            ScreenPage.CODEC.listOf().fieldOf("pages").forGetter(ScreenDefinition::pages),
            StoryTrigger.CODEC.listOf().optionalFieldOf("triggers", List.of()).forGetter(ScreenDefinition::triggers),
            LootItemCondition.DIRECT_CODEC.listOf().optionalFieldOf("condition", List.of())
                    .forGetter(ScreenDefinition::condition),
            Codec.INT.optionalFieldOf("order", 0).forGetter(ScreenDefinition::order),
            Codec.BOOL.optionalFieldOf("finish_on_end", false).forGetter(ScreenDefinition::finishOnEnd),
            Codec.BOOL.optionalFieldOf("closeable", true).forGetter(ScreenDefinition::closeable),
            Codec.BOOL.optionalFieldOf("pause", false).forGetter(ScreenDefinition::pause),
            ComponentSerialization.CODEC.optionalFieldOf("close").forGetter(ScreenDefinition::close),
            StoryEffect.CODEC.listOf().optionalFieldOf("on_close", List.of())
                    .forGetter(ScreenDefinition::onClose),
            ScreenRegistry.KEY_CODEC.optionalFieldOf("back").forGetter(ScreenDefinition::back),
            Codec.BOOL.optionalFieldOf("skip_introduction", false)
                    .forGetter(ScreenDefinition::skipIntroduction)
    ).apply(i, ScreenDefinition::new)).validate(ScreenDefinition::validate);

    /// Whether this screen has triggers and may therefore start a conversation.
    public boolean isRoot() {
        // Root status depends only on triggers. Conditions, order and finishOnEnd do not affect
        // it.
        return !this.triggers.isEmpty();
    }

    /**
     * The record has no compact constructor, so instances built in code are not checked. An empty
     * page list only fails when this method is called or the codec runs.
     */
    public DataResult<ScreenDefinition> validate() {
        if (this.pages.isEmpty()) return DataResult.error(() -> "A screen needs at least one page");
        return DataResult.success(this);
    }
}
