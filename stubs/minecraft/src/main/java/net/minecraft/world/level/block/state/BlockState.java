// Stand-in for Minecraft (not served from Maven Central): one state of a block.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockState extends BlockBehaviour.BlockStateBase {
    /** {"Name": block id, "Properties": {name: value}}; unnamed properties keep their default. */
    public static final Codec<BlockState> CODEC = BuiltInRegistries.BLOCK.byNameCodec().dispatch("Name", BlockState::getBlock,
            block -> Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("Properties", Map.of()).flatXmap(
                    names -> block.getStateDefinition().fromNames(block.defaultBlockState(), names).map(DataResult::success)
                            .orElseGet(() -> DataResult.error(() -> "Bad properties " + names + " for " + block)),
                    state -> DataResult.success(state.valueNames())));

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        super(owner, values);
    }

    @Override
    protected BlockState asState() {
        return this;
    }
}
