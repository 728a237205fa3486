package de.seltavel.wover.entrypoint;

import de.seltavel.wunderlib.core.api.ModCore;

/** The recipe and loot output module of wover. */
public final class LibWoverRecipe {
    public static final ModCore C = ModCore.create("wover-recipe", "wover");

    private LibWoverRecipe() {
    }
}
