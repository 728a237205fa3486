// Stand-in for Minecraft (not served from Maven Central): the slots of a container item; an empty slot holds nothing.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.world.item.ItemStackTemplate;

public record ItemContainerContents(List<Optional<ItemStackTemplate>> items) {
    private static final Codec<Slot> SLOT = RecordCodecBuilder.create(i -> i.group(
            Codec.intRange(0, 255).fieldOf("slot").forGetter(Slot::index),
            ItemStackTemplate.CODEC.fieldOf("item").forGetter(Slot::item)
    ).apply(i, Slot::new));
    public static final Codec<ItemContainerContents> CODEC = SLOT.listOf().xmap(ItemContainerContents::fromSlots, ItemContainerContents::asSlots);

    private record Slot(int index, ItemStackTemplate item) {
    }

    private static ItemContainerContents fromSlots(List<Slot> slots) {
        int size = slots.stream().mapToInt(s -> s.index + 1).max().orElse(0);
        List<Optional<ItemStackTemplate>> items = new ArrayList<>();
        for (int i = 0; i < size; i++) items.add(Optional.empty());
        for (Slot s : slots) items.set(s.index, Optional.of(s.item));
        return new ItemContainerContents(List.copyOf(items));
    }

    private List<Slot> asSlots() {
        List<Slot> out = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            int index = i;
            items.get(i).ifPresent(t -> out.add(new Slot(index, t)));
        }
        return out;
    }

    public List<ItemStackTemplate> nonEmptyItems() {
        return items.stream().flatMap(Optional::stream).toList();
    }
}
