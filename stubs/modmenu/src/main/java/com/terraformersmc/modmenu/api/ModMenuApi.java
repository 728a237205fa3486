// Stand-in for Mod Menu (not served from Maven Central): what a mod's "modmenu" entry point offers the mod list: the factory of
// its config screen.
package com.terraformersmc.modmenu.api;

public interface ModMenuApi {
    default ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> null;
    }
}
