// Stand-in for Minecraft (not served from Maven Central): a preset of the flat world type: the item it is shown with and its layers,
// from the bottom up ({"display": <item>, "layers": [<block state>, ...]}).
package net.minecraft.world.level.levelgen.flat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockState;

public record FlatLevelGeneratorPreset(Holder<Item> displayItem, List<BlockState> layers) {
    public static final Codec<FlatLevelGeneratorPreset> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            BuiltInRegistries.ITEM.holderByNameCodec().fieldOf("display").forGetter(FlatLevelGeneratorPreset::displayItem),
            BlockState.CODEC.listOf().fieldOf("layers").forGetter(FlatLevelGeneratorPreset::layers)
    ).apply(i, FlatLevelGeneratorPreset::new));
}
