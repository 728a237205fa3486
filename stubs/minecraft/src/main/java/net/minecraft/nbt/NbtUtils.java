// Stand-in for Minecraft (not served from Maven Central): NBT helpers: block states ({"Name": id, "Properties": {…}}) and data versions.
package net.minecraft.nbt;

import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class NbtUtils {
    /** The data version the stand-in writes (the game's version the code targets is unknown here). */
    public static final int CURRENT_DATA_VERSION = 4440;

    private NbtUtils() {
    }

    public static int getDataVersion(CompoundTag tag, int fallback) {
        return tag.getIntOr("DataVersion", fallback);
    }

    public static CompoundTag addCurrentDataVersion(CompoundTag tag) {
        tag.putInt("DataVersion", CURRENT_DATA_VERSION);
        return tag;
    }

    /** The state named by the tag; air for an unknown block, the default value for an unknown property value. */
    public static BlockState readBlockState(HolderGetter<Block> blocks, CompoundTag tag) {
        Identifier id = Identifier.tryParse(tag.getStringOr("Name", ""));
        var block = id == null ? java.util.Optional.<net.minecraft.core.Holder.Reference<Block>>empty() : blocks.get(ResourceKey.create(Registries.BLOCK, id));
        if (block.isEmpty()) return Blocks.AIR.defaultBlockState();
        BlockState state = block.get().value().defaultBlockState();
        CompoundTag properties = tag.getCompoundOrEmpty("Properties");
        for (String name : properties.keySet()) {
            Property<?> property = block.get().value().getStateDefinition().getProperty(name);
            if (property != null) state = set(state, property, properties.getStringOr(name, ""));
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState set(BlockState state, Property<T> property, String text) {
        // A value the property cannot parse leaves the state unchanged, without any message.
        // Minecraft's NbtUtils also keeps the state but logs a warning.
        return property.getValue(text).map(v -> state.setValue(property, v)).orElse(state);
    }

    public static CompoundTag writeBlockState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        if (!state.getValues().isEmpty()) {
            CompoundTag properties = new CompoundTag();
            state.getValues().forEach((property, value) -> properties.putString(property.getName(), name(property, value)));
            tag.put("Properties", properties);
        }
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }
}
