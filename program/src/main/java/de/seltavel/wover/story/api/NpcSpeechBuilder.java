package de.seltavel.wover.story.api;

import de.seltavel.wover.story.impl.NpcSpeechKeyImpl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.ResourceKey;

/**
 * Fluent builder for {@link NpcSpeechDefinition speech definitions} from datapack bootup - needs a {@link BootstrapContext}.
 */
public final class NpcSpeechBuilder {
    private final BootstrapContext<NpcSpeechDefinition> ctx;
    private final NpcSpeechKeyImpl key;

    /**
     * Stays null until npc() is called; build() fails while it is null.
     */
    private ResourceKey<NpcDefinition> npc;
    /**
     * Defaults to 0, the same default the codec uses for a missing "order".
     */
    private int order = 0;
    private final List<SpeechLine> idle = new ArrayList<>();
    private final List<SpeechLine> nothingToSay = new ArrayList<>();
    /**
     * Keeps events in first-added order while building; the Map.copyOf in build() does not
     * preserve that order.
     */
    private final Map<String, List<SpeechLine>> on = new LinkedHashMap<>();

    /**
     * The speech of {@code key}, registered through {@link #register}.
     */
    public NpcSpeechBuilder(BootstrapContext<NpcSpeechDefinition> ctx, NpcSpeechKey key) {
        this.ctx = ctx;
        // Only the ResourceKey of the given key is kept, wrapped in this builder's own
        // NpcSpeechKeyImpl.
        this.key = new NpcSpeechKeyImpl(key.key());
    }


    /**
     * The character the speech belongs to - must be present, unlike {@link #order}.
     */
    public NpcSpeechBuilder npc(NpcKey npc) {
        this.npc = npc.key();
        return this;
    }

    /**
     * The order among several speech definitions.
     */
    public NpcSpeechBuilder order(int order) {
        this.order = order;
        return this;
    }

    /**
     * Lines spoken while idling around.
     */
    public NpcSpeechBuilder idle(SpeechLine... lines) {
        // Repeated calls append. List.of throws NullPointerException on a null line.
        idle.addAll(List.of(lines));
        return this;
    }

    /**
     * Lines spoken when the character has nothing to say.
     */
    public NpcSpeechBuilder nothingToSay(SpeechLine... lines) {
        nothingToSay.addAll(List.of(lines));
        return this;
    }

    /**
     * Lines spoken when an event happens.
     */
    public NpcSpeechBuilder on(String event, SpeechLine... lines) {
        // Repeated calls for the same event append to one list.
        on.computeIfAbsent(event, e -> new ArrayList<>()).addAll(List.of(lines));
        return this;
    }


    /**
     * The finished definition, validated like {@link NpcSpeechDefinition#CODEC}.
     */
    public NpcSpeechDefinition build() {
        if (npc == null)
            throw new IllegalStateException(key.key().identifier() + ": the character is missing");
        // Copies every list, so later builder calls cannot change a built definition.
        Map<String, List<SpeechLine>> events = new LinkedHashMap<>();
        on.forEach((event, lines) -> events.put(event, List.copyOf(lines)));
        var definition = new NpcSpeechDefinition(
                npc,
                order,
                List.copyOf(idle),
                List.copyOf(nothingToSay),
                Map.copyOf(events)
        );
        // Applies the same rule as the codec's validate. The error message is prefixed with the
        // speech key's id.
        definition.validate().getOrThrow(msg -> new IllegalStateException(key.key().identifier() + ": " + msg));
        return definition;
    }

    /**
     * Registers {@link #build} under the speech's key.
     */
    public Holder.Reference<NpcSpeechDefinition> register() {
        return ctx.register(key.key(), build());
    }
}
