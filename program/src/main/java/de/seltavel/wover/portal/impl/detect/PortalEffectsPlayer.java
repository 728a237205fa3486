package de.seltavel.wover.portal.impl.detect;

import de.seltavel.wover.portal.api.PortalDefinition;
import de.seltavel.wover.portal.api.PortalEffect;
import de.seltavel.wover.portal.api.WoverPortalBlock;
import de.seltavel.wover.portal.impl.data.PortalInstanceData;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;

/**
 * Plays {@link PortalEffect}s — server-side particles sent to nearby clients plus sound —
 * and owns the collapse side of the instance lifecycle.
 */
public final class PortalEffectsPlayer {
    /** Counters of played collapse and arrive effects. */
    public static final AtomicInteger COLLAPSE_EFFECTS = new AtomicInteger();
    public static final AtomicInteger ARRIVE_EFFECTS = new AtomicInteger();

    private PortalEffectsPlayer() {
    }

    public static void play(ServerLevel level, PortalEffect e, double x, double y, double z) {
        if (e.particle().isPresent() && e.count() > 0) {
            level.sendParticles(e.particle().get(), x, y, z, e.count(),
                    e.spread(), e.spread(), e.spread(), 0.0);
        }
        if (e.sound().isPresent()) {
            // A null player excludes nobody, so every nearby player hears the sound.
            level.playSound(null, x, y, z, e.sound().get(), SoundSource.BLOCKS, 1.0f, 1.0f);
        }
    }

    /**
     * Portal area gone: drop the instance link and play the (cooldown-gated) collapse
     * effect of the owning portal definition.
     */
    public static void collapse(ServerLevel level, WoverPortalBlock block, BlockPos pos) {
        // The instance link is removed before any early return, even without definitions or an
        // effect.
        PortalInstanceData.of(level).removeAt(pos);
        PortalDefinition[] defs = block.definitions();
        if (defs.length == 0) return;
        PortalIndex index = PortalIndex.current();
        // first runtime that uses this portal block
        for (PortalRuntime r : index.all()) {
            if (r.portalBlock == block) {
                Optional<PortalEffect> fx = r.definition.effects().collapse();
                if (fx.isEmpty()) return; // no per-definition effect declared -> silence
                // The counter counts only effects that actually pass the cooldown.
                if (r.claimCollapseEffect(level)) { // cooldown-gated
                    COLLAPSE_EFFECTS.incrementAndGet();
                    play(level, fx.get(), pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
                }
                return;
            }
        }
    }
}
