// Stand-in for Minecraft (not served from Maven Central): the four lines of one sign side, their colour and glow.
package net.minecraft.world.level.block.entity;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.world.item.DyeColor;

public record SignText(List<Component> messages, List<Component> filteredMessages, DyeColor color, boolean hasGlowingText) {
    public static final SignText EMPTY = new SignText(emptyLines(), emptyLines(), DyeColor.BLACK, false);
    /**
     * A missing filtered_messages becomes four empty lines here, while Minecraft reuses messages;
     * the line count is not checked to be four.
     */
    public static final Codec<SignText> CODEC = RecordCodecBuilder.create(i -> i.group(
            ComponentSerialization.CODEC.listOf().fieldOf("messages").forGetter(SignText::messages),
            ComponentSerialization.CODEC.listOf().optionalFieldOf("filtered_messages", emptyLines()).forGetter(SignText::filteredMessages),
            DyeColor.CODEC.optionalFieldOf("color", DyeColor.BLACK).forGetter(SignText::color),
            Codec.BOOL.optionalFieldOf("has_glowing_text", false).forGetter(SignText::hasGlowingText)
    ).apply(i, SignText::new));

    private static List<Component> emptyLines() {
        return List.of(Component.empty(), Component.empty(), Component.empty(), Component.empty());
    }

    public List<Component> getMessages(boolean filtered) {
        return filtered ? filteredMessages : messages;
    }

    public Component getMessage(int line, boolean filtered) {
        return getMessages(filtered).get(line);
    }

    public DyeColor getColor() {
        return color;
    }
}
