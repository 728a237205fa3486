// Stand-in for Minecraft (not served from Maven Central): the current language's translations by key; empty until one is injected.
package net.minecraft.locale;

public abstract class Language {
    private static volatile Language instance = new Language() {
        @Override
        public String getOrDefault(String key, String fallback) {
            return fallback;
        }

        @Override
        public boolean has(String key) {
            return false;
        }
    };

    public static Language getInstance() {
        return instance;
    }

    public static void inject(Language language) {
        instance = language;
    }

    public abstract String getOrDefault(String key, String fallback);

    public abstract boolean has(String key);
}
