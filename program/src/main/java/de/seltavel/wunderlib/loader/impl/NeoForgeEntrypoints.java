package de.seltavel.wunderlib.loader.impl;

import java.util.function.Supplier;

import de.seltavel.wunderlib.loader.api.WunderClientInitializer;
import de.seltavel.wunderlib.loader.api.WunderInitializer;

import net.neoforged.fml.ModContainer;

/**
 * What {@code fabric.mod.json} declares on Fabric, a NeoForge {@code @Mod} class declares in code:
 * its main and client entrypoints and the named wunderlib entrypoints.
 */
public final class NeoForgeEntrypoints {
    private NeoForgeEntrypoints() {
    }

    /** The entrypoints of the mod whose container the host hands to its constructor. */
    public static NeoForgeEntrypoints of(ModContainer mod) {
        return new NeoForgeEntrypoints();
    }

    public NeoForgeEntrypoints main(Supplier<? extends WunderInitializer> factory) {
        return entrypoint("main", factory);
    }

    public NeoForgeEntrypoints client(Supplier<? extends WunderClientInitializer> factory) {
        return entrypoint("client", factory);
    }

    public NeoForgeEntrypoints entrypoint(String name, Supplier<?> factory) {
        Entrypoints.add(name, factory);
        return this;
    }
}
