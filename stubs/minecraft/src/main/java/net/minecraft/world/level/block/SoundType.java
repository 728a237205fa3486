// Stand-in for Minecraft (not served from Maven Central): the sounds of a block: break, step, place, hit, fall.
package net.minecraft.world.level.block;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/**
 * Holds the volume, pitch and break, step, place, hit and fall sounds that each block sound type
 * carries; most constants here are built by named from block.NAME.* events. Unlike Minecraft,
 * where EMPTY uses silent empty sound events, here EMPTY gets block.empty.* events. Only a small
 * subset of Minecraft's sound types is defined.
 */
public class SoundType {
    public static final SoundType EMPTY = named("empty");
    public static final SoundType STONE = new SoundType(1.0F, 1.0F, SoundEvents.STONE_BREAK, SoundEvents.STONE_STEP, SoundEvents.STONE_PLACE, SoundEvents.STONE_HIT, SoundEvents.STONE_FALL);
    public static final SoundType WOOD = named("wood");
    public static final SoundType GRAVEL = named("gravel");
    public static final SoundType GRASS = named("grass");
    public static final SoundType WET_GRASS = named("wet_grass");
    public static final SoundType METAL = named("metal");
    public static final SoundType GLASS = named("glass");
    public static final SoundType WOOL = named("wool");
    public static final SoundType SAND = named("sand");
    public static final SoundType SNOW = named("snow");
    public static final SoundType POWDER_SNOW = named("powder_snow");
    public static final SoundType LADDER = named("ladder");
    public static final SoundType SLIME_BLOCK = named("slime_block");
    public static final SoundType CORAL_BLOCK = named("coral_block");
    public static final SoundType SWEET_BERRY_BUSH = named("sweet_berry_bush");
    public static final SoundType NETHERRACK = named("netherrack");
    public static final SoundType BONE_BLOCK = named("bone_block");
    public static final SoundType SHROOMLIGHT = named("shroomlight");
    public static final SoundType WART_BLOCK = new SoundType(1.0F, 1.0F, SoundEvents.register("block.wart_block.break"), SoundEvents.WART_BLOCK_STEP,
            SoundEvents.register("block.wart_block.place"), SoundEvents.register("block.wart_block.hit"), SoundEvents.register("block.wart_block.fall"));
    public static final SoundType LANTERN = named("lantern");
    public static final SoundType CHAIN = named("chain");
    public static final SoundType COBWEB = named("cobweb");
    public static final SoundType SCULK = named("sculk");
    public static final SoundType DRIPSTONE_BLOCK = named("dripstone_block");
    public static final SoundType CHISELED_BOOKSHELF = named("chiseled_bookshelf");
    public static final SoundType HANGING_SIGN = named("hanging_sign");
    public static final SoundType SHELF = named("shelf");
    public static final SoundType SHELF_MUSHROOM = named("shelf_mushroom");

    private final float volume;
    private final float pitch;
    private final SoundEvent breakSound;
    private final SoundEvent stepSound;
    private final SoundEvent placeSound;
    private final SoundEvent hitSound;
    private final SoundEvent fallSound;

    public SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent stepSound, SoundEvent placeSound, SoundEvent hitSound, SoundEvent fallSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.breakSound = breakSound;
        this.stepSound = stepSound;
        this.placeSound = placeSound;
        this.hitSound = hitSound;
        this.fallSound = fallSound;
    }

    /** The block.NAME.break/step/place/hit/fall sounds at full volume and pitch. */
    private static SoundType named(String name) {
        return new SoundType(1.0F, 1.0F, SoundEvents.register("block." + name + ".break"), SoundEvents.register("block." + name + ".step"),
                SoundEvents.register("block." + name + ".place"), SoundEvents.register("block." + name + ".hit"), SoundEvents.register("block." + name + ".fall"));
    }

    public float getVolume() {
        return volume;
    }

    public float getPitch() {
        return pitch;
    }

    public SoundEvent getBreakSound() {
        return breakSound;
    }

    public SoundEvent getStepSound() {
        return stepSound;
    }

    public SoundEvent getPlaceSound() {
        return placeSound;
    }

    public SoundEvent getHitSound() {
        return hitSound;
    }

    public SoundEvent getFallSound() {
        return fallSound;
    }
}
