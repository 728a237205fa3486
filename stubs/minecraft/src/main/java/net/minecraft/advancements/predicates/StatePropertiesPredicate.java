// Stand-in for Minecraft (not served from Maven Central): a test on the values of block state properties.
package net.minecraft.advancements.predicates;

import com.google.gson.JsonObject;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.LootJson;

public record StatePropertiesPredicate(JsonObject json) implements LootJson {
    public static final class Builder {
        private final JsonObject json = new JsonObject();

        public static Builder properties() {
            return new Builder();
        }

        public Builder hasProperty(Property<Integer> property, int value) {
            return hasProperty(property.getName(), Integer.toString(value));
        }

        public Builder hasProperty(Property<Boolean> property, boolean value) {
            return hasProperty(property.getName(), Boolean.toString(value));
        }

        public <T extends Comparable<T> & StringRepresentable> Builder hasProperty(Property<T> property, T value) {
            return hasProperty(property.getName(), value.getSerializedName());
        }

        public Builder hasProperty(String property, String value) {
            json.addProperty(property, value);
            return this;
        }

        /**
         * Returns the predicate itself; Minecraft's builder returns it wrapped in an Optional.
         */
        public StatePropertiesPredicate build() {
            return new StatePropertiesPredicate(json.deepCopy());
        }
    }
}
