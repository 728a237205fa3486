// Stand-in for Minecraft (not served from Maven Central): where a pack was found, which decorates its description.
package net.minecraft.server.packs.repository;

import java.util.function.UnaryOperator;

import net.minecraft.network.chat.Component;

public interface PackSource {
    PackSource WORLD = create(UnaryOperator.identity(), true);

    static PackSource create(UnaryOperator<Component> decorator, boolean addAutomatically) {
        return new PackSource() {
        };
    }
}
