// Stand-in for Minecraft (not served from Maven Central): how a pack is selected: required or not, and where it is placed.
package net.minecraft.server.packs;

import net.minecraft.server.packs.repository.Pack;

public record PackSelectionConfig(boolean required, Pack.Position defaultPosition, boolean fixedPosition) {
}
