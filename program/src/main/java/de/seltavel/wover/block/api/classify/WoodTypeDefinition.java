/*
 * Gathers the settings for one wood type and hands them all to WoodTypes.register in a single
 * call. The settings are the base vanilla WoodType, two optional map colors and any load
 * conditions. The context must be open both when the builder is made and again at register, so the
 * setters run in between. register joins the gathered conditions with allOf and passes whether the
 * context is file-backed.
 */
package de.seltavel.wover.block.api.classify;

import de.seltavel.wover.block.impl.classify.WoodTypes;
import de.seltavel.wover.core.api.condition.DefinitionCondition;
import de.seltavel.wover.item.api.classify.DefinitionContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.world.level.block.state.properties.WoodType;
import net.minecraft.world.level.material.MapColor;

/**
 * The builder returned by {@link WoodTypeKey#defineAs}.
 */
public final class WoodTypeDefinition {
    private final DefinitionContext ctx;
    private final WoodTypeKey key;
    private final List<DefinitionCondition> conditions = new ArrayList<>();
    /**
     * Oak unless base is called; both map colors stay empty unless their setters run.
     */
    private WoodType base = WoodType.OAK;
    private Optional<MapColor> mapColor = Optional.empty();
    private Optional<MapColor> mapColor2 = Optional.empty();

    WoodTypeDefinition(DefinitionContext ctx, WoodTypeKey key) {
        ctx.requireOpen();
        this.ctx = ctx;
        this.key = key;
    }

    /** The vanilla wood type this one is based on; defaults to {@code oak}. */
    public WoodTypeDefinition base(WoodType base) {
        this.base = base;
        return this;
    }

    public WoodTypeDefinition mapColor(MapColor mapColor) {
        this.mapColor = Optional.of(mapColor);
        return this;
    }

    public WoodTypeDefinition mapColor2(MapColor mapColor2) {
        this.mapColor2 = Optional.of(mapColor2);
        return this;
    }

    public WoodTypeDefinition loadCondition(DefinitionCondition... conditions) {
        // Conditions accumulate over repeated calls, so register combines every one of them.
        this.conditions.addAll(List.of(conditions));
        return this;
    }

    /**
     * Registers this wood under all its load conditions and returns its {@link MaterialInstance}.
     */
    public MaterialInstance register() {
        // Checked again at registration, not only when the builder was created.
        ctx.requireOpen();
        return WoodTypes.register(key, base, mapColor, mapColor2, DefinitionCondition.allOf(conditions.toArray(DefinitionCondition[]::new)), ctx.isFileBacked());
    }
}
