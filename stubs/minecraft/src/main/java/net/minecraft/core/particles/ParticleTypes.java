// Stand-in for Minecraft (not served from Maven Central): the vanilla particle types the code names, registered under their ids.
package net.minecraft.core.particles;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Registers just these fifteen types in the particle registry, where Minecraft registers every
 * vanilla particle type, so no other vanilla particle id can be looked up there or through CODEC.
 */
public final class ParticleTypes {
    public static final SimpleParticleType ANGRY_VILLAGER = simple("angry_villager");
    public static final SimpleParticleType CLOUD = simple("cloud");
    public static final SimpleParticleType DRIPPING_WATER = simple("dripping_water");
    public static final SimpleParticleType ENCHANT = simple("enchant");
    public static final SimpleParticleType END_ROD = simple("end_rod");
    public static final SimpleParticleType FIREWORK = simple("firework");
    public static final SimpleParticleType HAPPY_VILLAGER = simple("happy_villager");
    public static final SimpleParticleType HEART = simple("heart");
    public static final SimpleParticleType POOF = simple("poof");
    public static final SimpleParticleType PORTAL = simple("portal");
    public static final SimpleParticleType REVERSE_PORTAL = simple("reverse_portal");
    public static final SimpleParticleType SMOKE = simple("smoke");
    public static final SimpleParticleType TOTEM_OF_UNDYING = simple("totem_of_undying");
    public static final SimpleParticleType UNDERWATER = simple("underwater");
    public static final ParticleType<DustParticleOptions> DUST = Registry.register(BuiltInRegistries.PARTICLE_TYPE, Identifier.withDefaultNamespace("dust"),
            new ParticleType<DustParticleOptions>(false) {
                @Override
                public MapCodec<DustParticleOptions> codec() {
                    return DustParticleOptions.CODEC;
                }
            });
    /** {"type": id, ...the type's options}. */
    public static final Codec<ParticleOptions> CODEC = Codec.lazyInitialized(() -> BuiltInRegistries.PARTICLE_TYPE.byNameCodec()
            .dispatch("type", ParticleOptions::getType, ParticleTypes::optionsCodec));

    private ParticleTypes() {
    }

    @SuppressWarnings("unchecked")
    private static MapCodec<ParticleOptions> optionsCodec(ParticleType<?> type) {
        return (MapCodec<ParticleOptions>) (MapCodec<?>) type.codec();
    }

    private static SimpleParticleType simple(String id) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, Identifier.withDefaultNamespace(id), new SimpleParticleType(false));
    }
}
