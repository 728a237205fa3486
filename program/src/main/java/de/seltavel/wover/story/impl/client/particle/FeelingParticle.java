package de.seltavel.wover.story.impl.client.particle;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;

import org.jetbrains.annotations.ApiStatus;

/**
 * A feeling above an NPC ({@code smiley}, {@code sad_smiley}): a face from the type's sprites that
 * drifts up and is gone after {@link #LIFETIME} ticks.
 */
@Environment(EnvType.CLIENT)
@ApiStatus.Internal
public class FeelingParticle extends Particle {
    /** Ticks a face is shown. */
    static final int LIFETIME = 16;
    /** Blocks a face rises each tick. */
    static final double RISE = 0.02;

    private final TextureAtlasSprite sprite;

    FeelingParticle(ClientLevel level, double x, double y, double z, TextureAtlasSprite sprite) {
        super(level, x, y, z);
        this.sprite = sprite;
        this.lifetime = LIFETIME;
        this.yd = RISE;
    }

    public TextureAtlasSprite sprite() {
        return sprite;
    }

    /** Both feeling types share this provider; each gets its own sprites. */
    public static final class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double dx, double dy, double dz, RandomSource random) {
            return new FeelingParticle(level, x, y, z, sprites.get(random));
        }
    }
}
