// Stand-in for Minecraft's math library (not served from Maven Central): a display transformation: translation, left rotation,
// scale and right rotation, written with the extended codec as {"translation": [x, y, z], "left_rotation": [x, y, z, w], …}.
package com.mojang.math;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public record Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
    private static final Codec<Vector3f> VECTOR = Codec.FLOAT.listOf(3, 3)
            .xmap(l -> new Vector3f(l.get(0), l.get(1), l.get(2)), v -> List.of(v.x(), v.y(), v.z()));
    private static final Codec<Quaternionf> QUATERNION = Codec.FLOAT.listOf(4, 4)
            .xmap(l -> new Quaternionf(l.get(0), l.get(1), l.get(2), l.get(3)), q -> List.of(q.x(), q.y(), q.z(), q.w()));
    public static final Codec<Transformation> EXTENDED_CODEC = RecordCodecBuilder.create(i -> i.group(
            VECTOR.fieldOf("translation").forGetter(Transformation::translation),
            QUATERNION.fieldOf("left_rotation").forGetter(Transformation::leftRotation),
            VECTOR.fieldOf("scale").forGetter(Transformation::scale),
            QUATERNION.fieldOf("right_rotation").forGetter(Transformation::rightRotation)
    ).apply(i, Transformation::new));
}
