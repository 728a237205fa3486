/*
 * Asks a plant's block item for its hover text directly, passing an empty tooltip context and a
 * display with nothing hidden, then checks the single line it gives. ClientRun.client() runs
 * first, so the client and its mixins are loaded.
 */
package de.seltavel.wover.block;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.seltavel.wover.client.ClientRun;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** On the client, with its mixins, a block item's tooltip names the blocks the block survives on. */
@Tag("client-side")
class PlacementTooltipTest {
    @Test
    void aPlantsTooltipNamesTheGroundItSurvivesOn() {
        ClientRun.client();
        Item sprout = BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath("blocktest", "sand_sprout"));
        List<Component> lines = new ArrayList<>();
        // What the game's tooltip builder asks of the hovered item
        sprout.appendHoverText(new ItemStack(sprout), new Item.TooltipContext() {
        }, new TooltipDisplay(false, Set.of()), lines::add, () -> false);
        // Exactly one line: the placement hint is the only text this item adds.
        assertEquals(1, lines.size());
        var placeOn = (TranslatableContents) lines.getFirst().getContents();
        assertEquals("tooltip.wover.place_on", placeOn.getKey());
        // Comparing element by element against a String means the argument must be the plain name
        // string of sand, not a Component.
        assertEquals(List.of(Blocks.SAND.getName().getString()), List.of(placeOn.getArgs()));
    }
}
