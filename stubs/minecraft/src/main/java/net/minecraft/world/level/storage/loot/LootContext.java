// Stand-in for Minecraft (not served from Maven Central): what a loot condition is tested against: the level, the parameters
// and a random source.
package net.minecraft.world.level.storage.loot;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.util.context.ContextKey;

import org.jetbrains.annotations.Nullable;

public class LootContext {
    private final LootParams params;
    private final RandomSource random;

    private LootContext(LootParams params, RandomSource random) {
        this.params = params;
        this.random = random;
    }

    public ServerLevel getLevel() {
        return params.getLevel();
    }

    @Nullable
    public <T> T getOptional(ContextKey<T> key) {
        return params.getOptionalParameter(key);
    }

    public RandomSource getRandom() {
        return random;
    }

    public static class Builder {
        private final LootParams params;
        @Nullable
        private RandomSource random;

        public Builder(LootParams params) {
            this.params = params;
        }

        public Builder withOptionalRandomSource(@Nullable RandomSource random) {
            this.random = random;
            return this;
        }

        /** The context; without a random source of its own, it draws from the level's. */
        public LootContext create(Optional<ResourceKey<LootTable>> table) {
            return new LootContext(params, random != null ? random : params.getLevel().getRandom());
        }
    }
}
