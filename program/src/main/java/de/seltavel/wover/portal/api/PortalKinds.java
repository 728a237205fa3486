/*
 * Defines the single portal block kind, PORTAL, which is created when the class is initialised.
 * PortalKind declares five optional inputs (look, axes, trigger, particles and frame particles),
 * each with a default. Its block factory builds a WoverPortalBlock from those inputs and takes the
 * look's particles wherever the particle inputs are left at LOOK_DEFAULT. resolve() then adds the
 * block's traits and flags: physical values, no loot table, glass handling, collision and push
 * rules, light level 11, an optional model, and a tag trait that includes the portal POI tag.
 */
package de.seltavel.wover.portal.api;

import de.seltavel.wover.entrypoint.LibWoverPortal;
import de.seltavel.wover.block.api.classify.Flags;
import de.seltavel.wover.block.api.classify.InputKey;
import de.seltavel.wover.block.api.classify.Kind;
import de.seltavel.wover.block.api.classify.MaterialValues;
import de.seltavel.wover.block.api.classify.ResolveContext;
import de.seltavel.wover.block.api.classify.Technical;
import de.seltavel.wover.block.api.model.BlockModel;
import de.seltavel.wover.block.impl.classify.KindSupport;
import de.seltavel.wover.block.impl.classify.ModelOutputTrait;
import de.seltavel.wover.block.impl.classify.TagsTrait;

import java.util.List;

import net.minecraft.world.level.material.PushReaction;

/**
 * Kinds of the portal slice.
 */
public final class PortalKinds {
    /**
     * create() reads PortalLooks.NETHER as a default, so initialising this field also initialises
     * PortalLooks.
     */
    public static final PortalKind PORTAL = PortalKind.create();

    private PortalKinds() {
    }

    /**
     * Loads this class together with the portal materials and looks.
     */
    public static void ensureLoaded() {
        // Calling this static method already initialises PortalKinds and therefore PORTAL; the two
        // calls then load the remaining portal classes.
        PortalMaterials.ensureLoaded();
        PortalLooks.ensureLoaded();
    }

    /**
     * Kind of a {@link WoverPortalBlock}, built from a {@link #LOOK}, {@link #AXES}, a
     * {@link #TRIGGER} and particles. Particles left at {@link PortalParticles#LOOK_DEFAULT}
     * are taken from the look.
     */
    public static final class PortalKind extends Kind {
        public final InputKey<PortalLook> LOOK;
        public final InputKey<PortalAxes> AXES;
        public final InputKey<PortalTrigger> TRIGGER;
        public final InputKey<PortalParticles> PARTICLES;
        public final InputKey<PortalParticles> FRAME_PARTICLES;

        private PortalKind(
                InputKey<PortalLook> look,
                InputKey<PortalAxes> axes,
                InputKey<PortalTrigger> trigger,
                InputKey<PortalParticles> particles,
                InputKey<PortalParticles> frameParticles
        ) {
            // The factory lambda captures the constructor parameters, not the fields, because the
            // fields are still unassigned while super runs.
            super(
                    LibWoverPortal.C,
                    "technical/portal",
                    Technical.CATEGORY,
                    (properties, ctx) -> new WoverPortalBlock(
                            properties,
                            ctx.input(axes),
                            ctx.input(trigger),
                            ctx.input(look),
                            orLook(ctx.input(particles), ctx.input(look).particles()),
                            orLook(ctx.input(frameParticles), ctx.input(look).frameParticles())
                    ),
                    List.of(look, axes, trigger, particles, frameParticles),
                    KindSupport.consumes(
                            MaterialValues.STRENGTH,
                            MaterialValues.SOUND,
                            MaterialValues.MAP_COLOR
                    )
            );
            this.LOOK = look;
            this.AXES = axes;
            this.TRIGGER = trigger;
            this.PARTICLES = particles;
            this.FRAME_PARTICLES = frameParticles;
        }

        static PortalKind create() {
            // With every input left unset, the block gets the Nether look, vertical axes, the
            // inside trigger and the look's own particles.
            return new PortalKind(
                    InputKey.optional(LibWoverPortal.C, "technical/portal/look",
                            PortalLook.class, PortalLook.CODEC, PortalLooks.NETHER),
                    InputKey.optional(LibWoverPortal.C, "technical/portal/axes",
                            PortalAxes.class, PortalAxes.CODEC, PortalAxes.VERTICAL),
                    InputKey.optional(LibWoverPortal.C, "technical/portal/trigger",
                            PortalTrigger.class, PortalTrigger.CODEC, PortalTrigger.INSIDE),
                    InputKey.optional(LibWoverPortal.C, "technical/portal/particles",
                            PortalParticles.class, PortalParticles.CODEC,
                            PortalParticles.LOOK_DEFAULT),
                    InputKey.optional(LibWoverPortal.C, "technical/portal/frame_particles",
                            PortalParticles.class, PortalParticles.CODEC,
                            PortalParticles.LOOK_DEFAULT)
            );
        }

        /**
         * Uses the look's particles when the stated ones are {@link PortalParticles#LOOK_DEFAULT}.
         */
        private static PortalParticles orLook(PortalParticles stated, PortalParticles fromLook) {
            // For example, a stated LOOK_DEFAULT yields the look's particles, and any other stated
            // value is kept unchanged.
            return stated == PortalParticles.LOOK_DEFAULT ? fromLook : stated;
        }

        @Override
        public boolean hasItem() {
            // Portal blocks have no item.
            return false;
        }

        @Override
        public void resolve(ResolveContext ctx) {
            TagsTrait.Builder tags = TagsTrait.builder();
            // The builder is handed to physical() and built last, so the POI tag and any tags
            // physical() adds end up in one trait.
            tags.block(PortalPoi.PORTAL_BLOCKS);

            KindSupport.physical(
                    ctx,
                    ctx.value(MaterialValues.STRENGTH),
                    ctx.value(MaterialValues.SOUND),
                    MaterialValues.MAP_COLOR,
                    false,
                    tags
            );
            KindSupport.noLootTable(ctx);

            KindSupport.glass(ctx);

            // Only an inside trigger lets entities pass into the block.
            if (ctx.input(TRIGGER) == PortalTrigger.INSIDE && !ctx.states(Flags.NO_COLLISION)) {
                KindSupport.noCollision(ctx);
            }
            // The flag is added only when the context does not already state it, which avoids
            // adding it twice.
            if (!ctx.states(Flags.PUSH_REACTION.of(PushReaction.IMMOVEABLE))) {
                KindSupport.pushReaction(ctx, PushReaction.IMMOVEABLE);
            }

            // Light level 11 is added unless the context already states that exact level.
            if (!ctx.states(Flags.LIGHT.level(11))) {
                ctx.addFlag(Flags.LIGHT.level(11));
            }

            // A look with no model leaves the block without a model output trait.
            BlockModel model = PortalModels.model(ctx.input(LOOK));
            if (model != null) ctx.addTrait(new ModelOutputTrait(model));

            ctx.addTrait(tags.build());
        }
    }
}
