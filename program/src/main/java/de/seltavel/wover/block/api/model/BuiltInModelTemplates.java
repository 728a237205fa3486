package de.seltavel.wover.block.api.model;

import com.mojang.serialization.Codec;

import de.seltavel.wover.core.api.template.Templates;

import java.util.function.Supplier;

import net.minecraft.resources.Identifier;

/**
 * Holds the {@link BlockModel} template registry.
 */
final class BuiltInModelTemplates {
    /** The registry of model templates a {@link BlockModel} composes from. */
    static final Templates<Supplier<?>> REGISTRY = new Templates<>("block model template");

    /** A {@link Supplier Supplier&lt;Identifier&gt;} encoded as an {@link Identifier}. */
    static final Codec<Supplier<Identifier>> IDENTIFIER_SUPPLIER =
            Identifier.CODEC.xmap(id -> () -> id, Supplier::get);

    /**
     * This class only holds static fields, and the private constructor keeps it from being
     * instantiated.
     */
    private BuiltInModelTemplates() {
    }
}
