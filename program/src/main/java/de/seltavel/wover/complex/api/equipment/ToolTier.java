package de.seltavel.wover.complex.api.equipment;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import de.seltavel.wunderlib.core.api.ModCore;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ToolMaterial;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

/**
 * A tier of tools: its {@link ToolMaterial} and the attack values of each {@link ToolSlot}. Tiers are registered by
 * id and written as it.
 */
public final class ToolTier {
    private static final Map<Identifier, ToolTier> TIERS = new LinkedHashMap<>();

    public static final Codec<ToolTier> CODEC = Identifier.CODEC.comapFlatMap(
            id -> {
                ToolTier tier;
                synchronized (TIERS) {
                    tier = TIERS.get(id);
                }
                return tier != null ? DataResult.success(tier) : DataResult.error(() -> "Unknown tool tier " + id);
            },
            tier -> tier.id);

    /** How far a spear reaches and how hard it hits while charging. */
    public record SpearTuning(float attackDuration, float damageMultiplier, float delay, float dismountTime,
                              float dismountThreshold, float knockbackTime, float knockbackThreshold,
                              float damageTime, float damageThreshold) {
    }

    /** The attack values of one slot. */
    public record ToolValues(float attackDamage, float attackSpeed, float disableBlockingForSeconds,
                             @Nullable SpearTuning spearTuning) {
    }

    public final Identifier id;
    public final ToolMaterial toolMaterial;
    private final Map<ToolSlot, ToolValues> values;

    private ToolTier(Identifier id, ToolMaterial toolMaterial, Map<ToolSlot, ToolValues> values) {
        this.id = id;
        this.toolMaterial = toolMaterial;
        this.values = new EnumMap<>(values);
    }

    /** Registers a tier under the mod's id for {@code path}. */
    public static ToolTier register(ModCore core, String path, ToolMaterial material, Map<ToolSlot, ToolValues> values) {
        ToolTier tier = new ToolTier(core.id(path), material, values);
        synchronized (TIERS) {
            if (TIERS.putIfAbsent(tier.id, tier) != null) throw new IllegalStateException("Duplicate tool tier " + tier.id);
        }
        return tier;
    }

    /** The values of the slot, or null when the tier has no tool of that slot. */
    public @Nullable ToolValues getValues(ToolSlot slot) {
        return values.get(slot);
    }

    /** The blocks a mining tool of the slot mines fast; the slot must be a mining tool's. */
    public static TagKey<Block> requireMinableTag(ToolSlot slot, ToolTier tier, ToolValues values) {
        return switch (slot) {
            case PICKAXE_SLOT -> BlockTags.MINEABLE_WITH_PICKAXE;
            case AXE_SLOT -> BlockTags.MINEABLE_WITH_AXE;
            case SHOVEL_SLOT -> BlockTags.MINEABLE_WITH_SHOVEL;
            case HOE_SLOT -> BlockTags.MINEABLE_WITH_HOE;
            default -> throw new IllegalArgumentException(slot + " of tier " + tier.id + " mines nothing");
        };
    }

    @Override
    public String toString() {
        return "ToolTier[" + id + "]";
    }
}
