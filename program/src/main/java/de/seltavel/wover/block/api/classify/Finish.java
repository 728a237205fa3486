package de.seltavel.wover.block.api.classify;

import com.mojang.serialization.Codec;

import de.seltavel.wover.block.impl.classify.IdRegistry;
import de.seltavel.wunderlib.core.api.ModCore;
import de.seltavel.wover.entrypoint.LibWoverBlock;

import java.util.Collection;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/**
 * The surface treatment of a block (stripped, polished, bricks, ...).
 * <p>
 * Registered by id; the builtin ones are registered under {@link LibWoverBlock#C}.
 */
public final class Finish {
    /**
     * Must stay declared before the built-in constants: they register during class initialization
     * and need the registry already set.
     */
    private static final IdRegistry<Finish> REGISTRY = new IdRegistry<>(
            "finish",
            finish -> finish.id
    );

    /**
     * Writes a finish as its registered id.
     */
    public static final Codec<Finish> CODEC = REGISTRY.byNameCodec();

    /**
     * Registered under LibWoverBlock.C when this class initializes.
     */
    public static final Finish STRIPPED = builtIn("stripped");
    public static final Finish POLISHED = builtIn("polished");
    public static final Finish BRICKS = builtIn("bricks", "brick");
    public static final Finish TILES = builtIn("tiles");
    public static final Finish CRACKED = builtIn("cracked");
    public static final Finish CHISELED = builtIn("chiseled");
    public static final Finish MOSSY = builtIn("mossy", "weathered");
    public static final Finish CUT = builtIn("cut");
    public static final Finish SMOOTH = builtIn("smooth");
    public static final Finish COBBLED = builtIn("cobbled");
    public static final Finish ROOF = builtIn("roof");

    public final Identifier id;

    /**
     * The word under which this finish appears in names: "brick" for the
     * {@link #BRICKS} finish, "weathered" for the {@link #MOSSY} finish.
     */
    public final String namePart;

    private Finish(Identifier id, String namePart) {
        this.id = id;
        this.namePart = namePart;
    }

    /**
     * The name part is the same as the path.
     */
    private static Finish builtIn(String path) {
        return builtIn(path, path);
    }

    private static Finish builtIn(String path, String namePart) {
        return REGISTRY.register(new Finish(LibWoverBlock.C.id(path), namePart));
    }

    /**
     * Uses the path as the name part; use the three-argument form when the word in names differs.
     */
    public static Finish register(ModCore mod, String path) {
        return register(mod, path, path);
    }

    public static Finish register(ModCore mod, String path, String namePart) {
        return REGISTRY.register(new Finish(mod.id(path), namePart));
    }

    /**
     * Empty when no finish is registered under the id.
     */
    public static Optional<Finish> get(Identifier id) {
        return REGISTRY.get(id);
    }

    public static Collection<Finish> all() {
        return REGISTRY.all();
    }

    @Override
    public String toString() {
        return "Finish[" + id + "]";
    }
}
