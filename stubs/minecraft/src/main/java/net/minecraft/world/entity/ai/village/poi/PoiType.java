// Stand-in for Minecraft (not served from Maven Central): a kind of point of interest: the block states that are one, and how many may claim it.
package net.minecraft.world.entity.ai.village.poi;

import java.util.Set;
import net.minecraft.world.level.block.state.BlockState;

public record PoiType(Set<BlockState> matchingStates, int maxTickets, int validRange) {
}
