package de.seltavel.wover.block.api.classify;

import java.util.function.Consumer;

import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;

/**
 * The block property values a handler may <i>write</i>. Every write carries a name; the convenience methods use
 * the names below.
 */
public interface PropertySink {
    /** The write names the convenience methods report under. */
    String STRENGTH = "strength";
    /**
     * These names equal the paths of the matching MaterialValues keys, except the tool write
     * below.
     */
    String SOUND = "sound";
    String MAP_COLOR = "map_color";
    String INSTRUMENT = "instrument";
    /**
     * Reported under the full property name, not "tool".
     */
    String REQUIRES_TOOL = "requires_correct_tool_for_drops";

    /**
     * One write: {@code name} identifies it, {@code action} applies it to the properties.
     */
    void write(String name, Consumer<BlockBehaviour.Properties> action);

    /** Destroy time and explosion resistance. */
    default void strength(float destroyTime, float explosionResistance) {
        // The arguments are captured in the action now; they reach the properties only when the
        // sink runs it.
        write(STRENGTH, p -> p.strength(destroyTime, explosionResistance));
    }

    default void sound(SoundType sound) {
        write(SOUND, p -> p.sound(sound));
    }

    default void mapColor(MapColor color) {
        write(MAP_COLOR, p -> p.mapColor(color));
    }

    default void instrument(NoteBlockInstrument instrument) {
        write(INSTRUMENT, p -> p.instrument(instrument));
    }

    /**
     * Takes no argument; the write only sets the flag.
     */
    default void requiresCorrectToolForDrops() {
        write(REQUIRES_TOOL, BlockBehaviour.Properties::requiresCorrectToolForDrops);
    }
}
