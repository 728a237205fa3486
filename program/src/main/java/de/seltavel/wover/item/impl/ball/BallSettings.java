package de.seltavel.wover.item.impl.ball;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

/**
 * The tunable description of one kind of {@link BallEntity}.
 */
public record BallSettings(
        int size,
        float bounciness,
        float friction,
        float mass,
        float strengthBoost,
        float pistonPower,
        float pistonSpread,
        Identifier texture,
        Identifier hitSound,
        Identifier bounceSound
) {
    /**
     * Size 8 pixels makes the default ball half a block wide, and each Strength level adds 0.5 to
     * its throw multiplier.
     */
    public static final BallSettings DEFAULT = new BallSettings(
            8,
            0.6f,
            0.04f,
            1f,
            0.5f,
            1f,
            40f,
            Identifier.withDefaultNamespace("item/snowball"),
            Identifier.withDefaultNamespace("block.wool.hit"),
            Identifier.withDefaultNamespace("block.wool.step")
    );

    /**
     * Width of the ball in blocks, with {@code size} given in pixels at 16 pixels per block.
     */
    public float width() {
        // Example: size 8 gives 0.5 blocks and size 16 gives a full block.
        return size / 16f;
    }

    /**
     * Multiplier granted by the Strength effect of the given entity.
     */
    public double strengthFactor(LivingEntity by) {
        MobEffectInstance strength = by.getEffect(MobEffects.STRENGTH);
        return strength == null ? 1d : 1d + strengthBoost * (strength.getAmplifier() + 1);
    }

    /**
     * The texture is referenced like `item/snowball` and mapped to its texture file path.
     */
    public Identifier textureFile() {
        // Only the path changes and the namespace stays, so "item/snowball" becomes
        // "textures/item/snowball.png".
        return texture.withPath(path -> "textures/" + path + ".png");
    }

    public SoundEvent hit() {
        return SoundEvent.createVariableRangeEvent(hitSound);
    }

    public SoundEvent bounce() {
        return SoundEvent.createVariableRangeEvent(bounceSound);
    }
}
