/*
 * Describes a character model as data and decodes it with Mojang serialization codecs. The
 * top-level record holds the texture size, the animation settings, a map of named root parts and a
 * scale, and each Part nests a pose, a list of cubes and its own map of child parts. After
 * decoding builds the record, validate checks the part names the chosen rig needs, then the
 * texture size, the finite animation numbers and the scale range. pathTo and pathBelowFrogRoot
 * walk the part tree depth first and return the names from a root part down to a match, which
 * NpcModels follows through the baked parts.
 */
package de.seltavel.wover.story.impl.client.model;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * A character model loaded from the {@code wover/npc_model} resources: named parts with poses and cubes in model pixels,
 * the texture size, the animation settings and a render scale.
 */
@Environment(EnvType.CLIENT)
@ApiStatus.Internal
public record NpcModelDefinition(
        int textureWidth,
        int textureHeight,
        Animation animation,
        Map<String, Part> parts,
        float scale
) {
    /**
     * validate checks the scale against these bounds, and a non-finite or out-of-range scale fails
     * decoding; DEFAULT_SCALE is used when the "scale" field is absent and by the four-argument
     * constructor.
     */
    public static final float DEFAULT_SCALE = 1.0F;
    public static final float MAX_SCALE = 8.0F;
    public static final float MIN_SCALE = 0.05F;

    /** The root-level parts a humanoid rig must contain. */
    public static final List<String> REQUIRED_PARTS = List.of(
            "head",
            "body",
            "right_arm",
            "left_arm",
            "right_leg",
            "left_leg");
    /** What a bat rig must contain, at any depth; the head must also be at the root. */
    public static final List<String> BAT_PARTS = List.of(
            "head",
            "body",
            "right_wing",
            "left_wing",
            "right_wing_tip",
            "left_wing_tip",
            "feet");
    /** The root-level parts a panda rig must contain. */
    public static final List<String> PANDA_PARTS = List.of(
            "head",
            "body",
            "right_hind_leg",
            "left_hind_leg",
            "right_front_leg",
            "left_front_leg");
    /** The root part of a frog rig; the other frog parts sit below it. */
    public static final String FROG_ROOT = "root";
    /** What a frog rig must contain below the root, at any depth. */
    public static final List<String> FROG_PARTS = List.of(
            "body",
            "head",
            "croaking_body",
            "tongue",
            "left_arm",
            "right_arm",
            "left_leg",
            "right_leg");
    /** The optional tail part of a panda rig. */
    public static final String TAIL = "tail";

    /** The four humanoid limbs. */
    public static final List<String> HUMANOID_LIMBS = List.of("right_arm", "left_arm", "right_leg", "left_leg");

    /**
     * Exactly two ints, width then height; a list of any other length fails to decode, so the
     * get(0) and get(1) calls in CODEC cannot go out of range.
     */
    private static final Codec<List<Integer>> TEXTURE_SIZE = Codec.INT.listOf(2, 2);

    /**
     * "texture_size" and "parts" are required, while a missing "animation" or "scale" takes
     * Animation.DEFAULT or DEFAULT_SCALE; validate runs on the finished record, so a well-formed
     * file that lacks a rig part still fails as a whole.
     */
    public static final Codec<NpcModelDefinition> CODEC = RecordCodecBuilder.<NpcModelDefinition>create(i -> i.group(
            TEXTURE_SIZE.fieldOf("texture_size").forGetter(m -> List.of(m.textureWidth, m.textureHeight)),
            Animation.CODEC.optionalFieldOf("animation", Animation.DEFAULT).forGetter(NpcModelDefinition::animation),
            Codec.unboundedMap(Codec.STRING, Part.CODEC).fieldOf("parts").forGetter(NpcModelDefinition::parts),
            Codec.FLOAT.optionalFieldOf("scale", DEFAULT_SCALE).forGetter(NpcModelDefinition::scale)
    ).apply(i,
            (size, animation, parts, scale) -> new NpcModelDefinition(
                    size.get(0),
                    size.get(1),
                    animation,
                    parts,
                    scale))).validate(NpcModelDefinition::validate);

    /**
     * For definitions built without a scale; the scale becomes DEFAULT_SCALE.
     */
    public NpcModelDefinition(int textureWidth, int textureHeight, Animation animation, Map<String, Part> parts) {
        this(textureWidth, textureHeight, animation, parts, DEFAULT_SCALE);
    }

    /**
     * The name path from a root-level part down to the named part.
     * The search goes depth first and takes the first part with that name, in map order.
     */
    public Optional<List<String>> pathTo(String name) {
        // Root entries are searched in turn, so a name found under two roots resolves to the first
        // root in the map's iteration order; a root-level name matches itself and yields a
        // one-element path.
        for (var e : parts.entrySet()) {
            List<String> found = pathTo(name, e.getKey(), e.getValue());
            if (found != null) return Optional.of(found);
        }
        return Optional.empty();
    }

    /** Like {@link #pathTo(String)}, but searches only the frog root part and what lies below it. */
    public Optional<List<String>> pathBelowFrogRoot(String name) {
        Part root = parts.get(FROG_ROOT);
        if (root == null) return Optional.empty();
        // The path starts with "root", e.g. a tongue under root/body gives [root, body, tongue].
        return Optional.ofNullable(pathTo(name, FROG_ROOT, root));
    }

    @Nullable
    private static List<String> pathTo(String name, String ownName, Part part) {
        // A part is matched by its own key before its children are searched, so an ancestor with
        // the name wins over a deeper part with the same name.
        if (ownName.equals(name)) return List.of(ownName);
        // The child's path is copied behind this part's name on the way back up; for head under
        // body this builds [head], then [body, head].
        for (var e : part.children.entrySet()) {
            List<String> found = pathTo(name, e.getKey(), e.getValue());
            if (found != null) {
                List<String> path = new ArrayList<>();
                path.add(ownName);
                path.addAll(found);
                return path;
            }
        }
        // null rather than an empty list marks no match, because a found part always yields at
        // least its own name.
        return null;
    }

    /**
     * All missing parts are collected before any error is returned, so one message names every
     * absent part; the later checks stop at the first failure.
     */
    public static DataResult<NpcModelDefinition> validate(NpcModelDefinition model) {
        List<String> missing = new ArrayList<>();
        // Bat parts may sit at any depth, but head must also be at the root, so a bat whose only
        // head is nested passes the BAT_PARTS loop yet still reports "head (at the root)".
        if (model.animation.rig == Animation.Rig.BAT) {
            for (String required : BAT_PARTS)
                if (model.pathTo(required).isEmpty()) missing.add(required);
            if (!model.parts.containsKey("head")) missing.add("head (at the root)");
        } else if (model.animation.rig == Animation.Rig.FROG) {
            // Without a root part, each FROG_PARTS entry is also reported, because
            // pathBelowFrogRoot returns empty whenever the root is absent.
            if (!model.parts.containsKey(FROG_ROOT)) missing.add(FROG_ROOT + " (at the root)");
            for (String required : FROG_PARTS)
                if (model.pathBelowFrogRoot(required).isEmpty()) missing.add(required + " (below root)");
        } else if (model.animation.rig == Animation.Rig.PANDA) {
            // Panda and humanoid rigs only check root-level keys, so a nested leg does not count;
            // the panda tail is optional and not checked.
            for (String required : PANDA_PARTS)
                if (!model.parts.containsKey(required)) missing.add(required);
        } else {
            // Only HUMANOID reaches this branch, as the other three rigs have their own.
            for (String required : REQUIRED_PARTS)
                if (!model.parts.containsKey(required)) missing.add(required);
        }
        if (!missing.isEmpty()) {
            return DataResult.error(() -> "The model lacks the required part(s) " + missing);
        }
        // Zero or negative sizes are rejected, e.g. [0, 64] fails with "0x64".
        if (model.textureWidth < 1 || model.textureHeight < 1) {
            return DataResult.error(() -> "texture_size must be positive, not "
                    + model.textureWidth
                    + "x"
                    + model.textureHeight);
        }
        // NaN or infinite leg_swing and skirt_sway are rejected; any finite value, negatives
        // included, passes.
        if (!Float.isFinite(model.animation.legSwing) || !Float.isFinite(model.animation.skirtSway)) {
            return DataResult.error(() -> "The animation values must be finite numbers");
        }
        // isFinite comes first because NaN fails both comparisons and would otherwise pass; e.g.
        // 0.01 and 10 fail, 0.05 and 8 pass.
        if (!Float.isFinite(model.scale) || model.scale < MIN_SCALE || model.scale > MAX_SCALE) {
            return DataResult.error(() -> "scale must be between " + MIN_SCALE + " and " + MAX_SCALE + ", not " + model.scale);
        }
        return DataResult.success(model);
    }

    /** A three-component vector, written as a list of three numbers. */
    public record Vec(float x, float y, float z) {
        public static final Vec ZERO = new Vec(0.0F, 0.0F, 0.0F);

        /**
         * Exactly three floats, read as x, y, z in order and written back in the same order.
         */
        public static final Codec<Vec> CODEC = Codec.FLOAT
                .listOf(3, 3)
                .xmap(l -> new Vec(l.get(0), l.get(1), l.get(2)), v -> List.of(v.x, v.y, v.z));
    }

    /** The rest offset and rotation of a part. */
    public record Pose(Vec offset, Vec rotation) {
        public static final Pose ZERO = new Pose(Vec.ZERO, Vec.ZERO);

        /**
         * Both fields default to zero, so a missing "pose", or a pose that gives only an offset,
         * keeps the other part at zero.
         */
        public static final Codec<Pose> CODEC = RecordCodecBuilder.create(i -> i.group(
                Vec.CODEC.optionalFieldOf("offset", Vec.ZERO).forGetter(Pose::offset),
                Vec.CODEC.optionalFieldOf("rotation", Vec.ZERO).forGetter(Pose::rotation)
        ).apply(i, Pose::new));
    }

    /** A textured box of a part: its texture offset, origin, size, optional deformation and mirroring. */
    public record Cube(
            int u,
            int v,
            Vec origin,
            Vec size,
            Vec deformation,
            boolean mirror
    ) {
        /**
         * u then v, exactly two ints.
         */
        private static final Codec<List<Integer>> UV = Codec.INT.listOf(2, 2);
        /** A lone number is the shortcut for the same deformation on all three axes. */
        private static final Codec<Vec> DEFORMATION = Codec
                .either(Codec.FLOAT, Vec.CODEC)
                .xmap(
                        e -> e.map(f -> new Vec(f, f, f), v -> v),
                        v -> (v.x == v.y && v.y == v.z) ? Either.left(v.x) : Either.right(v)
                );

        /**
         * uv, origin and size are required; deformation defaults to zero on all axes and mirror to
         * false. Encoding writes an equal-axis deformation as a single number, e.g. [0.5, 0.5,
         * 0.5] becomes 0.5.
         */
        public static final Codec<Cube> CODEC = RecordCodecBuilder.create(i -> i.group(
                UV.fieldOf("uv").forGetter(c -> List.of(c.u, c.v)),
                Vec.CODEC.fieldOf("origin").forGetter(Cube::origin),
                Vec.CODEC.fieldOf("size").forGetter(Cube::size),
                DEFORMATION.optionalFieldOf("deformation", Vec.ZERO).forGetter(Cube::deformation),
                Codec.BOOL.optionalFieldOf("mirror", false).forGetter(Cube::mirror)
        ).apply(i, (uv, origin, size, deformation, mirror) -> new Cube(
                uv.get(0),
                uv.get(1),
                origin,
                size,
                deformation,
                mirror)));
    }

    /**
     * One node of the part tree; children are keyed by name and may nest to any depth, which the
     * pathTo search walks.
     */
    public record Part(
            Pose pose,
            List<Cube> cubes,
            Map<String, Part> children
    ) {
        /**
         * Codec.recursive lets the children map reuse this same codec for nested parts; pose,
         * cubes and children all default, so a leaf part can be written as {}.
         */
        public static final Codec<Part> CODEC = Codec.recursive(
                "npc_model_part",
                self -> RecordCodecBuilder.create(i -> i.group(
                        Pose.CODEC.optionalFieldOf("pose", Pose.ZERO).forGetter(Part::pose),
                        Cube.CODEC.listOf()
                                .optionalFieldOf("cubes", List.of())
                                .forGetter(Part::cubes),
                        Codec.unboundedMap(Codec.STRING, self).optionalFieldOf("children", Map.of()).forGetter(Part::children)
                ).apply(i, Part::new)));
    }

    /**
     * leg_swing and skirt_sway are checked by validate only for being finite, and swayPart names
     * the part that NpcModels.bake looks up with pathTo.
     */
    public record Animation(
            float legSwing,
            float skirtSway,
            String swayPart,
            Rig rig
    ) {
        /** The part that sways by default. */
        public static final String DEFAULT_SWAY_PART = "skirt";
        /**
         * Used when "animation" is absent and as the source of the field defaults in CODEC: leg
         * swing 1, sway 0, the "skirt" sway part and the humanoid rig.
         */
        public static final Animation DEFAULT = new Animation(1.0F, 0.0F, DEFAULT_SWAY_PART, Rig.HUMANOID);

        /**
         * Both shorter constructors end with the humanoid rig.
         */
        public Animation(float legSwing, float skirtSway, String swayPart) {
            this(legSwing, skirtSway, swayPart, Rig.HUMANOID);
        }

        public Animation(float legSwing, float skirtSway) {
            this(legSwing, skirtSway, DEFAULT_SWAY_PART);
        }

        /**
         * The movement rig a model animates itself by.
         */
        public enum Rig {
            HUMANOID("humanoid"),
            BAT("bat"),
            PANDA("panda"),
            FROG("frog");

            /**
             * The lowercase id must match exactly; any other string, "HUMANOID" included, fails
             * with an error that lists the four ids.
             */
            public static final Codec<Rig> CODEC = Codec.STRING.comapFlatMap(
                    name -> {
                        for (Rig rig : values()) {
                            if (rig.id.equals(name)) {
                                return DataResult.success(rig);
                            }
                        }
                        return DataResult.error(() -> "Unknown rig '" + name + "', expected humanoid, bat, panda or frog");
                    },
                    rig -> rig.id
            );

            /**
             * The string used in JSON, separate from the constant's own name.
             */
            private final String id;

            Rig(String id) {
                this.id = id;
            }
        }

        /**
         * Each field defaults on its own, so an animation giving only "rig": "bat" keeps leg swing
         * 1, sway 0 and the skirt sway part.
         */
        public static final Codec<Animation> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.FLOAT.optionalFieldOf("leg_swing", DEFAULT.legSwing).forGetter(Animation::legSwing),
                Codec.FLOAT.optionalFieldOf("skirt_sway", DEFAULT.skirtSway).forGetter(Animation::skirtSway),
                Codec.STRING.optionalFieldOf("sway_part", DEFAULT_SWAY_PART).forGetter(Animation::swayPart),
                Rig.CODEC.optionalFieldOf("rig", Rig.HUMANOID).forGetter(Animation::rig)
        ).apply(i, (legSwing, skirtSway, swayPart, rig) -> new Animation(
                legSwing,
                skirtSway,
                swayPart,
                rig)));
    }
}
