package de.seltavel.wover.portal.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import de.seltavel.wunderlib.core.api.ModCore;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import org.jetbrains.annotations.Nullable;

/**
 * The visual look of a portal: the model template, the textures of its parts, the
 * particles, the ambient sound and the extra block state properties.
 * <p>
 * Looks are created with {@link #builder} and registered through
 * {@link Builder#register()}, which feeds the {@link PortalLookRegistry}.
 */
public final class PortalLook {
    /**
     * An extra block state property a portal of this look is created with, together
     * with the value it starts at.
     */
    public record ExtraProperty<T extends Comparable<T>>(Property<T> property,
                                                         T defaultValue) {
        /** Applies the property's {@link #defaultValue} to a block state. */
        public BlockState apply(BlockState state) {
            // The state's block must define this property, otherwise setting the value fails.
            return state.setValue(property, defaultValue);
        }
    }

    /** References a registered look by its id. */
    public static final Codec<PortalLook> CODEC = Identifier.CODEC.comapFlatMap(
            id -> PortalLookRegistry.get(id)
                                    .<DataResult<PortalLook>>map(DataResult::success)
                                    .orElseGet(() -> DataResult.error(() ->
                                            "Unknown portal look " + id + ", expected one of "
                                            + PortalLookRegistry.all()
                                                                .stream()
                                                                .map(l -> l.id.toString())
                                                                .toList())),
            l -> l.id
    );

    /**
     * Key of the look: CODEC writes only this id and reads a look back by it from the registry.
     */
    public final Identifier id;

    private final Identifier modelTemplate;
    private final Map<PortalPart, Identifier> textures;
    private final boolean tinted;
    private final PortalParticles particles;
    private final PortalParticles frameParticles;
    @Nullable
    private final SoundEvent ambientSound;
    private final List<ExtraProperty<?>> properties;

    private PortalLook(Builder builder) {
        this.id = builder.id;
        this.modelTemplate = builder.modelTemplate;
        // Copied so later calls on the builder cannot change a built look; the part check below
        // runs on this copy.
        this.textures = new EnumMap<>(builder.textures);
        this.tinted = builder.tinted;
        this.particles = builder.particles;
        this.frameParticles = builder.frameParticles;
        this.ambientSound = builder.ambientSound;
        // An unmodifiable copy, so properties() can return it without another copy.
        this.properties = List.copyOf(builder.properties);

        // every part needs a texture
        for (PortalPart part : PortalPart.values()) {
            // Thrown before registration, so a look with a part left without a texture never
            // reaches the registry. texture(Identifier) fills every part at once.
            if (!this.textures.containsKey(part)) {
                throw new IllegalStateException("The look " + this.id + " has no texture for " + part);
            }
        }
    }

    /** Starts describing a look that will be registered under {@code path}. */
    public static Builder builder(ModCore core, String path) {
        return new Builder(core.id(path));
    }

    /** The model template the portal is rendered with. */
    public Identifier modelTemplate() {
        return modelTemplate;
    }

    /** The texture of one part of the portal. */
    public Identifier texture(PortalPart part) {
        // Every part has an entry, as the constructor checks.
        return textures.get(part);
    }

    /** Whether the portal texture is tinted. */
    public boolean isTinted() {
        return tinted;
    }

    /**
     * The particles of the portal surface; PortalParticles.NONE unless the builder set others.
     */
    public PortalParticles particles() {
        return particles;
    }

    /** The particles of the portal frame. */
    public PortalParticles frameParticles() {
        return frameParticles;
    }

    /**
     * Null when the builder set no ambient sound.
     */
    @Nullable
    public SoundEvent ambientSound() {
        return ambientSound;
    }

    /** The extra properties every portal created from this look is given. */
    public List<ExtraProperty<?>> properties() {
        return properties;
    }

    /**
     * Whether portals created from this look have the {@link PortalPart} property.
     */
    public boolean hasPart() {
        // Compared by identity: only the PortalPart.PROPERTY instance counts, not another property
        // with the same name.
        for (ExtraProperty<?> p : properties) {
            if (p.property() == PortalPart.PROPERTY) return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "PortalLook[" + id + "]";
    }

    public static final class Builder {
        private final Identifier id;
        /**
         * Used when modelTemplate(...) is never called.
         */
        private Identifier modelTemplate = Identifier.fromNamespaceAndPath("wover", "block/portal/plane");
        private final Map<PortalPart, Identifier> textures = new EnumMap<>(PortalPart.class);
        private boolean tinted;
        private PortalParticles particles = PortalParticles.NONE;
        private PortalParticles frameParticles = PortalParticles.NONE;
        @Nullable
        private SoundEvent ambientSound;
        private final List<ExtraProperty<?>> properties = new ArrayList<>();

        private Builder(Identifier id) {
            this.id = id;
        }

        public Builder modelTemplate(Identifier modelTemplate) {
            this.modelTemplate = Objects.requireNonNull(modelTemplate);
            return this;
        }

        /** Uses the same texture for every part. */
        public Builder texture(Identifier texture) {
            // Overwrites any per-part texture set before, so call this first and texture(part,
            // ...) after to override single parts.
            for (PortalPart part : PortalPart.values()) this.textures.put(part, texture);
            return this;
        }

        public Builder texture(PortalPart part, Identifier texture) {
            // A later call for the same part replaces the earlier texture.
            this.textures.put(part, texture);
            return this;
        }

        /** Whether the portal texture is tinted. */
        public Builder tinted(boolean tinted) {
            this.tinted = tinted;
            return this;
        }

        public Builder particles(PortalParticles particles) {
            this.particles = Objects.requireNonNull(particles);
            return this;
        }

        /** The particles of the portal frame. */
        public Builder frameParticles(PortalParticles frameParticles) {
            this.frameParticles = Objects.requireNonNull(frameParticles);
            return this;
        }

        public Builder ambientSound(@Nullable SoundEvent ambientSound) {
            this.ambientSound = ambientSound;
            return this;
        }

        /** Adds a property every portal created from this look is given, like {@link #withPart()} does. */
        public <T extends Comparable<T>> Builder property(Property<T> property, T defaultValue) {
            // Duplicates are not filtered: adding the same property twice stores two entries.
            this.properties.add(new ExtraProperty<>(property, defaultValue));
            return this;
        }

        /**
         * Gives portals created from this look the {@link PortalPart} property,
         * starting at {@link PortalPart#SINGLE}.
         */
        public Builder withPart() {
            return property(PortalPart.PROPERTY, PortalPart.SINGLE);
        }

        /** Registers the look in the {@link PortalLookRegistry}. */
        public PortalLook register() {
            // The constructor's texture check runs here, so a failing look throws before it is
            // registered.
            return PortalLookRegistry.register(new PortalLook(this));
        }
    }
}
