package de.seltavel.wover.story.impl.client;

import de.seltavel.wover.story.impl.net.RelationshipBarPayload;
import de.seltavel.wover.story.impl.net.RelationshipBarRequestPayload;
import de.seltavel.wover.story.impl.net.StoryMessages;
import de.seltavel.wunderlib.network.ClientNetworkRegistry;
import de.seltavel.wunderlib.network.NetworkRegistry;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

import org.jetbrains.annotations.ApiStatus;

/**
 * Client cache of relationship values for the relationship bars. A value is fetched lazily (a
 * {@link RelationshipBarRequestPayload} on first use) and kept in sync from streamed changes afterwards.
 */
@Environment(EnvType.CLIENT)
@ApiStatus.Internal
public final class ClientRelationshipValues {
    /** How long a missing answer is trusted before the next query. */
    static final long RETRY_MILLIS = 5000L;

    private record Entry(Optional<Integer> value, long time, boolean answered) {
    }

    private static final Map<Identifier, Entry> ENTRIES = new HashMap<>();

    private ClientRelationshipValues() {
    }

    /**
     * The cached value, or empty if it is not known yet — which also triggers a (throttled) request.
     */
    public static Optional<Integer> get(Identifier npc) {
        Entry entry = ENTRIES.get(npc);
        long now = Util.getMillis();
        // A cached value is returned as is. A missing one is re-requested only after 5000 ms: with
        // a request at 1000 and no answer, calls return empty until 5999 and send again at 6000.
        if (entry != null && (entry.value().isPresent() || now - entry.time() < RETRY_MILLIS)) {
            return entry.value();
        }
        if (ClientNetworkRegistry.canSend(StoryMessages.RELATIONSHIP_BAR_REQUEST)) {
            NetworkRegistry.sendToServer(StoryMessages.RELATIONSHIP_BAR_REQUEST,
                    new RelationshipBarRequestPayload(npc));
            // Stored only when a request was actually sent; if the channel is unavailable nothing
            // is cached and every call tries again.
            ENTRIES.put(npc, new Entry(entry == null ? Optional.empty() : entry.value(), now, false));
        }
        return entry == null ? Optional.empty() : entry.value();
    }

    /** The server's answer to a request. */
    public static void receive(RelationshipBarPayload payload) {
        // only NPCs that were requested are cached
        if (ENTRIES.containsKey(payload.npc())) {
            ENTRIES.put(payload.npc(), new Entry(payload.value(), Util.getMillis(), true));
        }
    }

    /** A streamed relationship change. */
    public static void changed(Identifier npc, int value) {
        Entry entry = ENTRIES.get(npc);
        // only overwrite *known* answered values; anything else is dropped so it gets requested again
        if (entry == null) return;
        // A change for a still-pending entry removes it, so the next get asks the server again
        // instead of waiting for an answer that may predate the change.
        if (entry.answered() && entry.value().isPresent()) {
            ENTRIES.put(npc, new Entry(Optional.of(value), Util.getMillis(), true));
        } else {
            ENTRIES.remove(npc);
        }
    }

    public static void clear() {
        ENTRIES.clear();
    }
}
