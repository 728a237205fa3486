// Stand-in for Minecraft (not served from Maven Central): the client's language choice, English (en_us) only; each resource
// reload loads it from the resource packs and makes it the current language.
package net.minecraft.client.resources.language;

import java.util.List;

import net.minecraft.locale.Language;
import net.minecraft.server.packs.resources.ResourceManager;

public class LanguageManager {
    public static final String DEFAULT_LANGUAGE_CODE = "en_us";

    public void onResourceManagerReload(ResourceManager resourceManager) {
        Language.inject(ClientLanguage.loadFrom(resourceManager, List.of(DEFAULT_LANGUAGE_CODE)));
    }
}
