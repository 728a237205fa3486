package de.seltavel.wover.block.api.fluid;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * Declares fluids that work like other fluids.
 * <p>
 * The source state of a declared fluid works like the source state of its base
 * fluid, the flowing state like the base fluid's flowing state.
 */
public final class FluidKinship {
    private static final Identifier WATER_ID = Identifier.withDefaultNamespace(
            "water");

    private static final Identifier BUBBLE_COLUMN_CAN_OCCUPY = Identifier.withDefaultNamespace(
            "bubble_column_can_occupy");

    /**
     * Tag ids that a fluid does not take over from its base fluid by default.
     */
    public static final List<Identifier> DEFAULT_NOT_INHERITED = List.of(
            BUBBLE_COLUMN_CAN_OCCUPY
    );

    /**
     * A declared fluid-kinship.
     *
     * @param worksLike    the fluid it works like
     * @param notInherited tags that should not be inherited from the fluid it works like
     */
    public record Settings(
            Optional<Identifier> worksLike,
            List<Identifier> notInherited
    ) {
        public static final Settings NONE = new Settings(
                Optional.empty(), List.of());

        public static final Settings WATER = new Settings(
                Optional.of(WATER_ID),
                List.of()
        );

        /**
         * notInherited is copied, so later edits to the caller's list have no effect. List.copyOf
         * rejects a null list or null elements.
         */
        public Settings(Optional<Identifier> worksLike, List<Identifier> notInherited) {
            this.worksLike = worksLike;
            this.notInherited = List.copyOf(notInherited);
        }

        public static Settings like(Identifier worksLike) {
            return new Settings(Optional.of(worksLike), List.of());
        }

        public boolean likeWater() {
            // True only when the id equals minecraft:water, not for fluids that merely work like
            // water.
            return worksLike.filter(WATER_ID::equals).isPresent();
        }
    }

    private record Declaration(
            Fluid source,
            Fluid flowing,
            @Nullable Identifier baseId,
            @Nullable Fluid baseFluid,
            List<Identifier> notInherited
    ) {
        public @Nullable Identifier baseId() {
            return baseId;
        }

        public @Nullable Fluid baseFluid() {
            return baseFluid;
        }
    }


    /**
     * A directed link between two registered fluids, by their registry ids.
     *
     * @param like         the fluid that works like {@link #base}
     * @param base         the fluid it works like
     * @param notInherited tags that should not be inherited from {@link #base}
     */
    @ApiStatus.Internal
    public record Link(Identifier like, Identifier base, List<Identifier> notInherited) {
    }

    /**
     * Both states of a declared fluid map to the same Declaration, kept in declaration order.
     * Every access synchronizes on this map.
     */
    private static final Map<Fluid, Declaration> DECLARED = new LinkedHashMap<>();

    private FluidKinship() {
    }

    /**
     * Declares a fluid that works like the passed fluid instance, e.g. {@link Fluids#WATER}.
     *
     * @param source     the new fluid's source state
     * @param flowing    the new fluid's flowing state
     * @param baseSource the fluid it works like, possibly: its source state
     */
    public static void declare(
            Fluid source,
            Fluid flowing,
            Fluid baseSource
    ) {
        add(new Declaration(source, flowing, null, baseSource, List.of()));
    }

    /**
     * Declares a fluid that works like another fluid, referenced by id.
     *
     * @param source       the new fluid's source state
     * @param flowing      the new fluid's flowing state
     * @param baseSourceId the fluid it works like, possibly: its source state
     * @param notInherited tags that should not be inherited from the base fluid
     */
    public static void declare(Fluid source, Fluid flowing, Identifier baseSourceId, List<Identifier> notInherited) {
        add(new Declaration(source, flowing, baseSourceId, null, List.copyOf(notInherited)));
    }

    /**
     * Both states are checked before either is stored, so a rejected declaration leaves the map
     * unchanged.
     */
    private static void add(Declaration declaration) {
        synchronized (DECLARED) {
            if (DECLARED.containsKey(declaration.source) || DECLARED.containsKey(declaration.flowing)) {
                throw new IllegalArgumentException("The fluid " + describe(declaration.source) + " works like another fluid already");
            }
            DECLARED.put(declaration.source, declaration);
            DECLARED.put(declaration.flowing, declaration);
        }
    }

    /**
     * The fluid that the passed fluid works like.
     *
     * @return the base fluid, or {@link Optional#empty()} if the fluid works like no
     * other fluid or its base fluid is not registered
     */
    public static Optional<Fluid> base(Fluid fluid) {
        Declaration declaration;
        synchronized (DECLARED) {
            declaration = DECLARED.get(fluid);
        }
        // The lock covers only the lookup. The base fluid is resolved outside it, possibly through
        // the registry.
        if (declaration == null) return Optional.empty();

        Fluid base = baseSource(declaration);
        if (base == null) return Optional.empty();

        // A source state maps to the base as declared. A flowing state maps to the base's flowing
        // state, or to the base itself when it is not a FlowingFluid. When source and flowing are
        // the same fluid, this branch always wins.
        if (fluid == declaration.source) return Optional.of(base);
        return Optional.of(base instanceof FlowingFluid fluFlo ? fluFlo.getFlowing() : base);
    }

    /**
     * Does {@code fluid} work like {@code base}, directly or through others?
     */
    public static boolean worksLike(Fluid fluid, Fluid base) {
        // The chain is followed by identity, for at most 32 steps. A cycle or a longer chain
        // therefore yields false instead of looping.
        int depth = 0;
        Fluid current = fluid;
        while (current != null && depth < 32) {
            if (current == base) return true;
            current = base(current).orElse(null);
            depth++;
        }
        return false;
    }

    /**
     * Does the passed fluid work like water?
     * <p>
     * Accepts the source and the flowing state of a fluid alike.
     * <pre>{@code
     * FluidKinship.worksLikeWater(level.getFluidState(pos).getType())
     * }</pre>
     */
    public static boolean worksLikeWater(Fluid fluid) {
        // Both water states are tested because a flowing fluid's chain ends at FLOWING_WATER, not
        // WATER.
        return worksLike(fluid, Fluids.WATER) || worksLike(fluid, Fluids.FLOWING_WATER);
    }

    /**
     * A base given as an instance wins. Otherwise the id is looked up, and null means the registry
     * has no fluid under it.
     */
    private static @Nullable Fluid baseSource(Declaration declaration) {
        if (declaration.baseFluid != null) return declaration.baseFluid;
        return BuiltInRegistries.FLUID.getOptional(declaration.baseId).orElse(null);
    }

    private static @Nullable Identifier idOf(Fluid fluid) {
        return BuiltInRegistries.FLUID.getResourceKey(fluid)
                                      .map(ResourceKey::identifier)
                                      .orElse(null);
    }

    /**
     * Every declared relation between two registered fluids, by their registry ids.
     */
    @ApiStatus.Internal
    public static List<Link> links() {
        List<Declaration> declarations;
        synchronized (DECLARED) {
            // The set keeps each shared Declaration once, although it is stored under two keys.
            // The copy lets registry lookups run without the lock.
            declarations = new ArrayList<>(new LinkedHashSet<>(DECLARED.values()));
        }

        List<Link> links = new ArrayList<>();
        for (Declaration declaration : declarations) {
            Fluid base = baseSource(declaration);
            // Unresolved bases are skipped silently here; validate() reports them.
            if (base == null) continue;
            Fluid baseFlowing = base instanceof FlowingFluid fluFlo ? fluFlo.getFlowing() : base;
            List<Identifier> notInherited = declaration.notInherited;

            addLink(links, declaration.source, base, notInherited);
            // A declaration whose two states are the same fluid yields a single link.
            if (declaration.flowing != declaration.source) {
                addLink(links, declaration.flowing, baseFlowing, notInherited);
            }
        }
        return links;
    }

    private static void addLink(List<Link> links, Fluid like, Fluid base, List<Identifier> notInherited) {
        Identifier likeId = idOf(like);
        Identifier baseId = idOf(base);
        // Fluids without a registry id produce no link.
        if (likeId != null && baseId != null) {
            links.add(new Link(likeId, baseId, notInherited));
        }
    }

    /**
     * Validates that every base fluid is registered and that no fluid works like
     * itself, possibly over a chain of fluids.
     */
    @ApiStatus.Internal
    public static void validate() {
        List<Declaration> declarations;
        synchronized (DECLARED) {
            declarations = new ArrayList<>(new LinkedHashSet<>(DECLARED.values()));
        }

        List<String> problems = new ArrayList<>();
        for (Declaration declaration : declarations) {
            Fluid base = baseSource(declaration);
            if (base == null) {
                // Only id-based declarations can get here, so baseId is set.
                problems.add(describe(declaration.source) + " works like " + declaration.baseId + ", which is not registered");
                continue;
            }

            // The walk starts at the base. It fails on reaching this declaration's source, and on
            // a chain deeper than 32, which also covers cycles that do not pass through the
            // source.
            Fluid current = base;
            int depth = 0;
            while (current != null) {
                if (current == declaration.source || depth > 32) {
                    problems.add(describe(declaration.source) + " works like itself, through " + describe(base));
                    break;
                }
                current = base(current).orElse(null);
                depth++;
            }
        }

        // All problems are collected first, so one exception lists every bad declaration.
        if (!problems.isEmpty()) {
            throw new IllegalStateException("Fluids that work like other fluids: " + String.join("; ", problems));
        }
    }

    private static String describe(Fluid fluid) {
        Identifier id = idOf(fluid);
        return id == null ? fluid.toString() : id.toString();
    }

    @ApiStatus.Internal
    public static void resetForTests() {
        // Drops every declaration; base() then returns empty for all fluids.
        synchronized (DECLARED) {
            DECLARED.clear();
        }
    }
}
