// Stand-in for Minecraft (not served from Maven Central): a level that can be read, written and searched for entities.
package net.minecraft.world.level;

public interface CommonLevelAccessor extends EntityGetter, LevelReader, LevelWriter {
}
