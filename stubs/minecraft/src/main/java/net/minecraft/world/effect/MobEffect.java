// Stand-in for Minecraft (not served from Maven Central): a status effect kind.
package net.minecraft.world.effect;

public class MobEffect {
    public MobEffect(boolean beneficial, int color) {
    }
}
