// Stand-in for Minecraft (not served from Maven Central): the animation of using an item.
package net.minecraft.world.item;

import net.minecraft.util.StringRepresentable;

public enum ItemUseAnimation implements StringRepresentable {
    NONE, EAT, DRINK, BLOCK, BOW, TRIDENT, CROSSBOW, SPYGLASS, TOOT_HORN, BRUSH, BUNDLE, SPEAR;

    public static final StringRepresentable.EnumCodec<ItemUseAnimation> CODEC = StringRepresentable.fromEnum(ItemUseAnimation::values);

    @Override
    public String getSerializedName() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }
}
