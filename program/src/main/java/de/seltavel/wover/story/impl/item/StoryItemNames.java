/*
 * Retries item predicate matches against a variant of the stack whose custom and item names have
 * translation fallbacks removed throughout their component trees. Untouched components and stacks
 * come back as the same instances, so callers detect a change by reference comparison instead of
 * deep equality.
 */
package de.seltavel.wover.story.impl.item;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.advancements.predicates.ItemPredicate;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.ApiStatus;

/**
 * Item predicate tests that also match a stack once the translatable fallbacks in its
 * custom and item names are dropped.
 */
@ApiStatus.Internal
public final class StoryItemNames {
    /**
     * Only these two name components are rewritten; other text on the stack is left as is.
     */
    private static final List<DataComponentType<Component>> NAMES = List.of(
            DataComponents.CUSTOM_NAME,
            DataComponents.ITEM_NAME
    );

    private StoryItemNames() {
    }

    public static boolean test(ItemPredicate predicate, ItemStack stack) {
        // The original stack is tried first, so the stripped copy is only built when that test
        // fails.
        if (predicate.test(stack)) return true;
        ItemStack plain = withoutFallbacks(stack);
        // A same-reference result means nothing was stripped, and testing it again would only
        // repeat the first result.
        return plain != stack && predicate.test(plain);
    }

    /** A copy of the stack with every translatable fallback dropped from its names, or the same stack unchanged. */
    public static ItemStack withoutFallbacks(ItemStack stack) {
        // Stays null until a name actually changes, so stacks without fallbacks are never copied
        // and at most one copy serves both names.
        ItemStack copy = null;
        for (DataComponentType<Component> type : NAMES) {
            Component name = stack.get(type);
            if (name == null) continue;
            Component plain = withoutFallbacks(name);
            if (plain == name) continue;
            if (copy == null) copy = stack.copy();
            copy.set(type, plain);
        }
        return copy == null ? stack : copy;
    }

    /**
     * Walks the text and its siblings depth-first and rebuilds a node only when it or something
     * below it changed.
     */
    public static Component withoutFallbacks(Component text) {
        boolean changed = false;
        ComponentContents contents = text.getContents();
        if (contents instanceof TranslatableContents translatable && translatable.getFallback() != null) {
            // Key and arguments are kept and only the fallback is dropped; the arguments are not
            // walked.
            contents = new TranslatableContents(translatable.getKey(), null, translatable.getArgs());
            changed = true;
        }

        List<Component> siblings = new ArrayList<>(text.getSiblings().size());
        for (Component sibling : text.getSiblings()) {
            Component plain = withoutFallbacks(sibling);
            changed |= plain != sibling;
            siblings.add(plain);
        }
        // With no fallback anywhere in this subtree, the same instance is returned.
        if (!changed) return text;

        // The rebuilt node keeps the original style and the stripped siblings in their order.
        MutableComponent out = MutableComponent.create(contents).setStyle(text.getStyle());
        siblings.forEach(out::append);
        return out;
    }
}
