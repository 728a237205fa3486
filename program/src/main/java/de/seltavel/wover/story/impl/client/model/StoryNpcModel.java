package de.seltavel.wover.story.impl.client.model;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.animation.KeyframeAnimation;
import net.minecraft.client.animation.definitions.BatAnimation;
import net.minecraft.client.animation.definitions.FrogAnimation;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * One listed model, re-posed every frame from its render state in
 * {@link #setupAnim(StoryNpcRenderState)}.
 */
@Environment(EnvType.CLIENT)
@ApiStatus.Internal
public class StoryNpcModel extends HumanoidModel<StoryNpcRenderState> {

    /**
     * How to pose a frog. All baked from {@link FrogAnimation}, the same clips the vanilla frog uses.
     */
    public record Frog(
            ModelPart head,
            ModelPart croakingBody,
            KeyframeAnimation jump,
            KeyframeAnimation croak,
            KeyframeAnimation walk,
            KeyframeAnimation swim,
            KeyframeAnimation idleWater
    ) {
        /**
         * Each clip is baked against root, so root must carry the parts the vanilla frog clips
         * name. Head and croaking body are passed separately because they are also driven
         * directly.
         */
        public static Frog bake(ModelPart root, ModelPart head, ModelPart croakingBody) {
            return new Frog(
                    head, croakingBody,
                    FrogAnimation.FROG_JUMP.bake(root),
                    FrogAnimation.FROG_CROAK.bake(root),
                    FrogAnimation.FROG_WALK.bake(root),
                    FrogAnimation.FROG_SWIM.bake(root),
                    FrogAnimation.FROG_IDLE_WATER.bake(root)
            );
        }
    }

    /** How much a swing moves the limbs. */
    private final float legSwing;
    /** How much a swing moves the skirt. */
    private final float skirtSway;
    /**
     * Sways from the leg stride, scaled by skirtSway; null when the model has none.
     */
    private final @Nullable ModelPart skirt;

    /** The flight cycle, for the rigs that have one; {@code null} otherwise. */
    private final @Nullable KeyframeAnimation flying;

    /** The quadruped rig; {@code false} for every humanoid. */
    private final boolean panda;
    /** The model's scale on top of the entity's own. */
    private final float scale;
    /**
     * Only the panda pose moves it; null when the model has no tail.
     */
    private final @Nullable ModelPart tail;
    /**
     * These four are set only for the panda rig and read only on the panda path; null otherwise.
     */
    private final @Nullable ModelPart rightHindLeg;
    private final @Nullable ModelPart leftHindLeg;
    private final @Nullable ModelPart rightFrontLeg;
    private final @Nullable ModelPart leftFrontLeg;

    /** How to pose a frog; {@code null} when the listed model isn't one. */
    private final @Nullable Frog frog;

    /** Radians. The head's pitch on a sitting panda. */
    private static final float SIT_HEAD = 1.5707964F;
    /** Radians. The body's pitch on a sitting panda. */
    private static final float SIT_BODY = 1.7407963F;
    /** Degrees. How far a frog's head may turn to look at its target, each way. */
    private static final float FROG_LOOK_YAW = 45;
    /** Degrees. And how far up or down. */
    private static final float FROG_LOOK_PITCH = 30;

    /**
     * No tail, scale 1, no frog.
     */
    public StoryNpcModel(ModelPart root, NpcModelDefinition.Animation animation, @Nullable ModelPart skirt) {
        this(root, animation, skirt, null, 1);
    }

    public StoryNpcModel(
            ModelPart root, NpcModelDefinition.Animation animation, @Nullable ModelPart skirt,
            @Nullable ModelPart tail, float scale
    ) {
        // No frog.
        this(root, animation, skirt, tail, scale, null);
    }

    public StoryNpcModel(
            ModelPart root, NpcModelDefinition.Animation animation, @Nullable ModelPart skirt,
            @Nullable ModelPart tail, float scale, @Nullable Frog frog
    ) {
        // HumanoidModel looks up its named humanoid parts in root here, so every root, panda and
        // frog included, must have them.
        super(root);
        this.frog = frog;
        this.panda = animation.rig() == NpcModelDefinition.Animation.Rig.PANDA;
        this.scale = scale;
        this.tail = tail;
        // A panda root must have all four legs; getChild fails on a missing child.
        this.rightHindLeg = panda ? root.getChild("right_hind_leg") : null;
        this.leftHindLeg = panda ? root.getChild("left_hind_leg") : null;
        this.rightFrontLeg = panda ? root.getChild("right_front_leg") : null;
        this.leftFrontLeg = panda ? root.getChild("left_front_leg") : null;
        this.legSwing = animation.legSwing();
        this.skirtSway = animation.skirtSway();
        this.skirt = skirt;
        // Baked once per model, not every frame, and only for the bat rig.
        this.flying = animation.rig() == NpcModelDefinition.Animation.Rig.BAT ? BatAnimation.BAT_FLYING.bake(root) : null;
    }

    public boolean isPanda() {
        return panda;
    }

    public boolean isFrog() {
        return frog != null;
    }

    public float scale() {
        return scale;
    }

    @Override
    public void setupAnim(StoryNpcRenderState state) {
        // The humanoid pose comes first. The humanoid path below scales its leg swing, and the
        // other rigs reset it away.
        super.setupAnim(state); // humanoid model

        // Checked before the rig, so a frog model takes the frog pose whatever rig it lists.
        if (frog != null) {
            setupFrog(state, frog);
            return;
        }

        if (panda) {
            setupPanda(state);
            return;
        }

        // The bat rig plays its flight cycle.
        if (flying != null) {
            // Clears the humanoid pose from super, which the clip would otherwise land on top of.
            resetPose();
            // Clip time is in milliseconds at 50 per tick, so ageInTicks 20 plays the clip at 1000
            // ms.
            flying.apply((long)(state.ageInTicks * 50), 1);
            return;
        }

        // Keep the unscaled swing, so the skirt follows the full stride even when legSwing damps
        // the legs. With legSwing 0.5 and r 0.8, the legs get 0.4 and the skirt gets 0.8 times
        // skirtSway.
        float r = rightLeg.xRot;
        // Riders keep the humanoid sitting legs. A legSwing of 1 would change nothing.
        if (legSwing != 1f && !state.isPassenger) {
            rightLeg.xRot *= legSwing;
            leftLeg.xRot *= legSwing;
        }
        if (skirt != null && skirtSway != 0f && !state.isPassenger) skirt.xRot += r * skirtSway;
    }

    private void setupPanda(StoryNpcRenderState state) {
        resetPose();
        // The head follows where the eyes go, like the vanilla panda's.
        head.xRot = state.xRot * Mth.DEG_TO_RAD;
        head.yRot = state.yRot * Mth.DEG_TO_RAD;

        // A trot. Diagonal legs move together.
        float speed = state.walkAnimationSpeed * (state.isPassenger ? 0 : legSwing);

        // The right hind and left front legs share one phase and the other two run PI behind, so
        // the diagonal pairs swing opposite. A passenger's speed of 0 leaves every leg at 0.
        float target = Mth.cos(state.walkAnimationPos * 0.6662f) * 1.4f * speed;
        rightHindLeg.xRot = target;
        leftHindLeg.xRot = Mth.cos(state.walkAnimationPos * 0.6662f + Mth.PI) * 1.4f * speed;
        rightFrontLeg.xRot = Mth.cos(state.walkAnimationPos * 0.6662f + Mth.PI) * 1.4f * speed;
        leftFrontLeg.xRot = Mth.cos(state.walkAnimationPos * 0.6662f) * 1.4f * speed;
        // Follows the right hind leg. For a passenger target is 0, so nothing is added.
        if (skirt != null && skirtSway != 0f) skirt.xRot += target * skirtSway;

        float sit = state.sitAmount;
        // At sit 1 the body and head reach SIT_BODY and SIT_HEAD exactly. The leg splay is not
        // blended; it applies in full at any sit above 0.
        if (sit > 0) {
            body.xRot = Mth.rotLerpRad(sit, body.xRot, SIT_BODY);
            head.xRot = Mth.rotLerpRad(sit, head.xRot, SIT_HEAD);
            rightFrontLeg.zRot = -0.27079642f;
            leftFrontLeg.zRot = 0.27079642f;
            rightHindLeg.zRot = 0.5707964f;
            leftHindLeg.zRot = -0.5707964f;
        }

        // Added to the reset pose. With tailSpeed clamped to 0..1, the wag runs at 0.12 to 0.62
        // radians per tick with an amplitude of 0.12 to 0.42. The roll runs at half that frequency
        // with a fixed 0.05.
        if (tail != null) {
            float tailSpeed = Mth.clamp(state.walkAnimationSpeed, 0, 1);
            float tailFrequency = 0.12f + 0.5f * tailSpeed;
            tail.yRot += Mth.sin(state.ageInTicks * tailFrequency) * (0.12f + 0.3f * tailSpeed);
            tail.zRot += Mth.sin(state.ageInTicks * tailFrequency * 0.5f) * 0.05f;
        }
    }

    /**
     * Clips play from the render state's animation states; looking layers on top, clamped so the
     * animations stay the point.
     */
    private void setupFrog(StoryNpcRenderState state, Frog frog) {
        // The clips add onto the current pose, so without a reset they would build up frame after
        // frame.
        resetPose();

        float frameTime = state.ageInTicks;
        frog.jump().apply(state.jumpAnimationState, frameTime);
        frog.croak().apply(state.croakAnimationState, frameTime);
        float speed = state.walkAnimationSpeed * (state.isPassenger ? 0 : legSwing);
        // Only one stride clip plays: swimming in water, walking on land.
        if (state.isInWater) {
            frog.swim().applyWalk(state.walkAnimationPos, speed, 1, 2.5f);
        } else {
            frog.walk().applyWalk(state.walkAnimationPos, speed, 1.5f, 2.5f);
        }
        frog.idleWater().apply(state.swimIdleAnimationState, frameTime);

        // The croaking body shows only while the croak clip has started.
        frog.croakingBody().visible = state.croakAnimationState.isStarted();

        // Added after the clips and clamped, so a 50 degree pitch turns the head only 30 degrees.
        frog.head().xRot += Mth.clamp(state.xRot, -FROG_LOOK_PITCH, FROG_LOOK_PITCH) * Mth.DEG_TO_RAD;
        frog.head().yRot += Mth.clamp(state.yRot, -FROG_LOOK_YAW, FROG_LOOK_YAW) * Mth.DEG_TO_RAD;

        // The frog's legs come from clips, so the skirt uses the same cosine stride as the panda's
        // right hind leg.
        if (skirt != null && skirtSway != 0f) {
            skirt.xRot += Mth.cos(state.walkAnimationPos * 0.6662f) * 1.4f
                          * speed * skirtSway;
        }
    }
}
