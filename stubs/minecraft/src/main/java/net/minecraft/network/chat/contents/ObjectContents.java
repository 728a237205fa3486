// Stand-in for Minecraft (not served from Maven Central): an object inside a text; as plain text it is its fallback.
package net.minecraft.network.chat.contents;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.contents.objects.ObjectInfo;

public record ObjectContents(ObjectInfo contents, Optional<Component> fallback) implements ComponentContents {
    @Override
    public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        return fallback.isPresent() ? fallback.get().visit(consumer, style) : consumer.accept(style, contents.description());
    }
}
