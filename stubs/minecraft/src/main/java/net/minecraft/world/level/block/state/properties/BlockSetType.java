// Stand-in for Minecraft (not served from Maven Central): the sounds and rules of a door/button/plate set, by name.
package net.minecraft.world.level.block.state.properties;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.level.block.SoundType;

/**
 * Only these six components of Minecraft's record are kept; its sound events for doors, trapdoors,
 * pressure plates and buttons are absent here.
 */
public record BlockSetType(String name, boolean canOpenByHand, boolean canOpenByWindCharge, boolean canButtonBeActivatedByArrows,
                           PressurePlateSensitivity pressurePlateSensitivity, SoundType soundType) {
    private static final Map<String, BlockSetType> TYPES = new ConcurrentHashMap<>();
    public static final Codec<BlockSetType> CODEC = Codec.STRING.comapFlatMap(
            name -> TYPES.containsKey(name) ? DataResult.success(TYPES.get(name)) : DataResult.error(() -> "Unknown block set type: " + name),
            BlockSetType::name);
    public static final BlockSetType IRON = register(new BlockSetType("iron", false, false, false, PressurePlateSensitivity.EVERYTHING, SoundType.METAL));
    public static final BlockSetType STONE = register(new BlockSetType("stone", true, true, false, PressurePlateSensitivity.MOBS, SoundType.STONE));
    public static final BlockSetType OAK = register(new BlockSetType("oak", true, true, true, PressurePlateSensitivity.EVERYTHING, SoundType.WOOD));

    public BlockSetType(String name) {
        this(name, true, true, true, PressurePlateSensitivity.EVERYTHING, SoundType.WOOD);
    }

    public static BlockSetType register(BlockSetType type) {
        TYPES.put(type.name, type);
        return type;
    }

    public enum PressurePlateSensitivity {
        EVERYTHING, MOBS
    }
}
