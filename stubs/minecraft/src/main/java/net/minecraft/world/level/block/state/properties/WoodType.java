// Stand-in for Minecraft (not served from Maven Central): a wood kind (name, its block set, sounds), by name.
package net.minecraft.world.level.block.state.properties;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.level.block.SoundType;

public record WoodType(String name, BlockSetType setType, SoundType soundType, SoundType hangingSignSoundType) {
    private static final Map<String, WoodType> TYPES = new ConcurrentHashMap<>();
    public static final Codec<WoodType> CODEC = Codec.STRING.comapFlatMap(
            name -> TYPES.containsKey(name) ? DataResult.success(TYPES.get(name)) : DataResult.error(() -> "Unknown wood type: " + name),
            WoodType::name);
    /**
     * Oak is the only wood kind registered here, so the codec rejects names such as "spruce" or
     * "birch" that Minecraft registers.
     */
    public static final WoodType OAK = register(new WoodType("oak", BlockSetType.OAK));

    public WoodType(String name, BlockSetType setType) {
        this(name, setType, SoundType.WOOD, SoundType.HANGING_SIGN);
    }

    public static WoodType register(WoodType type) {
        TYPES.put(type.name, type);
        return type;
    }
}
