package de.seltavel.wover.portal.impl.travel;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.portal.api.PortalDefinition;
import de.seltavel.wover.portal.api.PortalRegistry;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Where the next return lands, per portal: the dimension the traveller came
 * from, and where and facing which way it stood there.
 *
 * <p>Keyed by definition, because that is where a linked strategy looks for a
 * pair.
 */
public record ReturnPoint(
        ResourceKey<Level> dimension,
        Vec3 pos,
        float yRot,
        float xRot) {

    /**
     * Missing rotations decode as 0; dimension and pos are required.
     */
    public static final Codec<ReturnPoint> CODEC = RecordCodecBuilder.create(i -> i.group(
            Level.RESOURCE_KEY_CODEC.fieldOf("dimension").forGetter(ReturnPoint::dimension),
            Vec3.CODEC.fieldOf("pos").forGetter(ReturnPoint::pos),
            Codec.FLOAT.optionalFieldOf("y_rot", 0f).forGetter(ReturnPoint::yRot),
            Codec.FLOAT.optionalFieldOf("x_rot", 0f).forGetter(ReturnPoint::xRot)
    ).apply(i, ReturnPoint::new));

    /**
     * Keys are encoded as keys of the portal registry.
     */
    public static final Codec<Map<ResourceKey<PortalDefinition>, ReturnPoint>> MAP_CODEC =
            Codec.unboundedMap(ResourceKey.codec(PortalRegistry.PORTAL_REGISTRY), CODEC);

    /**
     * The points whose portal still exists, or the map itself if all of them
     * do.
     */
    public static Map<ResourceKey<PortalDefinition>, ReturnPoint> prune(
            Map<ResourceKey<PortalDefinition>, ReturnPoint> points,
            Predicate<ResourceKey<PortalDefinition>> exists) {
        // The same instance comes back when nothing is dropped. Callers detect a change by
        // identity.
        if (points.keySet().stream().allMatch(exists)) return points;
        Map<ResourceKey<PortalDefinition>, ReturnPoint> out = new HashMap<>(points);
        out.keySet().removeIf(exists.negate());
        // The pruned result is immutable.
        return Map.copyOf(out);
    }
}
