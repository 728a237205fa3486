// Stand-in for Minecraft (not served from Maven Central): the helpers of block model data generation.
package net.minecraft.client.data.models;

import java.util.List;

import net.minecraft.client.renderer.block.dispatch.Variant;
import net.minecraft.resources.Identifier;

public final class BlockModelGenerators {
    private BlockModelGenerators() {
    }

    /** The model, shown as it is. */
    public static MultiVariant plainVariant(Identifier model) {
        return new MultiVariant(List.of(new Variant(model)));
    }
}
