package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;

/**
 * One place on a compass, its kind of {@link CompassLocation location}
 * and the name it is shown with.
 *
 * @param location     the kind of place
 * @param name         the name the player knows the place by, empty when none is known,
 *                     then the location shows by its default name
 * @param at           a known position of the place
 * @param searchedFrom the position a search for the place was run from
 */
public record CompassPlace(CompassLocation location, Optional<Component> name, Optional<GlobalPos> at, Optional<GlobalPos> searchedFrom) {
    /**
     * Only location is required. name, at and searched_from may be absent.
     */
    public static final Codec<CompassPlace> CODEC = RecordCodecBuilder.create(i -> i.group(
            CompassLocation.CODEC.fieldOf("location").forGetter(CompassPlace::location),
            ComponentSerialization.CODEC.optionalFieldOf("name").forGetter(CompassPlace::name),
            GlobalPos.CODEC.optionalFieldOf("at").forGetter(CompassPlace::at),
            GlobalPos.CODEC.optionalFieldOf("searched_from").forGetter(CompassPlace::searchedFrom)
    ).apply(i, CompassPlace::new));

    /**
     * Places built without a search start have no searched_from.
     */
    public CompassPlace(CompassLocation location, Optional<Component> name, Optional<GlobalPos> at) {
        this(location, name, at, Optional.empty());
    }

    /**
     * The key for this place, see {@link CompassLocation#key()}
     */
    public String key() {
        // Places with the same location share a key whatever name or positions they carry.
        return location.key();
    }

    /**
     * The name the player sees, the known one, or the default of its location
     */
    public Component shownName() {
        return name.orElseGet(location::defaultName);
    }
}
