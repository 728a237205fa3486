package de.seltavel.wover.story.impl.client;

import de.seltavel.wover.story.api.Relationship;
import de.seltavel.wover.story.api.RelationshipStage;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.jetbrains.annotations.ApiStatus;

/**
 * Pure geometry of the relationship bar, so it is testable without a GUI.
 */
@Environment(EnvType.CLIENT)
@ApiStatus.Internal
public final class RelationshipBarMath {
    public static final double REACH = 8.0;

    private RelationshipBarMath() {
    }

    /** X position of a value (-100..100) on a bar of the given width. */
    public static int x(int value, int width) {
        int span = 200;
        // Maps -100..100 onto 0..width after clamping, so out-of-range values pin to the ends. For
        // example, width 100: -100 gives 0, 0 gives 50, 100 gives 100.
        return Math.round((float) (Relationship.clamp(value) + 100) * width / (float) span);
    }

    /**
     * Where a stage band starts. Stages entirely below zero start just above
     * their maximum value; every other stage starts at its minimum.
     */
    public static int stageStart(RelationshipStage stage, int width) {
        // For example, width 200 and max -31 give x(-30) = 70.
        return x(stage.max() < 0 ? stage.max() + 1 : stage.min(), width);
    }

    /**
     * X position of a stage's minimum value.
     */
    public static int lowerBorder(RelationshipStage stage, int width) {
        return x(stage.min(), width);
    }

    /** The stages drawn as markers on the bar - those with an icon. */
    public static List<RelationshipStage> markers() {
        List<RelationshipStage> markers = new ArrayList<>();
        // Markers come out in the enum's declaration order.
        for (RelationshipStage stage : RelationshipStage.values()) {
            if (stage.icon().isPresent()) {
                markers.add(stage);
            }
        }
        return markers;
    }
}
