// Stand-in for Minecraft (not served from Maven Central): a sound by id; nothing is played.
package net.minecraft.sounds;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public record SoundEvent(Identifier location, Optional<Float> fixedRange) {
    public static final Codec<SoundEvent> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            Identifier.CODEC.fieldOf("sound_id").forGetter(SoundEvent::location),
            Codec.FLOAT.optionalFieldOf("range").forGetter(SoundEvent::fixedRange)
    ).apply(i, SoundEvent::new));
    /** A registered sound by id, or a sound written out in full. */
    public static final Codec<Holder<SoundEvent>> CODEC = Codec.withAlternative(BuiltInRegistries.SOUND_EVENT.holderByNameCodec(),
            DIRECT_CODEC.xmap(Holder::direct, Holder::value));

    public static SoundEvent createVariableRangeEvent(Identifier location) {
        return new SoundEvent(location, Optional.empty());
    }
}
