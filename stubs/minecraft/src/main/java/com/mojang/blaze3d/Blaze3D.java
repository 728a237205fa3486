// Stand-in for Mojang's Blaze3D (part of Minecraft, not served from Maven Central): platform helpers. The stand-in has no desktop
// to open folders in: a path asked to be opened is kept (and printed) instead.
package com.mojang.blaze3d;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Blaze3D {
    /** The paths asked to be opened, in order. */
    public static final List<Path> OPENED = new CopyOnWriteArrayList<>();

    private Blaze3D() {
    }

    public static void openPath(Path path) {
        OPENED.add(path);
        System.out.println("[client] open " + path);
    }
}
