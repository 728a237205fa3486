package de.seltavel.wover.block.api.classify;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import de.seltavel.wover.block.impl.classify.IdRegistry;
import de.seltavel.wunderlib.core.api.ModCore;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * A {@link Material} as one object uses it: the material's defaults with values of its own on top. A material's
 * {@link Material#base() base} instance adds nothing; named instances are made with
 * {@link Material#instance(ModCore, String)} and registered by their id.
 */
public final class MaterialInstance {
    private static final IdRegistry<MaterialInstance> REGISTRY = new IdRegistry<>("material instance", m -> m.id);

    /** Writes an instance as its id; a material's id reads back as its base instance. */
    public static final Codec<MaterialInstance> CODEC = Identifier.CODEC.comapFlatMap(
            id -> REGISTRY.get(id).or(() -> Material.get(id).map(Material::base))
                    .map(DataResult::success)
                    .orElseGet(() -> DataResult.error(() -> "Unknown material " + id)),
            m -> m.id
    );

    public final Identifier id;
    public final Material material;
    /** The mod the instance belongs to; empty for a material's base instance. */
    public final Optional<ModCore> core;
    private final ValueMap values;

    public MaterialInstance(Identifier id, Material material, @Nullable ModCore core, ValueMap values) {
        this.id = id;
        this.material = material;
        this.core = Optional.ofNullable(core);
        this.values = values;
    }

    /** The values this instance states on top of its material. */
    public ValueMap values() {
        return values;
    }

    /**
     * The layers the values of a block of this instance are looked up in, lowest first: the material's defaults, the
     * namespace's override of the material if any, then the instance's own values.
     */
    public List<ValueMap> layers(@Nullable ValueMap namespaceValues) {
        List<ValueMap> layers = new ArrayList<>();
        layers.add(material.defaults());
        if (namespaceValues != null) layers.add(namespaceValues);
        layers.add(values);
        return layers;
    }

    /** The effective value of {@code key} for this instance, or null if neither it nor its material states one. */
    public <V> @Nullable V get(ValueKey<V> key) {
        return ValueMap.lookup(key, layers(null)).orElse(null);
    }

    @Override
    public String toString() {
        return "MaterialInstance[" + id + "]";
    }

    /** Collects the values of a new instance; {@link #register()} makes it. */
    public static final class Builder extends ValueMapBuilder<Builder> {
        private final Material material;
        private final ModCore core;
        private final Identifier id;
        private final ValueMap values = new ValueMap();

        public Builder(Material material, ModCore core, Identifier id) {
            this.material = material;
            this.core = core;
            this.id = id;
        }

        @Override
        protected ValueMap values() {
            return values;
        }

        @Override
        protected Builder self() {
            return this;
        }

        public MaterialInstance register() {
            return REGISTRY.register(new MaterialInstance(id, material, core, values.copy()));
        }
    }
}
