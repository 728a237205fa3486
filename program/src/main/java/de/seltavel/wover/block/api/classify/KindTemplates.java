/*
 * Registers the four built-in kind templates as static constants under ids from LibWoverSets.C, so
 * they reach the template registry when this class is first initialized. The wood template uses
 * the list overload of KindTemplate.register so it can also carry boat and chest boat item slots.
 * The stone and metal templates use the varargs Entry overload and so get empty item slot lists.
 * Every slot name is written out explicitly rather than derived from the kind's id path.
 */
package de.seltavel.wover.block.api.classify;

import de.seltavel.wover.block.api.classify.KindTemplate.Entry;
import de.seltavel.wover.block.api.classify.KindTemplate.ItemEntry;
import de.seltavel.wover.entrypoint.LibWoverSets;
import de.seltavel.wover.item.api.classify.Vehicle;

import java.util.List;

/** Built-in {@link KindTemplate templates}. */
public final class KindTemplates {
    /**
     * Holder of constants only; never instantiated.
     */
    private KindTemplates() {
    }

    /**
     * "log" maps to PILLAR and "planks" to CUBE, so slot names need not match kind names; the two
     * stripped slots reuse the BARK and PILLAR kinds and are told apart from "bark" and "log" only
     * by Finish.STRIPPED.
     */
    public static final KindTemplate COMMON_WOOD_KINDS = KindTemplate.register(LibWoverSets.C,
            "common_wood",
            List.of(
                    Entry.of("bark", Structural.BARK),
                    Entry.of("barrel", Functional.BARREL),
                    Entry.of("bookshelf", Functional.BOOKSHELF),
                    Entry.of("button", Redstone.BUTTON),
                    Entry.of("chest", Functional.CHEST),
                    Entry.of("chiseled_bookshelf", Functional.CHISELED_BOOKSHELF),
                    Entry.of("shelf", Functional.SHELF),
                    Entry.of("composter", Functional.COMPOSTER),
                    Entry.of("crafting_table", Functional.CRAFTING_TABLE),
                    Entry.of("door", Structural.DOOR),
                    Entry.of("fence", Structural.FENCE),
                    Entry.of("gate", Structural.FENCE_GATE),
                    Entry.of("hanging_sign", Functional.HANGING_SIGN),
                    Entry.of("ladder", Structural.LADDER),
                    Entry.of("log", Structural.PILLAR),
                    Entry.of("planks", Structural.CUBE),
                    Entry.of("plate", Redstone.PRESSURE_PLATE),
                    Entry.of("sign", Functional.SIGN),
                    Entry.of("slab", Structural.SLAB),
                    Entry.of("stairs", Structural.STAIRS),
                    Entry.of("stripped_bark", Structural.BARK, Finish.STRIPPED),
                    Entry.of("stripped_log", Structural.PILLAR, Finish.STRIPPED),
                    Entry.of("trapdoor", Structural.TRAPDOOR)
            ),
            List.of(
                    ItemEntry.of(Vehicle.BOAT),
                    ItemEntry.of(Vehicle.CHEST_BOAT)
            ));
    /**
     * Slot names here match the kind-derived defaults only in part ("plate" versus the pressure
     * plate kind), which is why explicit entries are used rather than the bare-kind overload.
     */
    public static final KindTemplate COMMON_STONE_KINDS = KindTemplate.register(LibWoverSets.C,
            "common_stone",
            Entry.of("stairs", Structural.STAIRS),
            Entry.of("slab", Structural.SLAB),
            Entry.of("wall", Structural.WALL),
            Entry.of("pillar", Structural.PILLAR),
            Entry.of("button", Redstone.BUTTON),
            Entry.of("plate", Redstone.PRESSURE_PLATE));
    /**
     * Holds the same entries that COMMON_STONE_KINDS.without("pillar", "button", "plate") would
     * return, but as its own registered template with its own id.
     */
    public static final KindTemplate COMMON_STONE_SHAPES = KindTemplate.register(LibWoverSets.C,
            "common_stone_shapes",
            Entry.of("stairs", Structural.STAIRS),
            Entry.of("slab", Structural.SLAB),
            Entry.of("wall", Structural.WALL));
    /**
     * Only two block slots and no item slots.
     */
    public static final KindTemplate COMMON_METAL_KINDS = KindTemplate.register(LibWoverSets.C,
            "common_metal",
            Entry.of("chain", Structural.CHAIN),
            Entry.of("bars", Structural.BARS));
}
