// Stand-in for Minecraft (not served from Maven Central): where a pack was found, which decorates its description.
package net.minecraft.server.packs.repository;

import java.util.function.UnaryOperator;

import net.minecraft.network.chat.Component;

public interface PackSource {
    PackSource DEFAULT = create(UnaryOperator.identity(), true);
    PackSource BUILT_IN = create(UnaryOperator.identity(), true);
    PackSource FEATURE = create(UnaryOperator.identity(), false);
    PackSource WORLD = create(UnaryOperator.identity(), true);
    PackSource SERVER = create(UnaryOperator.identity(), true);

    Component decorate(Component description);

    boolean shouldAddAutomatically();

    static PackSource create(UnaryOperator<Component> decorator, boolean addAutomatically) {
        return new PackSource() {
            @Override
            public Component decorate(Component description) {
                return decorator.apply(description);
            }

            @Override
            public boolean shouldAddAutomatically() {
                return addAutomatically;
            }
        };
    }
}
