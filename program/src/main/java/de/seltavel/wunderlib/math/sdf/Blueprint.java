package de.seltavel.wunderlib.math.sdf;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * A resolved shape: its node tree, the role names that the tree's role ids index, and the seed it
 * was resolved with.
 */
public record Blueprint(long seed, List<String> roles, BNode root) {
    public static final MapCodec<Blueprint> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.LONG.fieldOf("seed").forGetter(Blueprint::seed),
            Codec.STRING.listOf().fieldOf("roles").forGetter(Blueprint::roles),
            BNode.CODEC.fieldOf("root").forGetter(Blueprint::root)
    ).apply(i, Blueprint::new));

    public Blueprint {
        roles = List.copyOf(roles);
    }

    /** Signed distance, role and stamps of the tree at a point. */
    public void eval(double x, double y, double z, SdfHit out) {
        root.eval(x, y, z, out);
    }

    public Aabb bounds(double margin) {
        return root.bounds(margin);
    }

    /** The id of a role name, or -1 when the blueprint has no such role. */
    public int roleId(String role) {
        return roles.indexOf(role);
    }

    /** The part of the tree near the box; {@code null} when nothing remains. */
    public @Nullable Blueprint cull(Aabb box, double margin) {
        BNode n = root.cull(box, margin);
        return n == null ? null : n == root ? this : new Blueprint(seed, roles, n);
    }

    /** The tree pruned to the named roles; {@code null} when none of them remains. */
    public @Nullable Blueprint restrict(Collection<String> names) {
        Set<Integer> ids = new HashSet<>();
        for (String name : names) {
            int id = roleId(name);
            if (id >= 0) ids.add(id);
        }
        BNode n = ids.isEmpty() ? null : root.restrict(ids);
        return n == null ? null : new Blueprint(seed, roles, n);
    }
}
