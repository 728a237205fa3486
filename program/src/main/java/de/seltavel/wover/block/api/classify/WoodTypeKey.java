package de.seltavel.wover.block.api.classify;

import de.seltavel.wover.block.impl.classify.WoodTypes;
import de.seltavel.wunderlib.core.api.ModCore;
import de.seltavel.wover.item.api.classify.DefinitionContext;

import net.minecraft.resources.Identifier;

/**
 * Identifies a wood type owned by a mod.
 */
public final class WoodTypeKey {
    /** The owning mod's {@link ModCore}. */
    public final ModCore core;
    public final Identifier id;

    /**
     * The constructor is private, so the id is always built through the owning mod's id(path).
     */
    private WoodTypeKey(ModCore core, Identifier id) {
        this.core = core;
        this.id = id;
    }

    /** A wood with mod {@code mod}'s id {@code path}, owned by that mod. */
    public static WoodTypeKey of(ModCore mod, String path) {
        return new WoodTypeKey(mod, mod.id(path));
    }

    /** Begins defining the wood in code; finish and register this with {@link WoodTypeDefinition#register()}. */
    public WoodTypeDefinition defineAs(DefinitionContext ctx) {
        return new WoodTypeDefinition(ctx, this);
    }

    /**
     * Whether this wood's registered entry is file-backed; {@code false} when it is not registered.
     */
    public boolean isFileBacked() {
        // This is read from the registry on each call, so it returns false until the wood is
        // registered.
        return WoodTypes.entry(id).map(WoodTypes.Entry::fileBacked).orElse(false);
    }

    @Override
    public String toString() {
        return "WoodTypeKey[" + id + "]";
    }
}
