package de.seltavel.wover.story.impl.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.data.AtlasIds;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.contents.objects.AtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.ApiStatus;

/**
 * Parses {@code {item:<id>}} out of plain text and turns matching placeholders into the item's
 * name as real text the wrapper understands, paired with the item id so the drawn line can show an
 * actual item icon over where those words sit.
 */
@Environment(EnvType.CLIENT)
@ApiStatus.Internal
public final class InlineItems {
    /** An item id, with an optional namespace before the colon. */
    static final Pattern PLACEHOLDER = Pattern.compile("\\{item:([a-z0-9_.\\-]+(?::[a-z0-9_./\\-]+)?)}");

    /** The sprite that reserves room for an item icon, cut from the GUI atlas. */
    private static final AtlasSprite ROOM =
        new AtlasSprite(AtlasIds.GUI, Identifier.fromNamespaceAndPath("wover", "story/inline_item"));

    /** A run's insertion prefix; the suffix after it is the item id. */
    private static final String MARK = "wover:inline_item=";

    /** The icon's edge, in the same GUI scale units the text around it is drawn in. */
    private static final int SIZE = 10;

    /** A keybind name, as in {@code {key:<name>}}. */
    static final Pattern KEY_PLACEHOLDER = Pattern.compile("\\{key:([A-Za-z0-9_.\\-]+)}");

    /** Parsed {@code {item:}} run: literal text and the item to draw over it. */
    record Part(String text, Optional<Identifier> item) {}

    private InlineItems() {}

    /** The body split into literal text and {@code {item:<id>}} runs, as typed, in order, every run kept. */
    static List<Part> parse(String text) {
        List<Part> parts = new ArrayList<>();
        Matcher matcher = PLACEHOLDER.matcher(text);
        int at = 0;
        while (matcher.find()) {
            Identifier id = Identifier.tryParse(matcher.group(1));
            // An id that fails to parse is skipped without moving at, so its placeholder text
            // stays in the literal slice around it.
            if (id == null) continue;
            // Literal text before a match is added only when non-empty, so back-to-back
            // placeholders give no empty parts.
            if (matcher.start() > at) parts.add(new Part(text.substring(at, matcher.start()), Optional.empty()));
            parts.add(new Part(matcher.group(), Optional.of(id)));
            at = matcher.end();
        }
        // Trailing text after the last match; an empty input gives an empty list.
        if (at < text.length()) parts.add(new Part(text.substring(at), Optional.empty()));
        return parts;
    }

    /** The item behind this id, or empty when the registry does not know it or it is air. */
    private static Optional<Item> item(Identifier id) {
        return BuiltInRegistries.ITEM.getOptional(id)
            .filter(item -> item != Items.AIR);
    }

    /**
     * The body as a component the wrapper and drawer understand: every {@code {item:<id>}} becomes
     * the item's name styled with an insertion marking the room for its icon, the rest passes
     * through untouched. A body with no placeholder is returned as is.
     */
    public static Component resolve(Component text) {
        // Keys are resolved first, so the item check below sees the text with key glyphs already
        // swapped in.
        text = keys(text);
        // Each styled segment is matched on its own, so a placeholder only resolves when it lies
        // within one style.
        if (!text.getString().contains("{item:")) return text;
        MutableComponent out = Component.empty();
        text.visit((style, content) -> {
            for (Part part : parse(content)) {
                // An id the registry lacks, or air, falls to the else branch and stays as the
                // typed placeholder.
                Optional<Item> item = part.item().flatMap(InlineItems::item);
                if (item.isPresent()) {
                    // The insertion carries the item id so draw can find the icon to paint.
                    out.append(Component.object(ROOM, Component.translatable(item.get().getDescriptionId()))
                        .withStyle(style.withInsertion(MARK + part.item().get())));
                } else {
                    out.append(Component.literal(part.text()).withStyle(style));
                }
            }
            // Returning empty keeps visit going through every segment.
            return Optional.empty();
        }, Style.EMPTY);
        return out;
    }

    /**
     * The body as plain text, every {@code {item:<id>}} replaced by the item's name. A single-line
     * text-only context cannot show the icon, it only has the words.
     */
    public static Component plain(Component text) {
        text = keys(text);
        if (!text.getString().contains("{item:")) return text;
        // A placeholder whose id is unknown is left as typed.
        return replace(text, PLACEHOLDER, id -> Optional.ofNullable(Identifier.tryParse(id))
            .flatMap(InlineItems::item)
            .map(item -> (Component) Component.translatable(item.getDescriptionId())));
    }

    /** Resolves every {@code {key:<name>}} to the keybind's currently bound key glyphs. */
    public static Component keys(Component text) {
        if (!text.getString().contains("{key:")) return text;
        // A name with no matching keybind is left as typed.
        return replace(text, KEY_PLACEHOLDER, name -> key(name).map(KeyMapping::getTranslatedKeyMessage));
    }

    /** Short aliases over the default mod key names. */
    private static final java.util.Map<String, String> KEY_ALIASES = java.util.Map.of(
        "journal", "key.wover.story_journal",
        "quest_journal", "key.wover.story_journal"
    );

    /**
     * Keybind lookup behind {@code {key:<name>}}. A known alias is applied first; the name then
     * matches a keybind exactly, or else the same name given the {@code key.} prefix.
     */
    static Optional<KeyMapping> key(String name) {
        // Aliases are swapped first, e.g. "journal" becomes "key.wover.story_journal" before any
        // match.
        String full = KEY_ALIASES.getOrDefault(name, name);
        Minecraft minecraft = Minecraft.getInstance();
        // With no client or options yet, no key resolves and every key placeholder stays as typed.
        if (minecraft == null || minecraft.options == null) return Optional.empty();
        KeyMapping found = null;
        for (KeyMapping mapping : minecraft.options.keyMappings) {
            // An exact name wins at once; a match with the "key." prefix is only a fallback, and
            // the last one found is kept.
            if (mapping.getName().equals(full)) return Optional.of(mapping);
            if (mapping.getName().equals("key." + full)) found = mapping;
        }
        return Optional.ofNullable(found);
    }

    /** Every {@code pattern} match whose group the resolver answers with a component, swapped in place. */
    private static Component replace(Component text, Pattern pattern, Function<String, Optional<Component>> by) {
        MutableComponent out = Component.empty();
        text.visit((style, content) -> {
            Matcher matcher = pattern.matcher(content);
            int at = 0;
            while (matcher.find()) {
                Optional<Component> replacement = by.apply(matcher.group(1));
                // A match with no replacement is skipped without moving at, so it stays in the
                // next literal slice.
                if (replacement.isEmpty()) continue;
                if (matcher.start() > at) out.append(Component.literal(content.substring(at, matcher.start())).withStyle(style));
                // copy() keeps withStyle from altering the component the resolver returned.
                out.append(replacement.get().copy().withStyle(style));
                at = matcher.end();
            }
            if (at < content.length()) out.append(Component.literal(content.substring(at)).withStyle(style));
            return Optional.empty();
        }, Style.EMPTY);
        return out;
    }

    /**
     * Draws a wrapped line, painting an item icon over every character it resolved from a
     * placeholder, on top of where that placeholder's name was leaving a gap.
     *
     * @param visible how many characters to draw, so the line can be revealed gradually
     */
    public static void draw(GuiGraphicsExtractor graphics, Font font, FormattedCharSequence line,
                            int x, int y, int visible) {
        // One-element arrays because the lambda can only capture effectively final locals.
        float[] at = {x};
        int[] count = {0};
        line.accept((index, style, codepoint) -> {
            // Counts codepoints, not chars, and stops the walk once visible are drawn.
            if (count[0]++ >= visible) return false;
            // The glyph's own width in its style, so the icon centres on the space the name takes
            // up.
            float advance = font.width(FormattedCharSequence.codepoint(codepoint, style));
            String insertion = style.getInsertion();
            if (insertion != null && insertion.startsWith(MARK)) {
                ItemStack stack = stack(insertion.substring(MARK.length()));
                if (!stack.isEmpty()) {
                    graphics.pose().pushMatrix();
                    // Centres the SIZE square on the glyph; the line height less one gives the
                    // vertical room.
                    graphics.pose().translate(at[0] + (advance - SIZE) / 2F, y + (font.lineHeight - 1 - SIZE) / 2F);
                    // A 16 px item scaled by 0.625 comes out 10 px, matching SIZE.
                    graphics.pose().scale(0.625F, 0.625F);
                    graphics.item(stack, 0, 0);
                    graphics.pose().popMatrix();
                }
            }
            at[0] += advance;
            return true;
        });
    }

    /**
     * Misses are cached as EMPTY too, so an unknown id is only looked up again after clear().
     */
    private static final Map<String, ItemStack> STACKS = new HashMap<>();

    /** A stack of a bare item id, else empty. */
    private static ItemStack stack(String id) {
        return STACKS.computeIfAbsent(id, key -> Optional.ofNullable(Identifier.tryParse(key))
            .flatMap(InlineItems::item)
            .map(ItemStack::new)
            .orElse(ItemStack.EMPTY));
    }

    /** Forgets the cached stacks. */
    public static void clear() {
        // The next draw looks every id up in the registry again.
        STACKS.clear();
    }
}
