// Stand-in for the Fabric API (not served from Maven Central): registers a wood type for a mod, copied from another.
package net.fabricmc.fabric.api.object.builder.v1.block.type;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.WoodType;

public final class WoodTypeBuilder {
    private final WoodType base;

    private WoodTypeBuilder(WoodType base) {
        this.base = base;
    }

    public static WoodTypeBuilder copyOf(WoodType base) {
        return new WoodTypeBuilder(base);
    }

    public WoodType register(Identifier id, BlockSetType setType) {
        return WoodType.register(new WoodType(id.toString(), setType, base.soundType(), base.hangingSignSoundType()));
    }
}
