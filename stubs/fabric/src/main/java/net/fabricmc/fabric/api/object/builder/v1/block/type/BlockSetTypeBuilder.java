// Stand-in for the Fabric API (not served from Maven Central): registers a block set type for a mod, copied from another.
package net.fabricmc.fabric.api.object.builder.v1.block.type;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.properties.BlockSetType;

public final class BlockSetTypeBuilder {
    private final BlockSetType base;

    private BlockSetTypeBuilder(BlockSetType base) {
        this.base = base;
    }

    public static BlockSetTypeBuilder copyOf(BlockSetType base) {
        return new BlockSetTypeBuilder(base);
    }

    public BlockSetType register(Identifier id) {
        return BlockSetType.register(new BlockSetType(id.toString(), base.canOpenByHand(), base.canOpenByWindCharge(),
                base.canButtonBeActivatedByArrows(), base.pressurePlateSensitivity(), base.soundType()));
    }
}
