/*
 * Turns a list of state-name-to-value maps, read from a non-empty "states" field, into the
 * creative tab entries of a block item. of(Item) finds this trait among the flags of a block item
 * whose block ClassifiedBlocks reports as authored. stacks then calls properties, which looks up
 * each name in the block's state definition and parses each value, failing with
 * IllegalStateException on an unknown name or value. Each map yields one stack, and an empty map
 * yields a plain item.
 */
package de.seltavel.wover.block.impl.classify;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;

import de.seltavel.wover.block.api.classify.BlockTrait;
import de.seltavel.wover.block.api.classify.Flag;
import de.seltavel.wover.block.api.classify.TraitType;
import de.seltavel.wover.block.api.classify.Traits;
import de.seltavel.wover.entrypoint.LibWoverBlock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Tells the creative tab generator to put specific block state versions of a block into tabs.
 */
public final class CreativeStatesTrait extends BlockTrait {
    /**
     * Decodes one state entry, such as {"axis": "x"}, as string names mapped to string values.
     */
    private static final Codec<Map<String, String>> STATE_CODEC = Codec.unboundedMap(Codec.STRING, Codec.STRING);

    /**
     * One entry per generated item; maps state name to state value.
     *
     * <pre>{@code "states": [{}, {"axis": "x"}, {"axis": "y"}, {"axis": "z"}]}</pre>
     */
    private static final MapCodec<CreativeStatesTrait> CODEC = STATE_CODEC
            .listOf()
            .validate(s -> s.isEmpty()
                           ? DataResult.error(() -> "creative_states needs at least one state")
                           : DataResult.success(s))
            .xmap(CreativeStatesTrait::new, CreativeStatesTrait::states)
            .fieldOf("states");

    /**
     * The default supplier holds one empty map, which properties turns into a single EMPTY entry,
     * so stacks gives one plain item with no block state component.
     */
    public static final TraitType<CreativeStatesTrait> TYPE = Traits.datagenOnly(
            LibWoverBlock.C,
            "creative_states",
            CODEC,
            () -> new CreativeStatesTrait(List.of(Map.of()))
    );

    private final List<Map<String, String>> states;

    public CreativeStatesTrait(List<Map<String, String>> states) {
        // Each map is copied into a LinkedHashMap and wrapped unmodifiable, and toList returns an
        // unmodifiable list, so later changes to the caller's list or maps do not reach this
        // trait; a null map in the list fails in the LinkedHashMap constructor.
        this.states = states
                .stream()
                .map(s -> Collections.unmodifiableMap(new LinkedHashMap<>(s)))
                .toList();
    }

    public static Flag flag(List<Map<String, String>> states) {
        return Flag.of(TYPE, new CreativeStatesTrait(states));
    }

    public List<Map<String, String>> states() {
        return states;
    }

    /**
     * The tab entries a block-item has to be shown as, if its block was authored from a definition file.
     */
    public static Optional<CreativeStatesTrait> of(Item item) {
        // Items that are not block items, and blocks without an authored classification, give
        // empty; if several flags carry this trait, only the first is returned.
        if (item instanceof BlockItem blockItem)
            return ClassifiedBlocks
                    .authored(blockItem.getBlock())
                    .flatMap(c -> c.flags
                            .stream()
                            .map(Flag::trait)
                            .filter(CreativeStatesTrait.class::isInstance)
                            .map(CreativeStatesTrait.class::cast)
                            .findFirst());
        return Optional.empty();
    }

    /**
     * The {@link ItemStack}s a creative tab has to be filled with, in the order they should appear.
     */
    public List<ItemStack> stacks(BlockItem item) {
        List<ItemStack> stacks = new ArrayList<>(states.size());
        for (var properties : properties(item.getBlock())) {
            ItemStack stack = new ItemStack(item);
            // An empty properties value leaves the BLOCK_STATE component unset, so the stack stays
            // a plain item.
            if (!properties.isEmpty()) stack.set(DataComponents.BLOCK_STATE, properties);
            stacks.add(stack);
        }
        return stacks;
    }

    public List<BlockItemStateProperties> properties(Block block) {
        List<BlockItemStateProperties> result = new ArrayList<>(states.size());
        for (Map<String, String> state : states) {
            var properties = BlockItemStateProperties.EMPTY;
            for (var e : state.entrySet()) {
                // getProperty returns null for a name the block's state definition lacks, which is
                // turned into an error naming the block.
                Property<?> property = block.getStateDefinition().getProperty(e.getKey());
                if (property == null) throw new IllegalStateException(
                        block + " has no property " + e.getKey() + " (creative_states)");
                // Each entry adds one property to the accumulated value; for example {"axis": "y"}
                // gives EMPTY.with(axis, Y) if the block declares axis.
                properties = with(properties, property, e.getValue(), block);
            }
            result.add(properties);
        }
        return result;
    }

    /**
     * The type parameter ties the parsed value to its property's value type, which a wildcard
     * Property could not do.
     */
    private static <T extends Comparable<T>> BlockItemStateProperties with(
            BlockItemStateProperties properties,
            Property<T> property,
            String value,
            Block block
    ) {
        // getValue gives an empty Optional for a value the property does not allow, such as "w"
        // for axis.
        T parsed = property.getValue(value)
                           .orElseThrow(() -> new IllegalStateException(
                                   block + " has no " + property.getName() + "=" + value + " (creative_states)"));
        return properties.with(property, parsed);
    }

    @Override
    public TraitType<?> type() {
        return TYPE;
    }

    @Override
    public boolean equals(Object o) {
        // Equality compares the state lists entry by entry, so the same maps in a different order
        // are not equal.
        return o instanceof CreativeStatesTrait other && states.equals(other.states);
    }

    @Override
    public int hashCode() {
        return states.hashCode();
    }
}
