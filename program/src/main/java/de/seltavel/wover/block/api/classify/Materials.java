/*
 * Builds a terrain sound type and registers the TERRAIN instance of the EARTH material under
 * LibWoverBlock.C, setting each material value through chained value calls before register. The
 * empty ensureStaticInitialization exists so callers can force these static fields, and with them
 * the registration, to run at a chosen time.
 */
package de.seltavel.wover.block.api.classify;

import de.seltavel.wover.entrypoint.LibWoverBlock;
import de.seltavel.wover.tag.api.predefined.CommonBlockTags;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;

public final class Materials {
    private Materials() {
    }

    /**
     * SoundType takes volume, pitch, then break, step, place, hit and fall events; all are stone
     * sounds except stepping, which uses the wart block step.
     */
    public static final SoundType TERRAIN_SOUND = new SoundType(
            1.0F, 1.0F,
            SoundEvents.STONE_BREAK,
            SoundEvents.WART_BLOCK_STEP,
            SoundEvents.STONE_PLACE,
            SoundEvents.STONE_HIT,
            SoundEvents.STONE_FALL
    );
    /**
     * The strength pair 3.0 and 9.0 is the same pair Ore.ORE uses as its default strength; two
     * tags are supplied through two separate TAGS calls.
     */
    public static final MaterialInstance TERRAIN =
            Material.EARTH.instance(LibWoverBlock.C, "terrain")
                    .value(MaterialValues.STRENGTH, 3.0f, 9.0f)
                    .value(MaterialValues.SOUND, TERRAIN_SOUND)
                    .value(MaterialValues.INSTRUMENT, NoteBlockInstrument.BASEDRUM)
                    .value(MaterialValues.TOOL, new MaterialValues.ToolRequirement(MaterialValues.Tool.PICKAXE, true))
                    .value(MaterialValues.ARCHETYPE, MaterialValues.Archetype.SLOW_BOUNCY)
                    .value(MaterialValues.TAGS, CommonBlockTags.END_STONES)
                    .value(MaterialValues.TAGS, CommonBlockTags.SOIL)
                    .register();

    /** Calling this triggers the static initialization of this class. */
    public static void ensureStaticInitialization() {
    }

}
