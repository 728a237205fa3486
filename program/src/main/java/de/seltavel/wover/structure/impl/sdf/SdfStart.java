package de.seltavel.wover.structure.impl.sdf;

import de.seltavel.wover.entrypoint.LibWoverStructure;
import de.seltavel.wover.structure.api.sdf.SdfMaterial;
import de.seltavel.wover.structure.api.sdf.SdfMaterialRegistry;
import de.seltavel.wover.structure.api.sdf.SdfShapeRegistry;
import de.seltavel.wover.structure.api.sdf.shape.NumberValue;
import de.seltavel.wover.structure.api.sdf.shape.ResolveContext;
import de.seltavel.wover.structure.api.sdf.shape.ResolveTerrains;
import de.seltavel.wover.structure.api.sdf.shape.SdfNoRoom;
import de.seltavel.wover.structure.api.sdf.shape.SdfResolver;
import de.seltavel.wover.structure.api.sdf.shape.SdfShape;
import de.seltavel.wover.structure.api.sdf.shape.SdfSocket;
import de.seltavel.wover.structure.api.structures.sdf.SdfBanks;
import de.seltavel.wover.structure.api.structures.sdf.SdfDerived;
import de.seltavel.wover.structure.api.structures.sdf.SdfFit;
import de.seltavel.wover.structure.api.structures.sdf.SdfGround;
import de.seltavel.wover.structure.api.structures.sdf.SdfPiece;
import de.seltavel.wover.structure.api.structures.sdf.SdfRoleMaterial;
import de.seltavel.wover.structure.api.structures.sdf.SdfTerrain;
import de.seltavel.wover.structure.api.structures.sdf.SdfTerrains;
import de.seltavel.wunderlib.math.sdf.Affine;
import de.seltavel.wunderlib.math.sdf.BTransform;
import de.seltavel.wunderlib.math.sdf.Blueprint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.IntBinaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.jetbrains.annotations.Nullable;

/**
 * Starts SDF structure pieces - the bridge from the declarative data of a structure to the
 * piece that gets placed.
 *
 * <p>A piece that names an unregistered shape or material is not built (the problem is
 * logged). A start that finds no room throws {@link SdfNoRoom}.</p>
 */
public final class SdfStart {
    /**
     * Maps a local position of the model to the world column {@code {x, z}} it lies in.
     */
    private interface Column {
        /**
         * x and z are model-local and may be fractional; the result is an array of two world ints.
         */
        int[] at(double x, double z);
    }

    /**
     * This class only holds static helpers and is never instantiated.
     */
    private SdfStart() {
    }

    /**
     * Build (and resolve) a piece over one terrain. Empty when the shape or a material is
     * unknown (logged) or the registries are missing.
     */
    public static Optional<SdfPiece> piece(
            RegistryAccess registries,
            ResourceKey<SdfShape> shape,
            Map<String, NumberValue> parameters,
            Map<String, SdfRoleMaterial> roles,
            Map<String, SdfDerived> derivedParameters,
            @Nullable SdfGround ground,
            SdfTerrain terrain,
            BlockPos origin,
            long seed,
            IntBinaryOperator natural,
            int sectionMinY, int sectionMaxY,
            @Nullable BoundingBox pieceBox
    ) {
        // The cast selects the overload that takes banks and passes no banks.
        return piece(
                registries, shape, parameters, roles, derivedParameters, ground,
                (SdfBanks) null, terrain, origin, seed, natural,
                sectionMinY, sectionMaxY, pieceBox
        );
    }

    /**
     * Build (and resolve) a piece over one terrain, named {@code "terrain"}, with optional
     * banks. Empty when the shape or a material is unknown (logged) or the registries are
     * missing.
     */
    public static Optional<SdfPiece> piece(
            RegistryAccess registries,
            ResourceKey<SdfShape> shape,
            Map<String, NumberValue> parameters,
            Map<String, SdfRoleMaterial> roles,
            Map<String, SdfDerived> derivedParameters,
            @Nullable SdfGround ground,
            @Nullable SdfBanks banks,
            SdfTerrain terrain,
            BlockPos origin,
            long seed,
            IntBinaryOperator natural,
            int sectionMinY, int sectionMaxY,
            @Nullable BoundingBox pieceBox
    ) {
        // The single terrain's origin height is the natural ground in the origin column.
        List<SdfTerrains.Placed> placed = List.of(new SdfTerrains.Placed("terrain", terrain, natural.applyAsInt(origin.getX(), origin.getZ())));
        // Only the name "terrain" has a ground source; every other name finds none.
        return piece(
                registries, shape, parameters, roles, derivedParameters, ground, banks,
                List.of(), placed, name -> "terrain".equals(name) ? natural : null,
                origin, seed, sectionMinY, sectionMaxY, pieceBox
        );
    }

    /**
     * Build (and resolve) a piece over each of {@code terrains}, sampled in world columns
     * around {@code origin}. Throws {@link SdfNoRoom} when the fit declines the place. Empty
     * when the shape or a material is unknown (logged) or the registries are missing.
     */
    public static Optional<SdfPiece> piece(
            RegistryAccess registries,
            ResourceKey<SdfShape> shape,
            Map<String, NumberValue> parameters,
            Map<String, SdfRoleMaterial> roles,
            Map<String, SdfDerived> derivedParameters,
            @Nullable SdfGround ground,
            @Nullable SdfBanks banks,
            List<SdfFit> fit,
            List<SdfTerrains.Placed> terrains,
            Function<String, @Nullable IntBinaryOperator> natural,
            BlockPos origin,
            long seed,
            int sectionMinY, int sectionMaxY,
            @Nullable BoundingBox pieceBox
    ) {
        // The fit is tested before any registry lookup, so a declined place throws SdfNoRoom even
        // when the shape is unknown.
        checkFit(fit, natural, origin.getX(), origin.getZ());
        Prepared p = prepare(registries, shape, parameters, roles, derivedParameters, ground, origin, seed, natural);
        if (p == null) return Optional.empty();
        // Each local point is shifted by the origin and rounded half up to a block column. For
        // example, x = 2.5 from an origin at x = 10 gives floor(13.0) = 13, and x = -0.5 gives
        // floor(10.0) = 10.
        ResolveTerrains samplers = samplers(
                terrains, natural, (x, z) -> new int[]{(int) Math.floor(origin.getX() + x + 0.5), (int) Math.floor(origin.getZ() + z + 0.5)}, origin.getY()
        );
        SdfResolver.Resolved resolved = SdfResolver.resolveFurnishedOn(
                p.shape, p.values, seed, SdfShapeRegistry.lookup(p.shapes), samplers, null
        );
        return Optional.of(SdfPiece.create(
                resolved, origin, seed, p.materials, p.ground, banks, terrains,
                natural, sectionMinY, sectionMaxY, pieceBox
        ));
    }

    private static ResolveTerrains samplers(
            List<SdfTerrains.Placed> terrains,
            Function<String, @Nullable IntBinaryOperator> natural,
            Column column,
            int originY
    ) {
        List<ResolveTerrains.Entry> entries = new ArrayList<>(terrains.size());
        for (var p : terrains) {
            IntBinaryOperator n = natural.apply(p.name());
            // Ceiling terrains are flagged so the resolver treats their height as a roof rather
            // than a floor.
            boolean ceiling = p.terrain().side() == SdfTerrain.Side.CEILING;
            // A terrain without a ground source is still listed, so the resolver sees every
            // terrain by name.
            if (n == null) {
                // no ground source for this terrain: the entry has no sampler
                entries.add(new ResolveTerrains.Entry(p.name(), null, ceiling, false));
                continue;
            }
            entries.add(new ResolveTerrains.Entry(p.name(), (x, z) -> {
                int[] c = column.at(x, z);
                int h = n.applyAsInt(c[0], c[1]);
                // Integer.MIN_VALUE marks a column with no ground and becomes NaN for the
                // resolver. Any other height is made relative to originY, so h = 70 with originY =
                // 64 gives 6.
                return h == Integer.MIN_VALUE ? Double.NaN : h - originY;
            }, ceiling, true));
        }
        return new ResolveTerrains(entries);
    }

    private static void checkFit(
            List<SdfFit> fit,
            Function<String, @Nullable IntBinaryOperator> natural,
            int x, int z
    ) {
        // An empty fit list always accepts.
        if (fit.isEmpty()) return;
        String why = SdfFit.testAll(fit, new SdfFit.Terrains() {
            @Override
            public @Nullable IntBinaryOperator terrain(String name) {
                return natural.apply(name);
            }

            @Override
            public int x() {
                return x;
            }

            @Override
            public int z() {
                return z;
            }
        });
        // testAll returns null when every fit passes. Otherwise the returned reason goes into the
        // exception.
        if (why != null) {
            throw new SdfNoRoom("fit " + why);
        }
    }

    /**
     * A placed connector, relative to the origin of the structure: position, facing, and
     * the up-direction of a cross-section received from it.
     */
    public record RelativeConnector(
            String socket,
            int dx, int dy, int dz,
            Direction front,
            Direction top,
            SdfSocket.Jigsaw jigsaw,
            boolean free,
            boolean path
    ) {
        /**
         * Turn a resolved connector by {@code turns} quarters clockwise about the vertical
         * axis and snap it to block coordinates.
         */
        public static RelativeConnector of(SdfResolver.Connector c, int turns) {
            // floorMod normalises any turn count into 0 to 3, so -1 turn equals 3.
            int t = Math.floorMod(turns, 4);
            Direction front = turn(c.facing(), t);
            // x and z are rounded half up after turning, but y is only floored. The epsilon lets
            // 3.9999999 land on 4 instead of 3.
            return new RelativeConnector(
                    c.socket(),
                    // round half up, with a small epsilon against floating-point error
                    (int) Math.floor(0.5 + turnedX(t, c.x(), c.z()) + 1e-7),
                    (int) Math.floor(c.y() + 1e-7),
                    (int) Math.floor(0.5 + turnedZ(t, c.x(), c.z()) + 1e-7),
                    front,
                    // a vertical connector takes the turned north as its top
                    front.getAxis().isVertical() ? turn(SdfSocket.Facing.NORTH, t) : Direction.UP,
                    c.jigsaw(),
                    c.terrainFree(),
                    c.pathSocket()
            );
        }
    }

    /** A piece started at an origin, with what it offers to be built onto. */
    public record ElementStart(SdfPiece piece, List<RelativeConnector> connectors) {
    }

    /**
     * This is a clockwise quarter turn seen from above, (x, z) -> (-z, x) per turn. For example,
     * (1, 0) at one turn becomes (0, 1), so east turns to south, matching Direction.getClockWise.
     */
    public static double turnedX(int turns, double x, double z) {
        return switch (Math.floorMod(turns, 4)) {
            case 1 -> -z;
            case 2 -> -x;
            case 3 -> z;
            default -> x;
        };
    }

    /**
     * This must stay paired with turnedX, since both use the same quarter-turn table.
     */
    public static double turnedZ(int turns, double x, double z) {
        return switch (Math.floorMod(turns, 4)) {
            case 1 -> x;
            case 2 -> -z;
            case 3 -> -x;
            default -> z;
        };
    }

    /**
     * The placed terrains and their ground heights per name, relative to the origin height
     * of the first terrain.
     */
    public record ElementTerrains(List<SdfTerrains.Placed> placed, Map<String, IntBinaryOperator> relative) {
    }

    /**
     * Make the ground of a set of terrains relative to the origin height of the first one.
     * Throws {@link SdfNoRoom} when the first terrain has no ground in the origin column.
     *
     * @param columns the natural ground of a placed terrain
     */
    public static ElementTerrains relative(
            List<SdfTerrains.Placed> placed,
            Function<SdfTerrains.Placed, IntBinaryOperator> columns
    ) {
        // Every height is relative to the first terrain's origin, so the list must not be empty;
        // getFirst throws on an empty list.
        int base = placed.getFirst().origin();
        if (base == Integer.MIN_VALUE) {
            throw new SdfNoRoom("no ground (" + placed.getFirst().terrain().type() + ") in the origin column");
        }
        Map<String, IntBinaryOperator> relative = new HashMap<>();
        for (var p : placed) {
            // A terrain that follows the origin but has no ground there gets no entry in the map.
            // Lookups by its name then find nothing, so its sampler entry has no sampler.
            if (p.origin() == Integer.MIN_VALUE && p.terrain().followsOrigin()) continue;
            IntBinaryOperator g = columns.apply(p);
            // The MIN_VALUE check must come before the subtraction. Subtracting a positive base
            // from Integer.MIN_VALUE would wrap to a large positive height. Otherwise h = 80 with
            // base = 64 gives 16.
            IntBinaryOperator r = (x, z) -> {
                int h = g.applyAsInt(x, z);
                return h == Integer.MIN_VALUE ? Integer.MIN_VALUE : h - base;
            };
            // bands keep their ceiling, shifted the same way
            relative.put(p.name(), g instanceof SdfTerrain.BandColumns b
                    ? SdfTerrain.BandColumns.of(r, (x, z) -> {
                int h = b.ceiling(x, z);
                return h == Integer.MIN_VALUE ? Integer.MIN_VALUE : h - base;
            })
                    : r);
        }
        // Both results are immutable copies. When two terrains share a name, the later one's entry
        // has replaced the earlier one's.
        return new ElementTerrains(List.copyOf(placed), Map.copyOf(relative));
    }

    /**
     * Start an element: build and resolve it at {@code (x, 0, z)} of a local frame, turned
     * {@code turns} quarters about the vertical axis. Empty when the shape or a material is
     * unknown (logged) or the registries are missing.
     *
     * @param relative the ground the terrains read, as built by {@link #relative}
     */
    public static Optional<ElementStart> element(
            RegistryAccess registries,
            ResourceKey<SdfShape> shape,
            Map<String, NumberValue> parameters,
            Map<String, SdfRoleMaterial> roles,
            Map<String, SdfDerived> derivedParameters,
            @Nullable SdfGround ground,
            @Nullable SdfBanks banks,
            @Nullable List<SdfFit> fit,
            List<SdfTerrains.Placed> terrains,
            int x, int z,
            int turns,
            long seed,
            Function<String, @Nullable IntBinaryOperator> relative,
            @Nullable BoundingBox pieceBox
    ) {
        // The element sits at height 0 because the relative ground already has the first terrain's
        // origin height subtracted.
        BlockPos origin = new BlockPos(x, 0, z);
        // A null fit list skips the check, like an empty one.
        if (fit != null) checkFit(fit, relative, x, z);
        Prepared p = prepare(registries, shape, parameters, roles, derivedParameters, ground, origin, seed, relative);
        if (p == null) return Optional.empty();
        int t = Math.floorMod(turns, 4);
        // A local point is turned first, then offset by (x, z) and rounded half up to a column.
        ResolveTerrains samplers = samplers(
                terrains, relative, (px, pz) -> new int[]{
                (int) Math.floor(x + turnedX(t, px, pz) + 0.5),
                (int) Math.floor(z + turnedZ(t, px, pz) + 0.5)
        }, 0
        );
        SdfResolver.Element resolved = SdfResolver.resolveElementOn(
                p.shape, p.values, seed, SdfShapeRegistry.lookup(p.shapes), samplers
        );
        // The resolver output is unturned; it is only rotated below when t is not 0.
        SdfResolver.Resolved local = new SdfResolver.Resolved(resolved.blueprint(), resolved.furnishings());
        if (t != 0) {
            // rotate the blueprint and the furnishings by whole quarter turns
            Blueprint b = resolved.blueprint();
            // The blueprint rotates -90 degrees per turn about the vertical axis. The furnishings
            // are turned by the same count so both stay aligned.
            local = new SdfResolver.Resolved(
                    new Blueprint(
                            b.seed(), b.roles(),
                            new BTransform(Affine.rotation(0.0, -90.0 * t, 0.0), b.root())
                    ),
                    FurnitureTurn.turn(resolved.furnishings(), t)
            );
        }
        List<RelativeConnector> connectors = new ArrayList<>();
        // Connectors come from the unturned resolve and are turned once in RelativeConnector.of.
        for (var c : resolved.connectors()) {
            connectors.add(RelativeConnector.of(c, t));
        }
        BoundingBox reach = pieceBox != null ? pieceBox : null;
        // Elements use a fixed section range of -512 to 1024 instead of a caller's range.
        SdfPiece piece = SdfPiece.create(
                local, origin, seed, p.materials,
                p.ground, banks, terrains, relative,
                -512, 1024, reach
        );
        return Optional.of(new ElementStart(piece, List.copyOf(connectors)));
    }

    // turns rotate clockwise about the vertical axis; vertical directions stay as they are
    private static Direction turn(SdfSocket.Facing f, int turns) {
        Direction d = switch (f) {
            case NORTH -> Direction.NORTH;
            case EAST -> Direction.EAST;
            case SOUTH -> Direction.SOUTH;
            case WEST -> Direction.WEST;
            case UP -> Direction.UP;
            case DOWN -> Direction.DOWN;
        };
        // UP and DOWN never change; horizontal facings step clockwise once per turn.
        for (int i = 0; i < Math.floorMod(turns, 4); i++) {
            d = d.getAxis().isVertical() ? d : d.getClockWise();
        }
        return d;
    }

    /** The looked-up shape, the resolved materials and parameter values, and the ground of a start. */
    private record Prepared(
            Registry<SdfShape> shapes,
            SdfShape shape,
            Map<String, SdfMaterial> materials,
            Map<String, NumberValue> values,
            @Nullable SdfGround ground
    ) {
    }

    /**
     * Returns null when the start is dropped. Callers map this to Optional.empty().
     */
    private static @Nullable Prepared prepare(
            RegistryAccess registries,
            ResourceKey<SdfShape> shape,
            Map<String, NumberValue> parameters,
            Map<String, SdfRoleMaterial> roles,
            Map<String, SdfDerived> derivedParameters,
            @Nullable SdfGround ground,
            BlockPos origin,
            long seed,
            Function<String, @Nullable IntBinaryOperator> natural
    ) {
        Optional<Registry<SdfShape>> shapes = registries.lookup(SdfShapeRegistry.SDF_SHAPE_REGISTRY);
        Optional<Registry<SdfMaterial>> materials = registries.lookup(SdfMaterialRegistry.SDF_MATERIAL_REGISTRY);
        // Missing registries return null without logging, unlike an unknown shape or material.
        if (shapes.isEmpty() || materials.isEmpty()) return null;

        // an unknown shape or material is logged and the start is dropped
        SdfShape sdfShape = shapes.get().getOptional(shape).orElse(null);
        if (sdfShape == null) {
            LibWoverStructure.C.log.error("wover:sdf: unknown shape " + shape.identifier());
            return null;
        }
        Map<String, SdfMaterial> resolved = new HashMap<>();
        for (var e : roles.entrySet()) {
            // The first unknown material aborts the whole start; materials already resolved are
            // discarded.
            SdfMaterial m = materials.get().getOptional(e.getValue().material()).orElse(null);
            if (m == null) {
                LibWoverStructure.C.log.error("wover:sdf: unknown material " + e.getValue().material().identifier());
                return null;
            }
            resolved.put(e.getKey(), e.getValue().apply(m));
        }
        // Derived parameters are computed from the terrain around the origin and become
        // constants; the ground level may then follow one of the parameters.
        Map<String, NumberValue> values = new HashMap<>(parameters);
        SdfGround resolvedGround = ground;
        // The resolve context is only built when a derived parameter or level_from needs it.
        if (!derivedParameters.isEmpty() || (resolvedGround != null && resolvedGround.levelFrom().isPresent())) {
            ResolveContext rc = ResolveContext
                    .root(seed, SdfShapeRegistry.lookup(shapes.get()), new ResolveContext.RoleTable())
                    .enterShape(sdfShape, parameters, Map.of(), "root");
            for (var e : derivedParameters.entrySet()) {
                double radius = e.getValue().radius().resolveConstant(rc.sub("derived").sub(e.getKey()));
                IntBinaryOperator heights = natural.apply(e.getValue().of());
                // A derived parameter whose terrain has no ground source makes the start fail with
                // SdfNoRoom instead of returning empty.
                if (heights == null) {
                    throw new SdfNoRoom("derived parameter " + e.getKey() + ": no ground of the terrain '"
                            + e.getValue().of() + "' near the origin");
                }
                // A derived value replaces any given parameter of the same name as a constant.
                values.put(e.getKey(), new NumberValue.Constant(e.getValue().value(
                        radius, origin.getX(), origin.getY(), origin.getZ(), heights
                )));
            }
            if (resolvedGround != null && resolvedGround.levelFrom().isPresent()) {
                String name = resolvedGround.levelFrom().get();
                NumberValue v = values.get(name);
                double base = v instanceof NumberValue.Constant c
                        ? c.value()
                        // otherwise a declared or given parameter resolves through the root context
                        : (sdfShape.parameters().containsKey(name) || parameters.containsKey(name))
                        ? rc.variable(name, true)
                        : Double.NaN;
                // A missing name, or a parameter that resolves to NaN, fails with
                // IllegalArgumentException rather than SdfNoRoom.
                if (Double.isNaN(base)) {
                    throw new IllegalArgumentException("ground.level_from names no parameter: " + name);
                }
                // The level is round(base) plus the declared level, clamped to [-64, 64]. For
                // example, base 70.4 with level -3 gives 70 - 3 = 67, which is clamped to 64.
                resolvedGround = resolvedGround.withLevel(
                        (int) Math.max(-64, Math.min(64, Math.round(base) + resolvedGround.level()))
                );
            }
        }

        return new Prepared(shapes.get(), sdfShape, resolved, values, resolvedGround);
    }
}
