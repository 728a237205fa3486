// Stand-in for Minecraft (not served from Maven Central): the current language's translations by key. Until a client loads its
// language (ClientLanguage, injected on each resource reload) there are none, so every key gives its fallback.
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

    /** Reads a language file, a JSON object of translations by key, and hands each to the output. */
    public static void loadFromJson(java.io.InputStream input, java.util.function.BiConsumer<String, String> output) {
        com.google.gson.JsonObject translations = com.google.gson.JsonParser.parseReader(
                new java.io.InputStreamReader(input, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
        translations.entrySet().forEach(entry -> output.accept(entry.getKey(), entry.getValue().getAsString()));
    }

    public abstract String getOrDefault(String key, String fallback);

    public abstract boolean has(String key);

    /** The styled text as characters in the order they are shown (left to right here). */
    public net.minecraft.util.FormattedCharSequence getVisualOrder(net.minecraft.network.chat.FormattedText text) {
        java.util.List<net.minecraft.util.FormattedCharSequence> parts = new java.util.ArrayList<>();
        text.visit((style, piece) -> {
            parts.add(net.minecraft.util.FormattedCharSequence.forward(piece, style));
            return java.util.Optional.empty();
        }, net.minecraft.network.chat.Style.EMPTY);
        net.minecraft.util.FormattedCharSequence all = net.minecraft.util.FormattedCharSequence.EMPTY;
        for (net.minecraft.util.FormattedCharSequence part : parts) all = net.minecraft.util.FormattedCharSequence.composite(all, part);
        return all;
    }
}
