// Stand-in for Minecraft (not served from Maven Central): what an advancement grants once done. Rewards are not modelled:
// the only rewards the program builds are none.
package net.minecraft.advancements;

import net.minecraft.server.level.ServerPlayer;

public final class AdvancementRewards {
    public static final AdvancementRewards EMPTY = new AdvancementRewards();

    private AdvancementRewards() {
    }

    public void grant(ServerPlayer player) {
    }
}
