// Stand-in for Minecraft (not served from Maven Central): the attribute modifiers an item gives in its slots.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public record ItemAttributeModifiers(List<Entry> modifiers) {
    /**
     * Any letter case is accepted, and an unknown name throws IllegalArgumentException. The game
     * takes only its lower-case names and reports an unknown one as a parse error.
     */
    private static final Codec<AttributeModifier.Operation> OPERATION = Codec.STRING.xmap(
            s -> AttributeModifier.Operation.valueOf(s.toUpperCase(java.util.Locale.ROOT)), o -> o.name().toLowerCase(java.util.Locale.ROOT));
    public static final Codec<ItemAttributeModifiers> CODEC = RecordCodecBuilder.<Entry>create(i -> i.group(
            BuiltInRegistries.ATTRIBUTE.holderByNameCodec().fieldOf("type").forGetter(Entry::attribute),
            Identifier.CODEC.fieldOf("id").forGetter(e -> e.modifier().id()),
            Codec.DOUBLE.fieldOf("amount").forGetter(e -> e.modifier().amount()),
            OPERATION.fieldOf("operation").forGetter(e -> e.modifier().operation()),
            EquipmentSlotGroup.CODEC.optionalFieldOf("slot", EquipmentSlotGroup.ANY).forGetter(Entry::slot)
    ).apply(i, (a, id, amount, op, slot) -> new Entry(a, new AttributeModifier(id, amount, op), slot))).listOf()
            .xmap(ItemAttributeModifiers::new, ItemAttributeModifiers::modifiers);

    public record Entry(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlotGroup slot) {
    }
}
