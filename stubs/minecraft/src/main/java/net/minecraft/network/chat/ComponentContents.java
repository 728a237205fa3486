// Stand-in for Minecraft (not served from Maven Central): what a component shows itself (a literal, a translation, …), before its siblings.
package net.minecraft.network.chat;

import java.util.Optional;

public interface ComponentContents {
    default <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        return Optional.empty();
    }
}
