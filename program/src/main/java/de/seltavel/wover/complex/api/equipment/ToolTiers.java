/*
 * Six tool tiers, one for each vanilla tool material, are registered under the id of
 * LibWoverSets.C when this class initializes. Each tier gets values for the sword, pickaxe, axe,
 * shovel and hoe slots. The spear slot is never filled, so getValues(SPEAR_SLOT) returns null for
 * all six.
 */
package de.seltavel.wover.complex.api.equipment;

import de.seltavel.wover.entrypoint.LibWoverSets;

import java.util.Map;

import net.minecraft.world.item.ToolMaterial;

/** The tool tiers of the vanilla tool materials, with the vanilla attack values. */
public final class ToolTiers {
    /**
     * The numbers after the material are the attack damage of the sword, pickaxe, axe, shovel and
     * hoe.
     */
    public static final ToolTier WOOD = tier("wood", ToolMaterial.WOOD, 3, 0, 6, 1.0F, 3.0F);
    public static final ToolTier STONE = tier("stone", ToolMaterial.STONE, 3, 1, 7, 1.0F, 3.0F);
    public static final ToolTier IRON = tier("iron", ToolMaterial.IRON, 3, 1, 6, 1.0F, 3.0F);
    public static final ToolTier GOLD = tier("gold", ToolMaterial.GOLD, 3, 0, 6, 1.0F, 3.0F);
    public static final ToolTier DIAMOND = tier("diamond", ToolMaterial.DIAMOND, 3, 1, 5, 1.0F, 3.0F);
    public static final ToolTier NETHERITE = tier("netherite", ToolMaterial.NETHERITE, 3, 1, 5, 1.0F, 3.0F);

    private ToolTiers() {
    }

    private static ToolTier tier(String name, ToolMaterial material, float sword, float pickaxe, float axe,
                                 float shovel, float hoe) {
        // The hoe's value is reshaped by the material's damage bonus. With a bonus of 2 and hoe 3,
        // damage is 3-3-2 = -2 and speed is min(0, 2-3) = -1.
        return ToolTier.register(LibWoverSets.C, name, material, Map.of(
                ToolSlot.SWORD_SLOT, new ToolTier.ToolValues(sword, -2.4F, 0, null),
                ToolSlot.PICKAXE_SLOT, new ToolTier.ToolValues(pickaxe, -2.8F, 0, null),
                ToolSlot.AXE_SLOT, new ToolTier.ToolValues(axe, -3.0F, 5.0F, null),
                ToolSlot.SHOVEL_SLOT, new ToolTier.ToolValues(shovel, -3.0F, 0, null),
                ToolSlot.HOE_SLOT, new ToolTier.ToolValues(hoe - 3.0F - material.attackDamageBonus(),
                        Math.min(0.0F, material.attackDamageBonus() - hoe), 0, null)));
    }
}
