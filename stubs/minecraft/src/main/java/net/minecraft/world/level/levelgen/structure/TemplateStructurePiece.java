// Stand-in for Minecraft (not served from Maven Central): a piece that places one structure template with its settings at a position.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public abstract class TemplateStructurePiece extends StructurePiece {
    protected StructurePlaceSettings placeSettings;
    protected BlockPos templatePosition;

    public TemplateStructurePiece(StructurePieceType type, int genDepth, StructureTemplate template,
                                  StructurePlaceSettings placeSettings, BlockPos templatePosition) {
        super(type, genDepth, template.getBoundingBox(placeSettings, templatePosition));
        this.placeSettings = placeSettings;
        this.templatePosition = templatePosition;
    }

    public StructurePlaceSettings placeSettings() {
        return placeSettings;
    }

    public BlockPos templatePosition() {
        return templatePosition;
    }
}
