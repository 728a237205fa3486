// Stand-in for Minecraft (not served from Maven Central): the vanilla block transformers. The axe's is registered without the
// vanilla axe's own transforms (logs, copper); mods add theirs to it.
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.BlockTransformer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class BlockTransformers {
    public static final ResourceKey<BlockTransformer> AXE = ResourceKey.create(Registries.BLOCK_TRANSFORMER, Identifier.withDefaultNamespace("axe"));
    static final Holder<BlockTransformer> AXE_TRANSFORMER = Registry.registerForHolder(BuiltInRegistries.BLOCK_TRANSFORMER, AXE,
            new BlockTransformer(List.of()));

    private BlockTransformers() {
    }

    /** The axe's transformer, the component of the axes. */
    public static Holder<BlockTransformer> axe() {
        return AXE_TRANSFORMER;
    }
}
