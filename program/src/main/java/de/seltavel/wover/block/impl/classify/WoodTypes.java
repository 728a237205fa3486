package de.seltavel.wover.block.impl.classify;

import de.seltavel.wover.block.api.classify.Material;
import de.seltavel.wover.block.api.classify.MaterialInstance;
import de.seltavel.wover.block.api.classify.MaterialValues;
import de.seltavel.wover.block.api.classify.WoodTypeKey;
import de.seltavel.wover.core.api.condition.DefinitionCondition;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.fabric.api.object.builder.v1.block.type.BlockSetTypeBuilder;
import net.fabricmc.fabric.api.object.builder.v1.block.type.WoodTypeBuilder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.WoodType;
import net.minecraft.world.level.material.MapColor;

import org.jetbrains.annotations.ApiStatus;

/// The registry of wood types. Each becomes a [Material] instance whose values carry
/// the Fabric `BlockSetType` and `WoodType` minted for it.
@ApiStatus.Internal
public final class WoodTypes {
    /// A registered wood type and what it was registered with.
    public record Entry(
            WoodTypeKey key, WoodType base,
            Optional<MapColor> mapColor, Optional<MapColor> mapColor2,
            DefinitionCondition condition, boolean fileBacked
    ) {}

    /**
     * Insertion-ordered, so all() lists wood types in registration order.
     */
    private static final Map<Identifier, Entry> ENTRIES = new LinkedHashMap<>();

    private WoodTypes() {
    }

    /// Registers a wood type: mints the Fabric `BlockSetType` and `WoodType` copied from
    /// `base`, and backs `key` with the material instance carrying them and the given
    /// colours. Throws if the key's id is registered already.
    public static synchronized MaterialInstance register(
            WoodTypeKey key, WoodType base,
            Optional<MapColor> mapColor, Optional<MapColor> mapColor2,
            DefinitionCondition condition, boolean fileBacked
    ) {
        // Checked before anything is minted, so a duplicate id never registers a second
        // BlockSetType or WoodType.
        if (ENTRIES.containsKey(key.id)) {
            throw new IllegalStateException("Wood type " + key.id + " is registered already");
        }
        // The set type is minted first because the WoodType is registered against it.
        BlockSetType setType = BlockSetTypeBuilder.copyOf(base.setType()).register(key.id);
        WoodType woodType = WoodTypeBuilder.copyOf(base).register(key.id, setType);
        var material = Material.WOOD.instance(key.core, key.id.getPath())
                .value(MaterialValues.SET_TYPE, setType)
                .value(MaterialValues.WOOD_TYPE, woodType);
        // A colour is stored on the material only when one is given. Otherwise the material keeps
        // whatever value it has without it.
        mapColor.ifPresent(c -> material.value(MaterialValues.MAP_COLOR, c));
        mapColor2.ifPresent(c -> material.value(MaterialValues.MAP_COLOR_2, c));
        MaterialInstance instance = material.register();
        // The entry is recorded only after the material instance registers.
        ENTRIES.put(key.id, new Entry(key, base, mapColor, mapColor2, condition, fileBacked));
        return instance;
    }

    public static synchronized Optional<Entry> entry(Identifier id) {
        return Optional.ofNullable(ENTRIES.get(id));
    }

    public static synchronized List<Entry> all() {
        // A copy, so callers can iterate without holding the class lock.
        return new ArrayList<>(ENTRIES.values());
    }
}
