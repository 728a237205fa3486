// Stand-in for Minecraft (not served from Maven Central): a block's state file: the models its states show.
package net.minecraft.client.data.models.blockstates;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.data.models.MultiVariant;
import net.minecraft.world.level.block.Block;

public class MultiVariantGenerator {
    private final Map<String, MultiVariant> variants = new LinkedHashMap<>();

    private MultiVariantGenerator(Block block) {
    }

    /** Every state shows the same models. */
    public static MultiVariantGenerator dispatch(Block block, MultiVariant variant) {
        MultiVariantGenerator generator = new MultiVariantGenerator(block);
        generator.variants.put("", variant);
        return generator;
    }

    /** The states show what a dispatch given through {@link #with} says. */
    public static MultiVariantGenerator dispatch(Block block) {
        return new MultiVariantGenerator(block);
    }

    public MultiVariantGenerator with(PropertyDispatch<MultiVariant> dispatch) {
        variants.putAll(dispatch.entries());
        return this;
    }
}
