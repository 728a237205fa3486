package de.seltavel.wunderlib.configs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * A set of options, each under a category and a key, read from and written to a JSON object
 * ({@code {"<category>": {"<key>": value}}}).
 */
public abstract class AbstractConfig {
    private final List<Value<?, ?>> values = new ArrayList<>();
    /** The values as read; a value missing here reads as its default. */
    protected JsonObject root = new JsonObject();

    /** The values, in the order they were declared. */
    protected List<Value<?, ?>> values() {
        return values;
    }

    /** One option: its place in the file, its default and the group it is shown in. */
    public abstract static class Value<T, V extends Value<T, V>> {
        private final AbstractConfig config;
        public final String category;
        public final String key;
        public final T defaultValue;
        private final Function<JsonElement, T> read;
        private final Function<T, JsonElement> write;
        private String group = "";

        protected Value(AbstractConfig config, String category, String key, T defaultValue,
                        Function<JsonElement, T> read, Function<T, JsonElement> write) {
            this.config = config;
            this.category = category;
            this.key = key;
            this.defaultValue = defaultValue;
            this.read = read;
            this.write = write;
            config.values.add(this);
        }

        @SuppressWarnings("unchecked")
        public V setGroup(String group) {
            this.group = group;
            return (V) this;
        }

        public String group() {
            return group;
        }

        /** The value in the file, or the default when it is missing or of another type. */
        public T get() {
            JsonObject category = config.root.has(this.category) && config.root.get(this.category).isJsonObject()
                    ? config.root.getAsJsonObject(this.category) : null;
            if (category == null || !category.has(key)) return defaultValue;
            try {
                T value = read.apply(category.get(key));
                return value == null ? defaultValue : value;
            } catch (RuntimeException e) {
                return defaultValue;
            }
        }

        public void set(T value) {
            if (!config.root.has(category) || !config.root.get(category).isJsonObject()) config.root.add(category, new JsonObject());
            config.root.getAsJsonObject(category).add(key, write.apply(value));
        }
    }

    public static class StringValue extends Value<String, StringValue> {
        public StringValue(AbstractConfig config, String category, String key, String defaultValue) {
            super(config, category, key, defaultValue,
                    json -> json.isJsonPrimitive() && json.getAsJsonPrimitive().isString() ? json.getAsString() : null,
                    JsonPrimitive::new);
        }
    }

    /** A number, kept within its bounds when it is set. */
    public static class FloatValue extends Value<Float, FloatValue> {
        private float min = -Float.MAX_VALUE;
        private float max = Float.MAX_VALUE;

        public FloatValue(AbstractConfig config, String category, String key, float defaultValue) {
            super(config, category, key, defaultValue,
                    json -> json.isJsonPrimitive() && json.getAsJsonPrimitive().isNumber() ? json.getAsFloat() : null,
                    JsonPrimitive::new);
        }

        public FloatValue min(float min) {
            this.min = min;
            return this;
        }

        public FloatValue max(float max) {
            this.max = max;
            return this;
        }

        public float minValue() {
            return min;
        }

        public float maxValue() {
            return max;
        }

        @Override
        public void set(Float value) {
            super.set(Math.max(min, Math.min(max, value)));
        }
    }

    public static class BooleanValue extends Value<Boolean, BooleanValue> {
        public BooleanValue(AbstractConfig config, String category, String key, boolean defaultValue) {
            super(config, category, key, defaultValue,
                    json -> json.isJsonPrimitive() && json.getAsJsonPrimitive().isBoolean() ? json.getAsBoolean() : null,
                    JsonPrimitive::new);
        }
    }
}
