package de.seltavel.wunderlib.loader.api.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;

/**
 * Level rendering; on Fabric handed on from the Fabric API's events.
 */
public final class LevelRenderEvents {
    /** While a frame collects what the level draws. */
    public static final Event<CollectSubmits> COLLECT_SUBMITS = new Event<>(all -> context -> all.forEach(l -> l.collectSubmits(context)));

    static {
        net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents.COLLECT_SUBMITS.register(context ->
                COLLECT_SUBMITS.invoker().collectSubmits(
                        new LevelRenderContext(context.levelState(), context.poseStack(), context.submitNodeCollector())));
    }

    private LevelRenderEvents() {
    }

    @FunctionalInterface
    public interface CollectSubmits {
        void collectSubmits(LevelRenderContext context);
    }

    /** What a level render listener gets: the frame's state, pose stack and collector. */
    public record LevelRenderContext(LevelRenderState levelState, PoseStack poseStack, SubmitNodeCollector submitNodeCollector) {
    }
}
