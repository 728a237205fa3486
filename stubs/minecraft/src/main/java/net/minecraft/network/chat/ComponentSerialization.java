// Stand-in for Minecraft (not served from Maven Central): codecs of components: a plain string, a list, or an object with text/translate, style fields and "extra".
package net.minecraft.network.chat;

import java.util.List;
import java.util.Optional;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public final class ComponentSerialization {
    public static final Codec<Component> CODEC = Codec.recursive("Component", ComponentSerialization::createCodec);
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC = ByteBufCodecs.fromCodecWithRegistries(CODEC);
    public static final StreamCodec<RegistryFriendlyByteBuf, Optional<Component>> OPTIONAL_STREAM_CODEC = ByteBufCodecs.optional(STREAM_CODEC);
    /**
     * Here this is the same codec as STREAM_CODEC. Minecraft's trusted codec decodes without the
     * usual limit on encoded size.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> TRUSTED_STREAM_CODEC = STREAM_CODEC;

    private ComponentSerialization() {
    }

    private static Codec<Component> createCodec(Codec<Component> self) {
        Codec<Object> argument = Codec.either(Codec.STRING, self).xmap(
                either -> either.map(s -> s, c -> c),
                arg -> arg instanceof Component c ? Either.right(c) : Either.left(String.valueOf(arg)));
        // Only literal and translated contents are read or written here. Minecraft's codec also
        // handles score, selector, keybind and NBT contents.
        Codec<Component> full = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.optionalFieldOf("text").forGetter(c -> c.getContents() instanceof PlainTextContents p ? Optional.of(p.text()) : Optional.empty()),
                Codec.STRING.optionalFieldOf("translate").forGetter(c -> c.getContents() instanceof TranslatableContents t ? Optional.of(t.getKey()) : Optional.empty()),
                Codec.STRING.optionalFieldOf("fallback").forGetter(c -> c.getContents() instanceof TranslatableContents t ? Optional.ofNullable(t.getFallback()) : Optional.empty()),
                argument.listOf().optionalFieldOf("with").forGetter(c -> c.getContents() instanceof TranslatableContents t && t.getArgs().length > 0 ? Optional.of(List.of(t.getArgs())) : Optional.empty()),
                Style.MAP_CODEC.forGetter(Component::getStyle),
                self.listOf().optionalFieldOf("extra", List.of()).forGetter(Component::getSiblings)
        ).apply(i, (text, translate, fallback, with, style, extra) -> {
            MutableComponent out = translate.isPresent()
                    ? MutableComponent.create(new TranslatableContents(translate.get(), fallback.orElse(null), with.map(List::toArray).orElse(new Object[0])))
                    : Component.literal(text.orElse(""));
            extra.forEach(out::append);
            return out.setStyle(style);
        }));
        return Codec.either(Codec.either(Codec.STRING, self.listOf()), full).xmap(
                either -> either.map(plain -> plain.map(Component::literal, ComponentSerialization::join), c -> c),
                c -> c.getContents() instanceof PlainTextContents p && c.getStyle().isEmpty() && c.getSiblings().isEmpty()
                        ? Either.left(Either.left(p.text()))
                        : Either.right(c));
    }

    private static Component join(List<Component> parts) {
        // An empty list decodes to an empty component here, where Minecraft's codec rejects an
        // empty list.
        if (parts.isEmpty()) return Component.empty();
        MutableComponent out = parts.getFirst().copy();
        parts.subList(1, parts.size()).forEach(out::append);
        return out;
    }
}
