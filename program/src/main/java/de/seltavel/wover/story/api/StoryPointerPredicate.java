/*
 * Lets an item predicate test the story pointer component on a stack: it names the component type
 * to read, and it matches when that pointer records the given npc id.
 */
package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.advancements.predicates.SingleComponentItemPredicate;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.Identifier;

/**
 * Item predicate matching the NPC recorded in a compass's {@link StoryPointer}.
 */
public record StoryPointerPredicate(Identifier npc) implements SingleComponentItemPredicate<StoryPointer> {
    /**
     * The npc field is required here, unlike the optional npc on the pointer itself.
     */
    public static final Codec<StoryPointerPredicate> CODEC = RecordCodecBuilder.create(i -> i.group(
            Identifier.CODEC.fieldOf("npc").forGetter(StoryPointerPredicate::npc)
    ).apply(i, StoryPointerPredicate::new));

    @Override
    public DataComponentType<StoryPointer> componentType() {
        return StoryDataComponents.POINTER;
    }

    @Override
    public boolean matches(StoryPointer value) {
        // A pointer with no npc, such as the empty pointer, never matches; label, when, at and
        // quiet are ignored.
        return value.npc().filter(npc::equals).isPresent();
    }
}
