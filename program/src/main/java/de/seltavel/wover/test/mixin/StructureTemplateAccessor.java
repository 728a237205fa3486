package de.seltavel.wover.test.mixin;

import java.util.List;

import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Grants the test module read access to a template's block and entity payload. */
@Mixin(StructureTemplate.class)
public interface StructureTemplateAccessor {
    /**
     * The accessor strings must match StructureTemplate's field names. The wover_ prefix keeps the
     * methods distinct from others.
     */
    @Accessor("palettes")
    List<StructureTemplate.Palette> wover_palettes();

    @Accessor("entityInfoList")
    List<StructureTemplate.StructureEntityInfo> wover_entityInfoList();
}
