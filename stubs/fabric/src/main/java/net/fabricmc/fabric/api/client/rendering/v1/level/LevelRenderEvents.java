// Stand-in for the Fabric API (not served from Maven Central): while a level frame collects what it draws, fired by the stand-in
// client through net.minecraft.standin.ClientHooks.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import com.mojang.blaze3d.vertex.PoseStack;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.standin.ClientHooks;

/**
 * The static block hooks ClientHooks once this class loads; each frame's context then just
 * forwards its three accessors to that frame.
 */
public final class LevelRenderEvents {
    public static final Event<CollectSubmits> COLLECT_SUBMITS = new Event<>(all -> context -> all.forEach(l -> l.collectSubmits(context)));

    static {
        ClientHooks.COLLECT_SUBMITS.add(frame -> COLLECT_SUBMITS.invoker().collectSubmits(new LevelRenderContext() {
            @Override
            public LevelRenderState levelState() {
                return frame.levelState();
            }

            @Override
            public PoseStack poseStack() {
                return frame.poseStack();
            }

            @Override
            public SubmitNodeCollector submitNodeCollector() {
                return frame.submitNodeCollector();
            }
        }));
    }

    private LevelRenderEvents() {
    }

    @FunctionalInterface
    public interface CollectSubmits {
        void collectSubmits(LevelRenderContext context);
    }
}
