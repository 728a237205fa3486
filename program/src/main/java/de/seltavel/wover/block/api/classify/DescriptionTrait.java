package de.seltavel.wover.block.api.classify;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import de.seltavel.wover.entrypoint.LibWoverBlock;

import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Block;

/**
 * The translation keys of a block's hover text, one per line; read on the client by {@link #appendHoverText}.
 */
public final class DescriptionTrait extends BlockTrait {
    /**
     * The keys are stored under the field "lines". Decoding also goes through the constructor, so
     * decoded lists are copied too.
     */
    private static final MapCodec<DescriptionTrait> CODEC = Codec.STRING.listOf()
            .xmap(DescriptionTrait::new, DescriptionTrait::translationKeys)
            .fieldOf("lines");

    public static final TraitType<DescriptionTrait> TYPE = Traits.runtime(LibWoverBlock.C, "description", CODEC);

    private final List<String> translationKeys;

    /** The translation keys of the block's hover text, one per line, in order */
    public DescriptionTrait(List<String> translationKeys) {
        // List.copyOf takes a private copy, so later changes to the caller's list never reach the
        // trait. A null list or a null key throws here.
        this.translationKeys = List.copyOf(translationKeys);
    }

    public static DescriptionTrait of(String... translationKeys) {
        // List.of already rejects null keys before the constructor copies them.
        return new DescriptionTrait(List.of(translationKeys));
    }

    public List<String> translationKeys() {
        return translationKeys;
    }

    @Override
    public TraitType<?> type() {
        return TYPE;
    }

    /**
     * Feeds the block's description lines - each the given translation key, gray - into {@code consumer}; a no-op
     * for a block without a {@link DescriptionTrait}.
     *
     * @param block    the described block
     * @param consumer receives one line per translation key
     */
    @Environment(EnvType.CLIENT)
    public static void appendHoverText(Block block, Consumer<Component> consumer) {
        // Lines are emitted in key order. A trait with an empty key list adds no lines.
        TYPE.get(block).ifPresent(trait -> trait.translationKeys.forEach(
                key -> consumer.accept(
                        Component.translatable(key)
                                .withStyle(ChatFormatting.GRAY)
                )
        ));
    }
}
