/*
 * Builds green tooltip lines that tell players which ground blocks a block can be placed on.
 * appendSurvivesOn gathers the display names of the ground blocks from the block's SurvivesOnTrait
 * entries and joins them into one sorted, comma-separated string. appendHoverText then breaks that
 * string with splitLines into at most seven indented lines under a translated heading.
 * appendDecorationSupport adds a single fixed hint for blocks that DecorationSupport says carry
 * decorations. Both paths show nothing unless the client survivesOnHint setting is on.
 */
package de.seltavel.wover.block.impl.client.tooltip;

import com.google.common.collect.Lists;

import de.seltavel.wover.block.api.classify.SurvivesOnTrait;
import de.seltavel.wover.block.api.predicate.DecorationSupport;
import de.seltavel.wover.config.api.client.ClientConfigs;

import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

@Environment(EnvType.CLIENT)
public final class PlacementTooltips {
    private PlacementTooltips() {
    }

    /**
     * Skips null and air. When the item stack built from the block carries a custom name, that
     * hover name is used instead of the block's own name.
     */
    private static Stream<String> blockNames(Stream<Block> blocks) {
        return blocks
                .filter(b -> b != null && b != Blocks.AIR)
                .map(b -> {
                    ItemStack itemStack = new ItemStack(b);
                    if (itemStack.has(DataComponents.CUSTOM_NAME)) return itemStack.getHoverName().getString();
                    return b.getName().getString();
                })
                .distinct();
    }

    public static void appendSurvivesOn(Block block, Consumer<Component> consumer) {
        // The second distinct is needed because different traits may yield the same name; for
        // example Stone, Dirt, Stone becomes "Dirt, Stone". Natural order is case-sensitive String
        // order.
        String description = SurvivesOnTrait.TYPE
                .get(block)
                .stream()
                .flatMap((SurvivesOnTrait t) -> blockNames(t.groundBlocks()))
                .distinct()
                .sorted(Comparator.naturalOrder())
                .collect(Collectors.joining(", "));

        // With no ground blocks, no tooltip line is added at all.
        if (description.isEmpty()) return;
        appendHoverText(description, "tooltip.wover.place_on", consumer);
    }

    private static void appendHoverText(String description, String prefixComponent, Consumer<Component> consumer) {
        if (!ClientConfigs.CLIENT.survivesOnHint()) return;

        final int MAX_LINES = 7;
        List<String> lines = splitLines(description);
        // A single line fills the heading's translation argument. With several lines, the heading
        // gets an empty argument and each piece follows, indented by two spaces.
        if (lines.size() == 1) {
            consumer.accept(Component.translatable(prefixComponent, lines.get(0)).withStyle(ChatFormatting.GREEN));
        } else if (lines.size() > 1) {
            consumer.accept(Component.translatable(prefixComponent, "").withStyle(ChatFormatting.GREEN));
            for (int i = 0; i < Math.min(lines.size(), MAX_LINES); i++) {
                String line = lines.get(i);
                if (i == MAX_LINES - 1 && i < lines.size() - 1) {
                    line += " ...";
                }

                consumer.accept(Component.literal("  " + line).withStyle(ChatFormatting.GREEN));
            }
        }
    }

    // Breaks the list after a comma so lines stay within MAX_LEN where possible
    private static List<String> splitLines(String input) {
        final int MAX_LEN = 45;
        List<String> lines = Lists.newArrayList();
        while (input.length() > MAX_LEN) {
            // The search starts at index 45, so the comma stays at the end of the emitted line. If
            // there is no comma within the first 46 characters, the rest stays as one long line.
            int idx = input.lastIndexOf(",", MAX_LEN);
            if (idx >= 0) {
                lines.add(input.substring(0, idx + 1).trim());
                input = input.substring(idx + 1).trim();
            } else {
                break;
            }
        }
        // The remainder is always added, so the result is never empty.
        lines.add(input.trim());
        return lines;
    }

    public static void appendDecorationSupport(Block block, Consumer<Component> consumer) {
        if (!ClientConfigs.CLIENT.survivesOnHint()) return;
        if (DecorationSupport.carries(block))
            consumer.accept(Component.translatable("tooltip.wover.place_on_solid_or_leaves").withStyle(ChatFormatting.GREEN));
    }
}
