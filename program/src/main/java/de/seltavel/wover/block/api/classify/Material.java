/*
 * Keeps a registry of materials, each a named set of block default values keyed by an Identifier.
 * The built-in materials are created during static initialisation through of(). It sets the family
 * and recipe group, lets a consumer add the other values through a Builder, then registers the
 * result. Other code takes the same path through register(ModCore, String) and Builder.register().
 * Lookups go through get() and all(), and CODEC comes from the same registry. Each Material keeps
 * its defaults map and one shared base MaterialInstance, while instance() starts builders for
 * instances with values of their own.
 */
package de.seltavel.wover.block.api.classify;

import com.mojang.serialization.Codec;

import de.seltavel.wover.block.impl.classify.IdRegistry;
import de.seltavel.wunderlib.core.api.ModCore;
import de.seltavel.wover.entrypoint.LibWoverBlock;
import de.seltavel.wover.tag.api.predefined.CommonBlockTags;

import java.util.Collection;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;

/**
 * A material is a registered set of default values (strength, sound, instrument, tool requirement, map colour,
 * flammability etc.) that describe a certain behaviour.
 *
 * <p>A material is created with {@link #register(ModCore, String)}, filled through the returned {@link Builder} and
 * finally added to the registry with {@link Builder#register()}. The values of a registered material are copied and
 * can no longer be modified through the builder.
 *
 * <p>Objects that need custom values on top of the material defaults can create an instance through
 * {@link #instance(ModCore, String)}.
 */
public final class Material {
    /**
     * The key function reads the public id field, so a material is keyed by the Identifier given
     * to its Builder. This field must stay above every constant below: Java runs static
     * initialisers in source order, and each constant's of() call ends in Builder.register(),
     * which uses REGISTRY. Moved lower, it would still be null at that point and class
     * initialisation would fail with a NullPointerException.
     */
    private static final IdRegistry<Material> REGISTRY = new IdRegistry<>("material", m -> m.id);

    /**
     * Obtained from the same REGISTRY instance that get() and all() use, and created before any of
     * the constants below register themselves.
     */
    public static final Codec<Material> CODEC = REGISTRY.byNameCodec();

    /**
     * Every built-in material goes through of(), so FAMILY and RECIPE_GROUP are already set when
     * this consumer runs and only the remaining values are listed here. STONE, NETHER, END and
     * METAL are the only constants that set SET_TYPE. STONE, NETHER, END, WOOD and METAL are the
     * only ones with STURDY_STRENGTH.
     */
    public static final Material STONE = of(
            "stone", MaterialValues.Family.STONE,
            m -> m.value(MaterialValues.STRENGTH, 2.0F, 6.0F)
                  .value(MaterialValues.STURDY_STRENGTH, 3.0F, 3.0F)
                  .value(MaterialValues.SOUND, SoundType.STONE)
                  .value(MaterialValues.INSTRUMENT, NoteBlockInstrument.BASEDRUM)
                  .value(MaterialValues.TOOL, new MaterialValues.ToolRequirement(MaterialValues.Tool.PICKAXE, true))
                  .value(MaterialValues.MAP_COLOR, MapColor.STONE)
                  .value(MaterialValues.MAP_COLOR_2, MapColor.STONE)
                  .value(MaterialValues.ARCHETYPE, MaterialValues.Archetype.SLOW_BOUNCY)
                  .value(MaterialValues.FIREPROOF, true)
                  .value(MaterialValues.FLAMMABLE, false)
                  .value(MaterialValues.FUEL, false)
                  .value(MaterialValues.SET_TYPE, BlockSetType.STONE)
    );

    /**
     * Shares the STONE family, tool requirement, archetype and set type with STONE. It uses 0.4F
     * for both strength arguments instead of 2.0F and 6.0F, with netherrack sound and the nether
     * map colour.
     */
    public static final Material NETHER = of(
            "nether", MaterialValues.Family.STONE,
            m -> m.value(MaterialValues.STRENGTH, 0.4F, 0.4F)
                  .value(MaterialValues.STURDY_STRENGTH, 3.0F, 3.0F)
                  .value(MaterialValues.SOUND, SoundType.NETHERRACK)
                  .value(MaterialValues.INSTRUMENT, NoteBlockInstrument.BASEDRUM)
                  .value(MaterialValues.TOOL, new MaterialValues.ToolRequirement(MaterialValues.Tool.PICKAXE, true))
                  .value(MaterialValues.MAP_COLOR, MapColor.NETHER)
                  .value(MaterialValues.MAP_COLOR_2, MapColor.NETHER)
                  .value(MaterialValues.ARCHETYPE, MaterialValues.Archetype.SLOW_BOUNCY)
                  .value(MaterialValues.FIREPROOF, true)
                  .value(MaterialValues.FLAMMABLE, false)
                  .value(MaterialValues.FUEL, false)
                  .value(MaterialValues.SET_TYPE, BlockSetType.STONE)
    );

    /**
     * Also in the STONE family. Compared with STONE, its strength pair is raised to 3.0F and 9.0F
     * and both map colours are MapColor.SAND, while sound, instrument, tool, archetype and set
     * type match STONE.
     */
    public static final Material END = of(
            "end", MaterialValues.Family.STONE,
            m -> m.value(MaterialValues.STRENGTH, 3.0F, 9.0F)
                  .value(MaterialValues.STURDY_STRENGTH, 3.0F, 3.0F)
                  .value(MaterialValues.SOUND, SoundType.STONE)
                  .value(MaterialValues.INSTRUMENT, NoteBlockInstrument.BASEDRUM)
                  .value(MaterialValues.TOOL, new MaterialValues.ToolRequirement(MaterialValues.Tool.PICKAXE, true))
                  .value(MaterialValues.MAP_COLOR, MapColor.SAND)
                  .value(MaterialValues.MAP_COLOR_2, MapColor.SAND)
                  .value(MaterialValues.ARCHETYPE, MaterialValues.Archetype.SLOW_BOUNCY)
                  .value(MaterialValues.FIREPROOF, true)
                  .value(MaterialValues.FLAMMABLE, false)
                  .value(MaterialValues.FUEL, false)
                  .value(MaterialValues.SET_TYPE, BlockSetType.STONE)
    );

    /**
     * The only built-in material with FUEL set to true, and one of three flammable ones together
     * with PLANT and CLOTH. Its axe requirement passes false where the pickaxe materials pass
     * true, and it sets no SET_TYPE.
     */
    public static final Material WOOD = of(
            "wood", MaterialValues.Family.WOOD,
            m -> m.value(MaterialValues.STRENGTH, 2.0F, 3.0F)
                  .value(MaterialValues.STURDY_STRENGTH, 3.0F, 3.0F)
                  .value(MaterialValues.SOUND, SoundType.WOOD)
                  .value(MaterialValues.INSTRUMENT, NoteBlockInstrument.BASS)
                  .value(MaterialValues.TOOL, new MaterialValues.ToolRequirement(MaterialValues.Tool.AXE, false))
                  .value(MaterialValues.MAP_COLOR, MapColor.WOOD)
                  .value(MaterialValues.MAP_COLOR_2, MapColor.WOOD)
                  .value(MaterialValues.ARCHETYPE, MaterialValues.Archetype.BOUNCY)
                  .value(MaterialValues.FIREPROOF, false)
                  .value(MaterialValues.FLAMMABLE, true)
                  .value(MaterialValues.FUEL, true)

    );

    /**
     * Fireproof yet mined with a hoe, and without STURDY_STRENGTH. SCULK is the only other
     * material whose tool requirement names the hoe.
     */
    public static final Material FUNGAL = of(
            "fungal", MaterialValues.Family.FUNGAL,
            m -> m.value(MaterialValues.STRENGTH, 1.0F, 1.0F)
                  .value(MaterialValues.SOUND, SoundType.WART_BLOCK)
                  .value(MaterialValues.INSTRUMENT, NoteBlockInstrument.HARP)
                  .value(MaterialValues.TOOL, new MaterialValues.ToolRequirement(MaterialValues.Tool.HOE, false))
                  .value(MaterialValues.MAP_COLOR, MapColor.COLOR_RED)
                  .value(MaterialValues.MAP_COLOR_2, MapColor.COLOR_RED)
                  .value(MaterialValues.ARCHETYPE, MaterialValues.Archetype.SLOW_SLIDING)
                  .value(MaterialValues.FIREPROOF, true)
                  .value(MaterialValues.FLAMMABLE, false)
                  .value(MaterialValues.FUEL, false)
    );

    /**
     * Uses the MaterialValues.Strength.INSTABREAK form of STRENGTH instead of a float pair, as
     * SLIME and NONE do. Like GLASS, CLOTH, SLIME and NONE it takes ToolRequirement.NONE, so no
     * tool is named.
     */
    public static final Material PLANT = of(
            "plant", MaterialValues.Family.PLANT,
            m -> m.value(MaterialValues.STRENGTH, MaterialValues.Strength.INSTABREAK)
                  .value(MaterialValues.SOUND, SoundType.GRASS)
                  .value(MaterialValues.INSTRUMENT, NoteBlockInstrument.HARP)
                  .value(MaterialValues.TOOL, MaterialValues.ToolRequirement.NONE)
                  .value(MaterialValues.MAP_COLOR, MapColor.PLANT)
                  .value(MaterialValues.MAP_COLOR_2, MapColor.PLANT)
                  .value(MaterialValues.ARCHETYPE, MaterialValues.Archetype.NONE)
                  .value(MaterialValues.FIREPROOF, false)
                  .value(MaterialValues.FLAMMABLE, true)
                  .value(MaterialValues.FUEL, false)
    );

    /**
     * Shovel requirement with flag false and the REGULAR archetype, which only BONE shares. It is
     * neither fireproof nor flammable.
     */
    public static final Material EARTH = of(
            "earth", MaterialValues.Family.EARTH,
            m -> m.value(MaterialValues.STRENGTH, 0.5F, 0.5F)
                  .value(MaterialValues.SOUND, SoundType.GRAVEL)
                  .value(MaterialValues.INSTRUMENT, NoteBlockInstrument.HARP)
                  .value(MaterialValues.TOOL, new MaterialValues.ToolRequirement(MaterialValues.Tool.SHOVEL, false))
                  .value(MaterialValues.MAP_COLOR, MapColor.DIRT)
                  .value(MaterialValues.MAP_COLOR_2, MapColor.DIRT)
                  .value(MaterialValues.ARCHETYPE, MaterialValues.Archetype.REGULAR)
                  .value(MaterialValues.FIREPROOF, false)
                  .value(MaterialValues.FLAMMABLE, false)
                  .value(MaterialValues.FUEL, false)
    );

    /**
     * Uses 5.0F for both STURDY_STRENGTH arguments where the other sturdy materials use 3.0F, and
     * it is the only material with BlockSetType.IRON.
     */
    public static final Material METAL = of(
            "metal", MaterialValues.Family.METAL,
            m -> m.value(MaterialValues.STRENGTH, 5.0F, 6.0F)
                  .value(MaterialValues.STURDY_STRENGTH, 5.0F, 5.0F)
                  .value(MaterialValues.SOUND, SoundType.METAL)
                  .value(MaterialValues.INSTRUMENT, NoteBlockInstrument.IRON_XYLOPHONE)
                  .value(MaterialValues.TOOL, new MaterialValues.ToolRequirement(MaterialValues.Tool.PICKAXE, true))
                  .value(MaterialValues.MAP_COLOR, MapColor.METAL)
                  .value(MaterialValues.MAP_COLOR_2, MapColor.METAL)
                  .value(MaterialValues.ARCHETYPE, MaterialValues.Archetype.SLOW_FLAT)
                  .value(MaterialValues.FIREPROOF, true)
                  .value(MaterialValues.FLAMMABLE, false)
                  .value(MaterialValues.FUEL, false)
                  .value(MaterialValues.SET_TYPE, BlockSetType.IRON)
    );

    /**
     * Both map colours are MapColor.NONE, as in the NONE material. It names no tool but is still
     * fireproof.
     */
    public static final Material GLASS = of(
            "glass", MaterialValues.Family.GLASS,
            m -> m.value(MaterialValues.STRENGTH, 0.3F, 0.3F)
                  .value(MaterialValues.SOUND, SoundType.GLASS)
                  .value(MaterialValues.INSTRUMENT, NoteBlockInstrument.HAT)
                  .value(MaterialValues.TOOL, MaterialValues.ToolRequirement.NONE)
                  .value(MaterialValues.MAP_COLOR, MapColor.NONE)
                  .value(MaterialValues.MAP_COLOR_2, MapColor.NONE)
                  .value(MaterialValues.ARCHETYPE, MaterialValues.Archetype.NONE)
                  .value(MaterialValues.FIREPROOF, true)
                  .value(MaterialValues.FLAMMABLE, false)
                  .value(MaterialValues.FUEL, false)
    );

    /**
     * Family OTHER, as is every material from here down except ICE. The LIGHT archetype is used
     * only here.
     */
    public static final Material CLOTH = of(
            "cloth", MaterialValues.Family.OTHER,
            m -> m.value(MaterialValues.STRENGTH, 0.8F, 0.8F)
                  .value(MaterialValues.SOUND, SoundType.WOOL)
                  .value(MaterialValues.INSTRUMENT, NoteBlockInstrument.GUITAR)
                  .value(MaterialValues.TOOL, MaterialValues.ToolRequirement.NONE)
                  .value(MaterialValues.MAP_COLOR, MapColor.WOOL)
                  .value(MaterialValues.MAP_COLOR_2, MapColor.WOOL)
                  .value(MaterialValues.ARCHETYPE, MaterialValues.Archetype.LIGHT)
                  .value(MaterialValues.FIREPROOF, false)
                  .value(MaterialValues.FLAMMABLE, true)
                  .value(MaterialValues.FUEL, false)
    );

    /**
     * Strength pair 1.25F and 4.2F, with a pickaxe requirement flagged true and archetype NONE.
     */
    public static final Material CERAMIC = of(
            "ceramic", MaterialValues.Family.OTHER,
            m -> m.value(MaterialValues.STRENGTH, 1.25F, 4.2F)
                  .value(MaterialValues.SOUND, SoundType.STONE)
                  .value(MaterialValues.INSTRUMENT, NoteBlockInstrument.BASEDRUM)
                  .value(MaterialValues.TOOL, new MaterialValues.ToolRequirement(MaterialValues.Tool.PICKAXE, true))
                  .value(MaterialValues.MAP_COLOR, MapColor.COLOR_ORANGE)
                  .value(MaterialValues.MAP_COLOR_2, MapColor.COLOR_ORANGE)
                  .value(MaterialValues.ARCHETYPE, MaterialValues.Archetype.NONE)
                  .value(MaterialValues.FIREPROOF, true)
                  .value(MaterialValues.FLAMMABLE, false)
                  .value(MaterialValues.FUEL, false)
    );

    /**
     * Matches STONE's map colour, sound, instrument and tool requirement. It differs in family
     * OTHER, the 1.8F strength pair, archetype NONE and the absence of a set type.
     */
    public static final Material CONCRETE = of(
            "concrete", MaterialValues.Family.OTHER,
            m -> m.value(MaterialValues.STRENGTH, 1.8F, 1.8F)
                  .value(MaterialValues.SOUND, SoundType.STONE)
                  .value(MaterialValues.INSTRUMENT, NoteBlockInstrument.BASEDRUM)
                  .value(MaterialValues.TOOL, new MaterialValues.ToolRequirement(MaterialValues.Tool.PICKAXE, true))
                  .value(MaterialValues.MAP_COLOR, MapColor.STONE)
                  .value(MaterialValues.MAP_COLOR_2, MapColor.STONE)
                  .value(MaterialValues.ARCHETYPE, MaterialValues.Archetype.NONE)
                  .value(MaterialValues.FIREPROOF, true)
                  .value(MaterialValues.FLAMMABLE, false)
                  .value(MaterialValues.FUEL, false)
    );

    /**
     * Same strength pair as METAL, 5.0F and 6.0F, and the same metal sound. It differs in the HARP
     * instrument, the diamond map colour and the absence of sturdy strength and set type.
     */
    public static final Material GEM = of(
            "gem", MaterialValues.Family.OTHER,
            m -> m.value(MaterialValues.STRENGTH, 5.0F, 6.0F)
                  .value(MaterialValues.SOUND, SoundType.METAL)
                  .value(MaterialValues.INSTRUMENT, NoteBlockInstrument.HARP)
                  .value(MaterialValues.TOOL, new MaterialValues.ToolRequirement(MaterialValues.Tool.PICKAXE, true))
                  .value(MaterialValues.MAP_COLOR, MapColor.DIAMOND)
                  .value(MaterialValues.MAP_COLOR_2, MapColor.DIAMOND)
                  .value(MaterialValues.ARCHETYPE, MaterialValues.Archetype.SLOW_BOUNCY)
                  .value(MaterialValues.FIREPROOF, true)
                  .value(MaterialValues.FLAMMABLE, false)
                  .value(MaterialValues.FUEL, false)
    );

    /**
     * The only material that sets TAGS, calling value(MaterialValues.TAGS, ...) four times with
     * different tags. How repeated calls for one key combine is decided by ValueMapBuilder and
     * ValueMap, not here. Its strength pair of 50.0F and 1200.0F is the largest in this class.
     */
    public static final Material OBSIDIAN = of(
            "obsidian", MaterialValues.Family.OTHER,
            m -> m.value(MaterialValues.STRENGTH, 50.0F, 1200.0F)
                  .value(MaterialValues.SOUND, SoundType.STONE)
                  .value(MaterialValues.INSTRUMENT, NoteBlockInstrument.BASEDRUM)
                  .value(MaterialValues.TOOL, new MaterialValues.ToolRequirement(MaterialValues.Tool.PICKAXE, true))
                  .value(MaterialValues.MAP_COLOR, MapColor.COLOR_BLACK)
                  .value(MaterialValues.MAP_COLOR_2, MapColor.COLOR_BLACK)
                  .value(MaterialValues.ARCHETYPE, MaterialValues.Archetype.SLOW_BOUNCY)
                  .value(MaterialValues.FIREPROOF, true)
                  .value(MaterialValues.FLAMMABLE, false)
                  .value(MaterialValues.FUEL, false)
                  .value(MaterialValues.TAGS, CommonBlockTags.IS_OBSIDIAN)
                  .value(MaterialValues.TAGS, CommonBlockTags.IMMOBILE)
                  .value(MaterialValues.TAGS, BlockTags.DRAGON_IMMUNE)
                  .value(MaterialValues.TAGS, BlockTags.NEEDS_DIAMOND_TOOL)
    );

    /**
     * The only material with FRICTION (0.98F) and SEE_THROUGH, the only one in the ICE family and
     * the only FAST_SLIDING one. Its pickaxe requirement passes false.
     */
    public static final Material ICE = of(
            "ice", MaterialValues.Family.ICE,
            m -> m.value(MaterialValues.STRENGTH, 0.5F, 0.5F)
                  .value(MaterialValues.FRICTION, 0.98F)
                  .value(MaterialValues.SEE_THROUGH, true)
                  .value(MaterialValues.SOUND, SoundType.GLASS)
                  .value(MaterialValues.INSTRUMENT, NoteBlockInstrument.HARP)
                  .value(MaterialValues.TOOL, new MaterialValues.ToolRequirement(MaterialValues.Tool.PICKAXE, false))
                  .value(MaterialValues.MAP_COLOR, MapColor.ICE)
                  .value(MaterialValues.MAP_COLOR_2, MapColor.ICE)
                  .value(MaterialValues.ARCHETYPE, MaterialValues.Archetype.FAST_SLIDING)
                  .value(MaterialValues.FIREPROOF, false)
                  .value(MaterialValues.FLAMMABLE, false)
                  .value(MaterialValues.FUEL, false)
    );

    /**
     * Takes the XYLOPHONE instrument and the sand map colour. Otherwise it follows the
     * pickaxe-mined, fireproof materials above, with the REGULAR archetype shared only with EARTH.
     */
    public static final Material BONE = of(
            "bone", MaterialValues.Family.OTHER,
            m -> m.value(MaterialValues.STRENGTH, 2.0F, 2.0F)
                  .value(MaterialValues.SOUND, SoundType.BONE_BLOCK)
                  .value(MaterialValues.INSTRUMENT, NoteBlockInstrument.XYLOPHONE)
                  .value(MaterialValues.TOOL, new MaterialValues.ToolRequirement(MaterialValues.Tool.PICKAXE, true))
                  .value(MaterialValues.MAP_COLOR, MapColor.SAND)
                  .value(MaterialValues.MAP_COLOR_2, MapColor.SAND)
                  .value(MaterialValues.ARCHETYPE, MaterialValues.Archetype.REGULAR)
                  .value(MaterialValues.FIREPROOF, true)
                  .value(MaterialValues.FLAMMABLE, false)
                  .value(MaterialValues.FUEL, false)
    );

    /**
     * Same 1.5F and 6.0F strength pair as CORAL. The two differ in sound, map colour, archetype
     * and FIREPROOF.
     */
    public static final Material PRISMARINE = of(
            "prismarine", MaterialValues.Family.OTHER,
            m -> m.value(MaterialValues.STRENGTH, 1.5F, 6.0F)
                  .value(MaterialValues.SOUND, SoundType.STONE)
                  .value(MaterialValues.INSTRUMENT, NoteBlockInstrument.BASEDRUM)
                  .value(MaterialValues.TOOL, new MaterialValues.ToolRequirement(MaterialValues.Tool.PICKAXE, true))
                  .value(MaterialValues.MAP_COLOR, MapColor.COLOR_CYAN)
                  .value(MaterialValues.MAP_COLOR_2, MapColor.COLOR_CYAN)
                  .value(MaterialValues.ARCHETYPE, MaterialValues.Archetype.SLOW_BOUNCY)
                  .value(MaterialValues.FIREPROOF, true)
                  .value(MaterialValues.FLAMMABLE, false)
                  .value(MaterialValues.FUEL, false)
    );

    /**
     * The FAST_FLAT archetype occurs only here, and unlike PRISMARINE this material is not
     * fireproof.
     */
    public static final Material CORAL = of(
            "coral", MaterialValues.Family.OTHER,
            m -> m.value(MaterialValues.STRENGTH, 1.5F, 6.0F)
                  .value(MaterialValues.SOUND, SoundType.CORAL_BLOCK)
                  .value(MaterialValues.INSTRUMENT, NoteBlockInstrument.BASEDRUM)
                  .value(MaterialValues.TOOL, new MaterialValues.ToolRequirement(MaterialValues.Tool.PICKAXE, true))
                  .value(MaterialValues.MAP_COLOR, MapColor.COLOR_BLUE)
                  .value(MaterialValues.MAP_COLOR_2, MapColor.COLOR_BLUE)
                  .value(MaterialValues.ARCHETYPE, MaterialValues.Archetype.FAST_FLAT)
                  .value(MaterialValues.FIREPROOF, false)
                  .value(MaterialValues.FLAMMABLE, false)
                  .value(MaterialValues.FUEL, false)
    );

    /**
     * Instabreak with no tool and the grass map colour. It is neither fireproof, flammable nor
     * fuel.
     */
    public static final Material SLIME = of(
            "slime", MaterialValues.Family.OTHER,
            m -> m.value(MaterialValues.STRENGTH, MaterialValues.Strength.INSTABREAK)
                  .value(MaterialValues.SOUND, SoundType.SLIME_BLOCK)
                  .value(MaterialValues.INSTRUMENT, NoteBlockInstrument.HARP)
                  .value(MaterialValues.TOOL, MaterialValues.ToolRequirement.NONE)
                  .value(MaterialValues.MAP_COLOR, MapColor.GRASS)
                  .value(MaterialValues.MAP_COLOR_2, MapColor.GRASS)
                  .value(MaterialValues.ARCHETYPE, MaterialValues.Archetype.NONE)
                  .value(MaterialValues.FIREPROOF, false)
                  .value(MaterialValues.FLAMMABLE, false)
                  .value(MaterialValues.FUEL, false)
    );

    /**
     * Hoe-mined like FUNGAL, but with the 0.6F strength pair, black map colour and FIREPROOF
     * false.
     */
    public static final Material SCULK = of(
            "sculk", MaterialValues.Family.OTHER,
            m -> m.value(MaterialValues.STRENGTH, 0.6F, 0.6F)
                  .value(MaterialValues.SOUND, SoundType.SCULK)
                  .value(MaterialValues.INSTRUMENT, NoteBlockInstrument.HARP)
                  .value(MaterialValues.TOOL, new MaterialValues.ToolRequirement(MaterialValues.Tool.HOE, false))
                  .value(MaterialValues.MAP_COLOR, MapColor.COLOR_BLACK)
                  .value(MaterialValues.MAP_COLOR_2, MapColor.COLOR_BLACK)
                  .value(MaterialValues.ARCHETYPE, MaterialValues.Archetype.NONE)
                  .value(MaterialValues.FIREPROOF, false)
                  .value(MaterialValues.FLAMMABLE, false)
                  .value(MaterialValues.FUEL, false)
    );

    /**
     * Pairs INSTABREAK strength with ToolRequirement.NONE, MapColor.NONE for both colours and
     * archetype NONE. FIREPROOF, FLAMMABLE and FUEL are all false.
     */
    public static final Material NONE = of(
            "none", MaterialValues.Family.OTHER,
            m -> m.value(MaterialValues.STRENGTH, MaterialValues.Strength.INSTABREAK)
                  .value(MaterialValues.SOUND, SoundType.STONE)
                  .value(MaterialValues.INSTRUMENT, NoteBlockInstrument.HARP)
                  .value(MaterialValues.TOOL, MaterialValues.ToolRequirement.NONE)
                  .value(MaterialValues.MAP_COLOR, MapColor.NONE)
                  .value(MaterialValues.MAP_COLOR_2, MapColor.NONE)
                  .value(MaterialValues.ARCHETYPE, MaterialValues.Archetype.NONE)
                  .value(MaterialValues.FIREPROOF, false)
                  .value(MaterialValues.FLAMMABLE, false)
                  .value(MaterialValues.FUEL, false)
    );

    /**
     * Builds and registers one built-in material under an id made by LibWoverBlock.C, so the
     * constants above pass only a path. The returned Material is whatever Builder.register()
     * returns, and that is what each constant stores.
     */
    private static Material of(String path, MaterialValues.Family family, Consumer<Builder> values) {
        var builder = new Builder(LibWoverBlock.C.id(path));
        builder.value(MaterialValues.FAMILY, family);
        // Derived from the family passed in, so materials of the same family start with the same
        // recipe group. For example, STONE, NETHER and END all get the STONE family's prefix.
        builder.value(MaterialValues.RECIPE_GROUP, family.recipeGroupPrefix());
        // Runs after the two seeded values, so the consumer receives a builder that already holds
        // FAMILY and RECIPE_GROUP.
        values.accept(builder);
        // Registration happens here, during static initialisation of Material, which is why
        // REGISTRY has to be initialised before the first constant.
        return builder.register();
    }

    /**
     * The key REGISTRY extracts for each material, and also the id given to the base instance.
     */
    public final Identifier id;
    /**
     * Holds the map handed in by Builder.register(), which is values.copy() taken from the
     * builder.
     */
    private final ValueMap defaults;
    /**
     * Created once per material in the constructor and returned as-is by base(), so every caller
     * shares the same instance.
     */
    private final MaterialInstance base;

    /**
     * Private, so a Material can only be made through Builder.register(), which also puts it in
     * REGISTRY.
     */
    private Material(Identifier id, ValueMap defaults) {
        this.id = id;
        this.defaults = defaults;
        // Passes this while the constructor is still running. id and defaults are assigned just
        // before, so both are already set when the MaterialInstance receives the reference. The
        // base gets a new empty ValueMap of its own rather than the defaults map.
        this.base = new MaterialInstance(id, this, null, new ValueMap());
    }

    /**
     * Only starts a builder under core.id(path). Nothing is added to REGISTRY until
     * Builder.register() is called on the result, and a builder that is dropped leaves no entry.
     */
    public static Builder register(ModCore core, String path) {
        return new Builder(core.id(path));
    }

    /**
     * Looks up by the registry key, which is the material's id. The result is an Optional, so
     * callers must handle an unregistered id themselves.
     */
    public static Optional<Material> get(Identifier id) {
        return REGISTRY.get(id);
    }

    /**
     * Delegates to REGISTRY.all(). The built-in constants are present in the registry by the time
     * any static method of Material runs, because each of them registers during class
     * initialisation.
     */
    public static Collection<Material> all() {
        return REGISTRY.all();
    }

    /**
     * Starts a builder for a new instance of this material with the given id.
     */
    public MaterialInstance.Builder instance(ModCore core, String path) {
        // Each call makes a fresh MaterialInstance.Builder bound to this material, with the id
        // built by the given core from path. Unlike base(), nothing here is shared between calls.
        return new MaterialInstance.Builder(this, core, core.id(path));
    }

    /**
     * a base Instance that contains just the defaults of the material.
     */
    public MaterialInstance base() {
        return base;
    }

    public ValueMap defaults() {
        // Returns the stored map object itself, the same one on every call.
        return defaults;
    }

    @Override
    public String toString() {
        // Only the id appears in the text, so materials are told apart in logs by id alone.
        return "Material[" + id + "]";
    }

    /**
     * A builder to create a new material with various default values defined. After you are done with defining all your
     * values, use {@link #register()} to make your material usable in-game.
     */
    public static final class Builder extends ValueMapBuilder<Builder> {
        /**
         * Identifier the material will be created and registered under. It is set once by the
         * private constructor, reached through register(ModCore, String) or of().
         */
        private final Identifier id;
        /**
         * The builder's own map, which the chained value(...) calls fill. A Material receives a
         * copy of it at register() time, never this map itself.
         */
        private final ValueMap values = new ValueMap();

        /**
         * Private, so builders come only from Material.register(ModCore, String) and of().
         */
        private Builder(Identifier id) {
            super();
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

        /**
         * Constructs the Material from values.copy() rather than the live map and hands it to
         * REGISTRY. The object returned is whatever REGISTRY.register returns.
         */
        public Material register() {
            return REGISTRY.register(new Material(id, values.copy()));
        }
    }
}
