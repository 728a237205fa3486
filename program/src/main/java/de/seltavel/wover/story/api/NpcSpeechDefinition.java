/*
 * Holds what one character says: idle lines, lines for having nothing to say, and lines per event
 * name, plus the owning npc key and an order among that npc's speeches. CODEC fills omitted fields
 * with defaults and then runs validate, so an entry without any line fails to decode.
 */
package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceKey;

/**
 * A speech definition - what a character says.
 * <p>
 * Multiple speech definitions can belong to a single npc; {@link #order} orders them.
 */
public record NpcSpeechDefinition(
        ResourceKey<NpcDefinition> npc,
        int order,
        List<SpeechLine> idle,
        List<SpeechLine> nothingToSay,
        Map<String, List<SpeechLine>> on
) {
    /**
     * Example: {"npc": "a:b"} decodes to order 0 with empty idle, nothing_to_say and on, which
     * validate then rejects.
     */
    public static final Codec<NpcSpeechDefinition> CODEC = RecordCodecBuilder.<NpcSpeechDefinition>create(i -> i
            .group(
                    NpcRegistry.KEY_CODEC.fieldOf("npc").forGetter(NpcSpeechDefinition::npc),
                    Codec.INT.optionalFieldOf("order", 0).forGetter(NpcSpeechDefinition::order),
                    SpeechLine.CODEC.listOf()
                                    .optionalFieldOf("idle", List.of())
                                    .forGetter(NpcSpeechDefinition::idle),
                    SpeechLine.CODEC.listOf()
                                    .optionalFieldOf("nothing_to_say", List.of())
                                    .forGetter(NpcSpeechDefinition::nothingToSay),
                    Codec.unboundedMap(Codec.STRING, SpeechLine.CODEC.listOf())
                            .optionalFieldOf("on", Map.of())
                            .forGetter(NpcSpeechDefinition::on)
            )
            .apply(i, NpcSpeechDefinition::new)
    ).validate(NpcSpeechDefinition::validate);

    /**
     * Fails if the definition has no line at all.
     */
    public DataResult<NpcSpeechDefinition> validate() {
        // Event keys alone do not count: {"on": {"greet": []}} still errors, while one line in any
        // list succeeds with this same instance.
        return idle.isEmpty() && nothingToSay.isEmpty() && on.values().stream().allMatch(List::isEmpty)
               ? DataResult.error(() -> "A speech entry needs at least one line in idle, nothing_to_say or on")
               : DataResult.success(this);
    }
}
