// Stand-in for Minecraft (not served from Maven Central): the keys of the vanilla creative tabs the code names.
package net.minecraft.world.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class CreativeModeTabs {
    public static final ResourceKey<CreativeModeTab> OP_BLOCKS = key("op_blocks");

    // The operator tab, which the structure markers join: only operators see its items.
    static {
        net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.CREATIVE_MODE_TAB, OP_BLOCKS, CreativeModeTab.builder()
                .title(net.minecraft.network.chat.Component.translatable("itemGroup.op"))
                .icon(() -> new ItemStack(Items.JIGSAW))
                .displayItems((parameters, output) -> {
                    if (!parameters.hasPermissions()) return;
                    output.accept(Items.JIGSAW);
                    output.accept(Items.BARRIER);
                })
                .build());
    }

    private CreativeModeTabs() {
    }

    private static ResourceKey<CreativeModeTab> key(String id) {
        return ResourceKey.create(Registries.CREATIVE_MODE_TAB, Identifier.withDefaultNamespace(id));
    }
}
