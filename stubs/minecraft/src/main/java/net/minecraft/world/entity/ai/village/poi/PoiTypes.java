// Stand-in for Minecraft (not served from Maven Central): the vanilla points of interest the code names, registered under their ids.
package net.minecraft.world.entity.ai.village.poi;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.AbstractBedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;

public final class PoiTypes {
    public static final ResourceKey<PoiType> HOME = ResourceKey.create(Registries.POINT_OF_INTEREST_TYPE, Identifier.withDefaultNamespace("home"));
    private static final Map<BlockState, Holder<PoiType>> TYPE_BY_STATE = new HashMap<>();
    // Beds are homes whatever mod adds them: the head half of any bed block counts.
    private static final Holder<PoiType> HOME_TYPE = Registry.registerForHolder(BuiltInRegistries.POINT_OF_INTEREST_TYPE, HOME, new PoiType(Set.of(), 1, 1));

    private PoiTypes() {
    }

    /** Registers the type for the given states (the loaders do the same for modded types). */
    public static PoiType register(ResourceKey<PoiType> key, Set<BlockState> states, int maxTickets, int validRange) {
        PoiType type = new PoiType(Set.copyOf(states), maxTickets, validRange);
        Holder<PoiType> holder = Registry.registerForHolder(BuiltInRegistries.POINT_OF_INTEREST_TYPE, key, type);
        for (BlockState s : states) TYPE_BY_STATE.put(s, holder);
        return type;
    }

    /** Makes the states points of interest of the type. */
    public static void registerBlockStates(Holder<PoiType> type, Set<BlockState> states) {
        for (BlockState s : states) TYPE_BY_STATE.put(s, type);
    }

    public static Optional<Holder<PoiType>> forState(BlockState state) {
        Holder<PoiType> type = TYPE_BY_STATE.get(state);
        if (type == null && state.getBlock() instanceof AbstractBedBlock && state.getValue(AbstractBedBlock.PART) == BedPart.HEAD) type = HOME_TYPE;
        return Optional.ofNullable(type);
    }
}
