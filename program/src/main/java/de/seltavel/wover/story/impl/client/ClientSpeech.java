package de.seltavel.wover.story.impl.client;

import de.seltavel.wover.story.impl.net.SpeechPayload;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * The speech bubbles currently shown above NPCs, keyed by entity id. Each
 * entry self-expires at {@link Line#until()}, checked in game ticks so the
 * lifetime is independent of the render framerate.
 */
@Environment(EnvType.CLIENT)
@ApiStatus.Internal
public final class ClientSpeech {

    /**
     * Both since and until are level game time in ticks.
     */
    public record Line(Component text, long since, long until) {
    }

    private static final Map<Integer, Line> LINES = new HashMap<>();

    private ClientSpeech() {
    }

    public static void receive(SpeechPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) return;
        long now = minecraft.level.getGameTime();
        // One line per entity; a new payload replaces any bubble still showing. Without a level
        // the payload is dropped.
        LINES.put(payload.entity(), new Line(payload.text(), now, now + payload.duration()));
    }

    @Nullable
    public static Line get(int entity, long gameTime) {
        Line line = LINES.get(entity);
        if (line == null) return null;
        // Expired lines are removed only when looked up. A duration of 0 or less never shows.
        if (line.until() <= gameTime) {
            LINES.remove(entity);
            return null;
        }
        return line;
    }

    public static void clear() {
        LINES.clear();
    }
}
