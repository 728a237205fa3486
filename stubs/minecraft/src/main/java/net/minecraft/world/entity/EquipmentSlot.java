// Stand-in for Minecraft (not served from Maven Central): where an item is worn or held.
package net.minecraft.world.entity;

import net.minecraft.util.StringRepresentable;

/**
 * Places where items are worn or held, each tied to a slot type and a serialized name used by the
 * codec.
 */
public enum EquipmentSlot implements StringRepresentable {
    MAINHAND(Type.HAND, "mainhand"), OFFHAND(Type.HAND, "offhand"), FEET(Type.HUMANOID_ARMOR, "feet"), LEGS(Type.HUMANOID_ARMOR, "legs"),
    CHEST(Type.HUMANOID_ARMOR, "chest"), HEAD(Type.HUMANOID_ARMOR, "head"), BODY(Type.ANIMAL_ARMOR, "body"), SADDLE(Type.SADDLE, "saddle");

    public static final StringRepresentable.EnumCodec<EquipmentSlot> CODEC = StringRepresentable.fromEnum(EquipmentSlot::values);

    private final Type type;
    private final String name;

    EquipmentSlot(Type type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getSerializedName() {
        return name;
    }

    public enum Type {
        HAND, HUMANOID_ARMOR, ANIMAL_ARMOR, SADDLE
    }
}
