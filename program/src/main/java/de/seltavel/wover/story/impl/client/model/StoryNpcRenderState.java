package de.seltavel.wover.story.impl.client.model;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.AnimationState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.ApiStatus;

/** What a frame needs to draw: only this, never the entity. */
@Environment(EnvType.CLIENT)
@ApiStatus.Internal
public class StoryNpcRenderState extends HumanoidRenderState {
    /** The model it wears. Resolved to an entry by {@link StoryNpcRenderer}. */
    public Identifier model;
    /**
     * Null falls back to the default player skin when drawn.
     */
    public Identifier texture;
    /** The model's fullbright layer, if it has one. */
    public Identifier emissive;
    /** How far it has settled to a sit. */
    public float sitAmount;

    /** Copied from the entity each frame; only frog models play them. */
    public final AnimationState croakAnimationState = new AnimationState();
    /**
     * Final and filled by copyFrom, so the same objects are reused frame after frame.
     */
    public final AnimationState jumpAnimationState = new AnimationState();
    public final AnimationState swimIdleAnimationState = new AnimationState();

    /** Its latest line, or none. */
    public Component speech;
    /** {@link #speech} wrapped to at most two lines. */
    public List<FormattedCharSequence> speechLines = List.of();
    /**
     * Ticks until the line ends, including the partial tick; drives the fade. Only meaningful
     * while speech is set.
     */
    public float speechTicksLeft;

    /** How far its voice scales the whole bubble. */
    public float speechScale = 1;

    /** Where its voice rises from: the vanilla name tag's point. */
    public Vec3 speechAttachment;
}
