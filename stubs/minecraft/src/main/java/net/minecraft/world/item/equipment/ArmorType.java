// Stand-in for Minecraft (not served from Maven Central): the piece of armour and the slot it goes in.
package net.minecraft.world.item.equipment;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.EquipmentSlot;

public enum ArmorType implements StringRepresentable {
    HELMET(EquipmentSlot.HEAD, 11, "helmet"), CHESTPLATE(EquipmentSlot.CHEST, 16, "chestplate"), LEGGINGS(EquipmentSlot.LEGS, 15, "leggings"),
    BOOTS(EquipmentSlot.FEET, 13, "boots"), BODY(EquipmentSlot.BODY, 16, "body");

    public static final StringRepresentable.EnumCodec<ArmorType> CODEC = StringRepresentable.fromEnum(ArmorType::values);

    private final EquipmentSlot slot;
    private final int unitDurability;
    private final String name;

    ArmorType(EquipmentSlot slot, int unitDurability, String name) {
        this.slot = slot;
        this.unitDurability = unitDurability;
        this.name = name;
    }

    public EquipmentSlot getSlot() {
        return slot;
    }

    public int getDurability(int multiplier) {
        return unitDurability * multiplier;
    }

    @Override
    public String getSerializedName() {
        return name;
    }
}
